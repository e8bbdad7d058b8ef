/*
 * Base class for AsyncTasks that need the network. Before running, it checks connectivity: if
 * offline, it cancels itself and calls onCancel, and otherwise it runs the subclass's onPreExe.
 */
package com.drarono.eonreston.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.drarono.eonreston.R;

public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private Context context;
	int flag = 0;
	public static final int DIALOG_SHOW_TIME = 2000;
	public BaseTask(Context context) {
		super();
		this.context = context;
	}

	public BaseTask(Context context, int flag) {
		super();
		this.context = context;
		this.flag = flag;
	}

	protected abstract void onPreExe();

	/**
	 * Final, so subclasses put their setup in onPreExe; flag 1 suppresses the offline tip that is
	 * shown for DIALOG_SHOW_TIME ms.
	 */
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		if (!NetWorkUtil.isNetworkConnected(context)) {
			if (flag != 1) {
				DialogUtil.showTips(context, R.string.not_connect_internet, DIALOG_SHOW_TIME, null);
			}
			// Cancelling before execution keeps the background work from running.
			cancel(true);
			onCancel();
		} else {
			onPreExe();
		}
	}

	public void onCancel() {

	}
}
