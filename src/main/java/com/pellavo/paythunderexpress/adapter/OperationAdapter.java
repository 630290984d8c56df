/*
 * Lists account operations as cards showing description, date and time, amount with currency
 * symbol, merchant and the getPan value, with the colour and icon set by operation type.
 * createHolder inflates row_operation and hands each OperationViewHolder the adapter's
 * ValueChangeListener. bindOperation fills the views from the MyOperationModel at that position.
 * Tapping a card's container reports the holder's current adapter position to that listener.
 */
package com.pellavo.paythunderexpress.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.interfaces.ValueChangeListener;
import com.pellavo.paythunderexpress.model.responses.MyOperationModel;
import com.pellavo.paythunderexpress.model.responses.OperationModel;
import com.pellavo.paythunderexpress.util.CurrencySymbols;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class OperationAdapter extends RecyclerView.Adapter {
    ValueChangeListener clickListener;
    ArrayList<MyOperationModel> operations = new ArrayList<>();
    Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindOperation((OperationViewHolder) holder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public OperationAdapter(ArrayList<MyOperationModel> data, Context context, ValueChangeListener clickListener){
        this.operations = data;
        this.context = context;
        this.clickListener = clickListener;
    }

    public OperationViewHolder createHolder(ViewGroup parent, int viewType){
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_operation, parent, false);
        OperationViewHolder vh = new OperationViewHolder(itemView);
        vh.clickListener = clickListener;
        return vh;
    }

    public void bindOperation(OperationViewHolder holder, final int position){

        OperationModel model = operations.get(position);
        holder.descriptionView.setText(model.getD());
        // Date and time are joined with a single space; a null part prints as the word null.
        holder.dateView.setText(model.getF() + " " + model.getH());
        // getImp holds the amount in hundredths, so 1234 becomes 12.34 and is shown as 12.34
        // followed by the symbol for getDiv. The pattern always keeps two decimals and at least
        // one integer digit, so 5 shows as 0.05. DecimalFormat follows the default locale, so the
        // separator may be a comma.
        double val = model.getImp() / 100.0;
        DecimalFormat formatter = new DecimalFormat("####0.00");
        String currency = model.getDiv();
        holder.fundsView.setText(formatter.format(val) + CurrencySymbols.currencySymbol(currency));
        holder.merchantView.setText(model.getCom());
        holder.idoView.setText(model.getPan());

        // Only the exact string Devolucion gets the refund colour and icon; any other non-null
        // type is shown as a purchase. With a null type neither branch runs, so the row keeps the
        // background and icon it had when last bound.
        if(model.getTipo()!=null){
            if(model.getTipo().equals("Devolucion")){
                holder.containerLayout.setBackgroundColor(context.getResources().getColor(R.color.operacion_devolucion));
                holder.typeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_refund));
            }
            else{
                holder.containerLayout.setBackgroundColor(context.getResources().getColor(R.color.operacion_compra));
                holder.typeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ok));
            }
        }
    }

    @Override
    public int getItemCount() {
        return operations.size();
    }

    public static class OperationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CardView cardView;
        public TextView descriptionView;
        public TextView dateView;
        public TextView fundsView;
        public TextView merchantView;
        public TextView idoView;
        public RelativeLayout containerLayout;
        public ImageView typeIcon;
        ValueChangeListener clickListener;

        /**
         * The holder registers itself as the container's click listener; createHolder sets
         * clickListener right after construction and before any tap can reach onClick.
         */
        public OperationViewHolder(View v) {
            super(v);
            descriptionView = (TextView) v.findViewById(R.id.description);
            dateView = (TextView)v.findViewById(R.id.date);
            fundsView = (TextView) v.findViewById(R.id.funds_to_transfer);
            cardView = (CardView) v.findViewById(R.id.card_view);
            merchantView = (TextView)v.findViewById(R.id.merchant);
            idoView = (TextView)v.findViewById(R.id.ido);
            containerLayout = (RelativeLayout)v.findViewById(R.id.container);
            containerLayout.setOnClickListener(this);
            typeIcon = (ImageView)v.findViewById(R.id.iv_tipo);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current place in the adapter, which can differ
            // from the position it was bound at if items moved since, and is -1 when the holder is
            // no longer bound.
            clickListener.onValueChanged(getAdapterPosition());
        }
    }
}
