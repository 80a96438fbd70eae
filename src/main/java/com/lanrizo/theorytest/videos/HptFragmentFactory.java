/*
 * Lists hazard-perception videos through the inherited VideoListFragment. Before a test or the
 * introduction starts, it runs a background check that each zip file the chosen videos need has
 * been downloaded. ProcessVideosTask decides which of two zip files, the combined file and the
 * extra CGI file, are needed and looks up each one in DownloadManager. It then either shows a
 * dialog and notifies the VideoProcessingListener, or it writes readiness flags to "app_settings"
 * and calls back into the fragment's super methods. While the fragment is resumed, a local
 * broadcast receiver turns download status broadcasts into per-video percentages in the inherited
 * progressMap and refreshes the adapter. The host activity must implement both StartScreenHost and
 * VideoProcessingListener.
 */
package com.lanrizo.theorytest.videos;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lanrizo.hptlibrary.auxiliary.ContentSource;
import com.lanrizo.hptlibrary.auxiliary.Video;
import com.lanrizo.hptlibrary.menu.VideoListFragment;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.startscreen.StartScreenHost;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HptFragmentFactory extends VideoListFragment {

    private StartScreenHost host = null;
    private VideoProcessingListener listener = null;
    private SharedPreferences prefs;
    private DownloadStatusReceiver receiver;

    /**
     * Holds the fragment and listener through weak references so the running task does not keep
     * them reachable; every callback reads them again with get().
     */
    private static class ProcessVideosTask extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<HptFragmentFactory> fragmentRef;
        private final WeakReference<VideoProcessingListener> listenerRef;

        private ArrayList<Video> videos;
        private ProgressDialog progressDialog;
        /**
         * When true, a successful check calls showIntroductionNow; when false, it calls
         * startTestNow with the same video list.
         */
        private boolean introduction = false;

        public ProcessVideosTask(HptFragmentFactory fragment, VideoProcessingListener listener, ArrayList<Video> videos, boolean introduction) {
            fragmentRef = new WeakReference<>(fragment);
            listenerRef = new WeakReference<>(listener);
            this.videos = videos;
            this.introduction = introduction;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; onPostExecute dismisses the dialog
            // before acting on any result.
            progressDialog = AppUtils.createProgressDialog(fragmentRef.get().getActivity(), "Processing videos");
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            DownloadManager downloadManager = (DownloadManager) fragmentRef.get().getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

            SharedPreferences prefs = fragmentRef.get().getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
            // When this is false, only the combined zip is needed, whatever videos were chosen.
            boolean useExtraCgi = prefs.getBoolean("use_extra_cgi_file", false);

            // result codes per file: running, missing, failed
            DownloadInfo[] downloadInfos = new DownloadInfo[]{
                    new DownloadInfo(0, "all_videos_downloading_id", -1L, false, false,
                            -1,
                            1,
                            2,
                            3),
                    new DownloadInfo(1, "cgi_extra_videos_downloading_id", -1L, false, false,
                            -1,
                            7,
                            8,
                            9)
            };

            // decide which zip files the selected videos need
            if (useExtraCgi) {

                // The introduction passes an empty list, so the loop below enables nothing, and
                // the combined file has to be required here.
                if (introduction) {
                    downloadInfos[0].enabled = true;
                }

                for (Video video : videos) {

                    String title = video.getTitle();

                    if (title.startsWith("cgi")) {
                        // All characters except digits and dots are removed before parsing, e.g.
                        // "cgi 12" becomes "12", which is 12 and goes to the extra file. The title
                        // must therefore keep digits after the "cgi" prefix, or Integer.valueOf
                        // throws NumberFormatException.
                        int cgiNumber = Integer.valueOf(title.replaceAll("[^\\d.]", ""));

                        // CGI numbers 1 to 10 are in the combined zip and higher numbers are in
                        // the extra zip; "cgi7" enables index 0 and "cgi15" enables index 1.
                        if (cgiNumber <= 10) {
                            downloadInfos[0].enabled = true;
                        }
                        else {
                            downloadInfos[1].enabled = true;
                        }
                    }
                    else if (title.startsWith("clip")) {
                        // all clips are stored in the combined file
                        downloadInfos[0].enabled = true;
                    }

                    // we have what we need
                    if (downloadInfos[0].enabled && downloadInfos[1].enabled) {
                        // Once both files are required, the remaining videos cannot change the
                        // outcome, so the loop stops.
                        break;
                    }
                }
            }
            else {
                // With the extra CGI file off, every video is read from the combined zip.
                downloadInfos[0].enabled = true;
            }

            Activity owner = fragmentRef.get().getActivity();

            // check to see if file exists
            // then find the status of the last download stored in prefs
            if (downloadInfos[0].enabled) {

                // result stays -1 unless a problem is found. Any code of 0 or more returns at
                // once, so the combined file's problem is reported before the extra file is
                // checked, and the prepared flags are not saved in that case.
                checkDownloadStatus(owner, downloadManager, prefs, downloadInfos[0]);
                if (downloadInfos[0].result >= 0) {
                    return downloadInfos[0].result;
                }
            }

            if (downloadInfos[1].enabled) {

                checkDownloadStatus(owner, downloadManager, prefs, downloadInfos[1]);
                if (downloadInfos[1].result >= 0) {
                    return downloadInfos[1].result;
                }
            }

            // save which zip files are ready
            SharedPreferences.Editor editor = prefs.edit();
            // ZipContentSource.openAsset reads these flags to decide which zips to open. A file
            // that was not enabled, or whose lookup found no row, is saved as false.
            editor.putBoolean("all_prepared", downloadInfos[0].prepared);
            editor.putBoolean("cgi_extra_prepared", downloadInfos[1].prepared);
            // commit writes synchronously on this background thread, so the flags are stored
            // before onPostExecute starts the test.
            editor.commit();

            // 13 is the success code: every required file exists and none is running, failed or
            // missing.
            return 13;
        }

        /**
         * Fills in result or prepared on the given DownloadInfo and leaves both unchanged when the
         * lookup finds nothing.
         */
        private void checkDownloadStatus(Context context, DownloadManager downloadManager, SharedPreferences prefs, DownloadInfo infoHelper) {

            String path = null;

            // Only indexes 0 and 1 are created in doInBackground, so path is always set before new
            // File(path).
            switch (infoHelper.index) {
                case 0:
                    path = AppUtils.getCombinedZipPath(context);
                    break;
                case 1:
                    path = AppUtils.getExtraVideosZipPath(context);
                    break;
            }

            File file = new File(path);

            // does the zip file exist?
            if (file.exists()) {

                // The stored id defaults to -1 when no download was ever recorded for this file.
                infoHelper.downloadId = prefs.getLong(infoHelper.prefKey, -1L);

                // is downloading in progress?
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(infoHelper.downloadId);
                // setFilterById limits the query to the single stored download id.
                Cursor cursor = downloadManager.query(query);

                // cursor.getCount() > 0: the downloading status is in the system

                if (cursor != null && cursor.getCount() > 0) {

                    cursor.moveToFirst();
                    long currentId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

                    // A returned row with a different id is logged (to Answers only when analytics
                    // is enabled) and the existing file is then treated as ready.
                    if (currentId != infoHelper.downloadId) {
                        if (prefs.getBoolean("analytics_enabled_current_value", true)) {
                            Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                    .putCustomAttribute("Description", "WARNING! currentId != infoHelper.downloadingIdValue"));
                        }
                        AppUtils.logToFile(context, "WARNING! currentId != infoHelper.downloadingIdValue");
                        infoHelper.prepared = true;
                    }
                    else {

                        int downloadingStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        // Paused and pending downloads count the same as running ones and give the
                        // runningResult code.
                        switch (downloadingStatus) {
                            case DownloadManager.STATUS_PAUSED:
                            case DownloadManager.STATUS_PENDING:
                            case DownloadManager.STATUS_RUNNING:
                                infoHelper.result = infoHelper.runningResult;
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                infoHelper.prepared = true;
                                break;
                            case DownloadManager.STATUS_FAILED:
                                infoHelper.result = infoHelper.failedResult;
                                break;
                        }
                    }

                    cursor.close();
                } else if (cursor != null) {
                    // An empty cursor leaves prepared false with no error, as a null one does.
                    cursor.close();
                }
            }
            else {
                // A missing file gives missingResult even if a download id is stored.
                infoHelper.result = infoHelper.missingResult;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            progressDialog.dismiss();

            // Codes from doInBackground: 1, 2 and 3 come from the combined file (running, missing,
            // failed), 7, 8 and 9 from the extra file, and 13 means ready. For example, a failed
            // extra download returns 9, which reports result code 1 to the listener and shows the
            // failure dialog.
            switch (result) {
                case 1:
                    AppUtils.createAllVideosDownloadingDialog(fragmentRef.get().getActivity()).show();
                    break;
                case 9:
                    reportResult(1);
                    break;
                case 7:
                    AppUtils.createExtraVideosDownloadingDialog(fragmentRef.get().getActivity()).show();
                    break;
                case 8:
                    AppUtils.createExtraVideosNotFoundDialog(fragmentRef.get().getActivity(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog button reports choice 2 for the extra file; the combined
                            // file's dialog below reports choice 1.
                            listenerRef.get().onDialogChoice(2);
                        }
                    }).show();
                    break;
                case 3:
                    reportResult(0);
                    break;
                case 2:
                    AppUtils.createAllVideosNotFoundDialog(fragmentRef.get().getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listenerRef.get().onDialogChoice(1);
                        }
                    }).show();
                    break;
                case 13:

                    // Calls the Now methods, which go straight to the super implementations;
                    // calling the overrides would start this task again.
                    HptFragmentFactory fragment = fragmentRef.get();
                    if (introduction) {
                        fragment.showIntroductionNow();
                    }
                    else {
                        fragment.startTestNow(videos);
                    }
                    break;
            }
        }

        /**
         * Result code 0 refers to the combined file and 1 to the extra file; both show the same
         * failure dialog.
         */
        private void reportResult(int resultCode) {
            listenerRef.get().onProcessingResult(resultCode);
            AppUtils.createVideoDownloadFailedDialog(fragmentRef.get().getActivity()).show();    // same message is displayed for all download failures
        }

        /**
         * Keeps one zip file's preference key, its stored download id, the flags found during the
         * check, and that file's own three error codes. A result of -1 means no error.
         */
        private static class DownloadInfo {

            public int index;
            public String prefKey;
            public long downloadId;
            public boolean enabled;
            public boolean prepared;

            public int result;
            public int runningResult;
            public int missingResult;
            public int failedResult;

            public DownloadInfo(int index, String prefKey, long downloadId, boolean enabled, boolean prepared, int result, int runningResult, int missingResult, int failedResult) {
                this.index = index;
                this.prefKey = prefKey;
                this.downloadId = downloadId;
                this.enabled = enabled;
                this.prepared = prepared;
                this.result = result;
                this.runningResult = runningResult;
                this.missingResult = missingResult;
                this.failedResult = failedResult;
            }
        }
    }

    /**
     * Video ids used as progressMap keys for each download: 1–10, 11–20, 1–20, 21–32, 1–10 plus
     * 21–32, and 1–32. updateProgressMap picks one of these sets depending on which download id
     * matched.
     */
    public HptFragmentFactory() {
        cgiPrimaryIds = new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
        cgiExtraOnlyIds = new Integer[] { 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
        coreIds = new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
        cgiExtraIds = new Integer[] { 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32 };
        cgiWithExtraIds = new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32 };
        allIds = new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32 };
    }

    /**
     * The introduction goes through the same download check with an empty list, and the base
     * introduction runs only when the check returns 13.
     */
    @Override
    protected void showIntroduction() {
        ArrayList<Video> videos = new ArrayList<>();
        new ProcessVideosTask(this, listener, videos, true).execute();
    }

    /**
     * Public entry point so the task can reach the base implementation and skip the override.
     */
    public void showIntroductionNow() {
        super.showIntroduction();
    }

    /**
     * The casts throw ClassCastException if the activity lacks StartScreenHost or
     * VideoProcessingListener; onDetach clears both references.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.host = (StartScreenHost) context;
            this.listener = (VideoProcessingListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Kept in a field because DownloadStatusReceiver reads it on every broadcast.
        prefs = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.host = null;
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // receiver stays null until the first onResume, so the null check covers a pause that
        // comes before any registration.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        menu.findItem(R.id.info_item).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
        menu.findItem(R.id.case_studies_info_item).setVisible(false);

        // The restore-purchase button is shown only when AppUtils.isOtherVersionPackage returns
        // true for this app's package name.
        if (AppUtils.isOtherVersionPackage(getActivity().getPackageName())) {
            host.setRestorePurchaseButtonVisible(true);
        }
        else {
            host.setRestorePurchaseButtonVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        host.setUpToolbar("Hazard Perception", false);

        // Drops progress from before the pause so that the percentages are rebuilt from broadcasts
        // received while resumed.
        if (progressMap != null) {
            progressMap.clear();
        }

        // A new receiver is registered on each resume and the current one is unregistered in
        // onPause, so only one is registered at a time.
        receiver = new DownloadStatusReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("update_download_status_action"));
    }

    @Override
    protected void startTest(ArrayList<Video> videos) {

        // An empty list needs no files and goes directly to the base test start. A non-empty list
        // goes through the task, which calls startTestNow only on success.
        if (!videos.isEmpty()) {
            new ProcessVideosTask(this, listener, videos, false).execute();
        }
        else {
            super.startTest(videos);
        }
    }

    public void startTestNow(ArrayList<Video> videos) {
        super.startTest(videos);
    }

    /**
     * ContentSource is passed with putParcelable, so the source is kept in the arguments bundle
     * across fragment recreation.
     */
    public static HptFragmentFactory create(ContentSource source) {

        Bundle args = new Bundle();
        args.putParcelable("uri_supplier", source);

        HptFragmentFactory fragment = new HptFragmentFactory();
        fragment.setArguments(args);
        return fragment;
    }

    private Integer[] cgiPrimaryIds;
    private Integer[] cgiExtraOnlyIds;
    private Integer[] coreIds;
    private Integer[] cgiExtraIds;
    private Integer[] cgiWithExtraIds;
    private Integer[] allIds;

    /**
     * Inner (non-static) class, because it writes into the fragment's prefs, progressMap and
     * adapter.
     */
    private class DownloadStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            update: {
                // -1 is the default when the broadcast has no download id, and the labelled break
                // skips the whole update.
                long downloadId = intent.getLongExtra("download_id", -1L);

                if (downloadId < 0) {
                    break update;
                }

                // A status of -1 (absent from the broadcast) skips all updates, including the
                // adapter refresh.
                int downloadingStatus = intent.getIntExtra("download_status", -1);

                int progress;
                if (downloadingStatus >= 0) {

                    boolean useExtraCgi = prefs.getBoolean("use_extra_cgi_file", false);
                    long allVideosDownloadedId = prefs.getLong("all_videos_downloading_id", -1L);
                    long extraCgiVideosDownloadedId = prefs.getLong("cgi_extra_videos_downloading_id", -1L);

                    switch (downloadingStatus) {
                        case DownloadManager.STATUS_PENDING:
                            progress = 0;
                            // The two -1 arguments fill the core and CGI-with-extra id slots; the
                            // stored ids for the combined and extra downloads come from
                            // preferences.
                            updateProgressMap(progress, downloadId, useExtraCgi, -1L, -1L, allVideosDownloadedId, extraCgiVideosDownloadedId);
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            progress = 100;
                            updateProgressMap(progress, downloadId, useExtraCgi, -1L, -1L, allVideosDownloadedId, extraCgiVideosDownloadedId);
                            break;
                        case DownloadManager.STATUS_FAILED:
                            // A failure clears the progress of every video, not only the videos in
                            // the failed download.
                            progressMap.clear();
                            break;
                        case DownloadManager.STATUS_RUNNING:
                        case DownloadManager.STATUS_PAUSED:
                        {
                            // The sizes arrive as int extras and are widened to long before
                            // multiplying. For example, 25,000,000 of 100,000,000 bytes gives
                            // 2,500,000,000 / 100,000,000 = 25, and the product 2,500,000,000
                            // would overflow int.
                            long bytesDownloadedSoFar = intent.getIntExtra("bytes_downloaded_so_far", 0);
                            long totalBytes = intent.getIntExtra("total_size_bytes", -1);
                            // A total not yet known (-1, the default, or 0) counts as 0.
                            progress = totalBytes > 0 ? (int) (bytesDownloadedSoFar * 100 / totalBytes) : 0;
                            updateProgressMap(progress, downloadId, useExtraCgi, -1L, -1L, allVideosDownloadedId, extraCgiVideosDownloadedId);
                            break;
                        }
                    }

                    // The adapter may not be set yet; when it is, the list is redrawn with the new
                    // percentages.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Compares downloadId with the given ids in the order core, extra CGI, CGI with extra, all,
     * and the first match decides which ids get the progress. For example, a match on
     * allVideosDownloadedId with useExtraCgi false sets ids 1–32, and with it true sets ids 1–10
     * and 21–32. An id that matches none leaves the map unchanged.
     */
    private void updateProgressMap(int progress, long downloadId, boolean useExtraCgi, long coreVideosDownloadedId, long cgiWithExtraDownloadedId, long allVideosDownloadedId, long extraCgiVideosDownloadedId) {

        if (downloadId == coreVideosDownloadedId) {
            if (!useExtraCgi) {
                for (int id : coreIds) {
                    progressMap.put(id, progress);
                }
            }
            else {
                for (int id : cgiPrimaryIds) {
                    progressMap.put(id, progress);
                }
            }
        }
        else if (downloadId == extraCgiVideosDownloadedId) {
            for (int id : cgiExtraOnlyIds) {
                progressMap.put(id, progress);
            }
        }
        else if (downloadId == cgiWithExtraDownloadedId) {
            for (int id : cgiExtraIds) {
                progressMap.put(id, progress);
            }
        }
        else if (downloadId == allVideosDownloadedId) {
            if (!useExtraCgi) {
                for (int id : allIds) {
                    progressMap.put(id, progress);
                }
            }
            else {
                for (int id : cgiWithExtraIds) {
                    progressMap.put(id, progress);
                }
            }
        }
    }
}
