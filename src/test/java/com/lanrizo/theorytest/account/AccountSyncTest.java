/*
 * Robolectric tests that start the app at MainActivity and follow progress between the local
 * SQLite database and Firestore: signing in, uploading, restoring on a later start, reset
 * statistics, invite links and sign-out. Each test begins from a signed-out user and an empty
 * Firestore test state. makeProgress writes a fixed amount of progress. progress renders that
 * progress as text, so one string comparison checks that all four parts came back. clearProgress
 * empties those same four parts. Activities are driven through their controllers, and the main
 * looper is idled after each step so that sync callbacks run before the assertions.
 */
package com.lanrizo.theorytest.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.KickoffActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirestoreTestAccess;
import com.google.firebase.firestore.SetOptions;
import com.lanrizo.theorytest.AppStartTest;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.settings.AccountStatusActivity;
import com.lanrizo.theorytest.startscreen.settings.UserIdActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Account screen, sign-in, sign-out and cloud sync, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountSyncTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // The app's settings file; the tests read sharing_url, referrer_uid and referral_count
        // from it.
        return app().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    @Before
    public void emptyCloud() {
        // Tests that need a user run KickoffActivity themselves, so every test starts signed out.
        FirebaseAuth.getInstance().signOut();
        // Starts with no documents and no listeners, so remoteCount and listenerCount measure only
        // this test.
        FirestoreTestAccess.reset();
        // commit() writes synchronously, so the value is stored before any activity is built.
        prefs().edit().putString("navigation_drawer_learned", "true").commit();
    }

    @After
    public void signOut() {
        // Repeats the setup cleanup, so signed-in state and Firestore documents do not carry into
        // the next test.
        FirebaseAuth.getInstance().signOut();
        FirestoreTestAccess.reset();
    }

    private static ActivityController<MainActivity> startApp() {
        // setup() runs create, start and resume; idling then lets the start-up sync callbacks
        // finish before the caller asserts.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** This device's progress: two flagged questions and one test with its answers (and the streaks they give). */
    private static void makeProgress(TheoryDatabase db) {
        // Takes the first three questions by _id, so the same rows are chosen on every run.
        SQLiteDatabase sql = db.getWritableDatabase();
        Map<String, Object> answers = new HashMap<>();
        try (Cursor cursor = sql.rawQuery("SELECT _id, accepted_id FROM questions ORDER BY _id LIMIT 3", null)) {
            while (cursor.moveToNext()) {
                // Only positions 0 and 1 are flagged, which gives the two FlagInfo documents
                // checked later.
                if (cursor.getPosition() < 2) {
                    db.setFlag(cursor.getLong(0), true, true);
                }
                // Position 1 is answered wrong (0), and positions 0 and 2 are answered right (1).
                answers.put(cursor.getString(1), cursor.getPosition() == 1 ? 0 : 1);
            }
        }
        // The log is dated 600 seconds before now, in the app's seconds-based timestamps.
        long date = AppUtils.currentTimestampSeconds() - 600;
        db.insertTestLog(date, 300, true, 0.75, 1, true);
        db.insertAnswerLogs(answers, date);
        // Rebuilding derives last_correct_attempts from the answer logs just inserted; progress
        // reads that column as the streaks.
        db.buildAnswerLogs();
    }

    /** Flags, test logs, answers and streaks as rows of text. */
    private static String progress(TheoryDatabase db) {
        SQLiteDatabase sql = db.getReadableDatabase();
        StringBuilder text = new StringBuilder();
        // Every query has an ORDER BY, so the text is the same on every run and equal data gives
        // equal strings.
        for (String query : new String[] {
                "SELECT accepted_id, is_flagged, flagged_time FROM questions WHERE is_flagged=1 ORDER BY accepted_id",
                "SELECT date, duration, is_mock, result, vehicle_index FROM test_logs ORDER BY date",
                "SELECT accepted_id, answered_correctly, date FROM questions_logs_v2 ORDER BY accepted_id",
                "SELECT accepted_id, last_correct_attempts FROM questions WHERE last_correct_attempts<>0 ORDER BY accepted_id"}) {
            try (Cursor cursor = sql.rawQuery(query, null)) {
                while (cursor.moveToNext()) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        text.append(cursor.getString(i)).append(' ');
                    }
                    text.append('\n');
                }
            }
            // Each query ends with a separator line. A database with no progress therefore renders
            // as four separators only, "--\n--\n--\n--\n".
            text.append("--\n");
        }
        return text.toString();
    }

    private static void clearProgress(TheoryDatabase db) {
        // Empties the four parts that progress reads: flags, streaks, answer logs and test logs.
        db.clearFlags();
        db.resetAttempts(true);
        db.clearQuestionLogs();
        db.clearTestLogs();
    }

    private static String userPath() {
        // Dereferences the current user, so it throws a NullPointerException when nobody is signed
        // in.
        return "users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/apps/ttUK";
    }

    private static int remoteCount(String collection) throws Exception {
        // Reads the task's result directly, so it relies on the query already having completed.
        return FirebaseFirestore.getInstance()
                .collection(userPath() + "/" + collection).get().getResult().getDocuments().size();
    }

    private static ActivityController<AccountStatusActivity> openAccountScreen(MainActivity main) {
        NavigationView navigationView = main.findViewById(R.id.navigation_view);
        // Opens the settings screen through the drawer menu, as a user would, and then clicks the
        // account row.
        navigationView.getMenu().performIdentifierAction(R.id.settings_item, 0);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.account_layout).performClick();
        // Robolectric does not launch the next activity itself, so the started intent is captured
        // and built by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountStatusActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AccountStatusActivity.class, intent).setup();
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; both INVISIBLE and GONE return false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void progressGoesUpAndComesBackDownThroughTheCloud() throws Exception {
        // Running KickoffActivity leaves a user signed in, and the later getCurrentUser calls rely
        // on that.
        Robolectric.buildActivity(KickoffActivity.class).setup();
        TheoryDatabase db = new TheoryDatabase(app(), true);
        makeProgress(db);
        // A snapshot taken before any sync, used to compare against what the cloud later restores.
        String before = progress(db);

        // the app starts signed in: it listens and uploads
        ActivityController<MainActivity> first = startApp();
        // Two flagged questions and one test log from makeProgress give two FlagInfo documents and
        // one TestLogs document.
        assertEquals(2, remoteCount("FlagInfo"));
        assertEquals(1, remoteCount("TestLogs"));
        // Signing in also stores a sharing URL for invites.
        assertTrue(prefs().getString("sharing_url", "").startsWith("https://link.sample-app.example/"));
        assertEquals(4, FirestoreTestAccess.listenerCount());
        first.pause().stop();
        // Stopping the activity removes all four listeners it added while it was running.
        assertEquals(0, FirestoreTestAccess.listenerCount());

        // the same account on a device without this progress
        clearProgress(db);
        assertNotEquals(before, progress(db));
        ActivityController<MainActivity> second = startApp();
        // Local data was cleared, yet the next start pulls it back, so the text matches the
        // snapshot again.
        assertEquals(before, progress(db));
        assertEquals(4, FirestoreTestAccess.listenerCount());

        // another device cleared the flags: at the next start they go here too
        second.pause().stop();
        Map<String, Object> reset = new HashMap<>();
        // The reset time is one second past now, so it is later than the flag times set earlier in
        // this test, even within the same second.
        reset.put("lastFlagReset", AppUtils.currentTimestampSeconds() + 1);
        Map<String, Object> settings = new HashMap<>();
        settings.put("CD", reset);
        // Removing "/ttUK" and then naming document ttUK addresses the same app document; the
        // merge keeps its other fields.
        FirebaseFirestore.getInstance().collection(userPath().replace("/ttUK", "")).document("ttUK")
                .set(settings, SetOptions.merge());
        // Restarting reruns the start path, which reads the newer reset and clears the local
        // flags.
        second.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(4, FirestoreTestAccess.listenerCount());
        assertEquals(0, db.countFlaggedQuestions());
    }

    @Test
    public void resetStatisticsStaysResetAfterSyncNow() throws Exception {
        Robolectric.buildActivity(KickoffActivity.class).setup();
        // Sending verification before the app starts gives a verified account for the sync below.
        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification();
        TheoryDatabase db = new TheoryDatabase(app(), true);
        makeProgress(db);
        MainActivity main = startApp().get();
        assertEquals(1, remoteCount("TestLogs"));

        NavigationView navigationView = main.findViewById(R.id.navigation_view);
        navigationView.getMenu().performIdentifierAction(R.id.settings_item, 0);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.reset_statistics_textview).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the reset deletes the remote test logs too, not only the local ones.
        assertEquals(0, remoteCount("TestLogs"));

        AccountStatusActivity account = openAccountScreen(main).get();
        // Sync now must not pull the deleted history back; both the test logs and the answer logs
        // stay empty.
        account.findViewById(R.id.sync_now_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, db.getTestLogs(null, null).size());
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "questions_logs_v2"));
    }

    @Test
    public void aFriendOpeningTheInviteLinkUnlocksACategoryAtTheInvitersNextSync() throws Exception {
        Robolectric.buildActivity(KickoffActivity.class).setup();
        String inviter = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // One start and stop is enough to create and store the sharing link.
        startApp().pause().stop();
        String link = prefs().getString("sharing_url", null);
        // The unlocked-category count before the referral, used as the baseline for the +1 below.
        int unlocked = TheoryDatabase.countUnlockedCategories(new TheoryDatabase(app(), true).getReadableDatabase(), true);

        // a signed-in friend opens the link
        FirebaseAuth.getInstance().signInWithEmailAndPassword("friend@example.com", "");
        ActivityController<MainActivity> friendApp =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        ShadowLooper.idleMainLooper();
        friendApp.pause().stop();
        // Handling the link leaves no referrer_uid behind in the preferences.
        assertFalse(prefs().contains("referrer_uid"));

        // the inviter's next sync
        FirebaseAuth.getInstance().signInWithEmailAndPassword("user@example.com", "");
        // Signing back in restores the same uid, so the referral is credited to the inviter.
        assertEquals(inviter, FirebaseAuth.getInstance().getCurrentUser().getUid());
        startApp();
        // The inviter's start-up sync picks up one referral and unlocks exactly one more category.
        assertEquals(1, prefs().getLong("referral_count", 0));
        assertEquals(unlocked + 1,
                TheoryDatabase.countUnlockedCategories(new TheoryDatabase(app(), true).getReadableDatabase(), true));
    }

    @Test
    public void signInFromSettingsShowsTheAccountRows() throws Exception {
        // Setup signed the user out, so the account screen opens in its signed-out state.
        MainActivity main = startApp().get();
        ActivityController<AccountStatusActivity> controller = openAccountScreen(main);
        AccountStatusActivity account = controller.get();
        assertTrue(shown(account, R.id.sign_in_layout));
        assertFalse(shown(account, R.id.user_layout));
        assertFalse(shown(account, R.id.sign_out_layout));

        account.findViewById(R.id.sign_in_layout).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(account).getNextStartedActivityForResult();
        // 3004 is the request code the account screen uses for sign-in.
        assertEquals(3004, signIn.requestCode);
        // The account screen is paused while sign-in runs, as it would be in front of another
        // activity.
        controller.pause();
        KickoffActivity kickoff = Robolectric.buildActivity(KickoffActivity.class, new Intent(signIn.intent)).setup().get();
        // The result from KickoffActivity is passed back by hand; resume and idle then let the
        // account screen handle it.
        shadowOf(account).receiveResult(signIn.intent, shadowOf(kickoff).getResultCode(), shadowOf(kickoff).getResultIntent());
        controller.resume();
        ShadowLooper.idleMainLooper();

        // 3004 handled: the verification e-mail went out (the stand-in counts it as followed)
        assertEquals("Verification email sent", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(account, R.id.sign_in_layout));
        assertEquals("user", text(account, R.id.user_textview));
        assertEquals("user@example.com", text(account, R.id.email_textview));
        assertEquals(account.getString(R.string.sync_is_working_correctly), text(account, R.id.sync_info_textview));
        // After verification is sent, the resend row is hidden.
        assertFalse(shown(account, R.id.resend_verification_email_layout));
        assertTrue(shown(account, R.id.sync_now_layout));
        assertTrue(shown(account, R.id.sign_out_layout));
        AppStartTest.screenshot(account, "account-signed-in.png");

        // A long click on the account label opens a screen that shows the current uid in an
        // editable field.
        account.findViewById(R.id.account_textview).performLongClick();
        Intent intent = shadowOf(account).getNextStartedActivity();
        UserIdActivity userId = Robolectric.buildActivity(UserIdActivity.class, intent).setup().get();
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                ((EditText) userId.findViewById(R.id.user_id_edittext)).getText().toString());
    }

    @Test
    public void verifiedSignOutPushesThenClearsLocalProgress() throws Exception {
        Robolectric.buildActivity(KickoffActivity.class).setup();
        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification();
        // The app starts before any progress exists, so the uploads checked below come from the
        // sign-out path.
        MainActivity main = startApp().get();
        TheoryDatabase db = new TheoryDatabase(app(), true);
        makeProgress(db);
        // The uid is kept because, after sign-out, getCurrentUser is null and userPath can no
        // longer be used.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        AccountStatusActivity account = openAccountScreen(main).get();

        account.findViewById(R.id.sign_out_layout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // pushed before the wipe
        assertEquals(2, FirebaseFirestore.getInstance()
                .collection("users/" + uid + "/apps/ttUK/FlagInfo").get().getResult().getDocuments().size());
        assertEquals(1, FirebaseFirestore.getInstance()
                .collection("users/" + uid + "/apps/ttUK/TestLogs").get().getResult().getDocuments().size());
        // Four separators and no rows: flags, test logs, answer logs and streaks were all wiped
        // locally.
        assertEquals("--\n--\n--\n--\n", progress(db));
        // The sharing link is removed together with the account.
        assertFalse(prefs().contains("sharing_url"));
    }
}
