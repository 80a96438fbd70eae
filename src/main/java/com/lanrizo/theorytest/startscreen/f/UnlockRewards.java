/*
 * Static helpers for one-time rewards that unlock locked content categories, plus the callback
 * interfaces the offer pages expect from their host. Each reward method follows the same order:
 * return at once if its done flag is set in the given preferences, otherwise set the flag, commit
 * synchronously, unlock through unlockNextCategory and, when analytics are enabled, log an Answers
 * event. The share and like entry points first open the external app or link, then call their
 * reward method with periodicCheck true.
 */
package com.lanrizo.theorytest.startscreen.f;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.startscreen.MainActivity;

public class UnlockRewards {

    /**
     * Implemented by the host activity; ShareFacebookFragment casts its context to this and grants
     * its reward only when the callback runs.
     */
    public interface ShareRequester {
        void requestShare(ShareResultCallback callback);
    }

    public interface ShareResultCallback {
        void onShared(Bundle response);
    }

    /**
     * Implemented by the host activity; the two paid offer pages cast their context to it in
     * onAttach.
     */
    public interface UnlockListener {
        void onUnlockRequested(Context context);
        void onUnlockFullVersionClicked();
        void onRewardClaimed(boolean sharingSuccessful);
    }

    /**
     * Calls unlockFirstLockedCategory(true) once and, only when it reports success and secondary
     * categories are present, calls it again with false. A failed first unlock stops there,
     * logging a Nonstandard event only if logErrors is set; callers pass their analytics setting,
     * so no event is logged when analytics are off.
     */
    public static void unlockNextCategory(Context context, boolean logErrors) {
        final TheoryDatabase db = new TheoryDatabase(context, true);
        final boolean categoryUnlocked = db.unlockFirstLockedCategory(true);

        if (!categoryUnlocked) {
            if (logErrors) {
                Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                        .putCustomAttribute("Platform", "Google Play")
                        .putCustomAttribute("Description", "couldn't unlock the next category"));
            }
        }
        else if (db.isSecondaryCategoriesPresent()) {
            db.unlockFirstLockedCategory(false);
        }
    }

    /**
     * Opens the Amazon store on devices that MainActivity.isAmazonDevice reports as Amazon, and
     * Google Play otherwise.
     */
    public static void openFullUnlock(Context context, SharedPreferences prefs) {
        // Device-specific store.
        if (MainActivity.isAmazonDevice(context)) {
            AppUtils.openAmazonStore(context);
        }
        else {
            AppUtils.openGooglePlay(context);
        }
    }

    /**
     * Guarded by rate_done, so repeated calls grant one unlock in total.
     */
    public static void rewardRating(Context context, SharedPreferences prefs, boolean periodicCheck) {
        if (!prefs.getBoolean("rate_done", false)) {
            boolean analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
            SharedPreferences.Editor edit = prefs.edit().putBoolean("rate_done", true);
            // With periodicCheck false the upload flag is not touched rather than cleared, so an
            // earlier true stays.
            if (periodicCheck) {
                edit.putBoolean("app_settings_need_upload", periodicCheck);
            }
            // commit rather than apply writes the flag to disk before the unlock runs, so a crash
            // during the unlock cannot lead to the reward being granted again on the next run.
            edit.commit();

            unlockNextCategory(context, analyticsEnabled);

            if (analyticsEnabled) {
                Answers.getInstance().logCustom(new CustomEvent("Rating")
                        .putCustomAttribute("Platform", "Google Play")
                        .putCustomAttribute("Incentivized", "YES")
                        .putCustomAttribute("Integrated prompt", "NO")
                );
            }
        }
    }

    public static void shareOnTwitter(Context context, SharedPreferences prefs) {
        // The reward follows immediately after the share is launched; no result from the share is
        // awaited.
        AppUtils.shareOnTwitter(context, "This app is helping me to prepare for my theory test https://share.example/car");
        boolean periodicCheck = true;
        rewardTwitterShare(context, prefs, periodicCheck);
    }

    public static void rewardTwitterShare(Context context, SharedPreferences prefs, boolean periodicCheck) {
        if (!prefs.getBoolean("sharing_on_twitter_done", false)) {
            boolean analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
            SharedPreferences.Editor edit = prefs.edit().putBoolean("sharing_on_twitter_done", true);
            if (periodicCheck) {
                edit.putBoolean("app_settings_need_upload", periodicCheck);
            }

            edit.commit();

            unlockNextCategory(context, analyticsEnabled);

            if (analyticsEnabled) {
                Answers.getInstance().logCustom(new CustomEvent("Social")
                        .putCustomAttribute("Platform", "Google Play")
                        .putCustomAttribute("Type", "Share on Twitter")
                        .putCustomAttribute("Incentivized", "YES"));
            }
        }
    }

    public static void rewardFacebookShare(Context context, SharedPreferences prefs, boolean periodicCheck) {
        if (!prefs.getBoolean("sharing_on_facebook_done", false)) {
            boolean analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
            SharedPreferences.Editor edit = prefs.edit().putBoolean("sharing_on_facebook_done", true);
            if (periodicCheck) {
                edit.putBoolean("app_settings_need_upload", periodicCheck);
            }

            edit.commit();

            unlockNextCategory(context, analyticsEnabled);

            if (analyticsEnabled) {
                Answers.getInstance().logCustom(new CustomEvent("Social")
                        .putCustomAttribute("Platform", "Google Play")
                        .putCustomAttribute("Type", "Share on Facebook")
                        .putCustomAttribute("Incentivized", "YES"));
            }
        }
    }

    public static void likeOnFacebook(Context context, SharedPreferences prefs) {
        AppUtils.openFacebookLink(context, "ExamplePage");
        boolean periodicCheck = true;
        rewardFacebookLike(context, prefs, periodicCheck);
    }

    public static void rewardFacebookLike(Context context, SharedPreferences prefs, boolean periodicCheck) {
        if (!prefs.getBoolean("like_us_on_facebook_done", false)) {
            boolean analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);

            SharedPreferences.Editor edit = prefs.edit().putBoolean("like_us_on_facebook_done", true);
            if (periodicCheck) {
                edit.putBoolean("app_settings_need_upload", periodicCheck);
            }

            edit.commit();

            unlockNextCategory(context, analyticsEnabled);

            if (analyticsEnabled) {
                Answers.getInstance().logCustom(new CustomEvent("Social")
                        .putCustomAttribute("Platform", "Google Play")
                        .putCustomAttribute("Type", "FB page like")
                        .putCustomAttribute("Incentivized", "YES"));
            }
        }
    }

    /**
     * Needs at least one recorded referral and is granted once, guarded by its own done flag;
     * unlike the other rewards it sets no upload flag and logs no event. A referral_count of 0 or
     * less does nothing.
     */
    public static void rewardReferral(Context context, SharedPreferences prefs) {
        long referralCount = prefs.getLong("referral_count", 0);
        if (referralCount > 0 && !prefs.getBoolean("referral_count_opening_extra_category_done", false)) {
            boolean analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
            prefs.edit().putBoolean("referral_count_opening_extra_category_done", true).commit();
            unlockNextCategory(context, analyticsEnabled);
        }
    }

}
