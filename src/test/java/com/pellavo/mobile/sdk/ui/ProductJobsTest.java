package com.pellavo.mobile.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.pellavo.mobile.sdk.device.ProductNotifier;
import com.pellavo.mobile.sdk.service.PellaVoService;
import com.pellavo.mobile.sdk.service.database.products.ProductDao;
import com.pellavo.mobile.sdk.service.network.WifiHelper;
import com.pellavo.mobile.sdk.service.request.GsonRequest;
import com.pellavo.mobile.sdk.service.request.queue.RequestQueueHolder;
import com.pellavo.mobile.sdk.service.ui.NotificationActivity;
import com.pellavo.mobile.sdk.service.ui.ProductNavigationActivity;
import com.pellavo.mobile.sdk.service.util.RealmQueries;
import com.pellavo.mobile.sdk.storage.StorageFactory;
import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.mobile.sdk.ui.activity.ProductPTActivity;
import com.pellavo.mobile.sdk.wul4ibeacon.BeaconRecord;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import io.realm.Realm;
import standin.AppServer;

/** The SDK's SQLite store, product notifications and screens, Wi-Fi and the Volley queue. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {
    private Application app;
    private Realm realm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.clearRealm();
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.close();
    }

    private ProductDao store(String id, String name, long met) {
        ProductDao p = new ProductDao("0", name, "cafe", id, "www.cafe.example/" + id, "<b>" + name + "</b>",
                "2,00", "EUR", "http://127.0.0.1/img/" + id + ".png", 86400, met, 1);
        realm.beginTransaction();
        realm.copyToRealm(p);
        realm.commitTransaction();
        return p;
    }

    @Test
    public void savedProductsAreListedNewestFirstAndOneIsRemoved() {
        store("21", "Café con leche", 1000);
        store("22", "Croissant", 2000);
        ListProductPTActivityNEW screen = Robolectric.buildActivity(ListProductPTActivityNEW.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list_products);
        assertEquals(2, list.getAdapter().getCount());
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        assertEquals("Croissant", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        list.getChildAt(0).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProductPTActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(22L, open.getLongExtra("com.pellavo.mobile.sdk.ui.activity.productid", 0));

        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertNull(RealmQueries.findProductById(realm, "22"));
    }

    @Test
    public void theSqliteStoreKeepsAProduct() {
        BeaconRecord record = new BeaconRecord(31, "Té verde", "1,20", "", "0", 7, 31, 86400, 7, 31,
                "Té de la casa", "http://te.example/31");
        StorageFactory factory = new StorageFactory(app);
        factory.getDao().insert(record);
        BeaconRecord found = factory.getDao().findProduct(31);
        assertEquals("Té verde", found.getLabel());
        assertEquals("1,20", found.getRegion());
        assertEquals("http://te.example/31", found.getNote());
    }

    @Test
    public void productNotificationsOpenTheProductOrItsPage() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        PellaVoService service = PellaVoService.getInstance();
        new ProductNotifier(0, store("41", "Bocadillo", 1000), app, service).show();
        new ProductNotifier(1, store("42", "Zumo", 1000), app, service).show();
        new ProductNotifier(3, store("43", "Tarta", 1000), app, service).show();
        new ProductNotifier(1, store("tk-44", "Flan", 1000), app, service).show();  // a token, not a number
        assertEquals(4, notifications.size());
        assertTrue(notifications.getNotification(0) != null);

        // the simple one opens the product's page through ProductNavigationActivity
        Intent nav = shadowOf(notifications.getNotification(41).contentIntent).getSavedIntent();
        assertEquals(ProductNavigationActivity.class.getName(), nav.getComponent().getClassName());
        ProductNavigationActivity navigation = Robolectric.buildActivity(ProductNavigationActivity.class, nav).setup().get();
        assertEquals("http://www.cafe.example/41", shadowOf(navigation).getNextStartedActivity().getDataString());
        assertTrue(navigation.isFinishing());

        // each product's notification carries its own page (its own pending intent)
        Intent other = shadowOf(notifications.getNotification(42).contentIntent).getSavedIntent();
        assertEquals("www.cafe.example/42", other.getStringExtra("url"));

        // NotificationActivity: the product screen for the notification's product
        Intent byId = new Intent(app, NotificationActivity.class).putExtra("notification_id", "42");
        NotificationActivity hop = Robolectric.buildActivity(NotificationActivity.class, byId).setup().get();
        Intent product = shadowOf(hop).getNextStartedActivity();
        assertEquals(ProductPTActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(42L, product.getLongExtra("com.pellavo.mobile.sdk.ui.activity.productid", 0));
        assertNull(notifications.getNotification(42));
    }

    @Test
    public void aBigPictureNotificationShowsTheDownloadedImageSavesItAndOpensTheOffer() throws Exception {
        // the product's image on a web server of this machine
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "png", png);
        final byte[] bytes = png.toByteArray();
        com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
                // not image/png: on this JVM URL.getContent() turns images into AWT producers, where
                // Android hands the stream the code reads
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        web.start();
        try {
            ProductDao p = store("45", "Pizza", 1000);
            realm.beginTransaction();
            p.setImg("http://127.0.0.1:" + web.getAddress().getPort() + "/45.png");
            realm.commitTransaction();
            final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
            new ProductNotifier(2, p, app, PellaVoService.getInstance()).show();
            final java.io.File saved = new java.io.File(app.getExternalFilesDir(null), "45.png");
            TestSupport.waitFor(new TestSupport.Condition() {
                @Override
                public boolean holds() {
                    return notifications.size() == 1 && saved.length() > 0;
                }
            });
            Notification n = notifications.getNotification(45);
            assertTrue(n.extras.get(Notification.EXTRA_PICTURE) != null);
            Intent offer = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(com.pellavo.mobile.sdk.ui.activity.ShowOffer.class.getName(), offer.getComponent().getClassName());
            assertEquals("www.cafe.example/45", offer.getStringExtra("url"));
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void theOfferPageOpensInTheSdkViewerAndItsPaymentLinksGoToThePayment() {
        Intent page = new Intent(app, com.pellavo.mobile.sdk.ui.activity.ShowOffer.class)
                .putExtra("url", "https://offers-portal.example/oferta/51");
        com.pellavo.mobile.sdk.ui.activity.ShowOffer viewer =
                Robolectric.buildActivity(com.pellavo.mobile.sdk.ui.activity.ShowOffer.class, page).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) viewer.findViewById(R.id.webView);
        assertEquals("https://offers-portal.example/oferta/51", shadowOf(web).getLastLoadedUrl());

        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // the portal's own pages stay in the viewer; a payment link becomes the app's pellavo:// link
        assertEquals(false, client.shouldOverrideUrlLoading(web, "https://offers-portal.example/oferta/52"));
        client.shouldOverrideUrlLoading(web, "intent://pay#Intent;scheme=pt;package=x;S.m=T1234;end");
        assertEquals("pellavo://?m=T1234", shadowOf(viewer).getNextStartedActivity().getDataString());

        Intent ptview = new Intent(app, com.pellavo.mobile.sdk.ui.activity.ShowOffer.class).putExtra("url", "ptview:51");
        com.pellavo.mobile.sdk.ui.activity.ShowOffer handOff =
                Robolectric.buildActivity(com.pellavo.mobile.sdk.ui.activity.ShowOffer.class, ptview).setup().get();
        assertEquals("ptview:51", shadowOf(handOff).getNextStartedActivity().getDataString());
        assertTrue(handOff.isFinishing());
    }

    @Test
    public void productDetailShowsTheProductAndDeletesIt() {
        store("61", "Menú del día", 1000);
        Intent detail = new Intent(app, com.pellavo.mobile.sdk.service.ui.ProductDetail.class).putExtra("product_id", "61");
        com.pellavo.mobile.sdk.service.ui.ProductDetail screen =
                Robolectric.buildActivity(com.pellavo.mobile.sdk.service.ui.ProductDetail.class, detail).setup().get();
        assertEquals("Menú del día", ((TextView) screen.findViewById(R.id.tvDescription)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        assertNull(RealmQueries.findProductById(realm, "61"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wifiHelperReadsTheConnection() {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        shadowOf(info).setSSID("CafeLibre");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setRssi(-50);
        shadowOf(wm).setConnectionInfo(info);
        WifiHelper wifi = new WifiHelper(app);
        assertEquals("00:11:22:33:44:55", wifi.getBssid());
        assertEquals(-50, wifi.getRssi());
        assertTrue(wifi.getSignalLevel() > 0);
    }

    public static class Answer {
        @Expose
        String R;
        @Expose
        int ec;
        @Expose
        String ed;
    }

    @Test
    public void theQueueCarriesAGsonRequest() throws Exception {
        AppServer server = TestSupport.startServer();
        final Answer[] got = new Answer[1];
        RequestQueueHolder.getQueue().add(new GsonRequest<Answer>(server.getUrl() + "/clienteController/getMenus",
                Answer.class, null, new Response.Listener<Answer>() {
            @Override
            public void onResponse(Answer answer) {
                got[0] = answer;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }));
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return got[0] != null;
            }
        });
        assertEquals("KO", got[0].R);
        assertEquals("Sesión no válida", got[0].ed);
    }
}
