/*
 * Shows contacts in item_list rows with their photo and a call button, and holds the row, bind and
 * index helpers that the other list adapters reuse. It is a SectionIndexer over the fixed sections
 * "#" and A to Z, so IndexFastScrollRecyclerView can draw the letters and jump to the first
 * contact under a letter. Taps on a row and on its call icon reach the listener with the holder's
 * current adapter position.
 */
package com.talmetia.sms.me.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Contact_Activity;
import com.talmetia.sms.me.model.Contact;

import java.util.ArrayList;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer {
    /**
     * 27 entries: index 0 is "#", and indexes 1 to 26 are A to Z.
     */
    static final String[] SECTIONS = "# A B C D E F G H I J K L M N O P Q R S T U V W X Y Z".split(" ");
    private final ArrayList<Contact> contacts;
    private final OnContactClickListener listener;

    public interface OnContactClickListener {
        void onContactClick(int position);

        void onContactCall(int position);
    }

    public ContactAdapter(Contact_Activity activity, ArrayList<Contact> contacts, OnContactClickListener listener) {
        this.contacts = contacts;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return row(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Contact contact = contacts.get(position);
        ImageView call = bind(holder.itemView, contact.getName(), contact.getNumber(), R.drawable.ic_call);
        ConversationAdapter.avatar(holder.itemView.findViewById(R.id.icon), contact.getPhotoUri());
        // getAdapterPosition is read when the click happens, so the position is still correct
        // after rows have moved.
        holder.itemView.setOnClickListener(v -> listener.onContactClick(holder.getAdapterPosition()));
        call.setOnClickListener(v -> listener.onContactCall(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public Object[] getSections() {
        return SECTIONS;
    }

    @Override
    public int getPositionForSection(int section) {
        // Relies on this adapter's getSectionForPosition and on the contacts being sorted by name.
        return firstPosition(this, getItemCount(), section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return section(contacts.get(position).getName());
    }

    // Shared by the list adapters: an item_list row.
    public static RecyclerView.ViewHolder row(ViewGroup parent) {
        // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false)) {
        };
    }

    // Sets title and subtitle (null hides it) and the action icon (0 hides it), which is returned.
    public static ImageView bind(View row, String title, String subtitle, int action) {
        ((TextView) row.findViewById(R.id.title)).setText(title);
        TextView sub = row.findViewById(R.id.subtitle);
        sub.setText(subtitle);
        sub.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
        ImageView icon = row.findViewById(R.id.action);
        icon.setVisibility(action == 0 ? View.GONE : View.VISIBLE);
        if (action != 0) {
            icon.setImageResource(action);
        }
        return icon;
    }

    // Index in SECTIONS of the text's first letter; 0 ("#") for anything else.
    static int section(String text) {
        // Examples: "bob" gives 'B' and section 2; "1abc" and "Émile" give 0, since only A to Z
        // have letters; null or an empty string gives '#' and 0.
        char c = text == null || text.isEmpty() ? '#' : Character.toUpperCase(text.charAt(0));
        return c >= 'A' && c <= 'Z' ? c - 'A' + 1 : 0;
    }

    // First row at or after the section (rows are sorted by name).
    static int firstPosition(SectionIndexer indexer, int count, int section) {
        for (int i = 0; i < count; i++) {
            // Linear scan; an empty letter jumps to the next letter that has rows. For example, C
            // with Adam, Bob and Dan gives row 2 (Dan).
            if (indexer.getSectionForPosition(i) >= section) {
                return i;
            }
        }
        // When no row is at or past the section, the last row is returned; with a count of 0 this
        // is -1.
        return count - 1;
    }
}
