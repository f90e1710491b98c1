/*
 * Tests PlaylistManager and its prefixed copies, mostly by running their intent services directly
 * and reading the last local broadcast. It covers expansion and save on a first start and loading
 * on the next, cancellation, age limits, bad names and foreign files. The last two tests check
 * column adaptation and the settings screen. lastReply shortens each reply to the broadcast's last
 * segment plus its STATUS extra, so "PLAYLIST_LOADED null" means a success with no status.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Extras are read and written under PlaylistManager's own names even for the copies, which use
     * the same extra keys.
     */
    private static final String EXTRA = "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.";
    private static final String PREFIX = PlaylistManager.getKeyPrefix();
    private final Host host = new Host();
    /**
     * Every playlist broadcast heard by any listen receiver, in arrival order.
     */
    private final List<Intent> replies = new ArrayList<>();

    @Test
    public void firstStartExpandsAndSavesTheShippedTracksAndTheNextStartLoadsThem() {
        AudioPlayer player = host.start();
        // A first start has no saved playlist, so it expands the shipped arrays and saves them,
        // ending at SAVED. The rows shown match track_titles.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(player));
        assertEquals(Arrays.asList(player.getResources().getStringArray(R.array.track_titles)), shownTitles(player));
        // The cache the player binds is registered under the playlist id newsong.
        assertNotNull("the bound cache uses the playlist's id", AudioCacheService.getCache("newsong"));
        host.kill();
        player = host.start();
        // The second start finds the saved file and loads it, ending at FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(player));
        assertEquals(Arrays.asList(player.getResources().getStringArray(R.array.track_titles)), shownTitles(player));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist playlist = new Playlist("mine", "Mine");
        playlist.tracks.add(new AudioItem("http://localhost:8000/a.mp3", "A", "The a", "audio/mpeg"));
        // SAVE writes the static current playlist, so the playlist is set before the service runs.
        PlaylistManager.setCurrentPlaylist(playlist);
        listen(PREFIX);
        run(PlaylistManager.class, request(PREFIX + "action.SAVE", PlaylistManager.class, "mine.playlist"));
        assertEquals("PLAYLIST_SAVED null", lastReply());
        // Reading the file back through PlaylistIo shows that the description survived the write.
        Playlist.PlaylistIo io = new Playlist.PlaylistIo();
        io.read(host.app, "mine.playlist");
        assertEquals("The a", io.createPlaylist(host.app).tracks.get(0).description);
    }

    @Test
    public void cancelWinsOverTheLoadAndTheExpansionThatFollowAndThePlayerSaysSo() {
        host.start();
        listen(PREFIX);
        // The service is built without an intent, so CANCEL can be delivered before any work is
        // handled.
        PlaylistManager service = Robolectric.buildIntentService(PlaylistManager.class).create().get();
        // onStartCommand runs at once on this thread, so the cancel is in place before the direct
        // onHandleIntent calls below.
        service.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, host.app, PlaylistManager.class), 0, 1);
        // The cancelled load is reported as an ERROR with CANCELLED_LOADING, and the running
        // player also shows it in a toast.
        service.onHandleIntent(PlaylistManager.createLoadIntent(host.app, "newsong.playlist"));
        assertEquals("ERROR CANCELLED_LOADING", lastReply());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("CANCELLED_LOADING"));
        // The same cancel also stops the expansion handled after it on this instance.
        service.onHandleIntent(expand(PREFIX, PlaylistManager.class));
        assertEquals("ERROR CANCELLED_EXPANDING", lastReply());
    }

    @Test
    public void aSavedPlaylistOlderThanTheMaximumAgeOrFromTheFutureIsStale() {
        host.start();
        listen(PREFIX);
        // A MAX_AGE_MILLISECS of 3600000 is one hour.
        Intent load = PlaylistManager.createLoadIntent(host.app, "newsong.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L);
        run(PlaylistManager.class, load);
        assertEquals("PLAYLIST_LOADED null", lastReply());
        File file = host.app.getFileStreamPath("newsong.playlist");
        // Dating the file two hours back gives an age of 7200000, past the 3600000 limit, so it is
        // STALE.
        file.setLastModified(System.currentTimeMillis() - 7200000L);
        run(PlaylistManager.class, load);
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastReply());
        // A file dated an hour ahead has a negative age and is also STALE.
        file.setLastModified(System.currentTimeMillis() + 3600000L);
        run(PlaylistManager.class, load);
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastReply());
        // Without MAX_AGE_MILLISECS, the same future-dated file loads, so age is checked only when
        // that extra is given.
        run(PlaylistManager.class, PlaylistManager.createLoadIntent(host.app, "newsong.playlist"));
        assertEquals("PLAYLIST_LOADED null", lastReply());
    }

    @Test
    public void missingOrEmptyFileNamesAndNoCurrentPlaylistAreReported() {
        listen(PREFIX);
        // An empty name is an ERROR broadcast. A name with no file is the normal
        // PLAYLIST_NOT_LOADED, with NOT_FOUND.
        run(PlaylistManager.class, PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals("ERROR ERROR_LOADING", lastReply());
        run(PlaylistManager.class, PlaylistManager.createLoadIntent(host.app, "none.playlist"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastReply());
        // No current playlist is set here, so both expansion and saving fail.
        run(PlaylistManager.class, expand(PREFIX, PlaylistManager.class));
        assertEquals("ERROR ERROR_EXPANDING", lastReply());
        run(PlaylistManager.class, request(PREFIX + "action.SAVE", PlaylistManager.class, "none.playlist"));
        assertEquals("ERROR ERROR_SAVING", lastReply());
        // Each failure also clears the busy flags and writes no file.
        assertFalse(PlaylistManager.isSavingOrExpanding(host.app));
        assertFalse(host.app.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void aPlaylistFileOfAnotherFormatIsNotLoaded() throws Exception {
        listen(PREFIX);
        // Writes a file whose contents are not in the playlist format.
        host.app.openFileOutput("other.playlist", Context.MODE_PRIVATE).write(new byte[] {1, 2, 3, 4, 5});
        run(PlaylistManager.class, PlaylistManager.createLoadIntent(host.app, "other.playlist"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastReply());
        // A failed load still clears the loading flag.
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void eachCopyOfThePlaylistServiceExpandsSavesAndLoadsUnderItsOwnPrefix() throws Exception {
        // Expanded tracks take their locations from track_files. files[1] is the track expected to
        // follow files[0].
        String[] files = host.app.getResources().getStringArray(R.array.track_files);
        host.app.openFileOutput("other.playlist", Context.MODE_PRIVATE).write(new byte[] {1, 2, 3, 4, 5});
        // The third copy is addressed through getPackagePrefix and the other two through
        // getActionPrefix.
        Class<?>[] copies = {Audioplayer_1591160262_1913786930_PlaylistManager.class,
                Audioplayer_1591212663_14b5e25d2d_PlaylistManager.class, Audioplayer_1591213500_caf5119fac_PlaylistManager.class};
        String[] prefixes = {Audioplayer_1591160262_1913786930_PlaylistManager.getActionPrefix(),
                Audioplayer_1591212663_14b5e25d2d_PlaylistManager.getActionPrefix(),
                Audioplayer_1591213500_caf5119fac_PlaylistManager.getPackagePrefix()};
        // Each copy goes through the same cycle: expand and save, play the next track through
        // AudioService, reload, reject a foreign file, and cancel.
        for (int i = 0; i < copies.length; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> copy = (Class<? extends IntentService>) copies[i];
            listen(prefixes[i]);
            // The static members are called by reflection so that one loop serves every copy
            // class.
            copy.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, new Playlist("copy" + i, "Copy"));
            // FILENAME replaces expand's expanded.playlist, so each copy saves and later loads its
            // own file.
            run(copy, expand(prefixes[i], copy).putExtra(EXTRA + "FILENAME", "copy" + i));
            assertEquals(copy.getSimpleName(), "PLAYLIST_SAVED null", lastReply());
            // A cache map under the copy's playlist id in which only files[1] is flagged cached.
            AudioCacheMap cached = new AudioCacheMap(16, null);
            cached.setItemFlag(files[1], true);
            AudioCacheService.putCache("copy" + i, cached);
            AudioService audio = Robolectric.buildService(AudioService.class).create().get();
            audio.location = files[0];
            // A new AudioService at files[0] must move to files[1] when it completes, which shows
            // it reads the copy's expanded playlist and cache.
            audio.onCompletion(null);
            assertEquals("the audio service knows the expanded tracks", files[1], audio.location);
            // Clearing the current playlist leaves the load below as the only source of tracks.
            copy.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
            run(copy, (Intent) copy.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, host.app, "copy" + i));
            assertEquals(copy.getSimpleName(), "PLAYLIST_LOADED null", lastReply());
            Playlist loaded = (Playlist) copy.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            assertEquals("Velvet Road", loaded.tracks.get(1).title);
            run(copy, (Intent) copy.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, host.app, "other.playlist"));
            assertEquals(copy.getSimpleName(), "PLAYLIST_NOT_LOADED ERROR_LOADING", lastReply());
            // As in the earlier cancel test, CANCEL reaches onStartCommand before handleIntent
            // runs the expansion.
            IntentServiceController<? extends IntentService> cancelled = Robolectric.buildIntentService(copy, expand(prefixes[i], copy)).create();
            cancelled.get().onStartCommand(new Intent(prefixes[i] + "action.CANCEL", null, host.app, copy), 0, 1);
            cancelled.handleIntent();
            assertEquals(copy.getSimpleName(), "ERROR CANCELLED_EXPANDING", lastReply());
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void aWideListGetsMoreColumnsUnlessTheSettingIsOff() {
        AudioPlayer player = host.start();
        // The landscape qualifier makes the list wide enough for two columns.
        assertEquals(2, columns(player));
        RecyclerView list = player.findViewById(R.id.tracks);
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching and attaching the list again must leave its span count at two.
        parent.removeView(list);
        parent.addView(list);
        shadowOf(getMainLooper()).idle();
        assertEquals("a list attached again keeps its columns", 2, columns(player));
        // commit writes the setting before host.kill, and the next start shows one column.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("adapt_columns", false).commit();
        host.kill();
        assertEquals(1, columns(host.start()));
    }

    @Test
    public void theOptionsMenuOpensTheSettingsWhoseLongTitleWrapsAndWhoseCheckboxTurnsAdaptationOffAndOn() {
        // Menu item 1 starts SettingsActivity. The intent it started is then used to build and set
        // up the activity.
        shadowOf(host.start()).clickMenuItem(1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(host.app).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        // The first row is the adapt_columns preference, and its title may wrap onto more than one
        // line.
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(settings.getString(R.string.pref_adapt_columns), title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
        // Each click toggles the checkbox, and shouldAdaptColumns reads the stored value back.
        list.getChildAt(0).performClick();
        assertFalse(DisplayUtil.shouldAdaptColumns(host.app));
        list.getChildAt(0).performClick();
        assertTrue(DisplayUtil.shouldAdaptColumns(host.app));
    }

    /**
     * Records every playlist broadcast sent under prefix into replies. The filter carries the
     * DEFAULT category, as in the other tests.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    /** The last broadcast's name and the status it carries. */
    private String lastReply() {
        // LocalBroadcastManager delivers through the main looper, so idling it first delivers any
        // queued replies.
        shadowOf(getMainLooper()).idle();
        Intent reply = replies.get(replies.size() - 1);
        // For example, an action ending in broadcast.PLAYLIST_LOADED with no STATUS extra gives
        // "PLAYLIST_LOADED null".
        return reply.getAction().substring(reply.getAction().lastIndexOf('.') + 1) + " " + reply.getStringExtra(EXTRA + "STATUS");
    }

    private Intent request(String action, Class<?> service, String fileName) {
        return new Intent(action, null, host.app, service).putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expand(String prefix, Class<?> service) {
        // Expands the four shipped arrays into expanded.playlist and saves afterwards, so a
        // success replies PLAYLIST_SAVED.
        return request(prefix + "action.EXPAND", service, "expanded.playlist")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static <T extends IntentService> void run(Class<T> service, Intent intent) {
        // Builds the service with the intent, creates it and handles the intent at once on this
        // thread.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    private static List<String> shownTitles(AudioPlayer player) {
        RecyclerView list = player.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        // Counts only the rows that are laid out, so this equals the whole playlist only when
        // every track is on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static int columns(AudioPlayer player) {
        return ((GridLayoutManager) ((RecyclerView) player.findViewById(R.id.tracks)).getLayoutManager()).getSpanCount();
    }
}
