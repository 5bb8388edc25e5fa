/*
 * Shows the messaging home screen. Conversations are read from MessageDatabase into a main list
 * and a pinned list, each sorted newest first, and handed to ConversationAdapter; a null entry at
 * index 0 of the main list marks where the pinned rows are drawn. The toolbar title records the
 * current view, either the home list or a filter chosen through Drawer_Activity, and most handlers
 * read it to decide whether to edit the full lists or the filter lists and their search snapshots.
 * Background threads import contacts, music metadata and system SMS threads into the database and
 * post new rows to the UI thread; afterwards a chain of calls renders group avatars one
 * conversation at a time and saves them. EventBus events, incoming share and send-to intents,
 * activity results and select-mode actions such as delete, junk and mark-read update the lists,
 * the database and the adapter together.
 */
package com.talmetia.sms.me.Activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.klinker.android.send_message.Transaction;
import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.messenger.os.ios.R;
import com.onesignal.OneSignal;
import com.talmetia.sms.me.AppMain;
import com.talmetia.sms.me.Custom.SmoothLinearLayoutManager;
import com.talmetia.sms.me.Util.ContactUtil;
import com.talmetia.sms.me.Util.FileUtils;
import com.talmetia.sms.me.Widget.Message_Widget;
import com.talmetia.sms.me.adapter.ConversationAdapter;
import com.talmetia.sms.me.ads.AdCallback;
import com.talmetia.sms.me.ads.AdConfig;
import com.talmetia.sms.me.ads.AdManager;
import com.talmetia.sms.me.constant.AppPaths;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.fragment.NewMessageFragment;
import com.talmetia.sms.me.model.AudioItem;
import com.talmetia.sms.me.model.Contact;
import com.talmetia.sms.me.model.ContactItem;
import com.talmetia.sms.me.model.ConversationInfo;
import com.talmetia.sms.me.model.ImageItem;
import com.talmetia.sms.me.model.MessageEvent;

import de.hdodenhof.circleimageview.CircleImageView;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Several fields below are static, so other screens can reach the running screen and its selection
 * state, and those values outlive any one instance; onCreate and the select-mode exits reset the
 * selection flags for that reason.
 */
