/*
 * Shows an AudioItem's own title and description on an Audio297078 screen. It removes dialog 3 and
 * switches off track-info toasts. It then sets the artist, album, year and SHOUTcast fields to
 * blank and opens dialog 2 once toasts are back on.
 */
package com.elvenix.TamerAshour;

final class Audio297078ShowTrackInfoRunnable implements Runnable {
	/**
	 * The activity that shows the track info.
	 */
	final Audio297078 activity;

	/**
	 * The track whose info is being displayed.
	 */
	final AudioItem item;
	
	/**
	 * Construct an Audio297078ShowTrackInfoRunnable.
	 * 
	 * @param aActivity The activity that shows the track info.
	 * @param aItem The track whose info is being displayed.
	 */
	Audio297078ShowTrackInfoRunnable(Audio297078 aActivity, AudioItem aItem) {
		super();
		this.activity = aActivity;
		this.item = aItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.disableTrackInfoToasts();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// All track-info fields are assigned before setSelectorVisibilityFlags and showDialog(2),
		// so anything they read from the activity already belongs to this item.
		this.activity.setSelectorVisibilityFlags();
		this.activity.showingTrackInfo = true;
		this.activity.enableTrackInfoToasts();
		this.activity.showDialog(2);
	}
}
