/* Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services, not
 * usable here): "fuses" Android's own providers through LocationManager, so that Robolectric's
 * ShadowLocationManager feeds it. getLastLocation is the newest last-known fix of GPS and network;
 * requestLocationUpdates registers an android.location.LocationListener on the providers the
 * priority calls for (min time = fastest interval, min distance = smallest displacement) that
 * forwards each fix; the registration ends on removeLocationUpdates or when the client disconnects. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, Registration> registrations =
            new HashMap<LocationListener, Registration>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = managerOf(client);
        Location newest = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (RuntimeException e) { // provider missing or permission refused
                location = null;
            }
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest == null ? null : new Location(newest);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        LocationManager manager = managerOf(client);
        removeLocationUpdates(client, listener);

        final Registration registration = new Registration(client, manager, listener);
        for (String provider : providersFor(request.getPriority())) {
            if (!manager.getAllProviders().contains(provider)) {
                continue;
            }
            try {
                manager.requestLocationUpdates(provider, request.getFastestInterval(),
                        request.getSmallestDisplacement(), registration, Looper.getMainLooper());
            } catch (RuntimeException e) { // permission refused: this provider gives nothing
                continue;
            }
        }
        synchronized (registrations) {
            registrations.put(listener, registration);
        }
        client.addDisconnectTask(registration.onDisconnect);
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration;
        synchronized (registrations) {
            registration = registrations.remove(listener);
        }
        if (registration != null) {
            registration.manager.removeUpdates(registration);
            registration.client.removeDisconnectTask(registration.onDisconnect);
        }
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }

    private static List<String> providersFor(int priority) {
        List<String> providers = new ArrayList<String>();
        if (priority == LocationRequest.PRIORITY_NO_POWER) {
            providers.add(LocationManager.PASSIVE_PROVIDER);
        } else {
            if (priority != LocationRequest.PRIORITY_LOW_POWER) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }

    private static LocationManager managerOf(GoogleApiClient client) {
        if (!client.hasApi(LocationServices.API)) {
            throw new IllegalArgumentException(
                    "GoogleApiClient is not configured to use the LocationServices.API Api.");
        }
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** One gms listener's registration: the Android listener that forwards to it. */
    private final class Registration implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationManager manager;
        final LocationListener target;
        final Runnable onDisconnect = new Runnable() {
            @Override
            public void run() {
                synchronized (registrations) {
                    if (registrations.get(target) == Registration.this) {
                        registrations.remove(target);
                    }
                }
                manager.removeUpdates(Registration.this);
            }
        };

        Registration(GoogleApiClient client, LocationManager manager, LocationListener target) {
            this.client = client;
            this.manager = manager;
            this.target = target;
        }

        @Override
        public void onLocationChanged(Location location) {
            target.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
