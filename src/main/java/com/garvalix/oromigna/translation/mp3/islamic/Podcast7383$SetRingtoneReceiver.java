/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for the podcast list
 * activity. That activity registers the receiver in onStart and unregisters it in onStop, and the
 * receiver keeps a reference to it.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast7383$SetRingtoneReceiver extends BroadcastReceiver {	
	final Podcast7383 podcast;

	public Podcast7383$SetRingtoneReceiver(Podcast7383 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.garvalix.oromigna.translation.mp3.islamic.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
		} else if ("com.garvalix.oromigna.translation.mp3.islamic.SetRingtoneService.ERROR".equals(action)) {
			
		}
	}
}
