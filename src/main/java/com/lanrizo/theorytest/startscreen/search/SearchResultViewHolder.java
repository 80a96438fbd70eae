/*
 * Caches the views of one search-result row so the adapter can fill them on each bind without
 * repeated lookups. Each field is found once in the constructor from the row's layout and left
 * public for the adapter to set directly.
 */
package com.lanrizo.theorytest.startscreen.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.auxiliary.label.LabeledRelativeLayout;
import com.lanrizo.theorytest.pcv.full.R;

public class SearchResultViewHolder extends RecyclerView.ViewHolder {
    public TextView categoryTitleView;
    public ImageView questionImageView;
    public TextView questionContentView;
    public TextView answersContentView;
    public LabeledRelativeLayout labeledLayout;
    /**
     * Separates rows; the adapter hides it on the last item.
     */
    public View divider;

    public SearchResultViewHolder(View itemView) {
        super(itemView);
        this.categoryTitleView = itemView.findViewById(R.id.category_title_textview);
        this.questionImageView = itemView.findViewById(R.id.question_imageview);
        this.questionContentView = itemView.findViewById(R.id.question_content_textview);
        this.answersContentView = itemView.findViewById(R.id.answers_content_textview);
        this.labeledLayout = itemView.findViewById(R.id.labeledrelativelayout);
        this.divider = itemView.findViewById(R.id.search_divider);
    }
}
