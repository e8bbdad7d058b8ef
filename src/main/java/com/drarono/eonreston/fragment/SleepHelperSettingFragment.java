/*
 * Settings screen for a sleep helper with three sections: light, background music and smart stop.
 * Starting values come from the shared GlobalInfo.sleepConfig, and every change is written back
 * there. A master switch enables or greys out all sections. The music and smart-stop bodies are
 * usable only when both the master switch and their own switch are checked. Volume and light
 * changes are also sent to the device through DeviceServer when one is available. On pause a
 * background thread calls adjustLightOver on the device.
 */
package com.drarono.eonreston.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.SelectMusicActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.view.SlipButton;

public class SleepHelperSettingFragment extends Fragment implements View.OnClickListener {

	/**
	 * Request code that onActivityResult checks to recognise the music picker's result.
	 */
	private static final int REQCODE_SELECT_MUSIC=0;
	
	/**
	 * Looked up once in initUI and may be null, so each use checks it first.
	 */
	private DeviceServer deviceServer;
	
	private SlipButton sleepHelperSwitchBtn, musicSwitchBtn, smartStopSwitchBtn;
	private ImageView icVolumeL, icVolumeR, icLightL, icLightR, icTimeL, icTimeR;
	private SeekBar sbVolume, sbLight, sbTime;
	private TextView tvLabelMusic, tvLabelSelectMusic, tvLabelLight, tvMusic, tvLabelSmartStop, tvTime;
	private View musicLayout;
	
	/**
	 * Loaded in initUI; the field colours highlight the number inside the smart-stop text.
	 */
	private int enableColor, notEnableColor, enableFieldColor, notEnableFieldColor;

	/**
	 * Alpha for icons: 255 is fully opaque, 76 is about 30% of 255, for the greyed-out state.
	 */
	private final int ENABLE_ALPHA=255, NOT_ENABLE_ALPHA=76;
	
	/**
	 * Half of dot_01's intrinsic width, for example 10 for a 20-pixel drawable. It is re-applied
	 * as horizontal padding after every thumb swap so the track inset stays the same whichever
	 * thumb is shown.
	 */
	private int thumbPadding;
	
