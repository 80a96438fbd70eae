/*
 * Runs a practice test. On a fresh start it loads a random set of questions from the database,
 * using the group headers, filter and limit in the intent, and shows one question fragment per
 * ViewPager page. After a recreation it reloads the same questions in the same order by ID, using
 * where and order-by clauses saved in the bundle. Fragments report answers through the
 * AnswerListener callbacks, which fill maps keyed by question id: marks, clicked answer ids and
 * last-correct-attempt scores. These maps survive recreation, and saveSessionResults writes them
 * to the database before the results screen opens or the test closes. Optional voice-over reads
 * each selected page, and tutorial mode chains overlays that answer, flag and move on before
 * jumping to results.
 */
package com.lanrizo.theorytest.questions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.auxiliary.CustomViewPager;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialActionListener;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialCallback;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialOverlay;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialOverlay.TutorialBuilder;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialSequence;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialShape;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.startscreen.settings.AccentChoiceListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is the answer listener for every question fragment it creates. It is also the
 * TextToSpeech init listener, so the engine built in onCreate reports back through onInit on this
 * same object.
 */
public class QuestionsActivity extends AppCompatActivity implements QuestionFragment.AnswerListener, AccentChoiceListener, TextToSpeech.OnInitListener {

    private ImageButton flagButton;
    private ProgressBar progressBar;
    private TextView questionNumberView;
    /**
     * Besides creating pages, the adapter records the live fragment for each position. Every
     * lookup of the current QuestionFragment goes through it.
     */
    private QuestionsActivity.QuestionPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;
    /**
     * List index equals ViewPager position, so questions.get(viewPager.getCurrentItem()) is the
     * question currently on screen. The adapter's page count is read from this list as well.
     */
    private List<Question> questions;

    /**
     * Set on the first layout callback of the Next button, so the tutorial chain is started at
     * most once per activity instance.
     */
    private boolean tutorialTriggered;
    /**
     * Set by any tutorial skip button and saved in the bundle, so a recreated activity does not
     * start the tutorial again.
     */
    private boolean tutorialSkipped;
    /**
     * Read from the "tutorial_mode" intent extra. It decides whether Back asks for confirmation
     * and whether the tutorial chain is attached.
     */
    private boolean tutorialMode;

    /**
     * Every question id gets an entry of 0 when the test is built, and setAnswerResult overwrites
     * it. Non-zero values count as attempted in showResults and saveSessionResults. Positive
     * values count toward the percentage's numerator.
     */
    private HashMap<Long, Integer> marks;
    /**
     * Maps a question id to the row ids of the answers its fragment reported as clicked. Each
     * report replaces the whole list for that question.
     */
    private HashMap<Long, List<Long>> clickedIds;
    /**
     * Only question ids whose last correct attempts are 0 are put here at start, each with value 0.
     * The map is handed to the results screen unchanged by this class.
     */
    private HashMap<Long, Integer> shownFirstTime;
    /**
     * Starts empty and only gains entries reported through recordAnswerScore. saveSessionResults
     * writes each entry to the database.
     */
    private HashMap<Long, Integer> lastCorrectAttempts;

    /**
     * Read from preferences on each creation. When false, leaving a page by button or by drag
     * first calls resetCurrentFragment. Each fragment also receives the value when created.
     */
    private boolean showResultsInstantly;

    /**
     * Preference flag: when true, a TextToSpeech engine is created and page changes try to read
     * the question aloud.
     */
    private boolean voiceOverEnabled;
    /**
     * Becomes true only after onInit has set up a supported language. speak does nothing until
     * then, so the engine is never asked to talk before it is ready.
     */
    private boolean voiceOverActive = false;

    private TextToSpeech textToSpeech;

    private SharedPreferences prefs;
    private TheoryDatabase database;

    /**
     * Wall-clock milliseconds set in onResume. onPause subtracts it to get the seconds spent in
     * this visit.
     */
    private long resumedAt;

