/*
 * Builds a "uid=" cookie from the stored user id and adds it to a header map under the Cookie key,
 * after any cookie value already there.
 */
package com.example.util;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SessionHandler {
	private final static String COOKIE_KEY = "Cookie";

	private static String generateCookie(Context context) {
		StringBuilder cookie = new StringBuilder();
		cookie.append("uid=").append(PreferenceUtils.getUserId(context));
		Log.e("cookie", "cookie generated");
		return cookie.toString();
	}

	public static Map<String, String> addHeader(Context context, Map<String, String> header) {
		// replace a missing or empty header map with a new mutable one
		if (header == null || header.equals(Collections.emptyMap())) {
			header = new HashMap<String, String>();
		}
		String cookie = "";
		if (header.containsKey(COOKIE_KEY)) {
			// An existing value "a=1" becomes "a=1;uid=7" once the generated cookie is appended.
			cookie = header.get(COOKIE_KEY) + ";";
		}
		cookie = cookie + generateCookie(context);
		// A non-empty map passed in is changed in place, but callers must use the returned map,
		// since null or empty input gets a new one.
		header.put(COOKIE_KEY, cookie);
		return header;
	}

	public static String getCookie(Context context) {
		return generateCookie(context);
	}

}
