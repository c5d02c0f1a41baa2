/*
 * Serves a language database to callers through openFile, reading it from the app's bundled
 * assets. A request whose last path segment starts with "data" is served only when the host
 * keyboard app passes the version check. The zipped asset is then copied into the private
 * databases directory, unpacked beside it, and returned as a read-only descriptor. Any other
 * outcome launches PopupUpdate instead and returns null. delete removes the unpacked file.
 * openFile and delete both lock on the provider instance, so copying and unpacking cannot
 * interleave with a delete.
 */
package com.zendezo.language.kov.pack;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LanguagePackProvider extends ContentProvider {
	private final String logTag = "LanguagePackProvider";
	/**
	 * One name serves three roles: the asset name and the copied zip (both with zipPrefix), the
	 * entry inside the zip, and the unpacked output file.
	 */
	private final String dbFileName = "kov_ver2.mp3";
	private final String zipPrefix = "zip_";
	private final String dataSegment = "data";
	
	/**
	 * Expects pathToFile to end with a separator. Unpacks entry kov_ver2.mp3 from zip_kov_ver2.mp3
	 * into a sibling file in the same directory. Returns true only when the whole entry was
	 * written; failures are logged.
	 */
	private static boolean extractZip(String pathToFile) {

		// Both streams are declared outside the try so the finally block can close them; the
		// ZipFile itself is closed by try-with-resources.
		InputStream entryStream = null;
		FileOutputStream obj_out = null;
		try (ZipFile zipFile = new ZipFile(pathToFile + "zip_kov_ver2.mp3")) {

			ZipEntry zipEntry = zipFile.getEntry("kov_ver2.mp3");
			entryStream = zipFile.getInputStream(zipEntry);
			obj_out = new FileOutputStream(pathToFile + "kov_ver2.mp3");

			byte[] buff = new byte[512];
			int read = 0;

			while ((read = entryStream.read(buff)) > 0) {
				obj_out.write(buff, 0, read);
			}
			obj_out.flush();
			return true;
		} catch (Exception e) {
			Log.e("LanguagePackProvider", "Failed extractZip " + e.getMessage());
		} finally {
			try {
				if (obj_out != null)
					obj_out.close();
				if (entryStream != null) {
					entryStream.close();
				}
				// The copied zip is removed whether or not unpacking worked. For pathToFile
				// ".../app_databases/", ".../app_databases/zip_kov_ver2.mp3" is read and deleted,
				// and ".../app_databases/kov_ver2.mp3" is left behind.
				new File(pathToFile + "zip_kov_ver2.mp3").delete();
			} catch (Exception e) {
			}
		}

		return false;
	}
	
	/**
	 * Looks for the full app by exact package name, ignoring case. If it is found, its version is
	 * checked; otherwise the lite package is checked. The result is false only when the checked
	 * package reports a version code below 52.
	 */
	private static boolean isSlideItCompatible(Context context) {
		boolean isSlideItInstalled = false;
		try {
			List<ApplicationInfo> applications = context.getPackageManager()
					.getInstalledApplications(0);
			if (applications != null && applications.size() > 0) {
				for (int i = 0, length = applications.size(); i < length; i++) {
					ApplicationInfo application = applications.get(i);
					if (application != null) {
						String applicationPackageName = application.packageName;
						if (!TextUtils.isEmpty(applicationPackageName)) {
							if (applicationPackageName
									.equalsIgnoreCase("com.zendezo.slideit")) {
								isSlideItInstalled = true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		// When neither package is installed, getPackageInfo throws, the catch swallows it, and the
		// method reports the host as compatible.
		try {
			PackageInfo pinfo = null;
			if (isSlideItInstalled) {
				pinfo = context.getPackageManager().getPackageInfo(
						"com.zendezo.slideit", 0);
			} else {
				pinfo = context.getPackageManager().getPackageInfo(
						"com.zendezo.slideit.vt.lite", 0);
			}
			if (pinfo != null) {
				// Host versions below code 52 are treated as incompatible
				if (pinfo.versionCode < 52)
					return false;
			}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Overwrites outputPath rather than appending. Closes both streams either way, and any
	 * exception returns false.
	 */
	private static boolean copyFile(InputStream asset, String outputPath) {
		// The already-open asset stream is listed as a resource so it is closed together with the
		// output; the append flag false truncates an existing file.
		try (asset; OutputStream obj_out = new FileOutputStream(outputPath, false)) {

			byte[] buff = new byte[512];
			int read = 0;

			// read returns -1 at end of stream, which ends the loop.
			while ((read = asset.read(buff)) > 0) {
				obj_out.write(buff, 0, read);
			}
			obj_out.flush();
			return true;
		} catch (IOException e) {
			Log.e("LanguagePackProvider", "Failed copyFile " + e.getMessage());
			return false;
		} catch (Exception e) {
			Log.e("LanguagePackProvider", "Failed copyFile " + e.getMessage());
			return false;
		}
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		try {
			// Holds the same lock as openFile, so the file is not removed while it is being
			// rewritten.
			synchronized (this) {
				File dbPath = getContext().getDir("databases",
						Context.MODE_PRIVATE);
				String pathToDB = dbPath.getPath() + "/" + dbFileName;
				File dbFile = new File(pathToDB);
				if (dbFile.exists()) {
					dbFile.delete();
				}
			}
			// Reports 0 whether or not a file existed; only an exception yields -1.
			return 0;
		} catch (Exception e) {
			Log.e(logTag, "Failed delete " + e.getMessage());
			return -1;
		}
	}

	@Override
	public String getType(Uri uri) {
		return dbFileName;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		ParcelFileDescriptor fileDescriptor = null;
		try {
			synchronized (this) {
				{
					String pathSegment = uri.getLastPathSegment();
					if (!TextUtils.isEmpty(pathSegment)
							&& pathSegment.startsWith(dataSegment)) {
						// An incompatible host gets the update popup, and fileDescriptor stays
						// null.
						if (!isSlideItCompatible(getContext())) {
							Intent i = new Intent(getContext(),
									PopupUpdate.class);
							// NEW_TASK is required because a provider's context is not an
							// activity.
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra("com.zendezo.language.viewpopup",
									R.layout.viewalert_update);
							getContext().startActivity(i);
						} else {
							AssetManager am = getContext().getAssets();

							File dbPath = getContext().getDir("databases",
									Context.MODE_PRIVATE);
							String dbPathString = dbPath.getPath() + "/";

							// The && short-circuits, so extraction runs only after a successful
							// copy. Each call copies and unpacks again, overwriting the previous
							// file.
							if (copyFile(am.open(zipPrefix + dbFileName),
									dbPathString + zipPrefix + dbFileName)
									&& extractZip(dbPathString)) {
								fileDescriptor = ParcelFileDescriptor.open(
										new File(dbPathString + dbFileName),
										ParcelFileDescriptor.MODE_READ_ONLY);
							}
						}
					} else {
						// Segments that are empty or lack the "data" prefix also show the update
						// popup.
						Intent i = new Intent(getContext(), PopupUpdate.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("com.zendezo.language.viewpopup",
								R.layout.viewalert_update);
						getContext().startActivity(i);
					}
				}
			}
			// This is null when a popup was shown or when copying or unpacking failed.
			return fileDescriptor;
		} catch (IOException e) {
			Log.e(logTag, "Failed open file " + e.getMessage());
			return null;
		} catch (Exception e) {
			Log.e(logTag, "Failed open file " + e.getMessage());
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
