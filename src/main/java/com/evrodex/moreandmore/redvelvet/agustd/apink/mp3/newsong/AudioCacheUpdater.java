/*
 * For each intent the worker finds the map, sets the key's path, cached flag and DOWNLOADED state
 * in that order, and writes the whole map to the private file. The answer follows in every case
 * and carries all of the request's extras, so a receiver can tell which key and path it concerns.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the one
 * registered with AudioCacheService, else the stored one), stores that map, and answers SAVED
 * with the request's extras, or ERROR. It is started with startForegroundService, so it enters
 * the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            // Fallback order: the registered map, then the stored file, then a new empty map when
            // no file exists; a map found the second or third way is saved but not registered.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setItemPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setItemFlag(key, true);
            // The state goes last, so a statusCallback on a registered map sees path and flag
            // already set.
            map.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
