package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;
import standin.ServerState;

/** Merchants, a merchant's page and favourites; an offer's page and its payment link. */
@RunWith(RobolectricTestRunner.class)
public class OfferJobsTest {
    private AppServer server;
    private ServerState.Account user;
    private ServerState.Merchant cafe;
    private ServerState.Offer twoForOne;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        ServerState.Merchant far = server.state.addMerchant("Librería Norte", "Av. Norte 9", 43.3623, -8.4115);
        cafe = server.state.addMerchant("Café Central", "Calle Mayor 1", 40.4168, -3.7038);
        cafe.phone = "915550101";
        twoForOne = server.state.addOffer(cafe, "Dos cafés por uno", "1,50", "3,00", 0);
        server.state.addOffer(cafe, "Tostada gratis", "0,00", "2,00", 1);
        server.state.addOffer(far, "Libro de bolsillo", "5,00", "8,00", 0);
        TestSupport.logIn(user);
        TestSupport.placeDevice(40.4170, -3.7040);
    }

    @Test
    public void merchantsNearestFirstOpenTheMerchantPageWithItsOffers() throws Exception {
        VerComerciosActivityNEW merchants = Robolectric.buildActivity(VerComerciosActivityNEW.class).setup().get();
        final ListView list = (ListView) merchants.findViewById(R.id.list_merchants);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getCount() == 2;
            }
        });
        shadowOf(list).populateItems();
        View first = list.getChildAt(0);
        assertEquals("Café Central", ((TextView) first.findViewById(R.id.title)).getText().toString());
        first.performClick();
        Intent page = shadowOf(merchants).getNextStartedActivity();
        assertEquals(ComercioActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.getUrl() + "/establecimientos/logo/" + cafe.id + ".png", page.getStringExtra("extraImage"));

        final ComercioActivity merchant = Robolectric.buildActivity(ComercioActivity.class, page).setup().get();
        assertEquals("915550101", ((TextView) merchant.findViewById(R.id.txt_telefono)).getText().toString());
        final ListView offers = (ListView) merchant.findViewById(R.id.offers_list);
        TestSupport.waitForRows(offers, 2);
        // Its banner from the server, once shown, starts the page's postponed transition.
        TestSupport.waitForPicture((android.widget.ImageView) merchant.findViewById(R.id.image), 600);
        merchant.findViewById(R.id.address_layout).performClick();
        Intent maps = shadowOf(merchant).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?daddr=40.4168,-3.7038", maps.getDataString());

        shadowOf(offers).populateItems();
        offers.getChildAt(0).performClick();
        Intent offer = shadowOf(merchant).getNextStartedActivity();
        assertEquals(ShowOffer.class.getName(), offer.getComponent().getClassName());
        assertEquals("Dos cafés por uno", offer.getStringExtra("name"));
        assertEquals(twoForOne.url, offer.getStringExtra("url"));
    }

    @Test
    public void heartOnHomeAddsAFavouriteAndHeartInFavouritesRemovesIt() throws Exception {
        SearchOffersActivity home = Robolectric.buildActivity(SearchOffersActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler_view);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getItemCount() == 2 && list.getChildCount() > 0;
            }
        });
        list.getChildAt(0).findViewById(R.id.btn_fav).performClick();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.favourite_added), ShadowToast.getTextOfLatestToast());
        assertTrue(user.favourites.contains(twoForOne.id));

        final FavoritoActivity favourites = Robolectric.buildActivity(FavoritoActivity.class).setup().get();
        final RecyclerView favList = (RecyclerView) favourites.findViewById(R.id.recycler_view);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return favList.getAdapter().getItemCount() == 1 && favList.getChildCount() > 0;
            }
        });
        favList.getChildAt(0).findViewById(R.id.btn_fav).performClick();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return favList.getAdapter().getItemCount() == 0;
            }
        });
        assertTrue(user.favourites.isEmpty());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.txt_empty).getVisibility());
    }

    @Test
    public void offerPagePaymentLinkOpensTheAcceptanceScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowOffer.class);
        intent.putExtra("url", twoForOne.url);
        intent.putExtra("name", twoForOne.name);
        intent.putExtra("ido", twoForOne.id);
        ShowOffer page = Robolectric.buildActivity(ShowOffer.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertEquals(twoForOne.url, shadowOf(web).getLastLoadedUrl());

        // The user taps the page's "Pagar" link.
        String link = "intent://pagar#Intent;scheme=pellavo;package=com.pellavo.paythunderexpress;S.m=QUJDMTIz;end";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent pay = shadowOf(page).getNextStartedActivity();
        assertEquals("pellavo://?m=QUJDMTIz", pay.getDataString());
        assertEquals(AceptarPago.class.getName(), OperationEntryJobsTest.onlyScreen(pay));

        // Plain links of the page stay in it; phone links go out.
        assertTrue(!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.getUrl() + "/ofertas/otra"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:915550101"));
        assertEquals(Uri.parse("tel:915550101"), shadowOf(page).getNextStartedActivity().getData());

        // A link no installed app opens leaves the page as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "whatsapp://send?text=hola"));
        assertTrue(!page.isFinishing());
    }

    @Test
    public void merchantPageShowsTheServerRefusal() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComercioActivity.class);
        intent.putExtra("extraTitle", "Café Central");
        intent.putExtra("id", 1);
        final ComercioActivity merchant = Robolectric.buildActivity(ComercioActivity.class, intent).setup().get();
        final ListView offers = (ListView) merchant.findViewById(R.id.offers_list);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return TestSupport.showsText(merchant, "El comercio no existe");
            }
        });
        assertEquals(0, offers.getAdapter().getCount());
        assertNull(shadowOf(merchant).getNextStartedActivity());
    }
}
