/*
 * Picks a writable app folder, preferring external storage.
 */
package com.example.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {

	/**
	 * The app's folder on external storage, or its internal files folder when none is mounted.
	 */
	public static String getExternalPath(Context context) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// getExternalFilesDir can return null even while storage is mounted, so the fallback
			// below covers that case as well.
			dir = context.getExternalFilesDir(null);
		}
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getPath();
	}
}
