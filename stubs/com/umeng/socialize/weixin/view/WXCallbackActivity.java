/*
 * Stand-in for the WeChat share callback of Umeng's social SDK, which no registry serves. WeChat
 * itself cannot be had here, so the callback has nothing to hand on: it closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
