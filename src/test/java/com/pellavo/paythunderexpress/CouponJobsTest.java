package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pellavo.paythunderexpress.BBDD.BDListaCupon;
import com.pellavo.paythunderexpress.model.Coupon;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import standin.AppServer;
import standin.ServerState;

/** Coupons and prize codes, the operations history and inviting friends. */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest {
    private AppServer server;
    private ServerState.Account user;
    private ServerState.Merchant cafe;
    private ServerState.Offer coffee;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        cafe = server.state.addMerchant("Café Central", "Calle Mayor 1", 40.4168, -3.7038);
        cafe.phone = "915550101";
        coffee = server.state.addOffer(cafe, "Dos cafés por uno", "1,50", "3,00", 0);
        TestSupport.logIn(user);
        TestSupport.menusLoaded();
    }

    private static String days(int n) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + n * 86400000L));
    }

    private void coupon(String name, String expiration) {
        ServerState.Coupon c = new ServerState.Coupon();
        c.offer = server.state.addOffer(cafe, name, "0,00", "1,00", 0);
        c.label = name;
        c.url = server.getUrl() + "/cupon/" + c.offer.id;
        c.expiration = expiration;
        user.coupons.add(c);
    }

    private static void waitForDialog() throws Exception {
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void myCouponsShowTheValidFirstAndTheExpiredLast() throws Exception {
        coupon("Café caducado", days(-2));
        coupon("Café para siempre", null);
        coupon("Café del mes", days(20));
        MisCuponesActivity screen = Robolectric.buildActivity(MisCuponesActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getItemCount() == 3;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        assertEquals("Café del mes", title(list, 0));
        assertEquals("Café para siempre", title(list, 1));
        assertEquals("Café caducado", title(list, 2));
        assertEquals(screen.getString(R.string.caducado),
                ((TextView) list.getChildAt(2).findViewById(R.id.expirates)).getText().toString());
    }

    private static String title(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.title_coupon)).getText().toString();
    }

    private CompruebaPremioActivity check(String code) {
        CompruebaPremioActivity screen = Robolectric.buildActivity(CompruebaPremioActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.txt_cod_activacion)).setText(code);
        screen.findViewById(R.id.btn_comprobar).performClick();
        return screen;
    }

    @Test
    public void aWinningCodeIsSavedShownAndThenFoundOnTheDevice() throws Exception {
        ServerState.PrizeCode prize = new ServerState.PrizeCode();
        prize.wins = true;
        prize.description = "Un café gratis";
        prize.title = "Premio de verano";
        prize.url = server.getUrl() + "/cupon/premio.pdf";
        prize.merchant = cafe;
        prize.expiration = days(30);
        server.state.prizeCodes.put("VERANO1", prize);

        CompruebaPremioActivity screen = check("VERANO1");
        waitForDialog();
        assertEquals("Un café gratis", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent show = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShowCoupon.class.getName(), show.getComponent().getClassName());
        assertEquals(prize.url, show.getStringExtra("url"));

        // The coupon page opens through the documents viewer.
        ShowCoupon coupon = Robolectric.buildActivity(ShowCoupon.class, show).setup().get();
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + prize.url,
                shadowOf((WebView) coupon.findViewById(R.id.webView)).getLastLoadedUrl());

        // Checked again: the device answers, the server is not asked.
        server.state.prizeCodes.clear();
        ShadowDialog.reset();
        check("VERANO1");
        waitForDialog();
        assertEquals("Un café gratis", dialogMessage());
        Coupon saved = new BDListaCupon(RuntimeEnvironment.getApplication()).getCouponByCode("VERANO1");
        assertEquals("915550101", saved.getTelefono());

        // From the coupon page to the coupons saved on the device.
        coupon.findViewById(R.id.btn_coupons_list).performClick();
        Intent toList = shadowOf(coupon).getNextStartedActivity();
        assertEquals(ListaCupones.class.getName(), toList.getComponent().getClassName());
        ListaCupones list = Robolectric.buildActivity(ListaCupones.class, toList).setup().get();
        assertEquals(1, ((ListView) list.findViewById(R.id.lv_coupons_list)).getAdapter().getCount());
    }

    /** Taps each item of the screen's side drawer in turn: "title>screen it opens," for each. */
    private static String drawer(Class<? extends android.app.Activity> type) {
        StringBuilder opened = new StringBuilder();
        for (int i = 0; ; i++) {
            android.app.Activity screen = Robolectric.buildActivity(type).setup().get();
            Menu menu = ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
            if (i == menu.size()) {
                return opened.toString();
            }
            DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START, false);
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            drawer.computeScroll();  // the frame that ends the drawer's closing slide
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            opened.append(menu.getItem(i).getTitle()).append('>')
                    .append(next == null ? "-" : next.getComponent().getClassName().replaceFirst(".*\\.", "")).append(',');
        }
    }

    @Test
    public void theCouponScreensDrawersOpenTheScreensTheyName() {
        assertEquals("Ofertas cercanas>SearchOffersActivity,Pagar>PagarActivityNEW,Tarjetas>ListaTarjetasActivityFINAL,"
                + "Ofertas>ListProductPTActivityNEW,Inicio>SearchOffersActivity,Cupones>-,Comercios>VerComerciosActivityNEW,"
                + "Comprobar premio>CompruebaPremioActivity,Configuración>SettingsActivity,", drawer(ListaCupones.class));
        assertEquals("Ofertas cercanas>SearchOffersActivity,Pagar>PagarActivityNEW,Tarjetas>ListaTarjetasActivityFINAL,"
                + "Ofertas>ListProductPTActivityNEW,Inicio>SearchOffersActivity,Mis operaciones>MyOperationsActivity,"
                + "Comercios>VerComerciosActivityNEW,Comprobar premio>-,Configuración>SettingsActivity,",
                drawer(CompruebaPremioActivity.class));
    }

    @Test
    public void losingUnknownAndEmptyCodesSayWhy() throws Exception {
        ServerState.PrizeCode blank = new ServerState.PrizeCode();
        blank.description = "Esta vez no ha habido suerte";
        server.state.prizeCodes.put("NOTOCA", blank);
        // The code of a push (c.code) is checked as the screen opens.
        Robolectric.buildActivity(CompruebaPremioActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CompruebaPremioActivity.class).putExtra("c.code", "NOTOCA")).setup();
        waitForDialog();
        assertEquals("Esta vez no ha habido suerte", dialogMessage());

        ShadowDialog.reset();
        check("NOEXISTE");
        waitForDialog();
        assertEquals("El código NOEXISTE no existe", dialogMessage());
        assertNull(new BDListaCupon(RuntimeEnvironment.getApplication()).getCouponByCode("NOEXISTE"));

        CompruebaPremioActivity empty = check("  ");
        assertEquals(empty.getString(R.string.error_code_typed),
                ((EditText) empty.findViewById(R.id.txt_cod_activacion)).getError().toString());
    }

    @Test
    public void savedCouponsOpenCallTheMerchantAndAreDeleted() throws Exception {
        BDListaCupon db = new BDListaCupon(RuntimeEnvironment.getApplication());
        db.saveCoupon(new Coupon("Café Central", "Café gratis", null, "http://cupon/1", "Un café", days(5), "Calle Mayor 1", "915550101", "A1"));
        db.saveCoupon(new Coupon("Librería", "Libro gratis", null, "http://cupon/2", "Un libro", days(-1), "Av. Norte 9", "981550202", "B2"));
        ListaCupones screen = Robolectric.buildActivity(ListaCupones.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.lv_coupons_list);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals(screen.getString(R.string.expirated),
                ((TextView) list.getChildAt(1).findViewById(R.id.txt_cad)).getText().toString());

        list.getChildAt(1).performClick();
        Intent show = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShowCoupon.class.getName(), show.getComponent().getClassName());
        assertEquals("http://cupon/2", show.getStringExtra("url"));

        list.getChildAt(1).findViewById(R.id.iv_call).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:981550202"), call.getData());

        list.getChildAt(1).findViewById(R.id.iv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        assertNull(db.getCouponByCode("B2"));

    }

    @Test
    public void operationsComePageByPageAndOpenTheirDetail() throws Exception {
        for (int i = 1; i <= 12; i++) {
            server.state.addOperation(user, cafe.name, "Compra " + i, 150 * i, "01/06/2026", "10:" + (10 + i));
        }
        MyOperationsActivity screen = Robolectric.buildActivity(MyOperationsActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getItemCount() >= 10 && list.getChildCount() > 0;
            }
        });
        assertEquals("Compra 12", ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString());
        list.scrollBy(0, 10000);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getItemCount() == 12;
            }
        });
        list.scrollToPosition(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.container).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(OperationDetailWebActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(user.operations.get(0).url, detail.getStringExtra("url"));
        OperationDetailWebActivity page = Robolectric.buildActivity(OperationDetailWebActivity.class, detail).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertEquals(user.operations.get(0).url, shadowOf(web).getLastLoadedUrl());
        Document shown = Jsoup.connect(shadowOf(web).getLastLoadedUrl()).get();
        assertEquals("Café Central", shown.select("h1").text());
        assertTrue(shown.text().contains("Compra 12, 01/06/2026 10:22: 18,00 EUR"));
    }

    @Test
    public void noOperationsLeaveTheListEmptyAndADetailWithoutAddressSaysSo() throws Exception {
        final MyOperationsActivity screen = Robolectric.buildActivity(MyOperationsActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return TestSupport.showsText(screen, screen.getString(R.string.no_transactions));
            }
        });
        assertEquals(0, list.getAdapter().getItemCount());
        OperationDetailWebActivity page = Robolectric.buildActivity(OperationDetailWebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OperationDetailWebActivity.class).putExtra("x", 1)).setup().get();
        assertEquals(page.getString(R.string.no_url_received),
                ((TextView) page.findViewById(R.id.message)).getText().toString());
    }

    /** The phone's contacts, as the contacts provider gives them: phones, and emails by contact. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
                c.addRow(new Object[]{1L, "Luis", "600 111 222"});
                c.addRow(new Object[]{2L, "Fijo de casa", "915 000 000"});
                c.addRow(new Object[]{3L, "Marta", "+34 700 333 444"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA1});
            if (selection.endsWith("= 1")) {
                c.addRow(new Object[]{"luis@correo.example"});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsAreReadAndTheChosenOnesInvited() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept_add_friends).performClick();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2;
            }
        });
        assertEquals("Luis", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("+34700333444", ((TextView) list.getChildAt(1).findViewById(R.id.phone)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.botones).getVisibility());

        list.getChildAt(0).findViewById(R.id.checkBox).performClick();
        screen.findViewById(R.id.btn_invite).performClick();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(screen.getString(R.string.add_friends_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, user.friends.size());
        assertEquals("luis@correo.example", user.friends.get(0)[1]);
        // The profile's invitations page lists the friend.
        assertTrue(Jsoup.connect(server.getUrl() + "/invitaciones?t=" + user.terminalId).get()
                .select("li").text().contains("(luis@correo.example)"));
        assertEquals("600111222", user.friends.get(0)[2]);
        assertTrue(screen.isFinishing());
    }
}
