package com.lanrizo.theorytest.questions;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.auxiliary.label.LabeledRelativeLayout;
import com.lanrizo.theorytest.pcv.full.R;

/**
 * Holds the views of one reviewed question row: flag label, result tick or cross, question text and
 * optional image. They are looked up once here and reused on every bind.
 */
public class RevisedQuestionViewHolder extends RecyclerView.ViewHolder {
    public LabeledRelativeLayout labeledLayout;
    public ImageView resultSquare;
    public TextView contentText;
    public ImageView questionImage;

    public RevisedQuestionViewHolder(View itemView) {
        super(itemView);
        labeledLayout = (LabeledRelativeLayout) itemView.findViewById(R.id.labeledrelativelayout);
        questionImage = (ImageView) itemView.findViewById(R.id.question_imageview);
        contentText = (TextView) itemView.findViewById(R.id.question_content_textview);
        resultSquare = (ImageView) itemView.findViewById(R.id.result_square);
    }
}
