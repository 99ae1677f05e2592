/*
 * Plain holder for one named group of images, with its item count and image list.
 */
package com.galrovan.androidapp.ui.album;

import java.util.List;

public class ImageBucket {
    public int count = 0;
    public String bucketName;
    public List<ImageItem> imageList;
}
