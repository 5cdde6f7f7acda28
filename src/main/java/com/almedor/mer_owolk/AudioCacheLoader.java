package com.almedor.mer_owolk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A service that reads the cache file named by the FILENAME extra from the app's files,
 * registers the map it read with AudioCacheService.putCache and broadcasts LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED with the FILENAME and MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.almedor.mer_owolk.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.almedor.mer_owolk.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.almedor.mer_owolk.extra.MERGE_AND_DELETE";

    /**
     * Set on the main thread when the service is stopped; a load that is still reading then
     * registers nothing.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a cache file that AudioCacheSaver.save wrote.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        InputStream in = new BufferedInputStream(context.openFileInput(fileName));
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = load(this, fileName);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a state name that CacheState does not have
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
