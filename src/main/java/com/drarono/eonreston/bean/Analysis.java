/*
 * Maps one analysis record to the ORMLite table named by TNAME: each field marked @DatabaseField
 * becomes a column, while sleepState has no annotation and is held in memory only. The getters and
 * setters pass values straight through with no range checks, except that the two average-rate
 * getters report the stored value 255 as -1. A new object keeps id 0 until ORMLite fills the
 * generated key on insert. toString prints every field raw, so it shows 255 where those getters
 * would give -1.
 */
package com.drarono.eonreston.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;

@DatabaseTable(tableName = Analysis.TNAME)
public class Analysis {
    public static final String TNAME = "analysis";
    /**
     * ORMLite assigns this key on insert and uses it to find the row on update, so calling setId
     * with another value changes which row an update touches.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int apneaCount;// 呼吸暂停次数
    @DatabaseField
    private int apneaDuration;// 呼吸暂停持续时间
    @DatabaseField
    private int asleepTime;// 入睡耗时
    /**
     * Stored raw, including 255, which getAvgBreathRate reports as -1; avgHeartRate below is
     * treated the same way.
     */
    @DatabaseField
    private int avgBreathRate;// 晚平均呼吸率
    @DatabaseField
    private int avgHeartRate;// 晚平均心率
    @DatabaseField
    private int bodyMoveCount;// 体动数量
    @DatabaseField
    private int bradycardiaDuration;// 心率过缓,持续时间
    @DatabaseField
    private int bradypneaDuration;// 呼吸过缓持续时间
    @DatabaseField
    private int deepSleepDuration;// 深睡时间
    @DatabaseField
    private int duration;// 总时间
    @DatabaseField
    private int heartbeatPauseCount;// 心跳暂停次数
    @DatabaseField
    private int heartbeatPauseDuration;// 心跳暂停持续时间
    @DatabaseField
    private int lightSleepDuration;// 浅睡时间
    @DatabaseField
    private int maxBreathRate;// 晚间最大呼吸率
    @DatabaseField
    private int maxHeartRate;// 晚间最大心率
    /**
     * Plain int with no foreign key declared, so nothing here checks that the member exists.
     */
    @DatabaseField
    private int memberId;// 人员ID
    @DatabaseField
    private int minBreathRate;// 晚间最小呼吸率
    @DatabaseField
    private int minHeartRate;// 晚间最小心率
    @DatabaseField
    private int outOfBedCount;// 离床次数
    @DatabaseField
    private int outOfBedDuration;// 离床持续时间
    @DatabaseField
    private int remSleepDuration;// 眼动睡眠时间
    @DatabaseField
    private int scale;// reserve
    @DatabaseField
    private int startTime;
    /**
     * year and weekYear are shorts and week and month are bytes (-128..127), so the calendar
     * values fit, but no setter checks their range.
     */
    @DatabaseField
    private short year;// year
    @DatabaseField
    private byte week;// 一年中的第几周
    @DatabaseField
    private short weekYear;
    @DatabaseField
    private byte month;// 月
    @DatabaseField
    private int tachycardiaDuration; // 心率过速,持续时间
    @DatabaseField
    private int tachypneaDuration; // 呼吸过速持续时间
    @DatabaseField
    private int turningOverCount;// 翻身数量
    @DatabaseField
    private int wake;
    @DatabaseField
    private int wakeTimes;
    /**
     * The four percentage fields are set independently; nothing here keeps them within 0..100 or
     * makes them add up to 100.
     */
    @DatabaseField
    private int mdDeepSleepPerc;// 深睡百分比
    @DatabaseField
    private int mdRemSleepPerc;// 眼动睡眠百分比
    @DatabaseField
    private int mdLightSleepPerc;// 浅睡百分比
    @DatabaseField
    private int mdWakeSleepPerc;// 清醒百分比
    @DatabaseField
    private int bodyMoveLevel;// 体动等级
    @DatabaseField
    private int sleepEfficient;// 睡眠效率

    @DatabaseField
    private int mdWakeUpTime;
    /**
     * May stay null until set; toString then prints "null" for it.
     */
    @DatabaseField
    private String advice;// 睡眠建议
    private byte sleepState[];// 睡眠状态

    public int getApneaCount() {
        return apneaCount;
    }

    public void setApneaCount(int apneaCount) {
        this.apneaCount = apneaCount;
    }

    public int getApneaDuration() {
        return apneaDuration;
    }

    public void setApneaDuration(int apneaDuration) {
        this.apneaDuration = apneaDuration;
    }

