package com.telrevel.nabil7;

/**
 * One entry of the audio cache: where the file is, whether it is downloaded, and how far along it is.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
