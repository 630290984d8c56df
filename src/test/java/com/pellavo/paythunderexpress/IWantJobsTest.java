package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.pellavo.mobile.sdk.audio.Crc12;
import com.pellavo.mobile.sdk.audio.SoundSupport;
import com.pellavo.paythunderexpress.model.AdminURL;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;

import standin.AppServer;
import standin.ServerState;

/** "I want" (wish, offer code, nearby offers, a frame heard, the test message). */
@RunWith(RobolectricTestRunner.class)
public class IWantJobsTest {
    private AppServer server;
    private ServerState.Account user;
    private ServerState.Offer coffee;
    private Application app;
    private ActivityController<IWantActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        ServerState.Merchant near = server.state.addMerchant("Café Central", "Calle Mayor 1", 40.4168, -3.7038);
        ServerState.Merchant far = server.state.addMerchant("Librería Norte", "Av. Norte 9", 43.3623, -8.4115);
        coffee = server.state.addOffer(near, "Dos cafés por uno", "1,50", "3,00", 0);
        coffee.code = "QR-CAFE-2X1";
        server.state.addOffer(near, "Tostada gratis", "0,00", "2,00", 1);
        server.state.addOffer(far, "Libro de bolsillo", "5,00", "8,00", 0);
        TestSupport.logIn(user);
        TestSupport.placeDevice(40.4170, -3.7040);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ShadowAudioRecord.clearSource();
    }

    /** The screen as the home screen leaves it: the drawer's menus loaded just now. */
    private IWantActivity open() {
        ApplicationManager manager = (ApplicationManager) app;
        manager.loadAdminUrls(new ArrayList<AdminURL>(), app);
        manager.setSyncDate(new Date());
        controller = Robolectric.buildActivity(IWantActivity.class).setup();
        return controller.get();
    }

    private void waitForToast(final String text) throws InterruptedException {
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aWishIsSentToTheServer() throws Exception {
        IWantActivity screen = open();
        ((EditText) screen.findViewById(R.id.desire)).setText(" zapatos rojos ");
        clickQuiero(screen);
        assertEquals(app.getString(R.string.noticias_pronto), ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return !user.wishes.isEmpty();
            }
        });
        assertEquals("zapatos,rojos", user.wishes.get(0));
    }

    private void clickQuiero(IWantActivity screen) {
        android.view.ViewGroup parent = (android.view.ViewGroup) screen.findViewById(R.id.desire).getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof android.widget.Button
                    && app.getString(R.string.menu_quiero).equals(((TextView) parent.getChildAt(i)).getText().toString())) {
                parent.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void anOfferCodeOpensTheOfferAndAWrongOneShowsTheServersMessage() throws Exception {
        IWantActivity screen = open();
        scan(screen, "QR-CAFE-2X1");
        final Intent[] view = new Intent[1];
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                Intent i = shadowOf(app).getNextStartedActivity();
                if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) {
                    view[0] = i;
                }
                return view[0] != null;
            }
        });
        assertEquals(server.getUrl() + "/ofertas/ver/" + coffee.id, view[0].getDataString());

        controller.pause().resume(); // one code a visit
        scan(screen, "QR-FALSO");
        waitForToast("ERROR: Código de oferta no válido");
    }

    /** The camera sees a QR code (the barcode detector stand-in is handed it). */
    private void scan(IWantActivity screen, String code) {
        BarcodeDetector detector = ReflectionHelpers.getField(screen, "barcodeDetector");
        detector.receiveBarcodes(new Barcode(Barcode.QR_CODE, code));
    }

    @Test
    public void theOffersNearTheUserFillTheCoverflow() throws Exception {
        final IWantActivity screen = open();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                FeatureCoverFlow flow = (FeatureCoverFlow) screen.findViewById(R.id.coverflow);
                return flow != null && flow.getAdapter() != null && flow.getAdapter().getCount() == 2;
            }
        });
        FeatureCoverFlow flow = (FeatureCoverFlow) screen.findViewById(R.id.coverflow);
        assertEquals("Dos cafés por uno", ((com.pellavo.paythunderexpress.model.Offer) flow.getAdapter().getItem(0)).getNombre());
    }

    @Test
    public void aTextFrameHeardWhileOpenIsShown() throws Exception {
        String data = "00100000" + "01101000011011110110110001100001"; // op 2, "hola"
        SoundSupport.hear(SoundSupport.emit(data + Crc12.compute(data)));
        final IWantActivity screen = open();
        final TextView message = (TextView) screen.findViewById(R.id.tv_message);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return "hola".equals(message.getText().toString());
            }
        });
    }

    @Test
    public void aFrameOfAnUnknownOperationAsksForTheFixedBeacon() throws Exception {
        TestSupport.clearRealm();
        String data = "01010001" + "00000000000000010000000000000010"; // op 5
        SoundSupport.hear(SoundSupport.emit(data + Crc12.compute(data)));
        open();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
                try {
                    return com.pellavo.mobile.sdk.service.util.RealmQueries.findBeacons(realm, "ultrasound", 111, 233).size() == 1;
                } finally {
                    realm.close();
                }
            }
        });
    }

    @Test
    public void theTestMessageIsEmittedAsSound() throws Exception {
        final int[] bytes = new int[1];
        ShadowAudioTrack.OnAudioDataWrittenListener capture = new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                synchronized (bytes) {
                    bytes[0] += data.length;
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(capture);
        try {
            IWantActivity screen = open();
            screen.findViewById(R.id.btn_send).performClick();
            TestSupport.waitFor(new TestSupport.Condition() {
                @Override
                public boolean holds() {
                    synchronized (bytes) {
                        return bytes[0] > 0;
                    }
                }
            });
            // 24 bits, 48 symbols: header, gap, symbols with their gaps, tail; 16-bit samples
            assertEquals(2 * (256 + 128 + 48 * 256 + 10240), bytes[0]);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(capture);
        }
    }
}
