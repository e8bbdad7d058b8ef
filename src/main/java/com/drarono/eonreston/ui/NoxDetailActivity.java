/*
 * Shows and edits settings for the bound Nox device, reading its state from GlobalInfo.userInfo.
 * onCreate runs findView, initListener and initUI in that order, since listeners and labels need
 * the views to be found first. onSleepClick routes each tapped row: the tutorial, Wi-Fi and
 * sleep-clock rows open other screens, the temperature row runs ChangeTempUnitTask, and the unbind
 * button runs UnBindTask after a confirmation dialog. Both tasks post to the server off the main
 * thread. Only when the server answers with a success status do they write the result back into
 * GlobalInfo, the "login" preferences and the screen.
 */
package com.drarono.eonreston.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.NoxClockSleep;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.ui.help.ClockHelper;
import com.drarono.eonreston.ui.help.LoginHelper;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.view.LoadingDialog;
import com.drarono.eonreston.view.PopupOptionDialog;
import com.drarono.eonreston.view.TipsDialog;
import com.drarono.eonreston.view.YesNoDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nox设置界面
 */
public class NoxDetailActivity extends BaseActivity {
    private View layoutNewVer;
    private View newVerIcon;
    private View layoutTempUnit;
    private View layoutUseTutorial;
    private View layoutChangeWiFi;
    private TextView tvFirmwareVer;
    private TextView tvTempUnit;
    /**
     * Labels loaded from R.array.temp_unit in initUI. A stored unit value u is shown as tempUnit[u
     * - 1], so units are 1-based while the array is 0-based.
     */
    private String[] tempUnit;
    private Button btnUnbind;

    private TextView tv_current_wifi;
    private View layout_sleepclock;
    private TextView tv_sleepclock_status;
    /**
     * Copy of GlobalInfo.userInfo.noxClockSleep taken by setClockSleep. It is null when no
     * clock-sleep record is present.
     */
    NoxClockSleep noxClockSleep;


