/*
 * An IntentService that takes queued requests one at a time on its worker thread. Each request
 * copies FROM_URI over HTTP into the file at TO_PATH and reports its progress as local broadcasts
 * that carry the request's own extras. A cancel request is recorded as soon as it arrives in
 * onStartCommand, before it waits in the queue, so a running or still-queued download of the same
 * uri sees the mark through isCancelled. The cancel itself later reaches onHandleIntent and clears
 * the mark. onDestroy sets a flag that makes every check report cancelled.
 */
package com.evretec.golfing.sounds;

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
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the request's extras. CANCEL with FROM_URI is taken in
 * onStartCommand: it stops that download while it runs, or when it comes up in the queue.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.evretec.golfing.sounds.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.evretec.golfing.sounds.extra.FROM_URI";
    /**
     * Progress is broadcast at most once per 64 KiB written; with 8192-byte reads, that is about
     * every eighth chunk.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Uris to cancel. A CANCEL is queued behind the downloads sent before it and clears its uri
     * when it comes up, so it cannot stop a later download.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * volatile because onDestroy runs on the main thread while the worker thread reads the flag in
     * isCancelled.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so the uri is marked before earlier
        // queued downloads finish. A cancel without a uri is only queued and then ignored.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Reached only after every request queued before this cancel has been handled, so
            // clearing the mark here lets a later download of the same uri run.
            if (fromUri != null) cancelled.remove(fromUri);
            return;
        }
        // A download still waiting in the queue when its cancel arrived is skipped without opening
        // a connection or touching the file.
        if (isCancelled(fromUri)) {
            send("com.evretec.golfing.sounds.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        send("com.evretec.golfing.sounds.FileDownloader.broadcast.DOWNLOADING", intent);
        File file = new File(intent.getStringExtra("com.evretec.golfing.sounds.extra.TO_PATH"));
        HttpURLConnection connection = null;
        boolean stopped = false;
        try {
            File folder = file.getParentFile();
            // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream
            // fails below and the request ends as ERROR.
            if (folder != null && !folder.exists()) folder.mkdirs();
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.evretec.golfing.sounds.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // A status outside 2xx is turned into an exception, so the catch block deletes the
            // target and broadcasts ERROR with this text.
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.evretec.golfing.sounds.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Only the media type is compared. For example, "Text/HTML; charset=utf-8" becomes
                // "text/html", so list entries must be lower case to match.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(type)) throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the length is unknown, and then TOTAL_BYTES is sent
            // as 0.
            long total = Math.max(connection.getContentLength(), 0);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0, reported = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked between chunks, so a cancel takes effect within one 8192-byte read,
                    // and the chunk just read is not written.
                    if (isCancelled(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Example: once the total written reaches 65536 bytes, reported becomes 65536,
                    // and the next PROGRESS goes out when bytes reach 131072.
                    if (bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        LocalBroadcastManager.getInstance(this).sendBroadcast(event("com.evretec.golfing.sounds.FileDownloader.broadcast.PROGRESS", intent)
                                .putExtra("com.evretec.golfing.sounds.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.evretec.golfing.sounds.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                // Both streams are closed even when a write throws, before any outcome is
                // broadcast.
                out.close();
                in.close();
            }
            if (stopped) {
                // The partial file is removed, so a cancelled download does not leave a truncated
                // file at TO_PATH.
                file.delete();
                send("com.evretec.golfing.sounds.FileDownloader.broadcast.CANCELLED", intent);
            } else {
                send("com.evretec.golfing.sounds.FileDownloader.broadcast.DOWNLOADED", intent);
            }
        } catch (Exception e) {
            // Failures inside the try, such as a malformed FROM_URI, a bad status or a stream
            // error, end here. The target is deleted even if it existed before the request.
            file.delete();
            LocalBroadcastManager.getInstance(this).sendBroadcast(event("com.evretec.golfing.sounds.FileDownloader.broadcast.ERROR", intent)
                    .putExtra("com.evretec.golfing.sounds.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(String fromUri) {
        // A destroyed service reports every uri as cancelled, so a download in progress stops at
        // its next chunk.
        return destroyed || (fromUri != null && cancelled.contains(fromUri));
    }

    /**
     * A FileDownloader broadcast carrying the request's extras (FROM_URI, TO_PATH,
     * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
     */
    private Intent event(String action, Intent request) {
        Intent event = new Intent(action);
        // The default category lets receivers whose filters list it match. putExtras copies all of
        // the request's extras onto the event.
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtras(request);
        return event;
    }

    private void send(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event(action, request));
    }
}
