/*
 * Lets the user choose which questions a practice test draws from the selected groups and how many
 * it asks, then launches QuestionsActivity with those choices. onCreate wires two rows of mutually
 * exclusive selectable cells, question type (codes 0, 1, 2) and count (10, 20, 30 or -1), restores
 * each row from the "app_settings" preferences and writes every new choice straight back. Each
 * type change reloads the questions list from TheoryDatabase, and each change in either row calls
 * updateExplanation, which compares the list size with the chosen count. In tutorial mode a
 * two-step overlay sequence is built after the first layout pass and ends by clicking the start
 * button.
 */
package com.lanrizo.theorytest.practice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialCallback;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialOverlay;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialSequence;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialShape;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.questions.Question;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class TestOptionsActivity extends AppCompatActivity {

    /**
     * Group ids read from the launching intent's "selected_group_headers" extra; passed unchanged
     * to every database query and to QuestionsActivity.
     */
    private long[] groupIds;
    private SharedPreferences prefs;
    /**
     * Questions matching the currently selected type, reloaded by each type listener; only its
     * size is used here, for the All count label, the explanation and the start check.
     */
    private List<Question> questions;

    /**
     * tutorialShown stops the layout listener from building the overlay sequence more than once
     * per activity instance; tutorialDismissed is set by either skip button and survives
     * recreation through the saved state, so a recreated activity doesn't rebuild the tutorial.
     */
    private boolean tutorialShown, tutorialDismissed;
    private Toolbar toolbar;

    private TextView explanationView;

    private TextView allQuestionsView, notSeenView, wrongView;
    private TextView[] typeViews;

    /**
     * 0, 1 or 2 for the All, Unattempted and Wrong filters; the same code is passed to
     * selectQuestions and to QuestionsActivity.
     */
    private int questionType;

    private TextView tenView, twentyView, thirtyView, allCountView;
    private TextView[] countViews;

    /**
     * 10, 20 or 30, or -1 meaning every matching question; mirrors the "number_of_questions"
     * preference.
     */
    private int numQuestions;
    /**
     * analytics is only created when this flag is true, so every use of it must be guarded by the
     * flag, as onResume does.
     */
    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;

    /**
     * Resets all four count cells to the theme's unselected colours and clears their selected
     * state; mutate() keeps the colour change on each cell's own background rather than on
     * drawable state shared with the other cells.
     */
    private void deselectCountViews() {
        for (TextView tv : countViews) {
            ((GradientDrawable) tv.getBackground().mutate()).setColor(AppUtils.getAttributeColor(TestOptionsActivity.this, R.attr.cellBackground));
            tv.setTextColor(AppUtils.getAttributeColor(TestOptionsActivity.this , R.attr.cellTextColor));
            tv.setSelected(false);
        }
    }

    /**
     * Same reset as deselectCountViews for the three type cells; the selected flag it clears is
     * what each click listener checks to ignore repeated taps.
     */
    private void deselectTypeViews() {
        for (TextView tv : typeViews) {
            ((GradientDrawable) tv.getBackground().mutate()).setColor(AppUtils.getAttributeColor(TestOptionsActivity.this, R.attr.cellBackground));
            tv.setTextColor(AppUtils.getAttributeColor(TestOptionsActivity.this , R.attr.cellTextColor));
            tv.setSelected(false);
        }
    }

    /**
     * Builds the dialog shown when the chosen filter matches no questions. Cancel only closes it;
     * Start test launches QuestionsActivity with question type 0 and tutorial mode off, keeping
     * the current count, and finishes this activity.
     */
    private AlertDialog buildNoQuestionsDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.no_questions_for_current_filters_in_test_options_title);
        dialogBuilder.setMessage(R.string.no_questions_for_current_filters_in_test_options_message);
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }});
        dialogBuilder.setPositiveButton("Start test", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Type 0 is the same filter the All cell loads, so the test starts from every
                // question in the groups instead of the empty filtered set.
                Intent intent = QuestionsActivity.createIntent(TestOptionsActivity.this, groupIds, 0, numQuestions, false);
                startActivity(intent);
                finish();
            }});

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(TestOptionsActivity.this));
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(TestOptionsActivity.this));
            }
        });
        return alertDialog;
    }

    //Shows or hides the explanation text view depending on the selected count and the loaded questions
    private void updateExplanation() {
        //If all questions will be loaded, text view is hidden
        if (numQuestions == -1) {
            explanationView.setVisibility(View.GONE);
            return;
        }
        //If fewer questions than selected will be loaded, text view is shown, otherwise it's hidden
        if (questions.size() < numQuestions) {
            // For example, with count 20 and 13 matching questions the format string receives 13
            // and the note is shown; with 25 matching it is hidden. While numQuestions is still 0,
            // as during the type restore in onCreate, the size can never be below it, so the note
            // is only hidden.
            String explanation = String.format(getString(R.string.number_of_questions_explanation_string), questions.size());
            explanationView.setText(explanation);
            explanationView.setVisibility(View.VISIBLE);
        } else
            explanationView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the whole screen in one pass; type cells are restored before count cells so
        // questions is loaded before the All count label reads its size, and the start button and
        // tutorial come last because they use both rows.
        super.onCreate(savedInstanceState);

        // The theme is chosen before setContentView so the themed attributes used by the cells
        // resolve against it.
        if (AppUtils.isNightModeOn(this))
            setTheme(R.style.DarkTheme);
        else
            setTheme(AppUtils.getThemeResId(this));

        setContentView(R.layout.activity_test_options);

        // All persistent choices live in the private "app_settings" file; areCategoriesPrimary is
        // passed to the TheoryDatabase constructor.
        prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        boolean areCategoriesPrimary = prefs.getBoolean("are_primary_categories_chosen", true);
        // One editor is shared by every listener below; each listener calls apply() right after
        // its put so the change is committed at once.
        final SharedPreferences.Editor editor = prefs.edit();
        final TheoryDatabase db = new TheoryDatabase(this, areCategoriesPrimary);

        final boolean tutorialMode = getIntent().getBooleanExtra("tutorial_mode", false);

        // Launching this screen requires extras; createIntent always puts both
        // "selected_group_headers" and "tutorial_mode".
        groupIds = getIntent().getExtras().getLongArray("selected_group_headers");

        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled)
            analytics = FirebaseAnalytics.getInstance(this);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        explanationView = findViewById(R.id.number_of_questions_explanation_textview);

        SwitchCompat showCorrectAnswerInstantlySwitch = findViewById(R.id.show_correct_answer_instantly_switch);
        // setChecked below runs this listener whenever it changes the switch state, which just
        // rewrites the same stored value.
        showCorrectAnswerInstantlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                    editor.putBoolean("show_results_instantly", true);
                else
                    editor.putBoolean("show_results_instantly", false);
                editor.apply();
            }
        });
        showCorrectAnswerInstantlySwitch.setChecked(prefs.getBoolean("show_results_instantly", true));

        //Initialise and deselect question type text views, keep them in an array so they can easily
        //be modified together
        allQuestionsView = findViewById(R.id.all_questions_textview);
        notSeenView = findViewById(R.id.not_seen_questions_textview);
        wrongView = findViewById(R.id.wrong_questions_textview);
        typeViews = new TextView[]{allQuestionsView, notSeenView, wrongView};
        deselectTypeViews();

        // The three type listeners differ only in the stored label and code: each ignores a tap on
        // the already selected cell, persists the label, moves the highlight, reloads questions
        // with the new code and limit -1, and refreshes the All count label and explanation.
        allQuestionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If 'All' filter has already been selected, do nothing
                if (allQuestionsView.isSelected())
                    return;

                editor.putString("types_of_questions_included", "All");
                editor.apply();

                deselectTypeViews();
                highlightSelected(allQuestionsView);

                //Change question type to 'All', update the questions list and update the questions
                //count and explanation
                questions = db.retrieveRandomQuestions(groupIds, 0, -1);
                // allCountView is assigned later in onCreate, but click listeners only run after
                // onCreate returns, so it is set by then.
                allCountView.setText("All (" + questions.size() + ")");
                questionType = 0;
                updateExplanation();
            }
        });
        notSeenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If 'Unattempted' filter has already been selected, do nothing
                if (notSeenView.isSelected())
                    return;

                editor.putString("types_of_questions_included", "Unattempted");
                editor.apply();

                deselectTypeViews();
                highlightSelected(notSeenView);

                //Change question type to 'Unattempted', update the questions list and update the
                //questions count and explanation
                questions = db.retrieveRandomQuestions(groupIds, 1, -1);
                allCountView.setText("All (" + questions.size() + ")");
                questionType = 1;
                updateExplanation();
            }
        });
        wrongView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If 'Wrong' filter has already been selected, do nothing
                if (wrongView.isSelected())
                    return;

                editor.putString("types_of_questions_included", "Wrong");
                editor.apply();

                deselectTypeViews();
                highlightSelected(wrongView);

                //Change question type to 'Wrong', update the questions list and update the questions
                //count and explanation
                questions = db.retrieveRandomQuestions(groupIds, 2, -1);
                allCountView.setText("All (" + questions.size() + ")");
                questionType = 2;
                updateExplanation();
            }
        });

        // In tutorial mode the stored type is ignored and All is used without being written to
        // preferences, so the user's saved choice is kept for later visits; the count switch below
        // calls updateExplanation once numQuestions is known.
        if (tutorialMode) {
            //Highlight All Questions, load all questions and set question type to 'All'
            allQuestionsView.setSelected(true);
            highlightSelected(allQuestionsView);
            questions = db.retrieveRandomQuestions(groupIds, 0, -1);
            questionType = 0;
        } else {
            //Highlight the last selection, load the questions and set question type accordingly
            String lastSelectedQuestionType = prefs.getString("types_of_questions_included", "All");
            switch (lastSelectedQuestionType) {
                case "All":
                    allQuestionsView.setSelected(true);
                    highlightSelected(allQuestionsView);
                    questions = db.retrieveRandomQuestions(groupIds, 0, -1);
                    questionType = 0;
                    // numQuestions is still 0 at this point, so this call only hides the note; the
                    // count switch below recomputes it.
                    updateExplanation();
                    break;
                case "Unattempted":
                    notSeenView.setSelected(true);
                    highlightSelected(notSeenView);
                    questions = db.retrieveRandomQuestions(groupIds, 1, -1);
                    questionType = 1;
                    updateExplanation();
                    break;
                case "Wrong":
                    wrongView.setSelected(true);
                    highlightSelected(wrongView);
                    questions = db.retrieveRandomQuestions(groupIds, 2, -1);
                    questionType = 2;
                    updateExplanation();
                    break;
            }
        }

        //Initialise and deselect questions count text views, keep them in an array so they can
        //easily be modified together
        tenView = findViewById(R.id.ten_textview);
        twentyView = findViewById(R.id.twenty_textview);
        thirtyView = findViewById(R.id.thirty_textview);
        allCountView = findViewById(R.id.all_textview);
        // questions was loaded by the type branch above, so the label shows the size of the
        // restored filter, such as "All (42)".
        allCountView.setText("All (" + questions.size() + ")");
        countViews = new TextView[]{tenView, twentyView, thirtyView, allCountView};
        deselectCountViews();

        // Count listeners follow the type listeners' pattern but only store the number and
        // recompute the explanation; the count is never passed to selectQuestions here, only on to
        // QuestionsActivity.
        tenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If 10 questions filter has already been selected, do nothing
                if (tenView.isSelected())
                    return;

                editor.putInt("number_of_questions", 10);
                editor.apply();

                deselectCountViews();
                highlightSelected(tenView);

                numQuestions = 10;
                updateExplanation();
            }
        });
        twentyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If 20 questions filter has already been selected, do nothing
                if (twentyView.isSelected())
                    return;

                editor.putInt("number_of_questions", 20);
                editor.apply();

                deselectCountViews();
                highlightSelected(twentyView);

                numQuestions = 20;
                updateExplanation();
            }
        });
        thirtyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If 30 questions filter has already been selected, do nothing
                if (thirtyView.isSelected())
                    return;

                editor.putInt("number_of_questions", 30);
                editor.apply();

                deselectCountViews();
                highlightSelected(thirtyView);

                numQuestions = 30;
                updateExplanation();
            }
        });
        allCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //If 'All' filter has already been selected, do nothing
                if (allCountView.isSelected())
                    return;

                // -1 is the stored and passed value for every question; updateExplanation hides
                // the note for it because the count can't exceed the available set.
                editor.putInt("number_of_questions", -1);
                editor.apply();

                deselectCountViews();
                highlightSelected(allCountView);

                numQuestions = -1;
                updateExplanation();
            }
        });

        // Defaults to 20 when nothing is stored, so a first visit starts with the 20 cell
        // highlighted.
        int lastSelectedCount = prefs.getInt("number_of_questions", 20);
        switch (lastSelectedCount) {
            case -1:
                allCountView.setSelected(true);
                highlightSelected(allCountView);
                numQuestions = -1;
                updateExplanation();
                break;
            case 10:
                tenView.setSelected(true);
                highlightSelected(tenView);
                numQuestions = 10;
                updateExplanation();
                break;
            case 20:
                twentyView.setSelected(true);
                highlightSelected(twentyView);
                numQuestions = 20;
                updateExplanation();
                break;
            case 30:
                thirtyView.setSelected(true);
                highlightSelected(thirtyView);
                numQuestions = 30;
                updateExplanation();
                break;
        }

        // questions.size() reflects the type filter, not the count; any non-empty set starts the
        // test with the chosen type, count and tutorial flag and finishes this activity, removing
        // it from the back stack.
        final FrameLayout startButtonLayout = findViewById(R.id.start_framelayout);
        startButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If no questions will be loaded, show a dialog allowing the user to start the test
                //or go back and change filters
                if (questions.size() > 0) {
                    Intent intent = QuestionsActivity.createIntent(TestOptionsActivity.this, groupIds, questionType, numQuestions, tutorialMode);
                    startActivity(intent);
                    finish();
                } else {
                    buildNoQuestionsDialog().show();
                }

            }
        });

        // Restores whether the tutorial was skipped or completed, so recreating the activity
        // doesn't restart it.
        if (savedInstanceState != null)
            tutorialDismissed = savedInstanceState.getBoolean("tutorial_skipped_or_completed");

        if (!tutorialDismissed)
            if (tutorialMode) {
                final ViewGroup rootView = findViewById(R.id.outermost_layout);
                // The sequence is built from a layout listener because anchor sizes and the start
                // button's screen bounds below are only valid after layout; the listener stays
                // registered, so tutorialShown keeps later layout passes from rebuilding it.
                rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                        if (tutorialShown)
                            return;
                        tutorialShown = true;

                        // First overlay anchors on the toolbar with an intro title; the second
                        // anchors on the start button. Either skip button marks the tutorial
                        // dismissed and cancels the sequence.
                        final TutorialSequence sequence = new TutorialSequence();

                        TutorialOverlay.TutorialBuilder toolbarBuilder = new TutorialOverlay.TutorialBuilder(TestOptionsActivity.this);
                        toolbarBuilder.setTargetView(toolbar);

                        toolbarBuilder.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                            @Override
                            public void onBind(TutorialOverlay overlay, View layoutView) {
                                TextView titleView = layoutView.findViewById(R.id.fscv_title);
                                titleView.setText("Test Options let you customise your Practice test");
                                Button skipTutorialButton = layoutView.findViewById(R.id.fscv_skip_button);
                                skipTutorialButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        tutorialDismissed = true;
                                        sequence.cancel();
                                    }
                                });
                            }
                        });
                        toolbarBuilder.disableFocusAnimation();
                        toolbarBuilder.setShape(TutorialShape.ROUNDED_RECTANGLE);

                        sequence.add(toolbarBuilder.build());

                        TutorialOverlay.TutorialBuilder startBuilder = new TutorialOverlay.TutorialBuilder(TestOptionsActivity.this);
                        startBuilder.setTargetView(startButtonLayout);

                        startBuilder.setLayout(R.layout.fsc_title_with_skip_at_top, new TutorialCallback() {
                            @Override
                            public void onBind(TutorialOverlay overlay, View layoutView) {
                                TextView titleView = layoutView.findViewById(R.id.fscv_title);
                                titleView.setText("Default settings will do for now so let's just tap the Start button");
                                Button skipTutorialButton = layoutView.findViewById(R.id.fscv_skip_button);
                                skipTutorialButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        tutorialDismissed = true;
                                        sequence.cancel();
                                    }
                                });
                            }
                        });
                        startBuilder.setShape(TutorialShape.ROUNDED_RECTANGLE);
                        // Touches don't dismiss this overlay by themselves; the touch listener
                        // below decides instead.
                        startBuilder.setDismissable(false);

                        final TutorialOverlay startOverlay = startBuilder.build();
                        sequence.add(startOverlay);

                        //Only a tap inside the start button's bounds dismisses the overlay and starts the test
                        int[] coordinates = new int[2];
                        // Bounds are captured once in screen coordinates and compared with getRawX
                        // and getRawY, which are also screen based. For example, a button at (40,
                        // 1200) sized 600 by 150 accepts releases with x in 40..640 and y in
                        // 1200..1350, edges included.
                        startButtonLayout.getLocationOnScreen(coordinates);
                        final int left = coordinates[0];
                        final int top = coordinates[1];
                        final int right = left + startButtonLayout.getWidth();
                        final int bottom = top + startButtonLayout.getHeight();
                        startOverlay.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                // Only the release is tested; returning true for every event
                                // consumes them all, so a tap outside the bounds has no effect.
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    float x = motionEvent.getRawX(), y = motionEvent.getRawY();
                                    if (x >= left && x <= right
                                            && y <= bottom && y >= top) {
                                        // Dismissing and then calling performClick runs the same
                                        // start listener a real tap would, which passes
                                        // tutorialMode true to QuestionsActivity.
                                        startOverlay.dismiss();
                                        startButtonLayout.performClick();
                                    }
                                }
                                return true;
                            }
                        });

                        sequence.start();
                    }
                });
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.test_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the info item is handled; every other item, including the toolbar's up button, goes
        // to the superclass.
        if (item.getItemId() == R.id.info_item) {
            AppUtils.createHelpDialog(this, R.string.test_options_help_string).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle("Test Options");

        // analytics is only assigned when the flag was true in onCreate, so this guard keeps the
        // field unused when it was never set; file logging runs regardless of the flag.
        if (analyticsEnabled)
            analytics.setCurrentScreen(this, "Practice Options", TestOptionsActivity.class.getSimpleName());
        AppUtils.logToFile(this, "Practice Options");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Paired with the read in onCreate under the same key.
        outState.putBoolean("tutorial_skipped_or_completed", tutorialDismissed);
    }

    /**
     * Builds the intent this screen expects; onCreate reads both extras and needs the group ids
     * present.
     */
    public static Intent createIntent(Context context, long[] groupIds, boolean tutorialMode) {
        Intent intent = new Intent(context, TestOptionsActivity.class);
        intent.putExtra("selected_group_headers", groupIds);
        intent.putExtra("tutorial_mode", tutorialMode);
        return intent;
    }

    /**
     * Gives one cell the selection colours and sets its selected flag, which the click listeners
     * test to ignore repeat taps; callers deselect the whole row first so only one cell stays
     * highlighted.
     */
    private void highlightSelected(TextView view) {
        GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
        drawable.setColor(AppUtils.getAttributeColor(TestOptionsActivity.this, R.attr.numQuestionsSelectionColor));
        view.setTextColor(AppUtils.getAttributeColor(this, R.attr.numQuestionsTitleColor));
        view.setSelected(true);
    }
}
