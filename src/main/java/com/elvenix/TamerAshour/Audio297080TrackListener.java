/*
 * Links a MetadataFetchTask for one AudioItem to an Audio297080. A fetched Track goes with the
 * item to showTrackInfo. A failure with ERROR_NO_DATA or ERROR_CONNECTION records its url in
 * lastBadHtml.
 */
package com.elvenix.TamerAshour;

final class Audio297080TrackListener implements MetadataFetchTask.Listener
{
	final Audio297080 owner;
	final AudioItem item;

	Audio297080TrackListener ( Audio297080 owner, AudioItem item )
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
	public final void onFetchFailed ( String url, int code )
	{
		// keep the stream's url only for these two error codes
		if ( code == MetadataFetchTask.ERROR_NO_DATA || code == MetadataFetchTask.ERROR_CONNECTION )
		{
			// Other error codes leave lastBadHtml holding whatever url an earlier such failure
			// stored.
			owner.lastBadHtml = url;
		}
	}
}
