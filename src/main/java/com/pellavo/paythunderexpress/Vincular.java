/*
 * Shows a pairing request that arrived through an intent (merchant, operation id, date, type and a
 * dash-separated card list), lets the user accept it with one of their cards or reject it, and
 * posts the signed answer to the server. On API levels below 23 it hands the intent's extras and
 * data to VincularCompat and closes; otherwise onCreate reads stored credentials, prepares
 * fingerprint keys when a fast PIN exists, and shows an info dialog or the pairing screen
 * directly. Cards come from the application-wide cache or an "lt" request, are filtered against
 * the intent's list and shown in a pager whose last page stands for a new card. Choosing a stored
 * card leads to fingerprint or mPIN authentication, whose results come back through event-bus
 * subscribers or onPinEntered and end in sendPairing; rejecting sends "KO" through the same
 * method. Once that request answers, with success or failure, the screen closes and
 * SearchOffersActivity opens.
 */
package com.pellavo.paythunderexpress;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.adapter.CardPagerAdapter;
import com.pellavo.paythunderexpress.dialog.PellavoDialogFragment;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.holder.AuthenticationEvent;
import com.pellavo.paythunderexpress.holder.ParamsHolder;
import com.pellavo.paythunderexpress.exceptions.AppException;
import com.pellavo.paythunderexpress.fingerprint.FingerprintDialogFragment;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.FingerprintListener;
import com.pellavo.paythunderexpress.model.CardInfo;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.GenericCardModel;
import com.pellavo.paythunderexpress.model.responses.CancelPayResponse;
import com.pellavo.paythunderexpress.model.responses.CardsListResponse;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Implements PinRequestDialog.PinListener to get the typed mPIN in onPinEntered, and
 * FingerprintListener for the key-creation and auth-result callbacks used by the fingerprint
 * setup.
 */
public class Vincular extends AppCompatActivity implements PinRequestDialog.PinListener, FingerprintListener {

    /**
     * Extras of the launching intent; when null every operation field below stays null and
     * showPairingScreen shows them blank.
     */
    private Bundle intentExtras;

    /**
     * Card list last decrypted from the "lt" response; the same list is stored in appManager as
     * the shared cache that restoreSelectedCards reads.
     */
    private ArrayList<GenericCardModel> cards;

    // Huella
    private KeyStore keyStore;
    /**
     * Creates the AndroidKeyStore AES keys in onStatusChanged2; it is set only by initFingerprint.
     */
    private KeyGenerator keyGenerator;
    /**
     * Initialised with "default_key" in initFingerprintCipher and wrapped in the CryptoObject
     * handed to the fingerprint dialog.
     */
    private Cipher cipher;
    private Cipher secondaryCipher;
    /**
     * Becomes true only after initCipher succeeds; every failure path in the setup sets it back to
     * false.
     */
    private boolean fingerprintReady;
    /**
     * Built only when the fingerprint cipher initialises; while it is null chooseAuthMethod falls
     * back to the mPIN dialog.
     */
    private FingerprintDialogFragment fingerprintDialog;

    public final String TAG = Vincular.class.getSimpleName();

    /**
     * Private "preferences" file holding the user, terminal, email, secret key and the two signing
     * keys read in onCreate.
     */
    private SharedPreferences prefs = null;
    /**
     * Shared editor, reused by the info dialog checkbox and replaced with a fresh edit() in the
     * card response handler.
     */
    private SharedPreferences.Editor prefsEditor;

    private String userName = null;
    private String extraEmail = null;
    private String merchantName = null;
    private String operationId = null;
    private String operationDate = null;
    private String operationType = null;
    /**
     * Raw "listatarjetas" extra: entries separated by '-', each with three '='-separated parts
     * whose first part is a card id, as parsed in restoreSelectedCards.
     */
    private String cardListData = null;

    private String user = null;
    private String terminalId = null;
    /**
     * Read from preferences; the identity fields sent with each request come from userEmail and
     * terminalId.
     */
    private String registrationId = null;
    /**
     * Reloaded in onActivityResult after a successful login, because LoginActivity writes a new
     * value to the same preference.
     */
    private String userEmail = null;
    /**
     * Encoded key that parseCards passes to CryptoUtils.decodeKey before decrypting the card list;
     * reloaded with userEmail after login.
     */
    private String secretKey = null;

    private TextView merchantView = null;
    private TextView operationIdView = null;
    private TextView dateView = null;
    private TextView amountView = null;
    private TextView operationTypeView = null;
    private TextView observationsView = null;

    private Button acceptButton = null;
    private Button cancelButton = null;
    private Button continueButton = null;

    private LinearLayout cardsLayout = null;
    private LinearLayout buttonsLayout = null;

    /**
     * Pager position last reported by the page indicator; it starts at 0 so the first page is
     * evaluated when the pager is built.
     */
    private int currentCardIndex = 0;

    /**
     * Both coordinates start at 0.0, and a value of exactly 0.0 in either one is taken as "no fix
     * yet" and triggers updateLastLocation.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;

    private Context context = null;
    private ApplicationManager appManager = null;

    /**
     * Must hold "OK" or "KO" before sendPairing runs, since that method compares it without a null
     * check; each caller sets it first.
     */
    private String authResult = null;
    /**
     * mPIN typed in PinRequestDialog, used as the last input of the second signature when
     * fingerprint was not the method.
     */
    private String mpin = null;

    private ImageView favoriteStarView = null;

    private AlertDialog.Builder infoDialogBuilder = null;

    private CardPagerAdapter cardsAdapter = null;
    private ViewPager cardsPager = null;
    private PageIndicator pageIndicator = null;

    /**
     * True only when the "SIMULATE" extra equals "FOR TESTING"; sendPairing then shows its
     * progress dialog but builds and sends nothing.
     */
    private boolean demoMode = false;
    private boolean loginPending = false;

    private ProgressDialog cardsDialog = null;
    private ProgressDialog progressDialog = null;

    /**
     * Values for pendingAction, written by the accept and cancel buttons and by cancelPairing.
     */
    private final int REJECT_ACTION = -1;
    private final int NONE_ACTION = 0;
    private final int ACCEPT_ACTION = 1;
    private int pendingAction = NONE_ACTION;

