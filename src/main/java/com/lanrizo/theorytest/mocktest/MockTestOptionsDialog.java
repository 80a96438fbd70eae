/*
 * Shows a bottom sheet with the counts of unanswered and flagged questions and up to five actions,
 * and passes each tap on to the host activity. newInstance stores the counts and two visibility
 * flags in the arguments Bundle. onCreateDialog reads them back to fill the text and to hide or
 * wire the optional review rows. onAttach takes the activity as the MockTestOptionsListener and
 * onDetach clears it, so clicks only reach a listener while the fragment is attached.
 */
package com.lanrizo.theorytest.mocktest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.lanrizo.theorytest.pcv.full.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class MockTestOptionsDialog extends AppCompatDialogFragment implements View.OnClickListener {

    /**
     * Cast from the host activity in onAttach and set to null in onDetach; onClick dereferences it
     * without a null check.
     */
    private MockTestOptionsListener listener;

    /**
     * The framework restores the arguments Bundle when it recreates the fragment, so
     * onCreateDialog reads these values from there rather than from fields.
     */
    public static MockTestOptionsDialog newInstance(int unansweredQuestions, int flaggedQuestions,
                                                    boolean showUnanswered, boolean showFlagged) {
        Bundle args = new Bundle();
        args.putInt("unanswered_questions", unansweredQuestions);
        args.putInt("flagged_questions", flaggedQuestions);
        args.putBoolean("show_unanswered", showUnanswered);
        args.putBoolean("show_flagged", showFlagged);

        MockTestOptionsDialog fragment = new MockTestOptionsDialog();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the activity does not implement
        // MockTestOptionsListener; a non-Activity context leaves the listener unset.
        if (context instanceof Activity) {
            listener = (MockTestOptionsListener) context;
        }
    }

    @Override
    public void onClick(View v) {
        // Hidden review rows get no click listener, so their cases are only reached when the
        // matching show flag was true.
        switch (v.getId()) {
            case R.id.review_all_textview:
                listener.reviewAll();
                break;
            case R.id.review_unanswered_textview:
                listener.reviewUnanswered();
                break;
            case R.id.review_flagged_textview:
                listener.reviewFlagged();
                break;
            case R.id.show_results_textview:
                listener.showResults();
                break;
            case R.id.exit_from_the_test_textview:
                listener.exitTest();
                break;
        }

        // Every click dismisses the sheet, including an id that matches no case.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity(), getTheme());
        dialog.setContentView(R.layout.bottom_sheet_mock_test);

        TextView textView = (TextView) dialog.findViewById(R.id.questions_unanswered_textview);
        int unansweredQuestions = getArguments().getInt("unanswered_questions");
        // Only exactly 1 gets the singular wording; 0 and 2 both give "N questions unanswered".
        if (unansweredQuestions == 1) {
            textView.setText("1 question unanswered");
        } else {
            textView.setText(unansweredQuestions + " questions unanswered");
        }

        textView = (TextView) dialog.findViewById(R.id.questions_flagged_textview);
        int flaggedQuestions = getArguments().getInt("flagged_questions");
        if (flaggedQuestions == 1) {
            textView.setText("1 question flagged");
        } else {
            textView.setText(flaggedQuestions + " questions flagged");
        }

        textView = (TextView) dialog.findViewById(R.id.review_all_textview);
        textView.setOnClickListener(this);

        textView = (TextView) dialog.findViewById(R.id.review_unanswered_textview);
        boolean showUnanswered = getArguments().getBoolean("show_unanswered");
        // When the flag is false the row is set to GONE and never wired, so reviewUnanswered
        // cannot be triggered from it.
        if (showUnanswered) {
            textView.setOnClickListener(this);
        } else {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) dialog.findViewById(R.id.review_flagged_textview);
        boolean showFlagged = getArguments().getBoolean("show_flagged");
        if (showFlagged) {
            textView.setOnClickListener(this);
        } else {
            textView.setVisibility(View.GONE);
        }

        dialog.findViewById(R.id.show_results_textview).setOnClickListener(this);

        dialog.findViewById(R.id.exit_from_the_test_textview).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the fragment from holding the activity after detach.
        listener = null;
    }

    public interface MockTestOptionsListener {
        void reviewAll();

        void reviewUnanswered();

        void reviewFlagged();

        void showResults();

        void exitTest();
    }

}
