/*
 * Drives the personal trainer through the real screens under Robolectric, from the main screen to
 * the learning curve. Each test starts the main screen with the trainer selected and moves from
 * activity to activity by building whichever one the previous screen started, using the StudySteps
 * helpers. Answers given in the session are checked in a TheoryDatabase opened on the same
 * application, where streaks, test logs and answer logs are stored. Those stored values are then
 * read back as the main screen's ring, the learning curve's finish date and its graph. The goal
 * chosen in the dialog is checked in the "app_settings" preferences.
 */
package com.lanrizo.theorytest.personaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.lanrizo.theorytest.AppStartTest;
import com.lanrizo.theorytest.StudySteps;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.db.TestLogRecord;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.startscreen.MainActivity;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Personal trainer from the app's start: the ring, a session, the learning curve and the goal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalTrainerTest {

    /**
     * Reads the text of the view with this id; it throws if the view is absent or is not a
     * TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void trainerSessionAnswersChangeTheRing() throws Exception {
        // The controller is kept, not only the activity, so that after the results screen the test
        // can bring this same main screen back with returnTo and read its refreshed ring.
        ActivityController<MainActivity> mainController = StudySteps.startMainAt(R.id.personal_trainer_item);
        MainActivity main = mainController.get();
        TheoryDatabase db = new TheoryDatabase(main, true);
        // Passing null for both arguments gives the size of the whole question set, which is the
        // denominator of the ring's percentages below.
        int total = db.countQuestionsMatching(null, null);
        // Nothing has been answered yet, so the share answered once starts at 0.0%.
        assertEquals("0.0%", text(main, R.id.answered_once_textview));
        // The label puts the total on its own line between two fixed lines.
        assertEquals("in total \n" + total + "\nquestions", text(main, R.id.number_of_questions_textview));

        main.findViewById(R.id.start_textview).performClick();
        PersonalTrainerActivity trainer = StudySteps.next(main, PersonalTrainerActivity.class).get();
        Button next = trainer.findViewById(R.id.next_question_button);
        // Four pages: the first three are answered right, wrong and right (only index 1 is wrong),
        // and the fourth is skipped without an answer.
        for (int i = 0; i < 4; i++) {
            Question q = StudySteps.questionOf(StudySteps.currentPage(trainer));
            // The toolbar title is the name of the current question's topic, so it is checked on
            // every page and not just once.
            assertEquals(db.getTopicNames().get(q.getTopicIndex()),
                    ((Toolbar) trainer.findViewById(R.id.toolbar)).getTitle().toString());
            // Before an answer the button must offer Skip; upper-casing with Locale.ROOT makes the
            // check ignore the label's letter case.
            assertEquals("SKIP", next.getText().toString().toUpperCase(Locale.ROOT));
            if (i < 3) {
                StudySteps.answer(trainer, i != 1);
                // After an answer the same button reads exactly NEXT, with no case folding.
                assertEquals("NEXT", next.getText().toString());
                // each answer's streak is written at once
                assertEquals(i != 1 ? 1 : -1, db.queryQuestions("_id=" + q.getQuestionId(), null, null, null).get(0).getLastCorrectAttempts());
            }
            // On the fourth page nothing was answered, so this click is a skip.
            next.performClick();
            // The pager's move has to finish before the next pass asks which page is current.
            ShadowLooper.idleMainLooper();
        }
        // Results first asks for confirmation, and only its positive button ends the session.
        trainer.findViewById(R.id.results_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        StudySteps.next(trainer, ResultsActivity.class);
        List<TestLogRecord> logs = db.getTestLogs(null, null);
        assertEquals(1, logs.size());
        // Two right out of the three answered gives 200/3, about 66.67; the skipped fourth page is
        // not counted against it.
        assertEquals(200f / 3, logs.get(0).getResult(), 0.01f);

        StudySteps.returnTo(mainController);
        // Two questions now have a streak of 1, so the share answered once is 2 / total × 100 =
        // 200 / total percent; with 400 questions that is 0.5, shown as "0.5%".
        float once = 200f / total;
        assertEquals(String.format(Locale.US, "%.1f", once) + "%", text(main, R.id.answered_once_textview));
        // No streak went above 1, so the share answered twice stays at zero.
        assertEquals("0.0%", text(main, R.id.answered_twice_textview));
        // The ring's secondary progress is that same share cut to an int, so with fewer than 200
        // questions in total it would be 0 or more, never a fraction.
        assertEquals((int) once, ((ProgressBar) main.findViewById(R.id.ring_progressbar)).getSecondaryProgress());
        AppStartTest.screenshot(main, "jstudy_trainer_ring.png");
    }

    /** One session's answers share one time: the curve must still open (it once spun forever). */
    @Test(timeout = 120000)
    @SuppressWarnings("deprecation")
    public void learningCurveOpensAfterAFirstSession() throws Exception {
        // Robolectric's timeout only interrupts the main thread, which a busy loop never checks: stop it
        final Thread test = Thread.currentThread();
        // The watchdog sleeps for the full time limit and then stops the test thread outright,
        // which ends a loop that never checks for interruption; this call is why the test
        // suppresses deprecation warnings.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(120000);
                test.stop();
            } catch (InterruptedException finished) {
                // the test ended in time
            }
        });
        // As a daemon it cannot keep the JVM alive if the test run ends while it is still
        // sleeping.
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            MainActivity main = StudySteps.startMainAt(R.id.personal_trainer_item).get();
            main.findViewById(R.id.start_textview).performClick();
            PersonalTrainerActivity trainer = StudySteps.next(main, PersonalTrainerActivity.class).get();
            // Right, wrong, right, all saved at the end of one session, so all three answers carry
            // the same timestamp.
            for (int i = 0; i < 3; i++) {
                StudySteps.answer(trainer, i != 1);
                trainer.findViewById(R.id.next_question_button).performClick();
                ShadowLooper.idleMainLooper();
            }
            trainer.findViewById(R.id.results_button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            StudySteps.next(trainer, ResultsActivity.class);

            // The learning curve is opened from the main screen's menu, not from the results
            // screen.
            shadowOf(main).clickMenuItem(R.id.learning_curve_menu_item);
            LearningCurveActivity curve = StudySteps.next(main, LearningCurveActivity.class).get();
            StudySteps.relayout(curve);
            assertEquals("Two times in a row", text(curve, R.id.personal_goal_textview));
            // After a single session the finish date is left empty rather than given a value.
            assertEquals("", text(curve, R.id.finish_date_actual_date_textview));
            // One session is enough to hide the no-results placeholder.
            assertEquals(View.GONE, curve.findViewById(R.id.no_results_view).getVisibility());
            // Drawing into a bitmap runs the graph's drawing code, and it is that code which must
            // return before the watchdog fires.
            draw(curve.findViewById(R.id.learning_curve_graph));
            AppStartTest.screenshot(curve, "jstudy_learning_curve_first_session.png");
        } finally {
            // Interrupting the sleeping watchdog lets it exit through its catch block, so a test
            // that ends in time is never stopped.
            watchdog.interrupt();
        }
    }

    /** Ten days of practice, ten new questions answered right each day, the last one yesterday. */
    private static void logTenDays() {
        // Answer logs are written straight to the database before any screen starts, so the
        // learning curve reads ten days of history when it opens.
        TheoryDatabase db = new TheoryDatabase(RuntimeEnvironment.getApplication(), true);
        // Questions with a topic index of 0 or more, ordered by _id; the loop below takes the
        // first 100 of them, so the set must hold at least that many.
        List<Question> questions = db.queryQuestions("primary_topic_index>=0", null, "_id", null);
        long now = AppUtils.currentTimestampSeconds();
        for (int day = 0; day < 10; day++) {
            // Day 0 falls ten days before now and day 9 one day before, each a whole 86400 seconds
            // apart.
            long date = now - (10 - day) * 86400L;
            Map<String, Long> answers = new HashMap<>();
            for (int i = 0; i < 10; i++) {
                // Day d uses questions 10d to 10d + 9, so no question repeats across days.
                answers.put(questions.get(day * 10 + i).getAcceptedId(), 1L);
            }
            // Each day gets one test log and its answer logs under the same timestamp, so each
            // answer log lines up with that day's test log.
            db.insertTestLog(date, 0, false, 100, true);
            db.insertAnswerLogs(answers, date);
        }
    }

    /**
     * Renders the view at its laid-out size; the view must have a non-zero width and height, or
     * createBitmap throws.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void learningCurveShowsFinishDateAndFollowsTheGoal() throws Exception {
        // The history has to exist before the main screen starts, because the curve reads it when
        // it opens.
        logTenDays();
        MainActivity main = StudySteps.startMainAt(R.id.personal_trainer_item).get();
        shadowOf(main).clickMenuItem(R.id.learning_curve_menu_item);
        LearningCurveActivity curve = StudySteps.next(main, LearningCurveActivity.class).get();
        StudySteps.relayout(curve);
        assertEquals("Two times in a row", text(curve, R.id.personal_goal_textview));
        String finish = text(curve, R.id.finish_date_actual_date_textview);
        // The finish date is shown as, for example, "Mar 05, 2031" and is parsed with an English
        // locale so month names match on any machine.
        long finishMillis = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).parse(finish).getTime();
        // With ten questions a day still left to answer, the projected finish lies in the future;
        // the shown text is the failure message.
        assertTrue(finish, finishMillis > System.currentTimeMillis());
        // the graph sets its background and bottom band while drawing: the second frame is what the user sees
        draw(curve.findViewById(R.id.learning_curve_graph));
        // This second frame is kept as the baseline that the frame drawn after the goal change
        // must differ from.
        Bitmap before = draw(curve.findViewById(R.id.learning_curve_graph));
        AppStartTest.screenshot(curve, "jstudy_learning_curve.png");

        // a lower goal: stored, told, and reached sooner
        curve.findViewById(R.id.personal_goal_textview).performClick();
        ShadowLooper.idleMainLooper();
        // The goal dialog is a fragment found by its tag; the click has opened it only after the
        // looper idles.
        DialogFragment goal = (DialogFragment) curve.getSupportFragmentManager().findFragmentByTag("choosePersonalGoalDialogFragment");
        // The preselected goal matches the default of 2 that is read back below.
        assertTrue(((RadioButton) goal.getDialog().findViewById(R.id.two_times_radiobutton)).isChecked());
        ((RadioButton) goal.getDialog().findViewById(R.id.one_time_radiobutton)).performClick();
        // Picking an option is enough to close the dialog; no confirm button is pressed.
        ShadowLooper.idleMainLooper();
        // Passes whether the fragment has dropped its dialog or only hidden it.
        assertFalse(goal.getDialog() != null && goal.getDialog().isShowing());
        // The goal is stored as 1 under "personal_target"; 2 is the fallback only if nothing was
        // written.
        assertEquals(1, curve.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("personal_target", 2));
        assertEquals("One time", text(curve, R.id.personal_goal_textview));
        long sooner = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
                .parse(text(curve, R.id.finish_date_actual_date_textview)).getTime();
        // Needing one right answer per question instead of two moves the projected finish earlier.
        assertTrue(sooner < finishMillis);
        // A fresh layout makes the graph redraw with the new goal before it is compared with the
        // baseline.
        StudySteps.relayout(curve);
        assertFalse(before.sameAs(draw(curve.findViewById(R.id.learning_curve_graph))));
    }
}
