/*
 * Runs device commands for a lamp and a monitoring device over one long-lived SleepSocket, and
 * turns the server's replies into SleepCallBack results. Each command packs a fixed-layout byte
 * payload and hands it to putMsg2Server with a main command, a sub-id and a SocketCallBack.
 * Replies arrive as FrameBean objects whose first two content bytes are usually the result;
 * notifyAck turns that result into a callback call with translated text. Connecting runs
 * ConnAndLogin, then connDevice, createSocket and createSocket2, then loginDevice and
 * getCollectState, while the connection state moves from 66 to 65 on success or 67 on failure.
 * Most commands first call changeSocketIsNotLive, which reports code 254 when the socket is down.
 * Realtime data and socket breaks are passed on to every Handler held in the inherited realHandler
 * list.
 */
package com.drarono.eonreston.server.impl;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.BaseClock;
import com.drarono.eonreston.bean.DeviceOnLineBean;
import com.drarono.eonreston.bean.DevicePower;
import com.drarono.eonreston.bean.LongSocketUpdateInfo;
import com.drarono.eonreston.bean.RealTimeBean;
import com.drarono.eonreston.bean.SleepMusic;
import com.drarono.eonreston.config.SleepConfig;
import com.drarono.eonreston.fragment.SleepFragment;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.HistoryDataServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.renledex.socket.ByteUtils;
import com.renledex.socket.PackageUtils;
import com.renledex.socket.SleepSocket;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;

import java.io.IOException;

public class LightAndRODeviceServer extends DeviceServer {
    /**
     * Result code reported by changeSocketIsNotLive when the socket is missing or not connected;
     * translating it also starts a reconnect.
     */
    public static final short SocketBreakPleaseRetry = 254;
    /**
     * Set to the isBegin flag by realtimeAction's worker thread, so it reads true after a collect
     * start is queued and false after a stop.
     */
    private boolean isNeedShowTip=false;

    public void setNeedShowTip(boolean isNeedShowTip) {
        this.isNeedShowTip = isNeedShowTip;
    }

    public boolean isNeedShowTip() {
        return isNeedShowTip;
    }


    /**********************************************************************
     *
     * translate a result code to string  to show the tips for  the client
     *
     **********************************************************************/
    public static String translateResultCode(short result) {
        // Looks up display text through the screen manager's resources. -1 is the local timeout
        // code that the callbacks below pass when a reply frame is null, and 254 is the local
        // not-connected code.
        SleepLog.e("translateResultCode", "result:" + result);
        // Stays empty for code 7, which has no message.
        String resStr = "";
        Resources res = SleepApplication.getScreenManager().getResources();
        switch (result) {
            case -1:
                //请求超时
                resStr = res.getString(R.string.Requst_timeOut);
                break;
            case 0:
                //成功
                resStr = res.getString(R.string.Ack_notice_Success);
                break;
            case 1:
                //服务器出错
                resStr = res.getString(R.string.Ack_notice_ServerWrong);
                break;
            case 2:
                //未登录
                resStr = res.getString(R.string.Ack_notice_NoLogin);
                break;
            case 3:
                //未绑定灯
                resStr = res.getString(R.string.Ack_notice_LightNoBind);
                break;
            case 4:
                //未绑定脉象仪
                resStr = res.getString(R.string.Ack_notice_RestOnNoBind);
                break;
            case 5:
                resStr = res.getString(R.string.Ack_notice_RestOnBinded);
                break;
            case 6:
                resStr = res.getString(R.string.Ack_notice_LightNoLine);
                break;
            case 7:
                break;
            case 8:
                resStr = res.getString(R.string.Ack_notice_RestOnNoLine);
                break;
            case 9:
                //请求数据不存在
                resStr = res.getString(R.string.Ack_notice_RequestDataNoExit);
                break;
            case 10:
                //权限不足

                resStr = res.getString(R.string.Ack_notice_NoPermission);
                break;
            case 11:
                //操作失败
                resStr = res.getString(R.string.ActionIsFail);
                break;
            case 12:
                resStr = res.getString(R.string.RestOnNotFind);
                break;
            // Codes 12 and 13 both map to the same not-found text.
            case 13:
                resStr = res.getString(R.string.RestOnNotFind);
                break;
            case 14:
                //蓝牙正在使用中.
                resStr = res.getString(R.string.BLEBusing);
                break;
            case 15:
                //设备正在升级固件
                resStr = res.getString(R.string.DeviceIsUpdating);
                break;
            case SocketBreakPleaseRetry:
                //网络出错，重新连接
                resStr = res.getString(R.string.SocketBreak);
                DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
                if (server != null && server.getConnState() != 66) {
                    String deviceId = "";
                    // The reconnect uses the nox device id when one is set; otherwise it sends an
                    // empty id.
                    if (GlobalInfo.userInfo.nox != null) {
                        deviceId = GlobalInfo.userInfo.nox.deviceId;

                    }
                    // Translating the socket-break code also starts a reconnect and login as a
                    // side effect. Checks made while a ConnAndLogin is connecting (state 66) do
                    // not start another one.
                    server.ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT, deviceId, null);
                }
                break;

            // Any unlisted code is shown raw; for example, the 6000 from ConnAndLogin's failed
            // connect becomes "Unknown Err!code:6000".
            default:
                resStr = "Unknown Err!code:" + result;

        }

