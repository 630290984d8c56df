/*
 * Backs a list of payment cards by reading directly from the list given to the constructor, which
 * the adapter keeps rather than copies. getView builds one row per card with its alias, number,
 * expiry, a star when the card's id matches the application's default card id, and a front image
 * loaded through Glide. Tapping a row puts that card into an Intent and opens the card detail
 * screen.
 */
package com.pellavo.paythunderexpress.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.DetalleTarjetaActivityFINAL;
import com.pellavo.paythunderexpress.ListaTarjetasActivityFINAL;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.GenericCardModel;

import java.util.ArrayList;

public class CardListAdapter extends BaseAdapter {
    public final String className = CardListAdapter.class.getName();
    /**
     * Set to the absolute path of the app's external files directory; nothing in this class reads
     * it back.
     */
    private String storageDir;
    private Context context;
    private ArrayList<GenericCardModel> cards;
    private CardViewHolder holder;
    private final String imageExtension = ".png";
    private LayoutInflater inflater = null;
    private AsyncTask<?, ?, ?> loadTask = null;

    @Override
    public Object getItem(int position) {
        return getCard(position);
    }

    public CardListAdapter(ListaTarjetasActivityFINAL activity, ArrayList<GenericCardModel> cards) {
        this.cards = cards;
        // The context is later cast to Activity in getView, so it must stay an Activity, as the
        // constructor's parameter type ensures.
        this.context = activity;
        this.storageDir = context.getExternalFilesDir(null).getAbsolutePath();
        inflater = (LayoutInflater)
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public class CardViewHolder {
        TextView alias;
        TextView pan;
        TextView expiry;
        ImageView cardImage;
        ImageView defaultIcon;
    }

    public int getCount() {
        return cards.size();
    }

    /**
     * Reads the list by index, so any position outside 0 to getCount() - 1 throws
     * IndexOutOfBoundsException.
     */
    public GenericCardModel getCard(int position) {
        return cards.get(position);
    }

    /**
     * The position doubles as the id, so an id follows the row's place in the list rather than the
     * card itself.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The application object is needed only for the default card id that is compared below.
        ApplicationManager appMan = (ApplicationManager) (context.getApplicationContext());
        LayoutInflater mInflater = ((Activity) context).getLayoutInflater();
        // Every call inflates a fresh row and a new holder, without using convertView, so the
        // holder field always points at the row built last.
        holder = new CardViewHolder();


        View vi = mInflater.inflate(R.layout.listviewtarjetas_new, null);
        holder.alias = (TextView) vi.findViewById(R.id.txt_alias);
        holder.pan = (TextView) vi.findViewById(R.id.txt_pan);
        holder.expiry = (TextView) vi.findViewById(R.id.txt_cad);
        holder.cardImage = (ImageView) vi.findViewById(R.id.img_tarjeta);
        holder.defaultIcon = (ImageView) vi.findViewById(R.id.img_is_default);

        // A null entry still yields a row with the layout's default content, and its click
        // listener is still attached.
        if (cards.get(position) != null) {
            if (cards.get(position).getAlias() != null) {
                holder.alias.setText(cards.get(position).getAlias().toString());
                holder.alias.setTextColor(Color.parseColor("#FF8F8F8F"));
            }
            if (cards.get(position).getPan() != null) {
                holder.pan.setText(cards.get(position).getPan().toString());
                holder.pan.setTextColor(Color.parseColor("#FF8F8F8F"));
            }

            // Expiry is shown only when both month and year are present, as month, a slash, then
            // year.
            if (cards.get(position).getCadM() != null && cards.get(position).getCadA() != null) {
                holder.expiry.setText(cards.get(position).getCadM().toString() + "/" + cards.get(position).getCadA().toString());
                holder.expiry.setTextColor(Color.parseColor("#FF8F8F8F"));
                String expiry_text_title = holder.expiry.getText().toString().trim();
                // If both parts are empty strings the text is just "/", for example "" + "/" + ""
                // , and it is cleared rather than showing a lone slash.
                if (expiry_text_title.equals("/")) {
                    holder.expiry.setText("");
                }
            }

            // The star is set only on a match, so rows for other cards keep whatever the layout
            // gives the icon view.
            if (appMan.getDefaultCardId() != null && cards.get(position).getIdTarjeta() != null) {
                if (cards.get(position).getIdTarjeta().contentEquals(appMan.getDefaultCardId())) {
                    holder.defaultIcon.setImageResource(R.drawable.ic_rating_important);
                }
            }

            // With no front card the image view keeps its layout default; a front card without an
            // image URL gets the fallback background drawable instead.
            if (cards.get(position).getFrontCard() != null) {
                if (cards.get(position).getFrontCard().getImg() != null) {
                    Glide.with(context).load(cards.get(position).getFrontCard().getImg()).centerCrop()
                        .placeholder(R.drawable.cardbackground_world).error(R.drawable.cardbackground_world)
                        .crossFade().into(holder.cardImage);
                } else {
                    Glide.with(context).load(Integer.valueOf(R.drawable.cardbackground_world)).centerCrop().crossFade().into(holder.cardImage);

                }
            }
        }

        // The click reads the list at tap time using the captured position, so it opens whichever
        // card sits at that index when tapped.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, DetalleTarjetaActivityFINAL.class);
                Bundle bundle = new Bundle();
                // putSerializable requires GenericCardModel to be Serializable; the detail screen
                // gets the card under the key "TARJETA".
                bundle.putSerializable("TARJETA", cards.get(position));
                intent.putExtras(bundle);
                context.startActivity(intent);

            }
        });


        return vi;
    }


}
