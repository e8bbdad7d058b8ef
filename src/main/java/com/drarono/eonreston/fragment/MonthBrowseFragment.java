/*
 * Draws one month of the member's nights. findData runs on a worker thread: it picks the month,
 * builds one bar per day from each night's stage segments, averages the time asleep, compares it
 * with the previous month and builds the comment. If no newer load has started meanwhile, it
 * stores everything in fields and posts message 1 with the empty flag. updateUI then draws from
 * those fields. The end of the graph animation slides the content in, and the end of that slide
 * starts the comparison button's animation. The serial number ties each step to the newest load.
 */
package com.drarono.eonreston.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.bean.Report_Advice;
import com.drarono.eonreston.bean.SleepInfo;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.dao.AdviceCommentDao;
import com.drarono.eonreston.dao.SummaryDao;
import com.drarono.eonreston.server.AnalysisServer;
import com.drarono.eonreston.server.DayServer;
import com.drarono.eonreston.server.impl.AdviceComment;
import com.drarono.eonreston.server.impl.AnalysisServerImpi;
import com.drarono.eonreston.server.impl.SleepAdviceVo;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.help.FactorsAdapter;
import com.drarono.eonreston.ui.help.RamRecallUtil;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.DensityUtil;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.jjoe64.graphview.ClubGraphView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Month report, browse page (the month counterpart of WeekBrowseFragment): one bar per night of
 * the month from bedtime to waking, coloured by sleep stage, the average time asleep compared with
 * the month before, and the month's comment with its risk factors.
 */
public class MonthBrowseFragment extends BaseFragment {
	/**
	 * The page mark: 32 >> 4 is 2, which LoopFragment reads as a month pager.
	 */
	public static final byte FragmentIndex = 32;

	private LinearLayout month_browse_view;
	private ClubGraphView graph;
	/**
	 * One entry per day of the month, at index day - 1. An entry is null when that day has no
	 * drawable night.
	 */
	private List<GraphView.GraphViewData[]> graphDatas;
	private TextView sleepH, sleepM, comm_summary;
	private ListView comm_advice;
	private View content, labelFactor;
	private Button compareBtn;
	private Animation unChangeAnima;
	private TranslateAnimation trans;

	/** Minutes asleep per night, averaged over the month's nights. */
	private int avgSleepTime = 0;
	/** Against the month before: -2 no comparison, -1 less, 0 unchanged, 1 more. */
	private byte compareResult = -2;
	/**
	 * True when a comparison was made; the button then animates in after the content.
	 */
	private boolean compareTimeAnim = false;
	/**
	 * True when the month has at least one analysed night. Otherwise the content below the graph
	 * stays hidden.
	 */
	private boolean showLowContent = false;
	/**
	 * Set once a load has stored its results. A later showing then only rewrites the header
	 * instead of loading again.
	 */
	private boolean isDataLoad = false;
	/**
	 * Number of days in the loaded month, which sizes the x axis.
	 */
	private int daysInMonth = 31;
	/**
	 * Null when the month has no analysed nights or its comment could not be built.
	 */
	private Report_Advice advice_comm;

	@Override
	public String getAction() {
		return "ActionMonthReceiver_Browse";
	}

	@Override
	public byte FragmentIndex() {
		return FragmentIndex;
	}

	@Override
	protected void destroyData() {
		graph = null;
		graphDatas = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View child = inflater.inflate(R.layout.fragment_month_browse, null);
		initView(child);
		initAnim();
		if (stopScrollCb == null) {
			// Pages made by LoopFragment always receive the callback. Without it, the page cannot
			// tell the pager's state and hands over to RamRecallUtil.jump2SplashActivity.
			RamRecallUtil.jump2SplashActivity();
		} else if (!stopScrollCb.getResumed() && stopScrollCb.getInitSetData() == fragmentIndex) {
			// The page the pager opened first loads at once; the others when they are shown.
			findData(fragmentIndex / 100, fragmentIndex % 100, SleepApplication.getScreenManager().getCurrentUserMemberID(),
					SleepApplication.getScreenManager().getCurrentUserSex());
		}
		return child;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (stopScrollCb != null && stopScrollCb.getResumed()) {
			// Once the pager is unlocked, the page loads on its first showing. The key splits into
			// year (key / 100) and month (key % 100).
			if (isVisibleToUser && !isDataLoad) {
				findData(fragmentIndex / 100, fragmentIndex % 100, SleepApplication.getScreenManager().getCurrentUserMemberID(),
						SleepApplication.getScreenManager().getCurrentUserSex());
			} else if (isVisibleToUser) {
				// Already loaded, so only the header text is set again.
				showHeadTxt();
			}
		}
	}

