/*
 * Lets the user pick one contact from Home_Activity's static contacts list and returns it to the
 * caller. setupContactList sorts that list in place, binds a ContactPickAdapter, and shows the
 * empty layout when the list has no items. A tap finishes at once with RESULT_OK and the chosen
 * Contact in the "Data" extra. Cancel goes through the normal back handling.
 */
package com.talmetia.sms.me.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Util.IndexFastScrollRecyclerView;
import com.talmetia.sms.me.adapter.ContactPickAdapter;
import com.talmetia.sms.me.model.Contact;

import java.util.Collections;
import java.util.Comparator;

public class Contact_Pick_Activity extends BaseActivity implements View.OnClickListener {
    private IndexFastScrollRecyclerView contactRecycler;
    private LinearLayout noContactLayout;
    private TextView cancelButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_pick);
        findViews();
        bindClickListeners();
        setupContactList();

    }

    private void bindClickListeners() {
        cancelButton.setOnClickListener(this);
    }

    private void findViews() {
        cancelButton = findViewById(R.id.cancel);
        contactRecycler = findViewById(R.id.contact_recycler);
        noContactLayout = findViewById(R.id.no_contact);


        contactRecycler.setIndexBarColor("#e0e0e0");
        contactRecycler.setIndexBarTextColor("#000000");
        contactRecycler.setIndexbarMargin(50);
        contactRecycler.setIndexBarCornerRadius(25);
        contactRecycler.setIndexBarStrokeVisibility(false);
    }

    private void setupContactList() {
        // Sorting the shared list changes its order for every other reader of
        // Home_Activity.contacts. It must come before the adapter is built so tap positions match.
        Collections.sort(Home_Activity.contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact o1, Contact o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        ContactPickAdapter adapter = new ContactPickAdapter(this, Home_Activity.contacts, new ContactPickAdapter.OnContactPickListener() {
            @Override
            public void onContactPicked(int position) {
                Intent intent = new Intent();
                // The key is the capitalised "Data", and callers must read that same key.
                intent.putExtra("Data", Home_Activity.contacts.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        contactRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        contactRecycler.setAdapter(adapter);
        me.everything.android.ui.overscroll.OverScrollDecoratorHelper.setUpOverScroll(contactRecycler, 0);
        if (Home_Activity.contacts.size() > 0) {
            contactRecycler.setVisibility(View.VISIBLE);
            noContactLayout.setVisibility(View.GONE);

        } else {
            contactRecycler.setVisibility(View.GONE);
            noContactLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel) {
            onBackPressed();
        }
    }
}
