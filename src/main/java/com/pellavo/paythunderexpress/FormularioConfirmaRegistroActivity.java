/*
 * Final step of sign-up: the user types the code sent by SMS, and the server confirms it. Contact
 * and credential values arrive as launch extras, and each missing one becomes an empty string. On
 * success they are passed on to ResultFormActivity together with the terminal id from the reply.
 * confirmRegistration builds the request with CryptoUtils.hash of the request id and the code,
 * sendConfirmRequest posts it and routes the reply, and back or up asks before leaving to
 * onboarding.
 */
package com.pellavo.paythunderexpress;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.dialog.AcceptDialog;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.RegisterModel;
import com.pellavo.paythunderexpress.model.responses.ConfirmRegisterResponse;
import com.pellavo.paythunderexpress.onBoarding.OnBoardingActivity;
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

public class FormularioConfirmaRegistroActivity extends AppCompatActivity implements DialogButtonListener {
    private EditText codeInput;
    private ProgressBar progressBar;
    private Button confirmButton;
    private TextView emailText;

    private final int defaultMode = 1;
    private SharedPreferences preferences = null;

    /**
     * Filled from the launch extras; each defaults to "", so later string use does not meet null.
     */
    private String phone = "";
    private String phoneCountryCode = "";
    private String email = "";
    private String password = "";
    private String requestId = "";

    /**
     * Stays empty until a successful confirmation sets it from the response's t field. The
     * confirmation request itself is signed with this initial value.
     */
    private String terminalId = "";

    /**
     * Application object cast to ApplicationManager. It holds the registration model, which
     * openOnBoarding replaces.
     */
    private ApplicationManager appManager = null;

    private final int lastTab = 7;
    private final int exitTab = 8;

    private Context context;

    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Marks the window secure, so screenshots are blocked and the recent-apps preview is
        // hidden.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_registro_3);
        appManager = ((ApplicationManager) getApplicationContext());

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            phone = bundle.getString("telefono");
            if (phone == null) {
                phone = "";
            }

            phoneCountryCode = bundle.getString("telefono.cc");
            if (phoneCountryCode == null) {
                phoneCountryCode = "";
            }

            email = bundle.getString("email");
            if (email == null) {
                email = "";
            }

            password = bundle.getString("password");
            if (password == null) {
                password = "";
            }

