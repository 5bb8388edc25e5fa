/*
 * Shows a thread's recipients and pictures in a bottom sheet, building both from the Serializable
 * arguments set by withArgs. It splits the conversation's comma-joined addresses and photos into
 * parallel rows, then fills the shared image grid. A tap on a picture opens Image_Show_Activity on
 * that image.
 */
package com.talmetia.sms.me.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Image_Show_Activity;
import com.talmetia.sms.me.Util.ContactUtil;
import com.talmetia.sms.me.adapter.ContactAdapter;
import com.talmetia.sms.me.adapter.ConversationAdapter;
import com.talmetia.sms.me.model.ConversationInfo;
import com.talmetia.sms.me.model.ImageItem;

import java.util.ArrayList;

/**
 * The thread's recipient(s) (avatar, name, number) and its pictures; a picture opens Image_Show_Activity.
 */
public class SingleRecipientSheet extends BottomSheetDialogFragment {

    public static SingleRecipientSheet newInstance(String tag, FragmentManager manager, ConversationInfo conversation, ArrayList<ImageItem> images) {
        return withArgs(new SingleRecipientSheet(), conversation, images);
    }

    /**
     * Generic, so subclasses such as GroupRecipientSheet get back their own type while sharing the
     * argument keys.
     */
    static <T extends SingleRecipientSheet> T withArgs(T sheet, ConversationInfo conversation, ArrayList<ImageItem> images) {
        Bundle args = new Bundle();
        args.putSerializable("data", conversation);
        args.putSerializable("images", images);
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_recipient, container, false);
        ConversationInfo conversation = (ConversationInfo) requireArguments().getSerializable("data");
        ArrayList<ImageItem> images = (ArrayList<ImageItem>) requireArguments().getSerializable("images");
        ((TextView) view.findViewById(R.id.title)).setText(conversation.getName());
        LinearLayout members = view.findViewById(R.id.members);
        // Addresses and photos are comma-joined in the same order, so index i pairs each number
        // with its photo.
        String[] numbers = conversation.getAddress().split(",");
        // With no stored photo the array is empty, and every row then gets a null photo.
        String[] photos = conversation.getPhoto() == null ? new String[0] : conversation.getPhoto().split(",");
        for (int i = 0; i < numbers.length; i++) {
            View row = inflater.inflate(R.layout.item_list, members, false);
            // A single recipient reuses the conversation's stored name; in a group, each number's
            // name is looked up separately.
            String name = numbers.length == 1 ? conversation.getName() : ContactUtil.getContactInfo(numbers[i], requireContext(), true).name;
            ContactAdapter.bind(row, name, numbers[i], 0);
            // When there are fewer photos than numbers, the extra rows get null instead of
            // overrunning the array.
            ConversationAdapter.avatar(row.findViewById(R.id.icon), i < photos.length ? photos[i] : null);
            members.addView(row);
        }
        // The "no media" label shows only when the images list is empty.
        view.findViewById(R.id.no_media).setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
        // The viewer receives the whole list plus the tapped image's id under "path", which
        // selects the image it opens on.
        ImageListFragment.grid(view.findViewById(R.id.images), images, position ->
                startActivity(new Intent(requireContext(), Image_Show_Activity.class).putExtra("data", images).putExtra("path", images.get(position).getId())));
        return view;
    }
}
