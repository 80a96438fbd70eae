/*
 * Robolectric tests of the guided tutorial. watchFromOnboarding gets the intent onboarding's watch
 * row starts and MainActivity is built from it; step then checks the TutorialOverlay's title
 * prefix and visible Skip button, taps the centre of the overlay's target view with a synthetic
 * down/up pair, and advances the looper two seconds. next builds whichever activity the previous
 * one started, so the full walk passes through test options, questions, results and review, then
 * returns to the main screen for the part stored in app_settings. Other tests cover a rebuild
 * while the next step is still posted, Skip at the first step, and the shield that blocks taps
 * between steps and Back during a step.
 */
package com.lanrizo.theorytest.startscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanrizo.theorytest.AppStartTest;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialOverlay;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.practice.TestOptionsActivity;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.questions.QuestionsReviewActivity;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.startscreen.onboarding.OnboardingActivity;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The guided tutorial from onboarding's "watch" across practice, test options, questions, results and review. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTutorialTest {

    /**
     * Two seconds lets delayed step posts and their animations run.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** The overlay now on the activity's screen, or null. */
    static TutorialOverlay overlay(Activity activity) {
        // Scans from the last child so the topmost overlay is found; null when no overlay is on
        // screen.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof TutorialOverlay) {
                return (TutorialOverlay) content.getChildAt(i);
            }
        }
        return null;
    }

    /** Checks the step's text, taps the middle of the view the overlay leaves clear, and lets the next step come. */
    private static void step(Activity activity, String text) throws Exception {
        tapTarget(activity, text);
        idle();
    }

    private static void tapTarget(Activity activity, String text) throws Exception {
        TutorialOverlay overlay = overlay(activity);
        assertNotNull("no overlay for: " + text, overlay);
        String title = ((TextView) overlay.findViewById(R.id.fscv_title)).getText().toString();
        assertTrue(title, title.startsWith(text));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.fscv_skip_button).getVisibility());
        // target is private, so reflection reads the view this step points at; with no target the
        // tap lands at (5, 5), near the top-left corner.
        Field targetField = TutorialOverlay.class.getDeclaredField("target");
        targetField.setAccessible(true);
        View target = (View) targetField.get(overlay);
        float x = 5, y = 5;
        if (target != null) {
            int[] location = new int[2];
            target.getLocationOnScreen(location);
            // Screen coordinates of the target's centre, e.g. a view at (100, 200) sized 80x40 is
            // tapped at (140, 220).
            x = location[0] + target.getWidth() / 2f;
            y = location[1] + target.getHeight() / 2f;
        }
        tap(overlay, x, y);
    }

    private static void tap(View view, float x, float y) {
        // Down and up at the same point 50 ms apart make a short tap; the overlay gets both events
        // directly.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static MainActivity startTutorial() {
        // A fresh main screen in tutorial mode, idled so the first step is showing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, watchFromOnboarding()).setup().get();
        idle();
        return main;
    }

    private static Intent watchFromOnboarding() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ((ViewPager) onboarding.findViewById(R.id.onboarding_viewpager)).setCurrentItem(3, false);
        ShadowLooper.idleMainLooper();
        onboarding.findViewById(R.id.watch_tutorial_textview).performClick();
        return shadowOf(onboarding).getNextStartedActivity();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Fails unless the previous activity started the expected class; building from that intent
        // carries its extras over.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void tappingEachTargetWalksTheWholeTutorial() throws Exception {
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class, watchFromOnboarding()).setup();
        MainActivity main = mainController.get();
        idle();
        // The shield covering the main screen is shown while the tutorial runs.
        View shield = main.findViewById(R.id.prevent_unnecessary_clicking_while_tutorial);
        assertEquals(View.VISIBLE, shield.getVisibility());
        step(main, "Welcome!");
        step(main, "In Practice mode");
        step(main, "Tap this topic");
        step(main, "Now tap the Next button");
        // Once Next is tapped the shield goes and test options starts; pausing and stopping main
        // matches it being covered.
        assertEquals(View.GONE, shield.getVisibility());
        mainController.pause().stop();

        TestOptionsActivity options = next(main, TestOptionsActivity.class);
        step(options, "Test Options");
        step(options, "Default settings");

        QuestionsActivity questions = next(options, QuestionsActivity.class);
        step(questions, "We'll answer this question together");
        step(questions, "Tap this answer");
        step(questions, "Well done! Tap this button to flag");
        step(questions, "If we wanted to read");
        step(questions, "For now let's move on");
        step(questions, "Practice test is great");

        ResultsActivity results = next(questions, ResultsActivity.class);
        step(results, "In Practice test only attempted");
        step(results, "Tap the question to review it");
        // Tapping a question starts the review screen for a result, checked by its request code.
        ShadowActivity.IntentForResult reviewIntent = shadowOf(results).getNextStartedActivityForResult();
        assertEquals(5018, reviewIntent.requestCode);
        QuestionsReviewActivity review = Robolectric.buildActivity(QuestionsReviewActivity.class, reviewIntent.intent).setup().get();
        idle();
        step(review, "It's easy to review");
        // Review's one step finishes it, and its result code is handed back to results by hand.
        assertTrue(review.isFinishing());
        shadowOf(results).receiveResult(reviewIntent.intent, shadowOf(review).getResultCode(), null);
        idle();
        step(results, "These filters");
        step(results, "We are almost done");
        assertTrue(results.isFinishing());
        // Results leaves this value behind, which the main screen reads to run the tutorial's
        // second part.
        assertEquals("practice_tutorial_second_part", main.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("tutorial_mode", null));

        // Returning to main as Android would after results closes brings the shield back.
        mainController.restart().start().resume();
        idle();
        assertEquals(View.VISIBLE, shield.getVisibility());
        step(main, "Questions you flag");
        step(main, "The diagram reaches 100%");
        step(main, "Search lets you find");
        step(main, "Tap this button to open a menu");
        // The menu step opens the drawer, which only slides when stepped by hand.
        StartDrawerTest.settleDrawer(main);
        AppStartTest.screenshot(main, "jstart_tutorial_drawer_row.png");
        step(main, "Personal Trainer is almost identical");
        step(main, "Mock Test mimicks");
        step(main, "Highway Code is bundled");
        step(main, "That's it!");
        // At the end the overlay and shield are gone and the tutorial_mode value is removed.
        assertNull(overlay(main));
        assertEquals(View.GONE, shield.getVisibility());
        assertNull(main.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("tutorial_mode", null));
    }

    @Test
    public void rotatingRightAfterTheTopicTapDoesNotCrash() throws Exception {
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class, watchFromOnboarding()).setup();
        idle();
        step(mainController.get(), "Welcome!");
        step(mainController.get(), "In Practice mode");
        tapTarget(mainController.get(), "Tap this topic");
        // the next step is still a delayed post when the screen is rebuilt
        mainController.recreate();
        idle();
        // The rebuilt activity runs the posted step without finishing.
        assertFalse(mainController.get().isFinishing());
    }

    @Test
    public void skipAtTheFirstStepEndsTheTutorial() throws Exception {
        // Settings -> Tutorial restarts the main screen in tutorial mode.
        MainActivity settings = StartDrawerTest.laterRun().get();
        // The settings tutorial row finishes this activity and starts a new MainActivity, picked
        // up by next.
        StartDrawerTest.select(settings, R.id.settings_item);
        settings.findViewById(R.id.tutorial_linearlayout).performClick();
        assertTrue(settings.isFinishing());
        MainActivity main = next(settings, MainActivity.class);
        AppStartTest.screenshot(main, "jstart_tutorial_overlay.png");
        // Skip at the first step removes the overlay and the shield, and afterwards tapping Next
        // shows no overlay and starts no activity.
        overlay(main).findViewById(R.id.fscv_skip_button).performClick();
        idle();
        assertNull(overlay(main));
        assertEquals(View.GONE, main.findViewById(R.id.prevent_unnecessary_clicking_while_tutorial).getVisibility());
        main.findViewById(R.id.next_framelayout).performClick();
        idle();
        assertNull(overlay(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void shieldBlocksStrayTapsAndBackEndsTheRunningStep() throws Exception {
        MainActivity main = startTutorial();
        step(main, "Welcome!");
        step(main, "In Practice mode");
        tapTarget(main, "Tap this topic");
        // 1200 ms after the topic tap the next step has not appeared yet.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        // Between two steps only the shield is over the screen: a tap on Next does nothing.
        assertNull(overlay(main));
        View next = main.findViewById(R.id.next_framelayout);
        int[] location = new int[2];
        next.getLocationOnScreen(location);
        // Dispatched to the decor view at Next's centre, so the shield, not Next, receives it.
        tap(main.getWindow().getDecorView(), location[0] + next.getWidth() / 2f, location[1] + next.getHeight() / 2f);
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        // A fresh main screen, brought to the same moment, to check Back.
        main = startTutorial();
        step(main, "Welcome!");
        step(main, "In Practice mode");
        tapTarget(main, "Tap this topic");
        // Back during a step ends the tutorial, removing overlay and shield, but leaves the
        // activity running.
        main.onBackPressed();
        idle();
        assertNull(overlay(main));
        assertEquals(View.GONE, main.findViewById(R.id.prevent_unnecessary_clicking_while_tutorial).getVisibility());
        assertTrue(!main.isFinishing());
    }
}
