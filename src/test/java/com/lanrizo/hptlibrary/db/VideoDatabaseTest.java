/*
 * Opens the database through VideoDatabase on the Robolectric application context and checks, in
 * one sequence, the listed videos and their fields, the keyframes and hazard range of one clip, a
 * score write read back by query, and the counts of unlocked clips before and after unlocking all.
 */
package com.lanrizo.hptlibrary.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanrizo.hptlibrary.auxiliary.Keyframe;
import com.lanrizo.hptlibrary.auxiliary.Video;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shipped hpt_database.db, opened and changed through VideoDatabase. */
@RunWith(RobolectricTestRunner.class)
public class VideoDatabaseTest {

    @Test
    public void readsVideosAndKeyframesStoresScoresAndUnlocks() {
        VideoDatabase database = new VideoDatabase(RuntimeEnvironment.getApplication());

        List<Video> videos = database.getAllVideos();
        int[] ids = new int[videos.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = videos.get(i).getVideoId();
        // The ids are not contiguous, so this pins both the set of videos and the order
        // getAllVideos returns them in.
        assertArrayEquals(new int[]{1, 2, 3, 11, 21, 22, 23}, ids);
        assertEquals("cgi1", videos.get(0).getTitle());
        // Index 4 of the list is id 21, the clip whose keyframes are checked next.
        assertEquals("thumb_clip1", videos.get(4).getThumbnailName());

        List<Keyframe> keyframes = database.getRedCircles(21);
        assertEquals(4, keyframes.size());
        assertEquals(18.0, keyframes.get(0).time, 1e-9);
        assertEquals(24.0, keyframes.get(3).time, 1e-9);
        // The asserted range matches the times of the first and fourth keyframes, 18.0 and 24.0.
        assertArrayEquals(new double[]{18.0, 24.0}, database.getObstacleTimeRange(21), 1e-9);

        database.setUserScore(21, 4);
        assertEquals(4, database.queryVideos("_id IN (21)", null, null, null).get(0).getUserScore());

        assertEquals(7, database.countVideos());
        // In the shipped file, 2 of the 7 clips start unlocked. After unlockAllVideos all 7 count.
        assertEquals(2, database.countUnlockedVideos());
        database.unlockAllVideos();
        assertEquals(7, database.countUnlockedVideos());
        database.close();
    }
}
