package com.almedor.mer_owolk;

/**
 * Told on the main thread what a file's track info task read: null when nothing was readable.
 */
public interface TrackMetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
