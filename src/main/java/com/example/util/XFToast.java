/*
 * Shows a short toast from anywhere through the application instance, so no Activity is needed.
 */
package com.example.util;

import android.widget.Toast;

public class XFToast {

	public static void showTextShort(String text) {
		Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
	}
}
