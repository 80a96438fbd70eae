package app.resources.generated;

import com.lanrizo.theorytest.pcv.full.R;

/**
 * Drawables of the results grid.
 */
public final class Drawables {
    public static final int circle_blue = R.drawable.circle_blue;
}
