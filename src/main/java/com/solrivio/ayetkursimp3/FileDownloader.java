/*
 * Works through download and cancel requests on one IntentService worker thread, in the order they
 * arrive. A download writes the HTTP body to TO_PATH plus .part, broadcasting progress locally.
 * Only after the whole body has arrived is the part file renamed onto TO_PATH, so a failed or
 * cancelled download never leaves a half file under the final name. Cancels are shared between
 * threads: onStartCommand adds the uri at once on the main thread, the running download checks the
 * set after each read, and the CANCEL request removes the uri when the worker reaches it.
 */
package com.solrivio.ayetkursimp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to the file TO_PATH over HTTP, one request after the other. The request's
 * ACCEPT_HEADER is sent, a response of one of the UNACCEPTABLE_MIME_TYPES is refused, and an
 * existing file is kept unless OVERWRITE is set. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the request's extras.
 * Action CANCEL stops the download of FROM_URI, running or queued, and removes its partial file.
 */
public class FileDownloader extends IntentService
{
    /** the uris of the CANCEL requests that the worker thread has not reached yet */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {

        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Noted here, on the main thread, so that a running download sees it at once.
        if (intent != null && "com.solrivio.ayetkursimp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // This runs for every CANCEL intent, so the set may also receive a null uri when the
            // extra is missing.
            cancelledUris.add(intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FROM_URI"));
        }

        // The base class then queues the intent, so the CANCEL request also reaches onHandleIntent
        // later and clears its uri there.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcast(final Intent request, final String name, final Intent reply) {

        // Every action is this prefix plus the event name, for example the prefix followed by
        // PROGRESS.
        reply.setAction("com.solrivio.ayetkursimp3.FileDownloader.broadcast." + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match a reply to its request by FROM_URI or
        // TO_PATH. They are merged after the reply's own extras, so a request extra with the same
        // key replaces the reply's value.
        reply.putExtras(request);

        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void broadcastProgress(final Intent request, final long progressBytes, final long totalBytes) {

        Intent reply = new Intent();

        reply.putExtra("com.solrivio.ayetkursimp3.extra.PROGRESS_BYTES", progressBytes);
        reply.putExtra("com.solrivio.ayetkursimp3.extra.TOTAL_BYTES", totalBytes);

        broadcast(request, "PROGRESS", reply);
    }

    private void broadcastError(final Intent request, final String message) {

        broadcast(request, "ERROR", new Intent().putExtra("com.solrivio.ayetkursimp3.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null)
        {
            return;
        }

        final String uri = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.FROM_URI");

        if ("com.solrivio.ayetkursimp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // every download queued before this request has been handled
            cancelledUris.remove(uri);

            // A CANCEL request downloads nothing.
            return;
        }

        final File file = new File(intent.getStringExtra("com.solrivio.ayetkursimp3.extra.TO_PATH"));

        // An existing file counts as done without any network request, and DOWNLOADED is broadcast
        // even though nothing was fetched.
        if (file.exists() && !intent.getBooleanExtra("com.solrivio.ayetkursimp3.extra.OVERWRITE", false))
        {
            broadcast(intent, "DOWNLOADED", new Intent());

            return;
        }

        // A download whose cancel arrived while it waited in the queue ends here, before
        // DOWNLOADING is sent.
        if (cancelledUris.contains(uri))
        {
            broadcast(intent, "CANCELLED", new Intent());

            return;
        }

        broadcast(intent, "DOWNLOADING", new Intent());

        // Writing to a separate file keeps an existing TO_PATH intact until the new copy is
        // complete.
        final File partFile = new File(file.getPath() + ".part");

        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();

            String accept = intent.getStringExtra("com.solrivio.ayetkursimp3.extra.ACCEPT_HEADER");

            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode connects and sends the request, so the Accept header must be set
            // before this call.
            int code = connection.getResponseCode();

            // Integer division keeps only the first digit, so 200 to 299 pass, while 304 gives 3
            // and 404 gives 4 and both end here with ERROR.
            if (code / 100 != 2)
            {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);

                return;
            }

            // "audio/mpeg; charset=..." is compared as "audio/mpeg"
            String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";

            // The check is an exact match against the type that was cut at the semicolon, trimmed
            // and lower-cased, so entries must be written the same way. A response with no content
            // type is compared as the empty string.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.solrivio.ayetkursimp3.extra.UNACCEPTABLE_MIME_TYPES");

            if (unacceptable != null && unacceptable.contains(type))
            {
                broadcastError(intent, "Unacceptable content type " + type + ": " + uri);

                return;
            }

            // 0 when the server does not tell
            long totalBytes = Math.max(connection.getContentLength(), 0);
            // progressTime starts at 0, so the first chunk always broadcasts progress.
            long progressBytes = 0;
            long progressTime = 0;
            boolean cancelled = false;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);

            try
            {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) > 0)
                {
                    // Checked after each read, so a cancel takes effect within one buffer of up to
                    // 8192 bytes, and the chunk just read is not written.
                    if (cancelledUris.contains(uri))
                    {
                        cancelled = true;

                        break;
                    }

                    out.write(buffer, 0, count);

                    progressBytes += count;

                    // at most two progress broadcasts a second
                    if (System.currentTimeMillis() - progressTime >= 500)
                    {
                        // For example, chunks arriving every 100 ms give a broadcast about every
                        // fifth chunk.
                        progressTime = System.currentTimeMillis();

                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            finally
            {
                // Both streams are closed before the part file is deleted or renamed below.
                out.close();
                in.close();
            }

            if (cancelled)
            {
                // Only the partial file is removed; an existing TO_PATH that OVERWRITE would have
                // replaced stays as it was.
                partFile.delete();

                broadcast(intent, "CANCELLED", new Intent());

                return;
            }

            // This last broadcast carries the full count, because the throttled ones may have
            // skipped the final chunks. When the server sent no length, totalBytes is 0 and
            // receivers get only the count.
            broadcastProgress(intent, progressBytes, totalBytes);

            // The old file is removed first because renameTo may fail while the target exists.
            file.delete();

            if (!partFile.renameTo(file))
            {
                // Caught below, which deletes the part file and broadcasts ERROR.
                throw new IOException("Unable to write " + file);
            }

            broadcast(intent, "DOWNLOADED", new Intent());
        }
        catch (IOException e)
        {
            // Every I/O failure ends here, including a malformed uri, since MalformedURLException
            // is an IOException, and the ERROR message is the exception's text.
            partFile.delete();

            broadcastError(intent, e.toString());
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every path out of the try, including the early returns for a bad status
                // or content type.
                connection.disconnect();
            }
        }
    }
}
