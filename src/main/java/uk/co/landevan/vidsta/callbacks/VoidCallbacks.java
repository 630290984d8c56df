/*
 * Holds four interchangeable no-argument callback interfaces that differ only by type name.
 */
package uk.co.landevan.vidsta.callbacks;

public class VoidCallbacks {
    public interface VoidCallback {
        void onEvent();
    }
    public interface VoidCallbackA {
        void onEvent();
    }
    public interface VoidCallbackB {
        void onEvent();
    }
    public interface VoidCallbackC {
        void onEvent();
    }
}
