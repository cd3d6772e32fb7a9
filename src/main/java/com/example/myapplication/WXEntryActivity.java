/*
 * Empty subclass of WXCallbackActivity; everything it does is inherited.
 */
package com.example.myapplication;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{	
}
