/*
 * Runs a drawer screen whose menu is rebuilt from server-supplied admin URLs and whose two buttons
 * start or switch a microphone-based ListeningService. On create it reuses the stored menus when
 * they are fresh, or fetches and decrypts new ones asynchronously; each outcome of that request
 * ends by rebuilding the drawer and its toggle. Picking a drawer item only records targetPosition
 * and navigationPending; the matching activity is launched once the drawer finishes closing, in
 * navigateByPosition. Expandable-list entries either open a URL in the web view or jump to a
 * numbered target. Chat access goes through a second signed request whose reply supplies the URL
 * to load.
 */
package com.pellavo.paythunderexpress;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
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
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.paythunderexpress.adapter.SubmenuAdapter;
import com.pellavo.paythunderexpress.design.CustomTypefaceSpan;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.responses.MenusListResponse;
import com.pellavo.paythunderexpress.model.responses.StartChatWebResponse;
import com.pellavo.paythunderexpress.services.ListeningService;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.realm.Realm;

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

import pub.devrel.easypermissions.EasyPermissions;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Implements the EasyPermissions callbacks so that the RECORD_AUDIO request made by the listening
 * buttons reports back to this activity.
 */
public class UltrasoundActivity extends BaseActivity2 implements EasyPermissions.PermissionCallbacks {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private RelativeLayout contentLayout;
    private Toolbar toolbar;
    private TextView headerEmail;
    private TextView headerUsername;
    private ImageView headerImage;

    private ImageView radioButton;
    private TextView radioText;

    private ImageView tvOthersButton;
    private TextView tvOthersText;

    private ProgressBar loadingBar;

    private String homeTitle;
    /**
     * Drawer index of the home option. Navigating to it never sets navigationPending, so it never
     * launches another activity.
     */
    private final int homePosition = 12;
    /**
     * Option chosen last. It is read by navigateByPosition when the drawer closes, or directly
     * after a menu entry without URL supplies its go_to value.
     */
    private int targetPosition = homePosition;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Passed to SubmenuAdapter together with childPosition when the expandable list is built.
     */
    private int groupLimit = 9;

    /**
     * Set when a non-home option waits for the drawer to close. navigateByPosition clears it
     * before launching, so a second close event launches nothing.
     */
    private boolean navigationPending = false;

    private ProgressDialog loadingDialog = null;

    SubmenuAdapter menuAdapter;
    ExpandableListView navigationList;


    /**
     * Filled by loadMenuData from the stored admin URLs: each top-level entry is a key in
     * submenus, mapped to its own submenu list.
     */
    List<AdminURL> menus;
    HashMap<AdminURL, List<AdminURL>> submenus;


    private Realm realm;
    private String language;

    /**
     * Picasso holds load targets only weakly, so each anonymous Target is kept here to stay
     * reachable until its icon arrives.
     */
    private final Set<Target> picassoTargets = new HashSet<>();

    private Context context = null;
    private ProgressDialog progressDialog = null;
    private SharedPreferences prefs = null;
    private String terminalId = null;
    private String registrationId = null;
    private String phone = null;
    private String phoneCountryCode = null;
    private String email = null;
    private String secretKey = null;
    private ApplicationManager appManager = null;
    private String avatarUrl = null;

    /**
     * Group and child index of the last tapped expandable-list entry, with -1 meaning none or a
     * group tap. They are forwarded to the web view and to the adapter.
     */
    private int groupPosition = -1;
    private int childPosition = -1;

    /**
     * Track which source the ListeningService was last started for. The two buttons read them to
     * decide between stopping and switching.
     */
    private boolean radioListening = false;
    private boolean tvListening = false;


    /**
     * Only the microphone is needed. Both listening buttons check for it before touching the
     * service.
     */
    private String[] permissions = new String[]{
            Manifest.permission.RECORD_AUDIO
    };





    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // FLAG_SECURE makes the system block screenshots of this window and hide its content from
        // non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        context = this;

        realm = Realm.getDefaultInstance();
        // Two-letter language code of the device. Every title and detail choice below compares it
        // with "ES" ignoring case and falls back to the _en fields otherwise.
        language = Locale.getDefault().getLanguage();

        setContentView(R.layout.us_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Stored session values all default to an empty string, so later code sees "" rather than
        // null when nothing was saved.
        prefs = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        terminalId = prefs.getString("terminal_id", "");
        registrationId = prefs.getString("registration_id", "");
        phone = prefs.getString("telefono", "");
        phoneCountryCode = prefs.getString("telefono.cc", "");
        email = prefs.getString("email", "");
        secretKey = prefs.getString("sk", "");
        avatarUrl = prefs.getString("img", "");
        // The application object provides sessions, the stored admin URLs, the sync date and the
        // service check.
        appManager = (ApplicationManager) getApplicationContext();

        contentLayout = (RelativeLayout) findViewById(R.id.content);
        radioText = (TextView) findViewById(R.id.txt_radio);
        radioButton= (ImageView) findViewById(R.id.btn_radio);

        tvOthersText = (TextView) findViewById(R.id.txt_tv_otros);
        tvOthersButton= (ImageView) findViewById(R.id.btn_tv_otros);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();

        // Starts every fresh creation on the home option with nothing pending, whatever was left
        // from a previous instance.
        targetPosition = homePosition;
        navigationPending = false;

        // Init Drawer Layout and Toggle
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            // Fetch menus when forced by the app or when the last sync is missing or 30 or more
            // minutes old. In that case the drawer, listener and toggle are built only in the
            // asynchronous callback, so drawerToggle stays null until the reply arrives.
            if (needsMenuUpdate(false) || appManager.isUpdateRequired()) {
                // loadMenus shows a progress dialog and posts the request, and the request
                // callback rebuilds the drawer.
                AppUtils.logMessage("######","-SI- es necesario actualizar los menús...");
                // Load menus
                loadMenus();
            } else {
                AppUtils.logMessage("######","-NO- es necesario actualizar los menús...");
                // Stored menus are recent enough, so the drawer is built right away from
                // appManager's list.
                buildNavigationMenu();
                setNavigationListener(navigationView);
                setupDrawerToggle();
            }
        }

