package com.almedor.mer_owolk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file, keyed by a track's uri.
 * <p>The screen, the service and the loader, saver and updater threads all use a map, so every
 * access holds its lock; the listener and the callback are called outside it.</p>
 */
public class AudioCacheMap {
    /**
     * Told whether a file that the map deleted is gone.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * A map that is no cache file's; AudioCacheService replaces it before using one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    public AudioCacheApi.StatusListener statusListener;
    public DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry itself, or a new empty one for a key the map does not have.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Adds the key if it is missing. Only a state that differs from the entry's is reported.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        report(key, state);
    }

    /**
     * Marks the key's file as downloaded or not, adding the key if it is missing. A change is
     * reported with the entry's state, so that the service takes the map as changed.
     */
    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.pinned == downloaded) {
                return;
            }
            item.pinned = downloaded;
            state = item.state;
        }
        report(key, state);
    }

    /**
     * Keeps where playback of a track was left; keys the map does not have are ignored.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /**
     * The absolute path of the key's file, or "" when it has none. A string that is no key is
     * taken as a file name, as the screen resolves an entry's filePath through this.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.filePath : key;
        if ((name == null) || (name.length() == 0)) {
            return "";
        }
        File file = new File(name);
        return file.isAbsolute() ? name : new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Downloaded tracks live in the app's private storage.
     */
    public String getDirectory() {
        return new File(App.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * The same key always gets the same name: the hex MD5 of the key.
     */
    public String makeFileName(String key) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * fileName is a name in the directory or an absolute path.
     */
    public synchronized void setFileName(String key, String fileName) {
        itemFor(key).filePath = fileName;
    }

    /**
     * Takes in the other map's entries. The other map's entry wins a key both have, unless only
     * this map's is downloaded; a downloaded file that the winner does not use is deleted.
     * Statuses are not reported.
     */
    public void merge(AudioCacheMap other) {
        List<String[]> dropped = new ArrayList<>();
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                String key = entry.getKey();
                CacheItem mine = items.get(key);
                CacheItem their = entry.getValue();
                if ((mine == null) || !mine.pinned) {
                    items.put(key, their);
                } else if (their.pinned) {
                    String path = getPath(key);
                    items.put(key, their);
                    if (!path.equals(getPath(key))) {
                        dropped.add(new String[]{key, path});
                    }
                }
            }
        }
        for (final String[] file : dropped) {
            if (new File(file[1]).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        DeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onDeleteResult(file[0], file[1], result);
                        }
                    }
                }).execute(file[1]);
            }
        }
    }

    /**
     * Writes the entries in the form that read takes back.
     */
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.state.name());
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * A map of the entries that write wrote, with no listener and no callback. A state name that
     * CacheState lacks throws IllegalArgumentException.
     */
    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = in.readInt(); i > 0; --i) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.pinned = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            String filePath = in.readUTF();
            item.filePath = filePath.length() > 0 ? filePath : null;
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void report(String key, CacheItem.CacheState state) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
