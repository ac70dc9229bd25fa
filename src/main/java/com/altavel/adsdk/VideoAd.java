/*
 * Holds a single process-wide listener slot for video ad events; setting a listener replaces the
 * previous one, and null clears it.
 */
package com.altavel.adsdk;

/** Holds the host app's listener for the video ads that InterstitialAdActivity plays. */
public class VideoAd {

    public interface VideoAdListener {
        void onVideoAdStart();

        void onVideoAdProgress(int current, int max);

        void onVideoAdComplete();

        void onVideoAdFailed(String reason);
    }

    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final VideoAd INSTANCE = new VideoAd();
    private VideoAdListener videoAdListener;

    public static VideoAd getInstance() {
        return INSTANCE;
    }

    public VideoAdListener getVideoAdListener() {
        return videoAdListener;
    }

    public void setVideoAdListener(VideoAdListener listener) {
        videoAdListener = listener;
    }
}
