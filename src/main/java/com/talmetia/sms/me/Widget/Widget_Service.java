/*
 * Supplies the row views for the widget's conversation list. The system binds with the intent that
 * Message_Widget.onUpdate sets as the remote adapter, and gets a WidgetItemFactory holding the
 * conversation list as state. onCreate and onDataSetChanged both reload every conversation from
 * MessageDatabase and sort them newest first; getCount and getViewAt then read that list. Each row
 * shows the name, the last message, a relative or plain date, an avatar and an unread marker. It
 * also carries the conversation address in a fill-in intent, which Message_Widget's click template
 * turns into an open broadcast.
 */
package com.talmetia.sms.me.Widget;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.model.ConversationInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Widget_Service extends RemoteViewsService {

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetItemFactory(this.getApplicationContext(), intent);
    }

    class WidgetItemFactory implements RemoteViewsService.RemoteViewsFactory {
        int appWidgetId;
        Context context;
        ArrayList<ConversationInfo> messages;
        /**
         * Both labels use the pattern dd/MM/yyyy and are set once in the constructor; getViewAt
         * compares conversation dates to them as text, so a match needs the same pattern.
         */
        String todayDate;
        String yesterdayDate;
        private MessageDatabase repository;

        public WidgetItemFactory(Context context, Intent intent) {
            this.todayDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis()));
            this.context = context;
            // The widget id falls back to 0 when the extra is missing.
            this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            Calendar cal = Calendar.getInstance();
            // Calendar.add rolls the month and year over, so on the first of a month this gives
            // the last day of the previous month.
            cal.add(Calendar.DATE, -1);
            this.yesterdayDate = new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime());
        }

        // Clips the bitmap to a circle and recycles the source
        private Bitmap toCircleBitmap(Bitmap background) {
            // The output has the source's size, with a circle centred in it whose radius is half
            // the shorter side; pixels outside stay transparent. For a 200 by 100 bitmap the
            // circle is centred at (100, 50) with radius 50. The source is recycled, so callers
            // must not use it afterwards.
            int width = background.getWidth();
            int height = background.getHeight();
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Path path = new Path();
            path.addCircle((float) (width / 2), (float) (height / 2), (float) (Math.min(width, height) / 2), Path.Direction.CCW);
            Canvas canvas = new Canvas(output);
            canvas.clipPath(path);
            canvas.drawBitmap(background, 0, 0, null);
            background.recycle();
            return output;
        }

        @Override
        public int getCount() {
            // messages is first set in onCreate, which the system calls before asking for the
            // count.
            return this.messages.size();
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, which hasStableIds reports as stable.
            return i;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the host use its default loading view.
            return null;
        }

        @Override
        public RemoteViews getViewAt(int index) {
            RemoteViews rv = new RemoteViews(this.context.getPackageName(), R.layout.item_message_widget);
            // An index past the list, e.g. after the data shrank, returns an empty row instead of
            // throwing.
            if (index < this.messages.size()) {
                rv.setTextViewText(R.id.contact_name, this.messages.get(index).getName());
                rv.setTextViewText(R.id.message, this.messages.get(index).getMessage());
                if (this.messages.get(index).getDate().equals(this.todayDate)) {
                    rv.setTextViewText(R.id.date, "Today");
                } else if (this.yesterdayDate.equals(this.messages.get(index).getDate())) {
                    rv.setTextViewText(R.id.date, "Yesterday");
                } else {
                    rv.setTextViewText(R.id.date, this.messages.get(index).getDate());
                }
                // Avatar order: an in-memory bitmap first; then the default avatar for
                // comma-separated addresses, no photo URI, or no READ_CONTACTS permission;
                // otherwise the photo is loaded from its URI and clipped to a circle. On
                // IOException the image view keeps what the layout sets.
                if (this.messages.get(index).getPhotoBitmap() != null) {
                    rv.setImageViewBitmap(R.id.p1_1, this.messages.get(index).getPhotoBitmap());
                } else if (this.messages.get(index).getAddress().contains(",") || this.messages.get(index).getPhoto() == null || ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    // Group conversations and contacts without a photo use the default avatar
                    rv.setImageViewResource(R.id.p1_1, R.drawable.iv_user_single);
                } else {
                    try {
                        rv.setImageViewBitmap(R.id.p1_1, toCircleBitmap(MediaStore.Images.Media.getBitmap(this.context.getContentResolver(), Uri.parse(this.messages.get(index).getPhoto()))));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (this.messages.get(index).getUnreadCount() > 0) {
                    rv.setViewVisibility(R.id.unread_dot, View.VISIBLE);
                } else {
                    rv.setViewVisibility(R.id.unread_dot, View.GONE);
                }
                final Intent fillInIntent = new Intent();
                // Only the address is passed; Message_Widget.onReceive looks the full
                // ConversationInfo up again by this address.
                fillInIntent.putExtra(Message_Widget.extraDataKey, this.messages.get(index).getAddress());
                rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
            }
            return rv;
        }

        @Override
        public int getViewTypeCount() {
            // All rows use the single item_message_widget layout.
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onCreate() {
            this.messages = new ArrayList();
            this.repository = new MessageDatabase(this.context);
            this.messages.addAll(this.repository.getAllConversations());
            // Newest conversations first
            Collections.sort(this.messages, new Comparator<ConversationInfo>() {
                @Override
                public int compare(ConversationInfo lhs, ConversationInfo rhs) {
                    // Descending by timestamp: for lhs 100 and rhs 200, rhs is not smaller and not
                    // equal, so this returns 1 and 100 sorts after 200.
                    return rhs.getTimestamp() < lhs.getTimestamp() ? -1 : rhs.getTimestamp() == lhs.getTimestamp() ? 0 : 1;
                }
            });
        }

        @Override
        public void onDataSetChanged() {
            // Called after notifyAppWidgetViewDataChanged in Message_Widget.onReceive; it swaps in
            // a fresh sorted list exactly as onCreate does, but the today and yesterday labels are
            // not recomputed.
            this.messages = new ArrayList();
            this.repository = new MessageDatabase(this.context);
            this.messages.addAll(this.repository.getAllConversations());
            Collections.sort(this.messages, new Comparator<ConversationInfo>() {
                @Override
                public int compare(ConversationInfo lhs, ConversationInfo rhs) {
                    return rhs.getTimestamp() < lhs.getTimestamp() ? -1 : rhs.getTimestamp() == lhs.getTimestamp() ? 0 : 1;
                }
            });
        }

        @Override
        public void onDestroy() {
            // Empties the list when the host releases the factory.
            this.messages.clear();
        }
    }
}
