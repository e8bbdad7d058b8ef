/*
 * Abstract base for a device link. It holds two connection states, a collection state and two
 * online flags, tells registered SleepCallBacks when these change, and passes real-time samples on
 * to registered Handlers. Subclasses implement the connect, login, alarm, light, music, history
 * and sleep-helper commands declared abstract here, and the other commands do nothing or return
 * false by default. Callers set the callbacks first, because each setter calls only the callback
 * that is set at that moment. Device identity is read from GlobalInfo.userInfo, where a non-null
 * bleDevice is checked before nox.
 */
package com.drarono.eonreston.server;

import android.os.Handler;

import com.drarono.eonreston.bean.BaseClock;
import com.drarono.eonreston.bean.LongSocketUpdateInfo;
import com.drarono.eonreston.bean.RealTimeBean;
import com.drarono.eonreston.bean.SleepMusic;
import com.drarono.eonreston.dao.RemarkTimePreference;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.renledex.socket.ByteUtils;
import com.renledex.socket.SocketCallBack;

import java.util.ArrayList;

public abstract class DeviceServer {

    /**
     * Simple name of the concrete subclass, so log lines show which server wrote them.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Connection state codes. Both ConnState and bConnState start as ConnState_Err, and the
     * setters pass the new code as the rsp argument of their callbacks.
     */
    public static final byte ConnState_Success = 0x41;
    public static final byte Connecting = 0x42;
    public static final byte ConnState_Err = 0x43;
    public static final byte ConnState_OFF = 0x44;
    /**
     * Starts true and changes only through setNoxOnline, which logs the change but notifies no
     * one.
     */
    private boolean NoxOnline = true;
    private boolean RestOnLine = false;
    /**
     * A second connection state, separate from ConnState, changed only through setbConnState.
     */
    private byte bConnState = ConnState_Err;
    /**
     * 新的连接状态所用的回调
     */
    protected SleepCallBack connStateCB;
    protected byte ConnState = ConnState_Err;
    /**
     * Handlers that receive each RealTimeBean from putRealTime, and removeRealTimeHandler deletes
     * one. Nothing in this class adds to it, so entries come from subclasses.
     */
    protected final ArrayList<Handler> realHandler = new ArrayList<>();
    /**
     * Holds -1 until setCollectState runs, and again after closeServer. In setCollectState, only
     * the value 1 saves the last sleep state as true.
     */
    private byte CollectState = -1;
    private SleepCallBack collectCb;

    public byte getbConnState() {
        return bConnState;
    }

    /**
     * Unlike setConnState, this notifies on every call even when the value is unchanged, passing
     * the state as rsp and an empty string as data.
     */
    public void setbConnState(byte bConnState) {
        this.bConnState = bConnState;
        SleepLog.e(getClass(), "setbConnState:" + bConnState);
        if (bConnStateCB != null)
            bConnStateCB.sleepCallBack(bConnState, "");
    }

    private SleepCallBack bConnStateCB;

    public boolean isNoxOnline() {
        return NoxOnline;
    }

    public void setNoxOnline(boolean noxOnline) {
        SleepLog.e(getClass(), "设置NoxOnline:" + noxOnline);
        NoxOnline = noxOnline;
    }

    public void setbConnStateCB(SleepCallBack bConnStateCB) {
        this.bConnStateCB = bConnStateCB;
    }

    /**
     * connStateCB and rawConnStateCB are separate slots and setConnState fires both, so setting
     * one does not replace the other.
     */
    public void setConnStateCB(SleepCallBack callBack) {
        connStateCB = callBack;
        LogUtil.showMsg(TAG + " setConnStateCB-----------");
    }

    private SleepCallBack rawConnStateCB;

    public void setRawConnStateCB(SleepCallBack callBack) {
        rawConnStateCB = callBack;
    }

    public byte getConnState() {
        return ConnState;
    }

    public void setConnState(byte connState) {
        setConnState(connState, true);
    }

