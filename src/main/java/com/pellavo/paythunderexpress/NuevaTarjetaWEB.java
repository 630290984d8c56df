/*
 * Posts card details received from the launching intent to the card validation endpoint and shows
 * the page returned in a WebView. onCreate marks the session as adding a card, clears cookies and
 * sets up the WebView along with a progress dialog that onPageFinished dismisses. It then calls
 * loadCardForm, which builds the URL-encoded form body. Back press asks for confirmation;
 * accepting reopens the card list as a new task, and finish() clears the session flag, the view
 * tree and the WebView cache.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.util.AppUtils;

public class NuevaTarjetaWEB extends AppCompatActivity {

    /**
     * The trailing "?" leaves the query empty, because loadCardForm sends every parameter in the
     * POST body instead.
     */
    public static String URL = Constantes.URL_TARJETAS_CONTROLLER+"/validateTarjeta?";
    private ProgressDialog loadingDialog = null;
    private ProgressDialog pendingDialog = null;
    private String cardAlias, cardNumber, phone, expiryMonth, expiryYear, cvv, email, terminalId;
    private WebView webView;
    private TextView codeText;
    private Context context;
    private ApplicationManager appManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and hides the window in the recents list, since card
        // number and CVV pass through this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_nueva_tarjeta_web);

        context = this;
        appManager = (ApplicationManager) context.getApplicationContext();

        // This flag is only set back to false in finish().
        appManager.getSessionManager().setAddingCard(true);

        Bundle bundle = getIntent().getExtras();
        cardAlias = bundle.getString("alias");
        cardNumber = bundle.getString("pan");
        phone = bundle.getString("telefono");
        expiryMonth = bundle.getString("mes");
        expiryYear = bundle.getString("ano");
        cvv = bundle.getString("cvv");
        email = bundle.getString("email");
        terminalId = bundle.getString("terminalId");

        // The isFinishing check avoids showing a dialog on an activity that is already closing.
        if ((loadingDialog == null) && (!this.isFinishing())) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.connecting_to_your_bank));
            loadingDialog.show();
        }


        try {
            AppUtils.logMessage("####", "Se eliminan las cookies para dar de alta una tarjeta...");
            // removeAllCookies exists only from API 21, so older devices keep their cookies; the
            // null callback means no completion notice is wanted.
            if (Build.VERSION.SDK_INT >= 21) {
                CookieManager.getInstance().removeAllCookies(null);
            }
        } catch (Throwable throwable) {
            Log.e("ERROR: ", throwable.getMessage());
        }


        webView = (WebView) findViewById(R.id.webView);
        WebSettings wvSettings = webView.getSettings();

        // A 30 percent initial scale, with wide viewport and overview mode, fits a desktop-width
        // page on screen; zoom controls let the user enlarge it.
        webView.setInitialScale(30);
        wvSettings.setUseWideViewPort(true);
        wvSettings.setBuiltInZoomControls(true);
        wvSettings.setSupportZoom(true);
        wvSettings.setDomStorageEnabled(true);
        wvSettings.setJavaScriptEnabled(true);
        wvSettings.setLoadWithOverviewMode(true);

        codeText = (TextView) findViewById(R.id.txt_codigo);




        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs for every finished page, redirects included; dismissing an already
                // dismissed dialog has no effect.
                loadingDialog.dismiss();
            }

        });

        // Locking to portrait avoids a rotation recreating the activity, which would run onCreate
        // again and repost the form.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        loadCardForm();

        //Google Analytics
        Tracker mTracker = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        mTracker.setScreenName(getTitle().toString());
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void finish() {
        // This resets the session flag set in onCreate on every exit path that goes through
        // finish().
        appManager.getSessionManager().setAddingCard(false);
        ((ViewGroup)this.getWindow().getDecorView()).removeAllViews();
        // Passing true also deletes the cache files on disk, not just the in-memory cache.
        webView.clearCache(true);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        confirmCancel();
    }

    private void loadCardForm() {
        StringBuffer buff = new StringBuffer();
        // Each value is URL-encoded so that "&" or "=" inside it cannot split fields; for example
        // an alias "Mi tarjeta" becomes "alias=Mi+tarjeta". The email is sent as "mail" and the
        // terminal id as "terminal".
        buff.append("telefono="+encodeParam(phone)).
                append("&").append("alias="+encodeParam(cardAlias)).
                append("&").append("pan="+encodeParam(cardNumber)).
                append("&").append("cvv="+encodeParam(cvv)).
                append("&").append("mes="+encodeParam(expiryMonth)).
                append("&").append("ano="+encodeParam(expiryYear)).
                append("&").append("mail="+encodeParam(email)).
                append("&").append("terminal="+encodeParam(terminalId));

        // The body is already pure ASCII after encoding, so the default charset of getBytes does
        // not change it.
        webView.postUrl(NuevaTarjetaWEB.URL, buff.toString().getBytes());
    }

    private static String encodeParam(String value) {
        // String.valueOf turns a missing extra into the text "null", so absent fields are still
        // sent.
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Java, so in practice this fallback returns raw
            // unencoded text only in theory.
            return text;
        }
    }

    private void confirmCancel(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(this.getString(R.string.app_name));
        builder.setMessage(this.getString(R.string.quiere_rechazar_nueva_tarjeta));
        builder.setIcon(R.drawable.infoicon);
        builder.setPositiveButton(this.getString(R.string.action_accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //go back to the card list
                Intent intent = new Intent(context, ListaTarjetasActivityFINAL.class);
                // These flags clear the current task, leaving the card list as its only activity,
                // so Back cannot return to this form.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                NuevaTarjetaWEB.this.finish();
            }
        });
        // This button only closes the dialog, leaving the user on the card page.
        builder.setNegativeButton(this.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //go back
            }
        });
        builder.show();
    }

}
