/*
 * Turns sleep analysis results into comment and advice data for display. A nightly or daytime
 * result becomes a compact JSON string holding a comment tier name, an index into that tier's text
 * list and a list of deduction items. parseComment later resolves that string against the comment
 * and advice texts stored by AdviceCommentDao. DownCommentDataFromServer refreshes those stored
 * texts on a background thread when it is given a newer version number. Weekly and monthly reports
 * are built directly as Report_Advice objects from lists of Analysis records, choosing texts and
 * filling their [[value]] placeholders. Every text lookup picks the Chinese or English map through
 * SleepUtil.isSimpleChinese.
 */
package com.drarono.eonreston.server.impl;

import android.text.TextUtils;
import android.util.MonthDisplayHelper;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.MySleepScortPoint;
import com.drarono.eonreston.bean.PointsBean;
import com.drarono.eonreston.bean.Report_Advice;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.dao.AdviceCommentDao;
import com.drarono.eonreston.server.AnalysisServer;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;
import com.pelrerex.SleepAnalysis;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisServerImpi extends AnalysisServer {
    // 成员
    private static final String TAG = AnalysisServerImpi.class.getSimpleName();
    /**
     * Each of these names is written as the "name" of a night or day deduction item. The same
     * string is the key for the advice text in parseComment and for the icon in getAdviceResId, so
     * renaming one breaks both lookups.
     */
    public static final String Arrhythmia = "Arrhythmia";
    //算分的位置点评
    public static final String GoingToBedLate = "GoingToBedLate";
    public static final String WakingTooMany = "WakingTooMany";
    public static final String Apnea = "Apnea";
    public static final String ApneaFew = "ApneaFew";
    public static final String SleepingForTooLong = "SleepingForTooLong";
    public static final String Bradycardia = "Bradycardia";
    public static final String LackOfSleep = "LackOfSleep";
    public static final String Tachycardia = "Tachycardia";
    public static final String ShortDeepSleepPeriod = "ShortDeepSleepPeriod";
    public static final String GettingUpTooMuch = "GettingUpTooMuch";
    public static final String Restless = "Restless";
    public static final String Tachypnea = "Tachypnea";
    public static final String Bradypnea = "Bradypnea";
    public static final String FallingSleepSlow = "FallingSleepSlow";
    public static final String HeartbeatPause = "HeartbeatPause";

    /**
     * Returns the icon for a deduction name by comparing it with each advice constant in turn. A
     * name that matches none, such as the pelrerexEfficientLow item, falls back to default_icon.
     * Several names share one icon: Apnea and ApneaFew both give icon_score_apnea. The name must
     * not be null, because equals is called on it.
     */
    public static int getAdviceResId(String name){
        int drawable = R.drawable.default_icon;
        if(name.equals(GoingToBedLate)){
            drawable = R.drawable.icon_score_leavebed;
        }
        else if(name.equals(WakingTooMany)){
            drawable = R.drawable.icon_score_wake;
        }
        else if(name.equals(Apnea)){
            drawable = R.drawable.icon_score_apnea;
        }
        else if(name.equals(ApneaFew)){
            drawable = R.drawable.icon_score_apnea;
        }
        else if(name.equals(SleepingForTooLong)){
            drawable = R.drawable.icon_score_sleeptime;
        }
        else if(name.equals(Bradycardia)){
            drawable = R.drawable.icon_score_heartbeat;
        }
        else if(name.equals(LackOfSleep)){
            drawable = R.drawable.icon_score_sleeptime;
        }
        else if(name.equals(Tachycardia)){
            drawable = R.drawable.icon_score_heartbeat;
        }
        else if(name.equals(ShortDeepSleepPeriod)){
            drawable = R.drawable.icon_score_deepsleep;
        }
        else if(name.equals(GettingUpTooMuch)){
            drawable = R.drawable.icon_score_leavebed;
        }
        else if(name.equals(Restless)){
            drawable = R.drawable.icon_score_turnover;
        }
        else if(name.equals(Tachypnea)){
            drawable = R.drawable.icon_score_breath;
        }
        else if(name.equals(Bradypnea)){
            drawable = R.drawable.icon_score_breath;
        }
        else if(name.equals(FallingSleepSlow)){
            drawable = R.drawable.icon_score_fallsleep;
        }
        else if(name.equals(HeartbeatPause)){
            drawable = R.drawable.icon_score_heartpause;
        }
        else if(name.equals(Arrhythmia)){
            drawable = R.drawable.icon_score_heartbeat;
        }
        return drawable;
    }
    /* WEEK 等级建议 */
    private static String WeekSleepIrregularity = "WeekSleepIrregularity";
    private static String WeekGettingUpRise = "WeekGettingUpRise";
    private static String WeekSleepingForTooLong = "WeekSleepingForTooLong";
    private static String WeekHeartRateRise = "WeekHeartRateRise";
    private static String WeekSleepRisks = "WeekSleepRisks";
    private static String WeekRespiratoryRateRise = "WeekRespiratoryRateRise";
    private static String WeekLackOfSleep = "WeekLackOfSleep";
    private static String WeekInsufficientSleepData = "WeekInsufficientSleepData";
    /* MONTH 等级建议 */
    private String MonthSleepIrregularity = "MonthSleepIrregularity";
    private String MonthLackOfSleep = "MonthLackOfSleep";
    private String MonthSleepRisks = "MonthSleepRisks";
    private String MonthSleepingForTooLong = "MonthSleepingForTooLong";
    private String MonthInsufficientSleepData = "MonthInsufficientSleepData";
    // 睡眠评分扣分项关键字
    private final String pelrerexEfficientLow = "pelrerexEfficientLow";
    private final String bodyMoveLow = "bodyMoveLow";
    private final String benignSleepLow = "benignSleepLow";
    /* 评论等级与建议JSON关键字 */
    private String COMMENT_WONDERFUL = "wonderful";
    /**
     * Tier names written into the "comment" field. parseComment passes them back, with the stored
     * index, to SleepCommentVo.getSleepComment to fetch the sentence.
     */
    private String COMMENT_GOOD = "good";
    private String COMMENT_NORMAL = "normal";
    private String COMMENT_POOR = "poor";
    private String COMMENT_RISKS = "risks";
    /**
     * JSON keys that advice() uses for each deduction item. parseComment reads them back as the
     * literals "name", "deductMark" and "params", so both sides must change together.
     */
    private String NAME = "name";
    private String DEDUCT_MARK = "deductMark";
    private String PARAMS = "params";

    private int SKIP_TIME = 10;

    // 正常呼吸范围
    private int B_NORMAL_RATE_MIN = 12;
    private int B_NORMAL_RATE_MAX = 20;
    // 正常心跳范围
    private int H_NORMAL_RATE_MIN = 50;
    private int H_NORMAL_RATE_MAX = 100;
    // 标准翻身次数
    private int RESTLESSNESS_MAX = 100;
    // 起夜标准
    private int GETUP_TIMES_MAX = 2;
    // 正常睡眠时长(分钟)
    private int SLEEP_TIME_MIN = 6 * 60;
    /**
     * Together with SLEEP_TIME_MIN this bounds a normal night in minutes, from 360 to 540. The
     * week and month reports count nights above 540 as too long and nights below 360 as too short.
     */
    private int SLEEP_TIME_MAX = 9 * 60;
    //深睡比例下限
    private int DEEP_SLEEP_MIN = 20;
    // 清醒时间
    private int WAKE_TIME_MAX = 30;
    //呼吸暂停次数阈值
    private int B_STOP_TIMES_MAX = 5;
    //心跳暂停次数阈值
    private int H_STOP_TIMES_MAX = 0;
    //醒来次数
    private int WAKE_TIMES_MAX = 2;

    private final int StepTime = 1 * 60;

    /**
     * 获取夜间评论和扣分项
     *
     * @param analysis_simple 夜间分析结果
     * @param adviceComment   网络得到的评论以及建议文字的对象
     * @param timeZoneOffset  时区偏移
     * @param position        额外的评分扣分项,可为null
     * @return 评论与扣分项的JSON字符串
     */
    @Override
    public String getNightCommentAndFactorKey(SleepAnalysis analysis_simple, AdviceComment adviceComment, float timeZoneOffset, MySleepScortPoint position) {
        // With no comment texts at all, an empty string is returned instead of JSON. parseComment
        // then fails to parse it, catches the error and returns an empty CommentAdvice.
        if (adviceComment == null) {
            return "";
        }
        JSONObject jsonobject = new JSONObject();
        String comm = "";
        int commindex = 0;
        // QualityScale picks the comment tier. The thresholds here are inclusive, so 90 is
        // wonderful, unlike the strict thresholds in the week and month reports.
        int scale = analysis_simple.QualityScale;
        // The stored index is this random number modulo the size of the chosen tier's list. For
        // example, 7 with three good comments gives index 1.
        int random = SleepUtil.GetRandom(10);
        // The language active here decides which list size bounds the index. The index is only
        // known to be in range for that same language's list when parseComment resolves it.
        if (SleepUtil.isSimpleChinese(SleepApplication.getScreenManager())) {
            if (adviceComment.getZhComments() == null) {
                return "";
            }
            // The map needs a Comment_night entry with non-empty tier lists. A missing entry fails
            // on the getter, and an empty list makes the modulo throw ArithmeticException.
            SleepCommentVo zhCommVo = adviceComment.getZhComments().get("Comment_night");
            String logstr = "getNightCommentAndFactorKey scale:" + scale + ",random:" + random + ",language:" + GlobalInfo.language + ",zhCommVo:" + zhCommVo;
            LogUtil.logTemp(logstr);
            if (scale >= 90) {
                comm = COMMENT_WONDERFUL;
                commindex = random % zhCommVo.getWonderful().size();
            } else if (scale >= 75) {
                comm = COMMENT_GOOD;
                commindex = random % zhCommVo.getGood().size();
            } else if (scale >= 60) {
                comm = COMMENT_NORMAL;
                commindex = random % zhCommVo.getNormal().size();
            } else if (scale >= 0) {
                // A negative scale reaches none of these branches, which leaves the comment name
                // empty and the index 0.
                comm = COMMENT_POOR;
                commindex = random % zhCommVo.getPoor().size();
            }
        } else {
            if (adviceComment.getEnComments() == null) {
                return "";
            }
            SleepCommentVo enCommVo = adviceComment.getEnComments().get("Comment_night");
            String logstr = "getNightCommentAndFactorKey scale:" + scale + ",random:" + random + ",language:" + GlobalInfo.language + ",enCommVo:" + enCommVo;
            LogUtil.logTemp(logstr);
            if (scale >= 90) {
                comm = COMMENT_WONDERFUL;
                commindex = random % enCommVo.getWonderful().size();
            } else if (scale >= 75) {
                comm = COMMENT_GOOD;
                commindex = random % enCommVo.getGood().size();
            } else if (scale >= 60) {
                comm = COMMENT_NORMAL;
                commindex = random % enCommVo.getNormal().size();
            } else if (scale >= 0) {
                comm = COMMENT_POOR;
                commindex = random % enCommVo.getPoor().size();
            }
        }
        // Only the tier name and index are stored for the comment. The text itself is looked up
        // later from the downloaded comments.
        try {
            jsonobject.put("comment", comm);
            jsonobject.put("commentIndex", commindex);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        // Each deduction below becomes one object from advice(). It holds the name, the deduction
        // as a string and, where given, placeholder values such as [[value]] for the advice text.
        JSONArray advices = new JSONArray();
        // Heart-rate items exclude each other. When both deductions are positive they give one
        // Arrhythmia item with their sum: high 3 and low 2 give deductMark "5", with both all-time
        // values as [[value1]] and [[value2]]. Otherwise only the positive side is reported.
        if (analysis_simple.md_heart_high_decrease_scale > 0 && analysis_simple.md_heart_low_decrease_scale > 0) { // 心律不齐
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("[[value1]]", analysis_simple.MdHeartRateHigthAllTime);
            params.put("[[value2]]", analysis_simple.MdHeartRateLowAllTime);
            advices.put(advice(Arrhythmia, analysis_simple.md_heart_high_decrease_scale + analysis_simple.md_heart_low_decrease_scale, params));
        } else if (analysis_simple.md_heart_high_decrease_scale > 0) {// 心脏过速
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("[[value]]", analysis_simple.MdHeartRateHigthAllTime);
            advices.put(advice(Tachycardia, analysis_simple.md_heart_high_decrease_scale, params));
        } else if (analysis_simple.md_heart_low_decrease_scale > 0) {// 心博过缓
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("[[value]]", analysis_simple.MdHeartRateLowAllTime);
            advices.put(advice(Bradycardia, analysis_simple.md_heart_low_decrease_scale, params));
        }
        // High and low breath rates are checked independently, so one night can carry both
        // Tachypnea and Bradypnea.
        if (analysis_simple.md_breath_high_decrease_scale > 0) { // 呼吸过速
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("[[value]]", analysis_simple.MdBreathRateHigthAllTime);
            advices.put(advice(Tachypnea, analysis_simple.md_breath_high_decrease_scale, params));
        }
        if (analysis_simple.md_breath_low_decrease_scale > 0) { // 呼吸过缓
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("[[value]]", analysis_simple.MdBreathRateLowAllTime);
            advices.put(advice(Bradypnea, analysis_simple.md_breath_low_decrease_scale, params));
        }

        // Restless passes null params, so its JSON item has no params object at all.
        if (analysis_simple.md_body_move_decrease_scale > 0) { // 烦躁不安
            advices.put(advice(Restless, analysis_simple.md_body_move_decrease_scale, null));
        }
        // The getting-up item carries MdLeaveBedCnt as its [[value]].
        if (analysis_simple.md_leave_bed_decrease_scale > 0) {// 夜间起床次数
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("[[value]]", analysis_simple.MdLeaveBedCnt);
            advices.put(advice(GettingUpTooMuch, analysis_simple.md_leave_bed_decrease_scale, params));
        }

        // A positive sleep-time deduction is reported as either too long or too short. When
        // position is given it is always too long. Otherwise an mdSleepAllTime of 540 or more
        // (nine hours) is too long and anything less is lack of sleep.
        if (analysis_simple.md_sleep_time_decrease_scale > 0) {// 睡眠时长
            if (position != null) {
                advices.put(advice(SleepingForTooLong, analysis_simple.md_sleep_time_decrease_scale, null));
            } else {
                if (analysis_simple.mdSleepAllTime >= 540) {
                    advices.put(advice(SleepingForTooLong, analysis_simple.md_sleep_time_decrease_scale, null));
                } else {
                    advices.put(advice(LackOfSleep, analysis_simple.md_sleep_time_decrease_scale, null));

                }
            }

        } else if (analysis_simple.md_sleep_time_decrease_scale < 0) {
            // A negative deduction is reported as lack of sleep with the sign flipped, so -4 is
            // stored as "4".
            advices.put(advice(LackOfSleep, -analysis_simple.md_sleep_time_decrease_scale, null));
        }

        // Deep-sleep share and time to fall asleep add items without values, like Restless.
        if (analysis_simple.md_perc_deep_decrease_scale > 0) {// 深睡比例
            advices.put(advice(ShortDeepSleepPeriod, analysis_simple.md_perc_deep_decrease_scale, null));
        }
        if (analysis_simple.md_fall_asleep_time_decrease_scale > 0) {// 入睡时间
            advices.put(advice(FallingSleepSlow, analysis_simple.md_fall_asleep_time_decrease_scale, null));
        }
        // Apnea is decided by the count rather than the deduction. Above B_STOP_TIMES_MAX (5) the
        // item is Apnea, and from 1 to 4 it is ApneaFew. Both cases record
        // md_breath_stop_decrease_scale as the deduction.
        if (analysis_simple.MdBreathStopCnt > B_STOP_TIMES_MAX) { // 呼吸暂止次数过多
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("[[value]]", analysis_simple.MdBreathStopCnt);
            advices.put(advice(Apnea, analysis_simple.md_breath_stop_decrease_scale, params));
        } else if ((analysis_simple.MdBreathStopCnt > 0) && (analysis_simple.MdBreathStopCnt < B_STOP_TIMES_MAX)) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("[[value]]", analysis_simple.MdBreathStopCnt);
            advices.put(advice(ApneaFew, analysis_simple.md_breath_stop_decrease_scale, params));
        }
        // Heartbeat pauses use the deduction to decide whether to report, but carry the count
        // MdHeartStopCnt as [[value]].
        if (analysis_simple.md_heart_stop_decrease_scale > 0) { // 心跳暂止次数
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("[[value]]", analysis_simple.MdHeartStopCnt);
            advices.put(advice(HeartbeatPause, analysis_simple.md_heart_stop_decrease_scale, params));
        }
        if (analysis_simple.md_start_time_decrease_scale > 0) { // 上床时间
            advices.put(advice(GoingToBedLate, analysis_simple.md_start_time_decrease_scale, null));
        }
        // The wake item reports MdWakeAllTimes as its value.
        if (analysis_simple.md_wake_cnt_decrease_scale > 0) { // 醒来次数
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("[[value]]", analysis_simple.MdWakeAllTimes);
            advices.put(advice(WakingTooMany, analysis_simple.md_wake_cnt_decrease_scale, params));
        }

        // Extra deductions from position are added under lower-camel keys. They pass an empty
        // params map, so their items carry an empty params object. getAdviceResId gives them
        // default_icon.
        if (position != null) {
            if (position.getBenignSleepLow() > 0) {// 良性睡眠
                Map<String, Object> params = new HashMap<String, Object>();
                advices.put(advice(benignSleepLow, position.getBenignSleepLow(), params));
            }
            if (position.getBodyMoveLow() > 0) {// 体态
                Map<String, Object> params = new HashMap<String, Object>();
                advices.put(advice(bodyMoveLow, position.getBodyMoveLow(), params));
            }
            if (position.getPelrerexEfficientLow() > 0) {// 睡眠效率
                Map<String, Object> params = new HashMap<String, Object>();
                advices.put(advice(pelrerexEfficientLow, position.getPelrerexEfficientLow(), params));
            }
        }

        // The advices array is always written, even when empty, so parseComment can read it back.
        try {
            jsonobject.put("advices", advices);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonobject.toString();
    }

    /**
     * 获取昼间分析评论
     *
     * @param analysis       分析报告
     * @param adviceComment  网络得到的评论以及建议文字的对象
     * @param timeZoneOffset 时区偏移
     * @return 评论与扣分项的JSON字符串
     */
    @Deprecated
    public String getDayCommentAndFactorKey(Analysis analysis, AdviceComment adviceComment, int timeZoneOffset) {
        JSONObject jsonobject = new JSONObject();
        String comm = "";
        int commindex = 0;
        // Only the apnea and heartbeat-pause counts decide the outcome. When both are within
        // limits (apnea at most 5, no pauses) the result is the normal tier with no advices key;
        // anything else is the risks tier with items.
        if (analysis.getApneaCount() <= B_STOP_TIMES_MAX &&
                analysis.getHeartbeatPauseCount() <= H_STOP_TIMES_MAX) { // 正常

            comm = COMMENT_NORMAL;
            // The index is always drawn from the Chinese Comment_day lists, whatever the display
            // language.
            commindex = SleepUtil.GetRandom(10) % adviceComment.getZhComments().get("Comment_day").getNormal().size();

        } else { // 存在风险

            comm = COMMENT_RISKS;
            commindex = SleepUtil.GetRandom(10) % adviceComment.getZhComments().get("Comment_day").getRisks().size();

            JSONArray advices = new JSONArray();
            if (analysis.getApneaCount() > B_STOP_TIMES_MAX) { // 呼吸暂停次数
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("[[value]]", analysis.getApneaCount());

                // Day items carry an empty deductMark. parseComment cannot parse it as a number,
                // so it becomes 0 points there.
                advices.put(advice(Apnea, "", params));
            } else if ((analysis.getApneaCount() > 0) && (analysis.getApneaCount() < B_STOP_TIMES_MAX)) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("[[value]]", analysis.getApneaCount());
                advices.put(advice(ApneaFew, "", params));
            }
            if (analysis.getHeartbeatPauseCount() > H_STOP_TIMES_MAX) { // 心跳暂止次数
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("[[value]]", analysis.getHeartbeatPauseCount());
                advices.put(advice(HeartbeatPause, "", params));
            }

            try {
                jsonobject.put("advices", advices);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // In the normal case no advices array exists. parseComment's getJSONArray then throws, and
        // it returns a CommentAdvice that holds only the comment text.
        try {
            jsonobject.put("comment", comm);
            jsonobject.put("commentIndex", commindex);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return jsonobject.toString();
    }

    /**
     * Converts the integer deduction to its decimal string, so every deductMark in the JSON is a
     * string; 5 becomes "5".
     */
    private JSONObject advice(String name, int deductMark, Map<String, Object> params) {
        return advice(name, String.valueOf(deductMark), params);
    }

    /**
     * Builds one deduction item. A JSONException from put is printed, and the partly filled object
     * is still returned.
     */
    private JSONObject advice(String name, String deductMark, Map<String, Object> params) {
        JSONObject json = new JSONObject();
        try {
            // 扣分名字
            json.put(NAME, name);
            // 扣分值
            json.put(DEDUCT_MARK, deductMark);

            // A null map leaves out the params key, while an empty map writes an empty object.
            // parseComment handles both through optJSONObject.
            if (params != null) {
                // 扣分类型的参数
                JSONObject obj = new JSONObject();
                // Each entry is copied under its placeholder key, for example "[[value]]" mapped
                // to 3, so the reader can substitute it into the advice text.
                Set<Map.Entry<String, Object>> set = params.entrySet();
                for (Map.Entry<String, Object> iter : set) {
                    obj.put(iter.getKey(), iter.getValue());
                }
                json.put(PARAMS, obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 版本较新时在后台下载评论以及建议文字
     *
     * @param version 服务器上的版本
     */
    @Override
    public void DownCommentDataFromServer(final int version) {
        // Each call starts a new thread and returns at once. Callers get no completion signal, so
        // the stored texts may still be the old ones right after this returns.
        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();
                try {
                    AdviceCommentDao adviceCommentDao = new AdviceCommentDao();
                    SleepLog.e(AnalysisServer.class, "下载建议:" + adviceCommentDao.getVersion() + ",dstVersion:" + version);
                    // Downloads only when the stored version is lower than the one passed in.
                    // Repeated calls with the same version after a successful save do nothing.
                    if (adviceCommentDao.getVersion() < version) {
                        // The request is a POST with no parameters. The raw response body is saved
                        // as the whole comment and advice JSON.
                        String response = HttpUtil.sendPost(WebUrlConfig.DOWNLOAD_ADVICECOMMENT, null);
                        // An empty response keeps the old texts and version, and a failing request
                        // is only printed. Either way a later call with the same version tries
                        // again.
                        if (!TextUtils.isEmpty(response)) {
                            adviceCommentDao.setComment(response, version);
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

    }

    @Override
    public CommentAdvice parseComment(String commentJs, String state) {
        // The result starts empty and is returned unchanged when commentJs is null or its JSON
        // cannot be read.
        CommentAdvice comm_ui = new CommentAdvice();
        AdviceCommentDao adviceCommentDao = new AdviceCommentDao();// 数据库
        // 解析所有的数据
        String comm = adviceCommentDao.getComment();
        AdviceComment adviceComm = new AdviceComment();
        adviceComm = adviceComm.parseJson(comm);
        // A null commentJs skips all parsing and returns the empty result.
        if (commentJs != null) {

            List<AdviceKey> simpleComm = new ArrayList<AdviceKey>();
            try {
                JSONObject jo = new JSONObject(commentJs);
                // Reads back the tier name and index written by the night or day methods. A
                // missing key throws and ends parsing.
                String comment = jo.getString("comment");
                int comment_index = jo.getInt("commentIndex");
                Map<String, SleepCommentVo> zhCommentsMap;// 中文所有的数据
                // state selects the comment group, such as "Comment_night" as written by
                // getNightCommentAndFactorKey. The Chinese path skips the comment text when its
                // map is null.
                if (SleepUtil.isSimpleChinese(SleepApplication.getScreenManager())) {
                    zhCommentsMap = adviceComm.getZhComments();
                    if (zhCommentsMap != null) {
                        // 评论
                        comm_ui.commentStr = zhCommentsMap.get(state).getSleepComment(
                                comment, comment_index);
                    }
                } else {
                    comm_ui.commentStr = adviceComm.getEnComments().get(state).getSleepComment(
                            comment, comment_index);
                }
                // First pass: every advice item is copied into an AdviceKey with its name, its
                // deduction string and its params converted to strings.
                JSONArray jsonArr = jo.getJSONArray("advices");
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jsonObj = jsonArr.getJSONObject(i);
                    AdviceKey adviceKey = new AdviceKey();
                    adviceKey.setDeductMark(jsonObj.getString("deductMark"));
                    adviceKey.setName(jsonObj.getString("name"));
                    Map<String, String> map = new HashMap<String, String>();
                    // optJSONObject returns null when params is absent, which leaves an empty map
                    // for that key.
                    JSONObject jsonMap = jsonObj.optJSONObject("params");
                    if (jsonMap != null) {
                        Iterator it = jsonMap.keys();
                        while (it.hasNext()) {
                            String key = it.next().toString();
                            String value = jsonMap.getString(key);
                            map.put(key, value);
                        }
                    }
                    adviceKey.setParams(map);

                    simpleComm.add(adviceKey);
                }

                // Second pass: each key is matched by name to its advice text in the current
                // language's map, and its params and points are attached.
                List<PointsBean> pointList = new ArrayList<PointsBean>();
                for (int i = 0; i < simpleComm.size(); i++) {
                    PointsBean lb = new PointsBean();
                    AdviceKey adviceKey = simpleComm.get(i);
                    SleepAdviceVo adviceVo;
                    if (SleepUtil.isSimpleChinese(SleepApplication.getScreenManager())) {
                        // The lookup uses the advice name exactly as written, so night items and
                        // the position keys need matching entries in the downloaded advices.
                        adviceVo = adviceComm.getZhAdvices().get(
                                adviceKey.getName());
                    } else {
                        adviceVo = adviceComm.getEnAdvices().get(
                                adviceKey.getName());
                    }
                    lb.advice = adviceVo;
                    lb.map = adviceKey.getParams();
                    // A deduction that is not an integer, such as the empty string from day
                    // comments, becomes 0 points.
                    try {
                        lb.point = Integer.parseInt(adviceKey
                                .getDeductMark());
                    } catch (Exception e) {
                        lb.point = 0;
                    }

                    pointList.add(lb);
                }

                comm_ui.adviceVos = pointList;
                return comm_ui;
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return comm_ui;

    }

    @Override
    public Report_Advice getWeekComment(List<Analysis> analysis_this,
                                        List<Analysis> analysis_last, AdviceComment adviceComment) {
        // An empty or missing current week gives no report at all, so callers must handle null.
        if (analysis_this == null || analysis_this.size() == 0) {
            return null;
        }
        int timeData;// 一条数据的睡眠时长(分钟)
        int scale_avg = 0;
        int gotosleep_min = Integer.MAX_VALUE;
        int gotosleep_max = 0;
        int getup_min = Integer.MAX_VALUE;
        int getup_max = 0;
        int sleeptime_min = Integer.MAX_VALUE;
        int sleeptime_max = 0;
        int sleep_long_days = 0;
        int sleep_less_days = 0;
        int hxzt_days = 0; //呼吸暂停天数
        int xtzt_days = 0;//心跳暂停天数
        int this_hxl_avg = 0;
        int this_xl_avg = 0;
        int last_hxl_avg = 0;
        int last_xl_avg = 0;
        int this_lccs_avg = 0;
        int last_lccs_avg = 0;
        // Days without a record count as missing against a seven-day week. For example, 4 records
        // give 3 missing days, which is enough for the insufficient-data advice.
        int nodata_days = 7 - analysis_this.size();
        int hasHeartRateDays = 0;
        Analysis analy;
        int goToSleep;
        int getUpSleep;
        Report_Advice report_advice = new Report_Advice();
        for (int i = 0; i < analysis_this.size(); i++) {
            analy = analysis_this.get(i);
            // A night's length is the sum of its deep, REM, light and wake durations.
            timeData = analy.getDeepSleepDuration() + analy.getRemSleepDuration()
                    + analy.getLightSleepDuration() + analy.getWake();
            scale_avg = scale_avg + analy.getScale();
            // Breath and heart rates are averaged only over nights with a positive breath rate,
            // while out-of-bed counts are summed over every record.
            if(analy.getAvgBreathRate()>0){//只算有过数据的
                this_hxl_avg += analy.getAvgBreathRate();
                this_xl_avg += analy.getAvgHeartRate();
                hasHeartRateDays += 1;
            }

            this_lccs_avg += analy.getOutOfBedCount();

            // Only the time of day matters here: the start is taken in the phone's zone and counted
            // from noon, so bedtimes either side of midnight stay close (23:50 gives 42600 s and
            // 00:10 gives 43800 s).
            goToSleep = (analy.getStartTime() + TimeZone.getDefault().getOffset(analy.getStartTime() * 1000L) / 1000 + 43200) % 86400;
            // The earliest and latest bedtimes, in seconds from noon, feed the irregularity spread
            // check.
            if (goToSleep < gotosleep_min) {
                gotosleep_min = goToSleep;
            }
            if (goToSleep > gotosleep_max) {
                gotosleep_max = goToSleep;
            }
            // Wake-up time of day is bedtime plus the recorded duration, counted from midnight
            // again. For example, bedtime 23:00 (39600 s from noon) plus 480 minutes gives 111600
            // s, which wraps to 25200 s (07:00).
            getUpSleep = ((timeData) * 60
                    + goToSleep + 43200) % 86400;

            // The earliest and latest wake times feed the same spread check.
            if (getup_min > getUpSleep) {
                getup_min = getUpSleep;
            }
            if (getup_max < getUpSleep) {
                getup_max = getUpSleep;
            }

            // The shortest and longest nights give the length spread in minutes.
            if (timeData < sleeptime_min) {
                sleeptime_min = timeData;
            }
            if (timeData > sleeptime_max) {
                sleeptime_max = timeData;
            }
            // A night of exactly 540 minutes counts as neither too long nor too short.
            if (timeData > SLEEP_TIME_MAX) {
                sleep_long_days++;
            }
            if (timeData < SLEEP_TIME_MIN) {
                sleep_less_days++;
            }
            // A day counts as an apnea day above 5 events, and as a pause day with any heartbeat
            // pause.
            if(analy.getApneaCount() > B_STOP_TIMES_MAX){
                hxzt_days++;
            }
            if(analy.getHeartbeatPauseCount() > H_STOP_TIMES_MAX){
                xtzt_days++;
            }
        }

        // The divisor falls back to 1, so a week with no rate data gives averages of 0 instead of
        // dividing by zero.
        this_hxl_avg /= 0 == hasHeartRateDays ? 1 : hasHeartRateDays;
        this_xl_avg /= 0 == hasHeartRateDays ? 1 : hasHeartRateDays;
        // Integer division truncates, so 9 times out of bed over 4 nights average 2.
        this_lccs_avg /= analysis_this.size();
        Map<String, SleepAdviceVo> adviceVoMap;
        if (SleepUtil.isSimpleChinese(SleepApplication.getScreenManager())) {
            adviceVoMap = adviceComment.getZhAdvices();
        } else {
            adviceVoMap = adviceComment.getEnAdvices();
        }
        // Irregularity needs a spread of more than three hours in bedtime or wake time, or more
        // than 180 minutes in length. For example, bedtimes of 22:00 and 01:30 are 36000 and 48600
        // seconds from noon, a spread of 12600 that exceeds 10800.
        if ((gotosleep_max - gotosleep_min) > 3 * 3600
                || (getup_max - getup_min) > 3 * 3600
                || (sleeptime_max - sleeptime_min) > 3 * 60) {
            report_advice.addSleepAdviceVo((adviceVoMap.get(WeekSleepIrregularity)));
        }
        // This is an integer average of the scores. The tier thresholds below are strict, so an
        // average of exactly 75 gets the normal comment.
        scale_avg = scale_avg / analysis_this.size();
        Map<String, SleepCommentVo> map;
        if (SleepUtil.isSimpleChinese(SleepApplication.getScreenManager())) {
            map = adviceComment.getZhComments();
        } else {
            map = adviceComment.getEnComments();
        }


        if (null != map) {
            // Only the first text of each tier is used.
            if (scale_avg > 90) {
                report_advice.setComment(map.get(
                        "Comment_week").getWonderful().get(0));
            } else if (scale_avg > 75) {
                SleepCommentVo sleepCommentVo = map.get(
                        "Comment_week");
                if (null != sleepCommentVo) {
                    report_advice
                            .setComment(sleepCommentVo.getGood().get(0));
                }

            } else if (scale_avg > 60) {
                report_advice.setComment(map.get(
                        "Comment_week").getNormal().get(0));
            } else {
                report_advice.setComment(map.get(
                        "Comment_week").getPoor().get(0));
            }
        }
        // Placeholders in the advice text are replaced with counts, so [[value]] becomes 3 for
        // three missing days.
        if (nodata_days >= 3) {
            SleepAdviceVo sleepAD = adviceVoMap.get(WeekInsufficientSleepData);
            String str = sleepAD.getFactor().replace("[[value]]", String
                    .valueOf(nodata_days));
            sleepAD.setFactor(str);
            report_advice.addSleepAdviceVo(sleepAD);
        }
        if (sleep_long_days > 0) {
            SleepAdviceVo sleepAD = adviceVoMap
                    .get(WeekSleepingForTooLong);
            String string = sleepAD.getFactor().replace("[[value]]", String
                    .valueOf(sleep_long_days));
            sleepAD.setFactor(string);
            report_advice.addSleepAdviceVo(sleepAD);
        }
        if (sleep_less_days > 0) {
            SleepAdviceVo sleepAD = adviceVoMap.get(WeekLackOfSleep);
            String str = sleepAD.getFactor().replace("[[value]]", String
                    .valueOf(sleep_less_days));
            sleepAD.setFactor(str);
            report_advice.addSleepAdviceVo(sleepAD);
        }
        // One risk item covers both counts: [[value1]] gets the apnea days and [[value2]] the
        // heartbeat-pause days.
        if (hxzt_days > 0  || xtzt_days > 0) {
            SleepAdviceVo sleepAD = adviceVoMap.get(WeekSleepRisks);
            String str = sleepAD.getFactor().replace("[[value1]]", String
                    .valueOf(hxzt_days));
            str = str.replace("[[value2]]", String.valueOf(xtzt_days));
            sleepAD.setFactor(str);
            report_advice.addSleepAdviceVo(sleepAD);
        }

        // Without last week's data the report ends here, before any rise comparisons.
        if (analysis_last == null || analysis_last.size() == 0)
            return report_advice;
        // The counter is reset and reused for last week's rate averages.
        hasHeartRateDays = 0;
        for (int i = 0; i < analysis_last.size(); i++) {
            analy = analysis_last.get(i);
            if(analy.getAvgBreathRate()>0){//只算有过数据的
                last_hxl_avg += analy.getAvgBreathRate();
                last_xl_avg += analy.getAvgHeartRate();
                hasHeartRateDays += 1;
            }

            // An out-of-bed count of -1 in last week's records is counted as 0.
            last_lccs_avg += (-1 == (analy.getOutOfBedCount())) ? 0 : analy
                    .getOutOfBedCount();
        }
        last_hxl_avg /= 0 == hasHeartRateDays ? 1 : hasHeartRateDays;
        last_xl_avg /= 0 == hasHeartRateDays ? 1 : hasHeartRateDays;
        // Last week's out-of-bed average divides by all its records.
        last_lccs_avg /= analysis_last.size();

        // A rise is reported when the relative increase exceeds 10%. With last week at 60, a
        // current 65 gives about 0.083 and is not reported, while 67 gives about 0.117 and is.
        if ((float)(this_xl_avg-last_xl_avg)/last_xl_avg > 0.1) {
            SleepAdviceVo sleepAD = adviceVoMap.get(WeekHeartRateRise);
            String str = sleepAD.getFactor().replace("[[value1]]", String.valueOf(this_xl_avg));
            str = str.replace("[[value2]]", String.valueOf(last_xl_avg));
            sleepAD.setFactor(str);
            report_advice.addSleepAdviceVo(sleepAD);
        }
        if ((float)(this_hxl_avg-last_hxl_avg)/last_hxl_avg > 0.1) {
            SleepAdviceVo sleepAD = adviceVoMap.get(WeekRespiratoryRateRise);
            String str = sleepAD.getFactor().replace("[[value1]]", String.valueOf(this_hxl_avg));
            str = str.replace("[[value2]]", String.valueOf(last_hxl_avg));
            sleepAD.setFactor(str);
            report_advice.addSleepAdviceVo(sleepAD);
        }
        // Getting up more is flagged when the integer averages differ by at least one, for example
        // 2 this week against 1 last week.
        if (this_lccs_avg - last_lccs_avg >= 1) {
            SleepAdviceVo sleepAD = adviceVoMap.get(WeekGettingUpRise);
            String str = sleepAD.getFactor().replace("[[value1]]", String.valueOf(this_lccs_avg));
            str = str.replace("[[value2]]", String.valueOf(last_lccs_avg));
            sleepAD.setFactor(str);
            report_advice.addSleepAdviceVo(sleepAD);
        }

        return report_advice;
    }

    @Override
    public Report_Advice getMonthComment(List<Analysis> analysis_this,
                                         List<Analysis> analysis_last, AdviceComment adviceComment) {
        // Builds the month report the same way as getWeekComment, with the month's length in place
        // of seven days. An empty or missing list gives null.
        if (analysis_this == null || analysis_this.size() == 0) {
            return null;
        }
        int timeData;// 一条数据的睡眠时长(分钟)
        int scale_avg = 0;
        int gotosleep_min = Integer.MAX_VALUE;
        int gotosleep_max = 0;
        int getup_min = Integer.MAX_VALUE;
        int getup_max = 0;
        int sleeptime_min = Integer.MAX_VALUE;
        int sleeptime_max = 0;
        int sleep_long_days = 0;
        int sleep_less_days = 0;
        int hxzt_days = 0; //呼吸暂停天数
        int xtzt_days = 0;//心跳暂停天数
        int this_hxl_avg = 0;
        int this_xl_avg = 0;
        int this_lccs_avg = 0;
        // Year and month come from the first record, so every record is treated as belonging to
        // that month.
        int year = analysis_this.get(0).getYear();
        // The subtraction converts to the zero-based month that MonthDisplayHelper takes, so a
        // value of 2 becomes 1, which is February.
        int month = analysis_this.get(0).getMonth() - 1;
        MonthDisplayHelper mhelper = new MonthDisplayHelper(year, month);
        // getNumberOfDaysInMonth gives 28 to 31 depending on year and month, which sets the
        // missing-day count.
        int numOfDays = mhelper.getNumberOfDaysInMonth();
        SleepLog.e(getClass(), "year:" + year + ",month:" + month + ",numOfDays:" + numOfDays);
        // For example, 25 records in a 30-day month give 5 missing days.
        int nodata_days = numOfDays - analysis_this.size();

        Analysis analy;
        int goToSleep;
        int getUpSleep;
        Report_Advice report_advice = new Report_Advice();
        for (int i = 0; i < analysis_this.size(); i++) {
            analy = analysis_this.get(i);
            timeData = analy.getDeepSleepDuration() + analy.getRemSleepDuration()
                    + analy.getLightSleepDuration() + analy.getWake();
            scale_avg = scale_avg + analy.getScale();
            // Unlike the week report, rates here are summed over every record, including nights
            // with no rate data.
            this_hxl_avg += analy.getAvgBreathRate();
            this_xl_avg += analy.getAvgHeartRate();
            this_lccs_avg += analy.getOutOfBedCount();

            goToSleep = (analy.getStartTime() + TimeZone.getDefault().getOffset(analy.getStartTime() * 1000L) / 1000 + 43200) % 86400;
            if (goToSleep < gotosleep_min) {
                gotosleep_min = goToSleep;
            }
            if (goToSleep > gotosleep_max) {//上床时间的最大值/最小值
                gotosleep_max = goToSleep;
            }
            // 起床时间按上床时间加睡眠时长计算
            getUpSleep = ((timeData) * 60
                    + goToSleep + 43200) % 86400;

            if (getup_min > getUpSleep) {
                getup_min = getUpSleep;
            }
            if (getup_max < getUpSleep) {
                getup_max = getUpSleep;
            }

            if (timeData < sleeptime_min) {
                sleeptime_min = timeData;
            }
            if (timeData > sleeptime_max) {
                sleeptime_max = timeData;
            }
            if (timeData > SLEEP_TIME_MAX) {
                sleep_long_days++;
            }
            if (timeData < SLEEP_TIME_MIN) {
                sleep_less_days++;
            }
            if(analy.getApneaCount() > B_STOP_TIMES_MAX){
                hxzt_days++;
            }
            if(analy.getHeartbeatPauseCount() > H_STOP_TIMES_MAX){
                xtzt_days++;
            }
        }

        // All three averages are integer divisions by the record count.
        this_hxl_avg /= analysis_this.size();
        this_xl_avg /= analysis_this.size();
        this_lccs_avg /= analysis_this.size();
        Map<String, SleepAdviceVo> adviceVoMap;
        if (SleepUtil.isSimpleChinese(SleepApplication.getScreenManager())) {
            adviceVoMap = adviceComment.getZhAdvices();
        } else {
            adviceVoMap = adviceComment.getEnAdvices();
        }
        // This is the same irregularity test as in the week report, in seconds for bedtimes and
        // wake times and in minutes for length.
        if ((gotosleep_max - gotosleep_min) > 3 * 3600
                || (getup_max - getup_min) > 3 * 3600
                || (sleeptime_max - sleeptime_min) > 3 * 60) {
            report_advice.addSleepAdviceVo((adviceVoMap.get(MonthSleepIrregularity)));
        }
        scale_avg = scale_avg / analysis_this.size();
        Map<String, SleepCommentVo> map;
        if (SleepUtil.isSimpleChinese(SleepApplication.getScreenManager())) {
            map = adviceComment.getZhComments();
        } else {
            map = adviceComment.getEnComments();
        }
        if (null != map) {
            // Tiers use the strict thresholds of the week report, with texts read from
            // Comment_month.
            if (scale_avg > 90) {
                report_advice.setComment(map.get(
                        "Comment_month").getWonderful().get(0));
            } else if (scale_avg > 75) {
                SleepCommentVo sleepCommentVo = map
                        .get("Comment_month");
                if (null != sleepCommentVo) {
                    report_advice
                            .setComment(sleepCommentVo.getGood().get(0));
                }
            } else if (scale_avg > 60) {
                report_advice.setComment(map.get(
                        "Comment_month").getNormal().get(0));
            } else {
                report_advice.setComment(map.get(
                        "Comment_month").getPoor().get(0));
            }
        }
        // From three missing days on, the month gets the insufficient-data advice with the count
        // filled in.
        if (nodata_days >= 3) {
            SleepAdviceVo sleepAD = adviceVoMap.get(MonthInsufficientSleepData);
            String str = sleepAD.getFactor().replace("[[value]]", String
                    .valueOf(nodata_days));
            sleepAD.setFactor(str);
            report_advice.addSleepAdviceVo(sleepAD);
        }
        if (sleep_long_days > 0) {
            SleepAdviceVo sleepAD = adviceVoMap
                    .get(MonthSleepingForTooLong);
            String str = sleepAD.getFactor().replace("[[value]]", String
                    .valueOf(sleep_long_days));
            sleepAD.setFactor(str);
            report_advice.addSleepAdviceVo(sleepAD);
        }
        if (sleep_less_days > 0) {
            SleepAdviceVo sleepAD = adviceVoMap.get(MonthLackOfSleep);
            String str = sleepAD.getFactor().replace("[[value]]", String
                    .valueOf(sleep_less_days));
            sleepAD.setFactor(str);
            report_advice.addSleepAdviceVo(sleepAD);
        }
        // One month risk item carries the apnea-day and heartbeat-pause-day counts as [[value1]]
        // and [[value2]].
        if (hxzt_days > 0 || xtzt_days > 0) {
            SleepAdviceVo sleepAD = adviceVoMap.get(MonthSleepRisks);
            String str = sleepAD.getFactor().replace("[[value1]]", String
                    .valueOf(hxzt_days));
            str = str.replace("[[value2]]", String.valueOf(xtzt_days));
            sleepAD.setFactor(str);
            report_advice.addSleepAdviceVo(sleepAD);
        }
        return report_advice;
    }

}
