/*
 * Immutable record of a video's id, title, thumbnail name, frame rate, size, length, user score
 * and locked flag. It is built either directly or by CREATOR from a Parcel filled by
 * writeToParcel.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Video list entry that can be passed between components as a Parcelable; width and height have
 * no getters.
 */
public class Video implements Parcelable {
    private int videoId, width, height, userScore;
    private String title, thumbnailName;
    private float fps;
    private double videoLength;
    private boolean locked;

    public Video(int videoId, String title, String thumbnailName, float fps, int width, int height, double videoLength, int userScore, boolean locked) {
        this.videoId = videoId;
        this.title = title;
        this.thumbnailName = thumbnailName;
        this.fps = fps;
        this.width = width;
        this.height = height;
        this.videoLength = videoLength;
        this.userScore = userScore;
        this.locked = locked;
    }

    /**
     * Field order here must match writeToParcel exactly: int id, two strings, float fps, int width
     * and height, double length, int score, then one byte for locked.
     */
    private Video(Parcel in) {
        videoId = in.readInt();
        title = in.readString();
        thumbnailName = in.readString();
        fps = in.readFloat();
        width = in.readInt();
        height = in.readInt();
        videoLength = in.readDouble();
        userScore = in.readInt();
        // Any nonzero byte reads as locked, while writeToParcel writes only 1 or 0.
        locked = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(videoId);
        // writeString accepts null, so a null title or thumbnail name survives the round trip as
        // null.
        dest.writeString(title);
        dest.writeString(thumbnailName);
        dest.writeFloat(fps);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeDouble(videoLength);
        dest.writeInt(userScore);
        dest.writeByte((byte) (locked ? 1 : 0));
    }

    /**
     * Android looks up this static CREATOR field to rebuild Video instances and arrays from a
     * Parcel.
     */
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

    public float getFps() {
        return fps;
    }

    public int getVideoId() {
        return videoId;
    }

    public String getThumbnailName() {
        return thumbnailName;
    }

    public double getVideoLength() {
        return videoLength;
    }

    public String getTitle() {
        return title;
    }

    public int getUserScore() {
        return userScore;
    }

    public boolean isLocked() {
        return locked;
    }
}
