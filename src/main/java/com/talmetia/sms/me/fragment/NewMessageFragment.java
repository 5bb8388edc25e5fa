/*
 * Bottom-sheet composer that collects recipients, text and one optional attachment, then sends
 * them with the Transaction library. It gets or creates the phone's thread for the recipient set
 * and mirrors the send into MessageDatabase. Home_Activity is told about the new or updated
 * conversation before the sheet opens Message_Activity for the thread. Attachment results return
 * through the activity, which reaches this fragment via the static instance and calls
 * addAttachment.
 */
package com.talmetia.sms.me.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import com.klinker.android.send_message.Utils;
import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Audio_Pick_Activity;
import com.talmetia.sms.me.Activity.Contact_Pick_Activity;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.Util.ContactUtil;
import com.talmetia.sms.me.constant.AppPaths;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.model.Contact;
import com.talmetia.sms.me.model.ContactItem;
import com.talmetia.sms.me.model.ConversationInfo;
import com.talmetia.sms.me.model.ImageItem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;

/**
 * Composer. status 0 new; 1 a = name, b = number; 2 a = text; 3 a = file path, b = its kind.
 * Attachment pickers start through the activity, so their results reach Home_Activity, which calls addAttachment;
 * the contact picker answers the fragment itself.
 */
public class NewMessageFragment extends BottomSheetDialogFragment {
    /**
     * Set in onCreate and cleared in onDestroy only when it still points here, so an older
     * composer being torn down never clears a newer one.
     */
    public static NewMessageFragment instance;
    /**
     * A kind's index added to 103 gives its attachment code. For example, "image" gives 103,
     * "audio" 105 and "xls" 110, while an unknown kind gives an index of -1 and so 102.
     */
    private static final String[] KINDS = {"image", "video", "audio", "a_pdf", "a_text", "word", "ppt", "xls"};
    private MultiAutoCompleteTextView to;
    private EditText messageInput;
    private TextView attachmentText;
    private int attachmentCode;
    /**
     * When the path is null, there is no attachment; send checks the path alone, not the code.
     */
    private String attachmentPath;