	private void initView(View v) {
		month_browse_view = (LinearLayout) v.findViewById(R.id.week_browse_report_viewLayout);
		compareBtn = (Button) v.findViewById(R.id.btn_unchange);
		sleepH = (TextView) v.findViewById(R.id.tv_week_hours);
		sleepM = (TextView) v.findViewById(R.id.tv_week_minute);
		content = v.findViewById(R.id.ll_content);
		comm_summary = (TextView) v.findViewById(R.id.tv_comm_comment);
		comm_advice = (ListView) v.findViewById(R.id.list_comm_factor);
		comm_advice.setOnItemClickListener(onItemClick);
		labelFactor = v.findViewById(R.id.ll_comm_factor);
		hasData = v.findViewById(R.id.ll_hasData);
		noData = v.findViewById(R.id.ll_noData);
		// With no data, the no-data layout shows at once and the header starts blank.
		goneHasData(isNoData);
		if (isNoData) {
			updateDateShowUI("");
		}
	}

	private void initAnim() {
		unChangeAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale_alpha);
		unChangeAnima.setAnimationListener(animotionL);
		// The content slides up 100 pixels into place over 500 ms.
		trans = new TranslateAnimation(0, 0, 100, 0);
		trans.setDuration(500);
		trans.setAnimationListener(animotionL);
	}

	/** Header text: "this month" or "last month", else the month and year. */
	private void showHeadTxt() {
		MainActivity main = (MainActivity) getActivity();
		if (!ActivityUtil.changeActivityIsAlive(main)) {
			return;
		}
		int year = showUiTime / 100;
		int month = showUiTime % 100;
		Calendar c = TimeUtill.getCalendar(TimeUtill.PHONE_ZONE);
		// Keys of this month and the previous one from the phone's calendar. Calendar.add also
		// rolls the year, so in the first month of a year the previous key is the last month of
		// the year before.
		int current = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
		c.add(Calendar.MONTH, -1);
		int last = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
		String str;
		if (showUiTime == current) {
			str = main.getString(R.string.cur_month);
		} else if (showUiTime == last) {
			str = main.getString(R.string.pre_month);
		} else if (SleepUtil.isSimpleChinese(main)) {
			// Simplified Chinese shows the month number; other languages show the month name from
			// TimeUtill.getMonth.
			str = main.getString(R.string.month_report_title, year, String.valueOf(month));
		} else {
			str = main.getString(R.string.month_report_title, year, TimeUtill.getMonth(month));
		}
		updateDateShowUI(str);
	}

	@Override
	protected void updateUI(Object obj) {
		MainActivity main = (MainActivity) getActivity();
		if (!ActivityUtil.changeActivityIsAlive(main)) {
			return;
		}
		if (stopScrollCb != null) {
			// The first page to draw unlocks the pager; later calls change nothing.
			stopScrollCb.onResumed();
		}
		showHeadTxt();
		// Hidden until the graph animation ends, or shown at once from createGraph when there are
		// no bars.
		content.setVisibility(View.INVISIBLE);
		compareBtn.setVisibility(View.INVISIBLE);
		createGraph(getSerailNumber());
		// Minutes split into hours and minutes: 455 gives 7 and 35.
		sleepH.setText(String.valueOf(avgSleepTime / 60));
		sleepM.setText(String.valueOf(avgSleepTime % 60));

		// For -2 the button keeps its text and stays hidden, because it is shown only when
		// compareTimeAnim is set.
		switch (compareResult) {
		case -1:
			compareBtn.setText(getString(R.string.Less_from_last_month));
			compareBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.right_bottom), null, null, null);
			compareBtn.setBackgroundResource(R.drawable.btn_less_bg);
			break;
		case 0:
			compareBtn.setText(getString(R.string.Unchanged_from_last_month));
			compareBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.right), null, null, null);
			compareBtn.setBackgroundResource(R.drawable.btn_unchanged_normal);
			break;
		case 1:
			compareBtn.setText(getString(R.string.More_from_last_month));
			compareBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.right_top), null, null, null);
			compareBtn.setBackgroundResource(R.drawable.btn_more_bg);
			break;
		default:
			break;
		}

		if (advice_comm != null) {
			labelFactor.setVisibility(advice_comm.getRisks().size() == 0 ? View.GONE : View.VISIBLE);
			comm_summary.setText(advice_comm.getComment());
			comm_advice.setAdapter(new FactorsAdapter(advice_comm.getRisks(), main));
			// The list sits in a scroll view, so its height is set to the sum of its rows.
			ViewGroup.LayoutParams lp = comm_advice.getLayoutParams();
			lp.height = ActivityUtil.getListViewHeightBasedOnChildren(comm_advice);
			comm_advice.setLayoutParams(lp);
		} else {
			labelFactor.setVisibility(View.GONE);
			comm_summary.setText("");
			comm_advice.setAdapter(null);
		}
	}

	/**
	 * Loads a month off the UI thread; year 0 means the month of the newest night (or the current
	 * month, empty, when there is none).
	 */
	public void findData(final int year, final int month, final int memberId, final byte sex) {
		LogUtil.showMsg(TAG + " findData y:" + year + ",m:" + month + ",member:" + memberId);
		// Each call takes a new serial. A slower, earlier thread sees a different number at its
		// check and drops its results.
		setSerialNumber(getSerailNumber() + 1);
		final int serial = getSerailNumber();
		new Thread() {
			public void run() {
				boolean empty = false;
				int y = year;
				int m = month;
				Calendar now = TimeUtill.getCalendar(TimeUtill.PHONE_ZONE);
				int currentMonth = now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH) + 1;
				if (year == 0) {
					Summary last = new DayServer().getSummarybyLast(memberId, true);
					if (last != null) {
						short[] info = TimeUtill.getSleepTimeInfo(last.getStartTime(), last.getTimezone());
						y = info[0];
						m = info[1];
					} else {
						y = currentMonth / 100;
						m = currentMonth % 100;
						empty = true;
					}
				}
				SummaryDao summaryDao = new SummaryDao();
				DayServer dayServer = new DayServer();
				List<DayServer.DataBean> datas = SleepUtil.selectMonthResults(summaryDao.getDataBean(y, m, memberId));
				// MonthDisplayHelper takes a zero-based month, hence m - 1. For example, month 2
				// of a leap year gives 29 days.
				int days = new MonthDisplayHelper(y, m - 1).getNumberOfDaysInMonth();
				List<GraphView.GraphViewData[]> bars = new ArrayList<GraphView.GraphViewData[]>();
				// One null slot per day, so bars can be set by day - 1 in any order.
				for (int i = 0; i < days; i++) {
					bars.add(null);
				}
				List<Analysis> analysisThis = new ArrayList<Analysis>();
				int allTime = 0;
				for (int i = 0; i < datas.size(); i++) {
					Summary summ = datas.get(i).getSumm();
					int day = summ.getDay();
					// The night with its records; its analysis is made (and stored) if missing.
					DayServer.DataBean bean = dayServer.findDayData(summ, true, (byte) 0, sex);
					// A night that findDayData cannot build adds neither time nor a bar.
					if (bean == null) {
						continue;
					}
					if (bean.getAnaly() != null) {
						allTime += bean.getAnaly().getDuration();
						analysisThis.add(bean.getAnaly());
					}
					// A night whose day falls outside 1 to days still counts in the average, but
					// it gets no bar.
					if (day >= 1 && day <= days) {
						bars.set(day - 1, nightBar(bean, day));
					}
				}
				// Integer division: 1300 minutes over 3 nights gives 433.
				int avgTime = analysisThis.size() > 0 ? allTime / analysisThis.size() : 0;

				// A month after the current one also counts as current.
				boolean isCurrentMonth = y * 100 + m >= currentMonth;
				byte compare = -2;
				List<Analysis> analysisLast = new ArrayList<Analysis>();
				if (analysisThis.size() > 0) {
					// Month 1 steps back to month 12 of the year before.
					int ly = m == 1 ? y - 1 : y;
					int lm = m == 1 ? 12 : m - 1;
					// Nights of the previous month are not analysed here; those with no stored
					// analysis are left out of its average.
					List<DayServer.DataBean> lastDatas = SleepUtil.selectMonthResults(summaryDao.getDataBean(ly, lm, memberId));
					int lastTime = 0;
					for (int i = 0; i < lastDatas.size(); i++) {
						Analysis analysis = lastDatas.get(i).getAnaly();
						if (analysis != null) {
							lastTime += analysis.getDuration();
							analysisLast.add(analysis);
						}
					}
					// An unfinished month is not compared.
					if (!isCurrentMonth && analysisLast.size() > 0) {
						// Both values are per-night averages in minutes.
						compare = SleepUtil.compareReault(avgTime, lastTime / analysisLast.size(), 0.1f);
					}
				}
				Report_Advice advice = createComm(analysisThis, analysisLast, isCurrentMonth);
				// Only a current month with no nights is flagged empty. A past month without
				// nights is not.
				if (isCurrentMonth && datas.size() == 0) {
					empty = true;
				}
				// A newer findData started while this one ran. Its results take precedence, so
				// these are dropped before any field is written.
				if (serial != getSerailNumber()) {
					return;
				}
				// Only the newest load writes what updateUI draws.
				avgSleepTime = avgTime;
				compareResult = compare;
				// The comparison button appears only when a comparison was made.
				compareTimeAnim = compare != -2;
				advice_comm = advice;
				daysInMonth = days;
				graphDatas = bars;
				showLowContent = analysisThis.size() > 0;
				// The shown key, which the header and the left and right buttons read.
				setShowUITime(y * 100 + m);
				isDataLoad = true;
				handler.obtainMessage(1, Boolean.valueOf(empty)).sendToTarget();
			}
		}.start();
	}

	/**
	 * The night as a bar: one point per stage segment at x = day, y = hours from the midnight that
	 * begins the night's first day (23:30 gives 23.5, 07:00 the next morning 31.0), as the week
	 * browse draws its days.
	 */
	private GraphView.GraphViewData[] nightBar(DayServer.DataBean bean, int day) {
		Summary summ = bean.getSumm();
		Detail detail = bean.getDetail();
		// No bar is drawn when either array is missing or when there are fewer stage values than
		// breath values.
		if (detail == null || detail.getBreathRate() == null || detail.getSleepState() == null
				|| detail.getSleepState().length < detail.getBreathRate().length) {
			return null;
		}
		List<SleepInfo> infos = SleepInfo.his2SleepInfos(detail, summ.getTimeStep(), summ.getStartTime());
		if (infos == null || infos.size() == 0) {
			return null;
		}
		long startMs = TimeUtill.second2Millis(summ.getStartTime());
		int weekDay = TimeUtill.getCurrentWeek(startMs, summ.getTimezone(), summ.getTimeStep());
		// One point per segment start, plus a closing point at the last segment's end, so n
		// segments give n + 1 points.
		GraphView.GraphViewData[] bar = new GraphView.GraphViewData[infos.size() + 1];
		for (int i = 0; i < infos.size(); i++) {
			SleepInfo info = infos.get(i);
			double hours = TimeUtill.getHoursByTime(TimeUtill.second2Millis(info.getBeginTime()), weekDay, summ.getTimezone(),
					summ.getTimeStep());
			bar[i] = new GraphView.GraphViewData(day, hours, info.getLevel());
		}
		SleepInfo lastInfo = infos.get(infos.size() - 1);
		double end = TimeUtill.getHoursByTime(TimeUtill.second2Millis(lastInfo.getEndTime()), weekDay, summ.getTimezone(),
				summ.getTimeStep());
		// The closing point carries the level of the last segment.
		bar[infos.size()] = new GraphView.GraphViewData(day, end, lastInfo.getLevel());
		return bar;
	}

	/** The month's comment and risk factors; for the month not yet over, only a note. */
	private Report_Advice createComm(List<Analysis> analysisThis, List<Analysis> analysisLast, boolean isCurrentMonth) {
		if (analysisThis.size() == 0) {
			return null;
		}
		Report_Advice advice = null;
		try {
			AnalysisServer comment = new AnalysisServerImpi();
			// Reads the advice texts from the database. A failure while parsing or building the
			// comment lands in the catch below.
			AdviceComment adviceComm = new AdviceComment().parseJson(new AdviceCommentDao().getComment());
			advice = comment.getMonthComment(analysisThis, analysisLast, adviceComm);
		} catch (RuntimeException e) {
			// The advice texts are missing: the page shows no comment.
			LogUtil.showMsg(TAG + " no month comment:" + e);
		}
		if (isCurrentMonth) {
			if (advice == null) {
				advice = new Report_Advice();
			}
			// Runs on the loading thread, maybe before the page is attached: the application's resources.
			advice.setComment(SleepApplication.getScreenManager().getString(R.string.frag_month_not_over));
			// The risks are cleared in the same list object, so updateUI hides the factor label
			// and shows an empty factor list.
			advice.getRisks().clear();
		}
		return advice;
	}

	private void createGraph(int serialNum) {
		MainActivity main = (MainActivity) getActivity();
		// The serial ties the graph to its load, and onOver compares it with the current serial.
		graph = new ClubGraphView(main, "", serialNum);
		graph.addSeries(new GraphViewSeries(placeholder()));
		graph.setData(graphDatas);
		boolean hasBars = false;
		int minY = -1;
		int maxY = -1;
		if (graphDatas != null) {
			for (int i = 0; i < graphDatas.size(); i++) {
				GraphView.GraphViewData[] data = graphDatas.get(i);
				if (data == null || data.length == 0) {
					continue;
				}
				hasBars = true;
				// The axis spans the earliest first point and the latest last point over all bars,
				// rounded outward. Bars from 22.5 to 30.2 and from 23.1 to 31.0 give 22 to 31.
				if (minY == -1 || data[0].valueY < minY) {
					minY = (int) Math.floor(data[0].valueY);
				}
				if (data[data.length - 1].valueY > maxY) {
					maxY = (int) Math.ceil(data[data.length - 1].valueY);
				}
			}
		}
		if (hasBars) {
			graph.setOnAnimListener(onClubAnimLis);
			graph.setIsAnima(true);
		} else {
			// No nights: the axis shows a night from 22 to 8 and nothing moves.
			minY = 22;
			maxY = 32;
			graph.setIsAnima(false);
		}
		// Adds a day (24 hours) to the maximum when it comes out below the minimum.
		if (maxY < minY) {
			maxY += 24;
		}
		// Day numbers under every fifth day, with an empty slot at each end.
		String[] labels = new String[daysInMonth + 2];
		for (int i = 0; i < labels.length; i++) {
			// For 30 days there are 32 labels. Slots 0 and 31 stay empty, and days 1, 6, 11, 16,
			// 21 and 26 are labelled.
			labels[i] = (i >= 1 && i <= daysInMonth && (i - 1) % 5 == 0) ? String.valueOf(i) : "";
		}
		graph.setHorizontalLabels(labels);
		// x runs from 0 to days + 1, matching the empty end slots, so no bar sits on an edge.
		graph.setViewPort(0, daysInMonth + 1);
		// One hour of margin at each end: 22 to 31 becomes 21 to 32.
		graph.setMinMaxY(minY - 1, maxY + 1);
		GraphViewStyle gvs = graph.getGraphViewStyle();
		gvs.setTextSize(DensityUtil.sp2px(main, 12));
		gvs.setHorizontalLabelsColor(Color.parseColor("#77afcf"));
		gvs.setVerticalLabelsColor(getResources().getColor(R.color.white_50));
		gvs.setVerticalLabelsAlign(Paint.Align.RIGHT);
		// One label per whole hour of the padded range: 31 + 3 - 22 gives 12 labels for 21 to 32.
		gvs.setNumVerticalLabels(maxY + 3 - minY);
		month_browse_view.removeAllViews();
		month_browse_view.addView(graph);
		graph.startAnima();
		if (!hasBars) {
			// No bar to animate, so no animation end reveals the content: show it now.
			content.setVisibility(showLowContent ? View.VISIBLE : View.GONE);
			// Without bars, the comparison button is shown directly, with no animation, when there
			// is content and a comparison.
			compareBtn.setVisibility(showLowContent && compareTimeAnim ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/** The default series of the bar chart, as the week browse gives it. */
	private GraphView.GraphViewData[] placeholder() {
		// Nine points along y = 2x, from (0,0) to (8,16).
		GraphView.GraphViewData[] data = new GraphView.GraphViewData[9];
		for (int i = 0; i < data.length; i++) {
			data[i] = new GraphView.GraphViewData(i, i * 2);
		}
		return data;
	}

	private ClubGraphView.OnClubAnimListener onClubAnimLis = new ClubGraphView.OnClubAnimListener() {
		@Override
		public void onStart(int serialNum) {
		}

		@Override
		public void onOver(boolean isAnima, int serialNum) {
			// Only the graph of the newest load reveals the content.
			if (serialNum == getSerailNumber()) {
				// When the month has no analysed nights, the content stays gone and the comparison
				// button never animates in.
				if (showLowContent) {
					content.startAnimation(trans);
				} else {
					content.setVisibility(View.GONE);
				}
			}
		}
	};

	private Animation.AnimationListener animotionL = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			// Both animations start from hidden views, so each view becomes visible as its own
			// animation begins.
			if (animation == trans) {
				content.setVisibility(View.VISIBLE);
			} else if (animation == unChangeAnima) {
				compareBtn.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (animation == trans) {
				content.clearAnimation();
				// The slide's end starts the comparison button's animation, and only when a
				// comparison exists.
				if (compareTimeAnim) {
					compareBtn.startAnimation(unChangeAnima);
				}
			} else if (animation == unChangeAnima) {
				compareBtn.clearAnimation();
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position is checked against the risks, which are the same list the factor
			// adapter was built from.
			if (advice_comm != null && position < advice_comm.getRisks().size()) {
				DialogUtil.createCommDialog(getActivity(), advice_comm.getRisks().get(position), null);
			}
		}
	};

	@Override
	public boolean disposeReceive(Intent in) {
		return super.disposeReceive(in);
	}

	@Override
	protected void clickLeftBtn() {
		// The shown key steps back one month; month 1 gives month 12 of the year before.
		int time = getShowUITime();
		int year = time / 100;
		int month = time % 100;
		if (month == 1) {
			year--;
			month = 12;
		} else {
			month--;
		}
		findData(year, month, SleepApplication.getScreenManager().getCurrentUserMemberID(),
				SleepApplication.getScreenManager().getCurrentUserSex());
	}

	@Override
	protected void clickRightBtn() {
		int time = getShowUITime();
		int year = time / 100;
		int month = time % 100;
		// Keys grow with time, so one integer comparison tells whether the shown month is already
		// the current month or later.
		Calendar c = TimeUtill.getCalendar(TimeUtill.PHONE_ZONE);
		// No month after the current one.
		if (c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1 <= time) {
			return;
		}
		if (month == 12) {
			year++;
			month = 1;
		} else {
			month++;
		}
		findData(year, month, SleepApplication.getScreenManager().getCurrentUserMemberID(),
				SleepApplication.getScreenManager().getCurrentUserSex());
	}
}
