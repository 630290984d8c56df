/*
 * Sends a password-recovery request as soon as the screen opens, using the email and birthday
 * passed as intent extras, and then returns to the login screen. sendRecoverRequest puts the two
 * values into JSON, Base64-encodes it, signs it with the current timestamp, and wraps it in an
 * envelope with the terminal id, package name and version code. postRecoverRequest posts that
 * envelope through Retrofit. Each of its two callbacks dismisses the shared progress dialog, shows
 * a toast and starts LoginActivity. The progressDialog field is the one piece of state shared
 * between the request builder and the asynchronous callbacks.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.responses.BaseResponse;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

public class RecoverPassActivity extends AppCompatActivity implements DialogButtonListener {

    public final String TAG = RecoverPassActivity.class.getName();
    private final int requestType = 1;
    private TextView responseText;
    private Context context;
    private SharedPreferences preferences = null;
    private String email = null;
    private String birthday = null;
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays while the email
        // and birthday are being handled.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.layout_loading);
        responseText =  (TextView)findViewById(R.id.txt_respuesta);
        context = this;
        Intent intent = getIntent();
        // If extras are missing, email or birthday stays null. JSONObject.put with a null value
        // removes the key, so the request is then sent without "u" or "d.birth" rather than with
        // empty strings.
        if(intent != null){
            email = intent.getStringExtra("email");
            birthday = intent.getStringExtra("birthday");
            Log.w(TAG, "Recibido: " + email+" " +birthday);
            sendRecoverRequest();
        }else{
            finish();
        }
        // Analytics
        Tracker tracker = ((ApplicationManager)getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        tracker.setScreenName(getTitle().toString());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void respButtonAccept(int requestType) {
        switch (requestType) {
        }
    }

    @Override
    public void respButtonCancel(int requestType) {
        switch (requestType) {
        }
    }

    @Override
    public void respOnCancelListener(int requestType) {
        switch (requestType) {
        }
    }

    private void sendRecoverRequest(){
        // The dialog is kept in a field because it is dismissed later from the Retrofit callbacks,
        // not from this method.
        progressDialog = ProgressDialog.show(context, null, getString(R.string.recover_pass));
        try {
            // The same timestamp string is sent as "d" and fed into the signature, so both must
            // come from this one call.
            String now = DateUtils.formatNow();
            JSONObject parameters = new JSONObject();
            try{
                parameters.put("u", this.email);
                parameters.put("d.birth", this.birthday);
            }catch (Throwable t){}
            JSONObject recoverPassRequest = new JSONObject();
            // Base64.DEFAULT wraps lines and ends with a newline. The signature is computed over
            // exactly this encoded text, so changing the flags changes what gets signed.
            byte[] data = parameters.toString().getBytes("UTF-8");
            String params64 = Base64.encodeToString(data, Base64.DEFAULT);
            String signature = AppUtils.computeSignature(params64, now, this.context);
            try {
                // The envelope keys are: "a" the action name, "t" the stored terminal id, "d" the
                // timestamp, "p" the package, "v" the version code, "msg" the encoded payload, and
                // "s" the signature over msg and d.
                recoverPassRequest.put("a", "forgotpass");
                recoverPassRequest.put("t", this.getTerminalId());
                recoverPassRequest.put("d", now);
                recoverPassRequest.put("p", this.context.getPackageName());
                recoverPassRequest.put("v", AppUtils.getAppVersionCode(this.context));
                recoverPassRequest.put("msg", params64);
                recoverPassRequest.put("s", signature);
                this.postRecoverRequest(recoverPassRequest);
            }catch (Throwable t){
                Log.e("Error", String.valueOf(t.getMessage()));
                Toast.makeText(this.context, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
            }
        }catch (Throwable t){
            Log.e("Error", String.valueOf(t.getMessage()));
            Toast.makeText(this.context, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
        }
    }

    private void postRecoverRequest(final JSONObject parameters) {
        final OkHttpClient client = new OkHttpClient();
        // Both read and connect waits are capped at 20 seconds. A slow server therefore ends in
        // failure() with a network-kind error.
        client.setReadTimeout(20, TimeUnit.SECONDS);
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        try {
            // A new adapter and client are built for every request. RetrofitErrorHandler decides
            // what error reaches failure().
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(this.context))
                    .setClient(new OkClient(client))
                    .build();
            ApiEndpointInterface service = restAdapter.create(ApiEndpointInterface.class);
            // The envelope goes out as a JSON string. Retrofit 1 delivers the callbacks on the
            // main thread, which is why they can show toasts and start activities directly.
            service.createRecoverPassRequest(parameters.toString(), new Callback() {

                @Override
                public void success(Object o, Response response) {
                    handleResponse((BaseResponse) o, response);
                }

                public void handleResponse(BaseResponse registerResponse, Response response) {
                    dismissProgress();
                    // Whatever the values of r and ec, the user sees the server's "ed" text. The
                    // outcome only changes which branch shows it; every branch then continues to
                    // the login screen.
                    if(registerResponse.getR().equals("OK")){
                        if(registerResponse.getEc()==0) {
                            Toast.makeText(RecoverPassActivity.this.context, registerResponse.getEd(), Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(RecoverPassActivity.this.context, registerResponse.getEd(), Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(RecoverPassActivity.this.context, registerResponse.getEd(), Toast.LENGTH_LONG).show();
                    }
                    // This activity is not finished here, so it stays below LoginActivity in the
                    // back stack.
                    Intent startIntent = new Intent(RecoverPassActivity.this.context, LoginActivity.class);
                    startActivity(startIntent);
                }

                @Override
                public void failure(RetrofitError error) {
                    dismissProgress();
                    // Network-kind errors get a connection-specific prefix; all other kinds share
                    // a generic one. Both append the error's own message.
                    if(error.getKind().equals(RetrofitError.Kind.NETWORK)){
                        Toast.makeText(getApplicationContext(), "Hubo un error con la conexi\u00f3n: \n"+error.getMessage(), Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(getApplicationContext(), "Hubo un error: \n"+error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    Intent startIntent = new Intent(RecoverPassActivity.this.context, LoginActivity.class);
                    startActivity(startIntent);
                }
            });
        } catch (Throwable t) {
            Log.e("Exception", " " + t.getMessage());
            dismissProgress();
        }
    }


    private String getTerminalId(){
        // The preferences are re-read on each call and cached in the field. The result is an empty
        // string when no terminal id was ever stored.
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        return preferences.getString("terminal_id", "");
    }

    private void dismissProgress() {
        // The dialog is checked for both null and already-dismissed, so calling this more than
        // once is harmless.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

}
