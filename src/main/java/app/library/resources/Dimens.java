package app.library.resources;

import com.lanrizo.theorytest.pcv.full.R;

/**
 * Dimensions of the video grid.
 */
public final class Dimens {
    public static final int video_item_in_grid_horizontal_margin = R.dimen.video_item_in_grid_horizontal_margin;
    public static final int video_item_in_grid_width = R.dimen.video_item_in_grid_width;
}
