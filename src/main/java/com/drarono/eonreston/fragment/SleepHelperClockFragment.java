/*
 * Shows a list of alarm-clock rows built from sample data: three times and a random set of
 * weekdays for each. ClockAdapter binds each ClockItem to a row with its time, a weekday summary
 * and an on/off switch. ClockItem.getSelected turns the seven weekday flags into one label, using
 * the fragment's resources. No click behaviour is attached: the item listener is set to null and
 * onClick has an empty body.
 */
package com.drarono.eonreston.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.view.SlipButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SleepHelperClockFragment extends Fragment implements OnClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = SleepHelperClockFragment.class.getSimpleName();

    private ListView listView;
    private ClockAdapter clockAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sleephelper_clock, null);
        findView(view);
        initListener();
        initUI();
        return view;
    }

    protected void findView(View root) {
        listView = (ListView) root.findViewById(R.id.list);
    }

    protected void initListener() {
        listView.setOnItemClickListener(null);
    }

    protected void initUI() {
        List<ClockItem> list = new ArrayList<ClockItem>();
        for (int i = 0; i < 3; i++) {
            ClockItem item = new ClockItem();
            // The expression is evaluated left to right as string concatenation, so (i + 1) is
            // added and then a literal 0 is appended as text: i = 0 gives "07:10", i = 1 gives
            // "08:20", i = 2 gives "09:30".
            item.time = "0" + (i + 7) + ":" + (i + 1) + 0;
            boolean[] selected = new boolean[7];
            for (int j = 0; j < 7; j++) {
                selected[j] = new Random().nextBoolean();
            }
            item.selected = selected;
            // The switch state simply copies the flag of weekday index 3.
            item.enable = selected[3];
            list.add(item);
        }
        clockAdapter = new ClockAdapter(list);
        listView.setAdapter(clockAdapter);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Inner (non-static) class because getSelected calls the fragment's getResources(), which
     * needs the fragment to be attached.
     */
    class ClockItem {
        public String time;
        public boolean[] selected = new boolean[7];
        public boolean enable;

        public String getSelected() {
            StringBuilder sb = new StringBuilder();
            Resources res = getResources();
            // Index i of arr_week must match selected[i] for i in 0..6, and the checks below treat
            // indexes 5 and 6 as the weekend.
            String[] week = res.getStringArray(R.array.arr_week);
            int count = 0;
            for (int i = 0; i < 7; i++) {
                if (selected[i]) {
                    count++;
                    sb.append(week[i] + "、");
                }
            }
            // All seven selected gives the everyday label; five with 5 and 6 off (so exactly 0 to
            // 4) gives workday; exactly 5 and 6 gives weekend. Any other set keeps the joined
            // names, e.g. 0 and 2 give "week[0]、week[2]" once the trailing separator is removed.
            if (count == 7) {
                sb.delete(0, sb.length());
                sb.append(res.getString(R.string.everyday));
            } else if (count == 5 && !selected[5] && !selected[6]) {
                sb.delete(0, sb.length());
                sb.append(res.getString(R.string.workday));
            } else if (count == 2 && selected[5] && selected[6]) {
                sb.delete(0, sb.length());
                sb.append(res.getString(R.string.weekend));
            } else {
                int last = sb.lastIndexOf("、");
                // With no day selected the builder is empty, lastIndexOf returns -1, and an empty
                // string is returned.
                if (last != -1)
                    sb.deleteCharAt(last);
            }
            return sb.toString();
        }
    }

    class ClockAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<ClockItem> list;

        ClockAdapter(List<ClockItem> list) {
            inflater = LayoutInflater.from(getActivity());
            this.list = list;
        }

        public void setData(List<ClockItem> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so setData(null) gives an empty list instead of an
            // exception in getCount.
            return list == null ? 0 : list.size();
        }

        @Override
        public ClockItem getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
            // only when there is no convertView, and every call rebinds all three fields because a
            // reused row still shows the previous item.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_clock_item, null);
                holder = new ViewHolder();
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tvSelected = (TextView) convertView.findViewById(R.id.tv_selected);
                holder.sbEnable = (SlipButton) convertView.findViewById(R.id.sb_switch);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ClockItem item = getItem(position);
            holder.tvTime.setText(item.time);
            holder.tvSelected.setText(item.getSelected());
            holder.sbEnable.setChecked(item.enable);
            return convertView;
        }

        class ViewHolder {
            TextView tvTime;
            TextView tvSelected;
            SlipButton sbEnable;
        }
    }

}
