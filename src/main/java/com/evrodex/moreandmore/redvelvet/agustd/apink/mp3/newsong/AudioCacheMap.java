/*
 * Entries live in a LinkedHashMap in insertion order, and every put through item() may evict the
 * oldest entry and delete its file. Getters never add entries, while setters add them on demand;
 * all access from outside runs synchronized on the map, so both callbacks run while its lock is
 * held. load and save share one format, count then key, path, size and cached flag per entry,
 * which keeps the eviction order across a restart; the item state is not stored.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache of downloaded files, keyed by each file's remote URI. Past its capacity it drops its
 * eldest entry, deletes that entry's file and reports through deleteCallback. Every state change
 * of an item goes to statusCallback. It is built before its service has a Context, so its
 * directory needs none. A map is stored as the app-private file named by its key.
 */
public class AudioCacheMap {
    /**
     * Told of each eviction that had a file: fromUri is the evicted key, toPath its file and
     * deleted what File.delete returned.
     */
    public interface CacheDeleteCallback {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    /**
     * With capacity 0 every put is evicted at once, so this map never holds an entry.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);
    /** Ends the path of a file while it is being downloaded. */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Set by callers after construction; while null, state changes go unreported.
     */
    CacheStatusListener.CacheStatusCallback statusCallback;
    CacheDeleteCallback deleteCallback;
    /**
     * Built from external storage alone, so every instance, even one made only to read this path,
     * has the same directory.
     */
    private final String directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // LinkedHashMap calls removeEldestEntry after each put: with capacity 2, putting a, b and
        // c leaves size 3 > 2, so a is dropped.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only an entry marked cached with a non-empty path has a file to delete and
                // report; any other is dropped silently.
                if (item.cached && item.path.length() > 0) {
                    boolean deleted = new File(item.path).delete();
                    // The field is read at each eviction, so a callback set after construction is
                    // used.
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleteResult(eldest.getKey(), item.path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /** Reads the map stored under key; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String key) throws IOException {
        // The default capacity applies while reading, so a stored map with more entries drops its
        // oldest ones and deletes their files; no deleteCallback is set yet, so nothing reports
        // it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(key)))) {
            // A file cut short throws EOFException, an IOException, and no map is returned.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.size = in.readInt();
                item.cached = in.readBoolean();
            }
        }
        return map;
    }

    synchronized void save(Context context, String key) throws IOException {
        // MODE_PRIVATE replaces any earlier file of this name; the lock keeps the count matching
        // the entries written after it.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(key, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeInt(entry.getValue().size);
                out.writeBoolean(entry.getValue().cached);
            }
        }
    }

    /**
     * Not synchronized itself: its callers hold the lock, except load, whose map is not yet
     * shared.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * An unknown key yields CacheItem.empty() and is not added, so queries never cause an
     * eviction.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    synchronized String getItemTempPath(String key) {
        String path = getItemPath(key);
        // No path yields an empty string; a path /d/x.mp3 becomes /d/x.mp3.part.
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    synchronized CacheItem.CacheItemState getItemState(String key) {
        return getItem(key).state;
    }

    synchronized void setItemState(String key, CacheItem.CacheItemState state) {
        CacheItem item = item(key);
        // The callback fires only on a real change.
        if (item.state != state) {
            item.state = state;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, state);
            }
        }
    }

    synchronized void setItemFlag(String key, boolean cached) {
        item(key).cached = cached;
    }

    synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    synchronized void setItemSizeAndState(String key, int size, CacheItem.CacheItemState state) {
        setItemSize(key, size);
        setItemState(key, state);
    }

    String getDirectory() {
        return directory;
    }

    /** A path in the directory, of a name made unique by the key's hash and ending as the key does. */
    String createItemPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(key.hashCode()) + "-" + name).getPath();
    }

    /** Takes the other map's entries that this one lacks, or holds without a cached file. */
    void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The other map's entries are copied under its lock and merged under this one, so no
            // thread holds both locks at once.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.cached && entry.getValue().cached)) {
                    // The CacheItem object is then shared by both maps; a new key may evict this
                    // map's oldest entry, and no status callback runs for merged items.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
