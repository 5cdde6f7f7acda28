package com.almedor.mer_owolk;

/**
 * SKELETON
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();
    public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private String description = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description;
    }
}
