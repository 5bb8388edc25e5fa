/*
 * Group variant of the recipient sheet; it shows the same layout, with one row per comma-separated
 * number.
 */
package com.talmetia.sms.me.fragment;

import androidx.fragment.app.FragmentManager;

import com.talmetia.sms.me.model.ConversationInfo;
import com.talmetia.sms.me.model.ImageItem;

import java.util.ArrayList;

/**
 * The group version: SingleRecipientSheet lists one row per recipient of the comma-joined address.
 */
public class GroupRecipientSheet extends SingleRecipientSheet {

    /**
     * Uses the parent's shared withArgs, so both sheets read the same argument keys.
     */
    public static GroupRecipientSheet newInstance(String tag, FragmentManager manager, ConversationInfo conversation, ArrayList<ImageItem> images) {
        return withArgs(new GroupRecipientSheet(), conversation, images);
    }
}
