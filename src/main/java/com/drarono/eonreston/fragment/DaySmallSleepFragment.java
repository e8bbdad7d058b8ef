/*
 * Shows one short sleep's summary, or a no-data page. When isNoData is set, onCreateView shows the
 * no-data layout and loads nothing; otherwise it reads the Summary on a background thread, and the
 * main-thread handler fills the summary view or falls back to no-data when nothing is found. The
 * start time and isNoData survive re-creation through the saved state.
 */
package com.drarono.eonreston.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.server.DayServer;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.view.DaySummaryView;

/**
 * Day pager page of a sleep too short for a report (under three hours, such as a nap): when it
 * began and ended and how long it lasted. With setIsNoData(true) it is the page shown when the
 * member has no sleep recorded at all.
 */
public class DaySmallSleepFragment extends Fragment {
	private int findSummTime;
	private boolean isNoData = false;
	private View hasData, noData;
	private DaySummaryView summaryView;

	/** Start time (seconds) of the sleep to show. */
	public void setFindSummTime(int startTime) {
		this.findSummTime = startTime;
	}

	public void setIsNoData(boolean isNoData) {
		this.isNoData = isNoData;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both values are restored only when no start time was set before onCreate.
		if (savedInstanceState != null && findSummTime == 0) {
			findSummTime = savedInstanceState.getInt("findSummTime");
			isNoData = savedInstanceState.getBoolean("isNoData");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("findSummTime", findSummTime);
		outState.putBoolean("isNoData", isNoData);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_afternoon, null);
		hasData = v.findViewById(R.id.ll_hasData);
		noData = v.findViewById(R.id.ll_noData);
		summaryView = (DaySummaryView) v.findViewById(R.id.view_afternoon);
		// The layout is set before the load returns, so the summary area stands visible while the
		// Summary loads.
		showNoData(isNoData);
		if (!isNoData) {
			final int memberId = SleepApplication.getScreenManager().getCurrentUserMemberID();
			new Thread() {
				public void run() {
					Summary summ = new DayServer().getSummary(memberId, findSummTime);
					// A null Summary is sent too; the handler turns it into the no-data page.
					handler.obtainMessage(1, summ).sendToTarget();
				}
			}.start();
		}
		return v;
	}

	@Override
	public void onDestroyView() {
		// Drops a result still queued for the old view; one arriving later is caught by the
		// getView check in the handler.
		handler.removeMessages(1);
		super.onDestroyView();
	}

	private void showNoData(boolean empty) {
		hasData.setVisibility(empty ? View.GONE : View.VISIBLE);
		noData.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what != 1 || getView() == null) {
				return;
			}
			Summary summ = (Summary) msg.obj;
			if (summ == null) {
				showNoData(true);
			} else {
				showNoData(false);
				summaryView.setSummary(summ);
			}
		}
	};
}
