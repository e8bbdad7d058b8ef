/*
 * Draws a sleep timeline as a blurred ring. Each Bean adds a colored arc whose sweep and level
 * come from SleepInfo records, and moon and sun labels mark the start and end times. setRingData
 * turns a Detail into Beans through setListInfos and setInfos. beginRun then starts a loop: each
 * Handler message moves tempAngle by diffAngle and invalidates, and onDraw redraws the ring into
 * an offscreen bitmap up to tempAngle and posts the next message until the last arc is complete.
 * backRun reverses the sweep, and once it passes the start angle onDraw switches to the score ring
 * drawn by createGradeSleep.
 */
package com.drarono.eonreston.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.bean.SleepInfo;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.DensityUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.TimeUtill;

import java.util.ArrayList;
import java.util.List;

public class DayRingView extends View {
	/**
	 * Size of the offscreen drawing area. The constructor replaces these with the screen width and
	 * 280 dp, and onDraw centers the ring in them rather than in the measured view size.
	 */
	private int w = 200, h = 200;
	/**
	 * Stroke widths in dp of the main ring and the thinner inner score ring, turned into pixels in
	 * the constructor.
	 */
	private int ringWidth = 43, ap_Width = 8;
	/**
	 * Delay in milliseconds before each next animation frame posted from the draw paths.
	 */
	private int initTime = 30;
	private float textSize = 14;
	/**
	 * Full text line height in pixels, used to lift the small AM/PM label a quarter line above the
	 * time baseline.
	 */
	private float textHeight = 0;
	/**
	 * Start and end of the sleep span in degrees, folded by disposeAngle into [-90, 270), where
	 * -90 points up and angles grow clockwise.
	 */
	private float beginAngle = 0, endAngle = 0;

	/**
	 * Angle reached by the last drawn frame. createDaySleep sets it to 0 when a reverse sweep
	 * passes the start, and onDraw reads that as the cue for the score ring.
	 */
	private float angle;
	RectF oval;
	RectF smalOval;
	private Paint paint, ApPaint;
	private Paint textPaint;

	private float pmWidth;

	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Bitmap sun, moon;
	private Paint mBitmapPaint;

	public DayRingView(Context context) {
		this(context, null);
	}

	public DayRingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		ringWidth = DensityUtil.dip2px(context, ringWidth);
		ap_Width = DensityUtil.dip2px(context, ap_Width);
		oralWidth = DensityUtil.dip2px(context, oralWidth);
		int Height = 280;
		w = ActivityUtil.getScreenWidth(getContext());
		h = DensityUtil.dip2px(context, Height);
		diff = DensityUtil.dip2px(context, diff);
		res = context.getResources();
		oval = new RectF();
		smalOval = new RectF();
		paint = setPaint(ringWidth, false);
		ApPaint = setPaint(ap_Width, true);
		textSize = DensityUtil.dip2px(context, textSize);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(textSize / 2);
		// Measured at half size because the AM/PM label is drawn at that size; the full size is
		// restored right after.
		pmWidth = textPaint.measureText("PM");
		textPaint.setTextSize(textSize);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		textHeight = (float) (Math.ceil(fm.descent - fm.ascent) + 2);

