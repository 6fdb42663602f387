/*
 * Checks, under the Pro package, that the free edition's locks are gone. On the start screen the
 * purchase and promo views are absent, the "inapp" flag is set, and onlyInPro reports nothing
 * locked. In the editor there is no buy item, thumbnail 4 has no lock mark, a frame applies, the
 * ad is hidden, and the rate link names the Pro package.
 */
package com.pellevan.XnExpressBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The Pro app's own tests: the build runs them under the Pro app's manifest. */
public class ProEditionTest extends Fixtures {

	@Test
	public void proStartHasNoPurchaseOrPromo() {
		assertEquals("com.pellevan.XnExpressPro", context.getPackageName());
		MainActivity pro = Robolectric.buildActivity(com.pellevan.XnExpressPro.MainActivity.class).setup().get();
		assertNull(pro.findViewById(R.id.layoutPurchase));
		assertNull(pro.findViewById(R.id.buttonPromo));
		assertTrue(context.getSharedPreferences("user_pref", 0).getBoolean("inapp", false));
		assertFalse(EffectProcess.onlyInPro(4));
		assertFalse(FrameProcess.onlyInPro(1));
	}

	@Test
	public void proEditorHasEverythingUnlocked() {
		ViewActivity editor = editor(com.pellevan.XnExpressPro.ViewActivity.class);
		assertFalse(menu(editor, R.string.buy_pro));
		ThumbActionView strip = (ThumbActionView) editor.findViewById(R.id.thumbnailsView);
		// A point three quarters across and down, where the orange (255, 200, 0) would show on a
		// locked thumbnail.
		int corner = EditorTest.thumbnail(strip, 4).getWidth() * 3 / 4;
		assertFalse(near(EditorTest.thumbnail(strip, 4).getPixel(corner, corner), Color.rgb(255, 200, 0)));
		EditorTest.tap(strip, 4);
		editor.findViewById(R.id.itemFrame).performClick();
		EditorTest.tap((ThumbActionView) editor.findViewById(R.id.panelFrame), 1);
		// Frame 1 has been applied, so the preview's corner turns red.
		assertTrue(near(preview(editor).getPixel(1, 1), Color.rgb(200, 30, 30)));
		assertEquals(View.GONE, editor.findViewById(R.id.adPro).getVisibility());
		menu(editor, R.string.rate_this_app);
		assertEquals("market://details?id=com.pellevan.XnExpressPro", shadowOf(editor).getNextStartedActivity().getDataString());
	}
}
