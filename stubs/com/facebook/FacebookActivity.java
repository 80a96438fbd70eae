// Stand-in for the Facebook SDK's FacebookActivity, the screen its dialogs open: the share stand-in posts the
// link it is given and returns RESULT_OK (declared in the app's manifest).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("link", getIntent().getStringExtra("link")));
        finish();
    }
}
