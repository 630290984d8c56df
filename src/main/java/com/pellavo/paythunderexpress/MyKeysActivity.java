/*
 * Shows the signed-in user's list of keys and hosts the app's navigation drawer, whose entries
 * come partly from a server-supplied menu list. onCreate reads session values from the private
 * "preferences" file and marks the window secure. It then either requests menus with a signed
 * "menus.get" call or builds the drawer from the menus ApplicationManager already holds. onResume
 * takes keys from ApplicationManager's cache, or asks the server for them with a signed "lk" call;
 * offline, it reads them from Realm through DBKeysUS. Drawer choices set currentPosition and
 * pendingNavigation, and handleDrawerItem acts on them once the drawer has closed, while menu
 * entries that carry a URL open PellaVoWebViewActivity directly.
 */
package com.pellavo.paythunderexpress;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.paythunderexpress.BBDD.DBKeysUS;
import com.pellavo.paythunderexpress.adapter.KeysListAdapter;
import com.pellavo.paythunderexpress.adapter.SubmenuAdapter;
import com.pellavo.paythunderexpress.design.CustomTypefaceSpan;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.exceptions.AppException;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.KeysModel;
import com.pellavo.paythunderexpress.model.responses.KeysListResponse;
import com.pellavo.paythunderexpress.model.responses.MenusListResponse;
import com.pellavo.paythunderexpress.model.responses.StartChatWebResponse;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;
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

/**
 * Relies on BaseActivity2 to provide setSupportActionBar, which setupToolbar calls; all network
 * callbacks below update this activity's views and fields.
 */
public class MyKeysActivity extends BaseActivity2 {
	/**
	 * Holds the activity itself from onCreate onward; it serves as the Context for intents, Glide,
	 * Snackbar strings and the request helpers.
	 */
	private Context context = null;

	/**
	 * Opened in onCreate and closed in onDestroy; the offline branch of loadKeys reads from it,
	 * and parseKeys rewrites the stored keys in it.
	 */
	private Realm realm;

	/**
	 * Two-letter language of the default locale, captured once at creation; comparing it
	 * case-insensitively with "ES" picks the Spanish or the English menu title and details.
	 */
	private String language;

	/**
	 * Set only by fetchMenus; dismissLoading and hideLoading close it when it is showing.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Every session value below is read once in onCreate, and a missing entry becomes "".
	 */
	private SharedPreferences preferences = null;
	private String terminalId = null;
	private String registrationId = null;
	private String phone = null;
	private String phoneCountryCode = null;
	private String email = null;
	/**
	 * Passed to CryptoUtils.decodeKey in parseKeys; the menus callback instead reads the same "sk"
	 * entry straight from preferences.
	 */
	private String secretKey = null;
	private ApplicationManager appManager = null;
	private String imageUrl = null;
	private RelativeLayout rootLayout;

	/**
	 * Working list of keys: onResume fills it with a shallow clone of the cached list, the offline
	 * branch of loadKeys rebuilds it from Realm, and requestKeysList replaces it with the result
	 * of parseKeys.
	 */
	private ArrayList<KeysModel> keys;

	private ListView keysListView;
	private KeysListAdapter keysAdapter;
	private SharedPreferences.Editor prefsEditor; 

	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private ActionBarDrawerToggle drawerToggle;
	private String homeTitle;
	private ImageView headerImage;
	private ProgressBar loadingBar;
	private TextView headerUsername;
	private TextView headerEmail;
	/**
	 * Drawer position of this screen's own entry; selecting it never sets pendingNavigation, so
	 * closing the drawer afterwards does nothing.
	 */
	private final int homePosition = 12;
	private int currentPosition = homePosition;
	/**
	 * Set when a position other than homePosition is chosen; handleDrawerItem clears it before
	 * acting, so a later drawer close does not launch the same screen again.
	 */
	private boolean pendingNavigation = false;

	/**
	 * Shown by requestKeys and closed through dismissDialogSafely in every branch of the keys
	 * callback.
	 */
	private ProgressDialog keysDialog = null;

	/**
	 * Picasso keeps only a weak reference to a Target, so the icon targets are held here to keep
	 * them alive until their bitmaps arrive.
	 */
	private final Set<Target> pendingTargets = new HashSet<>();
	
	/**
	 * Built by populateMenu from listDataHeader and listDataChild; both click listeners read the
	 * clicked AdminURL back from it.
	 */
	SubmenuAdapter myAdapter;
	 
    List<AdminURL> listDataHeader;
 
    /**
     * Position of the last clicked group and child; -1 means none, and a childPosition of -1 marks
     * a click on a header; both are forwarded to the web view.
     */
    private int groupPosition = -1;
    private int childPosition = -1;
	
    /**
     * Maps each top-level AdminURL, as the key, to its getSubmenus() list; it is rebuilt from
     * scratch by buildExpandableData.
     */
    HashMap<AdminURL, List<AdminURL>> listDataChild;
    
    /**
     * Handed to SubmenuAdapter unchanged.
     */
    private int padding = 8;
    
    ExpandableListView expListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Window window = this.getWindow();
	// Set before the layout is inflated so that no frame of the window shows up in screenshots or
	// on non-secure displays.
	window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		
		this.context = this;
		
		// Each getDefaultInstance call needs a matching close, which onDestroy provides.
		realm = Realm.getDefaultInstance();
		
		language = Locale.getDefault().getLanguage();

		setContentView(R.layout.activity_keys);
		
		//Set Activity orientation
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// These values identify the user and terminal in every signed request this screen sends.
		this.preferences = this.getSharedPreferences("preferences", MODE_PRIVATE);
		this.terminalId = this.preferences.getString("terminal_id", "");
		this.registrationId = this.preferences.getString("registration_id", "");
		this.phone = this.preferences.getString("telefono", "");
		this.phoneCountryCode = this.preferences.getString("telefono.cc", "");
		this.email = this.preferences.getString("email", "");
		this.secretKey = this.preferences.getString("sk", "");
		this.imageUrl = this.preferences.getString("img", "");

		// The application object holds the state shared with other screens: the cached keys, the
		// admin menu URLs, the menu sync date and the session manager.
		this.appManager = (ApplicationManager) getApplicationContext();
		
