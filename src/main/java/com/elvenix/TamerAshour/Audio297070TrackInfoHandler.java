/*
 * Receives track metadata and publishes it to the owner's track-info fields, then replaces dialog
 * 3 with dialog 2. Title and description always come from the AudioItem. Null metadata clears
 * artist, album and year to empty strings, and the Shoutcast field is always cleared.
 */
package com.elvenix.TamerAshour;

final class Audio297070TrackInfoHandler implements TrackInfoCallback {
    final Audio297070 owner;
    final AudioItem item;

    Audio297070TrackInfoHandler(Audio297070 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        // Toasts stay off while the fields are rewritten and come back on only once every field
        // holds its new value.
        this.owner.disableTrackInfoToasts();

        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll offset is reset and the flag is set before toasts are enabled and the dialog
        // is shown.
        this.owner.setSelectorVisibilityFlags();
        this.owner.showingTrackInfo = true;
        this.owner.enableTrackInfoToasts();
        this.owner.showDialog(2);
    }
}
