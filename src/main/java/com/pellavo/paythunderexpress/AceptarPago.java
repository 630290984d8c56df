package com.pellavo.paythunderexpress;

import android.app.Activity;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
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

import com.google.gson.Gson;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.BBDD.BDListaTicket;
import com.pellavo.paythunderexpress.adapter.CardPagerAdapter;
import com.pellavo.paythunderexpress.adapter.GenericCardAdapter;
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
 * Activity for API 23 and above that implements the PIN dialog and fingerprint callbacks.
 * flowState, paymentStatus and ticket are shared state that many methods read, so the order in
 * which they are written matters.
 */
public class AceptarPago extends AppCompatActivity implements PinRequestDialog.PinListener, FingerprintListener {

	public final String TAG = AceptarPago.class.getName();

	private SharedPreferences prefs = null;
	private String savedUser = null;
	private String userEmail = null;
	private String merchantName = null;
	private String operationId = null;
	private String operationDate = null;
	private String amount = null;
	private String operationType = null;
	private String userName = null;
	private String terminalId = null;
	private String currency = null;
	private String registrationId = null;
	private String observations = null;
	private int pinAttempts = 3;

	private Ticket ticket = null;
	private BDListaTicket ticketDb = null;
	private String cardsList = null;
	private String discountCardsJson = null;
	private String cccListJson = null;
	private String operationIdBackup = null;

	private double latitude = 0;
	private double longitude = 0;

	private LocationManager locationManager = null;
	private LocationListener locationListener = null;

	// views
	private RelativeLayout contentLayout;
	private TextView merchantNameView = null;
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
	private TextView remainingView = null;
	private String mpin = null;

	private LinearLayout cardsLayout = null;
	private LinearLayout buttonsLayout = null;
	private RelativeLayout accountLayout = null;
	private View discountCardLayout = null;
	private View discountLayout = null;
	private View totalLayout = null;
	private View discountInfoView = null;

	private Spinner discountSpinner = null;

	/**
	 * Device key read from the preference "clave_pin". confirmPayment feeds it into both
	 * signWithPin calls, so an empty value still produces signatures, built from an empty key.
	 */
	private String pinKey = null;
	/**
	 * Key read from the preference "clave_f_pin". It is used only as the last input of s2 when the
	 * fingerprint route is active; the mPIN route uses mpin there instead.
	 */
	private String fingerprintKey = null;

	/**
	 * Position of the current page in the financial card pager. It is kept across configureCards
	 * rebuilds, so the same position is selected again when the adapter is replaced.
	 */
	private int cardIndex = 0;
	/**
	 * Position of the current discount card. setupDiscountSpinner resets it to 0, and the discount
	 * pager updates it on page changes.
	 */
	private int discountIndex = 0;

	// Fingerprint api
	private boolean fingerprintReady;
	private KeyStore keyStore;
	private KeyGenerator keyGenerator;
	private Cipher cipherDefault;
	private Cipher cipherBackup;
	private FingerprintDialogFragment fingerprintDialog;
	private SharedPreferences.Editor prefsEditor;

	private ApplicationManager appManager = null;
	private CardPagerAdapter cardPagerAdapter = null;
	private ViewPager viewPager = null;
	private PageIndicator pageIndicator = null;
	private ImageView starImage = null;

	private AlertDialog.Builder dialogBuilder = null;

	private Bundle extras;

	/**
	 * Request code for the external web payment activity. onActivityResult compares against it to
	 * tell a web return from a login return.
	 */
	private int webRequestCode = 1;

	/**
	 * When true, confirmPayment skips the network and goes straight to onPaymentSuccess.
	 * parseExtras turns it on only for the "SIMULATE" extra in a debuggable build.
	 */
	private boolean simulateMode = false;

	private ProgressDialog loadingDialog = null;

	private String storedEmail = null;
	private String sessionKey = null;

	private Toolbar toolbar;

	private ProgressDialog paymentDialog = null;

	/**
	 * Set by the accept button's click handler while cardsLoading is true. sendLoadCardsRequest
	 * reads it once the card list has arrived and runs continuePay if it is set.
	 */
	private boolean pendingPay = false; // el usuario ha efectuado la acción de pagar antes de que las tarjetas estuviesen listas

	/**
	 * Either "OK" or "KO". It must be set before confirmPayment is called, because that method
	 * picks the dialog text, the "ua" value, the signatures and the endpoint from it.
	 */
	private String paymentStatus = null;

	/**
	 * Values for flowState. startCountdown's onFinish acts only while the state is still
	 * stateInitial, so startPayment (stateConfirmed) and any cancel path (stateUnset) disarm the
	 * timeout.
	 */
	private final int stateUnset = -1;
	private final int stateInitial = 0;
	private final int stateConfirmed = 1;
	private final int stateFinished = 2;

	private final int defaultMode = 1;

	private int flowState = stateInitial; // estado del flujo de pago

	// request codes para llamadas a otras actividades y dialogos
	private final int loginRequestCode = 77;

	// modos del flujo de pago
	private final int modeZero = 0;
	private final int modeOne = 1;
	private final int modeTwo = 2;
	private final int modeThree = 3;
	private final int modeFour = 4;

	private String webData = null; // datos de operación recibidos por la url

	private GenericCardAdapter discountAdapter = null;

	/**
	 * Card under the pager's current page, set by onCardSelected. onAcceptClicked and startPayment
	 * do nothing while it is null.
	 */
	private GenericCardModel selectedCard = null;
	/**
	 * Discount card under the current discount page or spinner row. If it is non-null, its id is
	 * sent as "idt_dto" in the pay request, and updateDiscountAmounts reads its balance.
	 */
	private GenericCardModel selectedDiscountCard = null;

	/**
	 * Placeholder model whose pan is "NEW_CARD". startPayment checks a selected card for this pan
	 * and then pays with no card id and no authentication step.
	 */
	private GenericCardModel newCard = null;

	/**
	 * Financial cards for the pager, filled by loadSelectedCards from the cached list and filtered
	 * by cardsList.
	 */
	private ArrayList<GenericCardModel> cards = new ArrayList<>();
	private ArrayList<GenericCardModel> discountCards = new ArrayList<>();

	/**
	 * Card list most recently parsed from the server. sendLoadCardsRequest also puts this list
	 * into ApplicationManager as the shared cache.
	 */
	private ArrayList<GenericCardModel> loadedCards;

	private TextView messageView = null;

	private TextView detailView = null;
	private ImageView detailImage = null;

	/**
	 * True when the request came through Intent data or from a USER_IDLE notification. When the
	 * countdown expires, this decides between raising a notification and finishing, or cancelling
	 * the payment.
	 */
	private boolean userIdle = false;
	private boolean paramsInvalid = false; // indica si llegaron los parámetros necesarios en la petición de pago o no
	private boolean launchedFromWeb = false; // indica si se lanzó la activity desde una página web
	private boolean hasIntentData = false; // indica que el Intent contiene datos de la operación

	private ArrayList<DiscountCard> discountCardList = null;

	/**
	 * Decides what the continue button and a pager tap do: true shows the discount confirmation,
	 * false goes on to onAcceptClicked.
	 */
	private boolean applyingDiscount = false;

	private Context context = null;

	/**
	 * Set by updateDiscountAmounts when the discount balance covers the whole amount. In that case
	 * showCardsAfterDiscount does not rebuild the financial card pager.
	 */
	private boolean fullyDiscounted = false;

	private boolean mpinRequired = false;

	private final boolean forceFastPin = false;

	private final boolean checkDeviceSupport = true;

	private boolean usingFingerprint = false;

	/**
	 * True while a server card fetch is in flight. The accept button checks it to choose between
	 * continuing now and deferring through pendingPay.
	 */
	private boolean cardsLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE stops screenshots and screen recording of this window and blanks its preview
		// in the recent apps list.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		this.context = this;

		// Las versiones previas a Android 6.0 tienen su propia activity
		if (Build.VERSION.SDK_INT < 23){
			AppUtils.logMessage("####", " Redirecciono a versi\u00f3n pre 23...");
			Intent intent = new Intent(this.context, AceptarPagoCompat.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if(getIntent()!=null) {
				if(getIntent().getExtras()!=null) {
					intent.putExtras(getIntent().getExtras());
				}else{
					AppUtils.logMessage("####", " getIntent().getExtras() == null...");
				}
				if(getIntent().getData()!=null) {
					intent.setData(getIntent().getData());
				}else{
					AppUtils.logMessage("####", " getIntent().getData() == null...");
				}
			}else{
					AppUtils.logMessage("####", " getIntent() == null...");
			}
			startActivity(intent);
			finish();
			return;
		}

		// Both lists start empty so that size checks in continuePay and showDiscountMode never
		// meet null before any parsing has happened.
		this.loadedCards = new ArrayList<>();
		this.discountCardList = new ArrayList<>();
		this.simulateMode = false;

		this.userIdle = false; // indicamos que el usuario no está inactivo
		this.paramsInvalid = false; // indicamos que los parámetros son válidos
		this.hasIntentData = false; // el Intent no contiene ningún dato de interes
		this.fullyDiscounted = false; // se asume que sí hay suficiente saldo

		this.fingerprintReady = false;

		setContentView(R.layout.aceptarpago);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setTitle(getResources().getString(R.string.confirmar_pago));

		this.appManager = (ApplicationManager) getApplicationContext();

		// This is always true at this point, because older versions returned above. Registering on
		// the event bus is what delivers ParamsHolder and AuthenticationEvent to the @Subscribe
		// methods, and onDestroy undoes it.
		if (Build.VERSION.SDK_INT >= 23){
			ApplicationManager.appHelper.register(this.context);
		}

		this.applyingDiscount = false;

		this.contentLayout = (RelativeLayout) findViewById(R.id.content);

		this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// The listener only records coordinates. They are later written into tickets, and a value
		// of exactly 0 makes ensureLocation and cancelPayment fall back to the last known
		// location.
		this.locationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		};

		this.remainingView = (TextView) this.findViewById(R.id.tv_remaining);
		this.messageView = (TextView) this.findViewById(R.id.mensaje_cuenta);

		Typeface fontType = Typeface.createFromAsset(getAssets(), "fonts/digital-7.ttf");
		this.remainingView.setTypeface(fontType);
		this.remainingView.setTextColor(this.context.getResources().getColor(R.color.verde3));

