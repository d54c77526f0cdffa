/*
 * Ends a failed tag read on the bb19f910af screen by removing the progress dialog 3 and showing a
 * long toast.
 */
package com.solrivio.ayetkursimp3;

import android.widget.Toast;

final class Audioplayer_1634945980_bb19f910af_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1634945980_bb19f910af activity;


	Audioplayer_1634945980_bb19f910af_TrackInfoErrorRunnable (final Audioplayer_1634945980_bb19f910af activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed, and no other dialog replaces it on this path.
		this.activity.removeDialog(3);
		// The info fields and infoReady keep their previous values.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
