/*
 * Opens the settings screen and checks that each preference reaches the app. Output size and
 * format set there shape the next save, the full-screen flags change the start screen and the
 * editor, quality changes the file size, and the folder chooser's result sets where saves go.
 * openChooser stores the settings activity in a field, because the chooser's result must be handed
 * back to it by hand.
 */
package com.pellevan.XnExpressBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

public class SettingsTest extends Fixtures {

	private static boolean fullScreen(Activity activity) {
		// FLAG_FULLSCREEN is a bit in the window flags, so it is masked out.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void settingsChangeWhatTheAppDoes() throws Exception {
		PrefsActivity settings = open(PrefsActivity.class, new Intent(context, PrefsActivity.class));
		ListPreference size = (ListPreference) settings.findPreference("output_size");
		assertEquals("Ask each time", size.getSummary());
		size.setValue("0");
		// The summary follows the value at once: "0" shows the small size.
		assertEquals("Small (256 px)", size.getSummary());
		((ListPreference) settings.findPreference("format")).setValue("1");
		assertTrue(fullScreen(open(MainActivity.class, new Intent(context, MainActivity.class))));
		prefs().edit().putBoolean("use_fullscreen", false).putBoolean("use_fullslider", true).commit();
		// Full screen is on by default; clearing use_fullscreen turns it off for the next start.
		assertFalse(fullScreen(open(MainActivity.class, new Intent(context, MainActivity.class))));

		picture = writePicture(tmp.newFile("large.jpg"), 400, 300);
		ViewActivity editor = editor();
		assertFalse(fullScreen(editor));
		editor.findViewById(R.id.itemContrast).performClick();
		// With use_fullslider set, contrast opens panelSettings and keeps panelSettings2 hidden.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.panelSettings).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.panelSettings2).getVisibility());
		menu(editor, R.string.save);
		assertTrue(saved().getName().endsWith(".png"));
		// The size "0" and format "1" chosen earlier apply: the save asks nothing and writes a
		// 256-wide PNG.
		assertEquals(256, decode(saved()).getWidth());
	}

	@Test
	public void qualitySettingIsUsed() throws Exception {
		picture = writePicture(tmp.newFile("large.jpg"), 400, 300);
		prefs().edit().putString("output_size", "2").putString("quality", "100").commit();
		menu(editor(), R.string.save);
		long best = saved().length();
		// The first file is deleted so saved() finds the second save.
		assertTrue(saved().delete());
		prefs().edit().putString("quality", "10").commit();
		menu(editor(), R.string.save);
		assertTrue(saved().length() < best);
	}

	private PrefsActivity settings;

	private ShadowActivity.IntentForResult openChooser() {
		settings = open(PrefsActivity.class, new Intent(context, PrefsActivity.class));
		ListView list = settings.getListView();
		// The folder entry is the last item in the list, titled with the current folder's path.
		int last = list.getAdapter().getCount() - 1;
		assertEquals(folder.getPath(), ((Preference) list.getAdapter().getItem(last)).getTitle());
		list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
		// The chooser request must start in the current folder.
		ShadowActivity.IntentForResult request = nextForResult(settings);
		assertEquals(folder.getPath(), request.intent.getStringExtra("start_dir"));
		return request;
	}

	@Test
	public void folderChooserStoresChosenFolderAndNextSaveLandsThere() throws Exception {
		new File(folder, "b").mkdir();
		new File(folder, "a").mkdir();
		ShadowActivity.IntentForResult request = openChooser();
		DirectoryChooserActivity chooser = open(DirectoryChooserActivity.class, request.intent);
		assertEquals(folder.getPath(), chooser.getTitle());
		ListView list = chooser.getListView();
		// ".." comes first; "b" at 2 after "a", even though b was made first.
		assertEquals("..", list.getAdapter().getItem(0));
		assertEquals("b", list.getAdapter().getItem(2));
		// Into b, up with "..", and into b again; the title follows each step.
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2);
		File chosen = new File(folder, "b");
		assertEquals(chosen.getPath(), chooser.getTitle());
		chooser.findViewById(net.cylabex.R.id.btnChoose).performClick();
		// A choice returns result code 1.
		assertEquals(1, shadowOf(chooser).getResultCode());
		// The result is passed to the settings activity by hand.
		shadowOf(settings).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(chosen.getPath(), prefs().getString("folder", null));
		assertEquals(chosen.getPath(), settings.findPreference("folder").getTitle());

		prefs().edit().putString("output_size", "2").commit();
		menu(editor(), R.string.save);
		// Saves land in an XnExpress folder inside the chosen one, as exactly one file.
		assertEquals(1, new File(chosen, "XnExpress").listFiles().length);
	}

	@Test
	public void backFromFolderChooserChangesNothing() {
		ShadowActivity.IntentForResult request = openChooser();
		DirectoryChooserActivity chooser = open(DirectoryChooserActivity.class, request.intent);
		// Enters a folder, then leaves with Back: the result is RESULT_CANCELED and the stored
		// folder stays as it was.
		chooser.getListView().performItemClick(null, 0, 0);
		chooser.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		shadowOf(settings).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(folder.getPath(), prefs().getString("folder", null));
	}
}
