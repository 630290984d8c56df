/*
 * Shows an operation's details from the "url" extra. The loading layout appears first. Then one of
 * three things happens: an error layout when there is no URL, a hand-off of a ptview-scheme URL to
 * another activity through ACTION_VIEW followed by finish, or a WebView load behind a progress
 * dialog. A NullPointerException, such as when there are no extras, is caught and leaves the
 * loading layout on screen.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pellavo.paythunderexpress.util.AppUtils;

public class OperationDetailWebActivity extends AppCompatActivity {

    private WebView webView;
    private Context context;
    private String url = null;
    private ProgressDialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // layout_loading is shown while the extras are inspected, before the final layout is
        // chosen.
        setContentView(R.layout.layout_loading);

        context = this;

        try {
            Bundle extras = getIntent().getExtras();
            // Get the String containing the URL
            url = extras.getString("url");

            if (url == null) {
                setContentView(R.layout.error_loading_operation_details);
                ((TextView) findViewById(R.id.message)).setText(R.string.no_url_received);
            } else {
                // The content view is switched before the scheme check, so navigateTo can find
                // R.id.webView.
                setContentView(R.layout.activity_detail_operation_web);

                if ( handleCustomScheme() ) {
                    finish();
                } else {
                    navigateTo(url);
                }
            }
        } catch(NullPointerException e) {

        }
    }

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

    private void navigateTo(String url) {
        if (url != null) {
            try {
                // The progress dialog is created only while the activity is not finishing.
                if (!isFinishing()) {
                    loadingDialog = new ProgressDialog(this);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.show();
                }

                webView = (WebView) findViewById(R.id.webView);
                WebSettings wvSettings = webView.getSettings();
                webView.setInitialScale(30);
                wvSettings.setUseWideViewPort(true);
                wvSettings.setBuiltInZoomControls(true);
                wvSettings.setSupportZoom(true);
                wvSettings.setJavaScriptEnabled(true);
                wvSettings.setLoadWithOverviewMode(true);
                wvSettings.setDomStorageEnabled(true);


                // Every page that finishes loading dismisses the progress dialog.
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.e("***", "onPageFinished");
                        loadingDialog.dismiss();
                    }

                });

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                webView.loadUrl(url);
            } catch (NullPointerException e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is only set up when a regular URL was loaded
        if (webView != null) {
            // Passing true also clears the disk cache files.
            webView.clearCache(true);
        }
        super.onDestroy();
    }

}
