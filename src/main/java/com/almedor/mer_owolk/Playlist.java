/*
 * Keeps a screen's tracks and a cursor, current, that advance and previous move through a play
 * order: list order, or a shuffled list of indices that is rebuilt when its size stops matching
 * the track count. PlaylistExpander builds a Playlist from resource arrays on the calling thread,
 * replacing each M3U or PLS entry with the tracks read from the assets or from its URL. Its int
 * state moves from pending to running to done or failed, and cancel can stop it between entries.
 * PlaylistLoader saves a playlist's fields, cursor and tracks as JSON in an app-private file.
 * createPlaylist rebuilds a playlist from the JSON that a successful readFile parsed, so readFile
 * must come first.
 */
package com.almedor.mer_owolk;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen and a cursor on them. The cursor moves in play order, which is the
 * list's order, or a shuffled one while the order is SHUFFLE.
 */
public class Playlist {
    /**
     * SEQUENTIAL walks the tracks in list order; SHUFFLE walks the shuffled index list.
     */
    public enum Order { SEQUENTIAL, SHUFFLE }

    /**
     * OFF stops after the last track. ONE_TRACK replays the current track only when a track
     * completes. ALL_TRACKS wraps around in both directions.
     */
    public enum Repeat { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Source { AUTOMATIC }

    /**
     * MANUAL is a move asked for by the user; COMPLETION is the end of a track.
     */
    public enum Trigger { MANUAL, COMPLETION }

    /**
     * One generator is shared by all shuffles.
     */
    private static final Random RANDOM = new Random();

