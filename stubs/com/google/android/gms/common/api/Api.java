/* Stand-in for com.google.android.gms.common.api.Api (Google Play services, not usable here): a
 * named API that a GoogleApiClient is built with (LocationServices.API, Wearable.API). */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
