/*
 * States of loading, expanding and saving a playlist; the tests read SAVED after a first start,
 * FRESH after a reload and STALE for an outdated file.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

/**
 * What the playlist service is doing or last did. Stored by name, so a renamed constant no longer
 * reads back.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
