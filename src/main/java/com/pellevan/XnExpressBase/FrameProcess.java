package com.pellevan.XnExpressBase;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Frame process (extend File ImageProcess)
 * 
 *
 */
public class FrameProcess extends FileImageProcess {
	
	/** Frame descriptor */
	public class FrameItem {
		public String mFilename;
		public int mTop;
		public int mLeft;
		public int mRight;
		public int mBottom;
		
		public FrameItem(String filename) {
			mFilename = filename;
			mLeft = 0;
			mTop = 0;
			mRight = 0;
			mBottom = 0;
		}
		public FrameItem(String filename,int left,int top,int right,int bottom) {
			mFilename = filename;
			mLeft = left;
			mTop = top;
			mRight = right;
			mBottom = bottom;
		}
	};

	/** Frame items */
	private FrameItem[] mItemList;

	/**
	 * Create our object
	 * @param assets Assets manager
	 */
    FrameProcess(AssetManager assets) {
    	super(assets);
    	init();
    }

	/**
	 * Create our object
	 * @param assets Assets manager
	 * @param context Activity context
	 */
    FrameProcess(AssetManager assets,Context context) {
    	super(assets,context);
    	init();
    }

    /**
     * Initialize frame list
     */
    private void init() {
    	mBaseFolder = "";
    	// Order sets the indexes: item i is index i+1, since index 0 means no frame.
    	mItemList = new FrameItem[] {
        	new FrameItem("border2.png"),
        	new FrameItem("black.png"),
        	new FrameItem("white.png"),
        	new FrameItem("border1.png"),
        	new FrameItem("border3.png"),
        	new FrameItem("frame1.png"),
        	new FrameItem("frame2.png")
        };        
    	// Slot 0 holds an empty name so mList indexes line up with frame indexes.
    	mList = new String[mItemList.length+1];
    	mList[0] = new String("");
    	for (int i=0;i<mItemList.length;i++) {
    		mList[i+1] = mItemList[i].mFilename;
    	}
    }
    
	/**
	 * Check if the selected frame is available only in the pro version.
	 * @param index The frame index to check
	 */
    public static boolean onlyInPro(int index) {
		// Index 1 is black.png; only this frame is pro-only.
		return !Config.isPro && index==1;
	}
	
    /**
     * Check if the selected frame has alpha 
     * @param index The frame index to check
     */
	public boolean hasAlpha(int index) {
		// Only the last two entries, frame1.png and frame2.png, count as without alpha; every
		// earlier index, including 0, returns true.
		return index<mList.length-2;
	}
	
	/**
	 * Get rect for photo zone
	 * @param index The frame index of interested
	 */
	public Rect getRect(int index) {
		if (index==0) {
			// No frame gives an empty rect; for the rest, all frames here use the zero-inset
			// constructor, so the rect is also empty.
			return new Rect();
		} else {
			index--;
			return new Rect(mItemList[index].mLeft,mItemList[index].mTop,mItemList[index].mRight,mItemList[index].mBottom);
		}
	}
	
	/**
	 * Get frame name
	 * @param index Frame index
	 */
	@Override
	public String getLabel(int index) {
		if (index==0) {
			return "None";
		} else {
			return "Frame "+index;
		}
	}
	
	/**
	 * Create frame thumbnail, adding the pro badge for pro-only frames
	 * @param index Frame index
	 * @param bitmap The thumbail bitmap
	 * @return The new thumbnail bitmap
	 */
	@Override
	public Bitmap processThumbnail(int index,Bitmap bitmap) {
		if (index!=0) {
			Bitmap buffer0 = null;
			try {
				// The base folder is ignored here; thumbnails are read from the asset root with a
				// "th_" prefix.
				InputStream is = mAssets.open("th_"+mList[index]);
				
				int size = Math.max(bitmap.getWidth(),bitmap.getHeight());
				// The source is loaded at 128x128 and then stretched with FIT_XY to the
				// thumbnail's exact size.
				Bitmap buffer = ImageTools.loadBitmap(is,128,128);
				
			    RectF dsect = new RectF(0,0,(float)bitmap.getWidth()/buffer.getWidth(),(float)bitmap.getHeight()/buffer.getHeight());
			    
				buffer0 = ImageTools.scaleImage(buffer,bitmap.getWidth(),bitmap.getHeight(),ImageView.ScaleType.FIT_XY);
		        buffer.recycle();
		        if (buffer0 != null && !Config.isPro && onlyInPro(index)) {
		    	    Bitmap buffer3 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pro);
		    	    Canvas canvas = new Canvas(buffer0);
		    	    Paint paint = new Paint();
		    	    paint.setAntiAlias(true);
		    	    paint.setFilterBitmap(true);
		    		int osize = Math.min(buffer0.getWidth(), buffer0.getHeight());
		    	    // Same badge placement as EffectProcess: on a square thumbnail the badge
		    	    // covers all of it.
		    	    Rect rect3 = new Rect(buffer0.getWidth()-osize, buffer0.getHeight()-osize, osize, osize);
		    	    canvas.drawBitmap(buffer3, null, rect3, paint);
		        }
			} catch(Exception e) {
				e.getMessage();
			}
			// If loading fails, null replaces the thumbnail.
			bitmap=buffer0;
		}
		return bitmap;
	}

	/**
	 * Load frame bitmap (none for pro-only frames)
	 */
	@Override
	public Bitmap loadBitmap(int index) {
		// Locked frames load no bitmap, so callers must handle null.
		if (onlyInPro(index)) {
			return null;
		} else {
			return super.loadBitmap(index);
		}
	}
}
