/*
 * Groups nested single-method callback interfaces; four share one signature taking a VidstaPlayer,
 * so one lambda can fit any of them.
 */
package uk.co.landevan.vidsta.callbacks;

import uk.co.landevan.vidsta.VidstaPlayer;

public class PlayerCallbacks {
    public interface PlayerEventListener {
        void onEvent(VidstaPlayer vp);
    }
    public interface PlayerActionListener {
        void onEvent(VidstaPlayer vp);
    }
    public interface PlayerNotifier {
        void onEvent(VidstaPlayer vp);
    }
    public interface PlayerCallback {
        void onEvent(VidstaPlayer vp);
    }
    /**
     * Declares no method, so it can tag a type but no lambda can implement it.
     */
    public interface PlayerMarker {}
    public interface PlayerIntCallback {
        void onEvent(VidstaPlayer vp, int i);
    }
    /**
     * Unlike its siblings, it receives two ints and no player.
     */
    public interface TwoIntCallback {
        void onEvent(int i1, int i2);
    }

}
