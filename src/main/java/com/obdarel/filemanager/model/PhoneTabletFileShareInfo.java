/*
 * Pairs a list of file paths with a list of thumbnail bitmaps.
 */
package com.obdarel.filemanager.model;

import android.graphics.Bitmap;

import java.util.List;

public class PhoneTabletFileShareInfo {
    public List<String> path;
    public List<Bitmap> thumbList;
}
