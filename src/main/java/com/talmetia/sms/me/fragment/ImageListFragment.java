/*
 * Shows a three-column grid of message images as a bottom sheet; tapping one moves the image
 * viewer's pager to that position and closes the sheet. The static grid helper builds the adapter
 * and is also reused by the recipient sheet, which gives it a different click action.
 */
package com.talmetia.sms.me.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.talmetia.sms.me.Activity.Image_Show_Activity;
import com.talmetia.sms.me.Custom.SquareImageView;
import com.talmetia.sms.me.adapter.MessageAdapter;
import com.talmetia.sms.me.model.ImageItem;

import java.util.ArrayList;

/**
 * Grid of the shown images; a tap moves Image_Show_Activity's pager to that image.
 */
public class ImageListFragment extends BottomSheetDialogFragment {

    /**
     * The list is stored in the arguments under "data", so it is restored when the fragment is
     * recreated.
     */
    public static ImageListFragment newInstance(String tag, ArrayList<ImageItem> images) {
        ImageListFragment fragment = new ImageListFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", images);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the "data" argument set by newInstance is present and holds ImageItem
        // entries.
        ArrayList<ImageItem> images = (ArrayList<ImageItem>) requireArguments().getSerializable("data");
        return grid(new RecyclerView(requireContext()), images, position -> {
            // The host must be Image_Show_Activity; the pager is moved only when it exists, and
            // the sheet closes either way.
            if (((Image_Show_Activity) requireActivity()).viewPager != null) {
                ((Image_Show_Activity) requireActivity()).viewPager.setCurrentItem(position);
            }
            dismiss();
        });
    }

    /**
     * The click callback receives the adapter position of the tapped image.
     */
    public interface OnImageClick {
        void onImageClick(int position);
    }

    // Three-column grid of the images' saved files, in square cells.
    static RecyclerView grid(RecyclerView view, ArrayList<ImageItem> images, OnImageClick click) {
        // The layout manager uses three spans, which matches the divide-by-three cell height set
        // below.
        view.setLayoutManager(new GridLayoutManager(view.getContext(), 3));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImageView image = new SquareImageView(parent.getContext(), null);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setPadding(2, 2, 2, 2);
                // As high as a column is wide.
                image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getMeasuredWidth() / 3));
                return new RecyclerView.ViewHolder(image) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The file comes from MessageAdapter.imageFile, and Glide loads it asynchronously
                // into the reused cell.
                Glide.with(holder.itemView).load(MessageAdapter.imageFile(holder.itemView.getContext(), images.get(position))).into((ImageView) holder.itemView);
                // getAdapterPosition is read at click time, so the position stays right if items
                // shift after binding.
                holder.itemView.setOnClickListener(v -> click.onImageClick(holder.getAdapterPosition()));
            }

            @Override
            public int getItemCount() {
                return images.size();
            }
        });
        return view;
    }
}
