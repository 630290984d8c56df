/*
 * Runs one screen that listens for ultrasound bit messages, scans QR and Data Matrix codes with
 * the back camera, sends "want" requests built from a scanned code or typed words, and shows
 * nearby offers in a carousel, all inside a navigation drawer whose entries come partly from a
 * server. onCreate reads the stored user, terminal and image preferences, starts the location
 * lookup and builds the views; onResume restarts ultrasound listening and the location client, and
 * onPause stops the camera, the listening and the client. A location fix, from the fused provider
 * or from a delayed last-known lookup, triggers a signed offers request, and a non-empty result
 * swaps the layout to the carousel and looks up every view again. Each server call builds a signed
 * JSON payload with AppUtils.buildSignedRequest and posts it through a new Retrofit adapter with
 * 20-second timeouts. Drawer selections set currentPage and pageChanged, and the actual navigation
 * runs once the drawer has finished closing.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.pellavo.mobile.sdk.audio.BitConverter;
import com.pellavo.mobile.sdk.audio.Crc12;
import com.pellavo.mobile.sdk.audio.DecodeEvent;
import com.pellavo.mobile.sdk.audio.DecodeListener;
import com.pellavo.mobile.sdk.audio.UltrasoundManager;
import com.pellavo.mobile.sdk.service.PellaVoService;
import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.mobile.sdk.wul4ibeacon.Beacon;
import com.pellavo.paythunderexpress.adapter.CoverflowAdapter;
import com.pellavo.paythunderexpress.adapter.SubmenuAdapter;
import com.pellavo.paythunderexpress.design.CustomTypefaceSpan;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.Offer;
import com.pellavo.paythunderexpress.model.responses.MenusListResponse;
import com.pellavo.paythunderexpress.model.responses.MerchantOffersResponse;
import com.pellavo.paythunderexpress.model.responses.QuieroResponse;
import com.pellavo.paythunderexpress.model.responses.StartChatWebResponse;
import com.pellavo.paythunderexpress.onBoarding.OnBoardingTarjetasActivity;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.pellavo.paythunderexpress.util.qr.camera.CameraSourcePreview;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Implements the Play services connection callbacks and LocationListener so the GoogleApiClient
 * built in initLocation reports back here, and DecodeListener so each UltrasoundManager created in
 * startListening hands its decoded messages to onDecoded.
 */
public class IWantActivity extends BaseActivity2 implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener, DecodeListener {
    private CoverflowAdapter offerAdapter;
	private ArrayList<Offer> offers;
	private FeatureCoverFlow coverFlow;
	private TextSwitcher titleSwitcher;
	SubmenuAdapter menuAdapter;
	ExpandableListView menuList;
	List<AdminURL> menuItems;
	HashMap<AdminURL, List<AdminURL>> submenuMap;
	private Context context;
	private GoogleApiClient apiClient;
	private BarcodeDetector barcodeDetector;
	private CameraSource cameraSource;
	private CameraSourcePreview cameraPreview;
	private UltrasoundManager ultrasoundManager;
	private DecodeEvent ultrasoundMessage;
	/**
	 * Count of leading characters of messageBits handed to the manager by sendMessage;
	 * fillMessageBits sets it to 24.
	 */
	private int messageLength;
	private ImageView listeningIcon;
	private ImageView messageIcon;
	private EditText messageInput;
	private EditText desireInput;
	private Button sendButton;
	private TextView messageText;
	private LinearLayout messageLayout;
	private ImageView scanIcon;
	private ImageView noiseIcon;
	/**
	 * Tracks whether messageLayout was last expanded; test() flips it each time it starts an
	 * animation, and initViews and showCoverFlow reset it to false for the new layout.
	 */
	private boolean messageExpanded = false;
	/**
	 * Buffer of '0'/'1' characters with 384 slots, of which fillMessageBits writes only the first
	 * 24.
	 */
	private char[] messageBits = new char[384];
	public final int initialValue = 0;
	private final int secondValue = 1;
	private final int thirdValue = 2;
	private boolean busy = false;;
	/**
	 * Barcode has been detected and returned
	 */
	private boolean barcodeDetected = false;
	private SharedPreferences prefs2 = null;
	private ProgressDialog progressDialog = null;
	private boolean paused = false;
	/**
	 * True from the moment startCamera is called, before the delayed preview start; scan, onPause
	 * and showCoverFlow read it to decide whether stopCamera is needed.
	 */
	private boolean scanning = false;
	/**
	 * Written by both the delayed lookup thread and onLocationChanged, and read by
	 * loadNearbyOffers to build the offers request.
	 */
	private Location lastLocation;
	private final String defaultRange = "10000";
	private String latitude = null;
	private String longitude = null;
	private ImageView avatarImage;
	/**
	 * Sent as "range" in the nearby offers request; it starts at defaultRange and nothing in this
	 * class assigns it again.
	 */
	private String searchRange = defaultRange;
	/**
	 * Fallback coordinates used by requestLastLocation and loadNearbyOffers when no provider
	 * returns a position.
	 */
	private LatLng defaultLocation = new LatLng(37.884548, -4.780109);
	/**
	 * Shared by every instance: fused updates at balanced power accuracy, delivered no faster than
	 * every 60000 ms and only after moving at least 40 m, which bounds how often onLocationChanged
	 * fires an offers request.
	 */
	private static final LocationRequest locationRequest = LocationRequest.create()
			.setSmallestDisplacement(40).setFastestInterval(60000)
			.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	private LocationManager locationManager = null;
	/**
	 * Set by the first fused update; the delayed last-known lookup does nothing when it is already
	 * true, so a stale cached position never replaces a live one.
	 */
	private boolean locationUpdated = false;
	private ApplicationManager appManager = null;
	private String terminalId = null;
	private String email = null;
	private String imageUrl = null;
	private RelativeLayout contentLayout;

	private String pendingPayload = null;

	/**
	 * Holds the Picasso targets strongly, because Picasso keeps only a weak reference to a Target
	 * and an icon could otherwise be collected before its bitmap arrives.
	 */
	private final Set<Target> pendingTargets = new HashSet<Target>();

	/**
	 * Language code of the default locale; "ES", compared ignoring case, selects the Spanish menu
	 * titles and details, and any other value selects the _en variants.
	 */
	private String language;

	private TextView usernameText;
	private TextView emailText;

	private NavigationView navigationView;

	private String homeTitle;

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	private Toolbar toolbar;

	/**
	 * Last drawer selection, handed to SubmenuAdapter and to the web view extras; -1 means none,
	 * and a childPosition of -1 marks a click on a group heading.
	 */
	private int groupPosition = -1;
	private int childPosition = -1;

	// Número de página
	private final int homePage = 9;
	// Posición actual
	private int currentPage = homePage;

	/**
	 * Set when currentPage moves away from homePage; navigateToPage acts only while it is true and
	 * clears it first, so a later close of the drawer does not launch the same screen again.
	 */
	private boolean pageChanged = false;

	private String phone = null;

	/**
	 * Shown just before navigateToPage starts another screen or the chat request; hideLoading
	 * hides it again.
	 */
	private ProgressBar loadingBar;

	private RelativeLayout cameraContainer;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_SECURE keeps this window's content out of screenshots and off non-secure displays.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		// Show the status bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Kept as a field because the anonymous callbacks below use it for toasts, intents and
		// Glide.
		context = this;

		language = Locale.getDefault().getLanguage();

		// Preferencias ID de Usuario y Terminal
		prefs2 = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		email = prefs2.getString("email", "");
		terminalId = prefs2.getString("terminal_id", "");
		language = Locale.getDefault().getLanguage();

		// The application object holds the cached admin menu list, the menu sync date and the
		// session manager used throughout this class.
		appManager = (ApplicationManager) getApplicationContext();

		// Preferencias
		prefs2 = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		email = prefs2.getString("email", "");
		phone = prefs2.getString("telefono", "");

		contentLayout = (RelativeLayout) findViewById(R.id.content);

		terminalId = prefs2.getString("terminal_id", "");
		imageUrl = prefs2.getString("img", "");

