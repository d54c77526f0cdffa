/*
 * Shared activity behind the player screens. Subclasses supply the playlist manager, the intents
 * and the track callbacks, while this class runs the list, the broadcasts and the dialogs.
 * onCreate registers for the manager's broadcasts and asks it to load the saved playlist file. A
 * loaded or expanded playlist is shown in the list, and a missing one is first replaced by an
 * empty playlist and then expanded. This class makes dialog 3 and dialog 2, and the subclass's
 * callbacks remove dialog 3 and fill the fields that dialog 2 reads.
 */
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
 * What the four player screens share. A screen lists the tracks of its playlist: a click plays a
 * track, a long press shows its tags in dialog 2, after the progress dialog 3. The playlist comes
 * from the screen's own PlaylistManager, which builds it from the screen's string arrays the first
 * time and saves it.
 */
abstract class PlayerScreen extends Activity
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnDismissListener {
	/**
	 * Package-visible so that the subclasses' refreshViews can redraw it.
	 */
	ListView list;
	/** Dialog 3, while it is made. */
	ProgressDialog progressDialog;
	/**
	 * Holds the AudioItems on screen; a row's position in the list is its index here.
	 */
	private ArrayAdapter<AudioItem> adapter;
	/**
	 * Kept from onCreateDialog so that updateInfoDialog can change an existing dialog 2. It stays
	 * null until dialog 2 is first shown.
	 */
	private AlertDialog infoDialog;
	private final int playlistIdRes;
	private final int playlistTitleRes;
	/**
	 * Set in onCreate and read by the receiver when the expansion is requested.
	 */
	private String playlistFile;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is matched by its suffix because the full name starts with the manager's
			// prefix.
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
				// No saved playlist yet: build it from this screen's resources and save it.
				setPlaylist(new Playlist.PlaylistBuilder(getString(playlistIdRes), getString(playlistTitleRes)).build());
				// When the manager then broadcasts PLAYLIST_EXPANDED, the else branch shows
				// whatever playlist it holds.
				startService(createExpandIntent(playlistFile));
			}
			else {
				// Both PLAYLIST_LOADED and PLAYLIST_EXPANDED end here.
				showTracks(getPlaylist());
			}
		}
	};

	/**
	 * @param playlistIdRes the string resource of the playlist's id, which also names its file
	 * @param playlistTitleRes the string resource of the playlist's title
	 */
	PlayerScreen(int playlistIdRes, int playlistTitleRes) {
		this.playlistIdRes = playlistIdRes;
		this.playlistTitleRes = playlistTitleRes;
	}

	/** Returns the prefix of the manager's actions and broadcasts. */
	abstract String getManagerPrefix();

	/** Creates the manager's intent that loads the playlist file. */
	abstract Intent createLoadIntent(String filename);

	/** Creates the manager's intent that expands its playlist from this screen's arrays and saves it. */
	abstract Intent createExpandIntent(String filename);

	/** Returns the manager's current playlist. */
	abstract Playlist getPlaylist();

	/** Sets the manager's current playlist. */
	abstract void setPlaylist(Playlist playlist);

	/** Resolves the item into a track, for this screen's play method. */
	abstract void loadTrack(AudioItem item);

	/** Reads the item's tags, for this screen's track info classes. */
	abstract void readTrackInfo(AudioItem item);

	/** Returns the title that dialog 2 shows. */
	abstract String getInfoTitle();

	/** Returns what dialog 2 shows under the title: artist, album, year, comment, and the description or path. */
	abstract String[] getInfoLines();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ConnectivityChecker gets its context before anything on this screen can ask it.
		ConnectivityChecker.init(this);
		setContentView(R.layout.player);
		adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1);
		list = (ListView) findViewById(R.id.tracks);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		// For a prefix p, the actions are p plus broadcast.PLAYLIST_LOADED, and likewise for the
		// other two events.
		String broadcast = getManagerPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
		filter.addAction(broadcast + "PLAYLIST_EXPANDED");
		filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request below so that its reply can't be missed. onDestroy
		// unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// For example, an id resource of abc gives the file abc.playlist.
		playlistFile = getString(playlistIdRes) + ".playlist";
		startService(createLoadIntent(playlistFile));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void showTracks(Playlist playlist) {
		// Clearing first keeps a second broadcast, such as LOADED followed by EXPANDED, from
		// doubling the rows.
		adapter.clear();
		for (int i = 0; i < playlist.trackFiles.length; i++) {
			// trackFiles decides the row count, so the title and description arrays must be at
			// least as long.
			adapter.add(new AudioItem(playlist.trackTitles[i], playlist.trackDescriptions[i], playlist.trackFiles[i]));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		loadTrack(adapter.getItem(position));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Dialog 3 is shown before the read starts, so whichever callback finishes can remove it.
		showDialog(3);
		readTrackInfo(adapter.getItem(position));
		// Returning true consumes the long press, so no click is delivered for it.
		return true;
	}

	/**
	 * Puts the info fields into dialog 2, if it was made already.
	 */
	void updateInfoDialog() {
		// Before the first showDialog(2) there is nothing to update, and onCreateDialog reads the
		// fields itself.
		if (infoDialog != null) {
			infoDialog.setTitle(getInfoTitle());
			infoDialog.setMessage(getInfoText());
		}
	}

	private String getInfoText() {
		// The cast passes the five lines as separate format arguments instead of as one array
		// argument.
		return getString(R.string.track_info, (Object[]) getInfoLines());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this only the first time for each id and reuses the dialog afterwards,
		// which is why the callbacks call updateInfoDialog before showing it.
		if (id == 2) {
			infoDialog = new AlertDialog.Builder(this).setTitle(getInfoTitle()).setMessage(getInfoText())
					.setPositiveButton(android.R.string.ok, null).create();
			// This listener is what calls the subclass's onDismiss, which lowers its shown flag.
			infoDialog.setOnDismissListener(this);
			return infoDialog;
		}
		if (id == 3) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.reading_track_info));
			// Indeterminate: the dialog shows a spinner with no amount done.
			progressDialog.setIndeterminate(true);
			return progressDialog;
		}
		// Any other id gets the base class's result.
		return super.onCreateDialog(id);
	}
}
