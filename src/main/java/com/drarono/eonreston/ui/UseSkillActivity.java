/*
 * Presents seven full-screen skill images in a ViewPager with a row of indicator dots beneath. The
 * pager adapter builds an ImageView for each page on demand. Each page selection rebuilds the
 * whole dot row, so that the dot at the selected index is the highlighted one.
 */
package com.drarono.eonreston.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drarono.eonreston.R;

public class UseSkillActivity extends BaseActivity implements ViewPager.OnPageChangeListener{
	private ImageView ivBack;
    private ViewPager viewPager;
    private LinearLayout pointLayout;
    private ViewPagerAdapter adapter;
    
    /**
     * Order here is page order, and its length fixes both the page count and the dot count.
     */
    private final int[] imgRes = {
    		R.drawable.skills_1,
    		R.drawable.skills_2,
    		R.drawable.skills_3,
    		R.drawable.skills_4,
    		R.drawable.skills_5,
    		R.drawable.skills_6,
    		R.drawable.skills_7
    		};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_useskill); 
        
        findView();
        initListener();
        initUI();  
	}

	@Override
	public void findView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pointLayout = (LinearLayout) findViewById(R.id.layout_point);
	}

	@Override
	public void initListener() {
        ivBack.setOnClickListener(this);
        // Registers the activity itself, so onPageSelected receives page changes and redraws the
        // dots.
        viewPager.setOnPageChangeListener(this);
	}

	@Override
	public void initUI() { 
        adapter = new ViewPagerAdapter();
        viewPager.setAdapter(adapter);
     // 添加点
     	setPointView(0);
	}

	@Override
	public void onSleepClick(View v) {
		if(v == ivBack){
			exit();
		}
	}
	
	/**
	 * viewpager适配器
	 */
	class ViewPagerAdapter extends PagerAdapter{
		/**
		 * Removes the page view that instantiateItem returned once the pager no longer holds that
		 * page.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return imgRes.length;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Each call creates a new ImageView stretched with FIT_XY; no page view is reused.
			ImageView imgView = new ImageView(mContext);
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			imgView.setImageResource(imgRes[position]); 
			((ViewPager) container).addView(imgView, 0); 
			return imgView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// its key object.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable p, ClassLoader c) {
		}

		@Override
		public Parcelable saveState() {
			// No state is kept, so restoreState has nothing to read back.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * 设置当前页的点
	 * 
	 * @param currentIndex 当前页
	 */
	private void setPointView(int currentIndex) {
		// Clears the old dots first; without this, each page change would append another seven.
		pointLayout.removeAllViews();
		int size = imgRes.length;
		for (int i = 0; i < size; i++) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Equal dp3 margins on both sides space neighbouring dots by twice that value.
			param.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp3);
			param.rightMargin = getResources().getDimensionPixelSize(R.dimen.dp3);
			imageView.setLayoutParams(param);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			// Exactly one dot, the one at currentIndex, gets the selected image; for example,
			// index 2 marks the third of seven.
			if (currentIndex == i) {
				imageView.setImageResource(R.drawable.skills_dot_yes);
			} else {
				imageView.setImageResource(R.drawable.skills_dot_no);
			}
			pointLayout.addView(imageView);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) { 
		setPointView(position); 
	}
}
