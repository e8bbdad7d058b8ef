/*
 * Drives the sleep screen's top panel: the light and music switches and the connection, online and
 * update prompts for a device reached through a LightAndRODeviceServer. The constructor registers
 * the online, frame and collect-state callbacks. Device replies and pushes then arrive on those
 * callbacks, are turned into messages and are applied to the views by noxHandler only while the
 * activity is alive. The switches share a "ron" tag convention: code sets the tag before any
 * programmatic setChecked, so onCheckChange clears it and sends no command. Every device command
 * passes a callback, and a failure posts a message that flips the switch back using the last
 * requested state in isChecked.
 */
package com.drarono.eonreston.fragment.sleep;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.LongSocketUpdateInfo;
import com.drarono.eonreston.config.SleepConfig;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.LightAndRODeviceServer;
import com.drarono.eonreston.server.impl.OnlyNoxServer;
import com.drarono.eonreston.ui.LightSelectModelActivity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.SocketUpdateActivity;
import com.drarono.eonreston.ui.help.RamRecallUtil;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.DialogCreatUtil;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.NetWorkUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.renledex.socket.ByteUtils;
import com.renledex.socket.PackageUtils;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;

/**
 * 使用  nox睡眠仪设备,控制主面板 的灯光音乐状态
 */
public class Sleep_Top_Nox extends Sleep_Top {
    /**
     * Tagged "1" only while the server reports connection state 66 and cleared in the other
     * states, so other code can read the tag to tell that state apart.
     */
    private View canClickStartSleep;
    /**
     * Last state the user asked for on either switch; lightCB and musicCB read it to compute the
     * state to restore when a command fails.
     */
    private boolean isChecked;
    /**
     * Message codes for noxHandler. ShowEvronment is 0, so the empty message 0 posted by
     * onClickSleepSuccess lands in the ShowEvronment case.
     */
    private final byte ShowEvronment = 0;
    private final byte SetConnState = 1;
    final byte QuaryWorkModel = 2;
    private final byte Result_Toggle_light = 3;
    private final byte Result_Toggle_music = 4;
    private final byte ToastWhat = 5;
    /**
     * Used as msg.what for online changes, with NoxNum or RestOnNum in arg1 to say which device it
     * was and DeviceOnline or DeviceNotOnline in arg2.
     */
    protected final byte ONLINESTATE = 6;
    final byte NoxNum = 7;
    private final byte RestOnNum = 8;
    final byte UpdateCode = 9;
    private final byte Collecting = 10;
    private final byte SleepHelperChange = 11;

    /**
     * Null when the screen manager has no device server; most methods check for null before using
     * it.
     */
    private LightAndRODeviceServer server;
    final byte DeviceOnline = 1;
    final byte DeviceNotOnline = 0;
    /**
     * Becomes true on the first beginGetRealData while collecting and is reset when collecting
     * stops or beginSleep(true) runs.
     */
    private boolean hasGetData = false;

    private final byte updateMusicStatus = 12;
    /**
     * Makes firstGetEnviron act once; it is reset by connection state 67 and by the main device
     * going offline, so the next call acts again.
     */
    boolean beginGetEnvrion;


    /**
     * The server is fetched before init because init calls setConnState, which reads it. Callbacks
     * are registered only when a server exists, so with no server the panel stays in its "not
     * connected" look.
     */
    public Sleep_Top_Nox(View view, short DeviceType, MainActivity main, SleepAnimUtill sleepAnimUtll, SleepCallBack top_fragment_cb) {
        super(view, main, DeviceType, sleepAnimUtll, top_fragment_cb);
        server = (LightAndRODeviceServer) SleepApplication.getScreenManager().getDeviceServer();
        init(view);
        if (server != null) {
            server.addDeviceOnLine(onLineCB);
            server.setOtherCB(otherCB, true);
            setCB();
        }
    }

    /**
     * Undoes each registration made in the constructor and setCB so that the server stops calling
     * back into this panel after onDestroyView.
     */
    private void removeCB() {
        if (server != null) {
            server.removeOtherCb(otherCB);
            server.removeDeviceOnLine(onLineCB);
            server.setNotifyLis(null);
        }
    }

