/*
 * Drives the editor's save and share menu items and compares what is written with the preview
 * shown at that moment. The "format" and "output_size" preferences pick PNG and a fixed size; with
 * a fixed size the save runs straight from the menu, otherwise saveWithSize answers the size list.
 * Sources are often 400 x 300, so the small size is a real downscale.
 */
package com.pellevan.XnExpressBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SaveTest extends Fixtures {

	/** Save with the size picked from the size menu. */
	static void saveWithSize(ViewActivity editor, int size) {
		// The size list is a context menu; here it is filled by calling onCreateContextMenu
		// directly for the image view.
		assertTrue(menu(editor, R.string.save));
		ContextMenu sizes = new ContextMenuBuilder(editor);
		editor.onCreateContextMenu(sizes, editor.findViewById(R.id.imageView), null);
		// Every item whose title matches is selected; if none matches, nothing is saved.
		for (int i = 0; i < sizes.size(); i++)
			if (sizes.getItem(i).getTitle().equals(editor.getString(size))) editor.onContextItemSelected(sizes.getItem(i));
		// Lets the queued save work finish before the caller looks for the file.
		idle();
	}

	private ViewActivity editedLargePicture() throws Exception {
		picture = writePicture(tmp.newFile("large.jpg"), 400, 300);
		ViewActivity editor = editor();
		EditorTest.tap((ThumbActionView) editor.findViewById(R.id.thumbnailsView), 9);
		editor.findViewById(R.id.itemSaturation).performClick();
		editor.findViewById(R.id.choice5).performClick();
		return editor;
	}

	@Test
	public void jpegSaveLandsInOutputFolderAndMatchesPreview() throws Exception {
		ViewActivity editor = editedLargePicture();
		editor.findViewById(R.id.itemVignette).performClick();
		editor.findViewById(R.id.choice4).performClick();
		editor.findViewById(R.id.itemFrame).performClick();
		EditorTest.tap((ThumbActionView) editor.findViewById(R.id.panelFrame), 3);
		// A snapshot of the preview taken before saving, for comparison with the file.
		Bitmap shown = copy(preview(editor));

		saveWithSize(editor, R.string.small_size);
		File saved = saved();
		// A name made of digit groups, NNNN-NN-NN_NN_NN_NN, then .jpg.
		assertTrue(saved.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.jpg"));
		Bitmap jpeg = decode(saved);
		// 400 x 300 at the small size gives 256 x 192, which keeps 4:3.
		assertEquals(256, jpeg.getWidth());
		assertTrue(diff(Bitmap.createScaledBitmap(shown, 256, 192, true), jpeg) < 4);
		assertNotNull(preview(editor));
	}

	@Test
	public void pngSaveGoesThroughFallbackAndMatchesPreview() throws Exception {
		// "1" gives a .png, and output_size "2" saves without asking for a size.
		prefs().edit().putString("format", "1").putString("output_size", "2").commit();
		ViewActivity editor = editedLargePicture();
		editor.findViewById(R.id.itemVignette).performClick();
		editor.findViewById(R.id.choice5).performClick();
		// Rotates before saving; the file must still match the preview within 2, so the turn
		// reaches the file.
		menu(editor, R.string.rotate);
		menu(editor, R.string.save);
		File saved = saved();
		assertTrue(saved.getName().endsWith(".png"));
		assertTrue(diff(preview(editor), decode(saved)) < 2);
	}

	@Test
	public void portraitPngSaveAtSmallBoundsLongerSide() throws Exception {
		prefs().edit().putString("format", "1").commit();
		picture = writePicture(tmp.newFile("portrait.jpg"), 300, 500);
		saveWithSize(editor(), R.string.small_size);
		Bitmap png = decode(saved());
		// The longer side, 500, is bounded to 256, and 300 * 256 / 500 = 153.6 is expected as 154.
		assertEquals(154, png.getWidth());
		assertEquals(256, png.getHeight());
	}

	@Test
	public void lockedEffectIsLeftOutOfSavedPicture() throws Exception {
		prefs().edit().putString("output_size", "2").commit();
		ViewActivity editor = editor();
		Bitmap plain = copy(preview(editor));
		// Effect 4 changes the preview by more than 10, yet the saved file stays within 3 of the
		// plain picture.
		EditorTest.tap((ThumbActionView) editor.findViewById(R.id.thumbnailsView), 4);
		assertTrue(diff(plain, preview(editor)) > 10);
		menu(editor, R.string.save);
		assertTrue(diff(plain, decode(saved())) < 3);
	}

	@Test
	public void unreadableSourceReportsError() throws Exception {
		prefs().edit().putString("output_size", "2").commit();
		ViewActivity editor = editor();
		// The source is deleted after the editor opened, so the save fails with a toast and writes
		// nothing.
		assertTrue(picture.delete());
		menu(editor, R.string.save);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An error occurs!"));
		assertNull(saved());
	}

	@Test
	public void shareSavesThenOpensShareScreenWithSavedPicture() {
		prefs().edit().putString("output_size", "1").commit();
		ViewActivity editor = editor();
		menu(editor, R.string.share);
		Intent share = shadowOf(editor).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		Uri uri = Uri.parse(share.getStringExtra("uri"));
		assertEquals("content", uri.getScheme());
		ShareActivity screen = open(ShareActivity.class, share);
		// The share screen's picture is scaled to 80 x 60 to compare with the editor preview.
		assertTrue(diff(preview(editor), Bitmap.createScaledBitmap(preview(screen), 80, 60, true)) < 4);
	}
}
