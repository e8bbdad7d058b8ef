/*
 * Adjusts a device light's brightness and colour with two sliders, in white or RGB mode taken from
 * the LightColorModel extra. lightArgs holds the shared state: index 0 is brightness, 1 is the
 * mode, and 3 to 6 are the colour bytes sent through deviceServer.lightColorSet. onCreate loads
 * this array from LightSetArgsDao and starts the preview via server.beginSetSleepHelp. Slider
 * moves call setLight, setWhiteLight or setRGBLight. exit stops the preview, saves the array and
 * colour progress, and sends them with dayModelSet.
 */
package com.drarono.eonreston.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.dao.LightSetArgsDao;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.utils.SleepLog;

public class LightColorSetActivity extends com.drarono.eonreston.ui.BaseActivity{

	public static final String LightColorModel="LightColorModel";
	public static final byte WhiteModel=0;
	public static final byte RGBModel=1;
	
	private ImageView ivBack;
	private TextView tvTitle;
	private SeekBar seekBar,lightSeekBar;
	private byte currentModel;	
	private long lastSeekTime;
	private byte[] lightArgs;
	private DeviceServer deviceServer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivty_set_light);
		currentModel=this.getIntent().getByteExtra(LightColorModel, WhiteModel);
		deviceServer=SleepApplication.getScreenManager().getDeviceServer();
		LightSetArgsDao dao=new LightSetArgsDao();
		// The stored settings are per mode. Index 1 is then overwritten so the saved record
		// carries the current mode.
		lightArgs=dao.getDaySummSet(currentModel);
		lightArgs[1]=currentModel;
		findView();
		// findView must run before these calls because it assigns both seek bars.
		lightSeekBar.setProgress(lightArgs[0]);
		seekBar.setProgress(dao.getProgress());
		if(server!=null){
			server.beginSetSleepHelp((byte)1, null);
		}
	}
	
	@Override
	protected void findView() {
		super.findView();
		ivBack=(ImageView)this.findViewById(R.id.iv_left);
		ivBack.setOnClickListener(this);
		tvTitle=(TextView)findViewById(R.id.tv_title);
		seekBar=(SeekBar)findViewById(R.id.sb_color);
		seekBar.setOnSeekBarChangeListener(onSeekBarChange);
		lightSeekBar=(SeekBar)findViewById(R.id.sb_light);
		lightSeekBar.setOnSeekBarChangeListener(onSeekBarChange);
		switch (currentModel) {
		case RGBModel:
			seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.light_color_slelect_rgb));
			// Six 256-step hue segments. The extra top value 1536 lands in case 6 of setRGBLight.
			seekBar.setMax(256*6);
			tvTitle.setText(R.string.Label_rgb_light);
			break;
		case WhiteModel:
			tvTitle.setText(R.string.Label_white_light);
			seekBar.setMax(256);
			seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.light_color_selector_white));
			break;

		default:
			break;
		}
	}
	
	private void setLight(byte progress){
		// Brightness 0 is raised to 1 before sending and storing.
		if(progress==0){
			progress=1;
		}
		server.setLightIntenSity((byte)0, progress, null);
		lightArgs[0]=progress;
	}
	
	private void setWhiteLight(int progress){
		if(progress==0){
			lightArgs[3]=(byte)-101;
			lightArgs[4]=(byte)32;
			lightArgs[5]=(byte)93;
			lightArgs[6]=(byte)255;
		}else{
			lightArgs[3]=(byte)255;
			lightArgs[4]=(byte)100;
			lightArgs[5]=(byte)0;
			// Higher progress gives a smaller last byte. For example, 56 sends 200 and 256 sends
			// 0.
			lightArgs[6]=(byte)(256-progress);
		}
		if(deviceServer!=null){
			deviceServer.lightColorSet(lightArgs[3], lightArgs[4], lightArgs[5], lightArgs[6], null);
		}
	}
	
	// Maps the progress onto six hue segments of 256 steps each
	private void setRGBLight(int progress){
		SleepLog.e(getClass(), "progress:"+progress);
		int step=0;
		// Example: progress 600 gives step 2 and remainder 88, so the bytes become 0, 255, 88.
		// Values up to 255 wrap to negative bytes but keep their bit pattern.
		step=progress/256;
		switch (step) {
		case 0:
			lightArgs[3]=(byte)255;
			lightArgs[4]=(byte)(progress%256);
			lightArgs[5]=(byte)0;
			break;
		case 1:
			lightArgs[3]=(byte)(255-progress%256);
			lightArgs[4]=(byte)255;
			lightArgs[5]=(byte)0;
			break;
		case 2:
			lightArgs[3]=(byte)0;
			lightArgs[4]=(byte)255;
			lightArgs[5]=(byte)(progress%256);
			break;
		case 3:
			lightArgs[3]=(byte)0;
			lightArgs[4]=(byte)(255-progress%256);
			lightArgs[5]=(byte)255;
			break;
		case 4:
			lightArgs[3]=(byte)(progress%256);
			lightArgs[4]=(byte)0;
			lightArgs[5]=(byte)255;
			break;
		case 5:
			lightArgs[3]=(byte)255;
			lightArgs[4]=(byte)0;
			lightArgs[5]=(byte)(255-progress%256);
			break;
		case 6:
			lightArgs[3]=(byte)255;
			lightArgs[4]=(byte)0;
			lightArgs[5]=(byte)0;
			break;

		default:
			break;
		}
		// RGB mode always sends 0 in the last colour byte.
		lightArgs[6]=0;
		if(deviceServer!=null){
			deviceServer.lightColorSet(lightArgs[3], lightArgs[4], lightArgs[5], lightArgs[6], null);
		}
	}
	
	@Override
	public void exit() {
		// Stops the preview started in onCreate before saving.
		if(server!=null){
			server.stopSetSleepHelp((byte)1, (byte)1, null);
		}
		LightSetArgsDao dao=new LightSetArgsDao();
		// Saves the colour slider position too, so onCreate can restore it next time.
		dao.putDaySummSet(lightArgs[0], lightArgs[1], lightArgs[2], lightArgs[3], lightArgs[4], lightArgs[5], lightArgs[6], seekBar.getProgress());
		server.dayModelSet(lightArgs[0], lightArgs[1], lightArgs[2], lightArgs[3], lightArgs[4], lightArgs[5], lightArgs[6], null);
		super.exit();		
	}
	
	@Override
	protected void onSleepClick(View v) {
		super.onSleepClick(v);
		switch (v.getId()) {
		case R.id.iv_left:
			this.exit();
			break;

		default:
			break;
		}
	}
	private SeekBar.OnSeekBarChangeListener onSeekBarChange=new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress=seekBar.getProgress();
			if(seekBar==lightSeekBar){
				setLight((byte)progress);
			}else{
				switch (currentModel) {
				case WhiteModel:
					setWhiteLight(progress);
					break;
				case RGBModel:
					setRGBLight(progress);
					break;

				default:
					break;
				}
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Resets the timer so the first move of a new drag is sent at once.
			lastSeekTime=0;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				// Color updates while dragging are throttled to one per 300 ms
				long curSeekTime = System.currentTimeMillis();
				if (curSeekTime - lastSeekTime >= 300) {
					// Only the colour branch updates lastSeekTime, so brightness changes are gated
					// by the time of the last colour send.
					if(seekBar==lightSeekBar){
						setLight((byte)progress);
					}else{
						lastSeekTime=curSeekTime;
						switch (currentModel) {
						case WhiteModel:
							setWhiteLight(progress);
							break;
						case RGBModel:
							setRGBLight(progress);
							break;
		
						default:
							break;
						}
					}
				}
			}
			
		}
	};

}
