package app.resources;

import com.lanrizo.theorytest.pcv.full.R;

/**
 * Layout of the video review screen.
 */
public final class Layouts {
    public static final int activity_play_video_review = R.layout.activity_play_video_review;
}
