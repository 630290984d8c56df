/*
 * Shows nearby taxis as list rows, each with the driver's round profile picture, name, vehicle
 * text with a service-type icon, distance, rating bar and pet and accessibility markers. getView
 * inflates a new taxi_item row per call and binds the TaxiModel at that position. Tapping a row
 * reports its position to the ValueSelectListener given to the constructor. That listener lives in
 * a static field, so all TaxiAdapter instances share it, and taps from any of them go to the
 * listener of the most recently constructed adapter.
 */
package com.pellavo.paythunderexpress.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.TransportesActivity;
import com.pellavo.paythunderexpress.design.CircleTransform;
import com.pellavo.paythunderexpress.interfaces.ValueSelectListener;
import com.pellavo.paythunderexpress.model.TaxiModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TaxiAdapter extends BaseAdapter {

    public final String tag = ActionListAdapter.class.getName();

    private LayoutInflater inflater = null;
    private ArrayList<TaxiModel> taxis;
    private TaxiHolder holder;
    private Context context;
    private String cacheDir;
    private final String imageExtension = ".png";

    static ValueSelectListener selectionListener;


    public TaxiAdapter(TransportesActivity activity, ArrayList<TaxiModel> taxis, ValueSelectListener selectionListener) {

        this.taxis = taxis;
        this.context = activity;
        this.selectionListener = selectionListener;

        cacheDir = this.context.getExternalFilesDir(null).getAbsolutePath();

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null taxi list makes this throw, and the same holds for every position lookup.
        return taxis.size();
    }

    public TaxiModel getTaxi(int position) {
        return taxis.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getTaxi(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ApplicationManager app = (ApplicationManager) context.getApplicationContext();

        // A new holder is built on every call and kept only in the shared field.
        holder = new TaxiHolder();


        // The context must be an Activity for this cast to succeed.
        LayoutInflater mLayoutInflater = ((Activity) context).getLayoutInflater();

        // A fresh row is inflated per call, so the pet and accessible icons start from the
        // layout's state and below are only ever switched to visible.
        View vi = mLayoutInflater.inflate(R.layout.taxi_item, null);

        holder.name = (TextView) vi.findViewById(R.id.nombre);
        holder.image = (ImageView) vi.findViewById(R.id.img);
        holder.vehicle = (TextView) vi.findViewById(R.id.vehiculo);
        holder.distance = (TextView) vi.findViewById(R.id.distancia);
        holder.ratingBar = (RatingBar) vi.findViewById(R.id.ratingBar);
        holder.babyIcon = (ImageView) vi.findViewById(R.id.img_bebe);
        holder.petIcon = (ImageView) vi.findViewById(R.id.img_mascotas);
        holder.accessibleIcon = (ImageView) vi.findViewById(R.id.img_adaptado);

        if ( this.taxis.get(position) != null ) {

            // Picasso loads the profile image asynchronously, and CircleTransform crops it round
            // before it is set on the ImageView.
            Picasso.with(context).load(taxis.get(position).getImgPerfil()).transform(new CircleTransform()).into(holder.image);

            holder.name.setText(this.taxis.get(position).getConductor());

            // Service types 0, 1 and 2 pick the left icon on the vehicle text; any other value
            // leaves the text as the layout defines it.
            switch (this.taxis.get(position).getTipoServicioTaxi()) {

                case 0:
                    holder.vehicle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_normal, 0, 0, 0);
                    break;
                case 1:
                    holder.vehicle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_exe, 0, 0, 0);
                    break;
                case 2:
                    holder.vehicle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_eco, 0, 0, 0);
                    break;
                default:
                    break;

            }


            // Any non-zero flag counts as allowed.
            if (this.taxis.get(position).getAdmitePerros() != 0)
                holder.petIcon.setVisibility(View.VISIBLE);

            if (this.taxis.get(position).getAdaptadoMinusvalidos() != 0)
                holder.accessibleIcon.setVisibility(View.VISIBLE);

            // Two lines of text: brand - model, then plate - licence.
            holder.vehicle.setText(this.taxis.get(position).getMarca() + " - " + this.taxis.get(position).getModelo() + "\n" +
                    this.taxis.get(position).getMatricula() + " - " + this.taxis.get(position).getLicencia());

            // distancia is taken as kilometres and truncated to whole metres: 0.4567 gives "456
            // m", and 2.3456 gives 2345, shown as "2.345 km".
            int distanceInt = (int) (this.taxis.get(position).getDistancia() * 1000.0);

            if (distanceInt >= 1000) {

                float distanceKM = (float) distanceInt / 1000;

                holder.distance.setText(distanceKM + " km");
            } else {
                holder.distance.setText(distanceInt + " m");
            }

            String rating = this.taxis.get(position).getRating();
            // A rating with a decimal comma such as "4,5" becomes "4.5", because Float.valueOf
            // only accepts a dot.
            if (rating.contains(",")) {
                rating = rating.replace(",", ".");
            }
            holder.ratingBar.setRating(Float.valueOf(rating));

        }

        vi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // position is the final parameter captured for this row, so each row reports its
                // own index.
                selectionListener.onValueSelected(position);

            }

        });

        return vi;

    }

    /**
     * A plain container for one row's views; getView fills a new one on every call.
     */
    public class TaxiHolder {

        TextView name, vehicle, distance;
        RatingBar ratingBar;
        ImageView image, babyIcon, petIcon,accessibleIcon;

    }

}
