/*
 * Holds the three child views of one answer row, looked up once by id so callers can reuse them.
 */
package com.lanrizo.theorytest.auxiliary.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrizo.theorytest.pcv.full.R;

public class AnswerViewHolder {
    public ImageView squareView;
    public ImageView imageView;
    public TextView textView;

    /**
     * Each field is null if answerView lacks the matching id.
     */
    public AnswerViewHolder(View answerView)
    {
        squareView = (ImageView) answerView.findViewById(R.id.answer_square);
        imageView = (ImageView) answerView.findViewById(R.id.answer_imageview);
        textView = (TextView) answerView.findViewById(R.id.answer_textview);
    }
}
