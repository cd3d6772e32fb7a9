/*
 * Thin static wrapper that forwards debug messages to Android's Log.d under the caller's tag.
 */
package com.example.util;

import android.util.Log;

public class PLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
