/*
 * Settings page for the month report that inflates fragment_monthreport_sport. The switch listener
 * shows the music row while the music switch is on and hides the timer row while smart stop is on.
 * Tapping the music row opens SelectMusicActivity with a push transition.
 */
package com.drarono.eonreston.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.ui.SelectMusicActivity;
import com.drarono.eonreston.view.SlipButton;

public class MonthReportSportFragment extends Fragment implements
		View.OnClickListener {

	private static final String TAG = MonthReportSportFragment.class
			.getSimpleName();

	/** 助眠开关 */
	private SlipButton sleepHelperSwitchBtn;
	/** 音乐开关 */
	private SlipButton musicSwitchBtn;
	/** 智能停止开关 */
	private SlipButton smartStopSwitchBtn;

	private View musicLayout;

	private View timeLayout;

	private SeekBar sbVolume;

	private SeekBar sbLight;

	private SeekBar sbTime;

	private TextView tvMusic;

	private TextView tvTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_monthreport_sport, null);

		return view;
	}

	protected void findView(View root) {
		sleepHelperSwitchBtn = (SlipButton) root
				.findViewById(R.id.sleephelper_switch);
		musicSwitchBtn = (SlipButton) root.findViewById(R.id.music_switch);
		sbVolume = (SeekBar) root.findViewById(R.id.sb_volume);
		sbLight = (SeekBar) root.findViewById(R.id.sb_light);
		sbTime = (SeekBar) root.findViewById(R.id.sb_time);
		tvMusic = (TextView) root.findViewById(R.id.tv_music);
	}

	protected void initListener() {
		sleepHelperSwitchBtn.SetOnChangedListener(changedListener);
		musicSwitchBtn.SetOnChangedListener(changedListener);
		smartStopSwitchBtn.SetOnChangedListener(changedListener);

		musicLayout.setOnClickListener(this);
	}

	protected void initUI() {
		// Shows a fixed music name as the default label text.
		tvMusic.setText("海浪");

	}

	@Override
	public void onClick(View v) {
		if (v == musicLayout) {
			Intent intent = new Intent(getActivity(),
					SelectMusicActivity.class);
			startActivity(intent);
			// Called right after startActivity, so it sets the enter and exit animations for that
			// launch.
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_right_out);
		}
	}

	/**
	 * Shared by all three switches and matched by identity. The sleep-helper branch changes
	 * nothing here.
	 */
	private SlipButton.OnCheckChangedListener changedListener = new SlipButton.OnCheckChangedListener() {
		@Override
		public void onCheckChanged(SlipButton slipButton, boolean checkState) {
			if (slipButton == sleepHelperSwitchBtn) {

			} else if (slipButton == musicSwitchBtn) {
				if (checkState)
					musicLayout.setVisibility(View.VISIBLE);
				else
					musicLayout.setVisibility(View.GONE);
			} else if (slipButton == smartStopSwitchBtn) {
				// Smart stop on hides the manual time row, and off shows it again.
				if (checkState)
					timeLayout.setVisibility(View.GONE);
				else
					timeLayout.setVisibility(View.VISIBLE);

			}

		}
	};

}
