/*
 * Shows a product screen under FLAG_SECURE. When its compra handler runs, it starts AceptarPago
 * with a bundle of fixed purchase fields plus the current date, then closes itself. The menu hooks
 * inflate menu_show_product and consume the settings item without doing anything else.
 */
package com.pellavo.paythunderexpress;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.pellavo.paythunderexpress.util.DateUtils;

public class ShowProductActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE is set before setContentView, so the window content is kept out of
        // screenshots and non-secure displays from the first frame.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_show_product);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_show_product, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning true marks the settings item as handled; no other action is taken for it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler that takes the clicked View, which lets the layout XML wire it directly; every
     * value it sends except the date is a literal.
     */
    public void compra(View view){
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), AceptarPago.class);

        // This is the only value computed at call time; the other fields are the same on every
        // call.
        String fechaString = DateUtils.formatNow();
        String divisa = "EUR";
        String importe = "75";
        String tipooperacion = "Compra";
        String listaTarjetas = "EUR";
        String listaCCC = "EUR";
        String comercio = "Comercio Demo";
        String idoperacion = "132156";
        String observaciones= "RAY-BAN MODELO VINTAGE POR 75€";
        String fecha = fechaString;
        String simulate = "FOR TESTING";

        // Keys are lowercase except SIMULATE; the receiving activity has to read them with exactly
        // these spellings.
        Bundle bunMsj = new Bundle();
        bunMsj.putString("divisa", divisa);
        bunMsj.putString("comercio", comercio);
        bunMsj.putString("idoperacion", idoperacion);
        bunMsj.putString("fecha", fecha);
        bunMsj.putString("importe", importe);
        bunMsj.putString("tipooperacion", tipooperacion);
        bunMsj.putString("listatarjetas", listaTarjetas);
        bunMsj.putString("listaccc", listaCCC);
        bunMsj.putString("idoperacion", "545646546");
        bunMsj.putString("observaciones", observaciones);
        bunMsj.putString("SIMULATE", simulate);

        intent.putExtras(bunMsj);
        startActivity(intent);
        // finish removes this screen from the back stack, so pressing back in AceptarPago does not
        // return here.
        finish();
    }

}
