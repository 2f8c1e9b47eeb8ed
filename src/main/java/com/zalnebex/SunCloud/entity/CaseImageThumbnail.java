package com.zalnebex.SunCloud.entity;

import android.graphics.Bitmap;

/**
 * One image of a case: its path on the server and its decoded thumbnail.
 */
public class CaseImageThumbnail {
    /**
     * The names are the JSON keys of a thumbnail in the server's replies.
     */
    public enum properties {
        Path
    }

    private final String path;
    private final Bitmap bitmap;

    public CaseImageThumbnail(String path, Bitmap bitmap) {
        this.path = path;
        this.bitmap = bitmap;
    }

    public String getPath() {
        return path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