		rootLayout = (RelativeLayout) findViewById(R.id.content);
		
		keys = new ArrayList<KeysModel>();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setupToolbar();

		currentPosition = homePosition;
		pendingNavigation = false;

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		
		// Validar si es necesario actualizar los menús dinámicos
		if (navigationView != null) {
			// With the fetch branch, the drawer items, navigation listener and toggle are
			// installed only once the menus response or failure arrives; with the cached branch
			// they are installed right away.
			if (isMenuRefreshNeeded(false) || appManager.isUpdateRequired()) {
				AppUtils.logMessage("######", "-SI- es necesario actualizar los menús...");
				fetchMenus();
			} else {
				AppUtils.logMessage("######", "-NO- es necesario actualizar los menús...");
				populateMenu();
				setNavigationListener(navigationView);
				setupDrawerToggle();
			}
		}

		homeTitle = getResources().getString(R.string.home_item);
		// On a fresh start only the title is set; because the position equals homePosition, no
		// navigation is queued.
		if (savedInstanceState == null) {
			navigateToItem(currentPosition, homeTitle);
		}
		
		// The header is inflated after the menu setup, and updateHeader needs all three of its
		// views to be found first.
		View header = navigationView.inflateHeaderView(R.layout.nav_header);

		headerEmail = (TextView) header.findViewById(R.id.header_email);
		headerUsername = (TextView) header.findViewById(R.id.header_username);
		headerImage = (ImageView) header.findViewById(R.id.circle_image);
		updateHeader();
		
		loadingBar = (ProgressBar) findViewById(R.id.loading);
		
		// Sends one screen-view hit to the app tracker, named after the activity title.
		Tracker tracker = ((ApplicationManager)getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        tracker.setScreenName(this.getTitle().toString());
        tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Three cases: no cached list leads to a request; an empty cached list with a stored count
		// other than 0 (including -1 when none was ever stored) also leads to a request; otherwise
		// the cache is shown. For example, a stored count of 0 with an empty cache shows the
		// no-keys message without contacting the server.
		if (appManager.getKeys() == null) {
			loadKeys();
		} else {
			// ArrayList.clone makes a shallow copy, so later reassignment of keys leaves the
			// cached list untouched.
			this.keys = (ArrayList<KeysModel>) appManager.getKeys().clone();
			if (keys.size() == 0 && this.preferences.getInt("num_keys_received", -1) != 0) {
				loadKeys();
			} else {
				displayKeys();
			}
		}
		
		// handleDrawerItem shows this bar before starting another screen, so it is hidden again
		// when the user comes back.
		loadingBar.setVisibility(View.GONE);
		selectHomeItem(navigationView);
	}

	@Override
	public void onBackPressed() {
		// Back never returns to the previous screen; it always opens the offers search.
		goBackToSearch();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		realm.close();
	}
	
