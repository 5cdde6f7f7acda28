package com.almedor.mer_owolk;

/**
 * SKELETON
 */
public class TrackInfoLoader extends TrackInfoBase<String, TrackInfo> {
    public interface Listener {
        void onTrackInfoLoaded(TrackInfo info);

        void onTrackInfoFailed(String html, int status);
    }

    private final Listener listener;

    public TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return null;
    }
}
