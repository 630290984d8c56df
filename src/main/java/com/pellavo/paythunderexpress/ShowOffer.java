/*
 * Shows an offer page from the "url" extra in a WebView with JavaScript and DOM storage enabled,
 * titled with the "name" extra. As in the coupon screen, a ptview address is handed to an external
 * ACTION_VIEW intent and the activity finishes. Otherwise the page is loaded directly behind a
 * progress dialog. OfferWebClient then decides each link tap. ptview links go out. Links with more
 * than four semicolon-separated segments are either turned into an app-scheme link carrying the
 * "S.m=" code or opened externally. Shorter links open externally only for a fixed set of schemes
 * and social sites; otherwise the WebView loads them itself. Any exception during that decision
 * falls back to opening the link externally.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.util.AppUtils;

public class ShowOffer extends AppCompatActivity {

    private static final String TAG = ShowOffer.class.getName();
    private Context context;
    private String url, name;
    private Long offerId;
    private ProgressDialog progressDialog = null;
    private WebView webView;
    private int webViewWidth=0;
    private boolean pageLoaded = false;
    private SharedPreferences preferences = null;
    private String terminalId = null;
    private String email = null;
    private ApplicationManager app;
    private RelativeLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_show_offer);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Bundle bundle = this.getIntent().getExtras();
        context = this;
        url  = bundle.getString("url");
        name  = bundle.getString("name");
        // -1 is the value used when the "ido" extra is absent.
        offerId = bundle.getLong("ido", -1L);
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // terminalId and email come from the same private "preferences" file the other screens
        // use, defaulting to empty strings.
        terminalId = preferences.getString("terminal_id", "");
        email = preferences.getString("email", "");
        app = (ApplicationManager)getApplicationContext();
        contentLayout = (RelativeLayout)findViewById(R.id.content);
        webView = (WebView)findViewById(R.id.webView);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
            }
        });
        // DOM storage lets offer pages that use localStorage or sessionStorage work inside the
        // WebView.
        webView.getSettings().setDomStorageEnabled(true);
        try {
            // The listener reads the width once after the first layout and then unregisters
            // itself.
            webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    webViewWidth=webView.getWidth();
                    webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }catch (Throwable t){
            Log.e("ERROR: ", t.getMessage());
        }
        this.setTitle(name);
        if(this.handleCustomScheme()){
            finish();
        }else {
            loadOfferPage();
        }
        // Analytics
        Tracker tracker = ((ApplicationManager)getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        tracker.setScreenName(getTitle().toString());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy(){
        webView.clearCache(true);
        super.onDestroy();
    }

    public boolean handleCustomScheme(){
        boolean isScheme = false;
        try {
            if(url != null){
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                AppUtils.logMessage("##### SCHEME"," "+scheme);
                if(scheme.equals("ptview")){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    isScheme = true;
                }
            }
        } catch (Throwable t) {}
        return isScheme;
    }

    private void loadOfferPage(){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new OfferWebClient());
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 the WebView blocks mixed content by default. Compatibility mode lets an
            // https offer page still load some http resources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // The dialog is created before loadUrl so OfferWebClient.onPageFinished has a dialog to
        // dismiss.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getString(R.string.loading_offer));
        this.progressDialog.show();
        webView.loadUrl(url);
    }

    private class OfferWebClient extends WebViewClient {


        @Override
        public void onPageFinished(WebView view, String url) {
            progressDialog.dismiss();
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            AppUtils.logMessage("##### errorCode"," "+errorCode);
            AppUtils.logMessage("##### description"," "+description);
            AppUtils.logMessage("##### failingUrl"," "+failingUrl);
        }

        /**
         * Returns true so callers can mark the URL as handled in the same expression that opens
         * it.
         */
        public boolean openExternalUrl(String url){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppUtils.logMessage("##### shouldOverrideUrlLoading","--- shouldOverrideUrlLoading ---");
            AppUtils.logMessage("##### url"," "+url);
            boolean urlProcessed;
            if(url.startsWith("ptview:")){
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                urlProcessed = true;
            }else{
                String code = null;
                try {
                    String[] offerTokens = url.split(";");
                    if(offerTokens!=null){
                        if(offerTokens.length>4){
                            // The fourth segment may carry the code as "S.m=<code>"
                            if(offerTokens[3].toString().startsWith("S.m="))
                                code = offerTokens[3].toString().substring("S.m=".length());
                            if(code != null) {
                                String shUrl = "pellavo://?m="+code;
                                Uri uri = Uri.parse(shUrl);
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(browserIntent);
                                urlProcessed = true;
                            }else{
                                // A long URL without an "S.m=" code in its fourth segment is
                                // handed to the system instead of the WebView.
                                urlProcessed = openExternalUrl(url);
                            }
                        }else{
                            // Only these prefixes leave the app when the URL has four or fewer
                            // segments. Other short links, such as ordinary http pages, stay in
                            // the WebView.
                            boolean isCustomScheme = (url.startsWith("ptview:")) || (url.startsWith("pttaxi:"))
                                    || (url.startsWith("whatsapp:")) || (url.startsWith("tel:")) || (url.startsWith("geo:"))
                                    || (url.startsWith("mailto:")) || (url.startsWith("https://plus.google.com/"))
                                    || (url.startsWith("https://www.facebook.com/")) || (url.startsWith("https://twitter.com/"));
                            if(isCustomScheme){
                                urlProcessed = openExternalUrl(url);
                            }else {
                                // Returning false lets the WebView itself navigate to the link.
                                urlProcessed = false;
                            }
                        }
                    }else{
                        urlProcessed = openExternalUrl(url);
                    }
                }catch (Exception e){
                    Log.e(TAG, e.getMessage());
                    try {
                        urlProcessed = openExternalUrl(url);
                    } catch (Exception ex) {
                        Log.e(TAG, String.valueOf(ex.getMessage()));
                        urlProcessed = true;
                    }
                }
            }
            return urlProcessed;
        }
    }


    public void navigateToCouponsLists(View v){
        // Delegates to onBackPressed, which finishes this screen and returns to whatever launched
        // it.
        this.onBackPressed();
    }


}