    /**
     * Kept as a field so onBtnYesClick can dismiss the same dialog it was attached to.
     */
    private YesNoDialog warnDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lunadetail);

        findView();

        initListener();

        initUI();
    }

    @Override
    public void findView() {
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        tvFirmwareVer = (TextView) findViewById(R.id.tv_firmwarever);
        tvTempUnit = (TextView) findViewById(R.id.tv_temp_unit);

        tv_sleepclock_status= (TextView) findViewById(R.id.tv_sleepclock_status);
        tv_current_wifi=     (TextView)findViewById(R.id.tv_current_wifi);

        layoutNewVer = findViewById(R.id.layout_ver);
        newVerIcon = findViewById(R.id.layout_new_ver);
        layoutTempUnit = findViewById(R.id.layout_temp);
        layoutUseTutorial = findViewById(R.id.layout_tutorial);
        layoutChangeWiFi = findViewById(R.id.tv_change_wifi);
        layout_sleepclock= findViewById(R.id.layout_sleepclock);
        btnUnbind = (Button) findViewById(R.id.btn_unbind);
    }

    @Override
    public void initListener() {
        ivLeft.setOnClickListener(this);
        layoutNewVer.setOnClickListener(this);
        layoutTempUnit.setOnClickListener(this);
        layoutUseTutorial.setOnClickListener(this);
        layoutChangeWiFi.setOnClickListener(this);
        layout_sleepclock.setOnClickListener(this);
        btnUnbind.setOnClickListener(this);
    }

    @Override
    public void initUI() {
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        tvTitle.setText(R.string.nox);

        tempUnit = getResources().getStringArray(R.array.temp_unit);

        LogCustom.w("111", "*****NoxDetailActivity   initUI    GlobalInfo.userInfo.nox:  " + GlobalInfo.userInfo.nox);
        LogCustom.w(TAG, "initUI    GlobalInfo.userInfo.nox:  " + GlobalInfo.userInfo.nox);

        // Needs nox to be non-null and tempUnit to lie between 1 and the array length. For
        // example, a stored value of 2 shows the second array entry.
        tvTempUnit.setText(tempUnit[GlobalInfo.userInfo.nox.tempUnit - 1]);
        tvFirmwareVer.setVisibility(View.VISIBLE);
        // The new-version icon is always hidden here, and tapping layoutNewVer does nothing in
        // onSleepClick.
        newVerIcon.setVisibility(View.GONE);

        tvFirmwareVer.setText(GlobalInfo.userInfo.nox.versionName);

        setClockSleep();
        // Falls back to an empty string, so a missing clock-sleep record leaves the label blank
        // instead of failing.
        tv_current_wifi.setText(GlobalInfo.userInfo.noxClockSleep==null ? "" : GlobalInfo.userInfo.noxClockSleep.wifi);
    }

    /**
     * Picks the open or closed label. Only a non-null record with isClockSleep true counts as
     * open; null or false both show closed.
     */
    private void setClockSleep()
    {
        noxClockSleep = GlobalInfo.userInfo.noxClockSleep;
        LogCustom.w(TAG, "initUI    noxClockSleep:  " + noxClockSleep );

        if(noxClockSleep!=null && noxClockSleep.isClockSleep)
        {
            tv_sleepclock_status.setText(getString(R.string.sleepclock_set_open));
        }else{
            tv_sleepclock_status.setText(getString(R.string.sleepclock_set_close));
        }
    }

    @Override
    protected void onResume() {
        // Re-reads the global record each time the screen returns to the front. A change made
        // while another screen, such as ClockSleepActivity, was on top is then shown on return.
        setClockSleep();
        super.onResume();
    }

    @Override
    public void onSleepClick(View v) {
        // Dispatches by comparing the clicked view's identity with the fields filled in findView.
        if (v == ivLeft) {
            exit();
        } else if (v == layoutNewVer) {

        } else if (v == layoutUseTutorial) {
            Intent intent = new Intent(mContext, WebViewUI.class);
            intent.putExtra("WebViewTitle", getString(R.string.title_nox_instruction));

            // The tutorial page language is "zh" only for simplified Chinese and "en" for
            // everything else. It is passed to the page as a lang query parameter.
            String s = "en";
            if(SleepUtil.isSimpleChinese(mContext)){
                s="zh";
            }
            intent.putExtra("LoadURL", WebUrlConfig.URL_NOX_INSTRUCTION+"?lang="+s);
            startActivity4I(intent);
        } else if (v == layoutChangeWiFi) {
            Intent intent = new Intent(mContext, ConfigureLuna1Activity.class);
            intent.putExtra("from", "NoxDetail");
            startActivity4I(intent);
        } else if (v == layoutTempUnit) {
            // The menu shows the same tempUnit labels, so a menu position maps directly to an
            // array index.
            PopupOptionDialog optionDialog = new PopupOptionDialog(mContext);
            optionDialog.setMenuItems(tempUnit);
            optionDialog.setOnItemClickListener(new PopupOptionDialog.OnItemClickListener() {
                @Override
                public void onItemClick(PopupOptionDialog dialog, int position) {
                    // Menu positions are 0-based while units are 1-based: picking position 0 sends
                    // unit 1. No request is sent when the picked unit equals the current one.
                    byte tmp = (byte) (position + 1);
                    if (GlobalInfo.userInfo.nox.tempUnit != tmp) {
                        new ChangeTempUnitTask(mContext, tmp).execute();
                    }
                }
            });
            optionDialog.show();
        } else if (v == btnUnbind) {
            // 如果正在采集数据就不允许解绑
            if (server.getCollectState() == 1) {
                TipsDialog dialog = new TipsDialog(mContext);
                dialog.setInfo(0, R.string.reston_moniting);
                dialog.show();
            } else {
                // Unbinding needs a second confirmation. UnBindTask starts only from
                // onBtnYesClick, never directly from this click.
                warnDialog = new YesNoDialog(mContext);
                warnDialog.setInfo(R.string.warn, R.string.unbind_reston_tips);
                warnDialog.setBtnLabel(R.string.ok, R.string.cancel);
                warnDialog.setOnYesBtnClickListener(onBtnYesClick);
                warnDialog.show();
            }
        } else if (v == layout_sleepclock) {
            Intent intent = new Intent(this, ClockSleepActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        }
    }

    /**
     * Saves a new temperature unit on the server and applies it locally only after the server
     * answers with status 0. The loading dialog shown in onPreExe covers the screen until
     * onPostExecute dismisses it.
     */
    class ChangeTempUnitTask extends BaseTask<Void, Void, Boolean> {
        byte unit;
        LoadingDialog loadingDialog;
        String errMsg;

        ChangeTempUnitTask(Context context, byte uinit) {
            super(context);
            unit = uinit;
        }

        @Override
        protected void onPreExe() {
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.waiting);
            // Non-cancelable, so the user cannot act on the screen before the request result is
            // applied.
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> args = new HashMap<String, String>();
                // Sends the unit as its decimal string; for example, unit 2 becomes "2".
                args.put("temperatureType", String.valueOf(unit));

                String res = HttpUtil.sendPost(WebUrlConfig.URL_EDIT_USER_EXT_INFO, args);
                LogUtil.showMsg(TAG + " tempunit task res:" + res);
                // A null response, a non-zero status and any caught exception all end in false.
                // Only a non-zero status also fills errMsg, taken from the "msg" field.
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    if (json.optInt("status") == 0) {
                        return true;
                    } else {
                        errMsg = json.optString("msg");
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
            loadingDialog.dismiss();
            if (result) {
                // Updates the shared user info, the label and the persisted "tempUnit" preference
                // together, so all three agree after a successful save.
                GlobalInfo.userInfo.nox.tempUnit = unit;
                tvTempUnit.setText(tempUnit[unit - 1]);
                SharedPreferences loginPref = getSharedPreferences("login", MODE_PRIVATE);
                loginPref.edit().putInt("tempUnit", unit).commit();
            } else {
                // Shows the server's message when one was given, otherwise the generic
                // save-failure text.
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.save_data_fail);
                }
                DialogUtil.showTips(mContext, errMsg);
            }
        }
    }


    /**
     * 解绑
     */
    class UnBindTask extends BaseTask<Void, Void, Boolean> {
        LoadingDialog loadingDialog;
        String errMsg;

        UnBindTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExe() {
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.show();
        }

        /**
         * Asks the server to unbind the Nox identified by GlobalInfo.userInfo.nox.deviceId. On
         * status 0 it clears the global nox record, resets the Nox version code and rewrites the
         * saved deviceInfo preference from bleDevice alone. All of this happens on the background
         * thread, before true is returned.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> args = new HashMap<String, String>();
                args.put("deviceType", String.valueOf(2));
                args.put("deviceId", GlobalInfo.userInfo.nox.deviceId);

                String res = HttpUtil.sendPost(WebUrlConfig.URL_UNBIND_DEVICE, args);
                LogUtil.showMsg(TAG + " unbind res:" + res);
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    if (json.optInt("status") == 0) {
                        GlobalInfo.userInfo.nox = null;
                        GlobalInfo.noxVerInfo.curVerCode = 0;
                        // 将信息重新保存（去掉nox备份信息）
                        SharedPreferences loginPref = getSharedPreferences("login", MODE_PRIVATE);
                        // commit() writes synchronously; this is fine here because the call runs
                        // inside doInBackground.
                        loginPref.edit().putString("deviceInfo", SleepUtil.getDeviceJson(GlobalInfo.userInfo.bleDevice, null)).commit();
                        return true;
                    } else {
                        errMsg = json.optString("msg");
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
            loadingDialog.dismiss();
            if (result) {
                // 设置闹钟
                if (GlobalInfo.clocks.size() > 0) {
                    // Only the first clock in GlobalInfo.clocks is set again through ClockHelper;
                    // an empty list skips this step.
                    SmartClock clock = GlobalInfo.clocks.get(0);
                    ClockHelper.setAlarmClock(mContext, clock);
                }
                // The success tip stays up for 1500 ms. The teardown in onDismiss runs only once
                // the tip is dismissed.
                DialogUtil.showTips(mContext, R.string.unbind_success, 1500, new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // 解绑成功后关闭当前连接，并重新初始化设备服务
                        LogUtil.showMsg(TAG + " unbind luna close server------------");
                        // The old connection is closed before LoginHelper.initDeviceServer sets up
                        // a new one, and only then does the screen exit.
                        server.closeServer();
                        LoginHelper.initDeviceServer();
                        exit();
                    }
                });
            } else {
                // Falls back to the generic unbind-failure text when the server gave no message.
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.unbind_fail);
                }
                DialogUtil.showTips(mContext, errMsg);
            }
        }
    }

    /**
     * Confirmation handler for warnDialog. It closes the dialog first, then starts UnBindTask,
     * which shows its own loading dialog.
     */
    private View.OnClickListener onBtnYesClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            warnDialog.dismiss();
            new UnBindTask(mContext).execute();
        }
    };
}
