/*
 * Shows a dialog for choosing how many correct answers make a question ignored, and reports the
 * choice to the hosting activity. The current threshold travels in the fragment arguments from
 * newInstance to onCreateDialog, where it pre-checks the matching radio button. A change of
 * selection maps the button to -1 or 1 to 4, calls the listener and closes the dialog. The
 * listener exists only between onAttach and onDetach.
 */
package com.lanrizo.theorytest.practice;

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

public class IgnoreQuestionsDialogFragment extends DialogFragment {
    /**
     * Set in onAttach only when the context is an Activity and cleared in onDetach, so it is null
     * outside that span.
     */
    private IgnoreQuestionsListener listener;

    public interface IgnoreQuestionsListener {
        void onIgnoreThresholdChanged(int newIgnoreThreshold);
    }

    /**
     * The key written here must match the key read in onCreateDialog, which falls back to 2 when
     * it is absent.
     */
    public static IgnoreQuestionsDialogFragment newInstance(int currentIgnoreThreshold) {
        Bundle args = new Bundle();
        args.putInt("ignore_questions_answered_correctly", currentIgnoreThreshold);

        IgnoreQuestionsDialogFragment fragment = new IgnoreQuestionsDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The hosting activity must implement IgnoreQuestionsListener or this cast throws
        // ClassCastException; a non-Activity context leaves the listener null.
        if (context instanceof Activity)
            listener = (IgnoreQuestionsListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_what_questions_to_include, null);
        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.what_questions_to_ignore_radiogroup);
        int currentIgnoreThreshold = getArguments().getInt("ignore_questions_answered_correctly", 2);

        // Only -1 and 1 to 4 check a button; any other value, such as 0 or 5, opens the dialog
        // with nothing checked.
        switch (currentIgnoreThreshold) {
            case -1:
                RadioButton dontIgnoreAny = (RadioButton) radioGroup.findViewById(R.id.dont_ignore_any_radiobutton);
                dontIgnoreAny.setChecked(true);

                break;
            case 1:
                RadioButton ignoreOneCorrect = (RadioButton) radioGroup.findViewById(R.id.one_time_or_more_radiobutton);
                ignoreOneCorrect.setChecked(true);

                break;
            case 2:
                RadioButton ignoreTwoCorrect = (RadioButton) radioGroup.findViewById(R.id.two_times_or_more_radiobutton);
                ignoreTwoCorrect.setChecked(true);

                break;
            case 3:
                RadioButton ignoreThreeCorrect = (RadioButton) radioGroup.findViewById(R.id.three_times_or_more_radiobutton);
                ignoreThreeCorrect.setChecked(true);

                break;
            case 4:
                RadioButton ignoreFourCorrect = (RadioButton) radioGroup.findViewById(R.id.four_times_or_more_radiobutton);
                ignoreFourCorrect.setChecked(true);

                break;
        }

        // The listener is attached after the initial button is checked, so pre-selecting the
        // current threshold neither reports a change nor dismisses the dialog.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(getDialog() == null)
                    return;

                // An id outside these five reports nothing but still falls through to the dismiss
                // below.
                if(checkedId == R.id.dont_ignore_any_radiobutton)
                    listener.onIgnoreThresholdChanged(-1);
                else if(checkedId == R.id.one_time_or_more_radiobutton)
                    listener.onIgnoreThresholdChanged(1);
                else if (checkedId == R.id.two_times_or_more_radiobutton)
                    listener.onIgnoreThresholdChanged(2);
                else if (checkedId == R.id.three_times_or_more_radiobutton)
                    listener.onIgnoreThresholdChanged(3);
                else if (checkedId == R.id.four_times_or_more_radiobutton)
                    listener.onIgnoreThresholdChanged(4);

                getDialog().dismiss();
            }
        });

        // The dialog has no buttons; picking an option is the only action, and it closes the
        // dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(rootView);
        dialog.setTitle("Ignore questions answered correctly");

        return dialog.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }
}
