/*
 * Forwards each received broadcast to PushNotificationService through startWakefulService, which
 * holds a wake lock while the service starts.
 */
package com.pellavo.paythunderexpress;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class WakefulReceiver extends WakefulBroadcastReceiver {
	/**
	 * The component is set explicitly so the intent always reaches PushNotificationService in this
	 * package.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Explícitamente especificar qué Service ejecuta
		startWakefulService(context, intent.setComponent(new ComponentName(
				context.getPackageName(),
				PushNotificationService.class.getName())));
	}
}
