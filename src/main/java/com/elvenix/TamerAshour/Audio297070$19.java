package com.elvenix.TamerAshour;

import android.widget.Toast;

final class Audio297070$19 implements Runnable {
    final Audio297070 owner;
    
    Audio297070$19(Audio297070 owner) {
      this.owner = owner;
   }
    
    @Override
    public final void run() {
       this.owner.removeDialog(3);
       Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
 }
