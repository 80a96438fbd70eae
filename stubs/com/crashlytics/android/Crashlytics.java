// Stand-in for Fabric Crashlytics' Crashlytics (com.crashlytics.sdk.android:crashlytics): log lines go to logcat.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String msg) {
        Log.d("Crashlytics", msg);
    }
}
