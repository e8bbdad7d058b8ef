/*
 * Loads one sleep record for a member: a Summary row chosen by direction relative to a start time,
 * plus the matching Detail and Analysis rows. When analysis is requested but missing and
 * SleepUtil.judgeNight accepts the record, it runs the RestOnHelper sleep analysis on the detail
 * samples. It then stores the new Analysis and updated Detail through the DAOs and returns all
 * three in a DataBean. findDayData does this synchronously with a caller-supplied sex, while
 * FindDataRun does it on its own thread and posts the bean, or null, to a Handler. The nightModel
 * flag set at construction is passed to the previous/next queries of both paths.
 */
package com.drarono.eonreston.server;

import android.os.Handler;

import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.dao.AnalysisDao;
import com.drarono.eonreston.dao.DetailDao;
import com.drarono.eonreston.dao.SummaryDao;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.SleepUtil;
import com.pelrerex.SleepAnalysis;
import com.pelrerex.SleepHelper;
import com.pelrerex.impi.reston.RestOnHelper;

import java.sql.SQLException;
import java.util.List;

public class DayServer {

	private SummaryDao summDao = new SummaryDao();
	private DetailDao detailDao = new DetailDao();
	private AnalysisDao analyDao = new AnalysisDao();
	/**
	 * The same message code is used whether or not a record was found; only the message obj tells
	 * them apart, being null when no summary matched.
	 */
	public static final byte FindDataSuccess = 1; //查找成功

	/**
	 * Defaults to false unless the one-argument constructor sets it; the latest-record query (-2)
	 * passes false instead of this value.
	 */
	private boolean nightModel;
	
	public DayServer() {
	}
	
	/**
	 * @param nightModel =true 夜间模式，用于翻页查询
	 */
	public DayServer(boolean nightModel) {
		this.nightModel = nightModel;
	}
	
