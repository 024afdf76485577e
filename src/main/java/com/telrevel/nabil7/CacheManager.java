package com.telrevel.nabil7;

import android.app.PendingIntent;

/**
 * A cache of downloaded files, keyed by the uri they came from.
 */
public interface CacheManager {

    interface StatusListener {
        void onStatusChanged(String location, CacheItem.Status status);
    }

    void setItemProgress(String uri, int progress);

    void setItemFlag(String uri, boolean downloaded);

    void setItemStatus(String uri, CacheItem.Status status);

    CacheItem getItem(String uri);

    boolean isAvailable(String uri);

    String getFilePath(String uri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent resultIntent);

    boolean downloadFile(String fromUri);
}
