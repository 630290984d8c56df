package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.pellavo.paythunderexpress.model.GenericCardModel;
import com.pellavo.paythunderexpress.services.ListenerService;
import com.pellavo.paythunderexpress.services.UtilityService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import standin.AppServer;
import standin.ServerState;

/** The watch asks (ListenerService) and UtilityService sends the cards back. */
@RunWith(RobolectricTestRunner.class)
public class WearJobsTest {
    private AppServer server;
    private ServerState.Account user;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        addCard("11", "Nómina", "4111111111111111");
        addCard("12", "Ahorro", "5500000000000004");
        app = RuntimeEnvironment.getApplication();
        TestSupport.logIn(user);
        Wearable.reset();
        Wearable.connectedNodes.add(new Node("reloj-1", "Reloj"));
    }

    @After
    public void tearDown() {
        Wearable.reset();
    }

    private void addCard(String id, String alias, String pan) {
        ServerState.Card c = new ServerState.Card();
        c.id = id;
        c.alias = alias;
        c.pan = pan;
        c.month = "04";
        c.year = "30";
        user.cards.add(c);
    }

    /** The watch's message to the listener, then the UtilityService it starts, as the system runs it. */
    private void fromWatch(String path) {
        Robolectric.buildService(ListenerService.class).create().get()
                .onMessageReceived(new MessageEvent("reloj-1", path, new byte[0]));
        Intent started = TestSupport.startedService(UtilityService.class);
        Robolectric.buildIntentService(UtilityService.class, started).create().handleIntent();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startSendsTheCardListToTheWatch() throws Exception {
        fromWatch("/start");
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return !Wearable.sentMessages.isEmpty();
            }
        });
        Wearable.SentMessage sent = Wearable.sentMessages.get(0);
        assertEquals("reloj-1", sent.nodeId);
        assertEquals("/cards", sent.path);
        ArrayList<GenericCardModel> cards = (ArrayList<GenericCardModel>)
                new ObjectInputStream(new ByteArrayInputStream(sent.data)).readObject();
        assertEquals(2, cards.size());
        assertEquals("Nómina", cards.get(0).getAlias());
        assertEquals("11", cards.get(0).getIdTarjeta());
    }

    @Test
    public void detailsSendTheCardImagesAsADataItem() throws Exception {
        fromWatch("/banks");
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return !Wearable.dataItems.isEmpty();
            }
        });
        PutDataRequest item = Wearable.dataItems.get(0);
        assertEquals("/details", item.getPath());
        assertTrue(item.isUrgent());
        assertEquals("/banks", item.getDataMap().get("DETAILS_TYPE"));
        ArrayList<DataMap> cards = item.getDataMap().get("DETAILS_CARD");
        assertEquals(2, cards.size());
        assertEquals("12", cards.get(1).get("CARD_ID"));
        assertTrue(((Asset) cards.get(1).get("CARD_IMAGE")).getData().length > 0);
        // The list is kept, so the next request is answered from it.
        assertEquals(2, ((ApplicationManager) app).getGenericCards().size());
    }

    @Test
    public void refusedSessionSendsNothing() throws Exception {
        server.state.accountsByTerminal.clear();
        fromWatch("/start");
        Thread.sleep(500);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return true;
            }
        });
        assertTrue(Wearable.sentMessages.isEmpty());
        assertEquals(null, ((ApplicationManager) app).getGenericCards());
    }
}
