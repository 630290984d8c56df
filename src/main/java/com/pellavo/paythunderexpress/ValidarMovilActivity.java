/*
 * Runs phone verification during registration. On start it sends a signed "val.movil" request with
 * the stored email, the terminal id and the phone passed in the intent. On an OK answer it keeps
 * the returned requestID and starts a progress bar. The user then types the received code, and a
 * signed "confirm.Mobile" request carries it, encrypted together with that requestID. Both
 * outcomes end in an AcceptDialog whose respButtonAccept callback either saves the phone and opens
 * SearchOffersActivity, or logs out and returns to LoginActivity.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavo.paythunderexpress.dialog.AcceptDialog;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.responses.ConfirmRegisterResponse;
import com.pellavo.paythunderexpress.model.responses.RegisterResponse;
import com.pellavo.paythunderexpress.onBoarding.OnBoardingActivity;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Implements DialogButtonListener so AcceptDialog can report the pressed button together with the
 * code the dialog was opened with.
 */
public class ValidarMovilActivity extends AppCompatActivity implements DialogButtonListener {

    private Context context = null;
    private EditText codeInput;
    private Button btnCode;

    private ProgressBar progressBar;
    private ProgressDialog progressDialog = null;

    /**
     * okCode and errorCode are final ints initialised with constants, which is what lets
     * respButtonAccept use them as case labels.
     */
    private final int okCode = 7;
    private final int errorCode = 8;
    private TextView messageText;

    private SharedPreferences preferences = null;
    /**
     * terminalId and email come from the "preferences" file with empty-string defaults, so a
     * missing value is sent as "" rather than null.
     */
    private String terminalId = null;
    private String email = null;
    /**
     * Set only by a successful validation response; requestMobileConfirmation builds its code from
     * it, and if it is still null the concatenated text begins with "null".
     */
    private String requestId = null;


    private String phoneNumber;
    private String phoneCountryCode;

