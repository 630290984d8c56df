/*
 * Shows a web page in a portrait-only activity whose window is marked secure, taking the URL and
 * title from the launching Intent's extras. onCreate first calls handleCustomScheme. A ptview URL
 * is handed to another activity through ACTION_VIEW and this activity finishes; any other URL goes
 * to loadPage, which configures the WebView, shows a progress dialog and loads it.
 * AppWebViewClient then dismisses the dialog when pages finish, sends deep links, ptview: and tel:
 * links out of the WebView, and reports certificate errors. Back and the up button walk the
 * WebView history before leaving.
 */
package com.pellavo.paythunderexpress;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.util.AppUtils;

public class WebViewActivity extends AppCompatActivity {
	private static final String logTag = ShowOffer.class.getName();
	private ProgressDialog loadingDialog = null;
	private WebView webView;
	private RelativeLayout contentLayout;
	private Context context;
	private int webViewWidth = 0;
	private boolean initialized = false;
	private SharedPreferences prefs = null;
	private String terminalId = null;
	private String email = null;
	private ApplicationManager app;
	private String url;
	private String title;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_web_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		final Bundle extras = getIntent().getExtras();
		this.context = this;
		// The Intent must carry extras, since they are read without a check. The title comes from
		// "name", then "m.title", and becomes the empty string if both are absent.
		url = extras.getString("url");
		title = extras.getString("name");
		if(title == null){
			title = extras.getString("m.title");
		}
		if(title == null){
			title = "";
		}
		this.prefs = getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		// Both stored values default to the empty string when the preference is missing.
		this.terminalId = this.prefs.getString("terminal_id", "");
		this.email = this.prefs.getString("email", "");

		// The cast requires the application class to be ApplicationManager, otherwise it throws
		// ClassCastException.
		this.app = (ApplicationManager) getApplicationContext();
		this.contentLayout = (RelativeLayout) findViewById(R.id.content);
		this.webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setSupportZoom(true);
		// With a wide viewport and overview mode, the page is laid out at its viewport width and
		// shown zoomed out to fit the screen.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				loadingDialog.dismiss();
			}
		});

		// Guardar el ancho del WebView tras el primer layout y quitar el listener.
		try {
			this.webView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						public void onGlobalLayout() {
							webViewWidth = webView.getWidth();
							webView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});
		} catch (Throwable e) {
			Log.e("ERROR: ", e.getMessage());
		}
		// Mostrar el nombre recibido en el título de la ventana
		setTitle(title);
		// finish() does not return from onCreate, so for a ptview URL the analytics hit below is
		// still sent.
		if(!handleCustomScheme()) {
			loadPage();
		}else{
			this.finish();
		}

		Tracker t = ( (ApplicationManager) this.getApplicationContext() ).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
		try {
			// title is never null at this point. An empty title, from missing extras, falls back
			// to the fixed screen name.
			if (title != null && !title.isEmpty()) {
				t.setScreenName(title);
			} else {
				t.setScreenName("Navegacion Web");
			}
		}catch (Throwable c){
			t.setScreenName("Navegacion Web");
		}
		t.send(new HitBuilders.AppViewBuilder().build());

	}

	@Override
	public void onBackPressed() {
		if (this.webView.canGoBack()) {
			this.webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		// Passing true also removes the on-disk cache files, not only the in-memory ones.
		this.webView.clearCache(true);
		super.onDestroy();
	}

	public boolean handleCustomScheme(){
		boolean customScheme = false;
		try{
			if(url != null){
				String scheme = Uri.parse(url).getScheme();
				AppUtils.logMessage("##### SCHEME", " " + scheme);
				if(scheme.equals("ptview")){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					customScheme = true;
				}
			}
		}catch(Throwable t){

		}
		return customScheme;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadPage() {
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		this.webView.getSettings().setDomStorageEnabled(true);
		// Replaces the client set in onCreate, so the callbacks of AppWebViewClient handle every
		// load that follows.
		this.webView.setWebViewClient(new AppWebViewClient());
		// setMixedContentMode exists only from API 21. NEVER_ALLOW blocks http subresources on an
		// https page.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AppUtils.logMessage("#####", "-bloqueo el contenido mixto-");
			this.webView
					.getSettings()
					.setMixedContentMode(
							android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		// The dialog is created and shown before loadUrl so that onPageFinished always has a
		// dialog to dismiss.
		this.loadingDialog = new ProgressDialog(this);
		this.loadingDialog.setMessage(getString(R.string.loading));
		this.loadingDialog.show();

		AppUtils.logMessage("#####URL: ", url);
		try {
			this.webView.loadUrl(url);
		} catch (Throwable t) {
			AppUtils.logMessage("#####Exception: ",
					"Lanzada al cargar la página: " + t.getMessage());
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Behaves like onBackPressed, and reports the item as handled.
			case android.R.id.home:
				if (this.webView.canGoBack()) {
					this.webView.goBack();
				} else {
					super.onBackPressed();
				}
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Replaces the default WebView navigation handling for pages opened by loadPage. It runs on
	 * the activity's UI and shares loadingDialog and context with it.
	 */
	private class AppWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			AppUtils.logMessage("#######WebViewClient", "-onPageFinished-");
			loadingDialog.dismiss();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AppUtils.logMessage("#######WebViewClient",
					"-shouldOverrideUrlLoading-");
			AppUtils.logMessage("#######WebViewClient_url", url);
			boolean interceptUrl = false;
			if (AppUtils.handleDeepLink(url, context, WebViewActivity.this)) {
				interceptUrl = true;
			} else {
				if (url.startsWith("ptview:")) {
					// Android handling of all ptview: schemes
					interceptUrl = openExternalUrl(url);
				} else if (url.startsWith("tel:")) {
					// Android handling of the telephone button
					Uri phoneURI = Uri.parse(url);
					AppUtils.logMessage("#######SCHEME: ", phoneURI.getScheme());
					interceptUrl = openExternalUrl(url);
				} else {
					// Las demás URLs se cargan dentro del mismo WebView
					interceptUrl = false;
				}
			}
			return interceptUrl;
		}

		/**
		 * Always returns true, so a URL passed here never loads in the WebView.
		 */
		public boolean openExternalUrl(String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler,
									   SslError error) {
			final AlertDialog dialog = new AlertDialog.Builder(context).create();
			String errorMessage = context
					.getString(R.string.ssl_certificate_error);
			// getPrimaryError gives the most severe error. Any code not listed, such as
			// SSL_DATE_INVALID or SSL_INVALID, keeps the generic message set above.
			switch (error.getPrimaryError()) {
				case android.net.http.SslError.SSL_NOTYETVALID:
					errorMessage = context.getString(R.string.ssl_certificate_error_notyetvalid);
					break;
				case android.net.http.SslError.SSL_EXPIRED:
					errorMessage = context.getString(R.string.ssl_certificate_error_expired);
					break;
				case android.net.http.SslError.SSL_IDMISMATCH:
					errorMessage = context.getString(R.string.ssl_certificate_error_mismatch);
					break;
				case android.net.http.SslError.SSL_UNTRUSTED:
					errorMessage = context.getString(R.string.ssl_certificate_error_untrusted);
					break;
			}
			dialog.setTitle(context.getString(R.string.ssl_certificate_error));
			dialog.setMessage(errorMessage);
			// A page whose certificate fails is never loaded: the dialog only tells why.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					context.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling the handler abandons the load. The handler is only
							// answered from this button.
							handler.cancel();
						}
					});

			dialog.show();
		}

	}

}
