/*
 * Holds the title view of a case-study row, looked up once per row so binding code can set text
 * without repeated searches.
 */
package com.lanrizo.theorytest.case_studies;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.pcv.full.R;

public class CaseStudyViewHolder extends RecyclerView.ViewHolder {
    public TextView titleTextView;

    public CaseStudyViewHolder(View itemView) {
        super(itemView);
        titleTextView = itemView.findViewById(R.id.case_study_title_textview);
    }
}
