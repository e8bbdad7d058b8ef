/*
 * Records app and Bluetooth events as comma-separated lines in one log file per day on external
 * storage, and later uploads those files to a log service. LogAction does the writing and is
 * synchronized, so the per-event threads that ThreadRemarkAction starts append whole lines one at
 * a time. UpTranceLog starts a background pass through findActionLog, which reads each file in
 * chunks and sends each chunk via upAction2Server, with a Cookie header built by setCookie. A file
 * is deleted only after every chunk in it was accepted.
 */
package com.drarono.eonreston.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.drarono.eonreston.ui.SleepApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

public class TraceLog {
	/**
	 * Bluetooth scan, connect and login codes 0 to 8, passed as the action argument of LogAction.
	 */
	public static final short SCAN_BLE_SUCCESS = 1;
	public static final short START_SCAN_BLE = 0;
	public static final short SCAN_BLE_TIMEOUT_ADDRESS = 2;
	public static final short SCAN_BLE_TIMEOUT_NOADDRESS = 3;
	public static final short CONNECT_BLE_SUCCESS = 4;
	public static final short CONNECT_BLE_FAIL = 5;
	public static final short LOGIN_BLE_SUCCESS = 6;
	public static final short LOGIN_BLE_FAIL = 7;
	public static final short BLE_DISCONNECT = 8;

	/**
	 * Sleep, alarm and history-download codes, numbered from 2001.
	 */
	public static final short BeginSleepHelper = 2001;
	public static final short EndSleepHelper = 2002;
	public static final short AlarmBeginRing = 2003;
	public static final short SomeMemeryDistory = 2004;
	public static final short MainActivityDistory = 2005;
	public static final short DaySmallSleepFragmetBreak = 2006;
	public static final short GetUpSuccess = 2007;
	public static final short DownHistoryBegin = 2008;
	public static final short DownHistoryEnd = 2009;

	/**
	 * Further action codes, numbered from 999 to 1045; unlike the ones above they are not final.
	 */
	public static short ExitApp = 999;
	public static short ConnBleSuccess = 1000;
	public static short OpenApp = 1001;
	public static short NetIsOpen = 1002;
	public static short FindBLE = 1003;
	public static short Turn2RealTime = 1004;
	public static short RLState = 1005;
	public static short AutoBleConn = 1006;
	public static short StartSleep = 1007;
	public static short ConnBle = 1008;
	public static short ReConnBle = 1009;
	public static short LoginDevice = 1011;
	public static short GetRLState = 1012;
	public static short BeginRealTime = 1014;
	public static short Go2Back = 1016;
	public static short BackBreakBle = 1017;
	public static short StopSleep = 1024;
	public static short StopSleepSuccess = 1025;
	public static short RangState = 1026;
	public static short FindNum = 1027;
	public static short SummQuery = 1028;
	public static short StartTime = 1029;
	public static short HistorySize = 1030;
	public static short AynState = 1031;
	public static short AnalyData = 1032;
	public static short Save2Sqlite = 1034;
	public static short upData2Web = 1036;
	public static short AynByAynBtn = 1037;
	public static short UpdateApp = 1042;
	public static short UpdataDev = 1043;
	public static short RetryAyn = 1044;
	public static short DetailDown = 1045;

	/**
	 * Result codes meant for the actionState argument.
	 */
	public static short Success = 1;
	public static short Err = 0;
	public static short NoConn = 2;

	/**
	 * Appends exactly one line to the file for the current day; without the lock, threads from
	 * ThreadRemarkAction could interleave their writes in one file.
	 */
	public static synchronized void LogAction(short action, int actionState) {

		// One Date supplies both the file name and the timestamp, so each line lands in the file
		// for the day it records.
		Date date = new Date();
		String name = StringUtil.SIMPLE_DATE_FORMAT.format(date);
		name += ".log";

		// With no SD card the event is dropped, with no error reported.
		if (ExternalStorageUtil.isSDCardAvailable()) {
			File logDir = new File(LOG_DIR);
			if (!logDir.exists()) {
				logDir.mkdirs();
			}
			String path = LOG_DIR + name;
			File logFile = new File(path);
			FileWriter writer;
			try {
				String uId = "";
				String bleName = "";
				String bleVersin = "";
				if (GlobalInfo.userInfo != null) {
					uId = GlobalInfo.userInfo.userId + "";
					if (GlobalInfo.userInfo.bleDevice != null) {
						bleName = GlobalInfo.userInfo.bleDevice.deviceId;
						bleVersin = GlobalInfo.userInfo.bleDevice.versionName;
					}
				}
				// Line layout is userId,deviceId,appVersionCode,deviceVersion,action,state,time;
				// with userInfo 42 and no bleDevice, action 1007 and state 1 give
				// "42,,<code>,,1007,1,<time>".
				StringBuffer sb = new StringBuffer(uId);
				sb.append(",");
				sb.append(bleName);
				sb.append(",");
				sb.append(GlobalInfo.appVerInfo.curVerCode);
				sb.append(",");
				sb.append(bleVersin);
				sb.append(",");
				sb.append(action);
				sb.append(",");
				sb.append(actionState);
				sb.append(",");
				sb.append(StringUtil.DATE_FORMAT.format(date));
				// Append mode keeps every earlier line from the same day.
				writer = new FileWriter(logFile, true);
				writer.append(sb.toString());
				writer.append("\n");
				writer.flush();
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The trailing slash lets LogAction build the file path by plain concatenation.
	 */
	public static final String LOG_DIR = Environment.getExternalStorageDirectory() + "/medica/TraceLog/";

	private FilenameFilter filter = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".log");
		}
	};

