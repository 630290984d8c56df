/*
 * Shows the user's card list and the side navigation drawer, and routes drawer and button choices
 * to other screens. onCreate reads session values from the "preferences" SharedPreferences, sets
 * up the NFC button, the toolbar and the drawer, and fetches the drawer menus from the server when
 * the cached sync is missing, at least 30 minutes old, or the application asks for an update. Each
 * onResume refreshes the cards, either from the application's cached list or through a signed
 * request whose encrypted reply is decrypted, parsed and stored back in ApplicationManager. A
 * drawer choice first sets currentMenuPosition and pendingNavigation, and handleSelectedMenu then
 * launches the target, either when the drawer finishes closing or directly from a menu entry that
 * has no URL. Retrofit callbacks share the fields cards, cardsDialog, progressDialog and the menu
 * maps with the UI methods.
 */
package com.pellavo.paythunderexpress;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.paythunderexpress.adapter.CardListAdapter;
import com.pellavo.paythunderexpress.adapter.SubmenuAdapter;
import com.pellavo.paythunderexpress.design.CustomTypefaceSpan;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.exceptions.AppException;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.model.CardInfo;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.GenericCardModel;
import com.pellavo.paythunderexpress.model.responses.CardsListResponse;
import com.pellavo.paythunderexpress.model.responses.MenusListResponse;
import com.pellavo.paythunderexpress.model.responses.StartChatWebResponse;
import com.pellavo.paythunderexpress.helper.NavigationHelper;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.pellavo.paythunderexpress.util.nfc.MifareCardReader;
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

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;
import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Implements the Play services connection callbacks only to log them. Implements
 * DialogButtonListener so dialogs opened from here can report button presses back by a numeric
 * dialog type.
 */
public class ListaTarjetasActivityFINAL extends BaseActivity2 implements GoogleApiClient.ConnectionCallbacks, DialogButtonListener {

    /**
     * Holds this activity. It is used for intents, dialogs and toasts, so context.startActivity
     * and startActivity behave the same here.
     */
    private Context context;
    /**
     * Language code of the default locale, read once in onCreate. A case-insensitive "ES" selects
     * the Spanish menu titles and details, and any other value selects the English ones.
     */
    private String language;
    private ImageView cardImageView;
    public final String logTag2 = ListaTarjetasActivityFINAL.class.getName();
    private ListView cardsListView;
    private FloatingActionsMenu fabMenu;
    private RelativeLayout contentLayout;
    private SharedPreferences preferences;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Working copy of the cards. onResume replaces it with a clone of the application's list, and
     * the cards response replaces it with the parsed result, which can be null when parsing fails.
     */
    private ArrayList<GenericCardModel> cards;
    /**
     * Recreated on every updateCardsList call and bound to the application's list rather than to
     * the cards field.
     */
    private CardListAdapter cardsAdapter;


    /**
     * Only one watched view and listener pair is kept at a time, so a later
     * setOutsideTouchListener call replaces the earlier one.
     */
    private View touchView;
    private OutsideTouchListener outsideTouchListener;

    private ProgressBar loadingBar;

    /**
     * These positions match the case labels in handleSelectedMenu. Positions 6 to 13 are handled
     * there with literal numbers instead of named constants.
     */
    private final int tabHome = 0;
    private final int tabFriends = 1;
    private final int tabPayments = 2;
    private final int tabCards = 3;
    private final int tabProducts = 4;
    private final int tabCoupons = 5;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private String homeTitle;
    private FloatingActionButton nfcButton;

    /**
     * Menu-loading dialog created by requestMenus. dismissMenuDialog and hideLoading close it.
     */
    private ProgressDialog progressDialog = null;
    private ProgressDialog pendingDialog = null;
    private String terminalId = null;
    private String registrationId = null;
    private String phone = null;
    private String phoneCountryCode = null;
    private String email = null;
    private ImageView profileImageView;
    /**
     * Stored key from "sk". parseCards passes it through CryptoUtils.decodeKey before decrypting
     * cards, while the menus response is decrypted with the raw "sk" value.
     */
    private String secretKey = null;
    private int refreshCardsCount = 0;
    private ApplicationManager appManager = null;
    /**
     * Card-loading dialog created by requestCardsList. Each completion path of requestCards closes
     * it through dismissDialogSafely.
     */
    private ProgressDialog cardsDialog = null;
    private ActionBarDrawerToggle drawerToggle;
    private TextView headerEmail, headerUsername;
    /**
     * Equals tabCards, the position of this screen. Choosing it sets no pending navigation, and
     * handleSelectedMenu only resets the position back to it.
     */
    private final int defaultMenuPosition = 3;
    private int currentMenuPosition = defaultMenuPosition;
    ExpandableListView navigationMenuView;

    SubmenuAdapter menuAdapter;

    /**
     * Built by buildMenuMaps from the admin URLs: menuItems keeps their order for the drawer's
     * groups, and submenusByMenu maps each entry to its own child list.
     */
    List<AdminURL> menuItems;
    HashMap<AdminURL, List<AdminURL>> submenusByMenu;

    /**
     * Passed unchanged to SubmenuAdapter when the drawer list is built.
     */
    private int initialExpandMode = 2;

    private String profileImageUrl = null;
    private String username = null;

    /**
     * Set when a position other than 3 is chosen. onCreate and handleSelectedMenu clear it.
     */
    private boolean pendingNavigation = false;

    /**
     * Entries are only added, so every icon target stays reachable for as long as the activity is.
     */
    private final Set<Target> picassoTargets = new HashSet<Target>();
    /**
     * Position of the last clicked drawer group and child, -1 when none has been clicked. A child
     * value of -1 after a click means a group heading was clicked. The child value is also handed
     * to SubmenuAdapter when the menu is rebuilt.
     */
    private int currentGroupPosition = -1;
    private int currentChildPosition = -1;

