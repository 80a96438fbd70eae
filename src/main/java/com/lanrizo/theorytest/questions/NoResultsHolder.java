/*
 * Wraps the row shown when the current filter matches no questions; it exposes no fields, so an
 * adapter has nothing to bind.
 */
package com.lanrizo.theorytest.questions;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.pcv.full.R;

public class NoResultsHolder extends RecyclerView.ViewHolder {

    public NoResultsHolder(View itemView) {
        super(itemView);
        final TextView noResultsText = (TextView) itemView.findViewById(R.id.no_results_for_current_filter_textview);
    }

}
