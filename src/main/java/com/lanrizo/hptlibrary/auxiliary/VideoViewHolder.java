/*
 * Caches the views of one video list row so adapter binding can update them without repeated
 * lookups: a thumbnail, a number label, five star images, an overlay, a lock image and a progress
 * ring. Each field is null if the inflated layout lacks that id.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;

public class VideoViewHolder extends RecyclerView.ViewHolder {
    public ImageView thumbnail;
    public TextView numberLabel;
    public ImageView star1, star2, star3, star4, star5;
    public View overlay;
    public ImageView lockImage;
    public ProgressBar progressRing;

    public VideoViewHolder(View itemView) {
        super(itemView);

        itemView.findViewById(ViewIds.root_view);
        thumbnail = itemView.findViewById(ViewIds.video_thumbnail_imageview);
        numberLabel = itemView.findViewById(ViewIds.video_number_textview);
        star1 = itemView.findViewById(ViewIds.star_1);
        star2 = itemView.findViewById(ViewIds.star_2);
        star3 = itemView.findViewById(ViewIds.star_3);
        star4 = itemView.findViewById(ViewIds.star_4);
        star5 = itemView.findViewById(ViewIds.star_5);
        overlay = itemView.findViewById(ViewIds.transparent_view_with_alpha);
        lockImage = itemView.findViewById(ViewIds.lock_imageview);
        progressRing = itemView.findViewById(ViewIds.ring_progressbar);
    }
}
