/*
 * Runs a two-round server exchange that sets or changes a four-character MPIN. On create, a signed
 * "mpin1" request returns a request ID, an encrypted registration code (decrypted with the stored
 * "sk" key) and an action type: "cnp" for a new PIN, "mep" for a change. PinRequestDialog
 * fragments collect entries, which come back to onPinEntered tagged with a step code, until two
 * matching entries pass checkPinAndContinue. A signed "mpin2" request then sends the PIN encrypted
 * with first-round values, and its reply may replace the stored "clave_pin". Result dialogs end in
 * respButtonAccept.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.dialog.AcceptDialog;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.holder.NameHolder;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.responses.ManageMPIN_1Response;
import com.pellavo.paythunderexpress.model.responses.ManageMPIN_2Response;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Implements PinListener to receive PIN entries and DialogButtonListener to receive AcceptDialog
 * buttons. All flow state lives in fields so the asynchronous Retrofit callbacks and the dialog
 * results can pass values from one step to the next.
 */
public class GenerateMpinActivity extends AppCompatActivity implements PinRequestDialog.PinListener, DialogButtonListener  {
    private Context context = null;
    private ProgressDialog progressDialog = null;
    private SharedPreferences prefs = null;
    private String terminalId = null;
    private String email = null;
    private String phone = null;
    private String phoneCc = null;
    /**
     * Plain registration code from the mpin1 reply; it stays null until that reply decrypts. The
     * mpin2 round uses it in the verification hash, and the new-PIN flow also uses it to encrypt
     * the PIN.
     */
    private String regCodeDecrypted = null;
    /**
     * Set only from a successful mpin1 reply. requestMpin2, checkPinAndContinue, updateTitle and
     * both result dialogs call equals on it, so none of them may run before that reply arrives.
     */
    private String actionType = null;
    private ApplicationManager appManager;

    /**
     * Step codes passed to PinRequestDialog and handed back to onPinEntered, which handles
     * STEP_PIN_PROMPT, STEP_CONFIRM_PIN and STEP_OLD_PIN.
     */
    private final int STEP_NEW_PIN = 1;
    private final int STEP_PIN_PROMPT = 2;
    private final int STEP_CONFIRM_PIN = 3;
    private final int STEP_TITLE = 4;
    private final int STEP_OLD_PIN = 5;

    /**
     * Request codes for AcceptDialog, echoed back to respButtonAccept; only CODE_SUCCESS and
     * CODE_FAILURE trigger an action there, so the info dialog just closes.
     */
    private final int CODE_INFO_DIALOG = 6;
    private final int CODE_SUCCESS = 7;
    private final int CODE_FAILURE = 8;

    /**
     * pin1 and pin2 hold the first and confirming entries of the new PIN, and oldPin holds the
     * current PIN in the change flow; a mismatch resets pin1 and pin2 to null but keeps oldPin.
     */
    private String pin1 = null;
    private String pin2 = null;
    private String oldPin = null;
    /**
     * Sent only in the change flow, and filled by computeChangedPinValues.
     */
    private String s1 = null;
    private String s2 = null;

    /**
     * PIN key read from preferences in onCreate; the change flow derives s1 and the new PIN's
     * encryption key from it. A successful mpin2 reply may overwrite the stored copy but not this
     * field.
     */
    private String clavePin = null;

    /**
     * Change-flow PIN, encrypted under the derived key; the new-PIN flow encrypts inline in
     * requestMpin2 instead.
     */
    private String pinEncrypted = null;
    /**
     * Request ID from mpin1, sent back unencrypted in mpin2 and hashed into the verification code.
     */
    private String requestId = null;

    private TextView mpin1View;
    private TextView mpin2View;
    private Button btnAccept;
    /**
     * Read from the "is_activiting_fingerprint" extra. When true, the result is posted on
     * appHelper and the activity finishes instead of opening offers.
     */
    private Boolean isActivating;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the window in the recent-apps list while PINs
        // are on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_mpin_definition);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;

        appManager = ((ApplicationManager)getApplicationContext());
        // Paired with unregister in onDestroy.
        appManager.appHelper.register(context);

        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        // terminal_id, email and clave_pin default to an empty string when they are absent.
        terminalId = prefs.getString("terminal_id", "");
        email = prefs.getString("email", "");
        clavePin = prefs.getString("clave_pin", "");

        bindViews();

        Bundle extras = getIntent().getExtras();

