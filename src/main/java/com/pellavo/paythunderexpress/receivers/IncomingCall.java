/*
 * Registers a call-state listener with the telephony service the first time any broadcast reaches
 * this receiver. From then on, the listener stops ListeningService each time the phone starts
 * ringing, provided the application reports that service as running. The listener is kept in a
 * static field, so registration happens once per process. Being an inner class, it reads the
 * context stored by the receiver instance that created it.
 */
package com.pellavo.paythunderexpress.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.services.ListeningService;

/**
 * Escucha eventos de llamadas recibidas/salientes para detener el servicio de
 * escucha si se escucha una llamada entrante.
 * 
 */
public class IncomingCall extends BroadcastReceiver {

	private Context context;

	/**
	 * Static so that later broadcasts, which are handled by new receiver instances, find it set
	 * and skip registering a second listener.
	 */
	private static CallStateListener callStateListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		try {
			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (callStateListener == null) {
				callStateListener = new CallStateListener();
				telephony.listen(callStateListener,
						PhoneStateListener.LISTEN_CALL_STATE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Listener Class que implementa las acciones a realizar cuando ocurren los
	 * eventos de llamadas recibidas/salientes.
	 * 
	 * 
	 */
	private class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if (((ApplicationManager) context.getApplicationContext())
						.isServiceRunning(ListeningService.class)) {
					Intent service = new Intent(context, ListeningService.class);
					context.stopService(service);
				}
			}
		}

	}
}
