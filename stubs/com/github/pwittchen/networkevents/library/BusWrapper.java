/* Stand-in for pwittchen's NetworkEvents library (not served by the registry here): the bus that
 * NetworkEvents posts its events to; the app wraps its Otto Bus in one. */
package com.github.pwittchen.networkevents.library;

public interface BusWrapper {
    void register(Object object);

    void unregister(Object object);

    void post(Object event);
}
