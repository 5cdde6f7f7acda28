package com.almedor.mer_owolk;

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
 * A service that downloads FROM_URI to TO_PATH, one request at a time, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the extras of the request.
 * <p>ACCEPT_HEADER is sent as the Accept header; a reply whose MIME type is among
 * UNACCEPTABLE_MIME_TYPES is an error. Without OVERWRITE an existing file at TO_PATH is taken as
 * downloaded. The action CANCEL stops the download of its FROM_URI.</p>
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.almedor.mer_owolk.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.almedor.mer_owolk.FileDownloader.broadcast.";
    private static final String EXTRA = "com.almedor.mer_owolk.extra.";

    /**
     * Uris whose requests are queued or running, and those of them that were cancelled; the main
     * thread and the worker share both.
     */
    private final Set<String> pending = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the download
        // the worker is busy with. The cancel is queued as well, so the service stops only once
        // the queue has run out.
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (pending.contains(uri)) {
                cancelled.add(uri);
            }
        } else {
            pending.add(uri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        try {
            download(intent, uri, intent.getStringExtra(EXTRA + "TO_PATH"));
        } finally {
            pending.remove(uri);
            cancelled.remove(uri);
        }
    }

    /**
     * The body goes to a ".part" file beside TO_PATH that is renamed to TO_PATH once complete, so
     * a file at TO_PATH is always a whole download.
     */
    private void download(Intent request, String uri, String toPath) {
        if (cancelled.contains(uri)) {
            send(reply(request, "CANCELLED"));
            return;
        }
        File target = new File(toPath);
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send(reply(request, "DOWNLOADED"));
            return;
        }
        send(reply(request, "DOWNLOADING"));
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if ((code / 100) != 2) {
                error(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=utf-8" has the MIME type "text/html"
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    error(request, "Unacceptable MIME type " + mimeType + " from " + uri);
                    return;
                }
            }
            long total = connection.getContentLength();
            // About a hundred PROGRESS broadcasts for a known length, one each 64 KiB otherwise.
            long step = total > 0 ? Math.max(total / 100, 1) : 65536;
            long done = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                for (int n; !cancelled.contains(uri) && ((n = in.read(buffer)) > 0); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if ((done - reported) >= step) {
                        reported = done;
                        Intent progress = reply(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled.contains(uri)) {
                part.delete();
                send(reply(request, "CANCELLED"));
            } else if (part.renameTo(target)) {
                send(reply(request, "DOWNLOADED"));
            } else {
                part.delete();
                error(request, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            error(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void error(Intent request, String message) {
        Intent intent = reply(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    /**
     * The broadcast carries back every extra of the request as it came.
     */
    private Intent reply(Intent request, String broadcast) {
        Intent intent = new Intent(BROADCAST + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
