/*
 * Turns a night of per-minute breath rate, heart rate and status readings into a SleepAnalysis
 * report that holds event totals, a stage value per minute and a quality score. SleepAnaly unpacks
 * the bytes, and for records under 180 entries it only tallies totals. For longer records it
 * splits the statuses into turn-over, body-move and leave series and finds the sleep span:
 * get_fall_sleep_plot gives the onset, and get_wake_up_plot gives the end by running
 * get_fall_sleep_plot on time-reversed copies, capped by the onset. Both searches run twice, the
 * second time with a heart-rate average taken over the first span, and the end result lives in the
 * inherited LEAVE_OUT_TIME field that the rest of SleepAnaly reads. The span is then cut into
 * segments and windows to mark movement peaks, deep sleep, leave and wakes, expanded back to one
 * stage per minute, and scored by subtracting capped penalties from 100.
 */
package com.pelrerex.impi.reston;

import com.pelrerex.SleepAnalysis;
import com.pelrerex.SleepHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Onset and wake searches plus the full analysis, built on SleepHelper's thresholds, deduction
 * constants and allocation helpers. SleepAnaly writes the wake result into the inherited
 * LEAVE_OUT_TIME field and reads it back, so a call both reads and changes that field on the
 * instance.
 */
public class RestOnHelper extends SleepHelper {
	/**
	 * Major and minor parts of the version string that getVersionCode joins with a dot, giving
	 * "3.8".
	 */
	public static final int VER_MAJOR = 3;
	public static final int VER_MINOR = 8;

	@Override
	public String getVersionCode() {
		return VER_MAJOR + "." + VER_MINOR;
	}


	/**
	 * Returns the entry index where sleep is judged to begin, working through four stages in
	 * order: skip a leave-bed run near the start, skip minutes whose heart rate stays above 110%
	 * of AvgHeartRate, check turn-overs right after that point, then search for the first window
	 * with no turn-over, leave or heavy body movement. btLeave fixes len and must hold at least 30
	 * entries, and the other arrays must be at least as long. get_wake_up_plot also calls this on
	 * reversed data, so a change here moves both ends of the sleep span.
	 */
	public int get_fall_sleep_plot(short[] TurnOver, short[] btBodyMove, short[] btLeave, short[] heartRateAry,
			float AvgHeartRate) {

		int len = btLeave.length;
		int fall_sleep_plot = 0;

		// Finds the last leave-bed entry among the first 30. For example, with btLeave[0..12] > 0
		// and the rest 0, this ends at 12. With no leave in the first 30 entries it stays 0.
		int last_leave_bed_30s_plot = 0;
		for (int i = 0; i < 30; i++) {
			if (btLeave[i] > 0) {
				last_leave_bed_30s_plot = i;
			}
		}

		// Moves one past the first in-bed entry at or after that point, so the leave run at 0..12
		// gives 14 and a record with no early leave gives 1. If the leave lasts to the end, the
		// value from the first loop stands.
		for (int i = last_leave_bed_30s_plot; i < len; i++) {
			if (btLeave[i] <= 0) {
				last_leave_bed_30s_plot = i + 1;
				break;
			}
		}


		fall_sleep_plot = last_leave_bed_30s_plot;
		// For an average of 60 the limit is 66. Comparisons below use >=, so a window averaging
		// exactly 66 still counts as raised.
		float AvgHeartRateUp = AvgHeartRate * 1.1f;
		for (int i = fall_sleep_plot; i < len; i++) {
			int start_i = i;
			int end_i = start_i + 5;

			int cnt = 0;
			int cnt_avg_rate = 0;
			float AvgRate = 0.0f;
			// Averages only the non-zero readings in the 5 entries from i. Readings 70, 68, 0, 72,
			// 66 give 276 / 4 = 69, which is at or above a limit of 66, so the point moves on. A
			// window of all zeros, or one past the end, averages 0 and counts as calm.
			for (int j = start_i; j < end_i && j < len; j++) {
				if (heartRateAry[j] != 0) {
					cnt += heartRateAry[j];
					cnt_avg_rate++;
				}
			}
			if (cnt_avg_rate != 0) {
				AvgRate = cnt / (float) cnt_avg_rate;
			}

			// fall_sleep_plot keeps pace with i on both branches, so it stops at the first calm
			// point.
			if (AvgRate >= AvgHeartRateUp) {
				fall_sleep_plot++;
			} else {
				// A calm window alone does not end the search: the two following 5-entry windows,
				// [i+5, i+10) and [i+10, i+15), are averaged the same way. If either one reaches
				// the limit the point keeps moving, and only three calm windows in a row stop it
				// at i.
				int NextAvgFlag = 0;
				cnt = 0;
				cnt_avg_rate = 0;
				AvgRate = 0.0f;
				for (int j = end_i; j < (end_i + 5) && j < len; j++) {
					if (heartRateAry[j] != 0) {
						cnt += heartRateAry[j];
						cnt_avg_rate++;
					}
				}
				if (cnt_avg_rate != 0) {
					AvgRate = cnt / (float) cnt_avg_rate;
				}
				if (AvgRate >= AvgHeartRateUp) {
					NextAvgFlag = 1;
				}

				cnt = 0;
				cnt_avg_rate = 0;
				AvgRate = 0.0f;
				for (int j = end_i + 5; j < (end_i + 10) && j < len; j++) {
					if (heartRateAry[j] != 0) {
						cnt += heartRateAry[j];
						cnt_avg_rate++;
					}
				}
				if (cnt_avg_rate != 0) {
					AvgRate = cnt / (float) cnt_avg_rate;
				}
				if (AvgRate >= AvgHeartRateUp) {
					NextAvgFlag = 1;
				}

				if (NextAvgFlag == 0) {
					break;
				}
				fall_sleep_plot++;
			}
		}


		// Only the first 6-entry window, starting at fall_sleep_plot, decides this value, because
		// both branches end the loop. If it holds more than one turn-over, last_turn_offset stays
		// 0. Otherwise it becomes fall_sleep_plot, or one past it when that entry itself has a
		// turn-over. The sum stops at the first leave entry, so turn-overs after a leave inside
		// the window are not counted. When fall_sleep_plot is already at len the value stays 0.
		int last_turn_offset = 0;
		for (int i = fall_sleep_plot; i < len; i++) {
			int start_i = i;
			int end_i = start_i + 6;

			int HaveLeaveFlag = 0;
			int TurnOverCnt = 0;

			for (int j = start_i; j < end_i && j < len; j++) {
				TurnOverCnt += TurnOver[j];
				if (btLeave[j] > 0) {
					HaveLeaveFlag = 0;
					break;
				}
			}
			if (TurnOverCnt > 1) {
				break;
			} else {
				if (HaveLeaveFlag == 0) {
					if (TurnOver[start_i] > 0) {
						last_turn_offset = start_i + 1;
					} else {
						last_turn_offset = start_i;
					}
					break;
				}
			}
		}


		// Searches from last_turn_offset for the first start point whose next 6 entries hold no
		// turn-over, whose next 14 hold no leave, and whose two 7-entry body-move sums are both
		// under 4. That start point becomes NextSleepPlot.
		int NextSleepPlot = 0;
		for (int i = 0; i < len; i++) {
			int SleepCheckFlag = 0;
			int start_last_turn_offset = last_turn_offset;
			int turn_offset = last_turn_offset;

			while (true) {

				// Body-move sums are filled in only when the 6-entry window has no turn-over.
				// After a turn-over they stay 0, so the body-move test below cannot fire on that
				// pass.
				int turn_over_flag = 0;
				int body_move_cnt_2min = 0;
				int body_move_cnt_2min_next = 0;
				for (int k = start_last_turn_offset; k < (start_last_turn_offset + 6) && k < len; k++) {
					if (TurnOver[k] > 0) {
						turn_over_flag = 1;
						break;
					}
				}

				// 无翻身时统计体动并检查离床
				if (turn_over_flag == 0) {
					for (int k = start_last_turn_offset; k < (start_last_turn_offset + 7) && k < len; k++) {
						body_move_cnt_2min += btBodyMove[k];
					}
					for (int k = start_last_turn_offset + 7; k < (start_last_turn_offset + 14) && k < len; k++) {
						body_move_cnt_2min_next += btBodyMove[k];
					}

					// A leave anywhere in the 14 entries is handled like a turn-over. It blocks
					// the start point and sends the search through the turn_offset step.
					for (int k = start_last_turn_offset; k < (start_last_turn_offset + 14) && k < len; k++) {
						if (btLeave[k] > 0) {
							turn_over_flag = 1;
						}
					}
				}

				int body_move_cnt_flag = 0;
				// Either 7-entry half reaching 4 is enough. For example, body moves of 1, 2 and 1
				// within [s, s+7) sum to 4, which rejects s even if the next half is still.
				if (body_move_cnt_2min >= 4 || body_move_cnt_2min_next >= 4) {
					body_move_cnt_flag = 1;
					turn_over_flag = 1;
				}

				// 满足入睡条件
				if (turn_over_flag == 0 && body_move_cnt_flag == 0) {
					SleepCheckFlag = 1;
					NextSleepPlot = start_last_turn_offset;
					break;
				} else {
					if (turn_over_flag == 1) {
						// Looks back from s+5 to s for the last turn-over and puts turn_offset one
						// past it. If there is none, turn_offset keeps its earlier value.
						for (int k = start_last_turn_offset + 6 - 1; k >= start_last_turn_offset && k < len; k--) {
							if (TurnOver[k] > 0) {
								turn_offset = k + 1;
								break;
							}
						}
					}
					// Heavy body movement jumps the start 6 entries ahead. Otherwise the start
					// goes one past turn_offset: with s = 20 and a turn-over at 23, turn_offset is
					// 24 and the next start is 25.
					if (body_move_cnt_flag == 1) {
						start_last_turn_offset = start_last_turn_offset + 6;
					} else {
						start_last_turn_offset = turn_offset + 1;
						turn_offset = start_last_turn_offset;
					}
					// When no full 6-entry window fits before the end, the search gives up and
					// reports len - 1.
					if (start_last_turn_offset + 6 >= len) {
						SleepCheckFlag = 0;
						turn_over_flag = 0;
						NextSleepPlot = len - 1;
						break;
					}
				}
				if (turn_over_flag == 1) {
					continue;
				}
			}

			// Each pass of the outer loop starts again from the same last_turn_offset, so the
			// search result is the same on every pass. The loop ends as soon as a start point is
			// accepted.
			if (SleepCheckFlag == 1) {
				break;
			}
		}
		// A start point of 0 is not used as is: it is replaced by 10.
		if (NextSleepPlot == 0) {
			NextSleepPlot = 10;
		}

		// A leave run near the start outranks the search. With the leave point at 14 and a search
		// result of 10, the function returns 19.
		if (last_leave_bed_30s_plot > NextSleepPlot) {
			NextSleepPlot = last_leave_bed_30s_plot + 5;
		}

		return NextSleepPlot;
	}

