package com.elvenix.TamerAshour;

/**
 * Metadata fetch callback bound to one item, so the result is shown for the item that asked.
 */
final class Audio297070TrackListener implements MetadataFetchTask.Listener {
    final Audio297070 owner;
    final AudioItem item;

    Audio297070TrackListener(Audio297070 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackFetched(Track track) {
        this.owner.showTrackInfo(this.item, track);
    }

    @Override
    public final void onFetchFailed(String url, int code) {
        // Only ERROR_CONNECTION and ERROR_NO_DATA keep the url on the owner. Other errors leave
        // lastHtml unchanged.
        if ((code == MetadataFetchTask.ERROR_CONNECTION) || (code == MetadataFetchTask.ERROR_NO_DATA)) {
            this.owner.lastHtml = url;
        }
    }
}
