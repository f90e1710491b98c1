/*
 * Keeps an in-memory AudioCacheMap of remote audio items for the selected cache file and hands
 * work to other services by intent: AudioCacheLoader reads a cache file, AudioCacheSaver writes
 * one, FileDownloader fetches audio, and AudioCacheUpdater records a download in a cache file that
 * is not current. Their replies come back as local broadcasts to four inner receivers registered
 * in onCreate, which update the current map and re-broadcast AudioCache events. Maps are kept by
 * key in the static cacheMaps table. loadingFileName and savingFileName block a repeat load or
 * save of one key, and pendingDownloads with activeDownloads decide when the service leaves the
 * foreground.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Status changes of the current map reach statusCallback only after cacheStatusCallback has
 * stamped the activity time and sent the local STATUS_CHANGE broadcast.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Shared by every instance of the service and created on the first putCache. It is a
     * ConcurrentHashMap, which accepts no null keys or values, so putCache drops empty keys and
     * turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * An empty value means no cache file has been chosen yet; setCurrentFile then carries the
     * entries gathered so far into the first file it selects.
     */
    private String currentFileName = "";
    /**
     * A key to load once the save in flight ends; every saver reply calls loadFile with it and
     * then clears it, and loadFile also clears it when it loads that same key.
     */
    private String pendingFileName = "";
    /**
     * Built once and reused, so each PROGRESS reply only changes the text and the bar of the same
     * ongoing notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Given to every map this service creates or adopts, so a deletion done inside a map becomes a
     * DELETED broadcast on success or an ERROR broadcast with the path on failure.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Exists from construction with the default capacity; onCreate replaces it only when it is
     * null or EMPTY_CACHE, and attaches cacheStatusCallback there, since the status callback is
     * not passed to the constructor.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Key of the load request in flight; loadFile returns early for the same key until the loader
     * reports LOADED for the current key, CANCELLED, ERROR or FILE_NOT_FOUND.
     */
    private String loadingFileName;
    /**
     * Key of the save request in flight; saveCache refuses a second save of that key until the
     * saver replies SAVED, CANCELLED or ERROR for it.
     */
    private String savingFileName;
    private Set<String> pendingDownloads;
    /**
     * Attached to the current map and to every map that selectCache or adoptCache makes current,
     * so every item state change is timestamped and broadcast with the state name and the remote
     * URI.
     */
    private CacheStatusListener.CacheStatusCallback cacheStatusCallback = new CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheItemState status) {
            // Moving the activity time past lastSaveTime makes isDirty true, so the next
            // saveIfChanged writes the map again.
            lastActivityTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.STATUS", status.name());
            statusIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(statusIntent);
            // The outside listener is optional and is called only after the local broadcast has
            // gone out.
            if (statusCallback != null) statusCallback.onStatusChanged(fromUri, status);
        }
    };
    private CacheStatusListener.CacheStatusCallback statusCallback;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Compared with lastSaveTime by isDirty. Example: activity at 5000 and last save at 4000 gives
     * dirty; a SAVED reply stamped 6000 makes it clean until the next change.
     */
    private long lastActivityTime;
    /**
     * Set only when the saver confirms the key held in savingFileName, so a failed or cancelled
     * save leaves the map dirty.
     */
    private long lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * Counts foreground starts made by download; finishDownload lowers it and leaves the
     * foreground when it reaches zero.
     */
    private int activeDownloads;


    /**
     * Capacity passed to every AudioCacheMap built in this service.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Cuts everything up to the last forward slash, and looks for a backslash only when there is
     * no forward slash. Example: "/sdcard/cache/x.mp3" gives "x.mp3", "C:\a\y.mp3" gives "y.mp3",
     * a path ending in a slash gives "", and null gives "".
     */
    private static String baseName(String path) {
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) pos = path.lastIndexOf('\\');
        if (pos >= 0) path = path.substring(pos + 1);
        return path;
    }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android O and later. Ongoing keeps
     * it from being swiped away, and alert-once keeps repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The counter goes up before startForeground so every started download is matched by one
     * finishDownload; a repeat call with the same id only replaces the shown notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The set is created on demand, and adding a URI already present changes nothing.
     */
    private void addPending(String remoteFile) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(remoteFile);
    }

    /**
     * Drops the set once empty so isPending and addPending see the same null state as at start.
     */
    private void removePending(String remoteFile) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(remoteFile);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /**
     * Leaves the foreground only when the last counted download ends. Example: two downloads give
     * a count of 2; the first finish leaves 1 and the notification stays; the second gives 0,
     * saves if dirty and removes the notification. The clamp keeps the count at zero when more
     * finishes arrive than starts, such as for URIs added to pendingDownloads by a DOWNLOADING
     * reply.
     */
    private void finishDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Saving comes before stopForeground so the save request is sent while the service is
            // still in the foreground.
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Every AudioCache broadcast here goes through LocalBroadcastManager, so only receivers inside
     * this process see it, and each carries CATEGORY_DEFAULT. LOADED carries the cache file key.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the saver or the loader cancels the request being tracked for this key.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a readable message and the remote URI it concerns under the FILE extra.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with the FILE extra set to "" and no message, used when a save or load fails
     * or the downloader gave no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED, ALREADY_IN_CACHE and DELETED below share the FROM_URI and TO_PATH extras and
     * differ only by action.
     */
    final void broadcastDownloaded(String fileName, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FROM_URI", fileName);
        intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the item is flagged cached and its file still exists, so no request
     * goes to the downloader.
     */
    final void broadcastAlreadyInCache(String fileName, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FROM_URI", fileName);
        intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from deleteCachedFile and from deleteCallback after the file at filePath was removed.
     */
    final void broadcastDeleted(String fileName, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FROM_URI", fileName);
        intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when a download finishes for a cache file other than the current one. Returns without
     * effect if any of the three strings is null or empty. The request goes to AudioCacheUpdater
     * as a foreground service with action SET_DOWNLOADED, and its SAVED, CANCELLED or ERROR reply
     * comes back to AudioCacheUpdaterReceiver.
     */
    private void updateCacheEntry(String fileName, String fromUri, String filePath, Intent requestIntent) {
        if (fileName == null || fileName.isEmpty() || fromUri == null || fromUri.isEmpty() || filePath == null || filePath.isEmpty()) return;
        Intent updateIntent = new Intent("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        // All extras of the downloader's reply are copied first, so AUTOPLAY and AUTOPLAY_INTENT
        // travel on to the updater and come back in its reply.
        if (requestIntent != null) {
            updateIntent.putExtras(requestIntent.getExtras());
        }
        // The three keys are written after the copy so they take precedence over any same-named
        // extras from the reply.
        updateIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.AUDIO_CACHE_FILENAME", fileName);
        updateIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.KEY", fromUri);
        updateIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.PATH", filePath);
        // On Android O and later the started service has to call startForeground soon after
        // starting; ContextCompat uses a plain start on older versions.
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * A null map removes the key, so passing null drops a stored map; an empty key changes
     * nothing.
     */
    public static void putCache(String currentKey, AudioCacheMap cache) {
        if (currentKey == null || currentKey.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) return;
        if (cache != null) {
            cacheMaps.put(currentKey, cache);
        } else {
            cacheMaps.remove(currentKey);
        }
    }

    /**
     * Returns null for an empty key or before any map has been stored.
     */
    public static AudioCacheMap getCache(String currentKey) {
        if (currentKey == null || currentKey.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(currentKey);
    }

    /**
     * Writes a true flag named "notfound_" plus the key into the private "AudioCacheService"
     * preferences, which mergeCachedFile checks before asking the loader again. Example: key
     * "b.cache" is stored as "notfound_b.cache". apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;

        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor settingsEditor = settings.edit();
        if (settingsEditor != null) {
            settingsEditor.putBoolean("notfound_".concat(String.valueOf(fileName)), true);
            settingsEditor.apply();
        }
    }

    /**
     * Returns without effect for an empty key, a null map or a key already being saved. The map is
     * stored under the key before the saver starts, so the intent only carries the key and
     * getCache for that key returns this map.
     */
    private void saveCache(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0 || map == null || key.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(key, map);
        intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILENAME", key);
        // Set before the service starts so a second request for the same key is refused until the
        // saver replies.
        savingFileName = key;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map stored under the key current. If none is stored, a new map is registered
     * and the loader is asked to fill it. Callbacks are re-attached so a map registered elsewhere
     * reports through this service. With save true, entries gathered in the previous current map
     * are merged into the key's map, the stored or the new one.
     */
    private void selectCache(String key, boolean save) {
        AudioCacheMap keyMap = getCache(key);
        if (keyMap == null) {
            // With no stored map the old current map is kept aside only so it can be merged into a
            // fresh one.
            AudioCacheMap collected = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusCallback = cacheStatusCallback;
            if (save && collected != null) {
                currentCache.mergeFrom(collected);
            }
            // The fresh map is stored before the load starts, so getCache finds a map for the key
            // while the loader runs.
            putCache(key, currentCache);
            // When the loader later reports LOADED for the current key, the receiver calls
            // selectCache again; whatever map is then stored under the key becomes current, with
            // this map merged into it if they differ.
            loadFile(key);
        } else {
            keyMap.deleteCallback = deleteCallback;
            keyMap.statusCallback = cacheStatusCallback;
            // The identity check stops a map from being merged into itself when the key's map is
            // already current.
            if (save && currentCache != null && keyMap != currentCache) {
                keyMap.mergeFrom(currentCache);
            }
            currentCache = keyMap;
        }
        // Set last in both branches, so in the first one loadFile runs while currentFileName still
        // names the previous file.
        currentFileName = key;
    }

    /**
     * Merges the current cache into the cache loaded under the given key, keeps the result
     * as the current cache, then removes the key's stored file and its cache entry.
     * @param key the file whose cache is adopted
     * @return true if a cache was found for the key, false otherwise.
     */
    private boolean adoptCache(String key) {
        // Refuses the current key because the steps below delete the key's stored file and table
        // entry, which for the current key are the ones in use.
        if (key == null || key.length() <= 0 || key.equals(currentFileName)) return false;
        AudioCacheMap keyMap = getCache(key);
        if (keyMap == null) return false;
        if (keyMap != null) {
            keyMap.deleteCallback = deleteCallback;
            keyMap.statusCallback = cacheStatusCallback;
            if (keyMap != currentCache && currentCache != null) {
                keyMap.mergeFrom(currentCache);
            }
            // The adopted map, now holding the merged entries, replaces the current one and is
            // stored under the current key, so the current key now points at it.
            currentCache = keyMap;
            putCache(currentFileName, currentCache);
        }
        // if there's an old file in storage, remove it
        File file = getFileStreamPath(key);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            new DeleteFileTask(new CacheFileDeleteCallback(this, path)).execute(new String[] { path });
        }
        // Marking the key stops mergeCachedFile from asking the loader about it again. Example:
        // current "a", adopt "b": b's map gets a's entries, is stored under "a", the "b" entry is
        // removed, b's file is deleted and "notfound_b" is set.
        markNotFound(this, key);
        if (key != null && key.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(key);
        }
        return true;
    }

    /**
     * Skips empty keys and a key that is already loading. The loader is started as a plain
     * service, not a foreground one.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // Loading the pending key fulfils it, so it is cleared here and not loaded again when the
        // next saver reply arrives.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * fileName must not be null. The same key as current does nothing. When a file is already
     * current its map is stored and saved under the old key, then the new key's map is selected
     * without merging, so two files never share entries. When no file was current yet, the entries
     * gathered so far are merged into the new file's map. Example: current "" with three items,
     * then "a" is set: a's map receives those three items.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() <= 0) return;
        if (currentCache != null) {
            if (fileName.equals(currentFileName)) return;
            if (currentFileName != null && currentFileName.length() > 0) {
                putCache(currentFileName, currentCache);
                saveCurrent(currentFileName);
            } else {
                selectCache(fileName, true);
                return;
            }
        }
        selectCache(fileName, false);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; its LOADED reply goes
     * to adoptCache and a FILE_NOT_FOUND reply marks the key. fromUri must not be null. Keys
     * already marked not found, and the current key, are skipped.
     */
    public final void mergeCachedFile(String fromUri) {
        if (fromUri.length() <= 0) return;
        boolean isNotFound = false;
        if (fromUri.length() > 0) {
            SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                isNotFound = settings.getBoolean("notfound_".concat(String.valueOf(fromUri)), false);
            }
        }
        if (isNotFound || fromUri.equals(currentFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILENAME", fromUri);
        intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    private void saveCurrent(String fileName) {
        saveCache(fileName, currentCache);
    }

    /**
     * True when an item changed or a load was accepted after the last confirmed save.
     */
    private boolean isDirty() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName; saveCache ignores it while that key is empty or already being
     * saved.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            saveCache(currentFileName, currentCache);
        }
    }

    /**
     * The lookups below delegate to the current map and return false, "" or CacheItem.empty() when
     * there is none, which happens only after onDestroy clears it.
     */
    public final boolean hasItem(String remoteFileName) {
        if (currentCache != null) return currentCache.hasItem(remoteFileName);
        return false;
    }

    public final boolean isCached(String remoteFileName) {
        if (currentCache != null) return currentCache.isCached(remoteFileName);
        return false;
    }

    public final String getItemPath(String remoteFileName) {
        if (currentCache != null) return currentCache.getItemPath(remoteFileName);
        return "";
    }

    public final String getItemTempPath(String key) {
        if (currentCache != null) return currentCache.getItemTempPath(key);
        return "";
    }

    public final CacheItem getCacheItem(String remoteFileName) {
        if (currentCache != null) return currentCache.getItem(remoteFileName);
        else return CacheItem.empty();
    }

    /**
     * True only for a URI this service started downloading or saw a DOWNLOADING reply for, and not
     * yet finished.
     */
    final boolean isPending(String remoteFile) {
        return (pendingDownloads != null && remoteFile != null && pendingDownloads.contains(remoteFile));
    }

    /**
     * Returns false unless a current map exists, the URI is non-empty, NetworkChecker reports a
     * network and the map flags the item cached; returns true once the deletion was handled or
     * started. An empty stored path returns true with no change. A missing file just has its flag
     * cleared and state set to READY, with no broadcast.
     */
    public final boolean deleteCachedFile(final String remoteFileName) {
        if ((currentCache != null) && (remoteFileName != null) && (remoteFileName.length() > 0) && NetworkChecker.isAvailable() && currentCache.isCached(remoteFileName)) {
            final String path = currentCache.getItemPath(remoteFileName);
            if ((path == null) || (path.length() <= 0)) return true;
            File file = new File(path);
            if (file.exists()) {
                // The file is removed asynchronously; the outcome arrives later in onComplete.
                new DeleteFileTask(new DeleteFileTask.Callback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            currentCache.setItemFlag(remoteFileName, false);
                            currentCache.setItemState(remoteFileName, CacheItem.CacheItemState.READY);
                            broadcastDeleted(remoteFileName, path);
                        } else {
                            broadcastErrorMessage(remoteFileName, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(new String[] { path });
            } else {
                currentCache.setItemFlag(remoteFileName, false);
                currentCache.setItemState(remoteFileName, CacheItem.CacheItemState.READY);
            }
            return true;
        } else return false;
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else return "";
    }

    /**
     * Downloads a file in background.
     *
     * @param remoteFileName the URI of the file to download.
     * @param overwrite  true to download again, false to leave the cached file if it exists.
     * @param autoPlay   true to trigger autoplay through <code>playIntent</code> when download completed
     * @param playIntent intent to play the file when autoplay is true
     * @return true if the file is already pending or cached, or the download was started, false otherwise.
     */
    public final boolean download(String remoteFileName, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        // A URI already pending returns true without a second request, even before a current map
        // exists.
        if (isPending(remoteFileName)) return  true;
        if (currentCache == null) return false;
        if ((remoteFileName != null) && (remoteFileName.length() > 0)) {
            // The shortcut needs both the cached flag and the file on disk; a flagged item whose
            // file is gone falls through to a new download.
            if ((!overwrite) && currentCache.isCached(remoteFileName)) {
                String alreadyInCachePath = currentCache.getItemPath(remoteFileName);
                if (new File(alreadyInCachePath).exists()) {
                    currentCache.setItemState(remoteFileName, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(remoteFileName, alreadyInCachePath);
                    return true;
                }
            }
            // Without a network the method returns false and leaves the item's state unchanged.
            if (NetworkChecker.isAvailable()) {
                // QUEUED is set first, so listeners get the STATUS_CHANGE before the download
                // starts and cancelDownload can already cancel it.
                currentCache.setItemState(remoteFileName, CacheItem.CacheItemState.QUEUED);
                // prepare download service
                new File(currentCache.getDirectory()).mkdirs();
                // A new local path is created and stored on the item, then read back from the map
                // for TO_PATH.
                String localTempPath = currentCache.createItemPath(remoteFileName);
                currentCache.setItemPath(remoteFileName, localTempPath);
                Intent localIntent = new Intent(this, FileDownloader.class);
                localIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FROM_URI", remoteFileName);
                localIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.TO_PATH", currentCache.getItemPath(remoteFileName));
                localIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.ACCEPT_HEADER", "audio/*");
                localIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.AUTOPLAY", autoPlay);
                // Tags the request with the current key; replies carry it back so the receiver can
                // tell whether they belong to the current map or must go to AudioCacheUpdater.
                localIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
                localIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) localIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.AUTOPLAY_INTENT", playIntent);
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached-file shortcut above is skipped.
                localIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                localIntent.putStringArrayListExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification notification = builder.setContentText("").build();
                // Enters the foreground, only for a download that starts, with an empty text line.
                // PROGRESS replies later fill in the file name.
                startForegroundNotification(notification);
                // start download service
                startService(localIntent);
                // Marked pending after the downloader starts, so a repeat call for this URI
                // returns true at the top.
                addPending(remoteFileName);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String sourceFile) {
        return download(sourceFile, false, false, null);
    }

    /**
     * Sends CANCEL only while the item is QUEUED or DOWNLOADING; the downloader's CANCELLED reply
     * then sets the state and ends the foreground count.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache == null) return;
        if ((fromUri == null) || (fromUri.length() <= 0)) return;
        CacheItem.CacheItemState state = currentCache.getItemState(fromUri);
        if ((state == CacheItem.CacheItemState.QUEUED) || (state == CacheItem.CacheItemState.DOWNLOADING)) {
            Intent intent = new Intent("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FROM_URI", fromUri);
            intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * The setters below change the current map and are ignored when there is none.
     */
    public final void setItemSizeAndState(String key, int size, CacheItem.CacheItemState state) {
        if (currentCache != null) currentCache.setItemSizeAndState(key, size, state);
    }

    public final void setItemState(String key, CacheItem.CacheItemState state) {
        if (currentCache != null) currentCache.setItemState(key, state);
    }

    public final void setItemFlag(String key, boolean state) {
        if (currentCache != null) currentCache.setItemFlag(key, state);
    }

    public final void setItemSize(String key, int size) {
        if (currentCache != null) currentCache.setItemSize(key, size);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own ServiceBinder holding this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained first, because the receiver registrations below and every broadcast helper use
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android O; the channel must be created before the first
        // startForeground uses it. It is low importance, hidden on the lock screen, with no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }
        // The map built at construction is normally kept; only a missing map or EMPTY_CACHE is
        // replaced.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY_CACHE)) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        currentCache.statusCallback = cacheStatusCallback;
        // Each receiver is registered only when its field is null, and registering the saver and
        // loader receivers also clears the matching in-flight key, so saves and loads can start
        // again.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are removed first and the in-flight keys cleared, then the map is saved if dirty;
     * since savingFileName was just cleared, that save is not refused, but its reply reaches no
     * receiver of this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay reachable through cacheMaps, so its callbacks are detached to stop it
        // calling into this destroyed service.
        if (currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action: START and SET_ITEM only keep the service started, SAVE_CACHE and
     * LOAD_CACHE fall back to the current key when FILENAME is empty, DOWNLOAD and DELETE forward
     * to the public methods. The intent and its action must not be null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILENAME");
            if (((key == null) || (key.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                key = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set the save happens only when dirty; the current map is saved
            // under key, which may differ from currentFileName when FILENAME was given.
            if (!onlyIfChanged || isDirty()) saveCurrent(key);
        } else if (action.equals("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILENAME");
            if (((key == null) || (key.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                key = currentFileName;
            }
            loadFile(key);
        } else if (action.equals("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.action.DOWNLOAD")) {
            download(
                    intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FROM_URI"),
                    intent.getBooleanExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FROM_URI"));
        }
        // NOT_STICKY: after the system kills the process the service is not recreated unless new
        // start requests arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind on a later bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * A reply counts for the current map when it carries the current key, or when the current map
     * already holds the URI. Replies without a FROM_URI are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFileName = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.AUDIO_CACHE_FILENAME");
            boolean isIntentActive = (intentFileName != null) && intentFileName.equals(currentFileName);
            if ("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                // Downloads started elsewhere are also added to pendingDownloads here, so their
                // later DOWNLOADED, CANCELLED or ERROR reply calls finishDownload.
                if ((isIntentActive) || currentCache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.TO_PATH");
                    currentCache.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            } else if ("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                boolean notifyAndFinish = false;
                // The item is flagged cached and marked DOWNLOADED before autoplay, so whatever
                // the play intent starts finds the file already recorded.
                if ((isIntentActive) || currentCache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.TO_PATH");
                    currentCache.setItemFlag(fromUri, true);
                    currentCache.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                    boolean fileAutoPlay = intent.getBooleanExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.AUTOPLAY", false);
                    if (fileAutoPlay){
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // ignored so the rest of the reply is still handled.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // The pending test runs before removePending, which would otherwise make it
                    // false and skip finishDownload.
                    if (isIntentActive || isPending(fromUri)) notifyAndFinish = true;
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, toPath);

                    if (notifyAndFinish) {
                        finishDownload();
                    }

                }
                // A reply tagged with another key is handed to AudioCacheUpdater even when the URI
                // was also updated in the current map. Example: current "a", reply tagged "b" with
                // URI u held in a: a's item is updated and the updater records u in b. A reply
                // with no tag is dropped by updateCacheEntry.
                if (!isIntentActive) {
                    String toPath = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.TO_PATH");
                    updateCacheEntry(intentFileName, fromUri, toPath, intent);
                }
            } else if ("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                if ((isIntentActive) || currentCache.hasItem(fromUri)) {
                    // Byte counts are cast to int for the progress bar. Example: 1048576 of
                    // 4194304 bytes shows a quarter-full bar; counts above 2147483647 do not fit
                    // the cast.
                    long progress = intent.getLongExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.TO_PATH");
                    String fileName = (toPath != null) ? baseName(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so it replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                if ((isIntentActive) || currentCache.hasItem(fromUri)) {
                    currentCache.setItemState(fromUri, CacheItem.CacheItemState.CANCELLED);
                    // Only a download this service counted ends the foreground count; others just
                    // get the CANCELLED state.
                    if (isIntentActive || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                if ((isIntentActive) || currentCache.hasItem(fromUri)) {
                    currentCache.setItemState(fromUri, CacheItem.CacheItemState.ERROR);
                    String message = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded with the URI; without one the generic
                    // error goes out instead.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isIntentActive || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Only replies for the key in savingFileName are handled; others are ignored. Each handled
     * reply clears the guard and then loads any key waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILENAME");
                if ( (fileName != null) && fileName.equals(savingFileName) ) {
                    // Stamping the save time makes isDirty false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILENAME");
                if ( (fileName != null) && fileName.equals(savingFileName) ) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILENAME");
                if ( (fileName != null) && fileName.equals(savingFileName) ) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE comes from mergeCachedFile and goes to adoptCache; a plain
     * LOADED is acted on only when it names the current file, and then selects it with merging.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (intent.getBooleanExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.MERGE_AND_DELETE", false)) {
                        // A failed adoption returns without a LOADED broadcast.
                        if (adoptCache(fileName)) {
                            lastActivityTime = System.currentTimeMillis(); // marks the cache as changed
                        } else return;
                        broadcastLoaded(fileName);
                        return;
                    }
                    if (fileName.equals(currentFileName)) {
                        // Any map stored under the key now becomes current, and entries gathered
                        // during the load are merged into it.
                        selectCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastActivityTime = System.currentTimeMillis(); // marks the cache as changed
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }

                }
            } else if ("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName) ) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILENAME");
                // Errors of merge requests are dropped; nothing was tracked for them.
                if (intent.getBooleanExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if ((fileName != null) && fileName.equals(loadingFileName) ) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.FILENAME");
                if (intent.getBooleanExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.MERGE_AND_DELETE", false)) {
                    // A missing file for a merge is remembered, so mergeCachedFile does not ask
                    // the loader about it again.
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // A missing file for the tracked load is reported with the generic error and frees
                // the key for another load.
                if ((fileName != null) && fileName.equals(loadingFileName) ) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater for downloads recorded in a cache file other than the current
     * one; empty keys are dropped.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.KEY");
                if ((key == null) || (key.length() <= 0)) return;
                String path = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.PATH");
                // AUTOPLAY and its PendingIntent reach here because updateCacheEntry copied the
                // downloader's extras into the update request.
                if (intent.getBooleanExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignored
                        }
                    }
                }
                // DOWNLOADED is broadcast either way; the foreground count is lowered only for a
                // URI still pending here.
                if ((isPending(key))) {
                    removePending(key);
                    broadcastDownloaded(key, path);
                    finishDownload();
                } else {
                    broadcastDownloaded(key, path);
                }
                return;
            } else if ("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.KEY");
                if ((key == null) || (key.length() <= 0)) return;
                // Cancelled or failed updates only end the count for a URI still pending here; no
                // broadcast is sent.
                if (isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
                return;
            } else if ("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.extra.KEY");
                if ((key == null) || (key.length() <= 0)) return;
                if (isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
                return;
            }
        }
    }

}
