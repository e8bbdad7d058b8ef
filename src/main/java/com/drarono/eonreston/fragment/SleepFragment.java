/*
 * Runs the sleep-monitoring screen. It shows a start-sleep page with animated buttons and room
 * readings, switches to a sleeping page with live heart, breath and environment values, and on
 * get-up downloads the stored history so a report can be built. Device callbacks, broadcasts and
 * clicks all post messages to sleepHandler, which makes the view changes in one place. The
 * DeviceServer taken from SleepApplication decides which Sleep_Top variant is built and which
 * checks run before start and get-up. Start results travel through executeSuccess and
 * executeResultStr into the button animation listeners, which pick the page once the last button
 * has collapsed.
 */
package com.drarono.eonreston.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.BaseClock;
import com.drarono.eonreston.bean.RealTimeBean;
import com.drarono.eonreston.bluetooth.DataPacket;
import com.drarono.eonreston.config.SleepConfig;
import com.drarono.eonreston.dao.SleepDataRemarkDao;
import com.drarono.eonreston.dao.SleepHelperPerference;
import com.drarono.eonreston.fragment.sleep.SleepAnimUtill;
import com.drarono.eonreston.fragment.sleep.Sleep_Top;
import com.drarono.eonreston.fragment.sleep.Sleep_Top_Nox;
import com.drarono.eonreston.fragment.sleep.Sleep_Top_OnlyNox;
import com.drarono.eonreston.fragment.sleep.Sleep_Top_Phone;
import com.drarono.eonreston.fragment.sleep.Sleep_Top_RestOn;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.AppDeviceServerImpi;
import com.drarono.eonreston.server.impl.LightAndRODeviceServer;
import com.drarono.eonreston.server.impl.OnlyNoxServer;
import com.drarono.eonreston.server.impl.OnlyRODeviceServerImpi;
import com.drarono.eonreston.ui.AddBleDeviceActivity;
import com.drarono.eonreston.ui.AppMonitorGuideActivity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.RawDataActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.SleepTipsHelper;
import com.drarono.eonreston.ui.SmartClockActivity;
import com.drarono.eonreston.ui.UpgradeActivity;
import com.drarono.eonreston.ui.guide.RealtimeGuide;
import com.drarono.eonreston.ui.guide.RestonAutoStartDialog;
import com.drarono.eonreston.ui.help.ConnDialogHelper;
import com.drarono.eonreston.ui.help.CreateLoadView;
import com.drarono.eonreston.ui.help.LoginHelper;
import com.drarono.eonreston.ui.help.RamRecallUtil;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.DialogCreatUtil;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.NetWorkUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.utils.TraceLog;
import com.drarono.eonreston.view.YesNoDialog;

import java.util.Calendar;

public class SleepFragment extends Fragment implements OnClickListener {
	private View ll_temp;
	private View ll_light;
	private View ll_noise;
	private View ll_wet;

	private SleepAnimUtill animUtill;

	private MainActivity mainActivity;
	private TextView tv_unit;
	protected View musicLayout;
	public static int SleepStartTime = 0;

	// 离床状态
	private View LeaveBedView;
	private TextView tvLeave;

	// 开始睡觉图标
	private View startSleepLL1;

	private View sleeping;

	/**
	 * Start-sleep button. Its tag is set to "1" while connState handles state 66 with no
	 * collection running, and cleared on states 65, 67 and 68. A click while the tag is non-null
	 * only shows tip_clickStartSleep.
	 */
	private View canClickStartSleep;

	private View ll_data;

	// 实时数据
	private TextView labelHeart;
	private TextView valueHeart;
	private ImageView iconHeart;
	private TextView labelBreath;
	private TextView valueBreath;
	private ImageView iconBreath;

	// 环境信息
	private TextView value_eTemp; // 温度的值
	private TextView unit_eTemp; // 温度的单位
	private TextView value_eWet; // 湿度
	private TextView value_eNoise; // 噪音
	private TextView value_eLight; // 光照
	private ImageView high_eTemp; // 温度
	private ImageView high_eWet; // 湿度
	private ImageView high_eNoise; // 噪音
	private ImageView high_eLight; // 光照

	private TextView tv_Evrion; // 睡眠环境

	TextView tv_sleepTip;
	// 开始睡觉
	private View iv_start1, iv_start3, iv_start4, iv_start5;
	private View iv_start2;

	// 实时数据
	private View layout_realtime_bg; // 睡眠界面背景
	private View layout_realtime_data;
	private ImageView iv_realtime2;

	// 新实时数据加载动画
	private ImageView load_heart;
	private ImageView load_breath;
	private LinearLayout ll_loading;
	private ImageView img_loading;
	private AnimationDrawable anim_load_heart;
	private AnimationDrawable anim_load_breath;
	private AnimationDrawable anim_createReport;

	private Button getUp;
	// startSleep时候图标的变化
	private ImageView ivSleepLabel;
	private TextView showMsgStart;

	private YesNoDialog bindDeviceDialog;

	private static final byte SET_APP_FOREGROUND = 21;
	// 创建报告loading
	private CreateLoadView createLoad;
	private View goRawData;

	/**
	 * Extra key and value for the sync broadcast. An Action_SleepFragmentReceiver intent carrying
	 * Actin_AynData under this key makes the receiver post ServerGetData with no tag, which the
	 * handler reads as tag 0.
	 */
	public static final String AcitonIndex = "ActionIndex";
	public static final byte Actin_AynData = 1;

	public static final String Action_PhoneLocationFragment = "Action_PhoneLocationFragment";
	public static final String Action_SleepFragmentReceiver = "Action_SleepFragmentReceiver";
	/**
	 * Static, so it is shared by every instance. It is set true when the start page shows, when
	 * start is clicked, or when an OnlyRODeviceServerImpi view is created. The first realtime
	 * reading whose device state is not 2 then calls sleep_top.beginGetRealData(true) and clears
	 * it.
	 */
	public static boolean showCanExit = false;

	/**
	 * Manual reconnect counter that connState reads on state 67: at 1 it offers a retry dialog, at
	 * 2 it shows the full failure dialog. Start clicks in state 67 or 68 and the retry button
	 * raise it. It returns to 0 on state 65, in showFullDialog, on the retry dialog's cancel and
	 * before UpgradeActivity opens.
	 */
	public static byte TryTimes = 0;

	/**
	 * Message codes for sleepHandler. All of them share one switch, so a new code must not reuse
	 * any value here or ConnStateWork, which is declared further down. The public codes can also
	 * be referenced from other classes.
	 */
	public static final byte ServerGetData = 10;

	public static final byte UpDateRealTime = 3;
	public static final byte ShowCanExitAppOver = 13;

	public static final byte QUERY_HISTORY_DATA_RANGE = 12;
	public static final byte ClearLoadAnim = 14;
	private static final byte SET_MUSIC_STATUS = 20;

	private final byte GetSleepStateSuccess = 2;
	private final byte connAndLoginErr = 1;
	private static final int WhatViewEnable = 18;

	/**
	 * Lifecycle stage: 1 after onCreateView, 2 in onResume, 3 in onPause, 4 in onStop and 5 in
	 * onDestroyView. setRealtimeValue ignores readings from 3 upward, and an auto stop only fires
	 * at 2.
	 */
	private byte FragState = 0;
	/**
	 * Result of the last start request: -2 means none pending, 0 means success, and any other
	 * value is a failure whose text sits in executeResultStr. SleepAnimLis consumes it and sets it
	 * back to -2, so one result drives one page switch or one toast.
	 */
	private short executeSuccess = -2;
	private String executeResultStr = "";

	public static final byte MONITOR_TIME_TOO_SHOR = 11;
	private static final byte ShowToast = 4;
	private static final byte AnimWhat = 1;
	private static final byte GETUPFAIL = 6;
	private static final byte GETUPBED = 5;
	private static final byte StartSleepErr = 15;
	private static final byte STARTSLEEPANIM = 7;
	private static final byte DataComeing = 2;
	private static final byte PRO_RESTON_NOT_CONNECT = 17;

