package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import standin.AppServer;
import standin.ServerState;

/**
 * Loyalty and transport templates, scanning a loyalty barcode, and adding a loyalty card typed,
 * by link or from its MIFARE Classic card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoyaltyCardJobsTest.TransportCard.class)
public class LoyaltyCardJobsTest {

    /** The MIFARE Classic 1K card: sector 1 opens with key A0A1A2A3A4A5. */
    @Implements(MifareClassic.class)
    public static class TransportCard extends ShadowBasicTagTechnology {
        static final byte[] KEY = {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5};
        static byte[][] blocks = new byte[64][16];
        static int open = -1;

        @Implementation
        protected boolean authenticateSectorWithKeyA(int sector, byte[] key) {
            open = Arrays.equals(key, KEY) ? sector : -1;
            return open == sector;
        }

        @Implementation
        protected boolean authenticateSectorWithKeyB(int sector, byte[] key) {
            return false;
        }

        @Implementation
        protected byte[] readBlock(int block) throws java.io.IOException {
            if (block / 4 != open) {
                throw new java.io.IOException("sector not authenticated");
            }
            return blocks[block].clone();
        }
    }

    private AppServer server;
    private ServerState.Account user;
    private ServerState.Template club;
    private ServerState.Template bus;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        TestSupport.logIn(user);
        club = template(1, 2, "Club Café", null);
        club.actions.add(server.state.addMenu("Ver promociones", "http://127.0.0.1/promos"));
        server.state.menus.clear();
        template(2, 2, "Cine Estrella", "http://127.0.0.1/alta-cine");
        bus = template(3, 3, "Bus urbano", null);
        bus.addByMifare = true;
        bus.nfcKeys = "{\"sectors\":{\"1\":{\"a\":\"A0A1A2A3A4A5\"}},"
                + "\"number\":{\"sector\":1,\"block\":0,\"offset\":0,\"length\":4,\"format\":\"be\"},"
                + "\"balance\":{\"sector\":1,\"block\":1,\"format\":\"value\"}}";
        // Card number 12345678 in block 4, a balance of 12,50 (1250 cents) as a value block in 5.
        TransportCard.blocks = new byte[64][16];
        System.arraycopy(new byte[]{0x00, (byte) 0xBC, 0x61, 0x4E}, 0, TransportCard.blocks[4], 0, 4);
        int v = 1250;
        for (int i = 0; i < 4; i++) {
            TransportCard.blocks[5][i] = (byte) (v >> (8 * i));
            TransportCard.blocks[5][4 + i] = (byte) (~v >> (8 * i));
            TransportCard.blocks[5][8 + i] = (byte) (v >> (8 * i));
        }
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    private ServerState.Template template(int id, int type, String name, String urlAlta) {
        ServerState.Template t = new ServerState.Template();
        t.id = id;
        t.type = type;
        t.name = name;
        t.company = name.toLowerCase().replace(' ', '_');
        t.urlAlta = urlAlta;
        server.state.templates.add(t);
        return t;
    }

    /** The card list's add-card button of this id: the template list it opens, with its rows. */
    private ListadoTarjetasFidelizacionActivity templates(int button) throws Exception {
        ListaTarjetasActivityFINAL cards = Robolectric.buildActivity(ListaTarjetasActivityFINAL.class,
                TestSupport.fromHome(3)).setup().get();
        cards.findViewById(button).performClick();
        Intent open = shadowOf(cards).getNextStartedActivity();
        final ListadoTarjetasFidelizacionActivity list = Robolectric.buildActivity(
                ListadoTarjetasFidelizacionActivity.class, open).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                ListView rows = (ListView) list.findViewById(R.id.list_tarjetas_loyalty);
                return rows.getAdapter() != null;
            }
        });
        return list;
    }

    private static void click(ListadoTarjetasFidelizacionActivity list, int position) {
        ListView rows = (ListView) list.findViewById(R.id.list_tarjetas_loyalty);
        rows.getAdapter().getView(position, null, rows).performClick();
    }

    @Test
    public void templatesLeadToTheWebSignUpOrToTheScanner() throws Exception {
        ListadoTarjetasFidelizacionActivity loyalty = templates(R.id.loyalty_card);
        assertEquals(2, ((ListView) loyalty.findViewById(R.id.list_tarjetas_loyalty)).getAdapter().getCount());
        click(loyalty, 1);
        Intent web = shadowOf(loyalty).getNextStartedActivity();
        assertEquals(P2PWebview.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/alta-cine", web.getStringExtra("url"));
        P2PWebview signUp = Robolectric.buildActivity(P2PWebview.class, web).setup().get();
        assertEquals("http://127.0.0.1/alta-cine",
                shadowOf((android.webkit.WebView) signUp.findViewById(R.id.webView)).getLastLoadedUrl());
        click(loyalty, 0);
        assertEquals(NuevaTarjetaLoyaltyActivity.class.getName(),
                shadowOf(loyalty).getNextStartedActivity().getComponent().getClassName());

        ListadoTarjetasFidelizacionActivity transport = templates(R.id.transport_card);
        assertEquals("Tarjetas de transporte", transport.getTitle().toString());
        assertEquals(1, ((ListView) transport.findViewById(R.id.list_tarjetas_loyalty)).getAdapter().getCount());
    }

    /** The scanner, after the user picked the Club Café template. */
    private NuevaTarjetaLoyaltyActivity scanner() throws Exception {
        ListadoTarjetasFidelizacionActivity loyalty = templates(R.id.loyalty_card);
        click(loyalty, 0);
        return Robolectric.buildActivity(NuevaTarjetaLoyaltyActivity.class,
                shadowOf(loyalty).getNextStartedActivity()).setup().get();
    }

    /** From the scanner, "type the data" opens the form; the code is typed and accepted. */
    private NuevaTarjetaLoyalty2Activity typeCode(String code) throws Exception {
        NuevaTarjetaLoyaltyActivity scan = scanner();
        scan.findViewById(R.id.btn_add_card_data).performClick();
        NuevaTarjetaLoyalty2Activity form = Robolectric.buildActivity(NuevaTarjetaLoyalty2Activity.class,
                shadowOf(scan).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.et_code)).setText(code);
        form.findViewById(R.id.btn_accept).performClick();
        return form;
    }

    @Test
    public void scannedBarcodeFillsTheCardCode() throws Exception {
        NuevaTarjetaLoyaltyActivity scan = scanner();
        BarcodeDetector detector = ReflectionHelpers.getField(scan, "barcodeDetector");
        detector.receiveBarcodes(new Barcode(Barcode.EAN_13, "8412345678905"));
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(NuevaTarjetaLoyalty2Activity.class.getName(), next.getComponent().getClassName());
        NuevaTarjetaLoyalty2Activity form = Robolectric.buildActivity(NuevaTarjetaLoyalty2Activity.class, next).setup().get();
        assertEquals("8412345678905", ((EditText) form.findViewById(R.id.et_code)).getText().toString());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void typedCodeAddsTheLoyaltyCardShownWithItsBarcode() throws Exception {
        final NuevaTarjetaLoyalty2Activity form = typeCode("70012345");
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return form.isFinishing();
            }
        });
        assertEquals(ListaTarjetasActivityFINAL.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, user.cards.size());
        assertEquals("70012345", user.cards.get(0).code);
        assertEquals(club, user.cards.get(0).template);

        // The card's detail: its front face draws the code as a barcode, and its actions load.
        ListaTarjetasActivityFINAL cards = Robolectric.buildActivity(ListaTarjetasActivityFINAL.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        final ListView rows = (ListView) cards.findViewById(R.id.list_tarjetas);
        TestSupport.waitForRows(rows, 1);
        rows.getAdapter().getView(0, null, rows).performClick();
        final DetalleTarjetaActivityFINAL detail = Robolectric.buildActivity(DetalleTarjetaActivityFINAL.class,
                shadowOf(cards).getNextStartedActivity()).setup().visible().get();
        final ListView actions = (ListView) detail.findViewById(R.id.ac_list);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return actions.getAdapter() != null && actions.getAdapter().getCount() == 1
                        && barcodes(detail.findViewById(R.id.relative_tarjeta)) == 1;
            }
        });
        // The decrypted actions stay out of the system log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("Ver promociones"));
        }
    }

    /** How many images under the view show a code drawn 600 pixels wide, as the card's face asks. */
    static int barcodes(android.view.View v) {
        if (v instanceof android.widget.ImageView) {
            android.graphics.drawable.Drawable d = ((android.widget.ImageView) v).getDrawable();
            return d instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth() == 600 ? 1 : 0;
        }
        int n = 0;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                n += barcodes(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        return n;
    }

    @Test
    public void shortCodeIsWarnedAndRefusedByTheServer() throws Exception {
        final NuevaTarjetaLoyalty2Activity form = typeCode("12");
        android.support.v7.app.AlertDialog warning = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        warning.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        final android.view.View loading = form.findViewById(R.id.loading);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return loading.getVisibility() == android.view.View.GONE;
            }
        });
        assertTrue(!form.isFinishing());
        assertEquals("[Error: 4] El número de tarjeta no es válido", TestSupport.snackbarText(form));
        assertEquals(0, user.cards.size());
    }

    /** What the system delivers to the screen when the MIFARE card is held to the phone. */
    private static Intent tapped() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
        Tag tag = Tag.createMockTag(new byte[]{0x11, 0x22, 0x33, 0x44}, new int[]{1, 8},
                new Bundle[]{nfcA, new Bundle()}, 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        return intent;
    }

    /**
     * Waits for the "tap card" prompt a template link shows once the server has answered with the
     * template; only then does a tag read that template's card (the user taps when asked to).
     */
    private static void waitForTapPrompt() throws InterruptedException {
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                android.app.Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing();
            }
        });
    }

    private void readAndSave(ActivityController<NuevaTarjetaLoyalty2Activity> controller) throws Exception {
        final NuevaTarjetaLoyalty2Activity form = controller.get();
        controller.newIntent(tapped());
        final TextView balance = (TextView) form.findViewById(R.id.saldo);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                org.robolectric.shadows.ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
                return balance.getText().toString().endsWith("€") && !balance.getText().toString().startsWith("-");
            }
        });
        assertEquals("12345678", ((TextView) form.findViewById(R.id.card_number)).getText().toString());
        form.findViewById(R.id.btn_accept).performClick();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return form.isFinishing();
            }
        });
        assertEquals(1, user.cards.size());
        assertEquals("12345678", user.cards.get(0).code);
        assertEquals(1250, user.cards.get(0).balance);
        assertEquals(bus, user.cards.get(0).template);
    }

    @Test
    public void transportCardReadFromItsMifareCardIsAdded() throws Exception {
        ListaTarjetasActivityFINAL cards = Robolectric.buildActivity(ListaTarjetasActivityFINAL.class,
                TestSupport.fromHome(3)).setup().get();
        cards.findViewById(R.id.nfc_card).performClick();
        ActivityController<NuevaTarjetaLoyalty2Activity> controller = Robolectric.buildActivity(
                NuevaTarjetaLoyalty2Activity.class, shadowOf(cards).getNextStartedActivity()).setup();
        final ListView choices = (ListView) controller.get().findViewById(R.id.list_card);
        TestSupport.waitForRows(choices, 1);
        choices.getAdapter().getView(0, null, choices).performClick();
        readAndSave(controller);
    }

    @Test
    public void linkToTheTemplateAsksForTheCardAndAddsIt() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ptloyalty://tarjeta?id_Template=3"));
        link.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        android.content.pm.ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0);
        assertEquals(NuevaTarjetaLoyalty2Activity.class.getName(), target.activityInfo.name);
        ActivityController<NuevaTarjetaLoyalty2Activity> controller = Robolectric.buildActivity(
                NuevaTarjetaLoyalty2Activity.class, link).setup();
        waitForTapPrompt();
        readAndSave(controller);
    }

    @Test
    public void cardWithoutTheKeysDataShowsAReadError() throws Exception {
        TransportCard.blocks[5] = new byte[16];
        TransportCard.blocks[5][0] = 1;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ptloyalty://tarjeta?id_Template=3"));
        ActivityController<NuevaTarjetaLoyalty2Activity> controller = Robolectric.buildActivity(
                NuevaTarjetaLoyalty2Activity.class, link).setup();
        final NuevaTarjetaLoyalty2Activity form = controller.get();
        waitForTapPrompt();
        controller.newIntent(tapped());
        final TextView balance = (TextView) form.findViewById(R.id.saldo);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                org.robolectric.shadows.ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
                return "Error".equals(balance.getText().toString());
            }
        });
        form.findViewById(R.id.btn_accept).performClick();
        assertTrue(form.isFinishing());
        assertEquals(0, user.cards.size());
    }
}
