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

/**
 * An {@link IntentService} that Loads, Expands and Saves Playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class PlaylistManager extends IntentService {
    // Action names for requests to us from other components:
    // Action to Load a Playlist
    final private static String action_LOAD =
        createKey("action.LOAD");
    // Action to Expand a Playlist's content
    final private static String action_EXPAND =
        createKey("action.EXPAND");
    // Action to Save a Playlist
    final private static String action_SAVE =
        createKey("action.SAVE");
    // Action to Cancel a current Load or Expand operation
    final private static String action_CANCEL =
        createKey("action.CANCEL");
    // When Expanding a Playlist, string-array resources are passed which
    // contain (1) the file names; (2) the Titles of each file; (3) the
    // Descriptions of each file; (4) the Track Types of each file.
    final private static String extra_TRACK_TYPES_RES_ID =
        "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final private static String extra_FILES_RES_ID =
        "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILES_RES_ID";
    final private static String extra_TITLES_RES_ID =
        "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.TITLES_RES_ID";
    final private static String extra_DESCRIPTIONS_RES_ID =
        "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // The maximum age for which an existing Playlist on filesystem
    // is considered relevant (in milliseconds). If '0' or less then any age
    // is acceptable. Default is 1 day (24x60x60x1000):
    final private static String extra_MAX_AGE_MILLISECS =
        "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Whether or not to save the Playlist after Expanding it:
    final private static String extra_SAVE_AFTER_EXPANDING =
        "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Key under which the status of the PlaylistManager is persisted in the
    // SharedPreferences (read back via readStatus()):
    final static private String pref_STATUS = "STATUS";
    // Broadcasts we send:
    // A Playlist has been Loaded:
    final private static String broadcast_PLAYLIST_LOADED =
        createKey("broadcast.PLAYLIST_LOADED");
    // A Playlist has been Saved (to filesystem):
    final private static String broadcast_PLAYLIST_SAVED =
        createKey("broadcast.PLAYLIST_SAVED");
    // A Playlist has been Expanded:
    final private static String broadcast_PLAYLIST_EXPANDED =
        createKey("broadcast.PLAYLIST_EXPANDED");
    // An Error occurred:
    final private static String broadcast_ERROR =
        createKey("broadcast.ERROR");
    // Playlist could not be Loaded (some error - was not found, stale, error, etc.):
    final private static String broadcast_PLAYLIST_NOT_LOADED =
        createKey("broadcast.PLAYLIST_NOT_LOADED");
    // Extras used in requests and in the Broadcasts we send:
    // Extra: The status of the PlaylistManager when a broadcast is sent:
    final private static String extra_STATUS =
        "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.STATUS";
    // Extra: The file name from which to Load or to which to Save the Playlist:
    final private static String extra_FILENAME =
        "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME";
    // Extra: The Id of the Playlist:
    final private static String extra_PLAYLIST_ID =
        "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.PLAYLIST_ID";

    // Helper method to create our action and broadcast keys:
    final private static String createKey(String str) {
        // Must produce the same prefix that getKeyPrefix() returns, so every action and broadcast
        // key starts with that value.
        return "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591211785_bdf458381c." +
               "PlaylistManager." + str;
    }
    public PlaylistManager() {
        // Name of the worker thread on which onHandleIntent() runs.
        super("Audioplayer_1591211785_bdf458381c_PlaylistManager");
    }
    public static String getKeyPrefix() {
        return "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591211785_bdf458381c." +
               "PlaylistManager.";
    }
    // The Playlist which is currently loaded:
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
     * while onHandleIntent() runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistIo playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset to false here, so it applies to every later LOAD or EXPAND this instance
     * handles.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // IO METHODS and HELPER METHODS:

    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        playlistIo = new Playlist.PlaylistIo();
        if (playlistIo == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before the read, so time spent reading does not count toward the file's age.
            long now = System.currentTimeMillis();
            playlistIo.read(this, filename);
            // A read that failed without throwing is ERROR_LOADING too; a cancelled one is left to
            // the caller, which reports CANCELLED_LOADING.
            if (playlistIo.isCancelled() || playlistIo.isFailed()) {
                playlist = null;
                if (playlistIo.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Example: with maxAgeMS 86,400,000 (one day), a file stamped 25 hours ago has age
                // 90,000,000 and is STALE. A negative age means a timestamp in the future, which
                // is also STALE.
                long age = now - playlistIo.timestamp;
                // Zero or less disables the age check; createLoadIntent() passes 0L.
                if (maxAgeMS > 0) {
                    if (age < 0 || age > maxAgeMS) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // Fresh enough: create the Playlist:
                playlist = playlistIo.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Also inform the AudioService:
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of IOException, of which it is a subclass, so a missing file reports
            // NOT_FOUND instead of ERROR_LOADING.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        // A null filename still reaches broadcastError(), which then leaves out the FILENAME
        // extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before writing, because onDestroy() does not cancel playlistIo while the status is
        // SAVING.
        setStatus(PlaylistStatus.SAVING);
        playlistIo = new Playlist.PlaylistIo(playlist);
        if (playlistIo == null) {
            return;
        }
        try {
            playlistIo.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Intent static helper methods to construct the Intents to send to the IntentService:
    // Create a LOAD intent:
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(action_LOAD,
                                   null,
                                   context,
                                   PlaylistManager.class);
        intent.putExtra(extra_FILENAME, filename);
        // 0 accepts a file of any age and overrides the one-day default read in onHandleIntent().
        intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    private void setStatus(PlaylistStatus s) {
        status = s;
        // Persisted so that it can be read without the service instance:
        saveStatusPref(pref_STATUS, s);
    }
    /**
     * Tells whether or not the PlaylistManager is currently Expanding a Playlist.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }
    /**
     * Read back the status of the PlaylistManager from the backing SharedPreferences.
     * Can be called without an instance of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus firstRun = PlaylistStatus.UNKNOWN;
        // Same preferences file name as saveStatusPref(); the two must stay identical or
        // readStatus() only ever sees UNKNOWN.
        SharedPreferences prefs =
            cw.getSharedPreferences(
                "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591211785_bdf458381c.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PlaylistManager.pref_STATUS)) {
            // The stored value comes from name(), and valueOf() throws IllegalArgumentException
            // for a string that is no PlaylistStatus constant, so renaming a constant breaks
            // reading an older stored value.
            return PlaylistStatus.valueOf(prefs.getString(
                                              PlaylistManager.pref_STATUS,
                                              PlaylistStatus.UNKNOWN.name()));
        }
        return firstRun;
    }
    private void saveStatusPref(String key, PlaylistStatus val) {
        SharedPreferences prefs =
            getSharedPreferences("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591211785_bdf458381c.PlaylistManager",
                                 Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, val.name());
        // commit() writes synchronously, so a readStatus() call made after setStatus() returns
        // sees the new value.
        editor.commit();
    }
    /**
     * Static, so the playlist is shared by all instances and outlives a destroyed service within
     * the same process.
     */
    static Playlist getCurrentPlaylist() {
        return PlaylistManager.currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist p) {
        PlaylistManager.currentPlaylist = p;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =
            LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null) {
                if (playlistIo.isPending() || playlistIo.isRunning()) {
                    playlistIo.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (action_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(extra_FILENAME);
            long maxAge = intent.getLongExtra(extra_MAX_AGE_MILLISECS,
                                              86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAge);
            // Checked after the read because CANCEL can arrive on the main thread during it, and
            // cancellation overrides any result.
            if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (p != null) {
                Intent intent_LOADED = new Intent();
                intent_LOADED.setAction(broadcast_PLAYLIST_LOADED);
                intent_LOADED.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting, so receivers calling getCurrentPlaylist() already get
                // the new playlist.
                setCurrentPlaylist(p);
                intent_LOADED.putExtra(extra_FILENAME, filename);
                intent_LOADED.putExtra(extra_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(intent_LOADED);
            } else {
                Intent intent_NOT_LOADED = new Intent();
                intent_NOT_LOADED.setAction(broadcast_PLAYLIST_NOT_LOADED);
                intent_NOT_LOADED.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING, telling receivers why nothing was
                // loaded.
                intent_NOT_LOADED.putExtra(extra_STATUS, status.name());
                intent_NOT_LOADED.putExtra(extra_FILENAME, filename);
                broadcastManager.sendBroadcast(intent_NOT_LOADED);
            }
        } else if (action_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works only on the playlist left by an earlier LOAD or EXPAND.
            final Playlist p = getCurrentPlaylist();
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = p.id;
            // All four ids must be passed: 0 is no valid resource id, and getStringArray() throws
            // Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(extra_FILENAME);
            // An empty filename turns saving off; a null one passes this check and makes
            // savePlaylist() report ERROR_SAVING.
            boolean saveAfter = !"".equals(filename)
                && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else if (p != null) {
                final Resources r = getResources();
                if (r != null) {
                    String[] trackFilenames = null;
                    String[] trackTitles = null;
                    String[] trackDescriptions = null;
                    String[] trackTypes = null;
                    // Stored in the field before expanding, so onStartCommand() and onDestroy()
                    // can cancel it mid-run.
                    expander = new Playlist.PlaylistExpander(p.id, p.name);
                    if (expander != null) {
                        trackFilenames = r.getStringArray(filesResId);
                        trackTitles = r.getStringArray(titlesResId);
                        trackDescriptions = r.getStringArray(descriptionsResId);
                        trackTypes = r.getStringArray(trackTypesResId);
                        expander.author = p.author;
                        expander.created = p.created;
                        expander.description = p.description;
                        expander.image = p.image;
                        // Expand the Playlist:
                        expandedPlaylist = expander.setTracks(trackFilenames,
                                                              trackTitles,
                                                              trackDescriptions,
                                                              trackTypes)
                            .expand();
                    }
                }
            }
            // The Expansion was cancelled meanwhile:
            if (expander != null) {
                // A cancelled expansion wins over any result it returned.
                if (expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Inform AudioService:
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    // Inform the outside world:
                    Intent intent_EXPANDED = new Intent();
                    intent_EXPANDED.setAction(broadcast_PLAYLIST_EXPANDED);
                    intent_EXPANDED.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    intent_EXPANDED.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(intent_EXPANDED);
                }
                // Runs after the EXPANDED broadcast; savePlaylist() then moves the status to
                // SAVING and then SAVED or ERROR_SAVING.
                if (saveAfter) {
                    // Write the expanded Playlist to filename:
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (action_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist this ends in ERROR_SAVING and an error broadcast.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(extra_FILENAME));
        } else if (action_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent() takes requests one at a
            // time, so a queued CANCEL would only arrive after the running LOAD or EXPAND
            // finished.
            if (action_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL intents are still passed on and queued, and later reach onHandleIntent(), where
        // they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    private void broadcastError(String filename, String playlistId) {
        // Notify listeners of the error through a local broadcast:
        Intent intent_ERROR = new Intent();
        intent_ERROR.setAction(PlaylistManager.broadcast_ERROR);
        intent_ERROR.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which step failed.
        intent_ERROR.putExtra(PlaylistManager.extra_STATUS, status.name());
        if (filename != null) {
            intent_ERROR.putExtra(PlaylistManager.extra_FILENAME, filename);
        }
        if (playlistId != null) {
            intent_ERROR.putExtra(PlaylistManager.extra_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent_ERROR);
    }
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(broadcast_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
