/*
 * Shows the FAQ page in a JavaScript-enabled WebView, picking Spanish or English by the device
 * language.
 */
package com.pellavo.paythunderexpress;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.webkit.WebView;

import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.util.CipherUtil;

import java.util.Locale;

public class HelpSupportActivity extends AppCompatActivity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_web_view);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Only the language code "es" selects the Spanish address. Each constant goes through
        // CipherUtil.decipher before loading.
        if (Locale.getDefault().getLanguage().equals("es")) {
            webView.loadUrl(CipherUtil.decipher(Constantes.URL_LINK_FAQ_ES));
        }else{
            webView.loadUrl(CipherUtil.decipher(Constantes.URL_LINK_FAQ_EN));
        }
    }
    @Override
    public void onDestroy() {
        // Passing true also deletes the cached disk files.
        webView.clearCache(true);
        super.onDestroy();
    }

}
