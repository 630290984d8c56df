/*
 * Shows the signed-in user's past operations in a paged RecyclerView and hosts the app's
 * navigation drawer, whose dynamic entries come from the server. onCreate reads stored credentials
 * from shared preferences, wires the list, swipe refresh and toolbar, then either fetches menus
 * (when the last sync is missing, at least 30 minutes old, or the application flags an update) or
 * builds the drawer from menus already held by the application object, and finally requests the
 * first page of operations. Operation pages and menus both come back as encrypted strings from
 * signed JSON requests sent through Retrofit; they are decrypted with the stored secret key and
 * parsed with Gson or org.json. A drawer choice only records selectedPosition and navigatePending,
 * and the navigation itself runs when the drawer finishes closing.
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
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.Gson;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.paythunderexpress.adapter.OperationAdapter;
import com.pellavo.paythunderexpress.adapter.SubmenuAdapter;
import com.pellavo.paythunderexpress.design.CustomTypefaceSpan;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.ValueChangeListener;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.responses.MenusListResponse;
import com.pellavo.paythunderexpress.model.responses.MyOperationListResponse;
import com.pellavo.paythunderexpress.model.responses.MyOperationModel;
import com.pellavo.paythunderexpress.model.responses.StartChatWebResponse;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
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
import java.util.Arrays;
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
 * Implements ValueChangeListener so that OperationAdapter, which receives this activity in
 * setupOperationsList, can report a tapped row's position back through onValueChanged.
 */
public class MyOperationsActivity extends BaseActivity2 implements ValueChangeListener {

	private Context context = null;
	private ApplicationManager app = null;
	private ProgressDialog progressDialog = null;
	private android.support.design.widget.NavigationView navigationView;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	private TextView usernameView;
	private TextView emailView;

	/**
	 * The "preferences" store. onCreate reads the credentials from it, requestMenus reads the
	 * decryption key from it again, and the cards section reads its onboarding flag from it.
	 */
	private SharedPreferences prefs3 = null;
	private Toolbar toolbar;

	private String homeTitle;
	
	private ProgressBar progressBar;
	
	/**
	 * Index of this screen in navigateToSection's switch. selectMenu never sets navigatePending
	 * for it, so choosing it only closes the drawer.
	 */
	private final int homePosition = 6;
	/**
	 * The last section chosen from the drawer or from a menu entry's go_to value.
	 * navigateToSection reads it after the drawer has closed.
	 */
	private int selectedPosition = homePosition;
	
	/**
	 * Keeps every Picasso Target created in loadMenuIcon for as long as the activity lives.
	 * Entries are added there and are never removed in this class.
	 */
	private final Set<Target> pendingTargets;
	private ImageView headerImage;
	
	private String email = null;
	private String terminalId = null;
	/**
	 * Key that CryptoUtils.decrypt uses to turn the encrypted "ops" string of each operations
	 * response into JSON.
	 */
	private String secretKey;
	private String phone = null;
	private String language;
	private String userImageUrl;
	
	/**
	 * Set by selectMenu and onMenuClicked when a section other than home is chosen.
	 * navigateToSection clears it before switching, so each close of the drawer acts on a
	 * selection at most once.
	 */
	private boolean navigatePending = false;
	/**
	 * Guards the scroll listener so that only one next-page request is in flight. Both callbacks
	 * of the two operation requests clear it.
	 */
	private boolean loadingMore = false;
	/**
	 * Last known connectivity state. onEvent uses it to reload only on a change from offline to
	 * online.
	 */
	private boolean online = false;
	
	private TextView emptyText;
	private RecyclerView.Adapter operationsAdapter;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Written by the scroll listener on every scroll and used there to decide whether the end of
	 * the list has been reached.
	 */
	int visibleItemCount, totalItemCount, firstVisibleItem;
	
	private RelativeLayout contentLayout;

	/**
	 * The list that OperationAdapter displays, shared by reference. Every page merge changes it in
	 * place and then calls notifyDataSetChanged on the adapter.
	 */
	private ArrayList<MyOperationModel> operations;
	private LinearLayoutManager layoutManager;
	
	// menus
	HashMap<AdminURL, List<AdminURL>> submenus; 
	/**
	 * Top-level drawer entries, rebuilt from the application's admin URLs by buildSubmenus. The
	 * submenus map above holds each entry's children and is keyed by these same objects.
	 */
	List<AdminURL> menuItems; 
	ExpandableListView menuListView; 
	/**
	 * Group and child indices of the last clicked menu entry, with -1 meaning none. childPosition
	 * is also passed to SubmenuAdapter whenever the drawer is rebuilt.
	 */
	private int groupPosition;
	private int childPosition;
	private String pendingDetail;
	
	/**
	 * Column count handed to SubmenuAdapter when the expandable menu is built.
	 */
	private int menuColumns = 4;
	
	SubmenuAdapter menuAdapter;

