/*
 * Fills each row of a spinner-style list with a drawable resource and a text taken from a
 * CCItemData. The drop-down reuses getView, so the open list and the closed field share one
 * layout. The tvResid given to super is unused by these overrides.
 */
package com.pellavo.paythunderexpress.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.CCItemData;

import java.util.ArrayList;

public class CcItemAdapter extends ArrayAdapter<CCItemData> {
    int layoutResId;
    LayoutInflater inflater;
    ArrayList<CCItemData> items;
    /**
     * The layout given as layoutresourceId must contain an ImageView with id icon and a TextView
     * with id txt.
     */
    public CcItemAdapter(Activity activity, int layoutresourceId, int tvResid, ArrayList<CCItemData> values) {
        super(activity, tvResid, values);
        items = values;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResId = layoutresourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated with parent and attachToRoot false, so the parent's layout params apply. A new
        // view is created each time.
        convertView = inflater.inflate(layoutResId, parent, false);
        ImageView image = (ImageView) convertView.findViewById(R.id.icon);
        // getImageId must be a drawable resource id. setImageResource with 0 leaves the ImageView
        // without an image.
        image.setImageResource(items.get(position).getImageId());
        TextView text = (TextView) convertView.findViewById(R.id.txt);
        text.setText(items.get(position).getText());
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