    /**
     * If collection is already running and a work model was cached by an earlier query, the
     * switches are restored from that cache without asking the device again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(server.getCollectState()==1&&GlobalInfo.workModel!=null){
            initDeviceModel(GlobalInfo.workModel, false);
        }

    }

    /**
     * When the server reports collect state 1, real-time data is requested for the server's
     * current device state and Collecting is posted with true, which the handler passes to
     * sleepFragment.initStart as false.
     */
    public void setCB() {

        if (server != null) {
            server.setCollectStateCb(new SleepCallBack() {
                @Override
                public void sleepCallBack(int res, Object obj) {
                    if (res == 1) {
                        server.lookRealData(true, server.getDeviceState(), new SleepCallBack() {
                            @Override
                            public void sleepCallBack(int res, Object obj) {
                                SleepLog.e(Sleep_Top_Nox.class, "result:" + res);
                            }
                        });

                        noxHandler.obtainMessage(Collecting, true).sendToTarget();
                    }

                }
            });
            server.setNotifyLis(onNotifyDataListener);

        }

    }

    /**
     * 初始化界面控件和监听
     */
    public void init(View parentView) {

        // Both switches share onCheckChange, which tells them apart by comparing buttonView with
        // toggleBtn or cbMusic.
        toggleBtn.setOnCheckedChangeListener(onCheckChange);
        toggleBtn.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press on the light switch opens the light mode screen instead of
                // toggling.
                Intent in = new Intent(main, LightSelectModelActivity.class);
                main.startActivity(in);
                return true;
            }
        });
        canClickStartSleep = parentView.findViewById(R.id.img_can_click_startsleep);


        // setConnState runs here because it already needs canClickStartSleep, and that view is
        // looked up on the line above.
        setConnState();

        llTip = parentView.findViewById(R.id.ll_tip);
        llEnvrion = parentView.findViewById(R.id.ll_envrion);
        tv_tip = (TextView) parentView.findViewById(R.id.tv_sleep_tip);

        cbMusic.setOnCheckedChangeListener(onCheckChange);
        // The environment view is shown and the music row hidden at first; the music row becomes
        // visible only when updateMusicStatus finds a music name.
        showEvronment(true);
        musicLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setConnState() {
        // Three connection states are handled: 67 resets both switches and disables the light
        // switch, 65 enables it and queries the work model, 66 starts the connecting animation.
        // Any other value changes nothing.
        if (server == null) {
            canClickStartSleep.setTag(null);
            showMsgStart.setVisibility(View.VISIBLE);
            showMsgStart.setText(R.string.deviceNoConn);
            toggleBtn.setEnabled(false);
            return;
        }
        SleepLog.e(getClass(), "setConnState:" + server.getConnState());
        if (server.getConnState() == 67) {
            canClickStartSleep.setTag(null);
            showMsgStart.setVisibility(View.VISIBLE);
            showMsgStart.setText(R.string.deviceNoConn);
            toggleBtn.setEnabled(false);

            // Each setChecked is wrapped by setting the "ron" tag before and clearing it after, so
            // the listener ignores the reset and no command reaches the device.
            toggleBtn.setTag("ron");
            toggleBtn.setChecked(false);
            toggleBtn.setTag(null);
            cbMusic.setTag("ron");
            cbMusic.setChecked(false);
            cbMusic.setTag(null);

            musicLayout.setVisibility(View.INVISIBLE);
            beginGetEnvrion=false;

        } else if (server.getConnState() == 65) {
            canClickStartSleep.setTag(null);
            showMsgStart.setVisibility(View.INVISIBLE);
            showMsgStart.setText(R.string.deviceNoConn);
            toggleBtn.setEnabled(true);
            // A connected device is asked for its current light and music state so the switches
            // match the device, not the last local state.
            QuaryDeviceWorkModel(false);

        } else if (server.getConnState() == 66) {
            canClickStartSleep.setTag("1");
            sleepAnimUtill.beginAnim_conning(ivSleepLabel, main);
            toggleBtn.setEnabled(false);

        }

    }

    /**
     * Checks run in this order: a "ron" tag means a programmatic change and only clears the tag.
     * Next, a network with the main device offline, then no network while the user owns a device,
     * each show a dialog and flip the button back. Only after that is a command sent.
     */
    private CompoundButton.OnCheckedChangeListener onCheckChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked_) {

            if (buttonView.getTag() != null && buttonView.getTag().toString().equals("ron")) {
                buttonView.setTag(null);
            } else if(NetWorkUtil.isNetworkConnected(main)&&server!=null&&server instanceof LightAndRODeviceServer&&!server.isNoxOnline()){
                DialogUtil.showException(main, R.string.Except_NoxNoConn, R.string.Except_NoxNoConnContent, buttonView);
                buttonView.setChecked(!isChecked_);
            } else if (!NetWorkUtil.isNetworkConnected(main) && GlobalInfo.userInfo.nox != null) {
                DialogUtil.showException(main, R.string.exception_no_network_title, R.string.exception_no_network_content, buttonView);
                buttonView.setChecked(!isChecked_);
            } else {
                // Saved before the command is sent, because the failure callbacks run later and
                // need it to work out the state to restore.
                isChecked = isChecked_;
                SleepLog.e(getClass(), "server.getCollectState():" + server.getCollectState() + ",server.isNoxOnline():" + server.isNoxOnline());
                if (buttonView == toggleBtn) {

                    if (isChecked_) {
                        if (server != null) {
                            // Collect state 1 decides the command: while collecting, light goes
                            // through actionSleepHelper with the light value in the second byte
                            // and -1 in the music byte. Otherwise the plain open or close light
                            // calls are used.
                            if(server.getCollectState()==1) {
                                LogUtil.showMsg(TAG + " toggleBtn1 onCheckedChanged check:" + isChecked_);
                                server.actionSleepHelper((byte) 0, (byte) 1, (byte) -1, lightCB);
                            }else{
                                server.openNoxLight(lightCB);
                            }
                        }
                    } else {
                        if (server != null) {
                            if(server.getCollectState()==1){
                                LogUtil.showMsg(TAG + " toggleBtn2 onCheckedChanged check:" + isChecked_);
                                server.actionSleepHelper((byte) 0, (byte) 0, (byte) -1, lightCB);
                            }else {
                                server.closeNoxLight(lightCB);
                            }
                        }
                    }
                } else if (buttonView == cbMusic) {

                    if (server != null) {
                        LogUtil.showMsg(TAG + " toggleBtn3 onCheckedChanged check:" + isChecked_);
                        // The music command always goes through actionSleepHelper, with -1 in the
                        // light byte and 1 or 0 for the checked state.
                        server.actionSleepHelper((byte) 0, (byte) -1, isChecked_ ? ((byte) 1) : (byte) 0, musicCB);
                    }
                }
            }
        }
    };

    @Override
    public void onClickSleepSuccess() {
        tv_tip.setText(getExitTip());
        // The server's one-time flag decides whether the environment view is hidden this once; the
        // flag is cleared so the next success shows it.
        if (server.isNeedShowTip()) {
            showEvronment(false);
            server.setNeedShowTip(false);
        } else {
            showEvronment(true);
        }
        // Empty message 0 equals ShowEvronment, so 60 seconds later the handler shows the
        // environment view again.
        noxHandler.sendEmptyMessageDelayed(0, 60 * 1000);
    }

    @Override
    public void beginGetRealData(boolean isSleep) {
        if (main != null) {
            main.removeException(R.drawable.bg_luna_nolink);
        }
        // Only records whether data has been received: any collect state other than 1 resets the
        // flag. In state 1 it is set when it was false or the music row is hidden.
        if(server.getCollectState()!=1) {
            hasGetData=false;
        }else if(!hasGetData||musicLayout.getVisibility()!=View.VISIBLE) {
            hasGetData = true;
            LogUtil.showMsg(TAG + " beginGetRealData---------beginGetRealData:" + isSleep);
        }

    }

    @Override
    public void beginSleep(boolean isSleep) {
        if (isSleep) {

            hasGetData=false;
        } else {
            // When not asleep, real-time data for device type 2 is requested only while the
            // connection state is 65, and the panel goes back to the environment view with the
            // music row hidden.
            if(SleepApplication.getScreenManager().getDeviceServer().getConnState()==65) {
                server.lookRealData(true, (short) 2, new SleepCallBack() {
                    @Override
                    public void sleepCallBack(int res, Object obj) {
                        LogUtil.showMsg(TAG + " beginSleep lookRealData res:" + res + ",obj:" + obj);

                    }
                });
                showEvronment(true);
                musicLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs on the handler thread. Model 0 only syncs both switches under the "ron" tag. Any other
     * model enables the light switch, clears the no-link exception and asks for the collect state.
     * Only if that reply is 0 and the state is 1 does the music row update get posted.
     */
    public void initDeviceModel(final DeviceWorkModel model, boolean onlySleepHelper) {
        toggleBtn.setTag("ron");
        if (model.lightState == 0) {
            toggleBtn.setChecked(false);
        } else {
            toggleBtn.setChecked(true);
        }
        toggleBtn.setTag(null);
        if (model.model == 0) {
            cbMusic.setTag("ron");
            if (model.musicState == 1) {
                cbMusic.setChecked(true);
            } else {
                cbMusic.setChecked(false);
            }
            cbMusic.setTag(null);
        } else {
            toggleBtn.setEnabled(true);
            main.removeException(R.drawable.bg_luna_nolink);
            LogUtil.showMsg(TAG + " startSleep:" + model.startSleep + ",name:" + SleepUtil.getMusicName(GlobalInfo.sleepMusics, model.musicIndex) + ",onlySleepHelper：" + onlySleepHelper);
            server.getCollectState(new SleepCallBack() {
                @Override
                public void sleepCallBack(int res, Object obj) {
                    if (res == 0 && server.getCollectState() == 1) {
                        // musicState goes in arg1 and musicIndex in arg2; updateMusicStatus reads
                        // them back, treating arg1 == 1 as playing.
                        noxHandler.obtainMessage(updateMusicStatus, model.musicState, model.musicIndex).sendToTarget();
                    }
                }
            });
        }
    }

    /**
     * 查询设备当前的工作模式（灯光、音乐）
     */
    @Override
    public void QuaryDeviceWorkModel(boolean fromOnResume) {
        // Reply content is read by fixed offsets: byte 2 is the model, 3 the sleep start flag, 4
        // the helper time left, 5 to 8 light state, light value, music state and volume. The music
        // index comes from the local sleep config, not the reply.
        LogUtil.showMsg("QuaryDeviceWorkModel server:" + server + ",onlySleepHelper:"+fromOnResume);
        if (server != null) {
            server.quaryDeviceWorkModel(new SleepCallBack() {
                @Override
                public void sleepCallBack(int res, Object obj) {
                    LogUtil.showMsg("QuaryDeviceWorkModel res:" + res + ",obj:" + obj);
                    if (res == 0) {
                        // A successful reply proves the main device answers, so it is marked
                        // online before the switches are updated.
                        server.setNoxOnline(true);
                        FrameBean bean = (FrameBean) obj;
                        byte[] content = bean.getMsgContent();
                        DeviceWorkModel workModel = new DeviceWorkModel();

                        workModel.model = content[2];
                        workModel.startSleep = content[3];
                        workModel.helperLeftTime = content[4];
                        workModel.lightState = content[5];
                        workModel.lightValue = content[6];
                        workModel.musicState = content[7];
                        workModel.musicVolume = content[8];
                        workModel.musicIndex = GlobalInfo.sleepConfig.musicId;

                        // A start flag of -1 is stored as 0, so the later startSleep == 0 checks
                        // treat it as not sleeping.
                        if (workModel.startSleep == -1) {
                            workModel.startSleep = 0;
                        }
                        // Cached globally so that onResume can restore the switches later without
                        // a new query.
                        GlobalInfo.workModel = workModel;
                        LogUtil.showMsg("quaryDeviceWorkModel workModel:" + workModel+",DeviceHadUpdate:"+DeviceHadUpdate);
                    if (workModel.startSleep == 0) {

                            server.lookRealData(true,(short)2, null);

                    }
                        // fromOnResume becomes arg1 of the QuaryWorkModel message, which the
                        // handler passes on as onlySleepHelper: 1 for true, 0 for false.
                        if (fromOnResume) {
                            noxHandler.obtainMessage(QuaryWorkModel, 1, 1, workModel).sendToTarget();
                        } else {
                            noxHandler.obtainMessage(QuaryWorkModel, 0, 0, workModel).sendToTarget();
                        }
                        // Update info is requested only when not sleeping and only until one reply
                        // with result 0 arrives. DeviceHadUpdate then blocks further requests
                        // until onDestroyView resets it.
                        if (workModel.startSleep == 0 && !DeviceHadUpdate) {
                            server.getUpdateInfo(new SleepCallBack() {
                                @Override
                                public void sleepCallBack(int res, Object obj) {
                                    LogUtil.showMsg(TAG + " QuaryDeviceWorkModel getUpdate res:" + res + ",lunaV:" + GlobalInfo.noxVerInfo);
                                    switch (res) {
                                        case 0:
                                            DeviceHadUpdate = true;
                                            noxHandler.obtainMessage(UpdateCode, obj).sendToTarget();
                                            break;
                                    }
                                }
                            });

                        }

                    } else if (res == -1) {
                    } else {
                        judgeException(res);
                    }
                }
            });

        }
    }

    /**
     * The update screen opens only if the app itself does not need an update (flag not 1), the
     * device list is not empty, the activity is alive and the update screen is not already on top,
     * which stops a second launch.
     */
    private void update(LongSocketUpdateInfo noxVerInfo) {
        if (noxVerInfo.getAppNeedUpdate() != 1 &&
                noxVerInfo.getList().size() > 0 && ActivityUtil.changeActivityIsAlive(main)) {
            if(SleepApplication.getScreenManager().currentActivity().getClass()!=SocketUpdateActivity.class){
                SleepLog.e(Sleep_Top_Nox.class,"跳转到升级信息里面");
                Intent intent = new Intent(main, SocketUpdateActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("LongSocketUpdateInfo", noxVerInfo);
                intent.putExtras(bundle);
                main.startActivity(intent);
            }

        }
    }

    @Override
    public void judgeException(int res) {
        // Code 6 also adds the no-link exception and then falls through to default, so it gets the
        // translated message too. Code 101 is matched directly despite its position and only shows
        // a "server no response" text.
        switch (res) {
            case 6:
                if (ActivityUtil.changeActivityIsAlive(main)) {
                    main.addException(R.drawable.bg_luna_nolink);
                }
                // 继续执行 default，提示错误信息
            default:
                String msg = LightAndRODeviceServer.translateResultCode((short) res);
                // The result code goes in arg1 and arg2 is 0, so the ToastWhat handler shows a
                // short tip rather than a dialog.
                noxHandler.obtainMessage(ToastWhat, res, 0, msg).sendToTarget();
                break;
            case 101:
                showMsgStart.setVisibility(View.VISIBLE);
                showMsgStart.setText(R.string.server_no_response);
                break;

        }
    }

    /**
     * Every message is dropped unless the activity is alive, so replies that arrive after the
     * screen is gone touch no views. The switch runs after super.dispatchMessage, so it applies to
     * posted messages with or without a callback.
     */
    protected Handler noxHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (ActivityUtil.changeActivityIsAlive(main)) {
                switch (msg.what) {
                    case ONLINESTATE:
                        switch (msg.arg1) {
                            case NoxNum:
                                if (msg.arg2 == DeviceNotOnline) {
                                   NoxOnLineState(false);
                                } else {
                                    NoxOnLineState(true);
                                }
                                break;
                            case RestOnNum:
                                if (msg.arg2 == DeviceNotOnline) {
                                    ROOnLineState(false);

                                } else {
                                    ROOnLineState(true);

                                }
                                break;
                            default:
                                break;

                        }

                        break;

                    case SleepHelperChange:

                        // Both switches are reset to off. The tag stops the reset from sending new
                        // commands when a state does change.
                        toggleBtn.setTag("ron");//对于没有变化的，要到这差一句来阻止触发事件
                        toggleBtn.setChecked(false);
                        toggleBtn.setTag(null);
                        cbMusic.setTag("ron");//对于没有变化的，要到这差一句来阻止触发事件
                        cbMusic.setChecked(false);
                        cbMusic.setTag(null);
                        break;
                    case Collecting:
                        boolean getCollectState = (boolean) msg.obj;
                        sleepFragment.initStart(!getCollectState);

                        break;
                    case QuaryWorkModel:
                        // arg1 == 1 is the fromOnResume flag carried from QuaryDeviceWorkModel or
                        // from pushed frames.
                        initDeviceModel((DeviceWorkModel) msg.obj, msg.arg1 == 1);

                        break;
                    case Result_Toggle_light:
                        // arg1 is the state to restore, worked out by lightCB. Example: the user
                        // turned the light on (isChecked true), the command failed, arg1 is 0, and
                        // the switch goes back to off.
                        boolean checked = msg.arg1 > 0;

                        // The tag is set but not cleared here; the listener clears it when the
                        // restoring setChecked fires.
                        toggleBtn.setTag("ron");
                        toggleBtn.setChecked(checked);
                        // Result 6 gets the "device not connected" dialog; any other failure shows
                        // the message text from the callback.
                        if (msg.arg2 == 6) {
                            DialogUtil.showException(main, R.string.Except_NoxNoConn, R.string.Except_NoxNoConnContent, toggleBtn);
                        } else {
                            DialogUtil.showTips(main, msg.obj.toString());
                        }
                        break;
                    case Result_Toggle_music:
                        boolean check = msg.arg1 > 0;

                        cbMusic.setTag("ron");
                        cbMusic.setChecked(check);
                        DialogUtil.showTips(main, msg.obj.toString());
                        break;
                    case ToastWhat:
                        // arg1 holds the result code: 7 adds the no-link exception, 8 adds the
                        // connection exception. arg2 picks a short tip (0) or a single-button
                        // dialog, and the dialog is skipped if another one is already showing.
                        switch (msg.arg1) {
                            case 7:
                                main.addException(R.drawable.bg_luna_nolink);
                                break;
                            case 8:
                                main.addBleConnectException();
                                break;

                        }
                        if (msg.arg2 == 0) {
                            DialogUtil.showTips(main, msg.obj.toString());
                        } else {
                            if (!util.haveSomeDialogShow()) {
                                util.showSingleBtnDialog("", msg.obj.toString(), main);
                            }

                        }

                        break;
                    // R.id.getup is used as a message code. arg1 1 comes from the path taken when
                    // the activity is not alive and restarts at the splash screen; any other value
                    // passes the code and object to top_fragment_cb.
                    case R.id.getup:
                        if (msg.arg1 == 1) {

                            RamRecallUtil.jump2SplashActivity();

                        } else {
                            top_fragment_cb.sleepCallBack(msg.what, msg.obj);

                        }
                        break;
                    case UpdateCode:
                        update((LongSocketUpdateInfo) msg.obj);
                        break;
                    case SetConnState:

                        setConnState();
                        break;
                    case updateMusicStatus:
                        boolean start = msg.arg1 == 1;
                        int musicIndex = msg.arg2;
                        String musicName = SleepUtil.getMusicName(GlobalInfo.sleepMusics, musicIndex);

                        tvMusic.setText(musicName);

                        // An empty music name for the index hides the music row, and the switch is
                        // then synced under the tag.
                        toggleBtn.setBackgroundResource(R.drawable.selector_light);

                        if (TextUtils.isEmpty(musicName)) {
                            musicLayout.setVisibility(View.INVISIBLE);
                        } else {
                            musicLayout.setVisibility(View.VISIBLE);
                        }

                        cbMusic.setTag("ron");
                        if (start) {
                            cbMusic.setChecked(true);
                        } else {
                            cbMusic.setChecked(false);
                        }
                        cbMusic.setTag(null);


                        break;

                    case ShowEvronment:

                        showEvronment(true);
                        break;
                }
            }

        }
    };

    /**
     * Online: tells top_fragment_cb false, queries the work model, clears the no-link exception,
     * and sets the server's connection state to 66 and then 65, so it ends at the value
     * setConnState treats as connected. Offline: resets the light switch, clears real-time data
     * and adds the exception. Collection is left running.
     */
    private void NoxOnLineState(boolean online) {
        if (online) {
            if (top_fragment_cb != null) {
                top_fragment_cb.sleepCallBack(1, false);
            }
            LogUtil.showMsg(TAG + " NoxOnLineState online---------");
            QuaryDeviceWorkModel(false);
            main.removeException(R.drawable.bg_luna_nolink);
            server.setConnState((byte) 66);
            server.setConnState((byte) 65);
        } else {
            if (top_fragment_cb != null) {
                top_fragment_cb.sleepCallBack(1, true);
            }
            toggleBtn.setTag("ron");
            toggleBtn.setChecked(false);
            toggleBtn.setTag(null);
            server.putRealTime(null);
            main.addException(R.drawable.bg_luna_nolink);//nox下线后，不停止采集

        }
    }

    /**
     * Offline sets collect state -2, clears real-time data, requests real-time data for type 2 and
     * adds the connection exception; online only removes that exception.
     */
    private void ROOnLineState(boolean online) {
        LogUtil.showMsg(TAG + " reston online---------" + online);
        if (online) {
            main.removeBleConnectException();
        } else {
            if (top_fragment_cb != null) {
                top_fragment_cb.sleepCallBack(1, true);
            }
            server.setCollectState((byte) -2, false);
            server.putRealTime(null);
            server.lookRealData(true, (short) 2, null);
            main.addBleConnectException();
        }
    }

    /**
     * The device state is a short at content offset 14 and the line state the byte at 16. Line
     * state 1 means online. Device state 2 maps to NoxNum, 1 to RestOnNum, and other values post
     * nothing.
     */
    SocketCallBack onLineCB = new SocketCallBack() {
        @Override
        public void callBack(FrameBean serverObj) {
            if (serverObj != null) {
                int index = 14;
                short deviceState = ByteUtils.byte2short(serverObj.getMsgContent(), index);
                index += 2;
                byte lineState = serverObj.getMsgContent()[index];
                SleepLog.e(Sleep_Top_Nox.class, "deviceState:" + deviceState + ",lineState = " + lineState);
                LogUtil.showMsg(TAG + " onLineCB deviceState:" + deviceState + ",lineState = " + lineState);
                if (lineState == 1) {
                    if (deviceState == 2) {
                        noxHandler.obtainMessage(ONLINESTATE, NoxNum, 1).sendToTarget();
                    } else if (deviceState == 1) {
                        noxHandler.obtainMessage(ONLINESTATE, RestOnNum, 1).sendToTarget();
                    }
                } else {
                    if (deviceState == 2) {
                        // On an OnlyNoxServer the collect state is left as is when the main device
                        // drops; other servers set it to -2.
                        if(!(server instanceof  OnlyNoxServer)){
                            server.setCollectState((byte) -2,false);
                        }
                        beginGetEnvrion=false;
                        noxHandler.obtainMessage(ONLINESTATE, NoxNum, DeviceNotOnline).sendToTarget();

                    } else if (deviceState == 1) {
                        noxHandler.obtainMessage(ONLINESTATE, RestOnNum, DeviceNotOnline).sendToTarget();
                    }
                    // Any offline report clears the real-time data, even for device states that
                    // post no message.
                    server.putRealTime(null);
                }

            }
        }
    };


    /**
     * nox睡眠仪的 callback
     */
    public SocketCallBack otherCB = new SocketCallBack() {
        @Override
        public void callBack(FrameBean serverObj) {

            // Pushed frames are told apart by message type; types not listed here are ignored.
            short msgState = serverObj.getMsgType();

            byte[] content = serverObj.getMsgContent();

            switch (msgState) {
                // 睡眠辅助      设置 睡眠辅助   反馈
                case 1029:
                    // Type 1029: result byte 0 resets both switches to off; any other result
                    // queries the device again with fromOnResume true.
                    SleepLog.e(getClass(), "睡眠辅助的字节数:" + content.length);
                    byte result = content[0];
                    if (result == 0) {

                        noxHandler.sendEmptyMessage(SleepHelperChange);
                    } else {
                        QuaryDeviceWorkModel(true);
                    }
                    break;

                case 1031:
                    // Type 1031 is read only when it carries at least 7 bytes, at offsets one
                    // lower than the query reply. Model is forced to 0, so initDeviceModel only
                    // syncs the two switches.
                    if (content.length >= 7) {
                        DeviceWorkModel workModel = new DeviceWorkModel();
                        workModel.model = 0;

                        workModel.startSleep = content[1];
                        workModel.helperLeftTime = content[2];
                        workModel.lightState = content[3];
                        workModel.lightValue = content[4];
                        workModel.musicState = content[5];
                        workModel.musicVolume = content[6];
                        workModel.musicIndex = GlobalInfo.sleepConfig.musicId;
                        noxHandler.obtainMessage(QuaryWorkModel, 1, 1, workModel).sendToTarget();

                    }
                    break;

                // Type 1033 with first byte 0 ends the alarm. A non-OnlyNoxServer posts the getup
                // code with no object. With an OnlyNoxServer and a live activity, the object is
                // the string "OnlyNoxServer". With a gone activity, real-time data is stopped,
                // history for the current second is fetched, and arg1 1 is posted.
                case 1033:
                    byte getup = content[0];
                    if (getup == 0) {
                        SleepLog.e(getClass(), "eeeeeeeeee服务器推送，闹钟结束");

                        if (server != null && !(server instanceof OnlyNoxServer)) {

                                noxHandler.sendEmptyMessage(R.id.getup);

                        } else {
                            if (ActivityUtil.changeActivityIsAlive(main)) {
                                noxHandler.obtainMessage(R.id.getup, "OnlyNoxServer").sendToTarget();
                            } else if (server != null) {
                                server.realtimeAction(false, new SleepCallBack() {
                                    @Override
                                    public void sleepCallBack(int result, Object obj) {
                                        server.downHistory(TimeUtill.getCurrentTimeInt(), TimeUtill.getCurrentTimeInt() + 1, null);
                                        noxHandler.obtainMessage(R.id.getup, 1, 0).sendToTarget();
                                    }
                                });
                            }

                        }

                    }
                    break;
            }
        }


    };

    private PackageUtils.OnNotifyDataListener onNotifyDataListener = new PackageUtils.OnNotifyDataListener() {

        @Override
        public void onNotify(FrameBean bean) {
            // The notify type is the first short of the content; only type 11 is handled, as a
            // low-battery alert.
            short msgContentType = ByteUtils.byte2short(bean.getMsgContent(), 0);
            switch (msgContentType) {
                // 获取低电量数据包
                case 11:
                    parseLowPower(bean);
                    break;
                default:
                    break;

            }
        }


    };

    /**
     * The alert is added only while the activity is alive, since it acts on the activity's views.
     */
    private void parseLowPower(FrameBean bean) {
        if (ActivityUtil.changeActivityIsAlive(main)) {
            main.addBleBatteryException();

        }
    }

    private SleepCallBack lightCB = new SleepCallBack() {
        @Override
        public void sleepCallBack(int result, Object obj) {
            SleepLog.e(getClass(), result + "," + obj.toString());
            switch (result) {
                case 0:
                    break;
                default://出错的时候，要恢复到原来的状态

                    // Any non-zero result posts the opposite of the last requested state so that
                    // the handler can undo the switch; arg2 carries the result code for the dialog
                    // choice.
                    noxHandler.obtainMessage(Result_Toggle_light, isChecked ? 0 : 1, result, obj).sendToTarget();
                    break;

            }


        }

    };

    private SleepCallBack musicCB = new SleepCallBack() {
        @Override
        public void sleepCallBack(int result, Object obj) {
            SleepLog.e(getClass(), result + "," + obj.toString());
            switch (result) {
                case 0:
                    break;

                default://出错的时候，要恢复到原来的状态
                    // Same undo rule as lightCB, but the handler for music always shows a tip and
                    // has no special case for code 6.
                    noxHandler.obtainMessage(Result_Toggle_music, isChecked ? 0 : 1, result, obj).sendToTarget();

                    break;

            }
        }
    };

    /**
     * Plain holder for one light and music snapshot. Fields are filled from device bytes by
     * QuaryDeviceWorkModel or from pushed frames, and musicIndex comes from the local config.
     */
    public static class DeviceWorkModel {
        public byte model;
        public byte startSleep;
        public byte helperLeftTime;
        public byte lightState;
        public byte lightValue;
        public byte musicState;
        public byte musicVolume;
        public short musicIndex;

        @Override
        public String toString() {
            // lightValue and musicVolume are not included in the string.
            StringBuffer sb = new StringBuffer();
            sb.append("model:" + model);
            sb.append(",startSleep: " + startSleep);
            sb.append(",helperLeftTime:" + helperLeftTime);
            sb.append(",lightState:" + lightState);
            sb.append(",musicState:" + musicState);
            sb.append(",musicIndex:" + musicIndex);
            return sb.toString();
        }
    }

    @Override
    public void onDestroyView() {
        // Callbacks are removed first so that no reply posts to this panel during teardown.
        // Real-time data is stopped only when collecting, and the update flag is reset so that a
        // new panel asks for update info again.
        if (server != null) {
            removeCB();
            if(server.getCollectState()== 1) {
                server.lookRealData(false, DeviceType, null); //停止获取数据
            }
            DeviceHadUpdate = false;

        }
        main = null;
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {
        // Real-time data for both device types 2 and 1 is stopped before the base class pauses.
        if (server != null) {
            server.lookRealData(false, (short) 2, null);
            server.lookRealData(false, (short) 1, null);
        }
        super.onPause();
    }

    @Override
    public String getStringAddress() {
        return SleepConfig.SOCKETADRESS;
    }

    @Override
    public int getPort() {
        return SleepConfig.SOCKETPORT;
    }

    @Override
    public void firstGetEnviron() {
        // Removes the no-link exception on the first environment data after each reset of
        // beginGetEnvrion.
        if(!beginGetEnvrion) {
            LogUtil.showMsg(TAG + " firstGetEnviron---------");
            if (ActivityUtil.changeActivityIsAlive(main)) {
                main.removeException(R.drawable.bg_luna_nolink);

            }
            beginGetEnvrion = true;
        }
    }

    /**
     * Shared dialog helper, so the ToastWhat case can check whether a dialog is already showing
     * before opening another.
     */
    DialogCreatUtil util = new DialogCreatUtil();

    /**
     * Set when update info returns result 0, so that later work-model replies do not ask again.
     */
    boolean DeviceHadUpdate;


    @Override
    public void sleepHelperChange(boolean lightState, boolean musiceState) {
        toggleBtn.setTag("ron");
        toggleBtn.setChecked(lightState);
        toggleBtn.setTag(null);
        cbMusic.setTag("ron");
        cbMusic.setChecked(musiceState);
        cbMusic.setTag(null);

    }
    public int getExitTip(){
        // Device type 1 picks the reston exit text; any other type gets the pillow text.
        return GlobalInfo.userInfo.bleDevice.getDeviceType()==1?R.string.appCanExit_reston:R.string.appCanExit_pillow;
    }

}