    /**
     * Builds a fresh confirmation dialog on each call. Its positive button saves results before
     * showing them. The order matters, because showResults finishes the activity.
     */
    private AlertDialog createResultsDialog() {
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
                saveSessionResults();
                showResults();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The dialog's buttons are only reachable once it is shown, so the accent colour
                // is applied here and not on the builder.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(QuestionsActivity.this));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(QuestionsActivity.this));
            }
        });
        return dialog;
    }

    /**
     * Builds the confirmation shown when leaving a non-tutorial test. Confirming saves the
     * session's results before the activity closes.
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
                saveSessionResults();
                // Calls the superclass directly, because this class's onBackPressed would only
                // open this dialog again.
                QuestionsActivity.super.onBackPressed();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(QuestionsActivity.this));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(QuestionsActivity.this));
            }
        });
        return dialog;

    }
    /**
     * Collects every question with a non-zero mark, in page order, and opens the results screen
     * for them. For example, with marks 10→1, 11→0 and 12→2 and pages ordered 12, 10, 11, the
     * results list is 12 then 10. If nothing was attempted, the first question is used so that the
     * clauses built below list at least one id.
     */
    private void showResults() {
        List<Long> attemptedIds = new ArrayList<>(clickedIds.size());
        for (HashMap.Entry<Long, Integer> entry : marks.entrySet()) {
            long qId = entry.getKey();
            if (entry.getValue() != 0) {
                attemptedIds.add(qId);
            }
        }
        List<Question> resultsList = new ArrayList<>(attemptedIds.size());
        // Walking the questions list, not the map, keeps results in the test's page order, since
        // HashMap iteration order is unspecified.
        for (Question question : questions) {
            if (attemptedIds.contains(question.getQuestionId())) {
                resultsList.add(question);
            }
        }
        if (resultsList.isEmpty())  {
            resultsList.add(questions.get(0));
        }
        // The same clause builders used for recreation turn the chosen questions into an id filter
        // and an explicit ordering.
        String resultsWhere = buildWhereClause(resultsList);
        String resultsOrderBy = buildOrderByClause(resultsList);
        Intent resultsIntent = ResultsActivity.buildMockIntent(QuestionsActivity.this,
                resultsWhere, resultsOrderBy, marks,
                clickedIds, shownFirstTime, false,
                tutorialMode, "Results (Practice Test)",
                "Test (Practice Test, Results)");
        // finish() right after starting the results screen removes this test from the back stack,
        // so Back from results does not return to it.
        startActivity(resultsIntent);
        finish();
    }

    /**
     * Shows a full-screen view over the test while a tutorial step runs. Giving it a click
     * listener, even an empty one, makes it clickable, so it consumes taps instead of letting them
     * reach the buttons below.
     */
    public void showTutorialBlocker() {
        View tutorialBlocker = findViewById(R.id.prevent_unnecessary_clicking_while_tutorial);
        tutorialBlocker.setVisibility(View.VISIBLE);
        tutorialBlocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public void hideTutorialBlocker() {
        View tutorialBlocker = findViewById(R.id.prevent_unnecessary_clicking_while_tutorial);
        // GONE removes the view from layout and touch handling, so the controls underneath receive
        // taps again.
        tutorialBlocker.setVisibility(View.GONE);
    }

    /**
     * Only onInit calls this, after a language was accepted. The flag is set first because speak
     * drops text while voice-over is inactive.
     */
    private void startVoiceOver() {
        voiceOverActive = true;
        speakQuestion(viewPager.getCurrentItem());
    }

    /**
     * Gets the current page's fragment and cancels its scheduled finish before the page changes.
     * The fragment can be missing from the adapter's map, in which case nothing is done.
     */
    private void resetCurrentFragment() {
        int itemToHide = viewPager.getCurrentItem();
        QuestionFragment fragmentToHide = (QuestionFragment) pagerAdapter.getFragment(itemToHide);
        if (fragmentToHide == null) {
            return;
        }
        fragmentToHide.cancelScheduledFinish();
    }

    /**
     * Runs in three passes. First, each reported last-correct score is written to the database.
     * Second, answer results are collected for attempted questions. Third, the test percentage is
     * computed and logged. For example, marks 1, 0, 2 and -1 give three attempted of which two are
     * positive, so the percentage is 2 / 3 × 100 ≈ 66.7. With no attempts it is 0, which avoids
     * dividing by zero.
     */
    private void saveSessionResults() {
        for (HashMap.Entry<Long, Integer> entry : lastCorrectAttempts.entrySet()) {
            database.setLastCorrectAttempts(entry.getKey(), entry.getValue());
        }
        Map<String, Object> attemptedQuestions = new HashMap<>();
        for (Question question : questions) {
            long id = question.getQuestionId();
            // Each question received an entry when the test was built, and the bundle restores the
            // same map, so this lookup finds a value for every question.
            long result = marks.get(id);
            if (result != 0) {
                // Answer logs are keyed by the question's accepted id, not its row id, and the int
                // mark is widened to long.
                attemptedQuestions.put(question.getAcceptedId(), result);
            }
        }
        long time = AppUtils.currentTimestampSeconds();
        int positiveMarks = 0;
        int totalMarks = 0;
        for (HashMap.Entry<Long, Integer> entry : marks.entrySet()) {
            if (entry.getValue() > 0) {
                positiveMarks++;
            }
            if (entry.getValue() != 0) {
                totalMarks++;
            }
        }
        // Multiplying after the float division keeps the fraction: 2 of 3 gives 66.666…, not 0.
        float percent = totalMarks > 0 ? (float) positiveMarks / totalMarks * 100 : 0;
        // The test log and the answer logs share this one timestamp, which links them.
        long insertedResult = database.insertTestLog(time, 0, false, percent, true);
        // Answer logs are only inserted when the test-log insert returned a value above zero.
        if (insertedResult > 0) {
            database.insertAnswerLogs(attemptedQuestions, time);
        }
    }

    @Override
    public void onBackPressed() {
        // Outside tutorial mode, Back asks for confirmation and saves on exit. In tutorial mode it
        // leaves at once and saves nothing.
        if (!tutorialMode) {
            createExitDialog().show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // The Firebase Analytics instance is only obtained when this preference is true; otherwise
        // the field stays null. Every use, as in onResume, checks analyticsEnabled first.
        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        boolean arePrimaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        database = new TheoryDatabase(this, arePrimaryCategoriesChosen);
        tutorialMode = getIntent().getBooleanExtra("tutorial_mode", false);
        // Written on every creation, including recreations and tutorial runs.
        prefs.edit().putBoolean("test_was_opened", true).apply();
        // The launch count only grows on a fresh, non-tutorial start, so a rotation or a tutorial
        // does not count as another test. The same start resets "promote_dialogs_shown" to false.
        if (savedInstanceState == null && !tutorialMode) {
            int currentLaunches = prefs.getInt("test_launches_count", 0);
            currentLaunches++;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("test_launches_count", currentLaunches);
            editor.putBoolean("promote_dialogs_shown", false);
            editor.apply();
        }
        showResultsInstantly = prefs.getBoolean("show_results_instantly", true);
        // Fresh start: the questions come from a random query, every mark starts at 0, and
        // shownFirstTime takes the ids whose stored last correct attempts are 0.
        if (savedInstanceState == null) {
            long[] groupHeaderIds = getIntent().getExtras().getLongArray("selected_group_headers");
            int filter = getIntent().getExtras().getInt("type_of_questions");
            int limit = getIntent().getExtras().getInt("limit_value");
            questions = database.retrieveRandomQuestions(groupHeaderIds,
                    filter, limit);
            marks = new HashMap<>();
            for (Question question : questions) {
                marks.put(question.getQuestionId(), 0);
            }
            clickedIds = new HashMap<>();
            shownFirstTime = new HashMap<>();
            for (Question question : questions) {
                if (question.getLastCorrectAttempts() == 0) {
                    shownFirstTime.put(question.getQuestionId(), 0);
                }
            }
            lastCorrectAttempts = new HashMap<>();
        } else {
            String whereClause = savedInstanceState.getString("questions_where_clause");
            String orderByClause = savedInstanceState.getString("questions_order_by_clause");
            questions = database.queryQuestions(whereClause, null, orderByClause, null);
            marks = (HashMap<Long, Integer>) savedInstanceState.getSerializable("questions_marks");
            clickedIds = (HashMap<Long, List<Long>>) savedInstanceState.getSerializable("questions_clicked_ids");
            shownFirstTime = (HashMap<Long, Integer>) savedInstanceState.getSerializable("questions_shown_first_time");
            // The key must match the one written in onSaveInstanceState character for character,
            // spelling included.
            lastCorrectAttempts = (HashMap<Long, Integer>) savedInstanceState.getSerializable("new_last_correct_attemtps");
        }
        if (questions.size() > 0) {
            // The theme is chosen before the layout is inflated, because it applies only to views
            // inflated afterwards. Night mode overrides the user's chosen theme.
            if (AppUtils.isNightModeOn(this)) {
                setTheme(R.style.DarkTheme);
            } else {
                setTheme(AppUtils.getThemeResId(this));
            }
            setContentView(R.layout.activity_questions);
        } else {
            setResult(108);
            finish();
        }

        setContentView(R.layout.activity_questions);

        viewPager = (CustomViewPager) findViewById(R.id.questions_viewpager);
        // getCount reads questions, so the list must be loaded before the adapter is attached.
        pagerAdapter = new QuestionsActivity.QuestionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        questionNumberView = (TextView) findViewById(R.id.question_number_textview);
        progressBar = (ProgressBar) findViewById(R.id.questions_count_progressbar);
        // From API 21 the bar is tinted with a progress tint list; older versions colour the
        // progress drawable with an SRC_IN colour filter instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(AppUtils.getAttributeColor(this,
                    R.attr.horizontalProgressBarColor)));
        } else {
            progressBar.getProgressDrawable().setColorFilter(
                    AppUtils.getAttributeColor(this, R.attr.horizontalProgressBarColor), PorterDuff.Mode.SRC_IN);
        }
        // Page 0 is shown first, and the counter is 1-based, so it starts at 1.
        if (!questions.isEmpty()) {
            updateProgress(1);
        }

        Button exitButton = (Button) findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing through onBackPressed gives the exit button the same behaviour as Back:
                // a confirmation outside tutorial mode, an immediate exit inside it.
                onBackPressed();
            }
        });

        Button resultsButton = (Button) findViewById(R.id.results_button);
        resultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createResultsDialog().show();
            }
        });

        final Button previousQuestionButton = (Button) findViewById(R.id.previous_question_button);
        // getCompoundDrawables returns four slots (left, top, right, bottom), with null for unset
        // ones, so only the present drawables are tinted.
        for (Drawable drawable : previousQuestionButton.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(AppUtils.getAttributeColor(this, R.attr.navBarTintColor),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }
        previousQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When answers are not revealed instantly, the fragment being left is reset before
                // the pager moves.
                if (!showResultsInstantly) {
                    resetCurrentFragment();
                }
                viewPager.showPreviousPage();
            }
        });

        Button nextQuestionButton = (Button) findViewById(R.id.next_question_button);
        for (Drawable drawable : nextQuestionButton.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(AppUtils.getAttributeColor(this, R.attr.navBarTintColor),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }
        nextQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page Next opens the results dialog instead of paging. For example,
                // with 20 questions on item 19, 19 + 1 = 20 is not below 20, so the dialog
                // appears.
                if (viewPager.getCurrentItem() + 1 < questions.size()) {
                    if (!showResultsInstantly) {
                        resetCurrentFragment();
                    }
                    viewPager.showNextPage();
                } else {
                    createResultsDialog().show();
                }
            }
        });

        flagButton = (ImageButton) findViewById(R.id.flag_button);
        // Tints the flag button for the first page. Later pages are handled in onPageSelected.
        if (!questions.isEmpty()) {
            updateFlagButton(0);
        }
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the flag for the question on screen. The database is written first, then
                // the in-memory Question, then the button tint and the fragment's label, so all
                // four agree.
                int currentPosition = viewPager.getCurrentItem();
                Question currentQuestion = questions.get(currentPosition);
                long questionId = currentQuestion.getQuestionId();
                boolean newValue = !currentQuestion.isFlagged();
                database.setFlag(questionId, newValue, true);
                currentQuestion.setFlagged(newValue);

                updateFlagButton(currentPosition);
                updateCurrentFragmentFlag(newValue);
            }
        });
        final Button questionMarkButton = (Button) findViewById(R.id.question_mark_button);
        questionMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the current page's fragment to reveal its result. Nothing happens if the
                // adapter has no fragment recorded for that position.
                int position = viewPager.getCurrentItem();
                QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragment(position);
                if (fragment != null) {
                    fragment.revealResult();
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pager positions are 0-based while the counter is 1-based. The Previous button is
                // disabled only on the first page. Voice-over reads the new page; speak stays
                // silent until onInit has activated it.
                updateProgress(position + 1);
                if (position == 0) {
                    previousQuestionButton.setEnabled(false);
                } else {
                    previousQuestionButton.setEnabled(true);
                }
                updateFlagButton(position);
                if (voiceOverEnabled) {
                    speakQuestion(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Starting a swipe is treated like pressing Previous or Next: the page being left
                // is reset when results are not instant.
                if (state == CustomViewPager.SCROLL_STATE_DRAGGING && !showResultsInstantly) {
                    resetCurrentFragment();
                }
            }
        });

        voiceOverEnabled = prefs.getBoolean("voice_over_enabled", false);
        // The engine is created with this activity as its init listener. Speaking only becomes
        // possible once onInit has run successfully.
        if (voiceOverEnabled) {
            textToSpeech = new TextToSpeech(this, this);
            // onInit() handles the rest
        }
        if (savedInstanceState != null) {
            // Restored before the tutorial check, so a tutorial that was skipped before recreation
            // does not start again.
            tutorialSkipped = savedInstanceState.getBoolean("tutorial_skipped_or_completed");
        }
        if (tutorialSkipped) {
            return;
        }
        if (tutorialMode) {
            // A tutorial starts - first question
            nextQuestionButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (tutorialTriggered) {
                        // This gets called many times as the layout changes
                        return;
                    }
                    // Set before any other work, so further layout passes return at the check
                    // above and cannot start a second chain.
                    tutorialTriggered = true;
                    // Block other clicks while the tutorial is running
                    showTutorialBlocker();
                    // A main-thread Handler used for the 700 ms pauses between tutorial steps.
                    final Handler handler = new Handler(QuestionsActivity.this.getMainLooper());
                    int position = viewPager.getCurrentItem();
                    final QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragment(position);
                    final CardView questionCard = (CardView) fragment.getView().findViewById(R.id.question_cardview);
                    // Posting to the card defers the first overlay to a later main-thread message,
                    // after the current layout pass has finished.
                    questionCard.post(new Runnable() {
                        @Override
                        public void run() {
                            TutorialBuilder builder = new TutorialBuilder(QuestionsActivity.this);
                            builder.setTargetView(questionCard);
                            // Every step's skip button follows the same pattern: hide the blocker,
                            // clear the dismiss listener, set tutorialSkipped so recreation will
                            // not restart the tutorial, then dismiss the overlay.
                            builder.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                                @Override
                                public void onBind(final TutorialOverlay tutorialOverlay, View view) {
                                    TextView title = (TextView) view.findViewById(R.id.fscv_title);
                                    title.setText("We'll answer this question together");
                                    Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
                                    skipButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            hideTutorialBlocker();
                                            tutorialOverlay.setDismissListener(null);
                                            tutorialSkipped = true;
                                            tutorialOverlay.dismiss();
                                        }
                                    });
                                }
                            });
                            builder.disableFocusAnimation();
                            builder.setShape(TutorialShape.ROUNDED_RECTANGLE);
                            builder.setActionListener(new TutorialActionListener() {
                                @Override
                                public void onComplete(String tutorial) {
                                    // Scrolls to the correct answer
                                    fragment.scrollToCorrectAnswer(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs when scroll is finished
                                            final View correctAnswerView = fragment.findCorrectAnswerView();
                                            TutorialBuilder builder = new TutorialBuilder(QuestionsActivity.this);
                                            builder.setTargetView(correctAnswerView);
                                            builder.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                                                @Override
                                                public void onBind(final TutorialOverlay tutorialOverlay, View view) {
                                                    TextView title = (TextView) view.findViewById(R.id.fscv_title);
                                                    title.setText("Tap this answer to select it");
                                                    Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
                                                    skipButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            hideTutorialBlocker();
                                                            tutorialOverlay.setDismissListener(null);
                                                            tutorialSkipped = true;
                                                            tutorialOverlay.dismiss();
                                                        }
                                                    });
                                                }
                                            });
                                            builder.setOffset(49);
                                            builder.setShape(TutorialShape.ROUNDED_RECTANGLE);
                                            // This step cannot be dismissed. It only advances
                                            // through the touch listener below, when the user taps
                                            // inside the highlighted answer.
                                            builder.setDismissable(false);
                                            final TutorialOverlay correctAnswerTutorial = builder.build();

                                            // getLocationOnScreen and MotionEvent raw coordinates
                                            // are both in screen pixels, so the tap test compares
                                            // like with like. For example, a view at (40, 600)
                                            // that is 1000×150 accepts x from 40 to 1040 and y
                                            // from 600 to 750.
                                            final int viewLocation[] = new int[2];
                                            correctAnswerView.getLocationOnScreen(viewLocation);
                                            final int left = viewLocation[0];
                                            final int top = viewLocation[1];
                                            final int right = left + correctAnswerView.getWidth();
                                            final int bottom = top + correctAnswerView.getHeight();
                                            correctAnswerTutorial.setOnTouchListener(new View.OnTouchListener() {
                                                @Override
                                                public boolean onTouch(View v, MotionEvent event) {
                                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                                        float x = event.getRawX();
                                                        float y = event.getRawY();

                                                        if (x >= left && x <= right && y <= bottom && y >= top) {
                                                            correctAnswerTutorial.dismiss();
                                                            // performClick passes the tap on to the real answer
                                                            // view, so it is selected through its own click
                                                            // handling. The flag step follows 700 ms later.
                                                            correctAnswerView.performClick();
                                                            handler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Well done!
                                                                    // Tutorial: Flag - this will add to flags
                                                                    TutorialBuilder builder = new TutorialBuilder(QuestionsActivity.this);
                                                                    builder.setTargetView(flagButton);
                                                                    builder.setLayout(R.layout.fsc_title_with_skip_at_top, new TutorialCallback() {
                                                                        @Override
                                                                        public void onBind(final TutorialOverlay flagTutorial, View view) {
                                                                            TextView title = (TextView) view.findViewById(R.id.fscv_title);
                                                                            title.setText("Well done! Tap this button to flag the question. " +
                                                                                    "This will store it in a separate category (more on this in just a bit)");
                                                                            Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
                                                                            skipButton.setOnClickListener(new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    hideTutorialBlocker();
                                                                                    flagTutorial.setDismissListener(null);
                                                                                    tutorialSkipped = true;
                                                                                    flagTutorial.dismiss();
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                    builder.setShape(TutorialShape.CIRCLE);
                                                                    builder.setDismissable(false);
                                                                    final TutorialOverlay flagTutorial = builder.build();
                                                                    final int viewLocation[] = new int[2];
                                                                    flagButton.getLocationOnScreen(viewLocation);
                                                                    final int left = viewLocation[0];
                                                                    final int top = viewLocation[1];
                                                                    final int right = left + flagButton.getWidth();
                                                                    final int bottom = top + flagButton.getHeight();
                                                                    flagTutorial.setOnTouchListener(new View.OnTouchListener() {
                                                                        @Override
                                                                        public boolean onTouch(View v, MotionEvent event) {
                                                                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                                float x = event.getRawX();
                                                                                float y = event.getRawY();

                                                                                // Same rectangle test against the flag button.
                                                                                // performClick runs the flag listener set up
                                                                                // earlier, so the tutorial really toggles the flag
                                                                                // in the database.
                                                                                if (x >= left && x <= right && y <= bottom && y >= top) {
                                                                                    flagTutorial.dismiss();
                                                                                    flagButton.performClick();
                                                                                    handler.postDelayed(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            // Tutorial: Mark
                                                                                            // Tutorial: Next
                                                                                            TutorialSequence sequence = new TutorialSequence();
                                                                                            TutorialBuilder builder = new TutorialBuilder(QuestionsActivity.this);
                                                                                            builder.setTargetView(questionMarkButton);
                                                                                            builder.setLayout(R.layout.fsc_title_with_skip_at_top, new TutorialCallback() {
                                                                                                @Override
                                                                                                public void onBind(final TutorialOverlay tutorialOverlay, View view) {
                                                                                                    TextView title = (TextView) view.findViewById(R.id.fscv_title);
                                                                                                    title.setText("If we wanted to read the DVSA explanation for this question we'd tap this button");
                                                                                                    Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
                                                                                                    skipButton.setOnClickListener(new View.OnClickListener() {
                                                                                                        @Override
                                                                                                        public void onClick(View v) {
                                                                                                            hideTutorialBlocker();
                                                                                                            tutorialOverlay.setDismissListener(null);
                                                                                                            tutorialSkipped = true;
                                                                                                            sequence.cancel();
                                                                                                        }
                                                                                                    });
                                                                                                }
                                                                                            });
                                                                                            builder.setShape(TutorialShape.CIRCLE);
                                                                                            builder.disableFocusAnimation();
                                                                                            sequence.add(builder.build());

                                                                                            builder = new TutorialBuilder(QuestionsActivity.this);
                                                                                            builder.setTargetView(nextQuestionButton);
                                                                                            builder.setLayout(R.layout.fsc_title_with_skip_at_top, new TutorialCallback() {
                                                                                                @Override
                                                                                                public void onBind(final TutorialOverlay tutorialOverlay, View view) {
                                                                                                    TextView title = (TextView) view.findViewById(R.id.fscv_title);
                                                                                                    title.setText("For now let's move on to the next question. Tap the Next button");
                                                                                                    Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
                                                                                                    skipButton.setOnClickListener(new View.OnClickListener() {
                                                                                                        @Override
                                                                                                        public void onClick(View v) {
                                                                                                            hideTutorialBlocker();
                                                                                                            tutorialOverlay.setDismissListener(null);
                                                                                                            tutorialSkipped = true;
                                                                                                            sequence.cancel();
                                                                                                        }
                                                                                                    });
                                                                                                }
                                                                                            });
                                                                                            builder.setShape(TutorialShape.CIRCLE);
                                                                                            builder.setDismissable(false);
                                                                                            final TutorialOverlay nextQuestionTutorial = builder.build();
                                                                                            sequence.add(nextQuestionTutorial);


                                                                                            // The Next button's rectangle is measured here, when
                                                                                            // the step is built, before the sequence starts.
                                                                                            final int viewLocation[] = new int[2];
                                                                                            nextQuestionButton.getLocationOnScreen(viewLocation);
                                                                                            final int left = viewLocation[0];
                                                                                            final int top = viewLocation[1];
                                                                                            final int right = left + nextQuestionButton.getWidth();
                                                                                            final int bottom = top + nextQuestionButton.getHeight();
                                                                                            nextQuestionTutorial.setOnTouchListener(new View.OnTouchListener() {
                                                                                                @Override
                                                                                                public boolean onTouch(View v, MotionEvent event) {
                                                                                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                                                        float x = event.getRawX();
                                                                                                        float y = event.getRawY();

                                                                                                        if (x >= left && x <= right && y <= bottom && y >= top) {
                                                                                                            nextQuestionTutorial.dismiss();
                                                                                                            // performClick runs the Next listener above, which
                                                                                                            // pages forward or, on the last question, opens the
                                                                                                            // results dialog. The results step follows 700 ms
                                                                                                            // later.
                                                                                                            nextQuestionButton.performClick();
                                                                                                            handler.postDelayed(new Runnable() {
                                                                                                                @Override
                                                                                                                public void run() {
                                                                                                                    // The final step highlights the top panel and can be
                                                                                                                    // dismissed. Completing it saves and shows results
                                                                                                                    // in the same order as the results dialog's positive
                                                                                                                    // button.
                                                                                                                    RelativeLayout topPanel = (RelativeLayout) findViewById(R.id.top_panel);
                                                                                                                    TutorialBuilder builder = new TutorialBuilder(QuestionsActivity.this);
                                                                                                                    builder.setTargetView(topPanel);
                                                                                                                    builder.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                                                                                                                        @Override
                                                                                                                        public void onBind(final TutorialOverlay resultsTutorial, View view) {
                                                                                                                            TextView title = (TextView) view.findViewById(R.id.fscv_title);
                                                                                                                            title.setText("Practice test is great because you can finish it at any time without penalties. Let's jump to test results then");
                                                                                                                            Button skipButton = (Button) view.findViewById(R.id.fscv_skip_button);
                                                                                                                            skipButton.setOnClickListener(new View.OnClickListener() {
                                                                                                                                @Override
                                                                                                                                public void onClick(View v) {
                                                                                                                                    hideTutorialBlocker();
                                                                                                                                    resultsTutorial.setDismissListener(null);
                                                                                                                                    tutorialSkipped = true;
                                                                                                                                    resultsTutorial.dismiss();
                                                                                                                                }
                                                                                                                            });
                                                                                                                        }
                                                                                                                    });
                                                                                                                    builder.setShape(TutorialShape.ROUNDED_RECTANGLE);
                                                                                                                    builder.disableFocusAnimation();
                                                                                                                    builder.setDismissable(true);
                                                                                                                    builder.setActionListener(new TutorialActionListener() {
                                                                                                                        @Override
                                                                                                                        public void onComplete(String tutorial) {
                                                                                                                            hideTutorialBlocker();
                                                                                                                            saveSessionResults();
                                                                                                                            showResults();
                                                                                                                        }

                                                                                                                        @Override
                                                                                                                        public void onCancel(String tutorial) {

                                                                                                                        }
                                                                                                                    });
                                                                                                                    builder.build().show();
                                                                                                                }
                                                                                                            }, 700);
                                                                                                        }
                                                                                                    }
                                                                                                    // Returning true consumes every touch on the
                                                                                                    // overlay, so only an ACTION_UP inside the target
                                                                                                    // rectangle moves the tutorial on.
                                                                                                    return true;
                                                                                                }
                                                                                            });
                                                                                            sequence.start();
                                                                                        }
                                                                                    }, 700);
                                                                                }
                                                                            }
                                                                            return true;
                                                                        }
                                                                    });
                                                                    flagTutorial.show();
                                                                }
                                                            }, 700);
                                                        }

                                                    }
                                                    return true;
                                                }
                                            });
                                            correctAnswerTutorial.show();
                                        }
                                    });
                                }

                                @Override
                                public void onCancel(String tutorial) {

                                }
                            });
                            builder.build().show();
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // The engine exists only when voice-over was enabled. It is stopped and then shut down to
        // release it.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // The speech rate defaults to 1.0. The locale is English with the stored accent as its
        // country code, defaulting to "GB". If that language is missing or unsupported, a toast is
        // shown and voice-over stays inactive, so speak remains silent for this instance.
        if (status == TextToSpeech.SUCCESS) {
            float rate = prefs.getFloat("chosen_speech_rate", 1.0f);
            textToSpeech.setSpeechRate(rate);
            String accent = prefs.getString("chosen_accent", "GB");
            int result = textToSpeech.setLanguage(new Locale("en", accent));
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(this, "Voice Over: dialect problems", Toast.LENGTH_SHORT).show();
            } else {
                startVoiceOver();
            }
        } else {
            Toast.makeText(this, "Voice Over: could not initialize", Toast.LENGTH_SHORT).show();
        }
    }

    // Question Pager Adapter
    public class QuestionPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a pager position to its live fragment. Entries are added when a page is created or
         * restored and removed when it is destroyed, so lookups return null for pages the pager
         * has dropped.
         */
        private HashMap<Integer, Fragment> fragments = new HashMap<>();

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new fragment for the question at this position and records it so it can be
            // reached later.
            QuestionFragment qFragment = QuestionFragment.newInstance(questions.get(position), showResultsInstantly);
            fragments.put(position, qFragment);
            return qFragment;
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
         * Returns null for any position the pager does not currently hold.
         */
        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry before the superclass destroys the page keeps the map limited to
            // live fragments.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }
    }

    @Override
    public void setAnswerResult(long id, String acceptedId, int result) {
        // Overwrites the mark for this question; the accepted id is not used here.
        marks.put(id, result);
    }

    @Override
    public void saveClickedAnswers(long questionId, String acceptedId, List<ReviewSummary> summaries) {
        // The row ids are stored in the order the fragment's summaries list them, replacing any
        // earlier list for the question.
        List<Long> clickedAnswerIds = new ArrayList<>();
        for (ReviewSummary summary : summaries) {
            long id = summary.getRowId();
            clickedAnswerIds.add(id);
        }
        clickedIds.put(questionId, clickedAnswerIds);
    }

    @Override
    public void recordAnswerScore(long id, String acceptedId, int score) {
        // Overwrites any earlier score for this question. saveSessionResults writes the latest
        // value.
        lastCorrectAttempts.put(id, score);
    }

    @Override
    public void onQuestionAnswered(long id, String acceptedId) {
        // Advances only when the answered question is still the one on screen, so a late callback
        // from a page already left does not skip a page.
        int currentPosition = viewPager.getCurrentItem();
        Question currentQuestion = questions.get(currentPosition);
        if (currentQuestion.getQuestionId() == id) {
            viewPager.showNextPage();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Integer division drops the milliseconds: a 95,400 ms visit adds 95 s to both the in-app
        // and in-test totals.
        long timeSpent = (System.currentTimeMillis() - resumedAt) / 1000;
        SharedPreferences.Editor editor = prefs.edit();
        long totalInApp = prefs.getLong("overall_time_in_app", 0L) + timeSpent;
        editor.putLong("overall_time_in_app", totalInApp);
        long totalInTests = prefs.getLong("overall_time_in_tests", 0L) + timeSpent;
        editor.putLong("overall_time_in_tests", totalInTests);
        editor.apply();
        if (voiceOverEnabled) {
            // speak flushes the queue, so passing an empty string cuts off any reading in progress
            // when the activity pauses. It does nothing if voice-over never became active.
            speak("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start of the visit that onPause measures.
        resumedAt = System.currentTimeMillis();
        if (analyticsEnabled) {
            analytics.setCurrentScreen(this, "Test (Practice Test)", QuestionsActivity.class.getSimpleName());
        }
        AppUtils.logToFile(this, "Test (Practice Test)");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the question ids and their order are saved, as SQL clauses. onCreate reloads the
        // Question objects from the database. The four maps are saved as serializable HashMaps
        // under the keys that onCreate reads back.
        super.onSaveInstanceState(outState);
        String whereClause = buildWhereClause(questions);
        String orderByClause = buildOrderByClause(questions);
        outState.putString("questions_where_clause", whereClause);
        outState.putString("questions_order_by_clause", orderByClause);
        outState.putSerializable("questions_marks", marks);
        outState.putSerializable("questions_clicked_ids", clickedIds);
        outState.putSerializable("questions_shown_first_time", shownFirstTime);
        outState.putSerializable("new_last_correct_attemtps", lastCorrectAttempts);
        // Saved so onCreate can skip the tutorial after a recreation.
        outState.putBoolean("tutorial_skipped_or_completed", tutorialSkipped);
    }

    /**
     * Shows or hides the flag label on the current page's fragment, if the adapter has one
     * recorded.
     */
    private void updateCurrentFragmentFlag(boolean visible) {
        int position = viewPager.getCurrentItem();
        QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragment(position);
        if (fragment != null) {
            fragment.setLabelVisible(visible);
        }
    }

    /**
     * Null unless analyticsEnabled was true in onCreate.
     */
    private FirebaseAnalytics analytics;
    private boolean analyticsEnabled;

    /**
     * Reads the question text, an answer-count prompt, then each answer that has a text, numbered by
     * its index. Answers with no text are skipped but keep their number, so the output could
     * go "Answer 1", then "Answer 3".
     */
    private void speakQuestion(int position) {
        // The sentence is built in full and spoken in one call. For example, with two correct
        // answers and answer texts "Stop", "" and "Slow down", it ends with "Choose 2
        // answers.\nAnswer 1.Stop.Answer 3.Slow down.".
        StringBuilder sentence = new StringBuilder();
        String text;
        Question q = questions.get(position);
        text = q.getQuestionText();
        sentence.append(text);
        sentence.append('\n');
        List<ReviewSummary> summaries = q.getAnswers();
        // The prompt's count is the number of answers marked correct. It uses singular wording
        // for exactly 1.
        int correctCount = 0;
        for (ReviewSummary summary : summaries) {
            if (summary.isCorrect()) {
                correctCount++;
            }
        }
        if (correctCount == 1) {
            sentence.append("Choose 1 answer.\n");
        } else {
            sentence.append("Choose ").append(correctCount).append(" answers.\n");
        }
        for (int i = 0; i < summaries.size(); i++) {
            text = summaries.get(i).getText();
            if (TextUtils.isEmpty(text)) {
                continue;
            }
            sentence.append("Answer ").append(String.valueOf(i + 1)).append('.');
            sentence.append(text);
            sentence.append('.');
        }
        speak(sentence.toString());
    }

    private void speak(String sentence) {
        if (voiceOverActive) {
            // QUEUE_FLUSH drops anything still being spoken, so moving to another page replaces
            // the previous reading instead of queuing after it.
            textToSpeech.speak(sentence, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public void onAccentChosen(String accent) {
        // Not used by this activity
    }

    private void updateFlagButton(int position) {
        // Flagged questions use the flag colour attribute; the rest use the navigation tint.
        boolean isFlagged = questions.get(position).isFlagged();
        if (isFlagged) {
            flagButton.setColorFilter(AppUtils.getAttributeColor(this, R.attr.flagBarItemColor));
        } else {
            flagButton.setColorFilter(AppUtils.getAttributeColor(this, R.attr.navBarTintColor));
        }
    }

    /**
     * Shows "position of count" in the formatted string and sets the bar as a percentage. For
     * example, page 3 of 20 gives 3 × 100 / 20 = 15. Multiplying before dividing, in float, keeps
     * small ratios from becoming 0.
     */
    private void updateProgress(int currentPosition) {
        int count = pagerAdapter.getCount();
        String strProgress = String.format(getString(R.string.question_number), currentPosition, count);
        questionNumberView.setText(strProgress);
        float ratio = (float) currentPosition * 100 / count;
        progressBar.setProgress((int) ratio);
    }

    /**
     * Builds an id filter such as "_id IN (7,3,12)": each id is followed by a comma, and the final
     * comma is replaced with ")". With an empty list the replaced character is the opening
     * parenthesis itself, so callers supply at least one question, as showResults does.
     */
    public static String buildWhereClause(List<Question> questions) {
        StringBuilder where = new StringBuilder();
        where.append("_id").append(" IN (");
        for (int i = 0; i < questions.size(); i++) {
            where.append(questions.get(i).getQuestionId()).append(',');
        }
        where.replace(where.length() - 1, where.length(), ")");
        return where.toString();
    }

    /**
     * Builds an ordering that sorts rows by their index in the list. For example, ids 7, 3 and 12
     * give "CASE _id WHEN 7 THEN 0 WHEN 3 THEN 1 WHEN 12 THEN 2 END ASC", so rows return as 7, 3,
     * 12 whatever their stored order.
     */
    public static String buildOrderByClause(List<Question> questions) {
        StringBuilder orderBy = new StringBuilder();
        orderBy.append("CASE _id");
        for (int i = 0; i < questions.size(); i++) {
            Question q = questions.get(i);
            orderBy.append(" WHEN ").append(q.getQuestionId());
            orderBy.append(" THEN ").append(i);
        }
        orderBy.append(" END ASC");
        return orderBy.toString();
    }

    public static Intent createIntent(Context context, long[] groupHeaders, int typeOfQuestions,
                                      int limit, boolean tutorialMode) {
        // The extra keys are the ones onCreate reads on a fresh start. The tutorial flag decides
        // whether Back confirms and whether the tutorial chain runs.
        Intent intent = new Intent(context, QuestionsActivity.class);
        intent.putExtra("selected_group_headers", groupHeaders);
        intent.putExtra("type_of_questions", typeOfQuestions);
        intent.putExtra("limit_value", limit);
        intent.putExtra("tutorial_mode", tutorialMode);
        return intent;
    }
}
