/*
 * Helpers for saving images, registering them with the Android MediaStore, and reading or copying
 * EXIF metadata. addImage writes a bitmap or raw bytes to folder/name and then inserts a
 * MediaStore row that points at that path. addFile only inserts the row for a file already on
 * disk, taking the orientation from getExifOrientation. copyExif carries selected tags from one
 * image file to another. Write and EXIF failures are logged or swallowed rather than thrown, so
 * callers see them only as a null result or an unchanged file.
 */
package com.pellevan.XnExpressBase;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Util {
	private static final String TAG = "Util";
	
	/**
	 * Closes c and ignores null and any Throwable, so it can run in a finally block without hiding
	 * an earlier exception.
	 */
	public static void closeSilently(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Writes source, compressed as JPEG or PNG, when it is non-null, and otherwise writes jpegData
	 * unchanged, then registers the file. degrees needs at least one slot: it is set to 0 and that
	 * value becomes the stored orientation. Returns null when the file cannot be opened or
	 * written, and in that case no MediaStore row is made.
	 */
	public static MyUri addImage(ContentResolver cr, String title,
		    long dateTaken, Location location, String folder, String name, 
		    Bitmap source, byte[] jpegData, int[] degrees, boolean jpeg, int quality) {
		   OutputStream outputStream = null;
		   String filePath = folder + "/" + name;
		   MyUri myUri = null;

		   try {
			   File dir = new File(folder);
			   if (!dir.exists()) {
				   // The mkdirs result is not checked; if the folder still does not exist, opening
				   // the stream throws FileNotFoundException and the method returns null.
				   dir.mkdirs();
			   }

			   File file = new File(folder, name);
			   outputStream = new FileOutputStream(file);
			   if (source != null) {
				   if (jpeg) {
					   source.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
				   } else {
					   source.compress(Bitmap.CompressFormat.PNG, quality, outputStream);
				   }
				   degrees[0] = 0;
			   } else {
				   outputStream.write(jpegData);
				   degrees[0] = 0;
			   }
		   } catch (FileNotFoundException ex) {
			   Log.w(TAG, ex);
			   myUri = null;
		       return myUri;
		   } catch (IOException ex) {
			   Log.w(TAG, ex);
			   myUri = null;
			   return myUri;
		   } finally {
			   // Runs on success and on both failure returns, so the stream is closed before any
			   // insert happens.
			   closeSilently(outputStream);
			   outputStream = null;
		   }

	       // 7 is only the initial capacity; up to eight values may be put.
	       final ContentValues values = new ContentValues(7);
		   if (title != null)
			   values.put(MediaStore.Images.Media.TITLE, title);
		       // Despite the indent, DISPLAY_NAME is set unconditionally; only TITLE depends on
		       // title being non-null.
		       values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		   // A dateTaken of 0 is treated as unknown and left out.
		   if (dateTaken != 0)
		       values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
	       if (jpeg)
	           values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	       else
	           values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		   values.put(MediaStore.Images.ImageColumns.ORIENTATION, degrees[0]);
	       values.put(MediaStore.Images.Media.DATA, filePath);
	       if (location != null) {
		       values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
		       values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
	       }

		   // Inserts the row into the external images table; MyUri keeps the returned Uri together
		   // with the same folder/name path written above.
		   myUri = new MyUri(cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values), folder + "/" + name);
		   
		   return myUri;
	   }
		   
	/**
	 * Maps the EXIF orientation tag to degrees: "1" gives 0, "3" gives 180, "6" gives 90 and "8"
	 * gives 270. Any other value, or a file that cannot be read, gives default_orientation, while
	 * a missing tag gives 0.
	 */
	public static int getExifOrientation(String filepath, int default_orientation) {
		try {
			ExifInterface exif = new ExifInterface(filepath);
			String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			if (orientString != null) {
				if (orientString.equals("1"))
					return 0;
				else if (orientString.equals("3"))
					return 180;
				else if (orientString.equals("6"))
					return 90;
				else if (orientString.equals("8"))
					return 270;
				return default_orientation;
			}
			return 0;
		} catch (IOException e) {
			return default_orientation;
		}
	}

	/**
	 * Registers an existing file without touching its bytes. The MIME type is always image/jpeg,
	 * and the orientation comes from the file's EXIF, falling back to 0 when the file cannot be
	 * read. There is no catch here, so exceptions from insert reach the caller.
	 */
	public static MyUri addFile(ContentResolver cr, String title,
			long dateTaken, Location location, String filePath) {
   		MyUri myUri = null;

		final ContentValues values = new ContentValues(7);
   		if (title != null)
   			values.put(MediaStore.Images.Media.TITLE, title);
   		values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(filePath).getName());
   		if (dateTaken != 0)
   			values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
   		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
   		values.put(MediaStore.Images.ImageColumns.ORIENTATION, getExifOrientation(filePath, 0));
   		values.put(MediaStore.Images.Media.DATA, filePath);
	    if (location != null) {
	   		values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
	   		values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
	    }

   		myUri = new MyUri(cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values), filePath);
   		return myUri;
	}
	
	/**
	 * Copies each listed tag from src to dst only when the source has it, so for absent tags any
	 * existing dst value is kept. Each block runs only on the SDK level it checks, and GPS tags
	 * are copied only when copy_gps is true. Any exception ends the copy silently, and nothing is
	 * written unless saveAttributes is reached.
	 */
	static public void copyExif(String src_filename, String dst_filename, int width, int height, boolean copy_gps) {
		try {
			ExifInterface src_exif =  new ExifInterface(src_filename);
			ExifInterface dst_exif =  new ExifInterface(dst_filename);
 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (src_exif.getAttribute(ExifInterface.TAG_F_NUMBER) != null)
					dst_exif.setAttribute(ExifInterface.TAG_F_NUMBER, src_exif.getAttribute(ExifInterface.TAG_F_NUMBER));
				if (src_exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null)
					dst_exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, src_exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
				if (src_exif.getAttribute(ExifInterface.TAG_ISO) != null)
					dst_exif.setAttribute(ExifInterface.TAG_ISO, src_exif.getAttribute(ExifInterface.TAG_ISO));
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				if (copy_gps) {
					if (src_exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null)
						dst_exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, src_exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
					if (src_exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null)
						dst_exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, src_exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				if (src_exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null)
					dst_exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, src_exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
				if (copy_gps) {
					if (src_exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null)
						dst_exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, src_exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
					if (src_exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null)
						dst_exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, src_exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
					if (src_exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null)
						dst_exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, src_exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
					if (src_exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null)
						dst_exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, src_exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
					if (src_exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null)
						dst_exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, src_exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
					if (src_exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null)
						dst_exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, src_exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
					if (src_exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null)
						dst_exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, src_exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
				}
				if (src_exif.getAttribute(ExifInterface.TAG_DATETIME) != null)
					dst_exif.setAttribute(ExifInterface.TAG_DATETIME, src_exif.getAttribute(ExifInterface.TAG_DATETIME));
				if (src_exif.getAttribute(ExifInterface.TAG_FLASH) != null)
					dst_exif.setAttribute(ExifInterface.TAG_FLASH, src_exif.getAttribute(ExifInterface.TAG_FLASH));
			}
			
			// Width and height always overwrite the destination values, e.g. 1024 and 768 become
			// "1024" for IMAGE_WIDTH and "768" for IMAGE_LENGTH, so pass the destination's actual
			// size.
			dst_exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
			dst_exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
			if (src_exif.getAttribute(ExifInterface.TAG_MAKE) != null)
				dst_exif.setAttribute(ExifInterface.TAG_MAKE, src_exif.getAttribute(ExifInterface.TAG_MAKE));
			if (src_exif.getAttribute(ExifInterface.TAG_MODEL) != null)
				dst_exif.setAttribute(ExifInterface.TAG_MODEL, src_exif.getAttribute(ExifInterface.TAG_MODEL));
			if (src_exif.getAttribute(ExifInterface.TAG_ORIENTATION) != null)
				dst_exif.setAttribute(ExifInterface.TAG_ORIENTATION, src_exif.getAttribute(ExifInterface.TAG_ORIENTATION));
			if (src_exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null)
				dst_exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, src_exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
			// Only this call writes the changes into dst_filename; the setAttribute calls above
			// change only the in-memory copy.
			dst_exif.saveAttributes();
		} catch (FileNotFoundException e) {} catch (Exception e) {}
	}
}
