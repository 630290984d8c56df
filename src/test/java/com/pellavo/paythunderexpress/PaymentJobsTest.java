package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import java.util.concurrent.TimeUnit;
import android.webkit.WebView;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioFormat;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.pellavo.paythunderexpress.fcm.MyFcmListenerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;
import standin.PaymentEndpoints;
import standin.ServerState;

/** Payments: accept a payment, HCE/TPV operations, pairing, linkage, receipts. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    private AppServer server;
    private ServerState.Account user;
    private ServerState.Card card;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        user.mpin = "1234";
        card = new ServerState.Card();
        card.id = "77";
        card.alias = "Mi Visa";
        card.pan = "4111111111111111";
        card.month = "12";
        card.year = "30";
        user.cards.add(card);
        TestSupport.logIn(user);
        TestSupport.placeDevice(40.4170, -3.7040);
    }

    /** The extras the push / LoadingActivity hand to AceptarPago for an operation. */
    static Intent acceptIntent(ServerState.PayOperation op) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AceptarPago.class);
        i.putExtra("comercio", op.merchant);
        i.putExtra("idoperacion", op.id);
        i.putExtra("tipooperacion", op.type);
        i.putExtra("importe", op.amount);
        i.putExtra("fecha", op.date);
        i.putExtra("divisa", op.currency);
        i.putExtra("listatarjetas", "77=Mi Visa=1111");
        i.putExtra("listaccc", "");
        i.putExtra("observaciones", op.notes);
        i.putExtra("u", op.email);
        i.putExtra("USER_IDLE", "USER_IDLE");
        return i;
    }

    private AceptarPago showOperation(ServerState.PayOperation op) throws Exception {
        final AceptarPago screen = Robolectric.buildActivity(AceptarPago.class, acceptIntent(op)).setup().get();
        assertEquals(op.merchant, ((TextView) screen.findViewById(R.id.comercio1)).getText().toString());
        waitForCards(screen);
        return screen;
    }

    /** Waits for the screen's pager to show the payment cards. */
    private static void waitForCards(android.app.Activity screen) throws InterruptedException {
        final ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return pager.getAdapter() != null && pager.getAdapter().getCount() > 0;
            }
        });
    }

    /** Waits for the server to hold the operation's answer (OK or KO) and the screen to close. */
    private static void waitForAnswer(final ServerState.PayOperation op, final String status,
                                      final android.app.Activity screen) throws InterruptedException {
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return status.equals(op.status) && screen.isFinishing();
            }
        });
    }

    /** Types the mPIN on the PIN pad of PinRequestDialog and confirms. */
    static void typePin(android.app.Activity screen, String pin) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.View pad = screen.getFragmentManager().findFragmentByTag("dialog").getView();
        int[] keys = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
                R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};
        for (char c : pin.toCharArray()) {
            pad.findViewById(keys[c - '0']).performClick();
        }
        pad.findViewById(R.id.button_ok).performClick();
    }

    @Test
    public void acceptingAPaymentWithTheMpinRecordsItAndPrintsTheTicket() throws Exception {
        final ServerState.PayOperation op = server.state.addPayOperation(user, "Cafetería Sol", "12,50", "111");
        final AceptarPago screen = showOperation(op);
        screen.findViewById(R.id.button_continuar).performClick();
        typePin(screen, "1234");
        waitForAnswer(op, "OK", screen);
        assertEquals("77", op.card);
        Intent ticket = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImprimirTicket.class.getName(), ticket.getComponent().getClassName());
        ImprimirTicket shown = Robolectric.buildActivity(ImprimirTicket.class, ticket).setup().get();
        assertTrue(((TextView) shown.findViewById(R.id.comercioticket)).getText().toString().contains("Cafetería Sol"));
        assertPaymentRecorded("Compra en Cafetería Sol");

        // ... and in the card's operations.
        DetalleTarjetaActivityFINAL detail = CardJobsTest.openDetail(0);
        ((android.widget.Switch) detail.findViewById(R.id.switch_operaciones)).setChecked(true);
        final android.widget.ListView cardOps = (android.widget.ListView) detail.findViewById(R.id.listView);
        TestSupport.waitForRows(cardOps, 1);
        assertEquals("Cafetería Sol", ((TextView) cardOps.getAdapter().getView(0, null, cardOps)
                .findViewById(R.id.txt_comercio)).getText().toString());
    }

    /** "Mis operaciones" lists the payment first; its detail page shows it. */
    private void assertPaymentRecorded(String description) throws Exception {
        MyOperationsActivity history = Robolectric.buildActivity(MyOperationsActivity.class).setup().get();
        final android.support.v7.widget.RecyclerView ops =
                (android.support.v7.widget.RecyclerView) history.findViewById(R.id.recycler_view);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ops.getAdapter().getItemCount() == 1 && ops.getChildCount() > 0;
            }
        });
        assertEquals(description, ((TextView) ops.getChildAt(0).findViewById(R.id.description)).getText().toString());
        ops.getChildAt(0).findViewById(R.id.container).performClick();
        String page = org.jsoup.Jsoup.connect(shadowOf(history).getNextStartedActivity().getStringExtra("url")).get().text();
        assertTrue(page, page.contains(description) && page.contains("12,50 EUR"));
    }

    /** The showing alert dialog with this message, or null. */
    static Dialog dialogSaying(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.isShowing() ? (TextView) d.findViewById(android.R.id.message) : null;
            if (text != null && message.equals(text.getText().toString())) {
                return d;
            }
        }
        return null;
    }

    /** Waits for the dialog with this message and presses its positive button. */
    static void confirmDialog(final String message) throws InterruptedException {
        waitForDialog(message).findViewById(android.R.id.button1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Dialog waitForDialog(final String message) throws InterruptedException {
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return dialogSaying(message) != null;
            }
        });
        return dialogSaying(message);
    }

    @Test
    public void cancellingTheRequestTellsTheServerAndGoesHome() throws Exception {
        final ServerState.PayOperation op = server.state.addPayOperation(user, "Cafetería Sol", "12,50", "111");
        final AceptarPago screen = showOperation(op);
        screen.onBackPressed();
        confirmDialog(screen.getString(R.string.quiere_rechazar_op));
        waitForAnswer(op, "KO", screen);
        assertEquals(SearchOffersActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The server's refusals show in the error dialog: a wrong mPIN, an operation no longer pending. */
    @Test
    public void wrongMpinAndAnOperationNoLongerPendingAreRefused() throws Exception {
        final ServerState.PayOperation op = server.state.addPayOperation(user, "Cafetería Sol", "12,50", "111");
        final AceptarPago screen = showOperation(op);
        screen.findViewById(R.id.button_continuar).performClick();
        typePin(screen, "9999");
        final String wrong = "El mPIN no es correcto \n " + screen.getString(R.string.pin_error_try_again);
        Dialog retry = waitForDialog(wrong);
        assertEquals("P", op.status);

        // Meanwhile the terminal cancelled it: the retry with the right mPIN is refused.
        op.status = "KO";
        retry.findViewById(android.R.id.button1).performClick();
        typePin(screen, "1234");
        waitForDialog("4: La operación ya no está pendiente");
        assertEquals(null, op.card);
    }

    /** The server's push for an operation, delivered to the app's FCM handler as the system would. */
    static Intent deliverPush(AppServer server, ServerState.PayOperation op) {
        Bundle data = new Bundle();
        for (Map.Entry<String, String> e : PaymentEndpoints.push(server.state, op).entrySet()) {
            data.putString(e.getKey(), e.getValue());
        }
        return deliver(data);
    }

    /** The server's first queued push for the user (its "datos"), delivered to the app's FCM handler. */
    private Intent deliverReceipt() {
        Bundle data = new Bundle();
        data.putString("datos", user.pushes.get(0).toString());
        return deliver(data);
    }

    /** A push delivered to the app's FCM handler as the system would: the screen it opens. */
    static Intent deliver(Bundle data) {
        MyFcmListenerService fcm = Robolectric.buildService(MyFcmListenerService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(data));
        return shadowOf(fcm).getNextStartedActivity();
    }

    @Test
    public void pairingACardWithATerminalAfterItsPush() throws Exception {
        final ServerState.PayOperation op = server.state.addPayOperation(user, "Taxi 1234", "0,00", "222");
        op.type = "Vinculación";
        Intent intent = deliverPush(server, op);
        assertEquals(Vincular.class.getName(), intent.getComponent().getClassName());
        final Vincular screen = Robolectric.buildActivity(Vincular.class, intent).setup().get();
        // The explanation first, then the request and the cards.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.txt_info)).getText().toString().contains("Taxi 1234"));
        info.findViewById(android.R.id.button1).performClick();
        waitForCards(screen);
        screen.findViewById(R.id.aceptarpago).performClick();
        screen.findViewById(R.id.button_continuar).performClick();
        typePin(screen, "1234");
        waitForAnswer(op, "OK", screen);
        assertEquals("77", op.card);

        // VincularCompat, what the push opens below API 23, pairs the same way.
        final ServerState.PayOperation op2 = server.state.addPayOperation(user, "Taxi 5678", "0,00", "222");
        final VincularCompat compat = Robolectric.buildActivity(VincularCompat.class,
                deliverPush(server, op2).setClass(RuntimeEnvironment.getApplication(), VincularCompat.class)).setup().get();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitForCards(compat);
        compat.findViewById(R.id.aceptarpago).performClick();
        compat.findViewById(R.id.button_continuar).performClick();
        typePin(compat, "1234");
        waitForAnswer(op2, "OK", compat);
    }

    @Test
    public void payBySoundPlaysTheTerminalFrameThenOpensTheOperation() throws Exception {
        ServerState.PayOperation op = server.state.addPayOperation(user, "Cafetería Sol", "12,50", "111");
        final List<byte[]> played = new ArrayList<byte[]>();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, AudioFormat format) {
                synchronized (played) {
                    played.add(data);
                }
            }
        });
        final PagarActivityNEW screen = Robolectric.buildActivity(PagarActivityNEW.class).setup().get();
        final List<Intent> started = new ArrayList<Intent>();
        // Three frames 3 s apart, then the server is asked for the operation.
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                Intent i = shadowOf(screen).getNextStartedActivity();
                if (i != null) {
                    started.add(i);
                }
                return !started.isEmpty();
            }
        }, 20000);
        screen.finish();
        assertEquals(AceptarPago.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(op.id, started.get(0).getStringExtra("idoperacion"));
        assertEquals("12,50", started.get(0).getStringExtra("importe"));

        // The frames are ultrasound: 16-bit samples that change sign nearly every sample (> 15 kHz).
        synchronized (played) {
            assertEquals(3, played.size());
            byte[] pcm = played.get(0);
            int changes = 0;
            int loud = 0;
            for (int i = 2; i + 1 < pcm.length; i += 2) {
                short a = (short) ((pcm[i - 2] & 0xff) | (pcm[i - 1] << 8));
                short b = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                if (b != 0) {
                    loud++;
                    if ((a < 0) != (b < 0)) {
                        changes++;
                    }
                }
            }
            assertTrue(loud > 10000);
            assertTrue("sign changes " + changes + " of " + loud, changes > loud * 0.6);
        }
    }

    /** The user fills the bank's form on its page (as the WebView would post it): the page that answers. */
    private static org.jsoup.nodes.Document submitCard(String url, String pan) throws Exception {
        org.jsoup.nodes.FormElement form = (org.jsoup.nodes.FormElement) org.jsoup.Jsoup.connect(url).get().select("form").first();
        form.select("[name=pan]").val(pan);
        form.select("[name=mes]").val("12");
        form.select("[name=ano]").val("30");
        form.select("[name=cvv]").val("123");
        return form.submit().post();
    }

    @Test
    public void aNewCardPaysOnTheBankPage() throws Exception {
        final ServerState.PayOperation op = server.state.addPayOperation(user, "Cafetería Sol", "12,50", "111");
        AceptarPago screen = showOperation(op);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        screen.findViewById(R.id.button_continuar).performClick();
        Intent web = AccountJobsTest.waitForStart();
        String url = web.getStringExtra("url");
        assertEquals("Pago rechazado", submitCard(url, "4111111111111112").select("h1").text());
        assertEquals("P", op.status);
        assertEquals("Pago realizado", submitCard(url, "5500000000000004").select("h1").text());
        assertEquals("OK", op.status);
        assertEquals(ImprimirTicketNEW.class.getName(), deliverReceipt().getComponent().getClassName());
        assertPaymentRecorded("Compra en Cafetería Sol");
    }

    @Test
    public void aNewCardGoesThroughTheBankPageAndItsCancelCancelsThePayment() throws Exception {
        final ServerState.PayOperation op = server.state.addPayOperation(user, "Cafetería Sol", "12,50", "111");
        final AceptarPago screen = showOperation(op);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        screen.findViewById(R.id.button_continuar).performClick();
        final Intent[] web = new Intent[1];
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                web[0] = shadowOf(screen).getNextStartedActivity();
                return web[0] != null;
            }
        });
        assertEquals(AceptarPagoWEB.class.getName(), web[0].getComponent().getClassName());
        assertEquals(server.getUrl() + "/tarjetasController/pagoWeb?ido=" + op.id, web[0].getStringExtra("url"));

        AceptarPagoWEB bank = Robolectric.buildActivity(AceptarPagoWEB.class, web[0]).setup().get();
        assertEquals(web[0].getStringExtra("url"), shadowOf((WebView) bank.findViewById(R.id.webView)).getLastLoadedUrl());
        bank.onBackPressed();
        confirmDialog(bank.getString(R.string.quiere_rechazar_op));
        assertTrue(bank.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bank).getResultCode());

        shadowOf(screen).receiveResult(web[0], Activity.RESULT_CANCELED, null);
        waitForAnswer(op, "KO", screen);
    }

    /** The demo purchase: simulated (no server) only in a debuggable build. */
    @Test
    public void demoPurchaseSimulatesThePaymentInADebugBuild() throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Activity link = Robolectric.buildActivity(ViewManagerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ptview://?pantalla=ShowProductActivity"))).setup().get();
        ShowProductActivity product = Robolectric.buildActivity(ShowProductActivity.class,
                shadowOf(link).getNextStartedActivity()).setup().get();
        product.findViewById(R.id.btn_comprar).performClick();
        Intent intent = shadowOf(product).getNextStartedActivity();
        assertEquals("FOR TESTING", intent.getStringExtra("SIMULATE"));
        final AceptarPago screen = Robolectric.buildActivity(AceptarPago.class, intent).setup().get();
        assertEquals("Comercio Demo", ((TextView) screen.findViewById(R.id.comercio1)).getText().toString());
        waitForCards(screen);
        screen.findViewById(R.id.button_continuar).performClick();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return screen.isFinishing();
            }
        });
        Intent receipt = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImprimirTicket.class.getName(), receipt.getComponent().getClassName());
        ImprimirTicket ticket = Robolectric.buildActivity(ImprimirTicket.class, receipt).setup().get();
        assertEquals(ticket.getString(R.string.op_realizada),
                ((TextView) ticket.findViewById(R.id.status_ticket)).getText().toString());
        assertTrue(server.state.payOperations.isEmpty());
    }

    @Test
    public void paidTaxiRideSendsTheReceiptPushAndTheUserRatesTheDriver() throws Exception {
        final ServerState.PayOperation op = server.state.addPayOperation(user, "Taxi 1234", "15,40", "111");
        final ServerState.TaxiRide ride = new ServerState.TaxiRide();
        ride.id = 31;
        ride.email = user.email;
        ride.driver = "Luis Pérez";
        ride.plate = "1234 BCD";
        ride.licence = "L-77";
        ride.car = "Toyota Prius";
        server.state.taxiRides.add(ride);
        op.ride = ride;
        final AceptarPago screen = showOperation(op);
        screen.findViewById(R.id.button_continuar).performClick();
        typePin(screen, "1234");
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return !user.pushes.isEmpty();
            }
        });

        // The server's receipt push, delivered to the app's FCM handler.
        Intent receipt = deliverReceipt();
        assertEquals(ImprimirTicketNEW.class.getName(), receipt.getComponent().getClassName());
        ImprimirTicketNEW ticket = Robolectric.buildActivity(ImprimirTicketNEW.class, receipt).setup().get();
        assertEquals("Taxi 1234", ((TextView) ticket.findViewById(R.id.comercio)).getText().toString());
        assertEquals("15,40", ((TextView) ticket.findViewById(R.id.importe)).getText().toString());
        assertEquals(ticket.getString(R.string.op_realizada), ((TextView) ticket.findViewById(R.id.status_ticket)).getText().toString());

        // The ride's rating dialog: four stars and an opinion.
        final Dialog[] rating = new Dialog[1];
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                rating[0] = ShadowDialog.getLatestDialog();
                return rating[0] != null && rating[0].findViewById(R.id.tv_nombre) != null
                        && "Luis Pérez".equals(((TextView) rating[0].findViewById(R.id.tv_nombre)).getText().toString());
            }
        });
        ((RatingBar) rating[0].findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) rating[0].findViewById(R.id.opinion)).setText("Muy amable");
        rating[0].findViewById(R.id.btn_accept).performClick();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ride.rating == 4;
            }
        });
        assertEquals("Muy amable", ride.opinion);
    }

    /**
     * The twins of AceptarPago: AceptarPagoCompat (what the same entries open below API 23) and
     * AceptarPagoOLDDevices, started with the same extras, pay the same way.
     */
    /** Opens the request on the given accept screen and waits for its cards. */
    private static android.app.Activity openOn(Class<?> type, Intent intent) throws InterruptedException {
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        android.app.Activity screen = (android.app.Activity) Robolectric
                .buildActivity((Class<? extends android.app.Activity>) type, intent).setup().get();
        waitForCards(screen);
        return screen;
    }

    @Test
    public void theOlderAcceptScreensPayTheSameWay() throws Exception {
        Class<?>[] screens = {AceptarPagoCompat.class, AceptarPagoOLDDevices.class};
        for (Class<?> type : screens) {
            final ServerState.PayOperation op = server.state.addPayOperation(user, "Cafetería Sol", "12,50", "111");
            final android.app.Activity screen = openOn(type, acceptIntent(op));
            screen.findViewById(R.id.button_continuar).performClick();
            typePin(screen, "1234");
            waitForAnswer(op, "OK", screen);
            assertEquals(ImprimirTicket.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Left untouched for five minutes, the request each accept screen shows is cancelled. */
    @Test
    public void anUntouchedRequestIsCancelledAfterFiveMinutes() throws Exception {
        Class<?>[] screens = {AceptarPago.class, AceptarPagoCompat.class, AceptarPagoOLDDevices.class};
        for (Class<?> type : screens) {
            final ServerState.PayOperation op = server.state.addPayOperation(user, "Cafetería Sol", "12,50", "111");
            final android.app.Activity screen = openOn(type, acceptIntent(op));
            shadowOf(Looper.getMainLooper()).idleFor(301, TimeUnit.SECONDS);
            waitForAnswer(op, "KO", screen);
        }
    }

    /** A request that comes without the user's card list still opens on the cards. */
    @Test
    public void aRequestWithoutACardListStillShowsTheCards() throws Exception {
        Class<?>[] screens = {AceptarPago.class, AceptarPagoCompat.class, AceptarPagoOLDDevices.class};
        for (Class<?> type : screens) {
            final ServerState.PayOperation op = server.state.addPayOperation(user, "Cafetería Sol", "12,50", "111");
            Intent intent = acceptIntent(op);
            intent.removeExtra("listatarjetas");
            openOn(type, intent);
        }
    }

    @Test
    public void acceptingWithTheFingerprintSignsWithTheFingerprintKey() throws Exception {
        TestKeyStore.install();
        user.fingerprintPin = "f1ng3r";
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
                .putString("clave_f_pin", "f1ng3r").commit();
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
                .setIsKeyguardSecure(true);
        FingerprintManager fingerprints = (FingerprintManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.FINGERPRINT_SERVICE);
        final ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        final ServerState.PayOperation op = server.state.addPayOperation(user, "Cafetería Sol", "12,50", "111");
        final AceptarPago screen = showOperation(op);
        screen.findViewById(R.id.button_continuar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sensor.authenticationSucceeds();
        // The helper shows the success for a moment, then the screen starts the payment 2 s later.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        waitForAnswer(op, "OK", screen);
    }

    /** A payment push (codc 111) while the pay screen is up reaches it by its broadcast. */
    @Test
    public void paymentPushOpensTheRequestFromThePayScreen() throws Exception {
        ServerState.Card loyalty = new ServerState.Card();
        loyalty.id = "78";
        loyalty.alias = "Club Sol";
        loyalty.pan = "7000000000000001";
        loyalty.type = 2;
        user.cards.add(loyalty);
        ServerState.PayOperation op = server.state.addPayOperation(user, "Cafetería Sol", "12,50", "111");
        org.robolectric.android.controller.ActivityController<PagarActivityNEW> controller =
                Robolectric.buildActivity(PagarActivityNEW.class).setup();
        PagarActivityNEW pay = controller.get();
        assertEquals(null, deliverPush(server, op));
        shadowOf(Looper.getMainLooper()).idle();
        Intent accept = shadowOf(pay).getNextStartedActivity();
        controller.pause().stop().destroy();
        assertEquals(AceptarPago.class.getName(), accept.getComponent().getClassName());
        assertEquals(op.id, accept.getStringExtra("idoperacion"));
        assertEquals("12,50", accept.getStringExtra("importe"));
        // Only the payment card goes with it, not the loyalty card.
        assertEquals("77=Mi Visa=1111", accept.getStringExtra("listatarjetas"));
    }
}
