/*
 * Runs a security settings screen where a logged-in user opens password change, defines or resets
 * an mPIN, and turns fingerprint payment on or off. Buttons open confirmation dialogs tagged with
 * numeric codes. Their results come back through the @Subscribe handler onMessageReceived, PIN
 * entry comes back through onPinEntered, and a newly created mPIN arrives through onMPINCreated.
 * Those handlers call resetMpin or prepareFingerprintRequest, which build a signed JSON request
 * from credentials read from preferences and post it with Retrofit. The response callbacks rewrite
 * preferences, close the shared progressDialog and refresh the status views, so progressDialog and
 * enteredMpin carry state between steps.
 */
package com.pellavo.paythunderexpress;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.dialog.PellavoDialogFragment;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.holder.NameHolder;
import com.pellavo.paythunderexpress.holder.ParamsHolder;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.responses.ActivateFingerprintResponse;
import com.pellavo.paythunderexpress.model.responses.BaseResponse;
import com.pellavo.paythunderexpress.helper.NavigationHelper;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Implements PinRequestDialog.PinListener so the PIN dialog opened by showPinInputDialog reports
 * back through onPinEntered with the action code it was created with.
 */
public class SettingsSecurityActivity extends BaseActivity2 implements PinRequestDialog.PinListener {

    /**
     * One progress dialog is shared by the mPIN reset and fingerprint flows.
     * prepareFingerprintRequest reuses it when the field is non-null, and dismissProgressDialog
     * clears the reference only if the dialog was still showing.
     */
    public ProgressDialog progressDialog;

    private RelativeLayout contentLayout;
    private LinearLayout changePassLayout;
    private LinearLayout manageMpinLayout;
    private Button resetMpinButton;
    private TextView mpinStatusText;

    private ProgressBar loadingBar;
    private Context context;
    private ApplicationManager appManager;

    private Button resetFingerprintButton;
    private Button activateFingerprintButton;
    private TextView fingerprintStatusText;
    private LinearLayout fingerprintLayout;
    private View fingerprintView;

    private String language;
    private SharedPreferences preferences = null;
    private String phone = null;
    private String email = null;
    private String terminalId = null;
    private String image = null;
    private String cachedValue = null;
    private String fingerprintPin = null;
    /**
     * Copy of the "clave_pin" preference, used to hash the reset request and to sign fingerprint
     * activation. It is read in onCreate and read again in onMPINCreated, but it is not cleared
     * when a reset empties the preference.
     */
    private String mpin = null;
    private String secretKey = null;
    /**
     * The value 1 selects fingerprint activation in prepareFingerprintRequest; 0, as passed for
     * tag 21, selects removal.
     */
    private final int defaultAction = 1;
    /**
     * PIN typed by the user, set by onPinEntered or onMPINCreated and consumed once.
     * prepareFingerprintRequest uses it for the s2 signature and then sets it back to null, so a
     * later request without a fresh entry carries no s1 or s2.
     */
    private String enteredMpin = null;

