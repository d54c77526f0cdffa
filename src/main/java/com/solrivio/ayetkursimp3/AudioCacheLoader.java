/*
 * Runs on IntentService's worker thread, one request at a time. It reads the JSON cache file named
 * by the FILENAME extra, then either merges the result into the map already registered under that
 * name or registers the result there. It finishes by sending a local broadcast whose action ends
 * in the outcome. AudioCacheUpdater also calls the static read, so both rely on its
 * null-for-missing result.
 */
package com.solrivio.ayetkursimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files into the {@link AudioCacheMap} that
 * {@link AudioCacheService#getCacheMap} holds under that name, or registers a new one there. Broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() {

        super("AudioCacheLoader");
    }

    /**
     * Read a cache file written by {@link AudioCacheSaver}.
     * @return the items in a new map, or null when there is no such file.
     */
    static AudioCacheMap read(final Context context, final String filename) throws IOException, JSONException {

        // A missing file is not an error: it yields null, which onHandleIntent reports as
        // FILE_NOT_FOUND.
        if (!context.getFileStreamPath(filename).exists())
        {
            return null;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        InputStream in = context.openFileInput(filename);

        try
        {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) > 0)
            {
                bytes.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }

        // The new map has the default size and no delete listener. If the file lists more items
        // than that size, the least recent ones are evicted while reading, and their cached files
        // are deleted with no listener told. For example, with size 3 and five items, the first
        // two go.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

        cacheMap.read(new JSONArray(bytes.toString("UTF-8")));

        return cacheMap;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null)
        {
            return;
        }

        final String filename = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FILENAME");

        String result = "LOADED";

        try
        {
            AudioCacheMap loaded = read(this, filename);

            if (loaded == null)
            {
                result = "FILE_NOT_FOUND";
            }
            else
            {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

                if (cacheMap != null)
                {
                    cacheMap.merge(loaded);
                }
                else
                {
                    AudioCacheService.putCacheMap(filename, loaded);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure ends as ERROR, including malformed JSON or an unknown status name.
            result = "ERROR";
        }

        Intent reply = new Intent("com.solrivio.ayetkursimp3.AudioCacheLoader.broadcast." + result);

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras back lets receivers tell which FILENAME the reply is for.
        reply.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
