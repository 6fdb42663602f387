package com.pellevan.XnExpressBase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import device.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the device in Robolectric. It starts the chosen edition's start screen (free,
 * or Pro with -Dedition=pro) and, given -Dpicture=FILE, answers the Gallery pick with that file as
 * a gallery app would, so that the editor opens. Each screen shown is drawn to a PNG under target/.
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
		show(Robolectric.buildActivity(ViewActivity.class, editor).setup().get(), "editor");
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
