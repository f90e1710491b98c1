/*
 * Drives AudioPlayer under Robolectric against a local TrackServer. Tests tap and long-press track
 * rows in the RecyclerView, then check the AudioService player, the cache, the info dialog and
 * toasts. cache and audio fetch whatever service instance Host holds at that moment, so they
 * follow restarts.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Track locations in playlist order. The tests depend on index i matching adapter row i.
     */
    private static final String[] TRACKS = {"http://localhost:8000/track1.mp3", "http://localhost:8000/track2.mp3",
            "http://localhost:8000/track3.mp3"};
    @ClassRule
    public static final TrackServer server = new TrackServer();
    private final Host host = new Host();

    @Test
    public void aTapOnATrackNotYetCachedDownloadsItThenPlaysIt() {
        AudioPlayer player = host.start();
        // On an uncached row, a tap starts a download whose autoplay hands the track back. After
        // one pump the track is cached, current and playing.
        track(player, 1).performClick();
        host.pump();
        assertTrue(cache().isCached(TRACKS[1]));
        assertEquals(TRACKS[1], audio().location);
        assertTrue(audio().player.isPlaying());
    }

    @Test
    public void aTapOnACachedTrackPlaysItsFile() {
        AudioPlayer player = host.start();
        cache().downloadFile(TRACKS[0]);
        host.pump();
        track(player, 0).performClick();
        host.pump();
        // The player's data source is the cached file path, not the remote location.
        assertEquals(DataSource.toDataSource(cache().getItemPath(TRACKS[0])), shadowOf(audio().player).getDataSource());
        assertTrue(audio().player.isPlaying());
    }

    @Test
    public void aTrackThatEndsIsFollowedByTheNextCachedTrackOfThePlaylistExpandedOrLoaded() {
        AudioPlayer player = host.start();
        cache().downloadFile(TRACKS[0]);
        // Tracks 0 and 2 are cached but track 1 is not, so the track that follows 0 must be 2.
        cache().downloadFile(TRACKS[2]);
        host.pump();
        theFirstTrackIsFollowedByTheThird(player);
        // The check is repeated after a restart, when the playlist comes from the saved file
        // instead of from expansion.
        host.kill();
        theFirstTrackIsFollowedByTheThird(host.start());
    }

    private void theFirstTrackIsFollowedByTheThird(AudioPlayer player) {
        track(player, 0).performClick();
        host.pump();
        // Advances the main looper by five seconds so the first track's completion is delivered.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(TRACKS[2], audio().location);
        assertTrue(audio().player.isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After the last cached track ends there is nothing to play next, and the service's player
        // becomes null.
        assertNull(audio().player);
    }

    @Test
    public void aLongPressShowsTheTagsOfTheCachedFile() throws Exception {
        AudioPlayer player = host.start();
        cache().downloadFile(TRACKS[1]);
        host.pump();
        track(player, 1).performLongClick();
        AlertDialog info = host.infoDialog();
        // The title comes from the playlist and the other fields from the cached file's tags. A
        // tag that is absent shows as empty.
        assertEquals("Title: Velvet Road\nArtist: Artist\nAlbum: Album\nGenre: Pop\nComment: \nLocation: " + TRACKS[1],
                shadowOf(info).getMessage().toString());
        // trackInfoDialogShown follows the dialog. Dismissing it and idling the main looper clears
        // the flag.
        assertTrue(player.trackInfoDialogShown);
        info.dismiss();
        shadowOf(getMainLooper()).idle();
        assertFalse(player.trackInfoDialogShown);
    }

    @Test
    public void aLongPressOnATrackWithoutAFileShowsItsTitleAndLocation() throws Exception {
        // Track 2 has no cached file, so only the title and the location are filled.
        track(host.start(), 2).performLongClick();
        assertEquals("Title: Late Train\nArtist: \nAlbum: \nGenre: \nComment: \nLocation: " + TRACKS[2],
                shadowOf(host.infoDialog()).getMessage().toString());
    }

    @Test
    public void aFileWhoseTagsCannotBeReadIsReported() throws Exception {
        AudioPlayer player = host.start();
        cache().downloadFile(TRACKS[1]);
        host.pump();
        // Makes the retriever throw for this path, so reading the tags fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache().getItemPath(TRACKS[1])),
                new IllegalArgumentException("not audio"));
        track(player, 1).performLongClick();
        // The toast does not appear right after the long press, so the test pumps until one does.
        host.pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutANetworkOrACacheTheTapSaysWhyNothingPlays() {
        AudioPlayer player = host.start();
        ConnectivityManager connectivity = (ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the tap only shows no_network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        track(player, 1).performClick();
        assertEquals(player.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // After the cache service is destroyed, the tap yields download_not_started and
        // AudioService is never started.
        cache().onDestroy();
        track(player, 1).performClick();
        assertEquals(player.getString(R.string.download_not_started), ShadowToast.getTextOfLatestToast());
        assertFalse(host.services.containsKey(AudioService.class));
    }

    private View track(AudioPlayer player, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // tests only use rows on screen.
        return ((RecyclerView) player.findViewById(R.id.tracks)).findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }
}
