/*
 * Binds offer models to OfferHolder cards in a RecyclerView, filling in name, merchant, image,
 * colour band, price, availability, distance from the user, rating and favourite state per
 * position. onCreateViewHolder inflates offer_item_new and hands the shared click listener to
 * every holder. onBindViewHolder reads the offer from the list again at every step. A favourite
 * tap posts an OfferImageTag through the application's appHelper, but only while the session
 * manager reports a logged-in user. The adapter also acts as an item touch listener but never
 * intercepts touches.
 */
package com.pellavo.paythunderexpress.adapter;

import android.content.Context;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.holder.OfferImageTag;
import com.pellavo.paythunderexpress.holders.OfferHolder;
import com.pellavo.paythunderexpress.interfaces.OfferClickListener;
import com.pellavo.paythunderexpress.model.Offer;
import com.pellavo.paythunderexpress.util.AppUtils;

import java.text.DecimalFormat;
import java.util.List;

public class OfferAdapter2 extends RecyclerView.Adapter<OfferHolder> implements RecyclerView.OnItemTouchListener {

    // Offers
    private List<Offer> offers;

    // Listener that manages the click event on a offer
    private OfferClickListener listener;

    // Context
    private Context context;

    // Application Manager
    private ApplicationManager app;

    // Location
    private LatLng location;
    /**
     * Passed through unchanged into every OfferImageTag posted on a favourite tap.
     */
    private String source;

    // Constructor
    public OfferAdapter2(Context context, List<Offer> offers, OfferClickListener listener, LatLng location, String source) {
        super();
        this.offers = offers;
        this.context = context;
        this.listener = listener;
        this.location = location;
        this.source = source;
        // The application object must be an ApplicationManager for this cast; the reference later
        // serves the session check and appHelper in the favourite handler.
        this.app = (ApplicationManager) context.getApplicationContext();
    }

