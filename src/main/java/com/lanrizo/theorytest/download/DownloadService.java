/*
 * Runs as a foreground service that polls DownloadManager every two seconds for the download ids
 * stored under the two "app_settings" keys. For every row it sends a local
 * "update_download_status_action" broadcast with status and byte counts, which
 * DownloadProgressFragment consumes. Failures with reason 403 are handled here: the failure is
 * logged, the download and its stored id are removed, and code 403 with the videos type goes to
 * the ResultReceiver from the start intent. Each start command cancels the previous poller and
 * begins a new one. The service stops itself when no ids are stored, or when no row is pending,
 * running or paused.
 */
package com.lanrizo.theorytest.download;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.startscreen.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadService extends Service {
    /**
     * Written in onStartCommand on the main thread and read by the poller thread.
     */
    private ResultReceiver resultReceiver;
    /**
     * Only the most recent poller is kept; starting again cancels the previous one.
     */
    private DownloadPoller pollTask;
    private SharedPreferences preferences;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later the notification needs its channel, so the channels are created
        // before building it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            AppUtils.createNotificationChannels(this);
        Notification notification = AppUtils.createSyncNotification(this);
        startForeground(112, notification);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // make sure we stop the thread in case it is running
        if (pollTask != null) {
            // cancel only sets a flag, so the thread ends after finishing its current pass and
            // sleep.
            pollTask.cancel();
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // get the result receiver
        if (intent != null) {
            // Kept strongly: this unparcelled receiver is held by nothing else, so a weak reference
            // could lose the 403 callback. A null intent on a sticky restart leaves the previous one.
            resultReceiver = intent.getParcelableExtra("result_receiver");
        }

        // stop the old poller if any
        if (pollTask != null) {
            // Cancelling does not wait for the old thread, so its last pass can overlap with the
            // new poller's first.
            pollTask.cancel();
        }

        preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        long allVideosId = preferences.getLong("all_videos_downloading_id", -1);
        long cgiExtraVideosId = preferences.getLong("cgi_extra_videos_downloading_id", -1);

        // get the download-ids
        List<Long> downloadIdList = new ArrayList<>();
        // Only positive ids are polled, which excludes the -1 used when a key is absent.
        if (allVideosId > 0)
            downloadIdList.add(allVideosId);
        if (cgiExtraVideosId > 0)
            downloadIdList.add(cgiExtraVideosId);
        if (downloadIdList.size() > 0) {
            long[] ids = new long[downloadIdList.size()];
            for (int i = 0; i < downloadIdList.size(); ++i)
                ids[i] = downloadIdList.get(i);

            // start a poller thread
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            pollTask = new DownloadPoller(dm, ids);
            new Thread(pollTask).start();
            // START_STICKY lets the system restart the service with a null intent; the new poller
            // then rereads the ids from preferences.
            return START_STICKY;
        } else {
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * The receiver travels as a Parcelable extra and is read back in onStartCommand.
     */
    public static Intent createIntent(Context context, MainActivity.DownloadResultReceiver rr) {
        Intent intent = new Intent(context, DownloadService.class);
        // put result receiver in the intent, such that we can receiver messages from the service
        intent.putExtra("result_receiver", rr);
        return intent;
    }

    /**
     * Maps an id to its videos type and preference key: (0, all-videos key), (1, extra-videos
     * key), or (null, null) when it matches neither stored id.
     */
    private Pair<Integer, String> getDownloadTypeAndKey(SharedPreferences preferences, long downloadId) {
        String downloadIdPreferenceKey = "all_videos_downloading_id";
        Integer videosType = null;
        long allVideosId = preferences.getLong("all_videos_downloading_id", -1);
        long cgiExtraVideosId = preferences.getLong("cgi_extra_videos_downloading_id", -1);
        if (allVideosId == downloadId) {
            videosType = 0;

        } else if (cgiExtraVideosId == downloadId) {
            videosType = 1;
            downloadIdPreferenceKey = "cgi_extra_videos_downloading_id";

        } else
            downloadIdPreferenceKey = null;

        return new Pair<>(videosType, downloadIdPreferenceKey);
    }

    private class DownloadPoller implements Runnable {
        private DownloadManager downloadManager;
        private DownloadManager.Query query;
        /**
         * Atomic so a cancel from the main thread is seen by the polling thread.
         */
        private AtomicBoolean cancelled = new AtomicBoolean(false);

        DownloadPoller(DownloadManager dm, long[] downloadIds) {
            this.downloadManager = dm;

            query = new DownloadManager.Query();
            // One query covers all ids, returning a row for each download DownloadManager still
            // knows.
            query.setFilterById(downloadIds);
        }

        public void cancel() {
            cancelled.set(true);
        }

        @Override
        public void run() {
            while (!cancelled.get()) {
                Cursor cursor = downloadManager.query(query);
                // Starts true; any pending, running or paused row clears it. An empty or null
                // cursor leaves it true, so polling ends.
                boolean allFinished = true;

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    // loop through downloads and broadcast download info
                    do {
                        // Every row is broadcast, including successful and failed ones, so the
                        // dialog also sees final states.
                        long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        Intent intent = new Intent("update_download_status_action");
                        intent.putExtra("download_id", downloadId);
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        intent.putExtra("download_status", status);
                        switch (status) {
                            // success
                            case DownloadManager.STATUS_SUCCESSFUL:
                                break;

                            // fail
                            case DownloadManager.STATUS_FAILED:
                                int statusReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                // Only 403 is handled here; other failure reasons are left to
                                // DownloadCompleteReceiver, which in turn skips 403 while this
                                // service is running.
                                if (statusReason == 403) {
                                    // log the failure
                                    AppUtils.logDownloadFailure(DownloadService.this, preferences, statusReason);

                                    // remove file from device
                                    downloadManager.remove(downloadId);

                                    Pair<Integer, String> typeAndKey = getDownloadTypeAndKey(preferences, downloadId);
                                    Integer videosType = typeAndKey.first;
                                    String downloadIdPreferenceKey = typeAndKey.second;
                                    // The key is null when neither stored id matches, such as an
                                    // id already cleared.
                                    if (downloadIdPreferenceKey != null) {
                                        // remove id from preferences
                                        preferences.edit().remove(downloadIdPreferenceKey).commit();
                                    }

                                    if (videosType != null && resultReceiver != null) {
                                        ResultReceiver rr = resultReceiver;
                                        if (rr != null) {
                                            // send result receiver message
                                            Bundle param = new Bundle();
                                            param.putInt("videos_type", videosType);
                                            // The result code carries the reason, and the bundle
                                            // tells the receiver which download failed.
                                            rr.send(403, param);
                                        }
                                    }
                                }
                                break;

                            // paused or downloading
                            case DownloadManager.STATUS_PAUSED:
                            case DownloadManager.STATUS_RUNNING:
                                allFinished = false;
                                // Read and sent as int extras to match the fragment's getIntExtra;
                                // the fragment shows 0 percent when total is not positive.
                                int downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                intent.putExtra("bytes_downloaded_so_far", downloaded);
                                intent.putExtra("total_size_bytes", total);
                                break;

                            // pending, do nothing
                            case DownloadManager.STATUS_PENDING:
                                allFinished = false;
                                break;

                            default:
                                break;
                        }

                        // Sent after the switch so the byte counts added for running or paused
                        // rows are included.
                        localBroadcastManager.sendBroadcast(intent);

                    } while (cursor.moveToNext());

                    cursor.close();
                } else if (cursor != null) {
                    cursor.close();
                }

                // A download removed in the 403 branch is absent from later queries, so it no
                // longer keeps polling alive.
                if (allFinished) {
                    cancel();
                    stopSelf();
                }

                try {
                    // Waits two seconds between passes; an interruption is only printed, and the
                    // loop then checks the cancel flag again.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
