package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import standin.AppServer;
import standin.ServerState;

/** Job J27: a bank card read over NFC (EMV), the new-card form and the bank's web form. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BankCardNfcJobsTest.EmvCard.class)
public class BankCardNfcJobsTest {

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
        NuevaTarjetaWEB page = Robolectric.buildActivity(NuevaTarjetaWEB.class, web).setup().get();
        android.webkit.WebView view = (android.webkit.WebView) page.findViewById(R.id.webView);
        String loaded = shadowOf(view).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(server.getUrl() + "/tarjetasController/validateTarjeta?"));
        // The WebView's request, as a browser sends it (spaces escaped).
        InputStream in = new URL(loaded.replace(" ", "%20")).openStream();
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
}
