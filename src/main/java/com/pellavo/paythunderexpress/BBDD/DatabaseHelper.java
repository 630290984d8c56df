/*
 * Opens the local SQLite database at version 3 and defines the schema of its four tables, each
 * with an autoincrement id and TEXT columns. On a fresh install onCreate runs all four CREATE
 * statements; on an older install onUpgrade applies the version steps. BDListaNotificaciones,
 * BDListaTicket and BDListaCupon each build one of these helpers and open the database through it
 * for every call.
 */
package com.pellavo.paythunderexpress.BBDD;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    public final String TAG = DatabaseHelper.class.getName();

    //Creation SQL statement
    public String CREATE_TABLE_NOTIFICACIONES = "CREATE TABLE IF NOT EXISTS NOTIFICACIONES_CLIENTE " +
            "(id INTEGER PRIMARY KEY AUTOINCREMENT, precio TEXT, fecha TEXT, numtarjeta TEXT," +
            " codigoau TEXT, nproducto TEXT, pedido TEXT, hora TEXT, comercio TEXT, observaciones TEXT);";

    /**
     * latitud and longitud are TEXT here; BDListaTicket writes them with String.valueOf and reads
     * them back with Double.valueOf.
     */
    public String CREATE_TABLE_TICKETS ="CREATE TABLE IF NOT EXISTS ticket_cliente " +
            "(id INTEGER PRIMARY KEY AUTOINCREMENT, tarjeta TEXT, importe TEXT, fecha TEXT," +
            " comercio TEXT, status TEXT, divisa TEXT, latitud TEXT, longitud TEXT, observaciones TEXT);";

    public String CREATE_TABLE_TRANSACTIONS ="CREATE TABLE IF NOT EXISTS TRANSACTIONS_CLIENTE " +
            "(id INTEGER PRIMARY KEY AUTOINCREMENT, texto TEXT, fecha TEXT, remitente TEXT," +
            " importe TEXT, moneda TEXT, fechaop TEXT, nombrecomercio TEXT, nombrebanco TEXT," +
            " pan4 TEXT);";

    public String CREATE_TABLE_COUPONS =  "CREATE TABLE IF NOT EXISTS coupon_cliente (id INTEGER" +
            " PRIMARY KEY AUTOINCREMENT, comercio TEXT, title TEXT, image TEXT, url TEXT," +
            " description TEXT, caducidad TEXT, address TEXT, telefono TEXT, codigo TEXT);";

    /**
     * Raising this number makes the platform call onUpgrade, passing the stored version as
     * oldVersion.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "PTExpress";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
            // One try wraps all four statements, so a failure skips the ones after it. The error
            // is logged, and the final log line runs either way.
            try {
                db.execSQL(CREATE_TABLE_NOTIFICACIONES);
                db.execSQL(CREATE_TABLE_TICKETS);
                db.execSQL(CREATE_TABLE_TRANSACTIONS);
                db.execSQL(CREATE_TABLE_COUPONS);
            } catch (SQLException ex){

                Log.e(TAG,"SQLException", ex);

            }

        Log.e(TAG, "Database creada correctamente");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Actualizando BD de version: " + oldVersion + " a version: " + newVersion);
        // The steps are cumulative. With oldVersion 1, both blocks run: observaciones is added,
        // then TRANSACTIONS_CLIENTE is created. With oldVersion 2, only the second block runs.
        if (oldVersion == 1) {

            try {

                db.execSQL("ALTER TABLE NOTIFICACIONES_CLIENTE ADD observaciones TEXT");
            }
            catch (SQLException e) {

                Log.wtf(TAG,e.getMessage());
            }
        }

        if (oldVersion <= 2) {

            try {

                // IF NOT EXISTS makes this statement a no-op when the table is already present.
                db.execSQL(CREATE_TABLE_TRANSACTIONS);
            }
            catch (SQLException e) {

                Log.wtf(TAG,e.getMessage());
            }
        }

    }
}
