/*
 * Drives the toolbar search of MainActivity under Robolectric and checks what a query lists, what
 * the ReviseSearchResultsActivity detail shows, and what flagging, the explanation button,
 * voice-over and going back do. The helpers keep one order: openSearch expands the action view so
 * that SearchResultsFragment fills the container, and search then types a query and lays the list
 * out. Only after both can view holders be read or clicked. A clicked row starts the detail as an
 * Intent, which each test builds into its own activity. The flag is read back through a fresh
 * TheoryDatabase, not from the screen.
 */
package com.lanrizo.theorytest.startscreen.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.AppStartTest;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.practice.PracticeStartFragment;
import com.lanrizo.theorytest.practice.PracticeTest;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.startscreen.MainActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Toolbar search from the app's start: results, the detail pager, flagging, back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

    /**
     * Looks the item up again from the toolbar's menu on each call, so it works for whichever
     * MainActivity the test holds.
     */
    private static MenuItem searchItem(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    /**
     * Passing false sets the text without submitting it, so the results follow the query-text
     * listener. The idle runs the filtering that was posted, and the relayout binds rows; without
     * it findViewHolderForAdapterPosition returns null.
     */
    private static RecyclerView search(MainActivity main, String term) {
        ((SearchView) searchItem(main).getActionView()).setQuery(term, false);
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.search_results_recyclerview);
        PracticeTest.relayout(main);
        return list;
    }

    private static void openSearch(MainActivity main) {
        // Expanding must come before search(). The assertion fails at once if the container does
        // not yet hold SearchResultsFragment.
        searchItem(main).expandActionView();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SearchResultsFragment);
    }

    @Test
    public void searchOpenSecondHitFlagItAndGoBack() throws Exception {
        MainActivity main = PracticeTest.startMain();
        openSearch(main);
        RecyclerView list = search(main, "brake");
        // matches in question texts and in answers, all of unlocked categories
        assertEquals(8, list.getAdapter().getItemCount());
        SearchResultViewHolder row = (SearchResultViewHolder) list.findViewHolderForAdapterPosition(0);
        assertTrue(row.categoryTitleView.getText().length() > 0);
        // the matched word is coloured
        CharSequence text = row.questionContentView.getText();
        // Exactly one ForegroundColorSpan over the whole text of the first row, so only the match
        // is coloured and not the whole question.
        assertEquals(1, ((android.text.Spanned) text).getSpans(0, text.length(), android.text.style.ForegroundColorSpan.class).length);
        AppStartTest.screenshot(main, "search_results.png");

        // Adapter position 1 is the second row, and the detail numbers from one, which gives
        // "Question 2 of 8"; the 8 is the same count as the list.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ReviseSearchResultsActivity detail = Robolectric.buildActivity(ReviseSearchResultsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Question 2 of 8", ((TextView) detail.findViewById(R.id.question_number_textview)).getText().toString());
        QuestionResultFragment page = null;
        // Only the pager's current page has its user-visible hint set, so page ends up as the
        // question on screen. A later match in the loop would overwrite an earlier one.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint()) page = (QuestionResultFragment) f;
        }
        Question shown = page.getArguments().getParcelable("question_arg");
        // the answer rows keep the question's order, with the fixed spacer last
        ViewGroup answers = page.getView().findViewById(R.id.answers_container);
        assertEquals(shown.getAnswers().get(0).getText(),
                ((TextView) answers.getChildAt(0).findViewById(R.id.answer_textview)).getText().toString());
        assertEquals(shown.getAnswers().get(3).getText(),
                ((TextView) answers.getChildAt(6).findViewById(R.id.answer_textview)).getText().toString());
        AppStartTest.screenshot(detail, "search_detail.png");
        // a divider is a thin line, not a view that fills the rest of the card
        assertTrue(answers.getChildAt(1).getHeight() < answers.getChildAt(0).getHeight());

        detail.findViewById(R.id.flag_button).performClick();
        // A new TheoryDatabase reads the stored row by its _id, which proves the flag was written
        // and not just drawn.
        TheoryDatabase db = new TheoryDatabase(RuntimeEnvironment.getApplication(), true);
        assertTrue(db.queryQuestions("_id=" + shown.getQuestionId(), null, null, null).get(0).isFlagged());
        detail.findViewById(R.id.question_mark_button).performClick();
        assertEquals(shown.getExplanation(), ((TextView) PracticeTest.latestDialog().findViewById(android.R.id.message)).getText().toString());
        PracticeTest.latestDialog().dismiss();
        // Going back finishes only the detail. main stays alive with its search still expanded for
        // the collapse below.
        detail.onBackPressed();
        assertTrue(detail.isFinishing());

        // collapsing the search returns to the practice list
        searchItem(main).collapseActionView();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PracticeStartFragment);
    }

    @Test
    public void explanationOpensAfterTheDetailIsRecreated() {
        Context app = RuntimeEnvironment.getApplication();
        // Opens the detail straight from an intent for one question, chosen by accepted_id, at
        // position 0. recreate() destroys and rebuilds the activity, so the explanation button
        // must still find its question afterwards.
        Intent intent = ReviseSearchResultsActivity.createIntent(app, "accepted_id='AB2001'", null, 0);
        ReviseSearchResultsActivity detail = Robolectric.buildActivity(ReviseSearchResultsActivity.class, intent)
                .setup().recreate().get();
        ShadowLooper.idleMainLooper();
        detail.findViewById(R.id.question_mark_button).performClick();
        // The expected explanation comes from the same selection, read from the database.
        Question shown = new TheoryDatabase(app, true).queryQuestions("accepted_id='AB2001'", null, null, null).get(0);
        assertEquals(shown.getExplanation(), ((TextView) PracticeTest.latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void lockedCategoriesAreLeftOutDetailSpeaksAndNoHitsShowNothing() {
        MainActivity main = PracticeTest.startMain();
        openSearch(main);
        // "lorry" is in an answer of an unlocked question and in a question of a locked category
        RecyclerView hits = search(main, "lorry");
        // One hit: the match in an answer counts, and the question in the locked category does
        // not.
        assertEquals(1, hits.getAdapter().getItemCount());
        // the detail page reads its question aloud when voice-over is on
        main.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("voice_over_enabled", true).commit();
        // Registers en-GB with the shadow engine so that a request for that language is reported
        // as available.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB"));
        hits.findViewHolderForAdapterPosition(0).itemView.performClick();
        Robolectric.buildActivity(ReviseSearchResultsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow keeps the init listener without calling it, so the test reports a successful
        // init itself. Only then is anything spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith("Which two road users are most at risk at junctions?\nChoose 2 answers."));
        // The same screen is searched again for a term with no match. Zero children as well as
        // zero items shows that the earlier rows are gone from the list.
        RecyclerView list = search(main, "zebedee");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, list.getChildCount());
    }
}