		// Must run before initViews and before onResume, because onResume calls
		// apiClient.connect() and initLocation is what builds apiClient; it also starts the
		// 3-second countdown of the last-known lookup.
		initLocation();
		initViews(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-arms the barcode processor so one new code can be sent after coming back from another
		// screen.
		barcodeDetected = false;
		paused = false;
		apiClient.connect();

		// A manager that is still listening is kept; otherwise startListening builds a new one,
		// which also covers the first resume when the field is still null.
		if (this.ultrasoundManager != null) {
			if (!this.ultrasoundManager.isListening()){
				startListening();
			}
		} else {
			startListening();
		}

		// The icon is shown only for a short time after a product message, so each resume starts
		// with it hidden.
		if(this.listeningIcon != null){
			this.listeningIcon.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the preview is stopped here; cameraSource itself is released in onDestroy so the
		// same source can start again on the next scan.
		if (scanning) {
			stopCamera();
		}
		stopListening();
		apiClient.disconnect();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop and release camera
		if (cameraSource != null) {
			// Releases the camera held by the source; stopCamera only stops the preview.
			cameraSource.release();
		}
		stopListening();
	}

	public void stopListening(){
		// Relies on ultrasoundManager being set, which onResume ensures before any later pause or
		// destroy.
		ultrasoundManager.stopListening();
	}

	private void startListening() {
		// Each call replaces the manager with a new one and registers this activity as its
		// listener; the argument -1 is passed through as given.
		this.ultrasoundManager = new UltrasoundManager();
		this.ultrasoundManager.addListener(this);
		try {
			ultrasoundManager.startListening(-1);

		} catch (IllegalStateException e) {
			// When starting throws IllegalStateException the manager is stopped and only a toast
			// reports it; the screen keeps working without ultrasound.
			ultrasoundManager.stopListening();
			Toast.makeText(context,"El ultrasound no está funcionando",Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDecoded(DecodeEvent message) {
		// The event is stored in a field and all work runs on the UI thread, because the handling
		// touches views and starts activities.
		ultrasoundMessage = message;
		runOnUiThread(new Runnable() {
			public void run() {
				// The string form of the event data is read as one character per bit, and every
				// index below counts characters of that string.
				String rawBits = ultrasoundMessage.getData().toString();
				String fullMessage = new String(rawBits);
				final char[] MESSAGE = fullMessage.toCharArray();

				ConnectivityManager connMgr = (ConnectivityManager)
						getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				// With neither Wi-Fi nor mobile data connected the message is dropped after a
				// toast, since every branch below needs the network.
				if (!(wifi != null && wifi.isConnected()) && !(mobile != null && mobile.isConnected())) {
					Toast.makeText(getApplicationContext(), getString(R.string.no_internet), Toast.LENGTH_LONG).show();
				} else {
					StringBuffer bufferOPERATION = new StringBuffer();
					StringBuffer bufferVERSION = new StringBuffer();
					StringBuffer bufferPAYLOAD = new StringBuffer();

			/* OPERACION */
					for (int i = 0; i < 4; i++) {
						bufferOPERATION.append(MESSAGE[i]);
					}

			/* VERSION */
					for (int i = 4; i < 8; i++) {
						bufferVERSION.append(MESSAGE[i]);
					}

			/* 8 bits PAYLOAD */
					for (int i = 8; i < 16; i++) {
						bufferPAYLOAD.append(MESSAGE[i]);
					}

					// A full copy of the message, used for the checksum and for slicing the text
					// payload.
					StringBuffer sb = new StringBuffer();
					for(int i=0;i<MESSAGE.length;i++)
					{
						sb.append(MESSAGE[i]);
					}

					int operation = BitConverter.parseBits(bufferOPERATION.toString());
					int version = BitConverter.parseBits(bufferVERSION.toString());

					Log.e("--- OPERACION --- ", operation + "");

					// A message that fails verifyChecksum is only logged; no branch runs for it.
					boolean isCheckSumOk = verifyChecksum(sb.toString());

					if (isCheckSumOk) {
						Log.e("--- CRC --- ", "OK");
						switch (operation) {
							// Mensaje de texto
							case 2:
								// Text case: characters 8–39 (32 bits) are parsed base 2 by
								// BigInteger and toByteArray returns big-endian two's-complement
								// bytes. With a leading '0' and a non-zero first byte that gives
								// four bytes; if the top 8 bits are all zero that byte is dropped
								// and the text is shorter; if the first bit is '1' an extra
								// leading zero byte is added, giving five bytes.
								String bufferMESSAGE= sb.substring(8, 40);
								Log.e("--- MENSAJE: ", bufferMESSAGE);
								BigInteger bigInt = new BigInteger(bufferMESSAGE, 2);
								byte[] bytePayload = bigInt.toByteArray();
								String msg = "";
								try {
									msg = new String(bytePayload, "UTF-8");
									Log.e("--- MENSAJE : ", msg);

									// The exact text "wul4" opens ShowOffer with a fixed offer;
									// any other text is shown in messageText together with the
									// message icon.
									if (msg.equals("wul4")) {
										Intent i = new Intent(context, ShowOffer.class);
										Bundle b = new Bundle();
										b.putString("url", "https://service.offers.example/PTService/ofertas/ver/58375228");
										b.putString("name", "10% de descuento");
										i.putExtras(b);
										startActivity(i);
									}else {
										messageText.setText(msg);
										messageIcon.setVisibility(View.VISIBLE);
										messageText.setVisibility(View.VISIBLE);
									}
								} catch (UnsupportedEncodingException e) {
									Log.e("Exception", " "+e.getMessage());
								}
								break;
							// Producto
							case 4:
								Log.e("--- OPERATION_PRODUCT ", "");
								StringBuffer bufferCOMERCIO = new StringBuffer();
								StringBuffer bufferPRODUCTO = new StringBuffer();
								StringBuffer bufferADN = new StringBuffer();
								/* Obtener COMERCIO */
								for (int i = 8; i < 24; i++) {
									bufferCOMERCIO.append(MESSAGE[i]);
								}
								/* Obtener PRODUCTO */
								for (int i = 24; i < 40; i++) {
									bufferPRODUCTO.append(MESSAGE[i]);
								}
								/* Obtener ADN */
								for (int i = 40; i < 48; i++) {
									bufferADN.append(MESSAGE[i]);
								}

								StringBuffer sb2 = new StringBuffer();
								for(int i=0;i<MESSAGE.length;i++)
								{
									sb2.append(MESSAGE[i]);
								}

								int merchantId = BitConverter.parseBits(bufferCOMERCIO.toString());
								int productId = BitConverter.parseBits(bufferPRODUCTO.toString());
								Log.e("--- COMERCIO: ", merchantId + "");
								Log.e("--- PRODUCTO: ", productId + "");

								if(listeningIcon != null){
									listeningIcon.setVisibility(View.VISIBLE);
								}

								// The decoded ids become a beacon with uuid "ultrasound", major
								// set to the merchant and minor set to the product, and the
								// service singleton handles it like any other beacon.
								Beacon beacon = new Beacon();
								beacon.setUuid("ultrasound");
								beacon.setMajor(merchantId);
								beacon.setMinor(productId);

								PellaVoService.getInstance().handleBeacon(beacon);

								if(listeningIcon != null){
									// The Handler is created on the UI thread inside
									// runOnUiThread, so the icon is hidden on that thread 3000 ms
									// later.
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											listeningIcon.setVisibility(View.GONE);
										}
									}, 3000);
								}
								break;
							default:
								// Any other operation value hands the service a beacon with fixed
								// major and minor values.
								Beacon defaultBeacon = new Beacon();
								defaultBeacon.setUuid("ultrasound");
								defaultBeacon.setMajor(111);
								defaultBeacon.setMinor(233);

								PellaVoService.getInstance().handleBeacon(defaultBeacon);
								break;
						}
					} else {
						Log.e("--- CRC --- ", "ERROR");
					}


				}
			}
		});
	}

	private boolean verifyChecksum(String message) {
		boolean valid = false;
		try {
			// A message needs at least 48 characters: characters 0–39 are checksummed with
			// Crc12.compute and the result must equal characters 40–47 exactly. A shorter string
			// throws StringIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException, and
			// the method returns false; a null or empty computed value also gives false.
			String payload = message.substring(0, 40);
			String crc = message.substring(40, 48);

			String cksSST = Crc12.compute(payload.toString());

			//Comprobamos si coinciden los códigos de verificación
			if (cksSST != null && !cksSST.contentEquals("")) {
				if (cksSST.contentEquals(crc)) {
					valid = true;
				}
			}
		} catch (IndexOutOfBoundsException ex) {
			// Mensaje demasiado corto para contener payload y CRC
			valid = false;
		}
		return valid;
	}

	public void scan(View view) {
		// Toggles the camera; if startCamera throws, scanning stays false because startCamera sets
		// it only as its last step.
		if (!scanning) {
			try {
				startCamera();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), getString(R.string.unable_start_camera), Toast.LENGTH_LONG).show();
			}

		} else {
			stopCamera();
		}
	}

	private void initBarcodeDetector() {
		// Only QR codes and Data Matrix codes are decoded.
		barcodeDetector =
				new BarcodeDetector.Builder(this)
						.setBarcodeFormats(Barcode.QR_CODE|Barcode.DATA_MATRIX)
						.build();

		barcodeDetector.setProcessor(
				new Detector.Processor<Barcode>() {
					@Override
					public void release() {
					}

					@Override
					public void receiveDetections(Detector.Detections<Barcode> detections) {
						// Only the first barcode of the first non-empty frame is used; the latch
						// is set before the beep and the request so later frames are ignored until
						// onResume clears it.
						if (!barcodeDetected) {
							final SparseArray<Barcode> barcodes = detections.getDetectedItems();
							if (barcodes.size() != 0) {
								String barcode = barcodes.valueAt(0).displayValue;
								barcodeDetected = true;
								Log.e("IWantActivity", "Barcode detected: "+barcode);
								playBeep();
								sendWantRequest(barcode, null);
							}
						}
					}
				});


		// A detector that is not yet operational is only logged and kept, so detection starts once
		// its dependencies are in place.
		if (!barcodeDetector.isOperational()) {
			Log.w("IWantActivity", "Detector dependencies are not yet available.");
		}
	}

	private void initCameraSource() {
		// Built around the current barcodeDetector, so it has to run after initBarcodeDetector;
		// the frame rate and preview size are requests that the library matches to what the camera
		// supports.
		cameraSource = new CameraSource.Builder(this, barcodeDetector)
				.setFacing(CameraSource.CAMERA_FACING_BACK)
				.setRequestedFps(15.0f)
				.setRequestedPreviewSize(1600, 1024)
				.build();
	}

	private void startCamera() {
		// Slides the container in and shows the noise animation at once, then starts the preview
		// 1500 ms later on the UI thread, hiding the noise once the preview is running.
		final Animation slideDownAnime = AnimationUtils.loadAnimation(this, R.anim.slidedown);
		final Animation updownAnime = AnimationUtils.loadAnimation(this, R.anim.updown);
		cameraContainer.startAnimation(slideDownAnime);
		cameraContainer.setVisibility(View.VISIBLE);
		noiseIcon.setVisibility(View.VISIBLE);
		scanIcon.clearAnimation();
		Glide.with(context).load(Integer.valueOf(R.drawable.tv_noise))
				.fitCenter()
				.crossFade()
				.into(noiseIcon);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The source may have been released and nulled by an earlier failed start, in
				// which case the delayed step does nothing.
				if (cameraSource != null) {
					try {
						try {
							cameraPreview.start(cameraSource);
						} catch (OutOfMemoryError e) {
							System.gc();
							try {
								cameraPreview.start(cameraSource);
							} catch (OutOfMemoryError ex) {
							}
						}
						scanIcon.startAnimation(updownAnime);
						noiseIcon.setVisibility(View.INVISIBLE);

					} catch (IOException e) {
						// A failed start releases and nulls the source, so later scans skip the
						// preview until initViews or showCoverFlow build a new one.
						Log.e("IWantActivity", "Unable to start camera source.", e);
						cameraSource.release();
						cameraSource = null;
					}
				}
			}
		}, 1500);

		scanning = true;
	}

	private void stopCamera() {
		final Animation animationSlideUp = AnimationUtils.loadAnimation(this, R.anim.slideup);
		cameraContainer.startAnimation(animationSlideUp);
		cameraContainer.setVisibility(View.INVISIBLE);
		// The source stays allocated and can be started again by the next scan.
		cameraPreview.stop();
		scanning = false;
	}

	public void showTitle() {
		try {
			// Finds the parent of the platform title view and shows it; when that view is absent
			// the lookup throws and the catch ignores it.
			AppUtils.logMessage("#####", "force to show title");
			((View)findViewById(android.R.id.title).getParent()).setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			// Well, it won't be shown then...
		}
		// Show the status bar
		getWindow().addFlags (WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void hideSystemUi() {
		// These flags only let the content lay out behind the status and navigation bars; they do
		// not hide the bars.
		this.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	private void initViews(Bundle savedInstanceState) {

		// Every lookup below depends on this layout being set first; showCoverFlow repeats the
		// same lookups after switching to the carousel layout, which uses the same ids.
		setContentView(R.layout.activity_qr);

		cameraPreview = (CameraSourcePreview) findViewById(R.id.cameraSourcePreview);
		listeningIcon = (ImageView) findViewById(R.id.iv_listening);
		messageIcon = (ImageView) findViewById(R.id.iv_message);
		scanIcon = (ImageView) findViewById(R.id.iv_scan);
		noiseIcon = (ImageView) findViewById(R.id.iv_noise);
		messageLayout = (LinearLayout) findViewById(R.id.ll_message);
		messageInput = (EditText) findViewById(R.id.et_message);
		messageText = (TextView) findViewById(R.id.tv_message);
		sendButton = (Button) findViewById(R.id.btn_send);
		cameraContainer = (RelativeLayout) findViewById(R.id.camera_container);
		desireInput = (EditText) findViewById(R.id.desire);

		Glide.with(context).load(Integer.valueOf(R.drawable.thunder))
				.fitCenter()
				.crossFade()
				.into(listeningIcon);

		messageExpanded = false;
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		// The detector must exist before initCameraSource, which wraps it.
		initBarcodeDetector();
		initCameraSource();

		setupNavigation(savedInstanceState);
	}


	private void setupNavigation(Bundle savedInstanceState) {

		loadingBar = (ProgressBar) findViewById(R.id.loading);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Título
		setupToolbar();
		// Menú San Hamburguesa
		currentPage = homePage;
		pageChanged = false;
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		if (navigationView != null) {
			// Menus are fetched when the cached list is stale or the app manager asks for an
			// update; otherwise the drawer is built at once from the cache. On the fetch path the
			// response callbacks build the menu and wire the listener and the toggle.
			if (needsMenuRefresh(false) || appManager.isUpdateRequired()) {
				AppUtils.logMessage("######", "-SI- es necesario actualizar los menús...");
				loadMenus();
			} else {
				AppUtils.logMessage("######", "-NO- es necesario actualizar los menús...");
				// Construímos el Menú en esta caso dinámicamente
				buildMenu();
				setNavigationListener(navigationView);
				setupDrawerToggle();
			}
		}
		// Obtener el string
		homeTitle = getResources().getString(R.string.home_item);
		// Set the Home item as first menu item
		if (savedInstanceState == null) {
			// With currentPage equal to homePage this only closes the drawer and sets the title,
			// because pageChanged stays false.
			navigateTo(currentPage, homeTitle);
		}

		// A header is inflated on each call; after showCoverFlow replaces the layout the new
		// NavigationView receives its own header.
		View navigationHeader = navigationView.inflateHeaderView(R.layout.nav_header);
		emailText = (TextView) navigationHeader.findViewById(R.id.header_email);
		usernameText = (TextView) navigationHeader.findViewById(R.id.header_username);
		avatarImage = (ImageView) navigationHeader.findViewById(R.id.circle_image);

		updateHeader();
	}

	private void showCoverFlow() {
		try{
			// The camera is stopped before setContentView replaces the view holding the preview.
			if (scanning) {
				stopCamera();
			}
			setContentView(R.layout.activity_qr_carousel);
			showTitle();
			hideSystemUi();

			// The adapter and both listeners use the same offers list, so click and scroll
			// positions index the offer that is displayed.
			offerAdapter = new CoverflowAdapter(this);
			offerAdapter.setOffers(offers);
			coverFlow = (FeatureCoverFlow) findViewById(R.id.coverflow);
			coverFlow.setAdapter(offerAdapter);

			cameraPreview = (CameraSourcePreview) findViewById(R.id.cameraSourcePreview);
			listeningIcon = (ImageView) findViewById(R.id.iv_listening);
			messageIcon = (ImageView) findViewById(R.id.iv_message);
			scanIcon = (ImageView) findViewById(R.id.iv_scan);
			noiseIcon = (ImageView) findViewById(R.id.iv_noise);
			messageLayout = (LinearLayout) findViewById(R.id.ll_message);
			messageInput = (EditText) findViewById(R.id.et_message);
			messageText = (TextView) findViewById(R.id.tv_message);
			sendButton = (Button) findViewById(R.id.btn_send);
			cameraContainer = (RelativeLayout) findViewById(R.id.camera_container);
			desireInput = (EditText) findViewById(R.id.desire);

			Glide.with(context).load(Integer.valueOf(R.drawable.thunder))
					.fitCenter()
					.crossFade()
					.into(listeningIcon);

			listeningIcon.setVisibility(View.GONE);
			messageExpanded = false;
			contentLayout = (RelativeLayout) findViewById(R.id.content);
			initBarcodeDetector();
			initCameraSource();

			titleSwitcher = (TextSwitcher) findViewById(R.id.title);

			titleSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
				@Override
				public View makeView() {
					return (TextView) LayoutInflater.from(IWantActivity.this).
							inflate(R.layout.item_title, null);
				}
			});

			Animation inAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
			Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);

			titleSwitcher.setInAnimation(inAnim);
			titleSwitcher.setOutAnimation(outAnim);

			setCoverFlowListeners();

			// A null state makes setupNavigation rebuild the toolbar, drawer and header for the
			// new layout and call navigateTo for the home page.
			setupNavigation(null);
		}catch (Exception ex){
			Log.e("Exception", ex.getMessage());
		}
	}

	private void setCoverFlowListeners() {
		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked offer's url and name are passed to ShowOffer in the extras.
				Offer offer = offers.get(position);
				Intent intent = new Intent(context, ShowOffer.class);
				Bundle b = new Bundle();
				b.putString("url", offer.getUrl());
				b.putString("name", offer.getNombre());
				Log.e("***URL***", offer.getUrl());
				intent.putExtras(b);
				startActivity(intent);
			}
		});

		coverFlow.setOnScrollPositionListener(new FeatureCoverFlow.OnScrollPositionListener() {
			@Override
			public void onScrolledToPosition(int position) {
				// When scrolling settles the offer name is shown on a dark background, and while
				// scrolling the title and background are cleared so no stale name stays visible.
				titleSwitcher.setText(offers.get(position).getNombre());
				titleSwitcher.setBackgroundColor(getResources().getColor(R.color.fondo_texto_negro));
			}

			@Override
			public void onScrolling() {
				titleSwitcher.setText("");
				titleSwitcher.setBackgroundResource(0);
			}
		});
	}

	private void playBeep() {
		// Volume 100 is the top of ToneGenerator's range; the tone id 93 is passed as given and
		// plays for 200 ms.
		ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
		toneGen1.startTone(93,200);
	}

	private void openUrl(String url) {
		// The url must match Patterns.WEB_URL and a network must be available before a browser
		// intent is started; otherwise it is only logged or a toast is shown.
		if (Patterns.WEB_URL.matcher(url).matches()) {
			if (AppUtils.isNetworkAvailable(context)) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
			}
		} else {
			Log.e("***", "LA URL NO ES VALIDA");
		}
	}

	/**
	 * Send message
	 */
	public void sendMessage(View view){
		// The keyboard is hidden first; the bits are handed on only if fillMessageBits reports
		// success.
		hideKeyboard();
		if (fillMessageBits()) {
			sendMessage();
		}
	}

	/**
	 * Writes a fixed 24-character bit pattern into slots 0–23, logs it and sets messageLength to
	 * 24; messageInput is not read.
	 */
	private boolean fillMessageBits() {
		boolean success = true;
		try {
			messageBits[0] = '0';
			messageBits[1] = '0';
			messageBits[2] = '0';
			messageBits[3] = '1';

			messageBits[4] = '0';
			messageBits[5] = '0';
			messageBits[6] = '1';
			messageBits[7] = '0';

			messageBits[8] = '0';
			messageBits[9] = '0';
			messageBits[10] = '1';
			messageBits[11] = '1';

			messageBits[12] = '0';
			messageBits[13] = '1';
			messageBits[14] = '0';
			messageBits[15] = '0';

			messageBits[16] = '0';
			messageBits[17] = '1';
			messageBits[18] = '0';
			messageBits[19] = '1';

			messageBits[20] = '1';
			messageBits[21] = '1';
			messageBits[22] = '1';
			messageBits[23] = '1';

			String hex1 = "";
			for (int x = 0; x < 24; x++) {
				hex1 = hex1 + messageBits[x];
			}
			AppUtils.logMessage("*** US MESSAGE ", hex1 + "");

			messageLength = 24;
		} catch (NullPointerException nulEx) {
			success = false;
		}
		return success;
	}

	private void sendMessage() {
		// Hands the filled buffer and its length to the manager's decodeBuffer.
		ultrasoundManager.decodeBuffer(messageBits, messageLength);
	}


	/**
	 * Expand animation
     */
	public static void expand(final View v) {
		// The view is measured first so the animation knows the final height before it shrinks the
		// view to 1 and shows it.
		v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// For a target of 300 px the height is 150 at half time; at the end it becomes
				// WRAP_CONTENT so later changes in content resize the view.
				v.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int)(targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(1500);
		v.startAnimation(a);
	}

	public void test(View view){
		// Alternates between collapsing and expanding messageLayout and records which one was
		// started.
		if(messageExpanded){
			collapse(messageLayout);
			messageExpanded = false;
		}else{
			expand(messageLayout);
			messageExpanded = true;
		}
	}

	/** COLLAPSE ANIMATION **/
	public static void collapse(final View v) {
		// Uses the height from the last measure; for 300 px at a quarter of the time the height is
		// 300 - 75 = 225, and at the end the view is set to GONE.
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if(interpolatedTime == 1){
					v.setVisibility(View.GONE);
				}else{
					v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		// For 300 px at density 2.0 the duration is 150 ms.
		v.startAnimation(a);
	}


	/**
	 * Force hide keyboard
	 */
	public void hideKeyboard(){
		// Does nothing when no view has focus.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Force hide keyboard
	 */
	public void forceHideKeyboard(){
		// Uses the window token of the content root, so it works even without a focused view; any
		// failure is swallowed.
		try {
			InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(this.findViewById(android.R.id.content).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Throwable throwable) {
			// Whatever...
		}
	}

	public void quiero(View view){
		// The desire text is read into the request before the field is cleared.
		forceHideKeyboard();
		sendWantRequest(null, getDesireText());
		desireInput.setText("");
	}

	private String getDesireText() {
		// Spaces become commas after trimming: "  red  shoes " trims to "red  shoes" and then
		// becomes "red,,shoes".
		String desireText = desireInput.getText().toString();
		if (desireText == null) {
			return "";
		}
		desireText = desireText.trim().replaceAll(" ", ",");
		Log.e("###### DESIRE: ", desireText);
		return desireText;
	}

	@Subscribe
	public void onEvent(com.github.pwittchen.networkevents.library.event.ConnectivityChanged event) {
		// Only a status whose string equals "offline", ignoring case, produces the no-internet
		// message.
		if (event.getConnectivityStatus().toString().equalsIgnoreCase("offline")) {
			if (event.getConnectivityStatus().toString().equalsIgnoreCase("offline")) {
				showToast(getString(R.string.no_internet));
			}
		}
	}

	@Override
	protected void showToast(String message) {
		// Shown as a Snackbar on contentLayout; a null message is ignored.
		if (message != null) {
			Log.d("IWantActivity", message);
			Snackbar.make(contentLayout, message, Snackbar.LENGTH_LONG).show();
		}
	}

	void sendWantRequest(final String offerCode, final String desire) {

		// Posted with runOnUiThread because this method is also called from the barcode processor
		// callback; the dialog goes into the shared field that the response handlers dismiss.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog = ProgressDialog.show(context, null, getString(R.string.processing));
			}
		});

		// The body carries the user email as "u", the current time as "d", and "code" or "desire"
		// when given; JSON errors are swallowed, so whatever was added is still sent.
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("u", email);
			jsonData.put("d", DateUtils.formatNow());
			if (offerCode != null) {
				jsonData.put("code", offerCode);
			}
			if(desire !=null){
				jsonData.put("desire", desire);
			}
		} catch (Throwable t) {
		}

		AppUtils.addDeviceInfo(jsonData, context);

		JSONObject jsonPayload = AppUtils.buildSignedRequest("want", jsonData, terminalId, context);

		// A scanned code goes to the offers controller and a desire to the client controller; both
		// use the same signed payload and the same response handling.
		if (offerCode != null) {
			sendCodeRequest(jsonPayload);
		}
		if(desire != null){
			sendDesireRequest(jsonPayload);
		}
	}

	void sendCodeRequest(JSONObject jsonPayload) {
		// Retrofit
		final OkHttpClient httpClient = new OkHttpClient();
		httpClient.setReadTimeout(20, TimeUnit.SECONDS);
		httpClient.setConnectTimeout(20, TimeUnit.SECONDS);

		try {
			// The signed JSON is sent as raw UTF-8 bytes with the application/json type.
			TypedInput typedInput = new TypedByteArray("application/json", jsonPayload.toString().getBytes("UTF-8"));

			RestAdapter restAdapter;
			restAdapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_OFERTAS_CONTROLLER)
					.setErrorHandler(new RetrofitErrorHandler(context))
					.setClient(new OkClient(httpClient))
					.build();
			ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
			apiService.createQuieroRequest(typedInput, new retrofit.Callback<QuieroResponse>() {

				@Override
				public void success(QuieroResponse result, Response response) {
					handleResponse(result, response);
				}

				protected void handleResponse(QuieroResponse result, Response response) {
					try {
						// The result is handled only while the activity is alive and the dialog is
						// still showing; otherwise it is ignored.
						if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();


							// r equal to "OK" with ec 0 opens the returned url when one is
							// present; "OK" with another ec, or any other r, shows ed; a null r
							// shows the generic error.
							if (result.getR() != null) {
								String res = result.getR();
								// Si todo va correctamente
								if (res.equals("OK")) {
									// Si el error header es 0
									if (result.getEc() == 0) {

										// SUCCESS
										if (result.getUrl() != null) {
											openUrl(result.getUrl());
										}
									} else {
										Toast.makeText(getApplicationContext(), "ERROR: " + result.getEd(), Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(getApplicationContext(), "ERROR: " + result.getEd(), Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void failure(RetrofitError error) {

					// On failure the dialog is dismissed and the error message is shown as a
					// toast.
					dismissProgress();
					Log.e("***FAILURE CANCEL: ", error.toString());
					Toast.makeText(getApplicationContext(), "" + error.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		} catch (UnsupportedEncodingException e) {
			Log.e("Exception"," "+e.getMessage());
			Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
			dismissProgress();
		}

	}

	void sendDesireRequest(JSONObject jsonPayload) {
		// The toast appears before the request is sent, whatever the response turns out to be.
		Toast.makeText(getApplicationContext(), getString(R.string.noticias_pronto), Toast.LENGTH_LONG).show();
		// Retrofit
		final OkHttpClient httpClient = new OkHttpClient();
		httpClient.setReadTimeout(20, TimeUnit.SECONDS);
		httpClient.setConnectTimeout(20, TimeUnit.SECONDS);

		try {
			TypedInput typedInput = new TypedByteArray("application/json", jsonPayload.toString().getBytes("UTF-8"));

			RestAdapter restAdapter;
			restAdapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
					.setErrorHandler(new RetrofitErrorHandler(context))
					.setClient(new OkClient(httpClient))
					.build();
			ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
			apiService.createQuieroRequest(typedInput, new retrofit.Callback<QuieroResponse>() {

				@Override
				public void success(QuieroResponse result, Response response) {
					handleResponse(result, response);
				}

				protected void handleResponse(QuieroResponse result, Response response) {
					try {
						if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();


							if (result.getR() != null) {
								String res = result.getR();
								// Si todo va correctamente
								if (res.equals("OK")) {
									// Si el error header es 0
									if (result.getEc() == 0) {

										// SUCCESS
										if (result.getUrl() != null) {
											openUrl(result.getUrl());
										}
									} else {
										Toast.makeText(getApplicationContext(), "ERROR: " + result.getEd(), Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(getApplicationContext(), "ERROR: " + result.getEd(), Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void failure(RetrofitError error) {

					dismissProgress();
					Log.e("***FAILURE CANCEL: ", error.toString());
					Toast.makeText(getApplicationContext(), "" + error.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		} catch (UnsupportedEncodingException e) {
			Log.e("Exception"," "+e.getMessage());
			Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
			dismissProgress();
		}

	}

	/**
	 * loadNearbyOffers
	 */
	private void loadNearbyOffers() {
		// Coordinates come from lastLocation when there is one; otherwise the previous latitude
		// and longitude strings are kept, and when those are null the default location is used.
		try {
			if (lastLocation != null) {
				latitude = String.valueOf(lastLocation.getLatitude());
				longitude = String.valueOf(lastLocation.getLongitude());
			}
		} catch (Exception e) {
			latitude = null;
			longitude = null;
		}

		if (latitude == null || longitude == null) {
			latitude = String.valueOf(defaultLocation.latitude);
			longitude = String.valueOf(defaultLocation.longitude);
		}

		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("u", email);
			jsonData.put("lat", latitude);
			jsonData.put("lon", longitude);
			jsonData.put("range", searchRange);
			jsonData.put("d", DateUtils.formatNow());
		} catch(Throwable t) {}

		// Signed as "merchants.listOffers" with the user, coordinates, range and current time.
		JSONObject jsonPayload = AppUtils.buildSignedRequest("merchants.listOffers", jsonData, terminalId, context);

		fetchMerchantOffers(jsonPayload);
	}

	/**
	 * fetch merchant offers
	 */
	void fetchMerchantOffers(JSONObject jsonReqData) {
		// Retrofit
		final OkHttpClient httpClient = new OkHttpClient();
		httpClient.setReadTimeout(20, TimeUnit.SECONDS);
		httpClient.setConnectTimeout(20, TimeUnit.SECONDS);

		try {
			TypedInput typedInput = new TypedByteArray("application/json", jsonReqData.toString().getBytes("UTF-8"));

			RestAdapter restAdapter;
			restAdapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_ESTABLECIMIENTOS_CONTROLLER)
					.setErrorHandler(new RetrofitErrorHandler(context))
					.setClient(new OkClient(httpClient))
					.build();
			ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
			apiService.createGetMerchantOffersRequest(typedInput, new retrofit.Callback<MerchantOffersResponse>() {

				@Override
				public void success(MerchantOffersResponse result, Response response) {
					handleResponse(result, response);
				}

				protected void handleResponse(MerchantOffersResponse result, Response response) {
					// The dialog is dismissed before the result is examined, whatever the outcome.
					dismissProgress();
					try {
						// With ec 0 a null offer list is treated as empty, and only a non-empty
						// list switches to the carousel; an empty list keeps the current layout. A
						// null result throws NullPointerException, which is caught and logged.
						if (result.getEc() == 0) {

							if (result.getOfertas() != null) {
								offers = result.getOfertas();
							} else {
								offers = new ArrayList<Offer>();
							}
							if (offers.size() > 0) {
								// Visualizar offers carousel
								try {
									// After an OutOfMemoryError the carousel is tried once more
									// after a garbage collection; a second failure leaves the
									// current layout in place.
									showCoverFlow();
								} catch (OutOfMemoryError e) {
									System.gc();
									try {
										showCoverFlow();
									} catch (OutOfMemoryError ex) {
										// Well, it won't be possible then...
									}
								}
							}
						} else {
							Log.e("***OFERTAS: ", "ERROR");
						}
					} catch (NullPointerException e) {
						Log.e("***OFERTAS: ", "NullPointerException");
					}
				}

				@Override
				public void failure(RetrofitError error) {

					dismissProgress();
					// Network errors and other errors differ only in the toast text.
					if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
						Toast.makeText(getApplicationContext(), "Hubo un error con la conexión: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(), "Hubo un error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			Log.e("Exception"," "+e.getMessage());
			dismissProgress();
		}
	}

	/**
	 * loadMenus
	 */
	private void loadMenus() {
		// Runs on the UI thread from setupNavigation, so the dialog can be shown directly; the
		// fetch callbacks dismiss it.
		progressDialog = ProgressDialog.show(context, null, getString(R.string.loading));
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("u", email);
			jsonData.put("t", terminalId);
			jsonData.put("d", DateUtils.formatNow());
		} catch(Throwable t) {}

		AppUtils.addDeviceInfo(jsonData, context);
		final JSONObject jsonPayload = AppUtils.buildSignedRequest("menus.get", jsonData, terminalId, context);
		AppUtils.logMessage("#### INTERNO", " " + jsonData.toString());
		AppUtils.logMessage("#### EXTERNO", " " + jsonPayload.toString());

		// Retrofit
		fetchMenus(jsonPayload);

		// The fetch is asynchronous, so this logs the cached list as it was before the response.
		AppUtils.logMessage("#### MENUS RECIBIDOS", " " + appManager.getAdminUrls());
	}

	private void fetchMenus(JSONObject jsonReqData) {
		// Retrofit
		final OkHttpClient httpClient = new OkHttpClient();
		httpClient.setReadTimeout(20, TimeUnit.SECONDS);
		httpClient.setConnectTimeout(20, TimeUnit.SECONDS);

		try {
			TypedInput typedInput = new TypedByteArray("application/json", jsonReqData.toString().getBytes("UTF-8"));

			RestAdapter restAdapter;
			restAdapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
					.setErrorHandler(new RetrofitErrorHandler(context))
					.setClient(new OkClient(httpClient))
					.build();
			ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
			apiService.createGetMenusRequest(typedInput, new retrofit.Callback<MenusListResponse>() {

				@Override
				public void success(MenusListResponse result, Response response) {
					handleResponse(result, response);
				}

				protected void handleResponse(MenusListResponse result, Response response) {

					if (result != null) {
						// Si todo va correctamente
						if (result.getEc() == 0) {
							// With ec 0 the menus field is decrypted with the key stored under
							// "sk"; decrypted text goes to parseMenus, which stores the list and
							// builds the drawer itself.
							String encryptedMenu = result.getMenus();
							String response2 = CryptoUtils.decrypt(prefs2.getString("sk", ""), encryptedMenu);

							dismissProgress();
							if (response2 != null) {
								AppUtils.logMessage("*** MENUS-DINAMICOS: ", response2);
								parseMenus(response2);
							} else {
								// Un array vacío
								appManager.setSyncDate(new Date());
								parseMenus(null);
								// Construímos el Menú
								buildMenu();
								// Navegación
								setNavigationListener(navigationView);
								setupDrawerToggle();
							}
						} else if (result.getEc() == 1) {
							dismissProgress();
							// NO HAY menús dinámicos
							// Un array vacío
							appManager.setSyncDate(new Date());
							parseMenus(null);
							// Construímos el Menú
							buildMenu();
							// Navegación
							setNavigationListener(navigationView);
							setupDrawerToggle();
						} else {
							dismissProgress();
							Toast.makeText(getApplicationContext(), result.getEd(), Toast.LENGTH_LONG).show();
							// Un array vacío
							appManager.setSyncDate(new Date());
							parseMenus(null);
							// Construímos el Menú
							buildMenu();
							// Navegación
							setNavigationListener(navigationView);
							setupDrawerToggle();
						}
					} else {
						dismissProgress();
						// A PESAR DE ERROR
						// Un array vacío
						appManager.setSyncDate(new Date());
						parseMenus(null);
						// Construímos el Menú
						buildMenu();
						// Navegación
						setNavigationListener(navigationView);
						setupDrawerToggle();
						// result is null on this path, so getEd throws and the catch only logs it.
						try {
							Toast.makeText(getApplicationContext(), result.getEd(), Toast.LENGTH_LONG).show();
						}catch (NullPointerException ex){
							Log.e("Exception: ", ex.toString()+"");
						}
					}
				}

				@Override
				public void failure(RetrofitError error) {

					dismissProgress();
					if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
					}
					// Un array vacío
					appManager.setSyncDate(new Date());
					parseMenus(null);
					// Construímos el Menú
					buildMenu();
					// Navegación
					setNavigationListener(navigationView);
					setupDrawerToggle();
				}
			});
		} catch (UnsupportedEncodingException e) {
			Log.e("Exception"," "+e.getMessage());
			dismissProgress();
			// Un array vacío
			appManager.setSyncDate(new Date());
			parseMenus(null);
			// Construímos el Menú
			buildMenu();
			// Navegación
			setNavigationListener(navigationView);
			setupDrawerToggle();
		}
	}


	/****** CHAT START ****/

	/**
	 * Start Chat web activity
	 */
	private void startChat() {
		// Three gates: no network gives the no-internet toast, no login gives a snackbar, and only
		// otherwise is the signed "viewChatWeb" request sent.
		if (!AppUtils.isNetworkAvailable(context)) {
			hideLoading();
			AppUtils.showNoInternetToast(context);
		} else if (!appManager.getSessionManager().isLoggedIn()) {
			hideLoading();
			Snackbar.make(contentLayout, context.getString(R.string.login_required_for_chat), Snackbar.LENGTH_LONG).show();
		} else {
			JSONObject jsonData = new JSONObject();
			try {
				String date = DateUtils.formatNow();
				jsonData.put("u", email);
				jsonData.put("d", date);
				jsonData.put("t", terminalId);
			} catch (Throwable t) {
				hideLoading();
				Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
				return;
			}

			AppUtils.addDeviceInfo(jsonData, context);

			JSONObject jsonReqData = AppUtils.buildSignedRequest("viewChatWeb", jsonData, terminalId, context);

			requestChatWeb(jsonReqData);
		}
	}

	void requestChatWeb(JSONObject jsonReqData) {
		// Retrofit
		final OkHttpClient httpClient = new OkHttpClient();
		httpClient.setReadTimeout(20, TimeUnit.SECONDS);
		httpClient.setConnectTimeout(20, TimeUnit.SECONDS);

		try {
			TypedInput typedInput = new TypedByteArray("application/json", jsonReqData.toString().getBytes("UTF-8"));

			RestAdapter restAdapter;
			restAdapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_CHAT_CONTROLLER)
					.setErrorHandler(new RetrofitErrorHandler(context))
					.setClient(new OkClient(httpClient))
					.build();
			ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
			apiService.createStartChatWebRequest(typedInput, new retrofit.Callback<StartChatWebResponse>() {

				@Override
				public void success(StartChatWebResponse result, Response response) {
					handleResponse(result, response);
				}

				protected void handleResponse(StartChatWebResponse result, Response response) {
					// The loading bar and dialog are hidden before the result is examined.
					hideLoading();
					try {
						// ec 0 with a url, while a network is available, opens ChatWeb with that
						// url; another ec shows ed, or a generic message when ed is null.
						if (result.getEc() == 0) {
							if (result.getUrl() != null) {
								if (AppUtils.isNetworkAvailable(context)) {
									Intent intent = new Intent(context, ChatWeb.class);
									Bundle b = new Bundle();
									b.putString("url", result.getUrl());
									intent.putExtras(b);
									context.startActivity(intent);
								} else {
									AppUtils.showNoInternetToast(context);
								}
							} else {
								Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
							}
						} else {
							if (result.getEd() == null) {
								Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
							} else {
								Snackbar.make(contentLayout, result.getEd(), Snackbar.LENGTH_LONG).show();
							}
						}
					} catch (NullPointerException e) {
						// A null result throws NullPointerException above and ends here with the
						// generic message.
						if (result == null || result.getEd() == null) {
							Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
						}
					}
				}

				@Override
				public void failure(RetrofitError error) {
					hideLoading();
					if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
						Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			Log.e("Exception"," "+e.getMessage());
			hideLoading();
			Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
		}
	}


	/**
	 * Initialize location-related objects and request last known location
	 */
	public void initLocation() {
		// Location manager
		locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

		// The client is only built here; onResume connects it and onConnected starts the updates.
		apiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

		// Si el gps no da posición entonces pide por red
		requestLastLocation();
	}

	/**
	 * requestLastLocation
	 */
	private void requestLastLocation() {
		// A background thread waits 3000 ms so a fused update can arrive first; if none has, it
		// tries the GPS last-known position, then the network one, then the default, and requests
		// offers from that thread. This runs once per onCreate.
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.currentThread().sleep(3000);
				} catch (InterruptedException e) {
					Log.e("Exception"," "+e.getMessage());
				}
				if (!locationUpdated) {
					lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

					// Si aún por gps no lo tenemos
					if (lastLocation == null) {
						lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					} else {
						Log.e("### POSICIÓN POR GPS: ", lastLocation.getLatitude() + "," + lastLocation.getLongitude());
					}

					if (lastLocation == null) {
						lastLocation = new Location("default");
						lastLocation.setLatitude(defaultLocation.latitude);
						lastLocation.setLongitude(defaultLocation.longitude);
						Log.e("### POSICIÓN DEFECTO: ", lastLocation.getLatitude() + "," + lastLocation.getLongitude());
					} else {
						Log.e("### POSICIÓN POR RED: ", lastLocation.getLatitude() + "," + lastLocation.getLongitude());
					}
					loadNearbyOffers();
				}
			}
		}.start();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.e("### POSICIÓN REAL: ", "onConnected");
		// Updates start only after the client connects, which onResume triggers on every resume.
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}


	@Override
	public void onLocationChanged(Location mLastLocation) {
		// Each fused update marks the location as live, replaces the stored coordinates and
		// requests offers again.
		locationUpdated = true;
		lastLocation = mLastLocation;
		latitude = String.valueOf(mLastLocation.getLatitude());
		longitude = String.valueOf(mLastLocation.getLongitude());
		Log.e("### POSICIÓN REAL: ", mLastLocation + "," + mLastLocation);
		loadNearbyOffers();
	}

	/**
	 * setupToolbar
	 */
	private void setupToolbar() {
		// Título del app en su estado inicial
		toolbar.setTitle(R.string.title_activity_qr);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		// Icono de navegación en su estado inicial
		toolbar.setNavigationIcon(R.drawable.ic_menu);
		// The toolbar becomes the action bar, which the drawer toggle later attaches to.
		setSupportActionBar(toolbar);
	}

	/**
	 * updateHeader
	 */
	private void updateHeader() {
		// A logged-in user sees the stored email and, in the username field, the stored phone; the
		// avatar is loaded only when an image url is stored and is drawn as a circle. When logged
		// out both texts are cleared and the avatar is left unchanged.
		if (appManager.getSessionManager().isLoggedIn()) {
			// Texto
			emailText.setText(email);
			usernameText.setText(phone);

			// ¿Hay imagen?
			if (imageUrl != null && !imageUrl.isEmpty()) {
				// Sí que hay
				Glide.with(context).load(imageUrl)
						.asBitmap()
						.centerCrop()
						.placeholder(R.drawable.header)
						.error(R.drawable.header)
						.into(new com.bumptech.glide.request.target.BitmapImageViewTarget(avatarImage) {
							@Override
							protected void setResource(Bitmap res) {
								RoundedBitmapDrawable circularBitmapDrawable =
										RoundedBitmapDrawableFactory.create(context.getResources(), res);
								circularBitmapDrawable.setCircular(true);
								avatarImage.setImageDrawable(circularBitmapDrawable);
							}
						});
			}
		} else {
			// Texto
			emailText.setText("");
			usernameText.setText("");
		}
	}

	/**
	 * setNavigationListener
	 */
	private void setNavigationListener(final NavigationView navigationView) {
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				// Check to see which item was being clicked and perform appropriate action
				item.setChecked(true);
				// Get the title
				String title = item.getTitle().toString();
				// The position is the index of the item whose title matches; when titles repeat
				// the last match wins. Items added by buildMenu sit at the index of their place in
				// the list.
				int position = -1;
				for (int i = 0; i < navigationView.getMenu().size(); i++) {
					if (navigationView.getMenu().getItem(i).getTitle().equals(title)) {
						position = i;
					}
				}

				if (position > -1) {
					navigateTo(position, title);
				}
				return true;
			}
		});
	}

	/**
	 * setupDrawerToggle
	 */
	private void setupDrawerToggle() {
		// Add hamburger
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close) {
			/**
			 * Navigates to the selected page once the drawer is closed
			 */
			@Override
			public void onDrawerClosed(View drawerView) {
				// navigateTo closes the drawers, so a selection reaches navigateToPage here after
				// the close animation; currentPage and pageChanged must therefore be set before
				// the drawer closes.
				super.onDrawerClosed(drawerView);
				navigateToPage();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};

		drawerLayout.setDrawerListener(drawerToggle);
	}

	/**
	 * navigateTo
	 */
	private void navigateTo(int position, String title) {
		// Close Drawer
		drawerLayout.closeDrawers();
		// Only records the page and sets the title; the screen change happens when the drawer
		// finishes closing.
		setTitle(title);
		// actualizar posición
		currentPage = position;
		// Se cambió de página
		if (position != homePage) {
			pageChanged = true;
		}
	}


	/**
	 * Abrir búsqueda de ofertas
	 */
	private void openSearchOffers() {
		// Búsqueda de ofertas
		Intent intent = new Intent(context, SearchOffersActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// This activity is finished after the search screen is started.
		finish();
	}

	/**
	 * dismissProgress
	 */
	private void dismissProgress() {
		// Any error while dismissing is logged and ignored.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Throwable t) {
			Log.e("Throwable", t.getMessage());
		}
	}

	/**
	 * needsMenuRefresh
	 */
	private boolean needsMenuRefresh(boolean forceCheck) {
		// No stored sync date, or one at least 30 minutes old, means a refresh: with minutesSince
		// returning 45, 30 <= 45 gives true, and with 12 it gives false unless forceCheck is set.
		return forceCheck || appManager.getSyncDate() == null ||
				Long.valueOf(30) <= DateUtils.minutesSince(appManager.getSyncDate());
	}

	private void parseMenus(String menuAdminResponse) {
		try {
			/* Si hay menús saca los datos */
			if (menuAdminResponse != null) {
				// Obtener el array
				JSONArray menuArray = new JSONArray(menuAdminResponse);
				// Each array object becomes an AdminURL with a missing key read as ""; the list is
				// stored in the app manager, the sync time updated and the drawer built and wired.
				// A null input only stores an empty list and leaves building to the caller; a JSON
				// error stores an empty list and builds the drawer without updating the sync time.
				if(menuArray != null) {
					ArrayList<AdminURL> menus = new ArrayList<AdminURL>();
					int len = menuArray.length();
					for (int i = 0; i < len; i++ ) {
						JSONObject jsonObject = menuArray.getJSONObject(i);
						String menu = "";
						if (jsonObject.has("menu")) {
							menu = jsonObject.getString("menu");
						}

						String menu_en = "";
						if (jsonObject.has("menu_en")) {
							menu_en = jsonObject.getString("menu_en");
						}

						String detail = "";
						if (jsonObject.has("detail")) {
							detail = jsonObject.getString("detail");
						}

						String detail_en = "";
						if (jsonObject.has("detail_en")) {
							detail_en = jsonObject.getString("detail_en");
						}

						String url = "";
						if (jsonObject.has("url")) {
							url = jsonObject.getString("url");
						}

						String img = "";
						if (jsonObject.has("img")) {
							img = jsonObject.getString("img");
						}
						menus.add(new AdminURL(menu, menu_en, detail, detail_en, url, img));
					}
					// GUARDAR menus en un objeto singleton
					appManager.loadAdminUrls(menus, context);
					// Actualizar fecha de últimos menus
					appManager.setSyncDate(new Date());
					// Construímos el Menú
					buildMenu();
					// Navegación
					setNavigationListener(navigationView);
					setupDrawerToggle();
				}
			} else {
				// No hay
				appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
			}
		} catch (JSONException e) {
			Log.e("Exception", " "+e.getMessage());
			appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
			buildMenu();
			setNavigationListener(navigationView);
			setupDrawerToggle();
		}
	}

	/**
	 * buildMenu
	 */
	private void buildMenu() {
		// Recuperamos la información que estará arriba
		ArrayList<AdminURL> adminURLList = appManager.getAdminUrls();
		// With a null cached list nothing is added and the expandable menu is not set up.
		if (adminURLList != null) {
			Menu navMenu = navigationView.getMenu();
			for (int i = 0; i < adminURLList.size(); i++) {
				// Menú ES
				String title = adminURLList.get(i).getMenu();
				String img = adminURLList.get(i).getImg();
				// Menú EN (condicional)
				if (!language.equalsIgnoreCase("ES")) {
					title = adminURLList.get(i).getMenu_en();
				}

				// Each item gets the list index as both id and order in the menuHome group, with
				// the Spanish title unless the language is not "ES".
				MenuItem item = navMenu.add(R.id.menuHome, i, i, title);
				// Ícono de settings (default)
				Drawable icon = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					icon = getDrawable(R.drawable.ic_settings);
				}
				// A non-empty img loads a remote icon. The default settings icon is used only when
				// img is null or empty, and only on Lollipop or later, where getDrawable(int) exists.
				if(img!=null && !img.isEmpty()) {
					loadMenuIcon(item, img);
				}
				if(img == null || img.isEmpty()) {
					item.setIcon(icon);
				}
			}
			// The expandable list is built from the same cached list: the entries are the groups
			// and each entry's submenus are its children.
			menuList = (ExpandableListView) findViewById(R.id.navigationmenu);
			buildSubmenus();
			menuAdapter = new SubmenuAdapter(this, menuItems, submenuMap, menuList, homePage, childPosition);
			menuList.setAdapter(menuAdapter);
			// ## Listener para hijos ##
			menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
					AppUtils.logMessage("####", "submenu item clicked. i: "+i+", i1: "+i1+", l: "+l);
					AdminURL adminURL = (AdminURL) menuAdapter.getChild(i, i1);
					AppUtils.logMessage("#### URL-SUB-MENU", adminURL.getUrl());
					onMenuItemSelected(adminURL, i, i1);
					// Returning false lets the list run its own expand and collapse handling after
					// onMenuItemSelected.
					return false;
				}
			});
			// ## Listener para padres ##
			menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
					AppUtils.logMessage("####", "heading clicked. " + i + ", l: " + l);
					AdminURL adminURL = (AdminURL) menuAdapter.getGroup(i);
					AppUtils.logMessage("#### URL-MENU", adminURL.getUrl());
					onMenuItemSelected(adminURL, i, -1);
					return false;
				}
			});
			applyMenuFonts(navigationView);
		}
	}

	private void onMenuItemSelected(AdminURL url, int group, int child) {
		// A heading with children does nothing here because the list expands it. A heading without
		// children opens the web view when it has a url, or otherwise moves to its go_to page and
		// calls navigateToPage directly, without the drawer closing first. A child opens the web
		// view only when it has a url.
		groupPosition = group;
		childPosition = child;

		if (child == -1) {
			// Si el padre tiene submenú
			if (menuAdapter.getChildrenCount(group) > 0) {
				// Ignorar
			} else {
				// El padre no tiene submenú
				if (url.getUrl() != null && !url.getUrl().isEmpty()) {
					Intent intent = new Intent(context, PellaVoWebViewActivity.class);
					Bundle b = new Bundle();
					AppUtils.logMessage("###MENU. IR A URL", language);
					if (language.equalsIgnoreCase("ES")) {
						b.putString("title", url.getMenu());
					} else {
						b.putString("title", url.getMenu_en());
					}
					if (language.equalsIgnoreCase("ES")) {
						b.putString("details", url.getDetail());
					} else {
						b.putString("details", url.getDetail_en());
					}
					b.putString("url", url.getUrl());
					b.putInt("position", group);
					// Submenú
					AppUtils.logMessage("+++ GROUP_POSITION", " " + groupPosition);
					AppUtils.logMessage("+++ CHILD_POSITION", " " + childPosition);
					b.putInt("group.position", groupPosition);
					b.putInt("child.position", childPosition);
					// Todo va por el webview
					b.putBoolean("all_in_webview", true);
					intent.putExtras(b);
					context.startActivity(intent);
				} else {
					// Abrir activity si es una acción propia
					// Si no va por webview
					// Actualizar página
					currentPage = url.getGo_to();
					// pageChanged actualiza el Activity correspondiente
					if (currentPage != homePage) {
						pageChanged = true;
					}
					AppUtils.logMessage("###MENU CLICK IR A: ", "" + currentPage);
					// Pasar a la página deseada
					navigateToPage();
				}
			}
		} else {
			if (url.getUrl() != null && !url.getUrl().isEmpty()) {
				// Se abre webview y por medio de getExtras se identifica el item seleccionado para cambiar el background
				Intent intent = new Intent(context, PellaVoWebViewActivity.class);
				Bundle b = new Bundle();
				AppUtils.logMessage("###MENU. IR A URL", language);
				if (language.equalsIgnoreCase("ES")) {
					b.putString("title", url.getMenu());
				} else {
					b.putString("title", url.getMenu_en());
				}
				if (language.equalsIgnoreCase("ES")) {
					b.putString("details", url.getDetail());
				} else {
					b.putString("details", url.getDetail_en());
				}
				b.putString("url", url.getUrl());
				b.putInt("position", currentPage);
				// Submenú
				AppUtils.logMessage("+++ GROUP_POSITION", " " + groupPosition);
				AppUtils.logMessage("+++ CHILD_POSITION", " " + childPosition);
				b.putInt("group.position", groupPosition);
				b.putInt("child.position", childPosition);
				// Todo va por el webview
				b.putBoolean("all_in_webview", true);
				intent.putExtras(b);
				context.startActivity(intent);
			}
		}
	}

	private void buildSubmenus() {
		// Relies on getAdminUrls not being null, which buildMenu checks before calling it.
		menuItems = new ArrayList<AdminURL>();
		submenuMap = new HashMap<AdminURL, List<AdminURL>>();
		List<AdminURL> menuIds = appManager.getAdminUrls();
		for (AdminURL parent : menuIds) {
			menuItems.add(parent);
			submenuMap.put(parent, parent.getSubmenus());
		}
	}

	/**
	 * navigateToPage
	 */
	private void navigateToPage() {
		if (pageChanged) {
			pageChanged = false;
			switch (currentPage) {
				// IWANT
				case 9:
					// Page 9 is homePage; opening it starts another instance of this activity when
					// online and logged in.
					if (!AppUtils.isNetworkAvailable(context)) {
						Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
					} else {
						if (appManager.getSessionManager().isLoggedIn()) {
							loadingBar.setVisibility(View.VISIBLE);
							Intent intent = new Intent(context, IWantActivity.class);
							context.startActivity(intent);
						} else {
							Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
						}
					}
					break;
				// Ver establecimientos
				case 8:
					if (!AppUtils.isNetworkAvailable(context)) {
						Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
					} else {
						loadingBar.setVisibility(View.VISIBLE);
						Intent intent = new Intent(context, VerComerciosActivityNEW.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
					break;
				// Ver ofertas
				case 5:
					// Búsqueda
					currentPage = homePage;
					break;
				// Ver Facturas
				case 6:
					if (!AppUtils.isNetworkAvailable(context)) {
						Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
					} else {
						if (appManager.getSessionManager().isLoggedIn()) {
							loadingBar.setVisibility(View.VISIBLE);
							Intent intent = new Intent(context, MyOperationsActivity.class);
							context.startActivity(intent);
						} else {
							Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
						}
					}
					break;
				// Chat
				case 7:
					if (!AppUtils.isNetworkAvailable(context)) {
						Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
					} else {
						loadingBar.setVisibility(View.VISIBLE);
						startChat();
					}
					break;
				// Búsqueda de ofertas
				case 0:
					openSearchOffers();
					break;
				// Amigos
				case 1: {
					Intent intent = new Intent(context, FriendsActivity.class);
					context.startActivity(intent);
					break;
				}
				// Escanea para pagar
				case 2:
					if (AppUtils.isNetworkAvailable(context)) {
						if (appManager.getSessionManager().isLoggedIn()) {
							loadingBar.setVisibility(View.VISIBLE);
							Intent intent = new Intent(context, PagarActivityNEW.class);
							context.startActivity(intent);
						} else {
							Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
						}
					} else {
						Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
					}
					break;
				// Tarjetas
				case 3:
					if (!AppUtils.isNetworkAvailable(context)) {
						Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
					} else {
						if (appManager.getSessionManager().isLoggedIn()) {
							loadingBar.setVisibility(View.VISIBLE);
							// The cards list opens unless "skip_onboarding_cards" is stored as
							// false, in which case the onboarding screen opens instead.
							if (prefs2.getBoolean("skip_onboarding_cards", true)) {
								Intent intent = new Intent(context, ListaTarjetasActivityFINAL.class);
								context.startActivity(intent);
							} else {
								Intent intent = new Intent(context, OnBoardingTarjetasActivity.class);
								context.startActivity(intent);
							}
						} else {
							Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
						}
					}
					break;
				// Mi carrito de compra
				case 4:
					loadingBar.setVisibility(View.VISIBLE);
					Intent intent = new Intent(context, ListProductPTActivityNEW.class);
					context.startActivity(intent);
					break;
				// Configuración
				case 10:
					loadingBar.setVisibility(View.VISIBLE);
					Intent intentSettings = new Intent(context, SettingsActivity.class);
					startActivity(intentSettings);
					break;
				// Mis accesos directos
				case 11:
					loadingBar.setVisibility(View.VISIBLE);
					Intent goToFavoritoActivity = new Intent(context, FavoritoActivity.class);
					context.startActivity(goToFavoritoActivity);
					break;
				// Registro de llaves
				case 13:
					loadingBar.setVisibility(View.VISIBLE);
					Intent goToMisLlavesActivity = new Intent(context, MyKeysActivity.class);
					context.startActivity(goToMisLlavesActivity);
					break;
				// Webview
				default:
					// Restar posiciones nativas
					int position = currentPage - 7;
					AdminURL adminURL = appManager.getAdminUrls().get(position);
					// Se abre webview y por medio de getExtras se identifica el item seleccionado para cambiar el background
					Intent intentWebView = new Intent(context, PellaVoWebViewActivity.class);
					Bundle b = new Bundle();
					AppUtils.logMessage("###LANG", language);
					if (language.equalsIgnoreCase("ES")) {
						b.putString("title", adminURL.getMenu());
					} else {
						b.putString("title", adminURL.getMenu_en());
					}
					if (language.equalsIgnoreCase("ES")) {
						b.putString("details", adminURL.getDetail());
					} else {
						b.putString("details", adminURL.getDetail_en());
					}
					b.putString("url", adminURL.getUrl());
					b.putInt("position", currentPage);
					intentWebView.putExtras(b);
					context.startActivity(intentWebView);
					break;
			}
		}
	}

	/**
	 * applyMenuFonts
	 */
	private void applyMenuFonts(NavigationView view) {
		// Applies the font to each top-level item and to each item of its submenu.
		Menu menu = view.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);

			//for applying a font to subMenu ...
			SubMenu subMenu = mi.getSubMenu();
			if (subMenu != null && subMenu.size() > 0 ) {
				for (int j = 0; j < subMenu.size(); j++) {
					MenuItem subMenuItem = subMenu.getItem(j);
					applyFont(subMenuItem);
				}
			}

			applyFont(mi);
		}
	}

	private void applyFont(MenuItem menuItem) {

		// The typeface is read from assets on each call and spans the whole title.
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

		SpannableString newMenuTitle = new SpannableString(menuItem.getTitle());

		newMenuTitle.setSpan(new CustomTypefaceSpan("", typeface), 0, newMenuTitle.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		menuItem.setTitle(newMenuTitle);
	}

	/**
	 * loadMenuIcon
	 */
	private void loadMenuIcon(final MenuItem menuItem, String url) {
		Target loadtarget = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				// The loaded bitmap becomes the item's icon; a failed load leaves whatever icon
				// the item already had.
				Drawable drawable = new BitmapDrawable(getResources(), bitmap);
				menuItem.setIcon(drawable);
			}

			@Override
			public void onBitmapFailed(Drawable drawable) {
			}

			@Override
			public void onPrepareLoad(Drawable drawable) {
			}
		};

		// Keep a reference to the target while it loads
		pendingTargets.add(loadtarget);
		Picasso.with(this)
				.load(url)
				.into(loadtarget);
	}

	private void hideLoading() {
		// Hides both the loading bar and the shared dialog; errors while dismissing are ignored.
		loadingBar.setVisibility(View.GONE);
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Throwable t) {
		}
	}
}
