/*
 * Hosts one night's report as two child fragments in a ViewReprot: DaySummaryFragment above and
 * DayDetailFragment below, both marked hostLoads so neither loads the night itself. findData loads
 * the night on its own thread with DayServer.findDayData, stores it in dataBean and posts a
 * message; updateUI hands the stored bean to both children, fixes the shown start time and tells
 * MainActivity which night is on screen. The left and right buttons load the night before or after
 * the one shown, and a serial number drops any load that a newer one overtook.
 */
package com.drarono.eonreston.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.server.DayServer;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.guide.ChartGuide;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.view.ViewReprot;

/**
 * The report of one night: the summary (ring, score, stages) on top and the details (curves,
 * statistics, room values) below, the two parts in a ViewReprot whose handle scrolls from one to
 * the other. The night is loaded once (DayServer.findDayData, which analyses it when no analysis
 * is stored yet) and handed to both parts.
 */
public class DayReportFragment extends BaseFragment {
	/** Mark of the day report pages (ReportPagerLis: 1 and 2). */
	public static final byte FragmentIndex = 1;

	/**
	 * Start time of the night on screen; updateUI moves it to each loaded night's start, so the
	 * buttons step from there.
	 */
	private int findSleepTime;
	private RealSleepAndDayReportFragment.CreateNewReportCB createNewReportCB;
	/**
	 * Kept across view re-creation until destroyData clears it; a re-created view hands it to the
	 * new children instead of loading again.
	 */
	private DayServer.DataBean dataBean;
	private ViewReprot viewReport;
	private DaySummaryFragment summaryFragment;
	private DayDetailFragment detailFragment;

	/** The pager's callback (null when the report stands alone). */
	public void setCreateNewReportCB(RealSleepAndDayReportFragment.CreateNewReportCB createNewReportCB) {
		this.createNewReportCB = createNewReportCB;
	}

	/** Start time (seconds) of the night to show. */
	public void setFindSleepTime(int startTime) {
		this.findSleepTime = startTime;
		this.showUiTime = startTime;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved value is used only while no start time was set before onCreate.
		if (savedInstanceState != null && findSleepTime == 0) {
			findSleepTime = savedInstanceState.getInt("findSleepTime");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("findSleepTime", findSleepTime);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_day_report, null);
		viewReport = (ViewReprot) v.findViewById(R.id.viewReport);
		hasData = viewReport;
		noData = v.findViewById(R.id.ll_noData);
		goneHasData(false);

		// New children are made with every view and get hostLoads = true before being added, so
		// their onCreateView waits for showData instead of starting a load.
		summaryFragment = new DaySummaryFragment();
		summaryFragment.setFindSleepTime(findSleepTime);
		summaryFragment.setCreateNewReportCB(createNewReportCB);
		summaryFragment.hostLoads = true;
		detailFragment = new DayDetailFragment();
		detailFragment.setFindSleepTime(findSleepTime);
		detailFragment.hostLoads = true;
		viewReport.replaceFragment(getChildFragmentManager(), summaryFragment, true);
		viewReport.replaceFragment(getChildFragmentManager(), detailFragment, false);
		viewReport.setOnShowListener(onShowListener);

		// showData keeps the bean until each child's view exists, so handing it in right after
		// adding them is enough.
		if (dataBean != null) {
			summaryFragment.showData(dataBean);
			detailFragment.showData(dataBean);
		} else {
			// The first load asks for the night at findSleepTime itself (state 0).
			findData(findSleepTime, (byte) 0);
		}
		return v;
	}

