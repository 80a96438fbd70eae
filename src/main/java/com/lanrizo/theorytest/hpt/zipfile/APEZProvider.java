/*
 * Read-only content provider that turns a clip Uri into an asset descriptor taken from the zip
 * reader. The last path segment of the Uri names the clip, openAssetFile hands it to the shared
 * ZipContentSource, and the descriptor it returns goes back to the player. Every other provider
 * operation is a no-op.
 */
package com.lanrizo.theorytest.hpt.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import com.lanrizo.theorytest.videos.ZipContentSource;

import java.io.FileNotFoundException;

/**
 * Serves the clips out of the downloaded zips as content://<authority>/<name>.mp4 (see
 * ZipContentSource.getUri), so the video view can play them from a Uri.
 */
public class APEZProvider extends ContentProvider {

    /**
     * Created with the provider instance, so onCreate has nothing left to set up.
     */
    private final ZipContentSource zipContentSource = new ZipContentSource();

    /**
     * The provider authority, as declared in the manifest.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".apezprovider";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String fileName = uri.getLastPathSegment();
        // ZipContentSource appends ".mp4" itself
        String assetName = fileName.endsWith(".mp4") ? fileName.substring(0, fileName.length() - 4) : fileName;
        AssetFileDescriptor afd = zipContentSource.openAsset(getContext(), assetName);
        // A null descriptor is reported as FileNotFoundException, the way a ContentProvider
        // signals a missing file to the resolver.
        if (afd == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return afd;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is given for every Uri, since only mp4 clips are served.
        return "video/mp4";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No rows are exposed, and insert, delete and update change nothing and report zero or
        // null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
