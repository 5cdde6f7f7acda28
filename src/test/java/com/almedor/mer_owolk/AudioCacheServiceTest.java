/*
 * Exercises AudioCacheService against a com.sun HttpServer on a free loopback port, with a
 * receiver that collects the cache's DOWNLOADED, DELETED, ERROR and LOADED broadcasts into a list.
 * The server serves the same 100000 test bytes as audio at /track.mp3, as HTML at /page, and at
 * /slow.mp3 sends 1000 bytes then blocks on a latch until the test releases it. setUp resets the
 * held maps for the three file names, makes the service through a Host, selects the shared file
 * and clears the broadcasts this caused, so each test sees only its own. tearDown unregisters the
 * receiver, destroys the service and stops the server.
 */
package com.almedor.mer_owolk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The download cache as the screen and intents drive AudioCacheService, against files served on
 * the loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The shared cache file name, and the screen's older file that mergeCache folds into it.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String OLD = "Audio502423_cache.dat";
    private static final String BROADCAST = "com.almedor.mer_owolk.AudioCache.broadcast.";
    private static final String SAVE = "com.almedor.mer_owolk.AudioCache.action.SAVE_CACHE";
    private static final String FILENAME = "com.almedor.mer_owolk.extra.FILENAME";
    /**
     * Filled in setUp with (byte) (i * 31), which wraps past 127, e.g. i = 9 gives 279 - 256 = 23,
     * so a copy that drops or shifts bytes fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * requested opens once the slow reply has flushed its first 1000 bytes; release lets it send
     * the rest, so a cancel can land mid-download.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written by the server's thread in reply and read by the test thread, hence volatile.
     */
    private volatile String accept;
    private Host host;
    private HttpServer server;
    private AudioCacheService cache;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; ++i) {
            AUDIO[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> reply(ex, "audio/mpeg", AUDIO));
        server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", AUDIO));
        // Announces the full length but holds back all but 1000 bytes for up to 5 seconds; a
        // client that hangs up makes the rest fail, which is ignored.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = ex.getResponseBody();
            out.write(AUDIO, 0, 1000);
            out.flush();
            requested.countDown();
            try {
                release.await(5, SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException | IOException e) {
                // the client has gone
            }
            ex.close();
        });
        server.start();
        // Each file name used here is reset to null in the static cache before a new service is
        // made, so none starts with entries held from before.
        for (String name : new String[]{SHARED, OLD, "b.dat"}) {
            AudioCacheService.putCache(name, null);
        }
        host = new Host();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        // Selecting SHARED and running the host happen before broadcasts are cleared, so the
        // LOADED or ERROR this causes is not seen by the tests.
        cache.selectFile(SHARED);
        host.run();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // the broadcast manager outlives the test; its receivers must not
        cache.onDestroy();
        server.stop(0);
    }

    private void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        accept = ex.getRequestHeaders().getFirst("Accept");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * First collected broadcast with that action suffix, or null when none came.
     */
    private Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void downloadAndPlayStoresTheTrackAndSendsTheAutoplayIntent() throws Exception {
        String uri = url("/track.mp3");
        Intent play = new Intent("com.almedor.mer_owolk.audio.action.PLAY", null, host.app, AudioService.class);
        // The PendingIntent wraps a PLAY start for AudioService, which must be what starts once
        // the download finishes.
        assertTrue(cache.download(uri, false, true, PendingIntent.getService(host.app, 1, play, 0)));
        // The downloader and then the main looper run once, so what the app starts is left to see.
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(play.getAction(), shadowOf(host.app).getNextStartedService().getAction());
        host.run();

        assertEquals("audio/*", accept);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        AudioCacheMap shared = AudioCacheService.findCache(SHARED);
        assertTrue(shared.isCached(uri));
        // The stored file must hold exactly the served bytes, the DOWNLOADED broadcast must name
        // its path, and no .part file may remain.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(shared.getPath(uri)).toPath()));
        assertEquals(shared.getPath(uri), broadcast("DOWNLOADED").getStringExtra("com.almedor.mer_owolk.extra.TO_PATH"));
        assertFalse(new File(shared.getPath(uri) + ".part").exists());

        // nothing to fetch: the service leaves the foreground again
        assertTrue(cache.download(uri, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aReplyOfAnUnacceptableTypeOrAnHttpErrorIsAnError() {
        // /page fails by its text/html type and /missing.mp3 by the 404 HttpServer sends for a
        // path with no context; both leave ERROR, no file and an ERROR broadcast naming the file.
        for (String path : new String[]{"/page", "/missing.mp3"}) {
            String uri = url(path);
            broadcasts.clear();
            cache.startDownload(uri);
            host.run();
            assertEquals(path, CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertNotNull(broadcast("ERROR").getStringExtra("com.almedor.mer_owolk.extra.FILE"));
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        cache.startDownload(uri);
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Waits until the first 1000 bytes have been flushed before cancelling, so the cancel
        // meets a running transfer.
        assertTrue(requested.await(5, SECONDS));
        cache.cancelDownload(uri);
        // The cancel request is handed to the same downloader as start id 2 before the server is
        // released.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        release.countDown();
        host.run();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
        // CANCELLED, not cached, and the cache directory is empty, so the partial file went too.
        assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheFileAndTheMark() {
        String uri = url("/track.mp3");
        // Deleting a uri that was never downloaded returns false.
        assertFalse(cache.deleteCachedFile(uri));
        cache.startDownload(uri);
        host.run();
        String path = cache.getFilePath(uri);

        assertTrue(cache.deleteCachedFile(uri));
        host.run();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        // After a delete the item returns to READY, and the DELETED broadcast carries both the uri
        // and the former path.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        Intent deleted = broadcast("DELETED");
        assertEquals(uri, deleted.getStringExtra("com.almedor.mer_owolk.extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra("com.almedor.mer_owolk.extra.TO_PATH"));
    }

    @Test
    public void aSelectedFileIsSavedAndLoadedBack() throws Exception {
        String uri = url("/track.mp3");
        cache.startDownload(uri);
        host.run();
        String path = cache.getFilePath(uri);
        // Selecting b.dat swaps the held entries, so the shared file's uri is absent.
        cache.selectFile("b.dat");
        host.run();
        assertFalse(cache.hasItem(uri));

        // Nulling the held SHARED map makes the next selection load it again, giving a LOADED
        // broadcast and the same state and path.
        AudioCacheService.putCache(SHARED, null);
        broadcasts.clear();
        cache.selectFile(SHARED);
        host.run();
        assertEquals(SHARED, broadcast("LOADED").getStringExtra(FILENAME));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(path, cache.getFilePath(uri));

        // saving another file writes that file's own entries
        cache.onStartCommand(new Intent(SAVE).putExtra(FILENAME, "b.dat"), 0, 1);
        host.run();
        // The SAVE naming b.dat wrote b.dat's own entries, which still lack the uri.
        assertFalse(AudioCacheService.findCache("b.dat").hasItem(uri));
        // a change made while a save runs is still unsaved after it
        cache.onStartCommand(new Intent(SAVE), 0, 2);
        Thread.sleep(2);
        cache.setStatus(uri, CacheItem.CacheState.READY);
        host.run();
        // READY was set after the unnamed SAVE started, so a save asked for only if changed still
        // starts AudioCacheSaver.
        cache.onStartCommand(new Intent(SAVE).putExtra("com.almedor.mer_owolk.extra.ONLY_IF_CHANGED", true), 0, 3);
        assertEquals(AudioCacheSaver.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        host.run();

        // a file that ends early is reported, and the selection still works
        try (FileOutputStream out = host.app.openFileOutput("b.dat", Context.MODE_PRIVATE)) {
            out.write(new byte[]{0, 0, 0, 2});
        }
        AudioCacheService.putCache("b.dat", null);
        broadcasts.clear();
        cache.selectFile("b.dat");
        host.run();
        assertNotNull(broadcast("ERROR"));
        assertNull(broadcast("LOADED"));
        assertFalse(cache.hasItem(uri));
    }

    @Test
    public void byIntentsAloneTheCacheIsSavedUnderTheGivenName() throws Exception {
        // a service in which no file was ever selected
        cache.onDestroy();
        // A service from a new Host replaces the destroyed one, so no selectFile precedes the
        // intents.
        host = new Host();
        cache = host.service(AudioCacheService.class);
        String uri = url("/track.mp3");
        String action = "com.almedor.mer_owolk.AudioCache.action.";
        String fromUri = "com.almedor.mer_owolk.extra.FROM_URI";
        // START, DOWNLOAD, SAVE under intents.dat, DELETE, then LOAD_CACHE of intents.dat: the
        // file read back still lists the uri cached, as it was when saved before the delete.
        cache.onStartCommand(new Intent(action + "START"), 0, 1);
        cache.onStartCommand(new Intent(action + "DOWNLOAD").putExtra(fromUri, uri), 0, 2);
        host.run();
        cache.onStartCommand(new Intent(SAVE).putExtra(FILENAME, "intents.dat"), 0, 3);
        host.run();
        cache.onStartCommand(new Intent(action + "DELETE").putExtra(fromUri, uri), 0, 4);
        host.run();
        cache.onStartCommand(new Intent(action + "LOAD_CACHE").putExtra(FILENAME, "intents.dat"), 0, 5);
        host.run();
        assertTrue(AudioCacheService.findCache("intents.dat").isCached(uri));
    }

    @Test
    public void whatIsHeldBeforeTheFirstSelectionIsKept() {
        // Built straight from Robolectric with no selection; a QUEUED status set then must survive
        // the first selectFile.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = url("/track.mp3");
        fresh.setStatus(uri, CacheItem.CacheState.QUEUED);
        fresh.selectFile("b.dat");
        host.run();
        assertEquals(CacheItem.CacheState.QUEUED, fresh.getItem(uri).state);
        fresh.onDestroy();
    }

    @Test
    public void theScreensOldCacheFileIsMergedIntoTheSharedOne() {
        String a = url("/track.mp3?a");
        String b = url("/track.mp3?b");
        cache.selectFile(OLD);
        // Both a and b are downloaded while OLD is selected, and b's path is kept to check later
        // that it was removed.
        cache.startDownload(a);
        cache.startDownload(b);
        host.run();
        String oldB = cache.getFilePath(b);
        cache.selectFile(SHARED);
        host.run();
        AudioCacheService.putCache(OLD, null);
        // the shared file has b downloaded to a file of its own, which wins over the old one
        cache.cacheMap.setFileName(b, "b-shared");
        // b is marked downloaded in SHARED under b-shared, so the merge meets a uri that both
        // files hold.
        cache.cacheMap.setDownloaded(b, true);

        // The merge adds a with a file that exists, keeps b-shared for b, deletes OLD's copy of b
        // and the OLD file, and leaves SHARED's map the same instance.
        cache.mergeCache(OLD);
        host.run();
        assertTrue(cache.isCached(a));
        assertTrue(new File(cache.getFilePath(a)).exists());
        assertTrue(cache.getFilePath(b).endsWith("/b-shared"));
        assertFalse(new File(oldB).exists());
        assertFalse(host.app.getFileStreamPath(OLD).exists());
        assertSame(cache.cacheMap, AudioCacheService.findCache(SHARED));
        // With the OLD file gone, a second merge starts no service.
        cache.mergeCache(OLD);
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = url("/track.mp3");
        cache.startDownload(uri);
        // The download request is taken before b.dat is selected, then replayed; the DOWNLOADED
        // broadcast comes but b.dat gains no entry, and reselecting SHARED shows the uri cached
        // with the served bytes.
        Intent request = shadowOf(host.app).getNextStartedService();
        cache.selectFile("b.dat");
        host.run();
        host.app.startService(request);
        host.run();

        assertFalse(cache.hasItem(uri));
        assertNotNull(broadcast("DOWNLOADED"));
        AudioCacheService.putCache(SHARED, null);
        cache.selectFile(SHARED);
        host.run();
        assertTrue(cache.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
    }
}
