/*
 * Shows one search-result question in full: its optional image, its text, its flag label, the
 * outcome of the last attempt, and every answer marked with a tick or a cross. The question
 * travels as a parcelable argument set by newInstance and is read back in onCreate, so
 * onCreateView and the explanation dialog both depend on that order. The view is built once per
 * onCreateView. After that, only the flag label can be changed from outside, through
 * setLabelVisible.
 */
package com.lanrizo.theorytest.startscreen.search;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.auxiliary.label.LabeledLinearLayout;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.ReviewSummary;

import java.util.List;

public class QuestionResultFragment extends Fragment {

    /**
     * Read from the arguments bundle in onCreate, so the fragment must be created through
     * newInstance for this to be non-null.
     */
    private Question question;

    /**
     * Kept so that setLabelVisible can update the flag label after creation; it stays null until
     * onCreateView has run.
     */
    private LabeledLinearLayout labeledLayout;

    public static QuestionResultFragment newInstance(Question question) {
        Bundle args = new Bundle();
        // The key must match the one read back in onCreate.
        args.putParcelable("question_arg", question);
        QuestionResultFragment fragment = new QuestionResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a new dialog on each call, showing the question's explanation with a single OK button
     * that just dismisses it.
     */
    private AlertDialog createExplanationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("DVSA explanation");
        builder.setMessage(question.getExplanation());
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        // The positive button can only be fetched once the dialog is shown, so its accent colour
        // is applied in the show listener rather than right after create.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(AppUtils.getAccentColor(getActivity()));
            }
        });

        return dialog;
    }

    public void showExplanation() {
        createExplanationDialog().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        question = getArguments().getParcelable("question_arg");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_revise_search_result, container, false);

        ImageView questionImageView = rootView.findViewById(R.id.question_imageview);
        // A null or empty image name hides the image view. Otherwise the name is lower-cased and
        // looked up as a drawable resource in the app's own package.
        if (TextUtils.isEmpty(question.getImage())) {
            questionImageView.setVisibility(View.GONE);
        }
        else {
            questionImageView.setVisibility(View.VISIBLE);
            questionImageView.setImageResource(getResources().getIdentifier(
                            question.getImage().toLowerCase(), "drawable", getActivity().getPackageName()));
        }

        TextView questionContentView = rootView.findViewById(R.id.question_content_textview);
        questionContentView.setText(question.getQuestionText());

        labeledLayout = rootView.findViewById(R.id.labeledlinearlayout);
        labeledLayout.setLabelVisible(question.isFlagged());

        // The sign of the last-attempts value encodes the last attempt: positive is correct, negative
        // is wrong, zero is unanswered.
        int attemptsMark = question.getLastCorrectAttempts();
        TextView questionAttemptsView = rootView.findViewById(R.id.question_attempts_textview);
        // For example, a value of 2 shows the green correct message and -1 shows the red wrong
        // one.
        if (attemptsMark > 0) {
            questionAttemptsView.setText("Last attempt was correct");
            questionAttemptsView.setTextColor(Color.parseColor("#00c853"));
        }
        else if (attemptsMark < 0) {
            questionAttemptsView.setText("Last attempt was wrong");
            questionAttemptsView.setTextColor(Color.parseColor("#d50000"));
        }
        else if (attemptsMark == 0) {
            questionAttemptsView.setText("Unanswered");
            questionAttemptsView.setTextColor(Color.parseColor("#ffa500"));
        }

        ViewGroup answersLayout = rootView.findViewById(R.id.answers_container);
        List<ReviewSummary> answersList = question.getAnswers();
        for (int i = 0; i < answersList.size(); i++) {
            ReviewSummary answer = answersList.get(i);
            // The row is inflated without a parent, so the explicit layout params passed to
            // addView set its width to full and its height to its content.
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.item_answer, null);
            // Each row is inserted before the container's last child, so whatever the layout
            // places last stays at the end. With three answers the order becomes answer, divider,
            // answer, divider, answer, then that last child.
            answersLayout.addView(linearLayout, answersLayout.getChildCount() - 1,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Dividers go only between answers, never after the final one.
            if (i != answersList.size() - 1) {
                answersLayout.addView(inflater.inflate(R.layout.item_divider, null), answersLayout.getChildCount() - 1,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            ImageView answerImageView = linearLayout.findViewById(R.id.answer_imageview);
            TextView answerTextView = linearLayout.findViewById(R.id.answer_textview);

            // An answer shows either its image or its text, never both, and the image takes
            // precedence when a name is present.
            if (!TextUtils.isEmpty(answer.getImage())) {
                answerImageView.setVisibility(View.VISIBLE);
                answerTextView.setVisibility(View.GONE);
                answerImageView.setImageResource(getResources().getIdentifier(answer.getImage().toLowerCase(),
                        "drawable", getActivity().getPackageName()));
            }
            else {
                answerImageView.setVisibility(View.GONE);
                answerTextView.setVisibility(View.VISIBLE);
                answerTextView.setText(answer.getText());
            }


            // The square marks the answer's own correctness, whatever the user picked on the last
            // attempt.
            if (answer.isCorrect()) {
                ((ImageView) linearLayout.findViewById(R.id.answer_square)).setImageResource(R.drawable.ic_tick);
            } else {
                ((ImageView) linearLayout.findViewById(R.id.answer_square)).setImageResource(R.drawable.ic_cross_auxiliary);
            }
        }

        return rootView;
    }

    /**
     * Does nothing until onCreateView has assigned labeledLayout; before that, the flag state
     * shown comes from the question itself when the view is built.
     */
    public void setLabelVisible(boolean visible) {
        if (labeledLayout != null) {
            labeledLayout.setLabelVisible(visible);
        }
    }

}
