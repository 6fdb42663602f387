package com.pellevan.XnExpressBase;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * File image process
 * 
 *
 */
public class FileImageProcess implements ImageProcess {
	
	/** Assets manager */
	protected AssetManager mAssets;
	/** Main context */
	protected Context mContext = null;
	/** Ressource list */
	protected String[] mList = null;
	/** Ressource name list */
	protected String[] mLabel = null;
	/** Base folder where ressources are stored */
	protected String mBaseFolder = null;
	
	/**
	 * Create image process
	 * @param assets Assets manager
	 */
	FileImageProcess(AssetManager assets) {
		mAssets = assets;
	}
	
	/**
	 * Create image process
	 * @param assets Assets manager
	 * @param context Main context
	 */
	FileImageProcess(AssetManager assets,Context context) {
		mAssets = assets;
		mContext = context;
	}	
	
	/**
	 * Load bitmap
	 * @param index Bitmap index
	 */
	public Bitmap loadBitmap(int index) {
		Bitmap buffer = null;
		try {
			// An empty base folder means the list entries are asset paths on their own. A failed
			// open or decode returns null.
			InputStream is = mAssets.open(mBaseFolder.equals("") ? mList[index] : mBaseFolder+"/"+mList[index]);
			buffer = ImageTools.loadBitmap(is,-1,-1);
		} catch(Exception e) {
		}
		return buffer;
	}
	
	@Override
	public int count() {
		return mList.length;
	}

	@Override
	public String getLabel(int index) {
		if (mLabel!=null) {
			// Labels, when set, must have the same indexing as mList.
			return mLabel[index];
		} else {
			return new String();
		}
	}

	@Override
	public Bitmap processThumbnail(int index, Bitmap bitmap) {
		// Index 0 keeps the given thumbnail; other indexes load "th_" + file from the base folder,
		// cropped to a square the size of the larger side.
		if (index!=0) {
			Bitmap result = null;
			try {
				InputStream is = mAssets.open(mBaseFolder+"/th_"+mList[index]);
				int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
				
				Bitmap buffer0 = ImageTools.loadBitmap(is,size,size);
				result = ImageTools.scaleImage(mContext,buffer0,size,size,ImageView.ScaleType.CENTER_CROP,false);
		        buffer0.recycle();
			} catch(Exception e) {
			}
			// On any failure result is still null, so the caller then gets null and not the input
			// bitmap.
			bitmap = result;
		}
		return bitmap;
	}

	@Override
	public Bitmap processImage(int index,Bitmap bitmap) {
		return bitmap;
	}

}
