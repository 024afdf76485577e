package com.telrevel.nabil7;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, uri to CacheItem, with their files in a folder of the app's cache.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String location, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    CacheManager.StatusListener statusListener;

    // The saver and updater threads read and write maps the main thread is changing.
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry for the uri, added READY with no file when missing.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            CacheItem old = items.putIfAbsent(uri, item);
            if (old != null)
                item = old;
        }
        return item;
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        CacheManager.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public String getPath(String uri) {
        return getItem(uri).path;
    }

    /**
     * Android sets java.io.tmpdir to the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A name made from the uri alone, so the same uri always gets the same file.
     */
    public String createFilename(String uri) {
        return new File(getDirectory(), UUID.nameUUIDFromBytes(uri.getBytes()).toString()).getPath();
    }

    public void setFilename(String uri, String path) {
        item(uri).path = path;
    }

    /**
     * Adds the other map's entries for uris this map lacks.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            items.putIfAbsent(entry.getKey(), entry.getValue());
    }

    /**
     * Writes each entry's uri, path and downloaded flag to the named file of app storage; statuses
     * and progress are not kept.
     */
    void save(Context context, String filename) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().downloaded);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map that save wrote, its entries READY, with no listeners; FileNotFoundException when
     * there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int n = in.readInt(); n > 0; n--) {
                String uri = in.readUTF();
                map.setFilename(uri, in.readUTF());
                map.setDownloaded(uri, in.readBoolean());
            }
        } finally {
            in.close();
        }
        return map;
    }
}
