/*
 * A screen for changing the account password, opened with the account email in the "email" extra.
 * A button click reads the three fields, checks them, then builds an inner JSON payload with
 * ciphered passwords, base64-encodes it and wraps it in a signed envelope. The envelope is posted
 * with Retrofit, and the reply either logs the user out and opens LoginActivity on success or
 * shows the server message and opens SearchOffersActivity. A progress dialog covers the call and
 * is dismissed on every outcome.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.exceptions.AppException;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.ChangePasswordHttpModel;
import com.pellavo.paythunderexpress.model.Constantes;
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

public class ChangePasswordActivity extends AppCompatActivity {
    public static final String logTag = ChangePasswordActivity.class.getName();

    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private EditText oldPasswordField;

    private final int minLength = 1;

    private Context context;
    private SharedPreferences preferences = null;

    private String email = null;
    private String oldPassword = null;
    private String newPassword = null;
    private String confirmPassword = null;

    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the window content from the recent-apps
        // thumbnail while passwords are on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_change_password);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;

        // finish only schedules closing; the rest of onCreate still runs and binds the views.
        if(getIntent()!=null) {
            Intent i = getIntent();
            email = i.getStringExtra("email");
            if(email==null)
                finish();
        }
        else
            finish();

        oldPasswordField = (EditText) this.findViewById(R.id.old_password);
        newPasswordField = (EditText) this.findViewById(R.id.new_password);
        confirmPasswordField = (EditText) this.findViewById(R.id.new_password_confirm);

        Button changeButton = (Button) this.findViewById(R.id.btn_change);
        changeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The texts go into fields first because validateFields compares the stored
                // newPassword and confirmPassword strings.
                oldPassword = oldPasswordField.getText().toString();
                newPassword = newPasswordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();

                if (validateFields()==true) {
                    submitChangePassword();
                }
                else
                    Toast.makeText(context, "Hubo un error con los campos", Toast.LENGTH_LONG).show();

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Returns false with no field error when any field is empty; only a mismatch between new and
     * confirmation marks the confirmation field and focuses it.
     */
    private Boolean validateFields() {
        if(!TextUtils.isEmpty(oldPasswordField.getText()) && !TextUtils.isEmpty(newPasswordField.getText()) && !TextUtils.isEmpty(confirmPasswordField.getText())){
            if(newPassword.equals(confirmPassword)){
                return true;
            }
            else {
                confirmPasswordField.setError(getString(R.string.action_register_error_password_confirm));
                confirmPasswordField.requestFocus();
                return false;
            }
        }
        return false;
    }

    public String getTerminalId(){
        // Reads the same "preferences" file that ApplicationManager uses; an empty string comes
        // back when no terminal id is stored.
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        return preferences.getString("terminal_id", "");
    }

    private void dismissProgress(){
        try{
            if(progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Throwable e){Log.e("Error", e.getMessage());}
    }

    /**
     * Returns null when ciphering fails. org.json drops a key whose value is put as null, so that
     * field is then missing from the request.
     */
    private static String encrypt(String data){
        String secret = null;
        try {
            secret = CryptoUtils.encrypt(data);
        }
        catch (RuntimeException e){
            String error = "CifradoException";
            if (e!=null && e.getLocalizedMessage()!=null)
                error = e.getLocalizedMessage();
            Log.e(logTag, error);
        }
        return secret;
    }

    public void submitChangePassword(){
        // Shown before the request is built; dismissProgress closes it in the success, failure and
        // exception paths.
        this.progressDialog = ProgressDialog.show(this.context, null, getString(R.string.changing_pass));
        String date = DateUtils.formatNow();
        String uuid = getTerminalId();
        JSONObject data = new JSONObject();
        try{
            data.put("u", this.email);
            data.put("d", date);
            data.put("t", uuid);
            // The old password is ciphered, prefixed with the request date and ciphered again, so
            // this value changes with every request's timestamp. If the inner call returns null,
            // the concatenation yields the date followed by "null".
            data.put("pwd", ChangePasswordActivity.encrypt(date + ChangePasswordActivity.encrypt(this.oldPassword)));
            data.put("newpwd", ChangePasswordActivity.encrypt(this.newPassword));
        }catch ( Throwable t){/* Nunca entraría acá */ }
        JSONObject request = new JSONObject();
        try{
            // The signature is computed over this exact base64 text together with the same date
            // placed in the envelope; Base64.DEFAULT inserts line breaks, and they become part of
            // both.
            String base64data = Base64.encodeToString(data.toString().getBytes("UTF-8"), Base64.DEFAULT);
            String signature = AppUtils.computeSignature(base64data, date, this.context);
            try{
                request.put("a", "changepass");
                request.put("t", uuid);
                request.put("d", date);
                request.put("p", this.context.getPackageName());
                request.put("v", AppUtils.getAppVersionCode(this.context));
                request.put("msg", base64data);
                request.put("s", signature);
            }catch(Throwable e){}
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
        }
        // Runs even when encoding fails, in which case the request object holds none of the
        // envelope keys.
        postChangePassword(request);
        return;
    }

    private void postChangePassword(JSONObject collection){
        OkHttpClient okHttpClient = new OkHttpClient();
        // Read and connect timeouts are both 20 seconds; a timeout reaches the failure callback.
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);


        try {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(this.context))
                    .setClient(new OkClient(okHttpClient))
                    .build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            // Retrofit 1 runs these callbacks on Android's main thread, so they can show toasts
            // and start activities directly.
            apiService.createChangePassRequest(collection.toString(), new retrofit.Callback<ChangePasswordHttpModel>() {
                @Override
                public void success(ChangePasswordHttpModel registerHttpModel, Response response) {
                    handleResponse(registerHttpModel, response);
                }
                @Override
                public void failure(RetrofitError error) {
                    ChangePasswordActivity.this.dismissProgress();
                    Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                }

                public void handleResponse(ChangePasswordHttpModel responseService, Response response) {
                    ChangePasswordActivity.this.dismissProgress();
                    // A status code of 0 means success; logout clears the session so the user must
                    // sign in again with the new password.
                    if(responseService.getStatus_code()==0) {
                        ((ApplicationManager)getApplicationContext()).logout();
                        Intent login = new Intent(context, LoginActivity.class);
                        startActivity(login);
                    }else{
                        Toast.makeText(context, responseService.getStatus_msg(), Toast.LENGTH_LONG).show();
                        Intent myCardsIntent = new Intent(context, SearchOffersActivity.class);
                        startActivity(myCardsIntent);
                    }
                }
            });
        }catch (Throwable t) { Log.e("Error", t.getMessage()); dismissProgress();}
    }
}
