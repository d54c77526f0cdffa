package com.solrivio.ayetkursimp3;

final class PlaylistCallbackListener implements TrackItemLoader.PlaylistListener {
    final Audioplayer_1634945993_edac27f956 owner;
    final com.solrivio.ayetkursimp3.AudioItem item;

    PlaylistCallbackListener(Audioplayer_1634945993_edac27f956 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(TrackItem result) {
        // The item given at construction is paired with the loaded result.
        owner.startPlayback(item, result);
    }

    @Override
    public final void onError(String filename, int rc) {
        // Only these two codes record the failed file name on owner; any other code is ignored.
        if(rc == TrackItemLoader.ERROR_UNAVAILABLE || rc == TrackItemLoader.ERROR_NOT_FOUND) {
            owner.failedFileName = filename;
            return;
        }
    }
}
