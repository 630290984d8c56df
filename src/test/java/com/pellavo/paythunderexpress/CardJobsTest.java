package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.pellavo.paythunderexpress.onBoarding.OnBoardingTarjetasActivity;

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

    /** The detail screen of the card as the list hands it on. */
    private DetalleTarjetaActivityFINAL openDetail(int position) throws Exception {
        ListaTarjetasActivityFINAL screen = Robolectric.buildActivity(ListaTarjetasActivityFINAL.class, TestSupport.fromHome(3)).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.list_tarjetas);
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
        accept();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return detail.isFinishing();
            }
        });
        assertEquals("502", user.defaultCard);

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
        DetalleTarjetaActivityFINAL detail = openDetail(0);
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
}
