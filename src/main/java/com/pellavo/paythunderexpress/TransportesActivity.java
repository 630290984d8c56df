/*
 * Runs a taxi-booking map screen inside a navigation drawer. It finds a pickup point from the
 * device position or the map camera, lists nearby taxis as map markers and rows, orders one, then
 * follows that service by polling its status. onCreate reads the session values from shared
 * preferences, builds the drawer menu and wires the filter panel. onResume then requests the map,
 * connects the fused location client and obtains a position. Each new fix or camera move feeds
 * updateCoordinates, which fixes the pickup latitude/longitude strings and may reload taxis and
 * the card list. Ordering goes from requestAddress to requestService to sendOrderRequest, then
 * through checkServiceStatus and handleServiceStatus, which re-polls itself and shares state
 * through fields such as currentService, serviceId, taxis and the two marker collections.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.paythunderexpress.adapter.CardItemAdapter;
import com.pellavo.paythunderexpress.adapter.SubmenuAdapter;
import com.pellavo.paythunderexpress.adapter.TaxiAdapter;
import com.pellavo.paythunderexpress.adapter.TaxiAdapter2;
import com.pellavo.paythunderexpress.dialog.PellavoDialogFragment;
import com.pellavo.paythunderexpress.design.CircleOverlayView;
import com.pellavo.paythunderexpress.design.CustomTypefaceSpan;
import com.pellavo.paythunderexpress.design.DragTouchListener;
import com.pellavo.paythunderexpress.design.DropTargetListener;
import com.pellavo.paythunderexpress.design.animation.MarkerAnimator;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.holder.EmptyHolder;
import com.pellavo.paythunderexpress.holder.ParamsHolder;
import com.pellavo.paythunderexpress.holder.TextHolder;
import com.pellavo.paythunderexpress.exceptions.AppException;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.MerchantClickListener;
import com.pellavo.paythunderexpress.interfaces.ValueSelectListener;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.model.CardInfo;
import com.pellavo.paythunderexpress.model.CardItemData;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.CountryModel;
import com.pellavo.paythunderexpress.model.Distance;
import com.pellavo.paythunderexpress.model.GenericCardModel;
import com.pellavo.paythunderexpress.model.Legs;
import com.pellavo.paythunderexpress.model.Route;
import com.pellavo.paythunderexpress.model.SearchModel;
import com.pellavo.paythunderexpress.model.ServiceStatus;
import com.pellavo.paythunderexpress.model.TaxiModel;
import com.pellavo.paythunderexpress.model.TaxiService;
import com.pellavo.paythunderexpress.model.responses.BaseResponse;
import com.pellavo.paythunderexpress.model.responses.CardsListResponse;
import com.pellavo.paythunderexpress.model.responses.DirectionResponse;
import com.pellavo.paythunderexpress.model.responses.GeocodeResponse;
import com.pellavo.paythunderexpress.model.responses.MenusListResponse;
import com.pellavo.paythunderexpress.model.responses.MerchantModel;
import com.pellavo.paythunderexpress.model.responses.OrderTaxiResponse;
import com.pellavo.paythunderexpress.model.responses.ServiceStatusResponse;
import com.pellavo.paythunderexpress.model.responses.StartChatWebResponse;
import com.pellavo.paythunderexpress.model.responses.TaxiListResponse;
import com.pellavo.paythunderexpress.onBoarding.OnBoardingTarjetasActivity;
import com.pellavo.paythunderexpress.search.listener.SearchFilterListener;
import com.pellavo.paythunderexpress.search.request.EmptyPlaceholder;
import com.pellavo.paythunderexpress.util.CipherUtil;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

@SuppressWarnings("deprecation")
public class TransportesActivity extends BaseActivity2 
	implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, //
			   GoogleMap.OnCameraChangeListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, //
			   GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMyLocationChangeListener, LocationSource, //
			   OnMapReadyCallback, MerchantClickListener, ValueSelectListener, SearchFilterListener
{

    public final String TAG = TransportesActivity.class.getSimpleName();
    private Toolbar toolbar;

    private TextView headerUsername;
    private ImageView normalIcon;
    private ImageView executiveIcon;
    private ImageView ecologicIcon;
    private TextView normalText;
    private TextView executiveText;
    private TextView ecologicText;
    private LinearLayout bebeLayout;
    private LinearLayout accessibilityLayout;
    private LinearLayout petsLayout;
    private TextView headerEmail;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private String homeTitle;
    private ActionBarDrawerToggle drawerToggle;
    private ProgressBar loadingBar;
    private ImageView avatarImage;

    private RelativeLayout contentLayout;

    /**
     * Set to this activity in onCreate and used by the anonymous callbacks for resources, toasts
     * and intents.
     */
    private Context context = null;
    private SharedPreferences preferences = null;
    /**
     * A single editor created in onCreate and reused by the filter click handlers, each of which
     * commits its own change.
     */
    private SharedPreferences.Editor preferencesEditor = null;

    /**
     * The terminal id and email are sent in every signed request; all six values come from the
     * "preferences" file and default to an empty string when absent.
     */
    private String terminalId = null;
    private String email = null;
    /**
     * Used by parseCards to obtain the key for decrypting the card list.
     */
    private String secretKey = null;
    private String phone = null;
    private String imageUrl = null;
    private String registrationId = null;

    private ProgressDialog progressDialog = null;
    private ProgressDialog loadingDialog;

    private final int initialMode = 0;
    /**
     * Fallback position used when no fix arrives, when the country lookup fails, and whenever the
     * device country is "es".
     */
    LatLng defaultLatLng = new LatLng(37.884548, -4.780109);
    private final int defaultCategory = 11;
    private final String defaultRadius = "5000";
    private final int defaultZoom = 13;
    private final int maxResults = 50;

    /**
     * Maps Marker.getId() to the taxi drawn by that marker; addTaxiMarker fills it and clearMap
     * replaces it, always together with markers.
     */
    private HashMap<String, TaxiModel> taxiMarkers = new HashMap<String, TaxiModel>();

    /**
     * Search fields set by onSearch: -1 ids become null and the radius is kept as a string of
     * meters.
     */
    private ArrayList<EmptyPlaceholder> searchResults = null;
    private EmptyPlaceholder selectedOffer = null;

    private ArrayList<MerchantModel> merchants = new ArrayList<MerchantModel>();

    /**
     * Pickup coordinates kept as strings, set only by updateCoordinates, and parsed with
     * Double.valueOf by the order, status, cancel and distance code, so they stay null until the
     * first updateCoordinates.
     */
    private String latitude = null;
    private String longitude = null;
    /**
     * Free text the user types in an order dialog; sent as "obs" in the order and reset to "" on
     * every resume.
     */
    private String observations = ""; 

    private String radiusMeters = "5000";
    private String categoryId = null;
    private String subcategoryId = null;
    private String commerceName = null;

    /**
     * Markers currently drawn for taxis, kept parallel to taxiMarkers so findTaxiMarker can go
     * from a taxi id to a Marker object.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();

    /**
     * The last device fix, or a fallback assigned by the location code.
     */
    private LatLng currentLatLng;
    /**
     * The camera target, replaced on every camera change; loadTaxis and updateCoordinates prefer
     * it over currentLatLng.
     */
    private LatLng originLatLng;

    private boolean locationFixed = false;
    /**
     * Listener handed over by the map through activate; onLocationChanged only moves the camera
     * and updates coordinates while it is set.
     */
    private LocationSource.OnLocationChangedListener locationListener = null;

	LocationManager locationManager = null;
    /**
     * Set by onLocationChanged so the delayed fallback thread in requestLocation does nothing once
     * a real fix has come.
     */
    private boolean locationReceived = false;
    private Location lastLocation;

    /**
     * Gates the route dialog with id 18: bus event 18 clears it while a dialog is open, and
     * onInfoWindowClick sets it again.
     */
    private boolean showDialogs = true;
    
    private final int defaultDrawerItem = 11;
    /**
     * Drawer position chosen last; navigationPending makes navigateToSection act on it once, after
     * the drawer closes.
     */
    private int menuPosition = defaultDrawerItem;
    private boolean navigationPending = false;

    private ArrayList<Integer> taxiIds = new ArrayList<Integer>();
    private ApplicationManager app = null;
    /**
     * Connectivity seen last, so that only a change from offline to online triggers
     * requestLocation again.
     */
    private boolean connected = false;
    /**
     * Replaced by a new empty list on every loadTaxis and filled by the list response; positions
     * in it are the indexes that the adapters and dialogs pass back.
     */
    private ArrayList<TaxiModel> taxis = new ArrayList<TaxiModel>();
    private String language;
    private int defaultSpan = 200;
    private Button orderButton;
    private Button cancelButton;

    /**
     * Marker of the taxi serving the current order; updateTaxiPosition animates it along
     * routePoints.
     */
    private Marker selectedMarker = null;
    /**
     * Holds at most the two latest taxi positions, the segment that the animator moves the marker
     * along.
     */
    private ArrayList<LatLng> routePoints = new ArrayList<LatLng>();
    /**
     * Created in requestService, so it stays null until a taxi has been ordered from this screen.
     */
    private MarkerAnimator routeAnimator = null;
    /**
     * Built on the first status 20 and set back to null by statuses 11, 21 and 23; the date and
     * taxi-info panels read it.
     */
    private TaxiService currentService = null;
    private TextView addressText;
    private TextView addressText2;
    private LinearLayout addressLayout;
    private LinearLayout addressLayout2;
    private LinearLayout taxisLayout;
    private LinearLayout optionsLayout;
    private LinearLayout normalLayout;
    private LinearLayout executiveLayout;
    private LinearLayout ecologicLayout;
    private LinearLayout detailLayout;
    private LinearLayout datesLayout;
    private LinearLayout taxiInfoLayout;
    private TextView driverNameText;
    private TextView licenseText;
    private TextView plateText;
    private TextView driverPhoneText;
    private TextView requestDateText;
    private TextView pickupDateText;
    private TextView destinationDateText;
    private LinearLayout serviceLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout dropLayout1;
    private LinearLayout dropLayout2;
    private LinearLayout dropLayout3;
    private LinearLayout dropLayout4;
    private LinearLayout dropLayout5;
    private LinearLayout dropLayout6;
    private LinearLayout dropLayout7;
    private LinearLayout dropLayout8;
    private LinearLayout dropLayout9;
    private LinearLayout dropLayout10;
    private LinearLayout phoneLayout;
    private LinearLayout dots;
    private LinearLayout dotsOnService;
    private RelativeLayout taxiListLayout;
    private TextView selectTaxiText;
    private ListView selectTaxiList;
    /**
     * The non-cancelable "waiting for driver" dialog; the code keeps at most one by checking this
     * field before creating another.
     */
    private AlertDialog waitingDialog = null;
    /**
     * Lets showMessageOnce show a message once per status; handleServiceStatus clears it when the
     * status changes.
     */
    private boolean messageShown = false;
    private int lastServiceStatus = -1;
    /**
     * Id of the ordered service, sent by cancelRequest; -1 means none, set after a refused order
     * or a confirmed cancel.
     */
    private long serviceId = -1;
    private boolean orderPending = false;
    private RelativeLayout filterLayout;
    /**
     * When true, updateCoordinates reloads the taxi list through orderTaxi; it is set by
     * restoreService when no service is stored, by a non-empty list response and by a long press
     * on the map.
     */
    private boolean autoOrder = false;
    /**
     * Makes only the first non-empty taxi list move the camera.
     */
    private boolean firstCameraMove = true;
    private CardItemAdapter cardAdapter;
    private ImageView optionsIcon;
    /**
     * Spinner rows built by buildCardItems from the type-0 cards; the order dialogs show them and
     * the confirm dialog receives them.
     */
    private ArrayList<CardItemData> cardItems;
    /**
     * Points at the spinner of the order dialog opened last; requestService reads the chosen card
     * from it.
     */
    public Spinner cardSpinner;
    /**
     * Its text becomes the order observations when bus event 20 arrives with height 0.
     */
    public EditText obsField;
    private TaxiAdapter taxiListAdapter;
    /**
     * Dialog fragment shown last for this screen, created with id 17 (order), 18 (route) or 20
     * (confirm).
     */
    public PellavoDialogFragment serviceDialog;
    SubmenuAdapter menuAdapter;
    ExpandableListView menuList;
    List<AdminURL> menuGroups;
    HashMap<AdminURL, List<AdminURL>> menuChildren;
    /**
     * Group and child positions of the drawer entry clicked last; -1 means none, and openMenuUrl
     * passes both to the web view.
     */
    private int groupPosition = -1;
    private int childPosition = -1;
    /**
     * Picasso holds its targets only weakly, so the icon targets are kept here until their bitmaps
     * load.
     */
    final Set<Target> pendingTargets = new HashSet<>();

    private RecyclerView taxiRecyclerView;
    private RecyclerView.Adapter taxiAdapter;
    /**
     * Null until onMapReady; addTaxiMarker draws nothing while it is null.
     */
    private GoogleMap map;

    private View mapView;
    private LinearLayoutManager layoutManager;
    private TextView overlayText;
    private ImageView overlayImage;
    private CircleOverlayView overlayView;
    private TextView resetFilterButton;
    private TextView applyFilterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        context = this;

        app = (ApplicationManager) getApplicationContext();
        // Registers the @Subscribe methods on the application bus; onDestroy unregisters them.
        ApplicationManager.appHelper.register(this);
        connected = AppUtils.isNetworkAvailable(context);

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // Missing keys read as empty strings, so the requests are still built and signed with
        // empty values.
        terminalId = preferences.getString("terminal_id", "");
        registrationId = preferences.getString("registration_id", "");
        email = preferences.getString("email", "");
        phone = preferences.getString("telefono", "");
        imageUrl = preferences.getString("img", "");
        secretKey = preferences.getString("sk", "");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // content
        setContentView(R.layout.activity_transportes);

        mapView = findViewById(R.id.map);

        // Two-letter language code; menu titles and details use the "_en" fields unless it equals
        // "ES", ignoring case.
        language = Locale.getDefault().getLanguage();

        // Obtener toolbar:
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();

        menuPosition = defaultDrawerItem;
        navigationPending = false;

        // navigation
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Both drawer setup blocks run only when the layout has a navigation view.
        if (navigationView != null)
        {
            setupNavigationListener(navigationView);
            setupDrawerToggle();
        }

        if (navigationView != null)
        {
            // Menus are fetched again when no sync date exists or the last sync is 30 or more
            // minutes old; loadMenus then builds the menu in its response callback, while the else
            // branch builds it at once from the stored admin URLs.
            if (needsMenuUpdate(false) || app.isUpdateRequired())
            {
                AppUtils.logMessage("######","-SI- es necesario actualizar los men\u00fas...");
                loadMenus();
            }
            else
            {
                AppUtils.logMessage("######","-NO- es necesario actualizar los men\u00fas...");
                buildNavigationMenu();
                setupDrawerToggle();
            }
        }

        homeTitle = getResources().getString(R.string.home_item);
        // On a fresh start the home position 11 is selected, and because 11 never sets
        // navigationPending no other screen opens.
        if (savedInstanceState == null)
        {
            selectSection(menuPosition, homeTitle);
        }

        // The header is inflated from code, and its views are looked up in that inflated header,
        // not in the activity layout.
        View header = navigationView.inflateHeaderView(R.layout.nav_header);
        headerEmail = (TextView) header.findViewById(R.id.header_email);
        headerUsername = (TextView) header.findViewById(R.id.header_username);
        avatarImage = (ImageView) header.findViewById(R.id.circle_image);
        loadHeader();

        loadingBar = (ProgressBar) findViewById(R.id.loading);

        orderButton = (Button) findViewById(R.id.order_taxi);
        cancelButton = (Button) findViewById(R.id.cancel_service);

        datesLayout = (LinearLayout) findViewById(R.id.dates_info);
        taxiInfoLayout = (LinearLayout) findViewById(R.id.taxi_info);

        dots = (LinearLayout) findViewById(R.id.dots);
        dotsOnService = (LinearLayout) findViewById(R.id.dotsOnService);

        // Both service panels stay hidden until a service status makes updateServiceViews fill
        // them.
        datesLayout.setVisibility(View.GONE);
        taxiInfoLayout.setVisibility(View.GONE);

        addressText = (TextView) findViewById(R.id.address);
        addressText2 = (TextView) findViewById(R.id.address2);

        driverNameText = (TextView) findViewById(R.id.tv_taxista);
        licenseText = (TextView) findViewById(R.id.tv_licencia);
        plateText = (TextView) findViewById(R.id.tv_matricula);
        driverPhoneText = (TextView) findViewById(R.id.tv_telefono);
        requestDateText = (TextView) findViewById(R.id.tv_f_solicitud);
        pickupDateText = (TextView) findViewById(R.id.tv_f_recogida);
        destinationDateText = (TextView) findViewById(R.id.tv_f_destino);
        serviceLayout = (LinearLayout) findViewById(R.id.service_layout);
        buttonsLayout = (LinearLayout) findViewById(R.id.botones);
        dropLayout1 = (LinearLayout) findViewById(R.id.layout_1);
        dropLayout2 = (LinearLayout) findViewById(R.id.layout_2);
        dropLayout3 = (LinearLayout) findViewById(R.id.layout_3);
        dropLayout4 = (LinearLayout) findViewById(R.id.layout_4);
        dropLayout5 = (LinearLayout) findViewById(R.id.layout_5);
        dropLayout6 = (LinearLayout) findViewById(R.id.layout_6);
        dropLayout7 = (LinearLayout) findViewById(R.id.layout_7);
        dropLayout8 = (LinearLayout) findViewById(R.id.layout_8);
        dropLayout9 = (LinearLayout) findViewById(R.id.layout_9);
        dropLayout10 = (LinearLayout) findViewById(R.id.layout_10);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_telefono);
        // The ten drop layouts each get their own DropTargetListener, but all share these two
        // drawables; the dates and taxi-info panels are the draggable views.
        Drawable shapeDrawable = getResources().getDrawable(R.drawable.shape_droptarget);
        Drawable drawable10 = getResources().getDrawable(R.drawable.shape);

        datesLayout.setOnTouchListener(new DragTouchListener());
        taxiInfoLayout.setOnTouchListener(new DragTouchListener());

        dropLayout1.setOnDragListener(new DropTargetListener(shapeDrawable, drawable10));
        dropLayout2.setOnDragListener(new DropTargetListener(shapeDrawable, drawable10));
        dropLayout3.setOnDragListener(new DropTargetListener(shapeDrawable, drawable10));
        dropLayout4.setOnDragListener(new DropTargetListener(shapeDrawable, drawable10));
        dropLayout5.setOnDragListener(new DropTargetListener(shapeDrawable, drawable10));
        dropLayout6.setOnDragListener(new DropTargetListener(shapeDrawable, drawable10));
        dropLayout7.setOnDragListener(new DropTargetListener(shapeDrawable, drawable10));
        dropLayout8.setOnDragListener(new DropTargetListener(shapeDrawable, drawable10));
        dropLayout9.setOnDragListener(new DropTargetListener(shapeDrawable, drawable10));
        dropLayout10.setOnDragListener(new DropTargetListener(shapeDrawable, drawable10));
        filterLayout = (RelativeLayout) findViewById(R.id.filter);
        addressLayout = (LinearLayout) findViewById(R.id.direccion);
        addressLayout2 = (LinearLayout) findViewById(R.id.direccion2);
        optionsLayout = (LinearLayout) findViewById(R.id.opciones);
        normalLayout = (LinearLayout) findViewById(R.id.normal);
        executiveLayout = (LinearLayout) findViewById(R.id.executive);
        ecologicLayout = (LinearLayout) findViewById(R.id.ecologic);
        detailLayout = (LinearLayout) findViewById(R.id.detail);
        taxisLayout = (LinearLayout) findViewById(R.id.taxis);
        normalIcon = (ImageView) findViewById(R.id.normal_i);
        executiveIcon = (ImageView) findViewById(R.id.executive_i);
        ecologicIcon = (ImageView) findViewById(R.id.ecologic_i);
        normalText = (TextView) findViewById(R.id.normal_t);
        executiveText = (TextView) findViewById(R.id.executive_t);
        ecologicText = (TextView) findViewById(R.id.ecologic_t);
        bebeLayout = (LinearLayout) findViewById(R.id.bebe);
        petsLayout = (LinearLayout) findViewById(R.id.mascotas);
        accessibilityLayout = (LinearLayout) findViewById(R.id.accesibilidad);

        // Shows the stored feature filters before the category icons are set.
        refreshFilterIcons();

        optionsIcon = (ImageView) findViewById(R.id.iv_opciones);
        // The stored category picks which of the three category views is highlighted in primary
        // color and which icon the options button shows: 0 normal, 1 executive, 2 ecologic, and
        // any other value leaves the layout defaults.
        int normal_taxi = preferences.getInt("taxi.categoria", 0);
        switch (normal_taxi)
        {
            case 0:
                optionsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_normal));
                normalIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_normal));
                executiveIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_exe_gray));
                ecologicIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eco_gray));
                normalText.setTextColor(getResources().getColor(R.color.primary));
                executiveText.setTextColor(getResources().getColor(R.color.gray));
                ecologicText.setTextColor(getResources().getColor(R.color.gray));
                break;
            case 1:
                optionsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_exe));
                normalIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_normal_gray));
                executiveIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_exe));
                ecologicIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eco_gray));
                normalText.setTextColor(getResources().getColor(R.color.gray));
                executiveText.setTextColor(getResources().getColor(R.color.primary));
                ecologicText.setTextColor(getResources().getColor(R.color.gray));
                break;
            case 2:
                optionsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eco));
                normalIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_normal_gray));
                executiveIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_exe_gray));
                ecologicIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eco));
                normalText.setTextColor(getResources().getColor(R.color.gray));
                executiveText.setTextColor(getResources().getColor(R.color.gray));
                ecologicText.setTextColor(getResources().getColor(R.color.primary));
                break;
        }

        resetFilterButton = (TextView) findViewById(R.id.reset_filter);
        applyFilterButton = (TextView) findViewById(R.id.apply_filter);
        
        taxiListLayout = (RelativeLayout) findViewById(R.id.list_taxi);
        selectTaxiText = (TextView) findViewById(R.id.select_taxi);
        selectTaxiList = (ListView) findViewById(R.id.list_select_taxi);
        
        Drawable[] texto = selectTaxiText.getCompoundDrawables();

        // Each present compound drawable is wrapped with DrawableCompat so it can take a tint,
        // then tinted with the primary color in SRC_IN mode, which keeps the shape and replaces
        // its colors.
        for (int i = 0; i < texto.length; i++)
        {
            if (texto[i] != null)
            {
                texto[i] = android.support.v4.graphics.drawable.DrawableCompat.wrap(texto[i]);
                android.support.v4.graphics.drawable.DrawableCompat.setTint(texto[i], getResources().getColor(R.color.primary));
                android.support.v4.graphics.drawable.DrawableCompat.setTintMode(texto[i], PorterDuff.Mode.SRC_IN);
            }
        }
        selectTaxiText.setCompoundDrawables(texto[0], texto[1], texto[2], texto[3]);

        // Sends one screen-view hit named after the activity title to the analytics tracker.
        ApplicationManager application = (ApplicationManager) getApplicationContext();
        Tracker t = application.getTracker(ApplicationManager.TrackerType.APP_TRACKER);

        // Set screen name.
        t.setScreenName(TransportesActivity.this.getTitle().toString());

        t.send(new HitBuilders.AppViewBuilder().build());

        contentLayout = (RelativeLayout) findViewById(R.id.content);

        // New empty lists are made before setupRecyclerView so the first adapter is bound to this
        // taxis list.
        taxiIds = new ArrayList<Integer>();
        taxis = new ArrayList<TaxiModel>();
        setupRecyclerView();
        // Must run last, because rebuilding a stored service touches the buttons, panels and
        // dialogs found above.
        restoreService();
    }

    /**
     * Each resume redoes the location and map setup that onPause undid, then marks the PIN as
     * verified again until the next pause.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        AppUtils.logMessage(TAG, "onResume()");
        observations = "";
        loadingBar.setVisibility(View.GONE);
        checkHomeItem(navigationView);
        // Reloads taxis only when both a device fix and a camera target exist from before the
        // pause.
        if (currentLatLng != null && originLatLng != null)
        {
            loadTaxis();
        }
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        // A new client is built on every resume because onPause disconnects the previous one;
        // onConnected then requests location updates.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // A launch whose extras carry "isBack" set to true keeps the earlier position; any other
        // launch, with or without extras, looks up the location again.
        if (getIntent().getExtras() != null)
        {
            if (!getIntent().getBooleanExtra("isBack", false))
            {
                requestLocation();
            }
        }
        else
        {
            requestLocation();
        }
        googleApiClient.connect();
        this.app.setPinVerified(true);
    }

    /**
     * Rebuilds an in-progress service that the application object still holds. A
     * ServiceStatusResponse and a TaxiModel are made from the stored driver fields, serviceId is
     * restored, and handleServiceStatus then restores the dialogs, polling and panels for that
     * status. When called from onCreate the map is still null, so addTaxiMarker draws nothing and
     * updateTaxiPosition later creates the marker. Any failure is only logged.
     */
    private void restoreService() {
        if (app.getServiceStatus() != null)
        {
            AppUtils.logMessage("#####[TAXI]", " Recuperando Servicio...");
            ServiceStatus serviceStatus = this.app.getServiceStatus();
            ServiceStatusResponse response = new ServiceStatusResponse();
            response.setInfoservicio(serviceStatus);
            TaxiModel taxi = new TaxiModel();
            try {
                taxi.setConductor(serviceStatus.getNombreTaxista());
                taxi.setLicencia(serviceStatus.getLicenciaTaxista());
                taxi.setMatricula(serviceStatus.getMatriculaTaxista());
                taxi.setLat(serviceStatus.getLatitudTaxista());
                taxi.setLng(serviceStatus.getLongitudTaxista());
                addTaxiMarker(taxi);

                OrderTaxiResponse orderTaxiResponse = new OrderTaxiResponse();
                orderTaxiResponse.setServicio(serviceStatus.getIdServicio());
                // Cleared so that a stored status 10 shows a new waiting dialog.
                waitingDialog = null;
                serviceId = this.app.getServiceStatus().getIdServicio();
                handleServiceStatus(response, taxi, orderTaxiResponse);
            } catch (Throwable t) {
                AppUtils.logMessage("#####[TAXI]", " Se produjo un error...");
            }
        }
        else
        {
            // No stored service, so the first updateCoordinates will load the taxi list.
            autoOrder = true;
        }
    }

    @Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Disconnects the client built in onResume and closes the location progress dialog so it does
	 * not outlive the window; the field is nulled so a late fix does not try to dismiss it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		AppUtils.logMessage(TAG, "onPause()");
		googleApiClient.disconnect();
		if (locationDialog != null && locationDialog.isShowing())
		{
			locationDialog.dismiss();
		}
		locationDialog = null;
        this.app.setPinVerified(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 11 comes from showGpsDialog's settings screen: if GPS is still off the
		// default position is used, otherwise the client reconnects to get fused updates.
		// locationManager was set by requestLocation before that dialog appeared.
		if (requestCode == 11)
		{
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				Log.e("#####","onActivityResult");
				currentLatLng = defaultLatLng;
				updateCoordinates();
			}
			else
			{
				googleApiClient.connect();
			}
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		System.gc();
	}

	@Override
	public void onDestroy()
	{
		// Unregisters from the bus before the activity is torn down, balancing the register in
		// onCreate.
		ApplicationManager.appHelper.unregister(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Back closes the open overlays one at a time, in order: the taxi list, then the filter
		// panel (re-reading its icons and reloading taxis), then the expanded options; only when
		// none is open does it leave the screen.
		if (taxiListLayout.getVisibility() == View.VISIBLE)
        {
            taxiListLayout.setVisibility(View.GONE);
        }
        else if (filterLayout.getVisibility() == View.VISIBLE)
        {
        	refreshFilterIcons();
            loadTaxis();
            filterLayout.setVisibility(View.GONE);
        }
        else if (taxisLayout.getVisibility() == View.VISIBLE && addressLayout2.getVisibility() == View.VISIBLE)
        {
            collapseOptions();
        }
        else
        {
            super.onBackPressed();
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_transportes, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}

    /**
     * Fused updates at balanced power, no faster than one per 60 seconds and only after moving at
     * least 40 meters; shared by every instance.
     */
    private static final LocationRequest LOCATION_REQUEST = LocationRequest.create().setSmallestDisplacement(40).setFastestInterval(60 * 1000)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    private GoogleApiClient googleApiClient;

    /**
     * Receives both fused updates and the fix posted by the fallback thread in requestLocation.
     * locationReceived is set before any check, so the fallback thread skips its work even when
     * the map has not yet activated the source. With the source active, the fix goes to the map's
     * my-location layer, the camera recenters, the pickup coordinates are recomputed and the
     * address is geocoded with no taxi, which only fills the address texts.
     */
    @Override
	public void onLocationChanged(Location location)
	{
		locationReceived = true;
		if (locationDialog != null && locationDialog.isShowing())
		{
			locationDialog.dismiss();
		}

        if (locationListener != null)
        {
            locationListener.onLocationChanged(location);
            if (!locationFixed)
            {
                locationFixed = true;
            }
            currentLatLng = new LatLng(location.getLatitude(),location.getLongitude());
            moveCamera(currentLatLng);
            updateCoordinates();
            requestAddress(null,location.getLatitude(),location.getLongitude());
        }
	}
	
	/**
	 * Button handler that clears both order flags and reloads the list; picking a taxi from the
	 * list is what actually orders one.
	 */
	public void orderTaxi(View view)
	{
		orderPending = false;
		autoOrder = false;
		loadTaxis();
	}
	
	public void showMyLocation(View view) 
	{
		if (googleApiClient.isConnected()) 
		{
			// Shows the raw last fused location, printed as "null" when none is known.
			String msg = "Location = "+ LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Closes the waiting dialog, then sends a non-silent cancel that shows a progress dialog.
	 */
	public void cancelService(View view)
	{
		dismissWaitingDialog();
		cancelRequest(false);
	}
	
	public void callTaxi(View view)
	{
		// Only logs the driver's phone; dialing happens in llamaTaxista when its bus event
		// arrives.
		AppUtils.logMessage("###Calling",currentService.getTaxi().getTlf());
	}
	
	@Subscribe
	public void onEvent(com.github.pwittchen.networkevents.library.event.ConnectivityChanged event) 
	{
		// Offline is detected by the status name; a later online event re-requests the location
		// only after an offline one, since connected starts from the real network state.
		if (event.getConnectivityStatus().toString().equalsIgnoreCase("offline"))
		{
			showToast(getString(R.string.no_internet));
			connected = false;
		}
		else if (!connected)
		{
			requestLocation();
			connected = true;
		}
	}

	@Override
	protected void showToast(String message)
	{
		// Messages appear as long Snackbars on the content layout; a null message is ignored.
		if (message != null)
		{
			Log.d(TAG, message);
			Snackbar.make(contentLayout,message,Snackbar.LENGTH_LONG).show();
		}
	}

	protected void showMessageOnce(String message, boolean once)
	{
		// With once set, the message shows only while messageShown is false; for example a status
		// 20 polled every 10 seconds shows its message on the first poll only, until the status
		// changes.
		if (once)
		{
			if (!messageShown)
			{
				messageShown = true;
				showToast(message);
			}
		}
		else
		{
			showToast(message);
		}
	}

    /**
     * Bus events from the dialog fragments: the width carries the dialog id (17, 18 or 20) and the
     * height carries the button result, with 0 taking the action.
     */
    @Subscribe
    public void onMessageReceived(ParamsHolder params){
    	switch (params.getWidth()) 
    	{
		case 17: // diálogo de pedir taxi
		{
			// The taxi id comes from the static ParamsHolder params as a string; the loop keeps
			// the last taxi with that id and leaves null when none matches.
			int taxiId = Integer.valueOf((String) ParamsHolder.getParams().get("taxi.id"));
            TaxiModel taxi=null;
			for (int i=0;i<taxis.size();i++)
			{
				if (taxiId==(taxis.get(i).getIdtaxi()))
				{
					taxi = taxis.get(i);
				}
			}
			if (params.getHeight()==0)
			{
				// Height 0 on the order dialog opens the confirm dialog (id 20) for the same taxi.
				showTaxiConfirmDialog(taxi);
			}
			break;
		}

		case 18: // diálogo de espera del taxi
			// The route dialog was closed, so the reference is dropped and no further route dialog
			// opens until an info window is tapped again.
			if (serviceDialog != null)
			{
				serviceDialog=null;
				showDialogs = false;
			}
			break;

		case 20: // diálogo de confirmación
		{
			int taxiId = Integer.valueOf((String) ParamsHolder.getParams().get("taxi.id"));
			TaxiModel taxi=null;
			for (int i=0;i<taxis.size();i++)
			{
				if (taxiId==(taxis.get(i).getIdtaxi()))
				{
					taxi = taxis.get(i);
				}
			}
			if (params.getHeight()==0)
			{
				// Confirming copies the observations first, because selectTaxiMarker leads to
				// requestService, which sends them.
				observations = obsField.getText().toString();
				selectTaxiMarker(findTaxiMarker(taxi));
			}
			// Cleared on either button so a later order can open a new dialog.
			serviceDialog = null;
			break;
		}
	
		default:
			break;
		}
    }
    
    @Subscribe
	public void cancelaCliente(EmptyHolder holder)
    {
			// A bus event with no payload sends a non-silent cancel for serviceId.
			cancelRequest(false);
    }
    
    @Subscribe
	public void llamaTaxista(TextHolder holder)
    {
			// ACTION_DIAL only opens the dialer with the number filled in; with no ready SIM, an
			// info dialog shows the number instead.
			if (isSimReady())
			{
				Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + holder.getText()));
				startActivity(dialIntent);
			}
			else
			{
				new AlertDialog.Builder(context)
		         .setTitle(getString(R.string.no_llama_title))
		         .setIcon(getResources().getDrawable(R.drawable.info))
		         .setMessage(String.format(getResources().getString(R.string.no_llama),  holder.getText()))
		         .setPositiveButton(getString(R.string.accept), 
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                   dialog.dismiss();
		               }

		          })
		          .create()
		          .show();	
			}
    }

    private boolean isSimReady()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True only when the telephony service exists and reports SIM_STATE_READY.
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Clears the map and asks the server for taxis near the pickup point. clearMap resets both
     * marker collections before touching the map, so while the map is still null the thrown
     * NullPointerException is ignored and the collections are still empty. The taxis field gets a
     * new list that the response fills in place.
     */
    void loadTaxis()
    {
        try
        {
            clearMap();
        }
        catch (NullPointerException e)
        {
        }
        taxis = new ArrayList<TaxiModel>();
        if (!this.app.getSessionManager().isLoggedIn())
        {
            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
        }
        else
        {
            hideProgress();
            progressDialog = ProgressDialog.show(this, null, getString(R.string.loading_taxies_list), true, false);
            JSONObject json = new JSONObject();
            try
            {
                json.put("u", this.email);
                json.put("t", this.terminalId);
                json.put("d", DateUtils.formatNow());
                // Each coordinate uses the camera target unless it is exactly 0.0, then the device
                // fix; for example origin (0.0, -3.7) with fix (40.4, -3.6) sends lat 40.4 and lng
                // -3.7.
                if (originLatLng != null)
                {
                    if (originLatLng.latitude != 0.0)
                    {
                        json.put("lat", originLatLng.latitude);
                    }
                    else
                    {
                        json.put("lat", currentLatLng.latitude);
                    }
                    if (originLatLng.longitude != 0.0)
                    {
                        json.put("lng", originLatLng.longitude);
                    }
                    else
                    {
                        json.put("lng", currentLatLng.longitude);
                    }
                }
                else
                {
                    json.put("lat", currentLatLng.latitude);
                    json.put("lng", currentLatLng.longitude);
                }
                // Filters are sent only when non-zero, so the default category 0 and switched-off
                // features add no keys.
                if (preferences.getInt("taxi.categoria", 0) != 0)
                {
                    json.put("cat", preferences.getInt("taxi.categoria", 0));
                }
                if (preferences.getInt("taxi.carac.bebe", 0) != 0)
                {
                    json.put("f_bebe", preferences.getInt("taxi.carac.bebe", 0));
                }
                if (preferences.getInt("taxi.carac.adaptado", 0) != 0)
                {
                    json.put("f_minusvalidos", preferences.getInt("taxi.carac.adaptado", 0));
                }
                if (preferences.getInt("taxi.carac.mascotas", 0) != 0)
                {
                    json.put("f_mascotas", preferences.getInt("taxi.carac.mascotas", 0));
                }
            }
            catch (Throwable t)
            {
            }
            AppUtils.addDeviceInfo(json, context);
            // Wraps the fields in a signed envelope for the "taxi.list" action; both forms are
            // logged before sending.
            JSONObject jsonSigned = AppUtils.buildSignedRequest("taxi.list", json, this.terminalId, context);
            AppUtils.logMessage("#### JSON INTERNO:", json.toString());
            AppUtils.logMessage("#### JSON EXTERNO:", jsonSigned.toString());
            sendTaxiListRequest(jsonSigned);
        }
    }

    /**
     * Posts the signed JSON as a raw UTF-8 body with 20-second timeouts; Retrofit 1 runs the
     * callbacks on the main thread, so they update views directly.
     */
    void sendTaxiListRequest(JSONObject jsonObject)
    {
        OkHttpClient okHttpClient = new OkHttpClient();

        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        String jsonString = jsonObject.toString();
        try {
            TypedByteArray typedJson = new TypedByteArray("application/json", jsonString.getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setEndpoint(Constantes.URL_TAXI_CONTROLLER)
                    .setClient(new OkClient(okHttpClient))
                    .build();

            final ApiEndpointInterface apiService =
                    restAdapter.create(ApiEndpointInterface.class);

            apiService.createTaxiesListRequest(typedJson, new Callback<TaxiListResponse>() {
                @Override
                public void success(TaxiListResponse taxiListResponse, Response response) {
                    hideProgress();
                    Log.e("### TAXIS", "success");
                    AppUtils.logResponse(response);
                    if (taxiListResponse.getEc() == 0) {
                        // Results are added to the list created by loadTaxis, and autoOrder turns
                        // on again so the next coordinate update reloads the list too.
                        if (taxiListResponse.getEc() == 0 && taxiListResponse.getTaxis() != null) {
                            taxis.addAll(taxiListResponse.getTaxis());
                            if (taxis.size() > 0) {
                                if (taxis.size() == 1) {
                                    Toast.makeText(context, String.format(getString(R.string.num_taxi), Integer.valueOf(taxis.size())), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, String.format(getString(R.string.num_taxis), Integer.valueOf(taxis.size())), Toast.LENGTH_SHORT).show();
                                }
                                autoOrder = true;
                                redrawTaxiMarkers();
                                // Only the first non-empty list re-centres the camera, on the
                                // user's point: the last fix, or the default location when none
                                // came (the map's my-location layer then has no fix).
                                if (firstCameraMove) {
                                    LatLng myLatLng = currentLatLng != null ? currentLatLng : defaultLatLng;
                                    moveCamera(myLatLng);
                                    firstCameraMove = false;
                                }
                                hideProgress();
                                ViewGroup.LayoutParams layoutParams = taxiRecyclerView.getLayoutParams();
                                // The list shows up to three rows without scrolling: 2 taxis give
                                // 2 row heights, while 5 taxis give 3 row heights plus the extra
                                // padding and scroll.
                                if (taxis.size() < 3) {
                                    layoutParams.height = taxis.size() * (int) getResources().getDimension(R.dimen.taxi_row_height);
                                } else {
                                    layoutParams.height = (int) getResources().getDimension(R.dimen.taxi_row_height) * 3
                                            + (int) getResources().getDimension(R.dimen.taxi_row_height_padding);
                                }
                                taxiRecyclerView.setLayoutParams(layoutParams);
                                taxiRecyclerView.setVisibility(View.VISIBLE);
                            } else {
                                taxiRecyclerView.setVisibility(View.GONE);
                                Toast.makeText(context, getString(R.string.no_taxis), Toast.LENGTH_SHORT).show();
                            }
                            // The adapter is rebuilt around the current list and camera target
                            // even when the list is empty.
                            taxiAdapter = new TaxiAdapter2(taxis, context, TransportesActivity.this, originLatLng);
                            taxiRecyclerView.setAdapter(taxiAdapter);
                            taxiAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Log.e("### TAXIS", "else");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("### TAXIS", "failure");
                    hideProgress();
                    // On failure the progress dialog closes and both messages can appear, the
                    // second replacing the first when the error is a network error.
                    buildUserLocation();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        // error de comunicación
                        Snackbar.make(contentLayout, context.getString(R.string.connection_error) + "\n" + error.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                    Snackbar.make(contentLayout, context.getString(R.string.error) + "\n" + error.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            hideProgress();
        }
    }

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(Bundle bundle) {
		// get a handle to the fused location provider in Google Play Services
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, LOCATION_REQUEST, this);
	}

	@Override
	public void onConnectionSuspended(int i) {
	}
	
	@Override
	public boolean onMyLocationButtonClick()
	{
		// Returning false lets the map run its own recentering on the my-location button.
		return false;
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener)
    {
		// The map calls activate after setMyLocationEnabled in onMapReady; the listener feeds its
		// blue-dot layer.
		this.locationListener = listener;
	}

	@Override
	public void deactivate()
    {
		this.locationListener = null;
	}

	/**
	 * Finds the tapped taxi by exact equality between the marker position and each taxi's
	 * coordinates; the last match wins and -99 means none, which showOrderTaxiDialog ignores.
	 * Returning true consumes the click, so the map neither centers on the marker nor opens its
	 * info window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker)
	{
        AppUtils.logMessage("#####@@ ", "onMarkerClick");
		int markerPosition = -99;
		for(int i = 0; i<taxis.size();i++){
			Double latitud = taxis.get(i).getLat();
			Double longitud=taxis.get(i).getLng();
			LatLng latLng = new LatLng(latitud, longitud);
			if (marker.getPosition().equals(latLng))
			{
				markerPosition = i;
			}
		}
        showOrderTaxiDialog(markerPosition);
        return true;
	}

	/**
	 * Builds the order dialog from the obs_dialog layout. cardSpinner is pointed at this dialog's
	 * spinner so requestService reads the card chosen here; accepting copies the observations and
	 * selects the marker, which geocodes the pickup point and places the order.
	 */
	@Override
	public void onInfoWindowClick(final Marker marker)
    {
		AppUtils.logMessage("#####@@ ", "onInfoWindowClick");

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(context, R.layout.obs_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView textviewCard = (TextView) view.findViewById(R.id.msg_card);
        cardSpinner= (Spinner) view.findViewById(R.id.spinner_card);
        TextView text = (TextView) view.findViewById(R.id.msg);
        final EditText obs = (EditText) view.findViewById(R.id.obs);
        Button cancelar = (Button) view.findViewById(R.id.cancelar);
        Button aceptar = (Button) view.findViewById(R.id.aceptar);

        title.setText(getString(R.string.call_taxi_message) + " " + marker.getTitle());
        title.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.ic_mobile_services), null, null, null);
        textviewCard.setText(getString(R.string.taxi_tarjeta));
        cardAdapter = new CardItemAdapter(this, R.layout.card_row, R.id.text2, cardItems);
        cardSpinner.setAdapter(cardAdapter);
        text.setText(getString(R.string.call_taxi));
        obs.setHint(getString(R.string.introduzca_observaciones));

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                observations = obs.getText().toString();
                selectTaxiMarker(marker);
                dialog.dismiss();
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.fragment_bg);
        dialog.setView(view);
        dialog.show();
        // Allows the route dialog to appear again after it was closed earlier.
        showDialogs = true;
    }

    /**
     * Wires the map once it is ready; the instance is stored only after every listener is set.
     * Enabling my-location makes the map activate this activity as its location source.
     */
    @Override
	public void onMapReady(GoogleMap googleMap)
	{
		System.gc();
		googleMap.setLocationSource(this);
        googleMap.setMyLocationEnabled(true);
		googleMap.setOnMyLocationButtonClickListener(this);
		googleMap.setOnMyLocationChangeListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnCameraChangeListener(this);
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        // map setup
        this.map = googleMap;

        this.map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener()
		{
			@Override
			public void onMapLongClick(LatLng latLng)
			{
                // A long press does not use the pressed point: it turns autoOrder on and
                // recomputes coordinates from the camera target, which reloads the taxis.
                autoOrder = true;
                updateCoordinates();
			}
		});

        this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
		{
			@Override
			public void onMapClick(LatLng latLng)
			{
                // A tap on the map collapses the expanded options panel, the same check
                // onBackPressed uses.
                if (taxisLayout.getVisibility() == View.VISIBLE && addressLayout2.getVisibility() == View.VISIBLE)
                {
                    collapseOptions();
                }
			}
		});
		
		onMapSetupDone();
	}

	private void onMapSetupDone() {
	}

	@Override
	public void onMyLocationChange(Location arg0)
	{
		AppUtils.logMessage("###onMyLocationChange", "###");
	}

	@Override
	public void onClick(View v)
	{
		// Tapping the circle overlay hides it together with its image and text.
		if(v.getId()==R.id.cicleOverlay)
		{
			overlayView.setVisibility(View.GONE);
			overlayImage.setVisibility(View.GONE);
			overlayText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onValueSelected(int value)
    {
	    // The value is an index into taxis from the list adapter; the confirm dialog opens only if
	    // that taxi still has a marker on the map.
	    TaxiModel taxiModel = taxis.get(value);
        Marker marker = findTaxiMarker(taxiModel);
        if (marker == null)
        {
            AppUtils.logMessage("####","No se encontr\u00f3 el marker");
        }
        else
        {
            showTaxiConfirmDialog(taxiModel);
        }
	}

	@Override
	public void onSearch(int value, SearchModel searchModel)
    {
        // -1 in the search model means no filter, stored as null; the coordinates are then
        // recomputed, which may reload taxis.
        if (searchModel.getCategory_id() == -1)
        {
            categoryId = null;
        }
        else
        {
            categoryId = String.valueOf(searchModel.getCategory_id());
        }
        if (searchModel.getSubcategory_id() == -1)
        {
            subcategoryId = null;
        }
        else
        {
            subcategoryId = String.valueOf(searchModel.getSubcategory_id());
        }
        commerceName = searchModel.getCommerce_name();
        radiusMeters = String.valueOf(searchModel.getMeters());
        updateCoordinates();
    }

	@Override
	public void respButtonCancel(int id)
    {
	}

	@Override
	public void respOnCancelListener(int id)
    {
	}

    /**
     * Muestra el diálogo para pedir el taxi de la posición indicada.
     * @param markerPosition
     */
	private void showOrderTaxiDialog(int markerPosition)
    {
        // Negative positions, such as the -99 from onMarkerClick, open nothing. Hashtable rejects
        // null values, so every getter stored here must return non-null. The result comes back as
        // bus event 17.
        if (markerPosition >= 0)
        {
            Hashtable<String, Object> taxi = new Hashtable<String, Object>();
            taxi.put("taxi.id", String.valueOf(taxis.get(markerPosition).getIdtaxi()));
            taxi.put("taxi.avatar", taxis.get(markerPosition).getImgPerfil());
            taxi.put("taxi.distance", String.valueOf(taxis.get(markerPosition).getDistancia()));
            taxi.put("taxi.nombre", taxis.get(markerPosition).getConductor());
            taxi.put("taxi.info", "No se que poner");
            taxi.put("taxi.rating", taxis.get(markerPosition).getRating());
            taxi.put("taxi.matricula", taxis.get(markerPosition).getMatricula());
            taxi.put("taxi.licencia", taxis.get(markerPosition).getLicencia());
            taxi.put("taxi.marca", taxis.get(markerPosition).getMarca());
            taxi.put("taxi.modelo", taxis.get(markerPosition).getModelo());
            taxi.put("taxi.categoria", String.valueOf(taxis.get(markerPosition).getTipoServicioTaxi()));
            taxi.put("taxi.filtro.mascotas", String.valueOf(taxis.get(markerPosition).getAdmitePerros()));
            taxi.put("taxi.filtro.accesibilidad", String.valueOf(taxis.get(markerPosition).getAdaptadoMinusvalidos()));
            try {
                serviceDialog = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, getString(R.string.order_one_taxi), null, null, 17, taxi);
                serviceDialog.show(getSupportFragmentManager(), "");
            } catch (Throwable t) {
                AppUtils.logMessage("####", "Se produjo un error al hacer -showOpenTaxiService-: " + t.getMessage());
            }
        }
    }

    /**
     * Starts an order for the taxi behind the marker, but only while no service is active. The
     * taxi is looked up by marker id and the pickup address is geocoded from latitude/longitude;
     * the geocode callback then calls requestService. If those strings are still null,
     * Double.valueOf throws, the error is logged and nothing is ordered.
     */
    private void selectTaxiMarker(Marker marker)
    {
        marker.hideInfoWindow();
        if (taxiListLayout.getVisibility() == View.VISIBLE)
        {
            taxiListLayout.setVisibility(View.GONE);
        }

        if (currentService == null)
        {
            AppUtils.logMessage("###%% MARKER ID", " " + marker.getId());
            selectedMarker = marker;
            AppUtils.logMessage("###%% CURRENT_MARKER ID", " " + selectedMarker.getId());
            if (selectedMarker == null)
            {
                AppUtils.logMessage("##### ","CURRENT_MARKER sigue siendo NULL");
            }
            TaxiModel taxi = taxiMarkers.get(marker.getId());
            try
            {
                requestAddress(taxi, Double.valueOf(latitude), Double.valueOf(longitude));
            }
            catch (Throwable t)
            {
                AppUtils.logMessage(TAG, t.getMessage());
                AppUtils.logMessage(TAG, "No fue posible recuperar la calle");
            }
        }
    }

    /**
     * The first adapter is bound to the empty list from onCreate and a null position; each list
     * response replaces it.
     */
    private void setupRecyclerView()
    {
        taxiRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        taxiRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        taxiRecyclerView.setLayoutManager(layoutManager);
        taxiAdapter = new TaxiAdapter2(taxis, context, this, currentLatLng);
        taxiRecyclerView.setAdapter(taxiAdapter);
    }

    /**
     * Shown when GPS is off; it cannot be dismissed without a choice. Accept resets the fix flag,
     * sets a country default through a synchronous lookup, and opens location settings with
     * request code 11, handled in onActivityResult. Cancel loads the country default
     * asynchronously instead.
     */
    private void showGpsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(TransportesActivity.this);
        builder.setMessage(getString(R.string.gps_is_off))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        locationFixed = false;
                        currentLatLng = fetchDefaultLatLng(Locale.getDefault().getCountry());
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 11);
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        loadDefaultLocation(Locale.getDefault().getCountry());
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private ProgressDialog locationDialog;

    /**
     * Looks up the device position once, after any fused fix has had three seconds to arrive.
     */
    private void requestLocation() {

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // con el GPS desactivado se muestra el dialog
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            showGpsDialog();
        }
        else
        {
            // When GPS is on, a progress dialog shows and a background thread waits 3 seconds. If
            // no fix has arrived by then, it tries the last GPS fix, then the last network fix,
            // then the country default, then defaultLatLng. The result is posted to the UI thread
            // through onLocationChanged, which dismisses the dialog.
            locationDialog = ProgressDialog.show(context, getString(R.string.info), getString(R.string.obteniendo_posicion), true);

            Thread thread =  new Thread(){
                public void run(){

                    try {
                        Thread.currentThread().sleep(3 * 1000);
                    } catch (InterruptedException ie) {
                    Log.e("Exception", " " + ie.getMessage());
                    }

                    // todavía no se ha recibido localización válida.

                    // primero, buscamos desde GPS
                    if (!locationReceived)
                    {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    // Si no, desde la red
                    if (lastLocation == null) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                        if (lastLocation == null)
                        {
                            // fetchDefaultLatLng makes a blocking network call, which runs here on
                            // the background thread; a null result means the lookup failed.
                            LatLng latLng = fetchDefaultLatLng(Locale.getDefault().getCountry());
                            if (latLng == null)
                            {
                                latLng = defaultLatLng;
                            }
                            lastLocation = new Location("default");
                            lastLocation.setLatitude(latLng.latitude);
                            lastLocation.setLongitude(latLng.longitude);
                        }

                        try
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    onLocationChanged(lastLocation);
                                }

                            });
                        }
                        catch (Exception e)
                        {
                            Log.i("---", "Exception in thread");
                        }
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Closes the waiting dialog and the progress dialog and nulls progressDialog, so later code
     * sees no dialog showing.
     */
    private void hideProgress()
    {
        dismissWaitingDialog();
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        dismissWaitingDialog();
    }

    /**
     * If dismiss throws, the exception is logged and waitingDialog keeps its value.
     */
    private void dismissWaitingDialog()
    {
        try
        {
            if (waitingDialog != null)
            {
                waitingDialog.dismiss();
                waitingDialog = null;
            }
        }
        catch (Throwable t)
        {
            AppUtils.logMessage("###", t.getMessage());
        }
    }

    private void buildUserLocation() {
        // Builds a Location from the camera target and returns at once when no target exists yet.
        LatLng latLng = this.originLatLng;
        if (latLng == null)
        {
            return;
        }
        Location userLocation = new Location("user_location");
        userLocation.setLatitude(latLng.latitude);
        userLocation.setLongitude(latLng.longitude);
    }

    /**
     * Recomputes the pickup coordinates after any position change, then refreshes taxis and cards.
     * The camera target is preferred over the device fix; when both are null the thrown exception
     * selects the default, so the strings are never left null here. For example origin null and
     * fix (40.0, -3.0) give "40.0" and "-3.0". The card list is requested every time, the taxi
     * list only while autoOrder is set.
     */
    public void updateCoordinates()
    {
        try
        {
            clearMap();
        }
        catch(NullPointerException e)
        {

        }
        if(!locationFixed)
        {
        }
        try
        {
            if (this.originLatLng != null)
            {
                latitude = String.valueOf(this.originLatLng.latitude);
                longitude = String.valueOf(this.originLatLng.longitude);
            }
            else
            {
                latitude = String.valueOf(this.currentLatLng.latitude);
                longitude = String.valueOf(this.currentLatLng.longitude);
            }
        }
        catch (Throwable t)
        {
            latitude = String.valueOf(this.defaultLatLng.latitude);
            longitude = String.valueOf(this.defaultLatLng.longitude);
        }
        if (autoOrder)
        {
			orderTaxi(null);
        }
		requestCardList();
    }

    /**
     * Returns null and records nothing while the map is null; otherwise the new marker is stored
     * in both collections so findTaxiMarker can find it.
     */
    private Marker addTaxiMarker(TaxiModel taxi)
    {
        Marker marker=null;

        if (this.map == null)
        {
            return marker;
        }

        LatLng latLng = new LatLng(taxi.getLat(), taxi.getLng());
        marker = this.map.addMarker(new MarkerOptions().position(latLng).snippet(taxi.getLicencia() + " - " + taxi.getMatricula()).title(taxi.getConductor()));
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi));

        taxiMarkers.put(marker.getId(), taxi);
        markers.add(marker);

        return marker;
    }

    /**
     * Two passes: first the taxi id is looked up in taxiMarkers to get a marker id (the last match
     * wins), then that id is looked up in markers. Returns null when the taxi has no marker.
     */
    private Marker findTaxiMarker(TaxiModel targetTaxiModel) {
        Marker taxiMarker = null;

        // buscar el id del marker
        String targetId = null;
        Iterator<Map.Entry<String, TaxiModel>> the_set = taxiMarkers.entrySet().iterator();
        while (the_set.hasNext())
        {
            Map.Entry<String, TaxiModel> currentEntry = the_set.next();
            TaxiModel taxiModel = currentEntry.getValue();
            if (taxiModel.getIdtaxi() == targetTaxiModel.getIdtaxi())
            {
                targetId = currentEntry.getKey();
            }
        }

        if (targetId != null)
        {
            // buscar el marker por id
            Iterator<Marker> markerIterator = markers.iterator();
            while (markerIterator.hasNext())
            {
                Marker marker = markerIterator.next();
                if (marker.getId().equals(targetId))
                {
                    taxiMarker = marker;
                    break;
                }
            }
        }
        else
        {
            AppUtils.logMessage("###", "Marker no encontrado");
        }

        return taxiMarker;
    }

    private void clearMap() {
        // Both collections are replaced before map.clear(), so they are reset even when the map is
        // null and that call throws.
        markers = new ArrayList<Marker>();
        taxiMarkers= new HashMap<String, TaxiModel>();
        map.clear();
    }

    private void redrawTaxiMarkers() {
        if (this.taxis != null && taxis.size() > 0) {
            for (TaxiModel taxi : taxis) {
                addTaxiMarker(taxi);
            }
        }
    }

    /**
     * Jumps without animation to zoom 13; the map must already be ready.
     */
    private void moveCamera(LatLng latLng)
    {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, defaultZoom));
    }

    /**
     * Frames both points with 300 pixels of padding; any exception, such as a null point or a map
     * not yet laid out, is logged and the camera stays put.
     */
    private void animateBounds(LatLng firstPoint, LatLng point)
    {
        try
        {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(firstPoint);
            builder.include(point);

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 300);
            map.animateCamera(cameraUpdate);
        }
        catch (Exception e)
        {
            Log.e("Exception", " " + e.getMessage());
        }
    }

    /**
     * Opens the offers search and finishes this activity, so Back does not return here.
     */
    private void openSearchOffers()
    {
        Intent offersIntent = new Intent(context, SearchOffersActivity.class);
        offersIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        offersIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(offersIntent);
        finish();
    }

    @Override
    public void showMerchant(View view)
    {
    }

	private void setupToolbar()
    {
        toolbar.setTitle(R.string.title_activity_transportes);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_menu);

        setSupportActionBar(toolbar);
    }
	
	/**
	 * Logged in, the header shows the stored email and phone and loads the avatar with Glide,
	 * cropped and drawn as a circle, with the header drawable as placeholder and error image;
	 * logged out, both texts are blanked.
	 */
	private void loadHeader()
    {
		if (this.app.getSessionManager().isLoggedIn())
        {
			headerEmail.setText(email);
			headerUsername.setText(phone);
			
			if (imageUrl!=null && !imageUrl.isEmpty())
			{
                Glide.with(context)
					     	.load(imageUrl).asBitmap()
					     	.centerCrop()
					     	.placeholder(R.drawable.header)
    		    		    .error(R.drawable.header)
    						.into(new com.bumptech.glide.request.target.BitmapImageViewTarget(avatarImage)
				    		{
				    		    @Override
				    		    protected void setResource(Bitmap resource)
				    		    {
				    		        // imagen de perfil redondeada
				    		        RoundedBitmapDrawable circularBitmapDrawable =
				    		                android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(context.getResources(), resource);
				    		        circularBitmapDrawable.setCircular(true);
				    		        avatarImage.setImageDrawable(circularBitmapDrawable);
				    		    }
				    		}
			    					);

			}
		}
		else 
		{
			headerEmail.setText("");
            headerUsername.setText("");
		}
	}
	
	/**
	 * An item is mapped to its index by comparing titles with every menu item (the last equal
	 * title wins); the screen opens only after the drawer closes.
	 */
	private void setupNavigationListener(final NavigationView navView)
	{
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                menuItem.setChecked(true);
                String menuText = menuItem.getTitle().toString();
                int itemId = -1;
                for (int i = 0; i < navView.getMenu().size(); ++i)
                {
                    if (navView.getMenu().getItem(i).getTitle().equals(menuText))
                    {
                        itemId = i;
                    }
                }
                if (itemId > -1)
                {
                    selectSection(itemId, menuText);
                }
                return true;
            }
        });
	}
	
	private void setupDrawerToggle()
	{
        // Replaces any earlier toggle and listener; closing the drawer runs navigateToSection, so
        // the chosen screen opens after the close animation.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        {
            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                navigateToSection();
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
            }
        };
		 
        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);
	}
	
	/**
	 * Acts once per pending selection: the flag is cleared first, then the position, which is the
	 * menu item index set by buildNavigationMenu, picks the screen to open. Some positions first
	 * check the network and the login session. Position 11 has no case because it is this screen.
	 */
	private void navigateToSection() 
	{
        if (this.navigationPending)
        {
            this.navigationPending = false;
            switch (menuPosition)
            {
                case 0:
                    openSearchOffers();
                    break;

                case 1:
                    Intent friendsIntent = new Intent(context, FriendsActivity.class);
                    context.startActivity(friendsIntent);
                    break;

                case 2:
                    if (AppUtils.isNetworkAvailable(context))
                    {
                        if (this.app.getSessionManager().isLoggedIn())
                        {
                            loadingBar.setVisibility(View.VISIBLE);
                            Intent pagarIntent = new Intent(context, PagarActivityNEW.class);
                            context.startActivity(pagarIntent);
                        } else {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Snackbar.make(contentLayout,context.getString(R.string.no_internet_to_operate),Snackbar.LENGTH_LONG).show();
                    }
                    break;

                case 3:
                    if (AppUtils.isNetworkAvailable(context))
                    {
                        if (this.app.getSessionManager().isLoggedIn())
                        {
                            loadingBar.setVisibility(View.VISIBLE);
                            // The onboarding screen shows only when the stored flag is false; a
                            // missing flag counts as true and opens the card list directly.
                            boolean cardInfoViewed = preferences.getBoolean("skip_onboarding_cards", true);
                            if (cardInfoViewed)
                            {
                                Intent tarjetasIntent = new Intent(context, ListaTarjetasActivityFINAL.class);
                                context.startActivity(tarjetasIntent);
                            }
                            else
                            {
                                Intent onBoardingIntent = new Intent(context, OnBoardingTarjetasActivity.class);
                                context.startActivity(onBoardingIntent);
                            }
                        }
                        else
                        {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Snackbar.make(contentLayout,context.getString(R.string.no_internet_to_operate),Snackbar.LENGTH_LONG).show();
                    }
                    break;

                case 4:
                    loadingBar.setVisibility(View.VISIBLE);
                    Intent poductsIntent = new Intent(context, ListProductPTActivityNEW.class);
                    context.startActivity(poductsIntent);
                    break;


                case 5:
                    if (AppUtils.isNetworkAvailable(context))
                    {
                        if (this.app.getSessionManager().isLoggedIn())
                        {
                            loadingBar.setVisibility(View.VISIBLE);
                            Intent mycuponsIntent = new Intent(context, MisCuponesActivity.class);
                            context.startActivity(mycuponsIntent);
                        }
                        else
                        {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Snackbar.make(contentLayout,context.getString(R.string.no_internet_to_operate),Snackbar.LENGTH_LONG).show();
                    }
                    break;

                case 6:
                    if (AppUtils.isNetworkAvailable(context))
                    {
                        if (this.app.getSessionManager().isLoggedIn())
                        {
                            loadingBar.setVisibility(View.VISIBLE);
                            Intent myOperationsIntent = new Intent(context, MyOperationsActivity.class);
                            context.startActivity(myOperationsIntent);
                        }
                        else
                        {
                            Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Snackbar.make(contentLayout,context.getString(R.string.no_internet_to_operate),Snackbar.LENGTH_LONG).show();
                    }
                    break;

                case 7:
                    if (AppUtils.isNetworkAvailable(context))
                    {
                        loadingBar.setVisibility(View.VISIBLE);
                        openChat();
                    }
                    else
                    {
                        Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
                    }
                    break;

                case 8:
                    if (AppUtils.isNetworkAvailable(context))
                    {
                        loadingBar.setVisibility(View.VISIBLE);
                        Intent comerciosIntent = new Intent(context, VerComerciosActivityNEW.class);
                        comerciosIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        comerciosIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(comerciosIntent);
                    }
                    else
                    {
                        Snackbar.make(contentLayout,context.getString(R.string.no_internet_to_operate),Snackbar.LENGTH_LONG).show();
                    }
                    break;

                case 9:
                    if (AppUtils.isNetworkAvailable(context))
                    {
                        if (this.app.getSessionManager().isLoggedIn())
                        {
                            loadingBar.setVisibility(View.VISIBLE);
                            Intent iWantIntent = new Intent(context, IWantActivity.class);
                            context.startActivity(iWantIntent);
                        }
                        else
                        {
                            Snackbar.make(contentLayout,context.getString(R.string.login_required),Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Snackbar.make(contentLayout,context.getString(R.string.no_internet_to_operate),Snackbar.LENGTH_LONG).show();
                    }
                    break;

                case 10:
                    loadingBar.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(context, SettingsActivity.class);
                    startActivity(intent);
                    break;

                case 13:
                    loadingBar.setVisibility(View.VISIBLE);
                    Intent pkeysIntent = new Intent(context, MyKeysActivity.class);
                    context.startActivity(pkeysIntent);
                    break;

                default:
                    break;
            }
        }
	}

    /**
     * Ticks item 11, this screen's entry, once the menu holds it.
     */
    private void checkHomeItem(NavigationView navigationView)
	{
        Menu menuNav = navigationView.getMenu();
        // A menu with 11 or fewer items has no index 11, so nothing is ticked.
        if (menuNav.size() <= 11) return;
        MenuItem item = menuNav.getItem(11);
        item.setChecked(true);
	}
	
	/**
	 * Closing the drawer triggers onDrawerClosed and navigateToSection; every position except 11
	 * sets navigationPending, so choosing this screen again opens nothing.
	 */
	private void selectSection(int itemId, String menuText)
    {
		drawerLayout.closeDrawers();
        setTitle(menuText);
        this.menuPosition = itemId;
        if (itemId != 11)
        {
            this.navigationPending = true;
        }
	}

	/**
	 * Closes the menu loading dialog only while it is showing; any exception from dismiss is
	 * ignored.
	 */
	private void hideLoadingDialog()
    {
        try
        {
            if (loadingDialog != null && loadingDialog.isShowing())
            {
                loadingDialog.dismiss();
            }
        }
        catch (Throwable t)
        {

        }
    }

    /**
     * Applies one service status to dialogs, markers and views, and decides whether polling goes
     * on. Statuses 10, 20 and 50 schedule another status check; every other status ends the chain.
     * The panels are always refreshed afterwards. The cancel path passes a null taxi and order,
     * which only status 11 accepts since it does not read them.
     */
    private void handleServiceStatus(ServiceStatusResponse response, final TaxiModel taxi, final OrderTaxiResponse orderResponse)
    {
        // A new status re-enables the once-only message; the same status repeated keeps it
        // suppressed.
        if (lastServiceStatus != response.getInfoservicio().getServicioStatus())
        {
            messageShown = false;
        }
        lastServiceStatus = response.getInfoservicio().getServicioStatus();
        switch (response.getInfoservicio().getServicioStatus())
        {
            // Each ending status clears the service stored in the application object, so
            // restoreService will not bring it back.
            case 0:
                hideProgress();
                app.setServiceStatus((ServiceStatus) null);
                showToast("No fue posible establecer conexi\u00f3n con " + taxi.getConductor());
                break;

            case 10:
                // The waiting dialog is created only if none exists, then the status is checked
                // again after 5 seconds and is still allowed to close the progress dialog.
                if (waitingDialog == null)
                {
                    showWaitingDialog(getString(R.string.ordering_a_taxi), getString(R.string.waiting_for_taxidriver_response) + " " + taxi.getConductor() + "...");
                }
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AppUtils.logMessage("### STATUS SERVICE", "Lo vuelvo a preguntar ....");
                        checkServiceStatus(taxi, orderResponse, false);
                    }
                }, 5000L);
                break;

            // Also produced by sendCancelRequest after a confirmed cancel: the buttons return,
            // every taxi is redrawn and any open dialog is closed.
            case 11:
                hideProgress();
                app.setServiceStatus((ServiceStatus) null);
                showToast("Usted CANCEL\u00d3 el servicio.");
                buttonsLayout.setVisibility(View.VISIBLE);
                clearMap();
                redrawTaxiMarkers();
                hideProgress();
                if (serviceDialog != null)
                {
                    serviceDialog.dismissAllowingStateLoss();
                }
                break;

            case 20:
                AppUtils.logMessage("####", "SERVICIO_ESTADO_ACEPTADO_TAXISTA");
                // The service record is created on the first status 20 only; later polls keep its
                // request time, id, taxi and origin.
                if (currentService == null)
                {
                    currentService = new TaxiService();
                    currentService.setF_solicitud(AppUtils.getFormattedDateTime());
                    currentService.setIdService(response.getInfoservicio().getIdServicio());
                    currentService.setTaxi(taxi);
                    currentService.setOrigen(originLatLng);
                }
                dismissWaitingDialog();
                // The progress dialog shows the acceptance message for 2.5 seconds before it
                // closes.
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.setMessage(taxi.getConductor() + " " + getString(R.string.accepted_the_service));
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            hideProgress();
                        }
                    }, 2500L);
                }
                // quitar del mapa los demás taxis
                for (int i = 0; i < taxis.size(); i++)
                {
                    if (taxi.getIdtaxi() != taxis.get(i).getIdtaxi())
                    {
                        Marker marker = findTaxiMarker(taxis.get(i));
                        if (marker != null)
                        {
                            markers.remove(marker);
                            marker.remove();
                        }
                    }
                }
                // The reference to the order dialog (id 17) is dropped so the route dialog can
                // take its place.
                if (serviceDialog != null && ((Integer) serviceDialog.getArguments().getSerializable("id")).intValue() == 17)
                {
                    serviceDialog = null;
                }
                buttonsLayout.setVisibility(View.GONE);
                // Requested only once updateCoordinates has set latitude and longitude. The route
                // runs from the taxi's position to that pickup point.
                if (latitude != null && longitude != null)
                {
                    requestRoute(taxi, Double.valueOf(latitude).doubleValue(), Double.valueOf(longitude).doubleValue());
                }
                showMessageOnce(taxi.getConductor() + " " + getString(R.string.accepted_the_service), true);
                // The taxi is moved only when the response carries both of its coordinates.
                if (response.getInfoservicio().getLatitudTaxista() != null && response.getInfoservicio().getLongitudTaxista() != null)
                {
                    AppUtils.logMessage("####", "updateTaxiPosition a: [" + response.getInfoservicio().getLatitudTaxista() + "," + response.getInfoservicio().getLongitudTaxista() + "]");
                    updateTaxiPosition(response.getInfoservicio().getLatitudTaxista().doubleValue(), response.getInfoservicio().getLongitudTaxista().doubleValue());
                }
                scheduleStatusCheck(taxi, orderResponse);
                break;

            // Status 21 and 22 bring back the order buttons and clear the stored service.
            case 21:
                hideProgress();
                buttonsLayout.setVisibility(View.VISIBLE);
                app.setServiceStatus((ServiceStatus) null);
                showToast(taxi.getConductor() + " RECHAZ\u00d3 el servicio.");
                break;

            case 22:
                buttonsLayout.setVisibility(View.VISIBLE);
                app.setServiceStatus((ServiceStatus) null);
                showToast(taxi.getConductor() + " NO RESPONDE.");
                hideProgress();
                break;

            // Like status 11, all taxis are redrawn and the dialog closed, but with a refusal
            // message.
            case 23:
                app.setServiceStatus((ServiceStatus) null);
                showToast(taxi.getConductor() + " RECHAZ\u00d3 el servicio.");
                buttonsLayout.setVisibility(View.VISIBLE);
                if (serviceDialog != null)
                {
                    serviceDialog.dismissAllowingStateLoss();
                }
                clearMap();
                redrawTaxiMarkers();
                hideProgress();
                break;

            // The taxi coordinates are read without a null check, and polling continues every 10
            // seconds.
            case 50:
                hideProgress();
                showMessageOnce(taxi.getConductor() + " le LLEVA a su DESTINO", true);
                updateTaxiPosition(response.getInfoservicio().getLatitudTaxista().doubleValue(), response.getInfoservicio().getLongitudTaxista().doubleValue());
                buttonsLayout.setVisibility(View.GONE);
                if (serviceDialog != null)
                {
                    serviceDialog.dismissAllowingStateLoss();
                    serviceDialog = null;
                }
                scheduleStatusCheck(taxi, orderResponse);
                break;

            // Statuses 60, 99 and 999 end the service: the stored status is cleared and no further
            // check is scheduled.
            case 60:
                hideProgress();
                app.setServiceStatus((ServiceStatus) null);
                showToast("Servicio FINALIZADO.");
                break;

            case 99:
                hideProgress();
                app.setServiceStatus((ServiceStatus) null);
                showToast("Servicio con INCIDENCIA.");
                break;

            case 999:
                hideProgress();
                app.setServiceStatus((ServiceStatus) null);
                showToast("Servicio con INCIDENCIA.");
                break;

            default:
                break;
        }
        updateServiceViews(response.getInfoservicio().getServicioStatus());
    }

    /**
     * Moves the served taxi to a new position. The service record and the distance text are
     * updated, the camera frames the pickup point and the taxi, and the marker is animated over
     * the last segment. For example a list [A, B] plus C becomes [B, C]. With no selected marker
     * yet, such as after a restore, one is created from the stored status instead. A
     * NullPointerException anywhere stops the update and is logged.
     */
    private void updateTaxiPosition(double taxiLatitude, double taxiLongitude)
    {
        try
        {
            double offset = (-1000 + (int) (Math.random() * 1000)) / 100000.0;
            currentService.getTaxi().setLat(taxiLatitude);
            currentService.getTaxi().setLng(taxiLongitude);
            updateDistanceText();
            LatLng taxiLatLng = new LatLng(taxiLatitude, taxiLongitude);
            animateBounds(originLatLng, taxiLatLng);
            routePoints.add(taxiLatLng);
            if (routePoints.size() > 2)
            {
                routePoints.remove(0);
            }
            if (selectedMarker != null)
            {
                routeAnimator.start(routePoints, map, selectedMarker, context);
            }
            else
            {
                AppUtils.logMessage("#####[TAXI]", " Se crea el marker del taxi...");
                ServiceStatus serviceStatus = app.getServiceStatus();
                TaxiModel taxi = new TaxiModel();
                taxi.setConductor(serviceStatus.getNombreTaxista());
                taxi.setLicencia(serviceStatus.getLicenciaTaxista());
                taxi.setMatricula(serviceStatus.getMatriculaTaxista());
                taxi.setLat(serviceStatus.getLatitudTaxista());
                taxi.setLng(serviceStatus.getLongitudTaxista());
                selectedMarker = addTaxiMarker(taxi);
            }
        }
        catch (NullPointerException e)
        {
            Log.e("Error", e.getMessage());
        }
    }

    /**
     * Schedules the next status check in 10 seconds with noDialog set, so an open progress dialog
     * stays up.
     */
    private void scheduleStatusCheck(final TaxiModel taxi, final OrderTaxiResponse orderResponse)
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                AppUtils.logMessage("### STATUS SERVICE", "Reviso c\u00f3mo va el servicio...");
                checkServiceStatus(taxi, orderResponse, true);
            }
        }, 10000L);
    }

    /**
     * Sets the panel visibility for a status and stamps each service time once. Status 20 fills a
     * missing request time, 50 a missing pickup time, 60 a missing arrival time; for example the
     * first 50 poll stamps pickup and later polls keep that time. Statuses 11, 21 and 23 clear the
     * service, so both info panels blank and hide.
     */
    private void updateServiceViews(int status)
    {
        switch (status)
        {
            case 10:
                orderButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                taxiRecyclerView.setVisibility(View.GONE);
                datesLayout.setVisibility(View.GONE);
                taxiInfoLayout.setVisibility(View.GONE);
                serviceLayout.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                break;

            case 11:
                currentService = null;
                datesLayout.setVisibility(View.GONE);
                taxiRecyclerView.setVisibility(View.GONE);
                serviceLayout.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                updateDatesInfo();
                updateTaxiInfo();
                break;

            case 20:
                orderButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                taxiRecyclerView.setVisibility(View.GONE);
                serviceLayout.setVisibility(View.VISIBLE);
                if (currentService != null && currentService.getF_solicitud() == null)
                {
                    currentService.setF_solicitud(AppUtils.getFormattedDateTime());
                }
                updateDatesInfo();
                updateTaxiInfo();
                break;

            case 21:
                currentService = null;
                datesLayout.setVisibility(View.GONE);
                taxiRecyclerView.setVisibility(View.GONE);
                serviceLayout.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                updateDatesInfo();
                updateTaxiInfo();
                break;

            case 23:
                currentService = null;
                orderButton.setVisibility(View.GONE);
                datesLayout.setVisibility(View.GONE);
                taxiRecyclerView.setVisibility(View.GONE);
                serviceLayout.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                updateDatesInfo();
                updateTaxiInfo();
                break;

            case 50:
                orderButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                taxiRecyclerView.setVisibility(View.GONE);
                serviceLayout.setVisibility(View.VISIBLE);
                if (currentService != null && currentService.getF_recogida() == null)
                {
                    currentService.setF_recogida(AppUtils.getFormattedDateTime());
                }
                updateDatesInfo();
                updateTaxiInfo();
                break;

            case 60:
                orderButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                taxiRecyclerView.setVisibility(View.GONE);
                serviceLayout.setVisibility(View.VISIBLE);
                if (currentService != null && currentService.getF_destino() == null)
                {
                    currentService.setF_destino(AppUtils.getFormattedDateTime());
                }
                updateDatesInfo();
                updateTaxiInfo();
                break;

            default:
                break;
        }
    }

    /**
     * With no service the panel is blanked and hidden. Otherwise the request time shows in bold,
     * falling back to the current time. Before pickup, the destination line shows the live
     * distance and the waiting dots; after pickup the on-service dots replace them, and they
     * disappear once an arrival time exists. Any exception hides the panel.
     */
    private void updateDatesInfo()
    {
        String destinationDate = null;
        try
        {
            if (currentService == null)
            {
                requestDateText.setText("");
                pickupDateText.setText("");
                destinationDateText.setText("");
                datesLayout.setVisibility(View.GONE);
            }
            else
            {
                String now = AppUtils.getFormattedDateTime();
                String requestDate = currentService.getF_solicitud() != null ? currentService.getF_solicitud() : now;
                String requestHtml = getString(R.string.taxi_f_solicitud) + " <b>" + requestDate + "</b>";
                requestDateText.setText(Html.fromHtml(requestHtml));
                String pickupDate = currentService.getF_recogida();
                if (pickupDate != null)
                {
                    dots.setVisibility(View.GONE);
                    String pickupHtml = getString(R.string.taxi_f_recogida) + " <b>" + pickupDate + "</b>";
                    pickupDateText.setText(Html.fromHtml(pickupHtml));
                    dotsOnService.setVisibility(View.VISIBLE);
                    destinationDateText.setText(getString(R.string.taxi_f_destino));
                }
                else
                {
                    dots.setVisibility(View.VISIBLE);
                    pickupDateText.setText(getString(R.string.taxi_f_recogida));
                    dotsOnService.setVisibility(View.GONE);
                    updateDistanceText();
                }
                if (currentService.getF_destino() != null)
                {
                    destinationDate = currentService.getF_destino();
                }
                if (destinationDate != null)
                {
                    dotsOnService.setVisibility(View.GONE);
                    String destinationHtml = getString(R.string.taxi_f_destino) + " <b>" + destinationDate + "</b>";
                    destinationDateText.setText(Html.fromHtml(destinationHtml));
                }
            }
        }
        catch (Throwable t)
        {
            datesLayout.setVisibility(View.GONE);
            AppUtils.logMessage("###", t.getMessage());
        }
    }

    private void updateDistanceText()
    {
        // A null HTML string, meaning the distance could not be computed, blanks the line.
        String html = buildDistanceHtml();
        if (html != null)
        {
            destinationDateText.setText(Html.fromHtml(html));
        }
        else
        {
            destinationDateText.setText("");
        }
    }

    /**
     * Formats the distance with DecimalFormat("#"), which rounds half-even to whole numbers. For
     * example 1534 m arrives as 1.534 with unit 1 and prints "2kms. ", and 650 m prints "650ms. "
     * in #cccc00. A null distance throws inside the try and yields null.
     */
    private String buildDistanceHtml()
    {
        String html;
        try
        {
            Distance distance = computeDistance();
            String start = "<b>" + getString(R.string.taxi_distancia);
            String withColor = start + " <font color=\"" + distance.getColor() + "\"> ";
            String withValue = withColor + new DecimalFormat("#").format(distance.getValue());
            html = (distance.getUnit() == 1 ? withValue + "kms. " : withValue + "ms. ") + "</font> de Vd.</b>";
        }
        catch (Throwable t)
        {
            AppUtils.logMessage("###", t.getMessage());
            html = null;
        }
        return html;
    }

    /**
     * Straight-line distance from the pickup strings to the taxi, using Location.distanceTo. Above
     * 1000 m the value is in kilometers with unit 1, colored black above 800 km and #0000ff
     * otherwise. At 1000 m or less it stays in meters with unit 0, and color bands go #009900
     * above 800, #cccc00 above 500, #ff9900 above 300, else #ff0000; for example 1200 m gives 1.2
     * km in #0000ff. A missing service or coordinate returns null.
     */
    private Distance computeDistance()
    {
        Distance distance = new Distance();
        try
        {
            Location taxiLocation = new Location("Taxi_Location");
            taxiLocation.setLatitude(currentService.getTaxi().getLat());
            taxiLocation.setLongitude(currentService.getTaxi().getLng());
            Location myLocation = new Location("My_Location");
            myLocation.setLatitude(Double.valueOf(latitude));
            myLocation.setLongitude(Double.valueOf(longitude));
            float meters = myLocation.distanceTo(taxiLocation);
            if (meters > 1000.0F)
            {
                float kilometers = meters / 1000.0F;
                distance.setValue(kilometers);
                distance.setUnit(1);
                if (kilometers > 800.0F)
                {
                    distance.setColor("black");
                }
                else
                {
                    distance.setColor("#0000ff");
                }
            }
            else
            {
                distance.setValue(meters);
                distance.setUnit(0);
                if (meters > 800.0F)
                {
                    distance.setColor("#009900");
                }
                else if (meters > 500.0F)
                {
                    distance.setColor("#cccc00");
                }
                else if (meters > 300.0F)
                {
                    distance.setColor("#ff9900");
                }
                else
                {
                    distance.setColor("#ff0000");
                }
            }
        }
        catch (Throwable t)
        {
            AppUtils.logMessage("###", t.getMessage());
            distance = null;
        }
        return distance;
    }

    /**
     * With a service, the driver, license and plate show in bold; the phone row appears only when
     * the phone is non-empty. Any exception hides the panel.
     */
    private void updateTaxiInfo()
    {
        if (currentService == null)
        {
            driverNameText.setText("");
            licenseText.setText("");
            plateText.setText("");
            driverPhoneText.setText("");
            taxiInfoLayout.setVisibility(View.GONE);
        }
        else
        {
            try
            {
                String driverHtml = getString(R.string.taxista) + " <b>" + currentService.getTaxi().getConductor() + "</b>";
                driverNameText.setText(Html.fromHtml(driverHtml));
                String licenseHtml = getString(R.string.licencia) + " <b>" + currentService.getTaxi().getLicencia() + "</b>";
                licenseText.setText(Html.fromHtml(licenseHtml));
                String plateHtml = getString(R.string.matricula) + " <b>" + currentService.getTaxi().getMatricula() + "</b>";
                plateText.setText(Html.fromHtml(plateHtml));
                if (currentService.getTaxi().getTlf() != null && !currentService.getTaxi().getTlf().isEmpty())
                {
                    String phoneHtml = getString(R.string.telefono_taxi) + " <b>" + currentService.getTaxi().getTlf() + "</b>";
                    driverPhoneText.setText(Html.fromHtml(phoneHtml));
                    phoneLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    phoneLayout.setVisibility(View.GONE);
                }
            }
            catch (Throwable t)
            {
                taxiInfoLayout.setVisibility(View.GONE);
                AppUtils.logMessage("###", t.getMessage());
            }
        }
    }

    private void showWaitingDialog(String title, String message)
    {
        View view = View.inflate(context, R.layout.waiting_layout, null);
        // Stored in waitingDialog so dismissWaitingDialog can close it, and status 10 checks that
        // field before making another.
        waitingDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_mobile_services)
                .setTitle(title)
                .setView(view)
                .setCancelable(false)
                .setMessage(message)
                .show();
    }

    /**
     * Asks the directions service for the taxi's travel time to the pickup point and shows it in
     * the route dialog (id 18). The endpoint comes from CipherUtil.decipher and the key from a
     * string resource. -1.0 for either destination coordinate means no destination, and no request
     * is made. The phone is added only when non-null, because Hashtable rejects null values.
     */
    public void requestRoute(TaxiModel taxi, double destinationLatitude, double destinationLongitude)
    {
        OkHttpClient okHttpClient = new OkHttpClient();

        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        try {
            ApiEndpointInterface apiService = new RestAdapter.Builder()
                    .setEndpoint(CipherUtil.decipher("https://maps.googleapis.com/maps/api/directions"))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setClient(new OkClient(okHttpClient))
                    .build()
                    .create(ApiEndpointInterface.class);
            if (taxi != null && destinationLatitude != -1.0 && destinationLongitude != -1.0)
            {
                String origin = taxi.getLat() + "," + taxi.getLng();
                String destination = destinationLatitude + "," + destinationLongitude;
                String apiKey = getString(R.string.google_maps_direcction);
                final Hashtable<String, Object> params = new Hashtable<String, Object>();
                params.put("taxi.nombre", taxi.getConductor());
                params.put("taxi.rating", taxi.getRating());
                params.put("taxi.matricula", taxi.getMatricula());
                params.put("taxi.licencia", taxi.getLicencia());
                params.put("taxi.marca", taxi.getMarca());
                params.put("taxi.modelo", taxi.getModelo());
                if (taxi.getTlf() != null)
                {
                    params.put("taxi.telefono", taxi.getTlf());
                }
                params.put("taxi.categoria", String.valueOf(taxi.getTipoServicioTaxi()));
                params.put("taxi.filtro.mascotas", String.valueOf(taxi.getAdmitePerros()));
                params.put("taxi.filtro.accesibilidad", String.valueOf(taxi.getAdaptadoMinusvalidos()));
                apiService.createDirecctionTimeRequest(origin, destination, apiKey, new Callback<DirectionResponse>() {
                    @Override
                    public void success(DirectionResponse directionResponse, Response response) {
                        if (directionResponse != null)
                        {
                            // An empty route list only shows an error; otherwise the first leg of
                            // the first route gives the duration text.
                            if (directionResponse.getRoute().size() == 0)
                            {
                                Log.e("Error", "no response");
                                Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (((Legs) ((Route) directionResponse.getRoute().get(0)).getLegs().get(0)).getDuration().getText() != null)
                            {
                                String duration = ((Legs) ((Route) directionResponse.getRoute().get(0)).getLegs().get(0)).getDuration().getText();
                                params.put("taxi.time", duration);
                                AppUtils.logMessage(TAG, "Tiempo de ruta: " + duration);
                                // With no dialog open, a closable route dialog is created only
                                // while showDialogs and the application both allow it; with one
                                // already open, the new values are merged into its existing
                                // arguments bundle.
                                if (serviceDialog == null)
                                {
                                    if (showDialogs && app.canShowDialogs())
                                    {
                                        serviceDialog = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, getString(R.string.wait_taxi), null, null, 18, params);
                                        serviceDialog.setDismissible(true);
                                        serviceDialog.setCancelable(true);
                                        serviceDialog.show(getSupportFragmentManager(), "");
                                    }
                                }
                                else
                                {
                                    // actualizar los argumentos del diálogo ya abierto
                                    Bundle arguments = new Bundle();
                                    arguments.putSerializable("type", PellavoDialogFragment.DialogType.CUSTOM);
                                    arguments.putSerializable("ok_text", getString(R.string.wait_taxi));
                                    arguments.putSerializable("cancel_text", null);
                                    arguments.putSerializable("message_text", null);
                                    arguments.putSerializable("id", 18);
                                    arguments.putSerializable("params", params);
                                    serviceDialog.getArguments().putAll(arguments);
                                }
                            }
                        }
                        else
                        {
                            Log.e("Error", "no response");
                            Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("#### retrofitError", error.getMessage());
                        Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            Log.e("Exception", " " + e.getMessage());
            Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Avisa al cliente con un dialog para informar que no hay tarjetas guardadas y
     * lo redirige a la pantalla de agregar tarjeta.
     */
    public void showNoCardsDialog()
    {
        // Both buttons finish this activity, with accept first opening the new-card screen; a
        // failure to show the dialog is ignored.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.card_title));
        builder.setIcon(android.R.drawable.ic_menu_info_details);
        builder.setMessage(getString(R.string.card_msg));
        builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(context, NuevaTarjeta.class);
                TransportesActivity.this.startActivity(intent);
                TransportesActivity.this.finish();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                TransportesActivity.this.finish();
            }
        });
        builder.setCancelable(false);
        try
        {
            builder.show();
        }
        catch (Throwable t)
        {
        }
    }

    private ArrayList<GenericCardModel> allCards = new ArrayList<GenericCardModel>();

    /**
     * Keeps only the cards of type 0; for example stored types 0, 1, 0 give two spinner rows. With
     * none, or with a null card list, the no-cards dialog appears and cardItems keeps its previous
     * value.
     */
    public void buildCardItems() {
        allCards = new ArrayList<GenericCardModel>();
        if (this.app.getGenericCards() != null)
        {
            for (int i = 0; i < this.app.getGenericCards().size(); i++)
            {
                if (this.app.getGenericCards().get(i).getType() == 0)
                {
                    allCards.add(this.app.getGenericCards().get(i));
                }
            }
        }
        if (allCards.size() > 0)
        {
            cardItems = new ArrayList<CardItemData>();
            for (int i = 0; i < allCards.size(); i++)
            {
                GenericCardModel currentCard = allCards.get(i);
                cardItems.add(new CardItemData(currentCard.getAlias(), currentCard.getFrontCard().getImg(), currentCard.getIdTarjeta()));
            }
        }
        else
        {
            showNoCardsDialog();
        }
    }

    /**
     * Called from every updateCoordinates; the body carries only user and date, but the "lt"
     * request is still signed with the terminal id.
     */
    void requestCardList()
    {
        // Generar JSON
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("u", email);
            jsonRequest.put("d", DateUtils.formatNow());
        } catch (Throwable t) {
        }

        // ANADIR CÓDIGO DE DISPOSITIVO
        AppUtils.addDeviceInfo(jsonRequest, context);
        JSONObject jsonSigned = AppUtils.buildSignedRequest("lt", jsonRequest, terminalId, context);

        // llamar a servicio para componer lista de tarjetas.
        sendCardListRequest(jsonSigned);
    }

    /**
     * Replaces the application's card list on each successful response. A null card field gives an
     * empty list; a field that cannot be decrypted or parsed gives null, which buildCardItems
     * treats as no cards. A non-"OK" result shows the server's description.
     */
    void sendCardListRequest(JSONObject jsonObject)
    {
        OkHttpClient okHttpClient = new OkHttpClient();

        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        String jsonString = jsonObject.toString();
        try {
            TypedByteArray typedJson = new TypedByteArray("application/json", jsonString.getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();

            final ApiEndpointInterface apiService =
                    restAdapter.create(ApiEndpointInterface.class);

            apiService.createLoadCardsListRequest(typedJson, new Callback<CardsListResponse>() {
                @Override
                public void success(CardsListResponse cardsListResponse, Response response) {
                    if (cardsListResponse.getR().equals("OK")) {
                        if (cardsListResponse.getEc() == 0) {
                            if (cardsListResponse.getTarjetas() != null) {
                                String data = cardsListResponse.getTarjetas();
                                cardsList = parseCards(data);
                            } else {
                                cardsList = new ArrayList<>();
                            }
                            app.setGenericCards(cardsList);
                            if (cardsList != null) {
                                preferencesEditor = preferences.edit();
                                preferencesEditor.putInt("num_cards_received", cardsList.size());
                            }

                            TransportesActivity.this.app.setLoading(false);
                            buildCardItems();

                        }
                    } else {
                        showToast(cardsListResponse.getEd());
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        // error de comunicación
                        showToast("Error: \n" + error.getMessage());
                    }
                    showToast("Error: \n" + error.getMessage());
                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
        }
    }

    private ArrayList<GenericCardModel> cardsList = new ArrayList<GenericCardModel>();

    /**
     * Decrypts the card payload with a key derived from the stored secret and builds one model per
     * JSON object. Missing optional fields take defaults such as 0, "" or -1, and the front and
     * back card objects are mapped with Gson. A missing "idTarjeta", "alias", "cadM" or "cadA", or
     * any other failure, returns null for the whole list, never a partial one.
     */
    private ArrayList<GenericCardModel> parseCards(String data)
    {
        try
        {
            String key64 = CryptoUtils.decodeKey(this.secretKey);
            String json = CryptoUtils.decrypt(key64, data);
            if (json != null)
            {
                JSONArray arrCards = new JSONArray(json);
                if (arrCards != null)
                {
                    ArrayList<GenericCardModel> decCards = new ArrayList<GenericCardModel>();
                    int tamCards = arrCards.length();
                    for (int i = 0; i < tamCards; i++)
                    {
                        JSONObject objCard = arrCards.getJSONObject(i);
                        int mon = 0;
                        if (objCard.has("mon"))
                        {
                            mon = objCard.getInt("mon");
                        }
                        String saldoMon = "";
                        if (objCard.has("saldoMon"))
                        {
                            saldoMon = objCard.getString("saldoMon");
                        }
                        String divisaMon = "";
                        if (objCard.has("divisaMon"))
                        {
                            divisaMon = objCard.getString("divisaMon");
                        }
                        int type = -1;
                        if (objCard.has("type"))
                        {
                            type = objCard.getInt("type");
                        }
                        int subType = -1;
                        if (objCard.has("subtype"))
                        {
                            subType = objCard.getInt("subtype");
                        }
                        String pan = "";
                        if (objCard.has("pan"))
                        {
                            pan = objCard.getString("pan");
                        }
                        CardInfo frontCardInfo = null;
                        if (objCard.has("frontCard"))
                        {
                            JSONObject objFront = objCard.getJSONObject("frontCard");
                            frontCardInfo = new com.google.gson.Gson().fromJson(objFront.toString(), CardInfo.class);
                        }
                        CardInfo backCardInfo = null;
                        if (objCard.has("backCard"))
                        {
                            JSONObject objBack = objCard.getJSONObject("backCard");
                            backCardInfo = new com.google.gson.Gson().fromJson(objBack.toString(), CardInfo.class);
                        }
                        boolean allowDelete = false;
                        if (objCard.has("allowDelete"))
                        {
                            allowDelete = objCard.getBoolean("allowDelete");
                        }
                        boolean isDefault = false;
                        if (objCard.has("isDefault"))
                        {
                            isDefault = objCard.getBoolean("isDefault");
                        }
                        GenericCardModel card = new GenericCardModel(objCard.getString("idTarjeta"), objCard.getString("alias"),
                                pan, objCard.getString("cadM"), objCard.getString("cadA"),
                                mon, saldoMon, divisaMon, type, subType, frontCardInfo, backCardInfo, allowDelete, isDefault);
                        decCards.add(card);
                    }
                    return decCards;
                }
            }
        }
        catch (AppException ae)
        {
            Log.e("Exception", " " + ae.getMessage());
        }
        catch (JSONException je)
        {
            Log.e("Exception", " " + je.getMessage());
        }
        catch (Throwable t)
        {
            Log.e("Exception", " " + t.getMessage());
        }
        return null;
    }

    /**
     * Checks the network and the session before building the signed "viewChatWeb" request; each
     * failure closes the loading dialog and shows its own message.
     */
    private void openChat()
    {
        if (!AppUtils.isNetworkAvailable(context))
        {
            hideLoadingDialog();
            AppUtils.showNoInternetToast(context);
        } else if (!this.app.getSessionManager().isLoggedIn()) {
            hideLoadingDialog();
            Snackbar.make(contentLayout,context.getString(R.string.login_required_for_chat),Snackbar.LENGTH_LONG).show();
        } else {
            JSONObject json = new JSONObject();
            try
            {
                final String date = DateUtils.formatNow();
                json.put("u", email);
                json.put("d", date);
                json.put("t", terminalId);
            }
            catch (Throwable t)
            {
                hideLoadingDialog();
                Snackbar.make(contentLayout,context.getString(R.string.unexpected_error),Snackbar.LENGTH_LONG).show();
                return;
            }
            AppUtils.addDeviceInfo(json, context);
            JSONObject finalJSONObject = AppUtils.buildSignedRequest("viewChatWeb", json, terminalId, context);
            sendChatRequest(finalJSONObject);
        }
    }

    /**
     * An error code of 0 with a URL opens the chat web view with that URL, provided the network is
     * still up; other answers show the server's description or a generic error. A null response
     * reaches the NullPointerException handler.
     */
    void sendChatRequest(JSONObject jsonObject)
    {
        OkHttpClient okHttpClient = new OkHttpClient();

        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        String jsonString = jsonObject.toString();
        try {
            TypedByteArray typedJson = new TypedByteArray("application/json", jsonString.getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CHAT_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();

            final ApiEndpointInterface apiService =
                    restAdapter.create(ApiEndpointInterface.class);

            apiService.createStartChatWebRequest(typedJson, new Callback<StartChatWebResponse>() {
                @Override
                public void success(StartChatWebResponse startChatWebResponse, Response response) {
                    hideLoadingDialog();
                    try {
                        if (startChatWebResponse.getEc() == 0) {
                            if (startChatWebResponse.getUrl() != null) {
                                if (AppUtils.isNetworkAvailable(context)) {
                                    Intent intent = new Intent(context, ChatWeb.class);
                                    Bundle extras = new Bundle();
                                    extras.putString("url", startChatWebResponse.getUrl());
                                    intent.putExtras(extras);
                                    context.startActivity(intent);

                                } else {
                                    AppUtils.showNoInternetToast(context);
                                }
                            } else {
                                // error desconocido.
                                Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            // error desconocido.
                            if (startChatWebResponse.getEd() == null) {
                                Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(contentLayout, startChatWebResponse.getEd(), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException je) {
                        // error desconocido.
                        if (startChatWebResponse == null || startChatWebResponse.getEd() == null) {
                            Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    hideLoadingDialog();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        // error de comunicación
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    }

                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            hideLoadingDialog();
            Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Blocking lookup of a country's default position, so callers must not wait on it from a
     * thread that needs to stay responsive. "es" gets defaultLatLng without a network call.
     * Otherwise the first result's latlng list is read as [latitude, longitude]. An empty answer,
     * no answer or any exception returns null, which requestLocation replaces with defaultLatLng.
     */
    LatLng fetchDefaultLatLng(String country)
    {
        LatLng latLng = defaultLatLng;
        if (!country.equalsIgnoreCase("es"))
        {
            OkHttpClient okHttpClient = new OkHttpClient();

            okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
            okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
            try {
                final String url = CipherUtil.decipher(Constantes.URL_DEFAULT_LOCATION);
                final RestAdapter restAdapter = new RestAdapter.Builder()
                        .setEndpoint(url)
                        .setErrorHandler(new RetrofitErrorHandler(context))
                        .setClient(new OkClient(okHttpClient))
                        .build();
                List<CountryModel> responseObj;
                ApiEndpointInterface apiEndpointInterface = restAdapter.create(ApiEndpointInterface.class);
                responseObj = apiEndpointInterface.createSyncGetDefaultLocationRequest(country);
                if (responseObj != null)
                {
                    if (responseObj.size() == 0)
                    {
                        latLng = null;
                    Log.e("Error","no response");
                    }
                    else
                    {
                            latLng = new LatLng(responseObj.get(0).getLatlng().get(0), responseObj.get(0).getLatlng().get(1));
                    }
                }
                else
                {
                    showToast(getString(R.string.unexpected_error));
                    Log.e("Error", "no response");
                    latLng = null;
                }
            } catch (Exception e) {
                Log.e("Exception", " " + e.getMessage());
                latLng = null;
            }
        }
        return latLng;
    }

    /**
     * Asynchronous form of the same lookup used when GPS is declined. Every failure path,
     * including an empty list whose get(0) throws, falls back to defaultLatLng, and each outcome
     * ends in updateCoordinates.
     */
    void loadDefaultLocation(String country)
    {
        if (country.equalsIgnoreCase("es"))
        {
            currentLatLng = defaultLatLng;
            updateCoordinates();
        }
        else
        {
            OkHttpClient okHttpClient = new OkHttpClient();

            okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
            okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
            try {
                final String url = CipherUtil.decipher(Constantes.URL_DEFAULT_LOCATION);
                final RestAdapter restAdapter = new RestAdapter.Builder()
                        .setEndpoint(url)
                        .setErrorHandler(new RetrofitErrorHandler(context))
                        .setClient(new OkClient(okHttpClient))
                        .build();

                final ApiEndpointInterface apiService =
                        restAdapter.create(ApiEndpointInterface.class);

                apiService.createGetDefaultLocationRequest(country, new Callback<List<CountryModel>>() {
                    @Override
                    public void success(List<CountryModel> responseObj, Response response) {
                        if (responseObj != null)
                        {
                            try {
                                currentLatLng = new LatLng(responseObj.get(0).getLatlng().get(0), responseObj.get(0).getLatlng().get(1));
                                updateCoordinates();
                            }
                            catch (Throwable t)
                            {
                                Log.e("#####ERROR ", t.getMessage() + "");
                                currentLatLng = defaultLatLng;
                                updateCoordinates();
                            }
                        }
                        else
                        {
                            Log.e("Error","no response");
                            currentLatLng = defaultLatLng;
                            updateCoordinates();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("Error",error.getMessage());
                        currentLatLng = defaultLatLng;
                        updateCoordinates();
                    }
                });

            } catch (Exception e) {
                Log.e("Exception", " " + e.getMessage());
                currentLatLng = defaultLatLng;
                updateCoordinates();
            }
        }
    }

    /**
     * Sends the order for a taxi. The previous service state, buttons, animator and route points
     * are reset before the login check. The body carries the pickup strings as numbers, the
     * geocoded address, the observations and the card chosen in cardSpinner, signed for the
     * "taxi.order" action. A null selected card throws inside the try, so only the card id is left
     * out.
     */
    void requestService(final TaxiModel selectedTaxi, String aditionalRequest)
    {
        currentService = null;
        orderButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        routeAnimator = new MarkerAnimator();
        routePoints = new ArrayList<LatLng>();

        if (!this.app.getSessionManager().isLoggedIn())
        {
            Snackbar.make(contentLayout,context.getString(R.string.login_required),Snackbar.LENGTH_LONG).show();
        }
        else
        {
            this.progressDialog = ProgressDialog.show(context, null, getString(R.string.request_for_service) + " " + selectedTaxi.getConductor(), true, false);
            JSONObject json = new JSONObject();
            try
            {
                json.put("u", this.email);
                json.put("t", this.terminalId);
                json.put("d", DateUtils.formatNow());
                json.put("idtaxi", selectedTaxi.getIdtaxi());
                json.put("lat", Double.valueOf(latitude));
                json.put("lng", Double.valueOf(longitude));

                if (aditionalRequest != null)
                {
                    json.put("address", aditionalRequest);
                }
                if (observations != null)
                {
                    json.put("obs", observations);
                }
                CardItemData selectedCard = (CardItemData) cardSpinner.getSelectedItem();
                if (selectedCard.getIdTarjeta() != null)
                {
                    json.put("idt", selectedCard.getIdTarjeta());
                }
            }
            catch (Throwable t)
            {
            }
            AppUtils.addDeviceInfo(json, context);
            JSONObject finalJSONObject = AppUtils.buildSignedRequest("taxi.order", json, this.terminalId, context);
            AppUtils.logMessage("#### JSON INTERNO:", json.toString());
            AppUtils.logMessage("#### JSON EXTERNO:", finalJSONObject.toString());
            sendOrderRequest(finalJSONObject, selectedTaxi);
        }
    }

    /**
     * On an accepted order the waiting dialog opens, serviceId is stored and the first status
     * check runs at once, free to close the progress dialog. A refused order sets serviceId to -1
     * and shows the server's description.
     */
    void sendOrderRequest(JSONObject jsonObject, final TaxiModel selectedTaxi)
    {
        OkHttpClient okHttpClient = new OkHttpClient();

        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        String jsonString = jsonObject.toString();
        try {
            TypedByteArray typedJson = new TypedByteArray("application/json", jsonString.getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TAXI_CONTROLLER)
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();

            final ApiEndpointInterface apiService =
                    restAdapter.create(ApiEndpointInterface.class);

            apiService.createOrderTaxiRequest(typedJson, new Callback<OrderTaxiResponse>() {
                @Override
                public void success(OrderTaxiResponse orderTaxiResponse, Response response) {
                    hideProgress();

                    AppUtils.logMessage("### ORDER A TAXI", "success");

                    if (orderTaxiResponse.getR().equals("OK")) {
                        AppUtils.logMessage("### ORDER A TAXI", "OK");

                        if (orderTaxiResponse.getEc() == 0) {
                            AppUtils.logMessage("### ORDER A TAXI", "EC=0");

                            showWaitingDialog(getString(R.string.ordering_a_taxi), getString(R.string.waiting_for_taxidriver_response) + " " + selectedTaxi.getConductor() + "...");
                            serviceId = orderTaxiResponse.getServicio();
                            checkServiceStatus(selectedTaxi, orderTaxiResponse, false);
                        } else {
                            AppUtils.logMessage("### ORDER A TAXI", "EC!=0");

                            serviceId = -1;
                            Snackbar.make(contentLayout, orderTaxiResponse.getEd(), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        AppUtils.logMessage("### ORDER A TAXI", "KO");

                        Snackbar.make(contentLayout, orderTaxiResponse.getEd(), Snackbar.LENGTH_LONG).show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    AppUtils.logMessage("### ORDER A TAXI", "failure");

                    hideProgress();
                    buildUserLocation();

                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        // error de comunicación
                        Snackbar.make(contentLayout, context.getString(R.string.connection_error) + "\n" + error.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                    Snackbar.make(contentLayout, context.getString(R.string.error) + "\n" + error.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            hideProgress();
        }
    }

    /**
     * Shows a loading dialog and sends the signed "menus.get" request; the log line that follows
     * prints the admin URLs stored before this request.
     */
    private void loadMenus()
    {
        loadingDialog = ProgressDialog.show(context, null, getString(R.string.loading));

        // Generar JSON
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("u", this.email);
            jsonRequest.put("t", this.terminalId);
            jsonRequest.put("d", DateUtils.formatNow());

        } catch (Throwable t) {
        }
        AppUtils.addDeviceInfo(jsonRequest, context);
        JSONObject jsonSigned = AppUtils.buildSignedRequest("menus.get", jsonRequest, this.terminalId, context);

        AppUtils.logMessage("#### INTERNO", " " + jsonRequest.toString());
        AppUtils.logMessage("#### EXTERNO", " " + jsonSigned.toString());

        this.sendMenusRequest(jsonSigned);

        AppUtils.logMessage("#### MENUS RECIBIDOS", " " + this.app.getAdminUrls());
    }

    /**
     * Every outcome except a successfully decrypted menu list stores the current time as the sync
     * date, saves an empty menu list and builds the drawer. Because the sync date is set even on
     * failure, the next fetch waits 30 minutes, for example until 10:30 after a failure at 10:00.
     * Error code 1 takes that path without a message; other codes show the server's description.
     */
    private void sendMenusRequest(JSONObject jsonObject)
    {
        OkHttpClient okHttpClient = new OkHttpClient();

        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        String jsonString = jsonObject.toString();
        try
        {
            TypedByteArray typedJson = new TypedByteArray("application/json", jsonString.getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();

            final ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);

            apiService.createGetMenusRequest(typedJson, new Callback<MenusListResponse>()
            {
                @Override
                public void success(MenusListResponse menusListResponse, Response response)
                {
                    hideLoadingDialog();
                    if (menusListResponse != null)
                    {
                        hideProgress();
                        if (menusListResponse.getEc() == 0)
                        {
                            String menus = menusListResponse.getMenus();
                            String secretKey = preferences.getString("sk", "");
                            // The menu payload is decrypted with the stored "sk" value as read; a
                            // null result takes the empty-menu path.
                            String decryptedMenus = CryptoUtils.decrypt(secretKey,menus);

                            hideProgress();
                            if (decryptedMenus != null)
                            {
                                AppUtils.logMessage("*** MENUS-DINAMICOS: ", decryptedMenus);
                                parseMenus(decryptedMenus);
                            }
                            else
                            {
                                app.setSyncDate(new Date());
                                parseMenus(null);
                                buildNavigationMenu();
                                setupDrawerToggle();
                            }
                        }
                        else if (menusListResponse.getEc() == 1)
                        {
                            hideProgress();
                            app.setSyncDate(new Date());
                            parseMenus(null);
                            buildNavigationMenu();
                            setupDrawerToggle();
                        }
                        else
                        {
                            hideProgress();
                            Toast.makeText(getApplicationContext(), menusListResponse.getEd(), Toast.LENGTH_LONG).show();
                            app.setSyncDate(new Date());
                            parseMenus(null);
                            buildNavigationMenu();
                            setupDrawerToggle();
                        }
                    }
                    else
                    {
                        hideProgress();
                        app.setSyncDate(new Date());
                        parseMenus(null);
                        buildNavigationMenu();
                        setupDrawerToggle();
                        try
                        {
                            Toast.makeText(getApplicationContext(), menusListResponse.getEd(), Toast.LENGTH_LONG).show();
                        }
                        catch (NullPointerException npe)
                        {
                            Log.e("Exception: ", npe.toString() + "");
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error)
                {
                    hideLoadingDialog();
                    hideProgress();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK))
                    {
                    }
                    app.setSyncDate(new Date());
                    parseMenus(null);
                    buildNavigationMenu();
                    setupDrawerToggle();
                }
            });

        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("Exception", " " + e.getMessage());
            hideLoadingDialog();
            hideProgress();
            app.setSyncDate(new Date());
            parseMenus(null);
            buildNavigationMenu();
            setupDrawerToggle();
        }
    }

	/**
	 * Polls the order's status. With noDialog false, as on the first check and the 5-second check
	 * after status 10, an open progress dialog is closed first; the 10-second checks pass true and
	 * leave it. The service id comes from the original order response, and the body is signed for
	 * "taxi.status".
	 */
	void checkServiceStatus(final TaxiModel selectedTaxi, final OrderTaxiResponse originalOrderTaxiResponse, boolean noDialog) {
		if (!this.app.getSessionManager().isLoggedIn()) {
			Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
		} else {
			try {
				if (!noDialog && progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Throwable t) {
				AppUtils.logMessage("Error", t.getMessage());
			}
			JSONObject json = new JSONObject();
			try {
				json.put("u", this.email);
				json.put("t", this.terminalId);
				json.put("d", DateUtils.formatNow());
				json.put("idServicio", originalOrderTaxiResponse.getServicio());
				json.put("lat", Double.valueOf(latitude));
				json.put("lng", Double.valueOf(longitude));
			} catch (Throwable t) {
			}
			AppUtils.addDeviceInfo(json, context);
			JSONObject jsonSigned = AppUtils.buildSignedRequest("taxi.status", json, this.terminalId, context);
			AppUtils.logMessage("#### JSON INTERNO:", json.toString());
			AppUtils.logMessage("#### JSON EXTERNO:", jsonSigned.toString());
			sendStatusRequest(jsonSigned, selectedTaxi, originalOrderTaxiResponse);
		}
	}

	/**
	 * An "OK" answer with error code 0 goes to handleServiceStatus, which alone schedules the next
	 * check; any error or failure only shows a message, so polling stops there.
	 */
	void sendStatusRequest(JSONObject jsonObject, final TaxiModel selectedTaxi, final OrderTaxiResponse originalOrderTaxiResponse) {
		OkHttpClient okHttpClient = new OkHttpClient();

		okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
		okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
		String jsonString = jsonObject.toString();
		try {
			TypedByteArray typedJson = new TypedByteArray("application/json", jsonString.getBytes("UTF-8"));

			RestAdapter restAdapter = new RestAdapter.Builder()
					.setEndpoint(Constantes.URL_TAXI_CONTROLLER)
					.setLogLevel(RestAdapter.LogLevel.FULL)
					.setErrorHandler(new RetrofitErrorHandler(context))
					.setClient(new OkClient(okHttpClient))
					.build();

			final ApiEndpointInterface apiService =
					restAdapter.create(ApiEndpointInterface.class);

			apiService.createStatusServiceRequest(typedJson, new Callback<ServiceStatusResponse>() {
				@Override
				public void success(ServiceStatusResponse serviceStatusResponse, Response response) {
					AppUtils.logMessage("### SERVICE STATUS", "success");
					String respData = "" + new String(((TypedByteArray) response.getBody()).getBytes());
					AppUtils.logMessage("### RESPONSE", respData);

					if (serviceStatusResponse.getR().equals("OK")) {
						AppUtils.logMessage("### SERVICE STATUS", "OK");
						if (serviceStatusResponse.getEc() == 0) {
							AppUtils.logMessage("### SERVICE STATUS", "EC=0");
							handleServiceStatus(serviceStatusResponse, selectedTaxi, originalOrderTaxiResponse);
						} else {
							// servicio NOK
							hideProgress();
							AppUtils.logMessage("### SERVICE STATUS", "EC!=0");

							Snackbar.make(TransportesActivity.this.contentLayout, serviceStatusResponse.getEd(), Snackbar.LENGTH_LONG).show();
						}
					} else {
						// CONECTIVIDAD NOK
						hideProgress();
						AppUtils.logMessage("### SERVICE STATUS", "KO");
						Snackbar.make(contentLayout, serviceStatusResponse.getEd(), Snackbar.LENGTH_LONG).show();
					}
				}

				@Override
				public void failure(RetrofitError error) {
					AppUtils.logMessage("### SERVICE STATUS", "failure");
					hideProgress();
					buildUserLocation();
					if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
						// error de comunicación
						Snackbar.make(TransportesActivity.this.contentLayout, TransportesActivity.this.context.getString(R.string.connection_error) + "\n" + error.getMessage(),
								Snackbar.LENGTH_LONG).show();
					}
					Snackbar.make(TransportesActivity.this.contentLayout, TransportesActivity.this.context.getString(R.string.error) + "\n" + error.getMessage(), Snackbar.LENGTH_LONG).show();
				}
			});

		} catch (UnsupportedEncodingException e) {
			Log.e("Exception", " " + e.getMessage());
			hideProgress();
			Snackbar.make(contentLayout,context.getString(R.string.error) + "\n" + getString(R.string.unexpected_error),Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends "cancel.service" for serviceId with the current pickup coordinates and response 0.
	 * Silent mode skips the progress dialog; otherwise the dialog is reused if showing or a new
	 * one opens. The waiting dialog always closes first.
	 */
	void cancelRequest(final boolean silent)
	{
		if (!this.app.getSessionManager().isLoggedIn())
		{
			Snackbar.make(contentLayout,context.getString(R.string.login_required),Snackbar.LENGTH_LONG).show();
		}
		else
		{
			dismissWaitingDialog();

			if (!silent)
			{
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.setMessage(getString(R.string.canceling_service));
				}
				else
				{
					progressDialog = ProgressDialog.show(context, null, getString(R.string.canceling_service), true, false);
				}
			}
			JSONObject json = new JSONObject();
			try
			{
				json.put("u", this.email);
				json.put("t", this.terminalId);
				json.put("d", DateUtils.formatNow());
				json.put("idServicio", serviceId);
				json.put("lat", Double.valueOf(latitude));
				json.put("lng", Double.valueOf(longitude));
				json.put("response", 0);
			}
			catch (Throwable t)
			{
			}
			AppUtils.addDeviceInfo(json, context);
			JSONObject jsonSigned = AppUtils.buildSignedRequest("cancel.service", json, this.terminalId, context);
			AppUtils.logMessage("#### JSON INTERNO:", json.toString());
			AppUtils.logMessage("#### JSON EXTERNO:", jsonSigned.toString());
			sendCancelRequest(jsonSigned);
		}
	}

    /**
     * A confirmed cancel sets serviceId to -1 and feeds a made-up status 11, with no taxi or
     * order, into handleServiceStatus, which restores the buttons and redraws all taxis.
     */
    void sendCancelRequest(JSONObject jsonObject)
    {
        OkHttpClient okHttpClient = new OkHttpClient();

        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        String jsonString = jsonObject.toString();
        try {
            TypedByteArray typedJson = new TypedByteArray("application/json", jsonString.getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TAXI_CONTROLLER)
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();

            final ApiEndpointInterface apiService =
                    restAdapter.create(ApiEndpointInterface.class);

            apiService.createCancelServiceRequest(typedJson, new Callback<BaseResponse>() {
                @Override
                public void success(BaseResponse serviceStatusResponse, Response response) {
                    AppUtils.logMessage("### SERVICE STATUS", "success");
                    AppUtils.logResponse(response);

                    if (serviceStatusResponse.getR().equals("OK")) {
                        AppUtils.logMessage("### SERVICE STATUS", "OK");
                        if (serviceStatusResponse.getEc() == 0) {
                            AppUtils.logMessage("### SERVICE STATUS", "EC=0");

                            ServiceStatusResponse freshResponse = new ServiceStatusResponse();
                            ServiceStatus fresh = new ServiceStatus();
                            fresh.setServicioStatus(11);
                            freshResponse.setInfoservicio(fresh);
                            serviceId = -1;

                            handleServiceStatus(freshResponse, null, null);
                        } else {
                            // servicio NOK
                            hideProgress();
                            AppUtils.logMessage("### SERVICE STATUS", "EC!=0");

                            Snackbar.make(TransportesActivity.this.contentLayout, serviceStatusResponse.getEd(), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        // CONECTIVIDAD NOK
                        hideProgress();
                        AppUtils.logMessage("### SERVICE STATUS", "KO");
                        Snackbar.make(contentLayout, serviceStatusResponse.getEd(), Snackbar.LENGTH_LONG).show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    AppUtils.logMessage("### SERVICE STATUS", "failure");
                    hideProgress();
                    buildUserLocation();
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        // error de comunicación
                        Snackbar.make(TransportesActivity.this.contentLayout, TransportesActivity.this.context.getString(R.string.connection_error) + "\n" + error.getMessage(),
                                Snackbar.LENGTH_LONG).show();
                    }
                    Snackbar.make(TransportesActivity.this.contentLayout, TransportesActivity.this.context.getString(R.string.error) + "\n" + error.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            hideProgress();
            Snackbar.make(contentLayout,context.getString(R.string.error) + "\n" + getString(R.string.unexpected_error),Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The list adapter is built over the list that loadTaxis just created, and the pending
     * response fills that same list in place.
     */
    public void openList(View view)
    {
        loadTaxis();
        taxiListLayout.setVisibility(View.VISIBLE);
        taxiListAdapter = new TaxiAdapter(this,taxis,this);
        selectTaxiList.setAdapter(taxiListAdapter);
    }
    
    public void resetFilter(View view)
    {
    	// Zeroes the category and the three feature filters and commits at once, then reloads
    	// taxis without them.
    	preferencesEditor.putInt("taxi.categoria",0);
    	preferencesEditor.putInt("taxi.carac.bebe",0);
    	preferencesEditor.putInt("taxi.carac.mascotas",0);
    	preferencesEditor.putInt("taxi.carac.adaptado",0);
    	preferencesEditor.commit();
		refreshFilterIcons();
        loadTaxis();
        filterLayout.setVisibility(View.GONE);
    }
    
    /**
     * The click handlers have already committed each choice, so applying only refreshes the icons,
     * reloads taxis and hides the panel.
     */
    public void applyFilter(View view)
    {
        refreshFilterIcons();
        loadTaxis();
        filterLayout.setVisibility(View.GONE);
    }

    /**
     * Every camera move, including those made by moveCamera and animateBounds, moves the origin
     * and geocodes it; latitude and longitude change only on the next updateCoordinates.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition)
    {
        AppUtils.logMessage(TAG, "onCameraChange");
        originLatLng = cameraPosition.target;
        requestAddress(null,cameraPosition.target.latitude, cameraPosition.target.longitude);
    }

    /**
     * Reverse-geocodes a point through an endpoint from CipherUtil.decipher, sent as "lat,lng".
     * The first result's formatted address fills both address texts. When a taxi is given, that
     * address is also passed to requestService, which places the order. The address arrives only
     * through the callback; the method returns null before it.
     */
    public String requestAddress(final TaxiModel selectedTaxi, double latitude, double longitude)
    {
        String address = null;
        OkHttpClient okHttpClient = new OkHttpClient();

        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        try {
            final String url = CipherUtil.decipher("http://maps.googleapis.com/maps/api/geocode");
            final RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(url)
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setClient(new OkClient(okHttpClient))
                    .build();

            ApiEndpointInterface apiEndpointInterface = restAdapter.create(ApiEndpointInterface.class);
            apiEndpointInterface.createGetAddressRequest(String.valueOf(latitude) + "," + String.valueOf(longitude), new Callback<GeocodeResponse>() {
                @Override
                public void success(GeocodeResponse responseObj, Response response) {
                    if (responseObj != null)
                    {
                        if (responseObj.getResults().size() == 0)
                        {
                            Log.e("Error", "no response");
                        }
                        else
                        {
                            if (responseObj.getResults().get(0).getFormatted_address() != null)
                            {
                                if (selectedTaxi != null)
                                {
                                    AppUtils.logMessage("#####ADDRESS", responseObj.getResults().get(0).getFormatted_address());
                                    addressText.setText(responseObj.getResults().get(0).getFormatted_address());
                                    addressText2.setText(responseObj.getResults().get(0).getFormatted_address());
                                    requestService(selectedTaxi, responseObj.getResults().get(0).getFormatted_address());
                                }
                                else
                                {
                                    addressText.setText(responseObj.getResults().get(0).getFormatted_address());
                                    addressText2.setText(responseObj.getResults().get(0).getFormatted_address());
                                }
                            }
                        }
                    }
                    else
                    {
                        Log.e("Error","no response");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("#### retrofitError", error.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e("Exception", " " + e.getMessage());
        }
        return address;
    }

    /**
     * Gives the bold font to every top-level item and to each item of any submenu.
     */
    private void applyMenuFonts(final NavigationView navView) {
        final Menu  navMenu = navView.getMenu();
        for (int i = 0; i < navMenu.size(); i++)
        {
            MenuItem menuItem = navMenu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0)
            {
                for (int j = 0; j < subMenu.size(); j++)
                {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyMenuFont(subMenuItem);
                }
            }
            applyMenuFont(menuItem);
        }
    }

    private void applyMenuFont(MenuItem mi) {
        // The typeface is loaded from the assets once per menu item.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

        SpannableString str = new SpannableString(mi.getTitle());
        str.setSpan(new CustomTypefaceSpan("", myTypeface), 0, str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(str);
    }

    /**
     * Adds one drawer item per stored admin URL, with id and order equal to its index, which is
     * the position navigateToSection and openMenuUrl use. Titles are the "_en" text unless the
     * language is "ES". An icon URL loads through Picasso, while items without one get the
     * settings icon on API 21 and above, none below. The same URLs then fill the expandable list,
     * with group 11 passed as the adapter's selected group.
     */
    private void buildNavigationMenu()
    {
        ArrayList<AdminURL> urls = this.app.getAdminUrls();
        if (urls != null)
        {
            Menu menu = navigationView.getMenu();
            for (int i = 0; i < urls.size(); i++)
            {
                String title = urls.get(i).getMenu();
                String icon = urls.get(i).getImg();
                // Items go into the R.id.menuHome group with id and order i, so the drawer order
                // follows the server list.
                MenuItem item = menu.add(R.id.menuHome, i, i, !this.language.equalsIgnoreCase("ES") ? urls.get(i).getMenu_en() : title);
                Drawable image = null;
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    image = getDrawable(R.drawable.ic_settings);
                }
                if (icon != null && !icon.isEmpty())
                {
                    loadMenuIcon(item, icon);
                }
                if (icon == null || icon.isEmpty()) {
                    item.setIcon(image);
                }
            }

            menuList = (ExpandableListView) findViewById(R.id.navigationmenu);
            buildMenuLists();
            menuAdapter = new SubmenuAdapter(this, menuGroups, menuChildren, menuList, 11, -1);
            menuList.setAdapter(menuAdapter);

            menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
            {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l)
                {
                    AppUtils.logMessage("####", "submenu item clicked. i: " + i + ", i1: " + i1 + ", l: " + l);
                    AdminURL child = (AdminURL) menuAdapter.getChild(i, i1);
                    AppUtils.logMessage("#### URL-SUB-MENU", child.getUrl());
                    openMenuUrl(child, i, i1);
                    // Both click handlers return false so the list still expands and collapses its
                    // groups itself.
                    return false;
                }
            });
            menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
            {

                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l)
                {
                    AppUtils.logMessage("####", "heading clicked. " + i + ", l: " + l);
                    AdminURL parent = (AdminURL) menuAdapter.getGroup(i);
                    AppUtils.logMessage("#### URL-MENU", parent.getUrl());
                    openMenuUrl(parent,i,-1);
                    return false;
                }
            });

            applyMenuFonts(navigationView);
        }
    }

    /**
     * Handles a click in the expandable menu. A group with children does nothing beyond expanding.
     * A group without children opens its URL in a full-screen web view, or, with no URL, navigates
     * by index right away (11 opens nothing). A child opens its URL and is ignored when it has
     * none. The clicked positions are stored first and passed as extras.
     */
    private void openMenuUrl(final AdminURL url, final int categorySelected, int subcategorySelected)
    {
        groupPosition = categorySelected;
        childPosition = subcategorySelected;

        if (subcategorySelected == -1)
        {
            // categoría.
            if (menuAdapter.getChildrenCount(categorySelected) > 0)
            {
                // es una categoría con submenús. NO HACER NADA
            }
            else
            {
                // es una categoria pero sin submenús. PROCESAR

                if (url.getUrl() != null && !url.getUrl().isEmpty())
                {
                    // es una categoría sin submenús y tiene URL; ABRIR WEBVIEW en TODA la pantalla
                    Intent intent = new Intent(context, PellaVoWebViewActivity.class);
                    Bundle extras = new Bundle();
                    AppUtils.logMessage("###MENU. IR A URL", this.language);
                    if (this.language.equalsIgnoreCase("ES"))
                    {
                        extras.putString("title", url.getMenu());
                    }
                    else
                    {
                        extras.putString("title", url.getMenu_en());
                    }
                    if (this.language.equalsIgnoreCase("ES"))
                    {
                        extras.putString("details", url.getDetail());
                    }
                    else
                    {
                        extras.putString("details", url.getDetail_en());
                    }
                    extras.putString("url", url.getUrl());
                    extras.putInt("position", menuPosition);
                    AppUtils.logMessage("+++ GROUP_POSITION", " " + groupPosition);
                    AppUtils.logMessage("+++ CHILD_POSITION", " " + childPosition);
                    extras.putInt("group.position", groupPosition);
                    extras.putInt("child.position", childPosition);
                    extras.putBoolean("all_in_webview", true);
                    intent.putExtras(extras);
                    context.startActivity(intent);
                }
                else
                {
                    // es una categoría sin submenús y no tiene URL; PROCESAR según posición.
                    menuPosition = categorySelected;
                    if (menuPosition != 11)
                    {
                        navigationPending = true;
                    }
                    navigateToSection();
                }
            }
        }
        else
        {
            // subcategoría. si tiene URL, ABRIR WEBVIEW en toda la pantalla.
            if (url.getUrl() != null && !url.getUrl().isEmpty())
            {
                Intent intent = new Intent(context, PellaVoWebViewActivity.class);
                Bundle extras = new Bundle();
                AppUtils.logMessage("###MENU. IR A URL", this.language);
                if (this.language.equalsIgnoreCase("ES"))
                {
                    extras.putString("title", url.getMenu());
                }
                else
                {
                    extras.putString("title", url.getMenu_en());
                }
                if (this.language.equalsIgnoreCase("ES"))
                {
                    extras.putString("details", url.getDetail());
                }
                else
                {
                    extras.putString("details", url.getDetail_en());
                }
                extras.putString("url", url.getUrl());
                extras.putInt("position", menuPosition);
                AppUtils.logMessage("+++ GROUP_POSITION", " " + groupPosition);
                AppUtils.logMessage("+++ CHILD_POSITION", " " + childPosition);
                extras.putInt("group.position", groupPosition);
                extras.putInt("child.position", childPosition);
                extras.putBoolean("all_in_webview", true);
                intent.putExtras(extras);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Each admin URL becomes a group, keyed in the map by the same object, with its submenus as
     * children.
     */
    private void buildMenuLists()
    {
        menuGroups = new ArrayList<>();

        menuChildren = new HashMap<>();

        for (AdminURL baseUrl : this.app.getAdminUrls())
        {
            menuGroups.add(baseUrl);
            menuChildren.put(baseUrl, baseUrl.getSubmenus());
        }
    }

    /**
     * Sets the icon when the bitmap arrives; on failure the item keeps no icon, since
     * buildNavigationMenu adds a fallback only for items without an icon URL.
     */
    private void loadMenuIcon(final MenuItem item, final String url)
    {
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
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
        // se guarda la referencia para que el target no se libere antes de cargar
        pendingTargets.add(target);
        Picasso.with(this).load(url).into(target);
    }

    /**
     * Turns decrypted menu JSON into admin URLs stored in the application, with "" for any missing
     * field and parsed submenus. A successful parse also stamps the sync date and builds the
     * drawer. A null payload only stores an empty list and leaves the building to the caller.
     * Malformed JSON stores an empty list and builds the drawer.
     */
    private void parseMenus(String data)
    {
        ArrayList<AdminURL> decUrls = null;

        try
        {
            if (data != null)
            {
                JSONArray arrMenus = new JSONArray(data);
                if (arrMenus != null)
                {
                    decUrls = new ArrayList<AdminURL>();
                    int tamMenus = arrMenus.length();

                    for (int i = 0; i < tamMenus; i++)
                    {
                        JSONObject objMenu = arrMenus.getJSONObject(i);

                        String menuString = "";
                        if (objMenu.has("menu"))
                        {
                            menuString = objMenu.getString("menu");
                        }

                        String menuEnString = "";
                        if (objMenu.has("menu_en"))
                        {
                            menuEnString = objMenu.getString("menu_en");
                        }

                        String detailString = "";
                        if (objMenu.has("detail"))
                        {
                            detailString = objMenu.getString("detail");
                        }

                        String detailEnString = "";
                        if (objMenu.has("detail_en"))
                        {
                            detailEnString = objMenu.getString("detail_en");
                        }

                        String urlString = "";
                        if (objMenu.has("url"))
                        {
                            urlString = objMenu.getString("url");
                        }

                        String imgString = "";
                        if (objMenu.has("img"))
                        {
                            imgString = objMenu.getString("img");
                        }

                        ArrayList<AdminURL> submenus = new ArrayList<AdminURL>();
                        if (objMenu.has("submenus"))
                        {
                            submenus = parseSubmenus(objMenu.getJSONArray("submenus"));
                        }

                        AdminURL url = new AdminURL(menuString,menuEnString,detailString,detailEnString,urlString,imgString,submenus);
                        decUrls.add(url);
                    }
                    this.app.loadAdminUrls(decUrls, context);
                    this.app.setSyncDate(new Date());
                    buildNavigationMenu();
                    setupDrawerToggle();
                }
            }
            else
            {
            	decUrls = new ArrayList<AdminURL>();
                this.app.loadAdminUrls(decUrls, context);
            }
        }
        catch (JSONException je)
        {
            Log.e("Exception", " " + je.getMessage());
            decUrls = new ArrayList<AdminURL>();
            this.app.loadAdminUrls(decUrls, context);
            buildNavigationMenu();
        }
    }

    /**
     * Parses one level only: each child gets an empty submenu list. A null array, or malformed
     * JSON at any element, returns a new empty list and drops children parsed before the error.
     */
    private ArrayList<AdminURL> parseSubmenus(JSONArray arrSubmenus)
    {
        ArrayList<AdminURL> decUrls = null;

        if (arrSubmenus != null)
        {
            try
            {
                decUrls = new ArrayList<AdminURL>();
                int tamSubmenus = arrSubmenus.length();
                for (int i = 0; i < tamSubmenus; i++)
                {
                    JSONObject objSubmenu = arrSubmenus.getJSONObject(i);
                    String menuString = "";
                    if (objSubmenu.has("menu"))
                    {
                        menuString = objSubmenu.getString("menu");
                    }

                    String menuEnString = "";
                    if (objSubmenu.has("menu_en"))
                    {
                        menuEnString = objSubmenu.getString("menu_en");
                    }

                    String detailString = "";
                    if (objSubmenu.has("detail"))
                    {
                        detailString = objSubmenu.getString("detail");
                    }

                    String detailEnString = "";
                    if (objSubmenu.has("detail_en"))
                    {
                        detailEnString = objSubmenu.getString("detail_en");
                    }

                    String urlString = "";
                    if (objSubmenu.has("url"))
                    {
                        urlString = objSubmenu.getString("url");
                    }

                    String imgString = "";
                    if (objSubmenu.has("img"))
                    {
                        imgString = objSubmenu.getString("img");
                    }
                    ArrayList<AdminURL> submenus = new ArrayList<AdminURL>();
                    AdminURL submenu = new AdminURL(menuString,menuEnString,detailString,detailEnString,urlString,imgString,submenus);
                    decUrls.add(submenu);
                }
                return decUrls;
            }
            catch (JSONException je)
            {
                Log.e("Exception", " " + je.getMessage());
            }
        }

        decUrls = new ArrayList<AdminURL>();
        return decUrls;
    }

    private boolean needsMenuUpdate(boolean forceOption)
    {
        // Forcing, a missing sync date or an age of 30 minutes or more means a refresh: 29 minutes
        // gives false, 30 gives true.
        return (forceOption || app.getSyncDate() == null || 30L <= DateUtils.minutesSince(app.getSyncDate()));
    }

    /**
     * Selecting a category commits it at once and updates its highlight and the options icon; the
     * taxis reload only when the filter is applied, dismissed or the options collapse.
     */
    public void clickNormalTaxi(View v){

    	normalIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_normal));
        normalText.setTextColor(getResources().getColor(R.color.primary));
        preferencesEditor.putInt("taxi.categoria", 0);
        preferencesEditor.commit();
        executiveIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_exe_gray));
        ecologicIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eco_gray));
        executiveText.setTextColor(getResources().getColor(R.color.gray));
        ecologicText.setTextColor(getResources().getColor(R.color.gray));
        optionsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_normal));
    	
    }
    public void clickExecutiveTaxi(View v){
    	executiveIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_exe));
        executiveText.setTextColor(getResources().getColor(R.color.primary));
        preferencesEditor.putInt("taxi.categoria", 1);
        preferencesEditor.commit();
        normalIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_normal_gray));
        ecologicIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eco_gray));
        normalText.setTextColor(getResources().getColor(R.color.gray));
        ecologicText.setTextColor(getResources().getColor(R.color.gray));
        optionsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_exe));
    }
    public void clickEcologicTaxi(View v){
    	ecologicIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eco));
        ecologicText.setTextColor(getResources().getColor(R.color.primary));
        preferencesEditor.putInt("taxi.categoria", 2);
        preferencesEditor.commit();
        normalIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_normal_gray));
        executiveIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_exe_gray));
        normalText.setTextColor(getResources().getColor(R.color.gray));
        executiveText.setTextColor(getResources().getColor(R.color.gray));
        optionsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eco));
    }
    public void clickDetail(View v){
    	// Opens the filter panel with the enabled features highlighted; features that are off keep
    	// the background set by refreshFilterIcons.
    	if(preferences.getInt("taxi.carac.bebe", 0)==1){
    		bebeLayout.setBackground(getResources().getDrawable(R.drawable.filter_enable));
    	}
    	if(preferences.getInt("taxi.carac.mascotas", 0)==1){
    		petsLayout.setBackground(getResources().getDrawable(R.drawable.filter_enable));
    	}
    	if(preferences.getInt("taxi.carac.adaptado", 0)==1){
    		accessibilityLayout.setBackground(getResources().getDrawable(R.drawable.filter_enable));
    	}
    	filterLayout.setVisibility(View.VISIBLE);
    }
    /**
     * The three info buttons open a fixed page in WebViewActivity, titled with the category's
     * string resource.
     */
    public void clickNormalTaxiInfo(View v){
    	Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", "http://www.taxi-info.example/taxi/");
		intent.putExtra("name", getString(R.string.cat_nor_taxi));
		startActivity(intent);
    }
    public void clickExecutiveTaxiInfo(View v){
    	Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", "http://www.taxi-info.example/taxi-executive/");
		intent.putExtra("name", getString(R.string.cat_exe_taxi));
		startActivity(intent);
    }
    public void clickEcologicTaxiInfo(View v){
    	Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", "http://www.taxi-info.example/ecologic/");
		intent.putExtra("name", getString(R.string.cat_eco_taxi));
		startActivity(intent);
    }
    /**
     * Expands the options: the compact address bar and options button give way to the second
     * address bar and the category panel, the state that back and map taps check before
     * collapsing.
     */
    public void openMoreOption(View v) {
        addressLayout.setVisibility(View.GONE);
        addressLayout2.setVisibility(View.VISIBLE);
        findViewById(R.id.view_direccion).setVisibility(View.GONE);
        taxisLayout.setVisibility(View.VISIBLE);
        optionsLayout.setVisibility(View.GONE);
    }

    /**
     * Collapsing reloads taxis first, which is how a category picked in the expanded panel takes
     * effect.
     */
    public void collapseOptions()
    {
    	loadTaxis();
        addressLayout.setVisibility(View.VISIBLE);
        addressLayout2.setVisibility(View.GONE);
        findViewById(R.id.view_direccion).setVisibility(View.VISIBLE);
        taxisLayout.setVisibility(View.GONE);
        optionsLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Each feature click flips its stored flag between 0 and 1, commits it and updates that view's
     * background; the small indicator icons change only in refreshFilterIcons.
     */
    public void clickBebe(View v){
    	if(preferences.getInt("taxi.carac.bebe", 0)==0){
    	preferencesEditor.putInt("taxi.carac.bebe", 1);
    	bebeLayout.setBackground(getResources().getDrawable(R.drawable.filter_enable));
    	}else{
    		preferencesEditor.putInt("taxi.carac.bebe", 0);
    		bebeLayout.setBackground(getResources().getDrawable(R.drawable.filter_disabled));
    	}
    	preferencesEditor.commit();

    }
    public void clickMascotas(View v){
    	if(preferences.getInt("taxi.carac.mascotas", 0)==0){
    		preferencesEditor.putInt("taxi.carac.mascotas", 1);
        	petsLayout.setBackground(getResources().getDrawable(R.drawable.filter_enable));
        	}else{
        		preferencesEditor.putInt("taxi.carac.mascotas", 0);
        		petsLayout.setBackground(getResources().getDrawable(R.drawable.filter_disabled));
        	}
    	preferencesEditor.commit();

    }
    public void clickAdaptado(View v){
    	if(preferences.getInt("taxi.carac.adaptado", 0)==0){
    		preferencesEditor.putInt("taxi.carac.adaptado", 1);
	    	accessibilityLayout.setBackground(getResources().getDrawable(R.drawable.filter_enable));
    	}else{
    		preferencesEditor.putInt("taxi.carac.adaptado", 0);
    		accessibilityLayout.setBackground(getResources().getDrawable(R.drawable.filter_disabled));
    	}
    	preferencesEditor.commit();
    }
    
    /**
     * For each feature, a non-zero stored flag shows both of its indicator icons and the enabled
     * background; zero hides both icons and shows the disabled background.
     */
    public void refreshFilterIcons()
    {
        ImageView bebeIcon1=(ImageView) findViewById(R.id.i_bebe);
        ImageView bebeIcon2=(ImageView) findViewById(R.id.i2_bebe);
    	
    	if(preferences.getInt("taxi.carac.bebe", 0)!=0){
    		bebeIcon1.setVisibility(View.VISIBLE);
    		bebeIcon2.setVisibility(View.VISIBLE);
    		bebeLayout.setBackground(getResources().getDrawable(R.drawable.filter_enable));
    	}else{
    		bebeIcon1.setVisibility(View.GONE);
    		bebeIcon2.setVisibility(View.GONE);
    		bebeLayout.setBackground(getResources().getDrawable(R.drawable.filter_disabled));
    	}
    	
        ImageView petsIcon1=(ImageView) findViewById(R.id.i_mascotas);
        ImageView petsIcon2=(ImageView) findViewById(R.id.i2_mascotas);
    	if(preferences.getInt("taxi.carac.mascotas", 0)!=0){
    		petsIcon1.setVisibility(View.VISIBLE);
    		petsIcon2.setVisibility(View.VISIBLE);
        	petsLayout.setBackground(getResources().getDrawable(R.drawable.filter_enable));
        	
        	}else{
        		petsIcon1.setVisibility(View.GONE);
        		petsIcon2.setVisibility(View.GONE);
        		petsLayout.setBackground(getResources().getDrawable(R.drawable.filter_disabled));
        	}
        

        ImageView accessIcon1=(ImageView) findViewById(R.id.i_accesibilidad);
        ImageView accessIcon2=(ImageView) findViewById(R.id.i2_accesibilidad);
    	if(preferences.getInt("taxi.carac.adaptado", 0)!=0){
    		accessIcon1.setVisibility(View.VISIBLE);
    		accessIcon2.setVisibility(View.VISIBLE);
	    	accessibilityLayout.setBackground(getResources().getDrawable(R.drawable.filter_enable));
        }else{
        	accessIcon1.setVisibility(View.GONE);
        	accessIcon2.setVisibility(View.GONE);
    		accessibilityLayout.setBackground(getResources().getDrawable(R.drawable.filter_disabled));
    	}
    }
    
    /**
     * Opens the confirm dialog (id 20) with the taxi, the card rows and this activity as the
     * adapter; its result arrives as bus event 20. Hashtable rejects null values, so the card list
     * and the avatar and driver values must already be loaded.
     */
    public void showTaxiConfirmDialog(TaxiModel taxiModel)
    {
        Hashtable<String, Object> taxi = new Hashtable<String, Object>();
        taxi.put("taxi.id", String.valueOf(taxiModel.getIdtaxi()));
        taxi.put("taxi.avatar", taxiModel.getImgPerfil());
        taxi.put("taxi.nombre", taxiModel.getConductor());
        taxi.put("taxi.tarjetas", cardItems);
        taxi.put("taxi.adapter", this);

        serviceDialog = PellavoDialogFragment.newInstance(PellavoDialogFragment.DialogType.CUSTOM, getString(R.string.accept), getString(R.string.cancel), null, 20, taxi);
        serviceDialog.show(getSupportFragmentManager(), "");
    }
}
