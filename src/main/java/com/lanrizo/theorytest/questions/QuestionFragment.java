/*
 * Shows one multiple-choice question with its image, text and answer rows, records which rows the
 * user taps, and reports scoring events to the hosting activity through AnswerListener. onCreate
 * reads the question and mode from the arguments and resolves colors; onCreateView builds one row
 * per answer, wires one shared click handler and restores earlier taps from row ids. In instant
 * mode the handler colors rows green or red, ticks and crosses them and reveals the explanation
 * once the required number of taps is reached. In deferred mode it only fills squares and later
 * schedules onQuestionAnswered. The tapped list is saved as row ids in onSaveInstanceState and
 * read back when the view is recreated.
 */
package com.lanrizo.theorytest.questions;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.crashlytics.android.Crashlytics;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.auxiliary.label.LabeledLinearLayout;
import com.lanrizo.theorytest.pcv.full.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be created through one of the newInstance factories, since onCreate reads the question and
 * the mode from the argument bundle and getArguments() would otherwise be null.
 */
public class QuestionFragment extends Fragment {
    /**
     * Theme and resource colors resolved once in onCreate and reused by every click animation and
     * by the restore code in onCreateView.
     */
    private int textColor;
    private int backgroundColor;
    private int redColor;
    private int greenColor;
    private int selectedColor;

    private View contentView;
    /**
     * Window y position of the activity content root, captured once after the first layout in
     * instant mode and left at 0 in deferred mode; it is subtracted when a view's window position
     * is turned into a scroll target.
     */
    private int scrollOffset;

    /**
     * Maps each answer to its inflated row; the click handler searches it by value to find which
     * answer a tapped row belongs to.
     */
    private HashMap<ReviewSummary, LinearLayout> answerViews;

    /**
     * True for instant feedback (colors, ticks and explanation after the last required tap), false
     * for deferred mode, where taps only fill squares; defaults to true when the argument is
     * absent.
     */
    private boolean showResultsInstantly;

    private Question question;

    // answers clicked by the user
    private List<ReviewSummary> clickedAnswers;
    /**
     * Answers whose isCorrect() is true: the answer key, not the user's taps, so the size of this
     * list is the number of taps the question needs.
     */
    private List<ReviewSummary> correctAnswers;

    /**
     * Set in onAttach only when the context is an Activity and cleared in onDetach; delayed work
     * such as finishRunnable checks isVisible() before using it.
     */
    private AnswerListener listener;

    private CardView explanationCardView;
    private TextView explanationTextView;
    private ScrollView globalScrollView;

    private LabeledLinearLayout labeledLayout;

    // Interface for activity to track scores
    public interface AnswerListener {
        /**
         * Called from finishRunnable in deferred mode, 900 ms after the tap that reaches the
         * required count.
         */
        void onQuestionAnswered(long questionId, String acceptedId);
        /**
         * delta comes from calculateScoreDelta, or is the stored last correct attempts when a tap
         * is undone in deferred mode.
         */
        void recordAnswerScore(long questionId, String acceptedId, int delta);
        /**
         * result is 1 for correct, -1 for incorrect and 0 when a deferred tap is undone.
         */
        void setAnswerResult(long questionId, String acceptedId, int result);
        /**
         * Receives the fragment's own clickedAnswers list object after every tap.
         */
        void saveClickedAnswers(long questionId, String acceptedId, List<ReviewSummary> answersList);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // activity will implement interface
            // listener will be used to pass event to the activity
            listener = (AnswerListener)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get question object here
        question = getArguments().getParcelable("question_arg");
        showResultsInstantly = getArguments().getBoolean("show_results_instantly",true);

        // retrieve colors of the current theme
        textColor = AppUtils.getAttributeColor(getActivity(), R.attr.cellTextColor);
        backgroundColor = AppUtils.getAttributeColor(getActivity(), R.attr.cellBackground);
        redColor = ContextCompat.getColor(getActivity(), R.color.compatibleRedColor);
        redColor = ColorUtils.setAlphaComponent(redColor, 204);

        greenColor = ContextCompat.getColor(getActivity(), R.color.compatibleGreenColor);
        greenColor = ColorUtils.setAlphaComponent(greenColor, 204);

        selectedColor = AppUtils.getAttributeColor(getActivity(), R.attr.cellSelectedColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_question_extended, container, false);

        // store views representations of answers
        answerViews = new HashMap<>();

