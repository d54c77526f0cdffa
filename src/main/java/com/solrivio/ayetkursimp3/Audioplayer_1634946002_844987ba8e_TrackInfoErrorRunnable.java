/*
 * Runs when a long-pressed item's tags can't be read: it closes the progress dialog and shows a
 * long toast instead of dialog 2, leaving the info fields and the pending flag as they were.
 */
package com.solrivio.ayetkursimp3;

import android.widget.Toast;

final class Audioplayer_1634946002_844987ba8e_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1634946002_844987ba8e activity;

	Audioplayer_1634946002_844987ba8e_TrackInfoErrorRunnable(Audioplayer_1634946002_844987ba8e activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed and no info dialog is shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
