package com.pellavo.mobile.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageView;
import android.widget.ListView;

import com.pellavo.mobile.sdk.callback.OfferCallback;
import com.pellavo.mobile.sdk.model.BeaconResponse;
import com.pellavo.mobile.sdk.model.RequestBuilder;
import com.pellavo.mobile.sdk.service.PellaVoService;
import com.pellavo.mobile.sdk.service.database.products.ProductDao;
import com.pellavo.mobile.sdk.service.util.RealmQueries;
import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.mobile.sdk.ui.activity.ProductPTActivity;
import com.pellavo.mobile.sdk.wul4ibeacon.Beacon;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import io.realm.Realm;
import standin.AppServer;
import standin.ServerState;

/** The offer for a beacon fetched over the pinned TLS from the offer server, stored and notified. */
@RunWith(RobolectricTestRunner.class)
public class OfferJobsTest {
    private AppServer server;
    private ServerState.Merchant shop;
    private ServerState.Offer offer;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
        TestSupport.clearRealm();
        shop = server.state.addMerchant("Zapatería Sol", "Calle Sol 3", 40.41, -3.70);
        offer = server.state.addOffer(shop, "Zapatillas -20%", "40,00", "50,00", 0);
    }

    private Beacon beacon(long major, long minor) {
        Beacon b = new Beacon();
        b.setUuid("ultrasound");
        b.setMajor((int) major);
        b.setMinor((int) minor);
        return b;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void aBeaconsOfferIsFetchedStoredAndNotifiedOnce() throws Exception {
        PellaVoService.getInstance().handleBeacon(beacon(shop.id, offer.id));
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return notifications().size() == 1;
            }
        });
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("Zapatillas -20%", n.extras.getString(Notification.EXTRA_TITLE));
        // The offer's picture, downloaded from the server, is the notification's big picture.
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        Realm realm = Realm.getDefaultInstance();
        ProductDao stored = RealmQueries.findProductById(realm, String.valueOf(offer.id));
        assertNotNull(stored);
        assertEquals(server.getUrl() + "/ofertas/ver/" + offer.id, stored.getUrl());
        realm.close();

        // met again within its sleep time: not asked for again
        PellaVoService.getInstance().handleBeacon(beacon(shop.id, offer.id));
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());

        // The offer list opens its detail, which shows the picture.
        ListProductPTActivityNEW list = Robolectric.buildActivity(ListProductPTActivityNEW.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.list_products);
        rows.getAdapter().getView(0, null, rows).performClick();
        ProductPTActivity detail = Robolectric.buildActivity(ProductPTActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        TestSupport.waitForPicture((ImageView) detail.findViewById(R.id.imageViewProductDetail), 400);
    }

    @Test
    public void aRangedBeaconsOfferIsNotified() throws Exception {
        com.radiusnetworks.ibeacon.IBeaconManager.getInstanceForApplication(app).reportBeacons(
                new com.radiusnetworks.ibeacon.IBeacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", (int) shop.id,
                        (int) offer.id, com.radiusnetworks.ibeacon.IBeacon.PROXIMITY_NEAR, 1.5, -70, -59));
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return notifications().size() == 1;
            }
        });
    }

    private Object[] fetch(RequestBuilder params, Beacon b) throws Exception {
        final Object[] result = new Object[3];
        new OfferTask(params, b, app, new OfferCallback() {
            @Override
            public void onSuccess(BeaconResponse response, Beacon beacon) {
                result[0] = 200;
                result[2] = response.getOffer();
            }

            @Override
            public void onError(int status, int error, String message, Beacon beacon) {
                result[0] = status;
                result[1] = message;
            }
        }).execute();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return result[0] != null;
            }
        });
        return result;
    }

    private RequestBuilder request(Beacon b, String secret) {
        return new RequestBuilder("1", "1700000000", String.valueOf(b.getMinor()), "es", "ana@correo.example",
                "34", "0", "40.41", "-3.70", "android", "tok", "serie", "", "0", b.getUuid(),
                app.getPackageName(), String.valueOf(b.getMajor()), secret);
    }

    @Test
    public void theTaskReportsTheServersStatusForABadSignatureOrAnUnknownBeacon() throws Exception {
        String key = com.pellavo.mobile.sdk.device.DeviceInfo.getApiKey(app);
        Beacon known = beacon(shop.id, offer.id);
        assertEquals(200, fetch(request(known, key), known)[0]);
        Object[] forged = fetch(request(known, "otra-clave"), known);
        assertEquals(403, forged[0]);
        Beacon unknown = beacon(shop.id, 9);
        assertEquals(404, fetch(request(unknown, key), unknown)[0]);
    }
}
