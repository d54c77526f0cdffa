package com.solrivio.ayetkursimp3;

final class Audioplayer_1634946002_844987ba8e$17 implements TrackInfoListener {
	final Audioplayer_1634946002_844987ba8e this$0;
	final AudioItem item;

	Audioplayer_1634946002_844987ba8e$17(Audioplayer_1634946002_844987ba8e paramAudioplayer_1634946002_844987ba8e, AudioItem paramAudioItem) {
		this$0 = paramAudioplayer_1634946002_844987ba8e; 
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. All info fields must be set before
		// showDialog(2).
		this$0.removeDialog(3);
		Audioplayer_1634946002_844987ba8e.access$5300(this$0);
		this$0.infoTitle = item.title;
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoYear = trackInfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audioplayer_1634946002_844987ba8e.access$5100(this$0);
		this$0.infoDialogPending = true;
		Audioplayer_1634946002_844987ba8e.access$5500(this$0);
		this$0.showDialog(2);
	}
}
