/*
 * Keeps cache items in an access-ordered LinkedHashMap, so its first entry is always the least
 * recently used one. Adding a key beyond maxItems drops that entry, deletes its file from the
 * audio_cache folder and reports through deleteListener. Each key's file name is a name-based UUID
 * of the key plus an extension, so the path is derived and never stored. The synchronized
 * accessors share the map's lock, and toJSON and read turn the items into and from the array that
 * the saver and loader keep on disk.
 */
package com.solrivio.ayetkursimp3;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The items of an audio cache by uri, at most maxItems of them. Adding one more evicts the least
 * recently used item and deletes its cached file. Its methods may be called from any thread.
 */
public class AudioCacheMap
{
    /** Told when the file of an evicted item was deleted, or could not be. */
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean success);
    }

    /** A map that holds no items. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** told of each status change */
    public AudioCacheControl.StatusListener statusListener;
    /**
     * Both listeners are public and may be set after construction; eviction reads deleteListener
     * at the moment it runs.
     */
    public DeleteListener                   deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, final DeleteListener deleteListener) {

        this.deleteListener = deleteListener;

        // access order: the first entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {

                // Called after each put that adds a key. For example, with maxItems 2, adding a
                // third key makes the size 3, so the eldest entry goes.
                if (size() <= maxItems)
                {
                    return false;
                }

                CacheItem item = eldest.getValue();

                // Only an item marked cached has a file on disk to remove.
                if (item.cached)
                {
                    File file = new File(getFile(eldest.getKey(), item));

                    // A file that is already absent also counts as deleted.
                    boolean success = file.delete() || !file.exists();

                    if (AudioCacheMap.this.deleteListener != null)
                    {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }

                return true;
            }
        };
    }

    /**
     * The folder of the cached files: "audio_cache" in java.io.tmpdir, which Android points at the
     * app's cache directory.
     */
    public String getDirectory() {

        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** the item of the key, added if it is not there yet */
    private CacheItem item(final String key) {

        // The get also marks the key as just used, so every setter moves its item to the end of
        // the order.
        CacheItem item = items.get(key);

        if (item == null)
        {
            item = new CacheItem();

            items.put(key, item);
        }

        return item;
    }

    /** the extension of the item, or else the one of the last segment of the uri when it has a short one */
    private static String extension(final String key, final CacheItem item) {

        if (item != null && item.extension.length() > 0)
        {
            return item.extension;
        }

        String name = Uri.parse(key).getLastPathSegment();

        // Worked: track.mp3 gives mp3, a.tar.gz gives gz, and a name without a dot gives an empty
        // extension.
        String extension = name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "";

        // Anything but one to five letters or digits, such as a six-character suffix, falls back
        // to no extension.
        return extension.matches("[A-Za-z0-9]{1,5}") ? extension : "";
    }

    /** the cached file of the key: a name made from the key, with its extension */
    private String getFile(final String key, final CacheItem item) {

        String extension = extension(key, item);

        // nameUUIDFromBytes is deterministic, so a key always maps to the same file name and the
        // path need not be stored.
        String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();

        return new File(getDirectory(), extension.length() > 0 ? name + "." + extension : name).getPath();
    }

    public synchronized CacheItem getItem(final String key) {

        // Reading through get counts as a use, so lookups also keep an item from eviction. A
        // missing key yields CacheItem.empty() and is not added.
        CacheItem item = items.get(key);

        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getItemStatus(final String key) {

        return getItem(key).status;
    }

    /** the path of the cached file of the key, whether it is cached or not */
    public synchronized String getItemFile(final String key) {

        // A null or empty key yields an empty path instead of a file name.
        return key != null && key.length() > 0 ? getFile(key, items.get(key)) : "";
    }

    /** the path to play the key from: its cached file when it is cached, else the key itself */
    public synchronized String getItemPath(final String key) {

        return isCached(key) ? getItemFile(key) : key != null ? key : "";
    }

    public synchronized boolean isCached(final String key) {

        return getItem(key).cached;
    }

    public synchronized boolean containsItem(final String key) {

        return items.containsKey(key);
    }

    public synchronized String getExtension(final String key) {

        return extension(key, items.get(key));
    }

    public synchronized void setExtension(final String key, final String extension) {

        item(key).extension = extension != null ? extension : "";
    }

    public synchronized void setItemFlag(final String key, final boolean flag) {

        item(key).cached = flag;
    }

    public synchronized void setItemSize(final String key, final int size) {

        item(key).size = size;
    }

    public synchronized void setItemStatus(final String key, final CacheItem.CacheStatus status) {

        CacheItem item = item(key);

        // Setting the same status again changes nothing and tells no one.
        if (item.status != status)
        {
            item.status = status;

            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setItemSizeAndStatus(final String key, final int size, final CacheItem.CacheStatus status) {

        // The size is set first, so a listener reacting to the status already sees the new size.
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    /**
     * Add the items of another map. Where both have a key, the item of this map stays, unless only
     * the other one is cached.
     */
    public void merge(final AudioCacheMap other) {

        List<Map.Entry<String, CacheItem>> entries;

        // The other map's entries are copied under its own lock, which is released before this
        // map's lock is taken, so no thread holds both locks at once.
        synchronized (other)
        {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }

        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                CacheItem item = items.get(entry.getKey());

                if (item == null || (!item.cached && entry.getValue().cached))
                {
                    // The CacheItem object itself is put, so both maps then share it. A key that
                    // is new here can evict this map's least recently used item.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** the items, least recently used first, as the cache file holds them */
    synchronized JSONArray toJSON() throws JSONException {

        JSONArray array = new JSONArray();

        // Iterating does not change the access order, and the least recently used item comes
        // first.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();

            array.put(new JSONObject().put("key", entry.getKey())
                                      .put("status", item.status.name())
                                      .put("size", item.size)
                                      .put("cached", item.cached)
                                      .put("extension", item.extension));
        }

        return array;
    }

    /** add the items read from a cache file */
    synchronized void read(final JSONArray array) throws JSONException {

        for (int i = 0; i < array.length(); i++)
        {
            JSONObject object = array.getJSONObject(i);

            // Items are added in file order, so a saved and reread map keeps its usage order. An
            // existing key has its fields overwritten.
            CacheItem item = item(object.getString("key"));

            // An unknown status name makes valueOf throw, and a missing field makes the JSON
            // getters throw, which ends the read part way.
            item.status    = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.size      = object.getInt("size");
            item.cached    = object.getBoolean("cached");
            item.extension = object.getString("extension");
        }
    }
}
