/*
 * Lets a user override the web host, socket address, socket port and HTML5 host at runtime, and
 * keeps the choices in the private "TestModel" preferences. initIp copies any saved value into the
 * static fields of WebUrlConfig and SleepConfig. createDialog shows four editors prefilled from
 * those fields, each with its own drop-down list of candidates, and its save button hands the
 * trimmed text to saveIP before starting again at SplashActivity. The focus listener, the item
 * listener and UrlAdapter share urlArrayList, et_current and lv_current_url_detail, so they only
 * work after createDialog has bound the views and created the adapter.
 */
package com.drarono.eonreston.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.config.SleepConfig;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.SplashActivity;

import java.util.ArrayList;

public class TestModelUtils {
	private static String TAG = TestModelUtils.class.getSimpleName();

	/**
	 * Editors bound by createDialog; they stay null until it runs, and both the focus listener and
	 * the save button read them.
	 */
	EditText webURL;
	EditText socket_url;
	EditText socket_port;
	EditText html5_web;

	/**
	 * The editor that last gained focus; it is null until then, which initList checks before
	 * adding presets.
	 */
	EditText et_current;

	/**
	 * Points at whichever of the four lists belongs to the focused editor; the item listener hides
	 * it after a pick.
	 */
	ListView lv_current_url_detail;
	ListView lv_url_detail1;
	ListView lv_url_detail2;
	ListView lv_url_detail3;
	ListView lv_url_detail4;

	/**
	 * Preference keys: SocketPoint holds an int, and the other three hold strings.
	 */
	private final String WebUrl = "WebUrl";
	private final String SocketIP = "SocketIP";
	private final String SocketPoint = "SocketPoint";
	private final String HTML5_WEB = "HTML5_WEB";
	Activity activity;
	private SharedPreferences sp;

	public TestModelUtils(Activity activity) {
		this.activity = activity;
		// Preferences come from the screen manager's context rather than the passed activity, so
		// every instance reads and writes the same saved values.
		sp = SleepApplication.getScreenManager().getSharedPreferences("TestModel", Context.MODE_PRIVATE);
	}

	/**
	 * Empty strings and -1 act as "nothing saved", so the built-in values survive until saveIP has
	 * stored something.
	 */
	public void initIp() {
		String web_url = sp.getString(WebUrl, "");
		if (!TextUtils.isEmpty(web_url)) {
			// The host is assigned before initWebUrl runs, and HTML5_Web before initHtml5, so both
			// calls see the new value.
			WebUrlConfig.SERVER_HOST = web_url;
			WebUrlConfig.initWebUrl();
		}
		String socket_ip = sp.getString(SocketIP, "");
		if (!TextUtils.isEmpty(socket_ip)) {
			SleepConfig.SOCKETADRESS = socket_ip;
		}
		int socket_point = sp.getInt(SocketPoint, -1);
		if (socket_point != -1) {
			SleepConfig.SOCKETPORT = socket_point;
		}

		String html5_web = sp.getString(HTML5_WEB, "");
		if (!TextUtils.isEmpty(html5_web)) {
			WebUrlConfig.HTML5_Web = html5_web;
			WebUrlConfig.initHtml5();
		}
	}

