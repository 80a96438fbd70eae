/*
 * Shows the results of a finished test as a list of questions that can be filtered, opens any
 * listed question for review, and can print or save the results as a PDF through the Android print
 * framework. onCreate loads the questions from the database using SQL clauses passed in the
 * intent, together with maps of marks, clicked answer ids and first-shown flags, all keyed by
 * question id. Those maps are shared by the list adapter, the review intents and the PDF writer.
 * An optional tutorial highlights two list rows, opens review with request code 5018, and
 * continues with a second sequence when review returns RESULT_OK. The inner print adapter first
 * measures every question to count pages, then repeats the same measuring loop in onWrite to draw
 * only the pages the print system asks for.
 */
package com.lanrizo.theorytest.questions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.hptlibrary.auxiliary.ItemClickSupport;
import com.lanrizo.theorytest.auxiliary.SegmentedGroup;
import com.lanrizo.theorytest.auxiliary.viewholder.AnswerViewHolder;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialCallback;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialOverlay;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialSequence;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialShape;
import com.lanrizo.theorytest.case_studies.CaseStudy;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResultsActivity extends AppCompatActivity {
    /**
     * Adapter for the list. Its items can mix Question objects with other rows, so an adapter
     * position is not a question index. It also binds the score chart drawn on the PDF cover page.
     */
    private ReviewAdapter resultsAdapter;
    /**
     * Mark per question id. The PDF writer labels 1 as correct, -1 as wrong and any other value as
     * not attempted.
     */
    private HashMap<Long,Integer> questionMarks;
    /**
     * Questions in the order given by the intent's order-by clause. The print adapter reads a copy
     * of this list taken through copyQuestions.
     */
    private List<Question> questions;
    private boolean resultsForMockTest;
    /**
     * Set once in onCreate, so the PDF cover shows when the results screen was opened, not when it
     * was printed.
     */
    private String dateTimeText;
    private FirebaseAnalytics firebaseAnalytics;
    private boolean analyticsEnabled;
    private boolean crashReportsEnabled;
    private ArrayList<CaseStudy> selectedCaseStudies;
    private boolean hasCaseStudies = false;
    /**
     * Answer ids the user picked, per question id. Passed on to review and used by the PDF writer
     * to colour picked answers.
     */
    private HashMap<Long,List<Long>> clickedAnswerIds;
    private HashMap<Long,Integer> firstTimeShownIds;
    private SharedPreferences preferences;
    /**
     * Set in onResume and read in onPause to add the time spent on this screen to a stored total.
     */
    private long resumeTimeMillis;
    /**
     * Set by any tutorial skip button and saved in onSaveInstanceState. When it is true, onCreate
     * returns before it sets up the tutorial.
     */
    private boolean tutorialSkipped;
    /**
     * The layout listener fires on every layout pass; this flag makes sure the first tutorial
     * sequence is built only once.
     */
    private boolean tutorialStarted;

    /**
     * The print system calls onLayout and then onWrite on the new adapter. Passing null attributes
     * lets it use its own defaults.
     */
    private void printResults(){
        final PrintManager printManager = (PrintManager)getSystemService(Context.PRINT_SERVICE);
        printManager.print("Theory Test Results", new PdfPrintAdapter(), null);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 5018 is the request code the tutorial uses when it opens the review screen. Only a
        // RESULT_OK return continues with the second part; every other result or request code goes
        // to the superclass.
        if(requestCode == 5018){
            if(resultCode == RESULT_OK){
                // The second part is built 300 ms later, on the UI thread through the content
                // view. The exit button's screen position is read inside this runnable, so it
                // reflects the layout at that moment.
                getWindow().findViewById(android.R.id.content).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The overlays run in the order they are added: first the filter panel,
                        // then the exit button.
                        final TutorialSequence sequence = new TutorialSequence();
                        LinearLayout bottomPanel = (LinearLayout)findViewById(R.id.bottom_panel);
                        final TutorialOverlay.TutorialBuilder filtersBuilder = new TutorialOverlay.TutorialBuilder(ResultsActivity.this);
                        filtersBuilder.setTargetView(bottomPanel);
                        filtersBuilder.setLayout(R.layout.fsc_title_with_skip_at_top, new TutorialCallback() {
                            @Override
                            public void onBind(final TutorialOverlay overlay, View view) {
                                ((TextView)view.findViewById(R.id.fscv_title)).setText("These filters let you control which questions are being displayed");
                                ((Button)view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The dismiss listener is cleared before cancelling, so
                                        // that skipping does not also run whatever the overlay
                                        // does on dismiss. The flag is then saved in
                                        // onSaveInstanceState, so a recreated activity does not
                                        // restart the tutorial.
                                        overlay.setDismissListener(null);
                                        tutorialSkipped = true;
                                        sequence.cancel();
                                    }
                                });
                            }
                        });
                        filtersBuilder.setShape(TutorialShape.ROUNDED_RECTANGLE);
                        filtersBuilder.disableFocusAnimation();
                        sequence.add(filtersBuilder.build());
                        final Button exitButton = (Button)findViewById(R.id.exit_button);
                        final TutorialOverlay.TutorialBuilder exitBuilder = new TutorialOverlay.TutorialBuilder(ResultsActivity.this);
                        exitBuilder.setTargetView(exitButton);
                        exitBuilder.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                            @Override
                            public void onBind(final TutorialOverlay overlay, View view) {
                                ((TextView)view.findViewById(R.id.fscv_title)).setText("We are almost done. Let's exit the Test Results");
                                ((Button)view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        overlay.setDismissListener(null);
                                        tutorialSkipped = true;
                                        sequence.cancel();
                                    }
                                });
                            }
                        });
                        exitBuilder.setShape(TutorialShape.CIRCLE);
                        // The exit overlay cannot be dismissed the normal way. The user moves on
                        // through the touch listener below or through the skip button.
                        exitBuilder.setDismissable(false);
                        final TutorialOverlay exitOverlay = exitBuilder.build();
                        sequence.add(exitOverlay);
                        // The button bounds are captured once, here, in screen coordinates. For
                        // example, a 120×120 button at (900, 1700) accepts raw touches with x from
                        // 900 to 1020 and y from 1700 to 1820.
                        int[] location = new int[2];
                        exitButton.getLocationOnScreen(location);
                        final int buttonLeft = location[0], buttonTop = location[1];
                         final int buttonRight = buttonLeft + exitButton.getWidth(), buttonBottom = buttonTop + exitButton.getHeight();
                        // The listener returns true for every event, so the overlay consumes all
                        // touches. Only an ACTION_UP inside the button bounds does anything.
                        exitOverlay.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if(event.getAction() == MotionEvent.ACTION_UP) {
                                    float x = event.getRawX(), y = event.getRawY();
                                    if (x >= buttonLeft && x <= buttonRight && y <= buttonBottom && y >= buttonTop)
                                    {
                                        // commit writes synchronously, so the next tutorial stage
                                        // is stored before performClick closes the screen.
                                        preferences.edit().putString("tutorial_mode", "practice_tutorial_second_part").commit();
                                        exitButton.performClick();
                                    }
                                }
                                return true;
                            }
                        });
                        sequence.start();
                    }
                }, 300L);
            }else{
                super.onActivityResult(requestCode, resultCode, data);
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before setContentView so that the inflated layout uses it.
        super.onCreate(savedInstanceState);

        if(AppUtils.isNightModeOn(this)){
            setTheme(R.style.DarkTheme);
        }else{
            setTheme(AppUtils.getThemeResId(this));
        }
        setContentView(R.layout.activity_results);
        // Analytics and crash reporting default to enabled. firebaseAnalytics is created only when
        // analytics is on, and onResume checks the same flag before it uses the field.
        preferences = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        analyticsEnabled = preferences.getBoolean("analytics_enabled_current_value",true);
        crashReportsEnabled = preferences.getBoolean("crash_reports_enabled_current_value", true);
        if(analyticsEnabled)
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // This stored choice, which defaults to true, is passed to TheoryDatabase as its second
        // argument.
        boolean isItCarTest = preferences.getBoolean("are_primary_categories_chosen",true);
        TheoryDatabase db = new TheoryDatabase(this,isItCarTest);

        Date curDate = new Date();
        // Both formats use Locale.ENGLISH: the day, the full month name and the year, then " at "
        // and the 24-hour time.
        SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        dateTimeText = format.format(curDate) + " at " + timeFormat.format(curDate);

        // The extras must be present, because the getString calls below would throw on a null
        // bundle. The static build*Intent methods create an intent with the keys read here.
        Bundle bundle = getIntent().getExtras();
        questions = db.queryQuestions(bundle.getString("questions_where_clause"),null,bundle.getString("questions_order_by_clause"),null);
        selectedCaseStudies = bundle.getParcelableArrayList("selected_case_studies");
        if(selectedCaseStudies != null && !selectedCaseStudies.isEmpty()) hasCaseStudies = true;
        // For case studies, each question's text is replaced with its text from the case study.
        // The map goes from question code to its case study, and a question's getAcceptedId() is
        // used as the lookup key, so the two sets of values must match.
        if(hasCaseStudies){
            // If the same question code appears in more than one case study, the later case study
            // in the list wins.
            HashMap<String,CaseStudy> map = new HashMap<>();
            for(CaseStudy cs : selectedCaseStudies){
                for(com.lanrizo.theorytest.case_studies.Question q : cs.getQuestions()){
                    map.put(q.getQuestionCode(),cs);
                }
            }
            // Every question's accepted id must match a code in one of the selected case studies.
            // Otherwise map.get returns null and the chained call throws.
            for(Question q: questions){
                q.setQuestionText(map.get(q.getAcceptedId()).findQuestion(q.getAcceptedId()).getText());
            }
        }
        // The three maps come back from the Serializable extras set in buildBaseIntent. The casts
        // are unchecked.
        questionMarks = (HashMap<Long,Integer>)bundle.getSerializable("questions_marks");
        clickedAnswerIds = (HashMap<Long,List<Long>>)bundle.getSerializable("questions_clicked_ids");
        firstTimeShownIds = (HashMap<Long,Integer>)bundle.getSerializable("questions_shown_first_time");
        // Only buildMockIntent sets this flag, so results built for case studies read the default
        // false.
        resultsForMockTest = bundle.getBoolean("results_are_for_mock_test",false);

        Button exitButton = (Button)findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen through the superclass back handling.
                ResultsActivity.super.onBackPressed();
            }
        });
        Button saveAsPdf = (Button)findViewById(R.id.pdf_button);
        // The print classes used by printResults exist only from KitKat (API 19) on, so on older
        // devices the PDF button is hidden.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            saveAsPdf.setVisibility(View.GONE);
        else{
            saveAsPdf.setVisibility(View.VISIBLE);
            saveAsPdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    printResults();
                }
            });
        }

        final RecyclerView recyclerView = (RecyclerView)findViewById(R.id.filtered_questions_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        resultsAdapter = new ReviewAdapter(this, questions, questionMarks,firstTimeShownIds, resultsForMockTest, true);
        recyclerView.setAdapter(resultsAdapter);

        final SegmentedGroup segmentedGroup = (SegmentedGroup)findViewById(R.id.segmentedgroup);
        final ImageView crossImage = (ImageView)findViewById(R.id.cross_imageview);
        // Each filter asks the adapter for a subset and shows the cross that clears it.
        // RadioGroup.clearCheck reports a checkedId of -1, which matches no branch, so clearing
        // does not refilter here.
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.correct_radiobutton){
                    resultsAdapter.showCorrect();
                    crossImage.setVisibility(View.VISIBLE);
                }else if(checkedId == R.id.wrong_radiobutton){
                    resultsAdapter.showWrong();
                    crossImage.setVisibility(View.VISIBLE);
                }else if(checkedId == R.id.flagged_radiobutton){
                    resultsAdapter.showFlagged();
                    crossImage.setVisibility(View.VISIBLE);
                }else if(checkedId == R.id.first_time_radiobutton){
                    resultsAdapter.showFirstTime();
                    crossImage.setVisibility(View.VISIBLE);
                }
            }
        });
        crossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the check, showing all items and hiding the cross restore the
                // unfiltered state together.
                segmentedGroup.clearCheck();
                resultsAdapter.showAll();
                crossImage.setVisibility(View.GONE);
            }
        });
        ItemClickSupport.get(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override public void onItemClick(RecyclerView parent, int position, View v) {
                // A negative position, such as RecyclerView.NO_POSITION, means the row is no
                // longer bound to an item.
                if (position < 0) return;
                List<Object> items = resultsAdapter.getItems();
                Object activatedObject = items.get(position);
                if(activatedObject instanceof Question) {
                    // Only the questions currently shown, after filtering, are passed to review,
                    // and index counts among those questions only. For example, with items [chart,
                    // Q7, Q9], tapping position 2 gives index 1.
                    List<Question> questions = new ArrayList<>(items.size());
                    for(Object o : items){
                        if(o instanceof Question){
                            questions.add((Question)o);
                        }
                    }
                    int index = questions.indexOf(activatedObject);
                    // The clauses rebuild the same filtered set, in the same order, for the review
                    // screen's own query.
                    String whereClause = QuestionsActivity.buildWhereClause(questions), orderByClause = QuestionsActivity.buildOrderByClause(questions);
                    Intent i;
                    String reviewDbgString = getIntent().getStringExtra("firebase_review_string");
                    // Case-study results keep their case studies so review can show the case-study
                    // texts. Otherwise the tutorial intent is used with its tutorial flag set to
                    // false.
                    if(hasCaseStudies) i = QuestionsReviewActivity.createCaseStudyIntent(ResultsActivity.this, whereClause, orderByClause, questionMarks, clickedAnswerIds, index, selectedCaseStudies, reviewDbgString);
                    else i = QuestionsReviewActivity.createTutorialIntent(ResultsActivity.this, whereClause, orderByClause, questionMarks, clickedAnswerIds, index, false, reviewDbgString);
                    startActivity(i);
                }
            }
        });
        // Restoring the skip flag stops a recreated activity from restarting a tutorial the user
        // has already skipped.
        if (savedInstanceState != null)
            tutorialSkipped = savedInstanceState.getBoolean("tutorial_skipped_or_completed");
        if(tutorialSkipped)
            return;
        if (getIntent().getBooleanExtra("tutorial_mode",false)) {
            // The first part waits for the RecyclerView to lay out, because the view holders for
            // positions 0 and 1 exist only after that. Both must be on screen, or
            // findViewHolderForAdapterPosition returns null.
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (tutorialStarted) return;
                    tutorialStarted = true;
                    final RecyclerView.ViewHolder firstItem = recyclerView.findViewHolderForAdapterPosition(0);
                    // Posting on the first row's view runs the setup after the current layout pass
                    // has finished.
                    firstItem.itemView.post(new Runnable() {
                        @Override
                        public void run() {
                            final TutorialSequence sequence = new TutorialSequence();
                            TutorialOverlay.TutorialBuilder firstItemBuilder = new TutorialOverlay.TutorialBuilder(ResultsActivity.this);
                            firstItemBuilder.setTargetView(firstItem.itemView);
                            firstItemBuilder.setLayout(R.layout.fsc_title_with_skip_at_top, new TutorialCallback() {
                                @Override
                                public void onBind(final TutorialOverlay overlay, View view) {
                                    ((TextView)view.findViewById(R.id.fscv_title)).setText("In Practice test only attempted questions are scored");
                                    ((Button)view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            overlay.setDismissListener(null);
                                            tutorialSkipped = true;
                                            sequence.cancel();
                                        }
                                    });
                                }
                            });
                            // The text goes below the first row and, further down, above the
                            // second row, so it does not cover the row being highlighted.
                            firstItemBuilder.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                            firstItemBuilder.setShape(TutorialShape.ROUNDED_RECTANGLE);
                            firstItemBuilder.disableFocusAnimation();
                            sequence.add(firstItemBuilder.build());
                            final RecyclerView.ViewHolder second = recyclerView.findViewHolderForAdapterPosition(1);
                            TutorialOverlay.TutorialBuilder secondItemBuilder = new TutorialOverlay.TutorialBuilder(ResultsActivity.this);
                            secondItemBuilder.setTargetView(second.itemView);
                            secondItemBuilder.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                                @Override
                                public void onBind(final TutorialOverlay overlay, View view) {
                                    ((TextView)view.findViewById(R.id.fscv_title)).setText("Tap the question to review it");
                                    ((Button)view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            overlay.setDismissListener(null);
                                            tutorialSkipped = true;
                                            sequence.cancel();
                                        }
                                    });
                                }
                            });
                            secondItemBuilder.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                            secondItemBuilder.setShape(TutorialShape.ROUNDED_RECTANGLE);
                            final TutorialOverlay secondItemOverlay = secondItemBuilder.build();
                            sequence.add(secondItemOverlay);
                            // The second row's bounds are captured in screen coordinates for the
                            // hit test in the touch listener, in the same way as the exit button
                            // in onActivityResult.
                            int[] location = new int[2];
                            second.itemView.getLocationOnScreen(location);
                            final int secondLeft = location[0], secondTop = location[1];
                            final int secondRight = secondLeft + second.itemView.getWidth(), secondBottom = secondTop + second.itemView.getHeight();
                            secondItemOverlay.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // A tap inside the second row dismisses the overlay and opens
                                    // review of that row with the tutorial flag set. It uses
                                    // startActivityForResult with 5018 so that onActivityResult
                                    // can continue the tutorial.
                                    if(event.getAction() == MotionEvent.ACTION_UP) {
                                        float x = event.getRawX(), y = event.getRawY();
                                        if (x >= secondLeft && x <= secondRight && y <= secondBottom && y >= secondTop)
                                        {
                                            secondItemOverlay.dismiss();
                                            List<Object> items = resultsAdapter.getItems();
                                            // Adapter position 1 is the same row the overlay
                                            // highlights.
                                            Object activatedObject = items.get(1);
                                            if(activatedObject instanceof Question) {
                                                List<Question> questions = new ArrayList<>(items.size());
                                                for(Object o : items){
                                                    if(o instanceof Question){
                                                        questions.add((Question)o);
                                                    }
                                                }
                                                int index = questions.indexOf(activatedObject);
                                                String whereClause = QuestionsActivity.buildWhereClause(questions), orderByClause = QuestionsActivity.buildOrderByClause(questions);
                                                String reviewDbgString = getIntent().getStringExtra("firebase_review_string");
                                                Intent i = QuestionsReviewActivity.createTutorialIntent(ResultsActivity.this, whereClause, orderByClause, questionMarks, clickedAnswerIds, index, true, reviewDbgString);
                                                startActivityForResult(i, 5018);
                                            }
                                        }
                                    }
                                    return true;
                                }
                            });
                            sequence.start();
                        }
                    });
                }
            });
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Whole seconds since the last onResume are added to the stored total, and integer
        // division drops the remainder. For example, 125,900 ms adds 125. apply saves
        // asynchronously.
        long previousTime = preferences.getLong("overall_time_in_app",0);
        long resumeDelta = (System.currentTimeMillis() - resumeTimeMillis)/1000;
        previousTime += resumeDelta;
        preferences.edit().putLong("overall_time_in_app",previousTime).apply();
    }
    @Override
    protected void onResume() {
        super.onResume();
        resumeTimeMillis = System.currentTimeMillis();
        // The screen name comes from the intent. It is logged to file even when analytics is off.
        String eventName = getIntent().getStringExtra("firebase_results_string");
        if(analyticsEnabled)
            firebaseAnalytics.setCurrentScreen(this, eventName, ResultsActivity.class.getSimpleName());
        AppUtils.logToFile(this, eventName);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("tutorial_skipped_or_completed", tutorialSkipped);
    }
    /**
     * Copies each entry into a new map, so the print adapter keeps its own map while this
     * activity's map can change. A null mark would throw when unboxed.
     */
    public HashMap<Long,Integer> copyMarks(){
        HashMap<Long,Integer> result = new HashMap<>();
        for(Map.Entry<Long,Integer> entry : questionMarks.entrySet()){
            long id = entry.getKey();
            int value = entry.getValue();
            result.put(id,value);
        }
        return result;
    }
    /**
     * A shallow copy: the list is new, but the Question objects are the same ones the screen
     * shows.
     */
    public List<Question> copyQuestions(){
        return new ArrayList<>(questions);
    }
    /**
     * Holds the extras that every results intent shares. The key strings must match the ones
     * onCreate reads.
     */
    private static Intent buildBaseIntent(Context context, String whereClause, String orderByClause,
                                                  HashMap<Long, Integer> questionMarks,
                                                  HashMap<Long, List<Long>> clickedAnswerIds,
                                                  HashMap<Long, Integer> firstTimeShownIds,
                                                  String resultsDebugString, String reviewDebugString){
        Intent i = new Intent(context, ResultsActivity.class);
        i.putExtra("questions_where_clause", whereClause);
        i.putExtra("questions_order_by_clause", orderByClause);
        i.putExtra("questions_marks", questionMarks);
        i.putExtra("questions_clicked_ids", clickedAnswerIds);
        i.putExtra("questions_shown_first_time", firstTimeShownIds);
        i.putExtra("firebase_results_string", resultsDebugString);
        i.putExtra("firebase_review_string", reviewDebugString);
        return i;
    }
    /**
     * Adds the mock-test and tutorial flags. buildCaseStudyIntent sets neither, so onCreate falls
     * back to false for both.
     */
    public static Intent buildMockIntent(Context context, String whereClause, String orderByClause,
                                          HashMap<Long, Integer> questionMarks,
                                          HashMap<Long, List<Long>> clickedAnswerIds,
                                          HashMap<Long, Integer> firstTimeShownIds,
                                          boolean resultsAreForMockTest, boolean isTutorialMode, String resultsDebugString, String reviewDebugString){
        Intent i = buildBaseIntent(context,whereClause,orderByClause,questionMarks,clickedAnswerIds,firstTimeShownIds, resultsDebugString, reviewDebugString);
        i.putExtra("results_are_for_mock_test", resultsAreForMockTest);
        i.putExtra("tutorial_mode", isTutorialMode);
        return i;
    }
    /**
     * Case-study results carry the selected case studies. onCreate uses them to fill in the
     * question texts.
     */
    public static Intent buildCaseStudyIntent(Context context, String whereClause, String orderByClause,
                                              HashMap<Long, Integer> questionMarks,
                                              HashMap<Long, List<Long>> clickedAnswerIds,
                                              HashMap<Long, Integer> firstTimeShownIds,
                                              ArrayList<CaseStudy> selectedCaseStudies, String resultsDebugString, String reviewDebugString){
        Intent i = buildBaseIntent(context,whereClause,orderByClause,questionMarks,clickedAnswerIds,firstTimeShownIds, resultsDebugString, reviewDebugString);
        i.putParcelableArrayListExtra("selected_case_studies", selectedCaseStudies);
        return i;
    }
    /**
     * Prints the results as a PDF: a cover page with the score chart, followed by the questions
     * stacked down each page. onLayout must run before onWrite, because it stores the attributes,
     * the themed context, the reusable question views, contentWidth and the snapshots of questions
     * and marks that onWrite draws from. Both passes put a question on a new page with the same
     * rule, so page numbers agree between them.
     */
    private class PdfPrintAdapter extends PrintDocumentAdapter{
        /**
         * Both colours are set together with the context in onLayout. onWrite uses them for the
         * text of answers the user picked.
         */
        private int correctColor;
        private int wrongColor;
        private HashMap<Long,Integer> marksToPrint;
        private List<Question> questionsToPrint;

        /**
         * Stored in onLayout's onPreExecute and used by onWrite to create the PrintedPdfDocument.
         */
        private PrintAttributes printAttributes;
        /**
         * Page size in PDF points, 72 per inch, worked out from the media size in mils. For
         * example, 8270 mils gives 595 points.
         */
        private int pageWidthPoints;
        private int pageHeightPoints;
        /**
         * Most sizes in this class are a factor times pageHeightPoints / 11.69. With
         * pageHeightPoints 842, itemSpacing is 0.25 × 842 / 11.69, which truncates to 18.
         */
        private int itemSpacing;
        private int pageCount;
        private int contentPadding;
        private int contentWidth;

        private List<View> answerViews = new ArrayList<>();
        private List<AnswerViewHolder> answerHolders = new ArrayList<>();
        private TextView questionLabel;
        private ImageView questionImage;
        private TextView questionContent;
        private LayoutInflater layoutInflater;
        /**
         * Built once per layout pass: contentContainer holds a single questionView that is
         * refilled for each question and then measured or drawn.
         */
        private LinearLayout contentContainer;
        private LinearLayout questionView;
        private TextView explanationView;
        private Context context;
        /**
         * Printable size in printer pixels, less the minimum margins. Both start at 0, so the
         * first onLayout always counts as a size change.
         */
        private int lastPageWidth;
        private int lastPageHeight;
        /**
         * Set in onPostExecute and returned again when a later layout finds no size change.
         */
        private PrintDocumentInfo documentInfo;

        @Override
        public void onLayout(final PrintAttributes oldAttributes, final PrintAttributes newAttributes, final CancellationSignal cancellationSignal, final LayoutResultCallback callback, Bundle bundle) {
            if(cancellationSignal.isCanceled()){
                callback.onLayoutCancelled();
                return;
            }
            // Uses the larger of the two resolutions. For example, a media width of 8270 mils at
            // 300 dpi with zero margins gives 2481 pixels. Each margin is truncated separately
            // before it is subtracted.
            int dpi = Math.max(newAttributes.getResolution().getHorizontalDpi(), newAttributes.getResolution().getVerticalDpi());
            float left = newAttributes.getMinMargins().getLeftMils() / 1000f, right = newAttributes.getMinMargins().getRightMils() / 1000f;
            int widthPx = (int)(newAttributes.getMediaSize().getWidthMils() / 1000f * dpi) - (int)(left * dpi) - (int)(right * dpi);
            boolean sizeChanged = false;
            if(lastPageWidth != widthPx){
                lastPageWidth = widthPx;
                sizeChanged = true;
            }
            float top = newAttributes.getMinMargins().getTopMils() / 1000f, bottom = newAttributes.getMinMargins().getBottomMils() / 1000f;
            int heightPx = (int)(newAttributes.getMediaSize().getHeightMils() / 1000f * dpi) - (int)(top * dpi) - (int)(bottom * dpi);
            // A height change also sets sizeChanged and forces a new layout.
            if(lastPageHeight != heightPx){
                lastPageHeight = heightPx;
                sizeChanged = true;
            }
            // The context is recreated only when the printer dpi differs from its density. The new
            // configuration context carries that density and the base theme, so views inflated
            // from it measure for the printer.
            if(context == null || context.getResources().getConfiguration().densityDpi != dpi) {
                Configuration config = new Configuration();
                config.densityDpi = dpi;
                context = createConfigurationContext(config);
                context.setTheme(R.style.BaseAppTheme);
                correctColor = Color.parseColor("#1BCD65");
                wrongColor = Color.parseColor("#E04C4C");
            }
            // Without a size change the previous page count stands. false tells the print system
            // the content did not change.
            if (!sizeChanged) {
                callback.onLayoutFinished(documentInfo, false);
                return;
            }
            // Snapshots are taken on the UI thread before the background task reads them.
            questionsToPrint = copyQuestions();
            marksToPrint = copyMarks();
            // onPreExecute runs on the UI thread and stores the page size. doInBackground then
            // builds the views and counts pages, and it calls onLayoutFinished itself from the
            // background thread. Cancelling the print cancels the task, and onCancelled reports
            // the cancelled layout.
            new AsyncTask<Void,Void,PrintDocumentInfo>(){
                @Override
                protected void onPostExecute(PrintDocumentInfo printDocumentInfo) {
                    documentInfo = printDocumentInfo;
                }
                @Override
                protected void onPreExecute() {
                    cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                        @Override
                        public void onCancel() {
                            cancel(true);
                        }
                    });
                    printAttributes = newAttributes;
                    // Truncated to whole points. For example, 11690 mils gives 841.68, which
                    // becomes 841.
                    pageWidthPoints = (int)(printAttributes.getMediaSize().getWidthMils() / 1000f * 72);
                    pageHeightPoints = (int)(printAttributes.getMediaSize().getHeightMils() / 1000f * 72);
                    itemSpacing = (int)(0.25 * pageHeightPoints / 11.69);
                }
                @Override
                protected PrintDocumentInfo doInBackground(Void... params) {

                    // The views are inflated from the printer-density context, not from the
                    // activity.
                    layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    contentContainer = new LinearLayout(context);
                    contentContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    contentContainer.setOrientation(LinearLayout.VERTICAL);
                    // With pageHeightPoints 842 this is 36 points on every side.
                    contentPadding = (int)(0.5 * pageHeightPoints / 11.69);
                    contentContainer.setPadding(contentPadding,contentPadding,contentPadding, contentPadding);
                    questionView = (LinearLayout)layoutInflater.inflate(R.layout.pdf_item_question, contentContainer, false);
                    // With pageHeightPoints 842, horizontal is 6 and vertical is 7.
                    final int horizontal = (int)(0.09 * pageHeightPoints / 11.69), vertical = (int)(0.105 * pageHeightPoints / 11.69);
                    questionView.setPadding(horizontal,vertical,horizontal,vertical);
                    contentContainer.addView(questionView);

                    questionLabel = (TextView)questionView.findViewById(R.id.question_label_textview);
                    // About 7.97 for a page height of 842. TextView.setTextSize(float) takes
                    // scaled pixels.
                    questionLabel.setTextSize(0.009469697f * pageHeightPoints);
                    questionLabel.setPadding(0,0,0,(int)(0.175 * pageHeightPoints / 11.69));

                    questionImage = (ImageView)questionView.findViewById(R.id.question_imageview);
                    questionImage.setMaxHeight((int)(2.5 * pageHeightPoints / 11.69));
                    questionImage.setPadding(0,0,0,(int)(0.175 * pageHeightPoints / 11.69));

                    questionContent = (TextView)questionView.findViewById(R.id.question_content_textview);
                    questionContent.setTextSize(0.009469697f * pageHeightPoints);
                    questionContent.setPadding(0,0,0,(int)(0.175 * pageHeightPoints / 11.69));

                    final LinearLayout answersLayout = (LinearLayout)questionView.findViewById(R.id.answers_container);
                    // Four answer rows are created once and reused for every question. Each
                    // question fills them by index in its answer list; showAnswerRows adds rows
                    // for a question with more answers and hides the ones left over.
                    final View v1 = createAnswerView(answersLayout, layoutInflater,pageHeightPoints),
                            v2 = createAnswerView(answersLayout, layoutInflater,pageHeightPoints),
                            v3 = createAnswerView(answersLayout, layoutInflater,pageHeightPoints),
                            v4 = createAnswerView(answersLayout, layoutInflater,pageHeightPoints);
                    answersLayout.addView(v1);
                    answersLayout.addView(v2);
                    answersLayout.addView(v3);
                    answersLayout.addView(v4);
                    answerViews.clear();
                    answerViews.add(v1);
                    answerViews.add(v2);
                    answerViews.add(v3);
                    answerViews.add(v4);
                    answerHolders.clear();
                    answerHolders.add(new AnswerViewHolder(v1));
                    answerHolders.add(new AnswerViewHolder(v2));
                    answerHolders.add(new AnswerViewHolder(v3));
                    answerHolders.add(new AnswerViewHolder(v4));

                    explanationView = (TextView)questionView.findViewById(R.id.explanation_textview);
                    explanationView.setTextSize(0.009469697f * pageHeightPoints);
                    explanationView.setPadding(0,(int)(0.175 * pageHeightPoints / 11.69),0,0);

                    // Measuring the container at the full page size gives the width that each
                    // question is later measured to.
                    measureView(contentContainer, pageWidthPoints,pageHeightPoints);
                    contentWidth = contentContainer.getMeasuredWidth() - contentPadding * 2;
                    // The space for questions on one page. pages starts at 2 to count the cover
                    // and the first question page.
                    int heightLeftOnPage = pageHeightPoints - contentPadding*2;
                    int pages = 2;
                    // Fills the views the same way onWrite does, except for the marks and colours,
                    // so the measured heights predict the drawn ones.
                    for(int i = 0; i < questionsToPrint.size(); ++i){

                        if(isCancelled()){
                            return null;
                        }
                        Question q = questionsToPrint.get(i);
                        questionLabel.setText("Question " + (i+1));
                        if(TextUtils.isEmpty(q.getImage()))
                            questionImage.setVisibility(View.GONE);
                        else {
                            questionImage.setVisibility(View.VISIBLE);
                            // Image names are lowercased and looked up as drawable resources in
                            // the package. A name that is not found gives id 0.
                            int id = getResources().getIdentifier(q.getImage().toLowerCase(), "drawable", context.getPackageName());
                            questionImage.setImageResource(id);
                        }
                        questionContent.setText(q.getQuestionText());
                        List<ReviewSummary> summaries = q.getAnswers();
                        showAnswerRows(summaries.size());
                        for(int j = 0; j < summaries.size(); ++j) {
                            ReviewSummary rs = summaries.get(j);
                            final AnswerViewHolder holder = answerHolders.get(j);
                            if(!TextUtils.isEmpty(rs.getImage())) {
                                holder.imageView.setVisibility(View.VISIBLE);
                                holder.textView.setVisibility(View.GONE);
                                int id = getResources().getIdentifier(rs.getImage().toLowerCase(), "drawable", context.getPackageName());
                                holder.imageView.setImageResource(id);
                            } else {
                                holder.imageView.setVisibility(View.GONE);
                                holder.textView.setVisibility(View.VISIBLE);
                                holder.textView.setText(rs.getText());
                            }
                        }
                        explanationView.setText("Explanation: " + q.getExplanation());
                        // An exact width and an unspecified height give the question's natural
                        // height.
                        questionView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int viewHeight = questionView.getMeasuredHeight();
                        // A question that does not fit in the space left starts a new page. For
                        // example, with 770 points per page, 300-point questions and spacing 18,
                        // the first two leave 452 and then 134, and the third starts page 3. A
                        // question taller than a whole page still counts as one page; the space
                        // left goes negative, so the next question starts another page.
                        if(viewHeight >= heightLeftOnPage) {
                            pages++;
                            heightLeftOnPage = pageHeightPoints - contentPadding * 2;
                            heightLeftOnPage -= viewHeight + itemSpacing;
                        }else{
                            heightLeftOnPage -= viewHeight + itemSpacing;
                        }
                    }
                    pageCount = pages;
                    // The count includes the cover page.
                    PrintDocumentInfo info = new PrintDocumentInfo.Builder("TheoryTestResults.pdf").
                            setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount).build();
                    callback.onLayoutFinished(info, true);
                    return info;
                }
                @Override
                protected void onCancelled(PrintDocumentInfo printDocumentInfo) {
                    callback.onLayoutCancelled();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void)null);
        }
        /**
         * Both ends of each range are inclusive. PageRange.ALL_PAGES runs from 0 to
         * Integer.MAX_VALUE, so it matches every page.
         */
        private boolean isPageInRange(PageRange[] ranges, int page){
            for(PageRange range : ranges){
                if(range.getStart() <= page && range.getEnd() >= page)
                    return true;
            }
            return false;
        }
        /**
         * Keys are insertion indexes and the values are pages in written order, so runs of
         * consecutive pages merge. For example, values 0, 1, 2, 5 give ranges 0–2 and 5–5.
         */
        private PageRange[] toPageRanges(SparseIntArray pageNumbers){
            List<PageRange> ranges = new ArrayList<>();
            //first and last seen pages
            int s,f;
            final int count = pageNumbers.size();
            for(int i = 0; i < count; ++i){
                s = f = pageNumbers.valueAt(i);
                //using the fact that pages come in order here
                while(i + 1 < count && pageNumbers.valueAt(i + 1) - f == 1){
                    i++;
                    f = pageNumbers.valueAt(i);
                }
                ranges.add(new PageRange(s,f));
            }
            PageRange[] result = new PageRange[ranges.size()];
            ranges.toArray(result);
            return result;
        }
        /**
         * Always page index 0. The column is logo, title, a flexible spacer, the subtitle, the
         * date, a fixed space for the chart and another flexible spacer. The container is drawn
         * first, and the chart is then drawn separately into its reserved space.
         */
        private void drawCoverPage(PrintedPdfDocument document){
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(pageWidthPoints,pageHeightPoints,0).create());

            LinearLayout container = new LinearLayout(context);
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            container.setOrientation(LinearLayout.VERTICAL);
            ImageView logo = new ImageView(context);
            logo.setImageResource(R.drawable.no_hpt_icon);
            // With pageHeightPoints 842 the logo is 58 points square.
            int logoSize = (int)(0.8125 * pageHeightPoints / 11.69);
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(logoSize, logoSize);
            logoParams.gravity = Gravity.CENTER_HORIZONTAL;
            logoParams.setMargins(0,(int)(0.5625 * pageHeightPoints / 11.69),0,(int)(0.3325 *pageHeightPoints/ 11.69));
            logo.setLayoutParams(logoParams);
            TextView title = new TextView(context);
            title.setText(R.string.pdf_header_in_title);
            title.setTextColor(AppUtils.getAttributeColor(context, R.attr.cellTextColor));
            title.setTextSize(0.013257576f * pageHeightPoints);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            View topSpacer = new View(context);
            topSpacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f));
            TextView subTitle = new TextView(context);
            subTitle.setText("Practice Test");
            subTitle.setTextColor(AppUtils.getAttributeColor(context, R.attr.cellTextColor));
            subTitle.setTypeface(null, Typeface.BOLD);
            subTitle.setTextSize(0.022727273f * pageHeightPoints);
            subTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            subTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView dateTextView = new TextView(context);
            dateTextView.setText(dateTimeText);
            dateTextView.setTextColor(AppUtils.getAttributeColor(context, R.attr.cellTextColor));
            dateTextView.setTextSize(0.013888889f * pageHeightPoints);
            dateTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins(0,(int)(0.1625 * pageHeightPoints / 11.69),0,(int)(0.1925 * pageHeightPoints / 11.69));
            dateTextView.setLayoutParams(llp);

            View chartSpace = new View(context);
            // The fixed chart height. With pageHeightPoints 842 it is 270 points, and the two
            // flexible spacers share whatever height remains.
            final int height = (int)(pageHeightPoints * 3.75 / 11.69);
            chartSpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            View bottomSpacer = new View(context);
            bottomSpacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,1f));

            container.addView(logo);
            container.addView(title);
            container.addView(topSpacer);
            container.addView(subTitle);
            container.addView(dateTextView);
            container.addView(chartSpace);
            container.addView(bottomSpacer);

            // These views are never attached to a window, so they must be measured and laid out by
            // hand before draw.
            measureView(container,pageWidthPoints, pageHeightPoints);
            container.layout(0,0,container.getMeasuredWidth(),container.getMeasuredHeight());
            container.draw(page.getCanvas());

            final View chartView = layoutInflater.inflate(R.layout.item_results_chart, container, false);
            final ResultsChartViewHolder holder = new ResultsChartViewHolder(chartView);
            // Binding through the list adapter makes the cover show the same score as the screen.
            resultsAdapter.bindResultsChart(holder);
            ProgressBar pb = (ProgressBar)chartView.findViewById(R.id.ring_progressbar);
            // mutate keeps the white inner colour from changing other users of the same drawable.
            LayerDrawable limit = (LayerDrawable)pb.getProgressDrawable().mutate();
            GradientDrawable d = (GradientDrawable)limit.findDrawableByLayerId(R.id.inner_part_of_progressbar);
            d.setColor(Color.WHITE);
            holder.percentText.setTextColor(AppUtils.getAttributeColor(context, R.attr.cellTextColor));
            holder.passFailText.setTextColor(AppUtils.getAttributeColor(context, R.attr.cellTextColor));
            holder.passMarkView.setColorToElements(AppUtils.getAttributeColor(context, R.attr.cellTextColor));
            holder.passMarkView.setVisibility(View.VISIBLE);
            holder.answeredText.setTextColor(AppUtils.getAttributeColor(context, R.attr.cellTextColor));
            chartView.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            chartView.layout(0,0,chartView.getMeasuredWidth(),chartView.getMeasuredHeight());

            // scale the chart so that it fills the reserved space
            final float chartScale = (float)height / chartView.getMeasuredHeight();
            page.getCanvas().translate(container.getWidth()/2 - chartView.getMeasuredWidth() * chartScale/2, chartSpace.getTop());
            page.getCanvas().scale(chartScale,chartScale);
            chartView.draw(page.getCanvas());

            document.finishPage(page);
        }
        /**
         * Turns the view's own layout params into specs against an exact parent size with no
         * padding. MATCH_PARENT becomes an exact size, and WRAP_CONTENT becomes at most that size.
         */
        private void measureView(View v, int width, int height){
            int childWidth = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0, v.getLayoutParams().width);
            int childHeight = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY), 0, v.getLayoutParams().height);
            v.measure(childWidth, childHeight);
        }
        /**
         * Sizes follow the page height. With pageHeightPoints 842, size is 20, so padding is 15 by
         * 5, the tick box is 20 square with a 10-point gap, the border is 2 wide with a radius of
         * 4, and answer images are at most 60 tall.
         */
        private View createAnswerView(ViewGroup parent, LayoutInflater inflater, int pageHeightPoints){
            final int size = (int)(0.28 * pageHeightPoints / 11.69);
            View result = inflater.inflate(R.layout.pdf_item_answer,parent,false);
            AnswerViewHolder holder = new AnswerViewHolder(result);
            int horizontal= (int)(0.75f * size), vertical = (int)(0.25f * size);
            result.setPadding(horizontal,vertical,horizontal,vertical);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(size,size);
            iconParams.gravity = Gravity.CENTER_VERTICAL;
            iconParams.setMargins(0,0,(int)(0.5f * size),0);
            holder.squareView.setLayoutParams(iconParams);
            GradientDrawable borderDrawable = new GradientDrawable();
            borderDrawable.setShape(GradientDrawable.RECTANGLE);
            borderDrawable.setStroke((int)(0.10 * size),Color.parseColor("#ffd9d9d9"));
            borderDrawable.setCornerRadius((float)(0.20 *size));
            holder.squareView.setBackground(borderDrawable);
            holder.imageView.setMaxHeight(size*3);
            holder.imageView.setPadding(size,(int)(0.1f * size),(int)(0.1f * size),(int)(0.1f * size));
            holder.textView.setTextSize(pageHeightPoints * 0.009469697f);
            return result;
        }
        /**
         * The row pool only grows. For a question with more answers than there are rows, new rows
         * are added; rows beyond count are hidden. A count of 0 hides them all.
         */
        private void showAnswerRows(int count){
            LinearLayout answersLayout = (LinearLayout)questionView.findViewById(R.id.answers_container);
            while(answerHolders.size() < count){
                View v = createAnswerView(answersLayout, layoutInflater, pageHeightPoints);
                answersLayout.addView(v);
                answerViews.add(v);
                answerHolders.add(new AnswerViewHolder(v));
            }
            for(int j = 0; j < answerViews.size(); ++j)
                answerViews.get(j).setVisibility(j < count ? View.VISIBLE : View.GONE);
        }
        /**
         * Relies on the state stored by onLayout and draws only the requested pages, while still
         * walking every question so that page boundaries match the counted layout.
         */
        @Override
        public void onWrite(final PageRange[] pages, final ParcelFileDescriptor destination, final CancellationSignal cancellationSignal, final WriteResultCallback callback) {
            if(cancellationSignal.isCanceled()){
                callback.onWriteCancelled();
                return;
            }
            new AsyncTask<Void,Void,Void>(){
                final PrintedPdfDocument pdfDocument;
                final SparseIntArray pageNumbers = new SparseIntArray();
                {
                    // The instance initializer runs when the anonymous task is constructed on the
                    // calling thread, before onPreExecute.
                    pdfDocument = new PrintedPdfDocument(ResultsActivity.this, printAttributes);
                }
                @Override
                protected void onPreExecute() {
                    cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                        @Override
                        public void onCancel() {
                            cancel(true);
                        }
                    });
                }
                @Override
                protected Void doInBackground(Void... params) {
                    // pageNumbers records each page actually written, in order, keyed by how many
                    // pages were already recorded.
                    if(isPageInRange(pages,0)){
                        drawCoverPage(pdfDocument);
                        pageNumbers.append(pageNumbers.size(),0);
                    }
                    // Question pages start at index 1. curPage stays null while the current page
                    // is not one of the requested pages.
                    int currentPage = 1;
                    int heightLeftOnPage = pageHeightPoints - contentPadding * 2;
                    PdfDocument.Page curPage = null;
                    for(int i = 0; i < questionsToPrint.size(); ++i){
                        if(isCancelled()){
                            return null;
                        }
                        Question q = questionsToPrint.get(i);
                        // May be null for a question without picked answers; containsAnswerId
                        // treats null as nothing picked.
                        List<Long> clickedIds = clickedAnswerIds.get(q.getQuestionId());
                        questionLabel.setText("Question " + (i+1));
                        // Every printed question needs an entry in the marks map, because a
                        // missing mark would throw when unboxed.
                        int mark = marksToPrint.get(q.getQuestionId());
                        if(mark != -1){
                            if(mark != 1)
                                questionLabel.append(" (Not attempted)");
                            else
                                questionLabel.append(" (Correct)");
                        } else{
                            questionLabel.append(" (Wrong)");
                        }
                        if(TextUtils.isEmpty(q.getImage()))
                            questionImage.setVisibility(View.GONE);
                        else {
                            questionImage.setVisibility(View.VISIBLE);
                            int id = getResources().getIdentifier(q.getImage().toLowerCase(), "drawable", context.getPackageName());
                            questionImage.setImageResource(id);
                        }
                        questionContent.setText(q.getQuestionText());
                        List<ReviewSummary> summaries = q.getAnswers();
                        showAnswerRows(summaries.size());
                        for(int j = 0; j < summaries.size(); ++j) {
                            ReviewSummary rs = summaries.get(j);
                            final AnswerViewHolder holder = answerHolders.get(j);
                            if(!TextUtils.isEmpty(rs.getImage())) {
                                holder.imageView.setVisibility(View.VISIBLE);
                                holder.textView.setVisibility(View.GONE);
                                int id = getResources().getIdentifier(rs.getImage().toLowerCase(), "drawable", context.getPackageName());
                                holder.imageView.setImageResource(id);
                            } else {
                                holder.imageView.setVisibility(View.GONE);
                                holder.textView.setVisibility(View.VISIBLE);
                                holder.textView.setText(rs.getText());
                            }
                            // Correct answers always get a tick, and their text turns green only
                            // if the user picked them. A wrong answer the user picked gets a cross
                            // and red text; other answers get no icon and black text. The colours
                            // are set even when the text view is hidden for an image answer.
                            if(rs.isCorrect()){
                                holder.squareView.setImageResource(R.drawable.ic_tick);
                                if(containsAnswerId(clickedIds, rs.getRowId())) {
                                    holder.textView.setTextColor(correctColor);
                                }else {
                                    holder.textView.setTextColor(Color.BLACK);
                                }
                            }else{
                                if(containsAnswerId(clickedIds, rs.getRowId())) {
                                    holder.squareView.setImageResource(R.drawable.ic_cross_auxiliary);
                                    holder.textView.setTextColor(wrongColor);
                                }else{
                                    // Resource id 0 clears any icon left from an earlier question
                                    // that used this row.
                                    holder.squareView.setImageResource(0);
                                    holder.textView.setTextColor(Color.BLACK);
                                }
                            }
                        }
                        explanationView.setText("Explanation: " + q.getExplanation());
                        // The page is started when the first question on it is reached, and only
                        // if that page was requested.
                        if(curPage == null && isPageInRange(pages, currentPage)) {
                            PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(pageWidthPoints, pageHeightPoints, currentPage).create();
                            curPage = pdfDocument.startPage(pi);
                            pageNumbers.append(pageNumbers.size(), currentPage);
                        }
                        questionView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int viewHeight = questionView.getMeasuredHeight();
                        boolean shouldDraw = true;
                        // The same page-break test as in onLayout, so each question lands on the
                        // page number the layout counted. The open page is finished before moving
                        // on, whether or not the next page is wanted.
                        if(viewHeight >= heightLeftOnPage) {
                            if(curPage != null){
                                pdfDocument.finishPage(curPage);
                                curPage = null;
                            }
                            if(isCancelled())
                                return null;
                            currentPage++;
                            heightLeftOnPage = pageHeightPoints - contentPadding * 2;
                            if(curPage == null && isPageInRange(pages, currentPage)) {
                                PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(pageWidthPoints, pageHeightPoints, currentPage).create();
                                curPage = pdfDocument.startPage(pi);
                                pageNumbers.append(pageNumbers.size(), currentPage);
                                shouldDraw = true;
                            } else {
                                shouldDraw = false;
                            }
                        } else if(curPage == null) {
                            shouldDraw = false;
                        }
                        if(shouldDraw){
                            // Each draw puts the container, holding one question, at the canvas's
                            // current offset. The canvas then moves down by the question height
                            // plus spacing, so the questions stack down the page.
                            measureView(contentContainer, pageWidthPoints, pageHeightPoints);
                            contentContainer.layout(0,0,contentContainer.getMeasuredWidth(), contentContainer.getMeasuredHeight());
                            contentContainer.draw(curPage.getCanvas());
                            curPage.getCanvas().translate(0, questionView.getMeasuredHeight() + itemSpacing);
                        }
                        // Counting the height whether or not the question was drawn keeps page
                        // boundaries the same for any selection of pages.
                        heightLeftOnPage -= questionView.getMeasuredHeight() + itemSpacing;
                    }
                    if(curPage != null)
                        pdfDocument.finishPage(curPage);
                    try{
                        // The print system is told only the pages actually written, merged into
                        // ranges. On an IOException it gets a failure with no message. The
                        // document is closed in both cases.
                        pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                        final PageRange[] pageRanges = toPageRanges(pageNumbers);
                        callback.onWriteFinished(pageRanges);
                    } catch (IOException ioe){
                        callback.onWriteFailed(null);
                    } finally {
                        if(crashReportsEnabled)
                            Crashlytics.log("mPdfDocument.close() inside doInBackground()");
                        pdfDocument.close();
                    }
                    return null;
                }

                // Runs on the UI thread after the task is cancelled. mCurrentPage is read by
                // reflection from PrintedPdfDocument's superclass. Any exception there is printed
                // and ignored, so the document is still closed.
                @Override
                protected void onCancelled(Void aVoid) {
                    callback.onWriteCancelled();
                    // finish the page left open by the cancelled write before closing
                    try {
                        Field currentPageField = pdfDocument.getClass().getSuperclass().getDeclaredField("mCurrentPage");
                        currentPageField.setAccessible(true);
                        PdfDocument.Page curPage = (PdfDocument.Page)currentPageField.get(pdfDocument);
                        if(curPage != null)
                            pdfDocument.finishPage(curPage);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    if(crashReportsEnabled)
                        Crashlytics.log("mPdfDocument.close() inside onCancelled()");
                    pdfDocument.close();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void)null);
        }

        /**
         * Returns false for null. Each Long is unboxed to compare values against the primitive id.
         */
        private boolean containsAnswerId(List<Long> clickedIds, long answerId){
            if(clickedIds == null) return false;
            for(int i = 0; i < clickedIds.size(); ++i){
                if(clickedIds.get(i) == answerId)
                    return true;
            }
            return false;
        }
    }
}
