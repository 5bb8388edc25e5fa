/*
 * Lists the quick-response strings from resources; picking one puts its text into the open
 * Message_Activity's input, if there is one, and closes the sheet.
 */
package com.talmetia.sms.me.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Message_Activity;

/**
 * Quick responses (type 0, the only caller): a choice fills Message_Activity's input.
 */
public class NewMessageSheet extends BottomSheetDialogFragment {

    public static NewMessageSheet newInstance(String tag, int type) {
        return new NewMessageSheet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String[] texts = getResources().getStringArray(R.array.list_quick_responses);
        ListView list = new ListView(requireContext());
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, texts));
        // The position indexes the same array the adapter shows, so the chosen row's text is the
        // one inserted. The sheet closes even when no Message_Activity is open.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (Message_Activity.instance != null) {
                Message_Activity.instance.setInputText(texts[position]);
            }
            dismiss();
        });
        return list;
    }
}
