/*
 * Contacts tab that mirrors the device's phone contacts into MessageDatabase, lists them
 * alphabetically, and routes taps to a new-message dialog, a phone call, the dialer or the home
 * tab. With READ_CONTACTS granted, onCreate starts loadContacts off the main thread. That method
 * adds numbers the database does not yet match, then reloads contacts from the database on the
 * main thread and binds the adapter. Contact taps and the home tab may show an interstitial first,
 * spaced by AdManager's shared click counters, and back may show one too. Each ad callback carries
 * on with the same action whether the ad closed or failed.
 */
package com.talmetia.sms.me.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.messenger.os.ios.R;
import com.talmetia.sms.me.Util.IndexFastScrollRecyclerView;
import com.talmetia.sms.me.adapter.ContactAdapter;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.fragment.NewMessageFragment;
import com.talmetia.sms.me.model.Contact;
import com.talmetia.sms.me.ads.AdCallback;
import com.talmetia.sms.me.ads.AdConfig;
import com.talmetia.sms.me.ads.AdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Contact_Activity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = Contact_Activity.class.getSimpleName();
    private IndexFastScrollRecyclerView contactRecycler;
    private LinearLayout noContactLayout, contactsLayout, homeLayout;
    private ContactAdapter adapter;
    /**
     * Local store the device contacts are copied into; the list shown is read back from it, not
     * taken straight from the phone query.
     */
    private MessageDatabase contactStore;
    /**
     * Replaced as a whole on the main thread once loading finishes; adapter positions index this
     * list.
     */
    public ArrayList<Contact> contacts = new ArrayList<>();
    private FloatingActionButton dialpadButton;
    private TextView cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        findViews();
        bindClickListeners();
        contactStore = new MessageDatabase(this);

        // Without the permission nothing is loaded and the list is never bound.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // loadContacts hands its work to an executor, so this thread only starts that task.
            new Thread(Contact_Activity.this::loadContacts).start();
        }

        // The native ad loads independently of the contact list.
        AdManager.getInstance().loadNativeAd(this, findViewById(R.id.nativeAdView), findViewById(R.id.txtLoading),false);
    }

    private void bindClickListeners() {
        dialpadButton.setOnClickListener(this);
        homeLayout.setOnClickListener(this);
        contactsLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void findViews() {
        dialpadButton = findViewById(R.id.dialpad);
        homeLayout = findViewById(R.id.llHome);
        contactsLayout = findViewById(R.id.llContacts);
        cancelButton = findViewById(R.id.cancel);
        contactRecycler = findViewById(R.id.contact_recycler);
        noContactLayout = findViewById(R.id.no_contact);

        contactRecycler.setIndexBarColor("#e0e0e0");
        contactRecycler.setIndexBarTextColor("#000000");
        contactRecycler.setIndexbarMargin(0);
        contactRecycler.setIndexBarCornerRadius(25);
        contactRecycler.setIndexBarStrokeVisibility(false);
    }

    private void setupContactList() {
        // Sorted in place before the adapter is built, so positions in the click callbacks match
        // this order.
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact o1, Contact o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        adapter = new ContactAdapter(this, contacts, new ContactAdapter.OnContactClickListener() {
            @Override
            public void onContactClick(int position) {
                AdConfig adConfig = new AdConfig(Contact_Activity.this);
                long adInterval = adConfig.getContactInterval();

                // Example with an interval of 3: counts 0, 3 and 6 show an ad, while 1, 2, 4 and 5
                // open the message directly. The count is tested before it is incremented.
                if (adConfig.isContactAdEnabled() && AdManager.getInstance().contactClickCount % adInterval == 0) {
                    // Both callbacks open the same message, so a failed ad does not block the tap.
                    AdManager.getInstance().showInterstitial(Contact_Activity.this, false, new AdCallback() {
                        @Override
                        public void onAdClosed() {
                            Contact contact = contacts.get(position);
                            openNewMessage(contact.getName(), contact.getNumber(), 1);
                        }

                        @Override
                        public void onAdFailed() {
                            Contact contact = contacts.get(position);
                            openNewMessage(contact.getName(), contact.getNumber(), 1);
                        }
                    });
                } else {
                    Contact contact = contacts.get(position);
                    openNewMessage(contact.getName(), contact.getNumber(), 1);
                }

                // Incremented at once, while any ad may still be showing, and whether or not an ad
                // was shown.
                AdManager.getInstance().contactClickCount++;



            }

            @Override
            public void onContactCall(int position) {
                Contact contact = contacts.get(position);

                // Without CALL_PHONE this tap only requests it under code 1011 and does not place
                // the call.
                if (ContextCompat.checkSelfPermission(Contact_Activity.this, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(Contact_Activity.this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            1011);
                } else {
                    // ACTION_CALL dials straight away; any failure to start it is logged and
                    // ignored.
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + contact.getNumber()));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        contactRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        contactRecycler.setAdapter(adapter);
        me.everything.android.ui.overscroll.OverScrollDecoratorHelper.setUpOverScroll(contactRecycler, 0);

        if (contacts.size() > 0) {
            contactRecycler.setVisibility(View.VISIBLE);
            noContactLayout.setVisibility(View.GONE);

        } else {
            contactRecycler.setVisibility(View.GONE);
            noContactLayout.setVisibility(View.VISIBLE);
        }
    }

    public void loadContacts() {
        Log.d(TAG, "getContactList: ");

        // A single-use executor runs the import; the shutdown below lets the task finish and then
        // stops the worker.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Phone rows come one per number, so a contact with several numbers gives several
                // rows.
                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String profile = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

                    // A row is inserted only when findByNumber gives null or an empty string, so
                    // numbers it already matches are not added again.
                    String databaseNumber = contactStore.findByNumber(number);

                    Log.d(TAG, "getContactList: databaseNumber: " + databaseNumber);

                    if (databaseNumber == null || databaseNumber.length() == 0) {
                        contactStore.insertContact(name, null, number, profile);
                    }

                }
                cursor.close();
                // View work must run on the main thread, so the reload and adapter setup are
                // posted through the main-looper handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is read back from the store after the import rather than built
                        // from the cursor rows.
                        contacts = contactStore.getContacts();
                        setupContactList();
                    }
                });
            }
        });
        // The one task still runs; the worker thread then ends.
        executorService.shutdown();
    }

    /**
     * backType is passed through to NewMessageFragment unchanged; contact taps pass 1.
     */
    public void openNewMessage(String name, String number, int backType) {
        try {
            // Only READ_SMS is checked, but the request below asks for all four SMS permissions
            // under code 100.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                NewMessageFragment newMessageFragment = NewMessageFragment.newInstance("Newmsg_Fragment", name, number, backType);
                if (!newMessageFragment.isAdded()) {
                    newMessageFragment.show(getSupportFragmentManager(), newMessageFragment.getTag());
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS}, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; every branch ends by starting ExitActivity, with an
        // interstitial first when back ads are enabled.
        AdConfig adConfig = new AdConfig(this);
        if (adConfig.isBackAdEnabled()) {
            AdManager.getInstance().showInterstitial(this, false, new AdCallback() {
                @Override
                public void onAdClosed() {
                    startActivity(new Intent(Contact_Activity.this, ExitActivity.class));
                }

                @Override
                public void onAdFailed() {
                    startActivity(new Intent(Contact_Activity.this, ExitActivity.class));
                }
            });
        } else {
            startActivity(new Intent(Contact_Activity.this, ExitActivity.class));
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel takes the same path as back; the contacts tab is matched but has no action here.
        if (v.getId() == R.id.cancel) {
            onBackPressed();
        } else if (v.getId() == R.id.llContacts) {

        } else if (v.getId() == R.id.llHome) {

            AdConfig adConfig = new AdConfig(Contact_Activity.this);
            long adInterval = adConfig.getBottomTabAdInterval();
            // Same spacing as contact taps, but with homeClickCount and the bottom-tab interval.
            // Home_Activity is opened and this screen finished either way.
            if (adConfig.isBottomTabAdEnabled() && AdManager.getInstance().homeClickCount % adInterval == 0) {
                AdManager.getInstance().showInterstitial(Contact_Activity.this, false, new AdCallback() {
                    @Override
                    public void onAdClosed() {
                        startActivity(new Intent(Contact_Activity.this, Home_Activity.class));
                        finish();
                    }

                    @Override
                    public void onAdFailed() {
                        startActivity(new Intent(Contact_Activity.this, Home_Activity.class));
                        finish();
                    }
                });
            } else {
                startActivity(new Intent(Contact_Activity.this, Home_Activity.class));
                finish();
            }

            AdManager.getInstance().homeClickCount++;

        } else if (v.getId() == R.id.dialpad) {
            // ACTION_DIAL with no number just opens the dialer and needs no call permission.
            startActivity(new Intent(Intent.ACTION_DIAL));
        }
    }
}
