package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.pellavo.mobile.sdk.service.config.ServerInfo;
import com.pellavo.mobile.sdk.service.database.products.ProductDao;
import com.pellavo.mobile.sdk.ui.activity.ProductPTActivity;
import com.pellavo.paythunderexpress.fcm.MyFcmListenerService;
import com.pellavo.paythunderexpress.fcm.MyInstanceIDListenerService;
import com.pellavo.paythunderexpress.fcm.MyRegistrationIntentService;
import com.pellavo.paythunderexpress.holder.StringBox;
import com.pellavo.paythunderexpress.model.ChatMessage;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import standin.AppServer;
import standin.ServerState;

/** Each push type, delivered as FCM (MyFcmListenerService) or GCM (WakefulReceiver), and the token. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private AppServer server;
    private ServerState.Account user;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        app = RuntimeEnvironment.getApplication();
        TestSupport.logIn(user);
        // A fresh Realm: the stand-in keeps its stores for the whole JVM.
        Realm realm = Realm.getDefaultInstance();
        realm.close();
        Realm.deleteRealm(realm.getConfiguration());
    }

    /** An FCM push, delivered as the system does: on a worker thread of the created service. */
    private void fcm(final Bundle data) throws Exception {
        final MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onMessageReceived(new RemoteMessage(data));
            }
        });
        t.start();
        // The main looper keeps running meanwhile: Glide starts its loads there.
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return !t.isAlive();
            }
        });
    }

    /** A GCM push: the system's broadcast to WakefulReceiver, which starts PushNotificationService. */
    private void gcm(Bundle data) throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.addCategory(app.getPackageName());
        push.putExtras(data);
        app.sendBroadcast(push);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return true;
            }
        });
        final Intent started = TestSupport.startedService(PushNotificationService.class);
        // Handled on a worker thread, as IntentService does, while the main looper runs.
        final PushNotificationService service =
                Robolectric.buildIntentService(PushNotificationService.class, started).create().get();
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onHandleIntent(started);
            }
        });
        t.start();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return !t.isAlive();
            }
        });
    }

    private static Bundle datos(String json) {
        Bundle b = new Bundle();
        b.putString("from", "1234567890");
        b.putString("datos", json);
        return b;
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    private Notification withTitle(String title) {
        for (Notification n : notifications()) {
            if (title.equals(title(n))) {
                return n;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static Intent tapIntent(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    public static class ChatListener {
        final List<String> seen = new ArrayList<String>();

        @Subscribe
        public void on(StringBox box) {
            seen.add(box.value);
        }
    }

    @Test
    public void chatPushIsStoredAndNotifiedOrRefreshesTheOpenChat() throws Exception {
        fcm(datos("{\"to\":\"chat\",\"com\":\"Café Central\",\"m.body\":\"Su pedido está listo\","
                + "\"id_chat\":\"42\",\"url\":\"http://127.0.0.1/chat/42\"}"));
        Realm realm = Realm.getDefaultInstance();
        assertEquals("Su pedido está listo", realm.where(ChatMessage.class).findFirst().getMessage());
        realm.close();
        Notification n = notifications().get(0);
        assertEquals("Café Central", title(n));
        assertEquals(ChatWeb.class.getName(), tapIntent(n).getComponent().getClassName());
        assertEquals(42L, tapIntent(n).getLongExtra("idChat", 0));

        // The same chat open on screen: only the bus hears of it.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("current_chat_user", "42").commit();
        ChatListener listener = new ChatListener();
        ApplicationManager.appHelper.register(listener);
        fcm(datos("{\"to\":\"chat\",\"com\":\"Café Central\",\"m.body\":\"¿Algo más?\","
                + "\"id_chat\":\"42\",\"url\":\"http://127.0.0.1/chat/42\"}"));
        ApplicationManager.appHelper.unregister(listener);
        assertEquals("[updateChat]", listener.seen.toString());
        assertEquals(1, notifications().size());
    }

    @Test
    public void cardValidationOpensTheCardListOrTheHome() throws Exception {
        fcm(datos("{\"to\":\"cvt\",\"at\":\"Nómina\",\"res\":\"0\",\"tar\":\"**** 1111\",\"edm\":\"04\","
                + "\"eda\":\"30\",\"idt\":\"77\",\"tf\":\"1\"}"));
        Intent list = nextActivity();
        assertEquals(ListaTarjetasActivityFINAL.class.getName(), list.getComponent().getClassName());
        assertEquals("Nómina", list.getStringExtra("at"));
        assertEquals("77", list.getStringExtra("idt"));
        assertEquals("1", list.getStringExtra("tf"));

        fcm(datos("{\"to\":\"cvt\",\"at\":\"Nómina\",\"res\":\"1\",\"tar\":\"\",\"edm\":\"04\","
                + "\"eda\":\"30\",\"idt\":\"\"}"));
        Intent home = nextActivity();
        assertEquals(SearchOffersActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getIntExtra("result", -1));
        // The home tells the user why (and has its offers and menus before the test ends).
        SearchOffersActivity screen = AccountJobsTest.home(home);
        assertEquals(screen.getString(R.string.error_validating_card), AccountJobsTest.waitForDialog());
    }

    @Test
    public void operationPushOpensTheTicketAndNextActionItsScreen() throws Exception {
        fcm(datos("{\"to\":\"cop\",\"com\":\"Café Central\",\"ido\":\"900\",\"top\":\"Pago\",\"imp\":\"3,00\","
                + "\"fec\":\"15/12/2026\",\"mo\":\"EUR\",\"obs\":\"\",\"op.status\":\"OK\",\"service.id\":7}"));
        Intent ticket = nextActivity();
        assertEquals(ImprimirTicketNEW.class.getName(), ticket.getComponent().getClassName());
        assertEquals("origin_push", ticket.getStringExtra("control"));
        assertEquals("3,00", ticket.getStringExtra("importe"));
        assertEquals(7, ticket.getIntExtra("service.id", 0));

        fcm(datos("{\"to\":\"dna\",\"na.m\":\"Valora tu compra\",\"na.url\":\"http://127.0.0.1/valora\"}"));
        Intent next = nextActivity();
        assertEquals(NextActionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Valora tu compra", next.getStringExtra("na.m"));
    }

    @Test
    public void messagePushesPostTheirNotifications() throws Exception {
        fcm(datos("{\"to\":\"friends\",\"m.title\":\"Invita a tus amigos\",\"m.body\":\"Gana premios\"}"));
        assertEquals("Invita a tus amigos", title(notifications().get(0)));
        assertEquals(FriendsActivity.class.getName(), tapIntent(notifications().get(0)).getComponent().getClassName());

        fcm(datos("{\"to\":\"sm\",\"m.title\":\"Aviso\",\"m.body\":\"Nueva versión\",\"url\":\"http://127.0.0.1/n\"}"));
        Intent web = tapIntent(notifications().get(0));
        assertEquals("Aviso", title(notifications().get(0)));
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/n", web.getStringExtra("url"));

        fcm(datos("{\"to\":\"cc\",\"c.code\":\"PREMIO7\"}"));
        Intent prize = tapIntent(notifications().get(0));
        assertEquals(CompruebaPremioActivity.class.getName(), prize.getComponent().getClassName());
        assertEquals("PREMIO7", prize.getStringExtra("c.code"));
    }

    @Test
    public void tipOfTheDayIsStoredAndNotified() throws Exception {
        fcm(datos("{\"to\":\"totd\",\"m.title\":\"Consejo\",\"m.body\":\"Paga con el móvil\",\"url\":\"http://127.0.0.1/tip\"}"));
        Realm realm = Realm.getDefaultInstance();
        ServerInfo tip = realm.where(ServerInfo.class).findFirst();
        assertEquals("Consejo", tip.getFirstValue());
        assertEquals("Paga con el móvil", tip.getSecondValue());
        realm.close();
        assertEquals(P2PWebview.class.getName(), tapIntent(notifications().get(0)).getComponent().getClassName());
    }

    @Test
    public void pushForAnotherUserOrTerminalIsDropped() throws Exception {
        fcm(datos("{\"to\":\"sm\",\"m.title\":\"Aviso\",\"m.body\":\"x\",\"u\":\"otro@correo.example\"}"));
        fcm(datos("{\"to\":\"sm\",\"m.title\":\"Aviso\",\"m.body\":\"x\",\"ter\":\"00000000\"}"));
        assertTrue(notifications().isEmpty());
        fcm(datos("{\"to\":\"sm\",\"m.title\":\"Para Ana\",\"m.body\":\"x\",\"u\":\"ana@correo.example\"}"));
        assertEquals("Para Ana", title(notifications().get(0)));
    }

    @Test
    public void soundPushFetchesTheOfferAndNotifiesIt() throws Exception {
        ServerState.Merchant m = server.state.addMerchant("Café Central", "Calle Mayor 1", 40.4168, -3.7038);
        final ServerState.Offer o = server.state.addOffer(m, "Dos cafés por uno", "1,50", "3,00", 0);
        fcm(datos("{\"to\":\"pt.req.sound\",\"com\":\"" + m.id + "\",\"pro\":\"" + o.id + "\"}"));
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return !notifications().isEmpty();
            }
        });
        Notification n = notifications().get(0);
        assertEquals("Dos cafés por uno", title(n));
        assertEquals(ProductPTActivity.class.getName(), tapIntent(n).getComponent().getClassName());
        Realm realm = Realm.getDefaultInstance();
        assertEquals("1,50", realm.where(ProductDao.class).equalTo("productId", String.valueOf(o.id)).findFirst().getPrice());
        realm.close();
    }

    private static Bundle payment(String id) {
        Bundle b = new Bundle();
        b.putString("codc", "111");
        b.putString("to", "Pago");
        b.putString("ido", id);
        b.putString("com", "Café Central");
        b.putString("imp", "3,00");
        b.putString("mo", "EUR");
        return b;
    }

    @Test
    public void paymentPushOpensTheAcceptanceOnceOrReachesTheOpenScreen() throws Exception {
        fcm(payment("501"));
        Intent accept = nextActivity();
        assertEquals(AceptarPago.class.getName(), accept.getComponent().getClassName());
        assertEquals("501", accept.getStringExtra("idoperacion"));
        assertEquals("3,00", accept.getStringExtra("importe"));
        fcm(payment("501"));
        assertNull(nextActivity());
        // One addressed to another user than the one logged in opens nothing.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("usuario", "ana@correo.example").commit();
        Bundle other = payment("503");
        other.putString("em", "luis@correo.example");
        fcm(other);
        assertNull(nextActivity());

        // A payment screen in front hears it as the push_aceptar_pago broadcast.
        final List<Intent> heard = new ArrayList<Intent>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("push_aceptar_pago"), Context.RECEIVER_NOT_EXPORTED);
        ((ApplicationManager) app).setReady(true);
        fcm(payment("502"));
        ((ApplicationManager) app).setReady(false);
        assertNull(nextActivity());
        assertEquals("502", heard.get(0).getStringExtra("idoperacion"));
    }

    @Test
    public void pairingPushOpensPairing() throws Exception {
        Bundle b = new Bundle();
        b.putString("codc", "222");
        b.putString("com", "Café Central");
        b.putString("ido", "601");
        b.putString("em", "ana@correo.example");
        b.putString("idt_holo", "H-9");
        fcm(b);
        Intent pair = nextActivity();
        assertEquals(Vincular.class.getName(), pair.getComponent().getClassName());
        assertEquals("H-9", pair.getStringExtra("idt_holo"));
    }

    @Test
    public void withoutTerminalOrWithUnknownTypeNothingHappens() throws Exception {
        fcm(datos("{\"to\":\"desconocido\"}"));
        assertNull(nextActivity());
        assertTrue(notifications().isEmpty());

        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().remove("terminal_id").commit();
        fcm(payment("503"));
        fcm(datos("{\"to\":\"friends\",\"m.title\":\"Hola\"}"));
        assertNull(nextActivity());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void gcmPushesTakeTheSameWays() throws Exception {
        gcm(datos("{\"to\":\"sm\",\"m.title\":\"Aviso\",\"m.body\":\"Nueva versión\"}"));
        assertEquals("Aviso", title(notifications().get(0)));
        assertEquals(P2PWebview.class.getName(), tapIntent(notifications().get(0)).getComponent().getClassName());

        gcm(datos("{\"to\":\"chat\",\"com\":\"Café Central\",\"m.body\":\"Hola\","
                + "\"id_chat\":\"42\",\"url\":\"http://127.0.0.1/chat/42\"}"));
        assertEquals(ChatWeb.class.getName(), tapIntent(withTitle("Café Central")).getComponent().getClassName());

        gcm(payment("701"));
        assertEquals(AceptarPago.class.getName(), nextActivity().getComponent().getClassName());
        gcm(datos("{\"to\":\"chat\",\"com\":\"Café Central\",\"m.body\":\"Hola\","
                + "\"id_chat\":\"42\",\"url\":\"http://127.0.0.1/chat/42\"}"));
        assertEquals(ChatWeb.class.getName(), tapIntent(withTitle("Café Central")).getComponent().getClassName());

        gcm(payment("701"));
        assertNull(nextActivity());

        Bundle b = new Bundle();
        b.putString("codc", "222");
        b.putString("idt_holo", "H-1");
        gcm(b);
        assertEquals(Vincular.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void refreshedTokenIsSentToTheServer() throws Exception {
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, app.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getString("registration_id", null));
        Intent started = TestSupport.startedService(MyRegistrationIntentService.class);
        Robolectric.buildIntentService(MyRegistrationIntentService.class, started).create().handleIntent();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return user.regId != null;
            }
        });
        assertEquals(token, user.regId);
    }

    private void sendToken() throws Exception {
        ShadowToast.reset();
        Robolectric.buildIntentService(MyRegistrationIntentService.class,
                new Intent(app, MyRegistrationIntentService.class)).create().handleIntent();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
    }

    @Test
    public void tokenRefusedByTheServerShowsItsMessageOrEndsTheSession() throws Exception {
        // Signed in since on another device: ec 69 logs this one out.
        server.state.accountsByTerminal.put("99999999", user);
        String old = user.terminalId;
        user.terminalId = "99999999";
        sendToken();
        assertEquals(app.getString(R.string.session_expirated), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("IsLoggedIn", true));
        assertNull(user.regId);

        user.terminalId = old;
        TestSupport.logIn(user);
        server.state.accountsByTerminal.clear();
        sendToken();
        assertEquals("Sesión no válida", ShadowToast.getTextOfLatestToast());
    }
}
