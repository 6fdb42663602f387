/*
 * Covers the free start screen. Launches are counted in the "apprater2" preferences, and those
 * counts, with the first-launch time, decide the rate dialog. The Gallery and Camera results lead
 * into the editor, and a wrong promo code or the buy button leave the edition locked. start()
 * opens a new MainActivity each time and keeps it in main, so repeated starts within one test
 * stand for separate launches.
 */
package com.pellevan.XnExpressBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

public class StartScreenTest extends Fixtures {

	private MainActivity main;

	private MainActivity start() {
		return main = open(MainActivity.class, new Intent(context, MainActivity.class));
	}

	@Test
	public void startScreenCountsLaunchesAndOpensSettings() {
		MainActivity main = start();
		// The first start counts as launch 1.
		assertEquals(1, context.getSharedPreferences("apprater2", 0).getLong("launch_count", 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPurchase).getVisibility());
		main.findViewById(R.id.buttonSettings).performClick();
		assertEquals(PrefsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void galleryPickOpensEditorAndUnreadablePickSaysSo() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.layoutGallery).performClick();
		ShadowActivity.IntentForResult pick = nextForResult(main);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A file uri as the Gallery result opens ViewActivity with a decodable preview.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), edit.getComponent().getClassName());
		assertNotNull(preview(open(ViewActivity.class, edit)));

		main.findViewById(R.id.layoutGallery).performClick();
		pick = nextForResult(main);
		// Cleared so the null check below only sees what the text-file pick starts.
		shadowOf(main).clearNextStartedActivities();
		File text = tmp.newFile("notes.txt");
		// A non-image pick starts nothing and shows a toast.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Problem to get image!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraShotIsWrittenToChosenFolderAndOpensEditor() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.layoutCamera).performClick();
		ShadowActivity.IntentForResult capture = nextForResult(main);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// the camera writes its shot where the intent says, through the media store
		File shot = writePicture(tmp.newFile("shot.jpg"), 40, 30);
		// Written through the EXTRA_OUTPUT uri, the shot must appear as the only file in the
		// chosen folder.
		try (OutputStream out = context.getContentResolver().openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(Files.readAllBytes(shot.toPath()));
		}
		File[] written = folder.listFiles();
		assertEquals(1, written.length);
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
		Intent edit = shadowOf(main).getNextStartedActivity();
		// The editor receives that file's uri in "uri", and its preview is 40 wide like the shot.
		assertEquals(Uri.fromFile(written[0]).toString(), edit.getStringExtra("uri"));
		assertEquals(40, preview(open(ViewActivity.class, edit)).getWidth());
	}

	@Test
	public void wrongPromoCodeLeavesFreeEditionLocked() {
		MainActivity main = start();
		main.findViewById(R.id.buttonPromo).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("free-please");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(Config.isPro);
		assertFalse(context.getSharedPreferences("user_pref", 0).getBoolean("inapp", false));
		assertNotNull(main.findViewById(R.id.layoutPurchase));
		assertTrue(EffectProcess.onlyInPro(4));
	}

	@Test
	public void buyProOpensStoreLinkOfProPackage() {
		MainActivity main = start();
		main.findViewById(R.id.layoutPurchase).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.pellevan.XnExpressPro", store.getDataString());
	}

	private Dialog rateDialogAfter(long launches, long days) {
		// Seeds the stored launch count and a first launch that many days back, then starts; the
		// start adds one launch.
		context.getSharedPreferences("apprater2", 0).edit().putLong("launch_count", launches)
				.putLong("date_firstlaunch", System.currentTimeMillis() - days * 24 * 3600 * 1000).commit();
		start();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void rateDialogWaitsForSevenLaunchesAndThreeDays() {
		// 6 stored (7 with this start) and 2 days: no dialog; 7 and 2: still too early; 7 and 4:
		// shown.
		assertNull(rateDialogAfter(6, 2));
		assertNull(rateDialogAfter(7, 2));
		Dialog dialog = rateDialogAfter(7, 4);
		assertTrue(dialog.isShowing());
		// The message names the app.
		assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains(context.getString(R.string.app_name)));
	}

	/** Taps the dialog's button, then tells whether the next launch shows the dialog again. */
	private boolean shownAgainAfter(Dialog dialog, int button) {
		// Each button must close the dialog.
		dialog.findViewById(button).performClick();
		assertFalse(dialog.isShowing());
		start();
		boolean shown = ShadowDialog.getLatestDialog().isShowing();
		// Clearing the preferences lets the next rateDialogAfter start from the seeded values
		// alone.
		context.getSharedPreferences("apprater2", 0).edit().clear().commit();
		return shown;
	}

	@Test
	public void rateDialogButtons() {
		Dialog dialog = rateDialogAfter(6, 4);
		// Kept because shownAgainAfter starts a new activity into main.
		MainActivity rated = main;
		// Rate hides the dialog for later launches and opens the store page of the running
		// package; rate-later shows it again.
		assertFalse(shownAgainAfter(dialog, R.id.rate));
		assertEquals("market://details?id=" + context.getPackageName(), shadowOf(rated).getNextStartedActivity().getDataString());
		assertTrue(shownAgainAfter(rateDialogAfter(6, 4), R.id.rateLater));

		dialog = rateDialogAfter(6, 4);
		dialog.findViewById(R.id.cancel).performClick();
		// Cancel sets dontshowagain, after which a start no longer counts launches.
		assertTrue(context.getSharedPreferences("apprater2", 0).getBoolean("dontshowagain", false));
		long count = context.getSharedPreferences("apprater2", 0).getLong("launch_count", 0);
		start();
		assertEquals(count, context.getSharedPreferences("apprater2", 0).getLong("launch_count", 0));
	}

	@Test
	public void freeAppLaunchesOnlyItsOwnStartAndStaysLocked() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.pellevan.XnExpress");
		List<ResolveInfo> starts = context.getPackageManager().queryIntentActivities(launcher, 0);
		// Only one launcher activity, MainActivity, belongs to the free package.
		assertEquals(1, starts.size());
		assertEquals(MainActivity.class.getName(), starts.get(0).activityInfo.name);
		start();
		assertFalse(Config.isPro);
		assertFalse(context.getSharedPreferences("user_pref", 0).getBoolean("inapp", false));
	}
}
