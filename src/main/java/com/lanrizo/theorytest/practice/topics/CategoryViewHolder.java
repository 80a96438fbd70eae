/*
 * Keeps the name text and icon views of one category row, found once when the holder is created,
 * so an adapter can fill them on each bind without searching the layout again.
 */
package com.lanrizo.theorytest.practice.topics;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.pcv.full.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder {

    public TextView groupName;
    public ImageView groupIcon;

    public CategoryViewHolder(View itemView) {
        super(itemView);

        groupName = (TextView) itemView.findViewById(R.id.group_name_textview);
        groupIcon = (ImageView) itemView.findViewById(R.id.group_icon_imageview);

        ImageView categoryIsLocked = itemView.findViewById(R.id.category_is_locked_imageview);
    }

}