    private ApplicationManager appManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_validar_movil);
        this.context = this;
        this.appManager = (ApplicationManager) getApplicationContext();

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        terminalId = preferences.getString("terminal_id", "");
        email = preferences.getString("email", "");

        bindViews();
        Bundle extras = getIntent().getExtras();

        // The launching intent must carry extras, since a null bundle throws here. The keys
        // "telefono" and "telefono.cc" are the same ones savePhoneData later writes to
        // preferences.
        phoneNumber = extras.getString("telefono");
        phoneCountryCode = extras.getString("telefono.cc");

        // bindViews has already run, so btnCode is bound before this watcher can toggle it.
        codeInput = (EditText) findViewById(R.id.edittext_code);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The confirm button is visible only while the field holds at least one character;
                // clearing the field hides it again.
                if (s.toString().length() > 0) {
                    btnCode.setVisibility(View.VISIBLE);
                } else {
                    btnCode.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Validation starts as soon as the screen is created; no user action comes before the
        // first request.
        requestValidation();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a progress dialog that is still showing, so it is not left attached to a
        // destroyed window.
        dismissDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it always goes through the exit confirmation.
        showExitDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                showExitDialog();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The progress dialog shown here is dismissed by hideProgressDialog in whichever callback or
     * catch branch ends the request.
     */
    void requestMobileValidation() {
        progressDialog = ProgressDialog.show(context, null, getString(R.string.validating_mobile));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("u", email);
            jsonObject.put("t", terminalId);
            jsonObject.put("m.cc", phoneCountryCode);
            jsonObject.put("m", phoneNumber);  // Numero a validar
            // JSON errors are swallowed, so a failed put leaves that field out and the request is
            // still sent.
            jsonObject.put("d", DateUtils.formatNow());
        } catch (Throwable t) {
        }
        //*****************DEVICE_INFO********************************************************
        AppUtils.addDeviceInfo(jsonObject, context);

        // AppUtils wraps and signs the payload under the operation name "val.movil"; the
        // confirmation does the same with "confirm.Mobile".
        JSONObject signedRequest = AppUtils.buildSignedRequest("val.movil", jsonObject, terminalId, context);

        sendValidateMobile(signedRequest);

    }

    /**
     * Each call builds its own OkHttp client with 20-second connect and read timeouts and a fresh
     * RestAdapter, and Retrofit then calls either success or failure asynchronously.
     */
    void sendValidateMobile(JSONObject userRequest) {

        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(20L, TimeUnit.SECONDS);
        client.setConnectTimeout(20L, TimeUnit.SECONDS);

        TypedByteArray entity = null;
        try {
            // getBytes with a named charset throws the checked UnsupportedEncodingException, which
            // is why the catch below closes the dialog.
            entity = new TypedByteArray("application/json", userRequest.toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(client))
                    .build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createValidateMobileRequest(entity, new retrofit.Callback() {
                @Override
                public void success(Object o, Response response) {
                    onRegisterSuccess((RegisterResponse) o, response);
                }

                public void onRegisterSuccess(RegisterResponse registerResponse, Response response) {
                    hideProgressDialog();

                    // Success needs both r equal to "OK" and ec equal to 0; any other combination
                    // shows the error dialog.
                    if (registerResponse.getR().equals("OK")) {

                        if (registerResponse.getEc() == 0) {
                            //Validacion realiza correctamente
                            requestId = registerResponse.getRequestID();
                            // se valida el correo
                            if( registerResponse.getA() != null) {
                                appManager = (ApplicationManager) getApplicationContext();
                                appManager.setEmail(registerResponse.getA());
                            }

                            // The bar only starts after a successful request, so a failed request
                            // leaves it at zero.
                            startProgressAnimation();

                        }  else  {
                            showValidationErrorDialog();
                        }
                    } else {
                        showValidationErrorDialog();
                    }

                }


                @Override
                public void failure(RetrofitError retrofitError) {
                    hideProgressDialog();
                    // Network and other failures differ only in the toast text; both show the
                    // error dialog, and accepting that dialog logs the user out.
                    if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Hubo un error con la conexión: \n" + retrofitError, Toast.LENGTH_LONG).show();
                        showValidationErrorDialog();
                    } else {
                        Toast.makeText(getApplicationContext(), "Hubo un error: \n" + retrofitError, Toast.LENGTH_LONG).show();
                        showValidationErrorDialog();
                    }


                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            hideProgressDialog();
        }
    }

    void requestMobileConfirmation() {
        progressDialog = ProgressDialog.show(context, null, getString(R.string.validating_mobile));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("u", email);
            jsonObject.put("t", terminalId);
            jsonObject.put("requestID", requestId);
            jsonObject.put("d", DateUtils.formatNow());
            // The value that gets encrypted is requestID followed by the typed code: for example
            // requestID "R1" and input "1234" give "R11234".
            String code = requestId + codeInput.getText();
            jsonObject.put("verificationCode", CryptoUtils.encrypt(code)); // encriptar

        } catch (Throwable t) {
        }
        //*****************DEVICE_INFO********************************************************
        AppUtils.addDeviceInfo(jsonObject, context);

        JSONObject signedRequest = AppUtils.buildSignedRequest("confirm.Mobile", jsonObject, terminalId, context);

        sendConfirmMobile(signedRequest);

    }

    public void sendConfirmMobile(JSONObject userRequest) {

        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(20L, TimeUnit.SECONDS);
        client.setConnectTimeout(20L, TimeUnit.SECONDS);

        TypedByteArray entity = null;
        try {
            entity = new TypedByteArray("application/json", userRequest.toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(client))
                    .build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createConfirmMobileRequest(entity, new retrofit.Callback() {
                @Override
                public void success(Object o, Response response) {
                    onConfirmSuccess((ConfirmRegisterResponse) o, response);
                }

                public void onConfirmSuccess(ConfirmRegisterResponse registerResponse, Response response) {
                    hideProgressDialog();

                    // Unlike validation, confirmation success checks only ec, not r.
                    if (registerResponse.getEc() == 0) {
                        //Confirmacion realiza correctamente
                        // se valida el correo
                        if( registerResponse.getA() != null) {
                            appManager = (ApplicationManager) getApplicationContext();
                            appManager.setEmail(registerResponse.getA());
                        }
                        // Accepting this dialog is what saves the phone and moves on to
                        // SearchOffersActivity.
                        showValidationOkDialog();
                    } else {
                        showValidationErrorDialog();
                    }

                }


                @Override
                public void failure(RetrofitError retrofitError) {
                    hideProgressDialog();
                    if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Hubo un error con la conexión: \n" + retrofitError, Toast.LENGTH_LONG).show();
                        showValidationErrorDialog();
                    } else {
                        Toast.makeText(getApplicationContext(), "Hubo un error: \n" + retrofitError, Toast.LENGTH_LONG).show();
                        showValidationErrorDialog();
                    }
                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            hideProgressDialog();
        }
    }

    private void bindViews() {

        btnCode = (Button) findViewById(R.id.btn_code);
        btnCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before the input, so while offline the empty-field error
                // is never shown.
                if (!AppUtils.isNetworkAvailable(ValidarMovilActivity.this)) {
                    AppUtils.showNoInternetToast(ValidarMovilActivity.this);
                } else {
                    if (codeInput.getText().toString().length() == 0) {
                        codeInput.setError(context.getResources().getString(R.string.input_verification_code_error));
                        codeInput.requestFocus();
                    } else {
                        confirmCode();
                    }

                }

            }
        });
        btnCode.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        // A maximum of 40, with one step per second in startProgressAnimation, fills the bar in
        // about 40 seconds; setScaleY(3f) draws it three times as tall.
        progressBar.setMax(40);
        progressBar.setScaleY(3f);
        messageText = (TextView) findViewById(R.id.txt_message);
        messageText.setText(R.string.validate_phone);

    }

    private void savePhoneData(){
        // Se guardan los datos del telefono validado
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("telefono", phoneNumber);
        editor.putString("telefono.cc", phoneCountryCode);
        // commit writes synchronously and returns only after the values are stored.
        editor.commit();
    }

    public void goToOnBoarding() {
        Intent intent =  new Intent(context, OnBoardingActivity.class);
        context.startActivity(intent);
        finish();
    }

    /**
     * Same check as hideProgressDialog; onDestroy uses this one.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void startProgressAnimation() {
        // Runs on a plain background thread that sleeps 1000 ms between steps; any exception,
        // including an interrupt, ends the loop silently.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Advance the bar one step per second until it is full
                    while (progressBar.getProgress() < progressBar.getMax()) {
                        Thread.sleep(1000);
                        progressBar.incrementProgressBy(1);

                        if (progressBar.getProgress() == progressBar.getMax()) {
                        }
                    }
                } catch (Exception e) {
                }
            }
        }).start();

    }

    private void requestValidation() {

        requestMobileValidation();

    };

    private void confirmCode() {

        requestMobileConfirmation();

    }


    public void showValidationOkDialog() {
        String message = getResources().getString(R.string.validation_mobile_OK);
        // okCode comes back through respButtonAccept; the trailing false is passed through to
        // AcceptDialog unchanged.
        AcceptDialog.showAcceptDialog(context, this, okCode, getString(R.string.info), message, false);
    }

    public void showValidationErrorDialog() {
        String message = getResources().getString(R.string.validation_mobile_ERROR);
        AcceptDialog.showAcceptDialog(context, this, errorCode, getString(R.string.info), message, false);
    }

    /**
     * Yes leads to goToOnBoarding, which finishes this screen; No has a null listener and only
     * closes the dialog.
     */
    public void showExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.finalizar_registro))
                .setMessage(getString(R.string.finalizar_registro_mensaje))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        goToOnBoarding();
                    }
                }).create().show();
    }

    @Override
    public void respButtonAccept(int responseCode) {
        // Each branch finishes this activity after starting the next one, so back cannot return to
        // validation.
        switch (responseCode) {
            case okCode:
            savePhoneData();
            startActivity(new Intent(this, SearchOffersActivity.class));
            finish();
            break;

            case errorCode:
                // On the error path the user is logged out before LoginActivity starts.
                appManager.logout();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
        }
    }

    /**
     * Cancel and dismiss both just finish this activity, with no logout and no further navigation.
     */
    @Override
    public void respButtonCancel(int responseCode) {
        finish();
    }

    @Override
    public void respOnCancelListener(int responseCode) {
        finish();
    }
}
