/*
 * Shows whatever follow-up the launching intent asks for: a plain text message, a web page inside
 * a WebView, or an action dialog from NavigationHelper. onCreate must call readExtras before
 * bindViews and handleNextAction, because the switch and its helpers read the fields that
 * readExtras fills. The window is marked secure and locked to portrait before any content appears.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pellavo.paythunderexpress.helper.NavigationHelper;
import com.pellavo.paythunderexpress.util.AppUtils;

public class NextActionActivity extends AppCompatActivity {
    private String messageKey;
    private String title;
    private String messageBody;
    private String actionData;
    private String nextActionType;
    private String url;
    private WebView webView;
    private TextView messageView;
    public final String TAG = NextActionActivity.class.getName();
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Disable screenshots
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_next_action);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        readExtras();
        bindViews();
        handleNextAction();

    }

    /**
     * Each missing extra becomes an empty string. An empty or missing "na.t" falls back to
     * "message", so a bare intent still shows the (possibly empty) body text.
     */
    private void readExtras(){
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString("m.title");
            if(title == null) title = "";

            messageBody = bundle.getString("na.m");
            if(messageBody == null) messageBody = "";

            messageKey = bundle.getString("m");
            if(messageKey == null) messageKey = "";

            actionData = bundle.getString("a");
            if(actionData == null) actionData = "";

            url = bundle.getString("na.url");
            if(url == null) url = "";

            nextActionType = bundle.getString("na.t");
            if(nextActionType == null) nextActionType = "";
            if(nextActionType.isEmpty()) nextActionType = "message";

            Log.e("***TITULO: ", title);
            Log.e("***MESSAGE: ", messageBody);
        }
    }

    private void bindViews(){
        this.webView = (WebView) findViewById(R.id.webView_next_action);
        this.messageView = (TextView) findViewById(R.id.txt_message_next_action);
    }

    private void handleNextAction(){
        setTitle(title);
        setupWebView();
        // A type other than "url", "message" or "action" matches no case, so both views keep their
        // layout visibility and nothing is loaded.
        switch (nextActionType){
            case "url":
                messageView.setVisibility(View.GONE);
                // A "ptview" link is handed to another activity and this screen closes. Any other
                // link, or a failed hand-off, is loaded in the WebView instead.
                if (tryOpenPtView())
                {
                    finish();
                }
                else
                {
                    showLoadingAndLoadUrl();
                }
                break;
            case "message":
                webView.setVisibility(View.GONE);
                showMessage();
                break;
            case "action":
                messageView.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                launchAction();
                break;
        }
    }

    private void showMessage(){
        this.messageView.setText(messageBody);
    }

    public boolean tryOpenPtView()
    {
        boolean result = false;

        try
        {
            if (url != null) {

                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                AppUtils.logMessage("##### SCHEME", " " + scheme);

                if(scheme.equals("ptview")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    result = true;
                }
            }
        }
        catch (Throwable ignored){}
        return result;
    }


    /**
     * Runs for every action type before the switch, so the WebView is configured even when it
     * stays hidden. The page starts at 30 percent scale, and overview mode fits wide pages to the
     * screen.
     */
    private void setupWebView(){
        WebSettings webSettings = webView.getSettings();
        webView.setInitialScale(30);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // The dialog exists only once showLoadingAndLoadUrl has created it. The client
                // therefore depends on that method making the dialog before it starts loading.
                progressDialog.dismiss();
            }
        });
    }

    private void showLoadingAndLoadUrl(){
        // The dialog is created and shown before loadUrl, so onPageFinished always finds a dialog
        // to dismiss.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        webView.loadUrl(url);
    }

    private void launchAction(){
        NavigationHelper navigationHelper = new NavigationHelper();
        navigationHelper.showDialogForAction(this, actionData);
    }

    @Override
    public void onDestroy()
    {
        // Passing true also removes the WebView's disk cache files, not just its in-memory cache.
        webView.clearCache(true);
        super.onDestroy();
    }
}
