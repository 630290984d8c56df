/*
 * Binds a list of taxis to RecyclerView cards showing driver, plate, licence and the distance from
 * a given user position. Distance is computed per bind with Location.distanceTo and shown in
 * metres, whole kilometres, or as a capped label. Taps on a card's container report the adapter
 * position to a listener held in a static field, so every holder of every instance reports to the
 * listener of the most recently constructed adapter.
 */
package com.pellavo.paythunderexpress.adapter;

import android.content.Context;
import android.location.Location;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.interfaces.ValueSelectListener;
import com.pellavo.paythunderexpress.model.TaxiModel;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TaxiAdapter2 extends RecyclerView.Adapter<TaxiAdapter2.TaxiViewHolder>
{
    Context context;
    ArrayList<TaxiModel> taxis = new ArrayList<>();
    private LatLng userLocation;
    /**
     * Static: each constructor call replaces it for all existing holders too.
     */
    static ValueSelectListener taxiListener;

    public TaxiAdapter2(ArrayList<TaxiModel> taxis, Context context,
                          ValueSelectListener listener, LatLng userLocation)
    {
        this.taxis = taxis;
        this.context = context;
        taxiListener=listener;
        this.userLocation=userLocation;
    }

    @Override
    public TaxiViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.taxi_item, parent, false);
        TaxiViewHolder vh = new TaxiViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(TaxiViewHolder holder, int position)
    {
        // The list is read by index on each bind, so it must not change without notifying the
        // adapter.
        TaxiModel currentTaxi = taxis.get(position);
        holder.conductorText.setText(currentTaxi.getConductor());
        holder.plateText.setText(currentTaxi.getMatricula());
        holder.licenseText.setText(currentTaxi.getLicencia());

        // A null userLocation throws here and is caught below, showing the not_available string
        // instead of a distance.
        try
        {
            Location offerLocation = new Location("Offer_Location");
            offerLocation.setLatitude(currentTaxi.getLat());
            offerLocation.setLongitude(currentTaxi.getLng());
            Location loverLocation = new Location("User_Location");
            loverLocation.setLatitude(userLocation.latitude);
            loverLocation.setLongitude(userLocation.longitude);
            float distance= loverLocation.distanceTo(offerLocation);

            // Up to 1000 m inclusive shows metres, e.g. 640.3 formats as "640 m."; over 10000
            // shows the capped label; between them kilometres, e.g. 2600 gives 2.6 and formats as
            // "3 km.".
            if (distance>  1000)
            {
                if (distance > 10000)
                {
                    holder.distanceText.setText("> 10 km.");
                }
                else
                {
                    // The "#" pattern rounds to a whole number using DecimalFormat's default
                    // half-even rounding, so 2500 m gives "2 km.".
                    String amountFormated = new DecimalFormat("#").format(distance / 1000);
                    holder.distanceText.setText(amountFormated + " km.");
                }
            }
            else
            {
                String amountFormated = new DecimalFormat("#").format(distance);
                holder.distanceText.setText(amountFormated + " m.");
            }
        }
        catch (Exception exception)
        {
            holder.distanceText.setText(context.getString(R.string.not_available));
        }

    }

    /**
     * Reports the current size of the shared list, so it follows any change made to that list
     * outside the adapter.
     */
    @Override
    public int getItemCount()
    {
        return taxis.size();
    }

    /**
     * Looks up its views once per inflated row; the listener is set on the container, not the
     * CardView itself.
     */
    public static class TaxiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView conductorText;
        public TextView plateText;
        public TextView licenseText;
        public TextView distanceText;
        public CardView cardView;
        public RelativeLayout container;

        public TaxiViewHolder(View v)
        {
            super(v);
            conductorText =(TextView)  v.findViewById(R.id.conductor);
            plateText=(TextView)  v.findViewById(R.id.matricula);
            licenseText=(TextView)  v.findViewById(R.id.licencia);
            distanceText=(TextView)  v.findViewById(R.id.distancia);
            cardView=(CardView)   v.findViewById(R.id.card_view);
            container=(RelativeLayout)   v.findViewById(R.id.container);
            container.setOnClickListener(this);

        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition may be NO_POSITION if the row is being removed when tapped.
            taxiListener.onValueSelected(getAdapterPosition());
        }
    }
}
