/*
 * Shows a list of the phone's contacts so the user can tick some and send them to the server in a
 * signed "enrollFriends" request, and hosts the app's side navigation drawer. onCreate reads the
 * stored email, terminal id, avatar URL and phone number, sets up the toolbar, and either builds
 * the drawer from the cached admin menu list or first fetches, decrypts and parses a fresh list
 * when the cache is 30 minutes old or more or an update is required. A non-cancelable dialog then
 * asks for consent; accepting starts ContactsLoadTask, which reads the phone book on a background
 * thread behind a progress bar and hands the result to showContacts. The invite action collects
 * the selected rows, posts them, shows the outcome in a toast and leaves the screen. Drawer clicks
 * either open a web view for entries with a URL or set currentSection and pendingNavigation, which
 * handlePendingNavigation turns into the matching activity.
 */
package com.pellavo.paythunderexpress;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.paythunderexpress.adapter.ContactAdapter;
import com.pellavo.paythunderexpress.adapter.SubmenuAdapter;
import com.pellavo.paythunderexpress.design.CustomTypefaceSpan;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.Contact;
import com.pellavo.paythunderexpress.model.ContactDO;
import com.pellavo.paythunderexpress.model.responses.BaseResponse;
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

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Activity for the Friends Promo
 */
public class FriendsActivity extends BaseActivity2 {

    /**
     * Always this activity once onCreate has run; the network callbacks and the inner task use it
     * to build dialogs, toasts, snackbars and intents.
     */
    private Context context = null;
    /**
     * Used here for the login state, the cached admin menu list, the menu sync date and the
     * update-required check.
     */
    private ApplicationManager appManager = null;
    /**
     * One dialog slot shared by the invite request, the menu fetch and the contacts task;
     * whichever assigned it last is the one that dismissProgressDialog and hideLoading close.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Private "preferences" store; every key read from it in onCreate falls back to the empty
     * string when absent.
     */
    private SharedPreferences preferences = null;

    private RelativeLayout contentLayout;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter contactsAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Backing list for the recycler; starts empty, is replaced wholesale by showContacts, and is
     * the list whose selection flags inviteSelectedContacts reads.
     */
    private ArrayList<ContactDO> contacts = new ArrayList<>();
    private String userEmail = null;
    /**
     * Passed to every buildSignedRequest call and also sent under "t" in the menu and chat
     * payloads.
     */
    private String terminalId = null;
    /**
     * Made visible only when the contacts task finishes, even if it found no contacts.
     */
    private LinearLayout buttonsLayout = null;
    /**
     * Consent dialog shown at the end of onCreate; cancelAddFriends and acceptAddFriends both
     * dismiss it.
     */
    private AlertDialog addFriendsDialog;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private TextView usernameView;
    private TextView emailView;
    private ImageView avatarView;


    /**
     * Language code of the default locale; it is compared with "ES" ignoring case, and any other
     * language picks the English menu fields.
     */
    private String language;
    /**
     * Shown just before a section activity is started; only hideLoading sets it back to GONE.
     */
    private ProgressBar loadingBar;
    private Toolbar toolbar;
    /**
     * Section number of the home entry; choosing it never arms pendingNavigation, so it keeps the
     * user on this screen.
     */
    private final int homeSectionId = 1;
    /**
     * Last chosen section number; handlePendingNavigation switches on it.
     */
    private int currentSection = homeSectionId;
    /**
     * Set when a non-home section is chosen and cleared by handlePendingNavigation before it acts,
     * so each choice is carried out once.
     */
    private boolean pendingNavigation = false;
    private String homeItemTitle;

    //final Set to prevent the targets from being garbage collected
    final Set<Target> pendingTargets = new HashSet<Target>();

    /**
     * Expandable list in the drawer that shows menuItems as groups and their submenus as children.
     */
    ExpandableListView navigationMenuList;
    SubmenuAdapter menuAdapter;
    /**
     * Filled by buildSubmenuMap from the cached admin list, in the same order, and handed to
     * SubmenuAdapter together with submenusByMenu.
     */
    List<AdminURL> menuItems;
    /**
     * Maps each top-level AdminURL instance to its own submenu list.
     */
    HashMap<AdminURL, List<AdminURL>> submenusByMenu;
    /**
     * Position of the last clicked drawer entry; -1 means none, and a childPosition of -1 marks a
     * click on a group heading.
     */
    private int groupPosition = -1;
    private int childPosition = -1;
    /**
     * Read from the "img" preference; the header avatar is loaded only when it is non-empty.
     */
    private String avatarUrl = null;
    /**
     * Read from the "telefono" preference and shown in the header's username view.
     */
    private String phoneNumber = null;


