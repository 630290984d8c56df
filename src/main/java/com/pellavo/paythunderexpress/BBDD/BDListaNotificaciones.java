package com.pellavo.paythunderexpress.BBDD;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pellavo.paythunderexpress.model.Notificaciones;

import java.util.ArrayList;

//permitirá llevar a cabo la insercion de rows en las tablas de la BBDD
public class BDListaNotificaciones {

    public final String TAG = BDListaNotificaciones.class.getName();

    /**
     * Must match the table in DatabaseHelper.CREATE_TABLE_NOTIFICACIONES; SQLite compares table
     * names without regard to case.
     */
    public  String TABLE_NAME = "NOTIFICACIONES_CLIENTE";//nombre asignado a la tabla de la base de datos

    private SQLiteDatabase db = null;//permite acceder y manipular la bd
    private Context context = null;//objeto creado para saber el contexto
    private DatabaseHelper openHelper = null;//creamos un objeto donde apuntamos a la clase database,
    // esto ya conlleva todos los métodos de esa clase

    //creamos un método constructor donde se recibe un objeto contexto
    public BDListaNotificaciones(Context context) {

        this.context = context;//creado previamente

        //inicializa el objeto previamente creado (asociándole por el contexto, que teléfono se va a ejecutar)
        this.openHelper = new DatabaseHelper(this.context);

    }

    /**
     * Inserts the notification as a new row and returns its new id. insert gives -1 on failure,
     * and the cast to int keeps it at -1. The observaciones column exists only in databases
     * created at a later version or upgraded from version 1.
     */
    public int almacenarBBDD (Notificaciones n){

        this.db = this.openHelper.getWritableDatabase();//conexion a modo lectura/escritura a la base de datos

        //creamos un objeto contentValues, es un obejxto bidimencial para cargar informacion bidimensional en los campos, columnas correspondientes
        ContentValues values = new ContentValues();
        values.put("precio", n.getPrecio());
        values.put("fecha", n.getFecha());
        values.put("numtarjeta", n.getNumTarjeta());
        values.put("codigoau", n.getCodigoAu());
        values.put("nproducto", n.getNombreproduc());
        values.put("pedido", n.getPedido());
        values.put("hora", n.getHora());
        values.put("comercio", n.getComercio());
        values.put("observaciones", n.getObservaciones());


        long id = this.db.insert(TABLE_NAME, null, values);//impactamos en la bd con el insert pasando 3 parametros (con el metodo db.)
        //- il nome della tabella
        //- il nome della colonna
        //-(values) i dati da memorizzare



        //cerramos la coneccion
        this.cerrarConector();

        //retornara el id si todo ha ido correctamente
        return (int) id;


    }

    //paràmetro pasado por referencia, objeto pasado por referencia
    public void getAll(ArrayList<Notificaciones> allNotificaciones){

        // Cleared first so the list holds only this read, ordered by fecha from the highest value
        // down.
        allNotificaciones.clear();//borrare todos los objetos cuada vez se le insertan

        this.db = this.openHelper.getWritableDatabase();//conexion a modo lectura y escritura a la BBDD

        //creamos un cursor para recorrer los elementos de la BBDD
        //(this.db) es la base de datos,
        //se pasa el nombre de la tabla
        //array de string con el nombre de las columnas
        Cursor dataBaseCursor = this.db.query(TABLE_NAME,
                new String[]{"id", "precio", "fecha", "numtarjeta", "codigoau", "nproducto", "pedido", "hora", "comercio", "observaciones"},
                null, null, null, null, "fecha DESC", null);

        // Index n reads the n-th name of the projection array, so both must change together. fecha
        // is TEXT, so DESC here is text order, not date order.
        if (dataBaseCursor.moveToFirst() == true){

            //el puntero se encuentra apuntando al primer elemento obteninedo

            do{
                //recuperamos el valor de cada columna en una variable del mismo tipo
                long id = dataBaseCursor.getLong(0);//en la posicion columna q queremos el valor y se le pasa el cursor de esa columna
                String precio = dataBaseCursor.getString(1);
                String fecha = dataBaseCursor.getString(2);
                String numeroTarjeta = dataBaseCursor.getString(3);
                String codigoau = dataBaseCursor.getString(4);
                String nproducto = dataBaseCursor.getString(5);
                String pedido = dataBaseCursor.getString(6);
                String hora = dataBaseCursor.getString(7);
                String comercio = dataBaseCursor.getString(8);
                String observaciones = dataBaseCursor.getString(9);

                //creamos un objeto notificaciones para añadir los datos al array
                Notificaciones oper = new Notificaciones(id,precio,fecha,numeroTarjeta,codigoau, nproducto, pedido,hora, comercio, observaciones);


                //añadimos el elemento al array
                allNotificaciones.add(oper);

            }while (dataBaseCursor.moveToNext());

        }
        else{

            //clear the array, because includes nullas values
            allNotificaciones.clear();

        }

        //cerrar el cursor
        dataBaseCursor.close();

        //cerrar la coneccion a la BBDD
        this.cerrarConector();

    }

