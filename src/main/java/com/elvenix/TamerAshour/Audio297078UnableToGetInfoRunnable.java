package com.elvenix.TamerAshour;

import android.widget.Toast;

final class Audio297078UnableToGetInfoRunnable implements Runnable {
	/**
	 * The activity that shows the message.
	 */
	final Audio297078 activity;

	/**
	 * Construct an Audio297078UnableToGetInfoRunnable.
	 * 
	 * @param aActivity The activity that shows the message.
	 */
	Audio297078UnableToGetInfoRunnable(Audio297078 aActivity) {
		super();
		this.activity = aActivity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
