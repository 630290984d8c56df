/*
 * Backs a list of loyalty cards, showing each card's name and a logo loaded through Glide. Taps
 * are not handled here but passed back to the owning activity as the row's position, through
 * onCardSelected.
 */
package com.pellavo.paythunderexpress.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.ListadoTarjetasFidelizacionActivity;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.LoyaltyCards;

import java.util.ArrayList;

public class LoyaltyCardAdapter extends BaseAdapter {
    public final String className = LoyaltyCardAdapter.class.getName();
    private ArrayList<LoyaltyCards> cards;
    private LoyaltyViewHolder holder;
    private LayoutInflater inflater = null;
    /**
     * Typed as the concrete activity because row clicks call its onCardSelected method.
     */
    private ListadoTarjetasFidelizacionActivity activity;

    @Override
    public Object getItem(int position) {
        return getCard(position);
    }

    public LoyaltyCardAdapter(ListadoTarjetasFidelizacionActivity activity, ArrayList<LoyaltyCards> cards) {
        this.cards = cards;
        this.activity = activity;
        inflater = (LayoutInflater)
            this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public class LoyaltyViewHolder {
        TextView name;
        ImageView logo;
    }

    public int getCount() {
        return cards.size();
    }

    public LoyaltyCards getCard(int position) {
        return cards.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ApplicationManager appMan = (ApplicationManager) (activity.getApplicationContext());
        LayoutInflater mInflater = activity.getLayoutInflater();
        // A new row and holder are built on every call, without using convertView.
        holder = new LoyaltyViewHolder();
        View vi = mInflater.inflate(R.layout.listviewtarjetas_loyalty, null);
        holder.name = (TextView) vi.findViewById(R.id.txt_name);
        holder.logo = (ImageView) vi.findViewById(R.id.img_tarjeta);

        if (cards.get(position) != null) {
            if (cards.get(position).getName() != null) {
                holder.name.setText(cards.get(position).getName().toString());
                holder.name.setTextColor(Color.parseColor("#FF8F8F8F"));
            }

            // Without a logo URL the image view keeps the layout's default; with one, the
            // user-card drawable stands in while loading and if loading fails.
            if (cards.get(position).getLogo() != null) {
                Glide.with(activity).load(cards.get(position).getLogo())
                    .placeholder(R.drawable.tarjetauser).error(R.drawable.tarjetauser)
                    .crossFade().into(holder.logo);
            }
        }

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes only the position, so the activity must look the card up in the same list
                // this adapter reads.
                activity.onCardSelected(position);
            }
        });

        return vi;
    }


}
