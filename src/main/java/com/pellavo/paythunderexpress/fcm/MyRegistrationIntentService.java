/*
 * Sends the current Firebase token to the server on the IntentService worker thread.
 * onHandleIntent keeps the context and the shared "preferences" file in fields, then
 * refreshTokenIfChanged hands the token to updateRegistrationId. That method builds a signed
 * "update.regid" request from the terminal id and key stored in preferences.
 * sendRegistrationRequest posts it through Retrofit. The server's reply can trigger a logout or
 * show its error text in a toast.
 */
package com.pellavo.paythunderexpress.fcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.helper.NavigationHelper;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.responses.SimpleResponse;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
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

public class MyRegistrationIntentService extends IntentService {

    private static final String[] SCOPES = { "global" };
    private static SharedPreferences preferences = null;
    private Context context;

    public MyRegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // Both fields must be set before updateRegistrationId runs, because it reads context
            // and preferences.
            context = this;
            preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);

            String token = FirebaseInstanceId.getInstance().getToken();
            AppUtils.logMessage("###", "FCM Registration Token: " + token);

            refreshTokenIfChanged(token);
        } catch (Exception e) {
            Log.e("RegIntentService", "Failed to complete token refresh", e);
        }

    }

    private void refreshTokenIfChanged(String token) {
        String previousToken = preferences.getString("registration_id", null);
        // Se descarta el token guardado: la actualización en el servidor se hace siempre
        previousToken = null;
        if (previousToken == null || !previousToken.equals(token)) {
            AppUtils.logMessage("### process FCM Token", "- updateRegIdOnServer -");
            updateRegistrationId(token);
        }
    }

    /**
     * Public, but it depends on context and preferences having been set by onHandleIntent; before
     * that, both are null.
     */
    public void updateRegistrationId(String regid) {
        AppUtils.logMessage("#######", "UPDATING GCM REG ID ...");

        if(AppUtils.isNetworkAvailable(context)) {
            String terminalID = preferences.getString("terminal_id", null);
            String sk = preferences.getString("sk", null);

            // If the token, the terminal id or the key is missing, the method returns without
            // sending anything or telling the user.
            if ((regid != null) && (terminalID != null) && (sk != null)) {
                JSONObject jsondata = new JSONObject();

                try {
                    jsondata.put("t", terminalID);

                    JSONObject jdatos = new JSONObject();
                    jdatos.put("regid", regid);

                    // Only the inner {"regid": token} object is encrypted with sk. The terminal id
                    // sits in plain text under "t".
                    jsondata.put("ter",  CryptoUtils.encrypt(sk, jdatos.toString()) );
                    AppUtils.addDeviceInfo(jsondata, context);

                    // The signed request for the "update.regid" action replaces the payload built
                    // so far and is what gets sent.
                    jsondata = AppUtils.buildSignedRequest("update.regid", jsondata, terminalID, context);

                    sendRegistrationRequest( jsondata );
                } catch (Throwable e) {
                }
            }
        }else{
            // With no network only a toast is shown; nothing in this service tries the update
            // again.
            AppUtils.showNoInternetToast(context);
        }
    }

    void sendRegistrationRequest(JSONObject data) {

        // A fresh client is made for each request, with 20-second connect and read timeouts.
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setReadTimeout(20, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {
            // The JSON is sent as the raw UTF-8 request body. UTF-8 is a charset every Java
            // runtime supports, so getBytes does not throw here.
            final TypedByteArray typedByteArray = new TypedByteArray("application/json", data.toString().getBytes("UTF-8") );

            RestAdapter adapter = new RestAdapter.Builder().
                    setEndpoint(Constantes.URL_CLIENTE_CONTROLLER).
                    setErrorHandler(new RetrofitErrorHandler(context)).
                    setClient(new OkClient(httpClient)).
                    build();

            ApiEndpointInterface apiService = adapter.create(ApiEndpointInterface.class);

            // The call is asynchronous. In Retrofit 1 on Android the callback runs on the main
            // thread, which is what lets it show toasts.
            apiService.createUpdateRegIDRequest(typedByteArray, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    handleUpdateResponse((SimpleResponse) o, response);
                }

                public void handleUpdateResponse(SimpleResponse updateRegIDResponse, Response response) {
                    try {
                        // Outcomes: r "OK" with ec 0 is silent success; ec 69 requests a logout;
                        // any other ec, or an r other than "OK", shows ed to the user. A null body
                        // or field ends in the catch and is only logged.
                        if (updateRegIDResponse.getR().equals("OK")) {
                            if (updateRegIDResponse.getEc() != 0) {
                                if (updateRegIDResponse.getEc() == 69) {
                                    AppUtils.logMessage("####FCM Reg. Service"," Solicito LOGOUT");

                                    NavigationHelper.runAction("logout", context);
                                }else{
                                    Toast.makeText(context, updateRegIDResponse.getEd(), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {

                            Toast.makeText(context, updateRegIDResponse.getEd(), Toast.LENGTH_LONG).show();
                        }
                    }catch(Throwable t){
                        Log.e("Exception", " " + t.getMessage());
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Transport and HTTP failures show the Retrofit error message.
                    Toast.makeText(context, "Error: \n" + retrofitError.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
        }
    }
}
