package com.telrevel.nabil7;

import android.app.PendingIntent;

/**
 * A cache of downloaded files, keyed by the uri they came from.
 */
public interface CacheManager {

    interface StatusListener {
        void onStatusChanged(String location, CacheItem.Status status);
    }

    void setItemProgress(String path, int prog);

    void setItemFlag(String path, boolean mark);

    void setItemStatus(String path, CacheItem.Status status);

    CacheItem getItem(String path);

    boolean isAvailable(String uri);

    String getFilePath(String uri);

    boolean download(String fromUri, boolean overwrite, boolean listen, PendingIntent resultIntent);

    boolean downloadFile(String fromUri);
}
