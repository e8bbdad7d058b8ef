/*
 * Abstract base for the top panel of the sleep screen. The constructor binds views from the given
 * layout. Subclasses supply the device-specific work: connection address and port, exception
 * handling, starting sleep, fetching real-time data and querying the work mode. The base class
 * also keeps a shared music row, whose label comes from GlobalInfo.sleepConfig.musicId, and opens
 * the sleep helper screen when that label is tapped. onResume refreshes the label, so changes made
 * elsewhere to the selected music show up when the screen returns.
 */
package com.drarono.eonreston.fragment.sleep;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.SleepMusic;
import com.drarono.eonreston.fragment.SleepFragment;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepHelperModelActivity;
import com.drarono.eonreston.ui.SleepTipsHelper;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;

/**
 * 睡眠界面顶部逻辑的抽象父类
 * 
 */

public abstract class Sleep_Top {
	protected String TAG = getClass().getSimpleName();
	static boolean isOnTop = false;
	public static final int NoConn = 100 + 1;

	/** 开始睡眠逻辑 */
	public static final byte initStart = 1;

	protected View llEnvrion;
	protected View llTip;
	protected MainActivity main;
	protected SleepFragment sleepFragment;
	/** 睡眠回调 */
	protected SleepCallBack top_fragment_cb;

	protected ToggleButton toggleBtn;
	protected CheckBox cbMusic;
	protected TextView tvMusic;
	protected View musicLayout;
	protected TextView tv_tip;

	/**
	 * 睡眠按钮布局的button
	 */
	protected ImageView ivSleepLabel;

	/** 睡眠开始前的文字提示 */
	protected TextView showMsgStart;

	/** 连接动画 */
	protected SleepAnimUtill sleepAnimUtill;

	/**
	 * Starts true; subclasses change it through setRealDataNeedShow and callers read it with
	 * getRealDataNeedShow.
	 */
	protected boolean realDataNeedShow = true;

	/** 设备类型 */
	protected short DeviceType;

	public void setSleepFragment(SleepFragment sleepFragment){
		this.sleepFragment = sleepFragment;
	}

	public Sleep_Top(View v, MainActivity main, short DeviceType,
			SleepAnimUtill sleepAnimUtill, SleepCallBack top_fragment_cb) {
		this.DeviceType = DeviceType;
		this.main = main;
		this.sleepAnimUtill = sleepAnimUtill;
		// initViews runs before top_fragment_cb is assigned, so the callback is still null during
		// view setup. Every id looked up there must exist in v, or the setText and setVisibility
		// calls throw NullPointerException.
		initViews(v);
		this.top_fragment_cb = top_fragment_cb;
	}

	protected void setRealDataNeedShow(boolean realDataNeedShow) {
		this.realDataNeedShow = realDataNeedShow;
	}

	public boolean getRealDataNeedShow() {
		return realDataNeedShow;
	}

	/**
	 * 初始化各种view
	 * 
	 * @param view
	 */
	private void initViews(View view) {
		ivSleepLabel = (ImageView) view.findViewById(R.id.iv_start_entext);

		// 开始睡眠前的初始化逻辑
		showMsgStart = (TextView) view.findViewById(R.id.tv_startSleep_msg);
		llTip = view.findViewById(R.id.ll_tip);
		llEnvrion = view.findViewById(R.id.ll_envrion);
		tv_tip = (TextView) view.findViewById(R.id.tv_sleep_tip);
		// A new random tip is chosen each time a panel is constructed.
		tv_tip.setText(SleepTipsHelper.getRandomSleepTip());

		// 音乐播放
		musicLayout = view.findViewById(R.id.layout_music);
		cbMusic = (CheckBox) view.findViewById(R.id.cb_music);
		tvMusic = (TextView) view.findViewById(R.id.tv_music);
		toggleBtn = (ToggleButton) view.findViewById(R.id.btn_light);
		toggleBtn.setVisibility(View.VISIBLE);
		// Only the music label gets a click listener here; the checkbox and toggle get none in
		// this class.
		tvMusic.setOnClickListener(clickListener);

	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when
	 * initViews attaches it.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(main,SleepHelperModelActivity.class);
			main.startActivity(intent);
			main.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
	};

