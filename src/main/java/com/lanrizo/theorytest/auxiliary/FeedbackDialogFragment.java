/*
 * Builds an AlertDialog around an EditText created in code. Send passes the typed text to
 * AppUtils.sendSupportEmail, and Cancel closes the dialog.
 */
package com.lanrizo.theorytest.auxiliary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks the user what could be better and sends the text to support by email.
 */
public class FeedbackDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Created with the activity's context, like the builder, so it matches the dialog's theme.
        final EditText feedbackText = new EditText(getActivity());
        feedbackText.setHint("Tell us what we could do better");
        feedbackText.setMinLines(3);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Feedback");
        builder.setView(feedbackText);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read when Send is tapped. An empty field is passed on as an empty
                // string.
                AppUtils.sendSupportEmail(getActivity(), feedbackText.getText().toString());
            }
        });
        return builder.create();
    }
}
