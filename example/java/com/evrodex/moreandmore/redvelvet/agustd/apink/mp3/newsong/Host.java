/*
 * Each test builds one Host, whose constructor clears the static state an earlier test left. start
 * hands bindService the same AudioCacheService instance the services map holds, launches
 * AudioPlayer and pumps. pump repeats idling the main looper, registering media and delivering
 * started services and AudioPlayer intents until a pass finds nothing to do. kill tears down
 * screen, services, then static state, and empties services so the next start builds fresh
 * instances. The registered set outlives kill, so each cached file reaches the shadows once per
 * Host.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, which stands for the device: it launches AudioPlayer as
 * Android's launcher would, brings up the services that the app starts or binds (Robolectric
 * records them but runs none), lets their work and broadcasts run, hands the app's own activity
 * the intents it is started with, and registers the media facts of the cached files with the
 * shadow media player and tag reader, as a device would read them: a duration at 128 kbit/s and
 * the text frames of the file's ID3v2 tag.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live instance per plain service class, built on demand by service(); IntentServices
     * never enter it.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Paths already handed to the shadows; Set.add returning false makes registerMedia skip them.
     */
    private final Set<String> registered = new HashSet<>();
    /**
     * Null between kill and the next start; pump delivers AudioPlayer intents only while it is
     * set.
     */
    ActivityController<AudioPlayer> player;
    private int startId;

    Host() {
        // With the inline executor, an AsyncTask's background work runs at once on the calling
        // thread, so its result is posted before the next looper idle.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        forgetProcess();
    }

    /** Launches AudioPlayer as the launcher does, and lets all that it starts run. */
    AudioPlayer start() {
        // The service is built before the activity so that bindService in AudioPlayer.onCreate
        // connects to this instance, not to a second one.
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, AudioPlayer.class);
        // setup drives the activity through create, start, resume and visible, so onCreate's
        // startService and bindService calls are queued when pump begins.
        player = Robolectric.buildActivity(AudioPlayer.class, launch).setup();
        pump();
        return player.get();
    }

    /** Ends the app as the system would: the screen, then each service, then the process. */
    void kill() {
        // The activity goes first, so its onDestroy unbinds and unregisters while the services
        // still exist; the pump after it runs what that teardown posted.
        player.pause().stop().destroy();
        player = null;
        pump();
        for (Service service : services.values()) {
            // onDestroy is called by hand, as pump never stops a plain service.
            service.onDestroy();
        }
        pump();
        services.clear();
        forgetProcess();
    }

    /**
     * A new process starts with none of the static state of the last, while Robolectric keeps it
     * from one test to the next.
     */
    private static void forgetProcess() {
        try {
            for (Object[] field : new Object[][] {{LocalBroadcastManager.class, "mInstance"},
                    {AudioCacheService.class, "cacheMaps"}, {PlaylistManager.class, "currentPlaylist"},
                    {AudioService.class, "playlist"}}) {
                // A renamed field throws NoSuchFieldException, which fails the test through
                // IllegalStateException.
                Field value = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
                value.setAccessible(true);
                value.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds and creates the service the first time its class is asked for; start, pump and tests
     * then share that instance.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type).create().get());
        }
        return (T) services.get(type);
    }

    /** Runs what the app started, until nothing is left to run. */
    @SuppressWarnings("unchecked")
    void pump() {
        // The loop update sets busy only after an intent is handled, since that work may have
        // posted more; the first pass that handles none ends the loop.
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Registering after idling makes a file that the work above just finished known to the
            // player before any play request in this pass runs.
            registerMedia();
            busy = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                Class<? extends Service> type;
                try {
                    type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                // An IntentService lives for one intent: it is built, handles it on this thread
                // and is destroyed.
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                } else {
                    service(type).onStartCommand(intent, 0, ++startId);
                }
            }
            // Intents are only peeked here: one for another activity, or any while no player runs,
            // stays queued and ends this loop.
            for (Intent intent; (intent = shadowOf(app).peekNextStartedActivity()) != null
                    && player != null && AudioPlayer.class.getName().equals(intent.getComponent().getClassName()); busy = true) {
                player.newIntent(shadowOf(app).getNextStartedActivity());
            }
        }
    }

    /** Pumps until done holds, for up to two seconds, while the app's own worker threads run. */
    void pumpUntil(Callable<Boolean> done) throws Exception {
        // done is checked before each wait; after 100 tries it returns without error, so the
        // caller must check the outcome itself.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(20);
            pump();
        }
    }

    /** Waits for dialog 2, which the track info's worker thread brings up. */
    AlertDialog infoDialog() throws Exception {
        pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // ProgressDialog is an AlertDialog too, so dialog 3 is excluded to wait for dialog
                // 2.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog
                        && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            }
        });
        // On timeout this is whatever dialog came last, possibly null or dialog 3.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void registerMedia() {
        // A capacity-0 map is built only for its directory, which needs no Context; a missing
        // directory lists as null and yields no files.
        File[] files = new File(new AudioCacheMap(0, null).getDirectory()).listFiles();
        for (File file : files == null ? new File[0] : files) {
            String path = file.getPath();
            // Files still downloading end in TEMP_SUFFIX and wait until complete; a path seen
            // before is skipped even if its file has changed since.
            if (path.endsWith(AudioCacheMap.TEMP_SUFFIX) || !registered.add(path)) {
                continue;
            }
            // Bits over 128 bits per ms give the duration: a 16000-byte file is 128000 bits / 128
            // = 1000 ms; max keeps an empty file at 1 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                    new ShadowMediaPlayer.MediaInfo((int) Math.max(1, file.length() * 8 / 128), 0));
            Map<String, String> tags = id3(file);
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE};
            // ID3v2 frame ids, paired by index with the keys above.
            String[] frames = {"TIT2", "TPE1", "TALB", "TCON"};
            for (int i = 0; i < keys.length; i++) {
                if (tags.containsKey(frames[i])) {
                    ShadowMediaMetadataRetriever.addMetadata(path, keys[i], tags.get(frames[i]));
                }
            }
        }
    }

    /** The text frames of the file's ID3v2.3 or v2.4 tag, by frame id. */
    private static Map<String, String> id3(File file) {
        Map<String, String> frames = new HashMap<>();
        byte[] header = new byte[10];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(header);
            // Bytes 0 to 2 must read ID3, else the map stays empty; a file under 10 bytes throws
            // EOFException and also yields an empty map.
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                return frames;
            }
            // Header bytes 6 to 9 hold the tag's size without its 10-byte header.
            byte[] tag = new byte[syncsafe(header, 6)];
            in.readFully(tag);
            // Each frame has a 10-byte header (4-byte id, 4-byte size, 2 flag bytes), then its
            // body; a zero byte where an id would start is padding and ends the walk.
            for (int at = 0; at + 10 <= tag.length && tag[at] != 0; ) {
                String id = new String(tag, at, 4, "ISO-8859-1");
                // Header byte 3 is the major version: 4 stores frame sizes syncsafe, 3 as a plain
                // big-endian int.
                int size = header[3] >= 4 ? syncsafe(tag, at + 4) : ByteBuffer.wrap(tag, at + 4, 4).getInt();
                if (id.startsWith("T") && size > 1) {
                    // A text frame's first body byte picks its encoding, 0 to 3 as the ID3
                    // standard lists them; the text is the remaining size - 1 bytes.
                    String charset = new String[] {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"}[tag[at + 10] & 3];
                    // NULs that end or separate strings are dropped; a frame id seen twice keeps
                    // its last value.
                    frames.put(id, new String(tag, at + 11, size - 1, Charset.forName(charset)).replace("\0", "").trim());
                }
                at += 10 + size;
            }
        } catch (IOException e) {
            // a file shorter than its tag says has no tags to read
        }
        return frames;
    }

    /**
     * Joins the low 7 bits of four bytes into a 28-bit number: 00 00 02 01 gives 2 << 7 | 1 = 257.
     */
    private static int syncsafe(byte[] bytes, int at) {
        return (bytes[at] & 0x7f) << 21 | (bytes[at + 1] & 0x7f) << 14 | (bytes[at + 2] & 0x7f) << 7 | (bytes[at + 3] & 0x7f);
    }
}