    public static NewMessageFragment newInstance(String tag, String a, String b, int status) {
        NewMessageFragment fragment = new NewMessageFragment();
        Bundle args = new Bundle();
        args.putString("a", a);
        args.putString("b", b);
        args.putInt("status", status);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_message, container, false);
        to = view.findViewById(R.id.to);
        messageInput = view.findViewById(R.id.message);
        attachmentText = view.findViewById(R.id.attachment);
        // Suggestions use the "Name <number>" form that send parses back into a number.
        ArrayList<String> suggestions = new ArrayList<>();
        for (ContactItem item : AppPaths.contactItems) {
            suggestions.add(item.getName() + " <" + item.getNumber() + ">");
        }
        to.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_dropdown_item_1line, suggestions));
        // CommaTokenizer adds a comma after each picked suggestion, so several recipients can be
        // entered in one field.
        to.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        String a = requireArguments().getString("a");
        String b = requireArguments().getString("b");
        int status = requireArguments().getInt("status");
        if (status == 1) {
            // Without a name, only the number is filled in; the trailing ", " leaves the field
            // ready for another recipient.
            to.setText(TextUtils.isEmpty(a) ? b + ", " : a + " <" + b + ">, ");
        } else if (status == 2) {
            messageInput.setText(a);
        } else if (status == 3 && a != null) {
            // A prefilled file becomes the attachment, with its code taken from the kind's
            // position in KINDS.
            addAttachment(103 + Arrays.asList(KINDS).indexOf(b), a);
        }
        // Only Home_Activity receives the pickers' results.
        view.findViewById(R.id.attach_bar).setVisibility(getActivity() instanceof Home_Activity ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.gallery).setOnClickListener(v -> pick(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 103));
        view.findViewById(R.id.video).setOnClickListener(v -> pick(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), 104));
        view.findViewById(R.id.audio).setOnClickListener(v -> pick(new Intent(getActivity(), Audio_Pick_Activity.class), 105));
        view.findViewById(R.id.file).setOnClickListener(v -> pick(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), 106));
        // The contact picker is started on the fragment itself, so its result arrives in this
        // fragment's onActivityResult with code 111.
        view.findViewById(R.id.contact).setOnClickListener(v -> startActivityForResult(new Intent(getActivity(), Contact_Pick_Activity.class), 111));
        // Tapping the attachment label clears the attachment.
        attachmentText.setOnClickListener(v -> addAttachment(0, null));
        view.findViewById(R.id.cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.send).setOnClickListener(v -> send(to.getText().toString()));
        return view;
    }

    /**
     * The picker is started on the activity, so the result goes to the activity. If no app can
     * handle the intent, the exception is only logged and the composer stays as it was.
     */
    private void pick(Intent intent, int code) {
        try {
            requireActivity().startActivityForResult(intent, code);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The picked contact is added as a suggestion is; a cancel adds nothing.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            // The picker is expected to return a Contact under "Data"; the contact is then added
            // in the same form as a suggestion.
            Contact contact = (Contact) data.getSerializableExtra("Data");
            to.append(contact.getName() + " <" + contact.getNumber() + ">, ");
        }
    }

    // code 103 image, 104 video, 105 audio, 106 pdf, 107 text, 108 word, 109 ppt, 110 xls; a null path removes it.
    public void addAttachment(int code, String path) {
        attachmentCode = code;
        attachmentPath = path;
        // The label shows the file's name with a leading mark and hides itself when the path is
        // null.
        attachmentText.setText(path == null ? "" : "\u2716 " + new File(path).getName());
        attachmentText.setVisibility(path == null ? View.GONE : View.VISIBLE);
    }

    // Recipients are "Name <number>" suggestions or typed numbers, comma-separated; numbers lose separators as in Home.
    private void send(String recipients) {
        // The LinkedHashSet drops repeated numbers and keeps the order they were typed in.
        LinkedHashSet<String> numbers = new LinkedHashSet<>();
        for (String token : recipients.split(",")) {
            token = token.trim();
            // For example, "Ann <12345>" becomes "12345". A token without angle brackets is used
            // as typed, and any token is then normalized.
            int open = token.lastIndexOf('<');
            if (open >= 0 && token.endsWith(">")) {
                token = token.substring(open + 1, token.length() - 1).trim();
            }
            if (!token.isEmpty()) {
                numbers.add(Home_Activity.normalizeNumber(token));
            }
        }
        String text = messageInput.getText().toString().trim();
        // Nothing is sent and nothing is shown when there are no recipients, or when there is
        // neither text nor an attachment.
        if (numbers.isEmpty() || (text.isEmpty() && attachmentPath == null)) {
            return;
        }
        FragmentActivity activity = requireActivity();
        String preview = text;
        Settings settings = new Settings();
        settings.setDeliveryReports(true);
        Message message = new Message(text, numbers.toArray(new String[0]));
        if (attachmentPath != null) {
            attach(message);
            // The conversation list shows this fixed preview instead of the text whenever an
            // attachment is included.
            preview = "Multi Media";
        }
        // The thread id comes from the phone's store for this set of numbers, so the same
        // recipients map to the same stored conversation row.
        long threadId = Utils.getOrCreateThreadId(activity, numbers);
        new Transaction(activity, settings).sendNewMessage(message, threadId);

        long now = System.currentTimeMillis();
        MessageDatabase database = new MessageDatabase(activity);
        // An existing row is updated in place, while a missing row is built from contact lookups,
        // saved, and added to Home's list.
        ConversationInfo conversation = database.getConversation(threadId);
        if (conversation == null) {
            conversation = newConversation(activity, new ArrayList<>(numbers), threadId);
            conversation.setMessage(preview);
            conversation.setTimestamp(now);
            conversation.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date(now)));
            database.saveConversation(conversation);
            if (Home_Activity.instance != null) {
                Home_Activity.instance.addNewConversation(conversation);
            }
        } else {
            // The unread count is set to 0 for one's own message, and the row's current type is
            // kept.
            database.updateConversation(threadId, preview, now, conversation.getType(), 0);
            if (Home_Activity.instance != null) {
                ImageItem item = new ImageItem();
                item.setTransportType("sms");
                item.setBody(preview);
                item.setDate(String.valueOf(now));
                // Home is told about the sent message through an item that carries only the
                // preview and the send time.
                Home_Activity.instance.handleIncomingMessage(item, conversation, 3);
            }
        }
        // The conversation is passed whole under "data" so the thread can open at once.
        activity.startActivity(new Intent(activity, Message_Activity.class).putExtra("data", conversation));
        activity.overridePendingTransition(R.anim.right_enter, R.anim.left_exit);
        dismiss();
    }

    private void attach(Message message) {
        try {
            if (attachmentCode == 103) {
                // An image is decoded into a bitmap; every other kind is read as raw bytes.
                message.setImage(BitmapFactory.decodeFile(attachmentPath));
                return;
            }
            File file = new File(attachmentPath);
            // The whole file is read into memory, with its length cast to an int for the buffer
            // size.
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
            }
            // The MIME type is guessed from the file extension, with application/octet-stream used
            // when the extension is unknown.
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            message.addMedia(bytes, mime == null ? "application/octet-stream" : mime, file.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A row as Home builds it: names "A , B & C", comma-joined numbers and photos.
    private static ConversationInfo newConversation(Context context, ArrayList<String> numbers, long threadId) {
        String name = "";
        String photo = null;
        int known = 0;
        for (int i = 0; i < numbers.size(); i++) {
            ContactUtil.ContactInfo contact = ContactUtil.getContactInfo(numbers.get(i), context, numbers.size() > 1);
            name += (i == 0 ? "" : i == numbers.size() - 1 ? " & " : " , ") + contact.name;
            photo = i == 0 ? contact.photoUri : photo + "," + contact.photoUri;
            known = contact.known;
        }
        ConversationInfo conversation = new ConversationInfo();
        conversation.setName(name);
        conversation.setAddress(TextUtils.join(",", numbers));
        conversation.setPhoto(photo);
        conversation.setThreadId(threadId);
        conversation.setKnown(known);
        conversation.setDraft(null);
        conversation.setType(0);
        conversation.setUnreadCount(0);
        conversation.setFlag(0);
        conversation.setCategory(0);
        return conversation;
    }
}
