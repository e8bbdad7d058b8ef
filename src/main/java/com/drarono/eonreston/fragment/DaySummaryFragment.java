/*
 * Fills the top of a night's report from one DayServer.DataBean, handed in through showData by
 * DayReportFragment or, when hostLoads is false, loaded by the fragment itself through FindDataRun
 * and the main-thread handler. render turns the analysis and the per-record sleep states into the
 * score, time asleep, sleep begin and end, stage shares and ring. A tap on the score shows
 * DaySummaryScorePoint in place of the ring and ties into MainActivity's Back handling through
 * fragCallBack. The static DaySummaryScorePoint.ScorePointShowing keeps a second breakdown from
 * opening anywhere while one is shown, so hideScorePoint must run to clear it.
 */
package com.drarono.eonreston.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.server.DayServer;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.RemarkActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.guide.ScoreDetailGuide;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.FragCallBack;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.view.DayRingView;
import com.drarono.eonreston.view.LineScaleView;

/**
 * Top part of a night's report: the ring of sleep stages over the clock, the score with its
 * level, the time asleep, when sleep began and ended, and the share of each stage. The score opens
 * its breakdown (DaySummaryScorePoint) in place; the remark button opens RemarkActivity.
 */
public class DaySummaryFragment extends Fragment {
	private static final String TAG = DaySummaryFragment.class.getSimpleName();

	private int findSleepTime;
	private DayServer.DataBean dataBean;
	/** True when DayReportFragment loads the night and hands it in with showData. */
	boolean hostLoads = false;
	private RealSleepAndDayReportFragment.CreateNewReportCB createNewReportCB;

	private View root;
	private View ringLayout, scoreInfo, content, noDataView;
	private DayRingView ringView;
	private TextView tvScore, tvScoreLevel, tvSleepH, tvSleepM;
	private TextView tvFallSleepTime, tvFallSleepAm, tvWakeUpTime, tvWakeUpAm;
	private LineScaleView lineView;
	/**
	 * This instance's own flag, beside the shared static one; onDestroyView and fragCallBack act
	 * on it.
	 */
	private boolean scorePointShown = false;

	/** Start time (seconds) of the night to show. */
	public void setFindSleepTime(int startTime) {
		this.findSleepTime = startTime;
	}

	void setCreateNewReportCB(RealSleepAndDayReportFragment.CreateNewReportCB cb) {
		this.createNewReportCB = cb;
	}

