/*
 * Fills the owner's track-info fields from the AudioItem alone, clearing artist, album, year and
 * Shoutcast text. It then removes dialog 3 and shows dialog 2, keeping toasts disabled while the
 * fields change.
 */
package com.elvenix.TamerAshour;

final class Audio297070ShowTrackInfoRunnable implements Runnable {
    final Audio297070 owner;
    final AudioItem item;

    Audio297070ShowTrackInfoRunnable(Audio297070 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.disableTrackInfoToasts();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.setSelectorVisibilityFlags();
        this.owner.showingTrackInfo = true;
        this.owner.enableTrackInfoToasts();
        this.owner.showDialog(2);
    }
}
