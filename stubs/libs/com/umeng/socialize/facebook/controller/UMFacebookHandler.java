/*
 * Stand-in for the Umeng social SDK's UMFacebookHandler (com.umeng.socialize.facebook.controller),
 * written from its caller in this project (MainActivity): the Facebook handler.
 */
package com.umeng.socialize.facebook.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMFacebookHandler extends UMSsoHandler {

	public UMFacebookHandler(Activity activity) {
	}

	@Override
	protected SHARE_MEDIA getPlatform() {
		return SHARE_MEDIA.FACEBOOK;
	}
}
