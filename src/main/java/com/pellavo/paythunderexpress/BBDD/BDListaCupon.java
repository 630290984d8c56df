package com.pellavo.paythunderexpress.BBDD;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pellavo.paythunderexpress.model.Coupon;

import java.util.ArrayList;

/**
 * Keeps the coupon_cliente table in step with Coupon objects. Every method opens the database,
 * does one operation and closes it again, so no connection is held between calls.
 */
public class BDListaCupon {

    public final String TAG = BDListaCupon .class.getName();

    /**
     * Must match the table name in DatabaseHelper.CREATE_TABLE_COUPONS, or every query here fails.
     */
    public  String TABLE_NAME = "coupon_cliente";//nombre asignado a la tabla de la base de datos

    private SQLiteDatabase db = null;//permite acceder y manipular la bd
    private Context context = null;//objeto creado para saber el contexto
    private DatabaseHelper openHelper = null;//creamos un objeto donde apuntamos a la clase database,
    // esto ya conlleva todos los métodos de esa clase


    //creamos un método constructor donde se recibe un objeto contexto
    public BDListaCupon(Context context) {

        this.context = context;//creado previamente

        //inicializa el objeto previamente creado (asociándole por el contexto, que teléfono se va a ejecutar)
        this.openHelper = new DatabaseHelper(this.context);

    }

    /**
     * Inserts the coupon as a new row. The coupon's own id is not written: the AUTOINCREMENT
     * column assigns it, and that new id is returned, or -1 when the insert fails.
     */
    public long saveCoupon(Coupon  coupon) {

        this.db = this.openHelper.getWritableDatabase();//conexion a lectura/escritura a la base de datos

        //creamos un objeto contentValues, es un obejxto bidimencial para cargar informacion bidimensional en los campos, columnas correspondientes
        ContentValues values = new ContentValues();
        values.put("comercio", coupon.getComercio());
        values.put("title",  coupon.getTitle());
        values.put("image",  coupon.getImage());
        values.put("url", coupon.getUrl());
        values.put("description", coupon.getDescription());
        values.put("caducidad", coupon.getCaducidad());
        values.put("address", coupon.getAddress());
        values.put("telefono", coupon.getTelefono());
        values.put("codigo", coupon.getCodigo());


        long id = this.db.insert(TABLE_NAME, null, values);//impactamos en la bd con el insert pasando (con el metodo db.)
        //- il nome della tabella
        //- il nome della colonna
        //-(values) i dati da memorizzare

        //cerramos la coneccion
        this.closeConnector();

        //retornara el id si todo ha ido correctamente
        return id;

    }


