/*
 * Holds the app's process-wide state: activities reach it by casting getApplicationContext(), as
 * ChangePasswordActivity does to call logout. onCreate runs once per process and, in order, sets
 * up the session manager, the "preferences" SharedPreferences file, fonts, the request queue,
 * Realm's default configuration, the two static event buses and a screen on/off receiver, then
 * starts the APDU service. Session, cards, keys, URLs and flags live only in fields and are lost
 * with the process; only the default card id, the tip flag and the terms text are written to
 * preferences. The default card ties the two card lists together: setGenericCards and setCards
 * both go through setDefaultCard, which only accepts an id found in genericCards.
 */
package com.pellavo.paythunderexpress;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pellavo.mobile.sdk.modules.AllModelsModule;
import com.pellavo.mobile.sdk.service.request.queue.RequestQueueHolder;
import com.pellavo.paythunderexpress.bus.MainThreadBus;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.model.GenericCardModel;
import com.pellavo.paythunderexpress.model.KeysModel;
import com.pellavo.paythunderexpress.model.LoyaltyCards;
import com.pellavo.paythunderexpress.model.RegisterModel;
import com.pellavo.paythunderexpress.model.ServiceStatus;
import com.pellavo.paythunderexpress.model.Session;
import com.pellavo.paythunderexpress.model.responses.CardModel;
import com.pellavo.paythunderexpress.helper.SessionManager;
import com.pellavo.paythunderexpress.services.ServicioAPDU;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.FontLoader;
import com.squareup.otto.Bus;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The three Google API client callbacks only log; no other state changes when they fire.
 */
