/*
 * Shows the license agreement in a WebView, loading a terms document from the base address in
 * WebUrlConfig beneath a title bar with a back icon.
 */
package com.drarono.eonreston.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.utils.DensityUtil;

public class UserLicenseAgreementActivity extends BaseActivity{
	private WebView webview;
	private static final String URL_USER_LICENSE_ZH = "/terms/zhTerms.html";
	private static final String URL_USER_LICENSE_EN = "/terms/enTerms.html";
	private static final String URL_USER_LICENSE_EON = "/terms/eon.html";  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_userlicenseagreement); 
        
        findView();
        initListener();
        initUI();  
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		webview = (WebView) findViewById(R.id.webview);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
	}

	@Override
	public void initUI() {
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        tvTitle.setText(R.string.user_license_agreement);
        
        // Color 0 is fully transparent, so the activity's background shows through wherever the
        // page draws none.
        webview.setBackgroundColor(0);
        webview.loadUrl(WebUrlConfig.HTML5_Web + URL_USER_LICENSE_EON);
	}

	@Override
	public void onSleepClick(View v) {
		if(v == ivLeft){
			exit();
		} 
	}
	
	
	/**
	 * List adapter that shows one image resource per row from infos; with infos empty as declared,
	 * getCount returns 0.
	 */
	private BaseAdapter adapter = new BaseAdapter() { 
		int[] infos = new int[]{};
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Creates a padded, full-width ImageView only when no recycled view is passed in;
			// recycled rows keep their padding and only get a new image.
			if (convertView == null) {
				// 10 dp converted to pixels for the current screen density through DensityUtil.
				int padding = DensityUtil.dip2px(UserLicenseAgreementActivity.this, 10);
				ImageView view = new ImageView(UserLicenseAgreementActivity.this);
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				view.setPadding(padding, 0, padding, 0);
				convertView = view;
			}
			((ImageView)convertView).setImageResource(infos[position]); 
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() { 
			return infos.length;
		}
	};
}
