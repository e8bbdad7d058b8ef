/*
 * Turns parallel per-sample bed-sensor byte series (breath rate, heart rate, status code and
 * status value) into a SleepAnalysis with event counts, rate extremes, a per-sample sleep-stage
 * curve and a quality score. SleepAnaly widens the bytes to unsigned values and answers recordings
 * under 180 samples with plain totals. Otherwise it finds sleep onset with get_fall_sleep_plot and
 * the wake tail with get_wake_up_plot, which runs get_fall_sleep_plot again on time-reversed
 * arrays. Both searches run twice: first with the whole-night heart average from get_avg_array,
 * then with the average over the first sleep window. The sleep window is cut into scales whose
 * movement picks peak, deep and light stages; these are corrected around wakes and leave-bed
 * spans, scored by capped deductions, and reconciled into whole-point items. The tail length is
 * held in LEAVE_OUT_TIME, a field rather than a local.
 */
package com.pelrerex.impi.pillow;

import com.pelrerex.SleepAnalysis;
import com.pelrerex.SleepHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The threshold, window and deduction constants used below (SLEEP_SCALE_INDEX, OFFSET_5_5,
 * OFFSET_8, the *_DEDUCTION_* values and others) come from the SleepHelper hierarchy, as do
 * MyMallocShort, MyMallocByte, MyMallocInt and DoubleChangInt. Their values set every window size
 * and penalty in this class.
 */
public class PillowHelper extends SleepHelper {
    /**
     * Parts of the string built by getVersionCode.
     */
    public static final int VER_MAJOR = 1;
    public static final int VER_MINOR = 0;
    public static final int _VER_MINOR = 0;

    @Override
    public String getVersionCode() {
        // Joins the three parts with dots; with the values above it returns "1.0.0".
        return VER_MAJOR + "." + VER_MINOR + "." + _VER_MINOR;
    }

    /**
     * Averages the nonzero entries of array from start up to end (exclusive), stopping early at
     * the end of the array; zeros count as missing readings. Returns 0 when no nonzero entry is in
     * range, including when start is at or past end. Example: {0, 60, 70, 0} over 0..4 gives (60 +
     * 70) / 2 = 65.
     */
    @Override
    public float get_avg_array(int start, int end, short[] array) {
        int i;
        float AvgHeartRate = 0;
        int SumHeartRate = 0;
        int CntHeartRate = 0;
        for (i = start; i < end && i < array.length; i++) {
            if (array[i] != 0) {
                SumHeartRate += array[i];
                CntHeartRate++;
            }
        }
        if (CntHeartRate != 0) {
            AvgHeartRate = (float) SumHeartRate / (float) CntHeartRate;
        }
        return AvgHeartRate;
    }

    /**
     * Returns the sample index where sleep is taken to begin, in three stages that each start
     * where the previous one stopped. It skips an initial leave-bed run within the first 30
     * samples, then skips while heart rate stays at least 10% above AvgHeartRate, then searches
     * forward for a window with no turn-over, little body movement and no leave-bed sample. All
     * four arrays are indexed together up to btLeave's length, and btLeave needs at least 30
     * entries. get_wake_up_plot calls this on reversed arrays.
     */
    public int get_fall_sleep_plot(short[] TurnOver, short[] btBodyMove, short[] btLeave, short[] heartRateAry,
                                   float AvgHeartRate) {
        int start_i, end_i;
        int i, j;
        int start_plot = 0;
        int fall_sleep_plot = 0;
        int length = btLeave.length;
        int last_leave_bed_30 = 0;
        int last_turn_offset = 0;
        int check_ok_flag = 0;
        int offset;
        // Finds the last leave-bed sample among the first 30; the value stays 0 if there is none.
        for (i = 0; i < 30; i++) {
            if (btLeave[i] > 0) {
                last_leave_bed_30 = i;
            }
        }
        // Walks forward to the first in-bed sample and starts one past it. Example: leave-bed at
        // 0..3 and in bed from 4 gives 5. With no early leave-bed and btLeave[0] equal to 0 it
        // gives 1.
        for (i = last_leave_bed_30; i < length; i++) {
            if (btLeave[i] <= 0) {
                last_leave_bed_30 = i + 1;
                break;
            }
        }
        start_plot = last_leave_bed_30;
        // Heart rate counts as elevated from 10% above the average, so an average of 60 gives a
        // threshold of 66.
        float AvgHeartRateUp = AvgHeartRate * 1.1f;
        // Heart-rate stage: start_plot advances in step with i. It stops at the first i where the
        // 5-sample average from i is below the threshold and neither of the next two 5-sample
        // windows (i+5..i+9 and i+10..i+14) reaches it. Zero readings are left out of each
        // average, and a window with no nonzero reading averages 0, which never counts as
        // elevated.
        for (i = start_plot; i < length; i++) {
            int sum = 0;
            start_i = i;
            end_i = start_i + 5;
            float avg = 0;
            int avg_cnt = 0;
            for (j = start_i; j < end_i && j < length; j++) {
                if (heartRateAry[j] != 0) {
                    sum += heartRateAry[j];
                    avg_cnt++;
                }
            }
            if (avg_cnt != 0) {
                avg = (float) sum / (float) avg_cnt;
            }
            if (avg >= AvgHeartRateUp) {
                start_plot++;
                continue;
            }
            int flag_1 = 0;
            sum = 0;
            avg_cnt = 0;
            avg = 0;
            for (j = end_i; j < end_i + 5 && j < length; j++) {
                if (heartRateAry[j] != 0) {
                    sum += heartRateAry[j];
                    avg_cnt++;
                }
            }
            if (avg_cnt != 0) {
                avg = (float) sum / (float) avg_cnt;
            }
            if (avg >= AvgHeartRateUp) {
                flag_1 = 1;
            }
            sum = 0;
            avg_cnt = 0;
            avg = 0;
            for (j = end_i + 5; j < end_i + 10 && j < length; j++) {
                if (heartRateAry[j] != 0) {
                    sum += heartRateAry[j];
                    avg_cnt++;
                }
            }
            if (avg_cnt != 0) {
                avg = (float) sum / (float) avg_cnt;
            }
            if (avg >= AvgHeartRateUp) {
                flag_1 = 1;
            }
            if (flag_1 == 0) {
                break;
            }
            start_plot++;
        }
        // Turn-over stage: sums TurnOver over the 6 samples from start_plot, stopping early at any
        // leave-bed sample. With more than one turn-over, the search start keeps its initial value
        // of 0. Otherwise it is start_plot, or start_plot + 1 when a turn-over falls on start_plot
        // itself.
        for (i = start_plot; i < length; i++) {
            start_i = i;
            end_i = start_i + 6;
            int sum_turn_over = 0;
            int flag = 0;
            for (j = start_i; j < end_i && j < length; j++) {
                sum_turn_over += TurnOver[j];
                if (btLeave[j] > 0) {
                    flag = 0;
                    break;
                }
            }
            if (sum_turn_over > 1) {
                break;
            } else {
                if (flag == 0) {
                    if (TurnOver[start_i] > 0) {
                        last_turn_offset = start_i + 1;
                        break;
                    } else {
                        last_turn_offset = start_i;
                        break;
                    }
                }
            }
        }
        // 从最后一次翻身处开始，寻找没有翻身、体动少且未离床的区间
        for (i = 0; i < length; i++) {
            // Quiet-window search. The while loop slides start_i forward until a window qualifies,
            // which sets fall_sleep_plot to the window's start. It also stops when 6 or fewer
            // samples remain from start_i, which gives length - 1. The outer loop only repeats
            // when check_ok_flag is 0, and each repeat rebuilds the same start from
            // last_turn_offset.
            start_i = last_turn_offset;
            offset = last_turn_offset;
            while (true) {
                int flag = 0;
                int flag_move = 0;
                int sum_body_move = 0;
                int sum_body_move_1 = 0;
                // A window is rejected if any of its 6 samples from start_i holds a turn-over.
                for (j = start_i; j < start_i + 6 && j < length; j++) {
                    if (TurnOver[j] > 0) {
                        flag = 1;
                        break;
                    }
                }
                if (flag == 0) {
                    // Only for a turn-free window: body movement is summed separately over the 7
                    // samples from start_i and the 7 after them. Any leave-bed sample within those
                    // 14 rejects the window.
                    for (j = start_i; j < start_i + 7 && j < length; j++) {
                        sum_body_move += btBodyMove[j];
                    }
                    for (j = start_i + 7; j < start_i + 14 && j < length; j++) {
                        sum_body_move_1 += btBodyMove[j];
                    }
                    for (j = start_i; j < start_i + 14 && j < length; j++) {
                        if (btLeave[j] > 0) {
                            flag = 1;
                        }
                    }
                }
                // Either 7-sample half with 4 or more body-move events rejects the window as
                // restless. Both sums stay 0 when a turn-over already rejected it, so this test
                // cannot fire in that case.
                if (sum_body_move >= 4 || sum_body_move_1 >= 4) {
                    flag_move = 1;
                    flag = 1;
                }
                if (flag != 0 || flag_move == 1) {
                    // For any rejection with flag 1, this scans the 6-sample window backward from
                    // start_i + 5 and sets offset just past the latest turn-over. If there is no
                    // turn-over there, offset keeps its earlier value.
                    if (flag == 1) {
                        for (j = start_i + 6 - 1; j >= start_i && j < length; j--) {
                            if (TurnOver[j] > 0) {
                                offset = j + 1;
                                break;
                            }
                        }
                    }
                    // Restless windows jump ahead a full 6 samples; other rejections retry one
                    // sample past offset. Example: start_i 100 with its latest turn-over at 103
                    // gives offset 104 and the next try at 105.
                    if (flag_move == 1) {
                        start_i += 6;
                    } else {
                        start_i = offset + 1;
                        offset = start_i;
                    }
                    // Running out of data ends the search at the last index, with check_ok_flag
                    // left at 0.
                    if (start_i + 6 >= length) {
                        check_ok_flag = 0;
                        flag = 0;
                        fall_sleep_plot = length - 1;
                        break;
                    }
                } else {
                    check_ok_flag = 1;
                    fall_sleep_plot = start_i;
                    break;
                }
            }
            if (check_ok_flag == 1) {
                break;
            }
        }
        // A result of 0 is replaced by 10.
        if (fall_sleep_plot == 0) {
            fall_sleep_plot = 10;
        }
        // Sleep cannot begin before the end of the initial leave-bed run; a result before it is
        // moved to 5 samples after it.
        if (last_leave_bed_30 > fall_sleep_plot) {
            fall_sleep_plot = last_leave_bed_30 + 5;
        }
        return fall_sleep_plot;
    }

