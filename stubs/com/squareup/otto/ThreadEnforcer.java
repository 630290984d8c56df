/* Stand-in for Square's Otto event bus (not served by the registry here): decides on which
 * threads a Bus may be used. */
package com.squareup.otto;

import android.os.Looper;

public interface ThreadEnforcer {

    /** Throws IllegalStateException when the calling thread is not allowed to use the bus. */
    void enforce(Bus bus);

    /** Allows every thread. */
    ThreadEnforcer ANY = new ThreadEnforcer() {
        @Override public void enforce(Bus bus) {
        }
    };

    /** Allows only the main (UI) thread. */
    ThreadEnforcer MAIN = new ThreadEnforcer() {
        @Override public void enforce(Bus bus) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Event bus " + bus + " accessed from non-main thread "
                        + Thread.currentThread().getName());
            }
        }
    };
}
