/*
 * Final step of registration: shows the phone number and email received in the extras, saves the
 * phone to the session, and waits for the user to press Accept. For a Facebook-based registration,
 * Accept posts a TokenHolder event on the app's event helper and resets the register model.
 * Otherwise it runs proceedWithLogin, sendLogin and postLoginRequest to log the new user in with
 * the email and password from the extras. A successful login fills ApplicationManager and its
 * session manager and opens SearchOffersActivity. A rejected one shows an AcceptDialog whose
 * request type 1 sends every button and cancel path to goToLogin. The activity registers with
 * appHelper in onCreate and must unregister in onDestroy, where the register model is also reset.
 */
package com.pellavo.paythunderexpress;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.dialog.AcceptDialog;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.holder.TokenHolder;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.RegisterModel;
import com.pellavo.paythunderexpress.model.responses.LoginResponse;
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

public class ResultFormActivity extends AppCompatActivity implements DialogButtonListener {

    private Context context;
    private TextView phoneView, emailView;
    private Button acceptButton;
    private String email;
    private String password;
    private ApplicationManager app;
    private final int requestType = 1;
    private SharedPreferences preferences = null;
    private String terminalId = null;
    private String regId = null;
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the shown email and phone out of screenshots and screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        context = this;
        setContentView(R.layout.activity_registro_4);
        this.app = (ApplicationManager)getApplicationContext();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String phone = "";
        Bundle bundle = this.getIntent().getExtras();
        // Without extras the phone shows as empty, email, password and terminalId stay null, and
        // nothing is saved to the session.
        if (bundle != null) {
            phone = bundle.getString("telefono");
            String phoneCc = bundle.getString("telefono_cc");
            this.email = bundle.getString("email");
            this.password = bundle.getString("password");
            this.terminalId = bundle.getString("terminalId");
            this.app.getSessionManager().savePhone(phone, phoneCc);
        }
        // These APIs appear in API 11 and API 21. The version checks keep the TargetApi-annotated
        // helpers from running on older devices.
        if(Build.VERSION.SDK_INT >= 11)
            setupActionBar();
        if(Build.VERSION.SDK_INT >= 21)
            setupSlideTransition();
        phoneView = (TextView) findViewById(R.id.valor_telefono);
        phoneView.setText(phone);
        emailView = (TextView) findViewById(R.id.valor_email);
        emailView.setText(this.email);
        acceptButton = (Button) findViewById(R.id.btn_aceptar);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Facebook registrations skip the password login. The register model is replaced
                // with a fresh one right after posting the event, so the flag does not carry over.
                if(ResultFormActivity.this.app.getRegisterModel().isFBregister()){
                    ResultFormActivity.this.app.appHelper.post(new TokenHolder("facebook register OK"));
                    ResultFormActivity.this.app.setRegisterModel(new RegisterModel());
                }else{
                    proceedWithLogin();
                }
            }
        });
        // Registration makes this activity a receiver on appHelper; it is paired with unregister
        // in onDestroy.
        app.appHelper.register(this);
        // Analytics
        Tracker tracker = ((ApplicationManager)getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        tracker.setScreenName(getTitle().toString());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Back is ignored, so this screen can only be left through Accept or through the dialog and
     * navigation paths.
     */
    @Override
    public void onBackPressed() {
        // Empty
    }

    @Override
    public void onDestroy(){
        this.app.appHelper.unregister(this);
        // Resetting the model here means a later registration cannot pick up this one's Facebook
        // flag or data.
        this.app.setRegisterModel(new RegisterModel());
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupSlideTransition(){
        Slide slide = new Slide();
        slide.setSlideEdge(Gravity.RIGHT);
        getWindow().setEnterTransition(slide);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar(){
        if(getActionBar() != null)
            getActionBar().setDisplayShowHomeEnabled(false);
    }

    private void sendLogin() {
        progressDialog = ProgressDialog.show(context, null, getString(R.string.login_progress_signing_in));
        // The password is encrypted once, then the timestamp is prefixed to that ciphertext and
        // encrypted again: pwd = encrypt(now + encrypt(password)). The value therefore differs for
        // every request timestamp.
        String encryptedPassword = CryptoUtils.encrypt(this.password);
        JSONObject parameters = new JSONObject();
        try{
            parameters.put("u", this.email);
            parameters.put("t", this.terminalId);
            // regId stays null in this class, and put with a null value leaves the key out. The
            // request therefore carries no "regid".
            parameters.put("regid", this.regId);
            String now = DateUtils.formatNow();
            parameters.put("d", now);
            parameters.put("pwd", CryptoUtils.encrypt(now + encryptedPassword));
        }catch (Throwable t){}
        // Device info is added before signing, so it is part of the signed parameters.
        AppUtils.addDeviceInfo(parameters, this.context);
        // The helper wraps the parameters under the action "login" with the terminal id. Its
        // result is posted unchanged.
        JSONObject loginRequest = AppUtils.buildSignedRequest("login", parameters, this.terminalId, this.context);
        this.postLoginRequest(loginRequest);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private void postLoginRequest(final JSONObject parameters) {
        final OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(20, TimeUnit.SECONDS);
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        try {
            // The body is sent as raw UTF-8 bytes labelled application/json, rather than as a
            // string like the recovery request.
            TypedByteArray typedByteArray = new TypedByteArray("application/json", parameters.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(this.context))
                    .setClient(new OkClient(client))
                    .build();
            ApiEndpointInterface service = restAdapter.create(ApiEndpointInterface.class);
            service.createLoginRequest(typedByteArray, new Callback() {

                @Override
                public void success(Object o, Response response) {
                    handleResponse((LoginResponse) o, response);
                }

                public void handleResponse(LoginResponse loginResponse, Response response) {
                    dismissProgress();
                    // Only r equal to "OK" together with ec equal to 0 counts as a successful
                    // login. Both values come from the server reply.
                    if(loginResponse.getR().equals("OK")){
                        if(loginResponse.getEc()==0) {
                            ApplicationManager app = (ApplicationManager) getApplicationContext();
                            // The pending action "a" is stored before the session is saved. A
                            // later screen can then act on it, for example "avt" below.
                            app.setPendingAction(loginResponse.getA());
                            app.getSessionManager().saveLogin(ResultFormActivity.this.email, loginResponse);
                            // The phone to validate is kept only when "a" equals "avt".
                            if(loginResponse.getA()!=null && loginResponse.getA().equals("avt"))
                                app.setPhone(loginResponse.getTf());
                            app.setTermsAndConditions(loginResponse.getTyc());
                            app.login(ResultFormActivity.this.email);
                            app.setLoading(true);
                            goToSearchOffers();
                        }else{
                            // Request type 1 sends all three DialogButtonListener methods to
                            // goToLogin. Concatenating with "" turns a null "ed" into the text
                            // "null" instead of passing null.
                            AcceptDialog.showAcceptDialog(ResultFormActivity.this.context, ResultFormActivity.this, 1, getString(R.string.info), loginResponse.getEd()+"", true);
                        }
                    }else{
                        // When r is not "OK", only a toast is shown and the user stays on this
                        // screen with Accept still available.
                        Toast.makeText(getApplicationContext(), loginResponse.getEd(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    dismissProgress();
                    // The generic toast sits outside the if, so a network error queues both the
                    // connection message and the generic one.
                    if(error.getKind().equals(RetrofitError.Kind.NETWORK)){
                        Toast.makeText(getApplicationContext(), "Hubo un error con la conexi\u00f3n: \n"+error, Toast.LENGTH_LONG).show();
                    }
                    Toast.makeText(getApplicationContext(), "Hubo un error: \n"+error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (UnsupportedEncodingException t) {
            Log.e("Exception", " " + t.getMessage());
            dismissProgress();
        }
    }


    @Override
    public void respButtonAccept(int requestType) {
        switch (requestType) {
            case 1: goToLogin();
                break;
        }
    }

    @Override
    public void respButtonCancel(int requestType) {
        switch (requestType) {
            case 1: goToLogin();
                break;
        }
    }

    @Override
    public void respOnCancelListener(int requestType) {
        switch (requestType) {
            case 1: goToLogin();
                break;
        }
    }

    private void proceedWithLogin(){
        // When offline, no request is built; the user gets the no-internet toast and is sent back
        // to login.
        if(AppUtils.isNetworkAvailable(this)){
            sendLogin();
        }else{
            AppUtils.showNoInternetToast(this);
            goToLogin();
        }
    }

    private void goToLogin(){
        Intent intent = new Intent(this.context, LoginActivity.class);
        // CLEAR_TOP removes activities above an existing LoginActivity in the task. finish() then
        // removes this screen too, so Back cannot return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
        finish();
    }

    private void goToSearchOffers(){
        // Uses the same flags and finish as goToLogin, so after login the registration screens are
        // not left behind the offers screen.
        Intent intent = new Intent(this.context, SearchOffersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
        finish();
    }


}
