package com.almedor.mer_owolk;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common type of the track info tasks: the screen keeps the running one and cancels it when
 * the progress dialog goes away. P is what the task reads, R what it hands its listener.
 */
public abstract class TrackInfoBase<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Artist, album and year from a retriever whose data source is set; null when none of them
     * is there.
     */
    static TrackMetadata readMetadata(MediaMetadataRetriever retriever) {
        final TrackMetadata metadata = new TrackMetadata();
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (metadata.artist == null && metadata.album == null && metadata.year == null) {
            return null;
        }
        return metadata;
    }
}
