/*
 * A ScrollView holding two stacked frames of equal height with a handle between them; it flips
 * between the frames by animating the scroll offset. onLayout sizes the frames once the view is
 * tall enough, and the handle's click starts startAnim in the direction held by isDown.
 * onScrollChanged re-enables the handle, swaps its icon and updates isDown when the scroll reaches
 * either end. replaceFragment fills either frame, and hideHandle lets the top frame take the full
 * height.
 */
package com.drarono.eonreston.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.DensityUtil;

public class ViewReprot extends ScrollView {

	/**
	 * Scroll distance between the two frames: the view height minus the 45 dp handle.
	 */
	private int frame1_H = 0;
	private FrameLayout frame1,frame2;
	private ImageView handle;
	private View line;
	/**
	 * Set false in the constructor and not changed in this class, so onInterceptTouchEvent never
	 * takes touches from the children.
	 */
	private boolean isCanScroll;
	private boolean isCreat = false;
	/**
	 * True while a downward move came from the handle; onScrollChanged uses it to fire onShow only
	 * when a handle tap brings the bottom frame into view.
	 */
	private boolean handlOnClicked = false;
	private OnShowListener onShowLis;

	private OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The handle stays disabled until onScrollChanged sees the scroll reach an end, so a
			// second tap cannot start a competing animation.
			v.setEnabled(false);
			if(isDown){
				startAnim(0, frame1_H);
				handlOnClicked = true;
			}else{
				startAnim(frame1_H, 0);
			}
		}
	};
	private boolean isDown = true;

	public ViewReprot(Context context, AttributeSet attrs) {
		super(context, attrs);

		View v = LayoutInflater.from(context).inflate(R.layout.view_report_day, ViewReprot.this, true);
		frame1 = (FrameLayout) v.findViewById(R.id.frame_top);
		handle = (ImageView) v.findViewById(R.id.img);
		frame2 = (FrameLayout) v.findViewById(R.id.frame_bottom);
		line = v.findViewById(R.id.line);
		
		isCreat = false;
		isCanScroll = false;
		
		handle.setOnClickListener(onClick);
	}

	public void myRequestFocus() {
		frame1.setFocusable(true);
		frame1.setFocusableInTouchMode(true);
		frame1.requestFocus();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		viewHight = b - t;
		// Example: where 45 dp is 90 px and 350 dp is 700 px, a 1000 px tall view gives frame1_H =
		// 910, which passes the check and sizes both frames to 910 px. isCreat limits this to the
		// first large-enough layout.
		frame1_H = b - t - DensityUtil.dip2px(getContext(), 45);
		if(frame1_H > DensityUtil.dip2px(getContext(), 350) && !isCreat){
			setViewParams(handle,DensityUtil.dip2px(getContext(), 45));
			setViewParams(frame1,frame1_H);
			setViewParams(frame2,frame1_H);
			isCreat = true;
		}
	}

	public void replaceFragment(FragmentManager fm,Fragment frag, boolean isTop){
		if(isTop){
			fm.beginTransaction().replace(R.id.frame_top, frag).commit();
		}else {
			// Replacing the bottom fragment also scrolls back to the top frame.
			fm.beginTransaction().replace(R.id.frame_bottom, frag).commit();
			ViewReprot.this.smoothScrollTo(0, 0);
		}
	}

	public void startAnim(int start, int end){
		// Animates the scroll offset over 500 ms, calling scrollTo on each frame, which in turn
		// drives onScrollChanged.
		ValueAnimator valueAnim = ValueAnimator.ofInt(start,end);
		valueAnim.setDuration(500);
		valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int a = (Integer) animation.getAnimatedValue();
				ViewReprot.this.scrollTo(0, a);
			}
		});
		valueAnim.start();
	}
	
	public void hideHandle(int hide){
		// GONE gives the top frame the full height from the last layout, and VISIBLE restores
		// frame1_H. Any other value hides the handle and line without resizing. Before the first
		// layout both heights are 0.
		if(hide == View.GONE){
			line.setVisibility(View.GONE);
			handle.setVisibility(View.GONE);
			setViewParams(frame1,viewHight);
		}else if(hide == View.VISIBLE){
			line.setVisibility(View.VISIBLE);
			handle.setVisibility(View.VISIBLE);
			setViewParams(frame1,frame1_H);
		}else {
			line.setVisibility(View.INVISIBLE);
			handle.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Full height from the last onLayout, used when hideHandle(View.GONE) expands the top frame.
	 */
	private int viewHight;
	private void setViewParams(View v,int height){
		ViewGroup.LayoutParams pm = v.getLayoutParams();
		pm.height = height;
		v.setLayoutParams(pm);
	}
	
	 @Override  
     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)  
     {  
         super.onMeasure(widthMeasureSpec, heightMeasureSpec  );  
     }  
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(isCanScroll)
			return super.onInterceptTouchEvent(ev);
		else
			return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean b = super.onTouchEvent(ev);
		return b;
	}

	private Handler handler= new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// arg1 of -100 stops the loop by removing pending messages. Any other arg1 scrolls by
			// that many pixels and reposts itself every 10 ms.
			if(msg.arg1 == -100){
				removeMessages(0);
			}else {
				ViewReprot.this.scrollBy(0, msg.arg1);
				Message m = obtainMessage(0, msg.arg1, 0);
				sendMessageDelayed(m,10);
			}
		};
	};
	
	@Override
	protected void onScrollChanged(int l, final int t, int oldl, final int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Between the ends only the direction is recorded. At either end the handle is re-enabled,
		// the scroll loop is stopped, and the icon, line and isDown are set for the next tap.
		if(t > 0 && t < frame1_H){
			if(oldt < t)isDown = true;
			else isDown = false;
		}else{
			handle.setEnabled(true);
			handler.obtainMessage(0,-100,0).sendToTarget();
			if(t <= 0){
				handle.setImageResource(R.drawable.report_more);
				line.setVisibility(View.VISIBLE);
				isDown = true;
			}else {
				handle.setImageResource(R.drawable.report_less);
				line.setVisibility(View.INVISIBLE);
				isDown = false;
				// onShow receives false, since isDown was just cleared, and only after a handle
				// tap.
				if(onShowLis != null && handlOnClicked){
					onShowLis.onShow(isDown);
				}
				handlOnClicked = false;
			}
		}
	}
	
	public void setOnShowListener(OnShowListener onShowLis) {
		this.onShowLis = onShowLis;
	}
	
	public interface OnShowListener{
		public void onShow(boolean down);
	}
}
