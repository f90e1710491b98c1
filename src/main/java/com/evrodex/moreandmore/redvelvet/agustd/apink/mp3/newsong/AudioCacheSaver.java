/*
 * Each intent names a map registered with AudioCacheService; the worker saves it and broadcasts
 * the outcome with the file name in every case. enterForeground is shared with AudioCacheUpdater
 * and runs from onCreate, before any intent is handled.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app-private file of that
 * name, and answers SAVED or ERROR. It is started with startForegroundService, so it enters the
 * foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Shows the notification that a service started with startForegroundService owes. */
    static void enterForeground(Service service) {
        // Both services call this from onCreate with the same notification id and channel id
        // audio_cache, showing the app name with the system download icon.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.app_name))
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR is the default, so a name with no registered map answers ERROR as a failed write
        // does.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(PREFIX + "extra.FILENAME", fileName));
    }
}
