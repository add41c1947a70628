package com.elvenix.TamerAshour;

/**
 * Passes a fetched track to the activity. On failure, only result codes -3 and -1 store the
 * returned html on the activity; any other code is ignored.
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
	public final void onFetchFailed(String html,int msgId) {
		// only these two result codes keep the returned html
		if (msgId == -3 || msgId == -1) {
			this.activity.lastHtml = html;
		}
	}
}
