/*
 * Exercises the editor screen through its views and menu. It covers opening a picture by each kind
 * of intent, the effect strip and its intensity bar, items locked to the pro version, the
 * adjustment sliders, frames, rotation, reset and the intents the menu starts. Helpers either call
 * the widgets' listeners directly, as tap and drag do, or feed real touches and then run the main
 * looper, as touchTap does. Pixel checks sample the quadrants of the fixture picture with near,
 * and whole-picture checks use diff against a copy taken before the change.
 */
package com.pellevan.XnExpressBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class EditorTest extends Fixtures {

	/**
	 * Builds a fresh item view from the adapter rather than reading one on screen, so any index
	 * works.
	 */
	static Bitmap thumbnail(ThumbActionView strip, int index) {
		View item = strip.getAdapter().getView(index, null, strip);
		return ((BitmapDrawable) ((ImageView) item.findViewById(R.id.thumb)).getDrawable()).getBitmap();
	}

	static void tap(ThumbActionView strip, int index) {
		// Goes straight to the strip's item click path, with no view and the index as id, skipping
		// touch handling.
		strip.performItemClick(null, index, index);
		idle();
	}

	/** A drag of the bar's thumb to the value. */
	static void drag(SeekBar bar, int value) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// Start, change, stop is the order a real drag gives the listener, so code that acts when
		// tracking stops sees the new value.
		listener.onStartTrackingTouch(bar);
		bar.setProgress(value);
		listener.onStopTrackingTouch(bar);
		idle();
	}

	@Test
	public void editorOpensFromAppViewAndSendAndReportsMissingPicture() {
		// (10, 10) lies in the red top-left quadrant of the fixture picture.
		assertTrue(near(preview(editor()).getPixel(10, 10), RED));
		Uri uri = Uri.fromFile(picture);
		ViewActivity viewed = open(ViewActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg").setClass(context, ViewActivity.class));
		// The full 80-pixel width: a picture smaller than the screen opens unscaled.
		assertEquals(80, preview(viewed).getWidth());
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri).setClass(context, ViewActivity.class);
		// (70, 50) lies in the grey bottom-right quadrant, here reached through the sent stream.
		assertTrue(near(preview(open(ViewActivity.class, send)).getPixel(70, 50), GREY));

		// No file exists at this path, so the editor reports the failed load with a toast.
		open(ViewActivity.class, new Intent(context, ViewActivity.class).putExtra("uri", "file:///no/such/picture.jpg"));
		assertEquals("Problem to load image file!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pictureOverTwiceTheScreenOpensBoundedByLongerScreenSide() throws Exception {
		picture = writePicture(tmp.newFile("large.jpg"), 1000, 600);
		assertEquals(470, preview(editor()).getWidth());
	}

	@Test
	public void effectStripAppliesEffectScaledByIntensity() {
		ViewActivity editor = editor();
		ThumbActionView strip = (ThumbActionView) editor.findViewById(R.id.thumbnailsView);
		assertEquals(14, strip.getCount());
		int corner = thumbnail(strip, 4).getWidth() * 3 / 4;
		assertTrue(near(thumbnail(strip, 4).getPixel(corner, corner), Color.rgb(255, 200, 0)));
		assertTrue(near(thumbnail(strip, 3).getPixel(corner, corner), Color.rgb(35, 35, 35)));

		tap(strip, 3);
		assertTrue(near(preview(editor).getPixel(70, 50), Color.rgb(35, 35, 35)));
		drag((SeekBar) editor.findViewById(R.id.seekBarFx), 50);
		// At 50 the sample lands about halfway between the grey 220 and the effect's 35: (220 +
		// 35) / 2 ≈ 128.
		assertTrue(near(preview(editor).getPixel(70, 50), Color.rgb(128, 128, 128)));
		// Effect 3 is not locked, so no pro banner appears.
		assertEquals(View.GONE, editor.findViewById(R.id.adPro).getVisibility());
	}

	@Test
	public void fingerTapAtIntensityBarLeftEndTakesEffectAway() {
		ViewActivity editor = editor();
		Bitmap plain = copy(preview(editor));
		tap((ThumbActionView) editor.findViewById(R.id.thumbnailsView), 3);
		SeekBar bar = (SeekBar) editor.findViewById(R.id.seekBarFx);
		long t = SystemClock.uptimeMillis();
		// A real press and release at x 0, the bar's left end.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 0, bar.getHeight() / 2f, 0));
		idle();
		assertEquals(0, bar.getProgress());
		// A mean difference below 2 per channel shows the effect is gone, with room for rounding.
		assertTrue(diff(plain, preview(editor)) < 2);
	}

	/** A finger tap on the item, then the strip's scrolling runs to its end, frame by frame. */
	static void touchTap(ThumbActionView strip, int index) {
		View item = strip.getChildAt(index - strip.getFirstVisiblePosition());
		float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Real touches at the item's centre, so the strip's own touch handling runs.
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		// Each pass moves the clock one 16 ms frame and runs one queued task, until the looper is
		// idle. The cap of 200 passes, about 3.2 s of frames, ends the loop if scrolling never
		// settles.
		for (int n = 0; n < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); n++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	@Test
	public void tappedEffectIsTheOneMarkedItem() {
		ViewActivity editor = editor();
		ThumbActionView strip = (ThumbActionView) editor.findViewById(R.id.thumbnailsView);
		touchTap(strip, 1);
		touchTap(strip, 2);
		String marked = "";
		for (int i = 0; i < strip.getChildCount(); i++)
			if (strip.getChildAt(i).findViewById(R.id.hidden).getVisibility() == View.VISIBLE) marked += strip.getFirstVisiblePosition() + i;
		assertEquals("2", marked);
	}

	@Test
	public void lockedEffectShowsProBanner() {
		ViewActivity editor = editor();
		tap((ThumbActionView) editor.findViewById(R.id.thumbnailsView), 4);
		// Effect 4 is locked, so tapping it shows the banner, and the banner opens the store page
		// of the pro package.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.adPro).getVisibility());
		editor.findViewById(R.id.adPro).performClick();
		assertEquals("market://details?id=com.pellevan.XnExpressPro", shadowOf(editor).getNextStartedActivity().getDataString());
	}

	@Test
	public void adjustmentsByQuickSliderAndFullSlider() {
		ViewActivity editor = editor();
		Bitmap before = copy(preview(editor));
		editor.findViewById(R.id.itemBrightness).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.panelSettings2).getVisibility());
		// The middle choice is selected when the panel opens. Choice 5 moves the selection and
		// raises red by about 25.
		assertTrue(editor.findViewById(R.id.choice3).isSelected());
		editor.findViewById(R.id.choice5).performClick();
		assertTrue(editor.findViewById(R.id.choice5).isSelected());
		assertFalse(editor.findViewById(R.id.choice3).isSelected());
		assertEquals(Color.red(before.getPixel(70, 50)) + 25, Color.red(preview(editor).getPixel(70, 50)), 3);

		// With the full slider preference on, adjustments use panelSettings and its SeekBar
		// instead of the five choices.
		prefs().edit().putBoolean("use_fullslider", true).commit();
		editor = editor();
		editor.findViewById(R.id.itemTemperature).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.panelSettings).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.panelSettings2).getVisibility());
		drag((SeekBar) editor.findViewById(R.id.seekBar), 200);
		int warm = preview(editor).getPixel(70, 50);
		// Red well above blue: the value 200 warms the grey sample.
		assertTrue(Color.red(warm) > Color.blue(warm) + 40);
	}

	@Test
	public void frameStripLaysFrameOverPreviewAndLockedFrameIsLeftOff() {
		ViewActivity editor = editor();
		editor.findViewById(R.id.itemFrame).performClick();
		ThumbActionView frames = (ThumbActionView) editor.findViewById(R.id.panelFrame);
		assertEquals(View.VISIBLE, frames.getVisibility());
		assertEquals(8, frames.getCount());
		tap(frames, 3);
		// Frame 3 paints the edge white but leaves (20, 20) red inside.
		assertTrue(near(preview(editor).getPixel(1, 1), Color.WHITE));
		assertTrue(near(preview(editor).getPixel(20, 20), RED));
		tap(frames, 1);
		// Frame 1 is locked: the corner stays red and the banner shows.
		assertTrue(near(preview(editor).getPixel(1, 1), RED));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.adPro).getVisibility());
	}

	@Test
	public void rotateFromOverflowMenuOnSmallScreen() {
		ViewActivity editor = editor();
		// On the default test screen the top-bar rotate button is hidden and rotate sits in the
		// overflow menu.
		assertEquals(View.GONE, editor.findViewById(R.id.optionRotate).getVisibility());
		assertTrue(menu(editor, R.string.rotate));
		assertEquals(60, preview(editor).getWidth());
		// One quarter turn makes 80 x 60 into 60 x 80 and brings the blue bottom-left quadrant to
		// top left, so the turn is clockwise.
		assertTrue(near(preview(editor).getPixel(5, 5), BLUE));
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void rotateFromTopBar() {
		ViewActivity editor = editor();
		assertFalse(menu(editor, R.string.rotate));
		editor.findViewById(R.id.optionRotate).performClick();
		editor.findViewById(R.id.optionRotate).performClick();
		// Two turns make a half turn: the width is 80 again, and the grey bottom-right quadrant is
		// now at top left.
		assertEquals(80, preview(editor).getWidth());
		assertTrue(near(preview(editor).getPixel(5, 5), GREY));
	}

	@Test
	public void resetClearsEffectAdjustmentsAndVignette() {
		ViewActivity editor = editor();
		Bitmap before = copy(preview(editor));
		tap((ThumbActionView) editor.findViewById(R.id.thumbnailsView), 2);
		editor.findViewById(R.id.itemVignette).performClick();
		editor.findViewById(R.id.choice5).performClick();
		editor.findViewById(R.id.itemContrast).performClick();
		editor.findViewById(R.id.choice1).performClick();
		// Effect, vignette and contrast together move the picture by a mean of more than 20.
		assertTrue(diff(before, preview(editor)) > 20);
		editor.findViewById(R.id.optionReset).performClick();
		idle();
		// Reset restores the picture exactly and selects the middle choice again.
		assertEquals(0, diff(before, preview(editor)), 0.01);
		assertTrue(editor.findViewById(R.id.choice3).isSelected());
	}

	@Test
	public void editorMenu() {
		ViewActivity editor = editor();
		// The about item shows a dialog; each later item starts an activity, which is checked by
		// its data or extras.
		assertTrue(menu(editor, R.string.about));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		menu(editor, R.string.facebook);
		assertTrue(shadowOf(editor).getNextStartedActivity().getDataString().startsWith("fb://"));
		menu(editor, R.string.twitter);
		assertTrue(shadowOf(editor).getNextStartedActivity().getDataString().startsWith("twitter://"));
		menu(editor, R.string.google);
		assertTrue(shadowOf(editor).getNextStartedActivity().getDataString().startsWith("https://plus.google.com/"));
		menu(editor, R.string.report_bug);
		// The mail is wrapped in EXTRA_INTENT, as a chooser does.
		Intent mail = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		menu(editor, R.string.rate_this_app);
		assertEquals("market://details?id=" + context.getPackageName(), shadowOf(editor).getNextStartedActivity().getDataString());
		menu(editor, R.string.buy_pro);
		assertEquals("market://details?id=com.pellevan.XnExpressPro", shadowOf(editor).getNextStartedActivity().getDataString());
	}
}