    @Override
    public OfferHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with no parent means the root's layout_ attributes are not applied, so the
        // layout manager supplies default layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_item_new, null);
        return new OfferHolder(v,listener);
    }

    @Override
    public void onBindViewHolder(OfferHolder holder, final int position) {

        // The fields down to the distance are bound under this null check; a null offer returns
        // before the expiration, price label, rating and favourite steps below.
        if ( this.offers.get(position) != null ) {

            // Offer id
            holder.offerId = this.offers.get(position).getIdo();

            // Name
            if ( this.offers.get(position).getNombre() != null ) holder.nameText.setText(this.offers.get(position).getNombre().toString());

            // Merchant
            if ( this.offers.get(position).getMname() != null ) holder.merchantText.setText(this.offers.get(position).getMname().toString());

            // Url
            if ( this.offers.get(position).getUrl() != null ) holder.url = this.offers.get(position).getUrl().toString();

            // Url Image
            if ( this.offers.get(position).getImgurl() != null ) holder.imageUrl = this.offers.get(position).getImgurl().toString();

            // Image and colors

            holder.imageView.setVisibility(View.VISIBLE);
            // Visibility is reset on every bind because holders are recycled: the image view is
            // always shown and the loading indicator always hidden.
            holder.imageLoading.setVisibility(View.GONE);

            // The null test reads imgurl while Glide loads imgMinUrl, so only a missing imgurl
            // switches to the app icon.
            if ( this.offers.get(position).getImgurl()==null) {
                holder.imageView.setImageResource(R.drawable.pt_icon);
            }
            else {

                // Three attempts of decreasing detail: sized to the offer's width and height, then
                // unsized, then plain white, each tried only if the one before throws.
                try {

                    Glide.with(context)
                            .load(this.offers.get(position).getImgMinUrl())
                            .centerCrop().placeholder(R.color.white)
                            .override(this.offers.get(position).getImgWidth(),this.offers.get(position).getImgHeight())
                            .crossFade().into(holder.imageView);

                }
                catch (Throwable tr) {

                    try {

                        Glide.with(context)
                                .load(this.offers.get(position).getImgMinUrl())
                                .centerCrop().placeholder(R.color.white)
                                .crossFade().into(holder.imageView);
                    }
                    catch (Throwable t) {

                        Glide.with(context)
                                .load(R.color.white)
                                .crossFade().into(holder.imageView);

                    }

                }
            }

            // type picks the header and overlay colour pair; 1 and 2 share the purple pair, and
            // any value outside 0 to 4 falls to orange.
            switch ( this.offers.get(position).getType() ) {

                case 0:
                    holder.headerView.setBackgroundColor(context.getResources().getColor(R.color.primary));
                    holder.overlayView.setBackgroundColor(context.getResources().getColor(R.color.primary_alpha));
                    break;
                case 1:
                    holder.headerView.setBackgroundColor(context.getResources().getColor(R.color.morado));
                    holder.overlayView.setBackgroundColor(context.getResources().getColor(R.color.morado_alpha));
                    break;
                case 2:
                    holder.headerView.setBackgroundColor(context.getResources().getColor(R.color.morado));
                    holder.overlayView.setBackgroundColor(context.getResources().getColor(R.color.morado_alpha));
                    break;
                case 3:
                    holder.headerView.setBackgroundColor(context.getResources().getColor(R.color.accent));
                    holder.overlayView.setBackgroundColor(context.getResources().getColor(R.color.accent_alpha));
                    break;
                case 4:
                    holder.headerView.setBackgroundColor(context.getResources().getColor(R.color.negro));
                    holder.overlayView.setBackgroundColor(context.getResources().getColor(R.color.negro_alpha));
                    break;
                default:
                    holder.headerView.setBackgroundColor(context.getResources().getColor(R.color.naranja));
                    holder.overlayView.setBackgroundColor(context.getResources().getColor(R.color.naranja_alpha));
                    break;
            }

            // Price

            if ( this.offers.get(position).getPrice() == null ) {
                // INVISIBLE rather than GONE keeps the layout's space, so neighbouring views do
                // not shift when an offer has no price.
                holder.priceLayout.setVisibility(View.INVISIBLE);
            }
            else {
                holder.priceText.setText(this.offers.get(position).getPrice());
                holder.priceLayout.setVisibility(View.VISIBLE);
            }

            // Availables

            if ( this.offers.get(position).getNum_availables() == null ) {
                holder.availablesLayout.setVisibility(View.INVISIBLE);
            }
            else {
                holder.availablesText.setText(this.offers.get(position).getNum_availables());
                holder.availablesLayout.setVisibility(View.VISIBLE);
            }

            // Label

            if ( this.offers.get(position).getLabel() != null ) {
                holder.labelText.setText(this.offers.get(position).getLabel().toString());
            }
            else {
                holder.labelText.setText("");
            }

            // The tag layout and text are hidden on every bind, whatever the offer holds.
            holder.tagLayout.setVisibility(View.INVISIBLE);

            holder.tagText.setVisibility(View.INVISIBLE);

            // Distance

            try {

                Location locationOffer = new Location("Offer_Location");
                locationOffer.setLatitude(this.offers.get(position).getLat());
                locationOffer.setLongitude(this.offers.get(position).getLng());
                Location locationUser = new Location("User_Location");
                // A null user location throws here and lands in the catch below, which hides the
                // distance text.
                locationUser.setLatitude(location.latitude);
                locationUser.setLongitude(location.longitude);
                // distanceTo returns metres between the two points.
                float distance = locationUser.distanceTo(locationOffer);
                String distanceText;

                // Bands: up to 1000 m shows whole metres, above 1000 whole kilometres, above 10000
                // a fixed over-10-km text. With pattern "#", 3600 m gives 3.6 km formatted as
                // "Dist. 4 km.", and 850.4 m gives "Dist. 850 m."; exactly 1000 stays in metres.
                if ( distance > 1000 ) {

                    if ( distance > 10000 ) {
                        distanceText = "Dist. > 10 km.";
                        holder.distanceText.setText(distanceText);
                        holder.distanceText.setVisibility(View.VISIBLE);
                    }
                    else {
                        distanceText = new DecimalFormat("#").format(distance/1000);
                        distanceText = "Dist. " + distanceText + " km.";
                        holder.distanceText.setText(distanceText);
                        holder.distanceText.setVisibility(View.VISIBLE);
                    }

                }
                else {
                    distanceText = new DecimalFormat("#").format(distance);
                    distanceText = "Dist. " + distanceText + " m.";
                    holder.distanceText.setText(distanceText);
                    holder.distanceText.setVisibility(View.VISIBLE);
                }


            }
            catch ( Exception e ) {

                // Hiding the text on failure stops a recycled holder from showing the distance of
                // an offer bound earlier.
                holder.distanceText.setVisibility(View.INVISIBLE);
            }

        }

        if ( this.offers.get(position) == null ) return;

        // Expiration

        if ( this.offers.get(position).getT_expiration()==null && this.offers.get(position).getNum_availables()==null ) {
            holder.expirationLabel.setVisibility(View.GONE);
        }
        else {

            holder.expirationLabel.setVisibility(View.VISIBLE);

        }

        // Label Price

        if ( this.offers.get(position).getPrice() == null ) {
            // Unlike priceLayout above, the price label is collapsed with GONE when there is no
            // price.
            holder.priceLabel.setVisibility(View.GONE);
        }
        else {
            holder.priceLabel.setVisibility(View.VISIBLE);
        }

        // Rating
        if ( this.offers.get(position).getValoracion() == -1.0 ) {
            holder.ratingText.setVisibility(View.INVISIBLE);
            holder.ratingIcon.setVisibility(View.INVISIBLE);
        }
        else {
            String valoracionS = String.valueOf(this.offers.get(position).getValoracion());
            holder.ratingText.setText(valoracionS);
            holder.ratingText.setVisibility(View.VISIBLE);
            holder.ratingIcon.setVisibility(View.VISIBLE);
        }

        // Favorite
        if ( this.offers.get(position).getFav() == 1 ) {
            holder.favButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart_on));
        }
        else {
            holder.favButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart_off));
        }

        // Each bind replaces the holder's previous listener, so the captured position belongs to
        // the current item; offers.get(position) is read at tap time, not at bind time.
        holder.favButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {

                // A tap while logged out does nothing, and this handler never swaps the heart icon
                // itself; the tag carries the offer, the tapped ImageView and source to appHelper.
                if ( app.getSessionManager().isLoggedIn() ) {

                    AppUtils.logMessage("####### ADAPTER", " FAV OFERTA " + offers.get(position).getNombre());
                    app.appHelper.post(new OfferImageTag(offers.get(position), (ImageView) v, source));

                }

            }
        });


    }

    @Override
    public int getItemCount() {
        // The offers list must be non-null, because its size is read directly.
        return offers.size();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        View view = rv.findChildViewUnder(e.getX(), e.getY());

        // Returning false never intercepts, so every touch reaches the item views.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

}
