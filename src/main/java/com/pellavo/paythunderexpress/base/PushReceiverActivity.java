/*
 * Base activity that listens for the "push_aceptar_pago" broadcast only while in the foreground
 * and hands its extras to the subclass. onResume registers the receiver and marks the application
 * manager ready with this activity as its context; onPause undoes both, so the register and
 * unregister calls stay paired.
 */
package com.pellavo.paythunderexpress.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pellavo.paythunderexpress.ApplicationManager;

public abstract class PushReceiverActivity extends AppCompatActivity
{
    private IntentFilter pushFilter = null;
    private BroadcastReceiver pushReceiver = null;
    private ApplicationManager appManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pushFilter = new IntentFilter("push_aceptar_pago");
        pushReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, final Intent intent1)
            {
                // getExtras returns null when the intent carries no extras, so subclasses must
                // accept a null Bundle.
                onPushReceived(intent1.getExtras());
            }
        };
        // Cast relies on the manifest application class being ApplicationManager.
        appManager = (ApplicationManager)getApplicationContext();
    }

    protected void onResume()
    {
        super.onResume();
        this.registerReceiver(pushReceiver, pushFilter);

        appManager.setContext(this);
        appManager.setReady(true);
    }

    protected void onPause()
    {
        super.onPause();
        this.unregisterReceiver(pushReceiver);

        appManager.setContext(null);
        appManager.setReady(false);
    }

    /**
     * Called on the main thread for each matching broadcast received between onResume and onPause.
     */
    public abstract void onPushReceived(Bundle pushObj);
}
