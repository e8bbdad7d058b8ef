/*
 * Lists nearby Bluetooth LE devices of the type named in the launching intent and binds the one
 * the user taps to the account through the server. A scan fills the list through BleScanListener,
 * with placeholder rows showing scan progress or failure. Tapping a found device starts
 * CheckBindTask; if the server reports it unbound, CheckBindTask starts BindTask, which binds it,
 * saves the refreshed device list and then either waits or connects the socket before goBack picks
 * the next screen from the "from" extra. bleDevice, loadingDialog and scaned are shared across
 * these steps, so the tasks rely on the earlier step having set them.
 */
package com.drarono.eonreston.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.BleDevice;
import com.drarono.eonreston.bean.RestOn;
import com.drarono.eonreston.bluetooth.BleHelper;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.fragment.RealSleepAndDayReportFragment;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.ui.help.BindResultDialog;
import com.drarono.eonreston.ui.help.LoginHelper;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.JsonParser;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.view.LoadingDialog;
import com.drarono.eonreston.view.TipsDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchBleDeviceActivity extends BaseActivity {

    private LayoutInflater inflater;
    private String from;
    private SharedPreferences loginPref;
    /**
     * True once a device of the wanted type has been reported in the current scan; reset at each
     * scan start, and item clicks use it to choose between binding and rescanning.
     */
    private boolean scaned = false;
    /**
     * Read from the intent with -1 as the default, so a missing extra leaves the title unset and
     * filters scan results against -1.
     */
    private short deviceType;
    /**
     * The row the user tapped; both background tasks read its deviceId, so it must be set before
     * CheckBindTask runs.
     */
    private BleDevice bleDevice;
    /**
     * Created in CheckBindTask and kept open into BindTask, which only changes its message, so
     * BindTask must follow a CheckBindTask.
     */
    private LoadingDialog loadingDialog;
    private BleHelper bleHelper;
    /**
     * Built when the activity is constructed, so it posts to the main thread; used for BindTask's
     * delayed return.
     */
    private Handler handler = new Handler();
    /**
     * Placeholder rows told apart from real devices by their fixed addresses, which also keep
     * addBleDevice from adding them twice.
     */
    private BleDevice searchingTips;
    private BleDevice searchFailTips;
    private ListView listView;
    private TextView tvSelectTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_ble);

        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvSelectTips = (TextView) findViewById(R.id.tips_select);
        listView = (ListView) findViewById(R.id.list);
    }

    @Override
    public void initListener() {
        ivLeft.setOnClickListener(this);
        listView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void initUI() {
        from = getIntent().getStringExtra("from");
        deviceType = getIntent().getShortExtra("deviceType", (short) -1);
        loginPref = getSharedPreferences("login", 0);
        inflater = getLayoutInflater();
        bleHelper = BleHelper.getInstance(this);

        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);

        // 1-Reston, 3-Pillow
        if (deviceType == 1) {
            tvTitle.setText(getString(R.string.add_device_, getString(R.string.reston)));
            tvSelectTips.setText(getString(R.string.tips_select_device_id_, getString(R.string.reston)));
        } else if (deviceType == 3) {
            tvTitle.setText(getString(R.string.add_device_, getString(R.string.pillow)));
            tvSelectTips.setText(getString(R.string.tips_select_device_id_, getString(R.string.pillow)));
        }

        searchingTips = new RestOn();
        searchingTips.deviceName = getString(R.string.searching);
        searchingTips.address = "searching";

        searchFailTips = new RestOn();
        searchFailTips.deviceName = getString(R.string.scan_fail);
        searchFailTips.address = "search_fail";

        // The adapter starts with no list; getCount reports 0 until addBleDevice creates one.
        restonAdapter = new RestOnAdapter(null);
        listView.setAdapter(restonAdapter);

        // With Bluetooth off, the scan waits for the enable prompt to come back under request code
        // 2457 in onActivityResult.
        if (bleHelper.isBluetoothOpen()) {
            bleHelper.scanBleDevice(bleScanListener);
        } else {
            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enabler, 2457);
        }
    }

    // 列表点击监听
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LogUtil.showMsg(TAG + " onItemClick pos:" + position + ",scaned:" + scaned);
            // Only the "searching" row is ignored. Example: after a scan that found nothing,
            // scaned is false, so tapping the scan-fail row restarts the scan; after a scan that
            // found devices, tapping any listed device stops scanning and checks its binding.
            bleDevice = restonAdapter.getItem(position);
            if (!"searching".equals(bleDevice.address)) {
                if (scaned) {
                    bleHelper.stopScan();
                    new CheckBindTask(mContext).execute();
                } else {
                    // 重新扫描
                    if (bleHelper.isBluetoothOpen()) {
                        // Clearing first drops the old devices and the fail row, so the new scan
                        // starts from an empty list before onScanStart adds the searching row.
                        restonAdapter.clearData();
                        restonAdapter.notifyDataSetChanged();
                        bleHelper.scanBleDevice(bleScanListener);
                    } else {
                        Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enabler, 2457);
                    }
                }
            }
        }
    };

    // 搜索结果监听
    private BleHelper.BleScanListener bleScanListener = new BleHelper.BleScanListener() {
        @Override
        public void onScanStart() {
            // Every callback posts its work to the UI thread, because it changes the adapter's
            // list and notifies the ListView.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scaned = false;
                    // 添加搜索中提示
                    restonAdapter.addBleDevice(searchingTips);
                    // Removes the fail row left by an earlier scan, so a rescan never shows both
                    // tips.
                    restonAdapter.removeTips(searchFailTips);
                    restonAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onBleScanFinish() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    restonAdapter.removeTips(searchingTips);
                    // When devices were found, the searching row was already removed in onBleScan,
                    // so the list only needs refreshing when the fail row is added.
                    if (!scaned) {
                        // 添加扫描失败提示
                        restonAdapter.addBleDevice(searchFailTips);
                        restonAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onBleScan(final short deviceType, final BleDevice bleDevice) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The parameter hides the field, hence the explicit outer reference; devices
                    // of any other type are dropped.
                    if (SearchBleDeviceActivity.this.deviceType == deviceType) {
                        scaned = true;
                        restonAdapter.removeTips(searchingTips);
                        // Repeated reports of one device are ignored because addBleDevice matches
                        // on address.
                        restonAdapter.addBleDevice(bleDevice);
                        restonAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    @Override
    public void onSleepClick(View v) {
        if (v == ivLeft) {
            exit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2457) {
            // On a device that SleepUtil identifies as a Samsung Note 3, the scan starts even when
            // the enable prompt reports a cancel; elsewhere only RESULT_OK starts it.
            if (SleepUtil.isSamsungNote3() && resultCode == RESULT_CANCELED) {
                bleHelper.scanBleDevice(bleScanListener);
            } else if (resultCode == RESULT_OK) {
                bleHelper.scanBleDevice(bleScanListener);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 适配器-------------------------------------------------------------------------------------------------
    private RestOnAdapter restonAdapter;

    class RestOnAdapter extends BaseAdapter {

        private List<BleDevice> list;

        RestOnAdapter(List<BleDevice> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public BleDevice getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0; positions, not ids, pick the tapped item.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // A new row is inflated only when the ListView has none to recycle; the holder
                // stored in its tag spares later findViewById calls.
                convertView = inflater.inflate(R.layout.list_reston_item, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvDeviceId = (TextView) convertView.findViewById(R.id.tv_deviceid);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BleDevice bleDevice = getItem(position);
            holder.tvName.setText(bleDevice.deviceName);
            holder.tvDeviceId.setText(bleDevice.deviceId);
            return convertView;
        }

        class ViewHolder {
            TextView tvName;
            TextView tvDeviceId;
        }

        /**
         * Creates the list on first use and does a linear search by address, so every item needs a
         * non-null address; a repeated address keeps the first entry.
         */
        public void addBleDevice(BleDevice bleDevice) {
            if (list == null) {
                list = new ArrayList<BleDevice>();
            }

            boolean isExist = false;
            for (BleDevice d : list) {
                if (d.address.equals(bleDevice.address)) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                list.add(bleDevice);
            }
        }

        public void removeTips(BleDevice tipsDevice) {
            // Removes by List.remove(Object), which leaves the list unchanged if the tip is not in
            // it.
            list.remove(tipsDevice);
        }

        public List<BleDevice> getData() {
            return list;
        }

        public void clearData() {
            if (list != null) {
                list.clear();
            }
        }
    }

    // 检查绑定异步任务
    class CheckBindTask extends BaseTask<Void, Void, Integer> {

        public CheckBindTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExe() {
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.check_bind);
            loadingDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The server identifies the device by its type and id from the tapped row.
            Map<String, String> map = new HashMap<String, String>();
            map.put("deviceType", String.valueOf(deviceType));
            map.put("deviceId", bleDevice.deviceId);

            try {
                String res = HttpUtil.sendPost(WebUrlConfig.URL_CHECK_BIND, map);
                LogUtil.showMsg(TAG + " checkbind res:" + res);
                // A null or empty reply falls through to -1, as do URL, network and JSON errors,
                // so -1 covers every failed check.
                if (!TextUtils.isEmpty(res)) {
                    if (JsonParser.parseBooleanRes(res)) {
                        return 1; // 设备已被绑定
                    } else {
                        return 0; // 设备没有被绑定
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return -1; // 网络或服务器错误
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Only the unbound case (0) leaves the loading dialog open, since BindTask continues
            // with it.
            if (result == -1) {
                loadingDialog.dismiss();
                DialogUtil.showTips(mContext, R.string.internet_or_server_error);
            } else if (result == 1) {
                loadingDialog.dismiss();
                TipsDialog tipsDialog = new TipsDialog(mContext);
                tipsDialog.setInfo(0, R.string.device_already_bind);
                tipsDialog.show();
            } else {
                // 绑定设备
                new BindTask(mContext).execute();
            }

        }
    }

    // 绑定设备异步任务
    class BindTask extends BaseTask<Void, Void, Boolean> {

        private String errMsg;

        BindTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExe() {
            // Assumes the dialog shown by CheckBindTask is still on screen.
            loadingDialog.setMessage(R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // 绑定设备
                HashMap<String, String> bindMap = new HashMap<String, String>();
                bindMap.put("deviceType", String.valueOf(deviceType));
                bindMap.put("deviceId", bleDevice.deviceId);
                String bindRes = HttpUtil.sendPost(WebUrlConfig.URL_BIND_DEVICE, bindMap);
                LogUtil.showMsg(TAG + " bind res:" + bindRes);
                if (bindRes != null) {
                    JSONObject object = new JSONObject(bindRes);
                    // A status of 0 counts as a successful bind; any other status keeps the
                    // server's "msg" for display.
                    if (object.optInt("status") == 0) {
                        // 获取设备列表
                        String res = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
                        LogUtil.showMsg(TAG + " deviceRes:" + res);
                        if (res != null) {
                            JSONObject resObj = new JSONObject(res);
                            if (resObj.optInt("status") == 0) {
                                JSONArray dataArr = resObj.optJSONArray("data");
                                // A reply without a "data" array stores an empty string rather
                                // than leaving the old value.
                                String deviceInfo = "";
                                if (dataArr != null) {
                                    deviceInfo = dataArr.toString();
                                }

                                // 保存设备信息
                                loginPref.edit().putString("deviceInfo", deviceInfo).commit();
                                // 解析设备信息
                                JsonParser.parseDeviceInfo(deviceInfo);
                            }
                        }

                        LogUtil.showMsg(TAG + " bind ok from:" + from + ",ble:" + (GlobalInfo.userInfo.bleDevice == null));
                        return true;
                    } else {
                        // 失败
                        errMsg = object.optString("msg");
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
            if (result) {
                // 连接服务器并登录
                LoginHelper.initDeviceServer();
                // When GlobalInfo.userInfo.nox is set, the dialog stays up for 10 seconds before
                // returning as a success; otherwise the socket login runs and its result reaches
                // socketHandler.
                if(GlobalInfo.userInfo.nox != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            goBack(true);
                        }
                    }, 10000L);
                }else{
                    loadingDialog.dismiss();
                    // Resetting the current firmware version to 0 means goBack's upgrade check
                    // only passes if a version above 0 is recorded again after this point.
                    GlobalInfo.bleVerInfo.curVerCode = 0;
                    GlobalInfo.bleVerInfo.curVerName = null;
                    LoginHelper.connAndLogin(socketHandler);
                }
            } else {
                loadingDialog.dismiss();
                // Falls back to a generic message when the server gave none or the request failed
                // before any reply.
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.bind_fail);
                }

                DialogUtil.showTips(mContext, errMsg);
            }
        }
    }

    // socket事件监听
    private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(true) {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Code 0 returns as a success and 256 as a failure; other codes get only the base
                // handler's processing.
                case 0:
                case 256:
                    goBack(msg.what == 0);
                    break;
            }
        }

        @Override
        public Activity getActivity() {
            return SearchBleDeviceActivity.this;
        }
    };

    // 绑定成功或失败后返回，根据不同条件跳到不同界面
    private void goBack(boolean result) {
        LogUtil.showMsg(TAG + " goBack from:" + from + ",result:" + result + ",restonV:" + GlobalInfo.bleVerInfo);
        // Raised on every return so the report fragment can act on it.
        RealSleepAndDayReportFragment.need2RealTime = true;

        DeviceServer deviceServer = SleepApplication.getScreenManager().getDeviceServer();

        // 固件是否需要升级
        if(GlobalInfo.userInfo.nox == null && deviceServer.getCollectState() != 1 && GlobalInfo.bleVerInfo.curVerCode > 0 && GlobalInfo.bleVerInfo.newVerCode > GlobalInfo.bleVerInfo.curVerCode){
            Intent intent = new Intent(mContext, UpgradeActivity.class);
            intent.putExtra("from","createAccount");
            Bundle bundle = getIntent().getExtras();
            // Adds the bound device's type to the extras this activity was started with, so
            // UpgradeActivity gets both.
            bundle.putShort("type", GlobalInfo.userInfo.bleDevice.getDeviceType());
            intent.putExtras(bundle);
            startActivity4I(intent);
            exit();

            // After this activity's own exit, one more activity is popped so the user does not
            // return to the screen that started this flow.
            SleepApplication.popActivity();

        } else if ("monitor".equals(from)) {
            // 跳到睡眠监测界面
            Intent intent = new Intent(mContext, MainActivity.class);
            // CLEAR_TOP returns to an existing MainActivity and closes the screens above it;
            // tabIndex 4 and 2 select different tabs.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tabIndex", (byte) 4);
            startActivity4I(intent);
            exit();
        } else if ("myDevice".equals(from)) {
            // 跳到我的设备界面
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tabIndex", (byte) 2);
            startActivity4I(intent);
            exit();
        } else if ("createAccount".equals(from)) {
            // From account creation, success continues to SetAutoStartActivity with the same
            // extras, while failure shows BindResultDialog and closes this activity once it is
            // dismissed. Any "from" value not handled here leaves this activity open.
            if (result) {
                Intent intent = new Intent(mContext, SetAutoStartActivity.class);
                intent.putExtras(getIntent().getExtras());
                startActivity4I(intent);
                exit();
            } else {
                BindResultDialog bindResultDialog = new BindResultDialog(mContext, GlobalInfo.userInfo.bleDevice.getDeviceType(), getIntent().getExtras().getString("from"));
                bindResultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        exit();
                    }
                });
                bindResultDialog.show();
            }
        }
    }
}
