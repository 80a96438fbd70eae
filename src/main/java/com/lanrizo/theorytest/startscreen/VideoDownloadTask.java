/*
 * Background job that gets a download link for one video type. It reuses the stored link unless
 * none exists or isLinkRecent returns true. Otherwise it calls the cloud function and blocks until
 * FunctionCallListener signals the waiter. The outcome is then handed to ShowDownloadResultTask on
 * the UI thread.
 */
package com.lanrizo.theorytest.startscreen;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.auxiliary.ReferralLink;

class VideoDownloadTask implements Runnable {

    final MainActivity.DownloadConnectionWaiter waiter;
    final int videoType;

    VideoDownloadTask(MainActivity.DownloadConnectionWaiter downloadConnectionWaiter, int videoType) {
        waiter = downloadConnectionWaiter;
        this.videoType = videoType;
    }

    /**
     * Must run off the UI thread, because awaitReady blocks the caller until the listener fires.
     */
    @Override
    public void run() {
        ReferralLink storedLink = AppUtils.getLatestReferralLink(waiter.activity, videoType);
        if(storedLink == null || AppUtils.isLinkRecent(storedLink)) {
            com.google.firebase.functions.FirebaseFunctions firebaseFunctions = com.google.firebase.functions.FirebaseFunctions.getInstance();

            MainActivity.fetchResourceUrl(firebaseFunctions, videoType).addOnCompleteListener(new FunctionCallListener(this));
            // wait until the listener has delivered the function call result
            waiter.awaitReady();
        } else {
            waiter.downloadUrl = storedLink;
        }
        waiter.activity.runOnUiThread(new ShowDownloadResultTask(this));
    }
}
