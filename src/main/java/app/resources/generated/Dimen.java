package app.resources.generated;

import com.lanrizo.theorytest.pcv.full.R;

/**
 * Dimensions of the results grid.
 */
public final class Dimen {
    public static final int video_item_in_grid_horizontal_margin = R.dimen.video_item_in_grid_horizontal_margin;
    public static final int video_item_in_grid_width = R.dimen.video_item_in_grid_width;
}