	/**
	 * Starts SearchOffersActivity and then finishes this screen, so this screen does not stay
	 * behind it on the back stack.
	 */
	private void goBackToSearch() {
		Intent intent = new Intent(context, SearchOffersActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		finish();
	}
	
	/******************   NUEVO MENU **********************/

	private void setupToolbar() {
		// The toolbar carries the drawer icon; setupDrawerToggle later ties this toolbar to the
		// drawer.
		toolbar.setTitle(R.string.title_activity_gestion_llaves);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setNavigationIcon(R.drawable.ic_menu);
		setSupportActionBar(toolbar);
	}

	/**
	 * Fills the drawer header from the email and phone read in onCreate only while a session is
	 * active; a logged-out user gets empty texts and the layout's own image.
	 */
	private void updateHeader() {
		if (appManager.getSessionManager().isLoggedIn()) {
			headerEmail.setText(this.email);
			headerUsername.setText(this.phone);

			if (imageUrl != null && !imageUrl.isEmpty()) {
				// Glide decodes the picture as a center-cropped bitmap and falls back to the
				// header drawable both while loading and on error; an empty URL leaves the image
				// untouched.
				Glide.with(context)
				 .load(imageUrl)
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
	 * Finds the position of the chosen item by matching its title against every item of the menu;
	 * when titles repeat, the last match wins, and no match leaves -1 so nothing happens.
	 */
	private void setNavigationListener(NavigationView navigationView) {
		navigationView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						menuItem.setChecked(true);
						String title = menuItem.getTitle().toString();

						int itemPosition = -1;
						for (int i = 0; i < navigationView.getMenu().size(); i++) {
							MenuItem item = navigationView.getMenu().getItem(i);
							if (item.getTitle().equals(title)) {
								itemPosition = i;
							}
						}

						if (itemPosition > -1) {
							navigateToItem(itemPosition, title);
						}

						// Returning true keeps the chosen item shown as selected.
						return true;
					}
				});
	}

	/**
	 * Navigation runs only after the drawer has fully closed: onDrawerClosed calls
	 * handleDrawerItem, which does nothing unless pendingNavigation is set.
	 */
	private void setupDrawerToggle() {
		drawerToggle =
				new ActionBarDrawerToggle(this, drawerLayout, toolbar,
						R.string.drawer_open, R.string.drawer_close) {
					@Override
					public void onDrawerClosed(View drawerView) {
						super.onDrawerClosed(drawerView);
						handleDrawerItem();
					}

					@Override
					public void onDrawerOpened(View drawerView) {
						super.onDrawerOpened(drawerView);
					}
				};
		// setDrawerListener replaces any earlier listener, so rebuilding the toggle after a menu
		// refresh leaves a single toggle attached.
		drawerLayout.setDrawerListener(drawerToggle);
	}

	private void selectHomeItem(NavigationView navigationView) {
		// Guards the index: with 12 or fewer items, getItem(12) would be out of range, so the
		// check is skipped.
		if (navigationView.getMenu().size() > homePosition)
			navigationView.getMenu().getItem(homePosition).setChecked(true);
	}

	/**
	 * Only records the choice and closes the drawer; the close callback installed by
	 * setupDrawerToggle is what triggers handleDrawerItem.
	 */
	private void navigateToItem(int newItemPosition, String title) {
		drawerLayout.closeDrawers();
		setTitle(title);
		this.currentPosition = newItemPosition;
		if (this.currentPosition != homePosition) {
			pendingNavigation = true;
		}
	}
	
	/**
	   * Determina si es necesario actualizar los menús partiendo de la base 
	   * de que si se ejecuta la sincronización o no
	   * 
	   * @param   mandatory Indica si es necesario hacerlo independientemente de lo calculado
	   * @return  true si hay que actualizar los menús
	   */
	  private boolean isMenuRefreshNeeded(boolean mandatory) {
		// The last sync counts as stale at 30 minutes or more. For example, a sync 29 minutes ago
		// returns false, one 30 minutes ago returns true, and no sync date at all returns true.
		return mandatory
				|| appManager.getSyncDate() == null
				|| Long.valueOf(30).longValue() <= DateUtils.minutesSince(appManager.getSyncDate());
	  }
	  
	  /**
	   * Parsea el texto JSON que puede contener los menús
	   *
	   * @param response Texto JSON de respuesta del servidor
	   */
	  private void parseMenus(String response) {
		  // Turns each element of the JSON array into an AdminURL, with every missing field
		  // becoming "". After a successful parse it stamps the sync date and rebuilds the drawer.
		  // A null argument only loads an empty list, and the callers rebuild the drawer
		  // themselves; a JSON error loads an empty list and rebuilds the drawer here.
		  try {
			  if (response != null) {
				  JSONArray jsonResponse = new JSONArray(response);
				  if (jsonResponse != null) {
					  ArrayList<AdminURL> items = new ArrayList<>();
					  for (int i = 0, length = jsonResponse.length(); i < length; i++) {
						  JSONObject item = jsonResponse.getJSONObject(i);
	  
						  // "menu" and "detail" hold the Spanish texts and the "_en" fields hold
						  // the English ones, matching how populateMenu and handleMenuClick choose
						  // by language.
						  String menuSp = "";
						  if (item.has("menu")) {
							  menuSp = item.getString("menu");
						  }
	  
						  String menuEn = "";
						  if (item.has("menu_en")) {
							  menuEn = item.getString("menu_en");
						  }

						 String detailSp = "";
						  if (item.has("detail")) {
							  detailSp = item.getString("detail");
						  }

						 String detailEn = "";
						  if (item.has("detail_en")) {
							  detailEn = item.getString("detail_en");
						  }
	  
						  String url = "";
						  if (item.has("url")) {
							  url = item.getString("url");
						  }
	  
						  String img = "";
						  if (item.has("img")) {
							  img = item.getString("img");
						  }
	  
						  items.add(new AdminURL(menuSp, menuEn, detailSp, detailEn, url, img));
					  }
					  
					  // populateMenu reads the list back through getAdminUrls; stamping the date
					  // means the next isMenuRefreshNeeded check counts 30 minutes from now.
					  appManager.loadAdminUrls(items, context);
					  appManager.setSyncDate(new Date());
					  
					  // Actualizar el menú
					  populateMenu();
					  setNavigationListener(navigationView);
					  setupDrawerToggle();
				  }
			  } else {
				  // No hay menús que poblar
				  appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
			  }
		  } catch (JSONException ex) {
			  Log.e("Exception", " " + ex.getMessage());
			  appManager.loadAdminUrls(new ArrayList<AdminURL>(), context);
			  populateMenu();
			  setNavigationListener(navigationView);
			  setupDrawerToggle();
		  }
	  }
	  
	  /**
	   * Muestra de manera dinámica los ítems en el menú a partir
	   * de la información que tiene la clase ApplicationManager
	   */
	  private void populateMenu() {
		  // Does nothing when no menus are held, and in that case no click listeners or fonts are
		  // set either.
		  ArrayList<AdminURL> urls = appManager.getAdminUrls();
		  if (urls != null) {
			  
			// Obtener el menu desde la vista
		            Menu menu = navigationView.getMenu();
		            
			  for (int i = 0; i < urls.size(); i++) {
				  String title = urls.get(i).getMenu();
				  String img = urls.get(i).getImg();
	  
				  // Each admin URL becomes an item in group R.id.menuHome, with its list index
				  // used both as item id and as order; the English title is used unless the
				  // language is "es".
				  MenuItem item = menu.add(
						  R.id.menuHome,
						  i,
						  i,
						  !language.equalsIgnoreCase("ES") ? urls.get(i).getMenu_en() : title);
	  
				  // El ícono genérico sólo se obtiene a partir de Lollipop
				  Drawable drawable = null;
				  // Context.getDrawable(int) exists from API 21, so below that the generic icon
				  // stays null.
				  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					  drawable = getDrawable(R.drawable.ic_settings);
				  }
	  
				  // Sólo setear el ícono correspondiente del
				  // servidor si se recibe alguno
				  if (img != null && !img.isEmpty()) {
					  // Picasso loads the server icon asynchronously, and the icon appears when
					  // the bitmap arrives; since onBitmapFailed is empty, a failed download
					  // leaves the item without any icon.
					  loadMenuIcon(item, img);
				  }
	  
				  // Si no hay forma de cargar el ícono desde
				  // el servidor, se usa uno genérico
				  if (img == null || img.isEmpty()) {
					  item.setIcon(drawable);
				  }
				  
			  }

			// Get ListView object from xml
			  expListView = (ExpandableListView) findViewById(R.id.navigationmenu);
			  
			  // The expandable list is fed from freshly built header and child collections each
			  // time the menu is populated.
			  buildExpandableData();
			  
			  // The adapter receives the childPosition recorded at build time, which is -1 until
			  // some entry has been clicked.
			  myAdapter = new SubmenuAdapter(this, listDataHeader, listDataChild, expListView, padding, childPosition);
		        expListView.setAdapter(myAdapter);
		        
		        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
		
		            @Override
		            public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPos, long id) {
		            	AppUtils.logMessage("####", "submenu item clicked. i: " + groupPos + ", i1: " + childPos + ", l: " + id);
		            	// Items come back from the adapter as Object and are cast to AdminURL
		            	// before being handled.
		            	AdminURL childUrl = (AdminURL) myAdapter.getChild(groupPos, childPos);
		            	AppUtils.logMessage("#### URL-SUB-MENU", childUrl.getUrl());
		            	
		            	handleMenuClick(childUrl, groupPos, childPos);
		                
		                // Returning false lets ExpandableListView keep its default handling of the
		                // click.
		                return false;
		            }
		        });
		        
		        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
		
		            @Override
		            public boolean onGroupClick(ExpandableListView parent, final View v, int groupPosition, final long id) {
		                AppUtils.logMessage("####", "heading clicked. " + groupPosition + ", l: " + id);
		                AdminURL parentUrl = (AdminURL) myAdapter.getGroup(groupPosition);
		                AppUtils.logMessage("#### URL-MENU", parentUrl.getUrl());
		                
				        handleMenuClick(parentUrl, groupPosition, -1);
		                
		                // Returning false lets the group still expand or collapse after
		                // handleMenuClick has run.
		                return false;
		            }
		        });
		        
		     // Apply the specific font to the menu
		            applyFontsToMenu(navigationView);
		  }
		}
	  
	  // Determinar en qué ventana abrir el menu que se haya seleccionado

		private void handleMenuClick(AdminURL url, int groupPos, int childPos) {
			
			// The positions are recorded before any decision, so both web view branches forward
			// the latest click.
			groupPosition = groupPos;
			childPosition = childPos;
			if (childPos == -1) {
				
				// A header that has children only expands or collapses; navigation happens from
				// its children.
				if (myAdapter.getChildrenCount(groupPos) > 0) {
					return;
				}
			
				// Ir a vista web
				if (url.getUrl() != null && !url.getUrl().isEmpty()) {
					// A non-empty URL opens the in-app web view with the title and details in the
					// current language, the group index as "position", both click positions, and
					// all_in_webview set to true.
					Intent intent = new Intent(context,
							PellaVoWebViewActivity.class);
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
					bundle.putInt("position", groupPos);
					AppUtils.logMessage("+++ GROUP_POSITION", " " + groupPosition);
	    			AppUtils.logMessage("+++ CHILD_POSITION", " " + childPosition);
	    			bundle.putInt("group.position", groupPosition);
	    			bundle.putInt("child.position", childPosition);
	    			bundle.putBoolean("all_in_webview", true);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} else {
					// Without a URL, the entry's getGo_to value is used as a drawer position and
					// handled at once, without waiting for the drawer to close. For example, a
					// go_to of 5 takes the coupons path, while a go_to of 12 leaves
					// pendingNavigation false and nothing happens.
					currentPosition = url.getGo_to();
					if (currentPosition != homePosition) {
						pendingNavigation = true;
	
					}
					AppUtils.logMessage("###MENU CLICK IR A: ", ""
							+ currentPosition);
	
					// If currentPosition equals homePosition, pendingNavigation was not set here,
					// and handleDrawerItem returns without doing anything.
					handleDrawerItem();
				}
			} else {
		// Ir a vista web
				if (url.getUrl() != null && !url.getUrl().isEmpty()) {
					
					// Children are handled only when they carry a URL; a child without one does
					// nothing.
					Intent intent = new Intent(context,
							PellaVoWebViewActivity.class);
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
					// Unlike the header branch, this branch sends currentPosition as "position"
					// instead of the group index.
					bundle.putInt("position", currentPosition);
	    			AppUtils.logMessage("+++ GROUP_POSITION", " " + groupPosition);
	    			AppUtils.logMessage("+++ CHILD_POSITION", " " + childPosition);
	    			bundle.putInt("group.position", groupPosition);
	    			bundle.putInt("child.position", childPosition);
	    			bundle.putBoolean("all_in_webview", true);
					intent.putExtras(bundle);
					context.startActivity(intent);
				
				}
		
			}
		}
	  
	  private void buildExpandableData() {
	        // Both collections are replaced rather than cleared, so the adapter built afterwards
	        // sees only the current headings, in their original order.
	        listDataHeader = new ArrayList<AdminURL>();
	        listDataChild = new HashMap<AdminURL, List<AdminURL>>();
	 
	        // Adding child data
	        List<AdminURL> headings = appManager.getAdminUrls();
	        
	        // populateMenu calls this only after checking that getAdminUrls is not null.
	        for (AdminURL heading: headings) {
	        	listDataHeader.add(heading);
	        	listDataChild.put(heading, heading.getSubmenus());
	        }
	    }

	  private void handleDrawerItem() {
			// The flag is cleared first, so this runs once for each choice even when several close
			// events follow.
			if (pendingNavigation) {
				pendingNavigation = false;
				Intent intent;
				// Positions 0 to 11 and 13 map to fixed screens; any other position falls through
				// to the default branch and opens an admin URL.
				switch (currentPosition) {
				case 0:
					goBackToSearch();
					break;
				case 1:
					intent = new Intent(context, FriendsActivity.class);
					context.startActivity(intent);
					break;
				case 2:
							// Payment needs both a network connection and an active session; the
							// loading bar is shown only when the next screen actually starts.
							if (AppUtils.isNetworkAvailable(context)) {
								if (appManager.getSessionManager().isLoggedIn()) {
									loadingBar.setVisibility(View.VISIBLE);
									intent = new Intent(context,
											PagarActivityNEW.class);
									context.startActivity(intent);
		
								} else {
									Snackbar.make(rootLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
								}
		
							} else {
								Snackbar.make(rootLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
							}
					break;
				case 3:
					// Position 3 only returns the selection to the home position and starts
					// nothing.
					currentPosition = homePosition;
					break;
				case 4:
					loadingBar.setVisibility(View.VISIBLE);
					intent = new Intent(context, ListProductPTActivityNEW.class);
					context.startActivity(intent);
					break;
				case 5:
						// The break inside the if leaves the whole switch, so the session check
						// never runs while offline.
						if (!AppUtils.isNetworkAvailable(context)) {
		
							Snackbar.make(rootLayout, this.context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
							break;
						}
		
						if (appManager.getSessionManager().isLoggedIn()) {
							loadingBar.setVisibility(View.VISIBLE);
							intent = new Intent(context, MisCuponesActivity.class);
							context.startActivity(intent);
						} else {
							Snackbar.make(rootLayout, this.context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
						}
					break;
				case 6:
							if (!AppUtils.isNetworkAvailable(context)) {
		
								Snackbar.make(rootLayout, this.context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
								break;
							}
		
							if (appManager.getSessionManager().isLoggedIn()) {
								loadingBar.setVisibility(View.VISIBLE);
								intent = new Intent(context, MyOperationsActivity.class);
								context.startActivity(intent);
							} else {
								Snackbar.make(rootLayout, this.context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
							}
					break;
				case 7:
					if (!AppUtils.isNetworkAvailable(context)) {
						Snackbar.make(rootLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
						break;
					}
					loadingBar.setVisibility(View.VISIBLE);
					// openChat checks the network and session again and hides the loading bar on
					// every path where no request is sent.
					openChat();
					break;
				case 8:
					if (!AppUtils.isNetworkAvailable(context)) {
						Snackbar.make(rootLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
						break;
					}
					loadingBar.setVisibility(View.VISIBLE);
							intent = new Intent(context, VerComerciosActivityNEW.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
					break;
				case 9:
					if (!AppUtils.isNetworkAvailable(context)) {
						Snackbar.make(rootLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
						break;
					}
							if (appManager.getSessionManager().isLoggedIn()) {
								loadingBar.setVisibility(View.VISIBLE);
		
								intent = new Intent(context, IWantActivity.class);
								context.startActivity(intent);
		
							} else {
								Snackbar.make(rootLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
							}
					break;
				case 10:
					loadingBar.setVisibility(View.VISIBLE);
					// Calls startActivity on this activity, which is the same object that context
					// refers to.
					startActivity(new Intent(this.context, SettingsActivity.class));
					break;
				case 11:
					loadingBar.setVisibility(View.VISIBLE);
					intent = new Intent(context, FavoritoActivity.class);
					context.startActivity(intent);
				break;
				case 13:
					loadingBar.setVisibility(View.VISIBLE);
					// Opens another instance of this same screen on top of the current one.
					intent = new Intent(context, MyKeysActivity.class);
					context.startActivity(intent);
				break;
				
				default:
					// Maps the drawer position to an admin URL index by subtracting 7. For
					// example, position 14 opens getAdminUrls().get(7).
					int adminUrlPosition = this.currentPosition - 7;
		
					// Ir a vista web
					AdminURL custom_url = appManager.getAdminUrls().get(
							adminUrlPosition);
					intent = new Intent(context,
							PellaVoWebViewActivity.class);
					Bundle bundle = new Bundle();
					AppUtils.logMessage("###LANG", language);
					if (language.equalsIgnoreCase("ES")) {
						bundle.putString("title", custom_url.getMenu());
					} else {
						bundle.putString("title", custom_url.getMenu_en());
					}
					
					if (language.equalsIgnoreCase("ES")) {
						bundle.putString("details", custom_url.getDetail());
					} else {
						bundle.putString("details", custom_url.getDetail_en());
					}
					bundle.putString("url", custom_url.getUrl());
					// This branch forwards neither the click positions nor the all_in_webview flag
					// that handleMenuClick adds.
					bundle.putInt("position", currentPosition);
					intent.putExtras(bundle);
					context.startActivity(intent);
					
					break;
				}
			}
		}

		/**
		 * Applies the specific font to the menu
	     *
	     * @param   navigationView Navigation view
	     */
	    private void applyFontsToMenu(NavigationView navigationView) {
	        // Walks the top-level items and one level of submenus; deeper levels are left as they
	        // are.
	        Menu menu = navigationView.getMenu();
	        for (int i = 0; i < menu.size(); i++) {
	            MenuItem item = menu.getItem(i);
	
	            // Hacer algo con los submenus
	            SubMenu subMenu = item.getSubMenu();
	            // Submenu items get the font before their parent item, and both go through
	            // applyMenuFont.
	            if (subMenu != null && subMenu.size() > 0) {
	                for (int j = 0; j < subMenu.size(); j++) {
	                    MenuItem subMenuItem = subMenu.getItem(j);
	                    applyMenuFont(subMenuItem);
	                }
	            }
	
	            // Titulos de los elementos al menú
	            applyMenuFont(item);
	        }
	    }
	    
	    /**
	     * Applies the default font to menu items
	     *
	     * @param   item Menu item
	     */
	    private void applyMenuFont(MenuItem item) {
	        // The typeface is loaded from assets on each call, so every item creates its own
	        // Typeface instance.
	        Typeface typeface =
	                Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
	        SpannableString newTitle =
	                new SpannableString(item.getTitle());
	        // The span covers the whole title and is inclusive at both ends, so text inserted at
	        // either end also takes the font.
	        newTitle.setSpan(
	                new CustomTypefaceSpan("", typeface),
	                0,
	                newTitle.length(),
	                Spannable.SPAN_INCLUSIVE_INCLUSIVE
	        );
	        item.setTitle(newTitle);
	    }
	    
	    private void loadMenuIcon(final MenuItem menuItem, String imageUrl) {
	        // The bitmap is wrapped with this activity's resources so that it scales for the
	        // screen density before it is set as the item icon.
	        Target target = new Target() {
	            @Override
	            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
	                BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
	                menuItem.setIcon(icon);
	            }
	
	            @Override
	            public void onBitmapFailed(Drawable errorDrawable) { }
	
	            @Override
	            public void onPrepareLoad(Drawable placeHolderDrawable) { }
	        };
	
	        // Guardar una referencia al objetivo mientras se carga la imagen
	        pendingTargets.add(target);
	
	        // The target is stored in pendingTargets before the load starts, so it cannot be
	        // collected while Picasso is still fetching the image.
	        Picasso.with(this)
	         .load(imageUrl)
	         .into(target);
	    }
		
		/******************   FIN DEL MENU **********************/
		
		private void dismissLoading() {
			// Closes only the menus dialog; hideLoading also hides the loading bar.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
	/**
	 * Online, it delegates to requestKeys; offline, it shows a toast and rebuilds the list from
	 * the keys that the last successful parseKeys stored in Realm.
	 */
	public void loadKeys() {
		if (AppUtils.isNetworkAvailable(this)) {
			requestKeys();
		} else {
			AppUtils.showToast(this, getString(R.string.no_internet_to_get_keys_list));
			// The Realm results are copied into a plain ArrayList before being handed to the
			// adapter.
			RealmResults<KeysModel> registryKeys = DBKeysUS.getAllKeys(realm);

			keys = new ArrayList<KeysModel>();
			for (KeysModel item : registryKeys) {
				keys.add(item);
			}
			displayKeys();
		}
	}
	
	private boolean displayKeys() {
		// Returns false only when a cached list exists and is empty; with no cached list it
		// returns true even if the local list is empty.
		boolean keysFound = true;
		
		keysListView = (ListView) findViewById(R.id.list_llaves);
		
		// The adapter prefers ApplicationManager's cached list; the local keys list is used only
		// while no cache exists, as on the offline path.
		if (appManager.getKeys() == null) {
			keysAdapter = new KeysListAdapter(this, keys);

		} else {	
			keysAdapter = new KeysListAdapter(this, appManager.getKeys());
		}

		keysListView.setAdapter(keysAdapter);

		// An empty cached list shows the no-keys message instead of an empty screen with no
		// explanation.
		if (appManager.getKeys() != null && appManager.getKeys().size() == 0) {
			keysFound = false;
			
			Snackbar.make(rootLayout, context.getString(R.string.no_keys_found), Snackbar.LENGTH_LONG)
			.show();
		}

		return keysFound;
	}
	
	private void fetchMenus() {
		
		// The dialog opened here is closed in each branch of the requestMenus callbacks.
		progressDialog = ProgressDialog.show(context, null, getString(R.string.loading));

		// The request body carries "u", "t" and "d"; addDeviceInfo adds device fields and
		// buildSignedRequest wraps everything under the method name "menus.get".
		JSONObject body = new JSONObject();
		
		try {
			body.put("u", email);
			body.put("t", terminalId);
			
			// Fecha actual
			body.put("d", DateUtils.formatNow());
			
		
		} catch (Throwable ignore) {
			
		}
		
		// Device info is added even when filling the fields above failed, because that exception
		// is ignored.
		AppUtils.addDeviceInfo(body, context);
		
		// The signing uses the terminal id, so an empty terminal id from preferences goes into the
		// signature as it is.
		JSONObject request = AppUtils.buildSignedRequest("menus.get", body, terminalId, context);
		
		AppUtils.logMessage("#### INTERNO", " " + body.toString());
		AppUtils.logMessage("#### EXTERNO", " " + request.toString());
		
		requestMenus(request);
		
		// The request is asynchronous, so this logs the menus held before the response arrives.
		AppUtils.logMessage("#### MENUS RECIBIDOS", " " + appManager.getAdminUrls());

	}
	
	private void requestMenus(JSONObject body) {

		// Cliente http con un máximo de 20 segundos
		// para conectar y para leer la respuesta
		OkHttpClient httpClient = new OkHttpClient();
		// Connection and read each have their own 20-second limit; past either one, the failure
		// callback runs.
		httpClient.setReadTimeout(20, TimeUnit.SECONDS);
		httpClient.setConnectTimeout(20, TimeUnit.SECONDS);

		try {
			// The JSON is sent as raw UTF-8 bytes with an application/json type, so Retrofit sends
			// it without converting it.
			TypedByteArray jsonBytes = new TypedByteArray("application/json", body
				.toString().getBytes("UTF-8"));

			RestAdapter endpoint =
				new RestAdapter.Builder()
				 .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
				 .setErrorHandler(new RetrofitErrorHandler(context))
				 .setClient(new OkClient(httpClient))
				 .build();

			ApiEndpointInterface apiService = endpoint.create(ApiEndpointInterface.class);

			// Retrofit runs these callbacks on the main thread, which lets them touch views
			// directly; every outcome ends with the sync date stamped and the drawer built.
			apiService.createGetMenusRequest(jsonBytes, new Callback<MenusListResponse>() {
				public void success(MenusListResponse response, Response cliente) {
					handleResponse(response, cliente);
				}

				public void handleResponse(MenusListResponse response, Response cliente) {
					if (response != null) {
						// A getEc of 0 means the menus field holds data to decrypt; a decryption
						// that returns null is treated like an empty menu list.
						if (response.getEc() == 0) {
							String encryptedData = response.getMenus();
							// Decrypts with the "sk" preference read at this moment, not with the
							// secretKey field captured in onCreate.
							String plainData = CryptoUtils.decrypt(preferences.getString("sk", ""), encryptedData);
							
							dismissLoading();
							
							if (plainData != null) {
								AppUtils.logMessage("*** MENUS-DINAMICOS: ", plainData);
								parseMenus(plainData);
							} else {
								appManager.setSyncDate(new Date());
								parseMenus(null);
								
								// Actualizar el menú
								populateMenu();
								setNavigationListener(navigationView);
								setupDrawerToggle();
							}
							
						} else if (response.getEc() == 1) {
							// A getEc of 1 produces an empty menu without showing any message.
							dismissLoading();
							appManager.setSyncDate(new Date());
							parseMenus(null);
							
							// Actualizar el menú
							populateMenu();
							setNavigationListener(navigationView);
							setupDrawerToggle();
						} else {
							// Any other getEc shows the getEd text to the user and falls back to
							// an empty menu.
							dismissLoading();
							Toast.makeText(getApplicationContext(), response.getEd(), Toast.LENGTH_LONG).show();
							appManager.setSyncDate(new Date());
							parseMenus(null);
							
							// Actualizar el menú
							populateMenu();
							setNavigationListener(navigationView);
							setupDrawerToggle();
						}
					} else {
						// A null response also falls back to an empty menu and a stamped sync
						// date.
						dismissLoading();
						appManager.setSyncDate(new Date());
						parseMenus(null);
						
						// Actualizar el menú
						populateMenu();
						setNavigationListener(navigationView);
						setupDrawerToggle();
						
						try {
							Toast.makeText(getApplicationContext(), response.getEd(), Toast.LENGTH_LONG).show();
						} catch(NullPointerException e) {
							Log.e("Exception: ", "" + e.toString());
						}
					}
				}

				 // Any failure falls back to an empty menu.
				 public void failure(RetrofitError error) {
					 dismissLoading();

					 if (error.getKind().equals(RetrofitError.Kind.NETWORK)) 
					 {
                     	
					 }
					 
					 // Because the date is stamped even on failure, isMenuRefreshNeeded will not
					 // ask again for another 30 minutes.
					 appManager.setSyncDate(new Date());
					 parseMenus(null);

					 // Actualizar el menú
					 populateMenu();
					 setNavigationListener(navigationView);
					 setupDrawerToggle();
				 }
			 });
		} catch (UnsupportedEncodingException ex) {
			// getBytes("UTF-8") declares this exception, and it is handled like a failed request.
			Log.e("Exception", " " + ex.getMessage());

			dismissLoading();
			appManager.setSyncDate(new Date());
			parseMenus(null);

			// Actualizar el menú
			populateMenu();
			setNavigationListener(navigationView);
			setupDrawerToggle();
		}
	}
	
	private void openChat() {
		String now;

		// Each early exit hides the loading bar that handleDrawerItem showed before calling here.
		if (!AppUtils.isNetworkAvailable(context)) {
			hideLoading();

			AppUtils.showNoInternetToast(context);
		} else {
			// Chat needs an active session; without one, only a message is shown.
			if (!appManager.getSessionManager().isLoggedIn()) {
				hideLoading();

				Snackbar.make(rootLayout, context.getString(R.string.login_required_for_chat), Snackbar.LENGTH_LONG).show();
			} else {
				JSONObject jsonBody = new JSONObject();

				try {
					now = DateUtils.formatNow();

					jsonBody.put("u", email);
					jsonBody.put("d", now);
					jsonBody.put("t", terminalId);
				} catch (Throwable ignore) {
					// A failure while building the body shows a generic error and sends nothing.
					hideLoading();

					Snackbar.make(rootLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
					return;
				}

				AppUtils.addDeviceInfo(jsonBody, context);

				// Signed like the other requests, under the method name "viewChatWeb".
				JSONObject signedBody = AppUtils.buildSignedRequest("viewChatWeb", jsonBody, terminalId, context);

				startChatWeb(signedBody);
			}
		}
	}

	/**
	 * Sends the signed chat request to URL_CHAT_CONTROLLER and, when the response carries a URL,
	 * opens ChatWeb on it.
	 */
	void startChatWeb(JSONObject body) {
		// Cliente http con un máximo de 20 segundos
		// para conectar y para leer la respuesta
		OkHttpClient httpClient = new OkHttpClient();
		// Same 20-second connect and read limits as the other requests.
		httpClient.setReadTimeout(20, TimeUnit.SECONDS);
		httpClient.setConnectTimeout(20, TimeUnit.SECONDS);

		try {
			TypedByteArray jsonBytes =
					new TypedByteArray("application/json", body.toString().getBytes("UTF-8"));

			RestAdapter endpoint =
					new RestAdapter.Builder()
							.setEndpoint(Constantes.URL_CHAT_CONTROLLER)
							.setErrorHandler(new RetrofitErrorHandler(context))
							.setClient(new OkClient(httpClient))
							.build();

			ApiEndpointInterface apiService = endpoint.create(ApiEndpointInterface.class);

			apiService.createStartChatWebRequest(jsonBytes, new Callback<StartChatWebResponse>() {
				@Override
				public void success(StartChatWebResponse response, Response cliente) {
					handleResponse(response, cliente);
				};

				public void handleResponse(StartChatWebResponse response, Response cliente) {
					// The loading bar is hidden before the response is examined, whatever the
					// outcome.
					hideLoading();

					try {
						// Validar si el servicio se pudo consumir
						if (response.getEc() == 0) {
							// A getEc of 0 without a URL counts as an unexpected error; the
							// network is checked again before ChatWeb opens.
							if (response.getUrl() != null) {
								// Validar la conectividad
								if (AppUtils.isNetworkAvailable(context)) {
									// Mostrar la vista web del chat
									Intent i = new Intent(context, ChatWeb.class);
									Bundle b = new Bundle();
									b.putString("url", response.getUrl());
									i.putExtras(b);

									context.startActivity(i);
								} else {
									AppUtils.showNoInternetToast(context);
								}
							} else {
								Snackbar.make(rootLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
							}
						} else {
							// When getEc is not 0, the server's getEd text is shown, or a generic
							// message when there is none.
							if (response.getEd() == null) {
								Snackbar.make(rootLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
							} else {
								// Mostrar mensaje de error
								Snackbar.make(rootLayout, response.getEd(), Snackbar.LENGTH_LONG).show();
							}
						}
					} catch (NullPointerException e) {
						// Covers a null response: the generic message is shown when the response
						// or its getEd is null.
						if (response == null || response.getEd() == null) {
							Snackbar.make(rootLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
						}
					}

				}

				// Both failure kinds show Retrofit's error message.
				public void failure(RetrofitError error) {
					hideLoading();

					if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
						Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
		} catch (UnsupportedEncodingException ex) {
			Log.e("Exception", " " + ex.getMessage());

			hideLoading();

			Snackbar.make(rootLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
		}
	}

	private void hideLoading() {
		// Hides both the loading bar and the menus dialog, and ignores any error raised while
		// dismissing the dialog.
		loadingBar.setVisibility(View.GONE);
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Throwable ignore) {
			// Intencionadamente vacío
		}
	}
	
	void requestKeys() {
		// An indeterminate dialog that cannot be cancelled, so the user waits for the response.
		keysDialog = ProgressDialog.show(this, getString(R.string.keys),
				getString(R.string.loading_keys), true, false);

		JSONObject body = new JSONObject();
		
		try {
			// The keys body carries only "u" and "d"; the terminal id goes in through
			// buildSignedRequest, under the method name "lk".
			body.put("u", email);

			// Fecha actual
			body.put("d", DateUtils.formatNow());
		} catch (Throwable ignore) {
			
		}
		
		AppUtils.addDeviceInfo(body, context);

		// Signed with the terminal id in the same way as the menus and chat requests.
		JSONObject request = AppUtils.buildSignedRequest("lk", body, terminalId, context);

		AppUtils.logMessage("####### INTERNO: ", body.toString());
		AppUtils.logMessage("####### EXTERNO: ", request.toString());
		// Returns right after the request is queued; the keys arrive through the callback in
		// requestKeysList.
		requestKeysList(request);
	}
	
	void requestKeysList(JSONObject body) {

		// Cliente http con un máximo de 20 segundos
		// para conectar y para leer la respuesta
		OkHttpClient httpClient = new OkHttpClient();
		// Same 20-second connect and read limits, this time against URL_KEYS_CONTROLLER.
		httpClient.setReadTimeout(20, TimeUnit.SECONDS);
		httpClient.setConnectTimeout(20, TimeUnit.SECONDS);

		try {
			TypedByteArray jsonBytes =
				new TypedByteArray("application/json", body.toString().getBytes("UTF-8"));

			RestAdapter endpoint =
				new RestAdapter.Builder()
				 .setEndpoint(Constantes.URL_KEYS_CONTROLLER)
				 .setErrorHandler(new RetrofitErrorHandler(context))
				 .setClient(new OkClient(httpClient))
				 .build();

			ApiEndpointInterface apiService = endpoint.create(ApiEndpointInterface.class);

			// The callback updates the shared cache, the stored key count and the list on screen
			// together.
			apiService.createLoadKeysListRequest(jsonBytes, new Callback<KeysListResponse>() {
				public void success(KeysListResponse response, Response cliente) {
					handleResponse(response, cliente);
				};

				public void handleResponse(KeysListResponse response, Response cliente) {
					AppUtils.logMessage("####### RESPUESTA: ", response.toString());

					// The dialog is closed before the response is examined, so no branch leaves it
					// open.
					dismissDialogSafely(keysDialog);

					// Validar si el servicio se pudo consumir
					if(response.getR().equals("OK")) {
						if (response.getEc() == 0) {
							if (response.getLlaves() != null) {
								String encKeys = response.getLlaves();
								// parseKeys returns null when decoding, decryption or parsing
								// fails, and that null is what gets cached.
								keys = parseKeys(encKeys);
							} else {
								keys = new ArrayList<KeysModel>();
							}

							// Caching here lets the next onResume show the keys without another
							// request.
							appManager.setKeys(keys);

							if (keys != null) {
								prefsEditor = preferences.edit();
								// The stored count lets onResume tell a server answer of zero keys
								// from a missing one. For example, 0 stored here means an empty
								// cache later is shown as it is, with no new request.
								prefsEditor.putInt("num_keys_received", keys.size());
								prefsEditor.apply();
							}

							appManager.setEmail(response.getA());
							appManager.setLoading(false);

							// displayKeys builds a new adapter over the cache, and the adapter is
							// refreshed only when keys were found.
							if (displayKeys()) {
								refreshKeysAdapter();
							}
						}
					} else {
						// Mostrar mensaje de error
						showToast(response.getEd());
					}
				}
				
				// Closes the dialog and shows Retrofit's error message; the keys already on screen
				// stay as they were.
				public void failure(RetrofitError error) {
					 dismissDialogSafely(keysDialog);

					 if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {

						 showToast("Error: \n" + error.getMessage());
					 }

					 showToast("Error: \n" + error.getMessage());
				 }
			 });
		} catch (UnsupportedEncodingException ex) {
			Log.e("Exception", " " + ex.getMessage());

			dismissDialogSafely(keysDialog);
		}
	}
	
	
	public void dismissDialogSafely(ProgressDialog dialog) {
		 // Does nothing when the dialog is null or already closed.
		 if(dialog == null || !dialog.isShowing())
		     return;
		 
		 // The dialog's context is a wrapper, so the Activity is taken from its base context.
		 Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
		 
		 try {
			 if(context instanceof Activity) {
			      // Activity.isDestroyed exists from API 17, so older versions check only
			      // isFinishing before dismissing.
			      if(Build.VERSION.SDK_INT >= 17) {
			           if(!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
			                dialog.dismiss();
			           }       
			      } else if(!((Activity) context).isFinishing()) {
			          dialog.dismiss();
			      }
			 } else {
				 dialog.dismiss();  
			 }
		 } catch(IllegalArgumentException e) {
		      // Dismissing a dialog whose window is no longer attached throws
		      // IllegalArgumentException, which is logged here and otherwise ignored.
		      Log.e("Close progress dialog", "");
		 }
		}
	
	public void refreshKeysAdapter() {
		// Does nothing before displayKeys has created an adapter.
		if (keysAdapter != null) {
			keysAdapter.notifyDataSetChanged();
		}
	}
	
	private ArrayList<KeysModel> parseKeys(String encryptedKeys) {
		String decryptedKeys = null;

		try {
			// The stored secretKey is decoded first, and the result is used to decrypt the server
			// payload.
			String key = CryptoUtils.decodeKey(secretKey);

			decryptedKeys = CryptoUtils.decrypt(key, encryptedKeys);
			
			if (decryptedKeys != null) {
				// Stored keys are deleted only after decryption succeeds, and each parsed key is
				// stored as it is read; an exception after this point leaves Realm holding just
				// the keys stored so far.
				DBKeysUS.deleteKeys(realm);
				
				String nameKey, codeKey;
				KeysModel kModel;
				
				JSONArray keysArray = new JSONArray(decryptedKeys);
				if (keysArray != null) {
					ArrayList<KeysModel> tempArray = new ArrayList<KeysModel>();
					for (int i = 0, length = keysArray.length(); i < length; i++) {
						JSONObject keyItem = keysArray.getJSONObject(i);
						
						// A missing "nameKey" or "codeKey" becomes null in the model instead of
						// failing the whole list.
						nameKey = keyItem.has("nameKey") ? keyItem.getString("nameKey") : null;
						codeKey = keyItem.has("codeKey") ? keyItem.getString("codeKey") : null;
						
						kModel = new KeysModel(nameKey, codeKey);
						tempArray.add(kModel);
						DBKeysUS.storeKey(realm, kModel);
					}
					
					// Returns the keys in server order; the same keys are now in Realm for the
					// offline path in loadKeys.
					return tempArray;
				}
			}
		} catch(AppException ex) {
			Log.e("Exception", " " + ex.getMessage());
		} catch (JSONException ex) {
			Log.e("Exception", " " + ex.getMessage());
		} catch(Throwable t) {
			Log.e("Exception", " " + t.getMessage());
		}
		// Reached when decryption returns null or any exception is caught; callers receive null,
		// not an empty list.
		return null;
	}
	
}
