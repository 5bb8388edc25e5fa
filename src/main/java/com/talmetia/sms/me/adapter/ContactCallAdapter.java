/*
 * Lists a group's recipients with a call icon, one row per number, and reports the tapped row's
 * position to the listener. names and numbers are read at the same index, and the row count
 * follows numbers.
 */
package com.talmetia.sms.me.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Message_Activity;

/**
 * The group's recipients to call: names[i] (split from "A , B & C") with numbers[i].
 */
public class ContactCallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String[] names;
    private final String[] numbers;
    private final ContactCallListener listener;

    public interface ContactCallListener {
        void onContactSelected(int position);
    }

    public ContactCallAdapter(Message_Activity activity, String[] names, String[] numbers, ContactCallListener listener) {
        this.names = names;
        this.numbers = numbers;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ContactAdapter.row(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // When there are fewer names than numbers, the extra rows show the number as their name.
        // Names are trimmed of the spaces left around the separators.
        String name = position < names.length ? names[position].trim() : numbers[position];
        ContactAdapter.bind(holder.itemView, name, numbers[position], R.drawable.ic_call);
        // No photo Uri is passed, so every row gets the avatar that avatar draws for a missing
        // photo.
        ConversationAdapter.avatar(holder.itemView.findViewById(R.id.icon), null);
        holder.itemView.setOnClickListener(v -> listener.onContactSelected(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return numbers.length;
    }
}
