package com.pellavo.paythunderexpress.util.mifare;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.MifareClassic;
import android.os.AsyncTask;

import com.pellavo.paythunderexpress.interfaces.RangeResultListener;
import com.pellavo.paythunderexpress.util.AppUtils;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Reads a loyalty or transport card over MIFARE Classic off the main thread and hands the card
 * number and the balance in cents to onResult. -1 marks a value that could not be read; a card
 * that leaves the field gives -11 as the number.
 *
 * The decrypted key set from the server says where the values are:
 * {"sectors": {"1": {"a": "A0A1A2A3A4A5", "b": "B0B1B2B3B4B5"}, ...},
 *  "number":  {"sector": 1, "block": 0, "offset": 0, "length": 4, "format": "le"},
 *  "balance": {"sector": 2, "block": 1, "format": "value"}}
 * possibly nested under the company's name. Formats: "le" and "be" (unsigned integers, little-
 * or big-endian), "bcd" (decimal digits) and "value" (a MIFARE value block, which must carry its
 * inverted copy). A sector is opened with key A, then key B; with neither given, with the factory
 * key. Without "number" the card number is the tag's UID; without "balance" it is -1.
 */
public class MifareReadTask extends AsyncTask<Tag, Void, long[]> {

    private static final String TAG = MifareReadTask.class.getSimpleName();
    private static final long ERROR = -1;
    private static final long CARD_LOST = -11;

    private final RangeResultListener listener;
    private final JSONObject keys;
    private final String empresa;

    public MifareReadTask(RangeResultListener listener, JSONObject keys, String empresa) {
        this.listener = listener;
        this.keys = keys;
        this.empresa = empresa;
    }

    @Override
    protected long[] doInBackground(Tag... tags) {
        Tag tag = (tags != null && tags.length > 0) ? tags[0] : null;
        JSONObject layout = layoutFor(keys, empresa);
        if (tag == null || layout == null) {
            return new long[]{ERROR, ERROR};
        }
        MifareClassic card;
        try {
            card = MifareClassic.get(tag);
        } catch (RuntimeException e) {
            // Some controllers enumerate a tag as MIFARE Classic with a SAK they then reject.
            AppUtils.logMessage(TAG, "Not a MIFARE Classic card: " + e.getMessage());
            card = null;
        }
        if (card == null) {
            return new long[]{ERROR, ERROR};
        }
        try {
            card.connect();
            long number = layout.has("number")
                    ? readField(card, layout, layout.optJSONObject("number"))
                    : uidNumber(tag.getId());
            long balance = layout.has("balance")
                    ? readField(card, layout, layout.optJSONObject("balance"))
                    : ERROR;
            AppUtils.logMessage(TAG, "Read " + empresa + " card: " + number + " / " + balance);
            return new long[]{number, balance};
        } catch (TagLostException e) {
            return new long[]{CARD_LOST, ERROR};
        } catch (IOException e) {
            AppUtils.logMessage(TAG, "Cannot read the card: " + e.getMessage());
            return new long[]{ERROR, ERROR};
        } finally {
            try {
                card.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(long[] result) {
        if (listener != null) {
            listener.onResult(result[0], result[1]);
        }
    }

    private static JSONObject layoutFor(JSONObject keys, String empresa) {
        if (keys == null) {
            return null;
        }
        if (empresa != null && keys.optJSONObject(empresa) != null) {
            return keys.optJSONObject(empresa);
        }
        return keys;
    }

    /** Opens the field's sector and decodes its block; a lost tag is passed on. */
    private long readField(MifareClassic card, JSONObject layout, JSONObject field) throws IOException {
        if (field == null) {
            return ERROR;
        }
        int sector = field.optInt("sector", -1);
        int block = field.optInt("block", 0);
        if (sector < 0 || sector >= card.getSectorCount()
                || block < 0 || block >= card.getBlockCountInSector(sector)) {
            return ERROR;
        }
        byte[] data;
        try {
            if (!authenticate(card, layout, sector)) {
                AppUtils.logMessage(TAG, "No key opens sector " + sector);
                return ERROR;
            }
            data = card.readBlock(card.sectorToBlock(sector) + block);
        } catch (TagLostException e) {
            throw e;
        } catch (IOException e) {
            AppUtils.logMessage(TAG, "Cannot read sector " + sector + ": " + e.getMessage());
            return ERROR;
        }
        return decode(data, field);
    }

    private boolean authenticate(MifareClassic card, JSONObject layout, int sector) throws IOException {
        JSONObject sectors = layout.optJSONObject("sectors");
        JSONObject sectorKeys = (sectors == null) ? null : sectors.optJSONObject(String.valueOf(sector));
        byte[] keyA = hexKey(sectorKeys, "a");
        byte[] keyB = hexKey(sectorKeys, "b");
        if (keyA == null && keyB == null) {
            keyA = MifareClassic.KEY_DEFAULT;
        }
        if (keyA != null && card.authenticateSectorWithKeyA(sector, keyA)) {
            return true;
        }
        return keyB != null && card.authenticateSectorWithKeyB(sector, keyB);
    }

    private static byte[] hexKey(JSONObject sectorKeys, String name) {
        if (sectorKeys == null) {
            return null;
        }
        String hex = sectorKeys.optString(name, "").trim();
        if (!hex.matches("[0-9A-Fa-f]{12}")) {
            return null;
        }
        byte[] key = new byte[6];
        for (int i = 0; i < 6; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return key;
    }

    private static long decode(byte[] data, JSONObject field) {
        if (data == null || data.length < 16) {
            return ERROR;
        }
        String format = field.optString("format", "le");
        if ("value".equals(format)) {
            int value = littleEndianInt(data, 0);
            int inverted = littleEndianInt(data, 4);
            int copy = littleEndianInt(data, 8);
            if (value != ~inverted || value != copy) {
                AppUtils.logMessage(TAG, "Not a valid value block");
                return ERROR;
            }
            return value;
        }
        int offset = field.optInt("offset", 0);
        int length = field.optInt("length", 4);
        if (offset < 0 || length < 1 || length > 8 || offset + length > data.length) {
            return ERROR;
        }
        long result = 0;
        if ("bcd".equals(format)) {
            StringBuilder digits = new StringBuilder();
            for (int i = offset; i < offset + length; i++) {
                digits.append(String.format("%02X", data[i] & 0xFF));
            }
            if (!digits.toString().matches("\\d+")) {
                return ERROR;
            }
            result = Long.parseLong(digits.toString());
        } else if ("be".equals(format)) {
            for (int i = offset; i < offset + length; i++) {
                result = (result << 8) | (data[i] & 0xFF);
            }
        } else {
            for (int i = offset + length - 1; i >= offset; i--) {
                result = (result << 8) | (data[i] & 0xFF);
            }
        }
        return result < 0 ? ERROR : result;
    }

    private static int littleEndianInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
    }

    /** The UID as an unsigned big-endian number (4- and 7-byte UIDs fit in a long). */
    private static long uidNumber(byte[] id) {
        if (id == null || id.length == 0 || id.length > 7) {
            return ERROR;
        }
        long result = 0;
        for (byte b : id) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }
}
