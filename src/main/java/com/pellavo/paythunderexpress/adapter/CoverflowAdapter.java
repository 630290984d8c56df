/*
 * Feeds Offer items to a coverflow-style widget, showing each offer's image through Glide and its
 * nombre as a label. It starts empty until setOffers supplies a list. Unlike the other list
 * adapters here, getView recycles convertView and keeps the widget lookups in a holder stored as
 * the view's tag.
 */
package com.pellavo.paythunderexpress.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.Offer;

import java.util.ArrayList;

public class CoverflowAdapter extends BaseAdapter {
    /**
     * Starting with an empty list makes getCount return 0 before setOffers is called, rather than
     * throwing.
     */
    private ArrayList<Offer> offers = new  ArrayList<Offer>(0);
    private Context context;

    public CoverflowAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * Only the reference is replaced. notifyDataSetChanged is not called here, so the widget shows
     * the new list the next time it queries the adapter.
     */
    public void setOffers (ArrayList<Offer> offers) {
        this.offers = offers;
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    @Override
    public Object getItem(int i) {
        return offers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // Inflation and findViewById happen only for a new view. A recycled view already carries
        // its holder as a tag, which the following lines rely on.
        if (null == view) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.item_coverflow, null);

            CoverflowViewHolder coverflowViewHolder = new CoverflowViewHolder();
            coverflowViewHolder.label = (TextView) view.findViewById(R.id.label);
            coverflowViewHolder.image = (ImageView) view.findViewById(R.id.image);

            view.setTag(coverflowViewHolder);
        }

        CoverflowViewHolder coverflowViewHolder = (CoverflowViewHolder) view.getTag();

        // Recycled views are always given this position's image and label, so nothing from the
        // earlier offer remains. Glide fitCenter scales the whole image to fit inside the view.
        Glide.with(this.context).load(this.offers.get(i).getImgurl()).fitCenter().crossFade().into(coverflowViewHolder.image) ;

        coverflowViewHolder.label.setText(offers.get(i).getNombre()) ;

        return view;
    }

    static class CoverflowViewHolder {
        public TextView label;
        public ImageView image;
    }


}
