/*
 * Fields start as an empty path, size 0, READY and not cached. empty() gives a fresh object on
 * each call, so no entry is shared.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

/**
 * An entry of an AudioCacheMap: where its file is, its size, its state, and whether the file is
 * cached.
 */
public class CacheItem {
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    int size;
    CacheItemState state = CacheItemState.READY;
    boolean cached;

    /** A new entry that has no file. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
