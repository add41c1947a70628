/*
 * Carries the result of a MetadataFetchTask for one AudioItem back to an Audio297078. A fetched
 * Track goes, together with the item given at construction, to the activity's showTrackInfo, which
 * decides how to display it. The listener holds no state besides the activity and the item, so one
 * instance serves a single fetch request.
 */
package com.elvenix.TamerAshour;

/**
 * Passes a fetched track to the activity. On failure, only result codes ERROR_NO_DATA and
 * ERROR_CONNECTION store the stream's url on the activity; any other code is ignored.
 */
final class Audio297078TrackListener implements MetadataFetchTask.Listener {
	/**
	 * The activity that receives the fetched metadata.
	 */
	final Audio297078 activity;

	/**
	 * The track whose metadata is being fetched.
	 */
	final AudioItem item;
	
	/**
	 * Construct an Audio297078TrackListener.
	 * 
	 * @param aActivity The activity that receives the fetched metadata.
	 * @param aItem The track whose metadata is being fetched.
	 */
	Audio297078TrackListener(Audio297078 aActivity, AudioItem aItem) {
		super();
		this.activity = aActivity;
		this.item = aItem;
	}

	@Override
	public final void onTrackFetched(Track track) {
		// The item is passed back with the track so the activity can match the result to its
		// request.
		this.activity.showTrackInfo(this.item,track);
	}
	
	@Override
	public final void onFetchFailed(String url, int code) {
		// only these two result codes keep the stream's url
		if (code == MetadataFetchTask.ERROR_NO_DATA || code == MetadataFetchTask.ERROR_CONNECTION) {
			// Each qualifying failure overwrites the url stored by an earlier one, so lastHtml
			// holds only the most recent.
			this.activity.lastHtml = url;
		}
	}
}
