package app.resources;

import com.lanrizo.theorytest.pcv.full.R;

/**
 * Dimensions of the review slider and the cross marks.
 */
public final class Dimens {
    public static final int clicked_points_width = R.dimen.clicked_points_width;
    public static final int line_width = R.dimen.line_width;
    public static final int slider_width = R.dimen.slider_width;
}
