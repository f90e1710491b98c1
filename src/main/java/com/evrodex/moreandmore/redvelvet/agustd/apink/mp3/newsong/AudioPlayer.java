/*
 * onCreate registers the playlist receiver, starts and binds the cache service, and only then asks
 * PlaylistManager to load; each answer expands a new playlist, shows an error or refreshes the
 * list. The bound cache service and the current playlist meet in useCacheOfPlaylist, called from
 * both sides since either may come first. A tap goes through TrackSource to playTrackResult, which
 * starts AudioService; a long press reads tags on a worker thread that posts its outcome back to
 * the UI thread, where the info fields are filled for dialog 2.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen and the app's launcher activity. It starts and binds AudioCacheService, loads
 * the playlist through PlaylistManager (expanding it from the shipped arrays and saving it when
 * none is saved yet) and shows its tracks. A tap plays a track, a long press shows its info.
 */
public class AudioPlayer extends AppCompatActivity {
    /**
     * Checked in onNewIntent; other actions arriving there are ignored.
     */
    static final String ACTION_PLAY_TRACK = "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioPlayer.action.PLAY_TRACK";
    /**
     * Prefix of the extra keys that PlaylistManager requests and answers carry, such as STATUS and
     * FILENAME.
     */
    private static final String PLAYLIST_EXTRA = "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.";

    /**
     * Nothing in this class assigns these six; buildTrackInfoText passes them to track_info as its
     * arguments, in this order.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /** The text of dialog 2, built from the info fields. */
    private String infoText;
    /** Read where dialog 2 is built, and cleared when it is dismissed. */
    boolean trackInfoDialogShown;
    /** The last message of code -3 or -1 from TrackSource, shown when a result has nothing to play. */
    String trackSourceMessage;
    /** The thread that reads a track's tags. */
    private Thread infoLookup;
    /**
     * Null until the binding connects and again after a disconnect; every use checks for null
     * except playTrack, which hands it on as it is.
     */
    private AudioCacheService cacheService;
    /**
     * A copy of the current playlist's tracks; the adapter and onNewIntent read only this list.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the service's binder is a ServiceBinder over AudioCacheService.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            useCacheOfPlaylist();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the prefix: prefix plus broadcast.PLAYLIST_EXPANDED leaves
            // broadcast.PLAYLIST_EXPANDED, which, like PLAYLIST_LOADED, falls to the last branch.
            String broadcast = intent.getAction().substring(PlaylistManager.getKeyPrefix().length());
            if ("broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
                expandPlaylist();
            } else if ("broadcast.ERROR".equals(broadcast)) {
                Toast.makeText(AudioPlayer.this, getString(R.string.playlist_error,
                        intent.getStringExtra(PLAYLIST_EXTRA + "STATUS")), Toast.LENGTH_LONG).show();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(this);
        setContentView(R.layout.player);
        RecyclerView list = findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        // A filter matches only if it lists every category an intent carries, so broadcasts
        // carrying CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PlaylistManager.getKeyPrefix() + "broadcast." + broadcast);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The one intent both starts and binds the service: being started keeps it running after
        // unbindService in onDestroy, and binding hands its binder to cacheConnection.
        Intent cache = new Intent("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.AudioCache.action.START",
                null, this, AudioCacheService.class);
        startService(cache);
        bindService(cache, cacheConnection, BIND_AUTO_CREATE);
        // The load request goes out after the receiver is registered, so its answer cannot be
        // missed.
        startService(PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in reverse of onCreate; the service stays up because it was also started.
        stopTrackInfoLookup(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** The autoplay intent of a download brings its track back here once it is cached. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A location with no track in the list, as before the playlist is shown, plays nothing.
        if (ACTION_PLAY_TRACK.equals(intent.getAction())) {
            String location = intent.getStringExtra(AudioService.EXTRA_LOCATION);
            for (AudioItem track : tracks) {
                if (track.location.equals(location)) {
                    playTrack(track);
                    return;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the one onOptionsItemSelected checks.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Dialog 2 shows the track info, dialog 3 shows that it is being read. */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity keeps each dialog by id after it is first built, so this runs once per id until
        // removeDialog.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Dialog 2 is built only while trackInfoDialogShown holds; otherwise the base method
        // builds nothing for these ids.
        if (id == 2 && trackInfoDialogShown) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Dismissing clears the flag, so after removal dialog 2 is not rebuilt until the flag
            // is set again.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    trackInfoDialogShown = false;
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private void showPlaylist() {
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        tracks.clear();
        // A null playlist leaves the list empty rather than failing.
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
        useCacheOfPlaylist();
    }

