/*
 * Launcher screen that shows a loading layout, loads stored settings in the background and then
 * moves on to SearchOffersActivity. onCreate starts InitTask. Its worker thread runs loadSettings,
 * which fills the fields from preferences, may queue a validation-error dialog and sends an
 * analytics screen hit. Its UI-thread completion then calls openSearchOffers. The dialog callbacks
 * use the context, phone fields and application manager set in loadSettings, so they depend on
 * InitTask having run first.
 */
package com.pellavo.paythunderexpress;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.interfaces.DialogInputListener;
import com.pellavo.paythunderexpress.util.AppUtils;

/**
 * Launcher Activity called when the App is started.
 * It loads the settings in a background task and then opens the search offers activity.
 */
public class MainActivity extends AppCompatActivity implements DialogInputListener, DialogButtonListener {

    private Context context;
    /**
     * Codes compared with the request and button ids passed back to the dialog callbacks: 3 for
     * phone validation and 4 for MPIN generation.
     */
    private final int ACTION_VALIDATE_PHONE = 3;
    private final int ACTION_GENERATE_MPIN = 4;
    private ApplicationManager appManager = null;
    /**
     * These two fields are static, so they are shared by every instance and outlive the activity.
     * loadSettings overwrites them on each start.
     */
    private static SharedPreferences prefs = null;
    private static String terminalId = null;
    private String registrationId = null;
    private String phone = null;
    private String phoneCountryCode = null;
    private String email = null;


    /**
     * Starts an async task to load the settings and opens the SearchOffers activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.layout_loading);

        Log.e("*******MAIN ", "onCreate");

        // Settings load on a worker thread, and openSearchOffers runs afterwards on the UI thread.
        new InitTask().execute();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Intercept back button press and go to the home screen instead.
     */
    @Override
    public void onBackPressed() {
        // The activity is left in place rather than finished.
        exit();
    }


    /***************************************************
     * DIALOG INTERFACE METHODS *
     ***************************************************/

    @Override
    public void onInputResult(int requestCode, String phone, String phoneCC) {
        switch (requestCode) {
            case ACTION_VALIDATE_PHONE:
                // Without a connection, only a toast is shown and the screen stays open.
                if (AppUtils.isNetworkAvailable(context)) {
                    Intent i = new Intent(context, ValidarMovilActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putString("telefono", phone);
                    bundle.putString("telefono.cc", phoneCC);
                    i.putExtras(bundle);
                    context.startActivity(i);
                    // This screen finishes once the validation screen opens.
                    finish();
                } else {
                    AppUtils.showNoInternetToast(context);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void respButtonAccept(int btnId) {
        switch (btnId) {
            case ACTION_GENERATE_MPIN:
                if (AppUtils.isNetworkAvailable(context)) {
                    Intent i = new Intent(context, GenerateMpinActivity.class);
                    Bundle bundle = new Bundle();
                    // Sends the phone and country code loaded from preferences, not values typed
                    // into a dialog.
                    bundle.putString("telefono", phone);
                    bundle.putString("telefono.cc", phoneCountryCode);
                    i.putExtras(bundle);
                    context.startActivity(i);
                } else {
                    AppUtils.showNoInternetToast(context);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void respButtonCancel(int btnId) {
        switch (btnId) {
            case ACTION_VALIDATE_PHONE:
                // Cancelling validation logs out first, then continues to the offers screen.
                appManager.logout();
                openSearchOffers();
                break;

            default:
                break;
        }
    }

    @Override
    public void respOnCancelListener(int requestCode) {
        switch (requestCode) {
            case ACTION_VALIDATE_PHONE:
                break;

            default:
                break;
        }
    }


    /***************************************************
     * INTERNAL METHODS *
     ***************************************************/

    // Load settings from internal memory
    private void loadSettings() {
        this.context = this;
        this.appManager = (ApplicationManager) getApplicationContext();
        this.prefs = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        this.terminalId = prefs.getString("terminal_id", "");
        this.registrationId = prefs.getString("registration_id", "");
        this.phone = prefs.getString("telefono", "");
        this.phoneCountryCode = prefs.getString("telefono.cc", "");
        this.email = prefs.getString("email", "");
        // Lock the screen to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Bundle.getInt returns 0 for a missing key, so an extras bundle without result also shows
        // the validation error.
        Bundle aux = getIntent().getExtras();
        if (aux != null) {
            int result = aux.getInt("result");
            if (result == 0) {
                // loadSettings runs on InitTask's worker thread, so the dialog goes to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showValidationError();
                    }
                });
            }
        }

        // Analytics screen tracking
        com.google.android.gms.analytics.Tracker mTracker = appManager.getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        // Advertising id collection is enabled on the tracker before the screen hit is sent.
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName(this.getTitle().toString());
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    // Sends the user to the home screen
    private void exit() {
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_HOME);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(main);
    }

    // Shows a dialog window when the card validation has failed
    private void showValidationError() {
        // The dialog cannot be cancelled, so only its OK button dismisses it.
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
        aBuilder.setTitle(getResources().getString(R.string.validating_card));
        aBuilder.setMessage(getResources().getString(R.string.error_validating_card)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = aBuilder.create();
        alert.show();
    }

    private void openSearchOffers() {
        // Finishing keeps the launcher screen out of the back stack behind the offers screen.
        Intent i = new Intent(context, SearchOffersActivity.class);
        context.startActivity(i);
        finish();

    }


    /**
     * Loads setting from internal storage and fire the SearchOffers activity
     */
    private class InitTask extends AsyncTask<Void, Void, Void> {

        /**
         * doInBackground runs on a worker thread and onPostExecute on the UI thread, so
         * openSearchOffers starts only after loadSettings has returned.
         */
        protected Void doInBackground(Void... values) {
            return this.doInitWork(values);
        }

        protected void onPostExecute(Void result) {
            this.onInitDone(result);
        }

        protected Void doInitWork(Void... values) {
            loadSettings();
            return null;
        }

        protected void onInitDone(Void result) {
            openSearchOffers();
        }
    }
}
