/*
 * Hosts the app's main screen inside a sliding left menu: a header bar, a strip of exception
 * icons, a bottom radio group for week and month reports, and one fragment container. That
 * container is swapped between the live sleep view, day, week and month reports, the sleep helper,
 * device and settings pages. The launching Intent picks the first content: with no FriendReport
 * extra it opens a tab (real-time by default), otherwise one report view with a back arrow in
 * place of the menu button. Screen, Home-key, Bluetooth, network, time-zone and 12/24-hour events
 * schedule or cancel a delayed disconnect of the shared device server, trigger reconnects, push
 * locally pending configs to the server and add or remove ids in the static exceptDrawable list.
 * Report paging and date picks reach the fragments as SelectTime broadcasts on fixed action names,
 * and Report_Mark decides which action those broadcasts use.
 */
package com.drarono.eonreston.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.BaseClock;
import com.drarono.eonreston.bean.SleepHelperConfig;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.bitmaputil.RoundedBitmapDisplayer;
import com.drarono.eonreston.config.SleepConfig;
import com.drarono.eonreston.dao.SummaryDao;
import com.drarono.eonreston.fragment.BaseFragment;
import com.drarono.eonreston.fragment.DayReportFragment;
import com.drarono.eonreston.fragment.DaySummaryScorePoint;
import com.drarono.eonreston.fragment.LoopFragment;
import com.drarono.eonreston.fragment.MonthBrowseFragment;
import com.drarono.eonreston.fragment.MonthCommFragment;
import com.drarono.eonreston.fragment.MyDeviceFragment;
import com.drarono.eonreston.fragment.RealSleepAndDayReportFragment;
import com.drarono.eonreston.fragment.SettingFragment;
import com.drarono.eonreston.fragment.SleepFragment;
import com.drarono.eonreston.fragment.SleepHelperFragment;
import com.drarono.eonreston.fragment.SlidingLeftFragment;
import com.drarono.eonreston.fragment.WeekBrowseFragment;
import com.drarono.eonreston.fragment.WeekCommFragment;
import com.drarono.eonreston.server.DayServer;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.HistoryDataServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.AppDeviceServerImpi;
import com.drarono.eonreston.server.impl.LightAndRODeviceServer;
import com.drarono.eonreston.server.impl.OnlyNoxServer;
import com.drarono.eonreston.server.impl.OnlyRODeviceServerImpi;
import com.drarono.eonreston.ui.guide.LeftMenuGuide;
import com.drarono.eonreston.ui.help.AutoStartHelper;
import com.drarono.eonreston.ui.help.ClockHelper;
import com.drarono.eonreston.ui.help.ExceptList;
import com.drarono.eonreston.ui.help.LoginHelper;
import com.drarono.eonreston.ui.help.MainActivityHead;
import com.drarono.eonreston.ui.help.RamRecallUtil;
import com.drarono.eonreston.ui.help.SleepHelperService;
import com.drarono.eonreston.ui.help.SleepRemindHelper;
import com.drarono.eonreston.utils.DensityUtil;
import com.drarono.eonreston.utils.DialogCreatUtil;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.FragCallBack;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.NetWorkUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeFormatTask;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.utils.TraceLog;
import com.drarono.eonreston.utils.UpLoadTimeZone;
import com.drarono.eonreston.utils.ViewHolder;
import com.drarono.eonreston.view.ShareDialog;
import com.drarono.eonreston.view.TipsDialog;
import com.drarono.eonreston.view.calendar.Cell;
import com.drarono.eonreston.view.calendar.PopCalendarView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.facebook.controller.UMFacebookHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MainActivity extends SlidingFragmentActivity {

	/**
	 * Drawable ids of the exception icons currently listed. The list is static, so it is shared by
	 * every MainActivity instance and outlives any one of them. addException adds an id at most
	 * once and removeException drops it, each then refreshing excepAdapter if one exists.
	 */
	public static final ArrayList<Integer> exceptDrawable = new ArrayList<Integer>();
	
	private static final String TAG=MainActivity.class.getSimpleName();
	/**
	 * Tab ids used by showTab, curTab and the tabIndex extra; TAB_SLEEP_REALTIME is what
	 * initIntent uses when the extra is absent.
	 */
	public static final byte TAB_SLEEP_REPORT=0,TAB_SLEEP_HELPER=1,TAB_MYDEVICE=2,TAB_SETTING=3,TAB_SLEEP_REALTIME=4;
	/**
	 * Report_Mark is the report kind (Report_Day, Report_week or Report_month) that the header
	 * report button, the date popup and the paging broadcasts act on; it starts at 2, which is
	 * Report_week. Reprot_Fragment_Mark is set by each report-init method to 17, 18, 32 or 33 and
	 * is read back through getReport_Fragment_Mark.
	 */
	private byte Report_Mark=2 ,Reprot_Fragment_Mark=0;
	public static final byte Exception_DeviceNoConn=4, Exception_DeviceLowPower=5;
	public static final byte Report_Day=1, Report_week=2, Report_month=3;
	/**
	 * AloneReport_Day is used both as a FriendReport extra value and as an initMainHead tag, so it
	 * must stay distinct from the RightBtn_ values and from -1.
	 */
	public static final byte AloneReport_Day=17;
	public static final String FriendReport = "FriendReport";
	public static final String AloneReportDayTime = "AloneReportDayTime";
	public static final int NotFriend = -1;
	/**
	 * Tags stored on ivRight; onClickListener unboxes the tag as a Byte and switches on it to
	 * decide what the right header button does.
	 */
	public static final byte RightBtn_AynData=6, RightBtn_Shareed=7, RightBtn_addDevice=8, RightBtn_app_monitor=9;
	private SlidingMenu sm;
	private MainActivityHead headUtil;// 头部View的操作工具类
	public ExceptList excepAdapter;
	public View header_main;
	public View header_score;
	private UMSocialService mController;
	public ImageLoader imageLoader;
	private RadioGroup reportBottom;
	private RadioButton reportBottomLeft;
	private RadioButton reportBottomRight;
	private FragCallBack fragCallback;
	public ImageView ivLeft;
	public ImageView left_back;
	private ImageButton ivRight;
	private Gallery excepList;
	public ImageView ivIndicator;
	private FrameLayout frameLayout;
	private SlidingLeftFragment slidingLeft;
	private ImageButton btnReport;
	private Class<?> fragClass;
	private DayServer.DataBean dayDataBean;
	private boolean isWeek=false;
	private PopupWindow datePop;
	private TextView pop_showTime;
	private TextView popTitle;
	private CalendarAdapter weekAdapter;
	private PopCalendarView calendarview;
	/**
	 * -1 until a tab is first shown, so the first showTab call never counts as picking the same
	 * tab again.
	 */
	private int curTab=-1;
	/**
	 * NotFriend on the user's own main screen; otherwise the report kind read from the
	 * FriendReport extra, which swaps the menu button for a back arrow, changes Back-key handling
	 * and skips the receiver teardown in onDestroy.
	 */
	protected int friendReportIndex=-1;
	/**
	 * Main-thread handler that holds the pending disconnectTask and the delayed Nox reconnect from
	 * screenTurnOn; onResume removes disconnectTask from it.
	 */
	private final Handler handler = new Handler();
	private boolean lifeIsOnResume=false;//Activity生命周期在onResume()方法中
	public static boolean app2Background=false;
	/**
	 * Runs after the delay set in app2Home unless onResume removed it first. A Nox-only server is
	 * just closed; a light-and-RO server is closed and every activity is popped; any other server
	 * is closed only when no device upgrade is running and smart stop is off or the sleep helper
	 * has finished, after which the battery icons are cleared and SleepFragment is allowed to show
	 * its exit option.
	 */
	private Runnable disconnectTask=new Runnable() {
		@Override
		public void run() {
			DeviceServer deviceServer=SleepApplication.getScreenManager().getDeviceServer();
			String log=TAG+" disconnectTask restonUpgrad:"+GlobalInfo.RESTON_UPGRADING
					+",smartStop:"+GlobalInfo.sleepConfig.isSmartStop()+",over:"+SleepHelperService.isSleepHelperOver()
					+",server:"+deviceServer;
			LogUtil.showMsg(log);
			LogUtil.logTemp(log);
			if(deviceServer!=null&&deviceServer instanceof OnlyNoxServer){
				deviceServer.closeServer();
			}else if(deviceServer!=null&&deviceServer instanceof LightAndRODeviceServer){
				deviceServer.closeServer();
				SleepApplication.getScreenManager().popAllActivity();
			}else if(!GlobalInfo.RESTON_UPGRADING&&(!GlobalInfo.sleepConfig.isSmartStop()||SleepHelperService.isSleepHelperOver())){
				LogUtil.showMsg(TAG+" disconnectTask disconnect Ble-------------");
				SleepApplication.getScreenManager().getDeviceServer().closeServer();
				removeBleBatteryException();
				SleepFragment.showCanExit=true;
			}
			
		}
	};
	
	private ExceptList.ExceptionIconClickListener exceptionIconClickListener=new ExceptList.ExceptionIconClickListener() {
		
		@Override
		public void onExceptionIconClick(View view,int iconRes) {
			// Shows the explanation dialog anchored at the tapped icon for the four icon ids
			// listed here; any other id, such as the pillow icons, opens nothing.
			switch(iconRes){
			case R.drawable.bg_reston_no_link:
				DialogUtil.showException(MainActivity.this, R.string.exception_reston_not_connect_title,
						R.string.exception_reston_not_connect_content, view);
				break;
			case R.drawable.bg_low_power:
				DialogUtil.showException(MainActivity.this, R.string.exception_low_power_title,
						R.string.exception_low_power_content, view);
				break;
			case R.drawable.bg_no_wify:
				DialogUtil.showException(MainActivity.this, R.string.exception_no_network_title,
						R.string.exception_no_network_content, view);
				break;
			case R.drawable.bg_luna_nolink:
				DialogUtil.showException(MainActivity.this, R.string.Except_NoxNoConn,
						R.string.Except_NoxNoConnContent, view);
				break;
			}
		}
	};
	/***
	 * 年视图周视图选中点的监听
	 */
	private RadioGroup.OnCheckedChangeListener onGroupCheck = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			Integer.parseInt(group.getTag().toString());
			// The radio group only swaps fragments for week and month reports: the left button
			// opens the browse fragment and the right one the comparison fragment of the current
			// Report_Mark; a day mark does nothing.
			switch (Report_Mark) {
			case Report_week:
				if (checkedId == R.id.rb_left_report) {
					initWeekReportFragment_Browse();
				} else {
					initWeekReportFragment_Right();
				}
				break;
			case Report_month:
				if (checkedId == R.id.rb_left_report) {
					initMonthReportFragment_Browse();
				} else {
					initMonthReportFragment_Right();
				}
				break;
			}
		}
	};
	/**
	 * Time of the report currently shown, in seconds, as createDayPop converts it with
	 * second2Millis. 0 means nothing chosen yet; initReport resets it to 0 whenever the report
	 * kind changes.
	 */
	private int currentShowUITime=0;
	public void setCurrentShowUITime(int currentShowUITime){
		this.currentShowUITime=currentShowUITime;
		SleepLog.e(getClass(), "setCurrentShowUITime："+currentShowUITime);
	}
	public void setFragCallBack(FragCallBack fcb) {
		this.fragCallback = fcb;
	}
	public int getCurrentShowUITime(){return currentShowUITime;}
	/**
	 * Layout click handler that hands back navigation to the current fragment callback; it does
	 * nothing when no callback is set or the callback cannot go back.
	 */
	public void fragBack(View v) {
		if (fragCallback != null && fragCallback.canGoBack()) {
			fragCallback.goBack();
		}
	}
	public byte getReport_Fragment_Mark() {
		return Reprot_Fragment_Mark;
	}
	
	public void setReport_Fragment_Mark(byte mark) {
		this.Reprot_Fragment_Mark = mark;
	}
	
	public byte getReportMark() {
		return Report_Mark;
	}

	/**
	 * Builds, but does not show, the month calendar popup used for day reports; dateOnClick shows
	 * it. Tapping a cell with score 0 only shows a no-data toast, while any other cell broadcasts
	 * its start time as SelectTime on the day report action and closes the popup.
	 */
	private void createDayPop() {
		View v = LayoutInflater.from(this).inflate(R.layout.calendar_day, null);
		calendarview = (PopCalendarView) v.findViewById(R.id.calendar);
		pop_showTime = (TextView) v.findViewById(R.id.tv_showTime);
		int time=getCurrentShowUITime();
		// Values under 100 mean no report time has been set, so the calendar opens on the current
		// time in seconds. Otherwise it opens 21600 s (six hours) before the shown report's time;
		// a shown time of 1,000,000 s opens the calendar at 978,400 s.
		if(time<100){
			time=(int) (new Date().getTime()/1000);
		}else{
			time-=60*60*6;// 往前推6小时（秒）
		}
		View today=v.findViewById(R.id.tv_goToday);
		today.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The today button sends SelectTime 1000, the same value showTab sends when the
				// real-time tab is picked a second time.
				int data=1000;
				String action = "RealSleepAndDayReportFragment";
				Intent in = new Intent(action);
				in.putExtra("SelectTime", data);
				sendBroadcast(in);
				datePop.dismiss();
			}
		});
		// A friend's day report gets no today button, though the space stays reserved because the
		// view is INVISIBLE.
		if(friendReportIndex==Report_Day){
			today.setVisibility(View.INVISIBLE);
		}
		// setPop_showTime below writes into pop_showTime, so it can only run after the lookup
		// above; it is passed -100 as its zone id, as CalendarForwordClick does.
		calendarview.setActiveCalendar(TimeUtill.second2Millis(time));
		calendarview.setTimeInMillis(TimeUtill.second2Millis(time),false);
		setPop_showTime(TimeUtill.second2Millis(time),-100.0F);
		datePop = new PopupWindow(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		calendarview.setOnCellTouchListener(new PopCalendarView.OnCellTouchListener() {
			@Override
			public void onTouch(Cell cell) {
				if(cell.getScore()==0){
					Toast.makeText(MainActivity.this, getResources().getString(R.string.sorry_noDate), Toast.LENGTH_SHORT).show();
					return;
				}
				int data=cell.getOneStart();
				String action = "RealSleepAndDayReportFragment";
				Intent in = new Intent(action);
				in.putExtra("SelectTime", data);
				sendBroadcast(in);
				datePop.dismiss();
			}
		});
	}

	/**
	 * Builds the week or month picker popup for a year. maxWeek 12 selects month mode with a 120
	 * dp tall popup; any other value selects week mode at 300 dp; both are 320 dp wide. isWeek set
	 * here is also read by getWeekWithedData and CalendarAdapter.setShowDateYear, so it must be
	 * set before they run.
	 */
	public void createPop(int year, int maxWeek) {
		if (maxWeek == 12) {
			isWeek=false;
		}else{
			isWeek=true;
		}
		final View v = LayoutInflater.from(this).inflate(R.layout.calendar_month,
				null);
		final int width=DensityUtil.dip2px(SleepApplication.getScreenManager(), 320);
		if(isWeek){
			final int height=DensityUtil.dip2px(SleepApplication.getScreenManager(), 300);
			datePop = new PopupWindow(v, width, height, true);
		}else{
			final int height=DensityUtil.dip2px(SleepApplication.getScreenManager(), 120);
			datePop = new PopupWindow(v, width, height, true);
		}
		GridView grid = (GridView) v.findViewById(R.id.gridView);
		// maxWeek is only the starting cell count; updateWeekCalendar replaces it through
		// setShowDateYear with the number of weeks in that year, or 12 in month mode.
		weekAdapter = new CalendarAdapter(maxWeek);
		grid.setAdapter(weekAdapter);
		popTitle = (TextView) v.findViewById(R.id.tv_showTime);
		// The pre-draw listener removes itself on its first call and returns true, so the first
		// frame draws normally and later frames do not call it.
		v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				v.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
		// CalendarAdapter compares each entry with its year*100 + number cell code, so entries are
		// expected in that form; a null list is allowed and only logs a size of -1.
		List<Integer> list=getWeekWithedData(year);
		int size=list==null?-1:list.size();
		LogUtil.showMsg(TAG+" createPop listsize:"+size);
		updateWeekCalendar(year,list);
	}
	
	/**
	 * 更新睡眠日月年选择时候的日历
	 * @param year
	 * @param data
	 */
	public void updateWeekCalendar(int year,List<Integer> data){
		if(weekAdapter!=null){
			weekAdapter.setData(data);
			weekAdapter.setShowDateYear(year);
			weekAdapter.notifyDataSetChanged();
			popTitle.setText(String.valueOf(year));
		}
	}
	
	public List<Integer> getWeekWithedData(int year){
		SummaryDao dao=new SummaryDao();
		// Queries the summary table for the current user, week numbers or months depending on
		// isWeek.
		return isWeek?dao.getWeekWithData(year,GlobalInfo.userInfo.userId):dao.getMonthWithData(year, GlobalInfo.userInfo.userId);
	}
	
	public int getCurTab() {
		return curTab;
	}
	
	public int getFriendReportIndex() {
		return friendReportIndex;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SleepLog.e(getClass(), "onCreate(Bundle savedInstanceState)");
		String log=TAG+" onCreate------------server:"+SleepApplication.getScreenManager().getDeviceServer();
		LogUtil.showMsg(log);
		LogUtil.logTemp(log);
		SleepApplication.getScreenManager().pushActivity(this);
		// Turns on the check in doIgoneRom, which onResume runs to restart from the splash screen
		// when no device server exists.
		igoneRom(true);
		initShareSDKInfo();
		initMenu();
		initViews();
		DeviceServer server=SleepApplication.getScreenManager().getDeviceServer();
		// The helper service and the screen, power, Home-key and network receivers are set up
		// under this NotFriend test; onDestroy unregisters them under the same test on
		// friendReportIndex.
		if(getFriendReportIndex()==NotFriend){
			Intent service=new Intent(this,SleepHelperService.class);
			startService(service);
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			filter.addAction("com.medicatech.pelrerex.RestOn_LowPower");
			filter.addAction("com.medicatech.pelrerex.RestOn_FullPower");
			filter.addAction("Pelrerex_Screen_off");
			registerReceiver(screenReceiver, filter);
			// Bluetooth state is watched only with no device server or an RO-only one; onDestroy
			// unregisters btReceiver only for an RO-only server and inside a try block.
			if(server==null||server instanceof OnlyRODeviceServerImpi){
				IntentFilter btFilter=new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				registerReceiver(btReceiver, btFilter);
			}
			IntentFilter Net_filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(netStateReceiver, Net_filter);
		}
		initIntent(getIntent());
		new HistoryDataServer(1).downHistoryLost();
		IntentFilter timeZoneFilter=new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(timeZoneReceiver, timeZoneFilter);
		//上传时区
		UpLoadTimeZone upLoadTime = new UpLoadTimeZone();
		upLoadTime.uploadTimeZone();
		//监听24小时
		getContentResolver().registerContentObserver(Settings.System.getUriFor("time_12_24"), true, timeFormatObserver);
		boolean is24Hour=TimeUtill.HourIs24();
		int timeFormat=is24Hour?24:12;
		new TimeFormatTask(timeFormat).start();
	}
	private void initIntent(Intent intent){
		// FriendReport is read as a byte with NotFriend (-1) as default, so a missing extra gives
		// the user's own screen, where tabIndex (default TAB_SLEEP_REALTIME) picks the tab. Each
		// other listed value hides the menu button, shows the back arrow, sets a header mode and
		// opens one report; an unlisted value leaves the content as it was. Runs from onCreate and
		// again from onNewIntent.
		friendReportIndex=intent.getByteExtra(FriendReport, (byte)NotFriend);
		switch (friendReportIndex) {
		case NotFriend:
			int tabIndex=intent.getByteExtra("tabIndex", TAB_SLEEP_REALTIME);//默认去实时监测反馈
			LogUtil.showMsg(TAG+" initIntent tabIndex:"+tabIndex+",ct:"+curTab);
			// The real-time view is rebuilt directly rather than through showTab, so a repeated
			// intent recreates the fragment instead of taking showTab's same-tab broadcast branch.
			if(tabIndex==TAB_SLEEP_REALTIME){
				ivLeft.setVisibility(View.VISIBLE);
				left_back.setVisibility(View.INVISIBLE);
				initSleepFragment(true);
				headUtil.initHead((byte) 1);
			}else {
				showTab(tabIndex);
			}
			break;
		case Report_Day:
			ivLeft.setVisibility(View.INVISIBLE);
			left_back.setVisibility(View.VISIBLE);
			headUtil.initHead((byte) 3);
			initSleepFragment(false);
			break;
		case Report_week:
			ivLeft.setVisibility(View.INVISIBLE);
			left_back.setVisibility(View.VISIBLE);
			headUtil.initHead((byte) 4);
			initWeekReportFragment_Browse();
			break;
		case Report_month:
			ivLeft.setVisibility(View.INVISIBLE);
			left_back.setVisibility(View.VISIBLE);
			headUtil.initHead((byte) 5);
			initMonthReportFragment_Browse();
			break;
		case AloneReport_Day:
			ivLeft.setVisibility(View.INVISIBLE);
			left_back.setVisibility(View.VISIBLE);
			headUtil.initHead((byte) 6);
			initAloneDayFragment();
			break;
		}
	}
	/**
	 * 改变成员头像的边框
	 * @param isWhiteBlock
	 */
	public void setMemberIcon2BlockWhite(boolean isWhiteBlock){
		// Redraws the user's round avatar on ivLeft, with a white border when isWhiteBlock is
		// true. Friend screens and a paused activity are skipped. The options are also stored on
		// the screen manager, and the left menu refreshes its own member icon only when an avatar
		// URL is present.
		if(getFriendReportIndex()!=NotFriend){
			return;
		}
		//保证在前台
		if(!lifeIsOnResume){
			return;
		}
		// Disk cache only, no memory cache; the default icon stands in while loading, for an empty
		// URL and on failure.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_icon).showImageForEmptyUri(R.drawable.default_icon).showImageOnFail(R.drawable.default_icon)
				.cacheInMemory(false).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(isWhiteBlock)).build();
		SleepApplication.getScreenManager().setImageOption(options);
		if(!TextUtils.isEmpty(GlobalInfo.userInfo.picUrl)){
			imageLoader.displayImage(GlobalInfo.userInfo.picUrl, ivLeft, options);
			slidingLeft.notifyMemberIcon();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Removing the pending disconnectTask means returning within the app2Home delay keeps the
		// device connected; the avatar border is then drawn white when the phone is offline.
		handler.removeCallbacks(disconnectTask);
		lifeIsOnResume=true;
		app2Background=false;
		setMemberIcon2BlockWhite(!NetWorkUtil.isNetworkConnected(this));
		LogUtil.showMsg(TAG+" onResume----------");
		LogCustom.e(TAG, "----onResume-----");
		doIgoneRom();
	}
	@Override
	protected void onPause() {
		super.onPause();
		lifeIsOnResume=false;
		app2Background=true;
		LogUtil.showMsg(TAG+" onPause----------");
		LogCustom.e(TAG, "----onPause-----");
	}
	
	/**
	 * Schedules disconnectTask when the screen goes off or Home is pressed, only while the
	 * server's connection state is 65. Any earlier pending task is removed first, so repeated
	 * events restart the timer instead of stacking. The delay is 180000 ms (3 minutes) for RO-only
	 * and light-and-RO servers and 2700000 ms (45 minutes) for Nox-only; other server types get no
	 * task.
	 */
	private void app2Home(){
		DeviceServer server=SleepApplication.getScreenManager().getDeviceServer();
		String log=TAG+" app2Home server:"+server;
		LogUtil.logTemp(log);
		if(server!=null&&server.getConnState()==65){
			handler.removeCallbacks(disconnectTask);
			if(server instanceof OnlyRODeviceServerImpi){
				handler.postDelayed(disconnectTask, 180000L);
			}else if(server instanceof OnlyNoxServer){
				handler.postDelayed(disconnectTask, 2700000L);
			}else if(server instanceof LightAndRODeviceServer){
				handler.postDelayed(disconnectTask, 180000L);
			}
		}
	}

	/**
	 * Registers the sharing platforms on the social SDK controller later handed to ShareDialog:
	 * the WX circle handler and QQ SSO handler on a Simplified Chinese locale, Facebook and
	 * Twitter otherwise. The SDK's toasts and logging are switched off first.
	 */
	private void initShareSDKInfo() {
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		mController.getConfig().closeToast();//关闭toast提示 只显示分享图标
		Log.LOG=false;//关闭SDK日志
		if (SleepUtil.isSimpleChinese(this)) {
			// *************************添加微信朋友圈************************//
			// 朋友圈
			String appId = getString(R.string.weixin_appid);
			String appSecret = "YOUR_WEIXIN_APP_SECRET";
			UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecret);
			wxCircleHandler.setToCircle(true);
			wxCircleHandler.addToSocialSDK();
			// 添加QQ平台
			appId = "YOUR_QQ_APP_ID";
			appSecret = "YOUR_QQ_APP_KEY";
			// 添加QQ登录
			UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, appId,appSecret);
			qqSsoHandler.addToSocialSDK();
		} else {
			UMFacebookHandler mFacebookHandler=new UMFacebookHandler(this);
			mFacebookHandler.addToSocialSDK();
			String appKey="com.umeng.share";
			mController.getConfig().supportAppPlatform(this, SHARE_MEDIA.TWITTER, appKey, true);
		}
	}

	/**
	 * Reapplies the stored screen brightness when it is non-zero, then routes the new intent
	 * through initIntent exactly as onCreate does.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String log=TAG+" onNewIntent light:"+GlobalInfo.screenLight+",server:"+SleepApplication.getScreenManager().getDeviceServer();
		LogUtil.showMsg(log);
		LogUtil.logTemp(log);
		if(GlobalInfo.screenLight!=0){
			SleepUtil.setScreenBrightness(this, GlobalInfo.screenLight);
		}
		initIntent(intent);
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogCustom.e(TAG, "---onActivityResult--requestCode: "+requestCode+"   resultCode:  "+resultCode+"    data: "+data);
		// Each result first goes to the SSO handler registered for its request code, so sharing
		// logins can finish before the app's own codes are checked.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		LogUtil.showMsg(TAG+" onActivityResult req:"+requestCode+",res:"+resultCode+",ssoHandler:"+ssoHandler);
		// Request 2457 records whether enabling Bluetooth was refused. OK, or a cancel on the
		// model that SleepUtil.isSamsungNote3 detects, clears the refusal and
		// SleepFragment.TryTimes; any other result marks it refused and sets the server's
		// connection state to 68. Request 4112 with OK shows a single-button device-disconnected
		// dialog.
		if(requestCode==2457){
			if(SleepUtil.isSamsungNote3()&&resultCode==Activity.RESULT_CANCELED){
				SleepFragment.TryTimes=0;
				isRefuseOpenBt=false;
			}else if(resultCode==Activity.RESULT_OK){
				SleepFragment.TryTimes=0;
				isRefuseOpenBt=false;
			}else {
				isRefuseOpenBt=true;
				SleepApplication.getScreenManager().getDeviceServer().setConnState((byte)68);
			}
		}else if(requestCode==4112){
			if(resultCode==Activity.RESULT_OK){
				DialogCreatUtil createUtil=new DialogCreatUtil();
				createUtil.showSingleBtnDialog(null, getResources().getString(R.string.deviceBreakConn), this);
			}
		}
	}

	/**
	 * Must run after setContentView in initMenu. Every header view shares onClickListener, which
	 * tells them apart by identity or view id; ivRight starts tagged RightBtn_Shareed so a click
	 * before any initMainHead call opens sharing.
	 */
	private void initViews() {
		headUtil = new MainActivityHead(this, onClickListener);
		headUtil.initHead((byte) 1);
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		left_back = (ImageView) findViewById(R.id.iv_left_back);
		left_back.setOnClickListener(onClickListener);
		ivRight = (ImageButton) findViewById(R.id.iv_right);
		ivRight.setTag(RightBtn_Shareed);
		ivRight.setOnClickListener(onClickListener);
		excepList = (Gallery) findViewById(R.id.exceptList);
		btnReport = (ImageButton) findViewById(R.id.btn_report_week);
		btnReport.setOnClickListener(onClickListener);
		ivIndicator= (ImageView) findViewById(R.id.iv_indicator);
		frameLayout = (FrameLayout) findViewById(R.id.frag_frame);
		ivLeft.setOnClickListener(onClickListener);
		header_main = findViewById(R.id.layout_header);
		header_score = findViewById(R.id.layout_score_analy);
		View btnShare=findViewById(R.id.btn_share);
		btnShare.setOnClickListener(onClickListener);
		reportBottom = (RadioGroup) findViewById(R.id.rg_report);
		reportBottomLeft = (RadioButton) findViewById(R.id.rb_left_report);
		reportBottomRight = (RadioButton) findViewById(R.id.rb_right_report);
		reportBottom.setTag((byte) 2);
	}
	
	/**
	 * Previous and next arrows of the day calendar. For Report_Day it moves the popup calendar by
	 * -1 or +1 month through TimeUtill.MonthAdd, passing the current DST offset, and refreshes the
	 * title; week and month marks ignore the arrows.
	 */
	public void CalendarForwordClick(View v){
		if(v.getId()==R.id.ib_forword){
			switch (Report_Mark) {
			case Report_week:
				break;
			case Report_month:
				break;
			case Report_Day:
				if(calendarview!=null){
					calendarview.setTimeInMillis(TimeUtill.MonthAdd(calendarview.getDate().getTimeInMillis(), -1, -100, calendarview.getDate().get(Calendar.DST_OFFSET)), false);
					setPop_showTime(calendarview.getDate().getTimeInMillis(),-100.0F);
				}
				break;
			}
		}else if(v.getId()==R.id.ib_next){
			switch (Report_Mark) {
			case Report_week:
				break;
			case Report_month:
				break;
			case Report_Day:
				if(calendarview!=null){
					calendarview.setTimeInMillis(TimeUtill.MonthAdd(calendarview.getDate().getTimeInMillis(), 1, -100, calendarview.getDate().get(Calendar.DST_OFFSET)), false);
					setPop_showTime(calendarview.getDate().getTimeInMillis(),-100.0F);
				}
				break;
			}
		}
	}
	
	/**
	 * Writes the day popup's title from a time in milliseconds: year/month on Simplified Chinese,
	 * month then year otherwise. The time is shifted by TimeUtill.getDst for the given zone id
	 * before year and month are read. Only Report_Day writes anything, and pop_showTime exists
	 * only after createDayPop.
	 */
	public void setPop_showTime(long time, float timezoneId) {
		switch (Report_Mark) {
		case Report_week:
			break;
		case Report_month:
			break;
		case Report_Day:
			Calendar c=TimeUtill.getCalendar((int) timezoneId);
			c.setTimeInMillis(TimeUtill.getDst(timezoneId)+time);
			int year=c.get(Calendar.YEAR);
			StringBuffer sb=new StringBuffer();
			if(SleepUtil.isSimpleChinese(this)){
				sb.append(year);
				sb.append("/");
				sb.append(TimeUtill.getMonthName(this,c.get(Calendar.MONTH)));
			}else{
				sb.append(TimeUtill.getMonthName(this,c.get(Calendar.MONTH)));
				sb.append(" ");
				sb.append(year);
			}
			pop_showTime.setText(sb.toString());
			break;
		}
		
	}
	/**
	 * Sets up the right header button, the report button and the exception strip. The switch picks
	 * the right button's picture and behaviour from RightBtnTag; the leftIsShow block then
	 * overrides visibility for report screens. Without leftIsShow, the sync button is hidden while
	 * the server's collect state is 1.
	 */
	public void initMainHead(boolean leftIsShow, byte RightBtnTag) {
		SleepLog.e(getClass(), "initMainHead:" + RightBtnTag);
		ivRight.setTag(RightBtnTag);
		changeFlipPager(false,false);
		switch (RightBtnTag) {
		// -1, used by the settings tab, hides both the right button and the report button.
		case -1:
			setRightBtnVisible(false);
			btnReport.setVisibility(View.GONE);
			break;
		case RightBtn_AynData:
			ivRight
					.setBackgroundResource(R.drawable.bg_syn_history);
			btnReport.setVisibility(View.GONE);
			showExceptions(true);
			break;
		case RightBtn_Shareed:
			setRightBtnVisible(true);
			ivRight.setBackgroundResource(R.drawable.share_bg);
			excepList.setVisibility(View.GONE);
			btnReport.setVisibility(View.GONE);
			break;
		case RightBtn_addDevice:
			setRightBtnVisible(true);
			ivRight.setBackgroundResource(R.drawable.iv_add_bg);
			btnReport.setVisibility(View.GONE);
			break;
		case RightBtn_app_monitor:
			ivRight.setBackgroundResource(R.drawable.empt_right_img);
			btnReport.setVisibility(View.GONE);
			showExceptions(true);
			break;
		// The alone day report is retagged RightBtn_Shareed, so onClickListener treats a click as
		// share.
		case AloneReport_Day:
			setRightBtnVisible(true);
			ivRight.setTag(RightBtn_Shareed);
			ivRight.setBackgroundResource(R.drawable.share_bg);
			excepList.setVisibility(View.GONE);
			btnReport.setVisibility(View.GONE);
			changeFlipPager(false,false);
			break;
		}
		// 报告自己的子模块
		if (leftIsShow) {
			// Visibility per screen: an alone day report shows the right button and hides the
			// report button; a friend's day report shows only the report button; the user's own
			// screen shows the report button only on the real-time tab; friend week or month
			// reports hide both.
			if(friendReportIndex==AloneReport_Day){
				setRightBtnVisible(true);
				btnReport.setVisibility(View.INVISIBLE);
				excepList.setVisibility(View.GONE);
			}else if(friendReportIndex==NotFriend||friendReportIndex==Report_Day){
				if(friendReportIndex==Report_Day){
					setRightBtnVisible(false);
					btnReport.setVisibility(View.VISIBLE);
					excepList.setVisibility(View.GONE);
				}else{
					if(curTab==TAB_SLEEP_REALTIME){
						btnReport.setVisibility(View.VISIBLE);
					}else{
						btnReport.setVisibility(View.GONE);
					}
				}
				
			}else{
				btnReport.setVisibility(View.GONE);
				setRightBtnVisible(false);
			}
		} else {
			DeviceServer server=SleepApplication.getScreenManager().getDeviceServer();
			if(server!=null&&RightBtnTag==RightBtn_AynData&&server.getCollectState()==1){
				setRightBtnVisible(false);
			}
		}
	}

	/**
	 * Shows RealSleepAndDayReportFragment, with its live sleep part only when isShowSleepFrag is
	 * true, and marks the real-time tab current. The report button becomes the calendar button and
	 * Report_Mark becomes Report_Day, which sends paging and date picks to the day fragment.
	 */
	private void initSleepFragment(boolean isShowSleepFrag){
		curTab=TAB_SLEEP_REALTIME;
		if(isShowSleepFrag){
			changeMainHeadText(getResources().getString(R.string.sleep));
		}
		// The user's own live view gets the right button chosen by server type; a friend's day
		// report gets the sync-tagged header.
		if(friendReportIndex==NotFriend&&isShowSleepFrag){
			setRightAppMonitor();
		}else{
			initMainHead(true, RightBtn_AynData);
		}
		reportBottom.setVisibility(View.GONE);
		frameLayout.setVisibility(View.VISIBLE);
		frameLayout.removeAllViews();
		RealSleepAndDayReportFragment frag = new RealSleepAndDayReportFragment();
		frag.setNeedSleepFragment(isShowSleepFrag);
		changeShowFragment(frag);
		changeMainHeadDrawable(R.drawable.calendar_bg, Report_Day);// 日报告
	}

	/**
	 * App-monitor tag for an app-based or Nox-only server, sync tag for any other server including
	 * none.
	 */
	public void setRightAppMonitor(){
		DeviceServer server=SleepApplication.getScreenManager().getDeviceServer();
		if(server instanceof AppDeviceServerImpi||server instanceof OnlyNoxServer){
			initMainHead(false, RightBtn_app_monitor);
		}else{
			initMainHead(false, RightBtn_AynData);
		}
	}
	
	private void initAloneDayFragment(){
		changeMainHeadText(getResources().getString(R.string.sleep));
		initMainHead(true, AloneReport_Day);
		reportBottom.setVisibility(View.GONE);
		frameLayout.setVisibility(View.VISIBLE);
		frameLayout.removeAllViews();
		DayReportFragment frag = new DayReportFragment();
		frag.setCreateNewReportCB(null);
		// getIntent returns the intent that started the activity, not one passed to onNewIntent; a
		// missing extra gives time 0.
		int time = getIntent().getIntExtra(AloneReportDayTime, 0);
		frag.setFindSleepTime(time);
		changeShowFragment(frag);
		changeMainHeadDrawable(R.drawable.calendar_bg, Report_Day);// 日报告
	}

	// 周数据的刷新点击
	private void initWeekReportFragment_Browse() {
		initMainHead(true, RightBtn_Shareed);
		if(friendReportIndex==NotFriend){
			headUtil.weekClicked(true);
		}
		Reprot_Fragment_Mark = 17;
		Report_Mark = Report_week;// 周数据
		changeMainHeadDrawable(R.drawable.bg_report_month, Report_week);
		fragClass = WeekBrowseFragment.class;
		initReport(Report_week, "ActionWeekReceiver_Browse");
		reportBottomLeft.setChecked(true);
		reportBottom.setOnCheckedChangeListener(onGroupCheck);
		reportBottomLeft.setText(getResources().getString(R.string.week_browse));
		reportBottomRight.setText(getResources()
				.getString(R.string.week_comment));
	}

	// 周对比
	private void initWeekReportFragment_Right() {
		initMainHead(true, RightBtn_Shareed);
		Reprot_Fragment_Mark = 18;
		Report_Mark = Report_week;
		fragClass = WeekCommFragment.class;
		initReport(Report_week, "ActionWeekReceiver_comm");
	}

	// 月对比
	private void initMonthReportFragment_Right() {
		initMainHead(true,RightBtn_Shareed);
		Reprot_Fragment_Mark = 33;
		fragClass = MonthCommFragment.class;
		initReport(Report_month, "ActionMonthReceiver_Comm");
	}

	// 月数据刷新
	private void initMonthReportFragment_Browse() {
		initMainHead(true,RightBtn_Shareed);
		Reprot_Fragment_Mark = 32;
		Report_Mark = Report_month;// 年数据
		changeMainHeadDrawable(R.drawable.bg_report_week, Report_month);
		fragClass = MonthBrowseFragment.class;
		initReport(Report_month, "ActionMonthReceiver_Browse");
		reportBottomLeft.setChecked(true);
		reportBottom.setOnCheckedChangeListener(onGroupCheck);
		reportBottomLeft.setText(getResources().getString(R.string.week_browse));
		reportBottomRight.setText(getResources()
				.getString(R.string.week_comment));
	}
	
	/**
	 * Last report kind passed to initReport; -1 makes the next initReport reset the shown time.
	 * showTab sets it to -1 when leaving the report tab.
	 */
	private int preReportMark=-1;
	/**
	 * Changing the report kind resets currentShowUITime to 0, while browse/compare switches within
	 * one kind keep it. Example: week browse then week compare keeps the time; week browse then
	 * month browse clears it.
	 */
	private void initReport(int currentReportMark,String action) {
		if(preReportMark!=currentReportMark){
			setCurrentShowUITime(0);
		}
		preReportMark=currentReportMark;
		reportBottom.setVisibility(View.VISIBLE);
		frameLayout.setVisibility(View.VISIBLE);
		frameLayout.removeAllViews();
		LoopFragment frag = new LoopFragment();
		frag.setAction(action);
		getSupportFragmentManager().beginTransaction().replace(R.id.frag_frame, frag).commit();
	}

	private void initNoReport() {
		reportBottom.setVisibility(View.GONE);
		frameLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * true creates the adapter on first use, attaches it to the gallery and starts its scrolling;
	 * false destroys it and clears the field so the next true builds a fresh one, which means
	 * false expects an adapter to exist.
	 */
	public void showExceptions(boolean show) {
		if (show) {
			if (excepAdapter == null) {
				excepAdapter = new ExceptList(this);
				excepAdapter.setExceptionIconClickListener(exceptionIconClickListener);
				excepList.setAdapter(excepAdapter);
			}
			excepList.setVisibility(View.VISIBLE);
			excepAdapter.startMove(excepList);
		} else {
			excepAdapter.onDestory();
			excepAdapter = null;
		}
	}

	/**
	 * true switches back to the main header at once and tells the fragment callback, so
	 * fragCallback must be set; false fades the main header out over one second and SleepAnimLis
	 * then fades the score header in.
	 */
	public void changeHeaderAnim(boolean show) {
		if (show) {
			header_main.setVisibility(View.VISIBLE);
			header_score.setVisibility(View.GONE);
			fragCallback.changeMainHeader(true);
		} else {
			// *************************动画效果****************************//
			AlphaAnimation main_head_anim = createAlphaAnimation(1.0f, 0.0f);
			main_head_anim.setAnimationListener(new SleepAnimLis(header_main,
					false));
			header_main.startAnimation(main_head_anim);
		}
	}

	// 创建动画效果
	private AlphaAnimation createAlphaAnimation(float from, float to) {
		AlphaAnimation alpha = new AlphaAnimation(from, to);
		alpha.setDuration(1000);
		return alpha;
	}

	/**
	 * Makes its view visible when a fade starts and sets it to the target visibility when it ends.
	 * The end of the main header's fade-out chains the score header's fade-in; that second
	 * listener stops the chain because its view is not header_main.
	 */
	class SleepAnimLis implements Animation.AnimationListener {

		private View img;
		private boolean go2Vis;

		SleepAnimLis(View img, boolean visible) {
			this.img = img;
			go2Vis = visible;
		}

		public void onAnimationEnd(Animation animation) {
			if (go2Vis)
				img.setVisibility(View.VISIBLE);
			else
				img.setVisibility(View.GONE);
			if (img == header_main) {
				// INVISIBLE keeps the score header's space until the fade-in begins, when
				// onAnimationStart makes it visible as alpha rises from 0.
				header_score.setVisibility(View.INVISIBLE);
				AlphaAnimation main_score_anim = createAlphaAnimation(0.0f,
						1.0f);
				main_score_anim.setAnimationListener(new SleepAnimLis(
						header_score, true));
				header_score.startAnimation(main_score_anim);
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
			img.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Builds the popup for the report kind and shows it centred over the fragment frame. Week
	 * calls createPop(year, 53) and month createPop(year, 12) with the current year; 53 only
	 * selects week mode, since the real count comes from setShowDateYear.
	 */
	public void dateOnClick(int reprot_Mark) {
		switch (reprot_Mark) {
		case Report_week:
			Calendar calendar=Calendar.getInstance();
			int year=calendar.get(Calendar.YEAR);
			createPop(year,53);
			break;
		case Report_month:
			calendar=Calendar.getInstance();
			year=calendar.get(Calendar.YEAR);
			createPop(year,12);
			break;
		case Report_Day:
			createDayPop();
			break;
		}
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int top = frame.top;
		datePop.setTouchable(true);
		datePop.setOutsideTouchable(true);
		// A background drawable, even an empty one, is what lets a PopupWindow receive outside
		// touches and close on them.
		datePop.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		datePop.showAtLocation(frameLayout, Gravity.CENTER, 0, 0);
	}

	/**
	 * 初始化侧滑菜单
	 */
	private void initMenu() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		setBehindContentView(R.layout.frame_menu);
		sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		sm.setShadowWidth(50);
		sm.setBehindOffset(DensityUtil.dip2px(this, 50));
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		sm.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		sm.setOnOpenedListener(menuOpenedListener);
		sm.setOnClosedListener(closeListener);
		slidingLeft = new SlidingLeftFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.menu, slidingLeft).commit();
		// 初始化图片加载类
		imageLoader = ImageLoader.getInstance();
	}
	private LeftMenuGuide leftMenuGuideDialog=null;
	/**
	 * After the menu opens it refreshes the firmware update icon and, 300 ms later, shows the left
	 * menu guide if the leftMenuGuide preference is still true (default true) and the menu is
	 * still open. The guide gets the combined count of friends and members.
	 */
	private SlidingMenu.OnOpenedListener menuOpenedListener = new SlidingMenu.OnOpenedListener() {
		@Override
		public void onOpened() {
			slidingLeft.initFirmwareUpdateIconStatus();
			socketHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					boolean toGuide = getSharedPreferences("guide",Context.MODE_PRIVATE).getBoolean("leftMenuGuide", true);
					if(toGuide&&sm.isMenuShowing()){
							int size=GlobalInfo.friends.size()+GlobalInfo.members.size();
							leftMenuGuideDialog = new LeftMenuGuide(MainActivity.this, size, null);
							leftMenuGuideDialog.show();
					}
				}
			}, 300);
		}
	};
	
	/**
	 * Closing the menu dismisses a guide still on screen, so it does not stay over the content.
	 */
	private SlidingMenu.OnClosedListener closeListener = new SlidingMenu.OnClosedListener(){
		@Override
		public void onClosed() {
			if(leftMenuGuideDialog!=null&&leftMenuGuideDialog.isShowing()){
				leftMenuGuideDialog.dismiss();
			}
		}
	};
	
	public void closeLeftMenu(){
		sm.showContent(false);
	}

	/**
	 * Replaces whatever is in the fragment frame; commit is asynchronous, so the new fragment
	 * appears only once the transaction runs.
	 */
	private void changeShowFragment(Fragment frag) {
		getSupportFragmentManager().beginTransaction().replace(R.id.frag_frame, frag).commit();
	}

	public void changeMainHeadText(String str) {
		headUtil.setTitileTxt(str);
	}

	/**
	 * Besides the picture, this is where Report_Mark is set for each report kind; the report
	 * button's tag mirrors it.
	 */
	public void changeMainHeadDrawable(int resId, byte reportMark) {
		btnReport.setBackgroundResource(resId);
		btnReport.setTag(reportMark);
		Report_Mark = reportMark;
	}

	/**
	 * A new tab resets the frame and builds that tab's header and fragment. Picking the real-time
	 * tab again instead broadcasts SelectTime 1000 to the day report, the same value as the
	 * calendar's today button. Either way the sliding menu closes.
	 */
	public void showTab(int curTab) {
		if (this.curTab != curTab) {
			this.curTab = curTab;
			// Leaving the report tab sets preReportMark to -1, so coming back resets the report's
			// shown time.
			if(this.curTab!=TAB_SLEEP_REPORT)
				preReportMark=-1;
			initNoReport();
			switch (curTab) {
			case TAB_SLEEP_REPORT:
				headUtil.initHead((byte) 2);
				initWeekReportFragment_Browse();
				ivRight.setBackgroundResource(R.drawable.share_bg);
				ivRight.setTag(RightBtn_Shareed);
				break;
			case TAB_SLEEP_HELPER:
				headUtil.initHead((byte) 1);
				headUtil.changeFlipPager(false,false);
				changeMainHeadText(getResources().getString(R.string.sleep_helper));
				excepList.setVisibility(View.GONE);
				btnReport.setVisibility(View.GONE);
				setRightBtnVisible(false);
				changeShowFragment(new SleepHelperFragment());
				break;
			case TAB_MYDEVICE:
				headUtil.initHead((byte) 1);
				headUtil.changeFlipPager(false,false);
				initMainHead(false,RightBtn_addDevice);
				header_score.setVisibility(View.GONE);
				changeMainHeadText(getResources().getString(R.string.mydevice));
				// The add-device button shows only when the user has no bound BLE device.
				if(GlobalInfo.userInfo.bleDevice!=null){
					setRightBtnVisible(false);
				}else{
					SleepLog.e("MainActivity", "TAB_MYDEVICE");
					setRightBtnVisible(true);
				}
				excepList.setVisibility(View.GONE);
				changeShowFragment(new MyDeviceFragment());
				break;
			case TAB_SETTING:
				headUtil.initHead((byte) 1);
				headUtil.changeFlipPager(false,false);
				initMainHead(false,(byte) -1);
				header_score.setVisibility(View.GONE);
				changeMainHeadText(getResources().getString(R.string.setting));
				excepList.setVisibility(View.GONE);
				changeShowFragment(new SettingFragment());
				break;
			case TAB_SLEEP_REALTIME:
				headUtil.initHead((byte) 1);
				initSleepFragment(true);
				break;
			}
		}else if(curTab==TAB_SLEEP_REALTIME){
			Intent in=new Intent();
			in.setAction("RealSleepAndDayReportFragment");
			in.putExtra("SelectTime", 1000);
			sendBroadcast(in);
		}
		sm.showContent();
	}
	public void setRightBtnVisible(boolean visible){
		SleepLog.e(getClass(), "setRightBtnVisible:"+visible);
		// INVISIBLE keeps the button's space in the header, unlike GONE.
		ivRight.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public DayServer.DataBean getDayDataBean() {
		return dayDataBean;
	}
	
	/**
	 * 返回到报告的界面
	 */
	public void back2FriendReportActivity(){
		Intent in=null;

		if(slidingLeft.currentUser!=null){
			in=new Intent(this,FriendReportActivity.class);
			in.putExtra("userId", slidingLeft.currentUser.userId);
			startActivity(in);
		}else{
			RamRecallUtil.jump2SplashActivity();
		}
		
	}
	/**
	 * Stores the day data and gives the fragment its summary start time, so the bean and its
	 * summary must not be null.
	 */
	public void setDayDataBean(DayServer.DataBean bean,BaseFragment fragment) {
		dayDataBean = bean;
		fragment.setShowUITime(bean.getSumm().getStartTime());
	}

	/**
	 * Mirrors onCreate: the time-zone receiver and format observer are always unregistered, the
	 * network and screen receivers only when friendReportIndex is NotFriend. Servers other than
	 * light-and-RO get actionSleepHelper(2, 0, 0, null) before the server is closed.
	 */
	protected void onDestroy() {
		LogCustom.w(TAG, "--onDestroy--");
		LogUtil.showMsg(TAG+" onDestroy---------------------");
		GlobalInfo.isDestroy=true;
		unregisterReceiver(timeZoneReceiver);
		getContentResolver().unregisterContentObserver(timeFormatObserver);
		if (friendReportIndex == NotFriend) {
			unregisterReceiver(netStateReceiver);
			unregisterReceiver(screenReceiver);
			DeviceServer server=SleepApplication.getScreenManager().getDeviceServer();
			if(server!=null){
				if(server instanceof OnlyRODeviceServerImpi){
						try{
							unregisterReceiver(btReceiver);
						}catch(Exception e){}
				}
				if(!(server instanceof LightAndRODeviceServer)){
					server.actionSleepHelper((byte)2, (byte)0, (byte)0, null);
				}
				LogUtil.showMsg(TAG+" onDestroy close server------------");
				server.closeServer();
			}
		}
		super.onDestroy();
	}

	/**
	 * Exit path of the Back-key dialog: writes trace code 2005, closes any device server and pops
	 * every activity.
	 */
	private void releaseResource() {
		LogUtil.showMsg(TAG+" releaseResource-----------------");
		TraceLog.ThreadRemarkAction((short)2005, TimeUtill.getCurrentTimeInt());
		DeviceServer ds=SleepApplication.getScreenManager().getDeviceServer();
		if(ds!=null){
			ds.closeServer();
		}
		SleepApplication.getScreenManager().popAllActivity();
	}

	/**
	 * Pops every activity through the screen manager, passing null as the one to keep, and sets
	 * the slide-out transition.
	 */
	protected void exit() {
		SleepApplication.getScreenManager().popAllActivityExceptOne(null);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	/**
	 * Handles connectivity changes. No active network adds the no-network icon and the white
	 * avatar border. With an active network it may log in again, clears that icon and the border,
	 * then pushes each locally changed config to the server, each only when its helper reports a
	 * pending sync.
	 */
	private BroadcastReceiver netStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager manager = 
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
            if(info==null){
				addException(R.drawable.bg_no_wify);
				setMemberIcon2BlockWhite(true);
			} else {
				if(NetWorkUtil.isNetworkConnected(context)){
					boolean loginFlag = true;
					if (NetWorkUtil.isWifiConnected(context)) {
						WifiManager wifiManager=(WifiManager) getSystemService(Context.WIFI_SERVICE);
						WifiInfo mInfo=wifiManager.getConnectionInfo();
						// getSSID can return the name wrapped in double quotes, which are stripped
						// before the prefix test; an SSID starting with the fixed prefix blocks
						// the login attempt.
						String ssid=mInfo.getSSID()==null?"":mInfo.getSSID().replace("\"","");
						if (ssid.startsWith("Pelrerex Nox")) {
							loginFlag = false;
						}
					 }
					DeviceServer server=SleepApplication.getScreenManager().getDeviceServer();
					byte connS=server==null?(byte)-100: server.getConnState();
					LogUtil.showMsg(TAG +" netStateReceiver luna:" + GlobalInfo.userInfo.nox + ",loginFlag:" + loginFlag+",connS:"+connS);
					// Login runs only when allowed, a Nox device is bound, a server exists and its
					// getbConnState is not 65.
					if (loginFlag && GlobalInfo.userInfo.nox != null && server!=null && server.getbConnState()!=65) {
						LoginHelper.connAndLogin(socketHandler);
					}
				}
				// Runs for any non-null network info, including the case where isNetworkConnected
				// returned false.
				removeException(R.drawable.bg_no_wify);
				setMemberIcon2BlockWhite(false);//去掉默认的连接时的白色边框
				if(SleepRemindHelper.isConfigNeedSync()){
					final BaseClock sleepRemind = SleepRemindHelper.getLocalConfig();
					if(sleepRemind!=null){
						SleepRemindHelper.saveConfig2Server(sleepRemind, new SleepCallBack() {
							
							@Override
							public void sleepCallBack(int resultCode, Object object) {
								// The global sleep reminder is updated only on result 0, so a
								// failed save stays pending locally.
								if(resultCode==0){
									GlobalInfo.sleepConfig.sleepRemind=sleepRemind;
								}
							}
						});
					}
				}
				if(AutoStartHelper.isConfigNeedSync()){//网络连上后，配置自动工作设置
					final BaseClock autoStart = AutoStartHelper.getLocalConfig();
					if(autoStart!=null&&GlobalInfo.userInfo.bleDevice!=null){
						AutoStartHelper.saveConfig2Server(autoStart, new SleepCallBack() {
							
							@Override
							public void sleepCallBack(int resultCode, Object object) {
								GlobalInfo.userInfo.bleDevice.autoStart=autoStart;
							}
						});
					}
				}
				
				// A pending clock sync with no local clock means deletion: a stored id above 0 is
				// deleted on the server. A successful save replaces the whole global clock list
				// with the single clock returned.
				if(ClockHelper.isConfigNeedSync()){
					final SmartClock clock=ClockHelper.getLocalClock();
					if(clock!=null){
						ClockHelper.saveClock2Server(clock, new SleepCallBack() {
							
							@Override
							public void sleepCallBack(int resultCode, Object object) {
								if(resultCode==0){
									SmartClock smartClock=(SmartClock)object;
									GlobalInfo.clocks.clear();
									GlobalInfo.clocks.add(smartClock);
								}
							}
						});
					}else{//需要同步闹钟 但获取不到本地闹钟，说明需要删除
						long clockId=ClockHelper.getLocalClockId();
						if(clockId>0){
							ClockHelper.delClock(MainActivity.this, clockId, null);
						}
					}
				}
				if(SleepHelperService.isConfigNeedSync()){
					final SleepHelperConfig sleepHelperConfig=SleepHelperService.getLocalConfig();
					if(sleepHelperConfig!=null){
						SleepHelperService.saveConfig2Server(sleepHelperConfig, new SleepCallBack() {

							@Override
							public void sleepCallBack(int resultCode, Object object) {
								// Only music, volume and duration are copied into the global
								// config after a successful save.
								if(resultCode==0){
									GlobalInfo.sleepConfig.musicId=sleepHelperConfig.musicId;
									GlobalInfo.sleepConfig.volume=sleepHelperConfig.volume;
									GlobalInfo.sleepConfig.continueTime=sleepHelperConfig.continueTime;
								}
							}
						});
					}
				}
			}
		}
	};
	
	/**
	 * Turning on clears the connection icon for an RO-only server and, on the real-time tab with a
	 * server not in state 65, sets state 66 and logs in again 3.5 s later. STATE_TURNING_OFF adds
	 * the connection icon and closes an RO-only server. Other states are ignored.
	 */
	private final BroadcastReceiver btReceiver=new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int state=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			switch (state) {
			case BluetoothAdapter.STATE_ON:
				DeviceServer server=SleepApplication.getScreenManager().getDeviceServer();
				if(server!=null&&server instanceof OnlyRODeviceServerImpi){
					removeBleConnectException();
				}
				if(getCurTab()==TAB_SLEEP_REALTIME&&server!=null&&server.getConnState()!=65){
					server.setConnState((byte)66);
					LogUtil.showMsg(TAG+" bt open--------------");
					socketHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							LoginHelper.connAndLogin(socketHandler);
						}
					}, 3500);
				}
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				LogUtil.showMsg("BT state_turn_off-------------");
				server=SleepApplication.getScreenManager().getDeviceServer();
				if(server instanceof OnlyRODeviceServerImpi){
					addBleConnectException();
					server.closeServer();
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Passed to LoginHelper.connAndLogin and also used for delayed posts. Message 0 opens
	 * UpgradeActivity with the bound device's type when the server is not collecting (collect
	 * state not 1), no Nox is bound, the current firmware version is known (above 0) and a newer
	 * one exists.
	 */
	private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(false){

		@Override
		public Activity getActivity() {
			return MainActivity.this;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogUtil.showMsg(TAG+" socketHandler what:"+msg.what);
			switch (msg.what) {
			case 0:
				DeviceServer server=SleepApplication.getScreenManager().getDeviceServer();
				if(server.getCollectState()!=1&&GlobalInfo.userInfo.nox==null&&GlobalInfo.bleVerInfo.curVerCode>0
						&&GlobalInfo.bleVerInfo.newVerCode>GlobalInfo.bleVerInfo.curVerCode){
					Intent intent=new Intent(MainActivity.this, UpgradeActivity.class);
					intent.putExtra("type", GlobalInfo.userInfo.bleDevice.getDeviceType());
					startActivity(intent);
				}
				break;
			}
		}
	};

	private static final int DISCONNECT_DELAY = 3 * 60 * 1000;

	/**
	 * Screen off (system or custom action) and the Home key both go through app2Home to schedule
	 * the delayed disconnect; screen on goes to screenTurnOn. The custom low-power action adds the
	 * battery icon, and the full-power action clears both battery and connection icons.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		private static final String SYSTEM_HOME_KEY = "homekey";
		private static final String SYSTEM_REASON = "reason";

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action) || "Pelrerex_Screen_off".equals(action)) {// 锁屏
				LogUtil.showMsg(TAG+" onReceive screen OFF------------");
				app2Home();
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {// 开屏
				LogUtil.showMsg(TAG+" onReceive screen ON------------");
				screenTurnOn();
			} else if ("com.medicatech.pelrerex.RestOn_LowPower".equals(action)){// 低电
				addBleBatteryException();
			}else if ("com.medicatech.pelrerex.RestOn_FullPower".equals(action)){// 充满
				LogUtil.showMsg(TAG+" onReceive battery full------------");
				removeBleBatteryException();
				removeBleConnectException();
			} else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {// 按下Home键
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (SYSTEM_HOME_KEY.equals(reason)) {
					LogUtil.showMsg(TAG+" onReceive home------------");
					app2Home();
				}
			}
		}
	};
	
	private boolean igoneRom=false;
	
	private BroadcastReceiver timeZoneReceiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.showMsg(TAG+" timeZone changed------------------");
			UpLoadTimeZone upLoadTime = new UpLoadTimeZone();
			upLoadTime.uploadTimeZone();
		}
		
	};
	/**
	 * The observer's Handler is created on the main thread with the field, so onChange runs there.
	 */
	private ContentObserver timeFormatObserver=new ContentObserver(new Handler()){

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			boolean is24Hour=TimeUtill.HourIs24();
			LogUtil.showMsg(TAG+" onChange>>>>>>>>>>>>>>>selfChange:"+selfChange+",is24Hour:"+is24Hour);
			int timeFormat=is24Hour?24:12;
			new TimeFormatTask(timeFormat).start();
		}
	};
	/**
	 * Set once the low-power dialog has been shown; nothing here clears it, so the dialog appears
	 * at most once per activity instance.
	 */
	private boolean isLowPowerTipsShow=false;
	/**
	 * The icon follows the device type: type 1 uses bg_reston_no_link and type 3
	 * btn_pillow_nolink; any other type, or no bound device, adds nothing. addBleBatteryException
	 * below picks its icons the same way.
	 */
	public void addBleConnectException() {
		if(GlobalInfo.userInfo.bleDevice!=null){
			if(GlobalInfo.userInfo.bleDevice.getDeviceType()==1){
				addException(R.drawable.bg_reston_no_link);
			}else if(GlobalInfo.userInfo.bleDevice.getDeviceType()==3){
				addException(R.drawable.btn_pillow_nolink);
			}
		}
	}
	
	public void addBleBatteryException() {
		if(GlobalInfo.userInfo.bleDevice!=null){
			if(GlobalInfo.userInfo.bleDevice.getDeviceType()==1){
				addException(R.drawable.bg_low_power);
			}else if(GlobalInfo.userInfo.bleDevice.getDeviceType()==3){
				addException(R.drawable.btn_lowpillow);
			}
		}
	}
	public void removeBleConnectException() {
		removeException(R.drawable.bg_reston_no_link);
		removeException(R.drawable.btn_pillow_nolink);
	}
	public void removeBleBatteryException() {
		removeException(R.drawable.bg_low_power);
		removeException(R.drawable.btn_lowpillow);
	}

	/**
	 * Adds an exception icon at most once. Connection icons are refused, and removed if present,
	 * when a Nox is bound and the phone is offline or has no BLE device. Low-power icons first
	 * trigger the one-time tips dialog. A newly added icon also marks the matching link offline on
	 * the server, and the refresh goes through runOnUiThread so the call works from any thread.
	 */
	public void addException(final int resId) {
		LogUtil.showMsg(TAG+" addException resId:"+resId+",contains:"+exceptDrawable.contains(resId)+",excepAdapter:"+(excepAdapter==null));
		if((resId==R.drawable.bg_reston_no_link||resId==R.drawable.btn_pillow_nolink)&&GlobalInfo.userInfo.nox!=null){
			if(!NetWorkUtil.isNetworkConnected(this)||GlobalInfo.userInfo.bleDevice==null){
				// Integer.valueOf makes this remove(Object), deleting the id itself rather than
				// the element at index resId.
				exceptDrawable.remove(Integer.valueOf(resId));
				if(excepAdapter!=null)
					excepAdapter.notifyDataSetChanged();
				return;
			}
		}
		// 显示低电量dialog
		if(!isLowPowerTipsShow&&(resId==R.drawable.bg_low_power||resId==R.drawable.btn_lowpillow)){
			isLowPowerTipsShow=true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TipsDialog lowPowerDialog = new TipsDialog(MainActivity.this);
					String msg="";
					if(resId==R.drawable.bg_low_power){
						msg=getString(R.string.tips_device_low_power_,getString(R.string.reston));
					}else if(resId==R.drawable.btn_lowpillow){
						msg=getString(R.string.tips_device_low_power_,getString(R.string.pillow));
					}
					lowPowerDialog.setInfo(0,msg);
					lowPowerDialog.show();
				}
			});
		}
		// The contains test keeps duplicates out, so calling this again for an icon already listed
		// only repeats the checks above.
		if (!exceptDrawable.contains(Integer.valueOf(resId))) {
			if(resId==R.drawable.bg_luna_nolink){
				SleepApplication.getScreenManager().getDeviceServer().setNoxOnline(false);
			}else if(resId==R.drawable.bg_reston_no_link||resId==R.drawable.btn_pillow_nolink){
				SleepApplication.getScreenManager().getDeviceServer().setRestOnLine(false);
			}
			exceptDrawable.add(Integer.valueOf(resId));
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(excepAdapter!=null)
						excepAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Boxing into res matters: remove(res) deletes the matching id, while remove(resId) would
	 * treat it as an index. Clearing a connection icon marks that link online again; an id not in
	 * the list changes nothing.
	 */
	public void removeException(int resId) {
		Integer res=resId;
		if (exceptDrawable.contains(res)) {
			exceptDrawable.remove(res);
			if(resId==R.drawable.bg_luna_nolink){
				SleepApplication.getScreenManager().getDeviceServer().setNoxOnline(true);
			}else if(resId==R.drawable.bg_reston_no_link||resId==R.drawable.btn_pillow_nolink){
				SleepApplication.getScreenManager().getDeviceServer().setRestOnLine(true);
			}
			if (excepAdapter != null)
				excepAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Layout click handler for the previous arrow: broadcasts SelectTime -1 on the day report
	 * action for Report_Day or on the LoopFragment action for week and month; OnClickNex does the
	 * same with +1.
	 */
	public void OnClickBefore(View v) {
		int data = -1;
		String action = "";
		switch (Report_Mark) {
		case Report_Day:
			action = "RealSleepAndDayReportFragment";
			break;
		case Report_week:
		case Report_month:
			action = "LoopFragment";
			break;
		// Any other mark leaves the action empty, and the broadcast is still sent.
		default:
			break;
		}
		Intent in = new Intent(action);
		in.putExtra("SelectTime", data);
		sendBroadcast(in);
	}
	public void changeFlipPager(boolean hasBtn,boolean nextBtnVisiable){
		headUtil.changeFlipPager(hasBtn,nextBtnVisiable);
	}

	public void OnClickNex(View v) {
		int data = 1;
		String action = "";
		switch (Report_Mark) {
		case Report_Day:
			action = "RealSleepAndDayReportFragment";
			break;
		case Report_week:
		case Report_month:
			action = "LoopFragment";
			break;
		default:
			break;
		}
		Intent in = new Intent(action);
		in.putExtra("SelectTime", data);
		sendBroadcast(in);
	}

	/**
	 * 亮屏后，Nox服务断开时延时重连
	 */
	private void screenTurnOn(){
		final DeviceServer server=SleepApplication.getScreenManager().getDeviceServer();
		if(server!=null&&server instanceof OnlyNoxServer){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(server.getbConnState()==67||server.getbConnState()==68){
						String deviceId="";
						if(GlobalInfo.userInfo.nox!=null){
							deviceId=GlobalInfo.userInfo.nox.deviceId;
						}
						server.ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT, deviceId, null);
					}
				}
			}, 3000);
		}
	}

	/**
	 * The right button's behaviour comes from its tag: sync broadcasts ActionIndex 1 to the sleep
	 * fragment receiver, share opens ShareDialog, add-device shows a tip while the server is
	 * collecting (state 1) or else opens SelectDeviceActivity. The tag is unboxed as Byte, so it
	 * must always be set as a byte, as initViews and initMainHead do.
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == ivLeft) {
				sm.toggle();
			} else if (v == ivRight) {
				byte tag=(Byte) v.getTag();
				switch (tag) {
				case RightBtn_AynData:
					Intent in=new Intent("Action_SleepFragmentReceiver");
					in.putExtra("ActionIndex", (byte) 1);
					sendBroadcast(in);
					break;
				case RightBtn_Shareed:
					ShareDialog shareDialog=new ShareDialog(MainActivity.this, mController);
					shareDialog.show();
					break;
				case RightBtn_addDevice:
					DeviceServer server=SleepApplication.getScreenManager().getDeviceServer();
					if(server!=null&&server.getCollectState()==1){
						TipsDialog dialog=new TipsDialog(MainActivity.this);
						dialog.setInfo(0, R.string.tips_add_device);
						dialog.show();
					}else {
						Intent intent = new Intent(MainActivity.this,
								SelectDeviceActivity.class);
						intent.putExtra("from", "myDevice");
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_right_out);
					}
					break;
				}
			} else if(v.getId()==R.id.btn_share){
				ShareDialog shareDialog=new ShareDialog(MainActivity.this, mController);
				shareDialog.show();
			} else if (v.getId() == R.id.tv_reportWeek) {
				initWeekReportFragment_Browse();
			} else if (v.getId() == R.id.tv_reportMonth) {
				initMonthReportFragment_Browse();
				headUtil.weekClicked(false);
			} else if (v.getId() == R.id.btn_report_week) {
				switch (Report_Mark) {
				case Report_Day:
					dateOnClick(Report_Day);;
					break;
				case Report_week:
					initMonthReportFragment_Browse();
					break;
				case Report_month:
					initWeekReportFragment_Browse();
					break;
				}
			} else if (v.getId() == R.id.iv_left_back) {
				LogUtil.showMsg(TAG+" leftBack friendReportIndex:"+friendReportIndex);
				// The back arrow returns to the friend report screen for friend reports and simply
				// finishes for an alone day report; on the user's own screen it does nothing.
				if(friendReportIndex!=NotFriend){
					if(friendReportIndex!=AloneReport_Day){
						back2FriendReportActivity();
					}else{
						finish();
					}
				}
			}
		}
	};
	public Class<?> getFragClass() {
		return fragClass;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println(TAG + " onKeyDown keyCode---" + keyCode+",friendReportIndex:"+friendReportIndex);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (friendReportIndex!=NotFriend) {
				back2FriendReportActivity();
				return true;
			} else {
				if (sm.isMenuShowing()) {
					return super.onKeyDown(keyCode, event);
				}
				if(curTab!=TAB_SLEEP_REALTIME){
					showTab(TAB_SLEEP_REALTIME);
					return true;
				}
				if(!DaySummaryScorePoint.ScorePointShowing){
					final DialogCreatUtil util=new DialogCreatUtil();
					util.showDialogWith2Btn(0, R.string.exit_app,
							R.string.cancel, R.string.ok, "ExitTag",
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									switch (view.getId()) {
									case R.id.tv_ok:
										util.cancel2BtnDialog();
										// Confirming exit closes the server and every activity
										// through releaseResource.
										releaseResource();
										break;
									case R.id.tv_close:
										util.cancel2BtnDialog();
										break;
									}
								}
							}, this);
					return true;
				}else {
					fragCallback.goBack();
					DaySummaryScorePoint.ScorePointShowing=false;
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens the notification listener settings with request code 100, which onActivityResult only
	 * passes to the SSO handler lookup.
	 */
	private void go2SettingNotification(){
		Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
		startActivityForResult(intent, 100);
	}

	/**
	 * Set when the Bluetooth enable request in onActivityResult was refused; other code can read
	 * it and reset it through the accessors below.
	 */
	private boolean isRefuseOpenBt;
	public boolean isRefuseOpenBT(){
		return isRefuseOpenBt;
	}
	public void setRefuseOpenBT(boolean refuse){
		this.isRefuseOpenBt=refuse;
	}

	/**
	 * Restarts from the splash screen and writes trace code 2004.
	 */
	public void start2SplashAcitivty(){
		RamRecallUtil.jump2SplashActivity(this);
		TraceLog.ThreadRemarkAction((short)2004, TimeUtill.getCurrentTimeInt());
	}
	
	public void igoneRom(boolean ig){
		igoneRom=ig;
	}
	
	/**
	 * 如果忽略ROM重启，则重启app
	 */
	private void doIgoneRom(){
		if(igoneRom){
			DeviceServer deviceServer=SleepApplication.getScreenManager().getDeviceServer();
			if(deviceServer==null){
				start2SplashAcitivty();
			}
		}
	}
	
	/**
	 * Grid adapter for the week/month picker, one numbered button per week or month of the year.
	 * Cells whose code is in data get white text, and the cell equal to current gets the selected
	 * background; current starts at -1, which matches no cell.
	 */
	public class CalendarAdapter extends BaseAdapter {
		private int count = 0;
		private int year;
		private List<Integer> data;
		private int current=-1;

		public CalendarAdapter(int count) {
			this.count = count;
		}
		public void setData(List<Integer> data){
			this.data=data;
		}
		public void setCurrent(int current){
			this.current=current;
		}
		/**
		 * Recomputes the cell count from the year, TimeUtill.GetWeeksInYear in week mode or 12
		 * otherwise, using the outer isWeek that createPop sets.
		 */
		public void setShowDateYear(int year) {
			this.year = year;
			if (isWeek) {
				count = TimeUtill.GetWeeksInYear(year);
			} else {
				count = 12;
			}
		}
		public int getShowDateYear() {
			return year;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Recycled views are reused, and the text colour and background are set on every call
			// below, so nothing carries over from an earlier cell.
			if (v == null) {
				v = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_calendar_week, null);
			}
			Button button = (Button) ViewHolder.get(v, R.id.btn_item_weekC);
			button.setTextColor(getResources().getColor(R.color.darkgray));
			button.setText(String.valueOf(position + 1));
			// Cell code is year*100 + number, e.g. the fifth week of a year Y gives Y*100 + 5;
			// data entries and current are compared against this code.
			int tagValue=year * 100 + position + 1;
			button.setTag(tagValue);
			if(data!=null)
				for (int i = 0; i < data.size(); i++) {
					if (data.get(i) == tagValue) {
						button.setTextColor(getResources().getColor(R.color.white));
						break;
					}
				}
			ImageView bg=(ImageView) ViewHolder.get(v, R.id.iv_item_calendar);
			if(current==tagValue){
				bg.setImageResource(R.drawable.good_d);
			}else{
				bg.setImageResource(R.drawable.translate_bg);
			}
			return v;
		}
	}
}
