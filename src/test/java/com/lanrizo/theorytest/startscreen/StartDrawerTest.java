/*
 * Robolectric tests of the main screen on a run after onboarding. laterRun stores the
 * drawer-learned flag in the app_settings preferences before building MainActivity, so each test
 * starts on Practice without the tutorial. select drives a NavigationView menu item, then
 * settleDrawer pumps the main looper while stepping the drawer's scroller by hand. The tests cover
 * each drawer screen's fragment and toolbar title, Back walking the stack in reverse, the
 * other-platforms email rows, the dialogs three menu items open, theme and night-mode recreation,
 * and a dialog shown when a package with the fuller version's name is installed. StartTutorialTest
 * reuses laterRun, select and settleDrawer.
 */
package com.lanrizo.theorytest.startscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.lanrizo.theorytest.AppStartTest;
import com.lanrizo.theorytest.case_studies.CaseStudiesStartFragment;
import com.lanrizo.theorytest.mocktest.StartMockTestFragment;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.personaltrainer.PersonalTrainerFragment;
import com.lanrizo.theorytest.practice.PracticeStartFragment;
import com.lanrizo.theorytest.startscreen.settings.OverallSettingsFragment;
import com.lanrizo.theorytest.videos.HptFragment;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen on a later run: the drawer's screens and Back, its dialogs, themes and night mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDrawerTest {

    /**
     * Builds the main screen as on any run after the first: the flag must be in preferences before
     * setup, and commit writes it synchronously so it is stored by the time the activity starts.
     */
    static ActivityController<MainActivity> laterRun() {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("navigation_drawer_learned", "true").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs whatever setup posted to the main looper, so the first screen is in place when the
        // controller is returned.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static void select(MainActivity main, int itemId) {
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        // Flags 0 invoke the item as a tap would, so the NavigationView's selection handling runs
        // and the drawer may start closing.
        navigation.getMenu().performIdentifierAction(itemId, 0);
        settleDrawer(main);
    }

    /** Runs the drawer's slide to its end: it moves on drawn frames, which nothing draws here. */
    static void settleDrawer(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.navigation_drawer);
        // Forty rounds of 20 ms move the clock 800 ms in all; each computeScroll call steps the
        // drawer's scroller as a drawn frame would.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    /** The drawer button at the start of the toolbar. */
    static View navigationButton(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Toolbar holds its navigation icon as an ImageButton child, and the first one found is
        // taken; a toolbar with none fails the test.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no drawer button");
    }

    private static void assertScreen(MainActivity main, Class<?> fragmentClass, String title) {
        // The fragment now in the container; isInstance below also accepts a subclass, and the
        // failure message names the class actually shown.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown.getClass().getName(), fragmentClass.isInstance(shown));
        assertEquals(title, ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void drawerShowsEachScreenAndBackWalksTheBackStack() throws Exception {
        MainActivity main = laterRun().get();
        assertScreen(main, PracticeStartFragment.class, "Practice");
        navigationButton(main).performClick();
        settleDrawer(main);
        // 3 is the value of Gravity.LEFT, so this checks the left-side drawer finished opening.
        assertTrue(((DrawerLayout) main.findViewById(R.id.navigation_drawer)).isDrawerOpen(3));
        AppStartTest.screenshot(main, "jstart_main_drawer.png");
        AppStartTest.screenshot(main, "jstart_main_drawer.png");

        // Each row pairs a menu item id with the fragment class and toolbar title it must show.
        Object[][] screens = {
                {R.id.personal_trainer_item, PersonalTrainerFragment.class, "Personal trainer"},
                {R.id.mock_test_item, StartMockTestFragment.class, "Mock Test"},
                {R.id.case_studies_item, CaseStudiesStartFragment.class, "Case Studies"},
                {R.id.hpt_item, HptFragment.class, "Hazard Perception"},
                {R.id.other_platforms_item, OtherPlatformsFragment.class, "Other platforms"},
                {R.id.settings_item, OverallSettingsFragment.class, "Settings"},
        };
        for (Object[] screen : screens) {
            select(main, (Integer) screen[0]);
            assertScreen(main, (Class<?>) screen[1], (String) screen[2]);
        }
        // After the loop Settings, the last row, is on screen, so Back starts at index length - 2;
        // with six rows i runs 4 down to 0, five Backs, each expecting the previous row's screen.
        for (int i = screens.length - 2; i >= 0; i--) {
            main.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertScreen(main, (Class<?>) screens[i][1], (String) screens[i][2]);
        }
        // One more Back leaves Personal trainer for Practice, the screen shown before any drawer
        // use; the Back after that has nothing left to pop and finishes the activity.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertScreen(main, PracticeStartFragment.class, "Practice");
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void otherPlatformsRowsComposeTheirEmails() {
        MainActivity main = laterRun().get();
        // Registers one activity for a mailto SENDTO intent, so a package-manager lookup for an
        // email intent finds a client.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        ResolveInfo client = new ResolveInfo();
        client.activityInfo = new android.content.pm.ActivityInfo();
        client.activityInfo.packageName = "mail.client";
        client.activityInfo.name = "mail.client.Compose";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(mail, client);
        select(main, R.id.other_platforms_item);

        // Rows and subjects are paired by index: clicking rows[i] must compose an email with
        // subjects[i].
        int[] rows = {R.id.theory_test_app_linearlayout, R.id.theory_test_and_hpt_app_linearlayout,
                R.id.highway_code_app_linearlayout, R.id.hpt_app_linearlayout};
        String[] subjects = {"Theory Test app", "Theory Test and HPT app", "Highway Code app", "Hazard Perception app"};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // Each click starts a chooser; getNextStartedActivity takes intents in order, so each
            // row's chooser is read before the next row is clicked, and the email sits in its
            // EXTRA_INTENT.
            Intent chooser = shadowOf(main).getNextStartedActivity();
            Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, email.getAction());
            assertEquals("mailto", email.getData().getScheme());
            assertEquals(subjects[i], email.getStringExtra(Intent.EXTRA_SUBJECT));
            assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Google Play"));
        }
    }

    @Test
    public void questionBankAndHighwayCodeDialogsShow() {
        MainActivity main = laterRun().get();
        select(main, R.id.question_bank_item);
        // The question bank picker is a DialogFragment found by its tag once select has idled the
        // looper.
        Fragment bank = main.getSupportFragmentManager().findFragmentByTag("choose_question_bank_dialog_fragment");
        assertNotNull(bank);
        Dialog bankDialog = ((androidx.fragment.app.DialogFragment) bank).getDialog();
        assertTrue(bankDialog.isShowing());
        assertNotNull(bankDialog.findViewById(R.id.primary_bank_textview));
        bankDialog.dismiss();

        select(main, R.id.highway_code_item);
        // The Highway Code dialog has no fragment tag to look up, so the dialog Robolectric last
        // saw shown is used instead.
        Dialog highwayCode = ShadowDialog.getLatestDialog();
        assertTrue(highwayCode.isShowing());
        assertTrue(highwayCode instanceof AlertDialog);
        highwayCode.dismiss();

        select(main, R.id.unlock_item);
        Fragment unlock = main.getSupportFragmentManager().findFragmentByTag("bottom_sheet_unlock_container");
        // Unlock opens a bottom sheet DialogFragment under its own tag, whose dialog must be
        // showing.
        assertTrue(((androidx.fragment.app.DialogFragment) unlock).getDialog().isShowing());
    }

    /**
     * resolveRefs true follows a reference to a color resource, so value.data holds the color
     * itself.
     */
    private static int primaryColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /**
     * Resolves colorPrimary in a bare context carrying only the given style, giving the value the
     * activity's theme must match.
     */
    private static int primaryColorOf(int style) {
        return primaryColor(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), style));
    }

    @Test
    public void themeCircleAndNightModeRecreateTheScreen() throws Exception {
        ActivityController<MainActivity> controller = laterRun();
        MainActivity main = controller.get();
        assertEquals(primaryColorOf(R.style.BaseAppTheme), primaryColor(main));
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        View circles = navigation.getMenu().findItem(R.id.choose_theme_item).getActionView();
        Set<Integer> circleColors = new HashSet<>();
        // A set keeps one entry per color, so size 4 below proves the four circles' fills all
        // differ.
        for (int id : new int[]{R.id.white_circle, R.id.yellow_circle, R.id.blue_circle, R.id.pink_circle}) {
            circleColors.add(((GradientDrawable) circles.findViewById(id).getBackground()).getColor().getDefaultColor());
        }
        assertEquals(4, circleColors.size());
        // The tap stores the theme and rebuilds the activity; controller.get() then returns the
        // new instance, hence assertNotSame.
        circles.findViewById(R.id.pink_circle_framelayout).performClick();
        ShadowLooper.idleMainLooper();
        MainActivity pink = controller.get();
        assertNotSame(main, pink);
        assertEquals(primaryColorOf(R.style.PinkAppTheme), primaryColor(pink));
        // The old activity still reads the same app_settings file; 4 is the value stored once the
        // pink circle is chosen.
        assertEquals(4, main.getSharedPreferences("app_settings", 0).getInt("selected_theme", 0));

        // Toggling night mode rebuilds the activity again, and the rebuilt drawer's switch must
        // show it as on.
        select(pink, R.id.night_mode_item);
        MainActivity dark = controller.get();
        assertNotSame(pink, dark);
        assertTrue(main.getSharedPreferences("app_settings", 0).getBoolean("night_mode_is_on", false));
        assertTrue(((SwitchCompat) ((NavigationView) dark.findViewById(R.id.navigation_view)).getMenu()
                .findItem(R.id.night_mode_item).getActionView()).isChecked());
        assertEquals(primaryColorOf(R.style.DarkTheme), primaryColor(dark));
        // Without this, the dark check would also pass if the dark and pink styles shared their
        // primary color.
        assertTrue(primaryColorOf(R.style.DarkTheme) != primaryColorOf(R.style.PinkAppTheme));
        AppStartTest.screenshot(dark, "jstart_main_dark.png");
    }

    @Test
    public void laterRunOffersTheFullerVersionWhenItIsInstalled() {
        // The package must be installed before laterRun, so the start sees it; the shown dialog's
        // message is checked against the string resource.
        PackageInfo full = new PackageInfo();
        full.packageName = "com.lanrizo.theorytest.pcv.full";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(full);
        laterRun();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fuller_version_is_installed_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
