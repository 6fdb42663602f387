package com.pellevan.XnExpressBase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import device.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the device in Robolectric. It starts the chosen edition's start screen (free,
 * or Pro with -Dedition=pro) and, given -Dpicture=FILE, answers the Gallery pick with that file as
 * a gallery app would, so that the editor opens; then it shows the frames strip, and shares the
 * picture at its original size. Each screen shown is drawn to a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private int mScreens;

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Class<? extends MainActivity> edition = "pro".equals(System.getProperty("edition"))
				? com.pellevan.XnExpressPro.MainActivity.class : MainActivity.class;
		MainActivity main = Robolectric.buildActivity(edition).setup().get();
		System.out.println("App: " + main.getPackageName());
		show(main, "start");

		String picture = System.getProperty("picture");
		if (picture == null || picture.isEmpty()) return;
		main.findViewById(R.id.layoutGallery).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture).getAbsoluteFile())));
		ShadowLooper.idleMainLooper();
		Intent editor = shadowOf(main).getNextStartedActivity();
		if (editor == null) {
			System.out.println("The start screen could not read " + picture);
			return;
		}
		ViewActivity view = Robolectric.buildActivity(ViewActivity.class, editor).setup().get();
		show(view, "editor");
		view.findViewById(R.id.itemFrame).performClick();
		show(view, "frames");

		// Share at the original size, on a device that has the apps that the share screen knows.
		for (String app : new String[] { "com.android.email", "com.facebook.katana", "com.twitter.android", "com.tumblr",
				"com.flickr.android", "com.instagram.android", "com.baseapp.eyeem" }) Fixtures.install(app);
		Fixtures.menu(view, R.string.share);
		ListView sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		sizes.performItemClick(null, sizes.getCount() - 1, 0);
		ShadowLooper.idleMainLooper();
		show(Robolectric.buildActivity(ShareActivity.class, shadowOf(view).getNextStartedActivity()).setup().get(), "share");
	}

	private void show(Activity activity, String name) throws Exception {
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File file = new File("target/screens/" + (++mScreens) + "-" + name + ".png").getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + file);
	}
}
