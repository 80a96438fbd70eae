/*
 * A RecyclerView holder for review rows that keeps only the row view, caching no child views.
 */
package com.lanrizo.theorytest.questions;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ReviewViewHolder extends RecyclerView.ViewHolder {

    public ReviewViewHolder(View itemView) {
        super(itemView);
    }

}
