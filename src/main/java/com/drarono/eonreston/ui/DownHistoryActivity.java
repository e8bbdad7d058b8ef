/*
 * Progress screen for downloading history data. onCreate reads where the user came from, switches
 * the UI to progress mode and starts the download. HistoryDataServer reports through
 * progressHandler: what 0 carries done and total counts, and what 1 switches to an error view with
 * retry and skip buttons. Finishing the download, or skipping from the error view, goes through
 * downOver, which picks the next screen from the origin flag. The one exception is skipping from a
 * friend's day view, which simply closes this screen.
 */
package com.drarono.eonreston.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.server.HistoryDataServer;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.RemarkUtil;

public class DownHistoryActivity extends Activity implements View.OnClickListener {
	private final static String TAG = DownHistoryActivity.class.getSimpleName();

	private Button btn_retry, btn_nextRetry;
	private TextView tv_title, tv_downErr;
	private LinearLayout ll_layout;
	private ProgressBar progress;
	private TextView tv_downSize;
	/**
	 * 该页面来自哪个页面，主要用于标记是否来自朋友页面
	 */
    public static String LabelGoWhere = "LabelGoWhere";
	/**
	 * Origin values come from the LabelGoWhere byte extra; NoFriend is used when the extra is
	 * absent.
	 */
	public static final byte NoFriend = 0;
	public static final byte isFriend = 1;
	public static final byte isFriendDay = 2;
	private byte isFromFirend = NoFriend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_down_history);

		tv_title = (TextView) findViewById(R.id.tv_downHistory_title);
		tv_downErr = (TextView) findViewById(R.id.tv_downErr_tip);
		ll_layout = (LinearLayout) findViewById(R.id.ll_down_content);
		btn_retry = (Button) findViewById(R.id.btn_retry);
		btn_retry.setOnClickListener(this);
		btn_nextRetry = (Button) findViewById(R.id.btn_next_retry);
		btn_nextRetry.setOnClickListener(this);
		progress = (ProgressBar) findViewById(R.id.progress);
		tv_downSize = (TextView) findViewById(R.id.tv_down_progress_num);

		isFromFirend = getIntent().getByteExtra(LabelGoWhere, NoFriend);

		updateUI(false);

		beginDownHistory();
	}

	/**
	 * 1: 更新Ui，，，判断是否下载错误
	 * 2: 显示下载进度
	 * @param isErr
	 */
	private void updateUI(boolean isErr) {
		// Error mode shows the retry and skip buttons and the error text, and hides the progress
		// row. Normal mode does the reverse and resets the display to 0%.
		if (isErr) {
			tv_title.setText(R.string.label_down_err);

			btn_retry.setVisibility(View.VISIBLE);
			btn_nextRetry.setVisibility(View.VISIBLE);
			tv_downErr.setVisibility(View.VISIBLE);
			progress.setVisibility(View.INVISIBLE);
			ll_layout.setVisibility(View.INVISIBLE);
		} else {
			tv_title.setText(R.string.label_down_history);

			btn_retry.setVisibility(View.INVISIBLE);
			btn_nextRetry.setVisibility(View.INVISIBLE);
			tv_downErr.setVisibility(View.INVISIBLE);
			ll_layout.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);

			tv_downSize.setText("0%");
			progress.setProgress(0);
		}
	}
	
	private void updateProgress(int progress) {
		// Values over 100 are clamped to 100; lower values are shown as given.
		if (progress > 100) {
			progress = 100;
		}
		tv_downSize.setText(String.valueOf(progress)+"%");
		this.progress.setProgress(progress);
	}

	/**
	 * 开始从网络下载历史数据，，，里面会通过该该页面Ui中的
	 * handler来进行回调通知，，，
	 * 1:回调，，，msg.what = 0  ,,更新进度，包括0%，和100%
	 * 2:回调，，，msg.what = 1  ,,失败等输出
	 */
	private void beginDownHistory() {
		HistoryDataServer dataServer = new HistoryDataServer();
		dataServer.downHistoryWithThread(progressHandler);
		// Alongside the history download, remarks for the current member are fetched through
		// RemarkUtil. Only the history download reports to progressHandler.
		RemarkUtil util = new RemarkUtil();
		util.down(SleepApplication.getScreenManager().getCurrentUserMemberID());
	}

	/**
	 * 下载历史数据后，这handle接受返回数据，，msg.what = 0下载进度，
	 * msg.what =1，获取历史数据出错，，设置Ui
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			LogCustom.i(TAG, "------handleMessage-----msg: " + msg);

			switch (msg.what) {
			case 0:
				// Example: arg1 3 of arg2 40 gives 300/40 = 7%. 1 of 40 gives 2, which is raised
				// to the 5% floor. An arg2 of 0 counts as complete at 100%.
				int present = 100;
				if (msg.arg2 != 0) {
					present = (msg.arg1 * 100) / msg.arg2;
					if (present < 5) {
						present = 5;
					}
				}
				updateProgress(present);
				// Either equal counts or 100% triggers completion, so one download can report it
				// more than once.
				if (msg.arg1 == msg.arg2 || present == 100) {
					// 下载成功，，自动返回
					downOver();
				}
				break;
			case 1:

				updateUI(true);
				break;
			default:
				break;
			}

		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_retry:
			// The handler only processes messages after this click returns, so the reset to 0%
			// always comes before any new progress.
			beginDownHistory();
			updateUI(false);
			break;
		case R.id.btn_next_retry:
			// Skipping from isFriendDay just closes this screen without opening the day report;
			// every other origin goes through downOver.
			if (isFromFirend == isFriendDay) {
				finish();
			} else {
				downOver();
			}
			break;
		}
	}

	private void downOver() {
		// The download reports completion more than once (progress at 100 %, then 0 of 0): only
		// the first moves on.
		if (isFinishing()) {
			return;
		}
		// isFriend has no case, so that origin only finishes. isFriendDay opens
		// AloneReportActivity with FriendReport set to 17 and passes on the AloneReportDayTime
		// extra (0 if absent).
		switch (isFromFirend) {
		case NoFriend:
			Intent in = new Intent(this, MainActivity.class);
			startActivity(in);
			break;
		case isFriendDay:
			Intent isFriendDay = new Intent(this,AloneReportActivity.class);
			isFriendDay.putExtra("FriendReport", (byte) 17);
			isFriendDay.putExtra(
					"AloneReportDayTime",
					getIntent().getIntExtra(
							"AloneReportDayTime", 0));
			startActivity(isFriendDay);
			break;
		}
		finish();
	}
}
