/*
 * Shows the current user's coupons in a RecyclerView and hosts the app's navigation drawer. On
 * each resume the coupon list is cleared, a new adapter is bound to it, and a signed JSON request
 * is posted through Retrofit. The reply is grouped and ordered by sortCoupons and appended into
 * that same list before the adapter is notified. The drawer menu is built from admin URLs held by
 * ApplicationManager, which are fetched again through an encrypted "menus.get" call when the last
 * sync is missing or at least 30 minutes old. Drawer choices set currentPosition and navigated,
 * and the drawer-closed callback later acts on them in handleMenuClick to start other screens,
 * open web pages or request a chat URL.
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
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.paythunderexpress.adapter.CouponAdapter2;
import com.pellavo.paythunderexpress.adapter.SubmenuAdapter;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.design.CustomTypefaceSpan;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.IndexChangeListener;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.MyCoupons;
import com.pellavo.paythunderexpress.model.responses.MenusListResponse;
import com.pellavo.paythunderexpress.model.responses.MyCouponsResponse;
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
import java.util.Collections;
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

/**
 * Displays a list of the current user's coupons.
 */
public class MisCuponesActivity extends BaseActivity2 implements IndexChangeListener {

    // Properties
    private Toolbar toolbar;
    /**
     * Device default language code. Every localized choice compares it to "ES" ignoring case, so
     * "es" picks the Spanish menu, title and detail fields and any other language picks the
     * English ones.
     */
    private String language;
    /**
     * Read from the "terminal_id" preference. It is sent under "t" in each request body and is
     * also passed to AppUtils.buildSignedRequest.
     */
    private String terminalId;

    //Menu
    private RelativeLayout contentLayout;
    private DrawerLayout drawerLayout;
    /**
     * The one dialog tracked at a time. requestCoupons and loadMenus replace it, and
     * dismissProgress or hideLoading close whichever instance is current.
     */
    private ProgressDialog progressDialog;
    private NavigationView navigationView;
    private TextView headerEmail, headerUsername;
    private ImageView avatarImage;
    /**
     * handleMenuClick makes this visible just before it starts another screen. onResume and
     * hideLoading hide it again.
     */
    private ProgressBar loadingBar;
    private ActionBarDrawerToggle drawerToggle;

    //Coupons
    private ArrayList<MyCoupons> coupons = null;

    // Positions
    private final int HOME_POSITION = 5;
    /**
     * Drawer position that handleMenuClick acts on. It starts at HOME_POSITION (5), and the
     * navigated flag is set only when it moves to a position other than home.
     */
    private int currentPosition = HOME_POSITION;
    /**
     * Group and child index of the last click in the expandable menu, with -1 meaning none.
     * openMenuUrl stores them and forwards them as "group.position" and "child.position" extras.
     */
    private int groupPosition = -1;
    private int childPosition = -1;

    // Submenu
    SubmenuAdapter menuAdapter;
    /**
     * Top-level admin URLs for the expandable menu. submenuMap below maps each one to its submenu
     * list, and fillMenuMaps rebuilds both from ApplicationManager.
     */
    List<AdminURL> menuItems;
    HashMap<AdminURL, List<AdminURL>> submenuMap;
    ExpandableListView navigationMenuList;

    // Control Flags
    private boolean navigated = false;
    private boolean notifiedFlag = false;
    private boolean hasConnection = false;

    private LinearLayoutManager layoutManager;
    /**
     * Recreated by setupRecyclerView on every resume. It wraps the coupons list itself, so any
     * change to that list shows only after notifyDataSetChanged.
     */
    private RecyclerView.Adapter adapter;
    private Context context = null;
    private ApplicationManager appManager = null;
    private String homeTitle, phone, email, avatarUrl, pendingUrl;
    /**
     * Private "preferences" file that supplies email, phone, terminal id, avatar URL, the menu
     * decryption key under "sk", and the card onboarding flag.
     */
    private SharedPreferences preferences = null;
    private RecyclerView recyclerView = null;
    /**
     * Picasso holds its Target callbacks weakly, so this set keeps every icon target reachable for
     * the life of the activity and lets onBitmapLoaded still run.
     */
    private final Set<Target> pendingTargets = new HashSet<>();

