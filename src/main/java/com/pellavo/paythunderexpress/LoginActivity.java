/*
 * Signs a user in, either with email and password or through Facebook, then loads the user's
 * server-side menus before leaving the screen. Both login paths build a JSON payload with a
 * timestamp and device info, have AppUtils sign it, and post it through sendLoginRequest. A
 * successful reply stores the session in the ApplicationManager and replaces terminalId, and
 * loadMenus then decrypts and saves the menu list. Fields such as email, terminalId,
 * progressDialog, fbDialog and the facebook* values are shared between these steps. onCreate
 * registers with appHelper and onDestroy unregisters, and startFacebookLogin must run before
 * onActivityResult can forward a Facebook result.
 */
package com.pellavo.paythunderexpress;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.dialog.AcceptDialog;
import com.pellavo.paythunderexpress.holder.TokenHolder;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.RegisterModel;
import com.pellavo.paythunderexpress.model.responses.LoginResponse;
import com.pellavo.paythunderexpress.model.responses.MenusListResponse;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity implements DialogButtonListener{
    /**
     * Logging tag used by dismissProgress when closing the progress dialog fails.
     */
    public final String tag = LoginActivity.class.getName();
    // UI References
    private EditText emailField;
    private EditText passwordField;
    private View loginForm;
    private View loginStatus;
    private TextView loginStatusMessage;
    private TextView forgotPasswordLink;
    private Button loginButton;
    private Button registerButton;
    private AlertDialog fbDialog;
    private Context context;
    private SharedPreferences preferences = null;
    private String email;
    private String password;
    /**
     * Read from preferences in onCreate, with "" when never stored. A successful login response
     * overwrites it before the menus request is signed.
     */
    private String terminalId = null;
    /**
     * Read once in onCreate, with "" as the default, and sent under "regid" in both login
     * payloads.
     */
    private String registrationId = null;
    private String pendingA = "";
    private String pendingB = "";
    private String pendingC = "";
    /**
     * Request code that AcceptDialog reports back for a login the server declined.
     * respButtonAccept does nothing for it.
     */
    private final int codeOne = 1;
    /**
     * The only request code respButtonAccept acts on: it repeats the password login with the
     * stored email and password.
     */
    private final int codeTwo = 2;
    /**
     * Set when the activity is started with any extras. In that mode the screen returns a result
     * to its caller instead of opening SearchOffersActivity, and it hides the register and
     * forgot-password controls.
     */
    private boolean launchedFromIntent = false;
    /**
     * Shared by the login and menus requests. Each ProgressDialog.show replaces this reference, so
     * dismissProgress closes the most recent dialog. The login callback dismisses its own dialog
     * before loadMenus shows a new one.
     */
    private ProgressDialog progressDialog = null;
    private ApplicationManager appManager = null;
    //Facebook Sign In
    private CallbackManager callbackManager;
    private Button facebookButton = null;
    /**
     * The facebook* fields are cleared and refilled on each Graph reply. loginWithFacebook,
     * onfbRegisteredEvent and fillRegisterModelFromFacebook read whatever the last reply left
     * here.
     */
    private String facebookId = null;
    private String facebookBirthday = null;
    private String facebookFirstName = null;
    private String facebookLastName = null;
    private String facebookFullName = null;
    private String facebookEmail = null;
    private String facebookGender = null;
    private String facebookImageUrl = null;
    private String facebookAccessToken = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview, which
        // matters on a screen where a password is typed.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // The SDK is initialised before anything else in this activity touches LoginManager or
        // AppEventsLogger.
        FacebookSdk.sdkInitialize(getApplicationContext());

        context = this;
        setContentView(R.layout.activity_login);

        //Facebook Sign in
        facebookButton = (Button) findViewById(R.id.btn_facebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFacebookLogin();
            }
        });

        // The same private "preferences" file is read again in sendMenusRequest for the "sk" key.
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        registrationId = preferences.getString("registration_id","");
        terminalId = preferences.getString("terminal_id","");

        emailField = (EditText) findViewById(R.id.email);
        forgotPasswordLink = (TextView) findViewById(R.id.forgot_password);
        //Registrar Usuario
        registerButton = (Button) findViewById(R.id.btn_registrar);
        // Any extras at all switch the mode. If they hold no "email", the field stays editable and
        // setText(null) leaves it empty.
        if(getIntent().getExtras() != null){
            launchedFromIntent = true;
            email = getIntent().getExtras().getString("email");
            if(email !=null){
                emailField.setEnabled(false);

            }
                forgotPasswordLink.setVisibility(View.INVISIBLE);
                registerButton.setVisibility(View.GONE);

        }else{
            // Without extras, the field is prefilled with the last stored email, or "" on first
            // use.
            email = preferences.getString("email","");
        }
        emailField.setText(email);
        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the IME action id R.id.login and IME_NULL, which a hardware Enter key
                // sends, submit the form. Other actions return false so the default handling still
                // runs.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = getLayoutInflater();
                View view1 = inflater.inflate(R.layout.dialog_recover_password, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(view1);

                final AlertDialog dialog = builder.create();
                dialog.show();
                final EditText text = (EditText) view1.findViewById(R.id.et_email);
                final EditText birthdayField = (EditText) view1.findViewById(R.id.et_birthday);
                birthdayField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        // The picker opens only when the field gains focus, so the user must move
                        // focus away and back to reopen it.
                        if(hasFocus){
                            DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                      int dayOfMonth) {
                                    // Builds DD/MM/YYYY. monthOfYear is zero-based, hence the +1.
                                    // For example, year 2009, monthOfYear 2 and day 5 give
                                    // "05/03/2009".
                                    String day = "" + dayOfMonth;
                                    String month = "" + (monthOfYear+1);
                                    String years = "" + year;

                                    if(month.length() < 2)
                                        month = "0" + month;
                                    if(day.length() < 2)
                                        day = "0" + day;

                                    // The "19" prefix is added only when the year string has
                                    // exactly two digits. Four-digit years from the picker pass
                                    // unchanged.
                                    if(years.length() == 2)
                                        years = "19" + years;

                                    birthdayField.setText(day + "/" + month + "/" + years);

                                }

                            };

                            // The picker starts fifteen years before the current year, on today's
                            // month and day.
                            new DatePickerDialog(LoginActivity.this, date, Calendar.getInstance().get(Calendar.YEAR)-15 , Calendar.getInstance().get(Calendar.MONTH),
                                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show();

                        }
                    }
                });
                Button btnSend = (Button) view1.findViewById(R.id.btn_send);
                btnSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The network check runs before any validation, so offline users see only
                        // the no-internet toast.
                        if(AppUtils.isNetworkAvailable(LoginActivity.this)) {
                            try {
                                // Only the email is checked for blank input. An empty birthday is
                                // caught later, by parseBirthday.
                                if (text.getText().toString().trim().equals("")) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.fill_data), Toast.LENGTH_LONG).show();
                                } else {
                                    Intent intent = new Intent(context, RecoverPassActivity.class);
                                    intent.putExtra("email", text.getText().toString());
                                    String birthday = parseBirthday(birthdayField);
                                    // parseBirthday has already shown its date error toast.
                                    // Returning leaves the recovery dialog open so the user can
                                    // correct the date.
                                    if(birthday == null)
                                        return;
                                    // The birthday goes to RecoverPassActivity as YYYYMMDD, for
                                    // example "20090305" for "05/03/2009".
                                    intent.putExtra("birthday", birthday);
                                    context.startActivity(intent);
                                    dialog.dismiss();
                                }
                            } catch (Throwable e) {
                                // Any failure in this path is logged and shown as a generic error,
                                // and the dialog stays open.
                                Log.e("Recover Pass Error", e.getMessage());
                                Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                            }
                        }else{
                            AppUtils.showNoInternetToast(LoginActivity.this);
                        }
                    }
                });
            }
        });

        loginForm = findViewById(R.id.login_form);
        loginStatus = findViewById(R.id.login_status);
        loginStatusMessage = (TextView) findViewById(R.id.login_status_message);

        //Login

        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        //Register Action
        registerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pre-registration form opens only when a network is available.
                if(AppUtils.isNetworkAvailable(LoginActivity.this)) {
                    Intent intent = new Intent(context, FormularioPreregistroActivity.class);
                    startActivity(intent);
                }else{
                    AppUtils.showNoInternetToast(LoginActivity.this);
                }


            }
        });
        // The application object is cast to ApplicationManager. appManager is used later by
        // saveMenus and onDestroy.
        appManager = (ApplicationManager) getApplicationContext();

        // Registering subscribes this activity to appHelper events, which is how
        // onfbRegisteredEvent receives TokenHolder posts. It is balanced by the unregister in
        // onDestroy.
        appManager.appHelper.register(this);
        // Reports a screen view to the app tracker, using the activity title as the screen name.
        Tracker mTracker = ((ApplicationManager) getApplicationContext()).getTracker(
                ApplicationManager.TrackerType.APP_TRACKER);
        mTracker.setScreenName(getTitle().toString());
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }


    /**
     *********************
     *  Facebook Sign In
     ***********************
     */

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause so that Facebook app-event logging follows the
        // activity's foreground time.
        AppEventsLogger.activateApp(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes activity results to the callback manager that startFacebookLogin created, so the
        // Facebook login outcome reaches the callback registered there.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // In intent mode, Back ends the activity with RESULT_CANCELED for the caller. Otherwise
        // the normal back behaviour applies.
        if(launchedFromIntent){
            finish();
            setResult(Activity.RESULT_CANCELED);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy(){
        appManager.appHelper.unregister(this);
        super.onDestroy();
    }

    /**
     * Uses the email and password that attemptLogin copied from the form, or the earlier ones when
     * respButtonAccept repeats the login.
     */
    void loginWithPassword(){
        progressDialog = ProgressDialog.show(context, null, getString(R.string.login_progress_signing_in));
        String md5pass = CryptoUtils.hash(password);
        JSONObject jRequest = new JSONObject();
        try {
            jRequest.put("u", email);
            jRequest.put("t", terminalId);
            jRequest.put("regid", registrationId);

            String serverTimestamp = DateUtils.formatNow();
            jRequest.put("d", serverTimestamp);
            jRequest.put("pwd", CryptoUtils.hash(serverTimestamp + md5pass));
        } catch (Throwable t) {

        }
        // Device details are added before signing so that they fall inside the signed request.
        AppUtils.addDeviceInfo(jRequest, context);

        // The payload is wrapped for the "login" method with the current terminalId, and the
        // returned object replaces jRequest as the body that gets sent.
        jRequest =  AppUtils.buildSignedRequest("login", jRequest, terminalId, context);
        sendLoginRequest(jRequest);
    }
    /**
     * No password is sent on this path. The Facebook id, access token and picture URL go instead.
     */
    void loginWithFacebook(){
        progressDialog = ProgressDialog.show(context, null, getString(R.string.login_progress_signing_in));
        JSONObject jRequest = new JSONObject();
        try {
            // email is overwritten with the Facebook address so that the session save,
            // appManager.login and the menus request all use it.
            email = facebookEmail;
            jRequest.put("u", facebookEmail);
            jRequest.put("t", terminalId);
            jRequest.put("regid", registrationId);

            String serverTimestamp = DateUtils.formatNow();
            jRequest.put("d", serverTimestamp);
            jRequest.put("fbid", facebookId);
            jRequest.put("fbtk",facebookAccessToken);
            jRequest.put("fbimage",facebookImageUrl);

        } catch (Throwable t) {

        }
        AppUtils.addDeviceInfo(jRequest, context);

        jRequest =  AppUtils.buildSignedRequest("login", jRequest, terminalId, context);
        sendLoginRequest(jRequest);

    }
    /**
     * Each call builds its own OkHttp client with 20-second connect and read timeouts and its own
     * Retrofit adapter. The body is the raw UTF-8 bytes of the signed JSON.
     */
    void sendLoginRequest(JSONObject jRequest) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        try {
            TypedByteArray byteArray = new TypedByteArray("application/json", jRequest.toString().getBytes("UTF-8"));
            ApiEndpointInterface endpointInterface = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build()
                    .create(ApiEndpointInterface.class);

        // Retrofit delivers these callbacks on the Android main thread, so they can change the UI
        // and start activities directly.
        endpointInterface.createLoginRequest(byteArray, new Callback<LoginResponse>() {
                @Override
                public void success(LoginResponse jResponse, Response response) {
                    try {
                        dismissProgress();

                        // Three outcomes are handled. r "OK" with ec 0 means signed in. r "OK"
                        // with a non-zero ec means the server declined. Any other r is an error,
                        // and ec 100 among those opens the register-via-Facebook dialog.
                        if(jResponse.getR().equals("OK")){
                            if(jResponse.getEc() == 0){
                                ApplicationManager appManager = (ApplicationManager) LoginActivity.this.getApplicationContext();

                                // The session is saved before appManager.login. A pending action
                                // is stored whenever "a" is present, and for "avt" the phone and
                                // its country code are kept as well.
                                appManager
                                        .getSessionManager()
                                        .saveLogin(email, jResponse);
                                if(jResponse.getA()!=null){
                                    appManager.setPendingAction(jResponse.getA());
                                    if(jResponse.getA().equals("avt")) {
                                        appManager.setPhone(jResponse.getTf());
                                        appManager.setPhoneCc(jResponse.getTf_cc());
                                    }
                                }
                                appManager.login(email);
                                appManager.setLoading(true);
                                String tyc = jResponse.getTyc();
                                appManager.setTermsAndConditions(tyc);
                                AppUtils.logMessage("####TyC FROM LOGIN", tyc);
                                // The terminal id from the response replaces the stored one before
                                // loadMenus, so the menus request is signed with the new id.
                                terminalId = jResponse.getT();
                                // loadMenus only starts an asynchronous request. The activity
                                // finishes right after, and the menu callback still works through
                                // preferences and appManager.
                                loadMenus();
                                if (launchedFromIntent) {
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                } else {
                                    Intent i = new Intent(LoginActivity.this.context, SearchOffersActivity.class);
                                    context.startActivity(i);
                                    finish();
                                }
                            }else{
                                // In intent mode a declined login quietly returns RESULT_CANCELED.
                                // Otherwise the server's ed text is shown in a dialog tagged
                                // codeOne.
                                if(launchedFromIntent){
                                    finish();
                                    setResult(Activity.RESULT_CANCELED);
                                }else{
                                    AcceptDialog.showAcceptDialog(context, LoginActivity.this, codeOne, getString(R.string.info), (jResponse.getEd() + ""), true);
                                }
                            }
                        }else{
                            if(launchedFromIntent){
                                Toast.makeText(getApplicationContext(), jResponse.getEd(), Toast.LENGTH_LONG).show();
                            }else{
                                switch (jResponse.getEc()){
                                    case 100:
                                        showRegisterViaFacebookDialog();
                                        break;
                                    default:
                                        Toast.makeText(getApplicationContext(), jResponse.getEd(), Toast.LENGTH_LONG).show();
                                        break;
                                }
                            }
                        }
                    } catch (Throwable throwable) {
                        // Any exception while handling the reply ends here, for example a null r,
                        // and is shown as bad credentials.
                        Toast.makeText(getApplicationContext(), getString(R.string.bad_credentials), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    dismissProgress();
                    // Network-kind failures get a connection-specific message. All other kinds get
                    // a generic one, both with Retrofit's message appended.
                    if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Hubo un error con la conexión: \n" + retrofitError.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Hubo un error: \n" + retrofitError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run. It still closes the progress dialog.
            Log.e("Exception"," "+e.getMessage());
            dismissProgress();
        }
    }

    /**
     * Builds the "menus.get" request from the email and the freshly returned terminalId, with a
     * timestamp and device info. It logs both the inner payload and the signed payload before
     * sending.
     */
    private void loadMenus(){
        progressDialog = ProgressDialog.show(context, null, getString(R.string.loading));
        JSONObject jRequest = new JSONObject();
        try {
            jRequest.put("u", email);
            jRequest.put("t", terminalId);
            String serverTimestamp = DateUtils.formatNow();
            jRequest.put("d", serverTimestamp);
        } catch (Throwable t) {

        }
        AppUtils.addDeviceInfo(jRequest, context);
        JSONObject signedRequest =  AppUtils.buildSignedRequest("menus.get", jRequest, terminalId, context);
        AppUtils.logMessage("#### INTERNO"," "+jRequest.toString());
        AppUtils.logMessage("#### EXTERNO"," "+signedRequest.toString());
        sendMenusRequest(signedRequest);
    }

    /**
     * Uses the same transport setup as sendLoginRequest, but with the menus endpoint method and
     * response type.
     */
    private void sendMenusRequest(JSONObject jRequest){
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        try {
            TypedByteArray byteArray = new TypedByteArray("application/json", jRequest.toString().getBytes("UTF-8"));
            ApiEndpointInterface endpointInterface = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build()
                    .create(ApiEndpointInterface.class);

            endpointInterface.createGetMenusRequest(byteArray, new Callback<MenusListResponse>() {
                @Override
                public void success(MenusListResponse menusListResponse, Response response) {
                    if(menusListResponse != null) {
                        // ec 0 carries an encrypted menu string. ec 1 closes the progress dialog
                        // without any message. Any other ec shows the server's ed text.
                        if (menusListResponse.getEc() == 0) {
                            String jsMenus = menusListResponse.getMenus();
                            String sk = preferences.getString("sk", "");
                            // The menus are decrypted with the "sk" preference, which is "" when
                            // absent. A null result only closes the dialog and saves nothing.
                            String menus = CryptoUtils.decrypt(sk,jsMenus);
                            dismissProgress();
                            if(menus!=null) {
                                AppUtils.logMessage("*** MENUS-DINAMICOS: ", menus);
                                saveMenus(menus);
                            }
                        } else if (menusListResponse.getEc() == 1) {
                            dismissProgress();
                        } else {
                            dismissProgress();
                            Toast.makeText(getApplicationContext(), menusListResponse.getEd(), Toast.LENGTH_LONG).show();
                        }
                    }else{
                        dismissProgress();
                        try{
                            Toast.makeText(getApplicationContext(), menusListResponse.getEd(), Toast.LENGTH_LONG).show();
                        }catch(NullPointerException e){
                            Log.e("Exception: ",""+e.toString());
                        }
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    dismissProgress();
                    // A network failure shows two toasts, the one inside the if and the one after
                    // it. Other failures show one.
                    if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Error: \n" + retrofitError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    Toast.makeText(getApplicationContext(), "Error: \n" + retrofitError.getMessage(), Toast.LENGTH_LONG).show();
                }
            });


        } catch (UnsupportedEncodingException e) {
            Log.e("Exception"," "+e.getMessage());
            dismissProgress();
        }
    }

    /**
     * Only codeTwo leads to an action, a repeat of the password login. Any other code is ignored.
     */
    @Override
    public void respButtonAccept(int requestCode) {
        switch(requestCode){
            case codeTwo:
                loginStatusMessage.setText(R.string.login_progress_signing_in);
                loginWithPassword();
                break;
        }
    }

    @Override
    public void respButtonCancel(int requestCode) {
        switch(requestCode){

        }
    }
    @Override
    public void respOnCancelListener(int requestCode) {
        switch(requestCode){

        }
    }



    /**
     * Called when a TokenHolder is posted on the appHelper bus. It logs the token and logs in with
     * the Facebook fields left by the last Graph reply.
     */
    @Subscribe
    public void onfbRegisteredEvent(TokenHolder tokenHolder){
        Log.e("#####"," "+tokenHolder.getToken());
        Log.e("####ID"," "+facebookId);
        loginWithFacebook();
    }

    /**
     * Start Facebook Login
     */
    private void startFacebookLogin(){
        // A fresh callback manager is made on each attempt, and logging out first forces a new
        // Facebook login instead of reusing a cached session.
        callbackManager = CallbackManager.Factory.create();
        //Login Facebook
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions((Activity) LoginActivity.this, Arrays.asList("public_profile, email, user_birthday, user_friends"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                Log.e("********FB: ", "onSuccess");
                Log.e("********loginResult: ", loginResult.toString());

                // After the Facebook login succeeds, the profile is fetched asynchronously.
                // Nothing else happens until onCompleted runs.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(JSONObject jSonObject, GraphResponse response) {
                                try {
                                    // All profile fields are cleared first, so values from an
                                    // earlier attempt cannot mix with this reply.
                                    facebookId = null;
                                    facebookBirthday = null;
                                    facebookFirstName = null;
                                    facebookLastName = null;
                                    facebookFullName = null;
                                    facebookEmail = null;
                                    facebookGender = null;
                                    facebookImageUrl = null;
                                    facebookAccessToken = null;

                                    if(jSonObject.has("id")){
                                        facebookId = jSonObject.getString("id");
                                        Log.e("ID: ", "" + facebookId);
                                    }if(jSonObject.has("birthday")){
                                        facebookBirthday = jSonObject.getString("birthday");
                                        Log.e("BIRTHDAY: ", "" + facebookBirthday);
                                    }if(jSonObject.has("first_name")){
                                        facebookFirstName = jSonObject.getString("first_name");
                                        Log.e("FIRST NAME: ", "" + facebookFirstName);
                                    }if(jSonObject.has("last_name")){
                                        facebookLastName = jSonObject.getString("last_name");
                                        Log.e("LAST NAME: ", "" + facebookLastName);
                                    }if(jSonObject.has("name")){
                                        facebookFullName = jSonObject.getString("name");
                                        Log.e("NAME: ", "" + facebookFullName);
                                    }if(jSonObject.has("email")){
                                        facebookEmail = jSonObject.getString("email");
                                        Log.e("EMAIL: ", "" + facebookEmail);
                                    }if(jSonObject.has("gender")){
                                        facebookGender = jSonObject.getString("gender");
                                        Log.e("GENDER: ", "" + facebookGender);
                                    }
                                    if(jSonObject.has("id")){
                                        // The picture URL is built from the same id whenever the
                                        // reply has one.
                                        facebookImageUrl = "https://graph.facebook.com/"+jSonObject.getString("id")+"/picture";
                                        Log.e("IMAGE: ",""+facebookImageUrl);
                                    }
                                    if(loginResult.getAccessToken().getToken()!=null){
                                        facebookAccessToken = loginResult.getAccessToken().getToken();
                                    }

                                    // The backend login runs only when the id, the token and the
                                    // email are all present. A missing email gets its own message,
                                    // and any other gap gets a generic one.
                                    if(facebookId != null && facebookAccessToken != null && facebookEmail != null){
                                        loginWithFacebook();
                                    }else{
                                        String messageError = getString(R.string.unexpected_error_login_fb);
                                        if(facebookEmail == null){
                                            messageError = getString(R.string.no_email_login_fb);
                                        }
                                        showFacebookErrorDialog(messageError);
                                    }
                                } catch (JSONException e) {
                                    Log.e("** Exception: ",e.getMessage());
                                } catch (NullPointerException e){
                                    Log.e("** Exception: ",e.getMessage());
                                }



                            }


                        });

                Bundle parameters = new Bundle();
                // first_name and last_name are not among the requested fields. They stay null
                // unless Graph sends them anyway, and fillRegisterModelFromFacebook then falls
                // back to the full name.
                parameters.putString("fields", "id,name,email,gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();

            }

            @Override
            public void onCancel() {
                Log.e("********FB: ", "onCancel");
                Toast.makeText(getApplicationContext(), getString(R.string.login_fb_canceled), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException e) {
                Log.e("********FB: ", "onError");
                Toast.makeText(getApplicationContext(), getString(R.string.login_fb_error), Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * The View parameter gives this method the signature Android needs for a layout onClick
     * handler. It dismisses fbDialog, logs any failure, and then closes the activity.
     */
    public void cancelFBRegister(View v){
        try{
            fbDialog.dismiss();
        }catch(Exception e){
            Log.e("Exception"," "+e.getMessage());
        }
        finish();
    }

    /**
     * Prefills the shared RegisterModel from the last Facebook profile and opens the
     * pre-registration form. This activity stays on the back stack.
     */
    public void acceptFBRegister(View v){
        fbDialog.dismiss();
        if(AppUtils.isNetworkAvailable(this)) {
            fillRegisterModelFromFacebook();
            startActivity(new Intent(context, FormularioPreregistroActivity.class));
        }else{
            AppUtils.showNoInternetToast(LoginActivity.this);
        }
    }

    /**
     * Closes only the error dialog, so the user stays on the login screen.
     */
    public void acceptErrorFBLogin(View v){
        try{
            fbDialog.dismiss();
        }catch(Exception e){
            Log.e("Exception"," "+e.getMessage());
        }
    }

    /**
     * Each array element must be an object. All six keys are optional and default to "", so
     * {"menu":"A","url":"x"} becomes AdminURL("A","","","","x",""). The constructor order is menu,
     * menu_en, detail, detail_en, url, img.
     */
    private void saveMenus(String menus){
        JSONArray jsMenus = null;
        try {
            if(menus!=null){
                jsMenus = new JSONArray(menus);
                if(jsMenus != null){
                    ArrayList<AdminURL> urls = new ArrayList<AdminURL>();
                    int menusLength = jsMenus.length();
                    for(int i =0; i<menusLength; i++ ){
                        JSONObject jsMenu = jsMenus.getJSONObject(i);
                        String menu = "";
                        if(jsMenu.has("menu")){
                            menu = jsMenu.getString("menu");
                        }
                        String menu_en = "";
                        if(jsMenu.has("menu_en")){
                            menu_en = jsMenu.getString("menu_en");
                        }
                        String detail = "";
                        if(jsMenu.has("detail")){
                            detail = jsMenu.getString("detail");
                        }
                        String detail_en = "";
                        if(jsMenu.has("detail_en")){
                            detail_en = jsMenu.getString("detail_en");
                        }
                        String url = "";
                        if(jsMenu.has("url")){
                            url = jsMenu.getString("url");
                        }
                        String img = "";
                        if(jsMenu.has("img")){
                            img = jsMenu.getString("img");
                        }
                        urls.add(new AdminURL(menu,menu_en,detail,detail_en,url,img));
                    }
                    // The whole list is handed to the ApplicationManager, together with a context,
                    // in a single call.
                    appManager.loadAdminUrls(urls, context);
                }


            }else{
                appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
            }

        } catch (JSONException e) {
            Log.e("Exception"," "+e.getMessage());
            appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
        }
    }
    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {


        // Validation runs only when a network is available. Each run first clears the errors left
        // by the previous attempt.
        if (AppUtils.isNetworkAvailable(this)) {
            // Reset errors.
            emailField.setError(null);
            passwordField.setError(null);

            // Store values at the time of the login attempt.
            email = emailField.getText().toString();
            password = passwordField.getText().toString();

            boolean cancel = false;
            View focusView = null;


            // Check for a valid password.
            if (TextUtils.isEmpty(password)) {
                passwordField.setError(getString(R.string.error_field_required));
                focusView = passwordField;
                cancel = true;
            } else if (password.length() < 4) {
                passwordField.setError(getString(R.string.error_invalid_password));
                focusView = passwordField;
                cancel = true;
            }

            // Check for a valid email address.
            if (TextUtils.isEmpty(email)) {
                emailField.setError(getString(R.string.error_field_required));
                focusView = emailField;
                cancel = true;
            } else if (!email.contains("@")) {
                emailField.setError(getString(R.string.error_invalid_email));
                focusView = emailField;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                loginStatusMessage.setText(R.string.login_progress_signing_in);
                loginWithPassword();
            }
        }else{
            AppUtils.showNoInternetToast(LoginActivity.this);
        }


    }

    /**
     * Closes the current dialog when it exists and is showing. Any exception, such as a window
     * that has already gone, is logged instead of thrown.
     */
    private void dismissProgress(){
        try {
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        } catch (Throwable tr) {
            AppUtils.logMessage(tag, tr.getMessage());
        }
    }

    /**
     * Needs at least three "/"-separated parts, and any extra parts are ignored. "05/03/2009"
     * becomes "20090305". An empty field splits to a single element, so reading index 1 throws,
     * the date error toast is shown and null is returned.
     */
    private String parseBirthday(EditText birthdayField){
        try{
            String[] birthday = birthdayField.getText().toString().split("/");
            String day = birthday[0];
            String month = birthday[1];
            String years = birthday[2];
            String date =  years+month+day;
            return date;
        }catch (Throwable e){
            Toast.makeText(getApplicationContext(), getString(R.string.date_error), Toast.LENGTH_LONG).show();
            return null;
        }
    }

    private void showRegisterViaFacebookDialog(){
        View view = View.inflate(context,R.layout.dialog_register_via_facebook,null);
        // The dialog is not cancelable, so only its own buttons close it through fbDialog. Both
        // Facebook dialogs share that field, and the later one replaces the reference.
        fbDialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_idea).setView(view).setCancelable(false).show();
    }

    private void showFacebookErrorDialog(String details){
        View view = View.inflate(context,R.layout.dialog_error_login_via_facebook,null);
        TextView tvDetails = (TextView) view.findViewById(R.id.details);
        tvDetails.setText(details);
        // details is either the generic or the missing-email message chosen in onCompleted.
        fbDialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_idea).setView(view).setCancelable(false).show();
    }

    /**
     * Creates the shared RegisterModel if none exists yet and marks it as a Facebook registration.
     * It then copies over only the profile values that are present.
     */
    private void fillRegisterModelFromFacebook(){
        ApplicationManager appManager = ((ApplicationManager)getApplicationContext());

        if(appManager.getRegisterModel()==null)
            appManager.setRegisterModel(new RegisterModel());

        appManager.getRegisterModel().setFBregister(true);
        if(facebookEmail != null){
            appManager.getRegisterModel().setEmail(facebookEmail);
        }if(facebookFirstName != null && facebookLastName != null){
            if(facebookFirstName != null){
                appManager.getRegisterModel().setNombre(facebookFirstName);
            }
            if(facebookLastName != null){
                appManager.getRegisterModel().setApellidos(facebookLastName);
            }
        }else if(facebookFullName != null){
            appManager.getRegisterModel().setNombre(facebookFullName);
        }
        if(facebookBirthday != null){
            // Graph gives MM/DD/YYYY; the form reads DD/MM/YYYY. Shorter forms go as they are.
            String[] birthday = facebookBirthday.split("/");
            // For example, "03/05/1990" from Graph is stored as "05/03/1990". A value without
            // exactly three parts is stored unchanged.
            appManager.getRegisterModel().setF_nacimiento(birthday.length == 3
                    ? birthday[1] + "/" + birthday[0] + "/" + birthday[2] : facebookBirthday);
        }
        if(facebookAccessToken != null){
            // The Facebook access token is stored as the model's password.
            appManager.getRegisterModel().setPass(facebookAccessToken);
        }

        // Only "female", in any letter case, sets tratamiento to 1. Any other value leaves the
        // model's treatment unchanged.
        if(facebookGender!=null && facebookGender.equalsIgnoreCase("female")){
            appManager.getRegisterModel().setTratamiento(1);
        }
    }

}
