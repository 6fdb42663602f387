package com.pellevan.XnExpressBase;

import android.graphics.Bitmap;

/**
 * Image process interface
 *
 */
public interface ImageProcess {
	/**
	 * Process thumbnail
	 * @param index
	 * @param bitmap
	 */
	public Bitmap processThumbnail(int index,Bitmap bitmap);
	/**
	 * Process image (apply effect, add stamp, load overlay frame, etc.)
	 * @param index
	 * @param bitmap
	 */
	public Bitmap processImage(int index,Bitmap bitmap);
	
	/**
	 * Get item name
	 * @param index
	 */
	public String getLabel(int index);
	
	/**
	 * Get the number of item
	 */
	public int count();
}
