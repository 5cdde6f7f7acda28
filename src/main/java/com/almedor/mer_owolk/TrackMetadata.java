package com.almedor.mer_owolk;

/**
 * The tags read from a track file for the track info dialog; a tag the file lacks is null.
 */
public class TrackMetadata {
    public String artist, album, year;
}