    /**
     * Stores and notifies only when the state actually changes. With ConnState at ConnState_Err,
     * setConnState(ConnState_Err, true) only logs, while setConnState(ConnState_Success, true)
     * stores the new state and calls connStateCB and then rawConnStateCB with (ConnState_Success,
     * 0). With needCB false the new state is stored without any callback.
     */
    public void setConnState(byte connS2, boolean needCB) {
        SleepLog.e(getClass(), "setConnState connS1:" + ConnState + ",connS2:" + connS2);
        // The cb part logs whether connStateCB is null, so true there means no callback is set.
        LogUtil.showMsg(TAG + " setConnState connS1:" + ConnState + ",connS2:" + connS2
                + ",needCB:" + needCB + ",cb:" + (connStateCB == null));
        if (ConnState != connS2) {
            ConnState = connS2;
            if (connStateCB != null && needCB) {
                connStateCB.sleepCallBack(connS2, 0);
            }
            if (rawConnStateCB != null && needCB) {
                rawConnStateCB.sleepCallBack(connS2, 0);
            }
        }
    }

    public abstract void ConnAndLogin(String url, int port, String token, SleepCallBack connCb);

    public abstract boolean connDevice(String url, int port, String token);

    public abstract boolean setLightIntenSity(byte b, byte bIntensity, SleepCallBack loginCb);

    public abstract void realtimeAction(boolean b, SleepCallBack callBack);

    public abstract void lookRealData(boolean realback, short DeviceState, SleepCallBack cb);

    public abstract void loginDevice(SleepCallBack callBack, String oldStarfishId);

    public abstract void setRawDataCb(SleepCallBack callBack);

    public abstract void setRawDataHandler(Handler callBack);

    public abstract void setRealTimesHandler(Handler callBack);

    public abstract void actionSeeRawData(boolean rawCall, short DeviceState, SleepCallBack callBack);

    public abstract void notifyAlarmClock(long msgId, SleepCallBack cb);

    public abstract void getCollectState(SleepCallBack collCb);

    public abstract void notifyAlarmClockOver(long msgId, SleepCallBack cb);

    /**
     * Optional commands default to doing nothing so a subclass overrides only what its device
     * supports, and the base version never invokes cb.
     */
    public void queryHistoryRange(int timezone, int step, SleepCallBack cb) {
    }

    public abstract void downHistory(int state, int step, SleepCallBack cb);

    public abstract void setAutoMonite(BaseClock baseClock, SleepCallBack cb, short DeviceState);

    /**
     * The base version reports that the frequency was not set.
     */
    public boolean setRealTimeFrequency(int time) {
        return false;
    }

    /**
     * Posts the bean to each registered Handler as a message with what=3, so every receiver
     * handles it on its own Handler's looper.
     */
    public void putRealTime(RealTimeBean bean) {
        for (int i = 0; i < realHandler.size(); i++) {
            realHandler.get(i).obtainMessage(3, bean).sendToTarget();
        }
    }

    public abstract boolean setVoice(byte type, byte value, SleepCallBack cb);

    /**
     * Chooses the state code: a non-null bleDevice gives its own device type, otherwise a non-null
     * nox gives 2, and with neither the result is 0. getDeviceId switches on this same code.
     */
    public short getDeviceState() {
        short DeviceState = 0;
        if (GlobalInfo.userInfo.bleDevice != null) {
            DeviceState = GlobalInfo.userInfo.bleDevice.getDeviceType();
        } else if (GlobalInfo.userInfo.nox != null) {
            DeviceState = 2;
        }
        return DeviceState;
    }

    public void getDeviceBattery(SleepCallBack batteryCb, short DeviceState) {
    }

    /**
     * Maps a state code to device id bytes. A code of 2 reads nox.deviceId, and 1 or 3 reads
     * bleDevice.deviceId. Any other code, or a missing device, gives null, so callers have to
     * check the result.
     */
    protected byte[] getDeviceId(short DeviceState) {

        byte[] deviceId = null;
        if (DeviceState == 2) {
            if (GlobalInfo.userInfo.nox != null) {
                deviceId = ByteUtils.Str2Byte(GlobalInfo.userInfo.nox.deviceId);
            }

        } else if ((DeviceState == 1) || (DeviceState == 3)) {
            if (GlobalInfo.userInfo.bleDevice != null) {
                deviceId = ByteUtils.Str2Byte(GlobalInfo.userInfo.bleDevice.deviceId);
            }
        }
        return deviceId;
    }

    public abstract boolean deviceHasUpdate();

    public void updateFireware(LongSocketUpdateInfo.DeviceAndVersion firewareTobUpdate, SleepCallBack cb) {
    }

    public void setUpdatingCB(SocketCallBack cb) {
    }

    public abstract void getDeviceVersion(String oldStarfishId, SleepCallBack devicebean);

    public void queryDeviceLine(String deviceId, short DevType, SleepCallBack cb) {
    }

