/*
 * Entry activity for a link carrying a payment terminal reference. onCreate, or onNewIntent when
 * the activity is reused, reads the query of the Intent's data URI and forwards to
 * LoadingActivity, or otherwise to SearchOffersActivity, then finishes itself. Both entry points
 * run the same routing, so a change to one must be copied to the other.
 */
package com.pellavo.paythunderexpress;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

public class AceptarPagoTPV extends AppCompatActivity {

    /**
     * Log TAG for this class
     */
    public final String logTag = AceptarPagoTPV.class.getName();

    private Context context = null;

    /**
     * On create activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loading);

        // FLAG_SECURE keeps this window out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        this.context = this;

        Intent intent = getIntent();

        // Precondition: the launching Intent has a data URI, since getData's result is used
        // without a null check.
        Uri uri = intent.getData();

        if (uri.getQueryParameterNames().contains("tpv")) {

            // For a URI ending in ?tpv=123 this yields "123", which becomes op_id for
            // LoadingActivity with operation code 6. With "tpv=" and no value it is an empty
            // string.
            final String tpv = uri.getQueryParameter("tpv");

            Intent intentLoading = new Intent(this.context, LoadingActivity.class);
            intentLoading.putExtra("operation", 6);
            intentLoading.putExtra("op_id", tpv);

            // NEW_TASK with CLEAR_TASK discards the existing task, so the started activity becomes
            // its only activity and back does not return here.
            intentLoading.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            this.context.startActivity(intentLoading);

            finish();

        } else {

            Intent intentBuscarOfertas = new Intent(this.context, SearchOffersActivity.class);

            intentBuscarOfertas.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            this.context.startActivity(intentBuscarOfertas);

            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        this.context = this;

        Uri uri = intent.getData();

        if (uri.getQueryParameterNames().contains("tpv")) {

            final String tpv = uri.getQueryParameter("tpv");

            Intent intentLoading = new Intent(this.context, LoadingActivity.class);
            intentLoading.putExtra("operation", 6);
            intentLoading.putExtra("op_id", tpv);

            intentLoading.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            this.context.startActivity(intentLoading);

            finish();

        } else {

            Intent intentBuscarOfertas = new Intent(this.context, SearchOffersActivity.class);

            intentBuscarOfertas.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            this.context.startActivity(intentBuscarOfertas);

            finish();
        }
    }
}
