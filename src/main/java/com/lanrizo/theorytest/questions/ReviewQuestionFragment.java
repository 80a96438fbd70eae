/*
 * Shows one reviewed question in full: its image and text, a wrong, correct or unanswered mark,
 * each answer row marked against the answers the user clicked, and the explanation card. Its
 * inputs travel only through the argument bundle written by newInstance, which onCreate reads back
 * before onCreateView builds the views. highlightExplanation scrolls to the explanation card and
 * flashes it, relying on views and a content-top offset that onCreateView and the next layout pass
 * set up.
 */
package com.lanrizo.theorytest.questions;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.auxiliary.label.LabeledLinearLayout;
import com.lanrizo.theorytest.pcv.full.R;

import java.util.List;

public class ReviewQuestionFragment extends Fragment {

    private Question question;
    //-1 - wrong
    //1 - correct
    //anything else - unanswered
    private int questionMark = -1;

    private View contentView;
    private TextView explanationTextView;
    private ScrollView scrollView;
    private CardView explanationCardView;
    private LabeledLinearLayout labeledLayout;

    private int cellBackgroundColor;

    // This is the offset needed from the
    // content top to scroll accurately to the explanation area
    private int contentTopOffset;

    private static final int WRONG_COLOR = Color.parseColor("#d50000");
    private static final int UNANSWERED_COLOR = Color.parseColor("#ffa500");
    private static final int CORRECT_COLOR = Color.parseColor("#00c853");
    private static final int HIGHLIGHT_YELLOW = Color.parseColor("#ffee58");
    private static final int BLUE_COLOR = Color.parseColor("#01579b");
    private int correctColor;
    private int wrongColor;
    /**
     * Null when newInstance was given no list, in which case no answer counts as clicked.
     */
    private long[] clickedAnswerIds;

