/*
 * Each call to setVideoURI or setAssetFileDescriptor builds a new MediaPlayer through openPlayer,
 * which first releases the old one. It then wires the player's callbacks to forward to the
 * MediaPlayListener. The public playback calls and the prepared callback share the fields
 * prepared, startWhenPrepared and seekWhenPrepared, so a request made before preparation is acted
 * on when onPrepared runs. The SurfaceHolder callbacks attach and detach the player's display as
 * the surface comes and goes. Leaving the window releases the player for good, so playing again
 * needs a new source.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays one video through a MediaPlayer, from a Uri or from an AssetFileDescriptor (an entry of
 * the video zip). Preparing is asynchronous: a start or seek asked before the player is prepared is
 * remembered and carried out once it is. The view keeps the video's aspect ratio.
 */
public class CustomVideoView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * The current player, replaced on each source call and null after release.
     */
    private MediaPlayer mediaPlayer;
    private MediaPlayListener mediaPlayListener;
    /**
     * True only from the current player's onPrepared until the next release; every call that needs
     * a prepared player checks it first.
     */
    private boolean prepared;
    /**
     * The wish to play. Start sets it; pause, completion, an error or a failed open clears it;
     * onPrepared reads it.
     */
    private boolean startWhenPrepared;
    /**
     * Pending position in milliseconds, where 0 means no pending seek.
     */
    private int seekWhenPrepared;
    /**
     * Video size in pixels, 0 until the player reports it; onMeasure sizes the view from it.
     */
    private int videoWidth, videoHeight;

    public CustomVideoView(Context context) {
        super(context);
        // The callback lets the view hand the surface to the player once the surface exists.
        getHolder().addCallback(this);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(this);
    }

    public void setVideoURI(Uri uri) {
        // Only prepared is reset here, so a start or seek asked before this call still applies to
        // the new source.
        MediaPlayer player = openPlayer();
        try {
            player.setDataSource(getContext(), uri);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // On failure the new player stays current with prepared false, and the error reaches
            // the listener later.
            onOpenFailed(player);
        }
    }

    public void setAssetFileDescriptor(AssetFileDescriptor afd) {
        MediaPlayer player = openPlayer();
        try {
            // Only the entry's byte range within the file is played, given by its start offset and
            // length.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            onOpenFailed(player);
        }
    }

    public void setMediaPlayListener(MediaPlayListener mediaPlayListener) {
        this.mediaPlayListener = mediaPlayListener;
    }

    public void start() {
        // Set before the check so that a start asked before preparation is carried out in
        // onPrepared.
        startWhenPrepared = true;
        if (prepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        // Cleared even when not prepared, which cancels a pending start.
        startWhenPrepared = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
            // Example: seekTo(5000) before preparation stores 5000; onPrepared seeks there and
            // resets the field to 0.
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    /**
     * Before the player is prepared this is the position a seek asked for (0 if none). May be
     * called from another thread; a released player throws IllegalStateException.
     */
    public int getCurrentPosition() {
        // Read once into a local, so a release that nulls the field between the check and the call
        // cannot cause a NullPointerException.
        MediaPlayer player = mediaPlayer;
        if (!prepared || player == null) {
            return seekWhenPrepared;
        }
        return player.getCurrentPosition();
    }

    /**
     * The duration in milliseconds, or -1 until the player is prepared.
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    private MediaPlayer openPlayer() {
        // Frees the previous player and clears prepared before the new player replaces it.
        release();
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Ignores a late callback from a player that a newer source has already replaced.
                if (mp != mediaPlayer) return;
                prepared = true;
                setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                // The seek comes before the start, so playback begins at the pending position.
                if (seekWhenPrepared != 0) {
                    mp.seekTo(seekWhenPrepared);
                    seekWhenPrepared = 0;
                }
                if (startWhenPrepared) {
                    mp.start();
                }
                if (mediaPlayListener != null) {
                    mediaPlayListener.onPrepared(mp);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion ends the wish to play, so a later preparation does not start playback
                // on its own.
                startWhenPrepared = false;
                if (mediaPlayListener != null) {
                    mediaPlayListener.onCompletion(mp);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                startWhenPrepared = false;
                // Returning false when no listener handles the error makes MediaPlayer go on to
                // call the completion listener.
                return mediaPlayListener != null && mediaPlayListener.onError(mp, what, extra);
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return mediaPlayListener != null && mediaPlayListener.onInfo(mp, what, extra);
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                setVideoSize(width, height);
            }
        });
        // If the surface does not exist yet, surfaceCreated attaches it later.
        if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
            player.setDisplay(getHolder());
        }
        return player;
    }

    /**
     * A source that cannot be opened is reported like a playback error, after the caller has had
     * the chance to attach its listener.
     */
    private void onOpenFailed(final MediaPlayer player) {
        startWhenPrepared = false;
        // Posting puts the report on the view's message queue. A listener set right after the
        // source call returns still receives it.
        post(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayListener != null) {
                    mediaPlayListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            }
        });
    }

    private void setVideoSize(int width, int height) {
        // An unchanged size skips the relayout.
        if (width == videoWidth && height == videoHeight) return;
        videoWidth = width;
        videoHeight = height;
        // Zero sizes keep the surface's own size but still trigger a relayout.
        if (width > 0 && height > 0) {
            getHolder().setFixedSize(width, height);
        }
        requestLayout();
    }

    private void release() {
        // Cleared first, so the prepared checks stop every call from reaching the released player.
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the video size under an UNSPECIFIED spec and the spec's size
        // otherwise.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // Fit the video inside the space given, keeping its aspect ratio.
        if (videoWidth > 0 && videoHeight > 0) {
            // Cross-multiplying compares aspect ratios without floats. Example: a 1920x1080 video
            // in 1000x1000 gives 1920000 > 1080000, so height = 1000*1080/1920 = 562.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Attaches the surface to a player that was created before the surface existed.
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Without a surface the video cannot be seen, so playback is paused; the player and its
     * position are kept.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            if (prepared && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            // Detaches the surface before it goes away; surfaceCreated attaches the next one.
            mediaPlayer.setDisplay(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After this, playing again needs a new setVideoURI or setAssetFileDescriptor call.
        release();
    }

    /**
     * The return values of onError and onInfo become the return values of the player's own
     * listeners.
     */
    public interface MediaPlayListener {
        void onPrepared(MediaPlayer mp);

        void onCompletion(MediaPlayer mp);

        boolean onError(MediaPlayer mp, int what, int extra);

        boolean onInfo(MediaPlayer mp, int what, int extra);
    }
}