	/**
	 * 查询时间段的响应的：Summary,相应的睡眠结果统计，和详细的数据（如果需要）
	 * @param summ 查询的条件
	 * @param findState 0：当前，-1：上一条，1：下一条，-2：最新的一条
	 * @return 查询结果，没有数据时为 null
	 */
	public DataBean findDayData(Summary summ, boolean needAnaly, byte findState, byte sex) {
		if(summ.getStartTime()==1446811479){
			System.out.println("dfsdfsdf");
		}
		AnalysisDao Adao = new AnalysisDao();
		DetailDao dDao = new DetailDao();
		SummaryDao summD = new SummaryDao();
		// findState picks the summary: -2 the member's latest one, ignoring summ's start time; -1
		// the one before summ's start time; 0 exactly that start time; 1 the one after. Any other
		// value leaves summ as passed in, without a query. For example, findState -1 with start
		// time T calls queryLastDataByStartTime(member, T, nightModel).
		switch (findState) {
		case -2:
			summ = summD.queryLastData(summ.getMemberId(), false);
			break;
		case -1:
			summ = summD.queryLastDataByStartTime(summ.getMemberId(), summ.getStartTime(), nightModel);
			break;
		case 0:
			summ = summD.queryData(summ.getMemberId(), summ.getStartTime());
			break;
		case 1:
			summ = summD.queryNextDataByStartTime(summ.getMemberId(), summ.getStartTime(), nightModel);
			break;
		default:
			break;
		}
		if (summ == null) {
			return null;
		}
		// The detail is keyed by the resolved summary, not the caller's, so paging loads the
		// matching samples. The key fields are copied onto it and saveInfo is cleared, so it
		// carries no stored JSON unless regenerated below.
		Detail detail = dDao.queryData(summ.getMemberId(), summ.getStartTime());
		if (detail != null) {
			detail.setMemberId(summ.getMemberId()); // 对应家庭成员
			detail.setStartTime(summ.getStartTime()); // 对应统计的起始时间
			detail.setSaveInfo(null);
		}
		
		DataBean bean = new DataBean();
		
		// The stored analysis is read on every call, and the computed branch below runs only when
		// none exists.
		Analysis analy = Adao.queryData(summ.getMemberId(),
				summ.getStartTime());
		
		bean.analy = analy;
		
		// Analysis is computed only when none is stored, the caller asked for it, and judgeNight
		// accepts recordCount*60; for example, 480 records are checked as 28800. Because analy is
		// null here, the inner condition is always true.
		if (analy == null && needAnaly && SleepUtil.judgeNight(summ.getRecordCount()*60)) {
			if (analy == null || detail.getSleepState() == null) {
				SleepAnalysis sleepAnaly = anysisList(summ, detail, sex);
				if (sleepAnaly != null) { // 分析后写入Detail
					detail.setSleepState(sleepAnaly.SleepStages);
					analy = SleepAnaly2Analysis(sleepAnaly,
							summ.getMemberId(), summ.getStartTime());
					// The computed stages are written into detail first, then the new Analysis and
					// the detail, serialized to JSON in saveInfo, are created with the summary's
					// timezone. A SQLException is only printed, so the returned bean still carries
					// the computed analysis.
					try {
						Adao.create(analy, summ.getTimezone());
						String json = detail.toJson(detail);
						detail.setSaveInfo(json);
						dDao.create(detail, summ.getTimezone());
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
			bean.analy = analy;
		}

		bean.detail = detail;
		bean.summ = summ;
		return bean;
	}
	
	/**
	 * Thin wrappers over the instance DAOs, keyed by member id and start time; unlike findDayData,
	 * they run no analysis.
	 */
	public Summary getSummary(int memberId,int startTime){
		return summDao.queryData(memberId, startTime);
	}
	
	public Summary getSummarybyLast(int memberId,boolean night){
		return summDao.queryLastData(memberId, night);
	}
	
	public Detail getDetail(int memberId,int startTime){
		return detailDao.queryData(memberId, startTime);
	}
	
	public Analysis getAnalysis(int memberId,int startTime){
		return analyDao.queryData(memberId, startTime);
	}
	
	/**
	 * Plain holder of the three query results; DayServer sets its private fields directly because
	 * it is the enclosing class.
	 */
	public static class DataBean {
		private Analysis analy;
		private Detail detail;
		private Summary summ;

		public Analysis getAnaly() {
			return analy;
		}

		public Detail getDetail() {
			return detail;
		}

		public Summary getSumm() {
			return summ;
		}

		public void setAnaly(Analysis analy) {
			this.analy = analy;
		}

		public void setDetail(Detail detail) {
			this.detail = detail;
		}

		public void setSumm(Summary summ) {
			this.summ = summ;
		}
		
		@Override
		public String toString() {
			return "DataBean [detail=" + detail + ",************ analy=" + analy
					+ ", *********summ=" + summ + "]";
		}
	}

	/**
	 * Inner, non-static thread that reads nightModel from the enclosing DayServer; the result is
	 * delivered as a FindDataSuccess message to the given Handler.
	 */
	public class FindDataRun extends Thread {
		private Summary summ;
		private Detail detail;
		private Analysis analy;
		private Handler handler;
		private byte findState; // 0：当前，-1：上一条，1：下一条，-2：最新的一条
		private boolean needAnaly;

		public FindDataRun(Summary summ, boolean needAnaly, byte findState,
				Handler handler) {
			this.summ = summ;
			this.handler = handler;
			this.findState = findState;
			this.needAnaly = needAnaly;
		}

		public void run() {
			AnalysisDao Adao = new AnalysisDao();
			DetailDao dDao = new DetailDao();
			SummaryDao summD = new SummaryDao();
			switch (findState) {
			case -2:
				summ = summD.queryLastData(summ.getMemberId(), false);
				break;
			case -1:
				summ = summD.queryLastDataByStartTime(summ.getMemberId(), summ.getStartTime(), nightModel);
				break;
			case 0:
				summ = summD.queryData(summ.getMemberId(), summ.getStartTime());
				break;
			case 1:
				summ = summD.queryNextDataByStartTime(summ.getMemberId(), summ.getStartTime(), nightModel);
				break;
			default:
				break;
			}

			// A message is still sent when nothing matched, so the receiver must test obj for
			// null.
			if (summ == null) {
				handler.obtainMessage(FindDataSuccess, null)
						.sendToTarget();
				return;
			}
			detail = dDao
					.queryData(summ.getMemberId(), summ.getStartTime());
			if (detail != null) {
				detail.setMemberId(summ.getMemberId()); // 对应家庭成员
				detail.setStartTime(summ.getStartTime()); // 对应统计的起始时间
				detail.setSaveInfo(null);
			}

			// Unlike findDayData, the stored analysis is read only when analysis is requested and
			// judgeNight passes; otherwise analy keeps its field value, which is null on a first
			// run.
			if (needAnaly && SleepUtil.judgeNight(summ.getRecordCount()*60)
					) {
				analy = Adao.queryData(
						summ.getMemberId(), summ.getStartTime());
				// Recomputes when no analysis is stored or the detail lacks sleep stages, so a new
				// analysis is created even when one was already stored.
				if (analy == null || (detail != null && detail.getSleepState() == null)) {
					// Sex comes from the current user of SleepApplication's screen manager rather
					// than from a parameter.
					SleepAnalysis sleepAnaly = anysisList(summ, detail,SleepApplication.getScreenManager().getCurrentUserSex());
					if (sleepAnaly != null) { // 分析后写入Detail
						detail.setSleepState(sleepAnaly.SleepStages);
						analy = SleepAnaly2Analysis(sleepAnaly,
								summ.getMemberId(), summ.getStartTime());
						try {
							Adao.create(analy, summ.getTimezone());
							String json = detail.toJson(detail);
							detail.setSaveInfo(json);
							dDao.create(detail, summ.getTimezone());
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
			}

			DataBean bean = new DataBean();
			bean.analy = analy;
			bean.detail = detail;
			bean.summ = summ;
			handler.obtainMessage(FindDataSuccess, bean)
					.sendToTarget();
		}
	}

	/**
	 * Unboxes elements in order; a null list gives null, and an empty list gives a zero-length
	 * array.
	 */
	public static byte[] List2ByteArray(List<Byte> list) {
		if (list == null)
			return null;
		byte[] b = new byte[list.size()];
		for (int i = 0; i < list.size(); i++) {
			b[i] = list.get(i).byteValue();
		}
		return b;
	}

	public static int[] List2IntArray(List<Integer> list) {
		if (list == null)
			return null;
		int[] b = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			b[i] = list.get(i).intValue();
		}
		return b;
	}

	/**
	 * Each Short is narrowed to a byte by dropping its high byte; for example, 300 becomes 44.
	 */
	public static byte[] ListInt2ByteArray(List<Short> list) {
		if (list == null)
			return null;
		byte[] b = new byte[list.size()];
		for (int i = 0; i < list.size(); i++) {
			short a = list.get(i).shortValue();
			b[i] = (byte) a;
		}
		return b;
	}

	/**
	 * Heart rates are narrowed to bytes, so 200 becomes -56. The timezone is cast to int before it
	 * is scaled to seconds, so 8 becomes 28800. Any exception, including one from a null detail,
	 * is printed and yields null.
	 */
	public static SleepAnalysis anysisList(Summary summ, Detail detail, byte sex) {
		try {
			SleepHelper help = new RestOnHelper();
			byte[] hearRates = new byte[detail.getHeartRate().length];
			for (int i = 0; i < hearRates.length; i++) {
				hearRates[i] = (byte) detail.getHeartRate()[i];
			}
			SleepAnalysis sys = help.SleepAnaly(summ.getStartTime(),
					(int) summ.getTimezone() * 60 * 60, sex,
					summ.getTimeStep(), detail.getBreathRate(), hearRates,
					detail.getStatus(), detail.getStatusValue());
			return sys;
		} catch (Exception e) {
			while (true) {
				e.printStackTrace();
				try {
					return null;
				} catch (Exception e2) {
					e = e2;
				}
			}
		}
	}

	/**
	 * Copies each analysis measure into a new Analysis; member id and start time come from the
	 * arguments, keying it like the Summary and Detail rows.
	 */
	public static Analysis SleepAnaly2Analysis(SleepAnalysis sleepAnaly,
			int memId, int startTime) {
		Analysis analy = new Analysis();
		analy.setApneaCount(sleepAnaly.MdBreathStopCnt);
		analy.setApneaDuration(sleepAnaly.MdBreathStopAllTime);
		analy.setAsleepTime(sleepAnaly.MdFallasleepTime);
		analy.setAvgBreathRate(sleepAnaly.MdAverBreathRate);
		analy.setAvgHeartRate(sleepAnaly.MdAverHeartRate);
		analy.setBodyMoveCount(sleepAnaly.MdBodyMoveCnt);
		analy.setBradycardiaDuration(sleepAnaly.MdHeartRateLowAllTime);
		analy.setBradypneaDuration(sleepAnaly.MdBreathRateLowAllTime);
		analy.setDeepSleepDuration(sleepAnaly.MdDeepAllTime);
		analy.setDuration(sleepAnaly.mdSleepAllTime);
		analy.setHeartbeatPauseCount(sleepAnaly.MdHeartStopCnt);
		analy.setHeartbeatPauseDuration(sleepAnaly.MdHeartStopAllTime);
		analy.setLightSleepDuration(sleepAnaly.MdLightAllTime);
		analy.setMaxBreathRate(sleepAnaly.MdBreathRateMax);
		analy.setMaxHeartRate(sleepAnaly.MdHeartRateMax);
		analy.setMdDeepSleepPerc(sleepAnaly.MdDeepSleepPerc);
		analy.setMdLightSleepPerc(sleepAnaly.MdLightSleepPerc);
		analy.setMdRemSleepPerc(sleepAnaly.MdRemSleepPerc);
		analy.setMdWakeSleepPerc(sleepAnaly.MdWakeSleepPerc);
		analy.setMdWakeUpTime(sleepAnaly.MdWakeUpTime);
		analy.setMemberId(memId);
		analy.setMinBreathRate(sleepAnaly.MdBreathRateMin);
		analy.setMinHeartRate(sleepAnaly.MdHeartRateMin);
		analy.setOutOfBedCount(sleepAnaly.MdLeaveBedCnt);
		analy.setOutOfBedDuration(sleepAnaly.MdLeaveBedAllTime);
		analy.setRemSleepDuration(sleepAnaly.MdRemAllTime);
		analy.setScale(sleepAnaly.QualityScale);
		analy.setStartTime(startTime);
		analy.setTachycardiaDuration(sleepAnaly.MdHeartRateHigthAllTime);
		analy.setTachypneaDuration(sleepAnaly.MdBreathRateHigthAllTime);
		analy.setTurningOverCount(sleepAnaly.MdTurnOverCnt);
		analy.setWake(sleepAnaly.MdWakeAllTime);
		analy.setWakeTimes(sleepAnaly.MdWakeAllTimes);

		return analy;
	}
}
