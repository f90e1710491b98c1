/*
 * Only a nested callback is declared, taking the source URI and the item's new state.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

/**
 * Hears of the state changes of a cache's items.
 */
public interface CacheStatusListener {
    interface CacheStatusCallback {
        void onStatusChanged(String fromUri, CacheItem.CacheItemState status);
    }
}
