/*
 * Shows one page in a WebView inside a screen with a navigation drawer, and sends the user on to
 * other screens. onCreate reads the intent extras and the stored preferences, and may hand special
 * URL schemes to other activities. It then sets up the WebView and builds the drawer, either from
 * the cached admin menus or from a signed menus request whose callback builds the drawer later. A
 * menu click either opens a new instance of this activity for a URL or goes through
 * navigateToTarget to a fixed screen chosen by position. When the "idChat" extra is set, the
 * screen runs in chat mode: each finished page load starts a background lookup of the chat id, and
 * bus events reload the chat and play a sound.
 */
package com.pellavo.paythunderexpress;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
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
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.paythunderexpress.BBDD.DBOperations;
import com.pellavo.paythunderexpress.adapter.SubmenuAdapter;
import com.pellavo.paythunderexpress.design.CustomTypefaceSpan;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.holder.ParamsHolder;
import com.pellavo.paythunderexpress.holder.StringBox;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.model.ChatMessage;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.responses.MenusListResponse;
import com.pellavo.paythunderexpress.model.responses.StartChatWebResponse;
import com.pellavo.paythunderexpress.helper.NavigationHelper;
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

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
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
import retrofit.mime.TypedInput;

import web.html.HtmlFetcher;

public class PellaVoWebViewActivity extends AppCompatActivity {

    /**
     * Both fields are static, so every instance shares them. soundIds maps a raw resource id to
     * the sound id returned by SoundPool.load. initSounds replaces both fields, and playSound
     * rebuilds them if either one is null.
     */
    private static SoundPool soundPool;
    private static HashMap soundIds;

    private String url, title, details;
    private WebView webView;

    /**
     * When true, shouldOverrideUrlLoading keeps in the WebView every link that is not first
     * claimed by a deep link, the messenger host or a ptview: URL. Instances started from the menu
     * always pass true.
     */
    private Boolean allInWebView = false;
    /**
     * navigateToTarget does nothing unless this is true. selectNavItem sets it when the chosen
     * position differs from defaultPosition, and onMenuItemSelected sets it for a group that has
     * no URL. Nothing shown here sets it back to false.
     */
    private boolean pendingNavigation;

    /**
     * Covers the page load started in setupWebView and is dismissed in onPageFinished. It is a
     * different dialog from progressDialog, which covers only the menus request.
     */
    private ProgressDialog loadingDialog = null;
    private int retryCount = 0;
    private boolean loadingShown = false;
    private SharedPreferences prefs = null;

    private Context context;
    private ProgressDialog progressDialog;
    private RelativeLayout contentLayout;
    private ProgressBar loadingBar;
    private ApplicationManager appManager;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private ImageView avatarView, detailIcon;
    private TextView nameView, emailView, detailText;
    /**
     * Read from the "preferences" file in onCreate, each defaulting to an empty string. terminalId
     * and email go into every signed request this screen builds.
     */
    private String terminalId = null,
            email = null,
            avatarUrl = null,
            userName = null,
            homeTitle,
            secretKey = null;

    private String language;

    SubmenuAdapter menuAdapter;
    /**
     * Comes from the "idChat" extra. -1 means the screen is not a chat, and every chat-only step
     * (title, sounds, the current_chat_user preference, fetching the chat id) tests against -1.
     */
    private long chatId;
    /**
     * Holds every Picasso Target created by loadMenuIcon. Picasso keeps only a weak reference to a
     * Target, so keeping a strong reference here stops an icon load from being collected before it
     * finishes.
     */
    private final Set<Target> pendingTargets = new HashSet<>();

    ExpandableListView menuList;
    /**
     * Rebuilt by fillMenuLists from the admin URLs in ApplicationManager, in the same order, so a
     * group index is also an index into this list. submenuMap maps each group to its children, and
     * SubmenuAdapter reads both.
     */
    List<AdminURL> menuItems;
    HashMap<AdminURL, List<AdminURL>> submenuMap;

    private static final String TAG = PellaVoWebViewActivity.class.getName();
    /**
     * The callback passed in by onShowFileChooser. The WebView expects exactly one onReceiveValue
     * call on it, possibly with null, before it is dropped. onActivityResult delivers the result
     * and clears it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * A "file:" URI string for the temporary camera image. It is used as the result when the
     * picker returns RESULT_OK with no data intent.
     */
    private String cameraImagePath;

    /**
     * When true, back and the toolbar home button open search offers instead of closing this
     * screen.
     */
    private Boolean forceBackToMain = false;

    /**
     * Menu position of the item that opened this screen, taken from the extras; -1 means none. A
     * childIndex of -1 with a valid groupIndex means the group itself was clicked. Both are passed
     * on to new instances in the "group.position" and "child.position" extras.
     */
    private int groupIndex = -1, childIndex = -1;

    /**
     * The value written under "current_chat_user". It holds "viewing_chats_lists" while the chat
     * list is shown, and the content of the page's idchat meta tag once a single chat has loaded.
     */
    private String chatListState = null;

    private final int STATE_NONE = -1, STATE_FIRST = 1, STATE_SECOND = 2;

    /**
     * Set when a bus event calls the page's updateChat function. The next onPageFinished consumes
     * the flag and skips fetchChatId that one time.
     */
    public boolean chatReloaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording of this window and hides its content
        // in the recent-apps list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_webview);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        pendingValue = null;

        // Every launch must carry extras, since getExtras returns null when there are none.
        // Missing keys fall back to the given defaults: empty strings, false and -1.
        Bundle args = getIntent().getExtras();
        context = this;
        url = args.getString("url", "");
        title = args.getString("title", "");
        details = args.getString("details", "");

        allInWebView = args.getBoolean("all_in_webview", false);
        forceBackToMain = args.getBoolean("force.back.main", false);

        chatId = args.getLong("idChat", -1);

        // Chat mode replaces the title and details. An empty name gives the plain chat string, and
        // a name X gives the chatting_to string, a space, then X. The details always show the
        // online string.
        if(chatId != -1){

            title = args.getString("title", "");
            details = getResources().getString(R.string.online);

            if(title.equals("")){
                title = getResources().getString(R.string.chat);
            }
            else{
                title = getResources().getString(R.string.chatting_to) + " "+ title;
            }

            chatListState = "viewing_chats_lists";

            initSounds(context);
        }

