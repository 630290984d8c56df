/*
 * Shows an offer page from the intent's "url" extra in a portrait-only WebView, or hands the URL
 * to another app when its scheme is "ptview". onCreate sets up the view, records its laid-out
 * width once, then picks either handlePtViewScheme or loadPage. loadPage swaps in
 * OfferWebViewClient, turns on JavaScript, blocks mixed content on newer platforms and shows a
 * progress dialog, which the client dismisses when a page finishes. Links tapped in the page go
 * through shouldOverrideUrlLoading, which sends most of them to external apps and keeps only
 * portal links inside the WebView.
 */
package com.pellavo.mobile.sdk.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pellavo.mobile.sdk.R;
import com.pellavo.mobile.sdk.service.util.LogUtils;

@SuppressWarnings("FieldCanBeLocal")
public class ShowOffer extends AppCompatActivity {

    private Context context;
    private WebView webView;
    private ProgressDialog progressDialog = null;
    /**
     * Set from the WebView's width after the first layout pass and stays 0 until then.
     */
    private int pageWidth = 0;
    private String url;
    private boolean loaded = false;
    private static final String tag = ShowOffer.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_offer);

        // Keep activity in portrait mode only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //inhabilita landscape

        context = this;
        // The intent must carry extras; a missing "url" leaves url null, which handlePtViewScheme
        // treats as not handled.
        url = getIntent().getExtras().getString("url");

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // This first client only dismisses the dialog; loadPage replaces it, and on the ptview
        // path no page is loaded.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
            }
        });
        try {
            ViewTreeObserver vto = webView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    pageWidth = webView.getWidth();
                    // The listener removes itself after its first call, so pageWidth keeps only
                    // the first layout's width.
                    webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        } catch (Throwable e) {
            Log.e("ERROR: ", e.getMessage());
            Toast.makeText(context, context.getString(R.string.error_operacion), Toast.LENGTH_LONG).show();
        }

        // A 'ptview:...' URL is handed to another activity and this one closes;
        // otherwise the offer page is loaded here.
        if (handlePtViewScheme())
            finish();
        else
            loadPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            webView = (WebView) findViewById(R.id.webView);
        } catch (Exception e) {}
    }

    @Override
    public void onDestroy(){
        // Passing true also clears the cached files on disk when the activity is destroyed.
        webView.clearCache(true);
        super.onDestroy();
    }

    private void loadPage() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new OfferWebViewClient());

        // setMixedContentMode exists from API 21, hence the check for more than 20; HTTPS pages
        // then do not load HTTP subresources.
        if (Build.VERSION.SDK_INT > 20)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // The dialog is created before loadUrl so onPageFinished has one to dismiss.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_offer));
        progressDialog.show();

        webView.loadUrl(url);
    }

    /**
     * Returns true only when url parses with the scheme "ptview" and the viewer was started; a URL
     * with no scheme makes equals throw, which is caught and gives false.
     */
    public boolean handlePtViewScheme() {
        boolean schemeHandled = false;

        try {
            if (url != null) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                LogUtils.logIfEnabled("##### SCHEME", " " + scheme);
                if (scheme.equals("ptview") ) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    schemeHandled = true;
                }
            }
        } catch (Throwable e) {
        }

        return schemeHandled;
    }

    private class OfferWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            progressDialog.dismiss();
        }

        /**
         * Always returns true, so a caller using it reports the URL as handled and the WebView
         * does not load it.
         */
        public boolean openIntentUrl(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // true tells the WebView not to load the URL itself; false lets it navigate inside the
            // page.
            boolean processed = true;

            if (url.startsWith("ptview:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else {
                try {
                    String [] paramArray = url.split(";");
                    if (paramArray != null) {
                        if (paramArray.length > 4) {
                            // We are interested in the 4th parameter value, prefixed with 'S.m='.
                            String actionValue = null;
                            if (paramArray[3].toString().startsWith("S.m="))
                                actionValue = paramArray[3].toString().substring(4);

                            if (actionValue != null) {
                                Uri uri = Uri.parse("pellavo://?m=" + actionValue);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } else
                                processed = openIntentUrl(url);
                        } else {
                            // With four parts or fewer, which covers any plain link without
                            // semicolons, the URL opens externally unless it contains the portal
                            // host; portal links are loaded in the WebView.
                            if (!url.contains("offers-portal.example")) {
                                processed = openIntentUrl(url);
                            } else {
                                processed = false;
                            }
                        }
                    } else {
                        processed = openIntentUrl(url);
                    }
                } catch (Exception e) {
                    Log.e(tag, e.getMessage());
                    // After any error the URL is still handed to an external app; if that also
                    // throws, processed stays true and the WebView does not load the link.
                    try {
                        processed = openIntentUrl(url);
                    } catch (Exception ex) {
                        Log.e(tag, String.valueOf(ex.getMessage()));
                    }
                }
            }

            return processed;
        }
    }
}
