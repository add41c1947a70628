/*
 * Fills an Audio297080's track-info fields from an AudioItem and opens dialog 2 after removing
 * dialog 3. Track-info toasts are off while the fields are replaced and back on just before the
 * dialog shows.
 */
package com.elvenix.TamerAshour;

/**
 * Shows only the item's title and description, with every other track field blank.
 */
final class Audio297080ShowTrackInfoRunnable implements Runnable
{
	final Audio297080 owner;
	final AudioItem item;

	Audio297080ShowTrackInfoRunnable ( Audio297080 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog ( 3 );
		owner.disableTrackInfoToasts();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Runs only after every field is assigned, so it sees this item's values.
		owner.setSelectorVisibilityFlags();
		owner.showingTrackInfo = true;
		owner.enableTrackInfoToasts();
		owner.showDialog ( 2 );
	}
}
