/*
 * Builds rows for CardItemData from a layout chosen by the caller, showing each card's image
 * through Glide together with its alias and getIdTarjeta value. The drop-down list uses exactly
 * the same row. Both getView and getDropDownView bypass ArrayAdapter's own view creation, so the
 * tvResid given to super is not used by these rows.
 */
package com.pellavo.paythunderexpress.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.CardItemData;

import java.util.ArrayList;

public class CardItemAdapter extends ArrayAdapter<CardItemData> {

    int layoutResId;
    LayoutInflater inflater;
    ArrayList<CardItemData> items;
    Activity activity;

    /**
     * layoutresourceId is inflated for every row. That layout must contain views with the ids
     * icon, txt2 and id_tarjeta.
     */
    public CardItemAdapter(Activity activity, int layoutresourceId, int tvResid, ArrayList<CardItemData> values) {
        super(activity, tvResid, values);
        this.activity=activity;
        this.items = values;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutresourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating against parent with attachToRoot false applies the parent's layout params
        // without adding the view. A new view is made on every call.
        convertView = inflater.inflate(layoutResId, parent, false);

        ImageView image = (ImageView) convertView.findViewById(R.id.icon);
        // The header drawable is shown while the image loads and again if the load fails.
        Glide.with(activity).load(items.get(position).getImg())
                .placeholder(R.drawable.header)
                .error(R.drawable.header)
                .crossFade()
                .into(image);

        TextView alias = (TextView) convertView.findViewById(R.id.txt2);
        alias.setText(items.get(position).getAlias());

        TextView id = (TextView) convertView.findViewById(R.id.id_tarjeta);
        id.setText(items.get(position).getIdTarjeta());


        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Spinners call this for their open list, so the open list and the closed field look the
        // same.
        return getView(position, convertView, parent);
    }
}
