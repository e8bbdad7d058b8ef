/*
 * Holds an integer status and a Remarks payload read from a JSON string with Gson.
 */
package com.drarono.eonreston.httpUtils;

import com.google.gson.Gson;

/**
 * 从http服务器获获取备注
 * 
 *
 */
public class Gson_downRemarks {
	private int status;
	private Gson_UpRemarks.Remarks data;




	public Gson_UpRemarks.Remarks getData() {
		return data;
	}
	public void setData(Gson_UpRemarks.Remarks data) {
		this.data = data;
	}
	
	public static Gson_downRemarks parse(String jsonStr) {
		Gson gson = new Gson();
		Gson_downRemarks device = null;
		try {
			// Any parse exception is swallowed, so callers get null on failure and must check for
			// it.
			device = gson.fromJson(jsonStr, Gson_downRemarks.class);
		} catch (Exception e) {
		}
		return device;
	}
	
}