		// The buffer is sized from the screen width and fixed height, not from the layout, and is
		// copied to the view at (0, 0).
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		sun = BitmapFactory.decodeResource(getResources(),
				R.drawable.sun_icon);
		moon = BitmapFactory.decodeResource(getResources(),R.drawable.moon_icon);

		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setDither(true);
		mBitmapPaint.setColor(getResources().getColor(R.color.ring_color));
		mBitmapPaint.setStrokeWidth(2);
	}

	/**
	 * Arc segments in drawing order. onDraw draws nothing while this is null.
	 */
	List<Bean> info;

	private Context context;
	Resources res;

	public void setOnAnimRingListener(OnAnimRingListener onAnimRingLis) {
		this.onAnimRingLis = onAnimRingLis;
	}

	private float disposeAngle(float angle) {
		// Java's % keeps the sign, so ang lies in (-360, 360) before folding; e.g. 300 becomes
		// -60, 450 becomes 90 and -100 becomes 260.
		float ang = angle % 360;
		if (ang >= 270)
			ang = ang - 360;
		else if (ang < -90) {
			ang += 360;
		}
		return ang;
	}

	/**
	 * @param beginAngle
	 *            起始角度[-90,270]
	 */
	public void setInfos(List<Bean> list, float beginAngle, float endAngle,
						 String beginStr, String endStr, String beginAM, String endAm) {
		// Kept by reference, so clearAll empties the caller's list too.
		this.info = list;
		this.beginAngle = disposeAngle(beginAngle);
		this.endAngle = disposeAngle(endAngle);
		this.beginStr = beginStr;
		this.endStr = endStr;
		this.beginAm = beginAM;
		this.endAm = endAm;
		this.angle = 0;
		// Needs a non-empty list. Before the first onDraw the oval is empty, so setShader returns
		// without touching the paint.
		setShader(list.get(0).level, false);
	}

	/**
	 * 根据角度angle获取其在radio半径的截点坐标
	 * 
	 * @param radio
	 *            如果为-1则为ring的中心点
	 */
	private Point getPointByAngle(float angle, float radio) {
		if (radio == -1) {
			// Half the oval width plus half the stroke is the outer edge of the ring, because the
			// stroke is centered on the oval.
			radio = oval.width() / 2 + ringWidth / 2;
		}
		// With screen y pointing down, 0 degrees is to the right and 90 is straight down; e.g. -90
		// gives (centerX, centerY - radio).
		float x0 = (float) Math.cos(angle / 180.0 * Math.PI) * radio;
		float y0 = (float) Math.sin(angle / 180.0 * Math.PI) * radio;
		x0 += oval.centerX();
		y0 += oval.centerY();
		Point point = new Point((int) x0, (int) y0);
		return point;
	}

	private String beginStr, endStr;
	private String beginAm, endAm;

	private void drawTime(Point point, boolean isBegin, String strTime,
						  String am, Canvas canvas, float angle) {
		// Reset on every call because the previous call leaves the paint at half size for the
		// AM/PM label.
		textPaint.setTextSize(textSize);
		SleepLog.e("isBegin" + isBegin + ",strTime:" + strTime);
		int pmSpace = DensityUtil.dip2px(getContext(), 3);
		// Icon plus time text width. Together with pmWidth and spacing it gives the full label
		// width, used to shift labels on the left half so they end at the point.
		float textWidth = moon.getWidth()+textPaint.measureText(strTime);
		float pointX = point.x;
		float pointY = point.y;
		// The start label uses the moon icon. Between -90 and 90 it sits above the point;
		// otherwise it moves left by the whole label width, and exactly -90 falls into the last
		// branch.
		if (isBegin) {
			if (angle > -90 && angle < 0) {
					pointY -= moon.getHeight();
			} else if (angle >= 0 && angle < 90) {
					pointY -= moon.getHeight();
			} else if (angle >= 90 && angle < 180) {
					pointX -= (pmWidth + textWidth + pmSpace * 3 / 2);
			} else {
					pointX -= (pmWidth + textWidth + pmSpace * 3 / 2);
			}
			canvas.drawBitmap(moon, pointX, pointY, textPaint);
			// The time baseline is the icon's bottom edge, half a spacing right of the icon.
			canvas.drawText(strTime, moon.getWidth()+pointX+pmSpace/2, moon.getHeight()+pointY, textPaint);
			textPaint.setTextSize(textSize / 2);
			canvas.drawText(am, pointX+textWidth+ pmSpace,
					pointY-textHeight/4 + moon.getHeight(), textPaint);
		} else {
			// The end label uses the sun icon. Upper right moves up one icon height, lower right
			// stays below and right of the point, and the left half moves left, with 180 and above
			// also moving up.
			if (angle >= -90 && angle < 0) {
					pointY -= moon.getHeight();
			} else if (angle >= 0 && angle < 90) {
			} else if (angle >= 90 && angle < 180) {
					pointX -= (pmWidth + textWidth + pmSpace * 3 / 2);
			} else {
					pointX -= (pmWidth + textWidth + pmSpace * 3 / 2);
					pointY -= moon.getHeight();
			}
			canvas.drawBitmap(sun, pointX, pointY, textPaint);
			canvas.drawText(strTime, sun.getWidth()+pointX+pmSpace/2, sun.getHeight()+pointY, textPaint);
			textPaint.setTextSize(textSize / 2);
			canvas.drawText(am, pointX+textWidth+ pmSpace,
					pointY-textHeight/4 + sun.getHeight(), textPaint);
		}
	}

	private boolean isClear = false;

	public void clearAll() {
		// Removing the pending tick stops a running sweep before the data is emptied.
		handler.removeMessages(1);
		if (info == null) {
			info = new ArrayList<DayRingView.Bean>();
		}
		info.clear();
		// onDraw clears the offscreen bitmap before it checks this flag, so the next frame shows
		// nothing; the flag lasts one frame.
		isClear = true;
		postInvalidate();
	}

	public void beginRun() {
		// A forward sweep needs a positive step so tempAngle grows from beginAngle.
		if (diffAngle < 0)
			diffAngle = -diffAngle;
		handler.removeMessages(1);
		sleepRun = true;
		handler.sendEmptyMessageDelayed(1, 30);
		// The first tick is delayed by 30 ms, so these resets are in place before it advances
		// tempAngle; e.g. beginAngle -90 gives frames at -60, -30 and so on.
		tempAngle = beginAngle;
		angle = tempAngle;
		animChangeIndex = 0;
		if (onAnimRingLis != null) {
			onAnimRingLis.onStart();
		}
	}

	public void backRun() {
		// Clearing sleepRun lets onDraw switch to the score ring once the reverse sweep sets angle
		// to 0. The step turns negative so tempAngle shrinks.
		sleepRun = false;
		if (diffAngle > 0)
			diffAngle = -diffAngle;
		handler.sendEmptyMessageDelayed(1, 30);
	}

	int infoIndex = 0;
	public int sleepAllTime = 0;

	private int oralWidth = 235;
	private boolean sleepRun = true;
	/**
	 * Head of the animated sweep in absolute degrees, compared with each segment's end in
	 * createDaySleep.
	 */
	private float tempAngle = -90;
	/**
	 * Each message moves tempAngle one step and redraws. The draw path decides whether to post the
	 * next message, so the loop ends on a frame that posts none.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			tempAngle += diffAngle;
			invalidate();
		};
	};

	/** 动画圆环变化的角度，正负决定方向 */
	private int diffAngle = 30;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private float diff = 10;

	/**
	 * Maps a sleep level to its segment color: -2 is white, 0 to 3 use the wake, light, REM and
	 * deep _50 resources, and any other value is transparent.
	 */
	private int getColor(int level) {
		int color;
		switch (level) {
		case -2:
			color = res.getColor(R.color.white);
			break;
		case 0:
			color = res.getColor(R.color.wake_50);
			break;
		case 1:
			color = res.getColor(R.color.light_sleep_50);
			break;
		case 2:
			color = res.getColor(R.color.rem_sleep_50);
			break;
		case 3:
			color = res.getColor(R.color.deep_sleep_50);
			break;
		default:
			color = res.getColor(R.color.transparent);
			break;
		}
		return color;
	}

	/**
	 * Levels 3 and 4 share one color, 2 has its own, and every other value, negatives included,
	 * uses the bad color. isSmall picks the plain resources, otherwise the _50 ones.
	 */
	private int getLevelColor(int level, boolean isSmall) {
		int color;

		if (isSmall) {
			switch (level) {
			case 4:
			case 3:
				color = res.getColor(R.color.monthring_super);
				break;
			case 2:
				color = res.getColor(R.color.monthring_general);
				break;
			default:
				color = res.getColor(R.color.monthring_bad);
				break;
			}
		} else {
			switch (level) {
			case 4:
			case 3:
				color = res.getColor(R.color.monthring_super_50);
				break;
			case 2:
				color = res.getColor(R.color.monthring_general_50);
				break;
			default:
				color = res.getColor(R.color.monthring_bad_50);
				break;
			}
		}
		return color;
	}

	private void setShader(int level, boolean isScore) {
		int color;
		if (isScore) {
			color = getLevelColor(level, false);
		} else {
			color = getColor(level);
		}
		// The oval is only laid out in onDraw; until then no gradient can be centered and the
		// paint keeps its previous shader.
		if (oval.width() / 2 <= 0)
			return;
		float centerX = oval.centerX();
		float centerY = oval.centerY();
		// The gradient fades from the color to transparent over ringWidth pixels and REPEAT
		// restarts it, so the shade on the ring depends on where its radius falls within one
		// period.
		float radius = ringWidth;
		RadialGradient sha = new RadialGradient(centerX, centerY, radius,
				new int[] { color, 0 }, null, Shader.TileMode.REPEAT);
		paint.setShader(sha);
	}

	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (info != null) {
			// Integer math centers a square whose stroke's outer edge spans oralWidth. E.g. w
			// 1080, h 560, oralWidth 470 and ringWidth 86 give left 348, top 88 and a 384 px oval.
			oval.left = (w - oralWidth) / 2 + ringWidth / 2;
			oval.top = (h - oralWidth) / 2 + ringWidth / 2;
			oval.right = w - oval.left;
			oval.bottom = h - oval.top;
			// Insets the score ring so its thin stroke lies inside the main ring's band; ringWidth
			// 86 and ap_Width 16 give an inset of 43 - 24 = 19 px.
			int ringDiff = ringWidth / 2 - ap_Width * 3 / 2;
			smalOval.left = ringDiff + oval.left;
			smalOval.top = ringDiff + oval.top;
			smalOval.right = oval.right - ringDiff;
			smalOval.bottom = oval.bottom - ringDiff;
			// Every frame is rebuilt from scratch, so each draw path repaints all arcs reached so
			// far.
			mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

			canvas.save();
			if (isClear) {
				canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
				canvas.restore();
				isClear = false;
			} else {
				// angle is 0 with sleepRun false after a reverse sweep passes the start, or after
				// setInfos following a backRun.
				if (angle == 0 && !sleepRun) {// 开始晚上等级圆环动画
					int level = 4;
					createGradeSleep(level);
				} else {
					createDaySleep();
				}
				canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
				canvas.restore();
			}
		}
	}

	private int gradTemp = 30;
	private int gragAngle = 0;
	private OnBackAnimListenr backAnim;

	private void createGradeSleep(int scoreLevel) {// 等级动画
		// Proceeds only while gragAngle is negative. At 0 it reports the start to backAnim and
		// returns without drawing or posting a tick.
		if (gragAngle == 0 && backAnim != null) {
			backAnim.onStart();
		}
		if (gragAngle >= 0)
			return;
		// Each frame widens the counterclockwise sweep by gradTemp degrees. The arcs are drawn
		// before the clamp, and the clamp makes the end test hit exactly -360.
		gragAngle -= gradTemp;
		int color = getLevelColor(scoreLevel, true);
		ApPaint.setColor(color);
		mCanvas.drawArc(smalOval, beginAngle, gragAngle, false, ApPaint);
		setShader(scoreLevel, true);
		mCanvas.drawArc(oval, beginAngle, gragAngle, false, paint);
		if (gragAngle < -360)
			gragAngle = -360;
		// A full turn ends the loop. The pending tick is removed only when backAnim is set, and no
		// new tick is posted.
		if (gragAngle == -360) {
			if (backAnim != null) {
				backAnim.onOver();
				handler.removeMessages(1);
			}
		} else {
			handler.sendEmptyMessageDelayed(1, initTime);
		}
	}

	private OnAnimRingListener onAnimRingLis;
	private int animChangeIndex = 0;

	/**
	 * Walks the segments from beginAngle. It draws each whole arc that ends at or before
	 * tempAngle, then a partial arc up to tempAngle for the first one that passes it, and posts
	 * the next tick. E.g. beginAngle -90, sweeps 60 and 90 and tempAngle 0 draw -90 to -30, then
	 * -30 to 0.
	 */
	private void createDaySleep() {// 创建普通睡眠曲线
		float begin = beginAngle;
		for (int i = 0; i < info.size(); i++) {
			if (i == 0) {
				// Start marker: the label at the ring's outer edge, and a tick line from 10 dp
				// inside the oval out to it.
				Point p = getPointByAngle(begin, -1);
				drawTime(p, true, beginStr, beginAm, mCanvas, beginAngle);
				Point p2 = getPointByAngle(begin, oval.width() / 2 - DensityUtil.dip2px(getContext(), 10));
				mCanvas.drawLine(p2.x, p2.y, p.x, p.y, mBitmapPaint);
			}
			Bean sleep = info.get(i);

			setShader(sleep.level, false);

			if ((sleep.getAngle() + begin) > tempAngle) {
				float ang = tempAngle - begin;
				// Only a reverse sweep reaches here. A tempAngle below beginAngle collapses the
				// arc to zero sweep and sets angle to 0; e.g. beginAngle -90 and tempAngle -100
				// give ang -10, which is reset to 0.
				if (ang + begin < beginAngle) {// 抵达最小角度
					ang = beginAngle - begin;
					angle = 0;
					mCanvas.drawArc(oval, begin, ang, false, paint);
					handler.sendEmptyMessageDelayed(1, initTime);
				} else {
					mCanvas.drawArc(oval, begin, ang, false, paint);
					begin = tempAngle;
					angle = begin;
					handler.sendEmptyMessageDelayed(1, initTime);
					if (onAnimRingLis != null) {
						// The index counts partial frames since beginRun, in either direction.
						onAnimRingLis.onChange(animChangeIndex++);
					}
				}
				break;
			}
			if (i == info.size() - 1) {
				mCanvas.drawArc(oval, begin, sleep.getAngle(), false, paint);
			} else {
				mCanvas.drawArc(oval, begin, sleep.getAngle(), false, paint);
			}
			// Segments are contiguous, so each one starts where the previous one ended.
			begin += sleep.getAngle();
			angle = begin;

			// Reached only when the whole ring fits below tempAngle. The end marker sits at the
			// summed angle, endAngle only picks the label side, and no tick is posted, so the loop
			// stops. onOver fires again on any later redraw.
			if (i == info.size() - 1) {
				Point p1 = getPointByAngle(angle, -1);
				Point p2 = getPointByAngle(angle, oval.width() / 2 - DensityUtil.dip2px(getContext(), 10));
				mCanvas.drawLine(p2.x, p2.y, p1.x, p1.y, mBitmapPaint);
				drawTime(p1, false, endStr, endAm, mCanvas, endAngle);
				if (onAnimRingLis != null) {
					onAnimRingLis.onOver();
				}
			}
		}
	}

	/**
	 * A variant fill that waits 1000 ms per frame, has no lower-bound check for reverse sweeps,
	 * notifies onChange before drawing, and moves begin to tempAngle before drawing the partial
	 * arc.
	 */
	private void createDaySleep1() {
		float begin = beginAngle;
		for (int i = 0; i < info.size(); i++) {
			if (i == 0) {
				Point p = getPointByAngle(begin, -1);
				drawTime(p, true, beginStr, beginAm, mCanvas, beginAngle);
				Point p2 = getPointByAngle(begin, oval.width() / 2 - DensityUtil.dip2px(getContext(), 10));
				if (mBitmapPaint == null)
					return;
				mCanvas.drawLine(p2.x, p2.y, p.x, p.y, mBitmapPaint);
			}
			Bean sleep = info.get(i);
			setShader(sleep.level, false);
			if ((sleep.getAngle() + begin) > tempAngle) {
				float ang = tempAngle - begin;
				begin = tempAngle;
				angle = begin;
				if (onAnimRingLis != null) {
					onAnimRingLis.onChange(animChangeIndex++);
				}
				mCanvas.drawArc(oval, begin, ang, false, paint);
				handler.sendEmptyMessageDelayed(1, 1000);
				break;
			}
			if (i == info.size() - 1) {
				mCanvas.drawArc(oval, begin, sleep.getAngle(), false, paint);
			} else {
				mCanvas.drawArc(oval, begin, sleep.getAngle(), false, paint);
			}
			begin += sleep.getAngle();
			angle = begin;

			if (i == info.size() - 1) {
				Point p1 = getPointByAngle(angle, -1);
				Point p2 = getPointByAngle(angle, oval.width() / 2 - DensityUtil.dip2px(getContext(), 10));
				mCanvas.drawLine(p2.x, p2.y, p1.x, p1.y, mBitmapPaint);
				drawTime(p1, false, endStr, endAm, mCanvas, endAngle);
				if (onAnimRingLis != null) {
					onAnimRingLis.onOver();
				}
			}
		}
	}

	/**
	 * Stroke paint of the given width. The main ring also gets a 4 dp blur; the small score ring
	 * stays sharp.
	 */
	private Paint setPaint(int ringWidth, boolean small) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ringWidth);
		if (!small) {
			BlurMaskFilter mBlur = new BlurMaskFilter(
					DensityUtil.dip2px(getContext(), 4), BlurMaskFilter.Blur.NORMAL);
			paint.setMaskFilter(mBlur);
		}
		return paint;
	}

	/**
	 * One ring segment: angle is its sweep in degrees, and level picks its color through getColor.
	 */
	public static class Bean {
		private float angle;
		private int level;

		public float getAngle() {
			return angle;
		}

		public void setAngle(float angle) {
			this.angle = angle;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

	}

	public void setRingData(Detail detail, int timeStep, int startTime,
							boolean isMore12, float timeZone) {
		// Splits the Detail into SleepInfo records using timeStep and startTime.
		List<SleepInfo> infos = SleepInfo.his2SleepInfos(detail, timeStep,
				startTime);
		setListInfos(infos, isMore12, timeZone);
	}

	/**
	 * 解析infos画圆环
	 */
	private void setListInfos(List<SleepInfo> infos, boolean isMore12,
							  float timeZone) {
		// Stays null for null or empty input. setInfos is then skipped, so the ring keeps its
		// previous data.
		List<Bean> infoList = null;
		float beginAngle = 0f;
		float endAngle = 0f;
		String beginStr = "";
		String beginAm = "";
		String endStr = "";
		String endAm = "";
		float currentResultTimeZone = timeZone;
		int DST_OFF = 0;// 不考虑夏时制

		if (infos != null && infos.size() > 0) {
			infoList = new ArrayList<DayRingView.Bean>();
			for (int i = 0; i < infos.size(); i++) {
				SleepInfo info = infos.get(i);
				// Turns each record into angles for the given time zone before they are read.
				info.dispose(isMore12, currentResultTimeZone, DST_OFF);
				// With a single record both branches run, so it supplies both the start and the
				// end.
				if (i == 0) {
					beginAngle = info.getBeginAngle();
					// Element 0 is drawn as the time, and element 1 as the small label beside it.
					String[] Str = TimeUtill.GetTimeStrByMill(TimeUtill
							.second2Millis(info.getStartTime()), currentResultTimeZone,
							DST_OFF);
					beginStr = Str[0];
					beginAm = Str[1];
				}
				if (i == infos.size() - 1) {
					endAngle = info.getEndAngle();
					String[] Str = TimeUtill.GetTimeStrByMill(TimeUtill
							.second2Millis(info.getEndTime()), currentResultTimeZone,
							DST_OFF);
					endStr = Str[0];
					endAm = Str[1];
				}
				Bean bean = new Bean();
				bean.setLevel(info.getLevel());
				bean.setAngle(info.getAngle());
				infoList.add(bean);
			}
		}

		if (infoList != null && infoList.size() > 0) {
			setInfos(infoList, beginAngle, endAngle, beginStr, endStr, beginAm,
					endAm);
		}
	}

	public void setBackAnimListener(OnBackAnimListenr backAnim) {
		this.backAnim = backAnim;
	}

	/**
	 * Told of the sweep: onStart comes from beginRun, onChange from each partial frame, and onOver
	 * when the ring is complete.
	 */
	public interface OnAnimRingListener {
		/**
		 * 动画即将开始执行
		 */
		public void onStart();

		/**
		 * 正在变化，睡眠的动画
		 * 
		 * @param changePosition
		 * 	            变化序号
		 */
		public void onChange(int changePosition);

		/**
		 * 结束
		 */
		public void onOver();
	}

	/**
	 * Notified by createGradeSleep when the score ring starts and when it completes a full turn.
	 */
	public interface OnBackAnimListenr {
		public void onStart();

		public void onOver();
	}
}