        ImageView questionImageView = (ImageView) rootView.findViewById(R.id.question_imageview);
        // An empty or null image name hides the picture; otherwise the name, lower-cased, is
        // looked up as a drawable resource in the app package.
        if (TextUtils.isEmpty(question.getImage())) {
            questionImageView.setVisibility(View.GONE);
        } else {
            questionImageView.setVisibility(View.VISIBLE);
            questionImageView.setImageResource(getResources().getIdentifier(question.getImage().toLowerCase(), "drawable", getActivity().getPackageName()));
        }

        TextView questionTitleTextView = (TextView) rootView.findViewById(R.id.question_content_textview);
        questionTitleTextView.setText(question.getQuestionText());

        labeledLayout = (LabeledLinearLayout) rootView.findViewById(R.id.labeledlinearlayout);
        // The flag label mirrors the question's flagged state at creation; later changes come
        // through setLabelVisible.
        labeledLayout.setLabelVisible(question.isFlagged());

        // Recreated on every view creation and refilled from saved or argument ids further down,
        // before any click can arrive.
        clickedAnswers = new ArrayList<>();

        // getting list of answers for this question
        List<ReviewSummary> answersList = question.getAnswers();

        // collecting the correct answers
        correctAnswers = new ArrayList<>();
        // Collected in question order, which is also the order used later to tick correct rows the
        // user did not tap.
        for (ReviewSummary answer : answersList){
            if (answer.isCorrect()){
                correctAnswers.add(answer);
            }
        }

        // The hint is shown only when more than one answer is correct; for example, three correct
        // answers give the text "Choose 3 answers".
        if (correctAnswers.size() > 1) {
            TextView chooseAnswersTextView = (TextView) rootView.findViewById(R.id.choose_answers_textview);
            chooseAnswersTextView.setVisibility(View.VISIBLE);
            chooseAnswersTextView.setText("Choose " + correctAnswers.size() + " answers");
        }

        // listener that listens to answer click
        View.OnClickListener onclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout clickedLinearLayout = (LinearLayout) v;
                ReviewSummary clickedAnswerObject = null;

                // first we find answer that corresponds to the clicked view
                for (Map.Entry<ReviewSummary, LinearLayout> entry : answerViews.entrySet()) {
                    if (clickedLinearLayout.equals(entry.getValue())) {
                        clickedAnswerObject = entry.getKey();
                    }
                }

                if (clickedAnswerObject == null) {
                    throw new RuntimeException("clickedAnswerObject == null");
                }