	private boolean isPlaying=false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sleephelper_setting, null);
		
		// The order is required: initListener and initUI both use the view fields that findView
		// fills.
		findView(view);
		initListener();
		// Runs after the listeners are attached. Each setProgress here that changes a bar's value
		// fires onProgressChanged, so a stored value that is a multiple of 5 is written back and
		// may be sent to the device.
		initUI();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	protected void findView(View v){
		sleepHelperSwitchBtn=(SlipButton) v.findViewById(R.id.sleephelper_switch);
		musicSwitchBtn=(SlipButton)v.findViewById(R.id.music_switch);
		smartStopSwitchBtn=(SlipButton) v.findViewById(R.id.sb_smart_stop);
		sbVolume=(SeekBar) v.findViewById(R.id.sb_volume);
		sbLight=(SeekBar) v.findViewById(R.id.sb_light);
		sbTime=(SeekBar) v.findViewById(R.id.sb_time);
		icLightL=(ImageView) v.findViewById(R.id.ic_light_l);
		icLightR=(ImageView) v.findViewById(R.id.ic_light_r);
		icVolumeL=(ImageView) v.findViewById(R.id.ic_volume_l);
		icVolumeR=(ImageView) v.findViewById(R.id.ic_volume_r);
		icTimeL=(ImageView) v.findViewById(R.id.ic_time_l);
		icTimeR=(ImageView) v.findViewById(R.id.ic_time_r);
		tvLabelLight=(TextView) v.findViewById(R.id.brightness);
		tvLabelMusic=(TextView) v.findViewById(R.id.music);
		tvLabelSelectMusic=(TextView) v.findViewById(R.id.select_music);
		tvMusic=(TextView) v.findViewById(R.id.tv_music);
		musicLayout=v.findViewById(R.id.layout_select_music);
		tvLabelSmartStop=(TextView) v.findViewById(R.id.smart_stop);
		tvTime=(TextView) v.findViewById(R.id.time_val);
	}
	
	protected void initListener(){
		sleepHelperSwitchBtn.SetOnChangedListener(changedListener);
		musicSwitchBtn.SetOnChangedListener(changedListener);
		smartStopSwitchBtn.SetOnChangedListener(changedListener);
		sbVolume.setOnSeekBarChangeListener(seekBarChangeListener);
		sbLight.setOnSeekBarChangeListener(seekBarChangeListener);
		sbTime.setOnSeekBarChangeListener(seekBarChangeListener);
		musicLayout.setOnClickListener(this);
		
	}
	
	protected void initUI(){
		// getDeviceServer can return null; adjustSeekBar checks before calling it.
		deviceServer=SleepApplication.getScreenManager().getDeviceServer();
		enableColor=getResources().getColor(R.color.white);
		notEnableColor=getResources().getColor(R.color.white_30);
		enableFieldColor=getResources().getColor(R.color.userinfo_field);
		notEnableFieldColor=getResources().getColor(R.color.userinfo_field_not_enable);
		Drawable tDrawable=getResources().getDrawable(R.drawable.dot_01);
		thumbPadding=tDrawable.getIntrinsicWidth()/2;
		sbLight.setProgress(GlobalInfo.sleepConfig.light);
		sbVolume.setProgress(GlobalInfo.sleepConfig.volume);
		tvMusic.setText(SleepUtil.getMusicName(GlobalInfo.sleepMusics, GlobalInfo.sleepConfig.musicId));
		sbTime.setProgress(GlobalInfo.sleepConfig.continueTime);
	}
	
	
	private SlipButton.OnCheckChangedListener changedListener=new SlipButton.OnCheckChangedListener() {
		
		@Override
		public void onCheckChanged(SlipButton slipButton, boolean checkState) {
			// Master switch: contain=true means turning it off also disables the music and
			// smart-stop switches themselves, not just their bodies.
			if(slipButton==sleepHelperSwitchBtn){
				setLightItemEnable(checkState);
				setMusiceItemEnable(checkState,true);
				setSmartStopItemEnable(checkState,true);
			}else if(slipButton==musicSwitchBtn){
				// Own switch: contain=false keeps the switch usable while off, so the user can
				// turn it back on.
				setMusiceItemEnable(checkState, false);
			}else if(slipButton==smartStopSwitchBtn){
				setSmartStopItemEnable(checkState, false);
				// Overwrites the text that setSmartStopItemEnable just set, using the stored
				// continueTime and notEnableFieldColor for the number.
				if(checkState)				
					setSmartStopTime(GlobalInfo.sleepConfig.continueTime, notEnableFieldColor);
				else
					tvTime.setText(R.string.smart_stop_tips);
			}
		}
	};
	
	
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener=new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The final value on release is always applied, even when it is not a multiple of 5.
			int progress=seekBar.getProgress();
			adjustSeekBar(seekBar, progress);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			DeviceServer deviceServer=SleepApplication.getScreenManager().getDeviceServer();
			if(seekBar==sbVolume){
				if(deviceServer!=null)
					;
			}
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// While dragging, only multiples of 5 are applied, which limits device calls. For
			// example, dragging from 0 to 12 applies 5 and 10, then release applies 12. fromUser
			// is ignored, so programmatic changes are applied too.
			if(progress%5==0)
				adjustSeekBar(seekBar, progress);
			
		}
	};
	
	
	//设置“灯光亮度”选项是否可以用，包括标题和内容
	private void setLightItemEnable(boolean enable){
		if(enable){
			tvLabelLight.setTextColor(enableColor);
			icLightL.getDrawable().setAlpha(ENABLE_ALPHA);
			icLightR.getDrawable().setAlpha(ENABLE_ALPHA);
			sbLight.setEnabled(true);
			sbLight.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg));
			sbLight.setThumb(getResources().getDrawable(R.drawable.evening_botton));
			sbLight.setPadding(thumbPadding, 0, thumbPadding, 0);
		}else{
			tvLabelLight.setTextColor(notEnableColor);
			icLightL.getDrawable().setAlpha(NOT_ENABLE_ALPHA);
			icLightR.getDrawable().setAlpha(NOT_ENABLE_ALPHA);
			sbLight.setEnabled(false);
			sbLight.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_not_enable));
			sbLight.setThumb(getResources().getDrawable(R.drawable.dot_01));
			sbLight.setPadding(thumbPadding, 0, thumbPadding, 0);
		}
	}
	
	//设置“背景音乐”选项是否可用，包括标题和内容
	private void setMusiceItemEnable(boolean switchEnable, boolean contain){
		// The argument only sets the title and switch state. The body is decided below from both
		// buttons' checked states.
		if(switchEnable){
			tvLabelMusic.setTextColor(enableColor);
			musicSwitchBtn.setEnable(true);
		}else{
			if(contain){
				tvLabelMusic.setTextColor(notEnableColor);
				musicSwitchBtn.setEnable(false);
			}else{
				tvLabelMusic.setTextColor(enableColor);
				musicSwitchBtn.setEnable(true);
			}
		}
		// Example: master on and music off gives a disabled body; both on gives an enabled one.
		setMusicItemBodyEnable(sleepHelperSwitchBtn.isChecked()&&musicSwitchBtn.isChecked());
	}
	
	//设置“背景音乐”的不包括标题以外的内容是否可用
	private void setMusicItemBodyEnable(boolean enable){
		// The body covers the volume icons, the volume bar and the selected-music labels; the
		// section title is left unchanged.
		if(enable){
			icVolumeL.getDrawable().setAlpha(ENABLE_ALPHA);
			icVolumeR.getDrawable().setAlpha(ENABLE_ALPHA);
			sbVolume.setEnabled(true);
			sbVolume.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg));
			sbVolume.setThumb(getResources().getDrawable(R.drawable.evening_botton));
			sbVolume.setPadding(thumbPadding, 0, thumbPadding, 0);
			tvLabelSelectMusic.setTextColor(enableColor);
			tvMusic.setTextColor(getResources().getColor(R.color.userinfo_field));
		}else{
			icVolumeL.getDrawable().setAlpha(NOT_ENABLE_ALPHA);
			icVolumeR.getDrawable().setAlpha(NOT_ENABLE_ALPHA);
			sbVolume.setEnabled(false);
			sbVolume.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_not_enable));
			sbVolume.setThumb(getResources().getDrawable(R.drawable.dot_02));
			sbVolume.setPadding(thumbPadding, 0, thumbPadding, 0);
			tvLabelSelectMusic.setTextColor(notEnableColor);
			tvMusic.setTextColor(getResources().getColor(R.color.userinfo_field_not_enable));
		}
	}
	
	
	//设置“智能关闭”是否可用，包括标题和内容
	private void setSmartStopItemEnable(boolean switchEnable, boolean contain){
		if(switchEnable){
			tvLabelSmartStop.setTextColor(enableColor);
			smartStopSwitchBtn.setEnable(true);
		}else{
			if(contain){
				tvLabelSmartStop.setTextColor(notEnableColor);
				smartStopSwitchBtn.setEnable(false);
			}else{
				tvLabelSmartStop.setTextColor(enableColor);
				smartStopSwitchBtn.setEnable(true);
			}
		}
		// The body is enabled only when both the master switch and the smart-stop switch are
		// checked.
		setSmartStopBodyEnable(sleepHelperSwitchBtn.isChecked()&&smartStopSwitchBtn.isChecked());
	}
	
	
	//设置“智能关闭”的不包括标题以外的内容是否可用
	private void setSmartStopBodyEnable(boolean enable){
		// The enabled and disabled branches differ only in alpha, bar drawables, thumb and the
		// time label's colour.
		if(enable){
			icTimeL.getDrawable().setAlpha(ENABLE_ALPHA);
			icTimeR.getDrawable().setAlpha(ENABLE_ALPHA);
			sbTime.setEnabled(true);
			sbTime.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg));
			sbTime.setThumb(getResources().getDrawable(R.drawable.evening_botton));
			sbTime.setPadding(thumbPadding, 0, thumbPadding, 0);
			tvTime.setTextColor(getResources().getColor(R.color.white_50));
		}else{
			icTimeL.getDrawable().setAlpha(NOT_ENABLE_ALPHA);
			icTimeR.getDrawable().setAlpha(NOT_ENABLE_ALPHA);
			sbTime.setEnabled(false);
			sbTime.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_not_enable));
			sbTime.setThumb(getResources().getDrawable(R.drawable.dot_03));
			sbTime.setPadding(thumbPadding, 0, thumbPadding, 0);
			tvTime.setTextColor(getResources().getColor(R.color.white_15));
		}
		// The text depends only on the smart-stop switch. With the master off but smart stop still
		// checked, the time is still shown, though greyed.
		if(smartStopSwitchBtn.isChecked())
			setSmartStopTime(sbTime.getProgress(), notEnableFieldColor);
		else
			tvTime.setText(R.string.smart_stop_tips);
	}

	
	
	@Override
	public void onClick(View v) {
		if(v==musicLayout){
			// The picker opens only when the music switch is checked and at least one music entry
			// exists; otherwise the click does nothing.
			if(musicSwitchBtn.isChecked()&&GlobalInfo.sleepMusics.size()>0){
				Intent intent=new Intent(getActivity(), SelectMusicActivity.class);
				intent.putExtra("musicId", GlobalInfo.sleepConfig.musicId);
				startActivityForResult(intent, REQCODE_SELECT_MUSIC);
				// Must follow startActivityForResult so the slide animation applies to this
				// transition.
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==REQCODE_SELECT_MUSIC&&resultCode==Activity.RESULT_OK){
			// The id is read as a short extra and defaults to 0 when the extra is absent.
			GlobalInfo.sleepConfig.musicId=data.getShortExtra("musicId", (short)0);
			String musicName=SleepUtil.getMusicName(GlobalInfo.sleepMusics, GlobalInfo.sleepConfig.musicId);
			tvMusic.setText(musicName);
		}
	}
	
	
	
	/**
	 * Stores the value in sleepConfig and, for volume and light, sends it to the device. The
	 * (byte) cast keeps only the low 8 bits, so progress above 127 would be sent as a negative
	 * value.
	 */
	private void adjustSeekBar(SeekBar seekBar, int progress){
		if(seekBar==sbVolume){
			GlobalInfo.sleepConfig.volume=progress;
			if(deviceServer!=null)
				deviceServer.setVoice((byte)1, (byte)seekBar.getProgress(), new SleepCallBack() {	
					@Override
					public void sleepCallBack(int requestType, Object data) {
						// The callback only logs the request type it receives.
						SleepLog.e("调节音量的结果："+requestType);
					}
				});
		}else if(seekBar==sbLight){
			GlobalInfo.sleepConfig.light=progress;
			if(deviceServer!=null)
				deviceServer.setLightIntenSity((byte)1, (byte)seekBar.getProgress(), new SleepCallBack() {
					
					@Override
					public void sleepCallBack(int requestType, Object data) {
						SleepLog.e("调节灯的亮度的结果："+requestType);
					}
				});
		}else if(seekBar==sbTime){
			// The time bar updates only the config and the label; nothing is sent to the device
			// from here.
			GlobalInfo.sleepConfig.continueTime=progress;
			setSmartStopTime(progress, enableFieldColor);
		}
	}
	
	
	/**
	 * Formats smart_stop_time with the number and colours the first place where the number's
	 * digits appear. For example, with time 30 the span covers the "30" in the result. This
	 * assumes the formatted text contains the number; if it does not, indexOf gives -1 and setSpan
	 * rejects the range.
	 */
	private void setSmartStopTime(int time, int color){
		String text=getString(R.string.smart_stop_time, time);
		int timeIdx=text.indexOf(String.valueOf(time));
		SpannableString ss = new SpannableString(text);
		ss.setSpan(new ForegroundColorSpan(color),   
                timeIdx, timeIdx+String.valueOf(time).length(), 
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvTime.setText(ss);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Each pause starts a new thread, so the device call runs off the UI thread. It looks up
		// the device server again instead of using the field.
		new Thread(){
			@Override
			public void run() {
				super.run();
				isPlaying=false;
				DeviceServer deviceServer=SleepApplication.getScreenManager().getDeviceServer();
				if(deviceServer!=null)
					deviceServer.adjustLightOver((byte) 1, null);
			}
		}.start();
	}
}
