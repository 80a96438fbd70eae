/*
 * Drives the app's settings screen under Robolectric: MainActivity is started with the drawer hint
 * already marked learned, settings is opened from the navigation drawer, and each row is then
 * exercised in turn. The helpers click views or dialog buttons and idle the main looper
 * afterwards, so posted work finishes before any assertion runs. follow() consumes the next
 * started intent, checks its target and builds that activity from it. Results are read back from
 * the "app_settings" preferences, the SQLite database and shadow state such as the latest dialog,
 * the last text-to-speech engine and started intents. Each test signs out of FirebaseAuth
 * afterwards so a sign-in does not carry into the next test.
 */
package com.lanrizo.theorytest.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.firebase.ui.auth.KickoffActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.lanrizo.theorytest.AppStartTest;
import com.lanrizo.theorytest.StudySteps;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.questions.ReviewSummary;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.settings.OverallSettingsFragment;
import com.lanrizo.theorytest.startscreen.settings.PrivacyPolicySettingsActivity;
import com.lanrizo.theorytest.startscreen.settings.PrivacyPolicyTextActivity;
import com.lanrizo.theorytest.startscreen.settings.VoiceOverSettingsActivity;
import com.zendesk.sdk.support.SupportActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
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
import org.robolectric.shadows.ShadowTextToSpeech;

