/*
 * Connects to one bound sleep device over BLE, logs in, and sends the device's BLE commands, while
 * audio, alarm and sleep-helper commands go to AppDeviceServerImpi. ConnAndLogin starts a 3 s
 * scan. A scan hit that matches the bound deviceId leads, after 200 ms, to MSG_CONNECT; if the
 * scan misses, the address saved on an earlier connect is tried. When the link reports state 2,
 * MSG_LOGIN is sent a second later. A successful login (method id 0) asks for device status, and
 * that result (id 7) fires the login callback and sets state 65. Most requests park the caller's
 * callback in listeners under a method id, and the shared ResultCallback removes and invokes it
 * when that id's result arrives.
 */
package com.drarono.eonreston.server.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.BaseClock;
import com.drarono.eonreston.bean.BleDevice;
import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.bluetooth.BleHelper;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.help.UploadDeviceVersionTask;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * DeviceServer that talks to the device over BLE and hands the remaining commands to AppDeviceServerImpi.
 */
public class OnlyRODeviceServerImpi extends DeviceServer {
    /**
     * Used to read the "login" preferences, resolve string resources for results 8 and 9, and send
     * the low-power broadcast.
     */
    private Context context;
    private BleHelper bleHelper;
    private AppDeviceServerImpi appDeviceServerImpi;
    /**
     * Maps a deviceId to the BLE address last connected through MSG_CONNECT. onBleScanFinish reads
     * it as a fallback when the scan did not see the device.
     */
    private SharedPreferences loginPref;

