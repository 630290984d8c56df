/* Stand-in for com.google.android.gms.common.api.Result (Google Play services, not usable here):
 * anything an API call answers with carries a Status. */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
