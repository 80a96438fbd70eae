/*
 * Dialog fragment that shows the question bank chooser layout, inflating it in onCreateView and
 * returning the view.
 */
package com.lanrizo.theorytest.startscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrizo.theorytest.pcv.full.R;

public class QuestionBankDialogFragment extends androidx.fragment.app.DialogFragment {

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to its
        // container itself; passing true would attach it twice.
        View view = inflater.inflate(
                R.layout.fragment_dialog_choose_question_bank, container, false);

        TextView primaryBankTextView = view.findViewById(R.id.primary_bank_textview);
        TextView secondaryBankTextView = view.findViewById(R.id.secondary_bank_textview);

        return view;
	}
}
