/*
 * Lets the user type a Wi-Fi SSID and pick a security type from the R.array.safe_way list, then
 * returns both to the calling activity with RESULT_OK and finishes. An empty SSID only shows a tip
 * and keeps the screen open. The chosen type starts at index 0, so the first array entry is shown
 * and returned unless the popup changes it.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.view.PopupOptionDialog;

/**
 * 添加wifi
 */
public class AddNetworkActivity extends BaseActivity {
	private EditText etName;
	private View safeItem;
	private TextView tvSafeWay;
	private Button btnOK;
	
	private String[] safeWay;
	/**
	 * Index into safeWay. It is returned as a bare int, so the caller has to read it against the
	 * same array order.
	 */
	private int safeWayIdx = 0;
	
	@Override
	public void onSleepClick(View v) {
		if(v == ivLeft) {
			exit();
		} else
		if(v == btnOK) {
			String ssid = etName.getText().toString();
			if(TextUtils.isEmpty(ssid)) {
				DialogUtil.showTips(mContext, R.string.tips_ssid_empty);
			} else {
				Intent intent = new Intent();
				intent.putExtra("ssid", ssid);
				intent.putExtra("safeWayIdx", safeWayIdx);
				// The result holds "ssid" as typed and "safeWayIdx"; for example, choosing the
				// third popup entry returns 2.
				setResult(RESULT_OK, intent);
				exit();
			}
		} else
		if(v == safeItem) {
			PopupOptionDialog optionDialog = new PopupOptionDialog(mContext);
			optionDialog.setMenuItems(safeWay);
			optionDialog.setOnItemClickListener(new PopupOptionDialog.OnItemClickListener() {
				@Override
				public void onItemClick(PopupOptionDialog dialog, int position) {
					// Picking the entry that is already selected changes nothing.
					if(safeWayIdx!=position) {
						safeWayIdx=position;
						tvSafeWay.setText(safeWay[safeWayIdx]);
					}
				}
			});
			optionDialog.show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_network);
		
		findView();
		initListener();
		initUI();
	}
	
	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		etName = (EditText) findViewById(R.id.et_name);
		safeItem = (View) findViewById(R.id.v_safe_way);
		tvSafeWay = (TextView) findViewById(R.id.tv_safe_way);
		btnOK = (Button) findViewById(R.id.btn_ok);
	}
	
	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		safeItem.setOnClickListener(this);
	}
	
	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.add_network);
		// safeWay must be loaded here before any click, because the popup and the label both index
		// into it.
		safeWay = getResources().getStringArray(R.array.safe_way);
		tvSafeWay.setText(safeWay[safeWayIdx]);
	}
}
