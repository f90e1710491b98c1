/*
 * Tests AudioCacheService, FileDownloader and AudioCacheMap under Robolectric against a local
 * TrackServer. Results are checked through the local broadcasts collected into heard, the
 * notification manager's shadow and the files on disk. Each test drives the cache with an action
 * intent or a direct call, then calls host.pump, then asserts on the cache state and the broadcast
 * sequence. The last test uses an AudioCacheMap on its own, with no services.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action, extra and broadcast name in these tests is this package prefix plus a suffix.
     */
    private static final String PREFIX = "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.";
    /**
     * The cache key used by most tests. Its file on the server has the bytes of
     * TrackServer.mp3("track1.mp3").
     */
    private static final String TRACK = "http://localhost:8000/track1.mp3";
    /**
     * As a ClassRule, one server serves every test in the class.
     */
    @ClassRule
    public static final TrackServer server = new TrackServer();
    private final Host host = new Host();
    /**
     * One entry per cache broadcast, in arrival order: the action's last segment, followed by its
     * status or error message when there is one. The receiver registered in start fills it.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void theDownloadActionFetchesATrackWithProgressInTheNotificationAndASecondRequestFindsItCached() throws Exception {
        AudioCacheService cache = start();
        final List<String> progress = new ArrayList<>();
        // Reads the download notification at each progress broadcast, so progress records
        // "progress/max" as the notification showed it at that moment.
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, "FileDownloader.broadcast.PROGRESS");
        // Uses the DOWNLOAD action intent, the way an outside caller would, instead of calling
        // downloadFile.
        host.app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").setClass(host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", TRACK));
        host.pump();
        byte[] file = TrackServer.mp3("track1.mp3");
        assertTrue(cache.isCached(TRACK));
        assertArrayEquals(file, Files.readAllBytes(new File(cache.getItemPath(TRACK)).toPath()));
        assertFalse(new File(cache.getItemTempPath(TRACK)).exists());
        // The last progress shown is the full length over itself: a 5000-byte file would end at
        // "5000/5000".
        assertEquals(file.length + "/" + file.length, progress.get(progress.size() - 1));
        // Fixes the broadcast order: queued, downloading, downloaded, then the cache map saved.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), heard);
        // A request for a location that is already cached still returns true, but it only
        // broadcasts ALREADY_IN_CACHE.
        assertTrue(cache.downloadFile(TRACK));
        host.pump();
        assertEquals("ALREADY_IN_CACHE", heard.get(heard.size() - 1));
        assertNull("no download runs, so none is shown", downloadNotification());
    }

    @Test
    public void cancelEndsARunningDownload() throws Exception {
        AudioCacheService cache = start();
        String slow = "http://localhost:8000/slow.mp3";
        // downloadFile only queues a FileDownloader start. The test takes that intent itself so it
        // can run the download on its own thread.
        assertTrue(cache.downloadFile(slow));
        final Intent request = shadowOf(host.app).getNextStartedService();
        // The downloader is built and created without handling the intent. worker then calls
        // onHandleIntent, which leaves this thread free to cancel while the transfer runs.
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                downloader.onHandleIntent(request);
            }
        });
        worker.start();
        // Waits up to ten seconds for the server's halfSent latch and fails the test if it does
        // not open.
        assertTrue(server.halfSent.await(10, TimeUnit.SECONDS));
        cache.cancelDownload(slow);
        // cancelDownload starts a second FileDownloader intent. Delivering it through
        // onStartCommand on this thread reaches the downloader while onHandleIntent is still busy
        // on worker.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Only after the cancel has been delivered is the server allowed to finish, so the cancel
        // cannot arrive after the transfer is done.
        server.release.countDown();
        worker.join(10000);
        host.pump();
        // A cancelled item keeps its entry, in state CANCELLED, but neither its final file nor its
        // temp file remains.
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getCacheItem(slow).state);
        assertFalse(new File(cache.getItemPath(slow)).exists());
        assertFalse(new File(cache.getItemTempPath(slow)).exists());
    }

    @Test
    public void theDeleteActionRemovesACachedFileAndAFileThatCannotBeDeletedIsReported() throws Exception {
        AudioCacheService cache = start();
        download(cache, TRACK);
        String path = cache.getItemPath(TRACK);
        host.app.startService(new Intent(PREFIX + "AudioCache.action.DELETE").setClass(host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", TRACK));
        host.pump();
        assertFalse(cache.isCached(TRACK));
        assertFalse(new File(path).exists());
        assertEquals("DELETED", heard.get(heard.size() - 1));
        // Flags the entry as cached again and puts a non-empty directory at its path, so the next
        // delete of that path fails.
        cache.setItemFlag(TRACK, true);
        assertTrue(new File(path, "in the way").mkdirs());
        assertTrue(cache.deleteCachedFile(TRACK));
        host.pump();
        // A failed delete is broadcast as ERROR with unable_to_delete_file naming the path, and
        // the entry stays cached.
        assertEquals("ERROR " + host.app.getString(R.string.unable_to_delete_file, path), heard.get(heard.size() - 1));
        assertTrue(cache.isCached(TRACK));
    }

    @Test
    public void theCurrentFileIsSavedWhenAnotherIsChosenAndLoadedAfterARestart() throws Exception {
        AudioCacheService cache = start();
        download(cache, TRACK);
        host.app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").setClass(host.app, AudioCacheService.class));
        host.pump();
        assertEquals("SAVED", heard.get(heard.size() - 1));
        // Switching the current file stores the current map under newsong and starts another one.
        // TRACK leaves memory but is in the stored map.
        cache.setCurrentFile("other");
        host.pump();
        assertFalse(cache.isCached(TRACK));
        assertTrue(AudioCacheMap.load(host.app, "newsong").isCached(TRACK));
        // After host.kill and a new start, the cache is read back from storage, so TRACK is cached
        // without another download.
        host.kill();
        cache = start();
        assertTrue(cache.isCached(TRACK));
        host.app.startService(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").setClass(host.app, AudioCacheService.class));
        host.pump();
        assertEquals("LOADED", heard.get(heard.size() - 1));
    }

    @Test
    public void entriesGatheredBeforeAnyFileIsCurrentStayWhenTheFirstFileHasNoStoredMap() {
        // Takes the service without start, so no file is current and no broadcasts are recorded.
        AudioCacheService cache = host.service(AudioCacheService.class);
        download(cache, TRACK);
        // "first" has no stored map, so the entries gathered so far stay instead of being replaced
        // by an empty map.
        cache.setCurrentFile("first");
        host.pump();
        assertTrue(cache.isCached(TRACK));
    }

    @Test
    public void aMergedFileIsAdoptedAndDeletedAndAKeyWithoutAFileIsNotAskedForAgain() throws Exception {
        AudioCacheService cache = start();
        // Builds a stored map by hand: capacity 16, no delete callback, and one entry flagged
        // cached at a path that does not have to exist.
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setItemPath(TRACK, "/stored/track1.mp3");
        old.setItemFlag(TRACK, true);
        old.save(host.app, "old");
        // Merging loads the stored map, takes over its entry and path, and deletes the stored
        // file.
        cache.mergeCachedFile("old");
        host.pump();
        assertEquals("LOADED", heard.get(heard.size() - 1));
        assertEquals("/stored/track1.mp3", cache.getItemPath(TRACK));
        assertFalse(host.app.getFileStreamPath("old").exists());
        // A second merge of a name already handled starts no service.
        cache.mergeCachedFile("old");
        assertNull(shadowOf(host.app).getNextStartedService());
        // A name with no stored file is tried once. The second attempt starts nothing, so a
        // missing key is not asked for again.
        cache.mergeCachedFile("missing");
        host.pump();
        cache.mergeCachedFile("missing");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadWhoseCacheIsNoLongerCurrentIsStoredByTheUpdaterWhichFiresTheAutoplay() throws Exception {
        AudioCacheService cache = start();
        final List<Intent> autoplayed = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed.add(intent);
            }
        }, new IntentFilter("autoplay"));
        // The download carries an autoplay PendingIntent. The current file then changes before any
        // pump lets the download finish.
        cache.download(TRACK, false, true, PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE));
        cache.setCurrentFile("other");
        host.pump();
        // The finished entry goes into the stored newsong map instead of the now-current one, and
        // the autoplay still fires exactly once.
        assertFalse(cache.hasItem(TRACK));
        assertTrue(AudioCacheMap.load(host.app, "newsong").isCached(TRACK));
        assertTrue(heard.contains("DOWNLOADED"));
        assertEquals(1, autoplayed.size());
    }

    @Test
    public void aRefusedTypeIsAnErrorAndWithoutANetworkNothingIsDownloaded() throws Exception {
        AudioCacheService cache = start();
        final List<String> errors = new ArrayList<>();
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }, "FileDownloader.broadcast.ERROR");
        String page = "http://localhost:8000/page.html";
        // downloadFile accepts the request, but the download is refused for its text/html type.
        // The item ends in ERROR, the error message names the type, and no file is kept.
        assertTrue(cache.downloadFile(page));
        host.pump();
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getCacheItem(page).state);
        assertTrue(errors.get(0).contains("text/html"));
        assertFalse(new File(cache.getItemPath(page)).exists());
        // Once the active network is cleared, downloadFile returns false, starts no service and
        // shows no download notification.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(TRACK));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(downloadNotification());
    }

    @Test
    public void pastItsCapacityTheMapDropsItsEldestEntryAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, with a callback that records each delete the map performs as "uri done".
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.CacheDeleteCallback() {
            @Override
            public void onDeleteResult(String fromUri, String toPath, boolean done) {
                deleted.add(fromUri + " " + done);
            }
        });
        File eldest = File.createTempFile("eldest", ".mp3");
        map.setItemPath("a", eldest.getPath());
        map.setItemFlag("a", true);
        // Adding c makes three entries against a capacity of 2, so a, the eldest, is evicted. Its
        // file is deleted and reported as "a true".
        map.setItemState("b", CacheItem.CacheItemState.READY);
        map.setItemState("c", CacheItem.CacheItemState.QUEUED);
        assertEquals(Arrays.asList("a true"), deleted);
        assertFalse(eldest.exists());
        assertFalse(map.hasItem("a"));
        // Adding d evicts b, which has no file, so the callback is not called again.
        map.setItemState("d", CacheItem.CacheItemState.QUEUED);
        assertEquals("an entry without a file goes silently", 1, deleted.size());
    }

    /**
     * Registers the heard recorder before handing back the service, so no broadcast sent during
     * later pumps is missed.
     */
    private AudioCacheService start() {
        host.start();
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part of the action after its last dot. An ERROR broadcast carries
                // ERROR_MESSAGE where the others carry STATUS.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(PREFIX + "extra." + ("ERROR".equals(action) ? "ERROR_MESSAGE" : "STATUS"));
                heard.add(status == null ? action : action + " " + status);
            }
        }, "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.STATUS_CHANGE",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED");
        return host.service(AudioCacheService.class);
    }

    /**
     * Registers receiver with the LocalBroadcastManager for each action under PREFIX. The filter
     * lists the DEFAULT category, and an intent matches only if every category it has is in the
     * filter.
     */
    private void listen(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(PREFIX + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    private Notification downloadNotification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /**
     * Fails at once unless a single pump after downloadFile leaves the item cached.
     */
    private void download(AudioCacheService cache, String uri) {
        assertTrue(cache.downloadFile(uri));
        host.pump();
        assertTrue(cache.isCached(uri));
    }
}
