/*
 * Shows a two-button prompt that leads the user through a feedback flow whose position is held in
 * step. It first asks for an opinion, then asks for a store rating after a confirmation, or asks
 * for feedback after a negation. setupViews inflates the layout and wires both buttons, and
 * bindTexts sets the three texts for the current step after every change. The host learns of
 * outcomes only through the optional FeedbackProvider and CloseListener, which are null-checked
 * before each use; the view never removes itself.
 */
package com.lanrizo.theorytest.practice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.startscreen.MainActivity;

public class RequestForFeedbackView extends LinearLayout {

    /**
     * Called when the user confirms in step 3, before the close listener.
     */
    public interface FeedbackProvider {
        void onFeedbackSubmitted();
    }

    /**
     * Called whenever the flow ends, whichever button ended it.
     */
    public interface CloseListener {
        void onClose();
    }

    // 1: asking for an opinion, 2: asking to rate, 3: asking for feedback
    private int step = 1;

    private TextView questionText;
    private TextView confirmText;
    private TextView negateText;

    private FeedbackProvider feedbackProvider;
    private CloseListener closeListener;

    /**
     * All three constructors run setupViews, so the view is built the same way from code or from
     * XML.
     */
    public RequestForFeedbackView(Context context) {
        super(context);
        setupViews(context);
    }

    public RequestForFeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public RequestForFeedbackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    public void setFeedbackProvider(FeedbackProvider feedbackProvider) {
        this.feedbackProvider = feedbackProvider;
    }

    public void setOnRequestCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    private void setupViews(final Context context) {
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(AppUtils.getAttributeColor(context, R.attr.mainBackground));
        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the header's views are added straight into this LinearLayout.
        inflater.inflate(R.layout.header_request_for_feedback, this, true);

        questionText = findViewById(R.id.question_textview);
        negateText = findViewById(R.id.negate_textview);
        confirmText = findViewById(R.id.confirm_textview);
        confirmText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirm moves step 1 to step 2, opens a store in step 2, and submits feedback in
                // step 3. Steps 2 and 3 end the flow with onClose.
                switch (step) {
                    case 1:
                        step = 2;
                        bindTexts(context);
                        break;

                    case 2:
                        // The store opened depends on the device, and bindTexts makes the same
                        // choice for the question text.
                        if(MainActivity.isAmazonDevice(context)) {
                            AppUtils.openAmazonStore(context);
                        } else {
                            AppUtils.openGooglePlay(context);
                        }

                        SharedPreferences prefs =
                                context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                        boolean analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value",
                                true);
                        // The rating event is sent only when the analytics preference, which
                        // defaults to on, is true.
                        if (analyticsEnabled) {
                            Answers.getInstance().logCustom(new CustomEvent("Rating")
                                    .putCustomAttribute("Platform", "Google Play")
                                    .putCustomAttribute("Incentivized", "NO")
                                    .putCustomAttribute("Integrated prompt", "NO"));
                        }

                        if(closeListener != null) {
                            closeListener.onClose();
                        }
                        break;

                    case 3:
                        if(feedbackProvider != null) {
                            feedbackProvider.onFeedbackSubmitted();
                        }
                        if(closeListener != null) {
                            closeListener.onClose();
                        }
                }
            }
        });

        negateText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Negate moves step 1 to step 3. In steps 2 and 3 it only closes, so declining
                // never opens a store or submits feedback.
                switch (step) {
                    case 1:
                        step = 3;
                        bindTexts(context);
                        break;

                    case 2:
                        if(closeListener != null) {
                            closeListener.onClose();
                        }
                        break;

                    case 3:
                        if(closeListener != null) {
                            closeListener.onClose();
                        }
                }
            }
        });

        // Shows the step 1 texts as soon as the view is built.
        bindTexts(context);
    }

    /**
     * Reads step, so step must be updated before this is called. A step outside 1 to 3 leaves the
     * texts unchanged.
     */
    private void bindTexts(Context context) {
        switch (step) {
            case 1:
                questionText.setText(R.string.asking_for_opinion_question);
                negateText.setText(R.string.asking_for_opinion_negation);
                confirmText.setText(R.string.asking_for_opinion_confirmation);
                break;

            case 2:
                if(MainActivity.isAmazonDevice(context)) {
                    questionText.setText(R.string.asking_to_rate_on_amazon_question);
                } else {
                    questionText.setText(R.string.asking_to_rate_on_google_play_question);
                }
                negateText.setText(R.string.asking_to_rate_negation);
                confirmText.setText(R.string.asking_to_rate_confirmation);
                break;

            case 3:
                questionText.setText(R.string.asking_to_give_feedback_question);
                negateText.setText(R.string.asking_to_give_feedback_negation);
                confirmText.setText(R.string.asking_to_give_feedback_confirmation);
                break;
        }
    }
}
