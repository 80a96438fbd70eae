/*
 * Robolectric tests of OnboardingActivity. The first test walks the four pager pages through the
 * test-date pickers, the sync sign-in request, the back chevron and the page dots, and ends with
 * MainActivity started in tutorial mode; the second stores the drawer-learned flag first and
 * checks that onboarding forwards at once to MainActivity without it. tap clicks a view on
 * whichever page the ViewPager holds as a child, then lets the page change settle.
 */
package com.lanrizo.theorytest.startscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.lanrizo.theorytest.AppStartTest;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.startscreen.onboarding.OnboardingActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Onboarding from the launcher to the main screen, on a fresh install and on a later run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartOnboardingTest {

    /** Taps a view of one of the pages the pager holds, and lets the page slide end. */
    private static void tap(OnboardingActivity activity, int id) {
        // ViewPager keeps only the current page and its neighbours as children, so the id is
        // looked for in each; a view on a page not yet created fails the test.
        ViewPager pager = activity.findViewById(R.id.onboarding_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View found = pager.getChildAt(i).findViewById(id);
            if (found != null) {
                found.performClick();
                // One second lets the page's slide finish before getCurrentItem or a dialog is
                // checked.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return;
            }
        }
        throw new AssertionError("no view " + id);
    }

    @Test
    public void onboardingPagesLeadToMainScreen() throws Exception {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager pager = onboarding.findViewById(R.id.onboarding_viewpager);
        View chevron = onboarding.findViewById(R.id.chevron_left_imageview);
        // The back chevron is hidden on page 0 and becomes visible from page 1 on.
        assertEquals(View.INVISIBLE, chevron.getVisibility());
        int themeColor = onboarding.getColor(R.color.onboarding_theme_color);
        // On page 0 the first dot is tinted with the onboarding theme color.
        assertEquals(themeColor, ((ImageView) onboarding.findViewById(R.id.first_circle)).getImageTintList().getDefaultColor());
        AppStartTest.screenshot(onboarding, "jstart_onboarding_0.png");

        tap(onboarding, R.id.next_textview);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, chevron.getVisibility());
        AppStartTest.screenshot(onboarding, "jstart_onboarding_1.png");

        tap(onboarding, R.id.choose_date_textview);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based; the stored month below equals the value given here, so
        // the app keeps the zero-based month unchanged.
        date.updateDate(2027, 2, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the date opens a time picker, found as the latest dialog.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SharedPreferences prefs = onboarding.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        assertEquals(2027, prefs.getInt("test_date_year", -1));
        assertEquals(2, prefs.getInt("test_date_month", -1));
        assertEquals(14, prefs.getInt("test_date_day_of_month", -1));
        assertEquals(10, prefs.getInt("test_date_hour_of_day", -1));
        assertEquals(30, prefs.getInt("test_date_minute", -1));

        // Even after a date is chosen, the later row moves on to page 2.
        tap(onboarding, R.id.set_date_later_textview);
        assertEquals(2, pager.getCurrentItem());
        AppStartTest.screenshot(onboarding, "jstart_onboarding_2.png");
        tap(onboarding, R.id.turn_sync_on_textview);
        // Turning sync on starts an activity for a result; only its request code is checked.
        ShadowActivity.IntentForResult signIn = shadowOf(onboarding).getNextStartedActivityForResult();
        assertEquals(3004, signIn.requestCode);
        tap(onboarding, R.id.set_up_sync_later_textview);
        assertEquals(3, pager.getCurrentItem());
        AppStartTest.screenshot(onboarding, "jstart_onboarding_3.png");

        // The chevron goes back one page, from 3 to 2, with the same one-second settle tap uses.
        onboarding.findViewById(R.id.chevron_left_imageview).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, pager.getCurrentItem());
        ImageView third = onboarding.findViewById(R.id.third_circle);
        ImageView fourth = onboarding.findViewById(R.id.fourth_circle);
        // Dots for the shown page and another page carry different color filters.
        assertNotEquals(third.getColorFilter(), fourth.getColorFilter());
        // Back to page 3, where the watch-tutorial row is.
        tap(onboarding, R.id.set_up_sync_later_textview);

        tap(onboarding, R.id.watch_tutorial_textview);
        // Watching the tutorial opens MainActivity with tutorial_mode set, and onboarding finishes
        // itself.
        Intent main = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("tutorial_mode", false));
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void laterRunGoesStraightToMainScreen() {
        // The flag a finished onboarding leaves, stored as the string "true" and committed before
        // the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("navigation_drawer_learned", "true").commit();
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        Intent main = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(main.getBooleanExtra("tutorial_mode", true));
        assertTrue(onboarding.isFinishing());
    }
}
