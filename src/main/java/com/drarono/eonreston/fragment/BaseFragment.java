/*
 * Shared base for the report pages. Subclasses load off the UI thread and send message 1 to
 * handler, which runs on the main looper, checks that the page is still attached, records
 * isNoData, toggles the hasData and noData views and passes the object to updateUI. Host
 * broadcasts arrive through disposeReceive and become clickLeftBtn or clickRightBtn on the
 * matching page. Header text and showUiTime reach MainActivity only from the page the user sees.
 * onDestroyView clears pending message 1, and onDestroy calls destroyData.
 */
package com.drarono.eonreston.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.LogUtil;

/**
 * Base of the report pages (week and month browse and compare, the day report). A page loads its
 * data on a worker thread and posts message 1 with a Boolean "no data" flag to {@link #handler};
 * the handler then shows the data or the empty view and calls {@link #updateUI(Object)} on the UI
 * thread.
 * <p>
 * Pages hosted by {@link LoopFragment} get their key in {@link #fragmentIndex} (year*100+week or
 * year*100+month, 0 meaning the newest) and the pager's {@link #stopScrollCb} before they are
 * shown.
 */
public abstract class BaseFragment extends Fragment {
	/**
	 * The tag comes from the runtime class, so log lines name the concrete subclass.
	 */
	protected String TAG = getClass().getSimpleName();

	/** Key of the period this page shows: year*100+week, year*100+month; 0 means the newest. */
	protected int fragmentIndex;
	/** Set by the hosting pager; see {@link StopScrollCb}. */
	protected StopScrollCb stopScrollCb;
	/** Key (or night start time for the day report) of what the page shows now. */
	protected int showUiTime;
	/** True when the page is known to have nothing to show. */
	protected boolean isNoData;
	/** The content view and the "no data" view, toggled by {@link #goneHasData(boolean)}. */
	protected View hasData, noData;

	/**
	 * Serial number of the newest load; graph animation callbacks carry the serial of the load
	 * that built them, so callbacks of older loads can be told apart and ignored.
	 */
	private volatile int serialNumber = 0;

	/**
	 * How a page and the pager that hosts it agree on when the pager may scroll: the pager keeps
	 * still until the page it opened first has drawn its data.
	 */
	public interface StopScrollCb {
		/** True once the first page has drawn; later pages load when they become visible. */
		boolean getResumed();

		/** The key of the page the pager opened first: that page loads at once. */
		int getInitSetData();

		/** Called by a page when it has drawn its data. */
		void onResumed();
	}

	/**
	 * Message 1 (obj: Boolean no data) comes from the loading threads of the pages. Messages for a
	 * page whose view is gone are dropped.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages with any other code are ignored by this base handler.
			if (msg.what != 1) {
				return;
			}
			// A load can finish after the page has left its activity or lost its view; drawing
			// then would touch views that no longer exist.
			if (!isAdded() || getView() == null || !ActivityUtil.changeActivityIsAlive(getActivity())) {
				LogUtil.showMsg(TAG + " handler: view gone, result dropped");
				return;
			}
			// Anything other than Boolean TRUE counts as having data. For example, obj null gives
			// empty false, shows the content view and calls updateUI(null).
			boolean empty = msg.obj instanceof Boolean && ((Boolean) msg.obj).booleanValue();
			isNoData = empty;
			goneHasData(empty);
			updateUI(msg.obj);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Subclasses inflate their own layouts and ignore this result.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Removing queued message 1 here stops an already finished load from reaching a page whose
		// views are being torn down; messages sent later are caught by the isAdded and getView
		// check.
		handler.removeMessages(1);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		destroyData();
		super.onDestroy();
	}

	/**
	 * Handles a broadcast forwarded by the host: extra "DataStateLabel" -1 shows the previous
	 * period and 1 the next. When the intent names a page ("FragmentIndexLabel"), only that page
	 * reacts.
	 *
	 * @return true when the intent was handled
	 */
	public boolean disposeReceive(Intent in) {
		if (in == null) {
			return false;
		}
		// Defaulting to the page's own mark makes an intent without FragmentIndexLabel match every
		// page. With the label set, for example to 18, only the week compare page reacts.
		byte target = in.getByteExtra("FragmentIndexLabel", FragmentIndex());
		if (target != FragmentIndex()) {
			return false;
		}
		// A missing DataStateLabel reads as 0, which matches neither branch, so the method returns
		// false.
		byte state = in.getByteExtra("DataStateLabel", (byte) 0);
		LogUtil.showMsg(TAG + " disposeReceive state:" + state);
		if (state == -1) {
			clickLeftBtn();
			return true;
		} else if (state == 1) {
			clickRightBtn();
			return true;
		}
		return false;
	}

	/** Shows the content view or the "no data" view. */
	protected void goneHasData(boolean noDataState) {
		// Either view may still be null before the subclass assigns it, and a null view is
		// skipped.
		if (hasData != null) {
			hasData.setVisibility(noDataState ? View.GONE : View.VISIBLE);
		}
		if (noData != null) {
			noData.setVisibility(noDataState ? View.VISIBLE : View.GONE);
		}
	}

	/** Puts str in the main header; only the page the user sees may do so. */
	protected void updateDateShowUI(String str) {
		FragmentActivity activity = getActivity();
		// getUserVisibleHint keeps pages loading off screen in the pager from overwriting the
		// header.
		if (activity instanceof MainActivity && ActivityUtil.changeActivityIsAlive(activity) && getUserVisibleHint()) {
			((MainActivity) activity).changeMainHeadText(str);
		}
	}

	public int getSerailNumber() {
		return serialNumber;
	}

	public void setSerialNumber(int serialNumber) {
		// The field is volatile, so a serial set here on the UI thread is seen by any thread that
		// reads it through getSerailNumber.
		this.serialNumber = serialNumber;
	}

	public int getShowUITime() {
		return showUiTime;
	}

	/**
	 * Records what the page shows; for the page the user sees, MainActivity keeps it too, so that
	 * switching between browse and compare opens the same period.
	 */
	public void setShowUITime(int showUiTime) {
		// The field is set on every page, but only the visible page's value is copied to
		// MainActivity.
		this.showUiTime = showUiTime;
		FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity && getUserVisibleHint()) {
			((MainActivity) activity).setCurrentShowUITime(showUiTime);
		}
	}

	/** Action of the broadcasts meant for this page, or null. */
	public abstract String getAction();

	/** Mark of the page: 1 day, 17 week browse, 18 week compare, 32 month browse, 33 month compare. */
	public abstract byte FragmentIndex();

	/** Drops the data the page holds. */
	protected abstract void destroyData();

	/** Draws the loaded data; called on the UI thread with the object of message 1. */
	protected abstract void updateUI(Object result);

	/** Shows the previous period. */
	protected abstract void clickLeftBtn();

	/** Shows the next period. */
	protected abstract void clickRightBtn();
}
