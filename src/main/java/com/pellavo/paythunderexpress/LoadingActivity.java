/*
 * Resolves an operation id passed in the intent into payment details and opens the payment
 * acceptance screen. onCreate reads the email, terminal id and session key from preferences and
 * accepts only operation codes 5 and 6. requestOperation builds a signed request, and
 * postOperationRequest sends it through Retrofit. On an OK reply, handleOperationResponse decrypts
 * the op field with the session key, and processOperationData parses the plaintext into extras for
 * AceptarPago or AceptarPagoCompat. Each failure path in these steps shows a toast and calls
 * close, which finishes the activity three seconds later.
 */
package com.pellavo.paythunderexpress;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.responses.GetOpResponse;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Activity which fetches a pending operation from the server and opens the payment acceptance screen.
 */
public class LoadingActivity extends AppCompatActivity {

    private Context context;

    private SharedPreferences preferences;
    private String terminalId = null;
    private String email = null;

    /**
     * Read from preferences and used only to decrypt the op field of the server reply.
     */
    private String sessionKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loading);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Lock the screen to portrait

        this.context = this;
        this.preferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        this.terminalId = preferences.getString("terminal_id", "");
        this.email = preferences.getString("email", "");
        this.sessionKey = preferences.getString("sk", "");

        Bundle extras = getIntent().getExtras();
        // With no extras, neither a request nor a delayed close is started.
        if (extras!=null) {
            AppUtils.logMessage("######LoadingActivity", " - extras != null -");
            // Codes 5 and 6 share one path. Any other value, including the -1 default for a
            // missing extra, shows an error and closes.
            int operation = extras.getInt("operation", -1);
            switch (operation) {
                case 5:
                case 6:
                    AppUtils.logMessage("######LoadingActivity", " - OPERATION_PROCESS_APDU_OPERATION - OPERATION_PROCESS_NTAG_OPERATION");
                    String operationId = extras.getString("op_id", null);
                    // Without an op_id there is nothing to look up, so the screen reports an error
                    // and closes.
                    if (operationId != null) {
                        requestOperation(operationId, operation);
                    } else {
                        Toast.makeText(getApplicationContext(), context.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
                        close();
                    }
                    break;


                default:
                    AppUtils.logMessage("######LoadingActivity", " - unknown operation -");
                    Toast.makeText(getApplicationContext(), context.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
                    close();
                    break;
            }
        }
    }

    /**
     * Delays finish by 3000 ms so the toast shown just before is seen over this screen. The
     * Handler binds to the calling thread's looper, so callers must be on a looper thread such as
     * the main one.
     */
    private void close() {
        // Close the activity after 3 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3000);
    }


    private void requestOperation(String operationId, int operation) {

        AppUtils.logMessage("######LoadingActivity", " - createGetOperationRequest -");

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("d", DateUtils.formatNow());
            jsonData.put("u", this.email);
            jsonData.put("t", this.terminalId);
            // Code 6 sends the id under idTpv, and code 5 sends it under op.id. For example,
            // operation 6 with id X gives the fields d, u, t and idTpv set to X.
            if (operation != 6) {
                jsonData.put("op.id", operationId);
            } else {
                jsonData.put("idTpv", operationId);
            }

        } catch (Throwable t) {
        }
        // Device info is added outside the try, so it is present even when a put failed and the
        // empty catch swallowed the exception.
        AppUtils.addDeviceInfo(jsonData, this.context);

        String method = "op.get";
        // Signed with the terminal id under the method name op.get.
        JSONObject request = AppUtils.buildSignedRequest(method, jsonData, this.terminalId, this.context);

        AppUtils.logMessage("####### INTERNO: ", jsonData.toString());
        AppUtils.logMessage("####### EXTERNO: ", request.toString());

        postOperationRequest(request);
    }

    private void postOperationRequest(JSONObject request) {

        // A fresh client per request, with 20-second read and connect timeouts.
        OkHttpClient httpClient = new OkHttpClient();

        httpClient.setReadTimeout(20, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {

            TypedByteArray typedInput = new TypedByteArray("application/json", request.toString().getBytes("UTF-8"));

            // Log level NONE keeps request and response bodies, including the encrypted op, out of
            // Retrofit's own log.
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(httpClient))
                    .build();

            Callback c = new Callback() {
                @Override
                public void success(Object o, Response response) {
                    // The cast depends on the endpoint method declaring GetOpResponse as its
                    // result type.
                    GetOpResponse resp = (GetOpResponse) o;

                    handleOperationCallback(resp, response);
                }

                public void handleOperationCallback(GetOpResponse resp, Response response) {

                    AppUtils.logMessage("######R", " " + resp.getR());
                    AppUtils.logMessage("######Ec", " " + resp.getEc());
                    AppUtils.logMessage("######Ed", " " + resp.getEd());
                    AppUtils.logMessage("######Op", " " + resp.getOp());

                    // An r of OK hands off to decryption. Any other value shows the server's ed
                    // text and closes.
                    if (resp.getR().equals("OK")) {
                        // Check if there is any operation to process
                        AppUtils.logMessage("######operationsResponse", " - OK -");
                        handleOperationResponse(resp);
                    } else {
                        AppUtils.logMessage("######operationsResponse", " - KO -");
                        Toast.makeText(getApplicationContext(), getString(R.string.error) + "\n" + resp.getEd(), Toast.LENGTH_LONG).show(); close();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    AppUtils.logMessage("######operationsResponse", " - FAILURE -");
                    // Network, HTTP and conversion errors all end the same way, with a toast and a
                    // delayed close.
                    Toast.makeText(getApplicationContext(), "Error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                    close();
                }
            };

            ApiEndpointInterface apiEndpointInterface = adapter.create(ApiEndpointInterface.class);

            // Asynchronous: the reply arrives later through c.
            apiEndpointInterface.createGetOperationRequest(typedInput, c);

        } catch (UnsupportedEncodingException e) {

            Log.e("Exception", " " + e.getMessage());
            // Failure to encode the request is handled like the other errors: toast, then delayed
            // close.
            Toast.makeText(getApplicationContext(), context.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show(); close();
        }
    }

    /**
     * The reply must carry op encrypted with the session key loaded in onCreate. A null result
     * from decrypt counts as failure and closes the screen.
     */
    private void handleOperationResponse(GetOpResponse response) {

        // El campo "op" debe estar presente
        String encryptedData = response.getOp();

        AppUtils.logMessage("*** DATOS_CIFRADOS: ", encryptedData);

        // Los datos entregados por el servidor están cifrados usando la clave de sesión. Se descifran...
        String decryptedData = CryptoUtils.decrypt(sessionKey, encryptedData);

        AppUtils.logMessage("*** DATOS_DESCIFRADOS: ", decryptedData);

        if (decryptedData != null) {
            processOperationData(decryptedData);
        } else {
            Toast.makeText(getApplicationContext(), context.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            close();
        }
    }

    private void processOperationData(String decryptedData) {

        AppUtils.logMessage("######processOpData", " -  -");
        // Every field starts empty, so a key missing from the decrypted JSON is forwarded as an
        // empty string instead of causing an exception.
        String codc="", com="", fec="", ido="", imp="", mo="", obs="", tar="", to="", tarjetasDto="", u="";

        try {
            // Malformed plaintext throws JSONException, which is caught below and ends with an
            // error toast and close.
            JSONObject jsonObject = new JSONObject(decryptedData);
            if (jsonObject.has("codc")) codc = jsonObject.getString("codc");
            if (jsonObject.has("com")) com = jsonObject.getString("com");
            if (jsonObject.has("fec")) fec = jsonObject.getString("fec");
            if (jsonObject.has("ido")) ido = jsonObject.getString("ido");
            if (jsonObject.has("imp")) imp = jsonObject.getString("imp");
            if (jsonObject.has("mo")) mo = jsonObject.getString("mo");
            if (jsonObject.has("obs")) obs = jsonObject.getString("obs");
            if (jsonObject.has("tar")) tar = jsonObject.getString("tar");
            if (jsonObject.has("to")) to = jsonObject.getString("to");
            if (jsonObject.has("tarjetasDto")) tarjetasDto = jsonObject.getString("tarjetasDto");
            if (jsonObject.has("u")) u = jsonObject.getString("u");

            // The short server keys are mapped to longer extras names, for example com to comercio
            // and imp to importe. listaccc is always sent as an empty string.
            Bundle bundle = new Bundle();
            bundle.putString("comercio", com);
            bundle.putString("idoperacion", ido);
            bundle.putString("tipooperacion", to);
            bundle.putString("importe", imp);
            bundle.putString("fecha", fec);
            bundle.putString("divisa", mo);
            bundle.putString("idoperacion", ido);
            bundle.putString("listatarjetas", tar);
            bundle.putString("listatarjetas_dto", tarjetasDto);
            bundle.putString("listaccc", "");
            bundle.putString("observaciones", obs);
            bundle.putString("codc", codc);
            bundle.putString("u", u);

            // Below API 23 the compat screen is started. Both branches pass the same bundle and
            // flags.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                AppUtils.logMessage("#####","Aceptar Pago versión pre 23...");
                Intent i = new Intent(context, AceptarPagoCompat.class);
                // NEW_TASK combined with CLEAR_TASK clears the existing task before the payment
                // screen starts, so back navigation cannot return here. finish also ends this
                // activity at once.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtras(bundle);
                startActivity(i);
                finish();
            } else {
                AppUtils.logMessage("#####","Aceptar Pago versión 23+...");
                Intent i = new Intent(context, AceptarPago.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtras(bundle);
                startActivity(i);
                finish();
            }

        } catch (JSONException e) {
            Log.e("Exception", " " + e.getMessage());
            Toast.makeText(getApplicationContext(), context.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            close();
        }
    }
}
