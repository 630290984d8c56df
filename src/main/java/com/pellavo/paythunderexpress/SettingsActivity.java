/*
 * Shows a settings screen with two offer checkboxes and rows for profile, security, terms, help,
 * about, logout and exit, inside a navigation drawer built from admin-configured menu entries. On
 * creation the drawer is either built from the list already held by ApplicationManager, or, when
 * no sync date exists, the last sync is at least 30 minutes old, or the application requires an
 * update, it is fetched through a signed request whose callback stores the list and then builds
 * the menu, item listener and toggle. Choosing a drawer item records a position and sets a pending
 * flag, and the drawer's close callback calls navigateByPosition, which maps that position to a
 * screen, a chat request or a web view for a stored URL. Expandable-menu clicks go through
 * handleMenuClick, which opens a URL or navigates by the entry's go_to value at once. The checkbox
 * states are loaded from the session manager on resume and written back only by the save action.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.paythunderexpress.adapter.SubmenuAdapter;
import com.pellavo.paythunderexpress.design.CustomTypefaceSpan;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.helper.NavigationHelper;
import com.pellavo.paythunderexpress.holder.ParamsHolder;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.responses.MenusListResponse;
import com.pellavo.paythunderexpress.model.responses.StartChatWebResponse;
import com.pellavo.paythunderexpress.onBoarding.OnBoardingTarjetasActivity;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Subscribe;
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

/**
 * Keeps the drawer selection in selectedPosition and pendingNavigation. The navigation listener,
 * selectMenuItem, handleMenuClick and the drawer's close callback all share these two fields.
 * navigateByPosition consumes them and clears the flag before it launches anything.
 */
public class SettingsActivity extends BaseActivity2 {