    /**
     * Returns the notification with this id, or null when no row matches. id is the primary key,
     * so at most one row is read.
     */
    public Notificaciones get(long id){

        this.db = this.openHelper.getWritableDatabase();//conexion a modo lectura y escritura a la BBDD

        //creamos un cursor para recorrer los elementos de la BBDD
        //(this.db) es la base de datos,
        //se pasa el nombre de la tabla
        //array de string con el nombre de las columnas
        Cursor dataBaseCursor = this.db.query(TABLE_NAME,
                new String[]{"id", "precio", "fecha", "numtarjeta", "codigoau", "nproducto", "pedido", "hora", "comercio", "observaciones"},
                "id = " + id, null, null, null, "fecha DESC", null);

        Notificaciones not = null;

        if (dataBaseCursor.moveToFirst() == true){

            //el puntero se encuentra apuntando al primer elemento obteninedo

            do{
                //recuperamos el valor de cada columna en una variable del mismo tipo
                long idAux = dataBaseCursor.getLong(0);//en la posicion columna q queremos el valor y se le pasa el cursor de esa columna
                String precio = dataBaseCursor.getString(1);
                String fecha = dataBaseCursor.getString(2);
                String numeroTarjeta = dataBaseCursor.getString(3);
                String codigoau = dataBaseCursor.getString(4);
                String nproducto = dataBaseCursor.getString(5);
                String pedido = dataBaseCursor.getString(6);
                String hora = dataBaseCursor.getString(7);
                String comercio = dataBaseCursor.getString(8);
                String observaciones = dataBaseCursor.getString(9);

                //creamos un objeto notificaciones con los datos
                not = new Notificaciones(idAux,precio,fecha,numeroTarjeta,codigoau, nproducto, pedido,hora, comercio, observaciones);



            }while (dataBaseCursor.moveToNext());

        }
        else{

            not = null;

        }

        //cerrar el cursor
        dataBaseCursor.close();

        //cerrar la coneccion a la BBDD
        this.cerrarConector();

        return not;

    }

    /**
     * Removes every notification row and passes on the result of delete.
     */
    public int vaciarBBDD (){

        int numeroOpDeleted;

        this.db = this.openHelper.getWritableDatabase();//conexion a lectura/escritura a la base de datos

        numeroOpDeleted = this.db.delete(TABLE_NAME,null, null);

        //cerramos la coneccion
        this.cerrarConector();

        return numeroOpDeleted;


    }

    /**
     * Deletes the row with this id; 0 means no row matched.
     */
    public int eliminarUnaOperacion(long id){

        int numeroOpDeleted;

        this.db = this.openHelper.getWritableDatabase();//conexion a lectura/escritura a la base de datos

        numeroOpDeleted = this.db.delete(TABLE_NAME,"id=" + id, null);

        //cerramos la coneccion
        this.cerrarConector();

        return numeroOpDeleted;

    }


    /**
     * Needs db set by an earlier method; on a new instance it is still null.
     */
    public void cerrarConector(){

        //si la BD esta abierta la cierro
        if (this.db.isOpen()){

            this.db.close();//pero la variable sigue con el valor abierto

        }
    }

}