        return resStr;
    }

    /**
     * The one socket this server owns; every request and listener below goes through it. It is
     * replaced only by a new instance.
     */
    protected SleepSocket socket;

    /**
     * The socket starts out unconnected; createSocket2 connects it after the address lookup
     * succeeds.
     */
    public LightAndRODeviceServer() {
        socket = new SleepSocket();
    }


    /**********************************************************************
     *
     * general socket callback for all the actiion which need ack from the server
     *
     **********************************************************************/
    protected SocketCallBack notifyAck(final SleepCallBack cb) {
        // Builds the shared reply handler for one-shot commands. A null frame leaves the result at
        // -1 (timeout); otherwise the first two content bytes are read as a short. With a null cb
        // the result is dropped. Because the code is translated before reporting, an ack of 254
        // also starts a reconnect.
        SocketCallBack callBack = new SocketCallBack() {

            @Override
            public void callBack(FrameBean bean) {
                short result = -1;
                if (bean == null) {
                    SleepLog.e("setLightIntenSity", "请求超时");
                } else {
                    SleepLog.e(LightAndRODeviceServer.class, "notifyAck:" + bean.getFrom());
                    result = ByteUtils.byte2short(bean.getMsgContent(), 0);
                }
                if(cb!=null){
                    cb.sleepCallBack(result, translateResultCode(result));
                }
            }

        };
        return callBack;
    }

    /**********************************************************************
     *
     * set the rgbw color
     *
     **********************************************************************/
    @Override
    public void lightColorSet(byte r, byte g, byte b, byte w, SleepCallBack cb) {
        // Sends without the live-socket check used by most other commands.
        SleepLog.e(getClass(), "r:" + r + ",g:" + g + ",b" + b + ",w" + w);
        // Layout: bytes 0-1 hold sub-id 58, then R, G, B and W one byte each, so 2 + 4 = 6 bytes.
        byte[] msgdata = new byte[6];

        int index = 0;
        //功能ID 2字节，之后为颜色 R G B W
        byte[] s = ByteUtils.short2byte((short) 58);
        System.arraycopy(s, 0, msgdata, index, 2);
        index += 2;
        msgdata[index++] = r;
        msgdata[index++] = g;
        msgdata[index++] = b;
        msgdata[index++] = w;

        // Command 256 carries its sub-id twice: in the payload head and as the frame argument.
        this.socket.putMsg2Server(msgdata, (short) 256, (short) 58, (byte) 1, notifyAck(cb));


    }

    /**********************************************************************
     *
     * set the clock sleep data
     *
     **********************************************************************/

    @Override
    public void clockSleepSet(SleepCallBack cb, short deviceState, byte valid, byte startHour, byte startMinute, byte endHour, byte endMinute) {

        LogCustom.w(TAG, " -------clockSleepSet deviceState:" + deviceState);
        // Returns before building anything when cb is non-null and the socket is down; cb has
        // already received 254.
        if(changeSocketIsNotLive(cb)){
            return;
        }
        // Sized for a 14-byte device id: 14 + 2 state bytes + 5 single bytes = 21.
        byte[] data = new byte[21];
        int index = 0;
        byte[] device = getDeviceId(deviceState);
        // When getDeviceId yields null, nothing is sent and cb is never called.
        if (device != null) {
            System.arraycopy(device, 0, data, index, device.length);
            index += device.length;
            byte[] state = ByteUtils.short2byte(deviceState);
            System.arraycopy(state, 0, data, index, state.length);
            index += state.length;
            data[index++] = valid;
            data[index++] = startHour;
            data[index++] = startMinute;
            data[index++] = endHour;
            data[index++] = endMinute;
            socket.putMsg2Server(data, (short) 806, (short) 0, (byte) 2, notifyAck(cb));

        }


    }


    /**********************************************************************
     *
     * set the day light model
     *
     ***********************************************************************/
    @Override
    public void dayModelSet(byte light, byte model, byte cycleModel, byte r, byte g, byte b, byte w, SleepCallBack cb) {
        // The seven bytes are light, model, cycleModel, R, G, B and W, with no sub-id prefix;
        // command 804 is also passed as the frame argument.
        byte[] msgdata = new byte[7];

        int index = 0;

        msgdata[index++] = light;
        msgdata[index++] = model;
        msgdata[index++] = cycleModel;
        msgdata[index++] = r;
        msgdata[index++] = g;
        msgdata[index++] = b;
        msgdata[index++] = w;

        this.socket.putMsg2Server(msgdata, (short) 804, (short) 804, (byte) 2,notifyAck(cb));
    }

    /**
     * Looks up the long-socket address through CreatSocketServer and blocks until its callback
     * clears createSocketING. ConnAndLogin reaches this on a worker thread.
     */
    public void createSocket(String webIP, int webPort, String deviceId) throws IOException {
        // Must be set before the lookup starts, so the wait loop below cannot see a false left
        // over from an earlier run.
        createSocketING=true;
        CreatSocketServer createServer = new CreatSocketServer(webIP, webPort);
        createServer.getSleepSocketAddres((byte) 1, deviceId, new SleepCallBack() {
            @Override
            public void sleepCallBack(int result, Object obj) {
                // On success the socket connects to SleepConfig.Long_SOCKETADRESS and
                // Long_SOCKETPORT, not to webIP and webPort, which only go to the lookup.
                if (result == 0) {
                    try {
                        createSocket2(SleepConfig.Long_SOCKETADRESS, SleepConfig.Long_SOCKETPORT);
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            throw e;
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }else{
                    // A failed lookup is only printed; createSocket still returns normally
                    // afterwards.
                    try {
                        throw new Exception("get long socket address fail!");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // Clearing the flag on both branches releases the polling loop below.
                createSocketING=false;
            }
        });
        // Polls every 500 ms. An interrupt ends the wait early and returns without logging the end
        // of the wait.
        while (createSocketING){
            try {
                Thread.sleep(500);
                SleepLog.e(LightAndRODeviceServer.class, "等待了500毫秒");
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
        SleepLog.e(LightAndRODeviceServer.class, "等待over");
    }



    /**
     * Connects first and then attaches the break listener and the stored otherCB, so each new
     * connection gets them again.
     */
    private void createSocket2(String webIP, int webPort) throws IOException {
        SleepLog.e(getClass(), "createSocket2 创建socket");
        socket.createSocket(webIP, webPort);
        socket.setOnSocketBreakLis(onSocketBreak);
        socket.addOtherCB(otherCB);

    }
    /**
     * The callback kept across reconnects; only setOtherCB with init true replaces it.
     */
    private SocketCallBack otherCB;
    /**
     * Adds the callback to the current socket whatever the value of init; init only decides
     * whether createSocket2 re-adds it on later connects.
     */
    public void setOtherCB(SocketCallBack otherCB,boolean init){
        if(init){
            this.otherCB=otherCB;
        }
        if(socket!=null){
            socket.addOtherCB(otherCB);
        }

    }
    public void removeOtherCb(SocketCallBack cb){
        if(socket!=null){
            socket.removeOtherCb(cb);
        }
    }

    /**
     * Returns the inherited TAG, which the log lines in this class also use.
     */
    public String toString() {
        return TAG;
    }

    /**
     * Returns false only when createSocket throws an IOException, and then fires onSocketBreak so
     * state 67 is set and handlers get a null message. A failed address lookup only prints, so it
     * still returns true.
     */
    @Override
    public boolean connDevice(String address, int port, String deviceId) {
        boolean connSucc=true;
        try {
            createSocket(address, port, deviceId);
        } catch (IOException e) {
            connSucc=false;
            onSocketBreak.onSocketBreak();

            e.printStackTrace();
        }
        return connSucc;
    }

    /**
     * Sends no live-socket check and reports through the raw SocketCallBack given.
     */
    public void userOnLine(SocketCallBack cb) {
        // Layout: bytes 0-1 hold sub-id 0, bytes 2-5 the user id and bytes 6-9 the current time as
        // an int, for 10 bytes.
        byte[] msgdata = new byte[10];

        byte[] memberId = ByteUtils.int2byte(GlobalInfo.userInfo.userId);
        byte[] time = ByteUtils.int2byte(TimeUtill.getCurrentTimeInt());
        int index = 0;

        byte[] s = ByteUtils.short2byte((short) 0);
        System.arraycopy(s, 0, msgdata, index, 2);
        index += 2;

        //memberID
        System.arraycopy(memberId, 0, msgdata, index, 4);
        index += 4;
        System.arraycopy(time, 0, msgdata, index, 4);
        this.socket.putMsg2Server(msgdata, (short) 256, (short) 0, (byte) 1, cb);

    }



    /**
     * Logs in on the long socket and, on result 0, re-sends the stored auto-monitor clock. cb is
     * called without a null check in both branches.
     */
    @Override
    public void loginDevice(final SleepCallBack cb, String pwd) {

        //memberID: 主动发送消息方ID
        //pwd: 登录密码
        //加入等待
        try {
            // Pauses the calling thread for 2 s before sending; ConnAndLogin calls this from its
            // worker thread.
            Thread.sleep(2000);
            // A null password becomes empty, so the payload is then just the 5-byte head.
            if (pwd == null) {
                pwd = "";
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
		// Checked after the pause, so a socket that dropped during the 2 s is still caught.
		if(changeSocketIsNotLive(cb)){
			return;
		}
        // Encoded with the platform default charset; for example, a three-character ASCII password
        // gives an 8-byte payload.
        byte[] pwdData = pwd.getBytes();
        byte[] memberId = ByteUtils.int2byte(SleepApplication.getScreenManager().getCurrentUserMemberID());

        SleepLog.e(getClass(), "memberId:" + SleepApplication.getScreenManager().getCurrentUserMemberID());

        byte[] data = new byte[5 + pwdData.length];


        // Byte 0 is zero and bytes 1-4 hold the current member id, with the password bytes from
        // offset 5.
        data[0] = 0;
        System.arraycopy(memberId, 0, data, 1, 4);

        System.arraycopy(pwdData, 0, data, 5, pwdData.length);

        this.socket.putMsg2Server(data, (short) 512, (short) 0, (byte) 2, new SocketCallBack() {
            @Override
            public void callBack(FrameBean bean) {
                // A timeout reports -1 and closes the long connection with argument 2.
                if (bean == null) {
                    cb.sleepCallBack(-1, "登陆超时");
                    socket.closeConnLong((byte) 2);

                } else {
                    // Stores the reply's gallery value in the static PackageUtils.gallery before
                    // the result is read.
                    PackageUtils.gallery = bean.getGallery();
                    int result = ByteUtils.byte2short(bean.getMsgContent(), 0);

                    SleepLog.e("bean.getGallery():"+bean.getGallery()+",login_device:","登陆的结果："+result+"PackageUtils.gallery:"+PackageUtils.gallery);
                    switch (result) {
                        case 0:
                            //自动监测继续执行上次的设置
                            final BaseClock autoStart;
                            // Reads the auto-start clock only when a BLE device is set; the
                            // setAutoMonite result is only logged.
                            if(GlobalInfo.userInfo.bleDevice!=null){
                                autoStart=GlobalInfo.userInfo.bleDevice.autoStart;
                            }else{
                                autoStart=null;
                            }
                            if(autoStart!=null&&autoStart.enable==1){
                                setAutoMonite(autoStart, new SleepCallBack() {
                                    @Override
                                    public void sleepCallBack(int result, Object obj) {
                                        LogUtil.showMsg(TAG+" setAutoMonite res:"+result+",obj:"+obj+",auto:"+autoStart);
                                    }
                                },GlobalInfo.userInfo.bleDevice.getDeviceType());
                            }
                            break;
                    }
                    // Reports the raw result with an empty message, not translated text, for every
                    // result code.
                    cb.sleepCallBack(result, "");
                }
            }

        });
    }

    /**********************************************************************
     *
     * add or remove some device network sleep service
     *
     **********************************************************************/
    public void startLookSleep(final SocketCallBack cb, short deviceState) {


        // Layout: bytes 0-1 hold sub-id 7, bytes 2-15 the device id and bytes 16-17 the device
        // state. A null id sends nothing and cb is never called.
        byte[] data = new byte[18];
        byte[] deviceId = getDeviceId(deviceState);
        if (deviceId != null) {
            System.arraycopy(ByteUtils.short2byte((short) 7), 0, data, 0, 2);
            System.arraycopy(deviceId, 0, data, 2, deviceId.length);
            System.arraycopy(ByteUtils.short2byte(deviceState), 0, data, 16, 2);

            this.socket.putMsg2Server(data, (short) 256, (short) 7, (byte) 1, cb);

        }

    }

    /**
     * Same 18-byte layout as startLookSleep but with sub-id 8; it also skips the live-socket
     * check.
     */
    public void stopLookSleep(final SocketCallBack cb, short deviceState) {

        byte[] data = new byte[18];
        byte[] deviceId = getDeviceId(deviceState);
        if (deviceId != null) {

            System.arraycopy(ByteUtils.short2byte((short) 8), 0, data, 0, 2);
            System.out.println(deviceId.length);
            System.arraycopy(deviceId, 0, data, 2, deviceId.length);
            System.arraycopy(ByteUtils.short2byte(deviceState), 0, data, 16, 2);


            this.socket.putMsg2Server(data, (short) 256, (short) 8, (byte) 1, cb);
        }

    }


    /**********************************************************************
     *
     * begin collecting the sleep data of the device
     *
     **********************************************************************/

    public void beginCollectData(final SocketCallBack cb, short deviceState) {



        // Layout: bytes 0-1 hold sub-id 9, 2-15 the device id, 16-17 the state, 18-21 the user id
        // and 22-25 the current time, for 26 bytes.
        byte[] data = new byte[26];
        byte[] deviceId = getDeviceId(deviceState);
        if (deviceId != null) {
            //功能id，2字节，短整型，排序位第二
            System.arraycopy(ByteUtils.short2byte((short) 9), 0, data, 0, 2);
            System.arraycopy(deviceId, 0, data, 2, deviceId.length);

            System.arraycopy(ByteUtils.short2byte(deviceState), 0, data, 16, 2);
            //memberid，4字节，整型，排序第五
            System.arraycopy(ByteUtils.int2byte(GlobalInfo.userInfo.userId), 0, data, 18, 4);
            //时间，4字节，排序第6
            System.arraycopy(ByteUtils.int2byte(TimeUtill.getCurrentTimeInt()), 0, data, 22, 4);


            this.socket.putMsg2Server(data, (short) 256, (short) 9, (byte) 1, cb);

        }
    }


    /**
     * Mirrors beginCollectData byte for byte except for sub-id 10 in bytes 0-1.
     */
    public void endCollectData(final SocketCallBack cb, short deviceState) {

        byte[] data = new byte[26];

        byte[] deviceId = getDeviceId(deviceState);
        if (deviceId != null) {
            System.arraycopy(ByteUtils.short2byte((short) 10), 0, data, 0, 2);
            System.arraycopy(deviceId, 0, data, 2, deviceId.length);
            System.arraycopy(ByteUtils.short2byte(deviceState), 0, data, 16, 2);


            System.arraycopy(ByteUtils.int2byte(GlobalInfo.userInfo.userId), 0, data, 18, 4);
            System.arraycopy(ByteUtils.int2byte(TimeUtill.getCurrentTimeInt()), 0, data, 22, 4);


            this.socket.putMsg2Server(data, (short) 256, (short) 10, (byte) 1, cb);

        }

    }

    /**********************************************************************
     *
     * handle data call back
     *
     **********************************************************************/
    private PackageUtils.OnGetRealTimeListener getRealTimeListener = new PackageUtils.OnGetRealTimeListener() {

        @Override
        public void onRealTime(byte[] data, String deviceId, short deviceState) {
            // State 2 from either the frame or the parsed bean forces status -1, and the frame's
            // state then overwrites the bean's.
            RealTimeBean bean = RealTimeBean.byte2RealTimeBean(data);
            if (deviceState == 2 || bean.getDeviceState() == 2) {
                bean.setStatus((byte) -1);
            }
            bean.setDeviceState(deviceState);
            if (realHandler != null) {
                // Null entries are removed and i is stepped back so the next entry is not skipped.
                // For example, [A, null, B]: at i=1 the null is removed, i drops to 0, then the
                // loop moves on to B at index 1.
                for (int i = 0; i < realHandler.size(); i++) {
                    Handler handler = realHandler.get(i);
                    if (handler != null) {
                        handler.obtainMessage(3, bean).sendToTarget();
                    } else {
                        realHandler.remove(i);
                        i--;
                    }
                }

            }

        }
    };
    /**
     * Set by onGetData, cleared when a collect start is queued and at the end of downHistory.
     */
    boolean beginGetData = false;
    private PackageUtils.OnServerGetDataListener onGetDataLis = new PackageUtils.OnServerGetDataListener() {

        @Override
        public void onGetData(int startTime) {
            // startTime is only logged; the flag is set only if at least one live handler remains,
            // and null entries are pruned the same way as above.
            SleepLog.e(LightAndRODeviceServer.class, "服务器通知，可以下载数据了OnServerGetDataListener：" + startTime);
            if (realHandler != null) {
                for (int i = 0; i < realHandler.size(); i++) {
                    Handler handler = realHandler.get(i);
                    if (handler != null) {
                        beginGetData = true;
                    } else {
                        realHandler.remove(i);
                        i--;
                    }
                }

            }

        }
    };
    private SleepSocket.OnSocketBreakListener onSocketBreak = new SleepSocket.OnSocketBreakListener() {

        @Override
        public void onSocketBreak() {
            // Marks both connection states 67 before telling the handlers, so state checks made
            // inside a handler already see the break.
            setConnState((byte) 67);
            setbConnState((byte) 67);
            // Sends what 3 with a null obj, the same code as realtime data, so receivers tell a
            // break apart by the missing RealTimeBean.
            for (int i = 0; i < realHandler.size(); i++) {
                Handler handler = realHandler.get(i);
                if (handler != null) {
                    handler.obtainMessage(3, null).sendToTarget();
                } else {
                    realHandler.remove(i);
                    i--;
                }
            }

        }
    };

    /**********************************************************************
     *
     * add the data handler to deal with the realtime data
     *
     **********************************************************************/
    @Override
    public void setRealTimesHandler(Handler realTimesHandler) {
        // A handler already in the list is ignored. Each newly added handler also re-registers
        // both socket listeners, which replaces earlier ones if the socket keeps a single
        // listener.
        if (!realHandler.contains(realTimesHandler)) {
            realHandler.add(realTimesHandler);
            socket.setOnRealTimeLis(getRealTimeListener);
            socket.setOnServerGetDataLis(onGetDataLis);
        }

    }

    /**********************************************************************
     *
     * action for looking  the realtime data
     *
     **********************************************************************/

    @Override
    public void lookRealData(final boolean isBegin, final short DeviceState, final SleepCallBack cb) {
        // Starting state 1 first stops the state-2 watch with a null cb. That inner call passes
        // the live check unconditionally, since a null cb never fails it.
        if(changeSocketIsNotLive(cb)){
            return;
        }
        if (isBegin && DeviceState == 1) {
            lookRealData(false, (short) 2, null);
        }
        final SocketCallBack callback = new SocketCallBack() {

            @Override
            public void callBack(FrameBean bean) {

                // With no cb, a timeout re-sends the same request, and does so again on every
                // later timeout; with a cb, it reports -1 once.
                if (bean == null) {
                    SleepLog.e("realtimeAction", "请求超时");
                    if (cb == null) {
                        //没有回调时超时重发
                        lookRealData(isBegin, DeviceState, cb);
                    } else {
                        cb.sleepCallBack(-1, translateResultCode((short) -1));
                    }
                } else {
                    short result = ByteUtils.byte2short(bean.getMsgContent(), 0);
                    SleepLog.e("lookRealData", isBegin + "查看实时结果:" + result+",DeviceState:"+DeviceState);
                    // Every branch reports the result with its translated text; a null cb drops
                    // the reply.
                    if (cb != null) {
                        if(DeviceState!=2) {
                            switch (result) {
                                case 0:
                                    cb.sleepCallBack(result, translateResultCode(result));
                                    break;
                                default:
                                    cb.sleepCallBack(result, translateResultCode(result));
                                    break;
                            }
                        }else{
                            cb.sleepCallBack(result, translateResultCode(result));
                        }
                    }
                }


            }

        };
        // The request goes out on a new thread, so this method returns before anything is sent.
        new Thread() {
            public void run() {


                if (isBegin){
                    startLookSleep(callback, DeviceState);
                } else{
                    stopLookSleep(callback, DeviceState);
                }

            }
        }.start();

    }



    @Override
    public void realtimeAction(final boolean isBegin, final SleepCallBack cb) {


        // The state is read before the live check, on the calling thread, and the worker uses that
        // snapshot.
        final short DeviceState = getDeviceState();

        if(changeSocketIsNotLive(cb)){
            return;
        }

        LogUtil.showMsg(TAG+" realtimeAction begin:"+isBegin+",deviceState:"+DeviceState);
        // A timeout reports -1 and is only logged; unlike lookRealData, it never re-sends.
        final SocketCallBack callback = new SocketCallBack() {
            @Override
            public void callBack(FrameBean bean) {
                if (bean == null) {

                    if (cb != null) {
                        cb.sleepCallBack(-1, translateResultCode((short) -1));
                    }
                    LogUtil.showMsg(TAG+" realtimeAction res timeout");
                } else {
                    short result = ByteUtils.byte2short(bean.getMsgContent(), 0);
                    LogUtil.showMsg(TAG+" realtimeAction begin:"+isBegin+",res:"+result);
                    if (isBegin) {
                        if (result == 0) {
                            if (cb != null) {
                                cb.sleepCallBack(result, translateResultCode(result));
                            }
                        } else {
                            if (cb != null) {
                                cb.sleepCallBack(result, translateResultCode(result));
                            }
                        }
                    } else {
                        if (cb != null) {
                            cb.sleepCallBack(result, translateResultCode(result));
                        }

                    }
                }
            }
        };
        new Thread() {
            public void run() {
                // Runs on the worker thread, so isNeedShowTip changes only after realtimeAction
                // has returned.
                setNeedShowTip(isBegin);

                if (isBegin) {
                    //开始获取睡眠数据
                    beginCollectData(callback, DeviceState);
                    // Cleared right after the begin request is queued, before any reply, so an
                    // earlier onGetData signal is discarded.
                    beginGetData = false;
                } else {
                    endCollectData(callback, DeviceState);
                }

            }
        }.start();
    }


    /**********************************************************************
     *
     * get  the getCollectState
     *
     **********************************************************************/
    @Override
    public void getCollectState(final SleepCallBack callBack) {//检测是否有正在监听的睡眠

        // Stays -1 when no BLE device is set; that value is still passed to getDeviceId and put in
        // the payload.
        short deviceState = -1;
        if(GlobalInfo.userInfo.bleDevice!=null){
            deviceState=GlobalInfo.userInfo.bleDevice.getDeviceType();
        }
        boolean flag = changeSocketIsNotLive(callBack);
        LogUtil.showMsg(TAG+" getCollectState deviceState:"+deviceState+",flag:"+flag);
        if(flag){
            return;
        }
        // Copied to a final local so the anonymous callback and thread can read it.
        final short innerDeviceState=deviceState;
        final SocketCallBack cb = new SocketCallBack() {

            @Override
            public void callBack(FrameBean bean) {
                // callBack is called without a null check here, and a null callBack also skips the
                // live check above.
                if (bean == null) {
                    callBack.sleepCallBack(-1, translateResultCode((short) -1));
                } else {
                    short result = ByteUtils.byte2short(bean.getMsgContent(), 0);
                    // SleepFragment.SleepStartTime is a static that this write changes for every
                    // reader.
                    if (result == 0) {
                        // Byte 18 of the reply is reported as the collect state. SleepStartTime
                        // reads the four bytes that follow it.
                        setCollectState(bean.getMsgContent()[18], true);
                        callBack.sleepCallBack(0, bean.getMsgContent()[18]);
                        SleepFragment.SleepStartTime = ByteUtils
                                .byte2Int(bean.getMsgContent(), 19);
                    } else {
                        // A non-zero result records collect state -1 before reporting the
                        // translated code.
                        setCollectState((byte) -1, true);
                        callBack.sleepCallBack(result, translateResultCode(result));
                    }

                }

            }

        };

        new Thread() {
            public void run() {
                //主服务，取设备状态 1026
                byte[] data = new byte[16];

                // Layout: the first 13 bytes of the device id at offset 0, byte 13 left zero, and
                // the state at bytes 14-15, for 16 bytes.
                final byte[] deviceId = getDeviceId(innerDeviceState);
                if (deviceId != null) {
                    System.arraycopy(deviceId, 0, data, 0, 13);

                    System.arraycopy(ByteUtils.short2byte(innerDeviceState), 0, data, 14, 2);
                    // A null device id sends nothing, so callBack never fires.
                    socket.putMsg2Server(data, (short) 1026, (short) 0, (byte) 2, cb);
                }

            }
        }.start();
    }








    /**********************************************************************
     *
     * set the light intensity
     *
     **********************************************************************/
    @Override
    public boolean setLightIntenSity(final byte target, final byte value, final SleepCallBack cb) {

        // Returns false only when a non-null cb saw a dead socket. Otherwise it returns true at
        // once, before the worker sends, so true means queued, not acknowledged.
        if(changeSocketIsNotLive(cb)){
            return false;
        }

        // Payload: bytes 0-1 hold sub-id 48, byte 2 the target and byte 3 the value.
        new Thread() {
            public void run() {

                byte[] data = new byte[4];
                System.arraycopy(ByteUtils.short2byte((short) 48), 0, data, 0, 2);
                data[2] = target;
                data[3] = value;

                final SocketCallBack callback = notifyAck(cb);
                socket.putMsg2Server(data,
                        (short) 256, (short) 48, (byte) 1, callback);
            }
        }.start();
        return true;
    }

    /**********************************************************************
     *setVoice
     *
     **********************************************************************/
    @Override
    public boolean setVoice(final byte target, final byte value, final SleepCallBack cb) {
        // Same shape as setLightIntenSity with sub-id 49; playMusic calls this with a null cb,
        // which skips the live check.
        if(changeSocketIsNotLive(cb)){
            return false;
        }
        new Thread() {
            @Override
            public void run() {
                LogUtil.showMsg(TAG+" setVoice target:"+target+",value:"+value);
                byte[] data = new byte[4];

                System.arraycopy(ByteUtils.short2byte((short) 49), 0, data, 0, 2);
                data[2] = target;
                data[3] = value;

                final SocketCallBack callback = notifyAck(cb);
                socket.putMsg2Server(data,
                        (short) 256, (short) 49, (byte) 1, callback);

            }
        }.start();


        return true;
    }


    /**********************************************************************
     *
     * connect the long socket and login the device
     *
     **********************************************************************/
    private boolean createSocketING = true;
    /**
     * Marks state 66 on the calling thread before the worker starts, so a translateResultCode(254)
     * made meanwhile does not start a second ConnAndLogin.
     */
    @Override
    public void ConnAndLogin(final String address, final int port, final String deviceId, final SleepCallBack cb) {

        setConnState((byte) 66);
        setbConnState((byte) 66);
        new Thread(){
            @Override
            public void run() {
                super.run();

                // Blocks this worker through the address lookup, then the 2 s login pause.
                boolean connSucc=connDevice(address,port,deviceId);
                SleepLog.e("ConnAndLogin","连接长连接的结果："+connSucc);
                if(connSucc){
                    loginDevice(new SleepCallBack() {
                        @Override
                        public void sleepCallBack(int result, Object obj) {
                            LogUtil.showMsg(TAG+" ConnAndLogin res:"+result+",obj:"+obj);
                            // On login success, state 65 is set only once the collect-state query
                            // calls back, whatever its result.
                            if (result == 0) {
                                getCollectState(new SleepCallBack() {
                                    @Override
                                    public void sleepCallBack(int result, Object obj) {
                                        LogUtil.showMsg(TAG+" getCollectState res:"+result+",obj:"+obj);
                                        setConnState((byte) 65);
                                        setbConnState((byte) 65);

                                    }
                                });
                            } else {
                                // Any non-zero login result, including a -1 timeout, ends in state
                                // 67.
                                setConnState((byte) 67);
                                setbConnState((byte) 67);
                            }
                            // cb gets the login result at once, so it can run before the
                            // collect-state reply has set state 65.
                            if (cb != null) {
                                cb.sleepCallBack(result, obj);
                            }
                        }
                    },  GlobalInfo.userInfo.password);

                }else{
                    setConnState((byte) 67);
                    setbConnState((byte) 67);
                    if (cb != null) {
                        // 6000 is not a listed code, so its text comes from the default branch of
                        // translateResultCode.
                        cb.sleepCallBack(6000, translateResultCode((short) 6000));
                    }

                }
            }
        }.start();

    }

    /**
     * Returns true only for a non-null cb when the socket is null or not connected, and then
     * reports 254, which also starts a reconnect unless state is 66. A null cb always gets false,
     * so the caller sends even on a dead socket.
     */
    protected boolean changeSocketIsNotLive(SleepCallBack cb){
        boolean changeSocket=false;
        if(cb!=null){
            if(socket==null||!socket.getConned()) {
                changeSocket=true;
                cb.sleepCallBack(SocketBreakPleaseRetry, translateResultCode(SocketBreakPleaseRetry));
            }
        }

        return changeSocket;
    }

    @Override
    public void closeServer(){
        // Runs the base shutdown first, then closes the long connection with argument 2 on a
        // worker thread so the caller does not block.
        super.closeServer();
        new Thread(){
            @Override
            public void run() {
                super.run();
                socket.closeConnLong((byte) 2);

                String msg = TAG + " closeServer-----------";
                LogUtil.logTemp(msg);
            }
        }.start();
    }

    /**
     * Two-byte payload holding only sub-id 2; closeNoxLight below differs only in sub-id 3.
     */
    public void openNoxLight(SleepCallBack cb){
        SleepLog.e(getClass(),"openNoxLight");
        if(changeSocketIsNotLive(cb)){
            return;
        }
        byte[] data = new byte[2];
        System.arraycopy(ByteUtils.short2byte((short) 2),0,data,0,2);
        socket.putMsg2Server(data, (short) 256, (short) 2, (byte) 1, notifyAck(cb));
    }

    public void closeNoxLight(SleepCallBack cb){
        SleepLog.e(getClass(),"closeNoxLight");
        if(changeSocketIsNotLive(cb)){
            return;
        }
        byte[] data = new byte[2];
        System.arraycopy(ByteUtils.short2byte((short) 3),0,data,0,2);
        socket.putMsg2Server(data, (short) 256, (short) 3, (byte) 1, notifyAck(cb));
    }

    /**
     * Payload: bytes 0-1 hold sub-id 50, byte 2 the target and bytes 3-4 the music index.
     */
    @Override
    public void playMusic(byte target,short musicIndex, byte volume, SleepCallBack cb) {
        if(changeSocketIsNotLive(cb)){
            return;
        }
        byte[] data = new byte[5];
        System.arraycopy(ByteUtils.short2byte((short) 50), 0, data, 0, 2);
        data[2]=target;
        System.arraycopy(ByteUtils.short2byte(musicIndex),0,data,3,2);
        socket.putMsg2Server(data, (short) 256, (short) 50, (byte) 1, notifyAck(cb));
        // The volume is sent as a separate setVoice request with a null cb, so its ack is dropped
        // and it goes out on another thread.
        setVoice(target,volume,null);
    }

    /**
     * Three-byte payload: sub-id 51 in bytes 0-1 and the target in byte 2.
     */
    @Override
    public void stopPlayMusic(byte target,short musicIndex, SleepCallBack cb) {
        if(changeSocketIsNotLive(cb)){
            return;
        }
        byte[] data = new byte[3];
        System.arraycopy(ByteUtils.short2byte((short) 51), 0, data, 0, 2);
        data[2]=target;
        socket.putMsg2Server(data, (short) 256, (short) 51, (byte) 1, notifyAck(cb));
    }

    /**
     * Same three-byte shape with sub-id 52; the payload is printed to standard output after
     * sending.
     */
    @Override
    public void adjustLightOver(byte target,SleepCallBack cb) {
        if(changeSocketIsNotLive(cb)){
            return;
        }
        byte[] data = new byte[3];
        System.arraycopy(ByteUtils.short2byte((short) 52), 0, data, 0, 2);
        data[2]=target;
        socket.putMsg2Server(data, (short) 256, (short) 52, (byte) 1, notifyAck(cb));
        for(int i=0;i<data.length;i++){
            System.out.println(data[i]);
        }
    }

    /**
     * Payload: sub-id 53 in bytes 0-1 and the 8-byte alarm index in bytes 2-9.
     */
    @Override
    public void notifyAlarmClock(long alarmIndex,SleepCallBack cb) {
        if(changeSocketIsNotLive(cb)){
            return;
        }

        byte[] data = new byte[10];
        System.arraycopy(ByteUtils.short2byte((short) 53), 0, data, 0, 2);
        System.arraycopy(ByteUtils.long2byte(alarmIndex), 0, data, 2, 8);
        socket.putMsg2Server(data, (short) 256, (short) 53, (byte) 1, notifyAck(cb));
    }

    /**
     * Same 10-byte layout, with the sub-id bytes taken from the first two of int2byte's output and
     * 54 passed as the frame argument.
     */
    @Override
    public void notifyAlarmClockOver(long alarmIndex,SleepCallBack cb) {
        if(changeSocketIsNotLive(cb)){
            return;
        }
        byte[] data = new byte[10];

        System.arraycopy(ByteUtils.int2byte(54), 0, data, 0, 2);
        System.arraycopy(ByteUtils.long2byte(alarmIndex), 0, data, 2, 8);

        socket.putMsg2Server(data, (short) 256, (short) 54, (byte) 1, notifyAck(cb));
    }

    /**
     * Layout: alarm id in bytes 0-7, then the eleven single-byte settings in parameter order at
     * bytes 8-18, then the music index at 19-20: 8 + 11 + 2 = 21.
     */
    @Override
    public void addAlarmClockConfig(long alartId, byte alartOFF, byte autoGet, byte autoMove, byte hourOfDay, byte minute, byte week, byte palyTimes, byte snoozeTime,
                                    byte voice, byte light, byte vibratorOff, short musicIndex, SleepCallBack cb) {
        if(changeSocketIsNotLive(cb)){
            return;
        }
        byte[] data = new byte[21];
        int index = 0;
        System.arraycopy(ByteUtils.long2byte(alartId), 0, data, index, 8);
        index = 8;
        data[index++] = alartOFF;
        data[index++] = autoGet;
        data[index++] = autoMove;
        data[index++] = hourOfDay;
        data[index++] = minute;
        data[index++] = week;
        data[index++] = palyTimes;
        data[index++] = snoozeTime;
        data[index++] = voice;
        data[index++] = light;
        data[index++] = vibratorOff;
        System.arraycopy(ByteUtils.short2byte(musicIndex), 0, data, index, 2);
        socket.putMsg2Server(data, (short) 768, (short) 0, (byte) 2, notifyAck(cb));
    }

    /**
     * Payload is just the 8-byte alarm id, sent as command 800.
     */
    @Override
    public void removeAlartClock(long alartID, SleepCallBack cb) {
        if(changeSocketIsNotLive(cb)){
            return;
        }

        byte[] data = new byte[8];
        System.arraycopy(ByteUtils.long2byte(alartID), 0, data, 0, 8);
        socket.putMsg2Server(data, (short) 800, (short) 0, (byte) 2, notifyAck(cb));


    }

    /**
     * The wire order differs from the parameter order: off, musicOff, music index (2 bytes),
     * voice, light, R, G, B, W, then ZhiNengOFF and helperTime, so 1+1+2+1+1+4+1+1 = 12 bytes.
     */
    @Override
    public void addSleepHelperConfig(byte off, byte musicOff, short musicIndex, byte voise, byte light, byte ZhiNengOFF, byte helperTime, SleepCallBack cb,byte red,byte green,byte blue,byte white) {
        if(changeSocketIsNotLive(cb)){
            return;
        }
        byte[] data = new byte[12];
        int index = 0;
        data[index++] = off;
        data[index++] = musicOff;
        System.arraycopy(ByteUtils.short2byte(musicIndex), 0, data, index, 2);
        index += 2;
        data[index++] = voise;
        data[index++] = light;
        data[index++] = red;
        data[index++] = green;
        data[index++] = blue;
        data[index++] = white;
        data[index++] = ZhiNengOFF;
        data[index++] = helperTime;
        // Command 770 is sent with 53 as the frame argument and goes out without a sub-id in the
        // payload.
        socket.putMsg2Server(data, (short) 770, (short) 53, (byte) 2, notifyAck(cb));
    }

    /**
     * Waits on a worker thread, then counts history through a new HistoryDataServer and always
     * reports result 0 with that count.
     */
    @Override
    public void downHistory(final int startTime,final  int endTime, final SleepCallBack callBack ) {
        //下载历史数据
        new Thread() {
            @Override
            public void run() {
                super.run();
                SleepLog.e(LightAndRODeviceServer.class, "downHistory:begin");
                // 15 sleeps of 500 ms hold the thread for 7.5 s; an interrupt only shortens the
                // current step.
                for(int i=0;i<15;i++){//撑住7秒
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                boolean isGetHistory=beginGetData;
                int count= new HistoryDataServer().downHistoryCount(null);
                SleepLog.e(LightAndRODeviceServer.class, "downHistory:end:"+count);
                if(callBack!=null){
                    callBack.sleepCallBack(0, count);
                }
                // Cleared after the count, so a server signal that arrives during the wait is
                // consumed here.
                beginGetData = false;
            }
        }.start();
    }

    /**
     * Sends before any live-socket check; the check runs only when the reply arrives, and then
     * reports 254 and drops the reply.
     */
    @Override
    public void getDeviceVersion(final String deviceId, final SleepCallBack callBack) {
        // 查询绑定脉象仪的版本
        byte[] data = new byte[16];
        int index = 0;
        // The id bytes go at offset 0 and the index jumps to 14 whatever their length, so the gate
        // value 2 always lands in bytes 14-15.
        byte[] device = ByteUtils.Str2Byte(deviceId);
        System.arraycopy(device, 0, data, index, device.length);
        index += 14;
        byte[] gate = ByteUtils.short2byte((short) 2);
        System.arraycopy(gate, 0, data, index, 2);
        socket.putMsg2Server(data, (short) 514, (short) 514, (byte) 2, new SocketCallBack() {
            @Override
            public void callBack(FrameBean bean) {
                if (changeSocketIsNotLive(callBack)) {
                    return;
                }
                short result = -1;
                Short version = null;
                if (bean != null) {
                    int index = 0;
                    // Only a reply of exactly 28 bytes is parsed: result 0-1, id 2-15, gate 16-17,
                    // version 18-19. For example, a 27-byte reply leaves result -1 and a null
                    // version.
                    if (bean.getMsgContent().length == 28) {
                        result = ByteUtils.byte2short(bean.getMsgContent(), 0);
                        index += 2;
                        if (result == 0) {
                            String deviceID = new String(
                                    bean.getMsgContent(), index, 14);
                            index += 14;
                            short gate = ByteUtils.byte2short(
                                    bean.getMsgContent(), index);
                            index += 2;
                            version = ByteUtils.byte2short(
                                    bean.getMsgContent(), index);
                        }
                    }
                }
                LogUtil.showMsg(TAG + " getDeviceVersion deviceId:"
                        + deviceId + ",res:" + result + ",obj:" + version);
                // callBack is called without a null check; version stays null unless result is 0.
                callBack.sleepCallBack(result, version);
            }
        });
    }

    /**
     * Passes the listener straight to the socket; a null socket is not checked here.
     */
    public void setNotifyLis(PackageUtils.OnNotifyDataListener onNotifyDataLis){
        socket.setOnNotifyDataLis(onNotifyDataLis);
    }

    /**
     * Sends an empty payload as command 1031 from a worker thread.
     */
    public void quaryDeviceWorkModel(final SleepCallBack cb) {
        new Thread(){
            @Override
            public void run() {
                super.run();
                if(changeSocketIsNotLive(cb)){
                    return;
                }
                SleepLog.e(LightAndRODeviceServer.class,"quaryDeviceWorkModel");
                byte[] data = new byte[0];
                socket.putMsg2Server(data, (short) 1031, (short) 1031, (byte) 2, new SocketCallBack() {
                    @Override
                    public void callBack(FrameBean bean) {
                        short result =-1;
                        // A timeout starts a new query and also reports -1 with a null bean, so cb
                        // can fire once per timeout before the real reply.
                        if(bean==null){
                            SleepLog.e("quaryDeviceWorkModel","请求超时,重新查询");
                            quaryDeviceWorkModel(cb);
                        }else{
                            result = ByteUtils.byte2short(bean.getMsgContent(), 0);
                        }
                        if(cb!=null){
                            cb.sleepCallBack(result,bean);
                        }
                    }
                });

            }
        }.start();
    }

    /**
     * Raw data goes through setRawDataCb; this handler is ignored.
     */
    @Override
    public void setRawDataHandler(Handler rawHandler) {}

    /**
     * Updates GlobalInfo.sleepConfig.status before sending, so the change stands even if the ack
     * fails or times out.
     */
    @Override
    public void actionSleepHelper(byte actionState, byte lightOff, byte musicOff, SleepCallBack cb) {
        if(changeSocketIsNotLive(cb)){
            return;
        }

        LogUtil.showMsg(TAG+" actionSleepHelper actionS:"+actionState+",lightOff:"+lightOff+",musicOff:"+musicOff);
        // Mapping: 2 or 5 gives 0, and 0 or 1 gives 1. 4 moves 2 to 1 and 3 moves 1 to 2; other
        // values leave status as it is.
        if (actionState == 2 || actionState == 5) {
            GlobalInfo.sleepConfig.status = 0;

        } else if (actionState == 0 || actionState == 1) {
            GlobalInfo.sleepConfig.status = 1;

        } else if (actionState == 4) {
            if (GlobalInfo.sleepConfig.status == 2) {
                GlobalInfo.sleepConfig.status = 1;
            }
        } else if (actionState == 3) {
            if (GlobalInfo.sleepConfig.status == 1) {
                GlobalInfo.sleepConfig.status = 2;
            }
        }

        // Payload: sub-id 55 in bytes 0-1, then the action, the light flag and the music flag.
        byte[] data = new byte[5];
        System.arraycopy(ByteUtils.short2byte((short) 55), 0, data, 0, 2);
        data[2] = actionState;
        data[3] = lightOff;
        data[4] = musicOff;
        socket.putMsg2Server(data, (short) 256, (short) 55, (byte) 1, notifyAck(cb));
    }

    /**
     * Uses sub-id 15 to start and 16 to stop; bytes 16-17 always carry state 1, whatever
     * deviceState was passed.
     */
    @Override
    public void actionSeeRawData(boolean isSee, short deviceState, SleepCallBack cb) {
        if(changeSocketIsNotLive(cb)){
            return;
        }
        byte[] data = new byte[18];
        short child;
        if (isSee) {
            child = 15;
        } else {
            child = 16;
        }
        System.arraycopy(ByteUtils.short2byte(child), 0, data, 0, 2);

        // Without BLE version info it reports code 4 and sends nothing.
        if (GlobalInfo.bleVerInfo == null) {
            if (cb != null) {
                cb.sleepCallBack(4, translateResultCode((short) 4));
            }
            return;
        } else {
            byte[] device = ByteUtils
                    .Str2Byte(GlobalInfo.userInfo.bleDevice.deviceId);
            System.arraycopy(device, 0, data, 2, device.length);
            System.arraycopy(ByteUtils.short2byte((short) 1), 0, data, 16, 2);
            socket.putMsg2Server(data, (short) 256, child, (byte) 1, notifyAck(cb));
        }
    }
    /**
     * Replaces the socket's raw-data callback on every call; a null rawDataCB makes every frame be
     * ignored.
     */
    @Override
    public void setRawDataCb(final SleepCallBack rawDataCB) {
        this.socket.setRawDataCB(new SocketCallBack() {

            @Override
            public void callBack(FrameBean bean) {
                if (rawDataCB != null) {
                    byte[] data = bean.getMsgContent();
                    // Frames shorter than the 24-byte header are dropped: id 0-13, state 14-15,
                    // time 16-19, frequency 20-21, count 22-23.
                    if (data == null || data.length < 24) {
                        return;
                    }
                    int index = 0;

                    String deviceId = new String(data, index, 14);
                    index += 14;
                    short deviceState = ByteUtils.byte2short(data, index);
                    index += 2;
                    int time = ByteUtils.byte2Int(data, index);
                    index += 4;
                    short dataFrequency = ByteUtils.byte2short(data, index);
                    index += 2;

                    short number = ByteUtils.byte2short(data, index);

                    index += 2;
                    // The count must fit in the remaining bytes. For example, a 34-byte frame
                    // allows (34 - 24) / 2 = 5 samples, so a count of 6 is dropped.
                    if (number < 0 || number > (data.length - index) / 2) {
                        return;
                    }
                    final int[] shorts = new int[number];
                    // Frames for state 2 are parsed up to here but not passed on; samples are
                    // widened from short to int.
                    if (deviceState != 2) {
                        for (int i = 0; i < shorts.length; i++) {
                            shorts[i] = ByteUtils.byte2short(data, index);
                            index += 2;
                        }
                        rawDataCB.sleepCallBack(0,shorts);
                    }
                }

            }
        });

    }

    /**
     * Registers a callback on the socket's online-notification list; removeDeviceOnLine takes it
     * back off.
     */
    public void addDeviceOnLine(SocketCallBack cb){
        socket.addPostOnlineCB(cb);
    }
    public void removeDeviceOnLine(SocketCallBack cb){
        socket.removePostOnlineCB(cb);
    }

    /**
     * Forwards the clock's enable, hour, minute and week-repeat fields unchanged to
     * setAutoCollect.
     */
    @Override
    public void setAutoMonite(BaseClock sleepRemind, SleepCallBack callBack, short deviceState) {
        setAutoCollect(callBack, deviceState, sleepRemind.enable,sleepRemind.hour,sleepRemind.minute,sleepRemind.getWeekRepeat());
    }

    /**
     * Always reports no pending update.
     */
    @Override
    public boolean deviceHasUpdate() {
        return false;
    }

    /**
     * Layout: a 14-byte id, a 2-byte state, then valid, hour, minute and week: 14 + 2 + 4 = 20. A
     * null id sends nothing and cb is never called.
     */
    public void setAutoCollect(SleepCallBack cb, short deviceState, byte valid, byte hour, byte minute, byte week) {
        LogUtil.showMsg(TAG+" setAutoCollect deviceState:"+deviceState);
        if(changeSocketIsNotLive(cb)){
            return;
        }
        byte[] data = new byte[20];
        int index = 0;
        byte[] device = getDeviceId(deviceState);
        if (device != null) {
            System.arraycopy(device, 0, data, index, device.length);
            index += device.length;
            byte[] state = ByteUtils.short2byte(deviceState);
            System.arraycopy(state, 0, data, index, state.length);
            index += state.length;
            data[index++] = valid;
            data[index++] = hour;
            data[index++] = minute;
            data[index++] = week;
            socket.putMsg2Server(data, (short) 802, (short) 0, (byte) 2, notifyAck(cb));

        }
    }

    /**
     * Runs the live check on the worker thread. The id length from Str2Byte sets where the state
     * lands, so the 16-byte buffer assumes a 14-byte id.
     */
    public void getAutoCollectSetting(final SleepCallBack cb, final String deviceID, final short deviceState) {
        // 获取自动监测的设置
        new Thread() {
            public void run() {
                super.run();
                if (changeSocketIsNotLive(cb)) {
                    return;
                }
                byte[] data = new byte[16];
                int index = 0;
                byte[] device = ByteUtils.Str2Byte(deviceID);
                System.arraycopy(device, 0, data, index, device.length);
                index += device.length;
                byte[] state = ByteUtils.short2byte(deviceState);
                System.arraycopy(state, 0, data, index, 2);
                index += 2;
                socket.putMsg2Server(data, (short) 803, (short) 0, (byte) 2, new SocketCallBack() {

                    @Override
                    public void callBack(FrameBean bean) {
                        short result = -1;
                        if (bean != null) {
                            result = ByteUtils.byte2short(bean.getMsgContent(), 0);
                        }
                        // cb gets the raw frame along with the result; both are -1 and null on
                        // timeout.
                        if (cb != null) {
                            cb.sleepCallBack(result, bean);
                        }
                    }
                });
            }
        }.start();

    }

    /**
     * Payload: byte 0 is 1, bytes 1-4 hold the app version code and byte 5 is 3.
     */
    public void getUpdateInfo( final SleepCallBack cb) {
       if(changeSocketIsNotLive(cb)){
           return;
       }

        byte[] msgData = new byte[6];
        int index = 0;
        msgData[index++] = 1;
        // 客户端版本号，4字节
        byte[] versions = ByteUtils.int2byte(SleepUtil.getVerCode(SleepApplication.getScreenManager()));
        System.arraycopy(versions, 0, msgData, index, versions.length);
        index += versions.length;
        msgData[index++] = 3;

        socket.putMsg2Server(msgData, (short) 516, (short) 0,
                (byte) 2, new SocketCallBack() {

                    @Override
                    public void callBack(FrameBean bean) {
                        short result = -1;
                        int index = 0;
                        if (bean != null) {
                            result = ByteUtils.byte2short(
                                    bean.getMsgContent(), index);
                            index += 2;
                        }

                        LongSocketUpdateInfo info = new LongSocketUpdateInfo();

                        // After the result, byte 2 is the app-update status, followed by 4-byte
                        // (state, version) pairs up to the end. For example, an 11-byte reply
                        // gives pairs at 3-6 and 7-10, so two devices.
                        if (result == 0) {
                            // 成功
                            byte status = bean.getMsgContent()[index++];
                            info.setAppNeedUpdate(status);
                            while (true) {
                                if (index >= bean.getMsgContent().length)
                                    break;
                                short deviceState = ByteUtils.byte2short(
                                        bean.getMsgContent(), index);
                                index += 2;
                                short version = ByteUtils.byte2short(
                                        bean.getMsgContent(), index);

                                index += 2;
                                info.addDevices(new LongSocketUpdateInfo.DeviceAndVersion(
                                        deviceState, version));
                            }
                        }
                        SleepLog.e(LightAndRODeviceServer.class,
                                "查询app是否需要升级：" + info.getAppNeedUpdate()
                                        + "查询到升级的固件个数："
                                        + info.getList().size());
                        // cb is called without a null check; on timeout it gets -1 and an empty
                        // info.
                        cb.sleepCallBack(result, info);

                    }
                });
    }

    /**
     * Layout: sub-id 32, then the id from offset 2, the state right after it, 0x03 and the 2-byte
     * target version. With a 14-byte id that is 2+14+2+1+2 = 21.
     */
    @Override
    public void updateFireware(LongSocketUpdateInfo.DeviceAndVersion deviceAndVersion, SleepCallBack cb){
        if(changeSocketIsNotLive(cb)){
            return;
        }
        byte[] date = new byte[21];

        int index=0;
        System.arraycopy(ByteUtils.short2byte((short) 32),0,date,index,2);
        index += 2;
        byte[] deviceIdBytes=ByteUtils.Str2Byte(deviceAndVersion.getDeviceId());
        System.arraycopy(deviceIdBytes,0,date,index,deviceIdBytes.length);
        // The index is recomputed from the id length, so the state always directly follows the id
        // bytes.
        index = deviceIdBytes.length + 2;
        System.arraycopy(ByteUtils.short2byte(deviceAndVersion.getDeviceState()),0,date,index,2);
        index += 2;

        date[index++]=0x03;
        byte[] localVersion=ByteUtils.short2byte(deviceAndVersion.getUpdateVerson());
        System.arraycopy(localVersion,0,date,index,2);
        index +=2;

        socket.putMsg2Server(date, (short) 256, (short) 32, (byte) 1,notifyAck(cb));
    }
    /**
     * Registers the same callback with the base class and with the socket's update listener.
     */
    @Override
    public void setUpdatingCB(SocketCallBack cb){
        super.setUpdatingCB(cb);
        socket.setUpdateDeviceInfo(cb);
    }

    /**
     * Calls the base version first, then sends the id and state as command 1025.
     */
    @Override
    public void queryDeviceLine(String deviceId, short deviceState, final SleepCallBack cb) {
        super.queryDeviceLine(deviceId, deviceState, cb);
        if(changeSocketIsNotLive(cb)){
            return;
        }
        byte[] date = new byte[16];
        byte[] deviceIdBytes=ByteUtils.Str2Byte(deviceId);
        int index=0;
        System.arraycopy(deviceIdBytes,0,date,index,deviceIdBytes.length);
        index+=deviceIdBytes.length;
        System.arraycopy(ByteUtils.short2byte(deviceState),0,date,index,2);
        socket.putMsg2Server(date, (short) 1025, (short) 0, (byte) 2, new SocketCallBack() {
            @Override
            public void callBack(FrameBean bean) {
                short result = -1;
                int index = 0;
                if (bean != null) {
                    result = ByteUtils.byte2short(
                            bean.getMsgContent(), index);
                    index += 2;
                }
                DeviceOnLineBean online = new DeviceOnLineBean();
                // On success the reply gives id 2-15, state 16-17 and the online flag at byte 18;
                // otherwise cb gets an empty DeviceOnLineBean.
                if (result == 0) {
                    // 成功
                    String deviceId = new String(bean.getMsgContent(), index, 14);
                    index += 14;
                    online.setDeviceId(deviceId);
                    online.setDeviceState(ByteUtils.byte2short(bean.getMsgContent(), index));
                    index += 2;
                    online.setOnline(bean.getMsgContent()[index]);
                }
                cb.sleepCallBack(result, online);
            }
        });
    }

    /**
     * Layout: sub-id 66 in bytes 0-1, the id from offset 2 and the state after it; with a 14-byte
     * id this fills 18 bytes.
     */
    public void attendDeviceNetWork(String deviceId, short deviceState, final SleepCallBack cb){

        if(changeSocketIsNotLive(cb)){
            return;
        }
        byte[] date = new byte[18];
        byte[] deviceIdBytes=ByteUtils.Str2Byte(deviceId);
        int index=0;
        System.arraycopy(ByteUtils.short2byte((short) 66),0,date,index,2);
        index+=2;
        System.arraycopy(deviceIdBytes,0,date,index,deviceIdBytes.length);
        index+=deviceIdBytes.length;
        System.arraycopy(ByteUtils.short2byte(deviceState),0,date,index,2);
        socket.putMsg2Server(date, (short) 256, (short) 66, (byte) 1, notifyAck(cb));
    }
    /**
     * Only state 1 resolves an id, from the BLE device. Any other state, or an empty id, returns
     * without calling cb.
     */
    public void queryDevicePower( short deviceState, final SleepCallBack cb){
        if(changeSocketIsNotLive(cb)){
            return;
        }
        String deviceId="";
        switch (deviceState){
            case 1:
                //蓝牙
                if(GlobalInfo.userInfo.bleDevice!=null){
                    deviceId=GlobalInfo.userInfo.bleDevice.deviceId;
                }
                break;
        }
        if(TextUtils.isEmpty(deviceId)){
            return;
        }
        byte[] date=ByteUtils.Str2Byte(deviceId);
        socket .putMsg2Server(date, (short) 1027, (short) 0, (byte) 2, new SocketCallBack() {
            @Override
            public void callBack(FrameBean bean) {
                // A timeout never reaches cb. On success the reply gives id 2-15, power state 16
                // and remaining power 17; otherwise cb gets a null DevicePower.
                if(bean!=null){
                    int index = 0;
                    short result = ByteUtils.byte2short(bean.getMsgContent(), index);
                    DevicePower powerdevice = null;
                    if (result == 0) {
                        index += 2;
                        powerdevice = new DevicePower();
                        String deviceId = new String(bean.getMsgContent(), index, 14);
                        index += 14;
                        byte powerState = bean.getMsgContent()[index++];
                        byte leftPower = bean.getMsgContent()[index++];
                        powerdevice.setDeviceId(deviceId);
                        powerdevice.setLeftPower(leftPower);
                        powerdevice.setPowerState(powerState);

                    }
                    cb.sleepCallBack(result, powerdevice);
                }
            }
        });
    }
    /**
     * Sub-id 4 starts the ring and 5 ends it; the 8-byte alarm index follows at bytes 2-9.
     */
    public void beginAlartRing(boolean beginRing,long alarmIndex,SleepCallBack cb){
        if(changeSocketIsNotLive(cb)){
            return;
        }
        int child;
        if(beginRing){
            child=4;
        }else{
            child=5;
        }
        byte[] data = new byte[10];
        System.arraycopy(ByteUtils.short2byte((short) child), 0, data, 0, 2);
        System.arraycopy(ByteUtils.long2byte(alarmIndex), 0, data, 2, 8);
        socket.putMsg2Server(data, (short) 256, (short) child, (byte) 1, notifyAck(cb));

    }

    /**
     * cb's first argument is the device state, not a result code, and the second is the remaining
     * power, or -1 on timeout or failure.
     */
    @Override
    public void getDeviceBattery(final SleepCallBack cb, final short deviceState) {
        super.getDeviceBattery(cb, deviceState);

        if(changeSocketIsNotLive(cb)){
            return;
        }
        String deviceId="";
        switch (deviceState){
            case 1:
                //蓝牙
                if(GlobalInfo.userInfo.bleDevice!=null){
                    deviceId=GlobalInfo.userInfo.bleDevice.deviceId;
                }
                break;
            // State 3 reports a fixed 30 without any request, and never checks the socket.
            case 3:
                if (cb != null) {
                    cb.sleepCallBack(deviceState, (byte) 30);
                }
                return;
        }
        // States other than 1 and 3, or a BLE device with no id, return without calling cb.
        if(TextUtils.isEmpty(deviceId)){
            return;
        }
        byte[] date=ByteUtils.Str2Byte(deviceId);
        socket .putMsg2Server(date, (short) 1027, (short) 0, (byte) 2, new SocketCallBack() {
            @Override
            public void callBack(FrameBean bean) {
                byte power=-1;
                if(bean!=null){
                    int index = 0;
                    short result = ByteUtils.byte2short(bean.getMsgContent(), index);
                    DevicePower powerdevice = null;
                    if (result == 0) {
                        index += 2;
                        powerdevice = new DevicePower();
                        String deviceId = new String(bean.getMsgContent(), index, 14);
                        index += 14;
                        byte powerState = bean.getMsgContent()[index++];
                        byte leftPower = bean.getMsgContent()[index++];
                        powerdevice.setDeviceId(deviceId);
                        powerdevice.setLeftPower(leftPower);
                        powerdevice.setPowerState(powerState);
                        power=leftPower;
                    }
                }
                cb.sleepCallBack(deviceState,power);
            }
        });

    }

    /**
     * Three-byte payload: sub-id 56 and the mode; stopSetSleepHelp adds a save flag after sub-id
     * 57.
     */
    @Override
    public void beginSetSleepHelp(byte setModel, SleepCallBack cb) {
        SleepLog.e(getClass(), "beginSetSleepHelp,model:" + setModel);
        if(changeSocketIsNotLive(cb)){
            return;
        }
        byte[] data = new byte[3];
        System.arraycopy(ByteUtils.short2byte((short) 56), 0, data, 0, 2);
        data[2] = setModel;
        socket.putMsg2Server(data, (short) 256, (short) 56, (byte) 1, notifyAck(cb));
    }

    @Override
    public void stopSetSleepHelp(byte model, byte save, SleepCallBack cb) {
        SleepLog.e(getClass(), "stopSetSleepHelp,model:" + model+",save:"+save);
        if(changeSocketIsNotLive(cb)){
            return;
        }
        byte[] data = new byte[4];
        System.arraycopy(ByteUtils.short2byte((short) 57), 0, data, 0, 2);
        data[2] = model;
        data[3] = save;
        socket.putMsg2Server(data, (short) 256, (short) 57, (byte) 1, notifyAck(cb));
    }

    /**
     * Calls the base version first, then sends an empty payload as command 805 with the raw
     * callback and no live-socket check.
     */
    @Override
    public void queryLightModelSet(SocketCallBack cb) {
        super.queryLightModelSet(cb);
        byte[] data=new byte[0];
        socket .putMsg2Server(data, (short) 805, (short) 805, (byte) 2, cb);

    }
    /**
     * Handles load-progress frames only for the current nox device, and reads
     * GlobalInfo.userInfo.nox without a null check.
     */
    PackageUtils.OnGetNoxLoadStatusListener onGetNoxLoadStatusListener = new PackageUtils.OnGetNoxLoadStatusListener() {
        @Override
        public void onNoxLoadStatus(byte[] data, String deviceId, short deviceState) {
            String NoxDeviceId = GlobalInfo.userInfo.nox.deviceId;

            // Layout: sound id in bytes 0-1, load result at 2 and progress at 3.
            if (NoxDeviceId.equals(deviceId)) {
                int i = 0;
                short noxSoundId = ByteUtils.byte2short(data, i);
                i += 2;
                byte noxLoadResult = data[i];
                i += 1;
                byte noxLoadProgress = data[i];
                // Posts what 1002 with arg1 the sound id, arg2 the progress and obj the result
                // boxed as an Integer, to the last handler given to informNoxLoadMusic.
                Message message = new Message();
                message.what = 1002;
                message.arg1 = noxSoundId;
                message.arg2 = noxLoadProgress;
                message.obj = (int) noxLoadResult;
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Replaced on each informNoxLoadMusic call, so progress goes only to the latest caller's
     * handler.
     */
    Handler handler;
    @Override
    public void informNoxLoadMusic(SleepMusic music, byte musicType, byte control, SleepCallBack cb, short deviceState,Handler handler) {
        LogCustom.w(TAG, " -------clockSleepSet deviceState:" + deviceState);
        // The handler and listener are set before the live check, so they stay in place even when
        // the request is not sent.
        this.handler=handler;
        socket.setOnGetNoxLoadStatusListener(onGetNoxLoadStatusListener);
        if(changeSocketIsNotLive(cb)){
            return;
        }
        // Layout: a 14-byte id, a 2-byte state, the music type, the control byte and the 2-byte
        // music id: 14 + 2 + 1 + 1 + 2 = 20.
        byte[] data = new byte[20];
        int index = 0;
        byte[] device = getDeviceId(deviceState);
        if (device != null) {
            System.arraycopy(device, 0, data, index, device.length);
            index += device.length;
            byte[] state = ByteUtils.short2byte(deviceState);
            System.arraycopy(state, 0, data, index, state.length);
            index += state.length;
            data[index++] = musicType;
            data[index++] = control;
            System.arraycopy(ByteUtils.short2byte(music.id), 0, data, index, 2);
            socket.putMsg2Server(data, (short) 68, (short) 0, (byte) 2, notifyAck(cb));
        }
    }

}
