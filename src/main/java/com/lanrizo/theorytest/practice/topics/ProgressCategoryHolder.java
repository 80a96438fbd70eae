/*
 * Caches the views of a category row that shows progress, namely name, icon, icon frame, an
 * ExpandingCircleView and a progress label, so an adapter sets them per bind without further
 * lookups.
 */
package com.lanrizo.theorytest.practice.topics;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.auxiliary.ExpandingCircleView;
import com.lanrizo.theorytest.pcv.full.R;

public class ProgressCategoryHolder extends RecyclerView.ViewHolder {

    public TextView groupName;
    public ImageView groupIcon;
    public FrameLayout groupIconFrame;
    public ExpandingCircleView progressCircle;
    public TextView progressText;

    public ProgressCategoryHolder(View itemView) {
        super(itemView);

        groupName = (TextView) itemView.findViewById(R.id.group_name_textview);
        groupIcon = (ImageView) itemView.findViewById(R.id.group_icon_imageview);
        groupIconFrame = (FrameLayout) itemView.findViewById(R.id.group_icon_framelayout);
        // The row layout must define this id as an ExpandingCircleView, since the cast fails for
        // any other view type.
        progressCircle = (ExpandingCircleView) itemView.findViewById(R.id.expanding_circle);
        progressText = (TextView) itemView.findViewById(R.id.progress_textview);
    }

}
