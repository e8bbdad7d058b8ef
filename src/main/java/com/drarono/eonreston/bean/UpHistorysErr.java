/*
 * ORMLite entity in the UpHistorysErr table holding a history JSON string per member; TableName
 * repeats the table name, and id is assigned by the database on insert.
 */
package com.drarono.eonreston.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="UpHistorysErr")
public class UpHistorysErr {
	public static final String TableName="UpHistorysErr";
	@DatabaseField(generatedId = true)
	private int id;//ID
	@DatabaseField
	private String historyJson;//数据内容
	@DatabaseField
	private int memberId;//成员
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getHistoryJson() {
		return historyJson;
	}
	public void setHistoryJson(String historyJson) {
		this.historyJson = historyJson;
	}
	public int getMemberId() {
		return memberId;
	}
	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}
}
