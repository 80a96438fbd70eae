// Stand-in for the Zendesk Support SDK (v1) help-centre screen: an empty screen (declared in the app's manifest).
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class SupportActivity extends Activity {

    public static class Builder {
        public void show(Context context) {
            context.startActivity(new Intent(context, SupportActivity.class));
        }
    }
}
