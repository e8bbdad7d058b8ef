/*
 * Stand-in for the Umeng social SDK's BaseShareContent (com.umeng.socialize.media), the common base
 * of the per-platform share contents that ShareDialog fills in (title, image, link).
 */
package com.umeng.socialize.media;

public abstract class BaseShareContent {

	private String title;
	private UMImage shareImage;
	private String targetUrl;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareImage(UMImage image) {
		this.shareImage = image;
	}

	public void setTargetUrl(String url) {
		this.targetUrl = url;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + title + ", " + shareImage + ", " + targetUrl + "]";
	}
}
