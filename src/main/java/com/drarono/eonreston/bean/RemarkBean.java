/*
 * Maps one remark per night to the "remark" table through ORMLite's annotations. The generated id
 * names the row, while memberId together with startTime ties it to one member's night. state tells
 * whether the row still has to be uploaded. sysRemarks is an in-memory form of systemRemark that
 * callers fill themselves.
 */
package com.drarono.eonreston.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The user's own remark on one night: how it felt (level 0..100), free text and the chosen preset
 * remarks. Stored in table "remark"; the same fields are the JSON of the remark upload and
 * download.
 */
@DatabaseTable(tableName = "remark")
public class RemarkBean {
	/**
	 * ORMLite assigns the id when the row is inserted; a bean that has not been inserted yet holds
	 * 0.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private int memberId;
	/** start of the night, epoch seconds */
	@DatabaseField
	private int startTime;
	/**
	 * A value from 0 to 100 for how the night felt.
	 */
	@DatabaseField
	private int level;
	/** free text; null means no remark is stored */
	@DatabaseField
	private String remark;
	/** JSON array of the chosen preset remark keys */
	@DatabaseField
	private String systemRemark;
	/** 1 not uploaded yet, 0 uploaded */
	@DatabaseField
	private int state;
	/** the preset keys decoded from systemRemark; neither stored nor sent */
	private transient String[] sysRemarks;

	public RemarkBean() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getSystemRemark() {
		return systemRemark;
	}

	public void setSystemRemark(String systemRemark) {
		this.systemRemark = systemRemark;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Only setSysRemarks fills this, and nothing here decodes systemRemark into it, so it is null
	 * until a caller sets it.
	 */
	public String[] getSysRemarks() {
		return sysRemarks;
	}

	public void setSysRemarks(String[] sysRemarks) {
		this.sysRemarks = sysRemarks;
	}
}
