/*
 * Builds coupon rows for ListaCupones from Coupon items. Each row shows the title, description,
 * remaining time or an expired notice, and an image. Call and go-to buttons appear only when the
 * coupon has a phone or an address, and the call button dials directly. Tapping the whole row
 * reports its position to the IndexChangeListener passed in, so the host decides what selection
 * means. Each getView call inflates a new cupon_item_new row and a new holder.
 */
package com.pellavo.paythunderexpress.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.ListaCupones;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.interfaces.IndexChangeListener;
import com.pellavo.paythunderexpress.model.Coupon;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

public class CouponAdapter extends BaseAdapter{

    private IndexChangeListener listener;

    public final String className=CouponAdapter.class.getName();

    private final String imageExtension=".png";
    private LayoutInflater inflater=null;
    private Context context;
    private String filesDir;

    private ArrayList<Coupon> coupons;
    private CouponViewHolder holder;

    private AsyncTask<?, ?, ?> asyncTask = null;

    /**
     * Delegates to getCoupon, so out-of-range positions throw as ArrayList.get does.
     */
    @Override
    public Object getItem(int location) {
        return (Object) getCoupon(location);
    }


    public class CouponViewHolder{
        TextView title;
        TextView description;
        TextView expiry;
        ImageView image;

        long couponId;

        String phone;
        String address;

        ImageView callButton;
        ImageView goButton;
    }


    /**
     * context must be an Activity, because getView casts it. getExternalFilesDir(null) returns
     * null without external storage, which would make this constructor throw.
     */
    public  CouponAdapter(ListaCupones context,ArrayList<Coupon> coupons,final IndexChangeListener listener) {
        this.coupons = coupons;
        this.context = context;

        this.listener=listener;

        this.filesDir =this.context.getExternalFilesDir(null).getAbsolutePath();
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public int getCount() {
        return this.coupons.size();
    }

    public Coupon getCoupon(int position) {
        return this.coupons.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Every field is written into a newly inflated row, so no values carry over from an earlier
     * coupon.
     */
    public  View getView(final int position, View convertView, final ViewGroup parent) {

        ApplicationManager mApplicationManager = (ApplicationManager) context.getApplicationContext();


        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        holder = new CouponViewHolder();

        convertView = inflater.inflate(R.layout.cupon_item_new,  null);

        holder.title = (TextView) convertView.findViewById(R.id.txt_titulo);
        holder.description=(TextView)convertView.findViewById(R.id.txt_descripcion);
        holder.expiry=(TextView)convertView.findViewById(R.id.txt_cad);
        holder.image= (ImageView) convertView.findViewById(R.id.image);

        holder.callButton=(ImageView)convertView.findViewById(R.id.iv_call);
        holder.goButton=(ImageView)convertView.findViewById(R.id.iv_go_to);

        if(this.coupons.get(position)!=null) {

            if(this.coupons.get(position).getTitle()!=null){
                holder.title.setText(this.coupons.get(position).getTitle().toString());
            }

            if(this.coupons.get(position).getDescription()!=null){
                holder.description.setText(this.coupons.get(position).getDescription().toString());
                holder.description.setTextColor(Color.parseColor("#FF8F8F8F"));
            }

            // Expiry has three outcomes. An unparsable date leaves remaining as "", giving an
            // empty grey label. A null from formatRemaining means expired, shown with the
            // expirated string in the rojo color. Any other result is shown in grey.
            if(this.coupons.get(position).getCaducidad()!=null){

               String remaining="";

                Date date=DateUtils.parseDate(this.coupons.get(position).getCaducidad().toString());


                if(date!=null){

                    remaining=DateUtils.formatRemaining(date);



                }

                if(remaining==null){
                    holder.expiry.setText(context.getString(R.string.expirated));
                    holder.expiry.setTextColor(context.getResources().getColor(R.color.rojo));
                }else{
                    holder.expiry.setText(remaining);
                    holder.expiry.setTextColor(Color.parseColor("#FF8F8F8F"));
                }

            }




            // Only ids greater than -1 are copied. Otherwise couponId keeps the default 0.
            if(this.coupons.get(position).getId()>-1){
               holder.couponId=this.coupons.get(position).getId();
            }


            if(this.coupons.get(position).getTelefono()!=null){

                holder.phone=this.coupons.get(position).getTelefono();

                // The phone number is copied into a final local so the listener dials the number
                // from bind time. It is trimmed just before dialing.
                final String phone=holder.phone;

                holder.callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        callPhone(phone.trim());

                    }
                });

            }else{

                holder.callButton.setVisibility(View.GONE);

            }


            // Without an address the go-to button is hidden. With one, the address is kept in the
            // holder.
            if(this.coupons.get(position).getAddress()!=null){

               holder.address=this.coupons.get(position).getAddress();

            }else{

              holder.goButton.setVisibility(View.GONE);

            }


        }



        // pt_icon stands in when the coupon has no image. Otherwise Picasso loads the image
        // asynchronously into the ImageView.
        if(this.coupons.get(position).getImage()==null){

            holder.image.setImageResource(R.drawable.pt_icon);


        }else{

            Picasso.with(context)
                    .load(this.coupons.get(position).getImage())
                    .into(holder.image);

        }


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the position is reported. The listener must look up the coupon itself, for
                // example through getCoupon.
                listener.onIndexChanged(position);
            }

        });


        return convertView;
    }


    /**
     * ACTION_CALL places the call without a dialer confirmation. startActivity throws
     * SecurityException when the app lacks the CALL_PHONE permission.
     */
    private void callPhone(String phone){


        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:"+phone));


        context.startActivity(callIntent);

    }




}
