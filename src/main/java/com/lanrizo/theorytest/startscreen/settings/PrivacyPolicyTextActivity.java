/*
 * Shows the privacy policy page bundled with the app in a WebView, under a themed toolbar whose
 * back arrow returns to the previous screen.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.pcv.full.R;

public class PrivacyPolicyTextActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is chosen before the layout is inflated, with night mode taking priority, the
        // same way as the other settings screens.
        boolean nightMode = AppUtils.isNightModeOn(this);
        if (nightMode) {
            setTheme(R.style.DarkTheme);
        } else {
            int theme = AppUtils.getThemeResId(this);
            setTheme(theme);
        }

        setContentView(R.layout.activity_privacy_policy_text);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        WebView privacyPolicyWebView = findViewById(R.id.privacy_policy_webview);
        privacyPolicyWebView.loadUrl("file:///android_asset/privacy.html");
    }

    @Override
    protected void onResume() {
        super.onResume();

        toolbar.setTitle("Privacy Policy");
    }
}
