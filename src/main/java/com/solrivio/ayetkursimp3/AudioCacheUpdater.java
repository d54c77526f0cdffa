/*
 * Handles only the SET_DOWNLOADED action, on a foreground worker thread. It takes the map for the
 * named cache file from AudioCacheService, or else reads it from disk, or else starts an empty
 * one. It then marks the key cached and DOWNLOADED, with the extension taken from PATH, and writes
 * the whole map back through AudioCacheSaver.write. Any other action is ignored without a reply.
 */
package com.solrivio.ayetkursimp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in a cache file that is not the current one: action SET_DOWNLOADED
 * marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map held under that
 * name, else the file itself) and saves the file. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater() {

        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        AudioCacheSaver.startForeground(this, 2);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null || !"com.solrivio.ayetkursimp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }

        final String filename = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.AUDIO_CACHE_FILENAME");
        final String key      = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.KEY");
        final String path     = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.PATH");

        String result = "SAVED";

        try
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

            if (cacheMap == null)
            {
                // A file that does not exist yields null here, not an exception.
                cacheMap = AudioCacheLoader.read(this, filename);
            }

            if (cacheMap == null)
            {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }

            // the item's file is named after its key, so the extension of PATH makes it PATH
            String name = new File(path).getName();

            // Worked: a PATH ending in abc.mp3 stores mp3, while a name without a dot stores an
            // empty extension, so getFile falls back to the key's own extension. A null PATH makes
            // new File throw, which ends as ERROR.
            cacheMap.setExtension(key, name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "");
            cacheMap.setItemFlag(key, true);
            // On a map held by the service, this may notify its status listener.
            cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);

            AudioCacheSaver.write(this, filename, cacheMap);
        }
        catch (Exception e)
        {
            result = "ERROR";
        }

        Intent reply = new Intent("com.solrivio.ayetkursimp3.AudioCacheUpdater.broadcast." + result);

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
