/*
 * Renders card operations as list rows, each showing merchant, description, amount, currency,
 * date, time and a status text with an icon. getView inflates a fresh operacion_item row on every
 * call, ignoring convertView, and fills a field only when the model supplies it. Amounts arrive as
 * integer hundredths and are divided by 100 for display. The numeric status code picks both the
 * localized status text and the icon. The constructor needs a context with external file storage,
 * and getView casts that context to Activity to get its inflater.
 */
package com.pellavo.paythunderexpress.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.DetalleTarjetaActivityFINAL;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.responses.OperationModel;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class OperationAdapter2 extends BaseAdapter {

    public final String tag = OperationAdapter2.class.getName();

    private LayoutInflater inflater = null;
    private ArrayList<OperationModel> operations;
    private OperationHolder holder;
    private Context context;
    private String cacheDir;
    private final String imageExtension = ".png";


    public OperationAdapter2(DetalleTarjetaActivityFINAL activity, ArrayList<OperationModel> operations) {

        this.operations = operations;
        this.context = activity;

        cacheDir = this.context.getExternalFilesDir(null).getAbsolutePath();

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null operations list makes this throw, and the same holds for every position lookup.
        return operations.size();
    }

    public OperationModel getOperation(int operationPosition) {
        // Positions outside the list throw IndexOutOfBoundsException.
        return operations.get(operationPosition);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so ids shift when the list changes.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getOperation(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ApplicationManager app = (ApplicationManager) context.getApplicationContext();

        // A new holder is built on every call and stored in the shared field, so that field only
        // ever refers to the most recent row.
        holder = new OperationHolder();


        // The context must be an Activity for this cast to succeed.
        LayoutInflater mLayoutInflater = ((Activity) context).getLayoutInflater();

        // A new view is inflated on every call, so each row starts from the layout's defaults, and
        // fields the model leaves null keep the layout's own text.
        View vi = mLayoutInflater.inflate(R.layout.operacion_item, null);

        holder.merchant = (TextView) vi.findViewById(R.id.txt_comercio);
        holder.description = (TextView) vi.findViewById(R.id.txt_descripcion);
        holder.amount = (TextView) vi.findViewById(R.id.txt_importe);
        holder.currency = (TextView) vi.findViewById(R.id.txt_divisa);
        holder.date = (TextView) vi.findViewById(R.id.txt_fecha);
        holder.status = (TextView) vi.findViewById(R.id.txt_estado);
        holder.time = (TextView) vi.findViewById(R.id.txt_hora);
        holder.icon = (ImageView) vi.findViewById(R.id.iv_operacion);

        // A null entry still yields a row, just with nothing filled in.
        if ( this.operations.get(position) != null ) {

            // Merchant

            if ( this.operations.get(position).getCom() != null ) {

                holder.merchant.setText(this.operations.get(position).getCom().toString());
                holder.merchant.setTextColor(Color.parseColor("#FF8F8F8F"));

            }

            // Card

            if ( this.operations.get(position).getD() != null ) {

                holder.description.setText(this.operations.get(position).getD().toString());
                holder.description.setTextColor(Color.parseColor("#FF8F8F8F"));

            }

            // Imp

            if (this.operations.get(position).getImp() != -1) {
                // imp is in hundredths, with -1 meaning absent: 1250 becomes 12.5 and formats as
                // "12.50", and the pattern keeps at least one integer digit, so 5 becomes "0.05".
                double importe = ((double) this.operations.get(position).getImp()) / 100;
                DecimalFormat df = new DecimalFormat("####0.00");
                String importeString = df.format(importe);

                holder.amount.setText(importeString);
                holder.amount.setTextColor(Color.parseColor("#FF8F8F8F"));
            }

            // Div

            if ( this.operations.get(position).getDiv() != null ) {

                holder.currency.setText(this.operations.get(position).getDiv().toString());
                holder.currency.setTextColor(Color.parseColor("#FF8F8F8F"));

            }

            // Date

            if ( this.operations.get(position).getF() != null ) {

                holder.date.setText(this.operations.get(position).getF().toString());
                holder.date.setTextColor(Color.parseColor("#FF8F8F8F"));

            }

            // Time

            if ( this.operations.get(position).getH() != null ) {

                holder.time.setText(this.operations.get(position).getH().toString());
                holder.time.setTextColor(Color.parseColor("#FF8F8F8F"));

            }

            // State

            if ( this.operations.get(position).getSt() != -1 ) {

                // Codes 1 to 8 each set a status string. Code 3 gets the check icon, 4 and 8 set
                // no icon, and the rest get the cancel icon. Code 7 uses red text, 8 green and the
                // others grey. Any other code leaves the status as laid out.
                switch (this.operations.get(position).getSt()) {

                    case 1:
                        holder.status.setText(this.context.getString(R.string.esperando_aut_cliente));
                        holder.status.setTextColor(Color.parseColor("#FF8F8F8F"));
                        holder.icon.setImageResource(R.drawable.ic_cancel);
                        break;

                    case 2:
                        holder.status.setText(this.context.getString(R.string.reject_by_user));
                        holder.status.setTextColor(Color.parseColor("#FF8F8F8F"));
                        holder.icon.setImageResource(R.drawable.ic_cancel);
                        break;

                    case 3:
                        holder.status.setText(this.context.getString(R.string.payment_successfull));
                        holder.status.setTextColor(Color.parseColor("#FF8F8F8F"));
                        holder.icon.setImageResource(R.drawable.ic_check);
                        break;

                    case 4:
                        holder.status.setText(this.context.getString(R.string.customer_no_cards));
                        holder.status.setTextColor(Color.parseColor("#FF8F8F8F"));
                        break;

                    case 5:
                        holder.status.setText(this.context.getString(R.string.cancelada_comercio));
                        holder.status.setTextColor(Color.parseColor("#FF8F8F8F"));
                        holder.icon.setImageResource(R.drawable.ic_cancel);
                        break;

                    case 6:
                        holder.status.setText(this.context.getString(R.string.deny_by_bank));
                        holder.status.setTextColor(Color.parseColor("#FF8F8F8F"));
                        holder.icon.setImageResource(R.drawable.ic_cancel);
                        break;

                    case 7:
                        holder.status.setText(this.context.getString(R.string.esperando_aut_banco));
                        holder.status.setTextColor(context.getResources().getColor(R.color.rojo));
                        holder.icon.setImageResource(R.drawable.ic_cancel);
                        break;

                    case 8:
                        holder.status.setText(this.context.getString(R.string.st_devuelta));
                        holder.status.setTextColor(context.getResources().getColor(R.color.verde));
                        break;

                    default:
                        break;

                }

            }


        }

        // Setting any click listener also makes the row view clickable, so the row takes taps even
        // though the handler does nothing.
        vi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


            }

        });

        return vi;
    }

    /**
     * A plain container for one row's views; getView fills a new one on every call instead of
     * keeping it on the view with setTag.
     */
    public class OperationHolder {

        TextView merchant, description, amount, currency, date, status, time;
        ImageView icon;

    }
}