    /**
     * Returns how many samples at the end of the recording lie after sleep ends, so sleep ends at
     * index len - result; the result is at least 5. It first finds where the final leave-bed
     * begins near the end. It then reverses all four arrays from just before that point back to
     * index 0, and lets get_fall_sleep_plot find the first settled point in reversed order, which
     * is the last settled point going forward. All arrays share btTurnOver's length, which must be
     * at least 30.
     */
    @Override
    public int get_wake_up_plot(short[] btTurnOver, short[] btBodyMove, short[] btLeave, short[] heartRateAry, int FallSleepPlot, float AvgHeartRate) {
        int tmp_LEAVE_OUT_TIME = 0;
        int i;
        int len = btTurnOver.length;
        // Only the sample 30 before the end decides the direction. If it is leave-bed, the code
        // scans backward for the last in-bed sample before it. Otherwise it scans the last 30
        // samples forward for the first leave-bed sample. tmp_LEAVE_OUT_TIME stays 0 when nothing
        // is found.
        if (btLeave[len - 30] > 0) {
            for (i = len - 30; i > 0; i--) {
                if (btLeave[i] <= 0) {
                    tmp_LEAVE_OUT_TIME = i;
                    break;
                }
            }
        } else {
            for (i = len - 30; i < len; i++) {
                if (btLeave[i] > 0) {
                    tmp_LEAVE_OUT_TIME = i;
                    break;
                }
            }
        }
        int NewWakePlot = 1;
        // NewWakePlot counts the samples from that index to the end, plus one; it stays 1 when no
        // leave-bed sample is found. Example: len 600 with the first leave-bed sample at 585 gives
        // 600 - 585 + 1 = 16.
        if (tmp_LEAVE_OUT_TIME > 0) {
            NewWakePlot = len - tmp_LEAVE_OUT_TIME + 1;
        }
        // 倒序后用入睡算法求醒来点
        short[] turnOverRev = MyMallocShort(len);
        // Reversal starts at index len - NewWakePlot (584 in the example, the sample just before
        // getting up) and walks back to 0. Reversed index k therefore holds original index len -
        // NewWakePlot - k. The last NewWakePlot - 1 slots of each reversed array are not written
        // here.
        int turnIdx = 0;
        for (i = len - NewWakePlot; i >= 0; i--) {
            turnOverRev[turnIdx++] = btTurnOver[i];
        }
        int bodyIdx = 0;
        short[] bodyMoveRev = MyMallocShort(len);
        for (i = len - NewWakePlot; i >= 0; i--) {
            bodyMoveRev[bodyIdx++] = btBodyMove[i];
        }
        int leaveIdx = 0;
        short[] leaveRev = MyMallocShort(len);
        for (i = len - NewWakePlot; i >= 0; i--) {
            leaveRev[leaveIdx++] = btLeave[i];
        }
        int heartIdx = 0;
        short[] heartRateRev = MyMallocShort(len);
        for (i = len - NewWakePlot; i >= 0; i--) {
            heartRateRev[heartIdx++] = heartRateAry[i];
        }
        // The reversed call uses the same AvgHeartRate, so its heart-rate stage skips elevated
        // heart rate just before getting up rather than just after lying down.
        int __WakeSleepPlot = get_fall_sleep_plot(turnOverRev, bodyMoveRev, leaveRev, heartRateRev, AvgHeartRate);
        // Clamping to len - FallSleepPlot keeps the wake point from reaching back past the
        // fall-asleep index.
        if (__WakeSleepPlot >= len - FallSleepPlot) {
            __WakeSleepPlot = len - FallSleepPlot;
        }
        // Adds back the skipped tail. Example: NewWakePlot 16 and a reversed result of 40 give 56,
        // so sleep ends at original index 600 - 56 = 544, which is reversed index 40.
        int LEAVE_OUT_TIME = __WakeSleepPlot + NewWakePlot;
        if (LEAVE_OUT_TIME < 5) {
            LEAVE_OUT_TIME = 5;
        }
        return LEAVE_OUT_TIME;
    }

