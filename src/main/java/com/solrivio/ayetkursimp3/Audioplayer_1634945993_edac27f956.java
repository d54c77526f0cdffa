package com.solrivio.ayetkursimp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the tracks of its playlist: a click plays a track, a long press shows its tags. The
 * playlist comes from its own PlaylistManager, which builds it from this screen's string arrays
 * the first time.
 */
public class Audioplayer_1634945993_edac27f956 extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnDismissListener {
    /** The file name of the last track that could not be loaded (error -1 or -3). */
    String failedFileName;
    /** What dialog 2 shows: title, artist, album, year, comment and the track's path. */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoPath;
    /** True while dialog 2 shows the info of the last long-pressed track. */
    boolean trackInfoShown;
    private ArrayAdapter<AudioItem> adapter;
    private AlertDialog infoDialog;
    private ProgressDialog progressDialog;
    /** The read of the long-pressed track's tags, until its result arrives. */
    private TrackInfoReader pendingTrackInfo;
    private String playlistFile;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // No saved playlist yet: build it from this screen's resources and save it.
                Audioplayer_1634945993_edac27f956_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(
                        getString(R.string.player_edac27f956_playlist_id),
                        getString(R.string.player_edac27f956_playlist_title)).build());
                startService(Audioplayer_1634945993_edac27f956_PlaylistManager.createExpandIntent(context, playlistFile,
                        R.array.player_edac27f956_files, R.array.player_edac27f956_titles,
                        R.array.player_edac27f956_descriptions, R.array.player_edac27f956_track_types, true));
            }
            else {
                showTracks(Audioplayer_1634945993_edac27f956_PlaylistManager.getLoadedPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityChecker.init(this);
        setContentView(R.layout.player);
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.tracks);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        String broadcast = Audioplayer_1634945993_edac27f956_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        playlistFile = getString(R.string.player_edac27f956_playlist_id) + ".playlist";
        startService(Audioplayer_1634945993_edac27f956_PlaylistManager.createLoadIntent(this, playlistFile));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // A read still running must not reach this screen once it is gone.
        if (pendingTrackInfo != null) {
            pendingTrackInfo.cancel(true);
        }
        super.onDestroy();
    }

    private void showTracks(Playlist playlist) {
        adapter.clear();
        for (int i = 0; i < playlist.trackFiles.length; i++) {
            adapter.add(new AudioItem(playlist.trackTitles[i], playlist.trackDescriptions[i], playlist.trackFiles[i]));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        TrackItemLoader.load(this, item, new PlaylistCallbackListener(this, item));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        showDialog(3);
        pendingTrackInfo = TrackInfoReader.read(this, item, new TrackInfoCallback(this, item),
                new TrackInfoRunnable(this, item), new TrackInfoErrorRunnable(this));
        return true;
    }

    /**
     * Plays the track loaded for an item.
     */
    void startPlayback(AudioItem item, TrackItem result) {
        AudioService.play(this, result);
    }

    /**
     * Dismisses the progress dialog (dialog 3) if it still shows.
     */
    void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Puts the info fields into dialog 2, if it was made already.
     */
    void updateDialog() {
        if (infoDialog != null) {
            infoDialog.setTitle(trackInfoTitle);
            infoDialog.setMessage(infoText());
        }
    }

    /**
     * Forgets the read whose result has arrived.
     */
    void clearPendingTrackInfo() {
        pendingTrackInfo = null;
    }

    private String infoText() {
        return getString(R.string.track_info, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoPath);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(infoText())
                    .setPositiveButton(android.R.string.ok, null).create();
            infoDialog.setOnDismissListener(this);
            return infoDialog;
        }
        if (id == 3) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.reading_track_info));
            progressDialog.setIndeterminate(true);
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        trackInfoShown = false;
    }
}