    public String id, name, description, language, category, copyright, folder;
    public Order order = Order.SEQUENTIAL;
    public Repeat repeat = Repeat.OFF;
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;
    /**
     * The constructor keeps the list it is given rather than copying it; build hands it a fresh
     * copy.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of track indices, made by shuffle or lazily by playOrder; null until it is
     * first needed.
     */
    private List<Integer> shuffled;
    /**
     * -1 means no current track; setCurrentIndex only stores -1 or a valid index.
     */
    private int current = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when any track of the arrays is a playlist file, which expanding resolves into the
     * tracks it lists.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesResId);
        final String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; ++i) {
            // The types array may be shorter than files; a missing type is passed as null, so only
            // the file's extension decides.
            if (isPlaylistFile(files[i], i < types.length ? types[i] : null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A bundled file's path in the assets: relative to the playlist's folder, if it has one.
     */
    static String assetPath(String folder, String file) {
        // For example folder "audio" and file "a.mp3" give "audio/a.mp3"; a null or empty folder
        // leaves the file name unchanged.
        return folder != null && folder.length() > 0 ? folder + "/" + file : file;
    }

    /**
     * Reads a stream whole as UTF-8 text and closes it.
     */
    static String readText(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end keeps a multi-byte character intact when it is split across
            // two buffer reads.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read throws, so callers must not use it afterwards.
            in.close();
        }
    }

    static boolean isPlaylistFile(String file, String type) {
        // Both checks ignore case, and a null type or file counts as empty. For example "List.M3U"
        // with a null type is "list.m3u", which is a playlist file.
        final String t = type == null ? "" : type.toLowerCase();
        final String f = file == null ? "" : file.toLowerCase();
        return t.endsWith("mpegurl") || t.equals("audio/x-scpls")
                || f.endsWith(".m3u") || f.endsWith(".m3u8") || f.endsWith(".pls");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        // An index out of range gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String linkAt(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * Returns the first track that isSameAs the item, so with duplicates the earliest wins; -1
     * when none does.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            if (AudioItem.equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public int currentIndex() {
        return current;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while no track is current.
        return index != -1 && index == current;
    }

    public void setCurrentIndex(int index) {
        // An invalid index clears the cursor instead of leaving it where it was.
        current = isValidIndex(index) ? index : -1;
    }

    public AudioItem currentItem() {
        return itemAt(current);
    }

    /**
     * Makes a new play order. The current track comes first, so the others all follow it.
     */
    public void shuffle() {
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            // The current track is left out here, so it is not shuffled and cannot appear twice.
            // With -1 no index is skipped and nothing is put in front.
            if (i != current) {
                order.add(i);
            }
        }
        Collections.shuffle(order, RANDOM);
        if (isValidIndex(current)) {
            // For example, 4 tracks with current 2: [0,1,3] might shuffle to [3,0,1] and become
            // [2,3,0,1].
            order.add(0, current);
        }
        shuffled = order;
    }

    private List<Integer> playOrder() {
        if (order == Order.SHUFFLE) {
            // A changed track count forces a new permutation; a list of the same size keeps the
            // old one.
            if (shuffled == null || shuffled.size() != items.size()) {
                shuffle();
            }
            return shuffled;
        }
        // Sequential order is an identity list built fresh on each call.
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 past the last track when
     * nothing repeats. The end of a track repeats it under ONE_TRACK; a manual move goes on.
     */
    public int advance(Trigger trigger) {
        // With no tracks the cursor is left as it is.
        if (items.isEmpty()) {
            return -1;
        }
        // Only a completion honours ONE_TRACK. A manual move goes on to the next track and wraps
        // only under ALL_TRACKS.
        if (trigger != Trigger.MANUAL && repeat == Repeat.ONE_TRACK && isValidIndex(current)) {
            return current;
        }
        final List<Integer> order = playOrder();
        // With no current track, indexOf gives -1, so the move starts at the first track in play
        // order. For example, with order [2,3,0,1] and current 0, position 3 makes current 1. From
        // 1, position 4 reaches the end.
        int position = order.indexOf(current) + 1;
        if (position >= order.size()) {
            if (repeat != Repeat.ALL_TRACKS) {
                // Past the end the cursor stays on the last track, while -1 tells the caller that
                // playback stops.
                return -1;
            }
            position = 0;
        }
        current = order.get(position);
        return current;
    }

    /**
     * Moves to the track before the current one in play order and returns its index. The first
     * track goes round to the last under ALL_TRACKS and stays otherwise.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        final List<Integer> order = playOrder();
        // With no current track this is -2, which falls into the branch below.
        int position = order.indexOf(current) - 1;
        if (position < 0) {
            // For example, with three tracks in sequence and current 0, ALL_TRACKS moves to 2 and
            // any other repeat stays on 0. With no current track the first track in play order is
            // chosen, even under ALL_TRACKS.
            position = repeat == Repeat.ALL_TRACKS && isValidIndex(current) ? order.size() - 1 : 0;
        }
        current = order.get(position);
        return current;
    }

    /**
     * The same playlist: the same id, whatever copy of it this is.
     */
    public boolean matches(Playlist other) {
        // Two different instances with null ids never match.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /**
     * Needs the same length and the same uris in the same order; titles and other fields are
     * ignored.
     */
    public boolean sameTracksAs(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            if (!AudioItem.equal(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This very instance.
     */
    public boolean isSame(Object other) {
        return other == this;
    }

    /**
     * Builds a playlist from the resource arrays of a screen. Entries that are playlist files are
     * replaced by the tracks that they list.
     */
    public static class PlaylistExpander {
        public String key, id, name, description, language, category, copyright;
        /**
         * Relative file names are looked up under this asset folder, and build copies it into the
         * playlist.
         */
        public String folder = "audio";
        public Source source = Source.AUTOMATIC;
        public Order order = Order.SEQUENTIAL;
        public Repeat repeat = Repeat.OFF;
        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that cancel, called from another thread, is seen by the expand loop.
         */
        private volatile int state; // 0 pending, 1 running, 2 done, 3 cancelled, 4 failed

        public PlaylistExpander(Context context) {
            // Keeping the application context means the expander holds no reference to the
            // activity it was given.
            this.context = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.context = App.getContext();
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            // The four arrays are read from the given context, and the expansion runs at once on
            // the calling thread.
            final Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // An expander cancelled before it starts adds nothing.
            if (state == 3) {
                return this;
            }
            state = 1;
            // Clearing lets a second expand replace the earlier results instead of adding to them.
            items.clear();
            // The state is checked before each entry, so a cancel stops between entries and keeps
            // the tracks already added.
            for (int i = 0; i < files.length && state != 3; ++i) {
                // A missing title falls back to the file name, and a missing description or type
                // becomes empty.
                final String title = i < titles.length ? titles[i] : files[i];
                final String text = i < descriptions.length ? descriptions[i] : "";
                final String type = i < types.length ? types[i] : "";
                // A playlist-file entry's own title is not used; each track it lists takes the
                // entry's description.
                if (isPlaylistFile(files[i], type)) {
                    try {
                        for (AudioItem track : parse(read(files[i]), text)) {
                            // The entries of a remote list are named relative to the list.
                            if (files[i].contains("://") && track.isAsset()) {
                                // URL resolution replaces the list's last path segment, so an
                                // entry a.mp3 in a list at …/x/list.m3u becomes …/x/a.mp3.
                                track.uri = new URL(new URL(files[i]), track.uri).toString();
                            }
                            items.add(track);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Any read or URL error marks the expansion failed and stops it, so build
                        // then returns null.
                        state = 4;
                        return this;
                    }
                    // The playlist file itself is never added as a track.
                    continue;
                }
                items.add(new AudioItem(files[i], title, text, type));
            }
            // A cancel that came during the loop keeps its state instead of being overwritten by
            // done.
            if (state != 3) {
                state = 2;
            }
            return this;
        }

        private String read(String file) throws IOException {
            // An entry containing "://" is fetched over the network; anything else is opened from
            // the assets under folder.
            return readText(file.contains("://") ? new URL(file).openStream()
                    : context.getAssets().open(assetPath(folder, file)));
        }

        /**
         * Reads an M3U or PLS list: each entry is a track, titled by its #EXTINF or TitleN line,
         * or by its file name.
         */
        static List<AudioItem> parse(String text, String description) throws IOException {
            final List<AudioItem> tracks = new ArrayList<>();
            final BufferedReader reader = new BufferedReader(new java.io.StringReader(text));
            String title = null;
            // An #EXTINF title is held for the next plain entry. FileN= lines add a track named
            // after its file, and TitleN= renames the latest track without checking N. [section]
            // lines, # comments and other key=value lines such as NumberOfEntries=2 or Length1=-1
            // are skipped.
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // Without a comma there is no title, and the file name is used instead.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.matches("(?i)File\\d+=.*")) {
                    // The FileN text after the first '=' becomes the uri, trimmed.
                    tracks.add(track(line.substring(line.indexOf('=') + 1).trim(), null, description));
                } else if (line.matches("(?i)Title\\d+=.*") && !tracks.isEmpty()) {
                    tracks.get(tracks.size() - 1).title = line.substring(line.indexOf('=') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                        && !line.matches("[A-Za-z]+\\d*=.*")) {
                    // For example "#EXTINF:123,Song" followed by "song.mp3" gives a track
                    // "song.mp3" titled "Song".
                    tracks.add(track(line, title, description));
                    // Clearing the title makes an #EXTINF apply only to the entry right after it.
                    title = null;
                }
            }
            return tracks;
        }

        private static AudioItem track(String uri, String title, String description) {
            if (title == null || title.length() == 0) {
                // For example "dir/a.mp3" is titled "a.mp3"; a uri without a slash is used whole.
                title = uri.substring(uri.lastIndexOf('/') + 1);
            }
            return new AudioItem(uri, title, description, "");
        }

        /**
         * Null when a playlist file could not be read.
         */
        public Playlist build() {
            // Only a failure gives null. A cancelled or pending expander still builds, with
            // whatever tracks it holds.
            if (state == 4) {
                return null;
            }
            // The copy keeps a later expand from changing a playlist already built.
            final Playlist p = new Playlist(new ArrayList<>(items));
            p.id = id;
            p.name = name;
            p.description = description;
            p.language = language;
            p.category = category;
            p.copyright = copyright;
            p.folder = folder;
            p.order = order;
            p.repeat = repeat;
            return p;
        }

        public Playlist toPlaylist() {
            return build();
        }

        public boolean isPending() {
            return state == 0;
        }

        public boolean isRunning() {
            return state == 1;
        }

        public void cancel() {
            state = 3;
        }

        public boolean isCancelled() {
            return state == 3;
        }
    }

    /**
     * Writes a playlist to an app-private JSON file and reads it back.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so that another thread can set CANCELLED, which readFile checks
         * between lines.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Taken from the "saved" stamp when readFile succeeds.
         */
        public long savedTimeMillis;
        private Playlist playlist;
        /**
         * Parsed by readFile and read by createPlaylist; null until a read succeeds.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Needs a loader made with a playlist to write.
         */
        public void writeFile(Context context, String name) throws IOException {
            state = LoaderState.RUNNING;
            try {
                final JSONObject o = new JSONObject();
                o.put("saved", System.currentTimeMillis());
                // org.json's put removes a key whose value is null, so null fields are simply
                // absent and string() reads them back as null.
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("description", playlist.description);
                o.put("language", playlist.language);
                o.put("category", playlist.category);
                o.put("copyright", playlist.copyright);
                o.put("folder", playlist.folder);
                o.put("order", playlist.order.name());
                o.put("repeat", playlist.repeat.name());
                // The cursor is saved too; createPlaylist restores it through setCurrentIndex.
                o.put("current", playlist.current);
                final JSONArray tracks = new JSONArray();
                for (AudioItem i : playlist.items) {
                    tracks.put(new JSONObject().put("uri", i.uri).put("title", i.title)
                            .put("description", i.description).put("type", i.type)
                            .put("artist", i.artist).put("album", i.album).put("year", i.year));
                }
                o.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                final OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * A missing file throws FileNotFoundException; one that is not a saved playlist fails with
         * an IOException.
         */
        public void readFile(Context context, String name) throws IOException {
            // A cancelled loader reads nothing and does not throw.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            final InputStream in;
            try {
                in = context.openFileInput(name);
            } catch (FileNotFoundException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            final StringBuilder text = new StringBuilder();
            try {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // Lines are joined with no separator, which the JSON parser accepts because line
                // breaks are only whitespace between tokens. The loop also stops when the state
                // becomes CANCELLED.
                for (String line; (line = reader.readLine()) != null && state != LoaderState.CANCELLED; ) {
                    text.append(line);
                }
            } finally {
                in.close();
            }
            // A cancel during the read leaves json unset and returns quietly.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // getLong throws when "saved" is missing, so valid JSON without it still fails as
                // not a saved playlist.
                savedTimeMillis = json.getLong("saved");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist createPlaylist(Context context) {
            final List<AudioItem> tracks = new ArrayList<>();
            final JSONArray a = json.optJSONArray("tracks");
            // A file without a tracks array gives an empty playlist.
            for (int i = 0; a != null && i < a.length(); ++i) {
                final JSONObject t = a.optJSONObject(i);
                final AudioItem item = new AudioItem(string(t, "uri"), string(t, "title"),
                        string(t, "description"), string(t, "type"));
                item.artist = string(t, "artist");
                item.album = string(t, "album");
                item.year = string(t, "year");
                tracks.add(item);
            }
            final Playlist p = new Playlist(tracks);
            p.id = string(json, "id");
            p.name = string(json, "name");
            p.description = string(json, "description");
            p.language = string(json, "language");
            p.category = string(json, "category");
            p.copyright = string(json, "copyright");
            p.folder = string(json, "folder");
            // A name that is not one of the enum's constants throws IllegalArgumentException.
            p.order = Order.valueOf(json.optString("order", Order.SEQUENTIAL.name()));
            p.repeat = Repeat.valueOf(json.optString("repeat", Repeat.OFF.name()));
            // An index out of range for the loaded tracks leaves no current track.
            p.setCurrentIndex(json.optInt("current", -1));
            return p;
        }

        private static String string(JSONObject o, String key) {
            // A missing key or a JSON null gives null; any other value comes back as text through
            // optString.
            return o.isNull(key) ? null : o.optString(key);
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
