/*
 * Shows a full-screen pager over a list of images passed in the launching intent, opened at the
 * item whose id matches the "path" extra. onCreate reads the list and the start index, binds views
 * and listeners, and builds the pager only if READ_SMS is granted. The page listener keeps
 * position and the "n of total" counter in step, and the share action reads position to pick the
 * file to send. The list button opens a dialog fragment over the same list, and onResume colors
 * the system bars by the app's dark setting.
 */
package com.talmetia.sms.me.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.AppMain;
import com.talmetia.sms.me.adapter.ImagePagerAdapter;
import com.talmetia.sms.me.constant.AppPaths;
import com.talmetia.sms.me.fragment.ImageListFragment;
import com.talmetia.sms.me.model.ImageItem;

import java.io.File;
import java.util.ArrayList;

public class Image_Show_Activity extends BaseActivity implements View.OnClickListener {

    public ViewPager viewPager;
    ArrayList<ImageItem> images;
    /**
     * Index of the page shown; set from the path match in onCreate and by onPageSelected, and read
     * by share.
     */
    int position = 0;
    private TextView doneButton;
    private TextView countView;
    private ImageView shareButton;
    private ImageView listButton;
    private String imagePath;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done:
                onBackPressed();
                break;

            case R.id.list:
                ImageListFragment fragment = ImageListFragment.newInstance("Image_List_Fragment", images);
                if (!fragment.isAdded()) {
                    fragment.show(getSupportFragmentManager(), fragment.getTag());
                }
                break;

            case R.id.share:
                // The shared file is found by naming rule, not stored: imageDirectory + "/p_" +
                // item path + ".png". For example, path "42" gives ".../p_42.png". If the file is
                // missing, the tap does nothing.
                File file = new File(AppPaths.imageDirectory + "/p_" + images.get(position).getId() + ".png");

                if (file.exists()) {
                    // FileProvider gives a content URI under this authority, which must match a
                    // provider declared in the manifest; it throws if the file lies outside that
                    // provider's configured paths.
                    Uri contentUri = FileProvider.getUriForFile(this, "com.messenger.os.ios.provider", file);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    // Lets the receiving app read the content URI without any storage permission
                    // of its own.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("image/*");
                    startActivity(shareIntent);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_show);
        // The list arrives serialized under "data", and the loop below needs it and the "path"
        // extra to be present, since a null throws there.
        images = (ArrayList<ImageItem>) getIntent().getSerializableExtra("data");
        imagePath = getIntent().getStringExtra("path");
        // Linear search for the item whose id equals the path: a path matching the third item
        // gives position 2. With no match the pager opens at 0.
        for (int i = 0; i < images.size(); i++) {
            if (imagePath.equals(images.get(i).getId())) {
                position = i;
                break;
            }
        }
        findViews();
        setListeners();
        // Without READ_SMS the pager gets no adapter and the counter is left as laid out, while
        // the buttons still act on the list.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            setupPager();
        }
    }

    private void setListeners() {
        doneButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        listButton.setOnClickListener(this);
    }

    private void findViews() {
        viewPager = (ViewPager) findViewById(R.id.image_viewpager);
        doneButton = (TextView) findViewById(R.id.done);
        countView = (TextView) findViewById(R.id.count);
        shareButton = (ImageView) findViewById(R.id.share);
        listButton = (ImageView) findViewById(R.id.list);

    }

    private void setupPager() {
        viewPager.setAdapter(new ImagePagerAdapter(Image_Show_Activity.this, images));
        // Keeps every page alive off-screen, so each image is built once but all of them stay in
        // memory.
        viewPager.setOffscreenPageLimit(images.size());
        viewPager.setCurrentItem(position);
        // Shown 1-based: position 2 of 5 images reads "3 of 5".
        countView.setText((position + 1) + " of " + images.size());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Writes the outer field, which the parameter shadows, so share sends the page now
                // shown.
                Image_Show_Activity.this.position = position;
                countView.setText((position + 1) + " of " + images.size());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // In light mode the status bar is tinted and given dark icons; in dark mode only the
        // navigation bar is tinted.
        if (!AppMain.getDark()) {
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.image_show_top));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setSystemUiVisibility replaces all current flags with this one.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(Image_Show_Activity.this, R.color.image_show_top));
            }
        }
    }
}
