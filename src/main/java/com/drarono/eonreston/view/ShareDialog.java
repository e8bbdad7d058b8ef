/*
 * Shows a bottom-anchored sharing sheet whose single pager page holds one button per share target.
 * A tap captures the host activity's screen, saves it as a JPEG on external storage and posts it
 * through the UMSocialService passed in. onCreate picks the target set from
 * SleepUtil.isSimpleChinese, and ClickListener repeats that same check, so the index each button
 * carries only reaches the matching branch while both calls agree. Results of every post arrive at
 * snsPostListener, which turns the response code into a toast.
 */
package com.drarono.eonreston.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.ExternalStorageUtil;
import com.drarono.eonreston.utils.ImageUtils;
import com.drarono.eonreston.utils.SleepUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.facebook.media.FaceBookShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TwitterShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class ShareDialog extends Dialog {

	/**
	 * mActivity is both the dialog's context and the activity that is screenshotted; it is also
	 * used for toasts and share calls.
	 */
	private Activity mActivity;
	private ViewPager viewPager;
	/**
	 * names and icons are parallel arrays filled in onCreate. Index i in both describes the i-th
	 * button, and that i becomes the ClickListener index, so reordering one array without the
	 * other or without the onClick branches mismatches label, icon and target.
	 */
	private int[] names ;
	private int[] icons ;
	private Button btnCancel;
	private LayoutInflater inflater;
	private MyPagerAdapter pagerAdapter;
	
	private String country;
	
	/**
	 * Controller supplied by the caller; each click sets its image, website and share media again
	 * before calling postShare.
	 */
	private UMSocialService mController;
	
	public ShareDialog(Activity context, UMSocialService mController) {
		super(context, R.style.PopuDialog);
		this.mActivity = context;
		this.mController = mController;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share);
		inflater = getLayoutInflater();
		// Locale decides the two targets; the same test in ClickListener.onClick must stay in step
		// with this one.
		if(SleepUtil.isSimpleChinese(mActivity)){
			icons = new int[]{R.drawable.icon_share_friends,R.drawable.icon_share_qq};
			names = new int[]{R.string.share_weixin_circle,R.string.share_qq};
		}else{
			icons = new int[]{R.drawable.icon_share_facebook,R.drawable.icon_share_twitter};
			names = new int[]{R.string.share_facebook,R.string.share_twitter};
		}
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		btnCancel = (Button) findViewById(R.id.cancel);
		
		// The adapter reads icons, names and inflater, so they must be set before setAdapter.
		pagerAdapter = new MyPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Stretch the window to full width with a fixed height from dimens, anchor it to the
		// bottom edge and slide it with the popShare animation.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = getContext().getResources().getDimensionPixelSize(R.dimen.share_dialog_height);
		getWindow().setAttributes(lp);
		
		getWindow().setWindowAnimations(R.style.popShare);
		getWindow().setGravity(Gravity.BOTTOM);
	}
	
	/**
	 * Pager adapter with a fixed count of 1: the single page lays every share button out in one
	 * horizontal row.
	 */
	private class MyPagerAdapter extends PagerAdapter{
		
		private int count = 1;

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			LinearLayout convertView = new LinearLayout(mActivity);
			convertView.setOrientation(LinearLayout.HORIZONTAL);
			convertView.setLayoutParams(new WindowManager.LayoutParams(-1, -1));
			convertView.setGravity(Gravity.CENTER_VERTICAL);
			// Builds one item per entry in icons; with two entries the row holds two buttons.
			for(int i=0; i < icons.length; i++){
				View itemView = inflater.inflate(R.layout.share_item, null);
				ImageView iv = (ImageView) itemView.findViewById(R.id.icon);
				iv.setImageResource(icons[i]);
				TextView tv = (TextView) itemView.findViewById(R.id.text);
				tv.setText(names[i]);
				
				LinearLayout.LayoutParams params = null;
				// On page 0 each item gets weight 1, so the row's width is split evenly between
				// the buttons.
				if(position == 0){
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				}else if(position == 1){
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.dp10);
					params.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.dp15);
				}
				itemView.setLayoutParams(params);
				// The index handed to the click handler is position * 4 + i. On the only page,
				// position 0, the first button gets 0 and the second gets 1; for example, 0*4+1 =
				// 1 selects the second target.
				itemView.setOnClickListener(new ClickListener(position * 4 + i));
				convertView.addView(itemView);
			}
			
			((ViewPager)container).addView(convertView);
			return convertView;
		}

		/**
		 * Removing the view that instantiateItem returned keeps the pager's children in step with
		 * its pages.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);  
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Page objects are the views themselves, so an identity comparison is enough.
			return view == ((View) object);
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState does nothing with what it is given.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public void startUpdate(View container) {}
	}
	
	/**
	 * Click handler for one share button; position is the index computed in instantiateItem, not
	 * the pager page.
	 */
	private class ClickListener implements android.view.View.OnClickListener{

		private int position;

		public ClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The dialog is dismissed before ActivityUtil.screenShot is called on mActivity.
			dismiss();

			//截图

			if(!ExternalStorageUtil.isSDCardAvailable()){
				// With no SD card available the share stops here with a toast, since the image is
				// written to external storage.
				Toast.makeText(mActivity, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
			}else {

				Bitmap bitmap = ActivityUtil.screenShot(mActivity);

				// A null screenshot ends the click with no toast and no post.
				if(bitmap != null) {

					// Images go to a fixed folder under external storage, which mkdirs creates on
					// first use.
					String shareImgDir = Environment.getExternalStorageDirectory() + "/medica/images";
					File dir = new File(shareImgDir);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// Every share reuses the single file shareImg.jpg; an older copy is deleted
					// first so saveImageToSD writes a fresh one.
					File file = new File(dir, "shareImg.jpg");

					if(file.exists()){
						file.delete();
					}


					//保存截图到sd卡
					try {
						// If saving throws, the failure toast is shown and nothing is posted.
						ImageUtils.saveImageToSD(file.getPath(), bitmap, 65);
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(mActivity, R.string.share_fail, Toast.LENGTH_SHORT).show();
						return;
					}

					String shareTitle = "Pelrerex";
					String targetUrl = "http://www.company.example";
					// Image built from the saved file and attached to each per-platform content
					// object below.
					UMImage localImage = new UMImage(mActivity, file);

					mController.setShareImage(new UMImage(mActivity, file));

					//网页链接地址
					mController.setAppWebSite(targetUrl);

					// This branch must match the locale check in onCreate. For simplified Chinese,
					// index 0 is WEIXIN_CIRCLE and 1 is QQ, in icon order; otherwise 0 is FACEBOOK
					// and 1 is TWITTER.
					if(SleepUtil.isSimpleChinese(mActivity)){
						if(position == 0){
							// Before posting, the target app's package is checked; if it is
							// absent, a toast explains and nothing is posted.
							if(!SleepUtil.isAppInstalled(mActivity, "com.tencent.mm")){
								Toast.makeText(mActivity, R.string.not_install_weixin, Toast.LENGTH_SHORT).show();
							}else{
								CircleShareContent circleMedia = new CircleShareContent();
								circleMedia.setTitle(shareTitle);
								circleMedia.setShareImage(localImage);
								circleMedia.setTargetUrl(targetUrl);
								mController.setShareMedia(circleMedia);
								// postShare reports its start and result through snsPostListener.
								mController.postShare(mActivity, SHARE_MEDIA.WEIXIN_CIRCLE, snsPostListener);
							}
						}else if(position == 2){
							SinaShareContent sinaContent = new SinaShareContent();
							sinaContent.setTitle(shareTitle);
							sinaContent.setShareImage(localImage);
							sinaContent.setTargetUrl(targetUrl);
							mController.setShareMedia(sinaContent);
							mController.postShare(mActivity, SHARE_MEDIA.SINA, snsPostListener);
						}else if(position == 1){
							if(!SleepUtil.isAppInstalled(mActivity, "com.tencent.mobileqq")){
								Toast.makeText(mActivity, R.string.not_install_qq, Toast.LENGTH_SHORT).show();
							}else{
								QQShareContent qqContent = new QQShareContent();
								qqContent.setTitle(shareTitle);
								qqContent.setShareImage(localImage);
								qqContent.setTargetUrl(targetUrl);
								mController.setShareMedia(qqContent);
								mController.postShare(mActivity, SHARE_MEDIA.QQ, snsPostListener);
							}
						}
					}else{
						// Other locales map index 0 and 1 to FACEBOOK and TWITTER, each guarded by
						// the same installed-app check.
						if(position == 0){
							if(!SleepUtil.isAppInstalled(mActivity, "com.facebook.katana")){
								Toast.makeText(mActivity, R.string.not_install_fb, Toast.LENGTH_SHORT).show();
							}else{
								FaceBookShareContent fbContent = new FaceBookShareContent();
								fbContent.setTitle(shareTitle);
								fbContent.setShareImage(localImage);
								fbContent.setTargetUrl(targetUrl);
								mController.setShareMedia(fbContent);
								mController.postShare(mActivity, SHARE_MEDIA.FACEBOOK, snsPostListener);
							}
						}else if(position == 1){
							if(!SleepUtil.isAppInstalled(mActivity, "com.twitter.android")){
								Toast.makeText(mActivity, R.string.not_install_tw, Toast.LENGTH_SHORT).show();
							}else{
								TwitterShareContent twContent = new TwitterShareContent();
								twContent.setTitle(shareTitle);
								twContent.setShareImage(localImage);
								twContent.setTargetUrl(targetUrl);
								mController.setShareMedia(twContent);
								mController.postShare(mActivity, SHARE_MEDIA.TWITTER, snsPostListener);
							}
						}
					}
				}
			}
		}



	}

	/**
	 * One listener shared by every postShare call: onStart shows a progress toast, and onComplete
	 * shows a success or failure toast.
	 */
	private SocializeListeners.SnsPostListener snsPostListener = new SocializeListeners.SnsPostListener() {
		
		@Override
		public void onStart() {
			Toast.makeText(mActivity, R.string.sharing, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
			// 200 is treated as success. Any other code is shown in brackets after the failure
			// text, and -101 also appends the no_auth string, giving share_fail text + "[-101] " +
			// no_auth text.
			if (eCode == 200) {
				Toast.makeText(mActivity, R.string.share_success, Toast.LENGTH_SHORT).show();
			} else {
				String eMsg = "";
				if (eCode == -101) {
					eMsg = mActivity.getString(R.string.no_auth);
				}
				Toast.makeText(mActivity,mActivity.getString(R.string.share_fail) + "[" + eCode + "] " + eMsg, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
}
