/*
 * Removes the owner's dialog 3 and shows a long toast with unable_to_get_track_info; it sets none
 * of the track-info fields.
 */
package com.solrivio.ayetkursimp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1634945993_edac27f956 owner;

    TrackInfoErrorRunnable(Audioplayer_1634945993_edac27f956 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
