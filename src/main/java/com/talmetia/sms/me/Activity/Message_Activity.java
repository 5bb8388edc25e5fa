/*
 * Shows one SMS/MMS conversation and lets the user send text, photos, videos, audio, documents, a
 * location, a contact card, calendar text, keyboard images and held-to-record voice notes, or
 * schedule a text for later. onCreate binds the views, chooses an avatar layout from the number of
 * comma-separated addresses, and loads the whole thread from the mms-sms conversations provider on
 * a worker thread into the shared messages list. Each send path builds a Transaction and then
 * calls refreshMessages, which re-reads only the newest provider row, appends it if new, updates
 * the MessageDatabase preview and notifies Home_Activity and the widget. Pickers and the camera
 * come back through onActivityResult, keyed by the request code the click handler used. Most
 * actions first check isDefaultSmsApp and ask for the SMS role when the app is not the default.
 */
package com.talmetia.sms.me.Activity;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.app.role.RoleManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import com.messenger.os.ios.R;
import com.talmetia.sms.me.AppMain;
import com.talmetia.sms.me.Custom.CustomEditText;
import com.talmetia.sms.me.Custom.KeyboardInputListener;
import com.talmetia.sms.me.Custom.ScrollViewWithListener;
import com.talmetia.sms.me.Receiver.Sms_Sent;
import com.talmetia.sms.me.Service.Schedulesms_Send;
import com.talmetia.sms.me.Util.ConversationProjection;
import com.talmetia.sms.me.Util.FileUtils;
import com.talmetia.sms.me.Util.TimeFormatter;
import com.talmetia.sms.me.Util.ViewAnimator;
import com.talmetia.sms.me.Widget.Message_Widget;
import com.talmetia.sms.me.adapter.ContactCallAdapter;
import com.talmetia.sms.me.adapter.MessageAdapter;
import com.talmetia.sms.me.ads.AdCallback;
import com.talmetia.sms.me.ads.AdConfig;
import com.talmetia.sms.me.ads.AdManager;
import com.talmetia.sms.me.constant.AppPaths;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.fragment.GroupRecipientSheet;
import com.talmetia.sms.me.fragment.NewMessageSheet;
import com.talmetia.sms.me.fragment.SingleRecipientSheet;
import com.talmetia.sms.me.model.CalendarEventData;
import com.talmetia.sms.me.model.ConversationInfo;
import com.talmetia.sms.me.model.ImageItem;
import com.talmetia.sms.me.model.MessageEvent;
import com.talmetia.sms.me.model.ScheduledSms;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The activity is its own View.OnClickListener, so every view registered in setupListeners ends up
 * in the single onClick switch on view id. It registers with EventBus in onCreate and unregisters
 * in onDestroy, which is what lets onMessageEvent receive new-message notifications while the
 * screen exists.
 */
