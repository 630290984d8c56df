/*
 * Base activity that gives subclasses private shared preferences, network-state monitoring and
 * toast helpers. onCreate opens the preferences and builds the NetworkEvents monitor on the
 * application bus. onResume warns when offline, registers this activity on that bus, marks the app
 * visible and starts the monitor. onPause undoes each of those steps, so bus registration lasts
 * only while the activity is in the foreground.
 */
package com.pellavo.paythunderexpress;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.github.pwittchen.networkevents.library.NetworkEvents;
import com.pellavo.paythunderexpress.util.AppUtils;

public class BaseActivity2 extends AppCompatActivity {
	protected final String logTag = getClass().getName();
	protected SharedPreferences prefs;
	private NetworkEvents monitor;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opens the private preferences file named "preferences", which WebViewActivity also reads
		// for keys such as terminal_id.
		this.prefs = getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		// The monitor posts network and internet-check events to the same bus that this activity
		// registers on in onResume.
		this.monitor = new NetworkEvents(
				getApplicationContext(), ApplicationManager.getBus()).enableInternetCheck();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!AppUtils.isNetworkAvailable(this)) {
			showToast(getString(R.string.no_internet));
		}
		ApplicationManager.getBus().register(this);
		ApplicationManager.markVisible();
		this.monitor.register();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Quitar el registro hecho en onResume
		ApplicationManager.getBus().unregister(this);
		ApplicationManager.markHidden();
		// Contraparte de register() en onResume
		this.monitor.unregister();
	}

	protected void setSubtitle2(final String subtitle) {
		// getSupportActionBar returns null when the theme has no action bar; the exception is
		// logged instead of crashing the screen.
		try {
			getSupportActionBar().setSubtitle(subtitle);
		} catch (final NullPointerException e) {
			Log.e(logTag, "Error al mostrar subtítulo en ActionBar");
		}
	}

	protected void showToast(final String message) {
		// A null message is dropped: it is neither logged nor shown.
		if (message != null) {
			Log.d(logTag, message);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	protected void showMessageAndFinish(final String message) {
		this.showToast(message);
		this.finish();
	}
}
