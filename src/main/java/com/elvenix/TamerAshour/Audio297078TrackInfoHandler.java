package com.elvenix.TamerAshour;

final class Audio297078TrackInfoHandler implements TrackInfoCallback {
	/**
	 * The activity that shows the track info.
	 */
	final Audio297078 activity;

	/**
	 * The track whose info is being displayed.
	 */
	final AudioItem item;
	
	/**
	 * Construct an Audio297078TrackInfoHandler.
	 * 
	 * @param aActivity The activity that shows the track info.
	 * @param aItem The track whose info is being displayed.
	 */
	Audio297078TrackInfoHandler(Audio297078 aActivity, AudioItem aItem) {
		super();
		this.activity = aActivity;
		this.item = aItem;
	}

	/**
	 * Dialog 3 is removed, the track-info fields are filled, and dialog 2 is shown. When metadata
	 * is null, artist, album and year become empty strings. Title and description are always taken
	 * from the item.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		this.activity.removeDialog(3);
		// Toasts are held off while the fields change and re-enabled only right before dialog 2
		// opens.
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
