/*
 * Drives the confirmation screen for one incoming payment request: it reads the request from
 * intent extras, from an encoded parameter on a custom-scheme or http(s) link, or from data
 * fetched and decrypted from the server, then shows it with a five-minute countdown. Accepting
 * leads through an optional discount-card step and a financial-card pager to an mPIN dialog, after
 * which sendPayment signs and posts either the payment or a cancellation through Retrofit. Shared
 * fields carry the request data, the selected cards and authStatus between these steps, and
 * resultCode decides whether the countdown's expiry still acts. Every outcome updates a Ticket row
 * through BDListaTicket and then opens the ticket printing, offers, settings or web payment
 * screen.
 */
package com.pellavo.paythunderexpress;

import android.app.FragmentManager;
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
import android.graphics.Color;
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
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.pellavo.paythunderexpress.BBDD.BDListaTicket;
import com.pellavo.paythunderexpress.adapter.CardPagerAdapter;
import com.pellavo.paythunderexpress.dialog.PellavoDialogFragment;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.pellavo.paythunderexpress.holder.ParamsHolder;
import com.pellavo.paythunderexpress.exceptions.AppException;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.CardInfo;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.DiscountCard;
import com.pellavo.paythunderexpress.model.GenericCardModel;
import com.pellavo.paythunderexpress.model.Ticket;
import com.pellavo.paythunderexpress.model.responses.CancelPayResponse;
import com.pellavo.paythunderexpress.model.responses.CardsListResponse;
import com.pellavo.paythunderexpress.model.responses.PayResponse;
import com.pellavo.paythunderexpress.model.responses.PaymentDataResponse;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.CurrencySymbols;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Implements PinRequestDialog.PinListener so that the mPIN dialog opened by showPinDialog reports
 * back through onPinEntered; the ids 8, 11 and 12 handled by onMessageReceived are the ones this
 * class passes to PellavoDialogFragment.newInstance.
 */
public class AceptarPagoOLDDevices extends AppCompatActivity implements PinRequestDialog.PinListener {

    public final String logTag = AceptarPagoOLDDevices.class.getName();

    private SharedPreferences preferences = null;
    private String savedUser = null;
    private String loginUser = null;
    private SharedPreferences.Editor prefsEditor;
    private String commerceName = null;
    private String operationId = null;
    private String operationDate = null;
    private String amount = null;
    private String operationType = null;
    private String currentUser = null;
    private String terminalId = null;
    private String currency = null;
    private String registrationId = null;
    private String observations = null;
    private Bundle intentExtras;
    private int maxRetries = 3;
    private Ticket ticket = null;
    private BDListaTicket ticketDb = null;
    private String cardListJson = null;
    private String discountCardsJson = null;
    private String cccListJson = null;
    private String operationRef = null;
    private double latitude = 0.0;
    private double longitude = 0.0;
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    private Context context = null;
    private TextView messageView = null;
    private TextView commerceView = null;
    private TextView operationIdView = null;
    private TextView dateView = null;
    private TextView amountView = null;
    private TextSwitcher discountSwitcher = null;
    private TextSwitcher totalSwitcher = null;
    private TextView operationTypeView = null;
    private TextView observationsView = null;
    private Button acceptButton = null;
    private Button cancelButton = null;
    private Button continueButton = null;
    private final int defaultMode = 1;
    /**
     * mPIN typed by the user; onPinEntered stores it just before sendPayment, which mixes it into
     * the s2 signature.
     */
    private String mpinValue = null;
    private LinearLayout cardsLayout = null;
    /**
     * Read from the clave_pin preference in onCreate, with an empty string when missing, and used
     * as signing input for both s1 and s2 in sendPayment.
     */
    private String clavePin = null;
    private String fastPinKey = null;
    private LinearLayout buttonsLayout = null;
    private RelativeLayout selectedCardIndex = null;
    /**
     * Pager position of the selected financial card; it survives pager rebuilds, so
     * configureCardsData reselects the same position each time.
     */
    private int selectedCardIndexValue = 0;
    /**
     * Pager position of the selected discount card, reselected by configureDTOCardsData after
     * every rebuild of the discount pager.
     */
    private int selectedDiscountIndex = 0;
    private ApplicationManager appManager = null;
    private CardPagerAdapter pagerAdapter = null;
    private ViewPager pager = null;
    private PageIndicator pageIndicator = null;
    private ImageView favoriteIcon = null;
    private AlertDialog.Builder alertBuilder = null;
    /**
     * Request code for AceptarPagoWEB, started by openWebPayment; onActivityResult rejects the
     * payment when that screen returns RESULT_CANCELED.
     */
    private int webRequestCode = 1;
    /**
     * Set only by readIntentExtras for a debuggable build given the SIMULATE extra; when true,
     * sendPayment skips the network and calls simulatePayment.
     */
    private boolean simulated = false;
    private ProgressDialog progressDialog = null;
    private String email = null;
    /**
     * Read from the sk preference; it decrypts the server payment data directly and, after
     * CryptoUtils.decodeKey, the card list.
     */
    private String sessionKey = null;
    /**
     * progressDialog covers the loading requests (payment data, card list) and is closed by
     * closeProgressDialog; payProgressDialog covers pay and cancel calls, is reused by sendPayment
     * while still set, and is nulled by closePayProgressDialog.
     */
    private ProgressDialog payProgressDialog = null;
    /**
     * Always assigned right before sendPayment runs: "OK" makes it show the confirming message,
     * add the s1/s2 signatures and call sendPayRequest, while "KO" shows the cancelling message
     * and calls sendCancelRequest; it is also sent as ua.
     */
    private String authStatus = null;
    private TextView countdownView = null;
    private final int noneCode = -1;
    private final int okCode = 0;
    private final int firstCode = 1;
    private final int secondCode = 2;
    /**
     * Countdown guard: confirmPayment sets firstCode, cancellations set noneCode and expiry sets
     * secondCode; onFinish acts only while the value is still okCode, so once the user has
     * confirmed or rejected, the timer's end does nothing.
     */
    private int resultCode = okCode;
    /**
     * Request code for LoginActivity; a RESULT_OK return rereads email and sk and starts the card
     * load and countdown that showPaymentData skipped for a logged-out user.
     */
    private final int loginRequestCode = 77;
    /**
     * True when the request was reopened from the timeout notification (USER_IDLE extra) or came
     * from a link; then no sound is played and the countdown's expiry rejects the payment instead
     * of posting another notification.
     */
    private boolean userIdle = false;
    /**
     * Set when link or decrypted data cannot be used; showErrorView has already replaced the
     * layout then, so onCreate and the payment-data callback skip showPaymentData.
     */
    private boolean schemaError = false;
    /**
     * True for http(s) links; the data query parameter is kept in urlData and sent to the server
     * by loadPaymentData instead of being parsed locally.
     */
    private boolean fromUrl = false;
    private final int modeZero = 0;
    private final int modeOne = 1;
    private final int modeTwo = 2;
    private final int modeThree = 3;
    private String urlData = null;
    private GenericCardModel selectedCard = null;
    /**
     * Discount card chosen in the discount pager; when set, sendPayment adds its id as idt_dto,
     * and onMessageReceived clears it whenever the apply-discount question is answered.
     */
    private GenericCardModel selectedDiscountCard = null;
    private GenericCardModel newCardPlaceholder = null;
    /**
     * Cards offered for payment: the cached cards whose ids appear in cardListJson, collected by
     * updateCardsList and shown by configureCardsData.
     */
    private ArrayList<GenericCardModel> financialCards = new ArrayList<GenericCardModel>();
    /**
     * GenericCardModel views of discountCardList, rebuilt by configureDTOCardsData for the
     * discount pager.
     */
    private ArrayList<GenericCardModel> discountCards = new ArrayList<GenericCardModel>();
    private TextView detailView = null;
    private ImageView detailIcon = null;
    private boolean hasCards = false;
    /**
     * Discount cards read by Gson from discountCardsJson; a non-empty list makes the accept
     * handler ask about applying a discount before showing the financial cards.
     */
    private ArrayList<DiscountCard> discountCardList = null;
    /**
     * Tells onContinue which step the continue button or a pager tap belongs to: true leads to
     * confirmDiscount, false to confirmPayment.
     */
    private boolean showingDiscounts = false;
    private View discountLayout = null;
    private View totalLayout = null;
    private View discountInfoView = null;
    /**
     * Set by updateDiscountAmounts when the discount balance is at least the amount;
     * showFinancialCards then skips the card list and goes straight to confirmPayment.
     */
    private boolean fullyCoveredByDiscount = false;
    private Toolbar toolbar;
    private RelativeLayout contentLayout;
    /**
     * Last card list received from the server, also handed to appManager as the shared card cache.
     */
    private ArrayList<GenericCardModel> userCards;

