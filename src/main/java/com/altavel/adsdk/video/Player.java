package com.altavel.adsdk.video;

/** What plays a video ad, as handed to VideoPlayerListener. */
public interface Player {
}
