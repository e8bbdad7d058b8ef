/*
 * Builds one week of sleep records from the summary, detail and analysis DAOs and turns them into
 * arrays of graph points, one per weekday. queryWeekData loads the summaries and keeps one per
 * weekday. It attaches details and analyses matched by start time, and it computes an analysis
 * when none is stored. SleepInfo2GraphData takes that list and turns each day's sleep segments
 * into points, with the weekday number as x and an hour value as y. Weekday slots are keyed by
 * TimeUtill.getCurrentWeek minus one.
 */
package com.drarono.eonreston.server;

import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.bean.SleepInfo;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.dao.AnalysisDao;
import com.drarono.eonreston.dao.DetailDao;
import com.drarono.eonreston.dao.SummaryDao;
import com.drarono.eonreston.utils.TimeUtill;
import com.jjoe64.graphview.GraphView;
import com.pelrerex.SleepAnalysis;

import java.util.ArrayList;
import java.util.List;

public class WeekServer {

    private SummaryDao summDao = new SummaryDao();
    private DetailDao detailDao = new DetailDao();
    private AnalysisDao analyDao = new AnalysisDao();

    /**
     * 单周所有的的睡眠数据的具体分析
     *
     * @param datas
     * @return
     */
    public List<GraphView.GraphViewData[]> SleepInfo2GraphData(List<DayServer.DataBean> datas) {

        // Seven null slots, one per weekday index 0 to 6, so each day can be checked and filled by
        // its index.
        List<GraphView.GraphViewData[]> mDatas = new ArrayList<GraphView.GraphViewData[]>();

        for (int i = 0; i < 7; i++) {
            mDatas.add(null);
        }

        if (datas != null) {
            //只有datas != null 才可以进 --

            for (int j = 0; j < datas.size(); j++) {

                Summary mSumm = datas.get(j).getSumm();
                Detail mDetail = datas.get(j).getDetail();

                // 获得同一周不同天数的list
                int currentWeek = TimeUtill.getCurrentWeek((long) mSumm.getStartTime() * 1000L, mSumm.getTimezone(), mSumm.getTimeStep()) - 1;

                // Only the first record found for a weekday is converted, and later records on the
                // same weekday are skipped.
                if (null == mDatas.get(currentWeek)) {
                    //只有在当前的pos位置处是null的情况下才可以转化

                    List<SleepInfo> midData = SleepInfo.his2SleepInfos(mDetail, mSumm.getTimeStep(), mSumm.getStartTime());

                    // -1 marks a null list. For 0 or -1 no array is built and the day stays empty.
                    int midSizeInt = -1;
                    if (midData != null) {
                        midSizeInt = midData.size();
                    }

                    GraphView.GraphViewData[] Gdata = null;//起始的obj

                    // A single segment would give only one point, so it is drawn as two points at
                    // the same level, one at its begin hour and one at its end hour. Begin and end
                    // times are in seconds and are scaled to milliseconds before TimeUtill
                    // converts them.
                    if (midSizeInt == 1) {
                        //size =1的情况要特殊处理--

                        Gdata = new GraphView.GraphViewData[2];

                        SleepInfo data = midData.get(0);
                        long sTImesTemp = data.getBeginTime() * 1000l;//起始毫秒数
                        double startDH = TimeUtill.getHoursByTime(sTImesTemp, currentWeek + 1, mSumm.getTimezone(), mSumm.getTimeStep());

                        Gdata[0] = new GraphView.GraphViewData(currentWeek + 1, startDH, data.getLevel());


                        long eTimesTemp = data.getEndTime() * 1000l;//结束毫秒数
                        double endDH = TimeUtill.getHoursByTime(eTimesTemp, currentWeek + 1, mSumm.getTimezone(), mSumm.getTimeStep());

                        Gdata[1] = new GraphView.GraphViewData(currentWeek + 1, endDH, data.getLevel());

                    } else if (midSizeInt > 1) {
                        // One point per segment at its begin hour, except the last point, which is
                        // replaced by that segment's end hour so the series runs from start to
                        // finish. With three segments the points are begin0, begin1 and end2.
                        Gdata = new GraphView.GraphViewData[midSizeInt];
                        for (int i = 0; i < midSizeInt; i++) {
                            //size > 1 的总体处理，选取起始与结束时间点--

                            SleepInfo data = midData.get(i);
                            long sTImesTemp = data.getBeginTime() * 1000l;//起始毫秒数
                            double startDH = TimeUtill.getHoursByTime(sTImesTemp, currentWeek + 1, mSumm.getTimezone(), mSumm.getTimeStep());

                            Gdata[i] = new GraphView.GraphViewData(currentWeek + 1, startDH, data.getLevel());

                            if ((Gdata.length - 1) == i) {
                                //如果到达了最末端的一个点--

                                long eTimesTemp = data.getEndTime() * 1000l;//结束毫秒数
                                double endDH = TimeUtill.getHoursByTime(eTimesTemp, currentWeek + 1, mSumm.getTimezone(), mSumm.getTimeStep());
                                Gdata[i] = new GraphView.GraphViewData(currentWeek + 1, endDH, data.getLevel());
                            }
                        }
                    }

                    if (Gdata != null) {
                        mDatas.add(currentWeek, Gdata);//添加数据^-^
                    }
                }
            }
        }

        //保证得到的datas至少要有一条数据
        boolean isHas = false;

        for (GraphView.GraphViewData[] data : mDatas) {
            if (data != null) {
                isHas = true;//有数据
                break;//终止循环
            }
        }

        if (isHas) {
            //有数据就直接返回结果--
            return mDatas;
        } else {
            //数据为空--
            mDatas.clear();
        }

        return mDatas;
    }