    /**
     * Sets the local variables and views
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Prevent screenshots of this screen.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_friends);

        context = this;
        // getApplicationContext returns the Application object, and the cast requires it to be an
        // ApplicationManager.
        appManager = (ApplicationManager)getApplicationContext();
        //set the phone to portrait mode only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Mode 0 is Context.MODE_PRIVATE.
        preferences = getSharedPreferences("preferences", 0);
        userEmail = preferences.getString("email", "");
        terminalId = preferences.getString("terminal_id", "");

        contentLayout = (RelativeLayout) findViewById(R.id.content);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        buttonsLayout = (LinearLayout) findViewById(R.id.botones);
        avatarUrl = preferences.getString("img","");
        phoneNumber = preferences.getString("telefono","");

        // Read once here, so a locale change while the screen is alive is not picked up until it
        // is created again.
        language = Locale.getDefault().getLanguage();
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        // Loads the Toolbar for the menu.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is installed before any drawer toggle is built because setupDrawerToggle
        // passes it to ActionBarDrawerToggle.
        setupToolbar();
        initMenuState();
        // Starts with no queued section, so a drawer close before any choice does nothing.
        pendingNavigation = false;

        // Loads the Sidebar menu.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        if(navigationView != null) {
            // Refetches when no sync has happened yet, when 30 minutes or more have passed since
            // the last one, or when the application asks for an update; in that branch the menu
            // and the drawer toggle are built later, from the request callback.
            if(isMenuStale(false) || appManager.isUpdateRequired()){
                AppUtils.logMessage("######", "-SI- es necesario actualizar los menús...");
                fetchMenus();
            }else{
                AppUtils.logMessage("######", "-NO- es necesario actualizar los menús...");
                buildNavigationMenu();
                setupDrawerToggle();
            }
        }

        homeItemTitle = getResources().getString(R.string.home_item);
        // Runs only on first creation; with the home section it just closes the drawers and sets
        // the title, without queuing any navigation.
        if(savedInstanceState == null){
            selectSection(currentSection, homeItemTitle);
        }

        // The header is inflated after the menu branch, and updateHeader fills it from the values
        // read above.
        View headerLayout = navigationView.inflateHeaderView(R.layout.nav_header);
        emailView = (TextView)headerLayout.findViewById(R.id.header_email);
        usernameView = (TextView)headerLayout.findViewById(R.id.header_username);
        avatarView = (ImageView)headerLayout.findViewById(R.id.circle_image);
        updateHeader();

        //Setup the tracker of the analytics.
        Tracker t = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        // getTitle returns what selectSection set, so on first creation the screen name sent is
        // the home item title.
        t.setScreenName(getTitle().toString());
        t.send(new HitBuilders.AppViewBuilder().build());

        // Loads the Recyclerview for contacts.
        setupRecyclerView();
        showAddFriendsDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /* Called when the user clicks the Cancelar button */
    public void cancel(View view) {
        // Same as pressing back; the superclass decides what that does.
        super.onBackPressed();
    }

    /**
     * Called when the user clicks the Invitar button
     * @param view
     */
    public void invite(View view){
        // Sends whatever rows are selected at this moment; with none selected the request carries
        // an empty "contacts" array.
        inviteSelectedContacts();
    }

    public void cancelAddFriends(View view){
        // Declining consent closes the screen without reading any contacts.
        addFriendsDialog.dismiss();
        finish();
    }


