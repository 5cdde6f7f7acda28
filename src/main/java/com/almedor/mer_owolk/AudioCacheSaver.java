package com.almedor.mer_owolk;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A service, started in the foreground, that writes AudioCacheService.findCache(FILENAME) to
 * that file among the app's files and broadcasts SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.almedor.mer_owolk.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.almedor.mer_owolk.extra.FILENAME";
    /**
     * Apart from the ids of AudioCacheService, so that stopping one leaves the others' notifications.
     */
    private static final int NOTIFICATION_ID = 502425;

    /**
     * Set on the main thread when the service is stopped; a save that has not begun writing is
     * then dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of a cache service in the foreground, on AudioCacheService's
     * channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map beside the file and then renames it over the file, so a reader never finds
     * half a cache file.
     */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        String partName = fileName + ".part";
        OutputStream out = new BufferedOutputStream(
                context.openFileOutput(partName, Context.MODE_PRIVATE));
        try {
            map.write(out);
        } finally {
            out.close();
        }
        File part = context.getFileStreamPath(partName);
        if (!part.renameTo(context.getFileStreamPath(fileName))) {
            part.delete();
            throw new IOException("Unable to rename " + part);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
