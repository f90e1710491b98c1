/*
 * Holds the artist, album and genre tags of an audio file. read fills them through one
 * MediaMetadataRetriever, and tag turns each absent value into an empty string, so callers never
 * see null.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's file that the info dialog shows.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags of the file at path; a tag that the file lacks is "". Throws a
     * RuntimeException when the file cannot be read.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // If the path cannot be opened, setDataSource throws and the exception leaves read.
            // The finally block still releases the retriever.
            retriever.setDataSource(path);
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            // In the SDK this is compiled against, release declares IOException. The retriever is
            // being discarded either way, so that failure is ignored.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
