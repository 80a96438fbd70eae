package app.resources;

import com.lanrizo.theorytest.pcv.full.R;

/**
 * Layouts of the hazard-perception test screen.
 */
public final class Layout {
    public static final int activity_videos_test = R.layout.activity_videos_test;
    public static final int fragment_play_video_test = R.layout.fragment_play_video_test;
}
