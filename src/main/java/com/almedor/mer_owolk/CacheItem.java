package com.almedor.mer_owolk;

/**
 * One track's entry in the download cache: whether its file is downloaded (pinned), what is
 * happening to it and where its file is.
 */
public class CacheItem {
    /**
     * What the cache or the player is doing with a track.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * True while the track's file is taken as downloaded.
     */
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    /**
     * The file's name in the cache directory, or an absolute path; null before a download.
     */
    public String filePath;
    /**
     * Where playback of the track was left, in milliseconds.
     */
    int progress;

    /**
     * A new entry that is in no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