	/**
	 * The environment panel and the tip panel are shown one at a time: showing either one hides
	 * the other.
	 */
	protected void showEvronment(boolean show) {
		if (show) {
			llEnvrion.setVisibility(View.VISIBLE);
			llTip.setVisibility(View.GONE);
		} else {
			llEnvrion.setVisibility(View.GONE);
			llTip.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 若需要实现点击睡眠按钮时的判断是否可点击，需要实现该方法
	 * 
	 * @return
	 */
	public boolean canClickSleep() {
		return true;
	}

	/**
	 * 设置连接状态，默认不做处理
	 */
	public void setConnState() {

	}

	/**
	 * 根据异常类型做处理
	 * 
	 * @param type
	 */
	public abstract void judgeException(int type);

	/**
	 * 开始睡眠
	 */
	public abstract void beginSleep(boolean hasRecover);

	/**
	 * 开始获取实时数据
	 * 
	 * @param shouldAddBack
	 */
	public abstract void beginGetRealData(boolean shouldAddBack);

	/**
	 * 首次获取环境数据，默认不做处理
	 */
	public void firstGetEnviron() {

	}

	/**
	 * 获取连接地址
	 * 
	 * @return
	 */
	public abstract String getStringAddress();

	/*
	 * 获取端口号
	 */
	public abstract int getPort();

	public void onResume() {
		updateMusic();
	};

	public void onPause() {

	}

	public void onStop() {

	}

	/** Called from SleepFragment.onDestroyView; each panel releases its callbacks and threads. */
	public void onDestroyView() {
	}



	/**
	 * 点击睡眠按钮成功后的处理
	 */
	public abstract void onClickSleepSuccess();

	/**
	 * 查询设备工作模式
	 */
	public abstract void QuaryDeviceWorkModel(boolean hasRecover);

	/**
	 * 根据是否处于开始状态显示或隐藏右侧按钮
	 * 
	 * @param isStartState
	 */
	public void initStart(boolean isStartState) {
		// Returns without touching the title bar when ActivityUtil.changeActivityIsAlive reports
		// main as not alive.
		if (!ActivityUtil.changeActivityIsAlive(main)) {
			return;
		}
		if (isStartState) {
			main.setRightBtnVisible(true);
		} else {
			main.setRightBtnVisible(false);
		}
	}

	/**
	 * 睡眠助手状态变化
	 * 
	 * @param isVisible
	 * @param isChecked
	 */
	public abstract void sleepHelperChange(boolean isVisible,boolean isChecked);

	/**
	 * 默认返回false
	 * 
	 * @return
	 */
	public boolean heartAnimBeginGetupSetEnable() {
		return false;
	}

	
	public void setPlayMusicVisiable(boolean visiable) {
		if(musicLayout != null) {
			if(visiable) {
				musicLayout.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the row's space in the layout, unlike GONE.
				musicLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setMusicStatus(boolean playing, boolean needCb) {
		LogUtil.showMsg(TAG + " setMusicStatus playing:" + playing + ",needCb:"
				+ needCb);
		// Unlike setPlayMusicVisiable, there is no null check here, and the row is made visible
		// whatever was set before.
		musicLayout.setVisibility(View.VISIBLE);

		// Only the phone panel checks the selection, always with music type 1. If the configured
		// music is missing or not downloaded, musicId is reset to 1 in the shared global config.
		// For example, musicId 5 that is not downloaded becomes 1, and the label then shows the
		// name for id 1.
		if (this instanceof Sleep_Top_Phone) {
			short musicType = 1;
			SleepMusic sleepMusic = GlobalInfo.getMusic(musicType,
					GlobalInfo.sleepConfig.musicId);
			// 音乐不存在或未下载时回退到默认音乐
			if (sleepMusic != null) {
				boolean downloaded = SleepUtil.isMusicDownload(musicType,
						sleepMusic);
				if (!downloaded) {
					GlobalInfo.sleepConfig.musicId = 1;
				}
			} else {
				GlobalInfo.sleepConfig.musicId = 1;
			}
		}

		String musicName = SleepUtil.getMusicName(GlobalInfo.sleepMusics,
				GlobalInfo.sleepConfig.musicId);
		tvMusic.setText(musicName);
		// setChecked notifies any OnCheckedChangeListener synchronously. While it does, the tag is
		// "wen" when needCb is false and null otherwise, and it is cleared right after, so only a
		// listener can ever see "wen".
		if (needCb) {
			cbMusic.setTag(null);
		} else {
			cbMusic.setTag("wen");
		}
		cbMusic.setChecked(playing);
		cbMusic.setTag(null);
	}

	/**
	 * Updates only the label text from the current musicId; the checkbox state is left as it is.
	 */
	public void updateMusic() {
		String musicName = SleepUtil.getMusicName(GlobalInfo.sleepMusics,
				GlobalInfo.sleepConfig.musicId);
		tvMusic.setText(musicName);
	}
}
