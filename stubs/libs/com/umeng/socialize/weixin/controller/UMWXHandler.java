/*
 * Stand-in for the Umeng social SDK's UMWXHandler (com.umeng.socialize.weixin.controller), written
 * from its callers in this project (MainActivity, AccountManageActivity): the WeChat handler, for
 * chats or, with setToCircle(true), for Moments.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

	private boolean toCircle;

	/**
	 * The context, app ID and secret are ignored in this stub, whereas the SDK's WeChat handler
	 * uses them to reach WeChat.
	 */
	public UMWXHandler(Context context, String appId, String appSecret) {
	}

	public void setToCircle(boolean toCircle) {
		this.toCircle = toCircle;
	}

	@Override
	protected SHARE_MEDIA getPlatform() {
		return toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
	}
}
