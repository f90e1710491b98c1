/*
 * Runs playlist load, save and expand jobs as queued intents on a background worker and reports
 * each outcome through local broadcasts. Callers build a load intent with createLoadIntent and
 * check progress through the static helpers, which read the status that setStatus stores in shared
 * preferences, so they need no service instance. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which later save and expand jobs start from. A cancel intent is caught
 * in onStartCommand before it is queued and flags the running job through the volatile fields,
 * which onHandleIntent checks between steps.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591213500_caf5119fac_PlaylistManager extends IntentService {

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX =
            "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.";

    /**
     * Handled when delivered, in onStartCommand, rather than waiting in the queue behind the
     * running job.
     */
    public static final String ACTION_CANCEL_SERVICE = getPackagePrefix() + "action.CANCEL";

    private static final String ACTION_LOAD_PLAYLIST = getPackagePrefix() + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String ACTION_SAVE_PLAYLIST = getPackagePrefix() + "action.SAVE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String ACTION_EXPAND_PLAYLIST = getPackagePrefix() + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR =
            getPackagePrefix() + "broadcast.ERROR";

    /**
     * The package prefix without its trailing dot; names the one preferences file that writeStatus
     * writes and readStatus reads.
     */
    private static final String PREFS_NAME = getPackagePrefix().substring(
            0, getPackagePrefix().length() - 1
    );
    /**
     * Key under which the status enum's name is stored.
     */
    private static final String KEY_STATUS = "STATUS";


    /**
     * Static, so it outlives each service instance and getCurrentPlaylist can reach it; set by
     * setCurrentPlaylist and by the loaded and expanded broadcasts, and read by the save and
     * expand jobs.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; the broadcast helpers copy it into their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel intent and read by onHandleIntent on the worker; nothing
     * resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * The load or save job now running, replaced by each loadPlaylist and savePlaylist call so
     * that a cancel can reach it.
     */
    private volatile Playlist.PlaylistIo playlistStore;
    /**
     * Builder of the running expand job, kept so onStartCommand and onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    public Audioplayer_1591213500_caf5119fac_PlaylistManager() {
        super(Audioplayer_1591213500_caf5119fac_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise valueOf maps the stored name,
     * written by writeStatus through name(), back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591213500_caf5119fac_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audioplayer_1591213500_caf5119fac_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started from
        // this intent is never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the other status helpers, this reflects the last status any job committed, not whether
     * a job is waiting in the queue.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus saveStatus = readStatus(context);
        return ((saveStatus == PlaylistStatus.LOADING) ||
                saveStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus saveStatus = readStatus(context);
        return ((saveStatus == PlaylistStatus.SAVING) ||
                saveStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Ends with a dot, which the action names append to and PREFS_NAME strips off.
     */
    public static String getPackagePrefix() {
        return "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591213500_caf5119fac.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so its write is not abandoned; a pending or running load is
        // flagged cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before IntentService queues the intent, so a
        // cancel takes effect while a job is still running on the worker; the intent is still
        // passed to super and reaches onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_SERVICE.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is absent; createLoadIntent always sets
                // 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel arrived is dropped and CANCELLED_LOADING is reported instead.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoadedPlaylist(filename, playlist);
                    } else {
                        // The status sent here tells why: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastNotLoadedPlaylist(filename);
                    }
                } else {
                    // A null or empty filename fails here without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or filename ends as
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                // Expanding needs a playlist that an earlier load, expand or setCurrentPlaylist
                // call left in place.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id;
                Resources resources;
                Playlist newPlaylist = null;
                final int filesResId, titlesResId, trackTypesResId, descriptionsResId;
                String[] files = null, titles = null, trackTypes = null,
                        descriptions = null;
                final String filename;
                final boolean save;

                id = oldPlaylist.id;

                // Missing resource IDs come back as 0.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test; savePlaylist then reports ERROR_SAVING
                // after the expansion succeeds.
                save = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Checked before the resources are read, so a cancel that has already arrived
                // skips the build.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        playlistBuilder = new Playlist.PlaylistExpander(oldPlaylist.id,
                                oldPlaylist.name);
                        if (playlistBuilder != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander builder = playlistBuilder;
                            // Copies the author, creation time, description and image, so they carry
                            // over into the expanded playlist.
                            builder.author = oldPlaylist.author;
                            builder.created = oldPlaylist.created;
                            builder.description = oldPlaylist.description;
                            builder.image = oldPlaylist.image;
                            newPlaylist = builder
                                    .setTracks(
                                            files, titles, descriptions, trackTypes)
                                    .expand();
                        }
                    }
                }
                // Cancellation wins over a result, so a playlist finished after a cancel is
                // discarded.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the new playlist, which becomes currentPlaylist only in
                    // broadcastExpandedPlaylist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastExpandedPlaylist(newPlaylist);
                    // The save runs only after the expanded broadcast, so receivers see EXPANDED
                    // before the status moves to SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_CANCEL_SERVICE.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file through a new PlaylistIo kept in playlistStore so a cancel can reach it, sets
     * the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING, and returns a playlist only in the
     * FRESH case.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistIo();
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so the time the read takes does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();
                playlistStore.read(this, filename);
                // A cancelled read that did not fail leaves the status at LOADING and returns
                // null; onHandleIntent then sees the cancel and reports it.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = currentTime - playlistStore.timestamp;
                    // Example: with maxAgeMillis 1000 and a file stamped 5000 ms ago, age is 5000
                    // > 1000, so STALE; a stamp in the future gives a negative age, also STALE.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The saved broadcast goes out only after write returns; a bad argument or a failed write both
     * lead to the single error block at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistIo(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the value is stored before the broadcast that follows, and a
     * receiver calling readStatus sees it.
     */
    private void writeStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast helpers read the field, so setStatus must run before each broadcast for the
     * status extra to match.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver calling getCurrentPlaylist gets this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoadedPlaylist(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries the reason the load gave no playlist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always included; filename and playlist ID are added only when non-null,
     * so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
