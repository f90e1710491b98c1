/*
 * Declares the one method through which a track's TrackInfo is delivered.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

/**
 * Receives, on the UI thread, the tags read from a track's file.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