	/**
	 * Loads the night at startTime (state 0), or the one before (-1) or after (1) it.
	 */
	private void findData(final int startTime, final byte state) {
		// Each load takes a new serial, and its result is used only if no later load started
		// meanwhile, so quick taps on the buttons end on the last night asked for.
		setSerialNumber(getSerailNumber() + 1);
		final int serial = getSerailNumber();
		// Read on the calling thread, before the worker starts.
		final int memberId = SleepApplication.getScreenManager().getCurrentUserMemberID();
		final byte sex = SleepApplication.getScreenManager().getCurrentUserSex();
		new Thread() {
			public void run() {
				Summary query = new Summary();
				query.setMemberId(memberId);
				query.setStartTime(startTime);
				DayServer.DataBean bean = new DayServer(true).findDayData(query, true, state, sex);
				LogUtil.showMsg(TAG + " findData start:" + startTime + ",state:" + state + ",found:" + (bean != null));
				if (serial != getSerailNumber()) {
					return;
				}
				if (bean == null && state != 0) {
					// No night before or after this one: keep the one shown.
					return;
				}
				// Written from the worker thread before the message is sent; the message carries
				// whether nothing was found for state 0.
				dataBean = bean;
				handler.obtainMessage(1, Boolean.valueOf(bean == null)).sendToTarget();
			}
		}.start();
	}

	@Override
	protected void updateUI(Object result) {
		// Without a summary the children keep what they already show.
		if (dataBean == null || dataBean.getSumm() == null) {
			return;
		}
		Summary summ = dataBean.getSumm();
		// The shown start follows the loaded night, so a step to -1 or 1 moves the base for the
		// next step.
		findSleepTime = summ.getStartTime();
		showUiTime = summ.getStartTime();
		summaryFragment.setFindSleepTime(findSleepTime);
		detailFragment.setFindSleepTime(findSleepTime);
		summaryFragment.showData(dataBean);
		detailFragment.showData(dataBean);
		// Without the per-record data there is nothing below the summary.
		viewReport.hideHandle(dataBean.getDetail() == null ? View.GONE : View.VISIBLE);
		// MainActivity is told only while this page is the visible one; setUserVisibleHint does it
		// when the page comes into view later.
		if (getUserVisibleHint()) {
			showOnMain();
		}
	}

	/** Tells MainActivity which night is on screen, and puts its date in the header. */
	private void showOnMain() {
		FragmentActivity activity = getActivity();
		if (dataBean == null || !(activity instanceof MainActivity) || !ActivityUtil.changeActivityIsAlive(activity)) {
			return;
		}
		((MainActivity) activity).setDayDataBean(dataBean, this);
		// For example, a night starting at 02:00 gets the date of the day before, since 02:00 less
		// six hours is 20:00 of that day.
		Summary summ = dataBean.getSumm();
		// As in the day pager: a night is dated by its start less six hours.
		updateDateShowUI(TimeUtill.getDayInfoBySecond(summ.getStartTime() - 6 * 60 * 60, summ.getTimezone()));
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A hint can arrive before the fragment is resumed; updateUI then covers it once the night
		// is loaded.
		if (isVisibleToUser && isResumed()) {
			showOnMain();
		}
	}

	/** Shows the chart guide the first time the user opens the details of an own report. */
	private ViewReprot.OnShowListener onShowListener = new ViewReprot.OnShowListener() {
		@Override
		public void onShow(boolean down) {
			FragmentActivity activity = getActivity();
			if (!(activity instanceof MainActivity) || !ActivityUtil.changeActivityIsAlive(activity)
					|| ((MainActivity) activity).getFriendReportIndex() != MainActivity.NotFriend) {
				return;
			}
			SharedPreferences guide = activity.getSharedPreferences("guide", Context.MODE_PRIVATE);
			// The guide shows while the flag is missing or true; this class never writes it.
			if (guide.getBoolean("chartGuide", true)) {
				new ChartGuide(activity).show();
			}
		}
	};

	@Override
	public String getAction() {
		// The day pager (RealSleepAndDayReportFragment) takes the day broadcasts.
		return null;
	}

	@Override
	public byte FragmentIndex() {
		return FragmentIndex;
	}

	@Override
	protected void destroyData() {
		// With the bean cleared, the next onCreateView loads the night again from findSleepTime.
		dataBean = null;
	}

	@Override
	protected void clickLeftBtn() {
		// Steps from findSleepTime, which updateUI keeps at the shown night's start.
		findData(findSleepTime, (byte) -1);
	}

	@Override
	protected void clickRightBtn() {
		findData(findSleepTime, (byte) 1);
	}
}