		// A minimum time and distance of 0 ask for every network location update until onDestroy
		// removes the listener.
		this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
				this.locationListener);

		this.prefs = getSharedPreferences("preferences", MODE_PRIVATE);

		// userName and savedUser both come from the same "usuario" preference. storedEmail and
		// sessionKey default to empty strings, so the payload builders never receive null for
		// them.
		this.userName = prefs.getString("usuario", null);
		this.savedUser = prefs.getString("usuario", null);
		this.terminalId = this.prefs.getString("terminal_id", null);
		this.registrationId = this.prefs.getString("registration_id", null);
		this.storedEmail = this.prefs.getString("email", "");
		this.sessionKey = this.prefs.getString("sk", "");


		this.merchantNameView = (TextView) findViewById(R.id.comercio1);
		this.operationIdView = (TextView) findViewById(R.id.idoperacion1);
		this.dateView = (TextView) findViewById(R.id.fecha1);
		this.amountView = (TextView) findViewById(R.id.importe1);
	    this.operationTypeView = (TextView) findViewById(R.id.tipooperacion1);
	    this.observationsView = (TextView) findViewById(R.id.observaciones1);

		this.cardsLayout = (LinearLayout) findViewById(R.id.tarjetas_layout);
		this.buttonsLayout = (LinearLayout) findViewById(R.id.botones_layout);
		this.accountLayout = (RelativeLayout) findViewById(R.id.cuenta_layout);
		this.discountCardLayout = findViewById(R.id.dto_card_layout);
		this.discountLayout = findViewById(R.id.dto_layout);
		this.totalLayout = findViewById(R.id.total_layout);
		// All views are looked up before the request is parsed, because parseDiscountCards, which
		// parsing can reach, toggles discountInfoView.
		this.discountInfoView = findViewById(R.id.tv_info_discounts);

		this.ticketDb = new BDListaTicket(this.context);

		this.toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.detailView = (TextView) this.findViewById(R.id.tv_detail);
		this.detailImage = (ImageView) this.findViewById(R.id.iv_detail);

		setupToolbar();

		// leer (si las hubiera) las claves del dispositivo
		this.pinKey = prefs.getString("clave_pin", "");
		AppUtils.logMessage("######## CLAVE_PIN ON CREATE", "***");

		this.fingerprintKey = prefs.getString("clave_f_pin", "");
		AppUtils.logMessage("######## CLAVE_F_PIN ON CREATE", "***");


		// Intent data is tried first. parseIntentData returns true whenever it handled the Intent,
		// even when the data turned out invalid, so parseExtras runs only when no "m" extra and no
		// usable URI scheme were found.
		if (parseIntentData() == true){ // datos válidos para proceder
			this.userIdle = true;
			this.hasIntentData = true;
		}else{
			this.hasIntentData = false;
			if (parseExtras() == false){ // datos inválidos para proceder
				Log.e(TAG, "Error inesperado");
			}
		}

		// An invalid request has already replaced the layout with the error view, so nothing else
		// is set up. A web launch resolves its data on the server first, and that callback calls
		// setupViews later.
		if (this.paramsInvalid == false){
			if (this.launchedFromWeb == true){
				startWebPayment(this.webData);
			}else{
				setupViews();
			}
		}

        Tracker t = ((ApplicationManager) this.getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        t.setScreenName(this.getTitle().toString());
        t.send(new HitBuilders.AppViewBuilder().build());

        // Fingerprint setup runs only when the app has a fast PIN. Any failure leaves
        // fingerprintDialog null, and showFingerprintDialog then falls back to the mPIN dialog.
        if (this.appManager.hasFastPin() == true){
	        // preparamos la huella
			AppUtils.logMessage("#### ", " La huella est\u00e1 definida....");

	    	try{
	    		// Initialize the Keystore and Cipher
	    		initFingerprint();

	    	} catch (Throwable e) {
	    		this.fingerprintReady = false;
	    		AppUtils.logMessage("Error inicializando huella: ", " " + e.getMessage());
	    		AppUtils.logMessage("### ", " " + AppUtils.getAndroidVersionInfo());
	            Snackbar.make(this.contentLayout,
	            		context.getString(R.string.unexpected_error_init_fingerprint), Snackbar.LENGTH_LONG).show();
	    	}
        }

        this.cardsLoading = false;
        this.pendingPay = false;
	}


	@Override
	public void onDestroy() {
		// Unregistering is wrapped in a try so that a failure here cannot stop location updates
		// being removed and super.onDestroy from running.
		try{
			if (Build.VERSION.SDK_INT >= 23){
				ApplicationManager.appHelper.unregister(this.context);
			}
		}catch(Throwable e){
			AppUtils.logMessage("#### Error", " se produjo un error al des-registrar AceptarPago del bus de eventos");
		}

		if(locationManager != null && locationListener != null) {
			this.locationManager.removeUpdates(locationListener);
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back does not close the screen directly; it asks the user to confirm rejecting the
		// operation, and confirming cancels the payment on the server.
		showRejectDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled web payment cancels the operation. RESULT_OK from the web activity is not
		// handled here.
		if (requestCode == this.webRequestCode){ // retorno desde la activity web
			if (resultCode == Activity.RESULT_CANCELED){
				flowState = stateUnset;
				cancelPayment(true);
			}
 		}else if (requestCode == this.loginRequestCode){ // retorno desde la activity de login
 			if (resultCode == Activity.RESULT_CANCELED){
 				// se ha cancelado la operación de login
 				cancelPayment(true);
 			}else if (resultCode == Activity.RESULT_OK){
 				// After a successful login the email and the "sk" value are read again from
 				// preferences, because the login activity may have replaced them; the fetch and
 				// the signatures both use them.
 				this.storedEmail = this.prefs.getString("email", "");
 				this.sessionKey = this.prefs.getString("sk", "");

 				this.messageView.setVisibility(View.VISIBLE);
 				this.remainingView.setVisibility(View.VISIBLE);
 				// This repeats the logged-in branch of setupViews: load cards (from cache or
 				// server), then start the five minute countdown.
 				this.loadCardsOrCache();
 				startCountdown();
 			}
 		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.aceptar_pago, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Manejo de mensajes que llegan en el evento
	 * 
	 * @param inParams
	 */
	@Subscribe
	public void onMessageReceived(ParamsHolder inParams) {
		AppUtils.logMessage("####AceptarPago", "onMessageReceived");
		// The width selects the request code given to PellavoDialogFragment: 8 comes from the
		// cancel/reset mPIN dialog, 12 from the discount confirmation, and 25 from the
		// authentication messages. The action runs only when the height is 0.
		switch (inParams.getWidth()) {
			case 8:
				if (inParams.getHeight() == 0){
					try {
						resetMpin();
					} catch (Throwable e) {
						dismissLoadingDialog();
						AppUtils.logMessage("###Error al resetear el mPIN", e.getMessage());
			            Snackbar.make(this.contentLayout,
	            					context.getString(R.string.unable_reset_mpin), Snackbar.LENGTH_LONG).show();
					}
				}
				break;
			case 11:
				// Clearing the discount card here means a later pay request carries no "idt_dto"
				// unless a discount page is selected again.
				this.selectedDiscountCard = null;

				if (inParams.getHeight() == 0){
					showDiscountMode();
				}else{
					showFinancialCards();
				}
				break;
			case 12:
				if (inParams.getHeight() == 0){
					showCardsAfterDiscount();
				}
				break;
			case 25:
				if (inParams.getHeight() == 0){
					showPinDialog();
				}
				break;
			default:
				break;
		}
	}

    @Subscribe
	public void onAuthenticationMessage(AuthenticationEvent inParams) {
		AppUtils.logMessage("####AceptarPago", "onAuthenticationMessage");
        try{
        	AppUtils.logMessage("####Info Autenticaci\u00f3n", " " +  inParams.getInfo());
        	AppUtils.logMessage("####Info Status", " " +  inParams.getStatus());
        	AppUtils.logMessage("####Info Process", " " +  inParams.getProcess());

        	// A non-zero process value is treated as an error. Every error dialog here uses code
        	// 25, so closing it with height 0 leads to showPinDialog, and the user falls back to
        	// mPIN.
        	if (inParams.getProcess() != 0){
        		this.usingFingerprint = false;

	    		PellavoDialogFragment d = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM,
	    				context.getString(R.string.accept), null, context.getString(R.string.fingerprint_authentication_unexpected_error), 25, null);
	    		d.show(getSupportFragmentManager(), "");
        		return;
        	}

        	switch(inParams.getStatus()){
		        case 0:
		    		this.usingFingerprint = false;

		        	break;
		        case 1: // use pin
		    		this.usingFingerprint = false;

					PellavoDialogFragment d1 = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null,
							context.getString(R.string.mpin_authentication_selected), 25, null);
					d1.show(getSupportFragmentManager(), "");

		        	break;
		        case 2:
		    		this.usingFingerprint = false;

		    		PellavoDialogFragment d2 = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null,
		    				context.getString(R.string.fingerprint_authentication_unexpected_error), 25, null);
		    		d2.show(getSupportFragmentManager(), "");
		        	break;
		        case 3:
		    		this.usingFingerprint = false;

		    		PellavoDialogFragment d3 = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null,
		    				context.getString(R.string.unable_to_use_fingerprint_authentication), 25, null);
		    		d3.show(getSupportFragmentManager(), "");

		    		break;
		        // Fingerprint success. paymentStatus is set to "OK" before confirmPayment runs,
		        // and because paymentDialog is already showing, confirmPayment only changes its
		        // message instead of opening a second dialog.
		        case 4: // autenticación correcta
		        	this.usingFingerprint = true;

		        	AppUtils.logMessage("####Se inicia pago ", " por huella....");

		        	this.paymentDialog = ProgressDialog.show(this.context, getString(R.string.app_name),
							this.context.getString(R.string.starting_payment));

					Handler handler = new Handler();
					Runnable r = new Runnable() {
						public void run() {
							paymentStatus = "OK";
							confirmPayment(selectedCard, false);
						}
					};
					// confirmPayment runs 2000 ms after the progress dialog appears, on the main
					// thread's Handler.
					handler.postDelayed(r, 2000);

		        	break;
		        case 5:
		    		this.usingFingerprint = false;

		    		PellavoDialogFragment d5 = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null,
		    				context.getString(R.string.fingerprint_authentication_failed), 25, null);
		    		d5.show(getSupportFragmentManager(), "");

		        	break;
        		default:
        			break;
        	}
        }catch(Throwable e){
    		this.usingFingerprint = false;

    		PellavoDialogFragment d = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), null,
    				context.getString(R.string.fingerprint_authentication_unexpected_error), 25, null);
    		d.show(getSupportFragmentManager(), "");
		}
    }

	@Override
	public void onPinEntered(String pin, int requestCode) {
		// Remove the fragment from the backstack
		getFragmentManager().popBackStackImmediate();

		if (AppUtils.isNetworkAvailable(this) == true){
			switch(requestCode) {
				// Request code -1 with a null pin means the user gave up on the PIN. The dialog
				// offered then uses code 8, and accepting it reaches resetMpin through
				// onMessageReceived.
				case -1:
					if (pin == null){
						// el usuario ha decidido cancelar el pago
	                    PellavoDialogFragment d = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, context.getString(R.string.accept), context.getString(R.string.cancel), 
	                            context.getString(R.string.cancel_pay_reset_mpin_message), 8, null);
	                    d.show(getSupportFragmentManager(), "");
					}
					break;
				// Code 1 matches the request code set by showPinDialog. The pin is kept in mpin
				// because confirmPayment uses it as the last input of s2 on the mPIN route.
				case 1:
					if (pin != null){
						this.mpin = pin;
						this.paymentStatus = "OK";
						confirmPayment(this.selectedCard, false);
					}else{
						// A null pin while the discount covers everything puts the screen back in
						// discount mode, so the next continue shows the discount confirmation
						// again.
						if (fullyDiscounted == true){
							this.applyingDiscount = true;
						}
					}
					break;
				default:
					break;
			}
		}else{
			AppUtils.showNoInternetToOperateToast(this);
		}
	}

	public void loadSelectedCards() {
		String cardId;
		// This local clone of the cached cards hides the loadedCards field; the field is not
		// changed here.
		ArrayList<GenericCardModel> loadedCards = (ArrayList<GenericCardModel>) this.appManager.getGenericCards().clone();

		if (this.cardsList == null || this.cardsList.trim().equals("")){
			this.cards = new ArrayList<GenericCardModel>();
		}else{
	        try{
	    		// cardsList is a list of items separated by "-", and each item has exactly three
	    		// "="-separated fields, the first being a card id. For example, "12=a=b-34=c=d"
	    		// picks the cached cards with ids 12 and 34. Items with any other number of fields
	    		// are skipped, and matches are appended to the current cards list.
	    		String[] items = this.cardsList.split("-");
	    		if (items != null && items.length > 0){
	    			for (String item : items) {
	    				String[] itemsFields = item.split("=");
	    				if (itemsFields != null && itemsFields.length == 3){
	    					for (GenericCardModel card : loadedCards){
	    						cardId = card.getIdTarjeta();
	    						if (cardId.equals(itemsFields[0]) == true) {
	                                // la tarjeta está en la lista de tarjetas
	                              this.cards.add(card);
	                            }
	    					}
	    				}
	    			}
	    		}
	        }catch(Throwable e){
	            // If anything goes wrong while parsing, the whole cached card list is offered
	            // instead of a filtered one.
	            this.cards = (ArrayList<GenericCardModel>) this.appManager.getGenericCards().clone();
	        }
		}

		// The pager adapter is rebuilt over the new list, and the card at cardIndex is selected
		// again.
		configureCards();
		if (this.cardPagerAdapter != null){
			this.cardPagerAdapter.notifyDataSetChanged();
		}
	}

	public void parseDiscountCards(){
		if (this.discountCardsJson != null && this.discountCardsJson.length() != 0) {
			AppUtils.logMessage("######parseTarjetasDTO", " " + this.discountCardsJson.length());
			Gson gson = new Gson();
			// The JSON must be an array of DiscountCard objects; its entries replace the previous
			// discountCardList entirely.
			DiscountCard[] dcards = gson.fromJson(this.discountCardsJson, DiscountCard[].class);

			this.discountCardList = new ArrayList<>(Arrays.asList(dcards));

			if(discountCardList.size() > 0) {
				this.discountInfoView.setVisibility(View.VISIBLE);
			}else{
				this.discountInfoView.setVisibility(View.GONE);
			}

			for (DiscountCard c : this.discountCardList) {
				AppUtils.logMessage("#########", "######");
				AppUtils.logMessage("###IDT", "" + c.getIdt());
				AppUtils.logMessage("###SALDO", "" + c.getSaldo());
				AppUtils.logMessage("###ALIAS", "" + c.getAlias());
			}
		}
	}

	private void sendPaymentRequest(String data) {
		// Indeterminate and not cancelable, so the user cannot dismiss it while the server
		// resolves the web data. Every callback path dismisses it.
		this.loadingDialog = ProgressDialog.show(this, getString(R.string.payment), getString(R.string.loading_paymentdata), true, false);

		// construimos el objeto JSON para enviar
		JSONObject inObject = new JSONObject();
		try {
			// Errors while building the JSON are ignored, so a partly filled object can still be
			// sent. The object is signed as "processPellaVo" together with the terminal id and
			// device info.
			inObject.put("u", this.storedEmail);
			inObject.put("t", this.terminalId);
			inObject.put("data", data);
			inObject.put("d", DateUtils.formatNow());
		} catch (Throwable t) {

		}

		AppUtils.addDeviceInfo(inObject, this.context);

		// construir la petición unificada
		JSONObject outObject = AppUtils.buildSignedRequest("processPellaVo", inObject, this.terminalId, this.context);

		sendPaymentData(outObject);
	}

	private void sendPaymentData(JSONObject data) {

		OkHttpClient client = new OkHttpClient();
		client.setReadTimeout(20, TimeUnit.SECONDS);
		client.setConnectTimeout(20, TimeUnit.SECONDS);

		try {
			final TypedByteArray typedByteArray = new TypedByteArray("application/json", data.toString().getBytes("UTF-8"));
			RestAdapter adapter = new RestAdapter.Builder()
					.setEndpoint(Constantes.URL_COMERCIO_CONTROLLER)
					.setErrorHandler(new RetrofitErrorHandler(this.context))
					.setClient(new OkClient(client)).build();

			ApiEndpointInterface apiService = adapter.create(ApiEndpointInterface.class);

			apiService.createPaymentDataRequest(typedByteArray, new Callback<PaymentDataResponse>() {

				@Override
				public void success(PaymentDataResponse responseData, Response response) {
					if (responseData != null) {

						// Error code 0 carries the operation in "pdata", encrypted with the
						// session key. Once decrypted, it goes through the same parseSchemaData
						// route as an "m" parameter before the views are filled.
						if (responseData.getEc() == 0) {
							String pdata = responseData.getPdata();
							String jsonString = CryptoUtils.decrypt(sessionKey, pdata);
							
							dismissLoadingDialog();

							if (jsonString != null){
								if (parseSchemaData(jsonString) == true){
									if (paramsInvalid == false){ // chequeamos que los datos de la operación sean válidos
										setupViews();
									}
								}
							}else{
								showErrorView(2);
							}
						}else if(responseData.getEc() == 1){
							dismissLoadingDialog();
						}else{
							// For any other code the error dialog's accept button calls
							// cancelPayment, so the operation is rejected on the server.
							dismissLoadingDialog();
							showErrorDialog(context.getString(R.string.error), responseData.getEc() + ": "
									+ responseData.getEd(), responseData.getEc());
						}
					} else {
						dismissLoadingDialog();
						try {
							showErrorDialog(context.getString(R.string.error), responseData.getEc() + ": "
									+ responseData.getEd(), responseData.getEc());
						} catch(NullPointerException e) {
							Log.e("EXCEPTION: ", "" + e.toString());
						}
					}
				}

				@Override
				public void failure(RetrofitError error) {
					dismissLoadingDialog();
					if (error.getKind().equals(RetrofitError.Kind.NETWORK)){
						Toast.makeText(getApplicationContext(), "Error: \n" + error, Toast.LENGTH_LONG).show();
					}
					Toast.makeText(getApplicationContext(), "Error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		} catch (UnsupportedEncodingException e1) {
			Log.e("Exception", " " + e1.getMessage());
			dismissLoadingDialog();
		}
	}

	/**
	 * Obtiene todos los datos de las tarjetas del usuario desde el server
	 */
	void loadCards() {
		// Requests the user's card list. The "lt" request carries only the user email and the
		// current date, plus device info.
		this.loadingDialog = ProgressDialog.show(this, getString(R.string.cards), getString(R.string.loading_cards), true, false);

		JSONObject inObject = new JSONObject();
		try {
			inObject.put("u", this.storedEmail);
			inObject.put("d", DateUtils.formatNow());
		} catch (Throwable e) {

		}

		AppUtils.addDeviceInfo(inObject, this.context);

		// construir la peticion unificada
		JSONObject outObject = AppUtils.buildSignedRequest(
				"lt", inObject, this.terminalId, this.context);

		AppUtils.logMessage("####### INTERNO: ", inObject.toString());
		AppUtils.logMessage("####### EXTERNO: ", outObject.toString());

		sendLoadCardsRequest(outObject);
	}

	void sendLoadCardsRequest(JSONObject data) {
		OkHttpClient client = new OkHttpClient();
		client.setReadTimeout(20, TimeUnit.SECONDS);
		client.setConnectTimeout(20, TimeUnit.SECONDS);

		try {
			final TypedByteArray typedByteArray = new TypedByteArray("application/json", data.toString().getBytes("UTF-8"));
			RestAdapter adapter = new RestAdapter.Builder()
					.setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)
					.setErrorHandler(new RetrofitErrorHandler(this.context))
					.setClient(new OkClient(client)).build();

			ApiEndpointInterface apiService = adapter.create(ApiEndpointInterface.class);

			apiService.createLoadCardsListRequest(typedByteArray, new Callback<CardsListResponse>() {
				@Override
				public void success(CardsListResponse responseData, Response response) {
					dismissLoadingDialog();

					if (responseData.getR().equals("OK")) {
						if (responseData.getEc() == 0) {

							if (responseData.getTarjetas() != null) {
								String s_enc = responseData.getTarjetas();
								// parseCards returns null on any decryption or JSON error; the
								// list is then treated as empty, so the cache and the pager still
								// get a list.
								loadedCards = parseCards(s_enc);
								if (loadedCards == null) {
									loadedCards = new ArrayList<>();
								}

								// The parsed list becomes the shared cache, and setLoading(false)
								// marks it valid, so a later loadCardsOrCache uses it without a
								// new request.
								AceptarPago.this.appManager.setGenericCards(loadedCards);

								try {
									AceptarPago.this.prefsEditor = prefs.edit();
									AceptarPago.this.prefsEditor.putInt("num_cards_received", loadedCards.size());
								} catch (NullPointerException e) {

								}

								AceptarPago.this.appManager.setEmail(responseData.getA());
								AceptarPago.this.appManager.setLoading(false);

								loadSelectedCards();
								onCardsReady();
							} else {
								Log.e("---", "No Cards");
								loadedCards = new ArrayList<>();

								AceptarPago.this.appManager.setGenericCards(loadedCards);

								AceptarPago.this.prefsEditor = prefs.edit();
								AceptarPago.this.prefsEditor.putInt("num_cards_received", loadedCards.size());

								AceptarPago.this.appManager.setLoading(false);
								loadSelectedCards();
							}

							AppUtils.logMessage("####### HAGO -CLICK-: ", "en aceptarPago");

							// cardsLoading is still true at this point, so the click only sets
							// pendingPay. The check just below then runs continuePay once. The
							// same applies to the click that setupViews made while the fetch was
							// in flight.
							acceptButton.performClick();

							// hay una acción pendiente de pago
							if (pendingPay == true) {
								continuePay();
							}

						} else {
							Toast.makeText(getApplicationContext(), responseData.getEd(),
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), responseData.getEd(),
								Toast.LENGTH_LONG).show();
					}

					// no se está cargando el listado de tarjetas
					cardsLoading = false;
				}

				@Override
				public void failure(RetrofitError error) {
					dismissLoadingDialog();

					if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
						Toast.makeText(getApplicationContext(), "Error: \n" + error,
								Toast.LENGTH_LONG).show();
					}

					Toast.makeText(getApplicationContext(), "Error: \n" + error,
							Toast.LENGTH_LONG).show();

					// no se está cargando el listado de tarjetas
    				cardsLoading = false;
				}
			});
		} catch (UnsupportedEncodingException e) {
			Log.e("Exception", " " + e.getMessage());
			cardsLoading = false;
			dismissLoadingDialog();
		}
	}

	private ArrayList<GenericCardModel> parseCards(String tarjetas) {
		try {
			// The card payload is decrypted with the decoded session key. This differs from
			// sendPaymentData, which passes the session key string directly.
			String jsonString = CryptoUtils.decrypt(CryptoUtils.decodeKey(this.sessionKey), tarjetas);

			if (jsonString != null) {
				JSONArray cardsArray = new JSONArray(jsonString);
				if (cardsArray != null) {
					ArrayList<GenericCardModel> cards = new ArrayList<>();
					int len = cardsArray.length();

					for (int i = 0; i < len; i++) {
						JSONObject cardObject = cardsArray.getJSONObject(i);
						int mon = 0;
						// Optional fields get defaults when missing: 0 for "mon", empty strings
						// for the balance and currency, -1 for type and subtype, null for the card
						// images and false for both flags.
						if (cardObject.has("mon")) {
							mon = cardObject.getInt("mon");
						}

						String saldoMon = "";
						if (cardObject.has("saldoMon")) {
							saldoMon = cardObject.getString("saldoMon");
						}

						String divisaMon = "";
						if (cardObject.has("divisaMon")) {
							divisaMon = cardObject.getString("divisaMon");
						}

						int type = -1;
						if (cardObject.has("type")) {
							type = cardObject.getInt("type");
						}

						int subtype = -1;
						if (cardObject.has("subtype")) {
							subtype = cardObject.getInt("subtype");
						}

						CardInfo frontCard = null;
						if (cardObject.has("frontCard")) {
							JSONObject fc = cardObject.getJSONObject("frontCard");
							frontCard = new Gson().fromJson(fc.toString(), CardInfo.class);
						}

						CardInfo backCard = null;
						if (cardObject.has("backCard")) {
							JSONObject bc = cardObject.getJSONObject("backCard");
							backCard = new Gson().fromJson(bc.toString(), CardInfo.class);
						}

						boolean allowDelete = false;
						if (cardObject.has("allowDelete")) {
							allowDelete = cardObject.getBoolean("allowDelete");
						}

						boolean isDefault = false;
						if (cardObject.has("isDefault")) {
							isDefault = cardObject.getBoolean("isDefault");
						}

						// "idTarjeta", "alias", "pan", "cadM" and "cadA" are required. If any
						// entry lacks one, a JSONException is thrown and the whole list is
						// discarded by the catch below.
						cards.add(new GenericCardModel(cardObject.getString("idTarjeta"), cardObject.getString("alias"), cardObject.getString("pan")
								, cardObject.getString("cadM"), cardObject.getString("cadA"), mon, saldoMon, divisaMon, type, subtype, frontCard
								, backCard, allowDelete, isDefault));
					}

					return cards;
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
	 * Envía una confirmación del pago al servidor.
	 * @param card, la tarjeta utilizada para realizar la operación
	 * @param resetMpin, variable para la operación de mostrar el diálogo de nuevo mpin cuando se carga la actividad de preferencias
	 */
	private void confirmPayment(GenericCardModel card, boolean resetMpin) {
		// Reuses paymentDialog when the fingerprint path already opened it, and only changes its
		// message.
		if (this.paymentStatus.equals("OK")) {
			if (this.paymentDialog == null) {
				this.paymentDialog = ProgressDialog.show(this.context, getString(R.string.app_name),
						this.context.getString(R.string.confirmando));
			} else {
				this.paymentDialog.setMessage(this.context.getString(R.string.confirmando));
			}
		} else {
			if (this.paymentDialog == null) {
				this.paymentDialog = ProgressDialog.show(this.context, getString(R.string.app_name),
						this.context.getString(R.string.cancelando));
			} else {
				this.paymentDialog.setMessage(this.context.getString(R.string.cancelando));
			}
		}

		AppUtils.logMessage("### CLAVE DE mPIN", "***");

		String idTarjeta = "";
		// The card id is empty on cancellation and for the "NEW_CARD" route, both of which pass a
		// null card.
		if (card != null)
			idTarjeta = card.getIdTarjeta();

		if (this.simulateMode == false){
			JSONObject inObject = new JSONObject();
			try {
				inObject.put("u", this.storedEmail);
				inObject.put("t", this.terminalId);
				inObject.put("ido", this.operationId);
				inObject.put("idt", idTarjeta);

				// The discount card id is added only when one is selected; the "no discount"
				// spinner entry has no id set here.
				if (this.selectedDiscountCard != null){
					inObject.put("idt_dto", this.selectedDiscountCard.getIdTarjeta());
				}

				// The same date string goes into "d" and into s1, so the signature and the
				// timestamp always match.
				String fActual = DateUtils.formatNow();
				inObject.put("d", fActual);
				inObject.put("ua", this.paymentStatus);

				if (this.paymentStatus.equals("OK")){
					if (this.usingFingerprint == true){
						AppUtils.logMessage("###### AUTHENTICATION METHOD", " FINGERPRINT");
						AppUtils.logMessage("###### MAIL", this.storedEmail);
						AppUtils.logMessage("###### ID_OPERATION", this.operationId);
						AppUtils.logMessage("###### CARD_ID", idTarjeta);
						AppUtils.logMessage("###### F_ACTUAL", fActual);
						AppUtils.logMessage("###### CLAVE_PIN", "***");
						// s1 signs email, operation id, card id and date with pinKey. s2 then
						// chains pinKey, s1 and email with a third secret, which is fingerprintKey
						// on this route and the entered mpin on the other. "UVM" tells which one
						// was used.
						String s1 = CryptoUtils.signWithPin(this.storedEmail, this.operationId, idTarjeta, fActual, this.pinKey);
						if (s1 == null){
							AppUtils.logMessage("###### S1", " -ES NULL-");
						}else{
							AppUtils.logMessage("###### S1", s1);
						}

						AppUtils.logMessage("###### FINGERPRINT", "***");
						String s2 = CryptoUtils.signWithPin(this.pinKey, s1, this.storedEmail, this.fingerprintKey);
						if (s2 == null){
							AppUtils.logMessage("###### S2", " -ES NULL-");
						}else{
							AppUtils.logMessage("###### S2", s2);
						}

						inObject.put("s1", s1);
						inObject.put("s2", s2);
						inObject.put("UVM", "fingerprint");
						
					}else{
						AppUtils.logMessage("###### AUTHENTICATION METHOD", " MPIN");
						
						String s1 = CryptoUtils.signWithPin(this.storedEmail, this.operationId, idTarjeta, fActual, this.pinKey);
						String s2 = CryptoUtils.signWithPin(this.pinKey, s1, this.storedEmail, this.mpin);
						
						inObject.put("s1", s1);
						inObject.put("s2", s2);
						inObject.put("UVM", "mpin");
					}
				}

			} catch (Throwable t) {

			}

			AppUtils.addDeviceInfo(inObject, this.context);

			// construir la peticion unificada
			JSONObject outObject = AppUtils.buildSignedRequest(
					"pay", inObject, this.terminalId, this.context);
			AppUtils.logMessage("####### INTERNO: ", inObject.toString());
			AppUtils.logMessage("####### EXTERNO: ", outObject.toString());

			if (this.paymentStatus.equals("OK")){
				sendPayRequest(outObject, card);
			}else{ // KO
				sendCancelRequest(outObject, resetMpin);
			}
		}else{
			// Simulation skips the server entirely and uses the same ticket and navigation path as
			// a real success.
			this.onPaymentSuccess(card);
		}
	}

	private void onPaymentSuccess(GenericCardModel card){

		try {
        	// Blocks the calling thread for 5 seconds before the success screen opens.
        	Thread.sleep(5000);
        } catch(InterruptedException ex) {
        	Log.e("Exception", " " + ex.getMessage());
        }

        try{
			dismissPaymentDialog();

	        Toast.makeText(this.context, getString(R.string.pago_con_exito), Toast.LENGTH_LONG).show();

	        // The ticket created as cancelled (status "1") in saveCancelledTicket gets status "3"
	        // and the card alias, and is written back under the same id before the ticket screen
	        // opens.
	        this.ticket.setStatus("3");
	        if (card != null && card.getAlias() == null){
        		card.setAlias("Alias");
        	}
	        this.ticket.setTarjeta(card != null ? card.getAlias() : "");
	        this.ticketDb.actualizarTicket(this.ticket);
        }catch(NullPointerException e){

        }

		Intent in = new Intent(this.context, ImprimirTicket.class);
		in.putExtra("identificadorticket", this.ticket.getId());
		this.context.startActivity(in);

		this.finish();
	}

	private void sendPayRequest(JSONObject data, final GenericCardModel card) {

		OkHttpClient client = new OkHttpClient();
	    client.setReadTimeout(20, TimeUnit.SECONDS);
	    client.setConnectTimeout(20, TimeUnit.SECONDS);

		try {
			final TypedByteArray typedByteArray = new TypedByteArray("application/json", data.toString().getBytes("UTF-8"));
			RestAdapter adapter = new RestAdapter.Builder()
		    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
			.setLogLevel(RestAdapter.LogLevel.NONE)
		    .setErrorHandler(new RetrofitErrorHandler(this.context))
		    .setClient(new OkClient(client)).build();

			ApiEndpointInterface apiService = adapter.create(ApiEndpointInterface.class);

			apiService.createPayRequest(typedByteArray, new Callback<PayResponse>() {

				@Override
				public void success(PayResponse responseData, Response response) {
					if (responseData != null){
							// Error code 0 is success: the ticket moves to status "3" with the
							// card alias (empty for a null card), the ticket screen opens with the
							// stored ticket id, and this activity finishes.
							if(responseData.getEc() == 0){
								dismissPaymentDialog();

								Toast.makeText(context, getString(R.string.pago_con_exito), Toast.LENGTH_LONG).show();

								ticket.setStatus("3");
						        if (card != null)
						        	ticket.setTarjeta(card.getAlias());
						        else
						        	ticket.setTarjeta("");
						        ticketDb.actualizarTicket(ticket);

								Intent in = new Intent(context, ImprimirTicket.class);
								in.putExtra("identificadorticket", ticket.getId());
								context.startActivity(in);

								finish();

							}else if(responseData.getEc() == 1){
								if (card == null){
									// se invalida la lista de tarjetas para que se vuelva a cargar
									appManager.setLoading(true);
								}

								if(AppUtils.isNetworkAvailable(AceptarPago.this) == true){
									dismissPaymentDialog();
									if (responseData.getUrl() != null){
										openWebPayment(responseData.getUrl());
									}
								}else{
									AppUtils.showNoInternetToOperateToast(AceptarPago.this);
								}
							}else if (responseData.getEc() == 7777){
								dismissPaymentDialog();
								showErrorDialog(context.getString(R.string.pin_error), responseData.getEd(), responseData.getEc());
							}else if (responseData.getEc() == 7778){
								dismissPaymentDialog();
								showErrorDialog(context.getString(R.string.pin_lock), responseData.getEd(), responseData.getEc());
							}else{
								dismissPaymentDialog();
								showErrorDialog(context.getString(R.string.error), responseData.getEc() + ": " + responseData.getEd(), responseData.getEc());
							}
					} else {
						dismissPaymentDialog();
						try{
							showErrorDialog(context.getString(R.string.error), responseData.getEc() + ": " + responseData.getEd(), responseData.getEc());
						}catch(NullPointerException e){
							Log.e("Exception: ", "" + e.toString());
						}
					}
				}

				@Override
				public void failure(RetrofitError error) {
					// A transport failure only closes the dialog and shows toasts. selectedCard
					// and paymentStatus stay as they were, so the user can try again.
					dismissPaymentDialog();

					if (error.getKind().equals(RetrofitError.Kind.NETWORK)){
						Toast.makeText(getApplicationContext(), "Error: \n" + error.getMessage(),
								Toast.LENGTH_LONG).show();
					}
					Toast.makeText(getApplicationContext(), "Error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
				}
			});

		} catch (UnsupportedEncodingException e1) {
			Log.e("Exception", " " + e1.getMessage());
			dismissLoadingDialog();
		}
	}

	/**
	 * Cancela el pago en el servidor.
	 *
	 * @param inObject, el objeto JSON con los datos codificados a enviar al server
	 * @param resetMpin, variable para la operación de mostrar el diálogo de nuevo mpin cuando se carga la actividad de preferencias
	 */
	private void sendCancelRequest(JSONObject inObject, final boolean resetMpin) {
		OkHttpClient client = new OkHttpClient();
		client.setReadTimeout(20, TimeUnit.SECONDS);
		client.setConnectTimeout(20, TimeUnit.SECONDS);

		try {
			final TypedByteArray typedByteArray = new TypedByteArray("application/json", inObject.toString().getBytes("UTF-8"));
			RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
					.setErrorHandler(new RetrofitErrorHandler(this.context)).setClient(new OkClient(client)).build();

			ApiEndpointInterface apiService = adapter.create(ApiEndpointInterface.class);

			apiService.createPayCancelRequest(typedByteArray, new Callback<CancelPayResponse>() {

				@Override
				public void success(CancelPayResponse jsonObject, Response response) {
					// A normal cancel marks the ticket as status "1", finishes, and opens
					// SearchOffersActivity.
					if (resetMpin == false) {
						dismissPaymentDialog();

						ticket.setStatus("1");
						ticketDb.actualizarTicket(ticket);

						finish();

						Intent in = new Intent(context, SearchOffersActivity.class);
						context.startActivity(in);
					} else {

						if (paymentDialog!=null && paymentDialog.isShowing()){
							paymentDialog.setMessage(getString(R.string.pago_cancelado));
						}

						// On the reset-mPIN path the "cancelled" message stays visible for 2000
						// ms. Then the ticket is marked, SettingsActivity is opened with extra "a"
						// set to "reset_mpin", and this activity finishes.
						Handler handler = new Handler();
						Runnable r = new Runnable() {
							public void run() {
								dismissPaymentDialog();

								ticket.setStatus("1");
								ticketDb.actualizarTicket(ticket);

								Intent in = new Intent(context, SettingsActivity.class);
								Bundle inData = new Bundle();
								inData.putString("a", "reset_mpin");
								in.putExtras(inData);
								context.startActivity(in);

								finish();
							}
						};
						handler.postDelayed(r, 2000);
					}
				}

				@Override
				public void failure(RetrofitError error) {
					dismissPaymentDialog();

					if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
						Toast.makeText(getApplicationContext(), "Hubo un error con la conexi\u00f3n: \n" + error.getMessage(),
							Toast.LENGTH_LONG).show();
					}

					// Even when the cancel request fails, the ticket is marked as status "1" and
					// the screen closes, so the local state never stays pending.
					ticket.setStatus("1");
					ticketDb.actualizarTicket(ticket);

					finish();

					Intent in = new Intent(context, SearchOffersActivity.class);
					context.startActivity(in);
				}
			});

		} catch (UnsupportedEncodingException e1) {
			Log.e("Exception", " " + e1.getMessage());
			dismissLoadingDialog();
		}
	}

	private void setupToolbar() {
		this.toolbar.setTitle("");
		this.toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		TextView t = (TextView) toolbar.findViewById(R.id.toolbar_title);
		t.setText(R.string.aceptar_pago);

		Typeface tP = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
		t.setTypeface(tP);

		this.toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		Bitmap iconBack = ((BitmapDrawable) getResources()
				.getDrawable(R.drawable.ic_arrow_back_black_48dp)).getBitmap();
		// The back arrow is scaled to 100x100 px and tinted white with SRC_ATOP before becoming
		// the up indicator.
		Bitmap iconBack2 = Bitmap.createScaledBitmap(iconBack, 100, 100, true);
		Drawable dIconBack = new BitmapDrawable(getResources(), iconBack2);
		dIconBack.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(dIconBack);

		String detailText = getString(R.string.accept_payment_details);

		if(detailText == null){
			this.detailView.setVisibility(View.INVISIBLE);
			this.detailImage.setVisibility(View.INVISIBLE);
		}else{
			this.detailView.setText(detailText);
		}
	}

	private void setupViews() {
		// Null request fields are turned into empty strings here. This matters because the tickets
		// and payloads built later read these same fields.
		if (this.merchantName == null) {
			this.merchantName = "";
			this.merchantNameView.setText("");
		} else {
			this.merchantNameView.setText(this.merchantName);
			this.messageView.setText(this.context.getString(R.string.payment_request));
		}

		if (this.operationId == null) {
			this.operationIdView.setText("");
			this.operationId = "";
		} else {
			this.operationIdView.setText(this.operationId);
		}
		if (this.operationDate == null) {
			this.operationDate = "";
			dateView.setText("");
		} else {
			this.dateView.setText(DateUtils.normalizeDate(this.operationDate));
		}
		// The amount is shown only when both amount and currency are present; if either is
		// missing, both are cleared.
		if (this.amount == null || this.currency == null) {
			this.amount = "";
			this.currency = "";
			this.amountView.setText("");
		} else {
			
			this.amountView.setText(this.amount + " " + CurrencySymbols.currencySymbol(this.currency));
		}
		
		if (this.operationType == null) {
			this.operationTypeView.setText("");
		} else {
			this.operationTypeView.setText(this.operationType);
		}
		
		if (this.observations == null) {
			this.observationsView.setText("");
			this.observations = "";
		} else {
			this.observationsView.setText(this.observations);
		}

		this.cancelButton = (Button) findViewById(R.id.cancelarpago);
		this.cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Setting flowState to stateUnset before the reject dialog opens disarms the
				// countdown's timeout, even if the user then answers "no".
				flowState = stateUnset;
				showRejectDialog();
			}
		});

		this.acceptButton = (Button) findViewById(R.id.aceptarpago);
		this.acceptButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				AppUtils.logMessage("####### ON -CLICK-: ", "aceptarPago");

				// While cards are still loading, the press is recorded in pendingPay, and
				// sendLoadCardsRequest continues once the list arrives.
				if (cardsLoading == false){
					AppUtils.logMessage("####### INVOKE: ", "-continuePay-");
					continuePay();
				}else{
					AppUtils.logMessage("####### payment_ready: ", "TRUE");
					pendingPay = true;
				}
			}
		});

		this.continueButton = (Button) findViewById(R.id.button_continuar);
		this.continueButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onContinueClicked();
			}
		});

		// The placeholder card uses the same fourteen-argument constructor as parsed cards, with
		// its pan set to "NEW_CARD".
		this.newCard = new GenericCardModel("", "", "NEW_CARD", "", "", 0, "", "", -1, -1, new CardInfo(), new CardInfo(), false, false);

		// A logged-in user goes straight to card loading and the countdown. Otherwise the login
		// dialog runs first, and onActivityResult continues the same steps after a successful
		// login.
		if (this.appManager.getSessionManager().isLoggedIn() == true) {
			this.messageView.setVisibility(View.VISIBLE);
			this.remainingView.setVisibility(View.VISIBLE);
			this.loadCardsOrCache();
			startCountdown();

			  // ocultar la capa de la cuenta
	        accountLayout.setVisibility(View.INVISIBLE);
		} else {
			showLoginDialog(
					getString(R.string.peticion_pago_recibida_sin_login_title),
					getString(R.string.peticion_pago_recibida_sin_login_message));
		}

		// Accept is pressed on the user's behalf, so the card selection opens without a tap. It
		// takes effect at once when cards came from the cache; otherwise it is deferred through
		// pendingPay.
		this.acceptButton.performClick();
	}

	private void continuePay() {
		if (AppUtils.isNetworkAvailable(this)) {
            this.acceptButton.setVisibility(View.INVISIBLE);
            this.cancelButton.setVisibility(View.INVISIBLE);

			// With discount cards the spinner is set up first, and it then opens the financial
			// cards itself. Without them the financial cards open directly.
			if (this.discountCardList != null && discountCardList.size() != 0){
				setupDiscountSpinner();
			}else{
				showFinancialCards();
			}
		} else {
			AppUtils.showNoInternetToast(this);
		}
	}

	private void ensureLocation() {
		// Either coordinate being exactly 0 counts as "no fix", and the last known location is
		// used instead.
		if (latitude == 0 || longitude == 0) {
		    fetchLastLocation();
		}
	}

	private void showPinDialog() {
	    String message = this.getResources().getString(R.string.input_mpin);
	    // Request code 1 is the value onPinEntered expects in order to proceed with payment.
	    PinRequestDialog dialog = PinRequestDialog.newInstance(1, message, true);
	    dialog.show(getFragmentManager(), "dialog");
	}

	/**
	 * Cancela el proceso de pago.
	 *
	 * @param forceBack, true para finalizar la activity cuando no hay conexión
	 */
	public void cancelPayment(boolean forceBack) {
		this.flowState = stateUnset;

        // A new ticket is stored as cancelled with status "1" on every call, and its id is
        // recorded as the last sync time.
        this.ticket = new Ticket(new String(getString(R.string.op_cancelada)), amount,
                operationDate, merchantName, "1",
                currency, latitude, longitude, this.observations);
        long ticketId = this.ticketDb.almacenarBBDD(this.ticket);

        this.ticket.setId(ticketId);
        ((ApplicationManager) this.context.getApplicationContext())
                .setLastSyncTime(ticketId);

		if (AppUtils.isNetworkAvailable(this)) {
			// obtenemos la localización actual
		    if (latitude == 0 || longitude == 0) {
                fetchLastLocation();
            }

			// Online cancellation goes through confirmPayment with "KO" and no card.
			// sendCancelRequest then finishes the activity whatever the outcome.
			this.paymentStatus = "KO";
			confirmPayment(null, false);
		} else {
			AppUtils.showNoInternetToast(this);

			// Offline, the rejection is only recorded locally, and the screen closes only when
			// forceBack is true.
			this.ticket.setStatus("1");
			this.ticketDb.actualizarTicket(this.ticket);

			if (forceBack){
				this.finish();
			}
		}
	}

	private void fetchLastLocation() {
	    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    List<String> providers = locationManager.getProviders(true);
	    
	    Location bestLocation = null;
	    
	    // Enabled providers are checked from last to first, and the first one with a cached
	    // location wins; the coordinates stay unchanged if none has one.
	    for (int i = providers.size() - 1; i >= 0; i--) {
	        bestLocation = locationManager.getLastKnownLocation(providers.get(i));
	        if (bestLocation != null) {
	            break;
	        }
	    }
	    
	    if (bestLocation != null) {
	        this.latitude = bestLocation.getLatitude();
	        this.longitude = bestLocation.getLongitude();
	    }
    }

    /**
	 * Rechazo del pago por parte del usuario final
	 */
	public void showRejectDialog() {
		AlertDialog.Builder rejectOperationDialog = new AlertDialog.Builder(
				this.context);
		rejectOperationDialog
				.setTitle(getString(R.string.app_name));
		rejectOperationDialog.setMessage(getString(R.string.quiere_rechazar_op));
		rejectOperationDialog.setIcon(R.drawable.infoicon);

		rejectOperationDialog.setPositiveButton(
				getString(R.string.action_accept),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelPayment(true);
					}
				});

		rejectOperationDialog.setNegativeButton(
				getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});

		rejectOperationDialog.show();
	}

	/**
	 * Muestra un mensaje de error (principalmente por restricciones del pago)
	 * 
	 * @param titulo
	 * @param mensaje
	 * @param resultCode
	 */
	public void showErrorDialog(String titulo, String mensaje, int resultCode) {
		dialogBuilder = new AlertDialog.Builder(this.context);
		dialogBuilder.setTitle(titulo);

		dialogBuilder.setIcon(R.drawable.infoicon);

		// 7777 lets the user re-enter the PIN. Choosing cancel marks the current ticket with
		// status "2" and then asks for confirmation to reject.
		if (resultCode == 7777){ // pin incorrecto
			dialogBuilder.setMessage(mensaje + " \n " + getString(R.string.pin_error_try_again));
			dialogBuilder.setPositiveButton(this.context.getString(R.string.aceptar),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							showPinDialog();
						}
					});
			dialogBuilder.setNegativeButton(this.context.getString(R.string.cancelar),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							ticket.setStatus("2");
							ticketDb.actualizarTicket(ticket);

							showRejectDialog();
						}
					});
		} else{ // todo lo demás...
			// Every other error has a single button, and it cancels the payment, which also stores
			// a new cancelled ticket.
			dialogBuilder.setMessage(mensaje);
			dialogBuilder.setPositiveButton(this.context.getString(R.string.aceptar),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							cancelPayment(true);
						}
					});
		}

		dialogBuilder.show();
	}

	/**
	 * Destruye ProgressDialog
	 */
	private void dismissLoadingDialog() {
		try {
			if (loadingDialog!= null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		} catch (Throwable e) {
			Log.e("*** AceptarPago, Error", "closeProgressDialog: " + e.getMessage());
		}
	}

	/**
	 * Destruye ProgressDialog
	 */
	private void dismissPaymentDialog() {
		try {
			if (paymentDialog != null && paymentDialog.isShowing()) {
				paymentDialog.dismiss();
				// Clearing the reference makes the next confirmPayment create a new progress
				// dialog instead of updating one that was dismissed.
				this.paymentDialog = null;
			}
		} catch (Throwable e) {
			Log.e("*** AceptarPago, Error", "closePayProgressDialog: " + e.getMessage());
		}
	}

	public void onCardsReady()  {
		
	}

	private void openWebPayment(String url){
		Intent in = new Intent(this.context, AceptarPagoWEB.class);

		Bundle extras = new Bundle();
		extras.putString("url", url);
		in.putExtras(extras);
		// The result comes back in onActivityResult, where a cancel rejects the operation.
		startActivityForResult(in, this.webRequestCode);
	}

	/**
	 * Muestra un diálogo para iniciar sesión antes de continuar con el pago
	 * 
	 * @param titulo
	 * @param mensaje
	 */
	public void showLoginDialog(String titulo, String mensaje) {
		dialogBuilder = new AlertDialog.Builder(this.context);
		dialogBuilder.setTitle(titulo);
		dialogBuilder.setMessage(mensaje);
		dialogBuilder.setIcon(R.drawable.infoicon);

		dialogBuilder.setPositiveButton(
				this.context.getString(R.string.action_accept),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
                        Intent in = new Intent(AceptarPago.this.context, LoginActivity.class);

                        Bundle extras = new Bundle();

						// Fills in the request's user email on the login screen when one was
						// given.
						if (userEmail != null) {
                            extras.putString("email", userEmail);
                        }

                        in.putExtras(extras);

						startActivityForResult(in, loginRequestCode);
					}
				});

		dialogBuilder.setNegativeButton(
				this.context.getString(R.string.action_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        cancelPayment(true);
					}
				});

		// Dismissing the dialog without a button counts as declining to log in, so the payment is
		// cancelled.
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
			public void onCancel(DialogInterface dialog) {
                cancelPayment(true);
            }
        });

		dialogBuilder.show();
	}

	private void startCountdown() {
		// 300000 ms with 1000 ms ticks gives a countdown of 300 seconds. Each start creates a new
		// timer and keeps no reference to it.
		CountDownTimer countDownTimer = new CountDownTimer(300000, 1000) {

			public void onTick(long millisUntilFinished) {
                long remainingSeconds = millisUntilFinished / 1000;

                // The checks are not exclusive, so the last one that matches sets the colour. At
                // 25 seconds, the 50, 40 and 30 checks match, and the text ends up amarillo.
                if (remainingSeconds <= 50) {
                    remainingView.setTextColor(context.getResources().getColor(R.color.verde2));
                }
                if (remainingSeconds <= 40) {
                    remainingView.setTextColor(context.getResources().getColor(R.color.turquesa));
                }
                if (remainingSeconds <= 30) {
                    remainingView.setTextColor(context.getResources().getColor(R.color.amarillo));
                }
                if (remainingSeconds <= 20) {
                    remainingView.setTextColor(context.getResources().getColor(R.color.naranja));
                }
                if (remainingSeconds <= 10) {
                    remainingView.setTextColor(context.getResources().getColor(R.color.rojo_2));
                }

                remainingView.setText(remainingSeconds + "");
			}

			public void onFinish() {
				// Acts only while no payment has started and no cancel has run. Any other
				// flowState means the user already acted.
				if (flowState == stateInitial) {
                    remainingView.setText("--");
                    flowState = stateFinished;

                    // A request that came from extras without the idle mark ends with a
                    // notification to return and the screen closing. A request already marked idle
                    // is rejected.
                    if (userIdle == false) {
                        notifyUserIdle();
                        finish();
                    } else if (userIdle == true) {
                        cancelPayment(true);
                    }
				}
			}
		}.start();
	}

	/**
	 * Notifica que el usuario no respondió a la petición de pago a tiempo.
	 */
	private void notifyUserIdle(){
		// This extra is what parseExtras reads on relaunch, so reopening from the notification
		// sets userIdle and skips the alarm. extras is set only by parseExtras, which is the only
		// route that leaves userIdle false.
		this.extras.putString("USER_IDLE", "USER_IDLE");
		showNotification(this.extras, this.merchantName);
	}

	/**
	 * Prepara información para una notificación.
	 */
	public void showNotification(Bundle bundle, String titulo) {
		getApplicationContext();
		//asignamos el Servicio de Notificaciones de Android a una variable
		NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String Text = new String(getString(R.string.pulse_peticion_pago_recibida));
		Intent notIntent = new Intent(context, AceptarPago.class);

		notIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		notIntent.putExtras(bundle);

        // FLAG_ONE_SHOT lets the PendingIntent be used once. REORDER_TO_FRONT brings an existing
        // instance forward instead of stacking a new one.
        PendingIntent contIntent = PendingIntent.getActivity(context, 0, notIntent,PendingIntent.FLAG_ONE_SHOT);
        
        Notification notification = new NotificationCompat.Builder(context)
	        .setContentIntent(contIntent)
	        .setSmallIcon(R.drawable.pt_notification)
	        .setTicker(getString(R.string.op_recibida))
	        .setContentTitle(titulo)
	        .setContentText(Text)
	        .build();
            
        notification.ledARGB = Color.GREEN; 
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        // The assignment replaces the builder's flags with SHOW_LIGHTS, and AUTO_CANCEL is then
        // added with OR, so tapping the notification removes it.
        notification.flags = Notification.FLAG_SHOW_LIGHTS;

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        //enviamos la notificación usando el gestor de notificaciones. 
        nManager.notify(this.getNotificationId(), notification);  
	}

	/**
	 * Retorna un identificador de notificacion
	 *
	 * @return
	 */
	public int getNotificationId(){
		// The notification id comes from parsing AppUtils.getShortTimestamp() as an int.
		int shortTimestamp = Integer.valueOf(AppUtils.getShortTimestamp());

		return shortTimestamp;
	}

	private void saveCancelledTicket() {
		// operacion cancelada
		this.ticket = new Ticket(new String(getString(R.string.op_cancelada)), this.amount,
				this.operationDate, this.merchantName, "1", this.currency, latitude, longitude, this.observations);

		long ticketId = this.ticketDb.almacenarBBDD(this.ticket);
		this.ticket.setId(ticketId);

		this.appManager = (ApplicationManager) getApplicationContext();
		this.appManager.setLastSyncTime(ticketId);
	}

	private void showCardsAfterDiscount() {
		if (AppUtils.isNetworkAvailable(this)){
			if (this.selectedDiscountCard != null){
				// When the discount does not cover everything, the financial card pager is rebuilt
				// so a card can be chosen for the remainder.
				if (this.fullyDiscounted == false){
					configureCards();
				}
				this.showFinancialCards();
			}
		}else{
			AppUtils.showNoInternetToOperateToast(this);
		}
	}

	private void onAcceptClicked() {
		if (AppUtils.isNetworkAvailable(this)){
			if (this.selectedCard != null){
				// Coordinates are completed first so the ticket stored next carries a location.
				ensureLocation();
				saveCancelledTicket();
				startPayment();
			}
		}else{
			AppUtils.showNoInternetToOperateToast(this);
		}
	}

	private void startPayment() {
		if (this.selectedCard != null){
			this.flowState = stateConfirmed;
			// A selected "NEW_CARD" skips authentication and pays with no card id. The server's
			// answer then decides what happens, for example a web page for error code 1.
			if(this.selectedCard.getPan().contentEquals("NEW_CARD") == true){
				if (AppUtils.isNetworkAvailable(this)){
					this.paymentStatus = "OK";
					confirmPayment(null, false);
				}else{
					AppUtils.showNoInternetToOperateToast(this);
				}
			} else{
				chooseAuthMethod();
			}
		}
	}

	private void chooseAuthMethod(){
		if (this.appManager.hasFastPin() == false){
			AppUtils.logMessage("####", " La huella NO est\u00e1 definida...");
			AppUtils.logMessage("####", " Autenticaci\u00f3n por mPIN...");
			showPinDialog();
		}else{
			// Status -1 and any other value below 1 both fall back to mPIN; only a status of 1 or
			// more uses the fingerprint dialog.
			if (AppUtils.getFingerprintStatus(context) == -1){
				// el dispositivo no soporta la huella
				AppUtils.logMessage("####", " El dispositivo no soporta huella...");
				showPinDialog();
			}else if (AppUtils.getFingerprintStatus(context) < 1){
				// el dispositivo no soporta la huella o no ha sido activada la autenticación por huella
				AppUtils.logMessage("####", " La huella S\u00cd est\u00e1 definida pero el dispositivo no la soporta o no est\u00e1 activada...");
				showPinDialog();
			}else{
				AppUtils.logMessage("####", " La huella S\u00cd est\u00e1 definida...");
				AppUtils.logMessage("####", " Autenticaci\u00f3n por huella...");
				showFingerprintDialog();
			}
		}
	}

	private void showFingerprintDialog() {
		// The dialog is built only when initCipher succeeded in onCreate, so a null dialog means
		// fingerprint is not usable and mPIN is asked instead.
		if (this.fingerprintDialog == null) {
			showPinDialog();
			return;
		}
		this.fingerprintDialog.show(getFragmentManager(), "myFragment");
	}

	private void playAlarm() {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		MediaPlayer mediaPlayer = new MediaPlayer();

		try {
			// Vibrates for 2000 ms and plays the default notification sound on the notification
			// stream. The player is released when playback completes.
			vibrator.vibrate(2000);
			mediaPlayer.setDataSource(context, alarmUri);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.start();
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

	public void exit(View view) {
		this.finish();
	}

	/**
	 * Recibe los datos en intent y los parsea
	 */
	private boolean parseIntentData(){
		boolean inOutHasData = false;
		if(this.getIntent() != null) {
			Uri uri = this.getIntent().getData();
			// This local Bundle hides the extras field, so on this route the field stays null.
			Bundle extras = this.getIntent().getExtras();

			// An "m" extra wins over any URI. Its decoded value goes through parseSchemaData,
			// which sets paramsInvalid itself when the content is bad.
			if (extras != null && extras.getString("m") != null){
				String param2 = extras.getString("m");
				if (param2 != null){
					String schemaData = CryptoUtils.decodeParam(param2);
					inOutHasData = this.parseSchemaData(schemaData);
				}
			}else if (uri != null){
				String scheme = uri.getScheme();
				if(scheme != null) {
					if (scheme.equals("pellavo")){
						String param = uri.getQueryParameter("m");
						if (param != null) {
							String schemaData = CryptoUtils.decodeParam(param);
							inOutHasData = this.parseSchemaData(schemaData);
						}else{
							// A "pellavo" URI without "m" counts as handled but invalid: the error
							// view is shown and onCreate skips setup.
							inOutHasData = true;
							this.paramsInvalid = true; // no llegó el parámetro m
							showErrorView(2);
						}
					}else if(scheme.equals("http") || scheme.equals("https")){
						// An http(s) URI only keeps its "data" parameter. onCreate then sends it
						// to the server through startWebPayment, and the views are filled from the
						// decrypted answer.
						inOutHasData =  true;
						this.webData = uri.getQueryParameter("data");
						this.launchedFromWeb = true;
					}else{
						Log.e("####scheme", "INCORRRECTO");
					}
				} else {
					Log.e("####scheme", "NULL");
				}
			} else{
				Log.e("####data", "NULL");
			}
		}

		return inOutHasData;
	}

	/**
	 * Parsea los datos dentro del esquema custom que porta la URL
	 *
	 * @param schemaData
	 * @return
	 */
	private boolean parseSchemaData(String schemaData){
		// The result is true whenever schemaData is non-null, even when parsing fails; callers
		// must check paramsInvalid to know whether the data can be used.
		boolean inOutHasData = true;

		AppUtils.logMessage("###SCHEMA_DATA", schemaData);

		if(schemaData != null) {
			JSONObject data = null;

			try{
				data = new JSONObject(schemaData);
			}catch (Throwable tt) {
				Log.e(TAG, tt.getMessage());
				this.paramsInvalid = true; // el parámetro m no pudo ser leído
				showErrorView(2);
				return inOutHasData;
			}

			if (data != null) {
				try{
					// "to", "ido", "fec", "imp", "com", "mo" and "obs" are required. A missing key
					// or a non-integer "ido" ends in the catch below, with error view 3.
					this.operationType = data.getString("to");

					if (data.has("u")){
						this.userEmail = data.getString("u");
					}else {
						// modo Anónimo
						this.userEmail = this.storedEmail;
					}

					this.operationId = String.valueOf(data.getInt("ido"));

					this.operationDate = data.getString("fec");
					this.amount = data.getString("imp");
					this.merchantName = data.getString("com");
					this.currency = data.getString("mo");
					this.observations = data.getString("obs");


					if (data.has("mpinrequired")){
						this.mpinRequired = data.getBoolean("mpinrequired");
					} else{
						this.mpinRequired = false;
					}

					// A request that sets "mpinrequired" is refused with error view 4, and its
					// card lists are not read.
					if (this.mpinRequired){
						this.paramsInvalid = true; // se requiere un mPIN
						showErrorView(4);
					} else{
						if (data.has("tar")){
							this.cardsList = data.getString("tar");
						}else {
							// modo Anónimo
							this.cardsList = this.storedEmail;
						}

						if (data.has("tarDto")){
							// Taking toString of the raw value accepts "tarDto" as either a JSON
							// array or a string holding one.
							this.discountCardsJson = data.get("tarDto").toString();
						}

						if (this.discountCardsJson != null){
							parseDiscountCards();
						}
					}

				}catch(Throwable t){
					this.paramsInvalid = true; // error en los datos
					showErrorView(3);
				}
			}else{ // no tiene parametros
				this.paramsInvalid = true;
				showErrorView(2);
			}
		} else{
			inOutHasData = false;
		}

		return inOutHasData;
	}

	private void showErrorView(int requestedCase) {
		// The whole layout is replaced. Views looked up earlier are no longer on screen, which is
		// why callers stop the normal flow after calling this.
		this.setContentView(R.layout.error_view);
		this.setTitle(this.context.getString(R.string.ups));
		TextView tv = (TextView) this.findViewById(R.id.tv_message);

		switch (requestedCase) {
		case 0:
			tv.setText(this.context
					.getString(R.string.no_params_for_payment_message));
			break;
		case 1:
			tv.setText(this.context
					.getString(R.string.num_params_for_payment_message));
			break;
		case 2:
			tv.setText(this.context
				.getString(R.string.not_valid_for_payment_message));
			break;
		case 3:
			tv.setText(this.context
					.getString(R.string.invalid_user_for_payment_message));
			break;
		case 4:
			tv.setText(this.context
					.getString(R.string.mpinrequest));
			break;
		default:
			break;
		}
	}

	/**
	 * Recibe los datos en extras y los parsea
	 */
	private boolean parseExtras(){
		boolean inOutHasData = true;

		// Every key is read with getString, so missing keys leave null fields, and setupViews
		// later shows those as empty text.
		this.extras = this.getIntent().getExtras();

		if(this.extras != null) {
			this.currency = this.extras.getString("divisa");
			this.merchantName = this.extras.getString("comercio");
			this.operationId = this.extras.getString("idoperacion");
			this.operationDate = this.extras.getString("fecha");
			this.amount = this.extras.getString("importe");
			this.operationType = this.extras.getString("tipooperacion");
			this.cardsList = this.extras.getString("listatarjetas");
			this.discountCardsJson = this.extras.getString("listatarjetas_dto");
			this.cccListJson = this.extras.getString("listaccc");
			this.operationIdBackup = this.extras.getString("idoperacion");
			this.observations = this.extras.getString("observaciones");
			this.userEmail = this.extras.getString("u");

			String extraInfo = extras.getString("USER_IDLE");
	  	  	if (extraInfo != null){
	  	  		if (extraInfo.equals("USER_IDLE")){
	  	  			this.userIdle = true;
	  	  		}
	  	  	}

	  	  	// despertar al usuario por si no lee una notificación
	  	  	if (this.userIdle == false){
				playAlarm();
	  	  	}

	  	  	String simulateString = extras.getString("SIMULATE");
	  	  	if (simulateString != null){
	  	  		// Simulation needs both the exact marker value and a build flagged as debuggable.
	  	  		if (simulateString.equals("FOR TESTING")
	  	  				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
	  	  			this.simulateMode = true;
	  	  		}
	  	  	}

	  	  	if (this.discountCardsJson != null){
				parseDiscountCards();
	  	  	}
		}else{
			inOutHasData = false;
		}

		return inOutHasData;
	}

	private void loadCardsOrCache() {
		// The flag is raised before the cache check. The two paths that finish without a network
		// call lower it again, so only a real fetch leaves it set.
		this.cardsLoading = true;

		// The cache is used only when it exists and is not marked as loading; sendPayRequest marks
		// it as loading after a "NEW_CARD" payment.
		if (this.appManager.isLoading() == false
				&& this.appManager.getGenericCards() != null) {
			this.cardsLoading = false;
			loadSelectedCards();
		} else {
			if (AppUtils.isNetworkAvailable(this)) {
				loadCards();
			} else {
				this.cardsLoading = false;
				AppUtils.showToast(this,
						getString(R.string.no_internet_to_get_cards_list));

			}
		}
	}

	public void showDiscountMode(){
		this.accountLayout.setVisibility(View.GONE);
		this.buttonsLayout.setVisibility(View.GONE);

		this.cardsLayout.setVisibility(View.VISIBLE);
		this.discountLayout.setVisibility(View.VISIBLE);
		this.totalLayout.setVisibility(View.VISIBLE);

		continueButton.setText(getString(R.string.action_apply_discount));

		if (this.discountCardList.size() > 0){
			detailView.setText(getString(R.string.select_many_card_discount_help));
		}else{
			detailView.setText(getString(R.string.select_one_card_discount_help));
		}
			
		// From here the continue button and pager taps open the discount confirmation instead of
		// starting payment.
		applyingDiscount = true;

		try{
			configureDiscountCards();
			if (this.cardPagerAdapter != null){
				this.cardPagerAdapter.notifyDataSetChanged();
			}
		}catch(Throwable e){
			Log.e(TAG, e.getMessage());
		}
	}

	public void showFinancialCards(){
		this.applyingDiscount = false;

		this.accountLayout.setVisibility(View.GONE);
		this.buttonsLayout.setVisibility(View.GONE);

		this.cardsLayout.setVisibility(View.VISIBLE);
		this.continueButton.setText(getString(R.string.accept));
		this.detailView.setText(getString(R.string.select_financial_card_help));
		
		try{
			// The star is shown only when the current page holds the default card and the cards
			// layout is visible. The empty branches keep a null card, null id or null default id
			// from reaching contentEquals.
			if (cards != null && cards.size() > this.cardIndex) {
				if (cards.get(cardIndex) == null) {
					// donothing
				}else if (cards.get(cardIndex).getIdTarjeta() == null){
					// donothing
				}else if (this.appManager.getDefaultCardId() == null){
					// donothing
				}else if (cards.get(cardIndex).getIdTarjeta().contentEquals(this.appManager.getDefaultCardId()) && this.cardsLayout.getVisibility() == View.VISIBLE) {
					this.starImage.setVisibility(View.VISIBLE);
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public ArrayList<GenericCardModel> buildDiscountModels(){
		ArrayList<GenericCardModel> discountCardModelList;
		try{
	    	discountCardModelList = new ArrayList<>();
	    	
	        for(DiscountCard m : this.discountCardList){
	        	int mon_i = 1;
	        	
	        	String mon = "EUR",
	        	cadM ="", 
	        	cadA = "",
				pan = "";

	        	// A "cad" value is split on "/" only when it has exactly two parts, which become
	        	// cadM and cadA; otherwise both stay empty.
	        	if (m.getCad() != null && m.getCad().contains("/")){
					String cadData[] = m.getCad().split("/");

					if (cadData.length == 2){
						cadM = cadData[0];
						cadA = cadData[1];
					}
				}

	        	CardInfo frontCard = new CardInfo();
	        	frontCard.setImg(m.getImg());

				// A balance of zero or less shows as "0,00"; positive balances are formatted by
				// AppUtils.formatCurrency as EUR.
				String myAmount = "0,00";

				if (m.getSaldo() > 0){
					myAmount = AppUtils.formatCurrency(m.getSaldo(), "EUR");
				}

				AppUtils.logMessage("###Saldo", " " + myAmount);

	            GenericCardModel model = new GenericCardModel(
	            		String.valueOf(m.getIdt()),
						m.getAlias(),
	            		pan,
	            		cadM,
						cadA,
	            		mon_i,
	            		myAmount,
	            		mon,
	            		3,
	            		0,
	            		frontCard,
	            		new CardInfo(),
	                    false, false);

	            discountCardModelList.add(model);
	        }
		}catch(Throwable e){
			// One bad entry throws away the whole list, and an empty list is returned so callers
			// never get null.
			Log.e("Error", " " + e.getMessage());
			discountCardModelList = new ArrayList<>();
		}
        return discountCardModelList;
	}

	public void configureDiscountCards(){
		this.discountCards = buildDiscountModels();

		AppUtils.logMessage("#####", "-configureDTOCardsData-");
		this.cardPagerAdapter = new CardPagerAdapter(getSupportFragmentManager(), this, discountCards, false);

		this.viewPager = (ViewPager) findViewById(R.id.pager);

		final GestureDetector gestureDetector = new GestureDetector(this,
                new AceptarPago.TapListener());

        // Returning false lets the pager keep handling swipes, while the detector also sees every
        // event and turns a single confirmed tap into a continue.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});

		try{
			this.viewPager.setAdapter(cardPagerAdapter);
		}catch(Throwable e){
			Log.e("Exception", " " + e.getMessage());
		}

		this.pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		this.pageIndicator.setViewPager(viewPager);

		final ViewPager.OnPageChangeListener pageIndicatorListener = new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int arg0) {

			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			public void onPageSelected(int arg0) {
				discountIndex = arg0;
				onDiscountSelected(discountIndex);
			}
		};

		this.pageIndicator.setOnPageChangeListener(pageIndicatorListener);

		// Selects the current discount at once, so the amounts are filled in before any page
		// change happens.
		onDiscountSelected(discountIndex);
	}

	public void onDiscountSelected(int arg0){
		if (discountCards != null){
			// This accepts positions 0 to size - 1; an out-of-range position leaves the previous
			// selection unchanged.
			if (discountCards.size() > 0 && (arg0 + 1) <= discountCards.size()){
				selectedDiscountCard = discountCards.get(arg0);
				updateDiscountAmounts();
			}
		}

		if (this.cardPagerAdapter != null){
			this.cardPagerAdapter.notifyDataSetChanged();
		}
	}

	public void configureCards(){
		// The pager and its tap listener are set up only once; later calls only replace the
		// adapter.
		if (this.viewPager == null){
			this.viewPager = (ViewPager) findViewById(R.id.pager);

			final GestureDetector gestureDetector = new GestureDetector(this,
					new AceptarPago.TapListener());

			this.viewPager.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					return false;
				}
			});
		}

		try{
			// The old adapter is detached first, then a new one is built over cards, so the pager
			// shows the current list.
			this.viewPager.setAdapter(null);
			AppUtils.logMessage("#####", "-configureCardsData-");
			this.cardPagerAdapter = new CardPagerAdapter(getSupportFragmentManager(), this, cards, true);
			if (this.cardPagerAdapter != null){
				this.cardPagerAdapter.notifyDataSetChanged();
			}
			this.viewPager.setAdapter(cardPagerAdapter);
		}catch(Throwable e){
			Log.e("Exception", " " + e.getMessage());
		}


		this.starImage = (ImageView) findViewById(R.id.imagen_estrella);
		this.pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		this.pageIndicator.setViewPager(viewPager);

		final ViewPager.OnPageChangeListener pageIndicatorListener = new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int arg0) {

			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			public void onPageSelected(int arg0) {
				cardIndex = arg0;
				onCardSelected(cardIndex);
			}
		};

		this.pageIndicator.setOnPageChangeListener(pageIndicatorListener);
		onCardSelected(cardIndex);
	}

	public void onCardSelected(int arg0){
		if (this.cards != null){
			if (this.cards.size() > 0 && (arg0 + 1) <= this.cards.size()){
				this.selectedCard = this.cards.get(arg0);
				// The default card gets the star unless it is the "NEW_CARD" placeholder or the
				// cards layout is hidden.
				if (cards.get(arg0).getIdTarjeta().contentEquals(this.appManager.getDefaultCardId())){
					if (this.selectedCard.getPan().contentEquals("NEW_CARD") == true){
						starImage.setVisibility(View.INVISIBLE);
					}else{
						if (this.cardsLayout.getVisibility() == View.VISIBLE){
							starImage.setVisibility(View.VISIBLE);
						}
					}
				}else{
					starImage.setVisibility(View.INVISIBLE);
				}
			}else{
				starImage.setVisibility(View.INVISIBLE);
			}
		}

		if (this.cardPagerAdapter != null){
			this.cardPagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Turns a single confirmed tap on the pager into a continue press, so tapping a card does what
	 * the continue button does.
	 */
	class TapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onContinueClicked();
            return true;
        }
    }

	private void startWebPayment(String data){
		if (AppUtils.isNetworkAvailable(this) == true){
			sendPaymentRequest(data);
		}else{
			AppUtils.showToast(this, getString(R.string.no_internet_to_get_cards_list));
		}
	}

	public void resetMpin() {
        // Works like cancelPayment, except that it passes true to confirmPayment, so a successful
        // cancel opens settings to set a new mPIN. Offline, the screen stays open.
        this.flowState = stateUnset;

        this.ticket = new Ticket(new String(getString(R.string.op_cancelada)), this.amount,
                this.operationDate, this.merchantName, "1",
                this.currency, latitude, longitude, this.observations);
        long ticketId = this.ticketDb.almacenarBBDD(this.ticket);

        this.ticket.setId(ticketId);
        ((ApplicationManager) context.getApplicationContext())
                .setLastSyncTime(ticketId);

        if (AppUtils.isNetworkAvailable(this) == true){
            // obtenemos la localización actual
            if (latitude == 0 || longitude == 0) {
                fetchLastLocation();
            }
            
            this.paymentStatus = "KO";
            confirmPayment(null, true);
        } else{
            AppUtils.showNoInternetToast(this);
        }
	}

	private void setupDiscountSpinner(){
		  this.discountSwitcher = (TextSwitcher) findViewById(R.id.dto1);
		  this.totalSwitcher = (TextSwitcher) findViewById(R.id.total1);
		  // The factories must be installed before the first setText, because the switchers build
		  // their TextViews through them.
		  setupAmountSwitchers();

		this.discountCardLayout.setVisibility(View.VISIBLE);
		this.discountLayout.setVisibility(View.VISIBLE);
		this.totalLayout.setVisibility(View.VISIBLE);

		this.discountCards = this.buildDiscountModels();

		// A "no discount" entry with balance "0.00" is added last, which is why the spinner treats
		// the last position as "no discount".
		GenericCardModel noDiscount = new GenericCardModel();
		noDiscount.setAlias(getString(R.string.no_discount));
		noDiscount.setSaldoMon("0.00");
		CardInfo front = new CardInfo();
		front.setImg(null);
		noDiscount.setFrontCard(front);

		this.discountCards.add(noDiscount);
		
		AppUtils.logMessage("#####", "-configurate DISCOUNTS-");
		this.discountIndex = 0;
		// Selecting the first discount card at once fills in the discount and total before the
		// user touches the spinner.
		onDiscountSelected(discountIndex);

		this.discountSpinner = (Spinner) findViewById(R.id.card_spinner);
		this.discountSpinner.setVisibility(View.VISIBLE);
		
	    this.discountAdapter = new GenericCardAdapter(this,
	    		R.layout.dto_card_row,
	    		R.id.txt, this.discountCards, this.currency);
	    this.discountSpinner.setAdapter(discountAdapter);
	    this.discountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				AppUtils.logMessage("#####SELECCIONADO ", discountCards.get(position).getAlias());
				
				// la última opción es "sin descuento"
				if (position == discountCards.size() - 1){
					discountLayout.setVisibility(View.GONE);
				}else{
					discountLayout.setVisibility(View.VISIBLE);
				}
				
				onDiscountSelected(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	    // Leaving discount mode and calling showCardsAfterDiscount goes straight to choosing the
	    // financial card, with the preselected discount kept.
	    this.applyingDiscount = false;
        showCardsAfterDiscount();
	}

	/**
	 * Muestra un mensaje de confirmación para la operación de descuento.
	 */
    private void showDiscountConfirmation() {
        String title = getString(R.string.select_financial_card_message);
        String positiveButtonLabel = getString(R.string.accept);
        String negativeButtonLabel = getString(R.string.cancel);

		// The message embeds the switchers' current texts as HTML. Dialog code 12 returns through
		// onMessageReceived to showCardsAfterDiscount.
		String message = getString(R.string.discount_applied) + " <b>"
				+ ((TextView) this.discountSwitcher.getCurrentView()).getText() + "</b>. ";

		message += getString(R.string.final_amount);

		message += " <b><big><font color=\"red\">"
				+ ((TextView) this.totalSwitcher.getCurrentView()).getText() + "</font></big></b>. ";

		Hashtable<String, Object> args = new Hashtable<String, Object>();
		args.put("amount_to_pay", message);

        if (this.fullyDiscounted) {
            title = "";
            positiveButtonLabel = getString(R.string.accept);
            negativeButtonLabel = getString(R.string.cancel);
        }
        
        try {
            PellavoDialogFragment d = PellavoDialogFragment.newInstance(
                    PellavoDialogFragment.DialogType.CUSTOM, positiveButtonLabel, negativeButtonLabel,
                    title, 12, args);

            d.show(getSupportFragmentManager(), "");
        } catch(Exception e) {
            Log.e("Exception", e.getMessage());
        }
	}

    private void updateDiscountAmounts() {
        try {
            AppUtils.logMessage("===============", "==============================");
    
            // The euro sign and non-breaking spaces are stripped and commas turned into dots
            // before parsing; "10,00 €" becomes 10.0. Any parse error leaves the switchers
            // unchanged.
            float saldo = Float.parseFloat(this.selectedDiscountCard.getSaldoMon().replace(
                    "\u20ac", "").trim().replace(",", ".").trim().replaceAll("\u00a0", ""));
    
            String normalizedAmount = this.amount.replace(",", ".").trim().replaceAll("\u00a0", "");
            float importe = Float.parseFloat(normalizedAmount.trim());
    
            float apagar = 0;
    
            // Example: amount "25,50" with balance 10 gives a discount of 10.00 and 15.50 to pay.
            // With balance 30 the discount is capped at 25.50, nothing is left to pay, and
            // fullyDiscounted becomes true.
            if (importe > saldo) {
                apagar = importe - saldo;
                AppUtils.logMessage("####[1] IMPORTE ", importe + "");
                AppUtils.logMessage("####[1] DTO ", saldo + "");
                AppUtils.logMessage("####[1] A PAGAR ", apagar + "");
                
                this.fullyDiscounted = false;
            } else{
                saldo = importe;
                apagar = 0;

                AppUtils.logMessage("####[2] IMPORTE: ", importe + "");
                AppUtils.logMessage("####[2] DTO: ", importe + "");
                AppUtils.logMessage("####[2] A PAGAR: ", apagar + "");

                this.fullyDiscounted = true;
            }
    
            String amountToPay = formatAmount(apagar) + " " + CurrencySymbols.currencySymbol(this.currency);
            String discount = formatAmount(saldo) + " " + CurrencySymbols.currencySymbol(this.currency);

            discountSwitcher.setText("-" + discount);
            totalSwitcher.setText(amountToPay);
    
            AppUtils.logMessage("===============", "==============================");
		} catch (Throwable e) {
			Log.e("Error", e.getMessage());
		}
	}

	private String formatAmount(float importe) {
		// Always two decimals with grouping; the separators follow the default locale, so 1234.5
		// becomes "1,234.50" in an English locale.
		DecimalFormat mFormat = new DecimalFormat("#,###,##0.00");

		return mFormat.format(importe);
	}

	private void setupAmountSwitchers(){
        discountSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                // create new textView and set the properties like color, size etc
                TextView myText = new TextView(context);
                myText.setGravity(Gravity.RIGHT);
                myText.setTextSize(14);
                myText.setTypeface(null, Typeface.BOLD);
                myText.setTextColor(Color.GREEN);
                return myText;
            }
        });

        totalSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                // create new textView and set the properties like color, size etc
                TextView myText = new TextView(context);
                myText.setGravity(Gravity.RIGHT);
                myText.setTextSize(14);
                myText.setTextColor(Color.BLUE);
                myText.setTypeface(null, Typeface.BOLD);
                return myText;
            }
        });

        // set the animation type of textSwitcher
        discountSwitcher.setInAnimation(context, R.anim.abc_grow_fade_in_from_bottom);
        discountSwitcher.setOutAnimation(context, R.anim.abc_shrink_fade_out_from_bottom);

        totalSwitcher.setInAnimation(context, R.anim.abc_grow_fade_in_from_bottom);
        totalSwitcher.setOutAnimation(context, R.anim.abc_shrink_fade_out_from_bottom);
	}

	private void onContinueClicked() {
		if (this.applyingDiscount == true){
			showDiscountConfirmation();
		}else{
			onAcceptClicked();
		}
	}

	private void initFingerprint(){
		// FINGERPRINT
		try {
			// Keys live in the AndroidKeyStore provider; failures are rethrown, caught in
			// onCreate, and leave the fingerprint unused.
			this.keyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (KeyStoreException e) {
			throw new RuntimeException("Failed to get an instance of KeyStore", e);
		}

		try {
			this.keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
		}

		try {
			// Both ciphers use AES/CBC/PKCS7, which must match the block mode and padding given
			// when the keys are generated.
			this.cipherDefault = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/"
					+ KeyProperties.ENCRYPTION_PADDING_PKCS7);

			this.cipherBackup = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/"
					+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new RuntimeException("Failed to get an instance of Cipher", e);

		}

		try{
			KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
			FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);

			// A secure lock screen and at least one enrolled fingerprint are both required; if
			// either is missing, no keys are generated and fingerprintDialog stays null.
			if (!keyguardManager.isKeyguardSecure()) {
				// Show a message that the user hasn't set up a lock screen.
				fingerprintReady = false;
				AppUtils.logMessage("####", " El usuario no tiene activado el uso de la huella...");
			} else if (!fingerprintManager.hasEnrolledFingerprints()) {
				// This happens when no fingerprints are registered.
				fingerprintReady = false;
				AppUtils.logMessage("####", " El usuario no tiene establecida ninguna huella...");
			} else {
				// Set up the keys and cipher for later use.
				onStatusChanged2("default_key", true);
				onStatusChanged2("key_not_invalidated", false);
				prepareFingerprintAuth();
			}
		} catch (Throwable e) {
			fingerprintReady = false;
			throw new RuntimeException("Error fingerprint init", e);
		}
	}

	@Override
	public void onAuthResult(boolean p1, FingerprintManager.CryptoObject p2) {
		AppUtils.logMessage("##### onPurchased", " -do nothing-");
	}

	@Override
	public void onStatusChanged2(String keyName, boolean invalidatedByEnrollment) {
		try {
			// Loading the store with null is required before keys can be generated or read.
			this.keyStore.load(null);
			KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
				KeyProperties.PURPOSE_ENCRYPT |
				KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
				.setUserAuthenticationRequired(true)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

			// setInvalidatedByBiometricEnrollment exists only from API 24, so earlier versions
			// keep the platform default.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				builder.setInvalidatedByBiometricEnrollment(invalidatedByEnrollment);
			}

			this.keyGenerator.init(builder.build());
			keyGenerator.generateKey();
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public void prepareFingerprintAuth() {
		try {
			Cipher cipher = cipherDefault;
			String keyName = "default_key";

			if (initCipher(cipher, keyName)) {
				// la huella está lista para autenticar
				this.fingerprintReady = true;
				AppUtils.logMessage("####", " La huella est\u00e1 lista para autenticar...");
				
				this.fingerprintDialog = new FingerprintDialogFragment();
				this.fingerprintDialog.setResultCode(0);

				this.fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
				// The default shared preferences decide whether the dialog opens on the
				// fingerprint stage or the password stage; fingerprint is assumed when the setting
				// is missing.
				boolean useFingerprintPreference = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.use_fingerprint_to_authenticate_key), true);
				if (useFingerprintPreference) {
					this.fingerprintDialog.setMode(FingerprintDialogFragment.Stage.FINGERPRINT);
				} else {
					this.fingerprintDialog.setMode(FingerprintDialogFragment.Stage.PASSWORD);
				}
			} else {
				// A cipher that cannot be initialised leaves fingerprintDialog null, so
				// chooseAuthMethod ends up asking for the mPIN.
				this.fingerprintReady = false;
				AppUtils.logMessage("####", " La ventana de bloqueo ha sido deshabilitada...");
			}
		} catch (Throwable e) {
			this.fingerprintReady = false;
			throw new RuntimeException("Error obtaining fingerprint", e);
		}
	}

	private boolean initCipher(Cipher cipher, String keyName) {
		boolean inOutCipherInited = false;
		
		try {
			keyStore.load(null);
			// A key invalidated by a new enrollment makes cipher.init throw an InvalidKeyException
			// subclass, which the catch below turns into false.
			SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			inOutCipherInited = true;
		} catch (KeyStoreException | CertificateException
				| UnrecoverableKeyException | IOException
				| NoSuchAlgorithmException | InvalidKeyException e) {
			Log.e("Error init Cipher", " " + e.getMessage());
			inOutCipherInited = false;
		} catch (Throwable e){
			Log.e("Error init Cipher", " " + e.getMessage());
			inOutCipherInited = false;
		}
		
		return inOutCipherInited;
	}
}
