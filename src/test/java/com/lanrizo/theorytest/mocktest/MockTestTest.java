/*
 * Robolectric tests of the 100-question mock test, started from MainActivity through the
 * StudySteps helpers. They cover saving results from the review sheet and when time runs out,
 * listing newest first, and the review sheet's counts and filters. They also check that after
 * recreation only the live countdown ends the test, that Back leaves the time-up dialog open, and
 * that an emptied flagged filter falls back to the whole test. The main looper is idled, sometimes
 * by simulated minutes, to run timers and dialogs.
 */
package com.lanrizo.theorytest.mocktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.AppStartTest;
import com.lanrizo.theorytest.StudySteps;
import com.lanrizo.theorytest.db.TestLogRecord;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.startscreen.MainActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Mock test from the app's start: drawer -> mock test -> start -> 100 questions -> results -> listed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MockTestTest {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static MockTestActivity start(MainActivity main) {
        main.findViewById(R.id.start_textview).performClick();
        // Clicks start and builds the next started activity, which must be MockTestActivity.
        return StudySteps.next(main, MockTestActivity.class).get();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void wholeMockTestsAreSavedAndListedNewestFirst() throws Exception {
        ActivityController<MainActivity> mainController = StudySteps.startMainAt(R.id.mock_test_item);
        MainActivity main = mainController.get();
        // With no saved tests yet, the empty-results label is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_results_yet_textview).getVisibility());

        // first test: three answers (two right), then results from the last page
        MockTestActivity test = start(main);
        assertEquals("Question 1 of 100", text(test, R.id.question_number_textview));
        StudySteps.relayout(test);
        AppStartTest.screenshot(test, "jstudy_mock_question.png");
        // Answering moves the pager on without feedback, so the label already reads question 2.
        Question first = StudySteps.answer(test, true);
        // deferred answering: no feedback, the pager moves on by itself
        assertEquals("Question 2 of 100", text(test, R.id.question_number_textview));
        StudySteps.answer(test, true);
        Question third = StudySteps.answer(test, false);
        assertEquals("Question 4 of 100", text(test, R.id.question_number_textview));
        // One minute passes, so the saved duration is not zero.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        test.findViewById(R.id.review_button).performClick();
        ShadowLooper.idleMainLooper();
        MockTestOptionsDialog sheet = (MockTestOptionsDialog)
                test.getSupportFragmentManager().findFragmentByTag("bottom_sheet_mock_test");
        // Show results asks for confirmation; confirming finishes the test and opens the results.
        sheet.getDialog().findViewById(R.id.show_results_textview).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(test.isFinishing());
        StudySteps.next(test, ResultsActivity.class);

        TheoryDatabase db = new TheoryDatabase(RuntimeEnvironment.getApplication(), true);
        List<TestLogRecord> logs = db.getMockTestLogs();
        assertEquals(1, logs.size());
        // Two right of 100 questions gives 2 percent.
        assertEquals(2f, logs.get(0).getPercentage(), 0.01f);
        long date = logs.get(0).getDate();
        // Only the three answered questions get answer logs under the test's date.
        assertEquals(3, db.getQuestionLogs("date=" + date).get(date).size());
        // The first answer was right, giving a streak of 1; the third was wrong, giving -1.
        assertEquals(1, db.queryQuestions("_id=" + first.getQuestionId(), null, null, null).get(0).getLastCorrectAttempts());
        assertEquals(-1, db.queryQuestions("_id=" + third.getQuestionId(), null, null, null).get(0).getLastCorrectAttempts());

        // second test: one right answer, then the 115 minutes run out; saved at least a second
        // later (the app dates logs in wall-clock seconds), so it is the newest
        Thread.sleep(1000);
        StudySteps.returnTo(mainController);
        test = start(main);
        StudySteps.answer(test, true);
        // 116 minutes passes the 115-minute limit, so the time-up dialog opens.
        ShadowLooper.idleMainLooper(116, TimeUnit.MINUTES);
        AlertDialog timeUp = latestAlert();
        assertTrue(timeUp.isShowing());
        timeUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        StudySteps.next(test, ResultsActivity.class);

        // back on the start screen: two results, newest first, and the graph
        StudySteps.returnTo(mainController);
        logs = db.getMockTestLogs();
        assertEquals(2, logs.size());
        // The newest test, with one right answer, is listed first at 1 percent.
        assertEquals(1f, logs.get(0).getPercentage(), 0.01f);
        assertEquals(View.GONE, main.findViewById(R.id.no_results_yet_textview).getVisibility());
        RecyclerView list = main.findViewById(R.id.mock_test_results_recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        // Three seconds pass before the screenshot.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AppStartTest.screenshot(main, "jstudy_mock_start.png");
    }

    private static MockTestOptionsDialog openReview(MockTestActivity test) {
        test.findViewById(R.id.review_button).performClick();
        ShadowLooper.idleMainLooper();
        return (MockTestOptionsDialog) test.getSupportFragmentManager().findFragmentByTag("bottom_sheet_mock_test");
    }

    private static void choose(MockTestOptionsDialog sheet, int id) {
        sheet.getDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reviewSheetCountsAndFiltersQuestions() {
        MainActivity main = StudySteps.startMainAt(R.id.mock_test_item).get();
        MockTestActivity test = start(main);

        // nothing answered or flagged yet: only "review all" is offered
        MockTestOptionsDialog sheet = openReview(test);
        // Nothing has been answered or flagged, so the unanswered and flagged filters are hidden.
        assertEquals("100 questions unanswered", ((TextView) sheet.getDialog().findViewById(R.id.questions_unanswered_textview)).getText().toString());
        assertEquals(View.GONE, sheet.getDialog().findViewById(R.id.review_unanswered_textview).getVisibility());
        assertEquals(View.GONE, sheet.getDialog().findViewById(R.id.review_flagged_textview).getVisibility());
        choose(sheet, R.id.review_all_textview);

        Question first = StudySteps.answer(test, true);
        StudySteps.answer(test, false);
        Question flagged = StudySteps.questionOf(StudySteps.currentPage(test));
        // After two answers the pager is on the third question, which is flagged here.
        test.findViewById(R.id.flag_button).performClick();

        sheet = openReview(test);
        assertEquals("98 questions unanswered", ((TextView) sheet.getDialog().findViewById(R.id.questions_unanswered_textview)).getText().toString());
        assertEquals("1 question flagged", ((TextView) sheet.getDialog().findViewById(R.id.questions_flagged_textview)).getText().toString());
        choose(sheet, R.id.review_unanswered_textview);
        // The unanswered filter keeps 98 questions, starting with the flagged third one.
        assertEquals("Question 1 of 98", text(test, R.id.question_number_textview));
        assertEquals(flagged.getQuestionId(), StudySteps.questionOf(StudySteps.currentPage(test)).getQuestionId());

        choose(openReview(test), R.id.review_flagged_textview);
        assertEquals("Question 1 of 1", text(test, R.id.question_number_textview));
        assertEquals(flagged.getQuestionId(), StudySteps.questionOf(StudySteps.currentPage(test)).getQuestionId());
        // the last page of the filtered list asks for the results
        test.findViewById(R.id.next_question_button).performClick();
        assertTrue(latestAlert().isShowing());
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        choose(openReview(test), R.id.review_all_textview);
        // Review all returns to the full list, starting again at the first question.
        assertEquals("Question 1 of 100", text(test, R.id.question_number_textview));
        assertEquals(first.getQuestionId(), StudySteps.questionOf(StudySteps.currentPage(test)).getQuestionId());
        // Flagging during the test is also saved in the database.
        assertTrue(new TheoryDatabase(test, true).queryQuestions("_id=" + flagged.getQuestionId(), null, null, null).get(0).isFlagged());
    }

    @Test
    public void afterRecreationOnlyTheLiveTimerEndsTheTest() {
        MainActivity main = StudySteps.startMainAt(R.id.mock_test_item).get();
        main.findViewById(R.id.start_textview).performClick();
        ActivityController<MockTestActivity> controller = StudySteps.next(main, MockTestActivity.class);
        StudySteps.answer(controller.get(), true);
        // Ten of the 115 minutes pass before the rotation.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);

        // a rotation: the old activity is destroyed, its countdown must not fire
        controller.recreate();
        MockTestActivity test = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals(100, ((androidx.viewpager.widget.ViewPager) test.findViewById(R.id.questions_viewpager)).getAdapter().getCount());
        // A further 106 minutes makes 116 in total, past the limit. Exactly one dialog shows that
        // the destroyed activity's countdown did not fire as well.
        ShadowLooper.idleMainLooper(106, TimeUnit.MINUTES);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog timeUp = latestAlert();
        assertTrue(timeUp.isShowing());
        timeUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(test.isFinishing());

        List<TestLogRecord> logs = new TheoryDatabase(test, true).getMockTestLogs();
        assertEquals(1, logs.size());
        // 115 minutes is 6900 seconds, so the saved duration must be close to the full time.
        assertTrue(logs.get(0).getDuration() >= 6890);
        // One right answer of 100 gives 1 percent.
        assertEquals(1f, logs.get(0).getPercentage(), 0.01f);
    }

    @Test
    public void backLeavesTheTimeUpDialogInPlace() {
        MockTestActivity test = start(StudySteps.startMainAt(R.id.mock_test_item).get());
        ShadowLooper.idleMainLooper(116, TimeUnit.MINUTES);
        AlertDialog timeUp = latestAlert();
        // Back does not dismiss the time-up dialog; only its positive button ends the test.
        timeUp.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(timeUp.isShowing());
        timeUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(test.isFinishing());
        // A test with no answers is still saved when the time runs out.
        assertEquals(1, new TheoryDatabase(test, true).getMockTestLogs().size());
    }

    @Test
    public void flaggedReviewEmptiedBeforeARotationShowsTheWholeTest() {
        MainActivity main = StudySteps.startMainAt(R.id.mock_test_item).get();
        main.findViewById(R.id.start_textview).performClick();
        ActivityController<MockTestActivity> controller = StudySteps.next(main, MockTestActivity.class);
        MockTestActivity test = controller.get();
        test.findViewById(R.id.flag_button).performClick();
        choose(openReview(test), R.id.review_flagged_textview);
        assertEquals("Question 1 of 1", text(test, R.id.question_number_textview));
        // flag_button toggles: this second press unflags the only question, which leaves the
        // flagged filter empty.
        test.findViewById(R.id.flag_button).performClick();

        controller.recreate();
        test = controller.get();
        ShadowLooper.idleMainLooper();
        // After recreation, an empty flagged filter falls back to all 100 questions.
        assertEquals("Question 1 of 100", text(test, R.id.question_number_textview));
        test.findViewById(R.id.flag_button).performClick();
        Question first = StudySteps.questionOf(StudySteps.currentPage(test));
        // Pressing the button again flags the first question, and the flag reaches the database.
        assertTrue(new TheoryDatabase(test, true).queryQuestions("_id=" + first.getQuestionId(), null, null, null).get(0).isFlagged());
    }
}
