/*
 * Runs an ultrasound decoder while started and acts on each decoded bit string. onStartCommand
 * records the medium from the start intent and starts an UltrasoundManager unless one is already
 * listening. The manager calls onDecoded, which requires a network, splits the bits into fields,
 * checks the CRC and dispatches on the 4-bit operation. Discovery opens the payment screen, a text
 * message may open an offer, and a product code becomes a beacon for PellaVoService. UI work is
 * posted to the Handler built in onCreate.
 */
package com.pellavo.paythunderexpress.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.pellavo.mobile.sdk.audio.BitConverter;
import com.pellavo.mobile.sdk.audio.DecodeEvent;
import com.pellavo.mobile.sdk.audio.DecodeListener;
import com.pellavo.mobile.sdk.audio.Crc12;
import com.pellavo.mobile.sdk.audio.UltrasoundManager;
import com.pellavo.mobile.sdk.service.PellaVoService;
import com.pellavo.mobile.sdk.wul4ibeacon.Beacon;
import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.PagarActivityNEW;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.ShowOffer;
import com.pellavo.paythunderexpress.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * Servicio sobre el cual se escucha ultrasound
 *
 */
public class ListeningService extends Service implements DecodeListener {

    /**
     * Posts to the Handler created in onCreate, so the runnable runs on the thread that created
     * the service; this needs onCreate to have run first.
     */
    private void runOnMainThread(Runnable r) {
        handler.post(r);
    }

    Handler handler;

    @Override
    public void onCreate() {
        handler = new Handler();

        super.onCreate();
        AppUtils.logMessage("****", "Listening service STARTED****");
        context = this;


    }

    int mode = 1;
    IBinder binder = null;
    Context context = null;
    private UltrasoundManager ultrasoundListener;
    /**
     * Holds the "medio" extra from the last start command and is passed to startListening; it
     * stays -1 if no start intent carried extras.
     */
    int medium = -1;
    /**
     * Validacion del mensaje.
     *
     * @param msg mensaje bits completo
     * @return true si el mensaje es valido
     */

    private boolean isValidMessage(String msg) {
        // Characters 0–39 are the data and 40–47 the transmitted CRC; characters beyond 47 are
        // ignored. A string shorter than 48 makes substring throw, which is caught and reported as
        // invalid, as is a null or empty computed CRC.
        String dataUnpacked;
        String crcUnpacked;
        String crcCalculated = "";
        boolean isValidMsg = false;
        try {
            dataUnpacked = msg.substring(0, 40);
            crcUnpacked = msg.substring(40, 48);

            crcCalculated = Crc12.compute(dataUnpacked.toString());

            if (crcCalculated == null || crcCalculated.contentEquals(""))
                isValidMsg = false;

            else
                isValidMsg = crcCalculated.contentEquals(crcUnpacked);

        } catch (IndexOutOfBoundsException e) {
            isValidMsg = false;

        }

        return isValidMsg;
    }