    /**
     * Builds the screen and decides where the request data comes from: parseIntentScheme (the m
     * extra or a link) first, readIntentExtras otherwise, then either asks the server for the data
     * (http links) or shows it at once. Location updates start here and are removed in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays while payment
        // data is on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // userCards and discountCardList start as empty lists rather than null, so the size checks
        // in the accept handler, askApplyDiscount and showDiscountCards work before any data
        // arrives.
        userCards = new ArrayList<GenericCardModel>();
        discountCardList = new ArrayList<DiscountCard>();
        simulated = false;
        userIdle = false;
        schemaError = false;
        hasCards = false;
        fullyCoveredByDiscount = false;
        setContentView(R.layout.aceptarpago);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = AceptarPagoOLDDevices.this;
        setTitle(getResources().getString(R.string.confirmar_pago));
        appManager = (ApplicationManager) getApplicationContext();
        showingDiscounts = false;
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The listener only records the newest coordinates; they end up in the Ticket built when
        // the payment is confirmed or rejected.
        locationListener = new LocationListener() {
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }

            public void onLocationChanged(Location location) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        };
        countdownView = (TextView) findViewById(R.id.tv_remaining);
        messageView = (TextView) findViewById(R.id.mensaje_cuenta);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/digital-7.ttf");
        countdownView.setTypeface(font);
        countdownView.setTextColor(context.getResources().getColor(R.color.verde3));
        // Network-provider updates with zero minimum time and distance, so every fix replaces
        // latitude and longitude; when none has arrived yet, ensureLocation and the cancel paths
        // fall back to updateLastKnownLocation.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        currentUser = preferences.getString("usuario", null);
        savedUser = preferences.getString("usuario", null);
        terminalId = preferences.getString("terminal_id", null);
        registrationId = preferences.getString("registration_id", null);
        // email and sk default to empty strings, and every request built later sends email as its
        // u field.
        email = preferences.getString("email", "");
        sessionKey = preferences.getString("sk", "");
        commerceView = (TextView) findViewById(R.id.comercio1);
        operationIdView = (TextView) findViewById(R.id.idoperacion1);
        dateView = (TextView) findViewById(R.id.fecha1);
        amountView = (TextView) findViewById(R.id.importe1);
        operationTypeView = (TextView) findViewById(R.id.tipooperacion1);
        observationsView = (TextView) findViewById(R.id.observaciones1);
        discountSwitcher = (TextSwitcher) findViewById(R.id.dto1);
        totalSwitcher = (TextSwitcher) findViewById(R.id.total1);
        cardsLayout = (LinearLayout) findViewById(R.id.tarjetas_layout);
        buttonsLayout = (LinearLayout) findViewById(R.id.botones_layout);
        selectedCardIndex = (RelativeLayout) findViewById(R.id.cuenta_layout);
        discountLayout = findViewById(R.id.dto_layout);
        totalLayout = findViewById(R.id.total_layout);
        discountInfoView = findViewById(R.id.tv_info_discounts);
        ticketDb = new BDListaTicket(context);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        detailView = (TextView) findViewById(R.id.tv_detail);
        detailIcon = (ImageView) findViewById(R.id.iv_detail);
        configureToolbar();
        clavePin = preferences.getString("clave_pin", "");
        fastPinKey = preferences.getString("clave_f_pin", "");
        // A true result from parseIntentScheme also covers link errors, so readIntentExtras is not
        // run and intentExtras stays null; setting userIdle keeps the countdown's onFinish away
        // from notifyUserIdle, which needs intentExtras.
        if (parseIntentScheme()) {
            userIdle = true;
            hasCards = true;
        } else {
            hasCards = false;
            if (!readIntentExtras()) {
                Log.e(logTag, "Error inesperado");
            }
        }
        // With schemaError set, the error layout has already replaced the payment layout, so none
        // of the payment views are filled.
        if (!schemaError) {
            if (fromUrl) {
                loadPaymentData(urlData);
            } else {
                showPaymentData();
            }
        }
        // The switchers need their factories before updateDiscountAmounts writes into them, which
        // only happens after the user reaches the discount step.
        configureSwitchers();
        // Otener el objeto Tracker para el uso
        // Todas las mediciones hits se envían con este rastreador .
        Tracker t = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        // Reports a screen view named after the activity title through the application's analytics
        // tracker.
        t.setScreenName(getTitle().toString());
        t.send(new HitBuilders.AppViewBuilder().build());


    }

    @Override
    public void onDestroy() {
        // Stops the network location updates requested in onCreate so the listener stops receiving
        // fixes after the screen is gone.
        if ((locationManager != null) && (locationListener != null)) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly: showRejectDialog asks first, and a rejection goes through
        // cancelPayment so the server call and the ticket log both happen.
        showRejectDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_CANCELED from the web payment screen is acted on; it counts as a rejection,
        // and resultCode is set first so the countdown cannot also act.
        if (requestCode == webRequestCode) {
            if (resultCode == RESULT_CANCELED) {
                this.resultCode = noneCode;
                cancelPayment(true);
            }
        } else if (requestCode == loginRequestCode) {
            if (resultCode == RESULT_CANCELED) {
                cancelPayment(true);
            } else if (resultCode == RESULT_OK) {
                email = preferences.getString("email", "");
                sessionKey = preferences.getString("sk", "");
                messageView.setVisibility(View.VISIBLE);
                countdownView.setVisibility(View.VISIBLE);
                loadCards();
                startCountdown();
            }
        }
    }

    // ----------------------------------------------
    // Actionbar menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aceptar_pago, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean selection = false;
        // The toolbar's up arrow behaves exactly like the back key, through the same reject
        // confirmation.
        if (itemId == android.R.id.home) {
            onBackPressed();
            selection = true;
        } else {
            selection = super.onOptionsItemSelected(item);
        }
        return selection;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // ----------------------------------------------
    // Handle Event bus

    @Subscribe
    public void onMessageReceived(ParamsHolder holder) {
        // The width values 8, 11 and 12 match the ids given to PellavoDialogFragment.newInstance
        // in onPinEntered, askApplyDiscount and confirmDiscount; for 8 and 12 only a height of 0
        // triggers the follow-up, while for 11 a height of 0 shows the discount cards and any
        // other value the financial cards.
        AppUtils.logMessage("####AceptarPago", "onMessageReceived");
        switch (holder.getWidth()) {
            case 8:
                if (holder.getHeight() == 0) {
                    // If the reset flow throws, the progress dialog is closed and a snackbar
                    // reports it; the payment request stays open on screen.
                    try {
                        cancelAndResetPin();
                    } catch (Throwable t) {
                        closeProgressDialog();
                        AppUtils.logMessage("###Error al resetear el mPIN", t.getMessage());
                        Snackbar.make(contentLayout, context.getString(R.string.unable_reset_mpin), Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case 11:
                // Every answer to the apply-discount question first drops the earlier discount
                // choice, so declining pays the full amount without idt_dto.
                selectedDiscountCard = null;
                if (holder.getHeight() == 0) {
                    showDiscountCards();
                } else {
                    showFinancialCards();
                }
                break;
            case 12:
                if (holder.getHeight() == 0) {
                    applyDiscount();
                }
                break;
            case 25:
                if (holder.getHeight() == 0) {
                    showPinDialog();
                }
                break;
            default:
                break;
        }
    }

    // ----------------------------------------------
    // PIN dialog result

    @Override
    public void onPinEntered(String pin, int id) {

        // Pops the top entry of the platform fragment back stack before acting on the result; the
        // id is the one given to PinRequestDialog.newInstance, and showPinDialog always passes 1.
        getFragmentManager().popBackStackImmediate();
        if (AppUtils.isNetworkAvailable(AceptarPagoOLDDevices.this)) {
            switch (id) {
                // With id -1 and no pin, dialog 8 offers to cancel the payment and reset the mPIN;
                // onMessageReceived runs cancelAndResetPin when that dialog reports height 0.
                case -1:
                    if (pin == null) {
                        PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), context.getString(R.string.cancel), context.getString(R.string.cancel_pay_reset_mpin_message), 8, null).show(AceptarPagoOLDDevices.this.getSupportFragmentManager(), "");
                    }
                    break;
                case 1:
                    // A pin arms the OK path: sendPayment signs with it and posts the payment for
                    // selectedCard.
                    if (pin != null) {
                        mpinValue = pin;
                        authStatus = "OK";
                        sendPayment(selectedCard, false);
                    } else {
                        // A dismissed dialog while the discount covers everything returns the flow
                        // to the discount step, so the next continue shows confirmDiscount again.
                        if (fullyCoveredByDiscount) {
                            showingDiscounts = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            AppUtils.showNoInternetToOperateToast(AceptarPagoOLDDevices.this);
        }
    }


    // ----------------------------------------------
    // UI config & method

    /*****************************************************************
     * Actualizamos la lista de tarjetas
     *****************************************************************/
    public void updateCardsList() {
        // Clones the cached card list and keeps, in cardListJson order, the cards whose id equals
        // the first field of an entry; entries are separated by "-" and must split on "=" into
        // exactly three fields, so "A1=x=y-B2=p=q" selects cards A1 then B2, while an entry such
        // as "A1=x" is ignored.
        ArrayList<GenericCardModel> cards = (ArrayList<GenericCardModel>) appManager.getGenericCards().clone();
        // A null or blank list offers no cards at all.
        if (cardListJson == null || cardListJson.trim().equals("")) {
            financialCards = new ArrayList<GenericCardModel>();
        } else {
            try {
                String cardsArray[] = cardListJson.split("-");
                String[] cardData;
                if ((cardsArray != null) && (cardsArray.length > 0)) {
                    for (String card : cardsArray) {
                        cardData = card.split("=");
                        if ((cardData != null) && (cardData.length == 3)) {
                            for (GenericCardModel cardModel : cards) {
                                if (cardModel.getIdTarjeta().equals(cardData[0])) {
                                    financialCards.add(cardModel);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Any failure while matching falls back to offering every cached card.
                financialCards = (ArrayList<GenericCardModel>) appManager.getGenericCards().clone();
            }
        }
        // configureCardsData builds a fresh adapter over financialCards and reselects
        // selectedCardIndexValue.
        configureCardsData();
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /*****************************************************************
     * Actualizamos la lista de tarjetas de DTO
     *****************************************************************/
    public void parseDiscountCards() {
        // Deserializes discountCardsJson with Gson as a JSON array of DiscountCard and shows the
        // discount hint only when it holds at least one card; a null or empty string leaves
        // discountCardList as it was.
        if ((discountCardsJson != null) && (discountCardsJson.length() != 0)) {
            DiscountCard[] cardsArray;
            AppUtils.logMessage("######parseTarjetasDTO", " " + discountCardsJson.length());
            Gson gsonCard = new Gson();
            cardsArray = gsonCard.fromJson(discountCardsJson, DiscountCard[].class);
            discountCardList = new ArrayList<DiscountCard>(Arrays.asList(cardsArray));
            if (discountCardList.size() > 0) {
                discountInfoView.setVisibility(View.VISIBLE);
            } else {
                discountInfoView.setVisibility(View.GONE);
            }
            for (DiscountCard discountCard : discountCardList) {
                AppUtils.logMessage("#########", "######");
                AppUtils.logMessage("###IDT", "" + discountCard.getIdt());
                AppUtils.logMessage("###SALDO", "" + discountCard.getSaldo());
                AppUtils.logMessage("###ALIAS", "" + discountCard.getAlias());
            }
        }
    }

    private void requestPaymentData(String info) {
        // The progress dialog is indeterminate and not cancelable, and every branch of the
        // callback in sendPaymentDataRequest closes it.
        progressDialog = ProgressDialog.show(AceptarPagoOLDDevices.this, getString(R.string.payment), getString(R.string.loading_paymentdata), true, false);
        JSONObject params = new JSONObject();
        try {
            params.put("u", email);
            params.put("t", terminalId);
            // The link's data value goes to the server unchanged, next to the user email, terminal
            // id and current timestamp.
            params.put("data", info);
            params.put("d", DateUtils.formatNow());
        } catch (Throwable t) {
        }
        AppUtils.addDeviceInfo(params, context);

        // AppUtils.buildSignedRequest wraps the fields under an operation name and the terminal id
        // before sending.
        sendPaymentDataRequest(AppUtils.buildSignedRequest("processPellaVo", params, terminalId, context));
    }

    /**
     * Sends the request for the encrypted payment data
     */
    private void sendPaymentDataRequest(JSONObject jsonObject) {
        // Posts the signed JSON body as UTF-8 to the commerce endpoint with 20-second connect and
        // read timeouts. A getEc() of 0 decrypts pdata with sessionKey and parses it like link
        // data through parseSchemeData, after which showPaymentData fills the screen; 1 only
        // closes the dialog, and any other value shows an error dialog whose accept button rejects
        // the payment.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        TypedByteArray processedData = null;
        try {
            processedData = new TypedByteArray("application/json", jsonObject.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_COMERCIO_CONTROLLER).setErrorHandler(new RetrofitErrorHandler(context)).setClient(new OkClient(okHttpClient)).build();
            ApiEndpointInterface service = restAdapter.create(ApiEndpointInterface.class);
            // Retrofit 1 delivers this callback on the Android main thread, which is why it can
            // touch views and dialogs directly.
            service.createPaymentDataRequest(processedData, new retrofit.Callback() {

                @Override
                public void success(Object o, Response response) {
                    PaymentDataResponse payResponse = (PaymentDataResponse) o;
                    if (payResponse != null) {
                        if (payResponse.getEc() == 0) {
                            String encryptedData = payResponse.getPdata();
                            String decryptedData = CryptoUtils.decrypt(sessionKey, encryptedData);

                            closeProgressDialog();
                            if (decryptedData != null) {
                                if (parseSchemeData(decryptedData)) {
                                    if (!schemaError) {
                                        showPaymentData();
                                    }
                                }
                            } else {
                                // Data that cannot be decrypted replaces the layout with the
                                // invalid-data error view.
                                showErrorView(modeTwo);
                            }
                        } else if (payResponse.getEc() == 1) {
                            closeProgressDialog();
                        } else {
                            closeProgressDialog();
                            showErrorDialog(context.getString(R.string.error), "" + payResponse.getEc() + ": " + payResponse.getEd(), payResponse.getEc());
                        }

                    } else {
                        closeProgressDialog();
                        try {
                            showErrorDialog(context.getString(R.string.error), "" + payResponse.getEc() + ": " + payResponse.getEd(), payResponse.getEc());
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
     * Builds the request for the user's cards list
     */
    void requestCardsList() {
        // Signs a request under lt holding only the user email, timestamp and device info and
        // passes it to sendCardsListRequest, whose callback closes the progress dialog shown here.
        progressDialog = ProgressDialog.show(AceptarPagoOLDDevices.this, getString(R.string.cards), getString(R.string.loading_cards), true, false);

        JSONObject params = new JSONObject();
        try {
            params.put("u", email);
            params.put("d", DateUtils.formatNow());
        } catch (Throwable t) {
        }
        AppUtils.addDeviceInfo(params, context);
        JSONObject jsonRes = AppUtils.buildSignedRequest("lt", params, terminalId, context);
        AppUtils.logMessage("####### INTERNO: ", params.toString());
        AppUtils.logMessage("####### EXTERNO: ", jsonRes.toString());
        sendCardsListRequest(jsonRes);
    }

    /**
     * Sends the cards list request
     */
    void sendCardsListRequest(JSONObject jsonObject) {
        // Needs getR() equal to OK and getEc() equal to 0; then a non-null encrypted list is
        // decrypted by parseCardsList, stored as the shared cache in appManager, marked up to date
        // and pushed into the pager by updateCardsList. A null list clears the cache, so
        // updateCardsList finds nothing to offer.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        TypedByteArray processedData = null;
        try {
            processedData = new TypedByteArray("application/json", jsonObject.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_TARJETAS_CONTROLLER).setErrorHandler(new RetrofitErrorHandler(context)).setClient(new OkClient(okHttpClient)).build();
            ApiEndpointInterface service = restAdapter.create(ApiEndpointInterface.class);
            service.createLoadCardsListRequest(processedData, new retrofit.Callback() {

                @Override
                public void success(Object o, Response response) {
                    CardsListResponse cardsListResponse = (CardsListResponse) o;
                    closeProgressDialog();
                    if (cardsListResponse.getR().equals("OK")) {
                        if (cardsListResponse.getEc() == 0) {
                            if (cardsListResponse.getTarjetas() != null) {
                                String cards_data = cardsListResponse.getTarjetas();
                                ArrayList<GenericCardModel> parsedCards = parseCardsList(cards_data);
                                // A decryption or JSON failure leaves the previous cache untouched
                                // and shows a generic error toast.
                                if (parsedCards == null) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                userCards = parsedCards;
                                appManager.setGenericCards(userCards);
                                try {
                                    prefsEditor = preferences.edit();
                                    prefsEditor.putInt("num_cards_received", userCards.size());
                                } catch (NullPointerException e) {
                                }
                                appManager.setEmail(cardsListResponse.getA());
                                appManager.setCardsOutdated(false);
                                updateCardsList();
                                onCardsListLoaded();
                            } else {
                                Log.e("---", "No Cards");
                                userCards = new ArrayList<GenericCardModel>();
                                // Cleaning cards list
                                appManager.setGenericCards(userCards);
                                prefsEditor = preferences.edit();
                                prefsEditor.putInt("num_cards_received", userCards.size());
                                appManager.setCardsOutdated(false);
                                updateCardsList();
                            }

                        } else {
                            // Server refusals show getEd() as a toast and leave the previous cache
                            // and pager as they were.
                            Toast.makeText(getApplicationContext(), cardsListResponse.getEd(), Toast.LENGTH_LONG).show();
                        }
                    } else {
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


    /*****************************************************************
     * Deserialize the cards list
     *****************************************************************/
    private ArrayList<GenericCardModel> parseCardsList(String data) {
        // Decrypts with the decoded session key and maps each element of the JSON array to a
        // GenericCardModel. idTarjeta, alias, pan, cadM and cadA are required: one missing field
        // throws, the whole list is dropped and null is returned, which the caller reports as an
        // error. Optional fields default to 0 for mon, empty strings for saldoMon and divisaMon,
        // -1 for type and subtype, null card faces and false flags.
        try {
            String decryptedResponse = CryptoUtils.decrypt(CryptoUtils.decodeKey(sessionKey), data);
            if (decryptedResponse != null) {
                JSONArray array = new JSONArray(decryptedResponse);
                if (array != null) {

                    ArrayList<GenericCardModel> cardsList = new ArrayList<GenericCardModel>();
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject object = array.getJSONObject(i);
                        int commissionTransferValue = 0;
                        if (object.has("mon")) {
                            commissionTransferValue = object.getInt("mon");
                        }
                        String saldoValue = "";
                        if (object.has("saldoMon")) {
                            saldoValue = object.getString("saldoMon");
                        }
                        String defaultCurrency = "";
                        if (object.has("divisaMon")) {
                            defaultCurrency = object.getString("divisaMon");
                        }
                        int type = -1;
                        if (object.has("type")) {
                            type = object.getInt("type");
                        }
                        int subtype = -1;
                        if (object.has("subtype")) {
                            subtype = object.getInt("subtype");
                        }
                        CardInfo frontCardData = null;
                        if (object.has("frontCard")) {
                            JSONObject frontCardObject = object.getJSONObject("frontCard");
                            // frontCard and backCard objects are turned back into JSON text and
                            // read by Gson into CardInfo, so their keys must match CardInfo's
                            // field names.
                            frontCardData = new Gson().fromJson(frontCardObject.toString(), CardInfo.class);
                        }
                        CardInfo backCardData = null;
                        if (object.has("backCard")) {
                            JSONObject backCardObject = object.getJSONObject("backCard");
                            backCardData = new Gson().fromJson(backCardObject.toString(), CardInfo.class);
                        }
                        boolean allowDelete = false;
                        if (object.has("allowDelete")) {
                            allowDelete = object.getBoolean("allowDelete");
                        }
                        boolean isDefault = false;
                        if (object.has("isDefault")) {
                            isDefault = object.getBoolean("isDefault");
                        }
                        GenericCardModel model = new GenericCardModel(object.getString("idTarjeta"), object.getString("alias"), object.getString("pan"), object.getString("cadM"), object.getString("cadA"), commissionTransferValue, saldoValue, defaultCurrency, type, subtype, frontCardData, backCardData, allowDelete, isDefault);
                        cardsList.add(model);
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
        return null;
    }


    /**
     * Builds and sends the payment confirmation or cancellation
     */
    private void sendPayment(GenericCardModel selectedCard, boolean idle) {
        // Shows or reuses payProgressDialog with a confirming or cancelling message chosen by
        // authStatus, then builds the pay body. Preconditions: authStatus is set and ticket
        // already exists, since both the pay and cancel callbacks update it.
        if (authStatus.equals("OK")) {

            if (payProgressDialog == null) {
                payProgressDialog = ProgressDialog.show(context, getString(R.string.app_name), context.getString(R.string.confirmando));
            } else {
                payProgressDialog.setMessage(context.getString(R.string.confirmando));
            }
        } else {
            if (payProgressDialog == null) {
                payProgressDialog = ProgressDialog.show(context, getString(R.string.app_name), context.getString(R.string.cancelando));
            } else {
                payProgressDialog.setMessage(context.getString(R.string.cancelando));
            }
        }
        // A null card means an empty idt: cancellations and the NEW_CARD path both send no card
        // id.
        String selectedCardId = "";
        if (selectedCard != null) {
            selectedCardId = selectedCard.getIdTarjeta();
        }
        if (!simulated) {
            JSONObject params = new JSONObject();
            try {
                params.put("u", email);
                params.put("t", terminalId);
                params.put("ido", operationId);
                params.put("idt", selectedCardId);
                if (selectedDiscountCard != null) {
                    params.put("idt_dto", selectedDiscountCard.getIdTarjeta());
                }
                // The same timestamp goes into d and into s1, so the sent date and the signed date
                // always match.
                String timeStamp = DateUtils.formatNow();
                params.put("d", timeStamp);
                params.put("ua", authStatus);
                if (authStatus.equals("OK")) {

                    AppUtils.logMessage("###### AUTHENTICATION METHOD", " MPIN");

                    // s1 signs email, operation id, card id and timestamp with clavePin; s2 chains
                    // clavePin, s1, email and the typed mPIN, so s2 changes whenever s1 or the
                    // mPIN does.
                    String s1 = CryptoUtils.signWithPin(email, operationId, selectedCardId, timeStamp, clavePin);
                    String s2 = CryptoUtils.signWithPin(clavePin, s1, email, mpinValue);
                    params.put("s1", s1);
                    params.put("s2", s2);
                    params.put("UVM", "mpin");//metodo activo mpin
                }

            } catch (Throwable t) {
            }
            AppUtils.addDeviceInfo(params, context);

            // Payment and cancellation are signed under the same operation name; only the endpoint
            // method called afterwards differs.
            JSONObject jsonRes = AppUtils.buildSignedRequest("pay", params, terminalId, context);

            AppUtils.logMessage("####### INTERNO: ", params.toString());
            AppUtils.logMessage("####### EXTERNO: ", jsonRes.toString());
            if (authStatus.equals("OK")) {
                sendPayRequest(jsonRes, selectedCard);
            } else {
                sendCancelRequest(jsonRes, idle);
            }

        } else {
            simulatePayment(selectedCard);
        }
    }

    /**
     * Simulated payment used for testing
     */
    private void simulatePayment(GenericCardModel usedCard) {
        // Waits five seconds with Thread.sleep on the calling thread, then performs the same local
        // steps as a real success: status 3, the card alias (Alias when the card has none), the
        // ticket update and the ticket printing screen.
        try {
            Thread.sleep(5000); //Esperamos 5 segundos
        } catch (InterruptedException exc) {
            Log.e("Exception", " " + exc.getMessage());
        }
        try {
            closePayProgressDialog();
            Toast.makeText(context, getString(R.string.pago_con_exito), Toast.LENGTH_LONG).show();
            ticket.setStatus("3");
            if (usedCard.getAlias() == null) {
                usedCard.setAlias("Alias");
            }
            ticket.setTarjeta(usedCard.getAlias());
            ticketDb.actualizarTicket(ticket);
        } catch (NullPointerException nexc) {
        }
        Intent intent = new Intent(context, ImprimirTicket.class);
        intent.putExtra("identificadorticket", ticket.getId());
        context.startActivity(intent);
        finish();
    }

    /**
     * Sends the payment confirmation
     */
    private void sendPayRequest(JSONObject jsonObject, final GenericCardModel usedCard) {
        // Posts the signed payment to the client endpoint with request logging off. getEc() 0
        // gives the ticket created by storeCancelledTicket status 3 and the card alias, saves it
        // and opens ImprimirTicket with its id; 1 hands over to a web payment page; 7777 and 7778
        // show the PIN error dialogs; any other value shows a generic error whose accept rejects
        // the payment.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        TypedByteArray processedData = null;
        try {
            processedData = new TypedByteArray("application/json", jsonObject.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient)).build();

            ApiEndpointInterface service = restAdapter.create(ApiEndpointInterface.class);
            service.createPayRequest(processedData, new retrofit.Callback() {

                @Override
                public void success(Object o, Response response) {
                    PayResponse payResponse = (PayResponse) o;
                    if (payResponse != null) {
                        if (payResponse.getEc() == 0) {
                            closePayProgressDialog();
                            Toast.makeText(context, getString(R.string.pago_con_exito), Toast.LENGTH_LONG).show();
                            ticket.setStatus("3");

                            if (usedCard != null) {
                                ticket.setTarjeta(usedCard.getAlias());
                            } else {
                                ticket.setTarjeta("");
                            }

                            ticketDb.actualizarTicket(ticket);
                            Intent intent = new Intent(context, ImprimirTicket.class);
                            intent.putExtra("identificadorticket", ticket.getId());
                            context.startActivity(intent);
                            finish();
                        } else if (payResponse.getEc() == 1) {
                            // A null usedCard is the NEW_CARD path, so the cached cards are marked
                            // outdated and loadCards fetches the list again next time.
                            if (usedCard == null) {
                                appManager.setCardsOutdated(true);
                            }
                            // The web page opens only when the network is up and the server sent a
                            // URL; AceptarPagoWEB returns to onActivityResult under
                            // webRequestCode.
                            if (AppUtils.isNetworkAvailable(AceptarPagoOLDDevices.this)) {
                                closePayProgressDialog();
                                if (payResponse.getUrl() != null) {
                                    openWebPayment(payResponse.getUrl());
                                }
                            } else {
                                AppUtils.showNoInternetToOperateToast(AceptarPagoOLDDevices.this);
                            }

                        } else if (payResponse.getEc() == 7777) {//mPIN Incorrecto
                            closePayProgressDialog();
                            showErrorDialog(context.getString(R.string.pin_error), payResponse.getEd(), payResponse.getEc());
                        } else if (payResponse.getEc() == 7778) {//mPIN Bloqueado
                            closePayProgressDialog();
                            showErrorDialog(context.getString(R.string.pin_lock), payResponse.getEd(), payResponse.getEc());
                        } else {
                            closePayProgressDialog();
                            showErrorDialog(context.getString(R.string.error), "" + payResponse.getEc() + ": " + payResponse.getEd(), payResponse.getEc());
                        }

                    } else {
                        closePayProgressDialog();
                        try {
                            showErrorDialog(context.getString(R.string.error), "" + payResponse.getEc() + ": " + payResponse.getEd(), payResponse.getEc());
                        } catch (NullPointerException e) {
                            Log.e("Exception: ", "" + e.toString());
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A transport failure only closes the dialog and shows toasts; the ticket
                    // keeps the cancelled form storeCancelledTicket gave it and the screen stays
                    // open.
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
     * Sends the payment cancellation
     */
    private void sendCancelRequest(final JSONObject jsonObject, final boolean finish) {
        // Posts the cancellation to the client endpoint. Inside the callback finish names the
        // boolean parameter while finish() still calls Activity.finish, since Java keeps variable
        // and method names apart. With the flag false the ticket is saved with status 1 and
        // SearchOffersActivity opens; with true the dialog shows the cancelled message for two
        // seconds before SettingsActivity opens with a reset_mpin extra.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        TypedByteArray processedData = null;
        try {
            processedData = new TypedByteArray("application/json", jsonObject.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_CLIENTE_CONTROLLER).setErrorHandler(new RetrofitErrorHandler(context)).setClient(new OkClient(okHttpClient)).build();
            ApiEndpointInterface service = restAdapter.create(ApiEndpointInterface.class);
            service.createPayCancelRequest(processedData, new retrofit.Callback() {

                @Override
                public void success(Object o, Response response) {
                    CancelPayResponse cancelPayResponse = (CancelPayResponse) o;
                    if (finish == false) {
                        closePayProgressDialog();
                        ticket.setStatus("1");
                        ticketDb.actualizarTicket(ticket);
                        finish();
                        Intent intent = new Intent(context, SearchOffersActivity.class);
                        context.startActivity(intent);
                    } else {

                        if ((payProgressDialog != null) && (payProgressDialog.isShowing())) {
                            payProgressDialog.setMessage(getString(R.string.pago_cancelado));
                        }
                        // The two-second delay keeps the cancelled message on screen before the
                        // settings screen replaces this one.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closePayProgressDialog();
                                ticket.setStatus("1");
                                ticketDb.actualizarTicket(ticket);
                                Intent intent = new Intent(context, SettingsActivity.class);
                                Bundle b = new Bundle();
                                b.putString("a", "reset_mpin");
                                intent.putExtras(b);
                                context.startActivity(intent);
                                finish();
                            }
                        }, 2000);
                    }
                }

                // A failed cancellation is handled like a completed one without reset: status 1,
                // finish and the offers screen, whatever the flag says.
                @Override
                public void failure(RetrofitError error) {
                    closePayProgressDialog();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Hubo un error con la conexi\u00f3n: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    ticket.setStatus("1");
                    ticketDb.actualizarTicket(ticket);
                    finish();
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
     * Configures the toolbar and the help text
     */
    private void configureToolbar() {
        // Hides the default title in favour of the custom toolbar_title view in Roboto Bold, and
        // replaces the up arrow with the back-arrow drawable scaled to 100 by 100 pixels and
        // tinted white with SRC_ATOP.
        toolbar.setTitle("");
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.aceptar_pago);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        title.setTypeface(font);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_arrow_back_black_48dp)).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, 100, 100, true);

        Drawable arrowBack = new BitmapDrawable(getResources(), bitmapResized);
        arrowBack.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        getSupportActionBar().setHomeAsUpIndicator(arrowBack);

        String detail_text = getString(R.string.accept_payment_details);
        if (detail_text == null) {
            detailView.setVisibility(View.INVISIBLE);
            detailIcon.setVisibility(View.INVISIBLE);
        } else {
            detailView.setText(detail_text);
        }
    }

    /**
     * Fills the payment data and configures the buttons
     */
    private void showPaymentData() {
        // Writes the request fields into their views and turns each null into an empty string, so
        // the Ticket and request bodies built later never receive null; the payment request
        // message is set only when a commerce name is known.
        if (commerceName == null) {
            commerceName = "";
            commerceView.setText("");
        } else {
            commerceView.setText(commerceName);
            messageView.setText(context.getString(R.string.payment_request));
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
            dateView.setText(DateUtils.normalizeDate(operationDate));
        }

        // Amount and currency are shown together, so missing either one blanks both; otherwise the
        // amount text is followed by the symbol CurrencySymbols gives for the currency code.
        if ((amount == null) || (currency == null)) {
            amount = "";
            currency = "";
            amountView.setText("");
        } else {
            amountView.setText(amount + " " + CurrencySymbols.currencySymbol(currency));
        }

        if (operationType == null) {
            operationTypeView.setText("");
        } else {
            operationTypeView.setText(operationType);
        }

        if (observations == null) {
            observationsView.setText("");
            observations = "";
        } else {
            observationsView.setText(observations);
        }


        cancelButton = (Button) findViewById(R.id.cancelarpago);
        // Cancel sets noneCode and opens the reject confirmation; the payment is only rejected if
        // the user confirms there.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resultCode = noneCode;
                showRejectDialog();
            }
        });
        acceptButton = (Button) findViewById(R.id.aceptarpago);
        // Accept hides both buttons and starts the card step: the discount question when discount
        // cards exist, otherwise the financial cards; offline it only shows a toast and the
        // buttons stay visible.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resultCode = firstCode;
                if (AppUtils.isNetworkAvailable(AceptarPagoOLDDevices.this)) {
                    acceptButton.setVisibility(View.INVISIBLE);
                    cancelButton.setVisibility(View.INVISIBLE);
                    if ((discountCardList != null) && (discountCardList.size() != 0)) {
                        askApplyDiscount();
                    } else {
                        showFinancialCards();
                    }
                } else {
                    AppUtils.showNoInternetToast(AceptarPagoOLDDevices.this);
                }
            }
        });

        continueButton = (Button) findViewById(R.id.button_continuar);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onContinue();
            }
        });


        // The placeholder carries the NEW_CARD pan that selectCard and requestAuthorization check
        // for.
        newCardPlaceholder = new GenericCardModel("", "", "NEW_CARD", "", "", 0, "", "", -1, -1, new CardInfo(), new CardInfo(), false, false);
        // A logged-in user gets the card list and the five-minute countdown right away; otherwise
        // login comes first, and onActivityResult starts both after a successful login.
        if (appManager.getSessionManager().isLoggedIn()) {
            messageView.setVisibility(View.VISIBLE);
            countdownView.setVisibility(View.VISIBLE);
            loadCards();
            startCountdown();
            selectedCardIndex.setVisibility(View.INVISIBLE);
        } else {
            showLoginRequiredDialog(getString(R.string.peticion_pago_recibida_sin_login_title), getString(R.string.peticion_pago_recibida_sin_login_message));
        }
        // Clicking accept in code moves straight to the discount or card step; the handler sets
        // resultCode to firstCode, so the next line restores okCode to keep the countdown able to
        // time out.
        acceptButton.performClick();
        resultCode = okCode;
    }

    /**
     * Takes the last known location if none has been received yet
     */
    private void ensureLocation() {
        // A zero in either coordinate counts as no fix yet; then the last known location of any
        // enabled provider is used.
        if ((latitude == 0.0) || (longitude == 0.0)) {
            updateLastKnownLocation();
        }
    }

    /**
     * Asks the user for the mPIN
     */
    private void showPinDialog() {
        // Shows PinRequestDialog with id 1 on the platform fragment manager; onPinEntered treats
        // id 1 with a pin as the go-ahead to pay.
        FragmentManager fragmentManager = getFragmentManager();

        PinRequestDialog dialog = PinRequestDialog.newInstance(1, getResources().getString(R.string.input_mpin), true);
        dialog.show(fragmentManager, "dialog");

    }

    /**
     * Records a rejection: a new Ticket labelled op_cancelada with status 1 is stored and its row
     * id shared through ApplicationManager, then the cancellation is sent with authStatus KO and
     * no card. Offline nothing is sent; the ticket is saved again with status 1 and the activity
     * closes only when exit is true.
     */
    public void cancelPayment(boolean exit) {
        // noneCode keeps the countdown's onFinish from rejecting the same request a second time.
        resultCode = noneCode;
        ticket = new Ticket(new String(getString(R.string.op_cancelada)), amount, operationDate, commerceName, "1", currency, latitude, longitude, observations);
        long ticketID = ticketDb.almacenarBBDD(ticket);
        ticket.setId(ticketID);
        ((ApplicationManager) context.getApplicationContext()).setTicketId(ticketID);
        if (AppUtils.isNetworkAvailable((AceptarPagoOLDDevices.this))) {
            if ((latitude == 0.0) || (longitude == 0.0)) {
                updateLastKnownLocation();
            }
            authStatus = "KO";
            sendPayment(null, false);
        } else {
            AppUtils.showNoInternetToast(AceptarPagoOLDDevices.this);
            ticket.setStatus("1");
            ticketDb.actualizarTicket(ticket);
            if (exit) {
                finish();
            }
        }
    }

    /**
     * Reads the last known location from the enabled providers
     */
    private void updateLastKnownLocation() {
        // Walks the enabled providers from the end of the list backwards and takes the first
        // non-null last known location; with none, latitude and longitude keep their current
        // values.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = null;
        List<String> providers = locationManager.getProviders(true);
        for (int i = providers.size() - 1; i >= 0; i--) {
            location = locationManager.getLastKnownLocation(providers.get(i));
            if (location != null) {
                break;
            }
        }
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    /**
     * Asks whether the operation should be rejected
     */
    public void showRejectDialog() {
        // Accept runs cancelPayment(true); No only closes the dialog and leaves the request open
        // on screen.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(getString(R.string.quiere_rechazar_op));
        dialog.setIcon(R.drawable.infoicon);
        dialog.setPositiveButton(getString(R.string.action_accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancelPayment(true);
            }
        });
        dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        dialog.show();
    }

    /**
     * Shows a payment error; a wrong mPIN (7777) may be retried
     *
     * @param title
     * @param data
     * @param ec
     */
    public void showErrorDialog(String title, String data, int ec) {
        // For 7777 the dialog offers another PIN attempt or, on cancel, saves the ticket with
        // status 2 and asks whether to reject; every other code gets a single button that rejects
        // the payment through cancelPayment.
        alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setIcon(R.drawable.infoicon);
        if (ec == 7777) {
            alertBuilder.setMessage(data + " \n " + getString(R.string.pin_error_try_again));
            alertBuilder.setPositiveButton(context.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showPinDialog();
                }
            });

            alertBuilder.setNegativeButton(context.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ticket.setStatus("2");
                    ticketDb.actualizarTicket(ticket);
                    showRejectDialog();
                }
            });
        } else {
            alertBuilder.setMessage(data);
            alertBuilder.setPositiveButton(context.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelPayment(true);
                }
            });
        }
        alertBuilder.show();
    }

    /**
     * Dismisses current progress dialog
     */
    private void closeProgressDialog() {
        // Errors while dismissing are logged and ignored, so callbacks can call this whatever
        // state the dialog is in.
        try {
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.dismiss();
            }
        } catch (Throwable t) {
            Log.e("*** AceptarPago, Error", "closeProgressDialog: " + t.getMessage());
        }
    }

    /**
     * Dismisses current pay progress dialog
     */
    private void closePayProgressDialog() {
        // The field is nulled only after a dismiss, so sendPayment creates a fresh dialog next
        // time instead of updating a closed one.
        try {
            if ((payProgressDialog != null) && (payProgressDialog.isShowing())) {
                payProgressDialog.dismiss();
                payProgressDialog = null;
            }
        } catch (Throwable t) {
            Log.e("*** AceptarPago, Error", "closePayProgressDialog: " + t.getMessage());
        }
    }

    public void onCardsListLoaded() {
    }

    private void openWebPayment(String url) {
        // Starts AceptarPagoWEB for a result with the server's address in a url extra; only a
        // RESULT_CANCELED return is acted on in onActivityResult.
        Intent intent = new Intent(context, AceptarPagoWEB.class);
        Bundle b = new Bundle();
        b.putString("url", url);
        intent.putExtras(b);
        startActivityForResult(intent, webRequestCode);
    }

    public void showLoginRequiredDialog(String title, String data) {
        // Accept opens LoginActivity for a result, prefilled with the request's user when one was
        // given; Cancel and dismissing the dialog both reject the payment through cancelPayment.
        alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(data);
        alertBuilder.setIcon(R.drawable.infoicon);
        alertBuilder.setPositiveButton(context.getString(R.string.action_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, LoginActivity.class);
                Bundle b = new Bundle();
                if (loginUser != null) {
                    b.putString("email", loginUser);
                }
                intent.putExtras(b);
                startActivityForResult(intent, loginRequestCode);
            }
        });

        alertBuilder.setNegativeButton(context.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelPayment(true);
            }
        });
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelPayment(true);
            }
        });
        alertBuilder.show();
    }

    /**
     * Five minute countdown for the payment request
     */
    private void startCountdown() {
        // Counts 300 seconds in one-second ticks, showing the whole seconds left and changing
        // colour below 50, 40, 30, 20 and 10 seconds; the timer is not kept in a field, so the
        // resultCode check in onFinish is what stops a handled request from acting on expiry.
        new CountDownTimer(300000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 24500 ms left shows 24; at 25 seconds
                // the checks for 50, 40 and 30 all pass and the last one wins, so the text is
                // amarillo.
                long counter = millisUntilFinished / 1000;
                if (counter <= 50) {
                    countdownView.setTextColor(context.getResources().getColor(R.color.verde2));
                }
                if (counter <= 40) {
                    countdownView.setTextColor(context.getResources().getColor(R.color.turquesa));
                }
                if (counter <= 30) {
                    countdownView.setTextColor(context.getResources().getColor(R.color.amarillo));
                }
                if (counter <= 20) {
                    countdownView.setTextColor(context.getResources().getColor(R.color.naranja));
                }
                if (counter <= 10) {
                    countdownView.setTextColor(context.getResources().getColor(R.color.rojo_2));
                }
                countdownView.setText("" + counter);
            }

            public void onFinish() {
                // On expiry an untouched request is re-posted as a notification and the screen
                // closes; a request already flagged idle, or one from a link, is rejected instead,
                // so a second timeout cannot loop back into another notification.
                if (resultCode == okCode) {
                    countdownView.setText("--");
                    resultCode = secondCode;
                    if (!userIdle) {
                        notifyUserIdle();
                        finish();
                    } else {
                        cancelPayment(true);
                    }
                }
            }
        }.start();
    }

    /**
     * Called when the countdown expires: re-posts the request as a notification
     */
    private void notifyUserIdle() {
        // Adds the USER_IDLE marker to the original extras, so the activity reopened from the
        // notification reads userIdle as true, stays silent and rejects on its next timeout; it
        // needs intentExtras, which only readIntentExtras sets.
        intentExtras.putString("USER_IDLE", "USER_IDLE");
        showPaymentNotification(intentExtras, commerceName);
    }

    /**
     * Shows a notification that reopens this payment request
     *
     * @param b
     * @param user
     */
    public void showPaymentNotification(Bundle b, String user) {
        // The PendingIntent reopens this activity with the given extras, brings an existing
        // instance to the front and can be fired only once; the notification uses the commerce
        // name as title.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String summary = new String(getString(R.string.pulse_peticion_pago_recibida));
        Intent resultIntent = new Intent(context, AceptarPagoOLDDevices.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        resultIntent.putExtras(b);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
        Notification notification = new NotificationCompat.Builder(context).setContentIntent(resultPendingIntent).setSmallIcon(R.drawable.pt_notification).setTicker(getString(R.string.op_recibida)).setContentTitle(user).setContentText(summary).build();
        // The light blinks green, 300 ms on and 1000 ms off.
        notification.ledARGB = Color.GREEN;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.flags = Notification.FLAG_SHOW_LIGHTS;
        // OR-ing keeps FLAG_SHOW_LIGHTS from the line above and adds FLAG_AUTO_CANCEL, so tapping
        // the notification also removes it.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(getNotificationId(), notification);
    }

    /**
     * @return id for the notification
     */
    public int getNotificationId() {
        // Parses AppUtils.getShortTimestamp() as an int; notifications posted at different
        // timestamps get different ids, so a later one does not replace an earlier one.
        return Integer.valueOf(AppUtils.getShortTimestamp());
    }

    /**
     * Stores the ticket as cancelled before the payment is sent
     */
    private void storeCancelledTicket() {
        // Stores the ticket in its cancelled form before anything is sent, so a record exists
        // whatever the outcome; sendPayRequest later gives this same object status 3 on success,
        // and every callback updates this ticket field.
        ticket = new Ticket(new String(getString(R.string.op_cancelada)), amount, operationDate, commerceName, "1", currency, latitude, longitude, observations);
        long ticketID = ticketDb.almacenarBBDD(ticket);
        ticket.setId(ticketID);
        appManager = (ApplicationManager) getApplicationContext();
        appManager.setTicketId(ticketID);
    }

    /**
     * Applies the selected discount card
     */
    private void applyDiscount() {
        // Acts only once a discount card is selected. When the discount leaves something to pay,
        // configureCardsData swaps the pager back to the financial cards before they are shown;
        // when it covers everything, showFinancialCards goes straight to confirmPayment.
        if (AppUtils.isNetworkAvailable(AceptarPagoOLDDevices.this)) {
            if (selectedDiscountCard != null) {
                if (!fullyCoveredByDiscount) {
                    configureCardsData();
                }
                showFinancialCards();
            }
        } else {
            AppUtils.showNoInternetToOperateToast(AceptarPagoOLDDevices.this);
        }
    }

    /**
     * Confirms the payment with the selected card
     */
    private void confirmPayment() {
        // Needs a selected financial card, also when the discount covers the whole amount. It
        // marks the countdown as handled, fills in a missing location, stores the provisional
        // cancelled ticket and then asks for authorization.
        if (AppUtils.isNetworkAvailable(AceptarPagoOLDDevices.this)) {
            if ((selectedCard != null)) {
                resultCode = firstCode;
                ensureLocation();
                storeCancelledTicket();
                requestAuthorization();
            }
        } else {
            AppUtils.showNoInternetToOperateToast(AceptarPagoOLDDevices.this);
        }
    }

    /**
     * Pays directly for a new card, otherwise asks for the mPIN
     */
    private void requestAuthorization() {
        // A card whose pan is NEW_CARD is paid without the mPIN and sent without a card id; every
        // other card first goes through the PIN dialog.
        if (selectedCard != null) {
            if (selectedCard.getPan().contentEquals("NEW_CARD")) {
                if (AppUtils.isNetworkAvailable((AceptarPagoOLDDevices.this))) {
                    authStatus = "OK";
                    sendPayment(null, false);
                } else {
                    AppUtils.showNoInternetToOperateToast(AceptarPagoOLDDevices.this);
                }
            } else {
                showPinDialog();
            }
        }
    }

    /**
     * Vibrates and plays the notification sound
     */
    private void alertNewRequest() {
        // Get instance of Vibrator from current Context
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for two seconds and plays the default notification sound on the notification
        // stream; the player releases itself when playback ends, and any setup failure is only
        // logged.
        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final MediaPlayer player = new MediaPlayer();
        try {
            vibrator.vibrate(2000);
            player.setDataSource(context, ring);
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    player.release();
                }
            });
            player.start();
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
     * exit
     *
     * @param v
     */
    public void exit(View v) {
        // Closes the screen without sending a cancellation or touching any ticket.
        finish();
    }

    /**
     * Reads the payment data from the intent extras or the launching URI
     *
     * @return
     */
    private boolean parseIntentScheme() {
        // Looks at the m extra first and at the launch URI only when that extra is absent. For the
        // app's custom scheme the m query parameter is decoded with CryptoUtils.decodeParam and
        // parsed; for http and https the data parameter is kept for the server. True means one of
        // these paths was taken, including a custom-scheme URI without m, which is turned into the
        // error view; any other scheme, or no URI, returns false.
        boolean hasSchemaData = false;
        Uri data;
        String scheme;
        if (getIntent() != null) {
            data = getIntent().getData();
            Bundle bundle = getIntent().getExtras();

            if (bundle != null && bundle.getString("m") != null) {
                String encodedData = bundle.getString("m");
                if (encodedData != null) {
                    hasSchemaData = parseSchemeData(CryptoUtils.decodeParam(encodedData));
                }
            } else if (data != null) {
                scheme = data.getScheme();
                if (scheme != null) {
                    if (scheme.equals("pellavo")) {
                        String encodedData = data.getQueryParameter("m");
                        if ((encodedData != null)) {
                            hasSchemaData = parseSchemeData(CryptoUtils.decodeParam(encodedData));
                        } else {//We reached the schema but without data from transaction
                            schemaError = true;
                            showErrorView(modeTwo);
                            hasSchemaData = true;
                        }
                    } else if (scheme.equals("http") || scheme.equals("https")) {
                        urlData = data.getQueryParameter("data");
                        fromUrl = true;
                        hasSchemaData = true;
                    } else {//No valid scheme too
                        Log.e("####scheme", "INCORRRECTO");
                    }
                } else {//NULL Scheme
                    Log.e("####scheme", "NULL");
                }
            } else {//NULL DATA SCHEMA
                Log.e("####data", "NULL");
            }
        }
        return hasSchemaData;
    }

    /**
     * Parses the payment data received in JSON form
     *
     * @param scheme_data
     * @return
     */
    private boolean parseSchemeData(String scheme_data) {
        // Reads a JSON object whose keys to, ido, fec, imp, com, mo and obs are required and u,
        // tar and tarDto optional, with ido read as an integer. It returns false only for null
        // input: invalid JSON gives the invalid-data view and a missing or mistyped key the
        // invalid-user view, both setting schemaError while the result stays true.
        AppUtils.logMessage("###SCHEMA_DATA", scheme_data);
        JSONObject params;
        boolean hasSchemaParams = true;
        if (scheme_data != null) {
            try {
                params = new JSONObject(scheme_data);
            } catch (Throwable t) {
                Log.e(logTag, t.getMessage());
                schemaError = true;
                showErrorView(modeTwo);
                return hasSchemaParams;
            }
            if (params != null) {
                try {
                    operationType = params.getString("to");
                    if (params.has("u")) {
                        loginUser = params.getString("u");
                    } else {
                        // Without u, the login prefill falls back to the stored email.
                        loginUser = email;
                    }
                    operationId = String.valueOf(params.getInt("ido"));
                    operationDate = params.getString("fec");
                    amount = params.getString("imp");
                    commerceName = params.getString("com");
                    currency = params.getString("mo");
                    observations = params.getString("obs");
                    if (params.has("tar")) {
                        cardListJson = params.getString("tar");
                    } else {
                        cardListJson = email;
                    }

                    if (params.has("tarDto")) {
                        // tarDto may be a JSON array rather than a string, so get().toString()
                        // keeps its JSON text for parseDiscountCards.
                        discountCardsJson = params.get("tarDto").toString();
                    }

                    if (discountCardsJson != null) {
                        parseDiscountCards();
                    }
                } catch (Throwable t) {
                    schemaError = true;
                    showErrorView(modeThree);
                }
            } else {//No data received from scheme
                schemaError = true;
                showErrorView(modeTwo);
            }
        } else {
            hasSchemaParams = false;
        }
        return hasSchemaParams;
    }

    /**
     * Error processing schema data
     *
     * @param mode
     */
    private void showErrorView(int mode) {

        // Replaces the whole layout with error_view, so the payment views found in onCreate leave
        // the screen; the mode only picks the message, and a value outside 0 to 3 leaves the
        // layout's own text.
        setContentView(R.layout.error_view);
        setTitle(context.getString(R.string.ups));
        TextView message = (TextView) findViewById(R.id.tv_message);
        switch (mode) {

            case modeZero: //NO params for payment
                message.setText(context.getString(R.string.no_params_for_payment_message));
                break;

            case modeOne: // Not enough params to pay
                message.setText(context.getString(R.string.num_params_for_payment_message));
                break;

            case modeTwo: //Not valid date for payment
                message.setText(context.getString(R.string.not_valid_for_payment_message));
                break;

            case modeThree: // Invalid user
                message.setText(context.getString(R.string.invalid_user_for_payment_message));
                break;
        }
    }

    /**
     * Reads the payment data from the intent extras
     *
     * @return
     */
    private boolean readIntentExtras() {
        // Fills the request fields from named extras such as divisa, comercio, idoperacion, fecha
        // and importe; missing keys leave nulls that showPaymentData later blanks. Returns false
        // only when there are no extras at all.
        boolean hasMaxParams = true;
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            currency = intentExtras.getString("divisa");
            commerceName = intentExtras.getString("comercio");
            operationId = intentExtras.getString("idoperacion");
            operationDate = intentExtras.getString("fecha");
            amount = intentExtras.getString("importe");
            operationType = intentExtras.getString("tipooperacion");
            cardListJson = intentExtras.getString("listatarjetas");
            discountCardsJson = intentExtras.getString("listatarjetas_dto");
            cccListJson = intentExtras.getString("listaccc");
            operationRef = intentExtras.getString("idoperacion");
            observations = intentExtras.getString("observaciones");
            loginUser = intentExtras.getString("u");
            // The USER_IDLE marker is added by notifyUserIdle, so it is present when the request
            // was reopened from the timeout notification.
            String value_s = intentExtras.getString("USER_IDLE");
            if ((value_s != null) && (value_s.equals("USER_IDLE"))) {
                userIdle = true;
            }
            if (!userIdle) {
                alertNewRequest();
            }
            String value_f = intentExtras.getString("SIMULATE");
            // The SIMULATE extra counts only in a debuggable build and only with the exact value
            // FOR TESTING; otherwise simulated stays false and payments go to the server.
            boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (debuggable && (value_f != null) && (value_f.equals("FOR TESTING"))) {
                simulated = true;
            }
            if (discountCardsJson != null) {
                parseDiscountCards();
            }
        } else {
            hasMaxParams = false;
        }
        return hasMaxParams;
    }

    /**
     * Uses the cached cards or requests them from the server
     */
    private void loadCards() {
        // Uses the shared card cache unless it is missing or marked outdated; then, online, the
        // list is fetched and updateCardsList runs from the callback, while offline a toast is the
        // only result and no pager is built.
        if (appManager.areCardsOutdated() || (appManager.getGenericCards() == null)) {
            if (AppUtils.isNetworkAvailable(AceptarPagoOLDDevices.this)) {
                requestCardsList();
            } else {
                AppUtils.showToast(this, getString(R.string.no_internet_to_get_cards_list));
            }
        } else {
            updateCardsList();
        }
    }

    /**
     * Shows the discount cards
     */
    public void showDiscountCards() {


        // Switches the card area to discount mode: the summary and buttons are hidden, the
        // discount and total rows shown, and the continue button relabelled to apply the discount;
        // showingDiscounts makes the next continue go to confirmDiscount, and pager errors are
        // only logged.
        selectedCardIndex.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);
        cardsLayout.setVisibility(View.VISIBLE);
        discountLayout.setVisibility(View.VISIBLE);
        totalLayout.setVisibility(View.VISIBLE);
        continueButton.setText(getString(R.string.action_apply_discount));
        if (discountCardList.size() > 0) {
            detailView.setText(getString(R.string.select_many_card_discount_help));
        } else {
            detailView.setText(getString(R.string.select_one_card_discount_help));
        }
        showingDiscounts = true;
        try {
            configureDTOCardsData();
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        } catch (Throwable t) {
            Log.e(logTag, t.getMessage());
        }
    }

