/*
 * Turns an AudioItem's location into a file to play and reports it to a listener. A cached file
 * that still exists on disk is answered at once. On a miss, a download is started with an autoplay
 * PendingIntent. request gives exactly one onTrackResult when it can answer now, and on failure an
 * onMessage comes first. A download that starts gives no result from here.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Finds the file to play for a track: its cached file, or else a download into the cache whose
 * autoplay intent brings the track back to AudioPlayer. With no network the listener gets a
 * message of code -3, and when the download cannot start one of code -1, each followed by a
 * result with nothing to play.
 */
final class TrackSource {
    interface TrackSourceListener {
        void onTrackResult(TrackResult result);

        void onMessage(String message, int code);
    }

    private final Context context;
    private final AudioCacheService cache;

    TrackSource(Context context, AudioCacheService cache) {
        this.context = context;
        this.cache = cache;
    }

    void request(AudioItem item, TrackSourceListener listener) {
        // A null cache counts as a miss, so the code does not need a bound cache service to run.
        String path = cache != null && cache.isCached(item.location) ? cache.getItemPath(item.location) : null;
        // An entry the cache reports as cached still counts as a miss when its file is gone from
        // disk.
        if (path != null && new File(path).exists()) {
            listener.onTrackResult(new TrackResult(path));
            return;
        }
        if (!NetworkChecker.isAvailable()) {
            listener.onMessage(context.getString(R.string.no_network), -3);
        } else if (cache == null || !cache.download(item.location, false, true, autoplay(item))) {
            listener.onMessage(context.getString(R.string.download_not_started), -1);
        } else {
            // A started download ends the call without a result; the track comes back later
            // through the autoplay intent.
            return;
        }
        listener.onTrackResult(new TrackResult(null));
    }

    private PendingIntent autoplay(AudioItem item) {
        Intent play = new Intent(AudioPlayer.ACTION_PLAY_TRACK, null, context, AudioPlayer.class)
                .putExtra(AudioService.EXTRA_LOCATION, item.location);
        // The request code is the location's hash, so each track has its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same track is asked for again.
        return PendingIntent.getActivity(context, item.location.hashCode(), play,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
