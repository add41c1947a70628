/*
 * Built for each fetch with the activity and the item. Each result therefore reaches showTrackInfo
 * paired with the track it was started for, and a failure can touch nothing but lastHtml.
 */
package com.elvenix.TamerAshour;

/**
 * Hands a fetched track to the activity. A failed fetch changes nothing unless its result code is
 * ERROR_NO_DATA or ERROR_CONNECTION, and then only the stream's url is kept.
 */
final class TrackListener implements MetadataFetchTask.Listener {
	/**
	 * The activity that receives the fetched metadata.
	 */
	final Audio297072 activity;

	/**
	 * The track whose metadata is being fetched.
	 */
	final AudioItem item;
	
	/**
	 * Construct a TrackListener.
	 * 
	 * @param aActivity The activity that receives the fetched metadata.
	 * @param aItem The track whose metadata is being fetched.
	 */
	TrackListener(Audio297072 aActivity, AudioItem aItem) {
		super();
		this.activity = aActivity;
		this.item = aItem;
	}

	@Override
	public final void onTrackFetched(Track track) {
		// The item passes through unchanged, so the activity knows which track the result belongs
		// to.
		this.activity.showTrackInfo(this.item,track);
	}
	
	@Override
	public final void onFetchFailed(String url, int code) {
		// only these two result codes keep the stream's url
		if (code == MetadataFetchTask.ERROR_NO_DATA || code == MetadataFetchTask.ERROR_CONNECTION) {
			// Any other code leaves lastHtml with whatever it held before.
			this.activity.lastHtml = url;
		}
	}
}
