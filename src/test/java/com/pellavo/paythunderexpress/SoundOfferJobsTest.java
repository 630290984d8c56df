package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.pellavo.mobile.sdk.ui.activity.ProductPTActivity;
import com.pellavo.paythunderexpress.fcm.MyFcmListenerService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.AppServer;
import standin.ServerState;

/** An offer pushed by sound (ProductOfferSync) fetched, stored, notified, and its screen. */
@RunWith(RobolectricTestRunner.class)
public class SoundOfferJobsTest {
    private AppServer server;
    private ServerState.Account user;
    private ServerState.Merchant shop;
    private ServerState.Offer offer;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
        TestSupport.clearRealm();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        shop = server.state.addMerchant("Zapatería Sol", "Calle Sol 3", 40.41, -3.70);
        offer = server.state.addOffer(shop, "Zapatillas -20%", "40,00", "50,00", 0);
        TestSupport.logIn(user);
    }

    private void push(String com, String pro) throws Exception {
        JSONObject datos = new JSONObject();
        datos.put("to", "pt.req.sound");
        datos.put("com", com);
        datos.put("pro", pro);
        datos.put("u", user.email);
        Bundle b = new Bundle();
        b.putString("datos", datos.toString());
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onMessageReceived(new RemoteMessage(b));
    }

    @Test
    public void anOfferPushedBySoundIsNotifiedAndOpensItsProductScreen() throws Exception {
        push(String.valueOf(shop.id), String.valueOf(offer.id));
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return notifications.size() == 1;
            }
        });
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Zapatillas -20%", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ProductPTActivity.class.getName(), open.getComponent().getClassName());

        ProductPTActivity screen = Robolectric.buildActivity(ProductPTActivity.class, open).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView description = (TextView) screen.findViewById(com.pellavo.paythunderexpress.R.id.tvDescription);
        assertEquals("Zapatillas -20% en Zapatería Sol", description.getText().toString());
        assertEquals(0, notifications.size());

        // pushed again: already stored, not notified twice
        push(String.valueOf(shop.id), String.valueOf(offer.id));
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }
}
