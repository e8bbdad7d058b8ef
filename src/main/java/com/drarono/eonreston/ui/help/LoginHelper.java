/*
 * Loads the signed-in user's state and opens the matching device connection. initDeviceServer
 * picks a DeviceServer type from which devices GlobalInfo.userInfo holds and stores it on the
 * application. connAndLogin then uses that server to log in, turning each result into a message
 * for a SocketHandler, which shows or dismisses a connecting dialog and can ask the system to turn
 * Bluetooth on. loginOffLine rebuilds the global user, friend, device, clock and sleep settings
 * from local storage, then calls initDeviceServer. So the server always matches the devices it has
 * just loaded.
 */
package com.drarono.eonreston.ui.help;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.BaseClock;
import com.drarono.eonreston.bean.SleepHelperConfig;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.config.SleepConfig;
import com.drarono.eonreston.fragment.SleepFragment;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.AppDeviceServerImpi;
import com.drarono.eonreston.server.impl.LightAndRODeviceServer;
import com.drarono.eonreston.server.impl.OnlyNoxServer;
import com.drarono.eonreston.server.impl.OnlyRODeviceServerImpi;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.JsonParser;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.view.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginHelper {
    static final String TAG = LoginHelper.class.getSimpleName();
    /**
     * Message code posted before a connection attempt starts. It differs from the login results 0
     * and 256 (0x0100), so SocketHandler can tell all three apart.
     */
    private static final int MSG_START_CONNECT = 0x0200;
    /**
     * Error value a failed login may carry as its Integer data. It is passed to the handler as a
     * message code of its own so the UI can prompt for Bluetooth.
     */
    public static final int ERR_BLUETOOTH_NOT_OPEN = 0x0300;

    /**
     * 初始化设备连接服务
     * 根据当前用户绑定的设备（nox / 蓝牙设备）选择对应的服务实现
     */
    public static void initDeviceServer() {
        SleepApplication application = SleepApplication.getScreenManager();
        DeviceServer server = application.getDeviceServer();
        // There are four outcomes. A nox with no Bluetooth device gives OnlyNoxServer, and a nox
        // plus a Bluetooth device gives LightAndRODeviceServer. A Bluetooth device alone gives
        // OnlyRODeviceServerImpi, and neither gives the shared AppDeviceServerImpi instance.
        // GlobalInfo.userInfo must already be set.
        if (GlobalInfo.userInfo.nox != null) {
            if (GlobalInfo.userInfo.bleDevice == null) {
                // A server already of the wanted type is kept as is. Any other server is closed
                // first, so the old connection is shut down before its replacement is stored.
                if (server == null || !(server instanceof OnlyNoxServer)) {
                    if (server != null)
                        server.closeServer();
                    server = new OnlyNoxServer();
                }
            } else {
                if (server == null || server instanceof OnlyNoxServer || !(server instanceof LightAndRODeviceServer)) {
                    if (server != null)
                        server.closeServer();
                    server = new LightAndRODeviceServer();
                }
            }
        } else {
            if (GlobalInfo.userInfo.bleDevice != null) {
                if (server == null || !(server instanceof OnlyRODeviceServerImpi)) {
                    if (server != null)
                        server.closeServer();
                    server = new OnlyRODeviceServerImpi(application);
                }
            } else {
                if (server == null || !(server instanceof AppDeviceServerImpi)) {
                    if (server != null)
                        server.closeServer();
                    server = AppDeviceServerImpi.getInstance(application);
                }
            }

        }
        LogUtil.showMsg(TAG + " initDeviceServer server:" + server);
        // The chosen server, new or kept, is stored on the application, where connAndLogin reads
        // it.
        application.setDeviceServer(server);
    }

    /**
     * 连接并登录设备，登录成功后获取设备版本
     */
    public static void connAndLogin(final SocketHandler handler) {
        // When no server has been set up yet, nothing happens and the handler gets no message, not
        // even MSG_START_CONNECT.
        final DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
        if (server != null) {
            // Posted before connecting so the handler can show its dialog. A later message 0, 256
            // or ERR_BLUETOOTH_NOT_OPEN dismisses it.
            handler.sendEmptyMessage(MSG_START_CONNECT);
            // Without a nox device an empty id is passed, as happens for Bluetooth-only and
            // app-only users.
            final String deviceId = GlobalInfo.userInfo.nox == null ? "" : GlobalInfo.userInfo.nox.deviceId;
            server.ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT, deviceId,
                    new SleepCallBack() {
                        public void sleepCallBack(int resCode, Object data) {
                            LogUtil.showMsg(TAG + " connAndLogin res:" + resCode + ",obj:" + data);
                            // Result codes other than 0 and 256 are only logged and send nothing
                            // to the handler, so the dialog stays up.
                            switch (resCode) {
                                // 登录成功
                                case 0:
                                    // A successful login is not reported at once. The device
                                    // version is requested first, and the handler gets 0 when that
                                    // call answers, whatever its result code.
                                    server.getDeviceVersion(deviceId, new SleepCallBack() {
                                        public void sleepCallBack(int resCode, Object data) {
                                            handler.sendEmptyMessage(0);
                                        }
                                    });
                                    break;
                                // 登录失败
                                case 256:
                                    // A failed login turns auto-stop of sleep off before the
                                    // failure is reported.
                                    SleepFragment.setAutoStopSleep(false);
                                    if (data != null && data instanceof Integer) {
                                        int errCode = ((Integer) data).intValue();
                                        // Bluetooth being off is reported as its own message. Any
                                        // other failure goes out as message 256 with the original
                                        // data in obj.
                                        if (errCode == ERR_BLUETOOTH_NOT_OPEN) {
                                            handler.sendEmptyMessage(ERR_BLUETOOTH_NOT_OPEN);
                                            break;
                                        }
                                    }
                                    handler.obtainMessage(256, 0, 0, data).sendToTarget();
                                    break;
                            }
                        }

                    });
        }
    }

    public static interface INotNeedConnect {
        public void notNeedConnect();
    }


    /**
     * Handles connAndLogin's messages on the Looper of the thread that creates it. Creating it on
     * the main thread therefore lets it show and dismiss the dialog.
     */
    public static abstract class SocketHandler extends Handler {
        /**
         * When false, no dialog is created, and the dismiss branches find connectDialog null and
         * do nothing.
         */
        private boolean showDialog;
        private LoadingDialog connectDialog;

        public SocketHandler(boolean showDialog) {
            this.showDialog = showDialog;
        }

        /**
         * Supplies the activity that hosts the dialog and receives the Bluetooth request. The
         * request is skipped if this returns null.
         */
        public abstract Activity getActivity();

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_CONNECT:
                    if (showDialog) {
                        // A new dialog is built for each attempt, and the user cannot cancel it by
                        // back or touch, so only a result message closes it.
                        connectDialog = new LoadingDialog(getActivity());
                        connectDialog.setCancelable(false);
                        connectDialog.setCanceledOnTouchOutside(false);
                        connectDialog.setMessage(R.string.connecting);
                        connectDialog.show();
                    }

                    break;
                // 登录成功 / 登录失败
                case 0:
                case 256:
                    if (connectDialog != null && connectDialog.isShowing())
                        connectDialog.dismiss();
                    break;
                case ERR_BLUETOOTH_NOT_OPEN:
                    if (connectDialog != null && connectDialog.isShowing())
                        connectDialog.dismiss();
                    if (getActivity() != null) {
                        // Asks the system to turn Bluetooth on. The user's answer reaches the
                        // activity's onActivityResult with request code 2457.
                        final Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        getActivity().startActivityForResult(enabler, 2457);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 离线登录：加载本地保存的用户、设备、闹钟及配置信息
     */
    public static void loginOffLine() {
        SleepApplication application = SleepApplication.getScreenManager();
        // Each section below was saved under the private "login" preferences. A missing key reads
        // as an empty string, and that section is then skipped.
        SharedPreferences spf = application.getSharedPreferences("login", Context.MODE_PRIVATE);
        String userInfoJson = spf.getString("userInfo", "");
        String deviceInfoJson = spf.getString("deviceInfo", "");
        String friendsJson = spf.getString("friends", "");
        String membersJson = spf.getString("members", "");
        String platformsJson = spf.getString("platforms", "");
        LogCustom.w("111", "loginOffLine-----0");
        try {
            if (!TextUtils.isEmpty(userInfoJson)) {
                JSONObject jsUserInfo = new JSONObject(userInfoJson);
                UserInfo userInfo = JsonParser.parseUserInfo(jsUserInfo);
                // The password is stored apart from the user JSON and attached after parsing.
                userInfo.password = spf.getString("password", "");
                GlobalInfo.setCurrentUserInfo(userInfo);
            }

            if (!TextUtils.isEmpty(friendsJson)) {
                JSONArray jsFriendsJson = new JSONArray(friendsJson);
                JsonParser.parseFriends(jsFriendsJson);
            }
            if (!TextUtils.isEmpty(membersJson)) {
                JSONArray jsMembersJson = new JSONArray(membersJson);
                JsonParser.parseMembers(jsMembersJson);
            }
            if (!TextUtils.isEmpty(platformsJson)) {
                JSONArray jsPlatformJson = new JSONArray(platformsJson);
                JsonParser.parsePlatforms(jsPlatformJson);
            }
            // Device info is parsed even when its string is empty. It runs before initDeviceServer
            // so the server choice reflects the devices just loaded.
            JsonParser.parseDeviceInfo(deviceInfoJson);
            initDeviceServer();
            LogCustom.e("111", "++++loginOffLine---1----GlobalInfo.userInfo.nox: " + GlobalInfo.userInfo.nox);
            if (GlobalInfo.userInfo.nox != null) {
                // The temperature unit applies only to a nox device and is 1 when never saved.
                GlobalInfo.userInfo.nox.tempUnit = (byte) spf.getInt("tempUnit", 1);
            }
            SleepHelperConfig sleepHelperConfig = SleepHelperService.getLocalConfig();
            LogUtil.showMsg(TAG + " loginOffLine sleepHelperConfig:" + sleepHelperConfig);
            if (sleepHelperConfig != null)
                GlobalInfo.sleepConfig.copy(sleepHelperConfig);
            // The clock list is rebuilt from storage and holds at most the one saved clock.
            GlobalInfo.clocks.clear();
            SmartClock clock = ClockHelper.getLocalClock();
            LogUtil.showMsg(TAG + " loginOffLine clock:" + clock);
            if (clock != null) {
                GlobalInfo.clocks.add(clock);
                // The system alarm is set again only for a clock that is valid at the current time
                // and only when there is no nox. Otherwise any pending alarm is cancelled. With no
                // saved clock, neither call happens.
                if (ClockHelper.isValidClock(clock, System.currentTimeMillis()) && GlobalInfo.userInfo.nox == null) {
                    //check whether there is a clock alarm and set alarm again
                    ClockHelper.setAlarmClock(SleepApplication.getScreenManager(), clock);
                } else {
                    ClockHelper.cancelAlarm(SleepApplication.getScreenManager());
                }
            }
            BaseClock sleepRemind = SleepRemindHelper.getLocalConfig();
            LogUtil.showMsg(TAG + " loginOffLine sleepRemind:" + sleepRemind);
            if (sleepRemind != null)
                GlobalInfo.sleepConfig.sleepRemind = sleepRemind;
            BaseClock autoStart = AutoStartHelper.getLocalConfig();
            // The auto-start setting is attached only when a Bluetooth device exists to hold it.
            if (GlobalInfo.userInfo.bleDevice != null && autoStart != null)
                GlobalInfo.userInfo.bleDevice.autoStart = autoStart;
            SleepUtil.loadLocalSleepMusic();
            SleepUtil.loadLocalClockMusic();
            LogCustom.e("111", "++++loginOffLine---2----GlobalInfo.userInfo.nox: " + GlobalInfo.userInfo.nox);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
