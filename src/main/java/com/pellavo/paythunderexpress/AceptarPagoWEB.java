/*
 * Shows a bank payment page in a WebView. onCreate flags a web payment as active in the session
 * manager (onDestroy clears it), takes the target from the "url" extra, deletes cookies and
 * configures the WebView. It then either passes a ptview link to another app and finishes, or
 * loads the page behind a progress dialog that onPageFinished dismisses. Back and the action bar
 * home button both go through showExitDialog, whose accept button ends the activity.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.util.AppUtils;

public class AceptarPagoWEB extends AppCompatActivity {

    private WebView webView;

    private Context context = null;

    private TextView codeText;

    private String url;

    private ProgressDialog progressDialog = null;

    private ApplicationManager appManager = null;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_aceptar_pago_web);

        this.context = this;
		// The cast requires the manifest's application class to be ApplicationManager.
		this.appManager = (ApplicationManager) this.context.getApplicationContext();

        this.appManager.getSessionManager().setWebPaymentActive(true);

        Bundle extras = getIntent().getExtras();

        // getExtras is used without a null check, so the Intent must carry extras.
        this.url = extras.getString("url");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        try {

            AppUtils.logMessage("####", "Se eliminan las cookies para realizar un pago web...");

            CookieManager cookieManager = CookieManager.getInstance();

            // removeAllCookies exists from API 21, so on older devices earlier cookies stay in
            // place. The null callback means no completion notice is delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(null);
            }

        } catch (Throwable ex) {
            Log.e("ERROR: ", ex.getMessage());
        }

        this.webView = (WebView) findViewById(R.id.webView);

        WebSettings settings = this.webView.getSettings();

        try {

            this.webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    // Deferring to super keeps the WebView's default alert handling.
                    return super.onJsAlert(view, url, message, result);
                }
            });

        } catch (Throwable e) {

            Log.e("ERROR: ", e.getMessage());

            Toast.makeText(this.context, this.context.getString(R.string.error_operacion), Toast.LENGTH_LONG).show();
        }

        // A 30 percent initial scale, together with wide viewport and overview mode, starts the
        // page zoomed out, and pinch zoom is enabled below.
        this.webView.setInitialScale(30);
        settings.setUseWideViewPort(true);

        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);

        this.codeText = (TextView) findViewById(R.id.txt_codigo);

        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                try {
                    // progressDialog is set in loadPage. onPageFinished may fire more than once,
                    // for example on redirects, and dismissing twice is harmless; the catch covers
                    // a null dialog.
                    AceptarPagoWEB.this.progressDialog.dismiss();
                } catch (Throwable e) { Log.e("Error dismiss", " " + e.getMessage()); }
            }
        });

        // The WebViewClient is installed above before loadPage runs, so the first page load
        // already reports to onPageFinished.
        if (tryOpenCustomScheme()) {

            finish();

        } else {

            loadPage();
        }

        // finish() does not return early, so the screen view is tracked even on the ptview path.
        Tracker tracker = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        tracker.setScreenName(getTitle().toString());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * On back pressed
     */
    @Override
    public void onBackPressed() {

        this.showExitDialog();
    }

    /**
     * On activity destroy
     */
    @Override
    public void onDestroy() {

        appManager.getSessionManager().setWebPaymentActive(false);

        // clearCache(true) also removes disk-cached files, so the next payment starts without
        // cached pages.
        this.webView.clearCache(true);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retorno = false;

        // The item id is autoboxed here, and the comparison below unboxes it, so it compares
        // values.
        Integer iId = item.getItemId();

        if (iId == android.R.id.home) {

            showExitDialog();

            retorno = true;

        } else {

            retorno = super.onOptionsItemSelected(item);
        }

        return retorno;
    }

    /**
     * Load WebView page
     */
    public void loadPage() {

        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getString(R.string.connecting_to_your_bank));
        this.progressDialog.show();

        this.webView.loadUrl(this.url);
    }

    /**
     * Reached only from the exit dialog's accept button.
     */
    private void cancelAndFinish() {

        finish();

        setResult(RESULT_CANCELED);
    }

    public void showExitDialog() {

        android.support.v7.app.AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(getString(R.string.app_name));

        dialog.setMessage(getString(R.string.quiere_rechazar_op));

        dialog.setIcon(R.drawable.infoicon);
        dialog.setPositiveButton(getString(R.string.action_accept), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                cancelAndFinish();
            }
        });

        // The empty listener just closes the dialog and leaves the payment page open.
        dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        dialog.show();
    }

    public boolean tryOpenCustomScheme() {

        boolean retorno = false;

        try {

            if (this.url != null) {

                final String scheme = Uri.parse(this.url).getScheme();

                AppUtils.logMessage("##### SCHEME", " " + scheme);

                if (scheme.equals("ptview")) {

                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));

                    startActivity(intent);

                    retorno = true;
                }
            }

        } catch (Throwable e) { }

        return retorno;
    }
}
