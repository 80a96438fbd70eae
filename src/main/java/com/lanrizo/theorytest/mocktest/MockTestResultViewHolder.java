/*
 * Holds the four views of one mock-test result row. The constructor looks them up by id once, so
 * the adapter can fill a row on each bind without searching again.
 */
package com.lanrizo.theorytest.mocktest;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.pcv.full.R;

public class MockTestResultViewHolder extends RecyclerView.ViewHolder {

    public TextView dateTextView;
    public TextView timeSpentTextView;
    public ProgressBar progressBar;
    public TextView progressTextView;

    public MockTestResultViewHolder(View itemView) {
        super(itemView);
        // The item layout must contain all four ids; a missing one leaves its field null.
        dateTextView = itemView.findViewById(R.id.date_textview);
        timeSpentTextView = itemView.findViewById(R.id.time_spent_textview);
        progressBar = itemView.findViewById(R.id.ring_progressbar);
        progressTextView = itemView.findViewById(R.id.progress_textview);
    }

}