            requestId = bundle.getString("request_id");
            if (requestId == null) {
                requestId = "";
            }
        }

        setupActionBar();
        setupTransitions();

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        codeInput = (EditText) findViewById(R.id.fCR_txt_cod_activacion);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Maps the code length to the progress bar in steps of 16, reaching 100 at six
                // characters; any length above six resets it to 0. Example: three digits give 48,
                // and seven give 0.
                switch (s.length()) {
                    case 0:
                        progressBar.setProgress(0);
                        break;
                    case 1:
                        progressBar.setProgress(16);
                        break;
                    case 2:
                        progressBar.setProgress(32);
                        break;
                    case 3:
                        progressBar.setProgress(48);
                        break;
                    case 4:
                        progressBar.setProgress(64);
                        break;
                    case 5:
                        progressBar.setProgress(80);
                        break;
                    case 6:
                        progressBar.setProgress(100);
                        break;
                    default:
                        progressBar.setProgress(0);
                        break;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        emailText = (TextView) findViewById(R.id.fCR_txt_email);
        emailText.setText(email);

        confirmButton = (Button) findViewById(R.id.fCR_btn_aceptar);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button submits at once. The six-character and network checks in validateCode
                // apply only to the action-bar item.
                submitCode();
            }
        });

        //Get the tracker from the application context
        Tracker appTracker = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        // Reports a screen view named after the activity title to Google Analytics.
        appTracker.setScreenName(this.getTitle().toString());
        appTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour with the exit confirmation, so back does not close
        // this screen directly.
        confirmExit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_register_confirm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Both handled items still reach the superclass call below, and its result is returned
            // for every item.
            case R.id.action_register_next:
                validateCode();
                break;
            case android.R.id.home:
                confirmExit();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the progress dialog, then builds the request from the email, the request id, the
     * current time and the verification value. It adds device info and has AppUtils sign it for
     * "confirmUser.Mobile" with the current terminalId.
     */
    void confirmRegistration() {
        progressDialog = ProgressDialog.show(context, null, getString(R.string.validating_mobile));

        JSONObject contentRequestClient = new JSONObject();
        try {
            contentRequestClient.put("u", email);
            contentRequestClient.put("requestID", requestId);
            contentRequestClient.put("d", DateUtils.formatNow());
            // The value is CryptoUtils.hash of requestId immediately followed by the typed code.
            // Example: request id "A1" and code "123456" hash the string "A1123456".
            contentRequestClient.put("verificationCode",
                    CryptoUtils.hash(requestId + codeInput.getText().toString()));
        } catch (Throwable t) {
        }
        AppUtils.addDeviceInfo(contentRequestClient, context);
        JSONObject requestClient = AppUtils.buildSignedRequest("confirmUser.Mobile", contentRequestClient, terminalId, context);
        sendConfirmRequest(requestClient);
    }

    /**
     * Sends the signed JSON as UTF-8 bytes to the client controller, through a new OkHttp client
     * with 20-second connect and read timeouts. The result comes back asynchronously to the
     * callback below.
     */
    void sendConfirmRequest(JSONObject requestClient) {
        OkHttpClient okHttpClient = new OkHttpClient();

        //Tiempo de espera para conectar
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        byte[] data = null;
        try {
            data = requestClient.toString().getBytes("UTF-8");
            TypedByteArray typedByteArray = new TypedByteArray("application/json", data);

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();

            ApiEndpointInterface apiService =
                    restAdapter.create(ApiEndpointInterface.class);

            apiService.createConfirmRegisterRequest(typedByteArray, new Callback<ConfirmRegisterResponse>() {
                @Override
                public void success(ConfirmRegisterResponse result, Response response) {
                    handleConfirmResponse(result, response);
                    return;
                }

                // Closes the progress dialog first in every outcome. Success needs r equal to "OK"
                // and ec equal to 0: then a non-null a replaces the stored email, t becomes the
                // terminal id, and the result form opens. OK with any other ec shows ed in a
                // dialog, any other r shows ed in a toast, and a null result shows the generic
                // unknown-error toast.
                public void handleConfirmResponse(ConfirmRegisterResponse result, Response response) {
                    dismissProgress();

                    if (result != null) {
                        if (result.getR().equals("OK")) { //Respuesta correcta
                            if (result.getEc() == 0) { //Respuesta correcta
                                Log.e("#### FB", "" + appManager.getRegisterModel().isFBregister());
                                if (result.getA() != null) {
                                    appManager = ((ApplicationManager) getApplicationContext());
                                    appManager.setEmail(result.getA());
                                }
                                terminalId = result.getT();
                                openResultForm();
                            } else { //Se produjo algún error
                                AcceptDialog.showAcceptDialog(context, FormularioConfirmaRegistroActivity.this, 1,
                                        getString(R.string.info), result.getEd() + "", true);
                            }
                        } else { //Se produjo algún error
                            Toast.makeText(getApplicationContext(),
                                    result.getEd(),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else { //Respuesta nula -> error
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.error_unknown),
                                Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                @Override
                public void failure(RetrofitError error) {
                    // Network failures get two toasts in a row, the connection one and then the
                    // generic one; every other kind gets only the generic toast. Both show the
                    // error's toString.
                    dismissProgress();
                    //handle error
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(),
                                "Hubo un error con la conexión: \n" + error,
                                Toast.LENGTH_LONG).show();
                    }

                    Toast.makeText(getApplicationContext(),
                            "Hubo un error: \n" + error,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            dismissProgress();
            return;
        }
    }

    /**
     * Without network it shows the no-internet toast. With fewer than six characters it flags the
     * field and focuses it; otherwise it submits, so longer input also passes.
     */
    private void validateCode() {
        if (AppUtils.isNetworkAvailable(this)) {
            if (codeInput.getText().length() < 6) {
                codeInput.setError("Debe introducir el código enviado por SMS a su móvil");
                codeInput.requestFocus();
            } else {
                submitCode();
            }
        } else {
            AppUtils.showNoInternetToast(this);
        }
    }

    private void submitCode() {
        confirmRegistration();
    }

    /**
     * LOLLIPOP FEATURES METHODS
     **/
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupTransitions() {
        // Window slide transitions exist only from Lollipop on, hence the runtime check. This
        // screen slides in from the right and out to the left.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide();
            slide.setSlideEdge(Gravity.RIGHT);
            getWindow().setEnterTransition(slide);

            Slide slide2 = new Slide();
            slide2.setSlideEdge(Gravity.LEFT);
            getWindow().setExitTransition(slide2);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    /**
     * REGISTER METHODS
     **/
    public void openResultForm() {
        // Passes on the values gathered so far, with the country code under "telefono_cc" rather
        // than the "telefono.cc" key it was read from. It starts with a scene transition, then
        // finishes this screen.
        Intent newIntent = new Intent(context, ResultFormActivity.class);
        newIntent.putExtra("email", email);
        newIntent.putExtra("telefono", phone);
        newIntent.putExtra("telefono_cc", phoneCountryCode);
        newIntent.putExtra("password", password);
        newIntent.putExtra("terminalId", terminalId);

        ActivityCompat.startActivity(this, newIntent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());

        finish();
    }

    /**
     * Discards any registration data by installing a fresh RegisterModel on the application, then
     * shows onboarding and closes this screen.
     */
    public void openOnBoarding() {
        appManager.setRegisterModel(new RegisterModel());
        Intent newIntent = new Intent(context, OnBoardingActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newIntent);
        finish();
    }

    /**
     * Only the positive button acts. The negative button has no listener, so it just dismisses the
     * dialog and the user stays here.
     */
    public void confirmExit() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.finalizar_registro))
                .setMessage(getString(R.string.finalizar_registro_mensaje))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        openOnBoarding();
                    }
                }).create();
        alertDialog.show();
    }

    @Override
    public void respButtonAccept(int idDialog) {
        // Every id, including the 1 used for error results, falls to default and does nothing
        // here.
        switch (idDialog) {
            default:
                break;
        }
    }

    @Override
    public void respButtonCancel(int idDialog) {
        switch (idDialog) {
            default:
                break;
        }
    }

    @Override
    public void respOnCancelListener(int idDialog) {
        switch (idDialog) {
            default:
                break;
        }
    }

    /**
     * The null check covers failures before any dialog was shown, and the isShowing check makes
     * repeated calls harmless.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
