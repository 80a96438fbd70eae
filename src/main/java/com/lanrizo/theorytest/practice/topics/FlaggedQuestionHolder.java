/*
 * Finds the views of the flagged-questions row once per inflated layout and exposes the outer
 * layout, icon frame and number text as fields that an adapter styles and fills on each bind.
 */
package com.lanrizo.theorytest.practice.topics;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.pcv.full.R;

public class FlaggedQuestionHolder extends RecyclerView.ViewHolder {

    public LinearLayout outerLayout;
    public FrameLayout iconFrame;
    public TextView numberText;

    public FlaggedQuestionHolder(View itemView) {
        super(itemView);

        // Each cast requires the view with that id to be of that widget type, or creating the
        // holder throws ClassCastException.
        outerLayout = (LinearLayout) itemView.findViewById(R.id.flagged_questions_outer_layout);
        TextView nameText = (TextView) itemView.findViewById(R.id.flagged_questions_name_textview);
        ImageView iconImage = (ImageView) itemView.findViewById(R.id.flagged_questions_icon_imageview);
        iconFrame = (FrameLayout) itemView.findViewById(R.id.flagged_questions_icon_framelayout);
        numberText = (TextView) itemView.findViewById(R.id.flagged_questions_number_textview);
    }

}
