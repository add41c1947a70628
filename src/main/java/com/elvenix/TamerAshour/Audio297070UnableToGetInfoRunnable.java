package com.elvenix.TamerAshour;

import android.widget.Toast;

final class Audio297070UnableToGetInfoRunnable implements Runnable {
    final Audio297070 owner;
    
    Audio297070UnableToGetInfoRunnable(Audio297070 owner) {
      this.owner = owner;
   }
    
    @Override
    public final void run() {
       this.owner.removeDialog(3);
       Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
 }
