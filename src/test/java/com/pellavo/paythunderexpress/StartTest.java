package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import com.pellavo.mobile.sdk.service.request.queue.RequestQueueHolder;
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

/** The start (launcher, home with offers and drawer) and the Application's start-up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppServer server;
    private ServerState.Account user;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        ServerState.Merchant near = server.state.addMerchant("Café Central", "Calle Mayor 1", 40.4168, -3.7038);
        ServerState.Merchant far = server.state.addMerchant("Librería Norte", "Av. Norte 9", 43.3623, -8.4115);
        server.state.addOffer(near, "Dos cafés por uno", "1,50", "3,00", 0).rating = 4.5;
        server.state.addOffer(near, "Tostada gratis", "0,00", "2,00", 1);
        server.state.addOffer(far, "Libro de bolsillo", "5,00", "8,00", 0);
        server.state.addMenu("Mi banco", "http://127.0.0.1/banco");
        TestSupport.placeDevice(40.4170, -3.7040);
    }

    private SearchOffersActivity launch() throws Exception {
        return launch(null);
    }

    private SearchOffersActivity launch(Intent start) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        final List<Intent> started = new ArrayList<Intent>();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (i != null) {
                    started.add(i);
                }
                return !started.isEmpty();
            }
        });
        assertEquals(SearchOffersActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(SearchOffersActivity.class, started.get(0)).setup().get();
    }

    @Test
    public void launcherOpensTheHomeWithTheOffersNearTheUser() throws Exception {
        TestSupport.logIn(user);
        final SearchOffersActivity home = launch();
        final RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler_view);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getItemCount() == 2 && list.getChildCount() > 0;
            }
        });
        TextView first = (TextView) list.getChildAt(0).findViewById(R.id.txt_nombre);
        assertEquals("Dos cafés por uno", first.getText().toString());
        // Its rating shows; the offer nobody rated shows none.
        assertEquals("4.5", ((TextView) list.getChildAt(0).findViewById(R.id.txt_valoracion)).getText().toString());
        RecyclerView.ViewHolder second = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(1));
        list.getAdapter().bindViewHolder(second, 1);
        assertEquals(android.view.View.INVISIBLE, second.itemView.findViewById(R.id.txt_valoracion).getVisibility());
        // A row opens the offer's page, which the server makes from the offer.
        list.getChildAt(0).performClick();
        Intent offer = shadowOf(home).getNextStartedActivity();
        assertEquals(ShowOffer.class.getName(), offer.getComponent().getClassName());
        org.jsoup.nodes.Document page = org.jsoup.Jsoup.connect(offer.getStringExtra("url")).get();
        assertEquals("Dos cafés por uno", page.select("h1").text());
        assertTrue(page.text().contains("Café Central"));

        // The drawer: fixed items, then the user's own menu from the server.
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        final Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return menu.findItem(100) != null;
            }
        });
        assertEquals(home.getString(R.string.menu_pagar), menu.findItem(2).getTitle().toString());
        assertEquals("Mi banco", menu.findItem(100).getTitle().toString());
        home.navigateTo(2);
        Intent pay = shadowOf(home).getNextStartedActivity();
        assertEquals(PagarActivityNEW.class.getName(), pay.getComponent().getClassName());
    }

    @Test
    public void aFreshInstallsHomeListsTheOffersNearTheDevice() throws Exception {
        final RecyclerView list = (RecyclerView) launch().findViewById(R.id.recycler_view);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // A start with extras, such as a result of 0, opens the home too.
        assertNotNull(launch(new Intent().putExtra("result", 0)));
    }

    public static class Listener {
        final List<String> seen = new ArrayList<String>();

        @Subscribe
        public void on(String event) {
            seen.add(event);
        }
    }

    @Test
    public void startUpLeavesRealmBusAndQueueReady() {
        ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        Realm realm = Realm.getDefaultInstance();
        assertNotNull(realm);
        realm.close();
        Listener listener = new Listener();
        ApplicationManager.getBus().register(listener);
        ApplicationManager.getBus().post("hola");
        assertEquals(1, listener.seen.size());
        assertNotNull(RequestQueueHolder.getQueue());
        assertNotNull(app.getSessionManager());
    }
}
