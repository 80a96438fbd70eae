/*
 * Robolectric tests that drive the case studies list from MainActivity through the StudySteps
 * helpers. The main test picks two case studies of five questions each, answers nine of ten right,
 * and checks the saved scores, the single test log and the star ratings shown on return. The
 * second test checks that the scenario dialog comes back after a rotation and that the
 * question-mark button opens the explanation. Rows are reached through row, which scrolls and lays
 * out first. Stars are counted by comparing rendered pixel colours.
 */
package com.lanrizo.theorytest.case_studies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Case studies from the app's start: drawer -> case studies -> pick two -> answer -> stars. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaseStudiesTest {

    private static RecyclerView.ViewHolder row(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.case_studies_recyclerview);
        list.scrollToPosition(position);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list scrolls and relays out first.
        StudySteps.relayout(main);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static int stars(MainActivity main, int position) {
        CaseStudyRatingViewHolder holder = (CaseStudyRatingViewHolder) row(main, position);
        Drawable on = main.getDrawable(R.drawable.abc_btn_rating_star_on_mtrl_alpha);
        int count = 0;
        for (ImageView star : new ImageView[] {holder.star1, holder.star2, holder.star3, holder.star4, holder.star5}) {
            // Stars are compared by the colour they render rather than by drawable instance,
            // because the shown and the loaded drawables are different objects.
            if (centre(star.getDrawable()) == centre(on)) {
                count++;
            }
        }
        return count;
    }

    /** The colour a star drawable shows in its middle. */
    private static int centre(Drawable shown) {
        // newDrawable().mutate() gives a separate copy, so setBounds here does not change the
        // drawable shown in the ImageView.
        Drawable star = shown.getConstantState().newDrawable().mutate();
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        star.setBounds(0, 0, 48, 48);
        star.draw(new Canvas(bitmap));
        // Samples the pixel at the centre of the 48 by 48 render.
        return bitmap.getPixel(24, 24);
    }

    private static AlertDialog scenario() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails the test unless the latest dialog is still on screen.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void twoCaseStudiesAnsweredGiveStarsOnReturn() throws Exception {
        ActivityController<MainActivity> mainController = StudySteps.startMainAt(R.id.case_studies_item);
        MainActivity main = mainController.get();
        RecyclerView list = main.findViewById(R.id.case_studies_recyclerview);
        // The list holds ten case studies, and none has stars before any are answered.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(0, stars(main, 0));
        AppStartTest.screenshot(main, "jstudy_case_list.png");

        // Next with nothing selected only explains
        main.findViewById(R.id.next_framelayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(main, 0).itemView.performClick();
        row(main, 1).itemView.performClick();
        main.findViewById(R.id.next_framelayout).performClick();
        CaseStudiesQuestionsActivity test = StudySteps.next(main, CaseStudiesQuestionsActivity.class).get();
        // The catalogue is loaded the same way, so descriptions and wording can be compared with
        // what the screen shows.
        List<CaseStudy> catalogue = CaseStudyRepository.loadCaseStudies(main, 13);

        // the first case study's scenario, and its own wording in place of the question text
        AlertDialog first = scenario();
        assertEquals(catalogue.get(0).getDescription(), message(first));
        Question q = StudySteps.questionOf(StudySteps.currentPage(test));
        // The first question is AB2001, and it shows the case study's own text instead of the
        // bank's question text.
        assertEquals("AB2001", q.getAcceptedId());
        assertEquals(catalogue.get(0).getQuestions().get(0).getText(), q.getQuestionText());
        StudySteps.relayout(test);
        StudySteps.screenshotWithDialog(test, first, "jstudy_case_scenario.png");
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStartTest.screenshot(test, "jstudy_case_question.png");

        // case study 1: four right, one wrong; case study 2: all right
        for (int i = 0; i < 10; i++) {
            assertEquals("Question " + (i + 1) + " of 10",
                    ((TextView) test.findViewById(R.id.question_number_textview)).getText().toString());
            StudySteps.answer(test, i != 2);
            test.findViewById(R.id.next_question_button).performClick();
            ShadowLooper.idleMainLooper();
            // The fifth Next leaves the first case study, so the second scenario dialog appears
            // here.
            if (i == 4) {
                AlertDialog second = scenario();
                assertEquals(catalogue.get(1).getDescription(), message(second));
                second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        // past the last page: the results prompt
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        StudySteps.next(test, ResultsActivity.class);

        SharedPreferences scores = main.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE);
        // Scores are stored under the accepted id plus "CaseStudy"; ten entries follow ten
        // answers.
        assertEquals(1, scores.getInt("AB2001CaseStudy", 0));
        assertEquals(-1, scores.getInt("AB2008CaseStudy", 0));
        assertEquals(10, scores.getAll().size());
        List<TestLogRecord> logs = new TheoryDatabase(main, true).getTestLogs(null, null);
        assertEquals(1, logs.size());
        // Nine of ten right is stored as a 90 percent result.
        assertEquals(90f, logs.get(0).getResult(), 0.01f);

        // back on the list: stars from the stored scores
        mainController.stop().start();
        StudySteps.returnTo(mainController);
        // Four of five correct shows four stars, five of five shows five, and an untaken study
        // shows none.
        assertEquals(4, stars(main, 0));
        assertEquals(5, stars(main, 1));
        assertEquals(0, stars(main, 2));
        // The last row is also a rating row.
        assertSame(CaseStudyRatingViewHolder.class, row(main, 9).getClass());
        // Scrolls back to the top before the screenshot.
        row(main, 0);
        AppStartTest.screenshot(main, "jstudy_case_list_stars.png");
    }

    @Test
    public void showMarkOpensTheExplanationAfterARotation() {
        MainActivity main = StudySteps.startMainAt(R.id.case_studies_item).get();
        row(main, 0).itemView.performClick();
        main.findViewById(R.id.next_framelayout).performClick();
        ActivityController<CaseStudiesQuestionsActivity> controller = StudySteps.next(main, CaseStudiesQuestionsActivity.class);
        scenario().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Recreating the activity rebuilds it as in a rotation; the scenario dialog must then
        // appear again.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        scenario().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        controller.get().findViewById(R.id.question_mark_button).performClick();
        AlertDialog explanation = scenario();
        assertEquals("DVSA explanation", ((TextView) explanation.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
