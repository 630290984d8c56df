/*
 * Backs a list of merchants, showing each one's name, phone, description, address and logo. Each
 * row also shows the straight-line distance from the user location given at construction. Row taps
 * are passed to the MerchantClickListener given to the constructor, along with the clicked view.
 */
package com.pellavo.paythunderexpress.adapter;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.VerComerciosActivityNEW;
import com.pellavo.paythunderexpress.interfaces.MerchantClickListener;
import com.pellavo.paythunderexpress.model.responses.MerchantModel;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MerchantListAdapter extends BaseAdapter {
    public final String className = MerchantListAdapter.class.getName();
    private Context context;
    private ArrayList<MerchantModel> merchants;
    private MerchantViewHolder holder;
    private LayoutInflater inflater = null;
    /**
     * Fixed at construction; distances do not change until a new adapter is built with a newer
     * location.
     */
    private Location userLocation;
    private AsyncTask<?, ?, ?> loadTask = null;
    private MerchantClickListener merchantListener;

    @Override
    public Object getItem(int position) {
        return getMerchant(position);
    }

    public MerchantListAdapter(VerComerciosActivityNEW activity, ArrayList<MerchantModel> merchants, Location location, MerchantClickListener merchantListener) {
        this.merchants = merchants;
        this.context = activity;
        this.merchantListener = merchantListener;
        this.userLocation = location;
        inflater = (LayoutInflater)
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public class MerchantViewHolder {
        TextView title;
        TextView phone;
        TextView description;
        TextView address;
        TextView distance;
        ImageView logo;
        /**
         * Filled from the model in getView, but the holder is not attached to the row view.
         */
        long merchantId;
        LinearLayout phoneLayout;
        LinearLayout addressLayout;
        LinearLayout distanceLayout;
    }

    public int getCount() {
        return merchants.size();
    }

    public MerchantModel getMerchant(int position) {
        return merchants.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ApplicationManager appMan = (ApplicationManager) (context.getApplicationContext());
        LayoutInflater mInflater = ((Activity) context).getLayoutInflater();
        // A new row and holder are built on every call; convertView is not reused.
        holder = new MerchantViewHolder();


        View vi = mInflater.inflate(R.layout.merchant_item, null);
        holder.title = (TextView) vi.findViewById(R.id.title);
        holder.logo = (ImageView) vi.findViewById(R.id.image);
        holder.phone = (TextView) vi.findViewById(R.id.txt_telefono);
        holder.description = (TextView) vi.findViewById(R.id.txt_descripcion);
        holder.address = (TextView) vi.findViewById(R.id.txt_direccion);
        holder.distance = (TextView) vi.findViewById(R.id.txt_distance);
        holder.phoneLayout = (LinearLayout) vi.findViewById(R.id.phone_layout);
        holder.addressLayout = (LinearLayout) vi.findViewById(R.id.address_layout);
        holder.distanceLayout = (LinearLayout) vi.findViewById(R.id.distance_layout);

        if (merchants.get(position) != null) {
            holder.merchantId = merchants.get(position).getId();

            if (merchants.get(position).getN() != null) {
                holder.title.setText(merchants.get(position).getN().toString());
            }

            if (merchants.get(position).getT() != null) {
                holder.phone.setText(merchants.get(position).getT().toString());
                // A phone that is only whitespace hides the whole phone row rather than leaving an
                // empty line.
                if (holder.phone.getText().toString().trim().equals("")) {
                    holder.phoneLayout.setVisibility(View.GONE);
                }
            }

            if (merchants.get(position).getAd() != null) {
                holder.description.setText(merchants.get(position).getAd().toString());
            }

            if (merchants.get(position).getD() != null) {
                holder.address.setText(merchants.get(position).getD().toString());
            }


            // The provider string is only a label; the location holds just the merchant's latitude
            // and longitude.
            Location sourceMerchantLocation = new Location("Merchant location");
            sourceMerchantLocation.setLatitude(merchants.get(position).getLt());
            sourceMerchantLocation.setLongitude(merchants.get(position).getLg());

            // distanceTo gives metres along the earth's surface between the two coordinates.
            float distanceInMeters = userLocation.distanceTo(sourceMerchantLocation);

            // The "#" pattern drops the decimals using DecimalFormat's default half-even rounding,
            // for example 1234.6 gives "1235" and 2.5 gives "2".
            DecimalFormat dfFormat = new DecimalFormat("#");
            String distance = dfFormat.format(distanceInMeters);

            holder.distance.setText(distance + " " + context.getString(R.string.distance_to_current_location));

            // Merchants without a logo get the app icon; otherwise Glide loads the logo URL,
            // fitted inside the view.
            if (merchants.get(position).getLogo() == null) {
                holder.logo.setImageResource(R.drawable.pt_icon);
            } else {
                Glide.with(context).load(merchants.get(position).getLogo()).fitCenter().crossFade().into(holder.logo);
            }
        }

    vi.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener gets only the clicked view, not the position or merchant.
            merchantListener.showMerchant(v);
        }
    });

    return vi;
    }
    }
