/*
 * Static helpers shared by the study-mode tests. They open the main screen at a drawer item,
 * resume a screen, follow a recorded activity start, find and answer the visible question page,
 * and save screenshots. Each navigation step idles the main looper afterwards so posted and
 * delayed work runs. Layout is always forced to 1080x1920 through relayout, so views have sizes
 * before they are clicked or drawn.
 */
package com.lanrizo.theorytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.questions.ReviewSummary;
import com.lanrizo.theorytest.startscreen.MainActivity;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Steps a user takes in the study modes (mock test, case studies, personal trainer), shared by their tests. */
public final class StudySteps {

    private StudySteps() {
    }

    /** A later run (drawer already learned) of the main screen, opened at a drawer item. */
    public static ActivityController<MainActivity> startMainAt(int drawerItemId) {
        // The flag is written with commit, which is synchronous, before the activity is built, so
        // MainActivity sees it during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("navigation_drawer_learned", "true").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        NavigationView drawer = controller.get().findViewById(R.id.navigation_view);
        // Runs the menu item's action as if the user had selected it in the drawer.
        drawer.getMenu().performIdentifierAction(drawerItemId, 0);
        // Lets work posted with delays of up to one second run, then gives the new screen a size.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        relayout(controller.get());
        return controller;
    }

    /** Back on a screen after another one: pause and resume, as when the activity above it finishes. */
    public static void returnTo(ActivityController<? extends Activity> controller) {
        // Pausing and resuming runs the screen's onResume path, where returning from another
        // activity would normally be handled.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        relayout(controller.get());
    }

    public static void relayout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing intent fails with the name of the activity that was expected to start
        // something, before the class check.
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The question page the pager shows now. */
    public static QuestionFragment currentPage(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Takes the first QuestionFragment marked visible to the user, the one the pager
            // shows. If none is marked, an AssertionError is thrown.
            if (f instanceof QuestionFragment && f.getUserVisibleHint()) {
                return (QuestionFragment) f;
            }
        }
        throw new AssertionError("no current question");
    }

    public static Question questionOf(Fragment page) {
        // The page's question is the Parcelable stored under "question_arg" in its arguments.
        return page.getArguments().getParcelable("question_arg");
    }

    /** Taps as many answer rows as the question needs: the correct ones, or a wrong one among them. */
    public static Question answer(FragmentActivity a, boolean correctly) {
        QuestionFragment page = currentPage(a);
        Question question = questionOf(page);
        List<ReviewSummary> answers = question.getAnswers();
        ViewGroup rows = page.getView().findViewById(R.id.answers_container);
        // The number of taps is the number of correct answers, whether the question is answered
        // right or wrong.
        int needed = 0;
        for (ReviewSummary s : answers) {
            if (s.isCorrect()) {
                needed++;
            }
        }
        // correctly: every correct row; otherwise the first wrong row and one correct row fewer
        List<Integer> taps = new java.util.ArrayList<>();
        // Example: answers C,W,C,W with correctly false give needed 2. This loop adds 1, then the
        // next loop adds 0 and stops at two taps. With correctly true the taps are 0 and 2. With
        // no wrong answer, this loop adds nothing and every correct row is tapped.
        for (int i = 0; i < answers.size(); i++) {
            if (!correctly && !answers.get(i).isCorrect()) {
                taps.add(i);
                break;
            }
        }
        for (int i = 0; i < answers.size() && taps.size() < needed; i++) {
            if (answers.get(i).isCorrect()) {
                taps.add(i);
            }
        }
        for (int i : taps) {
            // Answer i is child 2*i, so the container holds another child after each answer row.
            rows.getChildAt(2 * i).performClick();
        }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return question;
    }

    /** The activity with a dialog drawn over its middle, as the user sees both. */
    public static void screenshotWithDialog(Activity activity, android.app.Dialog dialog, String name) throws Exception {
        relayout(activity);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        activity.getWindow().getDecorView().draw(canvas);
        // Semi-transparent black over the activity, like the dim behind a dialog.
        canvas.drawColor(0x99000000);
        View box = dialog.getWindow().getDecorView();
        // The dialog is exactly 960 wide and at most 1800 tall, then laid out at its measured
        // height.
        box.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.AT_MOST));
        box.layout(0, 0, 960, box.getMeasuredHeight());
        // Centres the dialog: (1080-960)/2 gives 60 across. For a 600-pixel dialog the top is
        // (1920-600)/2 = 660.
        canvas.translate(60, (1920 - box.getMeasuredHeight()) / 2f);
        box.draw(canvas);
        java.io.File dir = new java.io.File("target/screenshots");
        dir.mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dir, name))) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
