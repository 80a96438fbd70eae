/*
 * Looks up, once per inflated results-chart row, the views the review list's header fills: a
 * percentage text, a ring progress bar, a pass/fail text, an answered-count text and a pass-mark
 * view, so each bind can set them without searching the layout again.
 */
package com.lanrizo.theorytest.questions;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.pcv.full.R;

public class ResultsChartViewHolder extends RecyclerView.ViewHolder {
    public TextView percentText;
    public ProgressBar ringProgress;
    public TextView passFailText;
    public TextView answeredText;
    public PassMarkView passMarkView;

    public ResultsChartViewHolder(View itemView) {
        super(itemView);
        percentText = (TextView) itemView.findViewById(R.id.percent_of_correct_answers_textview);
        ringProgress = (ProgressBar) itemView.findViewById(R.id.ring_progressbar);
        passFailText = (TextView) itemView.findViewById(R.id.passed_failed_textview);
        answeredText = (TextView) itemView.findViewById(R.id.you_have_answered_textview);
        passMarkView = (PassMarkView) itemView.findViewById(R.id.pass_mark_view);
    }
}
