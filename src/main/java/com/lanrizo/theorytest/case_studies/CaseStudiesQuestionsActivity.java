/*
 * Runs a quiz over the questions of the case studies passed in the launching intent. onCreate
 * builds an SQL IN clause and a CASE ordering clause from the question codes, loads the matching
 * questions from TheoryDatabase, gives them their case-study text, and shows one per ViewPager
 * page as a QuestionFragment. The activity implements the fragments' answer-listener callbacks,
 * which fill the marks and clicked-answer maps, and those maps survive recreation through the
 * saved-instance bundle. A scenario dialog opens whenever the pager reaches a different case
 * study, and optional text-to-speech reads each question aloud. Leaving or asking for results
 * turns the marks into a test log and answer logs before ResultsActivity starts.
 */
package com.lanrizo.theorytest.case_studies;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.auxiliary.CustomViewPager;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.questions.ReviewSummary;
import com.lanrizo.theorytest.startscreen.settings.AccentChoiceListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CaseStudiesQuestionsActivity extends AppCompatActivity implements QuestionFragment.AnswerListener,
        AccentChoiceListener, TextToSpeech.OnInitListener {

    private TheoryDatabase database;

    private List<Question> questions;
    /**
     * Keyed by question id. Every question starts at 0, which saveResults treats as unanswered. A
     * value above 0 counts as correct, and any other non-zero value counts as answered but not
     * correct.
     */
    private HashMap<Long, Integer> marksByQuestion;
    /**
     * Row ids of the answer summaries reported for each question, replaced on every
     * saveClickedAnswers call.
     */
    private HashMap<Long, List<Long>> clickedAnswersByQuestion;
    /**
     * Holds, with value 0, the ids of the questions whose last-correct-attempts count was 0 when
     * the test started. It is passed on to ResultsActivity.
     */
    private HashMap<Long, Integer> shownFirstTime;
    /**
     * Both clauses are built once in onCreate and reused by showResults, so ResultsActivity can
     * query the same questions in the same order.
     */
    private String caseStudyWhereClause;
    private String caseStudyOrderClause;

    private CustomViewPager viewPager;
    private CaseStudiesQuestionsActivity.QuestionPagerAdapter pagerAdapter;
    private TextView questionNumberView;
    private ProgressBar progressBar;

    private TextToSpeech textToSpeech;
    private boolean voiceOverEnabled;
    private SharedPreferences preferences;

    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;

    private ArrayList<CaseStudy> caseStudies = new ArrayList<>();
    /**
     * Keyed by question code, which is the id that Question.getAcceptedId() returns for these
     * questions. This lets a loaded question find its case study.
     */
    private HashMap<String, CaseStudy> caseStudyByQuestionId = new HashMap<>();

    /**
     * Reset to null on every creation, so the first showCaseStudyScenario call after onCreate
     * always opens the dialog.
     */
    private CaseStudy lastShownCaseStudy = null;
    /**
     * Set in onResume and read in onPause to measure the visible time.
     */
    private long sessionStartTime;
    /**
     * While true, the navigation handlers skip stopCurrentQuestion.
     */
    private boolean firstQuestionPending = true;
    /**
     * Set only by startVoiceOver after a successful engine init. Until then speak() does nothing,
     * so onPause may call it before the engine is ready.
     */
    private boolean speechStarted = false;

    /**
     * The positive button calls super.onBackPressed directly, because calling this class's
     * override would just open this dialog again. Results are saved before leaving.
     */
    private AlertDialog createExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.on_exit_test_string);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                saveResults();
                CaseStudiesQuestionsActivity.super.onBackPressed();
            }
        });
        final AlertDialog dialog = builder.create();
        // Tinting happens in the show listener because the dialog's buttons are available once it
        // is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(AppUtils.getAccentColor(CaseStudiesQuestionsActivity.this));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(AppUtils.getAccentColor(CaseStudiesQuestionsActivity.this));
            }
        });
        return dialog;
    }

    /**
     * Same layout as the exit dialog, but the positive button saves and then opens the results
     * screen.
     */
    private AlertDialog createResultsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.results_request_string);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton("Show results", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                saveResults();
                showResults();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(AppUtils.getAccentColor(CaseStudiesQuestionsActivity.this));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(AppUtils.getAccentColor(CaseStudiesQuestionsActivity.this));
            }
        });

        return dialog;
    }

    /**
     * finish() removes the test from the back stack, so pressing back on the results screen does
     * not reopen it.
     */
    private void showResults() {
        Intent intent = ResultsActivity.buildCaseStudyIntent(this, caseStudyWhereClause, caseStudyOrderClause,
                marksByQuestion, clickedAnswersByQuestion, shownFirstTime, caseStudies,
                "Results (Case Study)", "Test (Case Study, Results)");
        startActivity(intent);
        finish();
    }

    private void startVoiceOver() {
        speechStarted = true;
        speakQuestion(viewPager.getCurrentItem());
    }

    /**
     * Only pages the pager adapter currently holds have a fragment. A null lookup skips the cancel
     * step.
     */
    private void stopCurrentQuestion() {
        int currentPosition = viewPager.getCurrentItem();
        QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragment(currentPosition);
        if (fragment != null) {
            fragment.cancelScheduledFinish();
        }
    }

    /**
     * The first loop keys each non-zero mark by accepted id plus "CaseStudy", the same suffix
     * saveCaseStudyCount uses. Unanswered questions (mark 0) are left out, and a repeated accepted
     * id keeps the later question's score.
     */
    private void saveResults() {
        Map<String, Long> scoresByCaseStudy = new HashMap<>();
        for(Question question: questions) {
            Integer currentAnswerScore = marksByQuestion.get(question.getQuestionId());
            if(currentAnswerScore != null && currentAnswerScore != 0) {
                scoresByCaseStudy.put(question.getAcceptedId() + "CaseStudy",
                        Long.valueOf(currentAnswerScore));
            }
        }

        long currentTime = AppUtils.currentTimestampSeconds();
        int answersGiven = 0;
        int correctAnswers = 0;

        // Example: marks 1, 0 and -1 give answersGiven 2 and correctAnswers 1, so the percentage
        // is 50. The != 0 guard below leaves 0 when nothing was answered instead of dividing by
        // zero.
        for(Map.Entry<Long, Integer> entry: marksByQuestion.entrySet()) {
            if(entry.getValue() > 0) {
                correctAnswers += 1;
            }
            if(entry.getValue() != 0) {
                answersGiven += 1;
            }
        }

        float currentPercentage = 0;
        if(answersGiven != 0) {
            currentPercentage = (float) correctAnswers / answersGiven * 100;
        }

        Long insertResult = database.insertTestLog(currentTime, 0, false,
                currentPercentage, true);

        // Answer logs are written only when the test-log insert returns a positive result.
        if(insertResult > 0) {
            database.insertAnswerLogs(scoresByCaseStudy, currentTime);
        }
    }

    /**
     * Leaving always goes through the confirmation dialog, which saves results before finishing.
     */
    @Override
    public void onBackPressed() {
        AlertDialog dialog = createExitDialog();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        analyticsEnabled = preferences.getBoolean("analytics_enabled_current_value", true);

        if(analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        // The theme is set before setContentView so the layout inflates with it.
        if(AppUtils.isNightModeOn(this)) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(AppUtils.getThemeResId(this));
        }
        setContentView(R.layout.activity_case_studies_questions);

        preferences.edit().putBoolean("test_was_opened", true).apply();

        // A null bundle means a fresh start, so recreations such as rotation do not raise the
        // launch count.
        if(savedInstanceState == null) {
            int launchesCount = preferences.getInt("test_launches_count", 0) + 1;
            preferences.edit().putInt("test_launches_count", launchesCount).apply();
        }

        // The stored flag decides which data set TheoryDatabase opens.
        boolean isPcvData = preferences.getBoolean("are_primary_categories_chosen", true);
        getSharedPreferences("prefs_case_studies", MODE_PRIVATE);
        this.database = new TheoryDatabase(this, isPcvData);
        // Requires extras holding "selected_case_studies", as createIntent supplies. Without
        // extras, getExtras() returns null and this line throws.
        caseStudies = getIntent().getExtras().getParcelableArrayList("selected_case_studies");
        StringBuilder builder = new StringBuilder();
        StringBuilder orderBuilder = new StringBuilder();
        builder.append("accepted_id");
        builder.append(" IN (");
        // Orders the questions as they appear in the selected case studies
        orderBuilder.append("CASE ");

        int questionIndex = 0;
        // Example: codes A1 then A2 give "accepted_id IN ('A1','A2')" and a CASE that maps A1 to 0
        // and A2 to 1, so rows sort by case-study order. A code found in two case studies maps to
        // the last one that contains it.
        for(CaseStudy caseStudy: caseStudies) {
            for(com.lanrizo.theorytest.case_studies.Question question: caseStudy.getQuestions()) {
                String questionCode = question.getQuestionCode();
                caseStudyByQuestionId.put(questionCode, caseStudy);
                builder.append('\'');
                builder.append(questionCode);
                builder.append("',");
                orderBuilder.append(" WHEN ");
                orderBuilder.append("accepted_id");
                orderBuilder.append(" LIKE ");
                orderBuilder.append('\'');
                orderBuilder.append(questionCode);
                orderBuilder.append('\'');
                orderBuilder.append(" THEN ");
                orderBuilder.append(questionIndex);
                questionIndex += 1;
             }
        }

        // Turns the trailing comma into the closing parenthesis. With no question codes, the
        // replaced character is the opening parenthesis itself.
        builder.replace(builder.length() - 1, builder.length(), ")");
        orderBuilder.append(" END ASC");
        caseStudyWhereClause = builder.toString();
        caseStudyOrderClause = orderBuilder.toString();
        questions = database.queryQuestions(caseStudyWhereClause, null, caseStudyOrderClause,
                null);

        for(Question question: questions) {
            // Assumes every returned question's code is in caseStudyByQuestionId. Otherwise this
            // throws a NullPointerException. The question text is the case-study question text.
            question.setQuestionText(caseStudyByQuestionId.get(question.getAcceptedId())
                    .findQuestion(question.getAcceptedId()).getText());
        }

        // On recreation, the three maps come back from the keys written in onSaveInstanceState, so
        // the key strings in both places must match.
        if(savedInstanceState == null) {
            marksByQuestion = new HashMap<>();
            for(Question question: questions) {
                marksByQuestion.put(question.getQuestionId(), 0);
            }

            clickedAnswersByQuestion = new HashMap<>();
            shownFirstTime = new HashMap<>();

            for(Question question: questions) {
                if(question.getLastCorrectAttempts() == 0) {
                    shownFirstTime.put(question.getQuestionId(), 0);
                }
            }

        } else {
            marksByQuestion = (HashMap<Long, Integer>) savedInstanceState.getSerializable
                    ("questions_marks");
            clickedAnswersByQuestion = (HashMap<Long, List<Long>>) savedInstanceState.getSerializable
                    ("questions_clicked_ids");
            shownFirstTime = (HashMap<Long, Integer>) savedInstanceState.getSerializable
                    ("questions_shown_first_time");
        }

        viewPager = (CustomViewPager) findViewById(R.id.questions_viewpager);
        // The adapter is created after the questions are loaded, because getCount and getItem read
        // that list.
        pagerAdapter = new CaseStudiesQuestionsActivity.QuestionPagerAdapter
                (getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);

        questionNumberView = (TextView) findViewById(R.id.question_number_textview);

        progressBar = (ProgressBar) findViewById(R.id.questions_count_progressbar);
        // setProgressTintList exists from API 21 onward, so older devices tint the progress
        // drawable with a color filter instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(
                    AppUtils.getAttributeColor(this, R.attr.horizontalProgressBarColor)));
        } else {
            progressBar.getProgressDrawable().setColorFilter(
                    AppUtils.getAttributeColor(this, R.attr.horizontalProgressBarColor),
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Both calls index into the question list, and showCaseStudyScenario would throw on an
        // empty list.
        if(!questions.isEmpty()) {
            updateQuestionNumber(1);
            showCaseStudyScenario(0);
        }

        Button exitButton = (Button) findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button resultsButton = (Button) findViewById(R.id.results_button);
        // Unlike the next button on the last page, this button saves and opens the results without
        // asking first.
        resultsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveResults();
                showResults();
            }
        });

        final Button showPreviousQuestionButton = (Button) findViewById(R.id.previous_question_button);
        for(Drawable drawable: showPreviousQuestionButton.getCompoundDrawables()) {
            if(drawable != null) {
                drawable.setColorFilter(AppUtils.getAttributeColor(this, R.attr.navBarTintColor),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }

        showPreviousQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!firstQuestionPending) {
                    stopCurrentQuestion();
                }
                viewPager.showPreviousPage();
            }
        });

        final Button showNextQuestionButton = (Button) findViewById(R.id.next_question_button);
        for(Drawable drawable: showNextQuestionButton.getCompoundDrawables()) {
            if(drawable != null) {
                drawable.setColorFilter(AppUtils.getAttributeColor(this, R.attr.navBarTintColor),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }

        showNextQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: with 5 questions and page 4 showing, 4 + 1 < 5 is false, so the results
                // dialog opens instead of moving on.
                if(viewPager.getCurrentItem() + 1 < questions.size()) {
                    if(!firstQuestionPending) {
                        stopCurrentQuestion();
                    }
                    viewPager.showNextPage();
                } else {
                    AlertDialog dialog = createResultsDialog();
                    dialog.show();
                }
            }
        });

        Button scenarioButton = (Button) findViewById(R.id.scenario_button);
        scenarioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the scenario for the current question on every press and leaves
                // lastShownCaseStudy unchanged.
                int position = viewPager.getCurrentItem();
                Question currentQuestion = questions.get(position);
                String questionCode = currentQuestion.getAcceptedId();
                CaseStudy caseStudy = caseStudyByQuestionId.get(questionCode);
                AlertDialog dialog = createScenarioDialog(caseStudy.getDescription());
                dialog.show();
            }
        });

        final Button showMarkButton = (Button) findViewById(R.id.question_mark_button);
        showMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reveals the result only when the current page's fragment is held by the adapter.
                int position = viewPager.getCurrentItem();
                QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragment(position);
                if(fragment != null) {
                    fragment.revealResult();
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // SCROLL_STATE_DRAGGING is the drag start of a swipe. It gets the same handling as
                // the arrow buttons.
                if(state == ViewPager.SCROLL_STATE_DRAGGING && !firstQuestionPending) {
                    stopCurrentQuestion();
                }
            }

            @Override
            public void onPageSelected(int position) {
                updateQuestionNumber(position + 1);
                if(position == 0) {
                    showPreviousQuestionButton.setEnabled(false);
                } else {
                    showPreviousQuestionButton.setEnabled(true);
                }

                showCaseStudyScenario(position);

                if(voiceOverEnabled) {
                   speakQuestion(position);
                }
            }

        });

        // The engine is created with this activity as its init listener, and onInit starts the
        // voice-over once the engine is ready.
        voiceOverEnabled = preferences.getBoolean("voice_over_enabled", false);
        if(voiceOverEnabled) {
            textToSpeech = new TextToSpeech(this, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any speech and releases the engine when the activity is destroyed.
        if(textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // The rate and accent come from preferences, and the accent is used as the country of an
        // English Locale. On failure speechStarted stays false, so later speak() calls do nothing.
        if(status == TextToSpeech.SUCCESS){
            float previousRate = preferences.getFloat("chosen_speech_rate", 1f);
            textToSpeech.setSpeechRate(previousRate);
            String previousAccentCode = preferences.getString("chosen_accent", "GB");
            int availabilityAccent = textToSpeech.setLanguage(new Locale("en", previousAccentCode));

            if(availabilityAccent == TextToSpeech.LANG_MISSING_DATA
                    || availabilityAccent == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(this, "Voice Over: dialect problems", Toast.LENGTH_SHORT).show();
            } else {
                startVoiceOver();
            }

        } else {
            Toast.makeText(this, "Voice Over: could not initialize", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Integer division drops partial seconds: 2999 ms adds 2 seconds. The same amount is added
        // to both running totals.
        long timeSpentSeconds = (System.currentTimeMillis() - sessionStartTime) / 1000;
        long timeInAppSeconds = preferences.getLong("overall_time_in_app", 0) + timeSpentSeconds;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("overall_time_in_app", timeInAppSeconds);
        long timeInTestsSeconds = preferences.getLong("overall_time_in_tests", 0) + timeSpentSeconds;
        editor.putLong("overall_time_in_tests", timeInTestsSeconds);
        editor.apply();
        // Speaking an empty string with QUEUE_FLUSH cuts off any speech still playing when the
        // activity pauses.
        if(voiceOverEnabled) {
            speak("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the timer that onPause uses to add to the running time totals.
        sessionStartTime = System.currentTimeMillis();
        if(analyticsEnabled) {
            analytics.setCurrentScreen(this, "Test (Case Study)",
                    CaseStudiesQuestionsActivity.class.getSimpleName());
        }

        AppUtils.logToFile(this, "Test (Case Study)");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The three HashMaps are Serializable, which lets them go straight into the bundle.
        outState.putSerializable("questions_marks", marksByQuestion);
        outState.putSerializable("questions_clicked_ids", clickedAnswersByQuestion);
        outState.putSerializable("questions_shown_first_time", shownFirstTime);
    }

    /**
     * Keeps a position-to-fragment map next to FragmentStatePagerAdapter's own handling, so the
     * activity can reach live fragments through getFragment.
     */
    public class QuestionPagerAdapter extends FragmentStatePagerAdapter {
        private HashMap<Integer, Fragment> fragments = new HashMap<>();

        public QuestionPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
           // Each page gets a fresh QuestionFragment built from the question at that position.
           QuestionFragment fragment = QuestionFragment.newInstance(questions.get(position), true);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        /**
         * Returns null for pages the pager has not created or has already destroyed.
         */
        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        // After a recreation the pager restores its fragments without getItem, so they are
        // recorded here as well.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry keeps the map limited to fragments the pager still holds.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }
    }

    private AlertDialog createScenarioDialog(String description) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Scenario");
        builder.setMessage(description);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(AppUtils.getAccentColor(CaseStudiesQuestionsActivity.this));
            }
        });

        return dialog;
    }

    /**
     * QUEUE_FLUSH drops whatever is being spoken, so each new question replaces the previous one.
     */
    private void speak(String message) {
        if(speechStarted) {
            textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * CaseStudy.equals decides whether the case study changed, so moving between questions of the
     * same case study does not reopen the dialog.
     */
    private void showCaseStudyScenario(int position) {
        Question currentQuestion = questions.get(position);
        String questionCode = currentQuestion.getAcceptedId();
        CaseStudy caseStudy = caseStudyByQuestionId.get(questionCode);
        if((lastShownCaseStudy == null) || (!lastShownCaseStudy.equals(caseStudy))) {
            AlertDialog dialog = createScenarioDialog(caseStudy.getDescription());
            dialog.show();
            lastShownCaseStudy = caseStudy;
        }
    }

    /**
     * Example: one correct answer among the texts X, an empty text and Z reads the question, then
     * "Choose 1 answer.", then "Answer 1.X." and "Answer 3.Z.".
     */
    private void speakQuestion(int position) {
        StringBuilder builder = new StringBuilder();
        Question currentQuestion = questions.get(position);
        builder.append(currentQuestion.getQuestionText());
        builder.append('\n');
        List<ReviewSummary> reviewSummaries = currentQuestion.getAnswers();

        int correctAnswersCount = 0;
        for(ReviewSummary summary: reviewSummaries) {
            // Counts the answers with isCorrect set, which is announced as the number to choose.
            // A count of 0 reads "Choose 0 answers."
            if(summary.isCorrect()) {
                correctAnswersCount += 1;
            }
        }

        if(correctAnswersCount == 1) {
            builder.append("Choose 1 answer.\n");
        } else {
            builder.append("Choose ");
            builder.append(correctAnswersCount);
            builder.append(" answers.\n");
        }

        for(int i = 0; i < reviewSummaries.size(); i++) {
            String answerText = reviewSummaries.get(i).getText();
            // Answers without a text are skipped, but numbering still uses the list index. The
            // spoken numbers can therefore skip values.
            if(!TextUtils.isEmpty(answerText)) {
                builder.append("Answer ");
                builder.append(String.valueOf(i + 1));
                builder.append('.');
                builder.append(answerText);
                builder.append('.');
            }
        }

        speak(builder.toString());
    }

    /**
     * Example: question 1 of 3 gives 33.33, which the cast truncates to 33. The last question
     * gives 100.
     */
    private void updateQuestionNumber(int currentNumber) {
        int totalQuestions = pagerAdapter.getCount();
        String text = String.format(getString(R.string.question_number),
                currentNumber, totalQuestions);
        questionNumberView.setText(text);
        float currentProgress = 100.0f * currentNumber / totalQuestions;
        progressBar.setProgress((int) currentProgress);
    }

    /**
     * Writes each answer's score to the database as it arrives, apart from the summary logs that
     * saveResults writes.
     */
    @Override
    public void recordAnswerScore(long questionId, String acceptedId, int score) {
        // The score argument is passed on as the answer score written to the database.
        saveCaseStudyCount(acceptedId, score);
    }

    /**
     * A later result for the same question overwrites the earlier one, so only the last result
     * counts in saveResults.
     */
    @Override
    public void setAnswerResult(long questionId, String acceptedId, int answerResult) {
        marksByQuestion.put(questionId, answerResult);
    }

    /**
     * Replaces any earlier list for this question with the row ids of the given summaries.
     */
    @Override
    public void saveClickedAnswers(long questionId, String acceptedId, List<ReviewSummary> reviewSummaryList) {
        List<Long> clickedIds = new ArrayList<>();
        for(ReviewSummary summary: reviewSummaryList) {
            clickedIds.add(summary.getRowId());
        }
        clickedAnswersByQuestion.put(questionId, clickedIds);
    }

    @Override
    public void onAccentChosen(String accentCode) {

    }

    @Override
    public void onQuestionAnswered(long questionId, String acceptedId) {

    }

    /**
     * The extra key must match the one that onCreate reads.
     */
    public static Intent createIntent(Context context, ArrayList<CaseStudy> selectedCaseStudies) {
        Intent intent = new Intent(context, CaseStudiesQuestionsActivity.class);
        intent.putParcelableArrayListExtra("selected_case_studies", selectedCaseStudies);
        return intent;
    }

    /**
     * Adds the same "CaseStudy" suffix that saveResults uses for its answer-log keys.
     */
    public void saveCaseStudyCount(String questionCode, int answerScore) {
        String caseStudyCode = questionCode + "CaseStudy";
        database.storeAnswerResult(caseStudyCode, answerScore);
    }

    /**
     * Reads the suffixed code from preferences, giving 0 when no value is stored.
     */
    public static int getCaseStudyCount(SharedPreferences preferences, String questionCode) {
        questionCode = questionCode + "CaseStudy";
        return preferences.getInt(questionCode, 0);
    }
}
