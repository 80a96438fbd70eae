/*
 * Hosts the start screen. A navigation drawer swaps content fragments in one container and records
 * each choice as an integer in fragmentBackStack. The back key, navigateBack and the search action
 * pop that list to rebuild the previous screen. For packages that AppUtils.isOtherVersionPackage
 * accepts, onCreate picks a billing path by installer: Amazon in-app purchasing, or a Google Play
 * helper queried on a worker thread. Results from either path meet in applyPurchase, which resets
 * category locks or unlocks the videos and prepares the video archive through prepareZipFile. The
 * activity also handles install and dynamic-link referrers, Firebase sign-in with Firestore sync
 * between onStart and onStop, Facebook sharing, theme switching via recreate(), and usage counters
 * in the app_settings preferences.
 */
package com.lanrizo.theorytest.startscreen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FacebookDialogBase;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.lanrizo.hptlibrary.db.VideoDatabase;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.auxiliary.ReferralLink;
import com.lanrizo.theorytest.auxiliary.amazon.AmazonBillingHelper;
import com.lanrizo.theorytest.auxiliary.billing.GooglePlayBillingHelper;
import com.lanrizo.theorytest.auxiliary.billing.SkuDetails;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.download.DownloadProgressFragment;
import com.lanrizo.theorytest.download.DownloadService;
import com.lanrizo.theorytest.expansions.licensing.LicenseCallback;
import com.lanrizo.theorytest.expansions.licensing.LicenseChecker;
import com.lanrizo.theorytest.expansions.licensing.LicensePolicy;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.practice.PracticeStartFragment;
import com.lanrizo.theorytest.personaltrainer.PersonalTrainerFragment;
import com.lanrizo.theorytest.mocktest.StartMockTestFragment;
import com.lanrizo.theorytest.case_studies.CaseStudiesStartFragment;
import com.lanrizo.theorytest.videos.HptFragment;
import com.lanrizo.theorytest.videos.ZipContentSource;
import com.lanrizo.theorytest.videos.HptFragmentFactory;
import com.lanrizo.theorytest.videos.VideoProcessingListener;
import com.lanrizo.theorytest.startscreen.e.DidYouPassDialog;
import com.lanrizo.theorytest.startscreen.f.UnlockRewards;
import com.lanrizo.theorytest.startscreen.f.UnlockSheetDialog;
import com.lanrizo.theorytest.startscreen.search.SearchResultsFragment;
import com.lanrizo.theorytest.startscreen.settings.OverallSettingsFragment;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements StartScreenHost,
        UnlockRewards.ShareRequester, UnlockRewards.UnlockListener, PracticeStartFragment.NavigationHost,
        VideoProcessingListener {

    /**
     * Describes one downloadable video archive. An entry's position in videoSources is the
     * videosType used throughout the activity, with 0 for the combined archive and 1 for the extra
     * CGI archive. requestCode doubles as the runtime-permission request code and as the key that
     * startDownload and prepareZipFile switch on to pick a file name and a preference slot, so
     * 7585 and 7586 must match those cases and onRequestPermissionsResult. sizeBytes feeds the
     * free-space check. assetUrl is used by downloadFromAssets, and secureUrl is sent to the
     * resourceURL2 callable.
     */
    public static class VideoSource {
        public int requestCode;
        public String assetUrl;
        public String secureUrl;
        public long sizeBytes;
        public String note;

        public VideoSource(int index, int requestCode, String assetUrl,
                           String secureUrl, long sizeBytes,
                           String storageName, String note) {
            this.requestCode = requestCode;
            this.assetUrl = assetUrl;
            this.secureUrl = secureUrl;
            this.sizeBytes = sizeBytes;
            this.note = note;
        }
    }

    // 0: full theory (combined.zip);
    // 1: CGI extra videos (cgiExtraVideos.zip)
    public static VideoSource[] videoSources = {
            new VideoSource(0, 7585,
                    "https://assets.video-host.example/hptVideos/combined2.zip",
                    "https://secure.video-host.example/hptVideos/combined2.zip",
                    402348107L, "combined.zip", ""),
            new VideoSource(1, 7586,
                    "https://assets.video-host.example/hptVideos/CGI11_20.zip",
                    "https://secure.video-host.example/hptVideos/CGI11_20.zip",
                    172335504L, "cgiExtraVideos.zip", "")
    };

    /**
     * Runs the license check from doInBackground and holds the context through a WeakReference.
     * Only an allow verdict has an effect. It re-enters checkUnlockedStatus with checkForLicense
     * false, so an allowed result cannot start another license check.
     */
    public class LicenseCheckTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<Context> contextRef;
        private LicenseChecker licenseChecker;
        private LicenseCallback licenseCallback;

        public LicenseCheckTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The callback is built inside doInBackground, so it exists only once the task runs.
            // dontAllow and applicationError leave the stored unlock state untouched.
            licenseCallback = new LicenseCallback() {

                @Override
                public void allow(int reason) {
                    Context context = contextRef.get();
                    // The context is read back from the weak reference when the verdict arrives.
                    // Its package name then decides in checkUnlockedStatus whether the
                    // full-version or the combined SKU is recorded.
                    String packageName = context.getPackageName();
                    if (! TextUtils.isEmpty(packageName)) {
                        checkUnlockedStatus(packageName, false);
                    }
                }

                @Override
                public void dontAllow(int reason) {
                }

                @Override
                public void applicationError(int errorCode) {
                }
            };

            licenseChecker = new LicenseChecker(contextRef.get(),
                    new LicensePolicy(), "");

            // checkAccess only starts the check. The task returns right after, so the verdict
            // arrives through licenseCallback and not as this task's result.
            licenseChecker.checkAccess(licenseCallback);

            return null;
        }
    }

    /**
     * Backs the Google Play branch of the restore button. The purchase query runs in
     * doInBackground while a progress dialog is shown. onPostExecute then reads the helper's
     * purchases state and either shows an error dialog or applies the restored SKUs.
     */
    public class RestorePurchasesTask extends AsyncTask<Void, Void, List<String>> {
        private WeakReference<Context> contextRef;
        private ProgressDialog progressDialog;

        public RestorePurchasesTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            // Reads the activity's helper field directly. showSettings only starts this task after
            // checking that the helper is non-null and in connection state 5.
            GooglePlayBillingHelper helper = googlePlayBillingHelper;
            List<String> skus = new ArrayList<>();
            // get purchases saved by Google Play and extract their SKUs
            List<Pair<String, String>> purchases = helper.queryPurchases2();
            // null when the query failed: onPostExecute tells why from the purchases state
            if (purchases != null) {
                for (Pair<String, String> purchase : purchases) {
                    // Only the first element of each pair, the product id, is kept. The restore
                    // path never records the second element, while the startup worker in onCreate
                    // passes it to recordPurchase as the token.
                    skus.add(purchase.first);
                }
            }
            return skus;
        }

        @Override
        protected void onPreExecute() {
            // The dialog stays up while purchases are queried. onPostExecute dismisses it first,
            // whatever the outcome.
            progressDialog = AppUtils.createProgressDialog(contextRef.get(), "Processing videos");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(List<String> skus) {
            progressDialog.dismiss();
            GooglePlayBillingHelper helper = googlePlayBillingHelper;

            // States 1 to 3 are query failures: each is written to the log file, optionally sent
            // to Answers, and shown as an internal-error dialog. State 4 is the only one in which
            // the purchase list is used. State 0 is treated as impossible right after the query in
            // doInBackground and crashes with a RuntimeException.
            switch (helper.getPurchasesState()) {
                case 0:
                    throw new RuntimeException("NO_ATTEMPT_TO_GET_PURCHASES after queryPurchases()");

                case 1:
                    AppUtils.logToFile(contextRef.get(), "restoring: remote exception during get purchases");
                    if (analyticsEnabled) {
                        Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                .putCustomAttribute("Description", "remote exception during" +
                                        " getPurchases()"));
                    }
                    showNoPurchasesDialog(contextRef.get());
                    break;

                case 2:
                    AppUtils.logToFile(contextRef.get(), "restoring: get purchases bad response result");
                    if (analyticsEnabled) {
                        Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                .putCustomAttribute("Description", "getPurchases()" +
                                        ": bad response result"));
                    }
                    showNoPurchasesDialog(contextRef.get());
                    break;

                case 3:
                    AppUtils.logToFile(contextRef.get(), "restoring: get purchases no key found");
                    if (analyticsEnabled) {
                        Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                .putCustomAttribute("Description", "getPurchases(): no key found"));
                    }
                    showNoPurchasesDialog(contextRef.get());
                    break;

                case 4:
                    // With at least one purchase, revokeUnlockIfMissing runs first. Then each
                    // unlock_combined entry runs restoreAndRefresh(true, true), which unlocks the
                    // videos and, through prepareZipFile(0, true), downloads the archive straight
                    // from the asset URL. Other SKUs in the list get no action in this loop. An
                    // empty list only toasts.
                    if (skus.size() > 0) {
                        revokeUnlockIfMissing();

                        for (String sku : skus) {
                            if (TextUtils.equals(sku, SKU_UNLOCK_COMBINED)) {
                                restoreAndRefresh(true, true);
                            }
                        }
                        Toast.makeText(MainActivity.this, "Restoring completed", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "No purchases found", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

        /**
         * Shows AppUtils' internal-error dialog for each failed query state.
         */
        private void showNoPurchasesDialog(Context context) {
            AppUtils.createInternalErrorDialog(context).show();
        }
    }

    /**
     * Product ids shared by both billing paths. They are requested from Google Play and from
     * Amazon, tied to Amazon request ids in startPurchase, and matched in applyPurchase,
     * getProductName and getSkuPriceValue.
     */
    private static final String SKU_UNLOCK_COMBINED = "unlock_combined";
    private static final String SKU_UNLOCK_FULL_VERSION = "unlock_full_version";

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private LinearLayout themeCirclesLayout;
    private MenuItem searchMenuItem;

    /**
     * Screen history kept by index instead of by FragmentManager: 0 practice, 1 personal trainer,
     * 2 mock test, 3 case studies, 4 HPT screen, 5 other platforms, 6 settings and 22 search
     * results. onSaveInstanceState saves the list and onCreate restores it. navigateBack rebuilds
     * the fragment for the new top entry from scratch.
     */
    private ArrayList<Integer> fragmentBackStack;
    /**
     * Only read back from a saved Bundle. On a fresh launch it stays null, and onResume leaves the
     * toolbar title alone.
     */
    private CharSequence toolbarTitle;
    /**
     * Read once in onCreate from are_primary_categories_chosen, default true. It is passed to
     * every TheoryDatabase this activity opens, except the promotion check in onResume, which
     * passes true.
     */
    private boolean primaryCategoriesChosen;

    /**
     * Created in onCreate only on the non-Amazon branch and set to null in onDestroy. The billing
     * worker thread tests it for null after each blocking call, so it stops once the activity is
     * gone. Restore and purchase throw a RuntimeException if it is null.
     */
    private GooglePlayBillingHelper googlePlayBillingHelper;

    /**
     * Holds status codes written by the Amazon listener: product data 2 to 5 and purchase updates
     * 2 to 4. showSettings reads the purchase-updates status back to pick a dialog.
     */
    private AmazonBillingHelper amazonBillingHelper;
    /**
     * Price details from whichever store answered. It stays null until product data or SKU details
     * succeed. Until then getSkuPriceText returns null, and the unlock sheet and the locked HPT
     * fragment receive null price text.
     */
    private SkuDetails[] skuDetails;

    /**
     * Snapshots of the user's opt-ins, taken in onCreate. crashReportsEnabled gates the
     * Crashlytics log, and analyticsEnabled gates the Answers events sent from the billing,
     * sign-in and sharing callbacks.
     */
    private boolean crashReportsEnabled;
    boolean analyticsEnabled;

    /**
     * Facebook callback registry. requestShare registers the share dialog's callback on it.
     * onActivityResult forwards every request code other than 10001 and 3004 here, which is how
     * the share result reaches that callback.
     */
    private CallbackManager callbackManager;

    private SharedPreferences preferences;
    /**
     * Wall-clock time of the last onResume. onPause turns the gap since then into whole seconds
     * added to overall_time_in_app.
     */
    private long resumeTimeMillis;

    /**
     * Created afresh in each onStart while a Firebase user is signed in. The field keeps its last
     * value across stops, so onStop removes the listeners of the most recently created instance.
     */
    private CloudSyncManager userDataLoader;

    /**
     * Reached from onUnlockRequested. It starts an unlock_combined purchase unless the video
     * database already reports every video loaded; in that case it only shows a toast.
     */
    private void unlockCombined() {
        VideoDatabase videoDatabase = new VideoDatabase(this);
        if (! AppUtils.isVideoDatabaseFullyLoaded(videoDatabase)) {
            startPurchase(SKU_UNLOCK_COMBINED);
        } else {
            Toast.makeText(this, "The app is already unlocked", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same pattern for the theory database: it buys unlock_full_version unless isDatabaseComplete
     * is already true.
     */
    private void unlockFullVersion() {
        TheoryDatabase database = new TheoryDatabase(this, primaryCategoriesChosen);
        if (! AppUtils.isDatabaseComplete(database)) {
            startPurchase(SKU_UNLOCK_FULL_VERSION);
        } else {
            Toast.makeText(this, "Full version is already unlocked", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applied after a full-version purchase, and by revokeUnlockIfMissing when the theory database
     * is incomplete. It calls resetCategoryLocks with true, and also with false when secondary
     * categories are present. It then hides and disables the drawer's unlock item. If the practice
     * list is showing, its adapter is rebuilt so the new lock state appears without reopening the
     * screen.
     */
    private void refreshUnlockState() {
        TheoryDatabase database = new TheoryDatabase(getApplicationContext(), primaryCategoriesChosen);
        database.resetCategoryLocks(true);
        if (database.isSecondaryCategoriesPresent()) {
            database.resetCategoryLocks(false);
        }
        navigationView.getMenu().findItem(R.id.unlock_item).setVisible(false).setEnabled(false);
        Fragment startFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The isVisible check skips a practice fragment that is attached but not shown.
        if (startFragment instanceof PracticeStartFragment && startFragment.isVisible()) {
            PracticeStartFragment practiceStartFragment = (PracticeStartFragment) startFragment;
            practiceStartFragment.setupAdapter();
        }
    }

    /**
     * Calls refreshUnlockState only when isDatabaseComplete reports false. Restore and startup
     * paths call it before unlocking videos, so the category locks are handled first.
     */
    private void revokeUnlockIfMissing() {
        TheoryDatabase database = new TheoryDatabase(getApplicationContext(), primaryCategoriesChosen);
        if (! AppUtils.isDatabaseComplete(database)) {
            refreshUnlockState();
        }
    }

    /**
     * Removes any progress dialog tagged download_file_dialog_fragment. commitAllowingStateLoss is
     * used because DownloadResultReceiver can call this after onSaveInstanceState, where a plain
     * commit would throw IllegalStateException. The transaction is added to the FragmentManager
     * back stack even when nothing was removed.
     */
    private void clearDownloadDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("download_file_dialog_fragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Checks run in this order. A running practice tutorial is cancelled first: the overlay is
     * removed, the tutorial dismissed, and the practice screen rebuilt without a new history
     * entry. Next, an open drawer is closed. Only otherwise does navigateBack pop the screen
     * history.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof PracticeStartFragment) {
            PracticeStartFragment practiceStartFragment = (PracticeStartFragment) fragment;
            if (practiceStartFragment.isTutorialRunning()) {
                unblockClicksForTutorial();
                practiceStartFragment.dismissTutorialSteps();
                showPracticeFragment(false, false);
                return;
            }
        }
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            navigateBack();
        }
    }

    /**
     * Pops the current screen's index, then rebuilds the fragment for the new top index and
     * re-checks its drawer item. Example: history [0, 2, 4] becomes [0, 2], and a fresh
     * StartMockTestFragment replaces the container. With history [0], popping leaves the list
     * empty and control passes to the framework's back handling.
     */
    private void navigateBack() {
        if (! fragmentBackStack.isEmpty()) {
            fragmentBackStack.remove(fragmentBackStack.size() - 1);
        }
        if (! fragmentBackStack.isEmpty()) {
            int backIndex = fragmentBackStack.get(fragmentBackStack.size() - 1);
            Fragment fragment = null;

            switch (backIndex) {

                case 0:
                    fragment = PracticeStartFragment.newInstance(false);
                    navigationView.setCheckedItem(R.id.practice_item);
                    break;

                case 1:
                    fragment = PersonalTrainerFragment.newInstance();
                    navigationView.setCheckedItem(R.id.personal_trainer_item);
                    break;

                case 2:
                    fragment = StartMockTestFragment.newInstance();
                    navigationView.setCheckedItem(R.id.mock_test_item);
                    break;

                case 3:
                    fragment = CaseStudiesStartFragment.newInstance();
                    navigationView.setCheckedItem(R.id.case_studies_item);
                    break;

                case 4:
                    // The HPT screen depends on the video database. Once every video is loaded,
                    // the factory-built fragment is shown. Otherwise the locked HptFragment is
                    // shown with the combined unlock price, which is null before prices arrive.
                    VideoDatabase videoDatabase = new VideoDatabase(this);
                    if (AppUtils.isVideoDatabaseFullyLoaded(videoDatabase)) {
                        fragment = createHptFragment(this);
                    } else {
                        fragment = HptFragment.newInstance(getSkuPriceText(SKU_UNLOCK_COMBINED));
                    }
                    navigationView.setCheckedItem(R.id.hpt_item);
                    break;

                case 5:
                    fragment = OtherPlatformsFragment.newInstance();
                    navigationView.setCheckedItem(R.id.other_platforms_item);
                    break;

                case 6:
                    fragment = OverallSettingsFragment.newInstance();
                    navigationView.setCheckedItem(R.id.settings_item);
                    break;
            }

            if (fragment != null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, fragment);
                fragmentTransaction.commit();
            }
        } else {
            // fragment backstack is empty
            super.onBackPressed();
        }
    }

    /**
     * Dispatches on request code. 10001 is the Google Play purchase flow started in startPurchase.
     * 3004 is the FirebaseUI sign-in from startFirebaseSignIn. Everything else goes to the
     * superclass and the Facebook callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10001) {
            // resultCode 0 is Activity.RESULT_CANCELED, so a dismissed purchase screen returns
            // here before the intent data is checked.
            if (resultCode == 0) {
                return;
            }

            if (data == null) {
                throw new RuntimeException("onActivityResult() (data==null)");
            }

            // Response codes as handled below: 0 together with RESULT_OK is a completed purchase,
            // 1 is treated as cancelled, 7 as already owned, and anything else as an error.
            int responseCode = GooglePlayBillingHelper.getResponseCode(data);
            if (responseCode == 1) {
                // purchase was canceled
                return;
            }

            // The purchase JSON comes from the INAPP_PURCHASE_DATA extra. Missing or unparsable
            // data throws a RuntimeException instead of being skipped.
            String jsonPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (TextUtils.isEmpty(jsonPurchaseData)) {
                // no JSON purchase data
                throw new RuntimeException("onActivityResult() jsonPurchaseData is empty");
            }

            JSONObject json;
            try {
                json = new JSONObject(jsonPurchaseData);
            } catch (JSONException e) {
                // JSON error while parsing
                throw new RuntimeException("onActivityResult() jsonPurchaseData error while parsing", e);
            }

            // optString returns an empty string for a missing key. recordPurchase then stores
            // nothing, and applyPurchase matches no SKU.
            String sku = json.optString("productId");
            String token = json.optString("orderId");

            TheoryDatabase theoryDatabase = new TheoryDatabase(this, primaryCategoriesChosen);
            // Recorded before the result branches, so the order id is stored for any non-cancelled
            // result with parsable data, including the error branch below.
            recordPurchase(theoryDatabase, sku, token);

            // For a completed purchase, the SKU is applied (videos unlocked or category locks
            // reset), the referral is broadcast with the SKU's price value, and purchase analytics
            // are sent.
            if (resultCode == Activity.RESULT_OK && responseCode == 0) {
                applyPurchase(sku, false, true);

                String referrer = AppUtils.buildReferrerChain(this);
                AppUtils.broadcastReferral(this, referrer, getSkuPriceValue(sku));

                double price = -1;
                String currencyCode = "";

                // The price is looked up only when Google Play returned SKU details (state 7).
                // Otherwise price stays -1 and currencyCode empty, and the Answers event carries
                // neither.
                if (skuDetails != null && googlePlayBillingHelper.getSkuDetailsState() == 7) {
                    // if got SKU details, try to get price
                    SkuDetails skuDetails = null;
                    for (SkuDetails detail : this.skuDetails) {
                        if (TextUtils.equals(detail.getSku(), sku)) {
                            skuDetails = detail;
                            break;
                        }
                    }
                    if (skuDetails != null) {
                        // Prices arrive in micros. For example, 4,990,000 micros divided by
                        // 1,000,000 gives 4.99 in the SKU's currency.
                        price = skuDetails.getPriceAmountMicros() / 1000000d;
                        currencyCode = skuDetails.getPriceCurrencyCode();
                    }
                }

                // Usage counters from app_settings are attached as custom attributes. The launch
                // count is kept in onCreate and the time in app in onPause.
                int launchesCount = preferences.getInt("launches_count", 0);
                long overallTimeInApp = preferences.getLong("overall_time_in_app", 0);
                long overallTimeInTests = preferences.getLong("overall_time_in_tests", 0);
                boolean rated = preferences.getBoolean("rate_done", false);
                boolean shared = preferences.getBoolean("sharing_on_facebook_done", false);
                boolean facebookPageLiked = preferences.getBoolean("like_us_on_facebook_done", false);

                if (analyticsEnabled) {
                    PurchaseEvent purchaseEvent = new PurchaseEvent();
                    if (price > 0) {
                        purchaseEvent.putItemPrice(BigDecimal.valueOf(price));
                    }
                    if (! TextUtils.isEmpty(currencyCode)) {
                        purchaseEvent.putCurrency(Currency.getInstance(currencyCode));
                    }
                    purchaseEvent
                            .putItemName(getProductName(sku))
                            .putItemType("Unlock")
                            .putItemId(sku)
                            .putSuccess(true)
                            .putCustomAttribute("Number of launches", launchesCount)
                            .putCustomAttribute("Time in app", overallTimeInApp)
                            .putCustomAttribute("Time in test", overallTimeInTests)
                            .putCustomAttribute("App Store rating", rated ? "YES" : "")
                            .putCustomAttribute("Unlocked with Facebook", shared ? "YES" : "")
                            .putCustomAttribute("Facebook Page like", facebookPageLiked ? "YES" : "")
                    ;
                    Answers.getInstance().logPurchase(purchaseEvent);
                }

                try {
                    Currency ISOCurrency = Currency.getInstance(currencyCode);
                    AppEventsLogger facebookEventLogger = AppEventsLogger.newLogger(this);
                    facebookEventLogger.logPurchase(BigDecimal.valueOf(price), ISOCurrency);
                } catch (IllegalArgumentException ignored) {
                    // no valid ISO 4217 currency code, revenue is not sent to Facebook
                }
            } else if (responseCode == 7) {
                // item already owned
                applyPurchase(sku, false, true);
            } else {
                // Any other combination, such as RESULT_OK with an unexpected response code, is
                // logged and shown as an internal error. The purchase was already recorded above.
                if (analyticsEnabled) {
                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                            .putCustomAttribute("Description", "after purchase: onActivityResult()" +
                                    ": bad responseCode(" + responseCode + ") and bad resultCode("
                                    + resultCode + ")"));
                }
                AlertDialog toast = AppUtils.createInternalErrorDialog(this);
                toast.show();
            }
        } else if (requestCode == 3004) {

            // Parsed before the result check because the failure branch needs it: a null response
            // there means the user cancelled.
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // After a successful sign-in, the addExtraDataToUser callable is invoked and only its
            // failures are written to the log file. The verification e-mail and the support
            // identity refresh run right away, without waiting for that call.
            if (resultCode == RESULT_OK) {
                // Successfully signed in
                requestAddExtraData(FirebaseFunctions.getInstance()).addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (! task.isSuccessful()) {
                            AppUtils.logToFile(MainActivity.this, "firebase function call error");
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                                AppUtils.logToFile(MainActivity.this, "exception instanceof FirebaseFunctionsException: " + code + "; " + details);
                            }
                            AppUtils.logToFile(MainActivity.this, "exception: " + e);
                        }
                    }
                });
                AppUtils.sendVerificationEmail(this);
                AppUtils.refreshSupportIdentity(this);
            } else {
                // Sign in failed. If response is null the user canceled the
                // sign-in flow using the back button.
                if (response == null) {
                    return;
                }

                String errorMessage;

                errorMessage = response.getError().getMessage();

                AlertDialog dialog = AppUtils.createLoginFailedDialog(this, "Description: " + errorMessage);
                dialog.show();
                AppUtils.logToFile(this, errorMessage);

                AppUtils.refreshSupportIdentity(this);
            }
        } else {
            // Facebook's share dialog returns results under its own request code, which is why
            // every unmatched result is passed to the callback manager.
            super.onActivityResult(requestCode, resultCode, data);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView inflates the layout. Night mode overrides
        // the saved colour theme with DarkTheme.
        boolean isNightModeOn = AppUtils.isNightModeOn(this);
        int themeIndex;
        if (isNightModeOn) {
            setTheme(R.style.DarkTheme);
        } else {
            themeIndex = AppUtils.getThemeResId(this);
            setTheme(themeIndex);
        }

        // From Lollipop on, the window draws its own system-bar background with a transparent
        // status bar, so the layout can draw behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_main);

        // All settings and counters in this activity live in the private app_settings file. The
        // three flags read here are read once and stay fixed for this instance.
        preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        primaryCategoriesChosen = preferences.getBoolean("are_primary_categories_chosen", true);
        crashReportsEnabled = preferences.getBoolean("crash_reports_enabled_current_value", true);
        analyticsEnabled = preferences.getBoolean("analytics_enabled_current_value", true);

        callbackManager = CallbackManager.Factory.create();

        // check once for an already existing extra CGI file
        if (! preferences.getBoolean("is_check_for_extra_cgi_completed", false)) {

            // Runs once per install. The file at AppUtils.getCombinedZipPath is tested, and
            // use_extra_cgi_file is set only when it exists. The completion flag is committed
            // either way, so the check never repeats.
            String cgiExtraFilename = AppUtils.getCombinedZipPath(this);
            File cgiExtraFile = new File(cgiExtraFilename);

            // The lint warning is suppressed because the editor is committed at the end of the
            // block, after the optional put.
            @SuppressLint("CommitPrefEdits")
            SharedPreferences.Editor editor = preferences.edit();
            if (cgiExtraFile.exists()) {
                editor.putBoolean("use_extra_cgi_file", true);
            }

            editor.putBoolean("is_check_for_extra_cgi_completed", true).commit();
        }

        // Declared final because the billing worker thread and the drawer's HPT case capture these
        // references.
        final TheoryDatabase database = new TheoryDatabase(this, primaryCategoriesChosen);
        final VideoDatabase videoDatabase = new VideoDatabase(this);

        final String packageName = getPackageName();

        // Only packages accepted by AppUtils.isOtherVersionPackage set up in-app billing. Other
        // packages check their unlock status through checkUnlockedStatus further down.
        if (AppUtils.isOtherVersionPackage(packageName)) {

            // The store is chosen by installer. Amazon-installed copies use PurchasingService;
            // every other copy uses the Google Play helper.
            if (isAmazonDevice(this)) {

                amazonBillingHelper = new AmazonBillingHelper();

                // This listener receives every Amazon response. Product data fills skuDetails and
                // the product-data status, purchase responses apply the SKU they were requested
                // for, and purchase updates apply each receipt. It is registered before
                // requestProductData below, so that response has a receiver.
                PurchasingService.registerListener(this, new PurchasingListener() {
                    @Override
                    public void onUserDataResponse(UserDataResponse response) {
                    }

                    @Override
                    public void onProductDataResponse(ProductDataResponse response) {
                        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
                        switch (status) {
                            case SUCCESSFUL:
                                // A successful request with no products sets status 2 and one with
                                // products sets 3. FAILED and NOT_SUPPORTED map to 4 and 5.
                                final Map<String, Product> products = response.getProductData();

                                if (products.isEmpty()) {
                                    // SKU not available
                                    amazonBillingHelper.setProductDataStatus(2);

                                    if (analyticsEnabled) {
                                        Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                .putCustomAttribute("Description", "Amazon billing: SKU unavailable"));
                                    }
                                } else {
                                    amazonBillingHelper.setProductDataStatus(3);

                                    Set<String> productKeys = products.keySet();
                                    // The array is sized from the key set and filled in its
                                    // iteration order, giving one entry per returned product.
                                    skuDetails = new SkuDetails[productKeys.size()];
                                    int i = 0;
                                    for (String productKey : productKeys) {
                                        skuDetails[i] = new SkuDetails(products.get(productKey));
                                        i++;
                                    }
                                }
                                break;

                            case FAILED:
                                amazonBillingHelper.setProductDataStatus(4);
                                if (analyticsEnabled) {
                                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                            .putCustomAttribute("Description", "Amazon billing: getProductData() failed"));
                                }
                                break;
                            case NOT_SUPPORTED:
                                amazonBillingHelper.setProductDataStatus(5);

                                if (analyticsEnabled) {
                                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                            .putCustomAttribute("Description", "Amazon billing: getProductData() not supported"));
                                }
                                break;
                        }
                    }

                    @Override
                    public void onPurchaseResponse(PurchaseResponse response) {
                        final RequestId requestId = response.getRequestId();
                        // Amazon responses identify purchases by request id. startPurchase saved
                        // the id under a per-SKU key, and getProductIdForRequest maps it back to
                        // the SKU.
                        String productId = getProductIdForRequest(requestId.toString());
                        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
                        switch (status) {
                            case SUCCESSFUL:
                                // The purchase is applied first, then its receipt is reported to
                                // PurchasingService as FULFILLED.
                                applyPurchase(productId, false, true);

                                Receipt receipt = response.getReceipt();
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

                                // The price text comes from cached product data. When that data
                                // never arrived, the event records the fallback text instead of
                                // null.
                                String priceString = getSkuPriceText(productId);
                                if (TextUtils.isEmpty(priceString)) {
                                    priceString = "wasn't available";
                                }
                                if (analyticsEnabled) {
                                    Answers.getInstance().logCustom(new CustomEvent("Amazon purchase")
                                            .putCustomAttribute("Price", priceString));
                                }
                                break;

                            case ALREADY_PURCHASED:
                                // Applies the SKU the same way as a new purchase. No receipt is
                                // reported as fulfilled in this case.
                                applyPurchase(productId, false, true);

                                if (analyticsEnabled) {
                                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                            .putCustomAttribute("Description",
                                                    "Amazon billing: already purchased"));
                                }
                                break;

                            case INVALID_SKU:
                                AlertDialog toast = AppUtils.createInternalErrorDialog(MainActivity.this);
                                toast.show();

                                if (analyticsEnabled) {
                                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                            .putCustomAttribute("Description",
                                                    "Amazon billing: invalid sku"));
                                }
                                break;

                            case NOT_SUPPORTED:
                                toast = AppUtils.createAmazonBillingNotSupportedDialog(MainActivity.this);
                                toast.show();

                                if (analyticsEnabled) {
                                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                            .putCustomAttribute("Description",
                                                    "Amazon billing: purchase() not supported"));
                                }
                                break;
                        }
                    }

                    @Override
                    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
                        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
                        switch (status) {
                            case SUCCESSFUL:
                                // Each receipt is applied by the SKU it carries, not through a
                                // stored request id, and is then reported as fulfilled. The
                                // statuses 2 to 4 set in this method are the ones showSettings
                                // turns into dialogs.
                                amazonBillingHelper.setPurchaseUpdatesStatus(2);
                                final List<Receipt> receiptList = response.getReceipts();
                                for (Receipt receipt : receiptList) {
                                    String productId = receipt.getSku();

                                    applyPurchase(productId, false, true);

                                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                }
                                break;

                            case FAILED:
                                amazonBillingHelper.setPurchaseUpdatesStatus(3);

                                if (analyticsEnabled) {
                                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                            .putCustomAttribute("Description",
                                                    "Amazon billing: getPurchaseUpdates()" +
                                                            " failed"));
                                }
                                break;

                            case NOT_SUPPORTED:
                                amazonBillingHelper.setPurchaseUpdatesStatus(4);

                                if (analyticsEnabled) {
                                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                            .putCustomAttribute("Description",
                                                    "Amazon billing: getPurchaseUpdates() " +
                                                            "not supported"));
                                }

                                break;
                        }
                    }
                });

                amazonBillingHelper.setListenerRegistered(true);

                // Both unlock SKUs are requested up front, so their prices can reach the unlock
                // sheet and the locked HPT screen before any purchase.
                Set<String> productSKUSet = new HashSet<>();
                productSKUSet.add(SKU_UNLOCK_FULL_VERSION);
                productSKUSet.add(SKU_UNLOCK_COMBINED);
                amazonBillingHelper.requestProductData(productSKUSet);

            } else {

                // The helper connects asynchronously. Price and purchase queries wait until
                // onSetupFinished.
                googlePlayBillingHelper = new GooglePlayBillingHelper(this);
                googlePlayBillingHelper.startConnection(new GooglePlayBillingHelper.SetupCallback() {
                    @Override
                    public void onSetupFinished() {

                        // onDestroy may have set the helper to null before setup finished.
                        if (googlePlayBillingHelper == null) return;

                        // Connection state 5 is the ready state; startPurchase and showSettings
                        // send 0 to 4 to handleBillingError. In any other state, no SKU details or
                        // purchases are loaded at startup.
                        if (googlePlayBillingHelper.getConnectionState() == 5) {

                            // The Handler binds to the looper of the thread running
                            // onSetupFinished, so work posted through it leaves the worker. The
                            // blocking queries below run on a new plain Thread.
                            final Handler handler = new Handler();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    ArrayList<String> skuList = new ArrayList<>();
                                    skuList.add(SKU_UNLOCK_FULL_VERSION);
                                    skuList.add(SKU_UNLOCK_COMBINED);
                                    // getSkuDetails blocks the worker. Afterwards the helper is
                                    // re-read, because onDestroy may have set it to null in the
                                    // meantime.
                                    SkuDetails[] retrievedSKUDetails = googlePlayBillingHelper.getSkuDetails(skuList);

                                    if ((googlePlayBillingHelper == null)) {
                                        if (analyticsEnabled) {
                                            Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                    .putCustomAttribute("Description", "googlePlayBillingHelper null after getSkuDetails() in separate thread"));
                                        }
                                        return;
                                    }

                                    // Only state 7 stores the details. States 1 to 6 are logged
                                    // and leave skuDetails as it was, and state 0 throws on the
                                    // worker thread.
                                    switch (googlePlayBillingHelper.getSkuDetailsState()) {
                                        case 0:
                                            throw new RuntimeException("NO_ATTEMPT_TO_GET_SKU_DETAILS after querySkuDetails()");

                                        case 1:
                                            if (analyticsEnabled) {
                                                Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                        .putCustomAttribute("Description",
                                                                "remote exception during getSkuDetails()"));
                                            }
                                            break;

                                        case 2:
                                            if (analyticsEnabled) {
                                                Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                        .putCustomAttribute("Description",
                                                                "getSkuDetails() failed"));
                                            }
                                            break;

                                        case 3:
                                            if (analyticsEnabled) {
                                                Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                        .putCustomAttribute("Description",
                                                                "getSkuDetails(): neither error nor details list"));
                                            }
                                            break;

                                        case 4:
                                            if (analyticsEnabled) {
                                                Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                        .putCustomAttribute("Description",
                                                                "getSkuDetails(): bad response result"));
                                            }
                                            break;

                                        case 5:
                                            if (analyticsEnabled) {
                                                Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                        .putCustomAttribute("Description",
                                                                "getSkuDetails(): empty details list"));
                                            }
                                            break;

                                        case 6:
                                            if (analyticsEnabled) {
                                                Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                        .putCustomAttribute("Description",
                                                                "getSkuDetails(): failed to parse JSON"));
                                            }
                                            break;

                                        case 7:
                                            skuDetails = retrievedSKUDetails;
                                            break;
                                    }

                                    // Purchases are queried even when SKU details failed, since
                                    // the two results are handled independently.
                                    List<Pair<String, String>> purchases = googlePlayBillingHelper.queryPurchases2();

                                    if ((googlePlayBillingHelper == null)) {
                                        if (analyticsEnabled) {
                                            Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                    .putCustomAttribute("Description", "googlePlayBillingHelper null after queryPurchases() in separate thread"));
                                        }
                                        return;
                                    }

                                    switch (googlePlayBillingHelper.getPurchasesState()) {
                                        case 0:
                                            throw new RuntimeException("NO_ATTEMPT_TO_GET_PURCHASES after queryPurchases()");

                                        case 1:
                                            if (analyticsEnabled) {
                                                Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                        .putCustomAttribute("Description", "remote exception during" +
                                                                " getPurchases()"));
                                            }
                                            break;

                                        case 2:
                                            if (analyticsEnabled) {
                                                Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                        .putCustomAttribute("Description", "getPurchases()" +
                                                                ": bad response result"));
                                            }
                                            break;

                                        case 3:
                                            if (analyticsEnabled) {
                                                Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                        .putCustomAttribute("Description", "getPurchases(): no key found"));
                                            }
                                            break;

                                        case 4:
                                            // With purchases present, the lock refresh is posted
                                            // first. Then restoreAndRefresh(false, false) is
                                            // posted for each unlock_combined purchase, which
                                            // unlocks the videos without preparing a download. A
                                            // Handler runs posted work in order, so the lock
                                            // refresh comes before any video unlock. Each purchase
                                            // is also recorded in the theory database directly
                                            // from the worker thread.
                                            if (purchases.size() > 0) {

                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        revokeUnlockIfMissing();
                                                    }
                                                });

                                                for (Pair<String,String> purchase : purchases) {

                                                    final String productId = purchase.first;
                                                    String token = purchase.second;

                                                    if (TextUtils.equals(productId, SKU_UNLOCK_COMBINED)) {
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                restoreAndRefresh(false, false);
                                                            }
                                                        });
                                                    }
                                                    recordPurchase(database, productId, token);
                                                }
                                            }

                                            break;
                                    }
                                }
                            }).start();
                        }
                    }
                });
            }
        }

        // A null Bundle marks a fresh launch, not a recreation after a theme change or rotation.
        // Only then is launches_count incremented and are the per-launch flags test_was_opened and
        // promote_dialogs_shown cleared, which lets onResume show the promotion at most once per
        // launch.
        if (savedInstanceState == null) {
            int launchesCount = preferences.getInt("launches_count", 0) + 1;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("launches_count", launchesCount);
            editor.putBoolean("test_was_opened", false);
            editor.putBoolean("promote_dialogs_shown", false);
            editor.apply();
        }

        if (savedInstanceState == null) {
            fragmentBackStack = new ArrayList<>();
        } else {
            // Restored from the list that onSaveInstanceState wrote.
            fragmentBackStack = savedInstanceState.getIntegerArrayList("fragments_backstack");
        }

        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        drawerLayout = findViewById(R.id.navigation_drawer);

        // The drawer icon replaces the up arrow enabled by setDisplayHomeAsUpEnabled, and tapping
        // it opens the drawer. setUpToolbar swaps this icon and listener later.
        if (toolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_drawer);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            });
        }

        // The toolbar's restore button runs showSettings, which performs a purchase restore and
        // does not open a settings screen.
        Button restorePurchaseButton = toolbar.findViewById(R.id.restore_purchase_button);

        restorePurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });

        navigationView = findViewById(R.id.navigation_view);

        // The unlock drawer item is hidden once AppUtils.isCategoryFullyLoaded accepts the theory
        // database.
        if (AppUtils.isCategoryFullyLoaded(database)) {

            navigationView.getMenu().findItem(R.id.unlock_item).setVisible(false).setEnabled(false);
        }

        // Before Lollipop the night-mode and theme items are hidden, but their action views are
        // still wired below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            navigationView.getMenu().findItem(R.id.night_mode_item).setVisible(false).setEnabled(false);
            navigationView.getMenu().findItem(R.id.choose_theme_item).setVisible(false).setEnabled(false);
        }

        // The switch is the night-mode item's action view. Its state is set before the listener is
        // attached, so setting it here does not trigger recreate().
        final SwitchCompat nightModeSwitch = (SwitchCompat) navigationView.getMenu().findItem(R.id.night_mode_item).getActionView();

        if (isNightModeOn) {
            nightModeSwitch.setChecked(true);
        } else {
            nightModeSwitch.setChecked(false);
        }

        // Turning night mode on passes 5 to selectThemeCircle, which only recreates. Turning it
        // off passes the saved colour theme's index, which is saved again before recreating.
        nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppUtils.setNightMode(MainActivity.this, true);
                    selectThemeCircle(5);
                } else {
                    AppUtils.setNightMode(MainActivity.this, false);
                    int index = AppUtils.getSelectedTheme(MainActivity.this);
                    selectThemeCircle(index);
                }
            }
        });

        themeCirclesLayout = (LinearLayout) navigationView.getMenu().findItem(R.id.choose_theme_item).getActionView();
        View whiteLayout = themeCirclesLayout.findViewById(R.id.white_circle);
        View yellowLayout = themeCirclesLayout.findViewById(R.id.yellow_circle);
        View blueLayout = themeCirclesLayout.findViewById(R.id.blue_circle);
        View pinkLayout = themeCirclesLayout.findViewById(R.id.pink_circle);

        GradientDrawable whiteDrawable = (GradientDrawable) whiteLayout.getBackground().mutate();

        GradientDrawable yellowDrawable = (GradientDrawable) yellowLayout.getBackground().mutate();

        GradientDrawable blueDrawable = (GradientDrawable) blueLayout.getBackground().mutate();

        GradientDrawable pinkDrawable = (GradientDrawable) pinkLayout.getBackground().mutate();

        View whiteCircle = themeCirclesLayout.findViewById(R.id.white_circle_framelayout);

        // Circle indices 1 to 4 are white, yellow, blue and pink, matching the cases in
        // showSelectedCircle and selectThemeCircle. Each circle also turns night mode off and
        // unchecks the switch.
        whiteCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setNightMode(MainActivity.this, false);
                nightModeSwitch.setChecked(false);
                selectThemeCircle(1);
            }
        });

        View yellowCircle = themeCirclesLayout.findViewById(R.id.yellow_circle_framelayout);
        yellowCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setNightMode(MainActivity.this, false);
                nightModeSwitch.setChecked(false);
                selectThemeCircle(2);
            }
        });

        View blueCircle = themeCirclesLayout.findViewById(R.id.blue_circle_framelayout);
        blueCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setNightMode(MainActivity.this, false);
                nightModeSwitch.setChecked(false);
                selectThemeCircle(3);
            }
        });

        View pinkCircle = themeCirclesLayout.findViewById(R.id.pink_circle_framelayout);
        pinkCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setNightMode(MainActivity.this, false);
                nightModeSwitch.setChecked(false);
                selectThemeCircle(4);
            }
        });

        // showSelectedCircle only marks the saved theme. selectThemeCircle would save it and call
        // recreate(), which from onCreate would recreate the activity over and over.
        if (! isNightModeOn) {
            themeIndex = AppUtils.getSelectedTheme(this);
            showSelectedCircle(themeIndex);
        }

        // Each screen item returns early if its fragment is already showing. Otherwise it checks
        // the item, pushes the screen's index onto fragmentBackStack, replaces the container and
        // closes the drawer after 250 ms. The question bank, highway code, unlock and night-mode
        // items open dialogs or toggle state without touching the history.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem menuItem) {

                // Collapsing fires onMenuItemActionCollapse, which calls navigateBack and pops the
                // search entry 22 before a new index is pushed.
                if (searchMenuItem.isActionViewExpanded()) {
                    searchMenuItem.collapseActionView();
                }

                // Read before any replace, so the early-return checks compare against the fragment
                // on screen when the item was tapped.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                FragmentTransaction fragmentTransaction;

                switch (menuItem.getItemId()) {

                    case R.id.personal_trainer_item:
                        if (fragment instanceof PersonalTrainerFragment) {
                            return true;
                        }

                        menuItem.setChecked(true);

                        fragmentBackStack.add(1);

                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, PersonalTrainerFragment.newInstance());
                        fragmentTransaction.commit();

                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                drawerLayout.closeDrawer(Gravity.LEFT);
                            }
                        }, 250);
                        break;

                    case R.id.practice_item:
                        if (fragment instanceof PracticeStartFragment) {
                            return true;
                        }

                        menuItem.setChecked(true);

                        fragmentBackStack.add(0);

                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, PracticeStartFragment.newInstance(false));
                        fragmentTransaction.commit();

                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                drawerLayout.closeDrawer(Gravity.LEFT);
                            }
                        }, 250);

                        break;

                    case R.id.mock_test_item:
                        if (fragment instanceof StartMockTestFragment) {
                            return true;
                        }

                        menuItem.setChecked(true);

                        fragmentBackStack.add(2);

                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, StartMockTestFragment.newInstance());
                        fragmentTransaction.commit();

                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                drawerLayout.closeDrawer(Gravity.LEFT);
                            }
                        }, 250);
                        break;

                    case R.id.case_studies_item:
                        if (fragment instanceof CaseStudiesStartFragment) {
                            return true;
                        }

                        menuItem.setChecked(true);

                        fragmentBackStack.add(3);

                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, CaseStudiesStartFragment.newInstance());
                        fragmentTransaction.commit();

                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                drawerLayout.closeDrawer(Gravity.LEFT);
                            }
                        }, 250);
                        break;

                    case R.id.question_bank_item:
                        FragmentManager fm = getSupportFragmentManager();
                        QuestionBankDialogFragment questionBankDialogFragment = new QuestionBankDialogFragment();
                        questionBankDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
                        questionBankDialogFragment.show(fm, "choose_question_bank_dialog_fragment");
                        break;

                    case R.id.hpt_item:
                        // Both HPT variants count as already showing: the locked HptFragment and
                        // the unlocked HptFragmentFactory.
                        if (fragment instanceof HptFragment || fragment instanceof HptFragmentFactory) {
                            return true;
                        }

                        menuItem.setChecked(true);

                        fragmentBackStack.add(4);

                        Fragment hptFragment;

                        if (AppUtils.isVideoDatabaseFullyLoaded(videoDatabase)) {
                            hptFragment = createHptFragment(MainActivity.this);
                        } else {
                            hptFragment = HptFragment.newInstance(getSkuPriceText(SKU_UNLOCK_COMBINED));
                        }

                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, hptFragment);
                        fragmentTransaction.commit();

                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                drawerLayout.closeDrawer(Gravity.LEFT);
                            }
                        }, 250);
                        break;

                    case R.id.highway_code_item:
                        menuItem.setChecked(true);
                        // Checks the item and offers to open or install the separate highway code
                        // app, passing the referrer chain built by AppUtils. The screen history is
                        // not changed.
                        AppUtils.createHighwayCodeDialog(MainActivity.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String referrer = AppUtils.buildReferrerChain(MainActivity.this);
                                AppUtils.openOrInstallApp(MainActivity.this, "com.lanrizo.highwaycode", referrer);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                        break;

                    case R.id.other_platforms_item:
                        if (fragment instanceof OtherPlatformsFragment) {
                            return true;
                        }

                        menuItem.setChecked(true);

                        fragmentBackStack.add(5);

                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, OtherPlatformsFragment.newInstance());
                        fragmentTransaction.commit();

                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                drawerLayout.closeDrawer(Gravity.LEFT);
                            }
                        }, 250);

                        break;

                    case R.id.settings_item:
                        if (fragment instanceof OverallSettingsFragment) {
                            return true;
                        }

                        menuItem.setChecked(true);

                        fragmentBackStack.add(6);

                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, OverallSettingsFragment.newInstance());
                        fragmentTransaction.commit();

                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                drawerLayout.closeDrawer(Gravity.LEFT);
                            }
                        }, 250);

                        break;

                    // Opens the unlock bottom sheet with the current price texts for both SKUs.
                    case R.id.unlock_item:

                        onLockedTopicClicked();
                        break;

                    case R.id.night_mode_item:
                        // The toggle is posted, so it runs after this selection handling returns.
                        // It first clears the drawer's checked item by selecting menu_none, then
                        // flips the switch, whose listener changes night mode and recreates the
                        // activity.
                        navigationView.post(new Runnable() {
                            @Override
                            public void run() {
                                navigationView.setCheckedItem(R.id.menu_none);
                                if (nightModeSwitch.isChecked()) {
                                    nightModeSwitch.setChecked(false);
                                } else {
                                    nightModeSwitch.setChecked(true);
                                }
                            }
                        });
                        break;
                }

                return true;
            }

        });

        if (savedInstanceState != null) {
            toolbarTitle = savedInstanceState.getCharSequence("toolbar_title");
        }

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            boolean tutorialMode = intent.getBooleanExtra("tutorial_mode", false);

            // The flag is stored as the string "true" or "false" and parsed with Boolean.valueOf.
            // The first launch writes it immediately.
            final Boolean navigationDrawerLearned = Boolean.valueOf(preferences.getString("navigation_drawer_learned", "false"));

            // Both branches push index 0 and show the practice screen with the intent's tutorial
            // flag. Only the first launch logs an Amazon install. Only later, non-tutorial
            // launches of the com.lanrizo.theorytest.pcv package look for other installed
            // versions.
            if (! navigationDrawerLearned) {

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("navigation_drawer_learned", "true");
                editor.apply();

                fragmentBackStack.add(0);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, PracticeStartFragment.newInstance(tutorialMode));
                transaction.commit();

                if (isAmazonDevice(MainActivity.this)) {
                    AppUtils.logToFile(MainActivity.this, "isAmazon");
                    if (crashReportsEnabled) {
                        Crashlytics.log("isAmazon");
                    }
                }
            } else {
                fragmentBackStack.add(0);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, PracticeStartFragment.newInstance(tutorialMode));
                transaction.commit();

                if (! tutorialMode) {

                    if (TextUtils.equals(getPackageName(), "com.lanrizo.theorytest.pcv")) {

                        final PackageManager packageManager = getPackageManager();

                        // When another listed version is installed, a dialog offers to open it,
                        // passing the referrer chain.
                        if (AppUtils.isPackageInstalled(packageManager, "com.lanrizo.theorytest.pcv.full") || AppUtils.isPackageInstalled(packageManager, "")) {

                            AppUtils.createFullerVersionInstalledDialog(MainActivity.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String referrer = AppUtils.buildReferrerChain(MainActivity.this);
                                    if (AppUtils.isPackageInstalled(packageManager, "")) {
                                        AppUtils.openOrInstallApp(MainActivity.this, "", referrer);
                                    }
                                    else {
                                        AppUtils.openOrInstallApp(MainActivity.this, "com.lanrizo.theorytest.pcv.full", referrer);
                                    }
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                }
            }
        }

        // On each fresh launch the reminder is cancelled both as a PendingIntent and at
        // AlarmManager. onStop may schedule a new one when the activity leaves the screen.
        if (savedInstanceState == null) {
            // Remove pending one week without use notifications
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = AppUtils.createReminderPendingIntent(MainActivity.this);
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);

            Intent intent = getIntent();
            // The one_week_no_use_notification extra marks a launch from that reminder. It opens
            // DidYouPassDialog without a frame, using the platform Theme.
            boolean didYouPassYourTest = intent.getBooleanExtra("one_week_no_use_notification", false);

            if (didYouPassYourTest) {
                DidYouPassDialog didYouPassYourTestDialog;

                FragmentManager fm = getSupportFragmentManager();
                didYouPassYourTestDialog = new DidYouPassDialog();
                didYouPassYourTestDialog.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
                didYouPassYourTestDialog.show(fm, "did_you_pass_your_test_dialog_fragment");
            }
        }

        // Install-referrer handling runs on fresh launches of non-Amazon installs until
        // is_referrer_handled is set. A referrer fetched earlier is only tracked again; otherwise
        // the Play install referrer service is queried.
        if ((savedInstanceState == null) && ! preferences.getBoolean("is_referrer_handled", false) && ! isAmazonDevice(this)) {

            if (preferences.getBoolean("is_referrer_fetched", false)) {

                String referrerString = preferences.getString("referrer_string","");

                // If trackReferralOnce returns true, the referrer is marked handled. A false
                // result leaves it to be retried from the stored string on the next fresh launch.
                if (AppUtils.trackReferralOnce(this, referrerString)) {
                    preferences.edit().putBoolean("is_referrer_handled", true).apply();
                }
            } else {

                final InstallReferrerClient referrerClient;
                referrerClient = InstallReferrerClient.newBuilder(this).build();
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                    }

                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                // connected to Google Play
                                try {

                                    // The referrer string and the fetched flag are saved before
                                    // tracking. A failed tracking attempt later reuses the stored
                                    // string without reconnecting.
                                    String referrerString = referrerClient.getInstallReferrer().getInstallReferrer();

                                    preferences.edit().putString("referrer_string", referrerString)
                                            .putBoolean("is_referrer_fetched", true).apply();

                                    if (AppUtils.trackReferralOnce(MainActivity.this, referrerString)) {
                                        preferences.edit().putBoolean("is_referrer_handled", true).apply();
                                    }

                                } catch (RemoteException ignored) {
                                }

                                break;
                            // Response codes other than these two fall out of the switch with no
                            // flag set, so the next fresh launch connects again.
                            // FEATURE_NOT_SUPPORTED marks the referrer handled, so it is never
                            // requested again.
                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                // API not available on the current Play Store app
                                preferences.edit().putBoolean("is_referrer_handled", true).apply();
                                break;
                        }

                        // End connection
                        referrerClient.endConnection();
                    }
                });
            }
        }

        // Packages outside the in-app billing branch record their unlock from the stored user id,
        // or start a license check when there is none.
        if (! AppUtils.isOtherVersionPackage(packageName)) {
            checkUnlockedStatus(packageName, true);
        }

        // Retries any referrer uid stored by an earlier dynamic link whose attribution call did
        // not complete successfully.
        sendReferrer(this, preferences);

        // A dynamic link with a referrer query parameter stores it as referrer_uid and sends it at
        // once. sendReferrer removes it after a successful call.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        Uri deepLink = null;
                        if (data != null) {
                            deepLink = data.getLink();
                        }

                        if (deepLink != null) {
                            String referrerUid = deepLink.getQueryParameter("referrer");

                            if (! TextUtils.isEmpty(referrerUid)) {
                                preferences.edit().putString("referrer_uid", referrerUid).apply();
                                sendReferrer(MainActivity.this, preferences);
                            }
                        }
                    }
                });
    }

    /**
     * searchMenuItem is set only here, and the drawer's selection listener reads it without a null
     * check.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.start_screen_toolbar_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        EditText searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // The search field's text and hint take the theme's navBarTintColor attribute, so they
        // match the toolbar icons.
        searchEditText.setTextColor(AppUtils.getAttributeColor(this, R.attr.navBarTintColor));
        searchEditText.setHintTextColor(AppUtils.getAttributeColor(this, R.attr.navBarTintColor));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                // Empty text is ignored, so clearing the field keeps the last results.
                // onQueryTextSubmit returns false, leaving submission to the SearchView's default
                // handling.
                if (! TextUtils.isEmpty(newText)) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (fragment instanceof SearchResultsFragment) {
                        ((SearchResultsFragment) fragment).showResults(newText);
                    }
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                // Expanding pushes 22 and shows SearchResultsFragment unless it is already
                // showing. Collapsing pops 22 through navigateBack, which rebuilds the previous
                // screen.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment instanceof SearchResultsFragment) {
                    return true;
                }

                fragmentBackStack.add(22);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, SearchResultsFragment.newInstance());
                transaction.commit();

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                navigateBack();
                return true;
            }
        });

        return true;
    }

    /**
     * Ending the billing connection and setting the field to null tells the billing worker thread
     * to stop. The download service started in onPostResume is stopped with an intent built the
     * same way.
     */
    @Override
    protected void onDestroy() {

        if (googlePlayBillingHelper != null) {
            googlePlayBillingHelper.endConnection();
            googlePlayBillingHelper = null;
        }
        Intent startServiceIntent = DownloadService.createIntent(this, new DownloadResultReceiver(new Handler()));
        stopService(startServiceIntent);
        super.onDestroy();
    }

    /**
     * Adds the time on screen in whole seconds. Resumed at 10,000 ms and paused at 100,500 ms, it
     * adds 90 seconds; integer division drops the 500 ms remainder.
     */
    @Override
    protected void onPause() {
        super.onPause();
        long timeInFragment = (System.currentTimeMillis() - resumeTimeMillis) / 1000;
        long total = preferences.getLong("overall_time_in_app", 0) + timeInFragment;
        preferences.edit().putLong("overall_time_in_app", total).apply();
    }

    /**
     * DownloadService is started as a foreground service on every resume. Its fresh receiver is
     * bound to a Handler on the main thread, so download results reach this activity instance.
     */
    @Override
    protected void onPostResume() {

        super.onPostResume();
        ContextCompat.startForegroundService(this,
                DownloadService.createIntent(this, new DownloadResultReceiver(new Handler())));
    }

    /**
     * The request codes are those prepareZipFile passed to requestPermissions. A grant re-enters
     * prepareZipFile for that archive with startNow false, which goes through
     * DownloadConnectionWaiter. A denial, or a result without exactly one entry, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 7585:
                if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    prepareZipFile(0, false);
                }
                break;

            case 7586:
                if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    prepareZipFile(1, false);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reapplies the saved title and tints the navigation icon, then may show the unlock sheet as a
     * promotion.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (! TextUtils.isEmpty(toolbarTitle)) {
            toolbar.setTitle(toolbarTitle);
        }

        toolbar.getNavigationIcon().setColorFilter(AppUtils.getAttributeColor(this, R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);

        final int testLaunchesCount = preferences.getInt("test_launches_count", 0);
        boolean testWasOpened = preferences.getBoolean("test_was_opened", false);

        // Shown when the test launch count is a positive multiple of 3 (3, 6, 9, and so on), a
        // test was opened during this launch, isCategoryFullyLoaded is false for the
        // primary-category database, and the promotion has not appeared yet this launch. commit()
        // writes the flag synchronously.
        if (testLaunchesCount > 0 &&
                testLaunchesCount % 3 == 0 &&
                testWasOpened &&
                ! AppUtils.isCategoryFullyLoaded(new TheoryDatabase(MainActivity.this, true)) &&
                ! preferences.getBoolean("promote_dialogs_shown", false)
        ) {
            onLockedTopicClicked();

            preferences.edit().putBoolean("promote_dialogs_shown", true).commit();
        }

        resumeTimeMillis = System.currentTimeMillis();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // The title and screen history saved here are what onCreate and onResume restore after
        // recreate() or a process restart.
        outState.putCharSequence("toolbar_title", toolbar.getTitle());
        outState.putIntegerArrayList("fragments_backstack", fragmentBackStack);
    }

    /**
     * Firestore sync runs only for a signed-in Firebase user. Listeners start and local data is
     * uploaded each time the activity starts, and onStop removes the listeners.
     */
    @Override
    protected void onStart() {

        super.onStart();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            Log.d("firestore_tag", user.getUid());
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            userDataLoader = new CloudSyncManager(this, firestore);
            userDataLoader.startListeners();
            userDataLoader.uploadLocalData();
        }
    }

    /**
     * Unless the user has rated the app or turned the reminder off, a five-day reminder is
     * scheduled. For package names containing full or withhpt, the reminder is skipped when the
     * packages checked in that branch are installed.
     */
    @Override
    protected void onStop() {

        boolean rated = preferences.getBoolean("rate_done", false);
        boolean dontShowOneWeekNoUseNotification = preferences.getBoolean("dont_show_one_week_no_use_notification", false);

        if (! rated && ! dontShowOneWeekNoUseNotification) {

            String packageName = getPackageName();

            if (packageName.contains("full")) {

                final PackageManager packageManager = getPackageManager();

                if (!AppUtils.isPackageInstalled(packageManager, "com.lanrizo.theorytest.pcv") && !AppUtils.isPackageInstalled(packageManager, "")) {
                    AppUtils.scheduleFiveDayReminder(MainActivity.this);
                }
            } else {

                if (packageName.contains("withhpt")) {

                    if (!AppUtils.isPackageInstalled(getPackageManager(), "com.lanrizo.theorytest.pcv")) {
                        AppUtils.scheduleFiveDayReminder(MainActivity.this);
                    }
                } else {
                    AppUtils.scheduleFiveDayReminder(MainActivity.this);
                }
            }
        }

        if (userDataLoader != null) {
            userDataLoader.removeListeners();
        }

        super.onStop();
    }

    /**
     * Pass false when the practice screen replaces itself, as when onBackPressed ends the
     * tutorial, so no duplicate history entry is added.
     */
    public void showPracticeFragment(boolean addToBackStack, boolean tutorialMode) {

        if (addToBackStack) {

            fragmentBackStack.add(0);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, PracticeStartFragment.newInstance(tutorialMode));
        transaction.commit();
        navigationView.setCheckedItem(R.id.practice_item);
    }

    /**
     * The empty click listener makes the overlay consume taps, which blocks the screen beneath it
     * during the tutorial. unblockClicksForTutorial hides it again.
     */
    @Override
    public void blockClicksForTutorial() {

        View clickBlockingView = findViewById(R.id.prevent_unnecessary_clicking_while_tutorial);
        clickBlockingView.setVisibility(View.VISIBLE);
        clickBlockingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Starts a fresh MainActivity with tutorial_mode true and finishes this one. onCreate then
     * runs with no saved state and builds the practice screen in tutorial mode.
     */
    @Override
    public void restartWithTutorial() {

        Intent intent = MainActivity.createTutorialIntent(this, true);
        startActivity(intent);
        finish();
    }

    @Override
    public void unblockClicksForTutorial() {

        View clickBlockingView = findViewById(R.id.prevent_unnecessary_clicking_while_tutorial);
        if (clickBlockingView != null) {
            clickBlockingView.setVisibility(View.GONE);
        }
    }

    @Override
    public Toolbar getToolbar() {

        return toolbar;
    }

    /**
     * Handles the restore button. When every video is already unlocked, it only prepares the
     * combined archive for a direct asset download (nothing happens if the file exists) and shows
     * a toast. Otherwise, Amazon installs show a dialog chosen by the last purchase-updates
     * status, and Google Play installs either report a connection problem or run
     * RestorePurchasesTask.
     */
    @Override
    public void showSettings() {

        AppUtils.logToFile(MainActivity.this, "restore button clicked");
        VideoDatabase videoDatabase = new VideoDatabase(MainActivity.this);
        if (videoDatabase.countVideos() == videoDatabase.countUnlockedVideos()) {

            prepareZipFile(0, true);
            Toast.makeText(MainActivity.this, "Restoring completed", Toast.LENGTH_SHORT).show();
        } else if (isAmazonDevice(MainActivity.this)) {

            AlertDialog toast;
            // The Amazon helper exists only for packages that set up billing in onCreate. Any
            // other package that reaches this branch throws a RuntimeException.
            if (amazonBillingHelper == null) {
                throw new RuntimeException("Restore clicked. amazonAppstoreBillingHelper == null");
            }

            // onPurchaseUpdatesResponse sets 2, 3 or 4 for successful, failed and not-supported
            // responses. 0 and 1 are the helper's other states, shown here as an internal error
            // and as waiting for a response.
            switch (amazonBillingHelper.getPurchaseUpdatesStatus()) {

                case 0:
                    toast = AppUtils.createInternalErrorDialog(MainActivity.this);
                    toast.show();

                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                            .putCustomAttribute("Description", "amazon billing: restore clicked: " +
                                    "NO_ATTEMPT_TO_GET_PURCHASE_UPDATES"));
                    break;

                case 2:
                    toast = AppUtils.createSignInToAmazonAccountDialog(MainActivity.this);
                    toast.show();

                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                            .putCustomAttribute("Description", "amazon billing: restore clicked: " +
                                    "sign in to Amazon account"));
                    break;

                case 1:
                    toast = AppUtils.createAmazonBillingWaitingDialog(MainActivity.this);
                    toast.show();

                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                            .putCustomAttribute("Description", "amazon billing: restore clicked: " +
                                    "waiting for response"));
                    break;

                case 3:
                    toast = AppUtils.createAmazonAppstoreErrorDialog(MainActivity.this);
                    toast.show();

                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                            .putCustomAttribute("Description", "amazon billing: restore clicked: failed"));
                    break;

                case 4:
                    toast = AppUtils.createAmazonBillingNotSupportedDialog(MainActivity.this);
                    toast.show();

                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                            .putCustomAttribute("Description", "amazon billing: restore clicked: " +
                                    "not supported"));
                    break;
            }
        } else {

            GooglePlayBillingHelper helper = googlePlayBillingHelper;

            if (helper == null) {
                throw new RuntimeException("Restore clicked. googlePlayBillingHelper == null");
            }

            // States 0 to 4 share handleBillingError, which throws on 0 and shows a dialog for 1
            // to 4. Only state 5 runs the restore task.
            switch (helper.getConnectionState()) {

                case 0:

                case 1:

                case 2:

                case 3:

                case 4:

                    handleBillingError(googlePlayBillingHelper.getConnectionState());
                    break;

                case 5:

                    new RestorePurchasesTask(MainActivity.this).execute();
                    break;
            }
        }
    }

    @Override
    public NavigationView getNavigationView() {

        return navigationView;
    }

    /**
     * Maps connection states to dialogs: 1 asks the user to install Google Play, 2 reports a
     * disconnected service, 3 a Google Play error, and 4 that billing v3 is not supported. State
     * 0, setup never started, throws a RuntimeException.
     */
    private void handleBillingError(int errorCode) {

        AlertDialog toast;

        switch(errorCode) {

            case 1:

                if (analyticsEnabled) {
                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                            .putCustomAttribute("Description", "attempt to set up billing, but Google Play not available"));
                }
                toast = AppUtils.createInstallGooglePlayDialog(this);
                toast.show();
                break;

            case 2:

                if (analyticsEnabled) {
                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                            .putCustomAttribute("Description", "billing service: service disconnected"));
                }
                toast = AppUtils.createInternalErrorDialog(this);
                toast.show();
                break;

            case 3:

                if (analyticsEnabled) {
                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                            .putCustomAttribute("Description", "remote exception during check" +
                                    " for billing v3 support"));
                }
                toast = AppUtils.createGooglePlayErrorDialog(this);
                toast.show();
                break;

            case 4:

                if (analyticsEnabled) {
                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                            .putCustomAttribute("Description", "billing v3 not supported"));
                }
                toast = AppUtils.createBillingV3NotSupportedDialog(this);
                toast.show();
                break;

            case 0:

                throw new RuntimeException("Unlock clicked and no setup (JUST_CREATED_NEED_SETUP)");
        }
    }

    /**
     * Any SKU other than the two unlock ids throws a RuntimeException.
     */
    private static double getSkuPriceValue(String sku) {

        switch (sku) {

            case SKU_UNLOCK_COMBINED:
                return 0d;

            case SKU_UNLOCK_FULL_VERSION:
                return 0d;

            default:
                throw new RuntimeException("");
        }
    }

    /**
     * Linear search of the cached details by SKU id. It returns null when details never arrived or
     * the SKU is not among them.
     */
    private String getSkuPriceText(String sku) {

        if (skuDetails != null) {

            for (SkuDetails skuDetail : this.skuDetails) {

                if (TextUtils.equals(sku, skuDetail.getSku())) {
                    return skuDetail.getPrice();
                }
            }
        }

        return null;
    }

    /**
     * Used as the Answers item name in onActivityResult. Any other id throws, so only the two
     * unlock SKUs can reach that purchase event.
     */
    private static String getProductName(String productId) {

        switch (productId) {

            case SKU_UNLOCK_COMBINED:
                return "combined";

            case SKU_UNLOCK_FULL_VERSION:
                return "full theory";

            default:
                throw new RuntimeException("");
        }
    }

    /**
     * Compares against the request ids startPurchase saved. Only the latest request per SKU is
     * kept, so a response to an older request for the same SKU matches neither key and yields
     * null.
     */
    private String getProductIdForRequest(String requestId) {

        String fullTheoryRequestId = preferences.getString("amazon_full_theory_request_id", "");
        if (TextUtils.equals(requestId, fullTheoryRequestId)) {
            return MainActivity.SKU_UNLOCK_FULL_VERSION;
        }

        String combinedRequestId = preferences.getString("amazon_combined_request_id", "");
        if (TextUtils.equals(requestId, combinedRequestId)) {
            return MainActivity.SKU_UNLOCK_COMBINED;
        }

        return null;
    }

    /**
     * Only shows the marker for index 1 to 4; it neither hides the others nor saves anything.
     * onCreate calls it once on the freshly inflated drawer.
     */
    private void showSelectedCircle(int index) {

        switch (index) {

            case 1:
                View circleWhite = themeCirclesLayout.findViewById(R.id.dark_circle_inside_white_circle);
                circleWhite.setVisibility(View.VISIBLE);
                break;

            case 2:
                View circleYellow = themeCirclesLayout.findViewById(R.id.dark_circle_inside_yellow_circle);
                circleYellow.setVisibility(View.VISIBLE);
                break;

            case 3:
                View circleBlue = themeCirclesLayout.findViewById(R.id.dark_circle_inside_blue_circle);
                circleBlue.setVisibility(View.VISIBLE);
                break;

            case 4:
                View circlePink = themeCirclesLayout.findViewById(R.id.dark_circle_inside_pink_circle);
                circlePink.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Hides all four markers, then shows and saves the chosen one and recreates the activity, so
     * onCreate applies the theme. Index 5, used for night mode, saves nothing and only recreates.
     * Any other index just leaves all markers hidden.
     */
    private void selectThemeCircle(int index) {

        View circleWhite = themeCirclesLayout.findViewById(R.id.dark_circle_inside_white_circle);
        View circleYellow = themeCirclesLayout.findViewById(R.id.dark_circle_inside_yellow_circle);
        View circleBlue = themeCirclesLayout.findViewById(R.id.dark_circle_inside_blue_circle);
        View circlePink = themeCirclesLayout.findViewById(R.id.dark_circle_inside_pink_circle);

        circleWhite.setVisibility(View.GONE);
        circleYellow.setVisibility(View.GONE);
        circleBlue.setVisibility(View.GONE);
        circlePink.setVisibility(View.GONE);

        switch (index) {

            case 1:
                circleWhite.setVisibility(View.VISIBLE);
                AppUtils.saveSelectedTheme(this, 1);
                recreate();
                break;

            case 2:
                circleYellow.setVisibility(View.VISIBLE);
                AppUtils.saveSelectedTheme(this, 2);
                recreate();
                break;

            case 3:
                circleBlue.setVisibility(View.VISIBLE);
                AppUtils.saveSelectedTheme(this, 3);
                recreate();
                break;

            case 4:
                circlePink.setVisibility(View.VISIBLE);
                AppUtils.saveSelectedTheme(this, 4);
                recreate();
                break;
            case 5:
                recreate();
                break;
        }
    }

    /**
     * Receives DownloadService results on the Handler it was built with. Result code 403 with a
     * non-negative videos_type clears the progress dialog and restarts that archive through
     * prepareZipFile with startNow true, which downloads from the asset URL. Other codes are
     * ignored.
     */
    public class DownloadResultReceiver extends ResultReceiver {

        public DownloadResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            super.onReceiveResult(resultCode, resultData);

            if (resultCode == 403) {

                int videosType = -1;
                if (resultData != null) {
                    videosType = resultData.getInt("videos_type", -1);
                }

                if (videosType >= 0) {
                    MainActivity.this.clearDownloadDialog();
                    MainActivity.this.prepareZipFile(videosType, true);
                }
            }
        }
    }

    /**
     * A one-shot gate between the UI thread and a VideoDownloadTask thread. startConnecting shows
     * a progress dialog and starts the task with this waiter; awaitReady blocks its caller until
     * signalReady sets ready. ready never resets, so later awaitReady calls return at once.
     */
    public class DownloadConnectionWaiter {

        final MainActivity activity = MainActivity.this;

        ProgressDialog progressDialog = null;
        boolean ready = false;
        ReferralLink downloadUrl = null;

        /**
         * Waits in a loop so every wakeup rechecks the flag. Interrupts are swallowed, so
         * signalReady is the only way out. Calling this on the main thread would freeze the UI
         * until then.
         */
        public synchronized void awaitReady() {

            while (! ready) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }

        public void startConnecting(int videosType) {

            progressDialog = AppUtils.createProgressDialog(MainActivity.this, "Connecting...");
            progressDialog.show();

            Thread thread = new Thread(new VideoDownloadTask(this, videosType));
            thread.start();
        }

        /**
         * Synchronized like awaitReady, so the flag change and notifyAll happen under the monitor
         * the waiting thread uses.
         */
        public synchronized void signalReady() {

            ready = true;
            notifyAll();
        }
    }

    /**
     * The direct path used when prepareZipFile gets startNow true: the archive's asset URL goes
     * straight to startDownload with its request code.
     */
    final void downloadFromAssets(int videosType) {

        String videosAssetUrl = videoSources[videosType].assetUrl;
        int videosRequestCode = videoSources[videosType].requestCode;

        AppUtils.logToFile(MainActivity.this, "(reserved download: using assets link)"
        + " videos type: " + videosType + " (uri=" + videosAssetUrl + ")");
        startDownload(videosRequestCode, videosAssetUrl);
    }

    @Override
    public void setRestorePurchaseButtonVisible(boolean visible) {

        if (visible) {
            toolbar.findViewById(R.id.restore_purchase_button).setVisibility(View.VISIBLE);
        } else {
            toolbar.findViewById(R.id.restore_purchase_button).setVisibility(View.GONE);
        }
    }

    /**
     * A stored unique_user_id serves as the purchase token. Full-version packages record the
     * full-version SKU, and with-HPT packages record the combined SKU. Without a token, a license
     * check starts only when checkForLicense is true; the check's allow callback calls back here
     * with false.
     */
    private void checkUnlockedStatus(String packageName, boolean checkForLicense) {

        String token = preferences.getString("unique_user_id", null);

        if (! TextUtils.isEmpty(token)) {

            final TheoryDatabase database = new TheoryDatabase(this, primaryCategoriesChosen);

            if (AppUtils.isFullVersionPackage(packageName)) {

                recordPurchase(database, SKU_UNLOCK_FULL_VERSION, token);
            } else if (AppUtils.isWithHptPackage(packageName)) {

                recordPurchase(database, SKU_UNLOCK_COMBINED, token);
            }
        } else {

            if (checkForLicense) {
                // check if app is licensed
                new LicenseCheckTask(this).execute();
            }
        }
    }

    /**
     * Deletes the archive file for videosType 0 or 1 once processing reports a result. Because
     * prepareZipFile skips existing files, deleting it lets a later call download the archive
     * again.
     */
    @Override
    public void onProcessingResult(int videosType) {

        AppUtils.logToFile(MainActivity.this, "delete failed file if any");
        String filename;
        switch (videosType) {

            case 0:
                filename = AppUtils.getCombinedZipPath(MainActivity.this);
                break;

            case 1:
                filename = AppUtils.getExtraVideosZipPath(MainActivity.this);
                break;

            default:
                filename = null;
                break;
        }

        File videoArchiveFile = new File(filename);
        if (videoArchiveFile.exists()) {
            videoArchiveFile.delete();
        }
    }

    /**
     * Choice values are offset by one from videosType: choice 1 prepares archive 0 and choice 2
     * prepares archive 1, both through the connection waiter.
     */
    @Override
    public void onDialogChoice(int videosType) {

        switch (videosType) {

            case 1:
                prepareZipFile(0, false);
                break;

            case 2:
                prepareZipFile(1, false);
                break;
        }
    }

    /**
     * Shares a link through Facebook's ShareDialog. Success calls onShared(null) on the reward
     * callback, cancel does nothing, and an error or a dialog that cannot show brings up an
     * explanation dialog. The result reaches the registered callback through onActivityResult's
     * forwarding to callbackManager.
     */
    @Override
    public void requestShare(final UnlockRewards.ShareResultCallback resultCallback) {

        FacebookDialogBase<com.facebook.share.model.ShareContent, com.facebook.share.Sharer.Result> shareDialog = new com.facebook.share.widget.ShareDialog(this);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<com.facebook.share.Sharer.Result>() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {

                if (analyticsEnabled) {
                    Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                            .putCustomAttribute("Platform", "Google Play")
                            .putCustomAttribute("Description", "facebook link sharing: facebook exception: " + e.getMessage()));
                }
                AlertDialog facebookErrorDialog = AppUtils.createFacebookErrorDialog(MainActivity.this);
                facebookErrorDialog.show();
            }

            @Override
            public void onSuccess(com.facebook.share.Sharer.Result result) {

                resultCallback.onShared(null);
            }
        });

        com.facebook.share.model.ShareContent.Builder<com.facebook.share.model.ShareLinkContent, com.facebook.share.model.ShareLinkContent.Builder> shareContentBuilder = new com.facebook.share.model.ShareLinkContent.Builder();
        shareContentBuilder.setContentUrl(Uri.parse("https://share.app-site.example/car"));
        com.facebook.share.model.ShareLinkContent shareContent = ((com.facebook.share.model.ShareLinkContent.Builder) shareContentBuilder).build();

        if (shareDialog.canShow(shareContent)) {

            shareDialog.show(shareContent);
        } else {

            if (analyticsEnabled) {
                Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                        .putCustomAttribute("Platform", "Google Play")
                        .putCustomAttribute("Description", "facebook link sharing: cannot show dialog"));
            }
            AlertDialog cannotShowDialog = AppUtils.createFacebookLinkSharingDialog(MainActivity.this);
            cannotShowDialog.show();
        }
    }

    /**
     * In-app billing packages buy the combined unlock here. Other packages instead open or install
     * another app, passing the referrer chain.
     */
    @Override
    public void onUnlockRequested(Context context) {

        if (AppUtils.isOtherVersionPackage(context.getPackageName())) {

            unlockCombined();
        } else {

            String uid = AppUtils.buildReferrerChain(context);
            AppUtils.openOrInstallApp(context, "", uid);
        }
    }

    /**
     * Each call replaces the navigation icon and its click listener, so the tint is reapplied to
     * the new drawable. The back arrow routes to onBackPressed and the drawer icon opens the
     * drawer.
     */
    @Override
    public void setUpToolbar(String title, boolean showBackArrow) {
        if (toolbar != null) {
            toolbar.setTitle(title);
            if (showBackArrow) {
                toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
                toolbar.getNavigationIcon().setColorFilter(AppUtils.getAttributeColor(this, R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
            else {
                toolbar.setNavigationIcon(R.drawable.ic_drawer);
                toolbar.getNavigationIcon().setColorFilter(AppUtils.getAttributeColor(MainActivity.this, R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        drawerLayout.openDrawer(Gravity.LEFT);
                    }
                });
            }
        }
    }

    @Override
    public void startSignIn() {
        startFirebaseSignIn(this);
    }

    /**
     * Static, so other activities can start the same sign-in. E-mail and Facebook providers are
     * offered, Facebook with the email and public_profile permissions. Request code 3004 is what
     * onActivityResult matches, so results are handled here only when the given activity is a
     * MainActivity.
     */
    public static void startFirebaseSignIn(Activity activity) {

        AuthUI.IdpConfig emailConfig = new AuthUI.IdpConfig.EmailBuilder().build();
        String[] facebookPermissions = {"email", "public_profile"};
        AuthUI.IdpConfig.FacebookBuilder facebookConfigBuilder = new AuthUI.IdpConfig.FacebookBuilder();
        facebookConfigBuilder.setPermissions(Arrays.asList(facebookPermissions));
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                emailConfig,
                facebookConfigBuilder.build());

        AuthUI.SignInIntentBuilder builder = AuthUI.getInstance().createSignInIntentBuilder();
        builder.setAvailableProviders(providers);
        builder.setPrivacyPolicyUrl("https://www.app-site.example/privacy/");

        activity.startActivityForResult(builder.build(), 3004);
    }

    /**
     * Asks the resourceURL2 callable for a download link to the archive's secure URL, sending
     * AppUtils.generateRandomId(12) and its AppUtils.sha256Hex digest along with it. The
     * continuation reads URL and doom from the response map. It extends doom by 12 × 3,600,000 =
     * 43,200,000 ms before wrapping both values with videosType in a ReferralLink. A failed call,
     * or a response without doom, throws inside then(), which fails the returned task.
     */
    static Task<ReferralLink> fetchResourceUrl(FirebaseFunctions functions, final int videosType) {

        String url = videoSources[videosType].secureUrl;
        String passphrase1 = AppUtils.generateRandomId(12);
        String passphrase2 = AppUtils.sha256Hex("" + passphrase1);
        Map<String, String> data = new HashMap<>();
        data.put("passphrase1", passphrase1);
        data.put("passphrase2", passphrase2);
        data.put("URL", url);

        return functions
                .getHttpsCallable("resourceURL2")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, ReferralLink>() {
                    @Override
                    public ReferralLink then(Task<HttpsCallableResult> task) throws Exception {
                        HttpsCallableResult result = task.getResult();
                        HashMap<String, Object> response = (HashMap<String, Object>) result.getData();
                        String generatedURL = (String) response.get("URL");
                        long doomTime = (Long) response.get("doom");
                        doomTime += 12 * DateUtils.HOUR_IN_MILLIS;
                        return new ReferralLink(generatedURL, doomTime, videosType);
                    }
                });
    }

    /**
     * Both price texts may be null when product details have not arrived.
     */
    @Override
    public void onLockedTopicClicked() {
        UnlockSheetDialog unlockSheetDialog = UnlockSheetDialog.newInstance(
                getSkuPriceText(SKU_UNLOCK_FULL_VERSION),
                getSkuPriceText(SKU_UNLOCK_COMBINED));
        unlockSheetDialog.show(getSupportFragmentManager(), "bottom_sheet_unlock_container");
    }

    /**
     * Sends newsletter_consent false and the app id to addExtraDataToUser after sign-in. The
     * continuation returns a constant without reading the response.
     */
    private static Task<String> requestAddExtraData(FirebaseFunctions functions) {
        Map<String, Object> data = new HashMap<>();
        data.put("newsletter_consent", false);
        data.put("app", "com.lanrizo.theorytest.pcv.full");
        return functions
                .getHttpsCallable("addExtraDataToUser")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        return "result";
                    }
                });
    }

    /**
     * Calls resetStatistics with the given timestamp. The continuation returns a constant and
     * ignores the response data.
     */
    public static Task<String> requestResetStatistics(FirebaseFunctions functions, long now) {
        Map<String, Object> data = new HashMap<>();
        data.put("app", "");
        data.put("time", now);
        return functions
                .getHttpsCallable("resetStatistics")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        return "result";
                    }
                });
    }

    /**
     * Calls resetFlags with the given timestamp. The continuation returns a constant and ignores
     * the response data.
     */
    public static Task<String> requestResetFlags(FirebaseFunctions functions, long now) {
        Map<String, Object> data = new HashMap<>();
        data.put("app", "");
        data.put("time", now);
        return functions
                .getHttpsCallable("resetFlags")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        return "result";
                    }
                });
    }

    /**
     * Shared by the purchase, restore and startup paths. It runs revokeUnlockIfMissing, unlocks
     * every video unless all are already loaded, and prepares archive 0 only when the second
     * argument is true, passing the first as prepareZipFile's startNow. Startup passes (false,
     * false), so no download starts. A new purchase passes (false, true), which uses the
     * connection waiter. A manual restore passes (true, true), which downloads from the asset URL.
     */
    private void restoreAndRefresh(boolean showProgress, boolean requestPermissions) {
        revokeUnlockIfMissing();
        final VideoDatabase videoDatabase = new VideoDatabase(this);
        if (!AppUtils.isVideoDatabaseFullyLoaded(videoDatabase)) {
            videoDatabase.unlockAllVideos();
        }

        if (requestPermissions) {
            prepareZipFile(0, showProgress);
        }
    }

    /**
     * Static and given the database, so the billing worker thread can call it. Nothing is stored
     * unless both the product id and the token are non-empty. A row carrying the token is inserted
     * only when ownedItemExists reports none for the key it checks.
     */
    private static void recordPurchase(final TheoryDatabase theoryDatabase, String productId, String token) {
        if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(token)) {
            if (!theoryDatabase.ownedItemExists("")) {
                theoryDatabase.insertOwnedItem("", token, null, true);
            }

            if (TextUtils.equals(productId, SKU_UNLOCK_COMBINED)) {
                if (!theoryDatabase.ownedItemExists("")) {
                    theoryDatabase.insertOwnedItem("", token, null, true);
                }
            }
        }
    }

    /**
     * Sends the referrer uid to the attributeReferral callable, for sendReferrer. The continuation
     * returns a constant.
     */
    public static Task<String> attributeReferral(FirebaseFunctions functions, String uid) {
        Map<String, Object> data = new HashMap<>();
        data.put("referrer", uid);
        return functions
                .getHttpsCallable("attributeReferral")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        return "result";
                    }
                });
    }

    /**
     * Shows the unlocked HPT screen and checks its drawer item. When restore is true, index 4 is
     * also pushed onto the history.
     */
    @Override
    public void onRewardClaimed(boolean restore) {
        if (restore) {
            fragmentBackStack.add(4);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, createHptFragment(MainActivity.this));
        transaction.commit();
        navigationView.setCheckedItem(R.id.hpt_item);
    }

    /**
     * Sends a stored referrer uid to the server and removes it from the preferences on success.
     */
    public static void sendReferrer(final Context context, final SharedPreferences preferences) {
        final String referrerUid = preferences.getString("referrer_uid", null);

        // Called on every onCreate and after a dynamic link, so a stored uid is retried on each
        // launch until a call completes successfully.
        if (TextUtils.isEmpty(referrerUid)) return;

        attributeReferral(FirebaseFunctions.getInstance(), referrerUid)
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {

                        if (! task.isSuccessful()) {
                            AppUtils.logToFile(context, "firebase function call error");
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                                AppUtils.logToFile(context, "exception instanceof FirebaseFunctionsException: " + code + "; " + details);
                            }
                            AppUtils.logToFile(context, "exception: " + e);
                        } else {
                            preferences.edit().remove("referrer_uid").apply();
                        }
                    }
                });
    }

    /**
     * Decides by installer package, not by device. It returns true when the installer name starts
     * with com.amazon, and false for a null or empty installer, as with a sideloaded copy.
     */
    public static boolean isAmazonDevice(Context context) {

        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return (! TextUtils.isEmpty(installer)) && installer.startsWith("com.amazon");
    }

    /**
     * The central effect of a purchase. unlock_combined goes to restoreAndRefresh with both flags
     * passed through, unlock_full_version resets category locks, and other ids do nothing. Every
     * caller in this class passes (false, true).
     */
    private void applyPurchase(String sku, boolean doNotStartDownload, boolean requestDatabaseIntegrityCheck) {
        switch (sku) {
            case SKU_UNLOCK_COMBINED:
                restoreAndRefresh(doNotStartDownload, requestDatabaseIntegrityCheck);
                break;

            case SKU_UNLOCK_FULL_VERSION:
                refreshUnlockState();
                break;
        }
    }

    /**
     * On Amazon, the purchase request id is committed synchronously under the SKU's key, so
     * onPurchaseResponse can map the response back. On Google Play, connection states 0 to 4 go to
     * handleBillingError, and state 5 launches the flow with request code 10001, whose result
     * arrives in onActivityResult.
     */
    private void startPurchase(final String sku) {
        if (isAmazonDevice(MainActivity.this)) {
            final RequestId requestId = PurchasingService.purchase(sku);
            switch (sku) {
                case SKU_UNLOCK_FULL_VERSION:
                    preferences.edit().putString("amazon_full_theory_request_id", requestId.toString()).commit();
                    break;

                case SKU_UNLOCK_COMBINED:
                    preferences.edit().putString("amazon_combined_request_id", requestId.toString()).commit();
                    break;
            }
        } else {

            if (googlePlayBillingHelper == null) {
                throw new RuntimeException("Unlock clicked. googlePlayBillingHelper == null");
            }

            switch (googlePlayBillingHelper.getConnectionState()) {

                case 0:

                case 1:

                case 2:

                case 3:

                case 4:

                    handleBillingError(googlePlayBillingHelper.getConnectionState());
                    break;

                case 5:

                    googlePlayBillingHelper.launchPurchaseFlow(
                            this,
                            10001,
                            sku,
                            "",
                            new GooglePlayBillingHelper.PurchaseCallback() {
                                @Override
                                public void onPurchaseError() {

                                    // Purchase error states: 4 (remote exception) and 2 (bad
                                    // response) show a Google Play error dialog, and 3 (intent not
                                    // sent) an internal error. State 1, already owned, applies the
                                    // SKU as if it were just bought. State 0 throws.
                                    switch(googlePlayBillingHelper.getPurchaseState()) {

                                        case 0:
                                            throw new RuntimeException("purchase flow has to be started");

                                        case 4:

                                            if (analyticsEnabled) {
                                                Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                        .putCustomAttribute("Description", "purchase flow: remote exception"));
                                            }
                                            AlertDialog purchaseFailedToast = AppUtils.createGooglePlayErrorDialog(MainActivity.this);
                                            purchaseFailedToast.show();
                                            break;

                                        case 3:

                                            if (analyticsEnabled) {
                                                Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                        .putCustomAttribute("Description", "purchase flow: failed to send intent"));
                                            }
                                            purchaseFailedToast = AppUtils.createInternalErrorDialog(MainActivity.this);
                                            purchaseFailedToast.show();
                                            break;

                                        case 2:

                                            if (analyticsEnabled) {
                                                Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                        .putCustomAttribute("Description", "purchase flow: bad response result"));
                                            }
                                            purchaseFailedToast = AppUtils.createGooglePlayErrorDialog(MainActivity.this);
                                            purchaseFailedToast.show();
                                            break;

                                        case 1:

                                            if (analyticsEnabled) {
                                                Answers.getInstance().logCustom(new CustomEvent("Nonstandard")
                                                        .putCustomAttribute("Description", "purchase flow: item already owned"));
                                            }
                                            applyPurchase(sku, false, true);
                                            break;
                                    }
                                }
                            });
                    break;
            }
        }
    }

    public static Intent createTutorialIntent(Context context, boolean tutorialMode) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tutorial_mode", tutorialMode);
        return intent;
    }

    /**
     * Maps the request code to a file name, enqueues the download and commits its id under a
     * per-archive preference key. It then starts DownloadService and shows the progress dialog for
     * that id.
     */
    void startDownload(int videosRequestCode, String videosAssetUrl) {
        String filenameToSave = null;

        switch (videosRequestCode) {

            case 7585:
                filenameToSave = "combined.zip";
                break;

            case 7586:
                filenameToSave = "cgiExtraVideos.zip";
                break;
        }

        long downloadId = enqueueDownload(videosAssetUrl, filenameToSave);

        switch (videosRequestCode) {

            case 7585:
                preferences.edit().putLong("all_videos_downloading_id", downloadId).commit();
                break;

            case 7586:
                preferences.edit().putLong("cgi_extra_videos_downloading_id", downloadId).commit();
                break;
        }

        Intent startServiceIntent = DownloadService.createIntent(this, new DownloadResultReceiver(new Handler()));
        startService(startServiceIntent);

        showDownloadDialog(downloadId);
    }

    /**
     * Queues the file with the system DownloadManager into the Downloads folder of the app's
     * external files directory. Metered and roaming networks are allowed and a Referer header is
     * sent. Returns the id DownloadManager assigns.
     */
    public long enqueueDownload(String url, String filenameToSave) {

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filenameToSave);
        request.addRequestHeader("Referer", "https://app-site.example");

        return downloadManager.enqueue(request);
    }

    /**
     * Builds the unlocked HPT screen over a new ZipContentSource.
     */
    public static HptFragmentFactory createHptFragment(Context context) {
        return HptFragmentFactory.create(new ZipContentSource());
    }

    @Override
    public void onUnlockFullVersionClicked() {
        unlockFullVersion();
    }

    /**
     * Any previous progress dialog is removed first, so only one dialog tracks downloads.
     */
    private void showDownloadDialog(long downloadId) {
        clearDownloadDialog();
        DialogFragment dialogFragment = DownloadProgressFragment.newInstance(downloadId);
        dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        dialogFragment.show(getSupportFragmentManager(), "download_file_dialog_fragment");
    }

    /**
     * Entry point for fetching archive videosType. It requires mounted external storage and, on
     * Android 6 and up, the storage write permission; a missing permission is requested with the
     * archive's request code and resumes in onRequestPermissionsResult. The archive file must also
     * be absent, with enough free space for it. Then startNow true downloads from the asset URL,
     * and false goes through DownloadConnectionWaiter.
     */
    private void prepareZipFile(int videosType, boolean startNow) {
        AppUtils.logToFile(MainActivity.this, "prepareZipFile() videosType: " + videosType);
        String externalStorageState = Environment.getExternalStorageState();
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            AppUtils.logToFile(MainActivity.this, "media mounted");

            int videosRequestCode = videoSources[videosType].requestCode;

            // Below Android 6 the permission is granted at install time, so okToProceed stays
            // true.
            boolean okToProceed = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    okToProceed = false;

                    AppUtils.logToFile(MainActivity.this, "requesting permission...");
                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            videosRequestCode);

                } else {
                    AppUtils.logToFile(MainActivity.this, "permission granted");
                }
            }

            if (okToProceed) {
                // no or granted permission

                String filenameToStore = null;

                switch (videosRequestCode) {

                    case 7585:
                        filenameToStore = AppUtils.getCombinedZipPath(MainActivity.this);
                        break;

                    case 7586:
                        filenameToStore = AppUtils.getExtraVideosZipPath(MainActivity.this);
                        break;
                }

                File videoArchiveFile = new File(filenameToStore);

                // An existing file, finished or still downloading, stops here, so repeated calls
                // do not start a second download.
                if (videoArchiveFile.exists()) {
                    AppUtils.logToFile(MainActivity.this, "either file is completed or it's being downloaded"
                            + ", but it exists");
                } else {
                    AppUtils.logToFile(MainActivity.this, "the file doesn't exist");

                    // Example: archive 0 needs 402,348,107 bytes. If free space is smaller, the
                    // dialog gets 402,348,107 / 1,000,000 + 1 = 403 MB, because integer division
                    // truncates and the plus one rounds up.
                    if (Environment.getExternalStorageDirectory().getUsableSpace()
                            < videoSources[videosType].sizeBytes) {

                        AppUtils.logToFile(MainActivity.this, "not enough space");

                        AlertDialog dialog = AppUtils.createNotEnoughSpaceDialog(MainActivity.this,
                                (int) (videoSources[videosType].sizeBytes / 1000000 + 1));
                        dialog.show();
                    } else {
                        AppUtils.logToFile(MainActivity.this, "enough space");

                        if (startNow) {
                            downloadFromAssets(videosType);
                        } else {
                            DownloadConnectionWaiter connectionWaiter = new DownloadConnectionWaiter();
                            connectionWaiter.startConnecting(videosType);
                        }
                    }
                }
            }
        } else {
            // no external media mounted
            AppUtils.logToFile(MainActivity.this, "no media mounted");

            AlertDialog mediaNotMountedDialog = AppUtils.createNoSdCardDialog(MainActivity.this);
            mediaNotMountedDialog.show();
        }
    }

}
