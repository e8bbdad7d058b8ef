/*
 * Opens the sleep2.db SQLite database through ORMLite with schema version 20 and builds its five
 * tables from bean classes. On a version change it drops every table, clears the preference stores
 * that record remark and report viewing times, and recreates the schema. Stored history therefore
 * does not survive an upgrade.
 */
package com.drarono.eonreston.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.bean.RemarkBean;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.bean.UpHistorysErr;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.LogCustom;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;

public class SleepDBHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Raising this number makes the framework call onUpgrade on existing installs.
	 */
	public  final static int versoncode = 20;
	private static final String TAG = SleepDBHelper.class.getSimpleName();
	public SleepDBHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory) {
		super(context, databaseName, factory, versoncode);
	}
	public SleepDBHelper(Context context) {
		this(context, "sleep2.db", null);
	}
	/**
	 * Builds a path under external storage that ends with a separator, in the form root, medica,
	 * separator.
	 */
	public static String getDBPath() {
		StringBuilder sb = new StringBuilder();
		sb.append(Environment.getExternalStorageDirectory().getPath());
		sb.append(File.separator);
		sb.append("medica");
		sb.append(File.separator);
		return sb.toString();
	}
	@Override
	public void onCreate(SQLiteDatabase arg0, ConnectionSource arg1) {
		// Tables are created in order inside one try block. A failure skips the remaining tables
		// and the advice read, and is only printed.
		try {
			TableUtils.createTable(arg1, Summary.class);
			TableUtils.createTable(arg1, Detail.class);
			TableUtils.createTable(arg1, Analysis.class);
			TableUtils.createTable(arg1, RemarkBean.class);
			TableUtils.createTable(arg1, UpHistorysErr.class);
			ReadAssetAdvice.readAdvice();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, ConnectionSource arg1, int arg2, int arg3) {
		// arg2 and arg3 are the old and new versions; they are only logged, and every upgrade
		// takes the same path.
		LogCustom.e(TAG, "-----onUpgrade-----arg2: "+arg2+"  arg3: "+arg3);
		// IF EXISTS lets the upgrade run even when a table is absent.
		arg0.execSQL("DROP TABLE IF EXISTS summary");
		arg0.execSQL("DROP TABLE IF EXISTS detail");
		arg0.execSQL("DROP TABLE IF EXISTS analysis");
		arg0.execSQL("DROP TABLE IF EXISTS remark");
		arg0.execSQL("DROP TABLE IF EXISTS UpHistorysErr");
		//清空点评时间记录
		RemarkTimePreference remarkPf = new RemarkTimePreference(SleepApplication.getScreenManager());
		remarkPf.clearData();
		//清空已经点评过的
		SleepDataRemarkDao remark = new SleepDataRemarkDao();
		remark.clearData();
		//清空已经报告提醒查看的
		ReportNewUtils newUtils = new ReportNewUtils(SleepApplication.getScreenManager());
		newUtils.clearData();
		// onCreate runs last, so the tables are rebuilt after the drops.
		onCreate(arg0, arg1);
	}
	
}
