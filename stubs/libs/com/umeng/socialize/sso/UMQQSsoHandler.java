/*
 * Stand-in for the Umeng social SDK's UMQQSsoHandler (com.umeng.socialize.sso), written from its
 * caller in this project (MainActivity): the QQ sign-in handler.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {

	/**
	 * The activity, app ID and key are ignored in this stub, whereas the SDK's QQ handler uses
	 * them to reach QQ.
	 */
	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
	}

	@Override
	protected SHARE_MEDIA getPlatform() {
		return SHARE_MEDIA.QQ;
	}
}
