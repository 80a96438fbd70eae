/*
 * Runs a timed mock test. onCreate either draws 100 random questions from TheoryDatabase or
 * rebuilds them from saved state, shows them one per page through QuestionsPagerAdapter, and
 * starts a QuestionTimer countdown. QuestionFragment pages report back through the AnswerListener
 * callbacks, which fill the shared maps marks, clickedIds and lastCorrectAttempts, all keyed by
 * question id. The options dialog's callbacks switch displayedQuestions between all, unanswered
 * and flagged questions. When time runs out, when results are confirmed after the last page, or
 * when the user exits, saveResults writes attempt counts and a test log before the activity
 * leaves, and optional text-to-speech reads each selected question aloud once onInit succeeds.
 */
package com.lanrizo.theorytest.mocktest;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.questions.ReviewSummary;
import com.lanrizo.theorytest.startscreen.settings.AccentChoiceListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the callback target for the question fragments, the mock test options sheet, the accent
 * chooser and text-to-speech initialisation, so all of these collaborators call straight into this
 * activity's state.
 */
public class MockTestActivity extends AppCompatActivity
                              implements QuestionFragment.AnswerListener,
                                         MockTestOptionsDialog.MockTestOptionsListener,
                                         AccentChoiceListener,
                                         TextToSpeech.OnInitListener {
    /**
     * The "app_settings" store. It is read for analytics, voice and speech settings, and written
     * with the opened flag, the launch count and the time totals.
     */
    private SharedPreferences prefs;

    /**
     * Built in onCreate with the primary-categories flag. It supplies the questions and receives
     * flags, attempt counts and test logs.
     */
    private TheoryDatabase database;
    /**
     * The whole test in its drawn order. Across recreation it is saved only as where and order-by
     * clauses and queried again, so those clauses must reproduce both the set and the order.
     */
    private List<Question> questions;
    /**
     * Maps question id to the result from setAnswerResult. Every question starts at 0, and
     * saveResults counts a value above 0 as correct.
     */
    private HashMap<Long, Integer> marks;
    /**
     * Maps question id to the row ids of the chosen answers. A missing key and an empty list both
     * mean unanswered.
     */
    private HashMap<Long, List<Long>> clickedIds;
    /**
     * Holds a 0 entry for each question whose last correct attempt count was 0 when the test was
     * drawn. It is handed to the results screen unchanged.
     */
    private HashMap<Long, Integer> shownFirstTime;
    /**
     * Holds only the ids whose score was recorded during this test. saveResults writes them to the
     * database.
     */
    private HashMap<Long,Integer> lastCorrectAttempts;
    /**
     * The list the pager pages through, either questions itself or a filtered list of the same
     * Question objects. Pager positions index into this list, not into questions.
     */
    private List<Question> displayedQuestions;
    /**
     * Filter mode: 0 is all questions, 1 unanswered, 2 flagged. It is saved so onCreate can
     * rebuild the same filter.
     */
    private int questionsMode;

    private CustomViewPager viewPager;
    /**
     * Replaced by setQuestions whenever displayedQuestions changes.
     */
    private QuestionsPagerAdapter pagerAdapter;

    private ProgressBar progressBar;
    private TextView questionNumberView;
    private ImageButton flagButton;

    private boolean voiceOverEnabled;
    private TextToSpeech tts;
    /**
     * Set only once onInit has set a usable language. speak checks it, so calls made before then
     * say nothing.
     */
    private boolean ttsReady = false;

    /**
     * Remaining test time in milliseconds. Each tick updates it; pausing, saving state and
     * computing the duration in saveResults all read it. The initial value is the full test
     * length.
     */
    private long millisLeft = 6900000L;
    /**
     * True while the test is paused. It is saved so a recreated activity stays paused with the
     * pager hidden and no timer running.
     */
    private boolean timerCancelled = false;
    /**
     * A new instance is created on every start or resume. A CountDownTimer always counts from the
     * length given to its constructor, so resuming needs one built from millisLeft.
     */
    private QuestionTimer timer;
    private TextView timerView;
    /**
     * Set in onResume. onPause adds the whole seconds since then to the usage totals.
     */
    private long resumedAtMillis;

    private boolean analyticsEnabled;
    /**
     * Only created when analyticsEnabled is true; onResume checks the same flag before using it.
     */
    private FirebaseAnalytics analytics;

    /**
     * Asks for confirmation before leaving for the results. The buttons are recoloured in the show
     * listener, because the dialog's buttons can only be fetched once it is showing.
     */
    private AlertDialog createResultsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.results_request_string);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Show results", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Saves with exitFromTest false, so the log is marked completed. It must run
                // before openResultsScreen, which finishes the activity.
                saveResults(false);
                openResultsScreen();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow( DialogInterface dialogInterface ) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor( AppUtils.getAccentColor( MockTestActivity.this ) );
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor( AppUtils.getAccentColor( MockTestActivity.this ) );
            }
        });
        return dialog;
    }

    /**
     * Shown by QuestionTimer.onFinish. Its only button saves the test as completed and moves to
     * the results.
     */
    private AlertDialog createTimeUpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Time elapsed");
        builder.setMessage(R.string.timer_has_finished_string);
        // Back and taps outside must not close it, or the test would go on with no time left.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                saveResults(false);
                openResultsScreen();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow( DialogInterface dialogInterface ) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor( AppUtils.getAccentColor( MockTestActivity.this ) );
            }
        });

        return dialog;
    }

    /**
     * Filters the full questions list, not displayedQuestions, so the flagged review finds every
     * flagged question whatever filter is active. The result is a new list, empty when nothing is
     * flagged.
     */
    private List<Question> getFlaggedQuestions() {
        List<Question> flaggedQuestions = new ArrayList<>();
        for (Question question : questions) {
            if (question.isFlagged()) {
                flaggedQuestions.add(question);
            }
        }
        return flaggedQuestions;
    }

    /**
     * Reads the full questions list against clickedIds. A question with no entry and one with an
     * empty list both count as unanswered.
     */
    private List<Question> getUnansweredQuestions() {
        List<Question> unansweredQuestions = new ArrayList<>();
        for (Question question : questions) {
            long questionId = question.getQuestionId();
            List<Long> answerIds = clickedIds.get(questionId);
            if (answerIds == null || answerIds.size() == 0) {
                unansweredQuestions.add(question);
            }
        }
        return unansweredQuestions;
    }

    /**
     * Passes the where and order-by clauses so the results screen can query the same questions in
     * the same order, together with the three state maps. finish removes the test from the back
     * stack, so Back from the results does not reopen it.
     */
    private void openResultsScreen() {
        // stop the countdown before leaving the test
        if (timer != null) {
            timer.cancel();
        }
        Intent intent = ResultsActivity.buildMockIntent(
                MockTestActivity.this,
                QuestionsActivity.buildWhereClause(questions),
                QuestionsActivity.buildOrderByClause(questions),
                marks,
                clickedIds,
                shownFirstTime,
                true, false,
                "Results (Mock Test)", "Test (Mock Test, Results)");
        startActivity( intent );
        finish();
    }

    /**
     * Runs only from onInit after the language was accepted. ttsReady is set first, because speak
     * ignores calls until it is true.
     */
    private void startVoiceOver() {
        ttsReady = true;
        speakQuestion( viewPager.getCurrentItem() );
    }

    /**
     * Asks the visible page's fragment to drop its pending finish. Otherwise onQuestionAnswered
     * could advance the pager after the user has already moved.
     */
    private void stopCurrentQuestion() {
        int currentPosition = viewPager.getCurrentItem();
        QuestionFragment currentFragment =
                (QuestionFragment) pagerAdapter.getFragment(currentPosition);
        // getFragment returns null when the pager has not recorded a fragment for this position,
        // so there is nothing to cancel.
        if (currentFragment != null) {
            currentFragment.cancelScheduledFinish();
        }
    }

    /**
     * The Exit button goes through exitTest, which saves the test as not completed before leaving.
     */
    private AlertDialog createExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.on_exit_test_string);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitTest();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow( DialogInterface dialogInterface ) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor( AppUtils.getAccentColor( MockTestActivity.this ) );
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor( AppUtils.getAccentColor( MockTestActivity.this ) );
            }
        });
        return dialog;
    }

    /**
     * Back never leaves directly. Only exitTest, reached from this dialog, calls the superclass
     * method that actually closes the activity.
     */
    @Override
    public void onBackPressed() {
        createExitDialog().show();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The theme is set before setContentView so the inflated views and the attribute colours
        // looked up later use it.
        if (AppUtils.isNightModeOn( MockTestActivity.this )) {
            setTheme( R.style.DarkTheme );
        } else {
            int themeResource = AppUtils.getThemeResId( this );
            setTheme( themeResource );
        }

        setContentView( R.layout.activity_mock_test );

        prefs = getSharedPreferences( "app_settings", MODE_PRIVATE );
        boolean primaryCategoriesChosen = prefs.getBoolean( "are_primary_categories_chosen", true );
        database = new TheoryDatabase( this, primaryCategoriesChosen );

        // firebase
        analyticsEnabled = prefs.getBoolean( "analytics_enabled_current_value", true );
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance( this );
        }

        // Set on every creation, recreations included, unlike the launch count below.
        prefs.edit().putBoolean( "test_was_opened", true ).apply();

        // increment openings count
        if (savedInstanceState == null) {
            int launchesCount = prefs.getInt( "test_launches_count", 0 );
            launchesCount++;
            prefs.edit().putInt( "test_launches_count", launchesCount ).apply();
        }

        // data
        if (savedInstanceState == null) {
            // The pager order is the order of this draw, and onSaveInstanceState keeps it through
            // the order-by clause.
            questions = database.retrieveRandomQuestions( 100 );
            // by default there are no scores
            marks = new HashMap<>();
            for (Question question: questions) {
                marks.put( question.getQuestionId(), 0 );
            }
            // by default there are no clicked answer ids
            clickedIds = new HashMap<>();
            // only questions at position 0 are marked as shown
            shownFirstTime = new HashMap<>();
            // Only questions with a last correct attempt count of 0 get an entry; the others have
            // no key at all.
            for (Question question: questions) {
                if (question.getLastCorrectAttempts() == 0) {
                    shownFirstTime.put( question.getQuestionId(), 0 );
                }
            }
            // this hash map will contain only modified questions,
            // the database is updated when the test is finished
            lastCorrectAttempts = new HashMap<>();

            questionsMode = 0;

        }
        else {
            // Questions are queried again instead of being stored in the bundle, so per-question
            // fields such as the flag come from whatever the database holds now.
            String whereClause = savedInstanceState.getString( "questions_where_clause" );
            String orderByClause = savedInstanceState.getString( "questions_order_by_clause" );
            questions = database.queryQuestions( whereClause, null, orderByClause, null );
            // The casts rely on onSaveInstanceState storing these exact HashMap types under these
            // same keys, including the "attemtps" spelling.
            marks = (HashMap<Long, Integer>)
                    savedInstanceState.getSerializable( "questions_marks" );
            clickedIds = (HashMap<Long, List<Long>>)
                    savedInstanceState.getSerializable( "questions_clicked_ids" );
            shownFirstTime = (HashMap<Long, Integer>)
                    savedInstanceState.getSerializable( "questions_shown_first_time" );
            lastCorrectAttempts = (HashMap<Long, Integer>)
                    savedInstanceState.getSerializable( "new_last_correct_attemtps" );

            questionsMode = savedInstanceState
                    .getInt( "what_questions_to_show" );

            // The new timer below starts from this restored value, not from the full length.
            millisLeft = savedInstanceState.getLong( "millis_left" );
            timerCancelled = savedInstanceState.getBoolean( "timer_is_cancelled" );
        }

        // help variable so viewPager doesn't have to check what questions
        // it currently use
        switch (questionsMode) {
            case 0:
                displayedQuestions = questions;
                break;
            case 1:
                displayedQuestions = getUnansweredQuestions();
                break;
            case 2:
                displayedQuestions = getFlaggedQuestions();
                break;
        }
        // A filtered review left empty by answers or unflagging before a restore shows the whole
        // test again, so the pager never gets an empty list.
        if (displayedQuestions.isEmpty()) {
            displayedQuestions = questions;
            questionsMode = 0;
        }

        // 1) Setup pager view and adapter
        viewPager = (CustomViewPager) findViewById( R.id.questions_viewpager );
        pagerAdapter = new QuestionsPagerAdapter( getSupportFragmentManager() );
        viewPager.setAdapter( pagerAdapter );

        // 2) number view & progress bar
        questionNumberView =
                (TextView) findViewById( R.id.question_number_textview );
        progressBar =
                (ProgressBar) findViewById( R.id.questions_count_progressbar );
        // From API 21 the progress bar takes a tint list. Older versions get a colour filter on
        // the progress drawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(
                    ColorStateList.valueOf(
                            AppUtils.getAttributeColor(
                                    this, R.attr.horizontalProgressBarColor
                            )
                    )
            );
        }
        else {
            progressBar.getProgressDrawable().setColorFilter(
                    AppUtils.getAttributeColor(
                            this, R.attr.horizontalProgressBarColor
                    ),
                    PorterDuff.Mode.SRC_IN
            );
        }
        updateQuestionNumber( 1 );

        // 3) review button
        Button reviewButton = (Button) findViewById( R.id.review_button );
        // Counts as answered each clickedIds entry holding a non-empty list, and treats the rest
        // of the test as unanswered. With 100 questions and 37 answered, it passes 63, and the
        // third argument is true because 63 is not 100, meaning at least one answer exists.
        reviewButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                int answeredQuestions = 0;
                int flaggedQuestions = 0;

                Iterator it = clickedIds.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry)it.next();
                    List<Long> pairAnswers = (List<Long>) pair.getValue();
                    if (pairAnswers != null && pairAnswers.size() > 0) {
                        answeredQuestions++;
                    }
                }
                int unansweredQuestions = questions.size() - answeredQuestions;

                for (Question question : questions) {
                    if (question.isFlagged()) {
                        flaggedQuestions++;
                    }
                }

                MockTestOptionsDialog
                        .newInstance(
                                unansweredQuestions,
                                flaggedQuestions,
                                unansweredQuestions != questions.size(),
                                flaggedQuestions > 0
                        )
                        .show( getSupportFragmentManager(), "bottom_sheet_mock_test" );

            }
        } );

        // 4) previous and next buttons
        final Button previousButton = (Button)
                findViewById( R.id.previous_question_button );
        // Tints each compound drawable that is present. The array has null slots for unused sides,
        // which the check skips.
        for (Drawable drawableToColor : previousButton.getCompoundDrawables()) {
            if (drawableToColor != null) {
                drawableToColor.setColorFilter(
                        AppUtils.getAttributeColor( this, R.attr.navBarTintColor ),
                        PorterDuff.Mode.SRC_ATOP
                );
            }
        }
        previousButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Cancels the current page's pending auto-advance before moving, so a late
                // onQuestionAnswered cannot move the pager a second step.
                stopCurrentQuestion();
                viewPager.showPreviousPage();
            }
        } );
        final Button nextButton = (Button)
                findViewById( R.id.next_question_button );
        for (Drawable drawableToColor : nextButton.getCompoundDrawables()) {
            if (drawableToColor != null) {
                drawableToColor.setColorFilter(
                        AppUtils.getAttributeColor( this, R.attr.navBarTintColor ),
                        PorterDuff.Mode.SRC_ATOP
                );
            }
        }
        nextButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Compares against displayedQuestions, so in a filtered review the last page is
                // the last filtered question. With 5 flagged questions, index 4 opens the results
                // dialog instead of moving.
                if (viewPager.getCurrentItem() + 1 < displayedQuestions.size() ) {
                    stopCurrentQuestion();
                    viewPager.showNextPage();
                }
                else {
                    // last question reached, offer to show the results
                    createResultsDialog().show();
                }
            }
        } );

        // 5) flag button
        flagButton = (ImageButton) findViewById( R.id.flag_button );
        // Colours the flag for the first page, which is the page shown after creation.
        updateFlagButton( 0 );
        flagButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Toggles the flag in the database and in the in-memory Question. The filtered
                // lists share these Question objects, so getFlaggedQuestions sees the change
                // without a new query; the button colour and the page's label follow.
                int currentPosition = viewPager.getCurrentItem();
                Question question = displayedQuestions.get( currentPosition );
                long questionId = question.getQuestionId();
                boolean newFlaggedValue = !question.isFlagged();
                database.setFlag( questionId, newFlaggedValue, true );
                question.setFlagged( newFlaggedValue );
                updateFlagButton( currentPosition );
                setCurrentFlagged( newFlaggedValue );
            }
        } );

        // timer
        timerView = (TextView) findViewById( R.id.timer_textview );
        final TextView pausedTextView = (TextView) findViewById( R.id.test_paused_textview );
        // Paused state: no tick will run to update the clock, so the remaining time is written
        // once here, and the pager stays hidden.
        if (timerCancelled) {
            timerView.setText( formatTime( millisLeft ) );
            viewPager.setVisibility( View.GONE );
            pausedTextView.setVisibility( View.VISIBLE );
        }
        else {
            // Ticks once a second from millisLeft, which is the full length on a fresh start or
            // the saved remainder after recreation.
            timer = new QuestionTimer( millisLeft, 1000 );
            timer.start();
            viewPager.setVisibility( View.VISIBLE );
            pausedTextView.setVisibility( View.GONE );
        }

        ImageButton pauseTimerButton = (ImageButton) findViewById( R.id.pause_timer_button );
        // Cancels the countdown, whose last tick left millisLeft at the remaining time, and hides
        // the questions while paused. Speaking an empty string with queue flushing stops any
        // speech in progress.
        pauseTimerButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                if (timer != null) {
                    timer.cancel();
                }
                timerCancelled = true;
                viewPager.setVisibility( View.GONE );
                pausedTextView.setVisibility( View.VISIBLE );
                if (voiceOverEnabled) {
                    speak( "" );
                }
            }
        } );

        // Tapping the paused notice resumes: a new timer is built from millisLeft, because the
        // cancelled one would restart from its original length.
        pausedTextView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                timer = new QuestionTimer( millisLeft, 1000 );
                timer.start();
                timerCancelled = false;
                viewPager.setVisibility( View.VISIBLE );
                pausedTextView.setVisibility( View.GONE );
            }
        } );

        viewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) { }
            // Keeps the number, progress, Previous button state and flag colour in step with the
            // selected page, and reads the page aloud when voice over is on.
            @Override public void onPageSelected( int position ) {
                updateQuestionNumber( position+1 );
                if (position == 0) {
                    previousButton.setEnabled( false );
                }
                else {
                    previousButton.setEnabled( true );
                }
                updateFlagButton( position );
                if( voiceOverEnabled ) {
                    speakQuestion( position );
                }
            }
            @Override public void onPageScrollStateChanged( int state ) {
                // A swipe that starts dragging cancels the pending auto-advance, just as the
                // Previous and Next buttons do.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    stopCurrentQuestion();
                }
            }
        } );

        // voice over
        voiceOverEnabled = prefs.getBoolean( "voice_over_enabled", false );
        if (voiceOverEnabled) {
            tts = new TextToSpeech(this, this);
        }

    }

    /**
     * Cancels the countdown so no tick or time-up dialog arrives for a destroyed activity, and
     * releases the speech engine.
     */
    @Override
    protected void onDestroy() {
        // stop the countdown, so the timer of a destroyed activity cannot fire
        if (timer != null) {
            timer.cancel();
        }
        // shut down text-to-speech
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit( int status ) {
        // Applies the stored speech rate and an English locale whose country part is the stored
        // accent. Voice over only starts when the language is accepted.
        if (status == TextToSpeech.SUCCESS) {
            // default is 1.0
            float speechRate = prefs.getFloat( "chosen_speech_rate", 1.0f );
            tts.setSpeechRate( speechRate );
            // default is british pronunciation
            String chosenAccent = prefs.getString( "chosen_accent", "GB" );
            int result = tts.setLanguage( new Locale("en", chosenAccent) );
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText( this, "Voice Over: dialect problems",
                        Toast.LENGTH_SHORT).show();
            }
            else {
                startVoiceOver();
            }
        }
        else {
            Toast.makeText( this, "Voice Over: could not initialize",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Adds the whole seconds since onResume to both totals, dropping fractions. Resumed
        // 125,400 ms earlier, it adds 125 to each.
        long timeInterval = (System.currentTimeMillis() - resumedAtMillis)/1000;
        SharedPreferences.Editor editor = prefs.edit();
        long inAppTime = prefs.getLong( "overall_time_in_app", 0 );
        inAppTime += timeInterval;
        editor.putLong( "overall_time_in_app", inAppTime );
        long inTestTime = prefs.getLong( "overall_time_in_tests", 0 );
        inTestTime += timeInterval;
        editor.putLong( "overall_time_in_tests", inTestTime );
        editor.apply();
        if (voiceOverEnabled) {
            // Flushes any speech in progress so it stops when the activity leaves the screen.
            speak( "" );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the interval that onPause measures.
        resumedAtMillis = System.currentTimeMillis();
        if (analyticsEnabled) {
            analytics.setCurrentScreen(
                    this, "Test (Mock Test)", MockTestActivity.class.getSimpleName());
        }
        AppUtils.logToFile( this, "Test (Mock Test)" );
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState( bundle );
        String whereClause = QuestionsActivity.buildWhereClause( questions );
        String orderByClause = QuestionsActivity.buildOrderByClause( questions );
        bundle.putString( "questions_where_clause", whereClause );
        bundle.putString( "questions_order_by_clause", orderByClause );
        bundle.putSerializable( "questions_marks", marks );
        bundle.putSerializable( "questions_clicked_ids", clickedIds );
        bundle.putSerializable( "questions_shown_first_time", shownFirstTime );
        bundle.putSerializable( "new_last_correct_attemtps", lastCorrectAttempts );
        bundle.putInt( "what_questions_to_show", questionsMode );
        bundle.putLong( "millis_left", millisLeft );
        bundle.putBoolean( "timer_is_cancelled", timerCancelled );
    }

    @Override
    public void onAccentChosen( String locale ) {

    }

    @Override
    public void reviewFlagged() {
        List<Question> flaggedQuestions = getFlaggedQuestions();
        if (flaggedQuestions.size() > 0) {
            setQuestions( flaggedQuestions );
            questionsMode = 2;
        }
        else {
            Toast.makeText(
                    this, "No flagged questions", Toast.LENGTH_LONG ).show();
        }
    }

    @Override
    public void reviewUnanswered() {
        List<Question> unansweredQuestions = getUnansweredQuestions();
        if (unansweredQuestions.size() > 0) {
            setQuestions( unansweredQuestions );
            questionsMode = 1;
        }
        else {
            Toast.makeText(
                    this, "No unanswered questions", Toast.LENGTH_LONG ).show();
        }

    }

    /**
     * Writes the recorded attempt counts, then collects each nonzero mark keyed by the question's
     * accepted id. It computes the duration and the score, inserts the test log, and adds answer
     * logs only when the insert returned an id above 0. With millisLeft at 5,400,000, the duration
     * is (6,900,000 − 5,400,000) / 1000 = 1500 seconds.
     */
    private void saveResults(boolean exitFromTest) {
        for (HashMap.Entry<Long, Integer> entry : lastCorrectAttempts.entrySet()) {
            long questionId = entry.getKey();
            int correctAttemptsCount = entry.getValue();
            database.setLastCorrectAttempts( questionId, correctAttemptsCount );
        }
        Map<String,Object> graphElements = new HashMap<>();
        for (Question question: questions) {
            long questionId = question.getQuestionId();
            long questionMark = marks.get( questionId );
            // Questions with a mark of 0 are left out of the answer logs.
            if (questionMark != 0) {
                graphElements.put( question.getAcceptedId(), questionMark );
            }
        }
        long date = AppUtils.currentTimestampSeconds();
        int duration = (int) ((6900000L - millisLeft) / 1000F);
        boolean isCompleted = true;
        // Leaving through exitTest records the test as not completed.
        if (exitFromTest) {
            isCompleted = false;
        }
        int correctAnswers = 0;
        for (HashMap.Entry<Long, Integer> entry : marks.entrySet()) {
            if (entry.getValue() > 0) {
                correctAnswers++;
            }
        }
        // The cast makes the division floating point; 72 correct out of 100 gives 72.0. Integer
        // division would give 0 for any score below full marks.
        float totalScore = (float) correctAnswers/ questions.size() * 100;
        long testId = database.insertTestLog( date,  duration, isCompleted, totalScore, true );
        // The answer logs carry the same timestamp as the test log.
        if (testId > 0) {
            database.insertAnswerLogs( graphElements, date );
        }
    }

    @Override
    public void setAnswerResult( long questionId, String acceptedId, int result ) {
        marks.put( questionId, result );
    }

    @Override
    public void saveClickedAnswers( long questionId, String acceptedId, List<ReviewSummary> clickedAnswers ) {
        List<Long> clickedIdsList = new ArrayList<>();
        for (ReviewSummary answer : clickedAnswers) {
            clickedIdsList.add( answer.getRowId() );
        }
        clickedIds.put( questionId, clickedIdsList );
    }

    @Override
    public void onQuestionAnswered( long questionId, String acceptedId ) {
        int currentPosition = viewPager.getCurrentItem();
        Question question = displayedQuestions.get( currentPosition );
        if (question.getQuestionId() == questionId) {
            viewPager.showNextPage();
        }
    }
    @Override
    public void showResults() {
        createResultsDialog().show();
    }

    @Override
    public void reviewAll() {
        setQuestions( questions );
        questionsMode = 0;
    }

    @Override
    public void exitTest() {
        // cancel timers
        if (timer != null) {
            timer.cancel();
        }
        saveResults( true );
        super.onBackPressed();
    }

    /**
     * Installs a fresh adapter so every page is built from the new list, then resets position,
     * number, flag colour and speech to the first page.
     */
    private void setQuestions( List<Question> toBeDisplayed ) {
        displayedQuestions = toBeDisplayed;
        pagerAdapter = new QuestionsPagerAdapter( getSupportFragmentManager() );
        viewPager.setAdapter( pagerAdapter );
        viewPager.setCurrentItem( 0 );
        updateQuestionNumber( 1 );
        updateFlagButton( 0 );
        if (voiceOverEnabled) {
            speakQuestion( 0 );
        }
    }

    /**
     * Records position-to-fragment in fragments so the activity can reach the visible page through
     * getFragment.
     */
    private class QuestionsPagerAdapter extends FragmentStatePagerAdapter {

        private HashMap<Integer, Fragment> fragments = new HashMap<>();

        public QuestionsPagerAdapter( FragmentManager fm ) {
            super( fm );
        }

        @Override
        public Fragment getItem( int position ) {
            // Passes the saved answer ids so a page that is built again shows the earlier
            // selection.
            Question question = displayedQuestions.get( position );
            long id = question.getQuestionId();
            List<Long> answerIds = clickedIds.get( id );
            Fragment fragment = QuestionFragment
                    .newInstance( question, answerIds, false );
            fragments.put( position, fragment );
            return fragment;
        }

        // After a recreation the pager restores its fragments without getItem, so they are
        // recorded here as well.
        @Override
        public Object instantiateItem( ViewGroup container, int position ) {
            Fragment fragment = (Fragment) super.instantiateItem( container, position );
            fragments.put( position, fragment );
            return fragment;
        }

        @Override
        public void destroyItem( ViewGroup container, int position, Object object ) {
            // Drops the entry so getFragment returns null for pages the pager no longer holds.
            fragments.remove( position );
            super.destroyItem( container, position, object );
        }

        public Fragment getFragment( int position ) {
            return fragments.get(position );
        }

        @Override
        public int getCount() {
            return displayedQuestions.size();
        }

    }

    /**
     * Each tick stores the remaining time and updates the clock. The finish shows the time-up
     * dialog.
     */
    public class QuestionTimer extends CountDownTimer {

        public QuestionTimer( long millisInFuture, long countDownInterval ) {
            super( millisInFuture, countDownInterval );
        }
        @Override
        public void onTick( long millisUntilFinished ) {
            // millisLeft is the value pausing, saving state and saveResults all read.
            millisLeft = millisUntilFinished;
            timerView.setText( formatTime( millisUntilFinished ) );
        }

        @Override
        public void onFinish() {
            // No dialog is shown when the activity is already finishing.
            if (!isFinishing()) {
                createTimeUpDialog().show();
            }
        }
    }

    @Override
    public void recordAnswerScore( long questionId, String acceptedId, int score ) {
        // Keeps the latest score per question; saveResults writes these to the database.
        lastCorrectAttempts.put( questionId, score );
    }

    /**
     * Splits the milliseconds into hours, minutes and seconds, and shows the hours only when there
     * is at least one. 3,725,000 ms gives "1:02:05"; 125,000 ms gives "02:05".
     */
    private String formatTime( long millis ) {
        long hours = TimeUnit.MILLISECONDS.toHours( millis );
        long minutes = TimeUnit.MILLISECONDS.toMinutes( millis )
                - TimeUnit.HOURS.toMinutes( hours );
        long seconds = TimeUnit.MILLISECONDS.toSeconds( millis )
                - (TimeUnit.HOURS.toSeconds( hours )
                + TimeUnit.MINUTES.toSeconds( minutes ));
        if (hours > 0) {
            return String.format( "%01d:%02d:%02d", hours, minutes, seconds );
        }
        return String.format( "%02d:%02d", minutes, seconds );
    }

    /**
     * Progress is the page number as a percentage of the adapter count, truncated. Page 3 of 40
     * gives 7.5, shown as 7.
     */
    private void updateQuestionNumber( int questionNumber ) {
        int questionsCount = pagerAdapter.getCount();
        String questionNumberStr = String.format( getString( R.string.question_number ),
                                                  questionNumber,
                                                  questionsCount );
        questionNumberView.setText( questionNumberStr );

        progressBar.setProgress((int) (questionNumber * 100.0F / questionsCount) );
    }

    private void updateFlagButton( int position ) {
        // Returns early on an empty list, where get(position) would throw.
        if (displayedQuestions.size() == 0) {
            return;
        }
        if (displayedQuestions.get( position ).isFlagged()) {
            flagButton.setColorFilter(
                    AppUtils.getAttributeColor( this, R.attr.flagBarItemColor) );
        }
        else {
            flagButton.setColorFilter(
                    AppUtils.getAttributeColor( this, R.attr.navBarTintColor) );
        }
    }

    /**
     * QUEUE_FLUSH drops whatever is queued or speaking, which is how speak("") silences the
     * engine.
     */
    private void speak( String whatToSpeak ) {
        if (ttsReady) {
            tts.speak( whatToSpeak, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Shows or hides the flag label on the visible page's fragment, if the adapter has one
     * recorded for that position.
     */
    private void setCurrentFlagged( boolean visible ) {
        int currentPosition = viewPager.getCurrentItem();
        QuestionFragment currentFragment =
                (QuestionFragment) pagerAdapter.getFragment( currentPosition );
        if (currentFragment != null) {
            currentFragment.setLabelVisible( visible );
        }
    }

    /**
     * Builds the spoken text: the question, how many answers to choose, then each non-empty answer
     * with its 1-based position. Two correct answers give "Choose 2 answers."
     */
    private void speakQuestion( int position ) {
        StringBuilder speechBuilder = new StringBuilder();
        Question question = displayedQuestions.get( position );
        speechBuilder.append( question.getQuestionText() );
        speechBuilder.append( '\n' );

        List<ReviewSummary> answers = question.getAnswers();
        // Counts answers whose isCorrect is true to tell the listener how many to pick.
        int correctCount = 0;
        for (ReviewSummary answer : answers) {
            if (answer.isCorrect()) {
                correctCount++;
            }
        }
        if (correctCount == 1) {
            speechBuilder.append( "Choose 1 answer.\n" );
        }
        else {
            speechBuilder.append( "Choose " );
            speechBuilder.append( correctCount );
            speechBuilder.append( " answers.\n" );
        }
        for (int i = 0; i < answers.size(); i++) {
            ReviewSummary answer = answers.get( i );
            String answerText = answer.getText();
            // Answers without a text are skipped, but numbering still follows their position
            // in the list.
            if (!TextUtils.isEmpty( answerText )) {
                speechBuilder.append( "Answer " );
                speechBuilder.append( String.valueOf( i + 1 ) );
                speechBuilder.append( '.' );
                speechBuilder.append( answerText );
                speechBuilder.append( '.' );
            }
        }

        speak( speechBuilder.toString() );
    }

    public static Intent createIntent( Context context ) {
        return new Intent( context, MockTestActivity.class );
    }










}