    public void onAppExit() {
    }

    public void dayModelSet(byte light, byte model, byte cycleModel, byte r, byte g, byte b, byte w,
                            SleepCallBack cb) {
    }

    public abstract void addAlarmClockConfig(long startTime, byte hour, byte sleepTime, byte cycleLoop, byte mondayLoop, byte tuesdayLoop, byte wednesdayLoop, byte thursdayLoop, byte fridayLoop, byte saturdayLoop, byte sundayLoop, byte startHour, short DeviceState, SleepCallBack cb);

    public abstract void removeAlartClock(long id, SleepCallBack cb);

    public void upateAlarm() {
    }

    public void beginTest(SleepCallBack PhoneTestTip) {
    }

    public void endTest() {
    }

    public void lightColorSet(byte startHour, byte startMin, byte startTempLog, byte ReactFun, SleepCallBack cb) {
    }

    public abstract void adjustLightOver(byte state, SleepCallBack cb);

    public abstract void playMusic(byte music, short DeviceState, byte control, SleepCallBack cb);

    public abstract void stopPlayMusic(byte ON_OFF, short DeviceState, SleepCallBack cb);

    public void queryLightModelSet(SocketCallBack cb) {
    }

    public void informNoxLoadMusic(SleepMusic currentMusic, byte music, byte islocal, SleepCallBack cb, short DeviceState, final Handler mHandler) {
    }

    public void clockSleepSet(SleepCallBack cb, short DeviceState, byte switchTemp, byte sleepInScreen, byte sleepOutScreen, byte sleepInBath, byte sleepOutBath) {
    }

    public abstract void addSleepHelperConfig(byte color, byte Time, short DeviceState, byte sleepHelp, byte separationLeve, byte intelliMonit, byte dreamDivorce, SleepCallBack cb, byte switchTemp, byte sleepInScreen, byte sleepOutScreen, byte sleepInBath);

    public abstract void actionSleepHelper(byte b, byte SleepHelpSwicth, byte SaveDeep, SleepCallBack cb);

    public boolean isRestOnLine() {
        return RestOnLine;
    }

    public void setRestOnLine(boolean restOnLine) {
        RestOnLine = restOnLine;
    }

    protected OnDeviceListener onDeviceLis;

    public void setOnDeviceListener(OnDeviceListener onDeviceLis) {
        this.onDeviceLis = onDeviceLis;
    }

    /**
     * Stored in onDeviceLis for subclasses to notify, and this class never calls it.
     */
    public interface OnDeviceListener {
        void onDeviceStateChange(int newState);
    }


    public void beginSetSleepHelp(byte modle, SleepCallBack cb) {
    }

    public void stopSetSleepHelp(byte colsePhone, byte SaveDeep, SleepCallBack cb) {
    }

    /**
     * Removes the given Handler only if it is registered, and a Handler that was never added is
     * ignored.
     */
    public void removeRealTimeHandler(Handler mHandler) {
        if (realHandler != null) {
            if (realHandler.contains(mHandler)) {
                realHandler.remove(mHandler);
            }
        }
    }

    /**
     * Resets the collection state to -1 and fires no callback.
     */
    public void closeServer() {
        CollectState = -1;
    }

    public byte getCollectState() {
        return CollectState;
    }

    /**
     * Runs in this order: it copies the state to GlobalInfo.workModel.startSleep (when workModel
     * exists), then sets the field, then saves the preference flag, then calls the UI callback.
     * Only state 1 saves true, and any other value, including -1 and 0, saves false. The callback
     * gets collS2 as both rsp and data. Unlike setConnState it runs even when the state is
     * unchanged.
     */
    public void setCollectState(byte collS2, boolean needUiCB) {
        LogUtil.showMsg(TAG + " setCollectState collS1:" + CollectState + ",collS2:" + collS2 + ",needUiCB:" + needUiCB);
        if (GlobalInfo.workModel != null) {
            GlobalInfo.workModel.startSleep = collS2;
        }
        CollectState = collS2;

        RemarkTimePreference sp = new RemarkTimePreference(SleepApplication.getScreenManager());
        if (CollectState == 1) {
            sp.saveLastSleepState(true);
        } else {
            sp.saveLastSleepState(false);
        }
        if (collectCb != null && needUiCB) {
            collectCb.sleepCallBack(collS2, collS2);
        }
    }

    public void setCollectStateCb(SleepCallBack callBack) {
        this.collectCb = callBack;
    }
}
