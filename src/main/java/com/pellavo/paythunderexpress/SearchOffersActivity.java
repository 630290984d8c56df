package com.pellavo.paythunderexpress;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.pellavo.paythunderexpress.adapter.OfferAdapter2;
import com.pellavo.paythunderexpress.holder.OfferImageTag;
import com.pellavo.paythunderexpress.helper.NavigationHelper;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.interfaces.DialogInputListener;
import com.pellavo.paythunderexpress.interfaces.OfferClickListener;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.Offer;
import com.pellavo.paythunderexpress.model.responses.MenusListResponse;
import com.pellavo.paythunderexpress.model.responses.MerchantOffersResponse;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Home screen: the offers the server finds near the user, and the side drawer that leads to every
 * other screen. Flows end here, and the pending action of the session (define the mPIN, validate
 * the phone) is offered here.
 */
public class SearchOffersActivity extends BaseActivity2 implements OfferClickListener,
        DialogButtonListener, DialogInputListener {

    private static final int ACTION_VALIDATE_PHONE = 3;
    private static final int ACTION_GENERATE_MPIN = 4;
    /** Server menu items come after the fixed ones, from this id on. */
    private static final int SERVER_MENU_BASE = 100;
    /** Screen opened by each drawer position (AdminURL go_to); home and chats are handled here. */
    private static final String[] SCREENS = {null, "FriendsActivity", "PagarActivityNEW",
            "ListaTarjetasActivityFINAL", "com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW",
            "MisCuponesActivity", "MyOperationsActivity", null, "VerComerciosActivityNEW",
            "IWantActivity", "SettingsActivity", "FavoritoActivity", null, "MyKeysActivity"};
    /** Positions that need a logged-in user. */
    private static final int[] LOGIN_REQUIRED = {2, 3, 6, 7, 11, 13};

    private ApplicationManager appManager;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ProgressBar loadingBar;
    private final ArrayList<Offer> offers = new ArrayList<Offer>();
    private ArrayList<AdminURL> serverMenus = new ArrayList<AdminURL>();
    private String email;
    private String terminalId;
    private LatLng location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_offers);
        appManager = (ApplicationManager) getApplicationContext();
        email = prefs.getString("email", "");
        terminalId = prefs.getString("terminal_id", "");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.home_item);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        View header = navigationView.inflateHeaderView(R.layout.nav_header);
        ((TextView) header.findViewById(R.id.header_email)).setText(email);
        ((TextView) header.findViewById(R.id.header_username)).setText(prefs.getString("telefono", ""));
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                drawerLayout.closeDrawers();
                navigateTo(item.getItemId());
                return true;
            }
        });
        buildDrawer();

        emptyView = (TextView) findViewById(R.id.txt_empty);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        location = lastLocation();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new OfferAdapter2(this, offers, this, location, "home"));

        if (appManager.getSessionManager().isLoggedIn()) {
            loadMenus();
        }
        // The bank refused the card (push "cvt"): the error the start screen shows for it.
        if (getIntent().getIntExtra("result", -1) == 0) {
            new AlertDialog.Builder(this).setTitle(R.string.validating_card)
                    .setMessage(R.string.error_validating_card).setCancelable(false)
                    .setPositiveButton(R.string.ok, null).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationManager.appHelper.register(this);
        NavigationHelper.showPendingDialog(this, this);
        requestOffers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationManager.appHelper.unregister(this);
    }

    /** A heart tapped on the home list: the offer joins or leaves the favourites. */
    @Subscribe
    public void onFavouriteTapped(OfferImageTag tag) {
        if ("home".equals(tag.getImageKey())) {
            FavoritoActivity.toggleFavourite(this, tag, null);
        }
    }

    /** The fixed items, then the ones the server adds for the user. */
    private void buildDrawer() {
        Menu menu = navigationView.getMenu();
        menu.clear();
        for (AdminURL item : AppUtils.buildMenuItems(this)) {
            menu.add(0, item.getGo_to(), Menu.NONE, item.getMenu()).setIcon(item.getDrawable_id());
        }
        for (int i = 0; i < serverMenus.size(); i++) {
            menu.add(0, SERVER_MENU_BASE + i, Menu.NONE, serverMenus.get(i).getMenu());
        }
    }

    /** Opens the screen of a drawer item (AdminURL go_to, or a server item). */
    void navigateTo(int position) {
        if (position >= SERVER_MENU_BASE) {
            AdminURL item = serverMenus.get(position - SERVER_MENU_BASE);
            Bundle extras = new Bundle();
            extras.putString("title", item.getMenu());
            extras.putString("details", item.getDetail());
            extras.putString("url", item.getUrl());
            extras.putInt("position", position);
            extras.putBoolean("all_in_webview", true);
            startActivity(screen("PellaVoWebViewActivity").putExtras(extras));
            return;
        }
        if (position == 0 || position >= SCREENS.length) {
            return;
        }
        for (int p : LOGIN_REQUIRED) {
            if (p == position && !appManager.getSessionManager().isLoggedIn()) {
                showToast(getString(R.string.login_required));
                startActivity(screen("onBoarding.OnBoardingActivity"));
                return;
            }
        }
        if (position == 7) {
            openChat();
            return;
        }
        String target = SCREENS[position];
        if (position == 3 && !prefs.getBoolean("skip_onboarding_cards", true)) {
            target = "onBoarding.OnBoardingTarjetasActivity";
        }
        startActivity(screen(target));
    }

    private Intent screen(String name) {
        return new Intent().setClassName(this, name.contains(".pellavo.") ? name
                : "com.pellavo.paythunderexpress." + name);
    }

    @Override
    public void showOffer(View view, int position) {
        Offer offer = offers.get(position);
        Bundle extras = new Bundle();
        extras.putString("url", offer.getUrl());
        extras.putString("name", offer.getNombre());
        extras.putLong("ido", offer.getIdo());
        startActivity(screen("ShowOffer").putExtras(extras));
    }

    private LatLng lastLocation() {
        Location l = AppUtils.lastKnownLocation(this);
        return l == null ? null : new LatLng(l.getLatitude(), l.getLongitude());
    }

    /** The offers near the user ("merchants.listOffers"), all of them when no place is known. */
    void requestOffers() {
        loadingBar.setVisibility(View.VISIBLE);
        try {
            JSONObject data = new JSONObject();
            if (location != null) {
                data.put("lat", location.latitude);
                data.put("lon", location.longitude);
                data.put("range", "10000");
            }
            AppUtils.apiService(this, Constantes.URL_ESTABLECIMIENTOS_CONTROLLER).createGetMerchantOffersRequest(
                    AppUtils.signedBody(SearchOffersActivity.this, "merchants.listOffers", data), new Callback<MerchantOffersResponse>() {
                @Override
                public void success(MerchantOffersResponse result, Response response) {
                    loadingBar.setVisibility(View.GONE);
                    offers.clear();
                    if (result.getEc() == 0 && result.getOfertas() != null) {
                        offers.addAll(result.getOfertas());
                    } else if (result.getEc() != 0) {
                        Toast.makeText(SearchOffersActivity.this, result.getEd(), Toast.LENGTH_LONG).show();
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                    emptyView.setVisibility(offers.isEmpty() ? View.VISIBLE : View.GONE);
                }

                @Override
                public void failure(RetrofitError error) {
                    loadingBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    showToast(getString(R.string.unexpected_error));
                }
            });
        } catch (Exception e) {
            loadingBar.setVisibility(View.GONE);
            AppUtils.logMessage(logTag, "offers: " + e.getMessage());
        }
    }

    /** The user's own drawer items ("menus.get"), ciphered under the session key. */
    private void loadMenus() {
        try {
            AppUtils.apiService(this, Constantes.URL_CLIENTE_CONTROLLER).createGetMenusRequest(AppUtils.signedBody(SearchOffersActivity.this, "menus.get", new JSONObject()),
                    new Callback<MenusListResponse>() {
                @Override
                public void success(MenusListResponse result, Response response) {
                    if (result.getEc() != 0) {
                        return;
                    }
                    String menus = CryptoUtils.decrypt(prefs.getString("sk", ""), result.getMenus());
                    serverMenus = new ArrayList<AdminURL>();
                    try {
                        JSONArray list = new JSONArray(menus);
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject m = list.getJSONObject(i);
                            serverMenus.add(new AdminURL(m.optString("menu"), m.optString("menu_en"),
                                    m.optString("detail"), m.optString("detail_en"),
                                    m.optString("url"), m.optString("img")));
                        }
                    } catch (Exception e) {
                        AppUtils.logMessage(logTag, "menus: " + e.getMessage());
                    }
                    appManager.loadAdminUrls(serverMenus, SearchOffersActivity.this);
                    appManager.setSyncDate(new Date());
                    buildDrawer();
                }

                @Override
                public void failure(RetrofitError error) {
                    AppUtils.logMessage(logTag, "menus: " + error.getMessage());
                }
            });
        } catch (Exception e) {
            AppUtils.logMessage(logTag, "menus: " + e.getMessage());
        }
    }

    /** Asks the server for the user's chat page ("viewChatWeb") and opens it. */
    private void openChat() {
        try {
            AppUtils.apiService(this, Constantes.URL_CHAT_CONTROLLER).createStartChatWebRequest(AppUtils.signedBody(SearchOffersActivity.this, "viewChatWeb", new JSONObject()),
                    new Callback<com.pellavo.paythunderexpress.model.responses.StartChatWebResponse>() {
                @Override
                public void success(com.pellavo.paythunderexpress.model.responses.StartChatWebResponse result,
                                    Response response) {
                    if (result.getEc() == 0 && result.getUrl() != null) {
                        startActivity(screen("ChatWeb").putExtra("url", result.getUrl()));
                    } else {
                        showToast(result.getEd() != null ? result.getEd() : getString(R.string.error_unknown));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    showToast(getString(R.string.unexpected_error));
                }
            });
        } catch (Exception e) {
            AppUtils.logMessage(logTag, "chat: " + e.getMessage());
        }
    }

    // ---- pending action dialogs (NavigationHelper.showPendingDialog) ----

    @Override
    public void onInputResult(int requestCode, String phone, String phoneCc) {
        if (requestCode == ACTION_VALIDATE_PHONE) {
            Intent i = screen("ValidarMovilActivity");
            i.putExtra("telefono", phone);
            i.putExtra("telefono.cc", phoneCc);
            startActivity(i);
        }
    }

    @Override
    public void respButtonAccept(int requestCode) {
        if (requestCode == ACTION_GENERATE_MPIN) {
            Intent i = screen("GenerateMpinActivity");
            i.putExtra("telefono", prefs.getString("telefono", ""));
            i.putExtra("telefono.cc", prefs.getString("telefono.cc", ""));
            startActivity(i);
        }
    }

    @Override
    public void respButtonCancel(int requestCode) {
        if (requestCode == ACTION_VALIDATE_PHONE) {
            // As at the start: turning down the phone validation ends the session.
            appManager.logout();
            recreate();
        }
    }

    @Override
    public void respOnCancelListener(int requestCode) {
    }
}