    public int getAsleepTime() {
        return asleepTime;
    }

    public void setAsleepTime(int asleepTime) {
        this.asleepTime = asleepTime;
    }

    /**
     * Returns -1 when the stored value is 255 and the value unchanged otherwise, e.g. stored 255
     * gives -1 and stored 16 gives 16. The field keeps 255, so the database and toString still
     * hold 255. The max and min rate getters do no such mapping.
     */
    public int getAvgBreathRate() {
        return avgBreathRate == 255 ? -1 : avgBreathRate;
    }

    /**
     * Stores the value unchecked: 255 later reads back as -1, and -1 itself is also returned as
     * -1.
     */
    public void setAvgBreathRate(int avgBreathRate) {
        this.avgBreathRate = avgBreathRate;
    }

    /**
     * Applies the same 255-to-minus-one rule as getAvgBreathRate, e.g. stored 72 gives 72 and
     * stored 255 gives -1.
     */
    public int getAvgHeartRate() {
        return avgHeartRate == 255 ? -1 : avgHeartRate;
    }

    public void setAvgHeartRate(int avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }

    public int getBodyMoveCount() {
        return bodyMoveCount;
    }

    public void setBodyMoveCount(int bodyMoveCount) {
        this.bodyMoveCount = bodyMoveCount;
    }

    public int getBradycardiaDuration() {
        return bradycardiaDuration;
    }

    public void setBradycardiaDuration(int bradycardiaDuration) {
        this.bradycardiaDuration = bradycardiaDuration;
    }

    public int getBradypneaDuration() {
        return bradypneaDuration;
    }

    public void setBradypneaDuration(int bradypneaDuration) {
        this.bradypneaDuration = bradypneaDuration;
    }

    public int getDeepSleepDuration() {
        return deepSleepDuration;
    }

