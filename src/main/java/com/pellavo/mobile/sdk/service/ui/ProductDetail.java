/*
 * Hosts a ProductDetailFragment for the product id passed in the launching intent, then cancels
 * the notification that led here. The fragment is added only on a fresh start, because after
 * recreation the fragment manager restores it itself. Any failure while cancelling, such as a
 * missing or non-numeric notification id, is swallowed so the screen still opens.
 */
package com.pellavo.mobile.sdk.service.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pellavo.mobile.sdk.R;
import com.pellavo.mobile.sdk.service.startup.SdkApplication;
import com.pellavo.mobile.sdk.service.ui.fragment.ProductDetailFragment;

public class ProductDetail extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);

        if (savedInstanceState == null) {
            String productId = getIntent().getExtras().getString("product_id");
            ProductDetailFragment fragment = ProductDetailFragment.newInstance(productId);

            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
        try {
            String notificationId = getIntent().getExtras().getString("notification_id");
            SdkApplication app = (SdkApplication) getApplicationContext();
            // The id arrives as a string and is parsed to an int, e.g. "42" cancels notification
            // 42.
            app.cancelNotification(Integer.parseInt(notificationId));
        }
        catch (Throwable t){}
    }
}
