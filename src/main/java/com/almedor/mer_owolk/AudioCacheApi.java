package com.almedor.mer_owolk;

/**
 * The download cache, as AudioCacheService offers it.
 */
public interface AudioCacheApi {
    /**
     * Told of each change of a cached track's state.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }
}
