/*
 * Declares what the audio cache offers for items keyed by source URI: status, cached flag and size
 * setters, deletion and lookups, plus a reverse lookup from a local path back to its URI.
 */
package com.moe.saib;

/**
 * What bound callers can ask of the audio cache, one item per URI.
 */
public interface AudioCacheManager {

    interface StatusListener {
        /**
         * In AudioCacheMap.setStatus the fileName argument receives the item's source URI, not a
         * file name.
         */
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    void setItemStatus(String fromURI, CacheItem.Status status);

    void setItemFlag(String fromURI, boolean cached);

    void setItemSize(String fromURI, int size);

    void setItemSizeAndStatus(String fromURI, int size, CacheItem.Status status);

    boolean deleteItem(String fromURI);

    boolean isItemLoaded(String fromURI);

    boolean isItemCached(String fromURI);

    String getItemPath(String fromURI);

    String getItemKey(String localPath);

    CacheItem getItem(String fromURI);
}
