/*
 * Maps one detail record to the ORMLite table named by TNAME. Only the id, member, time fields and
 * the saveInfo string are columns; the int, short and byte arrays carry no @DatabaseField, so
 * ORMLite never stores or loads them. parseJson and toJson move a whole Detail to and from JSON
 * with Gson, which does cover the arrays. The accessors store and return array references without
 * copying.
 */
package com.drarono.eonreston.bean;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;

@DatabaseTable(tableName = Detail.TNAME)
public class Detail {
    public static final String TNAME = "detail";
    /**
     * ORMLite fills this key on insert and matches on it for updates.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int memberId;
    @DatabaseField
    private int startTime;// 起始时间
    @DatabaseField
    private short year;// year
    @DatabaseField
    private byte week;//一年中的第几周
    @DatabaseField
    private byte month;// 月
    @DatabaseField
    private short weekYear;
    /**
     * The one text column; nothing in this class fills it, so setSaveInfo is its only writer here.
     */
    @DatabaseField
    private String saveInfo;// 保存解析信息
    /**
     * None of the fields from here down is a column, so a Detail loaded through ORMLite has all of
     * them null until they are set.
     */
    private byte[] breathRate; // 呼吸率
    private short[] heartRate; // 心率
    private byte[] status;// 状态
    private byte[] sleepState;// 睡眠状态
    private byte[] statusValue; // 体动
    private int[] eCo2;// 二氧化碳
    private int[] eHumidity;//环境湿度
    private int[] eLight;//光照强度
    private int[] eNoise;// 噪音
    private int[] eTemp;// 环境温度
    private int[] mTemp;// 人体温度
    private int[] mHumidity; //人体湿度

    /**
     * Ignores this instance's state and returns a new Detail built by Gson, or null if parsing
     * throws. The stack trace is printed and the error is not passed on, so callers must check for
     * null. Under Gson's default naming, JSON keys match the Java field names, such as "eCo2" or
     * "saveInfo".
     */
    public Detail parseJson(String json) {
        Gson gson = new Gson();
        Detail detail;
        try {
            detail = gson.fromJson(json, Detail.class);
        } catch (Exception e) {
            e.printStackTrace();
            detail = null;
        }
        return detail;
    }

    /**
     * Serializes the argument, not this object. Gson skips static fields, so TNAME is left out. By
     * default it also omits null fields, so unset arrays produce no key at all.
     */
    public String toJson(Detail detail) {
        Gson gson = new Gson();
        return gson.toJson(detail);
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public byte[] getBreathRate() {
        return breathRate;
    }

    public void setBreathRate(byte[] breathRate) {
        this.breathRate = breathRate;
    }

    public short[] getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(short[] heartRate) {
        this.heartRate = heartRate;
    }

    public byte[] getStatus() {
        return status;
    }

    public void setStatus(byte[] status) {
        this.status = status;
    }

    public byte[] getStatusValue() {
        return statusValue;
    }

    public void setStatusValue(byte[] statusValue) {
        this.statusValue = statusValue;
    }

    public String getSaveInfo() {
        return saveInfo;
    }

    public void setSaveInfo(String saveInfo) {
        this.saveInfo = saveInfo;
    }

    public byte[] getSleepState() {
        return sleepState;
    }

    public void setSleepState(byte[] sleepState) {
        this.sleepState = sleepState;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public short getYear() {
        return year;
    }

    public void setYear(short year) {
        this.year = year;
    }

    public byte getWeek() {
        return week;
    }

    public void setWeek(byte week) {
        this.week = week;
    }

    public byte getMonth() {
        return month;
    }

    public void setMonth(byte month) {
        this.month = month;
    }

    public int[] geteCo2() {
        return eCo2;
    }

    public void seteCo2(int[] eCo2) {
        this.eCo2 = eCo2;
    }

    public int[] geteHumidity() {
        return eHumidity;
    }

    public void seteHumidity(int[] eHumidity) {
        this.eHumidity = eHumidity;
    }

    public int[] geteLight() {
        return eLight;
    }

    public void seteLight(int[] eLight) {
        this.eLight = eLight;
    }

    public int[] geteNoise() {
        return eNoise;
    }

    public void seteNoise(int[] eNoise) {
        this.eNoise = eNoise;
    }

    public int[] geteTemp() {
        return eTemp;
    }

    public void seteTemp(int[] eTemp) {
        this.eTemp = eTemp;
    }

    public int[] getmHumidity() {
        return mHumidity;
    }

    public void setmHumidity(int[] mHumidity) {
        this.mHumidity = mHumidity;
    }

    public int[] getmTemp() {
        return mTemp;
    }

    public void setmTemp(int[] mTemp) {
        this.mTemp = mTemp;
    }

    public short getWeekYear() {
        return weekYear;
    }

    public void setWeekYear(short weekYear) {
        this.weekYear = weekYear;
    }

    @Override
    public String toString() {
        // breathRate and heartRate are cut to empty text by substring(0, 0), so their labels print
        // with no value. Arrays.toString returns "null" for an unset array, so this does not throw
        // when arrays are missing.
        return "Detail [id=" + id + ", memberId=" + memberId + ", eTemp="
                + Arrays.toString(eTemp) + ", startTime=" + startTime
                + ", year=" + year + ", week=" + week + ", weekYear="
                + weekYear + ", month=" + month + ", saveInfo=" + saveInfo
                + ", breathRate=" + Arrays.toString(breathRate).substring(0, 0)
                + ", heartRate=" + Arrays.toString(heartRate).substring(0, 0)
                + ", status=" + Arrays.toString(status) + ", statusValue="
                + Arrays.toString(statusValue) + ", eCo2="
                + Arrays.toString(eCo2) + ", eHumidity="
                + Arrays.toString(eHumidity) + ", eLight="
                + Arrays.toString(eLight) + ", eNoise="
                + Arrays.toString(eNoise) + ", mTemp="
                + Arrays.toString(mTemp) + ", mHumidity="
                + Arrays.toString(mHumidity) + ", sleepState="
                + Arrays.toString(sleepState) + "]";
    }

}
