/*
 * Holds the feedback prompt view of one row so PracticeAdapter can attach its close and submit
 * callbacks.
 */
package com.lanrizo.theorytest.practice;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.pcv.full.R;

/**
 * View holder for prompt for requesting user's feedback
 */
public class RequestForFeedbackViewHolder extends RecyclerView.ViewHolder {
    public RequestForFeedbackView feedbackView;

    public RequestForFeedbackViewHolder(View itemView) {
        super(itemView);

        // Expects the item layout to contain this view id.
        feedbackView = (RequestForFeedbackView) itemView.findViewById(R.id.request_for_feedback);
    }
}
