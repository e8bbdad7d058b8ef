/*
 * Day report screen that stacks a summary fragment above a detail fragment inside a ViewReprot.
 * Both fragments get the same sleep time, read from the DayReportShouSLeepTime intent extra.
 */
package com.drarono.eonreston.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.drarono.eonreston.R;
import com.drarono.eonreston.fragment.DayDetailFragment;
import com.drarono.eonreston.fragment.DaySummaryFragment;
import com.drarono.eonreston.view.ViewReprot;

public class DayReportActivity extends BaseFragActivity {
	public static final String DayReportShouSLeepTime = "DayReportShouSLeepTime";
	private ViewReprot viewReport;
	private int findSleepTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		igoneRom(true);

		viewReport = (ViewReprot) findViewById(R.id.viewReport);
		// Returning true marks every touch given to this listener as consumed, so ViewReprot's own
		// onTouchEvent never runs.
		viewReport.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 拦截事件
				return true;
			}
		});
	}
	
	public void initReport_Summ(){
		// The field's current value is the fallback when the extra is absent; it is 0 until an
		// extra has been read.
		findSleepTime = getIntent().getIntExtra(DayReportShouSLeepTime, findSleepTime);
		// 顶部
		DaySummaryFragment summFrag = new DaySummaryFragment();
		summFrag.setFindSleepTime(findSleepTime);
		// The boolean picks the slot: true for the top summary, false for the bottom detail.
		viewReport.replaceFragment(getSupportFragmentManager(),summFrag,true);
		// 底部
		DayDetailFragment detail = new DayDetailFragment();
		detail.setFindSleepTime(findSleepTime);
		viewReport.replaceFragment(getSupportFragmentManager(),detail,false);

		viewReport.myRequestFocus();
	}
}