    /**
     * 查询周数据---
     */
    public List<DayServer.DataBean> queryWeekData(int year, int week, int userId, byte sex) {

        // Stays null when week 1 has no summaries or when the DAO returns null. Otherwise it
        // becomes a list, which may be empty.
        List<DayServer.DataBean> datas = null;
        List<Summary> summarys = summDao.getSummarysByYearAndWeek(year, week, userId);
        // Week 1 with no summaries returns null straight away, while any other week with an empty
        // summary list goes on and returns an empty list.
        if (week == 1) {

            if (summarys != null && summarys.size() != 0) {
                //有数据,继续执行--

            } else {
                //没有数据,直接返回--
                return datas;
            }
        }

        if (null != summarys) {

            /**
             * 计算summary信息的星期数，然后将星期数保存到summary对象的Id中--⤴
             */
            for (int i = 0; i < summarys.size(); i++) {
                Summary summ = summarys.get(i);

                // The summary's own Id is overwritten with the zero-based weekday, which the next
                // loop compares.
                int startWeek = TimeUtill.getCurrentWeek((long) summ.getStartTime() * 1000L, summ.getTimezone(), summ.getTimeStep());
                summ.setId(startWeek - 1);
            }

            /**
             * 某周的具体信息Id取一周的序数，所以有可能重复，如果重复就只保留记录数较多的一个--⤴
             */
            for (int i = 0; i < summarys.size(); i++) {
                Summary summ = summarys.get(i);
                if (null != summ) {
                    for (int j = i + 1; j < summarys.size(); j++) {
                        Summary summ2 = summarys.get(j);
                        if ((null != summ2) && (summ2.getId() == summ.getId())) {
                            if (summ2.getRecordCount() > summ.getRecordCount()) {
                                //如果后一个Summ的结果比前一个结果多--
                                summarys.set(i, null);
                            } else {
                                //前一个的结果比后一个多--
                                summarys.set(j, null);
                            }
                        }
                    }
                }
            }

            /**
             * 清除列表中的空数据--⤴
             */
            datas = new ArrayList<>();
            // Nulls are removed in place and i is stepped back, so the element that shifts into
            // slot i is not skipped. Each remaining summary gets its own DataBean.
            for (int i = 0; i < summarys.size(); i++) {
                Summary summ = summarys.get(i);
                if (summ == null) {
                    summarys.remove(i);//删除多余的空数据--
                    i--;
                } else {
                    DayServer.DataBean data = new DayServer.DataBean();
                    data.setSumm(summarys.get(i));
                    datas.add(data);
                }
            }

            // Details are linked by exact start-time match and the first match wins. A summary
            // with no match keeps a null detail.
            List<Detail> details = detailDao.queryWeekData(year, week, userId);
            if (details != null) {
                for (int i = 0; i < datas.size(); i++) {
                    int startTimeTemp = datas.get(i).getSumm().getStartTime();

                    for (int j = 0; j < details.size(); j++) {
                        if (startTimeTemp == details.get(j).getStartTime()) {
                            datas.get(i).setDetail(details.get(j));
                            break;
                        }
                    }
                }
            }


            // Analyses are matched the same way by start time. An empty or null result leaves
            // every bean without an analysis, and all of them are then computed below.
            List<Analysis> analysis = analyDao.queryWeekData(year, week, userId);
            if (analysis != null && analysis.size() > 0) {
                for (int i = 0; i < datas.size(); i++) {
                    int startTimeTemp = datas.get(i).getSumm().getStartTime();

                    for (int j = 0; j < analysis.size(); j++) {
                        if (startTimeTemp == analysis.get(j).getStartTime()) {
                            datas.get(i).setAnaly(analysis.get(j));
                            break;
                        }
                    }
                }
            }

            /**
             * 汇总处理数据--⤴
             */
            for (int i = 0; i < datas.size(); i++) {
                DayServer.DataBean data = datas.get(i);
                if (data.getAnaly() == null) {
                    SleepAnalysis sleepAnaly = DayServer.anysisList(data.getSumm(), data.getDetail(), sex);
                    if (sleepAnaly != null) {
                        //当分析出sleepAnals后

                        data.getDetail().setSleepState(sleepAnaly.SleepStages);
                        data.setAnaly(DayServer.SleepAnaly2Analysis(sleepAnaly, userId, data.getSumm().getStartTime()));

                    }
                }
            }

        }
        return datas;
    }


    /**
     * Passes straight through to the summary DAO, with isWeek forwarded unchanged.
     */
    public List<Integer> queryExitDataOfDate(int userId, boolean isWeek) {
        return summDao.queryExitDataOfDate(userId, isWeek);

    }


}
