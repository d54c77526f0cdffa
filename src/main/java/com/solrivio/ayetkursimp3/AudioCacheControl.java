/*
 * Declares what a bound client can ask of the audio cache: per-key updates of an item's size,
 * status and cached flag; downloading, cancelling and deleting by uri; switching the current cache
 * file or merging another into it; and lookups of items, their files and playback paths. Status
 * changes reach the client through StatusListener.
 */
package com.solrivio.ayetkursimp3;

import android.app.PendingIntent;

/**
 * The audio cache's calls, as {@link AudioCacheService} offers them to a client bound through {@link ServiceBinder}.
 */
public interface AudioCacheControl
{
    /** Told each time the status of a cached item changes. */
    interface StatusListener
    {
        /**
         * AudioCacheMap calls this only when an item's status really changes, and does so while
         * holding the map's lock.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean flag);

    /** Download the uri into the cache; false when it can't be started. */
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    /** Download the uri into the cache without overwriting and without autoplay. */
    boolean queueDownload(String uri);

    void cancelDownload(String uri);

    /** Delete the cached file of the uri; the outcome is broadcast as DELETED or ERROR. */
    boolean deleteItem(String uri);

    String getCacheDirectory();

    /** Make the named cache file the current one. */
    void setCurrentFile(String filename);

    /** Merge the named cache file into the current one and delete it. */
    void mergeAndDelete(String filename);

    CacheItem getItem(String uri);

    boolean containsItem(String uri);

    boolean isCached(String uri);

    String getItemFile(String uri);

    String getItemPath(String uri);
}
