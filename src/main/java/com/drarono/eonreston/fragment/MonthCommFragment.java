/*
 * Shows one month's sleep-score report for the current member. A background MonthBThread loads the
 * month's daily summaries and the month before, then fills graphDatas, avgScore, compareResult and
 * graphBeans and posts message 1 to the handler. updateUI reads those same fields to build the
 * line graph, the average score, the level text, the comparison button and the graph list. The
 * month on screen is kept as year*100+month through setShowUITime/getShowUITime, and the left and
 * right buttons step that value by one month before starting a new load. When the graph animation
 * for the latest serial number ends, the average panel slides in.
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
import com.drarono.eonreston.dao.SummaryDao;
import com.drarono.eonreston.server.DayServer;
import com.drarono.eonreston.server.impl.WeekGraphOrderServerImpi;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.help.GraphsListAdapter;
import com.drarono.eonreston.ui.help.WeekReportGraphsUtils;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.DensityUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.jjoe64.graphview.ClubGraphView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.Line2GraphView;

import java.util.Calendar;
import java.util.List;

/**
 * 月报告评分界面
 */
public class MonthCommFragment extends BaseFragment implements View.OnClickListener
{

	/**
	 * One point per selected day of the shown month, with x = day and y = score. It is filled by
	 * MonthBThread and drawn by createMonthScoreGraph, whose startAnim call is given its length.
	 */
	private GraphView.GraphViewData[] graphDatas;
	private LinearLayout graphMonthComm;

	private TextView tv_avgScore;

	private TextView tv_SleepLevel;

	private Button compareBtn;

	private View content;

	private ListView listComm;

	private List<GraphsListAdapter.GraphBean> graphBeans;

	private TranslateAnimation trans;
	private Animation unChangeAnima;

	/**
	 * Set only for a month other than the current one that has selected data. When true, the
	 * slide-in of the average panel is followed by the comparison button's own animation. Each new
	 * MonthBThread resets it.
	 */
	private boolean compareTimeAnim = false;

	private GraphsListAdapter listAdapter;

	private List<DayServer.DataBean> dataBeans;
	/**
	 * True once the loaded month has at least one selected result. onOver only slides the average
	 * panel in when this is set.
	 */
	private boolean showLowContent = false;

	/** 与上月的比较结果，-2 表示无结果 */
	private byte compareResult = -2;
	
	/**
	 * Integer average of the selected day scores, or 0 when there are none. For example, scores
	 * 80, 75 and 90 give 245 / 3 = 81, because the division truncates.
	 */
	private int avgScore;
	
	public static final byte FragmentIndex = 33;

	@Override
	public byte FragmentIndex()
	{
		return FragmentIndex;
	}
	/**
	 * Set after the first load finishes. From then on, setUserVisibleHint only refreshes the title
	 * instead of loading again.
	 */
	private boolean isDataLoad = false;

