/*
 * Completion callback for the cloud function call started in VideoDownloadTask: a successful
 * result is stored as the waiter's downloadUrl, and a failure is logged to file and, when
 * analytics are enabled, reported as a custom event. In every case it then signals the waiter,
 * releasing the thread blocked in awaitReady.
 */
package com.lanrizo.theorytest.startscreen;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.auxiliary.ReferralLink;
import com.google.firebase.functions.FirebaseFunctionsException;

class FunctionCallListener implements com.google.android.gms.tasks.OnCompleteListener<ReferralLink> {

    final VideoDownloadTask downloadTask;
    FunctionCallListener(VideoDownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    @Override
    public void onComplete(com.google.android.gms.tasks.Task<ReferralLink> task) {
        if(!task.isSuccessful()) {
            AppUtils.logToFile(downloadTask.waiter.activity, "(url resource) firebase function call error");
            Exception e = task.getException();
            // Function errors get an extra report carrying the error code and details, on top of
            // the generic message that is logged below for every failure.
            if(e instanceof FirebaseFunctionsException) {
                FirebaseFunctionsException exception = (FirebaseFunctionsException)e;
                FirebaseFunctionsException.Code code = exception.getCode();
                Object details = exception.getDetails();

                final String err = "(url resource) exception instanceof FirebaseFunctionsException: " + code + "; " + details;
                if(downloadTask.waiter.activity.analyticsEnabled) {
                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                            .putCustomAttribute("Description", err));
                }
                AppUtils.logToFile(downloadTask.waiter.activity, err);
            }
            final String err = "(url resource) exception: " + e;
            if(downloadTask.waiter.activity.analyticsEnabled) {
                Answers.getInstance()
                        .logCustom(new CustomEvent("Nonstandard")
                                .putCustomAttribute("Description", err));
            }
            AppUtils.logToFile(downloadTask.waiter.activity, err);
        } else {
            downloadTask.waiter.downloadUrl = task.getResult();
        }

        // Called on both paths; on failure downloadUrl keeps whatever value it already had, and
        // ShowDownloadResultTask falls back to assets when that value is null.
        downloadTask.waiter.signalReady();
    }
}
