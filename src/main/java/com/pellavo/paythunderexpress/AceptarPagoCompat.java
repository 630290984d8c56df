/*
 * Runs a payment confirmation screen. It loads one operation, lets the user pick an optional
 * discount card and a payment card, authenticates by mPIN or fingerprint, and sends a signed pay
 * or cancel request. Each outcome is recorded as a ticket in the local database. Operation data
 * comes from intent extras, from an encoded m parameter, or from an http(s) link whose data value
 * the server resolves. Control passes from onCreate to showPaymentData, the card pager,
 * onContinue, startPayment, authentication and executePayment. Answers come back through the event
 * bus, dialog callbacks and activity results. Fields such as resultState, authStatus,
 * selectedCard, selectedDiscount, ticket, discountMode and discountApplied carry state between
 * these steps.
 */
package com.pellavo.paythunderexpress;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.BBDD.BDListaTicket;
import com.pellavo.paythunderexpress.adapter.CardPagerAdapter;
import com.pellavo.paythunderexpress.adapter.GenericCardAdapter;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.pellavo.paythunderexpress.dialog.PellavoDialogFragment;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.holder.AuthenticationEvent;
import com.pellavo.paythunderexpress.holder.ParamsHolder;
import com.pellavo.paythunderexpress.exceptions.AppException;
import com.pellavo.paythunderexpress.fingerprint.FingerprintDialogFragment;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.FingerprintCompatListener;
import com.pellavo.paythunderexpress.model.CardInfo;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.DiscountCard;
import com.pellavo.paythunderexpress.model.GenericCardModel;
import com.pellavo.paythunderexpress.model.Ticket;
import com.pellavo.paythunderexpress.model.responses.CancelPayResponse;
import com.pellavo.paythunderexpress.model.responses.CardsListResponse;
import com.pellavo.paythunderexpress.model.responses.PayResponse;
import com.pellavo.paythunderexpress.model.responses.PaymentDataResponse;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.CurrencySymbols;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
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

/**
 * Besides the activity lifecycle, the screen receives onPinEntered, onAuthResult and
 * onStatusChanged3 through the two implemented interfaces; initFingerprint also calls
 * onStatusChanged3 directly to create its keystore keys.
 */
public class AceptarPagoCompat extends AppCompatActivity implements PinRequestDialog.PinListener, FingerprintCompatListener {

    /**
     * Tag used by several Log.e calls in this class; other messages go through AppUtils.logMessage
     * with literal tags.
     */
    public final String logTag = AceptarPagoCompat.class.getName();

    /**
     * Opened in onCreate as the private "preferences" file. It supplies the user, terminal id,
     * registration id, email, sk and the two pin keys, and email and sk are read again after a
     * successful login.
     */
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor preferencesEditor;

    /**
     * sessionUser and userName are both read from the same "usuario" preference, so they always
     * start equal.
     */
    private String sessionUser = null;
    /**
     * Payer email: taken from the link JSON key u (falling back to the stored email) or from the u
     * extra. showLoginRequiredDialog uses it to prefill LoginActivity.
     */
    private String payerUser = null;
    private String merchantName = null;
    /**
     * Operation id sent as ido in the pay and cancel requests and passed to the s1 signature;
     * showPaymentData replaces null with "".
     */
    private String operationId = null;
    private String operationDate = null;
    /**
     * Amount as text. updateDiscountAmounts parses it as a float after turning commas into dots,
     * and showPaymentData shows it followed by the currency symbol.
     */
    private String amount = null;
    private String operationType = null;
    private String userName = null;
    private String terminalId = null;
    /**
     * Currency code passed to CurrencySymbols.currencySymbol and stored in each Ticket;
     * showPaymentData clears it to "" when amount or currency is missing.
     */
    private String currency = null;
    private String registrationId = null;
    private String observations = null;
    private int counter = 3;
    /**
     * Last PIN typed in the mPIN dialog; executePayment uses it as the final argument of the s2
     * signature on the mPIN path.
     */
    private String enteredMpin;
    /**
     * Read once in onCreate from clave_pin. It is the last argument of s1 and the first of s2 in
     * both authentication paths.
     */
    private String pinKey;
    /**
     * Read from clave_f_pin. On the fingerprint path it takes the place of the typed mPIN as the
     * final argument of s2.
     */
    private String fingerprintPin;
    /**
     * Set to this at the start of onCreate; dialogs, toasts, intents and string lookups throughout
     * use it.
     */
    private Context context = null;

    private TextView merchantView = null;
    private TextView operationIdView = null;
    private TextView dateView = null;
    private TextView amountView = null;
    private TextSwitcher discountSwitcher = null;
    private TextSwitcher totalSwitcher = null;
    private TextView operationTypeView = null;
    private TextView observationsView = null;
    private LinearLayout cardsLayout = null;
    private LinearLayout buttonsLayout = null;
    private RelativeLayout accountLayout = null;
    private ApplicationManager appManager = null;
    /**
     * Full card list from the last card-list response. A null parse result is replaced by an empty
     * list before it is handed to appManager.setGenericCards.
     */
    private ArrayList<GenericCardModel> allCards;
    /**
     * Cards shown in the payment pager. buildCardList builds it from appManager's cards filtered
     * by cardsList, and selectedCardIndex and selectCard index into it.
     */
    private ArrayList<GenericCardModel> cardList = new ArrayList<>();
    /**
     * Recreated by configureCardsData for payment cards and by configureDtoCardsData for discount
     * cards. The pager shows whichever was set last.
     */
    private CardPagerAdapter cardsAdapter = null;
    private ViewPager cardsPager = null;
    /**
     * Star shown when the current card is the default one. It is looked up only in
     * configureCardsData and stays null before that.
     */
    private ImageView favoriteIcon = null;
    /**
     * Variables de estado
     */
    private String authStatus = null;
    private final int initialState = 1;
    /**
     * Holds one of RESULT_PENDING, RESULT_ACCEPTED, RESULT_CANCELLED or RESULT_TIMEOUT. The
     * countdown's onFinish acts only while it is RESULT_PENDING.
     */
    private int resultState = 0;
    /**
     * True when the screen was reopened from the timeout notification or started from a deep link.
     * It suppresses playAlert and makes a timeout cancel the payment instead of posting another
     * notification.
     */
    private boolean userIdle = false;
    /**
     * Set whenever showError has replaced the layout. onCreate and the payment-data callback then
     * skip showPaymentData, whose views are no longer on screen.
     */
    private boolean hasError = false;
    /**
     * Set for http(s) links. onCreate then fetches the operation from the server through
     * loadPaymentData instead of showing it directly.
     */
    private boolean fromUrl = false;
    private TextView remainingTimeView = null;
    private TextView accountMessageView = null;
    /**
     * Request code for AceptarPagoWEB, matched in onActivityResult.
     */
    private int WEB_REQUEST_CODE = 1;
    /**
     * The four RESULT_ constants with two Ls are this screen's own resultState values. They are
     * separate from Activity.RESULT_CANCELED (0) and RESULT_OK (-1), even though RESULT_CANCELLED
     * shares the value -1 with RESULT_OK.
     */
    private final int RESULT_CANCELLED = -1;
    private final int RESULT_PENDING = 0;
    private final int RESULT_ACCEPTED = 1;
    private final int RESULT_TIMEOUT = 2;
    /**
     * Request code for LoginActivity, started from showLoginRequiredDialog and matched in
     * onActivityResult.
     */
    private final int LOGIN_REQUEST_CODE = 77;
    /**
     * Set only by initFromExtras on a debuggable build. When set, executePayment calls
     * simulatePayment instead of contacting the server.
     */
    private boolean simulateMode = false;
    /**
     * loadingDialog covers the payment-data and card-list loads and is closed by
     * closeProgressDialog. paymentDialog covers pay and cancel, and closePayProgressDialog nulls
     * it so executePayment creates a new one next time.
     */
    private ProgressDialog loadingDialog = null;
    private ProgressDialog paymentDialog = null;
    /**
     * Sent as u in every request and used in both signatures; onActivityResult reloads it after
     * login.
     */
    private String email = null;
    /**
     * The stored sk value. Payment data is decrypted with it as stored, while parseCards first
     * passes it through CryptoUtils.decodeKey.
     */
    private String secretKey = null;
    /**
     * Codes passed to showError to pick its message; any other value leaves the layout's default
     * text.
     */
    private final int ERROR_NO_PARAMS = 0;
    private final int ERROR_NUM_PARAMS = 1;
    private final int ERROR_NOT_VALID = 2;
    private final int ERROR_INVALID_USER = 3;
    private final int ERROR_MPIN_REQUEST = 4;


    /**
     * Value of the data query parameter of an http(s) link, forwarded unchanged by
     * requestPaymentData.
     */
    private String urlData = null;
    /**
     * Card on the current payment pager page, set by selectCard. A pan of NEW_CARD makes
     * payWithSelectedCard skip authentication and go through the web payment flow.
     */
    private GenericCardModel selectedCard = null;
    /**
     * Discount model chosen in the pager or spinner. When non-null, its id is sent as idt_dto. The
     * bus message of type 11 clears it.
     */
    private GenericCardModel selectedDiscount;
    /**
     * Local record of the current attempt. createTicket, cancelPayment and
     * cancelPaymentForMpinReset each replace it with a newly stored row, and the response handlers
     * then update its status.
     */
    private Ticket ticket = null;
    /**
     * Current page of the payment pager. It survives pager rebuilds, so configureCardsData
     * reselects the same position.
     */
    private int selectedCardIndex;
    /**
     * Model whose pan NEW_CARD is the marker that payWithSelectedCard and selectCard test for.
     */
    private GenericCardModel newCardModel;
    /**
     * Models behind the discount pager and spinner. configureDiscounts appends a no-discount entry
     * at the end.
     */
    private ArrayList<GenericCardModel> discountCardModels = new ArrayList<>();
    private AlertDialog.Builder dialogBuilder = null;
    private Button acceptButton = null;
    private Button cancelButton = null;
    private Button continueButton = null;
    private TextView detailView = null;
    private ImageView detailIcon = null;
    /**
     * Local ticket store: almacenarBBDD inserts and returns the row id, and actualizarTicket saves
     * status and card changes.
     */
    private BDListaTicket ticketDatabase = null;
    private final boolean autoPayEnabled = false;
    private Toolbar toolbar = null;
    private Bundle extras = null;
    /**
     * Card filter text from tar or listatarjetas: segments separated by "-", each with three "="
     * fields, of which only the first (the card id) is used.
     */
    private String cardsList = null;
    /**
     * JSON array text of DiscountCard objects, from the tarDto key or the listatarjetas_dto extra;
     * parseDiscountCards reads it.
     */
    private String discountCardsJson;
    /**
     * Parsed discount cards. When the list is empty, the accept button goes straight to the
     * payment cards.
     */
    private ArrayList<DiscountCard> discountCards;
    private String cccList = null;
    private String operationRef = null;
    /**
     * A coordinate of exactly 0 is treated as unknown by checkLocation, cancelPayment and
     * cancelPaymentForMpinReset, which then read the last known location. Both values are stored
     * in each ticket.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Registered for network-provider updates in onCreate and removed in onDestroy.
     */
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    /**
     * When true, onContinue shows the discount confirmation; when false, it starts the payment
     * with the selected card.
     */
    private boolean discountMode;
    private View discountLayout;
    private View totalLayout;
    private View discountInfoView;
    private View discountCardLayout;
    private Spinner cardSpinner;
    private RelativeLayout contentLayout;
    private GenericCardAdapter discountCardAdapter;
    /**
     * Written by updateDiscountAmounts each time a discount is selected; false when the screen
     * starts.
     */
    private boolean discountApplied;
    private final boolean confirmOnBack = true;

    /**
     * Current discount page or spinner position; configureDiscounts resets it to 0.
     */
    private int selectedDiscountIndex;
    private PageIndicator pageIndicator;

