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
 * Each request runs on one worker thread in arrival order, so a CANCEL would wait behind the work
 * it is meant to stop. It is therefore acted on in onStartCommand, on the main thread.
 */
public class Audio502424_PlaylistManager extends IntentService {

	// constants
	private static final String ACTION_PREFIX = "com.almedor.mer_owolk.Audio502424.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.almedor.mer_owolk.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.almedor.mer_owolk.Audio502424.PlaylistManager";
	// broadcast actions
	private static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// broadcast data keys
	private static final String KEY_FILENAME =  EXTRA_PREFIX+"FILENAME";
	private static final String KEY_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	private static final String KEY_STATUS = EXTRA_PREFIX+"STATUS";
	private static final String KEY_MAX_AGE =  EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	// expand playlist
	private static final String KEY_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	private static final String KEY_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	// action
	private static final String  ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String  ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String  ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String  ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	// instance fields
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * It is only ever set to true, so after one CANCEL every later LOAD or EXPAND handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 * EXPAND and SAVE both work on whatever was last loaded or expanded.
	 */
	private static Playlist currentPlaylist;

	public Audio502424_PlaylistManager() {
		super("Audio502424_PlaylistManager");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		// cancel any loading if we're not saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
			// Skipped while saving, since savePlaylist keeps its save loader in this same field.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// cancel any expanding
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null){
			// LOAD
			final String act = intent.getAction();
			if (ACTION_LOAD.equals(act)){
				// set status
				setStatus(PlaylistStatus.LOADING);
				// get file to load
				String fileName = intent.getStringExtra(KEY_FILENAME);
				// maximum age of the saved copy, one day by default
				long maxAge = intent.getLongExtra(KEY_MAX_AGE, 86400000L);
				// need a file name to load
				if (fileName == null || "".equals(fileName)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
					return;
				}
				// load
				Playlist pl = loadPlaylist(fileName,maxAge);
				// show message if cancelled
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
					// status
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// broadcast error
					broadcastError(fileName,null);					
				} else {
					// report status
					if (pl == null){
						// broadcast
						Intent i = new Intent();
						i.setAction(BCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(KEY_STATUS,status.name());
						i.putExtra(KEY_FILENAME,fileName);
						broadcastManager.sendBroadcast(i);				
					} else {
						// broadcast
						if (pl != null){
							Intent i = new Intent();
							i.setAction(BCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// set current playlist
							setCurrentPlaylist(pl);
							// send data
							i.putExtra(KEY_FILENAME,fileName);
							i.putExtra(KEY_PLAYLIST_ID,pl.id);
							broadcastManager.sendBroadcast(i);				
						}
					}
				}
				// we're done
				return;
			}
			// EXPAND
			if (ACTION_EXPAND.equals(act)){
				// set status
				setStatus(PlaylistStatus.EXPANDING);
				// make sure we have a playlist
				Playlist current = getCurrentPlaylist();
				boolean saveAfter = false;
				if (current != null){
					String playlistId = current.id;
					// unpack values
					int fileResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(KEY_FILENAME);
					// A null file name passes this check; savePlaylist then rejects it and
					// broadcasts an error.
					if (!"".equals(fileName)) {
						saveAfter = intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
					}
					// make sure we've not cancelled while in the intent queue
					Playlist updatedPlaylist = null;
					if (cancelled){
						// status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// broadcast error
						broadcastError(null, current.id);					
						return;
					} else {
						// make sure we have expansion data to work with 
						if (current != null){
							Resources res = getResources();
							if (res != null){
								// make an expander
								expander = new Playlist.PlaylistExpander(current.id, current.name);
								if (expander != null){
									String[] files = res.getStringArray(fileResId);
									String[] titles = res.getStringArray(titleResId);
									String[] descriptions = res.getStringArray(descriptionResId);
									String[] trackTypes = res.getStringArray(trackTypeResId);
									// The new expander starts from the current playlist's
									// description, language, category and copyright before the
									// resource arrays are applied.
									expander.description = current.description;
									expander.language = current.language;
									expander.category = current.category;
									expander.copyright = current.copyright;
									// expand
									updatedPlaylist = expander.expand(files,titles,descriptions,trackTypes).toPlaylist();
								}
							}
						}
					}
					// show message if cancelled
					if (expander != null && expander.isCancelled()){
						// status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// broadcast error
						broadcastError(null, playlistId);					
					} else {
						// report status
						if (updatedPlaylist != null){
							// The audio service is told about the expanded playlist before the
							// current playlist is replaced.
							setStatus(PlaylistStatus.EXPANDED);
							// update
							AudioService.playlistExpanded(updatedPlaylist);
							// broadcast
							if (updatedPlaylist != null){
								Intent i = new Intent();
								i.setAction(BCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// set current playlist
								setCurrentPlaylist(updatedPlaylist);
								// send data
								i.putExtra(KEY_PLAYLIST_ID,updatedPlaylist.id);
								broadcastManager.sendBroadcast(i);				
							}
							// save? 
							if (saveAfter){
								savePlaylist(updatedPlaylist,fileName);
							}
						} else {				
							// set & log status
							setStatus(PlaylistStatus.ERROR_EXPANDING);						
							// broadcast error
							broadcastError(null, playlistId);					
						}
					}
				} else {
					// set & log status
					setStatus(PlaylistStatus.ERROR_EXPANDING);						
					// broadcast error
					broadcastError(null, null);					
				}
				// we're done
				return;
			}
			// SAVE
			if (ACTION_SAVE.equals(act)){
				// set status
				setStatus(PlaylistStatus.SAVING);
				// save
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(KEY_FILENAME));
				// we're done
				return;
			}
			// CANCEL requests are handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId ){
		// process intents here
		if (intent != null){
			// CANCEL
			final String act = intent.getAction();
			// Handled before super.onStartCommand so the running job sees the flag at once. The
			// intent is still queued afterwards, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(act)){
				// set cancelled
				cancelled = true;
				// cancel any loading
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// cancel any expanding
				if (expander != null){
					expander.cancel();
				}
				// kill self
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	// loading
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		// new loader each time
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try{
				// remember when loading started
				long loadingStarted = System.currentTimeMillis();
				// load
				loader.readFile(this, fileName);
				// check for cancelled request or other forced to stop condition
				if (loader.isCancelled() || loader.hasFailed()){
					if (loader.hasFailed()){
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// live or cached?
				long age = loadingStarted - loader.savedTimeMillis;
				// Age is how old the stored copy was when this load began. For example, a start of
				// 90,000,000 and a timestamp of 10,000,000 give 80,000,000, which is within the
				// default 86,400,000 (one day), so the copy is used. A maxAge of zero or less
				// accepts any age. A negative age, meaning a timestamp later than the start,
				// counts as stale.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)){
					// build the playlist
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// hand it to the audio service
					AudioService.playlistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// return playlist
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String fileName){
		boolean ok = false;
		if (playlist != null && fileName != null && !"".equals(fileName)){
			// set flag
			ok = true;
			// status
			setStatus(PlaylistStatus.SAVING);
			// write the playlist to file
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null){
				try {
					loader.writeFile(this, fileName);
					// status
					setStatus(PlaylistStatus.SAVED);
					// broadcast
					Intent i = new Intent();
					i.setAction(BCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(KEY_FILENAME,fileName);
					broadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					// flag 
					ok = false;
				}
			}
		}
		// status
		if (!ok){
			// status
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcast error
			broadcastError(fileName, null);
		}
	}
	
	// client interface	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			// valueOf throws if the stored string is not a constant of PlaylistStatus.
			result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper ctx){
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx){
		PlaylistStatus st = readStatus(ctx);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx){
		PlaylistStatus st = readStatus(ctx);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist pl){
		currentPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static Intent createLoadIntent(Context ctx, String filename){
		Intent result = new Intent(ACTION_LOAD,null,ctx,Audio502424_PlaylistManager.class);
		// data
		result.putExtra(KEY_FILENAME, filename);
		// A max age of zero means the stored copy is accepted however old it is.
		result.putExtra(KEY_MAX_AGE, 0L);
		return result;
	}
	
	// status
	private void setStatus(PlaylistStatus status){
		// keep locally
		this.status = status;
		// put in prefs for everyone else
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null){
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null){
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value as soon as this returns.
				edit.commit();
			}
		}
	}

	// broadcast error
	private void broadcastError(String filename, String playlistId){
		// broadcast
		Intent i = new Intent();
		i.setAction(BCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// send data
		i.putExtra(KEY_STATUS,status.name());
		if (filename != null) {
			i.putExtra(KEY_FILENAME,filename);
		}
		if (playlistId != null){
			i.putExtra(KEY_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);				
	}
}
