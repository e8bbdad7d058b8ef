/*
 * Pages through the week or month reports of the current member. onCreateView decides week or
 * month from a probe page, registers the broadcast receiver and starts a worker that queries the
 * member's period keys. The main-looper handler turns those keys into a LoopAdapter, chooses the
 * starting page and calls onPageSelected for it itself. The pages report back through
 * stopScrollCb, and the pager stays locked until the first page has drawn. The receiver registered
 * in onCreateView is unregistered in onDestroyView, and receiverOn guards that pairing.
 */
package com.drarono.eonreston.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarono.eonreston.R;
import com.drarono.eonreston.dao.ReportNewUtils;
import com.drarono.eonreston.server.WeekServer;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.view.StopScrollViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Pager of the week or month reports: one page per week (or month) that holds nights of the
 * current member, oldest first, each page an instance of MainActivity.getFragClass() (a
 * BaseFragment) whose fragmentIndex is the period's key, year*100+week or year*100+month.
 * <p>
 * The pager opens on the period MainActivity shows (getCurrentShowUITime), else on the newest one,
 * and does not scroll until that page has drawn. Broadcast "LoopFragment" with extra "SelectTime"
 * -1 or 1 (the header arrows) moves one page; broadcasts with the action given by setAction go to
 * the page on screen (BaseFragment.disposeReceive).
 */
public class LoopFragment extends Fragment {
	private static final String TAG = LoopFragment.class.getSimpleName();
	/**
	 * Action of the header-arrow broadcasts. It is always in the receiver's filter, whether or not
	 * setAction was called.
	 */
	public static final String Action = "LoopFragment";
	public static final String SelectTime = "SelectTime";

	private String action;
	private StopScrollViewPager viewPager;
	private LoopAdapter adapter;
	private Class<?> fragClass;
	/**
	 * Decided once for each view, from the probe page. It chooses week or month keys in the query
	 * and in currentKey.
	 */
	private boolean isWeek = true;
	/** Keys of the pages, oldest first. */
	private List<Integer> keys = new ArrayList<Integer>();
	/** True when the member has no report at all: one empty page for the current period. */
	private boolean isNoData = false;
	/**
	 * Key of the page to open first. After the keys load, it holds that page's key, or -1 when
	 * there is no data. Pages compare their fragmentIndex with it to decide whether to load at
	 * once.
	 */
	private int initKey = 0;
	/**
	 * False until the first page calls onResumed, or true at once when there is no data. While it
	 * is false, the pager cannot scroll and arrow broadcasts are ignored.
	 */
	private boolean resumed = false;
	/**
	 * The page the adapter last made primary. It receives the broadcasts of the action given by
	 * setAction.
	 */
	private BaseFragment currentPage;
	private boolean receiverOn = false;

	/** The action of the broadcasts to hand to the page on screen; set before the fragment is shown. */
	public void setAction(String action) {
		this.action = action;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_loop, null);
		viewPager = (StopScrollViewPager) v.findViewById(R.id.loopViewPager);
		// Locked until the handler knows whether a first page has to draw before scrolling is
		// allowed.
		viewPager.setCanScroll(false);
		MainActivity main = (MainActivity) getActivity();
		fragClass = main.getFragClass();
		// The page class tells week from month: marks 17/18 (0x11/0x12) are weeks, 32/33 months.
		BaseFragment probe = newPage();
		// Shifting by four keeps the high hex digit, so 0x11 gives 1 and 0x20 gives 2. Only 2
		// means month, and a missing page class counts as week.
		isWeek = probe == null || (probe.FragmentIndex() >> 4) != 2;
		// The period the activity shows, in the same key form. The handler looks it up among the
		// loaded keys.
		initKey = main.getCurrentShowUITime();

		IntentFilter filter = new IntentFilter(Action);
		// With no action set, only the arrow broadcasts are received.
		if (action != null) {
			filter.addAction(action);
		}
		getActivity().registerReceiver(receiver, filter);
		receiverOn = true;

