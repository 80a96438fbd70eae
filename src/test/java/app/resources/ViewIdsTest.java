package app.resources;

import static org.junit.Assert.assertEquals;

import com.lanrizo.theorytest.pcv.full.R;

import java.lang.reflect.Field;

import org.junit.Test;

public class ViewIdsTest {
    /** The build pins every fixed id of ViewIds, so R.id.x and ViewIds.x name the same view. */
    @Test
    public void everyFixedIdMatchesTheGeneratedR() throws Exception {
        for (Field field : ViewIds.class.getFields()) {
            assertEquals(field.getName(), field.getInt(null), R.id.class.getField(field.getName()).getInt(null));
        }
    }
}
