/*
 * Checks Playlist and AudioItem with the application context. Covered are how advance and previous
 * choose an index under each repeat mode and shuffle, how playlists compare by id and by tracks,
 * how expansion turns list files from the bundled arrays or on disk into tracks, that a playlist
 * written by PlaylistLoader reads back with its fields, and that items keep their kind through a
 * Parcel.
 */
package com.almedor.mer_owolk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist tracks(int n) {
        final List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < n; ++i) {
            items.add(new AudioItem("t" + i + ".wav", "T" + i, "", "audio/x-wav"));
        }
        // Tracks named t0.wav, t1.wav, ... with titles T0, T1, ...; no id is set.
        return new Playlist(items);
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        final Playlist p = tracks(3);
        // A fresh playlist starts before its first track, so the first completion gives index 0.
        assertEquals(0, p.advance(Playlist.Trigger.COMPLETION));
        assertEquals(1, p.advance(Playlist.Trigger.MANUAL));
        assertEquals(2, p.advance(Playlist.Trigger.COMPLETION));
        // With repeat OFF, advancing past the last index gives -1 and the current index stays 2,
        // so previous then gives 1.
        assertEquals(-1, p.advance(Playlist.Trigger.COMPLETION));
        assertEquals(1, p.previous());
        p.setCurrentIndex(0);
        // previous at index 0 stays at 0 without repeat.
        assertEquals(0, p.previous());

        p.repeat = Playlist.Repeat.ONE_TRACK;
        // ONE_TRACK repeats the current track on completion, but a manual advance still moves on.
        assertEquals(0, p.advance(Playlist.Trigger.COMPLETION));
        assertEquals(1, p.advance(Playlist.Trigger.MANUAL));

        p.repeat = Playlist.Repeat.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, p.advance(Playlist.Trigger.COMPLETION));
        // ALL_TRACKS wraps forward from 2 to 0 and backward from 0 to 2.
        assertEquals(2, p.previous());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        final Playlist p = tracks(6);
        p.setCurrentIndex(3);
        p.order = Playlist.Order.SHUFFLE;
        // The current track, 3, counts as already played in the shuffled order.
        p.shuffle();
        final List<Integer> played = new ArrayList<>();
        for (int i; (i = p.advance(Playlist.Trigger.COMPLETION)) != -1; ) {
            played.add(i);
        }
        assertEquals(5, played.size());
        assertEquals(5, new HashSet<>(played).size());
        // Six tracks less the current one: five indexes, each once, none of them 3.
        assertFalse(played.contains(3));
        // After the last shuffled track, previous steps back to the one played just before it.
        assertEquals((int) played.get(3), p.previous());
        p.repeat = Playlist.Repeat.ALL_TRACKS;
        p.setCurrentIndex(played.get(4));
        // With ALL_TRACKS, moving on from the last shuffled track wraps to 3, the start of the
        // shuffled order.
        assertEquals(3, p.advance(Playlist.Trigger.MANUAL));
    }

    @Test
    public void matchesTellsTheSamePlaylistByItsId() {
        final Playlist a = tracks(2), b = tracks(2), c = tracks(1);
        // Two playlists without ids never match each other, though each matches itself.
        assertFalse(a.matches(b));
        assertTrue(a.matches(a));
        a.id = "x";
        b.id = "x";
        c.id = "y";
        assertTrue(a.matches(b));
        assertFalse(a.matches(c));
        assertTrue(a.sameTracksAs(b));
        assertFalse(a.sameTracksAs(c));
        // Equal ids and equal tracks are still not isSame for two distinct playlists.
        assertFalse(a.isSame(b));
    }

    @Test
    public void expandingResolvesPlaylistFilesIntoTheirTracks() throws Exception {
        assertTrue(Playlist.isExpandable(context, R.array.Audio502423_track_types,
                R.array.Audio502423_track_files));
        final Playlist p = new Playlist.PlaylistExpander(context).withResources(context,
                R.array.Audio502423_track_files, R.array.Audio502423_track_titles,
                R.array.Audio502423_track_descriptions, R.array.Audio502423_track_types).build();
        // The bundled arrays expand to four tracks, the list file's entries taking indexes 2 and
        // 3.
        assertEquals(4, p.size());
        assertEquals("dawn.wav", p.linkAt(2));
        assertEquals("Dusk", p.itemAt(3).title);
        assertTrue(p.itemAt(3).isAsset());

        // Stream addresses keep their queries; PLS keys are no tracks; entries of a remote list
        // are named relative to it.
        final File list = new File(context.getCacheDir(), "r.m3u");
        try (FileOutputStream out = new FileOutputStream(list)) {
            // The #EXTM3U header, the PLS-style section and key lines are skipped, leaving two
            // entries.
            out.write("#EXTM3U\nhttp://h/live?id=3\n[x]\nVersion=2\nsub/a.mp3\n".getBytes("UTF-8"));
        }
        final String uri = "file://" + list.getAbsolutePath();
        final Playlist r = new Playlist.PlaylistExpander("id", "n").expand(new String[]{uri},
                new String[]{"R"}, new String[]{"d"}, new String[]{""}).toPlaylist();
        assertEquals(2, r.size());
        assertEquals("http://h/live?id=3", r.linkAt(0));
        // The relative entry is resolved against the list file's folder and given as a file URI.
        assertEquals(new File(context.getCacheDir(), "sub/a.mp3").toURI().toString(), r.linkAt(1));

        // A list file that cannot be found makes the whole expansion give null.
        assertNull(new Playlist.PlaylistExpander("id", "n").expand(new String[]{"a.wav", "gone.pls"},
                new String[]{"A", "G"}, new String[0], new String[0]).toPlaylist());
    }

    @Test
    public void aSavedPlaylistReadsBackTheSame() throws Exception {
        final Playlist p = tracks(3);
        p.id = "id";
        p.name = "Name";
        p.folder = "audio";
        p.itemAt(1).artist = "Artist";
        p.repeat = Playlist.Repeat.ALL_TRACKS;
        p.setCurrentIndex(1);
        new Playlist.PlaylistLoader(p).writeFile(context, "p.json");

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFile(context, "p.json");
        assertFalse(loader.hasFailed());
        final Playlist q = loader.createPlaylist(context);
        assertTrue(q.matches(p) && q.sameTracksAs(p));
        assertEquals("Name", q.name);
        assertEquals("audio", q.folder);
        // The description was never set, so it reads back as null.
        assertNull(q.description);
        assertEquals("Artist", q.itemAt(1).artist);
        assertEquals(Playlist.Repeat.ALL_TRACKS, q.repeat);
        assertEquals(1, q.currentIndex());

        try {
            new Playlist.PlaylistLoader().readFile(context, "none.json");
            throw new AssertionError("read a missing file");
        } catch (FileNotFoundException expected) {
        }
        // Creates an empty file, which must fail to read and mark the loader as failed.
        context.openFileOutput("bad.json", 0).close();
        final Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.readFile(context, "bad.json");
            throw new AssertionError("read an empty file");
        } catch (IOException expected) {
        }
        assertTrue(bad.hasFailed());
    }

    @Test
    public void anItemTellsItsKindAndTravelsInAParcel() {
        final AudioItem live = new AudioItem("https://h/s", "S", "d", "live");
        final AudioItem file = new AudioItem("https://h/f.mp3", "F", "d", "audio/mpeg");
        // Type "live" marks a stream that is not downloadable, while an https address with an
        // audio type is downloadable.
        assertTrue(live.hasLink() && !live.isDownloadable() && !live.isAsset());
        assertTrue(file.isDownloadable() && !file.stream.isLive());
        file.year = "2001";

        final Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(live, 0);
        parcel.writeParcelable(file, 0);
        // Rewinds so the two items are read back in the order they were written.
        parcel.setDataPosition(0);
        final AudioItem a = parcel.readParcelable(AudioItem.class.getClassLoader());
        final AudioItem b = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(a.stream.isLive() && a.isSameAs(live));
        assertEquals("2001", b.year);
        assertEquals("d", b.description);
    }
}