    /**
     * Sets up the window, views, toolbar and drawer, and decides whether the drawer menu comes
     * from the cache now or from a network reply later. The header views are looked up last and
     * filled by updateHeader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent screenshots
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Set view to display
        setContentView(R.layout.activity_mis_cupones);

        coupons = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        context = MisCuponesActivity.this;
        language = Locale.getDefault().getLanguage();
        appManager = (ApplicationManager) getApplicationContext();
        hasConnection = AppUtils.isNetworkAvailable(context);
        // email, phone, terminalId and avatarUrl all default to "" when their preference key is
        // absent.
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        email = preferences.getString("email", "");
        phone = preferences.getString("telefono", "");
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        terminalId = preferences.getString("terminal_id", "");
        avatarUrl = preferences.getString("img", "");
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        // Set up the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // This must run before the drawer is set up, because setupDrawerToggle passes this toolbar
        // to the ActionBarDrawerToggle.
        setupToolbar();
        currentPosition = HOME_POSITION;
        navigated = false;

        // Set up the drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        if (navigationView != null) {

            // Verify if menus need to be updated
            if (needsMenuUpdate(false) || appManager.isUpdateRequired()) {
                // In this branch the menu, its listener and the drawer toggle are only set up
                // later, from the callbacks of the menus request, and none of them exist until
                // that reply or failure arrives. In the other branch they are built right away
                // from the cached admin URLs.
                AppUtils.logMessage("######", "-SI- es necesario actualizar los menús...");
                loadMenus();
            } else {
                AppUtils.logMessage("######", "-NO- es necesario actualizar los menús...");
                buildNavigationMenu();
                setupNavigationListener(navigationView);
                setupDrawerToggle();
            }
        }

        // Show home as the initial view
        homeTitle = getResources().getString(R.string.home_item);
        // This runs only on a fresh start. navigateTo with HOME_POSITION sets the title and closes
        // the drawers but leaves navigated false, so no screen is launched.
        if (savedInstanceState == null) {
            navigateTo(currentPosition, homeTitle);
        }

        // Customize navigation header
        View navigationHeader = navigationView.inflateHeaderView(R.layout.nav_header);
        // The header is inflated here and not from the layout, so these views are reached through
        // the returned header view.
        headerEmail = (TextView) navigationHeader.findViewById(R.id.header_email);
        headerUsername = (TextView) navigationHeader.findViewById(R.id.header_username);
        avatarImage = (ImageView) navigationHeader.findViewById(R.id.circle_image);
        updateHeader();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is emptied first because handleCouponsResponse appends to it. Without the
        // clear, every resume would duplicate the coupons.
        coupons.clear();
        setupRecyclerView();
        // Hides the bar that handleMenuClick may have shown before it left for another screen.
        loadingBar.setVisibility(View.GONE);
        // Re-checks the home entry at index 5, which only happens when the drawer menu already has
        // more than five items.
        selectDefaultItem(navigationView);
        this.requestCoupons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the "coupons.list" payload from email ("u"), terminal id ("t") and the current
     * formatted date ("d"), adds device info, has it signed, and hands the signed object to
     * sendCouponsRequest.
     */
    private void requestCoupons() {

        // Any dialog still showing is closed before the new one is created, because only the
        // latest reference is kept in progressDialog.
        dismissProgress();
        progressDialog = ProgressDialog.show(context, null, getString(R.string.loading_coupons));

        // Create main request object
        JSONObject jsonRequest = new JSONObject();

        // A failing put is ignored, and the request goes ahead with whatever fields were added.
        try {
            jsonRequest.put("u", email);
            jsonRequest.put("t", terminalId);
            jsonRequest.put("d", DateUtils.formatNow());
        } catch (Throwable t) {

        }

        // Complete request object
        AppUtils.addDeviceInfo(jsonRequest, context);

        // Sign request
        JSONObject dataObject = AppUtils.buildSignedRequest("coupons.list", jsonRequest, terminalId, context);

        Log.e("####### INTERNO: ", jsonRequest.toString());
        Log.e("####### EXTERNO: ", dataObject.toString());

        sendCouponsRequest(dataObject);

    }

