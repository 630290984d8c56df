/*
 * Links this device's stored terminal to a second terminal id taken from the "t" query parameter
 * of the launching Uri, and shows the outcome on one screen. Both onCreate and onNewIntent reset
 * the views through initViews, which also reloads the stored email and terminal id, and then pass
 * the parameter to linkTerminal. sendLinkRequest builds a JSON payload, adds device data, signs it
 * through AppUtils and hands it to postLinkRequest. postLinkRequest posts it asynchronously with
 * Retrofit, and the callback calls showResult to replace the spinner with an OK or error icon and
 * a message. initViews must run before any request, because the payload reads the fields it fills.
 */
package com.pellavo.paythunderexpress;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.responses.SimpleResponse;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class NFCLinkage extends AppCompatActivity {
    public final String TAG = NFCLinkage.class.getName();
    private Context context = null;
    private TextView messageView = null;
    private ProgressBar progressBar = null;
    private Button exitButton = null;
    private ImageView errorIcon = null;
    private ImageView okIcon = null;
    /**
     * Read from preferences by initViews, and empty when nothing is stored; it is sent as the "t"
     * field and also names the terminal used for signing.
     */
    private String terminalId = null;
    /**
     * Read from preferences by initViews, and empty when absent; it is sent as the "u" field.
     */
    private String email = null;
    private SharedPreferences preferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_linking);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Disable screenshots
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        
        // Views must be bound before the Uri check, because both branches update them.
        initViews();
        
        Intent intent = getIntent();
        Uri data = intent.getData();
        Set<String> names = data.getQueryParameterNames();
        // Only the presence of "t" is checked, so an empty value such as "?t=" still goes on to
        // linkTerminal as an empty string.
        if (names.contains("t")) {
            String t = data.getQueryParameter("t");
            AppUtils.logMessage("#######[NFCLinkage]", " (onCreate) Terminal: " + t);
            
            linkTerminal(t);
        } else {
        	AppUtils.logMessage("#######[NFCLinkage]", " (onCreate) Terminal: -NOT FOUND-");

        	// The null argument has no effect, because showLinkError always shows the fixed
        	// unable_to_link text.
        	showLinkError(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // Running initViews again on a new intent hides the icons and exit button left by the
        // previous attempt and rereads preferences, so a second scan starts from the spinner
        // state.
        initViews();
        
        Uri data = intent.getData();
        Set<String> names = data.getQueryParameterNames();
        if (names.contains("t")) {
            String t = data.getQueryParameter("t");
            AppUtils.logMessage("#######[NFCLinkage]", " (onNewIntent) Terminal: " + t);
            linkTerminal(t);
        } else {
        	AppUtils.logMessage("#######[NFCLinkage]", " (onNewIntent) Terminal: -NOT FOUND-");

        	showLinkError(null);
        }
    }

    public void linkTerminal(String terminal) {
        sendLinkRequest(terminal);
    }

    /**
     * Unlike showResult, this leaves the error icon hidden and ignores its message argument.
     */
    public void showLinkError(String message) {
        progressBar.setVisibility(View.INVISIBLE);
        exitButton.setVisibility(View.VISIBLE);
        messageView.setText(R.string.unable_to_link);
    }

    // region: UI
    public void close(View view) {
        finish();
    }

    private void initViews()
    {
        this.context = this;
        this.messageView = (TextView) findViewById(R.id.message);
        this.progressBar = (ProgressBar) findViewById(R.id.progress);
        this.exitButton = (Button) findViewById(R.id.exit_button);
        this.errorIcon = (ImageView) findViewById(R.id.iv_error);
        this.okIcon = (ImageView) findViewById(R.id.iv_ok);

        this.progressBar.setVisibility(View.VISIBLE);
        this.exitButton.setVisibility(View.INVISIBLE);
        this.errorIcon.setVisibility(View.INVISIBLE);
        this.okIcon.setVisibility(View.INVISIBLE);
        
        // Uses the private "preferences" file; each missing key falls back to "".
        this.preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        this.terminalId = this.preferences.getString("terminal_id", "");
        this.email = this.preferences.getString("email", "");

    }

    /**
     * On success, the OK icon shows and the exit button stays hidden. On failure, the error icon
     * and the exit button show. In both cases the spinner is hidden, and a null message is
     * replaced by the unexpected_error text.
     */
    private void showResult(String message, boolean success){

        if(success){
            this.okIcon.setVisibility(View.VISIBLE);
            this.errorIcon.setVisibility(View.INVISIBLE);
            this.progressBar.setVisibility(View.INVISIBLE);
            this.exitButton.setVisibility(View.INVISIBLE);
        } else{
            this.okIcon.setVisibility(View.INVISIBLE);
            this.errorIcon.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.INVISIBLE);
            this.exitButton.setVisibility(View.VISIBLE);
        }

        if(message == null)
        {
            this.messageView.setText(context.getString(R.string.unexpected_error));
        }
        else
        {
            this.messageView.setText(message);
        }

    }

    // region: Networking
    private void sendLinkRequest(String t) {
        JSONObject jsonObject = new JSONObject();
        // A JSONException from any put is swallowed, so later fields can be missing while the
        // payload is still signed and sent.
        try {
            jsonObject.put("u", this.email);
            jsonObject.put("t", this.terminalId);
            jsonObject.put("idterholo", t);
            jsonObject.put("d",DateUtils.formatNow());
        } catch (Throwable ignored) {
        }

        // Add device data
        AppUtils.addDeviceInfo(jsonObject, context);

        // Sign data
        JSONObject signedRequest = AppUtils.buildSignedRequest("vinculacion", jsonObject, this.terminalId, context);
        
        // Logs the payload both before and after signing.
        AppUtils.logMessage("#### INTERNO", " " + jsonObject.toString());
        AppUtils.logMessage("#### EXTERNO", " " + signedRequest.toString());
        
        postLinkRequest(signedRequest);
    }

    private void postLinkRequest(JSONObject jsonObject) {
        //creating client
        OkHttpClient okClient = new OkHttpClient();
        // Connect and read are each capped at 20 seconds; a slower server ends in failure() with
        // the RetrofitError message.
        okClient.setReadTimeout(20L, TimeUnit.SECONDS);
        okClient.setConnectTimeout(20L, TimeUnit.SECONDS);

        try
        {
            // The signed JSON is sent as raw UTF-8 bytes typed application/json, so Retrofit
            // applies no converter to the request body.
            TypedByteArray bytes = new TypedByteArray("application/json", jsonObject.toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_HOLOGRAM_CONTROLLER)
                    .setLogLevel(RestAdapter.LogLevel.NONE  )
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okClient))
                    .build();

            ApiEndpointInterface api = restAdapter.create(ApiEndpointInterface.class);

            // The call is asynchronous, so this method returns at once and the spinner stays up
            // until a callback arrives. Retrofit 1 on Android runs these callbacks on the main
            // thread, which lets them touch views directly.
            api.createLink4PayRequest(bytes, new retrofit.Callback<SimpleResponse>() {
                @Override
                public void success(SimpleResponse simpleResponse, Response response) {
                    handleResponse(simpleResponse, response);
                }

                // Success needs r equal to "OK" and ec equal to 0. For example, r "OK" with ec 3
                // shows ed as an error. A null body or a null r shows unexpected_error.
                public void handleResponse(SimpleResponse simpleResponse, Response response) {
                    if (simpleResponse == null) {
                        showResult(null, false);
                        return;
                    }

                    if (simpleResponse.getR() == null) {
                        showResult(null, false);
                        return;
                    }

                    if (simpleResponse.getR().equals("OK")) {
                        if (simpleResponse.getEc() == 0) {
                            showResult(context.getString(R.string.link_ok_wait_4_paidment), true);
                        } else {
                            showResult(simpleResponse.getEd(), false);
                        }
                    } else {
                        showResult(simpleResponse.getEd(), false);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Transport errors and errors passed on by RetrofitErrorHandler end here; a
                    // null message again becomes unexpected_error.
                    showResult(error.getMessage(), false);
                }
            });
        }
        catch (UnsupportedEncodingException e)
        {
            // Reached only if the UTF-8 encoding is unavailable, and then shown as a generic
            // failure.
            Log.e("Exception"," " + e.getMessage());
            showResult(null, false);
        }

    }

    // endregion


}
