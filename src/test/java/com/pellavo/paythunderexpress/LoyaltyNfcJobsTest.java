package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;

import standin.AppServer;
import standin.ServerState;

/** Job J26 from NFC: a transport card added from its MIFARE Classic card, or by a link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoyaltyNfcJobsTest.TransportCard.class)
public class LoyaltyNfcJobsTest {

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
    private ServerState.Template bus;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        TestSupport.logIn(user);
        bus = new ServerState.Template();
        bus.id = 3;
        bus.type = 3;
        bus.name = "Bus urbano";
        bus.company = "bus_urbano";
        bus.addByMifare = true;
        bus.nfcKeys = "{\"sectors\":{\"1\":{\"a\":\"A0A1A2A3A4A5\"}},"
                + "\"number\":{\"sector\":1,\"block\":0,\"offset\":0,\"length\":4,\"format\":\"be\"},"
                + "\"balance\":{\"sector\":1,\"block\":1,\"format\":\"value\"}}";
        server.state.templates.add(bus);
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
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return choices.getAdapter() != null && choices.getAdapter().getCount() == 1;
            }
        });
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
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                return d != null && d.isShowing();
            }
        });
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
