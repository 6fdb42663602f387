/*
 * Opens the share screen for a picture given a content uri and checks its preview, its labelled
 * slots and the intents its buttons send. Which slots show depends on the packages installed
 * through Fixtures; one installed app has no slot of its own and is reached only through Other.
 */
package com.pellevan.XnExpressBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class ShareTest extends Fixtures {

	private static String label(ShareActivity screen, int slot) {
		View item = screen.findViewById(slot);
		// Null means the slot is hidden.
		return item.getVisibility() == View.VISIBLE ? ((TextView) item.findViewById(R.id.text)).getText().toString() : null;
	}

	@Test
	public void shareScreenShowsSavedPictureAndButtonPerInstalledTarget() {
		install("com.android.email");
		install("com.facebook.katana");
		install("com.instagram.android");
		install("com.example.notes");
		// Util.addFile registers the picture and gives the content uri the screen expects in
		// "uri".
		Uri saved = Util.addFile(context.getContentResolver(), null, 0, null, picture.getPath()).uri();
		ShareActivity screen = open(ShareActivity.class, new Intent(context, ShareActivity.class).putExtra("uri", saved.toString()));
		assertTrue(near(preview(screen).getPixel(preview(screen).getWidth() - 5, 5), GREEN));

		assertEquals("Email", label(screen, R.id.lay2));
		assertEquals("Facebook", label(screen, R.id.lay1));
		assertEquals("Instagram", label(screen, R.id.lay3));
		assertEquals("Other", label(screen, R.id.lay5));
		// lay4's app is not installed, so its slot is hidden.
		assertNull(label(screen, R.id.lay4));

		screen.findViewById(R.id.lay1).findViewById(R.id.btn).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent facebook = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.facebook.katana", facebook.getPackage());
		assertEquals(saved, facebook.getParcelableExtra(Intent.EXTRA_STREAM));
		// The Facebook button sends a chooser whose inner intent targets that package and carries
		// the uri, with no extra targets.
		assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

		screen.findViewById(R.id.lay5).findViewById(R.id.btn).performClick();
		Parcelable[] others = shadowOf(screen).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// every target but the first: the three others installed and this app's editor
		assertEquals(4, others.length);
	}
}
