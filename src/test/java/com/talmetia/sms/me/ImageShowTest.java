/*
 * Robolectric tests of the picture viewer that a conversation's info sheet opens. The first test
 * seeds a thread with two MMS pictures and opens the info sheet. It taps the second picture and
 * launches the viewer from the intent that tap recorded. It then works the viewer's pager, share
 * button, list sheet and done button, checking the "n of 2" label after each step, and ends by
 * checking that no static field of the viewer class still holds a View. square() is the shared
 * size check for picture grids, and tearDown closes what each test opened.
 */
package com.talmetia.sms.me;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Activity.Image_Show_Activity;
import com.talmetia.sms.me.Activity.Message_Activity;
import com.talmetia.sms.me.Custom.SquareImageView;
import com.talmetia.sms.me.constant.AppPaths;
import com.talmetia.sms.me.fragment.ImageListFragment;
import com.talmetia.sms.me.fragment.SingleRecipientSheet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import static com.talmetia.sms.me.ConversationScreenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fixed 360dp width gives the grids a known width, which square() splits into three columns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ImageShowTest {
    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void pictureFromInfoSheetOpensPagerThatCountsSharesAndLists() throws Exception {
        phone();
        long now = System.currentTimeMillis();
        seed(line(BOB, now - 180000, "inbox", "pictures"));
        // The pictures are two and one minutes old, after the text line three minutes back, so
        // first is the older picture and second the newer one.
        long first = mms(thread(BOB), now - 120000, png(), null);
        long second = mms(thread(BOB), now - 60000, png(), null);
        Message_Activity m = open(BOB);
        m.findViewById(R.id.info).performClick();
        until(() -> shownSheet(m, SingleRecipientSheet.class) != null);
        View sheet = shownSheet(m, SingleRecipientSheet.class).getView();
        assertTrue(texts(sheet).contains(BOB));
        RecyclerView grid = sheet.findViewById(R.id.images);
        until(() -> grid.getChildCount() == 2);
        square(grid);
        // Cell 1 is the second picture, so the viewer must open on page index 1 and show 2 of 2.
        grid.getChildAt(1).performClick();
        // Robolectric only records the started activity, so the test launches it itself and keeps
        // the intent for the path check further down.
        Intent next = shadowOf(m).getNextStartedActivity();
        Image_Show_Activity show = launch(next);
        TextView count = show.findViewById(R.id.count);
        assertEquals("2 of 2", count.getText().toString());
        ViewPager pager = show.findViewById(R.id.image_viewpager);
        pager.beginFakeDrag();
        // Dragging right by most of the page width pulls in the page to the left, so the pager
        // should settle on item 0.
        pager.fakeDragBy(pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        assertTrue(until(() -> pager.getCurrentItem() == 0));
        assertEquals("1 of 2", count.getText().toString());
        show.findViewById(R.id.share).performClick();
        Intent share = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.messenger.os.ios.provider", stream.getAuthority());
        // The shared stream names the older picture by its message id under the app's file
        // provider authority, and the same file must exist in AppPaths.imageDirectory.
        assertTrue(stream.getPath().endsWith("/p_" + first + ".png"));
        assertTrue(new File(AppPaths.imageDirectory, "p_" + first + ".png").exists());
        show.findViewById(R.id.list).performClick();
        until(() -> shownSheet(show, ImageListFragment.class) != null);
        ImageListFragment list = shownSheet(show, ImageListFragment.class);
        RecyclerView images = (RecyclerView) list.getView();
        until(() -> images.getChildCount() == 2);
        square(images);
        // Picking the second cell in the list sheet must close the sheet and move the pager back
        // to page 1.
        images.getChildAt(1).performClick();
        assertTrue(until(() -> !list.isAdded()));
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 of 2", count.getText().toString());
        // The launch intent's path extra is the tapped picture's message id as text, not a file
        // path.
        assertEquals(String.valueOf(second), next.getStringExtra("path"));
        show.findViewById(R.id.done).performClick();
        assertTrue(show.isFinishing());
        closeAll();
        // nothing static keeps the closed viewer's pager, and through it the screen and its images
        for (Field f : Image_Show_Activity.class.getDeclaredFields()) {
            f.setAccessible(true);
            // Because && stops early, f.get(null) is only reached for static fields; on an
            // instance field it would throw NullPointerException.
            assertFalse(Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof View);
        }
    }

    @Test
    public void squareViewUnderAnUnspecifiedHeightTakesItsWidth() {
        SquareImageView view = new SquareImageView(RuntimeEnvironment.getApplication(), null);
        // Width is exactly 300 px and height is unspecified with a size of 0, so the width is the
        // only usable size.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredHeight());
    }

    /** A picture cell fills its column of three and is as high as it is wide. */
    static void square(RecyclerView grid) {
        View cell = grid.getChildAt(1);
        // The delta of 1 allows for rounding: a 1000 px grid gives 333, and a cell of 333 or 334
        // px passes.
        assertEquals(grid.getWidth() / 3, cell.getWidth(), 1);
        assertEquals(cell.getWidth(), cell.getHeight());
    }
}
