package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.pellavo.paythunderexpress.fcm.MyFcmListenerService;
import com.pellavo.paythunderexpress.model.ChatMessage;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import io.realm.RealmResults;
import standin.AppServer;
import standin.ChatEndpoints;
import standin.ServerState;

/** The web chat (from the drawer and from a chat push) and the native chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private AppServer server;
    private ServerState.Account user;
    private ServerState.Chat cafe;
    private ServerState.Chat libros;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        TestSupport.logIn(user);
        ServerState.Merchant m = server.state.addMerchant("Café Central", "Calle Mayor 1", 40.4168, -3.7038);
        m.phone = "910000001";
        cafe = server.state.addChat(user, m);
        libros = server.state.addChat(user, server.state.addMerchant("Librería Norte", "Av. Norte 9", 43.36, -8.41));
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // A fresh Realm: the stand-in keeps its stores for the whole JVM.
        Realm realm = Realm.getDefaultInstance();
        realm.close();
        Realm.deleteRealm(realm.getConfiguration());
    }

    /**
     * The host hands the push ("datos") to the app's FCM service on a worker thread, as the system
     * would.
     */
    static void deliver(JsonObject datos) throws InterruptedException {
        Bundle b = new Bundle();
        b.putString("from", "pellavo");
        b.putString("datos", datos.toString());
        final RemoteMessage message = new RemoteMessage(b);
        final MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onMessageReceived(message);
            }
        });
        worker.start();
        for (int i = 0; i < 500 && worker.isAlive(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            worker.join(20);
        }
        assertFalse(worker.isAlive());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Intent nextStarted(final Activity from) throws InterruptedException {
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    private long pending(String chatId) {
        Realm realm = Realm.getDefaultInstance();
        long n = realm.where(ChatMessage.class).equalTo("user", chatId).count();
        realm.close();
        return n;
    }

    /**
     * ChatWeb shown as the WebView would: the page loaded and finished. The app is running: its
     * home has the drawer's menus (ChatWeb builds its drawer from them when they are fresh).
     */
    private ChatWeb openChatWeb(Intent intent) throws InterruptedException {
        Robolectric.buildActivity(SearchOffersActivity.class).setup();
        final ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return app.getSyncDate() != null;
            }
        });
        ChatWeb web = Robolectric.buildActivity(ChatWeb.class, intent).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webView);
        assertEquals(intent.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onPageFinished(view, intent.getStringExtra("url"));
        return web;
    }

    private void waitForCurrentChat(final String id) throws InterruptedException {
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return id.equals(prefs.getString("current_chat_user", null));
            }
        });
    }

    @Test
    public void drawerOpensTheUsersChatPage() throws Exception {
        SearchOffersActivity home = Robolectric.buildActivity(SearchOffersActivity.class).setup().get();
        home.navigateTo(7);
        Intent open = nextStarted(home);
        assertEquals(ChatWeb.class.getName(), open.getComponent().getClassName());
        openChatWeb(open);
        waitForCurrentChat("viewing_chats_lists");
        Document page = Jsoup.connect(open.getStringExtra("url")).get();
        assertEquals("Café Central", page.select("li a").first().text());
        assertEquals(2, page.select("li a").size());
    }

    @Test
    public void chatPushIsNotifiedAndItsPageClearsThePendingMessages() throws Exception {
        JsonObject push = ChatEndpoints.merchantWrites(server, user, cafe, "Su mesa está lista");
        deliver(user.pushes.get(0));
        String id = String.valueOf(cafe.id);
        assertEquals(1, pending(id));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatWeb.class.getName(), tap.getComponent().getClassName());
        assertEquals(push.get("url").getAsString(), tap.getStringExtra("url"));

        ChatWeb web = openChatWeb(tap);
        assertEquals("Café Central", ((Toolbar) web.findViewById(R.id.toolbar)).getTitle().toString());
        waitForCurrentChat(id);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return pending(String.valueOf(cafe.id)) == 0;
            }
        });
        Document page = Jsoup.connect(tap.getStringExtra("url")).get();
        assertEquals(id, page.select("meta[name=idchat]").attr("content"));
        assertEquals("Su mesa está lista", page.select("p.comercio").text());

        // The page's call link goes to the phone app.
        WebView view = (WebView) web.findViewById(R.id.webView);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page.select("a").attr("href")));
        Intent call = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:910000001", call.getDataString());

        // The user answers in the page's form; the page then shows the line.
        org.jsoup.nodes.FormElement form = (org.jsoup.nodes.FormElement) page.select("form").first();
        form.select("[name=texto]").val("Voy enseguida");
        assertEquals("Voy enseguida", form.submit().post().select("p.yo").text());
    }

    @Test
    public void pushForTheOpenChatRefreshesItAndAnotherChatIsNotified() throws Exception {
        ChatEndpoints.merchantWrites(server, user, cafe, "Hola");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatWeb.class)
                .putExtra("url", user.pushes.get(0).get("url").getAsString());
        ChatWeb web = openChatWeb(intent);
        waitForCurrentChat(String.valueOf(cafe.id));

        ChatEndpoints.merchantWrites(server, user, cafe, "¿Algo más?");
        deliver(user.pushes.get(1));
        WebView view = (WebView) web.findViewById(R.id.webView);
        assertEquals("javascript:updateChat()", shadowOf(view).getLastLoadedUrl());
        assertEquals(0, pending(String.valueOf(cafe.id)));

        ChatEndpoints.merchantWrites(server, user, libros, "Ya llegó su libro");
        deliver(user.pushes.get(2));
        assertEquals(1, pending(String.valueOf(libros.id)));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void pendingChatsFromTwoMerchantsAreSummedUpWithoutMixingTheirNames() throws Exception {
        ChatEndpoints.merchantWrites(server, user, cafe, "Su mesa está lista");
        deliver(user.pushes.get(0));
        ChatEndpoints.merchantWrites(server, user, libros, "Ya llegó su libro");
        deliver(user.pushes.get(1));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The summary, which takes id 1 from API 26.
        Notification summary = shadowOf(nm).getNotification(null, 1);
        java.util.List<CharSequence> lines = java.util.Arrays.asList(
                summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertTrue(lines.toString(), lines.contains("Librería Norte: Ya llegó su libro"));
        assertTrue(lines.toString(), lines.contains("Su mesa está lista"));
    }

    /** The native chat: the chat users kept in Realm, one conversation, a message sent. */
    private ChatActivity openConversation() throws Exception {
        ChatEndpoints.merchantWrites(server, user, cafe, "Su pedido ha salido");
        deliver(user.pushes.get(0));
        ChatsActivity chats = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        RecyclerView list = (RecyclerView) chats.findViewById(R.id.chatList);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView name = (TextView) list.getChildAt(0).findViewById(R.id.user);
        assertEquals(String.valueOf(cafe.id), name.getText().toString());
        list.getChildAt(0).performClick();
        Intent open = shadowOf(chats).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(ChatActivity.class, open).setup().get();
    }

    private ChatMessage send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.sendText)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
        Realm realm = Realm.getDefaultInstance();
        ChatMessage sent = realm.where(ChatMessage.class).equalTo("mine", true).findFirst();
        realm.close();
        return sent;
    }

    @Test
    public void nativeChatSendsTheMessageToTheServer() throws Exception {
        ChatActivity chat = openConversation();
        final ChatMessage sent = send(chat, "¿A qué hora llega?");
        assertTrue(sent.isSent());
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return sent.isDelivered();
            }
        });
        ServerState.ChatLine line = cafe.lines.get(1);
        assertTrue(line.mine);
        assertEquals("¿A qué hora llega?", line.text);
        assertEquals("", ((EditText) chat.findViewById(R.id.sendText)).getText().toString());
    }

    @Test
    public void messageToAChatTheServerDoesNotKnowStaysUndelivered() throws Exception {
        ChatActivity chat = openConversation();
        user.chats.remove(cafe);
        ChatMessage sent = send(chat, "¿Sigue ahí?");
        for (int i = 0; i < 25; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(sent.isSent());
        assertFalse(sent.isDelivered());
        assertEquals(1, cafe.lines.size());
    }
}
