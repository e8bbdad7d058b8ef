/*
 * Lets the user pick a sleep-aid track (musicType 1) or a wake-up track (musicType 2) and a
 * volume, and previews each choice through the inherited server. initUI uses the "from" extra to
 * choose the track list and the starting id and volume, then checks which tracks are already
 * present. A row click or checkbox tick goes through clickItem, which plays a track that is
 * already loaded. Otherwise it queues the track for the device to load (LightAndRODeviceServer) or
 * starts an HTTP DownloadTask. Progress from both paths comes back on handler, which refreshes the
 * list and plays the track once it is complete. goBack returns the chosen id and volume as the
 * activity result.
 */
package com.drarono.eonreston.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.SleepMusic;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.AppDeviceServerImpi;
import com.drarono.eonreston.server.impl.LightAndRODeviceServer;
import com.drarono.eonreston.server.impl.OnlyRODeviceServerImpi;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.NetWorkUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.view.DownloadButton;
import com.drarono.eonreston.view.YesNoDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectMusicActivity extends BaseActivity {
	/**
	 * Upper bound of the volume seek bar, so volumes sent to the server run from 0 to 16 and are
	 * cast to byte.
	 */
	public static final int						MAX_VOLUME	= 16;
	private String								from;
	private AudioManager						mAudioManager;
	private MusicAdapter						musicAdapter;
	private LayoutInflater						inflater;
	private SeekBar								sbVolume;
	private ListView							listView;
	/**
	 * Index into musics of the checked row, shared by the list click, the checkbox, the seek bar
	 * and goBack; it is 0 when the original id matches no track.
	 */
	private int									selectPos	= 0;
	/**
	 * Comes from the intent or the clock, but initUI replaces it with default id 1 (sleep) or 2
	 * (clock) when the chosen track is not downloaded.
	 */
	private short								originalMusicId;
	private int									originalVolume;
	private SmartClock							smartClock;
	/**
	 * Sent with every server call and picks the download directory; it stays 0 if "from" is
	 * neither known value.
	 */
	private byte								musicType;
	/**
	 * Passed unchanged to every informNoxLoadMusic request.
	 */
	private byte								control		= 1;
	public static final int						NOTIFY		= 1001;
	public static final int						PROGRESS	= 1002;
	/**
	 * Delay in milliseconds for NOTIFY; each download callback removes the pending NOTIFY and
	 * posts a new one, so the list refreshes only after callbacks pause for 100 ms.
	 */
	int											notifyDelay	= 100;
	/**
	 * Read only for servers other than LightAndRODeviceServer, and used only in log output.
	 */
	private int									systemVolume;
	/**
	 * Number of running HTTP downloads; goBack refuses to leave while it is above zero.
	 */
	private int									downloadCount;
	public static final String					SLEEP_MUSIC_DIR	= Environment.getExternalStorageDirectory() + "/PelrerexPro/music/sleep";
	public static final String					CLOCK_MUSIC_DIR	= Environment.getExternalStorageDirectory() + "/PelrerexPro/music/clock";

	/**
	 * Queue of tracks waiting for the device to load them; only the head is being loaded.
	 */
	ArrayList<SleepMusic>						listLoad	= new ArrayList<SleepMusic>();
	/**
	 * Load progress of the queue head; 100 means no device load is running, and informNoxLoadMusic
	 * sets 0 when it starts one.
	 */
	byte										progress	= 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.activity_selectmusic);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		sbVolume = (SeekBar) findViewById(R.id.sb_volume);
		listView = (ListView) findViewById(R.id.list);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		sbVolume.setOnSeekBarChangeListener(seekBarChangeListener);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void initUI() {
		int size = 0;
		inflater = getLayoutInflater();
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		sbVolume.setMax(MAX_VOLUME);
		from = getIntent().getStringExtra("from");
		if ("sleepHelper".equals(from)) {
			tvTitle.setText(R.string.select_sleephelper_music);
			originalMusicId = getIntent().getShortExtra("musicId", (short) 1);
			originalVolume = getIntent().getIntExtra("volume", 0);
			musics = GlobalInfo.sleepMusics;
			sbVolume.setProgress(originalVolume);
			musicType = 1;
		} else if ("smartClock".equals(from)) {
			tvTitle.setText(R.string.select_wakeup_music);
			smartClock = (SmartClock) getIntent().getSerializableExtra("clock");
			musics = GlobalInfo.clockMusics;
			originalMusicId = smartClock.musicId;
			originalVolume = smartClock.volume;
			sbVolume.setProgress(originalVolume);
			musicType = 2;
		}

		LogUtil.showMsg(TAG + " initUI originalVolume:" + originalVolume);
		LogCustom.i(TAG, "--initUI--musics: " + musics);
		if (musics != null) {
			size = musics.size();

		}
		// Finds the row of originalMusicId and, for OnlyRO and App servers, records each track's
		// download state; other server types mark every track as loaded.
		for (int i = 0; i < size; i++) {
			SleepMusic sleepMusic = musics.get(i);
			if (originalMusicId == sleepMusic.id) {
				selectPos = i;
			}
			if (server != null) {
				if (server instanceof OnlyRODeviceServerImpi || server instanceof AppDeviceServerImpi) {
					boolean isLoad = isMusicDownload(musicType, sleepMusic);
					// If the selected track is missing, the default id is searched over the whole
					// list again, for example id 2 for the clock list.
					if (selectPos == i && !isLoad) {
						// 所选音乐未下载时改选默认音乐
						if (musicType == 1) {
							originalMusicId = 1;
						} else {
							originalMusicId = 2;
						}
						for (int k = 0; k < size; k++) {
							SleepMusic sleepMusic1 = musics.get(k);
							if (originalMusicId == sleepMusic1.id) {
								selectPos = k;
							}
						}
					}
				} else {
					sleepMusic.isLoad = true;
				}
			}
		}
		LogCustom.e(TAG, "------initUI--------musics: " + musics);
		// The adapter sizes its isDownloading flags from this list once, so the list must not
		// change length afterwards.
		musicAdapter = new MusicAdapter(musics);
		listView.setAdapter(musicAdapter);

		//媒体音量
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// For LightAndRODeviceServer the system stream volume is never read and systemVolume stays
		// 0.
		if (!(server instanceof LightAndRODeviceServer)) {
			systemVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		server.playMusic(musicType, originalMusicId, (byte) originalVolume, null);
		LogUtil.showMsg(TAG + " initUI size:" + size + ",systemVolume:" + systemVolume + ",v:" + sbVolume.getProgress());

	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			goBack();
		}
	}

	/**
	 * Caches the result in music.isLoad, which the adapter, the seek bar and goBack read later
	 * without checking again.
	 */
	private boolean isMusicDownload(final byte musicType, SleepMusic music) {
		boolean download = SleepUtil.isMusicDownload(musicType, music);
		music.isLoad = download;
		return download;
	}

	private SeekBar.OnSeekBarChangeListener	seekBarChangeListener	= new SeekBar.OnSeekBarChangeListener() {
																@Override
																public void onStopTrackingTouch(SeekBar seekBar) {
																	LogCustom.i(TAG, "------onStopTrackingTouch-------");
																}

																// Restarts the selected track when a drag begins, if
																// it is loaded, so that the volume change can be
																// heard.
																@Override
																public void onStartTrackingTouch(SeekBar seekBar) {
																	LogCustom.i(TAG, "------onStartTrackingTouch-------");
																	SleepMusic music = musicAdapter.getItem(selectPos);
																	boolean download = music.isLoad;
																	LogUtil.showMsg(TAG + " onStartTrackingTouch---------download:" + download + ",mid:" + music.id);
																	if (download) {
																		playMusic(music.id);
																	}
																}

																@Override
																public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
																	LogCustom.e(TAG, "------onProgressChanged-------seekBar: " + seekBar +"   progress: " + progress +"    fromUser:  " + fromUser);
																	if (fromUser) {
																		setVolume((byte) progress);
																	}
																}
															};

	private AdapterView.OnItemClickListener		itemClickListener		= new AdapterView.OnItemClickListener() {
																@Override
																public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
																	if (selectPos != position) {
																		selectPos = position;
																		SleepMusic music = musicAdapter.getItem(position);
																		clickItem(position, view, music);
																	}
																	musicAdapter.notifyDataSetChanged();
																}
															};

	/**
	 * The volume sent is the current seek bar position, not the original volume.
	 */
	private void playMusic(final short musicId) {

		LogUtil.showMsg(TAG + " playMusic server:" + server + ",type:" + musicType + ",volume:" + sbVolume.getProgress() + ",mid:" + musicId);
		server.playMusic(musicType, musicId, (byte) sbVolume.getProgress(), new SleepCallBack() {
			@Override
			public void sleepCallBack(int result, Object obj) {
				LogUtil.showMsg(TAG + " playMusic res:" + result + ",obj:" + obj);
			}
		});
	}

	private void stopMusic(final short musicId) {
		server.stopPlayMusic(musicType, musicId, null);
	}

	private void setVolume(byte volume) {
		server.setVoice(musicType, volume, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Binds each track to a checkbox, a name and a download button whose progress is
	 * music.loadProgress.
	 */
	class MusicAdapter extends BaseAdapter {
		private List<SleepMusic>	list;
		private boolean[]			isDownloading;

		MusicAdapter(List<SleepMusic> list) {
			this.list = list;
			// One flag per row stops a second download of the same row from starting while the
			// first one runs.
			isDownloading = new boolean[getCount()];
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public SleepMusic getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_music_item, null);
				holder = new ViewHolder();
				holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.btn = (DownloadButton) convertView.findViewById(R.id.btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final SleepMusic music = getItem(position);
			holder.tvName.setText(music.name);
			boolean download = music.isLoad;
			// Loaded tracks hide the download button; the others show their last recorded
			// percentage.
			if (download) {
				holder.btn.setVisibility(View.INVISIBLE);
			} else {
				holder.btn.setVisibility(View.VISIBLE);
				holder.btn.setProgress(music.loadProgress);
			}
			final View itemView = convertView;
			holder.btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickItem(position, itemView, music);
				}
			});
			// Acts only when a different row becomes checked; unchecking or re-checking the
			// current row only refreshes the list.
			holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (selectPos != position) {
						if (isChecked) {
							selectPos = position;
							clickItem(position, itemView, music);
						}
					}
					MusicAdapter.this.notifyDataSetChanged();
				}
			});
			// The checkbox state follows selectPos on every bind, so only one row is shown as
			// checked.
			if (selectPos == position) {
				holder.cb.setChecked(true);
			} else {
				holder.cb.setChecked(false);
			}
			return convertView;
		}

		class ViewHolder {
			CheckBox		cb;
			TextView		tvName;
			DownloadButton	btn;
		}
	}

	List<SleepMusic>	musics	= null;

	/**
	 * Stops playback of music.id first, then plays the track if it is loaded, or else starts
	 * loading it. A device-load server only queues it. Otherwise a download starts at once on
	 * Wi-Fi, after a confirm dialog on mobile data, and only a tip is shown with no network.
	 */
	private void clickItem(final int position, View convertView, final SleepMusic music) {
		stopMusic(music.id);
		boolean download = music.isLoad;
		LogUtil.showMsg(TAG + " clickItem pos:" + position + ",download:" + download + ",music:" + music + ",loading:" + musicAdapter.isDownloading[position]);
		if (download) {
			playMusic(music.id);
		} else {
			if (server instanceof LightAndRODeviceServer) {
				addNoxLoadMusic(music);
			} else {
				if (!musicAdapter.isDownloading[position]) {
					// The button is found inside the row view passed in, and the download task
					// keeps it.
					final DownloadButton btn = (DownloadButton) convertView.findViewById(R.id.btn);
					if (!NetWorkUtil.isNetworkConnected(mContext)) {
						DialogUtil.showTips(mContext, R.string.not_connect_internet);
					} else if (!NetWorkUtil.isWifiConnected(mContext)) {
						final YesNoDialog dialog = new YesNoDialog(mContext);
						dialog.setInfo(0, R.string.tips_download_by_3g);
						dialog.setBtnLabel(R.string.ok, R.string.cancel);
						dialog.setOnYesBtnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								musicAdapter.isDownloading[position] = true;
								new DownloadTask(position, music, btn).execute();
							}
						});
						dialog.show();
					} else {
						musicAdapter.isDownloading[position] = true;
						new DownloadTask(position, music, btn).execute();
					}
				}
			}
		}
	}

	/**
	 * Fetches a track file over HTTP in the background and reports 1 for success or -1 for failure
	 * to the UI thread.
	 */
	class DownloadTask extends AsyncTask<Void, Integer, Void> {
		int				pos;
		SleepMusic		music;
		DownloadButton	btn;

		DownloadTask(int pos, SleepMusic music, DownloadButton btn) {
			this.pos = pos;
			this.music = music;
			this.btn = btn;
			// Counting in the constructor means goBack sees the download before execute has run.
			downloadCount++;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Any musicType other than 1 saves into the clock directory.
			final String dir = musicType == 1 ? SLEEP_MUSIC_DIR : CLOCK_MUSIC_DIR;
			LogUtil.showMsg(TAG + " DownloadTask type:" + musicType + ",music:" + music + ",url:" + music.fileUrl);
			try {
				HttpUtil.downloadFile(music.fileUrl, null, dir, new HttpUtil.IProgress() {
					@Override
					public void onProgress(int newProgress) {
						// Runs on the background thread. Each valid percentage is stored and a
						// throttled NOTIFY is posted; 100 reports success, and a negative value
						// reports failure.
						if (newProgress >= 0) {
							music.loadProgress = (byte) newProgress;
							handler.removeMessages(NOTIFY);
							handler.sendEmptyMessageDelayed(NOTIFY, notifyDelay);
							if (newProgress == 100) {
								publishProgress(1);
							}
						} else {
							publishProgress(-1);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// An exception counts as a failure, so downloadCount is still lowered.
				publishProgress(-1);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The flag is cleared on every update, but the count and load state change only for 1
			// or -1; on success the track plays at once.
			musicAdapter.isDownloading[pos] = false;
			if (values[0] == 1) {
				music.isLoad = true;
				downloadCount--;
				musicAdapter.notifyDataSetChanged();
				playMusic(music.id);
			} else if (values[0] == -1) {
				music.isLoad = false;
				downloadCount--;
				Toast.makeText(mContext, R.string.download_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 等待Nox加载音乐的列表
	 * @param music
	 */
	private void addNoxLoadMusic(SleepMusic music) {
		// A track that is already queued is not added twice, so it is loaded only once.
		if (!listLoad.contains(music)) {
			listLoad.add(music);
			informNoxLoadMusic();
		}
	}

	private void informNoxLoadMusic() {
		// Starts the next load only when none is running and the queue holds a track.
		if (progress == 100 && listLoad.size() != 0) {
			progress = 0;
			noxLoadMusic();
		}
	}

	private void noxLoadMusic() {
		// Always asks the device to load the head of the queue; the handler is handed over with
		// the call, and the PROGRESS case reads the results.
		server.informNoxLoadMusic(listLoad.get(0), musicType, control, new SleepCallBack() {
			@Override
			public void sleepCallBack(int result, Object obj) {
			}
		}, (short) 2, handler);
	}

	Handler	handler	= new Handler() {
						@Override
						public void handleMessage(android.os.Message msg) {
							switch (msg.what) {
							case NOTIFY:
								musicAdapter.notifyDataSetChanged();
								break;
							case PROGRESS:
								/** msg.arg1-音乐ID msg.arg2-进度百分比, msg.obj-本次通知的结果标记位 0-继续， 1-完成， 2-失败*/
								int musicId = msg.arg1;
								// Stays null if the reported id is not in the queue.
								SleepMusic musicCurrent = null;
								for (int i = 0; i < listLoad.size(); i++) {
									if (musicId == listLoad.get(i).id) {
										musicCurrent = listLoad.get(i);
										break;
									}
								}
								int noxLoadResult = ((Integer) msg.obj).intValue();
								// Progress only moves forward: with progress at 40, a report of 35
								// is ignored and 60 is accepted.
								if (msg.arg2 > progress && msg.arg2 <= 100 && noxLoadResult == 0) {
									progress = (byte) msg.arg2;
									musicCurrent.loadProgress = progress;
									musicAdapter.notifyDataSetChanged();
								}
								// On completion the track is marked loaded, played, removed from
								// the queue, and the next queued track starts; result 2 opens the
								// retry dialog with flag 2.
								if (progress == 100 && noxLoadResult == 1) {
									musicCurrent.isLoad = true;
									playMusic(musicCurrent.id);
									listLoad.remove(musicCurrent);
									informNoxLoadMusic();
								} else if (noxLoadResult == 2) {
									showNoxMusicUnfinishedYesNoDialog(R.string.nox_music_load_error, R.string.retry, R.string.cancel, 2);
								}
								break;
							}
						};
					};

	private void goBack() {
		// While HTTP downloads run, only a tip is shown and the screen stays open.
		if (downloadCount > 0) {
			DialogUtil.showTips(mContext, R.string.tips_exit_select_music);
		} else {
			// An unloaded selection opens the dialog with flag 1, whose cancel returns the default
			// track through unModify.
			if (selectPos >= 0 && musicAdapter.getCount() > 0) {
				if (!musics.get(selectPos).isLoad) {
					showNoxMusicUnfinishedYesNoDialog(R.string.nox_music_load_unfinished, R.string.nox_music_load_retry_select, R.string.cancel, 1);
					return;
				}
				byte volume = (byte) sbVolume.getProgress();
				LogUtil.showMsg(TAG + " goBack volume:" + volume + ",systemVolume:" + systemVolume + ",curVolume:" + mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				SleepMusic music = musicAdapter.getItem(selectPos);
				boolean download = music.isLoad;
				short musicId;
				if (download) {
					musicId = music.id;
				} else {
					if (musicType == 1) {
						musicId = 1;
					} else {
						musicId = 2;
					}
				}
				// Only the wake-up flow stops the preview before returning.
				if ("smartClock".equals(from)) {
					stopMusic(musicId);
				}
				Intent intent = new Intent();
				// The result carries musicId as a short and volume as a byte.
				intent.putExtra("musicId", musicId);
				intent.putExtra("volume", volume);
				setResult(RESULT_OK, intent);
			}
			// Also reached when the list is empty, and then no result is set.
			exit();
		}
	}

	/**
	 * 取消选择后退出
	 */
	private void unModify() {
		// Returns default id 1 (sleep) or 2 (clock) with the current seek bar volume, without
		// checking that the default is loaded.
		byte volume = (byte) sbVolume.getProgress();
		short musicId;
		if (musicType == 1) {
			musicId = 1;
		} else {
			musicId = 2;
		}
		if ("smartClock".equals(from)) {
			stopMusic(musicId);
		}
		Intent intent = new Intent();
		intent.putExtra("musicId", musicId);
		intent.putExtra("volume", volume);
		setResult(RESULT_OK, intent);
		exit();
	}

	/**
	 * 音乐未加载完毕或加载失败时，提示是否重新选择或重试
	 * @param titleId
	 * @param yesId
	 * @param noId
	 * @param flag，1：取消则退出界面；2：重试加载，取消则跳过当前音乐
	 */
	public void showNoxMusicUnfinishedYesNoDialog(int titleId, int yesId, int noId, final int flag) {
		final YesNoDialog dialog = new YesNoDialog(this);
		dialog.setInfo(0, titleId);
		dialog.setBtnLabel(yesId, noId);
		dialog.setOnYesBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				switch (flag) {
				// With flag 1, the yes button only closes the dialog so the user can choose again.
				case 1:
					break;
				case 2:
					// Resetting progress to 100 lets informNoxLoadMusic start the head of the
					// queue again.
					progress = 100;
					informNoxLoadMusic();
					break;
				}
			}
		});
		dialog.setOnNoBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (flag) {
				case 1:
					unModify();
					break;
				case 2:
					// Skipping drops the failed head and moves on to the next queued track.
					listLoad.remove(0);
					progress = 100;
					informNoxLoadMusic();
					break;
				}
			}
		});
		dialog.show();
	}
}
