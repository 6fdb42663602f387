package com.pellevan.XnExpressBase;

import android.app.Activity;
import android.net.Uri;

/**
 * Application configuration
 *
 */
public class Config {
	/** Output folder name */
	public static final String OUTPUT_FOLDER = "XnExpress";
	/** Support label */
	public static final String APP_SUPPORT = "XnExpress Support";
	/** Free promotion feature*/
	public static final boolean appgratis = false;
	/** Promotion code feature*/
	public static final boolean hasPromo = true;
	/**
	 * Used as a fixed promotion code when hasPromo is true.
	 */
	public static final String promoCode = "pellevan1234";

	/** Application store (Google Play, Amazon or Samsung) */
	public static final int STORE_GPLAY = 0;
	public static final int STORE_AMAZON = 1;
	public static final int STORE_SAMSUNG = 2;
	/**
	 * Selects which of the STORE_* values above applies to this build.
	 */
	public static final int Store = STORE_GPLAY;
	
	/** Pro or not feature */
	public static boolean isPro = false;
	
	/**
	 * Store link for this package through the market scheme.
	 */
	public static Uri marketLink(Activity activity) {
		return Uri.parse("market://details?id=" + activity.getPackageName());
	}

	/**
	 * The pro edition is assumed to share this package name with "Pro" appended.
	 */
	public static Uri marketLinkForPro(Activity activity) {
		return Uri.parse("market://details?id=" + activity.getPackageName()+"Pro");
	}
}
