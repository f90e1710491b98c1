/*
 * Each request runs from start to end on the IntentService worker, one at a time. It sends
 * DOWNLOADING, makes the HTTP GET, checks the status and MIME type, streams into a temp file with
 * PROGRESS broadcasts, and then renames the file to TO_PATH. The cancelled map is the only state
 * shared between the main thread, which fills it, and the worker, which polls it after each chunk.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH on its worker thread, and answers with the
 * FileDownloader.broadcast.* actions, each carrying the request's extras. A response of a type in
 * UNACCEPTABLE_MIME_TYPES is an error. A CANCEL for a FROM_URI ends its downloads that were
 * requested before the CANCEL.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.";
    private static final String EXTRA = PREFIX + "extra.";
    /**
     * CANCEL shares the FROM_URI and TIMESTAMP extras with download requests.
     */
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /** The time of the latest CANCEL for each URI. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here on the main thread, because onHandleIntent reaches it only after the
     * running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A CANCEL without a TIMESTAMP is stamped now, so it stops only requests stamped
                // at or before this moment.
                cancelled.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL is still queued through super, and onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // Bytes go to a temp file beside TO_PATH, so a file at TO_PATH appears only through the
        // final rename.
        File part = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        // DOWNLOADING is sent before any connection is made, so it goes out even when the request
        // then fails.
        send(answer(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 becomes an IOException, and so an ERROR broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, lower-cased. For example,
            // "Text/HTML; charset=utf-8" becomes "text/html", so the list entries must be lower
            // case to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            // getContentLength returns -1 when the server gives no length.
            long total = connection.getContentLength();
            long done = 0;
            long lastPercent = -1;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int count; !stopped && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress is sent only when the whole percent changes. For example, with a
                    // total of 200000, a first 8192-byte chunk gives 819200 / 200000 = 4. With an
                    // unknown length, percent stays -1, equal to the start value, so no PROGRESS
                    // is sent at all.
                    long percent = total > 0 ? done * 100 / total : -1;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        send(answer(request, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                    // This is checked after each chunk is written, so a cancel takes effect at
                    // most one buffer late.
                    stopped = isCancelled(request);
                }
            }
            if (stopped) {
                // A cancelled download leaves no partial file.
                part.delete();
                send(answer(request, "CANCELLED"));
            } else if (part.renameTo(new File(toPath))) {
                send(answer(request, "DOWNLOADED"));
            } else {
                // This is thrown inside the try, so a failed rename is reported as ERROR and the
                // temp file is removed.
                throw new IOException("Unable to move " + part + " to " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            send(answer(request, "ERROR")
                    .putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelledAt = cancelled.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A cancel counts only if it is no older than the request's TIMESTAMP. A request without
        // one is stamped 0, so any cancel ever stored for its URI stops it.
        return cancelledAt != null && cancelledAt >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void send(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private static Intent answer(Intent request, String what) {
        // putExtras copies every request extra, so each answer carries FROM_URI, TO_PATH and the
        // rest of what was sent.
        return new Intent(PREFIX + "FileDownloader.broadcast." + what)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }
}
