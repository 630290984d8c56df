/*
 * Persists BeaconRecord objects as rows of PRODUCTS and reads them back by product_id. Each call
 * opens the database through ProductDbHelper, keeps the connection in the database field, and
 * closes it in finally through closeDatabase. insert stores getTimestamp as the primary key.
 * findProduct maps columns back by position with setters that mirror insert's getters. Failures
 * are logged and returned as -1 or null.
 */
package com.pellavo.mobile.sdk.storage.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pellavo.mobile.sdk.storage.ProductDao2;
import com.pellavo.mobile.sdk.wul4ibeacon.BeaconRecord;

public class SqliteProductDao extends ProductDao2 {

    protected final String TAG = SqliteProductDao.class.getName();

    private ProductDbHelper helper = null;
    private SQLiteDatabase database = null;

    public SqliteProductDao(Context cx) {
        helper = new ProductDbHelper(cx);
    }

    @Override
    public long insert(BeaconRecord fp) {
        // Stays -1 if anything throws. SQLiteDatabase.insert also returns -1 on failure, for
        // example for a second record with the same timestamp, since that value is the primary
        // key.
        long isOk = -1;

        try {

            ContentValues values = new ContentValues();
            values.put(ProductDbHelper.Columns.PRODUCT_ID, fp.getTimestamp());
            values.put(ProductDbHelper.Columns.TITLE, fp.getLabel());
            values.put(ProductDbHelper.Columns.ATTR_1, fp.getRegion());
            values.put(ProductDbHelper.Columns.ATTR_2, fp.getCode());
            values.put(ProductDbHelper.Columns.ATTR_3, fp.getKind());
            values.put(ProductDbHelper.Columns.ATTR_4, fp.getLevel());
            values.put(ProductDbHelper.Columns.ATTR_5, fp.getPriority());
            values.put(ProductDbHelper.Columns.ATTR_6, fp.getStrength());
            values.put(ProductDbHelper.Columns.ATTR_7, fp.getWeight());
            values.put(ProductDbHelper.Columns.ATTR_8, fp.getScore());
            values.put(ProductDbHelper.Columns.ATTR_9, fp.getTag());
            values.put(ProductDbHelper.Columns.ATTR_10, fp.getNote());

            database = helper.getWritableDatabase();
            isOk = database.insert(ProductDbHelper.TABLE, null, values);

        } catch (SQLiteException se) {
            Log.e(TAG, se != null ? se.getMessage() : "SQLiteException");
        } catch (Exception e) {
            Log.e(TAG, e != null ? e.getMessage() : "Exception");
        } finally {
            closeDatabase();
        }
        return isOk;
    }

    @Override
    public BeaconRecord findProduct(long productId) {
        BeaconRecord fp = null;
        try {
            database = helper.getReadableDatabase();
            // productId is a long, so the quoted literal holds only digits and an optional minus
            // sign.
            String selection = ProductDbHelper.Columns.PRODUCT_ID + "='" + productId + "'";
            // Null columns select all twelve in table order, which the positional getters below
            // depend on.
            Cursor c = database.query(ProductDbHelper.TABLE, null, selection, null, null, null, null, null);
            if (c.moveToFirst()) {
                // product_id is the primary key, so at most one row matches; if none does, fp
                // stays null.
                do {
                    fp = new BeaconRecord();
                    fp.setTimestamp(c.getLong(0));
                    fp.setLabel(c.getString(1));
                    fp.setRegion(c.getString(2));
                    fp.setCode(c.getString(3));
                    fp.setKind(c.getString(4));
                    fp.setLevel(c.getInt(5));
                    fp.setPriority(c.getInt(6));
                    fp.setStrength(c.getInt(7));
                    fp.setWeight(c.getInt(8));
                    fp.setScore(c.getInt(9));
                    fp.setTag(c.getString(10));
                    fp.setNote(c.getString(11));
                } while (c.moveToNext());
            }
        } catch(SQLiteException se) {
            Log.e(TAG, se != null ? se.getMessage() : "SQLiteException");
            fp = null;
        } catch (Exception e) {
            Log.e(TAG, e != null ? e.getMessage() : "Exception");
            fp = null;
        } finally {
            closeDatabase();
        }
        return fp;
    }

    /**
     * Closes the connection when it is open and otherwise logs. The log happens when opening
     * failed before the field was set, or when the field still holds a connection an earlier call
     * already closed.
     */
    private void closeDatabase() {
        if (database != null && database.isOpen()) {
            database.close();
        } else {
            Log.wtf(TAG, "El conector es = null. No es normal");
        }
    }


}
