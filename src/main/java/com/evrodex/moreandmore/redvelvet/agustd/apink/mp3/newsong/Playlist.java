/*
 * Holds one playlist's metadata and ordered tracks, plus two Task subclasses that produce it.
 * PlaylistIo round-trips it through a data stream in a fixed field order, and PlaylistExpander
 * zips four parallel arrays into AudioItems. Both move a volatile state from PENDING to RUNNING
 * and then to DONE, FAILED or CANCELLED, and both poll for CANCELLED once per track.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistIo reads and writes it as an app-private file, and
 * PlaylistExpander builds it from the track arrays.
 */
public class Playlist {
    final String id;
    String name;
    String author;
    long created;
    String description;
    String image;
    /**
     * Kept in play order, and AudioService walks it front to back to find the next track.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The state of a read, write or expansion. CANCELLED may be set from another thread, and a
     * running read or expansion stops at its next track once it sees it.
     */
    abstract static class Task {
        /**
         * Volatile, so a CANCELLED set on one thread is seen by a loop running on another.
         */
        volatile PlaylistIo.LoaderState state = PlaylistIo.LoaderState.PENDING;

        boolean isPending() {
            return state == PlaylistIo.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistIo.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistIo.LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == PlaylistIo.LoaderState.FAILED;
        }
    }

    /**
     * Reads a playlist from, or writes one to, the app-private file of the given name. A file
     * that is not a playlist fails the read without an exception.
     */
    static class PlaylistIo extends Task {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Written first by write() and checked first by read(), so files not made by write() are
         * rejected.
         */
        private static final int MAGIC = 0x504c5331;

        /** When the file was last saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistIo() {
        }

        PlaylistIo(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when no such file was saved. */
        void read(Context context, String filename) throws IOException {
            // A task cancelled before it starts does not open the file and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // This is taken before the header check, so it is set even when the read ends
                // FAILED.
                timestamp = context.getFileStreamPath(filename).lastModified();
                if (in.readInt() != MAGIC) {
                    state = LoaderState.FAILED;
                    return;
                }
                // Fields must be read in exactly the order write() emits them: id, name, author,
                // created, description, image, the track count, then four strings per track.
                Playlist p = new Playlist(in.readUTF(), in.readUTF());
                p.author = in.readUTF();
                p.created = in.readLong();
                p.description = in.readUTF();
                p.image = in.readUTF();
                // A zero or negative count gives an empty track list.
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        // Returning here leaves playlist unchanged and the state CANCELLED, so
                        // createPlaylist gives null on a fresh reader.
                        return;
                    }
                    p.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = p;
                state = LoaderState.DONE;
            } catch (IOException e) {
                // A cancel overrides failure, so a read stopped during a cancel still reports
                // CANCELLED. openFileInput's FileNotFoundException is caught here too, since it
                // comes from the resource clause.
                if (!isCancelled()) {
                    state = LoaderState.FAILED;
                }
                throw e;
            }
        }

        void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeInt(MAGIC);
                // Nulls are written as empty strings, so a playlist read back has "" where it had
                // null.
                out.writeUTF(text(playlist.id));
                out.writeUTF(text(playlist.name));
                out.writeUTF(text(playlist.author));
                out.writeLong(playlist.created);
                out.writeUTF(text(playlist.description));
                out.writeUTF(text(playlist.image));
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes, and that ends the write FAILED.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    out.writeUTF(text(track.location));
                    out.writeUTF(text(track.title));
                    out.writeUTF(text(track.description));
                    out.writeUTF(text(track.type));
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // The try closes and flushes the stream first, so lastModified reflects the finished
            // file.
            timestamp = context.getFileStreamPath(filename).lastModified();
            state = LoaderState.DONE;
        }

        /** The playlist that was read, or null when none was. */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        private static String text(String s) {
            return s == null ? "" : s;
        }
    }

    /**
     * Builds a playlist of the given id and name, with the fields set on the expander, from the
     * four track arrays: files (each track's location), titles, descriptions and types.
     */
    static class PlaylistExpander extends Task {
        final String id;
        final String name;
        String author;
        long created;
        String description;
        String image;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Returns null when cancelled, or when the four arrays differ in length. */
        Playlist expand() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistIo.LoaderState.RUNNING;
            // All four arrays must be set by setTracks before expand. For example, 3 files and 2
            // titles ends FAILED and returns null.
            int count = files.length;
            if (titles.length != count || descriptions.length != count || types.length != count) {
                state = PlaylistIo.LoaderState.FAILED;
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            // The optional fields are copied as they stand, so unset ones stay null in the
            // playlist.
            playlist.author = author;
            playlist.created = created;
            playlist.description = description;
            playlist.image = image;
            for (int i = 0; i < count; i++) {
                if (isCancelled()) {
                    return null;
                }
                // Index i of each array forms track i, in the same argument order that PlaylistIo
                // reads.
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            state = PlaylistIo.LoaderState.DONE;
            return playlist;
        }

        void cancel() {
            // This also marks an expander that has not started yet, so a later expand() returns
            // null at once.
            state = PlaylistIo.LoaderState.CANCELLED;
        }
    }
}
