/*
 * Stand-in for the Umeng social SDK's UMSsoHandler (com.umeng.socialize.sso), written from its
 * callers in this project (MainActivity, AccountManageActivity): a platform's sign-in handler.
 * addToSocialSDK adds the platform to the shared config. The stand-in signs in nowhere: a sign-in
 * result handed to authorizeCallBack ends as not signed in.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.utils.Log;

public abstract class UMSsoHandler {

	private static final String TAG = "UMSsoHandler";

	/** The platform this handler signs in to. */
	protected abstract SHARE_MEDIA getPlatform();

	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().addPlatform(getPlatform());
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, getPlatform() + " sign-in result " + resultCode + ": not signed in (stand-in)");
	}
}
