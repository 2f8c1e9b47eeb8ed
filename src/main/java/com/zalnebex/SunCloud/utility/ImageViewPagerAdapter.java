/*
 * Gives the image pager one detail fragment per thumbnail, built from the thumbnail at that
 * position. The base class creates fragments only as the pager asks for them.
 */
package com.zalnebex.SunCloud.utility;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalnebex.SunCloud.ImageDetailFragment;
import com.zalnebex.SunCloud.entity.CaseImageThumbnail;

import java.util.List;

/**
 * One full-screen ImageDetailFragment per thumbnail.
 */
public class ImageViewPagerAdapter extends FragmentStatePagerAdapter {
    private final List<CaseImageThumbnail> thumbnails;

    public ImageViewPagerAdapter(FragmentManager fm, List<CaseImageThumbnail> thumbnails) {
        super(fm);
        // The list is kept by reference; getCount reads its size on each call.
        this.thumbnails = thumbnails;
    }

    @Override
    public Fragment getItem(int position) {
        return ImageDetailFragment.newInstance(thumbnails.get(position));
    }

    @Override
    public int getCount() {
        return thumbnails.size();
    }
}
