/*
 * Shows the user's bound devices as a Nox item, a BLE device item, or an add-device guide when
 * neither can be shown. Each resume runs GetDeviceTask. It first draws the screen from the current
 * GlobalInfo state under a loading dialog. It then posts to the device-list URL, stores the
 * returned "data" array in the "login" preferences, passes it to JsonParser, and redraws on
 * success. Drawing the BLE item also asks the device server for the battery level. The callback
 * forwards the value through a Handler, which formats the battery label.
 */
package com.drarono.eonreston.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.OnlyRODeviceServerImpi;
import com.drarono.eonreston.ui.BleDeviceDetailActivity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.NoxDetailActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.JsonParser;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.view.LoadingDialog;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDeviceFragment extends Fragment implements OnClickListener {

	private static final String TAG = MyDeviceFragment.class.getSimpleName();

	private MainActivity mainActivity;
	private View vGuide;
	private TextView tvGuide;
	private View vNox;
	private TextView tvNoxModel;
	private TextView tvNoxId;
	private TextView tvNoxVer;
	private View vBle;
	private ImageView ivBleImg;
	private TextView tvBleName;
	private TextView tvBleModel;
	private TextView tvBleId;
	private TextView tvBleVer;
	private TextView tvBlePower;
	/**
	 * Refetched from the screen manager on every initUI call; null means no device server is
	 * available, and the guide is then shown.
	 */
	private DeviceServer server;

	/**
	 * Opened in onCreateView, which the lifecycle runs before onResume, so it exists before
	 * GetDeviceTask writes the device list into it.
	 */
	private SharedPreferences loginPref;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_device, null);
		findView(rootView);
		initListener();
		// GlobalInfo.userInfo is dereferenced here and throughout, so it must already be set when
		// the fragment is created.
		LogCustom.e("111", "******MyDeviceFragment    onCreateView     GlobalInfo.userInfo.nox: " + GlobalInfo.userInfo.nox);
		loginPref = getActivity().getSharedPreferences("login", 0);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new task starts on every resume, so returning from a detail screen reloads the device
		// list.
		new GetDeviceTask().execute();
	}

	protected void findView(View hostView) {
		// The host must be a MainActivity, or this cast throws; the header, right button and
		// exception calls all go through it.
		mainActivity = (MainActivity) getActivity();
		vGuide = hostView.findViewById(R.id.layout_guide);
		vNox = hostView.findViewById(R.id.layout_nox);
		vBle = hostView.findViewById(R.id.layout_ble);
		tvGuide = (TextView) hostView.findViewById(R.id.tv_guide);
		ivBleImg = (ImageView) hostView.findViewById(R.id.iv_ble);
		tvBleName = (TextView) hostView.findViewById(R.id.tv_ble);
		tvBleModel = (TextView) hostView.findViewById(R.id.tv_ble_model);
		tvBleId = (TextView) hostView.findViewById(R.id.tv_ble_id);
		tvBleVer = (TextView) hostView.findViewById(R.id.tv_ble_ver);
		tvBlePower = (TextView) hostView.findViewById(R.id.tv_ble_battery);

		tvNoxModel = (TextView) hostView.findViewById(R.id.tv_nox_model);
		tvNoxId = (TextView) hostView.findViewById(R.id.tv_nox_id);
		tvNoxVer = (TextView) hostView.findViewById(R.id.tv_nox_ver);
	}

	protected void initListener() {
		vNox.setOnClickListener(this);
		vBle.setOnClickListener(this);
	}

	/**
	 * Chooses the layout. With no server, the guide is shown and the Nox item hidden, even if a
	 * Nox is bound. With a server, the Nox item is shown if a Nox exists; a BLE-only user sees
	 * neither guide nor Nox item; with neither device, the guide appears. The BLE item is always
	 * handed to initBleItemView, which hides it when no BLE device exists.
	 */
	protected void initUI() {
		server = SleepApplication.getScreenManager().getDeviceServer();
		if (server != null) {
			if (GlobalInfo.userInfo.nox != null) {
				setGuideVisible(false);
				setLulaItemVisible(true);
				initBleItemView();
			} else if (GlobalInfo.userInfo.bleDevice != null) {
				setGuideVisible(false);
				setLulaItemVisible(false);
				initBleItemView();
			} else {
				setGuideVisible(true);
				setLulaItemVisible(false);
				initBleItemView();
			}
		} else {
			setGuideVisible(true);
			setLulaItemVisible(false);
			initBleItemView();
		}
		// The right header button, presumably for adding devices, is hidden only when both a BLE
		// device and a Nox are bound.
		if (GlobalInfo.userInfo.bleDevice != null && GlobalInfo.userInfo.nox != null) {
			mainActivity.setRightBtnVisible(false);
		} else {
			mainActivity.setRightBtnVisible(true);
		}
	}

	private void setGuideVisible(boolean visible) {
		if (visible) {
			mainActivity.initMainHead(false,
					(byte) 8);
			vGuide.setVisibility(View.VISIBLE);
			String guideTxt = getString(R.string.add_device_guide);
			SpannableStringBuilder guideBuilder = new SpannableStringBuilder(
					guideTxt);
			// Enlarge the "+" sign in the guide text
			int startIdx = guideTxt.indexOf("+");
			// The guide string must contain "+"; otherwise indexOf gives -1 and the span range
			// would be rejected.
			guideBuilder.setSpan(new RelativeSizeSpan(3), startIdx,
					startIdx + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvGuide.setText(guideBuilder);
		} else {
			vGuide.setVisibility(View.GONE);
		}
	}

	/**
	 * Only called with true when userInfo.nox is non-null, since its deviceName is read;
	 * GlobalInfo.noxVerInfo must also be set.
	 */
	private void setLulaItemVisible(boolean visible) {
		if (visible) {
			vNox.setVisibility(View.VISIBLE);
			tvNoxModel.setText(getString(
					R.string.label_model_, getString(R.string.model_nox)));
			tvNoxId.setText(getString(
					R.string.label_id_, GlobalInfo.userInfo.nox.deviceName));
			tvNoxVer.setTextColor(getResources().getColor(R.color.white_80));
			tvNoxVer.setText(getString(R.string.cur_firmware_ver,
					GlobalInfo.noxVerInfo.curVerName));
		} else {
			vNox.setVisibility(View.GONE);
			// Hiding the Nox item also clears the matching exception image from the main activity.
			mainActivity.removeException(R.drawable.bg_luna_nolink);
		}
	}

	private void initBleItemView() {
		boolean visible = GlobalInfo.userInfo.bleDevice != null;

		if (visible) {
			vBle.setVisibility(View.VISIBLE);

			Resources res = getResources();
			int imageRes;
			String name;
			String model;

			RelativeLayout.LayoutParams bleImgParams = (RelativeLayout.LayoutParams) ivBleImg
					.getLayoutParams();
			// initUI can run twice per resume, once before and once after the request. Both
			// alignment rules are cleared so a rule from an earlier device type does not remain
			// together with the new one.
			bleImgParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
			bleImgParams.removeRule(RelativeLayout.CENTER_VERTICAL);
			// Device type 1 gets the reston image, top alignment and a bottom margin; any other
			// type is drawn as the pillow, centred vertically with vertical padding.
			if (GlobalInfo.userInfo.bleDevice.getDeviceType() == 1) {
				vBle.setPadding(0, 0, 0, 0);
				imageRes = R.drawable.pic_reston;
				name = getString(R.string.reston);
				model = getString(R.string.model_reston);
				bleImgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				bleImgParams.leftMargin = res
						.getDimensionPixelSize(R.dimen.dp35);
				bleImgParams.rightMargin = res
						.getDimensionPixelSize(R.dimen.dp37);
				bleImgParams.bottomMargin = res
						.getDimensionPixelSize(R.dimen.dp25);
			} else {
				int padding = res.getDimensionPixelSize(R.dimen.dp20);
				vBle.setPadding(0, padding, 0, padding);
				imageRes = R.drawable.mydevice_pillow;
				name = getString(R.string.pillow);
				model = getString(R.string.model_pillow);
				bleImgParams.addRule(RelativeLayout.CENTER_VERTICAL);
				bleImgParams.leftMargin = res
						.getDimensionPixelSize(R.dimen.dp24);
				bleImgParams.rightMargin = res
						.getDimensionPixelSize(R.dimen.dp28);
				bleImgParams.bottomMargin = 0;
			}
			ivBleImg.setImageResource(imageRes);
			ivBleImg.setLayoutParams(bleImgParams);

			tvBleName.setText(name);
			tvBleModel.setText(getString(R.string.label_model_, model));
			tvBleId.setText(getString(R.string.label_id_,
					GlobalInfo.userInfo.bleDevice.deviceName));
			if (server instanceof OnlyRODeviceServerImpi) {
				// 65 is the connected state
				if (server.getConnState() == 65) {
					// An update is offered only when the current code is known and older. For
					// example, current 3 and new 5 shows the update text. Current 0 and new 5
					// shows the current version name instead.
					if (GlobalInfo.bleVerInfo.curVerCode > 0
							&& GlobalInfo.bleVerInfo.newVerCode > GlobalInfo.bleVerInfo.curVerCode) {
						tvBleVer.setTextColor(res
								.getColor(R.color.userinfo_field));
						tvBleVer.setText(R.string.firmware_can_update);
					} else {
						tvBleVer.setTextColor(res.getColor(R.color.white_80));
						tvBleVer.setText(getString(R.string.cur_firmware_ver,
								GlobalInfo.bleVerInfo.curVerName));
					}
				} else {
					tvBleVer.setTextColor(res.getColor(R.color.white_80));
					tvBleVer.setText(R.string.reston_not_connect);
				}
			} else {
				// Server types other than OnlyRODeviceServerImpi skip the connection check and
				// always show the current version name.
				tvBleVer.setTextColor(res.getColor(R.color.white_80));
				tvBleVer.setText(getString(R.string.cur_firmware_ver,
						GlobalInfo.bleVerInfo.curVerName));
			}
			// The battery is requested only when initUI found a device server.
			if (server != null) {
				server.getDeviceBattery(cb, (short) 1);
			}
		} else {
			vBle.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		if (v == vNox) {
			intent = new Intent(getActivity(),
					NoxDetailActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_right_out);
		} else if (v == vBle) {
			intent = new Intent(getActivity(),
					BleDeviceDetailActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_right_out);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Created on the thread that builds the fragment, the UI thread, so battery results from the
	 * server callback are applied to views there. arg1 carries the level. A value of -1 shows a
	 * failure text; 10 or less shows the low icon and colour. 11 to 99 shows the normal icon, and
	 * 100 or more shows the full icon. For example, 55 gives the normal icon and the text "55%".
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// The result can arrive after the fragment is detached, when getResources and the
			// views must not be used.
			if (isAdded()) {
				int battery = msg.arg1;
				if (battery == -1) {
					tvBlePower.setTextColor(getResources().getColor(
							R.color.white_80));
					tvBlePower.setText(R.string.get_power_fail);
				} else {
					Drawable imageRes;
					if (battery <= 10) {
						imageRes = getResources().getDrawable(
								R.drawable.power_low);
						tvBlePower.setTextColor(getResources().getColor(
								R.color.power_low));
					} else {
						// Any level above 10 also clears the BLE connection exception shown by the
						// main activity.
						mainActivity.removeBleConnectException();
						if (battery < 100) {
							imageRes = getResources().getDrawable(
									R.drawable.power_normal);
						} else {
							imageRes = getResources().getDrawable(
									R.drawable.full);
						}

						tvBlePower.setTextColor(getResources().getColor(
								R.color.power_normal));
					}
					tvBlePower.setCompoundDrawablesWithIntrinsicBounds(
							imageRes, null, null, null);
					tvBlePower.setCompoundDrawablePadding(getResources()
							.getDimensionPixelSize(R.dimen.dp6));
					tvBlePower.setText(battery + "%");
				}
			}

		};
	};

	/**
	 * Only Byte results are forwarded; anything else leaves the battery label unchanged. The byte
	 * is widened to int as arg1, keeping its sign, so a byte of -1 reaches the handler as the
	 * failure value.
	 */
	private SleepCallBack cb = new SleepCallBack() {

		@Override
		public void sleepCallBack(int res, Object obj) {
			LogUtil.showMsg(TAG + " sleepCallBack res:" + res + ",obj:" + obj);
			if (obj instanceof Byte) {
				byte batteryByte = (Byte) obj;
				Message msg = handler.obtainMessage(res, batteryByte, 0);
				msg.sendToTarget();
			}
		};
	};

	class GetDeviceTask extends AsyncTask<Void, Void, Boolean> {

		private LoadingDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled by the user and is always dismissed in onPostExecute,
			// whatever the result.
			loadingDialog = new LoadingDialog(getActivity());

			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();

			// Draws the screen from cached state at once, so devices are visible while the request
			// runs.
			initUI();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String deviceRes = HttpUtil
						.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
				LogCustom.e("111", "deviceRes:    " + deviceRes);
				if (deviceRes != null) {
					JSONObject json = new JSONObject(deviceRes);
					// optInt returns 0 when "status" is missing, so a reply without that field
					// also counts as success.
					if (json.optInt("status") == 0) {
						JSONArray jsonArr = json.optJSONArray("data");
						// A reply without a "data" array stores and parses an empty string.
						String deviceInfo = "";
						if (jsonArr != null) {
							deviceInfo = jsonArr.toString();
						}
						loginPref.edit().putString("deviceInfo", deviceInfo)
								.commit();
						JsonParser.parseDeviceInfo(deviceInfo);
						return true;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Reached on a null reply, a non-zero status or any caught exception; the screen then
			// keeps what onPreExecute drew.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			loadingDialog.dismiss();
			// Redraws only on success and only while the fragment is still attached to its
			// activity.
			if (result && isAdded()) {
				initUI();
			}
		}
	}
}
