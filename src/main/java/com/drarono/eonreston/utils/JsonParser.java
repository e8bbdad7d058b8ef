/*
 * Turns server JSON into the app's beans and loads several of them into the shared GlobalInfo
 * state. The per-object methods (user, platform, music, clock, reminder, helper config) each build
 * a fresh bean from one JSONObject. The array methods loop over a JSONArray and pass each element
 * through one of those into a GlobalInfo list. parseFriends, parseMembers and parsePlatforms clear
 * their list first, while parseSleepMusic, parseClockMusic and parseClock(JSONArray) only append,
 * so repeated calls keep earlier entries unless the caller clears the list. parseNoxInfo,
 * parsePlatforms and parseDeviceInfo work on GlobalInfo.userInfo, so it must be set before they
 * run.
 */
package com.drarono.eonreston.utils;

import android.text.TextUtils;

import com.drarono.eonreston.bean.BaseClock;
import com.drarono.eonreston.bean.Nox;
import com.drarono.eonreston.bean.NoxClockSleep;
import com.drarono.eonreston.bean.Pillow;
import com.drarono.eonreston.bean.RestOn;
import com.drarono.eonreston.bean.SleepHelperConfig;
import com.drarono.eonreston.bean.SleepMusic;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.bean.UserInfo.ThirdPlatform;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.help.AutoStartHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * A missing "status" reads as 0 through optInt and so counts as success, which returns the
     * "data" flag (false when absent). Any other status returns false, and text that is not a JSON
     * object throws JSONException.
     */
    public static boolean parseBooleanRes(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        int res = obj.optInt("status");
        if (res == 0) {
            return obj.optBoolean("data");
        } else {
            return false;
        }
    }

    public static UserInfo parseUserInfo(JSONObject json) {
        UserInfo user = new UserInfo();
        // "userId" wins over "memberId"; when neither key exists userId is left unassigned.
        if (json.has("userId")) {
            user.userId = json.optInt("userId");
        } else if (json.has("memberId")) {
            user.userId = json.optInt("memberId");
        }
        String deviceId = json.optString("deviceId");
        // The non-empty deviceId picks the slot it fills: RestOn/Remfit and pillow IDs become
        // bleDevice, and any other ID is taken as a Nox. An empty ID leaves both slots untouched.
        if (!TextUtils.isEmpty(deviceId)) {
            if(SleepUtil.checkRestOnAndRemfitID(deviceId)) {
                user.bleDevice = new RestOn();
                user.bleDevice.deviceId = deviceId;
            }else if(SleepUtil.checkPillowID(deviceId)) {
                user.bleDevice = new Pillow();
                user.bleDevice.deviceId = deviceId;
            }else {
                user.nox = new Nox();
                user.nox.deviceId = deviceId;
            }
        }
        user.email = json.optString("email");
        user.nickname = json.optString("nickname");
        user.remarkname = json.optString("remarkName");
        user.gender = json.optInt("gender");
        user.height = json.optInt("height");
        user.weight = json.optInt("weight");
        user.birthday = json.optString("birthday");
        user.mobile = json.optString("mobile");

        String photoUrl = json.optString("avatar");

        // Relative avatar paths get the photo base URL in front, so "a/1.png" becomes
        // URL_PHOTO_LITE + "a/1.png". Values starting with "http", including "https", are kept as
        // they are.
        if (!TextUtils.isEmpty(photoUrl) && !photoUrl.startsWith("http")) {
            photoUrl = WebUrlConfig.URL_PHOTO_LITE + photoUrl;
        }
        user.picUrl = photoUrl;
        return user;
    }

    /**
     * Updates the existing GlobalInfo.userInfo.noxClockSleep in place and returns that same
     * object. When it is null, null is returned; a null json leaves it unchanged.
     */
    public static NoxClockSleep parseNoxInfo(JSONObject json) {
        NoxClockSleep noxClockSleep = GlobalInfo.userInfo.noxClockSleep;
        if (noxClockSleep != null) {
            if (json != null) {
                int sleepFlag = json.optInt("sleepFlag", 0);
                // A sleepFlag of 0 or a missing one keeps the stored times; 2 turns clock sleep
                // off and any other non-zero value turns it on. Times are "HH:mm", so "22:30"
                // gives hour 22 and minute 30. An empty or colon-less string throws at runtime.
                if (sleepFlag != 0) {
                    noxClockSleep.isClockSleep = (sleepFlag != 2) ? true : false;
                    String startTime = json.optString("sleepStarttime", "");
                    String endTime = json.optString("sleepEndtime", "");
                    noxClockSleep.startHour = Byte.parseByte(startTime.split(":")[0]);
                    noxClockSleep.startMinute = Byte.parseByte(startTime.split(":")[1]);
                    noxClockSleep.endHour = Byte.parseByte(endTime.split(":")[0]);
                    noxClockSleep.endMinute = Byte.parseByte(endTime.split(":")[1]);
                }
                // The Wi-Fi name is refreshed whatever the sleepFlag.
                noxClockSleep.wifi = json.optString("wifiName", "");
            }
        }
        return noxClockSleep;
    }

    public static ThirdPlatform parsePlatform(JSONObject json) {
        ThirdPlatform platform = new ThirdPlatform();
        platform.account = json.optString("account");
        platform.createTime = json.optString("createTime");
        platform.nickname = json.optString("nickname");
        platform.otherInfo = json.optString("otherInfo");
        platform.platform = json.optInt("platform");
        platform.uid = json.optString("uid");
        platform.userId = json.optInt("userId");
        return platform;
    }

    /**
     * Each element goes through parseUserInfo and is marked userGroup 1, against 2 in
     * parseMembers. A null array just leaves the list empty.
     */
    public static void parseFriends(JSONArray jfriends) {
        GlobalInfo.friends.clear();
        int len = jfriends == null ? 0 : jfriends.length();
        for (int i = 0; i < len; i++) {
            JSONObject json = jfriends.optJSONObject(i);
            UserInfo f = parseUserInfo(json);
            f.userGroup = 1;
            GlobalInfo.friends.add(f);
        }
    }

    public static void parseMembers(JSONArray jMembers) {
        GlobalInfo.members.clear();
        int len = jMembers == null ? 0 : jMembers.length();
        for (int i = 0; i < len; i++) {
            JSONObject json = jMembers.optJSONObject(i);
            UserInfo m = parseUserInfo(json);
            m.userGroup = 2;
            GlobalInfo.members.add(m);
        }
    }

    /**
     * Replaces the current user's platform list, so a null array clears it.
     */
    public static void parsePlatforms(JSONArray jplatforms) {
        GlobalInfo.userInfo.platforms.clear();
        int len = jplatforms == null ? 0 : jplatforms.length();
        for (int i = 0; i < len; i++) {
            JSONObject json = jplatforms.optJSONObject(i);
            ThirdPlatform p = parsePlatform(json);
            GlobalInfo.userInfo.platforms.add(p);
        }
    }

    /**
     * Both device slots and both current-version records are reset first, so an empty string
     * leaves the user with no device and version 0. deviceType 2 is a Nox, 1 a RestOn and 3 a
     * Pillow; other types are skipped, and a later entry of the same kind overwrites an earlier
     * one.
     */
    public static void parseDeviceInfo(String deviceInfo) throws JSONException {
        LogCustom.e("111", "******parseDeviceInfo info:    " + deviceInfo);

        GlobalInfo.userInfo.nox = null;
        GlobalInfo.userInfo.bleDevice = null;

        GlobalInfo.noxVerInfo.curVerCode = 0;
        GlobalInfo.noxVerInfo.curVerName = "";

        GlobalInfo.bleVerInfo.curVerCode = 0;
        GlobalInfo.bleVerInfo.curVerName = "";


        if (TextUtils.isEmpty(deviceInfo)) {
            return;
        }

        JSONArray jsonArr = new JSONArray(deviceInfo);
        int len = jsonArr == null ? 0 : jsonArr.length();
        for (int i = 0; i < len; i++) {
            // getJSONObject throws JSONException on a non-object element, ending the loop with the
            // earlier entries already applied.
            JSONObject obj = jsonArr.getJSONObject(i);
            int deviceType = obj.optInt("deviceType");
            if (deviceType == 2) {//nox
                GlobalInfo.userInfo.nox = new Nox();
                GlobalInfo.userInfo.nox.deviceId = obj.optString("deviceId");
                GlobalInfo.userInfo.nox.deviceName = obj.optString("deviceName");
                // deviceVersion is read twice: as a float code and as the raw string. For example
                // "1.5" gives 1.5f and "1.5", while a non-numeric value gives NaN for the code.
                GlobalInfo.userInfo.nox.versionCode = (float) obj.optDouble("deviceVersion");
                GlobalInfo.userInfo.nox.versionName = obj.optString("deviceVersion");
                // The temperature unit comes from the private "login" preferences, defaulting to 1
                // when never stored.
                GlobalInfo.userInfo.nox.tempUnit = (byte) SleepApplication.getScreenManager()
                        .getSharedPreferences("login", 0).getInt("tempUnit", 1);
                GlobalInfo.noxVerInfo.curVerCode = GlobalInfo.userInfo.nox.versionCode;
                GlobalInfo.noxVerInfo.curVerName = GlobalInfo.userInfo.nox.versionName;
            } else if (deviceType == 1 || deviceType == 3) {
                if(deviceType == 1) {
                    GlobalInfo.userInfo.bleDevice = new RestOn();
                }else {
                    GlobalInfo.userInfo.bleDevice = new Pillow();
                }
                GlobalInfo.userInfo.bleDevice.deviceId = obj.optString("deviceId");
                GlobalInfo.userInfo.bleDevice.deviceName = obj.optString("deviceName");
                GlobalInfo.userInfo.bleDevice.versionCode = (float) obj.optDouble("deviceVersion");
                GlobalInfo.userInfo.bleDevice.versionName = obj.optString("deviceVersion");
                // A stored local auto-start config replaces the bean's own value only when one
                // exists.
                BaseClock autoStart = AutoStartHelper.getLocalConfig();
                if(autoStart != null) {
                    GlobalInfo.userInfo.bleDevice.autoStart = autoStart;
                }
                // Mirrors the device version into the BLE version record, just as the Nox branch
                // does for noxVerInfo.
                GlobalInfo.bleVerInfo.curVerCode = GlobalInfo.userInfo.bleDevice.versionCode;
                GlobalInfo.bleVerInfo.curVerName = GlobalInfo.userInfo.bleDevice.versionName;
            }
        }
    }

    public static SleepMusic parseMusic(JSONObject obj) {
        SleepMusic m = new SleepMusic();
        // seqid is narrowed to short, and parseClock compares it against musicSeqid under the same
        // narrowing.
        m.id = (short) obj.optInt("seqid");
        m.format = obj.optString("format");
        String url = obj.optString("filePath");
        // Every whitespace character becomes %20 so the path can be used as a URL; "my song.mp3"
        // becomes "my%20song.mp3".
        url = url.replaceAll("\\s","%20");
        m.fileUrl = url;
        m.name = obj.optString("name");
        m.size = obj.optInt("size");
        return m;
    }

    public static SmartClock parseClock(JSONObject obj) throws JSONException {
        SmartClock sc = new SmartClock();
        sc.id = obj.optInt("seqid");
        sc.enable = (byte) obj.optInt("isOpen");
        sc.cycle = (byte) obj.optInt("cycle");
        sc.hour = (byte) obj.optInt("hour");
        sc.minute = (byte) obj.optInt("minute");
        String weekday = obj.optString("weekday");
        // "weekday" holds JSON array text, and invalid text throws JSONException. Indices 7 down
        // to 1 fill repeat[0..6] in reverse, so element 7 lands in repeat[0] and element 1 in
        // repeat[6]. Element 0 is ignored, and missing elements read as 0.
        if (!TextUtils.isEmpty(weekday)) {
            JSONArray ja = new JSONArray(weekday);
            for (int i = 7; i >= 1; i--) {
                sc.repeat[7 - i] = (byte) ja.optInt(i);
            }
        }
        sc.musicId = (short) obj.optInt("musicSeqid");
        sc.volume = (byte) obj.optInt("volum");
        // Any non-zero light intensity switches the light reminder on.
        sc.lightRemind = obj.optInt("lightIntensity") == 0 ? false : true;

        sc.remindTimeRange = (byte) obj.optInt("smartOffset");
        sc.greedyTime = (byte) obj.optInt("lazy");

        return sc;
    }

    public static BaseClock parseSleepRemind(JSONObject json) {
        BaseClock sleepRemind = new BaseClock();
        sleepRemind.enable = (byte) json.optInt("flag");

        // "weekday" is a bitmask whose bit i goes to repeat[i], lowest bit first. For example, 5
        // is "101", giving repeat[0]=1, repeat[1]=0 and repeat[2]=1. Only as many slots as there
        // are binary digits are written, and higher slots keep their defaults.
        int repeatVal = json.optInt("weekday");
        String repeatStr = Integer.toBinaryString(repeatVal);
        for (int i = 0; i < repeatStr.length(); i++) {
            sleepRemind.repeat[i] = Byte.valueOf(String.valueOf(repeatStr.charAt(repeatStr.length() - 1 - i)));
        }
        sleepRemind.hour = (byte) json.optInt("hour");
        sleepRemind.minute = (byte) json.optInt("minute");

        return sleepRemind;
    }

    /**
     * Auto-start uses the same JSON layout as the sleep reminder.
     */
    public static BaseClock parseAutoStart(JSONObject json) {
        return parseSleepRemind(json);
    }

    public static SleepHelperConfig parseSleepHelperConfig(JSONObject json) {
        SleepHelperConfig config = new SleepHelperConfig();
        config.musicId = (short) json.optInt("musicSeqid");
        config.volume =json.optInt("volum");
        int light = json.optInt("lightIntensity");
        // A missing or zero light intensity falls back to 30.
        config.light = light == 0 ? 30 : light;

        // Smart stop forces a 10 duration; otherwise aidingTime is used, with 0 mapped to 10.
        if(json.optInt("smartStopFlag") == 1) {
            config.continueTime = 10;
        }else {
            int aidingTime = json.optInt("aidingTime");
            config.continueTime = aidingTime== 0 ? 10 : aidingTime;
        }

        String rgb = json.optString("lightRGB");
        // Only "R,G,B" with exactly three parts sets the colour, e.g. "255,128,0". Other shapes
        // leave the fields unset, and a non-integer part (including one with spaces) throws
        // NumberFormatException.
        if(!TextUtils.isEmpty(rgb) && rgb.indexOf(",") != -1){
            String ss[] = rgb.split(",");
            if(ss.length == 3){
                config.lightR = Integer.valueOf(ss[0]);
                config.lightG = Integer.valueOf(ss[1]);
                config.lightB = Integer.valueOf(ss[2]);
            }
        }
        config.lightW = json.optInt("lightW");
        return config;
    }

    /**
     * Appends to sleepMusics without clearing it.
     */
    public static void parseSleepMusic(JSONArray jarr) {
        int musicCount = jarr == null ? 0 : jarr.length();
        for (int i = 0; i < musicCount; i++) {
            JSONObject obj = jarr.optJSONObject(i);
            SleepMusic m = parseMusic(obj);
            GlobalInfo.sleepMusics.add(m);
        }
    }

    /**
     * Appends to clockMusics without clearing it.
     */
    public static void parseClockMusic(JSONArray jarr) {
        int musicCount = jarr == null ? 0 : jarr.length();
        for (int i = 0; i < musicCount; i++) {
            JSONObject obj = jarr.optJSONObject(i);
            SleepMusic m = parseMusic(obj);
            GlobalInfo.clockMusics.add(m);
        }
    }

    /**
     * Appends to clocks without clearing; a malformed weekday array in any element throws
     * JSONException.
     */
    public static void parseClock(JSONArray jarr) throws JSONException {
        int count = jarr == null ? 0 : jarr.length();
        for (int i = 0; i < count; i++) {
            JSONObject obj = jarr.optJSONObject(i);
            SmartClock clock = parseClock(obj);
            GlobalInfo.clocks.add(clock);
        }
    }

}
