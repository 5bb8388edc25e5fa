/*
 * Pages through message images, creating one full-size ImageView per page and loading it from the
 * PNG file that MessageAdapter.imageFile returns. The page view itself serves as the page's key
 * object, so isViewFromObject compares by identity and destroyItem removes that view directly.
 */
package com.talmetia.sms.me.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.talmetia.sms.me.Activity.Image_Show_Activity;
import com.talmetia.sms.me.model.ImageItem;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {
    private final Image_Show_Activity activity;
    private final ArrayList<ImageItem> items;

    public ImagePagerAdapter(Image_Show_Activity activity, ArrayList<ImageItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(activity);
        // The first time a page is shown, imageFile may read the MMS part and write the file on
        // the calling thread.
        Glide.with(activity).load(MessageAdapter.imageFile(activity, items.get(position))).into(image);
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
