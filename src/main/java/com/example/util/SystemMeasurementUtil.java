/*
 * Reads the screen size in pixels from the current display metrics. Width and height swap when the
 * device rotates.
 */
package com.example.util;

import android.content.Context;

public class SystemMeasurementUtil {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
