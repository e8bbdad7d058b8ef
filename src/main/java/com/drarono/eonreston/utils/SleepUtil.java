/*
 * Static helpers used across the app. They convert temperatures, turn sleep scores into levels,
 * label strings and colors, build HTML for WebViews and JSON array text by hand, work out graph
 * axis bounds and nearest points, query the package and activity managers and the device model,
 * and reload cached music and alarm lists from the "login" SharedPreferences. There is no instance
 * state. Several methods read or change static fields of GlobalInfo (userInfo, members, friends,
 * sleepMusics, clockMusics, clocks), so every caller shares that state. getStrLevel and
 * getColorLevel both go through getSleepLevel, so changing its thresholds changes the text and the
 * color together.
 */
package com.drarono.eonreston.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.BleDevice;
import com.drarono.eonreston.bean.Nox;
import com.drarono.eonreston.bean.SleepMusic;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.server.DayServer.DataBean;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.impl.LightAndRODeviceServer;
import com.drarono.eonreston.ui.SelectMusicActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.jjoe64.graphview.GraphView.GraphViewData;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class SleepUtil {
    /**
     * Tag for the log call in isPhone.
     */
    private static final String TAG = SleepUtil.class.getSimpleName();

    /**
     * Sleep stage codes, from awake (0) up to deep sleep (3).
     */
    public static final int WAKE = 0;
    public static final int LIGHTSleep = 1;
    public static final int REMSleep = 2;
    public static final int DeepSleep = 3;

    /**
     * Score level codes returned by getSleepLevel, from 1 (lowest) to 4 (highest). getStrLevel and
     * getColorLevel switch on these exact values.
     */
    public static final int BAD = 1;
    public static final int GENEAL = 2;
    public static final int GOOD = 3;
    public static final int SUPPER = 4;

    /**
     * textColor is an ARGB int. Integer.toHexString gives eight hex digits for an opaque color,
     * and substring(2) drops the alpha pair, e.g. 0xFF336699 -> "ff336699" -> "#336699". opacity
     * is a percentage, e.g. 80 -> 0.8.
     */
    public static void setWebviewContent(String w, int textColor, int opacity, WebView mWebView) {
        String fontColor = "#" + Integer.toHexString(textColor).substring(2);
        float op = opacity / 100F;
        String tempStr = "<html>" +
                "<head></head>" +
                "<body style=\"text-align:justify;color:" + fontColor + ";" +
                "opacity:" + op + ";" +
                "font-family:sans-serif-light;font-size:18px;\">";
        tempStr += w;
        tempStr += "</body></html>";
        // The fragment w is placed into the body as raw HTML. Base and history URLs are empty
        // strings.
        mWebView.loadDataWithBaseURL("", tempStr, "text/html", "utf-8", "");
    }

    /** 摄氏度转华氏度 */
    public static int eTempC2eTempF(int eTempC) {
        // Adds 0.5 before the int cast so positive results round to nearest, e.g. 37 -> 66.6 + 0.5
        // = 67.1 -> 67 -> 99.
        return (int) (1.8f * eTempC + 0.5f) + 32;
    }

    /** 华氏度转摄氏度 */
    public static int eTempF2eTempC(int eTempF) {
        // Same rounding in reverse, e.g. 99 -> 67 / 1.8 = 37.22 + 0.5 = 37.72 -> 37.
        return (int) ((eTempF - 32) / 1.8f + 0.5f);
    }

    /**
     * replace
     */
    public static String setReplaceStr(String str, Map<String, String> map) {
        // Each key is replaced by its value, one after another in the map's iteration order, so
        // when keys overlap the result can depend on that order. A null map returns str unchanged.
        if (map != null) {
            Iterator ite = map.keySet().iterator();
            while (ite.hasNext()) {
                String key = (String) ite.next();
                String values = map.get(key);
                str = str.replace(key, values);
            }
            return str;
        } else {
            return str;
        }
    }

    /**
     * 睡眠时长不少于3小时算作一晚
     */
    public static boolean judgeNight(int baselineday) {
        // Three hours in seconds, so baselineday is a duration in seconds: 10800 counts as a
        // night, 10799 does not.
        int b = 3 * 60 * 60;
        if (baselineday >= b) {

            return true;
        }
        return false;
    }

    /**
     * Get random values
     *
     * @param maxInt
     * @return
     */
    public static int GetRandom(int maxInt) {
        // Math.random is in [0, 1), so a positive maxInt gives 1..maxInt inclusive, e.g. maxInt 6
        // gives 1 to 6.
        return (int) (Math.random() * maxInt) + 1;
    }

    /**
     * 创建设备服务
     *
     * @return
     */
    public static DeviceServer createDeviceServer() {
        // Returns a LightAndRODeviceServer only when the global user has a nox set, otherwise
        // null, so callers must check for null. GlobalInfo.userInfo itself must be non-null.
        DeviceServer deviceServer = null;
        if (GlobalInfo.userInfo.nox != null) {
            deviceServer = new LightAndRODeviceServer();
        }
        return deviceServer;
    }

    /**
     * Language code of the context's current configuration locale, e.g. "en" or "zh".
     */
    public static String getLanguage(Context mActivity) {
        Resources resources = mActivity.getResources();
        Configuration configuration = resources.getConfiguration();
        String language = configuration.locale.getLanguage();
        return language;
    }

    /**
     * Country code of the same locale; it can be empty when the locale has no region.
     */
    public static String getCountry(Context mActivity) {
        Resources resources = mActivity.getResources();
        Configuration configuration = resources.getConfiguration();
        String country = configuration.locale.getCountry();
        return country;
    }

    /**
     * GraphView取得最大值
     *
     * @return
     */
    public static int getGraphMaxValue(int minNum,int maxNum,int mSpaces) {
        // Rounds the range down to whole steps and then adds two more steps above it. Example: min
        // 0, max 45, step 10: 45/10 = 4, +2 = 6, giving 60. mSpaces must be nonzero.
        int spaceNum = mSpaces;
        int result = (maxNum - minNum) / spaceNum + 2;
        result = spaceNum * result + minNum;
        // Keeps at least one step above minNum when maxNum is below minNum. Example: min 50, max
        // 30, step 10: -20/10 = -2, +2 = 0 -> 50, which is raised to 60.
        if (result - minNum < mSpaces) {
            result = minNum + mSpaces;
        }

        return result;
    }

    /**
     * GraphView取得最大值
     *
     * @return
     */
    public static int getGraphMaxValueCanMax(int maxNum,int mSpaces) {
        int spaceNum = mSpaces;
        // Next multiple of mSpaces strictly above maxNum, and never below mSpaces. Examples with
        // step 10: 45 -> 45 + 10 - 5 = 50, 50 -> 60, 3 -> 10.
        int result = (maxNum < mSpaces)?mSpaces:(maxNum + mSpaces - maxNum % spaceNum);
        return result;
    }

    /**
     * 是否为简体中文，始终返回true
     *
     * @param context
     * @return
     */
    public static boolean isSimpleChinese(Context context) {
        return true;
    }

    /**
     * sdcard是否存在: <br>
     */
    public static boolean hasSdcard() {
        // True only for the MEDIA_MOUNTED state. A read-only mount or a missing card returns
        // false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /** 取得性别 */
    public static String getSexValue(Context ctx, int sex) {
        // Code 1 maps to the male string and 2 to the female string. Any other code gives an empty
        // string.
        String str = "";
        if (sex == 1) {
            str = ctx.getString(R.string.male);
        } else if (sex == 2) {
            str = ctx.getString(R.string.female);
        }
        return str;
    }

    /** 性别保存为数字 */
    public static String getSexCode(Context ctx, String sex) {
        // Inverse of getSexValue. It compares against strings localized in the current locale, so
        // input saved under another language matches neither and gives "".
        String str = "";
        if (ctx.getString(R.string.male).equals(sex)) {
            str = String.valueOf(1);
        } else if (ctx.getString(R.string.female).equals(sex)) {
            str = String.valueOf(2);
        }
        return str;
    }

    /**
     * 取得版本号
     *
     * @param context
     * @return
     */
    public static int getVerCode(Context context) {
        // Reads the app's own package info. If the lookup fails, the exception is swallowed and -1
        // is returned.
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (NameNotFoundException e) {
        }
        return verCode;
    }

    /**
     * 取得版本名
     *
     * @param context
     * @return
     */
    public static String getVerName(Context context) {
        // Returns null when the package lookup fails.
        String verName = null;
        try {
            verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
        }
        return verName;
    }

    /**
     * Expects "yyyy-MM-dd", optionally followed by more text, which is cut off after ten
     * characters. Returns 0 for null or when the first '-' is not after at least one character.
     * Fewer than three numeric parts throws a runtime exception.
     */
    public static int getAge(String year_month_day) {
        if (year_month_day == null || year_month_day.indexOf("-") <= 0) {
            return 0;
        }
        if (year_month_day.length() > 10) {
            year_month_day = year_month_day.substring(0, 10);
        }
        String[] split = year_month_day.split("-");
        int year = Integer.valueOf(split[0]);
        int month = Integer.valueOf(split[1]);
        int day = Integer.valueOf(split[2]);

        Calendar d1 = Calendar.getInstance();

        int year2 = d1.get(Calendar.YEAR);
        int month2 = d1.get(Calendar.MONTH) + 1;
        int day2 = d1.get(Calendar.DAY_OF_MONTH);
        int age = year2 - year;
        // If this year's birthday is already past (later month, or same month and a later day),
        // the year difference stands, except that 0 becomes 1. Otherwise one is subtracted only
        // when the difference is above 1. Example: born five years back in a later month than now
        // gives 5 - 1 = 4.
        if ((month2 - month > 0) || (month2 - month == 0 && day2 - day > 0)) {
            if (age == 0) {
                age += 1;
            }
        } else {
            if (age > 1) {
                age -= 1;
            }
        }
        return age;
    }

    /**
     * 根据成绩取得睡眠等级
     *
     * @param score
     * @return
     */
    public static int getSleepLevel(int score) {
        // Thresholds are inclusive: 90+ is SUPPER, 75-89 GOOD, 60-74 GENEAL, and anything lower,
        // negatives included, is BAD.
        int Level = BAD;
        if (score >= 90) {
            Level = SUPPER;
        } else if (score >= 75) {
            Level = GOOD;
        } else if (score >= 60) {
            Level = GENEAL;
        } else {
            Level = BAD;
        }
        return Level;
    }

    /**
     * 根据成绩取得等级字符串,优秀/良好/一般/差
     *
     * @param ctx
     * @param score
     * @return
     */
    public static String getStrLevel(Context ctx, int score) {
        String levelString = "";
        // getSleepLevel returns only one of the four level codes, so the default branch is not
        // reached with the current thresholds.
        switch (SleepUtil.getSleepLevel(score)) {
            case BAD:
                levelString = ctx.getString(R.string.BAD);
                break;
            case GOOD:
                levelString = ctx.getString(R.string.GOOD);
                break;
            case SUPPER:
                levelString = ctx.getString(R.string.SUPERB);
                break;
            case GENEAL:
                levelString = ctx.getString(R.string.GENERAL);
                break;
            default:
                levelString = "";
                break;
        }
        return levelString;
    }

    /**
     * 根据成绩取得颜色
     *
     * @param ctx
     * @param score
     * @return
     */
    public static int getColorLevel(Context ctx, int score) {
        int levelColor;

        // Same level mapping as getStrLevel, but to color resources. The default reuses the BAD
        // color.
        switch (SleepUtil.getSleepLevel(score)) {
            case BAD:
                levelColor = ctx.getResources().getColor(R.color.monthring_bad);
                break;
            case GOOD:
                levelColor = ctx.getResources().getColor(R.color.monthring_good);
                break;
            case SUPPER:
                levelColor = ctx.getResources().getColor(R.color.monthring_super);
                break;
            case GENEAL:
                levelColor = ctx.getResources().getColor(R.color.monthring_general);
                break;
            default:
                levelColor = ctx.getResources().getColor(R.color.monthring_bad);
                break;
        }
        return levelColor;
    }

    /**
     * GraphViewData类中找数据
     *
     * @param values          要查找的数据
     * @param currentPosition 找的X轴位置
     * @return
     */
    public static GraphViewData findNear(GraphViewData[] values, int currentPosition) {
        // Assumes values is sorted by ascending x and returns the first point with x >=
        // currentPosition. Result is null for a null or empty array, for a position before the
        // first x, or for one past the last x. Example: xs 0, 10, 20: position 15 -> the point at
        // 20, 25 -> null, -1 -> null.
        GraphViewData near = null;
        if (values != null && values.length != 0 && !(values[0].getX() > currentPosition)) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].getX() >= currentPosition) {
                    near = values[i];
                    break;
                }
            }
        }
        return near;
    }

    /**
     * GraphViewData类中找数据，若命中dt中的X值则取下一个
     *
     * @param values          要查找的数据
     * @param currentPosition 找的X轴位置
     * @return
     */
    public static GraphViewData findNear(GraphViewData[] values, int currentPosition, List<GraphViewData> dt) {
        // Same search, but if the found point's x equals the x of any point in dt and a later
        // point exists, that next point is returned instead. Only one step is skipped. When the
        // match is the last point, it is returned. Example: xs 0, 10, 20, with dt holding x 10:
        // position 5 -> the point at 20.
        GraphViewData near = null;
        if (values != null && values.length != 0 && !(values[0].getX() > currentPosition)) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].getX() >= currentPosition) {
                    if (dt != null) {
                        Iterator<GraphViewData> iterator = dt.iterator();
                        while (iterator.hasNext()) {
                            GraphViewData gv = iterator.next();
                            if (gv.getX() == values[i].getX() && i + 1 < values.length) {
                                return values[i + 1];
                            }
                        }
                    }
                    near = values[i];
                    break;
                }
            }
        }
        return near;
    }

    /**
     * 比较两个成绩
     *
     * @param score1
     * @param score2
     * @param scale  相差在score1的此比例内视为持平
     * @return 1 score1更高, 0 持平, -1 score2更高
     */
    public static byte compareReault(int score1,int score2, float scale) {
        // The tolerance comes from score1 alone and is truncated, e.g. score1 80, scale 0.05 -> 4.
        // Then score2 83 gives 0, while 84 gives -1 because the gap must be strictly below the
        // tolerance.
        int myrange = (int) (score1 * scale);
        // When either score is zero, the tolerance is ignored and a plain three-way comparison is
        // used.
        if (score1 == 0 || score2 == 0) {
            if (score1 > score2) {
                return 1;
            } else if (score1 == score2) {
                return 0;
            } else {
                return -1;
            }
        } else {
            if (score2 > score1) {
                if (score2 - score1 < myrange) {
                    return 0;
                } else {
                    return (byte) -1;
                }
            } else if (score2 < score1) {
                if (score1 - score2 < myrange) {
                    return 0;
                } else {
                    return (byte) 1;
                }
            } else {
                return (byte) 0;
            }
        }
    }

    /**
     * Same markup as setWebviewContent with a caller-chosen pixel font size. The page is returned
     * as a string instead of being loaded.
     */
    public static String getWebViewContent(String w, int textSize, int textColor, int opacity) {
        String fontColor = "#" + Integer.toHexString(textColor).substring(2);
        float op = opacity / 100F;
        String tempStr = "<html>" +
                "<head></head>" +
                "<body style=\"text-align:justify;color:" + fontColor + ";" +
                "opacity:" + op + ";" +
                "font-family:sans-serif-light;" +
                "font-size:" + textSize + "px;\">";
        tempStr += w;
        tempStr += "</body></html>";
        return tempStr;
    }

    /* 判断是否安装了应用程序 */
    public static boolean isAppInstalled(Context context, String packageName) {
        // Collects every installed package name and then tests membership, so the cost grows with
        // the number of installed packages.
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);
    }

    /** 判断是否安装了应用程序 */
    public static boolean isAppInstalled1(Context context, String packageName) {
        // A null or empty name returns false. Otherwise a single direct lookup is made. The
        // GET_UNINSTALLED_PACKAGES flag also matches packages that were uninstalled but kept their
        // data.
        if (!TextUtils.isEmpty(packageName)) {
            try {
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            } catch (NameNotFoundException e) {
                return false;
            }
            return true;
        }
        return false;
    }

    /** 判断程序是否在运行 */
    public static boolean isAppRunning(Context context) {
        // Scans up to 100 running tasks. Returns true for the first task whose top and base
        // activities both belong to this app's package.
        boolean isAppRunning = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> list = am.getRunningTasks(100);
        for (RunningTaskInfo info : list) {
            if (info.topActivity.getPackageName().equals(context.getPackageName()) &&
                    info.baseActivity.getPackageName().equals(context.getPackageName())) {
                isAppRunning = true;
                break;
            }
        }
        return isAppRunning;
    }

    /**
     * @param context
     * @param className Activity类名
     * @return
     */
    public static boolean isActivityRunning(Context context, String className) {
        // Takes only the most recent task and compares the full class name of its top activity, so
        // className must be fully qualified. The task list must be non-empty for get(0).
        String packageName = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
        packageName = cn.getClassName();
        return packageName.equals(className);
    }

    /**
     * True when the most recent task's top activity belongs to this package. A null or empty task
     * list gives false.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && tasks.size() > 0) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /** 获取当前屏幕的亮度 */
    public static int getScreenBrightness(Context context) {
        // System-wide brightness setting, usually in 0-255. Returns 0 when the setting is not
        // found.
        int nowBrightnessValue = 0;
        ContentResolver resolver = context.getContentResolver();
        try {
            nowBrightnessValue = android.provider.Settings.System.getInt(
                    resolver, Settings.System.SCREEN_BRIGHTNESS);

        } catch (Settings.SettingNotFoundException e) {
        }
        return nowBrightnessValue;
    }

    /**
     * 设置当前屏幕的亮度
     *
     * @param activity
     * @param progress
     */
    public static void setScreenBrightness(Activity activity, int progress) {
        // 获取当前窗口属性
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // 设置当前的亮度
        lp.screenBrightness = progress / 255f;
        // 当前的亮度设置到Activity当中
        activity.getWindow().setAttributes(lp);
    }

    /**
     * 每天只保留时长最长的一份报告
     *
     * @return
     */
    public static List<DataBean> selectMonthResults(List<DataBean> results) {
        // Groups results by day-of-month byte, so the input should cover a single month. The first
        // bean for a day is kept unless a later one has a strictly longer duration. Equal
        // durations keep the earlier bean. A replacement is appended at the end, so output order
        // can differ from input order, e.g. day 5 with durations 300 then 400 keeps the 400 bean,
        // placed at the end.
        int len = (results == null) ? 0 : results.size();
        List<DataBean> monthList = new ArrayList<>(len);
        HashMap<Byte, DataBean> map = new HashMap<>();
        for (int i = 0; i < len; i++) {
            DataBean bean = results.get(i);
            if (!map.containsKey(bean.getSumm().getDay())) {
                monthList.add(bean);
                map.put(bean.getSumm().getDay(), bean);
            } else {
                DataBean be = map.get(bean.getSumm().getDay());
                if (bean.getSumm().getDuration() > be.getSumm().getDuration()) {
                    monthList.remove(be);
                    monthList.add(bean);
                    map.put(bean.getSumm().getDay(), bean);
                }
            }
        }
        return monthList;
    }

    public static void delMember(int userId) {
        // Removes the first member whose userId matches. The break right after remove stops the
        // for-each from advancing its iterator over the changed list, which would otherwise throw
        // ConcurrentModificationException. No match leaves the list unchanged.
        for (UserInfo u : GlobalInfo.members) {
            if (u.userId == userId) {
                GlobalInfo.members.remove(u);
                break;
            }
        }
    }

    /**
     * Same removal pattern as delMember, applied to GlobalInfo.friends.
     */
    public static void delFriend(int userId) {
        for (UserInfo u : GlobalInfo.friends) {
            if (u.userId == userId) {
                GlobalInfo.friends.remove(u);
                break;
            }
        }
    }

    /**
     * The first music with a matching id wins. A null list or no match returns null.
     */
    public static String getMusicName(List<SleepMusic> musics, int id) {
        String name = null;
        if (musics == null)
            return name;
        for (SleepMusic m : musics) {
            if (m.id == id) {
                name = m.name;
                break;
            }
        }
        return name;
    }

    /**
     * Joins each user's getJsonString with commas inside brackets. A null or empty list gives ""
     * rather than "[]".
     */
    public static String getUsersJsonArrayString(ArrayList<UserInfo> users) {
        StringBuilder sb = new StringBuilder();
        int size = (users == null) ? 0 : users.size();
        if (size > 0) {
            sb.append("[");
            for (int i = 0; i < size; i++) {
                sb.append(users.get(i).getJsonString());
                if (i < size - 1) {
                    sb.append(",");
                }
            }
            sb.append("]");
        }
        return sb.toString();
    }

    public static boolean isCurrentMonth(int year, int month) {
        // year and month are compared against the calendar from TimeUtill.getCalendar. month is
        // 1-based, hence Calendar.MONTH + 1.
        Calendar c = TimeUtill.getCalendar(-100F);
        int curYear = c.get(Calendar.YEAR);
        int curMonth = c.get(Calendar.MONTH) + 1;
        if (year == curYear && month == curMonth)
            return true;
        return false;
    }

    public static boolean checkRestOnAndRemfitID(String deviceId) {
        if (deviceId == null) {
            return false;
        }
        // Accepts one of three prefixes followed by exactly ten digits, e.g. "R1-0123456789". Any
        // extra character fails the match. null returns false.
        Pattern p = Pattern.compile("^(R1-|Z1-|M5-)\\d{10}$");
        Matcher m = p.matcher(deviceId);
        return m.matches();
    }

    public static boolean checkPillowID(String deviceId) {
        if (deviceId == null) {
            return false;
        }
        // Same format check with only the "P1-" prefix.
        Pattern p = Pattern.compile("^(P1-)\\d{10}$");
        Matcher m = p.matcher(deviceId);
        return m.matches();
    }

    public static void setRealTimeFrequency(DeviceServer deviceServer) {
        // This one model string gets a rate of 150; every other model gets 50. isPhone checks the
        // same model string.
        if ("GT-N7108".equals(Build.MODEL)) {
            deviceServer.setRealTimeFrequency(150);
        } else {
            deviceServer.setRealTimeFrequency(50);
        }
    }

    public static boolean isSamsungNote3() {
        // Brand is matched case-insensitively as a substring, and the model must start with the
        // given prefix, also ignoring case.
        if (Build.BRAND.toLowerCase().indexOf("samsung") != -1
                && Build.MODEL.toUpperCase().startsWith("SM-N9")) {
            return true;
        }
        return false;
    }

    public static boolean isHTC_M8St() {
        return (Build.MODEL.toUpperCase()).equals("HTC M8ST");
    }

    /**
     * Packs seven 0/1 flags into a byte: index 6 becomes bit 6 and index 0 becomes bit 0. The
     * leading "0" keeps the parsed value within byte range. Example: {1,0,0,0,0,0,1} -> "01000001"
     * -> 65. Every element must be 0 or 1, or the parse throws.
     */
    public static byte getWeekRepeat(byte[] weekRepeat) {
        StringBuilder buf = new StringBuilder();
        buf.append("0");
        for (int i = 6; i >= 0; i--) {
            buf.append(weekRepeat[i]);
        }
        return Byte.valueOf(buf.toString(), 2).byteValue();
    }

    public static byte[] getWeekRepeat(byte weekRepeat) {
        // Inverse of the array version. The binary string is left-padded with zeros to seven
        // digits, e.g. 5 -> "101" -> "0000101". Then bytes[i] is read from the character that is i
        // places from the right, so 65 gives bytes[0] = 1 and bytes[6] = 1.
        String s = Integer.toBinaryString(weekRepeat);
        int len = 7 - s.length();
        if (len > 0) {
            s = String.format("%0" + len + "d", 0) + s;
        }
        len = s.length();
        byte[] bytes = new byte[7];
        for (int i = 0; i < 7; i++) {
            bytes[i] = Byte.valueOf(String.valueOf(s.charAt(len - 1 - i)));
        }
        return bytes;
    }

    public static void loadLocalSleepMusic() {
        // Clears the global list before reading, so a missing or malformed cache leaves it empty.
        // The cache key includes GlobalInfo.language, so each language has its own list. JSON
        // errors are printed and swallowed.
        SharedPreferences loginPref = SleepApplication.getScreenManager().getSharedPreferences("login", 0);
        String jsonArrStr = loginPref.getString("sleepMusic_" + GlobalInfo.language, null);
        GlobalInfo.sleepMusics.clear();
        if (!TextUtils.isEmpty(jsonArrStr)) {
            try {
                JSONArray jarr = new JSONArray(jsonArrStr);
                JsonParser.parseSleepMusic(jarr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void loadLocalClockMusic() {
        // Same load pattern as loadLocalSleepMusic, using the per-language clock music key and
        // GlobalInfo.clockMusics.
        SharedPreferences loginPref = SleepApplication.getScreenManager().getSharedPreferences("login", 0);
        String jsonArrStr = loginPref.getString("clockMusic_" + GlobalInfo.language, null);
        GlobalInfo.clockMusics.clear();
        if (!TextUtils.isEmpty(jsonArrStr)) {
            try {
                JSONArray jarr = new JSONArray(jsonArrStr);
                JsonParser.parseClockMusic(jarr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void loadLocalClock() {
        // Same load pattern, but the "alarmClock" key does not depend on language.
        SharedPreferences loginPref = SleepApplication.getScreenManager().getSharedPreferences("login", 0);
        String jsonArrStr = loginPref.getString("alarmClock", null);
        GlobalInfo.clocks.clear();
        if (!TextUtils.isEmpty(jsonArrStr)) {
            try {
                JSONArray jarr = new JSONArray(jsonArrStr);
                JsonParser.parseClock(jarr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isMusicDownload(short musicType, SleepMusic music) {
        // Ids 1 and 2 count as downloaded without any file check. Otherwise the file is looked up
        // in the sleep directory for musicType 1 and the clock directory for any other type, and
        // it must exist with a length equal to music.size.
        boolean isDownload = true;
        if (music.id == 1 || music.id == 2) {
            return isDownload;
        }
        String filename = StringUtil.getFileNameFromUrl(music.fileUrl);
        File file;
        if (musicType == 1) {
            file = new File(SelectMusicActivity.SLEEP_MUSIC_DIR, filename);
        } else {
            file = new File(SelectMusicActivity.CLOCK_MUSIC_DIR, filename);
        }
        if (!file.exists() || file.length() != music.size) {
            isDownload = false;
        }
        return isDownload;
    }

    public static boolean isBindNox() {
        SharedPreferences loginPref = SleepApplication.getScreenManager().getSharedPreferences("login", 0);
        String deviceInfo = loginPref.getString("deviceInfo", "");
        // A plain substring search on the stored text, with no JSON parsing, so the exact spacing
        // of the stored string matters. A missing or empty value returns false.
        if (!TextUtils.isEmpty(deviceInfo) && deviceInfo.indexOf("\"deviceType\":2") != -1) {
            return true;
        }
        return false;
    }

    public static boolean isGoogleNexus6() {
        if (Build.BRAND.equals("google") && Build.MODEL.equals("Nexus 6")) {
            return true;
        }
        return false;
    }

    public static boolean isMeizuM1() {
        if (Build.BRAND.equals("Meizu") && Build.MODEL.equals("m1")) {
            return true;
        }
        return false;
    }

    public static boolean needDisableOthers() {
        // True on every device except the one matched by isGoogleNexus6.
        if (!isGoogleNexus6()) {
            return true;
        }
        return false;
    }

    /**
     * 生成已绑定设备的JSON数组字符串
     *
     * @return
     */
    public static String getDeviceJson(BleDevice bleDevice, Nox luna) {
        // JSON text built by hand. The bleDevice entry uses its own device type, while the luna
        // entry always uses type 2. The comma is added only when both entries are present. Neither
        // present gives "". Ids and version names are inserted without escaping.
        StringBuilder sb = new StringBuilder();
        if (bleDevice != null || luna != null) {
            sb.append("[");
            if (bleDevice != null) {
                sb.append("{");
                sb.append("\"deviceType\": " + bleDevice.getDeviceType() + ",");
                sb.append("\"deviceId\": \"" + bleDevice.deviceId + "\",");
                sb.append("\"deviceVersion\":\"" + bleDevice.versionName + "\"");
                sb.append("}");
            }
            if (luna != null) {
                if (bleDevice != null) {
                    sb.append(",{");
                } else {
                    sb.append("{");
                }
                sb.append("\"deviceType\": 2,");
                sb.append("\"deviceId\": \"" + luna.deviceId + "\",");
                sb.append("\"deviceVersion\":\"" + luna.versionName + "\"");
                sb.append("}");

            }
            sb.append("]");
        }
        return sb.toString();
    }

    public static boolean isPhone() {
        // The list holds a single model string, and a match returns true at once. The model is
        // logged on every call.
        boolean isPhone = false;
        ArrayList<String> phoneModelArrayList = new ArrayList<String>();
        phoneModelArrayList.add("GT-N7108");
        String phoneModel = Build.MODEL;
        LogCustom.e(TAG, "----isPhone----phoneModel:  " + phoneModel);
        if (phoneModelArrayList.size() != 0) {

            for (int i = 0; i < phoneModelArrayList.size(); i++) {
                if (phoneModel.equals(phoneModelArrayList.get(i))) {
                    return true;
                }
            }

        }

        return isPhone;
    }

    /**
     * 根据pid取得进程名
     *
     * @param cxt
     * @param pid
     * @return 进程名，找不到时为null
     */
    public static String getProcessName(Context cxt, int pid) {
        // Returns null when the process list is null or no running process has the given pid.
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    /**
     * 取得温度单位，未绑定Nox时为1
     *
     * @return
     */
    public static byte getTempUnit() {
        // Falls back to 1 when no nox is set. GlobalInfo.userInfo must be non-null.
        byte tempUnit = 1;
        if (GlobalInfo.userInfo.nox != null) {
            tempUnit = GlobalInfo.userInfo.nox.tempUnit;
        }
        return tempUnit;
    }

    public static int getLeaveDeviceLabelRes() {
        // Device type 3 selects the pillow label. Type 1, any other type, and no device all keep
        // the leave-bed label.
        int res = R.string.Label_LeaveBed;
        if (GlobalInfo.userInfo.bleDevice != null) {
            if (GlobalInfo.userInfo.bleDevice.getDeviceType() == 1) {

                res = R.string.Label_LeaveBed;
            } else if (GlobalInfo.userInfo.bleDevice.getDeviceType() == 3) {

                res = R.string.leave_pillow;
            }
        }
        return res;
    }

    public static int getLeaveDeviceCountLabelRes() {
        // Same type mapping as getLeaveDeviceLabelRes, for the leave-count labels.
        int res = R.string.label_leaveBedTimes;
        if (GlobalInfo.userInfo.bleDevice != null) {
            if (GlobalInfo.userInfo.bleDevice.getDeviceType() == 1) {

                res = R.string.label_leaveBedTimes;
            } else if (GlobalInfo.userInfo.bleDevice.getDeviceType() == 3) {

                res = R.string.leave_pillow_count;
            }
        }
        return res;
    }

}
