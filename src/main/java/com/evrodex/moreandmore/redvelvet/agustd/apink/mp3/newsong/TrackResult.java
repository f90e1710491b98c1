/*
 * Carries the one value that TrackSource passes to onTrackResult, and it never changes after
 * construction.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

/**
 * What TrackSource found for a track: the cached file to play, or null when there is nothing to
 * play.
 */
final class TrackResult {
    final String path;

    TrackResult(String path) {
        this.path = path;
    }
}