    //paràmetro pasado por referencia, objeto pasado por referencia
    public void getAll(ArrayList<Coupon> allCoupons){

        // Cleared first so the list ends up holding only the rows of this read, even when the
        // table is empty.
        allCoupons.clear();//borrare todos los objetos cada vez se le insertan nuevos elementos

        this.db = this.openHelper.getWritableDatabase();//conexion a modo lectura y escritura a la BBDD

        //creamos un cursor para recorrer los elementos de la BBDD
        //(this.db) es la base de datos,
        //se pasa el nombre de la tabla
        //array de string con el nombre de las columnas
        Cursor dataBaseCursor = this.db.query(TABLE_NAME,
                new String[]{"id", "comercio", "title", "image", "url", "description", "caducidad", "address", "telefono", "codigo"},
                null, null, null, null, "caducidad DESC", null);

        // Each getX index reads the name at that position in the projection array above, so both
        // must change together. caducidad is TEXT, so DESC sorts it as text: "9" comes before
        // "10".
        if (dataBaseCursor.moveToFirst() == true){

            //el puntero se encuentra apuntando al primer elemento obteninedo

            do{
                //recuperamos el valor de cada columna en una variable del mismo tipo
                long id = dataBaseCursor.getLong(0);//en la posicion columna q queremos el valor y se le pasa el cursor de esa columna
                String comercio = dataBaseCursor.getString(1);
                String title = dataBaseCursor.getString(2);
                String image = dataBaseCursor.getString(3);
                String url = dataBaseCursor.getString(4);
                String description = dataBaseCursor.getString(5);
                String caducidad = dataBaseCursor.getString(6);
                String address = dataBaseCursor.getString(7);
                String telefono = dataBaseCursor.getString(8);
                String codigo = dataBaseCursor.getString(9);


                //creamos un objeto cupon para añadir los datos al array
                Coupon cuponAux = new Coupon(id,comercio, title, image, url, description, caducidad, address, telefono, codigo);

                //añadimos el elemento al array
                allCoupons.add(cuponAux);

            }while (dataBaseCursor.moveToNext());

       }
       else{

            //clear the array, because includes nullas values
            allCoupons.clear();

        }

        //cerrar el cursor
        dataBaseCursor.close();

        //cerrar la coneccion a la BBDD
        this.closeConnector();

    }
    /**
     * Returns the coupon with this id, or null when no row has it. id is the primary key, so the
     * loop runs at most once.
     */
    public Coupon getCoupon(long idCoupon){

        this.db = this.openHelper.getWritableDatabase();//conexion a modo lectura y escritura a la BBDD

        //creamos un cursor para recorrer los elementos de la BBDD
        //(this.db) es la base de datos,
        //se pasa el nombre de la tabla
        //array de string con el nombre de las columnas
        Cursor dataBaseCursor = this.db.query(TABLE_NAME,
                new String[]{"id", "comercio", "title", "image", "url", "description", "caducidad", "address", "telefono", "codigo"},
                "id=" + idCoupon, null, null, null, "caducidad DESC", null);

        Coupon cuponAux = null;

        if (dataBaseCursor.moveToFirst() == true){

            //el puntero se encuentra apuntando al primer elemento obteninedo

            do{
                //recuperamos el valor de cada columna en una variable del mismo tipo
                long id = dataBaseCursor.getLong(0);//en la posicion columna q queremos el valor y se le pasa el cursor de esa columna
                String comercio = dataBaseCursor.getString(1);
                String title = dataBaseCursor.getString(2);
                String image = dataBaseCursor.getString(3);
                String url = dataBaseCursor.getString(4);
                String description = dataBaseCursor.getString(5);
                String caducidad = dataBaseCursor.getString(6);
                String address = dataBaseCursor.getString(7);
                String telefono = dataBaseCursor.getString(8);
                String codigo = dataBaseCursor.getString(9);


                //creamos un objeto cupon con los datos
                cuponAux = new Coupon(id,comercio, title, image, url, description, caducidad, address, telefono, codigo);


            }while (dataBaseCursor.moveToNext());

        }
        else{

            //null value

        }

        //cerrar el cursor
        dataBaseCursor.close();

        //cerrar la coneccion a la BBDD
        this.closeConnector();

        return cuponAux;
    }

