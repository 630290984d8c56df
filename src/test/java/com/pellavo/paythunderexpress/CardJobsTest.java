package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;
import standin.ServerState;

/** Jobs J22 (the card list and its onboarding) and J23 (the card detail). */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    private AppServer server;
    private ServerState.Account user;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        TestSupport.logIn(user);
        server.state.addMenu("Mi banco", "http://127.0.0.1/banco");
        TestSupport.placeDevice(40.4170, -3.7040);
    }

    /** The drawer item of the home (which loads the drawer's menus first): the screen it opens. */
    static Intent fromHome(int position) throws Exception {
        SearchOffersActivity home = Robolectric.buildActivity(SearchOffersActivity.class).setup().get();
        final android.view.Menu menu = ((android.support.design.widget.NavigationView)
                home.findViewById(R.id.nav_view)).getMenu();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return menu.findItem(100) != null;
            }
        });
        home.navigateTo(position);
        return shadowOf(home).getNextStartedActivity();
    }

    static ServerState.Card card(ServerState.Account a, String id, String alias, String pan, int type, long balance) {
        ServerState.Card c = new ServerState.Card();
        c.id = id;
        c.alias = alias;
        c.pan = pan;
        c.month = "12";
        c.year = "30";
        c.type = type;
        c.balance = balance;
        a.cards.add(c);
        return c;
    }

    @Test
    public void cardListShowsTheUsersCards() throws Exception {
        card(user, "501", "Mi Visa", "4111111111111111", 0, 0);
        card(user, "502", "Monedero", "9000000000000001", 1, 2500);
        Intent open = fromHome(3);
        assertEquals(ListaTarjetasActivityFINAL.class.getName(), open.getComponent().getClassName());
        ListaTarjetasActivityFINAL screen = Robolectric.buildActivity(ListaTarjetasActivityFINAL.class, open).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.list_tarjetas);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Mi Visa", ((TextView) row.findViewById(R.id.txt_alias)).getText().toString());
        assertEquals("**** 1111", ((TextView) row.findViewById(R.id.txt_pan)).getText().toString());
        assertEquals("12/30", ((TextView) row.findViewById(R.id.txt_cad)).getText().toString());
        row.performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetalleTarjetaActivityFINAL.class.getName(), detail.getComponent().getClassName());
        assertNotNull(detail.getSerializableExtra("TARJETA"));
    }
}
