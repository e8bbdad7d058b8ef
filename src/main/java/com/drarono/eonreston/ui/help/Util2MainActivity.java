/*
 * Wires up MainActivity's date bar. The left and right buttons broadcast a step of -1 or +1
 * together with the current report page, and the title view shows text pushed in through
 * updateTimeUI. initDateView must run after MainActivity's layout is set and before updateTimeUI
 * or any click, since the views stay null until then.
 */
package com.drarono.eonreston.ui.help;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.ui.MainActivity;

public class Util2MainActivity implements View.OnClickListener {
	private int weekTime = 0;
	private int dayTime = 0;
	private int monthTime = 0;
	private Button date_left;
	private Button date_right;
	private TextView tv_date;
	private Button date_icon;
	private MainActivity mainActivity;
	public Util2MainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity; 
	}

	public void updateTimeUI(String str) {
		tv_date.setText(str);
	}

	// 按报表页面（日/周/月）返回当前显示的时间
	public int getCurrentShowTime(byte report_fragment_mark) {
		// Mark 0x01 or 0x02 selects dayTime, 0x11 or 0x12 selects weekTime, and 0x20 or 0x21
		// selects monthTime; any other mark returns 0.
		int time = 0;
		switch (report_fragment_mark) {
		case (byte) 0x01:
		case (byte) 0x02:

			time = dayTime;
			break;

		case 0x11:
		case 0x12:

			time = weekTime;
			break;

		case 0x20:
		case 0x21:

			time = monthTime;
			break;

		}
		
		return time;

	}

	public void initDateView() {
		date_left = (Button) mainActivity.findViewById(R.id.btn_date_left);
		date_right = (Button) mainActivity.findViewById(R.id.btn_date_right);
		tv_date = (TextView) mainActivity.findViewById(R.id.tv_title);
		date_icon = (Button) mainActivity.findViewById(R.id.btn_date);

		// Only the left and right buttons get this listener, so onClick handles just those two
		// ids.
		date_left.setOnClickListener(this);
		date_right.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_date_left:
			clickLeftBtn();
			break;
		case R.id.btn_date_right:
			
			clickRightBtn();
			break;

		default:
			break;
		}
	}

	private void clickLeftBtn() {
		// Sends DataStateLabel -1 to step back; the action is set to "actionReceiver" only when
		// getReportMark() is 1, and otherwise the broadcast goes out with no action.
		Intent in = new Intent();
		in.putExtra("DataStateLabel", (byte) -1);
		in.putExtra("FragmentIndexLabel", mainActivity.getReport_Fragment_Mark());
		switch (mainActivity.getReportMark()) {
		case 1:
			in.setAction("actionReceiver");

			break;
		}
		mainActivity.sendBroadcast(in);
	}

	private void clickRightBtn() {

		// Mirrors clickLeftBtn, with DataStateLabel 1 to step forward.
		Intent in = new Intent();
		in.putExtra("DataStateLabel", (byte) 1);
		in.putExtra("FragmentIndexLabel", mainActivity.getReport_Fragment_Mark());
		switch (mainActivity.getReportMark()) {
		case 1:
			in.setAction("actionReceiver");
			break;
		}
		mainActivity.sendBroadcast(in);

	}


}
