/*
 * Runs MainActivity under Robolectric and checks the ways locked content gets unlocked: a share
 * from the unlock sheet, a purchase through HptBillingSwitch or AmazonBillingSwitch, and a restore
 * of purchases. It also checks what a licence check and the reminder notification lead to. Each
 * test calls start(), which builds the activity and waits for the billing helper's background
 * start-up, then acts through the drawer, the sheet's pager or buttons. Results are read back from
 * the app_settings preferences and from the database, as counts of unlocked categories and
 * owned_items rows. The paid SKUs on both switches are static, so unpaid() clears them after every
 * test.
 */
package com.lanrizo.theorytest.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.amazon.device.iap.AmazonBillingSwitch;
import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.HptBillingSwitch;
import com.google.android.material.navigation.NavigationView;
import com.lanrizo.theorytest.auxiliary.NotificationPublisher;
import com.lanrizo.theorytest.auxiliary.billing.GooglePlayBillingHelper;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.practice.topics.CategoryItem;
import com.lanrizo.theorytest.practice.PracticeAdapter;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.e.DidYouPassDialog;
import com.lanrizo.theorytest.startscreen.f.ShareTwitterFragment;
import com.lanrizo.theorytest.startscreen.f.UnlockSheetDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Unlock sheet, rewards, purchases, restore, licence check and the reminder, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnlockTest {

    /**
     * The SKU the tests mark as paid on either switch. With it paid, the full-version page's
     * purchase records one owned item and unlocks every category.
     */
    private static final String FULL = "unlock_full_version";

    /**
     * Set by start() and replaced by each later start(), so the helpers always act on the newest
     * activity.
     */
    private MainActivity main;

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * Opens a new TheoryDatabase on each call, so counts show what the app has stored at that
     * moment.
     */
    private static SQLiteDatabase db() {
        return new TheoryDatabase(app(), true).getWritableDatabase();
    }

    private static int unlockedCategories() {
        return TheoryDatabase.countUnlockedCategories(db(), true);
    }

    /**
     * Number of rows in owned_items. A recorded purchase adds one, so 0 means no purchase was
     * stored.
     */
    private static long ownedItems() {
        return DatabaseUtils.queryNumEntries(db(), "owned_items");
    }

    @Before
    public void learnedDrawer() {
        // Written before every test, so each MainActivity starts with the drawer marked as
        // learned.
        prefs().edit().putString("navigation_drawer_learned", "true").commit();
    }

    @After
    public void unpaid() {
        // The paid SKU is static on both switches and would otherwise carry over into the next
        // test.
        HptBillingSwitch.setPaidSku(null);
        AmazonBillingSwitch.setPaidSku(null);
    }

    private void start() throws Exception {
        // setup() runs create, start and resume. The wait that follows lets purchases found at
        // start-up arrive before a test counts categories.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForBillingSetup();
    }

    /** The Play helper's start-up thread (SKU details, then purchases) has finished, if there is one. */
    private void waitForBillingSetup() throws Exception {
        // The helper field is private, so it is read by reflection. No wait happens when the
        // helper is null or its connection state is not 5.
        Field field = MainActivity.class.getDeclaredField("googlePlayBillingHelper");
        field.setAccessible(true);
        GooglePlayBillingHelper helper = (GooglePlayBillingHelper) field.get(main);
        if (helper != null && helper.getConnectionState() == 5) {
            // Waits until the purchases state moves off 0, then idles the main looper to run
            // whatever that thread posted.
            waitFor(() -> helper.getPurchasesState() != 0);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1200 rounds of 25 ms, about 30 seconds. Each round first runs posted main-looper
        // work so background results can be delivered, and the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 1200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    private void drawerItem(int id) {
        NavigationView navigationView = main.findViewById(R.id.navigation_view);
        navigationView.getMenu().performIdentifierAction(id, 0);
        // The idle runs the fragment work or the sheet that the menu action posted.
        ShadowLooper.idleMainLooper();
    }

    private UnlockSheetDialog sheet() {
        // Null until an action has opened the sheet, so call it only after the drawer item or a
        // locked topic has been clicked.
        return (UnlockSheetDialog) main.getSupportFragmentManager().findFragmentByTag("bottom_sheet_unlock_container");
    }

    /** Swipes the sheet to a page and returns that page's fragment. */
    private <T extends Fragment> T page(int index, Class<T> type) {
        ((ViewPager) sheet().getDialog().findViewById(R.id.unlock_app_viewpager)).setCurrentItem(index, false);
        // Without a smooth scroll the page changes at once, and the idle lets the pager create its
        // fragment. That fragment is then found by type among the sheet's child fragments, and an
        // AssertionError is thrown if none matches.
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : sheet().getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private void getFullVersion() {
        drawerItem(R.id.unlock_item);
        ViewPager pager = sheet().getDialog().findViewById(R.id.unlock_app_viewpager);
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // Takes the second child fragment by list order as the fragment for page 1, so this relies
        // on the pages being added in order.
        Fragment fullTheory = sheet().getChildFragmentManager().getFragments().get(1);
        fullTheory.getView().findViewById(R.id.get_it_now_textview).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The store's purchase screen that the buy intent opened answers; its result goes back to the app's request. */
    private void storeAnswers() {
        // The buy intent must target BuyActivity. Building that activity produces its result,
        // which is passed back to main under the request code of the app's last intent-sender
        // request.
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(BuyActivity.class, buy).setup().get();
        shadowOf(main).callOnActivityResult(shadowOf(main).getLastIntentSenderRequest().requestCode,
                shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The screen as the user sees it with the sheet open: the main screen, dimmed, under the sheet's window. */
    private void screenshotWithSheet(String name) throws Exception {
        // Both windows are drawn at 1080 by 1920 into one bitmap. The main window comes first and
        // a black fill with alpha 0x99 (153 of 255, about 60 percent) dims it; the sheet's window
        // is drawn on top and gets colour 0, fully transparent, so it stays undimmed.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : new View[] {main.getWindow().getDecorView(), sheet().getDialog().getWindow().getDecorView()}) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            root.draw(canvas);
            canvas.drawColor(root == main.getWindow().getDecorView() ? 0x99000000 : 0);
        }
        File dir = new File("target/screenshots");
        // Creates the folder if it is missing. PNG is lossless, so the quality of 100 does not
        // change the output.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void lockedTopicOpensTheSheetAndATwitterShareUnlocksOneCategory() throws Exception {
        start();
        int unlocked = unlockedCategories();
        RecyclerView topics = main.findViewById(R.id.groups_recyclerview);
        PracticeAdapter adapter = (PracticeAdapter) topics.getAdapter();
        int locked = 0;
        // Stops at the first row that is a CategoryItem whose isCompleted() returns true; a click
        // on that row must open the sheet.
        while (!(adapter.getItem(locked) instanceof CategoryItem) || !((CategoryItem) adapter.getItem(locked)).isCompleted()) {
            locked++;
        }
        topics.scrollToPosition(locked);
        // Measuring and laying out at screen size after the scroll binds the row at that position,
        // so its view holder is not null.
        topics.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        topics.layout(0, 0, 1080, 1920);
        topics.findViewHolderForAdapterPosition(locked).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(sheet().getDialog().isShowing());
        screenshotWithSheet("unlock-sheet.png");

        // Page 4 of the sheet holds the share fragment. The click starts a tweet intent, sets
        // sharing_on_twitter_done and unlocks one category.
        View share = page(4, ShareTwitterFragment.class).getView().findViewById(R.id.unlock_one_topic_textview);
        share.performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet"));
        assertTrue(prefs().getBoolean("sharing_on_twitter_done", false));
        assertEquals(unlocked + 1, unlockedCategories());
        // A second click leaves the count at unlocked + 1, so a share unlocks one category only
        // once.
        share.performClick();
        assertEquals(unlocked + 1, unlockedCategories());
    }

    @Test
    public void unpaidPurchasesLeaveEverythingLocked() throws Exception {
        HptBillingSwitch.installPlayStore();
        start();
        int unlocked = unlockedCategories();
        getFullVersion();
        storeAnswers();
        // cancelled in the store (RESPONSE_CODE 1): the app ends the flow quietly, no dialog after the sheet
        assertSame(sheet().getDialog(), ShadowDialog.getLatestDialog());
        assertEquals(unlocked, unlockedCategories());
        assertEquals(0, ownedItems());

        // the same from the Amazon store
        app().getPackageManager().setInstallerPackageName(app().getPackageName(), "com.amazon.venezia");
        // With the installer package changed, a new start() goes through the other store's flow.
        // There the purchase only leaves a request id in preferences and unlocks nothing.
        start();
        getFullVersion();
        assertFalse(prefs().getString("amazon_full_theory_request_id", "").isEmpty());
        assertEquals(unlocked, unlockedCategories());
        assertEquals(0, ownedItems());
    }

    @Test
    public void paidPurchaseUnlocksEverythingAndIsRecorded() throws Exception {
        HptBillingSwitch.installPlayStore();
        start();
        // The SKU is marked paid only after start() and its billing wait, so only the purchase
        // below can unlock anything.
        HptBillingSwitch.setPaidSku(FULL);
        getFullVersion();
        storeAnswers();
        assertEquals(1, ownedItems());
        // countCategories gives the total, so equality means no category is left locked.
        assertEquals(TheoryDatabase.countCategories(db(), true), unlockedCategories());
        NavigationView navigationView = main.findViewById(R.id.navigation_view);
        assertFalse(navigationView.getMenu().findItem(R.id.unlock_item).isVisible());

        // Amazon: a paid purchase unlocks everything too
        HptBillingSwitch.setPaidSku(null);
        // Relocks two categories so the second store's purchase has something to unlock; otherwise
        // the last equality would already hold.
        db().execSQL("UPDATE primary_categories SET is_locked=1 WHERE _id IN (SELECT _id FROM primary_categories LIMIT 2)");
        app().getPackageManager().setInstallerPackageName(app().getPackageName(), "com.amazon.venezia");
        start();
        // AmazonBillingSwitch is marked paid after start(). This flow needs no storeAnswers, and
        // the assertion follows the click directly.
        AmazonBillingSwitch.setPaidSku(FULL);
        getFullVersion();
        assertEquals(TheoryDatabase.countCategories(db(), true), unlockedCategories());
    }

    @Test
    public void restoreFindsNothingThenRestoresAPaidPurchase() throws Exception {
        HptBillingSwitch.installPlayStore();
        start();
        int unlocked = unlockedCategories();
        // With nothing paid, the restore ends in the "No purchases found" toast and changes
        // nothing. The toast comes only after queued work runs, hence the wait.
        main.findViewById(R.id.restore_purchase_button).performClick();
        waitFor(() -> "No purchases found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(unlocked, unlockedCategories());

        // Once the SKU is paid, the same button restores it and unlocks every category.
        HptBillingSwitch.setPaidSku(FULL);
        main.findViewById(R.id.restore_purchase_button).performClick();
        waitFor(() -> "Restoring completed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(TheoryDatabase.countCategories(db(), true), unlockedCategories());
    }

    @Test
    public void licenceRefusalChangesNothing() throws Exception {
        start();
        int unlocked = unlockedCategories();
        // LicenseCheckTask is an inner class, so it is built on main. execute().get() blocks until
        // the task's result is ready, and the idle then runs what it posted to the main thread.
        main.new LicenseCheckTask(main).execute().get();
        ShadowLooper.idleMainLooper();
        assertEquals(unlocked, unlockedCategories());
        assertEquals(0, ownedItems());
        assertFalse(prefs().contains("unique_user_id"));
    }

    @Test
    public void reminderLeadsToTheDidYouPassDialog() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The reminder alarm is looked for after the activity has been paused and stopped.
        controller.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's PendingIntent is never fired. Its saved intent is handed straight to
        // NotificationPublisher.onReceive, which must post notification 11.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        new NotificationPublisher().onReceive(app(), broadcast);
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(11);
        assertNotNull(notification);

        PendingIntent open = notification.contentIntent;
        // The notification's content intent must open MainActivity, and a new activity is built
        // from it, which shows the dialog.
        Intent opened = shadowOf(open).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("did_you_pass_your_test_dialog_fragment");
        assertTrue(dialog instanceof DidYouPassDialog);
        assertTrue(dialog.getDialog().isShowing());
        View view = dialog.getView();
        // Yes reveals the dialog's second layout. No thanks then stores
        // dont_show_one_week_no_use_notification and closes the dialog.
        view.findViewById(R.id.yes_i_passed_textview).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.second_dialog_relativelayout).getVisibility());
        view.findViewById(R.id.no_thanks_textview).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getBoolean("dont_show_one_week_no_use_notification", false));
        // After dismissal the fragment may still be removing or already detached, so either state
        // passes.
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
    }
}
