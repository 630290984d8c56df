/*
 * Hosts a chat web page in a WebView and surrounds it with a navigation drawer whose entries come
 * from the server's encrypted menu list. onCreate checks whether the cached menus are fresh or
 * must be requested, fills the drawer header and reads the page URL from the intent. A ptview URL
 * is handed to the system; any other URL is loaded into the WebView. After each page load a
 * background task reads the chat id from the page, publishes it in shared preferences under
 * current_chat_user and deletes that chat's stored messages. A drawer choice records menuPosition
 * and navigationPending, and navigateByPosition opens the matching screen, either when the drawer
 * closes or at once for server entries without a URL.
 */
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.pellavo.paythunderexpress.BBDD.DBOperations;
import com.pellavo.paythunderexpress.adapter.SubmenuAdapter;
import com.pellavo.paythunderexpress.design.CustomTypefaceSpan;
import com.pellavo.paythunderexpress.holder.StringBox;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.model.ChatMessage;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.responses.MenusListResponse;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.onBoarding.OnBoardingTarjetasActivity;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.realm.Realm;
import io.realm.RealmResults;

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

import web.html.HtmlFetcher;

/**
 * The activity registers itself on the application bus in onCreate and unregisters in onDestroy.
 * It expects an intent whose extras carry a url string, and optionally idChat and titulo.
 */
public class ChatWeb extends AppCompatActivity{


    //region PROPERTIES

    private final static String TAG = ChatWeb.class.getName();

    private WebView webView;
    private Context context;
    private ProgressDialog progressDialog = null;
    private String startUrl;
    private long chatId;

    private Toolbar toolbar;
    private TextView headerNameView;
    private TextView headerEmailView;
    private RelativeLayout contentLayout;
    private ProgressBar loadingBar;
    private ImageView headerImage;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Width of the WebView in pixels, captured once after the first layout pass. It stays 0 until
     * that pass has run.
     */
    private int webViewWidth = 0;
    private boolean hasPendingUpdate = false;
    private ApplicationManager app = null;
    private SharedPreferences preferences = null;
    private String phone = null;
    private String email = null;

    private String homeTitle;
    /**
     * Drawer index treated as home. Choosing it never sets navigationPending, and
     * navigateByPosition only re-stores it. Server menu entries reached through the default branch
     * of navigateByPosition are offset from this value.
     */
    final private int homePosition = 7;
    /**
     * Position of the last drawer choice. navigateByPosition switches on it, so a value with no
     * matching case is read as an index into the server menu list.
     */
    private int menuPosition = homePosition;
    private ActionBarDrawerToggle drawerToggle;
    private int defaultGroup = 5;
    /**
     * Marks that the recorded menuPosition still has to open a screen. navigateByPosition clears
     * it before acting, so one choice launches at most one screen even if the drawer closes again.
     */
    private boolean navigationPending = false;
    private String language;
    private String pageTitle = null;
    /**
     * Either the id read from the page's idchat meta tag or the marker viewing_chats_lists.
     * ChatIdLoader writes it from a background thread, and onResume publishes it to preferences.
     */
    private String currentChatId = null;
    /**
     * Set by the bus handler so that the next onPageFinished skips the chat-id lookup once.
     * onPageFinished then resets it to false.
     */
    public boolean chatUpdated = false;
    //endregion

    /////////menu dynamic vars
    private ProgressDialog menuProgressDialog = null;
    private String terminalId;
    private String avatarUrl = null;
    private String pendingId = null;
    /**
     * Holds strong references to Picasso targets. Picasso keeps only weak references to targets,
     * so a menu icon target with no other reference could be collected before its bitmap arrives.
     */
    private final Set<Target> pendingTargets = new HashSet<>();
    ExpandableListView navigationList;
    List<AdminURL> menuItems;
    HashMap<AdminURL, List<AdminURL>> submenus;
    SubmenuAdapter menuAdapter;
    /**
     * Last selected drawer group and child index; -1 means none, and a group click stores -1 as
     * the child. Both values are passed as extras when a menu entry opens the web view activity.
     */
    private int groupPosition = -1;
    private int childPosition = -1;
    /////////////////////////////






    //region LIFECYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

            // FLAG_SECURE keeps this window's content out of screenshots and the recent-apps
            // thumbnail.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_chats_web);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // inicializamos las variables locales
        app = (ApplicationManager) getApplicationContext();
        // The phone, email, avatar and terminal id used below all come from this private
        // preferences file. A missing key reads as an empty string.
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        phone = preferences.getString("telefono", "");
        email = preferences.getString("email", "");

        contentLayout = (RelativeLayout) findViewById(R.id.content);

        //MENUS//////////////////////////////////////////
        avatarUrl = preferences.getString("img", "");
        terminalId = preferences.getString("terminal_id", "");
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        // registramos el bus para eventos
        app.appHelper.register(this);

        // Two-letter language code of the device. Every title and detail choice compares it with
        // ES ignoring case, so any other language gets the _en strings.
        language = Locale.getDefault().getLanguage();

        //setup the toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setupToolbar();