        homeTitle = getResources().getString(R.string.home_item);
        // Only a first creation selects home. A recreated activity keeps the title and checked
        // item that Android restored.
        if (savedInstanceState == null) {
            navigateTo(targetPosition, homeTitle);
        }

        // The header is inflated after the menu work starts. Its views are filled from the values
        // read from preferences above.
        View header = navigationView.inflateHeaderView(R.layout.nav_header);
        headerEmail = (TextView) header.findViewById(R.id.header_email);
        headerUsername = (TextView) header.findViewById(R.id.header_username);
        headerImage = (ImageView) header.findViewById(R.id.circle_image);

        loadHeader();

        loadingBar = (ProgressBar) findViewById(R.id.loading);

        // Reports one screen view under the activity title to the app tracker.
        Tracker mTracker = ((ApplicationManager) getApplicationContext())
                .getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        mTracker.setScreenName(getTitle().toString());
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the spinner that navigateByPosition shows before launching another activity, so it
        // is gone when the user comes back.
        loadingBar.setVisibility(View.GONE);
        selectHomeItem(navigationView);
    }

    @Override
    protected void onDestroy() {
        // Stops the listening service together with this screen, so the microphone is not kept in
        // use after the activity is destroyed.
        if (appManager.isServiceRunning(ListeningService.class)) {
            stopService(new Intent(context, ListeningService.class));
        }
        super.onDestroy();

    }

    /**
     * Set the toolbar title, title color and navigation icon
     */
    private void setupToolbar() {
        toolbar.setTitle(R.string.title_activity_ulstrasound);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        // The toolbar becomes the action bar only after its title, color and icon are set. The
        // drawer toggle later attaches to this toolbar.
        setSupportActionBar(toolbar);
    }

    /**
     * Load profile image and name and email to the drawer header
     */
    private void loadHeader() {
        // A logged-in user sees the stored email and phone. Otherwise both texts are cleared and
        // the header image is left as it is.
        if (appManager.getSessionManager().isLoggedIn()) {
            headerEmail.setText(email);
            headerUsername.setText(phone);

            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                // An avatar is loaded only when a non-empty URL was stored. The header drawable
                // shows while loading and again if the load fails.
                Glide.with(context).load(avatarUrl)
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.header) //Imagen por defecto
                        .error(R.drawable.header)//Imagen si ocurre error
                        .into(new BitmapImageViewTarget(headerImage) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                // The decoded bitmap is wrapped in a circular drawable instead of
                                // being set as is, so the avatar shows as a round image.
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
     * Register to get the navigation item selection
     * @param navigationView Drawer container
     */
    private void setNavigationListener(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        menuItem.setChecked(true);

                        // The clicked item is located by its title, not by its id. The loop has no
                        // break, so with duplicate titles the last matching index wins; for
                        // example, two items titled "Help" at 3 and 15 give 15.
                        String title = menuItem.getTitle().toString();
                        int position = -1;
                        for (int i = 0; i < navigationView.getMenu().size(); i++) {
                            if(navigationView.getMenu().getItem(i).getTitle().equals(title)){
                                position = i;
                            }
                        }
                        // A title not found in the menu leaves position at -1, and nothing is
                        // navigated.
                        if (position > -1){
                            navigateTo(position,title);
                        }
                        // Returning true keeps the tapped item shown as checked.
                        return true;
                    }
                });
    }

    /**
     * Register to handle the drawer open and closed events
     */
    private void setupDrawerToggle() {
        // The toggle links the toolbar's navigation icon to the drawer and is also the drawer's
        // listener.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Activities open only after the close animation ends. navigateTo closed the
                // drawer and stored the target, and this call launches it.
                navigateByPosition();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // DrawerLayout keeps a single listener here, so each rebuild replaces the toggle installed
        // by the previous one.
        drawerLayout.setDrawerListener(drawerToggle);

    }

    /**
     * Set the home screen item in the drawer as selected
     * @param navigationView Drawer container
     */
    private void selectHomeItem(NavigationView navigationView) {
        // Home is the item at index 12 of the drawer menu; it is ticked once the menu holds it.
        if (navigationView.getMenu().size() <= homePosition) return;
        MenuItem homeItem = navigationView.getMenu().getItem(homePosition);
        homeItem.setChecked(true);
    }

    /**
     * Close the drawer and remember the target menu option, opened once the drawer is closed
     * @param position Position of the selected option
     * @param title Title to show for the selected option
     */
    private void navigateTo(int position,String title) {
        // Closing the drawers fires onDrawerClosed when a toggle is installed, and that callback
        // runs navigateByPosition with the values stored below.
        drawerLayout.closeDrawers();
        setTitle(title);

        targetPosition = position;
        // Home clears the flag, so choosing home only updates the title. Any other position waits
        // for the drawer-close callback.
        if (position != homePosition) {
            navigationPending = true;
        } else {
            navigationPending = false;
        }
    }

    /**
     * Check if is needed to rebuild the menus in the navigation drawer
     * @return True if needs to rebuild, otherwise false
     */
    private boolean needsMenuUpdate(boolean force) {
        // A refresh is needed when forced, when no sync ever happened, or when at least 30 minutes
        // have passed. Example: last sync 45 minutes ago gives 30 <= 45, true; 10 minutes ago
        // gives false.
        return (force || appManager.getSyncDate() == null || Long.valueOf(30L) <= DateUtils.minutesSince(appManager.getSyncDate()));
    }

    /**
     * Build the dynamic menus for the navigation drawer
     */
    private void buildNavigationMenu() {
        // Nothing is built when appManager holds no list, so a null list leaves the drawer without
        // dynamic items or list listeners.
        ArrayList<AdminURL> adminUrls = appManager.getAdminUrls();
        if (adminUrls != null) {
            Drawable myDrawable = null;

            Menu menu = navigationView.getMenu();
            for (int i = 0; i < adminUrls.size(); i++) {
                String menuTitle = adminUrls.get(i).getMenu();
                String menuImg = adminUrls.get(i).getImg();
                MenuItem m = null;
                // Any language other than Spanish uses the English title, including languages that
                // have their own locale.
                if (!language.equalsIgnoreCase("ES")) {
                    menuTitle =  adminUrls.get(i).getMenu_en();
                }
                // Each entry goes into the menuHome group with its list index as both id and
                // order, so entry 0 sorts first.
                m = menu.add(R.id.menuHome, i, i, menuTitle);

                // The fallback settings icon is only loaded on API 21 and up, where
                // Context.getDrawable exists. On older devices entries without an image get a null
                // icon.
                if (Build.VERSION.SDK_INT >= 21) {
                     myDrawable = getDrawable(R.drawable.ic_settings);
                }
                // A non-empty image URL is fetched by Picasso, so the icon appears later.
                // Otherwise the fallback drawable is set at once.
                if (menuImg != null && !menuImg.isEmpty()) {
                    applyMenuIcon(m, menuImg);
                }
                if (menuImg == null || menuImg.isEmpty()) {
                    m.setIcon(myDrawable);
                }


            }

            // SUB-MENU ADAPTER
            navigationList = (ExpandableListView) findViewById(R.id.navigationmenu);
            // loadMenuData must run before the adapter is created, because the adapter receives
            // the menus and submenus it fills.
            loadMenuData();  // Guarda datos de menus y submenus en: menus y submenus
            // The adapter also gets the list view, groupLimit and the last tapped childPosition.
            menuAdapter = new SubmenuAdapter(this, menus, submenus, navigationList, groupLimit, childPosition);
            navigationList.setAdapter(menuAdapter);



            // EXPANDABLE LISTENERS
            navigationList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                    AppUtils.logMessage("####", "submenu item clicked. i: " + i + ", i1: " + i1 + ", l: " + l);

                    // i is the group index and i1 the child index within it. The child item is
                    // fetched from the adapter and handled by openMenuItem.
                    AdminURL submenu = (AdminURL) menuAdapter.getChild(i, i1);

                    AppUtils.logMessage("#### URL-SUB-MENU", submenu.getUrl() );


                    openMenuItem(submenu,i,i1);

                    // Returning false leaves the default ExpandableListView handling in place
                    // after the tap is processed.
                    return false;
                }
            });

            // EXPANDABLE LISTENERS
            navigationList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                    AppUtils.logMessage("####", "heading clicked. " + i + ", l: " + l);

                    // A group tap is passed as child -1, which openMenuItem treats as a heading.
                    AdminURL menu = (AdminURL) menuAdapter.getGroup(i);

                    AppUtils.logMessage("#### URL-MENU", menu.getUrl() );
                    openMenuItem(menu,i,-1);

                    // Returning false lets ExpandableListView expand or collapse the group as
                    // usual, which is how headings with submenus open.
                    return false;
                }
            });


            // Fonts are applied after all items are added, so every dynamic title gets the custom
            // typeface.
            applyMenuFonts(navigationView);
        }
    }

    /**
     * Open the URL of a menu or submenu in the web view, or navigate to the menu's target option
     * @param menu Selected menu
     * @param posGroup Group position
     * @param posChild Child position, -1 for a group
     */
    private void openMenuItem(AdminURL menu,int posGroup,int posChild) {

        // Both indices are stored first so the web view extras below and later adapters see the
        // latest tap.
        groupPosition = posGroup;
        childPosition = posChild;
        if (posChild==-1) {
            // A heading with children only expands through the list's default handling. Its
            // children react on their own taps.
            if (menuAdapter.getChildrenCount(posGroup) > 0) {
                // no hacemos nada porque realmente solo queremos desplegar la lista de sub-menus
                // cada item del submenu responde de forma individual y los gropous responden solo si no tienen submenús
            } else {
                // A heading with a URL opens the web view, with Spanish or English title and
                // details chosen by the device language.
                if (menu.getUrl() != null && !menu.getUrl().isEmpty()) {
                    Intent intent = new Intent(context, PellaVoWebViewActivity.class);
                    Bundle bundle = new Bundle();
                    AppUtils.logMessage("###MENU. IR A URL", language);
                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("title", menu.getMenu());
                    } else {
                        bundle.putString("title", menu.getMenu_en());
                    }
                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("details", menu.getDetail());
                    } else {
                        bundle.putString("details", menu.getDetail_en());
                    }

                    bundle.putString("url", menu.getUrl());
                    // For a heading, "position" is the group index. The same value is also sent as
                    // "group.position".
                    bundle.putInt("position", posGroup);
                    AppUtils.logMessage("+++ GROUP_POSITION", " "+groupPosition);
                    AppUtils.logMessage("+++ CHILD_POSITION", " "+childPosition);
                    bundle.putInt("group.position", groupPosition);
                    bundle.putInt("child.position", childPosition);
                    bundle.putBoolean("all_in_webview", true);
                    intent.putExtras(bundle);
                    context.startActivity(intent);

                } else {
                    // A heading without URL uses its go_to number as a drawer option. Non-home
                    // targets are launched at once instead of waiting for a drawer close.
                    targetPosition = menu.getGo_to();
                    if (targetPosition != homePosition) {
                        navigationPending = true;
                    }
                    AppUtils.logMessage("###MENU CLICK IR A: ", "" +targetPosition);
                    // When go_to is home the pending flag is left as it was, so this call launches
                    // only if an earlier choice was still pending.
                    navigateByPosition();
                }
            }
        } else {
            // A submenu entry acts only when it has a URL. An entry without URL does nothing
            // besides storing the indices.
            if (menu.getUrl() != null && !menu.getUrl().isEmpty()) {
                Intent intent = new Intent(context, PellaVoWebViewActivity.class);
                Bundle bundle = new Bundle();
                AppUtils.logMessage("###MENU. IR A URL", language);
                if (language.equalsIgnoreCase("ES")) {
                    bundle.putString("title", menu.getMenu());
                } else {
                    bundle.putString("title", menu.getMenu_en());
                }
                if (language.equalsIgnoreCase("ES")) {
                    bundle.putString("details", menu.getDetail());
                } else {
                    bundle.putString("details", menu.getDetail_en());
                }

                bundle.putString("url", menu.getUrl());
                // For a submenu entry, "position" carries the current targetPosition rather than
                // the group index used for headings.
                bundle.putInt("position", targetPosition);

                AppUtils.logMessage("+++ GROUP_POSITION", " "+groupPosition);
                AppUtils.logMessage("+++ CHILD_POSITION", " "+childPosition);
                bundle.putInt("group.position", groupPosition);
                bundle.putInt("child.position", childPosition);
                bundle.putBoolean("all_in_webview", true);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Rebuilds both collections from scratch on each call, keeping the stored order in menus and
     * mapping each entry to its own getSubmenus list.
     */
    private void loadMenuData() {
        menus = new ArrayList<>();
        submenus = new HashMap<>();
        for (AdminURL menu : appManager.getAdminUrls()) {
            menus.add(menu);
            submenus.put(menu, menu.getSubmenus());
        }
    }

    /**
     * Call for the activity to which navigates the user based on the selected option in the drawer
     */
    private void navigateByPosition() {
        Intent intent = null;

        // Runs on every drawer close but acts only when a choice is pending. The flag is cleared
        // before launching so repeated close events do not reopen the screen.
        if (navigationPending) {
            navigationPending = false;
            switch (targetPosition) {
                case 0:
                    openSearchOffers();
                    break;
                case 1:
                    intent = new Intent(context, FriendsActivity.class);
                    context.startActivity(intent);
                    break;
                case 2:
                    // Paying requires a network connection and then a session. Each missing
                    // condition shows its own snackbar and launches nothing.
                    if( AppUtils.isNetworkAvailable(context)){
                        if (appManager.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            intent = new Intent(context, PagarActivityNEW.class);
                            context.startActivity(intent);
                        } else {
                            Snackbar.make(contentLayout, getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }else {
                        Snackbar.make(contentLayout, getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case 3:
                    // Option 3 launches nothing and only moves the target back to home.
                    targetPosition = homePosition;
                    break;
                case 4:
                    // The spinner shown before each launch is hidden again in onResume when the
                    // user returns.
                    loadingBar.setVisibility(View.VISIBLE);
                    intent = new Intent(context, ListProductPTActivityNEW.class);
                    context.startActivity(intent);
                    break;
                case 5:
                    if( AppUtils.isNetworkAvailable(context)){
                        if(appManager.getSessionManager().isLoggedIn()){
                            loadingBar.setVisibility(View.VISIBLE);
                            intent = new Intent(context, MisCuponesActivity.class);
                            context.startActivity(intent);
                        }else {
                            Snackbar.make(contentLayout, getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }else {
                        Snackbar.make(contentLayout, getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case 6:
                    if( AppUtils.isNetworkAvailable(context)){
                        if (appManager.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            intent = new Intent(context, MyOperationsActivity.class);
                            context.startActivity(intent);
                        } else {
                            Snackbar.make(contentLayout, getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(contentLayout, getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case 7:
                    if( AppUtils.isNetworkAvailable(context)){
                        loadingBar.setVisibility(View.VISIBLE);
                        // openChat rechecks network and session and hides the spinner itself when
                        // it cannot continue.
                        openChat();
                    }else {
                        Snackbar.make(contentLayout, getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case 8:
                    if( AppUtils.isNetworkAvailable(context)){
                        loadingBar.setVisibility(View.VISIBLE);
                        intent = new Intent(context, VerComerciosActivityNEW.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        Snackbar.make(contentLayout, getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case 9:
                    if( AppUtils.isNetworkAvailable(context)){
                        if(appManager.getSessionManager().isLoggedIn()){
                            loadingBar.setVisibility(View.VISIBLE);
                            intent = new Intent(context, IWantActivity.class);
                            context.startActivity(intent);
                        }else {
                            Snackbar.make(contentLayout, getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }else {
                        Snackbar.make(contentLayout, getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case 10:
                    loadingBar.setVisibility(View.VISIBLE);
                    // Settings is the only case started through the activity's own startActivity.
                    // The other cases call it on the stored context, which is this activity.
                    startActivity(new Intent(context, SettingsActivity.class));
                    break;
                case 11:
                    loadingBar.setVisibility(View.VISIBLE);
                    intent = new Intent(context, FavoritoActivity.class);
                    context.startActivity(intent);
                    break;
                case 13:
                    loadingBar.setVisibility(View.VISIBLE);
                    intent = new Intent(context, MyKeysActivity.class);
                    context.startActivity(intent);
                    break;

                default:
                    // Positions without their own case map to the admin URL list shifted by 7. For
                    // example, targetPosition 14 reads entry 7, and 9 or lower never get here.
                    AdminURL adminUrl = appManager.getAdminUrls().get(targetPosition - 7);

                    intent = new Intent(context, PellaVoWebViewActivity.class);
                    Bundle bundle = new Bundle();

                    AppUtils.logMessage("###LANG", language);
                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("title", adminUrl.getMenu());
                    } else {
                        bundle.putString("title", adminUrl.getMenu_en());
                    }
                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("details", adminUrl.getDetail());
                    } else {
                        bundle.putString("details", adminUrl.getDetail_en());
                    }

                    bundle.putString("url", adminUrl.getUrl());
                    // Unlike openMenuItem, this path sends no group or child position and no
                    // all_in_webview flag.
                    bundle.putInt("position", targetPosition);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                    break;

            }
        }
    }

    /**
     * Override the fonts in the menu and SubMenu elements to use the project custom font
     * @param navigationView Drawer container
     */
    private void applyMenuFonts(NavigationView navigationView) {

        // Both top-level items and any submenu items get the custom font. Submenu items are
        // handled before their parent item.
        Menu m = navigationView.getMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            //for applying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyMenuFont(subMenuItem);
                }
            }

            applyMenuFont(mi);
        }
    }

    private void applyMenuFont(MenuItem menuItem) {

        // The typeface is read from assets on each call, so it is created once per menu item.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        SpannableString mNewTitle = new SpannableString(menuItem.getTitle());
        // The span covers the whole title with inclusive bounds, so text added at either end would
        // keep the font.
        mNewTitle.setSpan(new CustomTypefaceSpan("", tf), 0, mNewTitle.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(mNewTitle);

    }

    /**
     * Load the custom design icon from the servers
     * @param menuItem Menu item to set the icon
     * @param url Image's URL
     */
    private void applyMenuIcon(final MenuItem menuItem, String url) {

        // Only a successful load changes the icon. Failures and the prepare step keep whatever
        // icon the item already has.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                menuItem.setIcon(drawable);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        // Kept in picassoTargets before the load starts, so Picasso's weak reference cannot lose
        // the target midway.
        picassoTargets.add(target);
        Picasso.with(this).load(url).into(target);
    }

    /**
     * Get all the menus for the navigation drawer for this app client
     */
    private void loadMenus() {
        // The dialog stays up until one of the request callbacks calls hideProgress.
        progressDialog = ProgressDialog.show(context, null, getString(R.string.loading));

        JSONObject payload = new JSONObject();
        try {
            payload.put("u", email);
            payload.put("t", terminalId);
            // The payload carries user email, terminal id and the current time. A failure while
            // filling it is ignored, so the request may be sent with fewer fields.
            payload.put("d", DateUtils.formatNow());
        } catch (Throwable t) {}

        AppUtils.addDeviceInfo(payload, context);
        // Device details are added before signing, so they are part of the signed "menus.get"
        // request.
        JSONObject menusRequestExternal = AppUtils.buildSignedRequest("menus.get",payload,terminalId,context);

        AppUtils.logMessage("#### INTERNO"," "+payload.toString());
        AppUtils.logMessage("#### EXTERNO"," "+menusRequestExternal.toString());
        requestMenus(menusRequestExternal);

        // requestMenus only posts an asynchronous call, so this reads the list stored before the
        // reply arrives.
        ArrayList<AdminURL> urls = appManager.getAdminUrls();
        AppUtils.logMessage("#### MENUS RECIBIDOS"," "+ urls);
    }

    /**
     * Request the encrypted menus; on any failure the stored menus are cleared and the drawer is rebuilt
     * @param json Signed request
     */
    private void requestMenus(JSONObject json) {
        // Each request uses a fresh client with 20-second connect and read timeouts.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20L, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20L, TimeUnit.SECONDS);

        try {
            // The JSON is sent as a raw UTF-8 body. The encoding error caught below cannot occur
            // for UTF-8 on Java, but it is declared.
            TypedByteArray typedByteArray = new TypedByteArray("application/json", json.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            // Retrofit's Callback form runs asynchronously and delivers success or failure on the
            // main thread, where the drawer can be rebuilt.
            apiService.createGetMenusRequest(typedByteArray, new retrofit.Callback() {

                @Override
                public void success(Object o, Response response) {
                    handleMenusResponse((MenusListResponse)o, response);
                }

                public void handleMenusResponse(MenusListResponse responseMenus, Response response) {
                    if (responseMenus != null) {
                        // ec 0 means the menus field holds an encrypted payload. It is decrypted
                        // with the key stored under "sk" in preferences.
                        if (responseMenus.getEc() == 0) {
                            String encMenus = null;
                            encMenus = responseMenus.getMenus();

                            String menus = CryptoUtils.decrypt(prefs.getString("sk", ""), encMenus);

                            hideProgress();
                            // Decrypted text goes to parseMenus, which stores it, stamps the sync
                            // date and rebuilds the drawer. A null decryption result stores an
                            // empty list instead.
                            if (menus != null) {
                                AppUtils.logMessage("*** MENUS-DINAMICOS: ",menus);
                                parseMenus(menus);
                            } else {
                                // The sync date is stamped even though no menus were stored, so
                                // the next fetch waits another 30 minutes.
                                appManager.setSyncDate(new Date());
                                parseMenus(null);
                                buildNavigationMenu();
                                setNavigationListener(navigationView);
                                setupDrawerToggle();
                            }
                        } else if (responseMenus.getEc() == 1) {

                            // ec 1 stores an empty menu list without showing any message, and
                            // still stamps the sync date.
                            hideProgress();
                            appManager.setSyncDate(new Date());
                            parseMenus(null);
                            buildNavigationMenu();
                            setNavigationListener(navigationView);
                            setupDrawerToggle();

                        } else {
                            // Any other code shows the server's ed text, then falls back to an
                            // empty menu list like the other failures.
                            hideProgress();
                            Toast.makeText(getApplicationContext(), responseMenus.getEd(), Toast.LENGTH_LONG).show();
                            appManager.setSyncDate(new Date());
                            parseMenus(null);
                            buildNavigationMenu();
                            setNavigationListener(navigationView);
                            setupDrawerToggle();
                        }

                    } else {
                        // A null body still stamps the sync date, stores an empty list and
                        // rebuilds the drawer.
                        hideProgress();
                        appManager.setSyncDate(new Date());
                        parseMenus(null);
                        buildNavigationMenu();
                        setNavigationListener(navigationView);
                        setupDrawerToggle();
                        try{
                            Toast.makeText(getApplicationContext(), responseMenus.getEd(), Toast.LENGTH_LONG).show();
                        } catch (NullPointerException e){
                            Log.e("Exception: ",""+e.toString());
                        }

                    }
                }

                @Override
                public void failure(RetrofitError error) {

                    // Transport failures of any kind get the same empty-menu fallback, so the
                    // drawer is always rebuilt once the request ends.
                    hideProgress();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                    }
                    appManager.setSyncDate(new Date());
                    parseMenus(null);
                    buildNavigationMenu();
                    setNavigationListener(navigationView);
                    setupDrawerToggle();
                }
            });
        } catch (UnsupportedEncodingException ue) {
            // Failing to encode the body falls back to an empty menu before any request is sent.
            Log.e("Exception"," "+ue.getMessage());
            hideProgress();
            appManager.setSyncDate(new Date());
            parseMenus(null);
            buildNavigationMenu();
            setNavigationListener(navigationView);
            setupDrawerToggle();
        }
    }

    /*********************************************************/
    /** CHAT                                         ***/
    /******************************************************/
    private void openChat() {
        // Network is checked before session. Each refusal hides the spinner and dialog before
        // telling the user.
        if (!AppUtils.isNetworkAvailable(context) ) {
            hideLoading();
            AppUtils.showNoInternetToast(context);
        } else if (!appManager.getSessionManager().isLoggedIn()) {
            hideLoading();
             Snackbar.make(contentLayout, getString(R.string.login_required_for_chat), Snackbar.LENGTH_LONG).show();
        } else {

            // The chat payload has the same user, date and terminal fields as the menus request.
            // Here a failure stops the request and reports an unexpected error.
            JSONObject payload = new JSONObject();
            try {
                String d = DateUtils.formatNow();
                String u = email;

                payload.put("u",u);
                payload.put("d",d);
                payload.put("t", terminalId);

            } catch (Throwable t) {
                hideLoading();
                Snackbar.make(contentLayout, getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
                return;
            }

            AppUtils.addDeviceInfo(payload, context);
            // The signed request uses the "viewChatWeb" action and is posted to the chat endpoint.
            JSONObject chatWebRequest = AppUtils.buildSignedRequest("viewChatWeb",payload,terminalId,context);
            requestChatWeb(chatWebRequest);

        }
    }

    /**
     * Posts the signed chat request. The reply either opens ChatWeb with the returned URL or shows
     * the server's error text.
     */
    void requestChatWeb (JSONObject json) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20L, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20L, TimeUnit.SECONDS);

        try {
            TypedByteArray typedByteArray = new TypedByteArray("application/json", json.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_CHAT_CONTROLLER).setErrorHandler(new RetrofitErrorHandler(context)).setClient(new OkClient(okHttpClient)).build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createStartChatWebRequest(typedByteArray, new retrofit.Callback() {
                @Override
                public void success(Object o, Response response) {
                    handleChatResponse((StartChatWebResponse) o, response);
                }

                public void handleChatResponse(StartChatWebResponse responseStartChat, Response response) {
                    // The spinner is hidden first, so every reply path clears it.
                    hideLoading();
                    try {
                        // Only ec 0 with a non-null URL opens the chat. ec 0 without URL shows an
                        // unexpected-error snackbar.
                        if (responseStartChat.getEc() == 0) {
                            String showUrl = responseStartChat.getUrl();

                            if (showUrl != null) {
                                // Connectivity is checked again before launching, because it may
                                // have dropped while the request was running.
                                if (AppUtils.isNetworkAvailable(context)) {
                                    Intent chat = new Intent(context, ChatWeb.class);
                                    Bundle b = new Bundle();
                                    b.putString("url", responseStartChat.getUrl());
                                    chat.putExtras(b);
                                    context.startActivity(chat);
                                } else {
                                    AppUtils.showNoInternetToast(context);
                                }
                            } else {
                                Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            // A non-zero code shows the server's ed text, or a generic
                            // unknown-error message when ed is null.
                            if (responseStartChat.getEd() == null) {
                                String requestFailure = context.getString(R.string.error_unknown);
                                Snackbar.make(contentLayout, requestFailure, Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(contentLayout, responseStartChat.getEd(), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException e) {
                        // A null response body raises the NullPointerException caught here, and it
                        // is reported as an unknown error.
                        if (responseStartChat == null || responseStartChat.getEd() == null) {
                            String requestFailure = context.getString(R.string.error_unknown);
                            Snackbar.make(contentLayout, requestFailure, Snackbar.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Failures show Retrofit's own error message, whatever the failure kind.
                    hideLoading();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (UnsupportedEncodingException ue) {
            Log.e("Exception"," "+ue.getMessage());
            hideLoading();
            Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Clears both loading indicators used by chat and navigation. Dismissing the dialog may throw,
     * for example after the window is gone, and that is swallowed.
     */
    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable t) { }
    }

    /**
     * Dismisses only the menus dialog. It is used by the menus callbacks, which never show the
     * inline spinner.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     *
     * Open the activity for searching discounts and offers, closing this one
     */
    private void openSearchOffers() {
        Intent intent = new Intent(context, SearchOffersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // finish() removes this activity, so the search screen replaces it instead of stacking on
        // top of it.
        finish();
    }

    /**
     * Parse the decrypted menus JSON, store them and rebuild the drawer; null or invalid JSON stores an empty list
     * @param menus Decrypted menus JSON array
     */
    private void parseMenus(String menus) {
        // Callers passing null must rebuild the drawer themselves. This branch only stores an
        // empty list and leaves the sync date alone.
        try {
            if (menus != null) {

                JSONArray jsApplications = new JSONArray(menus);
                if (jsApplications != null) {
                    ArrayList<AdminURL> newAdminURL = new ArrayList<AdminURL>();
                    int count = jsApplications.length();
                    for (int i = 0; i < count; i++) {
                        // Each array element must be a JSON object; anything else throws
                        // JSONException and takes the catch path.
                        JSONObject jsObject = jsApplications.getJSONObject(i);

                        // Missing keys become empty strings, so an entry without "url" has an
                        // empty URL and no remote icon.
                        String menu = "";
                        if (jsObject.has("menu")) {
                            menu = jsObject.getString("menu");
                        }

                        String menu_en = "";
                        if (jsObject.has("menu_en")) {
                            menu_en = jsObject.getString("menu_en");
                        }

                        String detail = "";
                        if (jsObject.has("detail")) {
                            detail = jsObject.getString("detail");
                        }

                        String detail_en = "";
                        if (jsObject.has("detail_en")) {
                            detail_en = jsObject.getString("detail_en");
                        }

                        String url = "";
                        if (jsObject.has("url")) {
                            url = jsObject.getString("url");
                        }

                        String img = "";
                        if (jsObject.has("img")) {
                            img = jsObject.getString("img");
                        }

                        // Only these six text fields are read from the JSON. Other AdminURL values
                        // come from its own constructor.
                        AdminURL adminUrl = new AdminURL(menu, menu_en, detail, detail_en, url, img);

                        newAdminURL.add(adminUrl);
                    }

                    // The new list replaces the stored one before the drawer is rebuilt, because
                    // buildNavigationMenu reads it from appManager.
                    appManager.loadAdminUrls(newAdminURL, context);
                    appManager.setSyncDate(new Date());
                    buildNavigationMenu();
                    setNavigationListener(navigationView);
                    setupDrawerToggle();
                }

            } else {

                // A null argument stores an empty list. The caller stamps the sync date and
                // rebuilds the drawer itself.
                appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
            }
        } catch (JSONException e) {
            Log.e("Exception"," "+e.getMessage());
            // Invalid JSON also stores an empty list and rebuilds the drawer. Unlike the valid
            // path, it does not update the sync date.
            appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
            buildNavigationMenu();
            setNavigationListener(navigationView);
            setupDrawerToggle();
        }
    }


    public void listeningRadio(View view) {

        // Without the microphone permission the tap only starts a permission request with code
        // 102; listening does not start by itself after approval.
        if (EasyPermissions.hasPermissions(this, permissions)) {
            AppUtils.logMessage((String) null, " -hasPermissions-");
            // A running service means radio or TV is active. It is stopped first, and the radio
            // button is reset to idle.
            if (appManager.isServiceRunning(ListeningService.class)) {
                stopService(new Intent(context, ListeningService.class));
                radioListening = false;
                radioText.setText(R.string.click_radio);
                radioButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.escucha1));

                // If TV was the active source, the tap switches: the service is restarted for
                // radio and TV returns to idle. If radio was active, it simply stays stopped.
                if (tvListening) {
                    Intent listeningIntent = new Intent(context, ListeningService.class);
                    // The "medio" extra tells the service which source to listen for: 0 from the
                    // radio button, 1 from the TV button.
                    listeningIntent.putExtra("medio", 0);
                    startService(listeningIntent);
                    radioText.setText(R.string.escuchando);
                    GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(radioButton);

                    Glide.with(context).load(R.drawable.escuchando).into(target);

                    tvOthersText.setText(R.string.click_tv_otros);
                    tvOthersButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.escucha1));

                    radioListening = true;
                    tvListening = false;
                }


            } else {

                // No service is running, so radio listening starts with the animated drawable, and
                // the TV button is shown idle.
                Intent listeningIntent = new Intent(context, ListeningService.class);
                listeningIntent.putExtra("medio", 0);
                startService(listeningIntent);
                radioText.setText(R.string.escuchando);
                GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(radioButton);

                Glide.with(context).load(R.drawable.escuchando).into(target);
                tvOthersText.setText(R.string.click_tv_otros);
                tvOthersButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.escucha1));

                radioListening = true;
            }

        } else {

            AppUtils.logMessage((String) null, " -requestPermissions-");
            // The rationale text is shown by EasyPermissions if the user has already denied once.
            // The result returns through onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this, "Permisos requeridos para continuar",
                    102, permissions);
        }

    }


    public void listeningTVOtros(View view) {

        if(EasyPermissions.hasPermissions(this, permissions)){
            AppUtils.logMessage((String) null, " -hasPermissions-");
            // Mirror of listeningRadio for TV: a running service is stopped and the TV button
            // reset.
            if (appManager.isServiceRunning(ListeningService.class)) {
                stopService(new Intent(context, ListeningService.class));
                tvListening = false;
                tvOthersText.setText(R.string.click_tv_otros);
                tvOthersButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.escucha1));

                // If radio was active, the service restarts with source 1 and the TV button shows
                // the animation. If TV was active, it stays stopped.
                if (radioListening) {
                    Intent listeningIntent = new Intent(context, ListeningService.class);
                    listeningIntent.putExtra("medio", 1);
                    startService(listeningIntent);
                    radioText.setText(R.string.click_radio);
                    radioButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.escucha1));
                    tvOthersText.setText(R.string.escuchando);
                    GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(tvOthersButton);
                    Glide.with(context).load(R.drawable.escuchando).into(target);

                    tvListening = true;
                    radioListening = false;
                }


            } else {
                // Starts TV listening from idle and shows the radio button as idle.
                Intent listeningIntent = new Intent(context, ListeningService.class);
                listeningIntent.putExtra("medio", 1);
                startService(listeningIntent);

                radioText.setText(R.string.click_radio);
                radioButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.escucha1));
                tvOthersText.setText(R.string.escuchando);

                GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(tvOthersButton);

                Glide.with(context).load(R.drawable.escuchando).into(target);

                tvListening = true;
            }
        } else {
            AppUtils.logMessage((String) null, " -requestPermissions-");
            // Request code 101 marks a request made from the TV button; the shown callbacks do not
            // tell the two codes apart.
            EasyPermissions.requestPermissions(this, "Permisos requeridos para continuar",
                    101, permissions);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is forwarded to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The user taps the listening button again once the microphone is allowed.
        AppUtils.logMessage((String) null, "- onPermissionsGranted -");
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial is only logged. The buttons simply ask again on the next tap.
        AppUtils.logMessage((String) null, "- onPermissionsDenied -");
    }
}
