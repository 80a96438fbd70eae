/*
 * Shows a finished set of questions one per page for review: the caller's where and order clauses
 * select them from the database, and the marks and clicked answer ids it passes in go to a
 * ReviewQuestionFragment for each page. A pager adapter remembers which fragment sits at each
 * position so the flag and mark buttons can reach the visible page. Page changes refresh the
 * question counter, progress bar and flag colour, and flag toggles are written to the database. In
 * tutorial mode an overlay on the top panel ends the screen with RESULT_OK, or when skipped leaves
 * RESULT_CANCELED.
 */
package com.lanrizo.theorytest.questions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialShape;
import com.lanrizo.theorytest.case_studies.CaseStudy;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuestionsReviewActivity extends AppCompatActivity {

    /**
     * Bundle key that carries tutorialDone across recreation, written in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String KEY_OF_TUTORIAL_DONE = "tutorial_skipped_or_completed";

    /**
     * Intent extra holding the screen name that onResume reports to analytics and to the log file.
     */
    private static final String KEY_OF_REVIEW_STRING = "firebase_review_string";

    /**
     * Set on each resume; onPause adds the whole seconds elapsed since then to the stored overall
     * time.
     */
    private long startTime;

    private FirebaseAnalytics analytics;
    /**
     * Read once in onCreate; analytics is only created when this is true, so each use of it checks
     * the flag first.
     */
    private boolean analyticsEnabled;

    private TheoryDatabase database;
    private List<Question> questions; // questions in review activity ;-)
    private CustomViewPager pager;
    private QuestionsPagerAdapter adapter;
    private ImageButton flagButton;
    private ProgressBar progressBar;
    private TextView questionNumberText;
    /**
     * Becomes true only when the tutorial is skipped, and survives recreation through the saved
     * state.
     */
    private boolean tutorialDone;
    /**
     * Guards the layout listener so the overlay is built once even though layout callbacks repeat.
     */
    private boolean tutorialShown;
    /**
     * Both maps are keyed by question id rather than pager position, so they stay valid whatever
     * order the query returns.
     */
    private HashMap<Long, Integer> marks;
    private HashMap<Long, List<Long>> clickedIds;
    private ArrayList<CaseStudy> selectedCaseStudies;
    private boolean hasCaseStudies = false;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView so the inflated views pick up its
        // attributes.
        if (AppUtils.isNightModeOn(this)) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(AppUtils.getThemeResId(this));
        }

        setContentView(R.layout.activity_questions_review);

        prefs = getSharedPreferences("app_settings", MODE_PRIVATE);

        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) analytics = FirebaseAnalytics.getInstance(this);

        final boolean arePrimaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);

        database = new TheoryDatabase(this, arePrimaryCategoriesChosen);
        // Expects an intent built by one of the create methods below; the keys read here are the
        // ones they write.
        final Bundle dataIn = getIntent().getExtras();
        final String whereClause = dataIn.getString("questions_where_clause");
        final String orderByClause = dataIn.getString("questions_order_by_clause");

        // The list order from the query fixes each question's pager position.
        questions = database.queryQuestions(whereClause, null, orderByClause, null);

        selectedCaseStudies = dataIn.getParcelableArrayList("selected_case_studies");
        if (selectedCaseStudies != null && !selectedCaseStudies.isEmpty()) {
            hasCaseStudies = true;
        }

        if (hasCaseStudies) {

            // Indexes every case-study question by code so each loaded question finds its text in
            // one lookup; a code present in two case studies maps to the later one.
            HashMap<String, CaseStudy> caseStudyByQuestionCode = new HashMap<>();
            for (CaseStudy caseStudy : selectedCaseStudies) {
                for (com.lanrizo.theorytest.case_studies.Question question : caseStudy.getQuestions()) {
                    caseStudyByQuestionCode.put(question.getQuestionCode(), caseStudy);
                }
            }

            // Each loaded question's accepted id must occur among the selected case studies'
            // question codes for the lookup below to find a case study.
            for (Question question : questions) {
                String questionCode = question.getAcceptedId();
                CaseStudy caseStudy = caseStudyByQuestionCode.get(questionCode);
                String questionText = caseStudy.findQuestion(questionCode).getText();
                question.setQuestionText(questionText);
            }

        }

        // Unchecked casts: the extras are the HashMaps the create methods put in, which travel as
        // Serializable.
        marks = (HashMap<Long, Integer>) dataIn.getSerializable("questions_marks");
        clickedIds = (HashMap<Long, List<Long>>) dataIn.getSerializable("questions_clicked_ids");

        pager = findViewById(R.id.questions_viewpager);
        adapter = new QuestionsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Zero-based page index; getInt falls back to 0 when the extra is absent.
        final int startPosition = dataIn.getInt("view_pager_start_position");
        pager.setCurrentItem(startPosition);

        final Button exitButton = findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QuestionsReviewActivity.super.onBackPressed();
            }
        });

        questionNumberText = findViewById(R.id.question_number_textview);
        progressBar = findViewById(R.id.questions_count_progressbar);

        // setProgressTintList exists only from Lollipop; older versions tint the progress drawable
        // with a colour filter instead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(AppUtils.getAttributeColor(this,
                    R.attr.horizontalProgressBarColor)));
        } else {
            progressBar.getProgressDrawable().setColorFilter(AppUtils.getAttributeColor(this,
                    R.attr.horizontalProgressBarColor), PorterDuff.Mode.SRC_IN);
        }

        // updateProgress takes a one-based number, so start position 0 shows question 1.
        updateProgress(startPosition + 1);

        final Button previousButton = findViewById(R.id.previous_question_button);
        // getCompoundDrawables returns the four slots left, top, right and bottom, with null for
        // empty ones, hence the skip.
        Drawable[] drawables = previousButton.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable == null) continue;
            drawable.setColorFilter(AppUtils.getAttributeColor(this, R.attr.navBarTintColor),
                    PorterDuff.Mode.SRC_ATOP);
        }
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.showPreviousPage();
            }
        });

        final Button nextButton = findViewById(R.id.next_question_button);
        drawables = nextButton.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable == null) continue;
            drawable.setColorFilter(AppUtils.getAttributeColor(this, R.attr.navBarTintColor),
                    PorterDuff.Mode.SRC_ATOP);
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // One-based number of the current page; with 10 questions, page 9 gives 10, which
                // is not below 10, so the toast shows instead of moving on.
                final int count = pager.getCurrentItem() + 1;
                if (count < questions.size()) {
                    pager.showNextPage();
                } else {
                    Toast.makeText(QuestionsReviewActivity.this, "No more questions",
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

        flagButton = findViewById(R.id.flag_button);
        updateFlagColor(startPosition);
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The toggle writes the database first, then the in-memory question, because
                // updateFlagColor reads the flag from that question object.
                final int current = pager.getCurrentItem();
                final Question question = questions.get(current);

                final long questionId = question.getQuestionId();
                final boolean isFlagged = !question.isFlagged();

                database.setFlag(questionId, isFlagged, true);
                question.setFlagged(isFlagged);
                updateFlagColor(current);

                // Shows or hides the flag label on the visible page's fragment to match.
                setFlagged(isFlagged);

            }
        });

        Button markButton = findViewById(R.id.question_mark_button);
        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int position = pager.getCurrentItem();
                // getFragment returns null for a page the adapter has not recorded, so the check
                // skips the highlight then.
                ReviewQuestionFragment fragment = (ReviewQuestionFragment) adapter.getFragment(position);
                if (fragment != null) {
                    fragment.highlightExplanation();
                }

            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Keeps the counter, progress bar and flag colour in step with the page the user lands
            // on, including by swiping.
            @Override
            public void onPageSelected(int position) {
                updateProgress(position + 1);
                updateFlagColor(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        // On a fresh start there is no saved state and tutorialDone stays false.
        if (savedInstanceState != null) {
            tutorialDone = savedInstanceState.getBoolean(KEY_OF_TUTORIAL_DONE);
        }

        // After a skipped tutorial survives a recreation, the overlay is not set up again.
        if (tutorialDone) return;

        final boolean tutorialMode = getIntent().getBooleanExtra("tutorial_mode", false);
        if (tutorialMode) {
            // Waiting for the next button's layout means the page views exist and have sizes
            // before the overlay targets them.
            nextButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    if (tutorialShown) return;
                    tutorialShown = true;

                    int position = pager.getCurrentItem();
                    Fragment fragment = adapter.getFragment(position);
                    // Relies on the current page's fragment being recorded and its view created by
                    // the time this callback runs.
                    CardView cardContent = fragment.getView().findViewById(R.id.question_cardview);

                    // Posting runs the overlay setup on a later pass of the UI thread's queue,
                    // after the current layout pass finishes.
                    cardContent.post(new Runnable() {
                        @Override
                        public void run() {
                            final RelativeLayout topPanel = findViewById(R.id.top_panel);

                            TutorialOverlay.TutorialBuilder builder = new TutorialOverlay.TutorialBuilder(QuestionsReviewActivity.this);
                            builder.setTargetView(topPanel);
                            builder.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                                @Override
                                public void onBind(final TutorialOverlay tutorialOverlay, View view) {
                                    ((TextView) view.findViewById(R.id.fscv_title)).setText("It's easy to review your answers! " +
                                            "Let's go back to the Test Results now");
                                    ((Button)view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            setResult(Activity.RESULT_CANCELED);
                                            // The dismiss listener is cleared before dismiss so a
                                            // skip keeps RESULT_CANCELED and does not finish the
                                            // activity through onComplete.
                                            tutorialOverlay.setDismissListener(null);
                                            tutorialOverlay.dismiss();
                                            // Recorded so onSaveInstanceState keeps the skip
                                            // across recreation.
                                            tutorialDone = true;
                                        }
                                    });
                                }
                            });
                            builder.setActionListener(new TutorialActionListener() {
                                @Override
                                public void onCancel(String labelText) {

                                }

                                @Override
                                public void onComplete(String labelText) {
                                    // Completing the tutorial returns RESULT_OK to the caller and
                                    // closes the review screen.
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            });
                            builder.setGravity(Gravity.CENTER | Gravity.BOTTOM);
                            builder.disableFocusAnimation();
                            builder.setShape(TutorialShape.ROUNDED_RECTANGLE);

                            TutorialOverlay tutorialOverlay = builder.build();
                            tutorialOverlay.show();

                        }
                    });

                }
            });
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        final long endTime = System.currentTimeMillis();
        // Whole seconds by integer division: a 2999 ms visit adds 2 seconds, so the remainder of
        // each visit is not counted.
        final long timeInApp = (endTime - startTime)/1000L;
        long overallTime = prefs.getLong("overall_time_in_app", 0L);
        overallTime += timeInApp;
        prefs.edit().putLong("overall_time_in_app", overallTime).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTime = System.currentTimeMillis();
        // The screen name comes from the extra set by createIntent; getStringExtra gives null if
        // the caller left it out.
        final String screenName = getIntent().getStringExtra(KEY_OF_REVIEW_STRING);
        if (analyticsEnabled) analytics.setCurrentScreen(this, screenName, QuestionsReviewActivity.class.getSimpleName());
        AppUtils.logToFile(this, screenName);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // tutorial
        outState.putBoolean(KEY_OF_TUTORIAL_DONE, tutorialDone);
    }

    private void setFlagged(boolean isFlagged) {

        // Only the visible page's fragment is updated; the check skips positions the adapter has
        // not recorded.
        int position = pager.getCurrentItem();
        ReviewQuestionFragment fragment = (ReviewQuestionFragment) adapter.getFragment(position);
        if (fragment != null) {
            fragment.setLabelVisible(isFlagged);
        }

    }

    /**
     * Tints the flag button with the flag colour for a flagged question and the plain bar tint
     * otherwise; position must be a valid index into questions.
     */
    private void updateFlagColor(int position) {

        Question question = questions.get(position);

        if (question.isFlagged()) {
            flagButton.setColorFilter(AppUtils.getAttributeColor(this, R.attr.flagBarItemColor));
        } else {
            flagButton.setColorFilter(AppUtils.getAttributeColor(this, R.attr.navBarTintColor));
        }

    }

    /**
     * Takes a one-based question number; the percent is computed in float then truncated, so
     * question 3 of 40 gives 7.5 and the bar shows 7.
     */
    private void updateProgress(int questionNumber) {

        final int questionCount = adapter.getCount();
        final String questionNumberString = String.format
                (getString(R.string.question_number), questionNumber, questionCount);
        questionNumberText.setText(questionNumberString);
        progressBar.setProgress((int)(questionNumber * 100f / questionCount));

    }

    /**
     * Keeps a position-to-fragment map beside FragmentStatePagerAdapter's own state so the
     * activity can reach the live fragment for a page; destroyItem drops entries so the map only
     * holds pages currently attached.
     */
    private class QuestionsPagerAdapter extends FragmentStatePagerAdapter {

        private HashMap<Integer, Fragment> fragments;

        public QuestionsPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new HashMap<>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing first keeps getFragment from returning a fragment the pager is tearing
            // down.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {

            final Question question = questions.get(position);
            // marks must hold an entry for every loaded question id, since the Integer is unboxed
            // into an int.
            final int mark = marks.get(question.getQuestionId());
            // A question without an entry in clickedIds gets null passed to the fragment.
            final List<Long> clickedIds = QuestionsReviewActivity.this.clickedIds.get(question.getQuestionId());

            Fragment fragment = ReviewQuestionFragment.newInstance(question, mark, clickedIds);
            // The fragment is recorded here; one restored by the FragmentManager without calling
            // getItem is recorded in instantiateItem.
            fragments.put(position, fragment);
            return fragment;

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
         * Returns null for any position not instantiated or already destroyed.
         */
        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Page count follows the loaded questions, which also drives the counter and progress
            // bar.
            return questions.size();
        }

    }

    /**
     * Writes every extra onCreate reads except the tutorial flag and case studies; HashMap is
     * Serializable, so the maps go in as serializable extras.
     */
    public static Intent createIntent
            (Context context, String whereClause, String orderByClause,
             HashMap<Long, Integer> marks, HashMap<Long, List<Long>> clickedIds, int startPosition, String tag) {

        final Intent intent = new Intent(context, QuestionsReviewActivity.class);
        intent.putExtra("questions_where_clause", whereClause);
        intent.putExtra("questions_order_by_clause", orderByClause);
        intent.putExtra("questions_marks", marks);
        intent.putExtra("questions_clicked_ids", clickedIds);
        intent.putExtra("view_pager_start_position", startPosition);
        intent.putExtra(KEY_OF_REVIEW_STRING, tag);

        return intent;

    }

    /**
     * Adds the flag that makes onCreate install the tutorial overlay; false leaves the screen as a
     * plain review.
     */
    public static Intent createTutorialIntent
            (Context context, String whereClause, String orderByClause,
             HashMap<Long, Integer> marks, HashMap<Long, List<Long>> clickedIds, int startPosition, boolean tutorialMode, String tag) {

        Intent intent = createIntent(context, whereClause, orderByClause, marks, clickedIds, startPosition, tag);
        intent.putExtra("tutorial_mode", tutorialMode);
        return intent;

    }

    /**
     * Adds the case studies whose question texts replace those of the matching loaded questions in
     * onCreate.
     */
    public static Intent createCaseStudyIntent
            (Context context, String whereClause, String orderByClause,
             HashMap<Long, Integer> marks, HashMap<Long, List<Long>> clickedIds, int startPosition, ArrayList<CaseStudy> caseStudies, String tag) {

        Intent intent = createIntent(context, whereClause, orderByClause, marks, clickedIds, startPosition, tag);
        intent.putParcelableArrayListExtra("selected_case_studies", caseStudies);
        return intent;

    }

}
