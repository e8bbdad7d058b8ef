/*
 * Builds HTTP requests on HttpURLConnection: form POSTs, multipart file uploads and downloads with
 * progress reports. Every connection comes from getConnection, and sendPost and uploadFile pass it
 * to setConnectionParam, which adds the session cookie and headers taken from GlobalInfo. The
 * session lives in the static SESSION_ID: sendPost logs in first with the saved account when no
 * session is held, and parses it from the login response's Set-Cookie headers. A non-200 response
 * gives null, or a progress value of -1 for downloads.
 */
package com.drarono.eonreston.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.ui.SleepApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;

/**
 * FileName : HttpUtil Description : HTTP操作的工具类
 */
public class HttpUtil {
	private static final String TAG = HttpUtil.class.getSimpleName();

	/**
	 * Milliseconds, as HttpURLConnection expects, so 3 seconds for the connect and again for each
	 * read.
	 */
	public static final int CONNECT_TIMEOUT = 3000;
	public static final int READ_TIMEOUT = 3000;
	/**
	 * Sent as the Cookie header when non-empty; empty means no session, and clearCookie returns it
	 * to that state.
	 */
	public static String SESSION_ID = "";

	/**
	 * 设置请求头，包括Cookie、用户、版本、系统和网络等信息
	 * 
	 * @param conn
	 */
	private static void setConnectionParam(HttpURLConnection conn) {
		// Each optional header is skipped while its value is still zero or empty, such as before
		// login when userId is 0.
		if (conn != null) {
			if (!TextUtils.isEmpty(SESSION_ID)) {
				conn.setRequestProperty("Cookie", SESSION_ID);
			}

			conn.setRequestProperty("Accept-Language", "zh-cn");

			if (GlobalInfo.userInfo.userId != 0) {
				conn.setRequestProperty("S-userId",
						String.valueOf(GlobalInfo.userInfo.userId));
			}

			if (GlobalInfo.appVerInfo.curVerCode != 0) {
				conn.setRequestProperty("S-appVer",
						String.valueOf((int) GlobalInfo.appVerInfo.curVerCode));
			}

			if (GlobalInfo.bleVerInfo.curVerCode != 0) {
				conn.setRequestProperty("S-deviceVer",
						String.valueOf((int) GlobalInfo.bleVerInfo.curVerCode));
			}

			conn.setRequestProperty("S-plat", "android");
			conn.setRequestProperty("S-osVer", Build.VERSION.RELEASE);
			// The value from TimeUtill.GetTimeZone() is multiplied by 3600 before the int cast, so
			// a fractional 5.5 gives 19800.
			conn.setRequestProperty("S-timezone",
					String.valueOf((int) (TimeUtill.GetTimeZone() * 3600)));
			conn.setRequestProperty("S-model", Build.MODEL);

			// Reported as "g" for any connection unless isWifiConnected returns true.
			String netWorkType = "g";
			Context context = SleepApplication.getScreenManager();
			if (NetWorkUtil.isWifiConnected(context)) {
				netWorkType = "wifi";
			}
			conn.setRequestProperty("S-netWork", netWorkType);
		}
	}

