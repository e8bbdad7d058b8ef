/*
 * Turns a current week's list of per-night records, plus an optional previous-week list, into
 * chart descriptors for a weekly report. getWeekGraphs walks a byte array of chart codes and
 * passes each one to createGraphBean, which dispatches to a builder. Each builder reads every
 * record's Summary and Analysis and fills GraphViewData points keyed by summary id. It also
 * computes min, max and an average string, and when previous-week records exist it picks a
 * worse/same/better icon from SleepUtil.compareReault. Every builder reached from the dispatcher
 * returns null for an empty current week, and those charts are dropped. The class has no fields,
 * so calls share no state.
 */
package com.drarono.eonreston.ui.help;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.server.DayServer;
import com.drarono.eonreston.server.DayServer.DataBean;
import com.drarono.eonreston.ui.help.GraphsListAdapter.GraphBean;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;

import java.util.ArrayList;
import java.util.List;

/**
 * 周报告
 */
public class WeekReportGraphsUtils {


    /**
     * Result order follows the order of codes in params, so the caller decides chart order. A null
     * or empty params gives an empty list, not null. Duplicate codes build duplicate charts.
     */
    public List<GraphBean> getWeekGraphs(List<DataBean> source, List<DataBean> lastSource, byte[] params) {
        List<GraphBean> datas = new ArrayList<GraphBean>();
        // A null previous week is replaced by an empty list so builders can call size() on it. An
        // empty list then skips every comparison block, because those blocks need a size above
        // zero.
        if (lastSource == null) {
            lastSource = new ArrayList<DayServer.DataBean>();
        }
        // Each code is built independently; a code that yields null (empty source or unknown code)
        // is skipped, not stored as a null entry.
        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                GraphBean bean = createGraphBean(source, lastSource, params[i]);
                if (bean != null) {
                    datas.add(bean);
                }
            }
        }

        return datas;
    }

    /**
     * Maps chart codes 1 to 8 to builders; any other value falls to default and returns null.
     * Codes 3 and 8 share createGoAsleepTime, which uses its style byte (0 and 5) to choose the
     * metric read from each Analysis.
     */
    private GraphBean createGraphBean(List<DataBean> source, List<DataBean> lastSource, byte style) {
        GraphBean bean = null;
        switch (style) {
            case 1:
                bean = createWeekAvgSleepTime(source, lastSource);
                break;
            case 2:
                // Passing null as the comparison list means the bed-time chart never gets a
                // compareIconRes, even when lastSource has records.
                bean = createUpAndGoBedTime(source, null);
                break;
            case 3:
                //入睡时间
                bean = createGoAsleepTime(source, lastSource, (byte) 0);
                break;
            case 4:
                //起床时间
                bean = createWeekWakeUpGraph(source);
                break;
            case 5:
                bean = createHeartOrBreathGraph(source, lastSource, true);
                break;
            case 6:
                bean = createHeartOrBreathGraph(source, lastSource, false);
                break;
            case 7:
                // createTurnOverGraph delegates to createGoAsleepTime with style 3, which reads
                // getWakeTimes for each record.
                bean = createTurnOverGraph(source, lastSource);
                break;
            case 8:
                //离床次数
                bean = createGoAsleepTime(source, lastSource, (byte) 5);
                break;
            default:
                break;
        }
        return bean;
    }

    /**
     * 起床时间
     *
     * @param source     记录数据源
     * @return
     */
    private GraphBean createWeekWakeUpGraph(List<DataBean> source) {

        // Returns before any allocation, so an empty week gives null and getWeekGraphs leaves this
        // chart out. Every entry must have a non-null Summary and Analysis, because both are read
        // without checks.
        if (source.size() == 0) {
            return null;
        }
        GraphBean graphUpBed = new GraphBean();
        graphUpBed.iconRes = R.drawable.icon_chart_getup;
        graphUpBed.avgLabelRes = R.string.Avg;
        graphUpBed.nameLabelRes = R.string.label_wakeUpTime;
        // One point per record, in source order; the array length equals source.size().
        graphUpBed.datas = new GraphViewData[source.size()];
        double minGoBed = 0;
        int[] minGoBedArray = null;
        int[] maxGoBedArray = null;
        double maxGoBed = 0;
        int[] avgGoBedArray = new int[2];
        for (int i = 0; i < source.size(); i++) {
            Summary summ = source.get(i).getSumm();
            int startTime = summ.getStartTime();
            int duration = source.get(i).getAnaly().getDuration();
            // The wake moment is the record start plus (asleepTime + duration) scaled by the
            // summary's time step, then split into hour and minute in the record's timezone. The
            // trailing 0 is passed through to TimeUtill unchanged.
            int time[] = TimeUtill.int2HMInt(startTime + (source.get(i).getAnaly().getAsleepTime() + duration) * summ.getTimeStep(), summ.getTimezone(),0);
            avgGoBedArray[0] += time[0];
            avgGoBedArray[1] += time[1];
            int one = time[0];
            // The y value is a fractional hour, e.g. 7:45 becomes 7 + 45/60 = 7.75, so points
            // compare on one scale while min/max keep the raw hour/minute array for display.
            double GoBedT = one + time[1] / 60f;
            // The first record seeds min and max, so later comparisons never run against the
            // initial 0. Min and max may point at the same array when only one record exists.
            if (i == 0) {
                minGoBed = GoBedT;
                maxGoBed = GoBedT;
                minGoBedArray = time;
                maxGoBedArray = time;
            }
            if (minGoBed > GoBedT) {
                minGoBed = GoBedT;
                minGoBedArray = time;
            }
            if (maxGoBed < GoBedT) {
                maxGoBed = GoBedT;
                maxGoBedArray = time;
            }
            graphUpBed.datas[i] = new GraphViewData(summ.getId(), GoBedT);
        }
        // Hours and minutes are averaged together as minutes since midnight.
        int avgMinutes = (avgGoBedArray[0] * 60 + avgGoBedArray[1]) / source.size();
        // Example: wake times 7:30 and 8:45 give hour sum 15 and minute sum 75, so (15*60+75)/2 =
        // 487 minutes, stored as 8 and 7 and shown as 08:07. Integer division drops leftover
        // seconds of the average.
        avgGoBedArray[0] = avgMinutes / 60;
        avgGoBedArray[1] = avgMinutes % 60;
        StringBuffer rangTimeSB = new StringBuffer();
        rangTimeSB.append(getTimeInfoByHM(minGoBedArray));
        rangTimeSB.append("~");
        rangTimeSB.append(getTimeInfoByHM(maxGoBedArray));
        graphUpBed.rangeStr = "";
        graphUpBed.avgValue = getTimeInfoByHM(avgGoBedArray);

        // The axis bounds are rounded outward to whole hours, e.g. min 6.5 and max 8.75 become 6
        // and 9, so every point fits inside the range.
        graphUpBed.min = (int) Math.floor(minGoBed);
        graphUpBed.max = (int) Math.ceil(maxGoBed);
        return graphUpBed;
    }

    /**
     * 周平均睡眠和周平均深睡时间
     *
     * @param source          记录数据源
     * @param secondSource    上周数据源
     * @return
     */
    private GraphBean createWeekAvgSleepTime(List<DataBean> source, List<DataBean> secondSource) {
        // Same empty-week rule as the other builders: null leads to the chart being skipped.
        // Current-week records must have non-null Analysis here, unlike the previous week's, which
        // are null-checked below.
        if (source.size() == 0) {
            return null;
        }

        GraphBean avgSleepTime = new GraphBean();
        avgSleepTime.datas = new GraphViewData[source.size()];
        // The deep-sleep chart is built alongside and returned only through
        // avgSleepTime.secondeBean, so one descriptor carries both series.
        GraphBean deepSleepGraph = new GraphBean();
        deepSleepGraph.datas = new GraphViewData[source.size()];

        int allSleepTime = 0;
        int deepAllSleepTime = 0;
        int minSleep = 0, maxSleep = 0, minDeep = 0, maxDeep = 0;
        for (int i = 0; i < source.size(); i++) {

            int sleepTime = source.get(i).getAnaly().getDuration();
            int deepSleep = source.get(i).getAnaly().getDeepSleepDuration();
            if (i == 0) {
                maxSleep = sleepTime;
                minSleep = sleepTime;
                maxDeep = deepSleep;
                minDeep = deepSleep;
            }
            // Plotted values are duration divided by 60, while min/max below keep the undivided
            // values; consumers must account for the two scales.
            avgSleepTime.datas[i] = new GraphViewData(source.get(i).getSumm().getId(), sleepTime / 60f);
            allSleepTime += sleepTime;
            deepSleepGraph.datas[i] = new GraphViewData(source.get(i).getSumm().getId(), deepSleep / 60f);
            deepAllSleepTime += deepSleep;
            //计算最小值和最大值
            if (minSleep > sleepTime) {
                minSleep = sleepTime;
            }
            if (maxSleep < sleepTime) {
                maxSleep = sleepTime;
            }
            if (minDeep > deepSleep) {
                minDeep = deepSleep;
            }
            if (maxDeep < deepSleep) {
                maxDeep = deepSleep;
            }


        }

        int secondSleepTime = 0;
        int lastDeepAllSleepTime = 0;
        // Previous-week records with a null Analysis add nothing to the sums but still count in
        // secondSourceSize, which pulls that average down.
        int secondSourceSize = secondSource == null ? 0 : secondSource.size();
        if (secondSourceSize > 0) {
            for (int i = 0; i < secondSourceSize; i++) {
                Analysis analysis = secondSource.get(i).getAnaly();
                if (analysis != null) {
                    secondSleepTime += analysis.getDuration();//睡眠
                    lastDeepAllSleepTime += analysis.getDeepSleepDuration();//深睡
                }
            }


            // Compares integer averages of this week and last week with 0.1f as the third
            // argument. A result of -1 maps to the worse icon, 0 to same, and anything else to
            // better.
            byte result = SleepUtil.compareReault(allSleepTime / source.size(), secondSleepTime / secondSourceSize, 0.1f);
            switch (result) {
                case -1:
                    avgSleepTime.compareIconRes = R.drawable.icon_worse;
                    break;
                case 0:
                    avgSleepTime.compareIconRes = R.drawable.icon_same;
                    break;
                default:
                    avgSleepTime.compareIconRes = R.drawable.icon_better;
                    break;
            }
        }


        avgSleepTime.iconRes = R.drawable.icon_chart_sleeptime;
        avgSleepTime.nameLabelRes = R.string.Label_Avg_SleepTime;
        int avg_SleepTime = allSleepTime / source.size();//周平均睡眠
        // Formats the average as hours and unpadded minutes, e.g. 425 becomes "7:5".
        // getTimeInfoByHM is not used here, so the format differs from the clock-time charts.
        avgSleepTime.rangeStr = new StringBuilder().append(avg_SleepTime / 60).append(":").append(avg_SleepTime % 60).toString();

        deepSleepGraph.nameLabelRes = R.string.AvgDeepSleepTime;//周平均深睡
        deepSleepGraph.unitNameRes = R.string.unit_hout_min;
        int avg_deepSleepTime = deepAllSleepTime / source.size();
        deepSleepGraph.rangeStr = new StringBuilder().append(avg_deepSleepTime / 60).append(":").append(avg_deepSleepTime % 60).toString();

        //与上周比较
        if (secondSourceSize > 0) {
            // Deep sleep is compared the same way as total sleep, reusing the already computed
            // integer average for this week.
            byte deepSleepResult = SleepUtil.compareReault(avg_deepSleepTime, lastDeepAllSleepTime / secondSourceSize, 0.1f);
            switch (deepSleepResult) {
                case -1:
                    deepSleepGraph.compareIconRes = R.drawable.icon_worse;
                    break;
                case 0:
                    deepSleepGraph.compareIconRes = R.drawable.icon_same;
                    break;
                default:
                    deepSleepGraph.compareIconRes = R.drawable.icon_better;
                    break;
            }
        }
        avgSleepTime.min = minSleep;
        avgSleepTime.max = maxSleep;
        deepSleepGraph.min = minDeep;
        deepSleepGraph.max = maxDeep;
        // Only the primary bean is returned; the deep-sleep descriptor is reachable solely as its
        // secondary.
        avgSleepTime.secondeBean = deepSleepGraph;


        return avgSleepTime;
    }

    /**
     * 睡上床或起床时间
     *
     * @param source          记录数据源
     * @return
     */
    private GraphBean createUpAndGoBedTime(List<DataBean> source, List<DataBean> trueGraph) {
        // Always requests the go-to-bed variant (isUpBed false) and passes the comparison list
        // through unchanged.
        GraphBean GoBed = createUpOrGoTimeGraph(source, trueGraph, false);

        return GoBed;
    }

    /**
     * Builds a clock-time chart from either each record's start (isUpBed false) or its start plus
     * recordCount scaled by timeStep (isUpBed true). It shifts early-morning hours past 24 when
     * the week straddles midnight and averages in minutes. Both branches below set the same icon,
     * and the name label is always GoBedTime.
     */
    private GraphBean createUpOrGoTimeGraph(List<DataBean> source, List<DataBean> trueGraph, boolean isUpBed) {
        GraphBean graphUpBed = new GraphBean();
        if (isUpBed) {
            graphUpBed.iconRes = R.drawable.icon_chart_bedtime;
        } else {
            graphUpBed.iconRes = R.drawable.icon_chart_bedtime;
        }
        graphUpBed.avgLabelRes = R.string.Avg;
        graphUpBed.nameLabelRes = R.string.GoBedTime;
        // The array is allocated before the empty check, but an empty source still returns null,
        // so that zero-length array is never seen by callers.
        graphUpBed.datas = new GraphViewData[source.size()];
        if (source.size() == 0) {
            return null;
        }
        double minGoBed = 0;
        int[] minGoBedArray = null;
        int[] maxGoBedArray = null;
        double maxGoBed = 0;
        int[] avgGoBedArray = new int[2];
        int i;
        for (i = 0; i < source.size(); i++) {
            Summary summ = source.get(i).getSumm();
            int time[];
            if (isUpBed) {
                // The end time is reached by adding recordCount time steps to the start, which
                // differs from the wake-up chart's asleepTime + duration sum.
                time = TimeUtill.int2HMInt(summ.getStartTime() + summ.getRecordCount() * summ.getTimeStep(), summ.getTimezone(),0);
            } else {
                time = TimeUtill.int2HMInt(summ.getStartTime(), summ.getTimezone(),0);
            }
            avgGoBedArray[0] += time[0];
            avgGoBedArray[1] += time[1];
            int one = time[0];
            double GoBedT = one + time[1] / 60f;
            if (i == 0) {
                minGoBed = GoBedT;
                maxGoBed = GoBedT;
                minGoBedArray = time;
                maxGoBedArray = time;
            }
            if (minGoBed > GoBedT) {
                minGoBed = GoBedT;
                minGoBedArray = time;
            }
            if (maxGoBed < GoBedT) {
                maxGoBed = GoBedT;
                maxGoBedArray = time;
            }
            graphUpBed.datas[i] = new GraphViewData(summ.getId(), GoBedT);
        }
        StringBuffer rangTimeSB = new StringBuffer();
        //判断是否有跨0点的情况
        if (minGoBedArray[0] < 10 && maxGoBedArray[0] > 20) {
            avgGoBedArray[0] = 0;
            avgGoBedArray[1] = 0;
            for (i = 0; i < source.size(); i++) {
                Summary summ = source.get(i).getSumm();
                int time[];
                if (isUpBed) {
                    time = TimeUtill.int2HMInt(summ.getStartTime() + summ.getRecordCount() * summ.getTimeStep(), summ.getTimezone(),0);
                } else {
                    time = TimeUtill.int2HMInt(summ.getStartTime(), summ.getTimezone(),0);
                }
                // Each time array is rebuilt fresh from TimeUtill, so shifting its hour in place
                // only affects this pass. Points and min/max now use hours such as 24.5, and
                // getTimeInfoByHM folds them back with modulo 24.
                if (time[0] < 10) {
                    time[0] = time[0] + 24;
                }
                avgGoBedArray[0] += time[0];
                avgGoBedArray[1] += time[1];
                int one = time[0];
                double GoBedT = one + time[1] / 60f;
                if (i == 0) {
                    minGoBed = GoBedT;
                    maxGoBed = GoBedT;
                    minGoBedArray = time;
                    maxGoBedArray = time;
                }
                if (minGoBed > GoBedT) {
                    minGoBed = GoBedT;
                    minGoBedArray = time;
                }
                if (maxGoBed < GoBedT) {
                    maxGoBed = GoBedT;
                    maxGoBedArray = time;
                }
                graphUpBed.datas[i] = new GraphViewData(summ.getId(), GoBedT);
            }
        }
        //求平均上床时间

        int avgMinutes = (avgGoBedArray[0] * 60 + avgGoBedArray[1]) / source.size();
        // Uses the possibly shifted sums, so a 24:00 average becomes hour 24 here and displays as
        // 00 after formatting.
        avgGoBedArray[0] = avgMinutes / 60;
        avgGoBedArray[1] = avgMinutes % 60;
        rangTimeSB.append(getTimeInfoByHM(minGoBedArray));
        rangTimeSB.append("~");
        rangTimeSB.append(getTimeInfoByHM(maxGoBedArray));
        graphUpBed.rangeStr = "";
        graphUpBed.avgValue = getTimeInfoByHM(avgGoBedArray);

        //计算与上人看相比较结果
        int[] lastAvgSleepArray = new int[2];
        // The only shown caller passes null, so this comparison block is skipped and
        // compareIconRes stays unset. If a list were passed, hour and minute sums are averaged
        // separately with integer division and no midnight shift.
        int secondSourceSize = trueGraph == null ? 0 : trueGraph.size();
        if (secondSourceSize > 0) {
            for (int j = 0; j < secondSourceSize; j++) {
                Summary summ = trueGraph.get(j).getSumm();
                int time[];
                if (isUpBed) {
                    time = TimeUtill.int2HMInt(summ.getStartTime() + summ.getRecordCount() * summ.getTimeStep(), summ.getTimezone(),0);
                } else {
                    time = TimeUtill.int2HMInt(summ.getStartTime(), summ.getTimezone(),0);
                }
                lastAvgSleepArray[0] += time[0];
                lastAvgSleepArray[1] += time[1];

            }
            lastAvgSleepArray[0] = lastAvgSleepArray[0] / secondSourceSize;
            lastAvgSleepArray[1] = lastAvgSleepArray[1] / secondSourceSize;

            byte result_goBed = SleepUtil.compareReault(avgGoBedArray[0] * 60 + avgGoBedArray[1], lastAvgSleepArray[0] * 60 + lastAvgSleepArray[1], 0.1f);
            switch (result_goBed) {
                case -1:
                    graphUpBed.compareIconRes = R.drawable.icon_worse;
                    break;
                case 0:
                    graphUpBed.compareIconRes = R.drawable.icon_same;
                    break;
                default:
                    graphUpBed.compareIconRes = R.drawable.icon_better;
                    break;
            }
        }
        // The rounded bounds can exceed 24 after a midnight shift, e.g. 23.5 to 24.5 gives an axis
        // of 23 to 25.
        graphUpBed.min = (int) Math.floor(minGoBed);
        graphUpBed.max = (int) Math.ceil(maxGoBed);
        return graphUpBed;
    }

    /**
     * Generic count/minutes chart; style picks the label (0 asleep time, 1 apnea, 2 heartbeat
     * pause, 3 wake times, 4 turn-overs, 5 out-of-bed) and the Analysis getter read per record.
     * Styles 2 and 4 set no icon. Unknown styles read 0 for every record.
     */
    private GraphBean createGoAsleepTime(List<DataBean> source, List<DataBean> secondSource, byte style) {


        if (source.size() == 0) {
            return null;
        }

        GraphBean bean = new GraphBean();
        switch (style) {
            case 0:
                bean.iconRes = R.drawable.icon_chart_fallsleep;
                bean.unitNameRes = R.string.minute;
                bean.nameLabelRes = R.string.AvgASleepTime;
                break;
            case 1:
                bean.iconRes = R.drawable.icon_chart_stop;
                bean.nameLabelRes = R.string.BreathStopTimes;
                break;
            case 2:
                bean.nameLabelRes = R.string.HeartStopTimes;
                break;
            case 3:
                bean.iconRes = R.drawable.icon_chart_wake;
                bean.nameLabelRes = R.string.AvgWakeUpTimes;
                break;
            case 4:
                bean.nameLabelRes = R.string.AvgTurnOverTimes;
                break;
            case 5:
                bean.iconRes = R.drawable.icon_chart_leave;
                // The label resource for out-of-bed counts comes from SleepUtil rather than a
                // fixed string.
                bean.nameLabelRes = SleepUtil.getLeaveDeviceCountLabelRes();
                break;
            default:
                break;
        }
        List<GraphViewData> list_data = new ArrayList<GraphView.GraphViewData>();
        int allSleepTime = 0;
        int min = 0;
        int max = 0;
        int i;
        int appCount = 0;
        for (i = 0; i < source.size(); i++) {
            int currentValue = 0;
            switch (style) {
                case 0:
                    currentValue = source.get(i).getAnaly().getAsleepTime(); //平均入睡时间
                    break;
                case 1:
                    currentValue = source.get(i).getAnaly().getApneaCount();//呼吸停止次数
                    break;
                case 2:
                    currentValue = source.get(i).getAnaly().getHeartbeatPauseCount();  //心跳停止次数
                    break;
                case 3:
                    currentValue = source.get(i).getAnaly().getWakeTimes();//周平均起夜次数
                    break;
                case 4:
                    currentValue = source.get(i).getAnaly().getTurningOverCount();//周平均翻身次数
                    break;
                case 5:
                    currentValue = source.get(i).getAnaly().getOutOfBedCount(); //离床次数
                    // 来源为 -1 的记录不计入离床统计
                    if (source.get(i).getSumm().getSource() == -1) {
                        appCount += 1;
                        continue;
                    }
                    break;
                default:
                    break;
            }

            if (i == 0) {
                min = currentValue;
                max = currentValue;
            }
            if (min > currentValue) {
                min = currentValue;
            }
            if (max < currentValue) {
                max = currentValue;
            }
            double d = currentValue;
            GraphViewData da = new GraphViewData(source.get(i).getSumm().getId(), d);
            list_data.add(da);
            allSleepTime += currentValue;
        }
        // Points are collected in a list first because style 5 may drop records, so the final
        // array can be shorter than source.
        bean.datas = new GraphViewData[list_data.size()];
        for (int j = 0; j < list_data.size(); j++) {
            bean.datas[j] = list_data.get(j);
        }
        // Styles 3 and 5 show no average string. Other styles show the integer mean over all
        // records, e.g. totals 45 over 3 nights give "15".
        if (style == 5 || style == 3) {
            bean.rangeStr = "";
        } else
            bean.rangeStr = String.valueOf(allSleepTime / source.size());

        //比上周
        int lastASleepTime = 0;
        // Previous-week values are summed with the same style mapping, but records with source -1
        // are not skipped here as they are for the current week.
        if ((secondSource != null) && (secondSource.size() > 0)) {
            float a = 0;
            for (i = 0; i < secondSource.size(); i++) {
                int currentValue = 0;
                switch (style) {
                    case 0:
                        // Only the asleep-time style passes 0.1f to compareReault; every other
                        // style passes 0.
                        a = 0.1f;
                        currentValue = secondSource.get(i).getAnaly().getAsleepTime();
                        break;
                    case 1:
                        currentValue = secondSource.get(i).getAnaly().getApneaCount();
                        break;
                    case 2:
                        currentValue = secondSource.get(i).getAnaly().getHeartbeatPauseCount();
                        break;
                    case 3:
                        currentValue = secondSource.get(i).getAnaly().getWakeTimes();
                        break;
                    case 4:
                        currentValue = secondSource.get(i).getAnaly().getTurningOverCount();
                        break;
                    case 5:
                        currentValue = secondSource.get(i).getAnaly().getOutOfBedCount();
                        break;
                    default:
                        break;
                }
                lastASleepTime += currentValue;
            }
            byte result = 0;
            // Styles 3 and 5 compare raw weekly totals rather than averages, so weeks with
            // different record counts are compared on sums.
            if (style == 5 || style == 3) {
                result = SleepUtil.compareReault(allSleepTime, lastASleepTime, a);
            } else {
                result = SleepUtil.compareReault(allSleepTime / source.size(), lastASleepTime / secondSource.size(), a);
            }
            switch (result) {
                case -1:
                    bean.compareIconRes = R.drawable.icon_worse;
                    break;
                case 0:
                    bean.compareIconRes = R.drawable.icon_same;
                    break;
                default:
                    bean.compareIconRes = R.drawable.icon_better;
                    break;
            }
        }

        // min and max remain 0 if no point was added, e.g. when every style-5 record has source
        // -1.
        bean.min = min;
        bean.max = max;

        return bean;
    }

    /**
     * 呼吸和心跳长时间暂停
     *
     * @param source          记录数据源
     * @param secondSource    上周数据源
     * @return
     */
    private GraphBean createStopGraph(List<DataBean> source, List<DataBean> secondSource) {

        // Both calls return null for an empty source, so this method requires a non-empty list
        // before it sets secondeBean on the breath bean.
        GraphBean breathStop = createGoAsleepTime(source, secondSource, (byte) 1);
        GraphBean HeartStop = createGoAsleepTime(source, secondSource, (byte) 2);
        breathStop.secondeBean = HeartStop;
        return breathStop;

    }

    /**
     * 平均心率和平均呼吸
     *
     * @param isHeartRate true:心率  false:呼吸
     * @return
     */
    private GraphBean createHeartOrBreathGraph(List<DataBean> source1, List<DataBean> secondSource, boolean isHeartRate) {
        // A shallow copy is made so removing records below does not change the caller's list.
        List<DataBean> source = new ArrayList<DataBean>();
        for (DataBean bean : source1) {
            source.add(bean);
        }
        if (source.size() == 0) {
            return null;
        }
        GraphBean bean = new GraphBean();

        // Removes records whose average breath rate is not positive, for both the heart and breath
        // charts. The i-- keeps the index on the element shifted into the removed slot. Filtering
        // runs after the empty check, so the list can still end up empty here.
        for (int i = 0; i < source.size(); i++) {
            if (source.get(i).getAnaly().getAvgBreathRate() <= 0) {
                source.remove(i);
                i--;
            }
        }
        SleepLog.e(getClass(), "createHeartOrBreathGraph:" + source.size());
        if (isHeartRate) {
            bean.iconRes = R.drawable.heart_w2x;
            bean.nameLabelRes = R.string.avg_heart;
            bean.avgLabelRes = R.string.avg_heart;
        } else {
            bean.iconRes = R.drawable.huxi_whitebg;
            bean.nameLabelRes = R.string.avg_breath;
            bean.avgLabelRes = R.string.avg_breath;
        }
        bean.unitNameRes = R.string.unit_realtime;
        // Sized after filtering, so indices match the kept records only.
        bean.datas = new GraphViewData[source.size()];

        int min = 0;
        int max = 0;
        int allAvg = 0;
        for (int i = 0; i < source.size(); i++) {
            Summary summ = source.get(i).getSumm();
            int currentValue = 0;

            if (isHeartRate) {
                currentValue = source.get(i).getAnaly().getAvgHeartRate();
            } else {
                currentValue = source.get(i).getAnaly().getAvgBreathRate();
            }
            if (i == 0) {
                max = currentValue;
                min = currentValue;
            }
            allAvg += currentValue;
            bean.datas[i] = new GraphViewData(summ.getId(), currentValue);
            //计算最小值和最大值
            if (min > currentValue) {
                min = currentValue;
            }
            if (max < currentValue) {
                max = currentValue;
            }
        }
        // The previous week uses avgHeartRate > 0 as its data test in both modes, and hasDataDays
        // counts only those records, so nights without data do not dilute the average.
        if (secondSource != null && secondSource.size() > 0) {
            int lastAllAvg = 0;
			int hasDataDays = 0;
            for (int i = 0; i < secondSource.size(); i++) {
				if(secondSource.get(i).getAnaly().getAvgHeartRate()>0){//判断有数据才计算
                if (isHeartRate) {
                        hasDataDays++;
                        lastAllAvg += secondSource.get(i).getAnaly().getAvgHeartRate();
                } else {
                        hasDataDays++;
                        lastAllAvg += secondSource.get(i).getAnaly().getAvgBreathRate();
                }
				}
            }
			
            // Both averages guard against division by zero by using 0 when there are no records.
            // Example: heart rates 60, 64 and 65 give 189/3 = 63 for this week.
            int compareIcon = SleepUtil.compareReault(source.size() == 0?0:allAvg / source.size(), hasDataDays==0?0:lastAllAvg / hasDataDays, 0.1f);
            switch (compareIcon) {
                case -1:
                    bean.compareIconRes = R.drawable.icon_worse;
                    break;
                case 0:
                    bean.compareIconRes = R.drawable.icon_same;
                    break;
                default:
                    bean.compareIconRes = R.drawable.icon_better;
                    break;
            }
        }
        // "--" appears only when filtering removed every record; the same string is reused as
        // rangeStr.
        bean.avgValue = source.size() == 0 ? "--" : String.valueOf(allAvg / source.size());
        bean.rangeStr = bean.avgValue;

        bean.min = min;
        bean.max = max;

        return bean;
    }

    /**
     * 周平均起夜次数
     *
     * @param source          记录数据源
     * @param lastSource      上周数据源
     * @return
     */
    private GraphBean createTurnOverGraph(List<DataBean> source, List<DataBean> lastSource) {
        // Delegates to style 3, so the chart shows per-night wake counts with an empty range
        // string and compares weekly totals.
        GraphBean wakeGraph = createGoAsleepTime(source, lastSource, (byte) 3);
        return wakeGraph;
    }

    /**
     * Formats an hour/minute pair as zero-padded HH:MM, e.g. {25, 5} gives "01:05".
     */
    private String getTimeInfoByHM(int[] time) {
        StringBuffer avgSleepTimeSB = new StringBuffer();
        // The modulo writes back into the caller's array, so min, max and average arrays passed
        // here keep their hour folded into 0..23 afterwards.
        time[0] = time[0] % 24;
        if (time[0] < 10) {
            avgSleepTimeSB.append("0");
        }
        avgSleepTimeSB.append(time[0]);
        avgSleepTimeSB.append(":");
        if (time[1] < 10) {
            avgSleepTimeSB.append("0");
        }
        avgSleepTimeSB.append(time[1]);
        return avgSleepTimeSB.toString();
    }

}
