/*
 * Replays a test video so results can be reviewed. Under the video it shows a slider thumb for the
 * current position, a background track that shades the range of keyframe times and marks the
 * clicked times, and a red-circle view driven by the playback time. createIntent packs the content
 * source, video, keyframes and clicked times as extras, and onCreate reads them back under the
 * same keys. onCreate then picks a Uri or an asset file descriptor as the video source, and
 * restores the position and play state after recreation. A background ProgressUpdater polls the
 * player at the video's frame rate and pushes the position to the slider and the red-circle view.
 * It is stopped on back press and in onDestroy. Tapping the track seeks, and play/pause swaps the
 * visible controls and the keep-screen-on flag.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.resources.ViewIds;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.hptlibrary.auxiliary.AppUtils;
import com.lanrizo.hptlibrary.auxiliary.ContentSource;
import com.lanrizo.hptlibrary.auxiliary.CustomVideoView;
import com.lanrizo.hptlibrary.auxiliary.Keyframe;
import com.lanrizo.hptlibrary.auxiliary.RedCircleView;
import com.lanrizo.hptlibrary.auxiliary.Video;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlayVideoReviewActivity extends AppCompatActivity {

    private CustomVideoView videoView;
    private SliderView sliderView;
    private SliderBackView sliderBackView;
    private Button pauseResumeButton;
    private FrameLayout resumeFrameLayout;
    private TextView resumeTextView;
    private RedCircleView redCircleView;
    private ProgressUpdater progressUpdater;
    /**
     * Filled in by onPrepared; until then it is 0, so a seek from the track goes to 0 ms.
     */
    private int durationMs;
    private Video video;
    private ArrayList<Keyframe> redCircles;
    /**
     * Click times in milliseconds; SliderBackView divides them by 1000 before placing them.
     */
    private ArrayList<Integer> clickedTimes;
    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;

    @Override
    public void onBackPressed() {
        // Stops the polling loop before the activity closes.
        progressUpdater.stop();  // Stop slider / red circles
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read settings
        this.analyticsEnabled = getSharedPreferences("app_settings", MODE_PRIVATE).
                getBoolean("analytics_enabled_current_value", true);

        // Initialize Firebase analytics
        if (this.analyticsEnabled) {
            // Created only when enabled; onResume checks the same flag before using it.
            this.analytics = FirebaseAnalytics.getInstance(this);
        }

        // Set theme
        if (AppUtils.isNightModeOn(this)) {
            // The theme is applied before setContentView so that the inflated layout uses it.
            setTheme(R.style.DarkTheme);
        }
        else {
            setTheme(AppUtils.getThemeResource(this));
        }

        setContentView(R.layout.activity_play_video_review);

        // Get info passed from the activity that started this activity
        Bundle extras = getIntent().getExtras();
        // The keys must match the ones written in createIntent.
        this.video = extras.getParcelable("video_object");
        this.redCircles = getIntent().getParcelableArrayListExtra("red_circles");
        this.clickedTimes = getIntent().getIntegerArrayListExtra("clicked_times");

        // Find min and max times for red circles
        double[] minMaxTimes = getMinAndMaxTimes(this.redCircles);

        // Find objects
        this.pauseResumeButton = this.findViewById(ViewIds.pause_resume_button);
        this.resumeFrameLayout = this.findViewById(ViewIds.resume_framelayout);
        this.resumeTextView = this.findViewById(ViewIds.resume_textview);
        this.videoView = this.findViewById(ViewIds.review_videoview);
        this.redCircleView = this.findViewById(ViewIds.red_circle_view);
        // The red-circle view and the slider track both get the earliest and latest keyframe
        // times; getMinAndMaxTimes throws when there are no keyframes.
        this.redCircleView.setTimeline(this.redCircles, minMaxTimes[0], minMaxTimes[1]);
        this.sliderBackView = this.findViewById(ViewIds.slider_back_view);
        // The video length and the keyframe times are compared in one unit, and the clicked
        // milliseconds are turned into seconds to match it.
        this.sliderBackView.setRange(this.video.getVideoLength(), minMaxTimes[0], minMaxTimes[1], this.clickedTimes);
        this.sliderView = this.findViewById(ViewIds.sliderview);

        // Get the content supplier
        ContentSource uriSupplier = extras.getParcelable("uri_supplier");

        // Get Uri from provider
        Uri uri = uriSupplier.getUri(this, this.video.getTitle());

        // Without a Uri, fall back to an AssetFileDescriptor
        AssetFileDescriptor afd = null;
        if (uri == null) {
            // Consulted only when the source gives no Uri.
            afd = uriSupplier.openAsset(this, this.video.getTitle());
        }

        // Pass Uri or AssetFileDescriptor to video player
        if (uri != null) {
            this.videoView.setVideoURI(uri);
        }
        else if (afd != null) {
            this.videoView.setAssetFileDescriptor(afd);
        }
        else {
            // Neither a Uri nor a descriptor is available, so the activity cannot play anything.
            throw new RuntimeException("PlayVideoReviewActivity: no uri and no afd");
        }

        // Start video or finish initializing
        if (savedInstanceState == null) {
            // This is the first time the activity has been created
            playVideo();
        }
        else {
            // Activity was killed or rotated... restart and go to savedInstanceState's position
            int current = savedInstanceState.getInt("video_current_position");
            // Restores the saved position first; the saved playing flag then chooses play or
            // pause, which also sets the controls.
            this.videoView.seekTo(current);
            if (savedInstanceState.getBoolean("video_is_playing")) {
                playVideo();
            }
            else {
                pauseVideo();
            }
        }

        // Specify listener for when state of player changes
        this.videoView.setMediaPlayListener(new CustomVideoView.MediaPlayListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Returning false leaves info events unhandled here.
                return false;
            }

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Logs the video title and the error codes; returning false leaves the error
                // unhandled here.
                AppUtils.writeLog(PlayVideoReviewActivity.this, "[PlayVideoReviewActivity] MediaPlayer error: videoName=" +
                        PlayVideoReviewActivity.this.video.getTitle() + "; what=" + what + "; extra=" + extra);
                return false;
            }

            @Override
            public void onCompletion(MediaPlayer mp) {
                // The review ends when the video finishes playing.
                PlayVideoReviewActivity.this.finish();
            }

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Both the seek math and the progress fraction divide by or multiply with this
                // duration.
                PlayVideoReviewActivity.this.durationMs = PlayVideoReviewActivity.this.videoView.getDuration();
            }
        });

        // When the slider back is touched, send user to new location in the video
        this.sliderBackView.setSliderListener(new SliderListener() {
            @Override
            public void onPositionChanged(float positionFloat) {
                // Set the current position
                float ms = PlayVideoReviewActivity.this.durationMs * positionFloat;
                // Example: with a duration of 60000 ms and a tap at 0.25 of the track, the video
                // seeks to 15000 ms.
                PlayVideoReviewActivity.this.videoView.seekTo((int) ms);
            }
        });

        // Start thread to show video progress
        float fps = this.video.getFps();
        // The frame rate sets the update rate; see ProgressUpdater.
        this.progressUpdater = new ProgressUpdater(fps);
        // Runs until stop() is called; the activity keeps only the Runnable, not the Thread.
        Thread progressThread = new Thread(this.progressUpdater);
        progressThread.start();

        // Update number for current video
        TextView videoNumberTextView = this.findViewById(ViewIds.video_number_textview);
        videoNumberTextView.setText("Video 1 of 1");

        // Set OnClickListeners
        this.pauseResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the player's actual state, so the button stays in step after onCreate
                // restored a paused state.
                if (PlayVideoReviewActivity.this.videoView.isPlaying()) {
                    pauseVideo();
                }
                else {
                    playVideo();
                }
            }
        });

        this.resumeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo();
            }
        });

        // Set listener for exit button
        findViewById(ViewIds.exit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close activity
                PlayVideoReviewActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loop checks the flag only between sleeps, so one more poll may run after
        // destruction.
        this.progressUpdater.stop();  // Stop slider / red circles
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Send to Firebase Analytics
        if (this.analyticsEnabled) {
            this.analytics.setCurrentScreen(this, "Video Test (Results)", PlayVideoReviewActivity.class.getSimpleName());
        }

        // Debug
        AppUtils.writeLog(this,  "Video Test (Results)");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to seek to this position.
        outState.putInt("video_current_position", this.videoView.getCurrentPosition());
        // Read back in onCreate to choose between playVideo and pauseVideo.
        outState.putBoolean("video_is_playing", videoView.isPlaying());
    }

    private void pauseVideo() {
        // Pause everything
        this.videoView.pause();
        showResumeControls();

        // Set screen flag (allow screen to turn off)
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void playVideo() {
        // Resume everything
        this.videoView.start();
        showPauseControls();
        // Set screen flag (avoid screen turning off)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showResumeControls() {
        // Change play/stop text
        this.pauseResumeButton.setText("RESUME");

        // Make slider back invisible
        this.sliderBackView.setVisibility(View.INVISIBLE);

        // Make slider invisible
        this.sliderView.setVisibility(View.INVISIBLE);

        // Show "RESUME" frame layout
        this.resumeFrameLayout.setVisibility(View.VISIBLE);
    }

    private void showPauseControls() {
        // Change play/stop text
        this.pauseResumeButton.setText("PAUSE");

        // Make slider back visible
        this.sliderBackView.setVisibility(View.VISIBLE);

        // Make slider visible
        this.sliderView.setVisibility(View.VISIBLE);

        // Hide "RESUME" frame layout
        this.resumeFrameLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Polls on a background thread. It reads the player position and hands the views new values;
     * SliderView posts its own invalidate to the UI thread.
     */
    private class ProgressUpdater implements Runnable {

        private int sleepMillis;  // 1000 / fps
        private AtomicBoolean stopped;

        public ProgressUpdater(float fps) {
            // An AtomicBoolean, so that stop() called on the UI thread is seen by the polling
            // thread.
            this.stopped = new AtomicBoolean(false);
            // Sleep is 1000 / fps ms. For example, 4 fps polls every 250 ms. A frame rate
            // of 0 gives Integer.MAX_VALUE through float infinity.
            this.sleepMillis = (int) (1000f / fps);
        }

        public void stop() {
            this.stopped.set(true);
        }

        @Override
        public void run() {
            while (!stopped.get()) {
                try {
                    // Slider
                    if (PlayVideoReviewActivity.this.sliderView != null && PlayVideoReviewActivity.this.sliderBackView != null && PlayVideoReviewActivity.this.videoView != null) {
                        int current = PlayVideoReviewActivity.this.videoView.getCurrentPosition();
                        // Example: a position of 15000 ms in a 60000 ms video gives a fraction of
                        // 0.25 for the thumb.
                        float fraction = ((float) current) / ((float) PlayVideoReviewActivity.this.durationMs);
                        PlayVideoReviewActivity.this.sliderView.setPosition(fraction);
                    }
                    // Red circle
                    if (PlayVideoReviewActivity.this.redCircleView != null && PlayVideoReviewActivity.this.videoView != null) {
                        int time = PlayVideoReviewActivity.this.videoView.getCurrentPosition();
                        // The red-circle view gets the raw position in milliseconds.
                        PlayVideoReviewActivity.this.redCircleView.setTime(time);
                    }
                }
                catch (IllegalStateException e) {
                    // A player in an illegal state for getCurrentPosition ends both the loop and
                    // the activity.
                    stop();
                    PlayVideoReviewActivity.this.finish();
                }
                try {
                    Thread.sleep(this.sleepMillis);
                }
                catch (InterruptedException e) {
                    // An interrupt does not end the loop; only stop() does.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives a fraction from 0 to 1 across the track when the user releases a touch on it.
     */
    public interface SliderListener {
        void onPositionChanged(float value);
    }

    /**
     * The keys written here are the ones onCreate reads back.
     */
    public static Intent createIntent(Context context, ContentSource uriSupplier, Video video, ArrayList<Keyframe> redCircles, ArrayList<Integer> clickedTimes) {
        Intent in = new Intent(context, PlayVideoReviewActivity.class);
        in.putExtra("uri_supplier", uriSupplier);
        in.putExtra("video_object", video);
        in.putParcelableArrayListExtra("red_circles", redCircles);
        in.putIntegerArrayListExtra("clicked_times", clickedTimes);
        return in;
    }

    /**
     * Uses -1 as a "not set yet" marker for both values. For example, times 2.5, 1.0 and 4.0 give
     * {1.0, 4.0}, and a single keyframe gives equal min and max.
     */
    private double[] getMinAndMaxTimes(ArrayList<Keyframe> keyframes) {
        double minTime = -1.0;
        double maxTime = -1.0;
        for (Keyframe kf : keyframes) {
            double time = kf.time;

            // Min
            if (minTime < 0.0) {
                minTime = time;
            }
            else {
                minTime = Math.min(time, minTime);
            }

            // Max
            if (maxTime < 0.0) {
                maxTime = time;
            }
            else {
                maxTime = Math.max(time, maxTime);
            }
        }

        // Reached with -1 values when the list is empty; a negative result also fails.
        if (minTime < 0.0 || maxTime < 0.0) {
            throw new RuntimeException("(getMinAndMaxTimes) negative times: " + minTime + ", " + maxTime);
        }

        return new double[] {minTime, maxTime};
    }
}