public class Home_Activity extends BaseActivity implements View.OnClickListener {
    /**
     * The seventh image of the seven-member group frame. It is stored last in profile7Images, so a
     * group of seven or more can fill indices 0 to 6.
     */
    CircleImageView profile7Last;
    /**
     * Set in onCreate and again in onStart, so it refers to the most recently created or started
     * home screen. Within this class it also serves as the Context for several toasts.
     */
    public static Home_Activity instance;
    /**
     * Static so the runnable posted from loadAllSms can reach it as Home_Activity.recyclerView. It
     * is hidden whenever noSmsLayout is shown, and the reverse.
     */
    public static FastScrollRecyclerView recyclerView;
    private static final String TAG = Home_Activity.class.getSimpleName();
    /**
     * True while the selection toolbar is showing. onBackPressed checks it first, so Back leaves
     * select mode instead of starting the exit flow.
     */
    public static boolean isSelectMode = false;
    /**
     * Empty-state view. Every refresh path shows it only when both lists currently handed to the
     * adapter are empty, and hides the recycler view at the same time.
     */
    public static LinearLayout noSmsLayout;
    /**
     * The frame whose drawing cache is saved as a conversation's profile image in onProfileLoaded.
     * Whatever loadProfileImages has put in it at that moment is what gets stored.
     */
    FrameLayout cardBack;
    /**
     * The single-recipient avatar. loadProfileImages also falls back to it, with the default user
     * icon, when a group's photo list splits into nothing.
     */
    CircleImageView profile1Image;
    CircleImageView profile2Image1,profile2Image2;
    CircleImageView profile3Image1,profile3Image2,profile3Image3;
    CircleImageView profile4Image1,profile4Image2,profile4Image3,profile4Image4;
    CircleImageView profile5Image1,profile5Image2,profile5Image3,profile5Image4,profile5Image5;
    CircleImageView profile6Image1,profile6Image2,profile6Image3,profile6Image4,profile6Image5,profile6Image6;
    CircleImageView profile7Image1,profile7Image2,profile7Image3,profile7Image4,profile7Image5,profile7Image6;
    /**
     * One frame per group size, from one to seven recipients. setProfileVisibility shows one frame
     * and hides the rest, and every call here passes a single VISIBLE.
     */
    FrameLayout profile1Frame,profile2Frame,profile3Frame,profile4Frame,profile5Frame,profile6Frame,profile7Frame;
    /**
     * Created once in setupAdapter during onCreate. Later handlers swap its data with setData
     * instead of building a new adapter; several of them check it for null before use.
     */
    private ConversationAdapter adapter;
    /**
     * Opened in onCreate. It holds conversations by type and saved profile images, and loadAllSms
     * and loadContacts write to it from background threads.
     */
    private MessageDatabase database;
    /**
     * countText shows the selection count. deleteText and junkText turn accent-coloured when at
     * least one conversation is selected and gray when none is.
     */
    private TextView countText, deleteText,junkText;
    private FloatingActionButton newMessageButton;
    /**
     * Every text change runs the filtering in bindListeners. Clearing it, including the
     * programmatic setText("") calls, restores the unsearched lists of the current view.
     */
    private EditText searchView;
    private ImageView clearButton;
    private ImageView menuButton;
    /**
     * The action rows in the bottom bar and the home, contacts and filter buttons. bindListeners
     * routes all of them into onClick.
     */
    private LinearLayout homeLayout, contactsLayout, filterLayout,readLayout,deleteLayout,junkLayout;
    /**
     * The bar holding the read, delete and junk actions. It is shown only in message-select mode
     * (selectType 0), not in pin editing.
     */
    private LinearLayout bottomLayout;
    /**
     * Shown or hidden once in onCreate, according to AdConfig.isBottomMenuEnabled.
     */
    private LinearLayout bottomMenuLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    /**
     * The conversations chosen in select mode. The delete and junk handlers read it, its size
     * drives the count text, and every exit from select mode clears it.
     */
    public static ArrayList<ConversationInfo> selectedConversations = new ArrayList<>();
    /**
     * 0 while selecting conversations for read, delete or junk actions, and 1 while editing pins
     * from the popup menu. Each select-mode exit puts it back to 0.
     */
    public static int selectType = 0;
    /**
     * Accepts a local part of 1 to 256 letters, digits or the characters + . _ % -, then @, then a
     * domain label of 1 to 65 characters that starts with a letter or digit, then one or more
     * dot-prefixed labels of up to 26 characters. isEmailAddress uses matches(), so the whole
     * string must fit.
     */
    private static Pattern emailPattern =
            Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]"
                    + "{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    /**
     * Matches a display name, either quoted or free of angle brackets and quotes, followed by an
     * address in angle brackets, with optional spaces around both. Group 2 captures only the text
     * inside the brackets, which is what extractAddress keeps.
     */
    private static Pattern namePattern = Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");
    private TextView doneText;
    /**
     * The main list shown in filter views and in search results. Like the home list, it may start
     * with a null marker when filteredUnknownList has entries. It is not final because the Junk
     * and Block views replace it with a list from the database.
     */
    private ArrayList<ConversationInfo> filteredList = new ArrayList<>();
    /**
     * The pinned counterpart of filteredList. It is final, so it is only cleared and refilled,
     * never replaced.
     */
    private final ArrayList<ConversationInfo> filteredUnknownList = new ArrayList<>();
    /**
     * A snapshot of the filter view's main list, taken when a filter is chosen. Searching inside a
     * filter view reads it, and clearing the search restores it, so results stay within the chosen
     * filter.
     */
    ArrayList<ConversationInfo> knownList = new ArrayList<>();
    /**
     * The pinned counterpart of knownList, filled at the same moments from filteredUnknownList.
     */
    ArrayList<ConversationInfo> unknownList = new ArrayList<>();
    /**
     * Replaced on the UI thread by loadContacts with the database's contact rows, which also feed
     * AppPaths.contactItems.
     */
    public static ArrayList<Contact> contacts = new ArrayList<>();
    boolean isSearching = false;
    /**
     * Position in conversations of the profile-image chain. loadAllSms sets it, and
     * loadNextConversation and onProfileLoaded advance it with pre-increment.
     */
    int sendIndex = 0;
    /**
     * The home list of type-0 conversations, newest first. Whenever the pinned list has entries,
     * index 0 holds a null marker for the pinned row, so code that reads fields skips nulls or
     * starts at index 1.
     */
    private ArrayList<ConversationInfo> conversations = new ArrayList<>();
    /**
     * The pinned list, loaded as type 1 and drawn by the adapter in the marker row. Many loops
     * read its entries without a null check, so it must hold no nulls.
     */
    private ArrayList<ConversationInfo> contactConversations = new ArrayList<>();
    /**
     * Set true in onStart, so other code can tell the home screen has been started.
     */
    public static boolean isVisible = false;
    /**
     * Avatar views grouped by group size. Index i shows the i-th entry of a conversation's
     * comma-separated photo list in loadProfileImages.
     */
    private CircleImageView[] profile2Images;
    private CircleImageView[] profile3Images;
    private CircleImageView[] profile4Images;
    private CircleImageView[] profile5Images;

    private CircleImageView[] profile6Images;

    private CircleImageView[] profile7Images;


    /**
     * Looks up every view and groups the avatar images into arrays by group size, so
     * loadProfileImages can index them by photo position. It must run after setContentView and
     * before setupAdapter and bindListeners, which use these fields.
     */
    private void initViews() {
        collapsingToolbar = findViewById(R.id.collapsing_toll);
        recyclerView = findViewById(R.id.listView);
        homeLayout = findViewById(R.id.llHome);
        contactsLayout = findViewById(R.id.llContacts);
        toolbar = findViewById(R.id.toolbar);
        filterLayout = findViewById(R.id.filter);
        noSmsLayout = findViewById(R.id.no_sms);
        bottomLayout = findViewById(R.id.bottom_lay);
        menuButton = findViewById(R.id.menu);
        clearButton = findViewById(R.id.clear);
        newMessageButton = findViewById(R.id.new_msg);
        doneText = findViewById(R.id.done);
        countText = findViewById(R.id.count);
        searchView = findViewById(R.id.search_view);
        deleteText = findViewById(R.id.delete);
        junkText = findViewById(R.id.junk);
        cardBack = findViewById(R.id.card_back);
        readLayout = findViewById(R.id.read_lay);
        deleteLayout = findViewById(R.id.del_lay);
        junkLayout = findViewById(R.id.junk_lay);
        profile1Frame  = findViewById(R.id.profile_1);
        profile2Frame  = findViewById(R.id.profile_2);
        profile3Frame  = findViewById(R.id.profile_3);
        profile4Frame  = findViewById(R.id.profile_4);
        profile5Frame  = findViewById(R.id.profile_5);
        profile6Frame  = findViewById(R.id.profile_6);
        profile7Frame  = findViewById(R.id.profile_7);
        profile1Image = findViewById(R.id.p1_1);
        profile2Image1 = findViewById(R.id.p2_1);
        profile2Image2 = findViewById(R.id.p2_2);
        profile3Image1 = findViewById(R.id.p3_1);
        profile3Image2 = findViewById(R.id.p3_2);
        profile3Image3 = findViewById(R.id.p3_3);
        profile4Image1 = findViewById(R.id.p4_1);
        profile4Image2 = findViewById(R.id.p4_2);
        profile4Image3 = findViewById(R.id.p4_3);
        profile4Image4 = findViewById(R.id.p4_4);
        profile5Image1 = findViewById(R.id.p5_1);
        profile5Image2 = findViewById(R.id.p5_2);
        profile5Image3 = findViewById(R.id.p5_3);
        profile5Image4 = findViewById(R.id.p5_4);
        profile5Image5 = findViewById(R.id.p5_5);
        profile6Image1 = findViewById(R.id.p6_1);
        profile6Image2 = findViewById(R.id.p6_2);
        profile6Image3 = findViewById(R.id.p6_3);
        profile6Image4 = findViewById(R.id.p6_4);
        profile6Image5 = findViewById(R.id.p6_5);
        profile6Image6 = findViewById(R.id.p6_6);
        profile7Image1 = findViewById(R.id.p7_1);
        profile7Image2 = findViewById(R.id.p7_2);
        profile7Image3 = findViewById(R.id.p7_3);
        profile7Image4 = findViewById(R.id.p7_4);
        profile7Image5 = findViewById(R.id.p7_5);
        profile7Image6 = findViewById(R.id.p7_6);
        profile7Last = findViewById(R.id.p7_7);
        // Each array's length equals its group size. Indexing past that size, for example a third
        // photo for a two-member frame, would throw.
        profile2Images = new CircleImageView[]{profile2Image1, profile2Image2};
        profile3Images = new CircleImageView[]{profile3Image1, profile3Image2, profile3Image3};
        profile4Images = new CircleImageView[]{profile4Image1, profile4Image2, profile4Image3, profile4Image4};
        profile5Images = new CircleImageView[]{profile5Image1, profile5Image2, profile5Image3, profile5Image4, profile5Image5};
        profile6Images = new CircleImageView[]{profile6Image1, profile6Image2, profile6Image3, profile6Image4, profile6Image5, profile6Image6};
        // The seven-member array gets seven entries, with p7_7 last, so groups of more than seven
        // show their first seven photos.
        profile7Images = new CircleImageView[]{
                profile7Image1, profile7Image2, profile7Image3,
                profile7Image4, profile7Image5, profile7Image6,
                profile7Last
        };

        // The title is black in both the expanded and the collapsed state, and the expanded title
        // starts 40 pixels in; setExpandedTitleMarginStart takes pixels, not dp.
        collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this, R.color.black));
        collapsingToolbar.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.black));
        collapsingToolbar.setTitle(getResources().getString(R.string.app_name));
        collapsingToolbar.setExpandedTitleMarginStart(40);

        // Vertical and not reversed, so index 0 of the adapter's data, the pinned marker row when
        // there is one, is drawn at the top.
        recyclerView.setLayoutManager(new SmoothLinearLayoutManager(this,RecyclerView.VERTICAL,false));
        // Adds the elastic overscroll effect on the vertical axis to the conversation list.
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);

    }

    /**
     * Routes clicks on the home, contacts, filter, menu, compose, done, read, delete, junk and
     * clear views into onClick, and attaches the search watcher. Call it after initViews, since it
     * reads the view fields.
     */
    private void bindListeners() {
        homeLayout.setOnClickListener(this);
        contactsLayout.setOnClickListener(this);
        filterLayout.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        newMessageButton.setOnClickListener(this);
        doneText.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        readLayout.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        junkLayout.setOnClickListener(this);
        // Only onTextChanged does work. It runs on each edit, including programmatic setText
        // calls, so clearing the text anywhere resets the list shown.
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A non-empty query shows matches from the current view. An empty query restores
                // and re-sorts the unsearched lists.
                if (!TextUtils.isEmpty(s.toString())) {
                    clearButton.setVisibility(View.VISIBLE);
                    // The query and every compared field are lowercased, so the match ignores
                    // case: query "PAY" matches a message "payment due".
                    String charString = s.toString().toLowerCase();
                    filteredList.clear();
                    filteredUnknownList.clear();
                    // Any title other than the app name is a filter view. Its search runs over the
                    // knownList and unknownList snapshots, so results never include conversations
                    // outside the chosen filter.
                    if (!toolbar.getTitle().equals(getString(R.string.app_name))) {
                        filteredList.clear();
                        filteredUnknownList.clear();
                        // Main-list entries need a name, address and message, all non-null. The
                        // first check also skips the null marker at index 0.
                        for (int i = 0; i < knownList.size(); i++) {
                            if (knownList.get(i) == null || knownList.get(i).getName() == null || knownList.get(i).getAddress() == null || knownList.get(i).getMessage() == null)
                                continue;

                            String name = knownList.get(i).getName().toLowerCase();
                            String number = knownList.get(i).getAddress().toLowerCase();
                            String message = knownList.get(i).getMessage().toLowerCase();
                            // A conversation matches when the query appears anywhere in its name,
                            // number or last message. For example, "010" matches an address
                            // containing those digits even when the name does not.
                            if (name.contains(charString) || number.contains(charString) || message.contains(charString))
                                filteredList.add(knownList.get(i));
                        }
                        // Pinned entries match on name or address only, not on the message. This
                        // loop reads each entry without a null check, so the snapshot must hold no
                        // nulls.
                        for (int i = 0; i < unknownList.size(); i++) {
                            if (unknownList.get(i).getName() == null || unknownList.get(i).getAddress() == null)
                                continue;
                            String name = unknownList.get(i).getName().toLowerCase();
                            String number = unknownList.get(i).getAddress().toLowerCase();
                            if (name.contains(charString) || number.contains(charString))
                                filteredUnknownList.add(unknownList.get(i));
                        }
                    } else {
                        // On the home list the search runs over the full conversations and pinned
                        // lists.
                        for (int i = 0; i < conversations.size(); i++) {
                            if (conversations.get(i) == null || conversations.get(i).getName() == null || conversations.get(i).getAddress() == null || conversations.get(i).getMessage() == null)
                                continue;
                            String name = conversations.get(i).getName().toLowerCase();
                            String number = conversations.get(i).getAddress().toLowerCase();
                            String message = conversations.get(i).getMessage().toLowerCase();
                            if (name.contains(charString) || number.contains(charString) || message.contains(charString))
                                filteredList.add(conversations.get(i));
                        }
                        for (int i = 0; i < contactConversations.size(); i++) {
                            if (contactConversations.get(i).getName() == null || contactConversations.get(i).getAddress() == null)
                                continue;
                            String name = contactConversations.get(i).getName().toLowerCase();
                            String number = contactConversations.get(i).getAddress().toLowerCase();
                            if (name.contains(charString) || number.contains(charString))
                                filteredUnknownList.add(contactConversations.get(i));
                        }
                    }
                    // pinned matches show under the marker, as on the home list
                    if (filteredUnknownList.size() > 0)
                        filteredList.add(0, null);
                    // The adapter receives the filtered lists directly, so later edits to
                    // filteredList show up on its next refresh.
                    if (adapter != null) {
                        adapter.setData(filteredList, filteredUnknownList);
                    }
                    // Shows the empty state when the query matches nothing in either list.
                    if (filteredList.size() == 0 && filteredUnknownList.size() == 0) {
                        noSmsLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        noSmsLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                } else {
                    // An empty query hides the clear button and restores the current view,
                    // re-sorting first, because events may have changed timestamps while the
                    // search was shown.
                    clearButton.setVisibility(View.GONE);
                    if (toolbar.getTitle().equals(getString(R.string.app_name))) {
                        if (conversations.size() > 0) {
                            // When index 0 is a real conversation, the list has no marker and is
                            // sorted as is. Otherwise the marker is removed, the rest sorted, and
                            // the null put back at index 0, so it keeps its place at the top.
                            if (conversations.get(0) != null) {
                                Collections.sort(conversations, new Comparator<ConversationInfo>() {
                                    @Override
                                    public int compare(ConversationInfo o1, ConversationInfo o2) {
                                        // Newest first: diff is o2 minus o1, so a larger timestamp
                                        // for o1 gives a negative diff and -1, placing o1 earlier.
                                        // Timestamps 300, 100 and 200 sort to 300, 200, 100.
                                        if (o1 == null || o2 == null) {
                                            return -1;
                                        }
                                        long diff = o2.getTimestamp() - o1.getTimestamp();
                                        if (diff < 0) {
                                            return -1;

                                        } else if (diff == 0) {
                                            return 0;
                                        } else {
                                            return 1;
                                        }
                                    }
                                });
                            } else {
                                conversations.remove(0);
                                Collections.sort(conversations, new Comparator<ConversationInfo>() {
                                    @Override
                                    public int compare(ConversationInfo o1, ConversationInfo o2) {
                                        if (o1 == null || o2 == null) {
                                            return -1;
                                        }
                                        long diff = o2.getTimestamp() - o1.getTimestamp();
                                        if (diff < 0) {
                                            return -1;

                                        } else if (diff == 0) {
                                            return 0;
                                        } else {
                                            return 1;
                                        }
                                    }
                                });
                                conversations.add(0, null);
                            }
                        }
                        // The pinned list is sorted with the same newest-first rule before both
                        // lists go back to the adapter.
                        Collections.sort(contactConversations, new Comparator<ConversationInfo>() {
                            @Override
                            public int compare(ConversationInfo o1, ConversationInfo o2) {
                                if (o1 == null || o2 == null) {
                                    return -1;
                                }
                                long diff = o2.getTimestamp() - o1.getTimestamp();
                                if (diff < 0) {
                                    return -1;

                                } else if (diff == 0) {
                                    return 0;
                                } else {
                                    return 1;
                                }
                            }
                        });
                        if (adapter != null) {
                            adapter.setData(conversations, contactConversations);
                        }
                        // The empty state follows the restored home lists, not the last search
                        // result.
                        if (conversations.size() == 0 && contactConversations.size() == 0) {
                            noSmsLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            noSmsLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // In a filter view the snapshots are restored instead, with the same
                        // marker handling, so the view returns to what the filter produced.
                        if (knownList.size() > 0) {
                            if (knownList.get(0) != null) {
                                Collections.sort(knownList, new Comparator<ConversationInfo>() {
                                    @Override
                                    public int compare(ConversationInfo o1, ConversationInfo o2) {
                                        if (o1 == null || o2 == null) {
                                            return -1;
                                        }
                                        long diff = o2.getTimestamp() - o1.getTimestamp();
                                        if (diff < 0) {
                                            return -1;

                                        } else if (diff == 0) {
                                            return 0;
                                        } else {
                                            return 1;
                                        }
                                    }
                                });
                            } else {
                                knownList.remove(0);
                                Collections.sort(knownList, new Comparator<ConversationInfo>() {
                                    @Override
                                    public int compare(ConversationInfo o1, ConversationInfo o2) {
                                        if (o1 == null || o2 == null) {
                                            return -1;
                                        }
                                        long diff = o2.getTimestamp() - o1.getTimestamp();
                                        if (diff < 0) {
                                            return -1;

                                        } else if (diff == 0) {
                                            return 0;
                                        } else {
                                            return 1;
                                        }
                                    }
                                });
                                // The marker goes back only when it was there before the sort,
                                // matching the filter view's original layout.
                                knownList.add(0, null);
                            }
                        }

                        // The pinned snapshot is sorted on its own; it never holds a marker.
                        Collections.sort(unknownList, new Comparator<ConversationInfo>() {
                            @Override
                            public int compare(ConversationInfo o1, ConversationInfo o2) {

                                if (o1 == null || o2 == null) {
                                    return -1;
                                }
                                long diff = o2.getTimestamp() - o1.getTimestamp();
                                if (diff < 0) {
                                    return -1;

                                } else if (diff == 0) {
                                    return 0;
                                } else {
                                    return 1;
                                }
                            }
                        });

                        if (adapter != null) {
                            adapter.setData(knownList, unknownList);
                        }
                        // Visibility follows the restored snapshots, so a filter with no
                        // conversations shows the empty state again.
                        if (knownList.size() == 0 && unknownList.size() == 0) {
                            noSmsLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            noSmsLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Order matters here: the theme before setContentView, views before the adapter, the adapter
     * before the loaders and intent handling that touch it, and the EventBus registration before
     * any event can arrive.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first argument sets the log level written to logcat, the second the level shown as
        // on-screen alerts, which is off here.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        // OneSignal Initialization
        OneSignal.initWithContext(this);

        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");

        // Portrait orientation is requested on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The night mode comes from the app setting and is applied before setContentView, so the
        // layout inflates with the chosen theme.
        if (AppMain.getDark()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        setContentView(R.layout.activity_home);
        // The banner is loaded into llBanner only when AdConfig enables it; otherwise that
        // container stays as the layout defines it.
        if (new AdConfig(this).isBannerEnabled()) {
            AdManager.getInstance().showBanner(this, (ViewGroup) findViewById(R.id.llBanner));
        }

        bottomMenuLayout = findViewById(R.id.llBottomMenu);
        if (new AdConfig(this).isBottomMenuEnabled()) {
            bottomMenuLayout.setVisibility(View.VISIBLE);
        }else {
            bottomMenuLayout.setVisibility(View.GONE);
        }

        // Registration makes onMessageEvent receive MessageEvent posts; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // The static select-mode flags may still hold values from a previous instance, so they are
        // reset before the adapter reads them.
        instance = this;
        database = new MessageDatabase(this);
        isSelectMode = false;
        selectType = 0;
        ConversationAdapter.selectMode = false;
        initViews();
        // Type 0 gives the home list and type 1 the pinned list. Both are replaced with fresh
        // database reads on each creation.
        conversations = database.getConversations(0);
        contactConversations = database.getConversations(1);
        // Both lists are sorted newest first before setupAdapter inserts the marker, so the marker
        // is never part of this sort.
        Collections.sort(conversations, new Comparator<ConversationInfo>() {
            @Override
            public int compare(ConversationInfo o1, ConversationInfo o2) {
                return compareByDateDescNullNegative(o1, o2);
            }
        });

        Collections.sort(contactConversations, new Comparator<ConversationInfo>() {
            @Override
            public int compare(ConversationInfo o1, ConversationInfo o2) {
                return compareByDateDescNullNegative1(o1, o2);
            }
        });
        // Builds the adapter, adds the marker when pinned rows exist, and attaches the adapter on
        // the UI thread.
        setupAdapter(conversations, contactConversations);
        // Contacts load on a separate thread only when READ_CONTACTS is granted; loadContacts
        // hands its work to an executor and posts the result back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadContacts();
                }
            });
            thread.start();
        }
        // The SMS import needs both READ_SMS and READ_EXTERNAL_STORAGE. It runs off the UI thread
        // and posts each new row back through runOnUiThread.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadAllSms();
                }
            });
            thread.start();
        }
        // Music metadata is read into AppPaths.audioItems in the background when storage access is
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadMusic();
                }
            });
            thread.start();
        }
        // Listeners are attached after the adapter exists, so the search watcher can call setData
        // right away.
        bindListeners();
        // A "data" extra opens Message_Activity for that conversation, but only with READ_SMS
        // granted.
        if (getIntent().getSerializableExtra("data") != null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(Home_Activity.this, Message_Activity.class).putExtra("data", (ConversationInfo) getIntent().getSerializableExtra("data")));
                overridePendingTransition(R.anim.right_enter, R.anim.left_exit);
            }
        }
        // A "type" extra of 1 opens the new-message composer immediately.
        if (getIntent().getIntExtra("type", 0) == 1) {
            openMessageComposer("", "", 0);
        }
        // A send-to intent carries the recipients in its data string, for example "smsto:" and a
        // number. It is decoded, parsed into numbers, and handed to handleSendTo with any
        // "sms_body" text.
        if (Intent.ACTION_SENDTO.equals(getIntent().getAction())) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                handleSendTo(parseRecipients(Uri.decode(getIntent().getDataString())), getIntent().getStringExtra("sms_body"));
            }
        } else if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            handleSharedData(getIntent().getType(), getIntent().getParcelableExtra(Intent.EXTRA_STREAM), getIntent().getStringExtra(Intent.EXTRA_TEXT));
        }
        // The start ad shows at most once while AppMain.enabled stays true; the flag is set before
        // the ad is requested, so later creations skip it.
        if (!AppMain.enabled && new AdConfig(this).isStartAdEnabled()) {
            AppMain.enabled = true;
            AdManager.getInstance().showInterstitial(this, true, new AdCallback() {
                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdFailed() {

                }
            });
        }
    }

    /**
     * Newest first for non-null arguments; when either argument is null it returns 0, treating the
     * pair as equal. The EventBus new-conversation case and addConversationAtTop use it.
     */
    static int compareByDateDescNullZero(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Same body as compareByDateDescNullZero; addConversationAtTop uses it after removing the
     * marker.
     */
    static int compareByDateDescNullZero1(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns -1 whenever either argument is null; otherwise the same newest-first order. onCreate
     * sorts the home list with it before the marker is added.
     */
    static int compareByDateDescNullNegative(ConversationInfo o1, ConversationInfo o2) {
        if (o1 == null || o2 == null) {
            return -1;
        }
        long diff = o2.getTimestamp() - o1.getTimestamp();
        if (diff < 0) {
            return -1;

        } else if (diff == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Same body as compareByDateDescNullNegative; onCreate uses it for the pinned list.
     */
    static int compareByDateDescNullNegative1(ConversationInfo o1, ConversationInfo o2) {
        if (o1 == null || o2 == null) {
            return -1;
        }
        long diff = o2.getTimestamp() - o1.getTimestamp();
        if (diff < 0) {
            return -1;

        } else if (diff == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Same body as compareByDateDescNullZero, as are the copies numbered up to 22 below. This one
     * sorts the home list in updateConversationType when index 0 is a real conversation.
     */
    static int compareByDateDescNullZero2(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used in updateConversationType after the marker has been taken off the home list.
     */
    static int compareByDateDescNullZero3(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used in updateConversationType to re-sort the pinned list after a removal.
     */
    static int compareByDateDescNullZero4(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used in the Block branch of updateConversationType when filteredList starts with a real
     * conversation.
     */
    static int compareByDateDescNullZero5(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used in the Block branch of updateConversationType after the filter marker has been removed.
     */
    static int compareByDateDescNullZero6(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used when a matching conversation leaves filteredList and index 0 is a real conversation.
     */
    static int compareByDateDescNullZero7(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used when a matching conversation leaves filteredList and the marker has been removed first.
     */
    static int compareByDateDescNullZero8(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used to re-sort filteredUnknownList after a removal in updateConversationType.
     */
    static int compareByDateDescNullZero9(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used when an item returns to the home list with newType 1 and index 0 is a real
     * conversation.
     */
    static int compareByDateDescNullZero10(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used when an item returns to the home list with newType 1 and the marker has been removed
     * first.
     */
    static int compareByDateDescNullZero11(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used when an item is added to filteredList and index 0 is a real conversation.
     */
    static int compareByDateDescNullZero12(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used when an item is added to filteredList and the marker has been removed first.
     */
    static int compareByDateDescNullZero13(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used by addNewConversation when the home list has no marker.
     */
    static int compareByDateDescNullZero14(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used by addNewConversation after the marker has been removed.
     */
    static int compareByDateDescNullZero15(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used by handleIncomingMessage for location 1 after the marker has been removed.
     */
    static int compareByDateDescNullZero16(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used by handleIncomingMessage for location 2 when the home list has no marker.
     */
    static int compareByDateDescNullZero17(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used by handleIncomingMessage for location 2 after the marker has been removed.
     */
    static int compareByDateDescNullZero18(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used by handleIncomingMessage to sort the adapter's main list when it has no marker.
     */
    static int compareByDateDescNullZero19(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used by handleIncomingMessage to sort the adapter's main list after its marker has been
     * removed.
     */
    static int compareByDateDescNullZero20(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used by handleIncomingMessage to sort the adapter's pinned list.
     */
    static int compareByDateDescNullZero21(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Used by handleIncomingMessage for location 1 when the home list has no marker.
     */
    static int compareByDateDescNullZero22(ConversationInfo o1, ConversationInfo o2) {
        if (o1 != null && o2 != null) {
            long diff = o2.getTimestamp() - o1.getTimestamp();
            if (diff < 0) {
                return -1;

            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Puts the null marker at index 0 when there are pinned rows and the list does not already
     * start with one. Main [A, B] with pinned [P] becomes [null, A, B]; an empty main list with
     * pinned [P] becomes [null].
     */
    private void setupAdapter(ArrayList<ConversationInfo> conversations, ArrayList<ConversationInfo> contactsConversations) {
        if (contactsConversations.size() > 0 && (conversations.size() <= 0 || conversations.get(0) != null)) {
            conversations.add(0, null);
        }
        // Today and yesterday are formatted as dd/MM/yyyy, the same form the conversations' date
        // fields are written in elsewhere here.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis()));
        Calendar cal = Calendar.getInstance();
        // Subtracting one day through Calendar rolls across month and year ends, so on 1 March the
        // result is the last day of February.
        cal.add(Calendar.DATE, -1);
        String yesterday = new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime());
        // The adapter holds these two list objects, so later in-place edits to conversations and
        // contactConversations reach it without a new setData call.
        adapter = new ConversationAdapter(this, conversations, contactsConversations, today, yesterday, new ConversationAdapter.Listener() {
            @Override
            public void onSelectionChanged(int size) {
                // Ignores the size argument and reads selectedConversations directly, so the text
                // and colours always match the shared list.
                if (selectedConversations.size() > 0) {
                    // With three conversations selected this reads "3 Selected", and the delete
                    // and junk labels turn accent-coloured to show they are active.
                    countText.setText(selectedConversations.size() + " Selected");
                    deleteText.setTextColor(ContextCompat.getColor(Home_Activity.this, R.color.colorAccent));
                    junkText.setTextColor(ContextCompat.getColor(Home_Activity.this, R.color.colorAccent));
                } else {
                    countText.setText("0 Selected");
                    deleteText.setTextColor(ContextCompat.getColor(Home_Activity.this, R.color.gray));
                    junkText.setTextColor(ContextCompat.getColor(Home_Activity.this, R.color.gray));
                }
            }

            @Override
            public void onPinChanged(ConversationInfo conversation, int status) {
                // on the home list the adapter works on the same lists itself
                if (!toolbar.getTitle().equals(getString(R.string.app_name))) {
                    // Status 0 moves the conversation from the main list into the pinned list; any
                    // other status moves it back.
                    if (status == 0) {
                        for (int i = 0; i < Home_Activity.this.conversations.size(); i++) {
                            if (Home_Activity.this.conversations.get(i) != null) {
                                // Matching is by thread id, so a different object for the same
                                // thread still matches.
                                if (Home_Activity.this.conversations.get(i).getThreadId().equals(conversation.getThreadId())) {
                                    Home_Activity.this.conversations.remove(i);
                                    // When the pinned list is empty before this add, it is about
                                    // to gain its first entry, so the marker is inserted at index
                                    // 0 of the main list first.
                                    if (contactConversations.size() == 0) {
                                        Home_Activity.this.conversations.add(0, null);
                                    }
                                    // The conversation is appended and the pinned list re-sorted,
                                    // so its position depends only on its timestamp.
                                    contactConversations.add(conversation);
                                    Collections.sort(contactConversations, new Comparator<ConversationInfo>() {
                                        @Override
                                        public int compare(ConversationInfo o1, ConversationInfo o2) {
                                            if (o1 != null && o2 != null) {
                                                long diff = o2.getTimestamp() - o1.getTimestamp();
                                                if (diff < 0) {
                                                    return -1;
                                                } else if (diff == 0) {
                                                    return 0;
                                                }
                                                return 1;
                                            }
                                            return 0;
                                        }
                                    });
                                    // The loop stops after the first match, because the removal
                                    // has shifted the later indices.
                                    break;
                                }
                            }
                        }
                    } else {
                        // Unpinning: the conversation leaves the pinned list and joins the main
                        // list, which is then sorted without its marker.
                        for (int i = 0; i < contactConversations.size(); i++) {
                            if (contactConversations.get(i) != null) {
                                if (contactConversations.get(i).getThreadId().equals(conversation.getThreadId())) {
                                    contactConversations.remove(i);
                                    Home_Activity.this.conversations.add(conversation);
                                    // If the pinned list is now empty and a marker is present, the
                                    // marker is dropped for good.
                                    if (contactConversations.size() == 0 && Home_Activity.this.conversations.get(0) == null) {
                                        Home_Activity.this.conversations.remove(0);
                                    }
                                    // Any marker still at index 0 comes off before sorting and
                                    // goes back below only while pinned rows remain. Main [null,
                                    // A] with pinned [P] and P unpinned ends as [A, P] or [P, A]
                                    // by timestamp, with no marker.
                                    if (Home_Activity.this.conversations.get(0) == null) {
                                        Home_Activity.this.conversations.remove(0);
                                    }
                                    Collections.sort(Home_Activity.this.conversations, new Comparator<ConversationInfo>() {
                                        @Override
                                        public int compare(ConversationInfo o1, ConversationInfo o2) {
                                            if (o1 != null && o2 != null) {
                                                long diff = o2.getTimestamp() - o1.getTimestamp();
                                                if (diff < 0) {
                                                    return -1;
                                                } else if (diff == 0) {
                                                    return 0;
                                                }
                                                return 1;
                                            }
                                            return 0;
                                        }
                                    });
                                    // The marker returns to the top only when there are still
                                    // pinned rows.
                                    if (contactConversations.size() > 0) {
                                        Home_Activity.this.conversations.add(0, null);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });

        // Attaches the adapter on the UI thread. onCreate already runs there, so runOnUiThread
        // executes the runnable at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateList(conversations, contactsConversations);

            }
        });


    }

    /**
     * Attaches the current adapter to the list and shows the empty state when both lists are
     * empty. A list holding only the marker counts as non-empty.
     */
    public void updateList(ArrayList<ConversationInfo> conversations,ArrayList<ConversationInfo> contactsConversations) {
        recyclerView.setAdapter(adapter);
        if (conversations.size() == 0 && contactsConversations.size() == 0) {
            noSmsLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noSmsLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false for null or empty input; otherwise a "Name <address>" form is reduced to the
     * bracketed part before matching.
     */
    private static Boolean isEmailAddress(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        return emailPattern.matcher(extractAddress(str)).matches();
    }

    /**
     * Returns the input unchanged when it has no angle-bracket form, so a bare address or number
     * passes through.
     */
    private static String extractAddress(String address) {
        Matcher m = namePattern.matcher(address);
        if (m.matches()) {
            // Remove the name portion and keep the address
            address = m.group(2);
        }
        return address;
    }

    /**
     * Converts dp to pixels at the screen density and truncates the result: 30dp at density 2.0
     * gives 60, and at 1.5 gives 45.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Removes duplicate numbers with a set, asks the sending library for the telephony thread id
     * of that recipient set, and opens the existing conversation or a new unsaved one, with the
     * body prefilled through the "msg" extra and type 2.
     */
    private void handleSendTo(List<String> numbers, String msgTxt) {
        Set<String> recipients = new HashSet<>();
        for (int i = 0; i < numbers.size(); i++) {
            recipients.add(numbers.get(i));
        }
        // The same recipient set yields the same thread id, so a repeat send-to for a number
        // already in the database reopens its stored conversation.
        long id = com.klinker.android.send_message.Utils.getOrCreateThreadId(Home_Activity.this, recipients);
        if (database.hasConversation(id)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(Home_Activity.this, Message_Activity.class).putExtra("data", database.getConversation(id)).putExtra("type", 2).putExtra("msg", msgTxt));
                overridePendingTransition(R.anim.right_enter, R.anim.left_exit);
            }
        } else {
            // The new conversation's name and address join the numbers in their given order:
            // ["111", "222"] gives "111,222". The comma form is what marks a group in
            // loadProfileImages.
            if (numbers.size() > 0) {
                ConversationInfo conversationInfo = new ConversationInfo();
                String number = numbers.get(0);
                for (int i = 1; i < numbers.size(); i++) {
                    number += "," + numbers.get(i);
                }
                conversationInfo.setName(number);
                conversationInfo.setAddress(number);
                conversationInfo.setMessage(msgTxt);
                // The timestamp sets both the numeric sort key and the dd/MM/yyyy date string, so
                // they agree.
                Long timestamp = System.currentTimeMillis();
                conversationInfo.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date(timestamp)));
                conversationInfo.setDraft(null);
                conversationInfo.setKnown(0);
                conversationInfo.setThreadId(id);
                conversationInfo.setTimestamp(timestamp);
                conversationInfo.setType(0);
                conversationInfo.setUnreadCount(0);
                conversationInfo.setFlag(0);
                conversationInfo.setCategory(0);
                conversationInfo.setPhoto(null);
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(Home_Activity.this, Message_Activity.class).putExtra("data", conversationInfo).putExtra("type", 2).putExtra("msg", msgTxt));
                    overridePendingTransition(R.anim.right_enter, R.anim.left_exit);
                }
            }
        }
    }

    /**
     * Picks an attachment kind from the MIME type, copies the shared stream to a fixed temporary
     * file for that kind, and opens the composer with status 3 and the file's path. Shared plain
     * text with body text skips the copy and opens the composer with status 2.
     */
    private void handleSharedData(String type, Uri imageUri, String msgTxt) {
        String path = "";
        if (!TextUtils.isEmpty(type)) {
            String kind = null;
            // Only plain text is compared exactly; the other checks use contains, so "image/jpeg"
            // and "image/png" both select the image branch.
            if (type.equals("text/plain")) {
                if (!TextUtils.isEmpty(msgTxt)) {
                    openMessageComposer(msgTxt, "text", 2);
                }else {
                    kind = "a_text";
                    // Plain text shared as a stream without body text is copied to a .text file
                    // instead.
                    path = copyUriToFile(this, imageUri, new File(AppPaths.fileDir + "/" + "file_temp" + ".text"));
                }
            }else if (type.contains("image/")) {
                kind = "image";
                // Every shared image goes to the same image_temp.png path, so each share
                // overwrites the previous copy.
                path = copyUriToFile(this,imageUri, new File(AppPaths.imageDirectory+"/"+"image_temp"+".png"));
            }else if (type.contains("video/")) {
                kind = "video";
                path = copyUriToFile(this,imageUri, new File(AppPaths.videoDirectory+"/"+"video_temp"+".mp4"));
            }else if (type.contains("audio/")) {
                kind = "audio";
                path = copyUriToFile(this,imageUri, new File(AppPaths.audioDir+"/"+"audio_temp"+".mp3"));
            } else if (type.contains("application/pdf")) {
                kind = "a_pdf";
                path = copyUriToFile(this,imageUri, new File(AppPaths.fileDir+"/"+"file_temp"+".pdf"));
            } else if (type.contains("application/msword") || type.contains("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                // Both the older and the newer word-processing types map to the same "word" kind
                // and .doc file name; the presentation and spreadsheet checks below do the same
                // for their kinds.
                kind = "word";
                path = copyUriToFile(this,imageUri, new File(AppPaths.fileDir+"/"+"file_temp"+".doc"));
            } else if (type.contains("application/vnd.ms-powerpoint") || type.contains("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                kind = "ppt";
                path = copyUriToFile(this,imageUri, new File(AppPaths.fileDir+"/"+"file_temp"+".ppt"));
            } else if (type.contains("application/vnd.ms-excel") || type.contains("vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                kind = "xls";
                path = copyUriToFile(this,imageUri, new File(AppPaths.fileDir+"/"+"file_temp"+".xls"));
            }
            // kind stays null for unrecognised types and for plain text shared with body text, so
            // nothing more opens in those cases. The path passed on is whatever copyUriToFile
            // returned.
            if (kind != null)
                openMessageComposer(path, kind, 3);
        }
    }

    /**
     * The scheme prefixes are removed, the rest is split on commas and each recipient is
     * normalized, so "smsto:+1 555-010-0009" gives "+15550100009". An empty string gives a
     * single empty recipient.
     */
    public List<String> parseRecipients(String data) {
        data = data.replace("sms:", "");
        data = data.replace("smsto:", "");
        data = data.replace("mms:", "");
        data = data.replace("mmsto:", "");
        // Arrays.asList returns a fixed-size list that still supports replacing elements, so
        // replaceAll can normalise each recipient in place; adding or removing elements would
        // throw.
        List<String> recipients = Arrays.asList(data.split(","));
        recipients.replaceAll(Home_Activity::normalizeNumber);
        return recipients;
    }

    /**
     * Status 0 removes the thread from both lists and the database. Other statuses update its
     * last-message text from the item, "Location" for location bodies and "Multi Media" for
     * non-SMS items, and store it with the item's date.
     */
    public void handleMessageStatus(ConversationInfo conversationInfo, int status, ImageItem item) {
        if (status == 0) {
            for (int i = 0; i < conversations.size(); i++) {
                if (conversations.get(i) != null) {
                    if (conversations.get(i).getThreadId().equals(conversationInfo.getThreadId())) {
                        conversations.remove(i);
                        database.deleteConversation(conversationInfo.getThreadId());
                        // The adapter is refreshed right after each removal, so the row disappears
                        // even if the thread is not found in the pinned loop.
                        adapter.setData(conversations, contactConversations);
                        break;
                    }
                }
            }
            for (int i = 0; i < contactConversations.size(); i++) {
                // Pinned entries are read without a null check, so this relies on the pinned list
                // holding no nulls.
                if (contactConversations.get(i).getThreadId().equals(conversationInfo.getThreadId())) {
                    contactConversations.remove(i);
                    database.deleteConversation(conversationInfo.getThreadId());
                    adapter.setData(conversations, contactConversations);
                    break;
                }
            }
        } else {
            int isContainIndex = -1;
            // The transport type decides the snippet text: SMS bodies are stored, anything else is
            // stored as "Multi Media".
            if (item.getTransportType().equals("sms")) {
                if (conversationInfo.getType() == 1) {
                    for (int i = 0; i < contactConversations.size(); i++) {
                        if (contactConversations.get(i).getThreadId().equals(conversationInfo.getThreadId())) {
                            isContainIndex = i;
                            break;
                        }
                    }
                    // A body containing AppPaths.locationTag is shown as "Location" instead of its
                    // raw text.
                    if (item.getBody().contains(AppPaths.locationTag)) {
                        conversationInfo.setMessage("Location");
                    } else {
                        conversationInfo.setMessage(item.getBody());
                    }
                    if (isContainIndex != -1) {
                        contactConversations.set(isContainIndex, conversationInfo);
                        // Pinned rows are drawn inside adapter position 0, the marker row, so a
                        // pinned change refreshes that row.
                        adapter.notifyItemChanged(0);
                    }
                } else {
                    for (int i = 0; i < conversations.size(); i++) {
                        if (conversations.get(i) != null) {
                            if (conversations.get(i).getThreadId().equals(conversationInfo.getThreadId())) {
                                isContainIndex = i;
                                break;
                            }
                        }
                    }
                    if (item.getBody().contains(AppPaths.locationTag)) {
                        conversationInfo.setMessage("Location");
                    } else {
                        conversationInfo.setMessage(item.getBody());
                    }
                    if (isContainIndex != -1) {
                        conversations.set(isContainIndex, conversationInfo);
                        // Main-list indices include the marker, so index i in conversations is
                        // also the adapter position to refresh.
                        adapter.notifyItemChanged(isContainIndex);
                    }
                }
                // The item's date is a millisecond string and is parsed to a long; a non-numeric
                // date throws NumberFormatException. The unread count is stored as 0.
                database.updateConversation(conversationInfo.getThreadId(), item.getBody(), Long.parseLong(item.getDate()), conversationInfo.getType(), 0);
            } else {
                conversationInfo.setMessage("Multi Media");
                if (conversationInfo.getType() == 1) {
                    for (int i = 0; i < contactConversations.size(); i++) {
                        if (contactConversations.get(i).getThreadId().equals(conversationInfo.getThreadId())) {
                            isContainIndex = i;
                            break;
                        }
                    }
                    if (isContainIndex != -1) {
                        contactConversations.set(isContainIndex, conversationInfo);
                        adapter.notifyItemChanged(0);
                    }
                } else {
                    for (int i = 0; i < conversations.size(); i++) {
                        if (conversations.get(i) != null) {
                            if (conversations.get(i).getThreadId().equals(conversationInfo.getThreadId())) {
                                isContainIndex = i;
                                break;
                            }
                        }
                    }
                    if (isContainIndex != -1) {
                        conversations.set(isContainIndex, conversationInfo);
                        adapter.notifyItemChanged(isContainIndex);
                    }
                }
                // Multimedia items store the fixed "Multi Media" text with the item's timestamp
                // and an unread count of 0.
                database.updateConversation(conversationInfo.getThreadId(), "Multi Media", Long.parseLong(item.getDate()), conversationInfo.getType(), 0);
            }
        }

    }

    /**
     * Removes the first element equal to the argument by equals(); other entries for the same
     * thread stay.
     */
    public void removeFromConversations(ConversationInfo conversationInfo) {
        if (conversations.contains(conversationInfo)) {
            conversations.remove(conversationInfo);
        }
    }

    /**
     * Removes the first equal element from the pinned list; the adapter is not notified here.
     */
    public void removeFromContacts(ConversationInfo conversationInfo) {
        if (contactConversations.contains(conversationInfo)) {
            contactConversations.remove(conversationInfo);
        }
    }

    // A deleted or junked conversation also leaves the filter view's lists and their search copies.
    private void removeFromFilterLists(ConversationInfo conversationInfo) {
        filteredList.remove(conversationInfo);
        filteredUnknownList.remove(conversationInfo);
        knownList.remove(conversationInfo);
        unknownList.remove(conversationInfo);
    }

    /**
     * newType 0 takes the thread out of the lists of the current view. newType 1 sets the item to
     * type 0 and adds it to the home list. The toolbar title decides which display lists change
     * and which one the adapter receives.
     */
    public void updateConversationType(int newType, ConversationInfo item) {
        if (newType == 0) {
            if (toolbar.getTitle().equals(getString(R.string.app_name))) {
                // the index only advances when nothing was removed, so every match is removed
                int i = 0;
                // Every home-list entry with the item's thread id is removed, and the list
                // re-sorted with its marker kept at the top.
                while (i < conversations.size()) {
                    if (conversations.get(i) != null && conversations.get(i).getThreadId().equals(item.getThreadId())) {
                        conversations.remove(i);
                        // After a removal the list may have shrunk to nothing, so the marker
                        // checks only run on a non-empty list.
                        if (conversations.size() > 0) {
                            if (conversations.get(0) != null) {
                                Collections.sort(conversations, new Comparator<ConversationInfo>() {
                                    @Override
                                    public int compare(ConversationInfo o1, ConversationInfo o2) {
                                        return compareByDateDescNullZero2(o1, o2);
                                    }
                                });
                            } else {
                                conversations.remove(0);
                                Collections.sort(conversations, new Comparator<ConversationInfo>() {
                                    @Override
                                    public int compare(ConversationInfo o1, ConversationInfo o2) {
                                        return compareByDateDescNullZero3(o1, o2);
                                    }
                                });
                                // The marker is put back only while pinned rows exist, so removing
                                // the last main entry of a list without pins leaves an empty list.
                                if (contactConversations.size() > 0) {
                                    conversations.add(0, null);
                                }
                            }
                        }
                        adapter.setData(conversations, contactConversations);
                        continue;
                    }
                    i++;
                }

                // Only the first pinned entry with the thread id is removed.
                for (int j = 0; j < contactConversations.size(); j++) {
                    if (contactConversations.get(j) != null && contactConversations.get(j).getThreadId().equals(item.getThreadId())) {
                        contactConversations.remove(j);
                        Collections.sort(contactConversations, new Comparator<ConversationInfo>() {
                            @Override
                            public int compare(ConversationInfo o1, ConversationInfo o2) {
                                return compareByDateDescNullZero4(o1, o2);
                            }
                        });
                        adapter.setData(conversations, contactConversations);
                        break;
                    }
                }
                // The empty state follows the home lists after the removals.
                if (conversations.size() == 0 && contactConversations.size() == 0) {
                    noSmsLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    noSmsLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } else {
                // In the Block view the thread leaves the home and pinned lists, but the item is
                // added to the displayed filteredList.
                if (toolbar.getTitle().equals("Block")) {
                    for (int i = 0; i < conversations.size(); i++) {
                        if (conversations.get(i) != null) {
                            if (conversations.get(i).getThreadId().equals(item.getThreadId())) {
                                conversations.remove(i);
                                break;
                            }
                        }
                    }
                    for (int i = 0; i < contactConversations.size(); i++) {
                        if (contactConversations.get(i) != null) {
                            if (contactConversations.get(i).getThreadId().equals(item.getThreadId())) {
                                contactConversations.remove(i);
                                break;
                            }
                        }
                    }
                    filteredList.add(item);
                    // When filteredList starts with a marker, it is taken off, the list sorted,
                    // and the marker put back only if filteredUnknownList has entries.
                    if (filteredList.get(0) != null)
                        Collections.sort(filteredList, new Comparator<ConversationInfo>() {
                            @Override
                            public int compare(ConversationInfo o1, ConversationInfo o2) {
                                return compareByDateDescNullZero5(o1, o2);
                            }
                        });
                    else {
                        filteredList.remove(0);
                        Collections.sort(filteredList, new Comparator<ConversationInfo>() {
                            @Override
                            public int compare(ConversationInfo o1, ConversationInfo o2) {
                                return compareByDateDescNullZero6(o1, o2);
                            }
                        });
                        if (filteredUnknownList.size() > 0)
                            filteredList.add(0, null);
                    }
                    adapter.setData(filteredList, filteredUnknownList);
                } else {
                    // In the other filter views the thread leaves the home and pinned lists and
                    // also every matching entry of filteredList.
                    for (int i = 0; i < conversations.size(); i++) {
                        if (conversations.get(i) != null) {
                            if (conversations.get(i).getThreadId().equals(item.getThreadId())) {
                                conversations.remove(i);
                                break;
                            }
                        }
                    }
                    for (int i = 0; i < contactConversations.size(); i++) {
                        if (contactConversations.get(i) != null) {
                            if (contactConversations.get(i).getThreadId().equals(item.getThreadId())) {
                                contactConversations.remove(i);
                                break;
                            }
                        }
                    }
                    int i = 0;
                    // The index advances only when nothing was removed, so consecutive matches are
                    // all removed.
                    while (i < filteredList.size()) {
                        if (filteredList.get(i) != null && filteredList.get(i).getThreadId().equals(item.getThreadId())) {
                            filteredList.remove(i);
                            if (filteredList.size() > 0) {
                                if (filteredList.get(0) != null) {
                                    Collections.sort(filteredList, new Comparator<ConversationInfo>() {
                                        @Override
                                        public int compare(ConversationInfo o1, ConversationInfo o2) {
                                            return compareByDateDescNullZero7(o1, o2);
                                        }
                                    });
                                } else {
                                    filteredList.remove(0);
                                    Collections.sort(filteredList, new Comparator<ConversationInfo>() {
                                        @Override
                                        public int compare(ConversationInfo o1, ConversationInfo o2) {
                                            return compareByDateDescNullZero8(o1, o2);
                                        }
                                    });
                                    if (filteredUnknownList.size() > 0) {
                                        filteredList.add(0, null);
                                    }
                                }
                            }
                            adapter.setData(filteredList, filteredUnknownList);
                            continue;
                        }
                        i++;
                    }
                    // Only the first pinned filter entry with the thread id is removed, followed
                    // by a re-sort and refresh.
                    for (int j = 0; j < filteredUnknownList.size(); j++) {
                        if (filteredUnknownList.get(j) != null) {
                            if (filteredUnknownList.get(j).getThreadId().equals(item.getThreadId())) {
                                filteredUnknownList.remove(j);
                                Collections.sort(filteredUnknownList, new Comparator<ConversationInfo>() {
                                    @Override
                                    public int compare(ConversationInfo o1, ConversationInfo o2) {
                                        return compareByDateDescNullZero9(o1, o2);
                                    }
                                });
                                adapter.setData(filteredList, filteredUnknownList);
                                break;
                            }
                        }
                    }
                    // The empty state follows the filter lists, so removing a filter view's last
                    // conversation shows it.
                    if (filteredList.size() == 0 && filteredUnknownList.size() == 0) {
                        noSmsLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        noSmsLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (newType == 1) {
            // The item becomes type 0 before joining the home list, which only holds type-0 rows.
            item.setType(0);
            conversations.add(item);
            // If index 0 is a marker it is lifted off for the sort and put back only while pinned
            // rows exist.
            if (conversations.get(0) != null)
                Collections.sort(conversations, new Comparator<ConversationInfo>() {
                    @Override
                    public int compare(ConversationInfo o1, ConversationInfo o2) {
                        return compareByDateDescNullZero10(o1, o2);
                    }
                });
            else {
                conversations.remove(0);
                Collections.sort(conversations, new Comparator<ConversationInfo>() {
                    @Override
                    public int compare(ConversationInfo o1, ConversationInfo o2) {
                        return compareByDateDescNullZero11(o1, o2);
                    }
                });
                if (contactConversations.size() > 0)
                    conversations.add(0, null);
            }
            // On the home list the adapter simply gets the updated home lists.
            if (toolbar.getTitle().equals(getString(R.string.app_name))) {
                adapter.setData(conversations, contactConversations);
            } else if (!toolbar.getTitle().equals("Block")) {
                // In filter views other than Block, the item is appended to filteredList and
                // sorted with the same marker handling.
                filteredList.add(item);
                if (filteredList.get(0) == null) {
                    filteredList.remove(0);
                    Collections.sort(filteredList, new Comparator<ConversationInfo>() {
                        @Override
                        public int compare(ConversationInfo o1, ConversationInfo o2) {
                            return compareByDateDescNullZero13(o1, o2);
                        }
                    });
                    if (filteredUnknownList.size() > 0)
                        filteredList.add(0, null);
                } else {
                    Collections.sort(filteredList, new Comparator<ConversationInfo>() {
                        @Override
                        public int compare(ConversationInfo o1, ConversationInfo o2) {
                            return compareByDateDescNullZero12(o1, o2);
                        }
                    });

                }
                adapter.setData(filteredList, filteredUnknownList);
            } else {
                // In the Block view the first filteredList entry with the item's thread id is
                // removed instead, and the empty state is updated.
                for (int i = 0; i < filteredList.size(); i++) {
                    if (filteredList.get(i) != null && filteredList.get(i).getThreadId().equals(item.getThreadId())) {
                        filteredList.remove(i);
                        adapter.setData(filteredList, filteredUnknownList);
                        break;
                    }
                }
                if (filteredList.size() == 0 && filteredUnknownList.size() == 0) {
                    noSmsLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    noSmsLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sets the flag on the matching entries by thread id. On the home list the changed row is
     * redrawn; in a filter view the home and pinned lists change silently and only the filter rows
     * are redrawn.
     */
    public void updateConversationFlag(int flag, ConversationInfo item) {
        if (toolbar.getTitle().equals(getString(R.string.app_name))) {
            for (int i = 0; i < conversations.size(); i++) {
                // A null item matches nothing, so every loop ends without changes.
                if (conversations.get(i) != null && item!=null && conversations.get(i).getThreadId().equals(item.getThreadId())) {
                    conversations.get(i).setFlag(flag);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
            for (int i = 0; i < contactConversations.size(); i++) {
                if (contactConversations.get(i) != null && item!=null && contactConversations.get(i).getThreadId().equals(item.getThreadId())) {
                    contactConversations.get(i).setFlag(flag);
                    // A pinned match is redrawn through adapter position 0, where the pinned rows
                    // live.
                    adapter.notifyItemChanged(0);
                    break;
                }
            }
        } else {
            // In filter views built from the home lists, filteredList holds the same objects, so a
            // flag set here may already show there; the loops below set it again and redraw.
            for (int i = 0; i < conversations.size(); i++) {
                if (conversations.get(i) != null && item!=null && conversations.get(i).getThreadId().equals(item.getThreadId())) {
                    conversations.get(i).setFlag(flag);
                    break;
                }
            }
            for (int i = 0; i < contactConversations.size(); i++) {
                if (contactConversations.get(i) != null && item!=null && contactConversations.get(i).getThreadId().equals(item.getThreadId())) {
                    contactConversations.get(i).setFlag(flag);
                    break;
                }
            }
            for (int i = 0; i < filteredList.size(); i++) {
                if (filteredList.get(i) != null && item!=null && filteredList.get(i).getThreadId().equals(item.getThreadId())) {
                    filteredList.get(i).setFlag(flag);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
            for (int i = 0; i < filteredUnknownList.size(); i++) {
                if (filteredUnknownList.get(i) != null && item!=null && filteredUnknownList.get(i).getThreadId().equals(item.getThreadId())) {
                    filteredUnknownList.get(i).setFlag(flag);
                    adapter.notifyItemChanged(0);
                    break;
                }
            }
        }
    }

    /**
     * Only RESULT_OK results do anything. Request 100 comes back from Drawer_Activity and picks
     * the view; requests 103 to 106 bring attachment choices for the open composer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Clearing the search fires the watcher, which restores the current view's unsearched
            // lists before the new view is built.
            if (!TextUtils.isEmpty(searchView.getText().toString().trim()))
                searchView.setText("");
            if (requestCode == 100) {
                // data must be non-null here; its "type" extra selects the view, and unknown
                // values leave everything unchanged.
                int menuType = data.getIntExtra("type", 0);
                switch (menuType) {
                    // View 0 returns to the home lists and the app-name title, with the menu and
                    // compose buttons visible.
                    case 0:
                        if (adapter != null)
                            adapter.setData(conversations, contactConversations);
                        if (conversations.size() == 0 && contactConversations.size() == 0) {
                            noSmsLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            noSmsLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        toolbar.setTitle(getString(R.string.app_name));
                        collapsingToolbar.setTitle(getString(R.string.app_name));
                        menuButton.setVisibility(View.VISIBLE);
                        newMessageButton.setVisibility(View.VISIBLE);
                        break;
                    // The Known view keeps conversations whose known flag is 1. Both filter lists
                    // are rebuilt from the home lists and copied into the snapshots used by
                    // search.
                    case 1:
                        filteredList.clear();
                        filteredUnknownList.clear();
                        knownList.clear();
                        unknownList.clear();
                        if (conversations.size() > 0) {
                            // When index 0 is the marker the scan starts at 1; the null check
                            // inside also skips it.
                            if (conversations.get(0) != null) {
                                for (int i = 0; i < conversations.size(); i++) {
                                    if (conversations.get(i) != null && conversations.get(i).getKnown() == 1)
                                        filteredList.add(conversations.get(i));
                                }
                            } else {
                                for (int i = 1; i < conversations.size(); i++) {
                                    if (conversations.get(i) != null && conversations.get(i).getKnown() == 1)
                                        filteredList.add(conversations.get(i));
                                }
                            }
                        }
                        for (int i = 0; i < contactConversations.size(); i++) {
                            if (contactConversations.get(i) != null && contactConversations.get(i).getKnown() == 1)
                                filteredUnknownList.add(contactConversations.get(i));
                        }
                        // The filter list gets its own marker only when pinned rows passed the
                        // filter, matching the home-list layout.
                        if (filteredUnknownList.size() > 0)
                            filteredList.add(0, null);
                        // The snapshots share the same conversation objects; later searches only
                        // filter these lists and never copy the entries.
                        knownList.addAll(filteredList);
                        unknownList.addAll(filteredUnknownList);
                        if (adapter != null)
                            adapter.setData(filteredList, filteredUnknownList);
                        if (filteredList.size() == 0 && filteredUnknownList.size() == 0) {
                            noSmsLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            noSmsLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        // The title set here is the string every title check compares against, so
                        // these literals must match the ones tested in loadAllSms and
                        // updateConversationType.
                        toolbar.setTitle("Known");
                        collapsingToolbar.setTitle("Known");
                        menuButton.setVisibility(View.VISIBLE);
                        newMessageButton.setVisibility(View.VISIBLE);
                        break;
                    // The Unknown view keeps conversations whose known flag is 0, built the same
                    // way as the Known view.
                    case 2:
                        filteredList.clear();
                        filteredUnknownList.clear();
                        knownList.clear();
                        unknownList.clear();
                        if (conversations.size() > 0) {
                            if (conversations.get(0) != null) {
                                for (int i = 0; i < conversations.size(); i++) {
                                    if (conversations.get(i) != null && conversations.get(i).getKnown() == 0)
                                        filteredList.add(conversations.get(i));
                                }
                            } else {
                                for (int i = 1; i < conversations.size(); i++) {
                                    if (conversations.get(i) != null && conversations.get(i).getKnown() == 0)
                                        filteredList.add(conversations.get(i));
                                }
                            }
                        }
                        for (int i = 0; i < contactConversations.size(); i++) {
                            if (contactConversations.get(i) != null && contactConversations.get(i).getKnown() == 0)
                                filteredUnknownList.add(contactConversations.get(i));
                        }
                        if (filteredUnknownList.size() > 0)
                            filteredList.add(0, null);
                        knownList.addAll(filteredList);
                        unknownList.addAll(filteredUnknownList);
                        if (adapter != null)
                            adapter.setData(filteredList, filteredUnknownList);
                        if (filteredList.size() == 0 && filteredUnknownList.size() == 0) {
                            noSmsLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            noSmsLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        toolbar.setTitle("Unknown");
                        collapsingToolbar.setTitle("Unknown");
                        menuButton.setVisibility(View.VISIBLE);
                        newMessageButton.setVisibility(View.VISIBLE);
                        break;
                    // The Transactions view keeps category 1, which loadAllSms assigns when the
                    // sender matches its sender pattern and the text contains masked digits.
                    case 3:
                        filteredList.clear();
                        filteredUnknownList.clear();
                        knownList.clear();
                        unknownList.clear();
                        if (conversations.size() > 0) {
                            if (conversations.get(0) != null) {
                                for (int i = 0; i < conversations.size(); i++) {
                                    if (conversations.get(i) != null && conversations.get(i).getCategory() == 1)
                                        filteredList.add(conversations.get(i));
                                }
                            } else {
                                for (int i = 1; i < conversations.size(); i++) {
                                    if (conversations.get(i) != null && conversations.get(i).getCategory() == 1)
                                        filteredList.add(conversations.get(i));
                                }
                            }
                        }
                        for (int i = 0; i < contactConversations.size(); i++) {
                            if (contactConversations.get(i) != null && contactConversations.get(i).getCategory() == 1)
                                filteredUnknownList.add(contactConversations.get(i));
                        }
                        if (filteredUnknownList.size() > 0)
                            filteredList.add(0, null);
                        knownList.addAll(filteredList);
                        unknownList.addAll(filteredUnknownList);
                        if (adapter != null)
                            adapter.setData(filteredList, filteredUnknownList);
                        if (filteredList.size() == 0 && filteredUnknownList.size() == 0) {
                            noSmsLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            noSmsLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        menuButton.setVisibility(View.VISIBLE);
                        newMessageButton.setVisibility(View.VISIBLE);
                        toolbar.setTitle("Transactions");
                        collapsingToolbar.setTitle("Transactions");
                        break;
                    // The Promotions view keeps category 2, assigned by loadAllSms to such senders
                    // when the text has no masked digits and no "otp".
                    case 4:
                        filteredList.clear();
                        filteredUnknownList.clear();
                        knownList.clear();
                        unknownList.clear();
                        if (conversations.size() > 0) {
                            if (conversations.get(0) != null) {
                                for (int i = 0; i < conversations.size(); i++) {
                                    if (conversations.get(i) != null && conversations.get(i).getCategory() == 2)
                                        filteredList.add(conversations.get(i));
                                }
                            } else {
                                for (int i = 1; i < conversations.size(); i++) {
                                    if (conversations.get(i) != null && conversations.get(i).getCategory() == 2)
                                        filteredList.add(conversations.get(i));
                                }
                            }
                        }
                        for (int i = 0; i < contactConversations.size(); i++) {
                            if (contactConversations.get(i) != null && contactConversations.get(i).getCategory() == 2)
                                filteredUnknownList.add(contactConversations.get(i));
                        }
                        if (filteredUnknownList.size() > 0)
                            filteredList.add(0, null);
                        knownList.addAll(filteredList);
                        unknownList.addAll(filteredUnknownList);
                        if (adapter != null)
                            adapter.setData(filteredList, filteredUnknownList);
                        if (filteredList.size() == 0 && filteredUnknownList.size() == 0) {
                            noSmsLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            noSmsLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        toolbar.setTitle("Promotions");
                        collapsingToolbar.setTitle("Promotions");
                        menuButton.setVisibility(View.VISIBLE);
                        newMessageButton.setVisibility(View.VISIBLE);
                        break;
                    // The Junk view loads type-2 conversations from the database instead of
                    // filtering the home lists; it has no pinned rows, and the menu and compose
                    // buttons are hidden.
                    case 5:
                        toolbar.setTitle("Junk");
                        collapsingToolbar.setTitle("Junk");
                        filteredList.clear();
                        filteredUnknownList.clear();
                        knownList.clear();
                        unknownList.clear();
                        // filteredList now points to a new list, so the clear above only emptied
                        // the previous one.
                        filteredList = database.getConversations(2);
                        knownList.addAll(filteredList);
                        unknownList.addAll(filteredUnknownList);
                        if (adapter != null)
                            adapter.setData(filteredList, filteredUnknownList);
                        if (filteredList.size() == 0 && filteredUnknownList.size() == 0) {
                            noSmsLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            noSmsLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        menuButton.setVisibility(View.GONE);
                        newMessageButton.setVisibility(View.GONE);
                        break;
                    // The Block view loads type-3 conversations from the database, with the same
                    // hidden buttons and no pinned rows.
                    case 6:
                        toolbar.setTitle("Block");
                        collapsingToolbar.setTitle("Block");
                        filteredList.clear();
                        filteredUnknownList.clear();
                        knownList.clear();
                        unknownList.clear();
                        filteredList = database.getConversations(3);
                        unknownList.addAll(filteredUnknownList);
                        knownList.addAll(filteredList);
                        if (adapter != null)
                            adapter.setData(filteredList, filteredUnknownList);
                        if (filteredList.size() == 0 && filteredUnknownList.size() == 0) {
                            noSmsLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            noSmsLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        menuButton.setVisibility(View.GONE);
                        newMessageButton.setVisibility(View.GONE);
                        break;
                }
            } else if (requestCode == 103) {
                // FileUtils returns the text "No Data" when it cannot resolve a path, so both that
                // value and null show the toast.
                String path = FileUtils.getFilePath(Home_Activity.this, data.getData());
                if (path != null && !path.equals("No Data")) {
                    NewMessageFragment.instance.addAttachment(103, path);
                } else
                    Toast.makeText(instance, "No Data Found...!", Toast.LENGTH_SHORT).show();
            } else if (requestCode == 104) {
                String path = FileUtils.getFilePath(Home_Activity.this, data.getData());
                if (path != null && !path.equals("No Data")) {
                    File file = new File(path);
                    long length = file.length();
                    // The size is counted in 2048-byte units and must stay at or below 5120. A
                    // 10,485,760-byte file gives 5120 and is accepted; a 10,487,808-byte file
                    // gives 5121 and is refused.
                    length = length / 2048;

                    if (length <= 5120) {
                        NewMessageFragment.instance.addAttachment(104, path);
                    } else {
                        Toast.makeText(Home_Activity.this, "Video size to long...!", Toast.LENGTH_SHORT).show();
                    }
                } else
                    Toast.makeText(instance, "No Data Found...!", Toast.LENGTH_SHORT).show();
            } else if (requestCode == 105) {
                // Request 105 returns a path extra directly instead of a content URI.
                String path = data.getStringExtra("path");
                if (path != null)
                    NewMessageFragment.instance.addAttachment(105, path);
                else
                    Toast.makeText(instance, "No Data Found...!", Toast.LENGTH_SHORT).show();
            } else if (requestCode == 106) {
                String path = FileUtils.getFilePath(Home_Activity.this, data.getData());
                if (path != null && !path.equals("No Data")) {
                    File file = new File(path);
                    long length = file.length();
                    length = length / 2048;
                    // Same 5120-unit limit of 2048 bytes as request 104.
                    if (length <= 5120) {
                        // The MIME type is guessed from the file name's extension alone, and an
                        // unrecognised extension gives null and the toast.
                        String mimeType = URLConnection.guessContentTypeFromName(path);
                        if (mimeType != null) {
                            com.klinker.android.send_message.Settings config = new com.klinker.android.send_message.Settings();
                            config.setDeliveryReports(true);
                            new Transaction(this, config);
                            // Each MIME family maps to its attachment code: 103 image, 104 video,
                            // 105 audio, 106 PDF, 107 plain text, 108 word processing, 109
                            // presentation, 110 spreadsheet. Other types add nothing.
                            if (mimeType.startsWith("image")) {
                                NewMessageFragment.instance.addAttachment(103, path);
                            } else if (mimeType.startsWith("video")) {
                                NewMessageFragment.instance.addAttachment(104, path);
                            } else if (mimeType.startsWith("audio")) {
                                NewMessageFragment.instance.addAttachment(105, path);
                            } else if (mimeType.startsWith("application/pdf")) {
                                NewMessageFragment.instance.addAttachment(106, path);
                            } else if (mimeType.startsWith("text/plain")) {
                                NewMessageFragment.instance.addAttachment(107, path);
                            } else if (mimeType.startsWith("application/msword") || mimeType.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                                NewMessageFragment.instance.addAttachment(108, path);
                            } else if (mimeType.startsWith("application/vnd.ms-powerpoint") || mimeType.startsWith("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                                NewMessageFragment.instance.addAttachment(109, path);
                            } else if (mimeType.startsWith("application/vnd.ms-excel") || mimeType.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                                NewMessageFragment.instance.addAttachment(110, path);
                            }
                        } else {
                            Toast.makeText(Home_Activity.this, "No Data Found...!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(Home_Activity.this, "Try sending s file smaller than 5MB.", Toast.LENGTH_SHORT).show();
                    }

                } else
                    Toast.makeText(Home_Activity.this, "No Data Found...!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Dispatches on the clicked view's id; every case returns, and unknown ids fall to the
     * default, which does nothing.
     */
    @Override
    public void onClick(View view) {
        AdConfig adConfig = new AdConfig(this);
        int id = view.getId();
        switch (id) {
            case R.id.clear:
                // Clearing the text fires the watcher, which restores the unsearched lists.
                searchView.setText("");
                return;
            // Asks for confirmation first. On confirm, each selected conversation leaves every
            // in-memory list, the app database and the system thread store.
            case R.id.del_lay:
                if (selectedConversations.size() > 0) {
                    final Dialog dialog = new Dialog(this, R.style.WideDialog);
                    dialog.setContentView(R.layout.dialog_delete);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    Button cancelButton = dialog.findViewById(R.id.cancel);
                    cancelButton.setText("Cancel");
                    dialog.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (int i = 0; i < selectedConversations.size(); i++) {
                                // Removal uses equals(), so the selected objects must be the same
                                // entries the lists hold, or compare equal to them.
                                if (conversations.contains(selectedConversations.get(i))) {
                                    conversations.remove(selectedConversations.get(i));
                                }
                                if (contactConversations.contains(selectedConversations.get(i))) {
                                    contactConversations.remove(selectedConversations.get(i));
                                }
                                removeFromFilterLists(selectedConversations.get(i));
                                database.deleteConversation(selectedConversations.get(i).getThreadId());
                                // Deletes the system thread by id through the Telephony threads
                                // URI; on Android 4.4 and later such writes take effect only for
                                // the default SMS app.
                                getContentResolver().delete(ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI,
                                        selectedConversations.get(i).getThreadId()), null, null);
                            }
                            // The adapter gets the lists of the current view, so deletion works
                            // from the home list and from filter views.
                            if (toolbar.getTitle().equals(getString(R.string.app_name))) {
                                adapter.setData(conversations, contactConversations);
                            } else {
                                adapter.setData(filteredList, filteredUnknownList);
                            }
                            // The home-screen widget is told to refresh, since its data may
                            // include the deleted threads.
                            Message_Widget.sendWidgetUpdate(Home_Activity.this);
                            resetSelectMode();
                            dialog.dismiss();
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }
                Toast.makeText(instance, "Select Conversation...!", Toast.LENGTH_SHORT).show();
                return;
            case R.id.done: {
                long interval = adConfig.getDoneAdInterval();
                // The ad shows when the click count is a multiple of the interval. With an
                // interval of 3 it shows on the clicks made while the count is 0, 3 and 6, the
                // first, fourth and seventh.
                if (adConfig.isDoneAdEnabled() && AdManager.getInstance().doneClickCount % interval == 0L) {
                    AdManager.getInstance().showInterstitial(this, false, new AdCallback() {
                        @Override
                        public void onAdClosed() {
                            // Leaving select mode happens only after the ad closes or fails, so
                            // the selection stays visible behind the ad.
                            isSelectMode = false;
                            searchView.setEnabled(true);
                            ConversationAdapter.selectMode = false;
                            selectType = 0;
                            selectedConversations.clear();
                            menuButton.setVisibility(View.VISIBLE);
                            filterLayout.setVisibility(View.VISIBLE);
                            newMessageButton.setVisibility(View.VISIBLE);
                            doneText.setVisibility(View.GONE);
                            countText.setVisibility(View.GONE);
                            countText.setText("0 Selected");
                            bottomLayout.setVisibility(View.GONE);
                            adapter.refresh();
                        }

                        @Override
                        public void onAdFailed() {
                            isSelectMode = false;
                            searchView.setEnabled(true);
                            ConversationAdapter.selectMode = false;
                            selectType = 0;
                            selectedConversations.clear();
                            menuButton.setVisibility(View.VISIBLE);
                            filterLayout.setVisibility(View.VISIBLE);
                            newMessageButton.setVisibility(View.VISIBLE);
                            doneText.setVisibility(View.GONE);
                            countText.setVisibility(View.GONE);
                            countText.setText("0 Selected");
                            bottomLayout.setVisibility(View.GONE);
                            adapter.refresh();
                        }
                    });
                } else {
                    // Without an ad the same exit runs at once, ending with adapter.refresh so the
                    // rows drop their selection state.
                    isSelectMode = false;
                    searchView.setEnabled(true);
                    ConversationAdapter.selectMode = false;
                    selectType = 0;
                    selectedConversations.clear();
                    menuButton.setVisibility(View.VISIBLE);
                    filterLayout.setVisibility(View.VISIBLE);
                    newMessageButton.setVisibility(View.VISIBLE);
                    doneText.setVisibility(View.GONE);
                    countText.setVisibility(View.GONE);
                    countText.setText("0 Selected");
                    bottomLayout.setVisibility(View.GONE);
                    adapter.refresh();
                }
                // The count goes up right away, even while the ad is still loading.
                AdManager.getInstance().doneClickCount += 1L;
                return;
            }
            case R.id.filter:
                // The filter drawer reports its choice through onActivityResult with request code
                // 100.
                startActivityForResult(new Intent(this, Drawer_Activity.class), 100);
                overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
                return;
            case R.id.junk_lay:
                // Junking sets each selected conversation to type 2 in the database, keeping its
                // message, timestamp and unread count, and removes it from every in-memory list.
                // The system SMS store is not changed.
                if (selectedConversations.size() > 0) {
                    for (int i = 0; i < selectedConversations.size(); i++) {
                        if (conversations.contains(selectedConversations.get(i))) {
                            conversations.remove(selectedConversations.get(i));
                        }
                        if (contactConversations.contains(selectedConversations.get(i))) {
                            contactConversations.remove(selectedConversations.get(i));
                        }
                        removeFromFilterLists(selectedConversations.get(i));
                        database.updateConversation(selectedConversations.get(i).getThreadId(), selectedConversations.get(i).getMessage(),
                                selectedConversations.get(i).getTimestamp(), 2, selectedConversations.get(i).getUnreadCount());
                    }
                    if (toolbar.getTitle().equals(getString(R.string.app_name))) {
                        adapter.setData(conversations, contactConversations);
                    } else {
                        adapter.setData(filteredList, filteredUnknownList);
                    }
                    // resetSelectMode does not refresh the adapter; the setData call above has
                    // already redrawn the lists.
                    resetSelectMode();
                    return;
                }
                Toast.makeText(instance, "Select Conversation...!", Toast.LENGTH_SHORT).show();
                return;
            case R.id.llContacts: {
                long interval = adConfig.getBottomTabAdInterval();
                // Uses the same interval scheme as the done button, with its own counter, before
                // switching to Contact_Activity.
                if (adConfig.isBottomTabAdEnabled() && AdManager.getInstance().contactsClickCount % interval == 0L) {
                    AdManager.getInstance().showInterstitial(this, false, new AdCallback() {
                        @Override
                        public void onAdClosed() {
                            startActivity(new Intent(Home_Activity.this, Contact_Activity.class));
                            // This screen finishes after starting the contacts screen, so it is
                            // not left behind it in the back stack.
                            finish();
                        }

                        @Override
                        public void onAdFailed() {
                            startActivity(new Intent(Home_Activity.this, Contact_Activity.class));
                            finish();
                        }
                    });
                } else {
                    startActivity(new Intent(this, Contact_Activity.class));
                    finish();
                }
                AdManager.getInstance().contactsClickCount += 1L;
                return;
            }
            // Opens a popup with two choices: selecting conversations for the bottom actions, and
            // editing pins.
            case R.id.menu: {
                View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.popup_menu, null);
                final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
                LinearLayout selectLayout = popupView.findViewById(R.id.select_msg);
                CardView backgroundCard = popupView.findViewById(R.id.back_ground);
                LinearLayout editPinLayout = popupView.findViewById(R.id.edit_pin);
                LinearLayout backLayout = popupView.findViewById(R.id.back_lay);
                int sdkInt = Build.VERSION.SDK_INT;
                // On API 22 and lower the popup gets a transparent drawable background and a flat
                // card; later versions get a card elevation of 10 and an empty bitmap background.
                if (sdkInt <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.transperent_bg));
                    backgroundCard.setCardElevation(0.0F);
                    backLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.transperent_bg));
                } else {
                    backgroundCard.setCardElevation(10.0F);
                    popupWindow.setBackgroundDrawable(new BitmapDrawable(null, ""));
                }
                selectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adapter != null) {
                            // Clearing the query first restores the unsearched list, so selection
                            // covers the whole current view.
                            if (!TextUtils.isEmpty(searchView.getText().toString().trim())) {
                                searchView.setText("");
                            }
                            // Message select mode disables search, hides the menu, filter and
                            // compose buttons, and shows the count and the bottom action bar.
                            isSelectMode = true;
                            searchView.setEnabled(false);
                            ConversationAdapter.selectMode = true;
                            popupWindow.dismiss();
                            menuButton.setVisibility(View.GONE);
                            filterLayout.setVisibility(View.GONE);
                            newMessageButton.setVisibility(View.GONE);
                            doneText.setVisibility(View.VISIBLE);
                            countText.setVisibility(View.VISIBLE);
                            countText.setText("0 Selected");
                            selectedConversations.clear();
                            deleteText.setTextColor(ContextCompat.getColor(Home_Activity.this, R.color.gray));
                            junkText.setTextColor(ContextCompat.getColor(Home_Activity.this, R.color.gray));
                            bottomLayout.setVisibility(View.VISIBLE);
                            selectType = 0;
                            adapter.refresh();
                        }
                    }
                });
                editPinLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adapter != null) {
                            if (!TextUtils.isEmpty(searchView.getText().toString().trim())) {
                                searchView.setText("");
                            }
                            // Pin editing uses the same select mode with selectType 1, but keeps
                            // the count and the bottom action bar hidden.
                            isSelectMode = true;
                            searchView.setEnabled(false);
                            ConversationAdapter.selectMode = true;
                            popupWindow.dismiss();
                            menuButton.setVisibility(View.GONE);
                            filterLayout.setVisibility(View.GONE);
                            newMessageButton.setVisibility(View.GONE);
                            doneText.setVisibility(View.VISIBLE);
                            countText.setVisibility(View.GONE);
                            countText.setText("0 Selected");
                            bottomLayout.setVisibility(View.GONE);
                            selectType = 1;
                            adapter.refresh();
                        }
                    }
                });
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                // Elevation is applied to the popup only above API 21.
                if (sdkInt > Build.VERSION_CODES.LOLLIPOP) {
                    popupWindow.setElevation(10.0F);
                }
                popupWindow.setContentView(popupView);
                // Places the popup at the top end of the window, 30dp in from the end edge and
                // 70dp down, converted with dpToPx.
                popupWindow.showAtLocation(popupView, Gravity.TOP | Gravity.END, dpToPx(30), dpToPx(70));
                popupWindow.showAsDropDown(view);
                return;
            }
            case R.id.new_msg:
                if (new AdConfig(this).isNewMessageAdEnabled()) {
                    AdManager.getInstance().showInterstitial(this, false, new AdCallback() {
                        @Override
                        public void onAdClosed() {
                            openMessageComposer("", "", 0);
                        }

                        @Override
                        public void onAdFailed() {
                            openMessageComposer("", "", 0);
                        }
                    });
                } else {
                    openMessageComposer("", "", 0);
                }
                return;
            // Marks everything read, refreshes the widget, and leaves select mode.
            case R.id.read_lay:
                // The database is marked read at once. The in-memory counts are cleared on the UI
                // thread, which alone changes the lists, and the adapter is told afterwards.
                database.markAllRead();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < conversations.size(); i++) {
                            if (conversations.get(i) != null && conversations.get(i).getUnreadCount() > 0) {
                                conversations.get(i).setUnreadCount(0);
                            }
                        }
                        for (int i = 0; i < contactConversations.size(); i++) {
                            // Pinned entries are read without a null check, unlike the main list,
                            // which may hold the marker.
                            if (contactConversations.get(i).getUnreadCount() > 0) {
                                contactConversations.get(i).setUnreadCount(0);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                Message_Widget.sendWidgetUpdate(this);
                resetSelectMode();
                return;
            default:
                return;
        }
    }

    /**
     * Returns the ids of unread messages in the thread by querying the combined SMS and MMS thread
     * URI with read=0. Any failure leaves the array as far as it got, for example an empty array
     * when the query returns null; loadAllSms uses only its length.
     */
    public long[] getUnreadIds(String threadId) {
        int i = 0;
        long[] ids = new long[0];
        try {
            Cursor cursor = getContentResolver().query(Uri.parse("content://mms-sms/conversations/" + threadId),
                    new String[]{"_id"}, "read=0", null, null);
            int count = cursor.getCount();
            ids = new long[count];
            // The cursor is positioned before the loop, and each step reads the current row and
            // then advances, so count rows give count ids.
            cursor.moveToFirst();
            for (; i < count; i++) {
                ids[i] = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                cursor.moveToNext();
                Log.d(TAG, "Unread ID: " + ids[i]);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Saves the current drawing of cardBack as the thread's profile image, then moves the avatar
     * chain to the next conversation.
     */
    public void onProfileLoaded(ConversationInfo item) {
        // The drawing cache is built just for this snapshot and destroyed right after, so the next
        // conversation's rendering starts a fresh cache.
        cardBack.setDrawingCacheEnabled(true);
        cardBack.buildDrawingCache();
        database.saveProfileImage(cardBack.getDrawingCache(), item.getThreadId());
        cardBack.destroyDrawingCache();
        // Pre-increment advances the shared index before reading, and the chain ends once it
        // passes the last conversation.
        if (++sendIndex < conversations.size()) {
            loadNextConversation(conversations.get(sendIndex));
        }
    }

    /**
     * Null becomes an empty string. Text containing a letter, or an email address, is kept as is;
     * anything else loses its separators, so "(020) 7946 0000" becomes "02079460000".
     */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return "";
        }
        if (!(number.matches(".*[a-zA-Z].*") || isEmailAddress(number))) {
            number = PhoneNumberUtils.stripSeparators(number);
        }
        return number;
    }

    /**
     * Locations 0 and 3 update an existing conversation with the message's time and text, and
     * location 0 also opens it. Locations 1 and 2 insert the item as a new conversation below the
     * marker. Any other location does nothing.
     */
    public void handleIncomingMessage(ImageItem imageItem, ConversationInfo item, int location) {
        ArrayList<ConversationInfo> filteredListFinal = new ArrayList<>();
        ArrayList<ConversationInfo> filteredContactListFinal = new ArrayList<>();
        ConversationInfo updated = null;
        if (location == 0 || location == 3) {
            if (item.getType() == 0) {
                if (adapter == null) return;

                // Works on the adapter's own list, sorted newest first with its marker kept at
                // index 0, so the index recorded below matches what is drawn.
                ArrayList<ConversationInfo> list = adapter.getConversations();
                if (list != null && list.size() > 0) {
                    if (list.get(0) != null) {
                        Collections.sort(list, new Comparator<ConversationInfo>() {
                            @Override
                            public int compare(ConversationInfo o1, ConversationInfo o2) {
                                return compareByDateDescNullZero19(o1, o2);
                            }
                        });
                    } else {
                        list.remove(0);
                        Collections.sort(list, new Comparator<ConversationInfo>() {
                            @Override
                            public int compare(ConversationInfo o1, ConversationInfo o2) {
                                return compareByDateDescNullZero20(o1, o2);
                            }
                        });
                        list.add(0, null);
                    }

                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) != null) {
                            if (list.get(i).getThreadId().equals(item.getThreadId())) {
                                // The matched position goes into AppPaths.selectedIndex, where
                                // other code can read it.
                                AppPaths.selectedIndex = i;
                                updated = list.get(i);
                                // The message date is a millisecond string and sets both the
                                // timestamp and the dd/MM/yyyy date.
                                updated.setTimestamp(Long.parseLong(imageItem.getDate()));
                                if (imageItem.getBody().contains(AppPaths.locationTag)) {
                                    updated.setMessage("Location");
                                } else {
                                    updated.setMessage(imageItem.getBody());
                                }
                                // The unread count is cleared because the message is being dealt
                                // with from this screen.
                                updated.setUnreadCount(0);
                                updated.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date(Long.parseLong(imageItem.getDate()))));
                                adapter.updateConversation(updated, item.getType());
                                if (location == 0) {
                                    // Opening the conversation also requires READ_SMS.
                                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                                        startActivity(new Intent(Home_Activity.this, Message_Activity.class).putExtra("data", updated));
                                        overridePendingTransition(R.anim.right_enter, R.anim.left_exit);
                                    }
                                }
                            }
                        }
                    }

                    // The activity's own home list gets the updated object for the same thread, so
                    // it matches the adapter.
                    for (int i = 0; i < conversations.size(); i++) {
                        if (conversations.get(i) != null) {
                            if (conversations.get(i).getThreadId().equals(item.getThreadId())) {
                                conversations.set(i, updated);
                                break;
                            }
                        }
                    }
                }
            } else {
                if (adapter == null) return;
                // Pinned conversations come from the adapter's pinned list, which has no marker,
                // so it is sorted directly.
                ArrayList<ConversationInfo> list = adapter.getPinnedConversations();
                if (list != null && list.size() > 0) {
                    Collections.sort(list, new Comparator<ConversationInfo>() {
                        @Override
                        public int compare(ConversationInfo o1, ConversationInfo o2) {
                            return compareByDateDescNullZero21(o1, o2);
                        }
                    });
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getThreadId().equals(item.getThreadId())) {
                            // The pinned position is recorded separately in AppPaths.pinnedIndex.
                            AppPaths.pinnedIndex = i;
                            updated = list.get(i);
                            updated.setTimestamp(Long.parseLong(imageItem.getDate()));
                            if (imageItem.getBody().contains(AppPaths.locationTag)) {
                                updated.setMessage("Location");
                            } else {
                                updated.setMessage(imageItem.getBody());
                            }
                            updated.setUnreadCount(0);
                            updated.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date(Long.parseLong(imageItem.getDate()))));
                            adapter.updateConversation(updated, item.getType());
                            if (location == 0) {
                                startActivity(new Intent(Home_Activity.this, Message_Activity.class).putExtra("data", updated));
                                overridePendingTransition(R.anim.right_enter, R.anim.left_exit);
                            }
                        }
                    }
                    // The activity's pinned list gets the updated object for the same thread.
                    for (int i = 0; i < contactConversations.size(); i++) {
                        if (contactConversations.get(i).getThreadId().equals(item.getThreadId())) {
                            contactConversations.set(i, updated);
                            break;
                        }
                    }
                }
            }
        } else if (location == 1) {
            if (adapter == null) return;
            // A new conversation starts with no unread messages.
            item.setUnreadCount(0);
            // It goes in right after the marker when pinned rows exist, otherwise at the top,
            // before the sort settles its final place.
            if (contactConversations.size() > 0) {
                conversations.add(1, item);
            } else {
                conversations.add(0, item);
            }
            // A null at index 0 is the marker, so it is lifted off, the rest sorted, and the
            // marker put back.
            if (conversations.get(0) == null) {
                conversations.remove(0);
                Collections.sort(conversations, new Comparator<ConversationInfo>() {
                    @Override
                    public int compare(ConversationInfo o1, ConversationInfo o2) {
                        return compareByDateDescNullZero16(o1, o2);
                    }
                });
                conversations.add(0, null);
            } else {
                Collections.sort(conversations, new Comparator<ConversationInfo>() {
                    @Override
                    public int compare(ConversationInfo o1, ConversationInfo o2) {
                        return compareByDateDescNullZero22(o1, o2);
                    }
                });
            }
            // The adapter is told about the single new row instead of getting a full setData.
            adapter.insertConversation(item);
        } else if (location == 2) {
            if (adapter == null) return;
            item.setUnreadCount(0);
            if (contactConversations.size() > 0)
                conversations.add(1, item);
            else
                conversations.add(0, item);

            if (conversations.get(0) == null) {
                conversations.remove(0);
                Collections.sort(conversations, new Comparator<ConversationInfo>() {
                    @Override
                    public int compare(ConversationInfo o1, ConversationInfo o2) {
                        return compareByDateDescNullZero18(o1, o2);
                    }
                });
                conversations.add(0, null);
            } else {
                Collections.sort(conversations, new Comparator<ConversationInfo>() {
                    @Override
                    public int compare(ConversationInfo o1, ConversationInfo o2) {
                        return compareByDateDescNullZero17(o1, o2);
                    }
                });
            }
            adapter.insertConversation(item);
        }
    }

    /**
     * Copies the content behind the URI into temp and returns temp's path. It returns null when
     * the source is this app's own private storage or its own content provider, when no stream
     * opens, or when any exception occurs.
     */
    public String copyUriToFile(Context context, Uri uri, File temp) {
        try {
            if (isOwnPrivateSource(context, uri))
                return null;
            // try-with-resources closes the input stream on every path, including the early null
            // return.
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                if (is == null)
                    return null;
                FileOutputStream fileOutputStream = new FileOutputStream(temp);
                copyStream(is, fileOutputStream);
                fileOutputStream.close();
                return temp.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true for sources that belong to this app. A file URI counts when its canonical path
     * is the app's data directory or lies inside it. A content URI counts when its authority
     * resolves to this package's provider. A missing path or authority also counts, and any other
     * scheme does not.
     */
    private boolean isOwnPrivateSource(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            if (path == null)
                return true;
            // Canonical paths resolve ".." segments and symbolic links, so a path that climbs back
            // into the data directory is still recognised.
            String target = new File(path).getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            // The separator is added before the prefix test, so a sibling directory whose name
            // merely starts with the data directory's name does not count as inside.
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String authority = uri.getAuthority();
            if (authority == null)
                return true;
            // An authority no installed provider answers to resolves to null and is not treated as
            // this app's own.
            ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
            return info != null && context.getPackageName().equals(info.packageName);
        }
        return false;
    }

    /**
     * Copies in 2048-byte chunks through buffered wrappers until read returns -1, writing exactly
     * the bytes read each time. Closing the wrappers in finally also closes the streams they wrap.
     */
    public void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[2048];
        BufferedInputStream in = new BufferedInputStream(input, 2048);
        BufferedOutputStream out = new BufferedOutputStream(output, 2048);
        int read;
        try {
            while ((read = in.read(buffer, 0, 2048)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Log.e(e.getMessage(), e.toString());
            }
            try {
                in.close();
            } catch (IOException e) {
                Log.e(e.getMessage(), e.toString());
            }
        }
        out.flush();
    }

    /**
     * Skips conversations that already have a saved profile image or whose address has no comma,
     * moving straight to the next index. A group without an image is rendered on the UI thread,
     * and onProfileLoaded continues the chain from there.
     */
    private void loadNextConversation(ConversationInfo item) {
        // A single recipient has no comma, so only group conversations ever reach
        // loadProfileImages through this chain.
        if (item.getProfileImage() != null || !item.getAddress().contains(",")) {
            if (++sendIndex < conversations.size()) {
                loadNextConversation(conversations.get(sendIndex));
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadProfileImages(item);
                }
            });
        }
        System.gc();
    }

    /**
     * Shows the new-message composer with the given path, kind and status: 0 for a blank message,
     * 2 for shared text and 3 for a shared file. Without READ_SMS it requests the SMS permissions
     * with code 100 instead.
     */
    public void openMessageComposer(String path, String type, int status) {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                // A fresh fragment instance is built on every call from these arguments.
                NewMessageFragment messageComposerDialog = NewMessageFragment.newInstance("Newmsg_Fragment", path, type, status);
                if (!messageComposerDialog.isAdded()) {
                    messageComposerDialog.show(getSupportFragmentManager(), messageComposerDialog.getTag());
                }
            } else {
                ActivityCompat.requestPermissions(Home_Activity.this, new String[]{
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.READ_SMS,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.RECEIVE_MMS
                }, 100);
            }
        } catch (Exception e) {
            // An exception during showing, such as a fragment transaction after the state was
            // saved, is only printed, and nothing opens.
            e.printStackTrace();
        }
    }

    /**
     * Picks the avatar frame from the number of comma-separated recipients and fills it from the
     * comma-separated photo list, position by position. A photo entry of the literal text "null"
     * gets the default icon. About 500 ms later the result is saved through onProfileLoaded.
     */
    public void loadProfileImages(final ConversationInfo item) {
        if (item.getAddress().contains(",")) {
            // Recipients are counted by splitting the address on commas, so "a,b,c" gives 3.
            int numberArrayLength = item.getAddress().split(",").length;
            // More than seven recipients still use the seven-image frame.
            if (numberArrayLength > 7) {
                setProfileVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                if (item.getPhoto() != null && !TextUtils.isEmpty(item.getPhoto())) {
                    String[] pictureArray = item.getPhoto().split(",");
                    // With more than seven photos only the first seven are shown, one per image
                    // slot.
                    if (pictureArray.length > 7) {
                        for (int i = 0; i < 7; i++) {
                            // split never yields null elements, so entries end up either loaded or
                            // given the default icon through the next two branches.
                            if (pictureArray[i] == null) {
                                profile7Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            } else if (!TextUtils.isEmpty(pictureArray[i]) && !pictureArray[i].equals("null")) {
                                Glide
                                        .with(getApplicationContext())
                                        .load(pictureArray[i])
                                        .into(profile7Images[i]);
                            } else {
                                profile7Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            }

                        }
                    } else {
                        // With seven or fewer photos, only as many slots as there are photos are
                        // filled; the remaining slots keep whatever they showed before.
                        for (int i = 0; i < pictureArray.length; i++) {
                            if (pictureArray[i] == null) {
                                profile7Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            } else if (!TextUtils.isEmpty(pictureArray[i]) && !pictureArray[i].equals("null")) {
                                Glide
                                        .with(getApplicationContext())
                                        .load(pictureArray[i])
                                        .into(profile7Images[i]);
                            } else {
                                profile7Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            }
                        }
                    }
                }
            } else if (numberArrayLength == 7) {
                // The photo list must have no more entries than the frame has images, since each
                // entry indexes the frame's array.
                setProfileVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                if (item.getPhoto() != null && !TextUtils.isEmpty(item.getPhoto())) {
                    String[] pictureArray = item.getPhoto().split(",");
                    // split drops trailing empty strings, so a photo list of just "," gives an
                    // empty array and falls back to the single default avatar.
                    if (pictureArray.length > 0) {
                        for (int i = 0; i < pictureArray.length; i++) {
                            if (pictureArray[i] == null) {
                                profile7Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            } else if (!TextUtils.isEmpty(pictureArray[i]) && !pictureArray[i].equals("null")) {
                                Glide
                                        .with(getApplicationContext())
                                        .load(pictureArray[i])
                                        .into(profile7Images[i]);
                            } else {
                                profile7Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            }
                        }
                    } else {
                        // In that fallback the single frame replaces the group frame and shows the
                        // default icon.
                        setProfileVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                        profile1Image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                    }
                }
            } else if (numberArrayLength == 6) {
                // The six-recipient frame follows the same pattern as the seven-recipient one, as
                // do the smaller frames below.
                setProfileVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                if (item.getPhoto() != null && !TextUtils.isEmpty(item.getPhoto())) {
                    String[] pictureArray = item.getPhoto().split(",");
                    if (pictureArray.length > 0) {
                        for (int i = 0; i < pictureArray.length; i++) {
                            if (pictureArray[i] == null) {
                                profile6Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            } else if (!TextUtils.isEmpty(pictureArray[i]) && !pictureArray[i].equals("null")) {
                                Glide
                                        .with(getApplicationContext())
                                        .load(pictureArray[i])
                                        .into(profile6Images[i]);
                            } else {
                                profile6Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            }
                        }
                    } else {
                        setProfileVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                        profile1Image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                    }
                }
            } else if (numberArrayLength == 5) {
                setProfileVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                if (item.getPhoto() != null && !TextUtils.isEmpty(item.getPhoto())) {
                    String[] pictureArray = item.getPhoto().split(",");
                    if (pictureArray.length > 0) {
                        for (int i = 0; i < pictureArray.length; i++) {
                            if (pictureArray[i] == null) {
                                profile5Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            } else if (!TextUtils.isEmpty(pictureArray[i]) && !pictureArray[i].equals("null")) {
                                Glide
                                        .with(getApplicationContext())
                                        .load(pictureArray[i])
                                        .into(profile5Images[i]);
                            } else {
                                profile5Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            }
                        }
                    } else {
                        setProfileVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                        profile1Image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                    }
                }
            } else if (numberArrayLength == 4) {
                setProfileVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                if (item.getPhoto() != null && !TextUtils.isEmpty(item.getPhoto())) {
                    String[] pictureArray = item.getPhoto().split(",");
                    if (pictureArray.length > 0) {
                        for (int i = 0; i < pictureArray.length; i++) {
                            if (pictureArray[i] == null) {
                                profile4Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            } else if (!TextUtils.isEmpty(pictureArray[i]) && !pictureArray[i].equals("null")) {
                                Glide
                                        .with(getApplicationContext())
                                        .load(pictureArray[i])
                                        .into(profile4Images[i]);
                            } else {
                                profile4Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            }
                        }
                    } else {
                        setProfileVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                        profile1Image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                    }
                }
            } else if (numberArrayLength == 3) {
                setProfileVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                if (item.getPhoto() != null && !TextUtils.isEmpty(item.getPhoto())) {
                    String[] pictureArray = item.getPhoto().split(",");
                    if (pictureArray.length > 0) {
                        for (int i = 0; i < pictureArray.length; i++) {
                            if (pictureArray[i] == null) {
                                profile3Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            } else if (!TextUtils.isEmpty(pictureArray[i]) && !pictureArray[i].equals("null")) {
                                Glide
                                        .with(getApplicationContext())
                                        .load(pictureArray[i])
                                        .into(profile3Images[i]);
                            } else {
                                profile3Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            }
                        }
                    } else {
                        setProfileVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                        profile1Image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                    }
                }
            } else if (numberArrayLength == 2) {
                // The two-recipient case has no fallback branch, so an empty photo split leaves
                // the frame showing its previous images.
                setProfileVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                if (item.getPhoto() != null && !TextUtils.isEmpty(item.getPhoto())) {
                    String[] pictureArray = item.getPhoto().split(",");
                    if (pictureArray.length > 0) {
                        for (int i = 0; i < pictureArray.length; i++) {
                            if (pictureArray[i] == null) {
                                profile2Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            } else if (!TextUtils.isEmpty(pictureArray[i]) && !pictureArray[i].equals("null")) {
                                Glide
                                        .with(getApplicationContext())
                                        .load(pictureArray[i])
                                        .into(profile2Images[i]);
                            } else {
                                profile2Images[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                            }
                        }
                    }
                }
            }
        } else {
            // A single recipient uses the one-image frame. It loads a photo only when the address
            // is an optional plus followed by at least ten digits in total and a photo is set;
            // shorter numbers, such as five-digit short codes, get the default icon.
            setProfileVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            if (item.getAddress().matches("(\\+|)+[0-9]+") && item.getAddress().length() >= 10) {
                if (item.getPhoto() != null && !TextUtils.isEmpty(item.getPhoto())) {
                    Glide
                            .with(getApplicationContext())
                            .load(item.getPhoto())
                            .dontAnimate()
                            .into(profile1Image);
                } else {
                    profile1Image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
                }
            } else {
                profile1Image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.iv_user_single));

            }
        }
        // The Handler uses this thread's looper; in the avatar chain that is the UI thread. The
        // snapshot is taken 500 ms later, so images Glide loads within that time are part of it.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                onProfileLoaded(item);
            }
        }, 500);

    }

    /**
     * Sets each of the seven group frames; callers pass VISIBLE for one frame and GONE for the
     * rest.
     */
    private void setProfileVisibility(int p1Visibility, int p2Visibility, int p3Visibility, int p4Visibility, int p5Visibility, int p6Visibility, int p7Visibility) {
        profile1Frame.setVisibility(p1Visibility);
        profile2Frame.setVisibility(p2Visibility);
        profile3Frame.setVisibility(p3Visibility);
        profile4Frame.setVisibility(p4Visibility);
        profile5Frame.setVisibility(p5Visibility);
        profile6Frame.setVisibility(p6Visibility);
        profile7Frame.setVisibility(p7Visibility);
    }


    /**
     * Back leaves select mode first, then clears an active search, and only with an empty search
     * starts the exit screen. super.onBackPressed is not called, so this screen is never finished
     * from here.
     */
    @Override
    public void onBackPressed() {
        if (isSelectMode) {
            resetSelectMode();
            adapter.refresh();
        } else {
            if (TextUtils.isEmpty(searchView.getText().toString().trim())) {
                // The shared contact items are cleared before leaving, so the next loadContacts
                // rebuilds them.
                AppPaths.contactItems.clear();
                // The exit screen starts after the back ad closes or fails, or at once when the
                // back ad is disabled.
                if (new AdConfig(this).isBackAdEnabled()) {
                    AdManager.getInstance().showInterstitial(this, false, new AdCallback() {
                        @Override
                        public void onAdClosed() {
                            startActivity(new Intent(Home_Activity.this, ExitActivity.class));
                        }

                        @Override
                        public void onAdFailed() {
                            startActivity(new Intent(Home_Activity.this, ExitActivity.class));
                        }
                    });
                } else {
                    startActivity(new Intent(this, ExitActivity.class));
                }
            } else {
                searchView.setText("");
            }
        }
    }

    /**
     * Puts all select-mode state and buttons back to normal but does not refresh the adapter;
     * callers refresh or reload it themselves.
     */
    private void resetSelectMode() {
        isSelectMode = false;
        searchView.setEnabled(true);
        ConversationAdapter.selectMode = false;
        selectedConversations.clear();
        selectType = 0;
        menuButton.setVisibility(View.VISIBLE);
        filterLayout.setVisibility(View.VISIBLE);
        newMessageButton.setVisibility(View.VISIBLE);
        doneText.setVisibility(View.GONE);
        countText.setVisibility(View.GONE);
        countText.setText("0 Selected");
        bottomLayout.setVisibility(View.GONE);
    }

    /**
     * Clears the shared contact items so loadContacts, which fills them only when empty, rebuilds
     * them next time, and stops EventBus delivery to this instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppPaths.contactItems.clear();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Event type 0 updates a thread with a new message and sets its unread count to 1; type 1 adds
     * a new conversation; type 2 updates a thread with the event's unread count. EventBus already
     * delivers on the main thread, so runOnUiThread runs the runnable at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MessageEvent event) {
        Log.d(TAG, "onMessageEvent: " + event.getType());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event.getType()) {
                    case 0:
                        if (toolbar.getTitle().equals(getString(R.string.app_name))) {
                            // loopstart skips the marker, and the null check in the loop also
                            // protects any later nulls.
                            int loopstart = 0;
                            if (conversations.size() > 0)
                                if (conversations.get(0) == null) {
                                    loopstart = 1;
                                }
                            for (int i = loopstart; i < conversations.size(); i++) {
                                if (conversations.get(i) != null) {
                                    if (conversations.get(i).getThreadId().equals(event.getConversation().getThreadId())) {
                                        ConversationInfo item = conversations.get(i);
                                        item.setTimestamp(event.getConversation().getTimestamp());
                                        item.setDate(event.getConversation().getDate());
                                        // Messages carrying the location tag are shown as
                                        // "Location" rather than as their raw text.
                                        if (event.getConversation().getMessage().contains(AppPaths.locationTag)) {
                                            item.setMessage("Location");
                                        } else {
                                            item.setMessage(event.getConversation().getMessage());
                                        }
                                        // The unread count becomes 1 whatever it was before.
                                        item.setUnreadCount(1);
                                        conversations.set(i, item);
                                        // Re-sorting moves the updated thread to its new position
                                        // by timestamp, with the marker kept at index 0 when there
                                        // was one.
                                        if (conversations.get(0) != null)
                                            Collections.sort(conversations, new Comparator<ConversationInfo>() {
                                                @Override
                                                public int compare(ConversationInfo o1, ConversationInfo o2) {
                                                    if (o1 != null && o2 != null) {
                                                        long diff = o2.getTimestamp() - o1.getTimestamp();
                                                        if (diff < 0) {
                                                            return -1;
                                                        } else if (diff == 0) {
                                                            return 0;
                                                        }
                                                        return 1;
                                                    }
                                                    return 0;
                                                }
                                            });
                                        else {
                                            conversations.remove(0);
                                            Collections.sort(conversations, new Comparator<ConversationInfo>() {
                                                @Override
                                                public int compare(ConversationInfo o1, ConversationInfo o2) {
                                                    if (o1 != null && o2 != null) {
                                                        long diff = o2.getTimestamp() - o1.getTimestamp();
                                                        if (diff < 0) {
                                                            return -1;
                                                        } else if (diff == 0) {
                                                            return 0;
                                                        }
                                                        return 1;
                                                    }
                                                    return 0;
                                                }
                                            });

                                            if (contactConversations.size() > 0) {
                                                conversations.add(0, null);
                                            }
                                        }
                                        // The adapter is refreshed after each match, so the moved
                                        // row is redrawn at once.
                                        adapter.setData(conversations, contactConversations);
                                    }
                                }
                            }
                            // Only the first pinned entry with the thread id is updated, followed
                            // by a re-sort and refresh.
                            for (int i = 0; i < contactConversations.size(); i++) {
                                if (contactConversations.get(i).getThreadId().equals(event.getConversation().getThreadId())) {
                                    ConversationInfo item = contactConversations.get(i);
                                    item.setTimestamp(event.getConversation().getTimestamp());
                                    item.setDate(event.getConversation().getDate());
                                    if (event.getConversation().getMessage().contains(AppPaths.locationTag)) {
                                        item.setMessage("Location");
                                    } else {
                                        item.setMessage(event.getConversation().getMessage());
                                    }
                                    item.setUnreadCount(1);
                                    contactConversations.set(i, item);
                                    Collections.sort(contactConversations, new Comparator<ConversationInfo>() {
                                        @Override
                                        public int compare(ConversationInfo o1, ConversationInfo o2) {
                                            if (o1 != null && o2 != null) {
                                                long diff = o2.getTimestamp() - o1.getTimestamp();
                                                if (diff < 0) {
                                                    return -1;
                                                } else if (diff == 0) {
                                                    return 0;
                                                }
                                                return 1;
                                            }
                                            return 0;
                                        }
                                    });
                                    adapter.setData(conversations, contactConversations);
                                    break;
                                }
                            }
                        } else {
                            // In a filter view the home and pinned lists are updated without
                            // notifying the adapter, and only the filter lists are redrawn.
                            int loopstart = 0;
                            if (conversations.size() > 0)
                                if (conversations.get(0) == null) {
                                    loopstart = 1;
                                }
                            for (int i = loopstart; i < conversations.size(); i++) {
                                if (conversations.get(i) != null) {
                                    if (conversations.get(i).getThreadId().equals(event.getConversation().getThreadId())) {
                                        ConversationInfo item = conversations.get(i);
                                        item.setTimestamp(event.getConversation().getTimestamp());
                                        item.setDate(event.getConversation().getDate());
                                        if (event.getConversation().getMessage().contains(AppPaths.locationTag)) {
                                            item.setMessage("Location");
                                        } else {
                                            item.setMessage(event.getConversation().getMessage());
                                        }
                                        item.setUnreadCount(1);
                                        conversations.set(i, item);
                                        if (conversations.get(0) != null) {
                                            Collections.sort(conversations, new Comparator<ConversationInfo>() {
                                                @Override
                                                public int compare(ConversationInfo o1, ConversationInfo o2) {
                                                    if (o1 != null && o2 != null) {
                                                        long diff = o2.getTimestamp() - o1.getTimestamp();
                                                        if (diff < 0) {
                                                            return -1;
                                                        } else if (diff == 0) {
                                                            return 0;
                                                        }
                                                        return 1;
                                                    }
                                                    return 0;
                                                }
                                            });
                                        } else {
                                            conversations.remove(0);
                                            Collections.sort(conversations, new Comparator<ConversationInfo>() {
                                                @Override
                                                public int compare(ConversationInfo o1, ConversationInfo o2) {
                                                    if (o1 != null && o2 != null) {
                                                        long diff = o2.getTimestamp() - o1.getTimestamp();
                                                        if (diff < 0) {
                                                            return -1;
                                                        } else if (diff == 0) {
                                                            return 0;
                                                        }
                                                        return 1;
                                                    }
                                                    return 0;
                                                }
                                            });
                                            if (contactConversations.size() > 0) {
                                                conversations.add(0, null);
                                            }
                                        }
                                    }
                                }
                            }
                            for (int i = 0; i < contactConversations.size(); i++) {
                                if (contactConversations.get(i).getThreadId().equals(event.getConversation().getThreadId())) {
                                    ConversationInfo item = contactConversations.get(i);
                                    item.setTimestamp(event.getConversation().getTimestamp());
                                    item.setDate(event.getConversation().getDate());
                                    if (event.getConversation().getMessage().contains(AppPaths.locationTag)) {
                                        item.setMessage("Location");
                                    } else {
                                        item.setMessage(event.getConversation().getMessage());
                                    }
                                    item.setUnreadCount(1);
                                    contactConversations.set(i, item);
                                    Collections.sort(contactConversations, new Comparator<ConversationInfo>() {
                                        @Override
                                        public int compare(ConversationInfo o1, ConversationInfo o2) {
                                            if (o1 != null && o2 != null) {
                                                long diff = o2.getTimestamp() - o1.getTimestamp();
                                                if (diff < 0) {
                                                    return -1;
                                                } else if (diff == 0) {
                                                    return 0;
                                                }
                                                return 1;
                                            }
                                            return 0;
                                        }
                                    });
                                    break;
                                }
                            }
                            // The filter list may have its own marker, which is skipped the same
                            // way.
                            int filteredList_loopstart = 0;
                            if (filteredList.size() > 0) {
                                if (filteredList.get(0) == null) {
                                    filteredList_loopstart = 1;
                                }
                            }
                            for (int i = filteredList_loopstart; i < filteredList.size(); i++) {
                                if (filteredList.get(i) != null) {
                                    if (filteredList.get(i).getThreadId().equals(event.getConversation().getThreadId())) {
                                        ConversationInfo item = filteredList.get(i);
                                        item.setTimestamp(event.getConversation().getTimestamp());
                                        item.setDate(event.getConversation().getDate());
                                        if (event.getConversation().getMessage().contains(AppPaths.locationTag)) {
                                            item.setMessage("Location");
                                        } else {
                                            item.setMessage(event.getConversation().getMessage());
                                        }
                                        item.setUnreadCount(1);
                                        filteredList.set(i, item);
                                        if (filteredList.get(0) != null) {
                                            Collections.sort(filteredList, new Comparator<ConversationInfo>() {
                                                @Override
                                                public int compare(ConversationInfo o1, ConversationInfo o2) {
                                                    if (o1 != null && o2 != null) {
                                                        long diff = o2.getTimestamp() - o1.getTimestamp();
                                                        if (diff < 0) {
                                                            return -1;
                                                        } else if (diff == 0) {
                                                            return 0;
                                                        }
                                                        return 1;
                                                    }
                                                    return 0;
                                                }
                                            });
                                        } else {
                                            filteredList.remove(0);
                                            Collections.sort(filteredList, new Comparator<ConversationInfo>() {
                                                @Override
                                                public int compare(ConversationInfo o1, ConversationInfo o2) {
                                                    if (o1 != null && o2 != null) {
                                                        long diff = o2.getTimestamp() - o1.getTimestamp();
                                                        if (diff < 0) {
                                                            return -1;
                                                        } else if (diff == 0) {
                                                            return 0;
                                                        }
                                                        return 1;
                                                    }
                                                    return 0;
                                                }
                                            });
                                            // The filter marker returns only while
                                            // filteredUnknownList has entries.
                                            if (filteredUnknownList.size() > 0) {
                                                filteredList.add(0, null);
                                            }
                                        }
                                        adapter.setData(filteredList, filteredUnknownList);
                                    }
                                }
                            }
                            for (int i = 0; i < filteredUnknownList.size(); i++) {
                                if (filteredUnknownList.get(i).getThreadId().equals(event.getConversation().getThreadId())) {
                                    ConversationInfo item = filteredUnknownList.get(i);
                                    item.setTimestamp(event.getConversation().getTimestamp());
                                    item.setDate(event.getConversation().getDate());
                                    if (event.getConversation().getMessage().contains(AppPaths.locationTag)) {
                                        item.setMessage("Location");
                                    } else {
                                        item.setMessage(event.getConversation().getMessage());
                                    }
                                    item.setUnreadCount(1);
                                    filteredUnknownList.set(i, item);
                                    Collections.sort(filteredUnknownList, new Comparator<ConversationInfo>() {
                                        @Override
                                        public int compare(ConversationInfo o1, ConversationInfo o2) {
                                            if (o1 != null && o2 != null) {
                                                long diff = o2.getTimestamp() - o1.getTimestamp();
                                                if (diff < 0) {
                                                    return -1;
                                                } else if (diff == 0) {
                                                    return 0;
                                                }
                                                return 1;
                                            }
                                            return 0;
                                        }
                                    });
                                    adapter.setData(filteredList, filteredUnknownList);
                                    break;
                                }
                            }
                        }
                        break;
                    case 1:
                        // Type 1 appends the event's conversation and sorts the home list newest
                        // first, keeping a marker at index 0 when there was one and pinned rows
                        // remain.
                        conversations.add(event.getConversation());
                        if (conversations.get(0) != null) {
                            Collections.sort(conversations, new Comparator<ConversationInfo>() {
                                @Override
                                public int compare(ConversationInfo o1, ConversationInfo o2) {
                                    return compareByDateDescNullZero(o1, o2);
                                }
                            });
                        } else {
                            conversations.remove(0);
                            Collections.sort(conversations, new Comparator<ConversationInfo>() {
                                @Override
                                public int compare(ConversationInfo o1, ConversationInfo o2) {
                                    return compareByDateDescNullZero(o1, o2);
                                }
                            });
                            if (contactConversations.size() > 0) {
                                conversations.add(0, null);
                            }
                        }
                        Collections.sort(contactConversations, new Comparator<ConversationInfo>() {
                            @Override
                            public int compare(ConversationInfo o1, ConversationInfo o2) {
                                return compareByDateDescNullZero(o1, o2);
                            }
                        });
                        // The adapter sees the new conversation right away only on the home list;
                        // filter views pick it up when a filter is next chosen.
                        if (toolbar.getTitle().equals(getString(R.string.app_name))) {
                            adapter.setData(conversations, contactConversations);
                            noSmsLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Type 2 matches the same way as type 0, but copies the event's unread count
                    // instead of setting it to 1.
                    case 2:
                        if (toolbar.getTitle().equals(getString(R.string.app_name))) {
                            int loopstart = 0;
                            if (conversations.size() > 0 && conversations.get(0) == null) {
                                loopstart = 1;
                            }
                            for (int i = loopstart; i < conversations.size(); i++) {
                                if (conversations.get(i) != null && conversations.get(i).getThreadId().equals(event.getConversation().getThreadId())) {
                                    ConversationInfo item = conversations.get(i);
                                    item.setTimestamp(event.getConversation().getTimestamp());
                                    item.setDate(event.getConversation().getDate());
                                    if (event.getConversation().getMessage().contains(AppPaths.locationTag)) {
                                        item.setMessage("Location");
                                    } else {
                                        item.setMessage(event.getConversation().getMessage());
                                    }
                                    item.setUnreadCount(event.getConversation().getUnreadCount());
                                    conversations.set(i, item);
                                    if (conversations.get(0) != null)
                                        Collections.sort(conversations, new Comparator<ConversationInfo>() {
                                            @Override
                                            public int compare(ConversationInfo o1, ConversationInfo o2) {
                                                if (o1 != null && o2 != null) {
                                                    long diff = o2.getTimestamp() - o1.getTimestamp();
                                                    if (diff < 0) {
                                                        return -1;
                                                    } else if (diff == 0) {
                                                        return 0;
                                                    }
                                                    return 1;
                                                }
                                                return 0;
                                            }
                                        });
                                    else {
                                        conversations.remove(0);
                                        Collections.sort(conversations, new Comparator<ConversationInfo>() {
                                            @Override
                                            public int compare(ConversationInfo o1, ConversationInfo o2) {
                                                if (o1 != null && o2 != null) {
                                                    long diff = o2.getTimestamp() - o1.getTimestamp();
                                                    if (diff < 0) {
                                                        return -1;
                                                    } else if (diff == 0) {
                                                        return 0;
                                                    }
                                                    return 1;
                                                }
                                                return 0;
                                            }
                                        });
                                        if (contactConversations.size() > 0) {
                                            conversations.add(0, null);
                                        }
                                    }
                                    adapter.setData(conversations, contactConversations);
                                }
                            }
                            for (int i = 0; i < contactConversations.size(); i++) {
                                if (contactConversations.get(i).getThreadId().equals(event.getConversation().getThreadId())) {
                                    ConversationInfo item = contactConversations.get(i);
                                    item.setTimestamp(event.getConversation().getTimestamp());
                                    item.setDate(event.getConversation().getDate());
                                    if (event.getConversation().getMessage().contains(AppPaths.locationTag)) {
                                        item.setMessage("Location");
                                    } else {
                                        item.setMessage(event.getConversation().getMessage());
                                    }
                                    item.setUnreadCount(event.getConversation().getUnreadCount());
                                    contactConversations.set(i, item);
                                    Collections.sort(contactConversations, new Comparator<ConversationInfo>() {
                                        @Override
                                        public int compare(ConversationInfo o1, ConversationInfo o2) {
                                            if (o1 != null && o2 != null) {
                                                long diff = o2.getTimestamp() - o1.getTimestamp();
                                                if (diff < 0) {
                                                    return -1;
                                                } else if (diff == 0) {
                                                    return 0;
                                                }
                                                return 1;
                                            }
                                            return 0;
                                        }
                                    });
                                    adapter.setData(conversations, contactConversations);
                                    break;
                                }
                            }
                        } else {
                            int loopstart = 0;
                            if (conversations.size() > 0 && conversations.get(0) == null) {
                                loopstart = 1;
                            }
                            for (int i = loopstart; i < conversations.size(); i++) {
                                if (conversations.get(i) != null && conversations.get(i).getThreadId().equals(event.getConversation().getThreadId())) {
                                    ConversationInfo item = conversations.get(i);
                                    item.setTimestamp(event.getConversation().getTimestamp());
                                    item.setDate(event.getConversation().getDate());
                                    if (event.getConversation().getMessage().contains(AppPaths.locationTag)) {
                                        item.setMessage("Location");
                                    } else {
                                        item.setMessage(event.getConversation().getMessage());
                                    }
                                    item.setUnreadCount(event.getConversation().getUnreadCount());
                                    conversations.set(i, item);
                                    if (conversations.get(0) != null)
                                        Collections.sort(conversations, new Comparator<ConversationInfo>() {
                                            @Override
                                            public int compare(ConversationInfo o1, ConversationInfo o2) {
                                                if (o1 != null && o2 != null) {
                                                    long diff = o2.getTimestamp() - o1.getTimestamp();
                                                    if (diff < 0) {
                                                        return -1;
                                                    } else if (diff == 0) {
                                                        return 0;
                                                    }
                                                    return 1;
                                                }
                                                return 0;
                                            }
                                        });
                                    else {
                                        conversations.remove(0);
                                        Collections.sort(conversations, new Comparator<ConversationInfo>() {
                                            @Override
                                            public int compare(ConversationInfo o1, ConversationInfo o2) {
                                                if (o1 != null && o2 != null) {
                                                    long diff = o2.getTimestamp() - o1.getTimestamp();
                                                    if (diff < 0) {
                                                        return -1;
                                                    } else if (diff == 0) {
                                                        return 0;
                                                    }
                                                    return 1;
                                                }
                                                return 0;
                                            }
                                        });
                                        if (contactConversations.size() > 0) {
                                            conversations.add(0, null);
                                        }
                                    }
                                }
                            }
                            for (int i = 0; i < contactConversations.size(); i++) {
                                if (contactConversations.get(i).getThreadId().equals(event.getConversation().getThreadId())) {
                                    ConversationInfo item = contactConversations.get(i);
                                    item.setTimestamp(event.getConversation().getTimestamp());
                                    item.setDate(event.getConversation().getDate());
                                    if (event.getConversation().getMessage().contains(AppPaths.locationTag)) {
                                        item.setMessage("Location");
                                    } else {
                                        item.setMessage(event.getConversation().getMessage());
                                    }
                                    item.setUnreadCount(event.getConversation().getUnreadCount());
                                    contactConversations.set(i, item);
                                    Collections.sort(contactConversations, new Comparator<ConversationInfo>() {
                                        @Override
                                        public int compare(ConversationInfo o1, ConversationInfo o2) {
                                            if (o1 != null && o2 != null) {
                                                long diff = o2.getTimestamp() - o1.getTimestamp();
                                                if (diff < 0) {
                                                    return -1;
                                                } else if (diff == 0) {
                                                    return 0;
                                                }
                                                return 1;
                                            }
                                            return 0;
                                        }
                                    });
                                    break;
                                }
                            }
                            int filteredList_loopstart = 0;
                            if (filteredList.size() > 0) {
                                if (filteredList.get(0) == null) {
                                    filteredList_loopstart = 1;
                                }
                            }
                            for (int i = filteredList_loopstart; i < filteredList.size(); i++) {
                                if (filteredList.get(i) != null && filteredList.get(i).getThreadId().equals(event.getConversation().getThreadId())) {
                                    ConversationInfo item = filteredList.get(i);
                                    item.setTimestamp(event.getConversation().getTimestamp());
                                    item.setDate(event.getConversation().getDate());
                                    if (event.getConversation().getMessage().contains(AppPaths.locationTag)) {
                                        item.setMessage("Location");
                                    } else {
                                        item.setMessage(event.getConversation().getMessage());
                                    }
                                    item.setUnreadCount(event.getConversation().getUnreadCount());
                                    filteredList.set(i, item);
                                    if (filteredList.get(0) != null)
                                        Collections.sort(filteredList, new Comparator<ConversationInfo>() {
                                            @Override
                                            public int compare(ConversationInfo o1, ConversationInfo o2) {
                                                if (o1 != null && o2 != null) {
                                                    long diff = o2.getTimestamp() - o1.getTimestamp();
                                                    if (diff < 0) {
                                                        return -1;
                                                    } else if (diff == 0) {
                                                        return 0;
                                                    }
                                                    return 1;
                                                }
                                                return 0;
                                            }
                                        });
                                    else {
                                        filteredList.remove(0);
                                        Collections.sort(filteredList, new Comparator<ConversationInfo>() {
                                            @Override
                                            public int compare(ConversationInfo o1, ConversationInfo o2) {
                                                if (o1 != null && o2 != null) {
                                                    long diff = o2.getTimestamp() - o1.getTimestamp();
                                                    if (diff < 0) {
                                                        return -1;
                                                    } else if (diff == 0) {
                                                        return 0;
                                                    }
                                                    return 1;
                                                }
                                                return 0;
                                            }
                                        });
                                        if (filteredUnknownList.size() > 0) {
                                            filteredList.add(0, null);
                                        }
                                    }
                                    adapter.setData(filteredList, filteredUnknownList);
                                }
                            }
                            for (int i = 0; i < filteredUnknownList.size(); i++) {
                                if (filteredUnknownList.get(i).getThreadId().equals(event.getConversation().getThreadId())) {
                                    ConversationInfo item = filteredUnknownList.get(i);
                                    item.setTimestamp(event.getConversation().getTimestamp());
                                    item.setDate(event.getConversation().getDate());
                                    if (event.getConversation().getMessage().contains(AppPaths.locationTag)) {
                                        item.setMessage("Location");
                                    } else {
                                        item.setMessage(event.getConversation().getMessage());
                                    }
                                    item.setUnreadCount(event.getConversation().getUnreadCount());
                                    filteredUnknownList.set(i, item);
                                    Collections.sort(filteredUnknownList, new Comparator<ConversationInfo>() {
                                        @Override
                                        public int compare(ConversationInfo o1, ConversationInfo o2) {
                                            if (o1 != null && o2 != null) {
                                                long diff = o2.getTimestamp() - o1.getTimestamp();
                                                if (diff < 0) {
                                                    return -1;
                                                } else if (diff == 0) {
                                                    return 0;
                                                }
                                                return 1;
                                            }
                                            return 0;
                                        }
                                    });
                                    adapter.setData(filteredList, filteredUnknownList);
                                    break;
                                }
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Handles an intent delivered to the running instance the same way onCreate handles its launch
     * intent: opening a conversation, opening the composer, send-to, or share.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getSerializableExtra("data") != null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(Home_Activity.this, Message_Activity.class).putExtra("data", (ConversationInfo) intent.getSerializableExtra("data")));
                overridePendingTransition(R.anim.right_enter, R.anim.left_exit);
            }
        }
        if (intent.getIntExtra("type", 0) == 1) {
            openMessageComposer("", "", 0);
        }
        if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                // The decoded data string is parsed into normalised recipients, as in onCreate.
                handleSendTo(parseRecipients(Uri.decode(intent.getDataString())), intent.getStringExtra("sms_body"));
            }
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            handleSharedData(intent.getType(), intent.getParcelableExtra(Intent.EXTRA_STREAM), intent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * instance and isVisible are set before super.onStart, so code that runs during start already
     * sees this screen.
     */
    @Override
    public void onStart() {
        instance = this;
        isVisible = true;
        super.onStart();
    }

    /**
     * Appends the item and re-sorts newest first, keeping the marker at index 0 when one was
     * there. The adapter is not told; it sees the change on its next refresh.
     */
    public void addConversationAtTop(ConversationInfo item) {
        conversations.add(item);
        if (conversations.get(0) != null) {
            Collections.sort(conversations, new Comparator<ConversationInfo>() {
                @Override
                public int compare(ConversationInfo o1, ConversationInfo o2) {
                    return compareByDateDescNullZero(o1, o2);

                }
            });
        } else {
            conversations.remove(0);
            Collections.sort(conversations, new Comparator<ConversationInfo>() {
                @Override
                public int compare(ConversationInfo o1, ConversationInfo o2) {
                    return compareByDateDescNullZero1(o1, o2);
                }
            });
            // Unlike other paths, the marker here is put back without checking the pinned list.
            conversations.add(0, null);
        }
    }

    /**
     * Inserts the item just below the marker, or at the top, sorts newest first with the marker
     * kept, and tells the adapter about the one new row.
     */
    public void addNewConversation(ConversationInfo item) {
        item.setUnreadCount(0);
        if (contactConversations.size() > 0) {
            conversations.add(1, item);
        } else {
            conversations.add(0, item);
        }

        if (conversations.get(0) != null) {
            Collections.sort(conversations, new Comparator<ConversationInfo>() {
                @Override
                public int compare(ConversationInfo o1, ConversationInfo o2) {
                    return compareByDateDescNullZero14(o1, o2);
                }
            });
        } else {
            conversations.remove(0);

            Collections.sort(conversations, new Comparator<ConversationInfo>() {
                @Override
                public int compare(ConversationInfo o1, ConversationInfo o2) {
                    return compareByDateDescNullZero15(o1, o2);
                }
            });
            conversations.add(0, null);
        }
        adapter.insertConversation(item);
    }

    /**
     * Runs on a background thread and refills AppPaths.audioItems from the music rows in
     * MediaStore. The columns are read by position, in the order of the projection; an exception
     * stops the fill part-way.
     */
    public void loadMusic() {
        try {
            AppPaths.audioItems.clear();
            ContentResolver musicResolver = getContentResolver();
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM_ID
            };
            Cursor musicCursor = musicResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Audio.Media.IS_MUSIC + " != 0",
                    null, null);
            if (musicCursor != null) {
                if (musicCursor.moveToFirst()) {
                    do {
                        AudioItem audioModel = new AudioItem();
                        audioModel.setId(musicCursor.getString(0));
                        audioModel.setArtist(musicCursor.getString(1));
                        audioModel.setTitle(musicCursor.getString(2));
                        audioModel.setPath(musicCursor.getString(3));
                        audioModel.setDisplayName(musicCursor.getString(4));
                        audioModel.setDuration(musicCursor.getString(5));
                        // The album id is read as a long and stored as its decimal text.
                        audioModel.setAlbumId(String.valueOf(musicCursor.getLong(6)));
                        AppPaths.audioItems.add(audioModel);
                    } while (musicCursor.moveToNext());
                }
                musicCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a background thread. It imports each system conversation thread not yet in the
     * database and with a positive value in column 2, resolving its recipients into names, numbers
     * and photos and assigning a category. Each imported row is saved and posted to the UI thread,
     * and finally the avatar chain starts.
     */
    public void loadAllSms() {
        Log.d(TAG, "getAllSms: ");

        // This cursor only counts passes of the outer loop; its rows are never read.
        Cursor canonicalCursor = getContentResolver().query(Uri.parse("content://mms-sms/canonical-addresses"), null, null, null, null);
        Log.d(TAG, "getAllSms: cursor: " + canonicalCursor.getCount());
        try {
            ContactUtil.ContactInfo contact = null;
            while (true) {
                // Reads every conversation thread, newest first. Column 0 is read as the thread id
                // and column 1 as the millisecond timestamp.
                Cursor cursor = getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"), ContactUtil.CONVERSATION_PROJECTION, null, null, "date DESC");
                Log.d(TAG, "getAllSms: query: " + cursor);
                if (cursor != null) {
                    Log.d(TAG, "getAllSms: moveToFirst: " + cursor.moveToFirst());
                    if (cursor.moveToFirst()) {
                        // one pass reads every row; reading past the last row ends the whole load
                        while (true) {
                            long threadId = cursor.getLong(0);
                            Log.d(TAG, "getAllSms: threadId: " + threadId);
                            Log.d(TAG, "getAllSms: checkConversation: " + database.hasConversation(threadId));
                            Log.d(TAG, "getAllSms: getInt: " + cursor.getInt(2));
                            // Threads already in the database are skipped, so repeated runs import
                            // only new threads.
                            if (cursor.getInt(2) > 0 && !database.hasConversation(threadId)) {
                                ConversationInfo sms = new ConversationInfo();
                                sms.setThreadId(threadId);
                                String snippet = cursor.getString(4);
                                String recipientIds = cursor.getString(3);
                                Log.d(TAG, "getAllSms: recipientIds: " + recipientIds);
                                // Canonical address ids map to address strings; the map is rebuilt
                                // for each thread from the full canonical-address table.
                                HashMap<Long, String> addressById = new HashMap<>();
                                if (!TextUtils.isEmpty(recipientIds)) {
                                    Cursor addressCursor = getContentResolver().query(Uri.parse("content://mms-sms/canonical-addresses"), null, null, null, null);
                                    if (addressCursor.moveToFirst())
                                        do
                                            addressById.put(addressCursor.getLong(0), addressCursor.getString(1));
                                        while (addressCursor.moveToNext());
                                    addressCursor.close();
                                    // Turns the thread's recipient id list into phone numbers
                                    // through the map.
                                    ArrayList<String> numbers = ContactUtil.getNumbersByIds(recipientIds, this, addressById);
                                    Log.d(TAG, "getAllSms: byIds.size: " + numbers.size());
                                    // A first number of the literal text "null" means the
                                    // recipients could not be resolved, and the thread is skipped.
                                    if (numbers.size() > 0 && !numbers.get(0).equals("null")) {
                                        ContactUtil.ContactInfo firstContact;
                                        // The lookup receives true for group threads and false for
                                        // single-recipient ones.
                                        if (numbers.size() > 1)
                                            firstContact = ContactUtil.getContactInfo(numbers.get(0), this, true);
                                        else
                                            firstContact = ContactUtil.getContactInfo(numbers.get(0), this, false);
                                        Log.d(TAG, "getAllSms: contact.name: " + firstContact.name);
                                        Log.d(TAG, "getAllSms: contact.address" + firstContact.address);
                                        String name = firstContact.name;
                                        String photo = firstContact.photoUri;
                                        String contactId = firstContact.id;
                                        String number = firstContact.address;
                                        sms.setKnown(firstContact.known);
                                        // Names are joined with " , " and the last with " & ":
                                        // three contacts A, B and C give "A , B & C", and two give
                                        // "A & B".
                                        int index = 1;
                                        while (index < numbers.size()) {
                                            if (numbers.size() > 1) {
                                                try {
                                                    contact = ContactUtil.getContactInfo(numbers.get(index), this, true);
                                                } catch (Exception e) {
                                                    Log.d(TAG, "getAllSms: " + e.getMessage());
                                                }
                                            } else
                                                contact = ContactUtil.getContactInfo(numbers.get(index), this, false);
                                            if (index == numbers.size() - 1) {
                                                name += " & " + contact.name;
                                            } else {
                                                name += " , " + contact.name;
                                            }
                                            // Photos, contact ids and numbers are joined with
                                            // commas in recipient order, so position i in each
                                            // list belongs to the same recipient.
                                            photo += "," + contact.photoUri;
                                            contactId += "," + contact.contactId;
                                            number += "," + contact.address;
                                            // The known flag is overwritten by each further
                                            // recipient, so in a group the last recipient's flag
                                            // is kept.
                                            sms.setKnown(contact.known);
                                            index++;
                                        }
                                        sms.setName(name);
                                        sms.setAddress(number);
                                        sms.setPhoto(photo);
                                        sms.setDraft("");
                                        // Only the number of unread ids is kept.
                                        sms.setUnreadCount(getUnreadIds(String.valueOf(threadId)).length);
                                        if (!TextUtils.isEmpty(snippet)) {
                                            try {
                                                // The first pattern looks for two capital letters,
                                                // an optional hyphen and six letters or digits in
                                                // the sender's number. The second looks for masked
                                                // digits, such as X marks or asterisks followed by
                                                // at least three digits, in the message.
                                                Pattern pattern = Pattern.compile("[A-Z]{2}(-|)[a-zA-Z0-9]{6}");
                                                Pattern pattern2 = Pattern.compile("[0-9]*[Xx\\*]*[0-9]*[Xx\\*]+[0-9]{3,}");
                                                Matcher matcher = pattern.matcher(number);
                                                if (snippet.contains(AppPaths.locationTag)) {
                                                    sms.setMessage("Location");
                                                } else {
                                                    sms.setMessage(snippet);
                                                }
                                                Matcher matcher2 = pattern2.matcher(snippet);
                                                // Group threads and known senders are always
                                                // category 0.
                                                if (number.contains(",") || sms.getKnown() == 1) {
                                                    sms.setCategory(0);
                                                } else {
                                                    // A sender matching the first pattern is category 1
                                                    // when the text has masked digits, category 2 when
                                                    // it has none and does not mention "otp", and gets
                                                    // no category when it mentions "otp". Other senders
                                                    // are category 0.
                                                    if (matcher.find()) {
                                                        if (matcher2.find()) {
                                                            sms.setCategory(1);
                                                        } else if (!snippet.toLowerCase().contains("otp")) {
                                                            sms.setCategory(2);
                                                        }
                                                    } else {
                                                        sms.setCategory(0);
                                                    }
                                                }
                                                sms.setType(0);
                                                sms.setFlag(0);
                                                sms.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date(cursor.getLong(1))));
                                                sms.setTimestamp(cursor.getLong(1));
                                            } catch (Exception e) {
                                                Log.d(TAG, "getAllSms: " + e.getMessage());
                                            }
                                        } else {
                                            // An empty snippet leads to a separate text lookup
                                            // only when column 9 is 0; otherwise the row shows
                                            // "Multi Media".
                                            if (cursor.getInt(9) == 0) {
                                                // Text from the MMS lookup is categorised with the
                                                // same sender and masked-digit rules as SMS
                                                // snippets.
                                                String mmsText = ContactUtil.getMmsText(threadId, this);
                                                sms.setCategory(0);
                                                if (mmsText != null && !TextUtils.isEmpty(mmsText)) {
                                                    if (mmsText.contains(AppPaths.locationTag)) {
                                                        sms.setMessage("Location");
                                                    } else {
                                                        sms.setMessage(mmsText);
                                                    }
                                                    Pattern pattern = Pattern.compile("[A-Z]{2}(-|)[a-zA-Z0-9]{6}");
                                                    Pattern pattern2 = Pattern.compile("[0-9]*[Xx\\*]*[0-9]*[Xx\\*]+[0-9]{3,}");
                                                    Matcher matcher = pattern.matcher(number);
                                                    if (mmsText.contains(AppPaths.locationTag)) {
                                                        sms.setMessage("Location");
                                                    } else {
                                                        sms.setMessage(mmsText);
                                                    }
                                                    Matcher matcher2 = pattern2.matcher(mmsText);
                                                    if (number.contains(",") || sms.getKnown() == 1) {
                                                        sms.setCategory(0);
                                                    } else {
                                                        if (!matcher.find())
                                                            sms.setCategory(0);
                                                        else if (matcher2.find())
                                                            sms.setCategory(1);
                                                        else if (!mmsText.toLowerCase().contains("otp"))
                                                            sms.setCategory(2);
                                                    }
                                                } else {
                                                    sms.setMessage("Multi Media");
                                                }
                                            } else {
                                                sms.setMessage("Multi Media");
                                                sms.setCategory(0);
                                            }
                                            sms.setType(0);
                                            sms.setFlag(0);
                                            sms.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date(cursor.getLong(1))));
                                            sms.setTimestamp(cursor.getLong(1));
                                        }
                                        try {
                                            // The row is saved first, then its stored profile
                                            // image is read back by thread id.
                                            database.saveConversation(sms);
                                            sms.setProfileImage(this.database.getProfileImage(threadId));
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    // The row joins the adapter on the home list, or in
                                                    // a filter view when it fits that view: Known for
                                                    // known 1, Unknown for known 0, Transactions for
                                                    // category 1, Promotions for category 2. It never
                                                    // joins the Junk or Block views.
                                                    if (Home_Activity.this.toolbar.getTitle().equals(Home_Activity.this.getString(R.string.app_name)) || (Home_Activity.this.toolbar.getTitle().equals("Known") ? sms.getKnown() == 1 : Home_Activity.this.toolbar.getTitle().equals("Unknown") ? sms.getKnown() == 0 : Home_Activity.this.toolbar.getTitle().equals("Transactions") ? sms.getCategory() == 1 : Home_Activity.this.toolbar.getTitle().equals("Promotions") && sms.getCategory() == 2)) {
                                                        adapter.addConversation(sms);
                                                    }
                                                    // The home list gets the row regardless of the
                                                    // current view; contains() uses equals(), which
                                                    // keeps the same object from being added twice.
                                                    if (!Home_Activity.this.conversations.contains(sms)) {
                                                        Home_Activity.this.conversations.add(sms);
                                                    }
                                                    if (Home_Activity.this.conversations.size() != 0) {
                                                        Home_Activity.noSmsLayout.setVisibility(View.GONE);
                                                        Home_Activity.recyclerView.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            Log.d(TAG, "getAllSms: " + e.getMessage());
                                        }
                                    }
                                }
                            }
                            // Past the last row the canonical cursor is moved to its last row, so
                            // moveToNext below fails and the outer loop finishes.
                            if (!cursor.moveToNext()) {
                                canonicalCursor.moveToLast();
                                break;
                            }
                        }
                    }
                    cursor.close();
                }
                // The canonical-addresses cursor only counts passes; it is moved to its last row
                // when the conversations run out, so the load stops after that pass.
                if (canonicalCursor.moveToNext()) continue;
                // The pass counter is closed once the import is done.
                canonicalCursor.close();
                // The profile-image chain starts on the UI thread, after the rows posted above
                // have joined the list; it starts past the marker when there is one.
                runOnUiThread(new Runnable() {
                    public void run() {
                // With no conversations the chain does not start; otherwise it begins at index 0,
                // or at 1 when index 0 is the marker, provided a conversation follows it.
                if (conversations.size() == 0) {
                    return;
                } else if (conversations.get(0) != null) {
                    sendIndex = 0;
                    loadNextConversation(conversations.get(0));
                } else if (conversations.size() > 1) {
                    sendIndex = 1;
                    loadNextConversation(conversations.get(1));
                }
                    }
                });
                // A single pass runs, so the outer loop always ends here.
                break;
            }
        } catch (Exception e) {
            Log.d(TAG, "getAllSms: e7.getMessage: " + e.getMessage());
        }
        Log.d(TAG, "getAllSms: size: " + conversations.size());
    }

    /**
     * Reads the device's phone contacts on a single-thread executor and inserts each number the
     * database does not yet know. Then, on the main thread, it reloads the contact list and builds
     * AppPaths.contactItems if that list is empty.
     */
    public void loadContacts() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                while (cursor.moveToNext()) {
                    // Columns are looked up by name, so their order in the provider's rows does
                    // not matter.
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String picture = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                    String databaseNumber = database.findByNumber(phone);
                    Log.d(TAG, "getContactList: databaseNumber: " + databaseNumber);
                    // A null or empty lookup result means the number is new; duplicates are not
                    // inserted twice across runs.
                    if (databaseNumber == null || databaseNumber.length() == 0) {
                        database.insertContact(name, null, phone, picture);
                    }
                }
                cursor.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // contacts is replaced on the main thread, so UI code reads a complete
                        // list.
                        contacts = database.getContacts();
                        if (AppPaths.contactItems.size() == 0) {
                            for (int i = 0; i < contacts.size(); i++) {
                                ContactItem item;
                                if (contacts.get(i).getPhotoUri() != null) {
                                    // Each item's id is the running count of items as text, "0",
                                    // "1" and so on, and a null photo URI stays null instead of
                                    // being parsed.
                                    item = new ContactItem(String.valueOf(AppPaths.contactItems.size()), Uri.parse(contacts.get(i).getPhotoUri()), contacts.get(i).getName(), contacts.get(i).getNumber());
                                } else {
                                    item = new ContactItem(String.valueOf(AppPaths.contactItems.size()), null, contacts.get(i).getName(), contacts.get(i).getNumber());
                                }
                                AppPaths.contactItems.add(item);
                            }
                        }
                    }
                });
            }
        });
        // shutdown lets the queued task finish and then ends the executor's thread; it does not
        // wait for it.
        executor.shutdown();
    }


}
