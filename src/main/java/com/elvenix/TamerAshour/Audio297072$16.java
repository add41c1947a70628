package com.elvenix.TamerAshour;

/**
 * Hands a fetched track to the activity. A failed fetch changes nothing unless its result code is
 * -3 or -1, and then only the returned html is kept.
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
	public final void onFetchFailed(String html,int msgId) {
		// only these two result codes keep the returned html
		if (msgId == -3 || msgId == -1) {
			this.activity.lastHtml = html;
		}
	}
}