	/**
	 * Returns how many trailing entries follow the end of sleep, so the sleep span ends at index
	 * len - result. It cuts the record at the last leave transition near the end, reverses
	 * everything before the cut, and lets get_fall_sleep_plot find the first settled point counted
	 * back from that cut. The result is at least 5.
	 */
	@Override
	public int get_wake_up_plot(short[] btTurnOver, short[] btBodyMove, short[] btLeave, short[] heartRateAry,
			int FallSleepPlot, float AvgHeartRate) {

		int WakeSleepPlot = 0;

		int len = btTurnOver.length;

		// Reads btLeave[len - 30], so the record needs at least 30 entries. SleepAnaly calls this
		// only for records of at least 180. If that entry is a leave, the scan goes back to the
		// first in-bed entry before it. Otherwise it goes forward to the first leave in the last
		// 30 entries.
		if (btLeave[len - 30] > 0) {
			// The backward scan stops above index 0. If every entry from len - 30 down to 1 is a
			// leave, WakeSleepPlot stays 0.
			for (int i = len - 30; i > 0; i--) {
				if (btLeave[i] <= 0) {
					WakeSleepPlot = i;
					break;
				}
			}
		} else {
			for (int i = len - 30; i < len; i++) {
				if (btLeave[i] > 0) {
					WakeSleepPlot = i;
					break;
				}
			}
		}

		// NewWakePlot counts the entries from the cut to the end plus one, or is 1 when no cut was
		// found. With len = 480 and a leave found at 470, NewWakePlot is 11 and the copies start
		// at original index 469.
		int NewWakePlot = 1;
		if (WakeSleepPlot > 0) {
			NewWakePlot = len - WakeSleepPlot + 1;
		}

		int __len = len;

		int __index = 0;
		// Each copy holds the entries from len - NewWakePlot down to 0 in reverse order, so
		// reversed index 0 is the entry just before the cut. The arrays still have length len, and
		// the entries past the copied part are left as MyMallocShort returned them.
		// get_fall_sleep_plot reads them too, because it takes len from btLeave.length.
		short[] __btTurnOver = MyMallocShort(__len);
		for (int i = (__len - NewWakePlot); i >= 0; i--) {
			__btTurnOver[__index++] = btTurnOver[i];
		}

		__index = 0;
		short[] __btBodyMove = MyMallocShort(__len);
		for (int i = (__len - NewWakePlot); i >= 0; i--) {
			__btBodyMove[__index++] = btBodyMove[i];
		}

		__index = 0;
		short[] __btLeave = MyMallocShort(__len);
		for (int i = (__len - NewWakePlot); i >= 0; i--) {
			__btLeave[__index++] = btLeave[i];
		}

		__index = 0;
		short[] __heartRateAry = MyMallocShort(__len);
		for (int i = (__len - NewWakePlot); i >= 0; i--) {
			__heartRateAry[__index++] = heartRateAry[i];
		}

		int __WakeSleepPlot = get_fall_sleep_plot(__btTurnOver, __btBodyMove, __btLeave, __heartRateAry, AvgHeartRate);
		// Caps the reversed distance at len - FallSleepPlot, so the end search cannot run back
		// further than the onset allows.
		if (__WakeSleepPlot >= (len - FallSleepPlot)) {
			__WakeSleepPlot = len - FallSleepPlot;
		}

		// Converts the reversed index back to a count from the end. With NewWakePlot = 11 and a
		// reversed result of 20, the function returns 31. The span then ends at 480 - 31 = 449,
		// which is original index 469 - 20.
		WakeSleepPlot = __WakeSleepPlot + NewWakePlot;
		if (WakeSleepPlot < 5) {
			WakeSleepPlot = 5;
		}

		return WakeSleepPlot;
	}

