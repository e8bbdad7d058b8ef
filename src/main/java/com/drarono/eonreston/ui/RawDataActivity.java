/*
 * Shows live heart and breath curves, plus the current rates, for a connected sleep device.
 * onCreate takes the DeviceServer from SleepApplication and registers rawCB and the handler; for a
 * LightAndRODeviceServer it also registers an online-state callback. onResume asks the server to
 * stream real-time and raw data and resets the parser. onPause stops the raw stream, detaches
 * rawCB, ends the parser and finishes the activity. Raw sample arrays go through ParseRawData into
 * the two RealTimeView graphs, while status, error and rate values reach the UI as handler
 * messages.
 */
package com.drarono.eonreston.ui;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.RealTimeBean;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.LightAndRODeviceServer;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.DensityUtil;
import com.drarono.eonreston.utils.DialogCreatUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.view.RealTimeView;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.pelrerex.pro.rawdata.ParseRawData;

/**
 * 实时数据界面
 */
public class RawDataActivity extends Activity implements View.OnClickListener {
    /**
     * Request code for starting this screen for a result. rawSleepConnSate sets RESULT_OK before
     * finishing.
     */
    public static final int RequestCode = 0x1010;

    private ImageView btn_back;

    private TextView title;

    private LinearLayout content_heart;
    private LinearLayout content_turnOver;
    private LinearLayout content_breath;

    private RealTimeView heart_graph;
    private RealTimeView breath_graph;
    private TextView valueBreath;
    private TextView valueHeart;
    private DeviceServer server;

    /**
     * Message what codes used by handler. ActionResult carries a text in obj; REALTIME carries a
     * RealTimeBean.
     */
    private final byte ActionResult = 0;
    private final byte REALTIME = 3;
    private ParseRawData parse;

    /**
     * Running x coordinate shared by both graphs. It grows by space for every plotted sample and
     * is never reset.
     */
    private int x;
    /**
     * Horizontal step in pixels between samples. init replaces it with 0.5 dp converted to pixels.
     */
    private int space=10;

    /**
     * A non-zero result from actionSeeRawData is posted as ActionResult with arg1 left at 0. The
     * handler shows such a message as a toast of obj.
     */
    private SleepCallBack cb= new SleepCallBack() {
        @Override
        public void sleepCallBack(int result, Object obj) {
            if(result!=0){
                if(handler!=null){
                    handler.obtainMessage(ActionResult,obj).sendToTarget();
                }
            }

        }
    };

