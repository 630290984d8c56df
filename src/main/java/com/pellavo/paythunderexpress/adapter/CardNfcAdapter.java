/*
 * Lists CardNFC cards for NuevaTarjetaLoyalty2Activity, showing each card's nombre, ref and image.
 * Each getView call inflates a new item_card_nfc row and fills whichever fields are non-null. A
 * tap hands the card's ref back to the activity through the CardNfcListener interface. The
 * activity therefore plays three roles: context, inflater source and listener.
 */
package com.pellavo.paythunderexpress.adapter;

import android.app.Activity;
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
import com.pellavo.paythunderexpress.NuevaTarjetaLoyalty2Activity;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.CardNFC;

import java.util.ArrayList;

public class CardNfcAdapter extends BaseAdapter {

    public final String className=CardNfcAdapter.class.getName();
    private LayoutInflater inflater=null;
    /**
     * The context is set by the constructor for this instance of the adapter.
     */
    private Context context;
    private String filesDir;

    /**
     * This is the same object as context, cast to the listener interface in the constructor.
     */
    private com.pellavo.paythunderexpress.interfaces.CardNfcListener listener;

    private ArrayList<CardNFC> cards;
    private CardNfcViewHolder holder;

    /**
     * The cast on the listener line throws ClassCastException unless the activity implements
     * CardNfcListener. getExternalFilesDir(null) returning null, when storage is unavailable,
     * would make the constructor throw.
     */
    public CardNfcAdapter(NuevaTarjetaLoyalty2Activity context, ArrayList<CardNFC> cards) {

        this.cards = cards;
        this.context=context;
        listener=(com.pellavo.paythunderexpress.interfaces.CardNfcListener)this.context;

        this.filesDir =this.context.getExternalFilesDir(null).getAbsolutePath();
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public class CardNfcViewHolder{
        TextView name;
        TextView ref;
        ImageView image;
    }

    public int getCount() {
        return this.cards.size();
    }

    public Object getItem(int position) {
        return cards.get(position);
    }

    /**
     * The position is used as the id, so ids are not tied to a particular card.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * A fresh row is inflated on every call; convertView is not reused. A null entry in the list
     * still yields a row, just left as the layout defines it.
     */
    public  View getView(final int position, View convertView, final ViewGroup parent) {

        ApplicationManager mApplicationManager = (ApplicationManager) context.getApplicationContext();
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        holder = new CardNfcViewHolder();

        convertView = inflater.inflate(R.layout.item_card_nfc,  null);

        holder.name = (TextView) convertView.findViewById(R.id.nombre);
        holder.ref=(TextView)convertView.findViewById(R.id.ref);
        holder.image= (ImageView) convertView.findViewById(R.id.img);

        if(this.cards.get(position)!=null) {

            // The text color is set only together with a non-null name.
            if(this.cards.get(position).getNombre()!=null){
                holder.name.setText(this.cards.get(position).getNombre());
                holder.name.setTextColor(Color.parseColor("#FF8F8F8F"));
            }

            if(this.cards.get(position).getRef()!=null){
                holder.ref.setText(this.cards.get(position).getRef());
            }

            // Glide centre-crops into the ImageView. cardbackground_world serves as the
            // placeholder and error image for a remote image, and is loaded directly when getImg()
            // is null.
            if(this.cards.get(position).getImg()!=null){

                Glide.with(context).load(this.cards.get(position).getImg())
                        .centerCrop()
                        .placeholder(R.drawable.cardbackground_world)
                        .error(R.drawable.cardbackground_world)
                        .crossFade()
                        .into(holder.image);

            }else{

                Glide.with(context).load(R.drawable.cardbackground_world)
                        .centerCrop()
                        .crossFade()
                        .into(holder.image);
            }

        }


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // The card is looked up again at click time. The null guard keeps taps on empty
                // entries from reaching the listener. getRef() itself may still be null.
                if(cards.get(position)!=null) {
                    listener.onClickCardNFC(cards.get(position).getRef());
                }

            }

        });


        return convertView;
    }



}
