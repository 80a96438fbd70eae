package com.lanrizo.hptlibrary.auxiliary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Video list entry that can be passed between components as a Parcelable; duration and count have
 * no getters.
 */
public class Video implements Parcelable {
    private int videoId, duration, count, index;
    private String title, description;
    private float rating;
    private double progress;
    private boolean locked;

    public Video(int videoId, String title, String description, float rating, int duration, int count, double progress, int index, boolean locked) {
        this.videoId = videoId;
        this.title = title;
        this.description = description;
        this.rating = rating;
        this.duration = duration;
        this.count = count;
        this.progress = progress;
        this.index = index;
        this.locked = locked;
    }

    /**
     * Read order must match writeToParcel exactly, or fields shift and get wrong values.
     */
    private Video(Parcel in) {
        videoId = in.readInt();
        title = in.readString();
        description = in.readString();
        rating = in.readFloat();
        duration = in.readInt();
        count = in.readInt();
        progress = in.readDouble();
        index = in.readInt();
        // The boolean travels as one byte: 1 for locked, 0 otherwise, and any non-zero byte reads
        // back as true.
        locked = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(videoId);
        // writeString accepts null, so a null title or description survives the round trip as
        // null.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeFloat(rating);
        dest.writeInt(duration);
        dest.writeInt(count);
        dest.writeDouble(progress);
        dest.writeInt(index);
        dest.writeByte((byte) (locked ? 1 : 0));
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    public float getRating() {
        return rating;
    }

    public int getVideoId() {
        return videoId;
    }

    public String getDescription() {
        return description;
    }

    public double getProgress() {
        return progress;
    }

    public String getTitle() {
        return title;
    }

    public int getIndex() {
        return index;
    }

    public boolean isLocked() {
        return locked;
    }
}
