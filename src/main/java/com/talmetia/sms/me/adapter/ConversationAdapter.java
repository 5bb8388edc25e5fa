/*
 * Drives the home conversation list, where a null first entry in conversations stands for one
 * header row that draws every pinned conversation inside itself. Home_Activity owns the selection
 * state: the adapter reads its static selectedConversations, selectType and views. The static
 * selectMode decides whether a tap opens, selects or pins a row. Pinning moves a row between the
 * two lists, keeps the null marker consistent, writes the new type to MessageDatabase and tells
 * the listener. Every change ends in notifyDataSetChanged except addConversation.
 */
package com.talmetia.sms.me.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.constant.AppPaths;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.model.ConversationInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Home list. A null at conversations[0] is the pinned header row, which draws the pinned list.
 */
public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared by all instances and read on every bind, so whoever toggles it must call refresh to
     * redraw checkboxes and pin labels.
     */
    public static boolean selectMode = false;
    private final Home_Activity activity;
    private ArrayList<ConversationInfo> conversations;
    private ArrayList<ConversationInfo> pinned;
    /**
     * Compared with each item's stored date string to show "Today" or "Yesterday" instead.
     */
    private final String today;
    private final String yesterday;
    private final Listener listener;

    public interface Listener {
        void onSelectionChanged(int size);

        void onPinChanged(ConversationInfo conversation, int status);
    }

    public ConversationAdapter(Home_Activity activity, ArrayList<ConversationInfo> conversations, ArrayList<ConversationInfo> pinned,
                               String today, String yesterday, Listener listener) {
        this.activity = activity;
        this.conversations = conversations;
        this.pinned = pinned;
        this.today = today;
        this.yesterday = yesterday;
        this.listener = listener;
    }

    public void setData(ArrayList<ConversationInfo> conversations, ArrayList<ConversationInfo> pinned) {
        this.conversations = conversations;
        this.pinned = pinned;
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public ArrayList<ConversationInfo> getConversations() {
        return conversations;
    }

    public ArrayList<ConversationInfo> getPinnedConversations() {
        return pinned;
    }

    // Home has updated the row at AppPaths.selectedIndex (pinnedIndex when pinned); its new message puts it on top.
    public void updateConversation(ConversationInfo item, int type) {
        // Type 1 picks the pinned list and AppPaths.pinnedIndex; any other value picks the main
        // list and AppPaths.selectedIndex.
        ArrayList<ConversationInfo> list = type == 1 ? pinned : conversations;
        int from = type == 1 ? AppPaths.pinnedIndex : AppPaths.selectedIndex;
        // The identity check confirms the index still points at this object; if the list has
        // shifted, nothing moves and only a redraw happens.
        if (from >= 0 && from < list.size() && list.get(from) == item) {
            list.remove(from);
            // In the main list the row goes just below the null header when there is one, e.g.
            // [null, A, B] with B at 2 becomes [null, B, A]; pinned rows go to index 0.
            list.add(type != 1 && list.size() > 0 && list.get(0) == null ? 1 : 0, item);
        }
        notifyDataSetChanged();
    }

    // Home has already put the row into its list; when this list shows it, an empty Home shows the list.
    public void insertConversation(ConversationInfo item) {
        // Only a row that landed in the main list switches the static Home views from the empty
        // state to the list.
        if (conversations.contains(item)) {
            Home_Activity.noSmsLayout.setVisibility(View.GONE);
            Home_Activity.recyclerView.setVisibility(View.VISIBLE);
        }
        notifyDataSetChanged();
    }

    public void addConversation(ConversationInfo item) {
        conversations.add(item);
        // Unlike the other mutators this signals one insertion at the end, so the item is appended
        // after any header.
        notifyItemInserted(conversations.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the pinned header and 0 a normal row; onCreateViewHolder picks the layout from
        // this value.
        return conversations.get(position) == null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(viewType == 1 ? R.layout.item_pinned_header : R.layout.item_conversation, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ConversationInfo item = conversations.get(position);
        if (item != null) {
            bind(holder.itemView, item);
            return;
        }
        LinearLayout list = holder.itemView.findViewById(R.id.pinned_list);
        // The header is rebuilt on every bind: old rows are removed and one item_conversation view
        // is inflated per pinned entry, so pinned rows are not recycled.
        list.removeAllViews();
        for (ConversationInfo p : pinned) {
            View row = LayoutInflater.from(activity).inflate(R.layout.item_conversation, list, false);
            bind(row, p);
            list.addView(row);
        }
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    private void bind(View row, ConversationInfo item) {
        ((TextView) row.findViewById(R.id.name)).setText(item.getName());
        ((TextView) row.findViewById(R.id.message)).setText(item.getMessage());
        String date = item.getDate();
        ((TextView) row.findViewById(R.id.date)).setText(today.equals(date) ? "Today" : yesterday.equals(date) ? "Yesterday" : date);
        TextView unread = row.findViewById(R.id.unread);
        unread.setText(String.valueOf(item.getUnreadCount()));
        unread.setVisibility(item.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
        ImageView avatar = row.findViewById(R.id.avatar);
        // A profile image takes priority; otherwise avatar uses the first listed photo or the
        // placeholder.
        if (item.getProfileImage() != null) {
            Glide.with(activity).load(item.getProfileImage()).dontAnimate().into(avatar);
        } else {
            avatar(avatar, item.getPhoto());
        }
        ImageView select = row.findViewById(R.id.select);
        // selectType 0 shows selection checkboxes and 1 shows Pin/Unpin labels; outside selectMode
        // neither is shown.
        select.setVisibility(selectMode && Home_Activity.selectType == 0 ? View.VISIBLE : View.GONE);
        select.setImageResource(Home_Activity.selectedConversations.contains(item) ? R.drawable.list_check_on : R.drawable.list_check_off);
        TextView pin = row.findViewById(R.id.pin);
        pin.setVisibility(selectMode && Home_Activity.selectType == 1 ? View.VISIBLE : View.GONE);
        pin.setText(pinned.contains(item) ? "Unpin" : "Pin");
        row.setOnClickListener(v -> onClick(item));
    }

    private void onClick(ConversationInfo item) {
        // Pin mode is tested before plain select mode, so in selectType 1 a tap toggles pinning
        // and never touches selectedConversations.
        if (selectMode && Home_Activity.selectType == 1) {
            setPinned(item, !pinned.contains(item));
        } else if (selectMode) {
            // remove returning false means the item was not selected, so the tap adds it; a second
            // tap removes it again.
            if (!Home_Activity.selectedConversations.remove(item)) {
                Home_Activity.selectedConversations.add(item);
            }
            notifyDataSetChanged();
            listener.onSelectionChanged(Home_Activity.selectedConversations.size());
        } else {
            // Clears the unread badge locally before opening the thread.
            item.setUnreadCount(0);
            notifyDataSetChanged();
            activity.startActivity(new Intent(activity, Message_Activity.class).putExtra("data", item));
            activity.overridePendingTransition(R.anim.right_enter, R.anim.left_exit);
        }
    }

    // Moves the row between the lists (keeping the header marker) and stores type 1 or 0.
    private void setPinned(ConversationInfo item, boolean pin) {
        if (pin) {
            conversations.remove(item);
            // The null header is added only for the first pinned row, and only if the main list
            // does not already start with one.
            if (pinned.isEmpty() && (conversations.isEmpty() || conversations.get(0) != null)) {
                conversations.add(0, null);
            }
            pinned.add(item);
            // Both lists are kept newest first by timestamp.
            Collections.sort(pinned, (a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        } else {
            pinned.remove(item);
            // The header is taken off before adding and sorting, since the comparator calls
            // getTimestamp on every element; it goes back at 0 only while pinned rows remain.
            if (!conversations.isEmpty() && conversations.get(0) == null) {
                conversations.remove(0);
            }
            conversations.add(item);
            Collections.sort(conversations, (a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
            if (!pinned.isEmpty()) {
                conversations.add(0, null);
            }
        }
        item.setType(pin ? 1 : 0);
        // Saves the new type together with the item's current message, timestamp and unread count
        // for its thread.
        new MessageDatabase(activity).updateConversation(item.getThreadId(), item.getMessage(), item.getTimestamp(), item.getType(), item.getUnreadCount());
        notifyDataSetChanged();
        // The listener receives 0 after a pin and 1 after an unpin.
        listener.onPinChanged(item, pin ? 0 : 1);
    }

    // First photo of a comma-joined list ("null" = none), else the placeholder.
    public static void avatar(ImageView view, String photo) {
        // For "a,b" only "a" is loaded; a null string, an empty first entry or the text "null"
        // loads null, so the iv_user_single drawable is shown.
        String first = photo == null ? "" : photo.split(",")[0];
        Glide.with(view).load(first.isEmpty() || first.equals("null") ? null : first)
                .placeholder(R.drawable.iv_user_single).error(R.drawable.iv_user_single).dontAnimate().into(view);
    }
}