public class ApplicationManager extends Application implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public final String logTag = ApplicationManager.class.getName();

    private boolean initialized = false;
    private ArrayList<CardModel> cards = null;
    private Session session = null;
    private boolean loading = false;
    private SharedPreferences preferences = null;
    private String defaultCardId = null;
    private Context context = null;
    private boolean ready = false;
    private long lastSyncTime = 0L;
    private String email = null;
    private String serverUrl = null;
    private String userName = null;
    private SessionManager sessionManager = null;
    private String sessionKey = null;
    private RegisterModel registerModel = null;
    private ArrayList<GenericCardModel> genericCards = null;
    private ArrayList<KeysModel> keys = null;
    private LoyaltyCards loyaltyCards = null;
    private ArrayList<String> tips = null;
    private boolean paused = false;
    private boolean screenOn = false;
    private boolean pinVerified = false;
    private boolean cardsLoaded = false;
    /**
     * Stays -1 until setFailedAttempts stores a count; maxAttempts below uses the same -1 default.
     */
    public int failedAttempts = -1;
    public Date startDate = null;
    public Date endDate = null;

    public int maxAttempts = -1;

    private ArrayList<AdminURL> adminUrls = null;
    private ArrayList<AdminURL> extraAdminUrls = null;
    public Date syncDate = null;
    public Date lastUpdate = null;
    private boolean updateRequired = false;

    private ServiceStatus serviceStatus = null;
    private boolean biometricEnabled = false;
    private boolean trackingEnabled = false;
    private boolean debugMode = false;
    private boolean offlineMode = false;
    /** The action the server asked for at login ("adp": define the mPIN, "avt": validate the phone). */
    private String pendingAction = null;
    private String phone = null;
    private String phoneCc = null;
    private boolean cardsOutdated = false;
    /** The last receipt stored in the local database. */
    private long ticketId = -1;




    /**
     * Static and created in onCreate, so it is null until the Application has started.
     */
    public static MainThreadBus appHelper;
    /**
     * Static so getBus can hand it out without an instance; it is null until onCreate assigns it.
     */
    public static com.github.pwittchen.networkevents.library.BusWrapper bus;
    /**
     * One flag for the whole process: whichever of markVisible or markHidden ran last decides what
     * canShowDialogs returns.
     */
    private static boolean visible;

    public static void markVisible() {
        visible = true;
    }
    public static void markHidden() {
        visible = false;
    }

    /** Dialogs are shown only while one of the app's screens is in front. */
    public boolean canShowDialogs() {
        return visible;
    }

    public void setTicketId(long ticketId) {
        this.ticketId = ticketId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built with the application context, so the SessionManager does not keep an activity
        // alive.
        this.sessionManager = new SessionManager(getApplicationContext());
        this.registerModel = new RegisterModel();
        // ChangePasswordActivity.getTerminalId opens the same "preferences" file to read the
        // terminal id.
        this.preferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // An empty string means no default card has been saved yet.
        this.defaultCardId = preferences.getString("default_card", "");
        this.cards = null;

        FontLoader.setDefaultFont(this, "DEFAULT", "fonts/Roboto-Regular.ttf");
        RequestQueueHolder.init(this);
        // Read once here, so CryptoUtils.encrypt finds the API key without a context.
        AppUtils.getApiKey(this);
        this.tips = new ArrayList<>();

        // Sets Realm's default configuration once per process, during application start.
        initRealm();

        // Otto's Bus is wrapped so the network events library can register, unregister and post
        // through it.
        bus = wrapBus(new Bus());

        appHelper = new MainThreadBus();


        // Register our ScreenReceiver
        registerScreenReceiver();

        //Iniciar Servicio APDU
        try{
            // The service is started only on API 19 (KitKat) and later; older devices skip it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                AppUtils.logMessage("##### ", "- LANZO SERVICIO APDU.... -");
                Intent i = new Intent(this, ServicioAPDU.class);
                startService(i);
            }
        }catch (Throwable e){
            AppUtils.logMessage("##### [ServicioAPDU]", "Se produjo un error: "+ e.getMessage());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded from then on.
        android.support.multidex.MultiDex.install(this);
    }

    public static enum TrackerType {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
    }

    HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    /**
     * Lazily creates one tracker per TrackerType and caches it in trackers; every type is built
     * from the same R.xml.global_tracker configuration, and advertising id collection is turned on
     * for each new tracker. synchronized keeps two threads from both creating a tracker for the
     * same type.
     */
    synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            Tracker tracker;
            GoogleAnalytics analytics;

            analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
            trackers.put(trackerId, tracker);
            tracker.enableAdvertisingIdCollection(true);
        }
        return trackers.get(trackerId);
    }

    /**
     * Scans all of genericCards and keeps the last index whose id matches, so ids [A, B, A] with
     * id A give index 2. The id is written with commit, a synchronous write, and the in-memory
     * defaultCardId changes only when commit returns true. Returns false when no card matches,
     * when commit fails, or when genericCards or id is null, since those throw inside the try.
     */
    public boolean setDefaultCard(String id){
        boolean result = false;
        try {
            int index = -1;

            for(int i=0; i<genericCards.size(); i++){
                index = genericCards.get(i).getIdTarjeta().contentEquals(id)==true?i:index;
            }

            if(index>=0) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("default_card", genericCards.get(index).getIdTarjeta());
                result = editor.commit();
                if (result == true)
                    defaultCardId = genericCards.get(index).getIdTarjeta();
            }
        }
        catch(Exception e){
            Log.e("Error: ", e.getMessage());
        }
        return result;
    }

    /**
     * Looks in cards, not genericCards, for the saved default id; returns null when cards is null
     * or no card matches.
     */
    public CardModel getDefaultCard(){
        if(cards!=null){
            for(CardModel c: cards){
                if(c.getIdTarjeta().contentEquals(defaultCardId))
                    return c;
            }
        }
        return null;
    }

    /**
     * Copies the elements into the existing list instead of replacing it, so a list obtained
     * earlier from getCards sees the new contents; a null argument leaves the list empty.
     */
    public void setCards(ArrayList<CardModel> c){
        try {
            if (cards == null)
                cards = new ArrayList<>();
            else
                cards.clear();
            if (c != null) {
                for (CardModel tmp : c) {
                    this.cards.add(tmp);
                }
            }
        }catch(Exception e){
            Log.e(logTag, "Exception setting card list");
        }
        // When no saved default matches, the first card is proposed as default; setDefaultCard
        // only accepts it if that id also exists in genericCards, so genericCards must be set
        // first for this to take effect.
        if(getDefaultCard() == null && this.cards.size()>0)
            setDefaultCard(cards.get(0).getIdTarjeta());
    }

    public String getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(String pendingAction) {
        this.pendingAction = pendingAction;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneCc() {
        return phoneCc;
    }

    public void setPhoneCc(String phoneCc) {
        this.phoneCc = phoneCc;
    }

    public boolean areCardsOutdated() {
        return cardsOutdated;
    }

    public void setCardsOutdated(boolean cardsOutdated) {
        this.cardsOutdated = cardsOutdated;
    }

    public ArrayList<CardModel> getCards(){
        return cards;
    }

    public String getDefaultCardId(){
        return defaultCardId;
    }

    public boolean isLoading(){
        return loading;
    }

    public void setLoading(boolean l){
        loading = l;
    }

    /**
     * Adapts the bus: register, unregister and post forward to the Otto bus.
     */
    private com.github.pwittchen.networkevents.library.BusWrapper wrapBus(final Bus bus) {
        return new com.github.pwittchen.networkevents.library.BusWrapper() {
            @Override
            public void register(Object subscriber) {
                bus.register(subscriber);
            }

            @Override
            public void unregister(Object subscriber) {
                bus.unregister(subscriber);
            }

            @Override
            public void post(Object producer) {
                bus.post(producer);
            }
        };
    }

    public static com.github.pwittchen.networkevents.library.BusWrapper getBus() {
        return bus;
    }

    /**
     * With a non-null name the session is replaced by a Session built from zeros and nulls; both
     * branches return false.
     */
    public boolean login(String name){
        if(name!=null)
            this.session = new Session(0, null, null, null, null, null, null, null);
        else
            Log.e(logTag, "User already defined!!");
        return false;
    }

    /**
     * Drops the in-memory session and also clears what SessionManager holds.
     */
    public void logout(){
        this.session = null;
        getSessionManager().clearSession();
    }

    public SessionManager getSessionManager(){
        return this.sessionManager;
    }

    /**
     * The database is named "PTExpress" and its schema version comes from
     * R.integer.realm_schema_version; deleteRealmIfMigrationNeeded means a schema change deletes
     * the local data instead of migrating it.
     */
    private void initRealm(){
        RealmConfiguration realmConfig = new RealmConfiguration.Builder(this)
                .name("PTExpress")
                .modules(Realm.getDefaultModule(), new AllModelsModule())
                .schemaVersion(this.getResources().getInteger(R.integer.realm_schema_version))
                .deleteRealmIfMigrationNeeded()
                .build();

        Realm.setDefaultConfiguration(realmConfig);
        return;
    }

    private void registerScreenReceiver(){
        // Register our ScreenReceiver
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        // screenOn starts false and changes only when one of these broadcasts arrives, so
        // isScreenOn reports false until the screen first turns off or on after start.
        BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                {
                    Log.e("*******", "PANTALLA APAGADA ****");
                    screenOn = false;
                }
                else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
                {
                    Log.e("*******", "PANTALLA ENCENDIDA ****");
                    screenOn = true;
                }
            }
        };
        registerReceiver(myBroadcastReceiver, filter);
        return;
    }

    public boolean isInitialized(){
        return this.initialized;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setLastSyncTime(long time){
        this.lastSyncTime = time;
    }

    public void setContext(Context c){
        this.context = c;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSessionKey(String key){
        this.sessionKey = key;
    }

    public RegisterModel getRegisterModel() {
        return registerModel;
    }

    public void setRegisterModel(RegisterModel registerModel) {
        this.registerModel = registerModel;
    }


    /**
     * True once a non-empty "clave_pin" value is stored in preferences; hasFastPin checks
     * "clave_f_pin" the same way.
     */
    public boolean hasPin(){
        return !this.preferences.getString("clave_pin", "").equals("");
    }

    public boolean hasFastPin(){
        return !this.preferences.getString("clave_f_pin", "").equals("");
    }

    public ArrayList<GenericCardModel> getGenericCards() {
        return genericCards;
    }

    public void setGenericCards(ArrayList<GenericCardModel> genericCards) {
        this.genericCards = genericCards;
        // The card the server marks as default becomes the app's default card.
        for (int i = 0; genericCards != null && i < genericCards.size(); i++) {
            if (genericCards.get(i).isDefault())
                setDefaultCard(genericCards.get(i).getIdTarjeta());
        }
    }

    public ArrayList<KeysModel> getKeys() {
        return keys;
    }

    public void setKeys(ArrayList<KeysModel> keys) {
        this.keys = keys;
    }

    public LoyaltyCards getLoyaltyCards() {
        return loyaltyCards;
    }

    public void setLoyaltyCards(LoyaltyCards loyaltyCards) {
        this.loyaltyCards = loyaltyCards;
    }

    public ArrayList<String> getTips() {
        return tips;
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }

    public void setFailedAttempts(int failedAttempts) {
        this.failedAttempts = failedAttempts;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    public void setTipOfTheDay(boolean notify){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("tip_of_the_day", notify);
        editor.commit();
        return;
    }

    public boolean isTipOfTheDay(){
        // Defaults to true, so the tip is shown until setTipOfTheDay(false) is stored.
        return preferences.getBoolean("tip_of_the_day", true);
    }

    public void setTermsAndConditions(String tC){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREF_TERMS_AND_CONDITIONS", tC);
        editor.commit();
        return;
    }

    public String getTermsAndConditions() {
        // Returns null when no terms have been stored yet.
        return preferences.getString("PREF_TERMS_AND_CONDITIONS", null);
    }

    /**
     * Matches the service by its fully qualified class name against every running service the
     * ActivityManager reports.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isScreenOn() {
        return screenOn;
    }

    public boolean isPinVerified() {
        return pinVerified;
    }

    public void setPinVerified(boolean pinVerified) {
        this.pinVerified = pinVerified;
    }

    public ArrayList<AdminURL> getAdminUrls() {
        return adminUrls;
    }

    // Construye un objeto AdminUrl con las url contenidas en URLS Construibles y las agrega
    // a las URLS obtenidas desde Servidor
    public void loadAdminUrls(ArrayList<AdminURL> urls, Context context) {
        // The result is the locally built menu items followed by the server's urls; the list
        // returned by buildMenuItems is itself extended. urls must not be null, since addAll on
        // null throws.
        adminUrls=new ArrayList<AdminURL>();
        ArrayList<AdminURL> listAUrls = AppUtils.buildMenuItems(context);

        adminUrls = listAUrls;
        adminUrls.addAll(urls);
    }

    public ArrayList<AdminURL> getExtraAdminUrls() {
        return extraAdminUrls;
    }

    public void setExtraAdminUrls(ArrayList<AdminURL> extraAdminUrls) {
        this.extraAdminUrls = extraAdminUrls;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    public ServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(ServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public boolean isBiometricEnabled() {
        return biometricEnabled;
    }

    public void setBiometricEnabled(boolean biometricEnabled) {
        this.biometricEnabled = biometricEnabled;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public boolean isCardsLoaded() {
        return cardsLoaded;
    }

    public void setCardsLoaded(boolean cardsLoaded) {
        this.cardsLoaded = cardsLoaded;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    @Override
    public void onConnected(Bundle bundle) {
        AppUtils.logMessage(null, "[MOBILE] onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        AppUtils.logMessage(null, "[MOBILE] onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppUtils.logMessage(null, "[MOBILE] onConnectionFailed");
    }
}
