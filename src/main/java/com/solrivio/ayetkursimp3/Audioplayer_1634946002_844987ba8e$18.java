package com.solrivio.ayetkursimp3;

final class Audioplayer_1634946002_844987ba8e$18 implements Runnable {
	final Audioplayer_1634946002_844987ba8e this$0;
	final AudioItem item;

	Audioplayer_1634946002_844987ba8e$18(Audioplayer_1634946002_844987ba8e paramAudioplayer_1634946002_844987ba8e, AudioItem paramAudioItem) {
		this$0 = paramAudioplayer_1634946002_844987ba8e;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Used when there is no track info to read. Artist, album, year and comment are always
		// left empty, and only title and description come from the item.
		this$0.removeDialog(3);
		Audioplayer_1634946002_844987ba8e.access$5300(this$0);
		Audioplayer_1634946002_844987ba8e.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audioplayer_1634946002_844987ba8e.access$5100(this$0);
		this$0.infoDialogPending = true;
		this$0.showDialog(2);
	}
}