        ///////////////////MENUS SUSCRIPTION THINGS//////////////////////////////
        menuPosition = homePosition;
        navigationPending = false;
        // get references to UI elements
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView)findViewById(R.id.nav_view);



        // fetch the menu info and build it
        if (navigationView != null) {

            // Menus are requested when forced, when no sync date exists, when the last sync is at
            // least 30 minutes old, or when the application reports a required update. On the
            // request path, the drawer items, the item listener and the drawer toggle are only set
            // up in the response callback. On the cached path they are set up right here.
            if(shouldUpdateMenus(false) || app.isUpdateRequired()) {
                AppUtils.logMessage("######", "-SI- es necesario actualizar los menús...");

                requestMenus();

            }else{

                AppUtils.logMessage("######", "-NO- es necesario actualizar los menús...");
                buildMenu();
                setupNavigationListener(navigationView);
                setupDrawerToggle();
            }

        }
        ////////////////////////////////////////////////////////////////////////

        // nice title
        homeTitle = getResources().getString(R.string.home_item);

        // initial view
        if (savedInstanceState == null) {
            // Runs only on a fresh start, not when recreated from saved state. With the home
            // position it just sets the title and records menuPosition, without scheduling
            // navigation.
            navigateTo(menuPosition, homeTitle);
        }


        // get references to UI elements inside the Nav View Header
        View  header = navigationView.inflateHeaderView(R.layout.nav_header);
        headerEmailView = (TextView) header.findViewById(R.id.header_email);
        headerNameView = (TextView) header.findViewById(R.id.header_username);
        headerImage = (ImageView) header.findViewById(R.id.circle_image);
        loadHeaderInfo();

        //get extras
        Bundle extras = getIntent().getExtras();
        // The url extra must be present, because both isDeepLink and setupWebView read startUrl.
        // idChat defaults to -1 when absent.
        startUrl = extras.getString("url");
        chatId = extras.getLong("idChat", -1);
        pageTitle = extras.getString("titulo");

        // A titulo extra replaces the chats title set by setupToolbar.
        if(pageTitle != null){
            toolbar.setTitle(pageTitle);
        }

        //get the current chat
        currentChatId = "viewing_chats_lists"; //we init the current chat, if no detail, means is on the list...


        //Crear webview para cargar la url
        webView = (WebView) findViewById(R.id.webView);

        // Overview mode plus a wide viewport makes the page lay out at its own viewport width and
        // then scale to fit the screen, with pinch zoom allowed.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // get the view width after the layout pass
        try {
            // The width is 0 before layout, so a one-shot global layout listener reads it after
            // the first pass and then removes itself to avoid running on every layout.
            webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // get the view width
                    webViewWidth = webView.getWidth();
                    // remove the temp layout listener
                    webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        } catch (Throwable th) {
            Log.e("ERROR: ", th.getMessage());
        }

        // This check runs before setupWebView, so a ptview link is forwarded to the system and the
        // activity finishes without loading anything or showing the progress dialog.
        if (isDeepLink()) {
            finish();
        } else {
            setupWebView();
        }

        // Reports a screen view to the analytics tracker under the activity's title.
        Tracker t = ((ApplicationManager)getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);

        t.setScreenName(getTitle().toString());
        t.send(new HitBuilders.AppViewBuilder().build());


        loadingBar.setVisibility(View.GONE);
        // Marks drawer item 7 as checked, but only when the drawer menu has more than 7 items.
        selectHomeItem(navigationView);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The id of the chat being viewed is published only while this screen is in the
        // foreground. onPause removes the key again, so readers of current_chat_user see it only
        // during that time.
        preferences.edit().putString("current_chat_user", currentChatId).apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        preferences.edit().remove("current_chat_user").apply();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own page history and only closes the activity when there
        // is nothing left to go back to.
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            finish();
        }


    }

    @Override
    public void onDestroy() {
        // Unregistering first stops bus events from reaching the WebView during teardown.
        // clearCache(true) also deletes the WebView's disk cache files, not just the memory cache.
        app.appHelper.unregister(this);
        webView.clearCache(true);
        super.onDestroy();
    }

    /**
     * Bus handler for StringBox posts; the payload itself is ignored. It calls the page's
     * updateChat JavaScript function, which only works because setupWebView enabled JavaScript. It
     * also sets chatUpdated so the following onPageFinished does not rerun the chat-id lookup.
     */
    @Subscribe
    public void getUpdatedOrdersEvent(StringBox sb){

        Log.wtf("*** ChatWeb", "getUpdatedOrdersEvent ***");
        Log.wtf("***URL actual: ", " "+webView);
        chatUpdated = true;
        webView.loadUrl("javascript:updateChat()");
    }





    /**
     * Returns true after starting an ACTION_VIEW intent for a ptview URL. A URL without a scheme
     * gives a null scheme, and the resulting exception is caught and reported as false, as is a
     * null startUrl.
     */
    public boolean isDeepLink() {
        try {
            if (startUrl != null) {
                Uri uri = Uri.parse(startUrl);
                String scheme = uri.getScheme();

                AppUtils.logMessage("##### SCHEME", " " + scheme);

                if (scheme.equals("ptview")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(startUrl));
                    startActivity(intent);
                    return true;
                }
            }
        } catch (Throwable th) {
            return false;
        }

        return false;
    }
    //endregion


    //region UI PREPARE METHODS

    //Al cargar el webView se lee el ID del chat de la página; si no lo hay
    //guardamos "viewing_chats_lists", si no guardamos el id que se esta viendo
    //y limpiamos sus mensajes pendientes...

    private void loadChatId(String pageUrl) {
        // Each finished page starts a new task. The lookup runs off the main thread because it
        // downloads the page again.
        new ChatIdLoader(pageUrl).execute();
    }


    /**
     * Background task that finds the chat id in the loaded page, publishes it under
     * current_chat_user, and deletes that chat's locally stored ChatMessage rows because the user
     * is now looking at them.
     */
    private class ChatIdLoader extends AsyncTask<Void, Void, Void>{

        private String pageUrl = null;
        /**
         * Set when the task object is constructed, so the logged elapsed time includes any wait
         * before doInBackground starts.
         */
        private long startTime = System.currentTimeMillis();

        public ChatIdLoader(String url){
            this.pageUrl = url;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.wtf("###", "getting id chat...");
            try {
                // Downloads the page HTML a second time and takes the first head element whose
                // name attribute is idchat, for example a meta tag with name idchat and content
                // 42.
                org.jsoup.nodes.Element element = HtmlFetcher.fetch(pageUrl).get().head().getElementsByAttributeValue("name", "idchat").first();
                if(element == null) {
                    Log.wtf("####meta_idchat", " estoy en el listado");
                    // No idchat tag means the chat list is showing, so the marker is stored
                    // instead of an id.
                    currentChatId = "viewing_chats_lists";
                    preferences.edit().putString("current_chat_user", currentChatId).apply();
                }else{
                    String idchat = element.attr("content");
                    // A missing content attribute leaves the previous currentChatId in place,
                    // which is then re-published and has its messages cleared.
                    if(idchat != null){
                        Log.wtf("####idChat", idchat);
                        currentChatId = idchat;
                    }

                    //Comprobar si hay mensajes en nuestra BD para eliminarlos...
                    if(currentChatId != null) {

                        //Guardemos el id del chat que estamos viendo...
                        preferences.edit().putString("current_chat_user", currentChatId).apply();
                        Log.wtf("####Guardo ", "el current id chat: " + currentChatId);



                        Log.wtf("####", "Limpio todos los mensajes que tenía pendientes para este chat");

                        //Limpia los mensajes en la BBDD para que ahora que ya esta visto el chat, no aparezcan...
                        Realm realm = Realm.getDefaultInstance();
                        RealmResults<ChatMessage> storedMessages = DBOperations.getChatMessagesFromChatID(realm, currentChatId);
                        realm.beginTransaction();
                        // Clearing the results deletes every matched message from the database.
                        // This write has to happen between beginTransaction and commitTransaction.
                        storedMessages.clear();
                        realm.commitTransaction();
                        realm.close();

                    }


                }
            } catch (Exception e){
                // Any failure (network, parsing or database) is only logged. The preferences then
                // keep whatever value was stored before.
                Log.e("Exception", " "+e.getMessage());
            }

            return null;
        }

        @Override
        protected void onCancelled(){
        }

        @Override
        protected void onPostExecute(Void value){

            logElapsedTime(value);

        }


        protected void logElapsedTime(Void result) {

            // Integer division truncates to whole seconds; for example, 2500 ms is logged as 2s.
            Log.wtf("****** ELAPSED TIME "," "+((System.currentTimeMillis()- startTime)/1000)+"s.");
        }

    }


    /**
     * JavaScript has to stay enabled for the updateChat call from the bus handler.
     * ChatWebViewClient decides, for every link, whether the WebView or another app handles it.
     */
    private void setupWebView(){

        // enable javascript
        webView.getSettings().setJavaScriptEnabled(true);
        // enable plugins
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        /// configure view clients
        webView.setWebViewClient(new ChatWebViewClient());

        // Do not mix http content into https pages
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, http subresources are never loaded into https pages. Older
            // versions keep the WebView's default behaviour.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // show the progress dialog
        progressDialog = new ProgressDialog(this);
        // The dialog stays up until ChatWebViewClient.onPageFinished dismisses it.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        webView.loadUrl(startUrl);
    }

    /**
     * Takes a View so it can be used as a click handler, and behaves exactly like the back button.
     */
    public void navigateToCouponsLists(View view){
        onBackPressed();
    }

    /**
     * Configures the toolbar.
     */
    private void setupToolbar() {


        // These are only defaults: onCreate later replaces the title with titulo when present, and
        // navigateTo calls setTitle. The menu icon is shown as the navigation icon.
        toolbar.setTitle(R.string.title_activity_chats);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(toolbar);

    }

    /**
     * Loads user info (phone, email and profile pic) onto the left drawer header.
     */
    private void loadHeaderInfo() {

        // The header only shows data when the session is logged in. The email goes into the email
        // view and the stored phone into the name view.
        boolean isLoggedIn = app.getSessionManager().isLoggedIn();


        if(isLoggedIn) {
            // load header info
            headerEmailView.setText(email);
            headerNameView.setText(phone);

            // An empty or missing img preference keeps whatever image the layout defines.
            // Otherwise Glide loads the URL, centre-cropped, showing the header drawable while
            // loading and on error.
            if(avatarUrl != null && !avatarUrl.isEmpty()) {

                // load profile pic
                Glide.with(context).load(avatarUrl)
                        .asBitmap().centerCrop()
                        .placeholder(R.drawable.header)
                        .error(R.drawable.header)
                        .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(headerImage) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                // Replaces Glide's default bitmap setter so the avatar is drawn as
                                // a circle.
                                android.support.v4.graphics.drawable.RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                rounded.setCircular(true);
                                headerImage.setImageDrawable(rounded);
                            }
                        });

            }

        }else{
            // Logged-out users get blank texts; the header image is left untouched.
            headerEmailView.setText("");
            headerNameView.setText("");
        }
    }

    /**
     * Configures the navigation view listener.
     * @param navigation The {@link android.support.design.widget.NavigationView}.
     */
    private void setupNavigationListener(final NavigationView navigation) {
        // Drawer items are matched back to their index by title, and that index becomes the
        // navigation position.
        navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener () {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                menuItem.setChecked(true);
                String title = menuItem.getTitle().toString();
                int position = -1;
                // The loop does not stop at the first match, so with duplicate titles the last
                // matching index wins. For example, two items titled Help at 3 and 9 give position
                // 9.
                for(int i=0; i<navigation.getMenu().size(); i++) {
                    if(navigation.getMenu().getItem(i).getTitle().equals(title)){
                        position = i;
                    }
                }

                // A title not found in the menu leaves position at -1, and the selection is
                // ignored apart from being checked.
                if (position > -1) {
                    navigateTo(position, title);
                }

                // Returning true keeps the tapped item shown as selected.
                return true;
            }
        });
    }

    /**
     * Setup the drawer toggle.
     */
    private void setupDrawerToggle() {

        // Passing the toolbar lets the navigation icon open and close the drawer. Closing the
        // drawer is where a pending drawer choice actually opens its screen.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close){
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // check pending navigation
                navigateByPosition();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // The toggle is also the drawer listener, so its close callback runs for every close,
        // whether from a swipe, a tap or closeDrawers.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Navigates to search offers and closes this screen.
     */
    private void openSearchOffers() {
        // Starts the search offers screen from the application's context and finishes this
        // activity so it does not stay behind it.
        Intent intent = new Intent(context, SearchOffersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        finish();
    }


    /**
     * Selects the home drawer item.
     * @param navigationView The {@link NavigationView} whose home item is checked.
     */
    private void selectHomeItem(NavigationView navigationView) {
        // Guards against a menu with fewer than eight items, where index 7 does not exist.
        if (navigationView.getMenu().size() > homePosition)
            navigationView.getMenu().getItem(homePosition).setChecked(true);
    }

    /**
     * Navigates to the given section.
     * @param position The index of the section that corresponds to the navigation drawer
     *            item.
     * @param title The title for the new view.
     */
    private void navigateTo(int position, String title) {

        // close the drawer
        drawerLayout.closeDrawers();

        // The drawer is closed before the state is recorded. The screen switch itself is left to
        // navigateByPosition, which the drawer toggle runs on close.
        setTitle(title);

        menuPosition = position;

        // Home never becomes pending, so choosing it only closes the drawer and sets the title.
        if(position != homePosition) {
            navigationPending = true;
        }
    }

    //endregion



    //region WEBVIEW METHODS
    private class ChatWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            // The dialog from setupWebView is dismissed on every finished page, including later
            // navigations where it is no longer showing.
            progressDialog.dismiss();
            if (!chatUpdated) {
                // Normal page loads trigger the background chat-id lookup. The load that follows
                // an updateChat call consumes the chatUpdated flag instead.
                loadChatId(url);
            }else{
                chatUpdated = false;
            }
        }

        /**
         * Accepts the exact host or any subdomain of it, compared in lower case. A.vendor.example
         * passes, while notvendor.example fails because the suffix check requires the leading dot.
         * A URL without a host returns false.
         */
        private boolean isVendorHost(String url) {
            String host = Uri.parse(url).getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase(Locale.US);
            return host.equals("vendor.example") || host.endsWith(".vendor.example");
        }

        /**
         * Hands the URL to whatever app handles ACTION_VIEW for it and always returns true, so the
         * WebView itself does not load it.
         */
        public boolean openExternalUrl(String url) {
            // load external urls in default browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true tells the WebView not to load the URL itself; only the vendor-host
            // branch returns false and lets the page load inside the WebView.
            boolean retVal = true;

            // ptview links open app screens through an ACTION_VIEW intent and are never loaded
            // into the WebView.
            if (url.startsWith("ptview:")) { //urls to components of the app
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else {

                try {

                    String[] partes = url.split(";");
                    if(partes != null) {
                        // Five or more parts are needed for the fourth part to be the extra
                        // checked below. Shorter URLs are routed by host instead.
                        if (partes.length > 4) {

                            String paymentId = null;

                            if (partes[3].toString().startsWith("S.m=")) {

                                paymentId = partes[3].toString().substring(4);

                            }

                            if(paymentId != null) {
                                Uri uri = Uri.parse("pellavo://?m="+paymentId);
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }else {

                                // A long semicolon-separated URL whose fourth part is not an m
                                // string extra is opened outside the app.
                                retVal = openExternalUrl(url);
                            }

                        } else {

                            if (isVendorHost(url)) {

                                // Only links on the vendor host stay inside this WebView. Every
                                // other ordinary link opens externally.
                                retVal = false;
                            } else {

                                retVal = openExternalUrl(url);
                            }
                        }

                    }else{

                        retVal = openExternalUrl(url);

                    }

                } catch (Exception e) {
                    // Any exception while inspecting the URL, such as a malformed intent string,
                    // falls back to opening it externally.
                    Log.e(TAG, e.getMessage());
                    // open link externally
                    retVal = openExternalUrl(url);
                }
            }

            return retVal;
        }
    }



    //endregion

    /////////////////////////////////////////////////


    //region MENUS FUNCTIONALITY HELPER METHODS

    private boolean shouldUpdateMenus(boolean forceUpdate){
        // True when forced, when there is no sync date yet, or when at least 30 minutes have
        // passed since it. For example, a sync 45 minutes ago gives 30 <= 45 and so true, while a
        // sync 10 minutes ago gives false.
        boolean retVal = (forceUpdate || app.getSyncDate() == null || (30l <= DateUtils.minutesSince(app.getSyncDate())));
        return retVal;
    }

    // parses the menu JSON, stores it and rebuilds the drawer
    private void parseMenus(String encryptedMenus) {
        // Expects a JSON array of objects with optional menu, menu_en, detail, detail_en, url and
        // img keys. The entries are stored in the application and the drawer is rebuilt.
        try {

            if(encryptedMenus!=null) {

                JSONArray data = new JSONArray(encryptedMenus);
                if (data != null) {

                    String menu, menu_en, detail, detail_en, img, url;
                    ArrayList<AdminURL> adURLs = new ArrayList<>();

                    int count = data.length();

                    for (int i = 0; i < count; i++) {
                        JSONObject jsonObj = data.getJSONObject(i);

                        // Every missing key becomes an empty string, so an AdminURL never receives
                        // null for these six fields.
                        menu = "";
                        if (jsonObj.has("menu")) menu = jsonObj.getString("menu");

                        menu_en = "";
                        if (jsonObj.has("menu_en")) menu_en = jsonObj.getString("menu_en");

                        detail = "";
                        if (jsonObj.has("detail")) detail = jsonObj.getString("detail");

                        detail_en = "";
                        if (jsonObj.has("detail_en")) detail_en = jsonObj.getString("detail_en");

                        url = "";
                        if (jsonObj.has("url")) url = jsonObj.getString("url");

                        img = "";
                        if (jsonObj.has("img")) img = jsonObj.getString("img");

                        AdminURL adURL = new AdminURL(menu, menu_en, detail, detail_en, url, img);

                        adURLs.add(adURL);
                    }

                    // The application keeps the list for later calls to getAdminUrls. Setting the
                    // sync date here means shouldUpdateMenus stays false for the next 30 minutes.
                    app.loadAdminUrls(adURLs, context);
                    app.setSyncDate(new Date());

                    // build and select the desired language
                    buildMenu();
                    setupNavigationListener(navigationView);
                    setupDrawerToggle();

                }
            }else{
                // A null input only stores an empty list and does not rebuild the drawer. The
                // callers that pass null call buildMenu, setupNavigationListener and
                // setupDrawerToggle themselves afterwards.
                app.loadAdminUrls(new ArrayList<AdminURL>(), context);
            }
        }catch(JSONException e){
            Log.e("Exception", " "+e.getMessage());
            // Malformed JSON also leaves an empty menu list but, unlike the null path, rebuilds
            // the drawer here. The sync date is not touched.
            app.loadAdminUrls(new ArrayList<AdminURL>(), context);
            buildMenu();
            setupNavigationListener(navigationView);
            setupDrawerToggle();
        }
    }

    private void buildMenu() {

        // Does nothing when the application holds no list. Otherwise it adds one drawer item per
        // entry and then builds the expandable list from the same entries.
        ArrayList<AdminURL> adurls = app.getAdminUrls();
        if(adurls != null) {

            Menu m = navigationView.getMenu();
            for (int i = 0; i < adurls.size(); i++) {

                String menuString = adurls.get(i).getMenu();
                String sub = adurls.get(i).getImg();

                // Each item is added to the menuHome group with its list index as both item id and
                // order, so drawer indexes follow the server order. Spanish devices get menu, all
                // others get menu_en.
                MenuItem mi = m.add(R.id.menuHome, i, i, (language.equalsIgnoreCase("ES") ?
                        menuString : adurls.get(i).getMenu_en()));

                Drawable defaultIcon = null;
                // The settings drawable is only loaded on Lollipop and later, where
                // getDrawable(int) is available. On older versions, items without an icon URL get
                // a null icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    defaultIcon = getDrawable(R.drawable.ic_settings);
                // A non-empty img value is fetched asynchronously. The item stays without an icon
                // until the bitmap arrives, and stays that way if the load fails.
                if (sub != null && !sub.isEmpty()) loadMenuIcon(mi, sub);
                else mi.setIcon(defaultIcon);

            }

            ///////////
            navigationList = (ExpandableListView) findViewById(R.id.navigationmenu);
            // menuItems and submenus must be filled before the adapter is created from them.
            loadMenuData();
            menuAdapter = new SubmenuAdapter(this, menuItems, submenus, navigationList,
                    defaultGroup, childPosition);
            navigationList.setAdapter(menuAdapter);

            // side drawer child click listener
            navigationList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                // A child row is resolved through the adapter and then routed like a group, with
                // its child index.
                public boolean onChildClick(ExpandableListView listView, View view, int i, int i1, long l) {

                    AppUtils.logMessage("####", "submenu item clicked. i: "+i+", i1: "+i1+", l: "+l);
                    AdminURL item = (AdminURL)menuAdapter.getChild(i, i1);
                    AppUtils.logMessage("#### URL-SUB-MENU", item.getUrl());

                    onMenuItemSelected(item, i, i1);

                    // Returning false leaves the click to the list's default handling.
                    return false;
                }
            });

            // side drawer item click listener
            navigationList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                public boolean onGroupClick(ExpandableListView listView, View view, int i, long l) {

                    AppUtils.logMessage("####", "heading clicked. "+i+", l: "+l);
                    AdminURL itemHeader = (AdminURL)menuAdapter.getGroup(i);
                    AppUtils.logMessage("#### URL-MENU", itemHeader.getUrl());

                    onMenuItemSelected(itemHeader, i, -1);

                    // Returning false lets the list expand or collapse a group that has children,
                    // which is why onMenuItemSelected does nothing for such groups.
                    return false;
                }
            });


            ///////////
            applyFonts(navigationView);
        }
    }

    private void onMenuItemSelected(AdminURL item, int selectedIndex, int subIndex){

        // Both indexes are stored before any branch runs, so they are always forwarded as extras
        // with this click's values.
        this.groupPosition = selectedIndex;
        this.childPosition = subIndex;

        // check subindex to enable/disable the group if its a sub-level item
        if(subIndex == -1) {

            // A group with children only toggles open in the list; no navigation happens for it.
            if (menuAdapter.getChildrenCount(selectedIndex) > 0) {
                // groups with submenus are expanded by the list itself

            }else{

                // navigate to selected item or set navigation pending and close drawer
                if (item.getUrl() != null && !item.getUrl().isEmpty()) {

                    // A group with a URL opens the web view activity with the localized title and
                    // details, the URL, the selected group as position, both indexes, and
                    // all_in_webview set to true.
                    Intent intent = new Intent(context, PellaVoWebViewActivity.class);
                    Bundle bundle = new Bundle();

                    AppUtils.logMessage("###MENU. IR A URL", language);
                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("title", item.getMenu());
                    } else {
                        bundle.putString("title", item.getMenu_en());
                    }

                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("details", item.getDetail());
                    } else {
                        bundle.putString("details", item.getDetail_en());
                    }

                    bundle.putString("url", item.getUrl());

                    bundle.putInt("position", selectedIndex);
                    AppUtils.logMessage("+++ GROUP_POSITION", " "+groupPosition);
                    AppUtils.logMessage("+++ CHILD_POSITION", " "+childPosition);
                    bundle.putInt("group.position", groupPosition);
                    bundle.putInt("child.position", childPosition);

                    bundle.putBoolean("all_in_webview", true);

                    intent.putExtras(bundle);
                    context.startActivity(intent);

                } else {
                    // A group without a URL uses its go_to value as a fixed screen position and
                    // navigates right away instead of waiting for the drawer to close.
                    menuPosition = item.getGo_to();

                    if(menuPosition != homePosition) {
                        navigationPending = true;
                    }

                    navigateByPosition();
                }

            }

        }else{


            // A child without a URL does nothing, because only URL navigation is defined for
            // sub-level items.
            if (item.getUrl() != null && !item.getUrl().isEmpty()) {

                Intent intent = new Intent(context, PellaVoWebViewActivity.class);
                Bundle bundle = new Bundle();

                AppUtils.logMessage("###MENU. IR A URL", language);
                if (language.equalsIgnoreCase("ES")) {
                    bundle.putString("title", item.getMenu());
                } else {
                    bundle.putString("title", item.getMenu_en());
                }

                if (language.equalsIgnoreCase("ES")) {
                    bundle.putString("details", item.getDetail());
                } else {
                    bundle.putString("details", item.getDetail_en());
                }

                bundle.putString("url", item.getUrl());
                // Unlike the group branch, the position extra here is the current menuPosition,
                // not the clicked index.
                bundle.putInt("position", menuPosition);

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
     * Builds the adapter's data: headers in the application's list order, each mapped to its own
     * submenu list.
     */
    private void loadMenuData() {

        final List<AdminURL> menuHeaders = new ArrayList<AdminURL>();
        final HashMap<AdminURL, List<AdminURL>> subMenuItems = new HashMap<AdminURL, List<AdminURL>>();

        ArrayList<AdminURL> urls = app.getAdminUrls();
        for(AdminURL adURL : urls){

            menuHeaders.add(adURL); // adding menu header to the menu list
            subMenuItems.put(adURL, adURL.getSubmenus()); // adding submenu to the list

        }


        menuItems = menuHeaders;
        submenus = subMenuItems;
    }

    /**
     * Applies the font to each top-level drawer item and to every item of its submenu.
     */
    private void applyFonts(NavigationView view){

        Menu menu = view.getMenu();
        for(int x=0; x<menu.size(); x++){

            MenuItem mi = menu.getItem(x);
            SubMenu subMenu = mi.getSubMenu();
            if(subMenu != null && subMenu.size() > 0) {
                for(int y = 0; y<subMenu.size(); y++) {
                    applyFont(subMenu.getItem(y));
                }
            }
            applyFont(mi);
        }

    }
    /**
     * Applies the typeface to the menu item.
     * @param item The menu item to which a new typeface will be applied.
     */
    private void applyFont(MenuItem item) {
        // A typeface is created from the asset on every call; the span covers the whole title so
        // the text keeps the font as it is laid out.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        SpannableString mNewTitle = new SpannableString(item.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("" , tf), 0 , mNewTitle.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(mNewTitle);
    }

    private void navigateByPosition() {

        // Runs only when a choice is pending. The flag is cleared first, so later drawer closes do
        // not launch the same screen again.
        if(navigationPending) {
            navigationPending = false;

            switch (menuPosition) {

                // Home needs no screen; the case just re-stores the home index.
                case homePosition:

                    menuPosition = homePosition;
                    break;

                case 0:
                    openSearchOffers();
                    break;

                case 1:

                    Intent intentInvitacion = new Intent(context, FriendsActivity.class);
                    context.startActivity(intentInvitacion);

                    break;

                case 2:  //payment flow

                    // The payment, card, coupon, operation and I-want entries all need a network
                    // connection and a logged-in session. If either is missing, a Snackbar
                    // explains why and nothing is launched.
                    if(AppUtils.isNetworkAvailable(context)){

                        boolean loggedIn = app.getSessionManager().isLoggedIn();
                        if( loggedIn ){

                            // The loading bar shown before launching a screen is hidden again only
                            // in onCreate.
                            loadingBar.setVisibility(View.VISIBLE);
                            Intent intent = new Intent(context, PagarActivityNEW.class);
                            context.startActivity(intent);
                        }else{
                            Snackbar.make(contentLayout, context.getString(R.string.login_required),
                                    Snackbar.LENGTH_LONG).show();
                        }

                    }else{
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate),
                                Snackbar.LENGTH_LONG).show();
                    }

                    break;

                case 3:

                    if(AppUtils.isNetworkAvailable(context)){

                        boolean loggedIn = app.getSessionManager().isLoggedIn();
                        if( loggedIn ){
                            loadingBar.setVisibility(View.VISIBLE);

                            // The preference defaults to true, so the card list opens unless the
                            // flag has been stored as false, in which case the card onboarding
                            // opens.
                            boolean isSoFirstroadCardActivity = preferences.getBoolean("skip_onboarding_cards", true);

                            if (isSoFirstroadCardActivity) {
                                Intent intent = new Intent(context, ListaTarjetasActivityFINAL.class);
                                context.startActivity(intent);
                            } else {

                                Intent intent = new Intent(context, OnBoardingTarjetasActivity.class);
                                context.startActivity(intent);
                            }

                        }else{
                            Snackbar.make(contentLayout, context.getString(R.string.login_required),
                                    Snackbar.LENGTH_LONG).show();
                        }

                    }else{
                        Snackbar.make(contentLayout,
                                context.getString(R.string.no_internet_to_operate),
                                Snackbar.LENGTH_LONG).show();
                    }




                    break;

                case 4: //products

                    loadingBar.setVisibility(View.VISIBLE);
                    Intent intentProducto = new Intent(context, ListProductPTActivityNEW.class);
                    context.startActivity(intentProducto);

                    break;

                case 5: // mis cupones

                    if(AppUtils.isNetworkAvailable(context)){

                        boolean loggedIn = app.getSessionManager().isLoggedIn();
                        if( loggedIn ){

                            loadingBar.setVisibility(View.VISIBLE);
                            Intent miCuponesIntent = new Intent(context, MisCuponesActivity.class);
                            context.startActivity(miCuponesIntent);
                        }
                        else{
                            Snackbar.make(contentLayout, context.getString(R.string.login_required),
                                    Snackbar.LENGTH_LONG).show();
                        }



                    }else{
                        Snackbar.make(contentLayout,
                                context.getString(R.string.no_internet_to_operate),
                                Snackbar.LENGTH_LONG).show();
                    }

                    break;

                case 6:

                    if(AppUtils.isNetworkAvailable(context)){

                        boolean loggedIn = app.getSessionManager().isLoggedIn();
                        if( loggedIn ){

                            loadingBar.setVisibility(View.VISIBLE);
                            Intent intent = new Intent(context, MyOperationsActivity.class);
                            context.startActivity(intent);

                        }
                        else{
                            Snackbar.make(contentLayout, context.getString(R.string.login_required),
                                    Snackbar.LENGTH_LONG).show();
                        }

                    }else{
                        Snackbar.make(contentLayout,
                                context.getString(R.string.no_internet_to_operate),
                                Snackbar.LENGTH_LONG).show();
                    }

                    break;



                case 8: //ver comercios
                    // The shops screen needs only a network connection, not a login.
                    if(AppUtils.isNetworkAvailable(context)){

                        loadingBar.setVisibility(View.VISIBLE);
                        Intent intent = new Intent(context, VerComerciosActivityNEW.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }else{
                        Snackbar.make(contentLayout,
                                context.getString(R.string.no_internet_to_operate),
                                Snackbar.LENGTH_LONG).show();
                    }
                    break;

                case 9: //i want
                    if(AppUtils.isNetworkAvailable(context)){

                        boolean loggedIn = app.getSessionManager().isLoggedIn();
                        if( loggedIn ){

                            loadingBar.setVisibility(View.VISIBLE);
                            Intent intentt = new Intent(context, IWantActivity.class);
                            context.startActivity(intentt);
                        }
                        else{
                            Snackbar.make(contentLayout, context.getString(R.string.login_required),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }else {
                        Snackbar.make(contentLayout,
                                context.getString(R.string.no_internet_to_operate),
                                Snackbar.LENGTH_LONG).show();
                    }
                    break;

                case 10: //settings
                    // Settings, favourites, keys and products open without any network or login
                    // check.
                    loadingBar.setVisibility(View.VISIBLE);
                    startActivity(new Intent(context, SettingsActivity.class));
                    break;

                case 11: //favourites

                    loadingBar.setVisibility(View.VISIBLE);
                    Intent intentProx = new Intent(context, FavoritoActivity.class);
                    context.startActivity(intentProx);

                    break;

                case 13: // get my keys

                    loadingBar.setVisibility(View.VISIBLE);
                    Intent intentKeys = new Intent(context, MyKeysActivity.class);
                    context.startActivity(intentKeys);

                    break;


                default:
                    // Positions without a fixed case select a server menu entry counted from the
                    // home index. For example, position 12 reads entry 12 - 7 = 5.
                    int index = menuPosition - 7; //home position in the app menu

                    // The entry is read without a range check. The web view activity then gets its
                    // localized title and details, its URL and the position.
                    AdminURL myadURL = app.getAdminUrls().get(index);


                    Intent intent = new Intent(context, PellaVoWebViewActivity.class);
                    Bundle bundle = new Bundle();



                    AppUtils.logMessage("###LANG", language);
                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("title", myadURL.getMenu());
                    } else {
                        bundle.putString("title", myadURL.getMenu_en());
                    }

                    if (language.equalsIgnoreCase("ES")) {
                        bundle.putString("details", myadURL.getDetail());
                    } else {
                        bundle.putString("details", myadURL.getDetail_en());
                    }

                    bundle.putString("url", myadURL.getUrl());
                    bundle.putInt("position", menuPosition);

                    intent.putExtras(bundle);
                    context.startActivity(intent);


            }
        }
    }



    /**
     * Loads an icon into the given {@link android.view.MenuItem}.
     * @param item The menu item to update.
     * @param iconUrl The URL of the menu icon.
     */
    private void loadMenuIcon(final MenuItem item, String iconUrl) {

        // Picasso delivers the bitmap on the main thread, and it is wrapped as a drawable and set
        // directly as the item's icon.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Drawable icon = new BitmapDrawable(getResources(), bitmap);
                item.setIcon(icon);
            }

            // A failed load leaves the item without an icon, because buildMenu only sets the
            // default icon when there is no URL.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // cache the target
        pendingTargets.add(target);

        // load it with Picasso
        Picasso.with(this)
                .load(iconUrl)
                .into(target);
    }

    /**
     * Dismisses the menu load progress dialog if its showing.
     */
    private void dismissMenuDialog() {
        // Safe to call when no dialog was created or it is already hidden. Any exception from
        // dismissing, for example after the window has gone, is only logged.
        try {
            if (menuProgressDialog != null) {
                if (menuProgressDialog.isShowing()) {
                    menuProgressDialog.dismiss();
                }
            }
        } catch (Throwable e) {
            Log.e("Throwable", e.getMessage());
        }
    }

    private void requestMenus() {

        // A blocking progress dialog stays up until one of the response paths in sendMenuRequest
        // dismisses it.
        menuProgressDialog = ProgressDialog.show(context, null, getString(R.string.loading));

        // The inner parameters are the user's email, the terminal id and the current time. A
        // failure while filling them is silently ignored, and the request goes out with whatever
        // was added.
        JSONObject params = new JSONObject();
        try {
            params.put("u", email);
            params.put("t", terminalId);
            params.put("d", DateUtils.formatNow());
        } catch (Throwable e) {}

        // add device info
        AppUtils.addDeviceInfo(params, context);

        // build the signed request
        JSONObject signedRequest = AppUtils.buildSignedRequest("menus.get", params, terminalId, context);

        // buildSignedRequest wraps the inner parameters as a menus.get call signed for the
        // terminal. Both the inner and the outer JSON are logged.
        AppUtils.logMessage("#### INTERNO", " "+params.toString());
        AppUtils.logMessage("#### EXTERNO", " "+signedRequest.toString());
        sendMenuRequest(signedRequest);

        // The request is asynchronous, so this log shows the menus cached before the response, not
        // the newly received ones.
        AppUtils.logMessage("#### MENUS RECIBIDOS", " "+app.getAdminUrls());

    }

    private void sendMenuRequest(JSONObject data) {

        // A fresh HTTP client is made for each request, with 20-second read and connect timeouts.
        final OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        final RetrofitErrorHandler ehandler = new RetrofitErrorHandler(context);
        try {

            // The signed JSON is sent as a raw UTF-8 body with an application/json content type.
            TypedByteArray body = new TypedByteArray("application/json", data.toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(ehandler)
                    .setClient(new OkClient(okHttpClient))
                    .build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);

            // With a Callback, Retrofit runs the request in the background and calls success or
            // failure back on the main thread. Every path dismisses the dialog and ends with a
            // built drawer.
            apiService.createGetMenusRequest(body, new Callback<MenusListResponse>() {
                @Override
                public void success(MenusListResponse menusResponse, Response response) {

                    if (menusResponse != null) {

                        // An ec of 0 carries encrypted menus. They are decrypted with the key
                        // stored under sk, and an empty string is used when that preference is
                        // missing.
                        if (menusResponse.getEc() == 0) {
                            String encryptedMenus = menusResponse.getMenus();
                            String k = preferences.getString("sk", "");
                            String decrypted = CryptoUtils.decrypt(k, encryptedMenus);
                            dismissMenuDialog();
                            if (decrypted != null) {
                                AppUtils.logMessage("*** MENUS-DINAMICOS: ", decrypted);
                                // parse the menus
                                parseMenus(decrypted);

                            } else {
                                // prevent from checking again soon
                                app.setSyncDate(new Date());
                                // A failed decryption is handled like a server error: an empty
                                // list is stored and the sync date is refreshed so the request is
                                // not repeated for 30 minutes.
                                parseMenus(null);
                                // build static menu
                                buildMenu();
                                setupNavigationListener(navigationView);
                                setupDrawerToggle();
                            }

                        } else if (menusResponse.getEc() == 1) {
                            // handle error
                            dismissMenuDialog();
                            // prevent from checking again soon
                            app.setSyncDate(new Date());
                            parseMenus(null);
                            // build static menu
                            buildMenu();
                            setupNavigationListener(navigationView);
                            setupDrawerToggle();
                        } else {
                            // handle error
                            dismissMenuDialog();
                            // Any ec other than 0 or 1 shows the server's ed text to the user
                            // before falling back. An ec of 1 falls back silently.
                            Toast.makeText(getApplicationContext(), menusResponse.getEd(), Toast.LENGTH_LONG).show();

                            // prevent from checking again soon
                            app.setSyncDate(new Date());
                            parseMenus(null);
                            // build static menu
                            buildMenu();
                            setupNavigationListener(navigationView);
                            setupDrawerToggle();
                        }

                    } else {
                        dismissMenuDialog();
                        // prevent from checking again soon
                        app.setSyncDate(new Date());
                        parseMenus(null);
                        // build static menu
                        buildMenu();
                        setupNavigationListener(navigationView);
                        setupDrawerToggle();

                        try {
                            Toast.makeText(getApplicationContext(), menusResponse.getEd(), Toast.LENGTH_LONG).show();
                        } catch (NullPointerException e) {
                            Log.e("Exception: ", "" + e.toString());
                        }
                    }

                }

                @Override
                public void failure(RetrofitError error) {

                    dismissMenuDialog();


                    // Network failures get no special handling; every failure kind takes the same
                    // fallback below.
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                    }

                    // Even a failed request sets the sync date, so shouldUpdateMenus returns false
                    // for the next 30 minutes and the app is not re-queried on every screen open.
                    app.setSyncDate(new Date());
                    parseMenus(null);
                    buildMenu();
                    setupNavigationListener(navigationView);
                    setupDrawerToggle();
                }
            });

        } catch (UnsupportedEncodingException e) {
            // A body-encoding failure dismisses the dialog and follows the same empty-menu
            // fallback as a failed request.
            Log.e("Exception", " " + e.getMessage());
            dismissMenuDialog();
            // use static menu and prevent from checking again soon
            app.setSyncDate(new Date());
            parseMenus(null);
            buildMenu();
            setupNavigationListener(navigationView);
            setupDrawerToggle();
        }
    }

    //endregion


}
