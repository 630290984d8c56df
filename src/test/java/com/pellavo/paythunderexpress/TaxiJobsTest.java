package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.AppServer;
import standin.ServerState;

/** Ordering a taxi on the map (TransportesActivity), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TaxiJobsTest {
    static final double LAT = 40.4168;
    static final double LNG = -3.7038;

    private AppServer server;
    private ServerState.Account user;
    private ServerState.Taxi luis;
    private ServerState.Taxi marta;
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        ServerState.Card card = new ServerState.Card();
        card.id = "501";
        card.alias = "Mi Visa";
        card.pan = "4111111111111111";
        card.month = "12";
        card.year = "30";
        user.cards.add(card);
        luis = server.state.addTaxi("Luis Pérez", "L-101", "1234ABC", 0, 40.4240, -3.7038);
        luis.phone = "600111222";
        marta = server.state.addTaxi("Marta Gil", "L-202", "5678DEF", 1, 40.4300, -3.7038);
        marta.phone = "600333444";
        server.state.addTaxi("Lejano", "L-303", "9999ZZZ", 0, 40.6, -3.7038);
        server.state.addPlace("Calle Mayor 1, Madrid", LAT, LNG);
        server.state.addMenu("Taxi", "pttaxi://taxi");
        server.state.addMenu("Mi banco", "http://127.0.0.1/banco");
        TestSupport.logIn(user);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.placeDevice(LAT, LNG);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** From the home (which loads the drawer's menus), the drawer's pttaxi link opens the map. */
    private TransportesActivity open() throws Exception {
        Robolectric.buildActivity(SearchOffersActivity.class).setup();
        final ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return app.getAdminUrls() != null && app.getAdminUrls().size() >= 11;
            }
        });
        // What PellaVoWebViewActivity sends for a pttaxi link; the manifest routes it here.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("pttaxi://taxi"));
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(TransportesActivity.class.getName(), target.activityInfo.name);
        intent.setClassName(app, target.activityInfo.name);
        TransportesActivity screen = Robolectric.buildActivity(TransportesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static GoogleMap map(TransportesActivity screen) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(
                new com.google.android.gms.maps.OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The user's position arrives from the device's location provider. */
    private static void fix(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    private static void waitForMarkers(final GoogleMap map, final int count) throws InterruptedException {
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return map.getMarkers().size() == count;
            }
        });
    }

    private static Marker marker(GoogleMap map, String driver) {
        for (Marker m : map.getMarkers()) {
            if (driver.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no marker for " + driver);
    }

    /** The texts of the Snackbars shown on the screen. */
    private static List<String> snackbars(TransportesActivity screen) {
        List<String> texts = new ArrayList<String>();
        collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getId() == android.support.design.R.id.snackbar_text) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    private static void waitForSnackbar(final TransportesActivity screen, final String text) throws InterruptedException {
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return snackbars(screen).contains(text);
            }
        });
    }

    /** Taps the taxi's marker, accepts its card and the confirmation with the card and a note. */
    private void order(TransportesActivity screen, GoogleMap map, String driver) throws Exception {
        final ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return app.getGenericCards() != null && !app.getGenericCards().isEmpty();
            }
        });
        map.performMarkerClick(marker(map, driver));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog taxiCard = ShadowDialog.getLatestDialog();
        assertEquals(driver, ((TextView) taxiCard.findViewById(R.id.tv_nombre)).getText().toString());
        // The driver's photo, from the server.
        TestSupport.waitForPicture((android.widget.ImageView) taxiCard.findViewById(R.id.iv_logo), 160);
        taxiCard.findViewById(R.id.btn_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(driver, ((TextView) confirm.findViewById(R.id.lbl_info)).getText().toString());
        ((EditText) confirm.findViewById(R.id.edit_obs)).setText("Llevo maleta");
        confirm.findViewById(R.id.btn_accept).performClick();
    }

    /** Lets the screen's polls (every 5 or 10 s) run until the server's order reaches the status. */
    private static void pollUntil(ServerState.TaxiOrder order, int status, long every) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idle();
            if (order.status == status) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(every));
        }
        throw new AssertionError("the order stayed at status " + order.status);
    }

    private ServerState.TaxiOrder placedWith(final ServerState.Taxi taxi) throws InterruptedException {
        final ServerState.TaxiOrder[] placed = new ServerState.TaxiOrder[1];
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                for (ServerState.TaxiOrder o : server.state.taxiOrders.values()) {
                    if (o.taxi == taxi) {
                        placed[0] = o;
                    }
                }
                return placed[0] != null && placed[0].polls > 0;
            }
        });
        return placed[0];
    }

    @Test
    public void taxiIsOrderedOnTheMapFollowedToTheDestinationAndTheDriverCalled() throws Exception {
        final TransportesActivity screen = open();
        final GoogleMap map = map(screen);
        fix(LAT, LNG);

        // The map centres on the user, the address shows and the free taxis near are drawn.
        waitForMarkers(map, 2);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals("2 taxis disponibles", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        final TextView address = (TextView) screen.findViewById(R.id.address);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return "Calle Mayor 1, Madrid".equals(address.getText().toString());
            }
        });

        // Filters: the executive category only.
        screen.findViewById(R.id.opciones).performClick();
        screen.findViewById(R.id.executive).performClick();
        screen.findViewById(R.id.detail).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filter).getVisibility());
        screen.findViewById(R.id.apply_filter).performClick();
        waitForMarkers(map, 1);
        assertEquals("Marta Gil", map.getMarkers().get(0).getTitle());

        // The order, with the card; the driver answers at the next poll.
        order(screen, map, "Marta Gil");
        ServerState.TaxiOrder placed = placedWith(marta);
        assertEquals("Calle Mayor 1, Madrid", placed.address);
        assertEquals("501", placed.cardId);
        assertEquals("Llevo maleta", placed.observations);
        pollUntil(placed, 20, 5);
        final TextView driver = (TextView) screen.findViewById(R.id.tv_taxista);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return driver.getText().toString().contains("Marta Gil");
            }
        });
        assertEquals(20, placed.status);

        // The waiting dialog with the time the route takes; the driver is called from it.
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return screen.serviceDialog != null && ShadowDialog.getLatestDialog().findViewById(R.id.duration) != null
                        && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.duration)).getText().length() > 0;
            }
        });
        Dialog onTheWay = ShadowDialog.getLatestDialog();
        assertEquals("3 min", ((TextView) onTheWay.findViewById(R.id.duration)).getText().toString());
        TelephonyManager tm = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        onTheWay.findViewById(R.id.llamar).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:600333444", dial.getData().toString());

        // The taxi drives to the pickup point, takes the user and the service ends.
        pollUntil(placed, 60, 10);
        waitForSnackbar(screen, "Servicio FINALIZADO.");
        assertEquals(60, placed.status);
        assertTrue(((TextView) screen.findViewById(R.id.tv_f_recogida)).getText().toString().startsWith("Recogida:"));
    }

    @Test
    public void noTaxiNearIsSaid() throws Exception {
        server.state.taxis.clear();
        TransportesActivity screen = open();
        GoogleMap map = map(screen);
        fix(LAT, LNG);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return "No hay taxis disponibles".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(0, map.getMarkers().size());
    }

    @Test
    public void driverRejectingAndClientCancellingEndTheService() throws Exception {
        luis.answer = 21;
        TransportesActivity screen = open();
        GoogleMap map = map(screen);
        fix(LAT, LNG);
        waitForMarkers(map, 2);

        // Luis rejects: said, and the taxis can be searched again.
        order(screen, map, "Luis Pérez");
        pollUntil(placedWith(luis), 21, 5);
        waitForSnackbar(screen, "Luis Pérez RECHAZÓ el servicio.");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.botones).getVisibility());

        // Marta, ordered from her marker's info window with a note, accepts; the client cancels
        // from the waiting dialog.
        screen.findViewById(R.id.order_taxi).performClick();
        waitForMarkers(map, 2);
        map.performInfoWindowClick(marker(map, "Marta Gil"));
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.obs)).setText("Espero en el portal");
        note.findViewById(R.id.aceptar).performClick();
        final ServerState.TaxiOrder placed = placedWith(marta);
        assertEquals("Espero en el portal", placed.observations);
        pollUntil(placed, 20, 5);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog().findViewById(R.id.cancelar) != null
                        && ShadowDialog.getLatestDialog().findViewById(R.id.cancelar).getVisibility() == View.VISIBLE;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelar).performClick();
        waitForSnackbar(screen, "Usted CANCELÓ el servicio.");
        assertEquals(11, placed.status);
        assertEquals(null, marta.order);
    }

    @Test
    public void takenTaxiIsRefusedWithTheServerMessage() throws Exception {
        TransportesActivity screen = open();
        GoogleMap map = map(screen);
        fix(LAT, LNG);
        waitForMarkers(map, 2);
        luis.order = new ServerState.TaxiOrder();
        order(screen, map, "Luis Pérez");
        waitForSnackbar(screen, "El taxi ya no está disponible");
        assertTrue(server.state.taxiOrders.isEmpty());
    }

    @Test
    public void withoutAnyFixTheCountrysDefaultLocationIsUsed() throws Exception {
        Locale.setDefault(new Locale("en", "US"));
        server.state.addTaxi("Joe", "L-404", "USA 1", 0, 38.01, -97.0);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        TransportesActivity screen = open();
        GoogleMap map = map(screen);
        // No fix within 3 s: the country's default location from the server.
        waitForMarkers(map, 1);
        assertEquals("Joe", map.getMarkers().get(0).getTitle());
        assertEquals(38.0, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-97.0, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void withTheGpsOffTheUserMayStayOnTheCountrysDefaultLocation() throws Exception {
        Locale.setDefault(new Locale("en", "US"));
        server.state.addTaxi("Joe", "L-404", "USA 1", 0, 38.01, -97.0);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TransportesActivity screen = open();
        GoogleMap map = map(screen);
        android.support.v7.app.AlertDialog gps = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.gps_is_off), ((TextView) gps.findViewById(android.R.id.message)).getText().toString());
        gps.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForMarkers(map, 1);
        assertEquals(38.0, map.getCameraPosition().target.latitude, 1e-6);
    }
}
