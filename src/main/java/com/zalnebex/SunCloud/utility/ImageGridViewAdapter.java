/*
 * Shows case image thumbnails as grid cells, one ImageView per item. A cell the grid hands back
 * for reuse keeps its scale type and layout params, so only a new cell is set up, but every call
 * sets the bitmap.
 */
package com.zalnebex.SunCloud.utility;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zalnebex.SunCloud.entity.CaseImageThumbnail;

import java.util.List;

/**
 * One square, centre-cropped ImageView per thumbnail; the grid's column width is 318 too.
 */
public class ImageGridViewAdapter extends ArrayAdapter<CaseImageThumbnail> {
    /**
     * Passed straight to the layout params, so it is raw pixels, not dp.
     */
    private static final int IMAGE_HEIGHT = 318;

    public ImageGridViewAdapter(Context context, List<CaseImageThumbnail> thumbnails) {
        // Resource ID 0 because getView builds its own ImageView and never inflates a layout.
        super(context, 0, thumbnails);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, IMAGE_HEIGHT));
        }

        // Set on every call, because a reused cell still shows the bitmap of the item it held
        // before.
        imageView.setImageBitmap(getItem(position).getBitmap());
        return imageView;
    }
}
