package com.almedor.mer_owolk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service, started in the foreground, that records a download in a cache file other than the
 * selected one: its action SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME and saves that file, then broadcasts SAVED, CANCELLED or ERROR with the
 * extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.almedor.mer_owolk.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.almedor.mer_owolk.AudioCacheUpdater.broadcast.";
    /**
     * Apart from the ids of AudioCacheService and the saver, so that stopping one leaves the
     * others' notifications.
     */
    private static final int NOTIFICATION_ID = 502426;

    /**
     * Set on the main thread when the service is stopped; an update not yet begun is then dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.almedor.mer_owolk.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.almedor.mer_owolk.extra.KEY");
        String path = intent.getStringExtra("com.almedor.mer_owolk.extra.PATH");
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                // A registered map is the file's newest state; otherwise the file is read, and a
                // file not yet written starts empty.
                AudioCacheMap map = AudioCacheService.findCache(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setFileName(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.save(this, fileName, map);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: a state name that CacheState does not have
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
