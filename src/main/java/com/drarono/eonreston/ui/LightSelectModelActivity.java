/*
 * Lets the user pick one of three night-light modes (white, color, flowing color) on a connected
 * device, with three toggle buttons kept mutually exclusive. On start it registers otherCB for
 * pushed frames and asks the device for its work mode. If the light is on, it then queries the
 * light mode, and the reply is posted to handler, which checks the matching button. A user check
 * runs lightSelect, which unchecks the others, stores the model and sends it through sendModel; a
 * failed reply comes back to handler and unchecks the button again. Unchecks made by code set the
 * tag "ron" first, so onCheckedChanged ignores them instead of closing the light.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.drarono.eonreston.R;
import com.drarono.eonreston.dao.LightSetArgsDao;
import com.drarono.eonreston.fragment.sleep.Sleep_Top_Nox;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.LightAndRODeviceServer;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.SleepLog;
import com.renledex.socket.ByteUtils;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;

/**
 * 夜灯模式(基础灯光模式)
 */
public class LightSelectModelActivity extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener {

    private ImageView ivBack;
    private TextView tvColor;
    private TextView tvWhite;
    private ToggleButton whiteTB;
    private ToggleButton colorTB;
    private ToggleButton flowTB;

    /**
     * Handler message code (0x12, that is 18), kept apart from the model codes 0–2 and the toast
     * code 17 so a light-off message is never read as a mode selection.
     */
    private final byte LightIsOff = 0x12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_light);
        findView();


        // otherCB is registered only when the server is a LightAndRODeviceServer; exit removes it
        // under the same check.
        if (server != null
                && server instanceof LightAndRODeviceServer) {
            ((LightAndRODeviceServer) server).setOtherCB(otherCB, false);
        }

        // Runs after findView because the reply chain ends in handler touching the toggle buttons.
        QuaryDeviceWorkModel();
    }

    /**
     * 模式选择控件里相互影响的点击事件处理
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ToggleButton tb = null;
            // msg.what is the model byte: 0 white, 1 color, 2 flow, the same values that sendModel
            // and queryLightSetModel post.
            switch (msg.what) {
                case 0:
                    tb = whiteTB;
                    break;
                case 1:
                    tb = colorTB;
                    break;
                case 2:
                    tb = flowTB;
                    break;
                case 17:
                    Toast.makeText(LightSelectModelActivity.this, msg.obj
                            .toString(), Toast.LENGTH_SHORT).show();
                    return;
                // Unchecks the first checked button in the order white, color, flow; if none is
                // checked, flowTB is unchecked, which changes nothing.
                case LightIsOff:
                    if (whiteTB.isChecked()) {
                        tb = whiteTB;

                    } else if (colorTB.isChecked()) {
                        tb = colorTB;
                    } else {
                        tb = flowTB;
                    }
                    // The tag makes onCheckedChanged return without calling closeNoxLight.
                    // Clearing it afterwards matters, because setChecked(false) on an already
                    // unchecked button fires no callback and would otherwise leave the tag to
                    // swallow the next real change.
                    tb.setTag("ron");
                    tb.setChecked(false);
                    tb.setTag(null);

                    return;
                default:
                    break;
            }

            // A null obj comes from a successful mode query, so the button is checked; that check
            // carries no tag, so onCheckedChanged runs lightSelect for it. A non-null obj comes
            // from a failed sendModel reply: the button is unchecked quietly and obj is shown as
            // the error text.
            if (msg.obj == null) {
                tb.setChecked(true);
            } else {
                tb.setTag("ron");
                tb.setChecked(false);
                tb.setTag(null);
                Toast.makeText(LightSelectModelActivity.this, msg.obj
                        .toString(), Toast.LENGTH_SHORT).show();
            }

        }

    };

    /**
     * Model of the most recent sendModel call, -1 before the first send; lets a late reply to an
     * earlier send be told apart from the current one.
     */
    private byte orderIsSending = -1;

    /**
     * The cb argument is not used; replies always go through the inner callback below.
     */
    private void sendModel(final byte model, SleepCallBack cb) {
        orderIsSending = model;// 标志发送的模式指令

        DeviceServer nowServer = SleepApplication.getScreenManager()
                .getDeviceServer();
        if (nowServer == null)
            return;

        LightSetArgsDao daoLight = new LightSetArgsDao();
        // Stored day settings for this model, whose first seven bytes become the dayModelSet
        // arguments.
        byte daySummSet[] = daoLight.getDaySummSet(model);

        nowServer.dayModelSet(daySummSet[0], daySummSet[1], daySummSet[2], daySummSet[3], daySummSet[4], daySummSet[5], daySummSet[6], new com.drarono.eonreston.server.SleepCallBack() {
            @Override
            public void sleepCallBack(int result, Object obj) {
                SleepLog.e(getClass(), "result:" + result + ",model:" + model + ",orderIsSending:" + orderIsSending);
                // Example: tapping white (0) then color (1) sets orderIsSending to 1, so a reply
                // for 0 that arrives afterwards is dropped and cannot uncheck the color button.
                if (model != orderIsSending) {// 如果不是当前点击引起的，返回
                    return;
                }

                // Only failures are posted, with what = model, arg1 = result and obj = the error
                // object; on success the button stays checked as lightSelect left it.
                if (result != 0) {
                    handler.obtainMessage(model, result, 0, obj)
                            .sendToTarget();
                }

            }
        });

    }

    /**
     * Asks the device for its work mode; only the light state in the reply is acted on here, and
     * the other parsed fields are discarded.
     */
    public void QuaryDeviceWorkModel() {
        final DeviceServer nowServer = server;
        if (nowServer != null) {
            LightAndRODeviceServer lightAndRODeviceServer = (LightAndRODeviceServer) nowServer;
            lightAndRODeviceServer.quaryDeviceWorkModel(new SleepCallBack() {
                @Override
                public void sleepCallBack(int result, Object obj) {
                    if (result == 0) {
                        FrameBean frameBean = (FrameBean) obj;
                        byte[] bean = frameBean.getMsgContent();
                        // Content is read from byte 2, after what queryLightSetModel reads as a
                        // two-byte result; bytes 2 to 8 are model, startSleep, helperLeftTime,
                        // lightState, lightValue, musicState and musicVolume.
                        int index = 2;
                        Sleep_Top_Nox.DeviceWorkModel workModel = new Sleep_Top_Nox.DeviceWorkModel();
                        workModel.model = bean[index];
                        workModel.startSleep = bean[++index];
                        workModel.helperLeftTime = bean[++index];
                        workModel.lightState = bean[++index];
                        workModel.lightValue = bean[++index];
                        workModel.musicState = bean[++index];
                        workModel.musicVolume = bean[++index];
                        workModel.musicIndex = GlobalInfo.sleepConfig.musicId;
                        SleepLog.e(LightSelectModelActivity.class, "workModel.lightState:" + workModel.lightState);
                        // Only lightState 1 triggers the mode query; any other value leaves the
                        // buttons as they are.
                        if (workModel.lightState == 1) {
                            queryLightSetModel();
                        }
                    }

                }
            });
        }
    }

    /**
     * 其他Activity发送的报文返回后调用
     */
    private SocketCallBack otherCB = new SocketCallBack() {

        @Override
        public void callBack(FrameBean bean) {
            // index starts at 0 but every read pre-increments, so msg[0] is skipped and msg[1] to
            // msg[6] are read; the length check of 7 keeps msg[6] in range.
            int index = 0;
            short msgState = bean.getMsgType();
            byte[] msg = bean.getMsgContent();
            switch (msgState) {
                case 1031:// 设备工作模式
                    if (msg.length >= 7) {// 默认为七个字节
                        Sleep_Top_Nox.DeviceWorkModel workModel = new Sleep_Top_Nox.DeviceWorkModel();
                        // The pushed frame's model byte is not read; model is fixed at 0.
                        workModel.model = 0;
                        workModel.startSleep = msg[++index];
                        workModel.helperLeftTime = msg[++index];
                        workModel.lightState = msg[++index];
                        workModel.lightValue = msg[++index];
                        workModel.musicState = msg[++index];
                        workModel.musicVolume = msg[++index];
                        workModel.musicIndex = GlobalInfo.sleepConfig.musicId;
                        // Light state 0 unchecks the active button through handler; any non-zero
                        // state re-queries the mode so the buttons follow the device.
                        if (workModel.lightState == 0) {
                            handler.obtainMessage(LightIsOff, null).sendToTarget();
                        } else {
                            queryLightSetModel();
                        }
                        SleepLog.w(LightSelectModelActivity.class, "服务器主动推送工作模式：灯光：" + workModel.lightState + ",音乐模式：" + workModel.musicState);
                    }
                    break;
            }
        }
    };

    /**
     * 查询指定的模式的设置
     */
    private void queryLightSetModel() {
        final DeviceServer nowServer = server;
        if (nowServer != null) {
            nowServer.queryLightModelSet(new SocketCallBack() {
                @Override
                public void callBack(FrameBean bean) {
                    int index = 0;
                    if (bean == null || bean.getMsgContent() == null)
                        return;
                    // The first two bytes are a status short; when it is 0, the next two bytes are
                    // the start hour and the mode.
                    short result = ByteUtils.byte2short(bean.getMsgContent(), index);
                    SleepLog.e(LightSelectModelActivity.class, "查询设置灯光模式result:" + result);
                    index += 2;
                    if (result == 0) {
                        byte startHour = bean.getMsgContent()[index++];
                        byte model = bean.getMsgContent()[index++];
                        // The mode is posted as msg.what with a null obj, which makes handler
                        // check the matching button.
                        handler
                                .obtainMessage(model, null)
                                .sendToTarget();
                    }

                }
            });

        }
    }

    /**
     * All three toggles share this activity as their change listener, so onCheckedChanged and
     * lightSelect tell them apart by identity.
     */
    @Override
    protected void findView() {
        super.findView();
        whiteTB = (ToggleButton) findViewById(R.id.tb_white_light);
        whiteTB.setOnCheckedChangeListener(this);
        colorTB = (ToggleButton) findViewById(R.id.tb_rgb_light);
        colorTB.setOnCheckedChangeListener(this);
        flowTB = (ToggleButton) findViewById(R.id.tb_rgb_cycle_light);
        flowTB.setOnCheckedChangeListener(this);

        tvWhite = (TextView) findViewById(R.id.tv_white_light);
        tvWhite.setOnClickListener(this);
        tvColor = (TextView) findViewById(R.id.tv_rgb_light);
        tvColor.setOnClickListener(this);
        ivBack = (ImageView) findViewById(R.id.iv_left);
        ivBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.Title_select_light_model);
    }

    @Override
    protected void onSleepClick(View v) {
        super.onSleepClick(v);
        byte colorId = 0;
        switch (v.getId()) {
            case R.id.tv_white_light:
                colorId = 0;
                // 发送白光模式指令
                if (!whiteTB.isChecked())
                    whiteTB.setChecked(true);
                // If white was unchecked, setChecked above has already run lightSelect and sent
                // model 0, so this sends it a second time; orderIsSending stays 0 either way.
                sendModel(colorId, null);
                break;
            case R.id.tv_rgb_light:
                colorId = 1;
                // 点击的ID与点击后的checked状态进行发送
                if (!colorTB.isChecked()) {
                    // Checking it runs lightSelect, which sends model 1, so the direct send below
                    // is skipped; the break still leads to opening the color settings screen.
                    colorTB.setChecked(true);
                    break;
                }
                sendModel(colorId, null);
                break;
            case R.id.iv_left:// 返回
                exit();
                return;
        }
        // Both text labels end here and open LightColorSetActivity with the chosen model, 0 for
        // white or 1 for color; the back arrow has already returned.
        Intent in = new Intent(LightSelectModelActivity.this,
                LightColorSetActivity.class);
        in.putExtra("LightColorModel", colorId);
        startActivity(in);

    }

    @Override
    protected void exit() {
        // Removing otherCB stops pushed frames from driving this activity's buttons after it
        // leaves.
        super.exit();
        // 去掉其他的回调
        if (server != null
                && server instanceof LightAndRODeviceServer) {
            ((LightAndRODeviceServer) server).removeOtherCb(otherCB);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A "ron" tag marks a change made by code: the tag is cleared and the change is ignored.
        if (buttonView.getTag() != null
                && buttonView.getTag().toString().equals("ron")) {
            buttonView.setTag(null);
            return;
        }
        // A user check selects that mode; a user uncheck turns the light off.
        if (isChecked) {
            lightSelect(buttonView);
        } else {
            // Uses the screen manager's current server rather than the server field, as sendModel
            // does.
            DeviceServer nowServer = SleepApplication.getScreenManager()
                    .getDeviceServer();
            if (nowServer != null
                    && nowServer instanceof LightAndRODeviceServer) {
                LightAndRODeviceServer lightAndRODeviceServer = (LightAndRODeviceServer) nowServer;
                lightAndRODeviceServer.closeNoxLight(lightCb);
            }

        }
    }

    /**
     * 类似单选
     **/
    private void lightSelect(View view) {
        LightSetArgsDao daoLight = new LightSetArgsDao();
        // 不需要打开灯光界面 然后直接发送指令 显示状态
        byte model = 0;
        ((ToggleButton) view).setChecked(true);
        // The button that fired stays checked, and the other two are unchecked under the "ron" tag
        // so they do not call closeNoxLight. model becomes 0 for white, 1 for color, and 2 for any
        // other view.
        if (view == whiteTB) {
            colorTB.setTag("ron");
            colorTB.setChecked(false);
            colorTB.setTag(null);
            flowTB.setTag("ron");
            flowTB.setChecked(false);
            flowTB.setTag(null);
            model = 0;
        } else if (view == colorTB) {
            whiteTB.setTag("ron");
            whiteTB.setChecked(false);
            whiteTB.setTag(null);
            flowTB.setTag("ron");
            flowTB.setChecked(false);
            flowTB.setTag(null);
            model = 1;
        } else {
            colorTB.setTag("ron");
            colorTB.setChecked(false);
            colorTB.setTag(null);
            whiteTB.setTag("ron");
            whiteTB.setChecked(false);
            whiteTB.setTag(null);
            model = 2;
        }
        // Stores the chosen mode before sending it to the device.
        daoLight.putDayModelSet_Model(model);// 设置当前的模式

        sendModel(model, new SleepCallBack() {
            @Override
            public void sleepCallBack(int result, Object obj) {
                System.out.println(result);
            }
        });
    }

    /**
     * Passed to closeNoxLight; the reply is ignored, so a failed close leaves the buttons
     * unchanged.
     */
    private SleepCallBack lightCb = new SleepCallBack() {

        @Override
        public void sleepCallBack(int result, Object obj) {
        }
    };

}
