/*
 * Serializable record for a single image: its id, image and thumbnail paths, and whether it is
 * selected.
 */
package com.galrovan.androidapp.ui.album;

import java.io.Serializable;

public class ImageItem implements Serializable{
	private static final long serialVersionUID = 3415467339717107022L;
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
