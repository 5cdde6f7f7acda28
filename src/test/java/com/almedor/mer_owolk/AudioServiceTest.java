/*
 * Drives the player service under a Host that delivers started intents and runs the loopers. It
 * checks the results through local broadcasts, which a receiver records as short strings, and
 * through the service's getters, the playlist's state and the foreground notification. Each test
 * hands the service a playlist, built from the bundled resource arrays or from literal addresses.
 * It then sends PLAY with a track index and moves the main looper's clock so Robolectric's media
 * player prepares and plays. Tests also cover what happens at a track's end under each repeat
 * mode, failing sources, a cached download played from its file, and a PLAY whose playlist the
 * service must first have loaded.
 */
package com.almedor.mer_owolk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player service as the screen drives it: through its intents, with the playlist handed over
 * directly, and by a download's PendingIntent after the screen is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Host host;
    /**
     * The one AudioService instance Host keeps, so intents started through the app and the test's
     * direct calls reach the same object.
     */
    private AudioService service;
    /**
     * The broadcasts the screen would read: "STATE_CHANGED Playing", "ERROR message", ...
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        service = host.service(AudioService.class);
        final IntentFilter f = new IntentFilter();
        for (String a : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            f.addAction("com.almedor.mer_owolk.broadcast." + a);
        }
        // The filter must list DEFAULT so that broadcasts carrying that category still match,
        // since an IntentFilter takes an intent only if every category of the intent is in the
        // filter.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // Picks the extra by the action's ending: STATE_CHANGED reads STATE, ERROR reads
                // ERROR_MESSAGE and anything else reads NOW_PLAYING_TEXT.
                final String extra = i.getAction().endsWith("STATE_CHANGED") ? "STATE"
                        : i.getAction().endsWith("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT";
                // Records the part of the action after its last dot, a space and the extra, e.g.
                // "STATE_CHANGED Playing"; a missing extra shows as "null".
                heard.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + " "
                        + i.getStringExtra("com.almedor.mer_owolk.extra." + extra));
            }
        }, f);
    }

    /**
     * The screen's playlist: Morning, Evening, then Dawn and Dusk from the bundled list file.
     */
    private Playlist playlist(String id, Playlist.Repeat repeat) {
        final Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(host.app).withResources(host.app,
                R.array.Audio502423_track_files, R.array.Audio502423_track_titles,
                R.array.Audio502423_track_descriptions, R.array.Audio502423_track_types);
        // Id and repeat mode go on the expander before build, so the playlist it returns carries
        // them; the tests address its four tracks as indexes 0 to 3.
        e.id = id;
        e.repeat = repeat;
        return e.build();
    }

    private void send(String action, int index) {
        host.app.startService(new Intent("com.almedor.mer_owolk.audio.action." + action, null, host.app,
                AudioService.class).putExtra("com.almedor.mer_owolk.extra.TRACK_INDEX", index));
        // Host.run hands the started intent to this same service's onStartCommand and idles the
        // loopers until quiet; actions that take no track pass -1.
        host.run();
    }

    private void play(Playlist p, int index) {
        service.setPlaylist(p);
        // startIndex is put back to 0 before each PLAY; only the START case below sets it, to 3.
        service.startIndex = 0;
        send("PLAY", index);
        // Host gives every source MediaInfo(30000, 10), a 30000 ms track with a 10 ms preparation
        // delay, so advancing 10 ms lets preparation finish and playback start.
        host.advance(10);
    }

    @Test
    public void playsATrackInTheForegroundAndTellsTheScreen() {
        final Playlist p = playlist(Audio502423.class.getName(), Playlist.Repeat.OFF);
        play(p, 1);
        // PLAY of index 1 announces the title first, then Preparing, then Playing once the 10 ms
        // preparation has passed.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Evening", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), heard);
        assertEquals("Evening", service.getTitle());
        assertEquals(AudioService.PlayerState.Playing, p.state);
        // The 30000 ms comes from Host's media info; a bundled track is not streaming.
        assertEquals(30000, service.getDuration());
        assertFalse(service.isStreaming());
        final Notification n = shadowOf(service).getLastForegroundNotification();
        final Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The playlist id here is the screen's class name, and the notification's content intent
        // opens that same class, flagged as coming from the notification.
        assertEquals(Audio502423.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesResumesMovesAndStops() {
        final Playlist p = playlist("controls", Playlist.Repeat.OFF);
        play(p, 0);
        host.advance(5000);
        send("PAUSE", -1);
        // The further 5000 ms pass while paused, so the position checked after resuming is still
        // the 5000 ms played before the pause.
        host.advance(5000);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        // Pausing leaves the foreground, and the resume below brings the service back into it.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Play on the paused track resumes it where it was.
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(5000, service.getPosition());
        send("NEXT", -1);
        assertEquals("Evening", service.getTitle());
        send("PREVIOUS", -1);
        assertEquals("Morning", service.getTitle());
        send("STOP", -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // STOP drops the track: the position reads -1 and the playlist's own state becomes
        // Stopped.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioService.PlayerState.Stopped, p.state);
        // START plays startIndex only when play-on-start is set.
        service.startIndex = 3;
        service.setPlayOnStart(true);
        // START is called directly because Host registers a START intent as bind-only, and
        // Host.run skips any started intent that compares equal to it.
        service.onStartCommand(new Intent("com.almedor.mer_owolk.audio.action.START"), 0, 1);
        assertEquals("Dusk", service.getTitle());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        play(playlist("off", Playlist.Repeat.OFF), 3);
        // With repeat OFF, the last track, index 3, ends after its 30000 ms with nothing after it,
        // so the player stops.
        host.advance(30000);
        assertTrue(service.isStopped());

        final Playlist one = playlist("one", Playlist.Repeat.ONE_TRACK);
        play(one, 2);
        // The extra 10 ms covers preparing the repeated track; ONE_TRACK plays Dawn again.
        host.advance(30000 + 10);
        assertEquals("Dawn", service.getTitle());
        assertTrue(service.isPlaying());

        final Playlist all = playlist("all", Playlist.Repeat.ALL_TRACKS);
        play(all, 3);
        host.advance(30000 + 10);
        // ALL_TRACKS wraps from index 3 to 0, and the next end moves on to index 1.
        assertEquals("Morning", service.getTitle());
        assertEquals(0, all.currentIndex());
        host.advance(30000 + 10);
        assertEquals("Evening", service.getTitle());
    }

    @Test
    public void aSourceThatFailsStopsWithAnError() {
        final Playlist p = new Playlist.PlaylistExpander(host.app).expand(
                new String[]{"http://127.0.0.1/missing.mp3", "http://127.0.0.1/broken.mp3"},
                new String[]{"Missing", "Broken"}, new String[0], new String[0]).build();
        p.id = "remote";
        // ShadowMediaPlayer throws this IOException when this source is set, so the first PLAY
        // fails before it can prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/missing.mp3"),
                new IOException("not found"));
        play(p, 0);
        assertTrue(service.isStopped());
        assertEquals("ERROR Unable to play Missing", heard.get(heard.size() - 1));

        // An error while playing ends the same way.
        final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(30000, 10);
        // Schedules a player error 1000 ms into playback, with what 1 and extra 0, so this failure
        // happens mid-track rather than at setup.
        info.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/broken.mp3"), info);
        play(p, 1);
        assertTrue(service.isStreaming());
        host.advance(1000);
        assertTrue(service.isStopped());
        assertEquals("ERROR Unable to play Broken", heard.get(heard.size() - 1));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFile() {
        final List<DataSource> sources = new ArrayList<>();
        // Records every data source the player is given, so the test can see which one the service
        // chose.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(30000, 10);
        });
        final AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName("http://127.0.0.1/a.mp3", "/data/a.mp3");
        map.setDownloaded("http://127.0.0.1/a.mp3", true);
        // The service finds the file through the cache registered under this name; the finally
        // block clears it so later tests do not see this entry.
        AudioCacheService.putCache("audio_cache.dat", map);
        try {
            final Playlist p = new Playlist.PlaylistExpander(host.app).expand(
                    new String[]{"http://127.0.0.1/a.mp3"}, new String[]{"A"}, new String[0],
                    new String[0]).build();
            p.id = "downloaded";
            play(p, 0);
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
        // Only the local file was set as the source, never the http address, which is why the
        // track does not count as streaming.
        assertEquals(List.of(DataSource.toDataSource("/data/a.mp3")), sources);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    /**
     * The PLAY that case 11 of the screen builds, sent by the cache once the download is done.
     */
    private void sendDownloadedPlay(String id, int index, String file) {
        // Builds the PLAY as the cache would: track index, playlist id, and a PendingIntent asking
        // Audio502423_PlaylistManager to load the given file; the PLAY itself is then fired as a
        // PendingIntent.
        final Intent play = new Intent("com.almedor.mer_owolk.audio.action.PLAY", null, host.app,
                AudioService.class)
                .putExtra("com.almedor.mer_owolk.extra.TRACK_INDEX", index)
                .putExtra("com.almedor.mer_owolk.extra.PLAYLIST_ID", id)
                .putExtra("com.almedor.mer_owolk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                        host.app, IdGenerator.next(), Audio502423_PlaylistManager.createLoadIntent(host.app, file), 0));
        try {
            // Each PendingIntent gets a fresh request code; with flags 0 an equal earlier one
            // would be returned, keeping its old extras.
            PendingIntent.getService(host.app, IdGenerator.next(), play, 0).send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        host.run();
    }

    @Test
    public void aPlayAfterTheScreenIsGoneFindsItsPlaylist() throws Exception {
        service.setPlaylist(playlist("other", Playlist.Repeat.OFF));
        // Nothing known of the playlist: the service has the manager load it, then plays.
        new Playlist.PlaylistLoader(playlist("gone", Playlist.Repeat.OFF)).writeFile(host.app, "gone.json");
        // The player holds "other", so for "gone" it must fire the load intent, have gone.json
        // read, and only then play index 2.
        sendDownloadedPlay("gone", 2, "gone.json");
        assertEquals("gone", service.getPlaylist().id);
        assertEquals("Dawn", service.getTitle());
        // Still Preparing, because the clock is never moved past the 10 ms preparation.
        assertEquals(AudioService.PlayerState.Preparing, service.getState());

        // A loaded copy is used without loading.
        final Playlist copy = playlist("known", Playlist.Repeat.OFF);
        // Registers a loaded copy with the service; since none.json was never written, playing
        // Evening shows the registered copy served this PLAY.
        AudioService.playlistLoaded(copy);
        service.setPlaylist(playlist("other", Playlist.Repeat.OFF));
        sendDownloadedPlay("known", 1, "none.json");
        // isSame holds for this very copy; PlaylistTest shows equal ids and tracks are not enough
        // for it.
        assertTrue(service.getPlaylist().isSame(copy));
        assertEquals("Evening", service.getTitle());
    }
}
