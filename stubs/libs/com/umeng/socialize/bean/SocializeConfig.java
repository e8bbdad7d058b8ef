/*
 * Stand-in for the Umeng social SDK's SocializeConfig (com.umeng.socialize.bean), written from its
 * caller in this project (MainActivity): the settings shared by the share services, i.e. which
 * platforms were added and whether the SDK shows its own toasts.
 */
package com.umeng.socialize.bean;

import android.app.Activity;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.EnumSet;
import java.util.Set;

public class SocializeConfig {

	private static final SocializeConfig INSTANCE = new SocializeConfig();

	private final Set<SHARE_MEDIA> platforms = EnumSet.noneOf(SHARE_MEDIA.class);
	private boolean showToast = true;

	public static SocializeConfig getSocializeConfig() {
		return INSTANCE;
	}

	/** Stops the SDK's own toasts about share results. */
	public void closeToast() {
		showToast = false;
	}

	public boolean isShowToast() {
		return showToast;
	}

	/** Adds a platform that is reached through its own app (no sign-in handler). */
	public void supportAppPlatform(Activity activity, SHARE_MEDIA platform, String appKey, boolean isSupport) {
		if (isSupport) {
			platforms.add(platform);
		} else {
			platforms.remove(platform);
		}
	}

	/** Called by UMSsoHandler.addToSocialSDK. */
	public void addPlatform(SHARE_MEDIA platform) {
		platforms.add(platform);
	}

	public boolean isSupported(SHARE_MEDIA platform) {
		return platforms.contains(platform);
	}

	/**
	 * The handler waiting for the result of the sign-in activity started with requestCode. The
	 * stand-in never starts a sign-in activity, so no result belongs to a handler: null.
	 */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
