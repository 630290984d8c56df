package com.pellavo.paythunderexpress;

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

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * This is the main screen, with a navigation drawer whose items come from a server menu list
 * cached in the application manager.
 */
public class GenieActivity extends BaseActivity2 {

    //menu
    ExpandableListView menuList;
    List<AdminURL> menuGroups;
    HashMap<AdminURL, List<AdminURL>> menuSubmenus;
    SubmenuAdapter menuAdapter;

    private RelativeLayout contentLayout;
    private Context context = null;
    private ApplicationManager appManager = null;
    private ProgressDialog progressDialog = null;

    private SharedPreferences preferences = null;
    private String email = null;
    private String terminalId = null;
    private Toolbar toolbar;

    private TextView headerUsername;
    private TextView headerEmail;
    private ImageView headerImage;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private String homeTitle;
    private ActionBarDrawerToggle drawerToggle;
    private ProgressBar loadingBar;

    // Índice del item de menú que se muestra por defecto la primera vez
    // cuando el usuario accede a la pantalla principal
    private final int initialSection = 1;

    // Indice del item de menu que tiene el foco actualmente
    private int currentSection = initialSection;

    // Indica si hay que ir a otra sección
    private boolean navigatePending = false;
    // Contiene los objectos 'Target', necesarios para que PICASSO funcione correctamente.
    final Set<Target> pendingIconTargets = new HashSet<Target>();
    // idioma del dispositivo
    private String language;

    /**
     * A value of -1 means no item. For childPosition it marks that a group header was clicked
     * rather than a submenu.
     */
    private int groupPosition = -1;
    private int childPosition = -1;

    private String avatarUrl = null;
    private String phone = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides this screen's content in the recent apps view.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_genie);
        context = this;
        // This cast requires the application class to be ApplicationManager.
        appManager = (ApplicationManager) this.getApplicationContext();
        // sólo permite orientación vertical
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // obtener instancia a las preferencias
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // obtener el email
        email = preferences.getString("email", "");
        // obtener el teminal id
        terminalId = preferences.getString("terminal_id", "");

        contentLayout = (RelativeLayout) findViewById(R.id.content);
        // An empty default means no avatar; updateHeader skips loading in that case.
        avatarUrl = preferences.getString("img", "");
        phone = preferences.getString("telefono", "");
        //obtener y setear idioma
        language = Locale.getDefault().getLanguage();
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        // recuperar el toolbar y setearlo como el custom action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();

        // This is cleared so that a drawer close before any selection does not start another
        // activity.
        navigatePending = false;

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Si el navigation view no es nulo, configurar el drawer y el menú de navegación
        if (navigationView != null) {

            // Menus are fetched again when the cache is older than 30 minutes or the application
            // manager asks for an update. In that branch the menu and drawer toggle are built
            // later, in the request callbacks, not here.
            if (isMenuRefreshNeeded(false) || appManager.isUpdateRequired()) {
                AppUtils.logMessage("######", "-SI- es necesario actualizar los menús...");
                requestMenus();
            } else {
                AppUtils.logMessage("######", "-NO- es necesario actualizar los menús...");
                // armar el menú de navegación
                buildDynamicMenu();
                // The drawer listener is registered only after the menu has been built. Until
                // then, closing the drawer does not run onDrawerSectionSelected, so no section
                // navigation happens.
                setupDrawerToggle();
            }
        }


        // obtener el título del item de home
        homeTitle = getResources().getString(R.string.home_item);
        // si es la primera vez
        if (savedInstanceState == null) {
            // seleccionar home
            selectSection(currentSection, homeTitle);
        }


        // The header views have to be bound before updateHeader, which writes into them.
        View v = navigationView.inflateHeaderView(R.layout.nav_header);
        headerEmail = (TextView) v.findViewById(R.id.header_email);
        headerUsername = (TextView) v.findViewById(R.id.header_username);
        headerImage = (ImageView) v.findViewById(R.id.circle_image);
        updateHeader();

