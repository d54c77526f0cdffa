package com.solrivio.ayetkursimp3;

import android.widget.Toast;

final class Audioplayer_1634946002_844987ba8e$19 implements Runnable {
	final Audioplayer_1634946002_844987ba8e this$0;

	Audioplayer_1634946002_844987ba8e$19(Audioplayer_1634946002_844987ba8e paramAudioplayer_1634946002_844987ba8e) {
		this$0 = paramAudioplayer_1634946002_844987ba8e;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed and no info dialog is shown.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
