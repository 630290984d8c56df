/*
 * Holds a Context and builds a SqliteProductDao on the first getDao call, returning that same
 * instance afterwards.
 */
package com.pellavo.mobile.sdk.storage;

import android.content.Context;

import com.pellavo.mobile.sdk.storage.sqlite.SqliteProductDao;

public class StorageFactory {

    private Context context = null;
    private Store store = null;
    private ProductDao2 dao = null;


    public StorageFactory(Context cx) {
        context = cx;
    }


    public ProductDao2 getDao() {
        if (dao == null) {
            dao = new SqliteProductDao(context);
        }
        return dao;
    }

}
