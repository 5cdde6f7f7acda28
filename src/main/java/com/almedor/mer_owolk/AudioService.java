package com.almedor.mer_owolk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The player service behind the screens. It plays the tracks of one playlist with a MediaPlayer:
 * bundled tracks from the playlist's asset folder, downloaded ones from the cache's file, and any
 * other from its uri. It takes its commands as intents, tells the screens what it does through
 * local broadcasts, and runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_START = "com.almedor.mer_owolk.audio.action.START";
    private static final String ACTION_PLAY = "com.almedor.mer_owolk.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.almedor.mer_owolk.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.almedor.mer_owolk.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.almedor.mer_owolk.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.almedor.mer_owolk.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.almedor.mer_owolk.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.almedor.mer_owolk.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.almedor.mer_owolk.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.almedor.mer_owolk.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.almedor.mer_owolk.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.almedor.mer_owolk.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.almedor.mer_owolk.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.almedor.mer_owolk.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.almedor.mer_owolk.broadcast.ERROR";

    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL_ID = "com.almedor.mer_owolk.audio";
    private static final int NOTIFICATION_ID = 502423;

    /**
     * The newest copy of each playlist that a manager loaded, by id; a PLAY for a playlist the
     * service does not hold plays from it. The managers call in from their worker thread.
     */
    private static final Map<String, Playlist> newestCopies = new HashMap<>();
    private static volatile AudioService running;

    public int startIndex;
    private boolean playOnStart;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * The track the player holds, null when stopped.
     */
    private AudioItem track;
    private boolean streaming;
    private int playerType;
    /**
     * A PLAY that waits for its playlist to be loaded: the playlist's id and the track to play.
     */
    private String waitingPlaylistId;
    private int waitingIndex;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /**
     * A loaded copy becomes the newest one for its id, and plays the track of a PLAY that waited
     * for it.
     */
    public static void playlistLoaded(final Playlist playlist) {
        synchronized (newestCopies) {
            newestCopies.put(playlist.id, playlist);
        }
        final AudioService service = running;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id != null && playlist.id.equals(service.waitingPlaylistId)) {
                        service.waitingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(service.waitingIndex);
                    }
                }
            });
        }
    }

    /**
     * The expansion replaces the copy that it was made from as the newest one for its id.
     */
    public static void playlistExpanded(Playlist playlist) {
        synchronized (newestCopies) {
            newestCopies.put(playlist.id, playlist);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_START.equals(action)) {
            if (playOnStart) {
                play(startIndex);
            }
        } else if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                final Playlist newest;
                synchronized (newestCopies) {
                    newest = newestCopies.get(id);
                }
                if (newest == null) {
                    // The manager's load hands the playlist over through playlistLoaded.
                    waitingPlaylistId = id;
                    waitingIndex = index;
                    final PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    if (load != null) {
                        try {
                            load.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                    return START_NOT_STICKY;
                }
                setPlaylist(newest);
            }
            waitingPlaylistId = null;
            play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                startTrack(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                startTrack(playlist.advance(Playlist.Trigger.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or resumes it when it is the paused one. -1 resumes the paused
     * track, or plays startIndex when there is none.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (track != null && (index == -1 || AudioItem.isSameTrack(playlist.itemAt(index), track))) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack(playlist.isValidIndex(index) ? index : startIndex);
    }

    /**
     * Opens the track at index and prepares it; onPrepared starts it. An index that is no track
     * stops the player.
     */
    private void startTrack(int index) {
        release();
        final AudioItem item = playlist.itemAt(index);
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        track = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        final AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        try {
            if (item.isAsset()) {
                final AssetFileDescriptor fd =
                        getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else if (cache != null && cache.isCached(item.uri)) {
                player.setDataSource(cache.getPath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            fail(item);
            return;
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra("com.almedor.mer_owolk.extra.NOW_PLAYING_TEXT", getTitle()));
        setState(PlayerState.Preparing);
        player.prepareAsync();
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        release();
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        track = null;
        streaming = false;
    }

    /**
     * Stops and tells the screens that the track could not be played.
     */
    private void fail(AudioItem item) {
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra("com.almedor.mer_owolk.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, item.title)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * The end of a track moves on by the playlist's repeat and order; past the last one it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        startTrack(playlist.advance(Playlist.Trigger.COMPLETION));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(track);
        return true;
    }

    /**
     * Keeps the playlist's state equal to the player's, tells the screens, and holds the
     * foreground only while playing.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        if (newState == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlayerState.Paused) {
            stopForeground(false);
        } else if (newState == PlayerState.Stopped) {
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra("com.almedor.mer_owolk.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /**
     * Names the track; a tap opens the playlist's screen, whose class name is the playlist's id.
     */
    private Notification buildNotification() {
        final Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentText(playlist.name)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
        }
    }

    public void setPlayOnStart(boolean playOnStart) {
        this.playOnStart = playOnStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * The position in the track in milliseconds, -1 before it is prepared.
     */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, -1 while unknown.
     */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean hasTrack() {
        return track != null;
    }

    public String getTitle() {
        return track != null && track.title != null ? track.title : "";
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra("com.almedor.mer_owolk.extra.SEEK_POSITION", position));
        }
    }

    public AudioItem getCurrentItem() {
        return track;
    }

    public void setRepeat(Playlist.Repeat repeat) {
        if (playlist != null) {
            playlist.repeat = repeat;
        }
    }

    public Playlist.Repeat getRepeat() {
        return playlist != null ? playlist.repeat : Playlist.Repeat.OFF;
    }

    public Playlist.Order getOrder() {
        return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL;
    }

    /**
     * True when the track plays from its uri, neither bundled nor downloaded.
     */
    public boolean isStreaming() {
        return streaming;
    }
}
