/*
 * Builds the lower half of a night's report from one DayServer.DataBean. The bean is either handed
 * in through showData by the hosting report or, when hostLoads is false and a start time is set,
 * loaded by a FindDataRun whose success message reaches the main-thread handler and goes through
 * showData. Rendering needs the views, so showData only stores the bean until onCreateView has set
 * root, and onCreateView then renders it. render draws the sleep-depth curve first, then fills the
 * ordered curve list so the list can share scrolling with that curve, then passes the room-value
 * ranges to the statistics block. onDestroyView clears root, so later showData calls and
 * list-height updates wait for the next view.
 */
package com.drarono.eonreston.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.server.DayServer;
import com.drarono.eonreston.server.DetailServer;
import com.drarono.eonreston.server.impl.DayGrphOrderServerImpi;
import com.drarono.eonreston.ui.EditorGraphViews;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.help.DayReportGraphs;
import com.drarono.eonreston.ui.help.Report_data_Views;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.DensityUtil;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lower part of a night's report: the sleep-depth curve (DetailServer), the curves of heart rate,
 * breath rate, turn-overs and room values in the order the user chose (DayReportGraphs, order
 * from DayGrphOrderServerImpi), a button to that order's editor, and the night's statistics with
 * the room values (Report_data_Views).
 */
public class DayDetailFragment extends Fragment {
	private static final String TAG = DayDetailFragment.class.getSimpleName();
	/** Request code of the chart-order editor; its FromLabel for day charts is 2 as well. */
	private static final int REQUEST_EDITOR = 2;

	/**
	 * 0 means no night was set: onCreate then reads it back from the saved state, and onCreateView
	 * starts no load of its own.
	 */
	private int findSleepTime;
	/**
	 * The last night handed in or loaded; it outlives the view, so a re-created view renders it
	 * again without a new load.
	 */
	private DayServer.DataBean dataBean;
	/** True when DayReportFragment loads the night and hands it in with showData. */
	boolean hostLoads = false;

	/**
	 * root also marks that the view exists: it is null before onCreateView and after
	 * onDestroyView, and showData, onActivityResult and setListHeight check it.
	 */
	private View root, content, noDataView;
	private ScrollView scrollView;
	private LinearLayout mainGraphLayout;
	private ListView graphList;
	private DayReportGraphs graphs;
	private Report_data_Views reportViews;
	/**
	 * Set only when drawMainGraph added a curve; showGraphList links scrolling to it only while it
	 * is non-null.
	 */
	private LineGraphView mainGraph;

	/** Start time (seconds) of the night to show. */
	public void setFindSleepTime(int startTime) {
		this.findSleepTime = startTime;
	}

