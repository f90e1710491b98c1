/*
 * Runs one test in order: two starts with a kill between, then, only if the track property is set,
 * a tap, a second tap, a long press, a restart and a delete, printing each outcome. Every action
 * is followed by a Host pump, and results are read from shared state, the Host's services map, the
 * cache service and the current playlist, rather than from return values.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would, with Robolectric standing for the device (see README.md), and
 * prints what the screen shows: the tracks on a first start and on a second one. With
 * -Dtrack=N and a static HTTP server on localhost:8000 serving the shipped track files, it also
 * taps track N (which downloads, then plays it), taps it again (it plays from the cache), long
 * presses it (its info) and, after a restart of the app, deletes its cached file.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * A fresh Host per test, whose constructor clears static state an earlier test left.
     */
    private final Host host = new Host();

    @Test
    public void start() throws Exception {
        show("First start", host.start());
        // The second start begins with no static state, so its list shows only what the first left
        // stored.
        host.kill();
        AudioPlayer player = host.start();
        show("Second start", player);
        String track = System.getProperty("track");
        if (track == null) {
            return;
        }
        // The property is a 0-based list position and must lie within the playlist, or get throws.
        int position = Integer.parseInt(track);
        AudioItem item = PlaylistManager.getCurrentPlaylist().tracks.get(position);
        AudioCacheService cache = host.service(AudioCacheService.class);
        System.out.println("Tap on " + item.title + " (cached: " + cache.isCached(item.location) + ")");
        final StringBuilder progress = new StringBuilder();
        // Each progress broadcast overwrites the text with the current download notification, so
        // only the last one is printed.
        LocalBroadcastManager.getInstance(player).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progress.setLength(0);
                progress.append(shown.extras.getString(Notification.EXTRA_TITLE)).append(' ')
                        .append(shown.extras.getString(Notification.EXTRA_TEXT)).append(": ")
                        .append(shown.extras.getInt(Notification.EXTRA_PROGRESS)).append(" of ")
                        .append(shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX)).append(" bytes");
            }
        }, progressFilter());
        // tap pumps after the click, so work started through services and the main looper has run
        // before the next print.
        tap(player, position, false);
        System.out.println("Last download notification: " + progress);
        System.out.println("Cached at " + cache.getItemPath(item.location) + ": " + cache.isCached(item.location));
        playing();
        System.out.println("Tap on " + item.title + " again");
        tap(player, position, false);
        playing();
        System.out.println("Long press on " + item.title);
        tap(player, position, true);
        AlertDialog info = host.infoDialog();
        System.out.println(info == null ? "No track info" : shadowOf(info).getMessage());
        host.kill();
        host.start();
        // kill cleared the services map, so the new cache service instance must be fetched again.
        cache = host.service(AudioCacheService.class);
        System.out.println("After a restart, cached: " + cache.isCached(item.location));
        String path = cache.getItemPath(item.location);
        cache.deleteCachedFile(item.location);
        // The pump runs whatever the delete posted or started before the file is checked.
        host.pump();
        System.out.println("Deleted " + path + ": cached " + cache.isCached(item.location)
                + ", file there " + new java.io.File(path).exists());
    }

    private static IntentFilter progressFilter() {
        // Senders in this app add CATEGORY_DEFAULT, and a filter matches only if it lists every
        // category the intent carries.
        IntentFilter filter = new IntentFilter("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void show(String when, AudioPlayer player) {
        System.out.println(when + " (playlist " + PlaylistManager.readStatus(player) + "):");
        RecyclerView list = player.findViewById(R.id.tracks);
        // Only rows the RecyclerView has laid out are its children, so a long playlist prints only
        // its visible part.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            System.out.println("  " + ((TextView) item.findViewById(R.id.title)).getText()
                    + " - " + ((TextView) item.findViewById(R.id.description)).getText());
        }
    }

    private void tap(AudioPlayer player, int position, boolean longPress) {
        // The holder exists only for a row that is laid out.
        View item = ((RecyclerView) player.findViewById(R.id.tracks)).findViewHolderForAdapterPosition(position).itemView;
        if (longPress) {
            item.performLongClick();
        } else {
            item.performClick();
        }
        host.pump();
    }

    private void playing() {
        // The map holds AudioService only once pump has started it; its player and location fields
        // show what it plays.
        AudioService audio = (AudioService) host.services.get(AudioService.class);
        System.out.println(audio == null || audio.player == null ? "Nothing plays"
                : "Playing " + audio.location + " (MediaPlayer playing: " + audio.player.isPlaying() + ")");
    }
}
