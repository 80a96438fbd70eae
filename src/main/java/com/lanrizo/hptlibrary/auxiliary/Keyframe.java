/*
 * One point of an animation timeline, holding an id, a position, a scale and a time, passed
 * between components as a Parcelable. RedCircleView reads time as seconds, position as fractions
 * of the view's width and height, and scale as a fraction of the width.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.os.Parcel;
import android.os.Parcelable;

public class Keyframe implements Parcelable {
    public int id;
    public double positionX, positionY;
    public double scale;
    public double time;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeDouble(positionX);
        dest.writeDouble(positionY);
        dest.writeDouble(scale);
        dest.writeDouble(time);
    }

    public static final Creator<Keyframe> CREATOR = new Creator<Keyframe>() {
        public Keyframe createFromParcel(Parcel in) {
            return new Keyframe(in);
        }

        public Keyframe[] newArray(int size) {
            return new Keyframe[size];
        }
    };

    public Keyframe(int id, double positionX, double positionY, double scale, double time) {
        this.id = id;
        this.positionX = positionX;
        this.positionY = positionY;
        this.scale = scale;
        this.time = time;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value.
     */
    private Keyframe(Parcel in) {
        id = in.readInt();
        positionX = in.readDouble();
        positionY = in.readDouble();
        scale = in.readDouble();
        time = in.readDouble();
    }
}