    /**
     * Set in onPause, so the NFC-disabled toast in onResume appears only when the user comes back
     * from elsewhere, for example from the NFC settings opened by the onCreate dialog, and not on
     * the first resume that follows that dialog.
     */
    private boolean wasPaused = false;

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and hides its content in the recent-apps
        // preview, because card data is shown here.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        context = this;
        language = Locale.getDefault().getLanguage();
        setContentView(R.layout.activity_tarjetas);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The session values are read only here, not in onResume, so a change to them made
        // elsewhere reaches this screen only when a new instance is created.
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        terminalId = preferences.getString("terminal_id", "");
        registrationId = preferences.getString("registration_id", "");
        phone = preferences.getString("telefono", "");
        phoneCountryCode = preferences.getString("telefono.cc", "");
        email = preferences.getString("email", "");
        secretKey = preferences.getString("sk", "");
        profileImageUrl = preferences.getString("img", "");
        // The application object must be an ApplicationManager. It holds the shared card cache,
        // admin URLs, sync date, loading flag and session.
        appManager = ((ApplicationManager) getApplicationContext());
        cards = new ArrayList<>();
        nfcButton = (FloatingActionButton) findViewById(R.id.nfc_card);
        // Three outcomes: NFC unsupported hides the button, NFC supported and on shows it, and NFC
        // supported but off shows a dialog and leaves the button at its layout visibility.
        if (MifareCardReader.isNfcSupported(context)) {
            if (MifareCardReader.isNfcEnabled(context)) {
                nfcButton.setVisibility(View.VISIBLE);
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setIcon(android.R.drawable.ic_dialog_info).setTitle("Funcionalidades NFC")
                        .setCancelable(false)
                        .setMessage("Hay funcionalidades NFC, si quieres descubrirlas activa el NFC")
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // ACTION_NFC_SETTINGS is used from API 16 (JELLY_BEAN) up. Older
                                // devices get the general wireless settings screen instead.
                                final int sdk = Build.VERSION.SDK_INT;
                                if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
                                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                                    startActivity(intent);

                                } else {
                                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                    startActivity(intent);
                                }

                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog2 = dialog.create();
                // The window exists only after create(), so the background is set between create
                // and show.
                dialog2.getWindow().setBackgroundDrawableResource(R.drawable.background);
                dialog2.show();
            }
        } else {
            nfcButton.setVisibility(View.GONE);
        }
        fabMenu = (FloatingActionsMenu) findViewById(R.id.fab_menu);
        // Any touch outside the floating actions menu collapses it, through the check in
        // dispatchTouchEvent.
        setOutsideTouchListener(fabMenu, new OutsideTouchListener() {
            @Override
            public void onOutsideTouch(View v, MotionEvent e) {
                if (fabMenu.isExpanded()) {
                    fabMenu.collapse();
                }
            }
        });
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        // Resets the navigation state so a recreated activity starts on the cards position with
        // nothing pending.
        currentMenuPosition = defaultMenuPosition;
        pendingNavigation = false;
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            // Menus are fetched when the sync date is missing or at least 30 minutes old, or when
            // the application requires an update. In the fetch path, the selection listener and
            // the drawer toggle are installed only once the response callback arrives.
            if (needsMenuUpdate(false) || appManager.isUpdateRequired()) {
                AppUtils.logMessage("######", "-SI- es necesario actualizar los menús...");
                requestMenus();
            } else {
                AppUtils.logMessage("######", "-NO- es necesario actualizar los menús...");
                buildNavigationMenu();
                setupNavigationListener(navigationView);
                setupDrawerToggle();
            }
        }
        homeTitle = getResources().getString(R.string.home_item);
        // Only on a fresh start. With position 3 this just closes the drawers and sets the title,
        // and nothing is marked pending.
        if (savedInstanceState == null) {
            navigateTo(currentMenuPosition, homeTitle);
        }
        // The header is inflated here, on each onCreate, so that updateHeaderProfile can fill in
        // its views.
        View header = navigationView.inflateHeaderView(R.layout.nav_header);
        headerEmail = (TextView) header.findViewById(R.id.header_email);
        headerUsername = (TextView) header.findViewById(R.id.header_username);
        profileImageView = (ImageView) header.findViewById(R.id.circle_image);
        updateHeaderProfile();
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        cardImageView = (ImageView) findViewById(R.id.iv_card);
        // Sends a screen-view hit named after the activity title to the app tracker.
        Tracker mTracker = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        mTracker.setScreenName(getTitle().toString());
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    protected void onResume() {
        super.onResume();
        // NFC state is checked again because the user may have switched it in settings while the
        // activity was paused.
        if (MifareCardReader.isNfcSupported(context)) {
            if (MifareCardReader.isNfcEnabled(context)) {
                nfcButton.setVisibility(View.VISIBLE);
            } else {
                // wasPaused is reset only in this branch. While NFC stays enabled it remains true,
                // so turning NFC off later shows the toast on the next resume.
                if (wasPaused) {
                    Toast.makeText(context, "Hay funcionalidades NFC, si quieres descubrirlas activa el NFC", Toast.LENGTH_LONG).show();
                    nfcButton.setVisibility(View.GONE);
                    wasPaused = false;
                }
            }
        } else {
            nfcButton.setVisibility(View.GONE);
        }
        if (fabMenu.isExpanded()) {
            fabMenu.collapse();
        }
        // Uses the application's cache when it is present and no load is running. An empty cache
        // triggers a reload unless the last response recorded zero cards. Example: cache empty and
        // "num_cards_received" equal to 0 leads to updateCardsList and the no-cards snackbar.
        // Cache empty and the key absent (default -1) leads to loadCards.
        if (!appManager.isLoading() && appManager.getGenericCards() != null) {
            // ArrayList.clone is a shallow copy, so adding or removing items here leaves the
            // application's list unchanged, while the card objects themselves are shared.
            cards = (ArrayList<GenericCardModel>) appManager.getGenericCards().clone();
            if (cards.size() == 0 && preferences.getInt("num_cards_received", -1) != 0) {
                loadCards();
            } else {
                updateCardsList();
            }
        } else {
            loadCards();
        }
        // Clears the spinner that handleSelectedMenu shows before launching another screen, so it
        // is gone when the user comes back.
        loadingBar.setVisibility(View.GONE);
        // Re-ticks the cards item when returning from a screen opened through the drawer.
        checkDefaultMenuItem(navigationView);
    }

    protected void onPause() {
        super.onPause();
        wasPaused = true;
    }


    /**
     * Back does not close to the previous activity. It opens the offers search screen and finishes
     * this one.
     */
    @Override
    public void onBackPressed() {
        openSearchOffers();
    }

    //region (Methods.)

    private void hideLoading() {
        // Hides both the inline spinner and the menu-loading dialog. Any exception from dismissing
        // the dialog is swallowed so the caller can go on.
        loadingBar.setVisibility(View.GONE);
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Throwable t) {
        }
    }

    // Carga todas las tarjetas, solo las tiene que cargar, las que esta obteniendo en este instante.
    private boolean updateCardsList() {
        // Builds a new adapter on each call, over the application's list or an empty list when
        // that is null. It returns false only when the application list exists and is empty, which
        // also shows the empty-state image. A null list gives an empty adapter, returns true and
        // leaves the image as it was.
        cardsListView = (ListView) findViewById(R.id.list_tarjetas);
        if (appManager.getGenericCards() == null) {
            cardsAdapter = new CardListAdapter(this, new ArrayList<GenericCardModel>());
        } else {
            cardsAdapter = new CardListAdapter(this, appManager.getGenericCards());
        }
        cardsListView.setAdapter(cardsAdapter);
        boolean cardsReceived = true;
        if (appManager.getGenericCards() != null) {
            if (appManager.getGenericCards().size() == 0) {
                Snackbar.make(contentLayout, context.getString(R.string.no_cards_found), Snackbar.LENGTH_LONG).show();
                cardsReceived = false;
                cardImageView.setVisibility(View.VISIBLE);

            } else {
                cardImageView.setVisibility(View.GONE);
            }
        }
        return cardsReceived;
    }

    public void notifyCardsChanged() {
        // The adapter is null until updateCardsList has run once.
        if (cardsAdapter != null) {
            cardsAdapter.notifyDataSetChanged();
        }
    }

    // Carga el listado de todas las tarjetas
    public void loadCards() {
        // When offline it only shows a toast and keeps the current list. When online,
        // requestCardsList shows a blocking dialog until the reply arrives.
        boolean isConnected = AppUtils.isNetworkAvailable(this);
        if (isConnected) {
            requestCardsList();
        } else {
            String msg = getString(R.string.no_internet_to_get_cards_list);
            AppUtils.showToast(this, msg);
        }
    }

    /**
     * Dismisses the dialog only when its owning activity can still host it. This avoids touching a
     * window that is being torn down.
     */
    public void dismissDialogSafely(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            // A dialog's context is usually a theme wrapper around the activity, so getBaseContext
            // reaches the activity whose state is checked below.
            Context context = ((ContextWrapper) progressDialog.getContext()).getBaseContext();
            try {
                if (context instanceof Activity) {
                    // isDestroyed exists only from API 17, so older devices check only
                    // isFinishing.
                    if (android.os.Build.VERSION.SDK_INT >= 17) {
                        if (!((Activity)context).isFinishing() && !((Activity)context).isDestroyed()) {
                            progressDialog.dismiss();
                        }
                    } else {
                        if (!((Activity)context).isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                } else {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // A dialog whose window is already detached from the window manager throws
                // IllegalArgumentException on dismiss. The error is logged and ignored.
                Log.e("Close progress dialog", "");
            }
        }
    }

    // Intentionally empty; called once the cards list has been loaded with network available.
    public void onNetworkReady() {
    }

    /**
     * Reached from dialog type 4 in respButtonAccept. It passes the stored phone number and
     * country code to the PIN screen.
     */
    private void openMpinScreen() {
        boolean isConnected = AppUtils.isNetworkAvailable(context);
        if (isConnected) { // Existe conexion a internet
            Intent intent = new Intent(context, GenerateMpinActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("telefono", phone);
            bundle.putString("telefono.cc", phoneCountryCode);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } else {
            AppUtils.showNoInternetToast(context);
        }
    }


    // FAB AQUI FUNCIONALIDAD
    public void addCardNFC(View view) {
        // Takes a View so it can serve as a click handler. The intent carries the NFC
        // tech-discovered action and an empty extras bundle.
        boolean isConnected = AppUtils.isNetworkAvailable(this);
        if (isConnected) {
            Intent intent = new Intent(context, NuevaTarjetaLoyalty2Activity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            intent.setAction(NfcAdapter.ACTION_TECH_DISCOVERED);
            startActivity(intent);
        } else {
            AppUtils.showNoInternetToOperateToast(this);
        }
    }

    /**
     * Click handler for adding a regular card. It needs network, and otherwise shows the
     * no-internet toast.
     */
    public void addCard(View view) {
        boolean isConnected = AppUtils.isNetworkAvailable(this);
        if (isConnected) {
            Intent intent = new Intent(context, NuevaTarjeta.class);
            startActivity(intent);
        } else {
            AppUtils.showNoInternetToOperateToast(this);
        }
    }

    /**
     * Opens the shared card catalogue screen with "type" 2. addTransportCard opens the same screen
     * with 3.
     */
    public void addLoyaltyCard(View view) {
        boolean isConnected = AppUtils.isNetworkAvailable(this);
        if (isConnected) {
            Intent intent = new Intent(context, ListadoTarjetasFidelizacionActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("type", 2);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            AppUtils.showNoInternetToOperateToast(this);
        }
    }

    /**
     * Same catalogue screen as addLoyaltyCard, distinguished only by "type" 3.
     */
    public void addTransportCard(View view) {
        boolean isConnected = AppUtils.isNetworkAvailable(this);
        if (isConnected) {
            Intent intent = new Intent(context, ListadoTarjetasFidelizacionActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("type", 3);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            AppUtils.showNoInternetToOperateToast(this);
        }
    }

    /**
     * Used by the back button and by drawer position 0. finish() removes this screen, so back from
     * the search screen does not return here.
     */
    private void openSearchOffers() {
        Intent intent = new Intent(context, SearchOffersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
        finish();
    }

    /**
     * The action bar must be set before ActionBarDrawerToggle is built, because the toggle is
     * attached to this toolbar.
     */
    private void setupToolbar() {
        toolbar.setTitle(R.string.title_activity_gestion_tarjetas);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(toolbar);
    }

    private void updateHeaderProfile() {
        // When logged in, the header shows the stored email and, in the username view, the phone
        // number. Logged-out users get blank text.
        if (appManager.getSessionManager().isLoggedIn()) {
            headerEmail.setText(email);
            headerUsername.setText(phone);
            if (profileImageUrl != null && !profileImageUrl.isEmpty()) {
                // Glide loads the image as a bitmap and center-crops it, and setResource turns it
                // into a circular drawable. The header drawable is used both while loading and on
                // error. An empty URL skips the load and keeps the layout's image.
                Glide.with(context).load(profileImageUrl).asBitmap().centerCrop().placeholder(R.drawable.header).error(R.drawable.header).into(new com.bumptech.glide.request.target.BitmapImageViewTarget(profileImageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        drawable.setCircular(true);
                        profileImageView.setImageDrawable(drawable);
                    }
                });
            }
        } else {
            headerEmail.setText("");
            headerUsername.setText("");
        }
    }

    private void setupNavigationListener(final NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // The chosen index is the last item whose title equals the selected title.
                        // Example: titles A, B, A give index 2 whichever A was tapped. navigateTo
                        // only records the choice, and the launch happens when the drawer finishes
                        // closing.
                        menuItem.setChecked(true);
                        String title = menuItem.getTitle().toString();
                        int selectedIndex = -1;
                        for (int i = 0; i < navigationView.getMenu().size(); i++) {
                            MenuItem item = navigationView.getMenu().getItem(i);
                            if (item.getTitle().equals(title)) {
                                selectedIndex = i;
                            }
                        }
                        if (selectedIndex > -1) {
                            navigateTo(selectedIndex, title);
                        }
                        // Returning true marks the item as the displayed selection.
                        return true;
                    }
                });
    }

    private void setupDrawerToggle() {
        // handleSelectedMenu runs when the drawer has finished closing, so the next screen opens
        // after the close animation. Each call builds a new toggle and setDrawerListener replaces
        // the previous listener.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                handleSelectedMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
    }

    private void checkDefaultMenuItem(NavigationView navigationView) {
        // Ticks item 3 only when the menu already holds it.
        if (navigationView.getMenu().size() > defaultMenuPosition)
            navigationView.getMenu().getItem(defaultMenuPosition).setChecked(true);
    }


    private void navigateTo(int position, String title) {
        // Closing the drawer triggers onDrawerClosed only after its animation, by which time
        // pendingNavigation below is already set. If the drawer is already closed no callback
        // arrives, and nothing is launched from here.
        drawerLayout.closeDrawers();
        setTitle(title);
        currentMenuPosition = position;
        // Position 3 is this screen, so it leaves nothing pending.
        if (position != defaultMenuPosition) {
            pendingNavigation = true;
        }
    }
    //endregion

    //region (Networks.)
    private boolean needsMenuUpdate(boolean force) {
        // force short-circuits the date checks. Example: last sync 29 minutes ago gives false, and
        // 30 minutes or more gives true.
        boolean updateRequired = false;
        if (force) {
            updateRequired = true;
        } else if (appManager.getSyncDate() == null) {
            updateRequired = true;
        } else if (Long.valueOf(30) <= DateUtils.minutesSince(appManager.getSyncDate())) {
            updateRequired = true;
        }
        return updateRequired;
    }

    /**
     * Parses a JSON array of menu objects. Each key missing from an object becomes an empty string
     * in the AdminURL. A null body stores an empty list but neither sets the sync date nor
     * rebuilds the drawer, so the null callers do both themselves.
     */
    private void loadDynamicMenus(String body) {
        ArrayList<AdminURL> urls = null;
        JSONArray jsonArray = null;
        try {
            if (body != null) {
                jsonArray = new JSONArray(body);
                if (jsonArray != null) {
                    urls = new ArrayList<>();
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String menuES = "";
                        if (obj.has("menu")) {
                            menuES = obj.getString("menu");
                        }
                        String menuEN = "";
                        if (obj.has("menu_en")) {
                            menuEN = obj.getString("menu_en");
                        }
                        String detailES = "";
                        if (obj.has("detail")) {
                            detailES = obj.getString("detail");
                        }
                        String detailEN = "";
                        if (obj.has("detail_en")) {
                            detailEN = obj.getString("detail_en");
                        }
                        String url = "";
                        if (obj.has("url")) {
                            url = obj.getString("url");
                        }
                        String imgUrl = "";
                        if (obj.has("img")) {
                            imgUrl = obj.getString("img");
                        }
                        AdminURL _url = new AdminURL(menuES, menuEN, detailES, detailEN, url, imgUrl);
                        urls.add(_url);
                    }
                    // A successful parse stores the list, stamps the sync date, and rebuilds the
                    // drawer with its listener and toggle.
                    appManager.loadAdminUrls(urls, context);
                    appManager.setSyncDate(new Date());
                    buildNavigationMenu();
                    setupNavigationListener(navigationView);
                    setupDrawerToggle();
                }
            } else {
                appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
            }
        } catch (JSONException ex) {
            Log.e("Exception", " " + ex.getMessage());
            appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
            buildNavigationMenu();
            setupNavigationListener(navigationView);
            setupDrawerToggle();
        }
    }

    private void buildNavigationMenu() {
        // Adds one drawer item per admin URL with id and order equal to its index, so item
        // positions follow the admin URL order. A null list leaves the drawer untouched.
        ArrayList<AdminURL> urls = appManager.getAdminUrls();
        if (urls != null) {
            Menu leftMenu = navigationView.getMenu();
            for (int i = 0; i < urls.size(); i++) {
                final String titleES = urls.get(i).getMenu();
                String imgUrl = urls.get(i).getImg();
                // The "ES" comparison picks the Spanish title, and every other language gets
                // getMenu_en.
                MenuItem menuItem = leftMenu.add(R.id.menuHome, i, i, language.equalsIgnoreCase("ES") ? titleES : urls.get(i).getMenu_en());
                final MenuItem _mi = menuItem;
                Drawable d = null;
                // The fallback icon exists only on API 21 and up; below that d stays null. It is
                // applied only when imgUrl is null or empty, since otherwise the icon arrives later
                // from loadMenuIcon.
                if (Build.VERSION.SDK_INT >= 21) {
                    d = getDrawable(R.drawable.ic_settings);
                }
                if (imgUrl != null && !imgUrl.isEmpty()) {
                    loadMenuIcon(_mi, imgUrl);
                }
                if (imgUrl == null || imgUrl.isEmpty()) {
                    menuItem.setIcon(d);
                }
            }
            // The expandable list inside the drawer is a separate view from the NavigationView
            // menu. Its groups are the admin URLs and its children are their submenus.
            navigationMenuView = (ExpandableListView) findViewById(R.id.navigationmenu);
            buildMenuMaps();
            menuAdapter = new SubmenuAdapter(this, menuItems, submenusByMenu, navigationMenuView, initialExpandMode, currentChildPosition);
            navigationMenuView.setAdapter(menuAdapter);
            // A child click passes its group and child index. Returning false keeps the list's
            // default click handling.
            navigationMenuView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                    AppUtils.logMessage("####", "submenu item clicked. i: " + i + ", i1: " + i1 + ", l: " + l);
                    AdminURL _Url = (AdminURL) menuAdapter.getChild(i, i1);
                    AppUtils.logMessage("#### URL-SUB-MENU", _Url.getUrl());
                    handleMenuClick(_Url, i, i1);
                    return false;
                }
            });
            // A heading click passes -1 as the child index. Returning false lets the list expand
            // or collapse the group as usual.
            navigationMenuView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                    AppUtils.logMessage("####", "heading clicked. " + i + ", l: " + l);
                    AdminURL _Url = (AdminURL) menuAdapter.getGroup(i);
                    AppUtils.logMessage("#### URL-MENU", _Url.getUrl());
                    handleMenuClick(_Url, i, -1);
                    return false;
                }
            });
            // Applies the Roboto font to every NavigationView item and its submenu items.
            applySubmenuFonts(navigationView);
        }
    }

    /**
     * A heading acts only when it has no children, because headings with children just expand. A
     * URL opens the web view. An empty URL uses getGo_to as the target position and calls
     * handleSelectedMenu at once, without waiting for a drawer close. Example: go_to 5 sets
     * pendingNavigation and opens coupons, and go_to 3 does nothing.
     */
    private void handleMenuClick(AdminURL url, int i, int i1) {
        currentGroupPosition = i;
        currentChildPosition = i1;
        if (i1 == -1) {
            if (menuAdapter.getChildrenCount(i) <= 0) {
                if (url.getUrl() != null && !url.getUrl().isEmpty()) {
                    Intent intent = new Intent(context, PellaVoWebViewActivity.class);
                    Bundle bundle = new Bundle();
                    AppUtils.logMessage("###MENU. IR A URL", language);
                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("title", url.getMenu());
                    } else {
                        bundle.putString("title", url.getMenu_en());
                    }
                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("details", url.getDetail());
                    } else {
                        bundle.putString("details", url.getDetail_en());
                    }
                    bundle.putString("url", url.getUrl());
                    // A heading passes its group index as "position", while a child click passes
                    // currentMenuPosition instead.
                    bundle.putInt("position", i);
                    AppUtils.logMessage("+++ GROUP_POSITION", " " + currentGroupPosition);
                    AppUtils.logMessage("+++ CHILD_POSITION", " " + currentChildPosition);
                    bundle.putInt("group.position", currentGroupPosition);
                    bundle.putInt("child.position", currentChildPosition);
                    // Both click paths set all_in_webview to true, and the default case of
                    // handleSelectedMenu does not add it.
                    bundle.putBoolean("all_in_webview", true);
                    intent.putExtras(bundle);
                    context.startActivity(intent);

                } else {
                    currentMenuPosition = url.getGo_to();
                    if (currentMenuPosition != defaultMenuPosition) {
                        pendingNavigation = true;
                    }
                    AppUtils.logMessage("###MENU CLICK IR A: ", "" + currentMenuPosition);
                    handleSelectedMenu();
                }
            }
        } else {
            // A child with an empty URL does nothing.
            if (url.getUrl() != null && !url.getUrl().isEmpty()) {
                Intent intent = new Intent(context, PellaVoWebViewActivity.class);
                Bundle bundle = new Bundle();
                AppUtils.logMessage("###MENU. IR A URL", language);
                if (language.equalsIgnoreCase("ES")) {
                    bundle.putString("title", url.getMenu());
                } else {
                    bundle.putString("title", url.getMenu_en());
                }
                if (language.equalsIgnoreCase("ES")) {
                    bundle.putString("details", url.getDetail());
                } else {
                    bundle.putString("details", url.getDetail_en());
                }
                bundle.putString("url", url.getUrl());
                bundle.putInt("position", currentMenuPosition);
                AppUtils.logMessage("+++ GROUP_POSITION", " " + currentGroupPosition);
                AppUtils.logMessage("+++ CHILD_POSITION", " " + currentChildPosition);
                bundle.putInt("group.position", currentGroupPosition);
                bundle.putInt("child.position", currentChildPosition);
                bundle.putBoolean("all_in_webview", true);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Rebuilt from scratch on each call. AdminURL is the HashMap key, so two entries equal under
     * its equals and hashCode share one slot and the later one's submenus win.
     */
    private void buildMenuMaps() {
        menuItems = new ArrayList<>();
        submenusByMenu = new HashMap<>();
        for (AdminURL url : appManager.getAdminUrls()) {
            menuItems.add(url);
            submenusByMenu.put(url, url.getSubmenus());
        }
    }

    /**
     * Acts only while pendingNavigation is true, and clears that flag before acting. Positions 2,
     * 5, 6 and 9 need both network and login. Positions 7 and 8 need network only. Positions 1, 4,
     * 10, 11 and 13 open directly.
     */
    private void handleSelectedMenu() {
        if (pendingNavigation) {
            pendingNavigation = false;
            switch (currentMenuPosition) {
                case tabHome:
                    // Opens the search screen, which also finishes this activity.
                    openSearchOffers();
                    break;
                case tabFriends: {
                    Intent intent = new Intent(context, FriendsActivity.class);
                    context.startActivity(intent);
                    break;
                }
                case tabPayments: {
                    boolean isConnected = AppUtils.isNetworkAvailable(context);
                    if (isConnected) { // Existe conexion a internet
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
                }
                case tabCards: {
                    // This is the current screen, so only the position is reset.
                    currentMenuPosition = defaultMenuPosition;
                    break;
                }
                case tabProducts: {
                    // The spinner shown before each launch stays visible until onResume hides it
                    // on return.
                    loadingBar.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(context, ListProductPTActivityNEW.class);
                    context.startActivity(intent);
                    break;
                }
                case tabCoupons: {
                    boolean isConnected = AppUtils.isNetworkAvailable(context);
                    if (isConnected) {
                        if (appManager.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            Intent intent = new Intent(context, MisCuponesActivity.class);
                            context.startActivity(intent);
                        } else {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                }
                case 6: {
                    boolean isConnected = AppUtils.isNetworkAvailable(context);
                    if (isConnected) { // Existe conexion a internet
                        if (appManager.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            Intent intent = new Intent(context, MyOperationsActivity.class);
                            context.startActivity(intent);
                        } else {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                }
                case 7: {
                    boolean isConnected = AppUtils.isNetworkAvailable(context);
                    if (!isConnected) { // No existe conexion a internet
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    } else {
                        loadingBar.setVisibility(View.VISIBLE);
                        openChat();
                    }
                    break;
                }
                case 8: {
                    boolean isConnected = AppUtils.isNetworkAvailable(context);
                    if (isConnected) {
                        loadingBar.setVisibility(View.VISIBLE);
                        Intent intent = new Intent(context, VerComerciosActivityNEW.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                }
                case 9: {
                    boolean isConnected = AppUtils.isNetworkAvailable(context);
                    if (isConnected) {
                        if (appManager.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            Intent intent = new Intent(context, IWantActivity.class);
                            context.startActivity(intent);
                        } else {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                }
                case 10: {
                    loadingBar.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(context, SettingsActivity.class);
                    startActivity(intent);
                    break;
                }
                case 11: {
                    loadingBar.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(context, FavoritoActivity.class);
                    context.startActivity(intent);
                    break;
                }
                case 13: {
                    loadingBar.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(context, MyKeysActivity.class);
                    context.startActivity(intent);
                    break;
                }
                default: {
                    // Positions without their own case index the admin URLs with an offset of 7.
                    // Example: position 12 reads entry 5, and position 14 reads entry 7. This path
                    // puts no group or child positions in the bundle.
                    int position = currentMenuPosition - 7;
                    AdminURL url = appManager.getAdminUrls().get(position);
                    Intent intent = new Intent(context, PellaVoWebViewActivity.class);
                    Bundle bundle = new Bundle();
                    AppUtils.logMessage("###LANG", language);
                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("title", url.getMenu());
                    } else {
                        bundle.putString("title", url.getMenu_en());
                    }
                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("details", url.getDetail());
                    } else {
                        bundle.putString("details", url.getDetail_en());
                    }
                    bundle.putString("url", url.getUrl());
                    bundle.putInt("position", currentMenuPosition);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                    break;
                }
            }
        }
    }

    /**
     * Each top-level item gets the font after its submenu items. The span replaces the item's
     * title text with a styled copy.
     */
    private void applySubmenuFonts(NavigationView navigationView) {
        final Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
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

    private void applyMenuFont(MenuItem mi) {
        // Creates the typeface from assets for each item, and wraps the whole title in a
        // CustomTypefaceSpan with an empty family name.
        Typeface _t = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        SpannableString _s = new SpannableString(mi.getTitle());
        _s.setSpan(new CustomTypefaceSpan("", _t), 0, _s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(_s);
    }

    /**
     * Picasso delivers the bitmap on the main thread, where the item's icon is replaced. A failed
     * load leaves the item with no icon, because the fallback is set only for an empty URL.
     */
    private void loadMenuIcon(final MenuItem _item, String imageUrl) {
        Target _t = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                BitmapDrawable bm = new BitmapDrawable(getResources(), bitmap);
                _item.setIcon(bm);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Keep a strong reference so the target is not garbage collected before loading
        picassoTargets.add(_t);
        Picasso.with(this).load(imageUrl).into(_t);
    }

    private void dismissMenuDialog() {
        // Closes only the menu-loading dialog. The card dialog is handled by dismissDialogSafely.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    void requestCardsList() {
        // The arguments true and false make the dialog indeterminate and not cancelable, so the
        // user waits for the reply or the 20-second timeouts.
        cardsDialog = ProgressDialog.show(this, getString(R.string.cards), getString(R.string.loading_cards), true, false);
        JSONObject jsonObject = new JSONObject();
        try {
            // Payload: "u" the stored email and "d" the current time. Errors while building it are
            // ignored. Device info is then added and the whole object is wrapped and signed under
            // the operation "lt" with the terminal id.
            jsonObject.put("u", email);
            jsonObject.put("d", DateUtils.formatNow());
        } catch (Throwable e1) {
        }
        AppUtils.addDeviceInfo(jsonObject, context);
        JSONObject generatedJSON = AppUtils.buildSignedRequest("lt", jsonObject, terminalId, context);
        AppUtils.logMessage("####### INTERNO: ", jsonObject.toString());
        AppUtils.logMessage("####### EXTERNO: ", generatedJSON.toString());
        requestCards(generatedJSON);
    }

    void requestCards(JSONObject jsonObject) {
        // A new client with 20-second read and connect timeouts is created for each request.
        OkHttpClient okHttpClient = new OkHttpClient();// creation and configuration of the client
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        try {
            // The signed JSON is posted as UTF-8 bytes with an application/json type.
            TypedByteArray typedByteArray = new TypedByteArray("application/json", jsonObject.toString()
                    .getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();
            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            // Retrofit 1 runs this asynchronously and calls success or failure on the main thread.
            // The raw response object is cast to CardsListResponse.
            apiService.createLoadCardsListRequest(typedByteArray, new retrofit.Callback() {
                @Override
                public void success(Object o, Response response) {
                    handleCardsResponse((CardsListResponse) o, response);
                }

                public void handleCardsResponse(CardsListResponse cardsListResponse, Response response) {
                    dismissDialogSafely(cardsDialog);
                    // Only "OK" with error code 0 updates the cards. "OK" with any other code just
                    // closes the dialog, and any other result shows the server text through
                    // showToast.
                    if (cardsListResponse.getR().equals("OK")) {
                        if (cardsListResponse.getEc() == 0) {
                            String cardDetails = null;
                            if (cardsListResponse.getTarjetas() != null) {
                                cardDetails = cardsListResponse.getTarjetas();
                                // parseCards returns null if decryption or parsing fails before
                                // its list is made. The null is then stored in the application,
                                // and the card count is not saved.
                                cards = parseCards(cardDetails);
                            } else {
                                cards = new ArrayList<>();
                            }
                            appManager.setGenericCards(cards);
                            if (cards != null) {
                                prefsEditor = preferences.edit();
                                // Saving the count lets onResume tell a server that reported zero
                                // cards from a list that was never loaded.
                                prefsEditor.putInt("num_cards_received", cards.size());
                                prefsEditor.apply();
                            }
                            appManager.setEmail(cardsListResponse.getA());
                            // Clears the application's loading flag so the next onResume takes the
                            // cache instead of reloading.
                            appManager.setLoading(false);
                            boolean cardsReceived = updateCardsList();
                            if (cardsReceived) {
                                notifyCardsChanged();
                            }
                            boolean isConnected = AppUtils.isNetworkAvailable(ListaTarjetasActivityFINAL.this);
                            if (isConnected) {
                                onNetworkReady();
                            }
                            if (appManager.getEmail() != null) {
                                // Shown when the response supplies an email. Buttons in that
                                // dialog come back through respButtonAccept with this activity as
                                // listener.
                                NavigationHelper.showPendingDialogWithCallbacks(context, ListaTarjetasActivityFINAL.this, null);
                            }
                        }
                    } else {
                        showToast(cardsListResponse.getEd());
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Failures close the dialog and show the Retrofit error message as a snackbar.
                    dismissDialogSafely(cardsDialog);
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {

                        showToast("Error: \n" + error.getMessage());
                    }

                    showToast("Error: \n" + error.getMessage());
                }
            });
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 support is required of every Java platform, so this branch only closes the
            // dialog.
            Log.e("Exception", " " + ex.getMessage());
            dismissDialogSafely(cardsDialog);
        }
    }

    /**
     * Decrypts the payload with the decoded stored key and builds one GenericCardModel per JSON
     * object. The list exists before the loop, so a failure on a later card returns the cards
     * built so far. Example: card 3 lacking "alias" returns cards 1 and 2.
     */
    private ArrayList<GenericCardModel> parseCards(String cards) {
        ArrayList<GenericCardModel> cardsList = null;
        JSONArray jsonArray = null;
        try {
            String key = CryptoUtils.decodeKey(secretKey);
            String decryptedData = CryptoUtils.decrypt(key, cards);
            AppUtils.logMessage("#####TARJETAS", decryptedData);
            if (decryptedData != null) {
                jsonArray = new JSONArray(decryptedData);
                if (jsonArray != null) {
                    cardsList = new ArrayList<>();
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // Optional fields fall back to defaults: 0 for "mon", -1 for "type" and
                        // "subtype", empty strings for text, null for the card faces, and false
                        // for the flags.
                        int id = 0;
                        if (obj.has("mon")) {
                            id = obj.getInt("mon");
                        }
                        String monType = "";
                        if (obj.has("saldoMon")) {
                            monType = obj.getString("saldoMon");
                        }
                        String name = "";
                        if (obj.has("divisaMon")) {
                            name = obj.getString("divisaMon");
                        }
                        int type = -1;
                        if (obj.has("type")) {
                            type = obj.getInt("type");
                        }
                        int subype = -1;
                        if (obj.has("subtype")) {
                            subype = obj.getInt("subtype");
                        }
                        String panAux = "";
                        if (obj.has("pan")) {
                            panAux = obj.getString("pan");
                        }
                        CardInfo frontCardInfo = null;
                        if (obj.has("frontCard")) {
                            JSONObject objFrontCard = obj.getJSONObject("frontCard");
                            // Each card face object is converted to CardInfo with Gson through its
                            // JSON text.
                            frontCardInfo = new com.google.gson.Gson().fromJson(objFrontCard.toString(), CardInfo.class);
                        }
                        CardInfo backCardInfo = null;
                        if (obj.has("backCard")) {
                            JSONObject objBackCard = obj.getJSONObject("backCard");
                            backCardInfo = new com.google.gson.Gson().fromJson(objBackCard.toString(), CardInfo.class);
                        }
                        boolean allowDelete = false;
                        if (obj.has("allowDelete")) {
                            allowDelete = obj.getBoolean("allowDelete");
                        }
                        boolean isDefault = false;
                        if (obj.has("isDefault")) {
                            isDefault = obj.getBoolean("isDefault");
                        }
                        // "idTarjeta", "alias", "cadM" and "cadA" are required. getString throws
                        // JSONException when any is missing, which ends the parse.
                        GenericCardModel card =
                                new GenericCardModel(obj.getString("idTarjeta"), obj.getString("alias"),
                                        panAux, obj.getString("cadM"), obj.getString("cadA"), id,
                                        monType, name, type, subype, frontCardInfo, backCardInfo,
                                        allowDelete, isDefault);
                        cardsList.add(card);
                    }
                }
            }
        } catch (AppException ex) {
            Log.e("Exception", " " + ex.getMessage());
        } catch (JSONException ex) {
            Log.e("Exception", " " + ex.getMessage());
        } catch (Throwable ex) {
            Log.e("Exception", " " + ex.getMessage());
        }
        return cardsList;
    }

    private void openChat() {
        // Each early exit hides the spinner that handleSelectedMenu showed before calling here.
        boolean isConnected = AppUtils.isNetworkAvailable(context);
        if (!isConnected) { // No hay conexion a Internet
            hideLoading();
            AppUtils.showNoInternetToast(context);
        } else if (!appManager.getSessionManager().isLoggedIn()) {// Diferente de logged
            hideLoading();
            String msg = context.getString(R.string.login_required_for_chat);
            Snackbar.make(contentLayout, msg, Snackbar.LENGTH_LONG).show();
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                // Payload: email, current time and terminal id, signed under the operation
                // "viewChatWeb".
                String ts = DateUtils.formatNow();
                jsonObject.put("u", email);
                jsonObject.put("d", ts);
                jsonObject.put("t", terminalId);
            } catch (Throwable e1) {
                hideLoading();
                Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
                return;
            }
            AppUtils.addDeviceInfo(jsonObject, context);
            JSONObject generatedJSON = AppUtils.buildSignedRequest("viewChatWeb", jsonObject, terminalId, context);
            requestChatWeb(generatedJSON);
        }
    }

    void requestChatWeb(JSONObject jsonObject) {
        OkHttpClient okHttpClient = new OkHttpClient();// creation and configuration of the client
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        try {
            TypedByteArray typedByteArray = new TypedByteArray("application/json", jsonObject.toString()
                    .getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CHAT_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();
            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createStartChatWebRequest(typedByteArray, new retrofit.Callback() {
                @Override
                public void success(Object o, retrofit.client.Response response) {
                    handleChatResponse((StartChatWebResponse) o, response);
                }

                // Error code 0 with a URL opens the chat web screen if the device is still online.
                // Code 0 without a URL is an unexpected error. Any other code shows the server
                // text, or a generic message when that is null.
                public void handleChatResponse(StartChatWebResponse chatResponse, retrofit.client.Response response) {
                    hideLoading();
                    try {
                        if (chatResponse.getEc() == 0) {
                            if (chatResponse.getUrl() != null) {
                                boolean isConnected = AppUtils.isNetworkAvailable(context);
                                if (isConnected) { // Existe conexion a internet
                                    Intent intent = new Intent(context, ChatWeb.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("url", chatResponse.getUrl());
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                } else {
                                    AppUtils.showNoInternetToast(context);
                                }
                            } else {
                                Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            if (chatResponse.getEd() == null) {
                                Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(contentLayout, chatResponse.getEd(), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException ex) {
                        // Covers a null response object, which fails at the first getEc call.
                        if (chatResponse == null || chatResponse.getEd() == null) {
                            Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    hideLoading();
                    // Both failure kinds show the Retrofit message as a long toast.
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) { // No network, there was problem
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    } else { // Any other error such as handling errors
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (UnsupportedEncodingException e2) {
            Log.e("Exception", " " + e2.getMessage());
            hideLoading();
            Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
        }
    }

    private void requestMenus() {
        // The dialog covers the drawer until the menus callback dismisses it.
        progressDialog = ProgressDialog.show(context, null, getString(R.string.loading));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("u", email);
            jsonObject.put("t", terminalId);
            jsonObject.put("d", DateUtils.formatNow());
        } catch (Throwable err) {
        }
        AppUtils.addDeviceInfo(jsonObject, context);
        // Signed under the operation "menus.get" with email, terminal id and current time.
        JSONObject generatedJSON = AppUtils.buildSignedRequest("menus.get", jsonObject, terminalId, context);
        AppUtils.logMessage("#### INTERNO", " " + jsonObject.toString());
        AppUtils.logMessage("#### EXTERNO", " " + generatedJSON.toString());
        sendMenusRequest(generatedJSON);
        // The request is asynchronous, so this logs the admin URLs held before the response
        // arrives.
        AppUtils.logMessage("#### MENUS RECIBIDOS", " " + appManager.getAdminUrls());
    }

    private void sendMenusRequest(JSONObject request) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        try {
            TypedByteArray typedByteArray = new TypedByteArray("application/json", request.toString()
                    .getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();
            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createGetMenusRequest(typedByteArray, new retrofit.Callback() {
                @Override
                public void success(Object o, Response response) {
                    handleMenusResponse((MenusListResponse) o, response);
                }

                // Each outcome closes the dialog and leaves the drawer with its listener and
                // toggle installed. Fallback paths, including the failure callback, store an empty
                // menu and stamp the sync date, so needsMenuUpdate skips the next fetch for 30
                // minutes.
                public void handleMenusResponse(MenusListResponse menusListResponse, Response response) {
                    if (menusListResponse != null) {
                        if (menusListResponse.getEc() == 0) {
                            String menusTmp = menusListResponse.getMenus();
                            // The menus are decrypted with the raw stored key, with no decodeKey
                            // step as in parseCards.
                            String menus = CryptoUtils.decrypt(preferences.getString("sk", ""), menusTmp);
                            dismissMenuDialog();
                            if (menus != null) {
                                AppUtils.logMessage("*** MENUS-DINAMICOS: ", menus);
                                loadDynamicMenus(menus);
                            } else {
                                appManager.setSyncDate(new Date());
                                loadDynamicMenus(null);
                                buildNavigationMenu();
                                setupNavigationListener(navigationView);
                                setupDrawerToggle();
                            }
                        } else if (menusListResponse.getEc() == 1) {
                            dismissMenuDialog();
                            appManager.setSyncDate(new Date());
                            loadDynamicMenus(null);
                            buildNavigationMenu();
                            setupNavigationListener(navigationView);
                            setupDrawerToggle();
                        } else {
                            dismissMenuDialog();
                            Toast.makeText(getApplicationContext(), menusListResponse.getEd(), Toast.LENGTH_LONG).show();
                            appManager.setSyncDate(new Date());
                            loadDynamicMenus(null);
                            buildNavigationMenu();
                            setupNavigationListener(navigationView);
                            setupDrawerToggle();
                        }
                    } else {
                        dismissMenuDialog();
                        appManager.setSyncDate(new Date());
                        loadDynamicMenus(null);
                        buildNavigationMenu();
                        setupNavigationListener(navigationView);
                        setupDrawerToggle();
                        try {
                            Toast.makeText(getApplicationContext(), menusListResponse.getEd(), Toast.LENGTH_LONG).show();
                        } catch (NullPointerException ex) {
                            Log.e("Exception: ", "" + ex.toString());
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    dismissMenuDialog();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                    }
                    appManager.setSyncDate(new Date());
                    loadDynamicMenus(null);
                    buildNavigationMenu();
                    setupNavigationListener(navigationView);
                    setupDrawerToggle();
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            dismissMenuDialog();
            appManager.setSyncDate(new Date());
            loadDynamicMenus(null);
            buildNavigationMenu();
            setupNavigationListener(navigationView);
            setupDrawerToggle();
        }
    }
    //endregion


    //region (Alert dialog handler.)
    @Override
    public void respButtonAccept(int tipoDialogo) {
        // Type 1 opens card creation, type 4 opens the PIN screen and type 5 reloads the cards.
        // updateCardsList then rebinds at once with the cache as it is, before the reload reply
        // arrives. Other types are ignored.
        switch (tipoDialogo) {
            case 1:
                startActivity(new Intent(context, NuevaTarjeta.class));
                break;
            case 4:
                openMpinScreen();
                break;
            case 5:
                loadCards();
                updateCardsList();
                break;
            default:
                break;
        }
    }

    @Override
    public void respButtonCancel(int tipoDialog) {
        // Cancel presses are ignored for every dialog type.
        switch (tipoDialog) {
            default:
                break;
        }
    }

    @Override
    public void respOnCancelListener(int tipoDialog) {
        // Dismissing a dialog without a button is ignored for every type.
        switch (tipoDialog) {
            default:
                break;
        }
    }
    //endregion

    //region (EventBus interface.)
    @Subscribe
    public void onEvent(com.github.pwittchen.networkevents.library.event.ConnectivityChanged event) {
        // Shows the no-internet message when event.getConnectivityStatus() renders as "offline", in any case.
        if (event.getConnectivityStatus().toString().equalsIgnoreCase("offline")) {
            // Uses the snackbar form of showToast.
            this.showToast(getString(R.string.no_internet));
        }
    }
    //endregion

    //region (Toast message.)
    @Override
    protected void showToast(String message) {
        // Shows a snackbar on the content layout and writes a debug log, despite the method name.
        // A null message, such as a missing server error text, shows nothing.
        if (message != null) {
            Log.d(this.logTag2, message);
            Snackbar.make(contentLayout, message, Snackbar.LENGTH_LONG).show();
        }
    }
    //endregion

    // region (Interfaces.)
    public  interface OutsideTouchListener {
        /**
         * Callback for a touch that starts outside the view watched by dispatchTouchEvent.
         */
        public void onOutsideTouch(View v, MotionEvent e);
    }

    public void setOutsideTouchListener(View v, OutsideTouchListener listener) {
        touchView = v;
        outsideTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the start of a touch counts, and only while the watched view is visible. Its
        // on-screen rectangle is compared with the raw screen coordinates. Example: a menu at
        // (800,1500)-(1000,1800) touched at (100,200) gets collapsed.
        if (event.getAction() == MotionEvent.ACTION_DOWN &&
                outsideTouchListener != null &&
                touchView != null &&
                touchView.getVisibility() == View.VISIBLE) {
            Rect r = new Rect();
            touchView.getGlobalVisibleRect(r);
            if (!r.contains((int) event.getRawX(), (int) event.getRawY())) {
                outsideTouchListener.onOutsideTouch(touchView,event);
            }
        }
        // The event is still dispatched as usual, so the outside touch also reaches whatever view
        // lies under it.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Connection callbacks only log and do not change the screen.
        AppUtils.logMessage(null, "onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        AppUtils.logMessage(null, "onConnectionSuspended");
    }
    //endregion

}
