/*
 * Reads the bundled advice JSON asset into one string and takes data.version from it. It stores
 * the text in AdviceCommentDao only when that version is higher than the stored one, so repeated
 * calls write at most once per new asset version.
 */
package com.drarono.eonreston.dao;

import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the advice and comment texts that ship with the app (assets/advice_comment.json, the
 * same JSON as the cloud's advice download) into AdviceCommentDao, so that reports have texts
 * before anything is downloaded. A newer set already downloaded is kept.
 */
public class ReadAssetAdvice {
	private static final String TAG = ReadAssetAdvice.class.getSimpleName();
	private static final String ASSET_NAME = "advice_comment.json";

	public static void readAdvice() {
		InputStream in = null;
		try {
			in = SleepApplication.getScreenManager().getAssets().open(ASSET_NAME);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// The bytes are collected first and decoded once as UTF-8, so a multibyte character
			// split across two 4096-byte reads still decodes whole.
			String text = out.toString("UTF-8");
			int version = new JSONObject(text).getJSONObject("data").getInt("version");
			AdviceCommentDao dao = new AdviceCommentDao();
			// The comparison is strict: stored 3 with asset 3 writes nothing, while stored 2 with
			// asset 3 replaces the stored text.
			if (dao.getVersion() < version) {
				dao.setComment(text, version);
			}
			LogUtil.showMsg(TAG + " readAdvice version:" + version + ",stored:" + dao.getVersion());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
