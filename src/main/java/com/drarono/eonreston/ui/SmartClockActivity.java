/*
 * Shows the user's smart alarm clocks and lets them add one, open the editor, or switch a clock on
 * and off. Each resume runs GetClockTask, which posts to the server, parses the returned alarm
 * clocks, saves each one locally and, on success, replaces the shared GlobalInfo.clocks list. If
 * the request fails, the list is rebuilt from the one locally stored clock instead. ClockAdapter
 * then displays GlobalInfo.clocks directly. Toggling a row's switch pushes that clock's full
 * configuration to the device service.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.help.ClockHelper;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.JsonParser;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.view.LoadingDialog;
import com.drarono.eonreston.view.SlipButton;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartClockActivity extends BaseActivity {

	private ListView listView;
	private ClockAdapter clockAdapter;
	private View guideView;
	private TextView tvGuide,tvClockTips;
	/**
	 * Every row opens the editor in "edit" mode; the tapped position is not passed along.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(mContext,EditClockActivity.class);
			intent.putExtra("action","edit");
			startActivity4I(intent);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smartclock);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		listView = (ListView) findViewById(R.id.list);
		guideView = findViewById(R.id.layout_guide);
        tvGuide = (TextView) findViewById(R.id.tv_guide);
		tvClockTips = (TextView) findViewById(R.id.tips_clock);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setBackgroundResource(R.drawable.iv_add_bg);
		tvTitle.setText(R.string.smart_clock);
		// The adapter starts with no list, so getCount() is 0 and the else branch below shows the
		// add guide until GetClockTask completes.
		clockAdapter = new ClockAdapter(null);
		listView.setAdapter(clockAdapter);
		String guide = getString(R.string.tips_add_smart_clock);
		SpannableStringBuilder span = new SpannableStringBuilder(guide);
		// Enlarges the first "+" in the guide text to three times its size, so the symbol stands
		// out as the add button.
		int sIdx = guide.indexOf("+");
		span.setSpan(new RelativeSizeSpan(3),sIdx,sIdx+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvGuide.setText(span);
		if (clockAdapter.getCount() > 0) {
			ivRight.setVisibility(View.GONE);
			guideView.setVisibility(View.GONE);
			tvClockTips.setVisibility(View.VISIBLE);
			setClockTips();
		} else {
			ivRight.setVisibility(View.VISIBLE);
			guideView.setVisibility(View.VISIBLE);
			tvClockTips.setVisibility(View.INVISIBLE);
		}
	}

	private void setClockTips(){
		// A non-null nox on the user info selects the alternate tip text.
		if(GlobalInfo.userInfo.nox!=null){
			tvClockTips.setText(R.string.tips_smartclock_nox);
		}else{
			tvClockTips.setText(R.string.tips_smartclock);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, not just in onCreate, so the list reflects changes made in
		// EditClockActivity.
		new GetClockTask().execute();
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft)
			exit();
		else if (v == ivRight)
			if(GlobalInfo.clocks.size()>=1) {
				DialogUtil.showTips(mContext,R.string.tips_add_clock_more_than_1);
			}else{
				Intent intent = new Intent(mContext,EditClockActivity.class);
				intent.putExtra("action","add");
				startActivity4I(intent);
			}

	}

	class GetClockTask extends AsyncTask<Void, Void, Boolean> {

		LoadingDialog loadingDialog;
		/**
		 * Results are collected here on the worker thread and only copied into GlobalInfo.clocks
		 * in onPostExecute, on the UI thread.
		 */
		List<SmartClock> loadedClocks = new ArrayList<SmartClock>();
		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HashMap<String,String> args = new HashMap<String,String>();
				SharedPreferences loginPref = getSharedPreferences("login",MODE_PRIVATE);
				String lan = "en";
				if(SleepUtil.isSimpleChinese(mContext))
					lan = "zh";
				// The stored music version is looked up per language, e.g. "musicVersion_zh" when
				// the device is set to Simplified Chinese, and defaults to 0 when none is stored.
				args.put("musicVersion",String.valueOf(loginPref.getLong("musicVersion_"+lan,0)));
				String res =	HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_INFO, args);
				if(res!=null) {
					JSONObject json = new JSONObject(res);
					// Counts as success only when status is 0 and a data object is present. A
					// missing alarmClock array still succeeds, with zero clocks.
					if(json.optInt("status")==0){
						json = json.optJSONObject("data");
						if(json!=null){
							JSONArray jarr = json.optJSONArray("alarmClock");
							int clockCount = jarr==null?0:jarr.length();
							loadedClocks.clear();
							for(int i = 0; i < clockCount; i++){
								JSONObject obj = jarr.optJSONObject(i);
								SmartClock clock = JsonParser.parseClock(obj);
								loadedClocks.add(clock);
								// Each parsed clock is also written locally, so the failure path
								// in onPostExecute has something to fall back to.
								ClockHelper.saveClock2Local(clock);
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
			// Reached on a null response, a non-zero status, missing data, or any caught
			// exception.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// The global list is replaced on success even if the activity is finishing; only
				// the UI updates below are skipped in that case.
				GlobalInfo.clocks.clear();
				GlobalInfo.clocks.addAll(loadedClocks);
			}
			if(!isFinishing()) {
				loadingDialog.dismiss();
				if (!result) {
					GlobalInfo.clocks.clear();
					// On failure, the list holds at most the single locally stored clock.
					SmartClock clock = ClockHelper.getLocalClock();
					if(clock!=null)
						GlobalInfo.clocks.add(clock);
				}
				// The adapter keeps a reference to GlobalInfo.clocks itself, not a copy, so later
				// changes to the global list show up after the next notifyDataSetChanged.
				clockAdapter.setData(GlobalInfo.clocks);
				clockAdapter.notifyDataSetChanged();
				if (clockAdapter.getCount() > 0) {
					ivRight.setVisibility(View.GONE);
					guideView.setVisibility(View.GONE);
					tvClockTips.setVisibility(View.VISIBLE);
					setClockTips();
				} else {
					guideView.setVisibility(View.VISIBLE);
					ivRight.setVisibility(View.VISIBLE);
					tvClockTips.setVisibility(View.GONE);
				}
			}
		}

	}


	class ClockAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater.from(mContext);
		private List<SmartClock> list;

		ClockAdapter(List<SmartClock> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return null == list ? 0 : list.size();
		}

		@Override
		public SmartClock getItem(int position) {
			// Returns null when the list is empty or unset. Otherwise position must be within the
			// list.
			return getCount() > 0 ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0. The click listener above ignores the id.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.list_clock_item, null);
				holder = new ViewHolder();
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tvApm = (TextView) convertView.findViewById(R.id.time_unit);
				holder.tvSelected = (TextView) convertView.findViewById(R.id.tv_selected);
				holder.sbEnable = (SlipButton) convertView.findViewById(R.id.sb_switch);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final SmartClock clock = getItem(position);

			// In 24-hour mode the AM/PM label is hidden. Otherwise the hour goes through
			// TimeUtill.getHour12 and the label shows am or pm.
			if (TimeUtill.HourIs24()) {
				holder.tvTime.setText(new StringBuilder(String.valueOf(StringUtil.DF_2.format(clock.hour))).append(":").append(StringUtil.DF_2.format(clock.minute)).toString());
				holder.tvApm.setVisibility(View.GONE);
			} else {
				holder.tvTime.setText(new StringBuilder(String.valueOf(TimeUtill.getHour12(clock.hour))).append(":").append(StringUtil.DF_2.format(clock.minute)).toString());
				holder.tvApm.setVisibility(View.VISIBLE);
				if (TimeUtill.isAM(clock.hour, clock.minute)) {
					holder.tvApm.setText(R.string.am);
				} else {
					holder.tvApm.setText(R.string.pm);
				}
			}
			holder.tvSelected.setText(clock.getSelectDay(mContext));
			// A new listener is attached on each bind, so a recycled row's switch always refers to
			// the clock at the current position.
			holder.sbEnable.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {
				@Override
				public void onCheckChanged(SlipButton slipButton, final boolean checkState) {
					// The switch state maps to 1 or 0. The server call is made only when this
					// differs from the clock's current enable value, so a callback that reports
					// the unchanged state sends nothing.
					final byte enable = (byte) (checkState?1:0);
					if(clock.enable!=enable) {
						LogUtil.showMsg(TAG+" onCheckChanged checkState:"+checkState+",pos:"+position);
						clock.enable = enable;
						// Sends the whole clock configuration with only enable changed. The
						// reminder flag is 0 when remindTimeRange is 0 and 1 otherwise, and
						// lightRemind is sent as 100 or 0. The result is only logged.
						server.addAlarmClockConfig(clock.id, clock.enable, (byte) (clock.remindTimeRange == 0 ? 0 : 1), clock.remindTimeRange, clock.hour, clock.minute, SleepUtil.getWeekRepeat(clock.repeat), clock.cycle, clock.greedyTime, clock.volume, clock.lightRemind?(byte)100:(byte)0, (byte) 0, clock.musicId, new SleepCallBack() {
							@Override
							public void sleepCallBack(int result, Object obj) {
								LogUtil.showMsg(TAG+" addAlarmClockConfig res:"+result+",obj:"+obj);
							}
						});
					}
				}
			});
			// Set after the listener is attached. If setChecked notifies the listener, the enable
			// comparison finds no change and no request is sent.
			holder.sbEnable.setChecked(clock.enable==1);
			return convertView;
		}

		private void setData(List<SmartClock> list) {
			this.list = list;
		}

		class ViewHolder {
			TextView tvApm, tvTime, tvSelected;
			SlipButton sbEnable;
		}
	}

}
