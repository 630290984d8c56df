/* Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services, not usable
 * here): the stand-in APIs compute their answer at call time, so await() returns it at once. */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }
}
