/*
 * Shows a member's stored sleep summaries as swipeable pages in a ViewPager, with an optional live
 * sleep page after the last report. A background thread loads the summaries, pads the load to at
 * least 300 ms and passes the list to the main-thread handler. On the first result the handler
 * builds the adapter and picks the start page; on later results it refreshes the pages. Each page
 * selection updates the host MainActivity header and arrows and may open a one-time guide, whose
 * shown state is kept in the "guide" preferences. A broadcast carrying the Action string moves the
 * pager, and child pages change the list through reportCB.
 */
package com.drarono.eonreston.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.dao.RemarkTimePreference;
import com.drarono.eonreston.dao.ReportNewUtils;
import com.drarono.eonreston.dao.SummaryDao;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.guide.DayReportGuide;
import com.drarono.eonreston.ui.guide.MonitorGuide;
import com.drarono.eonreston.ui.guide.SeeScoreGuide;
import com.drarono.eonreston.ui.help.RamRecallUtil;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.view.StopScrollViewPager;

import java.util.Calendar;
import java.util.List;

/**
 * 实时睡眠和日报. 采用ViewPager切换
 */

public class RealSleepAndDayReportFragment extends Fragment {
    private static final String TAG = RealSleepAndDayReportFragment.class.getSimpleName();
    /**
     * When true, the adapter adds one extra page at the end for SleepFragment. getCount, getItem
     * and the start-page choice all read this flag, so it must be set before the first load result
     * arrives.
     */
    private boolean needSleepFragment = true;
    /**
     * Holds the live page that getItem built most recently, since each build of the last page
     * replaces it. The guide dismiss loops find the live page by comparing against this field by
     * identity.
     */
    private SleepFragment sleepFragment;
    /**
     * Intent extra key read by receiver. Its int value is either one of the command codes below or
     * a summary start time to jump to.
     */
    public static final String SelectTime = "SelectTime";
    public static final String Action = "RealSleepAndDayReportFragment";
    /**
     * Extra value that moves the pager to index summs.size(), or to index 1 when there are no
     * summaries.
     */
    public static final int Action_move2Last = 1000;
    public static final int Move2Before = -1;
    public static final int Move2Next = 1;
    private StopScrollViewPager viewPager;
    /**
     * Static flag that forces the start page to be the last page. getNeed2Index reads it once and
     * clears it.
     */
    public static boolean need2RealTime = false;

    // move2Last 为true,表示滑动到了最后一个
    public static boolean move2Last = true;

    public void setNeedSleepFragment(boolean needSleepFragment) {
        this.needSleepFragment = needSleepFragment;
    }

