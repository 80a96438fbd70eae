/*
 * Manages voice-over: an on/off switch, the English accent and the speech rate, all stored in
 * "app_settings". Turning voice-over on starts the platform TTS data check with request code 555.
 * A passing result creates a TextToSpeech engine, and its onInit reveals the accent and rate
 * controls and applies or picks the stored accent. Accent choices come back from
 * ChooseEnglishAccentDialogFragment through onAccentChosen, which saves an accent only if the
 * engine accepts it.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.pcv.full.R;

import java.util.Arrays;
import java.util.Locale;

public class VoiceOverSettingsActivity
    extends AppCompatActivity
    implements TextToSpeech.OnInitListener, AccentChoiceListener {

    private TextToSpeech textToSpeech;
    private SharedPreferences preferences;

    private Switch voiceOverSwitch;
    private TextView statusTextView;
    private LinearLayout englishAccentLayout;
    private TextView chosenAccentTextView;
    private TextView speechRateLabel;
    private SeekBar speechRateSeekBar;

    private Toolbar toolbar;

    /**
     * ACCENT_CODES and ACCENT_NAMES are parallel arrays: the same index gives a country code and
     * its display name, so both must keep the same order and length. The order of ACCENT_CODES is
     * also the order selectDefaultAccent tries.
     */
    private static final String[] ACCENT_CODES = {"GB", "IE", "US", "CA", "AU", "IN",
            "SG", "NZ", "ZA"};
    public static final String[] ACCENT_NAMES = {"United Kingdom", "Ireland",
            "U.S.", "Canada", "Austrailia", "India", "Singapore", "New Zealand", "South Africa"};

    /**
     * Seek bar positions map to these rates by index, so the bar's range must match the array
     * length; for example, progress 2 stores 1.0.
     */
    public static final float[] SPEECH_RATES = new float[] {
        0.25f, 0.5f, 1f, 1.5f, 2f
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean nightMode = AppUtils.isNightModeOn(this);
        if (nightMode) {
            setTheme(R.style.DarkTheme);
        } else {
            int theme = AppUtils.getThemeResId(this);
            setTheme(theme);
        }

        setContentView(R.layout.activity_voice_over_settings);

        voiceOverSwitch = findViewById(R.id.voice_over_switch);
        statusTextView = findViewById(R.id.text_to_speech_status_textview);
        englishAccentLayout = findViewById(R.id.english_accent_linearlayout);
        chosenAccentTextView = findViewById(R.id.chosen_english_accent_textview);
        speechRateLabel = findViewById(R.id.speech_rate_label_textview);
        speechRateSeekBar = findViewById(R.id.speech_rate_seekbar);

        preferences = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Voice-over defaults to off when the key is absent.
        boolean voiceOverEnabled = preferences.getBoolean("voice_over_enabled", false);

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

        // The saved state decides the starting layout: enabled runs the TTS check, which later
        // reveals the controls, and disabled hides them at once. setChecked runs before the
        // listener is attached, so it triggers neither a write nor a check.
        voiceOverSwitch.setChecked(voiceOverEnabled);
        if (voiceOverEnabled) {
            checkTtsData();
        } else {
            hideAccentControls();
        }

        voiceOverSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The preference is written only on a real change, but the check or hide step runs
                // on every callback.
                boolean previousValue = preferences.getBoolean("voice_over_enabled", false);
                if (previousValue != isChecked) {
                    preferences.edit().putBoolean("voice_over_enabled", isChecked).apply();
                }

                if (isChecked) {
                    checkTtsData();
                } else {
                    hideAccentControls();
                }
            }
        });

        englishAccentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored code is turned into its display name before it is handed to the
                // dialog.
                String accent = preferences.getString("chosen_accent", "");
                String accentName = getAccentName(accent);

                FragmentManager supportFragmentManager = getSupportFragmentManager();
                ChooseEnglishAccentDialogFragment chooseEnglishAccentDialogFragment = ChooseEnglishAccentDialogFragment.newInstance(accentName);
                chooseEnglishAccentDialogFragment.show(supportFragmentManager, "chooseEnglishAccentDialogFragment");
            }
        });

        speechRateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags are saved; progress set by showSpeechRateControls has
                    // fromUser false and writes nothing. For example, dragging to 0 saves 0.25.
                    float rate = SPEECH_RATES[progress];
                    preferences.edit().putFloat("chosen_speech_rate", rate).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    // region Checking TTS data

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 555 is the data check started by checkTtsData. On a pass the engine is created
        // with this activity as its listener, so onInit follows; any other result opens the system
        // screen for installing TTS data.
        if (requestCode == 555) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                statusTextView.setText(getString(R.string.voice_over_preparing));
                if (textToSpeech != null) {
                    textToSpeech.shutdown();
                }
                textToSpeech = new TextToSpeech(this, this);
            } else {
                statusTextView.setText(getString(R.string.voice_over_resources_are_not_found));
                // prompt to install TTS data
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
    }

    /**
     * The status text changes right after the check is started, before any result arrives.
     */
    private void checkTtsData() {
        Intent checkTTSIntent = new Intent();
        checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkTTSIntent, 555);

        statusTextView.setText(getString(R.string.voice_over_checking_for_the_presence_of_resources));
    }

    // endregion

    // region TextToSpeech listener method

    @Override
    public void onInit(int status) {
        // When the engine is ready, the accent and rate controls appear. An empty stored accent
        // means none has been chosen yet, so a default is picked. The "no accent" marker means an
        // earlier search found nothing, so no language is set. Otherwise the stored code is
        // applied as an English locale; for example, "IE" gives en_IE.
        if (status == TextToSpeech.SUCCESS) {
            statusTextView.setText(getString(R.string.voice_over_is_prepared));
            englishAccentLayout.setVisibility(View.VISIBLE);

            showSpeechRateControls();

            String accent = preferences.getString("chosen_accent", "");
            if (TextUtils.isEmpty(accent)) {
                selectDefaultAccent();
            } else {
                if (TextUtils.equals(accent, "no accent")) {
                    chosenAccentTextView.setText("No accent found");
                } else {
                    textToSpeech.setLanguage(new Locale("en", accent));
                    String accentName = getAccentName(accent);
                    chosenAccentTextView.setText(accentName);
                }
            }
        } else {
            statusTextView.setText(getString(R.string.voice_over_could_not_prepare));
        }
    }

    /**
     * Tries each code in array order and saves the first one the engine does not report as missing
     * data or unsupported; for example, if GB is rejected and IE accepted, IE is saved. If every
     * code is rejected, the "no accent" marker is stored so later inits skip the search.
     */
    private void selectDefaultAccent() {
        for (int i = 0; i < ACCENT_CODES.length; i++) {
            int result = textToSpeech.setLanguage(new Locale("en", ACCENT_CODES[i]));
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // language data is missing or the language is not supported.
            } else {
                saveAccent(ACCENT_CODES[i], ACCENT_NAMES[i]);
                return;
            }
        }

        // no supported accent is found
        preferences.edit().putString("chosen_accent", "no accent").apply();
        chosenAccentTextView.setText("No accent found");
    }

    private void showSpeechRateControls() {
        speechRateLabel.setVisibility(View.VISIBLE);
        speechRateSeekBar.setVisibility(View.VISIBLE);

        // The stored rate (default 1) is matched to its index by exact float equality, which works
        // because every listed value is exact in binary. A rate that is not in the list leaves the
        // progress unchanged.
        float rate = preferences.getFloat("chosen_speech_rate", 1);
        for (int i = 0; i < SPEECH_RATES.length; i++) {
            if (SPEECH_RATES[i] == rate) {
                speechRateSeekBar.setProgress(i);
            }
        }
    }

    // endregion

    private String getAccentName(String accentCode) {
        // Maps a code to its name through the shared index of the parallel arrays; "no accent"
        // (or any unknown code) gives an empty name, so the dialog preselects nothing.
        int index = Arrays.asList(ACCENT_CODES).indexOf(accentCode);
        return index < 0 ? "" : ACCENT_NAMES[index];
    }

    @Override
    public void onAccentChosen(String accentName) {
        // The dialog reports a display name, and its index gives the code. The code is tried on
        // the engine first, so a rejected accent leaves the stored choice and the label unchanged
        // and shows a toast instead.
        int index = Arrays.asList(ACCENT_NAMES).indexOf(accentName);
        String accentCode = ACCENT_CODES[index];
        int result = textToSpeech.setLanguage(new Locale("en", accentCode));
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Toast.makeText(this, "Chosen accent is not supported", Toast.LENGTH_SHORT).show();
        } else {
            saveAccent(accentCode, accentName);
        }
    }

    /**
     * Stores the code, not the name, and updates the label.
     */
    public void saveAccent(String accentCode, String accentName) {
        preferences.edit().putString("chosen_accent", accentCode).apply();
        chosenAccentTextView.setText(accentName);
    }

    /**
     * Restores the explanatory status text and hides all accent and rate controls; any engine
     * already created keeps running until onDestroy.
     */
    private void hideAccentControls() {
        statusTextView.setText(getString(R.string.voice_over_if_you_have_reading_difficulties));
        englishAccentLayout.setVisibility(View.GONE);
        hideSpeechRateControls();
    }

    private void hideSpeechRateControls() {
        speechRateLabel.setVisibility(View.GONE);
        speechRateSeekBar.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // Don't forget to shutdown tts!
        if (textToSpeech != null) {
            // The null check covers screens where voice-over was never enabled or the data check
            // did not pass, so no engine exists.
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        toolbar.setTitle("Voice Over");
    }
}