    /**
     * Looks the code up through a bound argument rather than by building the SQL text. codigo is
     * not unique in the table, so with several matches the loop keeps the last one, which is the
     * row with the lowest caducidad in text order. A null code becomes the text "null" through
     * String.valueOf and is searched as such.
     */
    public Coupon getCouponByCode(String code){

        this.db = this.openHelper.getWritableDatabase();//conexion a modo lectura y escritura a la BBDD

        //creamos un cursor para recorrer los elementos de la BBDD
        //(this.db) es la base de datos,
        //se pasa el nombre de la tabla
        //array de string con el nombre de las columnas
        Cursor dataBaseCursor = this.db.query(TABLE_NAME,
                new String[]{"id", "comercio", "title", "image", "url", "description", "caducidad", "address", "telefono", "codigo"},
                "codigo=?", new String[]{String.valueOf(code)}, null, null, "caducidad DESC", null);

        Coupon cuponAux = null;

        if (dataBaseCursor.moveToFirst() == true){

            //el puntero se encuentra apuntando al primer elemento obteninedo

            do{
                //recuperamos el valor de cada columna en una variable del mismo tipo
                long id = dataBaseCursor.getLong(0);//en la posicion columna q queremos el valor y se le pasa el cursor de esa columna
                String comercio = dataBaseCursor.getString(1);
                String title = dataBaseCursor.getString(2);
                String image = dataBaseCursor.getString(3);
                String url = dataBaseCursor.getString(4);
                String description = dataBaseCursor.getString(5);
                String caducidad = dataBaseCursor.getString(6);
                String address = dataBaseCursor.getString(7);
                String telefono = dataBaseCursor.getString(8);
                String codigo = dataBaseCursor.getString(9);


                //creamos un objeto cupon con los datos
                cuponAux = new Coupon(id,comercio, title, image, url, description, caducidad, address, telefono, codigo);


            }while (dataBaseCursor.moveToNext());

        }
        else{

            //null value

        }

        //cerrar el cursor
        dataBaseCursor.close();

        //cerrar la coneccion a la BBDD
        this.closeConnector();

        return cuponAux;
    }

    /**
     * Rewrites every column of the row whose id equals newDateCoupon.getId(). The id itself is not
     * in values, so it never changes. Returns the number of rows changed, 0 when no row has that
     * id.
     */
    public int alterCoupon(Coupon newDateCoupon){

        this.db = this.openHelper.getWritableDatabase();//conexion a lectura/escritura a la base de datos

        int updatedCoupons;

        //creamos un objeto contentValues, es un obejxto bidimencial para cargar informacion bidimensional en los campos, columnas correspondientes
        ContentValues values = new ContentValues();
        values.put("comercio", newDateCoupon.getComercio());
        values.put("title",  newDateCoupon.getTitle());
        values.put("image",  newDateCoupon.getImage());
        values.put("url", newDateCoupon.getUrl());
        values.put("description", newDateCoupon.getDescription());
        values.put("caducidad", newDateCoupon.getCaducidad());
        values.put("address", newDateCoupon.getAddress());
        values.put("telefono", newDateCoupon.getTelefono());
        values.put("codigo", newDateCoupon.getCodigo());


        // update db set column1=value1 column2=value2, ... where santenci_condicion, argument_condicion
        updatedCoupons = this.db.update(TABLE_NAME, values, "id=" + newDateCoupon.getId(), null);//parametros
        //- il nome della tabella
        //- il nome della colonna
        //-(values) i dati da memorizzare
        //-(where) will aint the sql sentence with (?) placeholders for the arguments
        //-(whereargst) array of argumens whit the values for the (where)

        //cerramos la coneccion
        this.closeConnector();

        //retornamos el numero de registros modificados
        return updatedCoupons;

    }

    /**
     * Removes every coupon row. Because the id column is AUTOINCREMENT, ids of rows added later do
     * not start again from 1.
     */
    public int deleteAll(){

        int deletedRegisters;

        this.db = this.openHelper.getWritableDatabase();//conexion a lectura/escritura a la base de datos

        deletedRegisters = this.db.delete(TABLE_NAME,null, null);

        //cerramos la coneccion
        this.closeConnector();

        return deletedRegisters;


    }

    /**
     * Deletes the row with this id; returns 0 when no row has it.
     */
    public int deleteCoupon(long id){

        int deletedRegisters;

        this.db = this.openHelper.getWritableDatabase();//conexion a lectura/escritura a la base de datos

        deletedRegisters = this.db.delete(TABLE_NAME,"id=" + id, null);

        //cerramos la coneccion
        this.closeConnector();

        return deletedRegisters;

    }

    /**
     * db is only assigned by the other methods, so this must run after one of them; on a fresh
     * instance db is still null. Each method reassigns db before using it again.
     */
    public void closeConnector(){

        //si la BD esta abierta la cierro
        if (this.db.isOpen()){

            this.db.close();//pero la variable sigue con el valor abierto

        }
    }

}
