/*
 * Shows contacts as rows with name, phone and email plus a checkbox, and keeps each contact's
 * selection flag in step with that checkbox. RecyclerView calls onCreateViewHolder to inflate
 * row_contact into a ContactViewHolder, then onBindViewHolder to fill it through bindContact.
 * Ticking a box writes the new state into the ContactDO held in the list given to the constructor,
 * so the caller reads selections from its own list.
 */
package com.pellavo.paythunderexpress.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.ContactDO;

import java.util.ArrayList;

public class ContactAdapter extends RecyclerView.Adapter {

    /**
     * The constructor replaces this empty list with the caller's list, so getItemCount follows
     * whatever that list holds.
     */
    ArrayList<ContactDO> contacts = new ArrayList<>();
    Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContact((ContactViewHolder) holder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ContactAdapter(ArrayList<ContactDO> data, Context context){
        this.contacts = data;
        this.context = context;
    }

    public ContactViewHolder createHolder(ViewGroup parent, int viewType){
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact, parent, false);
        ContactViewHolder vh = new ContactViewHolder(itemView);
        return vh;
    }

    /**
     * Null fields are written as empty strings rather than skipped, because a recycled holder
     * would otherwise still show text from the contact it displayed before.
     */
    public void bindContact(final ContactViewHolder holder, final int position){

        ContactDO cdo = contacts.get(position);
        if(cdo.getName()!=null){
            holder.nameView.setText(cdo.getName());
        }
        else{
            holder.nameView.setText("");
        }

        if(cdo.getContactNumber()!=null){
            holder.phoneView.setText(cdo.getContactNumber());
        }
        else{
            holder.phoneView.setText("");
        }

        if(cdo.getEmail()!=null){
            holder.emailView.setText(cdo.getEmail());
        }
        else{
            holder.emailView.setText("");
        }

        // Restores the checkbox from the model on every bind, since the holder may be reused for a
        // different contact.
        holder.checkBox.setChecked(contacts.get(position).getIs_selected());

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click listener runs after the checkbox has toggled itself, so isChecked
                // already gives the new state; the position written to is the one captured when
                // this row was bound.
                boolean status = holder.checkBox.isChecked();
                contacts.get(position).setIs_selected(status);
            }
        });

    }


    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder  {
        public CheckBox checkBox;
        public TextView nameView;
        public TextView phoneView;
        public TextView emailView;
        public RelativeLayout container;

        public ContactViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.name);
            phoneView = (TextView) v.findViewById(R.id.phone);
            emailView = (TextView) v.findViewById(R.id.email);
            checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            container = (RelativeLayout)  v.findViewById(R.id.container);
        }

    }
}