	/** Shows a loaded night (now, or when the view is made). */
	void showData(DayServer.DataBean bean) {
		this.dataBean = bean;
		if (root != null) {
			render();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		root = inflater.inflate(R.layout.fragment_day, null);
		ringLayout = root.findViewById(R.id.rll_contentRingView);
		ringView = (DayRingView) root.findViewById(R.id.ringView);
		tvScore = (TextView) root.findViewById(R.id.tv_score);
		tvScoreLevel = (TextView) root.findViewById(R.id.tv_score_level);
		scoreInfo = root.findViewById(R.id.layout_score_anysis_info);
		content = root.findViewById(R.id.ll_hasData);
		noDataView = root.findViewById(R.id.ll_noData);
		tvSleepH = (TextView) root.findViewById(R.id.tv_sleepTime_H);
		tvSleepM = (TextView) root.findViewById(R.id.tv_sleepTime_M);
		tvFallSleepTime = (TextView) root.findViewById(R.id.tv_report_fallSleep_time);
		tvFallSleepAm = (TextView) root.findViewById(R.id.tv_report_fallSleep_am);
		tvWakeUpTime = (TextView) root.findViewById(R.id.tv_report_wakeUp_time);
		tvWakeUpAm = (TextView) root.findViewById(R.id.tv_report_wakeUp_am);
		lineView = (LineScaleView) root.findViewById(R.id.lineView);
		root.findViewById(R.id.img_anysis).setOnClickListener(onClick);
		tvScore.setOnClickListener(onClick);
		root.findViewById(R.id.btn_score_self_comm).setOnClickListener(onClick);

		if (dataBean != null) {
			render();
		} else if (!hostLoads && findSleepTime != 0) {
			load();
		}
		return root;
	}

	@Override
	public void onDestroyView() {
		handler.removeMessages(DayServer.FindDataSuccess);
		if (scorePointShown) {
			// The breakdown goes with the view; only the flags and the header are put back.
			root = null;
			// With root null, hideScorePoint skips the child transaction and the views and only
			// resets the flags, the pager callback and the header.
			hideScorePoint();
		}
		root = null;
		super.onDestroyView();
	}

	/** Loads the night itself when no host hands it in (DayReportActivity). */
	private void load() {
		Summary query = new Summary();
		query.setMemberId(SleepApplication.getScreenManager().getCurrentUserMemberID());
		query.setStartTime(findSleepTime);
		new DayServer().new FindDataRun(query, true, (byte) 0, handler).start();
	}

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == DayServer.FindDataSuccess) {
				showData((DayServer.DataBean) msg.obj);
			}
		}
	};

	private void render() {
		Analysis analy = dataBean == null ? null : dataBean.getAnaly();
		// Summary and analysis are both required; detail may be null, which leaves only the
		// recording's bounds and an empty ring.
		if (dataBean == null || dataBean.getSumm() == null || analy == null) {
			content.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			return;
		}
		content.setVisibility(View.VISIBLE);
		noDataView.setVisibility(View.GONE);
		Summary summ = dataBean.getSumm();
		Detail detail = dataBean.getDetail();
		Context ctx = getActivity();

		int score = analy.getScale();
		tvScore.setText(String.valueOf(score));
		tvScoreLevel.setText(SleepUtil.getStrLevel(ctx, score));
		tvScoreLevel.setTextColor(SleepUtil.getColorLevel(ctx, score));

		// Minutes asleep.
		int duration = analy.getDuration();
		// For example, 450 minutes shows as 7 and 30.
		tvSleepH.setText(String.valueOf(duration / 60));
		tvSleepM.setText(String.valueOf(duration % 60));

		// Sleep begins at the first record not awake and ends after the last one.
		int timeStep = summ.getTimeStep() > 0 ? summ.getTimeStep() : 60;
		int begin = summ.getStartTime();
		// Without states these are the recording's bounds: 480 records of 60 s end 28800 s after
		// the start.
		int end = summ.getStartTime() + summ.getRecordCount() * timeStep;
		byte[] states = detail == null ? null : detail.getSleepState();
		if (states != null) {
			int first = -1;
			int last = -1;
			for (int i = 0; i < states.length; i++) {
				if (states[i] != SleepUtil.WAKE) {
					if (first < 0) {
						first = i;
					}
					last = i;
				}
			}
			// With states awake, awake, asleep, asleep, awake and a 60 s step, first is 2 and last
			// is 3, so sleep runs from start+120 to start+240; if every record is awake, the
			// recording's bounds stay.
			if (first >= 0) {
				begin = summ.getStartTime() + first * timeStep;
				end = summ.getStartTime() + (last + 1) * timeStep;
			}
		}
		String[] beginStr = TimeUtill.GetTimeStrByMill(TimeUtill.second2Millis(begin), summ.getTimezone(), 0);
		String[] endStr = TimeUtill.GetTimeStrByMill(TimeUtill.second2Millis(end), summ.getTimezone(), 0);
		tvFallSleepTime.setText(beginStr[0]);
		tvFallSleepAm.setText(beginStr[1]);
		tvWakeUpTime.setText(endStr[0]);
		tvWakeUpAm.setText(endStr[1]);

		// Shares of the stages in percent, summing to 100.
		int deep = analy.getDeepSleepDuration();
		int rem = analy.getRemSleepDuration();
		int light = analy.getLightSleepDuration();
		int wake = analy.getWake();
		int all = deep + rem + light + wake;
		// Each share is floored and light takes the remainder, so the four sum to 100: deep 100,
		// rem 50, light 200 and wake 10 (all 360) give 27, 13, 2 and light 58.
		if (all > 0) {
			int deepP = deep * 100 / all;
			int remP = rem * 100 / all;
			int wakeP = wake * 100 / all;
			lineView.setSleep(wakeP, deepP, remP, 100 - deepP - remP - wakeP, false);
		} else {
			lineView.setSleep(0, 0, 0, 0, true);
		}

		// The ring needs one sleep state per record.
		if (detail != null && states != null && detail.getBreathRate() != null
				&& states.length >= detail.getBreathRate().length && detail.getBreathRate().length > 0) {
			// More than twelve hours of records: 800 records of 60 s are 48000 s, over 43200.
			boolean isMore12 = summ.getRecordCount() * timeStep > 12 * 60 * 60;
			ringView.setRingData(detail, timeStep, summ.getStartTime(), isMore12, summ.getTimezone());
			ringView.beginRun();
		} else {
			// Otherwise the ring drawn for an earlier night is cleared.
			ringView.clearAll();
		}
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The other listened views, the analysis image and the score, open the breakdown.
			if (v.getId() == R.id.btn_score_self_comm) {
				if (dataBean != null && dataBean.getSumm() != null) {
					Intent in = new Intent(getActivity(), RemarkActivity.class);
					in.putExtra(RemarkActivity.StartTime, dataBean.getSumm().getStartTime());
					startActivity(in);
				}
			} else {
				showScorePoint();
			}
		}
	};

	/**
	 * Shows the score breakdown in place of the ring; the main header turns to the score header,
	 * the day pager stops paging, and Back (or the header's back button) closes it again.
	 */
	private void showScorePoint() {
		// The static flag blocks a second breakdown on any report page, not only this one.
		if (DaySummaryScorePoint.ScorePointShowing || dataBean == null || dataBean.getAnaly() == null) {
			return;
		}
		DaySummaryScorePoint points = new DaySummaryScorePoint();
		points.setAnalysis(dataBean.getAnaly());
		// The child fills the score-info container, which is shown while the ring layout is
		// hidden.
		getChildFragmentManager().beginTransaction().replace(R.id.layout_score_anysis_info, points).commit();
		ringLayout.setVisibility(View.GONE);
		scoreInfo.setVisibility(View.VISIBLE);
		scorePointShown = true;
		DaySummaryScorePoint.ScorePointShowing = true;
		if (createNewReportCB != null) {
			// Paired with jump2AnysisUI(false) in hideScorePoint; every path that opens the
			// breakdown must reach that close.
			createNewReportCB.jump2AnysisUI(true);
		}
		FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity) {
			MainActivity main = (MainActivity) activity;
			// MainActivity keeps this callback so Back reaches goBack; canGoBack is true only
			// while the breakdown is shown.
			main.setFragCallBack(fragCallBack);
			main.changeHeaderAnim(false);
			SharedPreferences guide = main.getSharedPreferences("guide", Context.MODE_PRIVATE);
			if (main.getFriendReportIndex() == MainActivity.NotFriend && guide.getBoolean("scoreDetailGuide", true)) {
				new ScoreDetailGuide(main).show();
			}
		}
		LogUtil.showMsg(TAG + " score points shown");
	}

	private void hideScorePoint() {
		// Flags are cleared first, so even with no view the breakdown can be opened again.
		scorePointShown = false;
		DaySummaryScorePoint.ScorePointShowing = false;
		if (root != null) {
			Fragment points = getChildFragmentManager().findFragmentById(R.id.layout_score_anysis_info);
			if (points != null) {
				// commitAllowingStateLoss lets this run after the state is saved, where a plain
				// commit would throw.
				getChildFragmentManager().beginTransaction().remove(points).commitAllowingStateLoss();
			}
			scoreInfo.setVisibility(View.GONE);
			ringLayout.setVisibility(View.VISIBLE);
		}
		if (createNewReportCB != null) {
			createNewReportCB.jump2AnysisUI(false);
		}
		FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity && ActivityUtil.changeActivityIsAlive(activity)) {
			((MainActivity) activity).changeHeaderAnim(true);
		}
	}

	private FragCallBack fragCallBack = new FragCallBack() {
		@Override
		public void goBack() {
			// Ignored when no breakdown is shown.
			if (scorePointShown) {
				hideScorePoint();
			}
		}

		@Override
		public boolean canGoBack() {
			return scorePointShown;
		}

		@Override
		public void changeMainHeader(boolean isMainVisible) {
			LogUtil.showMsg(TAG + " main header visible:" + isMainVisible);
		}
	};
}
