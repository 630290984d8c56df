/*
 * Shows one stored ticket, read from BDListaTicket by the ID in the "identificadorticket" extra:
 * its notes, amount with currency symbol, normalized date, merchant and a status line. Status "3"
 * is shown in green as completed, and any other status in red as cancelled. Both the accept button
 * and back only finish the activity.
 */
package com.pellavo.paythunderexpress;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavo.paythunderexpress.BBDD.BDListaTicket;
import com.pellavo.paythunderexpress.model.Ticket;
import com.pellavo.paythunderexpress.util.CurrencySymbols;
import com.pellavo.paythunderexpress.util.DateUtils;

public class ImprimirTicket extends AppCompatActivity {

    public final String TAG = ImprimirTicket.class.getName();

    private Ticket ticket = null;
    private BDListaTicket ticketDb = null;

    private Context context = null;

    private TextView amountView = null;
    private TextView dateView = null;
    private TextView merchantView = null;
    private TextView notesView = null;
    private TextView statusView = null;
    private Button acceptButton = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        context = this;

        // Establecer la vista
        setContentView(R.layout.ticket);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Instanciar la base de datos del ticket
        ticketDb = new BDListaTicket(context);

        // Obtener la información del ticket:
        long ticketId = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ticketId = extras.getLong("identificadorticket");
            if (ticketId == 0) {
                Log.e(TAG, getString(R.string.problema_con_ticket));
                // finish() only schedules the close, so onCreate keeps running. Views are still
                // bound, and the null-ticket toast below can appear.
                finish();
            }
            // If the lookup yields null, the fields stay empty and a toast reports the problem.
            ticket = ticketDb.getTicket(ticketId);
        } else {
            Log.e(TAG, getString(R.string.problema_con_ticket));
            finish();
        }

        notesView = (TextView) findViewById(R.id.observacionesticket);
        amountView = (TextView) findViewById(R.id.importeticket);
        dateView = (TextView) findViewById(R.id.fechaticket);
        merchantView = (TextView) findViewById(R.id.comercioticket);
        statusView = (TextView) findViewById(R.id.status_ticket);

        if (ticket != null) {
            notesView.setText(ticket.getObservaciones());
            // Amount and symbol are joined with no separator, so an amount of 12.50 is followed
            // directly by the symbol returned for the ticket's currency.
            amountView.setText(ticket.getImporte() + CurrencySymbols.currencySymbol(ticket.getDivisa()));
            dateView.setText(DateUtils.normalizeDate(ticket.getFecha()));
            merchantView.setText(ticket.getComercio());
            // contentEquals compares exact text, so only the string "3" counts as completed, and
            // values such as " 3" fall into the cancelled branch.
            if (ticket.getStatus().contentEquals("3")){
                statusView.setText(new String(context.getString(R.string.op_realizada)));
                statusView.setTextColor(Color.parseColor("#4C9E1C"));
            }else{
                statusView.setText(new String(context.getString(R.string.op_cancelada)));
                statusView.setTextColor(Color.parseColor("#FF0000"));
            }

        } else {
            Toast.makeText(this, getString(R.string.problema_con_ticket), Toast.LENGTH_SHORT).show();
        }

        // Aceptar
        acceptButton = (Button) findViewById(R.id.aceptarticket);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setScreenTitle();
    }

    /**
     * Back does the same as the accept button.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    public void setScreenTitle(){
        setTitle(getResources().getString(R.string.e_ticket));
    }
}
