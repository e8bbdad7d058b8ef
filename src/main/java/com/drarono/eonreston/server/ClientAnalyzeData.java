/*
 * Turns one night of sleep data into a stored, uploaded record, along one of two paths.
 * analyzeDataAndSave2Server takes device-recorded Detail and Summary beans, runs them through a
 * device-specific SleepHelper in AnalyzeData to build an Analysis with an advice text, and saves
 * all three beans through the DAOs. analyzeAppRealData builds the same three beans from an
 * Algorithm_OUT_ACT result instead of running a helper. Both paths end in update2Server, which
 * posts the beans as JSON and, when the post fails, keeps the JSON in UpHistoryErrDao.
 */
package com.drarono.eonreston.server;

import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.bean.HistoryDwon_Data_bean;
import com.drarono.eonreston.bean.HttpResult;
import com.drarono.eonreston.bean.MySleepScortPoint;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.dao.AdviceCommentDao;
import com.drarono.eonreston.dao.AnalysisDao;
import com.drarono.eonreston.dao.DetailDao;
import com.drarono.eonreston.dao.SleepDataRemarkDao;
import com.drarono.eonreston.dao.SummaryDao;
import com.drarono.eonreston.dao.UpHistoryErrDao;
import com.drarono.eonreston.server.impl.AdviceComment;
import com.drarono.eonreston.server.impl.AnalysisServerImpi;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.utils.TraceLog;
import com.google.gson.Gson;
import com.renledex.jni.Algorithm_OUT_ACT;
import com.pelrerex.SleepAnalysis;
import com.pelrerex.SleepHelper;
import com.pelrerex.impi.pillow.PillowHelper;
import com.pelrerex.impi.reston.RestOnHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientAnalyzeData {

    /**
     * Copied into the summary by analyzeDataAndSave2Server; nothing shown in this class assigns it
     * another value.
     */
    private String ArithmeticVer = "";

    /**
     * Returns null only when the helper throws IOException; the caller treats null as "skip saving
     * and uploading".
     */
    private Analysis AnalyzeData(int startTime, float TimeZone, byte sex, byte offset,
                                 byte[] breathRateAry, byte[] heartRateAry, byte[] statusAry,
                                 byte[] statusValueAry, int memberId, int source) {

        SleepHelper helper = null;
        // Source 3 selects the pillow helper; source 1 and every other value, including unknown
        // ones, fall back to RestOnHelper.
        switch (source) {
            case 1:
                helper = new RestOnHelper();
                break;
            case 3:
                helper = new PillowHelper();
                break;
            default:
                helper = new RestOnHelper();
                break;
        }

        SleepAnalysis sleepanalysis;
        try {
            long start_time = startTime;
            // Timezone offset in seconds
            int timezone_second = (int) (TimeZone * 60f * 60f);

            sleepanalysis = helper.SleepAnaly(start_time, timezone_second, sex, offset,
                    breathRateAry, heartRateAry, statusAry, statusValueAry);

        } catch (IOException e) {
            e.printStackTrace();
            TraceLog.LogAction(TraceLog.AnalyData, TraceLog.Err);
            return null;
        }

        Analysis analysis = new Analysis();
        analysis.setApneaCount(sleepanalysis.MdBreathStopCnt);
        analysis.setApneaDuration(sleepanalysis.MdBreathStopAllTime);
        analysis.setAsleepTime(sleepanalysis.MdFallasleepTime);
        analysis.setAvgBreathRate(sleepanalysis.MdAverBreathRate);
        analysis.setAvgHeartRate(sleepanalysis.MdAverHeartRate);
        analysis.setBodyMoveCount(sleepanalysis.MdBodyMoveCnt);
        analysis.setBradycardiaDuration(sleepanalysis.MdHeartRateLowAllTime);
        analysis.setBradypneaDuration(sleepanalysis.MdBreathRateLowAllTime);
        analysis.setDeepSleepDuration(sleepanalysis.MdDeepAllTime);
        analysis.setDuration(sleepanalysis.mdSleepAllTime);

        analysis.setHeartbeatPauseCount(sleepanalysis.MdHeartStopCnt);
        analysis.setHeartbeatPauseDuration(sleepanalysis.MdHeartStopAllTime);
        analysis.setLightSleepDuration(sleepanalysis.MdLightAllTime);
        analysis.setMaxBreathRate(sleepanalysis.MdBreathRateMax);
        analysis.setMaxHeartRate(sleepanalysis.MdHeartRateMax);

        analysis.setMdDeepSleepPerc(sleepanalysis.MdDeepSleepPerc);
        analysis.setMdLightSleepPerc(sleepanalysis.MdLightSleepPerc);
        analysis.setMdRemSleepPerc(sleepanalysis.MdRemSleepPerc);
        analysis.setMdWakeSleepPerc(sleepanalysis.MdWakeSleepPerc);
        analysis.setMdWakeUpTime(sleepanalysis.MdWakeUpTime);

        analysis.setMemberId(memberId);
        analysis.setMinBreathRate(sleepanalysis.MdBreathRateMin);
        analysis.setMinHeartRate(sleepanalysis.MdHeartRateMin);

        // The result is read as year at index 0, month at 1 and week at 2, with month and week
        // narrowed to byte.
        short[] sleepInfo = TimeUtill.getSleepTimeInfo(startTime, TimeZone);

        analysis.setMonth((byte) sleepInfo[1]);
        analysis.setOutOfBedCount(sleepanalysis.MdLeaveBedCnt);
        analysis.setOutOfBedDuration(sleepanalysis.MdLeaveBedAllTime);
        analysis.setRemSleepDuration(sleepanalysis.MdRemAllTime);
        analysis.setScale(sleepanalysis.QualityScale);
        analysis.setSleepState(sleepanalysis.SleepStages);
        analysis.setStartTime(startTime);
        analysis.setTachycardiaDuration(sleepanalysis.MdHeartRateHigthAllTime);
        analysis.setTachypneaDuration(sleepanalysis.MdBreathRateHigthAllTime);
        analysis.setTurningOverCount(sleepanalysis.MdTurnOverCnt);
        analysis.setWake(sleepanalysis.MdWakeAllTime);
        analysis.setWakeTimes(sleepanalysis.MdWakeAllTimes);
        analysis.setWeek((byte) sleepInfo[2]);
        analysis.setYear(sleepInfo[0]);

        AnalysisServer server = new AnalysisServerImpi();

        AdviceCommentDao adviceDao = new AdviceCommentDao();

        // The advice templates are read from the local comment table as JSON and parsed before
        // each analysis, so a change to that table applies to the next night analysed.
        String json = adviceDao.getComment();

        AdviceComment adviceComment = new AdviceComment();

        adviceComment = adviceComment.parseJson(json);

        // No score-point object is passed here (null), unlike analyzeAppRealData, which supplies
        // deduction points from the act result.
        String advice = server.getNightCommentAndFactorKey(
                sleepanalysis, adviceComment, TimeZone, null);

        analysis.setAdvice(advice);

        TraceLog.LogAction(TraceLog.AnalyData, TraceLog.Success);

        return analysis;
    }


    public void analyzeDataAndSave2Server(int startTime, float TimeZone,
                                          byte sex, byte offset, Detail detail, Summary summ) {

        // The analyser takes heart rate as bytes, so each short keeps only its low 8 bits: 70
        // stays 70, 200 becomes -56, and 300 becomes 44.
        short[] shorts = detail.getHeartRate();
        byte[] heartRate = new byte[shorts.length];
        for(int i = 0 ; i < heartRate.length ; i++){
            heartRate[i] = (byte)shorts[i];
        }

        Analysis analysis = AnalyzeData(startTime, TimeZone, sex, offset,
                detail.getBreathRate(), heartRate, detail.getStatus(),
                detail.getStatusValue(), summ.getMemberId(), summ.getSource());
        if (analysis == null) {
            return;
        }
        detail.setSleepState(analysis.getSleepState());
        summ.setScore(analysis.getScale());
        // Score and sleep stages from the analysis are written back onto the caller's beans, so
        // the caller sees them after this method returns.
        summ.setArithmeticVer(ArithmeticVer);

        // Each missing array is replaced with an empty one, so every array field holds an array
        // rather than null when the detail is serialized and stored.
        if(detail.geteCo2() == null){
            detail.seteCo2(new int[0]);
        }
        if(detail.geteHumidity() == null){
            detail.seteHumidity(new int[0]);
        }
        if(detail.geteLight() == null){
            detail.seteLight(new int[0]);
        }
        if(detail.geteNoise() == null){
            detail.seteNoise(new int[0]);
        }
        if(detail.geteTemp() == null){
            detail.seteTemp(new int[0]);
        }
        if(detail.getmHumidity() == null){
            detail.setmHumidity(new int[0]);
        }
        if(detail.getmTemp() == null){
            detail.setmTemp(new int[0]);
        }
        if(detail.getSleepState() == null){
            detail.setSleepState(new byte[0]);
        }

        // The serialized detail is kept in saveInfo for the local save only; update2Server clears
        // it again before upload.
        String detailTojson = detail.toJson(detail);
        detail.setSaveInfo(detailTojson);

        AnalysisDao analyDao = new AnalysisDao();
        DetailDao detailDao = new DetailDao();
        SummaryDao summDao = new SummaryDao();

        // The three inserts run in order; an SQLException from one skips the ones after it. It is
        // only logged, and the upload below still runs either way.
        try {
            detailDao.create(detail, TimeZone);
            analyDao.create(analysis, TimeZone);
            summDao.create(summ);
            TraceLog.LogAction(TraceLog.Save2Sqlite, TraceLog.Success);
        } catch (SQLException e) {
            TraceLog.LogAction(TraceLog.Save2Sqlite, TraceLog.Err);
            e.printStackTrace();
        }

        update2Server(summ, detail, analysis);
    }

    /**
     * Wraps the three beans in a one-element list, posts it, and on any failure stores the same
     * JSON with the member id for a later retry.
     */
    private void update2Server(Summary summ, Detail detail, Analysis analysis) {

        HistoryDwon_Data_bean hisDownBean = new HistoryDwon_Data_bean();

        hisDownBean.setAnalysis(analysis);
        // Clearing saveInfo keeps the serialized copy of the detail out of the upload, so the
        // detail's data is not sent twice.
        detail.setSaveInfo("");
        hisDownBean.setDetail(detail);
        // Timezone still given in hours: convert to seconds
        if(Math.abs(summ.getTimezone()) < 100){
            summ.setTimezone(summ.getTimezone() * 3600);
        }
        hisDownBean.setSummary(summ);
        List<HistoryDwon_Data_bean> items = new ArrayList<HistoryDwon_Data_bean>();
        items.add(hisDownBean);
        Gson gson = new Gson();
        String json = gson.toJson(items);

        SleepDataRemarkDao sleepDataRemarkDao = new SleepDataRemarkDao();

        // The remark is saved before the post, whatever its outcome, and saved again below when
        // the server reports status 0.
        sleepDataRemarkDao.saveSleepData(summ.getStartTime(), summ.getMemberId());


        Map<String, String> params = new HashMap<String, String>();
        params.put("historyList", json);

        try {
            String result = HttpUtil.sendPost(WebUrlConfig.URL_UPLOAD_HISTORY, params);

            HttpResult httpResult = HttpResult.parse(result);

            SleepLog.e(getClass(), "上传到服务器的结果：" + result);

            // Success requires a parsed result with status 0; a null parse or any other status
            // sends the JSON to the error table.
            if (httpResult != null && httpResult.getStatus() == 0) {

                SleepDataRemarkDao remarkDao = new SleepDataRemarkDao();

                remarkDao.saveSleepData(summ.getStartTime(),
                        summ.getMemberId());

                TraceLog.LogAction(TraceLog.upData2Web, TraceLog.Success);
            } else {
                UpHistoryErrDao down = new UpHistoryErrDao();
                down.create(json, summ.getMemberId());

                TraceLog.LogAction(TraceLog.upData2Web, TraceLog.Err);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            TraceLog.LogAction(TraceLog.upData2Web, TraceLog.Err);
            UpHistoryErrDao down = new UpHistoryErrDao();
            down.create(json, summ.getMemberId());
        } catch (IOException e) {
            e.printStackTrace();
            TraceLog.LogAction(TraceLog.upData2Web, TraceLog.Err);
            UpHistoryErrDao down = new UpHistoryErrDao();
            down.create(json, summ.getMemberId());
        }
    }

    /**
     * Every per-minute array has length getTotal_Monitor_Time(), and the sleep-state and
     * motion-state arrays from act must hold at least that many entries, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public void analyzeAppRealData(int startTime, int memberId, String deviceId, Algorithm_OUT_ACT act,
                                   int[] romTemp, int[] romWet, int[] noise, int[] light) {

        Summary summary = new Summary();
        summary.setStartTime(startTime);
        summary.setMemberId(memberId);
        summary.setTimezone(TimeUtill.GetTimeZone());
        summary.setDeviceId(deviceId);
        // Fixed values mark this record as app-computed: one record every 60 seconds, source -1
        // and algorithm version "1.0".
        summary.setTimeStep(60);
        summary.setSource(-1);
        summary.setArithmeticVer("1.0");
        summary.setRecordCount(act.getTotal_Monitor_Time());

        Detail detail = new Detail();
        detail.setStartTime(startTime);
        detail.setMemberId(memberId);
        short[] heartRate = new short[act.getTotal_Monitor_Time()];
        byte[] breathRate = new byte[act.getTotal_Monitor_Time()];
        byte[] status = new byte[act.getTotal_Monitor_Time()];
        byte[] sleepState = new byte[act.getTotal_Monitor_Time()];
        byte[] statusValue = new byte[act.getTotal_Monitor_Time()];

        // Heart rate, breath rate and status get the same constant in every slot, while sleep
        // state and status value are copied minute by minute from act, narrowed to byte.
        for (int i = 0; i < breathRate.length; i++) {
            heartRate[i] = (short) 0xFFFF;
            breathRate[i] = (byte) 255;
            status[i] = (byte) 7;
            sleepState[i] = (byte) act.getSleep_State()[i];
            statusValue[i] = (byte) act.getMotion_State()[i];
        }

        detail.setBreathRate(breathRate);
        detail.setHeartRate(heartRate);
        detail.setSleepState(sleepState);
        detail.setStatus(status);
        detail.setStatusValue(statusValue);

        // Only romTemp is tested: when it is non-null, romWet, light and noise are stored as
        // passed in, and CO2 and the mattress humidity and temperature arrays are always empty.
        if (romTemp == null) {
            detail.seteCo2(new int[0]);
            detail.seteHumidity(new int[0]);
            detail.seteLight(new int[0]);
            detail.seteNoise(new int[0]);
            detail.seteTemp(new int[0]);
            detail.setmHumidity(new int[0]);
            detail.setmTemp(new int[0]);
        } else {
            detail.seteHumidity(romWet);
            detail.seteLight(light);
            detail.seteNoise(noise);
            detail.seteTemp(romTemp);

            detail.seteCo2(new int[0]);
            detail.setmHumidity(new int[0]);
            detail.setmTemp(new int[0]);
        }

        Analysis analysis = new Analysis();
        analysis.setStartTime(startTime);
        analysis.setMemberId(memberId);
        // These values come straight from act; no SleepHelper analysis runs on this path.
        analysis.setAsleepTime(act.getSleep_Onset_Latency());
        analysis.setScale(act.getSleep_Score());
        summary.setScore(analysis.getScale());
        analysis.setDuration(act.getTotal_Sleep_Time());
        analysis.setSleepEfficient((int) act.getSleep_Efficient());
        analysis.setBodyMoveLevel(1);

        analysis.setAvgBreathRate(255);
        analysis.setAvgHeartRate(255);

        analysis.setWakeTimes(act.getWake_Times());
        analysis.setMdDeepSleepPerc(act.getDeep_Sleep_Pecentage());
        analysis.setMdRemSleepPerc(act.getTrans_Sleep_Pecentage());
        analysis.setMdLightSleepPerc(act.getLight_Sleep_Pecentage());
        analysis.setMdWakeSleepPerc(act.getWake_Pecentage());
        // Deep-sleep duration is derived from the percentage, e.g. 480 monitored minutes at 25
        // gives 480 * 25 / 100 = 120.
        analysis.setDeepSleepDuration(act.getTotal_Monitor_Time() * act.getDeep_Sleep_Pecentage() / 100);
        analysis.setOutOfBedCount(-1);
        analysis.setBodyMoveLevel(act.getMotion_Distribution());

        // A SleepAnalysis is filled with act's deduction points so the same advice builder as
        // AnalyzeData can be reused; deduction points 04, 05 and 07 go into the separate point
        // object instead.
        SleepAnalysis sleepAnalysis = new SleepAnalysis();
        sleepAnalysis.md_sleep_time_decrease_scale = act.getDeduct_Point01();
        sleepAnalysis.QualityScale = act.getSleep_Score();
        sleepAnalysis.md_fall_asleep_time_decrease_scale = act.getDeduct_Point02();
        sleepAnalysis.md_wake_cnt_decrease_scale = act.getDeduct_Point03();

        MySleepScortPoint point = new MySleepScortPoint();
        point.setBenignSleepLow((byte) act.getDeduct_Point05());

        sleepAnalysis.md_body_move_decrease_scale = (byte) act.getDeduct_Point06();
        point.setBodyMoveLow((byte) act.getDeduct_Point07());
        point.setPelrerexEfficientLow((byte) act.getDeduct_Point04());

        AnalysisServer server = new AnalysisServerImpi();

        AdviceCommentDao adviceDao = new AdviceCommentDao();

        String json = adviceDao.getComment();

        AdviceComment adviceComment = new AdviceComment();

        adviceComment = adviceComment.parseJson(json);

        String advice = server.getNightCommentAndFactorKey(
                sleepAnalysis, adviceComment, TimeUtill.GetTimeZone(), point);

        analysis.setAdvice(advice);

        String saveInfo = detail.toJson(detail);
        detail.setSaveInfo(saveInfo);

        AnalysisDao analyDao = new AnalysisDao();
        DetailDao detailDao = new DetailDao();
        SummaryDao summDao = new SummaryDao();

        try {
            // The timezone is read from TimeUtill for each insert, unlike
            // analyzeDataAndSave2Server, which uses the caller's value. An SQLException skips the
            // later inserts but not the upload.
            detailDao.create(detail, TimeUtill.GetTimeZone());
            analyDao.create(analysis, TimeUtill.GetTimeZone());
            summDao.create(summary);
            TraceLog.LogAction(TraceLog.Save2Sqlite, TraceLog.Success);
        } catch (SQLException e) {
            TraceLog.LogAction(TraceLog.Save2Sqlite, TraceLog.Err);
            e.printStackTrace();
        }

        // The sleep state is set on the analysis only after it has been stored, so the uploaded
        // analysis carries the per-minute stages while the locally stored analysis row was created
        // without them.
        analysis.setSleepState(detail.getSleepState());

        update2Server(summary, detail, analysis);
    }
}
