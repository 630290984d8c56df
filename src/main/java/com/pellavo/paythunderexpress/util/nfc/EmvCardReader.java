package com.pellavo.paythunderexpress.util.nfc;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.emv.CardInfo2;
import com.pellavo.paythunderexpress.util.emv.DataException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import emv.tlv.data.model.TlvObject;

/**
 * Reads the number and expiry of a contactless bank card over IsoDep with EMV commands: SELECT
 * PPSE (falling back to the usual payment AIDs), SELECT AID, GET PROCESSING OPTIONS and READ
 * RECORD of the files the AFL lists. The PAN comes from tag 5A and the expiry from 5F24, or both
 * from the track-2 data (57, or 9F6B on Mastercard). Returns null when the card answered but gave
 * no card number; throws DataException, with a message for the user, when it cannot be read.
 */
public class EmvCardReader {

    private static final String TAG = EmvCardReader.class.getSimpleName();

    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes();

    /** Visa, Visa Electron, V PAY, Mastercard, Maestro, Amex, Discover, JCB, UnionPay. */
    private static final String[] KNOWN_AIDS = {
            "A0000000031010", "A0000000032010", "A0000000032020", "A0000000041010",
            "A0000000043060", "A00000002501", "A0000001523010", "A0000000651010",
            "A000000333010101", "A000000333010102"
    };

    private static final int TAG_AID = 0x4F;
    private static final int TAG_PRIORITY = 0x87;
    private static final int TAG_DIRECTORY_ENTRY = 0x61;
    private static final int TAG_PDOL = 0x9F38;
    private static final int TAG_GPO_FORMAT_1 = 0x80;
    private static final int TAG_AFL = 0x94;
    private static final int TAG_PAN = 0x5A;
    private static final int TAG_EXPIRY = 0x5F24;
    private static final int TAG_TRACK2 = 0x57;
    private static final int TAG_TRACK2_MASTERCARD = 0x9F6B;

    public CardInfo2 readCard(Context context, Intent intent) throws DataException {
        Tag tag = (intent == null) ? null : (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            throw new DataException("No se ha detectado ninguna tarjeta.");
        }
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            throw new DataException("La tarjeta no es una tarjeta bancaria compatible.");
        }
        try {
            isoDep.connect();
            isoDep.setTimeout(5000);

            List<byte[]> aids = selectPpse(isoDep);
            for (String known : KNOWN_AIDS) {
                byte[] aid = fromHex(known);
                if (!contains(aids, aid)) {
                    aids.add(aid);
                }
            }

            boolean applicationFound = false;
            for (byte[] aid : aids) {
                byte[] fci = select(isoDep, aid);
                if (fci == null) {
                    continue;
                }
                applicationFound = true;
                AppUtils.logMessage(TAG, "Selected AID " + toHex(aid));
                CardInfo2 info = readApplication(isoDep, fci);
                if (info != null) {
                    return info;
                }
            }
            if (!applicationFound) {
                throw new DataException("No se ha encontrado ninguna aplicación de pago en la tarjeta.");
            }
            return null;
        } catch (TagLostException e) {
            throw new DataException("Se ha perdido la conexión con la tarjeta. Mantenla cerca del teléfono.", e);
        } catch (IOException e) {
            throw new DataException("No se ha podido leer la tarjeta: " + e.getMessage(), e);
        } finally {
            try {
                isoDep.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The AIDs the PPSE directory lists, highest priority (lowest 87 value) first; empty if the
     * card has no PPSE.
     */
    private List<byte[]> selectPpse(IsoDep isoDep) throws IOException {
        final List<byte[]> aids = new ArrayList<byte[]>();
        byte[] fci = select(isoDep, PPSE);
        TlvObject root = parse(fci);
        if (root == null) {
            return aids;
        }
        List<TlvObject> entries = new ArrayList<TlvObject>();
        collect(root, TAG_DIRECTORY_ENTRY, entries);
        final List<int[]> order = new ArrayList<int[]>();
        for (int i = 0; i < entries.size(); i++) {
            TlvObject aid = entries.get(i).find(TAG_AID);
            if (aid == null || aid.getValue().length == 0) {
                continue;
            }
            TlvObject priority = entries.get(i).find(TAG_PRIORITY);
            int p = (priority != null && priority.getValue().length > 0)
                    ? (priority.getValue()[0] & 0x0F) : 0x10;
            if (p == 0) {
                p = 0x10;
            }
            order.add(new int[]{p, aids.size()});
            aids.add(aid.getValue());
        }
        Collections.sort(order, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return a[0] != b[0] ? a[0] - b[0] : a[1] - b[1];
            }
        });
        List<byte[]> sorted = new ArrayList<byte[]>();
        for (int[] o : order) {
            sorted.add(aids.get(o[1]));
        }
        return sorted;
    }

