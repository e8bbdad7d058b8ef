/*
 * Shows nearby Wi-Fi networks and returns the chosen SSID, with a flag telling whether it is
 * secured, to the activity that started this one. initUI turns Wi-Fi on, shows the cached scan
 * results, registers wifiReceiver and starts a new scan. Every scan broadcast refilters and
 * resorts the results into WiFiAdapter. The adapter adds one last row that opens
 * AddNetworkActivity, and a successful result from that screen is passed straight back to the
 * caller. The receiver registered in initUI is unregistered in onDestroy.
 */
package com.drarono.eonreston.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.LogUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WifiListActivity extends BaseActivity {
    private ListView listView;
    private WifiManager wifiManager;
    private LayoutInflater inflater;
    private WiFiAdapter wifiAdapter;
    private final static int REQCODE_ADD_WIFI = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifilist);
        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        listView = (ListView) findViewById(R.id.list);
    }

    @Override
    public void initListener() {
        ivLeft.setOnClickListener(this);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void initUI() {
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        tvTitle.setText(R.string.title_select_wifi);
        // Wi-Fi is switched on if it is off, because otherwise the scan started below would yield
        // nothing.
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        inflater = getLayoutInflater();
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        // Cached results fill the list right away; the scan started below replaces them when
        // wifiReceiver fires.
        List<ScanResult> list = removeHideWiFiAndSort(wifiManager.getScanResults());
        wifiAdapter = new WiFiAdapter(list);
        listView.setAdapter(wifiAdapter);
        // Registered here and unregistered in onDestroy. initUI must therefore run exactly once
        // per instance, or the two calls no longer pair.
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row type is checked before getItem, because the last row is the menu and has no
            // ScanResult behind it.
            int itemType = wifiAdapter.getItemViewType(position);
            if (itemType == WiFiAdapter.ITEM_TYPE_SR) {
                ScanResult sr = wifiAdapter.getItem(position);
                Intent data = new Intent();
                data.putExtra("ssid", sr.SSID);
                // Sent as 1 for networks whose capabilities mention WPA or WEP and 0 otherwise,
                // the same test that picks the row icon.
                data.putExtra("safeWayIdx", getSafeWayIdx(sr));
                setResult(RESULT_OK, data);
                exit();
            } else if (itemType == WiFiAdapter.ITEM_TYPE_MENU) {
                startActivity4Result(AddNetworkActivity.class, REQCODE_ADD_WIFI);
            }
        }
    };

    /**
     * Sorts by signal level, strongest first: -40 dBm comes before -70 dBm, and equal levels
     * compare as 0.
     */
    private Comparator<ScanResult> comparator = new Comparator<ScanResult>() {
        @Override
        public int compare(ScanResult sRes1, ScanResult sRes2) {
            int flag = 0;
            if (sRes1.level < sRes2.level) {//sort desc
                flag = 1;
            } else if (sRes1.level > sRes2.level) {
                flag = -1;
            }
            return flag;
        }
    };

    /**
     * Changes the given list in place and returns that same list, so a null input stays null and
     * the adapter then shows only the menu row.
     */
    private List<ScanResult> removeHideWiFiAndSort(List<ScanResult> list) {
        int size = list == null ? 0 : list.size();
        LogUtil.showMsg(TAG + " removeHideWiFiAndSort size:" + size);
        if (size > 0) {
            Iterator<ScanResult> iter = list.iterator();
            while (iter.hasNext()) {
                ScanResult sr = iter.next();
                // Drops networks with an empty SSID, and any whose SSID contains "Pelrerex Nox".
                if (TextUtils.isEmpty(sr.SSID) || sr.SSID.indexOf("Pelrerex Nox") != -1) {
                    iter.remove();
                }
            }
            Collections.sort(list, comparator);
        }
        return list;
    }

    @Override
    public void onSleepClick(View v) {
        if (v == ivLeft) {
            exit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wifiReceiver);
    }

    /**
     * Each scan broadcast replaces the adapter's list with the freshly filtered and sorted
     * results, then redraws it.
     */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<ScanResult> list = removeHideWiFiAndSort(wifiManager.getScanResults());
            wifiAdapter.setData(list);
            wifiAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Shows one row per ScanResult plus one last menu row. Positions 0 to size-1 are networks, and
     * position size is the menu.
     */
    class WiFiAdapter extends BaseAdapter {
        static final int ITEM_TYPE_SR = 0;
        static final int ITEM_TYPE_MENU = 1;

        private List<ScanResult> list;
        int itemRightMargin = 0;
        int menuRightMargin = 0;

        /**
         * Right margins for the icon are read once here. getView switches between them because
         * rows are recycled across both row types.
         */
        WiFiAdapter(List<ScanResult> list) {
            this.list = list;
            itemRightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.activity_margin);
            menuRightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.dp30);
        }

        public void setData(List<ScanResult> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // one extra row for the "other network" menu
            return (list == null ? 0 : list.size()) + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 networks getCount is 4, so position 3 is the menu and positions 0 to 2 are
            // networks.
            return position == getCount() - 1 ? ITEM_TYPE_MENU : ITEM_TYPE_SR;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public ScanResult getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_wifi_item, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int itemType = getItemViewType(position);
            // Margins are set again on every bind, since a recycled view may still carry the other
            // row type's margin.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.ivIcon.getLayoutParams();
            switch (itemType) {
                case ITEM_TYPE_SR:
                    ScanResult item = getItem(position);
                    holder.tvName.setText(item.SSID);
                    // Level is a negative dBm value, so its absolute value grows as the signal
                    // weakens. For a secured network, -85 gives 85 and icon_wifi3, -65 gives
                    // icon_wifi2, and -50 gives icon_wifi1.
                    setWifiIcon(holder.ivIcon, Math.abs(item.level), isEncrypted(item.capabilities));
                    params.rightMargin = itemRightMargin;
                    break;
                case ITEM_TYPE_MENU:
                    holder.tvName.setText(R.string.other_network);
                    holder.ivIcon.setImageResource(R.drawable.right_icon_r);
                    params.rightMargin = menuRightMargin;
                    break;
            }
            holder.ivIcon.setLayoutParams(params);
            return convertView;
        }

        /**
         * The check ignores case, so "[WPA2-PSK-CCMP][ESS]" counts as secured while "[ESS]" or an
         * empty string does not.
         */
        private boolean isEncrypted(String capabilities) {
            if (!TextUtils.isEmpty(capabilities)) {
                capabilities = capabilities.toLowerCase();
                if (capabilities.contains("wpa") || capabilities.contains("wep")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Thresholds are strict: exactly 80 falls into the middle band, and exactly 60 into the
         * lowest one.
         */
        private void setWifiIcon(ImageView ivIcon, int level, boolean isEncrypted) {
            if (isEncrypted) {
                if (level > 80) {
                    ivIcon.setImageResource(R.drawable.icon_wifi3);
                } else if (level > 60) {
                    ivIcon.setImageResource(R.drawable.icon_wifi2);
                } else {
                    ivIcon.setImageResource(R.drawable.icon_wifi1);
                }
            } else {
                if (level > 80) {
                    ivIcon.setImageResource(R.drawable.icon_wifi4);
                } else if (level > 60) {
                    ivIcon.setImageResource(R.drawable.icon_wifi5);
                } else {
                    ivIcon.setImageResource(R.drawable.icon_wifi6);
                }
            }
        }

        class ViewHolder {
            TextView tvName;
            ImageView ivIcon;
        }
    }

    /**
     * Must stay in step with isEncrypted, which applies the same WPA/WEP test to pick the icon
     * shown for that row.
     */
    private int getSafeWayIdx(ScanResult sr) {
        int idx = 0;
        String capalilist = sr.capabilities;
        if (!TextUtils.isEmpty(capalilist)) {
            capalilist = capalilist.toLowerCase();
            if (capalilist.contains("wpa") || capalilist.contains("wep")) {
                idx = 1;
            }
        }
        return idx;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful add-network result is forwarded to the caller; a cancelled one leaves
        // the list open.
        if (requestCode == REQCODE_ADD_WIFI && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            exit();
        }
    }
}