    /**
     * Entry point. The four byte arrays are parallel per-sample series and are expected to share
     * one length: _heartRateAry sets the conversion loop, while breath-rate length sets the
     * analysis length. start_time and timezone are seconds, added before the conversion to
     * milliseconds; sex 1 selects the male thresholds and any other value the female ones. Status
     * codes used below: 2 and 3 open breath-stop and heart-stop episodes, 4 is body movement, 5 is
     * out of bed and 6 is a turn-over. The status value gives a count or duration.
     */
    @Override
    public SleepAnalysis SleepAnaly(long start_time, int timezone, int sex, int offset, byte[] _breathRateAry,
                                    byte[] _heartRateAry, byte[] _statusAry, byte[] _statusValueAry) throws IOException {
        short[] breathRateAryb = new short[_breathRateAry.length];
        short[] heartRateArys = new short[_heartRateAry.length];
        short[] statusArys = new short[_statusAry.length];
        short[] statusValueArys = new short[_statusValueAry.length];
        int i, ii;
        // & 0xff reads each byte as unsigned, so every converted value lies in 0..255; a byte of
        // -56 becomes 200.
        for (i = 0; i < _heartRateAry.length; i++) {
            breathRateAryb[i] = (short) (_breathRateAry[i] & 0xff);
            heartRateArys[i] = (short) (_heartRateAry[i] & 0xff);
            statusArys[i] = (short) (_statusAry[i] & 0xff);
            statusValueArys[i] = (short) (_statusValueAry[i] & 0xff);
        }
        SleepAnalysis analysis = new SleepAnalysis();

        int mdLength = breathRateAryb.length;
        // =========数据过短==========//
        if (mdLength < 180) {
            // Recordings under 180 samples get only whole-recording counts, extremes and averages.
            // No onset search, stage curve or score is computed, and the stage, percentage and
            // deduction fields are left untouched.
            short MdTurnOverCnt = 0;
            short MdBodyMoveCnt = 0;
            short MdBreathStopCnt = 0;
            short MdBreathStopAllTime = 0;
            short MdHeartStopCnt = 0;
            short MdHeartStopAllTime = 0;
            short MdLeaveBedCnt = 0;
            short MdLeaveBedAllTime = 0;
            short MdHeartRateMax = 0;
            short MdBreathRateMax = 0;
            // Minimums start at 200, so the first counted sample replaces them. If every sample is
            // excluded by its status, 200 is reported.
            short MdHeartRateMin = 200;
            short MdBreathRateMin = 200;
            short MdHeartRateHigthAllTime = 0;
            short MdHeartRateLowAllTime = 0;
            short MdBreathRateHigthAllTime = 0;
            short MdBreathRateLowAllTime = 0;
            short MdAverHeartRate = 0;
            short MdAverBreathRate = 0;

            int AverbreathRateSum = 0;
            int AverbreathRateCnt = 0;
            int AverHeartRateSum = 0;
            int AverHeartRateCnt = 0;
            // Starting at -5 lets a leave-bed sample at index 0 count, since 0 - (-5) = 5 exceeds
            // 4.
            int LastLeaveBedIndex = -5;
            int lastStatus = -1;

            for (i = 0; i < mdLength; i++) {
                // Turn-over and body-move totals add status values, not sample counts.
                MdTurnOverCnt += statusArys[i] == 6 ? statusValueArys[i] : 0;
                MdBodyMoveCnt += statusArys[i] == 4 ? statusValueArys[i] : 0;
                // Stop durations sum the status values of every stop sample. An episode is counted
                // only when the previous sample had a different status. Example: statuses 2, 2, 0,
                // 2 give two breath-stop episodes.
                if (statusArys[i] == 2) {
                    MdBreathStopAllTime += statusValueArys[i];
                    if (lastStatus != 2) {
                        MdBreathStopCnt++;
                    }
                }
                if (statusArys[i] == 3) {
                    MdHeartStopAllTime += statusValueArys[i];
                    if (lastStatus != 3) {
                        MdHeartStopCnt++;
                    }
                }
                if (statusArys[i] == 5) {
                    MdLeaveBedAllTime += statusValueArys[i];
                    // A leave-bed episode also needs more than 4 samples since the last leave-bed
                    // sample, so short returns to bed merge. Leave-bed samples at 10 and 14 count
                    // once; at 10 and 15 they count twice.
                    if (lastStatus != 5 && (i - LastLeaveBedIndex > 4)) {
                        MdLeaveBedCnt++;
                    }
                    LastLeaveBedIndex = i;
                }
                // Rate averages and minimums skip samples where that signal is stopped or the
                // person is out of bed; the maximums take every sample.
                if (statusArys[i] != 2 && statusArys[i] != 5) {
                    AverbreathRateSum += breathRateAryb[i];
                    AverbreathRateCnt++;
                }
                if (statusArys[i] != 3 && statusArys[i] != 5) {
                    AverHeartRateSum += heartRateArys[i];
                    AverHeartRateCnt++;
                }
                lastStatus = statusArys[i];
                if (heartRateArys[i] > MdHeartRateMax) {
                    MdHeartRateMax = heartRateArys[i];
                }
                if (breathRateAryb[i] > MdBreathRateMax) {
                    MdBreathRateMax = breathRateAryb[i];
                }
                if (statusArys[i] != 3 && statusArys[i] != 5) {
                    if (heartRateArys[i] < MdHeartRateMin) {
                        MdHeartRateMin = heartRateArys[i];
                    }
                }
                if (statusArys[i] != 2 && statusArys[i] != 5) {
                    if (breathRateAryb[i] < MdBreathRateMin) {
                        MdBreathRateMin = breathRateAryb[i];
                    }
                }

                // High-rate counts are per sample and include out-of-bed samples. The 0xff mask
                // leaves the already unsigned values unchanged.
                if (sex == 1) {
                    if ((heartRateArys[i] & 0xff) > HEART_HIGHT_MALE_MAX) {
                        MdHeartRateHigthAllTime++;
                    }
                } else {
                    if ((heartRateArys[i] & 0xff) > HEART_HIGHT_FEMALE_MAX) {
                        MdHeartRateHigthAllTime++;
                    }
                }
                if (sex == 1) {
                    // Low-rate counts skip out-of-bed samples.
                    if ((heartRateArys[i] & 0xff) < HEART_LOW_MALE_MIN && statusArys[i] != 5) {
                        MdHeartRateLowAllTime++;
                    }
                } else {
                    if ((heartRateArys[i] & 0xff) < HEART_LOW_FEMALE_MIN && statusArys[i] != 5) {
                        MdHeartRateLowAllTime++;
                    }
                }
                if (sex == 1) {
                    if ((breathRateAryb[i] & 0xff) > BREATH_HIGHT_MALE_MAX) {
                        MdBreathRateHigthAllTime++;
                    }
                } else {
                    if ((breathRateAryb[i] & 0xff) > BREATH_HIGHT_FEMALE_MAX) {
                        MdBreathRateHigthAllTime++;
                    }
                }
                if (sex == 1) {
                    if ((breathRateAryb[i] & 0xff) < BREATH_LOW_MALE_MIN && statusArys[i] != 5) {
                        MdBreathRateLowAllTime++;
                    }
                } else {
                    if ((breathRateAryb[i] & 0xff) < BREATH_LOW_FEMALE_MIN && statusArys[i] != 5) {
                        MdBreathRateLowAllTime++;
                    }
                }
            }
            if (AverbreathRateCnt > 0) {
                // Adding 0.5 before truncation rounds half up: 1234 over 20 samples is 61.7, then
                // 62.2, stored as 62.
                MdAverBreathRate = (short) (int) ((float) AverbreathRateSum / AverbreathRateCnt + 0.5);
            }
            if (AverHeartRateCnt > 0) {
                MdAverHeartRate = (short) (int) ((float) AverHeartRateSum / AverHeartRateCnt + 0.5);
            }

            analysis.MdLeaveBedCnt = MdLeaveBedCnt;
            analysis.MdTurnOverCnt = MdTurnOverCnt;
            analysis.MdBodyMoveCnt = MdBodyMoveCnt;
            analysis.MdHeartStopCnt = MdHeartStopCnt;
            analysis.MdBreathStopCnt = MdBreathStopCnt;
            analysis.MdBreathStopAllTime = MdBreathStopAllTime;
            analysis.MdHeartStopAllTime = MdHeartStopAllTime;
            analysis.MdLeaveBedAllTime = MdLeaveBedAllTime;
            analysis.MdHeartRateMax = MdHeartRateMax;
            analysis.MdBreathRateMax = MdBreathRateMax;
            analysis.MdHeartRateMin = MdHeartRateMin;
            analysis.MdBreathRateMin = MdBreathRateMin;
            analysis.MdHeartRateHigthAllTime = MdHeartRateHigthAllTime;
            analysis.MdHeartRateLowAllTime = MdHeartRateLowAllTime;
            analysis.MdBreathRateHigthAllTime = MdBreathRateHigthAllTime;
            analysis.MdBreathRateLowAllTime = MdBreathRateLowAllTime;
            analysis.MdAverHeartRate = MdAverHeartRate;
            analysis.MdAverBreathRate = MdAverBreathRate;

            return analysis;
        }

        int len = breathRateAryb.length;
        // The six work arrays are filled per sample below, then compacted in place so that index k
        // holds sample FallSleepPlot + k of the sleep window.
        short[] btRate = MyMallocShort(len); // 心率
        short[] btBodyMoveTurnOver = MyMallocShort(len); // 体动+翻身
        short[] btBodyMove = MyMallocShort(len); // 体动
        short[] btLeave = MyMallocShort(len); // 离床
        short[] btTurnOver = MyMallocShort(len); // 翻身
        short[] btTurnOverWake = MyMallocShort(len); // 体动*1+翻身*2

        int wake_all_cnt_little = 0;// 小幅清醒次数
        int wake_all_cnt_little_1 = 0;// 小幅清醒, OFFSET_5_5 以内
        int wake_all_cnt_little_2 = 0;// 小幅清醒, OFFSET_5_5 到 OFFSET_8 之间
        int wake_all_cnt_big = 0;// 大幅清醒次数
        int wake_all_cnt_big_1 = 0;// 大幅清醒, OFFSET_5_5 以内
        int wake_all_cnt_big_2 = 0;// 大幅清醒, OFFSET_5_5 到 OFFSET_8 之间

        // hour and min give the clock time of the recording start: the timezone offset is added to
        // start_time and the sum is read as UTC. Example: a start at 15:30 UTC with timezone 28800
        // reads as 23:30.
        Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
        cl.clear();
        cl.setTimeInMillis((start_time + timezone) * 1000L);
        int hour = cl.get(Calendar.HOUR_OF_DAY);// 获取入睡点小时
        int min = cl.get(Calendar.MINUTE);// 获取入睡点分钟

        for (i = 0; i < len; i++) {
            // Each status value lands in the arrays for its code. btLeave only marks status 5 with
            // 1 and ignores its value.
            btBodyMoveTurnOver[i] = statusArys[i] == 4 || statusArys[i] == 6 ? statusValueArys[i] : 0;// 体动+翻身次数
            btBodyMove[i] = statusArys[i] == 4 ? statusValueArys[i] : 0;// 体动
            btLeave[i] = (short) (statusArys[i] == 5 ? 1 : 0);// 离床
            btTurnOver[i] = statusArys[i] == 6 ? statusValueArys[i] : 0;// 翻身
            // btTurnOverWake counts a turn-over twice: status 6 with value 3 stores 6, while
            // status 4 with value 3 stores 3. Samples with other statuses are not written.
            if (statusArys[i] == 4) {
                btTurnOverWake[i] = statusValueArys[i];// 体动*1
            } else if (statusArys[i] == 6) {
                btTurnOverWake[i] = (short) (statusValueArys[i] * 2);// 翻身*2
            }
        }

        // First pass: the heart average covers the whole recording, awake periods included, to
        // seed both boundary searches.
        float AvgHeartRate_f = get_avg_array(0, heartRateArys.length, heartRateArys);
        // 计算入睡时刻
        int FallSleepPlot = get_fall_sleep_plot(btTurnOver, btBodyMove, btLeave, heartRateArys, AvgHeartRate_f);
        // Floors the fall-asleep index at 5 samples.
        if (FallSleepPlot < 5) {
            FallSleepPlot = 5;
        }

        // 计算结束时刻
        LEAVE_OUT_TIME = get_wake_up_plot(btTurnOver, btBodyMove, btLeave, heartRateArys, FallSleepPlot,
                AvgHeartRate_f);
        if (LEAVE_OUT_TIME < 0) {
            analysis = null;
            return analysis;
        }

        // Second pass: the average is retaken over the first sleep window, from FallSleepPlot up
        // to len - LEAVE_OUT_TIME. Both boundaries are then searched again against a threshold
        // drawn only from sleep.
        AvgHeartRate_f = get_avg_array(FallSleepPlot, heartRateArys.length - LEAVE_OUT_TIME, heartRateArys);

        // 计算入睡时刻
        FallSleepPlot = get_fall_sleep_plot(btTurnOver, btBodyMove, btLeave, heartRateArys, AvgHeartRate_f);
        if (FallSleepPlot < 5) {
            FallSleepPlot = 5;
        }

        // 计算结束时刻
        LEAVE_OUT_TIME = get_wake_up_plot(btTurnOver, btBodyMove, btLeave, heartRateArys, FallSleepPlot,
                AvgHeartRate_f);
        if (LEAVE_OUT_TIME < 0) {
            analysis = null;
            return analysis;
        }
        // Keeps the final fall-asleep sample count for the fall-asleep-time deduction.
        int fall_asleep_time_all_cnt = FallSleepPlot;
        // 找出离床次数
        int lastStatus = -1;
        int AverbreathRateSum = 0;
        int AverbreathRateCnt = 0;
        int AverHeartRateSum = 0;
        int AverHeartRateCnt = 0;
        int AverBreathRate = 0;
        int AverHeartRate = 0;
        int heart_high_all_cnt = 0;
        int heart_low_all_cnt = 0;
        int breath_high_all_cnt = 0;
        int breath_low_all_cnt = 0;
        int breath_stop_all_cnt = 0;
        int heart_stop_all_cnt = 0;
        int leave_bed_cnt = 0; // 离床次数
        int trun_ove_all_cnt = 0;
        int body_move_all_cnt = 0;
        int BreathStopAllTime = 0;
        int HeartStopAllTime = 0;
        int LeaveBedAllTime = 0;
        // Extremes start from the rates at the fall-asleep sample rather than from 0 and 200.
        int HeartRateMax = heartRateArys[FallSleepPlot];
        int BreathRateMax = breathRateAryb[FallSleepPlot];
        int HeartRateMin = heartRateArys[FallSleepPlot];
        int BreathRateMin = breathRateAryb[FallSleepPlot];
        // Starting at 0 acts like -5 in the short path, because the loop starts at FallSleepPlot,
        // which is at least 5.
        int LastLeaveBedIndex = 0;

        // 入睡期间体动翻身数量
        int body_move_turn_over_all_cnt = 0;
        // OFFSET_5_5 以内体动+翻身数量
        int body_move_turn_over_all_cnt_1 = 0;
        // OFFSET_5_5 到 OFFSET_8 之间体动+翻身数量
        int body_move_turn_over_all_cnt_2 = 0;
        // OFFSET_5_5 以内体动*1+翻身*2次数
        int body_move_turn_over_all_cnt_plus_1 = 0;
        // OFFSET_5_5 到 OFFSET_8 之间体动*1+翻身*2次数
        int body_move_turn_over_all_cnt_plus_2 = 0;

        // ===========有效睡眠过短，直接评分=============//
        if (LEAVE_OUT_TIME + FallSleepPlot >= len - SLEEP_SCALE_INDEX) {
            // Taken when the sleep window (len - LEAVE_OUT_TIME - FallSleepPlot) is at most
            // SLEEP_SCALE_INDEX samples. Every stage is then 0, the averages divide by len with
            // zero readings included, minimums skip zeros, and the score is fixed at 5 with preset
            // deductions.
            analysis.SleepStages = MyMallocByte(len);
            for (i = 0; i < len; i++) {
                analysis.SleepStages[i] = 0;
            }
            int max_heart = 0;
            int min_heart = 200;
            int max_breath = 0;
            int min_breath = 200;
            int sum = 0;
            for (i = 0; i < len; i++) {
                sum += breathRateAryb[i];
            }
            analysis.MdAverBreathRate = (short) (int) ((float) sum / len + 0.5);
            sum = 0;
            for (i = 0; i < len; i++) {
                sum += heartRateArys[i];
            }
            analysis.MdAverHeartRate = (short) (int) ((float) sum / len + 0.5);
            for (i = 0; i < len; i++) {
                if (heartRateArys[i] > max_heart) {
                    max_heart = heartRateArys[i];
                }
                if (breathRateAryb[i] > max_breath) {
                    max_breath = breathRateAryb[i];
                }
                // A minimum stays 200 if every reading is 0.
                if (heartRateArys[i] < min_heart && heartRateArys[i] != 0) {
                    min_heart = heartRateArys[i];
                }
                if (breathRateAryb[i] < min_breath && breathRateAryb[i] != 0) {
                    min_breath = breathRateAryb[i];
                }
            }
            analysis.MdHeartRateMax = (short) max_heart;
            analysis.MdBreathRateMax = (short) max_breath;
            analysis.MdHeartRateMin = (short) min_heart;
            analysis.MdBreathRateMin = (short) min_breath;
            analysis.MdFallasleepTime = (short) FallSleepPlot;
            analysis.MdWakeUpTime = (short) LEAVE_OUT_TIME;
            analysis.md_perc_deep_decrease_scale = 20;
            analysis.md_sleep_time_decrease_scale = 75;
            analysis.MdWakeSleepPerc = 100;
            analysis.MdWakeAllTime = (short) len;
            analysis.QualityScale = 5;
            return analysis;
        }

        // =========重新计算统计值===========//
        int t = 0;
        int b = 0;
        int bt = 0;
        int l = 0;
        int o = 0;
        int w = 0;

        // Main pass over the sleep window only. Besides the totals, it compacts the six work
        // arrays. The write positions t, b, bt, l, o and w all equal i - FallSleepPlot, which is
        // never more than i, so each sample is read before its slot is overwritten. Afterwards all
        // six equal the window length, and entries beyond it still hold earlier data.
        for (i = FallSleepPlot; i < len - LEAVE_OUT_TIME; i++) {
            // First segment: samples up to OFFSET_5_5 after sleep onset. The plus_ total counts
            // each turn-over twice.
            if (i <= OFFSET_5_5 + FallSleepPlot && i < len - LEAVE_OUT_TIME) {
                body_move_turn_over_all_cnt_1 += btBodyMove[i] + btTurnOver[i];
                body_move_turn_over_all_cnt_plus_1 += btBodyMove[i] + btTurnOver[i] + btTurnOver[i];
            }
            // Second segment: samples more than OFFSET_5_5 and up to OFFSET_8 after onset.
            if (i > OFFSET_5_5 + FallSleepPlot && i <= OFFSET_8 + FallSleepPlot && i < len - LEAVE_OUT_TIME) {
                body_move_turn_over_all_cnt_2 += btBodyMove[i] + btTurnOver[i];
                body_move_turn_over_all_cnt_plus_2 += btBodyMove[i] + btTurnOver[i] + btTurnOver[i];
            }
            body_move_turn_over_all_cnt += btBodyMove[i] + btTurnOver[i];
            trun_ove_all_cnt += statusArys[i] == 6 ? statusValueArys[i] : 0;
            body_move_all_cnt += statusArys[i] == 4 ? statusValueArys[i] : 0;
            if (statusArys[i] == 2) {
                BreathStopAllTime += statusValueArys[i];
                if (lastStatus != 2) {
                    breath_stop_all_cnt++;
                }
            }
            if (statusArys[i] == 3) {
                HeartStopAllTime += statusValueArys[i];
                if (lastStatus != 3) {
                    heart_stop_all_cnt++;
                }
            }
            if (statusArys[i] == 5) {
                LeaveBedAllTime += statusValueArys[i];
                if (lastStatus != 5 && (i - LastLeaveBedIndex > 4)) {
                    leave_bed_cnt++;
                }
                LastLeaveBedIndex = i;
            }
            if (statusArys[i] != 2 && statusArys[i] != 5) {
                AverbreathRateSum += breathRateAryb[i];
                AverbreathRateCnt++;
            }
            if (statusArys[i] != 3 && statusArys[i] != 5) {
                AverHeartRateSum += heartRateArys[i];
                AverHeartRateCnt++;
            }
            lastStatus = statusArys[i];
            if (heartRateArys[i] > HeartRateMax) {
                HeartRateMax = heartRateArys[i];
            }
            if (breathRateAryb[i] > BreathRateMax) {
                BreathRateMax = breathRateAryb[i];
            }
            if (statusArys[i] != 3 && statusArys[i] != 5) {
                if (heartRateArys[i] < HeartRateMin) {
                    HeartRateMin = heartRateArys[i];
                }
            }

            if (statusArys[i] != 2 && statusArys[i] != 5) {
                if (breathRateAryb[i] < BreathRateMin) {
                    BreathRateMin = breathRateAryb[i];
                }
            }

            if (sex == 1) {
                if ((heartRateArys[i] & 0xff) > HEART_HIGHT_MALE_MAX) {
                    heart_high_all_cnt++;
                }
            } else {
                if ((heartRateArys[i] & 0xff) > HEART_HIGHT_FEMALE_MAX) {
                    heart_high_all_cnt++;
                }
            }
            if (sex == 1) {
                // btLeave[i] != 1 is the same out-of-bed test as status 5 in the short path.
                if ((heartRateArys[i] & 0xff) < HEART_LOW_MALE_MIN && btLeave[i] != 1) {
                    heart_low_all_cnt++;
                }
            } else {
                if ((heartRateArys[i] & 0xff) < HEART_LOW_FEMALE_MIN && btLeave[i] != 1) {
                    heart_low_all_cnt++;
                }
            }
            if (sex == 1) {
                if ((breathRateAryb[i] & 0xff) > BREATH_HIGHT_MALE_MAX) {
                    breath_high_all_cnt++;
                }
            } else {
                if ((breathRateAryb[i] & 0xff) > BREATH_HIGHT_FEMALE_MAX) {
                    breath_high_all_cnt++;
                }
            }
            if (sex == 1) {
                if ((breathRateAryb[i] & 0xff) < BREATH_LOW_MALE_MIN && btLeave[i] != 1) {
                    breath_low_all_cnt++;
                }
            } else {
                if ((breathRateAryb[i] & 0xff) < BREATH_LOW_FEMALE_MIN && btLeave[i] != 1) {
                    breath_low_all_cnt++;
                }
            }
            btRate[t++] = heartRateArys[i];
            btBodyMoveTurnOver[b++] = btBodyMoveTurnOver[i];
            btBodyMove[bt++] = btBodyMove[i];
            btLeave[l++] = btLeave[i];
            btTurnOver[o++] = btTurnOver[i];
            btTurnOverWake[w++] = btTurnOverWake[i];
        }

        if (AverbreathRateCnt > 0) {
            AverBreathRate = (int) ((float) AverbreathRateSum / AverbreathRateCnt + 0.5);
        }
        if (AverHeartRateCnt > 0) {
            AverHeartRate = (int) ((float) AverHeartRateSum / AverHeartRateCnt + 0.5);
        }

        /* ================睡眠========= */
        int tt = t / SLEEP_SCALE_INDEX; // 刻度整除数
        // The sleep window is cut into tt scales of SLEEP_SCALE_INDEX samples, and the last scale
        // also takes the tt_res leftover samples. Example: with a 10-sample scale and t of 437, tt
        // is 43 and the last scale covers samples 420..436.
        int tt_res = t % SLEEP_SCALE_INDEX; // 刻度取余数
        int cnt_move = 0;
        int sum_cnt_move = 0;
        int cnt = 0;
        // Per-scale movement (body moves plus turn-overs, each counted once) drives the stage
        // model below.
        short[] cnt_move_val = MyMallocShort(tt);// 体动*1+翻身*1;每个刻度一个值
        int sum_hrt = 0;
        short[] sv_hrt_array = MyMallocShort(tt);

        for (i = 0; i < tt; i++) {
            if (i < tt - 1) {
                for (ii = i * SLEEP_SCALE_INDEX; ii < SLEEP_SCALE_INDEX * i + SLEEP_SCALE_INDEX && ii < len; ii++) {
                    if (btBodyMoveTurnOver[ii] > 0) {
                        cnt_move += btBodyMoveTurnOver[ii];
                    }
                    sum_hrt += btRate[ii];
                }
            } else {
                for (ii = i * SLEEP_SCALE_INDEX; ii < SLEEP_SCALE_INDEX * i + SLEEP_SCALE_INDEX + tt_res && ii < len; ii++) {
                    if (btBodyMoveTurnOver[ii] > 0) {
                        cnt_move += btBodyMoveTurnOver[ii];
                    }
                    sum_hrt += btRate[ii];
                }
            }
            // The value is stored masked to 8 bits, while sum_cnt_move adds the full value. cnt
            // counts scales whose stored movement is nonzero.
            cnt_move_val[i] = (short) (cnt_move & 0xff);
            if (cnt_move_val[i] != 0) {
                cnt++;
            }
            sum_cnt_move += cnt_move;
            cnt_move = 0;
            // The heart average divides by SLEEP_SCALE_INDEX even for the longer last scale, and
            // rounds half up.
            sv_hrt_array[i] = (short) (int) ((float) sum_hrt / SLEEP_SCALE_INDEX + 0.5);
            sum_hrt = 0;
        }
        int avg_all_cnt_move = 0;
        if (cnt > 0) {
            avg_all_cnt_move = (int) ((float) sum_cnt_move / cnt + 0.5);
        }

        int tmp_tt = tt;
        short[] tmp_cnt_move_val = MyMallocShort(tmp_tt);
        tmp_cnt_move_val = Arrays.copyOf(cnt_move_val, tmp_tt);
        // A sorted copy of the scale values yields the largest movement levels.
        Arrays.sort(tmp_cnt_move_val);
        int move_max_val_count = 0;
        short[] move_max_val = MyMallocShort(100);
        // Takes up to 10 of the largest values, or 6 when there are 10 or fewer scales, walking
        // the sorted copy from the top; index 0, the smallest, is never taken. Example: 8 scales
        // sorted as 0, 0, 1, 2, 3, 5, 5, 9 give 9, 5, 5, 3, 2, 1.
        if (tmp_tt > 10) {
            for (i = tmp_tt - 1; i > 0; i--) {
                move_max_val[move_max_val_count++] = tmp_cnt_move_val[i];
                if (move_max_val_count == 10) {
                    break;
                }
            }
        } else {
            for (i = tmp_tt - 1; i > 0; i--) {
                move_max_val[move_max_val_count++] = tmp_cnt_move_val[i];
                if (move_max_val_count == 6) {
                    break;
                }
            }
        }
        // Sorts the chosen levels ascending; repeated values are kept.
        Arrays.sort(move_max_val, 0, move_max_val_count);

        int move_max_flag;
        int move_max_index = 0;
        short[] move_max = MyMallocShort(100);
        // 获取体动极大值所在刻度
        for (i = 0; i < tt; i++) {
            // Marks as a movement peak every scale whose value equals any chosen level, so ties
            // can mark more scales than levels were chosen. Zero-movement scales qualify only when
            // no scale has any movement. In the example above, every scale holding 5 becomes a
            // peak.
            move_max_flag = 0;
            for (int jj = 0; jj < move_max_val_count; jj++) {
                if (cnt_move_val[i] == move_max_val[jj]) {
                    move_max_flag = 1;
                    break;
                }
            }
            if (move_max_flag == 1 && (cnt_move_val[i] > 0 || cnt == 0)) {
                // Peak scale indexes are stored in ascending order and masked to 8 bits.
                move_max[move_max_index++] = (short) (i & 0xff);
            }
        }

        // 极大值时间差小于 SLEEP_CYCLE_MIN_TIME，连续极大值合并
        for (i = 0; i < move_max_index - 1 && i < 100 && i >= 0; i++) {
            // Peaks closer than SLEEP_CYCLE_MIN_TIME samples (the gap in scales times
            // SLEEP_SCALE_INDEX) are merged. Before the last pair, the later peak is dropped by
            // shifting the rest left. For the last pair, the earlier entry takes the later index.
            // After each merge the count drops and the scan restarts near the front.
            if ((i + 1 < move_max_index - 1) && (i + 1 < 100)) {
                if ((move_max[i + 1] - move_max[i]) * SLEEP_SCALE_INDEX < SLEEP_CYCLE_MIN_TIME
                        && move_max[i + 1] - move_max[i] > 0) {
                    for (int j = i + 1; j < move_max_index; j++) {
                        move_max[j] = move_max[j + 1];
                    }
                    i = 0;
                    move_max_index--;
                }
            } else {
                if ((move_max[i + 1] - move_max[i]) * SLEEP_SCALE_INDEX < SLEEP_CYCLE_MIN_TIME
                        && move_max[i + 1] - move_max[i] > 0) {
                    move_max[i] = move_max[i + 1];
                    i = 0;
                    move_max_index--;
                }
            }
        }

        // 末尾距最后一个极大值不少于一个周期时，把最后一个刻度补为极大值
        if (move_max_index >= 1
                && ((tt - 1 - move_max[move_max_index - 1]) * SLEEP_SCALE_INDEX >= SLEEP_CYCLE_MIN_TIME)) {
            // Adds the final scale as a closing peak when it lies at least SLEEP_CYCLE_MIN_TIME
            // samples after the last peak, so the last stretch also forms a cycle for the deep
            // search.
            move_max[move_max_index++] = (short) ((tt - 1) & 0xff);
        }
        int deep_sleep_index = 0;
        short[] deep_sleep_array = MyMallocShort(100);
        int end_i = 0;
        int start_i = 0;

        // Scales before the first peak are searched for deep sleep only when that stretch spans at
        // least one cycle; there, scales with movement of 2 or less are deep.
        if (move_max[0] * SLEEP_SCALE_INDEX >= SLEEP_CYCLE_MIN_TIME) {
            // 第一个周期，体动<=2的为深睡眠
            start_i = 0;
            end_i = move_max[0];
            for (i = start_i; i < end_i; i++) {
                if (cnt_move_val[i] > 2) {
                    continue;
                }
                if (deep_sleep_index < 100) {
                    deep_sleep_array[deep_sleep_index++] = (short) (i & 0xff);
                }
            }
        }

        int ss;
        // Each stretch between consecutive peaks, including the starting peak scale, is searched
        // for deep scales. The 330 test measures from the start of the recording by adding
        // FallSleepPlot. The deep list stays ascending and holds at most 100 entries.
        for (i = 0; i < move_max_index - 1 && i < 100; i++) {
            start_i = move_max[i];
            end_i = move_max[i + 1];
            for (ss = start_i; ss < end_i; ss++) {
                // 前 330 个点内体动<=2 为深睡，之后体动<=1 为深睡
                if (SLEEP_SCALE_INDEX * ss + FallSleepPlot <= 330.0) {
                    if (cnt_move_val[ss] > 2) {
                        continue;
                    }
                } else {
                    if (cnt_move_val[ss] > 1) {
                        continue;
                    }
                }
                if (deep_sleep_index < 100) {
                    deep_sleep_array[deep_sleep_index++] = (short) (ss & 0xff);
                }
            }
        }
        short[] sleep_val = MyMallocShort(tt);
        int move_max_count = 0;
        int deep_sleep_count = 0;

        // Stage per scale: 2 for a peak, 3 for a deep scale, otherwise 1. Both lists are
        // ascending, so one cursor into each follows i, and each cursor returns to 0 after its
        // last entry. A peak that is also deep takes 2 and still advances the deep cursor, keeping
        // the two lists in step.
        for (i = 0; i < tt; i++) {
            if (move_max_count < 100 && i == move_max[move_max_count]) {
                sleep_val[i] = 2;
                move_max_count++;
                if (move_max_count == move_max_index) {
                    move_max_count = 0;
                }
                if (deep_sleep_count < 100 && i == deep_sleep_array[deep_sleep_count]) {
                    deep_sleep_count++;
                }
            } else if (deep_sleep_count < 100 && i == deep_sleep_array[deep_sleep_count]) {
                sleep_val[i] = 3;
                deep_sleep_count++;
                if (deep_sleep_count == deep_sleep_index) {
                    deep_sleep_count = 0;
                }
            } else {
                if (move_max_count < 100 && i == move_max[move_max_count] && (i == 0 || i == tt - 1)) {
                    sleep_val[i] = 0;
                } else {
                    sleep_val[i] = 1;
                }
            }
        }

        int leave_flag = 0;
        int leave_offset = 0;
        int leave_count = 0;
        int leave_val_count = 0;
        int leave_val_offset_count = 0;
        int leave_val_cnt_count = 0;
        int leave_val_all_offset_count = 0;
        short[] leave_val_index = MyMallocShort(100);
        short[] leave_val_index_offset = MyMallocShort(100);
        int[] leave_val_index_cnt = MyMallocInt(100);
        int[] leave_val_all_offset = MyMallocInt(100);
        // 每个刻度内的离床位置与时长
        int ll;

        // Leave-bed scan per scale, in compacted indexes. It records the scale, the offset of its
        // first leave-bed sample within the scale, the span from first to last leave-bed sample
        // (in-bed gaps inside included) and the absolute start. Example with 10-sample scales:
        // leave-bed at 34 and 37 in scale 3 gives offset 4, span 4 and start 34.
        for (i = 0; i < tt; i++) {
            end_i = 0;
            start_i = 0;
            if (i < tt - 1) {
                for (ll = i * SLEEP_SCALE_INDEX; ll < SLEEP_SCALE_INDEX * i + SLEEP_SCALE_INDEX
                        && ll < len; ll++) {
                    if (btLeave[ll] > 0) {
                        leave_flag = 1;
                        leave_offset = ll % SLEEP_SCALE_INDEX;
                        start_i = ll;
                        break;
                    }
                }
                if (leave_flag == 1) {
                    for (ll = SLEEP_SCALE_INDEX * i + SLEEP_SCALE_INDEX - 1; ll >= SLEEP_SCALE_INDEX * i
                            && ll < len; ll--) {
                        if (btLeave[ll] > 0) {
                            end_i = ll;
                            break;
                        }
                    }
                    leave_count = end_i - start_i + 1;
                }
            } else {
                for (ll = i * SLEEP_SCALE_INDEX; ll < SLEEP_SCALE_INDEX * i + SLEEP_SCALE_INDEX + tt_res
                        && ll < len; ll++) {
                    if (btLeave[ll] > 0) {
                        leave_flag = 1;
                        // In the longer last scale, an offset past the first SLEEP_SCALE_INDEX
                        // samples gets SLEEP_SCALE_INDEX added back, because the remainder alone
                        // would wrap it. tt_res is below SLEEP_SCALE_INDEX, so one addition is
                        // enough.
                        if (ll - SLEEP_SCALE_INDEX * i >= SLEEP_SCALE_INDEX) {
                            leave_offset = ll % SLEEP_SCALE_INDEX + SLEEP_SCALE_INDEX;
                        } else {
                            leave_offset = ll % SLEEP_SCALE_INDEX;
                        }
                        start_i = ll;
                        break;
                    }
                }
                if (leave_flag == 1) {
                    for (ll = SLEEP_SCALE_INDEX * i + SLEEP_SCALE_INDEX + tt_res - 1; ll >= SLEEP_SCALE_INDEX * i
                            && ll < len; ll--) {
                        if (btLeave[ll] > 0) {
                            end_i = ll;
                            break;
                        }
                    }
                    leave_count = end_i - start_i + 1;
                }
            }
            // At most 100 leave-bed scales are recorded.
            if (leave_flag == 1 && leave_val_count < 100 && leave_val_offset_count < 100
                    && leave_val_cnt_count < 100 && leave_val_all_offset_count < 100) {
                leave_val_index[leave_val_count++] = (short) (i & 0xff);
                leave_val_index_offset[leave_val_offset_count++] = (short) (leave_offset & 0xff);
                leave_val_index_cnt[leave_val_cnt_count++] = leave_count;
                leave_val_all_offset[leave_val_all_offset_count++] = SLEEP_SCALE_INDEX * i + leave_offset;
            }
            leave_flag = 0;
            leave_offset = 0;
        }

        // Any scale containing a leave-bed sample is staged 0.
        for (i = 0; i < leave_val_count && i < 100; i++) {
            sleep_val[leave_val_index[i]] = 0;
        }

        /* ==============体动、清醒、变深或变浅========= */
        int tt_w = o / WAKE_SLEEP_SCALE_INDEX;// 清醒刻度整除数
        int cnt_over = 0;
        // Wake detection uses finer scales of WAKE_SLEEP_SCALE_INDEX samples over the same
        // compacted window of o samples, with no leftover scale. Each value is weighted movement
        // masked to 8 bits.
        short[] cnt_over_val = MyMallocShort(tt_w);// 翻身*2+体动;每个清醒刻度一个值
        for (i = 0; i < tt_w; i++) {
            for (ii = i * WAKE_SLEEP_SCALE_INDEX; ii < WAKE_SLEEP_SCALE_INDEX * i + WAKE_SLEEP_SCALE_INDEX
                    && ii < len; ii++) {
                if (btTurnOverWake[ii] > 0) {
                    cnt_over += btTurnOverWake[ii];
                }
            }
            cnt_over_val[i] = (short) (cnt_over & 0xff);
            cnt_over = 0;
        }

        int wake_cnt_index_val_count_1 = 0;
        short[] wake_cnt_index_val_1 = MyMallocShort(100);

        int wake_cnt_index_val_count_2 = 0;
        short[] wake_cnt_index_val_2 = MyMallocShort(100);

        int l_cnt = 0;
        // t_i is the last scale flagged by its own value and tmp_i the last flagged by the sliding
        // window; -2 keeps scale 0 clear of both adjacency tests.
        int t_i = -2;
        int tmp_i = -2;

        // Walks every wake scale except the last, since the pair tests below read scale i + 1.
        for (i = 0; i < tt_w - 1; i++) {
            int start_leave_i = 0;
            int end_leave_i = 0;
            if (l_cnt < 100) {
                // The current leave-bed scale, converted to wake-scale units, and the wake scale
                // after it are skipped. l_cnt moves on to the next leave-bed scale once the second
                // one is passed. Example: sleep scales of 20 and wake scales of 10 map leave-bed
                // scale 4 to wake scales 8 and 9.
                start_leave_i = leave_val_index[l_cnt] * SLEEP_SCALE_INDEX / WAKE_SLEEP_SCALE_INDEX;
                end_leave_i = leave_val_index[l_cnt] * SLEEP_SCALE_INDEX / WAKE_SLEEP_SCALE_INDEX + 1;
            }
            if ((l_cnt < leave_val_count) && (i >= start_leave_i && i <= end_leave_i)) {
                if (i == end_leave_i) {
                    l_cnt++;
                }

            } else {
                int l_flag;
                l_flag = 1;

                // A single busy scale counts as a little wake (8 to 11) or a big wake (12 and up)
                // only when the previous scale was not flagged. t_i is updated either way, so a
                // run of busy scales counts once. Example: scales 5, 6 and 7 all at 12 or more add
                // one big wake, at scale 5.
                if (cnt_over_val[i] >= 8 && cnt_over_val[i] < 12 && wake_cnt_index_val_count_1 < 100) {
                    // 一个刻度内体动>=8次并且小于12
                    if (i - t_i > 1 && i - 1 != tmp_i) {
                        wake_all_cnt_little++;
                        wake_cnt_index_val_1[wake_cnt_index_val_count_1++] = (short) (i & 0xff);
                    }
                    t_i = i;
                    l_flag = 0;
                } else if (cnt_over_val[i] >= 12 && wake_cnt_index_val_count_2 < 100) {
                    // 一个刻度内体动>=12
                    if (i - t_i > 1 && i - 1 != tmp_i) {
                        wake_all_cnt_big++;
                        wake_cnt_index_val_2[wake_cnt_index_val_count_2++] = (short) (i & 0xff);
                    }
                    t_i = i;
                    l_flag = 0;
                }

                // A scale that did not flag alone, but whose sum with the next scale reaches 8,
                // gets a sliding-window check. This is skipped if the scale before was already
                // window-flagged, or if the next scale starts or ends the current leave-bed skip.
                if (i > 0 && l_flag == 1 && i - 1 != tmp_i && i + 1 < tt_w && i + 1 != start_leave_i
                        && i + 1 != end_leave_i && cnt_over_val[i] + cnt_over_val[i + 1] >= 8) {
                    int cnt_turn_over = 0;
                    int cnt_turn_over_max = 0;

                    // 跨两个刻度的滑动窗口取最大体动
                    for (int s = 0; s < WAKE_SLEEP_SCALE_INDEX; s++) {
                        cnt_turn_over = 0;
                        // Slides a window across the pair one sample at a time. The inclusive end
                        // makes each window WAKE_SLEEP_SCALE_INDEX + 1 samples long, and the
                        // busiest window decides between a little and a big wake.
                        start_i = WAKE_SLEEP_SCALE_INDEX * i + s;
                        end_i = start_i + WAKE_SLEEP_SCALE_INDEX;
                        for (int jjj = start_i; jjj <= end_i && jjj < len; jjj++) {
                            cnt_turn_over += btTurnOverWake[jjj];
                        }
                        if (cnt_turn_over > cnt_turn_over_max) {
                            cnt_turn_over_max = cnt_turn_over;
                        }
                    }

                    // Window-based wakes set tmp_i, so the next scale cannot flag again, but they
                    // leave t_i alone.
                    if (cnt_turn_over_max >= 8 && cnt_turn_over_max < 12 && wake_cnt_index_val_count_1 < 100) {
                        wake_cnt_index_val_1[wake_cnt_index_val_count_1++] = (short) (i & 0xff);
                        wake_all_cnt_little++;
                        tmp_i = i;
                    } else if ((cnt_turn_over_max >= 12) && (wake_cnt_index_val_count_2 < 100)) {
                        wake_cnt_index_val_2[wake_cnt_index_val_count_2++] = (short) (i & 0xff);
                        wake_all_cnt_big++;
                        tmp_i = i;
                    }
                }
            }
        }

        // 小幅清醒按时段统计
        for (i = 0; i < wake_cnt_index_val_count_1 && i < 100; i++) {
            // Wake scale index times WAKE_SLEEP_SCALE_INDEX is the offset from sleep onset. Little
            // wakes up to OFFSET_5_5 go to the first segment, those up to OFFSET_8 to the second,
            // and later ones to neither.
            if (wake_cnt_index_val_1[i] * WAKE_SLEEP_SCALE_INDEX <= OFFSET_5_5) {
                wake_all_cnt_little_1++;
            } else if (wake_cnt_index_val_1[i] * WAKE_SLEEP_SCALE_INDEX > OFFSET_5_5
                    && wake_cnt_index_val_1[i] * WAKE_SLEEP_SCALE_INDEX <= OFFSET_8) {
                wake_all_cnt_little_2++;
            }
        }
        // 大幅清醒按时段统计
        for (i = 0; i < wake_cnt_index_val_count_2 && i < 100; i++) {
            // The same segment split for big wakes.
            if (wake_cnt_index_val_2[i] * WAKE_SLEEP_SCALE_INDEX <= OFFSET_5_5) {
                wake_all_cnt_big_1++;
            } else if (wake_cnt_index_val_2[i] * WAKE_SLEEP_SCALE_INDEX > OFFSET_5_5
                    && wake_cnt_index_val_2[i] * WAKE_SLEEP_SCALE_INDEX <= OFFSET_8) {
                wake_all_cnt_big_2++;
            }
        }
        /*
         * 把睡眠结果赋值给 SleepStages：0 清醒/离床；1 浅睡；2 REM；3 深睡；
         */
        int jj = 0;
        int cc = 0;
        // 睡眠曲线
        analysis.SleepStages = MyMallocByte(len);

        // Builds the per-sample curve. Samples from FallSleepPlot through len - LEAVE_OUT_TIME
        // inclusive take their scale's stage, with jj the current scale and cc the samples written
        // for it, SLEEP_SCALE_INDEX per scale. All samples outside that range are 0.
        for (i = 0; i < len; i++) {
            if (i >= FallSleepPlot && i <= len - LEAVE_OUT_TIME) {// 是否入睡
                if (jj < tt) {
                    analysis.SleepStages[i] = (byte) sleep_val[jj];
                    cc++;
                    if (cc == SLEEP_SCALE_INDEX) {
                        cc = 0;
                        jj++;
                        if (jj == tt) {
                            jj = 0;
                        }
                    }
                } else {
                    analysis.SleepStages[i] = 1;
                }
            } else {
                analysis.SleepStages[i] = 0;
            }
        }

        // Deep sleep right at onset is softened: the first 5 sleep samples become light.
        if (analysis.SleepStages[FallSleepPlot] == 3) {
            for (i = FallSleepPlot; i < FallSleepPlot + 5; i++) {
                analysis.SleepStages[i] = 1;
            }
        }

        // Deep sleep at the last sleep sample is softened as well: that sample and the 5 before it
        // become light.
        if (analysis.SleepStages[len - LEAVE_OUT_TIME] == 3) {
            for (i = len - LEAVE_OUT_TIME - 5; i <= len - LEAVE_OUT_TIME; i++) {
                analysis.SleepStages[i] = 1;
            }
        }

        // Only big wakes are carved into the curve, and the copy keeps at most 100 of them.
        int wake_cnt_index_val_count = wake_cnt_index_val_count_2;
        short[] wake_cnt_index_val = MyMallocShort(100);

        for (i = 0; i < wake_cnt_index_val_count && i < 100; i++) {
            wake_cnt_index_val[i] = wake_cnt_index_val_2[i];
        }

        // 第一个大幅清醒在起点时不计入次数
        if (wake_cnt_index_val_count > 0 && wake_cnt_index_val[0] == 0) {
            // A big wake in wake scale 0 sits at sleep onset, so it is taken out of the count.
            wake_all_cnt_big--;
        }

        int tmp_end_pos = 0;

        for (i = 0; i < wake_cnt_index_val_count && i < 100; i++) {
            // prev_i maps a big wake back to a recording index. Each big wake more than 10 samples
            // past the previous carved block, and not at scale 0, becomes 10 wake samples. Deep
            // sleep touching it is softened: 7 samples before and 8 after turn light. Example:
            // wake scale 3 with 10-sample wake scales and onset 40 gives wake at 70..79, light at
            // 63..69 if 69 was deep, and light at 80..87 if 80 was deep.
            int prev_i = wake_cnt_index_val[i] * WAKE_SLEEP_SCALE_INDEX + FallSleepPlot;
            if ((prev_i - tmp_end_pos > 10) && wake_cnt_index_val[i] != 0) {
                int next_i = prev_i + 10;
                tmp_end_pos = next_i;
                // 前半部分
                if (analysis.SleepStages[prev_i - 1] == 3) {
                    for (ii = prev_i - 1; ii > prev_i - (10 / 2 + 3) && ii < len; ii--) {
                        analysis.SleepStages[ii] = 1;
                    }
                }
                // 中间 10 个点置为清醒
                for (ii = prev_i; ii < next_i && ii < len; ii++) {
                    analysis.SleepStages[ii] = 0;
                }

                // 后半部分
                if (analysis.SleepStages[next_i] == 3) {// 下一个状态是深睡

                    for (ii = next_i; ii < next_i + (10 / 2 + 3) && ii < len; ii++) {
                        analysis.SleepStages[ii] = 1;
                    }

                }

                // If deep sleep resumes right after the softened stretch, at next_i + 8, the 10
                // samples from there are set deep, restoring a deep block after the wake.
                if (analysis.SleepStages[next_i + (10 / 2 + 3)] == 3) {
                    int zzz = 0;
                    int t_cc = 0;
                    for (ii = next_i + (10 / 2 + 3); ii < len && analysis.SleepStages[ii] == 3; ii++) {
                        t_cc++;
                        if (t_cc <= 5) {
                            for (zzz = next_i + (10 / 2 + 3); zzz < next_i + (10 / 2 + 3) + 10
                                    && zzz < len; zzz++) {
                                analysis.SleepStages[zzz] = 3;
                            }
                        }
                    }

                }

            }

        }

        // 离床纠正处理
        for (i = 0; i < leave_val_count && i < 100; i++) {
            // Leave-bed correction per recorded scale. start_leave_index maps the scale back to a
            // recording index, and the scale is rebuilt in three parts: the samples before the
            // leave, the leave span, and the rest up to all_end_index.
            int start_leave_index = leave_val_index[i] * SLEEP_SCALE_INDEX + FallSleepPlot;
            int all_end_index = start_leave_index + SLEEP_SCALE_INDEX;

            if (analysis.SleepStages[start_leave_index - 1] == 3) {
                // When deep sleep directly precedes a leave that starts within 2 samples of the
                // scale start, the 5 samples before it become light.
                if ((leave_val_index_offset[i]) <= 2) {
                    for (ii = start_leave_index - 1; ii > start_leave_index - 6; ii--) {
                        analysis.SleepStages[ii] = 1;
                    }
                }
            }

            // Samples before the leave copy the stage just before the scale, with deep downgraded
            // to light.
            for (ii = start_leave_index; ii < leave_val_index_offset[i] + start_leave_index && ii < len; ii++) {
                analysis.SleepStages[ii] = analysis.SleepStages[start_leave_index - 1] == 3 ? (byte) (1)
                        : analysis.SleepStages[start_leave_index - 1];
            }

            // The span from the first to the last leave-bed sample becomes wake.
            for (ii = start_leave_index + leave_val_index_offset[i]; ii < leave_val_index_offset[i]
                    + start_leave_index + leave_val_index_cnt[i] && ii < len; ii++) {
                analysis.SleepStages[ii] = 0;
            }

            int MoveChangFlag = 1;
            // After the leave, samples with movement stay wake until the first still sample; from
            // there on every sample is light, moving or not. btBodyMoveTurnOver is compacted,
            // hence the ii - FallSleepPlot index. The loop includes all_end_index, the first
            // sample of the next scale.
            for (ii = leave_val_index_offset[i] + start_leave_index + leave_val_index_cnt[i]; ii <= all_end_index; ii++) {
                if (btBodyMoveTurnOver[ii - FallSleepPlot] > 0) {
                    if (MoveChangFlag == 1) {
                        analysis.SleepStages[ii] = 0;
                    } else {
                        analysis.SleepStages[ii] = 1;
                    }
                } else {
                    MoveChangFlag = 0;
                    analysis.SleepStages[ii] = 1;
                }
            }

            // If movement lasted to the end of the scale, deep sleep in the following 5 samples
            // becomes light.
            if (MoveChangFlag == 1) {
                for (ii = all_end_index; ii < all_end_index + 5 && ii < len; ii++) {
                    if (analysis.SleepStages[ii] == 3) {
                        analysis.SleepStages[ii] = 1;
                    }
                }
            }

        }
        // 纠正完成，重新统计各种参数
        int deep_hrtnum_1 = 0;
        int deep_hrtnum_2 = 0;

        int over_hrtnum = 0;

        // Deep counts after correction: segment one up to OFFSET_5_5 samples past onset, segment
        // two up to OFFSET_8, and the overall count from onset to the end of the recording, wake
        // tail included.
        for (i = FallSleepPlot; i < len; i++) {
            if (i <= OFFSET_5_5 + FallSleepPlot && analysis.SleepStages[i] == 3) {
                deep_hrtnum_1++;
            }

            if (i > OFFSET_5_5 + FallSleepPlot && i <= OFFSET_8 + FallSleepPlot && analysis.SleepStages[i] == 3) {
                deep_hrtnum_2++;
            }

            if (analysis.SleepStages[i] == 3) {
                over_hrtnum++;
            }

        }

        // 计算深睡占比
        int perc_deep_len_1 = 0;
        int perc_deep_hrtnum_1 = 0;
        // Segment one's denominator shrinks to the samples left when the recording ends early.
        // Example: 45 deep samples in a 150-sample segment give 30%.
        if ((OFFSET_5_5 + FallSleepPlot) > len) {
            perc_deep_len_1 = len - FallSleepPlot;
        } else {
            perc_deep_len_1 = OFFSET_5_5;
        }

        if (perc_deep_len_1 != 0) {
            perc_deep_hrtnum_1 = (int) ((float) deep_hrtnum_1 * 100 / (float) perc_deep_len_1);
        }

        int perc_deep_len_2 = 0;
        int perc_deep_hrtnum_2 = 0;
        // When segment two is cut short and fewer than 60 samples remain, its percentage is set to
        // DEEP_PERCENT_MIN_2, so the deep check below adds no penalty for it.
        if ((OFFSET_8 + FallSleepPlot) > len) {
            perc_deep_len_2 = len - FallSleepPlot - OFFSET_5_5;
            if (perc_deep_len_2 < 60) {
                perc_deep_hrtnum_2 = DEEP_PERCENT_MIN_2;
            } else {
                perc_deep_hrtnum_2 = (int) ((float) deep_hrtnum_2 * 100 / (float) perc_deep_len_2);
            }

        } else {
            perc_deep_len_2 = OFFSET_8 - OFFSET_5_5;
            perc_deep_hrtnum_2 = (int) ((float) deep_hrtnum_2 * 100 / (float) perc_deep_len_2);
        }

        // The overall deep share is taken against the whole recording, not the sleep window.
        int perc_deep_hrtnum = (int) ((float) over_hrtnum * 100 / (float) len);

        // 统计深睡、浅睡、REM、清醒的时长

        int j;
        int DeepSleepPercCnt = 0;
        int LightSleepPercCnt = 0;
        int RemSleepPercCnt = 0;
        int WakeSleepPercCnt = 0;
        int DeepSleepPerc;
        int LightSleepPerc;
        int RemSleepPerc;
        int WakeSleepPerc;
        int LightAllTime;
        int RemAllTime;
        int DeepAllTime;
        int WakeAllTime;
        // Stage times are sample counts over the whole recording, including pre-sleep and tail
        // samples staged 0.
        for (j = 0; j < len; j++) {
            if (analysis.SleepStages[j] == 3) {
                DeepSleepPercCnt++;
            } else if (analysis.SleepStages[j] == 1) {
                LightSleepPercCnt++;
            } else if (analysis.SleepStages[j] == 2) {
                RemSleepPercCnt++;
            } else if (analysis.SleepStages[j] == 0) {
                WakeSleepPercCnt++;
            }
        }
        WakeAllTime = WakeSleepPercCnt;
        LightAllTime = LightSleepPercCnt;
        RemAllTime = RemSleepPercCnt;
        DeepAllTime = DeepSleepPercCnt;
        // 深睡、浅睡、REM、清醒的百分比
        DeepSleepPerc = (int) ((float) DeepSleepPercCnt * 100.0 / len + 0.5);
        RemSleepPerc = (int) ((float) RemSleepPercCnt * 100.0 / len + 0.5);
        LightSleepPerc = (int) ((float) LightSleepPercCnt * 100.0 / len + 0.5);
        WakeSleepPerc = 100 - DeepSleepPerc - RemSleepPerc - LightSleepPerc;

        // 评分 deduction
        double sleep_scale = 100;
        double heart_high_decrease_scale = ((double) 0);
        double heart_low_decrease_scale = ((double) 0);
        double breath_high_decrease_scale = ((double) 0);
        double breath_low_decrease_scale = ((double) 0);
        double breath_stop_decrease_scale = ((double) 0);
        double heart_stop_decrease_scale = ((double) 0);
        double sleep_time_decrease_scale = ((double) 0);
        double leave_bed_decrease_scale_1 = ((double) 0);
        double leave_bed_decrease_scale = ((double) 0);

        double wake_cnt_decrease_scale;
        double wake_cnt_decrease_little_scale_1 = ((double) 0);
        double wake_cnt_decrease_little_scale_2 = ((double) 0);
        double wake_cnt_decrease_big_scale_1 = ((double) 0);
        double wake_cnt_decrease_big_scale_2 = ((double) 0);

		/* 心率高 */
        if (heart_high_all_cnt > 0) {
            if (heart_high_all_cnt * HEART_HIGHT_DEDUCTION_VAL >= HEART_HIGHT_DEDUCTION_MAX)
                heart_high_decrease_scale = HEART_HIGHT_DEDUCTION_MAX;
            else
                heart_high_decrease_scale = (heart_high_all_cnt * HEART_HIGHT_DEDUCTION_VAL);
            sleep_scale -= heart_high_decrease_scale;
        }

		/* 心率低 */
        if (heart_low_all_cnt > 0) {
            if (heart_low_all_cnt * HEART_LOW_DEDUCTION_VAL >= HEART_LOW_DEDUCTION_MAX)
                heart_low_decrease_scale = HEART_LOW_DEDUCTION_MAX;
            else
                heart_low_decrease_scale = heart_low_all_cnt * HEART_LOW_DEDUCTION_VAL;
            sleep_scale -= heart_low_decrease_scale;
        }

		/* 呼吸高 */
        if (breath_high_all_cnt > 0) {
            if (breath_high_all_cnt * BREATH_HIGHT_DEDUCTION_VAL >= BREATH_HIGHT_DEDUCTION_MAX)
                breath_high_decrease_scale = BREATH_HIGHT_DEDUCTION_MAX;
            else
                breath_high_decrease_scale = breath_high_all_cnt * BREATH_HIGHT_DEDUCTION_VAL;
            sleep_scale -= breath_high_decrease_scale;
        }

		/* 呼吸低 */
        if (breath_low_all_cnt > 0) {
            if (breath_low_all_cnt * BREATH_LOW_DEDUCTION_VAL >= BREATH_LOW_DEDUCTION_MAX)
                breath_low_decrease_scale = BREATH_LOW_DEDUCTION_MAX;
            else
                breath_low_decrease_scale = breath_low_all_cnt * BREATH_LOW_DEDUCTION_VAL;
            sleep_scale -= breath_low_decrease_scale;
        }

		/* 呼吸暂停 */
        if (breath_stop_all_cnt > 0 && breath_stop_all_cnt <= 5) {
            // Breath stops cost VAL_1 per episode for 1 to 5 episodes and VAL_2 for more, under
            // one cap; only one of the two branches can apply.
            if (breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_1 >= BREATH_STOP_DEDUCTION_MAX)
                breath_stop_decrease_scale = BREATH_STOP_DEDUCTION_MAX;
            else
                breath_stop_decrease_scale = breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_1;
            sleep_scale -= breath_stop_decrease_scale;
        }

        if (breath_stop_all_cnt > 5) {
            if (breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_2 >= BREATH_STOP_DEDUCTION_MAX)
                breath_stop_decrease_scale = BREATH_STOP_DEDUCTION_MAX;
            else
                breath_stop_decrease_scale = breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_2;
            sleep_scale -= breath_stop_decrease_scale;
        }

		/* 心跳暂停 */
        if (heart_stop_all_cnt > 0) {
            if (heart_stop_all_cnt * HEART_STOP_DEDUCTION_VAL >= HEART_STOP_DEDUCTION_MAX)
                heart_stop_decrease_scale = HEART_STOP_DEDUCTION_MAX;
            else
                heart_stop_decrease_scale = heart_stop_all_cnt * HEART_STOP_DEDUCTION_VAL;
            sleep_scale -= heart_stop_decrease_scale;
        }

		/* 有效时长 */
        int sleep_valid_time = len - FallSleepPlot;

        // sleep_valid_time counts from onset to the end of the recording, wake tail included.
        // Below SLEEP_TIME_MIN it deducts per missing sample and clears md_is_sleep_time_long.
        // Above SLEEP_TIME_MAX it deducts per extra sample and sets that flag. Otherwise neither
        // changes.
        if (sleep_valid_time < SLEEP_TIME_MIN && sleep_valid_time > 0) {
            analysis.md_is_sleep_time_long = 0;
            if ((SLEEP_TIME_MIN - sleep_valid_time) * SLEEP_TIME_DEDUCTION_VAL_1 >= SLEEP_TIME_DEDUCTION_MAX) {
                sleep_time_decrease_scale = SLEEP_TIME_DEDUCTION_MAX;
            } else {
                sleep_time_decrease_scale = (SLEEP_TIME_MIN - sleep_valid_time)
                        * SLEEP_TIME_DEDUCTION_VAL_1;
            }
            sleep_scale -= sleep_time_decrease_scale;

        } else if (sleep_valid_time > SLEEP_TIME_MAX) {
            analysis.md_is_sleep_time_long = 1;
            if ((sleep_valid_time - SLEEP_TIME_MAX) * SLEEP_TIME_DEDUCTION_VAL_2 >= SLEEP_TIME_DEDUCTION_MAX)
                sleep_time_decrease_scale = SLEEP_TIME_DEDUCTION_MAX;
            else
                sleep_time_decrease_scale = (sleep_valid_time - SLEEP_TIME_MAX)
                        * SLEEP_TIME_DEDUCTION_VAL_2;
            sleep_scale -= sleep_time_decrease_scale;
        }

		/* 离床次数 */
        if (leave_bed_cnt > 0) {
            // Any leave-bed episode costs a flat 2 points, however many occurred.
            leave_bed_decrease_scale = 2;

            sleep_scale -= leave_bed_decrease_scale;
            leave_bed_decrease_scale_1 += leave_bed_decrease_scale;

        }

		/* 深睡比例 */
        double perc_deep_decrease_scale_1 = (double) (0);
        double perc_deep_decrease_scale_2 = (double) (0);

        // Deep-sleep deductions apply only when the overall deep share is 25% or less. Each
        // segment below its minimum costs a set amount per missing percentage point, with separate
        // caps per segment and a combined cap below.
        if (perc_deep_hrtnum <= 25) {
            if (perc_deep_hrtnum_1 < DEEP_PERCENT_MIN_1) {
                if (DEEP_PERCENT_DEDUCTION_VAL_1 * (DEEP_PERCENT_MIN_1 - perc_deep_hrtnum_1) >= DEEP_PERCENT_DEDUCTION_MAX_1)
                    perc_deep_decrease_scale_1 = DEEP_PERCENT_DEDUCTION_MAX_1;
                else
                    perc_deep_decrease_scale_1 = DEEP_PERCENT_DEDUCTION_VAL_1
                            * (DEEP_PERCENT_MIN_1 - perc_deep_hrtnum_1);

            }
            if (perc_deep_hrtnum_2 < DEEP_PERCENT_MIN_2) {
                if (DEEP_PERCENT_DEDUCTION_VAL_2 * (DEEP_PERCENT_MIN_2 - perc_deep_hrtnum_2) >= DEEP_PERCENT_DEDUCTION_MAX_2)
                    perc_deep_decrease_scale_2 = DEEP_PERCENT_DEDUCTION_MAX_2;
                else
                    perc_deep_decrease_scale_2 = DEEP_PERCENT_DEDUCTION_VAL_2
                            * (DEEP_PERCENT_MIN_2 - perc_deep_hrtnum_2);
            }
        }

        double perc_deep_decrease_scale = perc_deep_decrease_scale_1 + perc_deep_decrease_scale_2;

        if (perc_deep_decrease_scale > DEEP_PERCENT_DEDUCTION_MAX)
            perc_deep_decrease_scale = DEEP_PERCENT_DEDUCTION_MAX;

		/* 入睡期间体动翻身次数 */ // 减法
        double body_move_decrease_scale_1 = 0;
        double body_move_decrease_scale_2 = 0;

        // The movement deduction looks only at the weighted first-segment total above
        // BODY_MOVE_CNT; the second part stays 0.
        if (body_move_turn_over_all_cnt_plus_1 >= BODY_MOVE_CNT) {
            if ((body_move_turn_over_all_cnt_plus_1 - BODY_MOVE_CNT) * BODY_MOVE_INCREASE_VAL_1 >= BODY_MOVE_INCREASE_MAX)
                body_move_decrease_scale_1 = BODY_MOVE_INCREASE_MAX;
            else
                body_move_decrease_scale_1 = ((body_move_turn_over_all_cnt_plus_1 - BODY_MOVE_CNT) * BODY_MOVE_INCREASE_VAL_1);
        }

        double body_move_decrease_scale = body_move_decrease_scale_1 + body_move_decrease_scale_2;

		/* 起夜次数 */
        if (wake_all_cnt_little_1 > 0) {
            // Little and big wakes in each segment are charged at their own rates, and each term
            // and the total are capped at WAKE_ASLLEP_INCREASE_MAX.
            if (wake_all_cnt_little_1 * WAKE_LITTLE_INCREASE_VAL_1 >= WAKE_ASLLEP_INCREASE_MAX)
                wake_cnt_decrease_little_scale_1 = WAKE_ASLLEP_INCREASE_MAX;
            else
                wake_cnt_decrease_little_scale_1 = ((double) (wake_all_cnt_little_1) * WAKE_LITTLE_INCREASE_VAL_1);
        }

        if (wake_all_cnt_little_2 > 0) {
            if (wake_all_cnt_little_2 * WAKE_LITTLE_INCREASE_VAL_2 >= WAKE_ASLLEP_INCREASE_MAX)
                wake_cnt_decrease_little_scale_2 = WAKE_ASLLEP_INCREASE_MAX;
            else
                wake_cnt_decrease_little_scale_2 = ((double) (wake_all_cnt_little_2) * WAKE_LITTLE_INCREASE_VAL_2);
        }

        if (wake_all_cnt_big_1 > 0) {
            if (wake_all_cnt_big_1 * WAKE_BIG_INCREASE_VAL_1 >= WAKE_ASLLEP_INCREASE_MAX)
                wake_cnt_decrease_big_scale_1 = WAKE_ASLLEP_INCREASE_MAX;
            else
                wake_cnt_decrease_big_scale_1 = ((double) (wake_all_cnt_big_1) * WAKE_BIG_INCREASE_VAL_1);
        }

        if (wake_all_cnt_big_2 > 0) {
            if (wake_all_cnt_big_2 * WAKE_BIG_INCREASE_VAL_2 >= WAKE_ASLLEP_INCREASE_MAX)
                wake_cnt_decrease_big_scale_2 = WAKE_ASLLEP_INCREASE_MAX;
            else
                wake_cnt_decrease_big_scale_2 = ((double) (wake_all_cnt_big_2) * WAKE_BIG_INCREASE_VAL_2);
        }

        wake_cnt_decrease_scale = wake_cnt_decrease_little_scale_1 + wake_cnt_decrease_little_scale_2 + wake_cnt_decrease_big_scale_1
                + wake_cnt_decrease_big_scale_2;

        if (wake_cnt_decrease_scale > WAKE_ASLLEP_INCREASE_MAX)
            wake_cnt_decrease_scale = WAKE_ASLLEP_INCREASE_MAX;

        // A wake deduction above 10 is softened by more deep sleep: a deep share of 20–24% keeps
        // 90%, 25–29% keeps 80%, and 30% or more keeps 70%. Example: 20 points with 27% deep
        // becomes 16.
        if (wake_cnt_decrease_scale > 10) {
            if (perc_deep_hrtnum >= 20 && perc_deep_hrtnum < 25)
                wake_cnt_decrease_scale = wake_cnt_decrease_scale * 0.9;
            else if (perc_deep_hrtnum >= 25 && perc_deep_hrtnum < 30)
                wake_cnt_decrease_scale = wake_cnt_decrease_scale * 0.8;
            else if (perc_deep_hrtnum >= 30)
                wake_cnt_decrease_scale = wake_cnt_decrease_scale * 0.7;
        }

        // Deep, movement and wake deductions are pooled, and only 30% of any excess over 30
        // counts. Example: a pool of 50 deducts 30 + 20 × 0.3 = 36.
        if (perc_deep_decrease_scale + body_move_decrease_scale + wake_cnt_decrease_scale > 30) {
            sleep_scale -= (perc_deep_decrease_scale + body_move_decrease_scale + wake_cnt_decrease_scale - 30) * 0.3
                    + 30;
        } else {
            sleep_scale -= (perc_deep_decrease_scale + body_move_decrease_scale + wake_cnt_decrease_scale);
        }

		/* 入睡时长 */
        double fall_asleep_time_decrease_scale = 0;

        // Onset later than FALL_ASLLEP_TIME samples into the recording costs a set amount per
        // extra sample, capped.
        if (fall_asleep_time_all_cnt > FALL_ASLLEP_TIME) {
            if ((fall_asleep_time_all_cnt - FALL_ASLLEP_TIME) * FALL_ASLLEP_INCREASE_VAL >= FALL_ASLLEP_INCREASE_MAX)
                fall_asleep_time_decrease_scale = FALL_ASLLEP_INCREASE_MAX;
            else
                fall_asleep_time_decrease_scale = ((fall_asleep_time_all_cnt - FALL_ASLLEP_TIME) * FALL_ASLLEP_INCREASE_VAL);

            sleep_scale -= fall_asleep_time_decrease_scale;
        }

		/* 入睡时间 */
        double start_time_decrease_scale = 0;

        // Start-time deduction. Starts from 23:01 to 23:59 are charged for the minutes past 23:00.
        // Starts from 00:00 through 12:59 are charged for the minutes since 23:00 the evening
        // before, (hour + 1) × 60 + min; 01:15 gives 135 minutes times START_SLEEP_INCREASE_VAL,
        // capped. Starts from 13:00 to 23:00 cost nothing.
        if (hour == 23 && min > 0 && min < 60) {
            if (min * START_SLEEP_INCREASE_VAL >= START_SLEEP_INCREASE_MAX)
                start_time_decrease_scale = START_SLEEP_INCREASE_MAX;
            else
                start_time_decrease_scale = min * START_SLEEP_INCREASE_VAL;

            sleep_scale -= start_time_decrease_scale;
        }

        if (hour >= 0 && hour <= 12) {
            if (((hour + 1) * 60 + min) * START_SLEEP_INCREASE_VAL >= START_SLEEP_INCREASE_MAX)
                start_time_decrease_scale = START_SLEEP_INCREASE_MAX;
            else
                start_time_decrease_scale = ((hour + 1) * 60 + min) * START_SLEEP_INCREASE_VAL;

            sleep_scale -= start_time_decrease_scale;

        }

		/* 减分分段压缩 */
		double deduct_scale = 100 - sleep_scale;

		// Total deductions above 100 are compressed by a band factor; totals of 100 or less pass
		// unchanged. Examples: 110 becomes 88 (score 12), 140 becomes 98 (score 2), and 350
		// becomes 115.5, a negative score that is clamped to 0 below.
		if (deduct_scale > 100 && deduct_scale <= 120) {
			deduct_scale = deduct_scale * 0.8;
		} else if (deduct_scale > 120 && deduct_scale <= 150)
			deduct_scale = deduct_scale * 0.7;
		else if (deduct_scale > 150 && deduct_scale <= 170)
			deduct_scale = deduct_scale * 0.6;
		else if (deduct_scale > 170 && deduct_scale <= 200)
			deduct_scale = deduct_scale * 0.5;
		else if (deduct_scale > 200 && deduct_scale <= 250)
			deduct_scale = deduct_scale * 0.4;
		else if (deduct_scale > 250 && deduct_scale <= 300)
			deduct_scale = deduct_scale * 0.3;
		else if (deduct_scale > 300)
			deduct_scale = deduct_scale * 0.33;

		sleep_scale = (100 - deduct_scale);
		// Rounds half up; a score below 0 is floored at 0.
		int s_scale = (int) (sleep_scale + 0.5);

        if (s_scale < 0) {
            s_scale = 0;
        }

		/* 睡眠质量赋值 */
        analysis.MdAverHeartRate = (short) AverHeartRate;
        analysis.MdAverBreathRate = (short) AverBreathRate;
        analysis.MdFallasleepTime = (short) FallSleepPlot;
        analysis.MdWakeUpTime = (short) LEAVE_OUT_TIME;
        analysis.MdLeaveBedCnt = (short) leave_bed_cnt;
        analysis.MdTurnOverCnt = (short) trun_ove_all_cnt;
        analysis.MdBodyMoveCnt = (short) body_move_all_cnt;
        analysis.MdHeartStopCnt = (short) heart_stop_all_cnt;
        analysis.MdBreathStopCnt = (short) breath_stop_all_cnt;
        analysis.MdDeepSleepPerc = (short) DeepSleepPerc;
        analysis.MdRemSleepPerc = (short) RemSleepPerc;
        analysis.MdLightSleepPerc = (short) LightSleepPerc;
        analysis.MdWakeSleepPerc = (short) WakeSleepPerc;
        analysis.MdWakeAllTime = (short) WakeAllTime;
        analysis.MdLightAllTime = (short) LightAllTime;
        analysis.MdRemAllTime = (short) RemAllTime;
        analysis.MdDeepAllTime = (short) DeepAllTime;
        // Reported wake episodes are big wakes plus leave-bed episodes.
        analysis.MdWakeAllTimes = (short) (wake_all_cnt_big + leave_bed_cnt);
        analysis.MdBreathStopAllTime = BreathStopAllTime;
        analysis.MdHeartStopAllTime = HeartStopAllTime;
        analysis.MdLeaveBedAllTime = LeaveBedAllTime;
        analysis.MdHeartRateMax = (short) HeartRateMax;
        analysis.MdBreathRateMax = (short) BreathRateMax;
        analysis.MdHeartRateMin = (short) HeartRateMin;
        analysis.MdBreathRateMin = (short) BreathRateMin;
        analysis.MdHeartRateHigthAllTime = (short) heart_high_all_cnt;
        analysis.MdHeartRateLowAllTime = (short) heart_low_all_cnt;
        analysis.MdBreathRateHigthAllTime = (short) breath_high_all_cnt;
        analysis.MdBreathRateLowAllTime = (short) breath_low_all_cnt;
        // Sleep time excludes both the pre-sleep samples and the wake tail.
        analysis.mdSleepAllTime = (short) (len - FallSleepPlot - LEAVE_OUT_TIME);

		// 没有大幅清醒只有小幅清醒时，清醒扣分计入体动扣分
		if (wake_all_cnt_big <= 0 && wake_all_cnt_little > 0) {
			// With only little wakes, their deduction is reported under body movement instead. The
			// score is not affected, since it was computed above.
			body_move_decrease_scale += wake_cnt_decrease_scale;
			wake_cnt_decrease_scale = ((double) (0));
		}

		// Each deduction is turned into an integer by DoubleChangInt, and nox_scale is 100 minus
		// their sum. Because of compression and caps, nox_scale can fall below s_scale.
		int nox_heart_stop_decrease_scale = DoubleChangInt(heart_stop_decrease_scale);
		int nox_breath_stop_decrease_scale = DoubleChangInt(breath_stop_decrease_scale);
		int nox_leave_bed_decrease_scale = DoubleChangInt(leave_bed_decrease_scale_1);
		int nox_wake_cnt_decrease_scale = DoubleChangInt(wake_cnt_decrease_scale);
		int nox_heart_high_decrease_scale = DoubleChangInt(heart_high_decrease_scale);
		int nox_heart_low_decrease_scale = DoubleChangInt(heart_low_decrease_scale);
		int nox_breath_high_decrease_scale = DoubleChangInt(breath_high_decrease_scale);
		int nox_breath_low_decrease_scale = DoubleChangInt(breath_low_decrease_scale);
		int nox_sleep_time_decrease_scale = DoubleChangInt(sleep_time_decrease_scale);
		int nox_body_move_decrease_scale = DoubleChangInt(body_move_decrease_scale);
		int nox_perc_deep_decrease_scale = DoubleChangInt(perc_deep_decrease_scale);
		int nox_fall_asleep_time_decrease_scale = DoubleChangInt(fall_asleep_time_decrease_scale);
		int nox_start_time_decrease_scale = DoubleChangInt(start_time_decrease_scale);

		int nox_scale = 100 - nox_heart_stop_decrease_scale - nox_breath_stop_decrease_scale
				- nox_leave_bed_decrease_scale - nox_wake_cnt_decrease_scale - nox_heart_high_decrease_scale
				- nox_heart_low_decrease_scale - nox_breath_high_decrease_scale - nox_breath_low_decrease_scale
				- nox_sleep_time_decrease_scale - nox_body_move_decrease_scale - nox_perc_deep_decrease_scale
				- nox_fall_asleep_time_decrease_scale - nox_start_time_decrease_scale;

		// scale_diff is how far the integer items must shrink to add up to s_scale. The first loop
		// takes one point per round from each softer item still at 2 or more, in fixed order, for
		// up to 101 rounds, so no item drops below 1 here. Example: a diff of 5 with heart-high 3
		// and body-move 4 ends after three rounds with both at 1.
		int scale_diff = s_scale - nox_scale;// 需要的扣分
		// diff_flag 为 1 表示第一轮还没有减少任何扣分项
		int diff_flag = 1;
		int diff_cnt = 0;
		if (scale_diff > 0) {
			do {
				if (nox_heart_high_decrease_scale >= 2 && scale_diff > 0) {
					nox_heart_high_decrease_scale--;
					scale_diff--;
					diff_flag = 0;
				}

				if (nox_heart_low_decrease_scale >= 2 && scale_diff > 0) {
					nox_heart_low_decrease_scale--;
					scale_diff--;
					diff_flag = 0;
				}

				if (nox_breath_high_decrease_scale >= 2 && scale_diff > 0) {
					nox_breath_high_decrease_scale--;
					scale_diff--;
					diff_flag = 0;
				}

				if (nox_breath_low_decrease_scale >= 2 && scale_diff > 0) {
					nox_breath_low_decrease_scale--;
					scale_diff--;
					diff_flag = 0;
				}

				if (nox_sleep_time_decrease_scale >= 2 && scale_diff > 0) {
					nox_sleep_time_decrease_scale--;
					scale_diff--;
					diff_flag = 0;
				}

				if (nox_body_move_decrease_scale >= 2 && scale_diff > 0) {
					nox_body_move_decrease_scale--;
					scale_diff--;
					diff_flag = 0;
				}

				if (nox_perc_deep_decrease_scale >= 2 && scale_diff > 0) {
					nox_perc_deep_decrease_scale--;
					scale_diff--;
					diff_flag = 0;
				}

				if (nox_fall_asleep_time_decrease_scale >= 2 && scale_diff > 0) {
					nox_fall_asleep_time_decrease_scale--;
					scale_diff--;
					diff_flag = 0;
				}

				if (nox_start_time_decrease_scale >= 2 && scale_diff > 0) {
					nox_start_time_decrease_scale--;
					scale_diff--;
					diff_flag = 0;
				}
				// diff_flag stays 1 only when the first round found nothing to take; that ends
				// this loop and hands the difference to the stop, leave-bed and wake items below.
				// Once anything was taken, the loop runs until the difference is gone or the round
				// limit is reached.
				if (diff_flag == 1) {
					break;
				}
				diff_cnt++;
			} while (diff_cnt <= 100 && scale_diff != 0);
		}

		diff_cnt = 0;
		// Second loop: the same one-point rounds over heart stop, breath stop, leave bed and wake,
		// again stopping each item at 1.
		if (diff_flag == 1 && scale_diff > 0) {
			do {
				if (nox_heart_stop_decrease_scale >= 2 && scale_diff > 0) {
					nox_heart_stop_decrease_scale--;
					scale_diff--;
				}
				if (nox_breath_stop_decrease_scale >= 2 && scale_diff > 0) {
					nox_breath_stop_decrease_scale--;
					scale_diff--;
				}
				if (nox_leave_bed_decrease_scale >= 2 && scale_diff > 0) {
					nox_leave_bed_decrease_scale--;
					scale_diff--;
				}
				if (nox_wake_cnt_decrease_scale >= 2 && scale_diff > 0) {
					nox_wake_cnt_decrease_scale--;
					scale_diff--;
				}
				diff_cnt++;
			} while (diff_cnt <= 100 && scale_diff != 0);
		}
		// Recomputed from the adjusted items, so the reported score equals 100 minus the reported
		// deductions. It can still differ from s_scale if the items could not absorb all of
		// scale_diff.
		nox_scale = 100 - nox_heart_stop_decrease_scale - nox_breath_stop_decrease_scale
				- nox_leave_bed_decrease_scale - nox_wake_cnt_decrease_scale - nox_heart_high_decrease_scale
				- nox_heart_low_decrease_scale - nox_breath_high_decrease_scale - nox_breath_low_decrease_scale
				- nox_sleep_time_decrease_scale - nox_body_move_decrease_scale - nox_perc_deep_decrease_scale
				- nox_fall_asleep_time_decrease_scale - nox_start_time_decrease_scale;

		// 赋值各个扣分, 计算得分
		analysis.md_heart_stop_decrease_scale = (short) (0xffff & (nox_heart_stop_decrease_scale));
		analysis.md_breath_stop_decrease_scale = (short) (0xffff & (nox_breath_stop_decrease_scale));
		analysis.md_leave_bed_decrease_scale = (short) (0xffff & (nox_leave_bed_decrease_scale));
		analysis.md_wake_cnt_decrease_scale = (short) (0xffff & (nox_wake_cnt_decrease_scale));
		analysis.md_heart_high_decrease_scale = (short) (0xffff & (nox_heart_high_decrease_scale));
		analysis.md_heart_low_decrease_scale = (short) (0xffff & (nox_heart_low_decrease_scale));
		analysis.md_breath_high_decrease_scale = (short) (0xffff & (nox_breath_high_decrease_scale));
		analysis.md_breath_low_decrease_scale = (short) (0xffff & (nox_breath_low_decrease_scale));
		analysis.md_sleep_time_decrease_scale = (short) (0xffff & (nox_sleep_time_decrease_scale));
		analysis.md_body_move_decrease_scale = (short) (0xffff & (nox_body_move_decrease_scale));
		analysis.md_perc_deep_decrease_scale = (short) (0xffff & (nox_perc_deep_decrease_scale));
		analysis.md_fall_asleep_time_decrease_scale = (short) (0xffff & (nox_fall_asleep_time_decrease_scale));
		analysis.md_start_time_decrease_scale = (short) (0xffff & (nox_start_time_decrease_scale));
		// QualityScale is the reconciled nox_scale, not s_scale.
		analysis.QualityScale = (short) (0xffff & (nox_scale));

        return analysis;
    }
}