        // One screen view hit is sent each time the activity is created.
        Tracker t = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        t.setScreenName(getTitle().toString());
        t.send(new HitBuilders.AppViewBuilder().build());
    }


    @Override
    protected void onResume() {
        super.onResume();
        loadingBar.setVisibility(View.GONE);
    }

    /* Oculta el pogress screen */
    private void dismissProgress() {
        // progressDialog stays null when no menu request was made, so it is checked before
        // dismissing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Devuelve verdadero si el parámetro es verdadero, si nunca se actualizaron los menús o si ya pasaron
     * 30 minutos desde la última actualización; sino devuelve falso
     */
    private boolean isMenuRefreshNeeded(boolean forced) {
        // Short-circuit order matters: the null check on getSyncDate must come before minutesSince,
        // so minutesSince is only called with a date. For example, a last update 25 minutes ago
        // gives false and one 30 or more minutes ago gives true.
        return forced || // requiere forzado
                appManager.getSyncDate() == null || // no se guardó la fecha de sincronización (nunca se actualizó)
                Long.valueOf(30L) <= DateUtils.minutesSince(appManager.getSyncDate()); // hay que actualizar los menús
    }

    /**
     * Setear el toolbar como el action bar y setear el ícono de navegación que abre el menú del navigation drawer.
     */
    private void setupToolbar() {
        toolbar.setTitle(R.string.menu_genie);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(toolbar);

    }

    /**
     * Actualiza los datos del header del navigation drawer
     */
    private void updateHeader() {
        // When logged out, the header text is cleared and any avatar already shown stays in place.
        if (appManager.getSessionManager().isLoggedIn()) {
            // cargar los datos de la sesión
            headerEmail.setText(email);
            headerUsername.setText(phone);
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                Glide.with(context)
                        .load(avatarUrl)
                        .centerCrop()
                        .placeholder(R.drawable.header)
                        .error(R.drawable.header)
                        .crossFade()
                        .into(headerImage);
            }

        } else {
            // vaciar los datos de la sesión
            headerEmail.setText("");
            headerUsername.setText("");
        }
    }


    /**
     * Crear el toggle button y añadirlo
     */
    private void setupDrawerToggle() {
        // The string resources are the accessibility descriptions for the open and closed states
        // of the drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            // Called when a drawer has settled in a completely closed state.
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Navigation runs only after the drawer has fully closed, so the next activity
                // starts once the closing animation has finished. Every close passes through here,
                // but nothing happens unless navigatePending is set.
                onDrawerSectionSelected();

            }

            // Called when a drawer has settled in a completely open state.
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Toma la acción del usuario cuando selecciona un ítem del navigation drawer
     */
    private void onDrawerSectionSelected() {
        // si tengo q ir a otra sección
        if (navigatePending) {
            navigatePending = false;
            // dependiendo de la sección seleccionada
            switch (currentSection) {
                // asignar el indice del item del menu con el case correspondiente
                case 0:
                    openSearchOffers();
                    break;

                // Section 1 is initialSection. selectSection and onMenuItemSelected never set
                // navigatePending for it, so this case is not reached through them.
                case 1:
                    Intent intent = new Intent(context, FriendsActivity.class);
                    context.startActivity(intent);
                    break;

                // Each guarded section checks the network first and then the session, and shows
                // the loading bar only just before starting the activity.
                case 2:
                    if (AppUtils.isNetworkAvailable(context)) {
                        if (appManager.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            intent = new Intent(context, PagarActivityNEW.class);
                            context.startActivity(intent);
                        } else {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_SHORT).show();
                    }
                    break;

                case 3:
                    if (AppUtils.isNetworkAvailable(context)) {
                        if (appManager.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            // si se debe omitir el onboarding de tarjetas
                            boolean skipOnBoarding = preferences.getBoolean("skip_onboarding_cards", true);
                            if (skipOnBoarding) {
                                intent = new Intent(context, ListaTarjetasActivityFINAL.class);
                                context.startActivity(intent);
                            } else {
                                intent = new Intent(context, OnBoardingTarjetasActivity.class);
                                context.startActivity(intent);
                            }
                        } else {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_SHORT).show();
                    }

                    break;
                // This section opens without any network or login check.
                case 4:
                    loadingBar.setVisibility(View.VISIBLE);
                    intent = new Intent(context, ListProductPTActivityNEW.class);
                    context.startActivity(intent);
                    break;

                case 5:
                    if (AppUtils.isNetworkAvailable(context)) {
                        if (appManager.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            intent = new Intent(context, MisCuponesActivity.class);
                            context.startActivity(intent);
                        } else {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_SHORT).show();
                    }
                    break;

                case 6:
                    if (AppUtils.isNetworkAvailable(context)) {
                        if (appManager.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            intent = new Intent(context, MyOperationsActivity.class);
                            context.startActivity(intent);
                        } else {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_SHORT).show();
                        }

                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_SHORT).show();
                    }

                    break;
                case 7:
                    if (AppUtils.isNetworkAvailable(context)) {
                        loadingBar.setVisibility(View.VISIBLE);
                        openChat();
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_SHORT).show();
                    }

                    break;
                case 8:
                    if (AppUtils.isNetworkAvailable(context)) {
                        loadingBar.setVisibility(View.VISIBLE);
                        intent = new Intent(context, VerComerciosActivityNEW.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_SHORT).show();
                    }

                    break;
                case 9:
                    if (AppUtils.isNetworkAvailable(context)) {
                        if (appManager.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            intent = new Intent(context, IWantActivity.class);
                            context.startActivity(intent);
                        } else {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_SHORT).show();
                    }
                    break;

                case 10:
                    loadingBar.setVisibility(View.VISIBLE);
                    startActivity(new Intent(context, SettingsActivity.class));
                    break;

                case 11:
                    loadingBar.setVisibility(View.VISIBLE);
                    intent = new Intent(context, FavoritoActivity.class);
                    context.startActivity(intent);
                    break;

                // There is no case 12, so index 12 falls through to the default case.
                case 13:
                    loadingBar.setVisibility(View.VISIBLE);
                    intent = new Intent(context, MyKeysActivity.class);
                    context.startActivity(intent);
                    break;

                default:

                    break;
            }
        }
    }

    /**
     * Selecciona el ítem de menú seleccionado de acuerdo el id del item pasado como parámetro
     *
     * @param itemId : el id del item para seleccionarlo
     */
    private void selectSection(int itemId, String selectedTitle) {
        // cerrar el cajón
        drawerLayout.closeDrawers();
        // setear el título de acuerdo al título del item de menú
        setTitle(selectedTitle);
        // When this method is called from onCreate with initialSection, it only sets the title and
        // the section, without a pending navigation.
        this.currentSection = itemId;
        // si tengo q ir a otra sección
        if (itemId != initialSection) navigatePending = true;
    }

    /**
     * abre el activity de ofertas
     */
    private void openSearchOffers() {
        // The offers screen replaces this one, because this activity finishes right after starting
        // it.
        Intent i = new Intent(context, SearchOffersActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        finish();
    }

    /*
      Cambia la fuente de los elementos del menu y de sus submenus
      @param navigationView La vista de navegación cuyo menú se modificará
     */
    private void applyMenuFonts(NavigationView navigationView) {

        // Submenu items are styled first, then their parent item.
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            MenuItem menuItem = navigationView.getMenu().getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyItemFont(subMenuItem);
                }
            }
            applyItemFont(menuItem);
        }

    }

    /*
        Cambia la fuente de un elemento del menu
        Recibe los elementos del menu de forma individual
        @param item El elemento de menu al cuál se le cambiará la fuente
    */
    private void applyItemFont(MenuItem item) {
        // The typeface is read from assets again for every menu item.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf" );
        SpannableString mNewTitle = new SpannableString(item.getTitle());
        // The span covers the whole title. Inclusive bounds also apply the font to text later
        // inserted at either end.
        mNewTitle.setSpan(new CustomTypefaceSpan("" , tf), 0 , mNewTitle.length(),  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(mNewTitle);
    }

    /**
     * Construir el menú dinámico programáticamente: añadir los ítems con su ícono (url), armar el listado
     * expandible y configurar los listeners que escuchan por la selección de los items.
     */
    private void buildDynamicMenu() {
        // obtener los elementos del menú

        ArrayList<AdminURL> adminURLS = appManager.getAdminUrls();
        // When there are no cached cards, no items, list, listeners or fonts are set up.
        if (adminURLS != null) {
            Menu menu = navigationView.getMenu();
            String title;
            String imgURL;
            MenuItem menuItem;

            for (int i = 0; i < adminURLS.size(); i++) {
                title = adminURLS.get(i).getMenu();
                imgURL = adminURLS.get(i).getImg();

                // Locale.getDefault().getLanguage() gives a code such as "es". It is compared
                // ignoring case, and every other language uses the English title.
                if (!language.equalsIgnoreCase("ES")) {
                    title = adminURLS.get(i).getMenu_en();
                }
                // agregar el ítem del menú con el id actual.
                menuItem = menu.add(R.id.menuHome, i, i, title);
                Drawable errorDrawable = null;
                // getDrawable(int) exists only from API 21. Below that errorDrawable stays null,
                // so an item without an image gets no icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    errorDrawable = getDrawable(R.drawable.ic_settings);
                }
                // An icon URL is loaded asynchronously. Only a null URL gets the fallback icon,
                // and a failed download leaves the item without an icon.
                if (imgURL != null && !imgURL.isEmpty()) {
                    loadMenuIcon(menuItem, imgURL);
                }

                if (imgURL == null) {
                    menuItem.setIcon(errorDrawable);
                }

            }

            menuList = (ExpandableListView) findViewById(R.id.navigationmenu);
            fillMenuData();
            menuAdapter = new SubmenuAdapter(this, menuGroups, menuSubmenus, menuList, 1, -1);
            menuList.setAdapter(menuAdapter);


            menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupIndex, int childIndex, long id) {
                    AppUtils.logMessage("####", "submenu item clicked. i: " + groupIndex + ", i1: " + childIndex + ", l: " + id);
                    AdminURL selectedAdminUrl = (AdminURL) menuAdapter.getChild(groupIndex, childIndex);
                    AppUtils.logMessage("#### URL-SUB-MENU", selectedAdminUrl.getUrl());
                    onMenuItemSelected(selectedAdminUrl, groupIndex, childIndex);
                    // Returning false leaves the default child click handling to the list.
                    return false;
                }
            });


            menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupIndex, long id) {
                    AppUtils.logMessage("####", "heading clicked. " + groupIndex + ", l: " + id);
                    AdminURL selectedAdminUrl = (AdminURL) menuAdapter.getGroup(groupIndex);
                    AppUtils.logMessage("#### URL-MENU", selectedAdminUrl.getUrl());
                    onMenuItemSelected(selectedAdminUrl, groupIndex, -1);
                    // Returning false lets ExpandableListView expand or collapse the group itself.
                    // That is why onMenuItemSelected takes no action for a group that has
                    // children.
                    return false;
                }
            });

            applyMenuFonts(navigationView);
        }
    }

    /**
     * Toma la acción del usuario cuando selecciona un ítem del navigation drawer
     */
    private void onMenuItemSelected(AdminURL selectedNavItem, int groupPosition, int childPosition) {
        // The positions are stored in fields so that the web view receives the indices of the last
        // click.
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;


        //si es menú padre childPosition es -1: si tiene hijos no se toma acción y se deja que el adapter se encargue, sino, se toma acción.
        if (this.childPosition == -1) {
            // A group with children is left for the list to expand. Only a leaf group opens its
            // URL or jumps to its go_to section.
            if (menuAdapter.getChildrenCount(groupPosition) <= 0) {
                if (selectedNavItem.getUrl() != null && !selectedNavItem.getUrl().isEmpty()) {
                    Intent intent = new Intent(context, PellaVoWebViewActivity.class);
                    Bundle extras = new Bundle();
                    AppUtils.logMessage("###MENU. IR A URL", language);
                    if (language.equalsIgnoreCase("ES")) {
                        extras.putString("title", selectedNavItem.getMenu());
                    } else {
                        extras.putString("title", selectedNavItem.getMenu_en());
                    }
                    if (language.equalsIgnoreCase("ES")) {
                        extras.putString("details", selectedNavItem.getDetail());
                    } else {
                        extras.putString("details", selectedNavItem.getDetail_en());
                    }
                    extras.putString("url", selectedNavItem.getUrl());
                    extras.putInt("position", groupPosition);
                    AppUtils.logMessage("+++ GROUP_POSITION", " " + this.groupPosition);
                    AppUtils.logMessage("+++ CHILD_POSITION", " " + this.childPosition);
                    extras.putInt("group.position", this.groupPosition);
                    extras.putInt("child.position", this.childPosition);
                    extras.putBoolean("all_in_webview", true);
                    intent.putExtras(extras);
                    context.startActivity(intent);
                } else {
                    // go_to is used as the section index of the switch in onDrawerSectionSelected.
                    // Unknown values, including 12, reach the default case and do nothing.
                    currentSection = selectedNavItem.getGo_to();
                    if (currentSection != initialSection) navigatePending = true;
                    AppUtils.logMessage("###MENU CLICK IR A: ", "" + currentSection);
                    // This is called directly, not from a drawer close, so the go_to section opens
                    // at once while the drawer may still be open.
                    onDrawerSectionSelected();
                }
            }
        } else {
            //es submenu
            if (selectedNavItem.getUrl() != null && !selectedNavItem.getUrl().isEmpty()) {
                Intent intent = new Intent(context, PellaVoWebViewActivity.class);
                Bundle extras = new Bundle();
                AppUtils.logMessage("###MENU. IR A URL", language);
                if (language.equalsIgnoreCase("ES")) {
                    extras.putString("title", selectedNavItem.getMenu());
                } else {
                    extras.putString("title", selectedNavItem.getMenu_en());
                }
                if (language.equalsIgnoreCase("ES")) {
                    extras.putString("details", selectedNavItem.getDetail());
                } else {
                    extras.putString("details", selectedNavItem.getDetail_en());
                }
                extras.putString("url", selectedNavItem.getUrl());
                // Unlike the group branch, "position" here carries currentSection and not the
                // group index. The actual indices travel in "group.position" and "child.position".
                extras.putInt("position", currentSection);
                AppUtils.logMessage("+++ GROUP_POSITION", " " + this.groupPosition);
                AppUtils.logMessage("+++ CHILD_POSITION", " " + this.childPosition);
                extras.putInt("group.position", this.groupPosition);
                extras.putInt("child.position", this.childPosition);
                extras.putBoolean("all_in_webview", true);
                intent.putExtras(extras);
                context.startActivity(intent);
            }
        }
    }

    /*
        Llenar los datos del menú
    */
    private void fillMenuData() {
        // The list and map are rebuilt on each call, so building the menu again does not duplicate
        // groups. The group order follows getGenericCards.
        menuGroups = new ArrayList<AdminURL>();
        menuSubmenus = new HashMap<AdminURL, List<AdminURL>>();
        // This is only reached from buildDynamicMenu after its null check, so getGenericCards is
        // not null here.
        for (AdminURL adminUrl : appManager.getAdminUrls()) {
            // Insertar en el listado de padres
            menuGroups.add(adminUrl);
            // Insertar los submenus
            menuSubmenus.put(adminUrl, adminUrl.getSubmenus());
        }
    }

    /*
        Cargar el ícono del menu
        @param item MenuItem
        @param iconUrl Url del icono a cargar en el menu
    */
    private void loadMenuIcon(final MenuItem item, final String iconUrl) {

        /**
         * Target es necesario para setear el ícono
         */
        final Target iconTarget;

        // crear una target para añadirlo al pool
        iconTarget = new Target() {

            // Picasso holds a Target only by a weak reference, so this anonymous Target would be
            // collected before the download ends without the strong reference kept in
            // pendingIconTargets. Entries are never removed, so every icon target lives as long as
            // this activity.
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // es emitido cuando la imagen ha sido descargada
                // convertirlo en un drawable.
                BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
                // setear el ícono (drawable object)
                item.setIcon(icon);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable arg0) {
            }
        };

        // añadir la target al pool para que no se pierda mientras se carga la imagen
        pendingIconTargets.add(iconTarget);

        // cargar la imagen e invocar los callbacks.
        Picasso.with(this).load(iconUrl).into(iconTarget);
    }

    /**
     * A null input stores an empty menu list and builds nothing; the callers build the menu
     * afterwards. Any missing field defaults to an empty string. On a JSONException an empty list
     * is stored, and no sync date is set and no menu is built here.
     */
    private void parseMenus(String menusJson) {
        try {
            if (menusJson != null) {
                JSONArray menusArray = new JSONArray(menusJson);
                // si hay menus dinámicos options
                if (menusArray != null) {
                    ArrayList<AdminURL> menuList = new ArrayList<AdminURL>();

                    // Parsear menus
                    int length = menusArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject curMenuJSON = menusArray.getJSONObject(i);
                        String menu = "";
                        if (curMenuJSON.has("menu")) {
                            menu = curMenuJSON.getString("menu");
                        }
                        String menu_en = "";
                        if (curMenuJSON.has("menu_en")) {
                            menu_en = curMenuJSON.getString("menu_en");
                        }
                        String menuDetail = "";
                        if (curMenuJSON.has("detail")) {
                            menuDetail = curMenuJSON.getString("detail");
                        }
                        String menuDetail_en = "";
                        if (curMenuJSON.has("detail_en")) {
                            menuDetail_en = curMenuJSON.getString("detail_en");
                        }
                        String menuURL = "";
                        if (curMenuJSON.has("url")) {
                            menuURL = curMenuJSON.getString("url");
                        }
                        String menuIcon = "";
                        if (curMenuJSON.has("img")) {
                            menuIcon = curMenuJSON.getString("img");
                        }
                        // Parsear submenus
                        ArrayList<AdminURL> subMenuList = new ArrayList<AdminURL>();
                        // Only one level of nesting is read. Submenus are always created with an
                        // empty child list.
                        if (curMenuJSON.has("submenus")) {
                            subMenuList = parseSubmenus(curMenuJSON.getJSONArray("submenus"));
                        }
                        AdminURL curAdminUrl = new AdminURL(menu, menu_en, menuDetail, menuDetail_en, menuURL, menuIcon, subMenuList);
                        menuList.add(curAdminUrl);
                    }
                    appManager.loadAdminUrls(menuList, context);
                    // actualizar el tiempo de última actualización
                    appManager.setSyncDate(new Date());
                    // Armar el menú de navegación
                    buildDynamicMenu();
                    setupDrawerToggle();
                }
            } else { // No hay menus
                appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
            }
        } catch (JSONException e) {
            Log.e("Exception", " " + e.getMessage());
            // si no hay menús
            appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
            buildDynamicMenu();
            setupDrawerToggle();
        }
    }

    /**
     * A null or malformed array yields an empty list. If any element fails to parse, the items
     * already parsed are dropped.
     */
    private ArrayList<AdminURL> parseSubmenus(JSONArray submenusArray) {
        if (submenusArray != null) {
            try {
                ArrayList<AdminURL> submenuList = new ArrayList<AdminURL>();

                // Parsear submenus
                int length = submenusArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject curSubmenuJSON = submenusArray.getJSONObject(i);
                    String menu = "";
                    if (curSubmenuJSON.has("menu")) {
                        menu = curSubmenuJSON.getString("menu");
                    }
                    String menu_en = "";
                    if (curSubmenuJSON.has("menu_en")) {
                        menu_en = curSubmenuJSON.getString("menu_en");
                    }
                    String menuDetail = "";
                    if (curSubmenuJSON.has("detail")) {
                        menuDetail = curSubmenuJSON.getString("detail");
                    }
                    String menuDetail_en = "";
                    if (curSubmenuJSON.has("detail_en")) {
                        menuDetail_en = curSubmenuJSON.getString("detail_en");
                    }
                    String menuURL = "";
                    if (curSubmenuJSON.has("url")) {
                        menuURL = curSubmenuJSON.getString("url");
                    }
                    String menuIcon = "";
                    if (curSubmenuJSON.has("img")) {
                        menuIcon = curSubmenuJSON.getString("img");
                    }
                    AdminURL curAdminUrl = new AdminURL(menu, menu_en, menuDetail, menuDetail_en, menuURL, menuIcon, new ArrayList<AdminURL>());
                    submenuList.add(curAdminUrl);
                }
                return submenuList;
            } catch (JSONException e) {
                Log.e("Exception", " " + e.getMessage());
            }
        }
        return new ArrayList<AdminURL>();
    }

    /* ----- Métodos de bloqueo ----*/
    // Desbloquea la pantalla
    private void hideLoading() {
        // esconder el layout del loading
        loadingBar.setVisibility(View.GONE);
        // si el indicador de progreso está visible
        try {
            // Any exception from dismissing is ignored, so hideLoading never throws.
            if (progressDialog != null && progressDialog.isShowing()) {
                // cerrar el indicador de progreso
                progressDialog.dismiss();
            }
        } catch (Throwable t) {
        }
    }

    /*
        Armar la petición firmada y pedir los menús al servidor
    */
    private void requestMenus() {
        // despligue el progress dialog
        progressDialog = ProgressDialog.show(this, null, this.getResources().getString(R.string.loading));
        // armar el body de tipo json
        JSONObject json = new JSONObject();

        try {
            // If any put fails, the exception is ignored and the request still goes out with
            // whatever keys were set.
            json.put("u", email);
            json.put("t", terminalId);
            json.put("d", DateUtils.formatNow());
        } catch (Throwable e) {
        }

        // Device info must be added before buildSignedRequest so that those fields are part of the
        // json passed in for signing.
        AppUtils.addDeviceInfo(json, this);

        // Vamos a firmar los datos con HMAC
        JSONObject externalRequest = AppUtils.buildSignedRequest("menus.get", json, terminalId, this);

        AppUtils.logMessage("#### INTERNO", " " + json.toString());
        AppUtils.logMessage("#### EXTERNO", " " + externalRequest.toString());


        sendMenusRequest(externalRequest);
        // The request is asynchronous, so this logs the cached list as it was before the response
        // arrives.
        AppUtils.logMessage("#### MENUS RECIBIDOS", " " + appManager.getAdminUrls());

    }

    private void sendMenusRequest(final JSONObject externalRequest) {
        // el timeout será de 20 segundos
        OkHttpClient myClient = new OkHttpClient();
        // A new client is created for each request, with 20 second connect and read timeouts.
        myClient.setReadTimeout(20, TimeUnit.SECONDS);
        myClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {
            // UTF-8 is a charset every Java platform must support. The catch exists only because
            // getBytes declares a checked exception.
            TypedByteArray typedByteArray = new TypedByteArray("application/json", externalRequest.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(myClient)).build();
            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createGetMenusRequest(typedByteArray, new retrofit.Callback<MenusListResponse>() {
                @Override
                public void success(MenusListResponse pResponse, Response pResponse1) {
                    handleMenusResponse(pResponse, pResponse1);
                }

                public void handleMenusResponse(MenusListResponse mResponse, Response response) {
                    if (null != mResponse) {
                        dismissProgress();
                        // ec 0 means the menus came back encrypted. ec 1 and any other code fall
                        // back to parseMenus(null), which stores an empty list before the menu is
                        // rebuilt. Other codes also show the server's ed text.
                        if (mResponse.getEc() == 0) {
                            String listasMenus = mResponse.getMenus();
                            String secreto = preferences.getString("sk", "");
                            // If decryption returns null, the else branch takes the same fallback
                            // as an error response.
                            String listaDecifrada = CryptoUtils.decrypt(secreto, listasMenus);
                            dismissProgress();
                            // On success parseMenus builds the menu and the drawer toggle itself,
                            // so this branch does not build them again.
                            if (null != listaDecifrada) {
                                AppUtils.logMessage("*** MENUS-DINAMICOS: ", listaDecifrada);
                                //Procesar Menu de Options
                                parseMenus(listaDecifrada);
                            } else {
                                // actualizar el tiempo de última actualización
                                appManager.setSyncDate(new Date());
                                // Armar el menú de navegación
                                parseMenus(null);
                                buildDynamicMenu();
                                setupDrawerToggle();
                            }
                        } else if (mResponse.getEc() == 1) {
                            dismissProgress();
                            // actualizar el tiempo de última actualización
                            appManager.setSyncDate(new Date());
                            // Armar el menú de navegación
                            parseMenus(null);
                            buildDynamicMenu();
                            setupDrawerToggle();
                        } else {
                            dismissProgress();
                            Toast.makeText(getApplicationContext(), mResponse.getEd(), Toast.LENGTH_LONG).show();
                            // actualizar el tiempo de última actualización
                            appManager.setSyncDate(new Date());
                            // Armar el menú de navegación
                            parseMenus(null);
                            buildDynamicMenu();
                            setupDrawerToggle();
                        }

                    } else {
                        dismissProgress();
                        // actualizar el tiempo de última actualización
                        appManager.setSyncDate(new Date());
                        // Armar el menú de navegación
                        parseMenus(null);
                        buildDynamicMenu();
                        setupDrawerToggle();

                        try {
                            Toast.makeText(getApplicationContext(), mResponse.getEd(), Toast.LENGTH_LONG).show();
                        } catch (NullPointerException e) {
                            Log.e("Exception: ", "" + e.toString());
                        }

                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // ocultar el indicador de progreso
                    dismissProgress();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                    }
                    // actualizar el tiempo de última actualización
                    appManager.setSyncDate(new Date());
                    // Armar el menú de navegación
                    parseMenus(null);
                    buildDynamicMenu();
                    setupDrawerToggle();
                }
            });
        } catch (UnsupportedEncodingException ex) {
            Log.e("Exception", " " + ex.getMessage());
            // ocultar el indicador de progreso
            dismissProgress();
            // actualizar el tiempo de última actualización
            appManager.setSyncDate(new Date());
            // Armar el menú de navegación
            parseMenus(null);
            buildDynamicMenu();
            setupDrawerToggle();
        }
    }

    /*
        Abrir ventana de chat
    */
    private void openChat() {
        // si no hay red
        if (!AppUtils.isNetworkAvailable(context)) {
            // quitar el bloqueo
            hideLoading();
            // mostrar mensaje
            AppUtils.showNoInternetToast(context);
        } else if (!appManager.getSessionManager().isLoggedIn()) {
            // quitar el bloqueo
            hideLoading();

            // mostrar mensaje de login requerido
            Snackbar.make(contentLayout, context.getString(R.string.login_required_for_chat), Snackbar.LENGTH_SHORT).show();
        } else {
            // tomar el body de la petición
            JSONObject json = new JSONObject();
            try {
                String fecha = DateUtils.formatNow();
                json.put("u", email);
                json.put("d", fecha);
                json.put("t", terminalId);
            } catch (Throwable e) {
                // quitar el bloqueo
                hideLoading();
                // mostrar mensaje de error inesperado
                Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show();
                // Returning here stops the request from being sent when building the body fails.
                return;
            }
            AppUtils.addDeviceInfo(json, context);
            // tomar el externalRequest
            JSONObject externalRequest = AppUtils.buildSignedRequest("viewChatWeb", json, terminalId, context);
            // realizar la petición
            startChatRequest(externalRequest);
        }
    }

    /*
        Realizar petición para empezar el chat
        @param externalRequest body de la petición en formato json.
    */
    void startChatRequest(final JSONObject externalRequest) {
        // el timeout será de 20 segundos
        OkHttpClient myClient = new OkHttpClient();
        myClient.setReadTimeout(20, TimeUnit.SECONDS);
        myClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {
            TypedByteArray typedByteArray = new TypedByteArray("application/json", externalRequest.toString().getBytes("UTF-8"));

            // Crear el adaptador de retrofit y enviar la petición.
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CHAT_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(myClient)).build();
            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createStartChatWebRequest(typedByteArray, new retrofit.Callback<StartChatWebResponse>() {
                @Override
                public void success(StartChatWebResponse startChatWebResponse, Response response) {
                    handleChatResponse(startChatWebResponse, response);
                }

                // The loading state is cleared first, so it goes away whatever the outcome of the
                // response.
                public void handleChatResponse(StartChatWebResponse sResponse, Response response) {
                    // ocultar cualquier bloqueo actual
                    hideLoading();
                    try {
                        // si no hay error.
                        if (sResponse.getEc() == 0) {
                            // si tiene url
                            if (sResponse.getUrl() != null) {
                                // obtener instancia a la conectividad
                                boolean isConnected = AppUtils.isNetworkAvailable(context);
                                // si hay red
                                if (isConnected) {
                                    // empezar el activity de ChatWeb
                                    Intent intent = new Intent(context, ChatWeb.class);
                                    // ChatWeb receives the chat address in the "url" extra.
                                    Bundle extras = new Bundle();
                                    extras.putString("url", sResponse.getUrl());
                                    intent.putExtras(extras);
                                    context.startActivity(intent);
                                } else {
                                    // mostrar mensaje de que no hay conexión
                                    AppUtils.showNoInternetToast(context);
                                }
                            } else {
                                // mostrar mensaje de error
                                Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show();
                            }
                        } else {
                            // mostrar mensaje de error
                            if (sResponse.getEd() == null) {
                                Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_SHORT).show();
                            } else {
                                Snackbar.make(contentLayout, sResponse.getEd(), Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    } catch (NullPointerException e) {
                        if (sResponse == null || sResponse.getEd() == null){
                            Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // quitar el bloqueo
                    hideLoading();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (
                UnsupportedEncodingException ex) {
            // ocultar el indicador de progreso
            Log.e("Exception", " " + ex.getMessage());
            hideLoading();
            // mostrar mensaje de error
            Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show();
        }
    }

}