	/**
	 * @param url
	 * @param args
	 * @return 携带Cookie信息的post请求，Cookie放在header
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static String sendPost(String url, Map<String, String> args)
			throws MalformedURLException, IOException {
		String result = null;

		// These three URLs skip the automatic login; because the nested call posts to URL_LOGIN,
		// it skips this block and cannot recurse.
		boolean isCheckUpdate = url.startsWith(WebUrlConfig.URL_CHECK_UPDATE);
		boolean isLogin = url.startsWith(WebUrlConfig.URL_LOGIN);
		boolean isRegist = url.startsWith(WebUrlConfig.URL_REGIST);
		if (!isCheckUpdate && !isLogin && !isRegist
				&& TextUtils.isEmpty(SESSION_ID)) {
			Context context = SleepApplication.getScreenManager();
			SharedPreferences sp = context.getSharedPreferences("login",
					Context.MODE_PRIVATE);
			String account = sp.getString("account", "");
			String password = sp.getString("password", "");
			// Logs in only when both saved values exist; the nested call's result is discarded and
			// only the SESSION_ID it fills matters, otherwise the request goes out without a
			// cookie.
			if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
				HashMap<String, String> tmp = new HashMap<String, String>();
				tmp.put("username", account);
				tmp.put("password", password);
				sendPost(WebUrlConfig.URL_LOGIN, tmp);
			}
		}

		HttpURLConnection conn = getConnection(url);
		if (conn != null) {
			// The body is encoded before Content-Length is set, and both the length and the write
			// use getBytes() with the default charset, so the byte count matches.
			String params = getParams(args);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length",
					String.valueOf(params.getBytes().length));

			// Runs after the possible login above, so the Cookie header carries the freshly parsed
			// SESSION_ID.
			setConnectionParam(conn);

			OutputStream os = conn.getOutputStream();
			os.write(params.getBytes());
			os.flush();
			os.close();

			int respCode = conn.getResponseCode();

			if (respCode == HttpURLConnection.HTTP_OK) {
				// A session is parsed only when none is held, so later responses never overwrite
				// it. Header indices are walked from 1 until getHeaderFieldKey returns null: index 0
				// is the status line, which has no key.
				if (TextUtils.isEmpty(SESSION_ID)) {
					for (int i = 1;; i++) {
						String key = conn.getHeaderFieldKey(i);
						if (key == null) {
							break;
						}

						if (key.equalsIgnoreCase("Set-Cookie")) {
							String cookie = conn.getHeaderField(i);
							// With headers "sid=abc; Path=/" and "remember=xyz; Path=/", the first
							// segments match and SESSION_ID becomes "sid=abc;remember=xyz".
							String[] sessionValues = cookie.split(";");
							for (String session : sessionValues) {
								if (session.startsWith("sid")) {
									SESSION_ID = session + ";";
								}
								if (session.startsWith("remember")) {
									SESSION_ID += session;
								}
							}
						}
					}
					// Both parts are required; with either missing the session is dropped, so the
					// next request logs in again.
					if (SESSION_ID.indexOf("remember") == -1
							|| SESSION_ID.indexOf("sid") == -1) {
						SESSION_ID = "";
					}
				}

				InputStream is = conn.getInputStream();
				result = readStream(is);
			}

			conn.disconnect();
		}

		// Null when the URL is empty or the status is not 200.
		return result;
	}

	/**
	 * 上传文件
	 * 
	 * @param url
	 * @param file
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String uploadFile(String url, File file,
			Map<String, String> param) throws ClientProtocolException,
			IOException {
		// The body is each parameter part, then one part named "file" holding the file bytes, then
		// the closing boundary.
		String result = null;

		// A fresh random boundary per call separates the parts.
		String BOUNDARY = UUID.randomUUID().toString();
		String PREFIX = "--";
		String LINEND = "\r\n";
		String MULTIPART_FROM_DATA = "multipart/form-data";

		HttpURLConnection conn = getConnection(url);
		if (conn != null) {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoInput(true);// 允许输入流
			conn.setDoOutput(true);// 允许输出流
			conn.setUseCaches(false);// 不允许使用缓存
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA
					+ ";boundary=" + BOUNDARY);

			setConnectionParam(conn);

			StringBuilder paramBuilder = new StringBuilder();
			if (param != null && !param.isEmpty()) {

				for (Map.Entry<String, String> entry : param.entrySet()) {
					paramBuilder.append(PREFIX);
					paramBuilder.append(BOUNDARY);
					paramBuilder.append(LINEND);
					paramBuilder
							.append("Content-Disposition: form-data; name=\"");
					paramBuilder.append(entry.getKey());
					paramBuilder.append("\"");
					paramBuilder.append(LINEND);
					paramBuilder
							.append("Content-Type: text/plain; charset=UTF-8");
					paramBuilder.append(LINEND);
					paramBuilder.append(LINEND);
					paramBuilder.append(entry.getValue());
					paramBuilder.append(LINEND);
				}
			}

			String newName = file.getName();
			// The type is image/jpg unless the name ends in "png" in any case, so "a.PNG" is sent
			// as image/png.
			String newType = "image/jpg";

			if (newName.toLowerCase().endsWith("png")) {
				newType = "image/png";
			}

			// 文件部分的头信息
			StringBuffer sbFile = new StringBuffer();
			sbFile.append(PREFIX);
			sbFile.append(BOUNDARY);
			sbFile.append(LINEND);
			sbFile.append("Content-Disposition: form-data; name=\"" + "file"
					+ "\"" + "; filename=\"" + newName + "\"" + LINEND);
			sbFile.append("Content-Type: " + newType + "; charset=UTF-8"
					+ LINEND);
			sbFile.append(LINEND);

			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
			InputStream is = new FileInputStream(file);
			// Read before any data is consumed and taken as the file length for Content-Length.
			int fileSize = is.available();
			// The length sums the parameter bytes, the file header length, the file size, the
			// closing boundary and the CRLF written after the file bytes.
			conn.setRequestProperty("Content-Length",
					String.valueOf(paramBuilder.toString().getBytes().length
							+ sbFile.length() + fileSize
							+ end_data.length + LINEND.length()));

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(paramBuilder.toString().getBytes());
			dos.write(sbFile.toString().getBytes());

			/* 把要上传的文件写入输出流 */
			byte[] buffer = new byte[1024 * 10];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				dos.write(buffer, 0, len);
			}

			is.close();
			// This CRLF ends the file content so the closing "--BOUNDARY--" starts on its own
			// line.
			dos.write(LINEND.getBytes());

			dos.write(end_data);

			dos.flush();
			dos.close();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				result = readStream(is);
			}

			conn.disconnect();
		}

		return result;
	}

	/**
	 * 同步下载远程文件，会阻塞调用线程
	 * 
	 * @param url
	 * @param filename
	 *            指定的文件名
	 * @throws IOException
	 */
	public static void downloadFile(String url, String filename, String dir,
			IProgress progress) throws MalformedURLException, IOException {
		// The URL must be non-empty: getConnection returns null for an empty one and it is used
		// here without a check.
		HttpURLConnection conn = getConnection(url);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);

		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			File file = FileUtil.createFile(dir,
					filename == null ? StringUtil.getFileNameFromUrl(url)
					: filename);
			FileOutputStream fos = new FileOutputStream(file);
			InputStream is = conn.getInputStream();
			int total = 0;
			int filesize = conn.getContentLength();
			byte[] buffer = new byte[1024 * 10];
			int len = 0;
			// pro starts at -1 so the first chunk is reported even at 0%, and later values only
			// when the percentage rises; with a 1000-byte file, 250 bytes read reports 25.
			int pro = -1;
			int tmpPro = 0;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				tmpPro = (int) (((float) total / filesize) * 100);
				if (tmpPro > pro) {
					pro = tmpPro;
					progress.onProgress(pro);
				}
			}
			fos.flush();
			is.close();
			fos.close();
		} else {
			// -1 tells the listener the server did not answer with 200 and no file was written.
			progress.onProgress(-1);
		}

		conn.disconnect();
	}

	/**
	 * Receives a whole percentage from downloadFile, or -1 on a non-200 response.
	 */
	public interface IProgress {
		public void onProgress(int pro);
	}

	/**
	 * 清理session
	 */
	public static void clearCookie() {
		SESSION_ID = "";
	}

	public static HttpURLConnection getConnection(String url)
			throws MalformedURLException, IOException {
		HttpURLConnection urlConnection = null;

		// A null or empty URL gives null; openConnection only creates the object and does not
		// connect yet.
		if (TextUtils.isEmpty(url) == false) {
			URL rUrl = new URL(url);

			urlConnection = (HttpURLConnection) rUrl.openConnection();
		}

		return urlConnection;
	}

	/**
	 * Builds "k1=v1&k2=v2" in map iteration order with every key and value URL-encoded; a null or
	 * empty map gives "", and the trailing "&" is removed after the loop.
	 */
	private static String getParams(Map<String, String> args) {
		String params = "";

		if (args != null && args.size() > 0) {
			Iterator<Map.Entry<String, String>> iter = args.entrySet()
					.iterator();
			StringBuilder sb = new StringBuilder();

			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				sb.append(encodeParam(entry.getKey()));
				sb.append("=").append(encodeParam(entry.getValue()));
				sb.append("&");
			}
			sb.deleteCharAt(sb.lastIndexOf("&"));
			params = sb.toString();
		}

		return params;
	}

	private static String encodeParam(String value) {
		try {
			// String.valueOf turns a null value into the text "null", which is what gets sent.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the platform, so this only rethrows as unchecked to
			// keep callers free of the checked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A null stream gives ""; otherwise the whole stream is read and then closed.
	 */
	private static String readStream(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();

		if (is != null) {
			byte[] buffer = new byte[1024 * 10];
			int len = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			while ((len = is.read(buffer)) != -1) {
				// Chunks are collected first and decoded once with the default charset, so a
				// multibyte character split across a read boundary stays intact.
				bos.write(buffer, 0, len);
			}
			sb.append(bos.toString());
			is.close();
		}

		return sb.toString();
	}
}