public class Message_Activity extends BaseActivity implements View.OnClickListener {
    /**
     * swipeLayout, blurView and deleteButton are public static and are reassigned by bindViews
     * each time a screen is created, so they always refer to the views of the most recently
     * created conversation screen, not necessarily the visible one.
     */
    public static RelativeLayout swipeLayout;
    public static BlurView blurView;
    public static ImageView deleteButton;
    /**
     * Assigned in onCreate. The delete dialog calls notifyHomeAndFinish through it, and several
     * toasts use it as their Context.
     */
    public static Message_Activity instance;
    private static final String TAG = Message_Activity.class.getSimpleName();
    /**
     * Messages the user has marked for deletion. The delete case removes each one from the
     * provider and from messages and then clears the list. onBackPressed clears it to leave
     * selection mode. Because it is static, its contents outlive any single screen.
     */
    public static ArrayList<ImageItem> selectedMessages = new ArrayList<>();
    private ImageView p4Image1;
    TextView calendarLabel;
    private ImageView p4Image2;
    TextView contactsLabel;
    private ImageView arrow;
    private ImageView p4Image3;
    TextView galleryLabel;
    private ImageView attachmentButton;
    private ImageView p4Image4;
    TextView locationLabel;
    private LinearLayout attachmentFileLayout;
    private ImageView p5Image1;
    TextView musicLabel;
    private ImageView backButton;
    private ImageView p5Image2;
    TextView quickResponseLabel;
    private LinearLayout bottomOption;
    private ImageView p5Image3;
    TextView scheduleLabel;
    private LinearLayout calendarLayout;
    private ImageView p5Image4;
    TextView videosLabel;
    private LinearLayout callLayout;
    private ImageView p5Image5;
    private View tempView;
    private ImageView cameraButton;
    private ImageView p6Image1;
    private CardView cardBack;
    private ImageView p6Image2;
    private LinearLayout contactsLayout;
    private ImageView p6Image3;
    private Timer recordTimer;
    /**
     * Deserialized from the "data" extra in onCreate. Its address string decides group or single
     * handling everywhere: a comma means several recipients. bindViews reads it unconditionally,
     * so the launching intent must supply it.
     */
    private ConversationInfo conversation;
    private ImageView p6Image4;
    private TextView titleText;
    /**
     * Local store of conversation previews and scheduled messages. refreshMessages and
     * markMessagesRead write previews through updateConversation or saveConversation. The send
     * handler inserts scheduled rows that scheduleSms then reads back.
     */
    private MessageDatabase database;
    private ImageView p6Image5;
    LinearLayout toolLayout;
    private ImageView p6Image6;
    /**
     * Horizontal distance, in pixels, over which the "slide to cancel" text fades from fully
     * opaque to invisible. It is recalculated during ACTION_MOVE, first as a provisional value and
     * then once the slide anchor is set.
     */
    private float slideDistance;
    private ImageView p7Image1;
    private ImageView videoRecordButton;
    private LinearLayout galleryLayout;
    private ImageView p7Image2;
    private LinearLayout videosLayout;
    /**
     * String form of the last URI delivered by the keyboard's image insertion.
     * handleKeyboardContent parses it back into a Uri to read the bytes.
     */
    private String contentUri;
    private ImageView p7Image3;
    private ImageView p7Image4;
    /**
     * Screen width minus the _58sdp dimension, computed once in bindViews. Both slide-to-cancel
     * thresholds in the voice button's touch listener are derived from it.
     */
    private int recordAreaWidth;
    private RelativeLayout headerLayout;
    private ImageView p7Image5;
    private ScrollViewWithListener horizontalScroll;
    private ImageView p7Image6;
    ImageView attachmentIcon;
    private ImageView p7Image7;
    ImageView calendarIcon;
    ImageView contactsIcon;
    FrameLayout profile1;
    ImageView galleryIcon;
    FrameLayout profile2;
    ImageView locationIcon;
    FrameLayout profile3;
    ImageView musicIcon;
    FrameLayout profile4;
    ImageView quickIcon;
    FrameLayout profile5;
    ImageView scheduleIcon;
    FrameLayout profile6;
    ImageView videosIcon;
    FrameLayout profile7;
    private LinearLayout infoLayout;
    private LinearLayout quickResponseLayout;
    private LinearLayout locationLayout;
    private TextView recordingTimeText;
    /**
     * currentYear, currentMonth, currentDay, currentHour and currentMinute hold the moment a
     * picker was opened and only seed that picker's initial value.
     */
    private int currentDay;
    private FrameLayout recordPanel;
    private int currentHour;
    Runnable deferredTask;
    private int currentMinute;
    private LinearLayout scheduleLayout;
    private int currentMonth;
    private ImageView scheduleMessageCancel;
    private long threadId;
    private CardView scheduleMessageLayout;
    private int currentYear;
    private TextView scheduleMessageTime;
    private RecyclerView messageRecycler;
    /**
     * selectedYear, selectedMonth, selectedDay, selectedHour and selectedMinute carry the picked
     * moment from the date and time pickers into onTimeSelected, and later into scheduleSms, which
     * builds the alarm time from them again. The month is 0-based, as Calendar.MONTH expects.
     */
    private int selectedDay;
    private MessageAdapter messageAdapter;
    private int selectedHour;
    private CustomEditText messageInput;
    private int selectedMinute;
    private LinearLayout musicLayout;
    private int selectedMonth;
    /**
     * Set only by startRecording and reset to null by stopRecording. stopRecording does its
     * stop-and-send work only when this is non-null, so a second stop call does nothing.
     */
    private MediaRecorder mediaRecorder;
    private int selectedYear;
    private FrameLayout noSupportLayout;
    private FrameLayout sendButton;
    /**
     * Absolute path of the current voice-note file, built from AppPaths.tempDirectory and the
     * current time in startRecording and read back by stopRecording when it sends.
     */
    private String recordFilePath;
    private LinearLayout sendLayout;
    private ImageView p1Image1;
    private FrameLayout sendVoiceButton;
    private ImageView p2Image1;
    private View slideText;
    private ImageView p2Image2;
    private ImageView p3Image1;
    private ImageView p3Image2;
    private ImageView p3Image3;
    TextView attachmentLabel;
    /**
     * Minute-level stamps in the form "dd/MM/yyyy h:mm a" that have already received a date
     * header. A message whose minute is already listed gets showDate false. For example, two texts
     * at 3:04 PM share one header, and a third at 3:05 PM gets its own. The list persists across
     * the initial load and later refreshes.
     */
    ArrayList<String> shownDates = new ArrayList<>();
    Handler handler = new Handler();
    private boolean isRecording = false;
    /**
     * MMS items with an image part, passed to the recipient sheets opened from the info button.
     * The initial load leaves GIF parts out, but refreshMessages and onMessageEvent add every
     * image part. The delete dialog removes entries by id.
     */
    ArrayList<ImageItem> imageMessages = new ArrayList<>();
    /**
     * Epoch milliseconds of the chosen schedule time. onTimeSelected sets it, the send handler
     * stores it as the ScheduledSms date, and it is reset to 0 once the schedule is saved.
     */
    long scheduleTimeMillis = 0L;
    /**
     * Backing list of the adapter, oldest first. Its last element is always compared with the
     * newest provider row to decide whether a refresh adds anything.
     */
    ArrayList<ImageItem> messages = new ArrayList<>();
    private long recordStartTime = 0L;
    /**
     * The value -1 means no slide anchor has been taken yet. While it is -1, ACTION_MOVE only
     * checks whether the finger has reached the hint text, and does not move or fade it.
     */
    private float slideStartX = -1.0F;
    /**
     * The timer computes recordTotalTime = recordOffset + recordElapsed. Within this class
     * recordOffset is only ever initialised to 0, so the total equals the time since
     * recordStartTime.
     */
    long recordElapsed = 0L;
    long recordOffset = 0L;
    long recordTotalTime = 0L;
    /**
     * Written only by setScrollStopped. Nothing in this class reads it.
     */
    boolean stateFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Integer.MIN_VALUE is FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. The window must carry that flag
        // before setStatusBarColor has any visible effect.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(Integer.MIN_VALUE);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.new_dialog_top));
        }
        // Night mode 2 is MODE_NIGHT_YES and 1 is MODE_NIGHT_NO. The mode is set before
        // setContentView, so the layout inflates with the matching theme resources.
        if (AppMain.getDark()) {
            AppCompatDelegate.setDefaultNightMode(2);
        } else {
            AppCompatDelegate.setDefaultNightMode(1);
        }
        setContentView(R.layout.activity_message);
        setSwipeEdge(KeyboardInputListener.Edge.LEFT);
        // instance and the EventBus registration are set before bindViews starts the background
        // load, so events and callbacks arriving during loading can already reach this screen.
        instance = this;
        EventBus.getDefault().register(this);
        this.database = new MessageDatabase(this);
        this.conversation = (ConversationInfo) getIntent().getSerializableExtra("data");
        // Cancels the notification whose id equals the thread id cast to int. This only clears a
        // notification that was posted using the thread id as its notification id.
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        if (this.conversation != null && this.conversation.getThreadId() != null) {
            notificationManager.cancel(this.conversation.getThreadId().intValue());
        }
        // bindViews must run before setupListeners, because the listeners are attached to fields
        // that bindViews assigns. bindViews also reads conversation, so it must run after the
        // extra is read.
        bindViews();
        setupListeners();
        // The blur is drawn from swipeLayout's content and stays hidden until other code makes
        // blurView visible.
        blurView.setupWith(swipeLayout).setFrameClearDrawable(getWindow().getDecorView().getBackground()).setBlurAlgorithm(new RenderScriptBlur(this)).setBlurRadius(4.0f).setBlurAutoUpdate(true).setHasFixedTransformationMatrix(true);
        blurView.setVisibility(View.GONE);
        // The "type" extra selects an entry mode: 2 prefills the compose box from the "msg" extra,
        // and 3 focuses it and opens the keyboard. Other values, including the default 0, do
        // neither.
        if (getIntent().getIntExtra("type", 0) == 2) {
            String msg = getIntent().getStringExtra("msg");
            if (!TextUtils.isEmpty(msg)) {
                this.messageInput.setText(msg);
            }
        } else if (getIntent().getIntExtra("type", 0) == 3) {
            this.messageInput.requestFocus();
            ((InputMethodManager) getSystemService("input_method")).showSoftInput(this.messageInput, 1);
            // The thread is still loading on the worker thread at this point, so messages may be
            // empty and the scroll may do nothing. showMessages scrolls to the end itself once
            // loading finishes.
            if (this.messages.size() > 0) {
                this.messageRecycler.scrollToPosition(this.messages.size() - 1);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the static selection flag on MessageAdapter so that the next conversation screen
        // does not open in selection mode.
        MessageAdapter.selectMode = false;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Looks up every view and sizes the voice slide area. It fills the title and avatar group by
     * recipient count, and decides whether the compose bar or the no-reply state is shown. It then
     * wires the text watcher and keyboard-image callback, creates the adapter, and, with READ_SMS,
     * starts the background load of the thread.
     */
    private void bindViews() {
        this.titleText = (TextView) findViewById(R.id.title);
        blurView = (BlurView) findViewById(R.id.blur);
        swipeLayout = (RelativeLayout) findViewById(R.id.swipe);
        this.horizontalScroll = (ScrollViewWithListener) findViewById(R.id.horizontal_scroll);
        this.backButton = (ImageView) findViewById(R.id.back);
        this.profile1 = (FrameLayout) findViewById(R.id.profile_1);
        this.p1Image1 = (ImageView) findViewById(R.id.p1_1);
        this.profile2 = (FrameLayout) findViewById(R.id.profile_2);
        this.p2Image1 = (ImageView) findViewById(R.id.p2_1);
        this.p2Image2 = (ImageView) findViewById(R.id.p2_2);
        this.profile3 = (FrameLayout) findViewById(R.id.profile_3);
        this.p3Image1 = (ImageView) findViewById(R.id.p3_1);
        this.p3Image2 = (ImageView) findViewById(R.id.p3_2);
        this.p3Image3 = (ImageView) findViewById(R.id.p3_3);
        this.profile4 = (FrameLayout) findViewById(R.id.profile_4);
        this.p4Image1 = (ImageView) findViewById(R.id.p4_1);
        this.p4Image2 = (ImageView) findViewById(R.id.p4_2);
        this.p4Image3 = (ImageView) findViewById(R.id.p4_3);
        this.p4Image4 = (ImageView) findViewById(R.id.p4_4);
        this.profile5 = (FrameLayout) findViewById(R.id.profile_5);
        this.p5Image1 = (ImageView) findViewById(R.id.p5_1);
        this.p5Image2 = (ImageView) findViewById(R.id.p5_2);
        this.p5Image3 = (ImageView) findViewById(R.id.p5_3);
        this.p5Image4 = (ImageView) findViewById(R.id.p5_4);
        this.p5Image5 = (ImageView) findViewById(R.id.p5_5);
        this.profile6 = (FrameLayout) findViewById(R.id.profile_6);
        this.p6Image1 = (ImageView) findViewById(R.id.p6_1);
        this.p6Image2 = (ImageView) findViewById(R.id.p6_2);
        this.p6Image3 = (ImageView) findViewById(R.id.p6_3);
        this.p6Image4 = (ImageView) findViewById(R.id.p6_4);
        this.p6Image5 = (ImageView) findViewById(R.id.p6_5);
        this.p6Image6 = (ImageView) findViewById(R.id.p6_6);
        this.profile7 = (FrameLayout) findViewById(R.id.profile_7);
        this.p7Image1 = (ImageView) findViewById(R.id.p7_1);
        this.p7Image2 = (ImageView) findViewById(R.id.p7_2);
        this.p7Image3 = (ImageView) findViewById(R.id.p7_3);
        this.p7Image4 = (ImageView) findViewById(R.id.p7_4);
        this.p7Image5 = (ImageView) findViewById(R.id.p7_5);
        this.p7Image6 = (ImageView) findViewById(R.id.p7_6);
        this.p7Image7 = (ImageView) findViewById(R.id.p7_7);
        deleteButton = (ImageView) findViewById(R.id.delete);
        this.sendLayout = (LinearLayout) findViewById(R.id.send_lay);
        this.noSupportLayout = (FrameLayout) findViewById(R.id.no_support);
        this.sendVoiceButton = (FrameLayout) findViewById(R.id.send_voice);
        this.cameraButton = (ImageView) findViewById(R.id.camera);
        this.videoRecordButton = (ImageView) findViewById(R.id.video_record);
        this.recordingTimeText = (TextView) findViewById(R.id.recording_time_text);
        this.arrow = (ImageView) findViewById(R.id.arrow);
        this.slideText = findViewById(R.id.slideText);
        this.headerLayout = (RelativeLayout) findViewById(R.id.header_lay);
        this.bottomOption = (LinearLayout) findViewById(R.id.bottom_option);
        this.infoLayout = (LinearLayout) findViewById(R.id.info);
        this.callLayout = (LinearLayout) findViewById(R.id.call);
        this.messageRecycler = (RecyclerView) findViewById(R.id.message_recycler);
        this.cardBack = (CardView) findViewById(R.id.card_back);
        this.messageInput = (CustomEditText) findViewById(R.id.msg_view);
        this.toolLayout = (LinearLayout) findViewById(R.id.tool_lay);
        this.tempView = findViewById(R.id.temp_view);
        this.galleryLayout = (LinearLayout) findViewById(R.id.gallery);
        this.galleryLabel = (TextView) findViewById(R.id.t_gallery);
        this.galleryIcon = (ImageView) findViewById(R.id.i_gallery);
        this.videosIcon = (ImageView) findViewById(R.id.i_videos);
        this.musicIcon = (ImageView) findViewById(R.id.i_music);
        this.locationIcon = (ImageView) findViewById(R.id.i_location);
        this.attachmentIcon = (ImageView) findViewById(R.id.i_attachment);
        this.scheduleIcon = (ImageView) findViewById(R.id.i_schedule);
        this.contactsIcon = (ImageView) findViewById(R.id.i_contacts);
        this.calendarIcon = (ImageView) findViewById(R.id.i_calendar);
        this.quickIcon = (ImageView) findViewById(R.id.i_quick);
        this.videosLayout = (LinearLayout) findViewById(R.id.videos);
        this.videosLabel = (TextView) findViewById(R.id.t_videos);
        this.attachmentFileLayout = (LinearLayout) findViewById(R.id.attachment_file);
        this.attachmentLabel = (TextView) findViewById(R.id.t_attachment);
        this.scheduleLayout = (LinearLayout) findViewById(R.id.schedule);
        this.scheduleLabel = (TextView) findViewById(R.id.t_schedule);
        this.contactsLayout = (LinearLayout) findViewById(R.id.contacts);
        this.contactsLabel = (TextView) findViewById(R.id.t_contacts);
        this.calendarLayout = (LinearLayout) findViewById(R.id.calendar);
        this.calendarLabel = (TextView) findViewById(R.id.t_calendar);
        this.quickResponseLayout = (LinearLayout) findViewById(R.id.quick_response);
        this.quickResponseLabel = (TextView) findViewById(R.id.t_quick);
        this.musicLayout = (LinearLayout) findViewById(R.id.music);
        this.musicLabel = (TextView) findViewById(R.id.t_music);
        this.locationLayout = (LinearLayout) findViewById(R.id.location);
        this.locationLabel = (TextView) findViewById(R.id.t_location);
        this.attachmentButton = (ImageView) findViewById(R.id.attachment);
        this.sendButton = (FrameLayout) findViewById(R.id.send);
        this.recordPanel = (FrameLayout) findViewById(R.id.record_panel);
        this.scheduleMessageCancel = (ImageView) findViewById(R.id.secduleMessageCancel);
        this.scheduleMessageTime = (TextView) findViewById(R.id.secduleMessageTime);
        this.scheduleMessageLayout = (CardView) findViewById(R.id.secduleMessageLayout);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // For example, a 1080-pixel-wide screen on which _58sdp resolves to 150 px gives
        // recordAreaWidth 930.
        this.recordAreaWidth = displayMetrics.widthPixels - getResources().getDimensionPixelSize(R.dimen._58sdp);
        this.cardBack.setCardBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        this.titleText.setText(this.conversation.getName());

        // getThreadId returns a boxed Long that is unboxed here, so a conversation without a
        // thread id throws NullPointerException at this point.
        this.threadId = this.conversation.getThreadId();
        String photo = this.conversation.getPhoto();
        // Each array lists the image slots of the avatar frame for that many recipients: ivList
        // for profile2, ivList2 for profile3, and so on up to ivArray for profile7. Index j of the
        // photo list is loaded into slot j.
        ImageView[] ivList = new ImageView[2];
        ivList[0] = this.p2Image1;
        ivList[1] = this.p2Image2;
        ImageView[] ivList2 = new ImageView[3];
        ivList2[0] = this.p3Image1;
        ivList2[1] = this.p3Image2;
        ivList2[2] = this.p3Image3;
        ImageView[] ivList3 = new ImageView[4];
        ivList3[0] = this.p4Image1;
        ivList3[1] = this.p4Image2;
        ivList3[2] = this.p4Image3;
        ivList3[3] = this.p4Image4;
        ImageView[] ivList4 = new ImageView[5];
        ivList4[0] = this.p5Image1;
        ivList4[1] = this.p5Image2;
        ivList4[2] = this.p5Image3;
        ivList4[3] = this.p5Image4;
        ivList4[4] = this.p5Image5;
        ImageView[] ivList5 = new ImageView[6];
        ivList5[0] = this.p6Image1;
        ivList5[1] = this.p6Image2;
        ivList5[2] = this.p6Image3;
        ivList5[3] = this.p6Image4;
        ivList5[4] = this.p6Image5;
        ivList5[5] = this.p6Image6;
        ImageView[] ivArray = new ImageView[7];
        ivArray[0] = this.p7Image1;
        ivArray[1] = this.p7Image2;
        ivArray[2] = this.p7Image3;
        ivArray[3] = this.p7Image4;
        ivArray[4] = this.p7Image5;
        ivArray[5] = this.p7Image6;
        ivArray[6] = this.p7Image7;
        // A comma in the address marks a group. count is the number of parts after splitting.
        // String.split drops trailing empty parts, so "111," gives count 1, matches none of the
        // branches below, and leaves every avatar frame's visibility unchanged.
        if (this.conversation.getAddress().contains(",")) {
            int count = this.conversation.getAddress().split(",").length;
            // More than seven recipients still uses the seven-slot frame. When more than seven
            // photo entries exist, only the first seven are loaded, because ivArray has seven
            // slots.
            if (count > 7) {
                setProfileVisibilities(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                if (photo != null && !TextUtils.isEmpty(photo)) {
                    // The photo string is comma-separated in the same order as the addresses. An
                    // entry that is empty or the literal text "null" gets the default user
                    // drawable. For example, "a.jpg,null,,c.jpg" fills slots 1 and 2 with the
                    // default and loads a.jpg and c.jpg into slots 0 and 3.
                    String[] Pics = photo.split(",");
                    if (Pics.length > 7) {
                        for (int j = 0; j < 7; j++) {
                            if (Pics[j] == null) {
                                Glide.with(this)
                                        .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                        .into(ivArray[j]);
                            } else if (TextUtils.isEmpty(Pics[j]) || Pics[j].equals("null")) {
                                Glide.with(this)
                                        .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                        .into(ivArray[j]);
                            } else {
                                Glide.with(this).load(Pics[j]).into(ivArray[j]);
                            }
                        }
                    } else {
                        for (int j = 0; j < Pics.length; j++) {
                            if (Pics[j] == null) {
                                Glide.with(this)
                                        .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                        .into(ivArray[j]);
                            } else if (TextUtils.isEmpty(Pics[j]) || Pics[j].equals("null")) {
                                Glide.with(this)
                                        .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                        .into(ivArray[j]);
                            } else {
                                Glide.with(this).load(Pics[j]).into(ivArray[j]);
                            }
                        }
                    }
                }
            } else if (count >= 7) {
                setProfileVisibilities(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                if (photo != null && !TextUtils.isEmpty(photo)) {
                    String[] Pics = photo.split(",");
                    for (int j = 0; j < Pics.length; j++) {
                        if (Pics[j] == null) {
                            Glide.with(this)
                                    .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                    .into(ivArray[j]);
                        } else if (TextUtils.isEmpty(Pics[j]) || Pics[j].equals("null")) {
                            Glide.with(this)
                                    .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                    .into(ivArray[j]);
                        } else {
                            Glide.with(this).load(Pics[j]).into(ivArray[j]);
                        }
                    }
                }
            } else if (count == 6) {
                setProfileVisibilities(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                if (photo != null && !TextUtils.isEmpty(photo)) {
                    String[] Pics = photo.split(",");
                    for (int j = 0; j < Pics.length; j++) {
                        if (Pics[j] == null) {
                            Glide.with(this)
                                    .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                    .into(ivList5[j]);
                        } else if (TextUtils.isEmpty(Pics[j]) || Pics[j].equals("null")) {
                            Glide.with(this)
                                    .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                    .into(ivList5[j]);
                        } else {
                            Glide.with(this).load(Pics[j]).into(ivList5[j]);
                        }
                    }
                }
            } else if (count == 5) {
                setProfileVisibilities(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                if (photo != null && !TextUtils.isEmpty(photo)) {
                    String[] Pics = photo.split(",");
                    for (int j = 0; j < Pics.length; j++) {
                        if (Pics[j] == null) {
                            Glide.with(this)
                                    .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                    .into(ivList4[j]);
                        } else if (TextUtils.isEmpty(Pics[j]) || Pics[j].equals("null")) {
                            Glide.with(this)
                                    .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                    .into(ivList4[j]);
                        } else {
                            Glide.with(this).load(Pics[j]).into(ivList4[j]);
                        }
                    }
                }
            } else if (count == 4) {
                setProfileVisibilities(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                if (photo != null && !TextUtils.isEmpty(photo)) {
                    String[] Pics = photo.split(",");
                    for (int j = 0; j < Pics.length; j++) {
                        if (Pics[j] == null) {
                            Glide.with(this)
                                    .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                    .into(ivList3[j]);
                        } else if (TextUtils.isEmpty(Pics[j]) || Pics[j].equals("null")) {
                            Glide.with(this)
                                    .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                    .into(ivList3[j]);
                        } else {
                            Glide.with(this).load(Pics[j]).into(ivList3[j]);
                        }
                    }
                }
            } else if (count == 3) {
                setProfileVisibilities(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                if (photo != null && !TextUtils.isEmpty(photo)) {
                    String[] Pics = photo.split(",");
                    for (int j = 0; j < Pics.length; j++) {
                        if (Pics[j] == null) {
                            Glide.with(this)
                                    .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                    .into(ivList2[j]);
                        } else if (TextUtils.isEmpty(Pics[j]) || Pics[j].equals("null")) {
                            Glide.with(this)
                                    .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                    .into(ivList2[j]);
                        } else {
                            Glide.with(this).load(Pics[j]).into(ivList2[j]);
                        }
                    }
                }
            } else if (count == 2) {
                setProfileVisibilities(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                if (photo != null && !TextUtils.isEmpty(photo)) {
                    String[] Pics = photo.split(",");
                    for (int j = 0; j < Pics.length; j++) {
                        if (Pics[j] == null) {
                            Glide.with(this)
                                    .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                    .into(ivList[j]);
                        } else if (TextUtils.isEmpty(Pics[j]) || Pics[j].equals("null")) {
                            Glide.with(this)
                                    .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single))
                                    .into(ivList[j]);
                        } else {
                            Glide.with(this).load(Pics[j]).into(ivList[j]);
                        }
                    }
                }
            }
            // A group always gets the usable compose bar: the voice button in place of the send
            // button, no no-reply banner, and an enabled call action.
            this.sendButton.setVisibility(View.GONE);
            this.noSupportLayout.setVisibility(View.GONE);
            this.sendVoiceButton.setVisibility(View.VISIBLE);
            this.sendLayout.setVisibility(View.VISIBLE);
            this.callLayout.setEnabled(true);
        } else {
            // Single recipient: only the one-photo frame is shown.
            setProfileVisibilities(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            RequestBuilder<Drawable> request;
            // The pattern accepts an optional leading plus and then digits only, and the length
            // test rejects anything shorter than ten characters. "9876543210" passes and loads the
            // contact photo. "ALERTS" fails the pattern and "12345" fails the length, so both get
            // the default avatar.
            if (!this.conversation.getAddress().matches("(\\+|)+[0-9]+") || this.conversation.getAddress().length() < 10) {
                request = Glide.with(this)
                        .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
            } else if (photo == null || TextUtils.isEmpty(photo)) {
                request = Glide.with(this)
                        .load(ContextCompat.getDrawable(this, R.drawable.iv_user_single));
            } else {
                request = Glide.with(this).load(photo);
            }
            request.into(this.p1Image1);
            // The same test as the avatar choice. A sender that is not a full phone number gets
            // the no-reply state: the compose bar is hidden, the call action is disabled, and a
            // banner ad may be shown in its place.
            if (!this.conversation.getAddress().matches("(\\+|)+[0-9]+") || this.conversation.getAddress().length() < 10) {
                this.sendButton.setVisibility(View.VISIBLE);
                this.noSupportLayout.setVisibility(View.VISIBLE);
                this.sendVoiceButton.setVisibility(View.GONE);
                this.sendLayout.setVisibility(View.GONE);
                this.callLayout.setEnabled(false);
                // The banner is shown only when AdConfig enables it for the message screen.
                if (new AdConfig(this).isMessageBannerEnabled()) {
                    AdManager.getInstance().showBanner(this, (ViewGroup) findViewById(R.id.adView));
                }
            } else {
                this.sendButton.setVisibility(View.GONE);
                this.noSupportLayout.setVisibility(View.GONE);
                this.sendVoiceButton.setVisibility(View.VISIBLE);
                this.sendLayout.setVisibility(View.VISIBLE);
                this.callLayout.setEnabled(true);
            }
        }
        // Switches between the send and voice buttons as the text changes. Non-blank text shows
        // send. A sender that is not a full phone number also always shows send, matching the
        // no-reply state chosen above.
        this.messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().length() > 0 ||
                        !Message_Activity.this.conversation.getAddress().matches("(\\+|)+[0-9]+") ||
                        Message_Activity.this.conversation.getAddress().length() < 10) {
                    Message_Activity.this.sendButton.setVisibility(View.VISIBLE);
                    Message_Activity.this.sendVoiceButton.setVisibility(View.GONE);
                } else {
                    Message_Activity.this.sendButton.setVisibility(View.GONE);
                    Message_Activity.this.sendVoiceButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // Images or GIFs inserted from the keyboard are passed to handleKeyboardContent, which
        // sends them at once as MMS.
        this.messageInput.setKeyBoardInputCallbackListener(new CustomEditText.KeyBoardInputCallback() {
            @Override
            public final void onInputContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                Message_Activity.this.handleKeyboardContent(inputContentInfo, flags, opts);
            }
        });
        // Orientation 1 is vertical. setStackFromEnd(true) keeps a short thread anchored at the
        // bottom, next to the compose bar, as in a chat.
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(this, 1, false);
        verticalLayoutManager.setStackFromEnd(true);
        this.messageRecycler.setLayoutManager(verticalLayoutManager);
        OverScrollDecoratorHelper.setUpOverScroll(this.messageRecycler, 1);
        // The adapter is created over the shared, still empty messages list, so the screen can
        // show items appended by refreshMessages before the history arrives. showMessages later
        // replaces this adapter.
        this.messageAdapter = new MessageAdapter(this, this.messages, 0);
        this.messageRecycler.setAdapter(this.messageAdapter);
        // Without READ_SMS nothing is loaded, and the list only ever shows what refreshMessages
        // adds. refreshMessages itself also requires READ_SMS.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            // The provider query runs on a worker thread into its own list, which joins messages,
            // ahead of anything the main thread appended meanwhile, once loading ends.
            new Thread(new Runnable() {
                // Filled only on the worker thread, and handed to the main thread once through
                // showMessages.
                final ArrayList<ImageItem> loaded = new ArrayList<>();

                // Runs on the main thread. A new adapter is installed over the combined list
                // instead of notifying the old one, so the RecyclerView rebinds everything. Read
                // marking runs only when the thread has at least one message.
                public void showMessages() {
                    Message_Activity.this.messages.addAll(0, this.loaded);
                    Message_Activity.this.messageAdapter = new MessageAdapter(Message_Activity.this, Message_Activity.this.messages, 0);
                    Message_Activity.this.messageRecycler.setAdapter(Message_Activity.this.messageAdapter);
                    if (Message_Activity.this.messages.size() > 0) {
                        Message_Activity.this.messageAdapter.setItems(Message_Activity.this.messages);
                        Message_Activity.this.messageRecycler.scrollToPosition(Message_Activity.this.messages.size() - 1);
                        Message_Activity.this.markMessagesRead();
                    }
                }

                @Override
                public void run() {
                    try {
                        // Ordering by normalized_date ASC puts the oldest row first, so list order
                        // is time order and the last index is always the newest message. The
                        // conversation URI returns SMS and MMS rows together, told apart by
                        // transport_type.
                        Cursor cur_conv = Message_Activity.this.getContentResolver().query(Uri.withAppendedPath(Uri.parse("content://mms-sms/conversations/"), String.valueOf(Message_Activity.this.threadId)), ConversationProjection.projection, null, null, "normalized_date ASC");
                        if (cur_conv != null && cur_conv.getCount() > 0) {
                            if (cur_conv.moveToFirst()) {
                                do {
                                    ImageItem imageItem = new ImageItem();
                                    imageItem.setTransportType(cur_conv.getString(cur_conv.getColumnIndex("transport_type")));
                                    imageItem.setId(cur_conv.getString(cur_conv.getColumnIndex("_id")));
                                    // An SMS row's date column is already in milliseconds and is
                                    // stored unchanged.
                                    if (imageItem.getTransportType().equals("sms")) {
                                        imageItem.setType(cur_conv.getString(cur_conv.getColumnIndex("type")));
                                        imageItem.setDate(cur_conv.getString(cur_conv.getColumnIndex("date")));
                                        imageItem.setBody(cur_conv.getString(cur_conv.getColumnIndex("body")));
                                        imageItem.setStatus(cur_conv.getString(cur_conv.getColumnIndex("status")));
                                        // key is the message's day and ct is today's day, both in
                                        // the form "dd/MM/yyyy". Comparing these strings decides
                                        // the label.
                                        String key = new SimpleDateFormat("dd/MM/yyyy").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date"))));
                                        String ct = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis()));
                                        Calendar cal = Calendar.getInstance();
                                        // Field 5 is DAY_OF_MONTH. Subtracting one day also rolls
                                        // back across month and year boundaries, so cal holds
                                        // yesterday.
                                        cal.add(5, -1);
                                        // Today becomes "Today", the bullet string and then "h:mm
                                        // a", for example 2:05 PM. Yesterday becomes "Yesterday",
                                        // the bullet and the time. Anything older gets the full
                                        // "dd/MM/yyyy h:mm a" form.
                                        key = key.equals(ct) ? "Today " + Message_Activity.this.getString(R.string.bullet) + " " + new SimpleDateFormat("h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")))) : new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime()).equals(key) ? "Yesterday " + Message_Activity.this.getString(R.string.bullet) + " " + new SimpleDateFormat("h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")))) : new SimpleDateFormat("dd/MM/yyyy h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date"))));
                                        imageItem.setDisplayDate(key);
                                        // ct is reused as the minute-level key that is checked
                                        // against shownDates. Only the first message of each
                                        // minute gets a visible header.
                                        ct = new SimpleDateFormat("dd/MM/yyyy h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date"))));
                                        if (!Message_Activity.this.shownDates.contains(ct)) {
                                            Message_Activity.this.shownDates.add(ct);
                                            imageItem.setShowDate(true);
                                        } else {
                                            imageItem.setShowDate(false);
                                        }
                                        this.loaded.add(imageItem);
                                    } else if (imageItem.getTransportType().equals("mms")) {
                                        imageItem.setType(cur_conv.getString(cur_conv.getColumnIndex("m_type")));
                                        // MMS rows store their date in seconds. Multiplying by
                                        // 1000 makes both transports store milliseconds. For
                                        // example, 1,000 s becomes 1,000,000 ms, which the preview
                                        // code later parses with Long.parseLong.
                                        imageItem.setDate(String.valueOf(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L));
                                        String key2 = new SimpleDateFormat("dd/MM/yyyy").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L));
                                        String ct2 = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis()));
                                        Calendar cal2 = Calendar.getInstance();
                                        cal2.add(5, -1);
                                        key2 = key2.equals(ct2) ? "Today " + Message_Activity.this.getString(R.string.bullet) + " " + new SimpleDateFormat("h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L)) : new SimpleDateFormat("dd/MM/yyyy").format(cal2.getTime()).equals(key2) ? "Yesterday " + Message_Activity.this.getString(R.string.bullet) + " " + new SimpleDateFormat("h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L)) : new SimpleDateFormat("dd/MM/yyyy h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L));
                                        imageItem.setDisplayDate(key2);
                                        ct2 = new SimpleDateFormat("dd/MM/yyyy h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L));
                                        if (!Message_Activity.this.shownDates.contains(ct2)) {
                                            Message_Activity.this.shownDates.add(ct2);
                                            imageItem.setShowDate(true);
                                        } else {
                                            imageItem.setShowDate(false);
                                        }
                                        // "Multi Media" is the default body. Text and file parts
                                        // below replace it with their text or file name.
                                        imageItem.setBody("Multi Media");
                                        imageItem.setStatus(cur_conv.getString(cur_conv.getColumnIndex("st")));

                                        // Loads every part of this MMS by its message id. Each
                                        // part updates the same item, so a later part overwrites
                                        // the media type an earlier one set. For example, an image
                                        // part followed by a text/plain part leaves the type as
                                        // "text". Parts whose content type matches no branch, such
                                        // as layout parts, change nothing.
                                        Cursor cur_msg = Message_Activity.this.getContentResolver().query(Uri.parse("content://mms/part"), null, "mid = " + cur_conv.getString(cur_conv.getColumnIndex("_id")), null, null);
                                        if (cur_msg != null) {
                                            if (cur_msg.moveToFirst()) {
                                                do {
                                                    String partId = cur_msg.getString(cur_msg.getColumnIndex("ct"));
                                                    String dataPath = cur_msg.getString(cur_msg.getColumnIndex("_data"));
                                                    // A part without a content type clears the media
                                                    // type. If no later part sets it again, the whole
                                                    // MMS is left out of the list by the check after the
                                                    // loop.
                                                    if (partId == null) {
                                                        imageItem.setMediaType(null);
                                                    } else if (partId.startsWith("image/")) {
                                                        imageItem.setMediaType("image");
                                                        // GIF parts still count as images for display, but
                                                        // only non-GIF images are collected for the
                                                        // recipient sheet's image list.
                                                        if (!partId.startsWith("image/gif")) {
                                                            Message_Activity.this.imageMessages.add(imageItem);
                                                        }
                                                    } else if (partId.startsWith("video/")) {
                                                        imageItem.setMediaType("video");
                                                    } else if (partId.startsWith("audio/")) {
                                                        imageItem.setMediaType("audio");
                                                    } else if (partId.startsWith("text/plain")) {
                                                        imageItem.setMediaType("text");
                                                        // A text part is either stored in a file, when _data
                                                        // is set, and read through its part URI, or held
                                                        // inline in the text column.
                                                        imageItem.setBody(dataPath != null
                                                                ? Message_Activity.this.readMmsPartText(cur_msg.getString(cur_msg.getColumnIndex("_id")))
                                                                : cur_msg.getString(cur_msg.getColumnIndex("text")));
                                                    } else if (partId.startsWith("application/text")) {
                                                        imageItem.setMediaType("a_text");
                                                        // The display name is the stored file name with its
                                                        // first two underscore-separated segments dropped
                                                        // and the rest joined again. For example,
                                                        // "PART_1234_report_final.pdf" splits into four
                                                        // pieces and gives "report_final.pdf". A name with
                                                        // two or fewer segments gives an empty body.
                                                        String[] splited = new File(cur_msg.getString(cur_msg.getColumnIndex("_data"))).getName().split("_");
                                                        String fileName = "";
                                                        for (int index = 2; index < splited.length; index++) {
                                                            if (fileName.equals("")) {
                                                                fileName = splited[index];
                                                            } else {
                                                                fileName = fileName + "_" + splited[index];
                                                            }
                                                        }
                                                        imageItem.setBody(fileName);
                                                    } else if (partId.startsWith("application/pdf")) {
                                                        imageItem.setMediaType("pdf");
                                                        String[] splited = new File(cur_msg.getString(cur_msg.getColumnIndex("_data"))).getName().split("_");
                                                        String fileName = "";
                                                        for (int index = 2; index < splited.length; index++) {
                                                            if (fileName.equals("")) {
                                                                fileName = splited[index];
                                                            } else {
                                                                fileName = fileName + "_" + splited[index];
                                                            }
                                                        }
                                                        imageItem.setBody(fileName);
                                                    } else if (partId.startsWith("application/msword")
                                                            || partId.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                                                        imageItem.setMediaType("word");
                                                        String[] splited = new File(cur_msg.getString(cur_msg.getColumnIndex("_data"))).getName().split("_");
                                                        String fileName = "";
                                                        for (int index = 2; index < splited.length; index++) {
                                                            if (fileName.equals("")) {
                                                                fileName = splited[index];
                                                            } else {
                                                                fileName = fileName + "_" + splited[index];
                                                            }
                                                        }
                                                        imageItem.setBody(fileName);
                                                    } else if (partId.startsWith("application/vnd.ms-powerpoint")
                                                            || partId.startsWith("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                                                        imageItem.setMediaType("ppt");
                                                        String[] splited = new File(cur_msg.getString(cur_msg.getColumnIndex("_data"))).getName().split("_");
                                                        String fileName = "";
                                                        for (int index = 2; index < splited.length; index++) {
                                                            if (fileName.equals("")) {
                                                                fileName = splited[index];
                                                            } else {
                                                                fileName = fileName + "_" + splited[index];
                                                            }
                                                        }
                                                        imageItem.setBody(fileName);
                                                    } else if (partId.startsWith("application/vnd.ms-excel")
                                                            || partId.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                                                        imageItem.setMediaType("xls");
                                                        String[] splited = new File(cur_msg.getString(cur_msg.getColumnIndex("_data"))).getName().split("_");
                                                        String fileName = "";
                                                        for (int index = 2; index < splited.length; index++) {
                                                            if (fileName.equals("")) {
                                                                fileName = splited[index];
                                                            } else {
                                                                fileName = fileName + "_" + splited[index];
                                                            }
                                                        }
                                                        imageItem.setBody(fileName);
                                                    }
                                                } while (cur_msg.moveToNext());
                                            }
                                            cur_msg.close();
                                        }
                                        // MMS rows whose parts left no media type are skipped. SMS
                                        // rows are always added above.
                                        if (imageItem.getMediaType() != null) {
                                            this.loaded.add(imageItem);
                                        }
                                    }
                                } while (cur_conv.moveToNext());
                            }
                            cur_conv.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // showMessages touches the adapter and the RecyclerView, so it is posted to
                    // the main thread rather than called from the worker.
                    Message_Activity.this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            showMessages();
                        }
                    });
                }
            }).start();
        }
    }

    private void setupListeners() {
        this.horizontalScroll.setScrollViewListener(new ToolScrollListener(this));
        this.backButton.setOnClickListener(this);
        this.headerLayout.setOnClickListener(this);
        this.bottomOption.setOnClickListener(this);
        this.cameraButton.setOnClickListener(this);
        this.videoRecordButton.setOnClickListener(this);
        this.infoLayout.setOnClickListener(this);
        this.callLayout.setOnClickListener(this);
        this.sendButton.setOnClickListener(this);
        this.attachmentButton.setOnClickListener(this);
        this.galleryLayout.setOnClickListener(this);
        this.videosLayout.setOnClickListener(this);
        this.attachmentFileLayout.setOnClickListener(this);
        this.locationLayout.setOnClickListener(this);
        this.scheduleLayout.setOnClickListener(this);
        this.contactsLayout.setOnClickListener(this);
        this.calendarLayout.setOnClickListener(this);
        this.quickResponseLayout.setOnClickListener(this);
        this.scheduleMessageCancel.setOnClickListener(this);
        this.musicLayout.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // Hold-to-record voice notes. Pressing starts recording, lifting or cancelling the touch
        // sends the note, and dragging left far enough discards it. The listener always returns
        // true, so the button consumes every touch event.
        this.sendVoiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Recording is allowed only while this app is the default SMS app. Otherwise each
                // touch asks for the SMS role instead.
                if (Message_Activity.this.isDefaultSmsApp()) {
                    // All three permissions are needed. If any is missing, the request uses code
                    // 1011, which onRequestPermissionsResult does not act on, so the user presses
                    // the button again after granting.
                    if (ContextCompat.checkSelfPermission(Message_Activity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(Message_Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(Message_Activity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        FrameLayout.LayoutParams lp;
                        // Action 0 is ACTION_DOWN. The hint is reset to its 30 px margin at full
                        // opacity, the slide anchor is cleared and recording starts. Asking the
                        // parent not to intercept keeps later move events coming here even when
                        // the finger drifts, and the text field and attachment icons are swapped
                        // for the record panel.
                        if (motionEvent.getAction() == 0) {
                            lp = (FrameLayout.LayoutParams) Message_Activity.this.slideText.getLayoutParams();
                            lp.leftMargin = Message_Activity.dpToPx(30.0f);
                            Message_Activity.this.slideText.setLayoutParams(lp);
                            Message_Activity.setViewAlpha(Message_Activity.this.slideText, 1.0f);
                            Message_Activity.this.slideStartX = -1.0f;
                            Message_Activity.this.startRecording();
                            Message_Activity.this.sendVoiceButton.getParent().requestDisallowInterceptTouchEvent(true);
                            Message_Activity.this.messageInput.setVisibility(View.GONE);
                            Message_Activity.this.cameraButton.setVisibility(View.GONE);
                            Message_Activity.this.videoRecordButton.setVisibility(View.GONE);
                            Message_Activity.this.attachmentButton.setVisibility(View.GONE);
                            Message_Activity.this.recordPanel.setVisibility(View.VISIBLE);
                        } else if (motionEvent.getAction() == 1 || motionEvent.getAction() == 3) {
                            Message_Activity.this.slideStartX = -1.0f;
                            Message_Activity.this.stopRecording(true);
                            Message_Activity.this.messageInput.setVisibility(View.VISIBLE);
                            Message_Activity.this.cameraButton.setVisibility(View.VISIBLE);
                            Message_Activity.this.videoRecordButton.setVisibility(View.VISIBLE);
                            Message_Activity.this.attachmentButton.setVisibility(View.VISIBLE);
                            Message_Activity.this.recordPanel.setVisibility(View.GONE);
                        } else if (motionEvent.getAction() == 2) {
                            float x = motionEvent.getX();
                            // A provisional threshold before any anchor exists: with
                            // recordAreaWidth 930 it is 830, so the finger must travel more than
                            // 830 px left of the button to cancel.
                            Message_Activity.this.slideDistance = (float) (Message_Activity.this.recordAreaWidth - Message_Activity.dpToPx(100.0f));
                            // Sliding far enough to the left cancels the recording
                            if (x < (-Message_Activity.this.slideDistance)) {
                                // Stopping with false discards the note. Only the text field and
                                // the panel are restored here. The camera, video and attachment
                                // icons stay hidden until the finger lifts.
                                Message_Activity.this.stopRecording(false);
                                Message_Activity.this.messageInput.setVisibility(View.VISIBLE);
                                Message_Activity.this.recordPanel.setVisibility(View.GONE);
                            }
                            // touchX converts the finger position into the parent's coordinates by
                            // adding the button's own x, so that it can be compared with the hint
                            // text's x.
                            float touchX = x + Message_Activity.getViewX(Message_Activity.this.sendVoiceButton);
                            lp = (FrameLayout.LayoutParams) Message_Activity.this.slideText.getLayoutParams();
                            // Once an anchor exists, the hint follows the finger and fades with
                            // distance. For example, with slideDistance 300, dragging 150 px left
                            // gives offset -150, a margin of 30 - 150 = -120, and alpha -150 / 300
                            // + 1 = 0.5. Alpha is clamped to the range 0 to 1.
                            if (Message_Activity.this.slideStartX != -1.0f) {
                                float offset = touchX - Message_Activity.this.slideStartX;
                                lp.leftMargin = Message_Activity.dpToPx(30.0f) + ((int) offset);
                                Message_Activity.this.slideText.setLayoutParams(lp);
                                float alpha = (offset / Message_Activity.this.slideDistance) + 1.0f;
                                if (alpha > 1.0f) {
                                    alpha = 1.0f;
                                } else if (alpha < 0.0f) {
                                    alpha = 0.0f;
                                }
                                Message_Activity.setViewAlpha(Message_Activity.this.slideText, alpha);
                            }
                            // The anchor is taken the first time the finger comes within 30 px of
                            // the hint's right edge. The fade distance is then half the space left
                            // beside the hint, capped. For example, width 930 and a 200 px hint
                            // give (930 - 200 - 48) / 2 = 341, below the cap of 930 - 160 = 770,
                            // so 341 is kept.
                            if (touchX <= Message_Activity.getViewX(Message_Activity.this.slideText) + Message_Activity.this.slideText.getWidth() + Message_Activity.dpToPx(30.0f) && Message_Activity.this.slideStartX == -1.0f) {
                                Message_Activity.this.slideStartX = touchX;
                                Message_Activity.this.slideDistance = (Message_Activity.this.recordAreaWidth - Message_Activity.this.slideText.getMeasuredWidth() - Message_Activity.dpToPx(48.0f)) / 2.0f;
                                if (Message_Activity.this.slideDistance <= 0.0f || Message_Activity.this.slideDistance > ((float) (Message_Activity.this.recordAreaWidth - Message_Activity.dpToPx(160.0f)))) {
                                    Message_Activity.this.slideDistance = (float) (Message_Activity.this.recordAreaWidth - Message_Activity.dpToPx(160.0f));
                                }
                            }
                            // Dragging back right past the resting position snaps the hint home at
                            // full opacity and clears the anchor, so the next leftward drag starts
                            // a fresh fade.
                            if (lp.leftMargin > Message_Activity.dpToPx(30.0f)) {
                                lp.leftMargin = Message_Activity.dpToPx(30.0f);
                                Message_Activity.this.slideText.setLayoutParams(lp);
                                Message_Activity.setViewAlpha(Message_Activity.this.slideText, 1.0f);
                                Message_Activity.this.slideStartX = -1.0f;
                            }
                        }
                    } else {
                        ActivityCompat.requestPermissions(Message_Activity.this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1011);
                    }
                } else {
                    // On API 29 and above the SMS role is requested through RoleManager. Older
                    // versions use the ACTION_CHANGE_DEFAULT intent with this package name.
                    // Failures to start either one are only logged.
                    if (Build.VERSION.SDK_INT >= 29) {
                        try {
                            Message_Activity.this.startActivity(new Intent(Message_Activity.this.getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS)));
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, Message_Activity.this.getPackageName());
                        try {
                            Message_Activity.this.startActivity(intent);
                            return true;
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * True only when the system's default SMS package equals this app's package name. When no
     * default is set, the call returns null and the comparison is false.
     */
    public boolean isDefaultSmsApp() {
        return getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));
    }

    /**
     * Sets an exact wake-up alarm that broadcasts to Schedulesms_Send at the picked moment. The
     * schedule id is read from the last stored ScheduledSms, so the insert in the send handler
     * must happen before this call.
     */
    @SuppressLint("WrongConstant")
    private void scheduleSms(ScheduledSms scheduledSms) {
        Intent intent = new Intent(this, Schedulesms_Send.class);
        intent.putExtra("schedule_id", this.database.getScheduledSms().get(this.database.getScheduledSms().size() - 1).getId());
        // The stored id, parsed as an int, is the PendingIntent request code, so each schedule
        // gets its own PendingIntent instead of replacing the previous alarm. The id must
        // therefore be numeric.
        PendingIntent sender = PendingIntent.getBroadcast(this, Integer.parseInt(this.database.getScheduledSms().get(this.database.getScheduledSms().size() - 1).getId()), intent, 0);
        Calendar calendar = Calendar.getInstance();
        // Calendar fields 2, 1, 5, 11, 12 and 13 are MONTH, YEAR, DAY_OF_MONTH, HOUR_OF_DAY,
        // MINUTE and SECOND. The time is rebuilt from the selected values rather than from
        // scheduleTimeMillis.
        calendar.set(2, this.selectedMonth);
        calendar.set(1, this.selectedYear);
        calendar.set(5, this.selectedDay);
        calendar.set(11, this.selectedHour);
        calendar.set(12, this.selectedMinute);
        calendar.set(13, 0);
        ((AlarmManager) getSystemService("alarm")).setExact(0, calendar.getTimeInMillis(), sender);
    }

    @Override
    public void onClick(View view) {
        TranslateAnimation animator;
        AnimatorSet set;
        Intent intent;
        switch (view.getId()) {
            // Toggles the attachment tool panel. Hiding slides it and the compose row down by
            // their own height while shrinking the panel, and sets it GONE only when the slide
            // ends. Showing makes it visible at once, then slides it up from below while growing
            // it. Type 1 is RELATIVE_TO_SELF.
            case R.id.attachment:
                if (this.toolLayout.getVisibility() == View.VISIBLE) {
                    animator = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 0.0f, 1, 1.0f);
                    TranslateAnimation animator2 = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 0.0f, 1, 1.0f);
                    animator.setDuration(400);
                    animator2.setDuration(400);
                    // fillAfter keeps the slid-down position until onAnimationEnd clears the
                    // animation. For the tool panel, onAnimationEnd also sets the panel GONE, so
                    // it does not flash back into place first.
                    animator.setFillAfter(true);
                    animator2.setFillAfter(true);
                    animator.setFillEnabled(true);
                    animator2.setFillEnabled(true);
                    set = new AnimatorSet();
                    set.playTogether(ObjectAnimator.ofFloat(this.toolLayout, "scaleX", new float[]{1.0f, 0.5f, 0.3f}), ObjectAnimator.ofFloat(this.toolLayout, "scaleY", new float[]{1.0f, 0.5f, 0.3f}));
                    set.setInterpolator(new AccelerateInterpolator());
                    set.setDuration(400);
                    this.toolLayout.startAnimation(animator);
                    this.sendLayout.startAnimation(animator2);
                    set.start();
                    animator2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Message_Activity.this.sendLayout.clearAnimation();
                        }
                    });
                    animator.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Message_Activity.this.toolLayout.setVisibility(View.GONE);
                            Message_Activity.this.tempView.setVisibility(View.GONE);
                            Message_Activity.this.toolLayout.clearAnimation();
                        }
                    });
                    return;
                }
                animator = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 1.0f, 1, 0.0f);
                TranslateAnimation animator4 = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 1.0f, 1, 0.0f);
                animator.setDuration(400);
                animator4.setDuration(400);
                animator.setFillAfter(true);
                animator4.setFillAfter(true);
                animator.setFillEnabled(true);
                animator4.setFillEnabled(true);
                set = new AnimatorSet();
                set.playTogether(ObjectAnimator.ofFloat(this.toolLayout, "scaleX", new float[]{0.3f, 0.5f, 1.0f}), ObjectAnimator.ofFloat(this.toolLayout, "scaleY", new float[]{0.3f, 0.5f, 1.0f}));
                set.setInterpolator(new AccelerateInterpolator());
                set.setDuration(400);
                this.toolLayout.startAnimation(animator);
                this.sendLayout.startAnimation(animator4);
                set.start();
                // The panel and tempView become visible before the slide-in runs, otherwise the
                // animation would have nothing to draw.
                this.toolLayout.setVisibility(View.VISIBLE);
                this.tempView.setVisibility(View.VISIBLE);
                animator4.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Message_Activity.this.sendLayout.clearAnimation();
                    }
                });
                animator.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Message_Activity.this.toolLayout.clearAnimation();
                    }
                });
                return;
            // Opens a chooser for any file type. The pick returns as request 106. The role request
            // uses code 15, which has no case in onActivityResult, so after granting the role the
            // user taps again.
            case R.id.attachment_file:
                if (isDefaultSmsApp()) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    startActivityForResult(Intent.createChooser(intent, "Choose a file"), 106);
                } else if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        startActivityForResult(new Intent(getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS)), 15);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                    try {
                        startActivity(intent);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                return;
            case R.id.back:
                onBackPressed();
                return;
            // Only collapses the option bar: the arrow turns to -180 degrees, the bar fades toward
            // 0.2 alpha, and it is set GONE after the same 200 ms. Opening is handled by the
            // header_lay case.
            case R.id.bottom_option:
                if (this.bottomOption.getVisibility() == View.VISIBLE) {
                    this.arrow.animate().rotation(-180.0f).setDuration(200).start();
                    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.2f);
                    fadeOut.setDuration(200);
                    this.bottomOption.startAnimation(fadeOut);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message_Activity.this.bottomOption.setVisibility(View.GONE);
                        }
                    }, 200);
                }
                return;
            case R.id.calendar:
                if (isDefaultSmsApp()) {
                    // With READ_CALENDAR, the event picker opens as request 107. Without it, the
                    // permission request uses code 100, which onRequestPermissionsResult follows
                    // up by opening the picker once the permission is granted.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                        startActivityForResult(new Intent(this, Calender_Activity.class), 107);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR}, 100);
                    }
                } else if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        startActivityForResult(new Intent(getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS)), 15);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                } else {
                    intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            // Calling needs CALL_PHONE. After a grant the user taps again, because request 1011 is
            // not followed up in onRequestPermissionsResult.
            case R.id.call:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1011);
                    return;
                }
                // A single number is dialled directly. An address with a comma or an ampersand
                // opens a list dialog so the user can pick who to call.
                if (!this.conversation.getAddress().contains(",") && !this.conversation.getAddress().contains("&")) {
                    try {
                        intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + this.conversation.getAddress()));
                        startActivity(intent);
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                    return;
                }
                final Dialog contactDialog = new Dialog(this, R.style.WideDialog);
                contactDialog.setContentView(R.layout.dialog_contact);
                contactDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                RecyclerView contactRecycler = (RecyclerView) contactDialog.findViewById(R.id.recycler_view);
                // Names are split on either a comma or "&", numbers only on commas, and the
                // adapter pairs them by index. For example, the name "Ann, Bob" and the address
                // "111,222" give the rows Ann with 111 and Bob with 222.
                String[] names = this.conversation.getName().split(",|&");
                final String[] numbers = this.conversation.getAddress().split(",");
                ContactCallAdapter contactCallAdapter = new ContactCallAdapter(this, names, numbers, new ContactCallAdapter.ContactCallListener() {
                    @Override
                    public void onContactSelected(int position) {
                        try {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + numbers[position]));
                            Message_Activity.this.startActivity(callIntent);
                            // The finishing and destroyed checks avoid dismissing or showing a
                            // dialog whose window no longer belongs to a live activity.
                            if (!Message_Activity.this.isFinishing() && !Message_Activity.this.isDestroyed()) {
                                contactDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                contactRecycler.setLayoutManager(new LinearLayoutManager(this, 1, false));
                contactRecycler.setAdapter(contactCallAdapter);
                ((Button) contactDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View cancelView) {
                        if (!Message_Activity.this.isFinishing() && !Message_Activity.this.isDestroyed()) {
                            contactDialog.dismiss();
                        }
                    }
                });
                if (!isFinishing() && !isDestroyed()) {
                    contactDialog.show();
                }
                return;
            // The camera writes into a temp JPEG that createMediaFile makes. Its name is saved in
            // AppMain, and result 101 rebuilds the path from that name. The URI comes from this
            // app's FileProvider authority, and flag 1 (FLAG_GRANT_READ_URI_PERMISSION) lets the
            // camera app use it.
            case R.id.camera:
                if (isDefaultSmsApp()) {
                    try {
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File f = createMediaFile(0);
                        intent.putExtra("output", FileProvider.getUriForFile(getApplication().getApplicationContext(), getPackageName() + ".provider", f));
                        intent.addFlags(1);
                        startActivityForResult(intent, 101);
                    } catch (IOException e5) {
                        e5.printStackTrace();
                    }
                } else if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        startActivityForResult(new Intent(getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS)), 15);
                    } catch (Exception e6) {
                        e6.printStackTrace();
                    }
                } else {
                    intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            // Picks a single phone-number row from the contacts provider. Result 111 turns it into
            // a text card in the compose box.
            case R.id.contacts:
                if (isDefaultSmsApp()) {
                    try {
                        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 111);
                    } catch (Exception e7) {
                        e7.printStackTrace();
                    }
                } else if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        startActivityForResult(new Intent(getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS)), 15);
                    } catch (Exception e8) {
                        e8.printStackTrace();
                    }
                } else {
                    intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            // Deletion needs at least one selected message. Otherwise a toast asks the user to
            // select one first.
            case R.id.delete:
                if (selectedMessages.size() > 0) {
                    final Dialog dialog = new Dialog(this, R.style.WideDialog);
                    dialog.setContentView(R.layout.dialog_delete);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    Button cancel = (Button) dialog.findViewById(R.id.cancel);
                    cancel.setText("Cancel");
                    ((Button) dialog.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View deleteView) {
                            Message_Activity.deleteButton.setVisibility(View.GONE);
                            for (int index = 0; index < Message_Activity.selectedMessages.size(); index++) {
                                if (Message_Activity.selectedMessages.get(index).getTransportType().equals("sms")) {
                                    Message_Activity.this.getContentResolver().delete(ContentUris.withAppendedId(Uri.parse("content://sms"), Long.parseLong(Message_Activity.selectedMessages.get(index).getId())), null, null);
                                } else if (Message_Activity.selectedMessages.get(index).getTransportType().equals("mms")) {
                                    Uri deleteUri = ContentUris.withAppendedId(Uri.parse("content://mms"), Long.parseLong(Message_Activity.selectedMessages.get(index).getId()));
                                    for (int j = 0; j < Message_Activity.this.imageMessages.size(); j++) {
                                        if (Message_Activity.this.imageMessages.get(j).getId().equals(Message_Activity.selectedMessages.get(index).getId())) {
                                            Message_Activity.this.imageMessages.remove(j);
                                            break;
                                        }
                                    }
                                    Message_Activity.this.getContentResolver().delete(deleteUri, null, null);
                                }
                                Message_Activity.this.messages.remove(Message_Activity.selectedMessages.get(index));
                            }
                            Message_Activity.selectedMessages.clear();
                            MessageAdapter.selectMode = false;
                            Message_Activity.this.messageAdapter.setItems(Message_Activity.this.messages);
                            Toast.makeText(Message_Activity.this, "Deleted...!", 1).show();
                            // An empty thread tells Home_Activity with status 0 and finishes the
                            // screen. Otherwise Home_Activity gets status 1 together with the new
                            // last message, so it can update its preview.
                            if (Message_Activity.this.messages.size() == 0) {
                                Message_Activity.instance.notifyHomeAndFinish(0, null);
                            } else if (Message_Activity.this.messages != null && Message_Activity.this.messages.size() > 0 && Home_Activity.instance != null) {
                                Home_Activity.instance.handleMessageStatus(Message_Activity.this.conversation, 1, Message_Activity.this.messages.get(Message_Activity.this.messages.size() - 1));
                            }
                            Message_Widget.sendWidgetUpdate(Message_Activity.this);
                            if (!Message_Activity.this.isFinishing() && !Message_Activity.this.isDestroyed()) {
                                dialog.dismiss();
                            }
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View cancelView) {
                            dialog.dismiss();
                        }
                    });
                    if (!isFinishing() && !isDestroyed()) {
                        dialog.show();
                    }
                    return;
                }
                Toast.makeText(instance, "Select message...!", 1).show();
                return;
            // Tries ACTION_PICK for images first. If starting it throws, the same intent is
            // retried as ACTION_GET_CONTENT. Both paths return as request 103.
            case R.id.gallery:
                if (isDefaultSmsApp()) {
                    Intent photoPickerIntent = new Intent();
                    photoPickerIntent.setType("image/*");
                    try {
                        photoPickerIntent.setAction(Intent.ACTION_PICK);
                        startActivityForResult(photoPickerIntent, 103);
                    } catch (Exception e9) {
                        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(photoPickerIntent, 103);
                    }
                } else if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        startActivityForResult(new Intent(getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS)), 15);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            // Toggles the option bar below the header. Open bars fade out and are set GONE after
            // 200 ms, with the arrow at -180 degrees. Closed bars fade in from 0.2 alpha at once,
            // with the arrow at -90 degrees.
            case R.id.header_lay:
                if (this.bottomOption.getVisibility() == View.VISIBLE) {
                    this.arrow.animate().rotation(-180.0f).setDuration(200).start();
                    AlphaAnimation fadeOut1 = new AlphaAnimation(1.0f, 0.2f);
                    fadeOut1.setDuration(200);
                    this.bottomOption.startAnimation(fadeOut1);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message_Activity.this.bottomOption.setVisibility(View.GONE);
                        }
                    }, 200);
                    return;
                }
                this.arrow.animate().rotation(-90.0f).setDuration(200).start();
                AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1.0f);
                fadeIn.setDuration(200);
                this.bottomOption.startAnimation(fadeIn);
                this.bottomOption.setVisibility(View.VISIBLE);
                return;
            case R.id.info:
                // When sheet ads are enabled, the info sheet opens only after the interstitial
                // closes or fails, and both callbacks open the same sheet. A comma in the address
                // selects the group sheet, otherwise the single-recipient sheet. Both receive
                // imageMessages.
                if (new AdConfig(this).isSheetAdEnabled()) {
                    AdManager.getInstance().showInterstitial(this, false, new AdCallback() {
                        @Override
                        public void onAdClosed() {
                            if (!Message_Activity.this.conversation.getAddress().contains(",")) {
                                SingleRecipientSheet fragment = SingleRecipientSheet.newInstance("Base_Fragment", Message_Activity.this.getSupportFragmentManager(), Message_Activity.this.conversation, Message_Activity.this.imageMessages);
                                if (fragment.isAdded()) {
                                    return;
                                }
                                fragment.show(Message_Activity.this.getSupportFragmentManager(), fragment.getTag());
                                return;
                            }
                            GroupRecipientSheet fragment0 = GroupRecipientSheet.newInstance("Base_Group_Fragment", Message_Activity.this.getSupportFragmentManager(), Message_Activity.this.conversation, Message_Activity.this.imageMessages);
                            if (fragment0.isAdded()) {
                                return;
                            }
                            fragment0.show(Message_Activity.this.getSupportFragmentManager(), fragment0.getTag());
                        }

                        @Override
                        public void onAdFailed() {
                            if (!Message_Activity.this.conversation.getAddress().contains(",")) {
                                SingleRecipientSheet fragment = SingleRecipientSheet.newInstance("Base_Fragment", Message_Activity.this.getSupportFragmentManager(), Message_Activity.this.conversation, Message_Activity.this.imageMessages);
                                if (fragment.isAdded()) {
                                    return;
                                }
                                fragment.show(Message_Activity.this.getSupportFragmentManager(), fragment.getTag());
                                return;
                            }
                            GroupRecipientSheet fragment0 = GroupRecipientSheet.newInstance("Base_Group_Fragment", Message_Activity.this.getSupportFragmentManager(), Message_Activity.this.conversation, Message_Activity.this.imageMessages);
                            if (fragment0.isAdded()) {
                                return;
                            }
                            fragment0.show(Message_Activity.this.getSupportFragmentManager(), fragment0.getTag());
                        }
                    });
                } else {
                    if (!this.conversation.getAddress().contains(",")) {
                        SingleRecipientSheet fragment = SingleRecipientSheet.newInstance("Base_Fragment", getSupportFragmentManager(), this.conversation, this.imageMessages);
                        if (!fragment.isAdded()) {
                            fragment.show(getSupportFragmentManager(), fragment.getTag());
                        }
                        return;
                    }
                    GroupRecipientSheet fragment0 = GroupRecipientSheet.newInstance("Base_Group_Fragment", getSupportFragmentManager(), this.conversation, this.imageMessages);
                    if (!fragment0.isAdded()) {
                        fragment0.show(getSupportFragmentManager(), fragment0.getTag());
                    }
                }
                return;
            case R.id.location:
                if (isDefaultSmsApp()) {
                    // Either location permission is enough to open the location picker, which
                    // returns "lat" and "long" as request 100. That activity-result code is
                    // separate from the permission request code 100 used for the calendar, so the
                    // two do not collide.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        startActivityForResult(new Intent(this, Location_Get_Activity.class), 100);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1111);
                    }
                } else if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        startActivityForResult(new Intent(getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS)), 15);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            // Audio_Pick_Activity returns the chosen file's path in the "path" extra as request
            // 105.
            case R.id.music:
                if (isDefaultSmsApp()) {
                    startActivityForResult(new Intent(this, Audio_Pick_Activity.class), 105);
                } else if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        startActivityForResult(new Intent(getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS)), 15);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            // Opens the quick-response sheet in mode 0 and hides the keyboard so the sheet is not
            // covered.
            case R.id.quick_response:
                if (isDefaultSmsApp()) {
                    NewMessageSheet sheet = NewMessageSheet.newInstance("Newmsg_Fragment", 0);
                    if (!sheet.isAdded()) {
                        sheet.show(getSupportFragmentManager(), sheet.getTag());
                        hideKeyboard(this);
                    }
                } else if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        startActivityForResult(new Intent(getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS)), 15);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            // The default SMS app goes through a date picker and then a time picker.
            // onTimeSelected then shows the schedule card, and the next send is stored as
            // scheduled instead of being sent.
            case R.id.schedule:
                if (isDefaultSmsApp()) {
                    showDatePicker();
                    return;
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        startActivityForResult(new Intent(getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS)), 15);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.toolLayout.setVisibility(View.GONE);
                    this.tempView.setVisibility(View.GONE);
                    return;
                }
                intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            // Hiding the card is enough to cancel, because the send handler checks the card's
            // visibility and not scheduleTimeMillis. The next send goes out immediately.
            case R.id.secduleMessageCancel:
                this.scheduleMessageLayout.setVisibility(View.GONE);
                return;
            case R.id.send:
                if (isDefaultSmsApp()) {
                    // Blank text, or missing READ_SMS, makes send do nothing, without a toast.
                    if (!TextUtils.isEmpty(this.messageInput.getText().toString().trim()) && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                        // The schedule card decides the path: hidden sends now, visible stores a
                        // scheduled message for the picked time.
                        if (this.scheduleMessageLayout.getVisibility() != View.VISIBLE) {
                            Settings settings = new Settings();
                            settings.setDeliveryReports(true);
                            Transaction sendMsg = new Transaction(this, settings);
                            if (this.conversation.getAddress().contains(",")) {
                                // Group numbers are joined with ";" into one multi-recipient
                                // message on the group thread. For example, "111,222,333" becomes
                                // "111;222;333", followed by separate copies to 222 and 333 on
                                // thread 0.
                                String numbersList = this.conversation.getAddress().replace(",", ";");
                                sendMsg.sendNewMessage(new Message(this.messageInput.getText().toString().trim(), numbersList), this.conversation.getThreadId());
                                String[] recipients = numbersList.split(";");
                                // The loop starts at 1, so the first number never gets an
                                // individual call. Each copy's sent report (Sms_Sent) removes it
                                // from the recipient's own thread.
                                for (int index = 1; index < recipients.length; index++) {
                                    sendMsg.setExplicitBroadcastForSentSms(Sms_Sent.copy(this));
                                    sendMsg.sendNewMessage(new Message(this.messageInput.getText().toString().trim(), recipients[index]), 0L);
                                }
                            } else {
                                sendMsg.sendNewMessage(new Message(this.messageInput.getText().toString().trim(), this.conversation.getAddress()), this.conversation.getThreadId());
                            }
                            // refreshMessages reads the just-sent row back from the provider.
                            // Clearing the text afterwards fires the watcher, which swaps the send
                            // button back to the voice button.
                            refreshMessages(this.messageInput.getText().toString().trim());
                            this.messageInput.setText("");
                            return;
                        }
                        ScheduledSms scheduledSms = new ScheduledSms();
                        // The new id is one above the highest stored id. scheduleSms then reads the
                        // last stored entry back for its id.
                        scheduledSms.setId(String.valueOf(this.database.nextScheduleId()));
                        scheduledSms.setThreadId(String.valueOf(this.conversation.getThreadId()));
                        scheduledSms.setNames(this.conversation.getName());
                        scheduledSms.setAddresses(this.conversation.getAddress());
                        // Type 1 and the stored date, which is scheduleTimeMillis in milliseconds,
                        // are saved before scheduleSms runs. That order is required, because
                        // scheduleSms reads the last stored entry for the alarm's id.
                        scheduledSms.setType(1);
                        scheduledSms.setMessage(this.messageInput.getText().toString().trim());
                        scheduledSms.setDate(String.valueOf(this.scheduleTimeMillis));
                        scheduledSms.setPhoto(this.conversation.getPhoto());
                        this.database.insertScheduledSms(scheduledSms);
                        scheduleSms(scheduledSms);
                        Toast.makeText(getApplicationContext(), "Message Schedule Set...", 1).show();
                        this.scheduleMessageLayout.setVisibility(View.GONE);
                        this.scheduleTimeMillis = 0L;
                        this.messageInput.setText("");
                    }
                    return;
                } else if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        startActivityForResult(new Intent(getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS)), 15);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                    try {
                        startActivity(intent);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            // Records into a temp MP4 whose name is kept in AppMain. Result 102 rebuilds the path
            // from that name, checks its size and sends it.
            case R.id.video_record:
                if (isDefaultSmsApp()) {
                    intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    try {
                        File videoFile = createMediaFile(1);
                        intent.putExtra("output", FileProvider.getUriForFile(getApplication().getApplicationContext(), getPackageName() + ".provider", videoFile));
                        intent.addFlags(1);
                        startActivityForResult(intent, 102);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        startActivityForResult(new Intent(getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS)), 15);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                    try {
                        startActivity(intent);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            case R.id.videos:
                if (isDefaultSmsApp()) {
                    Intent photoPickerIntent2 = new Intent();
                    photoPickerIntent2.setType("video/*");
                    try {
                        photoPickerIntent2.setAction(Intent.ACTION_PICK);
                        startActivityForResult(photoPickerIntent2, 104);
                    } catch (Exception e) {
                        photoPickerIntent2.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(photoPickerIntent2, 104);
                    }
                } else if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        startActivityForResult(new Intent(getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS)), 15);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Opens today's date in the picker. Choosing a date stores year, month (0-based) and day, then
     * chains straight into the time picker. The button colours are applied after show(), because
     * the dialog's buttons exist only once it is shown.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        this.currentYear = calendar.get(1);
        this.currentMonth = calendar.get(2);
        this.currentDay = calendar.get(5);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Message_Activity.this.selectedDay = dayOfMonth;
                Message_Activity.this.selectedMonth = monthOfYear;
                Message_Activity.this.selectedYear = year;
                Message_Activity.this.showTimePicker();
            }
        }, this.currentYear, this.currentMonth, this.currentDay);
        datePickerDialog.show();
        datePickerDialog.getButton(-1).setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        datePickerDialog.getButton(-2).setTextColor(ContextCompat.getColor(this, R.color.secondary_text_color));
    }

    /**
     * Starts at the current hour and minute with a 12-hour clock, because the last argument is
     * false. The choice is forwarded to onTimeSelected.
     */
    public void showTimePicker() {
        Calendar calendar = Calendar.getInstance();
        this.currentHour = calendar.get(11);
        this.currentMinute = calendar.get(12);
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Message_Activity.this.onTimeSelected(view, hourOfDay, minute);
            }
        }, this.currentHour, this.currentMinute, false);
        dialog.show();
        dialog.getButton(-1).setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        dialog.getButton(-2).setTextColor(ContextCompat.getColor(this, R.color.secondary_text_color));
    }

    /**
     * Combines the picked date and time into one Calendar with seconds zeroed. It shows the
     * schedule card, collapses the tool panel with the same animation as the attachment toggle,
     * and stores the time in milliseconds together with its formatted label.
     */
    public void onTimeSelected(TimePicker view, int hourOfDay, int minute) {
        this.selectedHour = hourOfDay;
        this.selectedMinute = minute;
        Calendar datetime = Calendar.getInstance();
        datetime.set(2, this.selectedMonth);
        datetime.set(1, this.selectedYear);
        datetime.set(5, this.selectedDay);
        datetime.set(11, this.selectedHour);
        datetime.set(12, this.selectedMinute);
        datetime.set(13, 0);
        this.scheduleMessageLayout.setVisibility(View.VISIBLE);
        TranslateAnimation animator = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 0.0f, 1, 1.0f);
        TranslateAnimation animator2 = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 0.0f, 1, 1.0f);
        animator.setDuration(300);
        animator2.setDuration(300);
        animator.setFillAfter(true);
        animator2.setFillAfter(true);
        animator.setFillEnabled(true);
        animator2.setFillEnabled(true);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(this.toolLayout, "scaleX", new float[]{1.0f, 0.5f, 0.3f}), ObjectAnimator.ofFloat(this.toolLayout, "scaleY", new float[]{1.0f, 0.5f, 0.3f}));
        set.setInterpolator(new AccelerateInterpolator());
        set.setDuration(400);
        this.toolLayout.startAnimation(animator);
        this.sendLayout.startAnimation(animator2);
        set.start();
        animator2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Message_Activity.this.sendLayout.clearAnimation();
            }
        });
        animator.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Message_Activity.this.toolLayout.setVisibility(View.GONE);
                Message_Activity.this.tempView.setVisibility(View.GONE);
                Message_Activity.this.toolLayout.clearAnimation();
            }
        });
        // The send handler later stores this value as the ScheduledSms date. The alarm itself is
        // rebuilt from the selected fields in scheduleSms.
        this.scheduleTimeMillis = datetime.getTimeInMillis();
        this.scheduleMessageTime.setText(TimeFormatter.format(this, datetime.getTimeInMillis(), true));
    }

    /**
     * Goes through the ViewAnimator wrapper when ViewAnimator.enabled is true, and otherwise sets
     * the view's own alpha directly. getViewX below follows the same rule, so the touch listener's
     * positions and fades use one source.
     */
    public static void setViewAlpha(View view, float alpha) {
        if (ViewAnimator.enabled) {
            ViewAnimator.wrap(view).setAlpha(alpha);
        } else {
            view.setAlpha(alpha);
        }
    }

    public static float getViewX(View view) {
        if (ViewAnimator.enabled) {
            return ViewAnimator.wrap(view).getX();
        }
        return view.getX();
    }

    /**
     * If no view has focus, a new unattached View is used, so the token lookup has a non-null view
     * to call.
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Creates an empty temp file for the camera: 0 gives a JPEG in AppPaths.imageDirectory, 1
     * gives an MP4 in AppPaths.videoDirectory. Any other type leaves imageFile null, and the
     * getAbsolutePath call throws.
     */
    private File createMediaFile(int type) throws IOException {
        File imageFile;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File imageF;
        if (type == 0) {
            String imageFileName = "Image_" + timeStamp;
            imageF = new File(AppPaths.imageDirectory);
            // Both the parent directory and the media directory are created if missing, because
            // createTempFile fails when its directory does not exist.
            if (!imageF.getParentFile().exists()) {
                imageF.getParentFile().mkdirs();
            }
            if (!imageF.exists()) {
                imageF.mkdir();
            }
            // createTempFile inserts generated characters between prefix and suffix, so the exact
            // name is only known afterwards and is saved in AppMain for the result handler.
            imageFile = File.createTempFile(imageFileName, ".jpg", imageF);
            AppMain.setCapturedImageName(imageFile.getName());
        } else if (type == 1) {
            String videoFileName = "Video_" + timeStamp;
            imageF = new File(AppPaths.videoDirectory);
            if (!imageF.getParentFile().exists()) {
                imageF.getParentFile().mkdirs();
            }
            if (!imageF.exists()) {
                imageF.mkdir();
            }
            imageFile = File.createTempFile(videoFileName, ".mp4", imageF);
            AppMain.setRecordedVideoName(imageFile.getName());
        } else {
            imageFile = null;
        }
        String absolutePath = imageFile.getAbsolutePath();
        Log.e("TAG", "file is crete");
        Log.e("TAG", "mCurrentPhotoPath " + absolutePath);
        return imageFile;
    }

    /**
     * Returns the ceiling of dp with no density scaling, so the value is used as pixels. For
     * example, 30.0 gives 30 and 30.2 gives 31.
     */
    public static int dpToPx(float dp) {
        return (int) Math.ceil(dp * 1.0f);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 100, the calendar permission, is followed up: once granted, the event
        // picker opens. Other permission requests in this screen need the user to repeat the
        // action.
        if (requestCode == 100) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(this, Calender_Activity.class), 107);
            } else {
                Toast.makeText(instance, "Please read calender permission allow.", 1).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // In the light theme the status bar gets its colour and flag 8192,
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, on API 23 and above, which draws dark status icons.
            // In the dark theme only the navigation bar is set to black.
            if (!AppMain.getDark()) {
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= 21) {
                    Window window = getWindow();
                    window.addFlags(Integer.MIN_VALUE);
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.new_dialog_top));
                }
                if (sdkInt >= 23) {
                    getWindow().getDecorView().setSystemUiVisibility(8192);
                }
            } else if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.ori_black));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Settings settings;
        Transaction sendMsg;
        Message message;
        switch (requestCode) {
            // The location result is sent as a plain text message: AppPaths.locationTag, then
            // "lat,long". Groups follow the same one-group-send-plus-copies pattern as the send
            // button.
            case 100:
                if (resultCode == RESULT_OK) {
                    String lat = data.getStringExtra("lat");
                    String log = data.getStringExtra("long");
                    settings = new Settings();
                    settings.setDeliveryReports(true);
                    sendMsg = new Transaction(this, settings);
                    if (this.conversation.getAddress().contains(",")) {
                        String numbersList = this.conversation.getAddress().replace(",", ";");
                        sendMsg.sendNewMessage(new Message(AppPaths.locationTag + lat + "," + log, numbersList), this.conversation.getThreadId());
                        String[] recipients = numbersList.split(";");
                        for (int index = 1; index < recipients.length; index++) {
                            sendMsg.setExplicitBroadcastForSentSms(Sms_Sent.copy(this));
                            sendMsg.sendNewMessage(new Message(AppPaths.locationTag + lat + "," + log, recipients[index]), 0L);
                        }
                    } else {
                        sendMsg.sendNewMessage(new Message(AppPaths.locationTag + lat + "," + log, this.conversation.getAddress()), this.conversation.getThreadId());
                    }
                    // Passing "Location" as the preview text gives the same preview that a body
                    // containing the location tag would get in refreshMessages.
                    refreshMessages("Location");
                }
                return;
            case 101:
                if (resultCode == RESULT_OK) {
                    // The photo path is rebuilt from the name createMediaFile saved. A missing
                    // file sends nothing and shows no toast.
                    String outputFilePath = AppPaths.imageDirectory + "/" + AppMain.getCapturedImageName();
                    if (new File(outputFilePath).exists()) {
                        settings = new Settings();
                        settings.setDeliveryReports(true);
                        sendMsg = new Transaction(this, settings);
                        try {
                            if (!this.conversation.getAddress().contains(",")) {
                                message = new Message("", this.conversation.getAddress());
                                message.setImage(decodeScaledBitmap(outputFilePath));
                                sendMsg.sendNewMessage(message, this.conversation.getThreadId());
                            } else {
                                // For a group the address list is split into an array and sent as
                                // one MMS to all recipients on the group thread.
                                message = new Message("", this.conversation.getAddress().split(","));
                                message.setImage(decodeScaledBitmap(outputFilePath));
                                sendMsg.sendNewMessage(message, this.conversation.getThreadId());
                            }
                            System.gc();
                        } catch (Exception e5) {
                            e5.printStackTrace();
                        }
                        Toast.makeText(getApplicationContext(), "Message Sent", 1).show();
                        refreshMessages("Multi Media");
                    }
                    return;
                }
                // On cancel the empty temp file made before launching the camera is deleted.
                File file = new File(AppPaths.imageDirectory + "/" + AppMain.getCapturedImageName());
                if (file.exists()) {
                    file.delete();
                }
                return;
            case 102:
                if (resultCode == RESULT_OK) {
                    String videoPath = AppPaths.videoDirectory + "/" + AppMain.getRecordedVideoName();
                    // Size gate: length / 2048 must not exceed 5120. For example, 10,000,000 bytes
                    // gives 4882 and is sent, while 11,000,000 bytes gives 5371 and shows the size
                    // toast.
                    if (new File(videoPath).length() / 2048L <= 5120L) {
                        settings = new Settings();
                        settings.setDeliveryReports(true);
                        sendMsg = new Transaction(this, settings);
                        if (!this.conversation.getAddress().contains(",")) {
                            message = new Message("", this.conversation.getAddress());
                            message.addVideo(readFileBytesCopy(videoPath));
                        } else {
                            message = new Message("", this.conversation.getAddress().split(","));
                            message.addVideo(readFileBytesCopy(videoPath));
                        }
                        sendMsg.sendNewMessage(message, this.conversation.getThreadId());
                        System.gc();
                        Toast.makeText(getApplicationContext(), "Message Sent", 1).show();
                        refreshMessages("Multi Media");
                        return;
                    }
                    Toast.makeText(instance, "Video size to long...!", 1).show();
                    return;
                }
                // On cancel the empty temp video file is deleted.
                new File(AppPaths.videoDirectory + "/" + AppMain.getRecordedVideoName()).delete();
                return;
            case 103:
                if (resultCode == RESULT_OK && this.conversation != null) {
                    settings = new Settings();
                    settings.setDeliveryReports(true);
                    sendMsg = new Transaction(this, settings);
                    // FileUtils.getFilePath either resolves the picked URI to a file path or
                    // returns null or "No Data". Both of those end in the "No Data Found" toast.
                    String imagePath = FileUtils.getFilePath(this, data.getData());
                    if (imagePath != null && !imagePath.equals("No Data")) {
                        if (!this.conversation.getAddress().contains(",")) {
                            message = new Message("", this.conversation.getAddress());
                        } else {
                            message = new Message("", this.conversation.getAddress().split(","));
                        }
                        message.setImage(decodeScaledBitmap(imagePath));
                        sendMsg.sendNewMessage(message, this.conversation.getThreadId());
                        System.gc();
                        Toast.makeText(getApplicationContext(), "Message Sent", 1).show();
                        refreshMessages("Multi Media");
                        return;
                    }
                    Toast.makeText(this, "No Data Found...!", 1).show();
                }
                return;
            case 104:
                if (resultCode == RESULT_OK) {
                    String videoFilePath = FileUtils.getFilePath(this, data.getData());
                    if (videoFilePath != null && !videoFilePath.equals("No Data")) {
                        // Same size gate as the recorded video: length / 2048 must be at most
                        // 5120.
                        if (new File(videoFilePath).length() / 2048L <= 5120L) {
                            settings = new Settings();
                            settings.setDeliveryReports(true);
                            sendMsg = new Transaction(this, settings);
                            if (!this.conversation.getAddress().contains(",")) {
                                message = new Message("", this.conversation.getAddress());
                                message.addVideo(readFileBytesCopy(videoFilePath));
                            } else {
                                message = new Message("", this.conversation.getAddress().split(","));
                                message.addVideo(readFileBytesCopy(videoFilePath));
                            }
                            sendMsg.sendNewMessage(message, this.conversation.getThreadId());
                            System.gc();
                            Toast.makeText(getApplicationContext(), "Message Sent", 1).show();
                            refreshMessages("Multi Media");
                            return;
                        }
                        Toast.makeText(instance, "Try sending s video smaller than 5MB.", 1).show();
                        return;
                    }
                    Toast.makeText(this, "No Data Found...!", 0).show();
                }
                return;
            case 105:
                if (resultCode == RESULT_OK) {
                    settings = new Settings();
                    settings.setDeliveryReports(true);
                    sendMsg = new Transaction(this, settings);
                    // Audio_Pick_Activity returns a plain file path, which readFileToBytes loads
                    // in 10 KiB chunks.
                    String filepath = data.getStringExtra("path");
                    if (filepath != null && !filepath.equals("No Data")) {
                        if (!this.conversation.getAddress().contains(",")) {
                            message = new Message("", this.conversation.getAddress());
                            message.addAudio(readFileToBytes(filepath));
                        } else {
                            message = new Message("", this.conversation.getAddress().split(","));
                            message.addAudio(readFileToBytes(filepath));
                        }
                        sendMsg.sendNewMessage(message, this.conversation.getThreadId());
                        System.gc();
                        Toast.makeText(getApplicationContext(), "Message Sent", 1).show();
                        refreshMessages("Multi Media");
                        return;
                    }
                    Toast.makeText(this, "No Data Found...!", 1).show();
                }
                return;
            case 106:
                if (resultCode == RESULT_OK) {
                    String filePath = FileUtils.getFilePath(this, data.getData());
                    if (filePath != null && !filePath.equals("No Data")) {
                        File pickedFile = new File(filePath);
                        // Same size gate as for videos, applied before the type is guessed.
                        if (pickedFile.length() / 2048L <= 5120L) {
                            // The type comes only from the file name's extension. For example,
                            // "photo.jpg" gives "image/jpeg" and takes the image branch. A null
                            // result shows the no-data toast.
                            String type = URLConnection.guessContentTypeFromName(filePath);
                            if (type != null) {
                                settings = new Settings();
                                settings.setDeliveryReports(true);
                                sendMsg = new Transaction(this, settings);
                                if (type.startsWith("image")) {
                                    if (!this.conversation.getAddress().contains(",")) {
                                        message = new Message("", this.conversation.getAddress());
                                    } else {
                                        message = new Message("", this.conversation.getAddress().split(","));
                                    }
                                    message.setImage(decodeScaledBitmap(filePath));
                                    sendMsg.sendNewMessage(message, this.conversation.getThreadId());
                                    System.gc();
                                } else if (type.startsWith("video")) {
                                    if (!this.conversation.getAddress().contains(",")) {
                                        message = new Message("", this.conversation.getAddress());
                                        message.addVideo(readFileBytesCopy(filePath));
                                    } else {
                                        message = new Message("", this.conversation.getAddress().split(","));
                                        message.addVideo(readFileBytesCopy(filePath));
                                    }
                                    sendMsg.sendNewMessage(message, this.conversation.getThreadId());
                                    System.gc();
                                } else if (type.startsWith("audio")) {
                                    if (!this.conversation.getAddress().contains(",")) {
                                        message = new Message("", this.conversation.getAddress());
                                        message.addAudio(readFileToBytes(filePath));
                                    } else {
                                        message = new Message("", this.conversation.getAddress().split(","));
                                        message.addAudio(readFileToBytes(filePath));
                                    }
                                    sendMsg.sendNewMessage(message, this.conversation.getThreadId());
                                    System.gc();
                                } else if (type.startsWith("application/pdf")) {
                                    // Documents go through sendFileMessage with a normalized type,
                                    // which the thread loader maps back to a media type: pdf to
                                    // "pdf", text/plain sent as "application/text" to "a_text",
                                    // Word to "word", PowerPoint to "ppt", Excel to "xls".
                                    sendFileMessage("application/pdf", filePath, pickedFile.getName(), sendMsg);
                                } else if (type.startsWith("text/plain")) {
                                    sendFileMessage("application/text", filePath, pickedFile.getName(), sendMsg);
                                } else if (type.startsWith("application/msword")
                                        || type.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                                    sendFileMessage("application/msword", filePath, pickedFile.getName(), sendMsg);
                                } else if (type.startsWith("application/vnd.ms-powerpoint")
                                        || type.startsWith("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                                    sendFileMessage("application/vnd.ms-powerpoint", filePath, pickedFile.getName(), sendMsg);
                                } else if (type.startsWith("application/vnd.ms-excel")
                                        || type.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                                    sendFileMessage("application/vnd.ms-excel", filePath, pickedFile.getName(), sendMsg);
                                }
                                // A refresh runs after any recognized or unrecognized type. For a
                                // type that matches no branch nothing is sent, so the refresh
                                // finds no new row and appends nothing.
                                refreshMessages("Multi Media");
                                return;
                            }
                            Toast.makeText(this, "No Data Found...!", 1).show();
                            return;
                        }
                        Toast.makeText(instance, "Try sending s file smaller than 5MB.", 1).show();
                        return;
                    }
                    Toast.makeText(this, "No Data Found...!", 1).show();
                }
                return;
            case 107:
                if (resultCode == RESULT_OK) {
                    // The event becomes compose text rather than being sent: title line,
                    // description line, then "Date:" and the event date. The date is added only
                    // when the event time is not empty.
                    CalendarEventData event = (CalendarEventData) data.getSerializableExtra("data");
                    String msg = "";
                    if (!TextUtils.isEmpty(event.getTitle())) {
                        msg = event.getTitle() + "\n";
                    }
                    if (!TextUtils.isEmpty(event.getDescription())) {
                        msg = msg + event.getDescription() + "\n";
                    }
                    String text = !TextUtils.isEmpty(event.getEventTime()) ? msg + "Date: " + event.getEventDate() : msg;
                    this.messageInput.setText(text);
                }
                return;
            case 111:
                if (resultCode == RESULT_OK) {
                    Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // For a phone row picked from CommonDataKinds.Phone, data1 holds the
                        // number. Both values are put into the compose box as a "Name:" line and a
                        // "Number:" line for the user to edit and send.
                        String number = cursor.getString(cursor.getColumnIndex("data1"));
                        String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                        this.messageInput.setText("Name: " + displayName + "\nNumber: " + number);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sends one file as an MMS attachment with the given content type and the original file name.
     * A comma in the address sends it to every recipient on the group thread.
     */
    private void sendFileMessage(String type, String file, String name, Transaction sendMsg) {
        Message message;
        if (!this.conversation.getAddress().contains(",")) {
            message = new Message("", this.conversation.getAddress());
            message.addMedia(readFileBytes(file), type, name);
        } else {
            message = new Message("", this.conversation.getAddress().split(","));
            message.addMedia(readFileBytes(file), type, name);
        }
        sendMsg.sendNewMessage(message, this.conversation.getThreadId());
    }

    /**
     * Reports a status to Home_Activity, when that screen exists, before closing this one. The
     * delete dialog uses status 0 to report a thread that has become empty.
     */
    public void notifyHomeAndFinish(int what, ImageItem imageItem) {
        Home_Activity home = Home_Activity.instance;
        if (home != null) {
            home.handleMessageStatus(this.conversation, what, imageItem);
        }
        finish();
    }

    /**
     * Sends msgText again, using the same recipient handling as the send button. For a single
     * recipient the send is skipped when the text or address is empty, but the refresh still runs.
     */
    public void resendMessage(String msgText) {
        Settings settings = new Settings();
        settings.setDeliveryReports(true);
        Transaction sendMsg = new Transaction(this, settings);
        if (this.conversation.getAddress().contains(",")) {
            String numbers = this.conversation.getAddress().replace(",", ";");
            sendMsg.sendNewMessage(new Message(msgText, numbers), this.conversation.getThreadId());
            String[] recipients = numbers.split(";");
            for (int index = 1; index < recipients.length; index++) {
                sendMsg.setExplicitBroadcastForSentSms(Sms_Sent.copy(this));
                sendMsg.sendNewMessage(new Message(msgText, recipients[index]), 0L);
            }
            refreshMessages(msgText);
            return;
        }
        Log.e("Resend========>", "Message" + msgText);
        if (!TextUtils.isEmpty(msgText) && !TextUtils.isEmpty(this.conversation.getAddress())) {
            sendMsg.sendNewMessage(new Message(msgText, this.conversation.getAddress()), this.conversation.getThreadId());
        }
        refreshMessages(msgText);
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        String tag = TAG;
        Log.d(tag, "onMessageEvent: getLabel: getType: " + event.getType());
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            int eventType = event.getType();
            if (eventType != 0 && eventType != 2) {
                if (eventType == 3) {
                    // Re-queries the whole thread but reads only the last row, which is the newest
                    // one because of the ascending order.
                    Cursor cur_conv = getContentResolver().query(Uri.withAppendedPath(Uri.parse("content://mms-sms/conversations/"), String.valueOf(this.threadId)), new String[]{"transport_type", "_id", "thread_id", "address", "body", "date", "date_sent", "read", "type", "status", "locked", "error_code", "sub", "sub_cs", "date", "date_sent", "read", "m_type", "msg_box", "d_rpt", "rr", "err_type", "locked", "st", "text_only"}, null, null, "normalized_date ASC");
                    if (cur_conv != null && cur_conv.getCount() > 0) {
                        cur_conv.moveToLast();
                        ImageItem imageItem = new ImageItem();
                        imageItem.setTransportType(cur_conv.getString(cur_conv.getColumnIndex("transport_type")));
                        imageItem.setId(cur_conv.getString(cur_conv.getColumnIndex("_id")));
                        if (imageItem.getTransportType().equals("sms")) {
                            imageItem.setType(cur_conv.getString(cur_conv.getColumnIndex("type")));
                            imageItem.setDate(cur_conv.getString(cur_conv.getColumnIndex("date")));
                            imageItem.setBody(cur_conv.getString(cur_conv.getColumnIndex("body")));
                            imageItem.setStatus(cur_conv.getString(cur_conv.getColumnIndex("status")));
                            String key = new SimpleDateFormat("dd/MM/yyyy").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date"))));
                            String ct = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis()));
                            Calendar cal = Calendar.getInstance();
                            cal.add(5, -1);
                            key = key.equals(ct) ? "Today " + getString(R.string.bullet) + " " + new SimpleDateFormat("h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")))) : new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime()).equals(key) ? "Yesterday " + getString(R.string.bullet) + " " + new SimpleDateFormat("h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")))) : new SimpleDateFormat("dd/MM/yyyy h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date"))));
                            imageItem.setDisplayDate(key);
                            ct = new SimpleDateFormat("dd/MM/yyyy h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date"))));
                            if (!this.shownDates.contains(ct)) {
                                this.shownDates.add(ct);
                                imageItem.setShowDate(true);
                            } else {
                                imageItem.setShowDate(false);
                            }
                        } else if (imageItem.getTransportType().equals("mms")) {
                            imageItem.setType(cur_conv.getString(cur_conv.getColumnIndex("m_type")));
                            imageItem.setDate(String.valueOf(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L));
                            imageItem.setBody("Multi Media");
                            imageItem.setStatus(cur_conv.getString(cur_conv.getColumnIndex("st")));
                            // Unlike the initial load, this part loop handles only image, video
                            // and audio, and adds the item to imageMessages for any image part,
                            // even though the item is never added to messages here.
                            Cursor cur_msg = getContentResolver().query(Uri.parse("content://mms/part"), null, "mid = " + cur_conv.getString(cur_conv.getColumnIndex("_id")), null, null);
                            if (cur_msg.moveToFirst()) {
                                do {
                                    String partId = cur_msg.getString(cur_msg.getColumnIndex("ct"));
                                    if (partId.startsWith("image/")) {
                                        imageItem.setMediaType("image");
                                        this.imageMessages.add(imageItem);
                                    } else if (partId.startsWith("video/")) {
                                        imageItem.setMediaType("video");
                                    } else if (partId.startsWith("audio/")) {
                                        imageItem.setMediaType("audio");
                                    }
                                } while (cur_msg.moveToNext());
                            }
                            cur_msg.close();
                            String key = new SimpleDateFormat("dd/MM/yyyy").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L));
                            String ct = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis()));
                            Calendar cal = Calendar.getInstance();
                            cal.add(5, -1);
                            key = key.equals(ct) ? "Today " + getString(R.string.bullet) + " " + new SimpleDateFormat("h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L)) : new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime()).equals(key) ? "Yesterday " + getString(R.string.bullet) + " " + new SimpleDateFormat("h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L)) : new SimpleDateFormat("dd/MM/yyyy h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L));
                            imageItem.setDisplayDate(key);
                            ct = new SimpleDateFormat("dd/MM/yyyy h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L));
                            if (!this.shownDates.contains(ct)) {
                                this.shownDates.add(ct);
                                imageItem.setShowDate(true);
                            } else {
                                imageItem.setShowDate(false);
                            }
                        }
                        // For type 3, scrollToPosition is called only when the newest row is already the last
                        // item; the list itself is not changed.
                        if (this.messages.size() > 0) {
                            if (this.messages.get(this.messages.size() - 1).getId().equals(imageItem.getId())) {
                                this.messageRecycler.scrollToPosition(this.messages.size() - 1);
                            }
                        }
                    }
                    if (cur_conv != null) {
                        cur_conv.close();
                    }
                }
            } else if (this.conversation.getThreadId().equals(event.getConversation().getThreadId())) {
                Log.d(tag, "onMessageEvent: ref");
                refreshMessages(event.getConversation().getMessage());
            }
        }
    }

    /**
     * Re-reads the newest row of the thread and appends it to the list if it is new. It then
     * updates the stored conversation preview, tells Home_Activity, and refreshes the widget. msg
     * is the preview text to store. A message containing AppPaths.locationTag is stored as
     * "Location".
     */
    public void refreshMessages(String msg) {
        Log.d(TAG, "refreshData: ");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            Cursor cur_conv = getContentResolver().query(Uri.withAppendedPath(Uri.parse("content://mms-sms/conversations/"), String.valueOf(this.threadId)), new String[]{"transport_type", "_id", "thread_id", "address", "body", "date", "date_sent", "read", "type", "status", "locked", "error_code", "sub", "sub_cs", "date", "date_sent", "read", "m_type", "msg_box", "d_rpt", "rr", "err_type", "locked", "st", "text_only"}, null, null, "normalized_date ASC");
            if (cur_conv != null && cur_conv.getCount() > 0) {
                // Only the newest row is read, so a refresh after several rows arrived at once
                // appends just the last of them.
                cur_conv.moveToLast();
                ImageItem imageItem = new ImageItem();
                imageItem.setTransportType(cur_conv.getString(cur_conv.getColumnIndex("transport_type")));
                imageItem.setId(cur_conv.getString(cur_conv.getColumnIndex("_id")));
                Log.d(TAG, "refreshData: getSmsType: " + imageItem.getTransportType());
                if (imageItem.getTransportType().equals("sms")) {
                    imageItem.setType(cur_conv.getString(cur_conv.getColumnIndex("type")));
                    imageItem.setDate(cur_conv.getString(cur_conv.getColumnIndex("date")));
                    imageItem.setBody(cur_conv.getString(cur_conv.getColumnIndex("body")));
                    imageItem.setStatus(cur_conv.getString(cur_conv.getColumnIndex("status")));
                    String key = new SimpleDateFormat("dd/MM/yyyy").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date"))));
                    String ct = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis()));
                    Calendar cal = Calendar.getInstance();
                    cal.add(5, -1);
                    key = key.equals(ct) ? "Today " + getString(R.string.bullet) + " " + new SimpleDateFormat("h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")))) : new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime()).equals(key) ? "Yesterday " + getString(R.string.bullet) + " " + new SimpleDateFormat("h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")))) : new SimpleDateFormat("dd/MM/yyyy h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date"))));
                    imageItem.setDisplayDate(key);
                    ct = new SimpleDateFormat("dd/MM/yyyy h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date"))));
                    if (!this.shownDates.contains(ct)) {
                        this.shownDates.add(ct);
                        imageItem.setShowDate(true);
                    } else {
                        imageItem.setShowDate(false);
                    }
                } else if (imageItem.getTransportType().equals("mms")) {
                    imageItem.setType(cur_conv.getString(cur_conv.getColumnIndex("m_type")));
                    imageItem.setDate(String.valueOf(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L));
                    imageItem.setBody("Multi Media");
                    imageItem.setStatus(cur_conv.getString(cur_conv.getColumnIndex("st")));
                    Cursor cur_msg = getContentResolver().query(Uri.parse("content://mms/part"), null, "mid = " + cur_conv.getString(cur_conv.getColumnIndex("_id")), null, null);
                    if (cur_msg.moveToFirst()) {
                        do {
                            String partId = cur_msg.getString(cur_msg.getColumnIndex("ct"));
                            String dataPath = cur_msg.getString(cur_msg.getColumnIndex("_data"));
                            Log.d(TAG, "refreshData: string: " + partId);
                            // This part loop mirrors the initial load, except that GIF images are
                            // also added to imageMessages and a part with a null content type is
                            // not checked first.
                            if (partId.startsWith("image/")) {
                                imageItem.setMediaType("image");
                                this.imageMessages.add(imageItem);
                            } else if (partId.startsWith("video/")) {
                                imageItem.setMediaType("video");
                            } else if (partId.startsWith("audio/")) {
                                imageItem.setMediaType("audio");
                            } else if (partId.startsWith("text/plain")) {
                                imageItem.setMediaType("text");
                                imageItem.setBody(dataPath != null
                                        ? readMmsPartText(cur_msg.getString(cur_msg.getColumnIndex("_id")))
                                        : cur_msg.getString(cur_msg.getColumnIndex("text")));
                            } else if (partId.startsWith("application/text")) {
                                imageItem.setMediaType("a_text");
                                String[] splited = new File(cur_msg.getString(cur_msg.getColumnIndex("_data"))).getName().split("_");
                                String fileName = "";
                                for (int index = 2; index < splited.length; index++) {
                                    if (fileName.equals("")) {
                                        fileName = splited[index];
                                    } else {
                                        fileName = fileName + "_" + splited[index];
                                    }
                                }
                                imageItem.setBody(fileName);
                            } else if (partId.startsWith("application/pdf")) {
                                imageItem.setMediaType("pdf");
                                String[] splited = new File(cur_msg.getString(cur_msg.getColumnIndex("_data"))).getName().split("_");
                                String fileName = "";
                                for (int index = 2; index < splited.length; index++) {
                                    if (fileName.equals("")) {
                                        fileName = splited[index];
                                    } else {
                                        fileName = fileName + "_" + splited[index];
                                    }
                                }
                                imageItem.setBody(fileName);
                            } else if (partId.startsWith("application/msword") || partId.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                                imageItem.setMediaType("word");
                                String[] splited = new File(cur_msg.getString(cur_msg.getColumnIndex("_data"))).getName().split("_");
                                String fileName = "";
                                for (int index = 2; index < splited.length; index++) {
                                    if (fileName.equals("")) {
                                        fileName = splited[index];
                                    } else {
                                        fileName = fileName + "_" + splited[index];
                                    }
                                }
                                imageItem.setBody(fileName);
                            } else if (partId.startsWith("application/vnd.ms-powerpoint") || partId.startsWith("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                                imageItem.setMediaType("ppt");
                                String[] splited = new File(cur_msg.getString(cur_msg.getColumnIndex("_data"))).getName().split("_");
                                String fileName = "";
                                for (int index = 2; index < splited.length; index++) {
                                    if (fileName.equals("")) {
                                        fileName = splited[index];
                                    } else {
                                        fileName = fileName + "_" + splited[index];
                                    }
                                }
                                imageItem.setBody(fileName);
                            } else if (partId.startsWith("application/vnd.ms-excel") || partId.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                                imageItem.setMediaType("xls");
                                String[] splited = new File(cur_msg.getString(cur_msg.getColumnIndex("_data"))).getName().split("_");
                                String fileName = "";
                                for (int index = 2; index < splited.length; index++) {
                                    if (fileName.equals("")) {
                                        fileName = splited[index];
                                    } else {
                                        fileName = fileName + "_" + splited[index];
                                    }
                                }
                                imageItem.setBody(fileName);
                            }
                        } while (cur_msg.moveToNext());
                    }
                    cur_msg.close();
                    String key = new SimpleDateFormat("dd/MM/yyyy").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L));
                    String ct = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis()));
                    Calendar cal = Calendar.getInstance();
                    cal.add(5, -1);
                    key = key.equals(ct) ? "Today " + getString(R.string.bullet) + " " + new SimpleDateFormat("h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L)) : new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime()).equals(key) ? "Yesterday " + getString(R.string.bullet) + " " + new SimpleDateFormat("h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L)) : new SimpleDateFormat("dd/MM/yyyy h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L));
                    imageItem.setDisplayDate(key);
                    ct = new SimpleDateFormat("dd/MM/yyyy h:mm a").format(new Date(cur_conv.getLong(cur_conv.getColumnIndex("date")) * 1000L));
                    if (!this.shownDates.contains(ct)) {
                        this.shownDates.add(ct);
                        imageItem.setShowDate(true);
                    } else {
                        imageItem.setShowDate(false);
                    }
                }
                MessageAdapter adapter;
                if (this.messages.size() > 0) {
                    // The newest row is appended only when its _id or transport differs from the last item
                    // shown. Calling this twice with no new row in the provider adds nothing.
                    if (!this.messages.get(this.messages.size() - 1).getId().equals(imageItem.getId()) || !this.messages.get(this.messages.size() - 1).getTransportType().equals(imageItem.getTransportType())) {
                        adapter = this.messageAdapter;
                        if (adapter != null && this.conversation != null) {
                            adapter.addItem(imageItem);
                            this.messageRecycler.scrollToPosition(this.messages.size() - 1);
                            // A thread not yet in the local database is saved and reported to
                            // Home_Activity as status 2. A known thread gets its preview text and
                            // time updated and is reported as status 3.
                            if (!this.database.hasConversation(this.threadId)) {
                                this.database.saveConversation(this.conversation);
                                if (Home_Activity.instance != null) {
                                    Home_Activity.instance.handleIncomingMessage(imageItem, this.conversation, 2);
                                }
                            } else {
                                if (msg.contains(AppPaths.locationTag)) {
                                    // The stored time is the newest row's date in milliseconds.
                                    // MMS dates were already multiplied by 1000 above, so both
                                    // transports store comparable values.
                                    this.database.updateConversation(this.conversation.getThreadId(), "Location", Long.parseLong(imageItem.getDate()), this.conversation.getType(), 0);
                                } else {
                                    this.database.updateConversation(this.conversation.getThreadId(), msg, Long.parseLong(imageItem.getDate()), this.conversation.getType(), 0);
                                }
                                if (Home_Activity.instance != null) {
                                    Home_Activity.instance.handleIncomingMessage(imageItem, this.conversation, 3);
                                }
                            }
                        }
                    }
                } else {
                    // An empty list always takes the new row. This is the path for the first
                    // message of a new conversation.
                    adapter = this.messageAdapter;
                    if (adapter != null && this.conversation != null) {
                        adapter.addItem(imageItem);
                        this.messageRecycler.scrollToPosition(this.messages.size() - 1);
                        if (!this.database.hasConversation(this.threadId)) {
                            this.database.saveConversation(this.conversation);
                            if (Home_Activity.instance != null) {
                                Home_Activity.instance.handleIncomingMessage(imageItem, this.conversation, 2);
                            }
                        } else {
                            if (msg.contains(AppPaths.locationTag)) {
                                this.database.updateConversation(this.conversation.getThreadId(), "Location", Long.parseLong(imageItem.getDate()), this.conversation.getType(), 0);
                            } else {
                                this.database.updateConversation(this.conversation.getThreadId(), msg, Long.parseLong(imageItem.getDate()), this.conversation.getType(), 0);
                            }
                            if (Home_Activity.instance != null) {
                                Home_Activity.instance.handleIncomingMessage(imageItem, this.conversation, 3);
                            }
                        }
                    }
                }
                // The widget is refreshed whenever the thread has rows, even when the newest row
                // was already shown.
                Message_Widget.sendWidgetUpdate(this);
            }
            if (cur_conv != null) {
                cur_conv.close();
            }
        }
    }

    public void handleKeyboardContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
        Transaction sendMsg;
        Message message;
        // Prefers getContentUri(); falls back to getLinkUri(); returns without sending when both are null.
        // Both paths attach the bytes with the content type "image/gif", whatever the actual
        // content is.
        if (inputContentInfo.getContentUri() != null) {
            // The content URI is kept as a string and parsed again just before reading.
            // readUriBytes returns an empty array on a read error, and the message is sent
            // regardless.
            this.contentUri = String.valueOf(inputContentInfo.getContentUri());
            Settings settings = new Settings();
            settings.setDeliveryReports(true);
            sendMsg = new Transaction(this, settings);
            if (!this.conversation.getAddress().contains(",")) {
                message = new Message("", this.conversation.getAddress());
                message.addMedia(readUriBytes(Uri.parse(this.contentUri)), "image/gif");
            } else {
                message = new Message("", this.conversation.getAddress().split(","));
                message.addMedia(readUriBytes(Uri.parse(this.contentUri)), "image/gif");
            }
        } else {
            if (inputContentInfo.getLinkUri() == null) {
                return;
            }
            this.contentUri = String.valueOf(inputContentInfo.getLinkUri());
            Settings settings = new Settings();
            settings.setDeliveryReports(true);
            sendMsg = new Transaction(this, settings);
            if (!this.conversation.getAddress().contains(",")) {
                message = new Message("", this.conversation.getAddress());
                message.addMedia(readUriBytes(Uri.parse(this.contentUri)), "image/gif");
            } else {
                message = new Message("", this.conversation.getAddress().split(","));
                message.addMedia(readUriBytes(Uri.parse(this.contentUri)), "image/gif");
            }
        }
        sendMsg.sendNewMessage(message, this.conversation.getThreadId());
        Toast.makeText(getApplicationContext(), "Message Sent", 1).show();
        // The toast and refresh come right after the send call. "Message Sent" means the send was
        // handed off, not that it was delivered.
        refreshMessages("Multi Media");
    }

    /**
     * Reads the whole stream in 10 KiB chunks until read returns 0 or less. On an IOException the
     * result stays the empty array, even when part of the data was already read.
     */
    private byte[] readUriBytes(Uri uri) {
        byte[] bytes = new byte[0];
        try {
            InputStream iStream = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[10240];
            while (true) {
                int len = iStream.read(buffer, 0, 10240);
                if (len <= 0) {
                    break;
                }
                byteBuffer.write(buffer, 0, len);
            }
            bytes = byteBuffer.toByteArray();
            iStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Allocates an array the size of the file, casting the length to int, and fills it with a
     * single read call. Each byte is also printed to standard output as a character. A missing
     * file returns an array of zeros that has the file's reported length.
     */
    private byte[] readFileBytes(String path) {
        File file = new File(path);
        int length = (int) file.length();
        byte[] bytes = new byte[length];
        try {
            FileInputStream iStream = new FileInputStream(file);
            iStream.read(bytes);
            iStream.close();
            for (int index = 0; index < length; index++) {
                System.out.print((char) bytes[index]);
            }
        } catch (FileNotFoundException e) {
            System.out.println("File Not Found.");
            e.printStackTrace();
        } catch (IOException e2) {
            System.out.println("Error Reading The File.");
            e2.printStackTrace();
        }
        return bytes;
    }

    /**
     * Same steps as readFileBytes, used for videos. The two methods behave identically.
     */
    private byte[] readFileBytesCopy(String path) {
        File file = new File(path);
        int length = (int) file.length();
        byte[] bytes = new byte[length];
        try {
            FileInputStream iStream = new FileInputStream(file);
            iStream.read(bytes);
            iStream.close();
            for (int index = 0; index < length; index++) {
                System.out.print((char) bytes[index]);
            }
        } catch (FileNotFoundException e) {
            System.out.println("File Not Found.");
            e.printStackTrace();
        } catch (IOException e2) {
            System.out.println("Error Reading The File.");
            e2.printStackTrace();
        }
        return bytes;
    }

    /**
     * Reads a text part stored in a file through its part URI as UTF-8. Lines are appended without
     * separators, so "hi\nthere" becomes "hithere". Read errors are ignored, and whatever was read
     * before them is returned.
     */
    private String readMmsPartText(String partId) {
        Uri partUri = Uri.parse("content://mms/part/" + partId);
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStream iStream = getContentResolver().openInputStream(partUri);
            if (iStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(iStream, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                reader.close();
            }
        } catch (IOException e) {
        }
        return stringBuilder.toString();
    }

    /**
     * Chunked file read, like readUriBytes, but from a path. Used for audio from the picker, from
     * recordings and from picked files. Any failure returns the empty array.
     */
    public byte[] readFileToBytes(String path) {
        byte[] bytes = new byte[0];
        try {
            FileInputStream iStream = new FileInputStream(path);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[10240];
            while (true) {
                int len = iStream.read(buffer, 0, 10240);
                if (len <= 0) {
                    break;
                }
                byteBuffer.write(buffer, 0, len);
            }
            bytes = byteBuffer.toByteArray();
            iStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return bytes;
    }

    /**
     * Sets the visibility of all seven avatar frames at once. Callers pass VISIBLE for exactly one
     * of them.
     */
    private void setProfileVisibilities(int v1, int v2, int v3, int v4, int v5, int v6, int v7) {
        this.profile1.setVisibility(v1);
        this.profile2.setVisibility(v2);
        this.profile3.setVisibility(v3);
        this.profile4.setVisibility(v4);
        this.profile5.setVisibility(v5);
        this.profile6.setVisibility(v6);
        this.profile7.setVisibility(v7);
    }

    /**
     * Creates the recorder only when none exists. Audio source 1 is MIC, output format 1 is
     * THREE_GPP and encoder 3 is AAC. If that setup throws, mediaRecorder may stay null, prepare
     * then throws inside the second try, and isRecording stays false.
     */
    private void startRecording() {
        if (this.mediaRecorder == null) {
            this.recordFilePath = AppPaths.tempDirectory + "/Temp_" + System.currentTimeMillis() + ".mp3";
            File file = new File(this.recordFilePath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                this.mediaRecorder = new MediaRecorder();
                this.mediaRecorder.setAudioSource(1);
                this.mediaRecorder.setOutputFormat(1);
                this.mediaRecorder.setAudioEncoder(3);
                this.mediaRecorder.setOutputFile(this.recordFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Recording starts only once per press. The timer's first tick comes one second after
        // start and then once per second, and each tick updates the elapsed-time label.
        if (!this.isRecording) {
            try {
                this.mediaRecorder.prepare();
                this.mediaRecorder.start();
                this.isRecording = true;
                this.recordStartTime = SystemClock.uptimeMillis();
                this.recordTimer = new Timer();
                this.recordTimer.schedule(new RecordingTimerTask(), 1000L, 1000L);
                vibrate2();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Stops the recorder, cancels the timer and, when send is true, sends the recorded file as
     * audio MMS. The elapsed label decides whether anything was recorded: a press released before
     * the first timer tick still shows "00:00", so nothing is sent and there is no vibration.
     */
    private void stopRecording(boolean send) {
        this.isRecording = false;
        if (this.mediaRecorder != null) {
            if (this.recordTimer != null) {
                this.recordTimer.cancel();
            }
            try {
                // stop() can throw when recording was too short to produce data. The catch still
                // nulls the field, so the next press creates a fresh recorder.
                this.mediaRecorder.stop();
                this.mediaRecorder.release();
                this.mediaRecorder = null;
            } catch (Exception e) {
                this.mediaRecorder = null;
                e.printStackTrace();
            }
            if (!this.recordingTimeText.getText().toString().equals("00:00")) {
                if (send) {
                    Settings settings = new Settings();
                    settings.setDeliveryReports(true);
                    Transaction sendMsg = new Transaction(this, settings);
                    Message message;
                    if (!this.conversation.getAddress().contains(",")) {
                        message = new Message("", this.conversation.getAddress());
                        message.addAudio(readFileToBytes(this.recordFilePath));
                    } else {
                        message = new Message("", this.conversation.getAddress().split(","));
                        message.addAudio(readFileToBytes(this.recordFilePath));
                    }
                    sendMsg.sendNewMessage(message, this.conversation.getThreadId());
                    System.gc();
                    Toast.makeText(getApplicationContext(), "Message Sent", 1).show();
                    refreshMessages("Multi Media");
                } else {
                    // A discarded recording vibrates once, the same 200 ms pulse that marks the
                    // start of recording.
                    vibrate2();
                }
                // The label is reset only when it had advanced, which keeps "00:00" as the marker
                // for a recording that never ticked.
                this.recordingTimeText.setText("00:00");
            }
        }
    }

    /**
     * A single 200 ms vibration. Failures, such as a device without a vibrator service, are only
     * logged.
     */
    private void vibrate2() {
        try {
            ((Vibrator) getSystemService("vibrator")).vibrate(200L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the file at full size, then copies it at the same width and height, so the returned
     * bitmap keeps the original dimensions. A file that cannot be decoded gives null, which is
     * passed to Message.setImage as is.
     */
    private Bitmap decodeScaledBitmap(String filePath) {
        File file = new File(filePath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        Bitmap thumbnailBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), new BitmapFactory.Options());
        if (thumbnailBitmap != null) {
            return Bitmap.createScaledBitmap(thumbnailBitmap, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(), true);
        }
        return thumbnailBitmap;
    }

    /**
     * Runs on its own thread. It marks every unread row of the thread as read and seen, then
     * writes the newest message's preview into MessageDatabase and refreshes the widget. It reads
     * messages from this background thread while the main thread may still be appending to it.
     */
    public void markMessagesRead() {
        new Thread() {
            @Override
            public void run() {
                long[] unreadMessageIds = Message_Activity.this.getUnreadMessageIds(String.valueOf(Message_Activity.this.conversation.getThreadId()));
                if (unreadMessageIds.length > 0) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("read", Boolean.TRUE);
                    contentValues.put("seen", Boolean.TRUE);
                    // One update per unread id, each selected by "_id=" on the thread URI.
                    for (long messageId : unreadMessageIds) {
                        Message_Activity.this.getContentResolver().update(Uri.parse("content://mms-sms/conversations/" + Message_Activity.this.conversation.getThreadId()), contentValues, "_id=" + messageId, null);
                    }
                }
                // The preview is "Multi Media" for a newest message that is not SMS, the body
                // itself for ordinary text, and "Location" for a body containing
                // AppPaths.locationTag.
                if (Message_Activity.this.messages.size() > 0) {
                    ImageItem lastMessage = Message_Activity.this.messages.get(Message_Activity.this.messages.size() - 1);
                    // A non-SMS newest message gives the preview "Multi Media", and one whose
                    // body contains the location prefix gives "Location".
                    if (lastMessage == null || !lastMessage.getTransportType().equals("sms")) {
                        Message_Activity.this.database.updateConversation(Message_Activity.this.conversation.getThreadId(), "Multi Media", Long.parseLong(lastMessage.getDate()), Message_Activity.this.conversation.getType(), 0);
                    } else if (TextUtils.isEmpty(lastMessage.getBody()) || !lastMessage.getBody().contains(AppPaths.locationTag)) {
                        Message_Activity.this.database.updateConversation(Message_Activity.this.conversation.getThreadId(), lastMessage.getBody(), Long.parseLong(lastMessage.getDate()), Message_Activity.this.conversation.getType(), 0);
                    } else {
                        Message_Activity.this.database.updateConversation(Message_Activity.this.conversation.getThreadId(), "Location", Long.parseLong(lastMessage.getDate()), Message_Activity.this.conversation.getType(), 0);
                    }
                    Message_Widget.sendWidgetUpdate(Message_Activity.this);
                }
            }
        }.start();
    }

    /**
     * Returns the ids of rows with read=0 in the given thread, in cursor order. A null cursor or
     * any query failure is caught and returns an empty array.
     */
    public long[] getUnreadMessageIds(String threadId) {
        long[] unreadMessageIds = new long[0];
        try {
            Cursor cursor = getContentResolver().query(Uri.parse("content://mms-sms/conversations/" + threadId), new String[]{"_id"}, "read=0", null, null);
            int count = cursor.getCount();
            unreadMessageIds = new long[count];
            cursor.moveToFirst();
            for (int index = 0; index < count; index++) {
                unreadMessageIds[index] = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                cursor.moveToNext();
                Log.d("ContentValues", "Unread ID: " + unreadMessageIds[index]);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unreadMessageIds;
    }

    /**
     * The first back press in selection mode only clears the selection and stays on the screen.
     * Otherwise any playing voice note is stopped and released, and the screen finishes with
     * RESULT_OK and the "thread" extra.
     */
    @Override
    public void onBackPressed() {
        if (selectedMessages.size() > 0) {
            selectedMessages.clear();
            MessageAdapter.selectMode = false;
            deleteButton.setVisibility(View.GONE);
            MessageAdapter adapter = this.messageAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        if (MessageAdapter.mediaPlayer != null && MessageAdapter.mediaPlayer.isPlaying()) {
            MessageAdapter.mediaPlayer.stop();
            MessageAdapter.mediaPlayer.release();
            MessageAdapter.mediaPlayer = null;
        }
        AdConfig config = new AdConfig(this);
        long interval = config.getMessageBackAdInterval();
        // An interstitial is shown when the counter is a multiple of the interval. For example,
        // with interval 3, presses with counter 0, 3 and 6 show an ad, while 1, 2, 4 and 5 finish
        // at once. The counter is incremented after the decision, on every press that reaches this
        // point.
        if (config.isMessageBackAdEnabled() && AdManager.getInstance().adCounter % interval == 0L) {
            AdManager.getInstance().showInterstitial(this, false, new AdCallback() {
                @Override
                public void onAdClosed() {
                    Intent intent = new Intent();
                    intent.putExtra("thread", Message_Activity.this.conversation.getThreadId());
                    Message_Activity.this.setResult(-1, intent);
                    Message_Activity.this.finish();
                    Message_Activity.this.overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
                }

                @Override
                public void onAdFailed() {
                    Intent intent = new Intent();
                    intent.putExtra("thread", Message_Activity.this.conversation.getThreadId());
                    Message_Activity.this.setResult(-1, intent);
                    Message_Activity.this.finish();
                    Message_Activity.this.overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
                }
            });
        } else {
            Intent intent = new Intent();
            intent.putExtra("thread", this.conversation.getThreadId());
            setResult(-1, intent);
            finish();
            overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
        }
        AdManager.getInstance().adCounter += 1L;
    }

    /**
     * Puts text into the compose box, focuses it and places the cursor at the end. The text
     * watcher then swaps in the send button.
     */
    public void setInputText(String msg) {
        this.messageInput.setText(msg);
        this.messageInput.requestFocus();
        this.messageInput.setSelection(this.messageInput.length());
    }

    /**
     * Stores the flag passed in. Callers outside the code shown here decide when scrolling has
     * stopped.
     */
    void setScrollStopped(boolean stopped) {
        this.stateFlag = stopped;
    }

    /**
     * Timer task that refreshes the recording clock. It runs on the Timer's background thread and
     * posts the label update to the main thread.
     */
    public class RecordingTimerTask extends TimerTask {
        RecordingTimerTask() {
        }

        @Override
        public void run() {
            Message_Activity.this.recordElapsed = SystemClock.uptimeMillis() - Message_Activity.this.recordStartTime;
            Message_Activity.this.recordTotalTime = Message_Activity.this.recordOffset + Message_Activity.this.recordElapsed;

            // Formats the total as mm:ss, with minutes taken modulo 60. For example, 75,400 ms
            // gives 1 minute and 15 seconds, shown as "01:15". 3,725,000 ms, which is one hour, 2
            // minutes and 5 seconds, shows as "02:05", because the hour is dropped.
            final String formatted = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(Message_Activity.this.recordTotalTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(Message_Activity.this.recordTotalTime)), TimeUnit.MILLISECONDS.toSeconds(Message_Activity.this.recordTotalTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Message_Activity.this.recordTotalTime)));
            long seconds = TimeUnit.MILLISECONDS.toSeconds(Message_Activity.this.recordTotalTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Message_Activity.this.recordTotalTime));
            System.out.println(seconds + " hms " + formatted);
            Message_Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // recordingTimeText is checked and any exception is swallowed, because
                        // this update can arrive after the recording has stopped.
                        if (Message_Activity.this.recordingTimeText != null) {
                            Message_Activity.this.recordingTimeText.setText(formatted);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
}
