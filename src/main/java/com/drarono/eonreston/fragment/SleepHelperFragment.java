/*
 * Shows the sleep-helper menu, whose three entries each open their own settings activity, and a
 * status line for the sleep reminder. On every resume the status is rebuilt from
 * GlobalInfo.sleepConfig.sleepRemind: an "off" text when enable is not 1, otherwise the reminder
 * time. The time uses the 24-hour form, or the 12-hour form with an AM/PM label, depending on
 * TimeUtill.HourIs24().
 */
package com.drarono.eonreston.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepHelperModelActivity;
import com.drarono.eonreston.ui.SleepRemindActivity;
import com.drarono.eonreston.ui.SmartClockActivity;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.utils.TimeUtill;

public class SleepHelperFragment extends Fragment implements OnClickListener {

    private TextView sleepModel, smartClock, sleepRemind;
    private TextView tvStatus, tvApm;
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sleephelper, null);
        findView(view);
        initListener();
        initUI();
        return view;
    }

    protected void findView(View root) {
        // The host activity is cast to MainActivity, so attaching this fragment to any other
        // activity throws a ClassCastException.
        mainActivity = (MainActivity) getActivity();
        sleepModel = (TextView) root.findViewById(R.id.sleep_model);
        smartClock = (TextView) root.findViewById(R.id.smart_clock);
        sleepRemind = (TextView) root.findViewById(R.id.sleep_remind);
        tvStatus = (TextView) root.findViewById(R.id.tv_status);
        tvApm = (TextView) root.findViewById(R.id.time_unit);
    }

    protected void initListener() {
        sleepModel.setOnClickListener(this);
        smartClock.setOnClickListener(this);
        sleepRemind.setOnClickListener(this);
    }

    protected void initUI() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the status shows any reminder change made in
        // SleepRemindActivity once the user returns.
        initSleepRemindStatus();
    }

    private void initSleepRemindStatus() {
        // The status is changed only while isVisible() is true; otherwise the text and label keep
        // their previous values.
        if (isVisible()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvStatus.getLayoutParams();
            // Default for the disabled case; it is replaced only when enable equals exactly 1.
            String text = getString(R.string.sleep_remind_off);
            if (GlobalInfo.sleepConfig.sleepRemind.enable == 1) {
                if (TimeUtill.HourIs24()) {
                    // In 24-hour mode the AM/PM label is hidden but keeps its space (INVISIBLE),
                    // and the hour and minute each go through StringUtil.DF_2.
                    tvApm.setVisibility(View.INVISIBLE);
                    text = StringUtil.DF_2.format(GlobalInfo.sleepConfig.sleepRemind.hour) + ":"
                            + StringUtil.DF_2.format(GlobalInfo.sleepConfig.sleepRemind.minute);
                } else {
                    tvApm.setVisibility(View.VISIBLE);
                    // TimeUtill.isAM is given both hour and minute, and the label is set before
                    // the text is built from getHour12.
                    if (TimeUtill.isAM(GlobalInfo.sleepConfig.sleepRemind.hour,GlobalInfo.sleepConfig.sleepRemind.minute))
                        tvApm.setText(R.string.am);
                    else
                        tvApm.setText(R.string.pm);
                    text = TimeUtill.getHour12(GlobalInfo.sleepConfig.sleepRemind.hour) + ":"
                            + StringUtil.DF_2.format(GlobalInfo.sleepConfig.sleepRemind.minute);
                    // Only the 12-hour path sets this right margin on the status text, making room
                    // beside the visible AM/PM label.
                    params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dp8);
                }
            } else
                tvApm.setVisibility(View.INVISIBLE);
            tvStatus.setText(text);
            // params is the status view's own LayoutParams object, changed in place; setting it
            // back applies the margin change to the layout.
            tvStatus.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each menu entry is matched by reference and opens its activity with the same slide
        // transition.
        if (v == sleepModel) {
            intent = new Intent(getActivity(), SleepHelperModelActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        } else if (v == smartClock) {
            intent = new Intent(getActivity(), SmartClockActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        } else if (v == sleepRemind) {
            intent = new Intent(getActivity(), SleepRemindActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        }
    }

}