	/**
	 * Callback handed to the Sleep_Top part. Result 1 carries a Boolean for initStart. R.id.getup
	 * ends the session: when obj reads "OnlyNoxServer" it runs the full get-up click with its
	 * network checks, and otherwise it calls getUp() directly.
	 */
	private SleepCallBack top_fragment_cb = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object obj) {
			switch (result) {
			case 1:
				boolean b = (Boolean) obj;
				initStart(b);
				break;
			case R.id.getup:
				if (obj != null && obj.toString().equals("OnlyNoxServer")) {
					onClick(getUp);
					break;
				}
				getUp();
				break;
			}
		}
	};

	/**
	 * When set, the next realtime reading handled while FragState is 2 clears it and clicks
	 * get-up. A start click clears it, so a request left over from before cannot end the new
	 * session.
	 */
	private static boolean autoStopSleep = false;

	public static void setAutoStopSleep(boolean autoStopSleep) {
		SleepFragment.autoStopSleep = autoStopSleep;
	}

	private final String TAG = getClass().getSimpleName();

	/**
	 * Scales one start button (index 2 to 5) out when isGo is true and in when it is false, over
	 * 500 ms. The listener receives !isGo as its visibility flag, so collapsing buttons end GONE
	 * and growing ones end VISIBLE. Any other index does nothing.
	 */
	public void startSleepAnim(byte index,boolean isGo ) {
			LogCustom.e(TAG, "---startSleepAnim---index: "+index+"   isGo: "+isGo);
			ScaleAnimation scaleAnim;
			if (isGo) {
				scaleAnim =createScaleAnimation( 1,0);
			} else {
				scaleAnim =createScaleAnimation(0,1);
			}
			
			switch (index) {
			case 2:
				iv_start2.startAnimation(scaleAnim);
				scaleAnim.setAnimationListener(new SleepAnimLis(iv_start2,!isGo?true:false));
				break;
			case 3:
				iv_start3.startAnimation(scaleAnim);
				scaleAnim.setAnimationListener(new SleepAnimLis(iv_start3,!isGo?true:false));
				break;
			case 4:
				iv_start4.startAnimation(scaleAnim);
				scaleAnim.setAnimationListener(new SleepAnimLis(iv_start4,!isGo?true:false));
				break;
			case 5:
				iv_start5.startAnimation(scaleAnim);
				scaleAnim.setAnimationListener(new SleepAnimLis(iv_start5,!isGo?true:false));
				break;

			default:
				break;
			}
	}

	/**
	 * Set through setCreateNewReportCB. After a download that returns data, downDataResult calls
	 * nitifyAdapter on it and clears the report loading view 2 s later.
	 */
	private RealSleepAndDayReportFragment.CreateNewReportCB createNewReportCb;

	private Sleep_Top sleep_top;

	/** 连接成功后是否自动开始睡眠 */
	private boolean isAutoBegin;

	/**
	 * 设备是否已自动开始
	 */
	private boolean isDeviceAutoStart = false;

	/**
	 * The short-monitoring dialog is kept in a field so that MONITOR_TIME_TOO_SHOR does not open a
	 * second one while it is still showing.
	 */
	private YesNoDialog dialog;


	/**
	 * Central dispatcher. Device servers receive it through setRealTimesHandler and every callback
	 * in this class posts to it, so view work runs on the handler's thread. Each message is
	 * processed only when ActivityUtil.changeActivityIsAlive(mainActivity) returns true.
	 */
	private Handler sleepHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (ActivityUtil.changeActivityIsAlive(mainActivity)) {
				super.handleMessage(msg);
				switch (msg.what) {
				case AnimWhat:
					startSleepAnim((byte) msg.arg1,(Boolean) msg.obj);
					break;
					
				// arg1 0 starts the button collapse, which ends on the sleeping page when
				// executeSuccess is 0. Any other arg1, sent by getCollectState when the device is
				// not collecting, goes straight to the start page. In both cases sleep_top is then
				// told the start succeeded.
				case STARTSLEEPANIM:
					LogCustom
							.e(TAG,
									"----sleepHandler-----msg.arg1: "
											+ msg.arg1);
					if (msg.arg1 == 0) {
						StartAnim(true);
					} else {
						initStart(true);
					}

					if (sleep_top != null) {
						sleep_top.onClickSleepSuccess();
					}
					break;
				case UpDateRealTime:
					RealTimeBean realtime = (RealTimeBean) msg.obj;

					setRealtimeValue(realtime,
							SleepApplication.getScreenManager()
									.getCurrentUserSex());

					break;
				// Posted 2 s after the sleeping background has finished scaling in; it starts the
				// breathing pulse on the background image.
				case DataComeing:
					startBreathAnim();

					break;
				case ShowToast:
					DialogUtil.showTips(mainActivity, msg.obj.toString());
					break;
				// arg1 1 comes from a failed socket login and shows the not-connected text with
				// music hidden. arg1 2 follows an auto-begin that left the collection state at 0
				// and only hides the text. Any other value shows obj as a tip.
				case StartSleepErr:
					if (msg.arg1 == 1) {
						animUtill.stopAnim_conning(ivSleepLabel);
						showMsgStart.setVisibility(View.VISIBLE);
						showMsgStart.setText(R.string.deviceNoConn);
						musicLayout.setVisibility(View.INVISIBLE);
					} else if (msg.arg1 == 2) {
						showMsgStart.setVisibility(View.INVISIBLE);
						showMsgStart.setText(R.string.deviceNoConn);
					} else {
						animUtill.stopAnim_conning(ivSleepLabel);
						DialogUtil.showTips(mainActivity, msg.obj.toString());
						showMsgStart.setVisibility(View.INVISIBLE);
					}
					break;
				// A download has finished. Any pending GETUPFAIL is removed first, so a late
				// failure tip cannot follow the result.
				case GETUPBED:
					removeMessages(GETUPFAIL);
					downDataResult(msg);
					break;

				case GETUPFAIL:
					getUp.setEnabled(true);
					DialogUtil.showTips(mainActivity, msg.obj.toString());
					break;

				// 起床后下载历史数据
				case ServerGetData: {
					getUp.setEnabled(true);
					SleepLog.e(getClass(), "ServerGetData 001" + deviceServer);
					removeMessages(GETUPFAIL);
					String log = TAG + " handler ServerGetData server:"
							+ deviceServer;
					LogUtil.showMsg(log);
					LogUtil.logGetup(log);
					if (deviceServer == null) {
						DialogUtil.showTips(mainActivity, R.string.NoBind_tip);
						break;
					}
					// Apart from a missing server, any connection state other than 65 stops the
					// download here. OnlyNoxServer is the exception and downloads without that
					// state.
					if (deviceServer.getConnState() != 65
							&& !(deviceServer instanceof OnlyNoxServer)) {
						DialogUtil.showTips(mainActivity, R.string.deviceNoConn);
						break;
					}
					Object tagObj = msg.obj;
					final int getupTag;
					if (tagObj == null) {
						getupTag = 0;
					} else {
						getupTag = Integer.valueOf(tagObj.toString());
					}

					// The window runs from one second after the time stored in SleepDataRemarkDao
					// for the current member up to now, in epoch seconds. For example, a stored
					// 1000 and a clock reading of 5000 request 1001 to 5000.
					SleepDataRemarkDao remark = new SleepDataRemarkDao();
					final int startTime = remark
							.getSleepData(SleepApplication
									.getScreenManager()
									.getCurrentUserMemberID());
					final int endTime = (int) (System.currentTimeMillis() / 1000);

					createLoad.anim_creatLoad(true, SleepFragment.this);
					TraceLog.ThreadRemarkAction((short) 2008, startTime + 1);
					deviceServer.downHistory(startTime + 1, endTime,
							new SleepCallBack() {

								@Override
								public void sleepCallBack(int result, Object obj) {
									String downLog = TAG
											+ " handler downHistory getupTag:"
											+ getupTag + ",stime:" + startTime
											+ ",etime:" + endTime + ",res:"
											+ result + ",obj:" + obj;
									LogUtil.showMsg(downLog);
									LogUtil.logGetup(downLog);
									// obj must be an Integer count. downDataResult treats 0 as no
									// data, a value above 0 as success and a value below 0 as
									// failure.
									int dataSize = (Integer) obj;
									sleepHandler.obtainMessage(GETUPBED, 0,
											getupTag, dataSize).sendToTarget();
									TraceLog.ThreadRemarkAction((short) 2009,
											dataSize);
								}
							});
					// The start page comes back at once while the download continues behind the
					// report loading view.
					showMsgStart.setVisibility(View.INVISIBLE);
					initStart(true);
					if (sleep_top != null) {
						sleep_top.beginSleep(false);
					}
					break;
				}

				case MONITOR_TIME_TOO_SHOR:
					anim_creatLoad(false);
					// The dialog opens only when none is showing and "remind_monitor_time_short"
					// is still true. Its yes-listener stores false, so later short sessions skip
					// the dialog.
					if ((dialog == null || !dialog.isShowing())
							&& loginPref.getBoolean("remind_monitor_time_short",
									true)) {
						dialog = new YesNoDialog(mainActivity);
						dialog.setInfo(R.string.monitor_less_time,
								R.string.monitor_less_time_tips);
						dialog.setBtnLabel(R.string.not_remind, R.string.ok);
						dialog.setOnYesBtnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								loginPref
										.edit()
										.putBoolean(
												"remind_monitor_time_short",
												false).commit();
							}
						});
						dialog.show();
					}
					break;

				// 睡眠时间段信息回来
				// 处理数据
				case QUERY_HISTORY_DATA_RANGE:
					// Reply to a history range query. arg1 0 means msg.obj is a
					// DataPacket.HistoryRange, and arg2 carries the get-up tag. A count above 0
					// downloads the same window as ServerGetData. A count of 0 reports a short
					// session for tag -100 and no data otherwise.
					int res = msg.arg1;
					int getupTag = msg.arg2;
					int rangeCount = -1;
					if (res == 0) {
						DataPacket.HistoryRange historyRangeResult = (DataPacket.HistoryRange) msg.obj;
						rangeCount = historyRangeResult.count;
					}
					LogUtil.showMsg(TAG + " range res:" + res + ",getuptag:"
							+ getupTag + ",rangeCount:" + rangeCount);
					if (res == 0) {// 查询数据段成功
						if (((DataPacket.HistoryRange) msg.obj).count > 0) {
							anim_creatLoad(true);

							int startTime; // 保存上次下载成功的时间
							SleepDataRemarkDao sd = new SleepDataRemarkDao();
							startTime = sd
									.getSleepData(SleepApplication
											.getScreenManager()
											.getCurrentUserMemberID());

							int endTime = (int) (System.currentTimeMillis() / 1000);

							// The download result is forwarded only while the collection state is
							// not 1, so a download that finishes during a new session leaves the
							// page alone. The tag it forwards is always 0.
							SleepCallBack packet_cb = new SleepCallBack() {

								@Override
								public void sleepCallBack(int result, Object obj) {
									LogUtil.showMsg(TAG
											+ " sleepCallBack down res:"
											+ result + ",obj:" + obj);
									if (deviceServer.getCollectState() != 1) {

										sleepHandler.obtainMessage(GETUPBED, 0,
												0, (int) (Integer) obj).sendToTarget();

									}
								}
							};

							deviceServer.downHistory(startTime + 1, endTime,
									packet_cb);

						} else {

							if (getupTag == -100) {
								sleepHandler.sendEmptyMessage(MONITOR_TIME_TOO_SHOR);

							} else {

								DialogUtil.showTips(mainActivity,
										R.string.sorry_noDate);
							}

						}

					} else {

						DialogUtil.showTips(mainActivity,
								R.string.DownLoadDataErr);
					}
					break;

				case ClearLoadAnim:
					anim_creatLoad(false);
					break;

				case SET_APP_FOREGROUND:
					// Posted after each successful realtime subscription. The
					// "appMonitorForeground" preference decides whether the window may appear over
					// the lock screen and turn the screen on, and the flag is added or cleared to
					// match.
					boolean appMonitorForeground = loginPref.getBoolean(
							"appMonitorForeground", false);
					// 锁屏时显示并点亮屏幕
					int flag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
					if (appMonitorForeground) {
						mainActivity.getWindow()
								.addFlags(flag);
					} else {
						mainActivity.getWindow().clearFlags(flag);
					}
					break;
				case SET_MUSIC_STATUS :
					// arg1 0 tells sleep_top that music started. musicCB passes the device result
					// here, and the auto-start path passes -1, so every value other than 0 gives
					// false.
					if( sleep_top !=null){
						sleep_top.setMusicStatus(msg.arg1==0, false);
					}
					break ;
				case PRO_RESTON_NOT_CONNECT :
					// Posted when the collection-state query returns 13. It shows the BLE
					// exception, resets to the start page and subscribes to realtime data with
					// device state 2.
					mainActivity.addBleConnectException();
					initStart(true); 
					deviceServer.lookRealData(true, (short)2, null);
					break ;
				// Re-enables the view held in msg.obj. Start clicks post this 1 s later because
				// onClick disables the clicked view on entry.
				case WhatViewEnable:
					((View)msg.obj).setEnabled(true);
					break; 
				// Connection-state changes arrive here from deviceConnCB, so connState runs on the
				// handler's thread.
				case ConnStateWork:
					connState(msg.arg1, msg.obj);
					break; 
				}

			}
		}
	};

	/**
	 * Turns a download result into UI. arg2 is the get-up tag and obj is the record count. With 0
	 * records the start page returns, followed by a short-session dialog for tag -100 or a no-data
	 * tip otherwise. With a positive count the report is refreshed. With a negative count the
	 * start page returns for tag -100, and other tags get an error tip.
	 */
	private void downDataResult(Message msg) {
		int getupTag = msg.arg2;
		int dataSize = (Integer) msg.obj;
		if (dataSize == 0) {
			createLoad.anim_creatLoad(false, this);
			{
				initStart(true);
			}

			if (getupTag == -100) {
				boolean remind = loginPref.getBoolean(
						"remind_monitor_time_short", true);
				if (remind) {
					final YesNoDialog dialog = new YesNoDialog(mainActivity);
					dialog.setInfo(R.string.monitor_less_time,
							R.string.monitor_less_time_tips);
					dialog.setBtnLabel(R.string.not_remind, R.string.ok);
					dialog.setOnYesBtnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							loginPref
									.edit()
									.putBoolean(
											"remind_monitor_time_short",
											false).commit();
						}
					});
					dialog.show();
				}
			} else {
				DialogUtil.showTips(mainActivity,
						R.string.sorry_noDate);
			}

		} else if (dataSize > 0) {

			String log = TAG
					+ " downDataResult dataSize:"
					+ dataSize
					+ ",createNewReportCb:"
					+ (createNewReportCb == null);
			LogUtil.logGetup(log);

			// After a successful download, the report list is told to refresh and the loading view
			// is cleared 2 s later, so it stays visible while the list reloads.
			if (createNewReportCb != null) {
				createNewReportCb.nitifyAdapter();

				sleepHandler.sendEmptyMessageDelayed(ClearLoadAnim, 2000);
			}

		} else {
			// A failed download after get-up (tag -100) only restores the start page and hides the
			// loading view. Any other failure also shows DownLoadDataErr.
			if (getupTag == -100) {
				initStart(true);
				createLoad.view_creatLoad(false);
			} else {
				createLoad.anim_creatLoad(false,SleepFragment.this);
				DialogUtil.showTips(mainActivity, R.string.DownLoadDataErr);
			}
		}
	}

	/**
	 * Scales both axes from from to to around the view's centre: pivot type 1 is
	 * Animation.RELATIVE_TO_SELF and 0.5f is the middle. The two-argument form uses 500 ms.
	 */
	private ScaleAnimation createScaleAnimation(float from,float to,int time) {
		ScaleAnimation   scale = new ScaleAnimation(from, to,from , to,1,0.5f,1,0.5f);
		scale.setDuration(time);
		return scale;
	}
	private ScaleAnimation createScaleAnimation(float from,float to) {
		return createScaleAnimation( from, to,500);
	}
	/**
	 * Returns a 1000 ms fade from opaque to transparent.
	 */
	private AlphaAnimation createAlphaAnimation(float from,float to) {
		AlphaAnimation   scale = new AlphaAnimation(1, 0);
		scale.setDuration(1000);
		return scale;
	}
	
	/**
	 * Builds the page, registers the broadcast receiver, takes the DeviceServer, and builds the
	 * Sleep_Top part that matches it. The receiver registered here is unregistered in
	 * onDestroyView, so the two calls must stay paired.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogCustom.e(TAG, "+++--onCreateView--");

		FragState = 1;
		mainActivity = (MainActivity) getActivity();
		loginPref = mainActivity
				.getSharedPreferences("login", Context.MODE_PRIVATE);

		View v = inflater.inflate(R.layout.fragment_sleep, null);

		initViews(v);

		// Listens for the sync request, the phone-location flag, the end of the sleep helper and
		// the once-a-minute time tick that drives auto start. The receiver is unregistered in
		// onDestroyView.
		IntentFilter intent = new IntentFilter(Action_SleepFragmentReceiver);
		intent.addAction(Action_PhoneLocationFragment);
		intent.addAction("com.medicatech.pelrerex.SLEEPHELPER_OVER");
		intent.addAction(Intent.ACTION_TIME_TICK);
		mainActivity.registerReceiver(sleepFragReceiver, intent);

		 // SleepAnimUtill needs showMsgStart, and CreateLoadView needs the inflated page, so both
		 // are created after initViews.
		 animUtill = new SleepAnimUtill( showMsgStart);
		createLoad = new CreateLoadView(v, this);

		deviceServer = SleepApplication.getScreenManager().getDeviceServer();
		LogUtil.showMsg(TAG + " onCreate server:" + deviceServer);

		// Without a server, the user is sent to the splash screen. The view is then returned with
		// no sleep part and no connection callback, and isHasOnCreateView stays false, so
		// onVisible does nothing.
		if (deviceServer == null) {
			mainActivity.start2SplashAcitivty();
		} else {
			if (deviceServer instanceof OnlyRODeviceServerImpi) {
				showCanExit = true;
			}
			if (deviceServer != null) {
				// deviceConnCB forwards each connection change to sleepHandler as ConnStateWork.
				deviceServer.setConnStateCB(deviceConnCB);
			}
			initSleepParts(v);
			// Restores whether the current session was begun by the device's auto-start time. When
			// it is true, a start click skips the device command, and the realtime callback skips
			// the sleep helper.
			isDeviceAutoStart = loginPref.getBoolean(
					"isDeviceAutoStart", false);
			fromClick = false;
			isHasOnCreateView = true;
		}
		return v;
	}

	/**
	 * Picks the top section from the server class, checking OnlyNoxServer, LightAndRODeviceServer,
	 * OnlyRODeviceServerImpi and AppDeviceServerImpi in that order; the first match wins. If none
	 * matches, sleep_top stays null, and most uses below test for that.
	 */
	private void initSleepParts(View v) {

		if (deviceServer instanceof OnlyNoxServer) {
			sleep_top = new Sleep_Top_OnlyNox(v, mainActivity,
					deviceServer.getDeviceState(), animUtill, top_fragment_cb);
		} else if (deviceServer instanceof LightAndRODeviceServer) {
			sleep_top = new Sleep_Top_Nox(v, deviceServer.getDeviceState(),
					mainActivity, animUtill, top_fragment_cb);
		} else if (deviceServer instanceof OnlyRODeviceServerImpi) {
			sleep_top = new Sleep_Top_RestOn(v, mainActivity,
					deviceServer.getDeviceState(), animUtill, top_fragment_cb);
		} else if (deviceServer instanceof AppDeviceServerImpi) {
			sleep_top = new Sleep_Top_Phone(v, mainActivity,
					deviceServer.getDeviceState(), animUtill, top_fragment_cb);
		}
		if (sleep_top != null) {
			sleep_top.setSleepFragment(this);
		}
		LogCustom.e(TAG, "--initSleepParts---sleep_top: "+sleep_top);
	}

	/**
	 * Syncs the page with the cached collection state. State 1 subscribes to realtime data and
	 * shows the sleeping page with loaders. State 0 shows the start page, and
	 * LightAndRODeviceServer still subscribes with device state 2 to get room readings. Any other
	 * state returns false so the caller asks the device.
	 */
	private boolean initCollectState() {

		LogUtil.showMsg(TAG + " initCollectState collS:"
				+ deviceServer.getCollectState() + ",restonOnLine:"
				+ deviceServer.isRestOnLine());
		if (deviceServer.getCollectState() == 1) {
			deviceServer.lookRealData(true, deviceServer.getDeviceState(),
					lookRealDataCB);
			initStart(false);// 开始睡觉页面隐藏 ， 显示睡眠中页面
			if (GlobalInfo.userInfo.bleDevice != null) {
				animLoadBegin(true);
			}
		} else if (deviceServer.getCollectState() == 0) {
			if (deviceServer instanceof LightAndRODeviceServer) {
				deviceServer.lookRealData(true, (short) 2, lookRealDataCB);
			}
			initStart(true);// 显示开始睡觉页面
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Brings the page in line with the server. A phone server or no server shows the not-bound
	 * text on the start page. A connected device (state 65) shows the auto-start tip if today is
	 * active, syncs the collection state, and clears the OnlyRODeviceServerImpi connection
	 * exception. Otherwise it shows the start page with the auto-start tip or the not-connected
	 * text, and hides that text when a nox device is set.
	 */
	private void initDeviceState() {
		if (deviceServer != null) {
			deviceServer.setRealTimesHandler(sleepHandler);

			if (deviceServer instanceof AppDeviceServerImpi) {
				showMsgStart.setText(R.string.not_bind_device);
				showMsgStart.setVisibility(View.VISIBLE);
				initStart(true);

			} else {
				if (deviceServer.getConnState() == 65) {

					if (GlobalInfo.userInfo.bleDevice != null) {
						if (showAutoStartTips(GlobalInfo.userInfo.bleDevice.autoStart)) {
							// 显示自动开始时间
							initAutoStartTips(GlobalInfo.userInfo.bleDevice.autoStart);
						} else {
							showMsgStart.setVisibility(View.INVISIBLE);
						}
					} else {
						showMsgStart.setVisibility(View.INVISIBLE);
					}

					if (sleep_top != null
							&& sleep_top instanceof Sleep_Top_Nox) {
						sleep_top.QuaryDeviceWorkModel(true);
					}

					if (!initCollectState()) {
						getCollectState();
					}
					if (deviceServer instanceof OnlyRODeviceServerImpi) {
						mainActivity.removeBleConnectException();
					}

				} else {
					initStart(true);

					if (GlobalInfo.userInfo.bleDevice != null) {
						if (showAutoStartTips(GlobalInfo.userInfo.bleDevice.autoStart)) {
							// 显示自动开始时间
							initAutoStartTips(GlobalInfo.userInfo.bleDevice.autoStart);
						} else {
							showMsgStart.setText(R.string.deviceNoConn);
						}
					} else {
						showMsgStart.setText(R.string.deviceNoConn);
					}

					if (GlobalInfo.userInfo.nox != null) {
						showMsgStart.setVisibility(View.GONE);
					}

				}

			}
		} else {
			showMsgStart.setText(R.string.not_bind_device);
			showMsgStart.setVisibility(View.VISIBLE);
			initStart(true);

		}
	}

	/**
	 * Asks the device for its collection state. Result 13 posts PRO_RESTON_NOT_CONNECT. A device
	 * that is collecting is subscribed again and marked as a successful start, so the button
	 * collapse leads to the sleeping page. Any other state shows the start page, and
	 * LightAndRODeviceServer still subscribes with device state 2.
	 */
	private void getCollectState() {

		deviceServer.getCollectState(new SleepCallBack() {

			@Override
			public void sleepCallBack(int result, Object obj) {

				LogUtil.showMsg(TAG + " getCollectState res:" + result
						+ ",obj:" + obj);
				if (result == 13) {
					sleepHandler.sendEmptyMessage(PRO_RESTON_NOT_CONNECT);
				} else {
					if (deviceServer.getCollectState() == 1) {
						deviceServer.lookRealData(true,
								deviceServer.getDeviceState(), lookRealDataCB);
						executeSuccess = 0;
						sleepHandler.obtainMessage(STARTSLEEPANIM)
								.sendToTarget();
					} else {
						sleepHandler.obtainMessage(STARTSLEEPANIM, 1, 0)
								.sendToTarget();
						if (deviceServer instanceof LightAndRODeviceServer) {
							deviceServer.lookRealData(true, (short) 2,
									lookRealDataCB);
						}
					}
				}
			}

		});

	}

	/**
	 * The tip is visible only while TimeUtill.isCurrentTimeBefore reports that the auto-start time
	 * is still ahead today. The text is hour and minute in 24-hour form, or the 12-hour hour with
	 * a lower-cased am or pm string, depending on TimeUtill.HourIs24().
	 */
	private void initAutoStartTips(BaseClock autoStart) {
		showMsgStart.setVisibility(View.VISIBLE);
		if (TimeUtill.isCurrentTimeBefore(autoStart.hour, autoStart.minute)) {
			showMsgStart.setVisibility(View.VISIBLE);
		} else {
			showMsgStart.setVisibility(View.INVISIBLE);
		}

		String auto_start_time;
		if (TimeUtill.HourIs24()) {
			auto_start_time = StringUtil.DF_2.format(autoStart.hour) + ":"
					+ StringUtil.DF_2.format(autoStart.minute);
			auto_start_time = getString(R.string.auto_start_time_,
					auto_start_time);

		} else {
			String timeUnit;
			if (TimeUtill.isAM(autoStart.hour, autoStart.minute)) {
				timeUnit = getString(R.string.am);
			} else {
				timeUnit = getString(R.string.pm);
			}
			auto_start_time = TimeUtill.getHour12(autoStart.hour) + ":"
					+ StringUtil.DF_2.format(autoStart.minute) + " "
					+ timeUnit.toLowerCase();
			auto_start_time = getString(R.string.auto_start_time_,
					auto_start_time);

		}
		showMsgStart.setText(auto_start_time);
	}

	/**
	 * True when auto start is enabled and today is set in repeat. repeat is indexed from Monday:
	 * DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so a Tuesday (3) gives index 1, and a Sunday
	 * (1) gives -1, which wraps to 6.
	 */
	private boolean showAutoStartTips(BaseClock autoStart) {

		if (autoStart.enable == 1) {
			Calendar calendar = Calendar.getInstance();
			int curW = calendar.get(Calendar.DAY_OF_WEEK);
			int wIdx = curW - 2;
			if (wIdx < 0) {
				wIdx = 6;
			}

			if (autoStart.repeat[wIdx] == 1) {
				return true;
			}
		}
		return false;
	}

	public void setStartSleepLL(int visible) {

		startSleepLL1.setVisibility(visible);
	}

	// 开始睡觉界面动画
	public void initStart(boolean startState) {
		// true shows the start page with all five buttons and the environment verdict; false shows
		// the sleeping page with loaders and the get-up button. Realtime values appear only if
		// sleep_top asks for them, or always when there is no sleep_top.
		LogCustom.e(TAG, "*****---initStart---:startState: "+startState);

		
		if (ActivityUtil.changeActivityIsAlive(mainActivity)) {
			if (startState) {
				animUtill.stopAnim_conning(ivSleepLabel);
				setStartSleepLL(View.VISIBLE);

				iv_start1.setVisibility(View.VISIBLE);
				iv_start2.setVisibility(View.VISIBLE);
				iv_start3.setVisibility(View.VISIBLE);
				iv_start4.setVisibility(View.VISIBLE);
				iv_start5.setVisibility(View.VISIBLE);

				sleeping.setVisibility(View.GONE);

				tv_Evrion.setVisibility(View.VISIBLE);
				showCanExit = true;
				if (sleep_top != null) {
					sleep_top.setPlayMusicVisiable(false);
				}

			} else {

				getUp.setText(getResources().getString(
						R.string.Label_GetUp));

				setStartSleepLL(View.GONE);

				sleeping.setVisibility(View.VISIBLE);
				layout_realtime_bg.setVisibility(View.VISIBLE);
				getUp.setVisibility(View.VISIBLE);

				layout_realtime_data.setVisibility(View.GONE);
				animLoadBegin(true);
				if (sleep_top != null) {
					sleep_top.beginSleep(true);
					layout_realtime_data
							.setVisibility(sleep_top.getRealDataNeedShow() ? View.VISIBLE
									: View.GONE);
					SleepLog.e(getClass(), "sleep_top.getRealDataNeedShow():"
							+ sleep_top.getRealDataNeedShow());
				} else {
					SleepLog.e(getClass(), "layout_realtime_data显示出来");
					layout_realtime_data.setVisibility(View.VISIBLE);
				}
			}
			// sleep_top mirrors the page only when RealSleepAndDayReportFragment.move2Last is set
			// and the report loading view is not showing.
			if (sleep_top != null) {
				if (RealSleepAndDayReportFragment.move2Last) {
					if (createLoad != null && !createLoad.creatLoadIsShow()) {
						sleep_top.initStart(startState);
					}
				}
			}
		}
	}

	/**
	 * Scales in the sleeping background, then the realtime block 100 ms later, then get-up at 300
	 * ms. The block is left out when sleep_top says realtime data need not show. The background's
	 * listener schedules the breathing pulse and the guide.
	 */
	private void startSleepingAnim() {
		LogCustom.e(TAG, "---startSleepingAnim001---");
		ScaleAnimation a = createScaleAnimation( 0,1);
		a.setAnimationListener(new SleepAnimLis(layout_realtime_bg, true));
		layout_realtime_bg.startAnimation(a);

		if (sleep_top != null && !sleep_top.getRealDataNeedShow()) {
			SleepLog.e(getClass(), "---startSleepingAnim---002--没有开始layout_realtime_data动画");
		} else {
			SleepLog.e(getClass(), "---startSleepingAnim---003---开始layout_realtime_data动画");

			setValueGone();
			ScaleAnimation annim = createScaleAnimation( 0,1);
			annim.setStartOffset(100);
			annim.setAnimationListener(new SleepAnimLis(layout_realtime_data,
					true));
			layout_realtime_data.startAnimation(annim);

			animLoadBegin(true);
		}

		ScaleAnimation a2 = createScaleAnimation( 0,1);
		a2.setStartOffset(300);
		a2.setAnimationListener(new SleepAnimLis(getUp, true));
		getUp.startAnimation(a2);
	}

	/**
	 * Shows the sleeping page with the heart and breath values swapped for loaders.
	 * setRealtimeValue swaps them back once a reading with usable status arrives.
	 */
	private void setValueGone() {
		sleeping.setVisibility(View.VISIBLE);
		setStartSleepLL(View.GONE);
		layout_realtime_data.setVisibility(View.VISIBLE);

		ll_data.setVisibility(View.VISIBLE);
		valueHeart.setVisibility(View.GONE);
		valueBreath.setVisibility(View.GONE);

		load_heart.setVisibility(View.VISIBLE);
		load_breath.setVisibility(View.VISIBLE);
	}

	private void startBreathAnim() {
		Animation anim =AnimationUtils.loadAnimation(mainActivity,
							R.anim.anim_breaht_state);
		iv_realtime2.startAnimation(anim );
	}

	/**
	 * Binds the views and registers this fragment as the click listener for the ones onClick
	 * handles. It must run before anything else reads these fields.
	 */
	private void initViews(View v) {
		ll_temp = v.findViewById(R.id.ll_real_temp);
		ll_temp.setOnClickListener(this);
		ll_light = v.findViewById(R.id.ll_real_light);
		ll_light.setOnClickListener(this);
		ll_noise = v.findViewById(R.id.ll_real_noise);
		ll_noise.setOnClickListener(this);
		ll_wet = v.findViewById(R.id.ll_real_wet);
		ll_wet.setOnClickListener(this);

		tv_unit = (TextView) v.findViewById(R.id.tv_unit);

		musicLayout = v.findViewById(R.id.layout_music);

		LeaveBedView = v.findViewById(R.id.ll_leavebed);
		tvLeave = (TextView) v.findViewById(R.id.tv_leave);
		tvLeave.setText(SleepUtil.getLeaveDeviceLabelRes());

		startSleepLL1 = v.findViewById(R.id.ll_begin_sleep);

		sleeping = v.findViewById(R.id.ll_realtime_ing);
		sleeping.setOnClickListener(this);

		canClickStartSleep = v.findViewById(R.id.img_can_click_startsleep);
		canClickStartSleep.setOnClickListener(this);

		getUp = (Button) v.findViewById(R.id.iv_getup);
		getUp.setOnClickListener(this);

		v.findViewById(R.id.ll_needSetAlarm).setOnClickListener(this);
		v.findViewById(R.id.ll_leave_clock_time).setOnClickListener(this);
		ll_data = v.findViewById(R.id.ll_data);

		labelHeart = (TextView) v.findViewById(R.id.tv_label_heart);
		labelHeart.setOnClickListener(this);
		valueHeart = (TextView) v.findViewById(R.id.tv_value_heart);
		valueHeart.setOnClickListener(this);
		iconHeart = (ImageView) v.findViewById(R.id.icon_heart);
		labelBreath = (TextView) v.findViewById(R.id.tv_label_breath);
		labelBreath.setOnClickListener(this);
		valueBreath = (TextView) v.findViewById(R.id.tv_value_breath);
		valueBreath.setOnClickListener(this);
		iconBreath = (ImageView) v.findViewById(R.id.icon_breath);

		iv_start1 = (ImageView) v.findViewById(R.id.iv_btn1);

		iv_start2 = v.findViewById(R.id.iv_btn2);

		iv_start3 = (ImageView) v.findViewById(R.id.iv_btn3);

		iv_start4 = (ImageView) v.findViewById(R.id.iv_btn4);

		iv_start5 = (ImageView) v.findViewById(R.id.iv_btn5);

		value_eNoise = (TextView) v.findViewById(R.id.value_eNoise);
		value_eTemp = (TextView) v.findViewById(R.id.value_eTemp);
		unit_eTemp = (TextView) v.findViewById(R.id.unit_eTemp);
		value_eWet = (TextView) v.findViewById(R.id.value_eWet);
		value_eLight = (TextView) v.findViewById(R.id.value_eLight);

		high_eLight = (ImageView) v.findViewById(R.id.high_eLight);

		high_eNoise = (ImageView) v.findViewById(R.id.high_noise);
		high_eTemp = (ImageView) v.findViewById(R.id.high_eTemp);
		high_eWet = (ImageView) v.findViewById(R.id.high_eWet);

		tv_Evrion = (TextView) v.findViewById(R.id.tv_sleep_evrion);

		tv_sleepTip = (TextView) v.findViewById(R.id.tv_sleep_tip);
		tv_sleepTip.setText(SleepTipsHelper.getRandomSleepTip());

		layout_realtime_bg = v.findViewById(R.id.layout_realtime_bg);
		iv_realtime2 = (ImageView) v.findViewById(R.id.bg_realtime2);


		layout_realtime_data = v.findViewById(R.id.ll_realtime_data);

		load_heart = (ImageView) v.findViewById(R.id.anim_load_heart);
		load_breath = (ImageView) v.findViewById(R.id.anim_load_breath);
		// Both loaders get anim_load_realtime so that animLoadBegin can cast their drawables to
		// AnimationDrawable.
		load_heart.setImageResource(R.drawable.anim_load_realtime);
		load_breath.setImageResource(R.drawable.anim_load_realtime);

		ivSleepLabel = (ImageView) v.findViewById(R.id.iv_start_entext);
		showMsgStart = (TextView) v.findViewById(R.id.tv_startSleep_msg);
		ll_loading = (LinearLayout) v.findViewById(R.id.ll_loadingReport);
		img_loading = (ImageView) v.findViewById(R.id.img_load_anim);

		goRawData = v.findViewById(R.id.view_goRawData);
		goRawData.setOnClickListener(this);

	}

	/**
	 * Shows the loaders and hides the leave-bed view. The casts require the images set in
	 * initViews. The get-up button's enabled state is then taken from sleep_top, so get-up may
	 * stay locked until real data arrives.
	 */
	private void animLoadBegin(boolean begin) {
		LogCustom.e(TAG, " animLoadBegin------------begin:"+begin);
		setValueGone();
		LeaveBedView.setVisibility(View.GONE);
		anim_load_heart = (AnimationDrawable) load_heart.getDrawable();
		anim_load_heart.start();
		anim_load_breath = (AnimationDrawable) load_breath.getDrawable();
		anim_load_breath.start();
		if (sleep_top != null) {
			getUp.setEnabled(sleep_top.heartAnimBeginGetupSetEnable());
		}
	}

	/**
	 * Shows or hides the report-loading spinner. Hiding acts only after the spinner has been shown
	 * once, because the AnimationDrawable field is filled when it is shown.
	 */
	private void anim_creatLoad(boolean anim) {
		if (anim) {
			ll_loading.setVisibility(View.VISIBLE);
			img_loading.setImageResource(R.anim.headview_loading);
			anim_createReport = (AnimationDrawable) img_loading.getDrawable();
			anim_createReport.start();
		} else {
			if (anim_createReport != null) {
				anim_createReport.stop();
				ll_loading.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resets the labels and icons to normal wording and white colour. It is used for status 1
	 * readings, which carry no rates to show.
	 */
	private void initHeartAndBreath() {
		labelHeart.setText(R.string.label_heart_rate);
		labelHeart.setTextColor(getResources().getColor(R.color.white));
		iconHeart.setImageResource(R.drawable.icon_heartbeat_nor);
		labelBreath.setText(R.string.label_breath_rate);
		labelBreath.setTextColor(getResources().getColor(R.color.white));
		iconBreath.setImageResource(R.drawable.icon_breath_normal);
	}

	/**
	 * Renders one reading. sex selects the breath threshold. Readings are ignored once the
	 * fragment is paused or further (FragState 3 and above).
	 */
	private void setRealtimeValue(RealTimeBean realtime, byte sex) {
		if (!ActivityUtil.changeActivityIsAlive(mainActivity) || FragState >= 3) {
			return;
		}
		if (realtime == null) {
			// A null reading blanks all values with "--" and sets empty indicator icons.
			valueHeart.setText("--");
			valueBreath.setText("--");
			
			value_eTemp.setText("--");
			value_eLight.setText("--");
			value_eNoise.setText("--");
			value_eWet.setText("--");

			high_eTemp.setImageResource(R.drawable.report_empty);
			high_eLight.setImageResource(R.drawable.report_empty);
			high_eNoise.setImageResource(R.drawable.report_empty);
			high_eWet.setImageResource(R.drawable.report_empty);
			
		} else if (realtime.getStatus() == 1) {
			initHeartAndBreath();
			
		} else {

			
			// Runs once after a start: the first reading not in device state 2 begins realtime
			// data. While the flag is clear, device state 2 asks the top part for the environment.
			if (showCanExit && realtime.getDeviceState() != 2) {
				sleep_top.beginGetRealData(true); 
				showCanExit = false;
				
			} else if (realtime.getDeviceState() == 2 && !showCanExit && sleep_top!=null  ) {
				sleep_top.firstGetEnviron();
			}
			// A pending auto stop takes the get-up click path here, in place of rendering this
			// reading.
			if (autoStopSleep && FragState == 2) {
				SleepLog.e(getClass(), "进入了自动开始");
				setAutoStopSleep(false);
				onClick(getUp); 
				
			} else if (realtime.getDeviceState() == 0) {
				// Device state 0 only enables get-up and leaves the shown values as they are.
				getUp.setEnabled(true);
				
			} else {
				if (realtime.getDeviceState() == 1) {
					mainActivity
					.removeException(R.drawable.bg_reston_no_link);
				} else if(realtime.getDeviceState()==3){
					mainActivity
					.removeException(R.drawable.btn_pillow_nolink);
				}
				// Status 1 and -1 keep the loaders. Any other status stops them and shows the
				// numbers.
				if (realtime.getStatus() != 1
						&& realtime.getStatus() != -1) {
					if (anim_load_breath != null) {
						anim_load_breath.stop();
						anim_load_heart.stop();
					}
					getUp.setEnabled(true);
					load_breath.setVisibility(View.GONE);
					load_heart.setVisibility(View.GONE);
					valueBreath.setVisibility(View.VISIBLE);
					valueHeart.setVisibility(View.VISIBLE);
				}
				// Status 5 shows the leave-bed view and hides the numbers. The rates on the bean
				// are overwritten with 80 and 15, which fall inside the normal ranges below.
				if (realtime.getStatus() == 5) {// 离床
					LeaveBedView.setVisibility(View.VISIBLE);
					tv_unit.setVisibility(View.GONE);
					ll_data.setVisibility(View.GONE);
					realtime.setHeartRate((short)80);
					realtime.setBreathRate((byte)15);
				} else if (realtime.getStatus() != -1) {
					LeaveBedView.setVisibility(View.GONE);
					valueHeart.setVisibility(View.VISIBLE);
					valueBreath.setVisibility(View.VISIBLE);
					tv_unit.setVisibility(View.VISIBLE);
					ll_data.setVisibility(View.VISIBLE);
				}

				// Rates above 127 or below -1 show "--". Status 1 can no longer reach this point,
				// because it is handled above.
				if (realtime.getHeartRate() > 127 || realtime.getHeartRate()<-1|| realtime.getStatus() == 1) {

					valueHeart.setText("--");
					// A heart rate of 0xff during collection also turns the realtime subscription
					// off with device state 2.
					if ((realtime.getHeartRate() == 0xff)
							&& deviceServer.getCollectState() == 1) {
						deviceServer
								.lookRealData(false, (short) 2, null);
					}
				} else {

					// Below 60 is shown as slow and above 100 as fast, both in the warning colour.
					// For example, 58 shows heart_beatLow, 101 shows heart_beatFast, and 60 to 100
					// show the normal label.
					if (realtime.getHeartRate() < 60) {

						labelHeart.setText(R.string.heart_beatLow);
						labelHeart.setTextColor(getResources().getColor(
								R.color.RealTime_Warn));
						valueHeart.setText(String.valueOf(realtime
									.getHeartRate()));
						valueHeart.setTextColor(getResources().getColor(
								R.color.RealTime_Warn));

						iconHeart
								.setImageResource(R.drawable.icon_heartbeat_bad);

					} else if (realtime.getHeartRate() > 100) {

						labelHeart.setText(R.string.heart_beatFast);
						labelHeart.setTextColor(getResources().getColor(
								R.color.RealTime_Warn));
						valueHeart.setText(String.valueOf(realtime
								.getHeartRate()));
						valueHeart.setTextColor(getResources().getColor(
								R.color.RealTime_Warn));

						iconHeart
								.setImageResource(R.drawable.icon_heartbeat_bad);

					} else {
						labelHeart.setText(R.string.label_heart_rate);
						labelHeart.setTextColor(getResources().getColor(
								R.color.white));
						valueHeart.setText(String.valueOf(realtime.getHeartRate()));
						valueHeart.setTextColor(getResources().getColor(
								R.color.white));
						
						iconHeart
								.setImageResource(R.drawable.icon_heartbeat_nor);
					}
				}
				// A breath rate at or below the low threshold warns. The threshold is 12 when sex
				// is 2 and 10 otherwise, and above 20 counts as fast. For example, 12 breaths warn
				// for sex 2 but are normal for anyone else.
				byte breathLow = 10;
				byte breathHight = 20;
				if (sex == 2) {
					breathLow = 12;
				} else {
					breathLow = 10;

				}

			

				if (realtime.getBreathRate() > 127 || realtime.getBreathRate()<-1||realtime.getStatus() == 1 ) {

					valueBreath.setText("--");

				} else {

					if (realtime.getBreathRate() <= breathLow) {
						labelBreath.setText(R.string.Breath_beatLow);
						labelBreath.setTextColor(getResources().getColor(
								R.color.RealTime_Warn));
						valueBreath.setText(String.valueOf(realtime
								.getBreathRate()));
						valueBreath.setTextColor(getResources().getColor(
								R.color.RealTime_Warn));

						iconBreath
								.setImageResource(R.drawable.icon_breath_bad);

					} else if (realtime.getBreathRate() > breathHight) {
						labelBreath.setText(R.string.Breath_beatFast);
						labelBreath.setTextColor(getResources().getColor(
								R.color.RealTime_Warn));
						valueBreath.setText(String.valueOf(realtime
								.getBreathRate()));
						valueBreath.setTextColor(getResources().getColor(
								R.color.RealTime_Warn));

						iconBreath
								.setImageResource(R.drawable.icon_breath_bad);

					} else {
						labelBreath.setText(R.string.label_breath_rate);
						labelBreath.setTextColor(getResources().getColor(
								R.color.white));
						valueBreath.setText(String.valueOf(realtime.getBreathRate()));
						valueBreath.setTextColor(getResources().getColor(
								R.color.white));
						iconBreath
								.setImageResource(R.drawable.icon_breath_normal);
					}
				}

				// Rounds half up before showing and checking the value. For example, 22.5 becomes
				// 23 and 22.4 becomes 22.
				int temp = (int) (realtime.geteTemp() + 0.5f);

				// Unit 1 shows the rounded Celsius value and unit 2 converts it with
				// SleepUtil.eTempC2eTempF. The thresholds below always use the Celsius value.
				byte tempUnit = SleepUtil.getTempUnit();
				if (tempUnit == 1) {
						value_eTemp.setText(String.valueOf(temp));

				} else if (tempUnit == 2) {
						value_eTemp.setText(String.valueOf(SleepUtil.eTempC2eTempF(temp)));
				}

				// Counts the readings that are in range, up to four: temperature 16 to 26,
				// humidity 35 to 70, noise up to 50 and light up to 20. Only 4 gives
				// environ_can_sleep.
				byte evronment = 0;
				if (temp > 26) {
					high_eTemp.setImageResource(R.drawable.icon_environment_high);
				} else if (temp < 16) {
					high_eTemp.setImageResource(R.drawable.icon_environment_low);// 低温
				} else {
					evronment = 1;
					high_eTemp.setImageResource(R.drawable.icon_environment_nor);
				}

				value_eWet.setText(String.valueOf(realtime.geteWet()));
				if (realtime.geteWet() > 70) {// 高湿
					high_eWet.setImageResource(R.drawable.icon_environment_high);
				} else if (realtime.geteWet() < 35) {
					high_eWet.setImageResource(R.drawable.icon_environment_low);
				} else {
					high_eWet.setImageResource(R.drawable.icon_environment_nor);
					evronment++;
				}

				value_eNoise.setText(String.valueOf(realtime.geteNoise()));
				if (realtime.geteNoise() > 50) {
					high_eNoise
							.setImageResource(R.drawable.icon_environment_high);
				} else {
					high_eNoise
							.setImageResource(R.drawable.icon_environment_nor);
					evronment++;
				}

				// Values above 1000 are shown in thousands with one decimal. For example, 1500
				// becomes "1.5k", and 1000 stays "1000".
				String light;
				if (realtime.geteLight() > 1000) {
					light = String.format("%.1f", realtime.geteLight() / 1000f)
							+ "k";
				} else {
					light = String.valueOf(realtime.geteLight());
				}
				value_eLight.setText(light);

				if (realtime.geteLight() > 20) {
					high_eLight.setImageResource(R.drawable.icon_environment_high);
				} else {
					high_eLight.setImageResource(R.drawable.icon_environment_nor);
					evronment++;
				}

				// The environment verdict is updated only while the start page is visible.
				if (startSleepLL1.getVisibility() == View.VISIBLE) {
					if (evronment == 4) {
						tv_Evrion.setText(R.string.environ_can_sleep);
					} else {
						tv_Evrion.setText(R.string.environ_can_not_sleep);
					}
				}
			}
		}
	}

	/**
	 * Reply to a start request. It stores the result and text for SleepAnimLis. On success,
	 * LightAndRODeviceServer stops its device-state-2 subscription and the button collapse starts.
	 * On failure, obj is shown as a tip. obj must be non-null, because its text is read first.
	 */
	private final SleepCallBack collectCB = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object obj) {

			executeSuccess = (short) result;
			executeResultStr = obj.toString();

			LogUtil.showMsg(TAG + " collectCB result:" + result + ",obj:" + obj);

			if (result == 0) {

				if( deviceServer instanceof LightAndRODeviceServer){
					deviceServer.lookRealData(false, (short) 2, null);
				}
				sleepHandler.obtainMessage(STARTSLEEPANIM).sendToTarget();

			} else {

				sleepHandler.obtainMessage(ShowToast, obj).sendToTarget();
			}
		}
	};

	/**
	 * Unregisters the receiver, detaches the handler from the server and releases the top part.
	 * Then mainActivity is cleared, which makes sleepHandler skip later messages.
	 */
	@Override
	public void onDestroyView() {
		LogCustom.e(TAG, "++++---onDestroyView--");
		FragState = 5;
		LogUtil.showMsg(TAG + " onDestroyView--------------------");
		mainActivity.unregisterReceiver(sleepFragReceiver);
		if (deviceServer != null) {
			deviceServer.removeRealTimeHandler(sleepHandler);
		}

		if (sleep_top != null) {
			sleep_top.onDestroyView();
		}

		mainActivity = null;
		super.onDestroyView();
		isHasOnCreateView = false;
	}

	/**
	 * True only between a user start click and the next realtime callback. It is also cleared by
	 * onPause, by the get-up click and when the view is created.
	 */
	private boolean fromClick = false;
	/**
	 * Reply to a realtime subscription. After a manual start, the sleep helper is started when its
	 * preference is on. For auto-started sessions or other callers, tops other than Sleep_Top_Nox
	 * query the work model. Result 6 shows an exception instead.
	 */
	private final SleepCallBack lookRealDataCB = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object obj) {
			
			if (ActivityUtil.changeActivityIsAlive(mainActivity)) {
				LogUtil.showMsg(TAG + " lookRealDataCB res:" + result + ",obj:"
						+ obj + ",isDeviceAutoStart:" + isDeviceAutoStart
						+ ",fromClick:" + fromClick + ",sleephelperS:"
						+ GlobalInfo.sleepConfig.status);
				if (result == 0) {

					if (!isDeviceAutoStart && fromClick) {
						SleepHelperPerference spDao = new SleepHelperPerference();
						if (spDao.getSleepHelper()) {
							deviceServer.actionSleepHelper(
									(byte) 0, (byte) 1,
									(byte) 1, musicCB);
						}

					} else {
						if (sleep_top != null
								&& !(sleep_top instanceof Sleep_Top_Nox)) { 
							sleep_top.QuaryDeviceWorkModel(true);
						}

					}
					sleepHandler.sendEmptyMessage(SET_APP_FOREGROUND);

				} else if (result == 6) {
					mainActivity
							.addException(R.drawable.bg_luna_nolink);
				}
				fromClick = false;
			}
		}
	};

	/**
	 * Sends the sleep helper result to sleepHandler, so that sleep_top updates its music state on
	 * the handler's thread.
	 */
	private final SleepCallBack musicCB = new SleepCallBack() {
		@Override
		public void sleepCallBack(int result, Object obj) {
			LogUtil.showMsg(TAG + " musicCB res:" + result);
			Message m = sleepHandler.obtainMessage(SET_MUSIC_STATUS, result, 0);
			sleepHandler.sendMessage(m);
		}
	};

	// 没有设备时，提示去绑定设备
	private OnClickListener onBtnYesClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			bindDeviceDialog.dismiss();
			Intent intent = new Intent(getActivity(),
					AddBleDeviceActivity.class);
			intent.putExtra("deviceType", (short) 1);
			intent.putExtra("from", "monitor");
			getActivity().startActivity(intent);

		}
	};

	/**
	 * Code for connection changes posted by deviceConnCB. It must differ from the other handler
	 * codes above.
	 */
	private static final byte ConnStateWork = 16;
	/**
	 * Reply to the get-up command. The sleep helper action is sent before the result is checked,
	 * so it goes out even on failure. On success, collection is marked 0, the auto-start flag is
	 * cleared and saved, and a tagged download starts.
	 */
	private SleepCallBack getUpCB = new SleepCallBack() {
		@Override
		public void sleepCallBack(int result, Object obj) {

			String log = TAG + " getup realtimeAction res:" + result + ",obj:"
					+ obj;
			LogUtil.showMsg(log);
			LogUtil.logGetup(log);

			deviceServer.actionSleepHelper((byte) 2, (byte) 0,
					(byte) 0, null);
			if (result == 0) {
				deviceServer.setCollectState((byte) 0, true);
				isDeviceAutoStart = false;
				loginPref
						.edit()
						.putBoolean("isDeviceAutoStart",
								isDeviceAutoStart).commit();

				sleepHandler.obtainMessage(ServerGetData, -100).sendToTarget();
				TraceLog.ThreadRemarkAction((short) 2007, 1);

			} else {
				TraceLog.ThreadRemarkAction((short) 2007, 0);
				sleepHandler.obtainMessage(GETUPFAIL, obj).sendToTarget();
			}
		}
	};
	private DeviceServer deviceServer;

	/**
	 * Receives the outcome of LoginHelper.connAndLogin. what 256 reports a failure and what 0 a
	 * success. On success it may open an upgrade, resume a start the user had requested, or
	 * subscribe LightAndRODeviceServer to realtime data.
	 */
	private LoginHelper.SocketHandler socketHandler = new
	LoginHelper.SocketHandler(
			false) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 0
					|| msg.what == 256) {
				if (msg.what == 256) {

					sleepHandler.obtainMessage(StartSleepErr, 1, 0,
							msg.obj == null ? "" : msg.obj.toString())
							.sendToTarget();
				} else {
					LogUtil.showMsg(TAG
							+ " socketHandler success collS:"
							+ deviceServer
									.getCollectState()
							+ ",server:"
							+ deviceServer
							+ ",isAutoBegin:" + isAutoBegin);
					if (deviceServer.getCollectState() != 1) {
						if (deviceServer instanceof OnlyRODeviceServerImpi) {
							LogUtil.showMsg(TAG + " ble cV:"
									+ GlobalInfo.bleVerInfo.curVerCode + ",newV:"
									+ GlobalInfo.bleVerInfo.newVerCode);

							// When OnlyRODeviceServerImpi is not collecting and the BLE version
							// info shows a newer code than a non-zero current one, UpgradeActivity
							// opens. The pending auto-begin is then dropped.
							if (GlobalInfo.bleVerInfo.curVerCode > 0
									&& GlobalInfo.bleVerInfo.newVerCode > GlobalInfo.bleVerInfo.curVerCode) {
								if (!ActivityUtil
										.changeActivityIsAlive(mainActivity)) {
									LogUtil.showMsg(TAG
											+ " socketHandler changeActivityIsAlive false");
									return;
								}
								isAutoBegin = false;
								TryTimes = 0;
								Intent intent = new Intent(
										mainActivity,
										UpgradeActivity.class);
								intent.putExtra("from", "login2");

								intent.putExtra("type",GlobalInfo.userInfo.bleDevice
										.getDeviceType());

								startActivity(intent);
								return;
							}
						}
					}
					// Finishes a start that was clicked while disconnected. The click is repeated,
					// then the device's collection state decides between hiding the message (0)
					// and marking success and subscribing (1).
					if (isAutoBegin) {
						isAutoBegin = false;
						onClick(canClickStartSleep);

						byte deviceCollectState = deviceServer
								.getCollectState();
						LogUtil.showMsg(TAG + " socketHandler----------coll:"
								+ deviceCollectState);
						switch (deviceCollectState) {
						case 0:
							sleepHandler.obtainMessage(StartSleepErr, 2, 0,
									executeResultStr).sendToTarget();
							break;
						case 1:
							executeSuccess = 0;
							executeResultStr = getString(R.string.Ack_notice_Success);
							deviceServer.lookRealData(true, deviceServer
									.getDeviceState(), lookRealDataCB);
							break;
						}

					} else if (deviceServer != null
							&& deviceServer instanceof LightAndRODeviceServer) {
						deviceServer.lookRealData(true, (short) 2, null);
					}
				}
			}

		}

		// Gives LoginHelper the fragment's MainActivity, which onDestroyView sets to null.
		@Override
		public Activity getActivity() {

			return mainActivity;
		}
	};

	/**
	 * Handles the sync request, the end of the sleep helper, the phone-location request and the
	 * minute tick that drives auto start.
	 */
	private BroadcastReceiver sleepFragReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Action_SleepFragmentReceiver.equals(action)) {
				byte actionIndex = intent.getByteExtra(AcitonIndex, (byte) 0);
				switch (actionIndex) {

				case Actin_AynData:

					sleepHandler.sendEmptyMessage(ServerGetData);

					break;
				}
			}else if("com.medicatech.pelrerex.SLEEPHELPER_OVER".equals(action)){
				if( sleep_top  !=null   ){
					sleep_top.sleepHelperChange(false,false);
				}
			}else if (Action_PhoneLocationFragment.equals(action)) {
				// Only sets a flag. The next onResume clicks start once and clears it.
				isSleepFragReceiver = true;
			} else if (Intent.ACTION_TIME_TICK.equals(action)) {

                // Each minute, when auto start is active today and the hour and minute match, the
                // session is marked device-started and saved, and collection is set to 1.
                if (GlobalInfo.userInfo.bleDevice == null) {
                    return;
                }

				BaseClock autoStart = GlobalInfo.userInfo.bleDevice.autoStart;
				if (showAutoStartTips(autoStart)) {
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);

					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int mint = calendar.get(Calendar.MINUTE);
					if (autoStart.hour == hour && autoStart.minute == mint) {

						isDeviceAutoStart = true;
						loginPref
								.edit()
								.putBoolean("isDeviceAutoStart",
										isDeviceAutoStart).commit();

						// 切换到开始睡眠 ， 该值在结束睡眠的时候初始化
						deviceServer.setCollectState((byte) 1, false);
						if (canClickStartSleep != null) {
							// The click is posted 500 ms later through sleepHandler. With
							// isDeviceAutoStart now true, it calls collectCB directly and skips
							// the device command.
							sleepHandler.postDelayed(new Runnable() {

								@Override
								public void run() {

									onClick(canClickStartSleep);
								}
							}, 500);
						}
					}
				}
			}

		}
	};

	/**
	 * Single click handler for this page, the connection dialog buttons and internal calls. The
	 * clicked view is disabled at entry, and paths that reach the end enable it again. Paths that
	 * return early enable it themselves, schedule WhatViewEnable, or leave get-up to later
	 * messages.
	 */
	@Override
	public void onClick(View v) {
		int isCanGetUp = -1;

		LogCustom.w(TAG, "------onClick-----v: "+v);
		
		v.setEnabled(false);
	
		switch (v.getId()) {
		case R.id.btn_retry:
		// Retries the connection when the state is not 65, using the nox device id when one is
		// set. Otherwise it behaves as a get-up click.
		if (deviceServer != null) {
							if (deviceServer.getConnState() != 65) {
								
								String deviceId = "";
								if (GlobalInfo.userInfo.nox != null) {
									deviceId = GlobalInfo.userInfo.nox.deviceId;
								}
			 					deviceServer.ConnAndLogin(
			 							SleepConfig.SOCKETADRESS,
										SleepConfig.SOCKETPORT, deviceId,
										null);
								
							} else {
								onClick(getUp);
							} 
						}
		break;
		case R.id.btn_refresh:
			
			// Starts a download tagged -100, so a result of zero records shows the short-session
			// dialog.
			sleepHandler.obtainMessage(ServerGetData,-100).sendToTarget();
			break;
		
		
			
		case R.id.btn_createReport:
						// connHelper is only created on the OnlyNoxServer get-up path, so the
						// server cast here relies on that. It allows get-up, ends collection
						// without calling the nox device, and closes the dialog.
						if( connHelper!=null){
							connHelper.setCanGetUp(true);
							((OnlyNoxServer) deviceServer).realtimeActionNotCallNox(false, getUpCB);
							connHelper.cancalDialog();
						}
		break;
		
		case R.id.img_can_click_startsleep:
			// Before starting, each of three cases shows its own dialog and stops: OnlyNoxServer
			// without network or with nox offline, LightAndRODeviceServer with network but nox
			// offline, and no network with a nox device set.
			if( deviceServer!=null&&deviceServer instanceof OnlyNoxServer&& 
					( !NetWorkUtil.isNetworkConnected(mainActivity)||  !deviceServer.isNoxOnline())){

				onlyNoxWithNoNetOrNox(); 
				break;
				
			} else 

			if( NetWorkUtil.isNetworkConnected(mainActivity)&& deviceServer!=null&&deviceServer instanceof
					LightAndRODeviceServer&&! deviceServer.isNoxOnline()){
				DialogUtil.showException(  mainActivity, R.string.Except_NoxNoConn, R.string.Except_NoxNoConnContent, v);
				break;
			}
			
			else if( ! NetWorkUtil.isNetworkConnected(mainActivity)&&GlobalInfo.userInfo.nox!=null
					){
				DialogUtil.showException(  mainActivity, R.string.exception_no_network_title,R.string.exception_no_network_content, v);
				break;
			}
			
			
			RestonAutoStartDialog.addClickStartSleepNum(mainActivity);
			
			// A non-null tag means state 66 is still connecting, so the click is refused with a
			// tip.
			if( v.getTag()!=null ){
				DialogUtil.showTips(mainActivity, R.string.tip_clickStartSleep);
				v.setEnabled(true);
				return ;
			}
			
			LogUtil.showMsg(TAG + " startsleep onclick------------");
			autoStopSleep = false;
			showCanExit = true;
			fromClick = true;
			GlobalInfo.getInfo(mainActivity);
			// For a connected OnlyNoxServer, the first start opens the guide, through
			// startAppGuide(2), in place of starting.
			if (deviceServer.getConnState() == 65
					&& deviceServer instanceof OnlyNoxServer) {
				if (!GlobalInfo.isLaunchNOX) {
					startAppGuide(2);
					sleepHandler.sendMessageDelayed(sleepHandler.obtainMessage(
							WhatViewEnable, v), 1000);
					return;
				}

			}

			if (!(deviceServer instanceof AppDeviceServerImpi)) {

				isAutoBegin = false;
				{
					// A disconnected OnlyRODeviceServerImpi marks isAutoBegin, so the start is
					// clicked again once state 65 or the socket login arrives.
					if (deviceServer instanceof OnlyRODeviceServerImpi
							&& deviceServer.getConnState() != 65) {

						isAutoBegin = true;
					}

					// States 67 and 68 trigger a new login and return. The start resumes through
					// isAutoBegin where it was set.
					if (deviceServer.getConnState() == 67
							|| deviceServer.getConnState() == 68) {

						TryTimes++;
						mainActivity.setRefuseOpenBT(false);
						LoginHelper.connAndLogin(socketHandler);
						v.setEnabled(true);
						return;
					}
					// An auto-started session skips the device command: collectCB is called with
					// success, and music is reported as not started.
					if (isDeviceAutoStart) {
						collectCB.sleepCallBack(
								0, "");
						sleepHandler.obtainMessage(SET_MUSIC_STATUS, -1, 0)
								.sendToTarget();

					} else {
						deviceServer.realtimeAction(true, collectCB);
					}
				}
			} else if( deviceServer instanceof AppDeviceServerImpi) {
				startAppGuide(1);
			}
			sleepHandler.sendMessageDelayed(
					sleepHandler.obtainMessage(WhatViewEnable, v), 1000);
			return;
			
		case R.id.tv_label_heart :
		case R.id.tv_value_heart :{
			DialogUtil.showExplinDialog(
					R.string.heartRate_intro ,
					R.string.Heart_Rate,
					mainActivity, labelHeart);
			break ;
		}

		case R.id.tv_label_breath :
		case R.id.tv_value_breath :{
			DialogUtil.showExplinDialog(
					R.string.breath_intro ,
					R.string.breath_Rate,
					mainActivity, labelHeart); 
		break ;
	}
		
		
		// Ends the session. OnlyRODeviceServerImpi first stops realtime data. OnlyNoxServer
		// without network, with bConnState 67, or with nox offline opens a ConnDialogHelper
		// (unless one is showing), whose buttons can continue get-up later.
		case R.id.iv_getup:
			
			if( connHelper!=null){
				isCanGetUp =connHelper.isCanGetUp() ? 1 : 0;
			}
			
			String log = TAG + " getup onClick server:" + deviceServer
					+ ",connS:" + deviceServer.getConnState() + ",bConnS:"
					+ deviceServer.getbConnState()+",isCanGetUp:"+isCanGetUp;
			LogUtil.showMsg(log);
			LogUtil.logGetup(log);

			
			if (deviceServer instanceof OnlyRODeviceServerImpi) {
				deviceServer.lookRealData(false, 
						deviceServer.getDeviceState(),
						null);
				 
			}else if( deviceServer instanceof OnlyNoxServer){
				if(( !NetWorkUtil.isNetworkConnected(mainActivity)||deviceServer.getbConnState()==67)
					&&(connHelper==null|| !connHelper.isCanGetUp())){

					if (connHelper != null && connHelper.dialogIsShowing()) {
						break;
					}
					 connHelper = new ConnDialogHelper(mainActivity,
							this ,deviceServer.getbConnState());
						deviceServer.setbConnStateCB(connHelper.connCb);
					break;
				}
				if( !deviceServer.isNoxOnline()	){
	            	if (connHelper != null && connHelper.dialogIsShowing()) {
						break;
					}
	            	  connHelper = new ConnDialogHelper(mainActivity,
							this ,deviceServer.getbConnState());
	            	break;
				}
				if(connHelper!=null ){
					connHelper.cancalDialog();
				}
			}
			fromClick = false;
			// Ends collection on the device, and getUpCB handles the reply. The button stays
			// disabled after this return until a later message such as GETUPFAIL or ServerGetData
			// enables it.
			deviceServer.realtimeAction(false, getUpCB);

			return;

			
		case R.id.view_goRawData:
			Intent in = new Intent(mainActivity, RawDataActivity.class);
			mainActivity.startActivityForResult(in, 4112);
			break;
		case R.id.ll_real_temp:
			DialogUtil.showExplinDialog(R.string.roomTemp_Intro,
					R.string.roomTemp, mainActivity, v);
			break;
		case R.id.ll_real_wet:
			DialogUtil.showExplinDialog(R.string.roomWet_Intro, R.string.roomWet,
					mainActivity, v);
			break;
		case R.id.ll_real_noise:
			DialogUtil.showExplinDialog(R.string.roomNoise_intro, R.string.roomNoise,
					mainActivity, v);
			break;
		case R.id.ll_real_light:
			DialogUtil.showExplinDialog(R.string.roomLight_intro,
					R.string.roomLight, mainActivity, v);
			break;
			
		case R.id.ll_leave_clock_time:	
		// Both the set-alarm row and the leave-clock row open SmartClockActivity.
		case R.id.ll_needSetAlarm:
			startEditClockActivity();
			break;
		}
		LogUtil.showMsg(TAG + " onclick----------------over");
		v.setEnabled(true);
	}

	// 开始睡觉按钮的动画，isGo为true时收起按钮
	private void StartAnim(boolean isGo) {
		LogCustom.e(TAG, "****---StartAnim--isGo： " + isGo);
		// With isGo true, buttons 2 to 5 collapse at 500, 750, 1000 and 1250 ms (index × 250),
		// button 1 fades and the verdict shrinks. Button 5's listener then checks executeSuccess.
		if (isGo) {
			for (byte i = 2; i <= 5; i++) {
				Message msg = sleepHandler.obtainMessage(AnimWhat, i, 0, isGo);
				sleepHandler.sendMessageDelayed(msg, i * 250);
			}
			AlphaAnimation apl = createAlphaAnimation(1, 0);
			apl.setAnimationListener(new SleepAnimLis(iv_start1, false));
			iv_start1.startAnimation(apl);

			ScaleAnimation evrionAnim = createScaleAnimation(1, 0, 1000);
			evrionAnim.setAnimationListener(new SleepAnimLis(tv_Evrion, false, true));
			tv_Evrion.startAnimation(evrionAnim);
			if (sleep_top != null) {
				sleep_top.beginSleep(true);
				sleep_top.initStart(false);
			}
			return;
		}
		// Regrowing uses the same delays by index, so button 2 again moves first and button 5
		// last. When button 2 ends, its listener shows any pending failure text.
		for (byte i = 5; i >= 2; i--) {
			Message msg = sleepHandler.obtainMessage(AnimWhat, i, 0, isGo);
			sleepHandler.sendMessageDelayed(msg, i * 250);
		}
		ScaleAnimation evrionAnim = createScaleAnimation(0, 1, 1000);
		evrionAnim.setAnimationListener(new SleepAnimLis(tv_Evrion, true, true));
		tv_Evrion.startAnimation(evrionAnim);
	}
	
	private void startEditClockActivity() {
		Intent intent = null;
			intent = new Intent(mainActivity,
					SmartClockActivity.class);

			mainActivity.startActivity(intent);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogCustom.e(TAG, "---onActivityResult--requestCode: "+requestCode+"   resultCode:  "+resultCode+"    data: "+data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * flag 1 is the phone monitor and flag 2 the nox device. When connected, the first call marks
	 * the guide as shown and saves it, and later calls send the start command. When not connected,
	 * an exception dialog shows.
	 */
	private void startAppGuide(int flag) {
		GlobalInfo.getInfo(mainActivity);
		switch (flag) {
		case 1:

			if (deviceServer.getConnState() == 65) {
				if (!GlobalInfo.isLaunchAPP) {

					GlobalInfo.isLaunchAPP = true;
					GlobalInfo.saveInfo(mainActivity);
					Intent in2 = new Intent(mainActivity,
							AppMonitorGuideActivity.class);
					in2.putExtra("isLaunch", false);
					startActivity(in2);
				} else {
					if (deviceServer != null) {
						deviceServer.realtimeAction(true, collectCB);
					}
				}
			} else {
				DialogUtil.showException(mainActivity,
						R.string.Except_AppNoConn,
						R.string.Except_AppNoConn, null);
			}
			break;
		case 2:
			if (deviceServer.getConnState() == 65) {
				if (!GlobalInfo.isLaunchNOX) {

					GlobalInfo.isLaunchNOX = true;
					GlobalInfo.saveInfo(mainActivity);
					Intent in2 = new Intent(mainActivity,
							AppMonitorGuideActivity.class);
					in2.putExtra("isLaunch", false);
					startActivity(in2);
				} else {
					if (deviceServer != null) {
						deviceServer.realtimeAction(true, collectCB);
					}
				}
			} else {
				DialogUtil.showException(mainActivity,
						R.string.Except_NoxNoConn,
						R.string.Except_NoxNoConnContent, null);
			}
			break;
		}

	}

	/**
	 * Hides the realtime block and the unit label while a connection is being set up.
	 */
	private void clearSleeing() {
		tv_unit.setVisibility(View.GONE);
		layout_realtime_data.setVisibility(View.GONE);
	}
	 
	/**
	 * Called by the server on connection changes. It posts result and obj to sleepHandler as
	 * ConnStateWork so that connState runs there.
	 */
	private SleepCallBack deviceConnCB = new SleepCallBack() {
		@Override
		public void sleepCallBack(int result, Object obj) {
			LogUtil.showMsg(TAG + " deviceConnCB res:" + result + ",obj:"
					+ obj);
			if (sleepHandler != null) {
				sleepHandler.obtainMessage(ConnStateWork, result, 0, obj)
						.sendToTarget();
			}
		}
	};

	/**
	 * Set once onCreateView has found a server and cleared in onDestroyView. onVisible acts only
	 * while it is true.
	 */
	boolean isHasOnCreateView;
	boolean isVisible;

	/**
	 * Scheduled 30 s after OnlyRODeviceServerImpi enters state 66 during collection. If the state
	 * is still not 65 by then, it shows the start page, the not-connected text and the BLE
	 * exception.
	 */
	private Runnable connectTimeoutTask = new Runnable() {

		@Override
		public void run() {
			if (deviceServer.getConnState() != 65) {
				LogUtil.showMsg(TAG + " connectTimeoutTask----------");
				initStart(true);
				showMsgStart.setVisibility(View.VISIBLE);
				showMsgStart.setText(R.string.deviceNoConn);
				if (ActivityUtil.changeActivityIsAlive(mainActivity)) {
					mainActivity.addBleConnectException(); 
				} 
			}
		}
	};

	boolean isSleepFragReceiver;

	/**
	 * Refreshes the page from the server, sets the temperature unit label and resumes the top
	 * part. It reconnects if needed and runs a start requested by the phone-location broadcast.
	 */
	@Override
	public void onResume() {
		LogCustom.w(TAG, "+++--onResume--");
		super.onResume();

		// This runs while FragState is still 1 or 4, so readings processed during it do not
		// trigger an auto stop.
		initDeviceState();

		FragState = 2;
		byte tempUnit = SleepUtil.getTempUnit();
		if (tempUnit == 1) {
			unit_eTemp.setText(R.string.Temp_unit_c);
		} else if (tempUnit == 2) {
			unit_eTemp.setText(R.string.Temp_unit_f);
		}

		if (sleep_top != null) {
			sleep_top.onResume();
		}

		if (deviceServer == null) {
			return;
		}
		LogUtil.showMsg(TAG + " onResume------------server:" + deviceServer
				+ ",connS:" + deviceServer.getConnState() + ",collS:"
				+ deviceServer.getCollectState() + ",refuse:"
				+ mainActivity.isRefuseOpenBT() + ",isSleepFragReceiver:"
				+ isSleepFragReceiver);
		// States other than 65 and 66 start a new login, unless the user has refused to turn
		// Bluetooth on.
		if (deviceServer.getConnState() != 65
				&& deviceServer.getConnState() != 66) {
			if (!mainActivity.isRefuseOpenBT()) {
				LoginHelper.connAndLogin(socketHandler);
			}

		}
		if (isSleepFragReceiver) {
			if (deviceServer != null) {
				onClick(canClickStartSleep);
			}
			isSleepFragReceiver = false;
		}
	}

	/**
	 * From here on FragState 3 makes setRealtimeValue ignore readings. A start click that has not
	 * yet been confirmed loses its fromClick mark.
	 */
	@Override
	public void onPause() {
		FragState = 3;
		fromClick = false;
		LogCustom.w(TAG, "+++++--onPause--");
		super.onPause();
		if (sleep_top != null) {
			sleep_top.onPause();
		}
	}

	@Override
	public void onStop() {
		FragState = 4;
		LogCustom.w(TAG, "++++--onStop--");
		super.onStop();
		if (sleep_top != null) {
			sleep_top.onStop();
		}
	}

	 
	
	/**
	 * Routes each visibility change to onVisible or onInvisible.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		LogCustom.w(TAG, "--setUserVisibleHint--isVisibleToUser: "+isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
		LogCustom.w(TAG,
				"--getUserVisibleHint()--" + getUserVisibleHint());
		if (getUserVisibleHint()) {
			onVisible();
		} else {
			onInvisible();
		}
	}

	/**
	 * When the page becomes visible during collection, the top part is switched to its sleeping
	 * layout.
	 */
	private void onVisible() {

		isVisible = true;
		if (isHasOnCreateView && deviceServer != null) {
			if (deviceServer.getCollectState() == 1) {
				if( sleep_top !=null ){
					sleep_top.initStart(false);
				}
			}
		}

	}
	

	private void onInvisible() {
		isVisible = false;
	}

	@Override
	public boolean getUserVisibleHint() {
		LogCustom.w(TAG, "--getUserVisibleHint--");
		return super.getUserVisibleHint();
	}

	public void setCreateNewReportCB(RealSleepAndDayReportFragment.CreateNewReportCB createNewReportCb) {
		this.createNewReportCb = createNewReportCb;

	}

	/**
	 * The "login" preferences, opened in onCreateView. They hold isDeviceAutoStart,
	 * remind_monitor_time_short and appMonitorForeground.
	 */
	private SharedPreferences loginPref;

	/**
	 * Ends the session without sending the device command. It marks collection 0, clears and saves
	 * the auto-start flag, and starts a download tagged -100.
	 */
	public void getUp() {
		if (!ActivityUtil.changeActivityIsAlive(mainActivity)) {
			RamRecallUtil.jump2SplashActivity();
		}

		
			LogUtil.showMsg(TAG + " getUp---------------");
			deviceServer.setCollectState((byte) 0, true);
			isDeviceAutoStart = false;
			loginPref
					.edit()
					.putBoolean("isDeviceAutoStart",
							isDeviceAutoStart).commit();
			
			sleepHandler.obtainMessage(ServerGetData,-100).sendToTarget();
	}
	 /**
	  * Connection dialog for OnlyNoxServer get-up. Get-up and btn_createReport read isCanGetUp
	  * from it, and a new helper replaces it only when no dialog is showing.
	  */
	 private ConnDialogHelper connHelper;

	

		/**
		 * Shows a full-screen dialog with a title, image and text, closed by its ok view. It also
		 * resets TryTimes, so the next failure starts the retry count again.
		 */
		public void showFullDialog(  int titleTxt,int imgId,  int contentTxt, Activity activity) {

			TryTimes = 0;
			final Dialog fullDialog = new Dialog(activity, R.style.FillDialog);
			
			View v = LayoutInflater.from(activity).inflate(
					R.layout.dialog_bind_success, null);
			TextView Title = (TextView) v
					.findViewById(R.id.tv_dialog_title);
			TextView content = (TextView) v
					.findViewById(R.id.tv_dialog_intro);
			ImageView img = (ImageView) v
					.findViewById(R.id.iv_img); 
			Title.setText( titleTxt);
			content.setText(contentTxt);
			img.setImageResource(imgId);
			View ok = v.findViewById(R.id.tv_ok);
			ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					fullDialog.dismiss();
				}

			});
			
			fullDialog.setContentView(v);
			fullDialog.show();

		}

	 /**
	  * Shown when an OnlyNoxServer start has no network or no nox online. The ok button forces
	  * connection state 65 and starts collection without the nox device. Every button closes the
	  * dialog.
	  */
	 public void onlyNoxWithNoNetOrNox() {
	        final DialogCreatUtil dialogUtil = new DialogCreatUtil();

	        dialogUtil
	                .showDialogWith2Btn(
	                        0,
	                        R.string.OnlyNoxWithNoxNotOnline_content,
	                        R.string.ok,
	                        R.string.OnlyNoxWithNoxNotOnline_notUseNox,
	                        "",
	                        
	                        new View.OnClickListener() {
	                            @Override
	                            public void onClick(View v) {
	                                int id = v.getId();
	                                switch (id) {
	                                    case R.id.tv_ok:
	                                         
	                                        deviceServer.setConnState((byte)65);
	                                         ((OnlyNoxServer) deviceServer).realtimeActionNotCallNox(true, collectCB);
	                                        break;
	                                }
	                                dialogUtil.cancel2BtnDialog();
	                            }
	                        }, mainActivity);

	    }
	 
	 /**
	  * Applies a connection change. It does nothing when the fragment is not added, and refreshes
	  * sleep_top first. The collection state is read before the switch, so every branch sees the
	  * value from the moment the change arrived.
	  */
	 private void connState(int result, Object obj) {
			if( !isAdded()){
				return ;
			}
			
			byte collState = deviceServer.getCollectState();
			LogCustom.w(TAG,"--connState--collState: "+collState);
			LogUtil.showMsg(TAG + " connState res:" + result + ",obj:"
					+ obj + ",isAutoBegin:" + isAutoBegin);
			if (sleep_top != null) {
				sleep_top.setConnState();
			}
			LogCustom.w(TAG,"--connState-- deviceConnCB result:"+result + ",obj:" + obj + ",isAutoBegin:"
							+ isAutoBegin + ",collS:" + collState);
			switch (result) {
			// State 65 clears the start lock and TryTimes. Without a pending auto-begin it
			// refreshes the page and may show the auto-start dialog, and OnlyNoxServer stops
			// listening for changes. With one, it repeats the start click like the socket path
			// does.
			case 65: {
				canClickStartSleep.setTag(null);
				TryTimes = 0;
				if (!isAutoBegin) {

					initDeviceState();
					if (ActivityUtil.changeActivityIsAlive(mainActivity)) {
						RestonAutoStartDialog
								.isShowRestonAutoStartDialog(mainActivity);
					}

					if (deviceServer instanceof OnlyNoxServer) {
						deviceServer.setConnStateCB(null);
					}

				} else {
					isAutoBegin = false;
					onClick(canClickStartSleep);

					byte deviceCollectState = deviceServer.getCollectState();
					LogUtil.showMsg(TAG + " socketHandler----------coll:"
							+ deviceCollectState);
					switch (deviceCollectState) {
					case 0:
						sleepHandler.obtainMessage(StartSleepErr, 2, 0,
								executeResultStr).sendToTarget();
						break;
					case 1:
						executeSuccess = 0;
						executeResultStr = getString(R.string.Ack_notice_Success);
						deviceServer.lookRealData(true, deviceServer
								.getDeviceState(), lookRealDataCB);
						break;
					}
				}

			}
				break;
			// State 66 locks start and runs the connecting animation. During collection, servers
			// other than OnlyNoxServer return to the start page in that locked state. Servers
			// other than phone or OnlyNoxServer show loaders, and OnlyRODeviceServerImpi starts
			// the 30 s timeout.
			case 66:
				mainActivity.removeBleConnectException();
				if( collState!=1	){
				clearSleeing();
				showMsgStart.setVisibility(View.INVISIBLE);
				canClickStartSleep.setTag("1");
				animUtill.beginAnim_conning(ivSleepLabel, mainActivity);}
				
				if (collState == 1) { 
					
					if( !(deviceServer instanceof OnlyNoxServer)){
					initStart(true);
					clearSleeing();
					showMsgStart.setVisibility(View.INVISIBLE);
					canClickStartSleep.setTag("1");
					animUtill.beginAnim_conning(ivSleepLabel, mainActivity);}
					if( !(deviceServer instanceof AppDeviceServerImpi)
							&& !(deviceServer instanceof OnlyNoxServer)){
						animLoadBegin(true);
					}
					if (deviceServer instanceof OnlyRODeviceServerImpi) {
						sleepHandler.postDelayed(connectTimeoutTask,
								30000);
					}
				}
				break;
			// State 67 unlocks start, shows the BLE exception and refreshes the page.
			case 67: {
				canClickStartSleep.setTag(null);
				RestonAutoStartDialog.dismissRestonAutoStartDialog();

				mainActivity.addBleConnectException();
				animUtill
						.stopAnim_conning (ivSleepLabel);

				initDeviceState();
				LogUtil.showMsg(TAG
						+ " sleephandler connect fail TryTimes:"
						+ TryTimes);

				// After the first manual retry (1), a dialog offers one more. Its yes-button
				// raises the count to 2 and logs in again, so a second failure shows the full
				// dialog.
				if (TryTimes == 1) {

					final YesNoDialog dialog = new YesNoDialog(
							mainActivity);
					dialog.setInfo(0, R.string.retry_connect);
					dialog.setBtnLabel(R.string.ok, R.string.cancel);
					dialog.setOnNoBtnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							TryTimes = 0;
						}
					});
					dialog.setOnYesBtnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							dialog.dismiss();
							TryTimes++ ;
							
							LoginHelper.connAndLogin(socketHandler);

						}
					});
					dialog.show();

				} else if (TryTimes == 2) {
					showFullDialog(R.string.TryConnAgainErrTitile, R.drawable.img_bluetooth,
							R.string.TryConnAgainErrContent,
							mainActivity) ;
				}

			}
				break;
			// State 68 unlocks start, shows the device exception and the not-connected text, and
			// returns to the start page.
			case 68: {
				canClickStartSleep.setTag(null);
				mainActivity
						.addException(R.drawable.bg_reston_no_link);
				animUtill
						.stopAnim_conning( ivSleepLabel);
				showMsgStart.setVisibility(View.VISIBLE);
				showMsgStart.setText(R.string.deviceNoConn);
				initStart(true);
				SleepLog.e("ron", "DeviceServer.ConnState_OFF");
			}

				break;

			}}

	/**
	 * Sets the final visibility of an animated view and chains the start sequence. gon2Visable
	 * means the view ends VISIBLE. Otherwise it ends INVISIBLE when userInVisable is set and GONE
	 * when it is not.
	 */
	class SleepAnimLis implements Animation.AnimationListener {
		private View img;
		private boolean gon2Visable;
		private boolean userInVisable;

		SleepAnimLis(View img, boolean gon2Visable) {
			this.img = img;
			this.gon2Visable = gon2Visable;
		}

		SleepAnimLis(View img, boolean gon2Visable, boolean userInVisable) {
			this.img = img;
			this.gon2Visable = gon2Visable;
			this.userInVisable = userInVisable;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (gon2Visable) {
				img.setVisibility(View.VISIBLE);
			} else if (userInVisable) {
				img.setVisibility(View.INVISIBLE);
			} else {
				img.setVisibility(View.GONE);
			}
			// When the last button has collapsed, success switches to the sleeping page,
			// subscribes to realtime data and marks collection 1. Any other result regrows the
			// buttons.
			if (img == iv_start5 && !gon2Visable) {
				// 最后一个按钮收起后，根据开始睡眠结果切换界面
				if (executeSuccess == 0) {
					executeSuccess = -2;
					setStartSleepLL(View.GONE);
					LeaveBedView.setVisibility(View.GONE);
					sleeping.setVisibility(View.VISIBLE);
					getUp.setVisibility(View.GONE);
					startSleepingAnim();
					deviceServer.lookRealData(true, deviceServer.getDeviceState(),
							lookRealDataCB);
					deviceServer.setCollectState((byte) 1, false);
				} else {
					StartAnim(false);
				}
			} else if (img == iv_start2 && gon2Visable) {
				// When button 2 has regrown, a pending failure text is shown once and
				// executeSuccess goes back to -2.
				if (executeSuccess != -2 && executeSuccess != 0) {
					sleepHandler.obtainMessage(ShowToast, executeResultStr).sendToTarget();
					executeSuccess = -2;
				}
			} else if (img == layout_realtime_bg) {
				// The background's end schedules the breathing pulse 2 s later, and shows
				// RealtimeGuide while the "realTimeGuide" preference in "guide" is still true.
				sleepHandler.sendEmptyMessageDelayed(DataComeing, 2000);
				boolean realtimeGuideShow = mainActivity.getSharedPreferences("guide", Context.MODE_PRIVATE)
						.getBoolean("realTimeGuide", true);
				if (realtimeGuideShow) {
					RealtimeGuide realtimeGuide = new RealtimeGuide(mainActivity);
					realtimeGuide.show();
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			LogCustom.e(TAG, "---onAnimationStart---img:" + img + ",gon2Visable:" + gon2Visable
					+ ",userInVisable:" + userInVisable);
			if (gon2Visable) {
				if (userInVisable) {
					img.setVisibility(View.INVISIBLE);
				} else {
					img.setVisibility(View.GONE);
				}
			} else {
				img.setVisibility(View.VISIBLE);
			}
		}
	}
}
