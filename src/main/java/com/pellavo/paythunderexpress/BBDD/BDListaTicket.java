package com.pellavo.paythunderexpress.BBDD;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pellavo.paythunderexpress.model.Ticket;

import java.util.ArrayList;

/**
 * Keeps ticket_cliente in step with Ticket objects, opening and closing the database on every
 * call.
 */
public class BDListaTicket {

    public final String TAG = BDListaTicket.class.getName();

    /**
     * Must match the table in DatabaseHelper.CREATE_TABLE_TICKETS.
     */
    public  String TABLE_NAME = "ticket_cliente";//nombre asignado a la tabla de la base de datos

    private SQLiteDatabase db = null;//permite acceder y manipular la bd
    private Context context = null;//objeto creado para saber el contexto
    private DatabaseHelper openHelper = null;//creamos un objeto donde apuntamos a la clase database,
    // esto ya conlleva todos los métodos de esa clase

    //creamos un método constructor donde se recibe un objeto contexto
    public BDListaTicket(Context context) {

        this.context = context;//creado previamente

        //inicializa el objeto previamente creado (asociándole por el contexto, que teléfono se va a ejecutar)
        this.openHelper = new DatabaseHelper(this.context);

    }

    /**
     * Inserts the ticket. The table assigns the id, which is returned here, or -1 when the insert
     * fails.
     */
    public long almacenarBBDD (Ticket ticket){

        this.db = this.openHelper.getWritableDatabase();//conexion a modo lectura/escritura a la base de datos

        //creamos un objeto contentValues, es un obejxto bidimencial para cargar informacion bidimensional en los campos, columnas correspondientes
        ContentValues values = new ContentValues();
        values.put("tarjeta", ticket.getTarjeta());
        values.put("importe", ticket.getImporte());
        values.put("fecha", ticket.getFecha());
        values.put("comercio", ticket.getComercio());
        values.put("status", ticket.getStatus());
        values.put("divisa", ticket.getDivisa());
        // latitud and longitud are TEXT columns, so the doubles are stored as strings: 40.5 is
        // kept as "40.5" and parsed back with Double.valueOf by the readers below.
        values.put("latitud", String.valueOf(ticket.getLatitud()));
        values.put("longitud", String.valueOf(ticket.getLongitud()));
        values.put("observaciones", ticket.getObservaciones());

        long id = this.db.insert(TABLE_NAME, null, values);//impactamos en la bd con el insert pasando 3 parametros (con el metodo db.)
        //- il nome della tabella
        //- il nome della colonna
        //-(values) i dati da memorizzare

        //cerramos la coneccion
        this.cerrarConector();

        //retornara el id si todo ha ido correctamente
        return id;

    }

    //paràmetro pasado por referencia, objeto pasado por referencia
    public void getTodosTickets(ArrayList<Ticket> allTickets){

        // Cleared first so the list holds only this read, ordered by fecha as text from the
        // highest value down.
        allTickets.clear();//borrare todos los objetos cada vez se le insertan nuevos elementos

        this.db = this.openHelper.getWritableDatabase();//conexion a modo lectura y escritura a la BBDD

        //creamos un cursor para recorrer los elementos de la BBDD
        //(this.db) es la base de datos,
        //se pasa el nombre de la tabla
        //array de string con el nombre de las columnas
        Cursor dataBaseCursor = this.db.query(TABLE_NAME,
                new String[]{"id", "tarjeta", "importe", "fecha", "comercio", "status", "divisa", "latitud", "longitud", "observaciones"},
                null, null, null, null, "fecha DESC", null);

        // Index n reads the n-th name of the projection array, so both must change together.
        if (dataBaseCursor.moveToFirst() == true){

            //el puntero se encuentra apuntando al primer elemento obteninedo

            do{
                //recuperamos el valor de cada columna en una variable del mismo tipo
                long id = dataBaseCursor.getLong(0);//en la posicion columna q queremos el valor y se le pasa el cursor de esa columna
                String tarjeta = dataBaseCursor.getString(1);
                String importe = dataBaseCursor.getString(2);
                String fecha = dataBaseCursor.getString(3);
                String comercio = dataBaseCursor.getString(4);
                String status = dataBaseCursor.getString(5);
                String divisa = dataBaseCursor.getString(6);
                // Double.valueOf throws on a null or non-numeric value, so every row must hold a
                // number in latitud and longitud or the whole read stops with an exception.
                double latitud = Double.valueOf(dataBaseCursor.getString(7));
                double longitud = Double.valueOf(dataBaseCursor.getString(8));
                String observaciones = dataBaseCursor.getString(9);

                //creamos un objeto ticket para añadir los datos al array
                Ticket ticketAux = new Ticket(id,tarjeta, importe, fecha, comercio,status, divisa,latitud, longitud, observaciones);

                //añadimos el elemento al array
                allTickets.add(ticketAux);

            }while (dataBaseCursor.moveToNext());

        }
        else{

            //clear the array, because includes nullas values
            allTickets.clear();

        }

        //cerrar el cursor
        dataBaseCursor.close();

        //cerrar la coneccion a la BBDD
        this.cerrarConector();

    }

