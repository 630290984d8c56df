/*
 * Presents an incoming card-pairing request, lets the user approve it with a card or reject it,
 * and reports the choice to the server. On start it reads stored credentials, shows the merchant
 * and operation details, and registers on the app event bus. It then loads the user's cards,
 * either from the application cache or by a signed "lt" request whose payload is decrypted with
 * sk. The cards are narrowed to those named in the listatarjetas extra and shown in a pager.
 * Confirming a card leads to fingerprint or mPIN authentication; the result lands in authResult,
 * fingerprintAuth and mpinValue, which must be set before sendPayment builds the signed "vinc"
 * request. Rejecting sends the same request with ua "KO" and no signatures, and both outcomes end
 * by opening SearchOffersActivity.
 */
package com.pellavo.paythunderexpress;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.adapter.CardPagerAdapter;
import com.pellavo.paythunderexpress.dialog.PellavoDialogFragment;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.pellavo.paythunderexpress.holder.AuthenticationEvent;
import com.pellavo.paythunderexpress.holder.ParamsHolder;
import com.pellavo.paythunderexpress.exceptions.AppException;
import com.pellavo.paythunderexpress.fingerprint.FingerprintDialogFragment;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.FingerprintCompatListener;
import com.pellavo.paythunderexpress.model.CardInfo;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.GenericCardModel;
import com.pellavo.paythunderexpress.model.responses.CancelPayResponse;
import com.pellavo.paythunderexpress.model.responses.CardsListResponse;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.pellavo.paythunderexpress.util.AppUtils;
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

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class VincularCompat extends AppCompatActivity implements
        PinRequestDialog.PinListener, FingerprintCompatListener {
    public final String logTag = VincularCompat.class.getSimpleName();

    /**
     * Backed by the private "preferences" file, which supplies user, terminal, email, sk and PIN
     * values; the editor is also reused for the info-dialog flag and the received card count.
     */
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsEditor;

    private Bundle bundle = null;
    private String savedUser = null;
    /**
     * Taken from extra "u" and used only to prefill the email on the login screen opened by
     * showLoginPrompt.
     */
    private String email_usuario = null;
    private String comercio = null;
    private String idoperacion = null;
    private String fecha = null;
    private String tipooperacion = null;
    /**
     * Raw extra parsed by filterSelectedCards as entries separated by "-", each split on "=" into
     * exactly three parts whose first part is a card id.
     */
    private String listatarjetas = null;
    private String currentUser = null;
    private String terminalId = null;
    private String registrationId = null;

    /**
     * email and sk default to "" and are re-read after a successful login in onActivityResult;
     * email goes into every request as "u", and sk is the key source used by parseCards to decrypt
     * the card list.
     */
    private String email = null ;
    private String sk = null ;

    private TextView comercio_text = null;
    private TextView idoperacion_text = null;
    private TextView fecha_text = null;
    private TextView importe_text = null;
    private TextView tipooperacion_text = null;
    private TextView observaciones_text = null;
    private Button botonaceptar = null;
    private Button botoncancelar = null;
    private Button button_continuar = null;

    private LinearLayout layout_tarjetas = null;
    private LinearLayout layout_botones = null;

    /**
     * Current pager position, used as the index into aux_cardList by selectCard and showCardsView.
     */
    private int actual = 0;

    /**
     * Full decrypted list from the latest card request; it is also stored in appManager, and that
     * copy is what filterSelectedCards reads.
     */
    private ArrayList<GenericCardModel> cardList ;

    /**
     * The value 0.0 means no fix is known yet; ensureLocation and cancelPayment check for it
     * before falling back to loadLastLocation.
     */
    private double latitud = 0.0;
    private double longitud = 0.0;

    private LocationManager locManager = null;
    private LocationListener locListener = null;

    private Context context = null;
    private ApplicationManager appManager = null;
    /**
     * Holds "OK" or "KO" and must be assigned before sendPayment runs, since sendPayment calls
     * equals on it. Assignments happen in cancelPayment, startPayment, onPinEntered and the
     * delayed fingerprint runnable.
     */
    private String authResult = null;
    /**
     * Typed mPIN saved by onPinEntered and used as the second secret for s2 when fingerprintAuth
     * is false.
     */
    private String mpinValue = null;
    private ImageView imageview_estrella = null;
    private AlertDialog.Builder alertDialogBuilder = null;
    private CardPagerAdapter cardsAdapter = null;
    private ViewPager cardViewPager = null;
    private PageIndicator indicator = null;
    /**
     * True only when the SIMULATE extra equals "FOR TESTING"; in that case sendPayment shows its
     * progress dialog but builds and sends nothing.
     */
    private boolean simulate = false;
    private boolean loaded = false;
    private ProgressDialog dialog = null;
    private ProgressDialog paymentDialog = null;
    /**
     * val0 (-1) and val1 (0) equal Activity.RESULT_OK and RESULT_CANCELED and are compared with
     * the login result; val5 (77) is the request code passed to LoginActivity.
     */
    private final int val0 = -1;
    private final int val1 = 0;
    private final int val2 = 1;
    /**
     * Set to -1 when the user rejects and to 1 when the user accepts.
     */
    private int val3 = 0;
    private final int val4 = 1;
    private final int val5 = 77;
    /**
     * Card the pager currently points at, assigned by selectCard; onContinue, startPayment and the
     * delayed fingerprint send all read it when they run.
     */
    private GenericCardModel selectedCard = null;
    /**
     * Placeholder built in setupViews with pan "NEW_CARD"; startPayment treats that marker as the
     * new-card choice and skips authentication for it.
     */
    private GenericCardModel newCardModel = null;
    /**
     * Cards shown in the pager. filterSelectedCards appends to this list, or replaces it with a
     * full copy of the cached cards when parsing listatarjetas throws.
     */
    private ArrayList<GenericCardModel> aux_cardList = new ArrayList<>();
    /**
     * Sent unchanged as "idt_holo" in the pairing request; filled from the extra of the same name.
     */
    public String holoId = null;

    //Fingerprint ----------------------------------------------------------------------------------
    private FingerprintDialogFragment fingerprintDialog;

    /**
     * Variables relacionadas a la huella
     */
    private KeyStore keyStore;
    /**
     * AES generator bound to the AndroidKeyStore provider; onStatusChanged3 reuses it for each key
     * it creates.
     */
    private KeyGenerator keyGenerator;

    /**
     * encryptCipher is initialised with "default_key" and wrapped in the fingerprint dialog's
     * CryptoObject.
     */
    private Cipher encryptCipher, decryptCipher;
    /**
     * Bandera para almacenar si la huella digital está disponible y lista para autenticar.
     */
    private boolean fingerprintReady;
    /**
     * pin ("clave_pin") goes into s1 and s2 for both methods; fPin ("clave_f_pin") is the second
     * s2 secret when fingerprint authentication succeeded.
     */
    private String pin = null;
    private String fPin = null;
    /**
     * Named booleans passed as the invalidatedByEnrollment flag of each generated key and to
     * CardPagerAdapter.
     */
    private final boolean permisoFalso = false;
    private final boolean permisoVerdadero = true;
    /**
     * Becomes true only on status 4 of a process-1 AuthenticationEvent; sendPayment uses it to
     * choose fingerprint or mPIN signing and the UVM value.
     */
    private boolean fingerprintAuth = false;
    //----------------------------------------------------------------------------------------------

    /**
     * @param savedInstanceState Saved Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while operation
        // and card data are on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        cardList = new ArrayList<>();
        simulate = false;
        loaded = false;
        setContentView(R.layout.vincular);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        fingerprintReady = false;

        appManager = (ApplicationManager) getApplicationContext();
        // Required for the @Subscribe handlers to fire; it is paired with the unregister call in
        // onDestroy.
        ApplicationManager.appHelper.register(context);

        //setup location manager
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                latitud = location.getLatitude();
                longitud = location.getLongitude();
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        // A minimum time and distance of 0 lets every network fix update latitud and longitud; the
        // listener is removed in onDestroy.
        locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);

        //setup sharedPreferences
        prefs = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // currentUser and savedUser are both read from the same "usuario" key.
        currentUser = prefs.getString("usuario", null);
        savedUser = prefs.getString("usuario", null);
        terminalId = prefs.getString("terminal_id", null);
        registrationId = prefs.getString("registration_id", null);

        email = prefs.getString("email", "");
        sk = prefs.getString("sk", "");

        pin = prefs.getString("clave_pin", "");
        // Secrets reach the log only through maskSecret, so a stored PIN appears as "****".
        AppUtils.logMessage("######## CLAVE_PIN ON CREATE", maskSecret(pin));
        fPin = prefs.getString("clave_f_pin", "");
        AppUtils.logMessage("######## CLAVE_F_PIN ON CREATE", maskSecret(fPin));

        comercio_text = (TextView) findViewById(R.id.comercio1);
        idoperacion_text = (TextView) findViewById(R.id.idoperacion1);
        fecha_text = (TextView) findViewById(R.id.fecha1);
        importe_text = (TextView) findViewById(R.id.importe1);
        tipooperacion_text = (TextView) findViewById(R.id.tipooperacion1);
        observaciones_text = (TextView) findViewById(R.id.observaciones1);

        layout_tarjetas = (LinearLayout) findViewById(R.id.tarjetas_layout);
        layout_botones = (LinearLayout) findViewById(R.id.botones_layout);

        // The keystore is built only when a fast PIN is configured. If initKeyStore throws before
        // initFingerprint creates the dialog, fingerprintDialog stays null and
        // showFingerprintDialog falls back to the mPIN dialog.
        if (appManager.hasFastPin()) {
            try {
                initKeyStore();
            } catch (Throwable t) {
                fingerprintReady = false;
                AppUtils.logMessage("Error inicializando huella: "," " + t.getMessage());
                AppUtils.logMessage("### "," "+AppUtils.getAndroidVersionInfo());

                Toast.makeText(getApplicationContext(), context.getString(R.string.unexpected_error_init_fingerprint), Toast.LENGTH_LONG).show();
            }
        }

        // Extras carry the pairing request itself; without them every field stays null and
        // setupViews shows blank text.
        bundle = getIntent().getExtras();

        if (bundle != null) {
            comercio = bundle.getString("comercio");
            idoperacion = bundle.getString("idoperacion");
            fecha = bundle.getString("fecha");
            tipooperacion = bundle.getString("tipooperacion");
            listatarjetas = bundle.getString("listatarjetas");
            email_usuario = bundle.getString("u");
            holoId = bundle.getString("idt_holo");
            String modo = bundle.getString("SIMULATE");
            // Exact string match: any other value, or no value, keeps simulate false so that real
            // requests are sent.
            if (modo != null && modo.equals("FOR TESTING"))
                simulate = true;
        }

        // The flag defaults to true, so the info dialog appears until the user ticks its checkbox
        // once. setupViews and card loading run only after "next" is pressed in that branch.
        boolean mostrarInfo = prefs.getBoolean("infoParring", true);
        if (mostrarInfo) {
            ///////////////// Diálogo informativo de la vinculación
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.infopairing, null);
            builder.setView(dialogView);

            CheckBox chk_infoBio = (CheckBox) dialogView.findViewById(R.id.chck_info);
            TextView txtInfoBio = (TextView) dialogView.findViewById(R.id.txt_info);
            txtInfoBio.setText(String.format(getString(R.string.txt_infopairing), comercio));

            final CheckBox finalChk_infoBio = chk_infoBio;
            builder.setView(dialogView).setTitle(getString(R.string.title_infopairing))
                    .setCancelable(false).setIcon(R.drawable.info).setPositiveButton(getString(R.string.next), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Guardar el valor en shared
                    if (finalChk_infoBio.isChecked()) {
                        prefsEditor.putBoolean("infoParring", false);
                        prefsEditor.commit();
                    } else {
                        prefsEditor.putBoolean("infoParring", true);
                        prefsEditor.commit();
                    }
                    setupViews();

                }
            });

            // The dialog is not cancelable, so the positive button is the only way to reach
            // setupViews from here.
            AlertDialog alert = builder.create();
            alert.getWindow().setBackgroundDrawableResource(R.drawable.background_dialog);
            alert.show();
        } else {
            setupViews();
        }

        // Reports one screen view to the app tracker, named after the activity title.
        ApplicationManager application = (ApplicationManager) getApplicationContext();
        Tracker mTracker = application.getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        mTracker.setScreenName(getTitle().toString());
        mTracker.send(new HitBuilders.AppViewBuilder().build());

    }

    @Override
    protected void onDestroy() {
        // A failure to unregister is only logged, so super.onDestroy and the location cleanup
        // below still run.
        try {
            ApplicationManager.appHelper.unregister(context);
        } catch (Throwable t) {
            AppUtils.logMessage("#### Error"," se produjo un error al des-registrar Vincular del bus de eventos");
        }
        super.onDestroy();
        // Stops the updates started in onCreate so the listener no longer writes to a destroyed
        // activity.
        if (locManager != null && locListener != null) {
            locManager.removeUpdates(locListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it opens the reject confirmation, which sends a
        // "KO" if accepted.
        confirmCancel();
    }

    /**
     * @param requestCode Request Code
     * @param resultCode  Result Code
     * @param data        Intent with Data: will be results from intent
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Only the login request code (77) is handled. A cancelled login (0) rejects the pairing.
        // A successful login (-1) re-reads the email and sk it stored and then loads cards; any
        // other result is ignored.
        switch (requestCode) {
            case val5:
                switch (resultCode) {
                    case val1:
                        cancelPayment(true);
                        break;
                    case val0:
                        email = prefs.getString("email", "");
                        sk = prefs.getString("sk", "");
                        loadCards();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Accept calls cancelPayment(true) and reports "KO"; No only closes the dialog and leaves the
     * request pending.
     */
    public void confirmCancel() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(getString(R.string.app_name));
        alertDialogBuilder.setMessage(getString(R.string.quiere_rechazar_vin));
        alertDialogBuilder.setIcon(R.drawable.infoicon);
        alertDialogBuilder.setPositiveButton(getString(R.string.action_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                cancelPayment(true);
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * @param showMessageOnFail
     */
    public void cancelPayment(final boolean showMessageOnFail) {
        // Online, a "KO" pairing request is always sent with no card. Offline, nothing is sent,
        // and the screen closes only when showMessageOnFail is true.
        val3 = -1;
        if (AppUtils.isNetworkAvailable(this)) {
            // A coordinate of exactly 0 counts as unknown, so the last known fix is tried before
            // the request goes out.
            if (latitud == 0 || longitud == 0) {
                loadLastLocation();
            }
            // authResult must be "KO" before sendPayment runs; the null card makes "idt" an empty
            // string.
            authResult = "KO";
            sendPayment(null);
        } else {
            if (showMessageOnFail) {
                finish();
            }
        }
    }

    private void loadLastLocation() {
        LocationManager ll = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location l = null;
        List<String> providers = ll.getProviders(true);
        // Walks the enabled providers from the end of the list back to the start and stops at the
        // first non-null fix; if every provider returns null, the stored coordinates stay as they
        // were.
        for (int i = providers.size() - 1; i >= 0; i--) {
            l = ll.getLastKnownLocation(providers.get(i));
            if (l != null) break;
        }
        if (l != null) {
            latitud = l.getLatitude();
            longitud = l.getLongitude();
        }
    }

    /**
     * Oculta el valor de una clave para no exponerla en los logs.
     */
    private static String maskSecret(String value) {
        // Only null or empty values pass through visibly: null gives "null", "" gives "", and
        // "1234" gives "****".
        return (value == null || value.isEmpty()) ? "" + value : "****";
    }

    //region ********** Payment Request Preparation *****************************************************************
    /*
        Here we manage the process of sending our payment confirmation
     */

    /**
     * @param card selected card
     */
    public void sendPayment(GenericCardModel card) {

        // The dialog text shows confirming for "OK" and cancelling for any other value; the dialog
        // is dismissed in the network callbacks.
        if (authResult.equals("OK")) {
            paymentDialog = ProgressDialog.show(context, getString(R.string.app_name), context.getString(R.string.confirmando));
        } else {
            paymentDialog = ProgressDialog.show(context, getString(R.string.app_name), context.getString(R.string.cancelando));
        }
        AppUtils.logMessage("### CLAVE DE mPIN", maskSecret(pin));

        // A null card, as in a rejection or the new-card choice, is sent as an empty card id, and
        // the s1 input uses that same empty id.
        String id_tarjeta = "";
        if (card != null)
            id_tarjeta = card.getIdTarjeta();

        // In simulate mode nothing below runs, so no request is sent and the progress dialog just
        // opened remains on screen.
        if (!simulate) {
            JSONObject jsonReq = new JSONObject();
            try {
                jsonReq.put("u", email);
                jsonReq.put("t", terminalId);
                jsonReq.put("ido", idoperacion);
                jsonReq.put("idt", id_tarjeta);
                jsonReq.put("idt_holo", holoId);

                // This local timestamp hides the fecha field; the same value is sent as "d" and
                // fed into s1.
                String fecha = DateUtils.formatNow();
                jsonReq.put("d", fecha);

                jsonReq.put("ua", authResult);
                // Only an approval carries s1, s2 and UVM; a "KO" request holds just identifiers,
                // date and ua.
                if (authResult.equals("OK")) {
                    // El método de verificación (UVM) depende de si se autenticó por huella o por mPIN
                    if (fingerprintAuth) {

                        AppUtils.logMessage("###### AUTHENTICATION METHOD", " FINGERPRINT");
                        AppUtils.logMessage("###### MAIL", email);
                        AppUtils.logMessage("###### ID_OPERATION", idoperacion);
                        AppUtils.logMessage("###### CARD_ID", id_tarjeta);
                        AppUtils.logMessage("###### F_ACTUAL", fecha);
                        AppUtils.logMessage("###### CLAVE_PIN", maskSecret(pin));

                        // s1 is computed from email, operation id, card id, timestamp and pin; s2
                        // chains s1 with pin, email and fPin.
                        String s1 = CryptoUtils.signWithPin(email,idoperacion,id_tarjeta,fecha,pin);
                        if (s1 == null) {
                            AppUtils.logMessage("###### S1", " -ES NULL-");
                        } else {
                            AppUtils.logMessage("###### S1", s1);
                        }
                        AppUtils.logMessage("###### FINGERPRINT", maskSecret(fPin));
                        // A null s1 is passed on here unchanged, and the null check above only
                        // changes what is logged.
                        String s2 = CryptoUtils.signWithPin(pin,s1,email,fPin);
                        if (s2 == null) {
                            AppUtils.logMessage("###### S2", " -ES NULL-");
                        } else {
                            AppUtils.logMessage("###### S2", s2);
                        }

                        jsonReq.put("s1", s1);
                        jsonReq.put("s2", s2);

                        jsonReq.put("UVM", "fingerprint");

                    }
                    else {
                        AppUtils.logMessage("###### AUTHENTICATION METHOD", " MPIN");

                        // Same chain as the fingerprint branch, except that s2 uses the typed
                        // mpinValue as its last secret.
                        String s1 = CryptoUtils.signWithPin(email,idoperacion,id_tarjeta,fecha,pin);
                        String s2 = CryptoUtils.signWithPin(pin,s1,email,mpinValue);

                        jsonReq.put("s1",s1 );
                        jsonReq.put("s2", s2);

                        jsonReq.put("UVM", "mpin");
                    }
                }
            } catch (Throwable t) {
            }
            // Device data is added first, and then buildSignedRequest wraps the payload with
            // operation code "vinc" and the terminal id; its return value replaces jsonReq.
            AppUtils.addDeviceInfo(jsonReq, context);
            jsonReq = AppUtils.buildSignedRequest("vinc", jsonReq, terminalId, context);
            sendPairingRequest(jsonReq);

        }
    }

    /**
     * @param parameters
     */
    private void sendPairingRequest(JSONObject parameters) {
        // A new client is built per call, with 20-second read and connect timeouts.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        TypedByteArray jsonBytes = null;
        try {
            // The JSON is sent as a raw UTF-8 body, not as form fields.
            jsonBytes =
                    new TypedByteArray("application/json", parameters.toString().getBytes
                            ("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();
            ApiEndpointInterface apiEndpointInterface = restAdapter.create(ApiEndpointInterface
                    .class);

            // Both callbacks dismiss the dialog, finish and open SearchOffersActivity. The
            // response body is not read, and only a network-kind failure adds a toast.
            apiEndpointInterface.createPairingRequest(jsonBytes, new Callback<CancelPayResponse>() {
                @Override
                public void success(CancelPayResponse cancelPayResponse, Response response) {
                    dismissSendDialog();
                    finish();
                    Intent intent = new Intent(context, SearchOffersActivity.class);
                    context.startActivity(intent);
                }

                @Override
                public void failure(RetrofitError error) {
                    dismissSendDialog();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Hubo un error con la conexión: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    finish();
                    Intent intent = new Intent(context, SearchOffersActivity.class);
                    context.startActivity(intent);
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            dismissSendDialog();
        }

    }

    private void dismissSendDialog() {
        // The dialog may not exist or may already be gone, so both conditions are checked before
        // dismissing.
        if (paymentDialog != null && paymentDialog.isShowing()) {
            paymentDialog.dismiss();
        }
    }

    //Seguridad para el pago
    @Subscribe
    public void onAuthenticationMessage(AuthenticationEvent event) {
        AppUtils.logMessage("####AceptarPago", "onAuthenticationMessage");
        try {
            AppUtils.logMessage("####Info Autenticación"," "+event.getInfo());
            AppUtils.logMessage("####Info Status"," "+event.getStatus());
            AppUtils.logMessage("####Info Process", " "+event.getProcess());

            // The fingerprint dialog is built with result code 1, so any other process number is
            // treated as an unexpected error. Every error dialog uses code 28.
            if (event.getProcess() != 1) {
                fingerprintAuth = false;
                PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null, context.getString(R.string.fingerprint_authentication_unexpected_error_for_binding), 28, null).show(getSupportFragmentManager(), "");
            } else {
                // Status 0 does nothing; 1 reports that mPIN was selected; 2, 3 and 5 report
                // distinct fingerprint errors; 4 is success. All statuses except 4 clear
                // fingerprintAuth.
                switch (event.getStatus()) {
                    case 0:
                        fingerprintAuth = false;
                        //Do nothing
                        break;
                    case 1:
                        fingerprintAuth = false;
                        PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null, context.getString(R.string.mpin_authentication_selected_for_binding), 28, null).show(getSupportFragmentManager(), "");
                        break;
                    case 2:
                        fingerprintAuth = false;
                        PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null, context.getString(R.string.fingerprint_authentication_unexpected_error_for_binding), 28, null).show(getSupportFragmentManager(), "");
                        break;
                    case 3:
                        fingerprintAuth = false;
                        PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null, context.getString(R.string.unable_to_use_fingerprint_authentication_for_binding), 28, null).show(getSupportFragmentManager(), "");
                        break;
                    case 4:

                        AppUtils.logMessage("####Se inicia pago "," por huella....");
                        fingerprintAuth = true;

                        // After a 2-second delay the runnable sets authResult to "OK" and sends
                        // whatever selectedCard holds at that moment, signing with fPin.
                        paymentDialog = ProgressDialog.show(context, getString(R.string.app_name), context.getString(R.string.starting_binding));


                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                authResult = "OK";
                                sendPayment(selectedCard);
                            }
                        }, 2000);


                        break;
                    case 5:
                        fingerprintAuth = false;
                        PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null, context.getString(R.string.fingerprint_authentication_failed_for_binding), 28, null).show(getSupportFragmentManager(), "");
                        break;
                }
            }
        } catch (Throwable t) {
            fingerprintAuth = false;
            PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null, context.getString(R.string.fingerprint_authentication_unexpected_error_for_binding), 28, null).show(getSupportFragmentManager(), "");
        }
    }

    @Subscribe
    public void onMessageReceived(ParamsHolder paramsHolder) {
        AppUtils.logMessage("####AceptarPago", "onMessageReceived");

        // Only width 28 with height 0 acts, by opening the mPIN dialog; every other combination is
        // ignored.
        switch (paramsHolder.getWidth()) {
            case 28:
                switch (paramsHolder.getHeight()) {
                    case 0:
                        showMpinDialog();
                        break;
                }
                break;
        }

    }

    //endregion

    //**********  Initialization Operations *****************************************************************

    private void setupViews() {

        // A null merchant, operation id or date is replaced by "", so later string use sees empty
        // values; tipooperacion is displayed as empty but stays null.
        if (null == comercio) {
            comercio_text.setText("");
            comercio = "";
        } else {
            comercio_text.setText(comercio);
        }

        if (null == idoperacion) {
            idoperacion_text.setText("");
            idoperacion = "";
        } else {
            idoperacion_text.setText(idoperacion);
        }

        if (null == fecha) {
            fecha_text.setText("");
            fecha = "";
        } else {
            fecha_text.setText(DateUtils.normalizeDate(fecha));
        }

        if (null == tipooperacion) {
            tipooperacion_text.setText("");
        } else {
            tipooperacion_text.setText(tipooperacion);
        }

        botoncancelar = (Button) findViewById(R.id.cancelarpago);
        botoncancelar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Rejecting through the button takes the same confirmation path as Back.
                val3 = -1;
                confirmCancel();
            }
        });

        botonaceptar = (Button) findViewById(R.id.aceptarpago);
        botonaceptar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Accepting is allowed only online; it hides both buttons and shows the card
                // pager, and no request is sent until a card is confirmed.
                val3 = 1;

                if (AppUtils.isNetworkAvailable(VincularCompat.this)) {
                    botonaceptar.setVisibility(View.INVISIBLE);
                    botoncancelar.setVisibility(View.INVISIBLE);
                    showCardsView();
                } else {
                    AppUtils.showNoInternetToast(VincularCompat.this);
                }
            }
        });

        button_continuar = (Button) findViewById(R.id.button_continuar);
        button_continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinue();
            }
        });

        // Empty fields, type and subtype -1, and blank CardInfo objects; only the "NEW_CARD" pan
        // is read by the shown code.
        newCardModel = new GenericCardModel("", "", "NEW_CARD", "", "", 0, "", "", -1, -1, new CardInfo(), new CardInfo(), false, false);

        // A logged-out user is sent through showLoginPrompt, and cards are loaded later from
        // onActivityResult after the login returns.
        if (appManager.getSessionManager().isLoggedIn()) {
            loadCards();
        } else {
            showLoginPrompt(getString(R.string.peticion_vinculacion_recibida_sin_login_title), getString(R.string.peticion_vinculacion_recibida_sin_login_message));
        }

    }

    /**
     * Runs only online and only once a card is selected. Both the continue button and a confirmed
     * single tap on the pager call it.
     */
    private void onContinue() {
        if (AppUtils.isNetworkAvailable(this)) {
            if (selectedCard != null) {
                ensureLocation();
                startPayment();
            }
        } else {
            AppUtils.showNoInternetToOperateToast(this);
        }
    }

    private void ensureLocation() {
        if (latitud == 0 || longitud == 0) {
            loadLastLocation();
        }
    }

    public void showCardsView() {
        layout_botones.setVisibility(View.GONE);
        layout_tarjetas.setVisibility(View.VISIBLE);

        try {
            // The star is shown when the current card id matches the default card id. Every link
            // in the chain is null-checked, and any exception is only logged.
            if (aux_cardList != null && aux_cardList.size() > actual && aux_cardList.get(actual) != null && aux_cardList.get(actual).getIdTarjeta() != null && appManager.getDefaultCardId() != null && aux_cardList.get(actual).getIdTarjeta().contentEquals(appManager.getDefaultCardId()) && layout_tarjetas.getVisibility() == View.VISIBLE) {
                imageview_estrella.setVisibility(View.VISIBLE);
            }

        } catch (Throwable t) {
            Log.e(logTag, t.getMessage());
        }
    }

    //endregion

    // Load Cards ---->

    /**
     * Initializes the cards list
     */
    private void loadCards() {

        // The cached list is reused when appManager is not loading and holds cards; otherwise the
        // server is asked if the network is up, and failing that a toast is shown.
        if (!appManager.isLoading() && appManager.getGenericCards() != null) {
            filterSelectedCards();
        } else if (AppUtils.isNetworkAvailable(this)) {
            requestCards();
        } else {
            AppUtils.showToast(this, getString(R.string.no_internet_to_get_cards_list));
        }
    }

    /**
     * Sends a request to load the cards list
     */
    void requestCards() {
        // The dialog is indeterminate and not cancelable, and it is closed by dismissCardsDialog
        // in every callback path.
        dialog = ProgressDialog.show(this, getString(R.string.cards), getString(R.string.loading_cards), true, false);
        JSONObject jsonReq = new JSONObject();
        try {
            jsonReq.put("u", email);
            jsonReq.put("d", DateUtils.formatNow());
        } catch (Throwable t) {
        }

        AppUtils.addDeviceInfo(jsonReq, context);
        // Same signing helper as the pairing request, with operation code "lt".
        jsonReq = AppUtils.buildSignedRequest("lt", jsonReq, terminalId, context);
        sendCardsRequest(jsonReq);
    }

    void sendCardsRequest(JSONObject parameters) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        TypedByteArray jsonBytes = null;
        try {
            jsonBytes =
                    new TypedByteArray("application/json", parameters.toString().getBytes
                            ("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)//URL
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();
            ApiEndpointInterface apiEndpointInterface = restAdapter.create(ApiEndpointInterface
                    .class);

            apiEndpointInterface.createLoadCardsListRequest(jsonBytes, new Callback<CardsListResponse>() {
                @Override
                public void success(CardsListResponse cardsListResponse, Response response) {
                    dismissCardsDialog();

                    // Cards are parsed only when r is "OK" and ec is 0; any other combination
                    // shows the server's ed text.
                    if (cardsListResponse.getR().equals("OK")) {
                        //success
                        if (cardsListResponse.getEc() == 0) {
                            if (cardsListResponse.getTarjetas() != null) {
                                String encryptedCards = cardsListResponse.getTarjetas();
                                // A decrypt or parse failure returns null and becomes an empty
                                // list. The pager then has no real cards, and filterSelectedCards
                                // still runs.
                                cardList = parseCards(encryptedCards);
                                if (cardList == null) {
                                    cardList = new ArrayList<>();
                                }
                                // The list is cached in appManager, along with the account value
                                // from getA, and loading is cleared so a later loadCards uses the
                                // cache.
                                appManager.setGenericCards(cardList);
                                try {
                                    prefsEditor = prefs.edit();
                                    prefsEditor.putInt("num_cards_received", cardList.size());
                                } catch (NullPointerException e) {

                                }
                                appManager.setEmail(cardsListResponse.getA());
                                appManager.setLoading(false);
                                filterSelectedCards();
                            } else {
                                Log.e("---", "No Cards");
                                cardList = new ArrayList<>();
                                appManager.setGenericCards(cardList);
                                prefsEditor = prefs.edit();
                                prefsEditor.putInt("num_cards_received", cardList.size());
                                appManager.setLoading(false);
                                filterSelectedCards();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), cardsListResponse.getEd(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), cardsListResponse.getEd(), Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    dismissCardsDialog();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Hubo un error con la conexión: \n" + error, Toast.LENGTH_LONG).show();
                    }

                    // A network-kind failure shows two toasts, the connection one and this generic
                    // one; other kinds show only this one.
                    Toast.makeText(getApplicationContext(), "Hubo un error: \n" + error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            dismissCardsDialog();
        }

    }

    private void dismissCardsDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * @param encriptedCards
     * @return An {@link java.util.ArrayList} object that contains the cards available to operate.
     */
    private ArrayList<GenericCardModel> parseCards(String encriptedCards) {
        try {
            // sk is decoded into a key and used to decrypt the payload into a JSON array of card
            // objects.
            String jsonString = CryptoUtils.decrypt(CryptoUtils.decodeKey(sk), encriptedCards);
            if (jsonString != null) {
                JSONArray arrayTemp = new JSONArray(jsonString);
                if (arrayTemp != null) {
                    ArrayList<GenericCardModel> listaTarjetas = new ArrayList<>();
                    int len = arrayTemp.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject object = arrayTemp.getJSONObject(i);
                        // Optional fields fall back to defaults: mon 0, empty strings, type and
                        // subtype -1, null front and back CardInfo, and false flags.
                        int mon = 0;
                        if (object.has("mon")) {
                            mon = object.getInt("mon");
                        }
                        String saldoMon = "";
                        if (object.has("saldoMon")) {
                            saldoMon = object.getString("saldoMon");
                        }
                        String divisaMon = "";
                        if (object.has("divisaMon")) {
                            divisaMon = object.getString("divisaMon");
                        }
                        int type = -1;
                        if (object.has("type")) {
                            type = object.getInt("type");
                        }
                        int subtype = -1;
                        if (object.has("subtype")) {
                            subtype = object.getInt("subtype");
                        }
                        CardInfo frontCard = null;
                        if (object.has("frontCard")) {
                            JSONObject json = object.getJSONObject("frontCard");
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            frontCard = gson.fromJson(json.toString(), CardInfo.class);
                        }
                        CardInfo backCard = null;
                        if (object.has("backCard")) {
                            JSONObject json = object.getJSONObject("backCard");
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            backCard = gson.fromJson(json.toString(), CardInfo.class);
                        }
                        boolean allowDelete = false;
                        if (object.has("allowDelete")) {
                            allowDelete = object.getBoolean("allowDelete");
                        }
                        boolean isDefault = false;
                        if (object.has("isDefault")) {
                            isDefault = object.getBoolean("isDefault");
                        }
                        // idTarjeta, alias, pan, cadM and cadA are required. One missing key
                        // throws, and the whole method returns null, so one bad entry among five
                        // still yields an empty list.
                        GenericCardModel tarjeta = new GenericCardModel(object.getString("idTarjeta"), object.getString("alias"),
                                object.getString("pan"), object.getString("cadM"), object.getString("cadA"),
                                mon, saldoMon, divisaMon, type, subtype, frontCard, backCard, allowDelete, isDefault);
                        listaTarjetas.add(tarjeta);
                    }
                    return listaTarjetas;
                }
            }
        } catch (AppException ex) {
            Log.e("Exception", " " + ex.getMessage());
        } catch (JSONException e) {
            Log.e("Exception", " " + e.getMessage());
        } catch (Throwable t) {
            Log.e("Exception", " " + t.getMessage());
        }
        return null;
    }

    /**
     * Filters the cards included in the received card list
     */
    public void filterSelectedCards() {

        // Works on a clone of the cached list, which callers have already checked or just set to
        // non-null.
        ArrayList<GenericCardModel> tempArray = (ArrayList<GenericCardModel>) appManager.getGenericCards().clone();

        try {
            // For example, "A1=x=y-B2=x=y" keeps the cached cards with ids A1 and B2, in
            // listatarjetas order. An entry without exactly three parts is skipped, and a null
            // listatarjetas throws, which shows every cached card instead.
            String[] operaciones = listatarjetas.split("-");

            if (operaciones != null && operaciones.length > 0) {
                for (String operacion : operaciones) {

                    String[] dataOp = operacion.split("=");

                    if (dataOp != null && dataOp.length == 3) {
                        for (GenericCardModel card : tempArray) {
                            if (card.getIdTarjeta().equals(dataOp[0])) {
                                aux_cardList.add(card);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            aux_cardList = (ArrayList<GenericCardModel>) appManager.getGenericCards().clone();
        }
        // The pager is rebuilt around aux_cardList on every call, and the adapter is then told its
        // data changed.
        setupCardPager();
        if (cardsAdapter != null)
            cardsAdapter.notifyDataSetChanged();
    }

    /**
     * @param mPin     entered mPIN
     * @param dialogId id of the dialog that requested the mPIN
     */
    @Override
    public void onPinEntered(String mPin, int dialogId) {
        // Pops the framework back stack first, so the mPIN dialog is closed before any work
        // starts.
        getFragmentManager().popBackStackImmediate();
        if (AppUtils.isNetworkAvailable(this)) {
            // Id 1 is the only id used by showMpinDialog. It stores the mPIN, marks the result
            // "OK" and sends for selectedCard; when offline, the mPIN is dropped and a toast is
            // shown.
            switch (dialogId) {
                case 1:
                    mpinValue = mPin;
                    authResult = "OK";
                    sendPayment(selectedCard);
                    break;
                default:
                    break;
            }
        } else {
            AppUtils.showNoInternetToOperateToast(this);
        }
    }

    /**
     * Sets up the cards' pager adapter
     */
    public void setupCardPager() {

        // A new adapter is created on each call, over aux_cardList and with the permisoVerdadero
        // flag.
        cardsAdapter = new CardPagerAdapter(getSupportFragmentManager(), this, aux_cardList, permisoVerdadero);

        cardViewPager = (ViewPager) findViewById(R.id.pager);

        final GestureDetector thisGest = new GestureDetector(this, new TapConfirmListener());

        // onTouch returns false so the pager still handles swipes, while the detector watches for
        // a confirmed single tap that calls onContinue.
        cardViewPager.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                thisGest.onTouchEvent(event);
                return false;
            }
        });

        try {
            cardViewPager.setAdapter(cardsAdapter);
        } catch (Throwable t) {
            Log.e("Exception", " " + t.getMessage());
        }
        imageview_estrella = (ImageView) findViewById(R.id.imagen_estrella);

        // Once attached with setViewPager, the indicator forwards page changes, so the listener is
        // set on the indicator and not on the pager.
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        indicator.setViewPager(cardViewPager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                actual = position;
                selectCard(actual);
            }
        });

        // Syncs selectedCard and the star with the current position right after setup, before any
        // swipe happens.
        selectCard(actual);
    }

    /**
     * Selects the card currently shown on screen
     *
     * @param pos
     */
    public void selectCard(int pos) {

        if (aux_cardList != null) {

            // With 3 entries, positions 0 and 1 select that card and position 2 (size minus 1)
            // selects newCardModel. With an empty list, position 0 hides the star and leaves
            // selectedCard unchanged.
            if (aux_cardList.size() > 0 && pos + 1 < aux_cardList.size()) {

                selectedCard = aux_cardList.get(pos);

                if (aux_cardList.get(pos).getIdTarjeta().contentEquals(appManager.getDefaultCardId())) {

                    if (layout_tarjetas.getVisibility() == View.VISIBLE) {
                        imageview_estrella.setVisibility(View.VISIBLE);
                    }

                } else {
                    imageview_estrella.setVisibility(View.INVISIBLE);
                }
            } else if (pos + 1 == aux_cardList.size()) {
                selectedCard = newCardModel;
                imageview_estrella.setVisibility(View.INVISIBLE);
            } else {
                imageview_estrella.setVisibility(View.INVISIBLE);
            }
        }
        if (cardsAdapter != null)
            cardsAdapter.notifyDataSetChanged();
    }

    /**
     * @param title
     * @param message
     */
    public void showLoginPrompt(String title, String message) {
        // The builder is kept in a field but is used only here.
        alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setIcon(R.drawable.infoicon);
        alertDialogBuilder.setPositiveButton(context.getString(R.string.action_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, LoginActivity.class);
                Bundle bundle = new Bundle();
                if (email_usuario != null)
                    bundle.putString("email", email_usuario);
                intent.putExtras(bundle);
                // The login result comes back to onActivityResult with request code 77.
                startActivityForResult(intent, val5);
            }
        });
        alertDialogBuilder.setNegativeButton(context.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both the cancel button and dismissing the dialog reject the pairing with "KO".
                cancelPayment(true);
            }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelPayment(true);
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Uses onSingleTapConfirmed, which fires only when the tap is not part of a double tap, so a
     * tap on a card acts like the continue button.
     */
    class TapConfirmListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event) {
            onContinue();
            return true;
        }
    }

    //region ** Select Authentication Method **

    private void startPayment() {
        if (selectedCard != null) {
            // The new-card choice skips authentication and is sent online as "OK" with no card id;
            // any real card goes through chooseAuthMethod.
            if (selectedCard.getPan().contentEquals("NEW_CARD")) {

                if (AppUtils.isNetworkAvailable(this)) {
                    authResult = "OK";
                    sendPayment(null);
                } else {
                    AppUtils.showNoInternetToOperateToast(this);
                }
            } else {
                chooseAuthMethod();
            }
        }
    }

    private void chooseAuthMethod() {
        // mPIN is used when no fast PIN is configured or the fingerprint status is below 1;
        // fingerprint is tried only when both checks pass.
        if (!appManager.hasFastPin()) {
            AppUtils.logMessage("####", " La huella NO está definida...");
            AppUtils.logMessage("####"," Autenticación por mPIN...");
            //Solicitar autenticación con mPIN
            showMpinDialog();
        } else if (AppUtils.getFingerprintStatus(context) < 1) {
            AppUtils.logMessage("####"," La huella SÍ está definida pero el dispositivo no la soporta o no está activada...");
            showMpinDialog();
        } else {
            //Hacer autenticación con Fast Pin
            AppUtils.logMessage("####", " La huella SÍ está definida...");
            AppUtils.logMessage("####", " Autenticación por huella...");
            showFingerprintDialog();
        }
    }

    /**
     * Shows the fingerprint dialog (for security authorization of payment)
     */
    private void showFingerprintDialog() {

        // fingerprintDialog is null when initFingerprint never created it, so the user falls back
        // to the mPIN dialog.
        if (fingerprintDialog == null) {
            showMpinDialog();
            return;
        }
        fingerprintDialog.show(getFragmentManager(), "myFragment");
    }

    /**
     * Shows the mPIN dialog (for security authorization of payment)
     */
    private void showMpinDialog() {
        // Dialog id 1 is the value onPinEntered switches on.
        PinRequestDialog newFragment = PinRequestDialog.newInstance(1, getResources().getString(R.string.input_mpin));
        newFragment.show(getFragmentManager(), "dialog");
    }

    //endregion

    //-----------------------------------------------------------------------------------------------
    //
    //                              Código de la funcionalidad FASTPIN
    //
    //-----------------------------------------------------------------------------------------------

    //##############################################################################
    /*
      Inicializa las variables necesarias para la validación por huella (fastPIN):
      KeyStore, KeyGenerator y los Cipher AES.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initKeyStore() {
        // Obtener acceso a un KeyStore
        try {
            // Each setup failure is rethrown as a RuntimeException, which onCreate catches and
            // turns into a toast.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        // Obtener el generador de llaves AES
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        // Obtener acceso al Cipher
        try {
            encryptCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            decryptCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
        try {
            // Verificar si la validación por huella está lista; fingerprintReady indica el resultado.
            KeyguardManager keyguardManager =
                    (KeyguardManager) getSystemService(KeyguardManager.class);
            android.support.v4.hardware.fingerprint.FingerprintManagerCompat fingerprintManager =
                    android.support.v4.hardware.fingerprint.FingerprintManagerCompat.from(this);
            // A key that requires user authentication can only be generated when a secure lock
            // screen is set, so these checks must pass before onStatusChanged3 runs.
            if (!keyguardManager.isKeyguardSecure()) {
                // No hay bloqueo de pantalla seguro.
                fingerprintReady = false;
                AppUtils.logMessage("####"," El usuario no tiene activado el uso de la huella...");
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                // Verificar si el usuario ya registró alguna huella
                fingerprintReady = false;
                AppUtils.logMessage("####", " El usuario no tiene establecida ninguna huella...");
            } else {
                // Crear las llaves (una invalidada por el registro de nuevas huellas y otra no) e inicializar la huella
                onStatusChanged3("default_key", permisoVerdadero);

                onStatusChanged3("key_not_invalidated", permisoFalso);

                initFingerprint();
            }
        } catch (Throwable t) {
            fingerprintReady = false;
            throw new RuntimeException("Error fingerprint init", t);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void initFingerprint() {
        try {
            // Cipher de encriptación
            Cipher cipher = encryptCipher;
            // Verificar si se logró inicializar el Cipher con la llave por defecto
            if (initCipher(cipher, "default_key")) {
                // La validación por huella está lista!
                fingerprintReady = true;
                AppUtils.logMessage("####", " La huella está lista para autenticar...");
                //  Crear el FingerPrint Dialog para manejar la solicitud de validación por huella
                fingerprintDialog = new FingerprintDialogFragment();
                fingerprintDialog.setResultCode(1); // onAuthenticationMessage accepts only process 1, as in Vincular
                // Poner el objeto criptográfico al FingerPrint Dialog
                fingerprintDialog.setCryptoObject(new android.support.v4.hardware.fingerprint.FingerprintManagerCompat.CryptoObject(cipher));
                // Modo de autenticación según la preferencia del usuario
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.use_fingerprint_to_authenticate_key), true)) {
                    fingerprintDialog.setMode(FingerprintDialogFragment.Stage.FINGERPRINT);
                } else {
                    fingerprintDialog.setMode(FingerprintDialogFragment.Stage.PASSWORD);
                }
            } else {
                // el cipher de la llave AES no se logró obtener: la validación por huella no está lista
                fingerprintReady = false;
                AppUtils.logMessage("####", " La ventana de bloqueo ha sido deshabilitada...");

            }
        } catch (Throwable t) {
            fingerprintReady = false;
            throw new RuntimeException("Error obtaining fingerprint", t);
        }
    }

    private boolean initCipher(Cipher cipher, String llave) {
        try {
            // AndroidKeyStore must be loaded with a null parameter before getKey. Any failure,
            // such as a key invalidated by new enrollment (an InvalidKeyException) or a missing
            // alias, returns false.
            keyStore.load(null);
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(llave, null));
            return true;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            Log.e("Error init Cipher", " " + e.getMessage());
        } catch (Throwable t) {
            Log.e("Error init Cipher", " " + t.getMessage());
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onAuthResult(boolean withFingerprint, android.support.v4.hardware.fingerprint.FingerprintManagerCompat.CryptoObject cryptoObject) {
        // Only logs; in this screen payment continues from onAuthenticationMessage.
        AppUtils.logMessage("##### onPurchased"," -do nothing-");
    }

    /**
     * Crea una llave AES en el AndroidKeyStore que requiere autenticación del usuario.
     *
     * @param invalidatedByEnrollment "invalidatedByBiometricEnrollment" KeyProperty.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onStatusChanged3(String keyName, boolean invalidatedByEnrollment) {
        try {
            // Creates an AES key for encrypt and decrypt with CBC and PKCS7 that can be used only
            // after user authentication.
            keyStore.load(null);
            // Configurar los parámetros con los que se generará la llave AES.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // Set "invalidatedByBiometricEnrollment" KeyProperty.
            if (Build.VERSION.SDK_INT >= 24) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByEnrollment);
            }
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException e) {
            // Checked failures are rethrown unchecked, and initKeyStore's catch wraps them again
            // for onCreate.
            throw new RuntimeException(e);
        }
    }

}
