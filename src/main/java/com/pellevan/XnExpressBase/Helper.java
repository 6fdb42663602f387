package com.pellevan.XnExpressBase;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Helper {
	public static final int MEDIA_TYPE_IMAGE = 1;

	/**
	 * The Uri of a new time-stamped file in folder, made if missing; null for any type but a
	 * picture, or when the folder can't be made.
	 */
	public static Uri getOutputMediaFileUri(Context context, String folder, int type) {
		File dir = new File(folder);
		if (type != MEDIA_TYPE_IMAGE || (!dir.exists() && !dir.mkdirs())) return null;
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return Uri.fromFile(new File(dir, "IMG_" + stamp + ".jpg"));
	}

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
