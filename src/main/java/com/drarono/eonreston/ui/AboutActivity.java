/*
 * Shows an about screen as a ViewPager backed by a list of pre-inflated page views held by the
 * activity. onCreate sets the layout, binds the views, wires the back button, and then initUI.
 * initUI fills in the version info once, adds the first page and attaches the inner adapter. The
 * adapter binds each page when it is instantiated. Page 0 gets the website link, the current
 * version and an upgrade button driven by the shared GlobalInfo.appVerInfo. Later pages take their
 * picture, title and text from the three parallel resource arrays. Link and upgrade taps go
 * through one shared click listener.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.SleepUtil;

import java.util.ArrayList;

public class AboutActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Parallel arrays indexed by page position minus one, because position 0 is the version page.
	 * For position 2 the adapter uses entry 1 of each: about_history, about_p3_title and
	 * about_p3_content. All three must keep the same length and order.
	 */
	private static final int[] PIC_RES = { R.drawable.about_monitoring,
			R.drawable.about_history, R.drawable.about_tips,
			R.drawable.about_family };
	private static final int[] TITLE_RES = { R.string.about_p2_title,
			R.string.about_p3_title, R.string.about_p4_title,
			R.string.about_p5_title };
	private static final int[] CONTENT_RES = { R.string.about_p2_content,
			R.string.about_p3_content, R.string.about_p4_content,
			R.string.about_p5_content };

	private View parent;
	private ImageView ivBack;
	private ViewPager viewPager;
	/**
	 * Page views in display order. The adapter reads its count from this list and hands out these
	 * same instances instead of inflating new ones.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	private LinearLayout pointLayout;
	private ViewPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_useskill);
		igoneRom(false);

		// Order matters, because initListener and initUI use the views that findView looks up.
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		parent = findViewById(R.id.parent);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pointLayout = (LinearLayout) findViewById(R.id.layout_point);
	}

	@Override
	public void initListener() {
		ivBack.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		// A version code of 0 means the shared version info has not been filled yet, so the
		// installed version is read once here. It must be set before the adapter binds page 0,
		// which prints curVerName and compares the codes.
		if (GlobalInfo.appVerInfo.curVerCode == 0) {
			GlobalInfo.appVerInfo.curVerCode = SleepUtil.getVerCode(this);
			GlobalInfo.appVerInfo.curVerName = SleepUtil.getVerName(this);
		}
		parent.setBackgroundResource(R.drawable.background_new);
		// The dot indicator is hidden here; setPointView is the only code that fills it.
		pointLayout.setVisibility(View.GONE);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated with a null parent because the adapter attaches it to the pager itself in
		// instantiateItem.
		View about_1 = inflater.inflate(R.layout.page_about_1, null);
		views.add(about_1);
		adapter = new ViewPagerAdapter();
		viewPager.setAdapter(adapter);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivBack) {
			exit();
		}
	}

	/**
	 * Shared by the site link and the upgrade button, and told apart by view id. The link's target
	 * comes from the tag set in instantiateItem, not from its displayed text.
	 */
	private View.OnClickListener go2WebSite = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.url:
				String url = v.getTag().toString();
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				break;
			case R.id.bt_update_about:

				Intent intent = new Intent(AboutActivity.this,
						UpgradeActivity.class);
				startActivity(intent);
				// The slide animation for the upgrade screen must be requested right after
				// startActivity to apply to that transition.
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_right_out);

				break;

			default:
				break;
			}

		}
	};

	/**
	 * Rebuilds the dot row from scratch: one ImageView per page with dp3 margins on each side, and
	 * only the dot at currentIndex drawn as selected. For 4 pages and index 2 it adds no, no, yes,
	 * no.
	 */
	private void setPointView(int currentIndex) {
		pointLayout.removeAllViews();
		int size = views.size();
		for (int i = 0; i < size; i++) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			param.leftMargin = getResources().getDimensionPixelSize(
					R.dimen.dp3);
			param.rightMargin = getResources().getDimensionPixelSize(
					R.dimen.dp3);
			imageView.setLayoutParams(param);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			if (currentIndex == i) {
				imageView.setImageResource(R.drawable.skills_dot_yes);
			} else {
				imageView.setImageResource(R.drawable.skills_dot_no);
			}
			pointLayout.addView(imageView);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the dot row in step with the page the pager has selected.
		setPointView(position);
	}

	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			LogCustom.w(TAG, "--destroyItem--position:\u3000" + position);
			// Removes the same cached view that instantiateItem added, looked up by position.
			container.removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LogCustom.w(TAG, "--instantiateItem--position:\u3000" + position);
			// Reuses the pre-inflated view for this position rather than inflating one. Page 0
			// uses the version layout, and every other position uses the picture, title and
			// content ids.
			View convertView = views.get(position);

			if (position == 0) {
				TextView tvUrl = (TextView) convertView.findViewById(R.id.url);

				TextView tv_current_version_about  = (TextView) convertView
						.findViewById(R.id.tv_current_version_about);
				Button bt_update_about = (Button) convertView
						.findViewById(R.id.bt_update_about);

				String url = getString(R.string.about_p1_text3);
				SpannableString span = new SpannableString(url);
				span.setSpan(new StyleSpan(Typeface.NORMAL), 0, url.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvUrl.setText(span);
				tvUrl.setTag("http://" + url);
				tvUrl.setOnClickListener(go2WebSite);

				tv_current_version_about
						.setText(getString(R.string.tv_current_version_about)
								+ GlobalInfo.appVerInfo.curVerName);
				// The upgrade button is live only when newVerCode is strictly greater. Equal
				// codes, for example both 12, or a newVerCode still at 0, leave it disabled with
				// the plain label and no click listener.
				if (GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode) {
					bt_update_about.setEnabled(true);
					bt_update_about
							.setText(getString(R.string.bt_update_to_about)
									+ GlobalInfo.appVerInfo.newVerName);
					bt_update_about.setOnClickListener(go2WebSite);
				} else {
					bt_update_about.setText(getString(R.string.bt_update_about));
					bt_update_about.setEnabled(false);
				}
				LogCustom.e(
						TAG,
						"GlobalInfo.appVerInfo.curVerCode:  "
								+ GlobalInfo.appVerInfo.curVerCode
								+ "    GlobalInfo.appVerInfo.newVerCode :  "
								+ GlobalInfo.appVerInfo.newVerCode);
			} else {
				ImageView ivPic = (ImageView) convertView
						.findViewById(R.id.iv_pic);
				TextView tvTitle = (TextView) convertView
						.findViewById(R.id.tv_title);
				TextView tvContent = (TextView) convertView
						.findViewById(R.id.tv_content);
				// Position 1 maps to index 0 of the arrays, so a pager page at position n needs
				// entries up to n - 1.
				ivPic.setImageResource(PIC_RES[position - 1]);
				tvTitle.setText(TITLE_RES[position - 1]);
				tvContent.setText(CONTENT_RES[position - 1]);
			}
			// The view is added here and also returned as the key object, which isViewFromObject
			// matches by identity.
			container.addView(convertView);
			return convertView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No state is saved and restoreState ignores its input, so pages are always rebuilt
			// from views and the resource arrays.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
