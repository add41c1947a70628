package com.elvenix.TamerAshour;

/**
 * Shows only the item's title and link, with every other track field blank.
 */
final class Audio297080$18 implements Runnable
{
	final Audio297080 owner;
	final AudioItem item;

	Audio297080$18 ( Audio297080 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog ( 3 );
		Audio297080.resetTrackInfoState ( owner );

		// Here refreshTrackInfo runs before the fields are set and before showingTrackInfo is
		// true.
		Audio297080.refreshTrackInfo ( owner );

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoGenre = "";
		owner.trackInfoLink = item.link;

		Audio297080.updateTrackDisplay ( owner );
		owner.showingTrackInfo = true;
		owner.showDialog ( 2 );
	}
}
