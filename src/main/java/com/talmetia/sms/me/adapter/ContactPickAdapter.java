/*
 * Shows contacts for picking, reusing ContactAdapter's static row, bind and section helpers so
 * rows and fast-scroll sections match ContactAdapter's output. A tap reports only the row's
 * current position to the listener. The SectionIndexer methods map between ContactAdapter.SECTIONS
 * and list positions using each contact's name.
 */
package com.talmetia.sms.me.adapter;

import android.view.ViewGroup;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.RecyclerView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Contact_Pick_Activity;
import com.talmetia.sms.me.model.Contact;

import java.util.ArrayList;

public class ContactPickAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer {
    private final ArrayList<Contact> contacts;
    private final OnContactPickListener listener;

    public interface OnContactPickListener {
        void onContactPicked(int position);
    }

    public ContactPickAdapter(Contact_Pick_Activity activity, ArrayList<Contact> contacts, OnContactPickListener listener) {
        this.contacts = contacts;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ContactAdapter.row(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Contact contact = contacts.get(position);
        // The last argument is 0 where EventAdapter passes a check drawable, so picked contacts
        // get no check image.
        ContactAdapter.bind(holder.itemView, contact.getName(), contact.getNumber(), 0);
        ConversationAdapter.avatar(holder.itemView.findViewById(R.id.icon), contact.getPhotoUri());
        // The position is read when the click happens rather than captured from position, so it
        // stays correct after inserts or moves; during removal it is NO_POSITION (-1).
        holder.itemView.setOnClickListener(v -> listener.onContactPicked(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public Object[] getSections() {
        return ContactAdapter.SECTIONS;
    }

    @Override
    public int getPositionForSection(int section) {
        // The section's first position is worked out by ContactAdapter over this adapter's items,
        // up to getItemCount.
        return ContactAdapter.firstPosition(this, getItemCount(), section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return ContactAdapter.section(contacts.get(position).getName());
    }
}
