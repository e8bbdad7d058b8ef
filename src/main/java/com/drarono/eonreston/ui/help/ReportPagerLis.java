/*
 * Keeps MainActivity's report state in step with a two-page report ViewPager. On each page change
 * it stores the page, swaps the tab indicator image and sets the activity's fragment mark from the
 * page and reportMark. It then broadcasts that mark together with the activity's current shown
 * time.
 */
package com.drarono.eonreston.ui.help;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.drarono.eonreston.R;
import com.drarono.eonreston.ui.MainActivity;

public class ReportPagerLis implements ViewPager.OnPageChangeListener{
	
	private int index;
	public int getIndex() {
		return index;
	}

	private MainActivity context;
	private byte reportMark;
	private ViewPager pager;

	public ReportPagerLis(MainActivity context, byte reportMark, ViewPager pager){
		this.context = context;
		this.reportMark = reportMark;
		this.pager = pager;
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {	
	}

	@Override
	public void onPageSelected(int arg0) {
		index = arg0;
		Intent in = new Intent();
		// Page 0 maps reportMark 1, 2 and 3 to marks 1, 17 and 32, and page 1 maps them to 2, 18
		// and 33. Other reportMark values leave the mark unchanged, yet the current mark is still
		// broadcast.
		switch (arg0) {
		case 0:
			context.ivIndicator.setImageResource(R.drawable.icon_tab_l);
			switch (reportMark) {
			case 1:
				context.setReport_Fragment_Mark((byte)1);
				break;
			case 2:
				context.setReport_Fragment_Mark((byte)17);
				break;
			case 3:
				context.setReport_Fragment_Mark((byte)32);
				break;
			default:
				break;
			}
			break;

		case 1:
			context.ivIndicator.setImageResource(R.drawable.icon_tab_r);
			switch (reportMark) {
			case 1:
				context.setReport_Fragment_Mark((byte)2);
				break;
			case 2:
				context.setReport_Fragment_Mark((byte)18);
				break;
			case 3:
				context.setReport_Fragment_Mark((byte)33);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// Only reportMark 1 gives the intent the "actionReceiver" action. Other values send it
		// with no action.
		switch (reportMark) {
		case 1:
			in.setAction("actionReceiver");
			break;
		default:
			break;
		}
				
		in.putExtra("FragmentIndexLabel", context.getReport_Fragment_Mark());
		in.putExtra("FragmentStartTime", context.getCurrentShowUITime());
		context.sendBroadcast(in);

	}

}
