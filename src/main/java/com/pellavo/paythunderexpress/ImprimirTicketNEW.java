/*
 * Shows an electronic ticket for one operation, built entirely from the launching intent's extras,
 * and for taxi services asks a server for the service status so the user can rate the driver.
 * onCreate reads the stored email and terminal_id, binds the views, fills them and, when a
 * positive service id arrives, calls requestServiceStatus. That request signs a JSON body and
 * posts it. A successful reply opens a rating dialog with code 19, and the dialog's answer comes
 * back as a ParamsHolder event to onMessageReceived, which sends the rating the same way. The bus
 * registration in onCreate and unregistration in onDestroy bracket the time these events can
 * arrive.
 */
package com.pellavo.paythunderexpress;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.BBDD.BDListaTicket;
import com.pellavo.paythunderexpress.dialog.PellavoDialogFragment;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.holder.ParamsHolder;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.ServiceStatus;
import com.pellavo.paythunderexpress.model.responses.CommonResponse;
import com.pellavo.paythunderexpress.model.responses.ServiceStatusResponse;
import com.pellavo.paythunderexpress.helper.NavigationHelper;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class ImprimirTicketNEW extends AppCompatActivity {

    public final String tag = ImprimirTicketNEW.class.getName();
    private BDListaTicket listaTicket = null;
    private Context context = null;

    private TextView importe = null, fecha = null, comercio = null;
    private TextView observaciones = null, status = null, divisa = null;
    private TextView tipo = null, idoperacion = null, authCodeTextView = null;
    private TextView authDateTextView = null, authHourTextView = null;
    private Button aceptar = null;
    private LinearLayout authCodeLayout = null;
    private LinearLayout authDateLayout = null;
    private LinearLayout authTimeLayout = null;
    /**
     * Records where the screen was opened from. It is "origin_push" or any value passed in the
     * extras, and "origin_user" when the extra is absent; exit() reads it to choose the
     * navigation.
     */
    private String control = null;
    private RelativeLayout contentLayout;
    private ApplicationManager app = null;
    private String terminal_id = null;
    private String email = null;
    private SharedPreferences pref = null;
    /**
     * Sent as the "lat" field of the status request; together with longitud it is only read in
     * requestServiceStatus.
     */
    private double latitud = 0;
    private double longitud = 0;
    private PellavoDialogFragment ratingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops the ticket contents from appearing in screenshots or on non-secure
        // displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        CharSequence comercio_op = null, importe_op = null, fecha_op = null, tipo_op = null;
        CharSequence status_op = null, divisa_op = null, id_operacion = null;
        CharSequence observaciones_op = null;
        context = this;

        app = (ApplicationManager) getApplicationContext();
        // Registering is what lets the @Subscribe method onMessageReceived receive ParamsHolder
        // events; onDestroy undoes it so a finished activity no longer gets them.
        ApplicationManager.appHelper.register(this);

        setContentView(R.layout.ticket_new);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setupTitle();

        // email and terminal_id fall back to empty strings and are read once here; every request
        // built later reuses these values.
        pref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        terminal_id = pref.getString("terminal_id", "");
        email = pref.getString("email", "");
        contentLayout = (RelativeLayout) findViewById(R.id.content);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String authCode = null;
            String authDate = null;
            String authHour = null;
            comercio_op = extras.getString("comercio");
            id_operacion = extras.getString("idoperacion");
            tipo_op = extras.getString("tipooperacion");
            importe_op = extras.getString("importe");
            fecha_op = extras.getString("fecha");
            divisa_op = extras.getString("divisa");
            observaciones_op = extras.getString("observaciones");
            status_op = extras.getString("op.status");
            // -1 marks "no service"; only a positive id later triggers the status request.
            int serviceId = -1;
            if(extras.containsKey("service.id")){
                serviceId = extras.getInt("service.id");
            }
            if (extras.containsKey("auth.code")) {
                authCode = extras.getString("auth.code");
            }
            if (extras.containsKey("auth.date")) {
                authDate = extras.getString("auth.date");
            }
            if (extras.containsKey("auth.hour")) {
                authHour = extras.getString("auth.hour");
            }
            // control = Indica de donde proviene la llamada
            if (extras.containsKey("control")) {
                // A caller that sends "origin_push" makes back and accept go to
                // NavigationHelper.openSearchOffers instead of the previous screen.
                control = extras.getString("control");
            } else {
                control = "origin_user";
            }

            // The view fields stay null until bindViews runs, so it must come before any setText
            // below; it is only called when extras exist.
            bindViews();
            importe.setText(importe_op);
            fecha.setText(fecha_op);
            comercio.setText(comercio_op);
            observaciones.setText(observaciones_op);
            divisa.setText(divisa_op);
            tipo.setText(tipo_op);
            idoperacion.setText(id_operacion);

            // Each auth value that was not supplied hides its whole row instead of leaving an
            // empty label, and the same holds for date and hour.
            if(authCode != null){
                authCodeTextView.setText(authCode);
            }else{
                authCodeLayout.setVisibility(LinearLayout.GONE);
            }
            if(authDate != null){
                authDateTextView.setText(authDate);
            }else{
                authDateLayout.setVisibility(LinearLayout.GONE);
            }
            if(authHour != null){
                authHourTextView.setText(authHour);
            }else{
                authTimeLayout.setVisibility(LinearLayout.GONE);
            }




            // The status extra arrives as a numeric string and is parsed here. Only 3 is shown in
            // green; every other known code is red. A value outside 1 to 7 leaves the status view
            // untouched.
            switch (Integer.valueOf((String) status_op)) {
                case 1:
                    status.setText("ST_ESPERANDO_AUTORIZACION");
                    status.setTextColor(Color.parseColor("#FF0000"));
                    break;
                case 2:
                    status.setText("ST_RECHAZADA_TITULAR");
                    status.setTextColor(Color.parseColor("#FF0000"));
                    break;
                case 3:
                    status.setText(getString(R.string.op_realizada));
                    status.setTextColor(Color.parseColor("#4C9E1C"));
                    break;
                case 4:
                    status.setText("ST_NO_CARDS");
                    status.setTextColor(Color.parseColor("#FF0000"));
                    break;
                case 5:
                    status.setText(getString(R.string.op_cancelada_comercio));
                    status.setTextColor(Color.parseColor("#FF0000"));
                    break;
                case 6:
                    status.setText(getString(R.string.op_cancelada));
                    status.setTextColor(Color.parseColor("#FF0000"));
                    break;
                case 7:
                    status.setText("ST_ACEPTADA_TITULAR");
                    status.setTextColor(Color.parseColor("#FF0000"));
                    break;
                default:
                    break;
            }

            // For example, a service.id extra of 42 starts a status request for service 42, while
            // a missing extra keeps -1 and skips it.
            if(serviceId > 0){
                this.requestServiceStatus(serviceId);
            }


        } else {
            // finish() does not stop this method, so the toast is still shown and the analytics
            // block below still runs.
            Log.e(tag, getString(R.string.problema_con_ticket));
            this.finish();
            Toast.makeText(this, getString(R.string.problema_con_ticket),
                    Toast.LENGTH_SHORT).show();

        }


        /*************Analytics***************/
        Tracker t = ((ApplicationManager) getApplicationContext()).getTracker(
                ApplicationManager.TrackerType.APP_TRACKER);
        // The screen name is the title set by setupTitle earlier in onCreate, so that call must
        // stay before this one.
        t.setScreenName(this.getTitle().toString());
        t.send(new HitBuilders.AppViewBuilder().build());
        /*************Fin Analytics***************/
    }


    /* ****************************************************
     * Handle Actionbar elements
     **************************************************** */

    /**
     * When the hardware back key is pressed
     *
     * @see android.support.v4.app.FragmentActivity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Routed through exit() so the hardware back key follows the same origin rule as the
        // toolbar home button and the accept button.
        exit();
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate.
        app.appHelper.unregister(this);
        super.onDestroy();
    }

    /**
     * Default behaviour for MenuItem selections
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean activityMenu = false;

        // Handle presses of Action bar items
        switch (item.getItemId()) {

            // Home
            case android.R.id.home:
                // Home is consumed here and returns true; every other item goes to the superclass.
                activityMenu = true; // flag as handled
                exit();
                break;

            default:
                break;
        }

        // If we didn't handle the action then fall back
        if (!activityMenu) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Looks up every ticket view and wires the accept button to exit(). It must run after
     * setContentView, because findViewById searches the layout set there.
     */
    public void bindViews() {
        authCodeLayout = (LinearLayout)findViewById(R.id.auth_code_layout);
        authDateLayout = (LinearLayout)findViewById(R.id.auth_date_layout);
        authTimeLayout = (LinearLayout)findViewById(R.id.auth_time_layout);
        importe = (TextView) findViewById(R.id.importe);
        fecha = (TextView) findViewById(R.id.fecha_op);
        comercio = (TextView) findViewById(R.id.comercio);
        observaciones = (TextView) findViewById(R.id.observaciones);
        divisa = (TextView) findViewById(R.id.divisa);
        tipo = (TextView) findViewById(R.id.tipo_operacion);
        idoperacion = (TextView) findViewById(R.id.id_operacion);
        authCodeTextView = (TextView) findViewById(R.id.auth_code);
        authDateTextView = (TextView) findViewById(R.id.auth_date);
        authHourTextView = (TextView) findViewById(R.id.auth_hour);
        status = (TextView) findViewById(R.id.status_ticket);
        aceptar = (Button) findViewById(R.id.aceptarticket);
        aceptar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImprimirTicketNEW.this.exit();
            }
        });
    }

    /**
     * Set the title in the toolbar
     */
    public void setupTitle() {
        String title = getResources().getString(R.string.e_ticket);
        this.setTitle(title);
    }

    /**
     * Push-originated tickets go to NavigationHelper.openSearchOffers. All others call
     * super.onBackPressed directly, since calling this class's onBackPressed would loop back into
     * exit().
     */
    private void exit() {
        if (control.equals("origin_push")) {
            NavigationHelper.openSearchOffers(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Packs the driver details from the status reply into the map the custom dialog displays. The
     * avatar and car get fixed fallbacks when missing. The service id is stored as a String
     * because onMessageReceived reads it back and parses it. The code 19 passed to newInstance is
     * the value onMessageReceived matches.
     */
    public void showRatingDialog(ServiceStatus serviceStatus) {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        if (serviceStatus.getImgTaxista() == null) {
            params.put("taxi.avatar", "https://service.example/recursos/profiles/20170412173111_dGVtcGltYWdl.png");
        } else {
            params.put("taxi.avatar", serviceStatus.getImgTaxista());
        }
        params.put("taxi.nombre", serviceStatus.getNombreTaxista());
        params.put("taxi.matricula", serviceStatus.getMatriculaTaxista());
        params.put("taxi.licencia", serviceStatus.getLicenciaTaxista());
        if (serviceStatus.getCocheTaxista() == null) {
            params.put("taxi.coche", "Coche del Futuro Próximo");
        } else {
            params.put("taxi.coche", serviceStatus.getCocheTaxista());
        }
        params.put("taxi.id.servicio", String.valueOf(serviceStatus.getIdServicio()));
        ratingDialog = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM,
                getString(R.string.rate_taxi), getString(R.string.cancel),
                null, 19, params);
        ratingDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Builds the inner request with user, terminal, current time, service id and coordinates, then
     * signs it as "taxi.status" and sends it. Any exception while filling the object is swallowed,
     * so the request still goes out with whatever keys were added.
     */
    void requestServiceStatus(int idServicio) {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u", email);
            jsonObject.put("t", terminal_id);
            jsonObject.put("d", DateUtils.formatNow());
            jsonObject.put("idServicio", idServicio);
            jsonObject.put("lat", latitud);
            jsonObject.put("lng", longitud);
        } catch (Throwable t) {
        }

        AppUtils.addDeviceInfo(jsonObject, context);
        // The signed wrapper built from the inner object and terminal_id is what goes over the
        // wire; the inner object is only logged afterwards.
        JSONObject jsonResp = AppUtils.buildSignedRequest("taxi.status",
                jsonObject, terminal_id, context);
        AppUtils.logMessage("#### JSON INTERNO:", jsonObject.toString());
        AppUtils.logMessage("#### JSON EXTERNO:", jsonResp.toString());
        sendServiceStatus(jsonResp);
    }

    void sendServiceStatus(JSONObject jsonObject) {
        // A new client with 20-second connect and read timeouts is built for each call; nothing is
        // shared between requests.
        final OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(20L, TimeUnit.SECONDS);
        client.setConnectTimeout(20L, TimeUnit.SECONDS);
        try {

            // The JSON string is sent as UTF-8 bytes. The checked UnsupportedEncodingException
            // from getBytes is handled by the catch below.
            TypedByteArray body = new TypedByteArray("application/json", jsonObject.toString().getBytes("UTF-8"));
            // Status requests go to the taxi controller endpoint with full request and response
            // logging, and errors pass through RetrofitErrorHandler.
            RestAdapter adapterTaxi = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TAXI_CONTROLLER)
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(client))
                    .build();
            ApiEndpointInterface taxiAPI = adapterTaxi.create(ApiEndpointInterface.class);
            // The call is asynchronous and its callback runs on the Android main thread, which is
            // why the callbacks can show snackbars directly.
            taxiAPI.createStatusServiceRequest(body, new retrofit.Callback() {
                @Override
                public void success(Object o, Response response) {
                    // The converted body is cast to ServiceStatusResponse, so the type the
                    // endpoint method converts to must match.
                    onServiceStatus((ServiceStatusResponse) o, response);
                }

                @Override
                public void failure(RetrofitError error) {
                    AppUtils.logMessage("### SERVICE STATUS", "failure");
                    // A network failure shows a connection message first, and the generic error
                    // snackbar below is then shown for every failure kind.
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Snackbar.make(contentLayout, context.getString(R.string.connection_error) + "\n"
                                + error.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                    Snackbar.make(contentLayout, context.getString(R.string.error) + "\n"
                            + error.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            Snackbar.make(contentLayout, context.getString(R.string.error) + "\n" + getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
        }
    }

    public void onServiceStatus(ServiceStatusResponse response, Response serverResponse) {
        AppUtils.logMessage("### SERVICE STATUS", "success");

        // The raw body is read only for logging; this cast assumes the response body is a
        // TypedByteArray.
        String responseBody = new String(((TypedByteArray) serverResponse.getBody()).getBytes());
        AppUtils.logMessage("### RESPONSE", "" + responseBody);
        // The dialog opens only when r is "OK" and ec is 0. Any other combination shows the
        // server's ed text instead.
        if (response.getR().equals("OK")) {
            AppUtils.logMessage("### SERVICE STATUS", "OK");
            if (response.getEc() == 0) {
                showRatingDialog(response.getInfoservicio());
            } else {
                AppUtils.logMessage("### SERVICE STATUS", "EC!=0");
                Snackbar.make(contentLayout, response.getEd(), Snackbar.LENGTH_LONG).show();
            }
        } else {
            AppUtils.logMessage("### SERVICE STATUS", "KO");
            Snackbar.make(contentLayout, response.getEd(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the rating request from the dialog's answers and signs it as "taxi.rate". For
     * example, taxiId "42" and stars "4" become integers 42 and 4. A non-numeric value throws
     * inside the try, and the swallowed exception leaves that key and the ones after it out of the
     * request.
     */
    void sendRating(String taxiId, String stars, String comment) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lang", Locale.getDefault().toString());
            jsonObject.put("u", email);
            jsonObject.put("t", terminal_id);
            jsonObject.put("service.id", Integer.valueOf(taxiId));
            jsonObject.put("service.rate", Integer.valueOf(stars));
            jsonObject.put("service.opinion", comment);
        } catch (Throwable t) {
        }
        AppUtils.addDeviceInfo(jsonObject, context);
        JSONObject jsonRes = AppUtils.buildSignedRequest("taxi.rate", jsonObject, terminal_id, context);
        AppUtils.logMessage("#### JSON INTERNO:", jsonObject.toString());
        AppUtils.logMessage("#### JSON EXTERNO:", jsonRes.toString());

        sendRatingRequest(jsonRes);
    }

    void sendRatingRequest(JSONObject jsonObject) {
        final OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(20L, TimeUnit.SECONDS);
        client.setConnectTimeout(20L, TimeUnit.SECONDS);
        try {
            TypedByteArray body = new TypedByteArray("application/json", jsonObject.toString().getBytes("UTF-8"));
            // Ratings go to the client controller endpoint instead of the taxi one, with logging
            // turned off.
            RestAdapter adapterLogin = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(client))
                    .build();
            ApiEndpointInterface loginAPI = adapterLogin.create(ApiEndpointInterface.class);
            loginAPI.createRatingTaxiRequest(body, new retrofit.Callback() {
                @Override
                public void success(Object o, Response response) {
                    // Casting to CommonResponse means onRatingResponse relies on getStatusCode and
                    // getStatusMessage from that type.
                    onRatingResponse((CommonResponse) o, response);

                }

                @Override
                public void failure(RetrofitError error) {
                    AppUtils.logMessage("### SERVICE STATUS", "failure");
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Snackbar.make(contentLayout, context.getString(R.string.connection_error) + "\n"
                                + error.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                    Snackbar.make(contentLayout, context.getString(R.string.error) + "\n"
                            + error.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            Snackbar.make(contentLayout, context.getString(R.string.error) + "\n" + getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Status code 0 means the rating was stored; any other code shows the server's message
     * appended. A null response shows nothing.
     */
    public void onRatingResponse(CommonResponse response, Response serverResponse) {
        if (response != null) {
            if (response.getStatusCode() == 0) {
                Snackbar.make(contentLayout, "Valoración enviada correctamente", Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(contentLayout, "Hubo algún fallo al enviar la valoración: " + response.getStatusMessage(), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Subscribe
    public void onMessageReceived(ParamsHolder holder) {
        switch (holder.getWidth()) {
            // 19 must match the code passed to PellavoDialogFragment.newInstance in
            // showRatingDialog, so that only answers from that rating dialog trigger sendRating.
            // Other values are ignored.
            case 19:
                // The answers are read from ParamsHolder's static params, not from the holder
                // instance passed in.
                Hashtable<String, Object> params = ParamsHolder.getParams();
                String stars = (String) params.get("service.rate");
                String comment = (String) params.get("service.opinion");
                // Reads back the id that showRatingDialog stored as a String. It is parsed to
                // check that it is numeric and then turned back into text, so "42" reaches
                // sendRating as "42".
                int taxiId = Integer.valueOf((String) params.get("taxi.id.servicio"));
                sendRating(String.valueOf(taxiId), stars, comment);
                break;
        }
    }

}
