/*
 * Shows a dialog of English-accent radio buttons and preselects the one matching the country
 * passed to newInstance. When the user picks a button, it reports the accent to the attached
 * activity through AccentChoiceListener and closes. The activity is captured in onAttach and
 * released in onDetach. The arguments bundle set by newInstance is read back in onCreateDialog, so
 * the fragment has to be created through newInstance.
 */
package com.lanrizo.theorytest.startscreen.settings;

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

public class ChooseEnglishAccentDialogFragment extends DialogFragment {

    /**
     * Receives the chosen accent; set in onAttach and null after onDetach.
     */
    private AccentChoiceListener accentListener;

    /**
     * Stores the country under "chosen_country_arg", the same key onCreateDialog reads, so the two
     * strings must stay identical.
     */
    public static ChooseEnglishAccentDialogFragment newInstance(String chosenCountry) {
        Bundle args = new Bundle();
        args.putString("chosen_country_arg", chosenCountry);

        ChooseEnglishAccentDialogFragment fragment = new ChooseEnglishAccentDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement AccentChoiceListener, otherwise this cast throws
        // ClassCastException when the dialog attaches; a context that is not an Activity leaves
        // the listener unset.
        if (context instanceof Activity) {
            this.accentListener = (AccentChoiceListener)context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_dialog_choose_english_accent, null);

        final RadioGroup accentRadioGroup =
                dialogView.findViewById(R.id.choose_english_accent_radiogroup);

        // Defaults to an empty string when the key is missing; an empty or unlisted country
        // matches no case below, so the dialog opens with nothing checked. The case strings must
        // match exactly what the caller passes.
        String chosenCountry = getArguments().getString("chosen_country_arg", "");
        switch (chosenCountry) {
            case "United Kingdom":
                RadioButton ukRadioButton =
                        accentRadioGroup.findViewById(R.id.united_kingdom_radiobutton);
                ukRadioButton.setChecked(true);
                break;
            case "Ireland":
                RadioButton irelandRadioButton =
                        accentRadioGroup.findViewById(R.id.ireland_radiobutton);
                irelandRadioButton.setChecked(true);
                break;
            case "U.S.":
                RadioButton usRadioButton =
                        accentRadioGroup.findViewById(R.id.us_radiobutton);
                usRadioButton.setChecked(true);
                break;
            case "Canada":
                RadioButton canadaRadioButton =
                        accentRadioGroup.findViewById(R.id.canada_radiobutton);
                canadaRadioButton.setChecked(true);
                break;
            case "Austrailia":
                RadioButton australiaRadioButton =
                        accentRadioGroup.findViewById(R.id.austrailia_radiobutton);
                australiaRadioButton.setChecked(true);
                break;
            case "India":
                RadioButton indiaRadioButton =
                        accentRadioGroup.findViewById(R.id.india_radiobutton);
                indiaRadioButton.setChecked(true);
                break;
            case "Singapore":
                RadioButton singaporeRadioButton =
                        accentRadioGroup.findViewById(R.id.singapore_radiobutton);
                singaporeRadioButton.setChecked(true);
                break;
            case "New Zealand":
                RadioButton newZealandRadioButton =
                        accentRadioGroup.findViewById(R.id.new_zealand_radiobutton);
                newZealandRadioButton.setChecked(true);
                break;
            case "South Africa":
                RadioButton southAfricaRadioButton =
                        accentRadioGroup.findViewById(R.id.south_africa_radiobutton);
                southAfricaRadioButton.setChecked(true);
                break;
        }

        // The listener is attached only after the preselection above, so checking the saved
        // country neither reports a choice nor dismisses the dialog.
        accentRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Skips the work when no dialog is showing, since the code below dereferences
                // getDialog() to dismiss it.
                if (getDialog() == null) return;

                // Each button maps to a fixed index of VoiceOverSettingsActivity.ACCENT_NAMES,
                // from 0 for the United Kingdom button to 8 for South Africa, so reordering that
                // array changes the name reported. An unmatched id reports nothing but still
                // dismisses.
                if (checkedId == R.id.united_kingdom_radiobutton) {
                    accentListener.onAccentChosen(VoiceOverSettingsActivity.ACCENT_NAMES[0]);
                } else if (checkedId == R.id.ireland_radiobutton) {
                    accentListener.onAccentChosen(VoiceOverSettingsActivity.ACCENT_NAMES[1]);
                } else if (checkedId == R.id.us_radiobutton) {
                    accentListener.onAccentChosen(VoiceOverSettingsActivity.ACCENT_NAMES[2]);
                } else if (checkedId == R.id.canada_radiobutton) {
                    accentListener.onAccentChosen(VoiceOverSettingsActivity.ACCENT_NAMES[3]);
                } else if (checkedId == R.id.austrailia_radiobutton) {
                    accentListener.onAccentChosen(VoiceOverSettingsActivity.ACCENT_NAMES[4]);
                } else if (checkedId == R.id.india_radiobutton) {
                    accentListener.onAccentChosen(VoiceOverSettingsActivity.ACCENT_NAMES[5]);
                } else if (checkedId == R.id.singapore_radiobutton) {
                    accentListener.onAccentChosen(VoiceOverSettingsActivity.ACCENT_NAMES[6]);
                } else if (checkedId == R.id.new_zealand_radiobutton) {
                    accentListener.onAccentChosen(VoiceOverSettingsActivity.ACCENT_NAMES[7]);
                } else if (checkedId == R.id.south_africa_radiobutton) {
                    accentListener.onAccentChosen(VoiceOverSettingsActivity.ACCENT_NAMES[8]);
                }
                getDialog().dismiss();
            }
        });

        // The dialog has no buttons of its own, so it closes after a selection or through normal
        // dialog cancelling.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle("Choose english accent");

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the fragment does not keep it after detaching; the next
        // onAttach sets it again.
        this.accentListener = null;
    }

}
