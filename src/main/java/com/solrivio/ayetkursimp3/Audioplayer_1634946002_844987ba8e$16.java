package com.solrivio.ayetkursimp3;

final class Audioplayer_1634946002_844987ba8e$16 implements TrackItemLoader.PlaylistListener {
	final Audioplayer_1634946002_844987ba8e this$0;
	final AudioItem item;

	Audioplayer_1634946002_844987ba8e$16(Audioplayer_1634946002_844987ba8e paramAudioplayer_1634946002_844987ba8e, AudioItem paramAudioItem) {
		this$0 = paramAudioplayer_1634946002_844987ba8e;
		item = paramAudioItem;
	}

	@Override
	public final void onItemLoaded(TrackItem trackItem) {
		Audioplayer_1634946002_844987ba8e.access$3300(this$0, item, trackItem);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 keep their message. Every other code is dropped without
		// effect.
		if (errorCode == -3 || errorCode == -1) {
			this$0.trackErrorMessage = message;
		}
	}
}
