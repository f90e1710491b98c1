/*
 * Handles one load request per intent on the IntentService worker: the stored map is read and
 * registered under its file name, and a broadcast with the outcome follows in every case, failures
 * included.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map stored in the app-private file FILENAME, registers it with
 * AudioCacheService.putCache under that name, and answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // MERGE_AND_DELETE is passed back unchanged, false when the request lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(PREFIX + "extra.FILENAME", fileName)
                        .putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false)));
    }
}
