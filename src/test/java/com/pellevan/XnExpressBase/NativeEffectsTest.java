/*
 * Exercises the native image pipeline through ViewActivity's static entry points: invokeEffect on
 * an in-memory bitmap for the tone and detail settings, and invokeStart with invokeFinish, plus
 * invokeEffect2, for export with crop and rotation. apply wraps a pixel array in an ARGB_8888
 * bitmap, runs invokeEffect on it in place and reads the pixels back, so every check compares
 * plain ints. tones runs the four reference colours as one row. The export test uses picture,
 * folder, decode, near and the colour constants from Fixtures.
 */
package com.pellevan.XnExpressBase;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import java.io.File;

/** The rules of the native library's effects and adjustments, and its crop and rotation. */
public class NativeEffectsTest extends Fixtures {
	/**
	 * Two greys at opposite ends of the range, plus a muted colour (channel spread 150 - 120 = 30)
	 * and a saturated one (220 - 40 = 180), so the tests can tell shadows from highlights and
	 * muted from saturated pixels.
	 */
	static final int DARK = Color.rgb(40, 40, 40), BRIGHT = Color.rgb(220, 220, 220), DULL = Color.rgb(150, 130, 120), VIVID = Color.rgb(220, 40, 40);

	/** Settings in invokeEffect's order from brightness on, after effect -1 at intensity 100. */
	static int[] apply(int[] pixels, int width, int... settings) {
		// Missing settings are padded with zeros, so tones(25) sets only the first slot. More than
		// eleven settings would make arraycopy throw.
		int[] s = new int[11];
		System.arraycopy(settings, 0, s, 0, settings.length);
		// The height is pixels.length / width, so the array length must be a multiple of width; 64
		// * 16 pixels at width 64 gives 16 rows.
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, pixels.length / width, Bitmap.Config.ARGB_8888);
		ViewActivity.invokeEffect(bitmap, -1, 100, s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], s[10]);
		int[] out = new int[pixels.length];
		bitmap.getPixels(out, 0, width, 0, 0, width, pixels.length / width);
		return out;
	}

	static int[] tones(int... settings) {
		return apply(new int[] { DARK, BRIGHT, DULL, VIVID }, 4, settings);
	}

	/**
	 * Max minus min channel, used as a saturation measure: DULL gives 30 and VIVID gives 180.
	 */
	static int spread(int color) {
		return Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color))) - Math.min(Color.red(color), Math.min(Color.green(color), Color.blue(color)));
	}

	@Test
	public void zeroSettingsLeavePixelsUnchanged() {
		int[] pixels = new int[64 * 16];
		// The channels cycle at different rates, so a change to any one of them shows in the exact
		// comparison below.
		for (int i = 0; i < pixels.length; i++) pixels[i] = Color.rgb(i % 256, (i * 7) % 256, (i * 13) % 256);
		assertArrayEquals(pixels, apply(pixels, 64));
		Bitmap bitmap = Bitmap.createBitmap(pixels, 64, 16, Bitmap.Config.ARGB_8888);
		// Effect 0 at intensity 0 must also leave pixels alone; index 100 is checked at (36, 1).
		ViewActivity.invokeEffect(bitmap, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		assertEquals(pixels[100], bitmap.getPixel(100 % 64, 100 / 64));
	}

	@Test
	public void adjustmentsMoveTheirTones() {
		// +100 in the seventh slot lifts dark red from 40 to above 80, while bright red moves by
		// less than 12.
		int[] shadows = tones(0, 0, 0, 0, 0, 0, 100);
		assertTrue(Color.red(shadows[0]) > 80 && Color.red(shadows[1]) < 232);
		int[] highlights = tones(0, 0, 0, 0, 0, 0, 0, -100);
		assertTrue(Color.red(highlights[1]) < 180 && Color.red(highlights[0]) > 35);
		int[] warm = tones(0, 0, 0, 0, 0, 100);
		assertTrue(Color.red(warm[2]) > 170 && Color.blue(warm[2]) < 100);
		// 50 in the fifth slot takes dark red from 40 to 80, within 1; 25 in the first slot takes
		// it to 65.
		assertEquals(80, Color.red(tones(0, 0, 0, 0, 50)[0]), 1);
		assertEquals(65, Color.red(tones(25)[0]), 1);
		int[] vibrance = tones(0, 0, 0, 200);
		// At 200 in the fourth slot, DULL's spread must grow at least 0.3 more, relative to its
		// start, than VIVID's does.
		assertTrue(spread(vibrance[2]) / (float) spread(DULL) > spread(vibrance[3]) / (float) spread(VIVID) + 0.3f);
		int[] faded = tones(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 200);
		// 200 in the eleventh slot pulls both greys toward the middle: 40 rises to 84 and 220
		// falls to 174.
		assertEquals(84, Color.red(faded[0]), 1);
		assertEquals(174, Color.red(faded[1]), 1);
	}

	@Test
	public void sharpenWorksOnEdgesAndGrainRepeats() {
		int[] edge = new int[8 * 4];
		// A vertical edge between columns 3 and 4.
		for (int i = 0; i < edge.length; i++) edge[i] = i % 8 < 4 ? DARK : BRIGHT;
		int[] sharp = apply(edge, 8, 0, 0, 0, 0, 0, 0, 0, 0, 66);
		assertEquals(DARK, sharp[0]);
		// Column 0 is far from the edge and stays DARK, while the pixels beside the edge are
		// pushed apart, past 40 and 220.
		assertTrue(Color.red(sharp[3]) < 40 && Color.red(sharp[4]) > 220);
		int[] grain = apply(edge, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 200);
		// Two runs with the same settings must give the same grain.
		assertArrayEquals(grain, apply(edge, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 200));
		assertFalse(java.util.Arrays.equals(edge, grain));
	}

	@Test
	public void exportCropsThenRotatesAndReportsFailures() throws Exception {
		File out = new File(folder, "out.jpg");
		// The id from invokeStart is passed to invokeFinish with a path and quality 95, and 0
		// means success. The four fractions pick the crop and 90 the turn.
		int id = ViewActivity.invokeStart(picture.getPath(), -1, -1, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.5f, 0, 0.5f, 0.5f, 90);
		assertEquals(0, ViewActivity.invokeFinish(id, out.getPath(), 95));
		Bitmap green = decode(out);
		assertEquals(30, green.getWidth());
		assertTrue(near(green.getPixel(2, 2), GREEN) && near(green.getPixel(27, 37), GREEN));

		id = ViewActivity.invokeStart(picture.getPath(), 40, -1, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 270);
		assertEquals(0, ViewActivity.invokeFinish(id, out.getPath(), 95));
		Bitmap turned = decode(out);
		assertEquals(30, turned.getWidth());
		assertTrue(near(turned.getPixel(5, 5), GREEN) && near(turned.getPixel(25, 35), BLUE));
		// A second finish on the same id returns non-zero.
		assertNotEquals(0, ViewActivity.invokeFinish(id, out.getPath(), 95));
		// A missing source makes invokeStart return a negative value instead of an id.
		assertTrue(ViewActivity.invokeStart(new File(folder, "none.jpg").getPath(), -1, -1, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0) < 0);

		// invokeEffect2 returns a new bitmap; the trailing 40, 30, 40, 30 yield a result 40 wide
		// whose centre, (20, 15), is grey.
		Bitmap cut = ViewActivity.invokeEffect2(decode(picture), -1, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 40, 30, 40, 30);
		assertEquals(40, cut.getWidth());
		assertTrue(near(cut.getPixel(20, 15), GREY));
	}
}
