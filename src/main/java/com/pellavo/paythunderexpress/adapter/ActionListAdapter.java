/*
 * Supplies the rows for a list of Action items shown by DetalleTarjetaActivityFINAL. Each getView
 * call inflates a fresh action_item row, fills it from the Action at that position, and attaches a
 * click handler that opens WebViewActivity. The adapter keeps a reference to the ArrayList given
 * to the constructor, so its count and rows follow that list whenever the list widget asks for
 * them again.
 */
package com.pellavo.paythunderexpress.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.DetalleTarjetaActivityFINAL;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.WebViewActivity;
import com.pellavo.paythunderexpress.model.Action;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class ActionListAdapter extends BaseAdapter{

    public final String className=ActionListAdapter.class.getName();

    private final String imageExtension=".png";
    private LayoutInflater inflater=null;
    private Context context;
    private String filesDir;


    private ArrayList<Action> actions;
    private ActionViewHolder holder;

    /**
     * Delegates to getAction, so positions outside 0..getCount()-1 throw
     * IndexOutOfBoundsException, as ArrayList.get does.
     */
    @Override
    public Object getItem(int location) {
        return (Object) getAction(location);
    }


    public class ActionViewHolder{
        TextView text;
        TextView url;
        ImageView image;
    }


    /**
     * The context must also be an Activity, because getView casts it to one.
     * getExternalFilesDir(null) returns null when external storage is unavailable, and the chained
     * getAbsolutePath would then throw here.
     */
    public  ActionListAdapter(DetalleTarjetaActivityFINAL context,ArrayList<Action> actions) {
        this.actions = actions;
        this.context = context;
        this.filesDir =this.context.getExternalFilesDir(null).getAbsolutePath();
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public int getCount() {
        return this.actions.size();
    }

    public Action getAction(int position) {
        return this.actions.get(position);
    }

    /**
     * The position doubles as the row id, so an id names a slot in the list, not a particular
     * Action.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each call inflates a new row and builds a new holder instead of reusing convertView. The
     * row's widgets are therefore always filled from scratch.
     */
    public  View getView(final int position, View convertView, final ViewGroup parent) {

        ApplicationManager mApplicationManager = (ApplicationManager) context.getApplicationContext();

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        holder = new ActionViewHolder();
        convertView = inflater.inflate(R.layout.action_item,  null);

        holder.text = (TextView) convertView.findViewById(R.id.texto);

        holder.image= (ImageView) convertView.findViewById(R.id.img);
        holder.url =(TextView) convertView.findViewById(R.id.url);


        if(this.actions.get(position)!=null) {

            // Picasso loads the image asynchronously and scales it to 90x90 pixels. When getImg()
            // is null the ImageView keeps what the layout defines.
            if(this.actions.get(position).getImg()!=null){


                   Picasso.with(context)
                        .load(this.actions.get(position).getImg())
                        .resize(90,90)
                        .into(holder.image);


            }

            if(this.actions.get(position).getTexto()!=null || this.actions.get(position).getTexto_en()!=null){

                // With an "en" device language, getTexto_en is preferred and getTexto is the
                // fallback. For any other language only getTexto is used, even when it is null and
                // getTexto_en is set. Example: texto "Hola", texto_en null, language en: the row
                // shows "Hola".
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
                    if(this.actions.get(position).getTexto_en()!=null){
                        holder.text.setText(this.actions.get(position).getTexto_en());
                    }else {
                        holder.text.setText(this.actions.get(position).getTexto());
                    }
                } else {
                    holder.text.setText(this.actions.get(position).getTexto());
                }


            }

            if(this.actions.get(position).getUrl()!=null){
                holder.url.setText(this.actions.get(position).getUrl());
            }

        }


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // The Action is read at click time through the captured position. The "name" extra
                // is always getTexto, whatever the locale chose for display.
                Intent intent=new Intent(context,WebViewActivity.class);

                Bundle args= new Bundle();
                args.putString("url",actions.get(position).getUrl());
                args.putString("name",actions.get(position).getTexto());
                intent.putExtras(args);

                context.startActivity(intent);

            }

        });


        return convertView;
    }






}