        groupIndex = args.getInt("group.position", -1);
        childIndex = args.getInt("child.position", -1);

        // Both positions start at the group that opened the screen. For example, with
        // group.position 3 both are 3, so the selectNavItem call further down leaves
        // pendingNavigation false and opens no other screen.
        defaultPosition = groupIndex;
        targetPosition = defaultPosition;

        AppUtils.logMessage("###### URL", url);
        AppUtils.logMessage("###### TITLE", title);
        AppUtils.logMessage("###### DETAILS", details);
        AppUtils.logMessage("###### ALL_IN_WEBVIEW", allInWebView+"");
        AppUtils.logMessage("###### FORCE_BACK_TO_MAIN", forceBackToMain+"");

        // A URL starting with "pttaxi" is forwarded as an ACTION_VIEW intent with the same extras,
        // and this activity finishes. finish() only schedules the close, so the rest of onCreate
        // still runs.
        if (url.startsWith("pttaxi")) {

            Intent taxiView = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            taxiView.putExtras(args);
            startActivity(taxiView);
            finish();
        }

        AppUtils.logMessage("+++ GROUP_POSITION", " "+groupIndex);
        AppUtils.logMessage("+++ CHILD_POSITION", " "+childIndex);

        prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        terminalId = prefs.getString("terminal_id", "");
        email = prefs.getString("email", "");
        avatarUrl = prefs.getString("img", "");
        userName = prefs.getString("user_name", "");
        secretKey = prefs.getString("sk", "");

        appManager = (ApplicationManager) getApplicationContext();

        contentLayout = (RelativeLayout) findViewById(R.id.content);

        this.language = Locale.getDefault().getLanguage();

        // Registers this instance so its @Subscribe methods receive posted ParamsHolder and
        // StringBox events. onDestroy undoes the registration, and both calls must stay paired.
        appManager.appHelper.register(this);


        /**
         * This view is responsible of linking the webview with the Webview the application.
         * */
        webView = (WebView) findViewById(R.id.webView);

        setTitle(title);

        // A ptview: URL is handed to another activity and this one closes without setting up the
        // WebView. Any other URL is loaded in setupWebView.
        Boolean specialScheme = handlePtviewScheme();

        if(specialScheme){

            finish();
        }
        else{

            setupWebView();
        }

        // Sends one screen-view hit to the app tracker, using the page title as the screen name.
        ApplicationManager application = (ApplicationManager) getApplicationContext();
        Tracker mTracker = application.getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        mTracker.setScreenName(title);
        mTracker.setTitle(title);
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        /**
         * Toolbar
         * */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        detailText = (TextView) findViewById(R.id.tv_detail);
        detailIcon = (ImageView) findViewById(R.id.iv_detail);

        setupToolbar();

        /**
         * Drawer Layout
         * */
        this.pendingNavigation = false;

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if(navigationView != null) {
            // The menus are fetched again when the last sync is missing or at least 30 minutes
            // old, or when the application reports that an update is required. In that case the
            // drawer is built asynchronously in the request callback; otherwise it is built now
            // from the cached list.
            if(shouldRefreshMenus(false) || appManager.isUpdateRequired()){
                AppUtils.logMessage("######","-SI- es necesario actualizar los menús...");

                loadMenus();
            }
            else{

                AppUtils.logMessage("######","-NO- es necesario actualizar los menús...");

                this.buildMenu();
                setNavigationListener(navigationView);
                this.setupDrawerToggle();
            }
        }

        homeTitle = getResources().getString(R.string.home_item);

        // Only on a fresh creation. The drawers close and the title is set, but no navigation
        // starts when the position equals the default.
        if (savedInstanceState == null) {

            this.selectNavItem(this.targetPosition, this.homeTitle); // Select Home by default
        }

        // The header views are filled by loadHeader from the stored name and avatar and from the
        // login state.
        View header = navigationView.inflateHeaderView(R.layout.nav_header);

        emailView = (TextView) header.findViewById(R.id.header_email);
        nameView = (TextView) header.findViewById(R.id.header_username);
        avatarView = (ImageView) header.findViewById(R.id.circle_image);
        loadHeader();

