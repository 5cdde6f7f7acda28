/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. onCreate either builds the playlist straight from resource arrays or asks
 * Audio502423_PlaylistManager to load or expand it; PlaylistManagerReceiver then installs the
 * result. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes all of that. When the audio service connects, it shares the playlist with this activity
 * and runs any pending auto-play, while AudioServiceReceiver keeps the controls in step with
 * playback. Setting a track as ringtone chains the system write-settings screen (request code 50),
 * the storage permission and SetRingtoneService. pendingRequestCode and pendingTrackIndex carry
 * that request across each step.
 */
package com.almedor.mer_owolk;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is passed as click listener to every control button in onCreate, and as both
 * item-click and context-menu listener to the AudioListAdapter made in refreshPlaylistAdapter, so
 * row taps and long presses come back to onItemClick and onItemContextMenu.
 */
public class Audio502423 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one resolver serves every instance; isParentReachable is its only use here.
     */
    private static ParentResolver parentResolver = new ParentResolver();
    /**
     * -1 means not resolved yet; onCreate fills it from ArtUtils, and the share actions use it as
     * the fallback title when no track text is available.
     */
    int defaultArt = -1;
    /**
     * Compared by isDifferentFromLastBad: a live stream whose uri equals this value skips the
     * network fetch and shows empty info. It is saved and restored with the instance state.
     * volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadUri;
    /**
     * True while the track info dialog (id 2) is open; the dialog's OK and cancel listeners clear
     * it, and it is saved in the bundle so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by
     * refreshTrackInfoViews after recreation.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the info dialog; showTrackInfo writes these fields and refreshTrackInfoViews
     * reads them, and each is saved and restored so a recreated dialog shows the same content.
     */
    String trackInfoTitle,
            trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched; when non-null, preparing the progress dialog (id 3)
     * starts a fetch for it. It is cleared when the result arrives, on failure, on cancel and in
     * onDestroy.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoBase trackInfoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * True when the track resources need expanding by the playlist manager; such a playlist is
     * loaded from and saved to its JSON file, and the refresh menu item applies to it.
     */
    private boolean playlistExpandable;
    /**
     * -1 means no ringtone request is in flight; otherwise 1, 2 or 3 as in setAsWithPermission.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index of the in-flight ringtone request, -1 when none; it is read back by
     * onActivityResult and onRequestPermissionsResult.
     */
    private int pendingTrackIndex = -1;
    /**
     * refreshSpinning means the refresh spinner should start once the menu item exists (saved as
     * StartProgressWhenActionReady); needRefresh decides whether onCreateOptionsMenu keeps the
     * refresh item at all.
     */
    private boolean refreshSpinning, needRefresh;
    /**
     * The activity's own playlist; after the service connects it may be replaced by the service's
     * instance so both share one object.
     */
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * autoPlayPending asks the service connection or refreshPlaylistAdapter to start track 0 once
     * both the playlist and the service are available; each of them clears it after acting.
     */
    private boolean autoPlayPending, configChanging;
    /**
     * Reconciles cache entries after the cache service connects; onStop cancels it.
     */
    private AudioCacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private View trackInfoView;
    private Toast toast = null;
    private int textColor = 0xdfffffff, accentColor = 0xdfffffff;
    /**
     * serviceBinding is true from bindService until onStop, so onStart does not bind twice and
     * onStop also unbinds a connection that has not completed yet; serviceBound is set by the
     * connection callback.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * These flags decide which context menu entries onItemContextMenu adds and are checked again
     * in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true,
            notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    // UI elements
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Toggled by the blink runnable each time it runs, so the current time shows and hides in turn
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that constructs the activity; showTrackInfo and onPrepareDialog post
     * dialog work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
     * once by the service connection or by refreshPlaylistAdapter, whichever runs with both
     * playlist and service ready.
     */
    private int autoPlayTrack = -1;
    private AudioCacheApi cacheConnectionTask;
    /**
     * Audio service connection; onStart and playTrack bind with it, and onStop unbinds it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder holds the service through a reference whose get() result is stored as is;
            // every later use of audioService checks it for null.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            // Refreshing first makes the controls reflect whatever the service is already doing
            // before the playlists are reconciled below.
            refreshPlaybackUi();
            // A service already paused on this playlist gets the blinking time display straight
            // away, just as a Paused broadcast would give it.
            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Reconciles playlists: if the service holds a non-empty playlist that matches ours,
            // we adopt the service's instance so index and state are shared; if it holds none or
            // an empty one, it gets ours; a non-empty non-matching playlist is left alone because
            // it belongs to other content.
            if (playlist != null && audioService != null) {
                final Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                }
                // A requested track wins over the generic pending flag; both are cleared after
                // playing so the auto-play happens only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Called last so the shuffle and repeat icons match the stored modes whichever branch
            // ran above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so code that checks
            // just audioService != null can still reach it.
            serviceBound = false;
        }
    };
    /**
     * Cache service connection; binding happens in onStart and unbinding in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            // The shared cache file is selected before the activity's own cache file is merged
            // into it; the sync task then starts against the merged state.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio502423_cache.dat");
            cacheSyncTask = new AudioCacheSyncTask();
            // The task reads this activity's fields from its background thread, so it needs the
            // reference before execute.
            cacheSyncTask.activity = Audio502423.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheConnectionTask = null;
        }
    };
    /**
     * Each run toggles the current-time label; startBlinking and stopBlinking drive it, and
     * stopBlinking makes the label visible again.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Runs on the seek bar's message queue and reschedules itself every 1000 ms while the service
     * reports playing; once playback stops it simply does not post again. A position of -1 shows
     * as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            AudioService as = audioService;
            if (as != null) {
                SeekBar sb = seekBar;
                if (sb != null) {
                    final int position = as.getPosition();
                    if (position != -1) {
                        sb.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        sb.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (as.isPlaying()) {
                        sb.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item as the title followed by whichever of artist, album and
     * year are non-empty in parentheses, then the uri if the item has a link. Example: title Song,
     * artist empty, album B, year 2001 gives "Song (B, 2001)"; with artist A and year 1999 only it
     * gives "Song (A, 1999)". With an empty title the uri alone is used, and a null item gives an
     * empty description; the result is wrapped in the listening_to string.
     */
    private String describeNowPlaying(final AudioItem i) {
        String description = "";
        if (i != null) {
            final String t = i.title;
            boolean infoInParentheses = false;
            if (t != null && t.length() > 0) {
                final String a = i.artist, al = i.album, y = i.year;
                final boolean includeArtist = a != null && a.length() > 0,
                        includeAlbum = al != null && al.length() > 0,
                        includeYear = y != null && y.length() > 0;

                infoInParentheses = includeArtist || includeAlbum || includeYear;
                String s = t;
                // infoInParentheses is true when at least one of the three parts exists, so a
                // title with no extra details gets no empty brackets.
                if (infoInParentheses) {
                    s += " (";
                    if (includeArtist) {
                        s += a;
                        if (includeAlbum) {
                            s += ", " + al;
                        } // artist and album
                        if (includeYear) {
                            s += ", " + y; // artist[ and album] and year
                        }
                    } else if (includeAlbum) {
                        s += al; // album and no artist
                        if (includeYear) {
                            s += ", " + y;
                        } // album and no artist and year
                    } else if (includeYear) {
                        s += y; // just year
                    }
                    s += ")";
                }
                // Appended after the parentheses with a space, giving for example "Song (A) " plus
                // the uri.
                if (i.hasLink()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += i.uri;
                }
                description = s;
            } else {
                String u = i.uri;
                if (u != null && u.length() > 0) {
                    description = i.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * requestCode is 1, 2 or 3 for ringtone, notification and alarm, the same numbers as the
     * context menu group ids. It is also passed as the permission request code, so
     * onRequestPermissionsResult can tell which type to set. pendingRequestCode and
     * pendingTrackIndex keep the request while a dialog is open and return to -1 on every way out.
     */
    private void setAsWithPermission(final int requestCode, final int trackIndex) {
        // Stored before any dialog or request so every later callback in the chain can read which
        // type and track were asked for.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService is started; only when it is
        // already granted does the type switch run at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says an explanation is due;
            // otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode (1, 2 or 3) doubles as the permission request
                                // code, so onRequestPermissionsResult can tell which ringtone type
                                // to set.
                                ActivityCompat.requestPermissions(Audio502423.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Declining clears the pending request so no later result acts on
                                // it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, // click listener
                        new DialogInterface.OnCancelListener() { // cancel listener
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission has been granted, so we can continue with the operation requested
            switch (requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm, the same numbers as
                // the context menu groups.
                case 1: {
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after acting so a stale request cannot be replayed from onActivityResult.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAgeMillis goes along
     * as an extra. PlaylistManagerReceiver handles PLAYLIST_LOADED by installing the result and
     * PLAYLIST_NOT_LOADED by expanding the playlist from resources.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent loadIntent = new Intent("com.almedor.mer_owolk.Audio502423.PlaylistManager.action.LOAD",
                null, this, Audio502423_PlaylistManager.class);
        loadIntent.putExtra("com.almedor.mer_owolk.PlaylistManager.extra.FILENAME",
                "Audio502423_playlist.json");
        loadIntent.putExtra("com.almedor.mer_owolk.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Result callback of a track info fetch. It clears the task and item at once, then posts the
     * dialog work to the handler so it runs on that handler's thread. Null or empty info shows
     * just the item title; otherwise the title gets the description appended after a blank line,
     * and the status block lists online state, listeners, peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes and discards the progress dialog (id 3) before the info dialog (id 2)
                    // is shown in its place.
                    removeDialog(3);
                    String description = "";
                    // Compared against TrackInfo.empty() by reference, as the live-stream shortcut
                    // in onPrepareDialog passes that value straight in.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        final String s = System.getProperty("line.separator");
                        if (trackInfo.getDescription().length() > 0) {
                            trackInfoTitle = item.title + s + s + trackInfo.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online is treated as a flag: any non-zero value selects the online text.
                        description = getString(trackInfo.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + s
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + s
                                + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners)
                                + s
                                + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners)
                                + s
                                + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }
                    // Artist, album and year are blanked so refreshTrackInfoViews hides those
                    // sections for this result.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result starts at the top; only a restored dialog reuses a saved
                    // scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies the order to the local playlist (shuffling it when SHUFFLE) and to the service's
     * playlist, updates the icon, stores the mode under PLAYLIST_MODE in the shared preferences
     * file and shows the optional toast. commit writes synchronously, so getShuffleMode reads the
     * new value at once.
     */
    private void setShuffleMode(final Playlist.Order order, final String toastText) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.Order.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist(); // retrieve current playlist from audio service
        }
        if (p != null) {
            p.order = order;
            if (order == Playlist.Order.SHUFFLE) {
                if (playlist != null) {
                    // The service playlist is shuffled again only when sameTracksAs reports
                    // different tracks from the local copy; with no local playlist it is always
                    // shuffled.
                    if (!p.sameTracksAs(playlist)) {
                        p.shuffle();
                    }
                } // only shuffle for service playlist if it is different from our local copy
                else {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and any other order get the shuffle icon in the accent colour; SHUFFLE switches
     * only the tint to the text colour.
     */
    private void updateShuffleIndicator(final Playlist.Order order) {
        final ImageButton iv
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (order) {
                default: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF gets the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the text colour.
     */
    private void updateRepeatIndicator(final Playlist.Repeat repeat) {
        final ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeat) {
                default: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getThemeColor(this,
                            R.attr.colorPrimary));
                    iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to the local playlist, updates the icon
     * and stores it under REPEAT_MODE; menu callers pass a null toast text, so no toast is shown
     * for them.
     */
    private void setRepeatMode(final Playlist.Repeat repeat, final String toastText) {
        if (audioService != null) {
            audioService.setRepeat(repeat);
        }
        if (playlist != null) {
            playlist.repeat = repeat;
        }
        updateRepeatIndicator(repeat);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener completion,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, completion)
                .setNegativeButton(android.R.string.cancel, completion).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and the service holds our playlist; in every other
     * case the play button shows, so another playlist's playback never shows pause here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean playingOurPlaylist = isPlaying && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingOurPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the stored path through the cache service; false when the service is not connected
     * or the path is null or empty.
     */
    private boolean isCachedFilePresent(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True only for a non-null uri that differs from lastBadUri. A null uri counts as not
     * different.
     */
    private boolean isDifferentFromLastBad(final String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package.
     * Its result comes back to onActivityResult as request code 50, which resumes with
     * setAsWithPermission if the permission is now held.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.almedor.mer_owolk"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() { // cancel listener
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service. If the service holds another playlist object
     * (not isSame as the current local one) that does not match the new one, the service is left
     * untouched. Otherwise the playing position carries over: the service playlist's current index
     * is kept when its item is the service's current item, else that item is looked up in the new
     * playlist by uri and title, then by uri alone. The service's player state is copied across
     * too.
     */
    private void attachPlaylistToService(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (!current.isSame(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int i = current.currentIndex();
                    // An index of -1 or a mismatch between the playlist's current item and the
                    // service's current item means the index cannot be trusted, so the item is
                    // searched for instead.
                    if (i == -1 || !AudioItem.isSameTrack(current.itemAt(i), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            i = newPlaylist.indexOf(item); // match by uri and title
                            if (i == -1) {
                                i = newPlaylist.indexOfUri(item.uri); // match by link
                            }
                        } else {
                            i = -1;
                        }
                    }
                    // A failed search leaves i at -1, which isValidIndex rejects, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            // Reached with or without an existing service playlist; startIndex is reset after each
            // hand-over, as elsewhere in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A value of 0xffffffff tells this method to read the text colour from the toolbar theme
     * instead; when that theme attribute resolves to 0 the previous textColor field is kept. The
     * accent colour starts as the text colour and is derived from the toolbar theme when it
     * exists. Both are then applied to the controls: text colour to play, pause, previous, next
     * and the time and title labels, accent to the shuffle and repeat indicators.
     */
    private void applyThemeColors(final int selectedTextColor) {
        int textColor = selectedTextColor;
        if (textColor == 0xffffffff) {
            final int v = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (v != 0) {
                final Context context = ThemeUtils.themeFor(this, v);
                textColor = ThemeUtils.readColor(context);
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        accentColor = this.textColor;
        int v = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (v != 0) {
            final Context context = ThemeUtils.themeFor(this, v);
            accentColor = ThemeUtils.deriveAccentColor(context, this.textColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists and that the index
     * yields an item, then refuses live streams and ringtones on devices without telephony;
     * otherwise it starts SetRingtoneService with the item, the playlist folder and the type. Each
     * failure shows a long toast naming the reason.
     */
    private void setAsRingtoneType(final int trackIndex, final int type) {
        final String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.itemAt(trackIndex);
                }
                if (audioItem != null) {
                    // A live stream has no fixed file to copy, so it is refused with the type
                    // named in the message.
                    if (audioItem.stream.isLive()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.almedor.mer_owolk.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.almedor.mer_owolk.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.almedor.mer_owolk.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view once and caches it; a missing view leaves the text unset.
     */
    private void setTotalTime(final String totalTime) {
        TextView tv = totalTimeView;
        if (tv == null) {
            tv = (TextView) findViewById(R.id.time_total);
            totalTimeView = tv;
        }
        if (tv != null) {
            tv.setText(totalTime);
        }
    }

    /**
     * Selects the track locally, then, when the service is connected, gives it this playlist and
     * starts it with the play action and TRACK_INDEX. startService keeps playback running beyond
     * the binding. Nothing happens while audioService is null, and the item is fetched through the
     * adapter, so an index outside its list does nothing.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = a != null ? a.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnStart(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.almedor.mer_owolk.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes refreshPlaybackUi treat the title as unset
                // and take it from the service.
                trackTitleView = null;
                // Binding here covers a play request arriving after the connection was lost; the
                // connection callback then refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(final String currentTime) {
        TextView tv = currentTimeView;
        if (tv == null) {
            tv = (TextView) findViewById(R.id.time_current);
            currentTimeView = tv;
        }
        if (tv != null) {
            tv.setText(currentTime);
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitle(final String title) {
        // statusText is set even when the view is missing, because it is saved with the instance
        // state and compared against the no_track text elsewhere.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Seeds the manager with a playlist built from just the key, order, repeat mode and id, then
     * sends EXPAND with the four resource arrays and asks for the result to be saved to the JSON
     * file. The refresh spinner starts here and stops when PLAYLIST_EXPANDED or an expanding error
     * arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.almedor.mer_owolk.Audio502423.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio502423_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio502423/playlist_941201_702461_502423";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeat = getRepeatMode();
        builder.id = getClass().getName();
        // setLoadedPlaylist must run before startService so the manager finds this seed when it
        // handles the intent.
        Audio502423_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.almedor.mer_owolk.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio502423_track_files);
        intent.putExtra("com.almedor.mer_owolk.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio502423_track_titles);
        intent.putExtra("com.almedor.mer_owolk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio502423_track_descriptions);
        intent.putExtra("com.almedor.mer_owolk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio502423_track_types);
        intent.putExtra("com.almedor.mer_owolk.PlaylistManager.extra.FILENAME", "Audio502423_playlist.json");
        intent.putExtra("com.almedor.mer_owolk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, passing this activity as both listeners, or swaps in the
     * current playlist. It then scrolls to the saved listIndex and may auto-play. The play
     * condition reads as stopped, or paused on a playlist that is not ours: a service paused on
     * this playlist keeps the user's paused track instead of restarting.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio502423));
        } else {
            final AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // autoPlayTrack is cleared whether or not it played, so a later refresh does not
            // replay it.
            if (autoPlayTrack >= 0) {
                final boolean ours = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !ours) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method returns here, leaving autoPlayPending
                // untouched.
                if (!autoPlayPending) {
                    return;
                }
                final boolean ours = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !ours) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Repeat and shuffle live in this shared file, separate from the activity's own
     * getPreferences file, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.almedor.mer_owolk.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name under REPEAT_MODE, defaulting to OFF. The fallback to the playlist,
     * then the service, then OFF is reached only when getPrefs returns null.
     */
    private Playlist.Repeat getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.Repeat repeat;
        if (prefs != null) {
            repeat = Playlist.Repeat.valueOf(prefs.getString("REPEAT_MODE", Playlist.Repeat.OFF.name()));
        } else {
            repeat = null;
        }
        if (repeat == null) {
            if (playlist != null) {
                return playlist.repeat;
            }
            if (audioService != null) {
                return audioService.getRepeat();
            }
            repeat = Playlist.Repeat.OFF;
        }
        return repeat;
    }

    /**
     * Same scheme as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.Order getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.Order order;
        if (prefs != null) {
            order = Playlist.Order.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.Order.SEQUENTIAL.name()));
        } else {
            order = null;
        }
        if (order == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getOrder();
            }
            order = Playlist.Order.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible (-1),
     * plus the playlist's player state and current track, in the activity's own preferences file;
     * refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate used throughout: service updates and controls act only when the service's playlist
     * matches this one.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) system settings need no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item exists the spinner starts now and refreshSpinning is set to false;
     * otherwise refreshSpinning is set to true so onCreateOptionsMenu starts it once the item is
     * created.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            pending = false;
        } else {
            // remember to start once the menu item exists
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Finds the seek bar if needed, then zeros it and the current time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Removes the spinner view if the item exists and clears the pending flag, so a later menu
     * rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the controls from the service. For our playlist it enables seeking, sets the
     * maximum to the track duration, fills the title, position and total time, starts the
     * once-a-second updater while playing and sets the play/pause buttons. Otherwise it disables
     * the seek bar, zeros both times, shows no_track, stops blinking and redraws the list.
     */
    private void refreshPlaybackUi() {
        // Looked up every call, since onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // text is set, or the no_track placeholder is showing, so newer now-playing
                    // text is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    final int position = audioService.getPosition();
                    String s;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);
                    final int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressUpdater then reposts itself each second until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress,
                                                        final boolean fromUser) {
                        // Only user drags are handled; the seek goes to the service only while it
                        // still plays our playlist, but the time label follows the thumb either
                        // way.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            final RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before SAVE is sent, so the
     * service finds it there.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.almedor.mer_owolk.Audio502423.PlaylistManager.action.SAVE", null, this,
                Audio502423_PlaylistManager.class);
        intent.putExtra("com.almedor.mer_owolk.PlaylistManager.extra.FILENAME", "Audio502423_playlist.json");
        Audio502423_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Acts only once the current-time view is known, and forces it visible because the blink may
     * have stopped on an invisible frame.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * The group id selects the action and the item id carries the track position;
     * onContextItemSelected decodes both. The numbers must stay in step with that switch: 1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 to 19 downloads and playback.
     */
    @Override
    public final void onItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            // Only a valid index gets entries; otherwise the menu stays empty.
            if (playlist.isValidIndex(position)) {
                final AudioItem i = playlist.itemAt(position);
                if (i != null) {
                    menu.setHeaderTitle(i.title);
                    menu.add(6, position,
                            Menu.NONE, R.string.audio_context_menu_track_info
                    );
                    // Groups 11 to 19 are decoded by onContextItemSelected; 14 and 15 play alike.
                    if (i.isDownloadable() && !i.stream.isLive()) {
                        menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_replay);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the check setAsRingtoneType
                // makes again.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position,
                            Menu.NONE, R.string.audio_context_menu_ringtone
                    );
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position,
                            Menu.NONE, R.string.audio_context_menu_notification_sound
                    );
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position,
                            Menu.NONE, R.string.audio_context_menu_alarm_sound
                    );
                }
                if (shareMenuEnabled) {
                    menu.add(4, position,
                            Menu.NONE, R.string.audio_context_menu_share
                    );
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio502423_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen is reachable only when the shared resolver accepts this activity for the
     * material style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.resolve(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now held and a request is pending, the flow resumes with the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent resultData) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts at its current index (0 without a playlist);
     * pause and stop send the service's actions. Previous and next go to the service while it
     * plays our playlist, otherwise they only move the local selection and redraw the list.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final Intent playIntent;
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        playIntent.putExtra("com.almedor.mer_owolk.extra.TRACK_INDEX",
                                playlist != null ? playlist.currentIndex() : 0);
                        playIntent.putExtra("com.almedor.mer_owolk.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        playIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        playIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // Without our playlist in the service, previous just moves the local current
                    // index so the list highlights a different row.
                    if (isPlayingOurPlaylist()) {
                        playIntent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingOurPlaylist()) {
                        playIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.Trigger.MANUAL);
                        final RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    String toastText;
                    // Any mode other than SEQUENTIAL counts as on, so the click turns shuffle off.
                    if (getShuffleMode() == Playlist.Order.SEQUENTIAL) {
                        toastText = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.Order.SHUFFLE, toastText);
                    } else {
                        toastText = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.Order.SEQUENTIAL, toastText);
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    final Playlist.Repeat currentMode = getRepeatMode();
                    String toastText;
                    switch (currentMode) {
                        default: {
                            break;
                        }
                        case OFF: {
                            toastText = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.Repeat.ONE_TRACK, toastText);
                            break;
                        }
                        case ONE_TRACK: {
                            toastText = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.Repeat.ALL_TRACKS, toastText);
                            break;
                        }
                        case ALL_TRACKS: {
                            toastText = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.Repeat.OFF, toastText);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action, as set in
     * onItemContextMenu; -1 and unknown groups go to the superclass. Ringtone, notification and
     * alarm need write-settings access first, then storage permission.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: { // ringtone
                if (!ringtoneMenuEnabled) {
                    break;
                }
                // With write-settings access already held the flow skips straight to the storage
                // permission step.
                if (canWriteSettings()) {
                    setAsWithPermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            }
            case 2: { // notification sound
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setAsWithPermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            }
            case 3: { // alarm sound
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setAsWithPermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            }
            case 4: { // share
                if (!shareMenuEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    final AudioItem trackItem = playlist.itemAt(trackIndex);
                    if (trackItem != null) {
                        String shareString = describeNowPlaying(trackItem);
                        // Falls back to the default art title when the description comes out
                        // empty.
                        if (shareString.length() == 0) {
                            shareString = getString(R.string.listening_to,
                                    ArtUtils.getDefaultArtTitle(this, defaultArt));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            case 6: { // track info
                if (playlist != null) {
                    AudioItem ai = playlist.itemAt(trackIndex);
                    if (ai != null) {
                        gettingTrackInfoItem = ai;
                        // Showing the progress dialog calls onPrepareDialog, which starts the
                        // fetch for gettingTrackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: { // download, then play
                if (playlist != null) {
                    final AudioItem trackItem = playlist.itemAt(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.stream.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        final int cacheRequestCode = IdGenerator.next();
                        final Playlist trackPlaylist = playlist;
                        final String itemTitle = trackItem.title;
                        // The play request carries the track, the playlist id, the manager prefix,
                        // the title and a PendingIntent that reloads the JSON playlist, and is
                        // handed to the cache service to fire once the download completes.
                        final Intent playIntent = new Intent("com.almedor.mer_owolk.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.almedor.mer_owolk.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.almedor.mer_owolk.extra.PLAYER_TYPE", 0);
                        if (trackPlaylist != null) {
                            playIntent.putExtra("com.almedor.mer_owolk.extra.PLAYLIST_ID", trackPlaylist.id);
                        }
                        playIntent.putExtra("com.almedor.mer_owolk.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio502423_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.almedor.mer_owolk.extra.TITLE", itemTitle);
                        }
                        final Intent loadIntent = Audio502423_PlaylistManager.createLoadIntent(this,
                                "Audio502423_playlist.json");
                        playIntent.putExtra("com.almedor.mer_owolk.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent cachePi = PendingIntent.getService(this,
                                cacheRequestCode, playIntent, 0);
                        // Without the PendingIntent there is nothing to start playback, so the
                        // download is not queued and a toast is shown instead.
                        if (cachePi == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A connected cache service is called directly; otherwise the DOWNLOAD
                        // action starts it with the autoplay intent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, cachePi);
                        } else {
                            final Intent cacheIntent = new Intent("com.almedor.mer_owolk.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.almedor.mer_owolk.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.almedor.mer_owolk.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.almedor.mer_owolk.extra.AUTOPLAY_INTENT", cachePi);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 12: { // download
                if (playlist != null) {
                    final AudioItem ai = playlist.itemAt(trackIndex);
                    if (ai != null && ai.isDownloadable() && !ai.stream.isLive()) {
                        // Same choice as above, without the autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(ai.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.almedor.mer_owolk.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.almedor.mer_owolk.extra.FROM_URI", ai.uri);
                            cacheIntent.putExtra("com.almedor.mer_owolk.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: { // cancel download
                // Cancelling needs the connected cache service; with none connected the selection
                // does nothing.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem ai = playlist.itemAt(trackIndex);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: { // play
                playTrack(trackIndex);
                break;
            }
            case 16: { // pause
                // Pause and stop act only when the pressed row is the current track of our
                // playlist in the service; other rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18: { // replay from the start
                // For the current track, the service seeks to 0 and the stored cache progress
                // resets; for any other row only the stored progress resets, which needs the cache
                // service. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.linkAt(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.linkAt(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // delete cached file
                if (playlist != null) {
                    final AudioItem ai = playlist.itemAt(trackIndex);
                    if (ai != null) {
                        // A connected cache service deletes directly; otherwise the DELETE action
                        // starts the service with the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(ai.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.almedor.mer_owolk.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.almedor.mer_owolk.extra.FROM_URI", ai.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Inflates the music controls stub, wires the buttons, sets up the list and restores the saved
     * dialog, title and refresh state. It then reads AutoPlayTrack and gets the playlist: when the
     * manager is not already loading, an expandable playlist is loaded from its file and any other
     * is built straight from the resource arrays. Finally it routes the volume keys to the music
     * stream, records the display rotation and applies the theme colours.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio502423_activity_title);
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id the root view has in its own layout.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            // If inflation yields nothing the stub is hidden so no empty space remains.
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton bImg = (ImageButton) findViewById(R.id.prev);
        if (bImg != null) {
            bImg.setOnClickListener(this);
        }
        bImg = (ImageButton) findViewById(R.id.next);
        if (bImg != null) {
            bImg.setOnClickListener(this);
        }
        bImg = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (bImg != null) {
            bImg.setOnClickListener(this);
        }
        bImg = (ImageButton) findViewById(R.id.indicator_repeat);
        if (bImg != null) {
            bImg.setOnClickListener(this);
        }
        // create recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size does not depend on adapter contents, letting RecyclerView skip relayout when
        // items change.
        recyclerView.setHasFixedSize(true); // has fixed ListItem size
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultArt == -1) {
            defaultArt = ArtUtils.getDefaultArt(this);
        }
        boolean trackInfoActive = false;
        // Restores what onSaveInstanceState wrote; trackInfoActive is true when the info dialog
        // was open or a fetch was in progress.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            this.lastBadUri = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // auto-play
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Auto-play of track 0 is not requested here; only an explicit AutoPlayTrack starts
        // playback.
        autoPlayPending = false;
        // While the manager is still loading, a new request would duplicate it; the loaded
        // broadcast installs the playlist instead.
        if (!Audio502423_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio502423_track_types, R.array.Audio502423_track_files);
            if (playlistExpandable) {
                // load playlist from file
                needRefresh = true;
                // 86400000 ms is 24 h (24 × 60 × 60 × 1000); 0 is passed when the track info
                // dialog is being restored.
                final long maxAgeMillis = !showingTrackInfo && !trackInfoActive
                        ? 86400000L // 24 hours
                        : 0L; // no max age
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is complete from resources, so it is built
                // synchronously and shown at once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio502423/playlist_941201_702461_502423";
                final Playlist.PlaylistExpander withResources = builder.withResources(this,
                        R.array.Audio502423_track_files, R.array.Audio502423_track_titles,
                        R.array.Audio502423_track_descriptions, R.array.Audio502423_track_types);
                withResources.source = Playlist.Source.AUTOMATIC;
                withResources.order = getShuffleMode();
                withResources.repeat = getRepeatMode();
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Without a bundle the flags were not restored, so they are recomputed here.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio502423_track_types,
                        R.array.Audio502423_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio502423_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // ad view
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // The white sentinel makes applyThemeColors read the text colour from the toolbar theme
        // until onToolbarSwatchReady supplies one.
        applyThemeColors(0xffffffff); // will be default from swatch
    }

    /**
     * Managed dialogs: 2 is the track info view, whose inflated view is kept in trackInfoView for
     * refreshTrackInfoViews; 3 is the indeterminate progress dialog shown while info is fetched.
     * Canceling 3 cancels the task and removes the dialog, so the next showDialog(3) builds and
     * prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Acts only when a task exists; a cancel after the result arrived changes
                        // nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Puts share on the action bar with its icon when enabled, otherwise removes it. The refresh
     * item is kept and remembered only when needRefresh is set, and a spinner requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater i = getMenuInflater();
        i.inflate(R.menu.audio_list_options_menu, menu);
        if (shareButtonEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(i, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the item and service references before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * r set to false hands the item to the superclass. Refresh saves the list position and
     * re-expands the playlist. Share prefers the service's current title plus its link, then the
     * local current item's description, then the default art title. The repeat choices require a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            }
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.OFF, null);
                } else {
                    r = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                } else {
                    r = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                } else {
                    r = false;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getTitle();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareText = describeNowPlaying(playlist.currentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ArtUtils.getDefaultArtTitle(this, defaultArt));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.Order.SEQUENTIAL, null);
                r = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.Order.SHUFFLE, null);
                r = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }
            default: {
                r = false;
            }
        }
        if (!r) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * The list position is stored on every pause so a new instance can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        configChanging = false;
    }

    /**
     * Drops the running track info task and the item it was fetching.
     */
    void clearPendingLoad() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Scrolls the track info dialog back to its top.
     */
    void resetTrackInfoPanel() {
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Sets the track info dialog's views from the trackInfo fields, hiding each empty section.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView != null) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
            View sectionLine = trackInfoView.findViewById(R.id.artist_line);
            TextView sectionText = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (sectionHeading != null) {
                    sectionHeading.setVisibility(View.VISIBLE);
                }
                if (sectionLine != null) {
                    sectionLine.setVisibility(View.VISIBLE);
                }
                if (sectionText != null) {
                    sectionText.setText(trackInfoArtist);
                    sectionText.setVisibility(View.VISIBLE);
                }
            } else {
                if (sectionHeading != null) {
                    sectionHeading.setVisibility(View.GONE);
                }
                if (sectionLine != null) {
                    sectionLine.setVisibility(View.GONE);
                }
                if (sectionText != null) {
                    sectionText.setVisibility(View.GONE);
                }
            }
            sectionHeading = trackInfoView.findViewById(R.id.album_heading);
            sectionLine = trackInfoView.findViewById(R.id.album_line);
            sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (sectionHeading != null) {
                    sectionHeading.setVisibility(View.VISIBLE);
                }
                if (sectionLine != null) {
                    sectionLine.setVisibility(View.VISIBLE);
                }
                if (sectionText != null) {
                    sectionText.setText(trackInfoAlbum);
                    sectionText.setVisibility(View.VISIBLE);
                }
            } else {
                if (sectionHeading != null) {
                    sectionHeading.setVisibility(View.GONE);
                }
                if (sectionLine != null) {
                    sectionLine.setVisibility(View.GONE);
                }
                if (sectionText != null) {
                    sectionText.setVisibility(View.GONE);
                }
            }
            sectionHeading = trackInfoView.findViewById(R.id.year_heading);
            sectionLine = trackInfoView.findViewById(R.id.year_line);
            sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (sectionHeading != null) {
                    sectionHeading.setVisibility(View.VISIBLE);
                }
                if (sectionLine != null) {
                    sectionLine.setVisibility(View.VISIBLE);
                }
                if (sectionText != null) {
                    sectionText.setText(trackInfoYear);
                    sectionText.setVisibility(View.VISIBLE);
                }
            } else {
                if (sectionHeading != null) {
                    sectionHeading.setVisibility(View.GONE);
                }
                if (sectionLine != null) {
                    sectionLine.setVisibility(View.GONE);
                }
                if (sectionText != null) {
                    sectionText.setVisibility(View.GONE);
                }
            }
            sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
            sectionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (sectionHeading != null) {
                    sectionHeading.setVisibility(View.VISIBLE);
                }
                if (sectionLine != null) {
                    sectionLine.setVisibility(View.VISIBLE);
                }
                if (sectionText != null) {
                    sectionText.setText(trackInfoShoutcast);
                    sectionText.setVisibility(View.VISIBLE);
                }
            } else {
                if (sectionHeading != null) {
                    sectionHeading.setVisibility(View.GONE);
                }
                if (sectionLine != null) {
                    sectionLine.setVisibility(View.GONE);
                }
                if (sectionText != null) {
                    sectionText.setVisibility(View.GONE);
                }
            }
            sectionHeading = trackInfoView.findViewById(R.id.description_heading);
            sectionLine = trackInfoView.findViewById(R.id.description_line);
            sectionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (sectionHeading != null) {
                    sectionHeading.setVisibility(View.VISIBLE);
                }
                if (sectionLine != null) {
                    sectionLine.setVisibility(View.VISIBLE);
                }
                if (sectionText != null) {
                    sectionText.setText(trackInfoDescription);
                    sectionText.setVisibility(View.VISIBLE);
                    ScrollView sv = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (sectionHeading != null) {
                    sectionHeading.setVisibility(View.GONE);
                }
                if (sectionLine != null) {
                    sectionLine.setVisibility(View.GONE);
                }
                if (sectionText != null) {
                    sectionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Managed dialogs get this call on every showDialog, so each show of dialog 3 starts a new
     * fetch; dialog 2 is refilled only while showingTrackInfo is set.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
            if (showingTrackInfo) {
                refreshTrackInfoViews();
            }
            break;
            case 3:
            // Each time the progress dialog is prepared, a fetch starts for gettingTrackInfoItem.
            // Live streams query their uri, unless it equals lastBadUri, in which case empty info
            // is shown at once. Assets open through the asset manager, and anything else goes to
            // LocalTrackInfoTask. Without an item the dialogs are reset.
            if (gettingTrackInfoItem != null) {
                final AudioItem item = gettingTrackInfoItem;
                if (item.stream.isLive()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        final TrackInfoLoader loader = new TrackInfoLoader(
                                new StreamInfoCallback(this, item));
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    final TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            // Assets inside a playlist folder are opened as folder/uri, for
                            // example folder audio and uri a.mp3 give audio/a.mp3.
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            AssetFileDescriptor f = getAssets().openFd(path);
                            assetTask.execute(f);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailedAction(this, item));
                            }
                        }
                    } else {
                        final LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new ResetTrackInfoAction(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes before the menu
     * appears.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        Playlist.Order s;
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                s = getShuffleMode();
                MenuItem smi = sm.findItem(s == Playlist.Order.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.Repeat r = getRepeatMode();
                int id;
                switch (r) {
                    default:
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem smi = sm.findItem(id);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the matching type only when the first result is granted; an empty result
     * array means the request was cancelled. The pending request is cleared afterwards for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Codes 1 to 3 come from setAsWithPermission, and the track index comes from
                    // pendingTrackIndex, set there.
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist: a manager status of EXPANDED re-expands from resources,
     * SAVED reloads the file with the 24 h limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio502423_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch item, the info dialog fields and scroll, the refresh flags and the title,
     * all read back in onCreate. The scroll position is taken from the live view only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem item = this.gettingTrackInfoItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless bound or binding, binds the cache
     * service, registers the audio, ringtone and playlist manager receivers once each and
     * refreshes the controls. onStop reverses every step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent(
                    "com.almedor.mer_owolk.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.almedor.mer_owolk.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Set at once, so onStop also unbinds a binding whose connection is still pending.
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter f = new IntentFilter(
                    "com.almedor.mer_owolk.broadcast.STATE_CHANGED");
            f.addAction("com.almedor.mer_owolk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.almedor.mer_owolk.broadcast.POSITION_CHANGED");
            f.addAction("com.almedor.mer_owolk.broadcast.TRACK_CHANGED");
            f.addAction("com.almedor.mer_owolk.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Local broadcasts keep these events inside the app process; each receiver is
                // unregistered and nulled in onStop.
                localBroadcastManager.registerReceiver(audioServiceReceiver, f);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter f = new IntentFilter("com.almedor.mer_owolk.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.almedor.mer_owolk.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, f);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter f = new IntentFilter(
                    "com.almedor.mer_owolk.Audio502423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.almedor.mer_owolk.Audio502423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.almedor.mer_owolk.Audio502423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.almedor.mer_owolk.Audio502423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.almedor.mer_owolk.Audio502423.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, f);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it, cancels the sync task,
     * unbinds both services, unregisters the three receivers, drops the cached views and stops the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio502423_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        final AudioCacheSyncTask t = cacheSyncTask;
        if (t != null) {
            t.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A white background (0xffffffff) leaves the controls' background unchanged; the text colour
     * is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor,
                                        final int textColor) {
        if (backgroundColor != 0xffffffff) {
            toolbarColor = backgroundColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts only while the service plays our playlist. STATE_CHANGED updates
     * the buttons, blink and seek bar per state and redraws the list. POSITION_CHANGED moves the
     * seek bar, NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.almedor.mer_owolk.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.almedor.mer_owolk.extra.STATE");
                // The state extra is parsed by enum name, so it must be one of PlayerState's
                // names.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // A stopped player clears the title only when it shows a track title, so the
                    // no_track placeholder stays.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                return;
            }
            if ("com.almedor.mer_owolk.broadcast.POSITION_CHANGED".equals(action)) {
                final SeekBar sb = seekBar;
                if (sb != null) {
                    final int seekPosition = intent.getIntExtra("com.almedor.mer_owolk.extra.SEEK_POSITION", 0);
                    sb.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.almedor.mer_owolk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.almedor.mer_owolk.extra.NOW_PLAYING_TEXT");
                // Text that arrives while the service is stopped and a track title still shows is
                // replaced by an empty title; empty text shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = ""; // postpone
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if ("com.almedor.mer_owolk.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.almedor.mer_owolk.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.almedor.mer_owolk.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Installs playlists the manager finishes. LOADED and EXPANDED both keep the stored repeat and
     * shuffle modes, attach the new playlist to the service, refresh the list and icons, and
     * re-point the service if it was playing our playlist; LOADED also saves and refreshes the
     * controls. NOT_LOADED falls back to expanding from resources. SAVED is ignored, and an ERROR
     * with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.almedor.mer_owolk.Audio502423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since afterwards the match would be
                // against the new list; a service with no playlist counts as ours.
                boolean wasPlayingOurPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.Repeat r = getRepeatMode();
                Playlist.Order s = getShuffleMode();
                final Playlist p = Audio502423_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeat = r;
                    playlist.order = s;
                    attachPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (wasPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.almedor.mer_owolk.Audio502423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // load sample playlist
                expandPlaylist();
            } else if ("com.almedor.mer_owolk.Audio502423.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlayingOurPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.Repeat r = getRepeatMode();
                Playlist.Order s = getShuffleMode();
                final Playlist p = Audio502423_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeat = r;
                    playlist.order = s;
                    attachPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (wasPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.almedor.mer_owolk.Audio502423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.almedor.mer_owolk.Audio502423.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.almedor.mer_owolk.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // The status extra is parsed by enum name; only ERROR_EXPANDING stops the
                        // spinner.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING: {
                                stopRefreshAnimation();
                                return;
                            }
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // RINGTONE_SET and ERROR show nothing.
        }
    }

    /**
     * Reconciles the cache's records for each playlist item on a background thread. A pinned entry
     * is marked not downloaded unless Wi-Fi is connected and its file exists. A DOWNLOADED entry
     * is re-marked downloaded under the same test, or reset to NONE. With the audio service
     * connected, QUEUED items start downloading when a network is available, stale PLAYING or
     * STREAMING entries become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED.
     * The result says whether anything changed.
     */
    final class AudioCacheSyncTask extends AsyncTask {
        Audio502423 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Audio502423 a = activity;
            boolean changed = false;
            if (a.playlist != null && a.audioCacheService != null) {
                final boolean downloadingEnabled = NetworkUtils.isWifiConnected(),
                        downloadingFallbackEnabled = NetworkUtils.isAvailable();
                if (a.audioService != null) {
                    boolean playingOurPlaylist = a.playlist.matches(a.audioService.getPlaylist());
                    // Against another playlist, currentItem is AudioItem.empty(), so no item here
                    // counts as current.
                    AudioItem currentItem = playingOurPlaylist
                            ? a.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = a.playlist.size(); i < count; ++i) {
                        // Checked per item so onStop's cancel ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = a.playlist.itemAt(i);
                        if (item != null) {
                            final String link = item.uri;
                            boolean itemIsCurrentItem = item.isSameAs(currentItem);
                            if (a.audioCacheService.hasItem(link)) {
                                CacheItem ci = a.audioCacheService.getItem(link);
                                if (ci.pinned) { // user deleted file externally
                                    if (!(downloadingEnabled && a.isCachedFilePresent(ci.filePath))) {
                                        a.audioCacheService.setDownloaded(link, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadingEnabled && a.isCachedFilePresent(ci.filePath)) {
                                        a.audioCacheService.setDownloaded(link, true);
                                    } else {
                                        a.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Items stay queued until a network is available, and live streams
                                // are never started here.
                                if (downloadingFallbackEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        a.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingOurPlaylist || !itemIsCurrentItem)) {
                                    a.audioCacheService.setStatus(link,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingOurPlaylist && itemIsCurrentItem) {
                                if (a.audioService.isPlaying()) {
                                    if (a.audioService.isStreaming()) {
                                        a.audioCacheService.setStatus(link,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        a.audioCacheService.setStatus(link,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (a.audioService.isPaused()) {
                                    a.audioCacheService.setStatus(link,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-presence checks run; playback states
                    // are left as they are.
                    for (int i = 0, count = a.playlist.size(); i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = a.playlist.itemAt(i);
                        if (item != null) {
                            final String link = item.uri;
                            if (a.audioCacheService.hasItem(link)) {
                                CacheItem ci = a.audioCacheService.getItem(link);
                                if (ci.pinned) { // user deleted file externally
                                    if (!(downloadingEnabled && a.isCachedFilePresent(ci.filePath))) {
                                        a.audioCacheService.setDownloaded(link, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadingEnabled && a.isCachedFilePresent(ci.filePath)) {
                                        a.audioCacheService.setDownloaded(link, true);
                                    } else {
                                        a.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the background pass changed
         * something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            if (!isCancelled()) {
                if (b) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
