/*
 * Reports a failed track-info lookup on an Audio297080: run removes dialog 3 and shows the
 * unable_to_get_track_info string in a long toast, using the screen as the Context.
 */
package com.elvenix.TamerAshour;

import android.widget.Toast;

final class Audio297080UnableToGetInfoRunnable implements Runnable
{
	final Audio297080 owner;
	
	Audio297080UnableToGetInfoRunnable ( Audio297080 owner )
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed and the failure is reported in a long toast.
		owner.removeDialog ( 3 );
		Toast.makeText ( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();	
	}
}
