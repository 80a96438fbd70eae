/*
 * Holds a case-study row's views (a title, a selection indicator and five star images), looked up
 * once when the row is created so binding code can reach them without searching again.
 */
package com.lanrizo.theorytest.case_studies;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.pcv.full.R;

public class CaseStudyRatingViewHolder extends RecyclerView.ViewHolder {
    public TextView titleTextView;
    public View selectIndicator;
    public ImageView star1;
    public ImageView star2;
    public ImageView star3;
    public ImageView star4;
    public ImageView star5;



    /**
     * The row layout must contain all seven ids; findViewById returns null for any that is absent.
     */
    public CaseStudyRatingViewHolder(View itemView) {
        super(itemView);
        selectIndicator = itemView.findViewById(R.id.select_indicator);
        titleTextView = itemView.findViewById(R.id.case_study_title_textview);
        star1 = itemView.findViewById(R.id.star_1);
        star2 = itemView.findViewById(R.id.star_2);
        star3 = itemView.findViewById(R.id.star_3);
        star4 = itemView.findViewById(R.id.star_4);
        star5 = itemView.findViewById(R.id.star_5);
    }
}
