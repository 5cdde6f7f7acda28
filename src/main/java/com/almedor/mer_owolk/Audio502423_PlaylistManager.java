/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action is one of the BROADCAST_ constants. A
 * load reads a saved file through a PlaylistLoader and keeps it only if it is new enough. An
 * expand builds a new playlist from the static loadedPlaylist plus four string-array resources. A
 * save writes loadedPlaylist, or a freshly expanded playlist, to a file. Load, expand and save
 * each record a PlaylistStatus both in the instance and in shared preferences, so other components
 * can poll it through the static getStatus helpers; a cancel request arrives on the main thread
 * through onStartCommand and flags the running loader and expander.
 */
package com.almedor.mer_owolk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists in the background and
 * reports the outcome through local broadcasts.
 */
public class Audio502423_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name starts with this prefix, which getPrefix returns; the extra
     * keys below use a different prefix.
     */
    private static final String     INTENT_NAME_PREFIX = "com.almedor.mer_owolk.Audio502423.PlaylistManager.";
    private static final String     ACTION_LOAD = INTENT_NAME_PREFIX + "action.LOAD";
    private static final String     ACTION_SAVE = INTENT_NAME_PREFIX + "action.SAVE";
    private static final String     ACTION_EXPAND = INTENT_NAME_PREFIX + "action.EXPAND";
    /**
     * Acted on in onStartCommand on the main thread, so it can reach a request already running on
     * the worker thread; the queued copy then does nothing in onHandleIntent.
     */
    private static final String     ACTION_CANCEL = INTENT_NAME_PREFIX + "action.CANCEL";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    public static final String     BROADCAST_PLAYLIST_LOADED =
                                        INTENT_NAME_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Carries EXTRA_FILENAME and EXTRA_STATUS, whose value tells why the load gave no playlist.
     */
    public static final String     BROADCAST_PLAYLIST_NOT_LOADED =
                                        INTENT_NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String     BROADCAST_PLAYLIST_SAVED =
                                        INTENT_NAME_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Carries only EXTRA_PLAYLIST_ID.
     */
    public static final String    BROADCAST_PLAYLIST_EXPANDED =
                                        INTENT_NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_STATUS, plus the filename or playlist id when the failing request had one.
     */
    public static final String     BROADCAST_ERROR = INTENT_NAME_PREFIX + "broadcast.ERROR";

    public static final String     EXTRA_FILENAME = "com.almedor.mer_owolk.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age of the saved file in milliseconds; 0 or less turns the age check off, and a load
     * intent without this extra uses one day (86400000 ms).
     */
    public static final String     EXTRA_MAX_AGE_MILLISECS =
                                        "com.almedor.mer_owolk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String     EXTRA_FILES_RES_ID =
                                        "com.almedor.mer_owolk.PlaylistManager.extra.FILES_RES_ID";
    public static final String     EXTRA_TITLES_RES_ID =
                                        "com.almedor.mer_owolk.PlaylistManager.extra.TITLES_RES_ID";
    public static final String     EXTRA_DESCRIPTIONS_RES_ID =
                                        "com.almedor.mer_owolk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String     EXTRA_TRACK_TYPES_RES_ID =
                                        "com.almedor.mer_owolk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The save is done only if this is true and the filename is not the empty string.
     */
    public static final String     EXTRA_SAVE_AFTER_EXPANDING =
                                        "com.almedor.mer_owolk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String     EXTRA_PLAYLIST_ID =
                                        "com.almedor.mer_owolk.PlaylistManager.extra.PLAYLIST_ID";
    public static final String     EXTRA_STATUS = "com.almedor.mer_owolk.PlaylistManager.extra.STATUS";

    /**
     * The status is kept under this preferences file and key, so getStatus can read it from any
     * ContextWrapper without a reference to the running service.
     */
    private static final String    PREF_FILENAME = "com.almedor.mer_owolk.Audio502423.PlaylistManager";
    private static final String    PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance: a successful load or expand sets it, and later
     * expand and save requests read it.
     */
    private static         Playlist loadedPlaylist = null;

    private LocalBroadcastManager                    broadcaster;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader        fileTask;
    private volatile Playlist.PlaylistExpander      expander;
    private volatile boolean                         cancelled;
    /**
     * Starts as UNKNOWN; broadcastError and the not-loaded broadcast copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus                  status = PlaylistStatus.UNKNOWN;


    public Audio502423_PlaylistManager()
    {
        super("Audio502423_PlaylistManager");
    }

    /* @see android.app.IntentService#onCreate() */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /* @see android.app.Service#onDestroy() */
    @Override
    public void onDestroy()
    {
        // A save that is still running is left to finish: the loader is marked cancelled only when
        // the status is not SAVING.
        if (status != PlaylistStatus.SAVING)
        {
            if ((fileTask != null) && (fileTask.isRunning() || fileTask.isPending()))
            {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status.
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    public static String getPrefix()
    {
        return INTENT_NAME_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the last status
     * written by setStatus, which may come from a service that has already stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the maximum age to 0, so loadPlaylist accepts the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio502423_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {loadedPlaylist = playlist;}

    static Playlist getLoadedPlaylist() {return loadedPlaylist;}

    /**
     * Updates the in-memory status first, then commits it synchronously, so a getStatus call made
     * straight after sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        // Receivers' intent filters must list CATEGORY_DEFAULT, because an intent matches only
        // those filters that contain all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status, so callers set the error status before calling this method;
        // that is how receivers learn which error happened.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Expects a non-null playlist and a non-empty filename; otherwise the status becomes
     * ERROR_SAVING and an error broadcast is sent without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is stored in fileTask, where onDestroy can see it; onDestroy leaves it
            // alone while the status is SAVING.
            fileTask = new Playlist.PlaylistLoader(playlist);

            if (fileTask != null)
            {
                try
                {
                    fileTask.writeFile(this, filename);
                    // SAVED is set only after writeFile returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns the playlist only when the read succeeded, was not cancelled and passed the age
     * check. Every other path returns null after setting a status that gives the reason, except a
     * cancelled read, which leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist    result = null;

        fileTask = new Playlist.PlaylistLoader();

        if (fileTask != null)
        {
            try
            {
                // The time is taken before reading, so a slow read does not add to the age.
                // Example: with maxAgeMillis 86400000 and a file saved 3600000 ms before now, age
                // is 3600000 and the result is FRESH. A save time later than now gives a negative
                // age, which is STALE unless maxAgeMillis is 0 or less.
                final long now = System.currentTimeMillis();
                fileTask.readFile(this, filename);

                if (!fileTask.isCancelled() && !fileTask.hasFailed())
                {
                    long age = now - fileTask.savedTimeMillis;

                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                    {
                        result = fileTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.playlistLoaded(result);
                    }
                    else // Saved version of playlist too old...
                    {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                }
                else
                {
                    // A cancelled read leaves the status unchanged here; onHandleIntent reports
                    // the cancellation.
                    if (fileTask.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    result = null;
                }
            }
            catch (FileNotFoundException e) 
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /* @see android.app.IntentService#onStartCommand(android.content.Intent, int, int) */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a request that
        // the worker thread is already handling.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // onHandleIntent checks this flag after a load and before an expand.
                cancelled = true;

                if (fileTask != null)
                {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again unless a save is running.
                stopSelf();
            }
        }

        // Passing every intent, cancel included, to super queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /* @see android.app.IntentService#onHandleIntent(android.content.Intent) */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, so isLoading is true from
                // the start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Leaves the status FRESH, STALE, NOT_FOUND or ERROR_LOADING, or unchanged when
                // the read was cancelled.
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Check to see whether sequence of events calls for some extra
                // behavior...
                if (cancelled
                    || ((fileTask != null) && fileTask.isCancelled()) 
                    || ((expander != null) && expander.isCancelled()))
                {
                    // Cancellation takes precedence even when a playlist was read, so the result
                    // is dropped and only an error broadcast is sent.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                       Intent broadcast = new Intent();
                       broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                       broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                       // The static playlist is set before the broadcast goes out, so a receiver
                       // can fetch it through getLoadedPlaylist.
                       loadedPlaylist = playlist;
                       broadcast.putExtra(EXTRA_FILENAME, filename);
                       broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                       broadcaster.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is the one loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is recorded even when there is no loaded playlist to expand.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist    src = loadedPlaylist;
                Playlist    dst = null;

                if (src != null)
                {
                    final String playlistId = src.id;
                    // Each of these four ids must name a string-array resource, because all four
                    // are passed to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename gives false whatever the save flag says, and a
                    // non-empty filename gives the flag's value.
                    final boolean shouldSave = ("".equals(filename) == false)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Check to see whether some abnormal event happened before we could expand
                    if (cancelled)
                    {
                        // A cancel received before this point skips expansion and reports
                        // CANCELLED_EXPANDING with the source playlist's id.
                        dst = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    }
                    else if (src != null)
                    {
                        Resources   res = this.getResources();

                        if (res != null)
                        {
                            // The new expander is stored in the field before expanding, so a
                            // cancel from onStartCommand can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(src.id, src.name);

                            if (expander != null)
                            {
                                String[]                files = res.getStringArray(filesResId);
                                String[]                titles = res.getStringArray(titlesResId);
                                String[]                descriptions = res.getStringArray(descriptionsResId);
                                String[]                trackTypes = res.getStringArray(trackTypesResId);
                                // A local copy of the volatile field, so the following steps all
                                // use the same expander.
                                Playlist.PlaylistExpander expander = this.expander;

                                // Metadata that the constructor does not take is copied from the
                                // source playlist.
                                expander.description = src.description;
                                expander.language = src.language;
                                expander.category = src.category;
                                expander.copyright = src.copyright;

                                dst = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // Checked after expanding, so a cancel during expand discards dst even if one
                    // was produced.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
    
                    if (dst != null)
                    {
                        // Order: the status becomes EXPANDED, AudioService is notified,
                        // loadedPlaylist is replaced and the expanded broadcast is sent; only then
                        // comes the optional save, which moves the status to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(dst);
                        
                        if (dst != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = dst;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, dst.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        
                        if (shouldSave)
                        {
                            savePlaylist(dst, filename);
                        }
                    }
                    else
                    {
                        // expand produced no playlist, so the error broadcast carries the source
                        // playlist's id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // There is no loaded playlist, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here and again inside savePlaylist; a missing filename or no
                // loaded playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
