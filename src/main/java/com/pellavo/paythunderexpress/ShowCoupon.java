/*
 * Shows a coupon whose address arrives in the "url" extra. An address with the ptview scheme is
 * handed to an external ACTION_VIEW intent and the activity closes at once. Any other address is
 * loaded in the WebView through an embedded document viewer, behind a progress dialog that is
 * dismissed when the page finishes. Once loading starts, CouponWebClient handles link taps. It
 * tries AppUtils.handleDeepLink first, then sends ptview links out and lets the WebView load
 * everything else. The WebView cache is cleared when the activity is destroyed.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.util.AppUtils;

public class ShowCoupon extends AppCompatActivity {

    private Context context;
    private String url;
    private WebView webView;
    private ProgressDialog progress = null;
    private int webViewWidth=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_show_coupon);
        // Orientation is locked to portrait, so a rotation does not recreate the activity and
        // reload the document.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Bundle bundle = this.getIntent().getExtras();
        this.context = this;
        // A missing "url" extra leaves url null, which handleCustomScheme treats as not a custom
        // scheme.
        url  = bundle.getString("url");
        webView = (WebView)findViewById(R.id.webView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // This first client only dismisses the dialog. loadCouponPage replaces it with
        // CouponWebClient before any page is loaded.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                progress.dismiss();
            }
        });
        try {
            // The listener records the WebView width after the first layout pass, then removes
            // itself so it runs only once.
            webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    webViewWidth=webView.getWidth();
                    webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }catch (Throwable t){
            Toast.makeText(this.context, this.context.getString(R.string.error_operacion), Toast.LENGTH_LONG).show();
        }
        if(this.handleCustomScheme()){
            finish();
        }else {
            loadCouponPage();
        }
        // Analytics
        Tracker tracker = ((ApplicationManager)getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        tracker.setScreenName(getTitle().toString());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onDestroy(){
        webView.clearCache(true);
        super.onDestroy();
    }

    /**
     * A URL without a scheme gives a null scheme. The equals call then throws, the catch swallows
     * it, and the method returns false, so the page is loaded normally.
     */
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

    private void loadCouponPage(){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new CouponWebClient());
        // The coupon address is appended as is to this embedded viewer prefix. The WebView
        // therefore loads the viewer page with the coupon as its "url" parameter.
        String pdf = "https://docs.google.com/gview?embedded=true&url=";
        // The dialog is created and shown before loadUrl, so onPageFinished always finds a dialog
        // to dismiss.
        this.progress = new ProgressDialog(this);
        this.progress.setMessage(getString(R.string.loading_coupon));
        this.progress.show();
        webView.loadUrl(pdf+url);
    }

    private class CouponWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            progress.dismiss();
        }
        /**
         * Returning true stops the WebView from loading the link itself. Returning false lets it
         * navigate inside the page as usual.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean urlProcessed;
            if (!AppUtils.handleDeepLink(url, context, ShowCoupon.this)){
                if(url.startsWith("ptview:")){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    urlProcessed = true;
                }else{
                    urlProcessed = false;
                }
            }else{
                urlProcessed = true;
            }
            return urlProcessed;
        }
    }

    /**
     * Its single View parameter matches the signature of a layout onClick handler. This screen is
     * finished before the coupon list is started, so it is not kept below the list.
     */
    public void navigateToCouponsLists(View v){
        Intent i = new Intent(this, ListaCupones.class);
        this.finish();
        startActivity(i);
    }
}
