/*
 * Keeps the user's auto-start clock in step between the server and per-user local preferences.
 * Every local key is built in the "login" preferences from GlobalInfo.userInfo.userId, so the user
 * info must be set before any call. saveConfig2Server posts the clock on a background task. Back
 * on the main thread, it always stores the clock locally and sets the needs-sync flag to the
 * opposite of the upload result, so isConfigNeedSync later shows whether a retry is due.
 */
package com.drarono.eonreston.ui.help;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.drarono.eonreston.bean.BaseClock;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.JsonParser;
import com.drarono.eonreston.utils.LogUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoStartHelper {
    private static final String TAG = AutoStartHelper.class.getSimpleName();

    public static void saveConfig2Server(BaseClock autoStart, SleepCallBack callback) {
        new SaveConfigTask(autoStart, callback).execute();
    }

    public static void saveConfig2Local(BaseClock autoStart) {
        SharedPreferences loginPref = SleepApplication.getScreenManager()
                .getSharedPreferences("login", Context.MODE_PRIVATE);
        int userId = GlobalInfo.userInfo.userId;
        // For userId 42 the clock JSON is stored under "autoStart_42", overwriting any earlier
        // value.
        loginPref.edit().putString("autoStart_" + userId, autoStart.getJson()).commit();
    }

    public static boolean isConfigNeedSync() {
        SharedPreferences loginPref = SleepApplication.getScreenManager()
                .getSharedPreferences("login", Context.MODE_PRIVATE);
        int userId = GlobalInfo.userInfo.userId;
        // Returns false when the flag was never written, for example key "autoStart_42_needSyc" on
        // a new user.
        return loginPref.getBoolean("autoStart_" + userId + "_needSyc", false);
    }

    public static void setConfigNeedSync(boolean needSyc) {
        SharedPreferences loginPref = SleepApplication.getScreenManager()
                .getSharedPreferences("login", Context.MODE_PRIVATE);
        int userId = GlobalInfo.userInfo.userId;
        loginPref.edit().putBoolean("autoStart_" + userId + "_needSyc", needSyc).commit();
    }

    public static BaseClock getLocalConfig() {
        SharedPreferences loginPref = SleepApplication.getScreenManager()
                .getSharedPreferences("login", Context.MODE_PRIVATE);
        // Stays null when nothing is stored for this user or the stored text fails to parse; JSON
        // errors are printed, not thrown.
        BaseClock autoStart = null;
        int userId = GlobalInfo.userInfo.userId;
        String json = loginPref.getString("autoStart_" + userId, null);
        try {
            if (!TextUtils.isEmpty(json)) {
                autoStart = JsonParser.parseAutoStart(new JSONObject(json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return autoStart;
    }

    private static class SaveConfigTask extends AsyncTask<Void, Void, Boolean> {
        private BaseClock autoStart;
        private SleepCallBack callback;
        public SaveConfigTask(BaseClock autoStart, SleepCallBack callback) {
            this.autoStart = autoStart;
            this.callback = callback;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("flag", String.valueOf(autoStart.enable));
            args.put("weekday", String.valueOf(autoStart.getWeekRepeat()));
            args.put("hour", String.valueOf(autoStart.hour));
            args.put("minute", String.valueOf(autoStart.minute));
            try {
                String res = HttpUtil.sendPost(WebUrlConfig.URL_SET_AUTO_START_CONFIG, args);
                LogUtil.showMsg(TAG + " setAutoStart res:" + res);
                if (res != null) {
                    JSONObject object = new JSONObject(res);
                    int status = object.optInt("status");
                    // Only a parsed response whose status is 0 counts as success; a null response
                    // or any network or JSON exception returns false.
                    if (status == 0) {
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

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the main thread and saves the clock locally even when the upload failed, so
            // the local copy always holds the latest choice.
            saveConfig2Local(autoStart);
            if (result) {
                AutoStartHelper.setConfigNeedSync(false);
            } else {
                AutoStartHelper.setConfigNeedSync(true);
            }
            if (callback != null) {
                // Reports 0 on success and -1 on failure, with no data object.
                callback.sleepCallBack(result ? 0 : -1, null);
            }
        }
    }
}
