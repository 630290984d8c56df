/*
 * Gathers the Realm lookups the SDK runs on beacons, products and server configs, plus one write
 * that refreshes a beacon's sleep. Query helpers take the caller's Realm and return live results
 * bound to it, so those results must be used on that Realm's thread and before it closes.
 * updateBeaconSleep instead opens and closes the default Realm itself.
 */
package com.pellavo.mobile.sdk.service.util;

import com.pellavo.mobile.sdk.service.config.ServerInfo;
import com.pellavo.mobile.sdk.service.database.products.BeaconDao;
import com.pellavo.mobile.sdk.service.database.products.ProductDao;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class RealmQueries {

    public static RealmResults<BeaconDao> findBeacons(Realm currentRealm, String uuid, int major, int minor) {
        return currentRealm.where(BeaconDao.class).equalTo("uuid", uuid)
                .equalTo("major", major)
                .equalTo("minor", minor)
                .findAll();
    }

    /**
     * Field names are the Java ones, so "commerce" matches the value Gson reads from the JSON key
     * "com".
     */
    public static RealmResults<ProductDao> findProducts(Realm currentRealm, String commerce, String productId) {

        return currentRealm.where(ProductDao.class).equalTo("commerce", commerce)
                .equalTo("productId", productId)
                .findAll();
    }

    public static RealmResults<ProductDao> findProductsByTimestamp(Realm currentRealm) {
        return currentRealm.where(ProductDao.class).findAllSorted("meetingTimeStamp", Sort.DESCENDING);
    }

    public static ProductDao findProductById(Realm currentRealm, String productId) {

        // Returns the first match, or null when none exists; several rows with the same productId
        // are not detected.
        return  currentRealm.where(ProductDao.class).equalTo("productId", productId).findFirst();
    }

    public static void updateBeaconSleep(final String uuid, final int major, final int minor, final int sleepSeconds) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<BeaconDao> results = RealmQueries.findBeacons(realm, uuid, major, minor);
                // Only an exact single match is updated; no match or duplicate rows leave the
                // store unchanged.
                if (results.size() == 1) {
                    // Restamps the meeting time with the current milliseconds, alongside the new
                    // sleep value.
                    results.get(0).setMeetingTimeStamp(System.currentTimeMillis());
                    results.get(0).setSleepSeconds(sleepSeconds);
                }
            }
        });

        realm.close();
    }

    public static RealmResults<ServerInfo> findConfigs(Realm currentRealm) {
        return currentRealm.allObjects(ServerInfo.class);
    }

    public static ServerInfo findLatestConfig(Realm currentRealm) {
        // Sorts by fourthValue as text, in descending order, and takes the top record.
        return currentRealm.where(ServerInfo.class)
                .findAllSorted("fourthValue", Sort.DESCENDING)
                .first();
    }

    /**
     * Builds a readable one-line dump; meetingTimeStamp is left out, and the numeric timer and
     * version are quoted like the strings.
     */
    public static String describeProduct(ProductDao productoDao) {
        return "Product{" +
                "op_type='" + productoDao.getOp_type() + '\'' +
                ", name='" + productoDao.getName() + '\'' +
                ", commerce='" + productoDao.getCommerce() + '\'' +
                ", productId='" + productoDao.getProductId() + '\'' +
                ", url='" + productoDao.getUrl() + '\'' +
                ", description='" + productoDao.getDescription() + '\'' +
                ", price='" + productoDao.getPrice() + '\'' +
                ", currency='" + productoDao.getCurrency() + '\'' +
                ", img='" + productoDao.getImg() + '\'' +
                ", timer='" + productoDao.getTimer() + '\'' +
                ", version='" + productoDao.getVersion() + '\'' +
                '}';
    }
}
