/*
 * Holds the mutable state of one cached uri as public fields that callers set directly. A fresh
 * item is READY and not cached, with size zero and an empty extension.
 */
package com.solrivio.ayetkursimp3;

/**
 * One entry of an {@link AudioCacheMap}: the state of the cached copy of one uri.
 */
public class CacheItem
{
    /**
     * The download state of an item. READY means nothing is going on with it.
     */
    public enum CacheStatus
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /** the download state of the item */
    public CacheStatus  status    = CacheStatus.READY;
    /** the size of the file in bytes, as set by the client */
    public int          size;
    /** whether the file has been downloaded into the cache */
    public boolean      cached;
    /** the extension of the cached file, without the dot; empty when it comes from the uri */
    public String       extension = "";

    /** An item that is in no cache. */
    public static CacheItem empty() {

        // Returns a new object on every call, so changing one item never affects another.
        return new CacheItem();
    }
}