    /**
     * Each guide dialog is created at most once per fragment instance, because a non-null field
     * stops a second one from being built.
     */
    DayReportGuide dayReportGuide;
    MonitorGuide monitorGuide;
    SeeScoreGuide seeScoreGuide;
    /**
     * Preferences named "guide". The monitorGuide, dayReportGuide and seeScoreGuide keys default
     * to true. Dismissing the monitor guide or the day report guide writes false to its key.
     */
    private SharedPreferences guideSetting;
    /**
     * Summaries from the last load, shared by the adapter, the page listener, receiver and
     * reportCB. Page i shows summs.get(i); when needSleepFragment is true, index summs.size() is
     * the live page.
     */
    List<Summary> summs;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_loop, null);
        viewPager = (StopScrollViewPager) v.findViewById(R.id.loopViewPager);

        // The load result is posted to the main looper, so it cannot be handled before this method
        // returns and guideSetting is assigned.
        findData(SleepApplication.getScreenManager().getCurrentUserMemberID());

        IntentFilter filter = new IntentFilter(Action);
        // Unregistered in onDestroyView, so each created view registers the receiver exactly once.
        getActivity().registerReceiver(receiver, filter);

        guideSetting = getActivity().getSharedPreferences("guide", Context.MODE_PRIVATE);

        return v;
    }

    /**
     * Null until the first load result arrives. Whether it is set decides if the handler sets up
     * the pager or only refreshes it.
     */
    private MyAdapter adapter;

    private void findData(final int member_Id) {

        new Thread() {

            public void run() {
                super.run();
                long startTime = System.currentTimeMillis();
                SummaryDao dao = new SummaryDao();

                List<Summary> sumList = dao.getAllSummary(member_Id);

                int smSi = 0;
                if (null == sumList) {
                    smSi = 0;
                } else {
                    smSi = sumList.size();
                }

                String logMsg = TAG + " findData memId:" + member_Id + ",size:" + smSi;
                LogUtil.showMsg(logMsg);
                // Only for a friend's report (friend index not -1) on a live activity: records the
                // start time of the last summary as that member's day report remark.
                if (sumList != null && sumList.size() > 0) {
                    final MainActivity main = (MainActivity) getActivity();
                    if (ActivityUtil.changeActivityIsAlive(main)) {
                        //查看报告，如果是好友的查看分享报告。需要存储分享报告时间
                        if (main.getFriendReportIndex() != -1) {
                            ReportNewUtils reportNewUtils = new ReportNewUtils(main);
                            reportNewUtils.setLookDayReportRemark(member_Id, sumList.get(sumList.size() - 1).getStartTime());
                        }
                    }
                }

                // Pads the load to at least 300 ms. For example, a query taking 120 ms sleeps for
                // 180. Despite its name, the variable holds milliseconds.
                long seconds = System.currentTimeMillis() - startTime;
                if (seconds < 300) {
                    try {
                        Thread.sleep(300 - seconds);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Sends what 1 even when the list is null; the handler treats null as an empty
                // list.
                handler.obtainMessage(1, sumList).sendToTarget();
            }
        }.start();
    }

    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // The load may end after the page has gone (another tab chosen at once).
            if (!isAdded()) {
                return;
            }

            switch (msg.what) {
                case 1:

                    // Replaces summs before any adapter call, so getCount and getItem see the new
                    // list.
                    summs = (List<Summary>) msg.obj;
                    int sumSi = 0;
                    if (null == summs) {
                        sumSi = 0;
                    } else {
                        sumSi = summs.size();
                    }
                    String logData = TAG + " handler findDataSuccess adapter:" + (adapter == null) + ",needSleepFragment:" + (needSleepFragment)
                            + ",size:" + sumSi;
                    LogUtil.showMsg(logData);

                    if (null == adapter) {
                        adapter = new MyAdapter(getChildFragmentManager());
                        viewPager.setOnPageChangeListener(onPageChange);
                        try {
                            viewPager.setAdapter(adapter);
                        } catch (Exception e) {
                            break;
                        }
                        int index;
                        // Without the live page, the start is the newest summary at sumSi - 1.
                        if (needSleepFragment) {
                            index = getNeed2Index(sumSi);
                        } else {
                            index = sumSi - 1;
                        }
                        viewPager.setCurrentItem(index, true);
                        //解决当界面没有滑动时，更新不了问题。
                        if (index == 0) {
                            onPageChange.onPageSelected(index);
                        }
                    } else {
                        // On reloads, POSITION_NONE makes every page rebuild. The pager then goes
                        // to count - 2, which is the newest summary when the live page is present;
                        // for example, 5 summaries give count 6 and index 4. onPageSelected is
                        // called directly because the position may not change.
                        adapter.notifyDataSetChanged();
                        viewPager.setCurrentItem(adapter.getCount() - 2, true);
                        onPageChange.onPageSelected(adapter.getCount() - 2);
                    }

            }
        }



        ;
    };

    //计算初始显示的页面位置
    private int getNeed2Index(int size) {
        int hour = TimeUtill.getCalendar(-100).get(Calendar.HOUR_OF_DAY);
        int index = 0;
        if (need2RealTime) {
            index = adapter.getCount() - 1;
            need2RealTime = false;
        } else if (hour >= 20 || hour < 8) {
            index = adapter.getCount() - 1;
        } else {
            RemarkTimePreference remarkTimePreference = new RemarkTimePreference(SleepApplication.getScreenManager());
            if (remarkTimePreference.getLastSleepState()) {
                index = adapter.getCount() - 1;
            } else {
                // For example, at 14:00 with a false sleep state and 3 summaries, count is 4 and
                // the index is 2, the newest report.
                index = adapter.getCount() - 2;
            }
        }

        // This overrides every branch above. With the live page, count is 2 and the index is 1, so
        // the live page opens past the placeholder.
        if (size == 0) {
            index = adapter.getCount() - 1;
        }
        LogUtil.showMsg(TAG + " getNeed2Index result:" + index);
        return index;
    }

    /**
     * Builds a new fragment for each position from summs. Fragments are not reused by position,
     * because getItemPosition returns POSITION_NONE.
     */
    private class MyAdapter extends FragmentStatePagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            SleepLog.e("RSADR getItem count:" + getCount());
            Fragment f = null;
            // Each call for the last position creates a new SleepFragment and stores it in the
            // sleepFragment field.
            if (position == getCount() - 1 && needSleepFragment) {
                sleepFragment = new SleepFragment();
                sleepFragment.setCreateNewReportCB(reportCB);
                f = sleepFragment;
            } else if (summs != null && summs.size() != 0) {
                Summary summary = summs.get(position);
                // judgeNight on the duration picks a full DayReportFragment, which also receives
                // reportCB, or a DaySmallSleepFragment. Both pages are keyed by the summary start
                // time.
                boolean hase3School = SleepUtil.judgeNight(summary.getDuration());
                if (hase3School) {
                    DayReportFragment fragment = new DayReportFragment();
                    fragment.setCreateNewReportCB(reportCB);
                    fragment.setFindSleepTime(summary.getStartTime());
                    f = fragment;
                } else {
                    DaySmallSleepFragment fragment = new DaySmallSleepFragment();
                    fragment.setFindSummTime(summary.getStartTime());
                    f = fragment;
                }

            } else {
                // Placeholder page for an empty or null list. With the live page present, this
                // page is position 0.
                DaySmallSleepFragment fragment = new DaySmallSleepFragment();
                fragment.setIsNoData(true);
                f = fragment;
            }

            return f;
        }


        /**
         * With the live page, n summaries give n + 1 pages and none give 2 (placeholder plus live
         * page). Without it, n summaries give n pages and none give 1 placeholder.
         */
        @Override
        public int getCount() { //如果 getItem 增加了新内容，需要在这里修改。
            int count = 0;
            if (null == summs) {
                count = 0;
            } else {
                count = summs.size();
            }
            if (needSleepFragment) {
                if (count == 0) {
                    count = 2;
                } else {
                    count = count + 1;
                }
            } else {
                if (count == 0) {
                    count = 1;
                }
            }
            return count;
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces notifyDataSetChanged to drop and rebuild every page. Positions shift when
            // summaries are added or removed, so old pages cannot be kept.
            return POSITION_NONE;
        }
    }

    private ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {

            final MainActivity main = (MainActivity) getActivity();
            if (!ActivityUtil.changeActivityIsAlive(main)) {
                return;
            }
            String str = null;
            if (position == adapter.getCount() - 1) {
                // Set for the last page whether or not that page is the live page.
                move2Last = true;
            } else {
                move2Last = false;
            }
            String log = TAG + " onPageSelected pos:" + position + ",count:" + adapter.getCount()
                    + ",need:" + needSleepFragment + ",size:" + (summs == null ? 0 : summs.size()) + ",fidx:" + main.getFriendReportIndex();
            LogUtil.showMsg(log);
            if (position == adapter.getCount() - 1 && needSleepFragment)
            //实时睡眠界面,对应实时睡眠
            {
                str = getResources().getString(R.string.label_today);
                main.setRightAppMonitor();
                main.showExceptions(true);
                if (sleepFragment != null) {
                    sleepFragment.isDetached();
                }

                // Without a DeviceServer, the method calls jump2SplashActivity and returns before
                // the header text and arrows are updated.
                DeviceServer deviceServer = SleepApplication.getScreenManager().getDeviceServer();
                if (deviceServer == null) {
                    RamRecallUtil.jump2SplashActivity();
                    return;
                }

                // The monitor guide opens only on the user's own report, when the collect state is
                // not 1 and the guide flag is still true, and only after a 500 ms delay.
                if (main.getFriendReportIndex() == -1
                        && deviceServer.getCollectState() != 1) {
                    boolean isMonitorGuide = guideSetting.getBoolean("monitorGuide", true);
                    if (isMonitorGuide) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Read when the delayed task runs, not when the page was selected.
                                boolean hasExceptions = MainActivity.exceptDrawable.size() > 0;
                                // The page may have been left (another tab) in the half second.
                                if (monitorGuide == null && getActivity() != null) {
                                    monitorGuide = new MonitorGuide(getActivity(), hasExceptions);
                                    monitorGuide.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // 不再显示实时睡眠引导
                                            guideSetting.edit().putBoolean("monitorGuide", false).commit();
                                            // After the guide is dismissed, the pager steps one
                                            // page left of the live page.
                                            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                                        }
                                    });
                                    monitorGuide.show();
                                }
                            }
                        }, 500);
                    }
                }
            } else { //日报界面
                if (summs == null || summs.size() == 0) {
                    str = getResources().getString(R.string.ReportDayTitle);
                    main.initMainHead(true, (byte) 7);

                    if (main.getFriendReportIndex() == -1) {
                        boolean isDayReportGuide = guideSetting.getBoolean("dayReportGuide", true);
                        if (isDayReportGuide) {
                            if (dayReportGuide == null) {
                                dayReportGuide = new DayReportGuide(getActivity());
                                dayReportGuide.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        guideSetting.edit().putBoolean("dayReportGuide", false).commit();
                                        // Scans from the current page upward for the index whose
                                        // getItem result is sleepFragment. Because getItem
                                        // reassigns that field when it builds the last page with
                                        // needSleepFragment set, the match is the last index;
                                        // without the live page, nothing matches and the index
                                        // stays 0.
                                        int sleepMonitorIdx = 0;
                                        int curIdx = viewPager.getCurrentItem();
                                        for (int i = curIdx; i < adapter.getCount(); i++) {
                                            Fragment f = adapter.getItem(i);
                                            if (f == sleepFragment) {
                                                sleepMonitorIdx = i;
                                                break;
                                            }
                                        }
                                        LogUtil.showMsg("sleepMonitorIdx:" + sleepMonitorIdx + ",adapter.getCount:" + adapter.getCount() + ",sleepFragment:" + (sleepFragment == null) + ",curIdx:" + curIdx);

                                        viewPager.setCurrentItem(sleepMonitorIdx, true);
                                    }
                                });
                                dayReportGuide.show();
                            }
                        }
                    }

                } else {
                    Summary summary = summs.get(position);
                    // Formats the start time shifted back by 6*60*60 = 21600, in the summary's own
                    // timezone.
                    str = TimeUtill.getDayInfoBySecond(summary.getStartTime() - 6 * 60 * 60, summary.getTimezone());
                    main.initMainHead(true, (byte) 7);
                    main.setCurrentShowUITime(summary.getStartTime());

                    // Builds a new fragment only to test its type. It follows the same judgeNight
                    // choice as the page shown at this position.
                    Fragment f = adapter.getItem(position);
                    if (main.getFriendReportIndex() == -1) {
                        if (f instanceof DayReportFragment) {
                            boolean isDayReportGuide = guideSetting.getBoolean("dayReportGuide", true);
                            if (isDayReportGuide) {
                                if (dayReportGuide == null) {
                                    dayReportGuide = new DayReportGuide(getActivity());
                                    dayReportGuide.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            guideSetting.edit().putBoolean("dayReportGuide", false).commit();
                                            int sleepMonitorIdx = 0;
                                            int curIdx = viewPager.getCurrentItem();
                                            for (int i = curIdx; i < adapter.getCount(); i++) {
                                                Fragment f = adapter.getItem(i);
                                                if (f == sleepFragment) {
                                                    sleepMonitorIdx = i;
                                                    break;
                                                }
                                            }

                                            viewPager.setCurrentItem(sleepMonitorIdx, true);
                                        }
                                    });
                                    dayReportGuide.show();
                                }
                            } else {
                                // Reached only after the day report guide flag is false. Shows
                                // SeeScoreGuide while its flag is still true, reusing a single
                                // dialog instance.
                                boolean isSeeModel = guideSetting.getBoolean("seeScoreGuide", true);
                                if (isSeeModel) {
                                    if (seeScoreGuide == null) {
                                        seeScoreGuide = new SeeScoreGuide(getActivity());
                                    }
                                    seeScoreGuide.show();
                                }
                            }
                        } else if (f instanceof DaySmallSleepFragment) {
                            boolean isDayReportGuide = guideSetting.getBoolean("dayReportGuide", true);
                            if (isDayReportGuide) {
                                if (dayReportGuide == null) {
                                    dayReportGuide = new DayReportGuide(getActivity());
                                    dayReportGuide.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            guideSetting.edit().putBoolean("dayReportGuide", false).commit();
                                            int sleepMonitorIdx = 0;
                                            int curIdx = viewPager.getCurrentItem();
                                            for (int i = curIdx; i < adapter.getCount(); i++) {
                                                Fragment f = adapter.getItem(i);
                                                if (f == sleepFragment) {
                                                    sleepMonitorIdx = i;
                                                    break;
                                                }
                                            }

                                            viewPager.setCurrentItem(sleepMonitorIdx, true);
                                        }
                                    });
                                    dayReportGuide.show();
                                }
                            }

                        }
                    }


                }
            }

            // Last page: arrow toward earlier pages only; first page: arrow toward later pages
            // only; pages between get both. A single page counts as last, because that check comes
            // first.
            main.changeMainHeadText(str);
            if (position == (adapter.getCount() - 1)) { //最末尾
                main.changeFlipPager(true, false);
            } else if (position == 0) { //第一个
                main.changeFlipPager(false, true);
            } else {
                main.changeFlipPager(true, true);
            }
        }
    };

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(receiver);
        // A guide posted for later must not open once the page has gone (another tab chosen).
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0. That value matches no command code, so it falls through
            // to the start time search.
            int time = intent.getIntExtra(SelectTime, 0);
            int count = 0;
            if (summs != null) {
                count = summs.size();
            }
            if (time == Action_move2Last) { //滑动到最后一个
                // For example, 4 summaries move to index 4, which is the live page when present.
                viewPager.setCurrentItem(count == 0 ? 1 : count, true);
            } else if (time == Move2Before) { //向左滑动
                int newIdx = viewPager.getCurrentItem() - 1;
                if (newIdx >= 0) {
                    viewPager.setCurrentItem(newIdx, true);
                }
            } else if (time == Move2Next) { //向右滑动
                int newIdx = viewPager.getCurrentItem() + 1;
                if (newIdx < adapter.getCount()) {
                    viewPager.setCurrentItem(newIdx, true);
                }
            } else {
                // The loop has no break, so if several summaries share the start time, the last
                // match is selected.
                for (int i = 0; i < count; i++) { // 更换位置
                    Summary s = summs.get(i);
                    if (s.getStartTime() == time) {
                        viewPager.setCurrentItem(i, true);
                    }
                }
            }
        }
    };

    /**
     * Callbacks that child pages use to change the summary list, reload it or lock swiping.
     */
    public interface CreateNewReportCB {
        public void removeNewSummary();

        public void createNewSummary(Summary summeary);

        //更新分享报告页面的数据
        public void nitifyAdapter();

        //进入分析界面，不能滚动了
        public void jump2AnysisUI(boolean jump2Anysis);
    }

    public CreateNewReportCB reportCB = new CreateNewReportCB() {
        @Override
        public void removeNewSummary() {
            // Needs a non-null, non-empty summs. Removes the newest summary, rebuilds the pages
            // and moves to index summs.size(), the live page when present.
            summs.remove(summs.size() - 1);
            adapter.notifyDataSetChanged();
            viewPager.setCurrentItem(summs.size(), true);
        }

        @Override
        public void createNewSummary(Summary newsumm) {

            System.out.println("生成报告");
            // Appends the new summary and moves to it at summs.size() - 1, while the live page, if
            // any, stays after it.
            summs.add(newsumm);
            adapter.notifyDataSetChanged();
            viewPager.setCurrentItem(summs.size() - 1, true);
        }

        @Override
        public void nitifyAdapter() {
            // Reloads from the DAO. Since the adapter already exists, the handler refreshes the
            // pages and moves to count - 2.
            findData(SleepApplication.getScreenManager().getCurrentUserMemberID());
        }

        @Override
        public void jump2AnysisUI(boolean jump2Anysis) {
            // While the analysis view is open, swiping between pages is switched off; it is
            // switched back on when that view is left.
            if (jump2Anysis)
                viewPager.setCanScroll(false);
            else
                viewPager.setCanScroll(true);
        }
    };

    @Override
    public void onResume() {
        LogCustom.w(TAG, "--onResume--");
        super.onResume();
        RamRecallUtil.jump2SplashActivity();
    }

    @Override
    public void onPause() {
        LogCustom.w(TAG, "--onPause--");
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogCustom.e(TAG, "---onActivityResult--requestCode: " + requestCode + "   resultCode:  " + resultCode + "    data: " + data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
