/*
 * Shows a push message: with no "url" extra, the title and body appear in a message panel. A
 * ptview-scheme URL is handed to another activity. Any other URL loads in a WebView through
 * CustomWebViewClient, which routes each navigation: AppUtils deep links, ptview links,
 * semicolon-separated links carrying an "S.m=" value (rewritten to walletapp URIs), pages of the
 * app's own host kept in place, and everything else sent to external apps. loadPaymentPage shows a
 * progress dialog that onPageFinished dismisses.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.util.AppUtils;

public class P2PWebview extends AppCompatActivity {
    private static final String TAG = P2PWebview.class.getName();
    private String url, title, body;
    private WebView webView;
    private Context context;
    private LinearLayout messageContent, webviewContent;
    private ProgressDialog loadingDialog = null;
    private TextView titleText, messageText;
    /**
     * Holds the WebView width measured after the first layout pass; it stays 0 until then.
     */
    private int webViewWidth = 0;
    private boolean urlHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_p2p_webview);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        webviewContent = (LinearLayout) findViewById(R.id.webview_content);
        messageContent = (LinearLayout) findViewById(R.id.message_content);
        titleText = (TextView) findViewById(R.id.tv_title);
        messageText = (TextView) findViewById(R.id.tv_message);
        Bundle extras = getIntent().getExtras();
        context = this;

        url = extras.getString("url");
        title = extras.getString("m.title");
        body = extras.getString("m.body");

        webView = (WebView) findViewById(R.id.webView);
        // Zoom, overview mode and a wide viewport are set for both branches, before the branch is
        // known.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // This client applies only until loadPaymentPage replaces it with CustomWebViewClient.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingDialog.dismiss();
            }

        });
        try {
            // The listener removes itself on its first call, so the width is recorded once.
            webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // At this point the layout is complete and the
                    // dimensions of the WebView are known.
                    webViewWidth = webView.getWidth();

                    // Remove the listener when you're done
                    webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        } catch(Throwable t) {
            Log.e("ERROR: ", t.getMessage());
        }

        // The title comes straight from the "m.title" extra and may be null.
        setTitle(title);
        if (url == null) {
            Log.e("####", "NO URL");
            // Null title or body extras are shown as empty text, not as the word null.
            if (title != null) {
                titleText.setText(title);
            } else {
                titleText.setText("");
            }

            if (body != null) {
                messageText.setText(body);
            } else {
                messageText.setText("");
            }

            messageContent.setVisibility(View.VISIBLE);
            webviewContent.setVisibility(View.GONE);
        } else {
            Log.e("####", "URL: " + url);
            messageContent.setVisibility(View.GONE);
            webviewContent.setVisibility(View.VISIBLE);

            // A ptview URL is handed off and the activity finishes without creating the progress
            // dialog.
            if ( handleCustomScheme() ) {
                finish();
            } else {
                loadPaymentPage();
            }
        }

        //Google Analytics
        Tracker mTracker = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        mTracker.setScreenName(getTitle().toString());
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // finish runs before the normal Back handling, so the activity closes even if super does
        // nothing more.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // webView is always assigned in onCreate, so no null check is needed here.
        webView.clearCache(true);
        super.onDestroy();
    }

    /**
     * Returns true only for the exact lowercase scheme "ptview"; a URL without a scheme throws on
     * equals, the throw is caught, and the result is false.
     */
    public boolean handleCustomScheme() {
        boolean bRet = false;
        try {
            if (url != null) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();

                AppUtils.logMessage("##### SCHEME", " " + scheme);

                if (scheme.equals("ptview")) {
                    Intent intentMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intentMessage);

                    bRet = true;
                }
            }
        } catch(Throwable t) {

        }

        return bRet;
    }

    private void loadPaymentPage(){
        // JavaScript, plugins and DOM storage are turned on only for the payment page; from
        // Lollipop on, mixed HTTP content is never allowed.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // The dialog is created here, so the message-only branch never shows one.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        webView.loadUrl(url);
    }

    public void navigateToCouponsLists(View view) {
        onBackPressed();
    }

    /**
     * Custom WebView client that is set to the webview.
     *
     * Load errors are only logged; SSL errors cancel the load.
     * Links that are not our own pages are opened in other apps.
     */
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingDialog.dismiss();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are only logged; the dialog stays up until onPageFinished.
            AppUtils.logMessage("#### ESTOY AQUI"," -onReceivedError-");
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            AppUtils.logMessage("#### ESTOY AQUI"," -onReceivedSslError-");
            // Cancelling stops the load, so the page is never shown over a failed TLS check.
            handler.cancel();
        }

        /**
         * Always returns true, so callers report the URL as handled and the WebView does not load
         * it.
         */
        public boolean openExternalUrl(String url) {
            //open the url in other app
            Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            P2PWebview.this.startActivity(externalIntent);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Starts as true, meaning the WebView will not load the URL; only the own-host branch
            // sets it to false.
            boolean bRet = true;

            // Check if it is a deep link
            if( !AppUtils.handleDeepLink(url, context, P2PWebview.this) ) {
                AppUtils.logMessage("#### ESTOY AQUI", "");

                if (url.startsWith("ptview:")) {
                    Intent intentMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intentMessage);
                } else {
                    //check if the url is for one of our own pages
                    String message = null;

                    try {
                        String[] texts = url.split(";");

                        //We search if we're dealing with one of our own urls
                        if (texts != null) {
                            // Links with more than four parts are checked for S.m= in the fourth
                            // part; if it is missing, the link goes to an external app.
                            if (texts.length > 4) {
                                if (texts[3].toString().startsWith("S.m=")) {
                                    message = texts[3].toString().substring(4);
                                }

                                if (message != null) {
                                    Uri uri = Uri.parse("walletapp://?m=" + message);
                                    Intent intentMessage = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intentMessage);
                                } else {
                                    bRet = openExternalUrl(url);
                                }
                            } else {
                                // URLs with four or fewer parts that contain the app's own host
                                // string return false, so the WebView loads them in place.
                                if (url.contains("walletapp.example")) {
                                    bRet = false;
                                } else {
                                    bRet = openExternalUrl(url);
                                }
                            }
                        } else {
                            bRet = openExternalUrl(url);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        bRet = openExternalUrl(url);
                    }
                }
            }

            return bRet;
        }
    }

}
