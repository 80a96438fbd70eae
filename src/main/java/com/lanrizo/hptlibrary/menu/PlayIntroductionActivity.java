/*
 * Plays an introduction video with the screen kept on and closes itself when playback completes.
 * The video source arrives as a ContentSource in the launch intent built by newIntent. onCreate
 * applies the theme, then looks up the entry "intr" as a Uri first and falls back to an asset file
 * descriptor. Playback starts at once, or resumes from the position that onSaveInstanceState
 * stored when the activity is recreated. Screen views are logged on every resume, and also sent to
 * analytics when the stored setting allows it.
 */
package com.lanrizo.hptlibrary.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.resources.ViewIds;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.hptlibrary.auxiliary.AppUtils;
import com.lanrizo.hptlibrary.auxiliary.ContentSource;
import com.lanrizo.hptlibrary.auxiliary.CustomVideoView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class PlayIntroductionActivity extends AppCompatActivity {

	private CustomVideoView videoView;

	private boolean analyticsEnabled;
	private FirebaseAnalytics analytics;

	/**
	 * The ContentSource travels as a parcelable extra under "uri_supplier", which is the key
	 * onCreate reads back, so callers should build the intent here.
	 */
	public static Intent newIntent(Context context, ContentSource uriSupplier) {
		Intent i = new Intent(context, PlayIntroductionActivity.class);
		i.putExtra("uri_supplier", uriSupplier);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
		// Analytics default to on when the preference was never written; the analytics field stays
		// null when they are off, so every use checks analyticsEnabled first.
		analyticsEnabled = preferences.getBoolean("analytics_enabled_current_value", true);
		if (analyticsEnabled) {
			analytics = FirebaseAnalytics.getInstance(PlayIntroductionActivity.this);
		}

		// Set up the theme for the app
		if (AppUtils.isNightModeOn(this)) {
			// The theme is set before setContentView so that the inflated layout picks it up.
			setTheme(R.style.DarkTheme);
		} else {
			setTheme(AppUtils.getThemeResource(this));
		}

		setContentView(R.layout.activity_play_introduction);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		videoView = findViewById(ViewIds.introduction_videoview);

		Bundle extras = getIntent().getExtras();
		ContentSource uriSupplier = extras.getParcelable("uri_supplier");
		// The asset descriptor is only requested when there is no Uri; if both are missing, the
		// activity fails with a RuntimeException.
		Uri uri = uriSupplier.getUri(this, "intr");
		AssetFileDescriptor afd = null;
		if (uri == null) {
			afd = uriSupplier.openAsset(this, "intr");
		}

		if (uri != null) {
			videoView.setVideoURI(uri);
		} else if (afd != null) {
			videoView.setAssetFileDescriptor(afd);
		} else {
			throw new RuntimeException("PlayIntroductionActivity: no uri and no afd");
		}

		videoView.setMediaPlayListener(new CustomVideoView.MediaPlayListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
			}

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Finishing on completion returns the user to the screen that started the
				// introduction.
				finish();
			}

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				AppUtils.writeLog(PlayIntroductionActivity.this, "[PlayIntroductionActivity] MediaPlayer error: what="
						+ what + "; extra=" + extra);
				// Returning false leaves the error marked as not handled; the listener only logs
				// the codes.
				return false;
			}

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});

		// A fresh start plays from the beginning; after recreation the saved position is sought
		// first, then playback starts.
		if (savedInstanceState == null) {
			videoView.start();
		} else {
			int position = savedInstanceState.getInt("video_current_position");
			videoView.seekTo(position);
			videoView.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (analyticsEnabled) {
			analytics.setCurrentScreen(this, "Video Introduction", PlayIntroductionActivity.class.getSimpleName());
		}
		AppUtils.writeLog(this, "Video Introduction");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("video_current_position", videoView.getCurrentPosition());
	}
}
