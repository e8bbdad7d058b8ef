/*
 * Posts a caller-supplied map of form fields to the version-upload endpoint in the background and
 * reports success as a Boolean.
 */
package com.drarono.eonreston.ui.help;

import android.os.AsyncTask;

import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadDeviceVersionTask extends AsyncTask<Void, Void, Boolean> {
	private String TAG = UploadDeviceVersionTask.class.getSimpleName();
	private HashMap<String, String> args;
	
	public UploadDeviceVersionTask(HashMap<String, String> args){
		this.args = args;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// The args map is sent as given and is also logged together with the reply.
			String res = HttpUtil.sendPost(WebUrlConfig.URL_UPLOAD_VERSION, args);
			LogUtil.showMsg(TAG + " args:" + args + ",res:" + res);
			// True only for a non-null reply that parses to JSON with status 0, where a missing
			// status also reads as 0; a null reply or any network or JSON exception yields false.
			if(res != null){
				JSONObject jo = new JSONObject(res);
				if(jo.optInt("status")==0){
					return true;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
}
