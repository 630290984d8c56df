/*
 * Acts as an NFC host card emulation service that handles two kinds of command. A SELECT for the
 * fixed AID is answered with a TLV block carrying the package name, the number 262 and the
 * terminal id read from preferences at creation. A command whose hex form starts with "01" and is
 * longer than two bytes carries an operation id that launches LoadingActivity. The encoded TLV is
 * kept in responseAPDU and is also what every other command gets back.
 */
package com.pellavo.paythunderexpress.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import emv.tlv.data.model.TlvObject;

import com.pellavo.paythunderexpress.LoadingActivity;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.AppUtils;

import java.util.Arrays;

public class ServicioAPDU extends HostApduService {
    private SharedPreferences preferences;
    // Aquí es donde nuestro servicio de APDU asignamos el AID con el que
    // vamos a trabajar y lo convertimos en un array de bytes para su uso.


    public static byte[] buildSelectApdu(String aid) {
        // Format: [CLASS | INSTRUCTION | PARAMETER 1 | PARAMETER 2 | LENGTH]
        // [INS: 0xA4 Select]
        // [P1: 0x04 Select by name], [P2: and 0x00 first or only occurence]
        // Android hcee no enviar por separado "the AID length" byte, pero eso
        // es implied para el calculo o el "get bytes" en el string AID , por
        // tanto DIVIDE la longitud del AID "string" entre 2.  For example: "A000000476416E64726F696443414C"
        // has length=28, but its actual length is 14 bytes.
        return hexToBytes("00A40400"
                + String.format("%02X", aid.length() / 2) + aid + "00");
    }

    /**
     * For "F123456789" the length byte is 10/2 = 05, giving hex 00A4040005F12345678900, eleven
     * bytes. An odd-length AID would make the whole string odd and hexToBytes throw while the
     * class loads.
     */
    private static final byte[] SELECT_APDU = buildSelectApdu("F123456789");
@Override
    public void onCreate() {
    super.onCreate();

        // The terminal id is read once at creation, so a value stored later is not seen until the
        // service is created again.
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Recuperamos el identificador del terminal de las preferencias.
        terminal_id = preferences.getString("terminal_id", "");

        AppUtils.logMessage("****", "APDU service STARTED ****");
    }


    /**
     * This method will be called when a command APDU has been received
     * from a remote device. A response APDU can be provided directly
     * by returning a byte-array in this method. Note that in general
     * response APDUs must be sent as quickly as possible, given the fact
     * that the user is likely holding his device over an NFC reader
     * when this method is called.
     * <p/>
     * If there are multiple services that have registered for the same
     * AIDs in their meta-data entry, you will only get called if the
     * user has explicitly selected your service, either as a default or
     * just for the next tap.
     * <p/>
     * This method is running on the main thread of your application.
     * If you cannot return a response APDU immediately, return null
     * and use the {@link //sendResponseApdu(byte[])} method later.
     *
     * @param commandApdu The APDU that received from the remote device
     * @param extras      A bundle containing extra data. May be null.
     * @return a byte-array containing the response APDU, or null if no
     * response APDU can be sent at this point.
     */

    private byte[] responseAPDU;
    private Context context;
    private String terminal_id;
    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {

        context =this;

        // bytesToHex gives two uppercase characters per byte, so startsWith("01") tests the first
        // byte and length > 4 requires at least three bytes.
        String hexCommandApdu = bytesToHex(commandApdu);
        TlvObject emvResponseDataObjectLocal = new TlvObject();


        if (Arrays.equals(SELECT_APDU, commandApdu)) {



            // Tags 1, 2 and 3 carry the package name, the value 262 and the terminal id, each as
            // bytes in the platform default charset.
            emvResponseDataObjectLocal.add(new TlvObject(1,"com.pellavo.paythunderexpress".getBytes()));
            emvResponseDataObjectLocal.add(new TlvObject(2,String.valueOf(262).getBytes()));
            emvResponseDataObjectLocal.add(new TlvObject(3,terminal_id.getBytes()));



            // Stored in the field so that it is also returned for later non-SELECT commands.
            responseAPDU = emvResponseDataObjectLocal.encode();
            AppUtils.logMessage("##### APDU",  CryptoUtils.encode(commandApdu));

        } else if (hexCommandApdu.startsWith("01") && hexCommandApdu.length() > 4){

            AppUtils.logMessage("##### APDU",  " - Entro en el else - ");
            // Skips the first two bytes: for 0100002A the rest is 002A, parsed as 42 and passed on
            // as op_id "42". Values beyond int range such as FFFFFFFF, or non-hex text, end in the
            // catch.
            String idOpString = hexCommandApdu.substring(4);
            AppUtils.logMessage("##### idOpString",  " " + idOpString);
            int idOp;
            try {
                idOp = Integer.parseInt(idOpString,16);
            } catch (NumberFormatException e) {
                AppUtils.logMessage("##### idOp",  " invalido");
                // On a bad id no activity starts, and the last stored response is returned.
                return responseAPDU;
            }
            AppUtils.logMessage("##### idOp",  " " + idOp);
            String op_id = String.valueOf(idOp);

            AppUtils.logMessage("##### op_id",  " " + op_id);

            Intent intent = new Intent(context, LoadingActivity.class);
            intent.putExtra("operation", 5);
            intent.putExtra("op_id", op_id);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);





        }


        // Commands that match neither branch also get the last stored response, which is null
        // until this instance has answered a SELECT.
        return responseAPDU;

    }

    @Override
    public void onDeactivated(int i) {

    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF removes sign extension, so byte -92 becomes 164 and is written as
            // "A4".
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static byte[] hexToBytes(String hex) throws IllegalArgumentException {
        int len = hex.length();

        if (len % 2 == 1) {
            throw new IllegalArgumentException("Hex string must have even number of characters");
        }

        byte[] data = new byte[len / 2]; // Allocate 1 byte per 2 hex characters

        // Each pair of hex digits forms one byte: "A4" gives (10 << 4) + 4 = 164, which casts to
        // -92.
        for (int i = 0; i < len; i += 2) {
            // Convert each character into an integer (base-16), then bit-shift into place
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) +
                    Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

}