	/**
	 * Starts both menu positions at -1, meaning no menu entry has been clicked yet.
	 */
	public MyOperationsActivity() {
		this.pendingDetail = null;
		this.pendingTargets = new HashSet<Target>();
		this.userImageUrl = null;
		this.groupPosition = -1;
		this.childPosition = -1;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window's content out of screenshots and non-secure displays while
		// the operations list is shown.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_my_operations);

		context = this;
		
		language = Locale.getDefault().getLanguage();

		// Assumes the Application object is an ApplicationManager. It holds the menus, the menu
		// sync date, the session manager and the analytics tracker used throughout this class.
		app = (ApplicationManager) getApplicationContext();
		online = AppUtils.isNetworkAvailable(context);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		prefs3 = getSharedPreferences("preferences", 0);

		// A missing key yields "", so later requests are sent with empty fields rather than
		// failing here.
		email = prefs3.getString("email", "");
		terminalId = prefs3.getString("terminal_id", "");
		phone = prefs3.getString("telefono", "");
		secretKey = prefs3.getString("sk", "");
		this.userImageUrl = prefs3.getString("img", "");
		
		setContentView(R.layout.activity_my_operations);
		
		this.emptyText = (TextView) findViewById(R.id.txt_nodata);
		this.contentLayout = (RelativeLayout) findViewById(R.id.content);

		// The list has to exist before setupOperationsList, which hands this same instance to the
		// adapter.
		operations = new ArrayList<>();
		// The scroll listener installed here uses swipeRefresh, which setupSwipeRefresh assigns on
		// the next line, before any scroll event can be delivered.
		setupOperationsList();
		setupSwipeRefresh();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setupToolbar();
		
		selectedPosition = homePosition;
		this.navigatePending = false;
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (android.support.design.widget.NavigationView) findViewById(R.id.nav_view);
		// Setup drawer view
		if (navigationView != null)
		{
			// Menus are fetched again when they were never synced, when 30 or more minutes have
			// passed, or when the application reports that an update is required. In that case the
			// drawer, its listener and its toggle are built later in the requestMenus callbacks,
			// not here.
			if( this.shouldUpdateMenus(false) == true || app.isUpdateRequired() == true ) {
				AppUtils.logMessage("######", "-SI- es necesario actualizar los menús...");
				loadMenus();
			}
			else {
				AppUtils.logMessage("######", "-NO- es necesario actualizar los menús...");
				this.buildNavigationMenu();
				setupNavigationListener(navigationView);
				setupDrawerToggle();
			}
		}
		
		homeTitle = getResources().getString(R.string.home_item);
		// Only on a fresh start: it records the home position and title. Because this is home,
		// navigatePending stays false. On recreation the saved state is left untouched.
		if (savedInstanceState == null)
			selectMenu(selectedPosition, homeTitle);

		// Requires the layout to provide nav_view. The header is inflated here and is then filled
		// by updateHeader.
		View headerView = navigationView.inflateHeaderView(R.layout.nav_header);
		emailView = (TextView) headerView.findViewById(R.id.header_email);
		usernameView = (TextView) headerView.findViewById(R.id.header_username);
		headerImage = (ImageView) headerView.findViewById(R.id.circle_image);
		this.updateHeader();
		
		progressBar = (ProgressBar) findViewById(R.id.loading);
		
		// Requests the first page of operations behind a blocking progress dialog.
		this.refreshOperations();
		
		// Sends a screen-view hit to the app tracker, using the current title as the screen name.
		Tracker t = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
		t.setScreenName(getTitle().toString());
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Hides the progress bar that navigateToSection shows before starting another activity, so
		// it is not left visible when the user comes back.
		this.progressBar.setVisibility(View.GONE);
		
	}

	@Override
	public void onValueChanged(int position) {
		// position is the adapter's index into operations. The detail screen opens only while a
		// network connection is available; otherwise a no-internet message is shown.
		if(AppUtils.isNetworkAvailable(context))
			openOperationDetail(operations.get(position));
		else
			this.showToast(getString(R.string.no_internet));			
	}

	/**
	 * Public entry point for loading the first page. The results are appended to operations
	 * through addOperationsPage.
	 */
	public void refreshOperations() {
		
    	this.loadOperations();
		
	}
	
	/**
	 * Builds a body with the user's email and an empty from_ido, which is the same value
	 * getLastIdo returns when no operation is loaded. It then signs the body and sends it through
	 * requestOperations.
	 */
	private void loadOperations() {
		// Dismisses any previous dialog before showing a new one, so progressDialog always refers
		// to the dialog that is on screen.
		hideProgressDialog();
		this.progressDialog = ProgressDialog.show(context, null, getString(R.string.loading_operations));	
				
		JSONObject jo = new JSONObject();
		 
		 // A JSONException from put is swallowed, and the request is still sent with whatever keys
		 // were added.
		 try {	 
			 jo.put("u", email);
			 
			 DateUtils.formatNow();
			 jo.put("from_ido", "");
		 } catch (Throwable t) {
			 
		 }

	     // Device info is added to jo before jo is passed to buildSignedRequest, so that call
	     // receives the complete body.
	     AppUtils.addDeviceInfo(jo, context);	
	     
	     // "my.operations.done" names the server operation. The same name is used by
	     // loadMoreOperations, and both go to the same Retrofit method.
	     JSONObject jo2 = AppUtils.buildSignedRequest("my.operations.done", jo, terminalId, context);
	     
	     this.requestOperations(jo2);	
	}
	
