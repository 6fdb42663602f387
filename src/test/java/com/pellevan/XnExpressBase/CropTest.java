/*
 * Drives the crop screen the way the editor starts it and checks what comes back. openCrop taps
 * the editor's crop option and opens CropImage with the intent the editor started. It then
 * recomputes CropView's fit-centre scale and offsets from the editor's preview size, so drag can
 * take points in picture pixels. A result reaches the editor only through receiveResult, so a
 * saved crop that is not handed back leaves the editor's picture as it was.
 */
package com.pellevan.XnExpressBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class CropTest extends Fixtures {
	private CropImage crop;
	private float scale, left, top;

	private ShadowActivity.IntentForResult openCrop(ViewActivity editor) {
		editor.findViewById(R.id.optionCrop).performClick();
		ShadowActivity.IntentForResult request = nextForResult(editor);
		assertEquals(CropImage.class.getName(), request.intent.getComponent().getClassName());
		crop = open(CropImage.class, request.intent);
		View view = crop.findViewById(R.id.cropView);
		Bitmap shown = preview(editor);
		// Same formula as CropView.updateMatrix. It matches only while the preview has the size of
		// the picture the crop screen loaded.
		scale = Math.min((float) view.getWidth() / shown.getWidth(), (float) view.getHeight() / shown.getHeight());
		left = (view.getWidth() - shown.getWidth() * scale) / 2;
		top = (view.getHeight() - shown.getHeight() * scale) / 2;
		return request;
	}

	/** A finger drag on the crop view between two points given in the picture's pixels. */
	private void drag(float x0, float y0, float x1, float y1) {
		View view = crop.findViewById(R.id.cropView);
		long t = SystemClock.uptimeMillis();
		// Start, midpoint and end of the drag. The down goes to the start, the two moves to the
		// midpoint and the end.
		float[][] path = { { x0, y0 }, { (x0 + x1) / 2, (y0 + y1) / 2 }, { x1, y1 } };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// The up, at index 3, reuses the end point.
			float[] p = path[Math.min(i, 2)];
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], left + p[0] * scale, top + p[1] * scale, 0));
		}
	}

	/** Crops the top left quarter of the picture as shown, with the free ratio. */
	private void cropTopLeftQuarter(ViewActivity editor) {
		ShadowActivity.IntentForResult request = openCrop(editor);
		Bitmap shown = preview(editor);
		int w = shown.getWidth(), h = shown.getHeight();
		crop.findViewById(R.id.ratioFree).performClick();
		assertTrue(crop.findViewById(R.id.ratioFree).isSelected());
		// Side of the starting square that the test expects, which free keeps. The two drags take
		// its top-left corner to (0, 0) and then its bottom-right corner to the centre. On 80 x 60
		// the rectangle goes (16, 6)-(64, 54), then (0, 0)-(64, 54), then (0, 0)-(40, 30).
		float side = Math.min(w, h) * 0.8f;
		drag((w - side) / 2, (h - side) / 2, 0, 0);
		drag((w + side) / 2, (h + side) / 2, w / 2f, h / 2f);
		crop.findViewById(R.id.cropSave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		idle();
	}

	@Test
	public void cropReloadsCroppedPictureAlsoWhenRotated() {
		ViewActivity editor = editor();
		cropTopLeftQuarter(editor);
		// Half of the 80-pixel width, with the red quadrant at top left.
		assertEquals(40, preview(editor).getWidth());
		assertTrue(near(preview(editor).getPixel(20, 15), RED));

		editor = editor();
		menu(editor, R.string.rotate);
		cropTopLeftQuarter(editor);
		// After one turn the picture is 60 x 80, so its quarter is 30 x 40, with the blue quadrant
		// now at top left.
		assertEquals(30, preview(editor).getWidth());
		assertEquals(40, preview(editor).getHeight());
		assertTrue(near(preview(editor).getPixel(15, 20), BLUE));
	}

	@Test
	public void fixedRatioKeepsProportionAndCancelKeepsPicture() {
		ViewActivity editor = editor();
		Bitmap before = copy(preview(editor));
		ShadowActivity.IntentForResult request = openCrop(editor);
		assertTrue(crop.findViewById(R.id.ratioFixed).isSelected());
		// Drags the bottom-right corner of the starting 48 x 48 square, (16, 6)-(64, 54), to (40,
		// 50). The width becomes 24 and the fixed ratio makes the height 24 too, so the sides
		// agree in pixels.
		drag(64, 54, 40, 50);
		// This result is never handed to the editor, so the editor's preview stays as before.
		crop.findViewById(R.id.cropSave).performClick();
		RectF rect = shadowOf(crop).getResultIntent().getParcelableExtra("data");
		assertEquals(rect.width() * 80, rect.height() * 60, 0.5);
		assertEquals(24, rect.width() * 80, 0.5);

		request = openCrop(editor);
		// The press starts inside the rectangle, then the screen is cancelled.
		drag(40, 30, 10, 10);
		crop.findViewById(R.id.cropCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		shadowOf(editor).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(crop).getResultIntent());
		// Zero difference: neither the undelivered save nor the cancel changed the preview.
		assertEquals(0, diff(before, preview(editor)), 0.01);
	}
}
