/*
 * Plays one video at a time with MediaPlayer drawing on a child SurfaceView, and tells every added
 * listener about clicks, play, pause, resume, completion, errors and progress once a second.
 * playAd prepares asynchronously, and onPrepared starts playback unless pause came first, in which
 * case resume starts it. The surface may appear before or after playAd, so the holder is kept and
 * attached whenever both exist. stopAd releases the player and cancels pending updates, and should
 * be called when the view goes away.
 */
package com.altavel.adsdk.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.altavel.adsdk.utils.SDKLog;

import java.util.ArrayList;

/** Plays a video ad through MediaPlayer on a surface, reporting to its callbacks. */
public class VideoPlayerView extends FrameLayout implements Player, SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Copied before each loop, so a listener may add another while it is being called.
     */
    private final ArrayList<VideoPlayerListener> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private SurfaceHolder holder;
    /**
     * prepared means MediaPlayer finished preparing; started means playback began since playAd;
     * paused means the host asked to pause, which also holds back the first start.
     */
    private boolean prepared;
    private boolean paused;
    private boolean started;
    /**
     * The last second reported; -1 after playAd so that second 0 is sent.
     */
    private int lastSecond;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                return;
            }
            // Whole seconds, e.g. 2500 ms is second 2.
            int second = mediaPlayer.getCurrentPosition() / 1000;
            if (second != lastSecond) {
                lastSecond = second;
                for (VideoPlayerListener l : new ArrayList<>(callbacks)) {
                    l.onVideoProgress(VideoPlayerView.this, second, mediaPlayer.getDuration() / 1000);
                }
            }
            // Waits until the next whole second, e.g. at 2300 ms it runs again after 700 ms.
            handler.postDelayed(this, 1000 - mediaPlayer.getCurrentPosition() % 1000);
        }
    };

    public VideoPlayerView(Context ctx) {
        super(ctx);
        SurfaceView surface = new SurfaceView(ctx);
        surface.getHolder().addCallback(this);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (VideoPlayerListener l : new ArrayList<>(callbacks)) {
                    l.onVideoClick(VideoPlayerView.this);
                }
            }
        });
    }

    public void addCallback(VideoPlayerListener listener) {
        callbacks.add(listener);
    }

    public void playAd(String pathOrUrl) {
        // Releases any earlier player first, so only one plays.
        stopAd();
        prepared = false;
        started = false;
        lastSecond = -1;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        if (holder != null) {
            // Attaches the surface if it already exists; otherwise surfaceCreated does it.
            mediaPlayer.setDisplay(holder);
        }
        try {
            mediaPlayer.setDataSource(pathOrUrl);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            SDKLog.e("VideoPlayerView", "cannot play " + pathOrUrl + ": " + e);
            // posted, so that callbacks added after playAd hear it
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    public void pause() {
        paused = true;
        // Before preparation nothing plays, and the paused flag alone keeps onPrepared from
        // starting.
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            for (VideoPlayerListener l : new ArrayList<>(callbacks)) {
                l.onVideoPause(this);
            }
        }
    }

    public void resume() {
        boolean wasPaused = paused;
        paused = false;
        // Preparation finished while paused, so onPrepared starts playback now.
        if (prepared && !started) {
            onPrepared(mediaPlayer);
        } else if (prepared && wasPaused && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            handler.post(progress);
            for (VideoPlayerListener l : new ArrayList<>(callbacks)) {
                l.onVideoResume(this);
            }
        }
    }

    public void stopAd() {
        // Clears all posted work, including a pending progress tick and a posted error.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Stays prepared and waits for resume.
        if (paused) {
            return;
        }
        started = true;
        mp.start();
        for (VideoPlayerListener l : new ArrayList<>(callbacks)) {
            l.onVideoPlay(this);
        }
        handler.post(progress);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progress);
        for (VideoPlayerListener l : new ArrayList<>(callbacks)) {
            l.onVideoComplete(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(progress);
        for (VideoPlayerListener l : new ArrayList<>(callbacks)) {
            l.onVideoError(this);
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The display is detached so the player no longer draws to the destroyed surface.
        this.holder = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
