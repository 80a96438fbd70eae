package app.library.resources;

import com.lanrizo.theorytest.pcv.full.R;

/**
 * Layouts of the video grid and the introduction player.
 */
public final class Layouts {
    public static final int activity_play_introduction = R.layout.activity_play_introduction;
    public static final int fragment_videos_grid = R.layout.fragment_videos_grid;
    public static final int item_title = R.layout.item_title;
    public static final int item_video_new = R.layout.item_video_new;
}
