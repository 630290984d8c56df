package com.pellavo.paythunderexpress;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import standin.AppServer;
import standin.ServerState;

/** Shared test steps: the stand-in server, a logged-in user, a place, waiting for the server. */
public class TestSupport {

    public interface Condition {
        boolean holds();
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

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    public static void waitFor(Condition condition) throws InterruptedException {
        waitFor(condition, 10000);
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