    /**
     * Kept so that onPinEntered can close the dialog that showPinInputDialog opened.
     */
    private DialogFragment pinDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Impide capturas de pantalla de esta pantalla
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_settingssecurity);

        this.context = this;

        // Every stored credential below comes from this private "preferences" file. A missing key
        // is read as an empty string rather than null, so the later concatenations and signatures
        // never receive null from these reads.
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        language = Locale.getDefault().getLanguage();

        appManager = (ApplicationManager) getApplicationContext();
        // Paired with the unregister call in onDestroy; together they bracket the time this
        // activity is registered with appManager.appHelper.
        appManager.appHelper.register(context);

        phone = preferences.getString("telefono", "");
        email = preferences.getString("email", "");
        image = preferences.getString("img", "");
        terminalId = preferences.getString("terminal_id", "");
        // Only "clave_pin" is read again later (in onMPINCreated); the other fields keep their
        // values from creation for the life of the activity.
        mpin = preferences.getString("clave_pin", "");
        fingerprintPin = preferences.getString("clave_f_pin", "");
        secretKey = preferences.getString("sk", "");

        loadingBar = (ProgressBar) findViewById(R.id.loading);

        // Must run after setContentView, because initViews looks up views in the inflated layout
        // and immediately sets the mPIN and fingerprint status from appManager.
        initViews();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Google Analytics
        Tracker t = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        // Sends one screen-view hit, named after the activity title, each time the activity is
        // created.
        t.setScreenName(getTitle().toString());
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the loading bar every time the screen returns to the foreground.
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Undoes the register call made in onCreate before the base class tears the activity down.
        appManager.appHelper.unregister(context);
        super.onDestroy();
    }

    /**
     * Receives the PIN dialog's result. It first pops the platform back stack and dismisses
     * pinDialog if it is set, whatever the outcome. Then, only when online, action 1 with a
     * non-null PIN stores the PIN in enteredMpin and starts fingerprint activation, and action -1
     * with a null PIN opens a confirmation dialog tagged 8. When offline, the PIN is dropped and
     * only the no-internet toast appears.
     */
    @Override
    public void onPinEntered(String pin, int action) {
        AppUtils.logMessage("########", " onFragmentInteraction");

        // Cerramos el Fragment
        getFragmentManager().popBackStackImmediate();
        // Cerramos el DialogFragment
        if (pinDialog != null) {
            try {
                AppUtils.logMessage("######## pinfragment", " dismiss");
                // dismissAllowingStateLoss lets the dialog close even after the activity state has
                // been saved. Any exception is only logged, so the PIN below is still processed.
                pinDialog.dismissAllowingStateLoss();
            } catch (Throwable t) {
                AppUtils.logMessage("### Exception: ", " while closing pin dialog " + t.getMessage());
            }
        } else AppUtils.logMessage("######## pinfragment", " NULL");

        if (AppUtils.isNetworkAvailable(context)) {
            switch (action) {
                case 1:
                    if (pin != null) {
                        enteredMpin = pin;
                        // defaultAction is 1, so this path always requests activation.
                        // prepareFingerprintRequest opens the progress dialog, or reuses the one
                        // already held in progressDialog.
                        prepareFingerprintRequest(defaultAction);
                    }
                    break;
                case -1:
                    if (pin == null) {
                        // Tag 8 has no case in onMessageReceived, so the choice made in this
                        // dialog reaches the default branch there.
                        PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept),
                                context.getString(R.string.cancel), context.getString(R.string.cancel_pay_reset_mpin_message), 8, null)
                                .show(getSupportFragmentManager(), "");
                    }
                    break;
            }
        } else {
            AppUtils.showNoInternetToOperateToast(context);
        }
    }

    /**
     * Shows the no-internet message only when the text of event.getConnectivityStatus() equals "offline", ignoring
     * case.
     */
    @Subscribe
    public void onEvent(com.github.pwittchen.networkevents.library.event.ConnectivityChanged event) {
        if (event.getConnectivityStatus().toString().equalsIgnoreCase("offline")) {
            if (event.getConnectivityStatus().toString().equalsIgnoreCase("offline")) {
                showToast(getString(R.string.no_internet));
            }
        }
    }

    /**
     * Overrides the base method to log the message under logTag and show it as a long Snackbar
     * anchored on contentLayout. A null message shows nothing.
     */
    @Override
    protected void showToast(String message) {
        if (message != null) {
            Log.d(logTag, message);
            Snackbar.make(contentLayout, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the user to confirm the mPIN reset.
     *
     * @param view
     */
    public void resetMPIN(View view) {
        AppUtils.logMessage("### RESET mPIN", "-ON-");
        // Tag 7 routes the user's choice to the resetMpin branch of onMessageReceived.
        PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept),
                context.getString(R.string.cancel), context.getString(R.string.reset_mpin_message), 7, null)
                .show(getSupportFragmentManager(), "");
    }

    /**
     * Asks the user to confirm disabling the fingerprint.
     *
     * @param view
     */
    public void resetFingerprint(View view) {
        AppUtils.logMessage("### Desactivar Huella", "-ON-");
        // Tag 21 routes the choice to prepareFingerprintRequest(0), which sends the
        // "unregister.fpin" request.
        PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept),
                context.getString(R.string.cancel), context.getString(R.string.reset_fingerprint_message), 21, null)
                .show(getSupportFragmentManager(), "");
    }

    /**
     * Starts the fingerprint activation depending on the fingerprint status of the device.
     *
     * @param view
     */
    public void activateFingerprint(View view) {
        // Reads the same device fingerprint status that updateFingerprintStatus uses to lay out
        // the section. Status 0 shows an information dialog tagged 23 that has only an accept
        // button. Status 1 shows a confirmation tagged 22 or 24, chosen by isBiometricEnabled. Any
        // other value shows the unexpected error message.
        int fingerprintStatus = AppUtils.getFingerprintStatus(context);

        if (fingerprintStatus == 0) {
            AppUtils.logMessage("### Activar Huella en SO", "-ON-");
            PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept),
                    null, context.getString(R.string.action_register_fingerprint), 23, null)
                    .show(getSupportFragmentManager(), "");
        } else if (fingerprintStatus == 1) {
            AppUtils.logMessage("### Activar Huella en PellaVo", "-ON-");

            // Both tags lead on in onMessageReceived. Tag 22 asks for the mPIN or offers to define
            // one; tag 24 opens the mPIN generation screen directly.
            if (appManager.isBiometricEnabled()) {
                AppUtils.logMessage("### mPIN", " -SI definido en el servidor-");
                PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept),
                        context.getString(R.string.cancel), context.getString(R.string.activate_fingerprint_message), 22, null)
                        .show(getSupportFragmentManager(), "");
            } else {
                AppUtils.logMessage("### mPIN", " -NO definido en el servidor-");
                PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept),
                        context.getString(R.string.cancel), context.getString(R.string.activate_fingerprint_message_no_mpin), 24, null)
                        .show(getSupportFragmentManager(), "");
            }
        } else { // no debería llegar aquí
            Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the result of the PellavoDialogFragment dialogs. getWidth() matches the fifth
     * newInstance argument used in this class (7, 21, 22, 23, 24). Only a getHeight() of 0 goes on
     * to the action.
     */
    @Subscribe
    public void onMessageReceived(ParamsHolder paramsHolder) {
        AppUtils.logMessage("####SettingsSecurityActivity", "onMessageReceived");
        // Each case acts only when getHeight() is 0. If starting an action throws, any open
        // progress dialog is closed and the matching failure message is shown, so a failed start
        // does not leave the dialog on screen.
        switch (paramsHolder.getWidth()) {
            case 7:
                if (paramsHolder.getHeight() == 0) {
                    try {
                        resetMpin();
                    } catch (Throwable t) {
                        dismissProgressDialog();
                        AppUtils.logMessage("###Error al resetear el mPIN", t.getMessage());
                        Snackbar.make(contentLayout, context.getString(R.string.unable_reset_mpin), Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case 21:
                if (paramsHolder.getHeight() == 0) {
                    try {
                        // prepare Fingerprint remove
                        prepareFingerprintRequest(0);
                    } catch (Throwable t) {
                        dismissProgressDialog();
                        AppUtils.logMessage("###Error al desactivar la huella", t.getMessage());
                        Snackbar.make(contentLayout, context.getString(R.string.unable_reset_fingerprint), Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case 23:
                // Tag 23 is informational: the choice is logged and no further action follows.
                AppUtils.logMessage("####", " Se ha informado al usuario c\u00f3mo ha de registrar la huella en el SO...");
                if (paramsHolder.getHeight() == 0) {

                }
                break;
            case 22:
                if (paramsHolder.getHeight() == 0) {
                    AppUtils.logMessage("####", " Se va a activar el uso de la huella para pagar...");
                    try {
                        // Checked again at the moment the user confirms. When it is set, the user
                        // types the existing mPIN in showPinInputDialog, whose result reaches
                        // onPinEntered with action 1.
                        if (appManager.isBiometricEnabled()) {
                            AppUtils.logMessage("####", " Activaci\u00f3n de huella CON mPIN...");
                            showPinInputDialog();
                        } else {
                            // Si el usuario no tiene mPIN creado, se le pide generarlo antes de activar la huella
                            AppUtils.logMessage("####", " Activaci\u00f3n de huella SIN mPIN...");
                            // Without the flag, the user is offered the define-or-change mPIN
                            // confirmation instead of being asked to type a PIN.
                            showMpinConfirmDialog();
                        }
                    } catch (Throwable t) {
                        dismissProgressDialog();
                        AppUtils.logMessage("###Error al activar la huella", t.getMessage());
                        Snackbar.make(contentLayout, context.getString(R.string.unable_activate_fingerprint), Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case 24:
                if (paramsHolder.getHeight() == 0) {
                    AppUtils.logMessage("####", " Se va a activar el uso de la huella para pagar SIN mPIN...");
                    try {
                        // generate mPIN
                        NavigationHelper.openGenerateMpin(context, true);
                    } catch (Throwable t) {
                        dismissProgressDialog();
                        AppUtils.logMessage("###Error al activar la huella", t.getMessage());
                        Snackbar.make(contentLayout, context.getString(R.string.unable_activate_fingerprint), Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Method used to manage the events from the eventbus.
     *
     * @param message
     */
    @Subscribe
    public void onMPINCreated(NameHolder message) {
        // Handles a NameHolder event by using its name as the entered PIN. It marks biometrics
        // enabled, refreshes the mPIN row and reads "clave_pin" again so that mpin matches the
        // stored value. It then opens the progress dialog and, 2000 ms later, starts activation
        // with defaultAction. A null message does nothing.
        AppUtils.logMessage("####SettingsSecurityActivity", "onMPINCreated");
        if (message != null) {
            appManager.setBiometricEnabled(true);
            updateMpinStatus();

            enteredMpin = message.getName();
            // Recuperamos de nuevo el PIN guardado
            mpin = preferences.getString("clave_pin", "");

            AppUtils.logMessage("###### Inserted mPIN-1: ", "****");
            AppUtils.logMessage("###### Clave de pin: ", "****");

            // showing the progress dialog
            progressDialog = ProgressDialog.show(context, null, getString(R.string.starting_fingerprint_activation_process));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Connectivity is checked again when the delayed task runs, since the network
                    // may have dropped during the 2000 ms wait. When offline, the dialog is closed
                    // and nothing is sent.
                    if (AppUtils.isNetworkAvailable(SettingsSecurityActivity.this)) {
                        prepareFingerprintRequest(defaultAction);
                    } else {
                        dismissProgressDialog();
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                }
            }, 2000); // 2000 milliseconds delay
        }
    }

    /**
     * method to initialize views.
     */
    private void initViews() {
        // contentLayout is the anchor of every Snackbar in this class, so it has to be found
        // before any message can be shown.
        contentLayout = (RelativeLayout) findViewById(R.id.content);

        changePassLayout = (LinearLayout) findViewById(R.id.layout_change_pass);
        // Both rows need an active session and a network, checked in that order, so a logged-out
        // user sees the login message even when offline.
        changePassLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appManager.getSessionManager().isLoggedIn()) {
                    if (AppUtils.isNetworkAvailable(context)) {
                        NavigationHelper.openChangePassword(context);
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        manageMpinLayout = (LinearLayout) findViewById(R.id.layout_manage_mpin);
        manageMpinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appManager.getSessionManager().isLoggedIn()) {
                    if (AppUtils.isNetworkAvailable(context)) {
                        // Opens the define-or-change confirmation, whose positive button leads to
                        // the mPIN generation screen.
                        showMpinConfirmDialog();
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        resetMpinButton = (Button) findViewById(R.id.btn_reset_mpin);
        mpinStatusText = (TextView) findViewById(R.id.txt_status);
        // Actualizamos el estado de la configuración PIN
        updateMpinStatus();

        resetFingerprintButton = (Button) findViewById(R.id.btn_reset_fingerprint);
        activateFingerprintButton = (Button) findViewById(R.id.btn_activate_fingerprint);
        fingerprintStatusText = (TextView) findViewById(R.id.txt_status_fingerprint);
        fingerprintLayout = (LinearLayout) findViewById(R.id.layout_fingerprint);
        fingerprintView = (View) findViewById(R.id.view_fingerprint);

        // Actualizamos el estado de la configuración de la huella
        updateFingerprintStatus();
    }

    /**
     * Diálogo para realizar la petición de generación del mPIN
     */
    private void showMpinConfirmDialog() {
        // The message depends on appManager.hasPin: without a PIN the user is asked to define one,
        // otherwise to change it. setCancelable(false) stops the back key and outside touches from
        // closing the dialog. Cancel closes it, and accept opens the generation screen with false.
        String dialogTxt;

        if (!appManager.hasPin()) dialogTxt = getString(R.string.sure_to_define_mpin);
        else dialogTxt = getString(R.string.sure_to_change_mpin);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(dialogTxt)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        NavigationHelper.openGenerateMpin(context, false);
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Actualiza el estado del mPIN
     */
    private void updateMpinStatus() {
        // Driven by appManager.hasPin, not by the local mpin field. A defined mPIN shows the
        // change text and the reset button; otherwise the create text is shown and the reset
        // button is gone.
        if (appManager.hasPin()) {
            AppUtils.logMessage("########", " mPIN IS Defined");
            mpinStatusText.setText(getString(R.string.action_alter_mPin));
            resetMpinButton.setVisibility(View.VISIBLE);
        } else {
            AppUtils.logMessage("########", " mPIN IS NOT Defined");
            mpinStatusText.setText(getString(R.string.action_create_mPin));
            resetMpinButton.setVisibility(View.GONE);
        }
    }

    /**
     * Actualiza el estado de la huella
     */
    private void updateFingerprintStatus() {
        int fingerprintStatus = AppUtils.getFingerprintStatus(context);

        // Status -1 hides the whole fingerprint section and its separator view. Status 0 shows the
        // section with only the activate button. Status 1 shows it and chooses between activate
        // and reset by appManager.hasFastPin. Any other value leaves the views as they are.
        switch (fingerprintStatus) {
            case -1:
                fingerprintLayout.setVisibility(View.GONE);
                fingerprintView.setVisibility(View.GONE);
                break;
            case 0:
                fingerprintLayout.setVisibility(View.VISIBLE);
                fingerprintView.setVisibility(View.VISIBLE);
                fingerprintStatusText.setText(getString(R.string.action_disabled_fingerprint));

                activateFingerprintButton.setVisibility(View.VISIBLE);
                resetFingerprintButton.setVisibility(View.GONE);
                break;
            case 1:
                fingerprintLayout.setVisibility(View.VISIBLE);
                fingerprintView.setVisibility(View.VISIBLE);

                // With the device ready, hasFastPin chooses between the enabled text with the
                // reset button and the disabled text with the activate button.
                if (appManager.hasFastPin()) {
                    fingerprintStatusText.setText(getString(R.string.action_enabled_fingerprint));

                    activateFingerprintButton.setVisibility(View.GONE);
                    resetFingerprintButton.setVisibility(View.VISIBLE);
                } else {
                    fingerprintStatusText.setText(getString(R.string.action_disabled_fingerprint));
                    activateFingerprintButton.setVisibility(View.VISIBLE);
                    resetFingerprintButton.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    private void dismissProgressDialog() {
        // Closes and forgets the dialog only if it is showing. A dialog that is no longer showing
        // keeps its reference in progressDialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * Muestra un diálogo con el teclado para que el usuario introduzca su mPIN (sin recordar)
     */
    private void showPinInputDialog() {
        // Action 1 makes onPinEntered treat the entered PIN as confirmation for fingerprint
        // activation. The dialog is shown on the platform fragment manager, the same one whose
        // back stack onPinEntered pops.
        pinDialog = PinRequestDialog.newInstance(1, getResources().getString(R.string.input_mpin), true);
        pinDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Store into the Shared preferences the Fingerprint PIN
     *
     * @param fingerprint_pin
     */
    private void storeFingerprintPin(String fingerprint_pin) {
        // commit writes synchronously, so the new value is in place before updateFingerprintStatus
        // refreshes the section. A null or blank value calls setDebugMode(false), and any other
        // value calls setDebugMode(true). An exception is logged and swallowed, and in that case
        // the status views are not refreshed.
        try {
            SharedPreferences.Editor editor = preferences.edit();
            // Passing null to putString removes the key instead of storing a value.
            editor.putString("clave_f_pin", fingerprint_pin);
            editor.commit();

            if (fingerprint_pin == null || fingerprint_pin.trim().equals("")) {
                AppUtils.logMessage("######", " La huella NO est\u00e1 activada");
                appManager.setDebugMode(false);
            } else {
                AppUtils.logMessage("######", " La huella SI est\u00e1 activada");
                appManager.setDebugMode(true);
            }
            updateFingerprintStatus();

        } catch (Throwable t) {
            Log.e("Exception", " " + t.getMessage());
        }
    }

    /**
     * Builds the reset request. The "pin" field holds the hash of the stored mpin, secretKey and
     * the current timestamp string joined together, and that same timestamp is sent in "d". The
     * JSON is extended with device info, wrapped by buildSignedRequest under the name
     * "reset.mpin", and sent. The progress dialog opened here is closed by the response callbacks
     * or by the caller's catch.
     */
    void resetMpin() {
        progressDialog = ProgressDialog.show(context, null, getString(R.string.resetting_mpin));

        String date = DateUtils.formatNow();
        String s = CryptoUtils.hash(mpin + secretKey + date);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("u", email);
            jsonObject.put("t", terminalId);
            jsonObject.put("d", date);
            jsonObject.put("pin", s);
        } catch (Throwable e) {
        }

        // addDeviceInfo runs before buildSignedRequest, so the device fields are inside the inner
        // object that buildSignedRequest receives.
        AppUtils.addDeviceInfo(jsonObject, context);
        JSONObject signedJSON = AppUtils.buildSignedRequest("reset.mpin", jsonObject, terminalId, context);

        AppUtils.logMessage("####### INTERNO: ", jsonObject.toString());
        AppUtils.logMessage("####### EXTERNO: ", signedJSON.toString());

        sendResetMpinRequest(signedJSON);
    }

    /**
     * Each call builds a new OkHttp client with 20-second connect and read timeouts, plus a
     * Retrofit adapter for Constantes.URL_CLIENTE_CONTROLLER. The body is the signed JSON as UTF-8
     * bytes typed application/json. Only an encoding failure is caught here; request errors arrive
     * in the callback's failure method.
     */
    void sendResetMpinRequest(JSONObject apiProtocol) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        try {
            TypedByteArray typedByteArray = new TypedByteArray("application/json", apiProtocol.toString().getBytes("UTF-8"));
            ApiEndpointInterface apiService =
                    new RestAdapter.Builder()
                            .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                            .setErrorHandler(new RetrofitErrorHandler(context))
                            .setClient(new OkClient(okHttpClient))
                            .build().create(ApiEndpointInterface.class);

            apiService.createResetMPINRequest(typedByteArray, new Callback<BaseResponse>() {
                @Override
                public void success(BaseResponse baseResponse, Response response2) {

                    // When getEc() is 0, the dialog message changes at once, fingerprint data is
                    // cleared if present, and the rest runs 2000 ms later, leaving the success
                    // message on screen for that time. Any other value closes the dialog and shows
                    // getEd() in a Snackbar.
                    if (baseResponse.getEc() == 0) {
                        progressDialog.setMessage(getString(R.string.reset_mpin_OK));
                        try {
                            // Si la huella está activa, se elimina al resetear el mPIN
                            if (appManager.hasFastPin()) {
                                // The empty value makes storeFingerprintPin call
                                // setDebugMode(false) and refresh the fingerprint section.
                                storeFingerprintPin("");
                            }
                        } catch (Throwable t) {
                            Log.e("Error", " unable to remove fingerprint: " + t.getMessage());
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();

                                // Clears the stored mPIN and the biometric flag before
                                // updateMpinStatus runs. The field mpin keeps the old value until
                                // onMPINCreated reads the preference again.
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("clave_pin", "");
                                editor.commit();
                                appManager.setBiometricEnabled(false);
                                appManager.setLoading(true);

                                updateMpinStatus();

                                // Offers to define a new mPIN straight away, but only when online.
                                if (AppUtils.isNetworkAvailable(SettingsSecurityActivity.this)) {
                                    showMpinConfirmDialog();
                                } else {
                                    Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }, 2000); // 2000 milliseconds delay
                    } else {
                        dismissProgressDialog();
                        AppUtils.logMessage("#####else", "Error: " + baseResponse.getEd());
                        Snackbar.make(contentLayout, "Error: " + baseResponse.getEd(), Snackbar.LENGTH_LONG).show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    dismissProgressDialog();

                    AppUtils.logMessage("#####failure", "Error: " + error.getMessage());
                    // A NETWORK failure shows the generic no-internet text; any other kind shows
                    // the raw error message.
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Snackbar.make(contentLayout, getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    } else
                        Snackbar.make(contentLayout, "Error: " + error.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            });
        } catch (UnsupportedEncodingException uee) {
            // Reached only if UTF-8 encoding is reported as unsupported. It closes the dialog that
            // resetMpin opened.
            dismissProgressDialog();
            AppUtils.logMessage("###Error al resetear el mPIN", uee.getMessage());
            Snackbar.make(contentLayout, context.getString(R.string.unable_reset_mpin), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the signed request to activate (1) or reset (0) the fingerprint.
     */
    private void prepareFingerprintRequest(final int action) {
        // Reuses an existing dialog by changing its message, as happens after onMPINCreated opened
        // one; otherwise it opens a new dialog. Action 1 shows the activating text, and any other
        // value shows the resetting text.
        if (progressDialog == null) {
            if (action == 1) {
                progressDialog = ProgressDialog.show(context, null, getString(R.string.activating_fingerprint));
            } else {
                progressDialog = ProgressDialog.show(context, null, getString(R.string.resetting_fingerprint));
            }
        } else {
            if (action == 1) {
                progressDialog.setMessage(getString(R.string.activating_fingerprint));
            } else {
                progressDialog.setMessage(getString(R.string.resetting_fingerprint));
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("u", email);
            jsonObject.put("t", terminalId);
            String d = DateUtils.formatNow();
            jsonObject.put("d", d);

            AppUtils.logMessage("###### Acci\u00f3n: ", "" + action);
            AppUtils.logMessage("###### Inserted mPIN-2: ", "****");

            // Only activation carries signatures, and only when a PIN was entered. s1 signs the
            // email, secret key, terminal id, timestamp and stored mpin. s2 then combines the
            // stored mpin, s1, the email and the entered PIN, so s2 depends on both PINs and on
            // the same "d" value sent in the request.
            if (action == 1 && enteredMpin != null) {
                String s1 = CryptoUtils.signWithPin(email, secretKey, terminalId, d, mpin);
                String pin = CryptoUtils.signWithPin(mpin, s1, email, enteredMpin);
                AppUtils.logMessage("###### Generated S1: ", "****");
                AppUtils.logMessage("###### Generated S2: ", "****");
                jsonObject.put("s1", s1);
                jsonObject.put("s2", pin);
            }
            // borramos el PIN introducido
            enteredMpin = null;
            AppUtils.logMessage("###### ", "borramos el mPIN introducido...");
        } catch (Throwable e) {
        }

        AppUtils.addDeviceInfo(jsonObject, context);

        final JSONObject signedJSON;
        // The payload is built the same way for both actions; only the name passed to
        // buildSignedRequest differs: "fpin" for action 1 and "unregister.fpin" for any other
        // value.
        if (action == 1)
            signedJSON = AppUtils.buildSignedRequest("fpin", jsonObject, terminalId, context);
        else
            signedJSON = AppUtils.buildSignedRequest("unregister.fpin", jsonObject, terminalId, context);

        AppUtils.logMessage("####### INTERNO: ", jsonObject.toString());
        AppUtils.logMessage("####### EXTERNO: ", signedJSON.toString());

        // The signed payload and its timestamp are fixed now, but the request is sent 2000 ms
        // later, and the network is checked at that moment. When offline, the dialog closes and
        // nothing is sent. Combined with onMPINCreated's own delay, activation after creating an
        // mPIN waits 2000 + 2000 = 4000 ms before sending.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppUtils.isNetworkAvailable(SettingsSecurityActivity.this)) {
                    sendFingerprintRequest(signedJSON, action);
                } else {
                    dismissProgressDialog();
                    Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                }
            }
        }, 2000); // 2000 milliseconds delay
    }

    /**
     * Send the fingerprint request
     *
     * @param apiProtocol
     */
    void sendFingerprintRequest(JSONObject apiProtocol, final int action) {
        // Builds a fresh client the same way as sendResetMpinRequest, with Retrofit logging turned
        // off, and posts the body to createFingerprintRequest. The action value is carried into
        // the callbacks to tell activation (1) from removal.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {
            TypedByteArray typedByteArray = new TypedByteArray("application/json", apiProtocol.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createFingerprintRequest(typedByteArray, new Callback<ActivateFingerprintResponse>() {

                @Override
                public void success(final ActivateFingerprintResponse activateFingerprintResponse, Response response) {

                    // Dismissal is scheduled at 2000 ms, while the follow-up Snackbars below use
                    // 3000 ms. For a response at t = 0, the dialog shows the result text at t = 0,
                    // closes at t = 2 s, and the Snackbar appears at t = 3 s.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                        }
                    }, 2000); // 2000 milliseconds delay

                    if (activateFingerprintResponse != null) {
                        if (activateFingerprintResponse.getEc() == 0) {
                            AppUtils.logMessage("####Request response", " EC = 0");

                            if (action == 1) {
                                // action FINGERPRINT
                                AppUtils.logMessage("####Request response", " -activar-");
                                // Only a non-null fingerprint value is stored. It goes to
                                // "clave_f_pin" through storeFingerprintPin, which also refreshes
                                // the section.
                                if (activateFingerprintResponse.getFingerprint() != null) {

                                    //Show confirmation message
                                    try {
                                        // If progressDialog is null at this point, the resulting
                                        // exception is caught and only the message update is
                                        // skipped.
                                        progressDialog.setMessage(context.getString(R.string.fingerprint_activated));
                                    } catch (Throwable t) {
                                        AppUtils.logMessage("Error setting message", " " + t.getMessage());
                                    }

                                    String fingerprint = activateFingerprintResponse.getFingerprint();
                                    AppUtils.logMessage("*** FINGERPRINT: ", "****");

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Snackbar.make(contentLayout, context.getString(R.string.activate_fingerprint_OK), Snackbar.LENGTH_LONG).show();
                                        }
                                    }, 3000); // 3000 milliseconds delay

                                    storeFingerprintPin(fingerprint);

                                } else {
                                    AppUtils.logMessage("####Request response", " Fingerprint == NULL");

                                    //Show confirmation message
                                    try {
                                        progressDialog.setMessage(context.getString(R.string.fingerprint_not_activated));
                                    } catch (Throwable t) {
                                        AppUtils.logMessage("Error setting message", " " + t.getMessage());
                                    }

                                    AppUtils.logMessage("###Error al activar la huella: ", " Error inesperado, no se recibi\u00f3 el par\u00e1metro 'fingerprint'");

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Snackbar.make(contentLayout, context.getString(R.string.unable_activate_fingerprint), Snackbar.LENGTH_LONG).show();
                                        }
                                    }, 3000); // 3000 milliseconds delay
                                }
                            } else {
                                AppUtils.logMessage("####Request response", " -DESactivar-");
                                // Removal stores an empty value, which storeFingerprintPin treats
                                // as the deactivated state.
                                storeFingerprintPin("");

                                try {
                                    progressDialog.setMessage(context.getString(R.string.fingerprint_reset));
                                } catch (Throwable t) {
                                    AppUtils.logMessage("Error setting message", " " + t.getMessage());
                                }

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Snackbar.make(contentLayout, context.getString(R.string.reset_fingerprint_OK), Snackbar.LENGTH_LONG).show();
                                    }
                                }, 3000); // 3000 milliseconds delay
                            }
                        } else {
                            // When getEc() is not 0, stored data is left untouched and getEd() is
                            // shown once the dialog has closed.
                            try {
                                progressDialog.setMessage(context.getString(R.string.unexpected_error));
                            } catch (Throwable t) {
                                AppUtils.logMessage("Error setting message", " " + t.getMessage());
                            }
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(contentLayout, "Error: " + activateFingerprintResponse.getEd(), Snackbar.LENGTH_LONG).show();
                                }
                            }, 3000); // 3000 milliseconds delay
                        }
                    } else {
                        AppUtils.logMessage("#### Request Response", " NULL");

                        //Show confirmation message
                        try {
                            progressDialog.setMessage(context.getString(R.string.unexpected_error));
                        } catch (Throwable t) {
                            AppUtils.logMessage("Error setting message", " " + t.getMessage());
                        }
                        try {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
                                }
                            }, 3000); // 3000 milliseconds delay
                        } catch (NullPointerException npe) {
                            Log.e("EXCEPTION: ", "" + npe.toString());
                        }
                    }
                    AppUtils.logMessage("####", " Actualizo el estado de la huella...");
                    // Runs on every success path, including null and error responses, once the
                    // branches above have scheduled their messages.
                    updateFingerprintStatus();
                }

                @Override
                public void failure(final RetrofitError error) {
                    // The dialog is dismissed after 2 seconds. If the network is still down,
                    // the no-internet message is also shown.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppUtils.isNetworkAvailable(SettingsSecurityActivity.this)) {
                                dismissProgressDialog();
                            } else {
                                dismissProgressDialog();
                                Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }, 2000); // 2000 milliseconds delay

                    //Show confirmation message
                    try {
                        // The dialog shows the unexpected error text until the 2000 ms task above
                        // closes it.
                        progressDialog.setMessage(context.getString(R.string.unexpected_error));
                    } catch (Throwable t) {
                        AppUtils.logMessage("Error setting message", " " + t.getMessage());
                    }

                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(contentLayout, "Error: \n" + error.getMessage(), Snackbar.LENGTH_LONG).show();

                            }
                        }, 3000); // 3000 milliseconds delay
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(contentLayout, "Error: \n" + error.getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    }, 3000); // 3000 milliseconds delay

                    // Refreshes the section immediately, before any of the delayed tasks above
                    // run.
                    updateFingerprintStatus();
                }
            });
        } catch (UnsupportedEncodingException uee) {
            // The encoding failure path closes the dialog after 2 seconds (with the no-internet
            // message when offline), shows the activation error and refreshes the section.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppUtils.isNetworkAvailable(SettingsSecurityActivity.this)) {
                        dismissProgressDialog();
                    } else {
                        dismissProgressDialog();
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                }
            }, 2000); // 2000 milliseconds delay

            try {
                progressDialog.setMessage(context.getString(R.string.unexpected_error));
            } catch (Throwable t) {
                AppUtils.logMessage("Error setting message", " " + t.getMessage());
            }

            AppUtils.logMessage("###Error al activar la huella: ", uee.getMessage());
            // Unlike the callback paths, this message appears at once, while the dialog is still
            // open.
            Snackbar.make(contentLayout, context.getString(R.string.unable_activate_fingerprint), Snackbar.LENGTH_LONG).show();
            updateFingerprintStatus();
        }
    }

}
