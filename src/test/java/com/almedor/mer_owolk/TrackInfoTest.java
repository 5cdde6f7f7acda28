/*
 * Tests the track info dialog opened from a row's context menu on Audio502423 for bundled assets,
 * remote files and live streams, and tests TrackInfoLoader's failure reports directly. start
 * launches the screen through its launch intent before each test; playlist replaces the list
 * through the playlist manager and a broadcast; trackInfo picks the menu entry and returns the
 * newest dialog; shown flattens that dialog to a string. Live-stream tests run a loopback
 * HttpServer from serve, whose handler records each requested path and answers with the current
 * code and page; stop shuts it down after each test. File tags are preloaded into the retriever's
 * shadow, keyed by data source.
 */
package com.almedor.mer_owolk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The screen's track info: tags of bundled and remote files, and a live stream's status page
 * served on the loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Each row holds heading, line and text ids; shown requires all three to share a visibility
     * and follows this order: artist, album, year, status, description.
     */
    private static final int[][] SECTIONS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};

    private Host host;
    private Audio502423 activity;
    private HttpServer server;
    /**
     * The handler runs on the server's own thread, so the list is thread-safe and code and page
     * are volatile, letting the test thread set values the handler then reads.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private volatile int code = 200;
    private volatile String page;

    @Before
    public void start() throws Exception {
        host = new Host();
        final Intent launch = host.app.getPackageManager()
                .getLaunchIntentForPackage(host.app.getPackageName());
        // asSubclass throws if the launch component is not Audio502423 or a subclass.
        activity = (Audio502423) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Audio502423.class), launch).setup().get();
        host.run();
    }

    @After
    public void stop() {
        // The loader test stops the server itself and clears the field, so this check avoids
        // stopping it twice.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsItsTagsAndOneWithoutNone() throws Exception {
        // The retriever's shadow keys a descriptor by its object; key it by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only the asset's start offset is needed for the key, so the descriptor is closed right
        // after.
        final AssetFileDescriptor morning = activity.getAssets().openFd("audio/morning.wav");
        final DataSource key = DataSource.toDataSource("asset@" + morning.getStartOffset());
        morning.close();
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        // Title, then artist, album and year from the tags above, then the description; the status
        // section is hidden, so it adds nothing.
        assertEquals("Morning|Ann|Tones|2001|A rising tone", shown(trackInfo(0)));
        // Nothing readable blanks every field: no tag of the track before remains.
        assertEquals("Evening|A falling tone", shown(trackInfo(1)));
    }

    @Test
    public void remoteFileShowsItsTagsOrBlanksWhenUnreadable() {
        // Nothing listens at these addresses in the test; the retriever's shadow answers from the
        // data added below.
        final String tagged = "http://127.0.0.1:9/tagged.mp3";
        final String broken = "http://127.0.0.1:9/broken.mp3";
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The broken URI is registered to throw, so its dialog keeps only the playlist title and
        // description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("no media"));
        // "audio/mpeg" marks these as files; the live tests pass "live".
        playlist("audio/mpeg", tagged, broken);

        // Only a year was added for the tagged URI, so only the year section appears between title
        // and description.
        assertEquals("Radio|1999|On air", shown(trackInfo(0)));
        assertEquals("Radio|On air", shown(trackInfo(1)));
    }

    @Test
    public void liveStreamShowsTheStatusPage() throws Exception {
        // Going by the assertions below, the body gives 12 and 9 current listeners, a peak of 30,
        // a maximum of 500 and a bitrate of 128, and its last field, commas included, is the song.
        page = "<html><head></head><body>12,1,30,500,9,128,Ann, Bob - Song</body></html>";
        final String uri = serve() + ";stream.mp3";
        playlist("live", uri);

        final Dialog dialog = trackInfo(0);
        final String s = System.getProperty("line.separator");
        // The title is the playlist title, an empty line, then the song from the page, joined by
        // the platform line separator.
        assertEquals("Radio" + s + s + "Ann, Bob - Song", text(dialog, R.id.title_text));
        final String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_peak_listeners, 30)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_max_listeners, 500)));
        assertTrue(status, status.endsWith(activity.getString(R.string.metadata_bitrate, 128)));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        // Exactly one request was made, for the path /7.html.
        assertEquals("[/7.html]", asked.toString());
        // A successful load records no bad URI.
        assertNull(activity.lastBadUri);
    }

    @Test
    public void badStatusPageIsNotAskedAgain() throws Exception {
        // A page without the number fields fails to parse.
        page = "<html><body>Server is busy</body></html>";
        final String uri = serve() + ";stream.mp3";
        playlist("live", uri);

        // A failure shows nothing: the progress dialog stays until the user cancels it.
        final Dialog progress = trackInfo(0);
        // The screen records the failed URI.
        assertEquals(uri, activity.lastBadUri);
        // The progress dialog is cancelled and the host run, so the next pick opens a new dialog.
        progress.cancel();
        host.run();

        // The second pick shows only the playlist fields and sends no second request, as asked
        // stays at one.
        assertEquals("Radio|On air", shown(trackInfo(0)));
        assertEquals(1, asked.size());
    }

    @Test
    public void loaderFailuresPassTheUriAndTheirStatus() throws Exception {
        final String uri = serve();
        page = "<html><body>1,1,2</body></html>";
        // Too few fields give -1, as does a non-numeric field; a 404 gives -3; a stopped server
        // gives -2; each failure passes the URI back unchanged.
        assertEquals(uri + " -1", load(uri));
        page = "<html><body>1,1,2,x,4,128,Song</body></html>";
        assertEquals(uri + " -1", load(uri));
        page = "Page";
        code = 404;
        assertEquals(uri + " -3", load(uri));
        server.stop(0);
        // Cleared so stop() after the test does not stop the server again.
        server = null;
        assertEquals(uri + " -2", load(uri));
    }

    /** Serves the status page on the loopback; answers with the stream's address. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port on the loopback.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The response length is fixed to the body's byte count, and the current code is sent
            // even with a body, as for the 404 case.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Returns the root address with the chosen port; the stream tests append ";stream.mp3" to
        // it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Hands the screen a playlist of these tracks, titled "Radio", as the manager does. */
    private void playlist(String type, String... uris) {
        final String[] titles = new String[uris.length];
        final String[] descriptions = new String[uris.length];
        final String[] types = new String[uris.length];
        // Every track gets the same title, description and type.
        java.util.Arrays.fill(titles, "Radio");
        java.util.Arrays.fill(descriptions, "On air");
        java.util.Arrays.fill(types, type);
        // The loaded playlist is set first, then the broadcast tells the screen to take it; the
        // run lets the screen handle it before the tests pick a row.
        Audio502423_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander(activity)
                .expand(uris, titles, descriptions, types).build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(Audio502423_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
        host.run();
    }

    /** Picks "Track info" in the row's context menu; answers the dialog then on top. */
    private Dialog trackInfo(int row) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the row's menu; the last item in group 6 is kept as "Track info", and if none
        // matches, null is passed on.
        activity.onItemContextMenu(menu, row);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getGroupId() == 6) {
                info = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(info);
        host.run();
        // The newest dialog is the info dialog on success, or the progress dialog when the load
        // failed.
        return ShadowDialog.getLatestDialog();
    }

    /** The title and the text of each section shown, joined by "|". */
    private static String shown(Dialog dialog) {
        final StringBuilder s = new StringBuilder(text(dialog, R.id.title_text));
        for (int[] section : SECTIONS) {
            final int visibility = dialog.findViewById(section[2]).getVisibility();
            assertEquals(visibility, dialog.findViewById(section[0]).getVisibility());
            assertEquals(visibility, dialog.findViewById(section[1]).getVisibility());
            // Hidden sections add nothing, so "Radio|On air" means only title and description are
            // shown.
            if (visibility == View.VISIBLE) {
                s.append('|').append(text(dialog, section[2]));
            }
        }
        return s.toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Runs the loader on a uri; answers what its listener was told. */
    private String load(String uri) {
        // The listener appends "loaded" on success or "uri status" on failure; the host is run so
        // the task has finished before the text is read, and an empty string means neither was
        // called.
        final StringBuilder told = new StringBuilder();
        new TrackInfoLoader(new TrackInfoLoader.Listener() {
            @Override
            public void onTrackInfoLoaded(TrackInfo info) {
                told.append("loaded");
            }

            @Override
            public void onTrackInfoFailed(String uri, int status) {
                told.append(uri).append(' ').append(status);
            }
        }).execute(uri);
        host.run();
        return told.toString();
    }
}
