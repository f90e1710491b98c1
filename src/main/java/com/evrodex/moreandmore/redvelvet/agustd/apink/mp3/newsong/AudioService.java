/*
 * An ACTION_PLAY intent carries a track's location and its local file path, and play() swaps in a
 * fresh MediaPlayer for it. onCompletion then walks the static playlist to chain the next cached
 * track. A failed start, or reaching the end of the list, releases the player and stops the
 * service.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a cached track with MediaPlayer. It keeps the playlist that PlaylistManager hands it, and
 * when a track ends it goes on to the next track of that playlist whose file is cached.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioService.action.PLAY";
    static final String EXTRA_LOCATION = "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.LOCATION";
    static final String EXTRA_PATH = "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.PATH";

    /**
     * Static and volatile, so the setters need no instance and a list set on another thread is
     * seen by onCompletion.
     */
    private static volatile Playlist playlist;
    MediaPlayer player;
    /** The location of the track that plays. */
    String location;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_LOCATION), intent.getStringExtra(EXTRA_PATH));
        }
        // Not sticky: if the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void play(String trackLocation, String path) {
        // The previous player is released first, so at most one MediaPlayer is held at a time.
        release();
        location = trackLocation;
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(path);
            // prepare() is synchronous, so a bad file fails here and is handled by the catch
            // below.
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Unable to play " + path, e);
            release();
            stopSelf();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The list is read once, so the whole scan uses one list even if a setter replaces it
        // meanwhile.
        Playlist current = playlist;
        AudioCacheMap cache = current == null ? null : AudioCacheService.getCache(current.id);
        if (cache != null) {
            boolean afterCurrent = false;
            for (AudioItem track : current.tracks) {
                if (afterCurrent && cache.isCached(track.location)) {
                    play(track.location, cache.getItemPath(track.location));
                    return;
                }
                // This is set after the check, so the track that just played is never replayed.
                // For example, with tracks A, B, C where A played and only C is cached, C plays
                // next. A location that is not in the list ends playback.
                afterCurrent |= track.location.equals(location);
            }
        }
        release();
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
