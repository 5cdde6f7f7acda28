package com.almedor.mer_owolk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON
 */
public class AudioService extends Service {
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    public int startIndex;

    public static void playlistLoaded(Playlist playlist) { }
    public static void playlistExpanded(Playlist playlist) { }

    public PlayerState getState() { return PlayerState.Stopped; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public void setPlayOnStart(boolean playOnStart) { }
    public String getPlayAction() { return "com.almedor.mer_owolk.audio.action.PLAY"; }
    public String getPauseAction() { return "com.almedor.mer_owolk.audio.action.PAUSE"; }
    public String getStopAction() { return "com.almedor.mer_owolk.audio.action.STOP"; }
    public String getPrevAction() { return "com.almedor.mer_owolk.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.almedor.mer_owolk.audio.action.NEXT"; }
    public int getPosition() { return -1; }
    public int getDuration() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean hasTrack() { return false; }
    public String getTitle() { return ""; }
    public void seekTo(int position) { }
    public AudioItem getCurrentItem() { return null; }
    public void setRepeat(Playlist.Repeat repeat) { }
    public Playlist.Repeat getRepeat() { return Playlist.Repeat.OFF; }
    public Playlist.Order getOrder() { return Playlist.Order.SEQUENTIAL; }
    public boolean isStreaming() { return false; }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
