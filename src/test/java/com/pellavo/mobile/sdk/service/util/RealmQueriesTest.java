package com.pellavo.mobile.sdk.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pellavo.mobile.sdk.service.config.ServerInfo;
import com.pellavo.mobile.sdk.service.database.products.ProductDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

/** The products that a sound push stores, read back through RealmQueries. */
@RunWith(RobolectricTestRunner.class)
public class RealmQueriesTest {
    private RealmConfiguration config;
    private Realm realm;

    @Before
    public void setUp() {
        config = new RealmConfiguration.Builder(RuntimeEnvironment.getApplication())
                .name("products-test").deleteRealmIfMigrationNeeded().build();
        Realm.deleteRealm(config);
        Realm.setDefaultConfiguration(config);
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(product("cafe", "10", 1000L));
        realm.copyToRealm(product("cafe", "11", 3000L));
        realm.copyToRealm(product("libros", "10", 2000L));
        realm.commitTransaction();
    }

    @After
    public void tearDown() {
        realm.close();
        Realm.deleteRealm(config);
    }

    private static ProductDao product(String commerce, String id, long time) {
        return new ProductDao("4", "Producto " + id, commerce, id, "http://x/" + id, "", "1.00",
                "EUR", null, 86400, time, 1);
    }

    @Test
    public void newestProductComesFirst() {
        RealmResults<ProductDao> all = RealmQueries.findProductsByTimestamp(realm);
        assertEquals(3, all.size());
        assertEquals(3000L, all.get(0).getMeetingTimeStamp());
        assertEquals(1000L, all.get(2).getMeetingTimeStamp());
    }

    @Test
    public void productsAreFoundByMerchantAndId() {
        RealmResults<ProductDao> found = RealmQueries.findProducts(realm, "cafe", "10");
        assertEquals(1, found.size());
        assertEquals("Producto 10", found.get(0).getName());
        assertEquals("cafe", RealmQueries.findProductById(realm, "11").getCommerce());
        assertNull(RealmQueries.findProductById(realm, "99"));
    }

    @Test
    public void latestConfigIsTheLastTipStored() {
        realm.beginTransaction();
        for (String date : new String[]{"2024-05-01 10:00:00", "2024-05-02 09:00:00"}) {
            ServerInfo tip = new ServerInfo();
            tip.setFirstValue("Consejo del " + date);
            tip.setFourthValue(date);
            realm.copyToRealm(tip);
        }
        realm.commitTransaction();
        assertEquals("Consejo del 2024-05-02 09:00:00", RealmQueries.findLatestConfig(realm).getFirstValue());
    }

    @Test
    public void resultsFollowLaterWrites() {
        RealmResults<ProductDao> all = RealmQueries.findProductsByTimestamp(realm);
        realm.beginTransaction();
        realm.copyToRealm(product("cafe", "12", 9000L));
        realm.commitTransaction();
        assertEquals(4, all.size());
        assertEquals("12", all.get(0).getProductId());
    }
}