    /** The playlist's id names its cache file, which differs from the playlist's own file. */
    private void useCacheOfPlaylist() {
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // Acts only once both the binding and the playlist are there, so whichever arrives last
        // does the work.
        if (cacheService != null && playlist != null) {
            cacheService.setCurrentFile(playlist.id);
        }
    }

    /** No playlist is saved yet: expands a new one from the shipped arrays and saves it. */
    private void expandPlaylist() {
        Playlist playlist = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
        playlist.author = getString(R.string.playlist_author);
        playlist.created = System.currentTimeMillis();
        playlist.description = getString(R.string.playlist_description);
        playlist.image = getString(R.string.playlist_image);
        PlaylistManager.setCurrentPlaylist(playlist);
        // The new playlist is made current before the EXPAND request goes out; tracks come as
        // resource ids of the four shipped arrays, and SAVE_AFTER_EXPANDING asks for the result to
        // be written to playlist_file.
        startService(new Intent(PlaylistManager.getKeyPrefix() + "action.EXPAND", null, this, PlaylistManager.class)
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", getString(R.string.playlist_file))
                .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void playTrack(AudioItem item) {
        // A new TrackSource and listener per tap; cacheService may still be null if the binding
        // has not connected.
        new TrackSource(this, cacheService).request(item, new AudioPlayerTrackSourceListener(this, item));
    }

    /** Reads the tags of the track's cached file on a worker thread, showing dialog 3 meanwhile. */
    private void showTrackInfo(final AudioItem item) {
        // A lookup still in flight is interrupted and forgotten before the new one starts.
        stopTrackInfoLookup(this);
        showDialog(3);
        // The path is taken on the UI thread before the thread starts: null when the service is
        // not bound or the track is not cached.
        final String path = cacheService != null && cacheService.isCached(item.location)
                ? cacheService.getItemPath(item.location) : null;
        final InfoCallback callback = new AudioPlayerInfoCallback(this, item);
        infoLookup = new Thread(new Runnable() {
            @Override
            public void run() {
                // No path, or a path whose file has since gone, posts the empty-info task.
                if (path == null || !new File(path).exists()) {
                    runOnUiThread(new AudioPlayerEmptyTrackInfoTask(AudioPlayer.this, item));
                    return;
                }
                // Exactly one task goes back to the UI thread: empty info above, the read info
                // through callback, or the error task when TrackInfo.read throws a
                // RuntimeException.
                try {
                    final TrackInfo info = TrackInfo.read(path);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    runOnUiThread(new AudioPlayerTrackInfoErrorTask(AudioPlayer.this));
                }
            }
        });
        infoLookup.start();
    }

    /** Has AudioService play a result with a file, or shows the kept message. */
    static void playTrackResult(AudioPlayer player, AudioItem item, TrackResult result) {
        // Needs both a result and its path; failing that, the last TrackSource message is shown,
        // and with no message nothing happens.
        if (result != null && result.path != null) {
            player.startService(new Intent(AudioService.ACTION_PLAY, null, player, AudioService.class)
                    .putExtra(AudioService.EXTRA_LOCATION, item.location)
                    .putExtra(AudioService.EXTRA_PATH, result.path));
        } else if (player.trackSourceMessage != null) {
            Toast.makeText(player, player.trackSourceMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Builds the text of dialog 2 from the info fields. */
    static void buildTrackInfoText(AudioPlayer player) {
        player.infoText = player.getString(R.string.track_info, player.infoTitle, player.infoArtist,
                player.infoAlbum, player.infoGenre, player.infoComment, player.infoLocation);
    }

    /** Ends the tag lookup in flight. */
    static void stopTrackInfoLookup(AudioPlayer player) {
        // Thread.interrupt only signals the thread, which may still post its result; dropping the
        // field makes a second call do nothing.
        if (player.infoLookup != null) {
            player.infoLookup.interrupt();
            player.infoLookup = null;
        }
    }

    /** Drops the old dialog 2, so that showDialog(2) builds it with the new text. */
    static void removeTrackInfoDialog(AudioPlayer player) {
        player.removeDialog(2);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Rows read the list when bound, so a change shows only after notifyDataSetChanged.
            holder.title.setText(tracks.get(position).title);
            holder.description.setText(tracks.get(position).description);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        final TextView description;

        /**
         * Listeners are attached once per holder; the row is looked up at click time through
         * getAdapterPosition, so a recycled holder acts on the track it now shows.
         */
        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            playTrack(tracks.get(getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so no click follows it.
            showTrackInfo(tracks.get(getAdapterPosition()));
            return true;
        }
    }
}
