/*
 * Wraps one SQLite database holding a videos table and a red_circles table of timed circle
 * keyframes. The constructor opens a single writable handle, and every instance method shares it.
 * Count methods run SELECT COUNT(*), optionally filtered on the lock flag or on 'cgi' appearing in
 * the video name. Update methods rewrite scores or lock flags in place. Row readers turn each
 * videos row into a Video and each red_circles row into a Keyframe, then close their cursors. The
 * static variants take an SQLiteDatabase argument so they can run on a handle other than the one
 * this instance holds.
 */
package com.lanrizo.hptlibrary.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanrizo.hptlibrary.auxiliary.Keyframe;
import com.lanrizo.hptlibrary.auxiliary.Video;
import com.lanrizo.hptlibrary.db.dbassethelper.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * All SQL here is built from the table and column constants below, so a renamed database column
 * needs only its matching constant changed.
 */
public class VideoDatabase extends SQLiteAssetHelper{

    private static final String DATABASE_NAME = "hpt_database.db";
    private static final int DATABASE_VERSION = 5;

    private static final String TABLE_VIDEOS = "videos";
    private static final String TABLE_RED_CIRCLES = "red_circles";

    /**
     * Both tables use _id as their row key; a red_circles row belongs to an obstacle through
     * obstacle_id, not through _id.
     */
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_VIDEO_NAME = "video_name";
    private static final String COLUMN_THUMBNAIL_NAME = "thumbnail_name";
    private static final String COLUMN_FPS = "frames_per_second";
    private static final String COLUMN_WIDTH = "original_width";
    private static final String COLUMN_HEIGHT = "original_height";
    private static final String COLUMN_VIDEO_LENGTH = "video_length";
    private static final String COLUMN_USER_SCORE = "user_score";
    /**
     * Stored as an integer: 0 is unlocked, and the row readers treat any value above 0 as locked.
     */
    private static final String COLUMN_IS_LOCKED = "is_locked";

    private static final String COLUMN_OBSTACLE_ID = "obstacle_id";
    private static final String COLUMN_POSITION_X = "center_x";
    private static final String COLUMN_POSITION_Y = "center_y";
    /**
     * Mapped to the inner_radius column; its value is passed as the scale argument of each
     * Keyframe.
     */
    private static final String COLUMN_SCALE = "inner_radius";
    private static final String COLUMN_TIME = "time";

    /**
     * Opened once in the constructor and never closed here; being public, callers may also run
     * their own statements on it or pass it to the static methods.
     */
    public SQLiteDatabase database;

