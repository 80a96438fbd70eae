/*
 * Drives the practice-by-topic flow through the real screens under Robolectric and checks what it
 * stores in the database and preferences. Small static helpers start the main screen, find rows of
 * the practice list, step to whichever activity the previous one started, press dialog buttons and
 * tap answers on the visible question page; several of them are package-visible or public. The
 * tests use these to run whole sessions, then read streaks, flags, test logs and answer logs from
 * a TheoryDatabase on the same application. Other tests cover the options and settings screens,
 * the review pager, the feedback row, voice-over, the streak arithmetic and question selection.
 * Two shadows stand in for printing: one captures the print adapter and one draws PDF pages into
 * bitmaps, so the results PDF can be laid out and written inside the JVM.
 */
package com.lanrizo.theorytest.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.AppStartTest;
import com.lanrizo.theorytest.auxiliary.FeedbackDialogFragment;
import com.lanrizo.theorytest.db.AttemptRecord;
import com.lanrizo.theorytest.db.TestLogRecord;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.practice.topics.CategoryItem;
import com.lanrizo.theorytest.practice.topics.TopicItem;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.questions.QuestionsReviewActivity;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.questions.ResultsChartViewHolder;
import com.lanrizo.theorytest.questions.ReviewAdapter;
import com.lanrizo.theorytest.questions.ReviewSummary;
import com.lanrizo.theorytest.startscreen.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Practice by topic from the app's start: the list, test options, answering, saving, results and review. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PracticeTest {

    /**
     * Sets the preference before the activity is built, so the main screen's setup already reads
     * it; commit writes it synchronously, so the value is in place before setup runs.
     */
    public static MainActivity startMain() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("navigation_drawer_learned", "true").commit();
        // setup takes the activity through create, start and resume, and idling then runs the work
        // those steps posted to the main looper.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The row of the practice list whose adapter item is a category with this topic index (or the flagged row for -1). */
    static View practiceRow(Activity main, long topic) {
        // Walks the adapter's items rather than the visible rows, because a row off screen has no
        // view yet.
        RecyclerView list = main.findViewById(R.id.groups_recyclerview);
        PracticeAdapter adapter = (PracticeAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            // For -1 the first TopicItem is the match; any other value must equal a CategoryItem's
            // group id.
            boolean match = topic == -1 ? item instanceof TopicItem
                    : item instanceof CategoryItem && ((CategoryItem) item).getGroupId() == topic;
            if (match) {
                // Scrolling and then laying out binds a holder at that position; without both
                // steps findViewHolderForAdapterPosition would return null for a row that has not
                // been bound.
                list.scrollToPosition(i);
                relayout(main);
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // A topic id that matches no item fails the test here instead of returning null.
        throw new AssertionError("no row for " + topic);
    }

    public static void relayout(Activity a) {
        View root = a.getWindow().getDecorView();
        // Gives the whole window a fixed 1080×1920 size, so lists bind their rows and views have
        // real bounds for clicking, drawing and screenshots.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the oldest started intent off the activity's queue, so each call consumes one
        // start and a second call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The new activity is built from the very intent that was sent, so it receives the same
        // extras.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Casts to the AppCompat dialog; a dialog of any other kind fails with ClassCastException.
     */
    public static AlertDialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return (AlertDialog) d;
    }

    /** Presses the positive button of the dialog on screen. */
    public static void pressOk() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The question page the pager shows now. */
    static QuestionFragment currentPage(FragmentActivity a) {
        // The pager marks only its current page with a visible hint, so among the question
        // fragments this finds the one on screen.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof QuestionFragment && f.getUserVisibleHint()) {
                return (QuestionFragment) f;
            }
        }
        throw new AssertionError("no current question");
    }

    static Question questionOf(Fragment page) {
        // Every question page carries its Question as a parcelable argument under "question_arg".
        return page.getArguments().getParcelable("question_arg");
    }

    /** Taps as many answer rows of the current page as it asks for: the correct ones, or a wrong one first. */
    static void answer(FragmentActivity a, boolean correctly) {
        QuestionFragment page = currentPage(a);
        // For example, answers [wrong, right, wrong, right] give right = [1, 3]. Answering
        // correctly picks [1, 3]; answering wrongly picks [0], then tops up with right answers to
        // [0, 1], so the number of taps always equals the number of correct answers.
        List<ReviewSummary> answers = questionOf(page).getAnswers();
        ViewGroup rows = page.getView().findViewById(R.id.answers_container);
        List<Integer> picks = new ArrayList<>();
        List<Integer> right = new ArrayList<>();
        for (int i = 0; i < answers.size(); i++) {
            // Only the first wrong answer is ever taken, and only when a wrong answer is wanted.
            if (answers.get(i).isCorrect()) right.add(i);
            else if (!correctly && picks.isEmpty()) picks.add(i);
        }
        // Tops up with correct answers in order until the number of taps matches the number of
        // correct answers; a question with no correct answer gets no taps at all.
        for (int i = 0; picks.size() < right.size(); i++) picks.add(right.get(i));
        // Answer rows alternate with dividers inside the container, so answer i is child 2i.
        for (int i : picks) rows.getChildAt(2 * i).performClick();
        ShadowLooper.idleMainLooper();
    }

    static TheoryDatabase db() {
        // A new TheoryDatabase on the application context each time; the tests use it to read what
        // the screens saved and to seed data before screens start.
        return new TheoryDatabase(RuntimeEnvironment.getApplication(), true);
    }

    static RecyclerView.ViewHolder holderAt(Activity a, int listId, int position) {
        RecyclerView list = a.findViewById(listId);
        list.scrollToPosition(position);
        relayout(a);
        // Scroll and layout come first, so the holder at that position is bound before it is
        // looked up.
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Selects a topic on the practice list, Next, then Start on the test options. */
    static QuestionsActivity startTest(MainActivity main, long topic) {
        // Tapping a row selects that topic on the list; Next then opens the options screen for the
        // selection.
        practiceRow(main, topic).performClick();
        main.findViewById(R.id.next_framelayout).performClick();
        TestOptionsActivity options = next(main, TestOptionsActivity.class);
        options.findViewById(R.id.start_framelayout).performClick();
        return next(options, QuestionsActivity.class);
    }

    /** Answers the first question right and the second wrong, then shows the results. */
    static ResultsActivity rightWrongResults(MainActivity main, long topic) {
        QuestionsActivity test = startTest(main, topic);
        answer(test, true);
        test.findViewById(R.id.next_question_button).performClick();
        ShadowLooper.idleMainLooper();
        answer(test, false);
        // Asking for results before the last question opens a confirmation, which pressOk accepts.
        test.findViewById(R.id.results_button).performClick();
        pressOk();
        return next(test, ResultsActivity.class);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void practiceSessionEndToEnd() throws Exception {
        // Each test starts from a freshly built main screen.
        MainActivity main = startMain();
        relayout(main);
        AppStartTest.screenshot(main, "prac_list.png");
        // Tapping topic 11 opens the unlock bottom sheet instead of selecting it, so that topic is
        // not part of the test.
        practiceRow(main, 11).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("bottom_sheet_unlock_container"));
        practiceRow(main, 3).performClick();
        main.findViewById(R.id.next_framelayout).performClick();
        TestOptionsActivity options = next(main, TestOptionsActivity.class);
        // Ten questions is chosen, matching the "of 10" counter checked below.
        options.findViewById(R.id.ten_textview).performClick();
        options.findViewById(R.id.start_framelayout).performClick();
        QuestionsActivity test = next(options, QuestionsActivity.class);
        assertEquals("Question 1 of 10", ((TextView) test.findViewById(R.id.question_number_textview)).getText().toString());

        // instant mode: right answer turns green, explanation shows
        Question first = questionOf(currentPage(test));
        answer(test, true);
        // Idles past the delayed steps of instant mode so that colouring and the explanation are
        // in place before they are checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View card = currentPage(test).getView().findViewById(R.id.dvsa_explanation_cardview);
        assertEquals(View.VISIBLE, card.getVisibility());
        // the picked row is tinted green at 80 %
        ViewGroup rows = currentPage(test).getView().findViewById(R.id.answers_container);
        // The index of the first correct answer, which is the row the correct answer() call
        // tapped.
        int picked = 0;
        while (!first.getAnswers().get(picked).isCorrect()) picked++;
        int green = ((ColorDrawable) rows.getChildAt(2 * picked).getBackground()).getColor();
        // 80 % of 255 rounds to 204, the alpha of the green tint.
        assertEquals(204, Color.alpha(green));
        AppStartTest.screenshot(test, "prac_instant.png");

        test.findViewById(R.id.next_question_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Question 2 of 10", ((TextView) test.findViewById(R.id.question_number_textview)).getText().toString());
        Question second = questionOf(currentPage(test));
        answer(test, false);
        // Flagging happens after the wrong answer, on the same second page.
        test.findViewById(R.id.flag_button).performClick();

        test.findViewById(R.id.results_button).performClick();
        pressOk();

        // saved: new streaks, one test log, one answer log per attempted question
        TheoryDatabase db = db();
        // First right answer from streak 0 gives 1, as the streak rule test below also shows.
        assertEquals(1, db.queryQuestions("_id=" + first.getQuestionId(), null, null, null).get(0).getLastCorrectAttempts());
        Question savedSecond = db.queryQuestions("_id=" + second.getQuestionId(), null, null, null).get(0);
        assertEquals(-1, savedSecond.getLastCorrectAttempts());
        // The flag set during the test is written to the question row.
        assertTrue(savedSecond.isFlagged());
        List<TestLogRecord> logs = db.getTestLogs(null, null);
        assertEquals(1, logs.size());
        // One right out of two answered is 50 %; the eight questions never reached do not lower
        // it.
        assertEquals(50f, logs.get(0).getResult(), 0.01f);
        assertFalse(logs.get(0).isMock());
        List<AttemptRecord> answers = db.getQuestionLogs(null).get(logs.get(0).getDate());
        // Answer logs are keyed by their test log's date, and only the two attempted questions are
        // logged.
        assertEquals(2, answers.size());

        // results: ring, filters, tap -> review
        ResultsActivity results = next(test, ResultsActivity.class);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Position 0 of the results list holds the chart, and the questions follow from position
        // 1.
        ResultsChartViewHolder chart =
                (ResultsChartViewHolder) holderAt(results, R.id.filtered_questions_recyclerview, 0);
        // The ring shows 50 as its progress, matching the stored result, and 100 as its secondary
        // progress.
        assertEquals(50, chart.ringProgress.getProgress());
        assertEquals(100, chart.ringProgress.getSecondaryProgress());
        AppStartTest.screenshot(results, "prac_results.png");
        RecyclerView list = results.findViewById(R.id.filtered_questions_recyclerview);
        ReviewAdapter adapter = (ReviewAdapter) list.getAdapter();
        // The unfiltered list has four entries for a two-question session.
        assertEquals(4, adapter.getItemCount());
        results.findViewById(R.id.correct_radiobutton).performClick();
        // Filtering to correct answers leaves the first question in the first place after the
        // chart.
        assertEquals(first.getQuestionId(), ((Question) adapter.getItem(1)).getQuestionId());
        assertEquals(2, adapter.getItemCount());
        results.findViewById(R.id.flagged_radiobutton).performClick();
        assertEquals(second.getQuestionId(), ((Question) adapter.getItem(1)).getQuestionId());
        // This filter does not narrow the list: both questions were seen for the first time, so
        // all four entries stay.
        results.findViewById(R.id.first_time_radiobutton).performClick();
        assertEquals(4, adapter.getItemCount());
        results.findViewById(R.id.wrong_radiobutton).performClick();
        assertEquals(2, adapter.getItemCount());
        // The cross clears the wrong filter and brings back the full list.
        results.findViewById(R.id.cross_imageview).performClick();
        assertEquals(4, adapter.getItemCount());
        // Position 3 opens the review on the second of the two questions.
        holderAt(results, R.id.filtered_questions_recyclerview, 3).itemView.performClick();
        QuestionsReviewActivity review = next(results, QuestionsReviewActivity.class);
        assertEquals("Question 2 of 2", ((TextView) review.findViewById(R.id.question_number_textview)).getText().toString());
    }

    @Test
    public void deferredModeFillsSquaresAdvancesAndExitSaves() throws Exception {
        TheoryDatabase db = db();
        // Two fixed questions: the first needs two answers, as the "Select 2 answers" dialog below
        // shows, and the second is used as a single-answer question.
        Question multi = db.queryQuestions("accepted_id='AB3055'", null, null, null).get(0);
        Question single = db.queryQuestions("accepted_id='AB2001'", null, null, null).get(0);
        db.setFlag(multi.getQuestionId(), true, true);
        // Flagging only these two makes the flagged row a two-question set, so the order of the
        // pages does not matter to the loop.
        db.setFlag(single.getQuestionId(), true, true);
        MainActivity main = startMain();
        assertEquals("2", text(practiceRow(main, -1), R.id.flagged_questions_number_textview));
        // -1 selects the flagged row through practiceRow.
        practiceRow(main, -1).performClick();
        main.findViewById(R.id.next_framelayout).performClick();
        TestOptionsActivity options = next(main, TestOptionsActivity.class);
        // Toggling the instant switch gives the deferred mode this test is about: answers only
        // fill the squares, and no colours or explanation appear.
        options.findViewById(R.id.show_correct_answer_instantly_switch).performClick();
        options.findViewById(R.id.start_framelayout).performClick();
        QuestionsActivity test = next(options, QuestionsActivity.class);
        assertEquals("Question 1 of 2", text(test, R.id.question_number_textview));

        for (int page = 1; page <= 2; page++) {
            QuestionFragment fragment = currentPage(test);
            Question q = questionOf(fragment);
            ViewGroup rows = fragment.getView().findViewById(R.id.answers_container);
            if (q.getQuestionId() == multi.getQuestionId()) {
                answer(test, true);
                View extra = null;
                // Keeps the last wrong answer among the first four; this assumes the question has
                // at least four answers.
                for (int i = 0; i < 4; i++) {
                    if (!q.getAnswers().get(i).isCorrect()) extra = rows.getChildAt(2 * i);
                }
                // A third tap on a two-answer question is refused with a dialog.
                extra.performClick();
                assertEquals("Select 2 answers", text(latestDialog().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
                latestDialog().dismiss();
                // the extra pick was not taken: tapping it again asks again, the two picks stand
                extra.performClick();
                assertTrue(latestDialog().isShowing());
                latestDialog().dismiss();
                // Idles past any delayed step to show that the page did not advance on its own.
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                // too many picks: no automatic step on
                assertEquals("Question " + page + " of 2", text(test, R.id.question_number_textview));
                AppStartTest.screenshot(test, "prac_deferred.png");
                test.findViewById(R.id.next_question_button).performClick();
                ShadowLooper.idleMainLooper();
            } else {
                // A wrong single answer fills that answer's square, keeps the explanation hidden
                // and, after the idle, moves on by itself.
                answer(test, false);
                int wrong = 0;
                while (q.getAnswers().get(wrong).isCorrect()) wrong++;
                assertNotNull(((ImageView) rows.getChildAt(2 * wrong).findViewById(R.id.answer_square)).getDrawable());
                assertEquals(View.GONE, fragment.getView().findViewById(R.id.dvsa_explanation_cardview).getVisibility());
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                // The counter reads 2 whether this question was page 1 and the pager moved on, or
                // page 2 and it stayed.
                assertEquals("Question 2 of 2", text(test, R.id.question_number_textview));
            }
        }
        test.findViewById(R.id.exit_button).performClick();
        // Exit asks for confirmation; accepting it finishes the test and saves the answers given,
        // as the asserts below check.
        pressOk();
        assertTrue(test.isFinishing());
        assertEquals(1, db.queryQuestions("_id=" + multi.getQuestionId(), null, null, null).get(0).getLastCorrectAttempts());
        assertEquals(-1, db.queryQuestions("_id=" + single.getQuestionId(), null, null, null).get(0).getLastCorrectAttempts());
        assertEquals(50f, db.getTestLogs(null, null).get(0).getResult(), 0.01f);
        // The session's two answer logs sit under the single test log date.
        assertEquals(2, db.getQuestionLogs(null).values().iterator().next().size());
    }

    @Test
    public void testOptionsCountTypesAndTheEmptySetDialog() throws Exception {
        TheoryDatabase db = db();
        // Type 0 with limit -1 returns every question of topic 3, with no filter on type and no
        // cap.
        List<Question> topic = db.retrieveRandomQuestions(new long[] {3}, 0, -1);
        db.setLastCorrectAttempts(topic.get(0).getQuestionId(), -1);
        // One wrong streak and one right streak of 2 leave topic 3 with exactly two attempted
        // questions.
        db.setLastCorrectAttempts(topic.get(1).getQuestionId(), 2);
        // Every topic 2 question gets a right streak of 1, so that topic has no wrong answers.
        for (Question q : db.retrieveRandomQuestions(new long[] {2}, 0, -1)) {
            db.setLastCorrectAttempts(q.getQuestionId(), 1);
        }
        MainActivity main = startMain();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // share of the topic's questions answered right last time: a ring, or the full circle at 100%
        assertEquals("5%", text(practiceRow(main, 3), R.id.progress_textview));
        assertNotNull(practiceRow(main, 3).findViewById(R.id.ring_progressbar));
        assertEquals("100%", text(practiceRow(main, 2), R.id.progress_textview));
        assertNotNull(practiceRow(main, 2).findViewById(R.id.expanding_circle));
        practiceRow(main, 3).performClick();
        main.findViewById(R.id.next_framelayout).performClick();
        TestOptionsActivity options = next(main, TestOptionsActivity.class);
        AppStartTest.screenshot(options, "prac_options.png");
        shadowOf(options).clickMenuItem(R.id.info_item);
        assertTrue(latestDialog().isShowing());
        latestDialog().dismiss();
        // 20 questions in topic 3 when every type is included.
        assertEquals("All (20)", text(options, R.id.all_textview));
        options.findViewById(R.id.wrong_questions_textview).performClick();
        // Only the single question with a negative streak counts as wrong.
        assertEquals("All (1)", text(options, R.id.all_textview));
        assertEquals(View.VISIBLE, options.findViewById(R.id.number_of_questions_explanation_textview).getVisibility());
        options.findViewById(R.id.all_textview).performClick();
        // The explanation shown for the wrong filter is hidden again once a question count is
        // picked.
        assertEquals(View.GONE, options.findViewById(R.id.number_of_questions_explanation_textview).getVisibility());
        options.findViewById(R.id.ten_textview).performClick();
        options.findViewById(R.id.not_seen_questions_textview).performClick();
        // Unattempted is 20 minus the two questions with a streak.
        assertEquals("All (18)", text(options, R.id.all_textview));
        options.findViewById(R.id.thirty_textview).performClick();
        SharedPreferences prefs = options.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Picking thirty is saved at once under "number_of_questions", together with the type
        // under "types_of_questions_included".
        assertEquals(30, prefs.getInt("number_of_questions", 0));
        assertEquals("Unattempted", prefs.getString("types_of_questions_included", null));
        options.findViewById(R.id.start_framelayout).performClick();
        QuestionsActivity test = next(options, QuestionsActivity.class);
        // The test holds only the 18 that match, even though 30 were asked for.
        assertEquals("Question 1 of 18", text(test, R.id.question_number_textview));

        // a topic without wrong answers: the empty-set dialog starts the test with all questions
        practiceRow(main, 3).performClick();
        // The test expects these two taps to leave topic 2, which has no wrong answers, as the
        // selection.
        practiceRow(main, 2).performClick();
        main.findViewById(R.id.next_framelayout).performClick();
        options = next(main, TestOptionsActivity.class);
        options.findViewById(R.id.wrong_questions_textview).performClick();
        // No question of topic 2 has a negative streak, so the wrong filter matches none.
        assertEquals("All (0)", text(options, R.id.all_textview));
        options.findViewById(R.id.start_framelayout).performClick();
        // Start on an empty set opens a dialog whose positive button starts the test with all of
        // the topic's questions.
        pressOk();
        test = next(options, QuestionsActivity.class);
        assertEquals("Question 1 of 6", text(test, R.id.question_number_textview));
    }

    @Test
    public void reviewShowsMarksFlagsAndPages() throws Exception {
        MainActivity main = startMain();
        ResultsActivity results = rightWrongResults(main, 3);
        // Position 1 is the first question, answered right by rightWrongResults.
        holderAt(results, R.id.filtered_questions_recyclerview, 1).itemView.performClick();
        QuestionsReviewActivity review = next(results, QuestionsReviewActivity.class);
        assertEquals("CORRECT", text(currentReviewPage(review), R.id.question_mark_textview));
        review.findViewById(R.id.next_question_button).performClick();
        ShadowLooper.idleMainLooper();
        View wrongPage = currentReviewPage(review);
        assertEquals("WRONG", text(wrongPage, R.id.question_mark_textview));
        // answer, divider, answer, ...: the rows are at the even places
        ViewGroup answers = wrongPage.findViewById(R.id.answers_container);
        // Four answers and three dividers; there is no divider after the last answer.
        assertEquals(7, answers.getChildCount());
        assertNotNull(answers.getChildAt(0).findViewById(R.id.answer_textview));
        assertNotNull(answers.getChildAt(6).findViewById(R.id.answer_textview));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppStartTest.screenshot(review, "prac_review.png");
        review.findViewById(R.id.next_question_button).performClick();
        // Going past the last page shows a toast instead of moving.
        assertEquals("No more questions", ShadowToast.getTextOfLatestToast());
        review.findViewById(R.id.flag_button).performClick();
        Question flagged = questionOf(currentReviewFragment(review));
        // Flagging from the review is written straight to the database.
        assertTrue(db().queryQuestions("_id=" + flagged.getQuestionId(), null, null, null).get(0).isFlagged());
        review.findViewById(R.id.previous_question_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Question 1 of 2", text(review, R.id.question_number_textview));

        // results with nothing answered still list the first question, unanswered
        QuestionsActivity test = startTest(main, 2);
        // Results are asked for before any answer, so the first question is listed as unanswered.
        test.findViewById(R.id.results_button).performClick();
        pressOk();
        results = next(test, ResultsActivity.class);
        holderAt(results, R.id.filtered_questions_recyclerview, 1).itemView.performClick();
        review = next(results, QuestionsReviewActivity.class);
        assertEquals("UNANSWERED", text(currentReviewPage(review), R.id.question_mark_textview));
    }

    static Fragment currentReviewFragment(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Unlike currentPage, any fragment with a visible hint counts, so the review pager's
            // pages match whatever their class.
            if (f.getUserVisibleHint()) return f;
        }
        throw new AssertionError("no current page");
    }

    static View currentReviewPage(FragmentActivity a) {
        return currentReviewFragment(a).getView();
    }

    @Test
    public void practiceSettingsFromTheNoQuestionsDialogAreReadByTheTest() throws Exception {
        MainActivity main = startMain();
        // Next with no topic selected opens a dialog; accepting it starts a quick test for a
        // result.
        main.findViewById(R.id.next_framelayout).performClick();
        pressOk();
        org.robolectric.shadows.ShadowActivity.IntentForResult quick = shadowOf(main).getNextStartedActivityForResult();
        long[] ids = quick.intent.getLongArrayExtra("selected_group_headers");
        // The quick test covers 12 entries, the last of which is -1, the flagged set.
        assertEquals(12, ids.length);
        assertEquals(-1, ids[11]);
        assertEquals(20, quick.intent.getIntExtra("limit_value", 0));

        // a test with nothing to ask answers 108
        QuestionsActivity empty = Robolectric.buildActivity(QuestionsActivity.class,
                QuestionsActivity.createIntent(main, new long[] {-1}, 0, 20, false)).setup().get();
        assertTrue(empty.isFinishing());
        // The code 108 is what a test with nothing to ask returns.
        assertEquals(108, shadowOf(empty).getResultCode());
        // Handing 108 back to the main screen opens a dialog whose positive button leads to the
        // practice settings.
        shadowOf(main).receiveResult(quick.intent, 108, null);
        ShadowLooper.idleMainLooper();
        pressOk();
        PracticeSettingsActivity settings = next(main, PracticeSettingsActivity.class);
        settings.findViewById(R.id.ten_radiobutton).performClick();
        settings.findViewById(R.id.wrong_radiobutton).performClick();
        // The instant switch and the intelligent algorithm switch are each toggled once; the reads
        // below find both off.
        settings.findViewById(R.id.show_results_instantly_switch).performClick();
        settings.findViewById(R.id.use_intelligent_algorithm_switch).performClick();
        settings.findViewById(R.id.include_all_radiobutton).performClick();
        // The ignore option is chosen in a dialog, and the choice is then shown on the row.
        settings.findViewById(R.id.ignore_questions_textview).performClick();
        ShadowLooper.idleMainLooper();
        latestDialog().findViewById(R.id.three_times_or_more_radiobutton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("3 times or more in a row", text(settings, R.id.ignore_questions_textview));
        // Wrong is chosen again after include-all, so wrong is the type that is stored and read
        // back.
        settings.findViewById(R.id.wrong_radiobutton).performClick();
        settings.finish();

        // read back by the test options and the test
        practiceRow(main, 3).performClick();
        main.findViewById(R.id.next_framelayout).performClick();
        TestOptionsActivity options = next(main, TestOptionsActivity.class);
        assertTrue(options.findViewById(R.id.ten_textview).isSelected());
        assertTrue(options.findViewById(R.id.wrong_questions_textview).isSelected());
        assertFalse(((CompoundButton) options.findViewById(R.id.show_correct_answer_instantly_switch)).isChecked());
        // A new settings screen reads the saved values, not state left over from the one just
        // finished.
        PracticeSettingsActivity again = Robolectric.buildActivity(PracticeSettingsActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.ten_radiobutton)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.wrong_radiobutton)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.use_intelligent_algorithm_switch)).isChecked());
        assertEquals("3 times or more in a row", text(again, R.id.ignore_questions_textview));
        AppStartTest.screenshot(again, "prac_settings.png");
        assertEquals("Practice settings", ((Toolbar) again.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void feedbackRowLikeOpensStoreDislikeAsksForFeedback() {
        Context app = RuntimeEnvironment.getApplication();
        // The launch count and the category locks are set before the main screen starts, as part
        // of the state the feedback row needs.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("launches_count", 4).commit();
        db().resetCategoryLocks(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        // Registers an activity for the market intent, so a store link resolves in the package
        // manager.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);

        ActivityController<MainActivity> controller = startMainController();
        MainActivity main = controller.get();
        // after a test was opened the practice list asks for an opinion
        main.findViewById(R.id.next_framelayout).performClick();
        pressOk();
        // Building the quick test from the intent the main screen started for a result counts as a
        // test having been opened.
        Robolectric.buildActivity(QuestionsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        // Cycling the main screen through restart makes it rebuild the list, which now has the
        // feedback row at position 0.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        View row = holderAt(main, R.id.groups_recyclerview, 0).itemView;
        row.findViewById(R.id.confirm_textview).performClick();
        // Two taps on confirm: the first answers the like question, and the second opens the store
        // link that is checked below.
        row.findViewById(R.id.confirm_textview).performClick();
        assertEquals(market.getData(), shadowOf(main).getNextStartedActivity().getData());
        assertTrue(app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("request_was_answered", false));

        // Clearing "request_was_answered" lets the row show again for the second answer path.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("request_was_answered", false).commit();
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        row = holderAt(main, R.id.groups_recyclerview, 0).itemView;
        row.findViewById(R.id.negate_textview).performClick();
        // No on the first question, then confirm, leads to the feedback dialog instead of the
        // store.
        row.findViewById(R.id.confirm_textview).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("feedback_dialog_fragment")
                instanceof FeedbackDialogFragment);
    }

    static ActivityController<MainActivity> startMainController() {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("navigation_drawer_learned", "true").commit();
        // Like startMain, but returns the controller so the test can drive lifecycle steps.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    @Test
    public void voiceOverReadsEachQuestionWithItsAnswers() {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("voice_over_enabled", true).commit();
        // Makes British English available to the shadow engine before the test screen creates its
        // speaker.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB"));
        QuestionsActivity test = startTest(startMain(), 3);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow never reports initialisation by itself, so success is delivered by hand and
        // reading starts.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Question q = questionOf(currentPage(test));
        // The question is read first, then the number of answers to choose, then each answer under
        // its number.
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith(
                q.getQuestionText() + "\nChoose 1 answer.\nAnswer 1." + q.getAnswers().get(0).getText() + ".Answer 2."));
        test.findViewById(R.id.next_question_button).performClick();
        ShadowLooper.idleMainLooper();
        // Moving to the next page starts reading that page's question.
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith(questionOf(currentPage(test)).getQuestionText()));
    }

    @Test
    public void streakRule() {
        // The expected results follow one rule: a right answer raises a streak of 0 or more by one
        // and resets a negative one to 1; a wrong answer lowers a streak of 0 or less by one and
        // resets a positive one to -1.
        assertEquals(1, QuestionFragment.calculateScoreDelta(0, true));
        assertEquals(3, QuestionFragment.calculateScoreDelta(2, true));
        assertEquals(1, QuestionFragment.calculateScoreDelta(-3, true));
        assertEquals(-1, QuestionFragment.calculateScoreDelta(2, false));
        assertEquals(-1, QuestionFragment.calculateScoreDelta(0, false));
        assertEquals(-3, QuestionFragment.calculateScoreDelta(-2, false));
    }

    @Test
    public void selectionJoinsTopicsAndFlaggedUnderTheTypeFilter() {
        TheoryDatabase db = db();
        List<Question> topic3 = db.retrieveRandomQuestions(new long[] {3}, 0, -1);
        List<Question> topic5 = db.retrieveRandomQuestions(new long[] {5}, 0, -1);
        // Topic 3 gets one wrong question (-2) and one right one (1); in topic 5 one flagged
        // question is wrong (-1) and one flagged question is unattempted.
        db.setLastCorrectAttempts(topic3.get(0).getQuestionId(), -2);
        db.setLastCorrectAttempts(topic3.get(1).getQuestionId(), 1);
        db.setFlag(topic5.get(0).getQuestionId(), true, true);
        db.setLastCorrectAttempts(topic5.get(0).getQuestionId(), -1);
        db.setFlag(topic5.get(1).getQuestionId(), true, true);

        // Type 2 picks the two negative streaks, one from topic 3 and one from the flagged set.
        assertEquals(2, db.retrieveRandomQuestions(new long[] {3, -1}, 2, -1).size());
        // Type 1 picks topic 3 minus its two attempted questions, plus the one unattempted flagged
        // question.
        assertEquals(topic3.size() - 2 + 1, db.retrieveRandomQuestions(new long[] {3, -1}, 1, -1).size());
        // Type 0 joins all of topic 3 and both flagged questions, each question counted once.
        assertEquals(topic3.size() + 2, db.retrieveRandomQuestions(new long[] {3, -1}, 0, -1).size());
        // A limit of 10 caps the joined set.
        assertEquals(10, db.retrieveRandomQuestions(new long[] {3, -1}, 0, 10).size());
    }

    /** Keeps the adapter the results screen hands to the print framework. */
    @Implements(PrintManager.class)
    public static class CapturingPrintManager {
        /**
         * Static, so the test can read the adapter after the results screen hands it over; it
         * holds the last adapter passed to print.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter,
                                               PrintAttributes attributes) {
            // Only the adapter is kept, and no print job is created.
            adapter = documentAdapter;
            return null;
        }
    }

    /**
     * Robolectric has no native PDF writer (a new PdfDocument reports "document is closed!" on its first
     * page): each page is drawn into a bitmap instead, kept here.
     */
    @Implements(PdfDocument.class)
    public static class BitmapPdfDocument {
        /**
         * Static and filled across calls, so each test must clear it first; the list type lets
         * pages be added from a thread other than the one reading them.
         */
        static final List<Bitmap> pages = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Implementation
        protected long nativeCreateDocument() {
            // Any non-zero handle does here, because the other native calls ignore it.
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
            // Each page starts as a white bitmap, so hasInk can tell whether anything was drawn on
            // it.
            Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
            pages.add(page);
            // Wraps the bitmap's native instance in a raster canvas and returns that canvas's
            // handle, so the page's drawing goes into the bitmap.
            return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                    ReflectionHelpers.ClassParameter.from(long.class, page.getNativeInstance()));
        }

        @Implementation
        protected void nativeFinishPage(long document) {
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) {
        }

        @Implementation
        protected void nativeClose(long document) {
        }
    }

    static boolean hasInk(Bitmap page) {
        // Samples every fourth pixel in each direction; any pixel that is not pure white counts as
        // drawn.
        for (int y = 0; y < page.getHeight(); y += 4) {
            for (int x = 0; x < page.getWidth(); x += 4) {
                if (page.getPixel(x, y) != Color.WHITE) return true;
            }
        }
        return false;
    }

    @Test
    @Config(shadows = {CapturingPrintManager.class, BitmapPdfDocument.class})
    public void pdfPagesAreLaidOutAndWritten() throws Exception {
        // The static page list is emptied, so only this test's pages are counted.
        BitmapPdfDocument.pages.clear();
        // questions with a fifth answer print five answer rows
        db().database.execSQL("INSERT INTO answers (accepted_id, answer, is_correct) SELECT accepted_id, 'Sound the horn', 0"
                + " FROM questions WHERE primary_topic_index=3");
        MainActivity main = startMain();
        ResultsActivity results = rightWrongResults(main, 3);
        results.findViewById(R.id.pdf_button).performClick();
        // Clicking the PDF button has passed the results screen's print adapter to the capturing
        // shadow.
        PrintDocumentAdapter adapter = CapturingPrintManager.adapter;
        // A4 at 300 dpi with no margins and in colour, a fixed page setup for the layout below.
        PrintAttributes a4 = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
        final CompletableFuture<PrintDocumentInfo> layout = new CompletableFuture<>();
        // onStart comes before onLayout, in the order the print framework uses.
        adapter.onStart();
        // Old attributes are passed as null, and the callback completes a future so the test can
        // wait up to 20 seconds for the page count.
        adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                layout.complete(info);
            }
        }, null);
        // the cover page, then both questions on one page
        assertEquals(2, layout.get(20, TimeUnit.SECONDS).getPageCount());
        // Runs anything the layout posted to the main looper before writing starts.
        ShadowLooper.idleMainLooper();

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "results.pdf");
        final CompletableFuture<String> write = new CompletableFuture<>();
        // All pages are asked for; failure also completes the future, with a "failed" text that
        // the equality check below rejects.
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        write.complete(Arrays.toString(pages));
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        write.complete("failed " + error);
                    }
                });
        // Two pages are written, 0 and 1, and both are drawn.
        assertEquals("[PageRange[0 - 1]]", write.get(20, TimeUnit.SECONDS));
        assertEquals(2, BitmapPdfDocument.pages.size());
        assertTrue(hasInk(BitmapPdfDocument.pages.get(0)));
        assertTrue(hasInk(BitmapPdfDocument.pages.get(1)));
        // target/screenshots must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshots/prac_pdf_page1.png")) {
            BitmapPdfDocument.pages.get(1).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream("target/screenshots/prac_pdf_cover.png")) {
            BitmapPdfDocument.pages.get(0).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