	@Override
	protected void destroyData()
	{
		// Drops the loaded points and list entries; the next MonthBThread rebuilds both before
		// updateUI uses them.
		graphDatas = null;
		graphBeans = null;
		System.gc();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_month_comment, null);
		findView(view);
		initUI();
		// Loads at once only for the page the scroll callback marks as the initial one, while no
		// page has resumed yet. Other pages wait for setUserVisibleHint.
		if (!stopScrollCb.getResumed() && stopScrollCb.getInitSetData() == fragmentIndex)
		{
			// fragmentIndex 以 年*100+月 表示月份
			MonthBThread b = new MonthBThread(fragmentIndex / 100, fragmentIndex % 100, SleepApplication.getScreenManager().getCurrentUserMemberID());
			b.start();
		}
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		boolean isvisible = getUserVisibleHint();
		// Before any page has resumed, loading is left to onCreateView. After that, a page loads
		// its month the first time it becomes visible.
		if (stopScrollCb.getResumed())
		{
			if (isvisible && !isDataLoad)
			{
				int lastShowTime = fragmentIndex;
				int year = 0;
				int month = 0;
				// A zero index means no month was assigned, so the month from
				// TimeUtill.getCalendar(-100) is used instead.
				if (lastShowTime == 0)
				{
					final Calendar c = TimeUtill.getCalendar(-100);
					year = c.get(Calendar.YEAR); // 获取当前年份
					month = c.get(Calendar.MONTH) + 1;// 获取当前月份
				} else
				{
					year = lastShowTime / 100;
					month = lastShowTime % 100;
				}
				String dateText = formatTitle(year, month);
				updateDateShowUI(dateText);
				MonthBThread b = new MonthBThread(year, month, SleepApplication.getScreenManager().getCurrentUserMemberID());
				b.start();
			} else if (isDataLoad)
			{
				String dateText = formatTitle(showUiTime / 100, showUiTime % 100);
				updateDateShowUI(dateText);
			}
		}
	}

	/**
	 * In simplified Chinese, the current month and the month before it get their own strings. That
	 * includes month 12 of the previous year when the current month is 1, the year + 1 == cy
	 * branch. Every other month, and every month in other languages, uses month_report_title with
	 * the year, passing the month as a number in Chinese or as TimeUtill.getMonth text otherwise.
	 */
	private String formatTitle(int year, int month)
	{
		String dateText;
		MainActivity main = (MainActivity) getActivity();
		if (SleepUtil.isSimpleChinese(getActivity()))
		{
			final Calendar c = TimeUtill.getCalendar(-100);
			int cy = c.get(Calendar.YEAR); // 获取当前年份
			int cm = c.get(Calendar.MONTH) + 1;// 获取当前月份
			if (year == cy)
			{
				if (month == cm)
				{
					dateText = main.getString(R.string.cur_month);
				} else if (month == cm - 1)
				{
					dateText = main.getString(R.string.pre_month);
				} else
				{
					dateText = main.getString(R.string.month_report_title, year, String.valueOf(month));
				}
			} else if (year + 1 == cy)
			{
				if (month == 12 && cm == 1)
				{
					dateText = main.getString(R.string.pre_month);
				} else
				{
					dateText = main.getString(R.string.month_report_title, year, String.valueOf(month));
				}
			} else
			{
				dateText = main.getString(R.string.month_report_title, year, String.valueOf(month));
			}
		} else
		{
			String strM = String.valueOf(month);
			dateText = main.getString(R.string.month_report_title, year, TimeUtill.getMonth(Integer.parseInt(strM)));
		}
		return dateText;
	}

	protected void findView(View root)
	{
		graphMonthComm = (LinearLayout) root.findViewById(R.id.week_browse_report_viewLayout);
		tv_avgScore = (TextView) root.findViewById(R.id.tv_weekComm_Avg);
		tv_SleepLevel = (TextView) root.findViewById(R.id.tv_week_scoreLevel);
		compareBtn = (Button) root.findViewById(R.id.btn_previousweek);
		content = root.findViewById(R.id.layout_avg);
		listComm = (ListView) root.findViewById(R.id.list_week_comm);
		hasData = root.findViewById(R.id.ll_hasData);
		noData = root.findViewById(R.id.ll_noData);
		// Applies the base class's no-data state as soon as the views exist, and clears the title
		// when there is no data.
		goneHasData(isNoData);
		if (isNoData)
		{
			updateDateShowUI("");
		}
	}

	protected void initListener()
	{
	}

	protected void initUI()
	{
		initAnim();
	}

	private void initAnim()
	{
		unChangeAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale_alpha);
		unChangeAnima.setAnimationListener(animotionL);
		createTransAnima();
	}

	private void createTransAnima()
	{
		// Slides the average panel from 100 px below its place up to it over 500 ms.
		trans = new TranslateAnimation(0, 0, 100, 0);
		trans.setDuration(500);
		trans.setAnimationListener(animotionL);
	}

	/**
	 * Both animations share this listener and are told apart by identity. The slide-in shows the
	 * panel when it starts and, if compareTimeAnim is set, starts unChangeAnima on the button when
	 * it ends. unChangeAnima makes the button visible when it starts.
	 */
	private Animation.AnimationListener animotionL = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
			if (animation == trans)
			{
				content.setVisibility(View.VISIBLE);
			} else if (animation == unChangeAnima)
			{
				compareBtn.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			if (animation == trans)
			{
				content.clearAnimation();
				if (compareTimeAnim)
				{
					compareBtn.startAnimation(unChangeAnima);
				}
			} else if (animation == unChangeAnima)
			{
				compareBtn.clearAnimation();
			}
		}

	};

	@Override
	public void onClick(View v)
	{

	}

	@Override
	public String getAction()
	{
		return "ActionMonthReceiver_Comm";
	}

	/**
	 * Synchronized on the fragment, like the loader thread's run, so these fields are never read
	 * in the middle of a load. Nothing happens once the activity is gone. The list adapter is
	 * replaced only when graphBeans is non-empty, so an empty result keeps the previous adapter.
	 */
	@Override
	protected synchronized void updateUI(Object data)
	{
		MainActivity main = (MainActivity) getActivity();
		if (ActivityUtil.changeActivityIsAlive(main))
		{
			// Marks the scroll callback as resumed, which hands later loads over to
			// setUserVisibleHint.
			stopScrollCb.onResumed();
			int time = (Integer) getShowUITime();
			int year = time / 100;
			int month = time % 100;
			String dateText = formatTitle(year, month);
			updateDateShowUI(dateText);
			// Hides the panel and button so that the graph and slide animations can reveal them
			// again.
			clearContent();
			listComm.setFocusable(false);
			createMonthScoreGraph();
			tv_avgScore.setText(String.valueOf(avgScore));
			tv_SleepLevel.setText(SleepUtil.getStrLevel(getActivity(), avgScore));
			tv_SleepLevel.setTextColor(SleepUtil.getColorLevel(getActivity(), avgScore));
			if (graphBeans != null && graphBeans.size() > 0)
			{
				listAdapter = new GraphsListAdapter(graphBeans, getActivity(), this, false);
				listComm.setAdapter(listAdapter);
				listComm.setOnItemClickListener(commListOnItemClicl);
				setListCommHeight();
			}
			// compareResult comes from SleepUtil.compareReault. A value of 0 selects the unchanged
			// text, -1 the less text and 1 the more text, each with a matching icon and
			// background, while -2 leaves the button hidden.
			switch (compareResult)
			{
			case 0:
				compareBtn.setText(getString(R.string.Unchanged_from_last_month));
				compareBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.right), null, null, null);
				compareBtn.setBackgroundResource(R.drawable.btn_unchanged_normal);
				break;
			case -1:
				compareBtn.setText(getString(R.string.Less_from_last_month));
				compareBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.right_bottom), null, null, null);
				compareBtn.setBackgroundResource(R.drawable.btn_less_bg);
				break;
			case 1:
				compareBtn.setText(getString(R.string.More_from_last_month));
				compareBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.right_top), null, null, null);
				compareBtn.setBackgroundResource(R.drawable.btn_more_bg);
				break;
			case -2:
				compareBtn.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
			listComm.setFocusable(true);
		}
	}

	private void clearContent()
	{
		content.setVisibility(View.INVISIBLE);
		compareBtn.setVisibility(View.INVISIBLE);
	}

	/**
	 * Each instance loads one month for one member. The constructor resets showLowContent and
	 * compareTimeAnim right away, on the caller's thread, before the thread starts.
	 */
	public class MonthBThread extends Thread
	{
		public int month;
		public int year;
		private int memberNo;

		public MonthBThread(int year, int month, int memberNo)
		{
			this.year = year;
			this.month = month;
			this.memberNo = memberNo;
			showLowContent = false;
			compareTimeAnim = false;
		}

		/**
		 * Stores the shown time before any filtering. When rows exist, it narrows them with
		 * SleepUtil.selectMonthResults, then builds the points, the average, the comparison with
		 * the previous month and the graph list.
		 */
		private void run(int year, int month)
		{
			boolean noData = false;
			SummaryDao service = new SummaryDao();
			dataBeans = service.getDataBean(year, month, memberNo);
			LogUtil.showMsg(TAG + " run y:" + year + ",m:" + month + ",memid:" + memberNo + ",dataBeanSize:" + dataBeans.size());
			int showTime = year * 100 + month;
			setShowUITime(showTime);
			int dataBeanCount = dataBeans.size();
			if (dataBeanCount == 0)
			{
				// Creates an empty array, so createMonthScoreGraph draws an empty series and
				// startAnim receives 0.
				graphDatas = new GraphView.GraphViewData[dataBeanCount];
				avgScore = 0;
			} else
			{
					dataBeans = SleepUtil.selectMonthResults(dataBeans);
					dataBeanCount = dataBeans.size();
				graphDatas = new GraphView.GraphViewData[dataBeanCount];
				int allScore = 0;
				if (dataBeanCount > 0)
				{
					showLowContent = true;
					DayServer.DataBean bean;
					for (int i = 0; i < dataBeanCount; i++)
					{
						bean = dataBeans.get(i);
						graphDatas[i] = new GraphView.GraphViewData(bean.getSumm().getDay(), bean.getSumm().getScore());
						allScore += bean.getSumm().getScore();
					}

					if (!SleepUtil.isCurrentMonth(year, month))
					{
						compareTimeAnim = true;
					}
					avgScore = allScore / dataBeanCount;
					// 切换到上个月，用于对比
					if (month == 1)
					{
						year--;
						month = 12;
					} else
					{
						month--;
					}
					// The previous month's average uses the same selection of results. It stays 0
					// when that month has no rows, and compareReault receives a 0.1 tolerance
					// argument.
					List<DayServer.DataBean> preMonthData = service.getDataBean(year, month, memberNo);
					int preMonthDataCount = preMonthData.size();
					int preMonthScore = 0;
					if (preMonthDataCount > 0)
					{
							preMonthData = SleepUtil.selectMonthResults(preMonthData);
							preMonthDataCount = preMonthData.size();
						for (int i = 0; i < preMonthDataCount; i++)
						{
							bean = preMonthData.get(i);
							preMonthScore += bean.getSumm().getScore();
						}
						preMonthScore = preMonthScore / preMonthDataCount;
					}
					compareResult = SleepUtil.compareReault(avgScore, preMonthScore, 0.1F);
					// The display order of the graph list comes from WeekGraphOrderServerImpi, and
					// getWeekGraphs receives both months' beans together with those order bytes.
					byte[] orders = new WeekGraphOrderServerImpi(SleepApplication.getScreenManager()).getOrderData();
					WeekReportGraphsUtils utils = new WeekReportGraphsUtils();
					graphBeans = utils.getWeekGraphs(dataBeans, preMonthData, orders);
				} else
				{
					avgScore = 0;
				}
			}
			// noData is set only when the month checked here is the current one and no beans are
			// left. In every other case the message carries false.
			if (SleepUtil.isCurrentMonth(year, month))
			{
				if (dataBeans == null || dataBeans.size() == 0)
				{
					noData = true;
				}
			}
			// Message 1 carries the no-data flag as its object; the handler treats it as a
			// Boolean.
			handler.obtainMessage(1, noData).sendToTarget();

		}

		@Override
		public void run()
		{
			// One load at a time, and never while updateUI reads its fields: quick taps on the
			// month buttons start one thread each.
			synchronized (MonthCommFragment.this)
			{
				// Each load takes a new serial number. The graph is built with that number, and
				// onOver ignores callbacks that carry an older one, so a superseded graph cannot
				// slide the panel in.
				setSerialNumber(getSerailNumber() + 1);
				graphBeans = null;
				listAdapter = null;
				run(year, month);
				isDataLoad = true;
			}
		}
	}

	private AdapterView.OnItemClickListener commListOnItemClicl = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Changes the selection and redraws only when a different row is tapped.
			if (listAdapter != null && listAdapter.getSelectIndex() != position)
			{
				listAdapter.setSelectIndex((byte) position);
				listAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public boolean disposeReceive(Intent intent)
	{
		return super.disposeReceive(intent);
	}

	/**
	 * Steps back one month, wrapping month 1 to month 12 of the previous year. There is no
	 * earliest limit.
	 */
	@Override
	protected void clickLeftBtn()
	{
		int lastShowTime = getShowUITime();
		short year = (short) (lastShowTime / 100);
		byte month = (byte) (lastShowTime % 100);
		if (month == 1)
		{
			year--;
			month = 12;
		} else
		{
			month--;
		}
		LogUtil.showMsg(TAG + " clickLeftBtn lastShowTime:" + lastShowTime + ",y:" + year + ",m:" + month);
		MonthBThread b = new MonthBThread(year, month, SleepApplication.getScreenManager().getCurrentUserMemberID());
		b.start();
	}

	@Override
	protected void clickRightBtn()
	{
		int lastShowTime = getShowUITime();
		short year = (short) (lastShowTime / 100);
		byte month = (byte) (lastShowTime % 100);
		final Calendar c = TimeUtill.getCalendar(-100);
		int cYear = c.get(Calendar.YEAR); // 获取当前年份
		int cMonth = c.get(Calendar.MONTH) + 1;// 获取当前月份
		int curTime = cYear * 100 + cMonth;
		// Moves forward only while the shown month is before the current one. Because values are
		// stored as year*100+month, comparing the integers matches calendar order.
		if (curTime > lastShowTime)
		{
			if (month == 12)
			{
				year++;
				month = 1;
			} else
			{
				month++;
			}
			LogUtil.showMsg(TAG + " clickRightBtn lastShowTime:" + lastShowTime + ",y:" + year + ",m:" + month);
			MonthBThread b = new MonthBThread(year, month, SleepApplication.getScreenManager().getCurrentUserMemberID());
			b.start();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		// Request code 33 equals FragmentIndex, and it reloads the month encoded in fragmentIndex.
		case 33:
			short year = (short) ((fragmentIndex) / 100);
			byte month = (byte) (fragmentIndex % 100);
			MonthBThread b = new MonthBThread(year, month, SleepApplication.getScreenManager().getCurrentUserMemberID());
			b.start();
			break;
		}
	}

	/**
	 * Sets the list's height to the total of its rows, so every row is laid out at full height
	 * instead of the list scrolling on its own.
	 */
	private void setListCommHeight()
	{
		if (listComm != null)
		{

			float height = ActivityUtil.getListViewHeightBasedOnChildren(listComm);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listComm.getLayoutParams();
			params.height = (int) height;
			listComm.setLayoutParams(params);
		}
	}

	/**
	 * MonthDisplayHelper takes a zero-based month, hence month - 1. The Y range is fixed at 0 to
	 * 120, with labels from 100 down to 0 in steps of 20, and the viewport starts at x = 1 with a
	 * span of 30.
	 */
	private void createMonthScoreGraph()
	{
		GraphViewSeries exampleSeries = new GraphViewSeries(graphDatas);
		exampleSeries.getStyle().color = getResources().getColor(R.color.white);
		int time = (Integer) getShowUITime();
		int year = time / 100;
		int month = time % 100;
		MonthDisplayHelper helper = new MonthDisplayHelper(year, month - 1);
		int dayOfMonth = helper.getNumberOfDaysInMonth();
		Line2GraphView graphView = new Line2GraphView(getActivity(), "", getSerailNumber());
		graphView.setAvgBelowTxt("");
		graphView.setDrawDataPoints(true);
		graphView.setDataPointsRadius(DensityUtil.dip2px(getActivity(), 3f));
		graphView.setDrawBackground(true);
		graphView.setMinMaxY(0, 120);
		graphView.setViewPort(1, 30);
		GraphViewStyle gvs = graphView.getGraphViewStyle();
		gvs.setTextSize(DensityUtil.sp2px(getActivity(), 12));
		gvs.setHorizontalLabelsColor(Color.parseColor("#77afcf"));
		gvs.setVerticalLabelsAlign(Paint.Align.RIGHT);
		gvs.setNumHorizontalLabels(7);
		String[] ver_labels = new String[] { "", "100", "80", "60", "40", "20", "0" };
		graphView.setVerticalLabels(ver_labels);
		String[] dayLabels = new String[dayOfMonth];
		for (int i = 0; i < dayOfMonth; i++)
		{
			if (i % 5 == 0)
			{
				dayLabels[i] = String.valueOf(i + 1);
			} else
			{
				dayLabels[i] = "";
			}
		}
		graphView.setDrawText(false);
		graphView.addSeries(exampleSeries);
		graphView.setAnimaAble(true);
		graphView.setOnAnimListener(animL);
		graphMonthComm.removeAllViews();
		graphMonthComm.addView(graphView);
		// Animates the series point by point, with the count equal to the number of selected days.
		graphView.startAnim(graphDatas.length);
	}

	private ClubGraphView.OnClubAnimListener animL = new ClubGraphView.OnClubAnimListener()
	{
		@Override
		public void onStart(int index)
		{
		}

		@Override
		public void onOver(boolean isAnima, int index)
		{
			// Acts only on the graph built by the most recent load.
			if (getSerailNumber() == index)
			{
				if (showLowContent)
				{
					content.startAnimation(trans);
				}
			}
		}
	};
}