    private DecodeEvent currentData;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getExtras() != null) {
            // Bundle.getInt returns 0 when the key is absent, so extras without "medio" set the
            // medium to 0, not -1.
            medium = intent.getExtras().getInt("medio");
        }

        // Every start command goes through here, and a listener that still reports listening is
        // reused rather than replaced.
        restartListening();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onDestroy() {
        AppUtils.logMessage("****", "Listening Service STOPPED****");
        stopUltrasound();
        super.onDestroy();
    }

    private void stopUltrasound() {
        ultrasoundListener.stopListening();
    }

    private void restartListening() {

        isProcessing = false;
        isListening = false;

        if (ultrasoundListener != null) {
            if (!ultrasoundListener.isListening())
                startUltrasound();
        } else {
            startUltrasound();
        }
    }

    private void startUltrasound() {

        // Each start builds a fresh manager that replaces the old reference and registers this
        // service as its DecodeListener, which is how onDecoded receives results.
        ultrasoundListener = new UltrasoundManager();
        ultrasoundListener.addListener(this);
        try {

            ultrasoundListener.startListening(medium);
        } catch (IllegalStateException e) {
            // If startListening throws IllegalStateException, the new manager is stopped and only
            // a log entry remains; a later start command retries when the manager does not report
            // listening.
            ultrasoundListener.stopListening();
            AppUtils.logMessage("####", "El ultrasound no está funcionando####");


        }
    }

    // Constant to distinguish between the received operations
    public final int codeZero = 0;
    /**
     * Final fields with literal initializers are constant expressions, which is what lets codeZero
     * and codeTwo serve as switch case labels.
     */
    private final int codeOne = 1;
    private final int codeTwo = 2;

    private char[] scratch = new char[64 * 6];
    private boolean isListening = false;
    private boolean isProcessing = false;

    @Override
    public void onDecoded(DecodeEvent e) {
        currentData = e;
        String resultString = currentData.getData().toString();


        // The field loops below index this array directly, so fewer than 16 characters throws
        // before the CRC check, and the product case needs at least 48.
        char[] dataCode = new String(resultString).toCharArray();

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);


        // Un dispositivo sin red movil o sin wifi devuelve null para ese tipo
        if ((wifi == null || !wifi.isConnected()) && (mobile == null || !mobile.isConnected())) {
            AppUtils.logMessage("***", "NO INTERNET");

        } else {

            StringBuffer operationAlone = new StringBuffer();
            StringBuffer mediumAlone = new StringBuffer();
            StringBuffer data0Alone = new StringBuffer();

            // Header layout: characters 0–3 hold the operation, 4–7 the medium and 8–15 the first
            // data byte.
            int operationBits = 4;
            for (int index = 0; index < operationBits; index++) {
                operationAlone.append(dataCode[index]);
            }

            int mediumBit = 4;
            for (int index = operationBits; index < (operationBits + mediumBit); index++) {
                mediumAlone.append(dataCode[index]);
            }

            int dataBits = 8;
            for (int index = (operationBits + mediumBit); index < (operationBits + mediumBit + dataBits); index++) {
                data0Alone.append(dataCode[index]);
            }

            StringBuffer message = new StringBuffer();

            for (int index = 0; index < dataCode.length; index++) {
                message.append(dataCode[index]);
            }

            int operation = 0;
            operation = BitConverter.parseBits(operationAlone.toString());

            int medium = 0;
            // This local shadows the medium field, so the value parsed from the message never
            // changes what startListening receives.
            medium = BitConverter.parseBits(mediumAlone.toString());


            AppUtils.logMessage("--- OPERACION --- ", "" + operation);

            // Only a CRC-valid message reaches the switch; operations other than 0, 2 and 4 pass
            // through with no action.
            if (isValidMessage(message.toString())) {
                AppUtils.logMessage("--- CRC --- ", "OK");

                switch (operation) {
                    case codeZero:
                        AppUtils.logMessage("--- DISCOVERY", "---");

                        // Discovery handling shows toasts and starts activities, so it is posted
                        // through the handler instead of running on whichever thread delivered the
                        // decode.
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                respondToDiscovery();
                            }
                        });

                        break;

                    case codeTwo:
                        // Characters 8–39 are 32 bits, read as a base-2 BigInteger and turned into
                        // bytes. toByteArray drops leading zero bytes and adds a zero sign byte
                        // when the top bit is set, so only payloads whose 32 bits are exactly the
                        // four compared bytes can match.
                        String messageString = message.substring(8, 40);
                        AppUtils.logMessage("--- MENSAJE: ", messageString);

                        BigInteger bi = new BigInteger(messageString, 2);
                        byte[] messageChar = bi.toByteArray();
                        try {
                            String finalResult = new String(messageChar, "UTF-8");
                            AppUtils.logMessage("--- MENSAJE : ", finalResult);
                            if (finalResult.equals("wul4")) {
                                // The offer screen gets a fixed url and name;
                                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                                // from a service rather than from an activity.
                                Intent intent = new Intent(context, ShowOffer.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("url", "https://service.example/api/ofertas/ver/58375228");
                                bundle.putString("name", "10% de descuento");
                                intent.putExtras(bundle);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }

                        } catch (UnsupportedEncodingException ex) {

                            AppUtils.logMessage("Exception", " " + ex.getMessage());

                        }


                        break;
                    // Product layout after the 8 header bits: characters 8–23 are the commerce
                    // code, 24–39 the product code and 40–47 the CRC. This is the same span
                    // isValidMessage checks (8+16+16+8 = 48).
                    case 4:

                        StringBuffer commerce = new StringBuffer();
                        StringBuffer product = new StringBuffer();
                        StringBuffer crcAlone = new StringBuffer();


                        AppUtils.logMessage("--- OPERATION_PRODUCT ", "");

                        for (int index = operationBits + mediumBit;
                             index < (operationBits + mediumBit + dataBits + dataBits);
                             index++) {
                            commerce.append(dataCode[index]);
                        }

                        for (int index = operationBits + mediumBit + dataBits + dataBits;
                             index < (operationBits + mediumBit + dataBits + dataBits + dataBits + dataBits);
                             index++) {
                            product.append(dataCode[index]);
                        }

                        for (int index = operationBits + mediumBit + dataBits + dataBits + dataBits + dataBits;
                             index < (operationBits + mediumBit + dataBits + dataBits + dataBits + dataBits + dataBits);
                             index++) {
                            crcAlone.append(dataCode[index]);
                        }

                        StringBuffer restAlone = new StringBuffer();

                        for (int index = 0;
                             index < dataCode.length;
                             index++) {
                            restAlone.append(dataCode[index]);
                        }

                        int comercio = BitConverter.parseBits(commerce.toString());
                        int prod = BitConverter.parseBits(product.toString());

                        AppUtils.logMessage("--- COMERCIO: ", "" + comercio);
                        AppUtils.logMessage("--- PRODUCTO: ", "" + prod);

                        // The pair is handed on as a beacon with uuid "ultrasound", commerce as
                        // major and product as minor, through the PellaVoService singleton.
                        Beacon beacon = new Beacon();
                        beacon.setUuid("ultrasound");
                        beacon.setMajor(comercio);
                        beacon.setMinor(prod);
                        PellaVoService.getInstance().handleBeacon(beacon);

                        break;

                }
            } else {
                AppUtils.logMessage("--- CRC --- ", "ERROR");
            }
        }
    }

    /**
     * Runs on the handler thread. With a network available and a logged-in session, it opens
     * PagarActivityNEW in a new, cleared task; otherwise it shows a toast saying login or internet
     * is required.
     */
    private void respondToDiscovery() {
        if (AppUtils.isNetworkAvailable(context)) {

            AppUtils.logMessage("--- respondToDiscovery", "---");

            if (((ApplicationManager) context.getApplicationContext()).getSessionManager().isLoggedIn()) {
                AppUtils.logMessage("--- isLoggedIn", "---");
                Intent messageIntent = new Intent(context, PagarActivityNEW.class);
                messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(messageIntent);
            } else {
                Toast.makeText(context,
                        context.getString(R.string.login_required),
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(context,
                    context.getString(R.string.no_internet_to_operate),
                    Toast.LENGTH_LONG).show();

        }

    }


}