        // getExtras() returns null for an intent without extras, so callers must always supply
        // this bundle; getBoolean defaults to false when the key is missing.
        phone = extras.getString("telefono");
        phoneCc = extras.getString("telefono.cc");
        isActivating = extras.getBoolean("is_activiting_fingerprint");

        // Inputs are only ever disabled: the PIN arrives through dialogs, and the two views show
        // only a mask.
        setInputsEnabled(false);
        // The first request starts at once, and every later step waits on its reply.
        beginMpin1Flow();

        // Reports this screen view to the analytics tracker under the activity title.
        Tracker tracker = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        tracker.setScreenName(this.getTitle().toString());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // Back never closes directly: it asks for confirmation and, on yes, goes to the offers
        // screen.
        confirmFinish();
    }

    @Override
    protected void onDestroy() {
        appManager.appHelper.unregister(context);
        super.onDestroy();
    }

    /**
     * Builds the first-round payload from email, terminal ID and the current date, adds device
     * info, and has AppUtils sign it under the name "mpin1". The progress dialog shown here is
     * dismissed on every outcome of postMpin1.
     */
    void requestMpin1() {
        progressDialog = ProgressDialog.show(context, null, getString(R.string.checking_mpin));

        // Crear un json con la petición
        JSONObject paramsJson = new JSONObject();
        // A JSONException from put is swallowed, and the request is still signed with whatever
        // keys were added.
        try {
            paramsJson.put("u", email);
            paramsJson.put("t", terminalId);
            paramsJson.put("d", DateUtils.formatNow());
        } catch (Throwable t) {
            // No hago nada
        }

        AppUtils.addDeviceInfo(paramsJson, context);

        JSONObject json = AppUtils.buildSignedRequest("mpin1", paramsJson, terminalId, context);

        postMpin1(json);
    }

    /**
     * Sends the signed JSON as a raw UTF-8 body through Retrofit over OkHttp, with 20-second
     * connect and read timeouts. The result arrives asynchronously on the Callback, and both
     * success and failure dismiss the progress dialog.
     */
    void postMpin1(JSONObject jsonRequest) {

        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setReadTimeout(20L, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(20L, TimeUnit.SECONDS);
        try {
            // getBytes("UTF-8") declares UnsupportedEncodingException; the catch below only logs
            // and dismisses the progress dialog, so no further step runs.
            TypedByteArray typedBytes = new TypedByteArray("application/json", jsonRequest.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(httpClient))
                    .build();

            ApiEndpointInterface apiEndpointInterface = restAdapter.create(ApiEndpointInterface.class);

            apiEndpointInterface.createManageMPIN_1Request(typedBytes, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    handleMpin1Response((ManageMPIN_1Response) o, response);

                }

                public void handleMpin1Response(ManageMPIN_1Response manageMPIN_1Response, Response response1) {
                    dismissProgress();

                    // Procesar la respuesta
                    if (manageMPIN_1Response.getR().equals("OK")) {
                        // Only an "OK" result with error code 0 goes on. A nonzero code shows its
                        // description in an info dialog, and any other result shows it in a toast.
                        if (manageMPIN_1Response.getEc() == 0) { // Success

                            // Guardar el request ID y el reg code descifrados:
                            requestId = manageMPIN_1Response.getRequestID();
                            String regCode = manageMPIN_1Response.getRegCode();
                            // A missing registration code and one that will not decrypt both end
                            // with a generic error toast and no PIN prompt.
                            if (regCode == null) {
                                AppUtils.logMessage("####REG_CODE_CIPH", " - NULL -");
                                Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                            } else {
                                AppUtils.logMessage("####REG_CODE_CIPH", " " + regCode);

                                String secKey = prefs.getString("sk", "");
                                // The key comes from the "sk" preference, and the null check below
                                // treats a null result from decrypt as failure.
                                regCodeDecrypted = CryptoUtils.decrypt(secKey, regCode);
                                if (regCodeDecrypted == null) {
                                    AppUtils.logMessage("####REG_CODE", " - NULL -");
                                    Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                                } else {
                                    // actionType must be set before updateTitle and
                                    // advanceAfterRegCode, because both branch on it. A value
                                    // other than "cnp" or "mep" still gets the change title but
                                    // opens no PIN prompt.
                                    actionType = manageMPIN_1Response.getA(); // "cnp" o "mep"
                                    updateTitle();
                                    if (actionType.equals("cnp")) {
                                        advanceAfterRegCode();
                                    } else if (actionType.equals("mep")) {
                                        advanceAfterRegCode();
                                    }
                                }
                            }
                        } else { // Error code not 0... (el postMpin1() ha ido bien pero la respuesta contiene errores)
                            AcceptDialog.showAcceptDialog(context,GenerateMpinActivity.this,
                                    CODE_INFO_DIALOG, getString(R.string.info)
                                    ,manageMPIN_1Response.getEd()
                                    + "", true);
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), manageMPIN_1Response.getEd(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    dismissProgress();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK))
                        Toast.makeText(getApplicationContext(), "Hubo un error con la conexi\u00f3n: \n" + error, Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), "Hubo un error: \n" + error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (UnsupportedEncodingException uee) {
            Log.e("Exception", " " + uee.getMessage());
            dismissProgress();
        }
    }

    /**
     * Builds the second-round payload. Both variants carry email, terminal, date, the request ID
     * and a verification code. The "cnp" branch adds the PIN encrypted with the registration code,
     * while the other branch adds s1, s2 and the PIN already encrypted by computeChangedPinValues.
     */
    void requestMpin2() {
        progressDialog = ProgressDialog.show(context, null, getString(R.string.checking_mpin));

        // Crear un json con la petición
        JSONObject paramsJson = new JSONObject();
        try {
            if (actionType.equals("cnp")) {
                paramsJson.put("u", email);
                paramsJson.put("t", terminalId);
                paramsJson.put("d", DateUtils.formatNow());
                paramsJson.put("requestID", requestId); // no cifrado
                // The hash input is plain concatenation: request ID "R7" with registration code
                // "ABC" hashes the string "R7ABC".
                paramsJson.put("verificationCode", CryptoUtils.hash(requestId + regCodeDecrypted));
                paramsJson.put("pin", encryptPin(pin1, regCodeDecrypted));
            } else {
                paramsJson.put("u", email);
                paramsJson.put("t", terminalId);
                paramsJson.put("d", DateUtils.formatNow());
                paramsJson.put("requestID", requestId); // no cifrado
                paramsJson.put("verificationCode", CryptoUtils.hash(requestId + regCodeDecrypted)); // no cifrado
                paramsJson.put("s1", s1); // no cifrado
                paramsJson.put("s2", s2); // no cifrado
                paramsJson.put("pin", pinEncrypted); // ciphered
            }
        } catch (Throwable t) {
            // No hago nada
        }

        AppUtils.addDeviceInfo(paramsJson, context);
        JSONObject json = AppUtils.buildSignedRequest("mpin2", paramsJson, terminalId, context);

        postMpin2(json);
    }

    /**
     * The registration code goes to CryptoUtils.encrypt as its first argument and the PIN as its
     * second.
     */
    private static String encryptPin(String pin, String regCode) {
        return CryptoUtils.encrypt(regCode, pin);
    }

    /**
     * Uses the same transport as postMpin1, but parses a ManageMPIN_2Response, and every outcome
     * ends in a success or error AcceptDialog.
     */
    void postMpin2(JSONObject jsonRequest) {

        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setReadTimeout(20L, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(20L, TimeUnit.SECONDS);
        try {
            TypedByteArray typedBytes = new TypedByteArray("application/json", jsonRequest.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(httpClient))
                    .build();

            ApiEndpointInterface apiEndpointInterface = restAdapter.create(ApiEndpointInterface.class);

            apiEndpointInterface.createManageMPIN_2Request(typedBytes, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    handleMpin2Response((ManageMPIN_2Response) o, response);
                }

                public void handleMpin2Response(ManageMPIN_2Response response, Response response1) {
                    dismissProgress();

                    // Only the error code is checked here. A returned PIN key is written to
                    // "clave_pin" synchronously with commit before the success dialog; a null key
                    // leaves the stored value unchanged.
                    if (response.getEc() == 0) {
                        // Actualizar la clave PIN en el prefs (esto pasa tanto
                        // en el proceso de alta como de cambio de PIN)
                        if (response.getPk() != null) {
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putString("clave_pin", response.getPk());
                            prefsEditor.commit();
                        }
                        showSuccessDialog();
                    } else {
                        // Error
                        showErrorDialog();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed request also shows the error dialog, so the user still reaches
                    // respButtonAccept with CODE_FAILURE.
                    dismissProgress();
                    showErrorDialog();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK))
                        Toast.makeText(getApplicationContext(), "Error: \n" + error, Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), "Error: \n" + error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (UnsupportedEncodingException uee) {
            Log.e("Exception", " " + uee.getMessage());
            dismissProgress();
        }
    }

    @Override
    public void onPinEntered(String pin, int pinCallerStep) {

        // Pops the PinRequestDialog fragment that showPinDialog added to the back stack before the
        // next prompt is pushed.
        getFragmentManager().popBackStackImmediate();

        // The first entry leads to confirmation, confirmation leads to the match check, and the
        // old PIN leads to the first new-PIN entry. The views always show the fixed mask "****",
        // whatever the PIN is.
        switch (pinCallerStep) {
            case STEP_PIN_PROMPT:
                mpin1View.setText("****");
                pin1 = pin;
                showPinDialog(STEP_CONFIRM_PIN, getResources().getString(R.string.confirm_mpin));
                break;

            case STEP_CONFIRM_PIN:
                mpin2View.setText("****");
                pin2 = pin;
                checkPinAndContinue();
                break;

            case STEP_OLD_PIN:
                mpin1View.setText("****");
                oldPin = pin;
                // Clears earlier new-PIN entries so that a fresh pair is collected after the old
                // PIN.
                pin1 = null;
                pin2 = null;
                showPinDialog(STEP_PIN_PROMPT, getResources().getString(R.string.input_new_mpin));
                break;
        }
    }

    @Override
    public void respButtonAccept(int dialogCode) {
         // Both codes follow one rule. During fingerprint activation, the outcome is posted on
         // appHelper (pin1 on success, null on failure) and the activity finishes. Otherwise
         // SearchOffersActivity starts and this activity stays on the stack.
         switch (dialogCode){
            case CODE_SUCCESS:
                if(isActivating){
                    AppUtils.logMessage("#####", " HAGO POST de mPINMessage");
                    appManager.appHelper.post(new NameHolder(pin1));
                    finish();
                }else
                    startActivity(new Intent(GenerateMpinActivity.this, SearchOffersActivity.class));
                break;
             case CODE_FAILURE:
                if(isActivating){
                    appManager.appHelper.post(new NameHolder(null));
                    finish();
                }else
                    startActivity(new Intent(GenerateMpinActivity.this, SearchOffersActivity.class));
                break;
        }
    }

    @Override
    public void respOnCancelListener(int i) {

    }

    @Override
    public void respButtonCancel(int dialogCode) {

    }

    private void beginMpin1Flow() {
        requestMpin1();
    }

    private void checkPinAndContinue() {
        // Both flows compare the confirmation with the first entry. The other flow then derives its
        // values from oldPin and pin1.
        if (actionType.equals("cnp")) {
            // pinsMatch also requires exactly four characters, so requestMpin2 is reached only
            // with a valid pair.
            if (pinsMatch()) {
                submitNewPin();
            } else {
                showPinMismatchDialog();
            }
        } else if (pinsMatch()) {
            // Must run first, because requestMpin2 reads s1, s2 and pinEncrypted for the change
            // flow.
            computeChangedPinValues();
            submitChangedPin();
        } else {
            showPinMismatchDialog();
        }
    }

    private void submitNewPin() {
        // Without connectivity only a toast appears; pin1 and pin2 stay set and no new prompt
        // opens.
        if (AppUtils.isNetworkAvailable(context)) {
            requestMpin2();
        } else {
            AppUtils.showNoInternetToast(context);
        }
    }

    private void submitChangedPin() {
        // Same connectivity rule as submitNewPin: offline, only a toast appears and no prompt
        // reopens.
        if (AppUtils.isNetworkAvailable(context)) {
            requestMpin2();
        } else {
            AppUtils.showNoInternetToast(context);
        }
    }

    /**
     * s1 is the hash of the stored PIN key followed by the registration code. The key is derived
     * from the decoded PIN key and the string email + registration code + old PIN, so a different
     * old PIN gives a different key. If deriveKey returns null, s2 keeps its previous value and
     * encryptWithKey receives null.
     */
    private void computeChangedPinValues() {
        s1 = CryptoUtils.hash(clavePin + regCodeDecrypted);
        byte[] clavePinTmp = CryptoUtils.decodeBytes(clavePin);
        byte[] key = CryptoUtils.deriveKey(clavePinTmp, email + regCodeDecrypted + oldPin);
        if (key != null) {
            // This local s2 shadows the field: it holds the encoded key, and the field receives
            // the hash of s1 followed by it.
            String s2 = CryptoUtils.encodeBytes(key);
            this.s2 = CryptoUtils.hash(s1 + s2);
        }

        pinEncrypted = CryptoUtils.encryptWithKey(key, pin1);
    }


    /**
     * Called on yes from the back confirmation; unlike respButtonAccept, it finishes this activity
     * after starting offers.
     */
    public void goToOffers(){

        Intent i = new Intent(context, SearchOffersActivity.class);
        context.startActivity(i);

        finish();
    }

    /**
     * Rejects null or any length other than four before comparing: "1234"/"1234" matches, but
     * "12345"/"12345" does not.
     */
    private boolean pinsMatch() {
        if (pin1 == null || pin2 == null || pin1.length() != 4 || pin2.length() != 4)
            return false;
        return pin1.equals(pin2);
    }

    private void advanceAfterRegCode() {
        // get pin from user:
        if (actionType.equals("cnp")) { // Alta de nuevo MPIN
            mpin1View.setError(null);
            showPinDialog(STEP_PIN_PROMPT, getResources().getString(R.string.input_new_mpin));
        } else { // Cambio de MPIN
            // The change flow asks for the old PIN first. If it is already known and pin1 is null,
            // the new-PIN prompt opens; with both set, nothing is shown.
            if (oldPin == null) {

                mpin1View.setError(null);
                showPinDialog(STEP_OLD_PIN, getResources().getString(R.string.input_old_pin));
                pin1 = null;
                pin2 = null;
            } else if (pin1 == null) {
                showPinDialog(STEP_PIN_PROMPT, getResources().getString(R.string.confirm_mpin));
            }
        }
    }

    /**
     * Clears both entries and their masks, then reopens only the first-entry prompt once OK is
     * pressed. oldPin is kept, so the change flow does not ask for it again.
     */
    private void showPinMismatchDialog() {
        pin1 = null;
        pin2 = null;
        mpin1View.setText("");
        mpin2View.setText("");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.input_error_mpin))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showPinDialog(STEP_PIN_PROMPT, getResources().getString(R.string.input_pin_first_time));
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void bindViews() {
        mpin1View = (TextView) findViewById(R.id.mpin1);
        mpin1View.setInputType(InputType.TYPE_NULL); // disable soft keyboard
        mpin2View = (TextView) findViewById(R.id.mpin2);
        mpin2View.setInputType(InputType.TYPE_NULL); // disable soft keyboard

        btnAccept = (Button) findViewById(R.id.btn_aceptar);
    }

    private void setInputsEnabled(boolean enabled) {
        mpin1View.setEnabled(enabled);
        mpin2View.setEnabled(enabled);
        btnAccept.setEnabled(enabled);
    }

    private void updateTitle() {
        if (actionType.equals("cnp")) {
            setTitle(getString(R.string.title_definiendo_mpin));
        } else {
            setTitle(getString(R.string.title_modificando_mpin));
        }
    }

    /**
     * Adds the dialog as a fragment over android.R.id.content on the back stack, which
     * onPinEntered pops; the step goes with it so the entry comes back tagged.
     */
    public void showPinDialog(int pinCallerStep, String title) {
        PinRequestDialog newFragment = PinRequestDialog.newInstance(pinCallerStep, title);
        getFragmentManager().beginTransaction().add(android.R.id.content, newFragment).addToBackStack(null).commit();
    }

    public void showSuccessDialog(){
        String message;

        // The message depends on actionType, so this must run only after mpin1 has set it.
        if (actionType.equals("cnp"))  message = getResources().getString(R.string.pin_creation_OK);
        else  message = getResources().getString(R.string.pin_changed_OK);
        AcceptDialog.showAcceptDialog(context,GenerateMpinActivity.this,
                CODE_SUCCESS,getString(R.string.info), message, true);
    }

    public void showErrorDialog(){
        String message;

        // Like showSuccessDialog, this reads actionType and needs mpin1 to have set it.
        if (actionType.equals("cnp"))  message = getResources().getString(R.string.pin_creation_ERROR);
        else  message = getResources().getString(R.string.pin_changed_ERROR);
        AcceptDialog.showAcceptDialog(context,GenerateMpinActivity.this,
                CODE_FAILURE,getString(R.string.info), message, true);
    }


    /**
     * No just closes the dialog; yes abandons the flow through goToOffers.
     */
    public void confirmFinish() {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.finalizar_definicion_pin))
                .setMessage(getString(R.string.finalizar_definicion_pin_mensaje))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        goToOffers();
                    }
                }).create().show();
    }

    private void dismissProgress() {
        // Several paths call this, so it skips a dialog that was never created or is already
        // dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
