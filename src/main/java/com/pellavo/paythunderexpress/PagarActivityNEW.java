/*
 * Runs the pay screen. On each resume it starts a background loop that records through
 * UltrasoundReceiver. It also drives a step counter through delayAndTick and the state handler:
 * three times, three seconds apart, it builds a frame from the terminal id with a Crc12 checksum,
 * encodes each bit as a pair and plays it through ToneGenerator2 along with a thunder sound. After
 * the third frame it sends a signed "op.current" request and, when the decrypted answer holds an
 * operation not seen before, opens the AceptarPago screen; push messages open that screen
 * directly. The side drawer is built from menu entries fetched with "menus.get", decrypted with
 * the stored key and cached in ApplicationManager with a sync date that triggers a refetch after
 * 30 minutes. Choosing an entry either opens a native screen by page number or opens a web view
 * with the entry's localized title and URL.
 */
package com.pellavo.paythunderexpress;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.mobile.sdk.audio.Crc12;
import com.pellavo.mobile.sdk.audio.BitConverter;
import com.pellavo.mobile.sdk.audio.ToneGenerator2;
import com.pellavo.mobile.sdk.audio.UltrasoundReceiver;
import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.paythunderexpress.adapter.SubmenuAdapter;
import com.pellavo.paythunderexpress.base.PushReceiverActivity;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.design.CustomTypefaceSpan;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.responses.MenusListResponse;
import com.pellavo.paythunderexpress.model.responses.MyRecentOperationResponse;
import com.pellavo.paythunderexpress.model.responses.StartChatWebResponse;
import com.pellavo.paythunderexpress.onBoarding.OnBoardingTarjetasActivity;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.UnsupportedEncodingException;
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

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class PagarActivityNEW extends PushReceiverActivity {

    protected final static String logTag = PagarActivityNEW.class.getName();

    private Context context;
    private ApplicationManager appManager2;
    private SharedPreferences prefs;
    private String terminalId;
    private String secretKey;
    private String email = null;
    private Button cancelButton = null;
    private TextView messageView = null;
    /**
     * Number of frameBuffer characters handed to encodeBits; buildPayload sets it to 48, which
     * covers the 40 header and id characters plus the eight checksum slots after them.
     */
    private int bufferPos;
    /**
     * Frame being transmitted, one '0' or '1' char per bit; buildPayload fills it from index 0,
     * and only the first bufferPos entries are ever encoded.
     */
    private char[] frameBuffer = new char[384];
    private String phone;

    /**
     * State codes for setPaymentState; they are final fields initialized with constants, which is
     * what lets the switch there use them as case labels.
     */
    public final int stateIdle = 0;
    private final int stateReceiving = 1;
    private final int stateSending = 2;

    private boolean cancelled;
    /**
     * Static, so shared by every instance: maps a raw resource id to the id SoundPool returned
     * when loading it; loadSounds replaces both, from onCreate and again from playSound if either
     * is null.
     */
    private static HashMap soundIds;
    private static SoundPool soundPool;

    /**
     * Tick counter advanced by delayAndTick on a background thread and read by stateHandler: 1 to
     * 3 mean transmit a frame, 4 means reset and query the server, anything above 4 closes the
     * screen; startPayment resets it to 0.
     */
    private int step;

    UltrasoundReceiver thunderDevice;

    ToneGenerator2 signalProcessor;

    /**
     * Music stream volume from before configureVolume raised it; onPause writes it back only while
     * volumeRaised is true, then clears the flag so the level is restored once.
     */
    private int savedVolume;

    private boolean volumeRaised;

    // codified bits to transmit
    char[] bitsOut;
    char[] bitsBuffer;

    /**
     * Recording loop started by startPaymentThread; onResume reuses it while it is still alive,
     * and onPause and onDestroy interrupt it and drop the reference.
     */
    private Thread workerThread;

    /**
     * Built in the constructor, which the framework runs on the main thread, so runnables posted
     * by the worker loop run on the UI thread.
     */
    Handler uiHandler;

    /**
     * Set true in onPause and onDestroy; while true, the next state message skips transmitting and
     * goes to resetPaymentScreen instead.
     */
    private boolean stopped;

    private TextView emailView;
    private TextView usernameView;
    private ImageView avatarView;
    private RelativeLayout contentLayout;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;

    /**
     * Page number of the home entry; navigateTo and onMenuItemSelected raise navigationPending
     * only for other pages, and selectHomeItem checks menu item 2 to match it.
     */
    private final int defaultPage = 2;
    private int targetPage = defaultPage;
    private String homeTitle;
    private ProgressBar loadingBar;
    private int menuMode = 1;

    /**
     * Set when a non-home page has been chosen; openSelectedScreen acts only while it is true and
     * clears it first, so a later drawer close does not reopen the same screen.
     */
    private boolean navigationPending = false;
    private ProgressDialog progressDialog = null;

    private Toolbar toolbar;

    private String language;
    int bitCount;
    int workerStatus;

    SubmenuAdapter menuAdapter;
    ExpandableListView expandableMenu;
    List<AdminURL> menuItems;
    HashMap<AdminURL, List<AdminURL>> submenuMap;

    private boolean isStopped() {
        return stopped;
    }

    private String avatarUrl = null;
    private String pendingData = null;
    /**
     * Picasso keeps only weak references to its Target callbacks, so loadMenuIcon adds each one
     * here to keep it reachable until its bitmap arrives.
     */
    private final Set<Target> pendingTargets = new HashSet<>();

    /**
     * Created by initPaymentHandler on the main thread, so handleMessage runs there even though
     * delayAndTick sends from a background thread; the lint warning about a non-static inner
     * Handler is suppressed.
     */
    @SuppressLint("HandlerLeak")
    private Handler stateHandler;

    /**
     * The audio objects are created here rather than in onCreate, and onResume starts the worker
     * loop with them; workerThread starts null and stopped false until the lifecycle changes them.
     */
    public PagarActivityNEW() {
        thunderDevice = new UltrasoundReceiver(-1);
        signalProcessor = new ToneGenerator2();
        bitsOut = new char[256];
        bitsBuffer = new char[256];
        workerThread = null;
        uiHandler = new Handler();
        stopped = false;
    }

    /**
     * Positions of the last drawer entry chosen in onMenuItemSelected, -1 meaning none;
     * childPosition is also handed to each new SubmenuAdapter, and both go to the web view as
     * extras.
     */
    private int groupPosition = -1;
    private int childPosition = -1;

    /**
     * The on create.
     *
     * @param savedInstanceState
     *            the saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Block screenshots and screen recording of this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Two-letter language of the default locale; populateMenu, onMenuItemSelected and
        // openSelectedScreen use the Spanish texts when it is "es" and the English ones otherwise.
        language = Locale.getDefault().getLanguage();

        setContentView(R.layout.activity_pagar_new);
        AppUtils.logMessage("--- PagarActivityNEW", "---onCreate");

        contentLayout = (RelativeLayout) findViewById(R.id.content);
        context = PagarActivityNEW.this;
        appManager2 = (ApplicationManager) getApplicationContext();
        // Each value defaults to an empty string when missing; an empty terminal_id still yields a
        // frame, because buildPayload pads it with zeros.
        prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        terminalId = prefs.getString("terminal_id", "");
        email = prefs.getString("email", "");
        secretKey = prefs.getString("sk", "");
        phone = prefs.getString("telefono", "");
        avatarUrl = prefs.getString("img", "");

        cancelButton = (Button) findViewById(R.id.btn_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button only finishes the screen; the onPause that follows sets stopped,
                // stops recording and restores the volume.
                stopped = false;
                finish();
            }
        });

        messageView = (TextView) findViewById(R.id.txt_message);
        // The sound pool is loaded before any transmission, because the state handler plays the
        // thunder sound with every frame.
        loadSounds(context);

        // Resets the frame length, tick counter and cancel flag; startPayment, called from
        // onResume, resets the tick again before the first tick fires.
        bufferPos = 0;
        step = 0;
        cancelled = false;

        // TOOLBAR
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();

        // LATERAL MENU
        targetPage = defaultPage;
        navigationPending = false;

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            // Menus are fetched again when the cached copy has no sync date or is at least 30
            // minutes old, or when the application flags an update; otherwise the drawer is filled
            // from the cached admin URLs at once. In the fetch case, populateMenu and the drawer
            // listeners are set up later from the response callbacks.
            if (needsMenuUpdate(false) || appManager2.isUpdateRequired()) {
                AppUtils.logMessage("######", "-SI- es necesario actualizar los menús...");
                loadMenus();
            } else {
                AppUtils.logMessage("######", "-NO- es necesario actualizar los menús...");

                populateMenu();
                setNavigationListener(navigationView);
                setupDrawerToggle();
            }
        }

        homeTitle = getResources().getString(R.string.home_item);
        // Only a fresh start marks the home page; navigateTo leaves navigationPending false for
        // page 2, so nothing opens.
        if (savedInstanceState == null) {
            navigateTo(targetPage, homeTitle);
        }

        // The header view is added after the menu setup and filled from the stored email, phone
        // and avatar URL.
        View header = navigationView.inflateHeaderView(R.layout.nav_header);
        emailView = (TextView) header.findViewById(R.id.header_email);
        usernameView = (TextView) header.findViewById(R.id.header_username);
        avatarView = (ImageView) header.findViewById(R.id.circle_image);
        loadHeader();

        loadingBar = (ProgressBar) findViewById(R.id.loading);

        // GOOGLE ANALYTICS - Obtain the shared Tracker instance.
        ApplicationManager application = (ApplicationManager) getApplicationContext();
        // Reports one screen view per creation, under the activity title.
        Tracker tracker = application.getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        tracker.setScreenName(getTitle().toString());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing session opens the login screen and finishes this one.
        ensureLoggedIn();

        Log.e("--- PagarActivityNEW", "---onResume");

        // A previous recording loop that is still running is reused and recording restarts on it;
        // otherwise a new loop is started. Either way workerThread is non-null afterwards, which
        // onPause depends on.
        if ((workerThread != null) && (workerThread.isAlive())) {
            Log.e("--- PagarActivityNEW", "---2");
            thunderDevice.startRecording();
        } else {
            Log.e("--- PagarActivityNEW", "---1");
            startPaymentThread();
        }

        // Every resume starts a new sequence: three frames followed by the server check.
        startPayment();

        stopped = false;
        loadingBar.setVisibility(View.GONE);
        // selectHomeItem reads menu item 2, so the drawer menu must already hold at least three
        // items here.
        selectHomeItem(navigationView);
    }

    private void ensureLoggedIn() {
        if (!appManager2.getSessionManager().isLoggedIn()) {
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // There is no null check because onResume always leaves a thread here; interrupting it
        // ends the recording loop, whose while condition tests the interrupt flag.
        workerThread.interrupt();
        workerThread = null;
        thunderDevice.stopRecording();

        // Restores the volume that configureVolume saved, and only when it raised it.
        if (volumeRaised) {
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            volumeRaised = false;
        }

        // With stopped set, any state message still queued takes the reset branch. Because finish
        // makes isFinishing true, resetPaymentScreen then skips the server check, so leaving the
        // foreground always closes this screen.
        stopped = true;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null-checked here because onPause normally has already interrupted and cleared the
        // thread.
        if (workerThread != null)
            workerThread.interrupt();
        workerThread = null;
        stopped = true;
    }

    /* PUSH NOTIFICATIONS */

    @Override
    public void onPushReceived(Bundle data) {
        Intent intent;

        // Push extras are forwarded unchanged; below Android 6.0 (API 23) the compat acceptance
        // screen is used, the same split handleRecentOperation makes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            intent = new Intent(context, AceptarPagoCompat.class);
        } else {
            intent = new Intent(context, AceptarPago.class);
        }

        intent.putExtras(data);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void checkCurrentOperation() {

        // Stays on screen until a callback of sendRecentOperationRequest dismisses it.
        progressDialog = ProgressDialog.show(context, null,
                getString(R.string.checking_current_operation));

        // Reads terminal_id again from preferences rather than the field, which buildPayload
        // rewrites with padding; the request therefore carries the stored value.
        String terminalId = prefs.getString("terminal_id", "");
        JSONObject jsonObject = new JSONObject();

        // Fields: d is the current formatted time, u the account email and t the terminal id. A
        // failure while putting them is ignored, and the request goes out with whatever was added.
        try {
            jsonObject.put("d", DateUtils.formatNow());
            jsonObject.put("u", email);
            jsonObject.put("t", terminalId);
        } catch (Throwable e1) {
        }

        AppUtils.addDeviceInfo(jsonObject, context);

        // The payload is wrapped and signed as an "op.current" call for this terminal id.
        JSONObject jsonData = AppUtils.buildSignedRequest("op.current", jsonObject,
                terminalId, context);

        sendRecentOperationRequest(jsonData);
    }

    private void sendRecentOperationRequest(final JSONObject recentOperationRequest) {

        // A new client with 20-second read and connect timeouts is built for every request.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        TypedByteArray typedByteArray;

        try {
            // The signed JSON is sent as a raw UTF-8 body; every Java platform must support UTF-8,
            // and the catch below only dismisses the dialog.
            typedByteArray = new TypedByteArray("application/json", recentOperationRequest
                    .toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient)).build();

            ApiEndpointInterface client = restAdapter.create(ApiEndpointInterface.class);
            client.createGetRecentOperationRequest(typedByteArray, new Callback<MyRecentOperationResponse>() {
                        @Override
                        public void success(
                                final MyRecentOperationResponse myRecentOperationResponse,
                                Response response) {

                            dismissProgressDialog();
                            // Only an r value of "OK" leads to reading the operation; any other
                            // value, or a failed call, offers to retry the whole transmit
                            // sequence.
                            if (myRecentOperationResponse.getR().equals("OK")) {
                                handleRecentOperation(myRecentOperationResponse);

                            } else {
                               showRetryDialog();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            dismissProgressDialog();
                            showRetryDialog();
                        }
                    });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            dismissProgressDialog();
        }

    }

    private void startChat() {

        // Checks run in order, network and then session; each failure hides the loading bar that
        // openSelectedScreen showed.
        if (!AppUtils.isNetworkAvailable(context)) {
            hideLoading();
            AppUtils.showNoInternetToast(context);
        } else {
            if (!appManager2.getSessionManager().isLoggedIn()) {
                hideLoading();
                Snackbar.make(contentLayout,
                        context.getString(R.string.login_required_for_chat), Snackbar.LENGTH_LONG)
                        .show();
            } else {

                // The fields match the operation check, but the request is signed as a
                // "viewChatWeb" call.
                JSONObject jsonObject = new JSONObject();
                try {
                    String date = DateUtils.formatNow();
                    jsonObject.put("u", email);
                    jsonObject.put("d", date);
                    jsonObject.put("t", terminalId);
                } catch (Throwable e) {
                    hideLoading();
                    Snackbar.make(contentLayout,
                            context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG)
                            .show();
                    return;
                }

                AppUtils.addDeviceInfo(jsonObject, context);

                JSONObject jsonData = AppUtils.buildSignedRequest("viewChatWeb", jsonObject,
                        terminalId, context);

                sendChatWebRequest(jsonData);
            }
        }
    }

    void sendChatWebRequest(final JSONObject startChatWebRequest) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        TypedByteArray typedByteArray;

        try {
            typedByteArray = new TypedByteArray("application/json", startChatWebRequest
                    .toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CHAT_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient)).build();

            ApiEndpointInterface client = restAdapter.create(ApiEndpointInterface.class);
            client.createStartChatWebRequest(typedByteArray, new Callback<StartChatWebResponse>() {
                @Override
                public void success(final StartChatWebResponse startChatWebResponse,
                        Response response) {

                    hideLoading();

                    try {

                        // ec 0 means success; the chat opens only when a URL came back and the
                        // network is still available at that moment. A non-zero ec shows ed, or a
                        // generic message when ed is absent.
                        if (startChatWebResponse.getEc() == 0) {

                            if (startChatWebResponse.getUrl() != null) {
                                if (AppUtils.isNetworkAvailable(context)) {
                                    Intent intent = new Intent(context, ChatWeb.class);
                                    Bundle bundle = new Bundle();

                                    bundle.putString("url",
                                            startChatWebResponse.getUrl());

                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                } else {
                                    AppUtils.showNoInternetToast(context);
                                }
                            } else {
                                // El servicio se ha ejecutado sin errores
                                // aparentes pero el valor de URL es nulo:
                                Snackbar.make(contentLayout,
                                        context.getString(R.string.unexpected_error),
                                        Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            if (startChatWebResponse.getEd() == null) {
                                Snackbar.make(contentLayout,
                                        context.getString(R.string.error_unknown),
                                        Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(contentLayout, startChatWebResponse.getEd(),
                                        Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException npe) {
                        // Reached when the response or a value read from it is null; the generic
                        // error is shown when the response or its ed is null.
                        if (startChatWebResponse == null || startChatWebResponse.getEd() == null) {
                            Snackbar.make(contentLayout, context.getString(R.string.error_unknown),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                    hideLoading();

                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            hideLoading();

            Snackbar.make(contentLayout, context.getString(R.string.unexpected_error),
                    Snackbar.LENGTH_LONG).show();

        }
    }

    private void loadMenus() {

        // Every outcome of sendMenusRequest dismisses this dialog.
        progressDialog = ProgressDialog.show(context, null, getString(R.string.loading));

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u", email);
            jsonObject.put("t", terminalId);
            jsonObject.put("d", DateUtils.formatNow());
        } catch (Throwable t) {
        }

        AppUtils.addDeviceInfo(jsonObject, context);

        // Signed as a "menus.get" call.
        JSONObject jsonRequest = AppUtils.buildSignedRequest("menus.get", jsonObject, terminalId,
                context);

        AppUtils.logMessage("#### INTERNO", " " + jsonObject.toString());
        AppUtils.logMessage("#### EXTERNO", " " + jsonRequest.toString());

        sendMenusRequest(jsonRequest);

        // The request is asynchronous, so this logs the admin URLs cached before the answer
        // arrives.
        AppUtils.logMessage("#### MENUS RECIBIDOS", " " + appManager2.getAdminUrls());
    }

    private void sendMenusRequest(final JSONObject menusRequest) {

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        TypedByteArray typedByteArray;

        try {
            typedByteArray = new TypedByteArray("application/json", menusRequest
                    .toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient)).build();

            ApiEndpointInterface client = restAdapter.create(ApiEndpointInterface.class);
            client.createGetMenusRequest(typedByteArray, new Callback<MenusListResponse>() {
                @Override
                public void success(final MenusListResponse menusListResponse,
                        Response response) {

                    // Outcomes: if ec is 0 and the menu string decrypts, parseMenus stores it,
                    // stamps the sync date and builds the drawer. Every other outcome stores an
                    // empty list, stamps the sync date and still builds the drawer, so no new
                    // fetch happens for 30 minutes. These include a null decryption, ec 1, any
                    // other ec, a null response, a failed call and the encoding error.
                    if(menusListResponse != null) {
                        if (menusListResponse.getEc() == 0) {
                            final String encryptedMenus = menusListResponse.getMenus();
                            // Menus are decrypted with the stored sk preference; a null result
                            // from CryptoUtils.decrypt is treated like an empty menu.
                            String menus = CryptoUtils.decrypt(prefs.getString("sk", ""), encryptedMenus);

                            dismissProgressDialog();

                            if (menus != null) {
                                AppUtils.logMessage("*** MENUS-DINAMICOS: ", menus);
                                parseMenus(menus);
                            } else {
                                appManager2.setSyncDate(new Date());

                                /* INFLAMOS EL MENÚ */
                                parseMenus(null);

                                populateMenu();
                                setNavigationListener(navigationView);
                                setupDrawerToggle();
                            }
                        } else if (menusListResponse.getEc() == 1) {
                            dismissProgressDialog();
                            appManager2.setSyncDate(new Date());

                            /* INFLAMOS EL MENÚ */
                            parseMenus(null);

                            populateMenu();
                            setNavigationListener(navigationView);
                            setupDrawerToggle();
                        } else {
                            // For any other ec, the server's ed text is shown before falling back
                            // to an empty menu.
                            dismissProgressDialog();
                            Toast.makeText(getApplicationContext(), menusListResponse.getEd(), Toast.LENGTH_LONG).show();

                            appManager2.setSyncDate(new Date());

                            /* INFLAMOS EL MENÚ */
                            parseMenus(null);

                            populateMenu();
                            setNavigationListener(navigationView);
                            setupDrawerToggle();
                        }
                    } else {
                        dismissProgressDialog();
                        appManager2.setSyncDate(new Date());

                        /* INFLAMOS EL MENÚ */
                        parseMenus(null);

                        populateMenu();
                        setNavigationListener(navigationView);
                        setupDrawerToggle();

                        try {
                            Toast.makeText(getApplicationContext(), menusListResponse.getEd(), Toast.LENGTH_LONG)
                                    .show();
                        } catch (NullPointerException ex) {
                            Log.e("Exception: ", "" + ex.toString());
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    dismissProgressDialog();

                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                    }

                    appManager2.setSyncDate(new Date());

                    /* INFLAMOS EL MENÚ */
                    parseMenus(null);

                    populateMenu();
                    setNavigationListener(navigationView);
                    setupDrawerToggle();
                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            dismissProgressDialog();

            appManager2.setSyncDate(new Date());

            /* INFLAMOS EL MENÚ */
            parseMenus(null);

            populateMenu();
            setNavigationListener(navigationView);
            setupDrawerToggle();
        }
    }

    /**
     * Hides both the loading bar and any progress dialog; unlike dismissProgressDialog, it ignores
     * any exception raised by the dismissal.
     */
    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Accept restarts the transmit sequence from step 0 with a fresh handler; No closes the
     * screen.
     */
    public void showRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.quiere_intentar_de_nuevo));
        builder.setIcon(R.drawable.infoicon);

        builder.setPositiveButton(getString(R.string.action_accept), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startPayment();
            }

        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }

        });

        builder.show();
    }

    private void startPayment() {

        // Order matters: the handler must exist before the thread from delayAndTick sends to it,
        // and step is reset so the first tick brings it to 1, the first transmit. The false
        // argument selects the send animation. Any exception shows a not-processable message and
        // closes the screen.
        try {
            initPaymentHandler();
            step = 0;
            stopped = false;
            delayAndTick(250L);
            configureVolume();
            setAnimationDirection(false);

        } catch (Exception e) {
            Snackbar.make(contentLayout, context.getString(R.string.not_procesable_op),
                    Snackbar.LENGTH_LONG).show();

            finish();
        }
    }

    private void initPaymentHandler() {
        // Each message decides the next move from step. For example, the tick at 250 ms gives step
        // 1 and the first frame. Each transmit schedules another tick 3000 ms later, so frames go
        // out at steps 1, 2 and 3. Step 4 arrives at about 9.25 s, when the screen is reset and
        // the server is asked for the current operation.
        stateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // A cancelled or stopped screen goes straight to the reset, which also queries the
                // server unless the activity is finishing.
                if (!cancelled && !isStopped()) {

                    if (step == 4) {
                        resetPaymentScreen(0);
                    } else {
                        if (step < 4) {

                            // If the frame cannot be built, no new tick is scheduled, so the
                            // sequence ends here with a toast.
                            if (buildPayload()) {

                                // Recording is stopped and its buffers cleared before sending;
                                // playing=1 also keeps the detection check in the worker loop
                                // false while the tone is out.
                                thunderDevice.stopRecording();

                                signalProcessor.playing = 1;

                                thunderDevice.resetBuffers();

                                // Encoding, generation and playback run on their own thread; the
                                // thunder sound is started through the UI thread just before it.
                                signalProcessor.thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        encodeBits(frameBuffer, bufferPos);

                                        signalProcessor.generate(bitsOut, bitCount);

                                        signalProcessor.play();
                                    }
                                });

                                playThunderSound();
                                signalProcessor.thread.start();

                                delayAndTick(3000L);
                            } else {
                                Toast.makeText(
                                        context,
                                        getString(R.string.impossible_msg_thunder),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {

                            // Only a step above 4 can reach here, and it closes the screen.
                            Log.v(logTag, "contador no deberia tener valor de: " + step);
                            finish();
                        }
                    }
                } else {
                    resetPaymentScreen(1);
                }
            }
        };
    }

    private synchronized void startPaymentThread() {

        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                workerStatus = 1;

                // Setup order: configure the receiver, register it as the tone generator's
                // listener, then start recording.
                thunderDevice.configure();

                signalProcessor.listener = thunderDevice;

                thunderDevice.startRecording();

                // Runs until onPause or onDestroy interrupts the thread; a frame reading above 0.9
                // while no tone is playing posts to the UI handler.
                while (!Thread.currentThread().isInterrupted()) {
                    if (signalProcessor.playing == 0
                            && thunderDevice.readFrame() > 0.9d) {

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }

            }
        });
        workerThread.start();
    }

    // waits the given millis, then advances the step and notifies the state handler
    private void delayAndTick(final long delay) {
        // Uses a fresh thread per tick; an interrupted sleep is only logged, and the tick still
        // fires, just early.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Log.e(logTag, "InterruptedException", e);
                }
                step++;
                stateHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    private void resetPaymentScreen(int resultCode) {
        // Shows the idle waiting animation and message; the server check is skipped once the
        // activity is finishing.
        setPaymentState(stateIdle);
        if (!isFinishing()) {
            checkCurrentOperation();
        }
    }

    public void encodeBits(char[] input, int length) {

        // Each '1' becomes "10" and each '0' becomes "01", so bitCount ends at twice the number of
        // binary characters; any other character is skipped. Example: input "100" with length 3
        // gives bitsOut "100101" and bitCount 6. With bufferPos 48, the output needs at most 96 of
        // the 256 slots.
        bitCount = 0;
        for (int i = 0; i < length; i++) {
            if (input[i] == '1') {
                bitsOut[bitCount] = '1';
                bitsOut[bitCount + 1] = '0';
                bitCount = bitCount + 2;
            }
            if (input[i] == '0') {
                bitsOut[bitCount] = '0';
                bitsOut[bitCount + 1] = '1';
                bitCount = bitCount + 2;
            }
        }
    }

    public void configureVolume() {
        // Volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The level is saved only before the first raise, so calling this again after a raise
        // keeps the user's original level instead of the maximum.
        if (!volumeRaised) {
            savedVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // Example: a saved level of 3 is below 5, so the stream goes to its maximum and onPause
        // later restores 3; a level of 7 is left as it is.
        if (savedVolume < 5) {
            volumeRaised = true;
            manager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    private boolean buildPayload() {
        // Frame layout: characters 0 to 7 are a fixed header, the binary digits of the padded
        // terminal id start at 8, and the checksum of characters 0 to 39 is written from 40.
        boolean result = true;

        try {
            // HEADER
            frameBuffer[0] = '0';
            frameBuffer[1] = '0';
            frameBuffer[2] = '0';
            frameBuffer[3] = '1';
            frameBuffer[4] = '0';
            frameBuffer[5] = '0';
            frameBuffer[6] = '1';
            frameBuffer[7] = '0';

            try {
                // The id is left-padded with zeros to 8 characters and then, if exactly 8 long,
                // prefixed with "1". Example: "123" becomes "00000123" and then "100000123",
                // parsed as 100000123. The field itself is rewritten, so later calls find 9
                // characters and change nothing.
                while (terminalId.length() < 8) {
                    terminalId = "0" + terminalId;
                }

                if (terminalId.length() == 8) {
                    terminalId = "1" + terminalId;
                }

                // A non-numeric id, or one beyond the int range such as an 11-digit value, throws
                // NumberFormatException and the frame is rejected with a message.
                int bits[] = toBinaryDigits(Integer.valueOf(terminalId));

                int k = 8;
                for (int b : bits) {
                    frameBuffer[k] = Character.forDigit(b, 2);
                    k++;
                }

                // BUFFER
                StringBuffer buffer = new StringBuffer();

                // The checksum input is always the first 40 characters, whatever toBinaryDigits
                // wrote.
                for (int i = 0; i < 40; i++) {
                    buffer.append(frameBuffer[i]);
                }

                String strCrc = Crc12.compute(buffer.toString());

                for (int i = 0; i < strCrc.length(); i++) {
                    frameBuffer[40 + i] = strCrc.charAt(i);
                }

                // 48 characters are encoded: the 40 checksummed ones plus the eight after them.
                bufferPos = 48;

            } catch (NumberFormatException e) {
                Snackbar.make(contentLayout,
                        context.getString(R.string.not_procesable_op), Snackbar.LENGTH_LONG)
                            .show();
                result = false;
            }
        } catch (NullPointerException npe) {
            // A null terminal id fails in the padding loop and also yields false, without a
            // message.
            result = false;
        }

        return result;
    }

    public int[] toBinaryDigits(int data) {

        // Width 32 is passed to BitConverter; buildPayload writes the returned digits into the
        // frame from index 8 in the order given.
        return BitConverter.toBits(data, 32);
    }

    public static void loadSounds(Context context) {
        // Allows up to three simultaneous streams on the music stream, the one configureVolume
        // adjusts; the thunder clip is stored under its raw resource id as key.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
        soundIds = new HashMap(1);
        soundIds.put(R.raw.thunder,
                soundPool.load(context, R.raw.thunder, 1));
    }

    public void playSound(final int soundId) {
        // Reloads lazily if the static pool was not set up, then plays at full left and right
        // volume, priority 1, no loop and normal rate.
        if ((soundPool == null) || (soundIds == null)) {
            loadSounds(context);
        }
        soundPool.play((Integer) soundIds.get(soundId), 1.0f, 1.0f, 1, 0, 1.0f);
    }

    private void playThunderSound() {
        // Goes through runOnUiThread so it can be called from any thread; from the state handler
        // it already runs on the UI thread and plays at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playSound(R.raw.thunder);
            }
        });
    }

    private void setPaymentState(int state) {
        // Sets the background and message for the state, then starts the background as a frame
        // animation; an unknown state only restarts the current background.
        ImageView receiveImage = (ImageView) findViewById(R.id.img_payment);

        switch (state) {
        case stateIdle:

            receiveImage.setBackgroundResource(R.drawable.anim_thunder_waiting);
            messageView.setText(R.string.colocar_terminal_cerca);
            break;
        case stateReceiving:
            receiveImage.setBackgroundResource(R.drawable.anim_thunder_receive);
            messageView.setText(R.string.connected);
            break;
        case stateSending:
            receiveImage.setBackgroundResource(R.drawable.anim_thunder_send);
            messageView.setText(R.string.connected);
            break;
        }

        // start running animation
        AnimationDrawable animation = (AnimationDrawable) receiveImage
                .getBackground();
        if (animation != null)
            animation.start();
    }

    /** Change direction used for animation */
    private void setAnimationDirection(Boolean toRight) {
        // true shows the receive animation and false the send one; startPayment passes false.
        ImageView paymentImage = (ImageView) findViewById(R.id.img_payment);
        if (toRight) {
            paymentImage.setBackgroundResource(R.drawable.anim_thunder_receive);
        } else {
            paymentImage.setBackgroundResource(R.drawable.anim_thunder_send);
        }
        // start running animation
        AnimationDrawable animation = (AnimationDrawable) paymentImage
                .getBackground();
        if (animation != null)
            animation.start();
    }

    /* DRAWER MENU */

    private void setupToolbar() {
        // Must run before setupDrawerToggle, which builds the toggle on this toolbar.
        toolbar.setTitle(R.string.title_activity_iniciar_pago);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(toolbar);
    }

    private void loadHeader() {
        // Logged-in users see their email, and the stored phone in the username slot. If an avatar
        // URL is stored, Glide loads it and draws it as a circle, with the header drawable as
        // placeholder and on error. Logged-out users see both lines empty.
        if (appManager2.getSessionManager().isLoggedIn()) {
            emailView.setText(email);
            usernameView.setText(phone);

            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                Glide.with(context)
                        .load(avatarUrl)
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.header)
                        .error(R.drawable.header)
                        .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(avatarView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                android.support.v4.graphics.drawable.RoundedBitmapDrawable drawable;

                                drawable = android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                drawable.setCircular(true);
                                avatarView.setImageDrawable(drawable);
                            }
                        });
            }

        } else {
            emailView.setText("");
            usernameView.setText("");
        }
    }

    private void setNavigationListener(final NavigationView navigationView) {
        navigationView
                .setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // The page number is the index of the menu item whose title equals the
                        // chosen one; the loop does not stop at a match, so with duplicate titles
                        // the last index wins. Nothing opens yet: navigateTo closes the drawer,
                        // and onDrawerClosed opens the page.
                        menuItem.setChecked(true);

                        String targetTitle = menuItem.getTitle().toString();
                        int targetPage = -1;

                        for (int i = 0; i < navigationView.getMenu().size(); i++) {
                            if (navigationView.getMenu().getItem(i).getTitle()
                                    .equals(targetTitle)) {
                                targetPage = i;
                            }
                        }

                        if (targetPage > -1) {
                            navigateTo(targetPage, targetTitle);
                        }

                        return true;
                    }
                });
    }

    private void setupDrawerToggle() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                // A pending page opens when the drawer closes, so a choice takes effect only after
                // the drawer has fully closed.
                super.onDrawerClosed(drawerView);
                openSelectedScreen();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // setDrawerListener replaces any earlier listener, so each rebuild after a menu fetch
        // leaves one toggle attached.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    private void selectHomeItem(NavigationView navigationView) {
        navigationView.getMenu().getItem(2).setChecked(true);
    }

    private void navigateTo(int targetPage, String targetTitle) {

        // The close runs as an animation, so its onDrawerClosed callback sees the
        // navigationPending value set below.
        drawerLayout.closeDrawers();

        setTitle(targetTitle);
        this.targetPage = targetPage;

        if (targetPage != defaultPage) {
            navigationPending = true;
        }
    }

    private void openSearchOffers() {
        Intent changeActivityIntent = new Intent(context, SearchOffersActivity.class);
        changeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        changeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(changeActivityIntent);
        finish();
    }

    private void dismissProgressDialog() {
        // Does nothing when no dialog was shown or it is already gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void handleRecentOperation(MyRecentOperationResponse myRecentOperationResponse) {

        // The op field is decrypted with the stored key; a null result ends here without any
        // dialog.
        String encryptedOperationDetails = myRecentOperationResponse.getOp();
        String operationDetails = CryptoUtils
                .decrypt(secretKey, encryptedOperationDetails);

        try {
            if (operationDetails != null) {

                JSONObject jsonOp = new JSONObject(operationDetails);

                String comercio = "";
                String idOperacion = "";
                String tipoOperacion = "";
                String importe = "";
                String fecha = "";
                String divisa = "EUR";
                String listaTarjetas = "";
                String listaTarjetas_dto = "";
                String observaciones = "";
                String u = "";

                // Required keys are to, com, ido, imp and codc: the first one missing is logged
                // and the retry dialog is offered. Optional keys keep their defaults, empty
                // strings and "EUR" for the currency. A value of another JSON type makes the cast
                // throw, which the final catch only logs.
                if (jsonOp.has("to")) {
                    tipoOperacion = (String) jsonOp.get("to");
                } else {
                    AppUtils.logMessage("Faltan parámetros requeridos ", "-TO-");
                    showRetryDialog();
                    return;
                }

                if (jsonOp.has("com")) {
                    comercio = (String) jsonOp.get("com");
                } else {
                    AppUtils.logMessage("Faltan parámetros requeridos ", "-COM-");
                    showRetryDialog();
                    return;
                }

                if (jsonOp.has("ido")) {
                    idOperacion = (String) jsonOp.get("ido");
                } else {
                    AppUtils.logMessage("Faltan parámetros requeridos ", "-IDO-");
                    showRetryDialog();
                    return;
                }

                if (jsonOp.has("u")) {
                    u = (String) jsonOp.get("u");
                }

                if (jsonOp.has("imp")) {
                    importe = (String) jsonOp.get("imp");
                } else {
                    AppUtils.logMessage("Faltan parámetros requeridos ", "-IMP-");
                    showRetryDialog();
                    return;
                }

                if (jsonOp.has("tar")) {
                    listaTarjetas = (String) jsonOp.get("tar");
                }

                if (jsonOp.has("tarjetasDto")) {
                    // tarjetasDto may hold any JSON value, so it is taken as text.
                    listaTarjetas_dto = jsonOp.get("tarjetasDto").toString();
                }

                if (jsonOp.has("fec")) {
                    fecha = (String) jsonOp.get("fec");
                }

                if (jsonOp.has("mon")) {
                    divisa = (String) jsonOp.get("mon");
                }

                String cdc = "";
                if (jsonOp.has("codc")) {
                    cdc = (String) jsonOp.get("codc");
                } else {
                    AppUtils.logMessage("Faltan parámetros requeridos ", "-CDC-");
                    showRetryDialog();
                    return;
                }

                String txt_obs = "";
                if (jsonOp.has("obs")) {
                    txt_obs = (String) jsonOp.get("obs");
                }

                // The tips collection in ApplicationManager records handled operation ids, so a
                // given id opens the acceptance screen once and a repeat is ignored.
                if (!appManager2.getTips().contains(idOperacion)) {

                    appManager2.getTips().add(idOperacion);

                    // Get data in a single Json and send the result to
                    // AceptarPago.

                    Bundle bundle = new Bundle();
                    bundle.putString("comercio", comercio);
                    bundle.putString("idoperacion", idOperacion);
                    bundle.putString("tipooperacion", tipoOperacion);
                    bundle.putString("importe", importe);
                    bundle.putString("fecha", fecha);
                    bundle.putString("divisa", divisa);
                    bundle.putString("listatarjetas", listaTarjetas);
                    bundle.putString("listatarjetas_dto", listaTarjetas_dto);
                    bundle.putString("listaccc", "");
                    bundle.putString("observaciones", txt_obs);
                    bundle.putString("u", u);

                    Intent intent;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        intent = new Intent(context, AceptarPagoCompat.class);
                    } else {
                        intent = new Intent(context, AceptarPago.class);
                    }

                    // NEW_TASK with CLEAR_TASK clears any existing task the acceptance screen
                    // would join before starting it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(bundle);
                    startActivity(intent);

                }
            }
        } catch (Throwable t) {
            Log.e("Error. ",
                    "Could not parse malformed JSON: \"" + operationDetails + "\"");
        }
    }

    private boolean needsMenuUpdate(boolean isUpdateRequired) {
        // True when forced, when no sync date exists, or when at least 30 minutes have passed.
        // Example: a sync 29 minutes ago gives false, and one 30 minutes ago gives true.
        if (isUpdateRequired
                || appManager2.getSyncDate() == null
                || Long.valueOf(30) <= DateUtils.minutesSince(appManager2
                    .getSyncDate())) {

            return true;
        } else {
            return false;
        }
    }

    private void parseMenus(String menus) {

        JSONArray jsonArray;

        try {
            // With a string, each array element becomes an AdminURL, with an empty string for any
            // missing key; the list is then stored, the sync date stamped and the drawer built.
            // With null, only an empty list is stored and the caller builds the drawer.
            if (menus != null) {
                jsonArray = new JSONArray(menus);

                if (jsonArray != null) {
                    ArrayList<AdminURL> adminUrls = new ArrayList<AdminURL>();
                    int length = jsonArray.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String menu = "";
                        String menu_en = "";

                        String detail = "";
                        String detail_en = "";
                        String url = "";
                        String img = "";

                        if (jsonObject.has("menu")) {
                            menu = jsonObject.getString("menu");
                        }

                        if (jsonObject.has("menu_en")) {
                            menu_en = jsonObject.getString("menu_en");
                        }

                        if (jsonObject.has("detail")) {
                            detail = jsonObject.getString("detail");
                        }

                        if (jsonObject.has("detail_en")) {
                            detail_en = jsonObject.getString("detail_en");
                        }

                        if (jsonObject.has("url")) {
                            url = jsonObject.getString("url");
                        }

                        if (jsonObject.has("img")) {
                            img = jsonObject.getString("img");
                        }

                        AdminURL adminUrl = new AdminURL(menu, menu_en, detail, detail_en, url,
                                img);
                        adminUrls.add(adminUrl);
                    }

                    appManager2.loadAdminUrls(adminUrls, context);

                    appManager2.setSyncDate(new Date());

                    /* INFLAMOS EL MENÚ */
                    populateMenu();
                    setNavigationListener(navigationView);
                    setupDrawerToggle();
                }
            } else { // (menus == null)
                appManager2.loadAdminUrls(new ArrayList<AdminURL>(), context);
            }

        } catch (JSONException e) {
            // Malformed JSON stores an empty list and builds the drawer but does not stamp the
            // sync date, so the next onCreate fetches again.
            Log.e("Exception", " " + e.getMessage());
            appManager2.loadAdminUrls(new ArrayList<AdminURL>(), context);
            populateMenu();
            setNavigationListener(navigationView);
            setupDrawerToggle();
        }
    }

   private void populateMenu() {

       // Does nothing when no admin URLs are cached.
       ArrayList<AdminURL> adminUrls = appManager2.getAdminUrls();
        if (adminUrls != null) {

            Menu menu = navigationView.getMenu();

            for (int i = 0; i < adminUrls.size(); i++) {
                String title = adminUrls.get(i).getMenu();
                String imageUrl = adminUrls.get(i).getImg();

                // Each entry is added to group menuHome with its list index as item id and order;
                // the English title is used unless the language is Spanish.
                MenuItem menuItem = menu.add(R.id.menuHome, i, i,!language
                        .equalsIgnoreCase("ES") ? adminUrls.get(i).getMenu_en()
                        : title);

                Drawable myIcon = null;
                // The default settings icon is loaded only on Lollipop and later; earlier versions
                // get a null icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    myIcon = getDrawable(R.drawable.ic_settings);
                }

                // A null or empty image URL keeps the default icon; any other value is handed to
                // Picasso.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    loadMenuIcon(menuItem, imageUrl);
                }

                if (imageUrl == null || imageUrl.isEmpty()) {
                    menuItem.setIcon(myIcon);
                }
            }

           // The expandable list is rebuilt from the same cached URLs, each with its submenus, and
           // gets a fresh adapter and click listeners.
           expandableMenu = (ExpandableListView) findViewById(R.id.navigationmenu);
           buildMenuData();
           menuAdapter = new SubmenuAdapter(this, menuItems, submenuMap, expandableMenu, menuMode, childPosition);
           expandableMenu.setAdapter(menuAdapter);

           expandableMenu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

               @Override
               public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                   AppUtils.logMessage("####", "submenu item clicked. i: " + groupPosition + ", i1: " + childPosition + ", l: " + id);

                   AdminURL adminURL = (AdminURL) menuAdapter.getChild(groupPosition, childPosition);
                   AppUtils.logMessage("#### URL-SUB-MENU", adminURL.getUrl());

                   onMenuItemSelected(adminURL, groupPosition, childPosition);

                   return false;
               }
           });

           expandableMenu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

               @Override
               public boolean onGroupClick(ExpandableListView parent, View v,
                                           int groupPosition, long id) {

                   AppUtils.logMessage("####",   "heading clicked. " + groupPosition + ", l: " + id);

                   AdminURL adminURL = (AdminURL) menuAdapter.getGroup(groupPosition);
                   AppUtils.logMessage("#### URL-MENU", adminURL.getUrl());

                   onMenuItemSelected(adminURL, groupPosition, -1);

                   // Returning false keeps the list's own handling, so groups with submenus still
                   // expand and collapse.
                   return false;
               }
           });

           // Fonts are applied after all items exist, so each title gets the span.
           applyMenuFonts(navigationView);
       }
    }

    private void onMenuItemSelected(AdminURL adminURL, int groupPosition, int childPosition) {

        // The positions are stored so they can be passed to the web view.
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;

        if (childPosition == -1) {
            // A group with submenus does nothing here; the list's own group click expands it.
            if (menuAdapter.getChildrenCount(groupPosition) > 0){
                // A group with submenus only expands.
            } else {

                // An entry without a URL is a native page: its go_to number becomes targetPage,
                // and openSelectedScreen runs at once instead of waiting for a drawer close.
                if (adminURL.getUrl() == null || adminURL.getUrl().isEmpty()) {
                    targetPage = adminURL.getGo_to();

                    if (targetPage != defaultPage) {
                        navigationPending = true;
                    }

                    AppUtils.logMessage("###MENU CLICK IR A: ", ""+targetPage);
                    openSelectedScreen();
                } else {
                    // An entry with a URL opens the web view with the localized title and details,
                    // the URL, and the group and child positions.
                    Intent changePage = new Intent(context, PellaVoWebViewActivity.class);
                    Bundle bundle = new Bundle();

                    AppUtils.logMessage("###MENU. IR A URL", language);
                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("title",
                                adminURL.getMenu());
                    } else {
                        bundle.putString("title",
                                adminURL.getMenu_en());
                    }

                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("details",
                                adminURL.getDetail());
                    } else {
                        bundle.putString("details",
                                adminURL.getDetail_en());
                    }

                    bundle.putString("url", adminURL.getUrl());
                    bundle.putInt("position", groupPosition);
                    AppUtils.logMessage("+++ GROUP_POSITION", " " + this.groupPosition);
                    AppUtils.logMessage("+++ CHILD_POSITION", " " +  this.childPosition);
                    bundle.putInt("group.position", this.groupPosition);
                    bundle.putInt("child.position", this.childPosition);
                    bundle.putBoolean("all_in_webview", true);
                    changePage.putExtras(bundle);
                    context.startActivity(changePage);
                }
            }
        } else {
            // A submenu entry opens only if it has a URL; its position extra is targetPage rather
            // than the group.
            if (adminURL.getUrl() != null && !adminURL.getUrl().isEmpty()) {

                Intent changePage = new Intent(context, PellaVoWebViewActivity.class);
                Bundle bundle = new Bundle();

                AppUtils.logMessage("###MENU. IR A URL", language);
                if (language.equalsIgnoreCase("ES")) {
                    bundle.putString("title",
                            adminURL.getMenu());
                } else {
                    bundle.putString("title",
                            adminURL.getMenu_en());
                }

                if (language.equalsIgnoreCase("ES")) {
                    bundle.putString("details",
                            adminURL.getDetail());
                } else {
                    bundle.putString("details",
                            adminURL.getDetail_en());
                }

                bundle.putString("url", adminURL.getUrl());
                bundle.putInt("position", targetPage);
                AppUtils.logMessage("+++ GROUP_POSITION", " " + this.groupPosition);
                AppUtils.logMessage("+++ CHILD_POSITION", " " +  this.childPosition);
                bundle.putInt("group.position", this.groupPosition);
                bundle.putInt("child.position", this.childPosition);
                bundle.putBoolean("all_in_webview", true);
                changePage.putExtras(bundle);
                context.startActivity(changePage);
            }
        }
    }

    private void buildMenuData() {
        // menuItems keeps the cached order, and submenuMap maps each entry to its own submenu
        // list; both go to SubmenuAdapter.
        menuItems = new ArrayList<AdminURL>();
        submenuMap = new HashMap<AdminURL, List<AdminURL>>();

        for (AdminURL title: appManager2.getAdminUrls()) {
            menuItems.add(title);
            submenuMap.put(title, title.getSubmenus());
        }
    }

    private void openSelectedScreen() {

        // Numbers 0 to 11 and 13 open fixed screens, several only after a network or login check;
        // 2 is home and only resets targetPage. The loading bar is shown before most launches.
        if (navigationPending) {
            navigationPending = false;

            switch (targetPage) {
                case 0:
                    openSearchOffers();
                    break;
                case 1:
                    Intent changePage = new Intent(context, FriendsActivity.class);
                    context.startActivity(changePage);
                    break;
                case 2:
                    targetPage = defaultPage;
                    break;
                case 3:
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout,
                                context.getString(R.string.no_internet_to_operate),
                                Snackbar.LENGTH_LONG).show();
                    } else if (appManager2.getSessionManager().isLoggedIn()) {

                        loadingBar.setVisibility(View.VISIBLE);

                        // The card list opens directly unless skip_onboarding_cards is stored as
                        // false; the default of true skips the onboarding.
                        if (prefs.getBoolean("skip_onboarding_cards", true)) {
                            Intent intent = new Intent(context, ListaTarjetasActivityFINAL.class);
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, OnBoardingTarjetasActivity.class);
                            context.startActivity(intent);
                        }
                    } else {
                        Snackbar.make(contentLayout,
                                context.getString(R.string.login_required),
                                Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case 4:
                    loadingBar.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(context, ListProductPTActivityNEW.class);
                    context.startActivity(intent);
                    break;
                case 5:
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    } else {
                        if (appManager2.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            Intent intent2 = new Intent(context, MisCuponesActivity.class);
                            context.startActivity(intent2);
                        } else {
                            Snackbar
                                    .make(contentLayout,
                                            context.getString(R.string.login_required),
                                            Snackbar.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    } else {
                        if (appManager2.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            Intent intent2 = new Intent(context, MyOperationsActivity.class);
                            context.startActivity(intent2);
                        } else {
                            Snackbar
                                    .make(contentLayout,
                                            context.getString(R.string.login_required),
                                            Snackbar.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 7:
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    } else {
                        loadingBar.setVisibility(View.VISIBLE);
                        startChat();
                    }
                    break;
                case 8:
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    } else {
                        loadingBar.setVisibility(View.VISIBLE);
                        Intent intent2 = new Intent(context, VerComerciosActivityNEW.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent2);
                    }
                    break;
                case 9:
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    } else {
                        if (appManager2.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            Intent intent2 = new Intent(context, IWantActivity.class);
                            context.startActivity(intent2);
                        } else {
                            Snackbar
                                    .make(contentLayout,
                                            context.getString(R.string.login_required),
                                            Snackbar.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 10:
                    loadingBar.setVisibility(View.VISIBLE);
                    Intent intent3 = new Intent(context, SettingsActivity.class);
                    startActivity(intent3);
                    break;

                   case 11:
                    loadingBar.setVisibility(View.VISIBLE);
                    Intent intent4 = new Intent(context, FavoritoActivity.class);
                    context.startActivity(intent4);
                    break;
                case 13:
                    loadingBar.setVisibility(View.VISIBLE);
                    Intent intent5 = new Intent(context, MyKeysActivity.class);
                    context.startActivity(intent5);
                    break;
                default:

                    // Any other number, including 12, picks a cached admin URL at index targetPage
                    // - 7. Example: 12 gives index 5, whose entry opens in the web view with its
                    // localized title and details.
                    int position = this.targetPage - 7;
                    AdminURL adminURL = appManager2.getAdminUrls().get(position);

                    Intent changePage2 = new Intent(context, PellaVoWebViewActivity.class);
                    Bundle bundle = new Bundle();


                    AppUtils.logMessage("###LANG", language );
                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("title", adminURL.getMenu());
                    } else {
                        bundle.putString("title", adminURL.getMenu_en());
                    }

                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("details", adminURL.getDetail());
                    } else {
                        bundle.putString("details", adminURL.getDetail_en());
                    }

                    bundle.putString("url", adminURL.getUrl());
                    bundle.putInt("position", this.targetPage);
                    changePage2.putExtras(bundle);
                    context.startActivity(changePage2);

                    break;
            }
        }
    }

    private void applyMenuFonts(NavigationView navigationView){
        // Both top-level items and the items of their submenus get the font.
        Menu menu = navigationView.getMenu();
        for ( int i = 0; i < menu.size(); i++ ) {
            MenuItem mi = menu.getItem(i);

            //for applying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu!=null && subMenu.size() >0 ) {
                for (int j=0; j <subMenu.size(); j++) {
                    MenuItem menuItem = subMenu.getItem(j);
                    applyMenuFont( menuItem);
                }
            }

            applyMenuFont(mi);
        }
    }

    /**
     * Applies the menu font.
     *
     * @param menuItem
     *            the menu item
     */
    private void applyMenuFont(MenuItem menuItem) {
        // The typeface is read from assets on every call, and the span covers the whole title.
        Typeface menuFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        SpannableString menuTitle = new SpannableString(menuItem.getTitle());
        menuTitle.setSpan(new CustomTypefaceSpan("" , menuFont), 0 , menuTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(menuTitle);
    }

    private void loadMenuIcon(final MenuItem menuItem, String imageUrl) {

        // A loaded bitmap replaces the item's icon, and a failed load changes nothing.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                BitmapDrawable ob = new BitmapDrawable(getResources(), bitmap);
                menuItem.setIcon(ob);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        pendingTargets.add(target);
        Picasso.with(this).load(imageUrl).into(target);
    }
}