	/** Shows a loaded night (now, or when the view is made). */
	void showData(DayServer.DataBean bean) {
		this.dataBean = bean;
		// Before the view exists the bean is only kept; onCreateView renders it.
		if (root != null) {
			render();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A start time set with setFindSleepTime before this call wins; the saved one is used only
		// while the field is still 0.
		if (savedInstanceState != null && findSleepTime == 0) {
			findSleepTime = savedInstanceState.getInt("findSleepTime");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("findSleepTime", findSleepTime);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_day_detail, null);
		Activity activity = getActivity();
		scrollView = (ScrollView) root.findViewById(R.id.scrollView);
		content = root.findViewById(R.id.ll_hasData);
		noDataView = root.findViewById(R.id.ll_noData);
		mainGraphLayout = (LinearLayout) root.findViewById(R.id.linear_main_detail);
		graphList = (ListView) root.findViewById(R.id.graphList);
		// The observer below reads the list's adapter, so the helper that works on the list is
		// made first.
		graphs = new DayReportGraphs(activity, graphList);
		// The list sits in the scroll view, so it is as tall as all its rows; a tap on a row
		// opens its curve and changes that height.
		graphList.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				setListHeight();
			}
		});
		root.findViewById(R.id.item_graph_editor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(getActivity(), EditorGraphViews.class);
				in.putExtra(EditorGraphViews.FromLabel, (byte) REQUEST_EDITOR);
				startActivityForResult(in, REQUEST_EDITOR);
			}
		});
		// Needs scrollView and content found above, since Report_data_Views is built on them.
		initInfoViews(activity);

		// A night handed in before the view was made is drawn now; otherwise the fragment loads it
		// only when no host does and a start time is known, and with 0 the layout stays as
		// inflated.
		if (dataBean != null) {
			render();
		} else if (!hostLoads && findSleepTime != 0) {
			Summary query = new Summary();
			query.setMemberId(SleepApplication.getScreenManager().getCurrentUserMemberID());
			query.setStartTime(findSleepTime);
			// The result comes back to handler as a FindDataSuccess message whose obj is the bean.
			new DayServer().new FindDataRun(query, true, (byte) 0, handler).start();
		}
		return root;
	}

	/** The statistics block: sizes and icons that its helper, Report_data_Views, expects. */
	private void initInfoViews(Activity activity) {
		// One row of the statistics block in pixels: item height plus margin.
		int itemHeight = activity.getResources().getDimensionPixelOffset(R.dimen.height_report_item_data)
				+ activity.getResources().getDimensionPixelOffset(R.dimen.day_report_margin);
		// Collapsed, the block shows one row of items; rows are itemHeight apart when open.
		View items = root.findViewById(R.id.ll_item_report_day);
		// The extra block sits three rows down, so it starts below the items when they are opened.
		items.getLayoutParams().height = itemHeight;
		View more = root.findViewById(R.id.ll_report_more);
		((ViewGroup.MarginLayoutParams) more.getLayoutParams()).topMargin = itemHeight * 3;
		View label = root.findViewById(R.id.tv_label_sleep);
		label.getLayoutParams().width = activity.getResources().getDimensionPixelOffset(R.dimen.width_report_tongJi_leftText_Length);

		((ImageView) root.findViewById(R.id.report_icon_heart)).setImageResource(R.drawable.heart_w2x);
		((ImageView) root.findViewById(R.id.report_icon_breath)).setImageResource(R.drawable.huxi_whitebg);
		((ImageView) root.findViewById(R.id.report_icon_fallAsleep)).setImageResource(R.drawable.icon_chart_fallsleep);
		((ImageView) root.findViewById(R.id.report_icon_WakeUp)).setImageResource(R.drawable.icon_chart_wake);
		((ImageView) root.findViewById(R.id.report_icon_LeaveBed)).setImageResource(R.drawable.icon_chart_leave);
		((ImageView) root.findViewById(R.id.img_report_up)).setImageResource(R.drawable.report_more);
		((ImageView) root.findViewById(R.id.img_report_has_exception)).setImageResource(R.drawable.icon_chart_stop);

		reportViews = new Report_data_Views(activity, scrollView, content);
		reportViews.initViewsHeight();
	}

	@Override
	public void onDestroyView() {
		// A message posted after this point still reaches showData, but only stores the bean,
		// because root is null.
		handler.removeMessages(DayServer.FindDataSuccess);
		root = null;
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without a view or a night there is nothing to reorder; the next render reads the order
		// anyway.
		if (requestCode == REQUEST_EDITOR && root != null && dataBean != null) {
			// The chart order may have changed.
			showGraphList();
		}
	}

	/**
	 * Bound to the main looper, so showData and render run on the UI thread whatever thread the
	 * load posts from.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == DayServer.FindDataSuccess) {
				showData((DayServer.DataBean) msg.obj);
			}
		}
	};

	private void render() {
		// Summary and analysis are both required; detail may be null, in which case the curves are
		// skipped but the statistics still show.
		Analysis analy = dataBean == null ? null : dataBean.getAnaly();
		if (dataBean == null || dataBean.getSumm() == null || analy == null) {
			content.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			return;
		}
		content.setVisibility(View.VISIBLE);
		noDataView.setVisibility(View.GONE);
		Summary summ = dataBean.getSumm();
		Detail detail = dataBean.getDetail();
		// Order matters: drawMainGraph sets mainGraph, which showGraphList then links to the
		// list's curves.
		drawMainGraph(summ, detail);
		showGraphList();
		reportViews.updateViewsValues(summ.getSource(), analy, environBeans(detail));
	}

	/** The sleep-depth curve: 1 awake, 0 light, -1 REM, -2 deep; x in records like the curves below. */
	private void drawMainGraph(Summary summ, Detail detail) {
		// Cleared first, so a night with no curve leaves no old curve behind and showGraphList
		// does not link a dropped graph.
		mainGraphLayout.removeAllViews();
		mainGraph = null;
		if (detail == null) {
			return;
		}
		// A missing or non-positive step falls back to 60 seconds, which also keeps the divisions
		// below from dividing by zero.
		int timeStep = summ.getTimeStep() > 0 ? summ.getTimeStep() : 60;
		GraphView.GraphViewData[] curve = null;
		try {
			curve = new DetailServer().getSleepGraphData(detail, timeStep);
		} catch (RuntimeException e) {
			// The records do not make a curve (no sleep at all, or arrays of other lengths).
			LogUtil.showMsg(TAG + " no sleep curve:" + e);
		}
		if (curve == null || curve.length == 0) {
			return;
		}
		GraphView.GraphViewData[] data = new GraphView.GraphViewData[curve.length];
		for (int i = 0; i < curve.length; i++) {
			// x is divided by the step so it counts records: an x of 1800 with a step of 60
			// becomes 30, matching the viewport set in records below.
			data[i] = new GraphView.GraphViewData(curve[i].valueX / timeStep, curve[i].valueY);
		}
		Context ctx = getActivity();
		LineGraphView graph = new LineGraphView(ctx, "");
		graph.addSeries(new GraphViewSeries("", new GraphViewSeries.GraphViewSeriesStyle(Color.WHITE, 2), data));
		// The curve's ends rise to 1.5, above "awake".
		graph.setMinMaxY(-3, 2);
		// The whole night is in view at once; at least 1 so a summary with no records still gives
		// a valid width.
		graph.setViewPort(0, Math.max(summ.getRecordCount(), 1));
		graph.setScalable(true);
		graph.setScrollable(true);
		graph.setShowLegend(false);
		// Six labels for the whole values 2 down to -3, so each stage name sits at its level and
		// both ends stay blank.
		graph.setVerticalLabels(new String[] { "", getString(R.string.sleep_wake), getString(R.string.sleep_light),
				getString(R.string.sleep_mid), getString(R.string.sleep_deep), "" });
		graph.setHorizontalLabels(timeLabels(summ, timeStep, 5));
		GraphViewStyle style = graph.getGraphViewStyle();
		style.setTextSize(DensityUtil.sp2px(ctx, 12));
		style.setHorizontalLabelsColor(Color.parseColor("#77afcf"));
		style.setVerticalLabelsColor(getResources().getColor(R.color.white_50));
		style.setVerticalLabelsAlign(Paint.Align.CENTER);
		style.setVerticalLabelsWidth(DensityUtil.dip2px(ctx, 40));
		mainGraphLayout.addView(graph);
		mainGraph = graph;
	}

	/** count clock times spread evenly over the night. */
	private String[] timeLabels(Summary summ, int timeStep, int count) {
		String[] labels = new String[count];
		// count must be at least 2 (it divides by count - 1); label i falls at i/(count-1) of the
		// night, so 480 records of 60 s with count 5 give start plus 0, 7200, 14400, 21600 and
		// 28800 seconds.
		int length = summ.getRecordCount() * timeStep;
		for (int i = 0; i < count; i++) {
			int time = summ.getStartTime() + length * i / (count - 1);
			// Only the first string of the returned pair is used for the axis.
			labels[i] = TimeUtill.GetTimeStrByMill(TimeUtill.second2Millis(time), summ.getTimezone(), 0)[0];
		}
		return labels;
	}

	/** The curves below the sleep-depth curve, in the order the user chose. */
	private void showGraphList() {
		// Rebuilt on every call, so it follows the order last saved in the editor.
		List<DayReportGraphs.GraphItemBean> items = new ArrayList<DayReportGraphs.GraphItemBean>();
		Detail detail = dataBean.getDetail();
		if (detail != null) {
			// The order is read fresh each time, told whether room values exist; each byte picks
			// one curve through getGraphBean.
			byte[] order = new DayGrphOrderServerImpi(getActivity(), hasEnviron(detail)).getOrderData();
			if (order != null) {
				for (int i = 0; i < order.length; i++) {
					// A curve that fails is logged and skipped, so the others still show.
					try {
						DayReportGraphs.GraphItemBean item = graphs.getGraphBean(dataBean, order[i]);
						if (item != null) {
							items.add(item);
						}
					} catch (RuntimeException e) {
						// That curve's records are missing or shorter than the night.
						LogUtil.showMsg(TAG + " no curve " + order[i] + ":" + e);
					}
				}
			}
		}
		// Called even with an empty list, so a night without detail clears the previous night's
		// curves; the change also reaches the observer that resizes the list.
		graphs.setDataAndNotify(items);
		if (mainGraph != null && items.size() > 0) {
			// The sleep-depth curve and the open curve scroll together.
			graphs.setMainGraph(mainGraph);
			mainGraph.setOnGraphViewScrollListener(graphs.onScroll);
		}
	}

	private void setListHeight() {
		// The observer can fire after onDestroyView; with no view there is nothing to size.
		if (root == null) {
			return;
		}
		ViewGroup.LayoutParams lp = graphList.getLayoutParams();
		// The sum of all row heights, so every row shows inside the scroll view and the list never
		// scrolls by itself.
		lp.height = ActivityUtil.getListViewHeightBasedOnChildren(graphList);
		graphList.setLayoutParams(lp);
	}

	/** Whether the night has room values (a Nox was by the bed). */
	private boolean hasEnviron(Detail detail) {
		// Any one of the four arrays being non-empty is enough.
		return hasValues(detail.geteTemp()) || hasValues(detail.geteHumidity()) || hasValues(detail.geteNoise())
				|| hasValues(detail.geteLight());
	}

	private boolean hasValues(int[] values) {
		// null and empty both count as no values.
		return values != null && values.length > 0;
	}

	/** Ranges of the room values over the night, one bean per kind of value recorded. */
	private List<Report_data_Views.EnvironBean> environBeans(Detail detail) {
		List<Report_data_Views.EnvironBean> list = new ArrayList<Report_data_Views.EnvironBean>();
		if (detail == null) {
			return list;
		}
		// Unit setting 2 selects Fahrenheit; any other value keeps Celsius.
		boolean fahrenheit = SleepUtil.getTempUnit() == 2;
		// Temperature is stored in hundredths of a degree Celsius; 32700 and more means no value.
		int[] temp = detail.geteTemp();
		if (hasValues(temp)) {
			int[] degrees = new int[temp.length];
			for (int i = 0; i < temp.length; i++) {
				if (temp[i] >= 32700) {
					// Integer.MAX_VALUE is the value addEnviron is told to skip for temperature.
					degrees[i] = Integer.MAX_VALUE;
				} else {
					// Rounded to whole degrees before any conversion: 2346 becomes 23.
					degrees[i] = (int) Math.round(temp[i] / 100.0);
					if (fahrenheit) {
						degrees[i] = SleepUtil.eTempC2eTempF(degrees[i]);
					}
				}
			}
			addEnviron(list, degrees, Integer.MAX_VALUE, R.drawable.monitor_temperature, R.string.roomTemp,
					fahrenheit ? R.string.Temp_unit_f : R.string.Temp_unit_c);
		}
		// Humidity, noise and light are passed as stored, each with its own value to skip; a kind
		// with no array adds no bean.
		addEnviron(list, detail.geteHumidity(), 0xff, R.drawable.monitor_humidity, R.string.roomWet, R.string.humidity_unit);
		addEnviron(list, detail.geteNoise(), 0xff, R.drawable.monitor_noise, R.string.roomNoise, R.string.noise_unit);
		addEnviron(list, detail.geteLight(), 0xffff, R.drawable.monitor_light, R.string.roomLight, R.string.light_unit);
		return list;
	}

	private void addEnviron(List<Report_data_Views.EnvironBean> list, int[] values, int invalid, int resId, int labelId,
			int unitId) {
		if (!hasValues(values)) {
			return;
		}
		// min starts above and max below every value, so when every entry equals invalid, min
		// stays greater than max and no bean is added.
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == invalid) {
				continue;
			}
			min = Math.min(min, values[i]);
			max = Math.max(max, values[i]);
		}
		if (min > max) {
			return;
		}
		Report_data_Views.EnvironBean bean = new Report_data_Views.EnvironBean();
		bean.resId = resId;
		bean.labelId = labelId;
		bean.unitId = unitId;
		// For example values 21, 25 and 23 give "21~25"; the unit stays a separate resource.
		bean.range = min + "~" + max;
		list.add(bean);
	}
}