    /**
     * Option code given to PinRequestDialog and matched in onPinEntered, so a pin entered for
     * another purpose is ignored here.
     */
    private final int MPIN_OPTION = 1;

    /**
     * Request code that lets onActivityResult tell the LoginActivity result apart from any other.
     */
    private final int LOGIN_REQUEST_CODE = 77;
    /**
     * Card behind the current pager page, or newCard on the last page; while null, continuePairing
     * and continueWithCard do nothing.
     */
    private GenericCardModel selectedCard = null;
    /**
     * Placeholder whose pan is "NEW_CARD"; continueWithCard recognises that pan and pairs without
     * a card id and without asking for authentication.
     */
    private GenericCardModel newCard = null;

    /**
     * Cached cards whose ids appear in cardListData, in the order the ids are listed; the pager
     * adapter is built over this list.
     */
    private ArrayList<GenericCardModel> selectedCards = new ArrayList<>();

    /**
     * Value of the "idt_holo" extra, copied unchanged into the pairing request.
     */
    public String cardHoloId = null;

    /**
     * Stored key that signs both s1 and s2 in sendPairing.
     */
    private String clavePin = null;
    /**
     * Stored key used as the last input of s2 when the user authenticated by fingerprint instead
     * of typing the mPIN.
     */
    private String fingerprintPin = null;

    private final boolean flagOff = false;
    private final boolean flagOn = true;

    /**
     * Chooses which s2 input and "UVM" value sendPairing uses; only status 4 of an authentication
     * event sets it on, every other outcome resets it.
     */
    private boolean fingerprintAuthenticated = flagOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps screenshots and the recent-apps preview from capturing this window,
        // which shows operation and card data.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Starts empty so the field is never null before the card list has been fetched.
        cards = new ArrayList<>();

        demoMode = false;
        loginPending = false;

        setContentView(R.layout.vincular);

        // Solo se usa el modo de visualización vertical del layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        context = this;

        // Si la versión del sistema operativo es anterior al API 23 se redirecciona a la clase compat
        if (Build.VERSION.SDK_INT < 23) {
            AppUtils.logMessage("####", " Redirecciono a versión pre 23...");
            // VincularCompat gets the same extras and URI data, so it can show the same request on
            // older systems.
            Intent vinculaCompat = new Intent(context, VincularCompat.class);

            // Esto es para salir de todas las pantallas abiertas y mostrar la clase compat
            vinculaCompat.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
            );

            // Se verifica si se recibió un intent
            if (getIntent() == null) {
                AppUtils.logMessage("####", " getIntent() == null...");
            } else {
                // Si se tiene un Bundle de 'extrás'
                if (getIntent().getExtras() == null) {
                    AppUtils.logMessage("####", " getIntent().getExtras() == null...");
                } else {
                    vinculaCompat.putExtras(getIntent().getExtras());
                }

                // La invocación puede llegar como una URI
                if (getIntent().getData() == null) {
                    AppUtils.logMessage("####", " getIntent().getData() == null...");
                } else {
                    vinculaCompat.setData(getIntent().getData());
                }
            }

