/*
 * Launches PopupUpdate from the intent a rejected provider open produces, so the activity gets
 * exactly the extras the provider sets. It then checks that the window has no title, that the
 * message shown is the update text, and that clicking the finish button finishes the activity.
 */
package com.zendezo.language.kov.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupUpdateTest {
	@Test
	public void popupShowsMessageAndItsButtonClosesIt() throws Exception {
		LanguagePackProviderTest.installHost("com.zendezo.slideit", 51);
		final PopupUpdate popup = Robolectric.buildActivity(PopupUpdate.class,
				LanguagePackProviderTest.openAndGetPopup(LanguagePackProviderTest.DATA)).setup().get();
		assertTrue(popup.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		final Button button = popup.findViewById(R.id.button_finish);
		// Relies on the message being the first child of the same ViewGroup that holds the button.
		final TextView message = (TextView) ((ViewGroup) button.getParent()).getChildAt(0);
		assertEquals(popup.getString(R.string.update_message), message.getText().toString());
		assertFalse(popup.isFinishing());
		button.performClick();
		assertTrue(popup.isFinishing());
	}
}
