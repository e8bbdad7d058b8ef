/*
 * Shows one week of sleep scores as an animated line graph, with the average score, its level
 * text, a per-graph list and a comparison badge against the previous week. findData loads on a
 * background thread under the fragment's monitor. It fills shared fields (graphDatas, avgScore,
 * compareResult, graphBeans, the animation flags) and posts a message to the handler. updateUI,
 * synchronized on the same monitor, then builds the views from those fields. Each load raises the
 * serial number. Only a graph built with the current serial number triggers the slide-in of the
 * average panel and, after it, the comparison button's animation.
 */
package com.drarono.eonreston.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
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
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.server.DayServer;
import com.drarono.eonreston.server.WeekServer;
import com.drarono.eonreston.server.impl.WeekGraphOrderServerImpi;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.help.GraphsListAdapter;
import com.drarono.eonreston.ui.help.WeekReportGraphsUtils;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.DensityUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.jjoe64.graphview.ClubGraphView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.Line2GraphView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class WeekCommFragment extends BaseFragment {
    private String TAG = WeekCommFragment.class.getSimpleName();
    private View content;
    private Button compareBtn;
    private boolean compareTimeAnim = false;
    private GraphView.GraphViewData[] graphDatas;
    private TranslateAnimation trans;
    private Animation unChangeAnima;
    private TextView tv_avgScore, tv_SleepLevel;
    private int avgScore;
    private WeekServer weekServer;
    private boolean showLowContent = false;
    /**
     * Fires when a graph's animation ends. The panel slides in only if that graph carries the
     * latest serial number and the load produced data, so a graph from an older load that finishes
     * late does nothing.
     */
    private ClubGraphView.OnClubAnimListener animL = new ClubGraphView.OnClubAnimListener() {

        @Override
        public void onStart(int index) {
        }

        @Override
        public void onOver(boolean isAnima, int index) {
            if (getSerailNumber() == index && showLowContent) {
                content.startAnimation(trans);
            }
        }
    };
    private byte compareResult = -2;               //-2无对比数据，-1比上周差，0与上周一样，1比上周好
    /**
     * Row data for the list adapter. It is rebuilt by each load and stays null when the week has
     * no data, in which case updateUI leaves the list untouched.
     */
    private List<GraphsListAdapter.GraphBean> graphBeans;
    private GraphsListAdapter listAdapter;
    private ListView listComm;
    /**
     * Set to true at the end of every load. It stops setUserVisibleHint from loading again and
     * lets it refresh only the header.
     */
    private boolean isDataLoad = false;

    @Override
    public byte FragmentIndex() {
        return FragmentIndex;
    }

    @Override
    protected void destroyData() {
        // Only the large per-week arrays are dropped here. The next findData rebuilds both before
        // updateUI reads them.
        graphDatas = null;
        graphBeans = null;
        System.gc();
    }


    @Override
    public String getAction() {
        return "ActionWeekReceiver_comm";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_week_comm, null);
        weekServer = new WeekServer();
        initView(v);
        initAnim();
        isDataLoad = false;
        // Loads at once only when the scroll callback is not resumed and marks this page as the
        // one to fill first. Otherwise the load waits for setUserVisibleHint. fragmentIndex packs
        // year*100+week, so dividing and taking the remainder by 100 recovers the two parts.
        if (stopScrollCb != null && !stopScrollCb.getResumed() && stopScrollCb.getInitSetData() == fragmentIndex) {
            findData(fragmentIndex / 100, fragmentIndex % 100, SleepApplication.getScreenManager().getCurrentUserMemberID(), SleepApplication.getScreenManager().getCurrentUserSex());
        }
        return v;
    }

    private ScrollView scrollview;
    private LinearLayout graphWeekComm;

    /**
     * Picks the header label. It uses the this-week text when the shown week key equals the
     * current year*100+week, and the last-week text when it equals the key one week earlier.
     * Otherwise it uses the second entry from TimeUtill.getWeekInfo.
     */
    private void showHeadTxt() {
        //header
        MainActivity main = (MainActivity) getActivity();
        Calendar c = TimeUtill.getCalendar(-100);
        int today = c.get(Calendar.YEAR) * 100 + c.get(Calendar.WEEK_OF_YEAR);
        String[] info = TimeUtill.getWeekInfo(main, showUiTime / 100, showUiTime % 100);
        String str = info[1];
        if (showUiTime == today) {
            str = getString(R.string.Label_this_week);
        } else {
            // Stepping the Calendar back one week lets it handle the year boundary, so week 1
            // rolls back to the last week of the previous year before the key is rebuilt.
            c.add(Calendar.WEEK_OF_YEAR, -1);
            today = c.get(Calendar.YEAR) * 100 + c.get(Calendar.WEEK_OF_YEAR);
            if (today == showUiTime)
                str = getString(R.string.Label_last_week);
        }
        SleepLog.e(getClass(), "str:" + str);
        updateDateShowUI(str);
    }

    private void initView(View v) {
        scrollview = (ScrollView) v.findViewById(R.id.scrollview_week_comm);
        graphWeekComm = (LinearLayout) v.findViewById(R.id.week_browse_report_viewLayout);
        tv_avgScore = (TextView) v.findViewById(R.id.tv_weekComm_Avg);
        tv_SleepLevel = (TextView) v.findViewById(R.id.tv_week_scoreLevel);
        compareBtn = (Button) v.findViewById(R.id.btn_previousweek);
        content = v.findViewById(R.id.layout_avg);
        listComm = (ListView) v.findViewById(R.id.list_week_comm);
        hasData = v.findViewById(R.id.ll_hasData);
        noData = v.findViewById(R.id.ll_noData);
        // Called before any data is loaded, so the has-data and no-data views match the current
        // isNoData flag from the start.
        goneHasData(isNoData);
        if (isNoData) {
            updateDateShowUI("");
        }
    }

    @Override
    public boolean disposeReceive(Intent in) {
        return super.disposeReceive(in);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only once the scroll callback is resumed or absent. A visible page with nothing
        // loaded and data expected fetches it. A page that already loaded only refreshes its
        // header, because the header depends on which page is on screen.
        if (stopScrollCb == null || stopScrollCb.getResumed()) {
            SleepLog.e(getClass(), "isDataLoad：" + isDataLoad + ",isvisiable:" + isVisibleToUser + "," + fragmentIndex);
            if (isVisibleToUser && !isDataLoad && !isNoData) {
                findData(fragmentIndex / 100, fragmentIndex % 100, SleepApplication.getScreenManager().getCurrentUserMemberID(), SleepApplication.getScreenManager().getCurrentUserSex());
            } else if (isDataLoad) {
                showHeadTxt();
            }
        }
    }

    @Override
    protected void clickLeftBtn() {
        // Steps back one week from the shown key. Week 1 wraps to the last week of the previous
        // year: for a key of Y*100+1, year becomes Y-1 and week becomes GetWeeksInYear(Y-1).
        int time = getShowUITime();
        short year = (short) (time / 100);
        byte week = (byte) (time % 100);
        if (week == 1) {
            year--;
            week = (byte) TimeUtill.GetWeeksInYear(year);
        } else {
            week--;
        }
        findData(year, week, SleepApplication.getScreenManager().getCurrentUserMemberID(), SleepApplication.getScreenManager().getCurrentUserSex());
    }

    @Override
    protected void clickRightBtn() {
        int time = getShowUITime();
        short year = (short) (time / 100);
        byte week = (byte) (time % 100);
        // Steps forward one week. Any week at or past the year's week count wraps to week 1 of the
        // next year.
        if (week >= (byte) TimeUtill.GetWeeksInYear(year)) {
            year++;
            week = 1;
        } else {
            week++;
        }
        findData(year, week, SleepApplication.getScreenManager().getCurrentUserMemberID(), SleepApplication.getScreenManager().getCurrentUserSex());
    }

    /**
     * Rebuilds the score graph from graphDatas and replaces whatever graph the layout held. The y
     * range 0–120 leaves headroom above 100, and the top vertical label is blank. The graph is
     * tagged with the current serial number so animL can tell whether its end event is stale.
     */
    private void createWeekScoreGraph() {
        GraphViewSeries exampleSeries = new GraphViewSeries(graphDatas);
        exampleSeries.getStyle().color = getResources().getColor(R.color.white);
        Line2GraphView graphView = new Line2GraphView(getActivity(), "", getSerailNumber());
        graphView.setAvgBelowTxt("");
        graphView.setDrawDataPoints(true);
        graphView.setDataPointsRadius(DensityUtil.dip2px(getActivity(), 3));
        graphView.setDrawBackground(true);
        graphView.setMinMaxY(0, 120);
        graphView.setViewPort(0, 8);
        GraphViewStyle gvs = graphView.getGraphViewStyle();


        gvs.setTextSize(DensityUtil.sp2px(getActivity(), 12));
        gvs.setHorizontalLabelsColor(Color.parseColor("#77afcf"));
        gvs.setVerticalLabelsAlign(Paint.Align.RIGHT);
        String[] ver_labels = new String[]{"", "100", "80", "60", "40", "20", "0"};
        ArrayList<String> horlabels = new ArrayList<String>();
        graphView.setVerticalLabels(ver_labels);
        // Starts with two empty labels and inserts the arr_week strings between them. The axis
        // therefore has one blank slot at each end, matching the 0–8 viewport.
        horlabels.clear();
        horlabels.add("");
        horlabels.add("");

        horlabels.addAll(1, Arrays.asList(getActivity().getResources().getStringArray(R.array.arr_week)));

        String[] ss = new String[horlabels.size()];
        graphView.setHorizontalLabels(horlabels.toArray(ss));
        graphView.addSeries(exampleSeries);
        graphView.setAnimaAble(true);
        graphView.setOnAnimListener(animL);
        graphWeekComm.removeAllViews();
        graphWeekComm.addView(graphView);
        graphView.startAnim(8);
    }

    /**
     * Chains the two animations. When trans starts, the average panel becomes visible. When trans
     * ends, the button's animation starts only if a comparison exists, and that animation in turn
     * makes the button visible. Both views start hidden by clearContent.
     */
    private Animation.AnimationListener animotionL = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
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
                if (compareTimeAnim) {
                    compareBtn.startAnimation(unChangeAnima);
                }
            } else if (animation == unChangeAnima) {
                compareBtn.clearAnimation();
            }
        }
    };

    private void initAnim() {
        unChangeAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale_alpha);
        unChangeAnima.setAnimationListener(animotionL);
        createTransAnima();
    }

    private void clearContent() {
        // INVISIBLE keeps the layout space, so the panel and button can reappear through their
        // animations without shifting the page.
        content.setVisibility(View.INVISIBLE);
        compareBtn.setVisibility(View.INVISIBLE);
    }

    private void createTransAnima() {
        // Slides the panel up from 100 px below its resting place over 500 ms.
        trans = new TranslateAnimation(0, 0, 100, 0);
        trans.setDuration(500);
        trans.setAnimationListener(animotionL);
    }

    public void findData(final int year, final int week, final int memberId, final byte sex) {
        // Bumping the serial number marks any graph still animating from an earlier load as stale
        // for animL. Clearing the list fields drops the previous week's rows before the new load
        // starts.
        setSerialNumber(getSerailNumber() + 1);
        graphBeans = null;
        listAdapter = null;
        new Thread() {
            @Override
            public void run() {
                // One load at a time, and never while updateUI reads its fields: quick taps on
                // the week buttons start one thread each.
                synchronized (WeekCommFragment.this) {
                    int y = year;
                    int wk = week;
                    int currentWeek = TimeUtill.CurrentWeek(-100);
                    boolean noData = false;
                    // A year of 0 means "latest data". The year and week come from the user's most
                    // recent summary. With no summary, the code falls back to the current week and
                    // flags no data.
                    if (year == 0) {
                        DayServer day = new DayServer();
                        Summary summ = day.getSummarybyLast(memberId, true);
                        if (summ != null) {
                            short[] aa = TimeUtill.getSleepTimeInfo(summ.getStartTime(), summ.getTimezone());
                            y = aa[0];
                            wk = (byte) aa[2];
                        } else {
                            y = currentWeek / 100;
                            wk = currentWeek % 100;
                            noData = true;
                            SleepLog.e(WeekCommFragment.class, "summ == null");
                        }
                    }
                    // These fields are shared with updateUI and the listeners. They are reset
                    // before querying so a week without data shows no badge and no slide-in.
                    showLowContent = false;
                    compareResult = -2;
                    compareTimeAnim = false;
                    List<DayServer.DataBean> datas = null, lastDatas = null;
                    if (weekServer != null) {
                        datas = weekServer.queryWeekData(y, wk, memberId, sex);
                    }
                    SleepLog.e(WeekCommFragment.class, "y=" + y + ",wk=" + wk + ",memberId = " + memberId + ",sex = " + sex);
                    avgScore = 0;
                    graphDatas = new GraphView.GraphViewData[datas == null ? 0 : datas.size()];
                    if (datas != null) {
                        int allScole = 0;
                        for (int i = 0; i < datas.size(); i++) {
                            DayServer.DataBean bean = datas.get(i);
                            // Each point uses the summary id plus one as x and the analysis scale
                            // as y. The average uses integer division, so scores 80, 85 and 81 sum
                            // to 246 and give 82.
                            graphDatas[i] = new GraphView.GraphViewData(bean.getSumm().getId() + 1, bean.getAnaly().getScale());
                            allScole += bean.getAnaly().getScale();
                        }
                        avgScore = allScole / datas.size();
                        //与上周比较
                        showLowContent = true;
                        // Compares only weeks before the current one. The previous week is found
                        // with the same wrap rule as clickLeftBtn. Its scores from entries that
                        // have an analysis are summed and divided by the full list size, then
                        // passed with this week's average to SleepUtil.compareReault with a 0.1
                        // tolerance.
                        if (y * 100 + wk < currentWeek) {
                            int year1 = y;
                            int week1 = wk;
                            if (1 == week1) {
                                year1--;
                                week1 = TimeUtill.GetWeeksInYear(year1);
                            } else {
                                week1--;
                            }
                            int lastWeekScale = 0;
                            lastDatas = weekServer.queryWeekData(year1, week1, memberId, sex);
                            if (lastDatas != null && lastDatas.size() > 0) {
                                for (int i = 0; i < lastDatas.size(); i++) {
                                    if (lastDatas.get(i).getAnaly() != null) {
                                        lastWeekScale = lastWeekScale + lastDatas.get(i).getAnaly().getScale();
                                    }
                                }
                                compareResult = SleepUtil.compareReault(allScole / datas.size(), lastWeekScale / lastDatas.size(), 0.1F);
                            }
                            // compareResult stays -2 when the previous week has no data, so the
                            // button animation is not chained.
                            if (compareResult != -2) {
                                compareTimeAnim = true;
                            }
                        } else {
                            compareTimeAnim = false;
                        }
                        showLowContent = true;
                        WeekGraphOrderServerImpi orderServer = new WeekGraphOrderServerImpi(SleepApplication.getScreenManager());
                        byte[] orderId = orderServer.getOrderData();
                        WeekReportGraphsUtils graphsUtils = new WeekReportGraphsUtils();
                        //生成list向adapter中所需要的数据
                        graphBeans = graphsUtils.getWeekGraphs(datas, lastDatas, orderId);
                    }
                    // Stores the week actually loaded, which may differ from the request when year
                    // was 0, so later left and right steps start from it.
                    setShowUITime(y * 100 + wk);
                    // The current week with no points counts as no data. Past weeks with no points
                    // still go to updateUI.
                    if (currentWeek == y * 100 + wk && graphDatas.length == 0) {
                        noData = true;
                    }
                    SleepLog.e("noData == " + noData);
                    // Hands the no-data flag to the handler as message 1. isDataLoad is set after
                    // sending but still inside the lock, so updateUI cannot run in between.
                    Message msg = handler.obtainMessage(1, Boolean.valueOf(noData));
                    handler.sendMessage(msg);
                    isDataLoad = true;
                }
            }
        }.start();
    }

    /**
     * Sets the list's layout height to the value ActivityUtil returns for its rows. The cast
     * requires the list's parent to be a LinearLayout.
     */
    private void setListCommHeight() {
        if (listComm != null) {
            float height = ActivityUtil.getListViewHeightBasedOnChildren(listComm);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listComm.getLayoutParams();
            params.height = (int) height;
            listComm.setLayoutParams(params);
        }
    }

    @Override
    protected synchronized void updateUI(Object obj) {
        MainActivity main = (MainActivity) getActivity();
        if (ActivityUtil.changeActivityIsAlive(main)) {
            showHeadTxt();
            if (stopScrollCb != null) stopScrollCb.onResumed();
            //内容部分
            clearContent();
            createWeekScoreGraph();
            tv_avgScore.setText(String.valueOf(avgScore));
            tv_SleepLevel.setText(SleepUtil.getStrLevel(getActivity(), avgScore));
            tv_SleepLevel.setTextColor(SleepUtil.getColorLevel(getActivity(), avgScore));
            graphWeekComm.setFocusable(true);
            graphWeekComm.setFocusableInTouchMode(true);
            graphWeekComm.requestFocus();
            if (graphBeans != null) {
                listAdapter = new GraphsListAdapter(graphBeans, getActivity(), this, true);
                listComm.setAdapter(listAdapter);
                listComm.setOnItemClickListener(commListOnItemClicl);
                //设置listview的高度
                setListCommHeight();
            }
            // Chooses the button's text, arrow icon and background from compareResult. For -2 the
            // button stays hidden, and its animation is never chained.
            switch (compareResult) {
                case -2:
                    compareBtn.setVisibility(View.INVISIBLE);
                    break;
                case -1:
                    compareBtn.setText(getString(R.string.Less_from_last_week));
                    compareBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.right_bottom), null, null, null);
                    compareBtn.setBackgroundResource(R.drawable.btn_less_bg);
                    break;
                case 0:
                    compareBtn.setText(getString(R.string.Unchanged_from_last_week));
                    compareBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.right), null, null, null);
                    compareBtn.setBackgroundResource(R.drawable.btn_unchanged_normal);
                    break;
                case 1:
                    compareBtn.setText(getString(R.string.More_from_last_week));
                    compareBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.right_top), null, null, null);
                    compareBtn.setBackgroundResource(R.drawable.btn_more_bg);
                    break;
                default:
                    break;
            }
        }
    }

    private AdapterView.OnItemClickListener commListOnItemClicl = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reselecting the current row does nothing. The position is cast to byte to fit the
            // adapter's index type.
            if (null != listAdapter && listAdapter.getSelectIndex() != position) {
                listAdapter.setSelectIndex((byte) position);
                listAdapter.notifyDataSetChanged();
            }
        }
    };

    public static final byte FragmentIndex = 18;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A result whose request code equals FragmentIndex (18) reloads the week currently
            // shown.
            case FragmentIndex:
                findData(getShowUITime() / 100, getShowUITime() % 100, SleepApplication.getScreenManager().getCurrentUserMemberID(), SleepApplication.getScreenManager().getCurrentUserSex());
                break;
            default:
                break;
        }
    }


}
