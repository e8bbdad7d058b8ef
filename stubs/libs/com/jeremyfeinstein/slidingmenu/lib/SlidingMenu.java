/*
 * Stand-in for the SlidingMenu library's SlidingMenu view (com.jeremyfeinstein.slidingmenu.lib),
 * written from its callers in this project (MainActivity): a FrameLayout that holds a menu view
 * behind the content view. Showing the menu slides the content to the right so that behindOffset
 * pixels of it stay visible; a tap on that strip closes the menu again.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** The menu lies on the left of the content (the only mode the app uses). */
	public static final int LEFT = 0;
	/** Touches start a slide only near the edge. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** Touches never start a slide. */
	public static final int TOUCHMODE_NONE = 2;

	private static final int ANIM_DURATION = 250;
	private static final int MARGIN_DP = 48;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private View mBehind;
	private View mAbove;
	private int mMode = LEFT;
	private int mShadowWidth;
	private int mBehindOffset;
	private float mFadeDegree;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mTouchModeBehind = TOUCHMODE_MARGIN;
	private boolean mMenuShowing;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;
	private ValueAnimator mAnimator;
	private final Paint mShadowPaint = new Paint();
	private final int mTouchSlop;
	private final int mMargin;
	private float mDownX, mDownY;
	private boolean mTracking;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMargin = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);
	}

	/** Puts v behind the content, as the menu. */
	public void setMenu(View v) {
		if (mBehind != null) {
			removeView(mBehind);
		}
		mBehind = v;
		addView(v, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		applyOffset(mMenuShowing ? getMenuWidth() : 0);
	}

	/** Puts v above the menu, as the content. */
	public void setContent(View v) {
		if (mAbove != null) {
			removeView(mAbove);
		}
		mAbove = v;
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		applyOffset(mMenuShowing ? getMenuWidth() : 0);
	}

	/**
	 * This stub accepts only LEFT. The library also takes RIGHT and LEFT_RIGHT, which put a menu
	 * on the right or on both sides.
	 */
	public void setMode(int mode) {
		if (mode != LEFT) {
			throw new IllegalArgumentException("only LEFT is supported");
		}
		mMode = mode;
	}

	public void setShadowWidth(int pixels) {
		mShadowWidth = pixels;
		invalidate();
	}

	/** The width of the content strip left visible while the menu shows. */
	public void setBehindOffset(int pixels) {
		mBehindOffset = pixels;
		requestLayout();
	}

	/** How much the menu fades out while closed, 0 (not at all) to 1. */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setTouchModeBehind(int mode) {
		mTouchModeBehind = mode;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		slideTo(true, animate);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		slideTo(false, animate);
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		slideTo(!mMenuShowing, animate);
	}

	private int getMenuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void slideTo(final boolean open, boolean animate) {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		boolean changed = open != mMenuShowing;
		mMenuShowing = open;
		float from = mAbove == null ? 0 : mAbove.getTranslationX();
		float to = open ? getMenuWidth() : 0;
		if (!animate || from == to) {
			applyOffset(to);
			if (changed) {
				notifyListener(open);
			}
			return;
		}
		mAnimator = ValueAnimator.ofFloat(from, to);
		mAnimator.setDuration(ANIM_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyOffset((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean canceled;

			@Override
			public void onAnimationCancel(Animator animation) {
				canceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!canceled) {
					mAnimator = null;
					notifyListener(open);
				}
			}
		});
		mAnimator.start();
	}

	private void notifyListener(boolean open) {
		if (open && mOpenedListener != null) {
			mOpenedListener.onOpened();
		} else if (!open && mClosedListener != null) {
			mClosedListener.onClosed();
		}
	}

	/** Moves the content x pixels to the right and shows/fades the menu to match. */
	private void applyOffset(float x) {
		if (mAbove != null) {
			mAbove.setTranslationX(x);
		}
		if (mBehind != null) {
			int w = getMenuWidth();
			float open = w == 0 ? (mMenuShowing ? 1 : 0) : Math.min(1f, x / w);
			mBehind.setVisibility(open > 0 ? View.VISIBLE : View.INVISIBLE);
			// This stub fades the menu by lowering its alpha. The library instead draws a black
			// layer over the menu, and that layer's opacity rises with fadeDegree as the menu
			// closes.
			mBehind.setAlpha(1f - mFadeDegree * (1f - open));
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(0, widthMeasureSpec);
		int h = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(w, h);
		int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		if (mBehind != null) {
			mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w - mBehindOffset), MeasureSpec.EXACTLY), hSpec);
		}
		if (mAbove != null) {
			mAbove.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mBehind != null) {
			mBehind.layout(0, 0, mBehind.getMeasuredWidth(), b - t);
		}
		if (mAbove != null) {
			mAbove.layout(0, 0, r - l, b - t);
		}
		if (mAnimator == null) {
			applyOffset(mMenuShowing ? getMenuWidth() : 0);
		}
	}

	/** Draws the shadow the content casts on the menu, left of the content's edge. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// This stub draws its own black gradient whenever the shadow width is positive. The
		// library draws a shadow only from a drawable set with setShadowDrawable, and with no
		// drawable it shows none.
		if (mAbove != null && mShadowWidth > 0 && mAbove.getTranslationX() > 0) {
			float right = mAbove.getTranslationX();
			float left = right - mShadowWidth;
			mShadowPaint.setShader(new LinearGradient(left, 0, right, 0, 0x00000000, 0x66000000, Shader.TileMode.CLAMP));
			canvas.drawRect(left, 0, right, getHeight(), mShadowPaint);
		}
	}

	/**
	 * While the menu shows, touches on the visible content strip are taken here (they close the
	 * menu). While it is closed, a right swipe from the left margin opens it, unless the touch
	 * mode above is TOUCHMODE_NONE.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTracking = false;
			if (mMenuShowing && mAbove != null && ev.getX() >= mAbove.getTranslationX()) {
				mTracking = true;
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Any touch mode except TOUCHMODE_NONE acts as the margin mode here. The library also
			// has a full-screen mode, in which a swipe may start anywhere on the content.
			if (!mMenuShowing && mTouchModeAbove != TOUCHMODE_NONE && mDownX <= mMargin) {
				float dx = ev.getX() - mDownX;
				if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
					mTracking = true;
					return true;
				}
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mTracking) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			// Once the finger passes the touch slop, this stub starts the whole open or close
			// animation at once. In the library the content follows the finger and settles open or
			// shut on release.
			if (!mMenuShowing && dx > mTouchSlop) {
				mTracking = false;
				showMenu(true);
			} else if (mMenuShowing && dx < -mTouchSlop && mTouchModeBehind != TOUCHMODE_NONE) {
				mTracking = false;
				showContent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mMenuShowing && Math.abs(ev.getX() - mDownX) <= mTouchSlop) {
				showContent(true);
			}
			mTracking = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			break;
		}
		return true;
	}
}