    public void setDeepSleepDuration(int deepSleepDuration) {
        this.deepSleepDuration = deepSleepDuration;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getHeartbeatPauseCount() {
        return heartbeatPauseCount;
    }

    public void setHeartbeatPauseCount(int heartbeatPauseCount) {
        this.heartbeatPauseCount = heartbeatPauseCount;
    }

    public int getHeartbeatPauseDuration() {
        return heartbeatPauseDuration;
    }

    public void setHeartbeatPauseDuration(int heartbeatPauseDuration) {
        this.heartbeatPauseDuration = heartbeatPauseDuration;
    }

    public int getLightSleepDuration() {
        return lightSleepDuration;
    }

    public void setLightSleepDuration(int lightSleepDuration) {
        this.lightSleepDuration = lightSleepDuration;
    }

    public int getMaxBreathRate() {
        return maxBreathRate;
    }

    public void setMaxBreathRate(int maxBreathRate) {
        this.maxBreathRate = maxBreathRate;
    }

    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getMinBreathRate() {
        return minBreathRate;
    }

    public void setMinBreathRate(int minBreathRate) {
        this.minBreathRate = minBreathRate;
    }

    public int getMinHeartRate() {
        return minHeartRate;
    }

    public void setMinHeartRate(int minHeartRate) {
        this.minHeartRate = minHeartRate;
    }

    public int getOutOfBedCount() {
        return outOfBedCount;
    }

    public void setOutOfBedCount(int outOfBedCount) {
        this.outOfBedCount = outOfBedCount;
    }

    public int getOutOfBedDuration() {
        return outOfBedDuration;
    }

    public void setOutOfBedDuration(int outOfBedDuration) {
        this.outOfBedDuration = outOfBedDuration;
    }

    public int getRemSleepDuration() {
        return remSleepDuration;
    }

    public void setRemSleepDuration(int remSleepDuration) {
        this.remSleepDuration = remSleepDuration;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getTachycardiaDuration() {
        return tachycardiaDuration;
    }

    public void setTachycardiaDuration(int tachycardiaDuration) {
        this.tachycardiaDuration = tachycardiaDuration;
    }

    public int getTachypneaDuration() {
        return tachypneaDuration;
    }

    public void setTachypneaDuration(int tachypneaDuration) {
        this.tachypneaDuration = tachypneaDuration;
    }

    public int getTurningOverCount() {
        return turningOverCount;
    }

    public void setTurningOverCount(int turningOverCount) {
        this.turningOverCount = turningOverCount;
    }

    public int getWake() {
        return wake;
    }

    public void setWake(int wake) {
        this.wake = wake;
    }

    public int getWakeTimes() {
        return wakeTimes;
    }

    public void setWakeTimes(int wakeTimes) {
        this.wakeTimes = wakeTimes;
    }

    public int getMdDeepSleepPerc() {
        return mdDeepSleepPerc;
    }

    public void setMdDeepSleepPerc(int mdDeepSleepPerc) {
        this.mdDeepSleepPerc = mdDeepSleepPerc;
    }

    public int getMdRemSleepPerc() {
        return mdRemSleepPerc;
    }

    public void setMdRemSleepPerc(int mdRemSleepPerc) {
        this.mdRemSleepPerc = mdRemSleepPerc;
    }

    public int getMdLightSleepPerc() {
        return mdLightSleepPerc;
    }

    public void setMdLightSleepPerc(int mdLightSleepPerc) {
        this.mdLightSleepPerc = mdLightSleepPerc;
    }

    public int getMdWakeSleepPerc() {
        return mdWakeSleepPerc;
    }

    public void setMdWakeSleepPerc(int mdWakeSleepPerc) {
        this.mdWakeSleepPerc = mdWakeSleepPerc;
    }

    public int getMdWakeUpTime() {
        return mdWakeUpTime;
    }

    public void setMdWakeUpTime(int mdWakeUpTime) {
        this.mdWakeUpTime = mdWakeUpTime;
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

    /**
     * Returns the internal array itself, so writes through the result change this record; null if
     * never set or if loaded from the database.
     */
    public byte[] getSleepState() {
        return sleepState;
    }

    /**
     * Keeps the caller's array without copying, so later changes the caller makes to it show up
     * here.
     */
    public void setSleepState(byte[] sleepState) {
        this.sleepState = sleepState;
    }

    public String getAdvice() {
        return advice;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    public short getWeekYear() {
        return weekYear;
    }

    public void setWeekYear(short weekYear) {
        this.weekYear = weekYear;
    }

    @Override
    public String toString() {
        // Reads fields directly rather than through the getters, so avgBreathRate and avgHeartRate
        // appear as stored; Arrays.toString prints "null" for an unset sleepState instead of
        // throwing.
        return "Analysis [id=" + id + ", apneaCount=" + apneaCount
                + ", apneaDuration=" + apneaDuration + ", asleepTime="
                + asleepTime + ", avgBreathRate=" + avgBreathRate
                + ", avgHeartRate=" + avgHeartRate + ", bodyMoveCount="
                + bodyMoveCount + ", bradycardiaDuration="
                + bradycardiaDuration + ", bradypneaDuration="
                + bradypneaDuration + ", deepSleepDuration="
                + deepSleepDuration + ", duration=" + duration
                + ", heartbeatPauseCount=" + heartbeatPauseCount
                + ", heartbeatPauseDuration=" + heartbeatPauseDuration
                + ", lightSleepDuration=" + lightSleepDuration
                + ", maxBreathRate=" + maxBreathRate + ", maxHeartRate="
                + maxHeartRate + ", memberId=" + memberId + ", minBreathRate="
                + minBreathRate + ", minHeartRate=" + minHeartRate
                + ", outOfBedCount=" + outOfBedCount + ", outOfBedDuration="
                + outOfBedDuration + ", remSleepDuration=" + remSleepDuration
                + ", scale=" + scale + ", startTime=" + startTime + ", year="
                + year + ", week=" + week + ", weekYear=" + weekYear
                + ", month=" + month + ", tachycardiaDuration="
                + tachycardiaDuration + ", tachypneaDuration="
                + tachypneaDuration + ", turningOverCount=" + turningOverCount
                + ", wake=" + wake + ", wakeTimes=" + wakeTimes
                + ", mdDeepSleepPerc=" + mdDeepSleepPerc + ", mdRemSleepPerc="
                + mdRemSleepPerc + ", mdLightSleepPerc=" + mdLightSleepPerc
                + ", mdWakeSleepPerc=" + mdWakeSleepPerc + ", mdWakeUpTime="
                + mdWakeUpTime + ", advice=" + advice + ", sleepState="
                + Arrays.toString(sleepState) + "]";
    }

    public int getBodyMoveLevel() {
        return bodyMoveLevel;
    }

    public void setBodyMoveLevel(int bodyMoveLevel) {
        this.bodyMoveLevel = bodyMoveLevel;
    }

    public int getSleepEfficient() {
        return sleepEfficient;
    }

    public void setSleepEfficient(int sleepEfficient) {
        this.sleepEfficient = sleepEfficient;
    }

}
