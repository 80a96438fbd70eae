/*
 * A dialog lets the user pick a personal goal from 1 to 10 with radio buttons, starting from the
 * value passed to newInstance, and reports the choice to the host activity. The choice is
 * delivered as soon as a button is checked, and then the dialog closes. The host is captured as
 * the listener in onAttach and released in onDetach, so a choice can only arrive while the dialog
 * is attached.
 */
package com.lanrizo.theorytest.personaltrainer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanrizo.theorytest.pcv.full.R;

/**
 * The host activity must implement OnGoalChosenListener, because onAttach casts it without
 * checking.
 */
public class ChoosePersonalGoalDialog extends DialogFragment {

    public interface OnGoalChosenListener {
        void onGoalChosen(int goal);
    }

    private OnGoalChosenListener listener;

    public ChoosePersonalGoalDialog() {}

    /**
     * The target goes through the fragment arguments, so it survives recreation, which the
     * framework does through the empty constructor.
     */
    public static ChoosePersonalGoalDialog newInstance(int target) {

        Bundle args = new Bundle();
        args.putInt("personal_target", target);

        ChoosePersonalGoalDialog fragment = new ChoosePersonalGoalDialog();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity)
            listener = (OnGoalChosenListener)context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View layout = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_dialog_choose_personal_goal, null);

        RadioGroup radioGroup = (RadioGroup)layout.
                findViewById(R.id.choose_personal_goal_radiogroup);

        // A missing argument defaults to 2. A value outside 1 to 10 matches no case, so no button
        // starts checked.
        int personalTarget = getArguments().getInt("personal_target", 2);
        switch (personalTarget) {
            case 1:
                RadioButton oneTimeRadioButton = (RadioButton)radioGroup.
                        findViewById(R.id.one_time_radiobutton);
                oneTimeRadioButton.setChecked(true);
                break;
            case 2:
                RadioButton twoTimesRadioButton = (RadioButton)radioGroup.
                        findViewById(R.id.two_times_radiobutton);
                twoTimesRadioButton.setChecked(true);
                break;
            case 3:
                RadioButton threeTimesRadioButton = (RadioButton)radioGroup.
                        findViewById(R.id.three_times_radiobutton);
                threeTimesRadioButton.setChecked(true);
                break;
            case 4:
                RadioButton fourTimesRadioButton = (RadioButton)radioGroup.
                        findViewById(R.id.four_times_radiobutton);
                fourTimesRadioButton.setChecked(true);
                break;
            case 5:
                RadioButton fiveTimesRadioButton = (RadioButton)radioGroup.
                        findViewById(R.id.five_times_radiobutton);
                fiveTimesRadioButton.setChecked(true);
                break;
            case 6:
                RadioButton sixTimesRadioButton = (RadioButton)radioGroup.
                        findViewById(R.id.six_times_radiobutton);
                sixTimesRadioButton.setChecked(true);
                break;
            case 7:
                RadioButton sevenTimesRadioButton = (RadioButton)radioGroup.
                        findViewById(R.id.seven_times_radiobutton);
                sevenTimesRadioButton.setChecked(true);
                break;
            case 8:
                RadioButton eightTimesRadioButton = (RadioButton)radioGroup.
                        findViewById(R.id.eight_times_radiobutton);
                eightTimesRadioButton.setChecked(true);
                break;
            case 9:
                RadioButton nineTimesRadioButton = (RadioButton)radioGroup.
                        findViewById(R.id.nine_times_radiobutton);
                nineTimesRadioButton.setChecked(true);
                break;
            case 10:
                RadioButton tenTimesRadioButton = (RadioButton)radioGroup.
                        findViewById(R.id.ten_times_radiobutton);
                tenTimesRadioButton.setChecked(true);
                break;
        }

        // The listener is attached only after the preset button is checked, so presetting the
        // button does not report a choice or close the dialog.
        RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                // This returns early when no dialog exists, so neither the listener nor dismiss is
                // reached.
                if (getDialog() == null)
                    return;

                // Each button id maps to its goal number. An unknown id reports nothing, but the
                // dialog still closes.
                if (checkedId == R.id.one_time_radiobutton) {
                    listener.onGoalChosen(1);
                } else if (checkedId == R.id.two_times_radiobutton) {
                    listener.onGoalChosen(2);
                } else if (checkedId == R.id.three_times_radiobutton) {
                    listener.onGoalChosen(3);
                } else if (checkedId == R.id.four_times_radiobutton) {
                    listener.onGoalChosen(4);
                } else if (checkedId == R.id.five_times_radiobutton) {
                    listener.onGoalChosen(5);
                } else if (checkedId == R.id.six_times_radiobutton) {
                    listener.onGoalChosen(6);
                } else if (checkedId == R.id.seven_times_radiobutton) {
                    listener.onGoalChosen(7);
                } else if (checkedId == R.id.eight_times_radiobutton) {
                    listener.onGoalChosen(8);
                } else if (checkedId == R.id.nine_times_radiobutton) {
                    listener.onGoalChosen(9);
                } else if (checkedId == R.id.ten_times_radiobutton) {
                    listener.onGoalChosen(10);
                }
                // Picking a button closes the dialog at once, so it has no confirm button.
                getDialog().dismiss();
            }
        };

        radioGroup.setOnCheckedChangeListener(checkedChangeListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setTitle("Choose personal goal");

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }
}
