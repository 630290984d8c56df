package com.pellavo.mobile.sdk.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pellavo.mobile.sdk.callback.OfferCallback;
import com.pellavo.mobile.sdk.device.DeviceInfo;
import com.pellavo.mobile.sdk.device.LocationHelper;
import com.pellavo.mobile.sdk.device.ProductNotifier;
import com.pellavo.mobile.sdk.model.BeaconResponse;
import com.pellavo.mobile.sdk.model.RequestBuilder;
import com.pellavo.mobile.sdk.network.OfferTask;
import com.pellavo.mobile.sdk.service.database.products.BeaconDao;
import com.pellavo.mobile.sdk.service.database.products.ProductDao;
import com.pellavo.mobile.sdk.service.startup.PreferencesHelper;
import com.pellavo.mobile.sdk.service.util.LogUtils;
import com.pellavo.mobile.sdk.service.util.RealmQueries;
import com.pellavo.mobile.sdk.wul4ibeacon.Beacon;
import com.pellavo.mobile.sdk.wul4ibeacon.BeaconEvent;
import com.pellavo.mobile.sdk.wul4ibeacon.BeaconListener;
import com.pellavo.mobile.sdk.wul4ibeacon.BeaconManager;
import com.pellavo.mobile.sdk.wul4ibeacon.BeaconRecord;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import io.realm.Realm;

/**
 * The SDK's service object: one instance over the application context (set up by the SDK's init,
 * RequestQueueHolder.init), which ranges the beacons around through a BeaconManager. handleBeacon
 * turns a beacon (an iBeacon, or an ultrasound frame whose uuid is "ultrasound", major the merchant
 * and minor the product) into the offer of that beacon:
 * it skips beacons met again within their sleep time (BeaconDao), asks the offer server
 * (OfferTask), stores the product (ProductDao) and, unless it was notified within its timer,
 * shows it (ProductNotifier). It is also the Context ProductNotifier posts through.
 */
public class PellaVoService extends ContextWrapper {
    private static final String TAG = PellaVoService.class.getName();

    private static PellaVoService instance = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationHelper locationHelper = null;
    private BeaconManager beaconManager = null;

    private PellaVoService(Context base) {
        super(base);
    }

    /**
     * Called by the SDK's init (RequestQueueHolder.init, from the Application's onCreate) with any
     * context; keeps the application context. A new Application gets a new instance.
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        instance = new PellaVoService(app != null ? app : context);
        instance.startRanging();
    }

    /** Ranges the beacons around (BeaconManager) and hands each one met to handleBeacon. */
    private void startRanging() {
        beaconManager = new BeaconManager(this);
        beaconManager.addListener(new BeaconListener() {
            @Override
            public void onBeaconEvent(BeaconEvent event) {
                handleBeacon(event.getBeacon());
            }
        });
        beaconManager.bind();
    }

