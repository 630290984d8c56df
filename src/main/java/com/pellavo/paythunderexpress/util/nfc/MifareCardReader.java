package com.pellavo.paythunderexpress.util.nfc;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

/**
 * NFC checks for the loyalty and transport card screens: whether the device has an NFC adapter,
 * whether it is switched on, whether it can read MIFARE Classic cards, and whether an intent
 * comes from a discovered tag.
 */
public class MifareCardReader {

    /** The system feature of devices whose NFC controller reads MIFARE Classic. */
    private static final String FEATURE_MIFARE = "com.nxp.mifare";

    public static boolean isNfcSupported(Context context) {
        return context != null && NfcAdapter.getDefaultAdapter(context) != null;
    }

    public static boolean isNfcEnabled(Context context) {
        if (context == null) {
            return false;
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static boolean hasNfcFeature(Context context) {
        return context != null && context.getPackageManager().hasSystemFeature(FEATURE_MIFARE);
    }

    /**
     * True for the three tag-discovered actions. The tag itself may be missing: the card list
     * opens the NFC flow with ACTION_TECH_DISCOVERED and no tag, and the tag arrives later.
     */
    public static boolean isTagDiscovered(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return false;
        }
        String action = intent.getAction();
        return NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action);
    }
}
