/*
 * ORMLite entity for one sleep recording summary in the "summary" table; TNAME repeats the table
 * name. Besides stored fields it derives the duration and end time from startTime, recordCount and
 * timeStep, and toString prints a subset of the fields for logging.
 */
package com.drarono.eonreston.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "summary")
public class Summary {
	public static final String TNAME = "summary";
	@DatabaseField
	private String deviceId;// 设备ID
	@DatabaseField
	private int source;
	@DatabaseField
	private int stopMode;
	@DatabaseField
	private int memberId;
	@DatabaseField
	private int recordCount;
	@DatabaseField
	private int score;
	@DatabaseField
	private int startTime;
	/**
	 * generatedId: the database assigns id on insert, so a value set beforehand is not used for
	 * new rows.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private int timeStep;
	@DatabaseField
	private float timezone;
	@DatabaseField
	private short year;
	@DatabaseField
	private byte month;
	@DatabaseField
	private byte day;
	@DatabaseField
	private byte week;
	@DatabaseField
	private short weekYear;
	@DatabaseField
	private String arithmeticVer;
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public int getStartTime() {
		return startTime;
	}

	public int getEndTime() {
		// End is start plus samples times step. Example: startTime 1000, 480 records, timeStep 60
		// gives 29800; all in the units of startTime and timeStep, in int arithmetic.
		return startTime + recordCount * timeStep;
	}
	
	public int getDuration() {
		// Same product as getEndTime without the start; 0 when either count or step is 0.
		return recordCount * timeStep;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getStopMode() {
		return stopMode;
	}

	public void setStopMode(int stopMode) {
		this.stopMode = stopMode;
	}

	public int getTimeStep() {
		return timeStep;
	}

	public void setTimeStep(int timeStep) {
		this.timeStep = timeStep;
	}

	public float getTimezone() {
		return timezone;
	}

	public void setTimezone(float timezone) {
		this.timezone = timezone;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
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

	public byte getMonth() {
		return month;
	}

	public void setMonth(byte month) {
		this.month = month;
	}

	public byte getDay() {
		return day;
	}

	public void setDay(byte day) {
		this.day = day;
	}

	public byte getWeek() {
		return week;
	}

	public void setWeek(byte week) {
		this.week = week;
	}

	@Override
	public String toString() {
		// Leaves out id, source, stopMode, week, weekYear and arithmeticVer.
		return "deviceId:" + deviceId + ",memId:" + memberId + ",rCount:" + recordCount + ",stime:" + startTime + ",y:" + year +",m:" +month + ",d:" +day + ",score:"+score +",timestep:"+timeStep+",timezone:"+timezone;
	}

	public short getWeekYear() {
		return weekYear;
	}

	public void setWeekYear(short weekYear) {
		this.weekYear = weekYear;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public String getArithmeticVer() {
		return arithmeticVer;
	}

	public void setArithmeticVer(String arithmeticVer) {
		this.arithmeticVer = arithmeticVer;
	}
}
