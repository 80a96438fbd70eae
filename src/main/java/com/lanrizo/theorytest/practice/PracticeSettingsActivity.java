/*
 * Lets the user edit the practice settings kept in the "app_settings" preferences. These are
 * whether results show instantly, how many questions a session has, whether the intelligent
 * algorithm is used, which kinds of questions are included, and the ignore threshold. onCreate
 * wires each control's listener first and only then sets the control from the stored value, so a
 * setChecked that changes a control's state also fires its listener and writes the same value
 * back. The ignore threshold is picked in IgnoreQuestionsDialogFragment, which reports back
 * through onIgnoreThresholdChanged. onResume and onPause together add the length of each visible
 * period to a running total of seconds in the app.
 */
package com.lanrizo.theorytest.practice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.lanrizo.theorytest.auxiliary.SegmentedGroup;
import com.lanrizo.theorytest.pcv.full.R;

public class PracticeSettingsActivity extends AppCompatActivity implements
        IgnoreQuestionsDialogFragment.IgnoreQuestionsListener {

    /**
     * Used by updateIgnoreQuestionsText and the dialog callback, so it must be assigned in
     * onCreate before either of them runs.
     */
    private TextView ignoreQuestionsText;
    /**
     * Set in onResume and read in onPause to measure one visible period.
     */
    private long sessionStartMillis;
    private SharedPreferences prefs;

    /**
     * Maps the stored threshold to its label. -1 means no questions are ignored, and 1 to 4 mean
     * that many times in a row. Any other value leaves the previous text unchanged.
     */
    private void updateIgnoreQuestionsText(int ignoreQuestions) {
        switch(ignoreQuestions) {
            case -1:
                ignoreQuestionsText.setText("Don't ignore any questions");
                break;
            case 1:
                ignoreQuestionsText.setText("1 time or more in a row");
                break;
            case 2:
                ignoreQuestionsText.setText("2 times or more in a row");
                break;
            case 3:
                ignoreQuestionsText.setText("3 times or more in a row");
                break;
            case 4:
                ignoreQuestionsText.setText("4 times or more in a row");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_settings);

        this.prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        // One editor is shared by all the listeners below, and each listener calls apply after its
        // put, so every change is saved as soon as it is made.
        final SharedPreferences.Editor editor = prefs.edit();

        Toolbar toolbar = findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Through the activity: a title set on the toolbar alone is replaced by the app label once
        // onCreate returns.
        setTitle("Practice settings");

        final SwitchCompat showResultsSwitch = findViewById(R.id.show_results_instantly_switch);
        showResultsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("show_results_instantly", true);
                } else {
                    editor.putBoolean("show_results_instantly", false);
                }
                editor.apply();
            }
        });
        // Defaults to true, so results show instantly until the user turns the switch off.
        showResultsSwitch.setChecked(prefs.getBoolean("show_results_instantly", true));



        SegmentedGroup segmentedGroup =
                findViewById(R.id.number_of_questions_segmentedgroup);
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                // A radio id outside the four known ones leaves the stored count unchanged, but
                // apply is still called.
                if (checkId == R.id.ten_radiobutton) {
                    editor.putInt("number_of_questions", 10);
                } else if (checkId == R.id.twenty_radiobutton) {
                    editor.putInt("number_of_questions", 20);
                } else if (checkId == R.id.thirty_radiobutton) {
                    editor.putInt("number_of_questions", 30);
                } else if (checkId == R.id.all_radiobutton) {
                    // -1 stands for all questions, and the switch below reads it back the same
                    // way.
                    editor.putInt("number_of_questions", -1);
                }
                editor.apply();
            }
        });

        // Defaults to 20, and a stored value other than 10, 20, 30 or -1 leaves no button checked.
        int numberOfQuestions = prefs.getInt("number_of_questions", 20);
        switch (numberOfQuestions) {
            case 10:
                RadioButton ten =
                        segmentedGroup.findViewById(R.id.ten_radiobutton);
                ten.setChecked(true);
                break;
            case 20:
                RadioButton twenty =
                        segmentedGroup.findViewById(R.id.twenty_radiobutton);
                twenty.setChecked(true);
                break;
            case 30:
                RadioButton thirty =
                        segmentedGroup.findViewById(R.id.thirty_radiobutton);
                thirty.setChecked(true);
                break;
            case -1:
                RadioButton all =
                        segmentedGroup.findViewById(R.id.all_radiobutton);
                all.setChecked(true);
                break;
        }



        final SwitchCompat useIntelligentAlgorithmSwitch =
                findViewById(R.id.use_intelligent_algorithm_switch);
        final LinearLayout noIntelligentAlgorithmLinearLayout =
                findViewById(R.id.no_intelligent_algorithm_linearlayout);
        useIntelligentAlgorithmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The layout with the extra options is visible only while the intelligent
                // algorithm is off.
                if (isChecked) {
                    editor.putBoolean("use_intelligent_algorithm", true);
                    editor.apply();
                    noIntelligentAlgorithmLinearLayout.setVisibility(View.GONE);
                } else {
                    editor.putBoolean("use_intelligent_algorithm", false);
                    editor.apply();
                    noIntelligentAlgorithmLinearLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Visibility is also set here, not only in the listener, because setChecked does not call
        // the listener when the switch already holds that state.
        boolean useIntelligentAlgorithm = prefs.getBoolean("use_intelligent_algorithm", true);
        useIntelligentAlgorithmSwitch.setChecked(useIntelligentAlgorithm);
        if(useIntelligentAlgorithm) {
            noIntelligentAlgorithmLinearLayout.setVisibility(View.GONE);
        } else {
            noIntelligentAlgorithmLinearLayout.setVisibility(View.VISIBLE);
        }



        SegmentedGroup typeOfQuestionsIncludedSegmentedGroup =
                findViewById(R.id.type_of_questions_included_segmentedgroup);

        final TextView ignoreQuestionsTitleText =
                findViewById(R.id.ignore_questions_title_textview);
        ignoreQuestionsText =
                findViewById(R.id.ignore_questions_textview);

        // The ignore-threshold rows apply only when all question types are included, so they are
        // hidden for Unattempted and Wrong.
        typeOfQuestionsIncludedSegmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                if (checkId == R.id.include_all_radiobutton) {
                    editor.putString("types_of_questions_included", "All");
                    ignoreQuestionsTitleText.setVisibility(View.VISIBLE);
                    ignoreQuestionsText.setVisibility(View.VISIBLE);
                } else if (checkId == R.id.unattempted_radiobutton) {
                    editor.putString("types_of_questions_included", "Unattempted");
                    ignoreQuestionsTitleText.setVisibility(View.GONE);
                    ignoreQuestionsText.setVisibility(View.GONE);
                } else if (checkId == R.id.wrong_radiobutton) {
                    editor.putString("types_of_questions_included", "Wrong");
                    ignoreQuestionsTitleText.setVisibility(View.GONE);
                    ignoreQuestionsText.setVisibility(View.GONE);
                }
                editor.apply();
            }
        });

        // Defaults to "All". An unknown stored string checks no button and leaves the ignore rows
        // as the layout defines them.
        String typesIncluded = prefs.getString("types_of_questions_included", "All");
        switch (typesIncluded) {
            case "All": {
                RadioButton allRadioButton =
                        typeOfQuestionsIncludedSegmentedGroup.findViewById(R.id.include_all_radiobutton);
                allRadioButton.setChecked(true);
                ignoreQuestionsTitleText.setVisibility(View.VISIBLE);
                ignoreQuestionsText.setVisibility(View.VISIBLE);
            }
                break;
            case "Unattempted": {
                RadioButton unattemptedRadioButton =
                        typeOfQuestionsIncludedSegmentedGroup.findViewById(R.id.unattempted_radiobutton);
                unattemptedRadioButton.setChecked(true);
                ignoreQuestionsTitleText.setVisibility(View.GONE);
                ignoreQuestionsText.setVisibility(View.GONE);
            }
                break;
            case "Wrong": {
                RadioButton wrongRadioButton =
                        typeOfQuestionsIncludedSegmentedGroup.findViewById(R.id.wrong_radiobutton);
                wrongRadioButton.setChecked(true);
                ignoreQuestionsTitleText.setVisibility(View.GONE);
                ignoreQuestionsText.setVisibility(View.GONE);
            }
                break;
            default:
                break;
        }

        ignoreQuestionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the currently stored threshold, default 2, so it starts on
                // the value the label describes.
                int ignoreQuestionsThreshold =
                        prefs.getInt("ignore_questions_answered_correctly", 2);
                FragmentManager fm = getSupportFragmentManager();
                IgnoreQuestionsDialogFragment ignoreQuestionsDialogFragment =
                        IgnoreQuestionsDialogFragment.newInstance(ignoreQuestionsThreshold);
                ignoreQuestionsDialogFragment.show(fm, "what_questions_to_include_fragment");
            }
        });
        // The default of 2 matches the dialog's default, so a first visit shows "2 times or more
        // in a row".
        updateIgnoreQuestionsText(prefs.getInt("ignore_questions_answered_correctly", 2));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Integer division drops the fractional second; for example, 4999 ms adds 4 seconds to the
        // total.
        long sessionTimeInSeconds = (System.currentTimeMillis() - sessionStartMillis) / 1000;
        long overallTimeInAppSeconds = prefs.getLong("overall_time_in_app", 0);
        overallTimeInAppSeconds += sessionTimeInSeconds;
        // Adds this period to the total read just above and writes the result back asynchronously.
        prefs.edit().putLong("overall_time_in_app", overallTimeInAppSeconds).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        sessionStartMillis = System.currentTimeMillis();
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, PracticeSettingsActivity.class);
        return intent;
    }

    /**
     * Called by IgnoreQuestionsDialogFragment. It saves the new threshold and refreshes the label
     * so that the two stay in step.
     */
    @Override
    public void onIgnoreThresholdChanged(int ignoreThreshold) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ignore_questions_answered_correctly", ignoreThreshold);
        editor.apply();
        updateIgnoreQuestionsText(ignoreThreshold);
    }
}
