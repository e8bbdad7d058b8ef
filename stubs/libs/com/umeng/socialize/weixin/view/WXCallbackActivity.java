/*
 * Stand-in for the Umeng social SDK's WXCallbackActivity (com.umeng.socialize.weixin.view), the base
 * of the app's WXEntryActivity that WeChat opens with a sign-in or share result. No WeChat client
 * talks to the stand-in, so there is never a result to hand on: it closes at once.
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
