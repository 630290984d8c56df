package com.pellavo.mobile.sdk.service.util;

import com.pellavo.mobile.sdk.service.config.ServerInfo;
import com.pellavo.mobile.sdk.service.database.products.BeaconDao;
import com.pellavo.mobile.sdk.service.database.products.ProductDao;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class RealmQueries {

    public static RealmResults<BeaconDao> findBeacons(Realm currentRealm, String uuid, int major, int minor) {
        return currentRealm.where(BeaconDao.class).a("uuid", uuid)
                .a("major", major)
                .a("minor", minor)
                .b();
    }

    public static RealmResults<ProductDao> findProducts(Realm currentRealm, String commerce, String productId) {

        return currentRealm.where(ProductDao.class).a("commerce", commerce)
                .a("productId", productId)
                .b();
    }

    public static RealmResults<ProductDao> findProductsByTimestamp(Realm currentRealm) {
        return currentRealm.where(ProductDao.class).a("meetingTimeStamp", Sort.DESCENDING);
    }

    public static ProductDao findProductById(Realm currentRealm, String productId) {

        return  currentRealm.where(ProductDao.class).a("productId", productId).c();
    }

    public static void updateBeaconSleep(final String uuid, final int major, final int minor, final int sleepSeconds) {
        Realm realm = Realm.getDefaultInstance();
        realm.a(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<BeaconDao> results = RealmQueries.findBeacons(realm, uuid, major, minor);
                if (results.size() == 1) {
                    results.a(0).setMeetingTimeStamp(System.currentTimeMillis());
                    results.a(0).setSleepSeconds(sleepSeconds);
                }
            }
        });

        realm.close();
    }

    public static RealmResults<ServerInfo> findConfigs(Realm currentRealm) {
        return currentRealm.allObjects(ServerInfo.class);
    }

    public static ServerInfo findLatestConfig(Realm currentRealm) {
        return currentRealm.where(ServerInfo.class)
                .a("fecha", Sort.DESCENDING)
                .c();
    }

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
