/*
 * Runs each download request on the IntentService's single worker thread, so requests are handled
 * one at a time in arrival order. onStartCommand marks cancellations at once in cancelledKeys, and
 * onHandleIntent consumes a mark before starting, between chunks, or when it reaches the CANCEL
 * intent itself. Every reply is built by reply, which copies the request's extras so a receiver
 * can match it to its cache entry. A download sends DOWNLOADING, then PROGRESS updates, then
 * DOWNLOADED, CANCELLED or ERROR.
 */
package nl.ixrarix.apps;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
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
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH one intent at a time and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * Keys cancelled on the main thread by onStartCommand and read by the worker thread.
     */
    private final Set<String> cancelledKeys = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is marked here on the main thread, because a queued intent would wait behind the
        // download it is meant to stop. The CANCEL intent is still queued: when it is reached, a
        // mark no download has used yet is cleared and reported as CANCELLED.
        if (intent != null && "nl.ixrarix.apps.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String key = intent.getStringExtra("nl.ixrarix.apps.extra.FROM_URI");
            if (key != null) {
                cancelledKeys.add(key);
            }
        }
        // The super call queues the intent for onHandleIntent, CANCEL intents included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String key = intent.getStringExtra("nl.ixrarix.apps.extra.FROM_URI");
        // When a download has already consumed the mark, remove returns false and this intent
        // stays silent, so one mark gives at most one CANCELLED.
        if ("nl.ixrarix.apps.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (key != null && cancelledKeys.remove(key)) {
                broadcast(intent, "nl.ixrarix.apps.FileDownloader.broadcast.CANCELLED");
            }
            return;
        }
        if (key != null && cancelledKeys.remove(key)) {
            // Cancelled while still queued
            broadcast(intent, "nl.ixrarix.apps.FileDownloader.broadcast.CANCELLED");
            return;
        }
        // Sent before the connection is opened, so an ERROR can still follow it.
        broadcast(intent, "nl.ixrarix.apps.FileDownloader.broadcast.DOWNLOADING");

        File file = new File(intent.getStringExtra("nl.ixrarix.apps.extra.TO_PATH"));
        String error = null;
        boolean cancelled = false;
        // Set just before the output file is opened, so a rejected response or a failed connect
        // leaves any file already at TO_PATH in place.
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            String accept = intent.getStringExtra("nl.ixrarix.apps.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Reading the response code sends the request; a failure here is an IOException and
            // ends as ERROR.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptables =
                    intent.getStringArrayListExtra("nl.ixrarix.apps.extra.UNACCEPTABLE_MIME_TYPES");
            // Any status outside 200 to 299 is an error and the body is not read; a 404 gives the
            // message HTTP 404.
            if (code < 200 || code > 299) {
                error = "HTTP " + code;
            } else if (type != null && unacceptables != null &&
                    unacceptables.contains(type.split(";")[0].trim().toLowerCase())) {
                // Only the media type is compared: for text/html; charset=UTF-8 the lookup key is
                // text/html, so the list must hold lowercase types without parameters.
                error = "Unacceptable content type " + type;
            } else {
                // getContentLength gives -1 when the server sends no length, and that -1 is passed
                // on as TOTAL_BYTES.
                long total = connection.getContentLength();
                long current = 0;
                // Progress is throttled: a chunk finishing 600 ms after the last report sends one,
                // a chunk finishing after 300 ms does not.
                long lastReport = SystemClock.elapsedRealtime();
                InputStream in = connection.getInputStream();
                OutputStream out = null;
                try {
                    writing = true;
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read of up to 8192 bytes, so a cancel takes effect
                        // within one chunk; the chunk just read is not written, and remove
                        // consumes the mark so the queued CANCEL intent sends nothing more.
                        if (cancelledKeys.remove(key)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        current += count;
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastReport >= 500) {
                            lastReport = now;
                            broadcastProgress(intent, current, total);
                        }
                    }
                } finally {
                    // Both streams are closed even when a read or write throws; that exception
                    // then reaches the catch below and becomes an ERROR.
                    if (out != null) {
                        out.close();
                    }
                    in.close();
                }
                if (!cancelled) {
                    // The final count is always reported, so every download gives one PROGRESS.
                    broadcastProgress(intent, current, total);
                }
            }
        } catch (IOException e) {
            // Some IOExceptions carry no message, so toString supplies ERROR_MESSAGE instead.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (cancelled || error != null) {
            // Remove the partial file
            if (writing) {
                file.delete();
            }
            if (cancelled) {
                broadcast(intent, "nl.ixrarix.apps.FileDownloader.broadcast.CANCELLED");
            } else {
                // ERROR is the only reply that adds ERROR_MESSAGE to the echoed extras.
                Intent reply = reply(intent, "nl.ixrarix.apps.FileDownloader.broadcast.ERROR");
                reply.putExtra("nl.ixrarix.apps.extra.ERROR_MESSAGE", error);
                LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
            }
        } else {
            broadcast(intent, "nl.ixrarix.apps.FileDownloader.broadcast.DOWNLOADED");
        }
    }

    /**
     * Both counts go out as longs, so receivers must read them with getLongExtra.
     */
    private void broadcastProgress(Intent request, long current, long total) {
        Intent reply = reply(request, "nl.ixrarix.apps.FileDownloader.broadcast.PROGRESS");
        reply.putExtra("nl.ixrarix.apps.extra.PROGRESS_BYTES", current);
        reply.putExtra("nl.ixrarix.apps.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, action));
    }

    /**
     * A broadcast for action carrying the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
     * AUTOPLAY and AUTOPLAY_INTENT.
     */
    private Intent reply(Intent request, String action) {
        Intent intent = new Intent(action);
        // A broadcast with a category matches only filters that list that category, so receivers
        // must add CATEGORY_DEFAULT to their IntentFilter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.ixrarix.apps.extra.FROM_URI",
                request.getStringExtra("nl.ixrarix.apps.extra.FROM_URI"));
        intent.putExtra("nl.ixrarix.apps.extra.TO_PATH",
                request.getStringExtra("nl.ixrarix.apps.extra.TO_PATH"));
        intent.putExtra("nl.ixrarix.apps.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("nl.ixrarix.apps.extra.AUDIO_CACHE_FILENAME"));
        // A missing AUTOPLAY is echoed as false rather than left out.
        intent.putExtra("nl.ixrarix.apps.extra.AUTOPLAY",
                request.getBooleanExtra("nl.ixrarix.apps.extra.AUTOPLAY", false));
        // The cast picks the Parcelable overload of putExtra; a missing extra is put as null.
        intent.putExtra("nl.ixrarix.apps.extra.AUTOPLAY_INTENT",
                (Parcelable) request.getParcelableExtra("nl.ixrarix.apps.extra.AUTOPLAY_INTENT"));
        return intent;
    }
}
