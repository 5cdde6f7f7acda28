package com.almedor.mer_owolk;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of a file path or remote uri with MediaMetadataRetriever.
 */
public class LocalTrackInfoTask extends TrackInfoBase<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    public LocalTrackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... sources) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            final String source = sources[0];
            // A remote uri takes the form with request headers, which opens it over HTTP.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // The source cannot be opened or is no media file.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