    /** The FCI the card returns for SELECT by name, or null if it refuses the name. */
    private byte[] select(IsoDep isoDep, byte[] name) throws IOException {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) name.length}, 0, 5);
        cmd.write(name, 0, name.length);
        cmd.write(0x00);
        byte[] response = send(isoDep, cmd.toByteArray());
        return isOk(response) ? data(response) : null;
    }

    /** GET PROCESSING OPTIONS, then the records the AFL names; the whole SFI range if that fails. */
    private CardInfo2 readApplication(IsoDep isoDep, byte[] fci) throws IOException {
        CardData card = new CardData();

        TlvObject fciTlv = parse(fci);
        byte[] pdol = (fciTlv == null) ? null : value(fciTlv, TAG_PDOL);
        byte[] pdolData = buildDolData(pdol);

        ByteArrayOutputStream gpo = new ByteArrayOutputStream();
        gpo.write(new byte[]{(byte) 0x80, (byte) 0xA8, 0x00, 0x00,
                (byte) (pdolData.length + 2), (byte) 0x83, (byte) pdolData.length}, 0, 7);
        gpo.write(pdolData, 0, pdolData.length);
        gpo.write(0x00);
        byte[] response = send(isoDep, gpo.toByteArray());

        if (isOk(response)) {
            TlvObject gpoTlv = parse(data(response));
            if (gpoTlv != null) {
                card.collect(gpoTlv);
                byte[] afl;
                byte[] format1 = value(gpoTlv, TAG_GPO_FORMAT_1);
                if (format1 != null && format1.length > 2) {
                    afl = Arrays.copyOfRange(format1, 2, format1.length);
                } else {
                    afl = value(gpoTlv, TAG_AFL);
                }
                if (afl != null) {
                    for (int i = 0; i + 3 < afl.length && !card.isComplete(); i += 4) {
                        int sfi = (afl[i] & 0xFF) >> 3;
                        int first = afl[i + 1] & 0xFF;
                        int last = afl[i + 2] & 0xFF;
                        for (int record = first; record <= last && !card.isComplete(); record++) {
                            byte[] rec = readRecord(isoDep, sfi, record);
                            TlvObject recTlv = parse(rec);
                            if (recTlv != null) {
                                card.collect(recTlv);
                            }
                        }
                    }
                }
            }
        }

        if (card.pan == null) {
            for (int sfi = 1; sfi <= 10 && !card.isComplete(); sfi++) {
                for (int record = 1; record <= 10 && !card.isComplete(); record++) {
                    byte[] rec = readRecord(isoDep, sfi, record);
                    if (rec == null) {
                        break;
                    }
                    TlvObject recTlv = parse(rec);
                    if (recTlv != null) {
                        card.collect(recTlv);
                    }
                }
            }
        }
        return card.toCardInfo();
    }

    /** READ RECORD; the record's data, or null if the card has no such record. */
    private byte[] readRecord(IsoDep isoDep, int sfi, int record) throws IOException {
        byte[] cmd = {0x00, (byte) 0xB2, (byte) record, (byte) ((sfi << 3) | 0x04), 0x00};
        byte[] response = send(isoDep, cmd);
        return isOk(response) ? data(response) : null;
    }

    /**
     * Sends an APDU, following 6Cxx (resend with the right Le) and 61xx (GET RESPONSE for the
     * rest) as T=0 cards answer.
     */
    private byte[] send(IsoDep isoDep, byte[] cmd) throws IOException {
        byte[] response = isoDep.transceive(cmd);
        if (response == null || response.length < 2) {
            return response;
        }
        if (response[response.length - 2] == (byte) 0x6C) {
            byte[] retry = cmd.clone();
            retry[retry.length - 1] = response[response.length - 1];
            response = isoDep.transceive(retry);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int guard = 0;
        while (response != null && response.length >= 2
                && response[response.length - 2] == (byte) 0x61 && guard++ < 16) {
            data.write(response, 0, response.length - 2);
            response = isoDep.transceive(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00,
                    response[response.length - 1]});
        }
        if (data.size() > 0 && response != null) {
            data.write(response, 0, response.length);
            return data.toByteArray();
        }
        return response;
    }

    /**
     * The values the PDOL asks for, in its order: the terminal's country (Spain), currency (euro),
     * date, type, capabilities and a random number; zeros for the rest, amounts included.
     */
    private byte[] buildDolData(byte[] dol) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (dol == null) {
            return out.toByteArray();
        }
        int pos = 0;
        while (pos < dol.length) {
            int first = dol[pos++] & 0xFF;
            int tag = first;
            if ((first & 0x1F) == 0x1F) {
                int b;
                do {
                    if (pos >= dol.length) {
                        return out.toByteArray();
                    }
                    b = dol[pos++] & 0xFF;
                    tag = (tag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            if (pos >= dol.length) {
                break;
            }
            int length = dol[pos++] & 0xFF;
            byte[] value = terminalValue(tag);
            if (value == null || value.length != length) {
                value = new byte[length];
            }
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    private byte[] terminalValue(int tag) {
        switch (tag) {
            case 0x9F66: // terminal transaction qualifiers: contactless EMV and magstripe, online
                return new byte[]{(byte) 0xF0, 0x20, 0x40, 0x00};
            case 0x9F1A: // terminal country code: Spain
                return new byte[]{0x07, 0x24};
            case 0x5F2A: // transaction currency code: euro
                return new byte[]{0x09, 0x78};
            case 0x9A: // transaction date, YYMMDD
                return fromHex(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()));
            case 0x9C: // transaction type: purchase
                return new byte[]{0x00};
            case 0x9F35: // terminal type: attended, offline with online capability
                return new byte[]{0x22};
            case 0x9F33: // terminal capabilities
                return new byte[]{(byte) 0xE0, (byte) 0xF0, (byte) 0xC8};
            case 0x9F40: // additional terminal capabilities
                return new byte[]{0x60, 0x00, (byte) 0xF0, (byte) 0xA0, 0x01};
            case 0x9F37: // unpredictable number
                byte[] un = new byte[4];
                new SecureRandom().nextBytes(un);
                return un;
            default:
                return null;
        }
    }

    /** Card number and expiry gathered from the templates, first value found wins. */
    private static class CardData {
        String pan;
        String month;
        String year;

        void collect(TlvObject root) {
            byte[] panValue = value(root, TAG_PAN);
            if (pan == null && panValue != null) {
                pan = validPan(stripPadding(toHex(panValue)));
            }
            byte[] expiry = value(root, TAG_EXPIRY);
            if (month == null && expiry != null && expiry.length >= 2) {
                String e = toHex(expiry);
                setExpiry(e.substring(0, 2), e.substring(2, 4));
            }
            byte[] track2 = value(root, TAG_TRACK2);
            if (track2 == null) {
                track2 = value(root, TAG_TRACK2_MASTERCARD);
            }
            if (track2 != null) {
                String t = toHex(track2);
                int separator = t.indexOf('D');
                if (separator > 0) {
                    if (pan == null) {
                        pan = validPan(t.substring(0, separator));
                    }
                    if (month == null && t.length() >= separator + 5) {
                        setExpiry(t.substring(separator + 1, separator + 3),
                                t.substring(separator + 3, separator + 5));
                    }
                }
            }
        }

        private void setExpiry(String yy, String mm) {
            if (yy.matches("\\d{2}") && mm.matches("\\d{2}")) {
                int m = Integer.parseInt(mm);
                if (m >= 1 && m <= 12) {
                    year = yy;
                    month = mm;
                }
            }
        }

        boolean isComplete() {
            return pan != null && month != null;
        }

        CardInfo2 toCardInfo() {
            return pan == null ? null : new CardInfo2(pan, month, year);
        }
    }

    private static String validPan(String digits) {
        return (digits != null && digits.matches("\\d{8,19}")) ? digits : null;
    }

    private static String stripPadding(String hex) {
        int end = hex.length();
        while (end > 0 && hex.charAt(end - 1) == 'F') {
            end--;
        }
        return hex.substring(0, end);
    }

    private static TlvObject parse(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return TlvObject.parse(data);
        } catch (IllegalArgumentException e) {
            AppUtils.logMessage(TAG, "Malformed TLV: " + e.getMessage());
            return null;
        }
    }

    private static byte[] value(TlvObject root, int tag) {
        TlvObject node = root.find(tag);
        return node == null ? null : node.getValue();
    }

    private static void collect(TlvObject node, int tag, List<TlvObject> found) {
        for (TlvObject child : node.getChildren()) {
            if (child.getTag() == tag) {
                found.add(child);
            } else {
                collect(child, tag, found);
            }
        }
    }

    private static boolean isOk(byte[] response) {
        return response != null && response.length >= 2
                && response[response.length - 2] == (byte) 0x90
                && response[response.length - 1] == 0x00;
    }

    private static byte[] data(byte[] response) {
        return Arrays.copyOfRange(response, 0, response.length - 2);
    }

    private static boolean contains(List<byte[]> list, byte[] value) {
        for (byte[] b : list) {
            if (Arrays.equals(b, value)) {
                return true;
            }
        }
        return false;
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