    /**
     * Needs onCreateView to have run, since it reads the card, the scroll view and the offset set
     * up there.
     */
    public void highlightExplanation() {
        // First scroll to correct position, then animate
        int[] position = new int[2];
        explanationCardView.getLocationInWindow(position);
        // Turns the card's window y into a scroll target that brings the card's top to the content
        // view's top. Example: a card at 900, a content top of 80 and a current scroll of 200 give
        // 1020.
        final int y = position[1] - contentTopOffset + scrollView.getScrollY();
        // Posting runs the smooth scroll on a later pass of the UI thread's message queue, after
        // the current work.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.smoothScrollTo(scrollView.getScrollX(), y);
            }
        });

        // The five values are spread evenly over one second. The card keeps its background until
        // 250 ms, fades to yellow by 500 ms, holds yellow until 750 ms and fades back by 1000 ms.
        // The animator sets each value through the card's setBackgroundColor.
        ObjectAnimator colorFade =
                ObjectAnimator.ofObject(
                        explanationCardView,
                        "backgroundColor",
                        new ArgbEvaluator(),
                        cellBackgroundColor, cellBackgroundColor, HIGHLIGHT_YELLOW, HIGHLIGHT_YELLOW, cellBackgroundColor);
        colorFade.setDuration(1000);
        colorFade.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys must match those written by newInstance. getInt yields 0 when the mark is
        // absent, and 0 displays as unanswered.
        question = getArguments().getParcelable("question_arg");
        questionMark = getArguments().getInt("question_mark");
        clickedAnswerIds = getArguments().getLongArray("clicked_answers_ids");

        cellBackgroundColor = AppUtils.getAttributeColor(getActivity(), R.attr.cellBackground);
        wrongColor = ContextCompat.getColor(getActivity(), R.color.compatibleRedColor);
        wrongColor = ColorUtils.setAlphaComponent(wrongColor, 204);  // 80% alpha
        correctColor = ContextCompat.getColor(getActivity(), R.color.compatibleGreenColor);
        correctColor = ColorUtils.setAlphaComponent(correctColor, 204);  // 80% alpha
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_question_review, container, false);

        question.getCorrectAnswerId();

        ImageView imageView = (ImageView) rootView.findViewById(R.id.question_imageview);
        if (TextUtils.isEmpty(question.getImage())) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            final int resourceId = getResources().getIdentifier(question.getImage().toLowerCase(), "drawable",
                    getActivity().getPackageName());
            imageView.setImageResource(resourceId);
        }

        TextView contentTextView = (TextView) rootView.findViewById(R.id.question_content_textview);
        contentTextView.setText(question.getQuestionText());

        labeledLayout = (LabeledLinearLayout) rootView.findViewById(R.id.labeledlinearlayout);
        labeledLayout.setLabelVisible(question.isFlagged());

        TextView questionMarkTextView = (TextView) rootView.findViewById(R.id.question_mark_textview);
        switch (this.questionMark) {
            case -1:
                questionMarkTextView.setText("WRONG");
                questionMarkTextView.setTextColor(WRONG_COLOR);
                break;
            case 1:
                questionMarkTextView.setText("CORRECT");
                questionMarkTextView.setTextColor(CORRECT_COLOR);
                break;
            default:
                questionMarkTextView.setText("UNANSWERED");
                questionMarkTextView.setTextColor(UNANSWERED_COLOR);
                break;
        }

        ViewGroup answersGroupLayout = (ViewGroup) rootView.findViewById(R.id.answers_container);
        List<ReviewSummary> answers = question.getAnswers();
        for (int i = 0; i < answers.size(); i++) {
            ReviewSummary answer = answers.get(i);
            // Rows are inflated without a parent. The int passed to addView is the child index,
            // and MATCH_PARENT is -1, which appends the row at the end.
            final LinearLayout answerLayout = (LinearLayout) inflater.inflate(R.layout.item_answer, null);
            answersGroupLayout.addView(answerLayout, ViewGroup.LayoutParams.MATCH_PARENT);

            if (i != answers.size() - 1) {
                final View divider = inflater.inflate(R.layout.item_divider, null);
                // The divider is appended after the row just added: answer, divider, answer, and
                // so on.
                int dividerIndex = answersGroupLayout.getChildCount(); // the divider goes after the last child
                answersGroupLayout.addView(divider, dividerIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            ImageView answerImageView = (ImageView) answerLayout.findViewById(R.id.answer_imageview);
            TextView answerTextView = (TextView) answerLayout.findViewById(R.id.answer_textview);
            // A non-empty image is treated as a drawable name and shown as an image instead of the
            // answer text.
            if (!TextUtils.isEmpty(answer.getImage())) {
                answerImageView.setVisibility(View.VISIBLE);
                answerTextView.setVisibility(View.GONE);
                final int resourceId =
                        getResources().getIdentifier(answer.getImage().toLowerCase(), "drawable", getActivity().getPackageName());
                answerImageView.setImageResource(resourceId);
            } else {
                answerImageView.setVisibility(View.GONE);
                answerTextView.setVisibility(View.VISIBLE);
                answerTextView.setText(answer.getText());
            }

            // Every correct answer gets a tick, and its row is also tinted green if the user
            // clicked it. A wrong answer gets a cross and a red tint only when clicked, so
            // unclicked wrong answers keep the plain row.
            if (answer.isCorrect()) {
                ImageView answerSquare = (ImageView) answerLayout.findViewById(R.id.answer_square);
                answerSquare.setImageResource(R.drawable.ic_tick);

                if (wasClickedAnswer(answer.getRowId())) {
                    answerLayout.setBackgroundColor(correctColor);
                    answerTextView.setTextColor(Color.WHITE);
                }
            } else {
                if (wasClickedAnswer(answer.getRowId())) {
                    ImageView answerSquare = (ImageView) answerLayout.findViewById(R.id.answer_square);
                    answerSquare.setImageResource(R.drawable.ic_cross_auxiliary);
                    answerLayout.setBackgroundColor(wrongColor);
                    answerTextView.setTextColor(Color.WHITE);
                }
            }
        }

        explanationTextView = (TextView) rootView.findViewById(R.id.question_dvsa_explanation_textview);
        explanationTextView.setText(question.getExplanation());
        explanationCardView = (CardView)rootView.findViewById(R.id.dvsa_explanation_cardview);
        // The card is made visible for every question, whatever its mark.
        explanationCardView.setVisibility(View.VISIBLE);

        scrollView = (ScrollView) rootView.findViewById(R.id.global_scrollview);
        // The offset is measured on the activity's content view, not on this fragment's root.
        contentView = getActivity().findViewById(android.R.id.content);
        // Records the content view's window y at its next layout change and then removes itself,
        // so the offset is taken once per onCreateView. Until then contentTopOffset stays 0.
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                int[] location = new int[2];
                contentView.getLocationInWindow(location);
                contentTopOffset = location[1];
                contentView.removeOnLayoutChangeListener(this);
            }
        });

        return rootView;
    }

    /**
     * A null clickedAnswerIds leaves the array key out of the bundle, so onCreate reads null and
     * no answer is treated as clicked. Each Long is unboxed into the array.
     */
    public static ReviewQuestionFragment newInstance(Question question, int questionMark, List<Long> clickedAnswerIds) {
        Bundle args = new Bundle();
        args.putParcelable("question_arg", question);
        args.putInt("question_mark", questionMark);
        long[] answerIds = null;
        if (clickedAnswerIds != null) {
            answerIds = new long[clickedAnswerIds.size()];
            for (int i = 0; i < clickedAnswerIds.size(); i++) {
                answerIds[i] = clickedAnswerIds.get(i);
            }
            args.putLongArray("clicked_answers_ids", answerIds);
        }
        ReviewQuestionFragment fragment = new ReviewQuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A linear scan of the clicked ids; duplicates in the array make no difference.
     */
    private boolean wasClickedAnswer(long answerId) {
        if (clickedAnswerIds == null) {
            return false;
        }
        for (int i = 0; i < clickedAnswerIds.length; i++) {
            if (clickedAnswerIds[i] == answerId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before onCreateView the layout is null and the call is ignored; onCreateView then sets the
     * label from the question's own flag.
     */
    public void setLabelVisible(boolean labelVisible) {
        if (labeledLayout != null) {
            labeledLayout.setLabelVisible(labelVisible);
        }
    }
}
