/*
 * Entry point for an offer notification. Each intent, whether first or new, first cancels its
 * notification and then either opens a URL in another app or shows an OfferFragment built from the
 * same extras. onCreate inflates the layout only on the fragment path and finishes when there are
 * no extras. onNewIntent reuses the existing container and replaces whatever fragment it holds.
 */
package com.pellavo.mobile.sdk.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.pellavo.mobile.sdk.R;
import com.pellavo.mobile.sdk.device.NotificationHelper;
import com.pellavo.mobile.sdk.ui.fragment.OfferFragment;

public class ProductPTActivity extends AppCompatActivity {

    public final String tag = ProductPTActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // On the URL path the layout is never set, because the activity finishes right after
            // starting the viewer.
            if (!handleViewUrl(extras)) {
                setContentView(R.layout.pellavo_activity);
                showOfferFragment(extras);
            }
        } else {
            Log.e(tag, "No product info received!");
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        // A new intent without extras leaves the current fragment in place.
        if (extras != null && !handleViewUrl(extras)) {
            showOfferFragment(extras);
        }
    }

    /**
     * View a URL, if required.
     *
     * @return true if the activity was launched for viewing a URL
     */
    private boolean handleViewUrl(Bundle extras) {
        // Cancel the notification
        NotificationHelper.cancelNotification(this, extras.getLong("com.pellavo.mobile.sdk.utils.notif_id"));
        // Check if the activity was launched for viewing a URL
        boolean shouldViewUrl = extras.getBoolean("com.pellavo.mobile.sdk.ui.activity.view_url");
        // The return value follows the flag alone: if startActivity throws, finish is skipped and
        // the fragment is still not shown.
        if (shouldViewUrl) {
            String url = extras.getString("com.pellavo.mobile.sdk.ui.activity.url");
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                finish();
            } catch (Exception e) {
                Log.e(tag, "Unable to load URL!");
            }
        }

        return shouldViewUrl;
    }

    private void showOfferFragment(Bundle extras) {
        OfferFragment fragment = new OfferFragment();
        // The whole extras bundle becomes the fragment's arguments, so OfferFragment reads the
        // product id under the same key.
        fragment.setArguments(extras);

        // Show the offer fragment in the container
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