    public void acceptAddFriends(View view){
        addFriendsDialog.dismiss();
        // A new task is built on each accept because an AsyncTask instance can be executed only
        // once.
        new ContactsLoadTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_friends, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The home button acts as back, and the superclass handler still runs afterwards and
            // supplies the return value.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void refreshOptionsMenu(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Asks the framework to rebuild the options menu by calling onCreateOptionsMenu again.
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Dismiss Progress dialog.
     */
    private void dismissProgressDialog() {
        // Does nothing when no dialog was ever created or when it is already closed, so the
        // callbacks can call it unconditionally.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Load the recyclerview.
     */
    private void setupRecyclerView(){
        // Tells the RecyclerView that content changes do not change its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Bound to the initially empty list; showContacts later swaps in a new adapter over the
        // loaded list.
        contactsAdapter = new ContactAdapter(contacts, context);
        recyclerView.setAdapter(contactsAdapter);
    }

    /**
     * Shows the contacts.
     * @param result
     */
    private void showContacts(ArrayList<ContactDO> result){
        // After this the field and the adapter refer to the same list, so the selection flags on
        // these ContactDO objects are what inviteSelectedContacts reads.
        contacts = result;
        contactsAdapter = new ContactAdapter(contacts, context);
        recyclerView.setAdapter(contactsAdapter);
        contactsAdapter.notifyDataSetChanged();
    }

    /**
     * Sends the request to the server.
     */
    private void inviteSelectedContacts(){
        try{
            // If showing the dialog throws NullPointerException, the invite goes ahead without a
            // dialog.
            progressDialog = ProgressDialog.show(context, null, getString(R.string.inviting_friends));
        }catch (NullPointerException e){}

        // The inner payload carries the user's email under "u" and the full locale string under
        // "lang", for example "es_ES" rather than just "es".
        JSONObject transaccion = new JSONObject();
        try{
            transaccion.put("u", userEmail);
            transaccion.put("lang", Locale.getDefault().toString());

            List<Contact> contactsList = new ArrayList<>();

            // Only rows whose getIs_selected is true are sent, and null values are left unset on
            // the Contact; with three loaded contacts of which two are ticked, the array holds two
            // objects.
            for(ContactDO contact: contacts){
                if(contact.getIs_selected()){
                    Contact cto = new Contact();

                    if(contact.getName() != null)
                        cto.setN(contact.getName());

                    if(contact.getEmail() != null)
                        cto.setE(contact.getEmail());

                    if(contact.getContactNumber() != null)
                        cto.setM(contact.getContactNumber());

                    contactsList.add(cto);
                }
            }

            // Gson serialises the list, and parsing that text back into a JSONArray lets it be
            // nested inside the org.json payload.
            String json = new Gson().toJson(contactsList);
            JSONArray arrayObj = new JSONArray(json);
            transaccion.put("contacts", arrayObj);

        }catch (Throwable ex){

        }

        // Device info is added to the inner payload before it is wrapped and signed under the
        // "enrollFriends" action.
        AppUtils.addDeviceInfo(transaccion, context);

        sendEnrollFriendsRequest(AppUtils.buildSignedRequest("enrollFriends", transaccion, terminalId, context));
    }
    
    
    private void showAddFriendsDialog(){
        // setCancelable(false) keeps back presses and outside taps from closing the dialog, so it
        // stays up until cancelAddFriends or acceptAddFriends dismisses it.
        View promptsView = View.inflate(context, R.layout.dialog_add_friends, null);
        addFriendsDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_idea)
                .setView(promptsView)                                                
                .setCancelable(false)
                .show();
    }

    private void setupToolbar() {
        // Sets the title, its colour and the menu icon before setSupportActionBar, so the action
        // bar starts with them.
        toolbar.setTitle(R.string.promo_amigos);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(toolbar);
    }

    private void updateHeader(){
        // When logged in, the header shows the stored email and phone and loads the avatar with
        // Glide, using the header drawable as placeholder and as error image; when logged out,
        // both texts are cleared and the image is left untouched.
        if(appManager.getSessionManager().isLoggedIn()){
            emailView.setText(userEmail);
            usernameView.setText(phoneNumber);
            if(avatarUrl != null && !avatarUrl.isEmpty()){
                Glide.with(context)
                        .load(avatarUrl)
                        .centerCrop()
                        .placeholder(R.drawable.header)
                        .error(R.drawable.header)
                        .crossFade()
                        .into(avatarView);
            }
        }else{
            emailView.setText("");
            usernameView.setText("");
        }
    }

    private void setupDrawerToggle() {
        // The toggle ties the drawer to the toolbar icon; closing the drawer runs any queued
        // section, so a choice made in the drawer takes effect after it has fully closed.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open,
                R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                handlePendingNavigation();
            }

            /** Called when a drawer has settled in a completely open state */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }
        };
        // setDrawerListener keeps only one listener, so each later call to setupDrawerToggle
        // replaces the toggle set before.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Goes to the selected section.
     */
    private void handlePendingNavigation(){
        // The flag is cleared before acting, so further drawer closes do nothing until a new
        // section is queued; sections 2, 3, 5, 6 and 9 need both network and login, 7 and 8 need
        // network, and 4, 10 and 13 start their activity with no check, while numbers not listed
        // do nothing.
        if(pendingNavigation){
            pendingNavigation = false;
            switch(currentSection){
                case 0:
                    openSearchOffers();
                    break;
                case 1:
                    currentSection = homeSectionId;
                    break;
                case 2:
                    // Network is checked first, then login; each failure shows its own snackbar,
                    // and the loading bar is shown only when the activity is actually started.
                    if(AppUtils.isNetworkAvailable(context)){
                        if(appManager.getSessionManager().isLoggedIn()){
                            //Pagar con Código QR y PIN.
                            loadingBar.setVisibility(View.VISIBLE);
                            Intent i = new Intent(context, PagarActivityNEW.class);
                            context.startActivity(i);
                        }else{
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }else{
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case 3:
                    if(!AppUtils.isNetworkAvailable(context)){
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }else{
                        if(appManager.getSessionManager().isLoggedIn()) {
                            //Ver Tarjetas
                            loadingBar.setVisibility(View.VISIBLE);
                            // A missing "skip_onboarding_cards" key counts as true, so the card
                            // list opens directly and the onboarding screen appears only when the
                            // key is stored as false.
                            boolean skipOnBoarding = preferences.getBoolean("skip_onboarding_cards", true);
                            if(skipOnBoarding){
                                Intent i = new Intent(context, ListaTarjetasActivityFINAL.class);
                                context.startActivity(i);
                            }else{
                                Intent i = new Intent(context, OnBoardingTarjetasActivity.class);
                                context.startActivity(i);
                            }
                        }else{
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 4:
                    //Recargas y Pagos de Servicios.
                    loadingBar.setVisibility(View.VISIBLE);
                    Intent i = new Intent(context, ListProductPTActivityNEW.class);
                    context.startActivity(i);

                    break;
                case 5:
                    //Ver Cupones.
                    if(!AppUtils.isNetworkAvailable(context)){
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }else{
                        if(appManager.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            Intent y = new Intent(context, MisCuponesActivity.class);
                            context.startActivity(y);
                        }else{
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    //Ver Operaciones
                    if(!AppUtils.isNetworkAvailable(context)){
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }else{
                        if(appManager.getSessionManager().isLoggedIn()) {
                            loadingBar.setVisibility(View.VISIBLE);
                            Intent y = new Intent(context, MyOperationsActivity.class);
                            context.startActivity(y);
                        }else{
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 7:
                    //Chat en línea
                    if(!AppUtils.isNetworkAvailable(context)){
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }else{
                        // openChat checks the network again, checks the login state itself, and
                        // hides the loading bar on each path where it starts nothing.
                        loadingBar.setVisibility(View.VISIBLE);
                        openChat();
                    }
                    break;
                case 8:
                    //Todos los comercios adheridos al programa de cupones
                    if(!AppUtils.isNetworkAvailable(context)){
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }else{
                        loadingBar.setVisibility(View.VISIBLE);
                        Intent miIntent = new Intent(context, VerComerciosActivityNEW.class);
                        miIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        miIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(miIntent);
                    }
                    break;
                case 9:
                    //Quiero
                    if(!AppUtils.isNetworkAvailable(context)){
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }else{
                        if(appManager.getSessionManager().isLoggedIn()){
                            loadingBar.setVisibility(View.VISIBLE);
                            Intent intent = new Intent(context, IWantActivity.class);
                            context.startActivity(intent);
                        }else{
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 10:
                    //Settings
                    loadingBar.setVisibility(View.VISIBLE);
                    // Starts Settings from this activity rather than through context, which here
                    // is the same object.
                    startActivity(new Intent(context, SettingsActivity.class));
                    break;

                case 13:
                    //Mis Claves
                    loadingBar.setVisibility(View.VISIBLE);
                    Intent z = new Intent(context, MyKeysActivity.class);
                    context.startActivity(z);
                    break;


            }

        }
    }

    /**
     * Closes the drawer first; the queued section then runs from onDrawerClosed once the drawer
     * has settled.
     */
    private void selectSection(int section, String title){
        drawerLayout.closeDrawers();
        setTitle(title);
        currentSection = section;
        if(section != homeSectionId){
            pendingNavigation = true;
        }
    }

    private void initMenuState(){
        refreshOptionsMenu();
    }

    private boolean isMenuStale(boolean currentlyStale){
        // For example, a sync 29 minutes ago gives false and one 30 minutes ago gives true; a null
        // sync date always gives true.
        boolean isStale = currentlyStale ||
                appManager.getSyncDate() == null ||
                30L <= DateUtils.minutesSince(appManager.getSyncDate());
        return isStale;
    }

    private void openSearchOffers(){
        // The current screen finishes after starting search offers, so it does not stay behind it.
        Intent miIntent = new Intent(context, SearchOffersActivity.class);
        miIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        miIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(miIntent);
        finish();
    }

    private void applyMenuFonts(NavigationView navigationView){
        // Each submenu item is styled before its parent item, and each item gets its own freshly
        // loaded typeface from applyMenuFont.
        Menu m = navigationView.getMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            //apply the font to the submenu items
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyMenuFont(subMenuItem);
                }
            }

            //apply the font to the item itself
            applyMenuFont(mi);
        }
    }

    private void applyMenuFont(MenuItem mi) {
        // The typeface is loaded from assets anew on every call, once per menu item.
        Typeface tipoLetra = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        // The span covers the whole title, from 0 to its length.
        mNewTitle.setSpan(new CustomTypefaceSpan("", tipoLetra), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    private void buildNavigationMenu(){
        // Builds both the NavigationView menu and the expandable list from the same cached list; a
        // null list leaves the drawer unbuilt and sets no click listeners.
        ArrayList<AdminURL> menus = appManager.getAdminUrls();
        MenuItem item;

        if(menus != null){
            Menu menu = navigationView.getMenu();
            for(int i = 0; i < menus.size(); i++){
                String currentMenu = menus.get(i).getMenu();
                String currentImg = menus.get(i).getImg();
                String title = currentMenu;

                // Any language other than Spanish uses the English menu title.
                if(!language.equalsIgnoreCase("ES")){
                    title = menus.get(i).getMenu_en();
                }
                // Each entry goes into the menuHome group with index i as both its item id and its
                // sort order.
                item = menu.add(R.id.menuHome, i, i, title);

                Drawable drw = null;
                if (Build.VERSION.SDK_INT >= 21) {
                    // getDrawable(int) on Context exists only from API 21, so older devices keep
                    // drw as null.
                    drw = getDrawable(R.drawable.ic_settings);
                }

                // Only a null or empty image falls back to the settings icon. Below API 21 that
                // fallback is itself null, so the item shows no icon.
                if(currentImg != null && !currentImg.isEmpty()){
                    loadMenuIcon(item, currentImg);
                }

                if(currentImg == null || currentImg.isEmpty()){
                    item.setIcon(drw);
                }
            }

            // Setup the expandable menu and subscribe for its child and group clicks.
            navigationMenuList = (ExpandableListView) findViewById(R.id.navigationmenu);
            buildSubmenuMap();
            int expand_group = -1;
            menuAdapter = new SubmenuAdapter(this, menuItems, submenusByMenu, navigationMenuList, 1, expand_group);
            navigationMenuList.setAdapter(menuAdapter);

            navigationMenuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    AppUtils.logMessage("####", "submenu item clicked. i: " + groupPosition + ", i1: " + childPosition + ", l: " + id);
                    AdminURL clickedItem = (AdminURL)menuAdapter.getChild(groupPosition, childPosition);
                    AppUtils.logMessage("#### URL-SUB-MENU", clickedItem.getUrl());

                    handleMenuClick(clickedItem, groupPosition, childPosition);
                    // Returning false leaves the list's own click handling in place, which for a
                    // heading means expanding or collapsing it.
                    return false;
                }
            });

            navigationMenuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    AppUtils.logMessage("####", "heading clicked. " + groupPosition + ", l: " + id);
                    AdminURL clickedItem = (AdminURL)menuAdapter.getGroup(groupPosition);
                    AppUtils.logMessage("#### URL-MENU", clickedItem.getUrl());

                    handleMenuClick(clickedItem, groupPosition, -1);
                    return false;
                }
            });

            // Runs after every item has been added, so all the titles get the bold font.
            applyMenuFonts(navigationView);
        }
    }

    private void handleMenuClick(AdminURL item, int groupPosition, int childPosition){
        // Positions are stored before branching so they can be sent with the web-view intent.
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;

        if(childPosition == -1){
            // The user clicked on a parent item
            if(menuAdapter.getChildrenCount(groupPosition) > 0) return;

            // Entries with a non-empty URL open the web view with the title and details in the
            // current language, the URL and both positions, with "all_in_webview" set to true.
            if(item.getUrl() != null && !item.getUrl().isEmpty()){
                Intent i = new Intent(context, PellaVoWebViewActivity.class);
                Bundle miBundle = new Bundle();
                AppUtils.logMessage("###MENU. IR A URL", language);
                if(language.equalsIgnoreCase("ES")){
                    miBundle.putString("title", item.getMenu());
                }else{
                    miBundle.putString("title", item.getMenu_en());
                }

                if(language.equalsIgnoreCase("ES")){
                    miBundle.putString("details", item.getDetail());
                }else{
                    miBundle.putString("details", item.getDetail_en());
                }

                miBundle.putString("url", item.getUrl());
                miBundle.putInt("position", groupPosition);
                AppUtils.logMessage("+++ GROUP_POSITION", " " + this.groupPosition);
                AppUtils.logMessage("+++ CHILD_POSITION", " " + this.childPosition);
                miBundle.putInt("group.position", this.groupPosition);
                miBundle.putInt("child.position", this.childPosition);
                miBundle.putBoolean("all_in_webview", true);
                i.putExtras(miBundle);
                context.startActivity(i);
            }else{
                // Without a URL, go_to tells the section to open.
                currentSection  = item.getGo_to();
                // Navigation is armed only for a section other than home, so a go_to of 1 leaves
                // the screen as it is.
                if(currentSection != homeSectionId){
                    pendingNavigation = true;
                }
                AppUtils.logMessage("###MENU CLICK IR A: ", ""+ currentSection);
                // Runs at once instead of waiting for the drawer to close, which is the only place
                // that happens.
                handlePendingNavigation();
            }

        }else{
            // The user clicked on a child item
            if(item.getUrl() != null && !item.getUrl().isEmpty()){
                Intent i = new Intent(context, PellaVoWebViewActivity.class);
                Bundle miBundle = new Bundle();
                AppUtils.logMessage("###MENU. IR A URL", language);
                if(language.equalsIgnoreCase("ES")){
                    miBundle.putString("title", item.getMenu());
                }else{
                    miBundle.putString("title", item.getMenu_en());
                }

                if(language.equalsIgnoreCase("ES")){
                    miBundle.putString("details", item.getDetail());
                }else{
                    miBundle.putString("details", item.getDetail_en());
                }

                miBundle.putString("url", item.getUrl());
                // For a child the "position" extra carries currentSection, whereas a group click
                // sends groupPosition.
                miBundle.putInt("position", currentSection);
                AppUtils.logMessage("+++ GROUP_POSITION", " " + this.groupPosition);
                AppUtils.logMessage("+++ CHILD_POSITION", " " + this.childPosition);
                miBundle.putInt("group.position", this.groupPosition);
                miBundle.putInt("child.position", this.childPosition);
                miBundle.putBoolean("all_in_webview", true);
                i.putExtras(miBundle);
                context.startActivity(i);
            }
        }
    }

    // Generate the MAP that will feed the submenus data
    private void buildSubmenuMap() {
        // Called only from buildNavigationMenu after it has checked the cached list for null, and
        // it rebuilds both collections from scratch each time.
        menuItems = new ArrayList<>();
        ArrayList<AdminURL> list_menuItems = appManager.getAdminUrls();
        submenusByMenu = new HashMap<>();

        for(AdminURL admin: list_menuItems){
            menuItems.add(admin);
            submenusByMenu.put(admin, admin.getSubmenus());
        }
    }

    private void loadMenuIcon(final MenuItem menuItem, String url){
        // Picasso delivers the bitmap to this target, which sets it as the menu item's icon; on
        // failure or while loading nothing changes, so the item keeps no icon or whatever it had.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Drawable drw = new BitmapDrawable(getResources(), bitmap);
                menuItem.setIcon(drw);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {}

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };
        // The target is stored before the load starts so it is still referenced when Picasso calls
        // back.
        pendingTargets.add(target);
        Picasso.with(this)
                .load(url)
                .into(target);
    }

    private void parseMenusJson(String jsonMenus){
        // A null string stores an empty menu list without rebuilding the drawer, because the
        // callers that pass null rebuild it themselves right after; malformed JSON stores an empty
        // list and rebuilds here.
        try{
            JSONArray jsonMainNode = null;
            if(jsonMenus != null){
                jsonMainNode = new JSONArray(jsonMenus);
                if(jsonMainNode != null){
                    JSONArray jsonArray = jsonMainNode;

                    String menu = "", menu_en= "", detail= "", detail_en= "", url="", img = "";
                    ArrayList<AdminURL> menus = new ArrayList<>();

                    int lenArray = jsonArray.length();
                    if(lenArray != 0) {
                        for(int jIndex = 0; jIndex < lenArray; jIndex++){
                            // Create an Object for Outer json Object
                            JSONObject jsonChildNode = jsonArray.getJSONObject(jIndex);
                            // Missing keys become empty strings, so for [{"menu":"A"}] the result
                            // is one AdminURL with menu "A", every other text empty and no
                            // submenus.
                            menu = jsonChildNode.has("menu") ? jsonChildNode.getString("menu") : "";
                            menu_en = jsonChildNode.has("menu_en") ? jsonChildNode.getString("menu_en") : "";
                            detail = jsonChildNode.has("detail") ? jsonChildNode.getString("detail") : "";
                            detail_en = jsonChildNode.has("detail_en") ? jsonChildNode.getString("detail_en") : "";
                            url = jsonChildNode.has("url") ? jsonChildNode.getString("url") : "";
                            img = jsonChildNode.has("img") ? jsonChildNode.getString("img") : "";
                            ArrayList<AdminURL> submenus = new ArrayList<>();
                            // Submenus are parsed one level deep, and their own entries get empty
                            // child lists.
                            if(jsonChildNode.has("submenus")){
                                JSONArray submenusArray = jsonChildNode.getJSONArray("submenus");
                                submenus = parseSubmenus(submenusArray);
                            }
                            AdminURL adminURL = new AdminURL(menu, menu_en, detail, detail_en, url, img, submenus);
                            menus.add(adminURL);
                        }
                    }

                    // An empty array also reaches this point, storing an empty list and still
                    // stamping the sync date.
                    appManager.loadAdminUrls(menus, context);
                    // Stamping the date here restarts the 30-minute window checked by isMenuStale.
                    appManager.setSyncDate(new Date());

                    // Building the menu and the toggle here covers the successful fetch path,
                    // where onCreate built neither.
                    buildNavigationMenu();
                    setupDrawerToggle();
                }
            }else{
                appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
            }

        } catch (JSONException e) {
            Log.e("Exception", " " + e.getMessage());
            appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
            buildNavigationMenu();
            setupDrawerToggle();
        }
    }

    private ArrayList<AdminURL> parseSubmenus(JSONArray submenus){
        // Any JSONException drops every entry parsed so far and returns an empty list, so the
        // parent entry still appears, without children.
        ArrayList<AdminURL> submenuEntries = new ArrayList<>();
        JSONArray jsonArray = null;
        String menu = "", menu_en= "", detail= "", detail_en= "", url="", img = "";
        try {
            if(submenus != null) {
                jsonArray = submenus;
                int lenArray = jsonArray.length();
                if(lenArray != 0) {
                    for(int jIndex = 0; jIndex < lenArray; jIndex++){
                        // Create an Object for Outer json Object
                        JSONObject jsonChildNode = jsonArray.getJSONObject(jIndex);
                        menu = jsonChildNode.has("menu") ? jsonChildNode.getString("menu") : "";
                        menu_en = jsonChildNode.has("menu_en") ? jsonChildNode.getString("menu_en") : "";
                        detail = jsonChildNode.has("detail") ? jsonChildNode.getString("detail") : "";
                        detail_en = jsonChildNode.has("detail_en") ? jsonChildNode.getString("detail_en") : "";
                        url = jsonChildNode.has("url") ? jsonChildNode.getString("url") : "";
                        img = jsonChildNode.has("img") ? jsonChildNode.getString("img") : "";

                        AdminURL adminURL = new AdminURL(menu, menu_en, detail, detail_en, url, img, new ArrayList<AdminURL>());
                        submenuEntries.add(adminURL);
                    }
                }
            }
        }catch (JSONException e) {
            Log.e("Exception", " " + e.getMessage());
            submenuEntries = new ArrayList<>();
        }
        return submenuEntries;
    }

    private void hideLoading(){
        // Hides the loading bar and closes the shared progress dialog if it is showing; any error
        // while closing is ignored.
        loadingBar.setVisibility(View.GONE);
        try{
            if(progressDialog != null){
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        }catch (Throwable ew){

        }
    }

    /* ******************************* ENROLL FRIENDS REQUEST ******************************************** */

    void sendEnrollFriendsRequest(JSONObject posEnrollRequestData){
        // Each request builds its own client with 20-second connect and read timeouts and posts
        // the signed JSON as raw UTF-8 bytes to the client controller endpoint.
        OkHttpClient mClient = new OkHttpClient();
        final int DEFAULT_TIMEOUT = 20;
        mClient.setReadTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        mClient.setConnectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        try {
            TypedByteArray typedByteArray = new TypedByteArray("application/json", posEnrollRequestData.toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context)).setClient(new OkClient(mClient)).build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);

            apiService.createEnrollFriendsRequest(typedByteArray, new Callback<BaseResponse>() {
                @Override
                public void success(BaseResponse response, Response response2) {
                    FriendsActivity.this.dismissProgressDialog();
                    // The success toast appears only when getR() equals "OK" and getEc() is 0;
                    // every other reply shows the getEd() text, and both paths then leave the
                    // screen.
                    if (response.getR().equals("OK")) {
                        if (response.getEc() == 0) {
                            Toast.makeText(context, getString(R.string.add_friends_ok), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, response.getEd(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, response.getEd(), Toast.LENGTH_LONG).show();
                    }
                    FriendsActivity.this.onBackPressed();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    FriendsActivity.this.dismissProgressDialog();

                    // Both error kinds show the error message, with a different prefix for network
                    // failures, and then leave the screen.
                    if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Hubo un error con la conexión: \n" + retrofitError.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Hubo un error: \n" + retrofitError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    FriendsActivity.this.onBackPressed();
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception"," " + e.getMessage());
            FriendsActivity.this.dismissProgressDialog();
        }
    }


    /**
     * Fetch the menus string from the web services.
     */
    private void fetchMenus(){
        // The payload holds the email under "u", the terminal id under "t" and the current
        // formatted date under "d", and is signed under the "menus.get" action.
        progressDialog = ProgressDialog.show(context, null, getString(R.string.loading));
        JSONObject transaccion = new JSONObject();
        try{
            transaccion.put("u", userEmail);
            transaccion.put("t", terminalId);
            transaccion.put("d", DateUtils.formatNow());

        }catch (Throwable ex){

        }
        AppUtils.addDeviceInfo(transaccion, context);

        JSONObject externa = AppUtils.buildSignedRequest("menus.get", transaccion, terminalId, context);
        AppUtils.logMessage("#### INTERNO", " " + transaccion.toString());
        AppUtils.logMessage("#### EXTERNO", " " + externa.toString());
        // The call returns before any reply arrives, so the log line below prints the cached list
        // as it was before this fetch.
        requestMenus(externa);
        AppUtils.logMessage("#### MENUS RECIBIDOS", " " + appManager.getAdminUrls());
    }

    /**
     * Sends the request to server.
     * @param requestData
     */
    void requestMenus(JSONObject requestData){
        OkHttpClient mClient = new OkHttpClient();
        final int DEFAULT_TIMEOUT = 20;
        mClient.setReadTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        mClient.setConnectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        try {
            TypedByteArray typedByteArray = new TypedByteArray("application/json", requestData.toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context)).setClient(new OkClient(mClient)).build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);

            apiService.createGetMenusRequest(typedByteArray, new Callback<MenusListResponse>() {
                @Override
                public void success(MenusListResponse response, Response response2) {
                    // When getEc() is 0, the menus text is decrypted with the "sk" preference as
                    // key and parsed; a null decryption, getEc() of 1, any other value (which also
                    // shows getEd() in a toast), a null response and a transport failure all take
                    // the same fallback.
                    if(response != null){
                        FriendsActivity.this.dismissProgressDialog();
                        if(response.getEc() == 0){
                            String m = response.getMenus();
                            String key = preferences.getString("sk", "");
                            String decrypted = CryptoUtils.decrypt(key, m);

                            FriendsActivity.this.dismissProgressDialog();
                            if(decrypted != null){
                                AppUtils.logMessage("*** MENUS-DINAMICOS: ", decrypted);
                                FriendsActivity.this.parseMenusJson(decrypted);
                            }else{
                                // The fallback stamps the sync date, stores an empty list and
                                // rebuilds the drawer, so a failed fetch still counts as a sync
                                // and no new fetch happens for another 30 minutes.
                                appManager.setSyncDate(new Date());
                                parseMenusJson(null);
                                buildNavigationMenu();
                                setupDrawerToggle();
                            }
                        }else if(response.getEc() == 1){
                            FriendsActivity.this.dismissProgressDialog();
                            appManager.setSyncDate(new Date());
                            parseMenusJson(null);
                            buildNavigationMenu();
                            setupDrawerToggle();
                        }else{
                            FriendsActivity.this.dismissProgressDialog();
                            Toast.makeText(getApplicationContext(), response.getEd(), Toast.LENGTH_LONG).show();
                            appManager.setSyncDate(new Date());
                            parseMenusJson(null);
                            buildNavigationMenu();
                            setupDrawerToggle();
                        }
                    }else{
                        FriendsActivity.this.dismissProgressDialog();
                        appManager.setSyncDate(new Date());
                        parseMenusJson(null);
                        buildNavigationMenu();
                        setupDrawerToggle();

                        try{
                            Toast.makeText(getApplicationContext(), response.getEd(), Toast.LENGTH_LONG).show();
                        }catch (NullPointerException ex){
                            Log.e("Exception: ", "" + ex.toString());
                        }
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Network and other failures are handled alike, with the empty-menu fallback
                    // and no message.
                    FriendsActivity.this.dismissProgressDialog();
                    if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {

                    }
                    appManager.setSyncDate(new Date());
                    parseMenusJson(null);
                    buildNavigationMenu();
                    setupDrawerToggle();
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception"," " + e.getMessage());
            FriendsActivity.this.dismissProgressDialog();
            appManager.setSyncDate(new Date());
            parseMenusJson(null);
            buildNavigationMenu();
            setupDrawerToggle();
        }
    }

    /**
     * Open the Web Chat.
     */
    private void openChat(){
        // With no network the loading bar is hidden and a toast is shown; when logged out a
        // snackbar asks for login; only a logged-in, connected user reaches the request.
        if(!AppUtils.isNetworkAvailable(context)){
            hideLoading();
            AppUtils.showNoInternetToast(context);
        }else{
            if(appManager.getSessionManager().isLoggedIn()) {
                JSONObject transaccion = new JSONObject();
                try{
                    String now = DateUtils.formatNow();
                    transaccion.put("u", userEmail);
                    transaccion.put("d", now);
                    transaccion.put("t", terminalId);

                }catch (Throwable ex){
                    // If building the payload fails, the loading bar is hidden, a snackbar is
                    // shown and no request is sent.
                    hideLoading();
                    Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
                    return;
                }
                AppUtils.addDeviceInfo(transaccion, context);
                // The payload is signed under the "viewChatWeb" action.
                requestChatWeb(AppUtils.buildSignedRequest("viewChatWeb", transaccion, terminalId, context));
            }else{
                hideLoading();
                Snackbar.make(contentLayout, context.getString(R.string.login_required_for_chat), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    void requestChatWeb(JSONObject requestData){
        OkHttpClient mClient = new OkHttpClient();
        final int DEFAULT_TIMEOUT = 20;
        mClient.setReadTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        mClient.setConnectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        try {
            TypedByteArray typedByteArray = new TypedByteArray("application/json", requestData.toString().getBytes("UTF-8"));

            // Same request setup as the other calls, except that it posts to the chat controller
            // endpoint.
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_CHAT_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context)).setClient(new OkClient(mClient)).build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);

            apiService.createStartChatWebRequest(typedByteArray, new Callback<StartChatWebResponse>() {
                @Override
                public void success(StartChatWebResponse response, Response response2) {
                    // The loading bar is cleared before looking at the reply, so it is hidden
                    // whatever the outcome.
                    hideLoading();

                    try{
                        // The chat screen opens only when getEc() is 0, a URL came back and the
                        // network is still available at that moment; otherwise a snackbar or toast
                        // explains why.
                        if(response.getEc() == 0){
                            if(response.getUrl() != null){
                                if(AppUtils.isNetworkAvailable(context)){
                                    Intent myIntent = new Intent(context, ChatWeb.class);
                                    Bundle myData = new Bundle();
                                    myData.putString("url", response.getUrl());
                                    myIntent.putExtras(myData);
                                    context.startActivity(myIntent);
                                }else{
                                    AppUtils.showNoInternetToast(context);
                                }
                            }else{
                                Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
                            }
                        }else{
                            if(response.getEd() == null){
                                Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
                            }else{
                                Snackbar.make(contentLayout, response.getEd(), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }catch (NullPointerException ex){
                        // A null response lands here and shows the generic unknown-error snackbar.
                        if(response == null || response.getEd() == null){
                            Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
                        }
                    }

                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    hideLoading();
                    // Both branches show the same toast with the error message.
                    if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), retrofitError.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), retrofitError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception"," " + e.getMessage());
            hideLoading();
            Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
        }
    }



    /**
     * Async Task of the contacts phonebook.
     */
    private class ContactsLoadTask extends AsyncTask<Void, Integer, Void> {

        private ArrayList<ContactDO> contacts = new ArrayList<>();
        private FriendsActivity activity;
        /**
         * Set when the task is constructed, which acceptAddFriends does right before executing it,
         * and used only for the elapsed-time log.
         */
        private long startTime = System.currentTimeMillis();
        /**
         * One contact id, display name and phone number are read for each phone row.
         */
        private final String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                                            ContactsContract.CommonDataKinds.Phone.NUMBER};

        public ContactsLoadTask(FriendsActivity activity){
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread; the contacts are collected into the task's list and the
            // return value is always null.
            return queryContacts(params);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the query and shows a 0 to 100 horizontal bar that
            // cannot be cancelled.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(getString(R.string.contacts));
            progressDialog.setMessage(getString(R.string.contacts_message));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            showLoadedContacts(result);
        }

        protected Void queryContacts(Void... params){

            // The phone table returns one row per phone number, so a contact with two kept numbers
            // appears twice; no sort order is requested.
            Cursor c = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    null,
                    null,
                    null);

            if (c != null) {
                try {
                    int contact_id_idx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                    int displayname_idx = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    int phone_number_idx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                    while (c.moveToNext()){
                        // Progress is a percentage of rows scanned, counted before the filter;
                        // with 250 rows, the 50th gives 50 * 100 / 250 = 20, and the last always
                        // gives 100.
                        publishProgress((c.getPosition() + 1) * 100 / c.getCount());
                        long contact_id = c.getLong(contact_id_idx);
                        String displayname = c.getString(displayname_idx);
                        // Only spaces are removed, so other separators stay in the stored number
                        // and take part in the prefix check.
                        String contact_number = c.getString(phone_number_idx).replace(" ", "");

                        // Only numbers starting with 6, 7 or + are kept.
                        if(!contact_number.startsWith("6") && !contact_number.startsWith("7") && !contact_number.startsWith("+")){
                            //Ignorar contactos sin celular
                            continue;
                        }

                        // One extra query per kept phone row, filtered by that row's contact id.
                        Cursor emailCur = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contact_id, null, null);

                        String email;

                        // No email gives an empty string; otherwise only the first row's address
                        // is taken.
                        if (emailCur.getCount() == 0) {
                            email = "";
                        }else{
                            // Only the first email address is used
                            emailCur.moveToNext();
                            email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                        }
                        emailCur.close();

                        ContactDO c_do = new ContactDO();
                        c_do.setName(displayname);
                        c_do.setContactNumber(contact_number);
                        c_do.setEmail(email);
                        contacts.add(c_do);
                    }

                } finally {
                    // The phone cursor is closed even if reading a row throws.
                    c.close();
                }
            }
            return null;
        }

        protected void updateProgress(Integer... values) {
            // Rebuilds the same horizontal dialog when the shared field is null, so progress is
            // never applied to a missing dialog.
            if(progressDialog == null){
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle(getString(R.string.contacts));
                progressDialog.setMessage(getString(R.string.contacts_message));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setMax(100);
                progressDialog.show();
            }
            // Only the first value is used, a percentage from 0 to 100.
            progressDialog.setProgress(values[0]);
        }

        protected void showLoadedContacts(Void result) {
            // Logged in whole seconds because of integer division, so 3500 ms prints "3s.".
            Log.e("****** ELAPSED TIME ", " " + (System.currentTimeMillis() - startTime) / 1000 + "s.");
            dismissProgressDialog();
            // The action buttons appear even when no contacts were found.
            buttonsLayout.setVisibility(View.VISIBLE);

            if(contacts != null){
                // An empty result shows a snackbar but is still passed on, which binds the
                // recycler to an empty list.
                if(contacts.size() == 0){
                    Snackbar.make(contentLayout, context.getString(R.string.no_contacts_available), Snackbar.LENGTH_LONG).show();
                }
            }else{
                Snackbar.make(contentLayout, context.getString(R.string.no_contacts_available), Snackbar.LENGTH_LONG).show();
                contacts = new ArrayList<ContactDO>();
            }

            // onPostExecute runs on the UI thread, so showContacts can swap the adapter directly.
            activity.showContacts(contacts);
        }
    }

}
