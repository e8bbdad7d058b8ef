/*
 * Shows the bound BLE device's screen, with its title, firmware state and auto-start time, and
 * lets the user open an upgrade, a tutorial page or unbind the device. onCreate finds views,
 * attaches listeners and sets the title. onResume then redraws the firmware and auto-start values
 * from GlobalInfo each time the screen returns to the front. Clicks arrive in onSleepClick. An
 * unbind that the user confirms runs UnBindTask, which clears the global device, saves the device
 * JSON, broadcasts, restarts the device server through LoginHelper and closes the screen.
 * GlobalInfo.userInfo.bleDevice is read without a null check, so it must be set before this screen
 * opens.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.server.impl.OnlyRODeviceServerImpi;
import com.drarono.eonreston.ui.help.LoginHelper;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.view.LoadingDialog;
import com.drarono.eonreston.view.TipsDialog;
import com.drarono.eonreston.view.YesNoDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BleDeviceDetailActivity extends BaseActivity {
    private TextView tvAutoStart;
    private TextView tvFirmwareVer;
    private View layoutNewVer;
    /**
     * Marker for a newer firmware; whenever one of newVerIcon and tvFirmwareVer is shown, the
     * other is hidden.
     */
    private View newVerIcon;

    private View vAutoStart;
    private View vTutorial;
    private View vLine;
    /**
     * Shows the AM/PM label beside the auto-start time, only in 12-hour mode.
     */
    private TextView tvApm;

    private Button btnUnbind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restondetail);
        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        tvAutoStart = (TextView) findViewById(R.id.tv_status);
        tvApm = (TextView) findViewById(R.id.time_unit);
        vAutoStart = findViewById(R.id.auto_start);

        tvFirmwareVer = (TextView) findViewById(R.id.tv_firmwarever);
        layoutNewVer = findViewById(R.id.layout_ver);
        newVerIcon = findViewById(R.id.layout_new_ver);

        vTutorial = findViewById(R.id.layout_tutorial);
        vLine = findViewById(R.id.line);
        btnUnbind = (Button) findViewById(R.id.btn_unbind);
    }

    @Override
    public void initListener() {
        ivLeft.setOnClickListener(this);
        vAutoStart.setOnClickListener(this);
        layoutNewVer.setOnClickListener(this);
        vTutorial.setOnClickListener(this);
        btnUnbind.setOnClickListener(this);
    }

    @Override
    public void initUI() {
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);

        // Device type 1 gets the reston title and no tutorial row or separator; any other type is
        // treated as a pillow and shows both.
        if (GlobalInfo.userInfo.bleDevice.getDeviceType() == 1) {
            tvTitle.setText(R.string.reston);
            vTutorial.setVisibility(View.GONE);
            vLine.setVisibility(View.GONE);
        } else {
            tvTitle.setText(R.string.pillow);
            vTutorial.setVisibility(View.VISIBLE);
            vLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When nox is set, the current version name is shown and no upgrade marker appears,
        // whatever the version codes are.
        if (GlobalInfo.userInfo.nox != null) {
            newVerIcon.setVisibility(View.GONE);
            tvFirmwareVer.setVisibility(View.VISIBLE);
            tvFirmwareVer.setText(GlobalInfo.bleVerInfo.curVerName);
        } else if (GlobalInfo.bleVerInfo.curVerCode > 0) {
            if (GlobalInfo.bleVerInfo.newVerCode > GlobalInfo.bleVerInfo.curVerCode) {
                // showNewVer
                tvFirmwareVer.setVisibility(View.GONE);
                newVerIcon.setVisibility(View.VISIBLE);
            } else {
                newVerIcon.setVisibility(View.GONE);
                tvFirmwareVer.setVisibility(View.VISIBLE);
                tvFirmwareVer.setText(GlobalInfo.bleVerInfo.curVerName);
            }
        } else {
            // Only the text changes here, so the visibility left by an earlier resume stays as it
            // was.
            tvFirmwareVer.setText(R.string.reston_not_connect);
        }

        initAutoStartStatus();
    }

    /**
     * Starts from the "off" text and replaces it only when autoStart.enable is 1, so any other
     * value shows off with the AM/PM label hidden.
     */
    private void initAutoStartStatus() {
        String autoStartStatus = getString(R.string.sleep_remind_off);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvAutoStart.getLayoutParams();
        if (GlobalInfo.userInfo.bleDevice.autoStart.enable == 1) {
            if (TimeUtill.HourIs24()) {
                tvApm.setVisibility(View.INVISIBLE);
                // 24-hour mode formats both the hour and the minute with StringUtil.DF_2, joined
                // by a colon.
                autoStartStatus =
                        new StringBuilder(StringUtil.DF_2.format(GlobalInfo.userInfo.bleDevice.autoStart.hour)).append(":")
                                .append(StringUtil.DF_2.format(GlobalInfo.userInfo.bleDevice.autoStart.minute)).toString();
            } else {
                tvApm.setVisibility(View.VISIBLE);
                if (TimeUtill.isAM(GlobalInfo.userInfo.bleDevice.autoStart.hour, GlobalInfo.userInfo.bleDevice.autoStart.minute)) {
                    tvApm.setText(R.string.am);
                } else {
                    tvApm.setText(R.string.pm);
                }

                // 12-hour mode converts the hour with TimeUtill.getHour12 and prints it with
                // String.valueOf, so the hour is not run through DF_2.
                autoStartStatus =
                        new StringBuilder(String.valueOf(TimeUtill.getHour12(GlobalInfo.userInfo.bleDevice.autoStart.hour))).append(":")
                                .append(StringUtil.DF_2.format(GlobalInfo.userInfo.bleDevice.autoStart.minute)).toString();
                // The right margin is set only in this branch; the other branches do not reset it,
                // so it remains on the params for later calls.
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dp8);
            }
        } else {
            tvApm.setVisibility(View.INVISIBLE);
        }

        tvAutoStart.setText(autoStartStatus);
        // The params are set again so a changed margin takes effect.
        tvAutoStart.setLayoutParams(params);
    }

    @Override
    public void onSleepClick(View v) {
        if (v == ivLeft) {
            exit();
        } else if (v == vAutoStart) {
            startActivity(AutoStartActivity.class);
        } else if (v == layoutNewVer) {
            // The upgrade path only opens when the server is an OnlyRODeviceServerImpi and a newer
            // code exists; in all other cases the click does nothing.
            if (server != null && server instanceof OnlyRODeviceServerImpi) {
                OnlyRODeviceServerImpi robs = (OnlyRODeviceServerImpi) server;
                if (GlobalInfo.bleVerInfo.curVerCode > 0) {
                    if (GlobalInfo.bleVerInfo.newVerCode > GlobalInfo.bleVerInfo.curVerCode) {
                        // A collect state of 1 blocks the upgrade with a tip instead of opening
                        // UpgradeActivity.
                        if (robs.getCollectState() == 1) {
                            DialogUtil.showTips(mContext, R.string.reston_moniting_canot_upgrade);
                        } else {
                            Intent intent = new Intent(mContext, UpgradeActivity.class);
                            // Stored as a short, so the receiver must read it as a short extra.
                            intent.putExtra("type", (short) 1);
                            startActivity4I(intent);
                        }
                    }
                }
            }
        } else if (v == vTutorial) {
            // 教程
            Intent intent = new Intent(mContext, WebViewUI.class);
            intent.putExtra("WebViewTitle", getString(R.string.title_pillow_instruction));
            // The URL ends in "?lang=en" unless SleepUtil reports Simplified Chinese, in which
            // case it ends in "?lang=zh".
            String lang = "en";
            if (SleepUtil.isSimpleChinese(mContext)) {
                lang = "zh";
            }
            intent.putExtra("LoadURL", new StringBuilder(WebUrlConfig.URL_PILLOW_INSTRUCTION).append("?lang=").append(lang).toString());
            startActivity4I(intent);
        } else if (v == btnUnbind) {
            // Same collect-state test as the upgrade path; only a state other than 1 reaches the
            // confirmation dialog.
            if (server.getCollectState() == 1) {
                // 正在监测 不能解绑
                TipsDialog dialog = new TipsDialog(mContext);
                dialog.setInfo(0, R.string.reston_moniting);
                dialog.show();
            } else {
                warnDialog = new YesNoDialog(mContext);
                warnDialog.setInfo(R.string.unbind_reston_title, R.string.unbind_reston_tips);
                warnDialog.setBtnLabel(R.string.ok, R.string.cancel);
                warnDialog.setOnYesBtnClickListener(onBtnYesClick);
                warnDialog.show();
            }
        }
    }

    /**
     * Kept in a field so onBtnYesClick can dismiss it.
     */
    private YesNoDialog warnDialog;

    private View.OnClickListener onBtnYesClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            warnDialog.dismiss();
            new UnBindTask(mContext).execute();
        }
    };

    /**
     * errMsg carries the server's message from doInBackground to onPostExecute; it stays null when
     * there is no response or an exception is thrown.
     */
    class UnBindTask extends BaseTask<Void, Void, Boolean> {
        String errMsg;
        LoadingDialog loadingDialog;

        UnBindTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExe() {
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // deviceType deviceId
                HashMap<String, String> args = new HashMap<>();
                args.put("deviceType", String.valueOf(GlobalInfo.userInfo.bleDevice.getDeviceType()));
                args.put("deviceId", GlobalInfo.userInfo.bleDevice.deviceId);

                String res = HttpUtil.sendPost(WebUrlConfig.URL_UNBIND_DEVICE, args);
                LogUtil.showMsg(TAG + " unbind res:" + res);
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    // optInt gives 0 when "status" is absent, so a JSON object without that key is
                    // taken as success.
                    int error = json.optInt("status");
                    if (error == 0) {
                        GlobalInfo.userInfo.bleDevice = null;
                        // Resetting curVerCode to 0 makes a later firmware display fall back to
                        // the not-connected text unless nox is set.
                        GlobalInfo.bleVerInfo.curVerCode = 0;

                        SharedPreferences loginPref = getSharedPreferences("login", 0);
                        // Rewrites "deviceInfo" with no BLE device and the current nox; commit
                        // writes synchronously on this background thread.
                        loginPref.edit().putString("deviceInfo", SleepUtil.getDeviceJson(null, GlobalInfo.userInfo.nox)).commit();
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
            // The server is closed before LoginHelper builds a new one, and both happen only after
            // the success tip is dismissed; 1500 is the duration passed to showTips.
            if (result) {
                Intent intent = new Intent("com.medicatech.pelrerex.RestOn_FullPower");
                sendBroadcast(intent);

                DialogUtil.showTips(mContext, R.string.unbind_success, 1500, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LogUtil.showMsg(TAG + " unbind reston close server------------");
                        server.closeServer();
                        LoginHelper.initDeviceServer();
                        exit();
                    }
                });
            } else {
                // Falls back to the generic failure text when the server gave no message or the
                // request never returned one.
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.unbind_fail);
                }
                DialogUtil.showTips(mContext, errMsg);
            }
        }
    }
}
