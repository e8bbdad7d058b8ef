/*
 * Shows a family member's report entry page, with day, week and month entries that each carry a
 * "new" badge, plus a link to details about that person. initUI finds the member in GlobalInfo by
 * the "userId" extra and makes them the screen manager's current member. It then shows a loading
 * dialog while HistoryDataServer counts pending history on a worker thread, reporting through the
 * handler as message 1. A positive count opens DownHistoryActivity, whose return refreshes the
 * badges through message 0; otherwise the badges are computed at once. exit restores the signed-in
 * user as current member and reopens MainActivity.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.dao.ReportNewUtils;
import com.drarono.eonreston.server.HistoryDataServer;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.view.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 家人报告
 * 
 */
public class FriendReportActivity extends BaseActivity {
	private ImageView ivPhoto;
	private View vDayReport;
	private View dayReportIcon;
	private View vWeekReport;
	private View weekReportIcon;
	private View vMonthReport;
	private View monthReportIcon;
	private TextView tvAbout;
	private int userId;
	/**
	 * Request code for DownHistoryActivity; onActivityResult uses it to recompute the badges after
	 * the download screen closes.
	 */
	public final static int REQUSTCODE_DOWNHISTORY = 201;
	private LoadingDialog loadingDialog;
	private HistoryDataServer historyDataService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.activity_friendreport);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivPhoto = (ImageView) findViewById(R.id.iv_photo);
		vDayReport = findViewById(R.id.day_report);
		dayReportIcon = findViewById(R.id.iv_day_new);
		vWeekReport = findViewById(R.id.week_report);
		weekReportIcon = findViewById(R.id.iv_week_new);
		vMonthReport = findViewById(R.id.month_report);
		monthReportIcon = findViewById(R.id.iv_month_new);
		tvAbout = (TextView) findViewById(R.id.tv_about);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		vDayReport.setOnClickListener(this);
		vWeekReport.setOnClickListener(this);
		vMonthReport.setOnClickListener(this);
		tvAbout.setOnClickListener(this);
	}

	@Override
	protected void initUI() {

		// Defaults to 0 when the extra is missing; getFriend's result is used without a null
		// check, so the caller must pass a known friend's id.
		userId = getIntent().getIntExtra("userId", 0);

		UserInfo user = GlobalInfo.getFriend(userId);// 所点击的用户

		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(user.getDisplayName());

		if (!TextUtils.isEmpty(user.picUrl)) {
			ImageLoader.getInstance().displayImage(user.picUrl, ivPhoto, SleepApplication.getScreenManager().getImageOption());
		}

		String abount = getString(R.string.abount_friend, user.getDisplayName());
		tvAbout.setText(abount);

		// The friend becomes the current member before history is counted and before any report
		// screen is opened; exit switches back to the signed-in user.
		SleepApplication.getScreenManager().setCurrentUserMemberID(user.userId);

		// 加载进度
		loadingDialog = new LoadingDialog(mContext);
		loadingDialog.setMessage(R.string.waiting);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();

		historyDataService = new HistoryDataServer();
		// The count comes back to the handler as a message with what 1 and the count in arg1.
		historyDataService.getHistroySizeByThread(handler, 1);
	}

	/**
	 * Built during construction on the main thread, so handleMessage runs on the UI thread and may
	 * touch views and the dialog.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				judgeNewIcon();
				break;
			case 1:// 获取下载的数据条数
				loadingDialog.dismiss();
				int historypageSize = msg.arg1;

				// For example, a count of 3 opens the download screen and recomputes the badges
				// only after it returns; a count of 0 recomputes them now.
				if (historypageSize > 0) {
					Intent in = new Intent(FriendReportActivity.this, DownHistoryActivity.class);
					in.putExtra(DownHistoryActivity.LabelGoWhere, (byte) 1);
					startActivity4Result(in, REQUSTCODE_DOWNHISTORY);
				} else {
					judgeNewIcon();
				}
			}
		}

	};

	/**
	 * 判断日周月是否有未读的数据
	 */
	private void judgeNewIcon() {
		// Each badge is shown only when ReportNewUtils reports unread data for this userId in that
		// period, and is hidden otherwise.
		ReportNewUtils newUtils = new ReportNewUtils(mContext);
		boolean weekReportNew = newUtils.judgeWeekNew(userId);
		boolean monthReportNew = newUtils.judgeMonthNew(userId);

		if (newUtils.judgeDayNew(userId)) {
			dayReportIcon.setVisibility(View.VISIBLE);
		} else
			dayReportIcon.setVisibility(View.GONE);

		// 本周未读，有新的周数据。
		if (weekReportNew) {
			weekReportIcon.setVisibility(View.VISIBLE);
		} else
			weekReportIcon.setVisibility(View.GONE);

		// 有新的月数据
		if (monthReportNew) {
			monthReportIcon.setVisibility(View.VISIBLE);
		} else
			monthReportIcon.setVisibility(View.GONE);

	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {

			exit();
		} else if (v == vDayReport) {
			Intent intent = new Intent(FriendReportActivity.this, MainActivity.class);
			// The byte 1, 2 or 3 in "FriendReport" selects the day, week or month report in
			// MainActivity. The tapped badge is hidden at once, and the next judgeNewIcon call
			// recomputes it.
			intent.putExtra("FriendReport", (byte) 1);
			startActivity(intent);
			dayReportIcon.setVisibility(View.GONE);

		} else if (v == vWeekReport) {
			Intent intent = new Intent(FriendReportActivity.this, MainActivity.class);
			intent.putExtra("FriendReport", (byte) 2);
			startActivity(intent);
			weekReportIcon.setVisibility(View.GONE);

		} else if (v == vMonthReport) {
			Intent intent = new Intent(FriendReportActivity.this, MainActivity.class);
			intent.putExtra("FriendReport", (byte) 3);
			startActivity(intent);

			monthReportIcon.setVisibility(View.GONE);

		} else if (v == tvAbout) {
			Intent in = new Intent(mContext, AboutFriendActivity.class);
			// All incoming extras are passed on, so AboutFriendActivity receives the same userId.
			in.putExtras(getIntent().getExtras());
			// The literal 0 equals REQCODE_ABOUT, which routes the result to the first branch of
			// onActivityResult.
			startActivity4Result(in, 0);
		}
	}

	private static final int REQCODE_ABOUT = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result 1001 only marks this screen's result OK; 1002 also closes it; any other result is
		// ignored.
		if (requestCode == REQCODE_ABOUT) {
			switch (resultCode) {
			case 1001:// 从AboutFriendActivity返回
				setResult(RESULT_OK);
				break;
			case 1002:
				setResult(RESULT_OK);
				exit();
				break;
			default:
				break;
			}
		} else if (requestCode == REQUSTCODE_DOWNHISTORY) {
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void exit() {
		// Switches the current member back to the signed-in user before MainActivity opens.
		SleepApplication.getScreenManager().setCurrentUserMemberID(GlobalInfo.userInfo.userId);// 返回自己主界面。

		startActivity(new Intent(this, MainActivity.class));
		super.exit();
	}

}
