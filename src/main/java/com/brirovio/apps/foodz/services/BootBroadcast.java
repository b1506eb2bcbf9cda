/*
 * Starts ReservationService whenever a broadcast arrives; the received intent's action and extras
 * are ignored.
 */
package com.brirovio.apps.foodz.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcast extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, ReservationService.class));
	}
}
