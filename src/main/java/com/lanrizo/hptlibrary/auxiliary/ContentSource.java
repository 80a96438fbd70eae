/*
 * Parcelable type that holds no state: its Parcel methods write and read nothing, getUri and
 * openAsset return null, and init does nothing. AppUtils calls init when the user accepts the
 * rating prompt.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ContentSource implements Parcelable {
    public ContentSource() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    }

    private ContentSource(Parcel in) {
    }

    /**
     * createFromParcel ignores the parcel because writeToParcel writes no fields.
     */
    public static final Creator<ContentSource> CREATOR = new Creator<ContentSource>() {
        @Override
        public ContentSource createFromParcel(Parcel in) {
            return new ContentSource(in);
        }

        @Override
        public ContentSource[] newArray(int size) {
            return new ContentSource[size];
        }
    };

    public Uri getUri(Context context, String path) {
        return null;
    }

    public AssetFileDescriptor openAsset(Context context, String path) {
        return null;
    }

    public void init(Context context) {

    }
}
