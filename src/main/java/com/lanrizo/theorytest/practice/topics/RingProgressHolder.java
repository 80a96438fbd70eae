/*
 * Holds the views of a category row whose progress is drawn as a ProgressBar ring beside a label,
 * plus the name, icon and icon frame, all found once when the holder is built.
 */
package com.lanrizo.theorytest.practice.topics;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.pcv.full.R;

public class RingProgressHolder extends RecyclerView.ViewHolder {

    public TextView groupName;
    public ImageView groupIcon;
    public FrameLayout groupIconFrame;
    public ProgressBar ringProgress;
    public TextView progressText;

    public RingProgressHolder(View itemView) {
        super(itemView);

        groupName = (TextView) itemView.findViewById(R.id.group_name_textview);
        groupIcon = (ImageView) itemView.findViewById(R.id.group_icon_imageview);
        groupIconFrame = (FrameLayout) itemView.findViewById(R.id.group_icon_framelayout);
        // A missing id makes findViewById return null, leaving the field null for the adapter.
        ringProgress = (ProgressBar) itemView.findViewById(R.id.ring_progressbar);
        progressText = (TextView) itemView.findViewById(R.id.progress_textview);
    }

}
