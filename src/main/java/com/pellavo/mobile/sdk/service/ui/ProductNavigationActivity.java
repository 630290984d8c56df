/*
 * Acts as a layout-less trampoline: it cancels the notification named in the extras, opens the
 * "url" extra in whichever app handles ACTION_VIEW, and finishes at once.
 */
package com.pellavo.mobile.sdk.service.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pellavo.mobile.sdk.service.startup.SdkApplication;

public class ProductNavigationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if(extras != null) {
           String notificationId = extras.getString("notification_id");
           try {
                SdkApplication app = (SdkApplication)getApplicationContext();
                app.cancelNotification(Integer.parseInt(notificationId));
               } catch (Throwable t) {}

           String url = extras.getString("url");
           if (url != null && !url.toLowerCase().startsWith("http"))
           {
               url = "http://"+url;
           }
           if (url != null) {
               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
               startActivity(intent);
           }
       }
       // Runs even when there are no extras, so the activity never stays on screen.
       finish();
    }

}
