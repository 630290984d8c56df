package com.pellavo.paythunderexpress;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.AppServer;
import standin.ServerState;

/** Shared test steps: the stand-in server, a logged-in user, a place, waiting for the server. */
public class TestSupport {

    public interface Condition {
        boolean holds() throws InterruptedException;
    }

    private static AppServer server;

    /**
     * The stand-in server with the app's API key, empty. One runs for all tests: the app reads
     * its address once, into static constants.
     */
    public static AppServer startServer() throws Exception {
        if (server == null) {
            Context app = RuntimeEnvironment.getApplication();
            server = AppServer.start(app.getString(R.string.pellavo_api_key));
        }
        server.reset();
        return server;
    }

    /** The app's Realm emptied, as on a new install (the stand-in keeps its data for the whole JVM). */
    public static void clearRealm() {
        io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
        io.realm.Realm.deleteRealm(realm.getConfiguration());
        realm.close();
    }

    /** Stores the session of the account as a login does. */
    public static void logIn(ServerState.Account account) {
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        e.putBoolean("IsLoggedIn", true);
        e.putString("email", account.email);
        e.putString("terminal_id", account.terminalId);
        e.putString("sk", account.sessionKey);
        e.putString("clave_pin", account.pinKey);
        e.commit();
    }

    /** The drawer menus as the home screen leaves them cached (fresh for 30 minutes). */
    public static void menusLoaded() {
        ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        app.loadAdminUrls(new java.util.ArrayList<com.pellavo.paythunderexpress.model.AdminURL>(), app);
        app.setSyncDate(new java.util.Date());
    }

    /** Whether the screen shows the text in any of its views (a Snackbar's, for example). */
    public static boolean showsText(android.app.Activity screen, String text) {
        return showsText(screen.getWindow().getDecorView(), text);
    }

    private static boolean showsText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && view.isShown()
                && text.equals(((android.widget.TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The screen the home's drawer item at this position opens (the home loads the drawer's
     * menus first, as a user's way there does): its intent.
     */
    public static Intent fromHome(int position) throws Exception {
        if (server.state.menus.isEmpty()) {
            server.state.addMenu("Mi banco", "http://127.0.0.1/banco");
        }
        placeDevice(40.4170, -3.7040);
        SearchOffersActivity home = Robolectric.buildActivity(SearchOffersActivity.class).setup().get();
        final Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return menu.findItem(100) != null;
            }
        });
        home.navigateTo(position);
        return shadowOf(home).getNextStartedActivity();
    }

    /** The text of the snackbar the screen shows, or null. */
    public static String snackbarText(android.app.Activity activity) {
        android.view.View v = activity.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text);
        return v == null ? null : ((android.widget.TextView) v).getText().toString();
    }

    /** The device's last GPS fix. */
    public static void placeDevice(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** The latest start of a service of that class (others started meanwhile are passed over), or null. */
    public static android.content.Intent startedService(Class<?> service) {
        android.content.Intent found = null;
        android.content.Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                found = i;
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    public static void waitFor(Condition condition) throws InterruptedException {
        waitFor(condition, 10000);
    }

    /** Waits until the list's adapter holds that many rows (lists fill from the server's answer). */
    public static void waitForRows(final android.widget.ListView list, final int rows) throws InterruptedException {
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
    }

    /**
     * Waits until Picasso has set a picture of that width on the view. Picasso hands its results
     * to the screen in batches 200 ms apart, timed by the host's clock, which is moved on here.
     */
    public static void waitForPicture(final android.widget.ImageView view, final int width) throws InterruptedException {
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
                return view.getDrawable() != null && view.getDrawable().getIntrinsicWidth() == width;
            }
        });
    }

    /** As waitFor, for steps the app itself spaces out in time (millis: how long at most). */
    public static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for the app");
    }
}