/** The settings screen, reached from the app's start (drawer -> settings), row by row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * Kept after openSettings so tests can pause and resume MainActivity, which makes its settings
     * rows re-read stored values.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Read through the application context, so the test sees the same values whichever activity
     * wrote them.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    private void openSettings() {
        // commit() writes synchronously, so the flag is stored before setup() creates MainActivity
        // and reads it.
        prefs().edit().putString("navigation_drawer_learned", "true").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        drawerItem(R.id.settings_item);
    }

    /**
     * performIdentifierAction runs the menu's selection handler as a tap would; idling then runs
     * the fragment work it posted.
     */
    private void drawerItem(int id) {
        NavigationView navigationView = main.findViewById(R.id.navigation_view);
        navigationView.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * getButton exists only on the dialog subclasses, so both the AppCompat and the platform
     * AlertDialog are handled; the date and time pickers extend the platform one. Any other dialog
     * type fails the cast.
     */
    private static void clickButton(Dialog dialog, int which) {
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks a different start.
     * Building with that intent passes its extras to the new activity, which then runs its full
     * lifecycle.
     */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * longForQuery returns the first column of the first row, which fits the COUNT(*) queries used
     * here.
     */
    private static long count(SQLiteDatabase db, String sql) {
        return DatabaseUtils.longForQuery(db, sql, null);
    }

    /** The engine the screen made reports a successful start (the shadow leaves that to the test). */
    private static TextToSpeech engineReady() {
        // The shadow never calls onInit itself. Calling it with SUCCESS runs the screen's language
        // and rate setup. Because this takes the most recently created engine, it must be called
        // right after the screen that creates one.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        return tts;
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void testDateIsSavedAndShownInTheRow() throws Exception {
        openSettings();
        // The settings row opened from the drawer puts OverallSettingsFragment in the container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof OverallSettingsFragment);
        AppStartTest.screenshot(main, "settings-screen.png");

        click(R.id.test_date_layout);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 0 is January; the stored month of 0 below shows
        // that the raw index is what gets saved.
        datePicker.updateDate(2027, 0, 15);
        clickButton(datePicker, DialogInterface.BUTTON_POSITIVE);
        // The time picker appears only once the date is confirmed, so the latest dialog is now the
        // time picker.
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(14, 30);
        clickButton(timePicker, DialogInterface.BUTTON_POSITIVE);

        assertEquals(2027, prefs().getInt("test_date_year", -1));
        assertEquals(0, prefs().getInt("test_date_month", -1));
        assertEquals(15, prefs().getInt("test_date_day_of_month", -1));
        assertEquals(14, prefs().getInt("test_date_hour_of_day", -1));
        assertEquals(30, prefs().getInt("test_date_minute", -1));
        // The row shows the day, the short month name and the year.
        assertEquals("15 Jan 2027", ((TextView) main.findViewById(R.id.test_date_textview)).getText().toString());
        AppStartTest.screenshot(main, "settings-screen-date.png");
    }

    @Test
    public void voiceOverSettingsAreSavedAndUsedWhenAQuestionIsRead() throws Exception {
        // Only these two accents are registered as available; after the engine starts, GB is the
        // one saved.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "IE"));
        openSettings();
        click(R.id.voice_over_layout);
        VoiceOverSettingsActivity voiceOver = follow(main, VoiceOverSettingsActivity.class);

        // Turning the switch on saves the flag and starts an engine data check for a result.
        voiceOver.findViewById(R.id.voice_over_switch).performClick();
        assertTrue(prefs().getBoolean("voice_over_enabled", false));
        ShadowActivity.IntentForResult check = shadowOf(voiceOver).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        assertEquals(555, check.requestCode);
        // Answering the check with CHECK_VOICE_DATA_PASS lets the screen go on to create its
        // TextToSpeech.
        shadowOf(voiceOver).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        engineReady();
        assertEquals("GB", prefs().getString("chosen_accent", ""));

        SeekBar rate = voiceOver.findViewById(R.id.speech_rate_seekbar);
        // A single key step to the right makes the stored rate 1.5.
        rate.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1.5f, prefs().getFloat("chosen_speech_rate", 0), 0);

        voiceOver.findViewById(R.id.english_accent_linearlayout).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment accents = (DialogFragment) voiceOver.getSupportFragmentManager()
                .findFragmentByTag("chooseEnglishAccentDialogFragment");
        // Picking a radio button in the dialog saves its code and updates the accent row's text.
        accents.getDialog().findViewById(R.id.ireland_radiobutton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("IE", prefs().getString("chosen_accent", ""));
        assertEquals("Ireland", ((TextView) voiceOver.findViewById(R.id.chosen_english_accent_textview)).getText().toString());
        AppStartTest.screenshot(voiceOver, "settings-voice-over.png");

        // Resuming MainActivity refreshes the voice-over row from the saved flag.
        controller.pause().resume();
        assertEquals("ON", ((TextView) main.findViewById(R.id.voice_over_enabled_textview)).getText().toString());

        // a quick test from the practice screen reads its first question aloud
        drawerItem(R.id.practice_item);
        // Next opens a dialog; its positive button starts QuestionsActivity, which builds its own
        // engine from the saved settings.
        click(R.id.next_framelayout);
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        QuestionsActivity quick = follow(main, QuestionsActivity.class);
        TextToSpeech tts = engineReady();
        assertEquals(new Locale("en", "IE"), shadowOf(tts).getCurrentLanguage());
        // The rate is read from the private mParams bundle through reflection. TextToSpeech stores
        // the rate times 100, so the saved 1.5 shows up as 150.
        Field params = TextToSpeech.class.getDeclaredField("mParams");
        params.setAccessible(true);
        assertEquals(150, ((Bundle) params.get(tts)).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        // what is read is the question shown, with every answer that has text
        Question shown = StudySteps.questionOf(StudySteps.currentPage(quick));
        String spoken = shadowOf(tts).getLastSpokenText();
        assertNotNull(spoken);
        assertTrue(spoken, spoken.startsWith(shown.getQuestionText()));
        // An answer with empty text may be missing from the spoken text; every other answer must
        // appear in it.
        for (ReviewSummary answer : shown.getAnswers()) {
            assertTrue(spoken, TextUtils.isEmpty(answer.getText()) || spoken.contains(answer.getText()));
        }
    }

    @Test
    public void accentRowOpensWhenNoAccentIsSupported() {
        // With voice over already on, the screen starts the data check without the switch being
        // clicked. No languages are registered here, so the saved accent becomes "no accent".
        prefs().edit().putBoolean("voice_over_enabled", true).commit();
        openSettings();
        click(R.id.voice_over_layout);
        VoiceOverSettingsActivity voiceOver = follow(main, VoiceOverSettingsActivity.class);
        ShadowActivity.IntentForResult check = shadowOf(voiceOver).getNextStartedActivityForResult();
        shadowOf(voiceOver).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        engineReady();
        assertEquals("no accent", prefs().getString("chosen_accent", ""));

        voiceOver.findViewById(R.id.english_accent_linearlayout).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment accents = (DialogFragment) voiceOver.getSupportFragmentManager()
                .findFragmentByTag("chooseEnglishAccentDialogFragment");
        // Even with no supported accent, the accent dialog still opens.
        assertTrue(accents.getDialog().isShowing());
    }

    @Test
    public void resetStatisticsClearsLogsAndStreaksAndClearFlagsClearsFlags() {
        openSettings();
        TheoryDatabase theoryDatabase = new TheoryDatabase(main, true);
        SQLiteDatabase db = theoryDatabase.getWritableDatabase();
        // One test log and one answer log are seeded, and one question gets a streak and a flag,
        // so the effects of each reset can be seen.
        theoryDatabase.insertTestLog(1000L, 60L, false, 0.9, false);
        Map<String, Object> answers = new HashMap<>();
        String acceptedId = DatabaseUtils.stringForQuery(db, "SELECT accepted_id FROM questions LIMIT 1", null);
        answers.put(acceptedId, 1);
        theoryDatabase.insertAnswerLogs(answers, 1000L);
        db.execSQL("UPDATE questions SET last_correct_attempts=3, is_flagged=1 WHERE accepted_id=?", new Object[] {acceptedId});

        click(R.id.reset_statistics_textview);
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(db, "SELECT COUNT(*) FROM test_logs"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM questions_logs_v2"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM questions WHERE last_correct_attempts<>0"));
        assertTrue(prefs().getLong("statistics_last_reset_time", 0) > 0);
        // Resetting statistics leaves flags untouched, so the one flagged question remains.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM questions WHERE is_flagged<>0"));

        click(R.id.clear_all_flags_textview);
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Clearing flags stores its own reset time and marks the settings as needing upload.
        assertEquals(0, count(db, "SELECT COUNT(*) FROM questions WHERE is_flagged<>0"));
        assertTrue(prefs().getLong("flags_last_reset_time", 0) > 0);
        assertTrue(prefs().getBoolean("app_settings_need_upload", false));
    }

    @Test
    public void privacyDialogAfterAChange() throws Exception {
        openSettings();
        click(R.id.privacy_center_linearlayout);
        PrivacyPolicySettingsActivity privacy = follow(main, PrivacyPolicySettingsActivity.class);
        // Switching these off writes only the "new_value" keys; the "current_value" keys change
        // once MainActivity resumes.
        privacy.findViewById(R.id.analytics_switch).performClick();
        privacy.findViewById(R.id.crash_reports_switch).performClick();
        assertFalse(prefs().getBoolean("analytics_enabled_new_value", true));
        assertFalse(prefs().getBoolean("crash_reports_enabled_new_value", true));
        ShadowLooper.idleMainLooper();
        AppStartTest.screenshot(privacy, "settings-privacy-center.png");

        privacy.findViewById(R.id.privacy_policy_layout).performClick();
        PrivacyPolicyTextActivity policy = follow(privacy, PrivacyPolicyTextActivity.class);
        WebView webView = policy.findViewById(R.id.privacy_policy_webview);
        // The policy loads from a bundled asset; open() throws IOException if the file is not in
        // the assets.
        assertEquals("file:///android_asset/privacy.html", shadowOf(webView).getLastLoadedUrl());
        policy.getAssets().open("privacy.html").close();

        // Resuming MainActivity after a privacy change shows a dialog and copies the new values
        // into the "current_value" keys.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(prefs().getBoolean("analytics_enabled_current_value", true));
        assertFalse(prefs().getBoolean("crash_reports_enabled_current_value", true));
        // The neutral button closes the dialog.
        clickButton(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void storeTutorialHelpCenterAndSocialRows() throws Exception {
        openSettings();
        String store = "market://details?id=" + main.getPackageName();
        String publisher = "market://search?q=pub:Example Publisher";
        // Each store URI gets a resolver so that these ACTION_VIEW intents resolve in the shadow
        // package manager.
        for (String uri : new String[] {store, publisher}) {
            ResolveInfo storeApp = new ResolveInfo();
            storeApp.activityInfo = new ActivityInfo();
            storeApp.activityInfo.packageName = "com.android.vending";
            storeApp.activityInfo.name = "Store";
            shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), storeApp);
        }
        click(R.id.rate_linearlayout);
        assertEquals(store, shadowOf(main).getNextStartedActivity().getDataString());
        click(R.id.view_our_other_apps_linearlayout);
        assertEquals(publisher, shadowOf(main).getNextStartedActivity().getDataString());
        click(R.id.instagram_linearlayout);
        // This row's intent targets an app package rather than a web link.
        assertEquals("com.instagram.android", shadowOf(main).getNextStartedActivity().getPackage());

        SQLiteDatabase db = new TheoryDatabase(main, true).getWritableDatabase();
        // The count is taken before the click so that exactly one more unlocked category can be
        // checked afterwards.
        int unlocked = TheoryDatabase.countUnlockedCategories(db, true);
        click(R.id.like_us_on_facebook_linearlayout);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/"));
        assertTrue(prefs().getBoolean("like_us_on_facebook_done", false));
        assertEquals(unlocked + 1, TheoryDatabase.countUnlockedCategories(db, true));

        click(R.id.help_center_linearlayout);
        SupportActivity support = follow(main, SupportActivity.class);
        AppStartTest.screenshot(support, "settings-help-center.png");
        // The support screen's text includes the package name and an Android version line, each
        // under the numeric key shown.
        assertTrue(textOf(support).contains("360000011493: " + main.getPackageName()));
        assertTrue(textOf(support).contains("360000008814: Android version: "));

        click(R.id.tutorial_linearlayout);
        // The tutorial row finishes MainActivity and restarts it with tutorial_mode set; building
        // that intent checks the tutorial start runs.
        assertTrue(main.isFinishing());
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertTrue(tutorial.getBooleanExtra("tutorial_mode", false));
        Robolectric.buildActivity(MainActivity.class, tutorial).setup();
    }

    /**
     * Assumes the content view's first child is a container whose first child is the TextView; any
     * other layout fails the cast.
     */
    private static String textOf(Activity activity) {
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    @Test
    public void inviteFriendsOffersSignInThenSharesTheLink() {
        openSettings();
        click(R.id.invite_friends_linearlayout);
        // Accepting the first dialog starts sign-in for a result with request code 3004.
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3004, signIn.requestCode);
        // Building the sign-in activity from that intent leaves a current user, which the next row
        // needs.
        Robolectric.buildActivity(KickoffActivity.class, signIn.intent).setup();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        // The first click while signed in creates the link and stores it as sharing_url. The next
        // click shows the link dialog, whose neutral button copies that link to the clipboard.
        click(R.id.invite_friends_linearlayout);
        String link = prefs().getString("sharing_url", "");
        assertTrue(link.startsWith("https://link.sample-app.example/"));
        click(R.id.invite_friends_linearlayout);
        Dialog linkDialog = ShadowDialog.getLatestDialog();
        clickButton(linkDialog, DialogInterface.BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void restorePurchasesRowRunsTheRestoreFlow() {
        openSettings();
        click(R.id.restore_purchases_textview);
        // MainActivity.showSettings: with no Play Store to bind, the restore answers with its install prompt
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.install_google_play_app),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
