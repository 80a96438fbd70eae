/*
 * Reacts to the system's download-complete broadcast for the two video archives whose download ids
 * are kept in the "app_settings" preferences. onReceive matches the broadcast id against both
 * stored ids and then asks DownloadManager for that download's status. On success it starts a
 * thread that compares the archive's MD5 with the note of the matching MainActivity.videoSources
 * entry and logs the result. On failure it logs, removes the download and its stored id, and
 * notifies the user, unless the reason is 403 while DownloadService is running, since that
 * service's poller handles 403 itself.
 */
package com.lanrizo.theorytest.download;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.startscreen.MainActivity;

import java.io.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    private static final int VIDEOS_TYPE_ALL = 0;
    private static final int VIDEOS_TYPE_EXTRA = 1;

    /**
     * Set in onReceive and read later by the background thread: 0 or 1 also index
     * MainActivity.videoSources, and -1 means the id matched neither stored download.
     */
    public int videoType;

    /**
     * Walks every running service and returns true on the first whose class name equals
     * serviceClass's.
     */
    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reset on each broadcast so that an unmatched id leaves -1 and the whole status block
        // below is skipped.
        videoType = -1;
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        long allVideosId = preferences.getLong("all_videos_downloading_id", -1);
        long cgiExtraVideosId = preferences.getLong("cgi_extra_videos_downloading_id", -1);
        // Default key for the all-videos download; it is switched only when the extra-videos id
        // matches, and is the key cleared on failure.
        String downloadIdPreferenceKey = "all_videos_downloading_id";

        StringBuilder sb = new StringBuilder();
        sb.append("download completed: ");
        if (allVideosId == downloadId) {
            videoType = VIDEOS_TYPE_ALL;
            sb.append("all videos: ");
        } else if (cgiExtraVideosId == downloadId) {
            videoType = VIDEOS_TYPE_EXTRA;
            sb.append("cgi extra videos: ");
            downloadIdPreferenceKey = "cgi_extra_videos_downloading_id";
        }

        if (videoType >= 0) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            long[] ids = { downloadId };
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(ids);
            Cursor cursor = downloadManager.query(query);

            int status = -1;
            int statusReason = -1;
            // The query filters on one id, so the cursor has at most one row; an empty cursor
            // leaves status at -1, so neither outcome branch runs. The cursor is closed on both
            // paths.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_FAILED)
                    statusReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }

            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                AppUtils.logToFile(context, sb.append("success").toString());

                // onReceive runs on the main thread, so hashing the downloaded archive is moved to
                // a worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        String path = null;
                        switch (videoType) {
                            case VIDEOS_TYPE_ALL:
                                path = AppUtils.getCombinedZipPath(context);
                                break;

                            case VIDEOS_TYPE_EXTRA:
                                path = AppUtils.getExtraVideosZipPath(context);
                                break;
                        }

                        String md5 = AppUtils.computeMd5(new File(path));
                        // The outcome is only logged; TextUtils.equals also counts two nulls as
                        // equal.
                        boolean same = TextUtils.equals(md5, MainActivity.videoSources[videoType].note);

                        AppUtils.logToFile(context, "is md5 the same for " + path + ": " + same);
                    }
                }).start();

            } else if (status == DownloadManager.STATUS_FAILED) {
                AppUtils.logToFile(context, sb.append("fail").toString());

                // With 403 while DownloadService runs, its poller removes the download, clears the
                // stored id and reports through its ResultReceiver, so nothing is done here.
                if (statusReason == 403 && isServiceRunning(context, DownloadService.class)) {
                    // ignore error for now if we know the service is running (it will notify the user)

                } else {
                    // Other failures are logged, then the download and its stored id are removed.
                    // commit writes synchronously before the user is notified.
                    AppUtils.logDownloadFailure(context, preferences, statusReason);

                    // remove file from device
                    downloadManager.remove(downloadId);
                    // remove id from preferences
                    preferences.edit().remove(downloadIdPreferenceKey).commit();

                    // notify the user
                    AppUtils.notifyDownloadFailed(context);
                }
            }
        }
    }
}