	/**
	 * 睡眠分析新
	 * 
	 * @param start_time        起始时间，单位s
	 * @param timezone          时区,单位s
	 * @param sex               性别:0女1男
	 * @param offset            偏移量 可正可负
	 * @param _breathRateAry    每分钟呼吸率
	 * @param _heartRateAry     每分钟心跳
	 * @param _statusAry        状态数据（每分钟一个）
	 * @param _statusValueAry   状态数据（每分钟一个）对应的状态值
	 */
	@Override
	public SleepAnalysis SleepAnaly(long start_time, int timezone, int sex,
			int offset, byte[] _breathRateAry, byte[] _heartRateAry,
			byte[] _statusAry, byte[] _statusValueAry) throws IOException {

		// The & 0xFF makes each byte an unsigned value from 0 to 255. The copy loop runs to the
		// heart-rate length, so the other three inputs must be at least that long. mdLength and
		// len below come from the breath-rate length.
		short[] breathRateAry = new short[_breathRateAry.length];
		short[] heartRateAry = new short[_heartRateAry.length];
		short[] statusAry = new short[_statusAry.length];
		short[] statusValueAry = new short[_statusValueAry.length];

		for (int i = 0; i < _heartRateAry.length; i++) {
			breathRateAry[i] = (short) (_breathRateAry[i] & 0xFF);
			heartRateAry[i] = (short) (_heartRateAry[i] & 0xFF);
			statusAry[i] = (short) (_statusAry[i] & 0xFF);
			statusValueAry[i] = (short) (_statusValueAry[i] & 0xFF);
		}

		SleepAnalysis sleep = new SleepAnalysis();
		int mdLength = breathRateAry.length;
		// Records under 180 entries skip onset, wake, stage and score work, and return only
		// totals, extremes and averages over every entry.
		if (mdLength < 180) { // 小于3小时,只做基本统计
			int i = 0;
			int last_status = -1;
			// Starting at -5 lets a leave at index 0 count as a new episode, because 0 - (-5) = 5
			// is above 4.
			int LastLeaveBedIndex = -5;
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

			// Minimums start at 200 and fall only on minutes not excluded below. If every minute
			// is excluded, 200 is reported.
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

			for (i = 0; i < mdLength; i++) {
				// 计算翻身、体动
				MdTurnOverCnt += statusAry[i] == 6 ? statusValueAry[i] : 0;// 翻身
				MdBodyMoveCnt += statusAry[i] == 4 ? statusValueAry[i] : 0;// 体动

				// Time adds up the status values of every breath-stop entry, while the count goes
				// up only when a run of status 2 begins. Statuses 2, 2, 0, 2 give two episodes.
				if (statusAry[i] == 2) {
					MdBreathStopAllTime += statusValueAry[i];
					if (last_status != 2) {
						MdBreathStopCnt++;
					}
				}

				if (statusAry[i] == 3) {
					MdHeartStopAllTime += statusValueAry[i];
					if (last_status != 3) {
						MdHeartStopCnt++;
					}
				}

				if (statusAry[i] == 5) {
					MdLeaveBedAllTime += statusValueAry[i];
					// 离床超过4分钟，算一次起夜
					if (last_status != 5 && (i - LastLeaveBedIndex) > 4) {
						MdLeaveBedCnt++;
					}
					// The gap is measured from the most recent leave entry, not from the start of
					// the episode. A leave at 10, in bed at 11 to 13, and a leave again at 14
					// gives 14 - 10 = 4, so no new episode. A return at 15 would count.
					LastLeaveBedIndex = i;
				}

				// Breath-rate averages and minimums skip breath-stop and leave minutes, and
				// heart-rate ones skip heart-stop and leave minutes, so readings taken during
				// those events do not pull them down.
				if (statusAry[i] != 2 && statusAry[i] != 5) {
					AverbreathRateSum += breathRateAry[i];
					AverbreathRateCnt++;
				}

				if (statusAry[i] != 3 && statusAry[i] != 5) {
					AverHeartRateSum += heartRateAry[i];
					AverHeartRateCnt++;
				}

				if (heartRateAry[i] > MdHeartRateMax) {
					MdHeartRateMax = heartRateAry[i];
				}
				if (breathRateAry[i] > MdBreathRateMax) {
					MdBreathRateMax = breathRateAry[i];
				}

				if (statusAry[i] != 3 && statusAry[i] != 5) {
					if (heartRateAry[i] < MdHeartRateMin) {
						MdHeartRateMin = heartRateAry[i];
					}
				}

				if (statusAry[i] != 2 && statusAry[i] != 5) {
					if (breathRateAry[i] < MdBreathRateMin) {
						MdBreathRateMin = breathRateAry[i];
					}
				}

				// High-rate counts include leave minutes, while the low-rate counts below skip
				// them. The & 0xFF leaves these values unchanged, since they are already 0 to 255.
				if (sex == 1) { // 男性
					if ((heartRateAry[i] & 0xFF) > HEART_HIGHT_MALE_MAX) {
						MdHeartRateHigthAllTime += 1;
					}
				} else {
					if ((heartRateAry[i] & 0xFF) > HEART_HIGHT_FEMALE_MAX) {
						MdHeartRateHigthAllTime += 1;
					}
				}

				if (sex == 1) {
					if ((heartRateAry[i] & 0xFF) < HEART_LOW_MALE_MIN && statusAry[i] != 5) {
						MdHeartRateLowAllTime += 1;
					}
				} else {
					if ((heartRateAry[i] & 0xFF) < HEART_LOW_FEMALE_MIN && statusAry[i] != 5) {
						MdHeartRateLowAllTime += 1;
					}
				}

				if (sex == 1) { // 男性
					if ((breathRateAry[i] & 0xFF) > BREATH_HIGHT_MALE_MAX) {
						MdBreathRateHigthAllTime += 1;
					}
				} else {
					if ((breathRateAry[i] & 0xFF) > BREATH_HIGHT_FEMALE_MAX) {
						MdBreathRateHigthAllTime += 1;
					}
				}

				if (sex == 1) {
					if ((breathRateAry[i] & 0xFF) < BREATH_LOW_MALE_MIN && statusAry[i] != 5) {
						MdBreathRateLowAllTime += 1;
					}
				} else {
					if ((breathRateAry[i] & 0xFF) < BREATH_LOW_FEMALE_MIN && statusAry[i] != 5) {
						MdBreathRateLowAllTime += 1;
					}
				}

				last_status = statusAry[i];
			}

			// Adding 0.5 before the cast rounds to the nearest whole value: 1850 / 25 = 74.0 gives
			// 74, and 74.6 would give 75. With no usable minute the average stays 0.
			if (AverbreathRateCnt > 0) {
				MdAverBreathRate = (short) (AverbreathRateSum / (float) (AverbreathRateCnt) + 0.5);
			}
			if (AverHeartRateCnt > 0) {
				MdAverHeartRate = (short) (AverHeartRateSum / (float) (AverHeartRateCnt) + 0.5);
			}

			sleep.MdLeaveBedCnt = MdLeaveBedCnt;
			sleep.MdTurnOverCnt = MdTurnOverCnt;
			sleep.MdBodyMoveCnt = MdBodyMoveCnt;
			sleep.MdHeartStopCnt = MdHeartStopCnt;
			sleep.MdBreathStopCnt = MdBreathStopCnt;
			sleep.MdBreathStopAllTime = MdBreathStopAllTime;
			sleep.MdHeartStopAllTime = MdHeartStopAllTime;
			sleep.MdLeaveBedAllTime = MdLeaveBedAllTime;

			sleep.MdHeartRateMax = MdHeartRateMax;
			sleep.MdBreathRateMax = MdBreathRateMax;
			sleep.MdHeartRateMin = MdHeartRateMin;
			sleep.MdBreathRateMin = MdBreathRateMin;
			sleep.MdHeartRateHigthAllTime = MdHeartRateHigthAllTime;
			sleep.MdHeartRateLowAllTime = MdHeartRateLowAllTime;
			sleep.MdBreathRateHigthAllTime = MdBreathRateHigthAllTime;
			sleep.MdBreathRateLowAllTime = MdBreathRateLowAllTime;
			sleep.MdAverHeartRate = MdAverHeartRate;
			sleep.MdAverBreathRate = MdAverBreathRate;

		    return sleep;
		}

		// From here the record has at least 180 entries.
		short[] btTurnOver = null; // 翻身
		short[] btBodyMove = null; // 体动
		short[] btLeave = null; // 离床
		short[] btTurnOverWake = null; // 唤醒计算用
		short[] btRate = null;
		short[] btBodyMoveTurnOver = null; // 体动和翻身

		int len = breathRateAry.length;

		btRate = MyMallocShort(len);
		btBodyMoveTurnOver = MyMallocShort(len);
		btBodyMove = MyMallocShort(len);
		btLeave = MyMallocShort(len);
		btTurnOver = MyMallocShort(len);
		btTurnOverWake = MyMallocShort(len);

		int FallSleepPlot = 0;
		int heart_high_all_cnt = 0;
		int heart_low_all_cnt = 0;
		int breath_high_all_cnt = 0;
		int breath_low_all_cnt = 0;
		int breath_stop_all_cnt = 0;
		int heart_stop_all_cnt = 0;
		int leave_bed_cnt = 0;
		int wake_all_cnt_little = 0;
		int wake_all_cnt_little_1 = 0;
		int wake_all_cnt_little_2 = 0;
		int wake_all_cnt_big = 0;
		int wake_all_cnt_big_1 = 0;
		int wake_all_cnt_big_2 = 0;
		int trun_ove_all_cnt = 0;
		int body_move_all_cnt = 0;
		int BreathStopAllTime = 0;
		int HeartStopAllTime = 0;
		int LeaveBedAllTime = 0;
		int HeartRateMax = 0;
		int BreathRateMax = 0;
		int HeartRateMin = 0;
		int BreathRateMin = 0;

		double sleep_scale = 0;

		double heart_high_decrease_scale = 0;
		double heart_low_decrease_scale = 0;
		double breath_high_decrease_scale = 0;
		double breath_low_decrease_scale = 0;

		// 开始时间（按时区换算）
		Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
		cl.clear();
		cl.setTimeInMillis((timezone + start_time) * 1000L);
		int hour = cl.get(Calendar.HOUR_OF_DAY);
		int min = cl.get(Calendar.MINUTE);

		/* 体动和翻身 */
		int i = 0;

		for (i = 0; i < len; i++) {
			// Splits the status stream into per-minute series. Turn-over is status 6, body move is
			// status 4, leave is status 5 stored as 1, and btBodyMoveTurnOver combines statuses 4
			// and 6.
			btBodyMoveTurnOver[i] = (statusAry[i] == 4 || statusAry[i] == 6) ? statusValueAry[i] : 0;
			btBodyMove[i] = statusAry[i] == 4 ? statusValueAry[i] : 0;
			btLeave[i] = statusAry[i] == 5 ? (short) 1 : 0;
			btTurnOver[i] = statusAry[i] == 6 ? statusValueAry[i] : 0;

			// btTurnOverWake feeds the wake detection and weights a turn-over twice as much as a
			// body move: a turn-over value of 3 adds 6.
			if (statusAry[i] == 4) {
				btTurnOverWake[i] = statusValueAry[i];
			} else if (statusAry[i] == 6) {
				btTurnOverWake[i] = (short) (statusValueAry[i] * 2);
			}

		}

		// The first onset and wake estimate uses the whole-record heart-rate average as the
		// baseline for the 110% test in get_fall_sleep_plot.
		float AvgHeartRate_f = get_avg_array(0, heartRateAry.length, heartRateAry);

		FallSleepPlot = get_fall_sleep_plot(btTurnOver, btBodyMove, btLeave, heartRateAry, AvgHeartRate_f);

		// The onset is never placed before entry 5, and later code relies on that: it reads the
		// minute before a leave segment and takes the five onset minutes.
		if (FallSleepPlot < 5) {
			FallSleepPlot = 5;
		}

		// The wake result goes into the inherited LEAVE_OUT_TIME field, and every later span bound
		// in this method reads that field.
		LEAVE_OUT_TIME = get_wake_up_plot(btTurnOver, btBodyMove, btLeave, heartRateAry, FallSleepPlot,
				AvgHeartRate_f);

		if (LEAVE_OUT_TIME < 0) {
			return null;
		}

		// The second pass uses a heart-rate average taken between the first estimate's onset and
		// len - LEAVE_OUT_TIME, then redoes both searches. Only the second results are used below.
		float AvgHeartRate_f2 = get_avg_array((FallSleepPlot), (heartRateAry.length - LEAVE_OUT_TIME), heartRateAry);

		FallSleepPlot = get_fall_sleep_plot(btTurnOver, btBodyMove, btLeave, heartRateAry, AvgHeartRate_f2);

		if (FallSleepPlot < 5) {
			FallSleepPlot = 5;
		}

		LEAVE_OUT_TIME = get_wake_up_plot(btTurnOver, btBodyMove, btLeave, heartRateAry, FallSleepPlot, AvgHeartRate_f2);

		if (LEAVE_OUT_TIME < 0) {
			return null;
		}

		// The onset index is kept for the falling-asleep penalty near the end.
		int fall_asleep_time_all_cnt = FallSleepPlot;

		int perc_deep_hrtnum_1 = 0;
		int perc_deep_hrtnum_2 = 0;
		int perc_deep_hrtnum = 0;
		int last_status = -1;
		int AverbreathRateSum = 0;
		int AverbreathRateCnt = 0;
		int AverHeartRateSum = 0;
		int AverHeartRateCnt = 0;
		int AverBreathRate = 0;
		int LastLeaveBedIndex = 0;

		// Extremes start from the onset minute's readings instead of fixed bounds, so they cover
		// only the sleep span.
		HeartRateMax = heartRateAry[FallSleepPlot];
		BreathRateMax = breathRateAry[FallSleepPlot];
		HeartRateMin = heartRateAry[FallSleepPlot];
		BreathRateMin = breathRateAry[FallSleepPlot];

		int body_move_turn_over_all_cnt = 0;
		int body_move_turn_over_all_cnt_1 = 0;
		int body_move_turn_over_all_cnt_2 = 0;
		int body_move_turn_over_all_cnt_plus_1 = 0;
		int body_move_turn_over_all_cnt_plus_2 = 0;

		// When the sleep span, len - FallSleepPlot - LEAVE_OUT_TIME, is no longer than
		// SLEEP_SCALE_INDEX, the method returns early. It marks every minute as stage 0, gives
		// whole-record averages and extremes, and sets fixed penalty and quality values. Passing
		// this check guarantees at least one segment (tt >= 1) below.
		if ((LEAVE_OUT_TIME + FallSleepPlot) >= (len - SLEEP_SCALE_INDEX)) {
			sleep.SleepStages = MyMallocByte(len);

			for (i = 0; i < len; i++) {
				sleep.SleepStages[i] = 0;
			}

			int sum = 0;
			for (i = 0; i < len; i++) {
				sum += breathRateAry[i];
			}
			sleep.MdAverBreathRate = (short) (sum / (float) (len) + 0.5);

			sum = 0;
			for (i = 0; i < len; i++) {
				sum += heartRateAry[i];
			}
			sleep.MdAverHeartRate = (short) (sum / (float) (len) + 0.5);

			int max_heart = 0;
			int min_heart = 200;
			int max_breath = 0;
			int min_breath = 200;
			for (i = 0; i < len; i++) {
				if (heartRateAry[i] > max_heart) {
					max_heart = heartRateAry[i];
				}
				if (breathRateAry[i] > max_breath) {
					max_breath = breathRateAry[i];
				}
				// Unlike the main path, minimums here skip zero readings rather than status-based
				// minutes.
				if (heartRateAry[i] < min_heart && heartRateAry[i] != 0) {
					min_heart = heartRateAry[i];
				}
				if (breathRateAry[i] < min_breath && breathRateAry[i] != 0) {
					min_breath = breathRateAry[i];
				}
			}
			sleep.MdHeartRateMax = (short) max_heart;
			sleep.MdBreathRateMax = (short) max_breath;
			sleep.MdHeartRateMin = (short) min_heart;
			sleep.MdBreathRateMin = (short) min_breath;

			sleep.MdFallasleepTime = (short) FallSleepPlot;
			sleep.MdWakeUpTime = (short) LEAVE_OUT_TIME;

			sleep.md_perc_deep_decrease_scale = 20;
			sleep.md_sleep_time_decrease_scale = 75;
			sleep.MdWakeSleepPerc = 100;
			sleep.MdWakeAllTime = (short)len;

			sleep.QualityScale = 5;

			return sleep;
		}

		int bodyMoveTurnOverIdx = 0;
		int bodyMoveIdx = 0;
		int leaveIdx = 0;
		int turnOverIdx = 0;
		int turnOverWakeIdx = 0;
		int rateIdx = 0;

		// Walks the sleep span [FallSleepPlot, len - LEAVE_OUT_TIME) once. It gathers totals,
		// counts and extremes, and also compacts the per-minute series so that index 0 is the
		// onset minute.
		for (i = FallSleepPlot; i < (len - LEAVE_OUT_TIME); i++) {

			// The _1 and _2 sums split movement into the first OFFSET_5_5 minutes after onset and
			// the part up to OFFSET_8. The _plus_ variants count each turn-over twice. Only
			// body_move_turn_over_all_cnt_plus_1 feeds the score.
			if (i <= (OFFSET_5_5 + FallSleepPlot) && i < (len - LEAVE_OUT_TIME)) {
				body_move_turn_over_all_cnt_1 += btBodyMove[i] + btTurnOver[i];
				body_move_turn_over_all_cnt_plus_1 += (btBodyMove[i] + btTurnOver[i] * 2);
			}
			if (i > (OFFSET_5_5 + FallSleepPlot) && i <= (OFFSET_8 + FallSleepPlot)
					&& i < (len - LEAVE_OUT_TIME)) {
				body_move_turn_over_all_cnt_2 += btBodyMove[i] + btTurnOver[i];
				body_move_turn_over_all_cnt_plus_2 += (btBodyMove[i] + btTurnOver[i] * 2);
			}

			body_move_turn_over_all_cnt += btBodyMove[i] + btTurnOver[i];

			trun_ove_all_cnt += statusAry[i] == 6 ? statusValueAry[i] : 0;
			body_move_all_cnt += statusAry[i] == 4 ? statusValueAry[i] : 0;

			if (statusAry[i] == 2) {
				BreathStopAllTime += statusValueAry[i];

				if (last_status != 2) {
					breath_stop_all_cnt++;
				}
			}

			if (statusAry[i] == 3) {
				HeartStopAllTime += statusValueAry[i];

				if (last_status != 3) {
					heart_stop_all_cnt++;
				}
			}

			if (statusAry[i] == 5) {
				LeaveBedAllTime += statusValueAry[i];

				// 离床超过4分钟，算一次起夜
				if (last_status != 5 && (i - LastLeaveBedIndex) > 4) {
					leave_bed_cnt++;
				}
				// Here LastLeaveBedIndex starts at 0, but the loop starts at FallSleepPlot >= 5,
				// so the first leave in the span always passes the gap test.
				LastLeaveBedIndex = i;
			}

			if (statusAry[i] != 2 && statusAry[i] != 5) {
				AverbreathRateSum += breathRateAry[i];
				AverbreathRateCnt++;
			}

			if (statusAry[i] != 3 && statusAry[i] != 5) {
				AverHeartRateSum += heartRateAry[i];
				AverHeartRateCnt++;
			}

			last_status = statusAry[i];

			if (heartRateAry[i] > HeartRateMax) {
				HeartRateMax = heartRateAry[i];
			}
			if (breathRateAry[i] > BreathRateMax) {
				BreathRateMax = breathRateAry[i];
			}

			if (statusAry[i] != 3 && statusAry[i] != 5) {
				if (heartRateAry[i] < HeartRateMin) {
					HeartRateMin = heartRateAry[i];
				}
			}

			if (statusAry[i] != 2 && statusAry[i] != 5) {
				if (breathRateAry[i] < BreathRateMin) {
					BreathRateMin = breathRateAry[i];
				}
			}

			if (sex == 1) { // 男性
				if ((heartRateAry[i] & 0xFF) > HEART_HIGHT_MALE_MAX) {
					heart_high_all_cnt += 1;
				}
			} else {
				if ((heartRateAry[i] & 0xFF) > HEART_HIGHT_FEMALE_MAX) {
					heart_high_all_cnt += 1;
				}
			}

			if (sex == 1) {
				// Low-rate minutes are skipped while the leave flag is set. High-rate minutes
				// above are counted regardless.
				if ((heartRateAry[i] & 0xFF) < HEART_LOW_MALE_MIN && btLeave[i] != 1) {
					heart_low_all_cnt += 1;
				}
			} else {
				if ((heartRateAry[i] & 0xFF) < HEART_LOW_FEMALE_MIN && btLeave[i] != 1) {
					heart_low_all_cnt += 1;
				}
			}

			if (sex == 1) { // 男性
				if ((breathRateAry[i] & 0xFF) > BREATH_HIGHT_MALE_MAX) {
					breath_high_all_cnt += 1;
				}
			} else {
				if ((breathRateAry[i] & 0xFF) > BREATH_HIGHT_FEMALE_MAX) {
					breath_high_all_cnt += 1;
				}
			}

			if (sex == 1) {
				if ((breathRateAry[i] & 0xFF) < BREATH_LOW_MALE_MIN && btLeave[i] != 1) {
					breath_low_all_cnt += 1;
				}
			} else {
				if ((breathRateAry[i] & 0xFF) < BREATH_LOW_FEMALE_MIN && btLeave[i] != 1) {
					breath_low_all_cnt += 1;
				}
			}

			// Compaction works in place because the write index, i - FallSleepPlot, never passes
			// the read index i. After the loop, entries 0 to rateIdx - 1 hold the span, and the
			// entries past it keep their old values.
			btRate[rateIdx++] = heartRateAry[i];

			btBodyMoveTurnOver[bodyMoveTurnOverIdx++] = btBodyMoveTurnOver[i];
			btBodyMove[bodyMoveIdx++] = btBodyMove[i];
			btLeave[leaveIdx++] = btLeave[i];
			btTurnOver[turnOverIdx++] = btTurnOver[i];
			btTurnOverWake[turnOverWakeIdx++] = btTurnOverWake[i];
		}

		if (AverbreathRateCnt > 0) {
			AverBreathRate = (int) (AverbreathRateSum / (float) (AverbreathRateCnt) + 0.5);
		}
		int AverHeartRate = 0;
		if (AverHeartRateCnt > 0) {
			AverHeartRate = (int) (AverHeartRateSum / (float) (AverHeartRateCnt) + 0.5);
		}

		/****************************************************
		 *
		 * 
		 * 分段统计活动量
		 *
		 * 
		 ***************************************************/
		int tt = rateIdx / SLEEP_SCALE_INDEX;
		// tt is the number of SLEEP_SCALE_INDEX-minute segments in the span, and the last segment
		// also takes the tt_res leftover minutes. For a span of 3 × SLEEP_SCALE_INDEX + 4, tt is 3
		// and the third segment covers 4 extra minutes.
		int tt_res = rateIdx % SLEEP_SCALE_INDEX;
		int cnt_move = 0;
		int sum_cnt_move = 0;
		int cnt = 0;

		short[] cnt_move_val = MyMallocShort(tt);

		int ii;
		int sum_hrt = 0;
		short[] sv_hrt_array = MyMallocShort(tt);
		// For each segment, sums the positive movement values and the heart rates. The last
		// segment's upper bound, SLEEP_SCALE_INDEX × tt + tt_res, equals rateIdx, so the reads
		// stay within the compacted span.
		for (i = 0; i < tt; i++) {
			if (i < (tt - 1)) {
				for (ii = (i * SLEEP_SCALE_INDEX); ii < (SLEEP_SCALE_INDEX * (i) + SLEEP_SCALE_INDEX)
						&& ii < len; ii++) {
					if (btBodyMoveTurnOver[ii] > 0) {
						cnt_move += btBodyMoveTurnOver[ii];
					}
					sum_hrt += btRate[ii];
				}
			} else {
				for (ii = (i * SLEEP_SCALE_INDEX); ii < (SLEEP_SCALE_INDEX * (i) + SLEEP_SCALE_INDEX + tt_res)
						&& ii < len; ii++) {
					if (btBodyMoveTurnOver[ii] > 0) {
						cnt_move += btBodyMoveTurnOver[ii];
					}
					sum_hrt += btRate[ii];
				}
			}
			// Only the low 8 bits of a segment's movement are kept, so a total of 260 is stored as
			// 4. cnt counts segments with non-zero stored movement, while sum_cnt_move adds the
			// full totals.
			cnt_move_val[i] = (short) (cnt_move & 0xFF);
			if (cnt_move_val[i] != 0) {
				cnt++;
			}
			sum_cnt_move += cnt_move;
			cnt_move = 0;

			sv_hrt_array[i] = (short) (sum_hrt / (float) SLEEP_SCALE_INDEX + 0.5);
			sum_hrt = 0;
		}
		int AvgCntMove = 0;
		float _AvgCntMove = 0;
		if (cnt > 0) {
			_AvgCntMove = sum_cnt_move / (float) cnt;
			AvgCntMove = (int) (_AvgCntMove + 0.5);
		}

		/****************************************************
		 *
		 * 
		 * 计算动核点 get_move_max
		 *
		 * 
		 ***************************************************/
		int move_max_val_count = 0;
		int move_max_val_count1 = 0;

		MyMallocShort(tt);
		short[] tmp_cnt_move_val = null;

		// Sorts a copy so the largest segment values can be picked without reordering
		// cnt_move_val, which stays in time order.
		tmp_cnt_move_val = Arrays.copyOf(cnt_move_val, tt);
		Arrays.sort(tmp_cnt_move_val);

		short[] move_max_val = MyMallocShort(100);

		// Takes up to 10 of the largest values when there are more than 10 segments, and up to 6
		// otherwise. The scan stops above index 0, so at most tt - 1 values are taken: with tt =
		// 4, three values.
		if (tt > 10) {
			for (i = tt - 1; i > 0; i--) {
				move_max_val[move_max_val_count++] = tmp_cnt_move_val[i];

				if (move_max_val_count == 10) { // 取10个活动值比较大的值
					break;
				}
			}
			move_max_val_count1 = move_max_val_count;
		} else {

			for (i = tt - 1; i > 0; i--) {
				move_max_val[move_max_val_count++] = tmp_cnt_move_val[i];

				if (move_max_val_count == 6) { // 取6个活动值比较大的值
					break;
				}
			}
			move_max_val_count1 = move_max_val_count;
		}

		Arrays.sort(move_max_val, 0, move_max_val_count1);
		short[] move_max = MyMallocShort(100);
		int move_max_index = 0;
		// Marks every segment whose value equals one of the chosen values. Ties can therefore mark
		// more segments than values were chosen. Zero-valued segments are marked only when every
		// segment is zero (cnt == 0). move_max comes out in increasing segment order.
		for (i = 0; i < tt; i++) {
			int move_max_flag = 0;
			for (int jj = 0; jj < move_max_val_count1; jj++) {
				if (cnt_move_val[i] == move_max_val[jj]) {
					move_max_flag = 1;
					break;
				}
			}
			if (move_max_flag == 1 && (cnt_move_val[i] > 0 || cnt == 0)) {
				move_max[move_max_index++] = (short) (i & 0xFF);
			}
		}

		// Thins the movement peaks. When two neighbouring peaks are closer than
		// SLEEP_CYCLE_MIN_TIME minutes, the later one is removed by shifting the rest left. For
		// the final pair, the earlier slot takes the later value. The count drops by one and the
		// scan restarts from the front.
		for (i = 0; i < (move_max_index - 1) && i < 100 && i >= 0; i++) { // 删除点靠的太近的点
			if ((i + 1) < (move_max_index - 1) && (i + 1) < 100) {
				if ((move_max[i + 1] - move_max[i]) * SLEEP_SCALE_INDEX < SLEEP_CYCLE_MIN_TIME
						&& (move_max[i + 1] - move_max[i]) > 0) {
					for (int j = i + 1; j < move_max_index; j++) {
						move_max[j] = move_max[j + 1];
					}
					i = 0;
					move_max_index--;
				}
			} else {
				if ((move_max[i + 1] - move_max[i]) * SLEEP_SCALE_INDEX < SLEEP_CYCLE_MIN_TIME
						&& (move_max[i + 1] - move_max[i]) > 0) {
					move_max[i] = move_max[i + 1];
					i = 0;
					move_max_index--;
				}
			}
		}

		// 最后一个动核点和结束点作比较
		if (move_max_index >= 1
				&& (((tt - 1 - move_max[move_max_index - 1]) * SLEEP_SCALE_INDEX) >= SLEEP_CYCLE_MIN_TIME)) {
			// Adds the last segment as a closing peak when the last kept peak is at least one
			// minimum cycle, SLEEP_CYCLE_MIN_TIME, away from it.
			move_max[move_max_index] = (short) ((tt - 1) & 0xFF);
			move_max_index++;
		}

		/****************************************************
		 *
		 * 
		 * 计算深睡点 get_deep_sleep
		 *
		 * 
		 ***************************************************/
		int start_i;
		int end_i;
		int j;
		int deep_sleep_index = 0;

		short[] deep_sleep_array = MyMallocShort(100);

		// Segments before the first peak are marked deep, at a movement of 2 or less, only if that
		// stretch is at least one minimum cycle long.
		if ((move_max[0] * SLEEP_SCALE_INDEX) >= SLEEP_CYCLE_MIN_TIME) { // 计算第一个动核点之前一段的深睡
			start_i = 0;
			end_i = move_max[0];
			for (j = start_i; j < end_i; j++) {
				if (cnt_move_val[j] <= 2 && deep_sleep_index < 100) {
					deep_sleep_array[deep_sleep_index++] = (short) (j & 0xFF);
				}
			}
		}

		// Scans each stretch from one peak up to, but not including, the next. The starting peak
		// segment itself can be listed as deep. The segment's minute position, SLEEP_SCALE_INDEX ×
		// j + FallSleepPlot, chooses the limit. Segments after the last peak are not examined.
		// Since peaks ascend, deep_sleep_array also ascends, which the stage walk below depends
		// on.
		for (i = 0; i < (move_max_index - 1) && i < 100; i++) {
			start_i = move_max[i];
			end_i = move_max[i + 1];
			for (j = start_i; j < end_i; j++) {
				if ((SLEEP_SCALE_INDEX * (j) + FallSleepPlot) <= 330.0) { // 前5.5H活动不超过2的设为深睡
					if (cnt_move_val[j] <= 2 && deep_sleep_index < 100) {
						deep_sleep_array[deep_sleep_index++] = (short) (j & 0xFF);
					}
				} else {
					if (cnt_move_val[j] <= 1 && deep_sleep_index < 100) { // 5.5H以后活动不超过1的设为深睡
						deep_sleep_array[deep_sleep_index++] = (short) (j & 0xFF);
					}
				}
			}
		}

		/****************************************************
		 *
		 * 
		 * 设定新的睡眠阶段数组
		 *
		 * 
		 ***************************************************/

		short[] sleep_val = MyMallocShort(tt);
		int move_max_count = 0;
		int deep_sleep_count = 0;

		for (i = 0; i < tt; i++) {
			// 便于区分动核点和深睡点用辅助数组推进来计算
			if (move_max_count < 100 && i == move_max[move_max_count]) { // 相等时开始做判断
				// Peak segments get stage 2. The peak cursor moves on, and wraps to 0 once all
				// peaks are used. Because the peaks ascend and i has passed move_max[0], the
				// wrapped cursor cannot match again.
				sleep_val[i] = 2;
				move_max_count++;
				if (move_max_count == move_max_index) { // 用完后重置为0
					move_max_count = 0;
				}

				// A peak that was also listed as deep keeps stage 2, but the deep cursor still
				// moves past it so both cursors stay in step with i.
				if (deep_sleep_count < 100) {
					if (i == deep_sleep_array[deep_sleep_count]) {
						deep_sleep_count++;
					}
				}
			} else {
				if (deep_sleep_count < 100) {
					if (i == deep_sleep_array[deep_sleep_count]) {
						// Listed deep segments get stage 3. The deep cursor wraps to 0 after the
						// last entry, just as the peak cursor does.
						sleep_val[i] = 3;
						deep_sleep_count++;
						if (deep_sleep_count == deep_sleep_index) { // 用完后重置为0
							deep_sleep_count = 0;
						}
					} else {
						if (move_max_count < 100) {
							// 最开始和最后的动核点设为清醒
							if (i == move_max[move_max_count] && (i == 0 || i == (tt - 1))) {
								sleep_val[i] = 0;
							} else {
								sleep_val[i] = 1;
							}
						} else {
							sleep_val[i] = 1;
						}

					}
				} else {
					if (move_max_count < 100) {
						// 最开始和最后的动核点设为清醒
						if (i == move_max[move_max_count] && (i == 0 || i == (tt - 1))) {
							sleep_val[i] = 0;
						} else {
							sleep_val[i] = 1;
						}
					} else {
						sleep_val[i] = 1;
					}
				}
			}
		}

		/****************************************************
		 *
		 * 
		 * 找离床起始结束位置
		 *
		 * 
		 ***************************************************/
		int leave_flag = 0;
		int leave_offset = 0;
		int leave_count = 0;
		short[] leave_val_index = MyMallocShort(100);
		short[] leave_val_index_offset = MyMallocShort(100);
		int[] leave_val_index_cnt = MyMallocInt(100);

		int[] leave_val_all_offset = MyMallocInt(100);
		int leave_val_all_offset_count = 0;

		int leave_val_count = 0;
		int leave_val_offset_count = 0;
		int leave_val_cnt_count = 0;

		int start = 0;
		int end = 0;
		// For each segment, finds the first and last leave minute in the compacted leave series.
		// It records the segment index, the offset of the first leave within the segment, and the
		// number of minutes from the first to the last leave.
		for (i = 0; i < tt; i++) {
			start = 0;
			end = 0;
			if (i < (tt - 1)) {
				for (ii = (i * SLEEP_SCALE_INDEX); ii < (SLEEP_SCALE_INDEX * (i) + SLEEP_SCALE_INDEX)
						&& ii < len; ii++) {
					if (btLeave[ii] > 0) {
						leave_flag = 1;
						leave_offset = ii % SLEEP_SCALE_INDEX;
						start = ii;
						break;
					}
				}

				if (leave_flag == 1) {
					for (ii = (SLEEP_SCALE_INDEX * (i) + SLEEP_SCALE_INDEX - 1); ii >= (SLEEP_SCALE_INDEX * (i))
							&& ii < len; ii--) {
						if (btLeave[ii] > 0) {
							end = ii;
							break;
						}
					}
					// The count includes any in-bed minutes between the first and last leave.
					// Leaves at offsets 3 and 7 give a count of 5.
					leave_count = (end - start + 1);
				}
			} else {
				for (ii = (i * SLEEP_SCALE_INDEX); ii < (SLEEP_SCALE_INDEX * (i) + SLEEP_SCALE_INDEX + tt_res)
						&& ii < len; ii++) {
					if (btLeave[ii] > 0) {
						leave_flag = 1;
						// In the longer last segment, an offset past SLEEP_SCALE_INDEX is rebuilt
						// as ii % SLEEP_SCALE_INDEX + SLEEP_SCALE_INDEX, which equals ii -
						// SLEEP_SCALE_INDEX × i. A leave at SLEEP_SCALE_INDEX × i +
						// SLEEP_SCALE_INDEX + 2 therefore gets offset SLEEP_SCALE_INDEX + 2.
						if ((ii - SLEEP_SCALE_INDEX * i) >= SLEEP_SCALE_INDEX) {
							leave_offset = ii % SLEEP_SCALE_INDEX + SLEEP_SCALE_INDEX;
						} else {
							leave_offset = ii % SLEEP_SCALE_INDEX;
						}
						start = ii;
						break;
					}
				}

				if (leave_flag == 1) {
					for (ii = (SLEEP_SCALE_INDEX * (i) + SLEEP_SCALE_INDEX + tt_res - 1); ii >= (SLEEP_SCALE_INDEX
							* (i)) && ii < len; ii--) {
						if (btLeave[ii] > 0) {
							end = ii;
							break;
						}
					}
					leave_count = (end - start + 1);
				}
			}

			// Each table holds at most 100 entries, and leave segments past that are not recorded.
			// The entries come out in increasing segment order.
			if (leave_flag == 1 && leave_val_count < 100 && leave_val_offset_count < 100 && leave_val_cnt_count < 100
					&& leave_val_all_offset_count < 100) {
				leave_val_index[leave_val_count++] = (short) (i & 0xFF);
				leave_val_index_offset[leave_val_offset_count++] = (short) (leave_offset & 0xFF);
				leave_val_index_cnt[leave_val_cnt_count++] = leave_count;

				leave_val_all_offset[leave_val_all_offset_count++] = (SLEEP_SCALE_INDEX * (i) + leave_offset);
			}
			leave_flag = 0;
			leave_offset = 0;
		}

		/****************************************************
		 *
		 * 
		 * 设置离床赋值开始结束
		 *
		 * 
		 ***************************************************/
		for (i = 0; i < leave_val_count && i < 100; i++) {
			// Any segment with a leave becomes stage 0, even if it was marked as a peak or as deep
			// above.
			sleep_val[leave_val_index[i]] = 0;
		}

		/****************************************************
		 *
		 * 
		 * 计算唤醒 get_wake_sleep
		 *
		 * 
		 ***************************************************/
		int tt_w = turnOverIdx / WAKE_SLEEP_SCALE_INDEX;

		int cnt_over = 0;
		// Sums btTurnOverWake over each WAKE_SLEEP_SCALE_INDEX-minute window of the compacted
		// span. Turn-overs count twice, and minutes past the last whole window are left out. As
		// with segments, only the low 8 bits of each sum are kept.
		short[] cnt_over_val = MyMallocShort(tt_w);
		for (i = 0; i < tt_w; i++) {
			for (ii = (i * WAKE_SLEEP_SCALE_INDEX); ii < (WAKE_SLEEP_SCALE_INDEX * (i) + WAKE_SLEEP_SCALE_INDEX)
					&& ii < len; ii++) {
				if (btTurnOverWake[ii] > 0) {
					cnt_over += btTurnOverWake[ii];
				}
			}
			cnt_over_val[i] = (short) (cnt_over & 0xFF);
			cnt_over = 0;
		}

		short[] wake_cnt_index_val_1 = MyMallocShort(100);
		int wake_cnt_index_val_count_1 = 0;

		short[] wake_cnt_index_val_2 = MyMallocShort(100);
		int wake_cnt_index_val_count_2 = 0;

		int l_cnt = 0;
		int t_i = -2;
		int tmp_i = -2;

		int start_leave_i = 0;
		int end_leave_i = 0;
		int l_flag = 0;
		int cnt_turn_over = 0;
		int cnt_turn_over_max = 0;
		int s = 0;
		int jjj = 0;

		// Classifies every window except the last: a sum of 8 to 11 is a small wake, and 12 or
		// more is a big wake. l_cnt points at the current leave segment in leave_val_index, which
		// ascends.
		for (i = 0; i < (tt_w - 1); i++) {
			start_leave_i = 0;
			end_leave_i = 0;
			if (l_cnt < 100) {
				// Maps leave segment k onto windows k × SLEEP_SCALE_INDEX / WAKE_SLEEP_SCALE_INDEX
				// and the one after it, using integer division. Those two windows are excluded
				// from wake counting.
				start_leave_i = leave_val_index[l_cnt] * SLEEP_SCALE_INDEX / WAKE_SLEEP_SCALE_INDEX;
				end_leave_i = leave_val_index[l_cnt] * SLEEP_SCALE_INDEX / WAKE_SLEEP_SCALE_INDEX + 1;
			}

			if (l_cnt < leave_val_count && i >= start_leave_i && i <= end_leave_i) { // 区分离床，离床段内不计唤醒
				if (i == end_leave_i) { // 到离床结束时l_cnt加1
					l_cnt++;
				}
			} else {
				l_flag = 1;

				if (cnt_over_val[i] >= 8
						&& cnt_over_val[i] < 12 && wake_cnt_index_val_count_1 < 100) { // 小唤醒
					if ((i - t_i) > 1 && (i - 1) != tmp_i) { // 与上一个唤醒间隔一个以上且前一个不是补查出的唤醒点时才计数
						wake_all_cnt_little++;
						wake_cnt_index_val_1[wake_cnt_index_val_count_1++] = (short) (i & 0xFF);
					}
					// t_i moves to every window over the limit, even one that was not counted. A
					// run of qualifying windows therefore counts once: with windows 5, 6 and 7 all
					// at 12 or more, only window 5 is counted. The (i - 1) != tmp_i test also
					// skips a window right after one found by the sliding check.
					t_i = i;
					l_flag = 0;
				} else if (cnt_over_val[i] >= 12 && wake_cnt_index_val_count_2 < 100) { // 大唤醒区分明显

					if ((i - t_i) > 1 && (i - 1) != tmp_i) {
						wake_all_cnt_big++;
						wake_cnt_index_val_2[wake_cnt_index_val_count_2++] = (short) (i & 0xFF);
					}
					t_i = i;
					l_flag = 0;
				}

				// A window under the limit on its own may still hide a wake that straddles a
				// window border. This check runs when the window and the next one together reach
				// 8, the next window exists, and it is not a leave window.
				if (i > 0 && l_flag == 1 && (i - 1) != (tmp_i) && (i + 1) < tt_w && (i + 1) != start_leave_i
						&& (i + 1) != end_leave_i && ((cnt_over_val[i] + cnt_over_val[i + 1]) >= 8)) {
					cnt_turn_over = 0;
					cnt_turn_over_max = 0;
					// Slides a window across every start offset inside window i and keeps the
					// largest sum. The <= bound makes each trial WAKE_SLEEP_SCALE_INDEX + 1
					// minutes long.
					for (s = 0; s < WAKE_SLEEP_SCALE_INDEX; s++) {
						cnt_turn_over = 0;
						start_i = WAKE_SLEEP_SCALE_INDEX * i + s;
						end_i = start_i + WAKE_SLEEP_SCALE_INDEX;
						for (jjj = start_i; jjj <= end_i && jjj < len; jjj++) {
							cnt_turn_over += btTurnOverWake[jjj];
						}
						if (cnt_turn_over > cnt_turn_over_max) {
							cnt_turn_over_max = cnt_turn_over;
						}
					}

					if (cnt_turn_over_max >= 8 && cnt_turn_over_max < 12
							&& wake_cnt_index_val_count_1 < 100) { // 跨段边界用滑动窗口重新判断唤醒
						wake_cnt_index_val_1[wake_cnt_index_val_count_1++] = (short) (i & 0xFF);
						wake_all_cnt_little++;
						// tmp_i marks a wake found by sliding, and the next window is then not
						// counted. t_i is not moved here.
						tmp_i = i;
					} else if (cnt_turn_over_max >= 12 && wake_cnt_index_val_count_2 < 100) {
						wake_cnt_index_val_2[wake_cnt_index_val_count_2++] = (short) (i & 0xFF);
						wake_all_cnt_big++;
						tmp_i = i;
					}

				}
			}
		}

		// Splits the wakes by position from onset: index × WAKE_SLEEP_SCALE_INDEX up to OFFSET_5_5
		// goes to the first section, and above that up to OFFSET_8 to the second. Wakes later than
		// OFFSET_8 fall into neither section but stay in the overall totals.
		for (i = 0; i < wake_cnt_index_val_count_1 && i < 100; i++) {
			if (wake_cnt_index_val_1[i] * WAKE_SLEEP_SCALE_INDEX <= OFFSET_5_5) {
				wake_all_cnt_little_1++;
			} else if (wake_cnt_index_val_1[i] * WAKE_SLEEP_SCALE_INDEX > OFFSET_5_5
					&& wake_cnt_index_val_1[i] * WAKE_SLEEP_SCALE_INDEX <= OFFSET_8) {
				wake_all_cnt_little_2++;
			}
		}

		for (i = 0; i < wake_cnt_index_val_count_2 && i < 100; i++) {
			if (wake_cnt_index_val_2[i] * WAKE_SLEEP_SCALE_INDEX <= OFFSET_5_5) {
				wake_all_cnt_big_1++;
			} else if (wake_cnt_index_val_2[i] * WAKE_SLEEP_SCALE_INDEX > OFFSET_5_5
					&& wake_cnt_index_val_2[i] * WAKE_SLEEP_SCALE_INDEX <= OFFSET_8) {
				wake_all_cnt_big_2++;
			}
		}

		/****************************************************
		 *
		 * 
		 * 计算全夜睡眠阶段序列
		 *
		 * 
		 ***************************************************/
		int jj = 0;
		int cc = 0;

		sleep.SleepStages = MyMallocByte(len);

		// Expands segment stages back to one value per minute of the full record. Each segment
		// value covers SLEEP_SCALE_INDEX consecutive minutes from the onset, and the bound len -
		// LEAVE_OUT_TIME is included. Minutes outside the span are awake (0).
		for (i = 0; i < len; i++) {
			if (i >= FallSleepPlot && i <= (len - LEAVE_OUT_TIME)) {
				// 先全部赋值
				if (jj < tt) {
					sleep.SleepStages[i] = (byte) sleep_val[jj];
					cc++;
					if (cc == SLEEP_SCALE_INDEX) {
						cc = 0;
						jj++;
						if (jj == tt) {
							jj = 0;
						}
					}
				} else {
					sleep.SleepStages[i] = 1;
				}
			} else {
				// 入睡前和起床后都设为清醒
				sleep.SleepStages[i] = 0;
			}
		}

		// 前5分钟深睡也设为浅睡
		if (sleep.SleepStages[FallSleepPlot] == 3) {
			for (i = FallSleepPlot; i < (FallSleepPlot + 5); i++) {
				sleep.SleepStages[i] = 1;
			}
		}

		// 末尾5分钟深睡也设为浅睡
		if (sleep.SleepStages[(len - LEAVE_OUT_TIME)] == 3) {
			// If the span's last minute is deep, the six minutes ending there, from len -
			// LEAVE_OUT_TIME - 5 to len - LEAVE_OUT_TIME, become light.
			for (i = (len - LEAVE_OUT_TIME - 5); i <= (len - LEAVE_OUT_TIME); i++) {
				sleep.SleepStages[i] = 1;
			}
		}

		int wake_cnt_index_val_count = 0;
		short[] wake_cnt_index_val = MyMallocShort(100);

		wake_cnt_index_val_count = wake_cnt_index_val_count_2;

		for (i = 0; i < wake_cnt_index_val_count && i < 100; i++) {
			wake_cnt_index_val[i] = wake_cnt_index_val_2[i];
		}

		// A big wake in window 0, right at onset, is taken out of the big-wake total and also
		// skipped by the stage edits below.
		if (wake_cnt_index_val_count > 0 && wake_cnt_index_val[0] == 0) {
			wake_all_cnt_big = wake_all_cnt_big - 1;
		}

		// 大唤醒后10分钟设为清醒，其前后8分钟的深睡改为浅睡
		int tmp_end_index = 0;
		int start_index;
		int end_index;
		for (i = 0; i < wake_cnt_index_val_count && i < 100; i++) {
			// Converts a wake window index back to a full-record minute. A big wake is handled
			// only when it starts more than 10 minutes after the previous handled wake ended, and
			// the first one is compared against 0.
			start_index = (wake_cnt_index_val[i] * WAKE_SLEEP_SCALE_INDEX + FallSleepPlot);
			if ((start_index - tmp_end_index) > 10 && wake_cnt_index_val[i] != 0) { // 间隔不足10分钟不处理
				end_index = start_index + 10;
				tmp_end_index = end_index;

				// If the minute before the wake is deep, the seven minutes from start_index - 1
				// down to start_index - 7 become light.
				if (sleep.SleepStages[(start_index - 1)] == 3) {
					for (j = (start_index - 1); j > (start_index - 8) && j < len; j--) {
						sleep.SleepStages[j] = 1;
					}
				}

				// The ten minutes from the wake start are set to awake.
				for (j = start_index; j < end_index && j < len; j++) {
					sleep.SleepStages[j] = 0;
				}

				if (sleep.SleepStages[end_index] == 3) {
					for (j = end_index; j < (end_index + 8) && j < len; j++) {
						sleep.SleepStages[j] = 1;
					}
				}

				int end_deep_count = 0;
				// When the minute 8 after the awake stretch is still deep, the ten minutes
				// starting there are set to deep.
				if (sleep.SleepStages[end_index + 8] == 3) {
					for (j = (end_index + 8); j < len && sleep.SleepStages[j] == 3; j++) {
						end_deep_count++;
						if (end_deep_count <= 5) {
							for (j = (end_index + 8); j < (end_index + 8
									+ 10) && j < len; j++) {
								sleep.SleepStages[j] = 3;
							}
						}
					}
				}
			}
		}

		/****************************************************
		 *
		 * 
		 * 在睡眠阶段中赋值离床
		 *
		 * 
		 ***************************************************/
		int MoveChangFlag = 0;

		for (i = 0; i < leave_val_count && i < 100; i++) {
			// Maps the leave segment back to full-record minutes: start_index is where the segment
			// starts, and end_index is one segment later.
			start_index = leave_val_index[i] * SLEEP_SCALE_INDEX + FallSleepPlot;
			end_index = start_index + SLEEP_SCALE_INDEX;

			// 离床前如果深睡且离床偏移不超过2，前5分钟设为浅睡
			if (sleep.SleepStages[(start_index - 1)] == 3) {
				// Only a leave within the first two minutes of its segment lightens the five
				// minutes before the segment, and only when the minute just before the segment is
				// deep.
				if (leave_val_index_offset[i] <= 2) {
					for (j = (start_index - 1); j > (start_index - 6); j--) {
						sleep.SleepStages[j] = 1;
					}
				}
			}
			// Minutes from the segment start up to the first leave copy the stage of the minute
			// before the segment, with deep lowered to light.
			for (j = start_index; j < (leave_val_index_offset[i] + start_index) && j < len; j++) {
				sleep.SleepStages[j] = sleep.SleepStages[(start_index - 1)] == 3
						? 1 : sleep.SleepStages[(start_index - 1)];
			}

			for (j = (leave_val_index_offset[i] + start_index); j < ((leave_val_index_offset[i] + start_index)
					+ leave_val_index_cnt[i]) && j < len; j++) {
				sleep.SleepStages[j] = 0;
			}

			// 离床后到本段结束，连续有活动的设为清醒，其余设为浅睡
			MoveChangFlag = 1; // 离床后还有活动的标志
			for (j = (leave_val_index_offset[i] + start_index + leave_val_index_cnt[i]); j <= end_index; j++) {
				// btBodyMoveTurnOver is compacted, so minute j of the record is read at j -
				// FallSleepPlot. Movement stays awake only while it continues without a break from
				// the end of the leave. Moves at +0 and +1, a still minute at +2 and a move at +3
				// give awake, awake, light, light.
				if (btBodyMoveTurnOver[j - FallSleepPlot] > 0) {
					if (MoveChangFlag == 1) {
						sleep.SleepStages[j] = 0;
					} else {
						sleep.SleepStages[j] = 1;
					}
				} else {
					MoveChangFlag = 0;
					sleep.SleepStages[j] = 1;
				}
			}

			// 离床后活动一直持续时，之后5分钟的深睡改为浅睡
			if (MoveChangFlag == 1) {
				for (j = end_index; j < (end_index + 5) && j < len; j++) { // 再往后推5分钟
					if (sleep.SleepStages[j] == 3) {
						sleep.SleepStages[j] = 1;
					}
				}
			}
		}

		/****************************************************
		 * 
		 * 深睡比例
		 * 
		 ***************************************************/
		int cnt_deep_hrtnum_1 = 0;
		int cnt_deep_hrtnum_2 = 0;
		int cnt_deep_hrtnum = 0;
		// Counts deep minutes from onset to the record end, in the first OFFSET_5_5 minutes, in
		// the part up to OFFSET_8, and overall.
		for (i = FallSleepPlot; i < len; i++) {
			if (i <= (OFFSET_5_5 + FallSleepPlot) && sleep.SleepStages[i] == 3) {
				cnt_deep_hrtnum_1++;
			}
			if (i > (OFFSET_5_5 + FallSleepPlot) && i <= (OFFSET_8 + FallSleepPlot)
					&& sleep.SleepStages[i] == 3) { // 监测时间5.5-8H的深睡时间
				cnt_deep_hrtnum_2++;
			}
			if (sleep.SleepStages[i] == 3) {
				cnt_deep_hrtnum++;
			}
		}

		int perc_deep_len_1 = 0;
		perc_deep_hrtnum_1 = 0;
		// The first section's denominator is OFFSET_5_5, or the minutes actually left after onset
		// when the record is shorter.
		if ((OFFSET_5_5 + FallSleepPlot) > len) {
			perc_deep_len_1 = (len - FallSleepPlot);
		} else {
			perc_deep_len_1 = (OFFSET_5_5);
		}
		if (perc_deep_len_1 != 0) {
			perc_deep_hrtnum_1 = (int) ((cnt_deep_hrtnum_1 * 100.0f) / perc_deep_len_1);
		}

		if ((OFFSET_8 + FallSleepPlot) > len) { // 监测时间小于8H
			int perc_deep_len_2 = (len - FallSleepPlot - (OFFSET_5_5 ));
			// When under an hour remains after the first section, the percentage is set to
			// DEEP_PERCENT_MIN_2. That is not below the limit, so the second deep-sleep penalty
			// stays 0.
			if (perc_deep_len_2 < 60) { // 不足1小时按下限处理
				perc_deep_hrtnum_2 = DEEP_PERCENT_MIN_2;
			} else {
				perc_deep_hrtnum_2 = (int) ((cnt_deep_hrtnum_2 * 100.0f) / perc_deep_len_2);
			}
		} else {
			perc_deep_hrtnum_2 = (int) ((cnt_deep_hrtnum_2 * 100.0f) / (OFFSET_8 - OFFSET_5_5));
		}

		// The overall deep share divides by the whole record length, including the minutes before
		// onset and after the end.
		perc_deep_hrtnum = (int) ((cnt_deep_hrtnum * 100.0f) / len);

		/****************************************************
		 *
		 * 
		 * 各个时段所占比例
		 *
		 * 
		 ***************************************************/
		int DeepSleepPercCnt = 0;
		int RemSleepPercCnt = 0;
		int LightSleepPercCnt = 0;
		int WakeSleepPercCnt = 0;

		for (i = 0; i < len; i++) {
			if (sleep.SleepStages[i] == 3) {
				DeepSleepPercCnt++;
			} else if (sleep.SleepStages[i] == 1) {
				LightSleepPercCnt++;
			} else if (sleep.SleepStages[i] == 2) {
				RemSleepPercCnt++;
			} else if (sleep.SleepStages[i] == 0) {
				WakeSleepPercCnt++;
			}

		}

		int WakeAllTime = WakeSleepPercCnt;
		int LightAllTime = LightSleepPercCnt;
		int RemAllTime = RemSleepPercCnt;
		int DeepAllTime = DeepSleepPercCnt;

		// Three shares are rounded and the awake share takes the rest, so the four add up to 100.
		// For 1000 minutes with 204 deep, 304 REM and 404 light, the shares are 20, 30 and 40, and
		// awake is 10 even though its actual share is 8.8.
		int DeepSleepPerc = (int) ((float) DeepSleepPercCnt * 100.0 / len + 0.5);
		int RemSleepPerc = (int) ((float) RemSleepPercCnt * 100.0 / len + 0.5);
		int LightSleepPerc = (int) ((float) LightSleepPercCnt * 100.0 / len + 0.5);
		int WakeSleepPerc = 100 - DeepSleepPerc - RemSleepPerc - LightSleepPerc;

		/****************************************************
		 *
		 * 
		 * 计算总质量，总分100
		 *
		 * 
		 ***************************************************/
		// 心率和呼吸率评估质量
		sleep_scale = 100.0f;

		// 心率过高扣分
		heart_high_decrease_scale = 0.0f;
		// Each penalty follows the same rule: count times the per-unit value, capped at its
		// maximum. The count here is the high-heart-rate minutes inside the sleep span.
		if (heart_high_all_cnt > 0) {
			if (heart_high_all_cnt * HEART_HIGHT_DEDUCTION_VAL >= HEART_HIGHT_DEDUCTION_MAX) {
				heart_high_decrease_scale = HEART_HIGHT_DEDUCTION_MAX;
				sleep_scale -= heart_high_decrease_scale;
			} else {
				heart_high_decrease_scale = heart_high_all_cnt * HEART_HIGHT_DEDUCTION_VAL;
				sleep_scale -= heart_high_decrease_scale;
			}
		}

		// 心率过低扣分
		heart_low_decrease_scale = 0.0f;
		if (heart_low_all_cnt > 0) {
			if (heart_low_all_cnt * HEART_LOW_DEDUCTION_VAL >= HEART_LOW_DEDUCTION_MAX) {
				heart_low_decrease_scale = HEART_LOW_DEDUCTION_MAX;
				sleep_scale -= heart_low_decrease_scale;
			} else {
				heart_low_decrease_scale = heart_low_all_cnt * HEART_LOW_DEDUCTION_VAL;
				sleep_scale -= heart_low_decrease_scale;
			}
		}

		// 呼吸率过高扣分
		breath_high_decrease_scale = 0.0f;
		if (breath_high_all_cnt > 0) {
			if (breath_high_all_cnt * BREATH_HIGHT_DEDUCTION_VAL >= BREATH_HIGHT_DEDUCTION_MAX) {
				breath_high_decrease_scale = BREATH_HIGHT_DEDUCTION_MAX;
				sleep_scale -= breath_high_decrease_scale;
			} else {
				breath_high_decrease_scale = breath_high_all_cnt * BREATH_HIGHT_DEDUCTION_VAL;
				sleep_scale -= breath_high_decrease_scale;
			}
		}

		// 呼吸率过低扣分
		breath_low_decrease_scale = 0.0f;
		if (breath_low_all_cnt > 0) {
			if (breath_low_all_cnt * BREATH_LOW_DEDUCTION_VAL >= BREATH_LOW_DEDUCTION_MAX) {
				breath_low_decrease_scale = BREATH_LOW_DEDUCTION_MAX;
				sleep_scale -= breath_low_decrease_scale;
			} else {
				breath_low_decrease_scale = breath_low_all_cnt * BREATH_LOW_DEDUCTION_VAL;
				sleep_scale -= breath_low_decrease_scale;
			}
		}

		// 呼吸暂停扣分
		double breath_stop_decrease_scale = 0.0f;
		// Up to 5 breath-stop episodes use the first per-episode rate, and more than 5 use the
		// second. Both are capped by the same maximum.
		if (breath_stop_all_cnt > 0 && breath_stop_all_cnt <= 5) {
			if (breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_1 >= BREATH_STOP_DEDUCTION_MAX) {
				breath_stop_decrease_scale = BREATH_STOP_DEDUCTION_MAX;
				sleep_scale -= breath_stop_decrease_scale;
			} else {
				breath_stop_decrease_scale = breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_1;
				sleep_scale -= breath_stop_decrease_scale;
			}
		}

		if (breath_stop_all_cnt > 5) {
			if (breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_2 >= BREATH_STOP_DEDUCTION_MAX) {
				breath_stop_decrease_scale = BREATH_STOP_DEDUCTION_MAX;
				sleep_scale -= breath_stop_decrease_scale;
			} else {
				breath_stop_decrease_scale = breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_2;
				sleep_scale -= breath_stop_decrease_scale;
			}
		}
		// 心脏停搏
		double heart_stop_decrease_scale = 0.0f;
		if (heart_stop_all_cnt > 0) {
			if (heart_stop_all_cnt * HEART_STOP_DEDUCTION_VAL >= HEART_STOP_DEDUCTION_MAX) {
				heart_stop_decrease_scale = HEART_STOP_DEDUCTION_MAX;
				sleep_scale -= heart_stop_decrease_scale;
			} else {
				heart_stop_decrease_scale = heart_stop_all_cnt * HEART_STOP_DEDUCTION_VAL;
				sleep_scale -= heart_stop_decrease_scale;
			}
		}

		// 睡眠时间
		double sleep_time_decrease_scale = 0.0f;
		// The duration counts from onset to the record end, and the minutes after the end of sleep
		// are included. A duration between SLEEP_TIME_MIN and SLEEP_TIME_MAX, or of 0 or less,
		// carries no penalty.
		int sleep_valid_time = len - FallSleepPlot;

		if (sleep_valid_time < SLEEP_TIME_MIN && sleep_valid_time > 0) {
			sleep.md_is_sleep_time_long = 0;
			if ((SLEEP_TIME_MIN - sleep_valid_time)
					* SLEEP_TIME_DEDUCTION_VAL_1 >= SLEEP_TIME_DEDUCTION_MAX) {
				sleep_time_decrease_scale = SLEEP_TIME_DEDUCTION_MAX;
				sleep_scale -= sleep_time_decrease_scale;
			} else {
				sleep_time_decrease_scale = (SLEEP_TIME_MIN - sleep_valid_time)
						* SLEEP_TIME_DEDUCTION_VAL_1;
				sleep_scale -= sleep_time_decrease_scale;
			}
		} else if (sleep_valid_time > SLEEP_TIME_MAX) {
			sleep.md_is_sleep_time_long = 1;
			if ((sleep_valid_time - SLEEP_TIME_MAX)
					* SLEEP_TIME_DEDUCTION_VAL_2 >= SLEEP_TIME_DEDUCTION_MAX) {
				sleep_time_decrease_scale = SLEEP_TIME_DEDUCTION_MAX;
				sleep_scale -= sleep_time_decrease_scale;
			} else {
				sleep_time_decrease_scale = (sleep_valid_time - SLEEP_TIME_MAX)
						* SLEEP_TIME_DEDUCTION_VAL_2;
				sleep_scale -= sleep_time_decrease_scale;
			}
		}

		// 离床次数
		double leave_bed_decrease_scale_1 = 0.0f;
		double leave_bed_decrease_scale_2 = 0.0f;
		double leave_bed_decrease_scale = 0.0f;
		// A single leave costs LEAVE_CNT_DEDUCTION_VAL_1, capped. With more leaves, the total is
		// VAL_1 plus the smaller of (count - 1) × VAL_2 and the maximum, and that total is capped
		// at LEAVE_CNT_DEDUCTION_MAX again.
		if (leave_bed_cnt > 0 && leave_bed_cnt <= 1) {
			if (leave_bed_cnt * LEAVE_CNT_DEDUCTION_VAL_1 >= LEAVE_CNT_DEDUCTION_MAX) {
				leave_bed_decrease_scale_1 = LEAVE_CNT_DEDUCTION_MAX;
				sleep_scale -= leave_bed_decrease_scale_1;
				leave_bed_decrease_scale += leave_bed_decrease_scale_1 + leave_bed_decrease_scale_2;
			} else {
				leave_bed_decrease_scale_1 = leave_bed_cnt * LEAVE_CNT_DEDUCTION_VAL_1;
				sleep_scale -= leave_bed_decrease_scale_1;
				leave_bed_decrease_scale += leave_bed_decrease_scale_1 + leave_bed_decrease_scale_2;
			}
		}

		if (leave_bed_cnt > 1) {
			if ((leave_bed_cnt - 1) * LEAVE_CNT_DEDUCTION_VAL_2 >= LEAVE_CNT_DEDUCTION_MAX) {
				leave_bed_decrease_scale_2 = LEAVE_CNT_DEDUCTION_MAX;
			} else {
				leave_bed_decrease_scale_2 = (leave_bed_cnt - 1) * LEAVE_CNT_DEDUCTION_VAL_2;
			}
			leave_bed_decrease_scale += LEAVE_CNT_DEDUCTION_VAL_1 + leave_bed_decrease_scale_2;
			if (leave_bed_decrease_scale >= LEAVE_CNT_DEDUCTION_MAX) {
				leave_bed_decrease_scale = LEAVE_CNT_DEDUCTION_MAX;
			}
			sleep_scale -= leave_bed_decrease_scale;
		}

		// 深睡比例, 有一段小于指定百分比就扣分
		double perc_deep_decrease_scale_1 = 0.0f;
		double perc_deep_decrease_scale_2 = 0.0f;
		// 深睡百分比大于25时不扣分
		if (perc_deep_hrtnum <= 25) {
			// Each section penalty grows with how far its share falls short of its own minimum.
			// Both are skipped when the overall deep share is above 25.
			if (perc_deep_hrtnum_1 < DEEP_PERCENT_MIN_1) {
				if (DEEP_PERCENT_DEDUCTION_VAL_1 * (DEEP_PERCENT_MIN_1 - perc_deep_hrtnum_1) >= DEEP_PERCENT_DEDUCTION_MAX_1) {
					perc_deep_decrease_scale_1 = DEEP_PERCENT_DEDUCTION_MAX_1;
				} else {
					perc_deep_decrease_scale_1 = DEEP_PERCENT_DEDUCTION_VAL_1 * (DEEP_PERCENT_MIN_1 - perc_deep_hrtnum_1);
				}
			}
			if (perc_deep_hrtnum_2 < DEEP_PERCENT_MIN_2) {
				if (DEEP_PERCENT_DEDUCTION_VAL_2 * (DEEP_PERCENT_MIN_2 - perc_deep_hrtnum_2) >= DEEP_PERCENT_DEDUCTION_MAX_2) {
					perc_deep_decrease_scale_2 = DEEP_PERCENT_DEDUCTION_MAX_2;
				} else {
					perc_deep_decrease_scale_2 = DEEP_PERCENT_DEDUCTION_VAL_2 * (DEEP_PERCENT_MIN_2 - perc_deep_hrtnum_2);
				}
			}
		}

		double perc_deep_decrease_scale = perc_deep_decrease_scale_1 + perc_deep_decrease_scale_2;

		if (perc_deep_decrease_scale > DEEP_PERCENT_DEDUCTION_MAX) {
			perc_deep_decrease_scale = DEEP_PERCENT_DEDUCTION_MAX;
		}

		// 体动次数
		double body_move_decrease_scale_1 = 0.0f;
		double body_move_decrease_scale_2 = 0.0f;

		if (body_move_turn_over_all_cnt_plus_1 >= BODY_MOVE_CNT) {
			if ((body_move_turn_over_all_cnt_plus_1 - BODY_MOVE_CNT) * BODY_MOVE_INCREASE_VAL_1 >= BODY_MOVE_INCREASE_MAX) {
				body_move_decrease_scale_1 = BODY_MOVE_INCREASE_MAX;
			} else {
				body_move_decrease_scale_1 = (body_move_turn_over_all_cnt_plus_1 - BODY_MOVE_CNT) * BODY_MOVE_INCREASE_VAL_1;
			}
		}

		// Only the first section's weighted movement is penalised. The second part stays 0.
		double body_move_decrease_scale = body_move_decrease_scale_1 + body_move_decrease_scale_2;

		// 前5.5H小唤醒扣分
		double wake_cnt_decrease_little_scale_1 = 0.0f;
		// 5.5-8H小唤醒扣分
		double wake_cnt_decrease_little_scale_2 = 0.0f;

		// Small and big wakes in each section are penalised separately, each capped at
		// WAKE_ASLLEP_INCREASE_MAX, and then their sum is capped at the same value.
		if (wake_all_cnt_little_1 > 0) {
			if (wake_all_cnt_little_1 * WAKE_LITTLE_INCREASE_VAL_1 >= WAKE_ASLLEP_INCREASE_MAX) {
				wake_cnt_decrease_little_scale_1 = WAKE_ASLLEP_INCREASE_MAX;
			} else {
				wake_cnt_decrease_little_scale_1 = wake_all_cnt_little_1 * WAKE_LITTLE_INCREASE_VAL_1;
			}
		}
		if (wake_all_cnt_little_2 > 0) {
			if (wake_all_cnt_little_2 * WAKE_LITTLE_INCREASE_VAL_2 >= WAKE_ASLLEP_INCREASE_MAX) {
				wake_cnt_decrease_little_scale_2 = WAKE_ASLLEP_INCREASE_MAX;
			} else {
				wake_cnt_decrease_little_scale_2 = wake_all_cnt_little_2 * WAKE_LITTLE_INCREASE_VAL_2;
			}
		}

		double wake_cnt_decrease_big_scale_1 = 0.0f;
		double wake_cnt_decrease_big_scale_2 = 0.0f;
		if (wake_all_cnt_big_1 > 0) {
			if (wake_all_cnt_big_1 * WAKE_BIG_INCREASE_VAL_1 >= WAKE_ASLLEP_INCREASE_MAX) {
				wake_cnt_decrease_big_scale_1 = WAKE_ASLLEP_INCREASE_MAX;
			} else {
				wake_cnt_decrease_big_scale_1 = wake_all_cnt_big_1 * WAKE_BIG_INCREASE_VAL_1;
			}
		}
		if (wake_all_cnt_big_2 > 0) {
			if (wake_all_cnt_big_2 * WAKE_BIG_INCREASE_VAL_2 >= WAKE_ASLLEP_INCREASE_MAX) {
				wake_cnt_decrease_big_scale_2 = WAKE_ASLLEP_INCREASE_MAX;
			} else {
				wake_cnt_decrease_big_scale_2 = wake_all_cnt_big_2 * WAKE_BIG_INCREASE_VAL_2;
			}
		}

		double wake_cnt_decrease_scale = 0;
		wake_cnt_decrease_scale = wake_cnt_decrease_little_scale_1 + wake_cnt_decrease_little_scale_2 + wake_cnt_decrease_big_scale_1 + wake_cnt_decrease_big_scale_2;
		if (wake_cnt_decrease_scale > WAKE_ASLLEP_INCREASE_MAX) {
			wake_cnt_decrease_scale = WAKE_ASLLEP_INCREASE_MAX;
		}
		// A wake penalty above 10 is reduced when there is enough deep sleep: 15 with a 27% deep
		// share becomes 12.
		if (wake_cnt_decrease_scale > 10) { // 当扣分十分以上时会根据深睡百分比减少扣分
			if ((perc_deep_hrtnum >= 20) && (perc_deep_hrtnum < 25)) {
				wake_cnt_decrease_scale = wake_cnt_decrease_scale * 0.9;
			} else if ((perc_deep_hrtnum >= 25) && (perc_deep_hrtnum < 30)) {
				wake_cnt_decrease_scale = wake_cnt_decrease_scale * 0.8;
			} else if (perc_deep_hrtnum >= 30) {
				wake_cnt_decrease_scale = wake_cnt_decrease_scale * 0.7;
			}
		}

		// 前三项不能扣分太多，超过一定值再累加的话，扣分逐个减小
		double xat_flag = 30.0f;

		// The deep-sleep, movement and wake penalties together are softened above 30. Penalties of
		// 12, 10 and 18 sum to 40 and cost 30 + 10 × 0.3 = 33.
		double x10_scale = perc_deep_decrease_scale + body_move_decrease_scale + wake_cnt_decrease_scale;
		if (x10_scale > xat_flag) {
			sleep_scale -= (x10_scale - xat_flag) * 0.3 + xat_flag;
		} else {
			sleep_scale -= x10_scale;
		}

		// 入睡时间
		double fall_asleep_time_decrease_scale = 0.0f;
		// Onset later than FALL_ASLLEP_TIME entries costs per extra entry, capped.
		if (fall_asleep_time_all_cnt > FALL_ASLLEP_TIME) {
			if ((fall_asleep_time_all_cnt - FALL_ASLLEP_TIME) * FALL_ASLLEP_INCREASE_VAL >= FALL_ASLLEP_INCREASE_MAX) {
				fall_asleep_time_decrease_scale = FALL_ASLLEP_INCREASE_MAX;
				sleep_scale -= fall_asleep_time_decrease_scale;
			} else {
				fall_asleep_time_decrease_scale = (fall_asleep_time_all_cnt - FALL_ASLLEP_TIME) * FALL_ASLLEP_INCREASE_VAL;
				sleep_scale -= fall_asleep_time_decrease_scale;
			}
		}

		// 开始时间
		double start_time_decrease_scale = 0;
		// A start between 23:01 and 23:59 costs per minute past 23:00. Starts from 00:00 to 12:59
		// are measured from 23:00 too: 01:30 gives (2 × 60 + 30) = 150 minutes. The two hour
		// ranges cannot both match, so at most one start penalty applies.
		if (hour == 23 && min > 0 && min < 60) {
			if (min * START_SLEEP_INCREASE_VAL >= START_SLEEP_INCREASE_MAX) {
				start_time_decrease_scale = START_SLEEP_INCREASE_MAX;
				sleep_scale -= start_time_decrease_scale;
			} else {
				start_time_decrease_scale = min * START_SLEEP_INCREASE_VAL;
				sleep_scale -= start_time_decrease_scale;
			}
		}

		if (hour >= 0 && hour <= 12) {
			if (((hour + 1) * 60 + min) * START_SLEEP_INCREASE_VAL >= START_SLEEP_INCREASE_MAX) {
				start_time_decrease_scale = START_SLEEP_INCREASE_MAX;
				sleep_scale -= start_time_decrease_scale;
			} else {
				start_time_decrease_scale = ((hour + 1) * 60 + min) * START_SLEEP_INCREASE_VAL;
				sleep_scale -= start_time_decrease_scale;
			}
		}

		double deduct_scale = 100 - sleep_scale;

		// A total deduction above 100 is scaled down by band. 110 becomes 88, for a score of 12,
		// and 250 becomes 100, for a score of 0.
		if (deduct_scale > 100f && deduct_scale <= 120f) {
			deduct_scale = deduct_scale * 0.8;
		} else if (deduct_scale > 120f && deduct_scale <= 150f) {
			deduct_scale = deduct_scale * 0.7;
		} else if (deduct_scale > 150f && deduct_scale <= 170f) {
			deduct_scale = deduct_scale * 0.6;
		} else if (deduct_scale > 170f && deduct_scale <= 200f) {
			deduct_scale = deduct_scale * 0.5;
		} else if (deduct_scale > 200f && deduct_scale <= 250f) {
			deduct_scale = deduct_scale * 0.4;
		} else if (deduct_scale > 250f && deduct_scale <= 300f) {
			deduct_scale = deduct_scale * 0.3;
		} else if (deduct_scale > 300f) {
			deduct_scale = deduct_scale * 0.33;
		}

		sleep_scale = 100 - deduct_scale;

		// Rounds half up and floors at 0. A deduction of 320 becomes 105.6, the score -5.6 rounds
		// to -5, and the floor makes it 0.
		int s_scale = (int) (0.5f + sleep_scale);

		if (s_scale < 0) {
			s_scale = 0;
		}


		sleep.MdAverHeartRate = (short) AverHeartRate;
		sleep.MdAverBreathRate = (short) AverBreathRate;
		sleep.MdFallasleepTime = (short) FallSleepPlot;
		sleep.MdWakeUpTime = (short) LEAVE_OUT_TIME;
		sleep.MdLeaveBedCnt = (short) leave_bed_cnt;
		sleep.MdTurnOverCnt = (short) trun_ove_all_cnt;
		sleep.MdBodyMoveCnt = (short) body_move_all_cnt;
		sleep.MdHeartStopCnt = (short) heart_stop_all_cnt;
		sleep.MdBreathStopCnt = (short) breath_stop_all_cnt;
		sleep.MdDeepSleepPerc = (short) DeepSleepPerc; // percentage
		sleep.MdRemSleepPerc = (short) RemSleepPerc;
		sleep.MdLightSleepPerc = (short) LightSleepPerc;
		sleep.MdWakeSleepPerc = (short) WakeSleepPerc;

		sleep.MdWakeAllTime = (short) WakeAllTime;
		sleep.MdLightAllTime = (short) LightAllTime;
		sleep.MdRemAllTime = (short) RemAllTime;
		sleep.MdDeepAllTime = (short) DeepAllTime;

		sleep.MdWakeAllTimes = (short) (wake_all_cnt_big + leave_bed_cnt); // 整夜唤醒次数等于大唤醒加离床
		sleep.MdBreathStopAllTime = BreathStopAllTime;
		sleep.MdHeartStopAllTime = HeartStopAllTime;
		sleep.MdLeaveBedAllTime = LeaveBedAllTime;

		sleep.MdHeartRateMax = (short) HeartRateMax;
		sleep.MdBreathRateMax = (short) BreathRateMax;
		sleep.MdHeartRateMin = (short) HeartRateMin;
		sleep.MdBreathRateMin = (short) BreathRateMin;
		sleep.MdHeartRateHigthAllTime = (short) heart_high_all_cnt;
		sleep.MdHeartRateLowAllTime = (short) heart_low_all_cnt;
		sleep.MdBreathRateHigthAllTime = (short) breath_high_all_cnt;
		sleep.MdBreathRateLowAllTime = (short) breath_low_all_cnt;
		// Sleep time here takes away both the onset and the trailing count. The duration penalty
		// used len - FallSleepPlot.
		sleep.mdSleepAllTime = (short) (len - FallSleepPlot - LEAVE_OUT_TIME);

		// 没有大唤醒但有小唤醒时，唤醒扣分计入体动扣分
		if (wake_all_cnt_big <= 0 && wake_all_cnt_little > 0) {
			// This moves the wake penalty into the movement item only for the itemised breakdown.
			// The total score was already computed above and does not change.
			body_move_decrease_scale += wake_cnt_decrease_scale;
			wake_cnt_decrease_scale = 0.0f;
		}

		// Each penalty is turned into a whole number by DoubleChangInt. Rounding each item on its
		// own can make the items add up to something other than s_scale.
		int nox_heart_stop_decrease_scale = DoubleChangInt(heart_stop_decrease_scale);
		int nox_breath_stop_decrease_scale = DoubleChangInt(breath_stop_decrease_scale);
		int nox_leave_bed_decrease_scale = DoubleChangInt(leave_bed_decrease_scale);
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

		int nox_scale = 100 - nox_heart_stop_decrease_scale - nox_breath_stop_decrease_scale - nox_leave_bed_decrease_scale - nox_wake_cnt_decrease_scale
				- nox_heart_high_decrease_scale - nox_heart_low_decrease_scale - nox_breath_high_decrease_scale - nox_breath_low_decrease_scale
				- nox_sleep_time_decrease_scale - nox_body_move_decrease_scale - nox_perc_deep_decrease_scale - nox_fall_asleep_time_decrease_scale
				- nox_start_time_decrease_scale;


		// 四舍五入误差使分项之和与总分不一致，从扣分较多的项中补回差值
		int diff_scale = s_scale - nox_scale;
		int diff_flag = 1;
		int diff_cnt = 0;

		// When the items deduct more than the rounded score allows, the loop takes one point at a
		// time from each of the nine items, from heart-high to start-time, whose value is at least
		// 2. It stops when diff_scale reaches 0. A negative diff_scale is left as it is. For
		// s_scale 70 and items summing to 32, the first two items of at least 2 lose one point
		// each, giving 70.
		if (diff_scale > 0) {
			do {
				if (nox_heart_high_decrease_scale >= 2 && diff_scale > 0) {
					nox_heart_high_decrease_scale--;
					diff_scale--;
					diff_flag = 0;
				}

				if (nox_heart_low_decrease_scale >= 2 && diff_scale > 0) {
					nox_heart_low_decrease_scale--;
					diff_scale--;
					diff_flag = 0;
				}

				if (nox_breath_high_decrease_scale >= 2 && diff_scale > 0) {
					nox_breath_high_decrease_scale--;
					diff_scale--;
					diff_flag = 0;
				}

				if (nox_breath_low_decrease_scale >= 2 && diff_scale > 0) {
					nox_breath_low_decrease_scale--;
					diff_scale--;
					diff_flag = 0;
				}

				if (nox_sleep_time_decrease_scale >= 2 && diff_scale > 0) {
					nox_sleep_time_decrease_scale--;
					diff_scale--;
					diff_flag = 0;
				}

				if (nox_body_move_decrease_scale >= 2 && diff_scale > 0) {
					nox_body_move_decrease_scale--;
					diff_scale--;
					diff_flag = 0;
				}

				if (nox_perc_deep_decrease_scale >= 2 && diff_scale > 0) {
					nox_perc_deep_decrease_scale--;
					diff_scale--;
					diff_flag = 0;
				}

				if (nox_fall_asleep_time_decrease_scale >= 2 && diff_scale > 0) {
					nox_fall_asleep_time_decrease_scale--;
					diff_scale--;
					diff_flag = 0;
				}

				if (nox_start_time_decrease_scale >= 2 && diff_scale > 0) {
					nox_start_time_decrease_scale--;
					diff_scale--;
					diff_flag = 0;
				}

				// diff_flag is set to 0 once any item is reduced and never goes back to 1, so this
				// exit applies only when the first pass reduces nothing. Later passes end at a
				// zero difference or after 101 passes.
				if (diff_flag == 1) {
					break;
				}

				diff_cnt++;
				if (diff_cnt > 100) {
					break;
				}

			} while (diff_scale != 0);
		}

		diff_cnt = 0;
		// The heart-stop, breath-stop, leave and wake items are reduced only when the first pass
		// could not lower any other item. This loop has no exit for a pass that changes nothing,
		// so it ends when the difference reaches 0 or after 101 passes.
		if (diff_flag == 1 && diff_scale > 0) {
			do {
				if (nox_heart_stop_decrease_scale >= 2 && diff_scale > 0) {
					nox_heart_stop_decrease_scale--;
					diff_scale--;
				}
				if (nox_breath_stop_decrease_scale >= 2 && diff_scale > 0) {
					nox_breath_stop_decrease_scale--;
					diff_scale--;
				}
				if (nox_leave_bed_decrease_scale >= 2 && diff_scale > 0) {
					nox_leave_bed_decrease_scale--;
					diff_scale--;
				}

				if (nox_wake_cnt_decrease_scale >= 2 && diff_scale > 0) {
					nox_wake_cnt_decrease_scale--;
					diff_scale--;

				}
				diff_cnt++;
				if (diff_cnt > 100) {
					break;
				}

			} while (diff_scale != 0);
		}

		// QualityScale is built from the adjusted item sum, not from s_scale. The two match only
		// when the adjustment above closed the whole gap.
		nox_scale = 100 - nox_heart_stop_decrease_scale - nox_breath_stop_decrease_scale - nox_leave_bed_decrease_scale - nox_wake_cnt_decrease_scale
				- nox_heart_high_decrease_scale - nox_heart_low_decrease_scale - nox_breath_high_decrease_scale - nox_breath_low_decrease_scale
				- nox_sleep_time_decrease_scale - nox_body_move_decrease_scale - nox_perc_deep_decrease_scale - nox_fall_asleep_time_decrease_scale
				- nox_start_time_decrease_scale;

		sleep.md_heart_stop_decrease_scale = (short) nox_heart_stop_decrease_scale;
		sleep.md_breath_stop_decrease_scale = (short) nox_breath_stop_decrease_scale;
		sleep.md_leave_bed_decrease_scale = (short) nox_leave_bed_decrease_scale;
		sleep.md_wake_cnt_decrease_scale = (short) nox_wake_cnt_decrease_scale;

		sleep.md_heart_high_decrease_scale = (short) nox_heart_high_decrease_scale;
		sleep.md_heart_low_decrease_scale = (short) nox_heart_low_decrease_scale;
		sleep.md_breath_high_decrease_scale = (short) nox_breath_high_decrease_scale;
		sleep.md_breath_low_decrease_scale = (short) nox_breath_low_decrease_scale;

		sleep.md_sleep_time_decrease_scale = (short) nox_sleep_time_decrease_scale;
		sleep.md_body_move_decrease_scale = (short) nox_body_move_decrease_scale;
		sleep.md_perc_deep_decrease_scale = (short) nox_perc_deep_decrease_scale;
		sleep.md_fall_asleep_time_decrease_scale = (short) nox_fall_asleep_time_decrease_scale;
		sleep.md_start_time_decrease_scale = (short) nox_start_time_decrease_scale;

		// The mask keeps the low 16 bits, which the short cast keeps as well, so a negative sum
		// comes through as the same negative short.
		nox_scale = 65535 & nox_scale;
		sleep.QualityScale = (short) nox_scale;

		return sleep;
	}

}
