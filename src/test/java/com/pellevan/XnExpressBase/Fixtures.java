/*
 * Gives every test the same starting device under the Robolectric runner. That means the free
 * version, a media store provider, AsyncTask work run at once on the calling thread, an output
 * folder set in the preferences, and an 80 x 60 picture of four coloured quadrants in a temporary
 * folder. The helpers open activities and run the main looper, read the editor's preview bitmap,
 * and pick menu items the way a tap would. They also compare pictures by mean channel difference
 * and single pixels by a tolerance, and saved finds the one file left in the output subfolder.
 */
package com.pellevan.XnExpressBase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import device.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/** The device as the tests play it: media store, storage folder, a picture, synchronous tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class Fixtures {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	protected Context context;
	protected File folder;
	protected File picture;

	@Before
	public void setUpDevice() throws Exception {
		// Static state outlives a test, so it is reset before each one.
		Config.isPro = false;
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// AsyncTask work runs inline, so its result is in place once idle has run the posted
		// callbacks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		folder = tmp.newFolder("out");
		// Points the app's output folder at the temporary folder; saved looks in its XnExpress
		// subfolder.
		prefs().edit().putString("folder", folder.getPath()).commit();
		picture = writePicture(tmp.newFile("pic.jpg"), 80, 60);
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Each pair of these colours differs by more than 12 in at least one channel, so near tells
	 * the quadrants apart.
	 */
	static final int RED = Color.rgb(200, 60, 60), GREEN = Color.rgb(60, 180, 60), BLUE = Color.rgb(60, 60, 200), GREY = Color.rgb(220, 220, 220);

	/** Quadrants of muted colours: red top left, green top right, blue bottom left, grey bottom right. */
	static File writePicture(File file, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Quadrant borders fall at half of each side: on 80 x 60, red covers x < 40 and y < 30.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				b.setPixel(x, y, y < h / 2 ? (x < w / 2 ? RED : GREEN) : (x < w / 2 ? BLUE : GREY));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume until it is visible; idle then
		// runs the work those steps posted.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	<T extends ViewActivity> T editor(Class<T> cls) {
		// The editor takes the picture as a Uri string in the uri extra, not as intent data.
		return open(cls, new Intent(context, cls).putExtra("uri", Uri.fromFile(picture).toString()));
	}

	ViewActivity editor() {
		return editor(ViewActivity.class);
	}

	/** Installs an app that takes pictures sent to it, as the share screen looks for them. */
	static void install(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".ShareActivity";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		// From here on, any ACTION_SEND of image/jpeg resolves to this package's activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), info);
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	static Bitmap preview(Activity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
	}

	static Bitmap copy(Bitmap bitmap) {
		// An immutable snapshot, so later changes to the preview's bitmap can't alter it.
		return bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** Picks the options menu item with that title, as a tap on it would; false when there is none. */
	static boolean menu(SherlockActivity activity, int title) {
		// A new menu is built on each call and filled by the activity, so it reflects the current
		// screen. Titles are matched by their text.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(activity.getString(title))) {
				activity.onOptionsItemSelected(item);
				idle();
				return true;
			}
		}
		return false;
	}

	static ShadowActivity.IntentForResult nextForResult(Activity activity) {
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Mean difference per channel, 0..255, of two pictures of one size. */
	static double diff(Bitmap a, Bitmap b) {
		long sum = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++) {
				int p = a.getPixel(x, y), q = b.getPixel(x, y);
				// Alpha is left out. Only b's pixels at a's coordinates are read, so b must be at
				// least as large as a. Example: every pixel off by 3 in red alone gives 1.0.
				sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
			}
		return sum / (3.0 * a.getWidth() * a.getHeight());
	}

	/** Whether the pixel is within 12 of the colour in every channel. */
	static boolean near(int pixel, int color) {
		return Math.abs(Color.red(pixel) - Color.red(color)) <= 12 && Math.abs(Color.green(pixel) - Color.green(color)) <= 12
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) <= 12;
	}

	static Bitmap decode(File file) {
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** The one file saved in the output subfolder. */
	File saved() {
		File[] files = new File(folder, "XnExpress").listFiles();
		// Null when the folder is missing, and also when it holds no file or more than one.
		return files == null || files.length != 1 ? null : files[0];
	}
}
