package com.almedor.mer_owolk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled file in the playlist's asset folder, a remote file or a live
 * stream. It travels in intents and in saved state.
 */
public class AudioItem implements Parcelable {
    /**
     * Whether the track is a live stream, told by its type "live", or a file with an end.
     */
    public enum Stream {
        FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "");

    public String title, description, artist, album, year, uri, type;
    public Stream stream;

    public AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.stream = "live".equalsIgnoreCase(type) ? Stream.LIVE : Stream.FILE;
    }

    protected AudioItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * A web address, which share appends to its text.
     */
    public boolean hasLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A bundled file, named without a scheme and opened from the playlist's folder.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":");
    }

    /**
     * A remote file that the cache can download.
     */
    public boolean isDownloadable() {
        return hasLink() && !stream.isLive();
    }

    /**
     * The same address and the same title.
     */
    public boolean isSameAs(AudioItem item) {
        return item != null && equal(uri, item.uri) && equal(title, item.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
