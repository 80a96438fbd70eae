/*
 * Plays one test video in a fragment and turns each tap on the overlay during playback into a
 * timed click report to the host activity. onAttach casts the host to three listener interfaces,
 * and onCreate reads the content source and video from the arguments that newInstance packed.
 * onCreateView then loads the video from a URI or an asset descriptor, starts or restores
 * playback, and wires the tap and button handlers. The videoCompleted flag is shared by these
 * handlers and changes what the overlay and the pause button do. Position, playing state,
 * completion and the flag count are saved so a rotation can rebuild the same state.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources.ViewIds;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.hptlibrary.auxiliary.AppUtils;
import com.lanrizo.hptlibrary.auxiliary.ContentSource;
import com.lanrizo.hptlibrary.auxiliary.CustomVideoView;
import com.lanrizo.hptlibrary.auxiliary.Video;

public class PlayVideoTestFragment extends Fragment {

    private PlaybackListener playbackListener;
    private TestListener testListener;
    private ExitListener exitListener;

    /**
     * Once true, overlay taps are ignored and the pause button advances to the next video instead
     * of toggling playback; it is saved and restored across rotation.
     */
    private boolean videoCompleted;
    private FlagsView flagsView;
    private FrameLayout resumeFrameLayout;
    private TextView resumeTextView;
    private CustomVideoView videoView;
    private ContentSource uriSupplier;
    private Video videoObject;
    private View frontAuxiliaryView;
    private Button pauseResumeButton;
    private LinearLayout endClipButtonsContainer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every handler below calls these listeners, so the host must be an Activity implementing
        // all three interfaces; otherwise the casts throw ClassCastException.
        if(context instanceof Activity){
            playbackListener = (PlaybackListener) context;
            testListener = (TestListener) context;
            exitListener = (ExitListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are expected to come from newInstance, which stores these keys.
        uriSupplier = getArguments().getParcelable("uri_supplier");
        videoObject = getArguments().getParcelable("video_object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play_video_test, container, false);
        frontAuxiliaryView = view.findViewById(ViewIds.front_auxiliary_view);
        flagsView = view.findViewById(ViewIds.flags_view);
        pauseResumeButton = view.findViewById(ViewIds.pause_resume_button);
        resumeFrameLayout = view.findViewById(ViewIds.resume_framelayout);
        resumeTextView = view.findViewById(ViewIds.resume_textview);
        endClipButtonsContainer = view.findViewById(ViewIds.end_clip_buttons_container);

        TextView videoNumberTextView = view.findViewById(ViewIds.video_number_textview);
        final String videoTitle = getArguments().getString("video_title");
        videoNumberTextView.setText(videoTitle);

        videoView = view.findViewById(ViewIds.test_videoview);
        // A URI is tried first, then an asset descriptor for the same title; with neither, view
        // creation fails with a RuntimeException.
        Uri uri = uriSupplier.getUri(getActivity(), videoObject.getTitle());
        if(uri != null) {
            videoView.setVideoURI(uri);
        }else{
            AssetFileDescriptor afd = uriSupplier.openAsset(getActivity(), videoObject.getTitle());
            if(afd!=null){
                videoView.setAssetFileDescriptor(afd);
            }else{
                throw new RuntimeException("PlayVideoTestFragment: no uri and no afd");
            }
        }

        // A null bundle means first creation, so playback starts from the beginning with the
        // completed flag cleared.
        if(savedInstanceState == null) { //at beginning of this test
            videoCompleted = false;
            playVideo(); //start video
        }else{ //rotate landscape-to-portrait, or vice-versa
            // A completed video gets the end-of-clip controls and the screen-on flag is released;
            // the flag count is not restored because the flags view is hidden in that state.
            videoCompleted = savedInstanceState.getBoolean("video_was_completed");
            if(videoCompleted){ //restore end-of-clip controls
                showNextVideoControls();
                playbackListener.onPlaybackStopped();
            }else {
                int position = savedInstanceState.getInt("video_current_position");
                // Seeking happens before play or pause so playback resumes at the saved
                // millisecond position, for example 12000 resumes at 12 s.
                videoView.seekTo(position);
                if (savedInstanceState.getBoolean("video_is_playing")) {
                    playVideo();
                } else {
                    pauseVideo();
                }
                int numFlags = savedInstanceState.getInt("number_of_clicked_flags");
                flagsView.setNumberOfFlagsToShow(numFlags);
            }

        }
        frontAuxiliaryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while paused or after completion record nothing; only a playing video
                // yields a click.
                if (videoCompleted) return;
                if (videoView.isPlaying()) {
                    int positionMillis = videoView.getCurrentPosition();
                    int videoId = videoObject.getVideoId();
                    // The host stores this position under the video id, and addFlag keeps the
                    // on-screen count in step with the number of recorded clicks.
                    playbackListener.onPositionClicked(videoId, positionMillis);
                    flagsView.addFlag();
                }
            }
        });

        videoView.setMediaPlayListener(new CustomVideoView.MediaPlayListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                //nothing to do here
            }

            @Override
            public void onCompletion(MediaPlayer mp) {
                // The flag makes a second completion callback a no-op, so the host is told and
                // scores the video only once.
                if (videoCompleted) return; //avoid duplicate calls
                videoCompleted = true;
                int videoId = videoObject.getVideoId();
                // The host is told first so it can store the score, and it may switch to the
                // results screen when no unshown video remains, before these controls are shown.
                playbackListener.onVideoCompleted(videoId);
                showNextVideoControls();
                playbackListener.onPlaybackStopped();
            }

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Logs the title and both MediaPlayer error codes; false is returned, so the error
                // is not reported as handled.
                AppUtils.writeLog(getActivity(),"[PlayVideoTestFragment] MediaPlayer error: title="+videoTitle+"; what="+what+"; extra="+extra);
                return false;
            }

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });

        pauseResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button, three roles: after completion it asks for the next video, otherwise
                // it pauses or resumes depending on the current playback state.
                if(videoCompleted){
                    testListener.onNextRequested();
                    playbackListener.onPlaybackStopped();
                }else if(videoView.isPlaying()){
                    pauseVideo();
                }else{
                    playVideo();
                }
            }
        });

        resumeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playVideo();
            }
        });

        Button exitButton = view.findViewById(ViewIds.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitListener.onExitRequested();
            }
        });

        TextView finishTest = view.findViewById(ViewIds.finish_test_textview);
        finishTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testListener.onFinishRequested();
            }
        });

        TextView nextVideo = view.findViewById(ViewIds.next_video_textview);
        nextVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testListener.onNextRequested();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        playbackListener = null;
        testListener = null;
        exitListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView; the flag count is saved even
        // when completed but only read when not.
        int currentPosition = videoView.getCurrentPosition();
        outState.putInt("video_current_position", currentPosition);
        boolean videoIsPlaying = videoView.isPlaying();
        outState.putBoolean("video_is_playing", videoIsPlaying);
        outState.putBoolean("video_was_completed",videoCompleted);
        int numFlags = flagsView.getNumberOfFlagsToShow();
        outState.putInt("number_of_clicked_flags",numFlags);
    }

    /**
     * Paused state: the flags are hidden and the resume overlay, whose text view restarts
     * playback, is shown.
     */
    private void showResumeControls(){
        pauseResumeButton.setText("RESUME");
        flagsView.setVisibility(View.INVISIBLE);
        resumeFrameLayout.setVisibility(View.VISIBLE);
    }

    private void showPauseButton(){
        pauseResumeButton.setText("PAUSE");
        flagsView.setVisibility(View.VISIBLE);
        resumeFrameLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Each pause or start also tells the host, which clears or sets the window's keep-screen-on
     * flag.
     */
    private void pauseVideo(){
        videoView.pause();
        showResumeControls();
        playbackListener.onPlaybackStopped();
    }

    private void playVideo(){
        videoView.start();
        showPauseButton();
        playbackListener.onPlaybackStarted();
    }

    /**
     * End-of-clip state: both the flags and the resume overlay are hidden, the next/finish buttons
     * appear and the main button reads "Next video".
     */
    public void showNextVideoControls(){
        flagsView.setVisibility(View.INVISIBLE);
        resumeFrameLayout.setVisibility(View.INVISIBLE);
        endClipButtonsContainer.setVisibility(View.VISIBLE);
        pauseResumeButton.setText("Next video");
    }

    /**
     * The three argument keys written here are the ones read in onCreate and onCreateView.
     */
    public static PlayVideoTestFragment newInstance(ContentSource uriSupplier, Video video, String videoTitle){
        Bundle args = new Bundle();
        args.putParcelable("uri_supplier",uriSupplier);
        args.putParcelable("video_object",video);
        args.putString("video_title",videoTitle);
        PlayVideoTestFragment fragment = new PlayVideoTestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implemented by the host to record click positions and completions and to keep the screen on
     * only while a video plays.
     */
    public interface PlaybackListener{
        void onPositionClicked(int videoId, int positionMillis);
        void onVideoCompleted(int videoId);
        void onPlaybackStarted();
        void onPlaybackStopped();
    }

    /**
     * Navigation requests: load the next unshown video or go to the results.
     */
    public interface TestListener{
        void onNextRequested();
        void onFinishRequested();
    }

    /**
     * Called from the exit button; the host shows an exit confirmation.
     */
    public interface ExitListener{
        void onExitRequested();
    }

}
