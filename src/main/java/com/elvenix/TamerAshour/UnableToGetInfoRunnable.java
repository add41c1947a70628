package com.elvenix.TamerAshour;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	/**
	 * The activity that shows the message.
	 */
	final Audio297072 activity;

	/**
	 * Construct an UnableToGetInfoRunnable.
	 * 
	 * @param aActivity The activity that shows the message.
	 */
	UnableToGetInfoRunnable(Audio297072 aActivity) {
		super();
		this.activity = aActivity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
