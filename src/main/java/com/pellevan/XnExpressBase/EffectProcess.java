package com.pellevan.XnExpressBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Effect method
 * 
 *
 */
public class EffectProcess implements ImageProcess {
	/** General context */
	private Context mContext;
	
	/**
	 * Create our object
	 * @param context General context
	 */
	public EffectProcess(Context context) {
		mContext = context;
	}
	
	/**
	 * Computes the number of effects
	 */
	@Override
	public int count() {
		// Index 0 is "None" and 1 to 13 map to effects 0 to 12 in invokeEffect.
		return 14;
	}

	/**
	 * Get the effect name
	 */
	@Override
	public String getLabel(int index) {
		if (index==0) {
			return "None";
		} else {
			return "" + index;
		}
	}

	/**
	 * Check if this effect is available only for the pro version
	 * @param index Effect identifier
	 */
	public static boolean onlyInPro(int index) {
		// Pro-only indexes count as locked only while isPro is false.
		return !Config.isPro && (index==4 || index==5 || index==6 || index==8 || index==10);
	}
	
	/**
	 * Apply the effect to a copy of the thumbnail and round its corners
	 */
	@Override
	public Bitmap processThumbnail(int index,Bitmap bitmap) {
		try {
			// A copy is made so the effect never alters the caller's bitmap; if the copy fails,
			// the unprocessed input is returned as is.
			bitmap = Bitmap.createBitmap(bitmap);
		} catch (OutOfMemoryError e) {
			return bitmap;
		} catch (Exception e) {
			return bitmap;
		}
		if (index>0) {
			// Applies the effect at strength 100 with every other parameter at zero.
			ViewActivity.invokeEffect(bitmap,index-1,100,0,0,0,0,0,0,0,0,0,0,0);
		}
		Bitmap new_bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
	    Canvas canvas = new Canvas(new_bitmap);
	    Paint paint = new Paint();
	    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    RectF rectF = new RectF(rect);

	    // Corner radius is 1/16 of the width, at least 4 px: a 128 px thumbnail gets an 8 px
	    // radius. The division is an integer division.
	    float roundPx = bitmap.getWidth() / 16;
	    if (roundPx<4) {
	    	roundPx = 4;
	    }
	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(0xFF424242);

	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    // SRC_IN keeps the source only where the rounded rectangle was drawn, which clips the
	    // corners.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    // The copy is recycled here, so it must not be used after this point.
	    bitmap.recycle();
	    if (onlyInPro(index) && new_bitmap!=null) {
	        try {
	    		Bitmap buffer = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pro);
	    		
	    		Canvas proCanvas = new Canvas(new_bitmap);
	    		
	    		Paint proPaint = new Paint();
	    		proPaint.setAntiAlias(true);
	    		proPaint.setFilterBitmap(true);
	    		int osize = Math.min(new_bitmap.getWidth(), new_bitmap.getHeight());
	    		// The badge rect runs from the far corner offset to osize; on a square bitmap that
	    		// is the whole bitmap.
	    		Rect proRect = new Rect(new_bitmap.getWidth()-osize, new_bitmap.getHeight()-osize, osize, osize);
	    		proCanvas.drawBitmap(buffer, null, proRect, proPaint);
	        }catch(Exception e) {
	        	e.getMessage();
	        }
	    }
		
	    return new_bitmap;
	}

	/**
	 * Return a mutable copy of the bitmap
	 * @param index Effect identifier
	 * @param bitmap The bitmap
	 */
	@Override
	public Bitmap processImage(int index,Bitmap bitmap) {
		// Makes a mutable ARGB_8888 copy; no effect is applied at this step.
		return bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

}
