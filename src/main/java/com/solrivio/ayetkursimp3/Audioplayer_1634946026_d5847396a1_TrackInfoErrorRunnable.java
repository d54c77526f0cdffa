/*
 * Handles a failed tag read for a long-pressed item: the progress dialog goes away and a long
 * toast says the info is unavailable. Dialog 2 is not shown.
 */
package com.solrivio.ayetkursimp3;

import android.widget.Toast;

/**
 * removes dialog 3 and reports that the track info is unavailable
 */
final class Audioplayer_1634946026_d5847396a1_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1634946026_d5847396a1 outer;

	Audioplayer_1634946026_d5847396a1_TrackInfoErrorRunnable(Audioplayer_1634946026_d5847396a1 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed. trackInfoShown and the track fields are left unchanged.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
