package com.almedor.mer_owolk;

/**
 * SKELETON
 */
public class AssetTrackInfoTask extends TrackInfoBase<android.content.res.AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;

    public AssetTrackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(android.content.res.AssetFileDescriptor... sources) {
        return null;
    }
}
