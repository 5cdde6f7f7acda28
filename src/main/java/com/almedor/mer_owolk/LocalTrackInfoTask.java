package com.almedor.mer_owolk;

/**
 * SKELETON
 */
public class LocalTrackInfoTask extends TrackInfoBase<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    public LocalTrackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... sources) {
        return null;
    }
}
