package app.resources;

import com.lanrizo.theorytest.pcv.full.R;

/**
 * Drawables of the hazard-perception test screen.
 */
public final class Drawables {
    public static final int ic_flag_official = R.drawable.ic_flag_official;
}
