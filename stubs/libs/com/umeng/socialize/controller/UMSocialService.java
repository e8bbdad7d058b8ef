/*
 * Stand-in for the Umeng social SDK's UMSocialService (com.umeng.socialize.controller), written from
 * its callers in this project (MainActivity, ShareDialog, AccountManageActivity). It is a plain
 * stand-in, not a share client: it keeps what is to be shared, and every share ends as not done
 * with code NO_AUTH (-101, no account on the platform), the failure the app reports to the user.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;

public class UMSocialService {

	/** The result code of a share that was not done because no platform account is signed in. */
	public static final int NO_AUTH = -101;

	private static final String TAG = "UMSocialService";

	private final String descriptor;
	private UMImage shareImage;
	private String appWebSite;
	private BaseShareContent shareMedia;

	UMSocialService(String descriptor) {
		this.descriptor = descriptor;
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	public void setShareImage(UMImage image) {
		shareImage = image;
	}

	public void setAppWebSite(String url) {
		appWebSite = url;
	}

	public void setShareMedia(BaseShareContent content) {
		shareMedia = content;
	}

	/**
	 * Shares the content set before to platform: listener.onStart() now, then
	 * onComplete(platform, NO_AUTH, entity) on the main thread.
	 */
	public void postShare(final Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		Log.d(TAG, descriptor + " share to " + platform + " (supported " + getConfig().isSupported(platform)
				+ ", image " + shareImage + ", site " + appWebSite + ", content " + shareMedia + "): not done");
		if (listener != null) {
			listener.onStart();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (getConfig().isShowToast()) {
					Toast.makeText(context, "Share failed [" + NO_AUTH + "]", Toast.LENGTH_SHORT).show();
				}
				if (listener != null) {
					listener.onComplete(platform, NO_AUTH, new SocializeEntity(descriptor));
				}
			}
		});
	}
}
