package com.telrevel.nabil7;

// SKELETON: to be written (issue 4)
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String location, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    CacheManager.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setProgress(String uri, int progress) {
    }

    public void setDownloaded(String uri, boolean downloaded) {
    }

    public void setStatus(String uri, CacheItem.Status status) {
    }

    public CacheItem getItem(String uri) {
        return CacheItem.empty();
    }

    public boolean isCached(String uri) {
        return false;
    }

    public boolean contains(String uri) {
        return false;
    }

    public String getPath(String uri) {
        return "";
    }

    public String getDirectory() {
        return "";
    }

    public String createFilename(String uri) {
        return "";
    }

    public void setFilename(String uri, String path) {
    }

    public void merge(AudioCacheMap other) {
    }
}
