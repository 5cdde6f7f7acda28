package com.almedor.mer_owolk;

/**
 * SKELETON
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String fileName, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    public AudioCacheApi.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean hasItem(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public CacheItem.CacheState getStatus(String key) { return CacheItem.CacheState.NONE; }
    public void setStatus(String key, CacheItem.CacheState state) { }
    public void setDownloaded(String key, boolean downloaded) { }
    public void setProgress(String key, int progress) { }
    public boolean isCached(String key) { return false; }
    public String getPath(String key) { return ""; }
    public String getDirectory() { return ""; }
    public String makeFileName(String key) { return ""; }
    public void setFileName(String key, String fileName) { }
    public void merge(AudioCacheMap other) { }
}
