/*
 * Opens the SQLite database named PELLAVO at schema version 1. On first creation it builds a
 * PRODUCTS table, whose twelve columns match Columns, and a BEACONS table. Creation errors are
 * logged rather than thrown. onUpgrade does nothing, so raising the version leaves existing tables
 * as they are.
 */
package com.pellavo.mobile.sdk.storage.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Clase para crear una base de datos y sus tablas
 */
public class ProductDbHelper extends SQLiteOpenHelper {

    public static String TAG = ProductDbHelper.class.getName();

    /**
     *  Campos de la tabla de productos
     */
    public class Columns {
        public  static final String PRODUCT_ID = "product_id";
        public  static final String TITLE = "name";
        public  static final String ATTR_1 = "price";
        public  static final String ATTR_2 = "img";
        public  static final String ATTR_3 = "op_type";
        public  static final String ATTR_4 = "com";
        public  static final String ATTR_5 = "pro";
        public  static final String ATTR_6 = "timer";
        public  static final String ATTR_7 = "major";
        public  static final String ATTR_8 = "minor";
        public  static final String ATTR_9 = "description";
        public  static final String ATTR_10 = "url";
    }
    /**
     *  Nombre de la tabla y número de columnas
     */
    public static final int COLUMNS = 12;
    public static final String TABLE = "PRODUCTS";

    private static final String NOMBRE_BD = "PELLAVO";

    public ProductDbHelper(Context cx)
    {
        super(cx, NOMBRE_BD , null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        try {
            // IF NOT EXISTS keeps the statement from failing when the table is already present.
            db.execSQL("CREATE TABLE IF NOT EXISTS PRODUCTS (product_id INTEGER PRIMARY KEY, name TEXT, price TEXT, img TEXT, op_type TEXT, com INTEGER, pro INTEGER, timer INTEGER, major INTEGER, minor INTEGER, description TEXT, url TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS BEACONS (id TEXT PRIMARY KEY, proximityUuid TEXT, major INTEGER, minor INTEGER, proximity INTEGER, accuracy REAL, rssi INTEGER, txPower INTEGER, timerecorded TEXT);");
            Log.wtf(TAG, "Database creada correctamente");
        } catch (SQLiteException se) {
            String msg = "Error al crear BD: "+ (se != null ? se.getMessage() : "SQLiteException");
            Log.wtf(TAG, msg);

        }

    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

}
