package com.elvenix.TamerAshour;

/**
 * Metadata fetch callback bound to one item, so the result is shown for the item that asked.
 */
final class Audio297070$16 implements MetadataFetchTask.Listener {
    final Audio297070 owner;
    final AudioItem item;

    Audio297070$16(Audio297070 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackFetched(Track track) {
        this.owner.showTrackInfo(this.item, track);
    }

    @Override
    public final void onFetchFailed(String html, int code) {
        // Only codes -1 and -3 keep the returned html on the owner. Other errors leave lastHtml
        // unchanged.
        if ((code == -1) || (code == -3)) {
            this.owner.lastHtml = html;
        }
    }
}
