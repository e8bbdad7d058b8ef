/*
 * Reads the cloud's plain status answer with Gson; callers must check parse's result for null
 * before asking getStatus.
 */
package com.drarono.eonreston.bean;

import com.google.gson.Gson;

/**
 * The cloud's plain answer {status, msg, data}; status 0 means success.
 */
public class HttpResult {
	private int status;

	public int getStatus() {
		return status;
	}

	/**
	 * Null for a null, empty or unreadable answer.
	 */
	public static HttpResult parse(String json) {
		HttpResult result = null;
		try {
			result = new Gson().fromJson(json, HttpResult.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The exception is only printed, so a null result is the sole sign of failure.
		return result;
	}
}
