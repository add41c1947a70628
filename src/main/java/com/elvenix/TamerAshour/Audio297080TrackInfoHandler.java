/*
 * Receives a TrackMetadata result through TrackInfoCallback and shows it on an Audio297080 in
 * dialog 2. The title and description come from the AudioItem held since construction. Artist,
 * album and year come from the metadata when it is non-null. Toasts are disabled during the field
 * updates and re-enabled right before showDialog.
 */
package com.elvenix.TamerAshour;

final class Audio297080TrackInfoHandler implements TrackInfoCallback
{
	final Audio297080 owner;
	final AudioItem item;

	Audio297080TrackInfoHandler ( Audio297080 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo ( TrackMetadata metadata )
	{
		// Dialog 3 is removed before dialog 2 shows the new info.
		owner.removeDialog ( 3 );
		owner.disableTrackInfoToasts();

		owner.trackInfoTitle = item.title;

		if ( metadata != null )
		{
			// Values are copied as given, so a null artist, album or year inside the metadata is
			// stored as null, not blank.
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			// Without metadata, the fields are blanked so values from an earlier track are not
			// shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The SHOUTcast info is always cleared, even when metadata is present.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.setSelectorVisibilityFlags();
		owner.showingTrackInfo = true;
		owner.enableTrackInfoToasts();
		owner.showDialog ( 2 );
	}
}
