package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pellavo.paythunderexpress.model.AdminURL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.AppServer;
import standin.ServerState;

/**
 * The app's web containers (a server menu item's page, a push's page, the next action),
 * their links, and the ptview links that ViewManagerActivity turns into screens; Genie's drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    private static final String PAY_LINK =
            "intent://pago#Intent;scheme=pellavo;package=com.pellavo.paythunderexpress;S.m=A1B2C3;end";
    private AppServer server;
    private ServerState.Account user;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        TestSupport.logIn(user);
        app = RuntimeEnvironment.getApplication();
    }

    private String pageUrl(ServerState.Page page) {
        return server.getUrl() + "/web/page?id=" + page.id;
    }

    /** The links of the page the WebView loaded, each clicked as the page would. */
    private List<Boolean> clickLinks(Activity screen, int webViewId) throws Exception {
        WebView view = (WebView) screen.findViewById(webViewId);
        WebViewClient client = shadowOf(view).getWebViewClient();
        List<Boolean> handled = new ArrayList<Boolean>();
        for (Element a : Jsoup.connect(shadowOf(view).getLastLoadedUrl()).get().select("li a")) {
            handled.add(client.shouldOverrideUrlLoading(view, a.attr("href")));
        }
        return handled;
    }

    /** The screens the activity started, in the order it started them. */
    private static List<Intent> started(Activity screen) {
        List<Intent> all = new ArrayList<Intent>();
        for (Intent i = shadowOf(screen).getNextStartedActivity(); i != null; i = shadowOf(screen).getNextStartedActivity()) {
            all.add(0, i);
        }
        return all;
    }

    /** The screen the system picks for an implicit intent (the manifest's filters). */
    private String target(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : info.activityInfo.name;
    }

    @Test
    public void serverMenuPageHandsItsLinksToTheApp() throws Exception {
        ServerState.Page page = server.state.addPage("Mi banco", "ptview://?pantalla=MisCuponesActivity",
                "tel:910000001", "mailto:ayuda@banco.example", PAY_LINK);
        server.state.addMenu("Mi banco", pageUrl(page));
        final SearchOffersActivity home = Robolectric.buildActivity(SearchOffersActivity.class).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ((android.support.design.widget.NavigationView) home.findViewById(R.id.nav_view))
                        .getMenu().findItem(100) != null;
            }
        });
        home.navigateTo(100);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(PellaVoWebViewActivity.class.getName(), open.getComponent().getClassName());
        PellaVoWebViewActivity web = Robolectric.buildActivity(PellaVoWebViewActivity.class, open).setup().get();

        // Menu pages open everything in the WebView but the app's own links.
        assertEquals("[true, false, false, true]", clickLinks(web, R.id.webView).toString());
        List<Intent> opened = started(web);
        assertEquals(2, opened.size());
        assertEquals(ViewManagerActivity.class.getName(), target(opened.get(0)));
        Intent pay = opened.get(1);
        assertEquals(Uri.parse("pellavo://?m=A1B2C3"), pay.getData());
        assertEquals(AceptarPago.class.getName(), target(pay));
        assertTrue(web.isFinishing());
    }

    @Test
    public void taxiMenuItemOpensTheTaxiScreen() {
        // Menus fresh, as when coming from the home: no menus call outlives the test.
        ((ApplicationManager) app).setSyncDate(new java.util.Date());
        Intent open = new Intent(app, PellaVoWebViewActivity.class).putExtra("url", "pttaxi://pedir")
                .putExtra("title", "Taxi");
        PellaVoWebViewActivity web = Robolectric.buildActivity(PellaVoWebViewActivity.class, open).create().get();
        Intent taxi = shadowOf(web).getNextStartedActivity();
        assertEquals(TransportesActivity.class.getName(), target(taxi));
        assertEquals("Taxi", taxi.getStringExtra("title"));
        assertTrue(web.isFinishing());
    }

    private Activity viewManager(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        assertEquals(ViewManagerActivity.class.getName(), target(intent));
        return Robolectric.buildActivity(ViewManagerActivity.class, intent).setup().get();
    }

    @Test
    public void ptviewLinksOpenTheNamedScreen() {
        Activity vm = viewManager("ptview://?pantalla=MisCuponesActivity&a=recientes");
        Intent next = shadowOf(vm).getNextStartedActivity();
        assertEquals(MisCuponesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("recientes", next.getStringExtra("a"));
        assertTrue(vm.isFinishing());

        vm = viewManager("ptview://?pantalla=WUL4MPinViewController");
        next = shadowOf(vm).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("manage_mpin", next.getStringExtra("a"));

        // An unknown screen or no screen at all: nothing opens.
        vm = viewManager("ptview://?pantalla=PantallaQueNoExiste");
        assertNull(shadowOf(vm).getNextStartedActivity());
        vm = viewManager("ptview://?a=recientes");
        assertNull(shadowOf(vm).getNextStartedActivity());
    }

    private JsonObject messagePush(String forUser, String url) {
        JsonObject push = new JsonObject();
        push.addProperty("to", "sm");
        push.addProperty("m.title", "Novedades");
        push.addProperty("m.body", "Tienes una oferta nueva");
        push.addProperty("url", url);
        push.addProperty("u", forUser);
        return push;
    }

    @Test
    public void messagePushOpensItsPageWithTheAppsLinks() throws Exception {
        ServerState.Page page = server.state.addPage("Oferta", "tel:910000001",
                "ptview://?pantalla=IWantActivity", server.getUrl() + "/web/page?id=0");
        ChatJobsTest.deliver(messagePush(user.email, pageUrl(page)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, tap).setup().get();
        assertEquals("Novedades", web.getTitle().toString());

        assertEquals("[true, true, false]", clickLinks(web, R.id.webView).toString());
        List<Intent> opened = started(web);
        assertEquals(Uri.parse("tel:910000001"), opened.get(0).getData());
        assertEquals(ViewManagerActivity.class.getName(), target(opened.get(1)));

        // A page whose certificate fails isn't loaded: the dialog says why and cancels it.
        final List<String> answers = new ArrayList<String>();
        WebView view = (WebView) web.findViewById(R.id.webView);
        shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, server.getUrl()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[cancel]", answers.toString());
    }

    @Test
    public void messagePushForAnotherUserIsNotShown() throws Exception {
        ChatJobsTest.deliver(messagePush("otro@correo.example", server.getUrl() + "/web/page?id=0"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void nextActionPushOpensItsLinkOrShowsItsMessage() throws Exception {
        JsonObject push = new JsonObject();
        push.addProperty("to", "dna");
        push.addProperty("na.t", "url");
        push.addProperty("na.m", "Completa tu perfil para pagar con el móvil");
        push.addProperty("na.url", "ptview://?pantalla=MiPerfilNEWActivity");
        ChatJobsTest.deliver(push);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(NextActionActivity.class.getName(), open.getComponent().getClassName());
        NextActionActivity next = Robolectric.buildActivity(NextActionActivity.class, open).setup().get();
        assertEquals(Uri.parse("ptview://?pantalla=MiPerfilNEWActivity"),
                shadowOf(next).getNextStartedActivity().getData());
        assertTrue(next.isFinishing());

        // Without a type, the message.
        push.remove("na.t");
        ChatJobsTest.deliver(push);
        next = Robolectric.buildActivity(NextActionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView message = (TextView) next.findViewById(R.id.txt_message_next_action);
        assertEquals("Completa tu perfil para pagar con el móvil", message.getText().toString());
        assertEquals(View.GONE, next.findViewById(R.id.webView_next_action).getVisibility());
    }

    /** The flat position of the drawer group that holds the item (all groups are closed). */
    private static int group(ExpandableListView list, String title, int goTo) {
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            AdminURL item = (AdminURL) list.getExpandableListAdapter().getGroup(i);
            if (title != null ? title.equals(item.getMenu()) : item.getGo_to() == goTo) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void genieDrawerOpensTheServerPageAndTheChats() throws Exception {
        ServerState.Page page = server.state.addPage("Mi banco", "tel:910000001");
        server.state.addMenu("Mi banco", pageUrl(page));
        GenieActivity genie = Robolectric.buildActivity(GenieActivity.class).setup().get();
        final ExpandableListView list = (ExpandableListView) genie.findViewById(R.id.navigationmenu);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getExpandableListAdapter() != null && group(list, "Mi banco", 0) >= 0;
            }
        });
        list.performItemClick(null, group(list, "Mi banco", 0), 0);
        Intent open = shadowOf(genie).getNextStartedActivity();
        assertEquals(PellaVoWebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(pageUrl(page), open.getStringExtra("url"));

        list.performItemClick(null, group(list, null, 7), 0);
        assertEquals(ChatWeb.class.getName(), ChatJobsTest.nextStarted(genie).getComponent().getClassName());

        // Within 30 minutes the drawer is built from the menus already fetched.
        server.state.menus.clear();
        genie = Robolectric.buildActivity(GenieActivity.class).setup().get();
        ExpandableListView again = (ExpandableListView) genie.findViewById(R.id.navigationmenu);
        assertTrue(group(again, "Mi banco", 0) >= 0);
    }
}
