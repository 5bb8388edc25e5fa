package com.talmetia.sms.me.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Image_Show_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.constant.AppPaths;
import com.talmetia.sms.me.model.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Message bubbles: received (sms type 1, mms m_type 130/132) on the left, the rest on the right.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Turns on with the first selected message and off when the set becomes empty; toggle sets it.
     */
    public static boolean selectMode = false;
    /**
     * Static, so the player outlives the adapter; open releases it before starting any other clip.
     */
    public static MediaPlayer mediaPlayer;
    private final Message_Activity activity;
    private ArrayList<ImageItem> items;

    public MessageAdapter(Message_Activity activity, ArrayList<ImageItem> items, int mode) {
        this.activity = activity;
        this.items = items;
    }

    public void setItems(ArrayList<ImageItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItem(ImageItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageItem item = items.get(position);
        View row = holder.itemView;
        String type = item.getType();
        // Type holds the SMS type or the MMS m_type as text: 1, 130 and 132 count as received, and
        // every other value as sent.
        boolean received = "1".equals(type) || "130".equals(type) || "132".equals(type);
        ((LinearLayout) row).setGravity(received ? Gravity.START : Gravity.END);
        row.setBackgroundColor(ContextCompat.getColor(activity, Message_Activity.selectedMessages.contains(item) ? R.color.list_selected : R.color.transparent));
        TextView date = row.findViewById(R.id.date);
        date.setText(item.getDisplayDate());
        date.setVisibility(item.isShowDate() ? View.VISIBLE : View.GONE);
        View bubble = row.findViewById(R.id.bubble);
        bubble.setBackgroundResource(received ? R.drawable.list_bubble_received : R.drawable.list_bubble_sent);
        String media = item.getMediaType();
        ImageView image = row.findViewById(R.id.image);
        // An image message shows only the picture; audio and video show a play label in the body
        // instead of their text.
        image.setVisibility("image".equals(media) ? View.VISIBLE : View.GONE);
        if ("image".equals(media)) {
            Glide.with(activity).load(imageFile(activity, item)).into(image);
        }
        TextView body = row.findViewById(R.id.body);
        body.setTextColor(received ? Color.BLACK : Color.WHITE);
        body.setVisibility("image".equals(media) ? View.GONE : View.VISIBLE);
        body.setText("audio".equals(media) ? "\u25B6 Audio" : "video".equals(media) ? "\u25B6 Video" : item.getBody());
        TextView failed = row.findViewById(R.id.failed);
        // The resend link appears only for SMS with type "5", and tapping it resends the body
        // through Message_Activity.instance.
        failed.setVisibility("sms".equals(item.getTransportType()) && "5".equals(type) ? View.VISIBLE : View.GONE);
        failed.setOnClickListener(v -> Message_Activity.instance.resendMessage(item.getBody()));
        bubble.setOnClickListener(v -> {
            if (selectMode) {
                toggle(item);
            } else {
                open(item);
            }
        });
        bubble.setOnLongClickListener(v -> {
            // In select mode a long press toggles selection like a tap, instead of opening the
            // menu.
            if (selectMode) {
                toggle(item);
                return true;
            }
            PopupMenu menu = new PopupMenu(activity, v);
            menu.getMenu().add("Copy");
            menu.getMenu().add("Select");
            menu.setOnMenuItemClickListener(m -> {
                // Titles are compared as text, so any item other than Copy acts as Select.
                if ("Copy".equals(m.getTitle())) {
                    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("message", item.getBody()));
                    Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show();
                } else {
                    toggle(item);
                }
                return true;
            });
            // The blur view is shown just before the menu and hidden on dismiss, which also
            // follows choosing an item.
            menu.setOnDismissListener(m -> Message_Activity.blurView.setVisibility(View.GONE));
            Message_Activity.blurView.setVisibility(View.VISIBLE);
            menu.show();
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void toggle(ImageItem item) {
        if (!Message_Activity.selectedMessages.remove(item)) {
            Message_Activity.selectedMessages.add(item);
        }
        // selectMode follows the set size, so deselecting the last message leaves select mode and
        // hides the delete button.
        selectMode = Message_Activity.selectedMessages.size() > 0;
        Message_Activity.deleteButton.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    private void open(ImageItem item) {
        String media = item.getMediaType();
        if ("image".equals(media)) {
            // The viewer receives only image messages in list order, plus the tapped message's id
            // as "path".
            ArrayList<ImageItem> images = new ArrayList<>();
            for (ImageItem message : items) {
                if ("image".equals(message.getMediaType())) {
                    images.add(message);
                }
            }
            activity.startActivity(new Intent(activity, Image_Show_Activity.class).putExtra("data", images).putExtra("path", item.getId()));
        } else if ("audio".equals(media)) {
            // The playing state is read before release: a tap while any clip plays only stops it,
            // and a tap while idle starts the tapped clip.
            boolean playing = mediaPlayer != null && mediaPlayer.isPlaying();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            Uri part = partUri(activity, item, "audio/");
            if (!playing && part != null) {
                // MediaPlayer.create returns null when the source can't be prepared, and then
                // nothing starts.
                mediaPlayer = MediaPlayer.create(activity, part);
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
            }
        } else if ("video".equals(media)) {
            // part is null when no video part exists; any exception from starting the viewer is
            // caught and logged.
            Uri part = partUri(activity, item, "video/");
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(part, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // content://mms/part/<id> of the message's first part whose type starts with mime, or null.
    public static Uri partUri(Context context, ImageItem item, String mime) {
        // Reads _id and ct (the content type) of every part whose mid equals the item's id.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/part"), new String[]{"_id", "ct"}, "mid=?", new String[]{item.getId()}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // A prefix match: "image/" matches "image/jpeg", and the first match in cursor
                // order wins.
                if (cursor.getString(1) != null && cursor.getString(1).startsWith(mime)) {
                    return Uri.parse("content://mms/part/" + cursor.getString(0));
                }
            }
        } catch (Exception e) {
            // Any query failure is logged and treated as no part.
            e.printStackTrace();
        }
        return null;
    }

    // The MMS picture saved as imageFolderPath/p_<path>.png (the file Image_Show_Activity shares).
    public static File imageFile(Context context, ImageItem item) {
        File file = new File(AppPaths.imageDirectory, "p_" + item.getId() + ".png");
        // An existing file is reused without a query; otherwise the first image part is decoded
        // and saved as PNG, where the quality of 100 has no effect.
        Uri part = file.exists() ? null : partUri(context, item, "image/");
        if (part != null) {
            try (InputStream in = context.getContentResolver().openInputStream(part)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // If decoding fails nothing is written, but the File is still returned, so the
                // path may not exist.
                if (bitmap != null) {
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file;
    }
}