    private SocketCallBack onLineCB=new SocketCallBack() {
        @Override
        public void callBack(FrameBean bean) {
            // The first 14 bytes of the message content are read as the device id text, and byte
            // 16 as its state.
            String deviceId=new String(bean.getMsgContent(), 0, 14);
            byte deviceState=bean.getMsgContent()[16];
            // 1 表示设备在线
            if(deviceState!=1){
                String str=getString(R.string.deviceNoConn,deviceId);
                if(handler!=null){
                    // arg1 set to 1 makes the handler show a single-button dialog instead of a
                    // toast.
                    handler.obtainMessage(ActionResult,1,0,str).sendToTarget();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        server = SleepApplication.getScreenManager().getDeviceServer();
        setContentView(R.layout.acitivty_realtime_graph);

        parse = new ParseRawData();
        init();
        if (server != null) {
            server.setRawDataCb(rawCB);
            server.setRealTimesHandler(handler);
            if(server instanceof LightAndRODeviceServer){
                ((LightAndRODeviceServer)server).addDeviceOnLine(onLineCB);
            }
        }

    }

    private void init() {
        space=DensityUtil.dip2px(this, 0.5f);
        // On low-density screens 0.5 dp can round to 0, which would stack every point at the same
        // x. The step is therefore kept at 1 pixel or more.
        if(space==0){
            space=1;
        }
        valueBreath = (TextView) findViewById(R.id.tv_breath_value);
        valueHeart = (TextView) findViewById(R.id.tv_heart_value);
        btn_back = (ImageView) findViewById(R.id.iv_left);
        btn_back.setOnClickListener(this);

        title = (TextView) findViewById(R.id.tv_title);
        title.setText(R.string.dynamicCurve);

        content_heart = (LinearLayout) findViewById(R.id.graph_heart);
        content_breath = (LinearLayout) findViewById(R.id.graph_breath);
        createGraph();

        if(server!=null){
            server.setRawConnStateCB(rawSleepConnSate);
        }
    }

    private void createGraph() {
        heart_graph = new RealTimeView(this);
        // Both graphs are bounded to the range -1 to 1, the range used for the parsed raw values.
        heart_graph.setBondValue(-1, 1);
        heart_graph.setGraphLineColor(getResources().getColor(R.color.white_50));
        content_heart.addView(heart_graph);

        breath_graph = new RealTimeView(this);
        breath_graph.setBondValue(-1, 1);
        breath_graph.setGraphLineColor(getResources().getColor(R.color.white_50));
        content_breath.addView(breath_graph);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_left:
                finishRawActivity();
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        SleepLog.e(getClass(), "onResumeonResumeonResumeonResume");
        if(server!=null){
            // Starts the real-time and raw streams each time the screen comes to the front.
            // parse.init() runs before rawCB is reattached, so each stream is parsed from a
            // freshly initialised parser.
            server.lookRealData(true, (short)1, null);
            server.actionSeeRawData(true,(short)1,cb);
            parse.init();
            server.setRawDataCb(rawCB);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        SleepLog.e(getClass(), "onPauseonPauseonPauseonPauseonPause");
        if(server!=null){
            server.actionSeeRawData(false, (short)1,cb);
            server.setRawDataCb(null);
            parse.end();
        }
        // Leaving the foreground always ends this screen, so a paused instance is never resumed.
        finishRawActivity();
    }

    @Override
    protected void onDestroy() {
        if(server!=null){
            // Detaches the handler so the server stops posting to this activity once it is
            // destroyed.
            server.removeRealTimeHandler(handler);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Calls finish, and the key event still goes on to the default handling.
            finishRawActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    private SleepCallBack rawSleepConnSate=new SleepCallBack() {
        @Override
        public void sleepCallBack(int result, Object obj) {
            // Result 65 is ignored. Any other connection-state result marks the activity RESULT_OK
            // and closes it.
            if(result==65){
                return;
            }
            RawDataActivity.this.setResult(RESULT_OK);
            finishRawActivity();
        }
    };

    private SleepCallBack rawCB = new SleepCallBack() {

        @Override
        public void sleepCallBack(int result, Object obj) {
            SleepLog.e(getClass(), "rawCB 收到了原始数据");
            // The server hands over raw samples as an int[]. Null or empty arrays are dropped
            // before parsing.
            int[] shorts=(int[])obj;

            if(shorts==null||shorts.length==0){
                return ;
            }
            float[] re=parse.parse(shorts);

            // parse returns flat groups of four floats: breath raw, heart raw, breath value and
            // heart value. Only odd-numbered groups are plotted. For example, 16 floats give
            // groups 0 to 3, and only groups 1 and 3 each add one point to both graphs. The
            // integer values are copied but not displayed.
            for(int i=0;i<re.length/4;i++){
                if(i%2==0){
                    continue;
                }
                RawData rawData=new RawData();
                rawData.breathRaw=re[i*4+0];
                rawData.heartRaw=re[i*4+1];
                rawData.breathValue=(int)re[i*4+2];
                rawData.heartValue=(int)re[i*4+3];

                heart_graph.add(new PointF(x,rawData.heartRaw));
                breath_graph.add(new PointF(x,rawData.breathRaw));

                x=x+space;

            }

        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ActionResult:
                    // Messages are ignored when ActivityUtil reports that the activity is no
                    // longer alive, so no toast or dialog is opened on a finished window.
                    if(ActivityUtil.changeActivityIsAlive(RawDataActivity.this)){
                        switch (msg.arg1) {
                            case 0:
                                Toast.makeText(RawDataActivity.this, msg.obj.toString(), 1000).show();
                                break;
                            case 1:
                                DialogCreatUtil util = new DialogCreatUtil();
                                util.showSingleBtnDialog("", msg.obj.toString(),
                                        RawDataActivity.this);
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                case REALTIME:
                    RealTimeBean realTime = (RealTimeBean) msg.obj;
                    if (realTime != null) {
                        // 5 表示设备待机
                        if(realTime.getStatus()==5){
                            valueHeart.setText("--");
                            valueBreath.setText("--");
                            break;
                        }
                        // Both rates are clamped to 0..159 before display; for example, 170 shows
                        // as 159 and -3 shows as 0.
                        int maxValue=159;
                        int minValue=0;
                        int valueHeart_temp=realTime.getHeartRate();
                        int valueBreath_temp=realTime.getBreathRate();
                        if(valueHeart_temp<minValue){
                            valueHeart_temp=minValue;
                        }else if(valueHeart_temp>maxValue){
                            valueHeart_temp=maxValue;
                        }

                        if(valueBreath_temp<minValue){
                            valueBreath_temp=minValue;
                        }else if(valueBreath_temp>maxValue){
                            valueBreath_temp=maxValue;
                        }

                        valueHeart.setText(String.valueOf(valueHeart_temp));
                        valueBreath.setText(String.valueOf(valueBreath_temp));
                    }

                    break;
            }
        }
    };

    public void finishRawActivity() {
        finish();
    }

    /**
     * Holds one parsed group of four values from rawCB.
     */
    public static class RawData {
        public float heartRaw;
        public float breathRaw;
        public int heartValue;
        public int breathValue;

    }
}
