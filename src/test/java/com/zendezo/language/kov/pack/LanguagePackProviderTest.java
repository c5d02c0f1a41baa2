package com.zendezo.language.kov.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the keyboard app: reaches the manifest's provider through the content resolver. */
@RunWith(RobolectricTestRunner.class)
public class LanguagePackProviderTest {
	static final Uri DATA = Uri.parse("content://com.zendezo.language.kov.pack/data");

	static void installHost(final String packageName, final int versionCode) {
		final PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static Intent openAndGetPopup(final Uri uri) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final ContentResolver resolver = app.getContentResolver();
		assertNull(resolver.openFileDescriptor(uri, "r"));
		final Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, PopupUpdate.class), started.getComponent());
		assertEquals(R.layout.viewalert_update,
				started.getIntExtra("com.zendezo.language.viewpopup", 0));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		return started;
	}

	@Test
	public void oldKeyboardGetsUpdatePopupInsteadOfPack() throws Exception {
		installHost("com.zendezo.slideit", 51);
		openAndGetPopup(DATA);
	}

	@Test
	public void liteKeyboardIsCheckedWhenFullOneIsAbsent() throws Exception {
		installHost("com.zendezo.slideit.vt.lite", 51);
		openAndGetPopup(DATA);
	}

	@Test
	public void unknownSegmentGetsUpdatePopup() throws Exception {
		openAndGetPopup(Uri.parse("content://com.zendezo.language.kov.pack/other"));
	}
}