    /**
     * Shows the financial cards, or pays directly when the discount covers the amount
     */
    public void showFinancialCards() {
        // Leaves discount mode; when the discount covers everything it confirms at once, otherwise
        // it shows the financial cards and the default-card star for the current position. The
        // star needs favoriteIcon, which configureCardsData looks up, and errors are only logged.
        showingDiscounts = false;
        if (fullyCoveredByDiscount) {
            confirmPayment();
        } else {
            selectedCardIndex.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
            cardsLayout.setVisibility(View.VISIBLE);
            continueButton.setText(getString(R.string.accept));
            detailView.setText(getString(R.string.select_financial_card_help));
            try {
                if ((financialCards != null) && (financialCards.size() > selectedCardIndexValue)) {
                    if ((financialCards.get(selectedCardIndexValue) != null) && (financialCards.get(selectedCardIndexValue).getIdTarjeta() != null) && (appManager.getDefaultCardId() != null)) {
                        if (financialCards.get(selectedCardIndexValue).getIdTarjeta().contentEquals(appManager.getDefaultCardId())) {
                            if (cardsLayout.getVisibility() == View.VISIBLE) {
                                favoriteIcon.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                Log.e(logTag, t.getMessage());
            }
        }
    }

    /**
     * Builds the card models for the discount cards
     *
     * @return
     */
    public ArrayList<GenericCardModel> buildDiscountCardModels() {
        // Converts each DiscountCard into a GenericCardModel the pager can show: a cad value such
        // as 05/27 is split into 05 and 27 (any other shape gives blanks), the image goes on the
        // front face, and a positive balance is formatted as EUR by AppUtils.formatCurrency,
        // otherwise 0,00. Any error returns an empty list.
        ArrayList<GenericCardModel> discountCardsListAux;
        try {
            discountCardsListAux = new ArrayList<GenericCardModel>();
            GenericCardModel model;
            for (DiscountCard discountCard : discountCardList) {
                String mesCad = "";
                String anoCad = "";
                if ((discountCard.getCad() != null) && (discountCard.getCad().contains("/"))) {
                    String[] cad_array = discountCard.getCad().split("/");
                    if (cad_array.length == 2) {
                        mesCad = cad_array[0];
                        anoCad = cad_array[1];
                    }
                }
                CardInfo frontCard = new CardInfo();
                frontCard.setImg(discountCard.getImg());
                String saldoStr = "0,00";
                if (discountCard.getSaldo() > 0) {
                    // updateDiscountAmounts reads this saldo text back by stripping the euro sign
                    // and non-breaking spaces and turning the comma into a dot, so both methods
                    // must keep the same format.
                    saldoStr = AppUtils.formatCurrency(discountCard.getSaldo(), "EUR");
                }
                AppUtils.logMessage("###Saldo", " " + saldoStr);

                model = new GenericCardModel(String.valueOf(discountCard.getIdt()), discountCard.getAlias(), "", mesCad, anoCad, 1, saldoStr, "EUR", 3, 0, frontCard, new CardInfo(), false, false);
                discountCardsListAux.add(model);
            }
        } catch (Throwable t) {
            Log.e("Error", " " + t.getMessage());
            discountCardsListAux = new ArrayList<GenericCardModel>();
        }
        return discountCardsListAux;
    }

    /**
     * Configures the pager with the discount cards
     */
    public void configureDTOCardsData() {
        // Builds a new adapter over the discount models, passing false as the last argument where
        // configureCardsData passes true, attaches a tap detector that sends confirmed single taps
        // to onContinue, and reselects selectedDiscountIndex so the amounts are computed at once.
        discountCards = buildDiscountCardModels();
        AppUtils.logMessage("#####", "-configureDTOCardsData-");
        pagerAdapter = new CardPagerAdapter(getSupportFragmentManager(), AceptarPagoOLDDevices.this, discountCards, false);
        pager = (ViewPager) findViewById(R.id.pager);

        final GestureDetector gestureDetector = new GestureDetector(AceptarPagoOLDDevices.this, new SingleTapListener());

        // Returning false lets the ViewPager still receive every touch, so swiping keeps working
        // while the detector watches for taps.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        try {
            pager.setAdapter(pagerAdapter);
        } catch (Throwable t) {
            Log.e("Exception", " " + t.getMessage());
        }
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(pager);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectedDiscountIndex = position;
                selectDiscountCard(selectedDiscountIndex);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        selectDiscountCard(selectedDiscountIndex);
    }

    /**
     * Accepts only positions inside the list (position + 1 <= size, so position < size); otherwise
     * the previous selection and amounts stay.
     */
    public void selectDiscountCard(int position) {
        if ((discountCards != null) && (discountCards.size() > 0) && ((position + 1) <= discountCards.size())) {
            selectedDiscountCard = discountCards.get(position);
            updateDiscountAmounts();
        }
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Configures the pager with the financial cards
     */
    public void configureCardsData() {
        // Finds the pager and installs the tap detector only on the first call; later calls reuse
        // them. The adapter is cleared before a new one over financialCards is set, so the
        // ViewPager drops the previous adapter's pages, and the current position is reselected at
        // the end.
        if (pager == null) {
            pager = (ViewPager) findViewById(R.id.pager);
            final GestureDetector gestureDetector = new GestureDetector(AceptarPagoOLDDevices.this, new SingleTapListener());
            pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
        }
        try {
            pager.setAdapter(null);
            AppUtils.logMessage("#####", "-configureCardsData-");
            pagerAdapter = new CardPagerAdapter(getSupportFragmentManager(), AceptarPagoOLDDevices.this, financialCards, true);
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
            pager.setAdapter(pagerAdapter);
        } catch (Throwable t) {
            Log.e("Exception", " " + t.getMessage());
        }
        favoriteIcon = (ImageView) findViewById(R.id.imagen_estrella);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(pager);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectedCardIndexValue = position;
                selectCard(selectedCardIndexValue);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        selectCard(selectedCardIndexValue);
    }

    /**
     * Selects the card at position and shows the star only for the default card, never for the
     * NEW_CARD placeholder and only while the card area is visible; out-of-range positions hide
     * the star and keep the previous selectedCard.
     */
    public void selectCard(int position) {
        if (financialCards != null) {
            if ((financialCards.size() > 0) && ((position + 1) <= financialCards.size())) {
                selectedCard = financialCards.get(position);
                if ((financialCards.get(position).getIdTarjeta().contentEquals(appManager.getDefaultCardId()))) {
                    if (selectedCard.getPan().contentEquals("NEW_CARD")) {
                        favoriteIcon.setVisibility(View.INVISIBLE);
                    } else {
                        if (cardsLayout.getVisibility() == View.VISIBLE) {
                            favoriteIcon.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    favoriteIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                favoriteIcon.setVisibility(View.INVISIBLE);
            }
        }
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the payment data received through an http(s) link
     */
    private void loadPaymentData(String info) {
        // Offline, only a toast is shown and the screen keeps its layout without any payment data.
        if (AppUtils.isNetworkAvailable(AceptarPagoOLDDevices.this)) {
            requestPaymentData(info);
        } else {
            AppUtils.showToast(this, getString(R.string.no_internet_to_get_cards_list));
        }
    }

    /**
     * Cancels the payment and goes on to reset the mPIN
     */
    public void cancelAndResetPin() {
        // Same ticket handling as cancelPayment, but the cancellation is sent with the idle flag
        // true, so sendCancelRequest ends in SettingsActivity with reset_mpin; offline only a
        // toast is shown and the stored ticket keeps status 1.
        resultCode = noneCode;
        ticket = new Ticket(new String(getString(R.string.op_cancelada)), amount, operationDate, commerceName, "1", currency, latitude, longitude, observations);
        long ticketID = ticketDb.almacenarBBDD(ticket);
        ticket.setId(ticketID);
        ((ApplicationManager) context.getApplicationContext()).setTicketId(ticketID);
        if (AppUtils.isNetworkAvailable((AceptarPagoOLDDevices.this))) {
            if ((latitude == 0.0) || (longitude == 0.0)) {
                updateLastKnownLocation();
            }
            authStatus = "KO";
            sendPayment(null, true);
        } else {
            AppUtils.showNoInternetToast(AceptarPagoOLDDevices.this);
        }
    }

    /**
     * Asks whether a discount card should be applied
     */
    private void askApplyDiscount() {
        // Singular texts for one discount card, plural ones for more; id 11 matches the case in
        // onMessageReceived that shows the discount or financial cards.
        String message = getString(R.string.apply_one_discount_message);
        String aceptar = getString(R.string.apply_one_discount_accept_message);
        String cancelar = getString(R.string.apply_one_discount_cancel_message);
        if (discountCardList.size() > 1) {
            message = getString(R.string.apply_many_discount_message);
            aceptar = getString(R.string.apply_many_discount_accept_message);
            cancelar = getString(R.string.apply_many_discount_cancel_message);
        }
        try {
            PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, aceptar, cancelar, message, 11, null).show(getSupportFragmentManager(), "");
        } catch (Exception e) {
            Log.e("Exception", e.getMessage());
        }
    }

    /**
     * Shows the applied discount and the final amount
     */
    private void confirmDiscount() {
        // Builds an HTML fragment from the text now shown in the discount and total switchers,
        // with the total in large red bold, and passes it under amount_to_pay to dialog 12; when
        // the discount covers everything, the prompt to pick a financial card is dropped since no
        // card list follows.
        String message = getString(R.string.select_financial_card_message);
        String aceptar = getString(R.string.accept);
        String cancelar = getString(R.string.cancel);
        String message_ = getString(R.string.discount_applied);
        message_ += " <b>" + ((TextView) discountSwitcher.getCurrentView()).getText() + "</b>. ";
        message_ += getString(R.string.final_amount);
        message_ += " <b><big><font color=\"red\">" + ((TextView) totalSwitcher.getCurrentView()).getText() + "</font></big></b>. ";
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("amount_to_pay", message_);
        if (fullyCoveredByDiscount) {
            message = "";
            aceptar = getString(R.string.accept);
            cancelar = getString(R.string.cancel);
        }
        try {
            PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, aceptar, cancelar, message, 12, params).show(getSupportFragmentManager(), "");
        } catch (Exception e) {
            Log.e("Exception", e.getMessage());
        }
    }

    /**
     * Computes the discount and the remaining amount for the selected discount card
     */
    private void updateDiscountAmounts() {
        // Parses the selected card's balance and the request amount after removing the euro sign
        // and non-breaking spaces and turning commas into dots. Example: amount 12,50 with balance
        // 5,00 € gives a discount of 5 and 7.5 to pay; amount 3,00 with balance 5,00 € caps the
        // discount at 3, leaves 0 to pay and sets fullyCoveredByDiscount.
        float toPay = 0.0f;
        float discount = 0.0f;
        try {
            // Text that cannot be parsed is caught below, leaving the switchers and
            // fullyCoveredByDiscount unchanged.
            discount = Float.parseFloat(selectedDiscountCard.getSaldoMon().replace("\u20ac", "").trim().replace(",", ".").trim().replaceAll("\u00a0", ""));
            String currentAmount = amount.replace(",", ".").trim().replaceAll("\u00a0", "");
            float _amount = Float.parseFloat(currentAmount.trim());
            if (_amount > discount) {
                toPay = _amount - discount;
                AppUtils.logMessage("####[1] A PAGAR: ", "" + toPay);
                AppUtils.logMessage("####[1] DTO: ", "" + discount);
                fullyCoveredByDiscount = false;
            } else {
                AppUtils.logMessage("####[2] A PAGAR: ", "" + toPay);
                AppUtils.logMessage("####[2] DTO: ", "" + _amount);
                fullyCoveredByDiscount = true;
                discount = _amount;
            }
            String newCurrentTotalAmountString = formatAmount(toPay) + " " + CurrencySymbols.currencySymbol(currency);
            String discountAmountString = formatAmount(discount) + " " + CurrencySymbols.currencySymbol(currency);
            discountSwitcher.setText("-" + discountAmountString);
            totalSwitcher.setText(newCurrentTotalAmountString);
        } catch (Throwable t) {
            Log.e("Error", t.getMessage());
        }
    }

    /**
     * formatAmount
     *
     * @param amount
     * @return
     */
    private String formatAmount(Float amount) {
        // Always two decimals with grouping, using the default locale's separators: 1234.5 becomes
        // 1,234.50 in an English locale.
        String amountF = "";
        DecimalFormat format = new DecimalFormat("#,###,##0.00");
        amountF = format.format(amount);
        return amountF;
    }

    /**
     * Configures the discount and total text switchers
     */
    private void configureSwitchers() {
        // A TextSwitcher needs its factory before setText; each factory creates right-aligned bold
        // 14 sp text, green for the discount and blue for the total, and both switchers animate
        // the old text out and the new text in.
        discountSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView t = new TextView(context);
                t.setGravity(Gravity.RIGHT);
                t.setTextSize(14);
                t.setTypeface(null, 1);
                t.setTextColor(Color.GREEN);
                return t;
            }
        });
        totalSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView t = new TextView(context);
                t.setGravity(Gravity.RIGHT);
                t.setTextSize(14);
                t.setTextColor(Color.BLUE);
                t.setTypeface(null, 1);
                return t;
            }
        });

        discountSwitcher.setInAnimation(context, R.anim.abc_grow_fade_in_from_bottom);
        discountSwitcher.setOutAnimation(context, R.anim.abc_shrink_fade_out_from_bottom);
        totalSwitcher.setInAnimation(context, R.anim.abc_grow_fade_in_from_bottom);

        totalSwitcher.setOutAnimation(context, R.anim.abc_shrink_fade_out_from_bottom);
    }

    private void onContinue() {
        // Shared by the continue button and single taps on the pager, so both move the flow
        // forward the same way.
        if (showingDiscounts) {
            confirmDiscount();
        } else {
            confirmPayment();
        }
    }

    /**
     * onSingleTapConfirmed fires only after the double-tap timeout has passed, so a double tap on
     * the pager does not trigger onContinue.
     */
    class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onContinue();
            return true;
        }
    }

}