        /**
         * ProgressBar
         * */
        loadingBar = (ProgressBar) findViewById(R.id.loading);
    }

    @Override
    public void onBackPressed() {

        if (forceBackToMain) {

            NavigationHelper.openSearchOffers(this);
        } else {
            finish();
            super.onBackPressed();
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // The loading bar is hidden here because navigateToTarget shows it just before it starts
        // another screen, and this screen resumes when the user comes back. While in chat mode,
        // the current_chat_user preference is present exactly while this screen is in the
        // foreground.
        try{

            loadingBar.setVisibility(View.GONE);

            AppUtils.logMessage("### expandGroup", " "+groupIndex);

            if (chatId != -1) {
                prefs.edit().putString("current_chat_user", chatListState).apply();
            }

            // Re-expands the group this screen was opened from. If the menu list is not built yet,
            // or the index is -1, the call throws and the catch below logs it.
            menuList.expandGroup(groupIndex);
        }
        catch(Throwable t){
            Log.e("Error"," "+t.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (chatId != -1) {
            // Removing the key when the screen leaves the foreground pairs with the write in
            // onResume.
            prefs.edit().remove("current_chat_user").apply();
        }
    }

    @Override
    public void onDestroy() {
        // Passing true also clears the WebView's disk cache, not only its memory cache.
        webView.clearCache(true);
        appManager.appHelper.unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The toolbar's up/home button behaves the same as onBackPressed.
            case android.R.id.home:
                // When the user selects a menu item, the framework calls this method.
                if (forceBackToMain) {

                    NavigationHelper.openSearchOffers(this);
                } else {
                    finish();
                    super.onBackPressed();
                }
                handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean handlePtviewScheme(){
        boolean shouldEnd = false;
        try{
            if(url!=null){
                String scheme = Uri.parse(url).getScheme();
                AppUtils.logMessage("##### SCHEME", " "+scheme);
                if (scheme.equals("ptview")) {
                    Intent i =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    shouldEnd = true;
                }
            }
        }
        catch(Throwable t){

        }
        return shouldEnd;
    }

    /**
     * login required
     * */
    private void openChat() {
        if(!AppUtils.isNetworkAvailable(context)){
            hideLoading();
            AppUtils.showNoInternetToast(context);
        }
        else{
            if(!appManager.getSessionManager().isLoggedIn()) {
                // operation requires login first
                hideLoading();
                Snackbar.make(contentLayout, context.getString(R.string.login_required_for_chat), Snackbar.LENGTH_LONG).show();
            }
            else{

                JSONObject internalRequest = new JSONObject();
                try {

                    String date = DateUtils.formatNow();

                    internalRequest.put("u", email);
                    internalRequest.put("d", date);

                    internalRequest.put("t", terminalId);

                } catch (Throwable t) {

                    hideLoading();
                    Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
                    return;
                }

                AppUtils.addDeviceInfo(internalRequest, context);

                JSONObject externalRequest = AppUtils.buildSignedRequest("viewChatWeb", internalRequest, terminalId, context);

                AppUtils.logMessage("####### INTERNO: ", internalRequest.toString());
                AppUtils.logMessage("####### EXTERNO: ", externalRequest.toString());

                sendChatRequest(externalRequest);
            }
        }

    }

    /**
     * Posts the signed request as a UTF-8 JSON body to the chat controller endpoint. A new OkHttp
     * client is built for each call, with 20-second connect and read timeouts. Retrofit's
     * asynchronous callbacks run on the main thread, so the handlers below can touch views
     * directly.
     */
    void sendChatRequest(JSONObject request) {

        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(20, TimeUnit.SECONDS);
        client.setConnectTimeout(20, TimeUnit.SECONDS);

        TypedInput in = null;
        try {
            in = new TypedByteArray("application/json", request.toString().getBytes("UTF-8"));


            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CHAT_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(client));

            RestAdapter adapter = builder.build();

            ApiEndpointInterface methods = adapter.create(ApiEndpointInterface.class);


            Callback<StartChatWebResponse> cb = new Callback<StartChatWebResponse>() {

                public void success(StartChatWebResponse res, Response response) {
                    handleStartChatResponse(res, response);
                }


                public void failure(RetrofitError retrofitError) {

                    hideLoading();

                    if(retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)){


                        Toast.makeText(getApplicationContext(), retrofitError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    else{

                        Toast.makeText(getApplicationContext(), retrofitError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                // An error code of 0 with a URL opens ChatWeb with that URL in the "url" extra,
                // provided the network is still available. A non-zero code shows the server's
                // error text, or a generic message when that text is null. A null response ends in
                // the NullPointerException catch.
                public void handleStartChatResponse(StartChatWebResponse res, Response response) {

                    hideLoading();

                    try {
                        if(res.getEc() == 0)
                        {

                            if (res.getUrl() != null) {

                                if(AppUtils.isNetworkAvailable(context)){
                                    // abrir la url en el webview
                                    Intent intent = new Intent(context, ChatWeb.class);
                                    Bundle args = new Bundle();
                                    args.putString("url", res.getUrl());
                                    intent.putExtras(args);

                                    context.startActivity(intent);
                                }
                                else{
                                    AppUtils.showNoInternetToast(context);
                                }
                            }
                            else{
                                Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
                            }
                        }

                        else
                        {

                            if(res.getEd() == null){

                                Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
                            }
                            else{

                                Snackbar.make(contentLayout, res.getEd(), Snackbar.LENGTH_LONG).show();
                            }


                        }
                    }
                    catch(NullPointerException e){

                        if(res == null || res.getEd() == null){

                            Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            };

            methods.createStartChatWebRequest(in, cb);
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " "+e.getMessage());

            hideLoading();
            Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
        }


    }

    /**
     * The toolbar's own title is cleared because the custom toolbar_title TextView shows the title
     * in a Roboto font. The navigation icon is tinted white, and the detail icon is hidden.
     */
    private void setupToolbar() {

        toolbar.setTitle("");

        toolbar.setNavigationIcon(R.drawable.ic_menu);
        AppUtils.tintDrawable(toolbar.getNavigationIcon(), getResources().getColor(R.color.white));


        final TextView tv = (TextView) toolbar.findViewById(R.id.toolbar_title);

        tv.setText(title);

        setSupportActionBar(toolbar);

        tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

        detailIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Field initializers run before onCreate, so both positions are 0 at first. onCreate then
     * overwrites them with the group position taken from the extras.
     */
    private int defaultPosition = 0, targetPosition = defaultPosition;

    private String pendingValue = null;

    /**
     * Hides both the inline loading bar and the menus progress dialog. Any exception from dismiss
     * is swallowed, for example when the window is already gone.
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
     * Event bus
     * */
    @Subscribe
    public void onMessageReceived(ParamsHolder params) {

        // The ParamsHolder's width and height are read as event codes. Only the pair width 14 and
        // height 0 is handled: it opens a store page for a browser package. All other pairs are
        // ignored.
        switch (params.getWidth()) {

            case 14:

                switch (params.getHeight()) {

                    case 0:

                        Intent installChrome = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.chrome"));
                        startActivity(installChrome);

                    break;
                }

            break;
        }
    }


    @Subscribe
    public void getUpdatedOrdersEvent(StringBox link) {
        Log.wtf("*** ChatWeb", "getUpdatedOrdersEvent ***");
        Log.wtf("***URL actual: ", " " + webView);
        chatReloaded = true;
        webView.loadUrl("javascript:updateChat()");
        notifyChatUpdate();
    }

    /**
     * Shows progressDialog, builds the inner request with email, terminal id and current date, and
     * signs it as "menus.get". The log line after the call runs before any response arrives, so it
     * shows the cached list.
     */
    private void loadMenus() {

        progressDialog = ProgressDialog.show(context, null, getString(R.string.loading));

        JSONObject internalRequest = new JSONObject();

        try {


            internalRequest.put("u", email);

            internalRequest.put("t", terminalId);

            String date = DateUtils.formatNow();

            internalRequest.put("d", date);

        } catch (Throwable t) {

        }

        AppUtils.addDeviceInfo(internalRequest, context);

        JSONObject externalRequest = AppUtils.buildSignedRequest("menus.get", internalRequest, terminalId, context);

        AppUtils.logMessage("#### INTERNO", " "+internalRequest.toString());
        AppUtils.logMessage("#### EXTERNO", " "+externalRequest.toString());

        requestMenus(externalRequest);

        AppUtils.logMessage("#### MENUS RECIBIDOS", " "+appManager.getAdminUrls());
    }

    /**
     * Posts the signed request to the client controller with 20-second timeouts. Every path except
     * a successful decrypt goes through the same fallback. That fallback hides the dialog and
     * stamps the sync date as now, so no new fetch happens for 30 minutes. It then loads an empty
     * menu list and builds the drawer from it.
     */
    private void requestMenus(JSONObject request) {

        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(20, TimeUnit.SECONDS);
        client.setConnectTimeout(20, TimeUnit.SECONDS);

        TypedInput in = null;
        try {
            in = new TypedByteArray("application/json", request.toString().getBytes("UTF-8"));


            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(client));

            RestAdapter adapter = builder.build();

            ApiEndpointInterface methods = adapter.create(ApiEndpointInterface.class);

            // OBTIENE TODOS LOS MENUS DEL BACKEND DE PT
            Callback<MenusListResponse> cb = new Callback<MenusListResponse>() {

                public void success(MenusListResponse res, Response response) {
                    handleMenusResponse(res, response);
                }

                public void failure(RetrofitError retrofitError) {

                    hideLoadingDialog();

                    if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {

                    }

                    appManager.setSyncDate(new Date());

                    parseMenus((String) null);

                    buildMenu(); // los crea

                    setNavigationListener(navigationView);

                    setupDrawerToggle();

                }

                public void handleMenusResponse(MenusListResponse res, Response response) {

                    if(res != null){

                        if(res.getEc() == 0){

                            String encryptedList = res.getMenus();

                            String secretKey = prefs.getString("sk", "");

                            // The menus arrive encrypted, and they are decrypted with the "sk"
                            // value read from preferences now. A null result is treated as a
                            // failure and takes the fallback path.
                            String json = CryptoUtils.decrypt(secretKey, encryptedList);

                            hideLoadingDialog();

                            if(json!=null){

                                AppUtils.logMessage("*** MENUS-DINAMICOS: ", json);

                                // parseMenus builds the drawer itself when the JSON parses, so no
                                // build call follows here.
                                parseMenus(json);

                            }
                            else{

                                appManager.setSyncDate(new Date());

                                parseMenus((String) null);

                                buildMenu();

                                setNavigationListener(navigationView);

                                setupDrawerToggle();
                            }

                        }
                        else if(res.getEc() == 1){

                            // error

                            hideLoadingDialog();

                            appManager.setSyncDate(new Date());

                            parseMenus((String) null);

                            buildMenu(); // los crea

                            setNavigationListener(navigationView);

                            setupDrawerToggle();
                        }
                        else{

                            // error

                            hideLoadingDialog();

                            Toast.makeText(getApplicationContext(), res.getEd(), Toast.LENGTH_LONG).show();

                            appManager.setSyncDate(new Date());

                            parseMenus((String) null);

                            buildMenu(); // los crea

                            setNavigationListener(navigationView);

                            setupDrawerToggle();

                        }

                    }
                    else {

                        hideLoadingDialog();

                        // cargar menus en blanco

                        appManager.setSyncDate(new Date());

                        parseMenus((String) null);

                        buildMenu(); // los crea

                        setNavigationListener(navigationView);

                        setupDrawerToggle();

                        try {

                            Toast.makeText(getApplicationContext(), res.getEd(), Toast.LENGTH_LONG).show();
                        }
                        catch (NullPointerException e){


                            Log.e("Exception: ", ""+e.toString());
                        }
                    }
                }
            };

            methods.createGetMenusRequest(in, cb);
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " "+e.getMessage());

            hideLoadingDialog();

            appManager.setSyncDate(new Date());

            parseMenus((String) null);

            buildMenu(); // los crea

            setNavigationListener(navigationView);

            setupDrawerToggle();
        }


    }

    /**
     * Sets both clients and the settings. On API 21 and above, HTTP content inside HTTPS pages is
     * blocked. The blocking loading dialog is shown before the first load and dismissed in
     * onPageFinished.
     */
    private void setupWebView() {

        webView.setWebViewClient(new UrlWebViewClient());

        webView.setWebChromeClient(new FileChooserChromeClient());

        configureWebSettings();

        if (Build.VERSION.SDK_INT >= 21) {

            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();


        webView.loadUrl(url);

    }

    private class UrlWebViewClient extends WebViewClient {

        /**
         * Always returns true, even when no activity can handle the URL (that case is only
         * logged), so the WebView never loads a URL sent here.
         */
        public boolean openExternalUrl(String urlExt){


            Intent findStores = new Intent(Intent.ACTION_VIEW, Uri.parse(urlExt));
            try {
                startActivity(findStores);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, " " + e.getMessage());
            }

            return true;
        }

        /**
         * Returning true means the app handled the URL and the WebView does not load it. The order
         * matters: deep links are checked first, then the messenger host, then ptview:, then
         * allInWebView, and only after that the rules for semicolon-separated URLs and the listed
         * hosts.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;

            AppUtils.logMessage("####URL - OVERRIDE", url);

            if (AppUtils.handleDeepLink(url, context, PellaVoWebViewActivity.this)) {
                handled = true;

            } else if(url.startsWith("https://www.messenger.com/")){

                Boolean isFacebookInstalled = false;

                try {
                    // getPackageInfo throws NameNotFoundException when the package is not
                    // installed, so the exception decides which branch runs.
                    context.getPackageManager().getPackageInfo("com.facebook.orca", PackageManager.GET_ACTIVITIES);
                    isFacebookInstalled = true;
                } catch (PackageManager.NameNotFoundException e) {
                    isFacebookInstalled = false;
                }

                if (isFacebookInstalled) {

                    long idPagePellaVo = 429291840796205L;

                    Uri uri = Uri.parse("fb-messenger://user/");
                    // withAppendedId adds the numeric id as the last path segment of the messenger
                    // user URI.
                    uri = ContentUris.withAppendedId(uri, idPagePellaVo);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
                else {

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                    startActivity(i);
                }

                handled = true;
            }
            else if(url.startsWith("ptview:")){
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                handled = true;

            }
            /* All in a Webview by default will be opened on-webview, otherwise open in external browser */
            else if (allInWebView) {

                handled = false;

            } else {

                try{
                    String[] subs = url.split(";");
                    if(subs!=null){
                        if(subs.length>4){
                            String pellavoCode = null;
                            if(subs[3].toString().startsWith("S.m=")){
                                pellavoCode = subs[3].toString().substring("S.m=".length());
                            }

                            if(pellavoCode!=null) {
                                Uri uri = Uri.parse("pellavo://?m=" + pellavoCode);
                                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(i);
                                handled = true;
                            }
                            else{
                                handled = openExternalUrl(url);
                            }
                        }
                        else{
                            if(url.contains("portal.example")){

                                handled = false;
                            }
                            else if(url.contains("service.lender.example")){

                                handled = false;
                            }
                            else if(url.contains("partner.example")){

                                handled = false;
                            }
                            else{
                                handled = openExternalUrl(url);
                            }
                        }
                    }
                    else{
                        handled = openExternalUrl(url);
                    }
                }
                catch(Exception e){
                    Log.e(TAG, " " + e.getMessage());

                    handled = openExternalUrl(url);
                }
            }

            return handled;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The load dialog must be dismissed here, since setupWebView shows it with no other
            // way to close it.
            loadingDialog.dismiss();

            // In chat mode every finished page is fetched again in the background to read its chat
            // id, except the one page finish that follows a JS update, which only resets the flag.
            if (chatId != -1) {

                if(!chatReloaded){
                    fetchChatId(url);
                }
                else{
                    chatReloaded = false;
                }
            }

        }


    }

    private class FileChooserChromeClient extends WebChromeClient {


        /**
         * Any earlier callback is completed with null first, since the WebView waits for one
         * result per chooser. The chooser always offers images from content providers. A camera
         * capture is added only when a camera activity exists and the temporary file could be
         * created. The result comes back in onActivityResult with request code 1.
         */
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> callback,
                FileChooserParams fileChooserParams){


            // Double check that we don't have any existing callbacks
            if(filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }

            filePathCallback = callback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if(takePictureIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", cameraImagePath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Unable to create Image File", ex);
                }

                // Continue only if the File was successfully created
                if(photoFile != null) {
                    // The camera app writes the full-size image to this file through EXTRA_OUTPUT.
                    // The path is kept with a "file:" prefix so that Uri.parse gives a file URI
                    // later.
                    cameraImagePath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                }
                else {
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if(takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, 1);

            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Other request codes, or a result with no pending callback, go to the default handling.
        if(requestCode != 1 || filePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        Uri[] results = null;

        // Check that the response is a good one
        if(resultCode == Activity.RESULT_OK) {
            // With RESULT_OK and no data, the photo is assumed to be in cameraImagePath; with
            // data, the picked content URI is used. A cancel leaves results null. The callback is
            // then always completed and cleared, so the next chooser can open.
            if(intent == null) {
                // If there is not data, then we may have taken a photo
                if(cameraImagePath != null) {
                    results = new Uri[]{Uri.parse(cameraImagePath)};
                }
            } else {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }

        filePathCallback.onReceiveValue(results);
        filePathCallback = null;

    }

    /**
     * The page opens zoomed out to a 30 percent initial scale, with a wide viewport, overview mode
     * and pinch zoom. JavaScript is enabled because the chat page's updateChat function is called
     * through loadUrl. DOM storage is enabled as well.
     */
    private void configureWebSettings() {
        webView.getSettings().setPluginState(WebSettings.PluginState.OFF);

        WebSettings settings = webView.getSettings();

        webView.setInitialScale(30);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);

        /*
        * DOM storage is a more powerful, easier to use, and more secure alternative to
        * HTTP cookies used for client-side session storage.
        * */
        webView.getSettings().setDomStorageEnabled(true);


    }

    /**
     * Takes a View so it can be bound as a click handler from a layout. It behaves exactly like
     * the back button.
     */
    public void navigateToCouponsLists(View view) {

        onBackPressed();
    }

    /**
     * True when mode is true, when there is no sync date, or when at least 30 minutes have passed.
     * For example, a sync 29 minutes ago gives false and one 30 minutes ago gives true.
     */
    private boolean shouldRefreshMenus(boolean mode) {

        if(mode){

            return true;
        }
        if (appManager.getSyncDate() == null || Long.valueOf(30L) <= DateUtils.minutesSince(appManager.getSyncDate())) {

            return true;
        } else {

            return false;
        }
    }

    /**
     * Reads a JSON array of menu objects, using "" for any missing key. It stores the list in
     * ApplicationManager, stamps the sync date and builds the drawer. A null json only stores an
     * empty list, and the caller builds the drawer. A parse error stores an empty list and builds
     * the drawer here.
     */
    private void parseMenus(String json) {

        final Context context = this;

        try {

            if(json!=null){
                JSONArray array = new JSONArray(json);

                if (array != null) {

                    ArrayList<AdminURL> elements = new ArrayList<>();

                    int size = array.length();

                    for (int i = 0;
                         i < size;
                         i++) {

                        JSONObject menu = array.getJSONObject(i);

                        String name = "";
                        if (menu.has("menu")) {
                            name = menu.getString("menu");
                        }

                        String name_en = "";
                        if (menu.has("menu_en")) {
                            name_en = menu.getString("menu_en");
                        }

                        String detail = "";
                        if (menu.has("detail")) {
                            detail = menu.getString("detail");
                        }
                        String detail_en = "";
                        if (menu.has("detail_en")) {
                            detail_en = menu.getString("detail_en");
                        }
                        String url = "";
                        if (menu.has("url")) {
                            url = menu.getString("url");
                        }
                        String img = "";
                        if (menu.has("img")) {
                            img = menu.getString("img");
                        }
                        AdminURL newElement = new AdminURL(name,name_en, detail, detail_en, url, img);

                        elements.add(newElement);
                    }

                    appManager.loadAdminUrls(elements, context);

                    // Update web service synchronization date in the ApplicationManager
                    appManager.setSyncDate(new Date());

                    this.buildMenu();

                    setNavigationListener(navigationView);
                    setupDrawerToggle();
                }
            }
            else{

                ArrayList<AdminURL> elements = new ArrayList<>();

                appManager.loadAdminUrls(elements, context);

            }


        } catch (JSONException e) {
            Log.e("Exception", " "+e.getMessage());

            ArrayList<AdminURL> elements = new ArrayList<>();

            appManager.loadAdminUrls(elements, context);
            this.buildMenu();
            setNavigationListener(navigationView);
            setupDrawerToggle();

        }

    }


    /**
     * Adds one item per admin URL to the navigation menu, in group menuHome, using the index as
     * both id and order. The title is the Spanish text when the locale language is "es", matched
     * without case, and the English text otherwise. The expandable list that follows is built from
     * the same list.
     */
    private void buildMenu() {
        ArrayList<AdminURL> menuItems = appManager.getAdminUrls();

        if (menuItems != null) {

            for (int i = 0; i < menuItems.size(); i++) {


                Menu subMenu = navigationView.getMenu();

                String name = menuItems.get(i).getMenu();


                String img = menuItems.get(i).getImg();
                String YourDynamicItem = name;

                MenuItem item;

                   if(!language.equalsIgnoreCase("ES")){

                       YourDynamicItem = menuItems.get(i).getMenu_en();
                   }
                   item = subMenu.add(R.id.menuHome, i, i, YourDynamicItem );


                Drawable icon = null;

                // The fallback settings icon is fetched only on API 21 and above. On older
                // versions an item without an image URL keeps a null icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    icon = getDrawable(R.drawable.ic_settings);
                }


                // A non-empty image URL is loaded asynchronously and replaces the icon when it
                // arrives. If the load fails, the item keeps no icon.
                if (img != null && !img.isEmpty()) {

                    loadMenuIcon(item, img);

                }
                if (img == null || img.isEmpty()){

                    item.setIcon(icon);

                }



            }


            /**
             * ExpandableListView
             * */

            menuList = (ExpandableListView) findViewById(R.id.navigationmenu);

            fillMenuLists();

            // Reads the menuItems field filled by fillMenuLists, not the local list declared
            // above, although both come from the same admin URL list.
            menuAdapter = new SubmenuAdapter(this, this.menuItems, submenuMap,
                    menuList, defaultPosition, childIndex);

            menuList.setAdapter(menuAdapter );
            menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {

                    AppUtils.logMessage("####","submenu item clicked. i: "+i+", i1: "+i1+", l: "+l);
                    AdminURL childUrl = (AdminURL)menuAdapter.getChild(i,i1);

                    AppUtils.logMessage("#### URL-SUB-MENU", childUrl.getUrl());
                    onMenuItemSelected(childUrl, i, i1);
                    // Returning false keeps the list's default handling, so a group click still
                    // expands or collapses the group after onMenuItemSelected runs.
                    return false;
                }

            });

            menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {

                    AppUtils.logMessage("####","heading clicked. "+i+", l: "+l);
                    AdminURL element = (AdminURL)menuAdapter.getGroup(i);

                    AppUtils.logMessage("#### URL-MENU", element.getUrl());

                    onMenuItemSelected(element, i, -1);
                    return false;
                }

            });

            applyMenuFonts(navigationView);
        }
    }

    /**
     * Records the clicked positions first, so that a new instance receives them. A group with
     * children does nothing more here. A childless group with a URL, or a child with a URL, opens
     * a new instance with localized title and details and all_in_webview set to true. A childless
     * group without a URL navigates to its go_to position. A child without a URL does nothing.
     */
    private void onMenuItemSelected(AdminURL element, int groupPos, int childPos) {

        groupIndex = groupPos;
        childIndex = childPos;

        if(childPos == -1){
            int childrenCount = menuAdapter.getChildrenCount(groupPos);
            if(childrenCount <= 0){

                if(element.getUrl() != null && !(element.getUrl().isEmpty())){

                    // El menú principal va directo a una URL sin submenus...
                    // y muestran la webview para esa URL

                    Intent intent = new Intent(context, PellaVoWebViewActivity.class);

                    Bundle args = new Bundle();
                    AppUtils.logMessage("###MENU. IR A URL", language);

                    if(language.equalsIgnoreCase("ES")){
                        args.putString("title", element.getMenu());
                    }
                    else{
                        args.putString("title", element.getMenu_en());
                    }

                    if(language.equalsIgnoreCase("ES")){
                        args.putString("details", element.getDetail());
                    }
                    else{
                        args.putString("details", element.getDetail_en());
                    }
                    args.putString("url", element.getUrl());
                    // For a group, "position" is the group index. The child branch below puts
                    // targetPosition there instead.
                    args.putInt("position", groupPos);

                    AppUtils.logMessage("+++ GROUP_POSITION", " "+groupIndex);
                    AppUtils.logMessage("+++ CHILD_POSITION", " "+childIndex);

                    args.putInt("group.position", groupIndex);
                    args.putInt("child.position", childIndex);

                    args.putBoolean("all_in_webview", true);
                    intent.putExtras(args);

                    context.startActivity(intent);
                }
                else{

                    targetPosition = element.getGo_to();

                    pendingNavigation = true;
                    AppUtils.logMessage("###MENU CLICK IR A: ", targetPosition+"");
                    navigateToTarget();
                }
            }

        }
        else{

            if(element.getUrl() != null && !(element.getUrl().isEmpty())){

                Intent intent = new Intent(context, PellaVoWebViewActivity.class);

                Bundle args = new Bundle();
                AppUtils.logMessage("###MENU. IR A URL", language);

                if(language.equalsIgnoreCase("ES")){
                    args.putString("title", element.getMenu());
                }
                else{
                    args.putString("title", element.getMenu_en());
                }

                if(language.equalsIgnoreCase("ES")){
                    args.putString("details", element.getDetail());
                }
                else{
                    args.putString("details", element.getDetail_en());
                }
                args.putString("url", element.getUrl());
                args.putInt("position", targetPosition);

                AppUtils.logMessage("+++ GROUP_POSITION", " "+groupIndex);
                AppUtils.logMessage("+++ CHILD_POSITION", " "+childIndex);

                args.putInt("group.position", groupIndex);
                args.putInt("child.position", childIndex);
                args.putBoolean("all_in_webview", true);
                intent.putExtras(args);

                context.startActivity(intent);
            }
        }


    }

    /**
     * Rebuilds both collections from scratch, in admin URL order, so group index i matches item i.
     */
    private void fillMenuLists() {
        menuItems = new ArrayList<>();
        submenuMap = new HashMap<>();

        for (AdminURL x : appManager.getAdminUrls()) {
            menuItems.add(x);
            submenuMap.put(x, x.getSubmenus());
        }
    }

    /**
     * Header configuration
     * */
    private void loadHeader() {


        if(appManager.getSessionManager().isLoggedIn()){

            if (avatarUrl != null && !avatarUrl.isEmpty()) {

                Glide.with(context).load(avatarUrl)
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.header)
                        .error(R.drawable.header)


                        .into(new BitmapImageViewTarget(avatarView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                avatarView.setImageDrawable(circularBitmapDrawable);
                            }
                        });

                // Writing the name of the user in the header (drawer layout)
            }

            if (userName != null && !userName.isEmpty()) {
                emailView.setText(String.format(getString(R.string.hola_usuario), userName));
            }
        }
        else{

            emailView.setText(getString(R.string.welcome_message));

            nameView.setText(getString(R.string.saludo));
        }

        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        emailView.setTypeface(face);
        nameView.setTypeface(face);
    }

    /**
     * Navigation drawer
     */
    private void setNavigationListener(final NavigationView navigationView) {
        // Finds the clicked item's position by comparing titles without case across the top-level
        // items. With duplicate titles the last match wins, and when nothing matches nothing
        // happens. selectNavItem only records the target; it does not open a screen.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                menuItem.setChecked(true);

                String title = menuItem.getTitle().toString();
                int position = -1;
                Menu menuPrincipal = navigationView.getMenu();

                for(int i = 0; i< menuPrincipal.size(); i++){


                    if(menuPrincipal.getItem(i).getTitle().toString().equalsIgnoreCase(title)){

                        position = i;
                    }
                }

                if(position >-1){
                    selectNavItem(position, title);
                }


                return true;
            }
        });
    }


    /**
     * The overridden callbacks only call super. The toggle is registered as the drawer's listener,
     * and each call replaces the previous toggle.
     */
    private void setupDrawerToggle() {

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            // This method will invoke AFTER DrawerLayout's onDrawerClosed event
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            // This method will invoke AFTER DrawerLayout's onDrawerOpened event
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

    }

    /**
     * Maps a position to a screen. Positions 0 to 10 and 13 are handled, and any other position
     * does nothing. Most cases check the network and then the login state, show a Snackbar when a
     * check fails, and show the loading bar before starting the next screen; onResume hides the
     * bar again.
     */
    private void navigateToTarget() {

        if (pendingNavigation) {

            switch (targetPosition) {

                case 0: // Tus ofertas

                    openSearchOffers();

                    break;

                case 1:// Amigos PellaVo

                    Intent amigosActivity = new Intent(context, FriendsActivity.class);
                    context.startActivity(amigosActivity);

                    break;

                case 2:// Pagar


                    if(AppUtils.isNetworkAvailable(context)) {

                        if (appManager.getSessionManager().isLoggedIn()) {

                            loadingBar.setVisibility(View.VISIBLE);

                            Intent richIntent = new Intent(context, PagarActivityNEW.class);
                            context.startActivity(richIntent);

                        } else {

                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else{

                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }

                    break;

                case 3: // Tarjetas

                    if (AppUtils.isNetworkAvailable(context)) {

                        if (appManager.getSessionManager().isLoggedIn()) {

                            loadingBar.setVisibility(View.VISIBLE);

                            // Defaults to true, so the card list opens unless the stored flag is
                            // explicitly false, in which case the onboarding screen opens.
                            Boolean skipOnBoardingCards = prefs.getBoolean("skip_onboarding_cards", true);

                            if (skipOnBoardingCards) {

                                Intent listaTarjetasActivity = new Intent(context, ListaTarjetasActivityFINAL.class);
                                context.startActivity(listaTarjetasActivity);
                            } else {

                                Intent onBoardingTarjetasActivity = new Intent(context, OnBoardingTarjetasActivity.class);
                                context.startActivity(onBoardingTarjetasActivity);
                            }


                        } else {

                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();

                        }

                    } else {

                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();

                    }

                    break;

                case 4: // Productos

                    loadingBar.setVisibility(View.VISIBLE);

                    Intent productosActivity = new Intent(context, ListProductPTActivityNEW.class);
                    context.startActivity(productosActivity);

                    break;


                case 5: // Cupones

                    if (AppUtils.isNetworkAvailable(context)) {

                        if (appManager.getSessionManager().isLoggedIn()) {

                            loadingBar.setVisibility(View.VISIBLE);

                            Intent richIntent = new Intent(context, MisCuponesActivity.class);
                            context.startActivity(richIntent);

                        } else {

                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();

                        }

                    } else {

                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();

                    }


                    break;

                case 6: // Compras

                    if (AppUtils.isNetworkAvailable(context)) {

                        if (appManager.getSessionManager().isLoggedIn()) {

                            loadingBar.setVisibility(View.VISIBLE);

                            Intent richIntent = new Intent(context, MyOperationsActivity.class);
                            context.startActivity(richIntent);

                        } else {

                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();

                        }

                    } else {

                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();

                    }

                    break;

                case 7: //Chat --> PT

                    if (AppUtils.isNetworkAvailable(context)) {

                        loadingBar.setVisibility(View.VISIBLE);

                        // Requiere login
                        openChat();

                    } else {

                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();

                    }


                    break;
                case 8: // Encontrados

                    if (AppUtils.isNetworkAvailable(context)) {
                        loadingBar.setVisibility(View.VISIBLE);

                        Intent findStores = new Intent(context, VerComerciosActivityNEW.class);
                        findStores.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        findStores.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(findStores);
                    } else {

                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();

                    }

                    break;

                case 9: // Quiero comprar

                    if (AppUtils.isNetworkAvailable(context)) {


                        if (appManager.getSessionManager().isLoggedIn()) {

                            loadingBar.setVisibility(View.VISIBLE);

                            Intent crearQuiero = new Intent(context, IWantActivity.class);
                            startActivity(crearQuiero);

                        } else {

                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();

                        }

                    } else {

                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();

                    }

                    break;


                case 10: // Configuración

                    loadingBar.setVisibility(View.VISIBLE);
                    startActivity(new Intent(context, SettingsActivity.class));

                    break;

                case 13: // Keys intent

                    loadingBar.setVisibility(View.VISIBLE);

                    Intent mesActivity = new Intent(context, MyKeysActivity.class);
                    context.startActivity(mesActivity);

                    break;
            }

        }

    }

    // Called when a drawer item is selected
    private void selectNavItem(int position, String title) {

        drawerLayout.closeDrawers();
        setTitle(title);

        targetPosition = position;

        if (targetPosition != defaultPosition) {
            pendingNavigation = true;
        }
    }

    /**
     * Wraps every title, submenu items included, in a span that uses the Roboto asset. Each item
     * gets its own span.
     */
    private void applyMenuFonts(NavigationView navigationView) {
        Menu menu = navigationView.getMenu();
        for (int menuItemNo = 0; menuItemNo < menu.size(); menuItemNo++) {
            MenuItem menuItem = menu.getItem(menuItemNo);

            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToItem(subMenuItem);
                }
            }
            applyFontToItem(menuItem);
        }
    }

    private void applyFontToItem(MenuItem item) {

        // The font asset is loaded again for every item.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("", face);
        // Apply the custom typeface to the menu item's title
        SpannableString mNewTitle = new SpannableString(item.getTitle());
        mNewTitle.setSpan(typefaceSpan, 0, mNewTitle.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(mNewTitle);
    }

    /**
     * Starts search offers in a new task and finishes this screen.
     */
    private void openSearchOffers() {

        // search offers
        Intent searchOffers = new Intent(context, SearchOffersActivity.class);
        searchOffers.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        searchOffers.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(searchOffers);

        finish();
    }


    /**
     * Dismisses only the menus progress dialog. The inline loading bar stays as it is, unlike in
     * hideLoading.
     */
    private void hideLoadingDialog() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    private void loadMenuIcon(final MenuItem item, String url) {

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                item.setIcon(drawable);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        pendingTargets.add(target);

        Picasso.with(this).load(url).into(target);
    }





    /**
     * Runs ChatIdTask on the AsyncTask executor, so the fetch stays off the main thread.
     */
    private void fetchChatId(String url) {

        new ChatIdTask(url).execute();

    }

    /**
     * Downloads the page again and reads its idchat meta tag. With no tag, the chat list state is
     * stored. With a tag, its content becomes current_chat_user, and that chat's stored messages
     * are removed inside a Realm write transaction. Any failure is only logged.
     */
    private class ChatIdTask extends AsyncTask<Void, Void, Void> {

        private String url = null;
        /**
         * Set when the task is built, so the elapsed time also includes any wait in the executor
         * queue.
         */
        private long startTime = System.currentTimeMillis();

        public ChatIdTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {

        }

        protected Void doInBackground(Void... params) {
            Log.wtf("###", "getting id chat...");

            try {
                org.jsoup.nodes.Element meta_idChat = HtmlFetcher.connect(url).get().head().getElementsByAttributeValue("name", "idchat").first();

                if (meta_idChat == null) {

                    Log.wtf("####meta_idchat", " estoy en el listado");

                    chatListState = "viewing_chats_lists";

                    prefs.edit().putString("current_chat_user", chatListState).apply();

                } else {

                    String idChat = meta_idChat.attr("content");

                    if (idChat != null) {
                        Log.wtf("####idChat", idChat);
                        chatListState = idChat;
                    }

                    if (chatListState != null) {

                        prefs.edit().putString("current_chat_user", chatListState).apply();
                        Log.wtf("####Guardo ", "el current id chat: " + chatListState);

                        Log.wtf("####", "Limpio todos los mensajes que tenía pendientes para este chat");

                        // A Realm instance can only be used on the thread that opened it, so the
                        // background thread opens its own instance and closes it after the commit.
                        Realm bgRealm = Realm.getDefaultInstance();
                        RealmResults<ChatMessage> unread = DBOperations.getChatMessagesFromChatID(bgRealm, chatListState);

                        bgRealm.beginTransaction();
                        unread.clear();
                        bgRealm.commitTransaction();
                        bgRealm.close();


                    }
                }

            } catch (Exception e) {

                Log.e("Exception", " " + e.getMessage());

            }
            return null;
        }

        protected void logElapsedTime(Void result) {

            // Integer division gives whole seconds, so 2500 ms is logged as 2.
            long elapsed = System.currentTimeMillis() - startTime;
            Log.wtf("****** ELAPSED TIME ", " "+ (elapsed / 1000) + "s.");
        }

        @Override
        protected void onPostExecute(Void result) {
            logElapsedTime(result);
        }

        @Override
        protected void onCancelled() {
        }


    }


    /**
     * Allows up to 3 simultaneous streams on the music stream and maps the message resource to its
     * loaded sound id. SoundPool.load works asynchronously, so a play right after init may stay
     * silent.
     */
    public static void initSounds(Context context) {
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
        soundIds = new HashMap(1);
        soundIds.put(R.raw.message, soundPool.load(context, R.raw.message, 1));
    }

    /**
     * Plays at full volume on both channels, priority 1, no loop, normal rate. The sound passed in
     * must be a key in soundIds, and only R.raw.message is ever added.
     */
    public void playSound(int sound) {
        if (soundPool == null || soundIds == null) {
            initSounds(context);
        }
        /** Play sound */
        float streamVolume = 1;

        soundPool.play((Integer) soundIds.get(sound), streamVolume, streamVolume, 1, 0, 1f);
    }

    /**
     * Otto delivers events on the thread that posted them, so the sound is played through the UI
     * thread.
     */
    private void notifyChatUpdate() {
        runOnUiThread(new Runnable() {
            public void run() {
                playSound(R.raw.message);
            }
        });


    }



    /**
     * The name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp and "_". createTempFile then adds a
     * random part and ".jpg" in the public Pictures directory, and throws IOException when it
     * cannot create the file.
     */
    private File createImageFile() throws IOException

    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }

}