    /**
     * Returns the ticket with this id, or null when no row matches; id is the primary key, so at
     * most one row is read.
     */
    public Ticket getTicket(long id){

        this.db = this.openHelper.getWritableDatabase();//conexion a modo lectura y escritura a la BBDD

        Ticket ticket = null;

        //creamos un cursor para recorrer los elementos de la BBDD
        //(this.db) es la base de datos,
        //se pasa el nombre de la tabla
        //array de string con el nombre de las columnas
        Cursor dataBaseCursor = this.db.query(TABLE_NAME,
                new String[]{"id", "tarjeta", "importe", "fecha", "comercio", "status", "divisa", "latitud", "longitud", "observaciones"},
                "id=" + id, null, null, null, "fecha DESC", null);

        if (dataBaseCursor.moveToFirst() == true){

            //el puntero se encuentra apuntando al primer elemento obteninedo

            do{
                //recuperamos el valor de cada columna en una variable del mismo tipo
                long idAux = dataBaseCursor.getLong(0);//en la posicion columna q queremos el valor y se le pasa el cursor de esa columna
                String tarjeta = dataBaseCursor.getString(1);
                String importe = dataBaseCursor.getString(2);
                String fecha = dataBaseCursor.getString(3);
                String comercio = dataBaseCursor.getString(4);
                String status = dataBaseCursor.getString(5);
                String divisa = dataBaseCursor.getString(6);
                // Same parsing rule as in getTodosTickets: a null or non-numeric latitud or
                // longitud throws here.
                double latitud = Double.valueOf(dataBaseCursor.getString(7));
                double longitud = Double.valueOf(dataBaseCursor.getString(8));
                String observaciones = dataBaseCursor.getString(9);

                //creamos un objeto ticket con los datos
                ticket = new Ticket(idAux,tarjeta, importe, fecha, comercio,status, divisa,latitud, longitud, observaciones);

            }while (dataBaseCursor.moveToNext());

        }
        else{

            //null value

        }

        //cerrar el cursor
        dataBaseCursor.close();

        //cerrar la coneccion a la BBDD
        this.cerrarConector();

        return ticket;

    }

    /**
     * Rewrites every column of the row whose id equals ticket.getId(). The id is not in values and
     * never changes. Returns the number of rows changed, 0 when no row has that id.
     */
    public int actualizarTicket(Ticket ticket){

        this.db = this.openHelper.getWritableDatabase();//conexion a lectura/escritura a la base de datos

        //creamos un objeto contentValues, es un obejxto bidimencial para cargar informacion bidimensional en los campos, columnas correspondientes
        ContentValues values = new ContentValues();
        values.put("tarjeta", ticket.getTarjeta());
        values.put("importe", ticket.getImporte());
        values.put("fecha", ticket.getFecha());
        values.put("comercio", ticket.getComercio());
        values.put("status", ticket.getStatus());
        values.put("divisa", ticket.getDivisa());
        // Stored with String.valueOf to match the Double.valueOf parsing in the readers.
        values.put("latitud", String.valueOf(ticket.getLatitud()));
        values.put("longitud", String.valueOf(ticket.getLongitud()));
        values.put("observaciones", ticket.getObservaciones());


        //con ese metodo modificamos el registro y en la condicion indicamos en que registro queremos hacer la modificacion
        // update db set column1=value1 column2=value2, ... where santenci_condicion, argument_condicion
        int updatedValue = this.db.update(TABLE_NAME, values, "id=" + ticket.getId(), null);//parametros
        //- il nome della tabella
        //- il nome della colonna
        //-(values) i dati da memorizzare
        //-(where) will aint the sql sentence with (?) placeholders for the arguments
        //-(whereargst) array of argumens whit the values for the (where)

        //cerramos la coneccion
        this.cerrarConector();

        //retornamos el numero de registros modificados
        return updatedValue;

    }

    /**
     * Removes every ticket row. AUTOINCREMENT keeps new ids from starting again at 1.
     */
    public int eliminarTodosTickets(){

        int deletedValue;

        this.db = this.openHelper.getWritableDatabase();//conexion a lectura/escritura a la base de datos

        deletedValue = this.db.delete(TABLE_NAME,null, null);

        //cerramos la coneccion
        this.cerrarConector();

        return deletedValue;

    }

    /**
     * Deletes the row with this id; 0 means no row matched.
     */
    public int eliminarUnTicket(long id){

        int deletedValue;

        this.db = this.openHelper.getWritableDatabase();//conexion a lectura/escritura a la base de datos

        deletedValue = this.db.delete(TABLE_NAME,"id=" + id, null);

        //cerramos la coneccion
        this.cerrarConector();

        return deletedValue;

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
