/*
 * Keeps one active in-memory cache map for the selected cache file and hands all file work to
 * other services: FileDownloader for downloads, AudioCacheLoader and AudioCacheSaver for reading
 * and writing cache files, and AudioCacheUpdater for downloads that belong to another cache file.
 * Public methods and onStartCommand start these services with intents. Their results come back as
 * local broadcasts, which four inner receivers registered in onCreate turn into map updates and
 * outgoing broadcasts. A static registry keyed by file name shares maps between service instances
 * and lets a loaded file be merged into the current one. A counter and a set of pending keys keep
 * the service in the foreground while downloads run; when the last one ends, the service saves if
 * anything changed and leaves the foreground.
 */
package com.almedor.mer_owolk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that manages cache files
 * <p>Sends local broadcasts on status changes, downloads, cancellations,
 * deletions, errors, saves and loads of the cache.</p>
 */
public class AudioCacheService
        extends Service implements AudioCacheApi {
    /**
     * Assigned in onCreate. Every outgoing broadcast and every receiver registration goes through
     * it, so none of them work before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Must match the channel created in onCreate on API 26 and later and the channel used by
     * getNotificationBuilder, or the foreground notification has no channel to post to.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Shared by every instance in the process and created lazily by putCache. findCache treats
     * null as an empty registry. A ConcurrentHashMap rejects null keys and values, which is why
     * putCache removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * An empty string means no file is selected; selectFile and saveCache handle that case
     * separately. The value is also compared with the AUDIO_CACHE_FILENAME extra of downloader
     * broadcasts to decide whether a download belongs to this file.
     */
    private String currentFile = "";
    private String nextFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, set by startSaver and reset to "" in onCreate and by each
     * saver outcome. startSaver refuses a second save under the same name, and the saver receiver
     * ignores broadcasts for any other name.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress. startLoader refuses a second load under the same name, and the
     * cancel, not-found and error branches act only when the broadcast names this file.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set by statusCallback and by completed loads. hasUnsavedChanges compares it with
     * lastSaveTime, so a change stamped after the last save start marks the map as dirty.
     */
    private long lastChangeTime;
    /**
     * Set only on SAVED, and set to savingStartTime rather than the finish time. Example: change
     * at 1000, save starts at 1500, change at 1700, SAVED arrives; lastSaveTime becomes 1500,
     * which is below 1700, so the cache still counts as changed.
     */
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * Number of download requests holding the service in the foreground. download raises it, and
     * each terminal broadcast for an own or pending key lowers it. It is clamped at zero, and
     * reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Keys with a request in flight. It is null whenever it would be empty, and isPending checks
     * for null, so every removal site resets it to null once the last key is gone.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * When non-null, statusCallback forwards every status change to it after the broadcast.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Attached to every map this service creates or adopts, and detached in onDestroy. When a map
     * deletes a file itself, the outcome becomes a DELETED broadcast, or an ERROR broadcast
     * carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
                @Override
                public final void onDeleteResult(String key, String path,
                                              boolean result) {
                    if (result) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * The active map. switchFile and merge-and-delete loads replace it, and onDestroy sets it to
     * null, which is why each public accessor checks for null. Field initializers run in textual
     * order, so deleteCallback must stay declared above this line; moved below, the map would
     * receive null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Installed as statusListener on the active map. Status changes are the main source of
     * dirtiness: without the timestamp below, saveIfChanged would skip saves after downloads.
     */
    private AudioCacheApi.StatusListener statusCallback =
            new AudioCacheApi.StatusListener() {
                @Override
                public final void onStatusChanged(String file,
                                              CacheItem.CacheState status) {
                    lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastStatus(file, status);
                    if (listener != null) {
                        listener.onStatusChanged(file, status);
                    }
                }
            };

    /**
     * Registers the map for a file name, or unregisters that name when map is null. A null or
     * empty name is ignored.
     */
    public static void putCache(String fileName, AudioCacheMap map) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String fileName) {
        AudioCacheMap map = null;
        if (!(fileName == null || fileName.length() <= 0 ||
                cacheMaps == null)) {
            map = cacheMaps.get(fileName);
        }
        return map;
    }

    /**
     * Writes the flag notfound_<name> into the service's private preferences. mergeCache reads the
     * flag and skips loading that name.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
        SharedPreferences prefs = context
                .getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + fileName, true);
            // apply writes to disk asynchronously; the in-memory preferences already show the
            // flag, so a mergeCache right afterwards sees it.
            editor.apply();
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is this file's own when its
     * AUDIO_CACHE_FILENAME equals currentFile. Otherwise it changes the map only if the map
     * already has the URI. Each terminal event (downloaded, cancelled, error) for an own or
     * pending key releases one unit of activeDownloads.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(
                    "com.almedor.mer_owolk.extra.AUDIO_CACHE_FILENAME");
            // download tags each request with currentFile at the time it is sent. After the user
            // selects another file, broadcasts for that request still carry the old name and are
            // no longer treated as own.
            boolean ownDownload = cacheFileName != null &&
                    cacheFileName.equals(currentFile);
            if ("com.almedor.mer_owolk.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.almedor.mer_owolk.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (ownDownload || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(
                            "com.almedor.mer_owolk.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri,
                            toPath);
                }
                return;
            }
            if ("com.almedor.mer_owolk.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.almedor.mer_owolk.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean active = ownDownload ||
                            cacheMap.hasItem(fromUri);
                    if (active) {
                        String toPath = intent.getStringExtra(
                                "com.almedor.mer_owolk.extra.TO_PATH");
                        // The downloaded flag is set before the status, so the STATUS_CHANGE
                        // broadcast from statusCallback already sees an item marked downloaded.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri,
                                CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.almedor.mer_owolk.extra.AUTOPLAY", false);
                        // The pending intent is sent only when the request asked for autoplay. A
                        // CanceledException is swallowed, so a cancelled intent just skips
                        // autoplay.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.almedor.mer_owolk.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException cancel) {

                                }
                            }
                        }
                        // Computed before the key is removed below; isPending would be false
                        // afterwards.
                        boolean stopDownloading = ownDownload ||
                                isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri,
                                toPath);
                        if (stopDownloading) {
                            activeDownloads--;
                            // Clamped so extra terminal broadcasts cannot drive the count
                            // negative. Example: two running downloads; the first DOWNLOADED
                            // leaves 1 and the service stays in the foreground; the second leaves
                            // 0, starts a save if changed and removes the notification with
                            // stopForeground(true).
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (!ownDownload) {
                        // the download belongs to another cache file, so update that file
                        final String toPath = intent.getStringExtra(
                                "com.almedor.mer_owolk.extra.TO_PATH");
                        // The updater needs all three values, the target file, key and path.
                        // Without any of them no request is sent.
                        if ((cacheFileName != null) && (cacheFileName.length() > 0) &&
                                (fromUri != null) && (fromUri.length() > 0) &&
                                (toPath != null) && (toPath.length() > 0)) {
                            Intent updateIntent = new Intent(
                                    "com.almedor.mer_owolk.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All extras of the downloader broadcast are copied first; the three
                            // puts that follow then override file name, key and path.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.almedor.mer_owolk.extra.AUDIO_CACHE_FILENAME",
                                    cacheFileName);
                            updateIntent.putExtra("com.almedor.mer_owolk.extra.KEY", fromUri);
                            updateIntent.putExtra("com.almedor.mer_owolk.extra.PATH", toPath);
                            // startForegroundService lets the updater start while the app is in
                            // the background on API 26 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            // Progress only updates the notification; item status stays unchanged.
            if ("com.almedor.mer_owolk.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.almedor.mer_owolk.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean active = ownDownload ||
                            cacheMap.hasItem(fromUri);
                    if (active) {
                        long progress = intent.getLongExtra(
                                "com.almedor.mer_owolk.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra(
                                "com.almedor.mer_owolk.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(
                                "com.almedor.mer_owolk.extra.TO_PATH");
                        // Only the last path segment is shown. Example: "/data/files/a/song.mp3"
                        // gives "song.mp3". A path without '/' is searched for '\', and a path
                        // with neither separator is shown whole.
                        String fileName = "";
                        if (toPath != null) {
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName = toPath.substring(index + 1);
                            } else {
                                fileName = toPath;
                            }
                        }
                        // The builder is shared, so the content text and progress set here carry
                        // over into later builds; download resets only the text to "".
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(fileName)
                                        .setProgress((int) size,
                                                (int) progress,
                                                false).build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager
                                .notify(R.id.audio_download_notification,
                                        notification);
                    }
                }
                return;
            }
            // Sets CANCELLED and releases the counter only for own or pending keys, the same way
            // as DOWNLOADED, but sends no autoplay and no outgoing DOWNLOADED broadcast.
            if ("com.almedor.mer_owolk.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.almedor.mer_owolk.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean active = ownDownload ||
                            cacheMap.hasItem(fromUri);
                    if (active) {
                        cacheMap.setStatus(fromUri,
                                CacheItem.CacheState.CANCELLED);
                        if (ownDownload || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(
                                        true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.almedor.mer_owolk.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.almedor.mer_owolk.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean active = ownDownload ||
                            cacheMap.hasItem(fromUri);
                    if (active) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.almedor.mer_owolk.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded in the FILE extra with no
                        // ERROR_MESSAGE extra. Without a message, broadcastError sends an empty
                        // FILE.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.almedor.mer_owolk.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.almedor.mer_owolk.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Counter release as in the cancelled branch: the item keeps status ERROR,
                        // and the service leaves the foreground once no download is left.
                        if (ownDownload || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(
                                        true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends a save started by startSaver. Broadcasts whose file name is not savingFile are ignored.
     * Each of the three outcomes clears savingFile, so another save of that name can start, and
     * starts a load of nextFile if one is set.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almedor.mer_owolk.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.almedor.mer_owolk.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    // Only SAVED advances lastSaveTime, to when the save started, so changes made
                    // while it ran are still unsaved. After a cancel or an error,
                    // hasUnsavedChanges stays true, so a later saveIfChanged retries.
                    lastSaveTime = savingStartTime;
                    // SAVED goes out before savingFile is cleared; a saveIfChanged triggered by a
                    // listener at this point would still see the old savingFile.
                    AudioCacheService.this.broadcastSaved(fileName);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime unchanged and only reports the cancel.
            if ("com.almedor.mer_owolk.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.almedor.mer_owolk.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
            if ("com.almedor.mer_owolk.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.almedor.mer_owolk.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    AudioCacheService.this.broadcastError();
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. Plain loads come from startLoader for the selected
     * file. Merge-and-delete loads come from mergeCache and fold another file's map into the
     * active one, then delete that file.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.almedor.mer_owolk.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileNameLoaded = intent.getStringExtra(
                        "com.almedor.mer_owolk.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.almedor.mer_owolk.extra.MERGE_AND_DELETE", false);
                // In merge mode the loaded map is found in the registry under the loaded name. If
                // nothing is registered there, processed stays false and no LOADED broadcast is
                // sent.
                if (mergeAndDelete) {
                    boolean processed = false;
                    // Loading the current file in merge mode is skipped, so a file is never merged
                    // into itself and deleted.
                    if ((fileNameLoaded != null) && (fileNameLoaded.length() > 0) &&
                            (!fileNameLoaded.equals(currentFile))) {
                        AudioCacheMap cache = findCache(fileNameLoaded);
                        if (cache != null) {
                            // Rebinding the callbacks lets status changes and delete results of
                            // the adopted map reach this service.
                            cache.deleteCallback = deleteCallback;
                            cache.statusListener = statusCallback;
                            // merge is called on the loaded map with the current one. The loaded
                            // map then replaces cacheMap and is registered under currentFile.
                            if ((cache != cacheMap) && (cacheMap != null)) {
                                cache.merge(cacheMap);
                            }
                            cacheMap = cache;
                            putCache(currentFile, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the merged file is deleted asynchronously.
                            File fileToDelete = AudioCacheService.this.getFileStreamPath(fileNameLoaded);
                            final String pathToDelete =
                                    fileToDelete.getAbsolutePath();
                            if (fileToDelete.exists()) {
                                FileDeleteTask deleteTask =
                                        new FileDeleteTask(
                                                new FileDeleteTask.FileDeleteCallback() {
                                                    @Override
                                                    public final void onResult(boolean result) {
                                                        // nothing to do once the merged file is deleted
                                                    }
                                                });
                                deleteTask.execute(pathToDelete);
                            }
                            // The name is flagged even before the delete finishes, so a later
                            // mergeCache for it does not start another load.
                            markNotFound(AudioCacheService.this, fileNameLoaded);
                            if ((fileNameLoaded != null) && (fileNameLoaded.length() > 0)) {
                                if (cacheMaps != null) {
                                    // Unregistering the old name keeps the adopted map reachable
                                    // only under currentFile.
                                    cacheMaps.remove(fileNameLoaded);
                                }
                            }
                            processed = true;
                        }
                    }
                    // The stamp makes hasUnsavedChanges true, so the merged contents are written
                    // by the next saveIfChanged.
                    if (processed) {
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileNameLoaded);
                    }
                } else {
                    // A plain load counts only for the selected file. A LOADED for a file that has
                    // since been switched away from is dropped.
                    if ((fileNameLoaded != null) && (fileNameLoaded.length() > 0) &&
                            (fileNameLoaded.equals(currentFile))) {
                        // switchFile with fallback finds the map registered under this name and
                        // makes it active. If that is still the placeholder installed by the
                        // earlier switchFile, it equals cacheMap and no merge happens.
                        switchFile(fileNameLoaded, true);
                        if ((fileNameLoaded != null) && (fileNameLoaded.equals(nextFile))) {
                            nextFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileNameLoaded);
                        loadingFile = "";
                    }
                }
                return;
            }
            if ("com.almedor.mer_owolk.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.almedor.mer_owolk.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(loadingFile))) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    loadingFile = "";
                }
                return;
            }
            // In merge mode a missing file is flagged so mergeCache stops asking for it. In plain
            // mode an error is reported and the load slot is freed.
            if ("com.almedor.mer_owolk.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileNameNotFound = intent.getStringExtra(
                        "com.almedor.mer_owolk.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.almedor.mer_owolk.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileNameNotFound);
                } else {
                    if ((fileNameNotFound != null) && (fileNameNotFound.equals(loadingFile))) {
                        AudioCacheService.this.broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
            // Errors in merge mode are not reported and set no flag, so a later mergeCache for
            // that name tries again.
            if ("com.almedor.mer_owolk.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.almedor.mer_owolk.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.almedor.mer_owolk.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if ((fileName != null) && (fileName.equals(loadingFile))) {
                        AudioCacheService.this.broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests sent for downloads that belong to another
     * cache file. Only keys still pending here release the counter.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.almedor.mer_owolk.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.almedor.mer_owolk.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.almedor.mer_owolk.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.almedor.mer_owolk.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.almedor.mer_owolk.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cancel) {

                            }
                        }
                    }
                    // isPending is true only when pendingDownloads is non-null, so the removal
                    // below needs no null check.
                    boolean stopDownloading = isPending(key);
                    if (stopDownloading) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // DOWNLOADED is sent whether or not the key was pending, so listeners hear
                    // about downloads finished for other files too.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    if (stopDownloading) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            // Cancel and error results only release the counter for pending keys; nothing is
            // broadcast.
            if ("com.almedor.mer_owolk.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.almedor.mer_owolk.extra.KEY");
                if ((key != null) && (key.length() > 0) &&
                        isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }
            if ("com.almedor.mer_owolk.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.almedor.mer_owolk.extra.KEY");
                if ((key != null) && (key.length() > 0) &&
                        isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Thin delegates to the active map. They do nothing after onDestroy has set cacheMap to null.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key,
                                     CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * A key that is already pending returns true and sends no second request. Otherwise the
     * counter is raised and the service enters the foreground before any other check; both are
     * released again when no request is sent.
     */
    public final boolean download(final String key,
                                        boolean overwrite, boolean autoplay,
                                        PendingIntent startOnDownload) {
        // Returns true for a pending key, an existing cached file, or a request sent. It returns
        // false without a map, with an empty key, or with no network.
        boolean result = false;
        if (isPending(key)) {
            result = true;
        } else {
            final Notification notification = getNotificationBuilder()
                    .setContentText("").build();
            // The counter is raised and the service enters the foreground before the checks, so
            // the notification is up while the cache and network are checked.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            if ((cacheMap != null) &&
                    (key != null) && (key.length() > 0)) {
                // A cached entry counts only if its file still exists. If the file is gone, the
                // code falls through and downloads it again.
                if (!overwrite && cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    File file = new File(path);
                    if (file.exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(key, path);
                        result = true;
                    }
                }
                // With no network, result stays false and no status is set; the counter is
                // released below.
                if (!result && NetworkUtils.isAvailable()) {
                    cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The file name is stored in the map before getPath is read, so TO_PATH
                    // already uses the new name.
                    String fileName = cacheMap.makeFileName(key);
                    cacheMap.setFileName(key, fileName);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.almedor.mer_owolk.extra.FROM_URI", key);
                    intent.putExtra("com.almedor.mer_owolk.extra.TO_PATH", cacheMap.getPath(key));
                    intent.putExtra("com.almedor.mer_owolk.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.almedor.mer_owolk.extra.AUTOPLAY", autoplay);
                    // This tag is compared with currentFile in FileDownloaderReceiver to decide
                    // whether the download is still this file's own.
                    intent.putExtra("com.almedor.mer_owolk.extra.AUDIO_CACHE_FILENAME",
                            currentFile);
                    intent.putExtra("com.almedor.mer_owolk.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (startOnDownload != null) {
                        intent.putExtra("com.almedor.mer_owolk.extra.AUTOPLAY_INTENT",
                                startOnDownload);
                    }
                    // Sent as false in every request; the overwrite argument only controls the
                    // cached-file check above.
                    intent.putExtra("com.almedor.mer_owolk.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.almedor.mer_owolk.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);
                    startService(intent);
                    // Marked pending only after the request is sent, which is what keeps the
                    // counter held by the check below.
                    addPendingDownload(key);
                    result = true;
                }
            }
            // For a cache hit or a failed check, the key was never made pending, so the unit added
            // above is released. Example: counter 0, cache hit; it rises to 1 and falls back to 0,
            // and the service leaves the foreground without saving.
            if (!isPending(key)) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }
        return result;
    }

    /**
     * Starts a merge-and-delete load of another file. The outcome arrives in
     * AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
     */
    public final void mergeCache(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        boolean markedAsNotFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = AudioCacheService.this
                    .getSharedPreferences("AudioCacheService",
                            Context.MODE_PRIVATE);
            if (prefs != null) {
                // The flag written by markNotFound stops repeated loads of a file that is already
                // merged or missing.
                markedAsNotFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        // The selected file is never merged into itself.
        if (!markedAsNotFound && (!fileName.equals(currentFile))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.almedor.mer_owolk.extra.FILENAME", fileName);
            intent.putExtra("com.almedor.mer_owolk.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Selecting the current file does nothing. When no file is selected yet, switchFile with
     * fallback keeps the current map as placeholder, so entries gathered before the selection are
     * merged into the loaded file. Otherwise the current map is registered and saved under its own
     * name before the switch. Without a map the code switches straight away with no save.
     */
    public final void selectFile(String fileName) {
        if ((fileName.length() > 0)) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    switchFile(fileName, true);
                    return;
                }
                putCache(currentFile, cacheMap);
                saveCache(currentFile);
            }
            switchFile(fileName, false);
        }
    }

    /**
     * Download with no overwrite, no autoplay and no pending intent.
     */
    public final boolean startDownload(String key) {
        return download(key, false,
                false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The counter is released later, when
     * the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if ((cacheMap != null) &&
                (key != null) && (key.length() > 0)) {
            CacheItem.CacheState status = cacheMap.getStatus(key);
            if ((status == CacheItem.CacheState.QUEUED) ||
                    (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.almedor.mer_owolk.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.almedor.mer_owolk.extra.FROM_URI", key);
                intent.putExtra("com.almedor.mer_owolk.extra.TIMESTAMP",
                        System.currentTimeMillis());
                // Tagged with currentFile, so the cancel broadcast is handled as this file's own.
                intent.putExtra("com.almedor.mer_owolk.extra.AUDIO_CACHE_FILENAME",
                        currentFile);
                startService(intent);
            }
        }
    }

    /**
     * True means a delete was started or the entry was reset. The outcome of an asynchronous
     * delete arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        // Only a cached entry yields true. Nothing happens to an entry that is not cached.
        boolean result = false;
        if ((cacheMap != null) &&
                (key != null) && (key.length() > 0)) {
            if (cacheMap.isCached(key)) {
                result = true;
                final String path = cacheMap.getPath(key);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    // An existing file is deleted asynchronously and reported by broadcast. A
                    // missing file only has its entry reset, and no broadcast is sent.
                    if (file.exists()) {
                        FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onResult(boolean result) {
                                // This result is the delete task's outcome and shadows the
                                // method's result, which has already been returned by then.
                                if (result) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                    AudioCacheService.this.broadcastDeleted(key, path);
                                } else {
                                    AudioCacheService.this
                                            .broadcastErrorMessage(key,
                                                    getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };
                        FileDeleteTask deleteTask = new FileDeleteTask(callback);
                        deleteTask.execute(path);
                    } else {
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Without a map, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(key);
        }
        return result;
    }

    public final boolean isCached(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        }
        return result;
    }

    /**
     * Without a map, "" is returned.
     */
    public final String getFilePath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        }
        return result;
    }

    /**
     * With no registered map, a placeholder is installed and a load is started. The
     * loader's LOADED broadcast later swaps in the real map. A registered map is reused, and its
     * callbacks are rebound so its events reach this service.
     */
    private void switchFile(String fileName, boolean fallbackToAlternative) {
        AudioCacheMap map = findCache(fileName);
        if (map == null) {
            // With fallbackToAlternative the current map is kept as the placeholder, so what it
            // holds is merged into the loaded one.
            if (!fallbackToAlternative || (cacheMap == null)) {
                cacheMap = new AudioCacheMap(deleteCallback);
            }
            // The placeholder is registered under the new name before the load starts, so the
            // LOADED handler's switchFile finds a map for it.
            cacheMap.statusListener = statusCallback;
            putCache(fileName, cacheMap);
            startLoader(fileName);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusCallback;
            // Merging happens only with fallback. A plain switch just adopts the registered map,
            // leaving the previous map registered under its own name.
            if (fallbackToAlternative) {
                if ((cacheMap != null) && (map != cacheMap)) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        // currentFile is updated last. LocalBroadcastManager delivers later, so LOADED for this
        // file is compared against the new name.
        currentFile = fileName;
    }

    private void saveCache(String fileName) {
        // With no file selected, the current map is saved under the given name.
        startSaver(fileName, (currentFile.length() == 0) || currentFile.equals(fileName)
                ? cacheMap : findCache(fileName));
    }

    /**
     * A second request for the name already loading is dropped, so only one load per name runs at
     * a time.
     */
    final void startLoader(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) &&
                (!fileName.equals(loadingFile))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.almedor.mer_owolk.extra.FILENAME", fileName);
            // loadingFile is set before the service starts, so results for this load are
            // recognized however soon they arrive.
            loadingFile = fileName;
            startService(intent);
            if ((fileName != null) && (fileName.equals(nextFile))) {
                nextFile = "";
            }
        }
    }

    /**
     * Null or empty names, a null map, or a save already running under the same name are ignored.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if ((fileName == null) || (fileName.length() <= 0) ||
                (map == null)) {
            return;
        }
        if (fileName.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the file name before the saver starts.
        putCache(fileName, map);
        intent.putExtra("com.almedor.mer_owolk.extra.FILENAME", fileName);
        savingFile = fileName;
        // Stamped at the start; the SAVED handler copies this value into lastSaveTime.
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Saves the active map under currentFile; with no file selected startSaver returns at once.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void broadcastStatus(String path, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.mer_owolk.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so receivers rebuild it with valueOf.
        intent.putExtra("com.almedor.mer_owolk.extra.STATUS", status.name());
        intent.putExtra("com.almedor.mer_owolk.extra.FILE", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.mer_owolk.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.mer_owolk.extra.FROM_URI", uri);
        intent.putExtra("com.almedor.mer_owolk.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.mer_owolk.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.mer_owolk.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.mer_owolk.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.mer_owolk.extra.FROM_URI", uri);
        intent.putExtra("com.almedor.mer_owolk.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both error broadcasts share one action. This one carries the key in FILE and the text in
     * ERROR_MESSAGE; broadcastError sends an empty FILE and no message.
     */
    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.mer_owolk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.mer_owolk.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.almedor.mer_owolk.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.almedor.mer_owolk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.mer_owolk.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.mer_owolk.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.mer_owolk.extra.FROM_URI", uri);
        intent.putExtra("com.almedor.mer_owolk.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.mer_owolk.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.mer_owolk.extra.FROM_URI", uri);
        intent.putExtra("com.almedor.mer_owolk.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.mer_owolk.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.mer_owolk.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.mer_owolk.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.mer_owolk.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so every notification shares title, icon and channel. Ongoing keeps
     * it from being swiped away, and alert-once keeps progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use; adding a key that is already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) &&
                (pendingDownloads.contains(key));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Low importance, no badge, lights or vibration, and a
        // hidden lockscreen keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, getString(
                    R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map or the shared EMPTY map is replaced with a fresh one, so status changes
        // are never written into the shared placeholder.
        if ((cacheMap == null) ||
                (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusCallback;
        // Each receiver is created and registered once per instance; onDestroy unregisters it and
        // resets the field to null.
        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter =
                    new IntentFilter("com.almedor.mer_owolk.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction(
                    "com.almedor.mer_owolk.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction(
                    "com.almedor.mer_owolk.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction(
                    "com.almedor.mer_owolk.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction(
                    "com.almedor.mer_owolk.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver,
                        downloadedFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter(
                    "com.almedor.mer_owolk.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.almedor.mer_owolk.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.almedor.mer_owolk.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveFilter);
                // savingFile starts as "" here, so the equals checks in startSaver and the saver
                // receiver compare against a string.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter(
                    "com.almedor.mer_owolk.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.almedor.mer_owolk.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.almedor.mer_owolk.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.almedor.mer_owolk.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updateFilter = new IntentFilter(
                    "com.almedor.mer_owolk.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.almedor.mer_owolk.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.almedor.mer_owolk.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast reaches a service that is
        // shutting down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A final save is started if anything changed. Its outcome is no longer received, because
        // the saver receiver is already gone.
        saveIfChanged();

        // The callbacks are detached because the map can stay in the static registry after this
        // instance is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches the intent's action. Every branch returns START_NOT_STICKY, so the system does
     * not restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.almedor.mer_owolk.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.almedor.mer_owolk.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.almedor.mer_owolk.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to currentFile when no name is given. With
            // neither, saveCache and startLoader do nothing.
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                fileName = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.almedor.mer_owolk.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only when a change is newer than the last
            // completed save start.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.almedor.mer_owolk.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.almedor.mer_owolk.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                fileName = currentFile;
            }
            startLoader(fileName);
        } else if (action.equals("com.almedor.mer_owolk.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.almedor.mer_owolk.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.almedor.mer_owolk.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.almedor.mer_owolk.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.almedor.mer_owolk.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.almedor.mer_owolk.extra.AUTOPLAY_INTENT");
            // Carries the same options as the download method, including the pending intent sent
            // on completion.
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.almedor.mer_owolk.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.almedor.mer_owolk.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }
}
