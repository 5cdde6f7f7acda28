package com.almedor.mer_owolk;

/**
 * SKELETON
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public String filePath;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