                if (showResultsInstantly)
                {
                    // Tapping an already tapped row restores the theme's selectable background;
                    // the answer leaves clickedAnswers at the end of the handler.
                    if (isAnswerClicked(clickedAnswerObject))
                    {
                        TypedValue outValue = new TypedValue();
                        getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.selectableItemBackground, outValue, true);
                        clickedLinearLayout.setBackgroundResource(outValue.resourceId);
                    }
                    else if (correctAnswers.size() == clickedAnswers.size() + 1)
                    {
                        // last answer to be selected and all selected answers are correct
                        if (clickedAnswerObject.isCorrect() && !hasIncorrectClicked()) {
                            // list of answers, that we have to color green

                            List<ReviewSummary> greenAnswers = new ArrayList();
                            // Reached when the final tap and every earlier tap are correct, so the
                            // tapped set equals the answer key; each row fades to green over 400
                            // ms with white text and a tick.
                            for (ReviewSummary a : clickedAnswers) {
                                greenAnswers.add(a);
                            }

                            greenAnswers.add(clickedAnswerObject);

                            for (ReviewSummary answerReview : greenAnswers) {
                                LinearLayout answerLayout = answerViews.get(answerReview);

                                // change from blue or white to green
                                // so we can check which one was blue previously and which was white

                                int fromColor = clickedAnswers.contains(answerReview) ? selectedColor : backgroundColor;

                                // Earlier taps are currently shown in selectedColor and the new
                                // tap still in backgroundColor, hence the per-row start color.
                                ObjectAnimator.ofObject(answerLayout, "backgroundColor", new ArgbEvaluator (), fromColor, greenColor)
                                        .setDuration(400).start();

                                TextView answerTextView = (TextView) answerLayout.findViewById(R.id.answer_textview);
                                ObjectAnimator.ofObject(answerTextView, "textColor", new ArgbEvaluator (), textColor, Color.WHITE)
                                        .setDuration(400).start();

                                ImageView imageView = (ImageView) answerLayout.findViewById(R.id.answer_square);

                                animateTick(imageView);
                            }
                        }
                        else // some of the selected answers are incorrect
                        {
                            // At least one tap is wrong: every tapped row fades over 1000 ms, with
                            // a slow tick on correct rows and a drawn cross on wrong ones.
                            List<ReviewSummary> redAnswers = new ArrayList();
                            for (ReviewSummary a : clickedAnswers) {
                                redAnswers.add(a);
                            }

                            redAnswers.add(clickedAnswerObject);

                            for (ReviewSummary answerReview : redAnswers) {
                                LinearLayout answerLayout = answerViews.get(answerReview);

                                // change from blue or white
                                int fromColor = clickedAnswers.contains(answerReview) ? selectedColor : backgroundColor;
                                // Correct taps still turn green in this path; only wrong taps turn
                                // red.
                                int toColor = answerReview.isCorrect() ? greenColor : redColor;

                                ObjectAnimator.ofObject(answerLayout, "backgroundColor", new ArgbEvaluator (), fromColor, toColor)
                                        .setDuration(1000).start();

                                TextView answerTextView = (TextView) answerLayout.findViewById(R.id.answer_textview);
                                ObjectAnimator.ofObject(answerTextView, "textColor", new ArgbEvaluator (), textColor, Color.WHITE)
                                        .setDuration(1000).start();

                                ImageView imageView = (ImageView) answerLayout.findViewById(R.id.answer_square);

                                if (answerReview.isCorrect()){
                                    animateSlowTick(imageView);
                                }
                                else{
                                    animateCross(imageView);
                                }
                            }

                            // afterwards tick the correct answers that were not selected
                            final ReviewSummary lastClickedAnswer = clickedAnswerObject;
                            // After 700 ms, correct answers the user never tapped also get a tick
                            // so the whole key is visible; skipped if the fragment is no longer
                            // visible. By then clickedAnswers already holds the final tap, since
                            // the handler finishes synchronously.
                            rootView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isVisible())
                                    {
                                        for (ReviewSummary answer : correctAnswers)
                                        {
                                            if (!clickedAnswers.contains(answer) && !answer.equals(lastClickedAnswer))
                                            {
                                                final LinearLayout layoutToFade = answerViews.get(answer);
                                                ImageView imageToChange = (ImageView) layoutToFade.findViewById(R.id.answer_square);
                                                animateTick(imageToChange);
                                            }
                                        }
                                    }
                                }
                            }, 700);
                        }
                    }
                    else // not the last answer: mark it as selected
                    {
                        // An intermediate tap only moves the row to selectedColor; no score is
                        // reported yet.
                        ObjectAnimator.ofObject(clickedLinearLayout, "backgroundColor", new ArgbEvaluator (), backgroundColor, selectedColor)
                                .setDuration(400).start();
                    }
                } else {

                    // Deferred mode: tapping a filled row empties its square, and the selection
                    // is no longer complete, so any completion scheduled by an earlier tap is
                    // cancelled.
                    if (isAnswerClicked(clickedAnswerObject)) {
                        cancelScheduledFinish();
                        ImageView clickedImageView = (ImageView) clickedLinearLayout.findViewById(R.id.answer_square);
                        clickedImageView.setImageResource(android.R.color.transparent);
                    } else if (clickedAnswers.size() + 1 > correctAnswers.size()) {
                        // Too many taps: any completion scheduled by an earlier tap is cancelled
                        // first. With one correct answer the old choice is swapped for the new
                        // one; with several, a dialog asks the user to deselect.
                        cancelScheduledFinish();
                        if (correctAnswers.size() == 1) {
                            // In normal use a single-answer question keeps one entry, because a
                            // second, different tap is swapped in rather than added; a list of
                            // another size stops here with an exception.
                            if (clickedAnswers.size() != 1) {
                                throw new RuntimeException("clickedAnswersList.size() != 1");
                            }
                            ReviewSummary answerFromList = clickedAnswers.get(0);
                            ImageView imageView = (ImageView) answerViews.get(answerFromList).findViewById(R.id.answer_square);
                            imageView.setImageResource(android.R.color.transparent);

                            ImageView newImageView = (ImageView) clickedLinearLayout.findViewById(R.id.answer_square);
                            animateFillingSquare(newImageView);
                        } else {
                            createSelectCountDialog(correctAnswers.size()).show();
                        }
                    } else if (clickedAnswers.size() + 1 == correctAnswers.size()) {
                        ImageView clickedImageView = (ImageView) clickedLinearLayout.findViewById(R.id.answer_square);
                        animateFillingSquare(clickedImageView);
                        // Reaching the required count schedules finishRunnable after 900 ms,
                        // letting the fill animation play; an over-count or deselecting tap before
                        // then cancels it through cancelScheduledFinish.
                        rootView.postDelayed(finishRunnable, 900);
                    } else {
                        ImageView clickedImageView = (ImageView) clickedLinearLayout.findViewById(R.id.answer_square);
                        animateFillingSquare(clickedImageView);
                    }
                }

                if (showResultsInstantly){
                    // Instant mode scores once, on the final tap; calculateScoreDelta reads the
                    // question's stored last correct attempts. For example, 2 with all taps correct
                    // gives delta 3 and result 1, while any wrong tap gives delta -1 and result
                    // -1.
                    if (!isAnswerClicked(clickedAnswerObject) && clickedAnswers.size() + 1 == correctAnswers.size()){
                        final int delta;

                        List<ReviewSummary> clickedAnswersWithNew = new ArrayList();
                        for (ReviewSummary a : clickedAnswers) {
                            clickedAnswersWithNew.add(a);
                        }
                        clickedAnswersWithNew.add(clickedAnswerObject);
                        int result=-1;
                        if (allAnswersCorrect(clickedAnswersWithNew)) {
                            delta = calculateScoreDelta(question.getLastCorrectAttempts(), true);
                            result=1;
                        } else {
                            delta = calculateScoreDelta(question.getLastCorrectAttempts(), false);
                        }

                        listener.recordAnswerScore(question.getQuestionId(), question.getAcceptedId(), delta);
                        listener.setAnswerResult(question.getQuestionId(), question.getAcceptedId(), result);

                        // Stores the delta as the new last correct attempts, so later scoring of
                        // this question builds on it: a correct answer at 0 stores 1, and a later
                        // correct answer then yields 1 + 1 = 2.
                        question.setLastCorrectAttempts(delta);
                    }
                }

                else{
                    // Deferred mode: undoing a tap reports the stored last correct attempts as the
                    // delta and a result of 0.
                    if (isAnswerClicked(clickedAnswerObject)){
                        int delta = question.getLastCorrectAttempts();

                        listener.recordAnswerScore(question.getQuestionId(), question.getAcceptedId(), delta);
                        listener.setAnswerResult(question.getQuestionId(), question.getAcceptedId(), 0);
                    }
                    else if (clickedAnswers.size() + 1 > correctAnswers.size()){

                        // Over-count taps are scored only for single-answer questions, judged by
                        // the newly tapped answer alone since it replaces the old one;
                        // multi-answer questions report nothing here and show the dialog instead.
                        if (correctAnswers.size() == 1){
                            int delta;
                            int result =-1;
                            if (clickedAnswerObject.isCorrect()) {
                                delta = calculateScoreDelta(question.getLastCorrectAttempts(), true);
                                result=1;
                            } else {
                                delta = calculateScoreDelta(question.getLastCorrectAttempts(), false);
                            }

                            listener.recordAnswerScore(question.getQuestionId(), question.getAcceptedId(), delta);
                            listener.setAnswerResult(question.getQuestionId(), question.getAcceptedId(), result);
                        }

                    }
                    else if (clickedAnswers.size() + 1 >= correctAnswers.size()){
                        // Reached only when this tap makes the count exactly equal, because the
                        // greater case was handled above. Unlike instant mode, the last correct
                        // attempts are not written back here, so repeated answers start from the
                        // same value.
                        final int delta;
                        int result=-1;
                        List<ReviewSummary> clickedAnswersWithNew = new ArrayList();
                        for (ReviewSummary a : clickedAnswers) {
                            clickedAnswersWithNew.add(a);
                        }

                        clickedAnswersWithNew.add(clickedAnswerObject);

                        if (allAnswersCorrect(clickedAnswersWithNew)) {
                            delta = calculateScoreDelta(question.getLastCorrectAttempts(), true);

                            result=1;

                        } else {
                            delta = calculateScoreDelta(question.getLastCorrectAttempts(), false);
                        }

                        listener.recordAnswerScore(question.getQuestionId(), question.getAcceptedId(), delta);
                        listener.setAnswerResult(question.getQuestionId(), question.getAcceptedId(), result);
                    }
                }

                // Once the final tap lands in instant mode, every row is disabled so the result
                // cannot be changed.
                if (showResultsInstantly && !isAnswerClicked(clickedAnswerObject) && (clickedAnswers.size() + 1 == correctAnswers.size())) {
                    for (LinearLayout layout : answerViews.values()) {
                        layout.setEnabled(false);
                    }
                }

                // The explanation appears under the same final-tap condition as the disabling
                // above.
                if (showResultsInstantly && !isAnswerClicked(clickedAnswerObject) && (clickedAnswers.size() + 1 == correctAnswers.size())){
                    // show the explanation
                    explanationTextView.setText(question.getExplanation());

                    explanationCardView.setVisibility(View.VISIBLE);
                }

                boolean hasLastClickedAnswerReplaced = false;

                // Swap case for single-answer questions in deferred mode: the one previous entry
                // is dropped and the new answer is added, and the toggle below is skipped so the
                // answer is neither added twice nor removed.
                if (!showResultsInstantly && !isAnswerClicked(clickedAnswerObject) && clickedAnswers.size() + 1 > correctAnswers.size() && correctAnswers.size() == 1)
                {
                    // replace the first clicked
                    clickedAnswers.remove(0);
                    clickedAnswers.add(clickedAnswerObject);

                    // so we don't change the last clicked answer
                    hasLastClickedAnswerReplaced = true;
                }
                // An over-count tap on a multi-answer question only shows the dialog; its square
                // stays empty, so it is not added either.
                else if (!showResultsInstantly && !isAnswerClicked(clickedAnswerObject) && clickedAnswers.size() + 1 > correctAnswers.size())
                    hasLastClickedAnswerReplaced = true;

                // Toggles membership: an already tapped answer is removed, any other is added.
                if (!hasLastClickedAnswerReplaced) {
                    if (isAnswerClicked(clickedAnswerObject)) {
                        clickedAnswers.remove(clickedAnswerObject);
                    } else {
                        clickedAnswers.add(clickedAnswerObject);
                    }
                }

                // Reported after every tap, including taps that only deselect.
                listener.saveClickedAnswers(question.getQuestionId(), question.getAcceptedId(), clickedAnswers);
            }
        };

        LinearLayout answersContainerLinearLayout = (LinearLayout) rootView.findViewById(R.id.answers_container);
        for (int a = 0; a < answersList.size(); a++) {
            ReviewSummary answer = answersList.get(a);
            // Rows are inflated without a parent and added at index -1, which appends them; a
            // divider goes between rows but not after the last one.
            LinearLayout answerLayout = (LinearLayout) inflater.inflate(R.layout.item_answer, null);
            answerViews.put(answer, answerLayout);

            answersContainerLinearLayout.addView(answerLayout,-1);
            if (a != answersList.size() - 1) {
                answersContainerLinearLayout.addView(inflater.inflate(R.layout.item_divider, answersContainerLinearLayout,false));
            }

            TextView answerTextView = (TextView) answerLayout.findViewById(R.id.answer_textview);
            ImageView answerImageView = (ImageView) answerLayout.findViewById(R.id.answer_imageview);

            // A non-empty image is treated as a drawable name and shown as an image with the text
            // hidden; otherwise the answer text is shown.
            if (!TextUtils.isEmpty(answer.getImage())){
                answerImageView.setVisibility(View.VISIBLE);
                answerTextView.setVisibility(View.GONE);
                int resId = getResources().getIdentifier(answer.getImage().toLowerCase(), "drawable", getActivity().getPackageName());
                answerImageView.setImageResource(resId);
            } else {
                answerImageView.setVisibility(View.GONE);
                answerTextView.setVisibility(View.VISIBLE);
                answerTextView.setText(answer.getText());
            }

            answerLayout.setOnClickListener(onclickListener);
        }

        // The explanation views are looked up only in instant mode, and the click handler, the
        // restore code and revealResult touch them only under the same flag.
        if (showResultsInstantly)
        {
            explanationTextView = (TextView) rootView.findViewById(R.id.question_dvsa_explanation_textview);
            explanationCardView = (CardView) rootView.findViewById(R.id.dvsa_explanation_cardview);
        }

        globalScrollView = (ScrollView) rootView.findViewById(R.id.global_scrollview);

        if (showResultsInstantly)
        {
            contentView = getActivity().findViewById(android.R.id.content);

            // Runs once: after the next layout of the content root, its window y is stored in
            // scrollOffset and the listener removes itself.
            contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] location = new int[2];
                    contentView.getLocationInWindow(location);
                    scrollOffset = location[1];

                    contentView.removeOnLayoutChangeListener(this);
                }
            });
        }

        long[] clickedAnswersIds = null;

        // First creation reads the ids passed by newInstance; recreation reads the ids written by
        // onSaveInstanceState. A missing key gives null and skips restoring.
        if (savedInstanceState == null) {
            clickedAnswersIds = getArguments().getLongArray("clicked_answers_ids");
        } else {
            clickedAnswersIds = savedInstanceState.getLongArray("clicked_answers_ids");
        }

        if (clickedAnswersIds != null) {
            // restore the clicked answers from their ids
            for (int b = 0; b < clickedAnswersIds.length; b++) {
                long answerId = clickedAnswersIds[b];
                for (ReviewSummary answer : answersList) {
                    if (answer.getRowId() == answerId) {
                        clickedAnswers.add(answer);
                    }
                }
            }

            if (clickedAnswers.size() > 0) {

                if (showResultsInstantly)
                {

                    // In instant mode a complete set is redrawn in its final state without
                    // animation: ticks on every correct answer, then green or red backgrounds with
                    // white text on the tapped rows and a cross on the wrong ones.
                    if (clickedAnswers.size() == correctAnswers.size()) {

                        for (ReviewSummary correctAnswer : correctAnswers) {
                            ImageView answerImageView = (ImageView) answerViews.get(correctAnswer).findViewById(R.id.answer_square);
                            answerImageView.setImageResource(R.drawable.ic_tick);
                        }

                        for (ReviewSummary clickedAnswer : clickedAnswers) {
                            LinearLayout clickedAnswerLayout = answerViews.get(clickedAnswer);

                            if (clickedAnswer.isCorrect()) {
                                clickedAnswerLayout.setBackgroundColor(greenColor);

                                TextView answerTextView = (TextView) clickedAnswerLayout.findViewById(R.id.answer_textview);
                                answerTextView.setTextColor(Color.WHITE);
                            }
                            else {

                                ImageView answerImageView = (ImageView) answerViews.get(clickedAnswer).findViewById(R.id.answer_square);
                                answerImageView.setImageResource(R.drawable.ic_cross_auxiliary);

                                clickedAnswerLayout.setBackgroundColor(redColor);

                                TextView answerTextView = (TextView) clickedAnswerLayout.findViewById(R.id.answer_textview);
                                answerTextView.setTextColor(Color.WHITE);
                            }
                        }
                    } else {
                        // A partial set only shows the tapped rows in selectedColor.
                        for (ReviewSummary clickedAnswer : clickedAnswers) {
                            LinearLayout clickedAnswerLayout = answerViews.get(clickedAnswer);
                            clickedAnswerLayout.setBackgroundColor(selectedColor);
                        }
                    }

                } else {
                    // Deferred mode restores only the filled squares.
                    for (ReviewSummary answer : clickedAnswers) {
                        ImageView answerImageView = (ImageView) answerViews.get(answer).findViewById(R.id.answer_square);
                        answerImageView.setImageResource(R.drawable.filling_square_vector);
                    }
                }

                // here we make the answers unavailable
                if (showResultsInstantly && clickedAnswers.size() == correctAnswers.size()) {
                    for (LinearLayout layout : answerViews.values()) {
                        layout.setEnabled(false);
                    }
                }

                if (showResultsInstantly && clickedAnswers.size() == correctAnswers.size()){

                    // show the explanation
                    explanationTextView.setText(question.getExplanation());

                    explanationCardView.setVisibility(View.VISIBLE);
                }

            }
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // store the clicked answers as ids
        long[] clickedAnswersIds = new long[clickedAnswers.size()];
        for (int a = 0; a < clickedAnswers.size(); a++) {
            clickedAnswersIds[a] = clickedAnswers.get(a).getRowId();
        }

        // Uses the same key as the argument written by the second newInstance, so onCreateView
        // reads both sources the same way.
        outState.putLongArray("clicked_answers_ids", clickedAnswersIds);
    }

    /**
     * True when any tapped answer is outside the answer key; an empty list gives false.
     */
    private boolean hasIncorrectClicked(){
        for (ReviewSummary clickedAnswer : clickedAnswers){
            if (!clickedAnswer.isCorrect()){
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the dialog that revealResult shows, with the question's explanation and an OK button
     * whose click dismisses it; an OnShowListener applies the accent color to the view returned
     * for BUTTON_POSITIVE.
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
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(getActivity()));
            }
        });

        return dialog;

    }

    /**
     * Loads avd_slow_tick, installs it on av, then starts the drawable read back from av; used for
     * correct rows in the wrong-answer path, where the color animations run 1000 ms.
     */
    public void animateSlowTick(ImageView av){
        AnimatedVectorDrawableCompat unselectedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.avd_slow_tick);
        av.setImageDrawable(unselectedVectorDrawableCompat);

        // Get the animated drawable and start the animation
        AnimatedVectorDrawableCompat animatedVectorDrawableCompat = (AnimatedVectorDrawableCompat)av.getDrawable();
        animatedVectorDrawableCompat.start();
    }

    /**
     * Posted 900 ms after the deferred tap that reaches the required count; the isVisible() check
     * keeps it from firing after the page is gone.
     */
    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if (isVisible()) {
                listener.onQuestionAnswered(question.getQuestionId(), question.getAcceptedId());
            }
        }
    };

    /**
     * Removes a pending finishRunnable from the view's handler so onQuestionAnswered is not sent
     * after an over-count or deselecting tap; the view must be attached, since both getView() and
     * getHandler() are dereferenced.
     */
    public void cancelScheduledFinish(){
        getView().getHandler().removeCallbacks(finishRunnable);
    }


    /**
     * Called from outside to show the explanation. In instant mode, after the final tap, the page
     * scrolls to the explanation card and flashes it; in every other case the explanation opens in
     * a dialog.
     */
    public void revealResult()
    {
        if (showResultsInstantly)
        {
            if (clickedAnswers.size() == correctAnswers.size()) {
                // if the number of correctAnswers and clickedAnswers matches, scrolling and colouring the card

                // calculate the offset by y
                int[] location = new int[2];
                explanationCardView.getLocationInWindow(location);

                // set the target for animation
                final int target = location[1] - scrollOffset + globalScrollView.getScrollY();

                // Posted, so the scroll runs on a later pass of the message loop rather than
                // inside the caller.
                globalScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        globalScrollView.smoothScrollTo(globalScrollView.getScrollX(), target);
                    }
                });

                // Five evenly spaced keyframes over 1000 ms: the card keeps its color for 250 ms,
                // fades to the highlight color, holds it for 250 ms, then fades back.
                ObjectAnimator.ofObject(explanationCardView, "backgroundColor", new ArgbEvaluator(),
                        backgroundColor, backgroundColor, Color.parseColor("#ffee58"), Color.parseColor("#ffee58"), backgroundColor)
                        .setDuration(1000).start();

            } else {
                AlertDialog alertDialog = createExplanationDialog();
                alertDialog.show();
            }
        } else {
            AlertDialog alertDialog = createExplanationDialog();
            alertDialog.show();
        }
    }

    // returns the view that corresponds to a correct answer
    public View findCorrectAnswerView(){
        // HashMap order is unspecified, so with several correct answers any one of them may be
        // returned; a question with none throws.
        for (Map.Entry<ReviewSummary, LinearLayout> entry : answerViews.entrySet()) {
            if (entry.getKey().isCorrect()) {
                return entry.getValue();
            }
        }
        throw new RuntimeException("No correct answer");
    }

    /**
     * Same pattern as animateSlowTick with avd_filling_square; marks a tapped row in deferred
     * mode.
     */
    public void animateFillingSquare(ImageView av){
        AnimatedVectorDrawableCompat unselectedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.avd_filling_square);
        av.setImageDrawable(unselectedVectorDrawableCompat);

        // Get the animated drawable and start the animation
        AnimatedVectorDrawableCompat animatedVectorDrawableCompat = (AnimatedVectorDrawableCompat)av.getDrawable();
        animatedVectorDrawableCompat.start();
    }

    /**
     * Starts the loaded avd_tick drawable directly instead of reading it back from av.
     */
    public void animateTick(ImageView av){
        AnimatedVectorDrawableCompat tickVectorDrawableCompat = AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.avd_tick);
        av.setImageDrawable(tickVectorDrawableCompat);
        tickVectorDrawableCompat.start();
    }

    /**
     * No clicked ids are stored, so getLongArray returns null in onCreateView and nothing is
     * restored.
     */
    public static QuestionFragment newInstance(Question question, boolean showResultsInstantly) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("question_arg", question);
        arguments.putBoolean("show_results_instantly",showResultsInstantly);

        QuestionFragment fragment = new QuestionFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Shown for deferred multi-answer questions when a tap would exceed n selections; its text
     * includes n and R.string.deselect_some_answers, and it uses the same OK button and accent
     * color handling as createExplanationDialog.
     */
    private AlertDialog createSelectCountDialog(int n) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select "+n+" answers");
        builder.setMessage(R.string.deselect_some_answers);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(getActivity()));
            }
        });

        return dialog;
    }

    /**
     * Copies the id list into a long[] for the bundle; a null list stores a null array, which
     * onCreateView treats as nothing to restore. A null element in the list would throw while
     * unboxing.
     */
    public static QuestionFragment newInstance(Question question, List<Long> clickedAnswersIds, boolean showResultsInstantly) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("question_arg", question);

        long[] transferredIds = null;

        if (clickedAnswersIds != null) {
            transferredIds = new long[clickedAnswersIds.size()];
            for (int a = 0; a < clickedAnswersIds.size(); a++) {
                transferredIds[a] = clickedAnswersIds.get(a);
            }
        }

        arguments.putLongArray("clicked_answers_ids", transferredIds);
        arguments.putBoolean("show_results_instantly",showResultsInstantly);

        QuestionFragment fragment = new QuestionFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Draws the cross in two strokes: the first starts at once, and the second replaces it after
     * 350 ms if the fragment is still visible.
     */
    public void animateCross(final ImageView av) {
        {
            // First, draw the first line of the cross
            AnimatedVectorDrawableCompat unselectedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.avd_cross_first_line);
            av.setImageDrawable(unselectedVectorDrawableCompat);

            // Get the animated drawable and start the animation.
            AnimatedVectorDrawableCompat animatedVectorDrawableCompat = (AnimatedVectorDrawableCompat)av.getDrawable();
            animatedVectorDrawableCompat.start();
        }

        // Wait until the animation has finished
        av.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isVisible())
                {
                    // Then draw the second line of the cross
                    AnimatedVectorDrawableCompat selectedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.avd_cross_second_line);
                    av.setImageDrawable(selectedVectorDrawableCompat);
                    selectedVectorDrawableCompat.start();
                }
            }
        }, 350);
    }

    /**
     * labeledLayout exists only after onCreateView, so calls made before then are ignored.
     */
    public void setLabelVisible(boolean visible){
        if (labeledLayout != null) {
            labeledLayout.setLabelVisible(visible);
        }
    }

    /**
     * Membership is tested with equals(), the same test clickedAnswers.remove uses when a tap is
     * undone.
     */
    private boolean isAnswerClicked(ReviewSummary answerReview){
        for (ReviewSummary clickedAnswerReview : clickedAnswers){
            if (clickedAnswerReview.equals(answerReview)){
                return true;
            }
        }
        return false;
    }

    /**
     * An empty list counts as all correct.
     */
    private boolean allAnswersCorrect(List<ReviewSummary> answersSublist)
    {
        for (ReviewSummary answerObject : answersSublist)
        {
            if (!answerObject.isCorrect())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Scrolls so that the row returned by findCorrectAnswerView sits at the content top, then runs
     * callback 150 ms after the smooth scroll starts.
     */
    public void scrollToCorrectAnswer (final Runnable callback){

        // If globalScrollView is still null, a log line goes to crash reporting when the
        // app_settings preference allows it (on by default), and the view is looked up again from
        // getView().
        if (globalScrollView == null){
            boolean crashReportsEnabledCurrentValue = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("crash_reports_enabled_current_value", true);
            if (crashReportsEnabledCurrentValue) {

                Crashlytics.log("scrollToCorrectAnswer: globalScrollView == null");
            }
            globalScrollView = (ScrollView)getView().findViewById(R.id.global_scrollview);
        }

        // calculate the offset by y
        View correctAnswerView = findCorrectAnswerView();
        int[] location = new int[2];
        // scrollOffset is set only in instant mode, so in deferred mode the target is simply the
        // row's window y plus the current scroll.
        correctAnswerView.getLocationInWindow(location);

        // set the target for animation
        final int target = location[1] - scrollOffset + globalScrollView.getScrollY();

        globalScrollView.post(new Runnable() {
            @Override
            public void run() {
                globalScrollView.smoothScrollTo(globalScrollView.getScrollX(), target);

                globalScrollView.postDelayed(callback, 150);
            }
        });
    }

    /**
     * Score change for one answered question, based on its stored last correct attempts. Correct:
     * 1, plus the attempts when they are at least 0, so 2 gives 3 and -1 gives 1. Incorrect: -1
     * when the attempts are above 0, else attempts - 1, so 2 gives -1, 0 gives -1 and -2 gives -3.
     */
    public static int calculateScoreDelta(int lastCorrectAttempts, boolean isCorrect){
        int delta;
        if (isCorrect){
            // one point, plus the current last correct attempts if not negative
            delta = 1;

            if (lastCorrectAttempts >= 0){
                delta += lastCorrectAttempts;
            }
        } else {
            delta = lastCorrectAttempts > 0 ? -1 : lastCorrectAttempts - 1;
        }
        return delta;
    }

}