		findKeys(SleepApplication.getScreenManager().getCurrentUserMemberID());
		return v;
	}

	@Override
	public void onDestroyView() {
		// Drops a key list still waiting in the queue. A list posted later finds viewPager null,
		// because it is cleared below.
		handler.removeMessages(1);
		if (receiverOn) {
			getActivity().unregisterReceiver(receiver);
			receiverOn = false;
		}
		// Cleared so that the handler, the receiver and onResumed, which all check for null, do
		// nothing once the view is gone.
		viewPager = null;
		adapter = null;
		currentPage = null;
		super.onDestroyView();
	}

	/** The periods with nights of the member, read off the UI thread. */
	private void findKeys(final int memberId) {
		new Thread() {
			public void run() {
				List<Integer> list = new WeekServer().queryExitDataOfDate(memberId, isWeek);
				handler.obtainMessage(1, list).sendToTarget();
			}
		}.start();
	}

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// isAdded is checked because getChildFragmentManager, used below, needs the fragment
			// to be attached.
			if (msg.what != 1 || viewPager == null || !ActivityUtil.changeActivityIsAlive(getActivity()) || !isAdded()) {
				return;
			}
			List<Integer> list = (List<Integer>) msg.obj;
			keys.clear();
			if (list != null) {
				keys.addAll(list);
			}
			int index;
			if (keys.size() == 0) {
				// Nothing recorded: one page of the current period, shown as empty, and nothing to
				// wait for before scrolling.
				isNoData = true;
				// A key made from today's period, so the single empty page still has a week or
				// month for its header.
				keys.add(currentKey());
				// -1 matches no page key, so no page loads through getInitSetData. Because resumed
				// is already true, each page loads when it is shown.
				initKey = -1;
				resumed = true;
				index = 0;
			} else {
				isNoData = false;
				// For keys [a, b, c] with initKey b, index is 1. An initKey missing from the list,
				// such as 0, falls back to the newest page, index 2.
				index = keys.indexOf(Integer.valueOf(initKey));
				if (index < 0) {
					index = keys.size() - 1;
				}
				initKey = keys.get(index);
				// Stays false until the first page draws and calls onResumed, which then allows
				// scrolling.
				resumed = false;
			}
			LogUtil.showMsg(TAG + " keys:" + keys + ",week:" + isWeek + ",start:" + index);
			// The adapter is built only now, because getCount and getItem read keys.
			adapter = new LoopAdapter(getChildFragmentManager());
			viewPager.setOnPageChangeListener(onPageChange);
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(index, false);
			viewPager.setCanScroll(resumed);
			// Called directly, so the starting page sets the arrows and the shown period even if
			// the pager reports no change of page.
			onPageChange.onPageSelected(index);
		}
	};

	/** Key of the current week or month. */
	private int currentKey() {
		if (isWeek) {
			return TimeUtill.CurrentWeek(TimeUtill.PHONE_ZONE);
		}
		Calendar c = TimeUtill.getCalendar(TimeUtill.PHONE_ZONE);
		// Calendar months run from 0 to 11, hence the + 1: the third month of year Y gives
		// Y*100+3.
		return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
	}

	private BaseFragment newPage() {
		if (fragClass == null) {
			return null;
		}
		try {
			// Needs a public no-argument constructor. Any failure to create the page stops with
			// IllegalStateException.
			return (BaseFragment) fragClass.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("cannot create report page " + fragClass, e);
		}
	}

	/**
	 * Given to every page. A page asks whether the pager is unlocked and which key opened first,
	 * and the first page to draw unlocks it.
	 */
	private BaseFragment.StopScrollCb stopScrollCb = new BaseFragment.StopScrollCb() {
		@Override
		public boolean getResumed() {
			return resumed;
		}

		@Override
		public int getInitSetData() {
			return initKey;
		}

		@Override
		public void onResumed() {
			// Only the first call unlocks the pager; later calls from other pages change nothing.
			if (!resumed) {
				resumed = true;
				if (viewPager != null) {
					viewPager.setCanScroll(true);
				}
			}
		}
	};

	private ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			MainActivity main = (MainActivity) getActivity();
			if (!ActivityUtil.changeActivityIsAlive(main) || adapter == null) {
				return;
			}
			// Turns on the left arrow when a page lies before this one and the right arrow when
			// one lies after. With a single page, both are off.
			main.changeFlipPager(position > 0, position < adapter.getCount() - 1);
			// The empty page's key is made up, so it is not written back as the activity's shown
			// period.
			if (isNoData || position < 0 || position >= keys.size()) {
				return;
			}
			int key = keys.get(position);
			main.setCurrentShowUITime(key);
			// A friend's report: remember the newest period looked at, as the day report does.
			if (main.getFriendReportIndex() != MainActivity.NotFriend) {
				new ReportNewUtils(main).lookOver(SleepApplication.getScreenManager().getCurrentUserMemberID(), key, isWeek);
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (viewPager == null || adapter == null) {
				return;
			}
			if (Action.equals(intent.getAction())) {
				// The pager stays on its first page until that page has drawn.
				if (!resumed) {
					// Also ignores arrow taps while the first page is still loading.
					return;
				}
				int move = intent.getIntExtra(SelectTime, 0);
				// On the last of three pages (index 2), a move of 1 gives 3, which is out of
				// range, so nothing happens. A missing extra gives a move of 0, which is ignored.
				int newIdx = viewPager.getCurrentItem() + move;
				if (move != 0 && newIdx >= 0 && newIdx < adapter.getCount()) {
					viewPager.setCurrentItem(newIdx, true);
				}
			} else if (currentPage != null) {
				currentPage.disposeReceive(intent);
			}
		}
	};

	private class LoopAdapter extends FragmentStatePagerAdapter {
		LoopAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			BaseFragment page = newPage();
			// Set before the adapter calls setUserVisibleHint on the page.
			page.fragmentIndex = keys.get(position);
			// Every page gets the same callback and the same isNoData flag; only its key differs,
			// and the key chooses the period it loads.
			page.stopScrollCb = stopScrollCb;
			page.isNoData = isNoData;
			return page;
		}

		@Override
		public int getCount() {
			return keys.size();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// Follows the page in front, so broadcasts of the set action reach the page the user
			// sees.
			if (object instanceof BaseFragment) {
				currentPage = (BaseFragment) object;
			}
		}
	}
}
