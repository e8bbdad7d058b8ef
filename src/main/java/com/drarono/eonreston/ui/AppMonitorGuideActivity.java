/*
 * Shows a swipeable guide: a phone-location page always, plus a work-theory page when the
 * "isLaunch" extra is true or absent. In two-page mode a row of dots marks the current page, and
 * in both modes the title follows the page. Selecting the second page sends a
 * "PhoneLocationFragment" broadcast. The activity registers itself with the app's screen manager
 * on create, and the back icon closes it through that manager with a slide animation.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.fragment.PhoneLocationFragment;
import com.drarono.eonreston.fragment.WorkTheoryFragment;
import com.drarono.eonreston.utils.LogCustom;

public class AppMonitorGuideActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,View.OnClickListener{
	
	private static final String TAG=AppMonitorGuideActivity.class.getSimpleName();
	
	private View parent;
	private ImageView ivBack;
	private ViewPager viewPager;
	private TextView tv_phone__title;
	private CustomAdapter adapter;
	private LinearLayout pointLayout;
	
	/**
	 * Read in initUI before the adapter is built; both the dot row and the first page's arguments
	 * depend on it.
	 */
	boolean isLaunch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_app_monitor_guide);
		
		SleepApplication.getScreenManager().pushActivity(this);
		
		findView();
		initListener();
		initUI();
		
	}

	public void findView() {
		parent=(View)findViewById(R.id.parent);
		ivBack=(ImageView)findViewById(R.id.iv_back);
		tv_phone__title=(TextView)findViewById(R.id.tv_phone__title);
		viewPager=(ViewPager)findViewById(R.id.viewpager);
		pointLayout=(LinearLayout) findViewById(R.id.layout_point);
	}

	
	public void initListener() {
		ivBack.setOnClickListener(this);
		viewPager.setOnPageChangeListener(this);
	}
	

	public void initUI() {
		
		ivBack.setBackgroundResource(R.drawable.iv_close_bg);
		parent.setBackgroundResource(R.drawable.background);
		pointLayout.setVisibility(View.VISIBLE);
		
		// Defaults to true, so an intent without the extra gets both pages.
		isLaunch=(getIntent().getBooleanExtra("isLaunch",true));
		if(isLaunch){
			adapter=new CustomAdapter(getSupportFragmentManager(),2);
		}else{
			adapter=new CustomAdapter(getSupportFragmentManager(),1);
		}
		
		viewPager.setAdapter(adapter);
		setPointView(0);
	}
	
	/**
	 * Rebuilds the dots from scratch on each call: the current page gets skills_dot_no and the
	 * others skills_dot_yes. In one-page mode no dots are drawn, but the title is still set.
	 */
	private void setPointView(int currentIndex){
		pointLayout.removeAllViews();
		if(isLaunch){
			for (int i = 0; i < 2; i++) {
				ImageView imageView=new ImageView(this);
				LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				param.leftMargin=getResources().getDimensionPixelSize(R.dimen.dp3);
				param.rightMargin=getResources().getDimensionPixelSize(R.dimen.dp3);
				imageView.setLayoutParams(param);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				if(currentIndex==i){
					imageView.setImageResource(R.drawable.skills_dot_no);
				}else{
					imageView.setImageResource(R.drawable.skills_dot_yes);
				}
				pointLayout.addView(imageView);
			}
		}
		switch (currentIndex) {
			case 0:
				tv_phone__title.setText(R.string.tv_phone_location_title);
				break;
			case 1:
				tv_phone__title.setText(R.string.tv_work_theory_title);
				break;

			default:
				break;
		}
	}
	
	@Override
	public void finish() {
		LogCustom.w(TAG, "---finish--");
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		LogCustom.w(TAG, "---onDestroy--");
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
		setPointView(arg0);
		if(arg0==1){
			// Sent each time page 1 becomes selected, so any receiver for this action hears it on
			// every return to that page.
			sendBroadcast(new Intent("PhoneLocationFragment"));
		}
	}

	@Override
	public void onClick(View v) {
		if(v==ivBack){
			// Closed through the screen manager rather than a direct finish call, then given the
			// slide-out transition.
			SleepApplication.getScreenManager().popActivity();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
	}

	/**
	 * size caps the page count at 1 or 2, so getItem is only asked for positions 0 and 1; any
	 * other position would return null.
	 */
	private class CustomAdapter extends FragmentStatePagerAdapter {
		
		private int size;

		public CustomAdapter(FragmentManager fragmentManager,int size) {
			super(fragmentManager);
			this.size = size;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			switch (position) {
				case 0:
					f = new PhoneLocationFragment();
					Bundle bundle=new Bundle();
					// Passes the launch mode on, so the first page knows whether a second page
					// follows.
					bundle.putBoolean("isLaunch", isLaunch);
					f.setArguments(bundle);
					break;
					
				case 1:
					f = new WorkTheoryFragment();
					break;
			}
			return f;
		}

		@Override
		public int getCount() {
			return size;
		}
	}
}
