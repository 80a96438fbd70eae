package com.lanrizo.theorytest.questions;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable summary row. The parcel field order must match exactly between writeToParcel and the
 * Parcel constructor.
 */
public class ReviewSummary implements Parcelable {

    private long rowId;
    private String title;
    private String subtitle;
    private String body;
    private boolean selected;

    public ReviewSummary(long rowId, String title, String subtitle, String body, boolean selected) {
        // Immediately replaced by the rowId argument, so -1 never survives construction.
        this.rowId = -1;
        this.rowId = rowId;
        this.title = title;
        this.subtitle = subtitle;
        this.body = body;
        this.selected = selected;
    }

    private ReviewSummary(Parcel in) {
        rowId = in.readLong();
        title = in.readString();
        subtitle = in.readString();
        body = in.readString();
        // The boolean is carried as one byte, where any nonzero value reads as true.
        selected = in.readByte() != 0;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public long getRowId() {
        return rowId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order (long, three strings, byte) must mirror the Parcel constructor, or fields
        // shift on read.
        dest.writeLong(rowId);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(body);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Creator<ReviewSummary> CREATOR = new Creator<ReviewSummary>() {
        @Override
        public ReviewSummary createFromParcel(Parcel in) {
            return new ReviewSummary(in);
        }

        @Override
        public ReviewSummary[] newArray(int size) {
            return new ReviewSummary[size];
        }
    };

}
