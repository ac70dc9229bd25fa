/*
 * Receives playback events for a Player; VideoPlayerView calls these on the main thread as its
 * video is clicked, plays, pauses, resumes, ends or fails.
 */
package com.altavel.adsdk.video;

public interface VideoPlayerListener {
    void onVideoClick(Player player);

    void onVideoComplete(Player player);

    void onVideoError(Player player);

    void onVideoPause(Player player);

    void onVideoPlay(Player player);

    /** current and max in whole seconds. */
    void onVideoProgress(Player player, int current, int max);

    void onVideoResume(Player player);

    void onVideoVolumeChanged(Player player, int volume);
}
