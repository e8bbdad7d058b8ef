/*
 * Stand-in for the Umeng social SDK's UMImage (com.umeng.socialize.media), written from its caller
 * in this project (ShareDialog): an image file to share.
 */
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage {

	private final File file;

	public UMImage(Context context, File file) {
		this.file = file;
	}

	@Override
	public String toString() {
		return "UMImage[" + file + "]";
	}
}
