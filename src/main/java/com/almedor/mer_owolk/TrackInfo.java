package com.almedor.mer_owolk;

/**
 * What a live stream's server tells of it: listener counts, whether the stream is on air, its
 * bitrate and the song now playing (the description).
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("");
    public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String description;

    TrackInfo(String description) {
        this.description = description;
    }

    /**
     * The one shared instance that stands for no stream info; callers compare it by reference.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The song now on air, empty when the server names none.
     */
    public String getDescription() {
        return description;
    }
}
