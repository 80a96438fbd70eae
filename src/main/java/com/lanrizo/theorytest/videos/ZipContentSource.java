/*
 * Supplies video assets from the downloaded zip files. init opens the full unlock through
 * UnlockRewards, and openAsset lazily opens a VideoZipFile over the combined and/or extra zip,
 * based on the prepared flags that HptFragmentFactory's check writes to "app_settings". getUri
 * builds a content URI under APEZProvider's authority. The object is Parcelable but carries no
 * state, so an instance rebuilt from a parcel opens its zips again on first use.
 */
package com.lanrizo.theorytest.videos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanrizo.hptlibrary.auxiliary.ContentSource;
import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.hpt.zipfile.APEZProvider;
import com.lanrizo.theorytest.hpt.zipfile.VideoZipFile;
import com.lanrizo.theorytest.startscreen.f.UnlockRewards;

import java.io.IOException;

public class ZipContentSource extends ContentSource {

    /**
     * Built on the first successful openAsset and reused afterwards; the prepared flags are not
     * read again once it is set.
     */
    private VideoZipFile zipVideoFile = null;

    @Override
    public void init(Context context) {
        UnlockRewards.openFullUnlock(
            context,
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        );
    }

    @Override
    public AssetFileDescriptor openAsset(Context context, String assetName) {

        if (zipVideoFile == null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(
                    "app_settings",
                    Context.MODE_PRIVATE
                );

                // Both flags default to false, so before the download check has saved them no zip
                // is opened.
                boolean isCombinedZipFileReady = prefs.getBoolean("all_prepared", false);
                boolean isExtraCgiZipFileReady = prefs.getBoolean("cgi_extra_prepared", false);

                if (isCombinedZipFileReady) {
                    String videoFilePath = AppUtils.getCombinedZipPath(context);
                    zipVideoFile = new VideoZipFile(videoFilePath);
                }

                if (isExtraCgiZipFileReady) {
                    String extraCgiVideosPath = AppUtils.getExtraVideosZipPath(context);
                    // If only the extra zip is ready it becomes the sole file; otherwise it is
                    // added to the combined zip's VideoZipFile.
                    if (zipVideoFile == null) {
                        zipVideoFile = new VideoZipFile(extraCgiVideosPath);
                    }
                    else {
                        zipVideoFile.addZipFile(extraCgiVideosPath);
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                // reported as a missing asset, like the base ContentSource's null
                return null;
            }
        }

        // Every asset name gets ".mp4" appended, so callers pass bare names. If neither zip is
        // marked ready, zipVideoFile is still null here.
        return zipVideoFile.openFile(assetName + ".mp4");
    }

    @Override
    public Uri getUri(Context context, String assetName) {

        // When the AppUtils device check returns true, no URI is offered and null is returned.
        if (AppUtils.isHuaweiDevice()) {
            return null;
        }

        Uri uri = Uri.parse("content://" + APEZProvider.getAuthority(context));
        uri = Uri.parse(uri + "/" + assetName + ".mp4");
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, which matches the private Parcel constructor that reads nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) { }

    public ZipContentSource() { }

    public static final Parcelable.Creator<ZipContentSource> CREATOR = new Parcelable.Creator<ZipContentSource>() {

        public ZipContentSource createFromParcel(Parcel in) {
            return new ZipContentSource(in);
        }

        public ZipContentSource[] newArray(int size) {
            return new ZipContentSource[size];
        }
    };

    private ZipContentSource(Parcel in) { }
}
