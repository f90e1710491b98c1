package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

/**
 * Completion callback for the DeleteFileTask that adoptCache starts on the adopted key's stored
 * file.
 */
final class CacheFileDeleteCallback implements DeleteFileTask.Callback {
    final AudioCacheService service;
    final String path;

    CacheFileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onComplete(boolean result) {
        // the result of deleting the stored cache file is ignored
    }
}
