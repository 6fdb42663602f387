/*
 * Decoding reads the whole stream into memory and first reads only the picture's size. It then
 * picks a power-of-two sample size no finer than needed and scales the result down to the exact
 * fit. Both loadBitmap variants share this path; the Uri one opens the stream through the content
 * resolver. The other helpers each draw or cut a new bitmap from a given one and recycle the
 * source when asked, or always in convertToMutable, so callers must not use a source after handing
 * it over that way.
 */
package com.pellevan.XnExpressBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Bitmap helpers: bounded decoding, scaling, cropping and mutable copies.
 */
public class ImageTools {

	/**
	 * Decodes the stream so the picture fits maxWidth x maxHeight, keeping its proportions; -1
	 * leaves that side unbounded. Null when the stream can't be read or decoded.
	 */
	public static Bitmap loadBitmap(InputStream is, int maxWidth, int maxHeight) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[16384];
			// Buffered in full because the data is decoded twice, first for the size and then for
			// the pixels.
			for (int n; (n = is.read(buffer)) > 0;) out.write(buffer, 0, n);
			byte[] data = out.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			// Data that can't be decoded leaves the size unset, so null is returned before any
			// pixels are decoded.
			if (options.outWidth <= 0 || options.outHeight <= 0) return null;
			int sourceWidth = options.outWidth, sourceHeight = options.outHeight;
			// The scale is never above 1, so a picture already within the bounds keeps its size.
			float scale = fitScale(sourceWidth, sourceHeight, maxWidth, maxHeight);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			while (options.outWidth * scale * options.inSampleSize * 2 <= options.outWidth) options.inSampleSize *= 2;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (bitmap == null || scale >= 1) return bitmap;
			// Exact target size, at least one pixel per side; in the example this is 480 x 288.
			int width = Math.max(1, Math.round(sourceWidth * scale));
			int height = Math.max(1, Math.round(sourceHeight * scale));
			// The decoder can round a sampled size down, so a result already within the target is
			// kept as it is.
			if (bitmap.getWidth() <= width && bitmap.getHeight() <= height) return bitmap;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
			// createScaledBitmap can return its input when the size already matches, so only a
			// distinct original is recycled.
			if (scaled != bitmap) bitmap.recycle();
			return scaled;
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		} finally {
			// Closes the stream on every path, the early null return included.
			Util.closeSilently(is);
		}
	}

	public static Bitmap loadBitmap(Context context, Uri uri, int maxWidth, int maxHeight) {
		try {
			return loadBitmap(context.getContentResolver().openInputStream(uri), maxWidth, maxHeight);
		} catch (Exception e) {
			return null;
		}
	}

	private static float fitScale(int width, int height, int maxWidth, int maxHeight) {
		float scale = 1;
		// A limit of 0 or less leaves that side unbounded. Example, 1000 x 600 within 480 x 800:
		// min(1, 0.48, 1.33) = 0.48.
		if (maxWidth > 0) scale = Math.min(scale, (float) maxWidth / width);
		if (maxHeight > 0) scale = Math.min(scale, (float) maxHeight / height);
		return scale;
	}

	/**
	 * A new mutable width x height bitmap: CENTER_CROP fills it and cuts the overflow, FIT_XY
	 * stretches the whole source over it.
	 */
	public static Bitmap scaleImage(Bitmap source, int width, int height, ImageView.ScaleType type) {
		if (source == null) return null;
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Rect src = new Rect(0, 0, source.getWidth(), source.getHeight());
		if (type == ImageView.ScaleType.CENTER_CROP) {
			// The larger ratio makes the source cover the whole target. The source region is the
			// target's size in source pixels, centred. Example, 80 x 60 into 40 x 40: scale 0.667
			// and a 60 x 60 region from (10, 0).
			float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
			int w = Math.round(width / scale), h = Math.round(height / scale);
			int x = (source.getWidth() - w) / 2, y = (source.getHeight() - h) / 2;
			src.set(x, y, x + w, y + h);
		}
		// Any type other than CENTER_CROP keeps the whole-source rect and so stretches. The filter
		// flag smooths the scaling.
		new Canvas(result).drawBitmap(source, src, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	public static Bitmap scaleImage(Context context, Bitmap source, int width, int height, ImageView.ScaleType type, boolean recycleSource) {
		Bitmap result = scaleImage(source, width, height, type);
		// The source is recycled only after the result has been drawn from it.
		if (recycleSource && source != null) source.recycle();
		return result;
	}

	/**
	 * Cuts the rect, given in 0..1 fractions of the bitmap, into a new bitmap; null on failure.
	 */
	public static Bitmap cropImage(Bitmap source, RectF rect, boolean recycleSource) {
		if (source == null || rect == null) return null;
		Bitmap result = null;
		try {
			int x = (int) (rect.left * source.getWidth());
			int y = (int) (rect.top * source.getHeight());
			// Offsets are truncated, and the size is clipped to what remains after them. Example,
			// (0, 0)-(0.5, 0.5) on 80 x 60 gives x 0, y 0 and 40 x 30.
			int width = Math.min((int) (rect.width() * source.getWidth()), source.getWidth() - x);
			int height = Math.min((int) (rect.height() * source.getHeight()), source.getHeight() - y);
			result = Bitmap.createBitmap(source, x, y, width, height);
			// createBitmap can hand back the source itself for the full area. The copy keeps the
			// recycle below from destroying the result.
			if (result == source) result = source.copy(Bitmap.Config.ARGB_8888, true);
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		// When asked, the source is recycled even after a failure; the result is then null.
		if (recycleSource) source.recycle();
		return result;
	}

	/**
	 * A mutable copy of the bitmap; the original is recycled.
	 */
	public static Bitmap convertToMutable(Bitmap bitmap) {
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.recycle();
		return result;
	}
}