    public VideoDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Calling getWritableDatabase here means constructing the object opens the database at
        // once rather than on the first query.
        this.database = getWritableDatabase();
    }

    public int countVideos() {
        String table = TABLE_VIDEOS;

        String[] columns = new String[]{"Count(*)"};

        //SELECT COUNT(*) FROM videos:
        Cursor cursor = database.query(table, columns, null, null, null, null, null, null);

        // Stays -1 only when the query yields no cursor or no row, so callers can tell that apart
        // from a real count of 0.
        int count = -1;

        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            // The result column is named after the expression itself, so it is looked up by the
            // same "Count(*)" string.
            count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();

        }
        return count;
    }

    public int countUnlockedVideos() {
        String table = TABLE_VIDEOS;

        String[] columns = new String[]{"Count(*)"};

        // Only rows whose is_locked is exactly 0 match; a NULL in that column does not satisfy =0
        // in SQL and is not counted.
        String whereClause = COLUMN_IS_LOCKED + "=0";

        Cursor cursor = database.query(table, columns, whereClause, null, null, null, null, null);

        int count = -1;

        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();

        }
        return count;
    }

    /**
     * Static and given the handle explicitly, so it runs on whatever SQLiteDatabase the caller
     * passes rather than on the database field.
     */
    public static int countCgiVideos(SQLiteDatabase sqliteDatabase) {
        String table = TABLE_VIDEOS;

        String[] columns = new String[]{"Count(*)"};

        // LIKE with % on both sides matches 'cgi' anywhere in the name, and SQLite's LIKE ignores
        // ASCII case, so a name like 'intro_CGI.mp4' is counted too.
        String whereClause = COLUMN_VIDEO_NAME + " LIKE '%cgi%'";

        Cursor cursor = sqliteDatabase.query(table, columns, whereClause, null, null, null, null, null);

        int count = -1;

        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();

        }
        return count;
    }

    public static int countUnlockedCgiVideos(SQLiteDatabase sqliteDatabase) {
        String table = TABLE_VIDEOS;

        String[] columns = new String[]{"Count(*)"};

        // Both conditions are bracketed and joined with AND, so only names containing cgi whose
        // lock flag is 0 are counted.
        String whereClause = "(" + COLUMN_VIDEO_NAME + " LIKE '%cgi%'" + " ) AND " + "(" + COLUMN_IS_LOCKED + "=0 )";

        Cursor cursor = sqliteDatabase.query(table, columns, whereClause, null, null, null, null, null);

        int count = -1;

        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();

        }
        return count;
    }

    /**
     * Writes the score of the one row whose _id equals id; if no row matches, update changes
     * nothing and raises no error.
     */
    public void setUserScore(int id, int userScore) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_USER_SCORE, userScore);

        String whereClause = COLUMN_ID + "=" + id;

        //e.g., UPDATE videos SET user_score=1 WHERE _id=5
        database.update(TABLE_VIDEOS, values, whereClause, null);
    }

    /**
     * A null where clause makes update touch every row, so all scores become 0.
     */
    public void resetUserScores() {
        ContentValues values = new ContentValues();

        values.put(COLUMN_USER_SCORE, 0);

        String whereClause = null;

        database.update(TABLE_VIDEOS, values, whereClause, null);
    }

    /**
     * Same null-where pattern as resetUserScores: every video, cgi or not, gets is_locked set to
     * 0.
     */
    public void unlockAllVideos() {
        ContentValues values = new ContentValues();

        values.put(COLUMN_IS_LOCKED, 0); // 0 means FALSE

        String whereClause = null;

        database.update(TABLE_VIDEOS, values, whereClause, null);
    }

    /**
     * Clears the lock only on rows whose name contains cgi, leaving the lock state of other videos
     * unchanged.
     */
    public static void unlockCgiVideos(SQLiteDatabase sqliteDatabase) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_IS_LOCKED, 0); // 0 means FALSE

        String whereClause = COLUMN_VIDEO_NAME + " LIKE '%cgi%'";

        sqliteDatabase.update(TABLE_VIDEOS, values, whereClause, null);
    }

    /**
     * Returns every video ordered by _id ascending; an empty table gives an empty list, never
     * null.
     */
    public List<Video> getAllVideos() {
        String table = TABLE_VIDEOS;

        List<Video> videoList = new ArrayList<>();

        String[] columns = new String[]{COLUMN_ID, COLUMN_VIDEO_NAME,
                COLUMN_THUMBNAIL_NAME, COLUMN_FPS, COLUMN_WIDTH,
                COLUMN_HEIGHT, COLUMN_VIDEO_LENGTH,
                COLUMN_USER_SCORE, COLUMN_IS_LOCKED};

        String groupBy = null;

        String having = null;

        String orderBy = COLUMN_ID + " ASC";

        Cursor cursor = database.query(table, columns, null, null, groupBy, having, orderBy, null);

        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            do {
                Video v = null;

                int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                String videoName = cursor.getString(cursor.getColumnIndex(COLUMN_VIDEO_NAME));
                String thumbnailName = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL_NAME));
                float fps = cursor.getFloat(cursor.getColumnIndex(COLUMN_FPS));
                int width = cursor.getInt(cursor.getColumnIndex(COLUMN_WIDTH));
                int height  = cursor.getInt(cursor.getColumnIndex(COLUMN_HEIGHT));
                double videoLength = cursor.getDouble(cursor.getColumnIndex(COLUMN_VIDEO_LENGTH));
                int userScoreInt = cursor.getInt(cursor.getColumnIndex(COLUMN_USER_SCORE));
                int isLockedInt = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_LOCKED));
                // Any positive stored value becomes true and 0 becomes false.
                boolean isLocked = (isLockedInt > 0);
                v = new Video(id, videoName, thumbnailName, fps, width , height, videoLength, userScoreInt, isLocked);
                videoList.add(v);

            } while(cursor.moveToNext());

        }
        // Closed outside the if so that a cursor with zero rows is released as well.
        if(cursor != null) cursor.close();

        return videoList;
    }

    /**
     * Uses the same row mapping as getAllVideos, but the where clause, its ? arguments, the
     * ordering and the limit come from the caller and go straight into query; passing null for all
     * four returns every row in no guaranteed order.
     */
    public List<Video> queryVideos(String selection, String[] selectionArgs, String orderBy, String limit) {
        List<Video> videoList = new ArrayList<>();

        String[] columns = new String[]{COLUMN_ID, COLUMN_VIDEO_NAME,
                COLUMN_THUMBNAIL_NAME, COLUMN_FPS, COLUMN_WIDTH,
                COLUMN_HEIGHT, COLUMN_VIDEO_LENGTH,
                COLUMN_USER_SCORE, COLUMN_IS_LOCKED};

        Cursor cursor = database.query(TABLE_VIDEOS, columns, selection, selectionArgs, null, null, orderBy, limit);

        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            do {
                Video v = null;

                int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                String videoName = cursor.getString(cursor.getColumnIndex(COLUMN_VIDEO_NAME));
                String thumbnailName = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL_NAME));
                float fps = cursor.getFloat(cursor.getColumnIndex(COLUMN_FPS));
                int width = cursor.getInt(cursor.getColumnIndex(COLUMN_WIDTH));
                int height  = cursor.getInt(cursor.getColumnIndex(COLUMN_HEIGHT));
                double videoLength = cursor.getDouble(cursor.getColumnIndex(COLUMN_VIDEO_LENGTH));
                int userScoreInt = cursor.getInt(cursor.getColumnIndex(COLUMN_USER_SCORE));
                int isLockedInt = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_LOCKED));
                boolean isLocked = (isLockedInt > 0);
                v = new Video(id, videoName, thumbnailName, fps, width , height, videoLength, userScoreInt, isLocked);
                videoList.add(v);

            } while(cursor.moveToNext());

        }
        if(cursor != null) cursor.close();
        return videoList;
    }

    /**
     * Reads the keyframes of one obstacle, sorted by time ascending so the earliest comes first.
     */
    public ArrayList<Keyframe> getRedCircles(int id) {
        ArrayList<Keyframe> redCircles = new ArrayList<>();

        String table = TABLE_RED_CIRCLES;

        String[] columns = new String[]{COLUMN_ID, COLUMN_POSITION_X,
                COLUMN_POSITION_Y, COLUMN_SCALE, COLUMN_TIME};

        // id is matched against obstacle_id, not against the _id of a red_circles row.
        String selection = COLUMN_OBSTACLE_ID + "=" + id;

        String groupBy = null;

        String having = null;

        String orderBy = COLUMN_TIME + " ASC";

        // The seven-argument query overload is used, so no row limit applies.
        Cursor cursor = database.query(table, columns, selection, null, groupBy, having, orderBy);

        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            do {
                Keyframe keyframe = null;

                int cId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                double positionX = cursor.getDouble(cursor.getColumnIndex(COLUMN_POSITION_X));
                double positionY = cursor.getDouble(cursor.getColumnIndex(COLUMN_POSITION_Y));
                double scale = cursor.getDouble(cursor.getColumnIndex(COLUMN_SCALE));
                double time = cursor.getDouble(cursor.getColumnIndex(COLUMN_TIME));

                keyframe = new Keyframe(cId, positionX, positionY, scale, time);

                redCircles.add(keyframe);
            } while(cursor.moveToNext());

        }
        if(cursor != null) cursor.close();

        return redCircles;
    }

    /**
     * Returns {earliest, latest} time among the obstacle's red_circles rows; with no order
     * requested, every row is scanned.
     */
    public double[] getObstacleTimeRange(int id) {

        double[] obstacleTimeRange = new double[2];
        // -1 marks a slot not yet set: the first row's time fills each slot, and later rows narrow
        // them with min and max. Example: times 2.0, 0.5, 3.5 move start from 2.0 to 0.5 to 0.5
        // and end from 2.0 to 2.0 to 3.5, giving {0.5, 3.5}.
        double obstacleStartTime = -1;
        double obstacleEndTime = -1;

        String table = TABLE_RED_CIRCLES;

        String[] columns = new String[]{COLUMN_TIME};

        String selection = COLUMN_OBSTACLE_ID + "=" + id;

        String groupBy = null;

        String having = null;

        String orderBy = null;

        Cursor cursor = database.query(table, columns, selection, null, groupBy, having, orderBy);

        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            do {
                double time  = cursor.getDouble(cursor.getColumnIndex(COLUMN_TIME));

                if (obstacleStartTime < 0) {
                    obstacleStartTime = time;
                } else {
                    obstacleStartTime = Math.min(time, obstacleStartTime);
                }

                if (obstacleEndTime < 0) {
                    obstacleEndTime = time;
                } else {
                    obstacleEndTime = Math.max(time, obstacleEndTime);
                }
            } while(cursor.moveToNext());

            cursor.close();

        } else {
            if(cursor != null) cursor.close();
            // An obstacle with no rows is treated as an error rather than an empty range, so
            // callers get an exception instead of the -1 markers.
            throw new RuntimeException("(retrieveStartAndEndTimesOfObstacle) no times for obstacle: " + id);
        }

        // Throws if either bound is still negative after the scan; a single row gives a range
        // whose start equals its end.
        if (obstacleStartTime >= 0 && obstacleEndTime >= 0) {
            obstacleTimeRange[0] = obstacleStartTime;
            obstacleTimeRange[1] = obstacleEndTime;
        } else {
            throw new RuntimeException("(retrieveStartAndEndTimesOfObstacle) negative times: " + obstacleStartTime + ", " + obstacleEndTime);
        }

        return obstacleTimeRange;
    }

    /**
     * Runs any SQL text on a writable handle and returns two cursors. Index 0 holds the result
     * moved to its first row, or null when there are no rows. Index 1 is a one-column status
     * cursor holding "Success" or the exception message.
     */
    public ArrayList<Cursor> rawQuery(String queryString) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] columns = new String[] { "mesage" };
        ArrayList<Cursor> cursors = new ArrayList<Cursor>(2);
        MatrixCursor statusCursor= new MatrixCursor(columns);
        // Both slots are pre-filled with null so that set(0) and set(1) below stay in range on
        // every path.
        cursors.add(null);
        cursors.add(null);

        try {
            //Execute the query.
            Cursor resultCursor = db.rawQuery(queryString, null);
            statusCursor.addRow(new Object[] { "Success" });
            cursors.set(1,statusCursor);
            // An empty result cursor is closed here and slot 0 stays null, so the caller only has
            // to close a cursor it actually receives.
            if (null != resultCursor && resultCursor.getCount() > 0) {
                cursors.set(0,resultCursor);
                resultCursor.moveToFirst();
            } else if (null != resultCursor) {
                resultCursor.close();
            }
            return cursors ;
        } catch(SQLException sqlEx){
            Log.d("printing exception", ""+sqlEx.getMessage());
            statusCursor.addRow(new Object[] { ""+sqlEx.getMessage() });
            cursors.set(1,statusCursor);
            return cursors;

        } catch(Exception ex) {
            Log.d("printing exception", ""+ex.getMessage());
            statusCursor.addRow(new Object[] { ""+ex.getMessage() });
            cursors.set(1,statusCursor);
            return cursors;

        }
    }
}
