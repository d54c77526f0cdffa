/*
 * Runs as a foreground IntentService. onStartCommand posts a notification before queuing the
 * request. onHandleIntent then serializes the map registered under FILENAME to JSON, writes it to
 * the private file of that name and replies with a local broadcast. AudioCacheUpdater shares the
 * static write and startForeground.
 */
package com.solrivio.ayetkursimp3;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the {@link AudioCacheMap} that {@link AudioCacheService#getCacheMap} holds under FILENAME to
 * that file in the app's private files. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() {

        super("AudioCacheSaver");
    }

    /** Write the items of the map to the cache file, as JSON. */
    static void write(final Context context, final String filename, final AudioCacheMap cacheMap) throws IOException, JSONException {

        // The whole JSON is built in memory first, so a serialization failure happens before
        // openFileOutput truncates the existing file.
        byte[] bytes = cacheMap.toJSON().toString().getBytes("UTF-8");

        // MODE_PRIVATE replaces the file's contents and keeps the file readable only by this app.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

        try
        {
            out.write(bytes);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Started with startForegroundService, a service must go to the foreground at once: this one
     * shows a notification on the "audio_cache" channel that {@link AudioCacheService} creates.
     */
    static void startForeground(final Service service, final int id) {

        // The notification carries only an icon and a category. setOnlyAlertOnce keeps later posts
        // under the same id from alerting again.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon                  (android.R.drawable.ic_menu_save)
                .setCategory                   (NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce              (true)
                .build();

        service.startForeground(id, notification);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Id 1 differs from the 2 that AudioCacheUpdater uses, so each service keeps its own
        // notification.
        startForeground(this, 1);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null)
        {
            return;
        }

        final String filename = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FILENAME");

        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

        String result = "SAVED";

        try
        {
            write(this, filename, cacheMap);
        }
        catch (Exception e)
        {
            // also when no map is held under the name
            result = "ERROR";
        }

        Intent reply = new Intent("com.solrivio.ayetkursimp3.AudioCacheSaver.broadcast." + result);

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras ride along so receivers can match the reply to its FILENAME.
        reply.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
