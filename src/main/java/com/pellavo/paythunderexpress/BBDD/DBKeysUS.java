/*
 * Stores, lists and removes KeysModel objects in a Realm the caller passes in. Both writes run
 * inside executeTransaction, while the reads query every stored KeysModel without any filter.
 */
package com.pellavo.paythunderexpress.BBDD;

import com.pellavo.paythunderexpress.model.KeysModel;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

public class DBKeysUS {

    public static void storeKey (Realm realm, final KeysModel keysModel) {

        realm.executeTransaction(new Realm.Transaction(){
            @Override
            public void execute(Realm realm){

                realm.copyToRealm(keysModel);

            }
        });
    }

    /**
     * Returns every stored KeysModel as unsorted Realm results.
     */
    public static RealmResults<KeysModel> getAllKeys (Realm realm){

        RealmQuery<KeysModel> query = realm.where(KeysModel.class);

        return query.findAll();

    }

    public static void deleteKeys (Realm realm){

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                // The existence check runs inside the same transaction, so an empty store skips
                // the query and the clear.
                if (exitsData(realm)) {

                    RealmResults<KeysModel> realmResults = realm.where(KeysModel.class)
                            .findAll();
                    realmResults.clear();

                }

            }
        });
    }

    public static boolean exitsData (Realm realm){

        RealmQuery<KeysModel> query = realm.where(KeysModel.class);

        // True when at least one KeysModel is stored.
        return query.findAll().size() != 0;
    }

}
