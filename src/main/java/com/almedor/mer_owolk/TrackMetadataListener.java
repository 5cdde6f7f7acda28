package com.almedor.mer_owolk;

/**
 * SKELETON
 */
public interface TrackMetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
