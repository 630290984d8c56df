package com.pellavo.mobile.sdk.service.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pellavo.mobile.sdk.device.NotificationHelper;
import com.pellavo.mobile.sdk.ui.activity.ProductPTActivity;

/**
 * Target of a product notification (ProductNotifier): the extra "notification_id" is the product
 * id. It cancels that notification, opens the product's detail screen and finishes.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                long productId = Long.parseLong(extras.getString("notification_id"));
                NotificationHelper.cancelNotification(this, productId);
                Intent intent = new Intent(this, ProductPTActivity.class);
                intent.putExtra("com.pellavo.mobile.sdk.ui.activity.productid", Long.valueOf(productId));
                intent.putExtra("com.pellavo.mobile.sdk.utils.notif_id", Long.valueOf(productId));
                startActivity(intent);
            } catch (RuntimeException e) {
                Log.e(NotificationActivity.class.getName(), "Notificación sin producto: " + e.getMessage());
            }
        }
        finish();
    }
}
