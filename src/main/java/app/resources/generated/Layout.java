package app.resources.generated;

import com.lanrizo.theorytest.pcv.full.R;

/**
 * Layouts of the test results screen.
 */
public final class Layout {
    public static final int fragment_test_results = R.layout.fragment_test_results;
    public static final int item_title = R.layout.item_title;
    public static final int item_video_new = R.layout.item_video_new;
}
