/*
 * Lets the user view and change the server address and port stored on a device reached over Wi-Fi,
 * whose IP is taken as the DHCP gateway. show() builds the dialog, fills the preset suggestion
 * lists and wires the listeners, then starts GetConfigTask to read the device's current values
 * into the two fields. Focusing a field reveals its suggestion list, and tapping an entry copies
 * it into the field. Saving validates the input, and ConfigTask then sends a 41-byte frame to TCP
 * port 65533. Any non-empty reply counts as success and closes the dialog.
 */
package com.drarono.eonreston.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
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
import android.widget.Toast;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bluetooth.CRC;
import com.drarono.eonreston.config.SleepConfig;
import com.drarono.eonreston.ui.InputWiFiPwdActivity;
import com.drarono.eonreston.view.LoadingDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class NoxAddressDialog {
	private static String TAG = NoxAddressDialog.class.getSimpleName();
	private InputWiFiPwdActivity activity;
	private EditText etAddress;
	private EditText etPort;

	private ListView lvAddress;
	private ListView lvPort;

	/**
	 * Backing lists shared with the two adapters; show() fills them before the adapters are
	 * created.
	 */
	private ArrayList<String> addressList = new ArrayList<>();
	private ArrayList<String> portList = new ArrayList<>();

	private ItemAdapter addressAdapter;
	private ItemAdapter portAdapter;

	private Dialog dialog;

	public NoxAddressDialog(InputWiFiPwdActivity activity) {
		this.activity = activity;
	}

	/**
	 * Order matters: the views must be inflated and assigned before GetConfigTask starts, because
	 * its onPostExecute writes into etAddress and etPort.
	 */
	public void show() {
		dialog = new Dialog(activity, R.style.myDialog);
		View v = LayoutInflater.from(activity).inflate(
				R.layout.dialog_nox_address, null);

		// Preset suggestions only; the user can still type any address or port.
		addressList.add("server.example");
		addressList.add("203.0.113.10");
		addressList.add("203.0.113.11");

		portList.add(String.valueOf(SleepConfig.SOCKETPORT));
		portList.add("8071");

		etAddress = (EditText) v.findViewById(R.id.et_socket_url);
		etPort = (EditText) v.findViewById(R.id.et_socket_port);

		etAddress.setOnFocusChangeListener(onFocusChangeListenerImpl);
		etPort.setOnFocusChangeListener(onFocusChangeListenerImpl);

		Button ok = (Button) v.findViewById(R.id.btn_save);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both inputs are trimmed, so input of only spaces counts as empty and gets the
				// matching toast.
				String address = etAddress.getText().toString().trim();
				String sport = etPort.getText().toString().trim();
				if (TextUtils.isEmpty(address)) {
					Toast.makeText(activity, "请输入服务地址！", Toast.LENGTH_SHORT)
							.show();
				} else if (TextUtils.isEmpty(sport)) {
					Toast.makeText(activity, "请输入服务端口！", Toast.LENGTH_SHORT)
							.show();
				} else {
					// Non-digits or values beyond int range count as -1 and fail the range check.
					int port;
					try {
						port = Integer.valueOf(sport);
					} catch (NumberFormatException e) {
						port = -1;
					}
					// The range check catches both the -1 marker and out-of-range numbers. For
					// example, "8071" passes, while "70000" and "-5" are both rejected here.
					if (port<0||port>65535) {
						Toast.makeText(activity, "服务端口有误！端口范围：0~65535",
								Toast.LENGTH_SHORT).show();
					}else {
						new ConfigTask(activity, address, port).execute();
					}
				}
			}
		});

		lvAddress = (ListView) v.findViewById(R.id.lv_url_detail1);
		lvPort = (ListView) v.findViewById(R.id.lv_url_detail2);

		addressAdapter = new ItemAdapter(addressList);
		portAdapter = new ItemAdapter(portList);

		lvAddress.setAdapter(addressAdapter);
		lvPort.setAdapter(portAdapter);

		lvAddress.setOnItemClickListener(onItemClickListenerImpl);
		lvPort.setOnItemClickListener(onItemClickListenerImpl);

		dialog.setContentView(v);
		dialog.show();

		// Runs after dialog.show(), so the dialog is visible while the device is queried and the
		// fields fill in when the reply arrives.
		new GetConfigTask(activity).execute();
	}

	/**
	 * Each field's suggestion list shows only while that field holds focus; the view id selects
	 * which list to toggle.
	 */
	private View.OnFocusChangeListener onFocusChangeListenerImpl = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			LogUtil.showMsg(TAG + " onFocusChange focus:" + hasFocus);
			// 获得焦点为显示，失去焦点为隐藏
			if (hasFocus) {
				switch (v.getId()) {
				case R.id.et_socket_url:
					lvAddress.setVisibility(View.VISIBLE);
					break;
				case R.id.et_socket_port:
					lvPort.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			} else {
				switch (v.getId()) {
				case R.id.et_socket_url:
					lvAddress.setVisibility(View.GONE);
					break;
				case R.id.et_socket_port:
					lvPort.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Sends the chosen address and port to the device and reports whether the device answered.
	 */
	class ConfigTask extends BaseTask<Void, Void, Boolean> {
		private String address;
		private int port;
		private LoadingDialog loadingDialog;

		public ConfigTask(Context context, String address, int port) {
			super(context);
			this.address = address;
			this.port = port;
		}

		@Override
		protected void onPreExe() {
			// The loading dialog cannot be cancelled, so the user waits until the socket exchange
			// ends, which the read timeout bounds.
			loadingDialog = new LoadingDialog(activity);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			WifiManager wifiManager = (WifiManager) activity
					.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo di = wifiManager.getDhcpInfo();
			// DhcpInfo.gateway is an int, which StringUtil.int2IP turns into a dotted address for
			// the socket.
			String ip = StringUtil.int2IP(di.gateway);
			LogUtil.showMsg(TAG + " ip:" + ip + " noxAddr:" + address
					+ ",noxP:" + port);
			// The frame holds 32 bytes of address in the platform charset; a longer address is
			// not sent and the save fails.
			if (address.getBytes().length > 32)
				return false;
			try {
				Socket socket = new Socket(ip, 65533);
				// A read with no data for 5 seconds throws SocketTimeoutException, an IOException,
				// so the task returns false.
				socket.setSoTimeout(5000);
				OutputStream os = socket.getOutputStream();
				InputStream is = socket.getInputStream();
				// b(0-5) + 地址(6-37) +端口(38-39) +crc(40)
				byte[] noxServerInfo = new byte[41];
				noxServerInfo[0] = (byte) 0xAC;
				noxServerInfo[1] = (byte) 0x98;
				noxServerInfo[2] = (byte) 1;
				noxServerInfo[3] = (byte) 0x23;
				noxServerInfo[4] = (byte) 0;
				noxServerInfo[5] = (byte) 5;
				byte[] addressBuf = address.getBytes();
				System.arraycopy(addressBuf, 0, noxServerInfo, 6,
						addressBuf.length);
				// Only the first two bytes that StringUtil.int2byte produces are copied, into
				// bytes 38 and 39.
				System.arraycopy(StringUtil.int2byte(port), 0, noxServerInfo,
						38, 2);
				// The checksum is CRC8 over bytes 0 to 39, seeded with 0, and is stored in the
				// last byte.
				noxServerInfo[40] = CRC.CRC8((byte) 0, noxServerInfo,
						noxServerInfo.length - 1);
				os.write(noxServerInfo);
				os.flush();
				LogUtil.showMsg(TAG + " send nox server data:"
						+ Arrays.toString(noxServerInfo));
				byte[] resp = new byte[100];
				// A single read; only the byte count is checked, not the contents. The value -1
				// (stream closed) and a timeout both lead to false.
				int respLen = is.read(resp);
				LogUtil.showMsg(TAG
						+ " socket configNox send ip port-----------len:"
						+ respLen);

				os.close();
				socket.close();
				if (respLen > 0) {
					return true;
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The loading dialog is closed in both cases, but the address dialog closes only on
			// success so the user can retry.
			loadingDialog.dismiss();
			if (result) {
				dialog.dismiss();
				Toast.makeText(activity, "保存成功！", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "保存失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The parent reference tells which list was tapped; the entry fills the matching field and its
	 * list hides.
	 */
	private AdapterView.OnItemClickListener onItemClickListenerImpl = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (parent == lvAddress) {
				etAddress.setText(addressAdapter.getItem(position));
				lvAddress.setVisibility(View.GONE);
			} else if (parent == lvPort) {
				etPort.setText(portAdapter.getItem(position));
				lvPort.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Adapter for a list of plain strings; each row is a new blue TextView with text size 24.
	 */
	class ItemAdapter extends BaseAdapter {
		ArrayList<String> list;

		ItemAdapter(ArrayList<String> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public String getItem(int position) {
			// Returns null for an empty or null list instead of indexing into it.
			return getCount() > 0 ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = new TextView(activity);
			textView.setTextColor(Color.BLUE);
			textView.setTextSize(24);
			textView.setText(getItem(position));
			return textView;
		}
	}

	/**
	 * Reads the address and port the device currently holds and puts them into the input fields.
	 */
	class GetConfigTask extends BaseTask<Void, Void, Boolean> {
		String address;
		String port;

		public GetConfigTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			WifiManager wifiManager = (WifiManager) activity
					.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo di = wifiManager.getDhcpInfo();
			String ip = StringUtil.int2IP(di.gateway);
			LogUtil.showMsg(TAG + " get nox info------------ip:" + ip);
			try {
				Socket socket = new Socket(ip, 65533);
				socket.setSoTimeout(5000);
				OutputStream os = socket.getOutputStream();
				InputStream is = socket.getInputStream();
				// Seven-byte query; byte 4 is never set and stays zero.
				byte[] command = new byte[7];
				command[0] = (byte) 0xAC;
				command[1] = (byte) 0x98;
				command[2] = (byte) 1;
				command[3] = (byte) 0x01;
				command[5] = (byte) 0x06;
				command[6] = (byte) 0xBF;
				os.write(command);
				os.flush();
				byte[] resp = new byte[100];
				int respLen = is.read(resp);
				os.close();
				socket.close();
				// Only a reply of exactly 41 bytes in one read is parsed; otherwise address and
				// port stay null.
				if (respLen == 41) {
					// Bytes 6 to 37 are decoded with the platform charset, and trim() removes the
					// zero padding because '\0' is below a space.
					address = new String(resp, 6, 32).trim();
					byte[] p = new byte[4];
					// Bytes 38 and 39 go into the first two slots of a four-byte array before
					// StringUtil.byteArray2int converts them.
					System.arraycopy(resp, 38, p, 0, 2);
					port = String.valueOf(StringUtil.byteArray2int(p));
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The Boolean result is not used; the fields are set from whatever the background step
			// stored.
			etAddress.setText(address);
			etPort.setText(port);
		}
	}

}
