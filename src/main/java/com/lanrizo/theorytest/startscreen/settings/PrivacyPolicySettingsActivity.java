/*
 * Lets the user switch analytics and crash reporting on or off, and opens the privacy policy text.
 * Each switch starts from its "app_settings" key, defaulting to true, and writes back only when
 * the new state differs from the stored one; this screen only stores the choices.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.pcv.full.R;

public class PrivacyPolicySettingsActivity extends AppCompatActivity {

    private Switch analyticsSwitch;
    private Switch crashReportsSwitch;
    private SharedPreferences preferences;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the inflated views use it; night mode
        // takes priority over the theme id from AppUtils.
        boolean nightMode = AppUtils.isNightModeOn(this);
        if (nightMode) {
            setTheme(R.style.DarkTheme);
        } else {
            int theme = AppUtils.getThemeResId(this);
            setTheme(theme);
        }

        setContentView(R.layout.activity_privacy_policy_settings);

        preferences = getSharedPreferences("app_settings", Context.MODE_PRIVATE);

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

        analyticsSwitch = findViewById(R.id.analytics_switch);
        boolean analyticsEnabled = preferences.getBoolean("analytics_enabled_new_value", true);
        analyticsSwitch.setChecked(analyticsEnabled);
        // setChecked runs before this listener is attached, so setting the initial state writes
        // nothing. The comparison skips a redundant write, for example when the stored value is
        // true and the new one is true.
        analyticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                boolean previousValue = preferences.getBoolean("analytics_enabled_new_value", true);
                if (previousValue != isChecked) {
                    preferences.edit().putBoolean("analytics_enabled_new_value", isChecked).apply();
                }
            }
        });

        crashReportsSwitch = findViewById(R.id.crash_reports_switch);
        boolean crashReportsEnabled = preferences.getBoolean("crash_reports_enabled_new_value", true);
        crashReportsSwitch.setChecked(crashReportsEnabled);
        // Follows the same pattern as analytics with its own key; both default to true when the
        // key is absent, so a fresh install shows both switches on.
        crashReportsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                boolean previousValue = preferences.getBoolean("crash_reports_enabled_new_value", true);
                if (previousValue != isChecked) {
                    preferences.edit().putBoolean("crash_reports_enabled_new_value", isChecked).apply();
                }
            }
        });

        // Opens the policy text screen; no result is expected back.
        RelativeLayout privacyPolicyLayout = findViewById(R.id.privacy_policy_layout);
        privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PrivacyPolicySettingsActivity.this, PrivacyPolicyTextActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The title is set in onResume, so it is reapplied over whatever setSupportActionBar set
        // on each return to this screen.
        toolbar.setTitle("Privacy Center");
    }
}