            // Returning here is required: the rest of onCreate uses API 23 classes such as
            // FingerprintManager, KeyGenParameterSpec and getSystemService(Class).
            startActivity(vinculaCompat);
            finish(); // Se elimina la clase actual de la cola de actividades
            return;
        }

        fingerprintReady = false;

        // Registering on the event bus lets the @Subscribe methods receive AuthenticationEvent and
        // ParamsHolder posts; onDestroy unregisters the same context.
        appManager = (ApplicationManager) getApplicationContext();
        ApplicationManager.appHelper.register(context);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Every fix the listener receives overwrites both coordinates, so later checks for 0.0
        // only fall back to the last known location when no fix has arrived.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        // A minimum time of 0 ms and distance of 0 m forwards every network-provider fix; the
        // listener is removed again in onDestroy.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

        prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // user and userName are both read from "usuario".
        user = prefs.getString("usuario", null);
        this.userName = prefs.getString("usuario", null);
        terminalId = prefs.getString("terminal_id", null);
        registrationId = prefs.getString("registration_id", null);
        userEmail = prefs.getString("email", "");
        secretKey = prefs.getString("sk", "");
        clavePin = prefs.getString("clave_pin", "");
        fingerprintPin = prefs.getString("clave_f_pin", "");

        merchantView = (TextView) findViewById(R.id.comercio1);
        operationIdView = (TextView) findViewById(R.id.idoperacion1);
        dateView = (TextView) findViewById(R.id.fecha1);
        amountView = (TextView) findViewById(R.id.importe1);
        operationTypeView = (TextView) findViewById(R.id.tipooperacion1);
        observationsView = (TextView) findViewById(R.id.observaciones1);

        cardsLayout = (LinearLayout) findViewById(R.id.tarjetas_layout);
        buttonsLayout = (LinearLayout) findViewById(R.id.botones_layout);

        // Fingerprint keys are prepared only when the app has a fast PIN; any failure is caught
        // here, leaves fingerprintReady false and only shows a toast, so the pairing can still go
        // ahead with the mPIN.
        if (appManager.hasFastPin()) {
            try {
                initFingerprint();
            } catch (Throwable ex) {
                fingerprintReady = false;
                AppUtils.logMessage("Error inicializando huella: ", " " + ex.getMessage());
                AppUtils.logMessage("### ", " " + AppUtils.getAndroidVersionInfo());

                // Mostramos error de inicialización de la huella dactilar al usuario
                Toast.makeText(getApplicationContext(), context.getString(R.string.unexpected_error_init_fingerprint), Toast.LENGTH_LONG).show();
            }
        }

        // Extras may be missing; the fields then stay null and showPairingScreen turns merchant,
        // operation id and date into empty strings.
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            merchantName = intentExtras.getString("comercio");
            operationId = intentExtras.getString("idoperacion");
            operationDate = intentExtras.getString("fecha");
            operationType = intentExtras.getString("tipooperacion");
            cardListData = intentExtras.getString("listatarjetas");
            extraEmail = intentExtras.getString("u");

            cardHoloId = intentExtras.getString("idt_holo");

            String dm = intentExtras.getString("SIMULATE");
            if (dm != null) {
                if (dm.equals("FOR TESTING")) {
                    demoMode = true;
                }
            }
        }

        // "infoParring" defaults to true, so the explanation shows until the user ticks the
        // checkbox, which stores false; setCancelable(false) leaves the button as the only way
        // out, and that button always leads to showPairingScreen.
        if (prefs.getBoolean("infoParring", true)) {
            final AlertDialog.Builder alertInfoVinculacion = new AlertDialog.Builder(context);

            View customLayout = getLayoutInflater().inflate(R.layout.infopairing, null);
            alertInfoVinculacion.setView(customLayout);

            final CheckBox chckInfo = (CheckBox) customLayout.findViewById(R.id.chck_info);
            TextView txtInfo = (TextView) customLayout.findViewById(R.id.txt_info);
            txtInfo.setText(String.format(getString(R.string.txt_infopairing), merchantName));

            alertInfoVinculacion.setView(customLayout)
                    .setTitle(getString(R.string.title_infopairing))
                    .setCancelable(false)
                    .setIcon(R.drawable.info)

                    .setPositiveButton(getString(R.string.next), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (chckInfo.isChecked()) {
                                prefsEditor.putBoolean("infoParring", false);
                                prefsEditor.commit();
                            } else {
                                prefsEditor.putBoolean("infoParring", true);
                                prefsEditor.commit();
                            }
                            // The pairing screen, and with it the card fetch or login prompt, is
                            // built only after this dialog is confirmed.
                            showPairingScreen();
                        }
                    });

            AlertDialog dialog = alertInfoVinculacion.create();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.background_dialog);
            dialog.show();

        } else {
            showPairingScreen();
        }

        // Analytics tracker
        Tracker tracker = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        tracker.setScreenName(getTitle().toString());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onDestroy() {

        // Unregistering is wrapped so that a bus error cannot stop super.onDestroy and the removal
        // of location updates below; the error is only logged.
        try {
            ApplicationManager.appHelper.unregister(context);
        } catch (Throwable ex) {
            AppUtils.logMessage("#### Error", " se produjo un error al des-registrar Vincular del bus de eventos");
        }

        super.onDestroy();

        // Stops the listener registered in onCreate; both checks cover the pre-23 path, which
        // returns before either field is set.
        if (locationManager != null) {
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    /**
     * Back does not close the screen directly; it asks for confirmation through rejectPairing,
     * whose accept sends a rejection.
     */
    @Override
    public void onBackPressed() {
        rejectPairing();
    }

    /**
     * A cancelled login rejects the pairing; a successful one reloads the email and secret key the
     * login stored and then loads the cards. Other request codes and result codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOGIN_REQUEST_CODE) {
            if (resultCode == RESULT_CANCELED) {
                cancelPairing(true);
            } else if (resultCode == RESULT_OK) {
                userEmail = prefs.getString("email", "");
                secretKey = prefs.getString("sk", "");
                fetchCards();
            }
        }
    }

    /**
     * Confirming sends the rejection through cancelPairing(true); choosing "No" leaves the screen
     * as it was.
     */
    public void rejectPairing() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(getString(R.string.quiere_rechazar_vin));
        dialog.setIcon(R.drawable.infoicon);

        dialog.setPositiveButton(getString(R.string.action_accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancelPairing(true);
            }
        });

        dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });

        dialog.show();
    }

    /**
     * With a network connection, sends "KO" with no card, and the request callback later closes
     * the screen. Without one nothing is sent and the activity finishes only when
     * mustFinishActivity is true.
     */
    public void cancelPairing(boolean mustFinishActivity) {
        pendingAction = REJECT_ACTION;

        if (AppUtils.isNetworkAvailable(this)) {
            // A coordinate of exactly 0.0 counts as missing, so the last known location is looked
            // up before the rejection is sent.
            if (latitude == 0.0d || longitude == 0.0d) {
                updateLastLocation();
            }

            authResult = "KO";
            sendPairing(null);
        } else {
            if (mustFinishActivity) finish();
        }
    }

    /**
     * Walks the enabled providers from the end of the list to the start and keeps the first
     * non-null last known fix: for providers [a, b, c], c is asked first and a only if b and c
     * have none. When none has a fix the coordinates keep their values.
     */
    private void updateLastLocation() {
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location lastLocation = null;
        for (int i = providers.size() - 1; i >= 0; i--) {
            lastLocation = mLocationManager.getLastKnownLocation(providers.get(i));
            if (lastLocation != null) {
                break;
            }
        }
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }
    }

    /**
     * Builds the "vinc" payload: email, terminal, operation id, card id, holo id, timestamp and
     * the "OK"/"KO" answer. Only "OK" adds s1, signed over email, operation id, card id and
     * timestamp with clavePin, then s2, chaining clavePin, s1, email and either the fingerprint
     * key or the typed mPIN, plus "UVM" naming the method. Device info and buildSignedRequest wrap
     * it before posting.
     */
    public void sendPairing(GenericCardModel card) {
        if (authResult.equals("OK"))
            progressDialog = ProgressDialog.show(context, getString(R.string.app_name), context.getString(R.string.confirmando));
        else
            progressDialog = ProgressDialog.show(context, getString(R.string.app_name), context.getString(R.string.cancelando));

        String selectedCardToken = "";
        // A null card, as used for rejections and the new-card page, sends an empty card id.
        if (card != null) selectedCardToken = card.getIdTarjeta();

        // In demo mode the progress dialog is shown but nothing is posted, so no callback
        // dismisses it or closes the screen.
        if (!demoMode) {
            JSONObject dataObj = new JSONObject();
            try {

                dataObj.put("u", userEmail);
                dataObj.put("t", terminalId);
                dataObj.put("ido", operationId);
                dataObj.put("idt", selectedCardToken);

                dataObj.put("idt_holo", cardHoloId);

                // The same timestamp goes into "d" and into s1, so both describe the same moment.
                String fActual = DateUtils.formatNow();
                dataObj.put("d", fActual);

                dataObj.put("ua", authResult);
                if (authResult.equals("OK")) {

                    // Fingerprint path: no mPIN was typed, so s2 ends with the stored fingerprint
                    // key instead.
                    if (fingerprintAuthenticated == flagOn) {

                        AppUtils.logMessage("###### AUTHENTICATION METHOD", " FINGERPRINT");
                        AppUtils.logMessage("###### MAIL", userEmail);
                        AppUtils.logMessage("###### ID_OPERATION", operationId);
                        AppUtils.logMessage("###### CARD_ID", selectedCardToken);
                        AppUtils.logMessage("###### F_ACTUAL", fActual);
                        String sj1 = CryptoUtils.signWithPin(userEmail, operationId, selectedCardToken, fActual, clavePin);
                        if (sj1 == null) {
                            AppUtils.logMessage("###### S1", " -ES NULL-");
                        } else {
                            AppUtils.logMessage("###### S1", sj1);
                        }

                        String sj2 = CryptoUtils.signWithPin(clavePin, sj1, userEmail, fingerprintPin);
                        if (sj2 == null) {
                            AppUtils.logMessage("###### S2", " -ES NULL-");
                        } else {
                            AppUtils.logMessage("###### S2", sj2);
                        }

                        dataObj.put("s1", sj1);
                        dataObj.put("s2", sj2);
                        dataObj.put("UVM", "fingerprint");
                    } else {

                        AppUtils.logMessage("###### AUTHENTICATION METHOD", " MPIN");

                        String sj1 = CryptoUtils.signWithPin(userEmail, operationId, selectedCardToken, fActual, clavePin);
                        String sj2 = CryptoUtils.signWithPin(clavePin, sj1, userEmail, mpin);

                        dataObj.put("s1", sj1);
                        dataObj.put("s2", sj2);

                        dataObj.put("UVM", "mpin");
                    }
                }
            } catch (Throwable e) {
            }

            // Device information is added after the signatures, outside the try block, so it is
            // added even when building the fields above throws.
            AppUtils.addDeviceInfo(dataObj, context);

            JSONObject ob = AppUtils.buildSignedRequest("vinc", dataObj, terminalId, context);
            postPairingRequest(ob);
        }
    }

    /**
     * Posts the signed pairing JSON as raw UTF-8 to URL_CLIENTE_CONTROLLER using a new OkHttp
     * client with 20 s connect and read timeouts. Success and failure both dismiss the progress
     * dialog, close this screen and open SearchOffersActivity; the response body is not checked.
     */
    private void postPairingRequest(JSONObject postObj) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {
            TypedByteArray in = new TypedByteArray(
                    "application/json",
                    postObj.toString().getBytes("UTF-8")
            );

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();

            ApiEndpointInterface api = restAdapter.create(ApiEndpointInterface.class);

            api.createPairingRequest(
                    in, new retrofit.Callback<CancelPayResponse>() {
                        @Override
                        public void success(CancelPayResponse response, Response response2) {
                            dismissProgressDialog();

                            finish();

                            Intent intent1 = new Intent(context, SearchOffersActivity.class);
                            context.startActivity(intent1);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            dismissProgressDialog();

                            // Only network failures get a toast here; other failures pass through
                            // RetrofitErrorHandler and still end in the same navigation.
                            if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                                Toast.makeText(getApplicationContext(), "Hubo un error con la conexión: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                            }

                            finish();

                            Intent intent1 = new Intent(context, SearchOffersActivity.class);
                            context.startActivity(intent1);
                        }
                    }
            );
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());

            dismissProgressDialog();
        }
    }

    /**
     * Ocultar el diálogo de progreso del envío de la vinculación
     */
    private void dismissProgressDialog() {

        // Checking both null and isShowing lets either callback call this even when the dialog was
        // never shown or is already gone.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Ocultar el diálogo de progreso de carga de lista de tarjetas del usuario
     */
    private void dismissLoadingDialog() {

        // Same double check as dismissProgressDialog, so both callbacks of the card request can
        // call it.
        if (cardsDialog != null) {
            if (cardsDialog.isShowing()) {
                cardsDialog.dismiss();
            }
        }
    }

    /**
     * Respuesta del autenticador de la app al escuchar un evento de autenticación
     *
     * @param authEvent información del evento de autenticación
     */
    @Subscribe
    public void onAuthenticationMessage(AuthenticationEvent authEvent) {
        AppUtils.logMessage("####AceptarPago", "onAuthenticationMessage");

        try {
            AppUtils.logMessage("####Info Autenticación", " " + authEvent.getInfo());
            AppUtils.logMessage("####Info Status", " " + authEvent.getStatus());
            AppUtils.logMessage("####Info Process", " " + authEvent.getProcess());

            if (authEvent.getProcess() != 1) {
                fingerprintAuthenticated = flagOff;
                PellavoDialogFragment.newInstance(
                        PellavoDialogFragment.DialogType.CUSTOM,
                        context.getString(R.string.accept),
                        null,
                        context.getString(R.string.fingerprint_authentication_unexpected_error_for_binding),
                        28,
                        null
                ).show(getSupportFragmentManager(), "");
            } else {
                switch (authEvent.getStatus()) {
                    case 0:
                        fingerprintAuthenticated = flagOff;
                        break;
                    case 1:
                        // Se eligió el mPIN como mecanismo de autenticación
                        fingerprintAuthenticated = flagOff;
                        // onMessageReceived reacts to ParamsHolder events whose width is 28, the
                        // same value passed here, and opens the mPIN dialog when the height is 0.
                        PellavoDialogFragment.newInstance(
                                PellavoDialogFragment.DialogType.CUSTOM,
                                context.getString(R.string.accept),
                                null,
                                context.getString(R.string.mpin_authentication_selected_for_binding),
                                28,
                                null
                        ).show(getSupportFragmentManager(), "");
                        break;
                    case 2:
                        fingerprintAuthenticated = flagOff;
                        PellavoDialogFragment.newInstance(
                                PellavoDialogFragment.DialogType.CUSTOM,
                                context.getString(R.string.accept),
                                null,
                                context.getString(R.string.fingerprint_authentication_unexpected_error_for_binding),
                                28,
                                null
                        ).show(getSupportFragmentManager(), "");
                        break;
                    case 3:
                        // No se puede usar la huella como mecanismo de autenticación
                        fingerprintAuthenticated = flagOff;
                        PellavoDialogFragment.newInstance(
                                PellavoDialogFragment.DialogType.CUSTOM,
                                context.getString(R.string.accept),
                                null,
                                context.getString(R.string.unable_to_use_fingerprint_authentication_for_binding),
                                28,
                                null
                        ).show(getSupportFragmentManager(), "");
                        break;
                    case 4:
                        AppUtils.logMessage("####Se inicia pago ", " por huella....");
                        // The flag must be on before sendPairing runs, so that it signs with the
                        // fingerprint key and sends "UVM" = "fingerprint".
                        fingerprintAuthenticated = flagOn;
                        progressDialog = ProgressDialog.show(context, getString(R.string.app_name), context.getString(R.string.starting_binding));

                        // Se envía la vinculación tras una breve espera
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        authResult = "OK";
                                        sendPairing(selectedCard);
                                    }
                                },
                                2000);

                        break;
                    case 5:
                        // La huella del usuario no fue reconocida
                        fingerprintAuthenticated = flagOff;
                        PellavoDialogFragment.newInstance(
                                PellavoDialogFragment.DialogType.CUSTOM,
                                context.getString(R.string.accept),
                                null,
                                context.getString(R.string.fingerprint_authentication_failed_for_binding),
                                28,
                                null
                        ).show(getSupportFragmentManager(), "");
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            fingerprintAuthenticated = flagOff;
            PellavoDialogFragment.newInstance(
                    PellavoDialogFragment.DialogType.CUSTOM,
                    context.getString(R.string.accept),
                    null,
                    context.getString(R.string.fingerprint_authentication_unexpected_error_for_binding),
                    28,
                    null
            ).show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Recibe la respuesta de los diálogos de aviso mostrados durante la autenticación
     *
     * @param event evento de envío de mensajes
     */
    @Subscribe
    public void onMessageReceived(ParamsHolder event) {

        AppUtils.logMessage("####AceptarPago", "onMessageReceived");
        switch (event.getWidth()) {
            case 28:
                if (event.getHeight() == 0){
                    // Se invoca el diálogo de ingreso del código pin del usuario
                    showMpinDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the operation views, wires the three buttons and then either loads the cards (user
     * logged in) or asks the user to log in. merchantName, operationId and operationDate become ""
     * when null, so later string formatting and the request payload get an empty value;
     * operationType is only cleared on screen.
     */
    private void showPairingScreen() {
        if (merchantName == null) {
            merchantName = "";
            merchantView.setText("");
        } else {
            merchantView.setText(merchantName);
        }

        if (operationId == null) {
            operationIdView.setText("");
            operationId = "";
        } else {
            operationIdView.setText(operationId);
        }

        if (operationDate == null) {
            operationDate = "";
            dateView.setText("");
        } else {
            // The raw date extra is shown through DateUtils.normalizeDate; the unchanged string is
            // kept in operationDate.
            dateView.setText(DateUtils.normalizeDate(operationDate));
        }

        if (operationType == null) {
            operationTypeView.setText("");
        } else {
            operationTypeView.setText(operationType);
        }

        cancelButton = (Button) findViewById(R.id.cancelarpago);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pendingAction = REJECT_ACTION;
                rejectPairing();
            }
        });

        // Accepting needs a connection: it hides both buttons and opens the card section; offline
        // it only shows a toast and leaves the buttons in place.
        acceptButton = (Button) findViewById(R.id.aceptarpago);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pendingAction = ACCEPT_ACTION;

                if (AppUtils.isNetworkAvailable(Vincular.this)) {
                    acceptButton.setVisibility(View.INVISIBLE);
                    cancelButton.setVisibility(View.INVISIBLE);
                    showPairingCards();
                } else {
                    AppUtils.showNoInternetToast(Vincular.this);
                }
            }
        });

        continueButton = (Button) findViewById(R.id.button_continuar);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                continuePairing();
            }
        });

        // Modelo de tarjeta para agregar una tarjeta nueva desde 0
        newCard = new GenericCardModel("", "", "NEW_CARD", "", "", 0, "", "", -1, -1, new CardInfo(), new CardInfo(), false, false);

        if (appManager.getSessionManager().isLoggedIn()){
            // Si el usuario ha iniciado sesión
            fetchCards();
        } else {
            // No hay un usuario en sesión
            showInfoDialog(
                    getString(R.string.peticion_vinculacion_recibida_sin_login_title),
                    getString(R.string.peticion_vinculacion_recibida_sin_login_message));
        }
    }

    /**
     * Reached from the continue button and from a single tap on the pager; with no selected card
     * it does nothing, and offline it only shows a toast.
     */
    private void continuePairing() {
        if (AppUtils.isNetworkAvailable(this)) {
            if (selectedCard != null) {
                updateLocationIfMissing();
                continueWithCard();
            }
        } else {
            AppUtils.showNoInternetToOperateToast(this);
        }
    }

    private void updateLocationIfMissing() {
        if (latitude == 0.0d || longitude == 0.0d) {
            updateLastLocation();
        }
    }

    /**
     * Swaps the action buttons for the card section, then shows the favourite star when the card
     * at currentCardIndex has the default card id. Any failure in that check is caught and logged.
     */
    public void showPairingCards() {
        buttonsLayout.setVisibility(View.GONE);
        cardsLayout.setVisibility(View.VISIBLE);

        try {
            if (selectedCards != null) {
                if (selectedCards.size() > currentCardIndex) {
                    if (selectedCards.get(currentCardIndex) != null) {
                        if (selectedCards.get(currentCardIndex).getIdTarjeta() != null) {
                            if (appManager.getDefaultCardId() != null
                                    && selectedCards.get(currentCardIndex).getIdTarjeta().contentEquals(appManager.getDefaultCardId())
                                    && cardsLayout.getVisibility() == View.VISIBLE) {
                                favoriteStarView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Obtener la lista de tarjetas
     */
    private void fetchCards() {

        if (!appManager.isLoading() && appManager.getGenericCards() != null) {
            restoreSelectedCards();
        } else {
            if (!AppUtils.isNetworkAvailable(this)) {
                AppUtils.showToast(this, getString(R.string.no_internet_to_get_cards_list));
            } else {
                requestCardsList();
            }
        }
    }

    /**
     * Solicitar al servicio la lista de tarjetas del usuario y mostrarlas
     */
    void requestCardsList() {
        cardsDialog = ProgressDialog.show(this, getString(R.string.cards), getString(R.string.loading_cards), true, false);

        JSONObject cards_params = new JSONObject();

        try {
            cards_params.put("u", userEmail);
            String fActual = DateUtils.formatNow();
            cards_params.put("d", fActual);
        } catch (Throwable ex) {
        }

        // Se añade información del teléfono
        AppUtils.addDeviceInfo(cards_params, context);

        // Se agrega información de la firma
        cards_params = AppUtils.buildSignedRequest("lt", cards_params, terminalId, context);

        // Se envía la petición json con retrofit
        postCardsListRequest(cards_params);
    }

    /**
     * Same transport setup as the pairing post, aimed at URL_TARJETAS_CONTROLLER; the response is
     * handled on the main thread by the callbacks below.
     */
    void postCardsListRequest(JSONObject cardsParams) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {
            TypedByteArray in = new TypedByteArray(
                    "application/json",
                    cardsParams.toString().getBytes("UTF-8")
            );

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();

            ApiEndpointInterface api = restAdapter.create(ApiEndpointInterface.class);

            api.createLoadCardsListRequest(
                    in, new retrofit.Callback<CardsListResponse>() {
                        @Override
                        public void success(CardsListResponse response, Response response2) {
                            handleCardsResponse(response, response2);
                        }

                        // Needs r == "OK" and ec == 0; otherwise the server text in ed is shown
                        // and nothing else changes. A null card field counts as an empty list; a
                        // present one is decrypted, cached in appManager with the email from a,
                        // the loading flag is cleared and the pager is rebuilt through
                        // restoreSelectedCards.
                        public void handleCardsResponse(CardsListResponse response, Response responseRetrofit) {
                            dismissLoadingDialog();

                            if (response.getR().equals("OK")) {
                                if (response.getEc() == 0) {
                                    if (response.getTarjetas() != null) {
                                        String responseCards = response.getTarjetas();

                                        // Se descifran y guardan las tarjetas en un ArrayList
                                        cards = parseCards(responseCards);
                                        // On a decryption or parse failure the method returns
                                        // before the cache and the loading flag are touched.
                                        if (cards == null) {
                                            Toast.makeText(getApplicationContext(), "Hubo un error al leer las tarjetas", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        appManager.setGenericCards(cards);

                                        // parseCards returns null on any decryption or parse
                                        // failure, which returns above. The catch keeps
                                        // the response handler from aborting.
                                        try {
                                            prefsEditor = prefs.edit();
                                            prefsEditor.putInt("num_cards_received", cards.size());
                                        } catch (NullPointerException npe) {
                                            // Lista de tarjetas nula
                                        }

                                        appManager.setEmail(response.getA());
                                        appManager.setLoading(false);
                                        restoreSelectedCards();
                                    } else {
                                        // No card field: an empty list is cached, so the pager
                                        // ends up with no stored cards.
                                        Log.e("---", "No Cards");
                                        cards = new ArrayList<GenericCardModel>();
                                        appManager.setGenericCards(cards);

                                        prefsEditor = prefs.edit();
                                        prefsEditor.putInt("num_cards_received", cards.size());
                                        appManager.setLoading(false);
                                        restoreSelectedCards();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), response.getEd(), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), response.getEd(), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {

                            dismissLoadingDialog();

                            if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                                Toast.makeText(getApplicationContext(), "Hubo un error con la conexión: \n" + error, Toast.LENGTH_LONG).show();
                            }

                            Toast.makeText(getApplicationContext(), "Hubo un error: \n" + error, Toast.LENGTH_LONG).show();
                        }
                    }
            );
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());

            // Ocultar el indicador de proceso
            dismissLoadingDialog();
        }
    }

    /**
     * Decodes secretKey, decrypts the response with it and reads the result as a JSON array of
     * cards. Each element must carry the strings idTarjeta, alias, pan, cadM and cadA; one missing
     * key throws and makes the whole method return null, as does a null decryption result or any
     * other error.
     */
    private ArrayList<GenericCardModel> parseCards(String cards) {

        try {
            String decKey = CryptoUtils.decodeKey(secretKey);
            String decValue = CryptoUtils.decrypt(decKey, cards);

            if (decValue != null) {

                // Example element
                // {"idTarjeta":"A1","alias":"x","pan":"p","cadM":"m","cadA":"a","type":2} gives
                // type 2, subtype -1, mon 0, empty balance and currency, null front and back info
                // and both flags false.
                JSONArray data = new JSONArray(decValue);

                if (data != null) {
                    ArrayList<GenericCardModel> tempList = new ArrayList<GenericCardModel>();
                    JSONObject cardObject = null;
                    int mon = 0;
                    String saldoMon = "";
                    String divisaMon = "";
                    int type = -1;
                    int subtype = -1;
                    CardInfo frontCard = null;
                    CardInfo backCard = null;
                    boolean allowDelete = false;
                    boolean isDefault = false;
                    JSONObject objFront = null;
                    JSONObject objBack = null;

                    // Every optional value is reset at the start of each pass, so a field missing
                    // from one card never inherits the previous card's value.
                    final int size = data.length();
                    for (int i = 0; i < size; i++) {
                        cardObject = data.getJSONObject(i);

                        mon = 0;
                        if (cardObject.has("mon")) {
                            mon = cardObject.getInt("mon");
                        }

                        saldoMon = "";
                        if (cardObject.has("saldoMon")) {
                            saldoMon = cardObject.getString("saldoMon");
                        }

                        divisaMon = "";
                        if (cardObject.has("divisaMon")) {
                            divisaMon = cardObject.getString("divisaMon");
                        }

                        type = -1;
                        if (cardObject.has("type")) {
                            type = cardObject.getInt("type");
                        }

                        subtype = -1;
                        if (cardObject.has("subtype")) {
                            subtype = cardObject.getInt("subtype");
                        }

                        frontCard = null;
                        if (cardObject.has("frontCard")) {
                            objFront = cardObject.getJSONObject("frontCard");
                            // frontCard and backCard are converted into CardInfo with Gson,
                            // through their JSON text.
                            frontCard = new Gson().fromJson(objFront.toString(), CardInfo.class);
                        }

                        backCard = null;
                        if (cardObject.has("backCard")) {
                            objBack = cardObject.getJSONObject("backCard");
                            backCard = new Gson().fromJson(objBack.toString(), CardInfo.class);
                        }

                        allowDelete = false;
                        if (cardObject.has("allowDelete")) {
                            allowDelete = cardObject.getBoolean("allowDelete");
                        }

                        isDefault = false;
                        if (cardObject.has("isDefault")) {
                            isDefault = cardObject.getBoolean("isDefault");
                        }

                        tempList.add(new GenericCardModel(
                                cardObject.getString("idTarjeta"),
                                cardObject.getString("alias"),
                                cardObject.getString("pan"),
                                cardObject.getString("cadM"),
                                cardObject.getString("cadA"),
                                mon,
                                saldoMon,
                                divisaMon,
                                type,
                                subtype,
                                frontCard,
                                backCard,
                                allowDelete,
                                isDefault
                        ));
                    }

                    return tempList;
                }
            }
        } catch (AppException e) {
            Log.e("Exception", " " + e.getMessage());
        } catch (JSONException e) {
            Log.e("Exception", " " + e.getMessage());
        } catch (Throwable ex) {
            Log.e("Exception", " " + ex.getMessage());
        }
        return null;
    }

    /**
     * Matches the cached cards against cardListData and rebuilds the pager. The cache is cloned
     * first; ArrayList.clone is shallow, so the card objects are shared with appManager. Only
     * entries with exactly three '='-separated parts count: "A1=x=y-B2=z" keeps the cached card A1
     * and skips B2, which has two parts.
     */
    public void restoreSelectedCards() {
        ArrayList<GenericCardModel> allCards = (ArrayList<GenericCardModel>) appManager.getGenericCards().clone();

        try {
            String[] tcs = cardListData.split("-");
            if (tcs != null) {
                if (tcs.length > 0) {
                    for (String tc : tcs) {
                        String[] parts = tc.split("=");
                        if (parts != null) {
                            if (parts.length == 3) {
                                for (GenericCardModel g : allCards) {
                                    // Cards are added in the order their ids appear in
                                    // cardListData; an id listed twice adds the card twice.
                                    if (g.getIdTarjeta().equals(parts[0])) {
                                        selectedCards.add(g);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            // Any exception, for example a null cardListData, replaces the selection with every
            // cached card.
            selectedCards = (ArrayList<GenericCardModel>) appManager.getGenericCards().clone();
        }

        // The pager is rebuilt from scratch with the current selectedCards, and the adapter is
        // refreshed afterwards.
        setupCardsPager();

        if (cardsAdapter != null) cardsAdapter.notifyDataSetChanged();
    }

    /**
     * Closes the pin dialog via the platform fragment back stack, then sends "OK" for the current
     * card using the typed mPIN. Offline, the pin is dropped with a toast and the user has to
     * continue again; option values other than MPIN_OPTION are ignored.
     */
    @Override
    public void onPinEntered(String pin, int option) {

        // Se cierra el diálogo de ingreso de contraseña del usuario
        getFragmentManager().popBackStackImmediate();

        if (AppUtils.isNetworkAvailable(this)) {
            switch (option) {
                case MPIN_OPTION: {
                    mpin = pin;
                    authResult = "OK";
                    sendPairing(selectedCard);

                    break;
                }

            }
        } else {
            AppUtils.showNoInternetToOperateToast(this);
        }
    }

    /**
     * Builds the adapter over selectedCards and binds it to the pager and the circle indicator.
     * The touch listener passes events to the gesture detector and returns false, so the pager
     * still scrolls while a confirmed single tap continues the pairing.
     */
    public void setupCardsPager() {
        cardsAdapter = new CardPagerAdapter(getSupportFragmentManager(), this, selectedCards, true);

        cardsPager = (ViewPager) findViewById(R.id.pager);
        final GestureDetector gestureDetector = new GestureDetector(this, new TapGestureListener());
        cardsPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                gestureDetector.onTouchEvent(ev);
                return false;
            }
        });

        try {
            cardsPager.setAdapter(cardsAdapter);
        } catch (Throwable ex) {
            Log.e("Exception", " " + ex.getMessage());
        }

        favoriteStarView = (ImageView) findViewById(R.id.imagen_estrella);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(cardsPager);
        // The page listener is set on the indicator rather than the pager, so page changes reach
        // onCardPageChanged through it.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int i) {
            }

            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                currentCardIndex = i;
                onCardPageChanged(currentCardIndex);
            }
        });

        // onPageSelected does not fire for the page shown first, so the selection for
        // currentCardIndex is set here directly.
        onCardPageChanged(currentCardIndex);
    }

    /**
     * Pages before the last one select the card at that index; the last index selects newCard.
     * With three cards, pages 0 and 1 select cards and page 2 selects newCard; with one card, page
     * 0 selects newCard. For any other index, such as 0 on an empty list, selectedCard is left as
     * it was and the star is hidden.
     */
    public void onCardPageChanged(int currentPage) {
        if (selectedCards != null) {
            if (selectedCards.size() > 0 && currentPage + 1 < selectedCards.size()) {
                selectedCard = selectedCards.get(currentPage);

                // For a stored card the star is shown when its id matches the default card id and
                // the card section is visible, and hidden when the id does not match.
                if (selectedCards.get(currentPage).getIdTarjeta().contentEquals(appManager.getDefaultCardId())) {

                    if (cardsLayout.getVisibility() == View.VISIBLE) {
                        favoriteStarView.setVisibility(View.VISIBLE);
                    }
                } else {
                    favoriteStarView.setVisibility(View.INVISIBLE);
                }
            } else if (currentPage + 1 == selectedCards.size()) {
                selectedCard = newCard;
                favoriteStarView.setVisibility(View.INVISIBLE);
            } else {
                favoriteStarView.setVisibility(View.INVISIBLE);
            }
        }

        if (cardsAdapter != null) cardsAdapter.notifyDataSetChanged();
    }

    /**
     * Mostrar un diálogo que permite iniciar sesión o rechazar la vinculación
     *
     * @param text   título del diálogo
     * @param detail mensaje del diálogo
     */
    public void showInfoDialog(String text, String detail) {

        infoDialogBuilder = new AlertDialog.Builder(context);
        infoDialogBuilder.setTitle(text);
        infoDialogBuilder.setMessage(detail);
        infoDialogBuilder.setIcon(R.drawable.infoicon);
        infoDialogBuilder.setPositiveButton(context.getString(R.string.action_accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intentlogin = new Intent(context, LoginActivity.class);

                Bundle data = new Bundle();
                if (extraEmail != null) {
                    data.putString("email", extraEmail);
                }
                intentlogin.putExtras(data);

                startActivityForResult(intentlogin, LOGIN_REQUEST_CODE);
            }
        });

        infoDialogBuilder.setNegativeButton(context.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancelPairing(true);
            }
        });

        infoDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelPairing(true);
            }
        });

        infoDialogBuilder.show();
    }

    /**
     * The new-card page sends "OK" with no card id and asks for no authentication; any stored card
     * goes through chooseAuthMethod.
     */
    private void continueWithCard() {
        if (selectedCard != null) {
            if (selectedCard.getPan().contentEquals("NEW_CARD")) {
                if (AppUtils.isNetworkAvailable(this)) {
                    authResult = "OK";
                    sendPairing(null);
                } else {
                    AppUtils.showNoInternetToOperateToast(this);
                }
            } else {
                chooseAuthMethod();
            }
        }
    }

    /**
     * The fingerprint dialog is used only when a fast PIN exists, AppUtils.getFingerprintStatus
     * reports 1 or more and initFingerprintCipher built the dialog; every other case asks for the
     * mPIN.
     */
    private void chooseAuthMethod() {

        if (!appManager.hasFastPin()) {
            AppUtils.logMessage("####", " La huella NO está definida...");
            AppUtils.logMessage("####", " Autenticación por mPIN...");
            showMpinDialog();
        } else {
            // La huella está definida; verificar si se puede utilizar para autenticar
            if (AppUtils.getFingerprintStatus(context) < 1 || fingerprintDialog == null) {
                AppUtils.logMessage("####", " La huella SÍ está definida pero el dispositivo no la soporta o no está activada...");
                showMpinDialog();
            } else {
                AppUtils.logMessage("####", " La huella SÍ está definida...");
                AppUtils.logMessage("####", " Autenticación por huella...");
                showFingerprintDialog();
            }
        }
    }

    /**
     * chooseAuthMethod only calls this after checking that fingerprintDialog is not null; the
     * outcome comes back as an AuthenticationEvent.
     */
    private void showFingerprintDialog() {
        fingerprintDialog.show(getFragmentManager(), "myFragment");
    }

    /**
     * The entered pin returns through onPinEntered with MPIN_OPTION.
     */
    private void showMpinDialog() {
        PinRequestDialog pinRequestDialog = PinRequestDialog.newInstance(MPIN_OPTION,
                this.getResources().getString(R.string.input_mpin));

        pinRequestDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Gets the AndroidKeyStore, an AES key generator and two AES/CBC/PKCS7 ciphers, wrapping each
     * lookup failure in a RuntimeException that onCreate catches. If the lock screen is not secure
     * or no fingerprint is enrolled it stops with fingerprintReady false and no dialog; otherwise
     * it generates both keys on every call and initialises the fingerprint cipher.
     */
    private void initFingerprint() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }

        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }

        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            secondaryCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        try {

            // The fingerprint/password mode preference is read from the default shared
            // preferences in initFingerprintCipher.

            KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
            FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);

            if (!keyguardManager.isKeyguardSecure()) {
                fingerprintReady = false;
                AppUtils.logMessage("####", " El usuario no tiene activado el uso de la huella...");
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                fingerprintReady = false;
                AppUtils.logMessage("####", " El usuario no tiene establecida ninguna huella...");
            } else {
                // "default_key" is created to be invalidated when new fingerprints are enrolled,
                // while "key_not_invalidated" is not; initFingerprintCipher only uses
                // "default_key".
                onStatusChanged2("default_key", true /* invalidatedByBiometricEnrollment */);
                onStatusChanged2("key_not_invalidated", false /* invalidatedByBiometricEnrollment */);
                initFingerprintCipher();
            }

        } catch (Throwable ex) {
            fingerprintReady = false;
            throw new RuntimeException("Error fingerprint init", ex);
        }
    }

    /**
     * Only logs; in this class the authentication outcome is handled through
     * onAuthenticationMessage.
     */
    @Override
    public void onAuthResult(boolean success, FingerprintManager.CryptoObject cryptoObject) {
        AppUtils.logMessage("##### onPurchased", " -do nothing-");
    }

    /**
     * Loads the keystore and generates an AES key under keyName for encryption and decryption with
     * CBC and PKCS7, usable only after user authentication. The invalidation setting exists only
     * on API 24 (N) and later, so older devices keep the platform's default. Checked exceptions
     * become RuntimeExceptions.
     */
    @Override
    public void onStatusChanged2(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            keyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * When the cipher initialises, marks fingerprint as ready and builds the dialog with result
     * code 1 around a CryptoObject of that cipher. The dialog starts in FINGERPRINT mode unless
     * the default preferences store false for the fingerprint key, which defaults to true, and
     * then in PASSWORD mode. If initCipher returns false the dialog is never built, so
     * chooseAuthMethod uses the mPIN.
     */
    public void initFingerprintCipher() {
        try {
            boolean result = initCipher(cipher, "default_key");
            if (result) {
                // La huella está lista para ser usada

                fingerprintReady = true;
                AppUtils.logMessage("####", " La huella está lista para autenticar...");

                fingerprintDialog = new FingerprintDialogFragment();
                fingerprintDialog.setResultCode(1);
                fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                boolean useFingerprintPreference = PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean(getString(R.string.use_fingerprint_to_authenticate_key),
                                true);
                if (useFingerprintPreference) {
                    fingerprintDialog.setMode(FingerprintDialogFragment.Stage.FINGERPRINT);
                } else {
                    fingerprintDialog.setMode(FingerprintDialogFragment.Stage.PASSWORD);
                }
            } else {
                fingerprintReady = false;

                // Ventana de bloqueo deshabilitada
                AppUtils.logMessage("####", " La ventana de bloqueo ha sido deshabilitada...");
            }
        } catch (Throwable ex) {
            fingerprintReady = false;
            throw new RuntimeException("Error obtaining fingerprint", ex);
        }
    }

    /**
     * Inicializa el cifrador en modo cifrado con la clave indicada del KeyStore.
     *
     * @return false si la clave ha sido invalidada permanentemente
     */
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * onSingleTapConfirmed fires only for a tap that is not part of a double tap, so a single tap
     * on a card page acts like the continue button.
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            continuePairing();
            return true;
        }
    }
}
