/*
 * Supplies Offer objects to an AdapterView, building each row from the offer_item layout with the
 * offer's name and an image loaded by Glide or a fixed icon. getView inflates a new row on every
 * call rather than reusing the view passed in. It keeps that row's views and offer data in a fresh
 * OfferHolder stored in the holder field. Tapping any row calls the listener's showOffer with
 * index -1, so the row's position is not passed on.
 */
package com.pellavo.paythunderexpress.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.ComercioActivity;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.interfaces.OfferClickListener;
import com.pellavo.paythunderexpress.model.Offer;

import java.util.ArrayList;

public class OfferAdapter extends BaseAdapter{

	public final String TAG = OfferAdapter.class.getName();
	private ArrayList<Offer> offers;
	private LayoutInflater inflater = null;
	private Context context;
	private OfferHolder holder;
	private OfferClickListener clickListener;
	private String cacheDir;
	private final String imageExtension = ".png";
	private AsyncTask<?,?,?> task = null;
	
	// Constructor
	public OfferAdapter(ComercioActivity context, ArrayList<Offer> offers, OfferClickListener listener) {

		super();
		this.offers = offers;
		this.context = context;
		this.clickListener = listener;
		// getExternalFilesDir(null) gives the app-specific external files directory.
		this.cacheDir = this.context.getExternalFilesDir(null).getAbsolutePath();
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return offers.size();
	}

	@Override
	public Object getItem(int position) {
		return getOffer(position);
	}

	public Offer getOffer(int position) {
		return offers.get(position);

	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself, so ids move with the offers when the list changes.
		return position;

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ApplicationManager global = (ApplicationManager) context.getApplicationContext();
		// The constructor only accepts a ComercioActivity, which is why this cast of the context
		// to Activity holds.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();

		holder = new OfferHolder();

		View rowView = inflater.inflate(R.layout.offer_item, null);

		holder.titleView = (TextView) rowView.findViewById(R.id.txt_titulo);
		holder.imageView = (ImageView) rowView.findViewById(R.id.image);

		// A null entry still produces a row, just with the layout's default title and image and no
		// offer data in the holder.
		if(offers.get(position) != null ){

			holder.offerId = offers.get(position).getIdo();

			if(offers.get(position).getNombre() != null)
				holder.titleView.setText(offers.get(position).getNombre().toString());

			if(offers.get(position).getUrl() != null)
				holder.url = offers.get(position).getUrl().toString();

			if(offers.get(position).getImgurl() != null)
				holder.imageUrl = offers.get(position).getImgurl().toString();

			// With no image URL, the pt_icon resource is shown; otherwise Glide fetches the image,
			// centre-crops it and cross-fades it into the row.
			if(offers.get(position).getImgurl() == null){
				holder.imageView.setImageResource(R.drawable.pt_icon);		
			}else{
	      Glide.with(context)
	           .load(offers.get(position).getImgurl())
	           .centerCrop()
	           .crossFade()
	           .into(holder.imageView);
			}
		}
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.showOffer(v, -1);
			}
		});

		return  rowView;
	}

	public  class OfferHolder {

		long offerId;
		ImageView imageView;
		TextView titleView;
		String imageUrl;
		String url;
	}

}
