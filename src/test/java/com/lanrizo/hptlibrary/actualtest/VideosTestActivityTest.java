package com.lanrizo.hptlibrary.actualtest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.resources.ViewIds;

import com.lanrizo.hptlibrary.auxiliary.ContentSource;
import com.lanrizo.hptlibrary.auxiliary.Video;
import com.lanrizo.hptlibrary.db.VideoDatabase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Two clips played through the test screen, tapped at given moments: regular tapping scores 0;
 * otherwise the earliest tap in the hazard window gives the score.
 */
@RunWith(RobolectricTestRunner.class)
public class VideosTestActivityTest {

    /** Serves every clip from a file Uri that the shadow player knows. */
    public static class FileSource extends ContentSource {
        @Override
        public Uri getUri(Context context, String path) {
            return Uri.parse("file:///videos/" + path + ".mp4");
        }
    }

    private void playAndTap(VideosTestActivity activity, int... tapsMillis) {
        shadowOf(Looper.getMainLooper()).idle();
        View front = activity.findViewById(ViewIds.front_auxiliary_view);
        int now = 0;
        for (int tap : tapsMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tap - now));
            front.performClick();
            now = tap;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30500 - now)); // clip ends at 30 s
    }

    /** The test screen started on the given clips, each 30 s long. */
    private VideosTestActivity startTest(ArrayList<Video> chosen) {
        Context context = RuntimeEnvironment.getApplication();
        ContentSource source = new FileSource();
        for (Video video : chosen) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, source.getUri(context, video.getTitle())),
                    new ShadowMediaPlayer.MediaInfo(30000, 0));
        }
        return Robolectric.buildActivity(VideosTestActivity.class,
                VideosTestActivity.createIntent(context, source, chosen)).setup().get();
    }

    private static String title(VideosTestActivity activity) {
        return ((TextView) activity.findViewById(ViewIds.title_textview)).getText().toString();
    }

    @Test
    public void regularTapsScoreZeroAndEarliestTapInWindowScores() {
        VideoDatabase database = new VideoDatabase(RuntimeEnvironment.getApplication());
        List<Video> all = database.getAllVideos();
        ArrayList<Video> chosen = new ArrayList<>();
        chosen.add(all.get(0)); // cgi1, hazard 20.0-27.5 s
        chosen.add(all.get(4)); // clip1, hazard 18.0-24.0 s

        VideosTestActivity activity = startTest(chosen);

        // Four taps one second apart, the first in the first fifth of the hazard: cheating, the
        // earlier score 3 is replaced by 0.
        database.setUserScore(1, 3);
        playAndTap(activity, 20500, 21500, 22500, 23500);
        assertEquals(0, database.queryVideos("_id IN (1)", null, null, null).get(0).getUserScore());

        // Irregular taps: one before the window, then in the second, third and fifth fifths.
        activity.findViewById(ViewIds.next_video_textview).performClick();
        playAndTap(activity, 16000, 20000, 21000, 23900);
        assertEquals(4, database.queryVideos("_id IN (21)", null, null, null).get(0).getUserScore());

        // Last clip done: the results show 4 of 10 marks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nice try!", title(activity));
    }

    @Test
    public void finishBeforeAnyClipIsCompletedShowsEmptyResults() {
        ArrayList<Video> chosen = new ArrayList<>(new VideoDatabase(RuntimeEnvironment.getApplication()).getAllVideos().subList(0, 1));
        VideosTestActivity activity = startTest(chosen);

        activity.onFinishRequested();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Results", title(activity));
    }

    @Test
    public void twentyNineOfFiftyMarksPass() {
        VideoDatabase database = new VideoDatabase(RuntimeEnvironment.getApplication());
        List<Video> all = database.getAllVideos();
        for (Video video : all) database.setUserScore(video.getVideoId(), 2); // 7 clips, 14 marks
        for (int id = 4; id <= 6; id++) { // 3 more clips at 5 marks: 29 of 50
            ContentValues row = new ContentValues();
            row.put("_id", id);
            row.put("video_name", "cgi" + id);
            row.put("user_score", 5);
            database.database.insert("videos", null, row);
        }
        VideosTestActivity activity = startTest(new ArrayList<>(all.subList(0, 1)));

        activity.getSupportFragmentManager().beginTransaction().replace(ViewIds.fragment_container,
                TestResultsFragment.newInstance(new FileSource(), null, null)).commitNow();
        assertEquals("You passed!", title(activity));
    }

    @Test
    public void flagsViewWithNoPaddedHeightDrawsNoFlags() {
        FlagsView flags = new FlagsView(RuntimeEnvironment.getApplication());
        flags.setPadding(6, 6, 6, 6);
        flags.layout(0, 0, 300, 12); // the height all padding
        flags.addFlag();
        flags.draw(new Canvas(Bitmap.createBitmap(300, 12, Bitmap.Config.ARGB_8888)));
        assertEquals(1, flags.getNumberOfFlagsToShow());
    }
}