    /**
     * Set true only when the authentication event reports status 4, and reset by every other
     * outcome. It decides which secret signs s2 and the UVM value sent.
     */
    private boolean usingFingerprint;
    /**
     * Read from the optional mpinrequired key of the link JSON. When true, the operation stops on
     * the ERROR_MPIN_REQUEST screen.
     */
    private boolean mpinRequired;
    /**
     * Fingerprint
     */
    private boolean fingerprintReady;
    /**
     * Created only when initFingerprintCipher manages to init the cipher. While it is null,
     * showFingerprintDialog falls back to the mPIN dialog.
     */
    private FingerprintDialogFragment fingerprintDialog;
    /**
     * Initialised with default_key in initCipher and wrapped in the CryptoObject handed to
     * fingerprintDialog.
     */
    private Cipher encryptCipher;
    private Cipher decryptCipher;
    /**
     * AndroidKeyStore instances set up by initFingerprint and used by onStatusChanged3 and
     * initCipher. They stay null when hasFastPin was false in onCreate.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;

    /**
     * Builds the screen, reads stored credentials, chooses where the operation data comes from,
     * shows it, and then prepares fingerprint authentication. Views are looked up before the init
     * methods run, because parseDiscountCards touches discountInfoView and showError swaps the
     * whole layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logMessage("#############", " -AceptarPagoCompat-");

        // FLAG_SECURE makes the window secure, so its content does not appear in screenshots or on
        // non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        context = this;
        allCards = new ArrayList<>();
        discountCards = new ArrayList<>();
        // These flags are reset here because initFromDeepLink and initFromExtras below set or read
        // them.
        simulateMode = false;
        userIdle = false;
        hasError = false;
        hasPaymentData = false;
        discountApplied = false;
        fingerprintReady = false;
        // The layout must be set before the findViewById calls below. showError may later replace
        // it with the error layout.
        setContentView(R.layout.aceptarpago);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle(getResources().getString(R.string.confirmar_pago));
        appManager = (ApplicationManager) getApplicationContext();
        // Registers this screen with appManager.appHelper so the @Subscribe handlers receive
        // events; onDestroy undoes it.
        appManager.appHelper.register(context);
        discountMode = false;
        contentLayout = (RelativeLayout) findViewById(R.id.content);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The listener only copies each new fix into latitude and longitude; status and provider
        // changes are ignored.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }

            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            public void onProviderEnabled(String s) {
            }

            public void onProviderDisabled(String s) {
            }
        };

        remainingTimeView = (TextView) findViewById(R.id.tv_remaining);
        accountMessageView = (TextView) findViewById(R.id.mensaje_cuenta);
        // The timer uses a digital font from assets and starts in verde3; onTick switches colours
        // in the last 50 seconds.
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/digital-7.ttf");
        remainingTimeView.setTypeface(type);
        remainingTimeView.setTextColor(context.getResources().getColor(R.color.verde3));
        // With zero minimum time and distance, updates arrive as often as the network provider
        // sends them, until onDestroy removes the listener.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        userName = preferences.getString("usuario", null);
        sessionUser = preferences.getString("usuario", null);
        terminalId = preferences.getString("terminal_id", null);
        registrationId = preferences.getString("registration_id", null);
        email = preferences.getString("email", "");
        // email and sk are also reloaded in onActivityResult after a successful login, because
        // LoginActivity may change them.
        secretKey = preferences.getString("sk", "");

        merchantView = (TextView) findViewById(R.id.comercio1);
        operationIdView = (TextView) findViewById(R.id.idoperacion1);
        dateView = (TextView) findViewById(R.id.fecha1);
        amountView = (TextView) findViewById(R.id.importe1);
        operationTypeView = (TextView) findViewById(R.id.tipooperacion1);
        observationsView = (TextView) findViewById(R.id.observaciones1);

        discountSwitcher = (TextSwitcher) findViewById(R.id.dto1);
        totalSwitcher = (TextSwitcher) findViewById(R.id.total1);
        cardsLayout = (LinearLayout) findViewById(R.id.tarjetas_layout);
        buttonsLayout = (LinearLayout) findViewById(R.id.botones_layout);
        accountLayout = (RelativeLayout) findViewById(R.id.cuenta_layout);
        discountCardLayout = (View) findViewById(R.id.dto_card_layout);
        discountLayout = (View) findViewById(R.id.dto_layout);
        totalLayout = (View) findViewById(R.id.total_layout);
        discountInfoView = (View) findViewById(R.id.tv_info_discounts);
        ticketDatabase = new BDListaTicket(this.context);

        /**Toolbar*/
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        detailView = (TextView) findViewById(R.id.tv_detail);
        detailIcon = (ImageView) findViewById(R.id.iv_detail);
        configureToolbar();

        // Both keys are read once here and used later by executePayment's signatures.
        pinKey = preferences.getString("clave_pin", "");
        AppUtils.logMessage("######## CLAVE_PIN ON CREATE", "***");
        fingerprintPin = preferences.getString("clave_f_pin", "");
        AppUtils.logMessage("######## CLAVE_F_PIN ON CREATE", "***");

        // A deep link sets userIdle, so a timeout cancels instead of posting the reopen
        // notification. initFromExtras runs only when initFromDeepLink returns false.
        if (initFromDeepLink()) //Inicializar a partir de deep-link
        {
            userIdle = true;
            hasPaymentData = true;
        } else {
            hasPaymentData = false;
            if (!initFromExtras()) { //Inicializar a partir de Intent
                Log.e(logTag, "Error inesperado");
            }
        }
        // After an error screen nothing is shown. An http(s) link waits for the server, whose
        // callback calls showPaymentData itself.
        if (!hasError) {
            if (fromUrl) {
                loadPaymentData(urlData);
            } else {
                showPaymentData();
            }
        }

        // Sends an analytics screen view named after the activity title set above.
        Tracker tracker = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        String title = this.getTitle().toString();
        tracker.setScreenName(title);
        tracker.send(new HitBuilders.AppViewBuilder().build());

