/*
 * Runs the same checks against both playlist manager services, whose static accessors have
 * different names, so small helpers pick the right call for each class. Each test registers a
 * receiver for the manager's broadcasts and starts intents through the app. It lets Host deliver
 * them and run the loopers, then compares the broadcasts, reduced to "NAME STATUS PLAYLIST_ID"
 * strings, with the expected list. The playlist a manager works on is set and read through those
 * static accessors before and after each action. Coverage is saving and loading with age limits
 * and bad files, expanding bundled list files, and cancelling queued work.
 */
package com.almedor.mer_owolk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives both playlist managers through their own intents and reads their broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extras' prefix is shared by both managers, while actions and broadcasts take each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.almedor.mer_owolk.PlaylistManager.extra.";
    private static final List<Class<? extends Service>> MANAGERS = Arrays.asList(
            Audio502423_PlaylistManager.class, Audio502424_PlaylistManager.class);
    private Host host;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /**
     * Actions are built as prefix + "action." + name and broadcasts as prefix + "broadcast." +
     * name.
     */
    private static String prefix(Class<?> m) {
        return m == Audio502423_PlaylistManager.class ? Audio502423_PlaylistManager.getPrefix()
                : Audio502424_PlaylistManager.getActionPrefix();
    }

    private static void setPlaylist(Class<?> m, Playlist p) {
        if (m == Audio502423_PlaylistManager.class) {
            Audio502423_PlaylistManager.setLoadedPlaylist(p);
        } else {
            Audio502424_PlaylistManager.setCurrentPlaylist(p);
        }
    }

    private static Playlist playlist(Class<?> m) {
        return m == Audio502423_PlaylistManager.class ? Audio502423_PlaylistManager.getLoadedPlaylist()
                : Audio502424_PlaylistManager.getCurrentPlaylist();
    }

    private void listen(Class<?> m) {
        final IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix(m) + "broadcast." + b);
        }
        // DEFAULT is listed so broadcasts carrying that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * A null file name, as CANCEL passes, is put as a null extra.
     */
    private Intent intent(Class<?> m, String action, String file) {
        return new Intent(prefix(m) + "action." + action, null, host.app, m)
                .putExtra(EXTRA + "FILENAME", file);
    }

    /**
     * SAVE_AFTER_EXPANDING makes an expand also save to list.json, so a PLAYLIST_SAVED broadcast
     * follows the PLAYLIST_EXPANDED one.
     */
    private Intent expand(Class<?> m) {
        return intent(m, "EXPAND", "list.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio502423_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio502423_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio502423_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio502423_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Starts the intents, lets the manager work and lists its broadcasts, each as its name, the
     * status it carries and its playlist id.
     */
    private List<String> send(Intent... intents) {
        // Clearing first keeps only broadcasts caused by this call; with no intents it just runs
        // whatever is already queued, as the cancel test needs.
        received.clear();
        for (Intent i : intents) {
            host.app.startService(i);
        }
        host.run();
        final List<String> names = new ArrayList<>();
        for (Intent i : received) {
            // A broadcast without status gives e.g. "PLAYLIST_LOADED null p1".
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)
                    + " " + i.getStringExtra(EXTRA + "STATUS") + " " + i.getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
        return names;
    }

    private static Playlist twoTracks() {
        // A two-track playlist with id p1, built without a context.
        return new Playlist.PlaylistExpander("p1", "Name").expand(new String[]{"a.wav", "b.wav"},
                new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"", ""}).toPlaylist();
    }

    private void setSavedTime(String file, long millis) throws Exception {
        final File f = new File(host.app.getFilesDir(), file);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Rewrites only the "saved" time in the stored JSON, so a load's age check can be
            // tried without waiting.
            out.write(json.put("saved", millis).toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void saveThenLoadFreshStaleAndMissingFiles() throws Exception {
        for (Class<? extends Service> m : MANAGERS) {
            listen(m);
            final Playlist saved = twoTracks();
            setPlaylist(m, saved);
            assertEquals(Arrays.asList("PLAYLIST_SAVED null null"), send(intent(m, "SAVE", "list.json")));

            setPlaylist(m, null);
            // Loading yields a new object, not the saved one, that matches it by id and tracks.
            assertEquals(Arrays.asList("PLAYLIST_LOADED null p1"), send(intent(m, "LOAD", "list.json")));
            assertNotSame(saved, playlist(m));
            assertTrue(playlist(m).matches(saved) && playlist(m).sameTracksAs(saved));

            final long now = System.currentTimeMillis();
            // Saved two days ago: the load is refused as STALE.
            setSavedTime("list.json", now - 2 * 86400000L);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE null"), send(intent(m, "LOAD", "list.json")));
            // A saved time an hour in the future is also STALE.
            setSavedTime("list.json", now + 3600000L);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE null"), send(intent(m, "LOAD", "list.json")));
            // With MAX_AGE_MILLISECS 0 the same future-dated file loads, so zero switches the age
            // check off.
            assertEquals(Arrays.asList("PLAYLIST_LOADED null p1"), send(intent(m, "LOAD", "list.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));

            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND null"), send(intent(m, "LOAD", "none.json")));
            try (FileOutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "list.json"))) {
                // A JSON file cut off mid-array fails as ERROR_LOADING, and the manager must not
                // stay marked as loading afterwards.
                out.write("{\"saved\": 1, \"tracks\": [".getBytes("UTF-8"));
            }
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING null"), send(intent(m, "LOAD", "list.json")));
            assertFalse(m == Audio502423_PlaylistManager.class ? Audio502423_PlaylistManager.isLoading(host.app)
                    : Audio502424_PlaylistManager.isLoadingOrExpanding(host.app));
            // An empty file name gives an ERROR broadcast, not PLAYLIST_NOT_LOADED.
            assertEquals(Arrays.asList("ERROR ERROR_LOADING null"), send(intent(m, "LOAD", "")));
            setPlaylist(m, null);
            // Saving with no playlist set fails as ERROR_SAVING.
            assertEquals(Arrays.asList("ERROR ERROR_SAVING null"), send(intent(m, "SAVE", "list.json")));
            // Cleared so the next manager's run starts with no leftover broadcasts.
            received.clear();
        }
    }

    @Test
    public void expandResolvesTheBundledPlaylistFileAndSaves() {
        for (Class<? extends Service> m : MANAGERS) {
            listen(m);
            setPlaylist(m, twoTracks());
            // The two given tracks are replaced by the four from the bundled arrays, the list file
            // being resolved into Dawn and Dusk.
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED null p1", "PLAYLIST_SAVED null null"), send(expand(m)));
            assertEquals(4, playlist(m).size());
            assertEquals("Dawn", playlist(m).itemAt(2).title);
            // delete succeeds only if the save really wrote list.json, and removing it leaves the
            // next manager's run without that file.
            assertTrue(new File(host.app.getFilesDir(), "list.json").delete());
            // A PLAY that finds no playlist in the player plays from the expansion.
            host.service(AudioService.class).setPlaylist(null);
            host.app.startService(new Intent("com.almedor.mer_owolk.audio.action.PLAY", null, host.app,
                    AudioService.class).putExtra("com.almedor.mer_owolk.extra.TRACK_INDEX", 2)
                    .putExtra("com.almedor.mer_owolk.extra.PLAYLIST_ID", "p1"));
            host.run();
            // The player had no playlist, yet plays Dawn for id p1, taking the expanded playlist.
            assertEquals("Dawn", host.service(AudioService.class).getTitle());

            setPlaylist(m, null);
            // Expanding with no playlist set fails as ERROR_EXPANDING.
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING null"), send(expand(m)));
            received.clear();
        }
    }

    @Test
    public void cancelStopsTheQueuedLoadAndExpand() {
        for (Class<? extends Service> m : MANAGERS) {
            listen(m);
            setPlaylist(m, twoTracks());
            host.app.startService(intent(m, "LOAD", "list.json"));
            host.app.startService(expand(m));
            // CANCEL is handed to the service directly, so it is handled before the LOAD and
            // EXPAND that are still waiting in the started queue; 1000 is just a start id well
            // above Host's counter.
            host.service(m).onStartCommand(intent(m, "CANCEL", null), 0, 1000);
            // send() with no intents then delivers the queued pair, and each reports that it was
            // cancelled.
            assertEquals(Arrays.asList("ERROR CANCELLED_LOADING null", "ERROR CANCELLED_EXPANDING p1"), send());
            received.clear();
        }
    }
}