	/**
	 * Builds a new OkHttp client with 20-second read and connect timeouts and a new Retrofit
	 * adapter for every call. It posts the JSON as UTF-8 bytes, and a successful "OK" response is
	 * appended through addOperationsPage.
	 */
	private void requestOperations(JSONObject request) {	

		OkHttpClient client = new OkHttpClient();
		client.setReadTimeout(20, TimeUnit.SECONDS);
		client.setConnectTimeout(20, TimeUnit.SECONDS);

		String json = request.toString();

		try {
			byte[] byteArr;
			// getBytes with a charset name declares UnsupportedEncodingException. UTF-8 is a
			// charset every Java platform must support.
			byteArr = json.getBytes("UTF-8");
			TypedByteArray typedByteArray = new TypedByteArray("application/json", byteArr);

			// RetrofitErrorHandler is attached to every request in this class, so failures reach
			// the callback after passing through it.
			RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_CLIENTE_CONTROLLER).setErrorHandler(new RetrofitErrorHandler(context)).setClient(new OkClient(client)).build();

			ApiEndpointInterface api = restAdapter.create(ApiEndpointInterface.class);
			
			api.createGetOperationsDoneRequest(typedByteArray, new retrofit.Callback<MyOperationListResponse>() {
				@Override
				public void failure(RetrofitError error) {
					// Clears the paging guard so that a later scroll can try again after a failed
					// request.
					loadingMore = false;
					hideProgressDialog();
					if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
						Toast.makeText(getApplicationContext(), "Hubo un error con la conexión: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
					}
					
					Toast.makeText(getApplicationContext(), "Hubo un error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
				}

				@Override
				public void success(MyOperationListResponse t, Response response) {
					handleResponse(t, response);
				}

				public void handleResponse(MyOperationListResponse response, Response response2) {

					loadingMore = false;
					hideProgressDialog();

					// The server marks success with R equal to "OK". Any other value shows the
					// server's ed text under the generic error label.
					if (response.getR().equals("OK")) {
						addOperationsPage(response);
						
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.error) + "\n" + response.getEd(), Toast.LENGTH_LONG).show();
					}
						
				}
			});
			
		} catch (UnsupportedEncodingException e) {
			Log.e("Exception", " " + e.getMessage());
			hideProgressDialog();
		}
	}
	
	/**
	 * Uses the same transport as requestOperations, but merges the page according to from. An
	 * empty from puts new operations at the top through prependOperations; a non-empty from
	 * appends them. Results are reported with Snackbars on contentLayout.
	 */
	private void requestOperationsFrom(JSONObject request, final String from) {	

		OkHttpClient client = new OkHttpClient();
		client.setReadTimeout(20, TimeUnit.SECONDS);
		client.setConnectTimeout(20, TimeUnit.SECONDS);

		String json = request.toString();

		try {
			byte[] byteArr;
			byteArr = json.getBytes("UTF-8");
			TypedByteArray typedByteArray = new TypedByteArray("application/json", byteArr);

			RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_CLIENTE_CONTROLLER).setErrorHandler(new RetrofitErrorHandler(context)).setClient(new OkClient(client)).build();

			ApiEndpointInterface api = restAdapter.create(ApiEndpointInterface.class);
			
			api.createGetOperationsDoneRequest(typedByteArray, new retrofit.Callback<MyOperationListResponse>() {
				@Override
				public void failure(RetrofitError error) {
					// Stops the refresh spinner that either the pull gesture or the scroll
					// listener started.
					swipeRefresh.setRefreshing(false);
					loadingMore = false;
					hideProgressDialog();
					if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
						Snackbar.make(contentLayout, context.getString(R.string.error) + "\n" + error.getMessage(), Snackbar.LENGTH_LONG).show();
					}
					
					Snackbar.make(contentLayout, context.getString(R.string.error) + "\n" + error.getMessage(), Snackbar.LENGTH_LONG).show();
				}

				@Override
				public void success(MyOperationListResponse t, Response response) {
					handleResponse(t, response);
				}

				public void handleResponse(MyOperationListResponse response, Response response2) {

					loadingMore = false;
					hideProgressDialog();

					if (response.getR().equals("OK")) {
						swipeRefresh.setRefreshing(false);
						
						String serialized = response.getOps();
						// If decryption returns null, nuevas stays null and the
						// no-more-transactions message is shown instead of a merge.
						String json = CryptoUtils.decrypt(secretKey, serialized);
						ArrayList<MyOperationModel> nuevas = null;
						
						if (json != null) {
							MyOperationModel[] array = new Gson().fromJson(json, MyOperationModel[].class);
							nuevas = new ArrayList<MyOperationModel>(Arrays.asList(array));
						}
						
						if (nuevas == null) {
							Snackbar.make(contentLayout, context.getString(R.string.no_more_transactions), Toast.LENGTH_SHORT).show();
						} else {
							// For example, a pull-to-refresh sends "" and the page goes through
							// prependOperations, while reaching the end of the list sends the last
							// ido, such as "1042", and the page is appended.
							if (from.equals("") ) {
								prependOperations(nuevas);
							} else {
								appendOperations(nuevas);
							}
						}
					} else {
						Snackbar.make(contentLayout, context.getString(R.string.error) + "\n" + response.getEd(), Snackbar.LENGTH_LONG).show();
					}
						
				}
			});
			
		} catch (UnsupportedEncodingException e) {
			Log.e("Exception", " " + e.getMessage());
			hideProgressDialog();
		}
	}
	
	/**
	 * from is either the ido of the last loaded operation (next page) or "" (refresh). The body
	 * has the same shape as the one built in loadOperations, and the callback merges the page
	 * according to from.
	 */
	private void loadMoreOperations(String from) {
		hideProgressDialog();
		this.progressDialog = ProgressDialog.show(context, null, getString(R.string.loading_operations));
			
		JSONObject jo = new JSONObject();
		 
		 try {	 
			 jo.put("u", email);
			 jo.put("from_ido", from);
		 } catch (Throwable t) {
			 
		 }

	     AppUtils.addDeviceInfo(jo, context);	
	     
	     JSONObject jo2 = AppUtils.buildSignedRequest("my.operations.done", jo, terminalId, context);
	     
	     this.requestOperationsFrom(jo2, from);	
	}
	
	/**
	 * Requires network and a logged-in session. It builds a {u, d, t} body, signs it as
	 * "viewChatWeb" and passes it to requestChatUrl. Each failing branch hides the progress bar
	 * that navigateToSection showed for the chat case.
	 */
	private void openChat() {
		if(AppUtils.isNetworkAvailable(context)==true)
			 {
				 if(app.getSessionManager().isLoggedIn()==true)
				 {
					JSONObject jo = new JSONObject();
					 
					 try {
						 // If building the body fails, the request is abandoned with an
						 // unexpected-error Snackbar.
						 String date = DateUtils.formatNow();
						 jo.put("u", email);
						 jo.put("d", date);
						 jo.put("t", terminalId);
					 } catch (Throwable t) {
						 hideProgress();
						 Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
						 return;
					 }

				     AppUtils.addDeviceInfo(jo, context);	
				     
				     JSONObject jo2 = AppUtils.buildSignedRequest("viewChatWeb", jo, terminalId, context);
				     
				     this.requestChatUrl(jo2);	
				 }
				 else
				 {
					 hideProgress();
					 Snackbar.make(contentLayout, context.getString(R.string.login_required_for_chat), Toast.LENGTH_SHORT).show();
				 }		
			 }
		 else
		 {			
			 hideProgress();
			 AppUtils.showNoInternetToast(context);
		 }
	}
	
	/**
	 * Starts the search screen and then finishes this activity, so going back does not return
	 * here.
	 */
	private void openSearchOffers() {
		Intent intent = new Intent(context, SearchOffersActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		// si abrimos otra actividad destruimos la actual
		this.finish();
	}
	
	/**
	 * Hides both the inline progress bar and any progress dialog. Errors from dismiss, for example
	 * when the window is already gone, are ignored.
	 */
	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
		
		try {
			if (this.progressDialog != null && this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
		} catch(Throwable t) {
			
		}
	}
	
	/**
	 * Binds the RecyclerView to the shared operations list and adds endless scrolling. When the
	 * last item comes into view, the next page is requested using the last operation's ido as its
	 * anchor.
	 */
	private void setupOperationsList() {
		
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
	    // Tells RecyclerView that adapter changes do not alter the view's own size, so it can skip
	    // a full relayout.
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    operationsAdapter = new OperationAdapter(this.operations, context, this);
	    recyclerView.setAdapter(operationsAdapter);
	    
	    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

	        @Override
	        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

	            // These three values decide whether the end of the list is visible.
	            visibleItemCount = layoutManager.getChildCount();
	            totalItemCount = layoutManager.getItemCount();
	            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

	            if (!loadingMore) {
	                // For example, with 10 visible rows, the first at index 40 and 50 items in
	                // total, 10 + 40 >= 50 fires the request. With an empty list the first visible
	                // position is -1, so 0 + -1 >= 0 does not fire.
	                if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
	                    loadingMore = true;

	                    // al llegar al final se pide la siguiente página
	                    swipeRefresh.setRefreshing(true);
	                    // loadingMore was set just above, so further scroll events are ignored
	                    // until one of the request's callbacks clears it.
	                    loadMoreOperations(getLastIdo());
	                }
	            }
	        }
	    });
	    
	}
	
	/**
	 * A pull-to-refresh passes "", so the new page is prepended up to the newest operation already
	 * shown.
	 */
	private void setupSwipeRefresh() {
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	loadMoreOperations("");
            }
        });
        
	}
	
	/**
	 * The argument is the page just received. If it is empty, the message depends on the whole
	 * list: an empty list shows no-transactions, and a list that already has items shows
	 * no-more-transactions.
	 */
	private void showEmptyMessage(ArrayList<MyOperationModel> operations) {
		if (operations.size() == 0) {
			if (this.operations.size() == 0) {
				Snackbar.make(contentLayout, context.getString(R.string.no_transactions), Toast.LENGTH_SHORT).show();
			} else {
				Snackbar.make(contentLayout, context.getString(R.string.no_more_transactions), Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	/**
	 * Decrypts the "ops" string with secretKey, parses it as a JSON array of MyOperationModel and
	 * appends the result. When decryption returns null, the list is left unchanged and no message
	 * is shown.
	 */
	private void addOperationsPage(MyOperationListResponse rawData) {
		
		String serialized = rawData.getOps();
		String json = CryptoUtils.decrypt(this.secretKey, serialized);
		
		if (json != null) {
			MyOperationModel[] array = new Gson().fromJson(json, MyOperationModel[].class);
			// This local list shadows the field. this.operations below is the shared list, and the
			// local one is only the new page.
			ArrayList<MyOperationModel> operations = new ArrayList<MyOperationModel>(Arrays.asList(array));
			
			this.operations.addAll(operations);
			
			operationsAdapter.notifyDataSetChanged();
			
			this.showEmptyMessage(operations);
		}
	}
	
	/**
	 * The detail is a web page: only the operation's url is passed to OperationDetailWebActivity.
	 */
	private void openOperationDetail(MyOperationModel m) {
		
		Bundle bundle = new Bundle();
		bundle.putString("url", m.getUrl());
		
		Intent intent = new Intent(context, OperationDetailWebActivity.class);	
		intent.putExtras(bundle);
		startActivity(intent);	
		
	}
	
	/**
	 * Returns the ido of the last loaded operation as a string, or "" when none is loaded. It is
	 * the from_ido anchor for the next page.
	 */
	private String getLastIdo() {
		if (this.operations.size() == 0)
			return "";

		MyOperationModel m = this.operations.get(this.operations.size() - 1);
		return String.valueOf(m.getIdo());
	}
	
	/**
	 * Walks the new page in order and inserts each entry at the next index from the top, until it
	 * meets an entry whose ido equals that of the current first operation. For example, shown
	 * [100, 99] and page [102, 101, 100] insert 102 and 101, giving [102, 101, 100, 99].
	 */
	private void prependOperations(ArrayList<MyOperationModel> nuevas) {
		// sin operaciones previas no hay referencia: se añaden todas
		if (this.operations.isEmpty()) {
			appendOperations(nuevas);
			return;
		}
		
		MyOperationModel first = this.operations.get(0);
		int inserted = 0;
		
		// se insertan al principio hasta encontrar la operación más reciente ya mostrada
		for (MyOperationModel m : nuevas) {
			// If the page's first entry already matches, inserted stays 0 and the no-updates
			// message is shown. The refresh spinner was already stopped by the caller on the OK
			// response.
			if (first.getIdo() != m.getIdo()) {
				this.operations.add(inserted, m);
				inserted++;
				continue;
			}
			
			operationsAdapter.notifyDataSetChanged();
			this.showEmptyMessage(nuevas);
			
			if (inserted == 0) {
				Snackbar.make(contentLayout, context.getString(R.string.no_updates_available), Snackbar.LENGTH_LONG).show();
			}
			return;
		}
		
		// Reached only when no entry matched, in which case the whole page has been inserted at
		// the top.
		operationsAdapter.notifyDataSetChanged();
		swipeRefresh.setRefreshing(false);
		this.showEmptyMessage(nuevas);
	}
	
	/**
	 * Adds the page after the existing operations, then updates the list and any empty-page
	 * message.
	 */
	private void appendOperations(ArrayList<MyOperationModel> nuevas) {
		this.operations.addAll(nuevas);
		operationsAdapter.notifyDataSetChanged();
		this.showEmptyMessage(nuevas);
	}
	
	/**
	 * Posts the signed body to the chat endpoint. An ec of 0 with a url opens ChatWeb if the
	 * network is still available; an ec of 0 without a url shows an unexpected error; any other ec
	 * shows ed, or a generic unknown error when ed is null.
	 */
	void requestChatUrl(JSONObject request) {	

		OkHttpClient client = new OkHttpClient();
		client.setReadTimeout(20, TimeUnit.SECONDS);
		client.setConnectTimeout(20, TimeUnit.SECONDS);

		String json = request.toString();

		try {
			byte[] byteArr;
			byteArr = json.getBytes("UTF-8");
			TypedByteArray typedByteArray = new TypedByteArray("application/json", byteArr);

			RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Constantes.URL_CHAT_CONTROLLER).setErrorHandler(new RetrofitErrorHandler(context)).setClient(new OkClient(client)).build();

			ApiEndpointInterface api = restAdapter.create(ApiEndpointInterface.class);
			
			api.createStartChatWebRequest(typedByteArray, new retrofit.Callback<StartChatWebResponse>() {
				@Override
				public void failure(RetrofitError error) {
					hideProgress();
					if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
						Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void success(StartChatWebResponse t, Response response) {
					handleResponse(t, response);
				}

				public void handleResponse(StartChatWebResponse response, Response response2) {

					hideProgress();
					
					try {
						if (response.getEc() == 0) {
							
							if(response.getUrl()!=null)
							{
								if(AppUtils.isNetworkAvailable(context)==true)
								 {
									 Intent intent=new Intent(context,ChatWeb.class);
									 Bundle b = new Bundle();
									 b.putString("url", response.getUrl());
									 intent.putExtras(b);
									 context.startActivity(intent);
								 }
							 else
							 {
								 AppUtils.showNoInternetToast(context);
							 }
							} else {
								Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
							}

						} else if (response.getEd() == null) {
							Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
						} else {
							Snackbar.make(contentLayout, response.getEd(), Snackbar.LENGTH_LONG).show();
						}
					} catch (NullPointerException ex) {
						// A null response raises a NullPointerException above, and this branch
						// then shows the unknown-error message. If ed is non-null, nothing further
						// is shown.
						if (response == null || response.getEd() == null) {
							Snackbar.make(contentLayout, context.getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
						}
					}
						
				}
			});
			
		} catch (UnsupportedEncodingException e) {
			Log.e("Exception", " " + e.getMessage());
			hideProgress();
			Snackbar.make(contentLayout, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds a {u, t, d} body, signs it as "menus.get" and sends it. The drawer is built in
	 * requestMenus's callbacks, and the progress dialog shown here is dismissed there.
	 */
	private void loadMenus()
	 {
	 	 this.progressDialog = ProgressDialog.show(this, null, this.getString(R.string.loading));
		 JSONObject jo = new JSONObject();

		 try{
			 jo.put("u", this.email);
			 jo.put("t", this.terminalId);
			 String s_date=DateUtils.formatNow();
			 jo.put("d", s_date);
		 }
		 catch(Throwable t){

		 }

		AppUtils.addDeviceInfo(jo, this);

		JSONObject jo3=AppUtils.buildSignedRequest("menus.get", jo, this.terminalId, this);

		// Logs the plain body and the signed request.
		AppUtils.logMessage("#### INTERNO", " " + jo.toString());
		AppUtils.logMessage("#### EXTERNO", " " + jo3.toString());
		
		this.requestMenus(jo3);
		
		// requestMenus only enqueues the call, so this logs the menus the application held before
		// the response arrived.
		AppUtils.logMessage("#### MENUS RECIBIDOS", " " + app.getAdminUrls());
		
		
	 }
	
	
	/**
	 * Every outcome ends with the drawer being built. A decryptable menu list goes through
	 * saveMenus(json). Any other result records the sync date, loads an empty list through
	 * saveMenus(null), and then builds the drawer, its listener and its toggle.
	 */
	private void requestMenus(JSONObject request) {
		OkHttpClient client =new OkHttpClient();
		client.setReadTimeout(20, TimeUnit.SECONDS);
		client.setConnectTimeout(20, TimeUnit.SECONDS);

		String json=request.toString();

		try{
			byte[] byteArr;
			byteArr=json.getBytes("UTF-8");
			TypedByteArray typedByteArray = new TypedByteArray("application/json", byteArr);

			RestAdapter restAdapter= new RestAdapter.Builder().setEndpoint(Constantes.URL_CLIENTE_CONTROLLER).setErrorHandler(new RetrofitErrorHandler(this)).setClient(new OkClient(client)).build();

			ApiEndpointInterface api=restAdapter.create(ApiEndpointInterface.class);

			api.createGetMenusRequest(typedByteArray, new retrofit.Callback<MenusListResponse>()
			{
				@Override
				public void failure(RetrofitError error) {
					hideProgressDialog();
					if(error.getKind().equals(RetrofitError.Kind.NETWORK))
					{
					}
					
					// Recording the sync date even on failure makes shouldUpdateMenus return false
					// for the next 30 minutes, so a failing server is not asked again each time
					// this screen is created.
					app.setSyncDate(new Date());
					saveMenus(null);
					buildNavigationMenu();
					setupNavigationListener(navigationView);
					setupDrawerToggle();
				}

				@Override
				public void success(MenusListResponse t, Response response) {

					handleResponse(t, response);
				}

				public void handleResponse(MenusListResponse response, Response response2)
				{
					if(response != null)
					{
						if(response.getEc()==0)
						{
							String menus=response.getMenus();
							// Uses the same "sk" preference that secretKey was read from in
							// onCreate.
							String json=CryptoUtils.decrypt(prefs3.getString("sk", ""), menus);
	
							hideProgressDialog();

							if(json != null) {

								AppUtils.logMessage("*** MENUS-DINAMICOS: ", json);
								
								// saveMenus also stores the menus, records the sync date and
								// builds the drawer when the JSON parses.
								saveMenus(json);
								
							}	
							else {
								
								app.setSyncDate(new Date());
								saveMenus(null);
								buildNavigationMenu();
								setupNavigationListener(navigationView);
								setupDrawerToggle();
							}							
						}
						else if(response.getEc() == 1)
						{
							hideProgressDialog();

							app.setSyncDate(new Date());
							saveMenus(null);
							buildNavigationMenu();
							setupNavigationListener(navigationView);
							setupDrawerToggle();
						}
						else
						{
							hideProgressDialog();
							Toast.makeText(getApplicationContext(), response.getEd(), Toast.LENGTH_LONG).show();
							
							app.setSyncDate(new Date());
							saveMenus(null);
							buildNavigationMenu();							
							setupNavigationListener(navigationView);
							setupDrawerToggle();
						}
					}
					else
					{						
						hideProgressDialog();

						app.setSyncDate(new Date());
						saveMenus(null);
						buildNavigationMenu();
						setupNavigationListener(navigationView);
						setupDrawerToggle();

						try{
							Toast.makeText(getApplicationContext(), response.getEd(), Toast.LENGTH_LONG).show();
						}
						catch(NullPointerException e)
						{
							Log.e("Exception: ", ""+e.toString());
						}
					}
				}
			});
		}
		catch(UnsupportedEncodingException e)
		{
			Log.e("Exception", " "+e.getMessage());
			hideProgressDialog();

			app.setSyncDate(new Date());
			saveMenus(null);
			buildNavigationMenu();
			setupNavigationListener(navigationView);
			setupDrawerToggle();
		}
	}
	
	/**
	 * Otto subscriber for connectivity changes. An offline status shows a message and marks the
	 * state offline. Any other status triggers one refresh, passing "" so the newest operations
	 * are prepended, but only if the state was offline. For example, offline then online reloads
	 * once, and online then online does nothing.
	 */
	@Subscribe
	public void onEvent(ConnectivityChanged event) {
		if (event.getConnectivityStatus().toString().equalsIgnoreCase("offline")) {
			this.showToast(getString(R.string.no_internet));
			this.online = false;
		} else if (!this.online) {
			this.loadMoreOperations("");
			this.online = true;
		}
	}
	
	
	/**
	 * Replaces the base class's message display with a long Snackbar on contentLayout after
	 * logging the message. A null message is ignored.
	 */
	@Override
	protected void showToast(String message) {
		if(message!=null)
		{
			Log.d(logTag, message);
			Snackbar.make(contentLayout, message,	Snackbar.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sets the title, white title colour and menu icon before installing the toolbar as the
	 * support action bar.
	 */
	private void setupToolbar()
	{
		toolbar.setTitle(R.string.title_activity_my_operations);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setNavigationIcon(R.drawable.ic_menu);
		setSupportActionBar(toolbar);
	}
	
	/**
	 * When logged in, shows the stored email and phone, and loads the avatar with Glide as a
	 * centre-cropped bitmap drawn as a circular drawable, with the header drawable as placeholder
	 * and error image. When logged out, the texts are cleared but the image is not changed.
	 */
	private void updateHeader() {
		if(app.getSessionManager().isLoggedIn()==true )
		{
			emailView.setText(email);

			usernameView.setText(phone);
			
			if(this.userImageUrl != null && !this.userImageUrl.isEmpty()) {
				// cargar avatar
				Glide.with(context)
			        .load(userImageUrl)
			        .asBitmap().centerCrop()
			        .placeholder(R.drawable.header)
			        .error(R.drawable.header)
			        .into(new BitmapImageViewTarget(headerImage) {
			            @Override
			            protected void setResource(Bitmap resource) {
			                RoundedBitmapDrawable drawable =
			                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
			                drawable.setCircular(true);
			                headerImage.setImageDrawable(drawable);
			            }
			        });
			}
		}
		else
		{
			emailView.setText("");
			usernameView.setText("");
		}
	}
	

	/**
	 * Finds the chosen item's index by comparing titles case-insensitively with every item in the
	 * menu. If two items share a title, the later index wins. selectMenu then closes the drawer,
	 * and the navigation itself happens in onDrawerClosed.
	 */
	private void setupNavigationListener(final android.support.design.widget.NavigationView navigationView) {
		navigationView.setNavigationItemSelectedListener(
				new android.support.design.widget.NavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						
						menuItem.setChecked(true);
						
						String title = menuItem.getTitle().toString();
						
						int position = -1;
						for (int i = 0; i < navigationView.getMenu().size(); i++) {
							MenuItem item = navigationView.getMenu().getItem(i);
							
							String t = item.getTitle().toString();
							if (t.equalsIgnoreCase(title))
								position = i;
						}
						
						if (position > -1)
							selectMenu(position, title);

						return true;
					}
				});
	}

	/**
	 * Navigation is deferred to onDrawerClosed, so the new screen opens only after the close
	 * animation has finished. Each rebuild of the drawer creates a new toggle and sets it as the
	 * drawer listener.
	 */
	private void setupDrawerToggle() {
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				navigateToSection();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};

		drawerLayout.setDrawerListener(drawerToggle);
	}
	
	/**
	 * Closing the drawers first leads to onDrawerClosed, where navigateToSection acts on the
	 * position recorded here.
	 */
	private void selectMenu(int position, String title) {
		 drawerLayout.closeDrawers();

		 setTitle(title);
		 selectedPosition = position;
		 
		 // Choosing home only changes the title, because navigatePending is not set.
		 if (selectedPosition != homePosition)
			 this.navigatePending = true;
	}
	
	
	/**
	 * Clears the pending flag before switching. Cases 0 to 11 and 13 map to fixed screens. Some of
	 * them require network and a logged-in session, and those show the progress bar that onResume
	 * later hides.
	 */
	private void navigateToSection() {
		
		if (navigatePending) {
			navigatePending = false;
			switch (selectedPosition) {
				case 0:
					this.openSearchOffers();
					break;
				// friends
				case 1:
					Intent intent1 = new Intent(context,FriendsActivity.class);
					context.startActivity(intent1);
					break;
				// pagar
				case 2:
					if(AppUtils.isNetworkAvailable(context)==true)
					 {
						 if(app.getSessionManager().isLoggedIn()==true)
						 {
							this.progressBar.setVisibility(View.VISIBLE);
							 
							Intent intent4 = new Intent(context, PagarActivityNEW.class);
							context.startActivity(intent4);
						 }
						 else
						 {
							 Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
						 }
					 }
				     else
				     {
				    	 Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
				     }	
					
					break;
				// mis tarjetas
				case 3:
					 if(AppUtils.isNetworkAvailable(context)==true)
					 {
						 if(app.getSessionManager().isLoggedIn()==true)
						 {
							 this.progressBar.setVisibility(View.VISIBLE);
							 
							 // The preference defaults to true, so the cards list opens unless
							 // skip_onboarding_cards has been stored as false.
							 if(prefs3.getBoolean("skip_onboarding_cards", true)==true)
							 {
								 Intent intent3 = new Intent(context, ListaTarjetasActivityFINAL.class);
							     context.startActivity(intent3);
							 }
							 else
							 {
								 Intent intent3 = new Intent(context, OnBoardingTarjetasActivity.class);
							     context.startActivity(intent3);
							 }
						 }
						 else
						 {
							 Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
						 }
					 }
				     else
				     {
				    	 Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
				     }	
				     break;
				case 4:
					this.progressBar.setVisibility(View.VISIBLE);
					
					Intent intent5 = new Intent(context, ListProductPTActivityNEW.class);
					context.startActivity(intent5);
					
					break;
				// mis cupones
				case 5:
					if(AppUtils.isNetworkAvailable(context)==true)
					 {
						 if(app.getSessionManager().isLoggedIn()==true)
						 {
							 this.progressBar.setVisibility(View.VISIBLE);
							 Intent intent2=new Intent(context,MisCuponesActivity.class);
						     context.startActivity(intent2);
						 }
						 else
						 {
							 Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
						 }
					 }
				     else
				     {
				    	 Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
				     }	
						break;
				// mis operaciones
				case 6:
					// Home: nothing is opened, and the position is reset.
					selectedPosition = homePosition;
				     break;
				// chat
				case 7:
					if(AppUtils.isNetworkAvailable(context)==true)
					{
						// openChat or requestChatUrl hides this progress bar on each outcome they
						// handle.
						this.progressBar.setVisibility(View.VISIBLE);
						
						this.openChat();
					  		 	
					}
					else
					{
						Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();						 
					}
								break;
				// ubicación comercios
				case 8:
					if(AppUtils.isNetworkAvailable(context)==true)
					 {
						 this.progressBar.setVisibility(View.VISIBLE);
						 Intent intent2=new Intent(context,VerComerciosActivityNEW.class);
						 intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						 intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					     context.startActivity(intent2);
					}
					else
					{
						 Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
					}
						break;
				case 9:
					if(AppUtils.isNetworkAvailable(context)==true)
					 {
						 if(app.getSessionManager().isLoggedIn()==true)
						 {
							 this.progressBar.setVisibility(View.VISIBLE);
							 
							 Intent intentIWant=new Intent(context,IWantActivity.class);
						     context.startActivity(intentIWant);
						 }
						 else
						 {
							 Snackbar.make(contentLayout, context.getString(R.string.login_required), Snackbar.LENGTH_LONG).show();
						 }
					 }
				     else
				     {
				    	 Snackbar.make(contentLayout, context.getString(R.string.no_internet_to_operate), Snackbar.LENGTH_LONG).show();
				     }
						break;
				// ajustes
				case 10:
					this.progressBar.setVisibility(View.VISIBLE);
					startActivity(new Intent(context, SettingsActivity.class));
					break;
				// favoritos
				case 11:
					this.progressBar.setVisibility(View.VISIBLE);
					 Intent intentFavorito=new Intent(context,FavoritoActivity.class);
				     context.startActivity(intentFavorito);
					break;
				// mis llaves
				case 13:
					 this.progressBar.setVisibility(View.VISIBLE);
					 Intent intentMyKeys=new Intent(context, MyKeysActivity.class);
				     context.startActivity(intentMyKeys);
					break;
					
				
				default:
					// menús dinámicos
					 int menuIndex = selectedPosition - 7;
					 // Positions with no fixed case are treated as dynamic menu entries at index
					 // selectedPosition minus 7. For example, position 14 reads admin URL index 7.
					 AdminURL m = this.app.getAdminUrls().get(menuIndex);
							 
					 Intent intent6 = new Intent(context, PellaVoWebViewActivity.class);
					 Bundle bundle = new Bundle();
					 
					 AppUtils.logMessage("###LANG", language);
					 
					 // "ES" picks the Spanish title and details. Any other language picks the _en
					 // fields.
					 if(language.equalsIgnoreCase("ES")){
						 bundle.putString("title", m.getMenu());
					 }else{
						 bundle.putString("title", m.getMenu_en());
					 }
					 
					 if(language.equalsIgnoreCase("ES")){
						 bundle.putString("details", m.getDetail());
					 }else{
						 bundle.putString("details", m.getDetail_en());
					 }
					 
					 bundle.putString("url", m.getUrl());
					 bundle.putInt("position", selectedPosition);
					 intent6.putExtras(bundle);
					 context.startActivity(intent6);
					 
					 break;

			}
		}
	}
	
	/**
	 * Dismisses the progress dialog if it is showing. Failures are logged instead of thrown.
	 */
	private void hideProgressDialog() {
	 	try {
			if(this.progressDialog != null && this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			    
			}
		}
		catch (Throwable th){
			Log.e("Throwable", th.getMessage());
		}
	}
	
	/**
	 * For example, a sync 29 minutes ago returns false, while 30 minutes ago, no sync date or
	 * force returns true.
	 */
	private boolean shouldUpdateMenus(boolean force) {
		return (force || 	app.getSyncDate() == null || 
							30L <= DateUtils.minutesSince( app.getSyncDate())) ;
			
	}
	
	/**
	 * Parses each object of the JSON array into an AdminURL, using "" for any missing key. It then
	 * loads the list into the application, records the sync date and builds the drawer. A null
	 * argument only loads an empty list and leaves building the drawer to the caller. A parse
	 * error loads an empty list and builds the drawer.
	 */
	private void saveMenus(String menusJson) {
		try {
			ArrayList<AdminURL> menus = new ArrayList<AdminURL>();
			
			if (menusJson != null) {
				
				JSONArray json = new JSONArray(menusJson);
				if (json != null) {
					
					for(int index = 0; index < json.length(); index++) {
						JSONObject item = json.getJSONObject(index);
						
						String menu = "";
						if (item.has("menu")==true ) {
							menu = item.getString("menu");
						}
						
						String menu_en = "";
						if (item.has("menu_en")==true ) {
							menu_en = item.getString("menu_en");
						}
						
						String detail = "";
						if (item.has("detail")==true ) {
							detail = item.getString("detail");
						}
						
						String detail_en = "";
						if (item.has("detail_en")==true ) {
							detail_en = item.getString("detail_en");
						}
						
						String url = "";
						if (item.has("url")==true ) {
							url = item.getString("url");
						}
						
						String img = "";
						if (item.has("img")==true ) {
							img = item.getString("img");
						}
						
						AdminURL m = new AdminURL(menu, menu_en, detail, detail_en, url, img);
						
						menus.add(m);
					} // fin del for
					
					// cargar menús
					this.app.loadAdminUrls(menus, context);
					this.app.setSyncDate( new Date() );
					
					// dibujar el menú
					this.buildNavigationMenu();
					setupNavigationListener(navigationView);
					setupDrawerToggle();
					
				}
				
			} else {
			// ningún menú en el cliente
				this.app.loadAdminUrls(menus, context);
			}
			
		} catch (JSONException e) {
			Log.e("Exception", " " + e.getMessage());
			this.app.loadAdminUrls(new ArrayList<AdminURL>(), context);
			this.buildNavigationMenu();
			setupNavigationListener(navigationView);
			setupDrawerToggle();
		}
		
	}
	
	/**
	 * Adds one item per admin URL to the navigation menu's R.id.menuHome group, with id and order
	 * equal to the index. It then builds the expandable submenu list, routes both group and child
	 * clicks to onMenuClicked, and applies the font to every title. If getAdminUrls returns null,
	 * nothing is built.
	 */
	private void buildNavigationMenu() {
			
		ArrayList<AdminURL> items = this.app.getAdminUrls();

		if(items != null) {
			Menu menu = this.navigationView.getMenu();
			
			for(int i = 0; i < items.size(); i++)
			{
				String url = items.get(i).getMenu();
				String img = items.get(i).getImg();

				// A language other than "ES" uses the English title. Otherwise the title is taken
				// from getMenu, which the local named url holds.
				MenuItem menuItem = menu.add(R.id.menuHome, i, i, (!this.language.equalsIgnoreCase("ES")? items.get(i).getMenu_en(): url) );
				
				Drawable icon = null;
				// Activity.getDrawable(int) exists only from API 21, so on older devices the
				// fallback icon stays null.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					icon = getDrawable(R.drawable.ic_settings);

				// A non-empty img is loaded remotely. If that load fails, the item is left without
				// an icon.
				if(img != null && !img.isEmpty())
					loadMenuIcon(menuItem, img);

				// The fallback icon is used only when img is null or "". Any other value goes to
				// loadMenuIcon.
				if(img == null || img.isEmpty())
					menuItem.setIcon(icon);
			}
			
			menuListView = (ExpandableListView) findViewById(R.id.navigationmenu);
			this.buildSubmenus();
			
			// The adapter receives the last clicked child position, so it is given the current
			// selection state each time the menu is rebuilt.
			menuAdapter = new SubmenuAdapter(this, this.menuItems, this.submenus, menuListView, menuColumns, childPosition); 
			menuListView.setAdapter(menuAdapter);
			
			menuListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() { 
				
				@Override 
				public boolean onChildClick(ExpandableListView parent, View v, 
						                    int groupPosition, int childPosition, long id) 
				{ 
					AppUtils.logMessage("####", "submenu item clicked. i: " + groupPosition + ", i1: " + childPosition + ", l: " + id);
					AdminURL m = (AdminURL) menuAdapter.getChild(groupPosition, childPosition);
					AppUtils.logMessage("#### URL-SUB-MENU", m.getUrl() );
					
					onMenuClicked(m, groupPosition, childPosition);
			
					// Returning false reports the child click as unhandled to ExpandableListView.
					return false; 
				} 
			}); 
			
			menuListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
		        
		        @Override
		        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		        	AppUtils.logMessage("####", "heading clicked. " + groupPosition + ", l: " + id);
		        	AdminURL m = (AdminURL) menuAdapter.getGroup(groupPosition);
		        	AppUtils.logMessage("#### URL-MENU", m.getUrl() );
		        	onMenuClicked(m, groupPosition, -1);
		        	
		            // Returning false lets the list expand or collapse the group as it normally
		            // would.
		            return false;
		        }
		    });
			 
			
			this.applyFontsToMenu(navigationView);
		}
		
		
	}
	
	/**
	 * Records the clicked positions. For a group (childPosition -1), it acts only when the group
	 * has no children: a non-empty url opens the web view with the group index as "position", and
	 * an empty url jumps to the entry's go_to section straight away, without waiting for a drawer
	 * close. For a child, only a non-empty url does anything.
	 */
	private void onMenuClicked(AdminURL m, int groupPosition, int childPosition) {
		
		this.groupPosition = groupPosition;
		this.childPosition = childPosition;
		
		// For example, clicking a group that has three children only expands or collapses it
		// through the list's own handling.
		if (childPosition == -1) {
			// solo se navega si el grupo no tiene hijos
			
			if (this.menuAdapter.getChildrenCount(groupPosition) <= 0) {
				// ir a una URL o mostrar detalle
				if (m.getUrl() != null && !m.getUrl().isEmpty()) {
					
					// ir a la URL
					Intent intent0 = new Intent(context, PellaVoWebViewActivity.class);
			        Bundle bundle0 = new Bundle();
			        
			        AppUtils.logMessage("###MENU. IR A URL", this.language);
			        
			        if(this.language.equalsIgnoreCase("ES"))
			      	  bundle0.putString("title", m.getMenu());
			        else
			      	  bundle0.putString("title", m.getMenu_en());
					 
					 if(this.language.equalsIgnoreCase("ES"))
			      	  bundle0.putString("details", m.getDetail());
					 else
			      	  bundle0.putString("details", m.getDetail_en());
					 
					 bundle0.putString("url", m.getUrl());
			                		 
			          
			           bundle0.putInt("position", groupPosition);
			           
			           AppUtils.logMessage("+++ GROUP_POSITION", " " + this.groupPosition);
			           AppUtils.logMessage("+++ CHILD_POSITION", " " + this.childPosition);
			                		    
			           bundle0.putInt("group.position", this.groupPosition);
			           bundle0.putInt("child.position", this.childPosition);
			           bundle0.putBoolean("all_in_webview", true);
			           intent0.putExtras(bundle0);
			           context.startActivity(intent0);
				} else {
					
					// ir o abrir sección
					this.selectedPosition = m.getGo_to();
					// Uses the same home rule as selectMenu: choosing home leaves navigatePending
					// false, so navigateToSection does nothing.
					if (this.selectedPosition != homePosition)
						this.navigatePending = true;
					
				    AppUtils.logMessage("###MENU CLICK IR A: ", "" + this.selectedPosition);
					
				    this.navigateToSection();
				}
				
			}
			
		} else {
			
			if (m.getUrl() != null && !m.getUrl().isEmpty()) {
				
				// ir a la URL
				Intent intent0 = new Intent(context, PellaVoWebViewActivity.class);
		        Bundle bundle0 = new Bundle();
		        
		        AppUtils.logMessage("###MENU. IR A URL", this.language);
		        
		        if(this.language.equalsIgnoreCase("ES"))
		      	  bundle0.putString("title", m.getMenu());
		        else
		      	  bundle0.putString("title", m.getMenu_en());
				 
				 if(this.language.equalsIgnoreCase("ES"))
		      	  bundle0.putString("details", m.getDetail());
				 else
		      	  bundle0.putString("details", m.getDetail_en());
				 
				 bundle0.putString("url", m.getUrl());
		                		 
		           // Unlike the group branch, the child branch passes the current selectedPosition
		           // as "position".
		           bundle0.putInt("position", this.selectedPosition);
				  
		           AppUtils.logMessage("+++ GROUP_POSITION", " " + this.groupPosition);
		           AppUtils.logMessage("+++ CHILD_POSITION", " " + this.childPosition);
		                		    
		           bundle0.putInt("group.position", this.groupPosition);
		           bundle0.putInt("child.position", this.childPosition);
		           bundle0.putBoolean("all_in_webview", true);
		           intent0.putExtras(bundle0);
		           context.startActivity(intent0);
			}
			
		}
	}
	
	/**
	 * Rebuilds both the top-level list and the children map from the application's admin URLs,
	 * keeping their order. Map keys follow AdminURL's equals and hashCode, so entries that compare
	 * equal share one map slot.
	 */
	private void buildSubmenus() {
		
		this.menuItems = new ArrayList<>();
        this.submenus = new HashMap<>();
	     
        
		for (AdminURL m: this.app.getAdminUrls() ) {
    		this.menuItems.add(m);
    		this.submenus.put(m, m.getSubmenus());
    	}
		
	}
	
	/**
	 * Applies the Roboto font to every item of the navigation menu, including the items of any
	 * non-empty submenu.
	 */
	private void applyFontsToMenu(android.support.design.widget.NavigationView view) {
		Menu menu = view.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);

            //for applying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu!=null && subMenu.size() >0 ) {
                for (int j=0; j <subMenu.size();j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                	applyMenuFont(subMenuItem);
                }
            }

            applyMenuFont(mi);
        }
	}
	
	/**
	 * Wraps the whole title in a CustomTypefaceSpan. The typeface is created from assets again on
	 * each call.
	 */
	private void applyMenuFont(MenuItem mi) {
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("" , font), 0 , mNewTitle.length(),  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
	}
	
	
	/**
	 * Loads the icon without blocking. When the bitmap arrives, it is wrapped in a BitmapDrawable
	 * and set on the item. Failures and the prepare step do nothing.
	 */
	private void loadMenuIcon(final MenuItem menuItem, String imageUrl) {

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
		// se guarda la referencia para que Picasso no libere el target antes de cargar
		this.pendingTargets.add(target);
		
		// Picasso delivers the result on the main thread, where setting the menu icon is allowed.
		Picasso.with(this).load(imageUrl).into(target);
	}

	
}
