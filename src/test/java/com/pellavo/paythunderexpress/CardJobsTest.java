package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellavo.paythunderexpress.onBoarding.OnBoardingTarjetasActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.AppServer;
import standin.ServerState;

/**
 * The card list and its onboarding, the card detail, a bank card read over NFC (the new-card form
 * and the bank's web form) and my keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CardJobsTest.EmvCard.class, CardJobsTest.FormWebView.class})
public class CardJobsTest {

    /**
     * The contactless card held to the phone: a Visa application that answers SELECT, GET
     * PROCESSING OPTIONS and READ RECORD with its number (5A) and expiry (5F24).
     */
    @Implements(IsoDep.class)
    public static class EmvCard extends ShadowIsoDep {
        static String record = "";

        @Implementation
        protected byte[] transceive(byte[] cmd) {
            String apdu = AppServer.hex(cmd).toUpperCase();
            if (apdu.startsWith("00A4040007A0000000031010")) {
                return hex("6F0B8407A0000000031010A5009000");
            }
            if (apdu.startsWith("80A8")) {
                return hex("80060000080101009000");
            }
            if (apdu.equals("00B2010C00") && record.length() > 0) {
                return hex("70" + String.format("%02X", record.length() / 2) + record + "9000");
            }
            return hex("6A82");
        }

        static byte[] hex(String s) {
            byte[] b = new byte[s.length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            }
            return b;
        }
    }

    /** The WebView's form post, kept as it would go out (address and body). */
    @Implements(android.webkit.WebView.class)
    public static class FormWebView extends ShadowWebView {
        static String postedUrl;
        static byte[] postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedBody = postData;
        }
    }

    private AppServer server;
    private ServerState.Account user;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        TestSupport.logIn(user);
        // A phone with NFC, switched on.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(org.robolectric.RuntimeEnvironment.getApplication())).setEnabled(true);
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
        Intent open = TestSupport.fromHome(3);
        assertEquals(ListaTarjetasActivityFINAL.class.getName(), open.getComponent().getClassName());
        // the user comes back 31 minutes later: the list fetches the drawer's menus again
        ((ApplicationManager) RuntimeEnvironment.getApplication())
                .setSyncDate(new java.util.Date(System.currentTimeMillis() - 31 * 60 * 1000L));
        ListaTarjetasActivityFINAL screen = Robolectric.buildActivity(ListaTarjetasActivityFINAL.class, open).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.list_tarjetas);
        TestSupport.waitForRows(list, 2);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Mi Visa", ((TextView) row.findViewById(R.id.txt_alias)).getText().toString());
        assertEquals("**** 1111", ((TextView) row.findViewById(R.id.txt_pan)).getText().toString());
        assertEquals("12/30", ((TextView) row.findViewById(R.id.txt_cad)).getText().toString());
        row.performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetalleTarjetaActivityFINAL.class.getName(), detail.getComponent().getClassName());
        assertNotNull(detail.getSerializableExtra("TARJETA"));
    }

    @Test
    public void firstVisitShowsTheCardSlidesUntilTheUserSkipsThem() throws Exception {
        android.content.SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("preferences", android.content.Context.MODE_PRIVATE);
        prefs.edit().putBoolean("skip_onboarding_cards", false).commit();
        Intent open = TestSupport.fromHome(3);
        assertEquals(OnBoardingTarjetasActivity.class.getName(), open.getComponent().getClassName());
        OnBoardingTarjetasActivity slides = Robolectric.buildActivity(OnBoardingTarjetasActivity.class, open).setup().get();
        ((android.widget.CheckBox) slides.findViewById(R.id.cb_no_more)).setChecked(true);
        slides.findViewById(R.id.btn_skip).performClick();
        assertEquals(ListaTarjetasActivityFINAL.class.getName(),
                shadowOf(slides).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.getBoolean("skip_onboarding_cards", false));
        assertEquals(ListaTarjetasActivityFINAL.class.getName(), TestSupport.fromHome(3).getComponent().getClassName());
    }

    /** The card list that openDetail went through. */
    private static ListView list;

    /** The detail screen of the card as the list hands it on. */
    static DetalleTarjetaActivityFINAL openDetail(int position) throws Exception {
        ListaTarjetasActivityFINAL screen = Robolectric.buildActivity(ListaTarjetasActivityFINAL.class, TestSupport.fromHome(3)).setup().get();
        list = (ListView) screen.findViewById(R.id.list_tarjetas);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        list.getAdapter().getView(position, null, list).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(DetalleTarjetaActivityFINAL.class, detail).setup().get();
    }

    private static void accept() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void cardDetailSetsTheDefaultAndDeletesTheCard() throws Exception {
        card(user, "501", "Mi Visa", "4111111111111111", 0, 0);
        card(user, "502", "Otra Visa", "5500000000000004", 0, 0);
        final DetalleTarjetaActivityFINAL detail = openDetail(1);
        detail.findViewById(R.id.iv_favorita).performClick();
        assertEquals("¿Quieres establecer esta tarjeta como predeterminada?", ((TextView) ShadowDialog
                .getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        accept();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return detail.isFinishing();
            }
        });
        assertEquals("502", user.defaultCard);
        // Back on the list, reloaded from the server: the star is on that card, and its detail
        // knows it is the default.
        final DetalleTarjetaActivityFINAL starred = openDetail(1);
        assertNull(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.img_is_default)).getDrawable());
        assertNotNull(((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.img_is_default)).getDrawable());
        starred.findViewById(R.id.iv_favorita).performClick();
        assertEquals(starred.getString(R.string.already_default_card), ShadowToast.getTextOfLatestToast());

        final DetalleTarjetaActivityFINAL again = openDetail(0);
        again.findViewById(R.id.iv_delete).performClick();
        accept();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return again.isFinishing();
            }
        });
        assertEquals(1, user.cards.size());
        assertEquals("502", user.cards.get(0).id);
    }

    @Test
    public void prepaidCardSendsMoneyToAnotherUser() throws Exception {
        ServerState.Card mine = card(user, "601", "Monedero", "9000000000000001", 1, 2500);
        ServerState.Account luis = server.state.addAccount("luis@correo.example", "Luis", "otra");
        ServerState.Card his = card(luis, "602", "Monedero de Luis", "9000000000000002", 1, 100);
        final DetalleTarjetaActivityFINAL detail = openDetail(0);
        // the screen loads the wallet card's actions as it opens; it has none
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return detail.getString(R.string.no_acciones).equals(TestSupport.snackbarText(detail));
            }
        });
        ((EditText) detail.findViewById(R.id.funds_to_transfer)).setText("1000");
        detail.findViewById(R.id.btn_transfer_email).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_email)).setText("luis@correo.example");
        accept();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
                        && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(1500, mine.balance);
        assertEquals(1100, his.balance);
        assertEquals("Traspaso realizado. Nuevo saldo: 15.00\u20AC", TestSupport.snackbarText(detail));
        assertEquals("15.00\u20AC", ((TextView) detail.findViewById(R.id.txt_saldo)).getText().toString());

        // More than the balance: the server refuses and nothing moves.
        ((EditText) detail.findViewById(R.id.funds_to_transfer)).setText("9000");
        detail.findViewById(R.id.btn_transfer_email).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_email)).setText("luis@correo.example");
        accept();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
                        && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(1500, mine.balance);
        assertEquals("Saldo insuficiente", TestSupport.snackbarText(detail));
    }

    @Test
    public void cardListShowsTheServersRefusal() throws Exception {
        Intent open = TestSupport.fromHome(3);
        server.state.accountsByTerminal.clear();
        final ListaTarjetasActivityFINAL screen = Robolectric.buildActivity(ListaTarjetasActivityFINAL.class, open).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return "Sesión no válida".equals(TestSupport.snackbarText(screen));
            }
        });
    }

    /** The phone's contacts, as the contacts app's picker hands one on. */
    public static class Contacts extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                                             String[] args, String order) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{
                    android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
                    android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
            c.addRow(new Object[]{"+34 612 345 678", "Luis"});
            return c;
        }
    }

    @Test
    public void prepaidCardSendsMoneyToAContactsPhone() throws Exception {
        ServerState.Card mine = card(user, "601", "Monedero", "9000000000000001", 1, 2500);
        ServerState.Account luis = server.state.addAccount("luis@correo.example", "Luis", "otra");
        luis.phone = "612345678";
        ServerState.Card his = card(luis, "602", "Monedero de Luis", "9000000000000002", 1, 0);
        Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
        DetalleTarjetaActivityFINAL detail = openDetail(0);
        ((EditText) detail.findViewById(R.id.funds_to_transfer)).setText("250");
        detail.findViewById(R.id.btn_transfer_phone).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_contact_picker).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(detail).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(
                android.net.Uri.withAppendedPath(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        assertEquals("612345678", ((EditText) dialog.findViewById(R.id.et_number)).getText().toString());
        accept();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
                        && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(2250, mine.balance);
        assertEquals(250, his.balance);
    }

    /** What the system delivers when an IsoDep card is held to the phone. */
    private static Intent tapped() {
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{3}, new Bundle[]{new Bundle()}, 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.setClassName("com.pellavo.paythunderexpress", NuevaTarjetaNFC.class.getName());
        return intent;
    }

    @Test
    public void cardReadOverNfcIsEnrolledThroughTheBanksForm() throws Exception {
        EmvCard.record = "5A084111111111111111" + "5F2403301231";
        NuevaTarjetaNFC reader = Robolectric.buildActivity(NuevaTarjetaNFC.class, tapped()).setup().get();
        Intent form = shadowOf(reader).getNextStartedActivity();
        assertEquals(NuevaTarjeta.class.getName(), form.getComponent().getClassName());
        assertEquals(reader.getString(R.string.tarjeta_leida_correctamente), ShadowToast.getTextOfLatestToast());

        NuevaTarjeta card = Robolectric.buildActivity(NuevaTarjeta.class, form).setup().get();
        assertEquals("4111111111111111", ((EditText) card.findViewById(R.id.edit_pan)).getText().toString());
        ((EditText) card.findViewById(R.id.edit_alias)).setText("Mi Visa");
        card.findViewById(R.id.btn_cvv).performClick();
        android.app.Dialog cvv = ShadowDialog.getLatestDialog();
        ((EditText) cvv.findViewById(R.id.editText_cvv)).setText("123");
        cvv.findViewById(R.id.button_OK).performClick();
        card.findViewById(R.id.btn_continue).performClick();

        Intent web = shadowOf(card).getNextStartedActivity();
        assertEquals(NuevaTarjetaWEB.class.getName(), web.getComponent().getClassName());
        Robolectric.buildActivity(NuevaTarjetaWEB.class, web).setup();
        // The card goes in the form's body, not in the address.
        assertEquals(server.getUrl() + "/tarjetasController/validateTarjeta?", FormWebView.postedUrl);
        // The WebView's request, as a browser sends it.
        HttpURLConnection post = (HttpURLConnection) new URL(FormWebView.postedUrl).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write(FormWebView.postedBody);
        InputStream in = post.getInputStream();
        String html = new String(in.readAllBytes(), "UTF-8");
        in.close();
        assertTrue(html, html.contains("Tarjeta añadida"));
        assertEquals(1, user.cards.size());
        assertEquals("4111111111111111", user.cards.get(0).pan);
        assertEquals("12", user.cards.get(0).month);
        assertEquals("30", user.cards.get(0).year);
    }

    @Test
    public void cardWithoutNumberOrApplicationIsReported() throws Exception {
        EmvCard.record = "5F2403301231";
        NuevaTarjetaNFC reader = Robolectric.buildActivity(NuevaTarjetaNFC.class, tapped()).setup().get();
        assertEquals(null, shadowOf(reader).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void newCardFormRefusesABadNumberAndAMissingAlias() throws Exception {
        // The form as the card list's add-card button opens it.
        ListaTarjetasActivityFINAL cards = Robolectric.buildActivity(ListaTarjetasActivityFINAL.class,
                TestSupport.fromHome(3)).setup().get();
        cards.findViewById(R.id.bank_card).performClick();
        NuevaTarjeta card = Robolectric.buildActivity(NuevaTarjeta.class,
                shadowOf(cards).getNextStartedActivity()).setup().get();
        pick(card, R.id.btn_month, 12);
        pick(card, R.id.btn_year, 2030);
        card.findViewById(R.id.btn_cvv).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText_cvv)).setText("123");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_OK).performClick();
        ((EditText) card.findViewById(R.id.edit_pan)).setText("4111111111111112");
        ((EditText) card.findViewById(R.id.edit_alias)).setText("Mi Visa");
        card.findViewById(R.id.btn_continue).performClick();
        assertEquals(card.getString(R.string.invalid_card_number), ShadowToast.getTextOfLatestToast());
        ((EditText) card.findViewById(R.id.edit_pan)).setText("4111 1111 1111 1111");
        ((EditText) card.findViewById(R.id.edit_alias)).setText("  ");
        card.findViewById(R.id.btn_continue).performClick();
        assertEquals(card.getString(R.string.empty_card_alias), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(card).getNextStartedActivity());
    }

    /** Opens the month or year picker with this button and picks the value. */
    private static void pick(NuevaTarjeta card, int button, int value) {
        card.findViewById(button).performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(value);
        picker.findViewById(R.id.btn_OK).performClick();
    }

    @Test
    public void keyListPlaysTheKeysSoundFromTheServer() throws Exception {
        ServerState.Key key = new ServerState.Key();
        key.name = "Portal";
        key.code = "PORTAL7";
        user.keys.add(key);
        // The drawer as the server gives it to this user.
        for (String menu : new String[]{"Mi banco", "Ayuda"}) {
            server.state.addMenu(menu, "http://127.0.0.1/" + menu.length());
        }
        Intent open = TestSupport.fromHome(13);
        assertEquals(MyKeysActivity.class.getName(), open.getComponent().getClassName());
        MyKeysActivity screen = Robolectric.buildActivity(MyKeysActivity.class, open).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.list_llaves);
        TestSupport.waitForRows(list, 1);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Portal", ((TextView) row.findViewById(R.id.nom_keys)).getText().toString());

        final File sound = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir
                + "/ultrasound/PORTAL7.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        row.performClick();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return !players.isEmpty();
            }
        });
        InputStream served = new URL(server.getUrl() + "/keyController/sound?code=PORTAL7").openStream();
        assertArrayEquals(served.readAllBytes(), Files.readAllBytes(sound.toPath()));
        served.close();
        assertEquals(DataSource.toDataSource(sound.getPath()), players.get(0).getDataSource());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
