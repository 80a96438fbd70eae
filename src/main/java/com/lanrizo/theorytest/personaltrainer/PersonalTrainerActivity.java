/*
 * Runs a personal-trainer test session: it loads a question set, shows one question per page in a
 * forward-only pager, and records answers, flags and clicked answers as the question fragments
 * report them. The per-question maps live in this activity, are saved and restored across
 * recreation, and feed both the stored test result and the results screen. Leaving through the
 * exit dialog or the results dialog always writes the result row first. When voice-over is on, a
 * text-to-speech engine reads each question as its page is selected, but only after the engine has
 * finished initialising.
 */
package com.lanrizo.theorytest.personaltrainer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanrizo.theorytest.auxiliary.AppFragmentPagerAdapter;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.auxiliary.OneWayViewPager;
import com.lanrizo.theorytest.auxiliary.QuestionSelector;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.questions.ReviewSummary;
import com.lanrizo.theorytest.startscreen.settings.AccentChoiceListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is the answer listener for every question fragment, so those fragments write into
 * the maps below through the listener methods.
 */
public class PersonalTrainerActivity extends AppCompatActivity implements
        QuestionFragment.AnswerListener, AccentChoiceListener, TextToSpeech.OnInitListener{

    private OneWayViewPager viewPager;

    private QuestionPagerAdapter pagerAdapter;

    private Toolbar toolbar;
    private Button nextButton;
    private ImageButton flagButton;

    private TheoryDatabase database;
    /**
     * These are the pager's pages in order; index i in this list is page i of the pager.
     */
    private List<Question> questions;
    /**
     * Holds the mark per question id: 0 means shown but not marked, a positive value counts as
     * correct, and any non-zero value counts as answered.
     */
    private HashMap<Long, Integer> questionMarks;
    /**
     * Holds the row ids of the answers clicked for each question, passed on unchanged to the
     * results screen.
     */
    private HashMap<Long, List<Long>> clickedIds;
    /**
     * Filled with 0 for every question whose position is 0, and otherwise only carried through
     * save/restore and into the results intent.
     */
    private HashMap<Long, Integer> shownFirstTime;
    private HashMap<Long, String> topicTitles;

    private FirebaseAnalytics analytics;

    private boolean analyticsEnabled;

    private boolean voiceOverEnabled;

    private TextToSpeech textToSpeech;

    private SharedPreferences prefs;

    /**
     * Set to true only after a successful engine setup, so speak() is a no-op until then or after
     * a failed setup.
     */
    private boolean voiceOverActive = false;

    /**
     * Set in onResume and read in onPause to add the seconds spent on screen to the usage
     * counters.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled)
            analytics = FirebaseAnalytics.getInstance(this);
        if (AppUtils.isNightModeOn(this))
            setTheme(R.style.DarkTheme);
        else setTheme(AppUtils.getThemeResId(this));
        setContentView(R.layout.activity_personal_trainer);

        prefs.edit().putBoolean("test_was_opened", true).apply();

        // The launch counter grows only on a fresh start, not when the activity is recreated after
        // a rotation.
        if (savedInstanceState == null) {
            int count = prefs.getInt("test_launches_count", 0) + 1;
            prefs.edit().putInt("test_launches_count", count).apply();
        }

        boolean primaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        database = new TheoryDatabase(this, primaryCategoriesChosen);
        topicTitles = database.getTopicNames();

        // On recreation the same questions are fetched again through the saved WHERE and ORDER BY
        // clauses, so pages keep their order and the saved maps still match the question ids.
        if (savedInstanceState != null){
            String whereClause = savedInstanceState.getString("questions_where_clause");
            String orderByClause = savedInstanceState.getString("questions_order_by_clause");
            questions = database.queryQuestions(whereClause, null, orderByClause, null);
            questionMarks = (HashMap<Long, Integer>) savedInstanceState.getSerializable("questions_marks");
            clickedIds = (HashMap<Long, List<Long>>) savedInstanceState.getSerializable("questions_clicked_ids");
            shownFirstTime = (HashMap<Long, Integer>) savedInstanceState.getSerializable("questions_shown_first_time");
        } else {
            // A fresh start draws a new question set and empty maps.
            questions = QuestionSelector.loadQuestions(database);
            questionMarks = new HashMap<>();
            clickedIds = new HashMap<>();
            shownFirstTime = new HashMap<>();

            for (Question question : questions){
                if (question.getLastCorrectAttempts() == 0)
                    shownFirstTime.put(question.getQuestionId(), 0);
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)  {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Button resultsButton = (Button) findViewById(R.id.results_button);
        resultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResultsDialogRequest().show();
            }
        });

        viewPager = (OneWayViewPager) findViewById(R.id.questions_viewpager);
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        nextButton = (Button) findViewById(R.id.next_question_button);
        // The arrow drawables are tinted to the theme's navigation colour, and null slots in the
        // compound-drawable array are skipped.
        for (Drawable d : nextButton.getCompoundDrawables()) {
            if (d != null) {
                d.setColorFilter(AppUtils.getAttributeColor(this, R.attr.navBarTintColor),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with 10 questions, pages 0 to 8 move on to the next page, and page 9
                // opens the results dialog instead.
                int currentPosition = viewPager.getCurrentItem();
                int size = questions.size();
                if (currentPosition + 1 < size) {
                    viewPager.showNextPage();
                } else
                    showResultsDialogRequest().show();
            }
        });

        flagButton = (ImageButton) findViewById(R.id.flag_button);
        // The guard keeps questions.get(0) from running on an empty set.
        if (!questions.isEmpty()) {
            updateFlagColor(0);
        }
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling a flag updates the database, the Question object, the button tint and
                // the live fragment, so all four stay in step.
                int currentPosition = viewPager.getCurrentItem();
                Question question = questions.get(currentPosition);
                long questionId = question.getQuestionId();
                boolean flagged = !question.isFlagged();
                database.setFlag(questionId, flagged, true);
                question.setFlagged(flagged);
                updateFlagColor(currentPosition);
                setCurrentFlagged(flagged);
            }
        });

        Button markQuestionButton = (Button) findViewById(R.id.question_mark_button);
        markQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPosition = viewPager.getCurrentItem();
                // This is null when the page's fragment has been destroyed, and in that case the
                // click does nothing.
                QuestionFragment fragment = (QuestionFragment)pagerAdapter.getFragmentAt(currentPosition);
                if (fragment != null)
                    fragment.revealResult();
            }
        });

        viewPager.addOnPageChangeListener(new OneWayViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int j) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            // Every new page starts with the button reading SKIP, and recordAnswerScore switches
            // it to NEXT once an answer is scored.
            @Override
            public void onPageSelected(int position) {
                nextButton.setText("SKIP");
                updateFlagColor(position);
                updateTitle(position);

                if (voiceOverEnabled)
                    speakQuestion(position);
            }
        });

        // The engine is created only when voice-over is enabled, and its setup result arrives
        // later in onInit.
        voiceOverEnabled = prefs.getBoolean("voice_over_enabled", false);
        if (voiceOverEnabled) {
            textToSpeech = new TextToSpeech(this, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping and shutting down the engine releases it when the activity is destroyed, and
        // this is skipped when voice-over never created it.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {

        int result;

        // On failure voiceOverActive stays false, so later speak calls stay silent for this
        // session.
        if (status != TextToSpeech.SUCCESS) {
            Toast.makeText(PersonalTrainerActivity.this, "Voice Over: could not initialize", Toast.LENGTH_SHORT).show();
            return;
        }
        // The speech rate defaults to 1 and the accent to "GB", so the locale defaults to en_GB.
        float speechRate = prefs.getFloat("chosen_speech_rate", 1);
        textToSpeech.setSpeechRate(speechRate);
        String lang = prefs.getString("chosen_accent", "GB");
        result = textToSpeech.setLanguage(new Locale("en", lang));

        boolean voiceExists = false;
        // Missing data and an unsupported language are treated alike: a toast is shown and
        // voice-over stays inactive.
        if ((result == TextToSpeech.LANG_MISSING_DATA)
                || (result == TextToSpeech.LANG_NOT_SUPPORTED)) {
            voiceExists = false;
        }
        else
            voiceExists = true;

        if (!voiceExists) {
            Toast.makeText(PersonalTrainerActivity.this, "Voice Over: dialect problems", Toast.LENGTH_SHORT).show();
            return;
        }

        startVoiceOver();
    }

    /**
     * The current page is read aloud right away, because onPageSelected fires only for later page
     * changes.
     */
    private void startVoiceOver() {
        voiceOverActive = true;

        int currentPosition = viewPager.getCurrentItem();
        speakQuestion(currentPosition);
    }

    /**
     * Writes one test-result row and then the answers for the questions that were marked.
     */
    private void saveResults() {

        HashMap<String, Object> results = new HashMap<>();
        // The answers are keyed by question text with the mark widened to long, and questions that
        // are unmarked (null) or shown but unmarked (0) are left out.
        for (Question question : questions) {
            Integer val = questionMarks.get(question.getQuestionId());
            if (val == null || val == 0)
                continue;

            long mark = val;
            results.put(question.getAcceptedId(), mark);
        }

        long timestamp = AppUtils.currentTimestampSeconds();

        // Only positive marks count as correct, while any non-zero mark counts as answered, so a
        // negative mark lowers the percentage.
        int nAnswered = 0, nCorrect = 0;
        for (Map.Entry<Long, Integer> entry : questionMarks.entrySet()) {
            if (entry.getValue() > 0)
                nCorrect++;

            if (entry.getValue() != 0)
                nAnswered++;
        }

        // Example: with 3 positive marks and 1 negative mark, 3 of 4 answered gives 75.0. With
        // nothing answered the result is 0, which avoids a division by zero.
        float percentage = nAnswered > 0 ?
                (float)nCorrect / (float)nAnswered * 100 : 0;
        long result = database.insertTestLog(timestamp, 0, false,
                percentage, true);
        // The answers are inserted only when the result row was written, and they are tied to it
        // through the same timestamp.
        if (result > 0)
            database.insertAnswerLogs(results, timestamp);
    }

    /**
     * Builds the confirmation dialog that the back button opens, and the caller shows it.
     */
    private AlertDialog createExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.on_exit_test_string);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                saveResults();
                // Calling the superclass directly skips this class's onBackPressed, which would
                // otherwise open the dialog again.
                PersonalTrainerActivity.super.onBackPressed();
            }
        });
        AlertDialog dialog = builder.create();
        // The button colours are set in the show listener because the dialog's buttons exist only
        // once it is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                        AppUtils.getAccentColor(PersonalTrainerActivity.this));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        AppUtils.getAccentColor(PersonalTrainerActivity.this));
            }
        });

        return dialog;
    }

    @Override
    public void onBackPressed() {
        createExitDialog().show();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, PersonalTrainerActivity.class);
    }

    @Override
    public void onAccentChosen(String accent) {

    }

    /**
     * Passes the new flag state to the current page's fragment, if that fragment is still alive.
     */
    private void setCurrentFlagged(boolean flagged) {
        int currentPosition = viewPager.getCurrentItem();
        QuestionFragment fragment = (QuestionFragment)pagerAdapter.
                getFragmentAt(currentPosition);
        if (fragment != null) {
            fragment.setLabelVisible(flagged);
        }
    }

    /**
     * Tints the flag button by the flag state of the question at page i, so i must be a valid
     * index.
     */
    private void updateFlagColor(int position) {
        Question question = questions.get(position);
        if (question.isFlagged())
            flagButton.setColorFilter(AppUtils.getAttributeColor(this, R.attr.flagBarItemColor));
        else flagButton.setColorFilter(AppUtils.getAttributeColor(this, R.attr.navBarTintColor));
    }

    @Override
    public void onQuestionAnswered(long questionId, String acceptedId) {

    }

    /**
     * Takes the toolbar title from the map loaded once in onCreate, keyed by the question's
     * getTopicIndex() value.
     */
    private void updateTitle(int position) {
        Question question = questions.get(position);
        long topicIndex = question.getTopicIndex();

        String topicTitle = topicTitles.get(topicIndex);
        toolbar.setTitle(topicTitle);
    }

    @Override
    public void setAnswerResult(long questionId, String acceptedId, int value) {

        questionMarks.put(questionId, value);
    }

    @Override
    public void recordAnswerScore(long questionId, String acceptedId, int value) {

        nextButton.setText("NEXT");

        database.setLastCorrectAttempts(questionId, value);
    }

    @Override
    public void saveClickedAnswers(long questionId, String acceptedId, List<ReviewSummary> clickedAnswers) {

        List<Long> answerIds = new ArrayList<>();
        for (ReviewSummary answer : clickedAnswers) {
            answerIds.add(answer.getRowId());
        }
        clickedIds.put(questionId, answerIds);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The title is refreshed on resume because onPageSelected does not fire for the page that
        // is shown first.
        updateTitle(viewPager.getCurrentItem());

        startTime = System.currentTimeMillis();

        if (analyticsEnabled)
            analytics.setCurrentScreen(this, "Test (Personal Trainer)", PersonalTrainerActivity.class.
                getSimpleName());
        AppUtils.logToFile(this, "Test (Personal Trainer)");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String whereClause = QuestionsActivity.buildWhereClause(questions);
        String orderByClause = QuestionsActivity.buildOrderByClause(questions);

        outState.putString("questions_where_clause", whereClause);
        outState.putString("questions_order_by_clause", orderByClause);
        outState.putSerializable("questions_marks", questionMarks);
        outState.putSerializable("questions_clicked_ids", clickedIds);
        outState.putSerializable("questions_shown_first_time", shownFirstTime);
    }

    /**
     * Builds the spoken text from the question text, the number of answers to choose, and the
     * numbered answer texts.
     */
    private void speakQuestion(int position) {

        StringBuilder sb = new StringBuilder();

        Question question = questions.get(position);
        String questionText = question.getQuestionText();
        sb.append(questionText).append('\n');

        List<ReviewSummary> answers = question.getAnswers();

        // The count of answers with isCorrect() set decides the prompt. Example: 2 gives "Choose
        // 2 answers.", while 1 gives the singular "Choose 1 answer.".
        int correctCount = 0;
        for (ReviewSummary answer : answers) {
            if (answer.isCorrect())
                correctCount++;
        }

        if (correctCount == 1)
            sb.append("Choose 1 answer.\n");
        else sb.append("Choose ").append(correctCount).append(" answers.\n");

        // Answers with empty text are skipped but keep their number, so the third answer is still
        // read as "Answer 3" even when the second is skipped.
        for (int j = 0; j < answers.size(); j++) {
            ReviewSummary answer = answers.get(j);
            String text = answer.getText();
            if (TextUtils.isEmpty(text))
                continue;
            sb.append("Answer ").append(String.valueOf(j + 1)).append('.').append(text).append('.');
        }

        String text = sb.toString();
        speak(text);
    }

    private void speak(String text) {

        if (voiceOverActive) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Creates the question fragments on demand and keeps a position-to-fragment map, so the
     * activity can reach the live page's fragment.
     */
    private class QuestionPagerAdapter extends AppFragmentPagerAdapter {

        private HashMap<Integer, Fragment> fragments;

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new HashMap<>();
        }

        // After a recreation the pager restores its fragments without getItem, so they are
        // recorded here as well.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        /**
         * The entry is removed together with the page, so getFragmentAt returns null for pages
         * that are no longer alive.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            // The pager calls this when it builds a page, which also happens again after an
            // earlier page was destroyed.
            Question question = questions.get(position);
            Fragment fragment = QuestionFragment.newInstance(question, true);
            fragments.put(position, fragment);
            // A shown question counts as unanswered until a mark arrives
            questionMarks.put(question.getQuestionId(), 0);
            return fragment;
        }

        public Fragment getFragmentAt(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return questions.size();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Elapsed whole seconds since onResume are added to both the in-app and the in-test
        // totals.
        long delta = (System.currentTimeMillis() - startTime) / 1000;

        SharedPreferences.Editor editor = prefs.edit();

        long time = prefs.getLong("overall_time_in_app", 0);
        time += delta;
        editor.putLong("overall_time_in_app", time);

        long timeInTests = prefs.getLong("overall_time_in_tests", 0);
        timeInTests += delta;
        editor.putLong("overall_time_in_tests", timeInTests);

        editor.apply();

        // Speaking an empty string with QUEUE_FLUSH stops any reading still going on when the
        // activity goes to the background.
        if (voiceOverEnabled)
            speak("");
    }

    /**
     * Builds, but does not show, the confirmation dialog. Callers call show() on the result.
     */
    private AlertDialog showResultsDialogRequest() {

        final AlertDialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.results_request_string);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Show results", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The result is saved before showResults, which finishes this activity.
                saveResults();
                showResults();
            }
        });
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                        AppUtils.getAccentColor(PersonalTrainerActivity.this));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        AppUtils.getAccentColor(PersonalTrainerActivity.this));
            }
        });

        return dialog;
    }

    /**
     * Opens the results screen for every question with a non-zero mark, kept in pager order, and
     * closes this activity.
     */
    private void showResults() {

        List<Long> successfulIds = new ArrayList<>(clickedIds.size());

        // Questions whose mark is 0 are dropped here. Example: marks {5: 1, 8: 0, 9: -1} keep ids
        // 5 and 9.
        for (Map.Entry<Long, Integer> entry : questionMarks.entrySet()) {
            long key = entry.getKey();
            int mark = entry.getValue();
            if (mark != 0)
                successfulIds.add(key);
        }

        List<Question> successfulQuestions = new ArrayList<>(successfulIds.size());

        for (Question question : questions) {
            if (successfulIds.contains(question.getQuestionId())) {
                successfulQuestions.add(question);
            }
        }

        // If nothing was marked, the first question is passed instead, so the results screen
        // always receives at least one question.
        if (successfulQuestions.isEmpty())
            successfulQuestions.add(questions.get(0));

        String whereClause = QuestionsActivity.buildWhereClause(successfulQuestions);
        String orderByClause = QuestionsActivity.buildOrderByClause(successfulQuestions);

        // All three maps go to the results screen whole, including entries for questions that were
        // filtered out above.
        Intent intent = ResultsActivity.buildMockIntent(this, whereClause, orderByClause,
                questionMarks, clickedIds, shownFirstTime, false, false,
                "Results (Personal Trainer)", "Test (Personal Trainer, Results)");
        startActivity(intent);
        finish();
    }
}
