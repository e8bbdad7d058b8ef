/*
 * Runs a body-detection test on the device server and shows its progress with a light chase across
 * three images and a sound. The button toggles btStatus between 1 (idle) and 2 (testing). While
 * testing, the server callback reports presence, and that drives handler messages. A background
 * thread posts a frame every 50 ms to move the bright image, and the music stream is raised to
 * maximum while the sound plays. stop() ends the test and undoes this state; it is reached from
 * the button, from a broadcast, and from onDetach.
 */
package com.drarono.eonreston.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;

import java.io.IOException;

public class PhoneLocationFragment extends Fragment {
	private static final String TAG = PhoneLocationFragment.class.getSimpleName();
	Button bt_test_start;
	Context context;
	DeviceServer server;
	/**
	 * 1 means idle and 2 means a test is running; the callback, the animation thread and stop()
	 * all check this value.
	 */
	int btStatus = 1;
	ImageView lead1 ,lead2 ,lead3 ;
	TextView tv_phone_test_result;
	TextView tv_phone_location_content1,tv_phone_location_content2;
	/**
	 * Index into imageViews of the image that is currently bright.
	 */
	int ivBright = 0;
	ImageView[] imageViews = new ImageView[3];
	Thread thread;
	/**
	 * When false, stopping the test also closes the host activity and broadcasts
	 * "Action_PhoneLocationFragment"; it stays true unless the arguments set it.
	 */
	boolean isLaunch = true;
	private MediaPlayer mediaPlayer;// 创建mediaPlayer对象
	private AudioManager audioManager;// 声音管理器
	/**
	 * -1 means no volume has been saved; otherwise it holds the music volume taken in
	 * onCreateView, which stop() puts back.
	 */
	private int systemVolume = -1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogCustom.w(TAG, " -----onCreateView ---");
		server = SleepApplication.getScreenManager().getDeviceServer();
		Bundle bundle = getArguments();
		LogCustom.w(TAG, "---onCreateView--bundle: "+bundle+",server:"+server.toString());
		if(bundle!=null){
			isLaunch= bundle.getBoolean("isLaunch");
		}
		View view = inflater.inflate(R.layout.fragment_phone_location, null);
		context = getActivity();
		findView(view);
		initListener();
		initView();
		IntentFilter intentFilter = new IntentFilter("PhoneLocationFragment");
		// Registered here and unregistered in onDetach; a broadcast with this action stops a
		// running test.
		context.registerReceiver(receiver, intentFilter);
		// 获取系统音频管理器
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // 获取系统音量
        systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return view;
	}

	private void initView() {
		imageViews[0] = lead1;
		imageViews[1] = lead2;
		imageViews[2] = lead3;
		tv_phone_test_result.setVisibility(View.GONE);
		tv_phone_location_content1.setText(ToDBC(getResources().getString(R.string.tv_phone_location_content1)));
		tv_phone_location_content2.setText(ToDBC(getResources().getString(R.string.tv_phone_location_content2)));
	}

	private void findView(View view) {
		bt_test_start = (Button) view.findViewById(R.id.bt_test_start);
		lead1 = (ImageView) view.findViewById(R.id.lead1);
		lead2 = (ImageView) view.findViewById(R.id.lead2);
		lead3 = (ImageView) view.findViewById(R.id.lead3);
		tv_phone_test_result = (TextView) view.findViewById(R.id.tv_phone_test_result);
		tv_phone_location_content1 = (TextView) view.findViewById(R.id.tv_phone_location_content1);
		tv_phone_location_content2 = (TextView) view.findViewById(R.id.tv_phone_location_content2);
	}

	private void initListener() {
		bt_test_start.setOnClickListener(onClickListenerImpl);
	}

	View.OnClickListener onClickListenerImpl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.bt_test_start:
				tv_phone_test_result.setVisibility(View.GONE);
				switch (btStatus) {
				// Starting only changes the label and tells the server; the animation and sound
				// wait for the callback to report someone present.
				case 1:
					bt_test_start.setText(R.string.bt_test_stop);
					btStatus = 2;
					server.beginTest(sleepCallBack);
					break;
				case 2:
					bt_test_start.setText(R.string.bt_test_start);
					stop();
					// Only applies when the fragment was opened with isLaunch false: the activity
					// is popped with a slide transition and listeners are told by broadcast.
					if(!isLaunch){
						SleepApplication.getScreenManager();
						SleepApplication.popActivity();
						getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
						Intent intent = new Intent("Action_PhoneLocationFragment");
						 context.sendBroadcast(intent);  
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	};
	BroadcastReceiver receiver = new BroadcastReceiver() {// 接受广播

		@Override
		public void onReceive(Context context, Intent intent) {
			stop();
			bt_test_start.setText(R.string.bt_test_start);
		}

	};

	SleepCallBack sleepCallBack = new SleepCallBack() {
		@Override
		public void sleepCallBack(int msgWhat, Object obj) {
			switch (msgWhat) {
			case 0:
				// Reports that arrive after stop() has reset btStatus to 1 are ignored.
				if (btStatus == 2) {
					switch ((Short)obj) {
					case 0:
						// 无人，停止波动
						handler.sendEmptyMessageDelayed(1005, 300);
						break;
					case 1:
						// 有人，开始波动
						handler.removeMessages(1005);
						handler.sendEmptyMessage(1004);
						break;
					}
				}
				break;

			default:
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Darkens all three images, then lights the next one, wrapping after index 2. Starting
			// from ivBright 0, successive frames light index 1, 2, 0, 1 and so on.
			case 1001:
				lead1.setImageResource(R.drawable.leading_dark);
				lead2.setImageResource(R.drawable.leading_dark);
				lead3.setImageResource(R.drawable.leading_dark);
				ivBright++;
				if (ivBright > 2) {
					ivBright = 0;
				}
				imageViews[ivBright].setImageResource(R.drawable.leading_bright);
				break;
			case 1002:
				lead1.setImageResource(R.drawable.leading_dark);
				lead2.setImageResource(R.drawable.leading_dark);
				lead3.setImageResource(R.drawable.leading_dark);
				break;
			// Nothing in this class posts this message.
			case 1003:
				lead1.setVisibility(View.GONE);
				lead2.setVisibility(View.GONE);
				lead3.setVisibility(View.GONE);
				break;
			case 1004:
				start();
				break;
			case 1005:
				stopMoveleadBright();
				break;
			}
		};

	};
	boolean isRun = false;
	Runnable runnable = new Runnable() {
		public void run() {
			// The loop stops when stopMoveleadBright clears isRun or when stop() sets btStatus
			// back to 1. Interrupting the sleep does not end the loop by itself.
			isRun = true;
			ivBright = 0;
			while (isRun&&btStatus==2) {
				handler.sendEmptyMessage(1001);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Maps full-width forms to ASCII: the ideographic space U+3000 becomes a normal space, and
	 * U+FF01..U+FF5E are shifted down by 65248 to U+0021..U+007E. For example, full-width 'Ａ'
	 * (65313) becomes 'A' (65).
	 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	private void startMoveleadBright() {
		tv_phone_test_result.setVisibility(View.GONE);
		// 这个效果由线程写，每隔50毫秒发送一次消息
		thread = new Thread(runnable);
		thread.start();
	}

	private void stopMoveleadBright() {
		isRun = false;
		// After the thread is nulled, start() can launch a fresh one; a thread that is still
		// finishing its last sleep is not waited for.
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
			thread = null;
		}
		// Leaves all three images dark after the chase stops.
		handler.sendEmptyMessage(1002);
	}

	private void start() {
		// Prevents a second animation thread when presence is reported repeatedly; playMusic is
		// still called each time and only resumes if paused.
		if (thread == null || !thread.isAlive()) {
			startMoveleadBright();
		}
		playMusic();
	}

	private void stop() {
		// Does nothing unless a test is running, so a second call (for example from the receiver
		// and then onDetach) has no effect.
		if(btStatus==2){
			btStatus = 1;
			if (server != null) {
				server.endTest();
			}
			stopAnimMusic();
			if (systemVolume != -1) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, systemVolume, 0);
            }
		}
	}
	private void stopAnimMusic() {
		stopMoveleadBright();
		stopMusic();
	}
	/**
	 * 播放音乐
	 */
	public void playMusic() {
		try {
			boolean isPlaying = isPlaying();
			// The first call builds the player from the raw resource and starts it once async
			// preparation finishes. Later calls reuse it, raising the volume and resuming only
			// when it is not playing.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();// 创建mediaPlayer对象
				mediaPlayer.reset();// 重置多媒体
				AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.bodymove);

				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());// 设置多媒体数据来源
				afd.close();
				mediaPlayer.setLooping(false);// 不循环
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {// 准备完成监听
					public void onPrepared(MediaPlayer mp) {

						// The variable holds the stream's maximum, so the music stream is set to
						// full volume each time playback starts.
						int currentVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

						mediaPlayer.start();// 开始播放
					}
				});
				mediaPlayer.prepareAsync();// 异步准备
			} else {
				if (!isPlaying) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
					mediaPlayer.start();// 开始播放
				}
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 描述: 停止播放
	 */
	public void stopMusic() {
		boolean isPlaying = isPlaying();
		LogCustom.w(TAG, "----stopMusic--- isPlaying:" + isPlaying);
		if (isPlaying) {
			// The player is paused, not released, so a later playMusic resumes it; it is released
			// only in onDetach.
			mediaPlayer.pause();
		}
	}

	public boolean isPlaying() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {// 如果多媒体数据不为空并且正在播放
			return true;
		}
		return false;
	}

	private void release() {
		if (mediaPlayer != null) {// 如果多媒体对象不为空
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onStop() {
		LogCustom.w(TAG, " -----onStop ---");
		super.onStop();
	}

	@Override
	public void onPause() {
		LogCustom.w(TAG, " -----onPause ---");
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		LogCustom.w(TAG, " -----onDestroyView ---");
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		LogCustom.w(TAG, " -----onDetach ---");
		LogUtil.showMsg(TAG + " onDetach-----------------------");
		if(btStatus==2){
			stop();
		}
		// Stops any running test first so the server is told and the volume is restored, then
		// frees the player and removes the receiver registered in onCreateView.
		release();
		context.unregisterReceiver(receiver);
		super.onDetach();
	}
}
