/*
 * Exercises the language-pack content provider through the application's ContentResolver under
 * Robolectric, registering fake keyboard packages in the shadow package manager before opening.
 * installHost feeds the provider's version check. openAndGetPopup asserts the rejection path,
 * where the open returns a null descriptor and a PopupUpdate activity is started. open reads the
 * served bytes so they can be compared with the entry unpacked from the asset archive. databases
 * and openFiles inspect side effects after serving: no extracted archive left on disk and no
 * descriptor still pointing at it.
 */
package com.zendezo.language.kov.pack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the keyboard app: reaches the manifest's provider through the content resolver. */
@RunWith(RobolectricTestRunner.class)
public class LanguagePackProviderTest {
	/**
	 * The authority has to match the provider's manifest entry, because the resolver finds the
	 * provider by authority alone; the data segment is the one that gets served.
	 */
	static final Uri DATA = Uri.parse("content://com.zendezo.language.kov.pack/data");

	/**
	 * Makes the package visible to the provider's lookup with the given version code, for example
	 * 51 in the rejection tests and 52 in the accepted one.
	 */
	static void installHost(final String packageName, final int versionCode) {
		final PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Returns the started intent so PopupUpdateTest can launch the real activity with the same
	 * extras the provider set.
	 */
	static Intent openAndGetPopup(final Uri uri) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final ContentResolver resolver = app.getContentResolver();
		assertNull(resolver.openFileDescriptor(uri, "r"));
		final Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, PopupUpdate.class), started.getComponent());
		// The extra names the layout the popup inflates; 0 is what comes back if the provider left
		// the extra out.
		assertEquals(R.layout.viewalert_update,
				started.getIntExtra("com.zendezo.language.viewpopup", 0));
		// Masking checks only the NEW_TASK bit, which an activity started from a non-activity
		// context needs; any other flags are ignored.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		return started;
	}

	static byte[] open() throws Exception {
		final ParcelFileDescriptor pfd = RuntimeEnvironment.getApplication().getContentResolver()
				.openFileDescriptor(DATA, "r");
		// AutoCloseInputStream closes the descriptor together with the stream, so every call
		// releases what the provider handed out.
		try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
			return in.readAllBytes();
		}
	}

	static File databases() {
		return RuntimeEnvironment.getApplication().getDir("databases", Context.MODE_PRIVATE);
	}

	/** Lists what this process's open descriptors point at, one per line (Linux). */
	static String openFiles() throws IOException {
		final StringBuilder targets = new StringBuilder();
		// Each entry is a symlink named by descriptor number, and its target is the path that
		// descriptor refers to; a descriptor closed after listing, such as the one used for the
		// listing itself, is skipped.
		for (final File fd : new File("/proc/self/fd").listFiles()) {
			try {
				targets.append(Files.readSymbolicLink(fd.toPath())).append('\n');
			} catch (final NoSuchFileException closedSinceListed) {
			}
		}
		return targets.toString();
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

	@Test
	public void servesTheBundledEntryOnEveryOpen() throws Exception {
		final byte[] expected;
		// The asset is itself a zip, and its first entry holds the bytes the provider is expected
		// to serve.
		try (ZipInputStream zip = new ZipInputStream(
				RuntimeEnvironment.getApplication().getAssets().open("zip_kov_ver2.mp3"))) {
			final ZipEntry entry = zip.getNextEntry();
			assertEquals("kov_ver2.mp3", entry.getName());
			expected = zip.readAllBytes();
		}
		// No keyboard installed counts as compatible.
		assertArrayEquals(expected, open());
		// The full keyboard is checked, not the lite one, and code 52 is new enough.
		installHost("com.zendezo.slideit", 52);
		// The lite package at 51 would be rejected if it were the one checked, so success here
		// shows the full package takes precedence.
		installHost("com.zendezo.slideit.vt.lite", 51);
		assertArrayEquals(expected, open());
		assertFalse(new File(databases(), "zip_kov_ver2.mp3").exists());
		// The unpacked archive is closed, not left open after its file is deleted.
		assertFalse(openFiles().contains("zip_kov_ver2.mp3"));
	}

	@Test
	public void deleteRemovesServedFileAndTypeNamesIt() throws Exception {
		final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// getType answers with the served entry's file name rather than a MIME type.
		assertEquals("kov_ver2.mp3", resolver.getType(DATA));
		open();
		// Delete reports 0 rows even though it removes the file, and repeating it on the already
		// missing file also returns 0 without failing.
		assertEquals(0, resolver.delete(DATA, null, null));
		assertFalse(new File(databases(), "kov_ver2.mp3").exists());
		assertEquals(0, resolver.delete(DATA, null, null));
	}
}
