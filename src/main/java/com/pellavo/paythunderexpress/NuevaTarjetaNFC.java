/*
 * Reads a payment card over NFC when the activity is launched with an ACTION_TECH_DISCOVERED
 * intent, and forwards the PAN and expiry to NuevaTarjeta. This needs a logged-in session; without
 * one, a dialog offers login or cancel. Read failures and missing NFC hardware are reported
 * through AcceptDialog with option 1; accepting or dismissing it finishes the activity. The
 * activity also finishes on any pause, so each launch handles a single read.
 */
package com.pellavo.paythunderexpress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.dialog.AcceptDialog;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.model.BaseActivity;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.nfc.EmvCardReader;
import com.pellavo.paythunderexpress.util.emv.CardInfo2;
import com.pellavo.paythunderexpress.util.emv.DataException;

@SuppressLint({"NewApi", "DefaultLocale"})
public class NuevaTarjetaNFC extends BaseActivity implements DialogButtonListener {

	public final String tag = NuevaTarjetaNFC.class.getName();
	private final int requestCode = 1;
	private Context context = null;
	private NfcAdapter nfcAdapter = null;
	private ApplicationManager appManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.nueva_tarjeta_nfc);

		// The application object is cast to ApplicationManager to reach the session manager and
		// the analytics tracker.
		appManager = (ApplicationManager) context.getApplicationContext();

		// Check if there is an open session
		boolean sessionOpen = appManager.getSessionManager().isLoggedIn();

		if(sessionOpen) {
			// getDefaultAdapter returns null on devices without NFC, which leads to the
			// informational dialog below.
			nfcAdapter = NfcAdapter.getDefaultAdapter(this);

			if (nfcAdapter != null) {

				// check this intent is ACTION_TECH_DISCOVERED
				if ((this.getIntent() != null)
						&& (this.getIntent().getAction() != null)
						&& this.getIntent().getAction()
						.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {

					// read the card data
					EmvCardReader books = new EmvCardReader();
					CardInfo2 book = null;
					try {
						// readCard parses the tag from the launching intent; a null result and a
						// DataException both end in an AcceptDialog.
						book = books.readCard(context, this.getIntent());

						if (book != null) {
							Toast.makeText(context,
									getString(R.string.tarjeta_leida_correctamente),
									Toast.LENGTH_SHORT).show();

							Intent intent = new Intent(context, NuevaTarjeta.class);

							// NuevaTarjeta receives the card under the extras "pan", "month" and
							// "year".
							intent.putExtra("pan", book.getPan());
							intent.putExtra("month", book.getMonth());
							intent.putExtra("year", book.getYear());

							startActivity(intent);
							finish();
						} else {
							AcceptDialog.showAcceptDialog(context, this, 1,
									getString(R.string.aplication_name),
									getString(R.string.datos_tarjeta_no_se_cargaron), false);
						}


					} catch (DataException nfce) {
						// Shows the exception's message, with fixed fallback text, in the same
						// option-1 dialog.
						AcceptDialog.showAcceptDialog(context, this, 1,
								getString(R.string.aplication_name),
								(nfce == null) ? "NFCException"
										: nfce.getMessage(), false);
					}
				}
			} else {
				// Shows the dialog only while the activity is not finishing; otherwise it just
				// logs.
				if (!isFinishing()) {
					// Does not exist NFC
					AcceptDialog.showAcceptDialog(context, this, 1,
							getString(R.string.info),
							getString(R.string.api_version_nfc), false);
				} else {
					Log.e(tag, "Cannot get the default adapter");
				}
			}
		}else{
			showNoSessionDialog();
		}

		//Google Analytics
		Tracker mTracker = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
		mTracker.setScreenName(getTitle().toString());
		mTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Any pause ends the activity, including the one caused by starting NuevaTarjeta or
		// LoginActivity, so returning to the app never resumes this screen.
		finish();
	}

	@Override
	public void respButtonAccept(int optDialog) {
		// Option 1 is the only id used by the dialogs here; accepting it closes the activity.
		switch (optDialog) {
			case 1:
				finish();
				break;

			default:
				break;
		}
	}

	@Override
	public void respButtonCancel(int optDialog) {
		// Cancel on option 1 leaves the activity open.
		switch (optDialog) {
			case 1:
				break;

			default:
				break;
		}

	}

	@Override
	public void respOnCancelListener(int view) {
		// Dismissing option 1, for example with Back, also finishes the activity.
		switch (view) {
			case 1:
				finish();
				break;

			default:
				break;
		}
	}

	/**
	 * This is a method to display an alert to inform that there's no open
	 * session and give the user the oportunity to login
	 */
	private void showNoSessionDialog(){

		// The neutral button starts login; the negative button finishes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(this.getString(R.string.error_no_session));
		builder.setMessage(this.getString(R.string.login_required));
		builder.setIcon(R.drawable.infoicon);
		builder.setNeutralButton(this.getString(R.string.login), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//start login
				login();
			}
		});
		builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//go back
				finish();
			}
		});
		builder.show();
	}

	/**
	 * This method starts the login activity
	 */
	private void login(){

		//check for network connectivity
		if(AppUtils.isNetworkAvailable(this)){
			// Without a network connection only a toast is shown, and the activity stays open with
			// its dialog already closed.
			Intent intent = new Intent((Context)this, LoginActivity.class);
			// The scene transition is used only above SDK 21; both branches finish this activity.
			if (Build.VERSION.SDK_INT > 21) {
				ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this);
				ActivityCompat.startActivity(this, intent, options.toBundle());
				finish();
			} else {
				startActivity(intent);
				finish();
			}
		}else{
			AppUtils.showNoInternetToast(this);
		}
	}
}
