package com.almedor.mer_owolk;

/**
 * SKELETON
 */
public class TrackMetadata {
    public String artist, album, year;
}
