/*
 * Robolectric tests of content shared into the app: ACTION_SEND text and streams, and
 * ACTION_SENDTO compose links, all delivered to Home. Each test starts Home through ComposerTest's
 * home helper. It then checks the composer sheet, the files copied under AppPaths, or the
 * Message_Activity intent Home starts next. outside writes a file in a new temporary directory,
 * away from the app's private storage.
 */
package com.talmetia.sms.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Home_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.constant.AppPaths;
import com.talmetia.sms.me.database.MessageDatabase;
import com.talmetia.sms.me.model.ConversationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import host.Phone;

import static com.talmetia.sms.me.ComposerTest.app;
import static com.talmetia.sms.me.ComposerTest.home;
import static com.talmetia.sms.me.ComposerTest.sheet;
import static com.talmetia.sms.me.ComposerTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareInTest {
    @Before
    public void setUp() throws Exception {
        // The file provider is reset before ComposerTest's setup runs.
        AttachmentTest.freshFileProvider();
        new ComposerTest().setUp();
    }

    static Intent send(String type) {
        return new Intent(Intent.ACTION_SEND).setType(type);
    }

    static File outside(String name, byte[] bytes) throws Exception {
        File f = new File(Files.createTempDirectory("shared").toFile(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(bytes);
        }
        return f;
    }

    @Test
    public void sharedTextOpensComposerWithIt() throws Exception {
        home(send("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
        assertEquals("look at this", ((EditText) sheet().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void sharedImageIsCopiedAndAttached() throws Exception {
        // The copy must match these bytes exactly.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        home(send("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outside("cat.png", png))));
        // The copy always takes the name image_temp.png in the image directory, and the sheet
        // shows that name after a symbol.
        File copy = new File(AppPaths.imageDirectory, "image_temp.png");
        assertArrayEquals(png, Files.readAllBytes(copy.toPath()));
        assertEquals("\u2716 image_temp.png", ((TextView) sheet().findViewById(R.id.attachment)).getText().toString());
    }

    @Test
    public void ownPrivateFilesAreRefused() throws Exception {
        File own = new File(app().getFilesDir(), "secret.pdf");
        Files.write(own.toPath(), new byte[]{1, 2});
        // A file in the app's own files directory, shared as a file URI, is neither attached nor
        // copied.
        home(send("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)));
        View sheet = sheet();
        assertFalse(sheet.findViewById(R.id.attachment).isShown());
        assertFalse(new File(AppPaths.fileDir, "file_temp.pdf").exists());
        // The same file served through the app's own FileProvider authority is refused as well.
        Uri served = FileProvider.getUriForFile(app(), "com.messenger.os.ios.provider", own);
        home(send("application/pdf").putExtra(Intent.EXTRA_STREAM, served));
        assertFalse(new File(AppPaths.fileDir, "file_temp.pdf").exists());
    }

    static Intent composeTo(String uri, String body) throws Exception {
        // ACTION_SENDTO with sms_body must make Home start Message_Activity; composeTo returns
        // that intent.
        Home_Activity home = home(new Intent(Intent.ACTION_SENDTO, Uri.parse(uri)).putExtra("sms_body", body));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Message_Activity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void composeToOpensNewConversationWithBodyInInput() throws Exception {
        Intent next = composeTo("smsto:+1%20555-010-0009,5556789", "on my way");
        ConversationInfo c = (ConversationInfo) next.getSerializableExtra("data");
        // Spaces, escaped or not, and dashes are stripped from the number, and the comma still
        // separates the two recipients.
        assertEquals("+15550100009,5556789", c.getAddress());
        Activity thread = Phone.launch(next);
        // The body lands in the thread's input, unsent.
        assertEquals("on my way", ((TextView) thread.findViewById(R.id.msg_view)).getText().toString());
    }

    @Test
    public void composeToOpensStoredConversation() throws Exception {
        Phone.sms("5551234", 1000, 1, "earlier");
        home(null);
        MessageDatabase db = new MessageDatabase(app());
        // Home is started with no intent, and the test waits until it has stored the one
        // conversation.
        assertTrue(until(() -> db.getConversations(0).size() == 1));
        ConversationInfo c = (ConversationInfo) composeTo("sms:5551234", "again").getSerializableExtra("data");
        assertEquals("earlier", c.getMessage());
        // Composing to a number with a stored conversation reuses it: same snippet and same thread
        // id.
        assertEquals(db.getConversations(0).get(0).getThreadId(), c.getThreadId());
    }
}
