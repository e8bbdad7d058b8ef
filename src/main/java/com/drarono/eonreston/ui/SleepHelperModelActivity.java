/*
 * Lets the user edit sleep-aid settings: music, volume, light intensity, light colour, duration,
 * and an on/off switch that is stored locally. On start it tells the device server to enter setup
 * mode and shows the cached GlobalInfo.sleepConfig. It then fetches the config from the web in the
 * background and redraws. Light edits go to the device at once, and every edit is kept in fields
 * that isModify compares with the shared config. Saving sends everything through
 * addSleepHelperConfig, copies the fields back into the shared config on success, and goBack then
 * leaves setup mode and stops playback.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.SleepHelperConfig;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.dao.SleepHelperPerference;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.LightAndRODeviceServer;
import com.drarono.eonreston.ui.help.SleepHelperService;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.JsonParser;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.NetWorkUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.view.LoadingDialog;
import com.drarono.eonreston.view.SelectItemDialog;
import com.drarono.eonreston.view.SlipButton;
import com.drarono.eonreston.view.YesNoDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepHelperModelActivity extends BaseActivity{
	// Views
	private View lightView;
	private View continueTimeView;
	private View selectMusic;
	private TextView tvContinueTimeTip;
	private TextView tvMusic;
	private TextView tvContinueTime;
	private SeekBar sbLight;
	private SeekBar lightColorSeekBar;
	
	// Values
	private short musicId;
	private int volume,light,continueTime;
	private int lightR,lightG,lightB,lightW;
	private static final int REQCODE_SELECT_MUSIC=0;
	private String from;
	/**
	 * Minute values paired by index with the continue_time_item string array; getContinueTime and
	 * SelectItemDialog rely on both having the same order and length.
	 */
	public static final int[] ITEMS_CONTINUETIME_VALUES = new int[] { 10, 15, 30, 45, 60 ,90,120};
	private String[] continuetime_item;
	
	private long lastSeekTime=0;
	/**
	 * Sends the colour to the device when the user releases the bar and also while the user drags
	 * it.
	 */
	private SeekBar.OnSeekBarChangeListener onLightColorSeekBar=new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress=seekBar.getProgress();
			updateRGBW(progress);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(fromUser){
				long curTime=System.currentTimeMillis();
				if(curTime-lastSeekTime>=300){
					updateRGBW(progress);
				}
			}
		}
	};
	
	/**
	 * Maps the colour bar to a fixed red with green set to 120 - progress, and blue and white at
	 * zero. For example, progress 20 gives G = 100, so moving right gives less green and a redder
	 * light. Does nothing, fields included, when there is no server; the device reply is only
	 * logged.
	 */
	private void updateRGBW(int progress){
		if(server!=null){
			lightR=0XFF;
			lightG=120-progress;
			lightB=0X00;
			lightW=0;
			server.lightColorSet((byte)lightR, (byte)lightG, (byte)lightB, (byte)lightW, new SleepCallBack() {
				@Override
				public void sleepCallBack(int res, Object obj) {
					LogUtil.showMsg(TAG+" updateRGBW res:"+res+",obj:"+obj);
				}
			});
		}
	}
	
	
	private SlipButton slipBtn;
	/**
	 * The first value is the switch state loaded at start and the second follows the switch; a
	 * difference between them counts as a modification in isModify.
	 */
	private boolean isableSleepHelper,isCurrentAbleSleepHelper;
	private SleepHelperPerference sleepHelperDao;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.activity_sleephelper_model);
		sleepHelperDao=new SleepHelperPerference();
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft=(ImageView) findViewById(R.id.iv_left);
		ivRight=(ImageView) findViewById(R.id.iv_right);
		tvTitle=(TextView) findViewById(R.id.tv_title);

		lightView=findViewById(R.id.layout_light);
		selectMusic=findViewById(R.id.select_music);
		continueTimeView=findViewById(R.id.continuetime);

		tvMusic= (TextView) findViewById(R.id.tv_music);
		tvContinueTime=(TextView) findViewById(R.id.tv_continuetime);
		tvContinueTimeTip=(TextView) findViewById(R.id.tips_continuetime);
		sbLight=(SeekBar) findViewById(R.id.sb_light);
		lightColorSeekBar=(SeekBar)findViewById(R.id.sb_lightColor);
		lightColorSeekBar.setOnSeekBarChangeListener(onLightColorSeekBar);
		// A max of 120 keeps 120 - progress in updateRGBW within 0..120.
		lightColorSeekBar.setMax(120);
		lightColorSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.yellow_red_bar));
		
		slipBtn=(SlipButton) findViewById(R.id.slipb_select_model);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		selectMusic.setOnClickListener(this);
		sbLight.setOnSeekBarChangeListener(seekBarChangeListener);
		continueTimeView.setOnClickListener(this);
		slipBtn.SetOnChangedListener(slipBtnCheckChange);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setVisibility(View.VISIBLE);
		ivRight.setImageResource(R.drawable.btn_ok);
		tvTitle.setText(R.string.sleephelper_model);

		from=getIntent().getStringExtra("from");
		if (GlobalInfo.userInfo.nox!=null) {
			lightView.setVisibility(View.VISIBLE);
		}else{
			lightView.setVisibility(View.GONE);
		}
		LogUtil.showMsg(TAG+" initUI sleepConfig:"+GlobalInfo.sleepConfig+",server:"+server);
		if(server!=null){
			// Setup mode 0x02 opened here is closed with the same code by stopSetSleepHelp in
			// goBack.
			server.beginSetSleepHelp((byte)0x02, null);
		}
		// The task's onPreExecute draws the cached config right away, before the network request
		// runs.
		new GetSleepHelperInfoTask().execute();
		isableSleepHelper=sleepHelperDao.getSleepHelper();
		isCurrentAbleSleepHelper=isableSleepHelper;
		slipBtn.setChecked(isableSleepHelper);
	}
	/**
	 * Copies the shared config into the edit fields, so isModify is false right after this runs.
	 * It runs again after the web fetch, which overwrites any edits made in between.
	 */
	private void updateUI(){
		musicId=GlobalInfo.sleepConfig.musicId;
		volume=GlobalInfo.sleepConfig.volume;
		light=GlobalInfo.sleepConfig.light;
		continueTime=GlobalInfo.sleepConfig.continueTime;
		lightR=GlobalInfo.sleepConfig.lightR;
		lightG=GlobalInfo.sleepConfig.lightG;
		lightB=GlobalInfo.sleepConfig.lightB;
		lightW=GlobalInfo.sleepConfig.lightW;
		
		tvMusic.setText(SleepUtil.getMusicName(GlobalInfo.sleepMusics, musicId));
		
		sbLight.setProgress(light);
		// Inverse of the updateRGBW mapping: a stored lightG of 100 puts the bar at 20.
		lightColorSeekBar.setProgress(120-lightG);
		
		continuetime_item = getResources().getStringArray(R.array.continue_time_item);
		// A duration of 0 leaves the duration text, tag and tip unset.
		if(continueTime!=0){
			tvContinueTime.setText(getContinueTime(continueTime));
			tvContinueTime.setTag(continueTime);
			initTips(continueTime);
		}
		// Resends the colour from the bar position, which also resets lightR/B/W to 0xFF/0/0
		// whenever a server exists.
		updateRGBW(lightColorSeekBar.getProgress());
	}

	@Override
	protected void onSleepClick(View v) {
		if(v==ivLeft){
			checkBeforeExit();
		}else if(v==ivRight){
			saveAndExit(from);
		}else if(v==selectMusic){
			if(server!=null){
				server.actionSleepHelper((byte)0x03, (byte)0xff, (byte)0, null);
			}
			Intent intent=new Intent(mContext,SelectMusicActivity.class);
			intent.putExtra("from", "sleepHelper");
			intent.putExtra("musicId", musicId);
			intent.putExtra("volume", volume);
			startActivity4Result(intent,REQCODE_SELECT_MUSIC);
		}else if(v==continueTimeView){
			// The tag holds the last chosen duration and becomes the dialog's preselected value.
			Object obj=tvContinueTime.getTag();
			if(obj!=null)
				continueTime=Integer.valueOf(obj.toString());
			final SelectItemDialog itemDialog = new SelectItemDialog(mContext, R.string.select_continue_time, continuetime_item, ITEMS_CONTINUETIME_VALUES, continueTime);
			itemDialog.setOKListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LogUtil.showMsg(TAG+" select time:"+itemDialog.getData());
					continueTime=itemDialog.getData();
					tvContinueTime.setText(getContinueTime(continueTime));
					tvContinueTime.setTag(continueTime);
					initTips(continueTime);
				}
			});
			itemDialog.show();
		}
	}

	/**
	 * If there are unsaved changes, asks first: yes saves and leaves, no leaves and discards them;
	 * with no changes it leaves directly.
	 */
	private void checkBeforeExit(){
		if(isModify()){
			final YesNoDialog dialog=new YesNoDialog(mContext);
			dialog.setInfo(0, R.string.content_modify_save);
			dialog.setBtnLabel(R.string.ok, R.string.cancel);
			dialog.setOnYesBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();					
					saveAndExit(from);
				}
			});
			dialog.setOnNoBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
			dialog.show();
		}else{
			goBack();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res=true;
		// Back is handled here in full and true is returned, so the default back handling never
		// runs and leaving always goes through goBack.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			checkBeforeExit();
		}else{
			res=super.onKeyDown(keyCode, event);
		}
		return res;
	}

	private void saveAndExit(String from){

		// The switch state is stored locally before anything else, so it persists even when the
		// device save below fails or is skipped.
		sleepHelperDao.saveSleepHelper(isCurrentAbleSleepHelper);

		boolean modify=isModify();
		LogUtil.showMsg(TAG+" saveAndExit modify:"+modify+",server:"+server);
		if(modify&&server!=null){
			// For LightAndRODeviceServer, saving needs an internet connection and the device
			// online; otherwise a tip is shown and the screen stays open.
			if(server instanceof LightAndRODeviceServer && !NetWorkUtil.isNetworkConnected(mContext)){
				DialogUtil.showTips(mContext, R.string.not_connect_internet);
			} else if(server instanceof LightAndRODeviceServer && !server.isNoxOnline()) {
				DialogUtil.showTips(mContext, R.string.tips_save_sleephelper_light_notonline);
			} else {
				final LoadingDialog dialog=new LoadingDialog(mContext);
				dialog.setMessage(R.string.waiting);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				// The second argument flags whether music is chosen (musicId > 0), and the sixth
				// flags a duration of 10, the value initTips also treats specially. Durations up
				// to 120 fit in a signed byte.
				server.addSleepHelperConfig((byte)0x01, (byte)(musicId>0?1:0), musicId, (byte)volume, (byte)light, (byte)(continueTime==10?1:0),(byte)continueTime, new SleepCallBack() {

					@Override
					public void sleepCallBack(final int res, final Object obj) {
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								dialog.dismiss();								
								LogUtil.showMsg(TAG+" addSleepHelperConfig res:"+res+",obj:"+obj);
								// On success the shared config is updated and saveFlag is set to
								// 1, which goBack passes to stopSetSleepHelp.
								if(res==0){
									GlobalInfo.sleepConfig.musicId=musicId;
									GlobalInfo.sleepConfig.volume=volume;
									GlobalInfo.sleepConfig.light=light;
									GlobalInfo.sleepConfig.continueTime=continueTime;
									GlobalInfo.sleepConfig.lightR=lightR;
									GlobalInfo.sleepConfig.lightG=lightG;
									GlobalInfo.sleepConfig.lightB=lightB;
									GlobalInfo.sleepConfig.lightW=lightW;
									saveFlag = 1;
									goBack();
								}else if(server instanceof LightAndRODeviceServer){
									String tips = getString(R.string.save_data_fail);
									if(res == 6) {
										tips = getString(R.string.tips_save_sleephelper_light_notonline);
									} else if(obj != null) {
										tips = obj.toString();
									}
									DialogUtil.showTips(mContext, tips);
								}
								else {
									GlobalInfo.sleepConfig.musicId=musicId;
									GlobalInfo.sleepConfig.volume=volume;
									GlobalInfo.sleepConfig.light=light;
									GlobalInfo.sleepConfig.continueTime=continueTime;
									GlobalInfo.sleepConfig.lightR=lightR;
									GlobalInfo.sleepConfig.lightG=lightG;
									GlobalInfo.sleepConfig.lightB=lightB;
									GlobalInfo.sleepConfig.lightW=lightW;
									goBack();
								}
							}
						});
					}
				}, (byte)lightR, (byte)lightG, (byte)lightB, (byte)lightW);
			}
		}else{
			goBack();
		}
	}
	
	/**
	 * 0 unless the device accepted the save; sent with the end of setup mode.
	 */
	private byte saveFlag = 0;
	
	private void goBack(){
		if(server!=null){
			// Music is stopped only for servers other than LightAndRODeviceServer and only when
			// the config status is 0.
			if(!(server instanceof LightAndRODeviceServer) && GlobalInfo.sleepConfig.status==0){
				server.stopPlayMusic((byte)0x01, (short)0, null);// 停止播放音乐
			}
			server.stopSetSleepHelp((byte)0x02,saveFlag, null);
			server.actionSleepHelper((byte)0x04, (byte)0xff, (byte)0xff, null);// 停止播放
		}

		// In the account-creation or device-setup flow, continues to the smart clock screen with
		// the same extras.
		if("createAccount".equals(from)||"myDevice".equals(from)){
			Intent intent=new Intent(mContext,SetSmartClockActivity.class);
			intent.putExtras(getIntent().getExtras());
			startActivity4I(intent);
		}
		exit();
	}


	/**
	 * Only lightG stands for the colour choice; lightR, lightB and lightW are not compared.
	 */
	private boolean isModify(){
		return musicId!=GlobalInfo.sleepConfig.musicId
				||volume!=GlobalInfo.sleepConfig.volume
				||light!=GlobalInfo.sleepConfig.light
				||continueTime!=GlobalInfo.sleepConfig.continueTime
				||lightG!=GlobalInfo.sleepConfig.lightG
				||isableSleepHelper!=isCurrentAbleSleepHelper;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==REQCODE_SELECT_MUSIC && resultCode==RESULT_OK){
			// Defaults are music 1 and volume 0 if the picker's extras are missing.
			musicId=data.getShortExtra("musicId", (short)1);
			String name=SleepUtil.getMusicName(GlobalInfo.sleepMusics, musicId);
			tvMusic.setText(name);
			volume=data.getByteExtra("volume", (byte)0);
			LogUtil.showMsg(TAG+" onActivityResult mid:"+musicId+",name:"+name+",volume:"+volume);
		}
	}
	
	private void initTips(int continueTime){
		// A duration of 10 gets the smart tip text; any other value is formatted into the normal
		// tip. The nox check picks between the two tip sets.
		if(continueTime==10){
			if(GlobalInfo.userInfo.nox!=null){
				tvContinueTimeTip.setText(R.string.tips_pro_continuetime_smart);
			}else{
				tvContinueTimeTip.setText(R.string.tips_reston_continuetime_smart);
			}
		}else{
			String tips;
			if(GlobalInfo.userInfo.nox!=null){
				tips=getString(R.string.tips_pro_continuetime_normal, continueTime);
			}else{
				tips=getString(R.string.tips_reston_continuetime_normal, continueTime);
			}
			tvContinueTimeTip.setText(tips);
		}
	}

	/**
	 * Linear search for the value's index; a value not in the table falls back to index 0, so 25
	 * shows the first label.
	 */
	private String getContinueTime(int continueTime) {
		int idx = 0;
		for (int i = 0; i < ITEMS_CONTINUETIME_VALUES.length; i++) {
			if (continueTime == ITEMS_CONTINUETIME_VALUES[i]) {
				idx = i;
			}
		}
		return continuetime_item[idx];
	}

	private SlipButton.OnCheckChangedListener slipBtnCheckChange = new SlipButton.OnCheckChangedListener() {
		@Override
		public void onCheckChanged(SlipButton slipButton, boolean checkState) {
			isCurrentAbleSleepHelper = checkState;
		}
	};
	
	private void adjustSeekBar(int progress) {
		light = progress;
		if(server!=null){
			server.setLightIntenSity((byte)0x01, (byte)light, new SleepCallBack() {
				@Override
				public void sleepCallBack(int result, Object data) {
				}
			});
		}
	}
	
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress=seekBar.getProgress();
			// Intensity is never sent as 0. A bar at 0 sends and stores 1, while the bar itself
			// can still show 0.
			if(progress==0){
				progress=1;
			}
			adjustSeekBar(progress);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Every user change sends the intensity at once, with no throttling.
			if(fromUser){
				if(progress==0){
					progress=1;
				}
				adjustSeekBar(progress);
			}
		}
	};
	
	/**
	 * Asks the web service for the sleep-aid config, sending the locally stored music version for
	 * the current language.
	 */
	class GetSleepHelperInfoTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected void onPreExecute() {
			updateUI();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				HashMap<String,String> args=new HashMap<String,String>();
				SharedPreferences sharePref=getSharedPreferences("login", MODE_PRIVATE);
				String lan="en";
				if(SleepUtil.isSimpleChinese(mContext)){
					lan="zh";
				}
				// Reads the key musicVersion_zh or musicVersion_en from the login preferences,
				// defaulting to 0.
				args.put("musicVersion",String.valueOf(sharePref.getLong("musicVersion_"+lan,0)));
				String res=HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_INFO, args);
				if(res!=null){
					JSONObject tmp=new JSONObject(res);
					// Returns true once status is 0 and data exists, even without sleepAiding; the
					// redraw then just reapplies the unchanged config. Exceptions and any other
					// response return false.
					if(tmp.optInt("status")==0){
						tmp=tmp.optJSONObject("data");
						if(tmp!=null){
							JSONObject sleepAiding=tmp.optJSONObject("sleepAiding");
							LogUtil.showMsg(TAG+" sleephelper config:"+sleepAiding);
							if(sleepAiding!=null){
								SleepHelperConfig config=JsonParser.parseSleepHelperConfig(sleepAiding);
								// The server config replaces the shared one and is persisted
								// locally, so later isModify checks compare against it.
								GlobalInfo.sleepConfig.copy(config);
								SleepHelperService.saveConfig2Local(GlobalInfo.sleepConfig);
							}
							return true;
						}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Skips the redraw if the activity is already finishing.
			if(!isFinishing()&&result){
				updateUI();
			}
		}
	}
	
}
