/*
 * Loads a terms-and-conditions page into a JavaScript-enabled WebView. The URL comes from
 * ApplicationManager, or, when that is null or empty, from a deciphered constant chosen by device
 * language. A ProgressDialog is shown just before loading and dismissed by the WebView client when
 * the page finishes. URLs the page navigates to are first offered to AppUtils.handleDeepLink, then
 * ptview: links go out as ACTION_VIEW intents, and everything else loads in the WebView itself.
 */
package com.pellavo.paythunderexpress;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;

import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CipherUtil;

import java.util.Locale;

public class TermsAndConditionsActivity extends AppCompatActivity {

    private WebView webView;
    private Context context;
    /**
     * Set once, on the first global layout pass; until then it stays zero.
     */
    private int webViewWidth = 0;
    /**
     * Created in loadTermsUrl; the page-finished callbacks dismiss it, so it must exist before any
     * page load starts.
     */
    private ProgressDialog progressDialog = null;

    private ApplicationManager appManager = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        appManager = (ApplicationManager) getApplicationContext();

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_web_view);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);


        // loadTermsUrl installs TermsWebViewClient later, which replaces this client before the
        // URL is loaded.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                progressDialog.dismiss();

            }
        });

        try {
            // The width is only known after layout, so a one-shot listener reads it and then
            // unregisters itself instead of running on every later layout pass.
            webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    webViewWidth = webView.getWidth();
                    webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        } catch (Throwable e) {
            Log.e("ERROR: ", e.getMessage());
        }

        Button btnClose = (Button) findViewById(R.id.btn_close);
        btnClose.setVisibility(View.VISIBLE);
        loadTermsUrl();
    }

    @Override
    public void onDestroy() {
        // Passing true also removes disk-cached files, not only the in-memory cache, before the
        // activity is torn down.
        webView.clearCache(true);
        super.onDestroy();
    }


    private void loadTermsUrl() {
        // Only the language code is compared: a locale such as es_MX yields "es" and picks the
        // Spanish link, and any other language picks the English one.
        String language = Locale.getDefault().getLanguage();
        String url = appManager.getTermsAndConditions();
        if (url != null && !url.isEmpty()) {
            AppUtils.logMessage("###### URL DE TYC: ",url);
        } else {
            AppUtils.logMessage("###### URL POR DEFECTO ES: ", CipherUtil.decipher(Constantes.URL_LINK_LEGAL_ES));
            AppUtils.logMessage("###### URL POR DEFECTO EN: ", CipherUtil.decipher(Constantes.URL_LINK_LEGAL_EN));

            if (language.equals("es")) {
                url = CipherUtil.decipher(Constantes.URL_LINK_LEGAL_ES);
            } else {
                url = CipherUtil.decipher(Constantes.URL_LINK_LEGAL_EN);
            }
        }

        // Habilita soporte de javascript
        webView.getSettings().setJavaScriptEnabled(true);
        // Habilita soporte de plugins
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        // Set WebViewClient
        webView.setWebViewClient(new TermsWebViewClient());

        // Block mixed content on Lollipop and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // The dialog is shown right before loadUrl, so onPageFinished always finds a dialog to
        // dismiss.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        webView.loadUrl(url);
    }


    public void close(View view) {
        finish();
    }


    private class TermsWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, final String url) {
            AppUtils.logMessage("#######WebViewClient", "-onPageFinished-");
            progressDialog.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            AppUtils.logMessage("#######WebViewClient", "-shouldOverrideUrlLoading-");
            AppUtils.logMessage("#######WebViewClient_url", url);
            // Order matters: deep links are checked before the ptview: prefix, and returning false
            // lets the WebView load the URL itself.
            if (AppUtils.handleDeepLink(url, context, TermsAndConditionsActivity.this)) {
                return true;
            } else if (url.startsWith("ptview:")) {
                return openPtViewUrl(url);
            }
            return false;
        }

        /**
         * The URI is handed to the system as ACTION_VIEW; ptview is the scheme ViewManagerActivity
         * parses for its pantalla and a parameters.
         */
        public boolean openPtViewUrl(String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
        }
    }


}
