/*
 * Holds four strings set once in the constructor; all are final, so a track never changes after it
 * is built.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

/**
 * One track of a playlist. Its location is the file's URI, which is also its key in the cache.
 */
final class AudioItem {
    final String location;
    final String title;
    final String description;
    final String type;

    AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
