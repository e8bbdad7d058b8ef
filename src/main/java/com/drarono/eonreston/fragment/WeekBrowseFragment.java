/*
 * Shows one week of a member's sleep: a graph per day, the average sleep time, a comparison with
 * the previous week, and a written comment with risk factors. findData does the database work on a
 * new thread that holds the fragment's lock. That thread fills the shared fields (graphDatas,
 * avgSleepTime, compareResult, advice_comm and the show flags) and posts message 1 with a noData
 * flag to handler. updateUI, synchronized on the same lock, then renders those fields. Weeks are
 * passed as year*100+week, so 202405 is week 5 of 2024, and a serial number lets finished
 * animations from stale graphs be ignored.
 */
package com.drarono.eonreston.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.Report_Advice;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.dao.AdviceCommentDao;
import com.drarono.eonreston.server.AnalysisServer;
import com.drarono.eonreston.server.DayServer;
import com.drarono.eonreston.server.WeekServer;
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
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.view.Pull2RefreshView;
import com.jjoe64.graphview.ClubGraphView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class WeekBrowseFragment extends  BaseFragment {
	private LinearLayout week_browse_view;
	private WeekServer weekServer;
	private ClubGraphView graph;
	private List<GraphView.GraphViewData[]> graphDatas;
	/**
	 * Graph x-axis labels, rebuilt on every createGraph call.
	 */
	private ArrayList<String> horlabels = new ArrayList<String>();
	private TextView sleepH, sleepM, comm_summary;
	/**
	 * Average per record of the loaded week, treated as minutes by updateUI: 450 shows as 7 hours
	 * 30 minutes.
	 */
	private int avgSleepTime = 0; // 平均睡眠时间
	private Animation unChangeAnima;
	private TranslateAnimation trans;
	private View content;
	private boolean compareTimeAnim = false;
	private Button compareBtn;
	/**
	 * -2 means no comparison (current week or no data last week) and keeps the button hidden; -1,
	 * 0 and 1 select the less, unchanged and more styles in updateUI.
	 */
	private byte compareResult = -2;//和上周对比的结果
	private Report_Advice advice_comm;
	private ListView comm_advice;
	private ScrollView scrollView;
	private View labelFactor;
	private Pull2RefreshView pullView;
	
	/**
	 * Set true only when the loaded week has records; onOver then slides the content panel in
	 * instead of hiding it.
	 */
	private boolean showLowContent = false;
	
	public static final byte FragmentIndex=17;
	@Override
	public String getAction() {
		return "ActionWeekReceiver_Browse";
	}
	
	@Override
	public byte FragmentIndex(){
		return 17;
	}
	
	private static final String TAG = WeekBrowseFragment.class.getSimpleName();




	/**
	 * Drops the graph and its data so they can be collected, then requests a garbage collection.
	 */
	@Override
	protected void destroyData() {
		graph = null;
		graphDatas = null;
		System.gc();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		 weekServer=new WeekServer();
		 View child=inflater.inflate(R.layout.fragment_week_browse,null);
		 initView(child);
		 initAnim();
		 isDataLoad=false;
		 // Without the scroll callback the fragment cannot decide when to load, so the app jumps
		 // to the splash screen.
		 if(stopScrollCb == null){
				RamRecallUtil.jump2SplashActivity();
			} else {
				LogCustom.i(TAG,"---onCreateView---stopScrollCb.getResumed(): " + stopScrollCb.getResumed());
		 		LogCustom.i(TAG,"---onCreateView---stopScrollCb.getInitSetData(): " + stopScrollCb.getInitSetData());
		 		LogCustom.i(TAG,"---onCreateView---fragmentIndex: " + fragmentIndex);
		 		
		 		// Loads at once only when paging has not resumed and this fragment is the one
		 		// chosen for initial data; fragmentIndex is split as year /100 and week %100.
		 		if(!stopScrollCb.getResumed() && stopScrollCb.getInitSetData() == fragmentIndex){
					findData(fragmentIndex /100,fragmentIndex %100,SleepApplication.getScreenManager().getCurrentUserMemberID(),SleepApplication.getScreenManager().getCurrentUserSex());
		 		}
			}
		 return child;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LogCustom.i(TAG,"---setUserVisibleHint---stopScrollCb.getResumed(): " + stopScrollCb.getResumed());
		// Visibility changes are handled only once the callback reports resumed; before that,
		// onCreateView decides whether to load.
		if(stopScrollCb.getResumed()) {
			SleepLog.e(this.getClass(), "isDataLoad："+isDataLoad+",isvisiable:"+isVisibleToUser);
			if(isVisibleToUser && !isDataLoad) {
				findData(fragmentIndex /100,fragmentIndex %100,SleepApplication.getScreenManager().getCurrentUserMemberID(),SleepApplication.getScreenManager().getCurrentUserSex());
			}else if(isDataLoad) {
				showHeadTxt();
			}
		}
	}
	
	private void initAnim() {
		unChangeAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale_alpha);
		unChangeAnima.setAnimationListener(animotionL);
		createTransAnima();
	}
	
	private void initView(View v) {
		week_browse_view = (LinearLayout) v.findViewById(R.id.week_browse_report_viewLayout);
		compareBtn=(Button) v.findViewById(R.id.btn_unchange);
		sleepH=(TextView)v.findViewById(R.id.tv_week_hours);
		sleepM=(TextView) v.findViewById(R.id.tv_week_minute);
		content=v.findViewById(R.id.ll_content);
		comm_summary=(TextView) v.findViewById(R.id.tv_comm_comment);
		comm_advice=(ListView) v.findViewById(R.id.list_comm_factor);
		comm_advice.setOnItemClickListener(onItemClick);
		scrollView=(ScrollView) v.findViewById(R.id.scrollView);
		labelFactor=v.findViewById(R.id.ll_comm_factor);
		hasData=v.findViewById(R.id.ll_hasData);
		noData=v.findViewById(R.id.ll_noData);
		goneHasData(isNoData);
		if(isNoData){
			updateDateShowUI("");
		}
	}
	
	

	@Override
	public boolean disposeReceive(Intent in) {
		return super.disposeReceive(in);
	}

	/**
	 * Both views are revealed again by the animation chain (graph end, then trans, then
	 * unChangeAnima).
	 */
	private void clearContent() {
		content.setVisibility(View.INVISIBLE);
		compareBtn.setVisibility(View.INVISIBLE);
	}

	private boolean isDataLoad=false;;
	/**
	 * Picks the header text: "this week" if the shown week equals the current
	 * year*100+WEEK_OF_YEAR, "last week" if it equals that value one week earlier, else the range
	 * text from getWeekInfo.
	 */
	private void showHeadTxt() {
		MainActivity main=(MainActivity) getActivity();
		Calendar c=TimeUtill.getCalendar(-100);
		int today=c.get(Calendar.YEAR) * 100 + c.get(Calendar.WEEK_OF_YEAR);
		String[] info=TimeUtill.getWeekInfo(main, showUiTime/100, showUiTime%100);
		String str=info[1];
		if(showUiTime == today){
			str = getString(R.string.Label_this_week);
		}else {
			c.add(Calendar.WEEK_OF_YEAR, -1);
			today=c.get(Calendar.YEAR) * 100 + c.get(Calendar.WEEK_OF_YEAR);
			if(today == showUiTime){
				str = getString(R.string.Label_last_week);
			}
		}
		SleepLog.e(getClass(), "str:"+str);
		updateDateShowUI(str);
	}

	@Override
	protected synchronized void updateUI(Object obj)  {
		MainActivity main=(MainActivity) getActivity();
		boolean mainActivityAlive = ActivityUtil.changeActivityIsAlive(main);
		if (mainActivityAlive) {
			if(stopScrollCb != null)
				stopScrollCb.onResumed();
			showHeadTxt();
			clearContent();
			createGraph(getSerailNumber());// 生成图片
			// Example: avgSleepTime 450 gives 7 here and 30 below.
			sleepH.setText(String.valueOf(avgSleepTime / 60));// 睡眠小时
			sleepM.setText(String.valueOf(avgSleepTime % 60));// 睡眠分钟

			switch (compareResult) {
				case -2:
					compareBtn.setVisibility(View.INVISIBLE);
					break;
				case -1: // less
					compareBtn.setText(getString(R.string.Less_from_last_week));
					compareBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.right_bottom), null, null, null);
					compareBtn.setBackgroundResource(R.drawable.btn_less_bg);
					break;
				case 0: // 不变
					compareBtn.setText(getString(R.string.Unchanged_from_last_week));
					compareBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.right), null, null, null);
					compareBtn.setBackgroundResource(R.drawable.btn_unchanged_normal);
					break;
				case 1: // more
					compareBtn.setText(getString(R.string.More_from_last_week));
					compareBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.right_top), null, null, null);
					compareBtn.setBackgroundResource(R.drawable.btn_more_bg);
					break;
				default:
					break;
			}

			week_browse_view.setFocusable(true);
			week_browse_view.setFocusableInTouchMode(true);
			week_browse_view.requestFocus();

			// advice_comm is null until createComm has run; when it is null, the old comment and
			// list stay as they were.
			if (advice_comm != null) {
				// An empty risk list hides the factor header; createComm empties it for the
				// current week.
				if (advice_comm.getRisks().size() == 0) {
					labelFactor.setVisibility(View.GONE);
				} else {
					labelFactor.setVisibility(View.VISIBLE);
				}
				comm_summary.setText(advice_comm.getComment());
				FactorsAdapter adapter = new FactorsAdapter(advice_comm.getRisks(), getActivity());
				comm_advice.setAdapter(adapter);
				// The list height is fixed to the summed height of its rows, so every risk is laid
				// out and the list does not scroll on its own.
				int height = ActivityUtil.getListViewHeightBasedOnChildren(comm_advice);
				ViewGroup.LayoutParams lp = comm_advice.getLayoutParams();
				lp.height = height;
				comm_advice.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Each call bumps the serial number before the thread starts, so the graph built for this load
	 * carries the newest number and older graphs' onOver calls are ignored.
	 */
	public void findData(final int year,final int week,final int memberId,final byte sex) {
		LogCustom.w(TAG,"findData    year: " + year + "   week: " + week + "   memberId: " + memberId + " sex: " + sex);
		setSerialNumber(this.getSerailNumber() + 1);
		new Thread() {
			public void run() {
				// One load at a time, and never while updateUI reads its fields: quick taps on the
				// week buttons start one thread each.
				synchronized (WeekBrowseFragment.this) {
					// noData ends true only when there is no summary to pick a week from, or the
					// current week has no records; past empty weeks just show an average of 0.
					boolean noData=false;
					int y=year;
					int wk=week;
					int currentWeek= TimeUtill.CurrentWeek(-100);
					List<Analysis> analysis_this=new ArrayList<Analysis>();
					List<Analysis> analysis_last=new ArrayList<Analysis>();
					// Year 0 means "latest": the week of the member's last summary is used, or the
					// current week if there is none.
					if(year == 0){
						DayServer day=new DayServer();
						Summary summ=day.getSummarybyLast(memberId,true);
						if(summ != null){
							short[] aa=TimeUtill.getSleepTimeInfo(summ.getStartTime(), summ.getTimezone());
							y=aa[0];
							wk=(byte) aa[2];
						}else{
							y=currentWeek/100;
							wk=currentWeek%100;
							noData=true;
						}
					}
					if (weekServer != null) {
						SleepLog.e(WeekBrowseFragment.class, "findData()   y="+y+",wk="+wk+",memberId = "+memberId+",sex = "+sex);
						List<DayServer.DataBean> datas=weekServer.queryWeekData(y, wk,  memberId,sex);
						graphDatas = weekServer.SleepInfo2GraphData(datas);
						// Set before the header is built so clickLeftBtn and clickRightBtn step
						// from this week.
						setShowUITime(((y)*100+wk));
						// Flags are reset before counting, so an empty week leaves no comparison
						// and no content slide from the previous load.
						showLowContent=false;
						compareResult=-2;
						compareTimeAnim=false;
						int allTime=0;
						boolean isCurrentWeek=false;
						if(datas!=null&&datas.size()>0){
							for(int i=0;i<datas.size();i++){
								Analysis analysis = datas.get(i).getAnaly();
								if(analysis != null){
									allTime+=analysis.getDuration();
									analysis_this.add(analysis);
								}
							}
							int size=datas.size();
							if(size == 0){
								size=1;
							}
							// The divisor counts all records, including those without an analysis:
							// 3 records with durations 400 and 500 and one missing analysis give
							// 900/3 = 300.
							avgSleepTime=allTime/size;
							// A week at or after the current one counts as current and gets no
							// comparison.
							if(((y)*100+wk)<currentWeek){
								isCurrentWeek=false;
							}else{
								isCurrentWeek=true;
							}
							if(!isCurrentWeek){ // 如果不是本周就要计算和上周的平均时间
								int year=y;
								int week=wk;
								// Week 1 steps back to the last week of the year before, whose
								// week count comes from GetWeeksInYear.
								if(1==week){
									year=year-1;
									week= TimeUtill.GetWeeksInYear(year);
								}else{
									week=week-1;
								}
								int lastWeekTimes=0;
								List<DayServer.DataBean> lastDatas=weekServer.queryWeekData(year, week,  memberId,sex);
								if(lastDatas!=null&&lastDatas.size()>0){
									for(int i=0;i<lastDatas.size();i++){
										Analysis lastAnalysis = lastDatas.get(i).getAnaly();
										if(lastAnalysis != null){
											lastWeekTimes+=lastAnalysis.getDuration();
											analysis_last.add(lastAnalysis);
										}
									}
									int lastSize=lastDatas.size();
									if(lastSize == 0){
										lastSize=1;
									}
									// Last week's average uses the same divisor rule, with a
									// tolerance of 0.1 passed to the comparison.
									compareResult=SleepUtil.compareReault(avgSleepTime, lastWeekTimes/lastSize,0.1f);
								}
								// The button animation runs only when a comparison was made, that
								// is, when last week had records.
								if(compareResult!=-2){//判断是否是缺数据
									compareTimeAnim=true;
								}
							}else{
								compareTimeAnim=false;
							}
							showLowContent=true;
						}else{
							avgSleepTime=0;
						}
						isDataLoad=true;
						// Runs whether or not the week had records, so the comment always matches
						// the loaded week.
						createComm(analysis_this,analysis_last,isCurrentWeek);
						if(currentWeek==(y*100+wk)){// 判断是不是本周
							if(datas==null||datas.size() == 0){
								noData=true;
							}
						}
						handler.obtainMessage(1,noData).sendToTarget();
					}
				}
			}
		}.start();
	}

	/**
	 * The graph is tagged with serialNum so its animation callback can tell whether it still
	 * belongs to the newest load.
	 */
	public void createGraph(int serialNum) {
		MainActivity main=(MainActivity)getActivity();
		if (ActivityUtil.changeActivityIsAlive(main)) {
			int minY=-1;
			int maxY=-1;
			graph = new ClubGraphView(main, "", serialNum);
			// 默认数据系列
			GraphViewSeries series = new GraphViewSeries(createData(-1, 9));
			// Default series of nine points (i, 2i) for i from 0 to 8, the same x range as the
			// viewport set below.
			graph.addSeries(series);
			GraphView.GraphViewData data[];
			graph.setData(graphDatas);
			if(graphDatas != null&&graphDatas.size()>0){
				graph.setOnAnimListener(onClubAnimLis);
			}

			// Blank labels at both ends, with the week-day names inserted between them.
			horlabels.clear();
			horlabels.add("");
			horlabels.add("");
			horlabels.addAll(1, Arrays.asList(main.getResources().getStringArray(R.array.arr_week)));// 横坐标值
			String[] ss = new String[horlabels.size()];
			graph.setHorizontalLabels(horlabels.toArray(ss));
			graph.setViewPort(0, 8);
			graph.setIsAnima(true);

			// Each day's array gives its first y value as the low bound and its last y value as
			// the high bound.
			if (graphDatas != null && graphDatas.size() > 0) {
				for (int i = 0; i < graphDatas.size(); i++) {
					data=graphDatas.get(i);
					if (data != null&&data.length>0) {
						if(minY == -1){
							minY=(int) Math.floor(data[0].valueY);
						}
						if(data[0].valueY < minY){
							minY=(int) Math.floor(data[0].valueY);
						}
						if(data[data.length-1].valueY > maxY){
							maxY=(int) data[data.length - 1].valueY;
						}
					}
				}
			}else{
				// With no data the axis is fixed at 22 to 8, which the wrap below turns into 22 to
				// 32.
				minY=22;
				maxY=8;
				graph.setIsAnima(false);//这里没数据的话就不让动画啦。
			}
			// A high bound below the low bound means the sleep crossed midnight: minY 22 and maxY
			// 7 become 22 and 31.
			if(maxY < minY){
				maxY+=24;
			}
			// One hour of margin each side: 22 to 31 becomes an axis of 21 to 32.
			graph.setMinMaxY(minY-1,maxY+1);
			GraphViewStyle gvs = graph.getGraphViewStyle();
			gvs.setTextSize(DensityUtil.sp2px(main, 12));
			gvs.setHorizontalLabelsColor(Color.parseColor("#77afcf"));
			gvs.setVerticalLabelsColor(getResources().getColor(R.color.white_50));// 纵坐标颜色
			gvs.setVerticalLabelsAlign(Paint.Align.RIGHT);
			// One label per whole hour: 31+3-22 = 12 labels for the range 21 to 32.
			gvs.setNumVerticalLabels(maxY+3-minY);//取最大最小值之间的时间，控制几个纵坐标

			week_browse_view.removeAllViews();
			week_browse_view.addView(graph);
			graph.startAnima();
		}
	}
	
	/**
	 * Only attached when there is data, so empty weeks never trigger the content slide from here.
	 */
	private ClubGraphView.OnClubAnimListener onClubAnimLis=new ClubGraphView.OnClubAnimListener(){
		
		

		@Override
        public void onStart(int serialNum) {
			if(serialNum != getSerailNumber()){
				
			}
        }

		@Override
        public void onOver(boolean isAnima, int serialNum) {
			// A graph from an older load has a lower serial number and does nothing here.
			if(serialNum == getSerailNumber()){
				if(showLowContent){
					content.startAnimation(trans);
				}else{
					content.setVisibility(View.GONE);
				}
			}
        }
	};
	/**
	 * Shared by trans and unChangeAnima; each view is made visible when its animation starts, and
	 * trans finishing starts the button animation.
	 */
	private Animation.AnimationListener animotionL=new Animation.AnimationListener(){

		@Override
		public void onAnimationStart(Animation arg0) {
			if(arg0==trans){
				content.setVisibility(View.VISIBLE);
			}else if(arg0==unChangeAnima){
				compareBtn.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {}

		@Override
		public void onAnimationEnd(Animation arg0) {
			if(arg0==trans){
				content.clearAnimation();
				// compareTimeAnim is true only when a comparison was made, so the button appears
				// only after the content has slid in.
				if(compareTimeAnim){
					compareBtn.startAnimation(unChangeAnima);
				}
			}else if(arg0==unChangeAnima){
				compareBtn.clearAnimation();
			}
		}
	};
	
	private AdapterView.OnItemClickListener onItemClick=new AdapterView.OnItemClickListener(){
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked row's risk from advice_comm is shown in a dialog.
			DialogUtil.createCommDialog(getActivity(),advice_comm.getRisks().get(position),null);
		}
		
	};

	/**
	 * x == -1 gives points (i, 2i); any other x gives points at x+1 with y 2i+1 and a third value
	 * cycling 1 to 4.
	 */
	private GraphView.GraphViewData[] createData(int x, int length) {
		GraphView.GraphViewData[] data = new GraphView.GraphViewData[length];
		for (int i = 0; i < data.length; i++) {
			if (x == -1) {
				data[i] = new GraphView.GraphViewData(i, i * 2);
			} else {
				data[i] = new GraphView.GraphViewData((x + 1), i * 2 + 1, i%4+1);
			}
		}
		return data;
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("onResume");
	}
	
	/**
	 * Loads the stored comment JSON, parses it, and builds the week comment from this and last
	 * week's analyses.
	 */
	private void createComm(List<Analysis> analysis_this,List<Analysis> analysis_last,boolean isCurrentWeek){
		AnalysisServer comment=new AnalysisServerImpi();
		AdviceCommentDao adviceComment=new AdviceCommentDao();
		String comm=adviceComment.getComment();
		AdviceComment adviceComm=new AdviceComment();
		adviceComm=adviceComm.parseJson(comm);
		advice_comm=comment.getWeekComment(analysis_this, analysis_last,adviceComm);
		// For the current week the comment is replaced by a "week not ended" text and the risks
		// are cleared, which hides the factor header in updateUI.
		if(isCurrentWeek&&advice_comm!=null){
			advice_comm.setComment(getResources().getString(R.string.ThisWeekNotEnd));
			advice_comm.getRisks().clear();
		}
	}

	@Override
	protected void clickLeftBtn() {
		int time=getShowUITime();
		short year=(short)(time/100);
		byte week=(byte)(time%100);
		// Week 1 of 2024 steps back to the last week of 2023, as counted by GetWeeksInYear.
		if(1==week){
			year--;
			week=(byte) TimeUtill.GetWeeksInYear(year);
		}else{
			week--;
		}
		findData(year, week, SleepApplication.getScreenManager().getCurrentUserMemberID(), SleepApplication.getScreenManager().getCurrentUserSex());
	}

	@Override
	protected void clickRightBtn() {
		int time=getShowUITime();
		short year=(short)(time/100);
		byte week=(byte)(time%100);
		// Past the last week of the year, paging moves to week 1 of the next year.
		if(week>=(byte) TimeUtill.GetWeeksInYear(year)){
			year++;
			week=1;
		}else{
			week++;
		}
		findData(year, week, SleepApplication.getScreenManager().getCurrentUserMemberID(), SleepApplication.getScreenManager().getCurrentUserSex());
	}
	
	private void createTransAnima(){
		// Slides the content 100 pixels up into place over 500 ms.
		trans=new TranslateAnimation(0, 0, 100, 0);
		trans.setDuration(500);
		trans.setAnimationListener(animotionL);
	}

}