        // Fingerprint setup runs only when hasFastPin is true. initFingerprint rethrows its
        // failures as RuntimeException; they end here with a snackbar and leave fingerprintDialog
        // null, so payment falls back to mPIN.
        if (appManager.hasFastPin()) {
            AppUtils.logMessage("#### ", " La huella está definida....");
            try {
                initFingerprint();
            } catch (Throwable ex) {
                fingerprintReady = false;
                AppUtils.logMessage("Error inicializando huella: ", " " + ex.getMessage());
                AppUtils.logMessage("### ", " " + AppUtils.getAndroidVersionInfo());
                Snackbar.make(contentLayout, context.getString(R.string.unexpected_error_init_fingerprint), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Unregistering is guarded so that a failure there does not skip removing location updates or
     * calling super.onDestroy.
     */
    @Override
    public void onDestroy() {
        try {
            appManager.appHelper.unregister(context);
        } catch (Throwable ex) {
            AppUtils.logMessage("#### Error", " se produjo un error al des-registrar AceptarPago del bus de eventos");
        }
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    /**
     * Back never closes the screen directly; it always asks whether to reject the operation. The
     * toolbar home arrow takes the same path through onOptionsItemSelected.
     */
    @Override
    public void onBackPressed() {
        confirmCancelPayment();
    }

    /**
     * Handles returns from AceptarPagoWEB and LoginActivity. The switch cases are Activity result
     * codes, while resultState receives this class's own constants.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WEB_REQUEST_CODE) {
            switch (resultCode) {
                // A web payment the user cancelled cancels the whole operation. Other results from
                // the web screen leave this screen unchanged.
                case RESULT_CANCELED:
                    resultState = RESULT_CANCELLED;
                    cancelPayment(true);
                    break;
            }
        } else if (requestCode == LOGIN_REQUEST_CODE) {
            switch (resultCode) {
                // Leaving the login screen without logging in cancels the operation and closes
                // this screen.
                case RESULT_CANCELED:
                    cancelPayment(true);
                    break;
                case RESULT_OK:
                    /**
                     * El usuario rellenó el login correctamente
                     */
                    email = preferences.getString("email", "");
                    secretKey = preferences.getString("sk", "");
                    // Login updated email and sk in preferences, so they are reloaded above before
                    // showCards fetches or builds the cards. The timer only starts now because
                    // showPaymentData skipped it while the user was logged out.
                    accountMessageView.setVisibility(View.VISIBLE);
                    remainingTimeView.setVisibility(View.VISIBLE);
                    showCards();
                    startCountdown();
                    break;
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aceptar_pago, menu);
        return true;
    }

    /**
     * The home arrow goes through onBackPressed and so to the cancel confirmation; other items get
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            success = true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Listen to messages from the app event bus
     *
     * @param paramsHolder
     */
    @Subscribe
    public void onMessageReceived(final ParamsHolder paramsHolder) {
        AppUtils.logMessage("####AceptarPagoCompat", "onMessageReceived");
        // Dialogs built by this screen answer through the bus. width carries the type given to
        // PellavoDialogFragment.newInstance, and height the answer. Type 8 comes from the mPIN
        // reset prompt in onPinEntered, 12 from showDiscountConfirmation and 25 from the
        // fingerprint dialogs in onAuthenticationMessage. Only height 0 triggers an action, except
        // type 11, which branches on it.
        switch (paramsHolder.getWidth()) {
            // An answer of 0 cancels the payment in mPIN-reset mode, which ends in
            // SettingsActivity. Any failure closes only loadingDialog and shows a snackbar.
            case 8:
                if (paramsHolder.getHeight() == 0) {
                    try {
                        cancelPaymentForMpinReset();
                    } catch (Throwable t) {
                        closeProgressDialog();
                        AppUtils.logMessage("###Error al resetear el mPIN", t.getMessage());
                        Snackbar.make(contentLayout, context.getString(R.string.unable_reset_mpin), Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            // selectedDiscount is cleared first, so if the financial branch is taken, no idt_dto
            // is sent unless a discount is picked again.
            case 11:
                AppUtils.logMessage("############", " TYPE_APPLY_DISCOUNTS");
                selectedDiscount = null;
                if (paramsHolder.getHeight() == 0) {
                    showDiscountCards();
                } else {
                    showFinancialCards();
                }
                break;
            // Accepting the discount confirmation moves on to choosing the payment card.
            case 12:
                if (paramsHolder.getHeight() == 0) {
                    continueWithDiscount();
                }
                break;
            // Accepting any fingerprint error or notice falls back to the mPIN dialog.
            case 25:
                if (paramsHolder.getHeight() == 0) {
                    requestMpin();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Listens to messages from the authentication fragment
     *
     * @param authenticationEvent
     */
    @Subscribe
    public void onAuthenticationMessage(final AuthenticationEvent authenticationEvent) {
        // Handles the outcome of fingerprint authentication. A non-zero process result is treated
        // as a failure before the status is looked at.
        AppUtils.logMessage("####AceptarPagoCompat", "onAuthenticationMessage");
        try {
            AppUtils.logMessage("####Info Autenticación", " " + authenticationEvent.getAuthenticationInfo() + "");
            AppUtils.logMessage("####Info Status", " " + authenticationEvent.getStatus() + "");
            AppUtils.logMessage("####Info Process", " " + authenticationEvent.getProcessResult() + "");

            if (authenticationEvent.getProcessResult() != 0) {
                usingFingerprint = false;
                FragmentManager fragmentManager = getSupportFragmentManager();
                PellavoDialogFragment pellavoDialogFragment = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null, context.getString(R.string.fingerprint_authentication_unexpected_error), 25, null);
                pellavoDialogFragment.show(fragmentManager, "");
            } else {
                // Authentication process succeed
                switch (authenticationEvent.getStatus()) {
                    // Status 4 is the only case that sets usingFingerprint true. Because
                    // paymentDialog is already showing, executePayment only changes its message.
                    // After 2000 ms the payment runs with authStatus OK on whichever card is
                    // selected at that moment.
                    case 4:
                        AppUtils.logMessage("####Se inicia pago ", " por huella....");
                        usingFingerprint = true;
                        paymentDialog = ProgressDialog.show(context, getString(R.string.app_name), context.getString(R.string.starting_payment));
                        // El pago se lanza tras una breve espera
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                authStatus = "OK";
                                executePayment(selectedCard, false);
                            }
                        }, 2000L);
                        break;
                    // The user chose mPIN; the notice is sent as type 25, so accepting it opens
                    // the mPIN dialog.
                    case 1:
                        usingFingerprint = false;
                        FragmentManager fragmentManager2 = getSupportFragmentManager();
                        PellavoDialogFragment pellavoDialogFragment2 = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null, context.getString(R.string.mpin_authentication_selected), 25, null);
                        pellavoDialogFragment2.show(fragmentManager2, "");
                        break;
                    // Status 0 shows nothing and starts nothing. Statuses not listed here are
                    // ignored in the same way.
                    case 0:
                        usingFingerprint = false;
                        break;
                    // Statuses 2, 3 and 5 show different texts, but all answer as type 25, so
                    // accepting any of them leads to the mPIN dialog.
                    case 2:
                        usingFingerprint = false;
                        FragmentManager fragmentManager3 = getSupportFragmentManager();
                        PellavoDialogFragment pellavoDialogFragment3 = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null, context.getString(R.string.fingerprint_authentication_unexpected_error), 25, null);
                        pellavoDialogFragment3.show(fragmentManager3, "");
                        break;
                    case 3:
                        usingFingerprint = false;
                        FragmentManager fragmentManager4 = getSupportFragmentManager();
                        PellavoDialogFragment pellavoDialogFragment4 = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null, context.getString(R.string.unable_to_use_fingerprint_authentication), 25, null);
                        pellavoDialogFragment4.show(fragmentManager4, "");
                        break;
                    case 5:
                        usingFingerprint = false;
                        FragmentManager fragmentManager5 = getSupportFragmentManager();
                        PellavoDialogFragment pellavoDialogFragment5 = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null, context.getString(R.string.fingerprint_authentication_failed), 25, null);
                        pellavoDialogFragment5.show(fragmentManager5, "");
                        break;
                }
            }
        } catch (Throwable t) {
            // Any exception while handling the event resets usingFingerprint and shows the generic
            // fingerprint error, again as type 25.
            usingFingerprint = false;
            FragmentManager fragmentManager = getSupportFragmentManager();
            PellavoDialogFragment pellavoDialogFragment = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null, context.getString(R.string.fingerprint_authentication_unexpected_error), 25, null);
            pellavoDialogFragment.show(fragmentManager, "");
        }
    }

    /**
     * Answer from PinRequestDialog. It is first popped from the platform fragment manager that
     * requestMpin showed it on. Without network the answer is dropped after a toast. A result code
     * other than -1 or 1 is ignored.
     */
    @Override
    public void onPinEntered(String pin, int resultCode) {
        getFragmentManager().popBackStackImmediate();
        if (AppUtils.isNetworkAvailable(this)) {
            switch (resultCode) {
                case -1: {
                    // Code -1 with no PIN asks whether to cancel the operation and reset the mPIN;
                    // the answer returns as bus type 8.
                    if (pin == null) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        PellavoDialogFragment pellavoDialogFragment = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), context.getString(R.string.cancel), context.getString(R.string.cancel_pay_reset_mpin_message), 8, null);
                        pellavoDialogFragment.show(fragmentManager, "");
                    }
                    break;
                }
                case 1: {
                    if (pin != null) {
                        // The typed PIN is stored for the s2 signature, and the payment runs on
                        // the currently selected card.
                        enteredMpin = pin;
                        authStatus = "OK";
                        executePayment(selectedCard, false);
                    } else {
                        // Code 1 without a PIN only restores discountMode when the discount covers
                        // the whole amount, so the next continue shows the discount confirmation
                        // again.
                        if (discountApplied) {
                            discountMode = true;
                        }
                    }
                    break;
                }
            }
        } else {
            AppUtils.showNoInternetToOperateToast(this);
        }
    }

    /**
     * Builds cardList from appManager's cards filtered by cardsList, then rebuilds the payment
     * pager. For example, "12=a=b-34=c=d" keeps the cards with ids 12 and 34, in that order.
     */
    public void buildCardList() {
        // ArrayList.clone is shallow: the list is new, but the card objects are the same ones
        // appManager holds.
        ArrayList<GenericCardModel> clone = (ArrayList<GenericCardModel>) appManager.getGenericCards().clone();
        if (cardsList == null || cardsList.trim().equals("")) {
            cardList = new ArrayList<>();
        } else {
            try {
                String[] list = cardsList.split("-");
                if (list != null && list.length > 0) {
                    for (String s : list) {
                        String[] card = s.split("=");
                        // Only segments with exactly three "=" fields count, and only the first
                        // field is compared. "7=a=b-9=c" keeps card 7 only, and an id listed twice
                        // adds its card twice.
                        if (card != null && card.length == 3) {
                            for (GenericCardModel c : clone) {
                                if (c.getIdTarjeta().equals(card[0])) {
                                    cardList.add(c);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Any exception while filtering falls back to every card appManager holds.
                cardList = (ArrayList<GenericCardModel>) appManager.getGenericCards().clone();
            }
        }
        // Recreates the pager adapter over the new list and reselects selectedCardIndex.
        configureCardsData();
        if (cardsAdapter != null) {
            cardsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Parses discountCardsJson with Gson into discountCards and shows the discount info view when
     * there is at least one card. Null or empty text leaves the previous list. A Gson parse
     * exception propagates to the caller; parsePaymentData turns it into the invalid-user error.
     */
    public void parseDiscountCards() {
        if (discountCardsJson != null) {
            if (discountCardsJson.length() != 0) {
                AppUtils.logMessage("######parseTarjetasDTO", " " + discountCardsJson.length());
                com.google.gson.Gson gson = new com.google.gson.Gson();
                DiscountCard[] dtoCards = gson.fromJson(discountCardsJson, DiscountCard[].class);
                discountCards = new ArrayList<>(Arrays.asList(dtoCards));
                if (discountCards.size() > 0) {
                    discountInfoView.setVisibility(View.VISIBLE);
                } else {
                    discountInfoView.setVisibility(View.GONE);
                }
                for (DiscountCard dtoCard : discountCards) {
                    AppUtils.logMessage("#########", "######");
                    AppUtils.logMessage("###IDT", "" + dtoCard.getIdt());
                    AppUtils.logMessage("###SALDO", "" + dtoCard.getSaldo());
                    AppUtils.logMessage("###ALIAS", "" + dtoCard.getAlias());
                }
            }
        }
    }

    private boolean hasPaymentData; //Lleva datos para pagar?

    /**
     * @param data
     */
    private void requestPaymentData(String data) {
        // Asks the server for the operation behind an http(s) link. The "data" query value travels
        // as it came, in a request signed as "processPellaVo". Failures while filling the JSON
        // are ignored.
        loadingDialog = ProgressDialog.show(this, getString(R.string.payment), getString(R.string.loading_paymentdata), true, false);
        // u, t and d use the same keys as the pay request built in executePayment.
        JSONObject params = new JSONObject();
        try {
            params.put("u", email);
            params.put("t", terminalId);
            params.put("data", data);
            params.put("d", DateUtils.formatNow());
        } catch (Throwable t) {
        }
        // Device info is added to params before the signed wrapper is built from them.
        AppUtils.addDeviceInfo(params, context);
        JSONObject signedData = AppUtils.buildSignedRequest("processPellaVo", params, terminalId, context);
        sendPaymentDataRequest(signedData);
    }

    /**
     * @param data
     */
    private void sendPaymentDataRequest(JSONObject data) {
        // Posts the signed JSON as raw UTF-8 bytes through a Retrofit 1 adapter built for this
        // call, with 20 s connect and read timeouts. Retrofit 1 runs Callback methods on the
        // Android main thread, so the handlers touch views directly.
        final OkHttpClient okClient = new OkHttpClient();
        okClient.setReadTimeout(20L, TimeUnit.SECONDS);
        okClient.setConnectTimeout(20L, TimeUnit.SECONDS);
        try {
            TypedByteArray byteArray = new TypedByteArray("application/json", data.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_COMERCIO_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okClient))
                    .build();
            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createPaymentDataRequest(byteArray, new Callback<PaymentDataResponse>() {
                @Override
                public void success(PaymentDataResponse paymentDataResponse, Response response) {
                    onPaymentDataResponse(paymentDataResponse, response);
                }

                public void onPaymentDataResponse(PaymentDataResponse paymentDataResponse, Response response) {

                    if (paymentDataResponse != null) {
                        // Code 0 carries encrypted operation data in pdata. It is decrypted with
                        // sk as stored, then parsed as if it had come from a link, and shown
                        // unless parsing raised an error screen. A null decryption gives the
                        // not-valid screen.
                        if (paymentDataResponse.getEc() == 0) {
                            String pdata = paymentDataResponse.getPdata();
                            String decyptedPdata = CryptoUtils.decrypt(secretKey, pdata);
                            closeProgressDialog();
                            if (decyptedPdata != null) {
                                boolean processed = parsePaymentData(decyptedPdata);
                                if (processed) {
                                    if (!hasError) {
                                        showPaymentData();
                                    }
                                }
                            } else {
                                showError(ERROR_NOT_VALID);
                            }
                        } else if (paymentDataResponse.getEc() == 1) {
                            closeProgressDialog();
                        } else {
                            // Any other code shows its number and description. The dialog's accept
                            // button cancels the payment through cancelPayment(true).
                            closeProgressDialog();
                            showErrorDialog(context.getString(R.string.error), paymentDataResponse.getEc() + ": " + paymentDataResponse.getEd(), paymentDataResponse.getEc());
                        }
                    } else {
                        closeProgressDialog();
                        try {
                            showErrorDialog(context.getString(R.string.error), paymentDataResponse.getEc() + ": " + paymentDataResponse.getEd(), paymentDataResponse.getEc());
                        } catch (NullPointerException e) {
                            Log.e("EXCEPTION: ", "" + e.toString());
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    closeProgressDialog();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Error: \n" + error, Toast.LENGTH_LONG).show();
                    }
                    Toast.makeText(getApplicationContext(), "Error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            closeProgressDialog();
        }
    }

    /**
     * Asks the server for the user's cards with a signed request of type lt carrying only email
     * and time. The loading dialog is indeterminate and cannot be cancelled, so it stays until the
     * callback closes it.
     */
    void requestCardsList() {
        /**
         * Se pide al servidor la lista de tarjetas del usuario
         */
        loadingDialog = ProgressDialog.show(this, getString(R.string.cards), getString(R.string.loading_cards), true, false);

        JSONObject params = new JSONObject();
        try {
            params.put("u", email);
            params.put("d", DateUtils.formatNow());
        } catch (Throwable t) {
        }
        AppUtils.addDeviceInfo(params, context);
        JSONObject signedData = AppUtils.buildSignedRequest("lt", params, terminalId, context);

        AppUtils.logMessage("####### INTERNO: ", params.toString());
        AppUtils.logMessage("####### EXTERNO: ", signedData.toString());

        sendCardsListRequest(signedData);
    }

    /**
     * @param data
     */
    void sendCardsListRequest(JSONObject data) {
        // Same transport setup as sendPaymentDataRequest, aimed at the cards endpoint.
        final OkHttpClient okClient = new OkHttpClient();
        okClient.setReadTimeout(20L, TimeUnit.SECONDS);
        okClient.setConnectTimeout(20L, TimeUnit.SECONDS);
        try {
            TypedByteArray byteArray = new TypedByteArray("application/json", data.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okClient))
                    .build();
            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createLoadCardsListRequest(byteArray, new Callback<CardsListResponse>() {
                @Override
                public void success(CardsListResponse cardsListResponse, Response response) {
                    onCardsListResponse(cardsListResponse, response);
                }

                public void onCardsListResponse(CardsListResponse cardsListResponse, Response response) {
                    closeProgressDialog();
                    // Cards are only taken when r is "OK" and ec is 0; otherwise the description
                    // ed is shown in a toast and the pager is left as it was.
                    if (cardsListResponse.getR().equals("OK")) {
                        if (cardsListResponse.getEc() == 0) {
                            /**
                             * user tienes tarjetas
                             */
                            if (cardsListResponse.getTarjetas() != null) {
                                String tarjetas = cardsListResponse.getTarjetas();
                                /**guarda las tarjetas en memoria*/
                                allCards = parseCards(tarjetas); //parseo json tarjetas
                                if (allCards == null) {
                                    allCards = new ArrayList<>();
                                }
                                appManager.setGenericCards(allCards);
                                try {
                                    /**Actualización del número de tarjetas virtuales recibidas*/
                                    preferencesEditor = preferences.edit();
                                    preferencesEditor.putInt("num_cards_received", allCards.size());
                                } catch (NullPointerException e) {
                                }
                                // The response value a is handed to setDefaultCard.
                                // setLoading(false) marks the cache as ready, so a later showCards
                                // reuses it instead of asking the server.
                                appManager.setDefaultCard(cardsListResponse.getA());
                                appManager.setLoading(false);
                                buildCardList();
                                syncUserData();
                            } else {
                                Log.e("---", "No Cards");
                                allCards = new ArrayList<>();
                                appManager.setGenericCards(allCards);
                                /**Actualización del número de tarjetas virtuales recibidas*/
                                preferencesEditor = preferences.edit();
                                preferencesEditor.putInt("num_cards_received", allCards.size());
                                appManager.setLoading(false);
                                buildCardList();
                            }
                        } else {
                            /**Mensaje de error general con errorDescr**/
                            Toast.makeText(getApplicationContext(), cardsListResponse.getEd(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        /**Mensaje de error general con errorDescr**/
                        Toast.makeText(getApplicationContext(), cardsListResponse.getEd(), Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    closeProgressDialog();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Error: \n" + error, Toast.LENGTH_LONG).show();
                    }
                    Toast.makeText(getApplicationContext(), "Error: \n" + error, Toast.LENGTH_LONG).show();
                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            closeProgressDialog();
        }
    }

    /**
     * @param encryptedTarjetas
     * @return
     */
    private ArrayList<GenericCardModel> parseCards(String encryptedTarjetas) {
        // Decrypts the card list with the decoded sk and builds one GenericCardModel per JSON
        // element. It returns null on any failure, so a single malformed entry discards the whole
        // list.
        try {
            String key = CryptoUtils.decodeKey(secretKey);
            String tarjetasJson = CryptoUtils.decrypt(key, encryptedTarjetas);
            if (tarjetasJson != null) {
                JSONArray jsonarray = new JSONArray(tarjetasJson);
                if (jsonarray != null) {
                    ArrayList<GenericCardModel> cardsList = new ArrayList<GenericCardModel>();
                    int len = jsonarray.length();
                    for (int i = 0; i < len; i++) {
                        /**creas un objeto JSONObject para cada posición del array de cartas */
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        /**extraes los valores como harías normalmente */
                        int mon = 0;
                        // mon, saldoMon, divisaMon, type and subtype are optional, defaulting to
                        // 0, "", "", -1 and -1.
                        if (jsonobject.has("mon"))
                            mon = jsonobject.getInt("mon");
                        String saldoMon = "";
                        if (jsonobject.has("saldoMon"))
                            saldoMon = jsonobject.getString("saldoMon");
                        String divisaMon = "";
                        if (jsonobject.has("divisaMon"))
                            divisaMon = jsonobject.getString("divisaMon");
                        int type = -1;
                        if (jsonobject.has("type"))
                            type = jsonobject.getInt("type");
                        int subtype = -1;
                        if (jsonobject.has("subtype"))
                            subtype = jsonobject.getInt("subtype");
                        CardInfo card_front = null;
                        // The front and back images are nested objects that Gson maps onto
                        // CardInfo; a card without them keeps null.
                        if (jsonobject.has("frontCard")) {
                            JSONObject card_frontObject = jsonobject.getJSONObject("frontCard");
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            card_front = gson.fromJson(card_frontObject.toString(), CardInfo.class);
                        }
                        CardInfo card_back = null;
                        if (jsonobject.has("backCard")) {
                            JSONObject card_backObject = jsonobject.getJSONObject("backCard");
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            card_back = gson.fromJson(card_backObject.toString(), CardInfo.class);
                        }
                        boolean allow_delete = false;
                        if (jsonobject.has("allowDelete"))
                            allow_delete = jsonobject.getBoolean("allowDelete");
                        boolean default_card = false;
                        if (jsonobject.has("isDefault"))
                            default_card = jsonobject.getBoolean("isDefault");
                        // idTarjeta, alias, pan, cadM and cadA are required; if one is missing,
                        // getString throws JSONException and the method returns null.
                        GenericCardModel cardModel = new GenericCardModel(jsonobject.getString("idTarjeta"),
                                jsonobject.getString("alias"),
                                jsonobject.getString("pan"),
                                jsonobject.getString("cadM"),
                                jsonobject.getString("cadA"),
                                mon, saldoMon, divisaMon, type, subtype, card_front, card_back, allow_delete, default_card);
                        cardsList.add(cardModel);
                    }
                    return cardsList;
                }
            }
        } catch (AppException e) {
            Log.e("Exception", " " + e.getMessage());
        } catch (JSONException e) {
            Log.e("Exception", " " + e.getMessage());
        } catch (Throwable t) {
            Log.e("Exception", " " + t.getMessage());
        }
        // Reached after any exception or a null decryption; callers treat null as no cards.
        return null;
    }

    /**
     * Ejecuta el pago
     *
     * @param resetMpinMode
     */
    private void executePayment(GenericCardModel card, boolean resetMpinMode) {

        // authStatus must already be OK or KO; every caller sets it just before calling. The
        // existing progress dialog is reused when present, for example the one opened after a
        // fingerprint match.
        if (authStatus.equals("OK")) {
            if (paymentDialog == null) {
                paymentDialog = ProgressDialog.show(this.context, getString(R.string.app_name), this.context.getString(R.string.confirmando));
            } else {
                paymentDialog.setMessage(this.context.getString(R.string.confirmando));
            }
        } else {
            if (paymentDialog == null) {
                paymentDialog = ProgressDialog.show(this.context, getString(R.string.app_name), this.context.getString(R.string.cancelando));
            } else {
                paymentDialog.setMessage(this.context.getString(R.string.cancelando));
            }
        }
        AppUtils.logMessage("### CLAVE DE mPIN", "***");
        // A null card (cancel, or the NEW_CARD web flow) is sent with an empty idt.
        String cardId = "";
        if (card != null) {
            cardId = card.getIdTarjeta();
        }
        // Simulation skips the request entirely and records a success locally.
        if (!simulateMode) //En modo simulación no se contacta con el servidor
        {
            JSONObject params = new JSONObject();
            try {
                params.put("u", email);//email
                params.put("t", terminalId);//terminalid
                params.put("ido", operationId); //identificador de la operación
                params.put("idt", cardId);

                // idt_dto is sent only while a discount model is selected.
                if (selectedDiscount != null) {
                    params.put("idt_dto", selectedDiscount.getIdTarjeta());
                }

                // The same now string goes into d and into s1, so the request time and the
                // signature use the same timestamp.
                String now = DateUtils.formatNow();
                params.put("d", now);//fecha
                params.put("ua", authStatus); //Autenticación del usuario -> OK o KO
                // Only an accepted payment carries s1, s2 and UVM; a cancellation sends ua KO
                // without signatures.
                if (authStatus.equals("OK")) {
                    if (usingFingerprint) {
                        AppUtils.logMessage("###### AUTHENTICATION METHOD", " FINGERPRINT");
                        AppUtils.logMessage("###### MAIL", email);
                        AppUtils.logMessage("###### ID_OPERATION", operationId);
                        AppUtils.logMessage("###### CARD_ID", cardId);
                        AppUtils.logMessage("###### F_ACTUAL", now);
                        AppUtils.logMessage("###### CLAVE_PIN", "***");
                        // Fingerprint path: s1 signs the operation fields with clave_pin, and s2
                        // chains clave_pin, s1 and email with the stored clave_f_pin instead of a
                        // typed PIN.
                        String s1 = CryptoUtils.signWithPin(email, operationId, cardId, now, pinKey);
                        if (s1 == null) {
                            AppUtils.logMessage("###### S1", " -ES NULL-");
                        }else{
                            AppUtils.logMessage("###### S1", s1);
                        }
                        AppUtils.logMessage("###### FINGERPRINT", "***");
                        String s2 = CryptoUtils.signWithPin(pinKey, s1, email, fingerprintPin);
                        if (s2 == null) {
                            AppUtils.logMessage("###### S2", " -ES NULL-");
                        }else{
                            AppUtils.logMessage("###### S2", s2);
                        }
                        params.put("s1", s1);
                        params.put("s2", s2);
                        params.put("UVM", "fingerprint"); //user verification method
                    } else {
                        AppUtils.logMessage("###### AUTHENTICATION METHOD", " MPIN");
                        // mPIN path: the same s1, with s2 signed using the PIN typed in
                        // PinRequestDialog.
                        String s1 = CryptoUtils.signWithPin(email, operationId, cardId, now, pinKey);
                        String s2 = CryptoUtils.signWithPin(pinKey, s1, email, enteredMpin);
                        params.put("s1", s1);
                        params.put("s2", s2);
                        params.put("UVM", "mpin");
                    }
                }
            } catch (Throwable t) {
            }

            // Exceptions while filling params are swallowed above, so the request still goes out
            // with whatever fields were set before the failure.
            AppUtils.addDeviceInfo(params, context);
            JSONObject signedData = AppUtils.buildSignedRequest("pay", params, terminalId, context);

            AppUtils.logMessage("####### INTERNO: ", params.toString());
            AppUtils.logMessage("####### EXTERNO: ", signedData.toString());

            // KO requests go to the cancel endpoint, where resetMpinMode decides which screen
            // follows.
            if (authStatus.equals("OK")) {
                sendPayRequest(signedData, card);
            } else {
                sendCancelPayRequest(signedData, resetMpinMode);
            }
        } else {
            simulatePayment(card);
        }
    }

    /**
     * Runs when simulateMode is set: it waits 5 s on the calling thread, then records the ticket
     * as paid like a server success, using "Alias" for a card without one, and opens
     * ImprimirTicket.
     */
    private void simulatePayment(GenericCardModel card) {

        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            Log.e("Exception", " " + e.getMessage());
        }
        try {
            closePayProgressDialog();
            Toast.makeText(context, getString(R.string.pago_con_exito), Toast.LENGTH_LONG).show();
            ticket.setStatus("3"); //Se actualiza el ticket a pago correcto
            if (card.getAlias() == null) {
                card.setAlias("Alias");
            }
            ticket.setTarjeta(card.getAlias());
            ticketDatabase.actualizarTicket(ticket);
        } catch (final NullPointerException e) {
        }

        Intent intent = new Intent(context, ImprimirTicket.class);
        intent.putExtra("identificadorticket", ticket.getId());
        context.startActivity(intent);
        finish();
    }

    /**
     * @param data
     */
    private void sendPayRequest(JSONObject data, final GenericCardModel card) {
        // Same transport setup as the other requests, with Retrofit logging set to NONE for this
        // call.
        final OkHttpClient okClient = new OkHttpClient();
        okClient.setReadTimeout(20L, TimeUnit.SECONDS);
        okClient.setConnectTimeout(20L, TimeUnit.SECONDS);
        try {
            TypedByteArray byteArray = new TypedByteArray("application/json", data.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okClient))
                    .build();
            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createPayRequest(byteArray, new Callback<PayResponse>() {
                @Override
                public void success(PayResponse payResponse, Response response) {
                    onPayResponse(payResponse, response);
                }

                public void onPayResponse(PayResponse payResponse, Response response) {
                    if (payResponse != null) {
                        // Success: the ticket moves from status 1 to 3 with the card alias (empty
                        // for the web flow), then the receipt screen opens and this one finishes.
                        if (payResponse.getEc() == 0) {
                            closePayProgressDialog();
                            Toast.makeText(context, getString(R.string.pago_con_exito), Toast.LENGTH_LONG).show();
                            ticket.setStatus("3"); //Se actualiza el ticket a pago correcto
                            if (card != null) {
                                ticket.setTarjeta(card.getAlias());
                            } else {
                                ticket.setTarjeta("");
                            }
                            ticketDatabase.actualizarTicket(ticket);
                            Intent intent = new Intent(context, ImprimirTicket.class);
                            intent.putExtra("identificadorticket", ticket.getId());
                            context.startActivity(intent);
                            AceptarPagoCompat.this.finish();
                        } else if (payResponse.getEc() == 1) {
                            // Code 1 hands the payment to a web page. With no card (NEW_CARD),
                            // setLoading(true) makes the next showCards fetch the list from the
                            // server instead of reusing the cache.
                            if (card == null) {
                                appManager.setLoading(true);
                            }
                            String url = null;
                            if (AppUtils.isNetworkAvailable(AceptarPagoCompat.this)) {
                                closePayProgressDialog();
                                if (payResponse.getUrl() != null) {
                                    url = payResponse.getUrl();
                                    openPaymentWeb(url);
                                }
                            } else {
                                AppUtils.showNoInternetToOperateToast(AceptarPagoCompat.this);
                            }
                        } else if (payResponse.getEc() == 7777) { //error en las credenciales
                            closePayProgressDialog();
                            showErrorDialog(context.getString(R.string.pin_error), payResponse.getEd(), payResponse.getEc());
                        } else if (payResponse.getEc() == 7778) { //cuenta bloqueada
                            closePayProgressDialog();
                            showErrorDialog(context.getString(R.string.pin_lock), payResponse.getEd(), payResponse.getEc());
                        } else {
                            // Any other code shows code and description; accepting cancels the
                            // operation.
                            closePayProgressDialog();
                            showErrorDialog(context.getString(R.string.error), payResponse.getEc() + ": " + payResponse.getEd(), payResponse.getEc());
                        }

                    } else {
                        closePayProgressDialog();
                        try {
                            showErrorDialog(context.getString(R.string.error), payResponse.getEc() + ": " + payResponse.getEd(), payResponse.getEc());
                        } catch (NullPointerException ex) {
                            Log.e("Exception: ", "" + ex.toString());
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // The ticket keeps the status 1 it was created with in createTicket, and the
                    // screen stays open.
                    closePayProgressDialog();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    Toast.makeText(getApplicationContext(), "Error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            closeProgressDialog();
        }
    }

    /**
     * Sends the KO request. The server's answer is not inspected: every reply marks the ticket as
     * cancelled (status 1) before leaving the screen.
     */
    private void sendCancelPayRequest(JSONObject data, final boolean resetMpinMode) {
        final OkHttpClient okClient = new OkHttpClient();
        okClient.setReadTimeout(20L, TimeUnit.SECONDS);
        okClient.setConnectTimeout(20L, TimeUnit.SECONDS);
        try {
            TypedByteArray byteArray = new TypedByteArray("application/json", data.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okClient))
                    .build();
            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createPayCancelRequest(byteArray, new Callback<CancelPayResponse>() {
                @Override
                public void success(CancelPayResponse cancelPayResponse, Response response) {
                    onCancelPayResponse(cancelPayResponse, response);
                }

                public void onCancelPayResponse(CancelPayResponse cancelPayResponse, Response response) {
                    // A normal cancel finishes this screen and opens SearchOffersActivity.
                    if (!resetMpinMode) {
                        closePayProgressDialog();
                        ticket.setStatus("1"); //Se actualiza el ticket a pago cancelado
                        ticketDatabase.actualizarTicket(ticket);
                        AceptarPagoCompat.this.finish();
                        Intent intent = new Intent(context, SearchOffersActivity.class);
                        context.startActivity(intent);
                    } else {
                        if (paymentDialog != null && paymentDialog.isShowing()) {
                            paymentDialog.setMessage(getString(R.string.pago_cancelado));
                        }
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                closePayProgressDialog();
                                ticket.setStatus("1"); //Se actualiza el ticket a pago cancelado
                                ticketDatabase.actualizarTicket(ticket);
                                Intent intent = new Intent(context, SettingsActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("a", "reset_mpin");
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                                AceptarPagoCompat.this.finish();
                            }
                        }, 2000L);
                    }
                }

                @Override
                public void failure(final RetrofitError error) {
                    // A failed request is handled like a normal cancel even in reset mode: the
                    // ticket is marked 1 and SearchOffersActivity opens.
                    closePayProgressDialog(); //Se cierra el dialogo
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Hubo un error con la conexión: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    ticket.setStatus("1"); //Se actualiza el ticket a pago cancelado
                    ticketDatabase.actualizarTicket(ticket);
                    AceptarPagoCompat.this.finish();
                    Intent intent = new Intent(context, SearchOffersActivity.class);
                    context.startActivity(intent);
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            closeProgressDialog();
        }
    }

    /**
     * Configura la barra de herramientas
     */
    private void configureToolbar() {
        // The toolbar's own title is blanked so that only the custom toolbar_title view, with its
        // bold font, shows a title.
        toolbar.setTitle(""); //un string vacio
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.aceptar_pago);
        Typeface roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        mTitle.setTypeface(roboto);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        /**se habilita el boton de atras*/
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        /**Cambio de icono de atrás a blanco*/
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_arrow_back_black_48dp)).getBitmap();
        Drawable imagenAtras = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 100, 100, true));
        imagenAtras.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(imagenAtras);

        // The help text below the toolbar is replaced later by showDiscountCards and
        // showFinancialCards.
        String detail = getString(R.string.accept_payment_details);
        if (detail == null) {
            detailView.setVisibility(View.INVISIBLE);
            detailIcon.setVisibility(View.INVISIBLE);
        } else {
            detailView.setText(detail);
        }
    }

    /**
     * Muestra los datos de la operación y prepara los botones
     */
    private void showPaymentData() {

		/* Comercio */
        if (merchantName == null) {
            // Null operation fields are replaced by "" so that Ticket construction and later
            // string handling see text. operationType is only shown and stays null.
            merchantName = "";
            merchantView.setText("");
        } else {
            merchantView.setText(merchantName);
            // The account message is only switched to the payment-request text when a merchant
            // name is known.
            accountMessageView.setText(context.getString(R.string.payment_request));
        }

		/* ID de la operación */
        if (operationId == null) {
            operationIdView.setText("");
            operationId = "";
        } else {
            operationIdView.setText(operationId);
        }

		/* Fecha */
        if (operationDate == null) {
            operationDate = "";
            dateView.setText("");
        } else {
            dateView.setText(DateUtils.normalizeDate(operationDate));
        }

		/* Importe */
        if (amount != null && currency != null) {
            // The amount is shown only when both amount and currency are present; if either is
            // missing, both become "".
            amountView.setText(amount + " " + CurrencySymbols.currencySymbol(currency));
        } else {
            amount = "";
            currency = "";
            amountView.setText("");
        }

		/*Tipo de operación */
        if (operationType == null) {
            operationTypeView.setText("");
        } else {
            operationTypeView.setText(operationType);
        }

		/* Observaciones */
        if (observations == null) {
            observationsView.setText("");
            observations = "";
        } else {
            observationsView.setText(observations);
        }

		/* Cancelar ... */
        cancelButton = (Button) findViewById(R.id.cancelarpago);
        // Sets RESULT_CANCELLED before asking for confirmation.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                resultState = RESULT_CANCELLED;
                confirmCancelPayment();
            }
        });
		/* Aceptar ... */
        acceptButton = (Button) findViewById(R.id.aceptarpago);
        acceptButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Sets RESULT_ACCEPTED; both buttons are hidden so the user moves on to card
                // selection.
                resultState = RESULT_ACCEPTED;
                if (AppUtils.isNetworkAvailable(AceptarPagoCompat.this)) {
                    acceptButton.setVisibility(View.INVISIBLE);
                    cancelButton.setVisibility(View.INVISIBLE);
                    // Without discount cards, the payment cards appear directly. Otherwise
                    // configureDiscounts shows the discount spinner and then the payment cards as
                    // well.
                    if (discountCards == null || discountCards.size() == 0) {
                        showFinancialCards();
                    } else {
                        configureDiscounts();
                    }
                } else {
                    AppUtils.showNoInternetToast(AceptarPagoCompat.this);
                }
            }
        });

        continueButton = (Button) findViewById(R.id.button_continuar);
        // The continue button and a single tap on the pager both go through onContinue.
        continueButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onContinue();
            }
        });
		/* Seleccién del método de pago */
        newCardModel = new GenericCardModel("", "", "NEW_CARD", "", "", 0, "", "", -1, -1, new CardInfo(), new CardInfo(), false, false);
        // Logged-in users get cards and the countdown at once. Others see a dialog that leads to
        // LoginActivity, and onActivityResult starts the cards and countdown after login.
        if (appManager.getSessionManager().isLoggedIn()) {
            accountMessageView.setVisibility(View.VISIBLE);
            remainingTimeView.setVisibility(View.VISIBLE);
            showCards();
            startCountdown();
            accountLayout.setVisibility(View.INVISIBLE);
        } else {
            showLoginRequiredDialog(getString(R.string.peticion_pago_recibida_sin_login_title), getString(R.string.peticion_pago_recibida_sin_login_message));
        }
        // Taps accept automatically once the data is shown, so the user lands on the card
        // selection. With no network it only shows a toast. It runs whether or not the login
        // dialog is shown. The state goes back to pending so the countdown still applies.
        acceptButton.performClick();
        resultState = RESULT_PENDING;
    }

    /**
     * Obtiene la geoposición
     */
    private void checkLocation() {
        // Either coordinate being exactly 0 counts as no fix. For example, latitude 40.4 with
        // longitude 0 still triggers the last-known lookup.
        if (latitude == 0 || longitude == 0) {
            updateLastKnownLocation();
        }
    }

    /**
     * Shows the mPIN dialog on the platform fragment manager; onPinEntered pops it from there and
     * receives the answer.
     */
    private void requestMpin() {
        PinRequestDialog pinRequestDialog = PinRequestDialog.newInstance(1, getResources().getString(R.string.input_mpin), true);
        pinRequestDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Cancela el pago. Sin conexión marca el ticket como cancelado y,
     * si se indica, cierra la actividad
     *
     * @param remove
     */
    public void cancelPayment(boolean remove) {
        // Stores a new cancelled ticket (status 1) before anything else, so a record exists even
        // offline. With network, the KO request runs through executePayment and
        // sendCancelPayRequest, which finishes the screen whatever remove says.
        resultState = RESULT_CANCELLED;
        // A new ticket is always created here, even if createTicket already stored one for this
        // attempt.
        ticket = new Ticket(new String(getString(R.string.op_cancelada)), amount, operationDate, merchantName, "1", currency, latitude, longitude, observations);
        long id = ticketDatabase.almacenarBBDD(ticket);
        ticket.setId(id);
        ((ApplicationManager) context.getApplicationContext()).setLastSyncTime(id);
        if (AppUtils.isNetworkAvailable(this)) {
            if (latitude == 0 || longitude == 0) {
                updateLastKnownLocation();
            }
            // KO with a null card sends the cancel request without idt or signatures.
            authStatus = "KO";
            executePayment((GenericCardModel) null, false);
        } else {
            // Offline, the ticket is saved again with status 1, and the screen closes only when
            // remove is true; every call in this class passes true.
            AppUtils.showNoInternetToast(this);
            ticket.setStatus("1");
            ticketDatabase.actualizarTicket(ticket); //Se actualiza el estado del ticket
            if (remove) {
                finish();
            }
        }
    }

    /**
     * Asks each enabled provider for its last known fix, starting from the end of the list. For
     * example, with providers [A, B], B is asked first and A only if B has none. Without any fix,
     * the coordinates stay as they were.
     */
    private void updateLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true); //recoge todos los proveedores de localización
        Location mejorLocalizacion = null;
        for (int i = providers.size() - 1; i >= 0; i--) {
            mejorLocalizacion = locationManager.getLastKnownLocation(providers.get(i));
            if (mejorLocalizacion != null)
                break;
        }
        if (mejorLocalizacion != null) {
            latitude = mejorLocalizacion.getLatitude();
            longitude = mejorLocalizacion.getLongitude();
        }
    }

    /**
     * Pide confirmación para rechazar la operación
     */
    public void confirmCancelPayment() {
        // Yes cancels and closes the operation; No leaves the screen as it is.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.quiere_rechazar_op)); //el mensaje de confirmación
        builder.setIcon(R.drawable.infoicon);
        builder.setPositiveButton(getString(R.string.action_accept), new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                cancelPayment(true);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                /* se sale del AlertDialog y regresa a la ventana*/
            }
        });

        AlertDialog alertDialog = builder.show();
    }

    /**
     * Muestra un mensaje comunicando algún tipo de error al usuario
     *
     * @param title
     * @param message
     * @param errorCode
     */
    public void showErrorDialog(String title, String message, int errorCode) {
        // For code 7777 the dialog offers a retry, whose accept button reopens the mPIN dialog.
        // Its cancel button marks the ticket with status 2 and then asks for confirmation to
        // cancel. For any other code, accept cancels the operation.
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(title);
        dialogBuilder.setIcon(R.drawable.infoicon);
        if (errorCode == 7777) {
            /**ERROR_LOGIN_CREDENTIALS*/
            dialogBuilder.setMessage(message + " \n " + getString(R.string.pin_error_try_again));
            dialogBuilder.setPositiveButton(context.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestMpin();
                }
            });
            dialogBuilder.setNegativeButton(context.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The ticket is saved with status 2 before confirmCancelPayment; confirming
                    // there stores a further ticket with status 1.
                    ticket.setStatus("2");
                    ticketDatabase.actualizarTicket(ticket);
                    confirmCancelPayment();
                }
            });
        } else {
            dialogBuilder.setMessage(message);
            dialogBuilder.setPositiveButton(context.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelPayment(true);
                }
            });
        }
        // The dialog keeps AlertDialog's default cancelable setting, so dismissing it with back
        // runs neither button and leaves the screen as it is.
        AlertDialog alertDialog = dialogBuilder.show();
    }

    /**
     * Only dismisses loadingDialog; the field is not cleared, because each load creates a new
     * dialog.
     */
    private void closeProgressDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (final Throwable t) {
            Log.e("*** AceptarPago, Error", "closeProgressDialog: " + t.getMessage());
        }
    }

    /**
     * Clears paymentDialog after dismissing it so the next executePayment opens a fresh one
     * instead of changing a dismissed one.
     */
    private void closePayProgressDialog() {
        try {
            if (paymentDialog != null && paymentDialog.isShowing()) {
                paymentDialog.dismiss();
                paymentDialog = null;
            }
        } catch (final Throwable t) {
            Log.e("*** AceptarPago, Error", "closePayProgressDialog: " + t.getMessage());
        }
    }

    public void syncUserData() {
    }

    /**
     * The result comes back to onActivityResult under WEB_REQUEST_CODE; only a cancelled result
     * acts there.
     */
    private void openPaymentWeb(final String url) {
        Intent intent = new Intent(context, AceptarPagoWEB.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        startActivityForResult(intent, WEB_REQUEST_CODE);
    }

    /**
     * Method that shows a user message and configures the activity to relaunch the
     * login screen if needed
     *
     * @param title
     * @param message
     */
    public void showLoginRequiredDialog(String title, String message) {
        // Accepting opens LoginActivity for a result, prefilled with the payer's email when known.
        // Declining, or dismissing the dialog with back, cancels the operation.
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setIcon(R.drawable.infoicon);
        dialogBuilder.setPositiveButton(context.getString(R.string.action_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, LoginActivity.class);
                Bundle bundle = new Bundle();
                if (payerUser != null) {
                    bundle.putString("email", payerUser);
                }
                intent.putExtras(bundle);
                startActivityForResult(intent, LOGIN_REQUEST_CODE);
            }
        });
        dialogBuilder.setNegativeButton(context.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelPayment(true);
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelPayment(true);
            }
        });
        AlertDialog alertDialog = dialogBuilder.show();
    }

    /**
     * Starts a five-minute timer that updates remainingTimeView every second. Each call creates a
     * new timer, and nothing here cancels it.
     */
    private void startCountdown() {
        new CountDownTimer(300000L, 1000) { //cuenta atrás de 5 minutos, un tick por segundo

            public void onTick(long millisUntilFinished) {
                /**1 segundo en milisegundos*/
                long timeLeft = millisUntilFinished / 1000;
                // The checks run in order, so the last true one sets the colour. At 25 s, the 50,
                // 40 and 30 checks pass and 20 fails, leaving amarillo. Above 50 s the colour set
                // in onCreate stays.
                if (timeLeft <= 50) {
                    remainingTimeView.setTextColor(context.getResources().getColor(R.color.verde2));
                }
                if (timeLeft <= 40) {
                    remainingTimeView.setTextColor(context.getResources().getColor(R.color.turquesa));
                }
                if (timeLeft <= 30) {
                    remainingTimeView.setTextColor(context.getResources().getColor(R.color.amarillo));
                }
                if (timeLeft <= 20) {
                    remainingTimeView.setTextColor(context.getResources().getColor(R.color.naranja));
                }
                if (timeLeft <= 10) {
                    remainingTimeView.setTextColor(context.getResources().getColor(R.color.rojo_2));
                }
                remainingTimeView.setText(timeLeft + "");
            }

            // Acts only while resultState is still RESULT_PENDING; starting the payment or
            // cancelling moves it away from that value. The first timeout posts a notification
            // that reopens this screen with USER_IDLE, then closes the screen without storing a
            // ticket. When the screen was already reopened that way, or came from a link, the
            // timeout cancels the payment instead.
            public void onFinish() {
                // Leaving the pending state is what disarms the timeout; startPayment and the
                // cancel paths change resultState.
                if (resultState == RESULT_PENDING) {
                    /**If the operation result is PENDING*/
                    remainingTimeView.setText("--");
                    resultState = RESULT_TIMEOUT;
                    if (!userIdle) {
                        notifyUserIdle(); //se manda una notificación
                        AceptarPagoCompat.this.finish();
                    } else {
                        cancelPayment(true);
                    }
                }
            }
        }.start();
    }

    /**
     * GestureDetector calls onSingleTapConfirmed only when no second tap follows, so a double tap
     * on the pager does not continue.
     */
    class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onContinue();
            return true;
        }
    }

    /**
     * Only reached when userIdle is false, so the screen came through initFromExtras, and extras
     * is the bundle that started it. The notification therefore reopens it with the same operation
     * plus the USER_IDLE marker.
     */
    private void notifyUserIdle() {
        extras.putString("USER_IDLE", "USER_IDLE");
        showPaymentNotification(extras, merchantName);
    }

    /**
     * @param extras
     * @param title
     */
    public void showPaymentNotification(Bundle extras, String title) {
        // The notification reopens this activity with the given extras. REORDER_TO_FRONT brings an
        // existing instance forward, and the ONE_SHOT pending intent can be used only once.
        NotificationManager mNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String returnText = new String(getString(R.string.pulse_peticion_pago_recibida));
        String ticker = getString(R.string.op_recibida);

        Intent notificationIntent = new Intent(context, com.pellavo.paythunderexpress.AceptarPagoCompat.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        notificationIntent.putExtras(extras);
        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        Notification n = new NotificationCompat.Builder(context)
                .setContentIntent(launchIntent)
                .setSmallIcon(R.drawable.pt_notification)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(returnText)
                .build();

        n.ledARGB = 0xff00ff00;
        n.ledOnMS = 300;
        n.ledOffMS = 1000;
        // Assigning flags replaces whatever the builder set; auto cancel is then added, so tapping
        // removes the notification.
        n.flags = Notification.FLAG_SHOW_LIGHTS;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // Each call uses a new id from getNotificationId.
        mNotificationMgr.notify(getNotificationId(), n);
    }

    /**
     * @return identificador de la notificación
     */
    public int getNotificationId() {
        // Parses the string from AppUtils.getShortTimestamp as an int; a string that is not a
        // decimal int within int range makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(AppUtils.getShortTimestamp());
    }

    private void createTicket() {
        // The ticket starts with the cancelled label and status 1, and only a confirmed payment
        // moves it to 3, so an attempt that never completes stays recorded as cancelled.
        ticket = new Ticket(new String(getString(R.string.op_cancelada)), amount, operationDate, merchantName, "1", currency, latitude, longitude, observations);
        long id = ticketDatabase.almacenarBBDD(ticket);
        ticket.setId(id);
        appManager = (ApplicationManager) getApplicationContext();
        // The new row id is passed to setLastSyncTime, as cancelPayment does.
        appManager.setLastSyncTime(id);
    }

    /**
     * Continúa tras aceptar el descuento seleccionado
     */
    private void continueWithDiscount() {
        // Needs network and a selected discount model; otherwise it shows a toast or does nothing.
        // A discount that covers the whole amount skips rebuilding the payment pager.
        if (AppUtils.isNetworkAvailable(this)) {
            if (selectedDiscount != null) {
                if (!discountApplied) {
                    configureCardsData();
                }
                showFinancialCards();//selección del método de pago
            }
        } else {
            AppUtils.showNoInternetToOperateToast(this);
        }
    }

    private void startPayment() {
        // Requires network and a selected card. resultState becomes accepted so the countdown no
        // longer acts, and a ticket is stored before authentication starts.
        if (AppUtils.isNetworkAvailable(this)) {
            if (selectedCard != null) {
                resultState = RESULT_ACCEPTED;
				/* Obtiene la geoposicion */
                checkLocation();
				/* Genera un ticket y le asigna el estado y la fecha */
                createTicket();
                payWithSelectedCard();
            }
        } else {
            AppUtils.showNoInternetToOperateToast(this);
        }
    }

    /**
     * Paga con la tarjeta seleccionada; si no es una tarjeta nueva pide antes la autenticación
     */
    private void payWithSelectedCard() {
        if (selectedCard != null) {
            // A NEW_CARD model pays without authentication; the server is then expected to answer
            // with code 1 and a web page.
            if (selectedCard.getPan().contentEquals("NEW_CARD")) {
                if (AppUtils.isNetworkAvailable(this)) {
                    authStatus = "OK";
                    executePayment((GenericCardModel) null, false);
                } else {
                    AppUtils.showNoInternetToOperateToast(this);
                }
            } else {
                authenticateUser();
            }
        }
    }

    private void authenticateUser() {
        // Falls back to mPIN when there is no fast PIN or when AppUtils.getFingerprintStatus
        // returns less than 1. The -1 case differs only in its log line. A status of 1 or more
        // opens the fingerprint dialog.
        if (!appManager.hasFastPin()) {
            AppUtils.logMessage("####", " La huella NO está definida...");
            AppUtils.logMessage("####", " Autenticación por mPIN...");
            requestMpin();
        } else {
            if (AppUtils.getFingerprintStatus(context) == -1) {
                AppUtils.logMessage("####", " El dispositivo no soporta huella...");
                requestMpin();
            } else if (AppUtils.getFingerprintStatus(context) < 1) {
                AppUtils.logMessage("####", " La huella SÍ está definida pero el dispositivo no la soporta o no está activada...");
                requestMpin();
            } else {
                AppUtils.logMessage("####", " La huella SÍ está definida...");
                AppUtils.logMessage("####", " Autenticación por huella...");
                showFingerprintDialog();
            }
        }
    }

    private void showFingerprintDialog() {
        // fingerprintDialog is null unless initFingerprintCipher succeeded, so in that case the
        // mPIN dialog is used instead.
        if (fingerprintDialog == null) {
            requestMpin();
            return;
        }
        fingerprintDialog.show(getFragmentManager(), "myFragment");
    }

    /**
     * Método que activa el servicio de vibracion y el de sonido al cargar la nueva operacion.
     */
    private void playAlert() {
        // Vibrates for 2000 ms and plays the default notification sound on the notification
        // stream. The player releases itself on completion; the failures caught below are only
        // logged.
        Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); //se obtienen los datos de la alerta

        MediaPlayer mp = new MediaPlayer();

        try {
            mVibrator.vibrate(2000);
            mp.setDataSource(context, alert);
            mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mp.prepare();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
        } catch (IllegalArgumentException e) {
            Log.e("Exception", " " + e.getMessage());
        } catch (SecurityException e) {
            Log.e("Exception", " " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e("Exception", " " + e.getMessage());
        } catch (IOException e) {
            Log.e("Exception", " " + e.getMessage());
        }

    }

    /**
     * @param view
     */
    public void exit(View view) {
        finish();
    }

    /**
     * Inicializa la operación a partir del parámetro "m" o de un enlace
     *
     * @return
     */
    private boolean initFromDeepLink() {
        // Returns true when the intent supplied operation data or a link to fetch it, and also
        // when a custom-scheme link had no m, after showing the error. Returning false makes
        // onCreate try initFromExtras.
        boolean success = false;
        if (getIntent() != null) {
            Uri data = getIntent().getData();

            Bundle extras = getIntent().getExtras();
            // An m extra takes priority over the intent's data URI. If decodeParam yields null,
            // parsePaymentData returns false and onCreate falls back to the extras.
            if (extras != null && extras.getString("m") != null) {
                String mParamsVersionParameter = extras.getString("m");
                if (mParamsVersionParameter != null) {
                    String decodedData = CryptoUtils.decodeParam(mParamsVersionParameter);
                    success = parsePaymentData(decodedData);
                }
            } else {
                if (data != null) {
                    String scheme = data.getScheme();
                    if (scheme != null) {
                        // For the custom scheme, the encoded m query value is decoded and parsed
                        // the same way as the extra.
                        if (scheme.equals("pellavo")) {// if the scheme is pellavo:// follow this path
                            String mParamsVersionParameter = data.getQueryParameter("m");
                            if (mParamsVersionParameter != null) {
                                String decodedData = CryptoUtils.decodeParam(mParamsVersionParameter);
                                success = parsePaymentData(decodedData);
                            } else {
                                // A custom-scheme link without m shows the not-valid screen but
                                // still returns true, so the extras are not tried.
                                hasError = true;
                                showError(ERROR_NOT_VALID);
                                success = true;
                            }
                        } else if (scheme.equals("http")
                                || scheme.equals("https")) { //URL with internal params
                            // For http(s) links, only the data value is kept here; onCreate sends
                            // it to the server through loadPaymentData.
                            urlData = data.getQueryParameter("data");
                            fromUrl = true;
                            success = true;
                        } else {
                            //scheme is incorrect
                            Log.e("####scheme", "INCORRRECTO");
                        }
                    } else {
                        // A URI without a scheme, a null URI or an unknown scheme returns false.
                        Log.e("####scheme", "NULL");
                    }
                } else {
                    Log.e("####data", "NULL");
                }
            }
        }
        return success;
    }

    /**
     * Vamos a tratar los datos de un pago en crudo recuperado de un enlace
     *
     * @param deepLinkData
     * @return
     */
    private boolean parsePaymentData(String deepLinkData) {
        // Reads the operation from the JSON carried by a link or returned by processPellaVo. It
        // returns false only for null input. Malformed JSON, absent keys or mpinrequired still
        // return true after showing the error screen and setting hasError, so onCreate does not
        // fall back to the intent extras.
        boolean success = true;
        AppUtils.logMessage("###SCHEMA_DATA", deepLinkData);
        if (deepLinkData != null) {
            JSONObject reducedDataObject = null;
            try {
                reducedDataObject = new JSONObject(deepLinkData);
            } catch (Throwable t) {
                Log.e(logTag, t.getMessage());
                hasError = true;
                showError(ERROR_NOT_VALID);
                return success;
            }
            if (reducedDataObject != null) {
                try {
                    /**Datos de operación a realizar*/
                    operationType = reducedDataObject.getString("to");
                    // u names the payer; when it is absent, the logged-in email is assumed.
                    if (reducedDataObject.has("u")) {
                        payerUser = reducedDataObject.getString("u");
                    } else {
                        payerUser = email;
                    }
                    // ido is read as an int and turned back into text, so 4512 becomes "4512". A
                    // value getInt cannot convert throws and ends in the invalid-user screen.
                    operationId = String.valueOf(reducedDataObject.getInt("ido"));
                    // fec, imp, com, mo and obs are required; a missing key throws JSONException,
                    // caught below.
                    operationDate = reducedDataObject.getString("fec");
                    amount = reducedDataObject.getString("imp");
                    merchantName = reducedDataObject.getString("com");
                    currency = reducedDataObject.getString("mo");
                    observations = reducedDataObject.getString("obs");

                    // mpinrequired is optional and defaults to false.
                    if (reducedDataObject.has("mpinrequired")) {
                        mpinRequired = reducedDataObject.getBoolean("mpinrequired");
                    } else {
                        mpinRequired = false;
                    }

                    // When mpinrequired is true, the card keys are not read and the mPIN-required
                    // screen is shown.
                    if (mpinRequired) {
                        hasError = true;
                        showError(ERROR_MPIN_REQUEST);
                    } else {
                        // Without tar, cardsList is set to the email. buildCardList only matches
                        // segments with three "=" fields, so a value without them yields no cards.
                        if (reducedDataObject.has("tar")) {
                            cardsList = reducedDataObject.getString("tar");
                        } else {
                            cardsList = email;
                        }
                        // tarDto may hold any JSON value; its text form is stored and parsed as an
                        // array of DiscountCard.
                        if (reducedDataObject.has("tarDto")) {
                            discountCardsJson = reducedDataObject.get("tarDto").toString();
                        }

                        if (discountCardsJson != null) {
                            parseDiscountCards();
                        }
                    }
                } catch (Throwable t) {
                    // Any failure above, including a parse error in parseDiscountCards, ends on
                    // the invalid-user screen; fields read before the failure keep their values.
                    hasError = true;
                    showError(ERROR_INVALID_USER);
                }
            } else {
                hasError = true;
                showError(ERROR_NOT_VALID);
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * @param codError
     */
    private void showError(final int codError) {
        // Replaces the whole layout, so views looked up in onCreate are detached from then on.
        // That is why callers also set hasError.
        setContentView(R.layout.error_view);
        setTitle(context.getString(R.string.ups));
        TextView msg = (TextView) findViewById(R.id.tv_message);
        switch (codError) {
            case ERROR_NO_PARAMS:
                msg.setText(context.getString(R.string.no_params_for_payment_message));
                break;
            case ERROR_NUM_PARAMS:
                msg.setText(context.getString(R.string.num_params_for_payment_message));
                break;
            case ERROR_NOT_VALID:
                msg.setText(context.getString(R.string.not_valid_for_payment_message));
                break;
            case ERROR_INVALID_USER:
                msg.setText(context.getString(R.string.invalid_user_for_payment_message));
                break;
            case ERROR_MPIN_REQUEST:
                msg.setText(context.getString(R.string.mpinrequest));
                break;
        }
    }

    /**
     * @return
     */
    private boolean initFromExtras() {
        // Reads the operation from the intent extras. It returns false only when there are no
        // extras; missing keys leave their fields null, which showPaymentData then blanks.
        boolean success = true;
        this.extras = getIntent().getExtras();
        if (extras != null) {
            currency = extras.getString("divisa");
            merchantName = extras.getString("comercio");
            operationId = extras.getString("idoperacion");
            operationDate = extras.getString("fecha");
            amount = extras.getString("importe");
            operationType = extras.getString("tipooperacion");
            cardsList = extras.getString("listatarjetas");
            discountCardsJson = extras.getString("listatarjetas_dto");
            cccList = extras.getString("listaccc");
            // operationRef is read from the same idoperacion key as operationId.
            operationRef = extras.getString("idoperacion");
            observations = extras.getString("observaciones");
            payerUser = extras.getString("u");
            // The USER_IDLE marker is added by notifyUserIdle. When the screen is reopened from
            // that notification, it does not play the alert again and a second timeout cancels the
            // payment.
            String idlePhase = extras.getString("USER_IDLE");
            if (idlePhase != null && idlePhase.equals("USER_IDLE")) {
                userIdle = true;
            }
            if (!userIdle) {
                playAlert();
            }
            String simulate = extras.getString("SIMULATE");
            // SIMULATE is honoured only on debuggable builds and only with the exact value "FOR
            // TESTING".
            boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (simulate != null && debuggable) {
                if (simulate.equals("FOR TESTING")) {
                    simulateMode = true;
                }
            }
            if (discountCardsJson != null) {
                parseDiscountCards();
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Muestra las tarjetas disponibles. Si están cargadas en memoria se usan;
     * si no, se piden al servidor
     */
    private void showCards() {
        // Cached cards are reused when loaded and not flagged for reload. Otherwise they are
        // fetched if there is network; if not, only a toast is shown and the pager stays empty.
        if (!appManager.isLoading() && appManager.getGenericCards() != null) {
            buildCardList();
        } else if (AppUtils.isNetworkAvailable(this)) {
            requestCardsList();
        } else {
            AppUtils.showToast(this, getString(R.string.no_internet_to_get_cards_list));
        }
    }

    /**
     * Muestra las tarjetas de descuento
     */
    public void showDiscountCards() {
        // Switches the card area to discount selection. Setting discountMode makes onContinue and
        // pager taps show the discount confirmation instead of paying.
        accountLayout.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);
        cardsLayout.setVisibility(View.VISIBLE);
        discountLayout.setVisibility(View.VISIBLE);
        totalLayout.setVisibility(View.VISIBLE);
        continueButton.setText(getString(R.string.action_apply_discount));
        if (discountCards.size() > 0) {
            detailView.setText(getString(R.string.select_many_card_discount_help));
        } else {
            detailView.setText(getString(R.string.select_one_card_discount_help));
        }
        discountMode = true;
        try {
            // configureDtoCardsData replaces the pager adapter with the discount models; a failure
            // there is only logged.
            configureDtoCardsData();
            if (cardsAdapter != null) {
                cardsAdapter.notifyDataSetChanged();
            }
        } catch (Throwable t) {
            Log.e(logTag, t.getMessage());
        }
    }

    /**
     * Muestra las tarjetas para pagar
     */
    public void showFinancialCards() {

        // Clearing discountMode makes onContinue start the payment. The star is only shown here,
        // never hidden; selectCard hides it.
        discountMode = false;
        accountLayout.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);
        cardsLayout.setVisibility(View.VISIBLE);

        continueButton.setText(getString(R.string.accept));
        detailView.setText(getString(R.string.select_financial_card_help));

        // The star appears when the card at selectedCardIndex is the default card and the cards
        // are visible. Any exception, such as favoriteIcon still being null before
        // configureCardsData, is only logged.
        try {
            if (cardList != null) {
                if (cardList.size() > selectedCardIndex) {
                    if (cardList.get(selectedCardIndex) != null) {
                        if (cardList.get(selectedCardIndex).getIdTarjeta() != null) {
                            if (appManager.getDefaultCardId() != null) {
                                if (cardList.get(selectedCardIndex).getIdTarjeta().contentEquals(appManager.getDefaultCardId())) {
                                    if (cardsLayout.getVisibility() == View.VISIBLE) {
                                        favoriteIcon.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(logTag, t.getMessage());
        }
    }

    /**
     * Turns each DiscountCard into a GenericCardModel for the pager and spinner. Any exception
     * discards all of them and returns an empty list.
     */
    public ArrayList<GenericCardModel> buildDiscountCardModels() {
        ArrayList<GenericCardModel> dtoGenericCardModels;
        try {
            dtoGenericCardModels = new ArrayList<>();
            for (DiscountCard dto : discountCards) {
                String mes = "";
                String anho = "";
                // cad is split on "/" into month and year, so "07/27" gives "07" and "27"; any
                // other shape leaves both empty.
                if (dto.getCad() != null) {
                    if (dto.getCad().contains("/")) {
                        String[] n = dto.getCad().split("/");
                        if (n.length == 2) {
                            mes = n[0];
                            anho = n[1];
                        }
                    }
                }


                CardInfo fc = new CardInfo();
                fc.setImg(dto.getImg());
                // A positive balance is formatted by AppUtils.formatCurrency with EUR; zero or a
                // negative balance shows "0,00". updateDiscountAmounts later parses this text
                // back.
                String saldo = "0,00";
                if (dto.getSaldo() > 0) {
                    saldo = AppUtils.formatCurrency(dto.getSaldo(), "EUR");
                }
                AppUtils.logMessage("###Saldo", " " + saldo);
                // Discount models get mon 1, currency EUR, type 3 and subtype 0, with the card
                // image on the front and an empty back.
                GenericCardModel card = new GenericCardModel(String.valueOf(dto.getIdt()), dto.getAlias(),
                        "", mes, anho, 1, saldo, "EUR",
                        3, 0, fc, new CardInfo(), false, false);
                dtoGenericCardModels.add(card);
            }
        } catch (Throwable t) {
            Log.e("Error", " " + t.getMessage());
            dtoGenericCardModels = new ArrayList<>();
        }
        return dtoGenericCardModels;
    }

    /**
     * Configura el paginador con las tarjetas de descuento
     */
    public void configureDtoCardsData() {
        // Rebuilds the discount models and a new adapter on each call. The pager's touch listener
        // is replaced too, so single taps call onContinue.
        discountCardModels = buildDiscountCardModels();
        AppUtils.logMessage("#####", "-configureDTOCardsData-");
        cardsAdapter = new CardPagerAdapter(getSupportFragmentManager(), AceptarPagoCompat.this, discountCardModels, false);
        cardsPager = (ViewPager) findViewById(R.id.pager);
        final GestureDetector detector = new GestureDetector(AceptarPagoCompat.this, new SingleTapListener());
        cardsPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // Returning false lets the pager still handle swipes after the detector has seen
                // the event.
                return false;
            }
        });
        try {
            cardsPager.setAdapter(cardsAdapter);
        } catch (Throwable t) {
            Log.e("Exception", " " + t.getMessage());
        }
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(cardsPager);
        // Swiping changes the selected discount and recalculates the amounts.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectedDiscountIndex = position;
                AceptarPagoCompat.this.selectDiscount(selectedDiscountIndex);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Reselects the stored index so the amounts match the visible page straight away.
        selectDiscount(selectedDiscountIndex);
    }

    /**
     * Selecciona la tarjeta de descuento indicada
     */
    public void selectDiscount(int selectedDiscountIndex) {
        // Only an index smaller than the list size is used: with 3 models, index 2 selects the
        // last one and index 3 is ignored.
        if (discountCardModels != null && discountCardModels.size() > 0) {
            if (selectedDiscountIndex + 1 <= discountCardModels.size()) {
                selectedDiscount = discountCardModels.get(selectedDiscountIndex);
                // Recalculates the discount and total shown in the switchers from this model's
                // balance.
                updateDiscountAmounts();
            }
        }
        if (cardsAdapter != null) {
            cardsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Configura el paginador con las tarjetas para pagar
     */
    public void configureCardsData() {
        // The pager and its tap listener are set up only once; later calls only swap the adapter.
        if (cardsPager == null) {
            cardsPager = (ViewPager) findViewById(R.id.pager);
            final GestureDetector detector = new GestureDetector(AceptarPagoCompat.this, new SingleTapListener());
            cardsPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);
                    return false;
                }
            });
        }

        try {
            // The old adapter is detached before the new one is set so the pager rebuilds from the
            // new cardList.
            cardsPager.setAdapter(null);
            AppUtils.logMessage("#####", "-configureCardsData-");
            // A new adapter is built each time because cardList may have been replaced by
            // buildCardList.
            cardsAdapter = new CardPagerAdapter(getSupportFragmentManager(), AceptarPagoCompat.this, cardList, true);
            if (cardsAdapter != null) {
                cardsAdapter.notifyDataSetChanged();
            }
            cardsPager.setAdapter(cardsAdapter);
        } catch (Throwable t) {
            Log.e("Exception", " " + t.getMessage());
        }
        // The star and indicator are looked up here, so showFinancialCards and selectCard can only
        // use them after this has run.
        favoriteIcon = (ImageView) findViewById(R.id.imagen_estrella);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(cardsPager);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectedCardIndex = position;
                AceptarPagoCompat.this.selectCard(selectedCardIndex);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The previous index is kept. If the new list is shorter, selectCard leaves selectedCard
        // unchanged and hides the star.
        selectCard(selectedCardIndex);
    }

    /**
     * Selecciona la tarjeta indicada y muestra la estrella si es la predeterminada
     */
    public void selectCard(int selectedCardIndex) {
        // Selects the card at the given index and shows the star only for the default card, never
        // for NEW_CARD, and only while the cards area is visible.
        if (cardList != null) {
            if (cardList.size() > 0 && selectedCardIndex + 1 <= cardList.size()) {
                selectedCard = cardList.get(selectedCardIndex);
                // contentEquals compares the card id with appManager's default card id by text.
                if (cardList.get(selectedCardIndex).getIdTarjeta().contentEquals(appManager.getDefaultCardId())) {
                    if (selectedCard.getPan().contentEquals("NEW_CARD")) {
                        favoriteIcon.setVisibility(View.INVISIBLE);
                    } else if (cardsLayout.getVisibility() == View.VISIBLE) {
                        favoriteIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    favoriteIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                favoriteIcon.setVisibility(View.INVISIBLE);
            }
        }
        if (cardsAdapter != null) {
            cardsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * @param data
     */
    private void loadPaymentData(String data) {
        // Without network only a toast appears and the operation is never loaded.
        if (AppUtils.isNetworkAvailable(this)) {
            requestPaymentData(data);
        } else {
            AppUtils.showToast(this, getString(R.string.no_internet_to_get_cards_list));
        }
    }

    /**
     * Cancela el pago para reiniciar el mPIN
     */
    public void cancelPaymentForMpinReset() {
        // Same as cancelPayment, except that resetMpinMode makes the cancel response open the mPIN
        // reset in SettingsActivity.
        resultState = RESULT_CANCELLED;
        ticket = new Ticket(new String(getString(R.string.op_cancelada)), amount, operationDate, merchantName, "1", currency, latitude, longitude, observations);
        long id = ticketDatabase.almacenarBBDD(ticket);
        ticket.setId(id);
        ((ApplicationManager) context.getApplicationContext()).setLastSyncTime(id);
        if (AppUtils.isNetworkAvailable(this)) {
            if (latitude == 0 || longitude == 0) {
                updateLastKnownLocation();
            }
            authStatus = "KO";
            executePayment((GenericCardModel) null, true);
        } else {
            // Offline, the cancelled ticket is already stored and the screen stays open.
            AppUtils.showNoInternetToast(this);
        }
    }

    /**
     * Prepara la selección de descuentos
     */
    private void configureDiscounts() {
        // Sets up discount choice as a spinner next to the payment pager. The switchers must have
        // their factories before updateDiscountAmounts sets text on them.
        discountSwitcher = (TextSwitcher) findViewById(R.id.dto1);
        totalSwitcher = (TextSwitcher) findViewById(R.id.total1);
        configureSwitchers();
        discountCardLayout.setVisibility(View.VISIBLE);
        discountLayout.setVisibility(View.VISIBLE);
        totalLayout.setVisibility(View.VISIBLE);
        discountCardModels = buildDiscountCardModels();
        // The no-discount entry is always the last one. Its balance of "0.00" makes the amounts
        // show no deduction.
        GenericCardModel selectNoDiscount = new GenericCardModel();
        selectNoDiscount.setAlias(getString(R.string.no_discount));
        selectNoDiscount.setSaldoMon("0.00");
        CardInfo fc = new CardInfo();
        fc.setImg(null);
        selectNoDiscount.setFrontCard(fc);
        discountCardModels.add(selectNoDiscount);
        AppUtils.logMessage("#####", "-configurate DISCOUNTS-");
        // The first real discount card is preselected, so its balance is deducted until the user
        // picks another entry.
        selectedDiscountIndex = 0;
        selectDiscount(selectedDiscountIndex);

        cardSpinner = (Spinner) findViewById(R.id.card_spinner);
        cardSpinner.setVisibility(View.VISIBLE);
        discountCardAdapter = new GenericCardAdapter(this, R.layout.dto_card_row,R.id.txt,discountCardModels, currency);
        cardSpinner.setAdapter(discountCardAdapter);
        // Spinner also reports its initial selection, so the first entry is selected again once
        // the spinner is laid out.
        cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.logMessage("#####SELECCIONADO ", discountCardModels.get(position).getAlias());
                // Choosing the last entry (no discount) hides the discount row and leaves only the
                // total.
                if(position == discountCardModels.size() - 1){
                    discountLayout.setVisibility(View.GONE);
                }else{
                    discountLayout.setVisibility(View.VISIBLE);
                }
                selectDiscount(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // discountMode is cleared and the flow continues straight to the payment cards; the
        // spinner stays visible for changing the discount.
        discountMode = false;
        continueWithDiscount();
    }

    private void showDiscountConfirmation() {
        // Builds the confirmation for bus type 12. The discount and total texts are read from the
        // switchers' current views and wrapped in HTML tags, and PellavoDialogFragment receives
        // that text under amount_to_pay.
        String aceptarPagoMessage = getString(R.string.select_financial_card_message);
        String action_accept = getString(R.string.accept);
        String action_cancel = getString(R.string.cancel);
        String dtoMessage = getString(R.string.discount_applied) + " <b>" + ((TextView) discountSwitcher.getCurrentView()).getText() + "</b>. ";
        String pagoMessage = dtoMessage + getString(R.string.final_amount);
        String fntDtoMessage = pagoMessage + " <b><big><font color=\"red\">" + ((TextView) totalSwitcher.getCurrentView()).getText() + "</font></big></b>. ";
        Hashtable<String, Object> extra = new Hashtable<>();
        extra.put("amount_to_pay", fntDtoMessage);
        // When the discount covers the whole amount, the card-selection message is dropped and
        // only the amount text remains.
        if (discountApplied) {
            aceptarPagoMessage = "";
            action_accept = getString(R.string.accept);
            action_cancel = getString(R.string.cancel);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            PellavoDialogFragment pellavoDialogFragment = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, action_accept, action_cancel, aceptarPagoMessage, 12, extra);
            pellavoDialogFragment.show(fragmentManager, "");
        } catch (Exception ex) {
            Log.e("Exception", ex.getMessage());
        }
    }

    private void updateDiscountAmounts() {
        try {
            // Reads the selected model's balance text as a number. For example, "12,50" becomes
            // "12.50" and then 12.5.
            String \u20ACtext = selectedDiscount.getSaldoMon().replace("\u20AC", "").trim();
            \u20ACtext = \u20ACtext.replace(",", ".").trim().replaceAll("\u00A0", "");
            float discountedAmount = Float.parseFloat(\u20ACtext);

            // The operation amount gets the same treatment: "30,00" becomes 30.0.
            String cop = amount.replace(",", ".").trim().replaceAll("\u00A0", "");

            float copAmount = Float.parseFloat(cop.trim());
            String fntPayToDisplay;
            String discountToDisplay;
            float payWithDiscountAmount;
            // discountApplied is true only when the balance covers the whole amount; onPinEntered
            // and continueWithDiscount read it with that meaning.
            if (copAmount > discountedAmount) {
                // With 30.0 due and 12.5 balance, 17.5 is paid and 12.5 is shown as the discount.
                payWithDiscountAmount = copAmount - discountedAmount;
                AppUtils.logMessage("####[1] A PAGAR: ", "" + payWithDiscountAmount);
                AppUtils.logMessage("####[1] DTO: ", "" + discountedAmount);
                discountApplied = false;
            } else {
                // With a 40.0 balance against 30.0 due, nothing is left to pay and the discount
                // shown is capped at 30.0.
                payWithDiscountAmount = 0;
                discountedAmount = copAmount;
                discountApplied = true;
                AppUtils.logMessage("####[2] A PAGAR: ", payWithDiscountAmount + "");
                AppUtils.logMessage("####[2] DTO: ", "" + discountedAmount);
            }
            // Both values use the operation currency's symbol, while the discount cards' own texts
            // were formatted as EUR.
            fntPayToDisplay = formatAmount(payWithDiscountAmount) + " " + CurrencySymbols.currencySymbol(currency); //importe de cobro
            discountToDisplay = formatAmount(discountedAmount) + " " + CurrencySymbols.currencySymbol(currency); //importe del descuento
            discountSwitcher.setText("-" + discountToDisplay);
            totalSwitcher.setText(fntPayToDisplay);
        } catch (Throwable t) {
            // Text that still does not parse as a float, for example one with both grouping and
            // decimal separators, throws NumberFormatException and lands here. The switchers and
            // discountApplied then keep their previous values.
            Log.e("Error", t.getMessage());
        }
    }

    private String formatAmount(Float \u20AC) {
        // Always two decimals, with grouping and decimal symbols from the default locale, so 17.5
        // becomes "17.50" or "17,50" depending on the locale.
        DecimalFormat formatter = new DecimalFormat("#,###,##0.00");
        return formatter.format(\u20AC);
    }

    private void configureSwitchers() {
        // Gives each switcher a factory of right-aligned, bold 14sp TextViews. setText needs these
        // views, so this must run before updateDiscountAmounts.
        discountSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView generic = new TextView(context);
                generic.setGravity(Gravity.RIGHT);
                generic.setTextSize(14);
                generic.setTypeface(null, Typeface.BOLD);
                generic.setTextColor(0xff00FF00);
                return generic;
            }
        });

        totalSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView generic = new TextView(context);
                generic.setGravity(Gravity.RIGHT);
                generic.setTextSize(14);
                generic.setTextColor(0xff0000FF);
                generic.setTypeface(null, Typeface.BOLD);
                return generic;
            }
        });

        // Every change of discount animates the old text out and the new one in, using AppCompat's
        // grow and shrink animations.
        discountSwitcher.setInAnimation(context, R.anim.abc_grow_fade_in_from_bottom);
        discountSwitcher.setOutAnimation(context, R.anim.abc_shrink_fade_out_from_bottom);
        totalSwitcher.setInAnimation(context, R.anim.abc_grow_fade_in_from_bottom);
        totalSwitcher.setOutAnimation(context, R.anim.abc_shrink_fade_out_from_bottom);
    }

    private void onContinue() {
        // Shared by the continue button and a single tap on either pager.
        if (discountMode) {
            showDiscountConfirmation();
        } else {
            startPayment();
        }
    }

    /**
     * Prepares the keystore, key generator and AES/CBC/PKCS7 ciphers for fingerprint
     * authentication. Failures are rethrown as RuntimeException, which onCreate catches; it then
     * sets fingerprintReady to false and shows a snackbar. Keys are generated only when the lock
     * screen is secure and cc.hasEnrolledFingerprints() returns true.
     */
    private void initFingerprint() {
        try {
            // KeyStore.getInstance only returns the instance; onStatusChanged3 and initCipher load
            // it before use.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException ex) {
            throw new RuntimeException("Failed to get an instance of KeyStore", ex);
        }

        try {
            // The AES generator belongs to the AndroidKeyStore provider, so generated keys stay in
            // that keystore under their alias.
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }

        try {
            // Two independent AES/CBC/PKCS7 ciphers are created; only encryptCipher is initialised
            // and wrapped for the fingerprint dialog.
            encryptCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            decryptCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        try {
            // isKeyguardSecure and hasEnrolledFingerprints must both pass before any key is
            // created.
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KeyguardManager.class);
            android.support.v4.hardware.fingerprint.FingerprintManagerCompat cc = android.support.v4.hardware.fingerprint.FingerprintManagerCompat.from(this);
            if (!keyguardManager.isKeyguardSecure()) {
                fingerprintReady = false;
                AppUtils.logMessage("####", " El usuario no tiene activado el uso de la huella...");
            } else if (!cc.hasEnrolledFingerprints()) {
                fingerprintReady = false;
                AppUtils.logMessage("####", " El usuario no tiene establecida ninguna huella...");
            } else {
                // default_key is created so that new fingerprint enrollments invalidate it;
                // key_not_invalidated is created without that option. initFingerprintCipher only
                // uses default_key.
                onStatusChanged3("default_key", true);
                onStatusChanged3("key_not_invalidated", false);
                initFingerprintCipher();
            }
        } catch (Throwable ex) {
            fingerprintReady = false;
            throw new RuntimeException("Error fingerprint init", ex);
        }
    }

    @Override
    public void onAuthResult(boolean isNewPurchase, android.support.v4.hardware.fingerprint.FingerprintManagerCompat.CryptoObject purchase) {
        // Required by the listener interface; it only logs and takes no action.
        AppUtils.logMessage("##### onPurchased", " -do nothing-");
    }

    /**
     * Crea una clave en el AndroidKeyStore que exige autenticación del usuario
     *
     * @param keyLabel
     * @param invalidatedByBiometricEnrollment
     */
    @Override
    public void onStatusChanged3(String keyLabel, boolean invalidatedByBiometricEnrollment) {
        try {
            // An AndroidKeyStore must be loaded, here with no parameters, before keys can be
            // generated or read.
            keyStore.load(null);
            // The key can encrypt and decrypt with CBC and PKCS7 padding. Because it requires user
            // authentication, a cipher initialised with it can only be used after the user
            // authenticates.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyLabel, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // setInvalidatedByBiometricEnrollment exists only from API 24, so older versions keep
            // the platform default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            // The key is generated under keyLabel in the keystore. The declared exceptions are
            // rethrown as RuntimeException, which initFingerprint turns into its own failure.
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Initializes the Cipher used for the fingerprint encryption
     */
    public void initFingerprintCipher() {
        try {
            // The encrypt cipher is initialised with default_key. On success, it becomes the
            // CryptoObject of a newly created fingerprintDialog, which marks fingerprint as ready.
            Cipher cipher = encryptCipher;
            if (initCipher(cipher, "default_key")) {
                fingerprintReady = true;
                AppUtils.logMessage("####", " La huella está lista para autenticar...");
                fingerprintDialog = new FingerprintDialogFragment();
                // The dialog is given result code 0 before it is shown.
                fingerprintDialog.setResultCode(0);
                android.support.v4.hardware.fingerprint.FingerprintManagerCompat.CryptoObject cryptoObject = new android.support.v4.hardware.fingerprint.FingerprintManagerCompat.CryptoObject(cipher);
                fingerprintDialog.setCryptoObject(cryptoObject);
                // Reads the default shared preferences, not the private "preferences" file; when
                // the key is missing it defaults to true, so the dialog starts in fingerprint
                // mode.
                boolean useFingerprintPreference = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.use_fingerprint_to_authenticate_key), true);

                if (useFingerprintPreference) {
                    fingerprintDialog.setMode(FingerprintDialogFragment.Stage.FINGERPRINT);
                } else {
                    fingerprintDialog.setMode(FingerprintDialogFragment.Stage.PASSWORD);
                }

            } else {
                // A false return leaves fingerprintDialog null, so authenticateUser ends up asking
                // for the mPIN.
                fingerprintReady = false;
                AppUtils.logMessage("####", " La ventana de bloqueo ha sido deshabilitada...");
            }
        } catch (Throwable ex) {
            fingerprintReady = false;
            throw new RuntimeException("Error obtaining fingerprint", ex);
        }
    }

    /**
     *
     * @param cipher
     * @param keyName
     * @return
     */
    private boolean initCipher(Cipher cipher, String keyName) {
        // Returns true when the cipher could be initialised for encryption with the named key, and
        // false after logging any exception.
        boolean usable = true;
        try {
            keyStore.load(null);
            // A missing alias gives a null key, which makes the init call below fail into one of
            // the catches.
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            // A key invalidated by a new fingerprint enrollment or by removing the secure lock
            // screen makes init throw KeyPermanentlyInvalidatedException, a subclass of
            // InvalidKeyException, so this returns false.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            usable = true;
        } catch (KeyStoreException e) {
            usable = false;
            Log.e("Error init Cipher", " " + e.getMessage());
        } catch (CertificateException e) {
            usable = false;
            Log.e("Error init Cipher", " " + e.getMessage());
        } catch (UnrecoverableKeyException e) {
            usable = false;
            Log.e("Error init Cipher", " " + e.getMessage());
        } catch (IOException e) {
            usable = false;
            Log.e("Error init Cipher", " " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            usable = false;
            Log.e("Error init Cipher", " " + e.getMessage());
        } catch (InvalidKeyException e) {
            usable = false;
            Log.e("Error init Cipher", " " + e.getMessage());
        } catch (Throwable th) {
            usable = false;
            Log.e("Error init Cipher", " " + th.getMessage());
        }
        return usable;
    }

}
