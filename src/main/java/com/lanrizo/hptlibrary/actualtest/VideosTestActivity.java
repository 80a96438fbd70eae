package com.lanrizo.hptlibrary.actualtest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.resources.ViewIds;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.hptlibrary.auxiliary.AppUtils;
import com.lanrizo.hptlibrary.auxiliary.ContentSource;
import com.lanrizo.hptlibrary.auxiliary.Keyframe;
import com.lanrizo.hptlibrary.auxiliary.Video;
import com.lanrizo.hptlibrary.db.VideoDatabase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

public class VideosTestActivity extends AppCompatActivity
        implements PlayVideoTestFragment.PlaybackListener,
             PlayVideoTestFragment.TestListener,
             PlayVideoTestFragment.ExitListener,
             TestResultsFragment.VideoSelectedListener{

    private VideoDatabase database;

    private ArrayList<Video> videos;
    private ArrayList<Integer> shownVideoIds;
    private ArrayList<Integer> completedVideoIds;
    private HashMap<Integer,ArrayList<Integer> > clickedTimesMillis;

    private View cheatingView;
    private ContentSource uriSupplier;

    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;

    /**
     * Simple helper method to get the first video in {@link #videos} that hasn't been shown yet in this test.
     * @return The first video that hasn't been shown yet, null otherwise.
     */
    private Video findNextVideo(){
        for(Video v : videos){
            if(!shownVideoIds.contains(v.getVideoId())){
                return v;
            }
        }
        return null;
    }

    /**
     * Creates and shows the test results fragment.
     */
    private void showResultsFragment(){
        // Both clauses are built from completedVideoIds, so the results list shows only finished
        // videos, in the order they were completed.
        String inClause = buildInClause(completedVideoIds); //useful queries
        String order = buildCaseOrderClause(completedVideoIds);
        // Committing after onSaveInstanceState throws IllegalStateException; it is swallowed, so
        // in that state the results screen is simply not shown.
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(ViewIds.fragment_container,
                    TestResultsFragment.newInstance(uriSupplier,inClause, order));
            transaction.commit();
        }catch (IllegalStateException ex){
            //IllegalStateException - if onSaveInstanceState has been called
        }
    }

    /**
     * Builds a SQL IN clause from passed video IDs.
     * @param videoIds - the IDs of the videos to build the clause from.
     * @return a SQL IN clause from the passed video IDs
     */
    public static String buildInClause(ArrayList<Integer> videoIds){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("_id");
        stringBuilder.append(" IN (");
        for(int i=0;i<videoIds.size();i++){
            int videoId = videoIds.get(i);
            stringBuilder.append(videoId);
            stringBuilder.append(',');
        }
        if(!videoIds.isEmpty()) stringBuilder.setLength(stringBuilder.length() - 1); //drop the last comma
        stringBuilder.append(')');
        return stringBuilder.toString();
    }

    /**
     * Builds a SQL CASE ordering clause that keeps the order of the passed video IDs.
     * @param videoIds - the IDs of the videos in the wanted order.
     * @return a SQL ORDER BY expression
     */
    public static String buildCaseOrderClause(ArrayList<Integer> videoIds){
        if(videoIds.isEmpty()) return null; //a CASE needs at least one WHEN
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CASE _id");
        for(int i=0;i<videoIds.size();i++){
            int videoId = videoIds.get(i);
            stringBuilder.append(" WHEN ");
            stringBuilder.append(videoId);
            stringBuilder.append(" THEN ");
            stringBuilder.append(i);
        }
        stringBuilder.append(" END ASC");
        return stringBuilder.toString();
    }

    /**
     * Gets called by the {@link PlayVideoTestFragment} when the video playback is stopped;
     *  used to clear the FLAG_KEEP_SCREEN_ON flag of the window.
     */
    @Override
    public void onPlaybackStopped() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Gets called by the {@link PlayVideoTestFragment} when the video playback is started;
     *  used to set the FLAG_KEEP_SCREEN_ON flag of the window.
     */
    @Override
    public void onPlaybackStarted() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Stores the position at which the user clicked while the video was playing.
     * @param videoId - the ID of the playing video
     * @param positionMillis - the playback position in milliseconds
     */
    @Override
    public void onPositionClicked(int videoId, int positionMillis) {
        ArrayList<Integer> clickedTimes = clickedTimesMillis.get(videoId);
        if(clickedTimes == null){
            clickedTimes = new ArrayList<>();
            clickedTimesMillis.put(videoId, clickedTimes);
        }
        clickedTimes.add(positionMillis);
    }

    /**
     * Computes the video score from the user clicked position and the actual time-range of the obstacle.
     * In case the user tries to cheat by clicking at regular intervals
     *  the score is 0 and the cheating view is shown.
     * @param videoId - the ID of the video that was completed - or skipped.
     *                The objective here is to compute and save user score
     */
    @Override
    public void onVideoCompleted(int videoId) {
        // Added before scoring, so even a video judged as cheating appears in the results.
        completedVideoIds.add(videoId);
        ArrayList<Integer> userClicked = clickedTimesMillis.get(videoId);
        if(hasSuspiciousTimes(userClicked)){
            database.setUserScore(videoId,0);
            showCheatingView();
        }else{
            // Index 0 is the obstacle start and index 1 is the end, both in seconds of clip time.
            double[] obstTimes = database.getObstacleTimeRange(videoId);
            double obstBeginClipSec = obstTimes[0];
            double obstEndClipSec = obstTimes[1];
            int score = computeScore(obstBeginClipSec, obstEndClipSec, userClicked);
            database.setUserScore(videoId, score);
            // The results open on their own only when nothing is left unshown; after a cheating
            // verdict the user has to move on manually.
            if(findNextVideo() == null){ //that is, this is the last video in the list and it was completed
                showResultsFragment();
            }
        }
    }

    /**
     * Simply show the results fragment
     */
    @Override
    public void onFinishRequested() {
        showResultsFragment();
    }

    /**
     * When the user clicks the X button, this method gets called and a simple back-pressed event is called.
     * {@link #onBackPressed()} will then show a dialog asking for confirmation
     */
    @Override
    public void onExitRequested() {
        onBackPressed();
    }

    /**
     * Called when the user presses the back button.
     * Only call {@link android.app.Activity#onBackPressed()} directly in case the fragment on the container is the results.
     */
    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(ViewIds.fragment_container);
        if(f!=null && f instanceof PlayVideoTestFragment && f.isVisible()){
            createExitDialog().show();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics defaults to on when the preference has never been written. The analytics field
        // stays null when it is off, so every use must check analyticsEnabled first.
        SharedPreferences sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        analyticsEnabled = sharedPreferences.getBoolean("analytics_enabled_current_value", true);
        if(analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        // The theme must be set before setContentView, otherwise the inflated views would not pick
        // it up.
        if(AppUtils.isNightModeOn(this)) {
            setTheme(R.style.DarkTheme);
        }else{
            setTheme(AppUtils.getThemeResource(this));
        }
        setContentView(R.layout.activity_videos_test);
        database = new VideoDatabase(this);

        // Both extras are required: getExtras() is dereferenced directly, so the activity must be
        // started through createIntent.
        uriSupplier = getIntent().getExtras().getParcelable("uri_supplier");
        videos = getIntent().getParcelableArrayListExtra("videos_to_test");
        // On recreation the fragment manager restores the current fragment, so only the progress
        // lists are restored here and no new video fragment is added.
        if(savedInstanceState == null){ //at beginning
            shownVideoIds = new ArrayList<>();
            completedVideoIds = new ArrayList<>();
            clickedTimesMillis = new HashMap<>();
        }else{ //retrieve states when coming back from landscape-to-portrait, or vice versa
            shownVideoIds = savedInstanceState.getIntegerArrayList("shown_videos_ids");
            completedVideoIds = savedInstanceState.getIntegerArrayList("completed_videos_ids");
            clickedTimesMillis = (HashMap<Integer, ArrayList<Integer>>) savedInstanceState.getSerializable("videos_clicked_times_in_millis");
        }

        cheatingView = findViewById(ViewIds.cheating_view);
        // A no-op listener makes the overlay consume taps, so the video underneath cannot be
        // clicked while it is shown.
        cheatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //don't do anything, this view is here to block the user from clicking.
            }
        });

        if(savedInstanceState == null) { //that is, device was not rotated
            showVideoFragment(findNextVideo());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(analyticsEnabled) {
            analytics.setCurrentScreen(this, "Video Test", VideosTestActivity.class.getSimpleName());
        }
        AppUtils.writeLog(this,"Video Test");
    }

    /**
     * Saves the state of this activity.
     * @param outState - bundle used to restore state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("shown_videos_ids",shownVideoIds);
        outState.putIntegerArrayList("completed_videos_ids",completedVideoIds);
        outState.putSerializable("videos_clicked_times_in_millis",clickedTimesMillis);
    }

    /**
     * Shows a new video fragment.
     */
    @Override
    public void onNextRequested() {
        Video next = findNextVideo();
        if(next!=null) {
            showVideoFragment(next);
        }else{
            Toast.makeText(this, "No more videos left", Toast.LENGTH_SHORT).show();
            showResultsFragment();
        }
    }

    /**
     * Makes the cheating view appear and disappear within 5 seconds.
     */
    public void showCheatingView(){
        if(cheatingView == null) return;
        cheatingView.setVisibility(View.VISIBLE);
        // Below JELLY_BEAN withEndAction is not available, so the same sequence is chained through
        // animator listeners instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ViewPropertyAnimator animator = cheatingView.animate().alpha(1.0f).setDuration(1000);
            //@formatter:off
            animator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewPropertyAnimator animator = VideosTestActivity.this.cheatingView
                            .animate().alpha(0.0f).setDuration(1000).setStartDelay(3000);
                    animator.setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if(VideosTestActivity.this.cheatingView == null) return;
                            VideosTestActivity.this.cheatingView.setVisibility(View.GONE);
                        }
                    });
                    animator.start();
                }
            });
            //@formatter:on
            animator.start();
        }else{
            VideosTestActivity.this.cheatingView
                    .animate()
                    .alpha(1.0f)
                    .setDuration(1000)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                VideosTestActivity.this.cheatingView.animate()
                                        .alpha(0.0f)
                                        .setDuration(1000)
                                        .setStartDelay(3000)
                                        .withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (VideosTestActivity.this.cheatingView == null) return;
                                                VideosTestActivity.this.cheatingView.setVisibility(View.GONE);
                                            }
                                        })
                                        .start();
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * Creates the pause dialog that should be shown when the user presses the back-button in the actual test.
     * The dialog prompts whether the user is sure to finish the test.
     * @return the exit confirmation dialog.
     */
    public AlertDialog createExitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.are_you_sure_you_want_to_exit);
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Calls the superclass directly, because calling this class's onBackPressed would
                // show the dialog again.
                VideosTestActivity.super.onBackPressed();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppUtils.getThemeColor(VideosTestActivity.this, R.attr.colorAccent));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppUtils.getThemeColor(VideosTestActivity.this, R.attr.colorAccent));
            }
        });
        return dialog;
    }

    /**
     * The extra keys must match those read in onCreate.
     */
    public static Intent createIntent(Context context, ContentSource uriSupplier, ArrayList<Video> videos){
        Intent intent = new Intent(context, VideosTestActivity.class);
        intent.putExtra("uri_supplier",uriSupplier);
        intent.putParcelableArrayListExtra("videos_to_test", videos);
        return intent;
    }

    /**
     * Removes timestamps that are close within 0.5 seconds (between the i-th and (i+1)-th)
     * @param times - timestamps to filter
     * @return the new list of filtered timestamps
     */
    private ArrayList<Integer> removeCloseTimes(ArrayList<Integer> times){
        ArrayList<Integer> list = new ArrayList<>(times.size());
        boolean skip = false;
        for(int i=0;i<times.size();i++){
            if(skip){
                skip = false; //set to false so that the next iteration is not skipped
            }else if(i+1 < times.size() && Math.abs( times.get(i+1)/1000.f - times.get(i)/1000.f) < 0.5) {
                list.add(times.get(i));
                skip = true;
            }else{
                list.add(times.get(i));
            }
        }
        return list;
    }

    /**
     * Checks if user seems to click at regular intervals without looking at the video.
     * @param times - times the user clicked the front auxiliary view.
     * @return true if it seems that user spammed the position clicker
     */
    private boolean hasSuspiciousTimes(ArrayList<Integer> times){
        if(times==null || times.isEmpty()) return false; //in case an invalid list is given

        ArrayList<Integer> filteredTimes = removeCloseTimes(times);
        if(filteredTimes.size() < 4) return false; //seems okay
        int i = 0;
        while(i < filteredTimes.size() -3){
            float p0 = filteredTimes.get(i) / 1000.f;
            float p1 = filteredTimes.get(i+1) / 1000.f;
            float p2 = filteredTimes.get(i+2) / 1000.f;
            float p3 = filteredTimes.get(i+3) / 1000.f;
            //if it seems user is clicking evenly at regular times
            if(variationCoefficient(p0,p1,p2,p3) < 0.05f) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Computes variation coefficient (standard deviation over mean) of the intervals between clicks,
     * which is close to zero when the clicks are regular, and then user
     * is considered a cheater.
     */
    private float variationCoefficient(float p0, float p1, float p2, float p3){
        float diff0 = p1-p0;
        float diff1 = p2-p1;
        float diff2 = p3-p2;
        //compute the mean
        float mean = (diff0 + diff1 + diff2) / 3.f;
        //compute std = sqrt(var)
        float md0 = diff0 - mean;
        float md1 = diff1 - mean;
        float md2 = diff2 - mean;
        float var = (md0*md0 + md1*md1 + md2*md2)/3.f;
        float std = (float) Math.sqrt(var);
        return  (std / mean);
    }

    /**
     * Computes video score from user timing and obstacle time range.
     */
    public int computeScore(double obstBeginClipSec, double obstEndClipSec, ArrayList<Integer> clickedTimesMillis) {
        int maxScore = 0;
        // No clicks gives 0.
        if(clickedTimesMillis!=null && !clickedTimesMillis.isEmpty()) {
            double seg5 = obstEndClipSec - obstBeginClipSec;
            seg5 /= 5.0;
            double segEdge1 = obstBeginClipSec + seg5;
            double segEdge2 = segEdge1 + seg5;
            double segEdge3 = segEdge2 + seg5;
            double segEdge4 = segEdge3 + seg5;
            double segEdge5 = segEdge4 + seg5;

            for(Integer xMillis : clickedTimesMillis){
                double x = xMillis / 1000.0;
                if(x < obstBeginClipSec || x > obstEndClipSec) {
                    continue; //unimportant
                }else if(x >= obstBeginClipSec && x < segEdge1){
                    maxScore = Math.max(maxScore, 5);
                }else if(x >= segEdge1 && x < segEdge2){
                    maxScore = Math.max(maxScore, 4);
                }else if(x >= segEdge2 && x < segEdge3){
                    maxScore = Math.max(maxScore, 3);
                }else if(x >= segEdge3 && x < segEdge4){
                    maxScore = Math.max(maxScore, 2);
                }else if(x >= segEdge4 && x <= segEdge5){
                    maxScore = Math.max(maxScore, 1);
                }
            }
        }
        return maxScore;
    }

    /**
     * Called by {@link TestResultsFragment} when user selects a video for playback review.
     */
    @Override
    public void onVideoSelected(int videoId) {
        // When several videos share the ID, the last match wins.
        Video video = null;
        for(Video v: videos){
            if(videoId == v.getVideoId()){
                video = v;
            }
        }
        ArrayList<Keyframe> keyframes = database.getRedCircles(videoId);
        ArrayList<Integer> clickedTimeMillis = clickedTimesMillis.get(videoId);
        uriSupplier.getUri(this, video.getTitle());
        startActivity(PlayVideoReviewActivity.createIntent(this, uriSupplier, video, keyframes, clickedTimeMillis));
    }

    /**
     * Shows the video fragment that is to be played in this test, before the results fragment shows.
     * @param video - the video object to play
     */
    private void showVideoFragment(Video video){
        // Example: the second of five videos is titled "Video 2 of 5".
        String videoTitle = "Video "+(videos.indexOf(video)+1) + " of "+videos.size();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(ViewIds.fragment_container,
                PlayVideoTestFragment.newInstance(uriSupplier, video, videoTitle));
        transaction.commit();

        // The video is marked as shown as soon as its fragment is added, so findNextVideo moves
        // past it even if it is skipped.
        shownVideoIds.add(video.getVideoId());
    }

}