    public static synchronized PellaVoService getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PellaVoService not initialized");
        } else {
            return instance;
        }
    }

    /**
     * May be called from any thread (the ultrasound listener calls it from its worker): the work
     * runs on the main thread, where Realm, the location updates and the AsyncTask belong.
     */
    public void handleBeacon(final Beacon beacon) {
        if (beacon == null)
            return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (registerMeeting(beacon)) {
                    requestOffer(beacon);
                } else {
                    LogUtils.logIfEnabled(TAG, "Beacon " + beacon.computeKey() + " still asleep");
                }
            }
        });
    }

    /**
     * Records the meeting with the beacon. Returns false while the beacon is within the sleep time
     * of its last meeting, true (and restarts the sleep time) otherwise.
     */
    private boolean registerMeeting(Beacon beacon) {
        Realm realm = Realm.getDefaultInstance();
        try {
            List<BeaconDao> known = RealmQueries.findBeacons(realm, beacon.getUuid(), beacon.getMajor(), beacon.getMinor());
            long now = System.currentTimeMillis();
            if (known != null && known.size() > 0) {
                BeaconDao last = known.get(0);
                if (now - last.getMeetingTimeStamp() < last.getSleepSeconds() * 1000L)
                    return false;
                realm.beginTransaction();
                last.setMeetingTimeStamp(now);
                realm.commitTransaction();
            } else {
                realm.beginTransaction();
                realm.copyToRealm(new BeaconDao(beacon));
                realm.commitTransaction();
            }
            return true;
        } finally {
            realm.close();
        }
    }

    private void requestOffer(Beacon beacon) {
        if (locationHelper == null) {
            try {
                locationHelper = new LocationHelper(this);
            } catch (RuntimeException e) {
                // No location permission: the request goes with "0.0" coordinates.
                Log.e(TAG, "Sin localización: " + e.getMessage());
            }
        }
        String latitude = locationHelper != null ? locationHelper.getLatitude() : "0.0";
        String longitude = locationHelper != null ? locationHelper.getLongitude() : "0.0";
        long terminalId = PreferencesHelper.getTerminalId(this);

        RequestBuilder params = new RequestBuilder(
                DeviceInfo.getVersionCode(this),
                DeviceInfo.getCurrentTimestamp(),
                String.valueOf(beacon.getMinor()),
                Locale.getDefault().getLanguage(),
                DeviceInfo.getAccountEmail(this),
                DeviceInfo.getSdkVersion(),
                String.valueOf(beacon.getProximity()),
                latitude,
                longitude,
                "android",
                UUID.randomUUID().toString(),
                DeviceInfo.getSerial(),
                terminalId >= 0 ? String.valueOf(terminalId) : "",
                String.valueOf(beacon.getRssi()),
                beacon.getUuid(),
                getPackageName(),
                String.valueOf(beacon.getMajor()),
                DeviceInfo.getApiKey(this));

        new OfferTask(params, beacon, this, new OfferCallback() {
            @Override
            public void onSuccess(BeaconResponse response, Beacon beacon) {
                BeaconRecord offer = response.getOffer();
                if (offer == null) {
                    Log.e(TAG, "No offer for beacon " + beacon.computeKey());
                    return;
                }
                ProductDao product = storeProduct(offer);
                if (product != null) {
                    showProduct(product);
                }
            }

            @Override
            public void onError(int connectionStatus, int responseErrorCode, String message, Beacon beacon) {
                Log.e(TAG, "Offer error " + connectionStatus + "/" + responseErrorCode + ": " + message);
            }
        }).execute();
    }

    /**
     * Stores the offer as a product, newest meeting first. Returns null when the same product was
     * already shown within its timer, so it is not notified again.
     */
    private ProductDao storeProduct(BeaconRecord offer) {
        String productId = String.valueOf(offer.getTimestamp());
        long now = System.currentTimeMillis();
        ProductDao product = new ProductDao(offer.getKind(), offer.getLabel(), String.valueOf(offer.getLevel()),
                productId, offer.getNote(), offer.getTag(), offer.getRegion(), "", offer.getCode(),
                offer.getStrength() > 0 ? offer.getStrength() : 86400, now, -1);
        Realm realm = Realm.getDefaultInstance();
        try {
            ProductDao known = RealmQueries.findProductById(realm, productId);
            if (known != null && now - known.getMeetingTimeStamp() < known.getTimer() * 1000L)
                return null;
            realm.beginTransaction();
            if (known != null)
                known.removeFromRealm();
            realm.copyToRealm(product);
            realm.commitTransaction();
        } finally {
            realm.close();
        }
        return product;
    }

    private void showProduct(ProductDao product) {
        // A picture when the offer has one, else the text.
        int type = product.getImg() != null && product.getImg().length() > 0 ? 2 : 1;
        try {
            new ProductNotifier(type, product, this, this).show();
        } catch (RuntimeException e) {
            // Building the notification failed.
            Log.e(TAG, "La oferta no pudo notificarse: " + e.getMessage());
        }
    }
}
