package com.elvenix.TamerAshour;

final class Audio297080$16 implements MetadataFetchTask.Listener
{
	final Audio297080 owner;
	final AudioItem item;

	Audio297080$16 ( Audio297080 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackFetched ( Track track )
	{
		owner.showTrackInfo ( item, track );
	}

	@Override
	public final void onFetchFailed ( String htmlSource, int error )
	{
		// keep the page source only for these two error codes
		if ( error == -3 || error == -1 )
		{
			// Other error codes leave lastBadHtml holding whatever page source an earlier -3 or -1
			// error stored.
			owner.lastBadHtml = htmlSource;
		}
	}
}
