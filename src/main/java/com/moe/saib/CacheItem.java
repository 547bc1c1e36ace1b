package com.moe.saib;

/**
 * One entry of the audio cache: where the file of a URI goes, and whether it is there.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public boolean cached;
    public int size;
    public Status status = Status.READY;
    /**
     * When the item last changed. Merging keeps the newer of two items.
     */
    public long timestamp;

    /**
     * Stands for an item that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