	private Runnable run = new Runnable() {
		@Override
		public void run() {
			findActionLog();
		}
	};

	/**
	 * Starts a new thread per call, so lines may reach the file in a different order than the
	 * calls were made.
	 */
	public static void ThreadRemarkAction(final short action, final int actionState) {

		new Thread() {
			public void run() {
				LogAction(action, actionState);
			}
		}.start();
	}

	/**
	 * Returns at once; the upload runs on its own thread.
	 */
	public void UpTranceLog() {

		Thread updataLog = new Thread(run);

		updataLog.start();
	}

	/**
	 * An empty file sends nothing and is still deleted. If a later chunk fails, chunks already
	 * sent stay in the file and are sent again on the next pass.
	 */
	private void findActionLog() {

		File dir = new File(LOG_DIR);
		if (dir.isDirectory()) {
			File[] files = dir.listFiles(filter);
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					try {
						FileReader reader = new FileReader(file);
						BufferedReader reader2 = new BufferedReader(reader);
						StringBuffer sb = new StringBuffer();
						boolean b = true;

						while (true) {
							String readStr = reader2.readLine();
							if (readStr == null) {
								break;
							}
							sb.append(readStr);
							sb.append("\n");
							// 将文件读取到缓冲区
							if (sb.length() > 512) {
								// A chunk is sent once a line pushes the buffer past 512
								// characters, so it ends on a line boundary; with 101-character
								// lines (newline included), the sixth line makes 606 characters
								// and all 606 go out together.
								b = upAction2Server(sb.toString());
								if (!b) {
									break;
								}
								sb.setLength(0);
							}
						}

						// The shorter tail is sent only if every earlier chunk succeeded.
						if (b && sb.length() > 0) {
							b = upAction2Server(sb.toString());
						}

						reader2.close();
						reader.close();
						// The readers are closed before the delete.
						if (b) {

							file.delete();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Posts a chunk of log lines to the log service.
	 *
	 * @param content log lines, one action per line
	 * @return true if the server answered with HTTP 200
	 */
	private boolean upAction2Server(String content) {

		final String actionUrl = "https://logstats.vendor.example/log-service/z1/log-op.do";
		HttpPost request = new HttpPost(actionUrl);
		request.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		setCookie(request);
		// The whole chunk travels as the single form field "op".
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("op", content));

		try {

			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpClient client = new DefaultHttpClient();
			// Connecting and reading each wait up to 10000 ms.
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

			HttpResponse response = client.execute(request);

			// Any status but 200, or any caught exception, yields false, which stops the current
			// file in findActionLog.
			if (response != null && response.getStatusLine().getStatusCode() == 200) {

				return true;
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds a Cookie header of four name=value pairs separated by semicolons: device id, model,
	 * stored account and platform.
	 */
	private void setCookie(HttpPost request) {
		String m_d;
		String m_v = "";
		String f_i = "";
		String m_p = "";
		m_v = android.os.Build.MODEL;
		m_p = "android";
		f_i = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE)
				.getString("account", "");
		TelephonyManager telephonyManager = (TelephonyManager) SleepApplication.getScreenManager().getSystemService(
				Context.TELEPHONY_SERVICE);
		m_d = telephonyManager.getDeviceId();
		// A fixed placeholder stands in when the telephony service returns no device id.
		if (m_d == null) {
			m_d = "111111";
		}
		// Each of the four values is passed through Base64Coder.encodeString before it is placed
		// in the header.
		m_d = Base64Coder.encodeString(m_d);
		f_i = Base64Coder.encodeString(f_i);
		m_p = Base64Coder.encodeString(m_p);
		m_v = Base64Coder.encodeString(m_v);

		StringBuilder sb = new StringBuilder();
		sb.append("m_d=");
		sb.append(m_d);
		sb.append(";");
		sb.append("m_v=");
		sb.append(m_v);
		sb.append(";");
		sb.append("f_i=");
		sb.append(f_i);
		sb.append(";");
		sb.append("m_p=");
		sb.append(m_p);
		String paramsStr = sb.toString();
		request.setHeader("Cookie", paramsStr);
	}
}
