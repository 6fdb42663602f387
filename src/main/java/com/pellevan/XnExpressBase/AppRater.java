/*
 * Counts app launches in private preferences and, once enough launches and enough days since the
 * first one have passed, shows a rating dialog. app_launched reads and updates the counters
 * through one editor and hands it to showRateDialog. The dialog's buttons use that editor to store
 * the rate-clicked or don't-show-again flag, which ends all further counting and prompting.
 */
package com.pellevan.XnExpressBase;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 3;
	/**
	 * With 7 launches and 3 days (3*24*60*60*1000 = 259,200,000 ms), the dialog appears from the
	 * seventh call on, and again on every later call while neither flag is set.
	 */
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(final Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				"apprater2", Context.MODE_PRIVATE);
		// Either flag, once set by a dialog button, makes every later call return before counting.
		if (prefs.getBoolean("dontshowagain", false)
				|| prefs.getBoolean("rateclicked", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero marks an unset date, so the first call records the current time.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT)
			if (System.currentTimeMillis() >= date_firstLaunch
					+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
				showRateDialog(mContext, editor);
		
		// Dialog.show does not block, so the new count and first-launch date are committed before
		// any button is pressed.
		editor.commit();
	}

	public static void showRateDialog(final Context mContext,
			final SharedPreferences.Editor editor) {
		String tmpAppName = "";
		String tmpPackageName = "";
		// If the lookup fails, both strings stay empty, so the title reads "Rate " and the store
		// link has an empty id.
		try {
			PackageManager pm = mContext.getPackageManager();
			final PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0);
			tmpPackageName = info.packageName;
			tmpAppName = mContext.getResources().getString(info.applicationInfo.labelRes);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		final String thePackageName = tmpPackageName;
		final String appName = tmpAppName;
		
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle("Rate " + appName);

		LayoutInflater inflater = LayoutInflater.from(mContext);
		final LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.apprater, null);

		
		TextView tv = (TextView) ll.findViewById(R.id.message);
		String message = mContext.getString(R.string.rate_using).replace("APPNAME", appName);
		tv.setText(message);

		Button b1 = (Button) ll.findViewById(R.id.rate);
		b1.setText(mContext.getString(R.string.rate_rate) + " " + appName);
		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + thePackageName)));
				// With a null editor the dialog still works but records no choice.
				if (editor != null) {
					editor.putBoolean("rateclicked", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});

		Button b2 = (Button) ll.findViewById(R.id.rateLater);
		b2.setText(R.string.rate_remind);
		// Only dismisses, so the next launch past the thresholds prompts again.
		b2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button b3 = (Button) ll.findViewById(R.id.cancel);
		b3.setText(R.string.rate_no);
		b3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(ll);
		dialog.show();		
	}
}
