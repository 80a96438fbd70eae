/*
 * Holds a list row's title TextView, looked up once from the item view so binding needs no
 * repeated search.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;

public class TitleViewHolder extends RecyclerView.ViewHolder {
    public TextView title;

    public TitleViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(ViewIds.title_textview);
    }
}
