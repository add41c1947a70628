package com.elvenix.TamerAshour;

final class TrackInfoHandler implements TrackInfoCallback {
	/**
	 * The activity that shows the track info.
	 */
	final Audio297072 activity;

	/**
	 * The track whose info is being displayed.
	 */
	final AudioItem item;
	
	/**
	 * Construct a TrackInfoHandler.
	 * 
	 * @param aActivity The activity that shows the track info.
	 * @param aItem The track whose info is being displayed.
	 */
	TrackInfoHandler(Audio297072 aActivity, AudioItem aItem) {
		super();
		this.activity = aActivity;
		this.item = aItem;
	}

	/**
	 * Dialog 3 is removed before the track-info fields are refilled and dialog 2 is shown. Null
	 * metadata leaves artist, album and year as empty strings, not null. Title and description
	 * always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		this.activity.removeDialog(3);
		// Toasts stay off while the fields are rewritten and are turned back on only just before
		// the dialog opens.
		this.activity.disableTrackInfoToasts();
		this.activity.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.setSelectorVisibilityFlags();
		this.activity.showingTrackInfo = true;
		this.activity.enableTrackInfoToasts();
		this.activity.showDialog(2);
	}
}
