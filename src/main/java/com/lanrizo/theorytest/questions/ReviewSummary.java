/*
 * Carries one reviewed question across a Parcel: row id, image, text, accepted id and whether the
 * answer was correct, with getters for all but the accepted id.
 */
package com.lanrizo.theorytest.questions;

import android.os.Parcel;
import android.os.Parcelable;

public class ReviewSummary implements Parcelable {

    private long rowId;
    private String image;
    private String text;
    private String acceptedId;
    private boolean correct;

    public ReviewSummary(long rowId, String image, String text, String acceptedId, boolean correct) {
        this.rowId = -1;
        this.rowId = rowId;
        this.image = image;
        this.text = text;
        this.acceptedId = acceptedId;
        this.correct = correct;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field.
     */
    private ReviewSummary(Parcel in) {
        rowId = in.readLong();
        image = in.readString();
        text = in.readString();
        acceptedId = in.readString();
        // The boolean travels as a byte, 1 for true and 0 for false.
        correct = in.readByte() != 0;
    }

    public String getText() {
        return text;
    }

    public long getRowId() {
        return rowId;
    }

    public String getImage() {
        return image;
    }

    public boolean isCorrect() {
        return correct;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeString(image);
        dest.writeString(text);
        dest.writeString(acceptedId);
        dest.writeByte((byte) (correct ? 1 : 0));
    }

    /**
     * Parcelable requires this static CREATOR for the framework to rebuild instances and arrays.
     */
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
