/*
 * Pages through the questions selected by an SQL-style where and order-by clause passed in intent
 * extras, one QuestionResultFragment per page. Start it with createIntent, whose extra keys
 * onCreate reads back. Page changes drive the counter, the progress bar and the flag button's
 * colour. Toggling the flag writes to TheoryDatabase and updates both the in-memory Question and
 * the visible fragment. When voice-over is enabled, text-to-speech reads each selected question
 * once the engine reports success in onInit. Time between onResume and onPause is added to a
 * running total in preferences.
 */
package com.lanrizo.theorytest.startscreen.search;

import android.content.Context;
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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.lanrizo.theorytest.questions.ReviewSummary;
import com.lanrizo.theorytest.startscreen.settings.AccentChoiceListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ReviseSearchResultsActivity extends AppCompatActivity
        implements AccentChoiceListener, TextToSpeech.OnInitListener {

    private SharedPreferences prefs;
    /**
     * Loaded once in onCreate. A question's index in this list is also its pager position, which
     * the adapter, counter, flag button and speech all rely on.
     */
    private List<Question> questions;
    private TheoryDatabase questionRepository;
    private CustomViewPager viewPager;
    private QuestionPagerAdapter pagerAdapter;
    private TextView questionNumberText;
    private ProgressBar progressBar;
    private ImageButton flagButton;
    private TextToSpeech tts;
    /**
     * Stays false until onInit sets up the language successfully. Until then speak does nothing,
     * so the engine is never asked to speak before it is ready.
     */
    private boolean speechReady = false;
    private boolean voiceOverEnabled;

    /**
     * Builds one utterance: the question text, how many answers to choose, then each option that has text,
     * numbered from 1 by its position in the list.
     */
    private void readQuestionAloud(int questionNumberViewPagerIndex) {

        StringBuilder readQuestionPlusOptions = new StringBuilder();
        Question currentQuestion =
                questions.get(questionNumberViewPagerIndex);

        readQuestionPlusOptions.append(currentQuestion.getQuestionText());
        readQuestionPlusOptions.append('\n');

        List<ReviewSummary> options = currentQuestion.getAnswers();

        int count = 0;
        // The "Choose N" count is the number of options marked correct.
        for (ReviewSummary option : options) {

            if (option.isCorrect()) {
                count++;
            }

        }

        if (count == 1) {
            readQuestionPlusOptions.append("Choose 1 answer.\n");
        }
        else {
            readQuestionPlusOptions.append("Choose ")
                    .append(count).append(" answers.\n");
        }

        final String answerPrefix = "Answer ";
        for (int i = 0; i < options.size(); i++) {

            String optionString = options.get(i).getText();

            if (!TextUtils.isEmpty(optionString)) {
                readQuestionPlusOptions.append(answerPrefix)
                        .append(String.valueOf(i + 1))
                        .append('.')
                        .append(optionString)
                        .append('.');
            }

        }

        speak(readQuestionPlusOptions.toString());

    }

    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setTheme must come before setContentView, because the layout is inflated with the theme
        // in force at that point.
        if (AppUtils.isNightModeOn(this)) {
            setTheme(R.style.DarkTheme);
        }
        else {
            setTheme(AppUtils.getThemeResId(this));
        }

        setContentView(R.layout.activity_revise_search_results);

        prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        // analytics is created only when this flag is true. onResume checks the same flag before
        // using it.
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        boolean arePrimaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        questionRepository = new TheoryDatabase(this, arePrimaryCategoriesChosen);

        Intent intent = getIntent();
        // Expects the extras that createIntent puts in.
        Bundle bundle = intent.getExtras();

        String whereClause = bundle.getString("questions_where_clause");
        String orderByClause = bundle.getString("questions_order_by_clause");
        questions = questionRepository.queryQuestions(whereClause,
                null, orderByClause, null);

        viewPager = findViewById(R.id.questions_viewpager);

        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Defaults to 0 when the extra is missing.
        int viewPagerStartPosition = bundle.getInt("view_pager_start_position");
        // This runs before the page-change listener is added, so the starting page fires no
        // counter update, flag update or speech. Those are done explicitly below, and in
        // enableSpeech.
        viewPager.setCurrentItem(viewPagerStartPosition);

        Button exitButton = findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        questionNumberText = findViewById(R.id.question_number_textview);
        progressBar = findViewById(R.id.questions_count_progressbar);
        // setProgressTintList exists only from Lollipop. Older versions tint the progress drawable
        // with SRC_IN instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(
                    AppUtils.getAttributeColor(this, R.attr.horizontalProgressBarColor)));
        }
        else {
            progressBar.getProgressDrawable().setColorFilter(
                    AppUtils.getAttributeColor(this, R.attr.horizontalProgressBarColor),
                    PorterDuff.Mode.SRC_IN);
        }
        // The counter is 1-based, while pager positions are 0-based.
        updateQuestionCounter(viewPagerStartPosition + 1);

        Button previousQuestionButton = findViewById(R.id.previous_question_button);
        for (Drawable drawable : previousQuestionButton.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(AppUtils.getAttributeColor(this, R.attr.navBarTintColor),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }
        previousQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.showPreviousPage();
            }
        });

        Button nextQuestionButton = findViewById(R.id.next_question_button);
        for (Drawable drawable : nextQuestionButton.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(AppUtils.getAttributeColor(this, R.attr.navBarTintColor),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }
        nextQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int currentIndex = viewPager.getCurrentItem();

                // On the last question this shows a toast instead of paging.
                if ((currentIndex + 1) < questions.size())
                    viewPager.showNextPage();
                else
                    Toast.makeText(ReviseSearchResultsActivity.this,
                            "No more questions", Toast.LENGTH_SHORT).show();

            }
        });

        flagButton = findViewById(R.id.flag_button);
        updateFlagColor(viewPagerStartPosition);
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int currentIndex = viewPager.getCurrentItem();
                Question currentQuestion =
                        questions.get(currentIndex);

                long questionID = currentQuestion.getQuestionId();
                // The new value is the inverse of the in-memory flag, so the list copy must stay
                // in step with the database.
                boolean changedFlagValue = !currentQuestion.isFlagged();

                questionRepository.setFlag(
                        questionID,
                        changedFlagValue,
                        true);

                // Updating the in-memory Question lets updateFlagColor, and any later visit to
                // this page, show the new state without querying again.
                currentQuestion.setFlagged(changedFlagValue);
                updateFlagColor(currentIndex);
                updateFragmentFlag(changedFlagValue);

            }
        });

        Button showMarkButton = findViewById(R.id.question_mark_button);
        showMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentIndex = viewPager.getCurrentItem();
                QuestionResultFragment fragment =
                        (QuestionResultFragment) pagerAdapter.getFragmentAt(currentIndex);
                if (fragment != null) {
                    fragment.showExplanation();
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateQuestionCounter(position + 1);
                updateFlagColor(position);

                // Only reads the question when voice-over is on. speak still does nothing until
                // the engine is ready.
                if (voiceOverEnabled) {
                    readQuestionAloud(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The preference is read after the listener is registered. This is safe because no page
        // change can be delivered until onCreate returns.
        voiceOverEnabled = prefs.getBoolean("voice_over_enabled", false);
        if (voiceOverEnabled) {
            // Initialisation is asynchronous. The result arrives in onInit, which this activity
            // implements.
            tts = new TextToSpeech(this, this);
        }
    }

    @Override
    protected void onDestroy() {

        // tts exists only when voice-over was enabled. Stopping and shutting it down releases the
        // speech engine.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // The rate defaults to 1f, normal speed.
            float selectedSpeed = prefs.getFloat("chosen_speech_rate", 1f);
            tts.setSpeechRate(selectedSpeed);

            String selectedAccent = prefs.getString("chosen_accent",
                    "GB");
            // The accent becomes the country part of an English locale, so the default "GB" gives
            // en_GB.
            int result = tts.setLanguage(new Locale("en", selectedAccent));

            // If the language is missing or unsupported, speechReady stays false, so nothing is
            // ever spoken.
            if (result == TextToSpeech.LANG_MISSING_DATA ||
                    result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(this, "Voice Over: dialect problems",
                        Toast.LENGTH_SHORT).show();
            }
            else {
                enableSpeech();
            }
        }
        else {
            Toast.makeText(this, "Voice Over: could not initialize",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the page that was current when the engine became ready, because the starting page
     * produced no page-change event.
     */
    private void enableSpeech() {
        speechReady = true;
        int currentIndex = viewPager.getCurrentItem();
        readQuestionAloud(currentIndex);
    }

    private void speak(String speech) {
        if (speechReady) {
            // QUEUE_FLUSH drops anything still queued or being spoken, so moving to another page
            // cuts off the previous question.
            tts.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Set in onResume and read in onPause to measure one visible stretch.
     */
    private long startTime;

    @Override
    protected void onPause() {
        super.onPause();
        long endTime = System.currentTimeMillis();
        long timeInAppInMillis = endTime - startTime;
        // Truncates to whole seconds, so 2,999 ms adds 2 s. Short visits under 1 s add nothing.
        long timeInAppInSeconds = (timeInAppInMillis / 1000);
        long overallTimeInApp = prefs.getLong("overall_time_in_app", 0);
        overallTimeInApp += timeInAppInSeconds;
        prefs.edit().putLong("overall_time_in_app", overallTimeInApp)
                .apply();
        if (voiceOverEnabled) {
            // Flushing with an empty utterance silences any reading still in progress.
            speak("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTime = System.currentTimeMillis();
        if (analyticsEnabled) {
            analytics.setCurrentScreen(this, "Test (Search)",
                    ReviseSearchResultsActivity.class.getSimpleName());
        }
        // Runs on every resume, whether or not analytics is enabled.
        AppUtils.logToFile(this, "Test (Search)");
    }

    @Override
    public void onAccentChosen(String accentName) {
    }

    private void updateFragmentFlag(boolean changedFlagValue) {
        int currentIndex = viewPager.getCurrentItem();
        // Only affects the fragment currently on screen. A page recreated later builds its label
        // from the Question updated in the flag handler.
        QuestionResultFragment fragment =
                (QuestionResultFragment) pagerAdapter.getFragmentAt(currentIndex);

        if (fragment != null) {
            fragment.setLabelVisible(changedFlagValue);
        }
    }

    /**
     * FragmentStatePagerAdapter destroys fragments that go off screen, so the adapter tracks live
     * fragments by position to let the activity reach the one on screen.
     */
    private class QuestionPagerAdapter extends FragmentStatePagerAdapter {

        // fragments currently alive, by position
        private HashMap<Integer, Fragment> fragmentMap;

        public QuestionPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            fragmentMap = new HashMap<>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before super so the map never returns a fragment the pager has already let
            // go.
            fragmentMap.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Also records the fragments the pager restores from saved state, which never pass
            // through getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentMap.put(position, fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            Question currentQuestion = questions.get(position);
            QuestionResultFragment newFragment =
                    QuestionResultFragment.newInstance(currentQuestion);
            // instantiateItem also puts the same fragment when the pager calls getItem. The put
            // here just records it earlier.
            fragmentMap.put(position, newFragment);
            return newFragment;
        }

        public Fragment getFragmentAt(int index) {
            return fragmentMap.get(index);
        }

        @Override
        public int getCount() {
            // Must match questions, which holds every page's data.
            return questions.size();
        }
    }

    private void updateFlagColor(int currentQuestionNumberIndex) {
        Question currentQuestionObject =
                questions.get(currentQuestionNumberIndex);
        boolean isFlagged = currentQuestionObject.isFlagged();

        // Flagged questions use flagBarItemColor. Others use the same navBarTintColor as the
        // navigation buttons.
        if (isFlagged) {
            flagButton.setColorFilter(AppUtils.getAttributeColor(
                    this, R.attr.flagBarItemColor));
        }
        else {
            flagButton.setColorFilter(AppUtils.getAttributeColor(
                    this, R.attr.navBarTintColor));
        }

    }

    private void updateQuestionCounter(int currentQuestionNumber) {
        // Reads the total from the adapter, so the pager must be set up first. onCreate sets the
        // adapter before its first call here.
        int totalQuestions = pagerAdapter.getCount();
        String questionNumberString =
                String.format(getString(R.string.question_number), currentQuestionNumber, totalQuestions);
        questionNumberText.setText(questionNumberString);

        float inputFloat = currentQuestionNumber * 100.0F;
        // Percentage of questions reached, truncated. For example, question 3 of 8 gives 300 / 8 =
        // 37.5, so the progress is 37.
        int percentageViewed = (int) ((inputFloat) / totalQuestions);
        progressBar.setProgress(percentageViewed);
    }

    /**
     * The extra keys here must match those read in onCreate. viewPagerStartPosition is a 0-based
     * index into the query result.
     */
    public static Intent createIntent(Context context, String whereClause,
                                      String orderByClause, int viewPagerStartPosition) {
        Intent intent = new Intent(context, ReviseSearchResultsActivity.class);
        intent.putExtra("questions_where_clause", whereClause);
        intent.putExtra("questions_order_by_clause", orderByClause);
        intent.putExtra("view_pager_start_position", viewPagerStartPosition);
        return intent;
    }
}
