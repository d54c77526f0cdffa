/*
 * Keeps an in-memory map of cached audio items for one named cache file and runs the work around
 * it by starting worker services (downloader, saver, loader, updater) with intents, then turning
 * their local broadcasts back into item status changes and the service's own broadcasts. Clients
 * call it through the binder or with start intents handled in onStartCommand. currentCache and
 * currentFileName name the active map, while the static cacheMaps passes maps between switches and
 * to the saver by file name. loadingFileName and savingFileName match worker replies to the job in
 * progress, and pendingDownloads with activeTaskCount decide when the foreground notification can
 * go. onCreate must run first, because it sets broadcastManager and registers the receivers.
 */
package com.solrivio.ayetkursimp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the {@link AudioCacheControl} interface as an Android service.
 * Its methods can be invoked after binding to an instance of {@link ServiceBinder} or by sending intents.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
    /**
     * Name of the file the current cache belongs to. Empty means the cache has no file yet, and
     * setCurrentFile then merges it into the next file instead of saving it. Download intents
     * carry this name so that replies can be matched to the current cache.
     */
    private         String                  currentFileName      = "";
    /**
     * Name of the file the loader was last started for. startLoader skips a second start for the
     * same name, and loader CANCELLED, FILE_NOT_FOUND and ERROR replies for other names are
     * ignored. onCreate sets it to "" when the loader receiver is registered.
     */
    private         String                  loadingFileName;
    /**
     * Name of the file being saved. startSaver skips a second save of the same name while it is
     * set, and saver replies for any other name are ignored. It is cleared when the matching
     * SAVED, CANCELLED or ERROR reply arrives.
     */
    private         String                  savingFileName;
    /**
     * A file to load once the running save ends. The saver reply handlers start it and clear it,
     * and startLoader or a LOADED reply also clears it when that name gets loaded.
     */
    private         String                  pendingFileName      = "";
    /**
     * Time of the latest change to the current cache, compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private         long                    lastChangeTime;
    /**
     * Start time of the last save whose SAVED reply was accepted. Changes after it are not in the
     * file.
     */
    private         long                    lastSaveTime;
    /**
     * Given to every map created here and reattached to maps taken from cacheMaps. It turns a
     * deletion done by the map into a DELETED broadcast, or into an ERROR broadcast with a message
     * naming the path.
     */
    private final   AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String key, final String path, final boolean success) {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in text order, so deleteListener above is already set when this map
     * is built. Moving that field below this one would hand the map a null listener.
     */
    private         AudioCacheMap           currentCache         = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * The four receivers are registered in onCreate only while null, and onDestroy unregisters
     * them and sets them back to null, so each is registered at most once per instance.
     */
    private                 AudioCacheUpdaterReceiver       updaterReceiver;
    private                 FileDownloaderReceiver          downloaderReceiver;
    private                 AudioCacheSaverReceiver         saverReceiver;
    private                 AudioCacheLoaderReceiver        loaderReceiver;
    /**
     * Assigned in onCreate. The progress handler uses it to update the foreground notification in
     * place.
     */
    private                 NotificationManager             notificationManager;
    /**
     * Built once and reused, so every build reflects all setters called so far on it.
     */
    private                 NotificationCompat.Builder      notificationBuilder;
    /**
     * Uris whose download was started here or reported as DOWNLOADING. Each removal site sets the
     * set back to null when it empties, so null means nothing is pending.
     */
    private                 Set<String>                     pendingDownloads;
    /**
     * Number of download() calls that showed the foreground notification. Each terminal broadcast
     * for a counted download lowers it, and reaching zero (clamped there) saves if needed and
     * leaves the foreground.
     */
    private                 int                             activeTaskCount;
    /**
     * Optional extra listener, called after the STATUS_CHANGE broadcast when it is not null.
     */
    private                 AudioCacheControl.StatusListener statusListener;
    /**
     * Attached to the current map. It records the change time so hasUnsavedChanges sees the
     * change, then broadcasts STATUS_CHANGE with the status name and the item key.
     */
    private                 AudioCacheControl.StatusListener cacheStatusListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheStatus status) {

            // Set before broadcasting, so a save started by any listener reacting to this
            // broadcast is later than this change.
            lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();

            statusIntent.setAction("com.solrivio.ayetkursimp3.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.solrivio.ayetkursimp3.extra.STATUS", status.name());
            statusIntent.putExtra("com.solrivio.ayetkursimp3.extra.FILE", key);

            // Needs broadcastManager, which is assigned in onCreate.
            broadcastManager.sendBroadcast(statusIntent);

            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The maximum item count passed to every AudioCacheMap created in this class.
     */
    static int      getDefaultCacheSize() { return 1024; }

    /**
     * Static, so the maps outlive a service instance. A map left here by onDestroy keeps its
     * items, and switchCacheFile picks it up again by file name. putCacheMap creates it on first
     * use as a ConcurrentHashMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Each call adds one to activeTaskCount. Using the same notification id means many downloads
     * share one notification, and the count tells how many terminal broadcasts must arrive before
     * stopForeground.
     */
    private void showForegroundNotification(final Notification notification) {

        ++activeTaskCount;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Put an AudioCacheMap instance in the static map of cache instances, or remove the entry if cacheMap is null.
     * @param filename name of the cache file the instance belongs to.
     * @param cacheMap the {@link AudioCacheMap} instance to keep.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap cacheMap) {

        // A null or empty name is ignored, so neither a put nor a remove happens for it.
        if (filename != null && filename.length() != 0)
        {
            if (cacheMaps ==null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null)
            {
                // A null map removes the entry. For example, putCacheMap("a", null) drops the map
                // kept for "a".
                if (cacheMap != null)
                {
                    cacheMaps.put(filename, cacheMap);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Get the AudioCacheMap instance that has been saved to the cacheMaps caching map, if it's there.
     * @param filename Filename corresponding to the AudioCacheMap instance.
     * @return AudioCacheMap instance if found in memory cache, otherwise null.
     */
    public static AudioCacheMap getCacheMap(final String filename) {

        // return AudioCacheMap instance if exists, else null

        if (filename != null && filename.length() != 0 && cacheMaps != null)
        {
            // The map returns null for a name with no entry.
            return cacheMaps.get(filename);
        }

        return null;
    }

    /** record in the shared preferences that the cache file was not found */
    private static void markNotFound(Context ctx, String filename) {

        // Stores true under "notfound_" plus the name. mergeAndDelete reads that key and skips
        // loading the file while it is true.
        if (filename != null && filename.length() != 0)
        {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);

                    // apply writes to disk in the background, but later reads from the same
                    // preferences already see the new value.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start the {@link AudioCacheSaver} for the given cache file, unless that file is already being saved.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {

        // Nothing happens for an empty name, a null map, or a name that is already being saved.
        // For example, if "a" starts saving at 1500 ms and a change at 1600 ms asks to save "a"
        // again, that request is dropped. lastSaveTime then becomes 1500 and the change stays
        // unsaved until a later save.
        if (filename != null && filename.length() != 0 && cacheMap != null && !filename.equals(savingFileName))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            // stick the AudioCacheMap instance in the memory cache

            putCacheMap(filename, cacheMap);

            // include the filename in the intent extras so the saver will know

            saverIntent.putExtra("com.solrivio.ayetkursimp3.extra.FILENAME", filename);

            // Set before starting the saver so that AudioCacheSaverReceiver accepts the replies
            // for this name and ignores others.
            savingFileName = filename;

            // the SAVED reply carries it back: changes made after this time are not in the file
            saverIntent.putExtra("com.solrivio.ayetkursimp3.extra.TIMESTAMP", System.currentTimeMillis());

            // ContextCompat uses startForegroundService on platforms that need it and startService
            // on older ones.
            android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Local broadcast manager used to send the service's broadcasts and to receive those of its workers.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Switch to a new active AudioCacheMap file instance from memory or storage.
     */
    private void switchCacheFile(final String filename, final boolean merge) {

        // try to get an instance of AudioCacheMap from the memory cache

        AudioCacheMap cacheMap = getCacheMap(filename);

        // If the file is not in memory, a fresh empty map becomes current at once, or with merge
        // set the current cache keeps its items, so calls made during loading have a target and
        // the loader merges the file's items into it. The LOADED broadcast for this file calls back
        // in with merge set. In both branches, listeners are attached because maps taken from
        // cacheMaps have had them removed in onDestroy.
        if (cacheMap == null)
        {
            // there was none, initialize an AudioCacheMap instance and load the data

            if (!merge || currentCache == null) currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

            // change the StatusListener

            currentCache.statusListener = cacheStatusListener;

            // add the empty instance to the map and start loading the data from storage

            putCacheMap(filename, currentCache);

            // Does nothing if this name is already loading. The LOADED reply handler finishes the
            // switch.
            startLoader(filename);
        }
        else
        {
            // found one in the memory cache

            cacheMap.deleteListener = deleteListener;
            // Listeners are attached before the map becomes current, so status changes made right
            // after the switch are broadcast.
            cacheMap.statusListener = cacheStatusListener;

            // merge with current cache

            if (merge && currentCache != null && cacheMap != currentCache)
            {
                // Copies the items of the map being replaced into the found map, so items set
                // before the switch are kept.
                cacheMap.merge(currentCache);
            }

            // the found instance becomes the current cache

            currentCache = cacheMap;
        }

        // Set in both branches, so a later LOADED reply for this name matches and new download
        // intents carry it.
        currentFileName = filename;
    }

    /** If the AudioCacheMap was modified since the last save, send a save intent to the saver. */
    private void saveIfChanged() {

        // If currentFileName is empty, startSaver does nothing and the changes stay unsaved.
        if (hasUnsavedChanges())
        {
            /* if the AudioCacheMap instance was modified since it was last saved, save it now */

            startSaver(currentFileName, currentCache);
        }
    }

    /** Broadcast that a file actually was already in the cache. */
    private void broadcastAlreadyCached(final String uri, final String path) {

        // Carries the same FROM_URI and TO_PATH extras as the DOWNLOADED broadcast, under a
        // different action.
        Intent intent = new Intent();

        intent.setAction("com.solrivio.ayetkursimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivio.ayetkursimp3.extra.FROM_URI", uri);
        intent.putExtra("com.solrivio.ayetkursimp3.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /** Returns a boolean indicating whether or not the cache contents need to be written to storage. */
    private boolean hasUnsavedChanges() {

        // lastChangeTime is set by every item status change and by each load or merge.
        // lastSaveTime is set only when a SAVED broadcast arrives for the file being saved, to the
        // time that save started. For example, a change at 1000 ms and a save started at 1500 ms
        // give false; another change at 1600 ms, even while that save runs, gives true again.
        return lastChangeTime > lastSaveTime;
    }

    /*
      ----------------------------------------------------------------------------------------------------------------
        App notifications
      ----------------------------------------------------------------------------------------------------------------
    */
    private NotificationCompat.Builder getNotificationBuilder() {

        // Only the first call builds. download() resets the text, and the progress handler sets
        // text and progress on this same builder.
        if (notificationBuilder == null)
        {
            // The channel id matches the channel that onCreate creates on API 26 and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle               (getString(R.string.status_downloading))
                    .setCategory                   (NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon                  (android.R.drawable.stat_sys_download)
                    .setTicker                     ("")
                    .setOnlyAlertOnce              (true)
                    .setOngoing                    (true)
                    .setShowWhen                   (false);
        }

        return notificationBuilder;
    }

    /**
     * Remember a uri whose download was started or reported as running.
     * @param uri A string containing the stream address of the file to be downloaded.
     */
    private void addPendingDownload(final String uri) {

        // Created on demand, because the removal sites reset it to null when it empties.
        if (pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }

        pendingDownloads.add(uri);
    }

    /**
     * Send a "load cache" intent to the {@link AudioCacheLoader}.
     */
    private void startLoader(final String filename) {

        // Skips an empty name or the name already loading. loadingFileName is cleared only by a
        // loader reply for that name.
        if (filename != null && filename.length() != 0 && !filename.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.solrivio.ayetkursimp3.extra.FILENAME", filename);

            // Set before starting so that loader replies can be compared with it.
            loadingFileName = filename;

            startService(intent);

            // A load that was waiting for this name is now under way, so it must not be started
            // again after the save.
            if (filename.equals(pendingFileName))
            {
                pendingFileName = "";
            }
        }
    }

    /** Save the current cache under the given file name. */
    private void saveCache(final String filename) {

        // Writes the current cache under the given name, whichever file it belongs to.
        // setCurrentFile uses this to save under the old name before switching, and SAVE_CACHE can
        // pass another name.
        startSaver(filename, currentCache);
    }

    /**
     * Sent once the service has adopted a loaded file, or has merged one in merge-and-delete mode.
     */
    final void broadcastLoaded(final String filename) {

        Intent intent = new Intent();

        intent.setAction("com.solrivio.ayetkursimp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivio.ayetkursimp3.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations, carrying the file name.
     */
    final void broadcastCancelled(final String filename) {

        Intent intent = new Intent();

        intent.setAction("com.solrivio.ayetkursimp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivio.ayetkursimp3.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Forwards to the current cache. This and the other forwarding methods do nothing when
     * currentCache is null, as it is after onDestroy.
     */
    public final void setItemSize(final String key, final int size) {

        if (currentCache != null) currentCache.setItemSize(key, size);
    }

    /**
     * Sets size and status in one call on the current cache.
     */
    public final void setItemSizeAndStatus(final String key, final int size, final CacheItem.CacheStatus status) {

        if (currentCache != null) currentCache.setItemSizeAndStatus(key, size, status);
    }

    /**
     * Forwards to the current cache. The map's status listener is cacheStatusListener, which
     * broadcasts the change.
     */
    public final void setItemStatus(final String key, final CacheItem.CacheStatus status) {

        if (currentCache != null) currentCache.setItemStatus(key, status);
    }

    /**
     * Sent when the downloader reports a finished file, and when the updater reports the download
     * recorded in another cache file.
     */
    final void broadcastDownloaded(final String uri, final String path) {

        Intent intent = new Intent();

        intent.setAction("com.solrivio.ayetkursimp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivio.ayetkursimp3.extra.FROM_URI", uri);
        intent.putExtra("com.solrivio.ayetkursimp3.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * deleteItem clears this flag and the DOWNLOADED handler sets it.
     */
    public final void setItemFlag(final String key, final boolean flag) {

        if (currentCache != null) currentCache.setItemFlag(key, flag);
    }

    /**
     * Returns true when the uri is already pending, already cached with its file present, or its
     * download was started. Returns false for a null or empty uri, a null cache, or no
     * connectivity.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {

        // Checked before the uri test, and isPending returns false for null, so a second request
        // for a running download starts nothing and adds no notification count.
        if (isPending(uri))
        {
            /* already downloading this file, prevent launching another download */
            return true;
        }

        if (currentCache != null && uri != null && uri.length() != 0)
        {
            // A cached item whose file still exists is marked READY and announced without
            // downloading. If the file is gone, or overwrite is set, the download goes ahead.
            if (!overwrite && currentCache.isCached(uri))
            {
                String file = currentCache.getItemFile(uri);

                if (new File(file).exists())
                {
                    currentCache.setItemStatus(uri, CacheItem.CacheStatus.READY);

                    broadcastAlreadyCached(uri, file);

                    return true;
                }
            }

            // Without connectivity the call returns false, and no notification is shown.
            if (ConnectivityChecker.isAvailable())
            {
                // Marked QUEUED before the downloader is started, so clients see the item waiting.
                currentCache.setItemStatus(uri, CacheItem.CacheStatus.QUEUED);

                // make sure the cache directory exists
                new File(currentCache.getDirectory()).mkdirs();

                // The extension is stored on the item before its target path is read into TO_PATH.
                String extension = currentCache.getExtension(uri);

                currentCache.setExtension(uri, extension);

                Intent intent = new Intent(this, FileDownloader.class);

                // the downloader extras
                intent.putExtra("com.solrivio.ayetkursimp3.extra.FROM_URI"         , uri);
                // The receivers compare the AUDIO_CACHE_FILENAME extra with currentFileName to
                // decide whether the downloader's replies belong to the current cache.
                intent.putExtra("com.solrivio.ayetkursimp3.extra.TO_PATH"          , currentCache.getItemFile(uri));
                intent.putExtra("com.solrivio.ayetkursimp3.extra.ACCEPT_HEADER"    , "audio/*");
                intent.putExtra("com.solrivio.ayetkursimp3.extra.AUTOPLAY"         , autoplay);

                // add the cache file name and the current timestamp

                intent.putExtra("com.solrivio.ayetkursimp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // Time of the request, passed to the downloader along with the job.
                intent.putExtra("com.solrivio.ayetkursimp3.extra.TIMESTAMP"        , System.currentTimeMillis());

                // The DOWNLOADED handlers read AUTOPLAY and AUTOPLAY_INTENT back from the reply to
                // start playback, so the pending intent is attached only when one was given.
                if (pendingIntent != null)
                {
                    intent.putExtra("com.solrivio.ayetkursimp3.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                // a preexisting file is replaced only when overwrite is asked for
                intent.putExtra("com.solrivio.ayetkursimp3.extra.OVERWRITE", overwrite);

                // specify that it's not acceptable to download html pages
                ArrayList<String> unacceptable = new ArrayList<String>();

                unacceptable.add("text/html");

                intent.putStringArrayListExtra("com.solrivio.ayetkursimp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // The notification and the counter increase happen only for a download that starts,
                // so each count gets the downloader's terminal broadcast.
                Notification notification = getNotificationBuilder().setContentText("")
                                                                    .build();

                // The count goes up before the downloader starts, so no terminal reply for this
                // job can lower it first.
                showForegroundNotification(notification);

                // The downloader runs as its own service. Status, progress and completion come
                // back through FileDownloaderReceiver.
                startService(intent);

                // Marks the uri so repeated requests return early and the terminal handlers know
                // to lower the count.
                addPendingDownload(uri);

                // True means the download was started, not that it finished.
                return true;
            }
        }

        return false;
    }

    /**
     * Returns "" when there is no current cache.
     */
    public final String getCacheDirectory() {

        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Sent after an item's downloaded file has been removed, by deleteItem or by the map's delete
     * listener.
     */
    final void broadcastDeleted(final String uri, final String path) {

        Intent intent = new Intent();

        intent.setAction("com.solrivio.ayetkursimp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivio.ayetkursimp3.extra.FROM_URI", uri);
        intent.putExtra("com.solrivio.ayetkursimp3.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For errors with no message. FILE is "" because no single item applies.
     */
    final void broadcastError() {

        Intent intent = new Intent();

        intent.setAction("com.solrivio.ayetkursimp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivio.ayetkursimp3.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /** load a separately persisted cache file so that it is merged into the current cache and deleted */
    public final void mergeAndDelete(final String filename) {

        // An empty name is ignored.
        if (filename.length() > 0)
        {
            // markNotFound sets this flag after a merged file is deleted or reported missing, so
            // that name is not loaded again here.
            boolean notfound = filename.length() > 0 && getSharedPreferences("AudioCacheService", MODE_PRIVATE) != null && getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false);

            if (notfound)
            {
                // file doesn't exist, do nothing
            }
            else
            {
                // The current file is not merged into itself.
                if (!filename.equals(currentFileName))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra    ("com.solrivio.ayetkursimp3.extra.FILENAME"       , filename);
                    // The loader replies are read with this extra: when it is true, the LOADED,
                    // FILE_NOT_FOUND and ERROR handlers take the merge path. loadingFileName is
                    // not set for these loads, so they do not block startLoader.
                    intent.putExtra    ("com.solrivio.ayetkursimp3.extra.MERGE_AND_DELETE", true);

                    // The merge itself happens when the LOADED reply arrives.
                    startService(intent);
                }
            }
        }
    }

    /**
     * Carries the message text and the item key. The delete listener and the delete task use it
     * for failed deletions, and the downloader ERROR handler for messages it receives.
     */
    final void broadcastErrorMessage(final String uri, final String message) {

        Intent intent = new Intent();

        intent.setAction("com.solrivio.ayetkursimp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivio.ayetkursimp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.solrivio.ayetkursimp3.extra.FILE", uri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set the current active cache file. If the current cache has no file yet, its data is merged
     * into the newly selected cacheMap; otherwise it is saved under its own file first.
     */
    public final void setCurrentFile(final String filename) {

        // An empty name is ignored.
        if (filename.length() > 0)
        {
            // With no current cache, as after onDestroy, nothing is saved and the method goes
            // straight to the switch.
            if (currentCache != null)
            {
                // The file is already current, so nothing is saved or loaded.
                if (filename.equals(currentFileName))
                {
                    // new cacheMap file is already loaded as current cacheMap
                    return;
                }

                // With no file behind the current cache, its items are kept and merged into the
                // new file rather than saved under an empty name.
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    // no file is associated with the current cache yet, merge it into the new one

                    switchCacheFile(filename, true);

                    // Returns so that the switch below does not run a second time without merging.
                    return;
                }

                // save the current cache under its filename

                putCacheMap(currentFileName, currentCache);

                // The map was stored under its name just above, so switching back to that file
                // finds it in memory with its items. For example, with "a" current,
                // setCurrentFile("b") keeps and saves "a", then takes "b" from cacheMaps or starts
                // loading it.
                saveCache(currentFileName);
            }

            // Without merge, a file that is not in memory starts as a fresh empty map until its
            // LOADED reply arrives.
            switchCacheFile(filename, false);
        }
    }

    /* whether a download of the uri was started by this service and has not finished yet */
    final boolean isPending(final String uri) {

        // Null-safe. It is false when the set is null, meaning nothing is pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Returns download()'s result: true if already pending, already cached or started.
     */
    public final boolean queueDownload(final String uri) {

        // download without overwriting and without autoplay
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The status and counters change later,
     * when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(final String uri) {

        if (currentCache != null && uri != null && uri.length() != 0)
        {
            CacheItem.CacheStatus status = currentCache.getItemStatus(uri);

            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
            {
                // The action names the cancel command for FileDownloader, and data is null.
                Intent intent = new Intent("com.solrivio.ayetkursimp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra    ("com.solrivio.ayetkursimp3.extra.FROM_URI"           , uri);
                intent.putExtra    ("com.solrivio.ayetkursimp3.extra.TIMESTAMP"          , System.currentTimeMillis());
                // Carries the current file name, so the CANCELLED reply is matched as thisCache.
                intent.putExtra    ("com.solrivio.ayetkursimp3.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item is cached, whether or not a file exists or its deletion
     * succeeds. Returns false for a null cache, an empty uri, failed connectivity or an uncached
     * item.
     */
    public final boolean deleteItem(final String uri) {

        if (currentCache != null)
        {
            if (uri != null && uri.length() != 0)
            {
                if (ConnectivityChecker.isAvailable())
                {
                    if (currentCache.isCached(uri))
                    {
                        String path = currentCache.getItemFile(uri);

                        if (path != null && path.length() > 0)
                        {
                            if (new File(path).exists())
                            {
                                // The delete runs in a FileDeleteTask, and the item is reset only
                                // when the callback reports success. A failed delete leaves the
                                // flag and status unchanged and broadcasts an error message.
                                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public final void onDeleteComplete(boolean success) {

                                        if (success)
                                        {
                                            currentCache.setItemFlag(uri, false);
                                            currentCache.setItemStatus(uri, CacheItem.CacheStatus.READY);

                                            /* notify listeners that this cached file has been removed */
                                            broadcastDeleted(uri, path);
                                        }
                                        else
                                        {
                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            }
                            else
                            {
                                // The file is already missing, so the item is reset at once and no
                                // DELETED broadcast is sent.
                                currentCache.setItemFlag(uri, false);

                                currentCache.setItemStatus(uri, CacheItem.CacheStatus.READY);
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no cache.
     */
    public final CacheItem getItem(final String uri) {

        return currentCache != null ? currentCache.getItem(uri) : CacheItem.empty();
    }

    /** whether the current cache contains an item for the uri */
    public final boolean containsItem(String uri) {

        // False when there is no cache.
        return currentCache != null && currentCache.containsItem(uri);
    }

    /** whether the item for the uri is cached */
    public final boolean isCached(String uri) {

        // False when there is no cache.
        return currentCache != null && currentCache.isCached(uri);
    }

    /** get the path of the cached file for the uri */
    public final String getItemFile(String uri) {

        // Returns "" when there is no cache.
        return currentCache != null ? currentCache.getItemFile(uri) : "";
    }

    public final String getItemPath(String uri) {

        // Returns "" when there is no cache.
        return currentCache != null ? currentCache.getItemPath(uri) : "";
    }

    /* accepts connections from clients to make java calls using the AudioCacheControl interface */
    @Override
    public final IBinder onBind(Intent intent) {

        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public final boolean onUnbind(final Intent intent) {

        // Returning true asks Android to call onRebind when clients bind again.
        return true;
    }

    @Override
    public final void onCreate() {

        // ConnectivityChecker is initialised here, before any download asks it for connectivity.
        super.onCreate();
        ConnectivityChecker.init(this);

        // Assigned before any receiver is registered or any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later. Older versions use the builder's
        // settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance, and the channel below is hidden on the lock screen with no badge,
            // lights or vibration, for a quiet progress notification.
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        /*
         make sure a usable cache exists
         */

        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            // Replaces a missing map or the shared EMPTY instance with a writable map of the
            // default size.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener) ;
        }

        // Attached here because the field initializer does not set it.
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null)
        {
            // Listens for every downloader reply, from DOWNLOADING to a terminal state.
            IntentFilter filter = new IntentFilter("com.solrivio.ayetkursimp3.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.solrivio.ayetkursimp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solrivio.ayetkursimp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solrivio.ayetkursimp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solrivio.ayetkursimp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solrivio.ayetkursimp3.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.solrivio.ayetkursimp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solrivio.ayetkursimp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // Cleared so that no stale name blocks the first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solrivio.ayetkursimp3.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.solrivio.ayetkursimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.solrivio.ayetkursimp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solrivio.ayetkursimp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // Cleared so that no stale name blocks the first load.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            // Replies from AudioCacheUpdater about downloads recorded in another cache file.
            IntentFilter filter = new IntentFilter("com.solrivio.ayetkursimp3.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.solrivio.ayetkursimp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.solrivio.ayetkursimp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public final void onDestroy() {

        // Receivers go first, so no worker reply arrives while the cache is being torn down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver); downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver); saverReceiver = null; savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver); loaderReceiver = null; loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver); updaterReceiver = null;
        }

        // Runs after the saver receiver is gone and savingFileName is "", so the save is not
        // skipped and its SAVED reply is not handled by this instance. startSaver puts the map in
        // cacheMaps before starting the saver.
        saveIfChanged();

        if (currentCache != null)
        {
            // The map may stay in cacheMaps, so its listeners are detached from this instance.
            // switchCacheFile attaches new ones when the map is picked up again.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Each branch below compares this action with a fixed string.
        final String action = intent.getAction();

        // START only brings the service up, and the instance is created if it was not running.
        if (action.equals("com.solrivio.ayetkursimp3.AudioCache.action.START"))
        {
            /*
             nothing needed
             */
        }

        else if (action.equals("com.solrivio.ayetkursimp3.AudioCache.action.SAVE_CACHE"))
        {

            String filename = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FILENAME");

            // Falls back to the current file. If both are empty, saveCache reaches startSaver with
            // an empty name and nothing is saved.
            if ((filename == null || filename.length() ==0) && currentFileName != null && currentFileName.length() >0)
            {
                filename = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSaveTime.
            if (!intent.getBooleanExtra("com.solrivio.ayetkursimp3.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        }

        else if (action.equals("com.solrivio.ayetkursimp3.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FILENAME");

            if ((filename == null || filename.length() ==0) && currentFileName != null && currentFileName.length() >0)
            {
                filename = currentFileName;
            }

            // The loaded data is adopted only if this name is currentFileName when the LOADED
            // reply arrives.
            startLoader(filename);
        }

        else if (action.equals("com.solrivio.ayetkursimp3.AudioCache.action.SET_ITEM"))
        {
            /*
             nothing to do
             */
        }

        else if (action.equals("com.solrivio.ayetkursimp3.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.solrivio.ayetkursimp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.solrivio.ayetkursimp3.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.solrivio.ayetkursimp3.extra.AUTOPLAY_INTENT");

            // The result is not used here. Clients learn the outcome from the broadcasts.
            download(uri, overwrite, autoplay, pendingIntent);
        }

        else if (action.equals("com.solrivio.ayetkursimp3.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FROM_URI");

            // The result is not used. Deletions are announced by the DELETED or ERROR broadcasts.
            deleteItem(uri);
        }

        // Android does not restart the service after killing it unless start intents are still
        // waiting.
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(final Intent intent) {

        super.onTaskRemoved(intent);
    }

    /**
     * Applies downloader replies to the current cache. A reply counts when it was tagged with
     * currentFileName, or when the current cache also holds its key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            String extraFilename = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.AUDIO_CACHE_FILENAME");

            // check if the respective identifier was assigned to the current cacheMap file

            boolean thisCache = extraFilename != null && extraFilename.equals(currentFileName);

            if ("com.solrivio.ayetkursimp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String uri = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    // For example, with "b" current, a reply for uri u started under "a" is
                    // ignored unless "b" also contains u.
                    if (!thisCache && !currentCache.containsItem(uri))
                    {
                        // the download belongs to another cache file and the key isn't in the current cache
                        return;
                    }

                    final String path = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.TO_PATH");

                    // Marked DOWNLOADING and added to pendingDownloads, so a repeated download()
                    // call for this uri returns early.
                    currentCache.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

                    addPendingDownload(uri);

                    Intent downloadingIntent = new Intent();

                    downloadingIntent.setAction("com.solrivio.ayetkursimp3.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.solrivio.ayetkursimp3.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.solrivio.ayetkursimp3.extra.TO_PATH", path);

                    // Passed on to clients under the service's own DOWNLOADING action.
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // An independent if, but the actions differ, so at most one branch runs per reply.
            if ("com.solrivio.ayetkursimp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String uri = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (!thisCache && !currentCache.containsItem(uri))
                    {
                        // the download belongs to another cache file and the key isn't in the current cache
                    }
                    else
                    {
                        /* set downloaded flag on the cache item for that file */

                        final String path = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.TO_PATH");

                        // The flag is set before the status, so listeners told about DOWNLOADED
                        // already see the item flagged.
                        currentCache.setItemFlag(uri, true);

                        currentCache.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                        // check for autoplay flag and send a play intent if present

                        boolean autoplay = intent.getBooleanExtra("com.solrivio.ayetkursimp3.extra.AUTOPLAY", false);

                        if (autoplay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.solrivio.ayetkursimp3.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null)
                            {
                                // If the pending intent was cancelled, playback is skipped without
                                // an error.
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        boolean decreaseTaskCount = false;

                        // Lowers the count only for downloads this service counted. When the
                        // current cache holds a uri from another file, the uri leaves
                        // pendingDownloads here, so the updater's later SAVED reply finds it no
                        // longer pending and lowers neither the count nor replays it.
                        if (thisCache || isPending(uri))
                        {
                            decreaseTaskCount = true;
                        }

                        // Removed whether or not it was counted, and the set is reset to null once
                        // empty.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        if (decreaseTaskCount)
                        {
                            --activeTaskCount;

                            if (activeTaskCount <= 0)
                            {
                                activeTaskCount = 0;

                                // The save comes before stopForeground, which also removes the
                                // notification, because true is passed.
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    /* let the updater record the download in the other cache file */

                    if (!thisCache)
                    {
                        // A download tagged with another cache file is sent to the updater to
                        // record there, even when the current cache took it too.
                        String path = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.TO_PATH");

                        if (extraFilename != null && !extraFilename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.solrivio.ayetkursimp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                // All reply extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT, because the updater's SAVED handler reads them
                                // from the reply.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            // These are set after the copy, so they replace any copied values.
                            updaterIntent.putExtra("com.solrivio.ayetkursimp3.extra.AUDIO_CACHE_FILENAME", extraFilename);
                            updaterIntent.putExtra("com.solrivio.ayetkursimp3.extra.KEY"                  , uri);
                            updaterIntent.putExtra("com.solrivio.ayetkursimp3.extra.PATH"                 , path);

                            // Started the same way as the saver.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            else if ("com.solrivio.ayetkursimp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Progress updates only change the notification, not the cache.
                final String uri = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (!thisCache && !currentCache.containsItem(uri))
                    {
                        // the download belongs to another cache file and the key isn't in the current cache
                        return;
                    }

                    /* show the download progress in the notification */

                    long progressBytes = intent.getLongExtra("com.solrivio.ayetkursimp3.extra.PROGRESS_BYTES", 0L);

                    long totalBytes = intent.getLongExtra("com.solrivio.ayetkursimp3.extra.TOTAL_BYTES", 0L);

                    String path = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.TO_PATH");

                    String text = "";

                    if (path != null)
                    {
                        text = path;

                        // Shows just the file name. For example, "/x/y/a.mp3" gives "a.mp3". A
                        // path with only backslashes is split on the last one, and one with
                        // neither separator is shown whole.
                        int lastSlash = path.lastIndexOf('/');

                        if (lastSlash < 0)
                        {
                            lastSlash = path.lastIndexOf('\\');
                        }

                        if (lastSlash >= 0)
                        {
                            text = text.substring(lastSlash + 1);
                        }
                    }

                    // The byte counts are cast to int for setProgress(max, progress,
                    // indeterminate).
                    Notification notification = getNotificationBuilder().setContentText(text).setProgress((int)totalBytes, (int)progressBytes, false).build();

                    // Uses the id given to startForeground, so the shown notification is updated
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("com.solrivio.ayetkursimp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // A terminal reply: same bookkeeping as DOWNLOADED, without the flag or autoplay.
                final String uri = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (!thisCache && !currentCache.containsItem(uri))
                    {
                        // the download belongs to another cache file and the key isn't in the current cache
                        return;
                    }

                    // Recorded as CANCELLED, so the item no longer counts as QUEUED or DOWNLOADING
                    // for cancelDownload.
                    currentCache.setItemStatus(uri, CacheItem.CacheStatus.CANCELLED);

                    boolean decreaseTaskCount = false;

                    if (thisCache || isPending(uri))
                    {
                        decreaseTaskCount = true;
                    }

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    if (decreaseTaskCount)
                    {
                        --activeTaskCount;

                        if (activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;

                            // Saves the status changes before leaving the foreground.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.solrivio.ayetkursimp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                // A terminal reply: the status becomes ERROR and the reason is passed on.
                final String uri = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (!thisCache && !currentCache.containsItem(uri))
                    {
                        // the download belongs to another cache file and the key isn't in the current cache
                        return;
                    }

                    currentCache.setItemStatus(uri, CacheItem.CacheStatus.ERROR);

                    // Without a message, the generic ERROR broadcast is sent, with FILE "".
                    String errorMessage = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        broadcastErrorMessage(uri, errorMessage);
                    }
                    else
                    {
                        broadcastError();
                    }

                    boolean decreaseTaskCount = false;

                    if (thisCache || isPending(uri))
                    {
                        decreaseTaskCount = true;
                    }

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    if (decreaseTaskCount)
                    {
                        --activeTaskCount;

                        if (activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;

                            // Same exit as the other terminal replies once no counted download
                            // remains.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies, and only for the file in savingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.solrivio.ayetkursimp3.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                /* notify listeners that the cache file was saved */
                final String filename = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName))
                {
                    // TIMESTAMP is the start time startSaver put in the intent, with the current
                    // time used if it is missing. For example, a save started at 1500 ms sets
                    // 1500, so a change at 1600 ms still counts as unsaved.
                    lastSaveTime = intent.getLongExtra("com.solrivio.ayetkursimp3.extra.TIMESTAMP", System.currentTimeMillis());

                    Intent savedIntent = new Intent();

                    savedIntent.setAction("com.solrivio.ayetkursimp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.solrivio.ayetkursimp3.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(savedIntent);

                    // Cleared so that the next save of any file can start.
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // A load that waited for the save to end is started now.
                        startLoader(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }

            else if ("com.solrivio.ayetkursimp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FILENAME");

                // Replies for a file other than the one being saved are ignored.
                if (filename != null && filename.equals(savingFileName))
                {
                    /* broadcast notification of cancellation */

                    broadcastCancelled(filename);

                    // Cleared without touching lastSaveTime, so the changes stay unsaved.
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoader(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }

            else if ("com.solrivio.ayetkursimp3.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName))
                {
                    /* broadcast the error */

                    broadcastError();

                    // Cleared without touching lastSaveTime, so the next save attempt writes the
                    // changes.
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoader(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Merge-and-delete replies are told apart from normal loads by the
     * MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.solrivio.ayetkursimp3.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                /* a cache file was loaded into memory */
                final String filename = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    // Merge-and-delete: the loaded file's items join the current cache, then the
                    // file is removed.
                    if (intent.getBooleanExtra("com.solrivio.ayetkursimp3.extra.MERGE_AND_DELETE", false))
                    {
                        boolean success = false;

                        // The current file is not merged into itself, and nothing is done for it.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
                        {
                            /* merge the active cacheMap into the loaded one, make it the active one and delete its file from storage */

                            AudioCacheMap cacheMap = getCacheMap(filename);

                            // The loaded map is read back from cacheMaps. Without an entry there,
                            // nothing is merged, deleted or broadcast.
                            if (cacheMap != null)
                            {
                                if (cacheMap != null)
                                {
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = cacheStatusListener;

                                    // The current items are copied into the loaded map, which then
                                    // becomes current.
                                    if (cacheMap != currentCache && currentCache != null)
                                    {
                                        cacheMap.merge(currentCache);
                                    }

                                    // update the active cacheMap

                                    currentCache = cacheMap;

                                    // Stored under the current file name, so the merged map
                                    // belongs to the current file from now on.
                                    putCacheMap(currentFileName, currentCache);
                                }

                                // A file in the app's private files directory with this name.
                                File file = getFileStreamPath(filename);

                                String path = file.getAbsolutePath();

                                // the result of deleting the merged file is not used
                                if (file.exists()) new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public final void onDeleteComplete(final boolean success) {
                                    }
                                }).execute(path);

                                // Marked as not found, so mergeAndDelete does not load this name
                                // again.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                {
                                    // The loaded file's own entry is dropped, so the name no
                                    // longer maps to a map in memory.
                                    cacheMaps.remove(filename);
                                }

                                success = true;
                            }
                        }

                        if (success)
                        {
                            // Counts the merge as a change, so the next save writes the merged
                            // items.
                            lastChangeTime = System.currentTimeMillis();
                            
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A normal load is adopted only if its file is still current. For example,
                        // after setCurrentFile("a") and then setCurrentFile("b"), a LOADED reply
                        // for "a" is ignored.
                        if (filename.equals(currentFileName))
                        {
                            // With merge set, if the loader stored a different map under this
                            // name, the items set on the temporary map during loading are merged
                            // into it and it becomes current.
                            switchCacheFile(filename, true);

                            if (filename.equals(pendingFileName))
                            {
                                pendingFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            // Clients hear LOADED only after the loaded map is current and its
                            // change time is recorded.
                            broadcastLoaded(filename);

                            // Cleared last, so the same file can be loaded again later.
                            loadingFileName = "";
                        }
                    }
                }
            }

            else if ("com.solrivio.ayetkursimp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FILENAME");

                // Only a cancellation for the load in progress is passed on.
                if (filename != null && filename.equals(loadingFileName))
                {
                    /* broadcast notification of cancellation */

                    broadcastCancelled(filename);

                    loadingFileName = "";
                }

            }

            else if ("com.solrivio.ayetkursimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FILENAME");

                // A missing merge source is only marked, so later mergeAndDelete calls skip it,
                // and no error is broadcast.
                if (intent.getBooleanExtra("com.solrivio.ayetkursimp3.extra.MERGE_AND_DELETE", false))
                {
                    // mark it as not found so that the service doesn't keep trying to load a persisted
                    // version of a file that doesn't exist

                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    // A missing file for a normal load is reported only if it is the load in
                    // progress.
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        /* broadcast the error */

                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }

            else if ("com.solrivio.ayetkursimp3.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                /* the loader failed to read a file */

                final String filename = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.solrivio.ayetkursimp3.extra.MERGE_AND_DELETE", false);

                // Merge-and-delete load failures are not reported, and loadingFileName is left
                // alone because those loads never set it.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        /* broadcast the error */

                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads recorded in another cache file. Only a uri still in
     * pendingDownloads affects autoplay and the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.solrivio.ayetkursimp3.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // The updater reports the item under KEY and PATH, the extras
                // FileDownloaderReceiver set on its intent.
                final String uri = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.KEY");

                if (uri != null && uri.length() > 0)
                {
                    final String path = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.PATH");

                    // check for autoplay flag and send a play intent if present; a uri no longer
                    // pending was already played by FileDownloaderReceiver, as the current cache
                    // holds it too

                    boolean autoplay = intent.getBooleanExtra("com.solrivio.ayetkursimp3.extra.AUTOPLAY", false);

                    // Autoplay needs both the flag and a uri still pending, so a uri the current
                    // cache has already handled is not played twice.
                    if (autoplay && isPending(uri))
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.solrivio.ayetkursimp3.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null)
                        {
                            try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    boolean decreaseTaskCount = false;

                    // A uri still pending was counted by download() and not yet lowered by
                    // FileDownloaderReceiver.
                    if (isPending(uri))
                    {
                        decreaseTaskCount = true;
                    }

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // Clients hear DOWNLOADED even when the item is stored only in the other cache
                    // file.
                    broadcastDownloaded(uri, path);

                    if (decreaseTaskCount)
                    {
                        --activeTaskCount;

                        if (activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;

                            // Saves before leaving the foreground, as the downloader handlers do.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

            }
            else if ("com.solrivio.ayetkursimp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancelled update only ends the bookkeeping, and clients get no broadcast.
                final String uri = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.KEY");

                if (uri != null && uri.length() > 0)
                {
                    // Nothing changes unless the uri is still pending, so a reply for a uri
                    // already handled cannot lower the count twice.
                    if (isPending(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Lowered only inside the pending check.
                        --activeTaskCount;

                        if (activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;

                            // Same exit as the other handlers once no counted download remains.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.solrivio.ayetkursimp3.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // A failed update ends the bookkeeping without an error broadcast.
                final String uri = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.KEY");

                if (uri != null && uri.length() > 0)
                {
                    // As for CANCELLED, only a still-pending uri lowers the count.
                    if (isPending(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // The last counted task leads to the save and stopForeground below.
                        --activeTaskCount;

                        if (activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;

                            saveIfChanged();

                            // Removes the notification together with the foreground state.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