    /**
     * Reset by ConnAndLogin and set by onBleScan on a deviceId match, so onBleScanFinish falls
     * back or fails only when no match was seen during the scan.
     */
    private boolean scaned;
    // pending callbacks keyed by method id
    private HashMap<Integer, SleepCallBack> listeners = new HashMap<Integer, SleepCallBack>();

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates this object. The connect, the delayed login and connectTimeoutTask all run on it.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONNECT:
                    BleDevice bd = (BleDevice) msg.obj;
                    TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 1);
                    // commit writes the address synchronously, so a later scan that misses the
                    // device can still connect through onBleScanFinish.
                    loginPref.edit().putString(bd.deviceId, bd.address).commit();
                    bleHelper.connectDevice(bd.address, bleStateChangedListener);
                    // This timeout is cancelled when onStateChanged reports 2 or a disconnect ends
                    // a pending login. Otherwise connectTimeoutTask fails the login after 30000
                    // ms.
                    mHandler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT);
                    break;
                case MSG_LOGIN:
                    if (GlobalInfo.userInfo.bleDevice != null) {
                        // The login result comes back through callback as method id 0.
                        bleHelper.login(GlobalInfo.userInfo.bleDevice.deviceId, GlobalInfo.userInfo.userId, callback);
                    }
                    break;
            }
        }

        ;
    };

    /**
     * False from the moment ConnAndLogin starts a login until setConnState receives any value
     * other than 66.
     */
    private boolean loginTaskComplete = true;
    public static final int CONNECT_TIMEOUT = 30 * 1000;

    private static final int MSG_CONNECT = 1;
    private static final int MSG_LOGIN = 2;

    @Override
    public String toString() {
        return this.TAG;
    }

    public OnlyRODeviceServerImpi(Context activty) {
        this.context = activty;
        bleHelper = BleHelper.getInstance(context);
        appDeviceServerImpi = AppDeviceServerImpi.getInstance(context);
        loginPref = context.getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    public boolean bleIsOpen() {
        return bleHelper.isBluetoothOpen();
    }

    @Override
    public void ConnAndLogin(String host, int port, String deviceId, SleepCallBack cb) {
        // Already in state 65: returns at once and never calls cb.
        if (getConnState() == 65)
            return;
        if (!bleHelper.isBluetoothOpen()) {
            // With Bluetooth off, the callback gets 256 with 768, and neither the state nor the
            // login flag changes.
            if (cb != null)
                cb.sleepCallBack(256, 768);
            return;
        }
        // A second call while a login is running is dropped before its cb is stored, so only the
        // first caller is notified.
        if (!loginTaskComplete) return;
        loginTaskComplete = false;
        // setConnState returns early for 66, so loginTaskComplete stays false here.
        setConnState((byte) 66);
        LogUtil.showMsg(TAG + " ConnAndLogin t1:" + System.currentTimeMillis() + ",loginTaskComplete:" + loginTaskComplete + ",cb:" + (cb == null) + ",sleepCB:" + (listeners.get(Integer.valueOf(0)) == null));
        TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 0);
        // Key 0 is the login callback. The timeout, a failed scan, a disconnect, a failed login
        // and the status result (id 7) each invoke it once and remove it.
        if (cb != null)
            listeners.put(0, cb);
        scaned = false;
        // Scans for 3000 ms, and hits and the finish are reported to bleScanListener.
        bleHelper.scanBleDevice(3 * 1000, bleScanListener);
    }

    @Override
    public boolean connDevice(String host, int port, String deviceId) {
        // Always false; a connection is only made through ConnAndLogin.
        return false;
    }

    @Override
    public void loginDevice(SleepCallBack cb, String deviceId) {
    }

    @Override
    public void setConnState(byte connState) {
        // State 66 marks a login in progress and leaves loginTaskComplete untouched. Any other
        // value ends the login task, and 65 also re-sends the bound device's autoStart settings
        // when enable is 1.
        super.setConnState(connState);
        if (connState == 66)
            return;
        loginTaskComplete = true;
        if (connState == 65) {
            BaseClock bc = null;
            if (GlobalInfo.userInfo.bleDevice != null) {
                bc = GlobalInfo.userInfo.bleDevice.autoStart;
            }
            if (bc != null && bc.enable == 1) {
                // The server held by the screen manager is used. If that is this instance, the
                // request is stored under id 18 and replaces any pending id 18 callback.
                DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
                server.setAutoMonite(bc, new SleepCallBack() {

                    @Override
                    public void sleepCallBack(int resultCode, Object arg1) {
                        LogUtil.showMsg(OnlyRODeviceServerImpi.this.TAG + " setAutoMonite res:" + resultCode + ",obj:" + arg1);
                    }
                }, GlobalInfo.userInfo.bleDevice.getDeviceType());
            }
        }
    }

    @Override
    public void lookRealData(boolean see, short deviceType, SleepCallBack cb) {
        // For deviceType 2 nothing is sent and cb is never called.
        if (deviceType != 2) {
            if (see) {
                if (cb != null)
                    listeners.put(10, cb);
                // Start uses id 10 and stop uses id 11. The boolean result maps true to 0 and
                // false to 256.
                bleHelper.startSeeRealtimeData(callback);
            } else {
                if (cb != null)
                    listeners.put(11, cb);
                bleHelper.stopSeeRealtimeData(callback);
            }
        }

    }

    @Override
    public void setRealTimesHandler(Handler realHandler) {
        bleHelper.setRealHandler(realHandler);
    }

    @Override
    public boolean setLightIntenSity(byte type, byte value, SleepCallBack cb) {
        return false;
    }

    @Override
    public boolean setRealTimeFrequency(int time) {
        return bleHelper.setRealTimeFrequency(time);
    }

    /**
     * Audio, alarm and sleep-helper calls pass unchanged, with the caller's cb, to the
     * AppDeviceServerImpi instance obtained in the constructor.
     */
    @Override
    public boolean setVoice(byte type, byte value, SleepCallBack cb) {
        return appDeviceServerImpi.setVoice(type, value, cb);
    }

    @Override
    public void playMusic(byte musicType, short musicTotalTime, byte musicVolume, SleepCallBack cb) {
        appDeviceServerImpi.playMusic(musicType, musicTotalTime, musicVolume, cb);
    }

    @Override
    public void stopPlayMusic(byte musicType, short musicTotalTime, SleepCallBack cb) {
        appDeviceServerImpi.stopPlayMusic(musicType, musicTotalTime, cb);
    }

    public void isMusicPlaying(SleepCallBack cb) {
        appDeviceServerImpi.isMusicPlaying(cb);
    }

    /**
     * No-op, and cb is never called. notifyAlarmClock and notifyAlarmClockOver behave the same
     * way.
     */
    @Override
    public void adjustLightOver(byte type, SleepCallBack cb) {
    }

    @Override
    public void addAlarmClockConfig(long alartId, byte alartOFF, byte isSmartAlart, byte useVoice, byte useMusic, byte alartOpenTime, byte type, byte alartPlayTimes,
                                    byte snoozeTime, byte description, byte isPlaySnooze, byte alartDuration, short snoozeInterval, SleepCallBack cb) {
        appDeviceServerImpi.addAlarmClockConfig(alartId, alartOFF, isSmartAlart, useVoice, useMusic, alartOpenTime, type, alartPlayTimes, snoozeTime, description,
                isPlaySnooze, alartDuration, snoozeInterval, cb);
    }

    @Override
    public void notifyAlarmClock(long alartID, SleepCallBack cb) {
    }

    @Override
    public void notifyAlarmClockOver(long alartID, SleepCallBack cb) {
    }

    @Override
    public void removeAlartClock(long id, SleepCallBack cb) {
        appDeviceServerImpi.removeAlartClock(id, cb);
    }

    @Override
    public void addSleepHelperConfig(byte type, byte opendCloseLightOpen, short openCloseLightTime, byte isUseMusic, byte musicVolume, byte isUseZhiNengLight,
                                     byte alartDuration, SleepCallBack cb, byte r, byte g, byte b, byte w) {
        appDeviceServerImpi.addSleepHelperConfig(type, opendCloseLightOpen, openCloseLightTime, isUseMusic, musicVolume,
                isUseZhiNengLight, alartDuration, cb, r, g, b, w);
    }

    @Override
    public void actionSleepHelper(byte action, byte isOpenRecord, byte isOpenRawData, SleepCallBack cb) {
        appDeviceServerImpi.actionSleepHelper(action, isOpenRecord, isOpenRawData, cb);
    }

    @Override
    public void closeServer() {
        // Disconnects and then sets 67, which also marks the login task complete. onStateChanged
        // skips its cleanup for a link drop once the state is 67.
        bleHelper.disconnect();
        setConnState((byte) 67);
    }

    @Override
    public void realtimeAction(boolean action, final SleepCallBack cb) {
        // Start uses id 8 and stop uses id 9. The callback gets 0 with a success string, or 256
        // with a timeout string.
        if (action) {
            if (cb != null)
                listeners.put(8, cb);
            bleHelper.startCollect(callback);
        } else {
            if (cb != null)
                listeners.put(9, cb);
            bleHelper.stopCollect(callback);
        }
    }

    @Override
    public void getCollectState(SleepCallBack cb) {
        if (cb != null)
            listeners.put(7, cb);
        // The result under id 7 also completes any pending login callback and sets state 65,
        // whether or not a login is running.
        bleHelper.getDeviceStatus(1000, callback);
    }

    public ArrayList<Summary> querySummary(short deviceType, int start, int end) {
        // Synchronous query that returns whatever bleHelper produces, with no listener involved.
        return bleHelper.querySummary(deviceType, start, end);
    }

    public Detail queryDetail(int time, int count) {
        return bleHelper.queryHistoryDetail(time, count);
    }

    @Override
    public void downHistory(int start, int index, final SleepCallBack cb) {
        if (cb != null)
            listeners.put(15, cb);
        // Needs a bound bleDevice, because its device type is read without a null check. The
        // result is passed back under id 15 with code 0.
        short devType = GlobalInfo.userInfo.bleDevice.getDeviceType();
        bleHelper.downloadHistoryData(devType, start, index, callback);
    }

    @Override
    public void getDeviceVersion(String deviceId, final SleepCallBack cb) {
        // deviceId is ignored. The id 6 result updates the global version info and starts an
        // upload task.
        if (cb != null)
            listeners.put(6, cb);
        bleHelper.getDeviceVersion(callback);
    }

    @Override
    public void queryHistoryRange(int start, int index, SleepCallBack cb) {
        // A null result is reported as 256, and anything else as 0 with the result attached.
        if (cb != null)
            listeners.put(12, cb);
        bleHelper.queryHistoryRange(start, index, callback);
    }

    @Override
    public void setRawDataHandler(Handler rawHandler) {

    }

    @Override
    public void setRawDataCb(SleepCallBack cb) {
        // Given straight to bleHelper rather than to listeners, so raw-data results bypass
        // callback.
        bleHelper.setRawDataCB(cb);
    }

    @Override
    public void actionSeeRawData(boolean see, short deviceType, SleepCallBack cb) {
        // Sent with a null callback, so cb and deviceType are never used.
        if (see) {
            bleHelper.startSeeRawData(null);
        } else {
            bleHelper.stopSeeRawData(null);
        }
    }

    @Override
    public boolean deviceHasUpdate() {
        // Example: current 1.2 and new 1.3 gives true. After a disconnect, curVerCode is 0, so
        // this returns false until the version is read again.
        return GlobalInfo.bleVerInfo.curVerCode > 0
                && GlobalInfo.bleVerInfo.newVerCode > GlobalInfo.bleVerInfo.curVerCode;
    }

    @Override
    public void setAutoMonite(final BaseClock sleepRemind, final SleepCallBack cb, short deviceType) {
        if (cb != null) {
            // The result under id 18 maps true to 0 and false to -1. deviceType is ignored.
            listeners.put(18, cb);
        }
        bleHelper.setRestonAutoStart(sleepRemind, callback);
    }

    @Override
    public void getDeviceBattery(final SleepCallBack cb, short deviceType) {
        if (cb != null) {
            listeners.put(17, cb);
        }
        // The id 17 result is turned into a byte from its string form.
        bleHelper.getPowerStatus(callback);
    }

    /**
     * Runs 30000 ms after a connect unless state 2 or a disconnect removed it. It fails the login
     * callback with 256 and null, then sets 67.
     */
    private Runnable connectTimeoutTask = new Runnable() {

        @Override
        public void run() {
            TraceLog.ThreadRemarkAction(TraceLog.ConnBle, 5);
            SleepCallBack cb = listeners.get(0);
            LogUtil.showMsg(TAG + " login timeout cb:" + (cb == null) + ",t2:" + System.currentTimeMillis());
            if (cb != null) {
                cb.sleepCallBack(256, null);
                listeners.remove(0);
            }
            setConnState((byte) 67);
        }
    };

    private BleHelper.BleScanListener bleScanListener = new BleHelper.BleScanListener() {

        @Override
        public void onScanStart() {

        }

        @Override
        public void onBleScanFinish() {
            LogUtil.showMsg(TAG + " scan ble finish scaned:" + scaned);
            // Runs only when no matching device was reported. The saved address for the bound
            // deviceId is tried with the same 30000 ms timeout.
            if (!scaned) {
                if (GlobalInfo.userInfo.bleDevice != null) {
                    String did = GlobalInfo.userInfo.bleDevice.deviceId;
                    String deviceAddress = loginPref.getString(did, null);
                    if (!TextUtils.isEmpty(deviceAddress)) {
                        bleHelper.connectDevice(deviceAddress, bleStateChangedListener);
                        mHandler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT);
                        TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 2);
                        return;
                    }
                }
                // No bound device or no saved address: the login callback gets 256 with "" and the
                // state becomes 67.
                TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 3);
                SleepCallBack cb = listeners.get(0);
                if (cb != null) {
                    cb.sleepCallBack(256, "");
                    listeners.remove(0);
                }
                setConnState((byte) 67);
            }
        }

        @Override
        public void onBleScan(short deviceType, final BleDevice device) {
            // Synchronised on the listener object, so concurrent scan reports are handled one at a
            // time.
            synchronized (this) {
                // Only a device whose deviceId equals the bound one counts; other scan hits are
                // ignored.
                if (GlobalInfo.userInfo.bleDevice != null
                        && device.deviceId.equals(GlobalInfo.userInfo.bleDevice.deviceId)) {
                    scaned = true;
                    bleHelper.stopScan();
                    // The scan is stopped first, and the connect runs 200 ms later as MSG_CONNECT
                    // on mHandler's thread.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mHandler.obtainMessage(MSG_CONNECT, device).sendToTarget();
                        }
                    }, 200);
                }
            }
        }
    };

    @Override
    public void removeRealTimeHandler(Handler handler) {
        bleHelper.removeRealHandler(handler);
    }

    @Override
    public void stopSetSleepHelp(byte b, byte light, SleepCallBack cb) {
        appDeviceServerImpi.stopSetSleepHelp(b, light, cb);
    }

    long t1 = 0;
    long t2 = 0;

    private final BleHelper.BleStateChangedListener bleStateChangedListener = new BleHelper.BleStateChangedListener() {

        @Override
        public void onStateChanged(int newState) {
            LogUtil.showMsg(TAG + " onStateChanged state:" + newState + ",isMainThread:" + (Looper.myLooper() == Looper.getMainLooper()));
            // State 2 cancels the connect timeout and schedules MSG_LOGIN 1000 ms later.
            if (newState == 2) {
                mHandler.removeCallbacks(connectTimeoutTask);
                TraceLog.ThreadRemarkAction(TraceLog.ConnBle, 4);
                mHandler.sendEmptyMessageDelayed(MSG_LOGIN, 1 * 1000);
            } else if (newState == 100) {
                Intent intent = new Intent("com.medicatech.pelrerex.RestOn_LowPower");
                context.sendBroadcast(intent);
            } else if (newState == 0) {
                // Skipped when the state is already 67, for example after closeServer or a failed
                // login, so the cleanup does not repeat.
                if (getConnState() == 67)
                    return;
                // closeServer sets state 67 and through setConnState sets loginTaskComplete to
                // true, so whether a login was pending is read before it runs.
                boolean loginPending = !loginTaskComplete;
                closeServer();
                TraceLog.ThreadRemarkAction(TraceLog.ConnBle, 8);
                if (loginPending) {
                    loginTaskComplete = true;
                    mHandler.removeCallbacks(connectTimeoutTask);
                    SleepCallBack cb = listeners.get(0);
                    if (cb != null) {
                        cb.sleepCallBack(256, null);
                        listeners.remove(0);
                    }
                }
                // Clearing the version makes deviceHasUpdate return false until id 6 reports a
                // version again.
                GlobalInfo.bleVerInfo.curVerName = null;
                GlobalInfo.bleVerInfo.curVerCode = 0;
                // Realtime handlers that are null are removed, and i-- keeps the next entry from
                // being skipped. Example: with three entries where entry 1 is null, entry 1 is
                // removed, i goes back to 0, and the former entry 2 is handled next. Each live
                // handler gets message what 3.
                for (int i = 0; i < realHandler.size(); i++) {
                    Handler handler = realHandler.get(i);
                    if (handler == null) {
                        realHandler.remove(i);
                        i--;
                    } else {
                        handler.obtainMessage(3, null).sendToTarget();
                    }
                }
            }
        }
    };
    /**
     * The single ResultCallback passed to every bleHelper request; it dispatches on methodId to
     * the matching listeners entry.
     */
    private final BleHelper.ResultCallback callback = new BleHelper.ResultCallback() {

        @Override
        public void onResult(int methodId, Object result) {
            LogUtil.showMsg(TAG + " onResult mid:" + methodId + ",res:" + result + ",cb:" + (listeners.get(methodId) == null));
            // Login result. Failure fails the login callback and sets 67. Success asks for device
            // status, and the id 7 branch then finishes the login.
            if (methodId == 0) {
                boolean loginSuccess = (boolean) result;
                if (!loginSuccess) {
                    TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 7);
                    SleepCallBack cb = listeners.get(methodId);
                    if (cb != null) {
                        // The entry is removed before invoking, so a callback that starts a new
                        // request under the same id is not removed by this result.
                        listeners.remove(methodId);
                        cb.sleepCallBack(256, null);
                    }
                    setConnState((byte) 67);
                } else {
                    TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 6);
                    bleHelper.getDeviceStatus(1000, callback);
                }
            } else if (methodId == 6) {
                if (result != null) {
                    String versionName = (String) result;
                    GlobalInfo.bleVerInfo.curVerName = versionName;
                    // Parsed with Float.valueOf, so "1.2" gives 1.2. A non-numeric version string
                    // throws NumberFormatException.
                    GlobalInfo.bleVerInfo.curVerCode = Float.valueOf(versionName);
                    // Needs a bound bleDevice, because it is dereferenced without a check.
                    GlobalInfo.userInfo.bleDevice.versionName = versionName;
                    GlobalInfo.userInfo.bleDevice.versionCode = GlobalInfo.bleVerInfo.curVerCode;
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("deviceType", String.valueOf(GlobalInfo.userInfo.bleDevice.getDeviceType()));
                    params.put("deviceId", GlobalInfo.userInfo.bleDevice.deviceId);
                    params.put("deviceVersion", GlobalInfo.userInfo.bleDevice.versionName);
                    // Uploads the device type, deviceId and version name just stored.
                    new UploadDeviceVersionTask(params).execute();
                } else {
                    GlobalInfo.bleVerInfo.curVerName = null;
                    GlobalInfo.bleVerInfo.curVerCode = 0;
                }
                SleepCallBack cb = listeners.get(methodId);
                if (cb != null) {
                    listeners.remove(methodId);
                    // Reported with code 0 even when the version is null.
                    cb.sleepCallBack(0, result);
                }
            } else if (methodId == 7) {
                //get collect state
                int state = (int) result;
                SleepCallBack cb = listeners.get(methodId);
                if (cb != null) {
                    listeners.remove(methodId);
                    cb.sleepCallBack(state, null);
                }
                // After the status is reported, the realtime frequency is re-applied and the
                // collect state is recorded. Then any waiting login callback gets 0, and the state
                // becomes 65.
                SleepUtil.setRealTimeFrequency(OnlyRODeviceServerImpi.this);
                setCollectState((byte) state, true);

                SleepCallBack loginSleepCb = listeners.get(0);
                if (loginSleepCb != null) {
                    listeners.remove(0);
                    loginSleepCb.sleepCallBack(0, null);
                }
                setConnState((byte) 65);
            } else if (methodId == 10) {
                // Ids 10 and 11 share one mapping: true gives 0 and false gives 256.
                boolean lookRawData = (boolean) result;
                SleepCallBack cb = listeners.get(methodId);
                if (cb != null) {
                    listeners.remove(methodId);
                    cb.sleepCallBack(lookRawData ? 0 : 256, null);
                }
            } else if (methodId == 11) {
                boolean lookRawData = (boolean) result;
                SleepCallBack cb = listeners.get(methodId);
                if (cb != null) {
                    listeners.remove(methodId);
                    cb.sleepCallBack(lookRawData ? 0 : 256, null);
                }
            } else if (methodId == 8) {
                // Ids 8 and 9 return 0 with the success string or 256 with the timeout string,
                // both from resources.
                boolean start = (boolean) result;
                SleepCallBack cb = listeners.get(methodId);
                if (cb != null) {
                    listeners.remove(methodId);
                    int resCode = 0;
                    String msg = "";
                    if (start) {
                        msg = context.getString(R.string.Ack_notice_Success);
                    } else {
                        resCode = 256;
                        msg = context.getString(R.string.Requst_timeOut);
                    }
                    cb.sleepCallBack(resCode, msg);
                }
            } else if (methodId == 9) {
                boolean stop = (boolean) result;
                SleepCallBack cb = listeners.get(methodId);
                if (cb != null) {
                    listeners.remove(methodId);
                    int resCode = 0;
                    String msg = "";
                    if (stop) {
                        msg = context.getString(R.string.Ack_notice_Success);
                    } else {
                        resCode = 256;
                        msg = context.getString(R.string.Requst_timeOut);
                    }
                    cb.sleepCallBack(resCode, msg);
                }
            } else if (methodId == 15) {
                SleepCallBack cb = listeners.get(methodId);
                if (cb != null) {
                    listeners.remove(methodId);
                    // History data is passed through unchanged with code 0.
                    cb.sleepCallBack(0, result);
                }
            } else if (methodId == 12) {
                SleepCallBack cb = listeners.get(methodId);
                if (cb != null) {
                    listeners.remove(methodId);
                    cb.sleepCallBack(result == null ? 256 : 0, result);
                }
            } else if (methodId == 18) {
                SleepCallBack cb = listeners.get(methodId);
                // The result is unboxed before the listener check, so it is cast even when no
                // callback waits.
                boolean setSuccess = (boolean) result;
                if (cb != null) {
                    listeners.remove(methodId);
                    cb.sleepCallBack(setSuccess ? 0 : -1, null);
                }
            } else if (methodId == 17) {
                SleepCallBack cb = listeners.get(methodId);
                // Parsed from the result's string form, so "85" gives 85. Text outside -128 to 127
                // throws NumberFormatException.
                byte power = Byte.valueOf(result.toString());
                if (cb != null) {
                    listeners.remove(methodId);
                    cb.sleepCallBack(0, power);
                }
            }
        }
    };
}
