// Stand-in for Fabric's HttpRequest (io.fabric.sdk.android.services.network): encode() URL-encodes text.
package io.fabric.sdk.android.services.network;

import android.net.Uri;

public class HttpRequest {

    public static String encode(CharSequence url) {
        return Uri.encode(url.toString());
    }
}
