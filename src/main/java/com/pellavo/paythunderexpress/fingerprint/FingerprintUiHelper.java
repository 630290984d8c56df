package com.pellavo.paythunderexpress.fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.util.AppUtils;

/**
 * Listens for a fingerprint with FingerprintManager and shows the progress in the dialog's icon
 * and status text. A recognised finger is reported with onFingerprintSucceeded; an error that ends
 * the listening (too many attempts, sensor unavailable, timeout) with onFingerprintAccepted. A
 * finger that is not recognised only shows a message: the sensor keeps listening.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * Implemented by the dialog that shows the fingerprint prompt.
     */
    public interface Callback {
        /** The fingerprint was recognised. */
        void onFingerprintSucceeded();

        /** Listening ended with an error; the fingerprint can't be used this time. */
        void onFingerprintAccepted();
    }

    // Delays that leave the result icon on screen before the dialog closes.
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    private static final long SUCCESS_DELAY_MILLIS = 1300;

    private final FingerprintManager fingerprintManager;
    private final ImageView icon;
    private final TextView statusText;
    private final Callback callback;
    private CancellationSignal cancellationSignal;
    // Set when stopListening cancels, so the resulting "cancelled" error is not reported.
    private boolean selfCancelled;

    public FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView statusText,
                               Callback callback) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.statusText = statusText;
        this.callback = callback;
    }

    /**
     * True when the device has a fingerprint sensor and at least one enrolled finger.
     */
    public boolean isFingerprintAvailable() {
        try {
            return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            AppUtils.logMessage("### FingerprintUiHelper", " sin permiso de huella: " + e.getMessage());
            return false;
        }
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAvailable()) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        statusText.setText("");
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!selfCancelled) {
            showError(errString);
            icon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onFingerprintAccepted();
                }
            }, ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showError(icon.getResources().getString(R.string.pin_error_try_again));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        cancellationSignal = null;
        icon.setImageResource(R.drawable.ic_check);
        statusText.setText("");
        icon.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onFingerprintSucceeded();
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    private void showError(CharSequence error) {
        icon.setImageResource(R.drawable.ic_cancel);
        statusText.setText(error);
    }
}
