package com.almedor.mer_owolk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's track info from the status page "7.html" at the stream server's address.
 * The page's body holds comma-separated figures: current listeners, online (stream status), peak
 * listeners, max listeners, unique listeners, bitrate and the song title, which may itself
 * contain commas.
 * <p>
 * A failure hands the listener the uri the task was run with and a negative status:
 * {@link #NO_FIGURES}, {@link #IO_FAILURE} or {@link #NOT_OK}.
 */
public class TrackInfoLoader extends TrackInfoBase<String, TrackInfo> {
    /** The page came back but its body does not hold the figures. */
    public static final int NO_FIGURES = -1;
    /** The page could not be asked for or read. */
    public static final int IO_FAILURE = -2;
    /** The server's reply was not 200 OK. */
    public static final int NOT_OK = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface Listener {
        void onTrackInfoLoaded(TrackInfo info);

        void onTrackInfoFailed(String uri, int status);
    }

    private final Listener listener;
    private String uri;
    private int status;

    public TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        try {
            final URL page = new URL(new URL(uri), "/7.html");
            final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The server sends the page only to browsers; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    status = NOT_OK;
                    return null;
                }
                final TrackInfo info = parse(Playlist.readText(connection.getInputStream()));
                if (info == null) {
                    status = NO_FIGURES;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            status = IO_FAILURE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            listener.onTrackInfoLoaded(info);
        } else {
            listener.onTrackInfoFailed(uri, status);
        }
    }

    /**
     * The figures of a status page, or null when its body does not hold six numbers and a song.
     */
    static TrackInfo parse(String html) {
        final Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        final String[] figures = body.group(1).split(",", 7);
        if (figures.length < 7) {
            return null;
        }
        final TrackInfo info = new TrackInfo(figures[6].trim());
        try {
            info.currentListeners = Integer.parseInt(figures[0].trim());
            info.online = Integer.parseInt(figures[1].trim());
            info.peakListeners = Integer.parseInt(figures[2].trim());
            info.maxListeners = Integer.parseInt(figures[3].trim());
            info.uniqueListeners = Integer.parseInt(figures[4].trim());
            info.bitrate = Integer.parseInt(figures[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }
}