	/**
	 * Blank arguments are skipped, so clearing a field in the dialog keeps whatever was saved
	 * before rather than erasing it.
	 */
	public void saveIP(String webUrl, String socketUrl, String port, String html5_web) {
		LogCustom.i(TAG, "webUrl: " + webUrl + "   socketUrl: " + socketUrl + "  port:  " + port + "  html5_web:  "
				+ html5_web);
		SharedPreferences.Editor editor = sp.edit();
		if (!TextUtils.isEmpty(webUrl)) {
			editor.putString(WebUrl, webUrl);
		}
		if (!TextUtils.isEmpty(socketUrl)) {
			editor.putString(SocketIP, socketUrl);
		}
		if (!TextUtils.isEmpty(port)) {
			try {
				// The port text is stored as an int, e.g. "9010" becomes 9010, which initIp later
				// reads back with getInt.
				int p = Integer.parseInt(port);
				editor.putInt(SocketPoint, p);
			} catch (NumberFormatException e) {
				// A port beyond int range is not saved, as NoxAddressDialog refuses it.
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(html5_web)) {
			editor.putString(HTML5_WEB, html5_web);
		}
		// commit writes synchronously, so the values are stored before the save button asks the
		// screen manager to reread them.
		editor.commit();
	}

	/**
	 * Must run before any editor gains focus, because it binds the editors and lists and creates
	 * urlAdapter, which the focus listener uses.
	 */
	public void createDialog(Context context) {

		final Dialog buidler = new Dialog(context, R.style.myDialog);
		View v = LayoutInflater.from(context).inflate(R.layout.layout_test_model, null);

		webURL = (EditText) v.findViewById(R.id.et_webUrl);
		webURL.setText(WebUrlConfig.SERVER_HOST);

		socket_url = (EditText) v.findViewById(R.id.et_socket_url);
		socket_url.setText(SleepConfig.SOCKETADRESS);

		socket_port = (EditText) v.findViewById(R.id.et_socket_port);
		socket_port.setText(String.valueOf(SleepConfig.SOCKETPORT));

		html5_web = (EditText) v.findViewById(R.id.et_html5_web);
		html5_web.setText(String.valueOf(WebUrlConfig.HTML5_Web));

		//添加焦点监听
		webURL.setOnFocusChangeListener(onFocusChangeListenerImpl);
		socket_url.setOnFocusChangeListener(onFocusChangeListenerImpl);
		socket_port.setOnFocusChangeListener(onFocusChangeListenerImpl);
		html5_web.setOnFocusChangeListener(onFocusChangeListenerImpl);

		//button
		Button ok = (Button) v.findViewById(R.id.btn_save);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				saveIP(webURL.getText().toString().trim(), socket_url.getText().toString().trim(), socket_port
						.getText().toString().trim(), html5_web.getText().toString().trim());

				// The order matters: the values are saved first, then the dialog closes and the
				// screen manager rereads the preferences. Only when an activity was given are the
				// open activities finished through finishAllExceptOne(null) and SplashActivity
				// started, so the app starts again under the new endpoints.
				buidler.cancel();
				SleepApplication.getScreenManager().readSharedPreferences();
				if (activity != null) {
					SleepApplication.getScreenManager().finishAllExceptOne(null);
					Intent intent = new Intent(activity, SplashActivity.class);
					activity.startActivity(intent);
				}
			}
		});
		lv_url_detail1 = (ListView) v.findViewById(R.id.lv_url_detail1);
		lv_url_detail2 = (ListView) v.findViewById(R.id.lv_url_detail2);
		lv_url_detail3 = (ListView) v.findViewById(R.id.lv_url_detail3);
		lv_url_detail4 = (ListView) v.findViewById(R.id.lv_url_detail4);
		// Defaults to the first list, so the item listener has a target even before focus moves.
		lv_current_url_detail = lv_url_detail1;
		// One adapter serves all four lists; the focus listener attaches it to whichever list it
		// shows.
		urlAdapter = new UrlAdapter();

		buidler.setContentView(v);
		buidler.show();
	}

	/**
	 * On focus gain it picks the field's list, shows it, attaches the shared adapter, refills
	 * urlArrayList from the field's current text and refreshes. On focus loss it only hides that
	 * field's list, so at most the focused field's list stays visible.
	 */
	View.OnFocusChangeListener onFocusChangeListenerImpl = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			LogCustom.w(TAG, "v: " + v + "   hasFocus: " + hasFocus);
			if (hasFocus) {
				switch (v.getId()) {
				case R.id.et_webUrl:
					et_current = webURL;
					lv_current_url_detail = lv_url_detail1;
					break;
				case R.id.et_socket_url:
					et_current = socket_url;
					lv_current_url_detail = lv_url_detail2;
					break;
				case R.id.et_socket_port:
					et_current = socket_port;
					lv_current_url_detail = lv_url_detail3;
					break;
				case R.id.et_html5_web:
					et_current = html5_web;
					lv_current_url_detail = lv_url_detail4;
					break;
				}
				lv_current_url_detail.setVisibility(View.VISIBLE);
				lv_current_url_detail.setAdapter(urlAdapter);
				lv_current_url_detail.setOnItemClickListener(onItemClickListenerImpl);
				initList(et_current.getText().toString());
				// The refresh has to follow initList, because initList rewrites the adapter's
				// backing list in place.
				urlAdapter.notifyDataSetChanged();
			} else {

				switch (v.getId()) {
				case R.id.et_webUrl:
					lv_url_detail1.setVisibility(View.GONE);
					break;
				case R.id.et_socket_url:
					lv_url_detail2.setVisibility(View.GONE);

					break;
				case R.id.et_socket_port:
					lv_url_detail3.setVisibility(View.GONE);
					break;
				case R.id.et_html5_web:
					lv_url_detail4.setVisibility(View.GONE);
					break;
				}
			}
		}
	};
	ArrayList<String> urlArrayList = new ArrayList<String>();
	UrlAdapter urlAdapter;

	/**
	 * Copies the picked entry into the focused editor and hides its list; nothing is saved until
	 * the save button is pressed.
	 */
	AdapterView.OnItemClickListener onItemClickListenerImpl = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			et_current.setText(urlArrayList.get(position));
			lv_current_url_detail.setVisibility(View.GONE);
		}
	};

	/**
	 * Builds the candidate list: the current text always comes first, then the fixed presets for
	 * the focused field, then any preset equal to the current text is dropped. For the port field
	 * holding "9010", the list goes from ["9010","8071","9010"] to ["9010","8071"]; starting the
	 * scan at index 1 keeps the current text itself.
	 */
	private void initList(String url) {

		urlArrayList.clear();
		urlArrayList.add(url);

		// With no focused editor, the list holds only the current text.
		if (et_current == null) {
			return;
		}
		switch (et_current.getId()) {
		case R.id.et_webUrl:
			urlArrayList.add("http://webapi.vendor.example");
			urlArrayList.add("http://webapi.test.vendor.example");
			urlArrayList.add("http://203.0.113.12:9080");
			urlArrayList.add("http://127.14.0.74:9080");
			urlArrayList.add("http://partner.vendor.example");
			break;
		case R.id.et_socket_url:
			urlArrayList.add("203.0.113.10");
			urlArrayList.add("203.0.113.11");
			urlArrayList.add("203.0.113.12");
			urlArrayList.add("ccc.vendor.example");
			break;
		case R.id.et_socket_port:
			urlArrayList.add("8071");
			urlArrayList.add("9010");
			break;
		case R.id.et_html5_web:
			urlArrayList.add("http://apph5.vendor.example");
			urlArrayList.add("http://partner.vendor.example");
			urlArrayList.add("http://203.0.113.12:89");
			break;
		}
		for (int i = 1; i < urlArrayList.size(); i++) {
			if (url.equals(urlArrayList.get(i))) {
				urlArrayList.remove(i);
			}
		}
	}

	/**
	 * Renders urlArrayList: getView builds a new TextView on every call and ignores convertView,
	 * showing blue text at size 23.
	 */
	class UrlAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return urlArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			TextView textView = new TextView(activity);
			textView.setTextColor(Color.BLUE);
			textView.setTextSize(23);
			textView.setText(urlArrayList.get(position));
			return textView;
		}

	}
}
