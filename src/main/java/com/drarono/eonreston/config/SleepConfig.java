/*
 * Gathers constants shared across the app: sleep stage and score levels, invalid-reading markers,
 * and alarm and report limits for heart and breath values. It also holds relationship and save
 * codes, server endpoints, file names, and language, mode and update codes. There are no methods
 * and nothing is computed; every member is static, and all but the four socket endpoint fields are
 * final.
 */
package com.drarono.eonreston.config;

public class SleepConfig {

    //logic levet
    public static final int LIGHTSleep = 1;
    public static final int REMSleep = 2;
    public static final int DeepSleep = 3;

    /**
     * the frequency that the smartWatch update HR、BR、BMT value.
     */

    public static final short REALTIME_FREQUENCY_DEFAULT = 50;

    /**
     * An alternative to the default of 50, three times larger.
     */
    public static final short REALTIME_FREQUENCY_SAMSUNG_NOTE2 = 150;

    //分数等级，普通(1)，良好(2) ，较好(3) ，优秀（4）
    public static final int BAD = 1;
    public static final int GENEAL = 2;
    public static final int GOOD = 3;
    public static final int SUPPER = 4;
    public static final int WAKE = 0;  //清醒、体动、大动、人在床下
    /**
     * 65535 and 255 are the largest unsigned 16-bit and 8-bit values, so a field of those widths
     * holding all ones matches these markers.
     */
    public static final int ELightInvoid = 65535;
    public static final int EnoiseInvoid = 255;
    /**
     * ETempInvoid and ETempInvoid1 agree at a factor of 100 (327.0 × 100 = 32700), so changing one
     * without the other breaks that match.
     */
    public static final float ETempInvoid = (float) 327.0;
    public static final int ETempInvoid1 = 32700;
    public static final short EWetInvoid = 255;


    public static final short ENoiseHighValue = 50;
    /**
     * The byte constants in this class must stay within -128..127; raising one past 127 (say
     * EWetHighValue to 130) needs a cast or a wider type.
     */
    public static final byte ETempLowValue = 16;
    public static final byte ETempHighValue = 26;
    public static final byte EWetLowValue = 35;
    public static final byte EWetHighValue = 70;
    public static final byte ELightHighValue = 20;
    public static final byte WakeUpTimesHigh = 2;

    public static final byte LeaveBedTimesHigh = 2;
    public static final byte FallASleepTimeHigh = 30;
    public static final byte NightSleepCondition = 3;
    public static final byte SleepDiff = 6;
    //报警时候心跳上限和下限限制
    public static final byte HeartLowValue = 60;
    public static final byte HeartHighValue = 100;
    //报表上的心跳上限和下限显示
    public static final byte ReportHeartHightValue = 100;
    public static final byte ReportHeartLowValue = 50;
    //报警时候呼吸上限和下限限制
    public static final byte BreathLowValueGirl = 12;
    public static final byte BreathHightValueGirl = 20;
    public static final byte BreathLowValueBoy = 10;
    public static final byte BreathHightValueBoy = 20;

    public static final byte Conllecting = 1;
    public static final byte NoCollet = 0;

    /**
     * Declared as a short, so 255 keeps its value; the same number in a byte constant would need a
     * cast and would read as -1.
     */
    public static final short BreathAndHeartInvoid = 255;
    public static final int HttpPostLeatTime = 2000;
    /**
     * ConnTimeOut and InitValue differ (-1 and -2), so a variable can tell a timeout apart from
     * its initial state.
     */
    public static final byte ConnTimeOut = -1;
    public static final byte InitValue = -2;

    //根据不同配置进行的app设置
    public static final boolean isIgoneAppPelrerex = true;

    public static final byte RELATIONSHIP_NONE = 0;  //没有记录
    public static final byte RELATIONSHIP_INVITED = 1;  //申请未处理
    public static final byte RELATIONSHIP_WAIT = 2;  //邀请未处理
    public static final byte RELATIONSHIP_IGNORE = 3;  //忽略
    public static final byte RELATIONSHIP_FRIEND = 4;  //已经是好友
    public static final byte RELATIONSHIP_DELETE = 5;  //是好友后删除


    public static final byte Save_Success = 1;  //睡眠包存储成功
    public static final byte Save_Cancel = 0;   //睡眠包存储失败

    /**
     * These four endpoint fields are not final, so they can be reassigned at run time and every
     * reader of SleepConfig then sees the new value. Unlike the final constants, they are not
     * inlined into other classes at compile time.
     */
    public static String SOCKETADRESS = "socket.example";
    public static int SOCKETPORT = 9010;
    public static String Long_SOCKETADRESS = "203.0.113.10";
    public static int Long_SOCKETPORT = 8071;

    // findMeAPP启动的包结构类型
    public static final byte Source_App = (byte) 0xff;
    public static final byte Source_Reston = 0x01;

    //    保持Socket的状态参数
    public static final int APP_STATUS = 3;
    //预约启动的类型
    public static final String RESTON_AUTO_START = "restonAutoStart";

    // 账号登录方式
    public static final String ACCOUNT_EMAIL = "1";
    /**
     * These account codes are strings, so compare them with equals rather than ==.
     */
    public static final String ACCOUNT_PHONE = "2";

    // 语言配置
    public static final String LANG_ZH = "zh";
    public static final String LANG_EN = "en";
    public static final String ZH_CN = "CN";


    // 字体
    public static final String SLEEPFONT = "sans-serif-light";

    public static final String CACHE_DIR = "/medica/images";

    /* ==============文件名称==============*/
    public static final String CONFIG_FILENAME = "proConfig";
    public static final String LOGIN_CONFIG_FILENAME = "login";
    public static final String GUIDE_REALTIME = "realTimeGuide";
    public static final String GUIDE_CONFIG_FILENAME = "guide";
    public static final String GUIDE_CHART = "chartGuide";

    public static final String GUIDE_DAY_REPORT = "dayReportGuide";
    public static final String GUIDE_SCORE_DETAIL = "scoreDetailGuide";
    public static final String GUIDE_SEE_SCORE = "seeScoreGuide";
    public static final String GUIDE_MONITOR = "monitorGuide";

    // 闹钟模式
    public static final String FUN_CLOCK = "clockFunTips";

    public static final String GUIDE_EDITOR = "editorGuide";
    public static final String GUIDE_LEFT_MENU = "leftMenuGuide";

    public static final int STATUS_SUCCESS = 0;

    public static final byte Model_Test = 0;
    public static final byte Model_nomal = 1;
    public static final byte Model_sleepHelper = 2;
    public static final byte Model_Alarm = 3;

    // app升级提醒
    public static final int UPDATE_TYPE_NONE = 0;
    public static final int UPDATE_TYPE_RECOMM = 1;
    public static final int UPDATE_TYPE_FORCE = 2;

}
