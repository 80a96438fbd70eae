/*
 * Final UI-thread step of a video download. It dismisses the progress dialog, then either saves
 * the link and starts the download for its URI, or falls back to the bundled assets when no link
 * was obtained.
 */
package com.lanrizo.theorytest.startscreen;

import com.lanrizo.theorytest.auxiliary.AppUtils;

class ShowDownloadResultTask implements Runnable {

    final VideoDownloadTask task;
    ShowDownloadResultTask(VideoDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.waiter.progressDialog.dismiss();
        if(task.waiter.downloadUrl != null) {
            AppUtils.saveReferralLink(task.waiter.activity, task.waiter.downloadUrl);
            // videoType indexes MainActivity.videoSources, so it must be a valid index into that
            // array.
            int requestCode = MainActivity.videoSources[task.videoType].requestCode;
            AppUtils.logToFile(task.waiter.activity, "download for videos type: " + task.videoType
                    + " (uri=" + task.waiter.downloadUrl.getUri() + ")");
            task.waiter.activity.startDownload(requestCode, task.waiter.downloadUrl.getUri());
        } else {
            task.waiter.activity.downloadFromAssets(task.videoType);
        }
    }
}