    /**
     * Posts the signed JSON as a UTF-8 application/json body to the client controller endpoint,
     * using 20-second connect and read timeouts. The reply arrives asynchronously through the
     * Retrofit callback.
     */
    void sendCouponsRequest(JSONObject signedData) {

        OkHttpClient okClient = new OkHttpClient();
        okClient.setReadTimeout(20, TimeUnit.SECONDS);
        okClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {

            final TypedByteArray byteArray = new TypedByteArray("application/json", signedData.toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okClient))
                    .build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            // On Android, Retrofit 1 runs these callbacks on the main thread, so both handlers can
            // touch views and the dialog directly.
            apiService.createGetMyCouponsRequest(byteArray, new Callback<MyCouponsResponse>() {

                @Override
                public void success(MyCouponsResponse responseObject, Response response) {
                    handleCouponsResponse(responseObject, response);
                }

                @Override
                public void failure(RetrofitError error) {

                    // On a transport or HTTP failure the dialog is closed and a toast shows the
                    // error. The toast wording differs only for the NETWORK kind, and the coupon
                    // list stays empty.
                    dismissProgress();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Hubo un error con la conexión: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Hubo un error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

        } catch (UnsupportedEncodingException u) {
            // Only reached if UTF-8 encoding is unavailable. Then no request is sent and the
            // dialog is closed.
            Log.e("Exception", " " + u.getMessage());
            dismissProgress();
        }
    }

    /**
     * An error code (Ec) of 0 means success. The returned coupons are sorted and appended into the
     * shared list, and then the adapter is refreshed. Any other code shows the server's
     * description (Ed) in a toast. A NullPointerException raised here, for example from a null
     * response object, is caught silently and leaves the list as it was.
     */
    private void handleCouponsResponse(MyCouponsResponse responseObject, Response response) {

        dismissProgress();

        try {

            if (responseObject.getEc() == 0) {
                Log.e("####### getEc: ", "OK");
                Log.e("####### Cupones: ", " " + responseObject.getCupones().size());
                ArrayList<MyCoupons> myCoupons = responseObject.getCupones();

                if (myCoupons != null) {
                    // sortCoupons appends into the coupons field and returns nothing.
                    sortCoupons(myCoupons);
                } else {
                    coupons = new ArrayList<>();
                }

                // Refreshes the adapter that setupRecyclerView bound to the coupons list.
                adapter.notifyDataSetChanged();

            } else {

                Toast.makeText(getApplicationContext(), responseObject.getEd(), Toast.LENGTH_LONG).show();
                Log.e("####### getEc: ", " " + responseObject.getEc());
            }

        } catch (NullPointerException e) {
        }
    }

    /**
     * Orders coupons for display. Those with an expiration go to valid or expired, and those
     * without go to the unlimited buckets by type. For example, inputs [expired A, valid B, type-2
     * C, type-0 D] come out as B, D, C, A. A coupon whose expiration text does not parse to a date
     * goes into no group and is not added.
     */
    private void sortCoupons(ArrayList<MyCoupons> myCoupons) {

        ArrayList<MyCoupons> expired = new ArrayList<>();
        ArrayList<MyCoupons> validCoupons = new ArrayList<>();
        ArrayList<MyCoupons> unlimitedCoupons = new ArrayList<>();
        ArrayList<MyCoupons> unlimitedCouponsType0 = new ArrayList<>();
        ArrayList<MyCoupons> unlimitedCouponsType1 = new ArrayList<>();
        ArrayList<MyCoupons> unlimitedCouponsType2 = new ArrayList<>();
        ArrayList<MyCoupons> unlimitedCouponsType3 = new ArrayList<>();

        // Step 1: Organize in limited and unlimited groups
        for (MyCoupons coupon : myCoupons) {
            // A null expiration string marks a coupon as unlimited.
            if (coupon.getOferta().getT_expiration() != null) {

                Date validUntil = DateUtils.parseDate(coupon.getOferta().getT_expiration());

                if (validUntil != null) {
                    // DateUtils.formatRemaining returning null is treated as the coupon having no
                    // time left.
                    if (DateUtils.formatRemaining(validUntil) == null) {
                        expired.add(coupon);
                    } else {
                        validCoupons.add(coupon);
                    }
                }
            } else {
                unlimitedCoupons.add(coupon);
            }
        }

        // Step 2: Sort the still valid coupons
        if (validCoupons.size() > 0) {
            // Uses the natural ordering that MyCoupons defines through Comparable.
            Collections.sort(validCoupons);
        }

        // Step 3: Organize by type
        for (MyCoupons coupon : unlimitedCoupons) {
            switch (coupon.getType()) {
                case 0:
                    unlimitedCouponsType0.add(coupon);
                    break;
                case 1:
                    unlimitedCouponsType1.add(coupon);
                    break;
                case 2:
                    unlimitedCouponsType2.add(coupon);
                    break;
                case 3:
                    unlimitedCouponsType3.add(coupon);
                    break;
                // A type outside 0 to 3 is shown with the type-1 coupons.
                default:
                    unlimitedCouponsType1.add(coupon);
                    break;
            }
        }

        // Add everything to display
        coupons.addAll(validCoupons);
        // Display order: valid coupons as sorted, then unlimited ones of types 0, 1, 2 and 3, then
        // expired coupons last.
        coupons.addAll(unlimitedCouponsType0);
        coupons.addAll(unlimitedCouponsType1);
        coupons.addAll(unlimitedCouponsType2);
        coupons.addAll(unlimitedCouponsType3);
        coupons.addAll(expired);
    }

    /**
     * Checks the network and the login, then builds and signs a "viewChatWeb" request with email,
     * date and terminal id. Each early exit calls hideLoading to clear the bar that
     * handleMenuClick showed before calling this.
     */
    private void openChat() {

        boolean isConnected;

        // Verify connection
        isConnected = AppUtils.isNetworkAvailable(context);
        if (!isConnected) {
            hideLoading();
            AppUtils.showNoInternetToast(context);
            return;
        }

        // Verify login
        if (!appManager.getSessionManager().isLoggedIn()) {
            // Users who are not logged in get a snackbar, and no request is sent.
            hideLoading();
            Snackbar.make(contentLayout, context.getString(R.string.login_required_for_chat), Snackbar.LENGTH_LONG).show();
            return;
        }

        // Create main request object
        JSONObject serviceData = new JSONObject();
        // If building the payload throws, a generic error is shown and no request is sent.
        try {
            String saveDate = DateUtils.formatNow();
            serviceData.put("u", email);
            serviceData.put("d", saveDate);
            serviceData.put("t", terminalId);
        } catch (Throwable t) {
            hideLoading();
            Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
            return;
        }

        // Complete request object
        AppUtils.addDeviceInfo(serviceData, context);

        // Sign request
        JSONObject dataObject = AppUtils.buildSignedRequest("viewChatWeb", serviceData, terminalId, context);
        // This goes to the chat controller endpoint, not the client controller used for coupons
        // and menus.
        sendChatRequest(dataObject);
    }

    /**
     * Same transport setup as sendCouponsRequest (20-second timeouts, UTF-8 JSON body), aimed at
     * the chat endpoint. Its success path goes to handleChatWebResponse.
     */
    void sendChatRequest(JSONObject signedData) {

        OkHttpClient okClient = new OkHttpClient();
        okClient.setReadTimeout(20, TimeUnit.SECONDS);
        okClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {

            final TypedByteArray byteArray = new TypedByteArray("application/json", signedData.toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CHAT_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okClient))
                    .build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createStartChatWebRequest(byteArray, new Callback<StartChatWebResponse>() {
                @Override
                public void success(StartChatWebResponse responseObject, Response response) {
                    handleChatWebResponse(responseObject, response);
                }

                @Override
                public void failure(RetrofitError error) {

                    // The loading indicators are cleared before the error toast. In both branches
                    // the toast shows only the error message.
                    hideLoading();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

        } catch (UnsupportedEncodingException u) {
            Log.e("Exception", " " + u.getMessage());
            hideLoading();
            Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Ec 0 with a non-null URL opens ChatWeb with that URL under the "url" extra. Ec 0 without a
     * URL shows a generic error. Any other code shows Ed, or an unknown-error message when Ed is
     * null.
     */
    private void handleChatWebResponse(StartChatWebResponse responseObject, Response response) {

        boolean isConnected;
        Bundle parametros;
        Intent i;

        hideLoading();

        try {
            if (responseObject.getEc() == 0) {
                if (responseObject.getUrl() != null) {

                    // Network availability is checked again because time has passed since openChat
                    // checked it.
                    isConnected = AppUtils.isNetworkAvailable(context);
                    if (isConnected) {
                        i = new Intent(context, ChatWeb.class);
                        parametros = new Bundle();

                        parametros.putString("url", responseObject.getUrl());
                        i.putExtras(parametros);
                        context.startActivity(i);
                    } else {
                        AppUtils.showNoInternetToast(context);
                    }
                } else {
                    Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
                }
            } else {

                if (responseObject.getEd() == null) {
                    Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(contentLayout, responseObject.getEd(), Snackbar.LENGTH_LONG).show();
                }
            }

        } catch (NullPointerException e) {
            // Reached when responseObject is null.
            if (responseObject == null || responseObject.getEd() == null) {
                // The snackbar appears only when the response object or its Ed is null. Other
                // causes of the exception show nothing.
                Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows a loading dialog and sends the signed "menus.get" request. Every path of the reply,
     * whether success, error code or failure, ends by building the navigation menu, its listener
     * and the drawer toggle.
     */
    private void loadMenus() {

        // Unlike requestCoupons, this does not dismiss an earlier dialog first.
        progressDialog = ProgressDialog.show(context, null, getString(R.string.loading));

        // Build main request object
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("u", email);
            jsonRequest.put("t", terminalId);
            jsonRequest.put("d", DateUtils.formatNow());
        } catch (Throwable t) {

        }

        // Complete request object
        AppUtils.addDeviceInfo(jsonRequest, context);

        // Sign request
        JSONObject dataObject = AppUtils.buildSignedRequest("menus.get", jsonRequest, terminalId, context);

        AppUtils.logMessage("#### INTERNO", " " + jsonRequest.toString());
        AppUtils.logMessage("#### EXTERNO", " " + dataObject.toString());

        sendMenusRequest(dataObject);
        // The request is asynchronous, so this logs the admin URLs held before the reply arrives.
        AppUtils.logMessage("#### MENUS RECIBIDOS", " " + appManager.getAdminUrls());
    }

    /**
     * Same transport setup as the coupon request, aimed at the client controller. Every failure,
     * including an encoding error, records a sync time, loads an empty menu list and still builds
     * the drawer so navigation works.
     */
    private void sendMenusRequest(JSONObject signedData) {

        OkHttpClient okClient = new OkHttpClient();
        okClient.setReadTimeout(20, TimeUnit.SECONDS);
        okClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {

            final TypedByteArray byteArray = new TypedByteArray("application/json", signedData.toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okClient))
                    .build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createGetMenusRequest(byteArray, new Callback<MenusListResponse>() {

                @Override
                public void success(MenusListResponse responseObject, Response response) {
                    handleMenusResponse(responseObject, response);
                }

                @Override
                public void failure(RetrofitError error) {

                    dismissProgress();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {

                    }
                    // The sync date is set even on failure, so needsMenuUpdate reports no update
                    // needed for the next 30 minutes.
                    appManager.setSyncDate(new Date());
                    parseMenus(null);
                    buildNavigationMenu();
                    setupNavigationListener(navigationView);
                    setupDrawerToggle();
                }
            });

        } catch (UnsupportedEncodingException u) {
            Log.e("Exception", " " + u.getMessage());
            dismissProgress();
            appManager.setSyncDate(new Date());
            parseMenus(null);
            buildNavigationMenu();
            setupNavigationListener(navigationView);
            setupDrawerToggle();
        }
    }

    /**
     * With Ec 0, the menus string is decrypted using the key saved under the "sk" preference and
     * parsed, and parseMenus builds the drawer on success. Ec 1, any other code, a null decryption
     * result or a null response all fall back to an empty menu list before the drawer is built.
     * Only the other-codes branch shows Ed.
     */
    private void handleMenusResponse(MenusListResponse responseObject, Response response) {

        if (responseObject != null) {

            if (responseObject.getEc() == 0) {

                String menus = responseObject.getMenus();
                String sk = preferences.getString("sk", "");
                String menusEnc = CryptoUtils.decrypt(sk, menus);
                dismissProgress();

                // A null result from CryptoUtils.decrypt is handled like a failed request.
                if (menusEnc != null) {
                    AppUtils.logMessage("*** MENUS-DINAMICOS: ", menusEnc);
                    parseMenus(menusEnc);
                } else {

                    appManager.setSyncDate(new Date());
                    parseMenus(null);
                    buildNavigationMenu();
                    setupNavigationListener(navigationView);
                    setupDrawerToggle();
                }

            } else if (responseObject.getEc() == 1) {

                // Ec 1 falls back to an empty menu list without any message to the user.
                dismissProgress();
                appManager.setSyncDate(new Date());
                parseMenus(null);
                buildNavigationMenu();
                setupNavigationListener(navigationView);
                setupDrawerToggle();

            } else {

                // For codes other than 0 and 1, the server's description is shown before the
                // fallback.
                dismissProgress();
                Toast.makeText(getApplicationContext(), responseObject.getEd(), Toast.LENGTH_LONG).show();
                appManager.setSyncDate(new Date());
                parseMenus(null);
                buildNavigationMenu();
                setupNavigationListener(navigationView);
                setupDrawerToggle();
            }

        } else {

            dismissProgress();
            appManager.setSyncDate(new Date());
            parseMenus(null);
            buildNavigationMenu();
            setupNavigationListener(navigationView);
            setupDrawerToggle();

            // In this branch responseObject is null, so getEd throws and the catch only logs. No
            // toast is shown.
            try {
                Toast.makeText(getApplicationContext(), responseObject.getEd(), Toast.LENGTH_LONG).show();
            } catch (NullPointerException e) {
                Log.e("Exception: ", "" + e.toString());
            }
        }
    }

    /**
     * Binds a new CouponAdapter2 over the coupons list. The activity itself is passed as the third
     * argument, and it implements IndexChangeListener.
     */
    private void setupRecyclerView() {

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip relayout on content updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CouponAdapter2(coupons, context, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Sets the title, a white title color and the menu icon before the toolbar becomes the support
     * action bar.
     */
    private void setupToolbar() {
        toolbar.setTitle(R.string.title_activity_mis_cupones);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(toolbar);
    }

    /**
     * A logged-in user sees email and phone, plus the avatar from avatarUrl when it is non-empty,
     * with the header drawable as placeholder and error image. Otherwise both texts are cleared
     * and the avatar is left unchanged.
     */
    private void updateHeader() {

        if (appManager.getSessionManager().isLoggedIn()) {
            headerEmail.setText(email);
            headerUsername.setText(phone);

            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                Glide.with(context).load(avatarUrl)
                        .centerCrop()
                        .placeholder(R.drawable.header)
                        .error(R.drawable.header)
                        .crossFade()
                        .into(avatarImage);
            }
        } else {
            headerEmail.setText("");
            headerUsername.setText("");
        }
    }

    /**
     * Marks the tapped item and looks up its index by comparing titles. The loop has no break, so
     * when two items share a title the last one wins. An index is always found for items in this
     * menu, and navigateTo then receives it.
     */
    private void setupNavigationListener(final NavigationView view) {
        view.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                menuItem.setChecked(true);

                // Find selected item
                String newTitle = menuItem.getTitle().toString();
                int selectedItem = -1;
                for (int i = 0; i < view.getMenu().size(); i++) {
                    if (view.getMenu().getItem(i).getTitle().equals(newTitle)) {
                        selectedItem = i;
                    }
                }

                // Navigate to menu position
                if (selectedItem > -1) {
                    // Only the state and the drawer close happen here. The actual screen change
                    // runs from onDrawerClosed.
                    navigateTo(selectedItem, newTitle);
                }
                return true;
            }
        });
    }

    /**
     * Links the drawer to the toolbar. Each time the drawer finishes closing, handleMenuClick
     * runs, which is how drawer selections take effect.
     */
    private void setupDrawerToggle() {

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {

            // Drawer closed
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // handleMenuClick does nothing unless navigated was set, so closing the drawer
                // without a choice launches nothing.
                handleMenuClick();
            }

            // Drawer opened
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }
        };

        // Replaces any listener set by an earlier call, since this method runs once for each menu
        // build.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    private void selectDefaultItem(NavigationView navigationView) {
        if (navigationView.getMenu().size() > HOME_POSITION)
            navigationView.getMenu().getItem(HOME_POSITION).setChecked(true);
    }

    /**
     * Closes the drawers, sets the title and records the position. Any position other than home
     * also sets navigated, and the drawer-closed callback consumes that flag. For example,
     * position 2 sets navigated, and position 5 leaves it unchanged.
     */
    private void navigateTo(int position, String title) {

        drawerLayout.closeDrawers();
        setTitle(title);
        currentPosition = position;

        if (position != HOME_POSITION) {
            navigated = true;

        }
    }

    /**
     * Starts the offers search screen and finishes this activity, so it is removed from the stack.
     */
    private void goToSearchOffers() {

        Intent i = new Intent(context, SearchOffersActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        finish();
    }

    /**
     * Closes the tracked dialog if it is showing. Any Throwable from dismiss is only logged.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable t) {
            Log.e("Throwable", t.getMessage());
        }
    }

    /**
     * Returns true when forced, when no sync date exists, or when at least 30 minutes have passed
     * since the last sync. Synced 29 minutes ago gives false, and 30 minutes ago gives true.
     */
    private boolean needsMenuUpdate(boolean needUpdate) {

        if (needUpdate || appManager.getSyncDate() == null || 30L <= DateUtils.minutesSince(appManager.getSyncDate())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns the decrypted JSON array into AdminURL entries, stores them in ApplicationManager and
     * builds the drawer. A null argument stores an empty list without building, because each
     * caller that passes null builds the drawer itself. Malformed JSON stores an empty list and
     * builds the drawer here.
     */
    private void parseMenus(String menusResponse) {

        try {

            if (menusResponse != null) {

                // The JSONArray constructor throws JSONException rather than returning null, so
                // invalid text goes to the catch block.
                JSONArray menus = new JSONArray(menusResponse);
                if (menus != null) {

                    ArrayList<AdminURL> menuList = new ArrayList<>();
                    JSONObject menuItem = null;
                    String menu, menuEn, detail, detailEn, img, url;
                    int menuLength = menus.length();

                    for (int i = 0; i < menuLength; i++) {

                        // Conversion
                        menuItem = menus.getJSONObject(i);

                        // Each of the six fields defaults to "" when its key is absent, so a
                        // partial entry still produces an AdminURL.
                        menu = "";
                        if (menuItem.has("menu")) {
                            menu = menuItem.getString("menu");
                        }

                        menuEn = "";
                        if (menuItem.has("menu_en")) {
                            menuEn = menuItem.getString("menu_en");
                        }

                        detail = "";
                        if (menuItem.has("detail")) {
                            detail = menuItem.getString("detail");
                        }

                        detailEn = "";
                        if (menuItem.has("detail_en")) {
                            detailEn = menuItem.getString("detail_en");
                        }

                        url = "";
                        if (menuItem.has("url")) {
                            url = menuItem.getString("url");
                        }

                        img = "";
                        if (menuItem.has("img")) {
                            img = menuItem.getString("img");
                        }

                        menuList.add(new AdminURL(menu, menuEn, detail, detailEn, url, img));
                    }

                    // Save parsed menus
                    appManager.loadAdminUrls(menuList, context);
                    // A successful parse resets the 30-minute window used by needsMenuUpdate.
                    appManager.setSyncDate(new Date());
                    buildNavigationMenu();
                    setupNavigationListener(navigationView);
                    setupDrawerToggle();
                }

            } else {
                // null input clears the stored admin URLs. The drawer is built by the caller, not
                // here.
                appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
            }

        } catch (JSONException e) {
            Log.e("Exception", " " + e.getMessage());
            appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
            buildNavigationMenu();
            setupNavigationListener(navigationView);
            setupDrawerToggle();
        }
    }

    /**
     * Adds one drawer item per admin URL, labelled by language and with an icon loaded from its
     * img field or the settings icon. It then fills the expandable list from the same URLs and
     * wires its group and child clicks to openMenuUrl. Nothing happens when ApplicationManager
     * holds no list.
     */
    private void buildNavigationMenu() {

        ArrayList<AdminURL> menuItems = this.appManager.getAdminUrls();
        String title;
        String img;
        Drawable icon;

        if (menuItems != null) {

            Menu menu = navigationView.getMenu();
            for (int i = 0; i < menuItems.size(); i++) {

                title = menuItems.get(i).getMenu();
                img = menuItems.get(i).getImg();
                // The item id and order are both the list index i, inside the R.id.menuHome group.
                MenuItem item = menu.add(R.id.menuHome, i, i, language.equalsIgnoreCase("ES") ? title : menuItems.get(i).getMenu_en());
                icon = null;
                // Below Lollipop, icon stays null, so items without an img get no icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon = getDrawable(R.drawable.ic_settings);
                }

                // A non-empty img is loaded asynchronously into the item. The settings icon is used
                // only when img is null or empty.
                if (img != null && !img.isEmpty()) {
                    loadMenuIcon(item, img);
                }

                if (img == null || img.isEmpty()) {
                    item.setIcon(icon);
                }
            }

            // The expandable list holds the same admin URLs as the NavigationView items, grouped
            // with their submenus.
            navigationMenuList = (ExpandableListView) findViewById(R.id.navigationmenu);
            fillMenuMaps();
            // HOME_POSITION and the last child position are passed to the adapter together with
            // the menus and submenu map.
            menuAdapter = new SubmenuAdapter(this, this.menuItems, submenuMap, navigationMenuList, HOME_POSITION, childPosition);
            navigationMenuList.setAdapter(menuAdapter);

            //  Open submenu listener
            navigationMenuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {

                    AppUtils.logMessage("####", "submenu item clicked. i: " + i + ", i1: " + i1 + ", l: " + l);
                    AdminURL url = (AdminURL) menuAdapter.getChild(i, i1);

                    AppUtils.logMessage("#### URL-SUB-MENU", url.getUrl());
                    openMenuUrl(url, i, i1);
                    // Returning false leaves the click to the list's default handling.
                    return false;
                }
            });

            // Open menu Listener
            navigationMenuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {

                    AppUtils.logMessage("####", "heading clicked. " + i + ", l: " + l);
                    AdminURL url = (AdminURL) menuAdapter.getGroup(i);

                    AppUtils.logMessage("#### URL-MENU", url.getUrl());
                    openMenuUrl(url, i, -1);
                    // Returning false lets the list expand or collapse the group as usual.
                    // openMenuUrl returns early for groups that have children, so expanding them
                    // is the only effect.
                    return false;
                }
            });

            // This runs last so that the items added above also get the font span.
            applyMenuFonts(navigationView);
        }
    }

    /**
     * Records the clicked group and child, with child -1 meaning a group heading. A group with
     * children does nothing here. A heading or child with a URL opens the web view with localized
     * title and details. A heading without a URL navigates to its go-to position through
     * handleMenuClick, and a child without a URL is ignored.
     */
    private void openMenuUrl(AdminURL url, int position, int childPosition) {

        Bundle parametros;
        Intent i;

        // These are stored before any branch, so they hold the latest click even when nothing
        // opens.
        groupPosition = position;
        this.childPosition = childPosition;

        // Open menu
        if (childPosition == -1) {

            // Groups with children only expand, and that is done by the list's default click
            // handling.
            if (menuAdapter.getChildrenCount(position) > 0) {

                // Open submenu
                return;
            }

            if (url.getUrl() != null && !url.getUrl().isEmpty()) {

                i = new Intent(context, PellaVoWebViewActivity.class);
                parametros = new Bundle();
                AppUtils.logMessage("###MENU. IR A URL", language);

                // "ES" in any case picks the Spanish menu and detail text, and any other language
                // picks the English fields.
                if (language.equalsIgnoreCase("ES")) {
                    parametros.putString("title", url.getMenu());
                } else {
                    parametros.putString("title", url.getMenu_en());
                }

                if (language.equalsIgnoreCase("ES")) {
                    parametros.putString("details", url.getDetail());
                } else {
                    parametros.putString("details", url.getDetail_en());
                }

                parametros.putString("url", url.getUrl());
                // Group headings send their own group index as "position". The child branch below
                // sends currentPosition instead.
                parametros.putInt("position", position);

                AppUtils.logMessage("+++ GROUP_POSITION", " " + groupPosition);
                AppUtils.logMessage("+++ CHILD_POSITION", " " + this.childPosition);

                parametros.putInt("group.position", groupPosition);
                parametros.putInt("child.position", this.childPosition);
                parametros.putBoolean("all_in_webview", true);
                i.putExtras(parametros);
                context.startActivity(i);

            } else {

                // The entry's go-to value is used as a drawer position, for example 2 opens the
                // pay screen. Any value other than home also sets navigated so handleMenuClick
                // acts on it.
                currentPosition = url.getGo_to();

                if (currentPosition != HOME_POSITION) {
                    navigated = true;
                }

                AppUtils.logMessage("###MENU CLICK IR A: ", currentPosition + "");
                // Called directly because no drawer close is needed to trigger it here.
                handleMenuClick();
            }

        } else {

            // Open submenu
            if (url.getUrl() != null && !url.getUrl().isEmpty()) {

                i = new Intent(context, PellaVoWebViewActivity.class);
                parametros = new Bundle();
                AppUtils.logMessage("###MENU. IR A URL", language);

                if (language.equalsIgnoreCase("ES")) {
                    parametros.putString("title", url.getMenu());
                } else {
                    parametros.putString("title", url.getMenu_en());
                }

                if (language.equalsIgnoreCase("ES")) {
                    parametros.putString("details", url.getDetail());
                } else {
                    parametros.putString("details", url.getDetail_en());
                }

                parametros.putString("url", url.getUrl());
                // Child entries pass the current drawer position, not the group index.
                parametros.putInt("position", currentPosition);

                AppUtils.logMessage("+++ GROUP_POSITION", " " + groupPosition);
                AppUtils.logMessage("+++ CHILD_POSITION", " " + this.childPosition);

                parametros.putInt("group.position", groupPosition);
                parametros.putInt("child.position", this.childPosition);
                parametros.putBoolean("all_in_webview", true);
                i.putExtras(parametros);
                context.startActivity(i);
            }
        }
    }

    /**
     * Rebuilds both menu structures from ApplicationManager in list order. Each top-level URL
     * becomes a key whose value is its own submenu list.
     */
    private void fillMenuMaps() {

        menuItems = new ArrayList<>();
        submenuMap = new HashMap<>();

        for (AdminURL url : appManager.getAdminUrls()) {
            menuItems.add(url);
            submenuMap.put(url, url.getSubmenus());
        }
    }

    /**
     * Runs only when navigated is set and clears it first, so each selection fires once. Positions
     * 2, 3, 6 and 9 need network and login. Positions 7 and 8 need network only. Positions 1, 4,
     * 10, 11 and 13 start their screen directly, and 5 stays home. Any other position opens an
     * admin URL in the web view.
     */
    private void handleMenuClick() {

        Intent i;
        Bundle parametros;
        AdminURL adminUrl;
        int adminPosition;

        if (navigated) {
            // The flag is cleared before the switch, so an early return for a missing network
            // still consumes the selection.
            navigated = false;

            switch (currentPosition) {

                // Offers
                case 0:
                    // Offers replaces this activity instead of stacking on top of it.
                    goToSearchOffers();
                    break;

                // Friends
                case 1:
                    i = new Intent(context, FriendsActivity.class);
                    context.startActivity(i);
                    break;

                // Pay
                case 2:
                    // Without network the selection is dropped and a snackbar explains why. The
                    // loading bar is not shown.
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    if (appManager.getSessionManager().isLoggedIn()) {

                        // Shown while the next screen starts. onResume hides it again when the
                        // user comes back.
                        loadingBar.setVisibility(View.VISIBLE);
                        i = new Intent(context, PagarActivityNEW.class);
                        context.startActivity(i);
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                    }
                    break;

                // Cards
                case 3:
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    if (appManager.getSessionManager().isLoggedIn()) {
                        loadingBar.setVisibility(View.VISIBLE);
                        // When the "skip_onboarding_cards" preference is absent it counts as true,
                        // so the cards list opens. Only an explicit false shows the onboarding
                        // screen.
                        if (preferences.getBoolean("skip_onboarding_cards", true)) {
                            i = new Intent(context, ListaTarjetasActivityFINAL.class);
                            context.startActivity(i);
                        } else {
                            i = new Intent(context, OnBoardingTarjetasActivity.class);
                            context.startActivity(i);
                        }
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                    }

                    break;

                // Buy
                case 4:
                    loadingBar.setVisibility(View.VISIBLE);
                    i = new Intent(context, ListProductPTActivityNEW.class);
                    context.startActivity(i);
                    break;

                // Home
                case 5:
                    // Home keeps the user on this screen, and currentPosition is just reset.
                    currentPosition = HOME_POSITION;
                    break;

                // Operations
                case 6:
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    if (appManager.getSessionManager().isLoggedIn()) {

                        loadingBar.setVisibility(View.VISIBLE);
                        i = new Intent(context, MyOperationsActivity.class);
                        context.startActivity(i);
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                    }
                    break;

                // Chat
                case 7:
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    // openChat hides this bar again on any early exit or reply.
                    loadingBar.setVisibility(View.VISIBLE);
                    openChat();
                    break;

                // Merchant
                case 8:
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    loadingBar.setVisibility(View.VISIBLE);
                    i = new Intent(context, VerComerciosActivityNEW.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                    break;

                // I Want
                case 9:
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    if (appManager.getSessionManager().isLoggedIn()) {
                        loadingBar.setVisibility(View.VISIBLE);
                        i = new Intent(context, IWantActivity.class);
                        context.startActivity(i);
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                    }
                    break;

                // Settings
                case 10:
                    loadingBar.setVisibility(View.VISIBLE);
                    startActivity(new Intent(context, SettingsActivity.class));
                    break;

                // My Favourites
                case 11:
                    loadingBar.setVisibility(View.VISIBLE);
                    i = new Intent(context, FavoritoActivity.class);
                    context.startActivity(i);
                    break;

                // Go to MyKeys
                case 13:
                    loadingBar.setVisibility(View.VISIBLE);
                    i = new Intent(context, MyKeysActivity.class);
                    context.startActivity(i);
                    break;

                // Dynamic URLs
                default:
                    // Dynamic entries map to admin URLs by subtracting 7 from the position.
                    // Position 12 reads index 5, and position 14 reads index 7.
                    adminPosition = currentPosition - 7;
                    adminUrl = appManager.getAdminUrls().get(adminPosition);
                    i = new Intent(context, PellaVoWebViewActivity.class);
                    parametros = new Bundle();
                    AppUtils.logMessage("###LANG", language);

                    if (language.equalsIgnoreCase("ES")) {
                        parametros.putString("title", adminUrl.getMenu());
                    } else {
                        parametros.putString("title", adminUrl.getMenu_en());
                    }

                    if (language.equalsIgnoreCase("ES")) {
                        parametros.putString("details", adminUrl.getDetail());
                    } else {
                        parametros.putString("details", adminUrl.getDetail_en());
                    }

                    parametros.putString("url", adminUrl.getUrl());
                    parametros.putInt("position", currentPosition);
                    i.putExtras(parametros);

                    context.startActivity(i);
                    break;
            }
        }
    }

    /**
     * Walks the top-level items and any non-empty submenu items, and gives every title a Roboto
     * span.
     */
    private void applyMenuFonts(NavigationView navigationView) {

        Menu menu = navigationView.getMenu();
        for (int i=0; i<menu.size(); i++) {

            MenuItem menuItem = menu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {

                for (int j=0; j<subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyMenuFont(subMenuItem);
                }
            }
            // Each item is styled after its submenu children.
            applyMenuFont(menuItem);
        }
    }

    /**
     * Loads Roboto Regular from assets on every call and wraps the whole current title in a
     * CustomTypefaceSpan.
     */
    private void applyMenuFont(MenuItem menuItem) {

        Typeface robotoTypeFace = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
        SpannableString spannableString = new SpannableString(menuItem.getTitle());
        // Spanning the whole string with SPAN_INCLUSIVE_INCLUSIVE also covers text inserted at
        // either end.
        spannableString.setSpan(new CustomTypefaceSpan("", robotoTypeFace), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(spannableString);
    }

    /**
     * Loads a remote icon through Picasso and sets it on the menu item once the bitmap arrives. A
     * failed load leaves the item without an icon, since buildNavigationMenu sets the settings
     * icon only for empty img values.
     */
    private void loadMenuIcon(final MenuItem menuItem, String url) {

        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                final Drawable d = new BitmapDrawable(getResources(), bitmap);
                menuItem.setIcon(d);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // Kept here because Picasso holds its Target only weakly.
        pendingTargets.add(target);
        Picasso.with(this).load(url).into(target);
    }


    /**
     * Called by CouponAdapter2 with a list index. The coupon at that index is read, which throws
     * IndexOutOfBoundsException for an index outside the list, and the whole adapter is then
     * refreshed.
     */
    @Override
    public void onIndexChanged(int index) {
        MyCoupons myCoupons = coupons.get(index);

        Log.e("####showCoupon", "---->  " + index);
        adapter.notifyDataSetChanged();
    }

    /**
     * Like dismissProgress, and it also hides the loading bar. Any Throwable from dismissing the
     * dialog is ignored without logging.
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
}