    private TextView headerEmail;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private String homeTitle;
    private ActionBarDrawerToggle drawerToggle;
    private ProgressBar loadingBar;
    private ProgressDialog progressDialog;
    private String language;
    /**
     * Replaced on every buildMenu call; the expandable list's click listeners read groups and
     * children back through it, so it must match the list's current adapter.
     */
    SubmenuAdapter menuAdapter;
    ExpandableListView expandableMenu;
    /**
     * Headings in the order returned by app.getAdminUrls(), filled by buildSubmenus just before
     * the adapter is created.
     */
    List<AdminURL> menuItems;
    HashMap<AdminURL, List<AdminURL>> submenuMap; //key: menu, value: submenuList
    private CheckBox notificationsCheckBox;
    private CheckBox listeningOffersCheckBox;
    private LinearLayout logoutLayout;
    private LinearLayout termsLayout;
    private LinearLayout helpLayout;
    private LinearLayout aboutLayout;
    private LinearLayout myProfileLayout;
    private LinearLayout exitLayout;
    private LinearLayout securityLayout;
    private RelativeLayout contentLayout;
    private TextView versionText;
    private ImageView headerImage;
    private ApplicationManager app;
    private Context context;
    private Toolbar toolbar;
    private TextView headerUsername;
    /**
     * Private store named "preferences". It is read in onCreate for the session values below, then
     * again in navigateByPosition for the onboarding flag and in requestMenus for the "sk" value.
     */
    private SharedPreferences preferences = null;
    /**
     * These hold an empty string rather than null once onCreate has run, because each is read with
     * an empty default. Email and terminal id go into the payloads of both signed requests, and
     * the phone is shown in the header.
     */
    private String phone = null;
    private String email = null;
    private String terminalId = null;
    /**
     * Index of the home entry. A selection at this position never sets pendingNavigation, so
     * choosing home from the drawer launches nothing.
     */
    private final int defaultPosition = 10;
    /**
     * Position to act on when navigation is pending. It is either a drawer item index from the
     * navigation listener or an entry's go_to value from handleMenuClick; onResume resets it to
     * defaultPosition.
     */
    private int selectedPosition = defaultPosition;
    /**
     * Handed unchanged to SubmenuAdapter on each build; nothing in this class changes it.
     */
    private int collapsedGroupCount = 7;
    /**
     * Set for any position other than home and cleared by navigateByPosition before it launches,
     * so one selection triggers at most one launch even if the drawer closes again afterwards.
     */
    private boolean pendingNavigation = false;
    private String photoUrl = null;
    private String pendingValue = null;
    /**
     * Picasso keeps only a weak reference to a Target, so without this set an icon target could be
     * collected before its callback runs.
     */
    private final Set<Target> pendingTargets = new HashSet<>();
    /**
     * Group and child of the last expandable-menu click, -1 when none; a heading click stores
     * child -1. Both go into the web view bundle, and childPosition is also passed to the next
     * SubmenuAdapter that buildMenu creates.
     */
    private int groupPosition = -1;
    private int childPosition = -1;
    private String pin = null;
    private String secretKey = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_settings);

        // Lets the anonymous listeners and Retrofit callbacks below refer to the activity without
        // writing SettingsActivity.this.
        context = this;

        Locale locale = Locale.getDefault();
        // A lowercase code such as "es". Every title and detail choice compares it with "ES"
        // ignoring case, and any other language falls back to the English field.
        language = locale.getLanguage();

        //inicializar objetos de ApplicationManager
        app = (ApplicationManager) getApplicationContext();

        // Must run after setContentView, since it looks up the content views, and before onResume,
        // which reads both checkboxes.
        bindViews();

        // Paired with the unregister call in onDestroy; the @Subscribe methods below are the event
        // handlers of this activity.
        app.appHelper.register(context);

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        //extraer datos de preferencias
        phone = preferences.getString("telefono", "");
        email = preferences.getString("email", "");
        photoUrl = preferences.getString("img", "");
        terminalId = preferences.getString("terminal_id", "");
        pin = preferences.getString("clave_pin", "");
        secretKey = preferences.getString("sk", "");

        //configurar toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        // Starts with no pending navigation. The home selection below keeps it that way, because
        // its position equals defaultPosition.
        pendingNavigation = false;

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {

            // Fetching is asynchronous, so on that path the menu, item listener and toggle are
            // built in the request callback, and the drawer has neither listener nor toggle until
            // the reply arrives. Example: a sync 45 minutes ago gives 30 <= 45, so the menus are
            // fetched.
            if (needsMenuUpdate(false) || app.isUpdateRequired()) {
                AppUtils.logMessage("######", "-SI- es necesario actualizar los menús...");
                fetchMenus();
            } else {
                AppUtils.logMessage("######", "-NO- es necesario actualizar los menús...");
                buildMenu();
                setNavigationListener(navigationView);
                setupDrawerToggle();
            }
        }

        homeTitle = getResources().getString(R.string.home_item);
        // Only on a fresh start. Position 10 equals defaultPosition, so this closes the drawers
        // and sets the title without queuing navigation.
        if (savedInstanceState == null) {
            selectMenuItem(selectedPosition, homeTitle);
        }

        // inflateHeaderView adds a new header view on every call; here it runs once per activity
        // instance, after the menu has been built or requested.
        View headerLayout =
                navigationView.inflateHeaderView(R.layout.nav_header);
        headerEmail = (TextView) headerLayout.findViewById(R.id.header_email);
        headerUsername = (TextView) headerLayout.findViewById(R.id.header_username);
        headerImage = (ImageView) headerLayout.findViewById(R.id.circle_image);

        //cargar datos de sesion
        updateHeader();

        // The first users of this bar are onResume and the navigation cases, which show it before
        // starting another screen.
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        //tracker de analytics
        Tracker t = ((ApplicationManager) getApplicationContext()).getTracker(
                ApplicationManager.TrackerType.APP_TRACKER);
        // The screen name comes from the activity title, which selectMenuItem above has set to the
        // home title on a fresh start.
        t.setScreenName(getTitle().toString());
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops any selection left from before the pause, so a later drawer close does not act on
        // an old position; pendingNavigation itself is not cleared here.
        selectedPosition = defaultPosition;

        // The stored values are shown each time the screen returns, which discards checkbox
        // changes that were never saved.
        notificationsCheckBox.setChecked(app.getSessionManager().isShowOffersNotifications());

        listeningOffersCheckBox.setChecked(app.getSessionManager().isListeningForOffers());

        // Hides the bar that navigateByPosition showed before starting another screen, once the
        // user comes back here.
        loadingBar.setVisibility(View.GONE);

        selectDefaultMenuItem(navigationView);
    }

    @Override
    protected void onDestroy() {

        // Dismisses the menu progress dialog if a fetch is still showing it, before the window
        // goes away.
        dismissLoading();
        app.appHelper.unregister(context);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // Returning true displays the inflated menu with its save action.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:
                // Both choices are written back before the screen closes.
                app.getSessionManager().setShowOffersNotifications(notificationsCheckBox.isChecked());
                app.getSessionManager().setListeningForOffers(listeningOffersCheckBox.isChecked());
                // Finishing here is the only path in this class that persists the checkbox
                // choices.
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Subscribe
    public void onEvent(ConnectivityChanged event) {
        // Compares the status's string form with "offline" ignoring case; any other status leaves
        // the screen unchanged.
        if (event.getConnectivityStatus().toString().equalsIgnoreCase("offline")) {
            if (event.getConnectivityStatus().toString().equalsIgnoreCase("offline")) {
                showToast(getString(R.string.no_internet));
            }
        }
    }

    @Override
    protected void showToast(String message) {
        // Overrides the parent's toast with a long Snackbar anchored on contentLayout and logs the
        // text under logTag. A null message produces neither.
        if (message != null) {
            Log.d(logTag, message);

            Snackbar.make(contentLayout, message, Snackbar.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onMessageReceived(ParamsHolder ph) {

        AppUtils.logMessage("####SettingsActivity", "onMessageReceived");

        // Only width 14 with height 0 is handled; every other holder is ignored. That case sends
        // ACTION_VIEW with a market: details URI, which is resolved by whatever app handles such
        // links.
        switch (ph.getWidth()) {
            case 14: {
                if (ph.getHeight() == 0) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.android.chrome")));
                }
            }
            break;
        }
    }

    /**
     * Unlike dismissLoading, this also hides the inline bar and swallows any Throwable from
     * dismissing the dialog; the chat paths use this one.
     */
    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
        try {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Looks up the settings rows and attaches their click handlers. Profile requires a login.
     * Security requires a login and then a connection. Terms, help and about require only a
     * connection, and logout and exit run without checks. Each refusal is a long Snackbar on
     * contentLayout.
     */
    private void bindViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        notificationsCheckBox = (CheckBox) findViewById(R.id.checkbox_notificaciones);
        listeningOffersCheckBox = (CheckBox) findViewById(R.id.checkbox_listening_offers);
        // Changes are only logged here; nothing is stored until the save action runs.
        listeningOffersCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean booleanValue) {
                Log.e("##### onCheckedChanged", " #####");
            }
        });
        myProfileLayout = (LinearLayout) findViewById(R.id.layout_my_profile);
        myProfileLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (app.getSessionManager().isLoggedIn()) {
                    Intent profileIntent = new Intent(context, MiPerfilNEWActivity.class);
                    startActivity(profileIntent);
                } else {
                    Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                }

            }
        });
        logoutLayout = (LinearLayout) findViewById(R.id.layout_logout);
        logoutLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NavigationHelper.logout(context);
            }
        });
        exitLayout = (LinearLayout) findViewById(R.id.layout_exit);
        exitLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NavigationHelper.restartApp(context);
            }
        });
        securityLayout = (LinearLayout) findViewById(R.id.layout_security);
        securityLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (app.getSessionManager().isLoggedIn()) {
                    if (AppUtils.isNetworkAvailable(SettingsActivity.this)) {
                        openSecurity();
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                }

            }
        });
        termsLayout = (LinearLayout) findViewById(R.id.layout_terminos);
        termsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(SettingsActivity.this)) {
                    NavigationHelper.openTerms(context);
                } else {
                    Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                }
            }
        });
        helpLayout = (LinearLayout) findViewById(R.id.layout_help);
        helpLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(SettingsActivity.this)) {
                    NavigationHelper.openHelpSupport(context);
                } else {
                    Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                }
            }
        });
        aboutLayout = (LinearLayout) findViewById(R.id.layout_about);
        aboutLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(SettingsActivity.this)) {
                    NavigationHelper.noOp(context);
                } else {
                    Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                }
            }
        });
        versionText = (TextView) findViewById(R.id.txt_version);
        versionText.setText("3.5.6");
    }

    private void openSecurity() {
        Intent secuityIntent = new Intent(context, SettingsSecurityActivity.class);
        context.startActivity(secuityIntent);
    }

    /**
     * Starts the offers search and finishes this activity so it does not stay underneath; drawer
     * position 0 uses it.
     */
    private void openSearchOffers() {
        Intent offersIntent = new Intent(context, SearchOffersActivity.class);
        offersIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        offersIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(offersIntent);
        finish();
    }

    /**
     * Runs before the drawer toggle is built, and the toggle is given this same toolbar for its
     * icon.
     */
    private void setupToolbar() {
        toolbar.setTitle(R.string.title_activity_settings);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(toolbar);
    }

    /**
     * When logged in, the header shows the email and phone read in onCreate. When logged out, both
     * labels are blanked and the image stays as inflated. The values are read once per instance,
     * so a login made while this activity exists shows only after it is recreated.
     */
    private void updateHeader() {
        //if login show labels
        if (app.getSessionManager().isLoggedIn()) {
            headerEmail.setText(email);
            headerUsername.setText(phone);

            // Glide decodes the photo as a center-cropped bitmap and shows the header drawable
            // while loading and on error. The overridden setResource wraps the result in a
            // circular RoundedBitmapDrawable instead of setting the square bitmap.
            if (photoUrl != null && !photoUrl.isEmpty()) {
                //cargar foto
                Glide.with(context)
                        .load(photoUrl)
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.header)
                        .error(R.drawable.header)
                        .into(new BitmapImageViewTarget(headerImage) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                headerImage.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }
        } else {
            headerEmail.setText("");
            headerUsername.setText("");
        }
    }

    /**
     * The selected title is compared with every drawer item, and the last match wins, so duplicate
     * titles resolve to the highest index. That index becomes the position navigateByPosition maps
     * once the drawer closes. Example: a title found only at index 3 selects the cards screen.
     */
    private void setNavigationListener(final NavigationView view) {
        view.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Mark the item as selected
                        menuItem.setChecked(true);

                        String selectedOptionTitle = menuItem.getTitle().toString();
                        int position = -1;

                        for (int j = 0; j < view.getMenu().size(); j++) {
                            if (view.getMenu().getItem(j).getTitle().equals(selectedOptionTitle)) {
                                position = j;
                            }
                        }

                        if (position > -1) {
                            selectMenuItem(position, selectedOptionTitle);
                        }

                        return true;
                    }
                });
    }


    /**
     * Called from onCreate or after each menu fetch. Each call replaces the drawer listener with a
     * new toggle bound to the same toolbar.
     */
    private void setupDrawerToggle() {
        // NOTE: Make sure you pass in a valid toolbar reference.  ActionBarDrawToggle() does not require it
        // and will not render the hamburger icon without it.
        drawerToggle =
                new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                        R.string.drawer_open, R.string.drawer_close) {
                    // This is called when a drawer has settled in a completely closed state.
                    public void onDrawerClosed(View view) {
                        // Launching from the close callback lets the drawer finish closing first.
                        // navigateByPosition does nothing unless a selection left
                        // pendingNavigation set.
                        super.onDrawerClosed(view);

                        //salir navegando por si hay una pendiente
                        navigateByPosition();
                    }

                    // Called when a drawer has settled in a completely open state.
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                    }
                };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);
    }

    private void selectDefaultMenuItem(NavigationView view) {
        // Ticks item 10 only when the drawer already holds it.
        if (view.getMenu().size() > defaultPosition)
            view.getMenu().getItem(defaultPosition).setChecked(true);
    }

    /**
     * Closing the drawers is what later fires onDrawerClosed and with it navigateByPosition, which
     * reads the position and flag set here. Example: position 5 sets the flag and, once closed,
     * opens the coupons screen if online and logged in.
     */
    private void selectMenuItem(int position, String title) {
        // Close drawers and set action bar title
        drawerLayout.closeDrawers();
        setTitle(title);

        //set selected position
        selectedPosition = position;

        //marcar si falta algo por procesar
        if (position != defaultPosition) {
            pendingNavigation = true;
        }
    }

    /**
     * True when forced, when no sync date exists, or when at least 30 minutes have passed.
     * Example: a sync 29 minutes ago gives false, and 30 minutes gives true. The only caller,
     * onCreate, passes false.
     */
    private boolean needsMenuUpdate(boolean forceUpdate) {
        return (forceUpdate) || ((app.getSyncDate() == null) || (Long.valueOf(30L) <= DateUtils.minutesSince(app.getSyncDate())));
    }

    /**
     * Parses the JSON array text, stores it in the application as AdminURL entries, stamps the
     * sync date and rebuilds the drawer. A null argument stores an empty list and does not
     * rebuild, leaving that to the caller. Malformed JSON stores an empty list and rebuilds but
     * leaves the sync date as it was, so the next onCreate fetches again.
     */
    private void saveMenus(String listaMenus) {
        try {
            if (listaMenus != null) {
                JSONArray menusJsonArray = new JSONArray(listaMenus);
                if (menusJsonArray != null) {

                    ArrayList<AdminURL> adminUrls = new ArrayList<>();
                    int len = menusJsonArray.length();
                    for (int j = 0; j < len; j++) {
                        JSONObject obj = menusJsonArray.getJSONObject(j);
                        // Any key missing from an object gives an empty string for that field. An
                        // element that is not an object makes getJSONObject throw, which sends the
                        // whole list to the catch below.
                        String menu = "";
                        if (obj.has("menu")) {
                            menu = obj.getString("menu");
                        }
                        String menu_en = "";
                        if (obj.has("menu_en")) {
                            menu_en = obj.getString("menu_en");
                        }
                        String detail = "";
                        if (obj.has("detail")) {
                            detail = obj.getString("detail");
                        }
                        String detail_en = "";
                        if (obj.has("detail_en")) {
                            detail_en = obj.getString("detail_en");
                        }
                        String url = "";
                        if (obj.has("url")) {
                            url = obj.getString("url");
                        }
                        String img = "";
                        if (obj.has("img")) {
                            img = obj.getString("img");
                        }
                        AdminURL adminUrl = new AdminURL(menu, menu_en, detail, detail_en, url, img);
                        adminUrls.add(adminUrl);
                    }
                    //save others menus
                    app.loadAdminUrls(adminUrls, context);
                    // The list is handed over first, so buildMenu below reads the new entries back
                    // through app.getAdminUrls().
                    app.setSyncDate(new Date());
                    // Reload menus
                    buildMenu();
                    // Update navigation listener
                    setNavigationListener(navigationView);
                    // Setup drawer view
                    setupDrawerToggle();
                }
            } else {
                ArrayList<AdminURL> adminUrls = new ArrayList<>();
                app.loadAdminUrls(adminUrls, context);
            }
        } catch (JSONException e) {
            Log.e("Exception", " " + e.getMessage());
            ArrayList<AdminURL> adminUrls = new ArrayList<>();
            app.loadAdminUrls(adminUrls, context);
            buildMenu();
            setNavigationListener(navigationView);
            setupDrawerToggle();
        }
    }

    /**
     * Adds one drawer item per stored entry and builds the expandable list from the same entries;
     * nothing is built when the application holds no list. Each item goes in group R.id.menuHome
     * with id and order equal to its index, so item 0 is the first entry. Titles are then restyled
     * by applyFontsToMenu.
     */
    private void buildMenu() {

        ArrayList<AdminURL> appUrlsAdmin = app.getAdminUrls();

        if (appUrlsAdmin != null) {
            Menu menu = navigationView.getMenu();
            for (int j = 0; j < appUrlsAdmin.size(); j++) {
                String title = appUrlsAdmin.get(j).getMenu();
                String img = appUrlsAdmin.get(j).getImg();
                MenuItem item = menu.add(R.id.menuHome, j, j, language.equalsIgnoreCase("ES") ? title : appUrlsAdmin.get(j).getMenu_en());
                Drawable drawable = null;
                // Below Lollipop the default icon stays null, so there entries without an image
                // show no icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = getDrawable(R.drawable.ic_settings);
                }
                if (img != null && !img.isEmpty()) {
                    loadMenuIcon(item, img);
                }
                if (img == null || img.isEmpty()) {
                    item.setIcon(drawable);
                }
            }

            // Looked up on each build, after which a fresh adapter and listeners replace any
            // earlier ones.
            expandableMenu = (ExpandableListView) findViewById(R.id.navigationmenu);

            buildSubmenus();

            // menuItems and submenuMap must be filled by buildSubmenus first; childPosition passes
            // the last clicked child, or -1.
            menuAdapter = new SubmenuAdapter(this, menuItems, submenuMap, expandableMenu, collapsedGroupCount, childPosition);
            expandableMenu.setAdapter(menuAdapter);
            // Returning false leaves the list's own child-click handling in place after
            // handleMenuClick runs.
            expandableMenu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    AppUtils.logMessage("####", "submenu item clicked. i: " + groupPosition + ", i1: " + childPosition + ", l: " + id);

                    AdminURL item = (AdminURL) menuAdapter.getChild(groupPosition, childPosition);
                    AppUtils.logMessage("#### URL-SUB-MENU", item.getUrl());

                    handleMenuClick(item, groupPosition, childPosition);

                    return false;
                }
            });

            // Returning false lets the list expand or collapse the group as usual, which is how
            // entries with submenus open; handleMenuClick does nothing further for them.
            expandableMenu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    AppUtils.logMessage("####", "heading clicked. " + groupPosition + ", l: " + id);

                    AdminURL item = (AdminURL) menuAdapter.getGroup(groupPosition);
                    AppUtils.logMessage("#### URL-MENU", item.getUrl());

                    handleMenuClick(item, groupPosition, -1 /*child*/);

                    return false;
                }
            });

            //set fonts
            applyFontsToMenu(navigationView);
        }
    }

    /**
     * Records the clicked group and child, then chooses what happens. A heading with children does
     * nothing more. A heading without children opens its URL in the web view, or, with no URL,
     * navigates at once to its go_to position. A child opens its URL and is ignored without one.
     * Unlike drawer items, go_to navigation does not wait for the drawer to close.
     */
    private void handleMenuClick(AdminURL item, int groupPosition, int childPosition) {
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;

        if (childPosition == -1) { //si es un menu de primer nivel

            if (menuAdapter.getChildrenCount(groupPosition) > 0) { //si tiene hijos

                //mostrar menu expandido

            } else { //no tiene hijos (submenus)
                if (item.getUrl() != null && !item.getUrl().isEmpty()) { //si tiene configurada una url
                    //abrir webview
                    Intent urlIntent = new Intent(context, PellaVoWebViewActivity.class);
                    Bundle bundle = new Bundle();
                    AppUtils.logMessage("###MENU. IR A URL", language);
                    bundle.putString("title", language.equalsIgnoreCase("ES") ? item.getMenu() : item.getMenu_en());
                    bundle.putString("details", language.equalsIgnoreCase("ES") ? item.getDetail() : item.getDetail_en());
                    bundle.putString("url", item.getUrl());
                    // For a heading, "position" carries the group index, while the child branch
                    // below sends selectedPosition instead.
                    bundle.putInt("position", groupPosition);
                    AppUtils.logMessage("+++ GROUP_POSITION", " " + this.groupPosition);
                    AppUtils.logMessage("+++ CHILD_POSITION", " " + this.childPosition);
                    bundle.putInt("group.position", this.groupPosition);
                    bundle.putInt("child.position", this.childPosition);
                    bundle.putBoolean("all_in_webview", true);
                    urlIntent.putExtras(bundle);
                    context.startActivity(urlIntent);
                } else { //no tiene url configurada, hacer caso standar de navegacion
                    //ir al seleccionado menu['goto']
                    int position = item.getGo_to();
                    // Example: go_to 4 sets the flag, and navigateByPosition opens the product
                    // list. go_to 10 sets no flag, so with no earlier pending selection nothing is
                    // launched.
                    selectedPosition = position;
                    if (selectedPosition != defaultPosition) {
                        pendingNavigation = true;
                    }

                    //navegacion standar segun menu['goto']

                    AppUtils.logMessage("###MENU CLICK IR A: ", position + "");
                    navigateByPosition();

                }
            }
        } else { //menu de segundo nivel
            if (item.getUrl() != null && !item.getUrl().isEmpty()) { //si tiene configurada una url
                //abrir webview
                Intent urlIntent = new Intent(context, PellaVoWebViewActivity.class);
                Bundle bundle = new Bundle();
                AppUtils.logMessage("###MENU. IR A URL", language);
                bundle.putString("title", language.equalsIgnoreCase("ES") ? item.getMenu() : item.getMenu_en());
                bundle.putString("details", language.equalsIgnoreCase("ES") ? item.getDetail() : item.getDetail_en());
                bundle.putString("url", item.getUrl());
                // selectedPosition here is whatever the last drawer or go_to selection left, which
                // is defaultPosition after onResume.
                bundle.putInt("position", selectedPosition);
                AppUtils.logMessage("+++ GROUP_POSITION", " " + this.groupPosition);
                AppUtils.logMessage("+++ CHILD_POSITION", " " + this.childPosition);
                bundle.putInt("group.position", this.groupPosition);
                bundle.putInt("child.position", this.childPosition);
                bundle.putBoolean("all_in_webview", true);
                urlIntent.putExtras(bundle);
                context.startActivity(urlIntent);
            }
        }
    }

    /**
     * Pairs each stored entry with its own submenu list and keeps the stored order for the
     * headings. It is called only from buildMenu, after that method's null check on
     * app.getAdminUrls().
     */
    private void buildSubmenus() {
        menuItems = new ArrayList<>();
        submenuMap = new HashMap<>();
        for (AdminURL item : app.getAdminUrls()) {
            menuItems.add(item);
            submenuMap.put(item, item.getSubmenus());
        }
    }

    /**
     * Consumes a pending selection by clearing the flag first, then maps selectedPosition to an
     * action. Positions 2, 3, 5, 6 and 9 need a connection and a login, and 7 and 8 need a
     * connection. Positions 0, 1, 4, 11 and 13 have no checks, and 10 is home. A refusal shows a
     * Snackbar and launches nothing.
     */
    private void navigateByPosition() {
        if (pendingNavigation) {
            pendingNavigation = false;
            Intent nextIntent;
            switch (selectedPosition) {

                case 0: {
                    openSearchOffers();
                }
                break;
                case 1: {
                    nextIntent = new Intent(context, FriendsActivity.class);
                    context.startActivity(nextIntent);
                }
                break;
                case 2: {
                    if (AppUtils.isNetworkAvailable(context)) {
                        if (app.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            nextIntent = new Intent(context, PagarActivityNEW.class);
                            context.startActivity(nextIntent);
                        } else {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
                case 3: {
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    } else {
                        if (app.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            // The flag defaults to true, so the card list opens unless false has
                            // been stored under skip_onboarding_cards, in which case the
                            // onboarding screen opens instead.
                            boolean skipOnBoarding = preferences.getBoolean("skip_onboarding_cards", true);
                            if (skipOnBoarding) {
                                nextIntent = new Intent(context, ListaTarjetasActivityFINAL.class);
                                context.startActivity(nextIntent);
                            } else {
                                nextIntent = new Intent(context, OnBoardingTarjetasActivity.class);
                                context.startActivity(nextIntent);
                            }
                        } else {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case 4: {
                    loadingBar.setVisibility(View.VISIBLE);
                    nextIntent = new Intent(context, ListProductPTActivityNEW.class);
                    context.startActivity(nextIntent);
                }
                break;
                case 5: {
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    } else {
                        if (app.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            nextIntent = new Intent(context, MisCuponesActivity.class);
                            context.startActivity(nextIntent);
                        } else {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case 6: {
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    } else {
                        if (app.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            nextIntent = new Intent(context, MyOperationsActivity.class);
                            context.startActivity(nextIntent);
                        } else {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case 7: {
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    } else {
                        // openChat repeats the network check and adds the login check, hiding this
                        // bar itself when it refuses.
                        loadingBar.setVisibility(View.VISIBLE);
                        //intent para chat
                        openChat();
                    }
                }
                break;
                case 8: {
                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    } else {
                        loadingBar.setVisibility(View.VISIBLE);
                        nextIntent = new Intent(context, VerComerciosActivityNEW.class);
                        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(nextIntent);
                    }
                }
                break;
                case 9: {

                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    } else {
                        if (app.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            nextIntent = new Intent(context, IWantActivity.class);
                            context.startActivity(nextIntent);
                        } else {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case 10: { //home
                    // Do nothing
                    selectedPosition = defaultPosition;
                }
                break;

                case 11: {
                    loadingBar.setVisibility(View.VISIBLE);
                    nextIntent = new Intent(context, FavoritoActivity.class);
                    context.startActivity(nextIntent);
                }
                break;

                case 13: {
                    loadingBar.setVisibility(View.VISIBLE);
                    nextIntent = new Intent(context, MyKeysActivity.class);
                    context.startActivity(nextIntent);
                }
                break;

                // A position without a case, such as 12 or 14 and above, is read as a stored admin
                // entry offset by 7. Example: position 12 gives index 5, the sixth stored entry,
                // whose URL and localized title and detail open in the web view. This bundle
                // carries only title, details, url and position, unlike the ones built in
                // handleMenuClick.
                default: {
                    //las posiciones restantes se mapean con las urls configuradas en el admin, desde 7
                    int position = selectedPosition;
                    int index = position - 7; // calculo del indice de la url configurada
                    AdminURL adminURL = app.getAdminUrls().get(index);
                    Intent urlIntent = new Intent(context, PellaVoWebViewActivity.class);
                    Bundle bundle = new Bundle();
                    AppUtils.logMessage("###LANG", language);
                    bundle.putString("title", language.equalsIgnoreCase("ES") ? adminURL.getMenu() : adminURL.getMenu_en());
                    bundle.putString("details", language.equalsIgnoreCase("ES") ? adminURL.getDetail() : adminURL.getDetail_en());
                    bundle.putString("url", adminURL.getUrl());
                    bundle.putInt("position", selectedPosition);
                    urlIntent.putExtras(bundle);
                    context.startActivity(urlIntent);
                }
                break;
            }
        }

    }

    /**
     * Walks every top-level drawer item and, where present, its submenu items, restyling each
     * title once.
     */
    private void applyFontsToMenu(NavigationView navigationView) {
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyMenuFont(subMenuItem);
                }
            }
            applyMenuFont(menuItem);
        }
    }

    /**
     * Creates the typeface from the bundled asset on every call and wraps the whole current title
     * in one span. SPAN_INCLUSIVE_INCLUSIVE makes the span also cover text inserted at either end,
     * and an empty title gets a zero-length span.
     */
    private void applyMenuFont(MenuItem menuItem) {
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        SpannableString spannableString = new SpannableString(menuItem.getTitle());
        spannableString.setSpan(new CustomTypefaceSpan("", tf), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(spannableString);
    }

    /**
     * If loading fails, the item is left without an icon, because buildMenu sets the default icon
     * only when img is null or empty.
     */
    private void loadMenuIcon(final MenuItem item, String url) {
        // On success the bitmap becomes a BitmapDrawable built with this activity's resources, so
        // it is scaled for the screen density, and it replaces the item's icon.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Drawable d = new BitmapDrawable(getResources(), bitmap);
                item.setIcon(d);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // mantener referencia fuerte al target mientras carga
        pendingTargets.add(target);
        // Picasso delivers the target callbacks on the main thread, so setIcon can change the menu
        // directly.
        Picasso.with(this)
                .load(url)
                .into(target);
    }

    /**
     * Only touches the dialog shown by fetchMenus and does nothing when none was created or it is
     * already hidden; the inline bar is left as is.
     */
    private void dismissLoading() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    //lanzar servicio de obtención de url de pagina de chat y mostrarla si es valida.
    // Hacer validación de que el usuario tenga sesión iniciada
    private void openChat() {
        //verificar internet
        if (!AppUtils.isNetworkAvailable(context)) {
            // Each refusal hides the loading that navigateByPosition showed before calling this
            // method.
            hideLoading();
            AppUtils.showNoInternetToast(context);
            return;
        }

        //verificar si tiene sesion iniciada
        if (!app.getSessionManager().isLoggedIn()) {
            hideLoading();
            Snackbar.make(contentLayout, context.getString(R.string.login_required_for_chat), Snackbar.LENGTH_LONG).show();
            return;
        }

        // PAYLOAD
        JSONObject payload = new JSONObject();

        try {

            // The payload carries the email as u, the formatted current time as d and the terminal
            // id as t, like fetchMenus; device details are added after the try.
            String date = DateUtils.formatNow();

            payload.put("u", email);
            payload.put("d", date);
            payload.put("t", terminalId);
        } catch (Throwable ex) {
            //hubo un error
            hideLoading();
            Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
            return;
        }

        AppUtils.addDeviceInfo(payload, context);

        // END PAYLOAD
        // SIGNED REQUEST
        JSONObject signedRequest = AppUtils.buildSignedRequest("viewChatWeb", payload, terminalId, context);
        // buildSignedRequest receives the method name "viewChatWeb", the payload and the terminal
        // id, and its result is sent unchanged.
        sendChatRequest(signedRequest);
    }

    /**
     * Posts the request as UTF-8 JSON bytes to the chat endpoint through Retrofit, with a new
     * OkHttp client allowed 20 seconds to connect and 20 to read. A fresh client and adapter are
     * built per call, and the reply arrives in the callback below.
     */
    void sendChatRequest(JSONObject signedRequest) {
        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(20, TimeUnit.SECONDS);
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        TypedByteArray tba;

        try {
            tba = new TypedByteArray("application/json", signedRequest.toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CHAT_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(client))
                    .build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            // Retrofit delivers these callbacks on Android's main thread, so they update views and
            // start activities directly.
            apiService.createStartChatWebRequest(tba, new Callback<StartChatWebResponse>() {
                @Override
                public void success(StartChatWebResponse startChatWebResponse, Response response) {
                    onChatResponse(startChatWebResponse, response);
                }

                public void onChatResponse(StartChatWebResponse chatResponse, Response retrofitResponse) {

                    // Hiding comes first so every outcome below, including the caught exception,
                    // leaves the loading hidden.
                    hideLoading();

                    try {
                        // ec 0 with a URL opens ChatWeb on that URL after a last connectivity
                        // check, and ec 0 without a URL shows a generic error. Any other ec shows
                        // the response's ed text, or a generic message when ed is null. Example:
                        // ec 2 with an ed message shows that message.
                        if (chatResponse.getEc() == 0) {
                            if (chatResponse.getUrl() != null) {
                                if (AppUtils.isNetworkAvailable(context)) {
                                    Intent chatWebIntent = new Intent(context, ChatWeb.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("url", chatResponse.getUrl());
                                    chatWebIntent.putExtras(bundle);
                                    context.startActivity(chatWebIntent);
                                } else {
                                    AppUtils.showNoInternetToast(context);
                                }

                            } else {
                                Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            if (chatResponse.getEd() != null) {
                                Snackbar.make(contentLayout, chatResponse.getEd(), Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException ex) {
                        // Reached when the response object is null; the generic message is then
                        // shown.
                        if (chatResponse == null || chatResponse.getEd() == null) {
                            Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
                        }
                    }

                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Every failure kind shows Retrofit's error message in a long toast.
                    hideLoading();
                    if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), retrofitError.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), retrofitError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            // Reached if encoding the body as UTF-8 fails; the loading is hidden and a generic
            // error is shown with no request sent.
            Log.e("Exception", " " + e.getMessage());
            hideLoading();
            Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
        }
    }

    // *********************** MENUES ************************* //
    private void fetchMenus() {

        // This modal dialog stays up until a callback path or the encoding failure in requestMenus
        // calls dismissLoading; onDestroy also dismisses it.
        progressDialog =
                ProgressDialog.show(context, null, getString(R.string.loading));


        // Same three payload fields as the chat request, sent with method "menus.get". A failure
        // while filling them is ignored, and the request goes out with whatever fields were added.
        JSONObject payload = new JSONObject();

        try {

            payload.put("u", email);
            payload.put("t", terminalId);
            payload.put("d", DateUtils.formatNow());

        } catch (Throwable ex) {
            //hubo un error
        }

        AppUtils.addDeviceInfo(payload, context);

        JSONObject signedRequest = AppUtils.buildSignedRequest("menus.get", payload, terminalId, context);
        AppUtils.logMessage("#### INTERNO", " " + payload.toString());
        AppUtils.logMessage("#### EXTERNO", " " + signedRequest.toString());

        requestMenus(signedRequest);

        // requestMenus only queues the call, so this logs the list held before the reply arrives.
        AppUtils.logMessage("#### MENUS RECIBIDOS", " " + app.getAdminUrls());
    }

    /**
     * Sends the signed request to the client endpoint with the same 20-second limits as the chat
     * request. Every callback path dismisses the dialog and ends with the drawer menu, item
     * listener and toggle built, because onCreate skipped those when it chose to fetch.
     */
    private void requestMenus(JSONObject signedRequest) {

        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(20, TimeUnit.SECONDS);
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        TypedByteArray tba;

        try {
            tba = new TypedByteArray("application/json", signedRequest.toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(client))
                    .build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createGetMenusRequest(tba, new Callback<MenusListResponse>() {
                @Override
                public void success(MenusListResponse menusListResponse, Response response) {
                    onMenusResponse(menusListResponse, response);
                }

                public void onMenusResponse(MenusListResponse menusListResponse, Response retrofitResponse) {

                    //aqui se recibe la lista de menus encriptada y se desencripta

                    if (menusListResponse != null) {
                        // ec 0 passes the stored "sk" value and the menus string to
                        // CryptoUtils.decrypt. A non-null result goes to saveMenus, which sets the
                        // sync date and rebuilds, and a null result stores an empty list instead.
                        if (menusListResponse.getEc() == 0) {
                            String menus = menusListResponse.getMenus();
                            String menusDecrypted = CryptoUtils.decrypt(preferences.getString("sk", ""), menus);
                            dismissLoading();
                            // Save and redraw
                            if (menusDecrypted != null) {
                                AppUtils.logMessage("*** MENUS-DINAMICOS: ", menusDecrypted);
                                saveMenus(menusDecrypted);
                            } else {
                                app.setSyncDate(new Date());
                                saveMenus(null);
                                // Reload menus
                                buildMenu();
                                // Update navigation listener
                                setNavigationListener(navigationView);
                                // Setup drawer view
                                setupDrawerToggle();
                            }
                        } else if (menusListResponse.getEc() == 1) {
                            // ec 1 stores an empty list without a message, while other codes also
                            // show ed in a toast. In each case the sync date is set, so no refetch
                            // happens for 30 minutes unless app.isUpdateRequired() forces one.
                            dismissLoading();
                            app.setSyncDate(new Date());
                            saveMenus(null);
                            // Reload menus
                            buildMenu();
                            // Update navigation listener
                            setNavigationListener(navigationView);
                            // Setup drawer view
                            setupDrawerToggle();
                        } else {
                            dismissLoading();
                            Toast.makeText(getApplicationContext(), menusListResponse.getEd(), Toast.LENGTH_LONG).show();
                            app.setSyncDate(new Date());
                            saveMenus(null);
                            // Reload menus
                            buildMenu();
                            // Update navigation listener
                            setNavigationListener(navigationView);
                            // Setup drawer view
                            setupDrawerToggle();
                        }
                    } else {
                        // A null response is handled like an empty list, with the sync date
                        // stamped and the drawer rebuilt.
                        dismissLoading();
                        app.setSyncDate(new Date());
                        saveMenus(null);
                        // Reload menus
                        buildMenu();
                        // Update navigation listener
                        setNavigationListener(navigationView);
                        // Setup drawer view
                        setupDrawerToggle();
                        try {
                            Toast.makeText(getApplicationContext(), menusListResponse.getEd(), Toast.LENGTH_LONG).show();
                        } catch (NullPointerException e) {
                            Log.e("Exception: ", "" + e.toString());
                        }
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // A failed call also stamps the sync date and stores an empty list, so the
                    // drawer gets no stored entries until a later fetch at least 30 minutes on,
                    // unless app.isUpdateRequired() forces one sooner.
                    dismissLoading();
                    if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {

                    }

                    app.setSyncDate(new Date());
                    saveMenus(null);
                    // Reload menus
                    buildMenu();
                    // Update navigation listener
                    setNavigationListener(navigationView);
                    // Setup drawer view
                    setupDrawerToggle();
                }
            });
        } catch (UnsupportedEncodingException e) {
            // Takes the same recovery as a failed call even though no request was sent.
            Log.e("Exception", " " + e.getMessage());
            dismissLoading();
            app.setSyncDate(new Date());
            saveMenus(null);
            // Reload menus
            buildMenu();
            // Update navigation listener
            setNavigationListener(navigationView);
            // Setup drawer view
            setupDrawerToggle();
        }
    }
}
