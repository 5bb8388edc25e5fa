/*
 * Lists audio items in item_list rows, marks the selected one with a check, and plays a preview of
 * it through one static MediaPlayer. Each tap first releases the running player, so at most one
 * preview plays at a time. The new selection, or -1, is then passed to the listener. Section
 * letters are taken from ContactAdapter and worked out from the titles.
 */
package com.talmetia.sms.me.adapter;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.RecyclerView;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Audio_Pick_Activity;
import com.talmetia.sms.me.model.AudioItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Tapping a song selects it and plays a preview; tapping it again deselects it (-1).
 */
public class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer {
    /**
     * Static, so the running preview can be reached and stopped from outside the adapter.
     */
    public static MediaPlayer mediaPlayer;
    private final Audio_Pick_Activity activity;
    private final ArrayList<AudioItem> items;
    private final OnAudioSelectedListener listener;
    private int selected = -1;

    public interface OnAudioSelectedListener {
        void onAudioSelected(int position);
    }

    public AudioAdapter(Audio_Pick_Activity activity, ArrayList<AudioItem> items, OnAudioSelectedListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ContactAdapter.row(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = items.get(position);
        ContactAdapter.bind(holder.itemView, item.getTitle(), item.getArtist(), position == selected ? R.drawable.list_check_on : R.drawable.list_check_off);
        // The icon slot stays hidden, so audio rows show only title, artist and the check mark.
        holder.itemView.findViewById(R.id.icon).setVisibility(View.GONE);
        holder.itemView.setOnClickListener(v -> select(holder.getAdapterPosition()));
    }

    private void select(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Tapping the selected row again clears the selection to -1 and leaves no player running.
        selected = selected == position ? -1 : position;
        if (selected != -1) {
            // MediaPlayer.create returns null when the file cannot be prepared; then nothing
            // plays, but the row still shows as selected.
            mediaPlayer = MediaPlayer.create(activity, Uri.fromFile(new File(items.get(selected).getPath())));
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }
        // A full refresh redraws both the old and the new check mark.
        notifyDataSetChanged();
        listener.onAudioSelected(selected);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Object[] getSections() {
        return ContactAdapter.SECTIONS;
    }

    @Override
    public int getPositionForSection(int section) {
        return ContactAdapter.firstPosition(this, getItemCount(), section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Uses the section of the title's first letter; firstPosition expects the titles to be
        // sorted.
        return ContactAdapter.section(items.get(position).getTitle());
    }
}
