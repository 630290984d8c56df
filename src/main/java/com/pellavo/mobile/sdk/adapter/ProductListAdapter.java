package com.pellavo.mobile.sdk.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavo.mobile.sdk.R;
import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.mobile.sdk.ui.activity.ProductPTActivity;
import com.pellavo.mobile.sdk.wul4ibeacon.BeaconRecord;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of the saved products list: name, price, description and image of each BeaconRecord
 * (timestamp is the product id, label the name, region the price, code the image, tag the
 * description). A tap opens the product; the delete icon hands the row to the screen's removeOffer.
 */
public class ProductListAdapter extends BaseAdapter {

    private Context context;
    private List<BeaconRecord> offers;
    private ListProductPTActivityNEW activity;

    public ProductListAdapter(Context context, List<BeaconRecord> offers, ListProductPTActivityNEW activity) {
        this.context = context;
        this.offers = offers;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    @Override
    public BeaconRecord getItem(int position) {
        return offers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return offers.get(position).getTimestamp();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.product_list_item, parent, false);
        }
        final BeaconRecord offer = offers.get(position);

        TextView name = (TextView) row.findViewById(R.id.name);
        TextView price = (TextView) row.findViewById(R.id.txt_precio);
        TextView description = (TextView) row.findViewById(R.id.description);
        ImageView image = (ImageView) row.findViewById(R.id.img);
        ImageView delete = (ImageView) row.findViewById(R.id.iv_delete);

        name.setText(offer.getLabel());
        price.setText(offer.getRegion() != null ? offer.getRegion() : "");
        description.setText(offer.getTag() != null ? Html.fromHtml(offer.getTag()) : "");
        if (offer.getCode() != null && offer.getCode().length() > 0) {
            Picasso.with(context).load(offer.getCode()).into(image);
        } else {
            image.setImageDrawable(null);
        }

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.removeOffer(v);
            }
        });
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProductPTActivity.class);
                intent.putExtra("com.pellavo.mobile.sdk.ui.activity.productid", Long.valueOf(offer.getTimestamp()));
                intent.putExtra("com.pellavo.mobile.sdk.utils.notif_id", Long.valueOf(offer.getTimestamp()));
                context.startActivity(intent);
            }
        });
        return row;
    }
}
