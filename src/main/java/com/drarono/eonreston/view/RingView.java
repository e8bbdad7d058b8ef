/*
 * Draws sleep segments as blurred arcs of a ring, each colored by its sleep level through a radial
 * gradient. setInfos stores the list and starts a thread that calls dispose on every SleepInfo
 * with the time settings; when that finishes, a Handler message sets disposed and requests a
 * redraw. draw paints only when the list is non-empty and disposed is set. It clears an off-screen
 * bitmap, draws each arc into it from the segment's own begin angle, trims the arcs at one full
 * turn, copies the bitmap to the screen and calls onOver. getAnimDuration turns the total arc
 * angle into 3 ms per degree.
 */
package com.drarono.eonreston.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.SleepInfo;
import com.drarono.eonreston.utils.DensityUtil;

import java.util.List;

/**
 * 自定义Android 睡眠时间环形view
 */
public class RingView extends View {

  /**
   * Shared with the RingViewRun thread, which rewrites each element in place before draw uses it.
   */
  List<SleepInfo> info;
  private Paint paint;
  private BlurMaskFilter mBlur;
  /**
   * When true, beginRun skips its redraw request.
   */
  private boolean isAnima = false;
  private int w = 200;
  private int h = 200;
  private int ringWidth = 40;
  /**
   * Set only after the background dispose pass finishes, and cleared by each setInfos. draw shows
   * nothing while it is false.
   */
  private boolean disposed = false;
  int infoIndex = 0;
  /**
   * With sweep at 20, this gives 60 / 20 = 3 ms of animation per degree of arc.
   */
  private int invaliDuration = 60;        // 每sweep角度对应的动画时长
  private float sweep = 20;
  public int sleepAllTime = 0;         // 睡眠总时间

  private OnAnimRingListener listener;

  /**
   * Arcs are drawn here first and then copied to the screen, so the CLEAR and LIGHTEN modes act
   * only on this layer.
   */
  private Bitmap mBitmap;              //离屏绘制用的位图
  private Canvas mCanvas;
  private Paint mBitmapPaint;
  Resources res;
  RectF oval;

  /**
   * 构造函数
   * 读取尺寸属性，初始化画布与画笔
   *
   * @param context
   * @param attrs
   */
  public RingView(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.Ring);
    // Index 0 is read as the height and index 1 as the width, both defaulting to 100, and both are
    // then passed through dip2px.
    int Height = (int) typedArray.getDimension(0, 100);
    int Width = (int) typedArray.getDimension(1, 100);
    int Ring_Width = 60;
    ringWidth = DensityUtil.dip2px(context, Ring_Width);
    w = DensityUtil.dip2px(context, Width);       //view的描述尺寸
    h = DensityUtil.dip2px(context, Height);

    // The initial bitmap uses the attribute size, and onSizeChanged replaces it with one matching
    // the real view size.
    mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);  //定义Bitmap对象
    mCanvas = new Canvas(mBitmap);                // 定义一个画布
    mBitmapPaint = new Paint(Paint.DITHER_FLAG);     //定义一支画笔
    res = context.getResources();                 //获取Resources对象
    oval = new RectF();
    setPaint(ringWidth);

    // Bound to the looper of the thread that constructs the view, so background work hands its
    // results back through it.
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
          case 0:
            // Message 0 marks the data ready and requests a redraw. Message 1 only redraws and
            // leaves disposed unchanged.
            disposed = true;
            RingView.this.postInvalidate();
            break;
          case 1:
            RingView.this.invalidate();
            break;
          default:
            break;
        }

      }
    };

    typedArray.recycle();
  }

  /**
   * 状态变化监听器控制，Anima
   */
  public interface OnAnimRingListener {
    void onStart();

    void onChange(int timeInfo);

    void onOver();
  }

  public void setIsAnima(boolean anima) {
    isAnima = anima;
  }

  public void setOnAnimRingListener(OnAnimRingListener listener) {
    this.listener = listener;
  }

  /**
   * 获取动画所持续时间
   *
   * @param info 睡眠数据
   * @return 动画时长
   */
  public int getAnimDuration(List<SleepInfo> info) {
    int tempDuration = 0;
    int i = 0;
    if (info != null) {
      for (i = 0; i < info.size(); i++) {
        tempDuration += info.get(i).getAngle();
      }
      // Example: angles summing to 360 give 60 * 360 / 20 = 1080 ms. A null or empty list gives 0.
      return (int) (invaliDuration * (tempDuration) / sweep);
    } else {
      return 0;
    }
  }

  public void setInfos(List<SleepInfo> info, boolean isMore12, int timezone,
                       int dst_off) {
    this.info = info;
    if (info != null && info.size() > 0) {
      // Insets the oval by half the stroke so the ring stays inside the view. draw recomputes it
      // with an extra 5 dp.
      oval.left = (ringWidth / 2);
      oval.top = (ringWidth / 2);
      // Uses the current view size. Before layout getWidth() is 0, so the oval has a negative
      // width and setShader falls back to a radius of 11.
      oval.right = getWidth() - oval.left;
      oval.bottom = getHeight() - oval.top;
      setShader(info.get(0).getLevel());
    }
    disposed = false;
    // Each call starts a new thread working on the list just passed in.
    Thread thread = new Thread(new RingViewRun(isMore12, timezone, dst_off));
    thread.start();
  }

  /**
   * 开始绘制
   */
  public void beginRun() {
    // draw still shows nothing until disposed is set, so this redraw only takes effect after the
    // dispose pass.
    if (!isAnima) {
      postInvalidate(); // not anima post
    }
    if (listener != null) {
      listener.onStart(); // start
    }
  }

  public RingView(Context context) {
    this(context, null);
  }

  /**
   * 尺寸变化时重建离屏位图
   *
   * @param w
   * @param h
   * @param oldw
   * @param oldh
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {

    super.onSizeChanged(w, h, oldw, oldh);
    // Replaces the bitmap and its canvas so their size matches the view.
    mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    mCanvas = new Canvas(mBitmap);
  }

  private void setShader(int level) {
    int color = 0;
    switch (level) {
      case 0:
        color = res.getColor(R.color.wake);
        break;
      case 1:
        color = res.getColor(R.color.light_sleep);
        break;
      case 2:
        color = res.getColor(R.color.rem_sleep);
        break;
      case 3:
        color = res.getColor(R.color.deep_sleep);
        break;
      default:
        color = res.getColor(R.color.wake);
        break;
    }
    // A negative width comes from an oval computed before layout, and 11 is used instead so the
    // gradient radius is positive.
    float radio = oval.width() / 2;
    if (radio < 0) {
      radio = 11;
    }
   /*************************************************
    *     按睡眠等级颜色设置径向渐变，末端为透明
    * *******************************************/
    RadialGradient sha = new RadialGradient(oval.centerX(), oval.centerY(),
        3 * radio / 2, new int[]{color, color, 0},
        null, Shader.TileMode.CLAMP);
    // With no positions given, the three colors are spread evenly: solid level color out to half
    // of the 1.5-radius span, fading to transparent at its edge, and clamped beyond it.
    paint.setShader(sha);
  }


  @Override
  /**
   * 绘制各睡眠分段的圆弧
   */
  public void draw(Canvas canvas) {
    super.draw(canvas);
    // Draws only once the background dispose pass has set disposed.
    if (info != null && info.size() != 0 && disposed) {

      oval.left = (ringWidth / 2)
          + DensityUtil.dip2px(getContext(), 5);
      oval.top = (ringWidth / 2)
          + DensityUtil.dip2px(getContext(), 5);
      oval.right = getWidth() - oval.left;
      oval.bottom = getHeight() - oval.top;


      // The bitmap is cleared and redrawn before it is copied to the screen, so each draw shows
      // the arcs from the current pass.
      canvas.save();
      // clear mCanvas
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
      // CLEAR wipes the whole bitmap so arcs from earlier passes do not remain.
      mCanvas.drawPaint(paint);
      // draw all mCanvas
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
      float allAngle = 0;
      float beginAngle = info.get(0).getBeginAngle() % 360;
      SleepInfo sleep = null;
      float angle = 0;
      for (int i = 0; i < info.size(); i++) {
        sleep = info.get(i);
        // Each arc gets a fresh gradient in its own level color before it is drawn.
        setShader(sleep.getLevel());
        allAngle += sleep.getAngle();
        angle = sleep.getAngle();
        // Example: angles 200, 100 and 90 give running totals of 200, 300 and 390. The third arc
        // is cut to 90 + 360 - 390 = 60, so the ring stops at one turn.
        if (allAngle > 360) {
          // 超过一圈时只画到360度为止
          angle = sleep.getAngle() + 360 - allAngle;
          mCanvas.drawArc(oval, sleep.getBeginAngle(), angle, false, paint);
          break;
        }
        // Arcs start at each segment's own begin angle rather than at the running total.
        mCanvas.drawArc(oval, sleep.getBeginAngle(), sleep.getAngle(), false,
            paint);
        beginAngle += angle;
      }
      canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
      if (listener != null) {
        // Called after every pass that draws, not only the first.
        listener.onOver(); // end
      }
      canvas.restore();
    }
  }

  /**
   * A stroke-only paint as wide as the ring with a 6 dp normal blur, so the arc edges are soft.
   */
  private void setPaint(int ringWidth) {
    paint = new Paint();
    paint.setAntiAlias(true);         //抗锯齿
    paint.setDither(true);            //抖动
    paint.setStrokeWidth(ringWidth);
    paint.setStyle(Paint.Style.STROKE);

    mBlur = new BlurMaskFilter(DensityUtil.dip2px(getContext(), 6),
        BlurMaskFilter.Blur.NORMAL);
    paint.setMaskFilter(mBlur);      //模糊效果
  }

  public class RingViewRun implements Runnable {
    private boolean isMore12 = false;
    private int timezone = 0;
    private int DST_OFF = 0;

    RingViewRun(boolean isMore12, int timezone, int DST_OFF) {
      this.isMore12 = isMore12;
      this.timezone = timezone;
      this.DST_OFF = DST_OFF;
    }

    /*****************************************************************************
     * 在后台线程中处理睡眠数据，完成后通知重绘
     */
    @Override
    public void run() {
      // Rewrites the shared list in place on this thread. draw waits for disposed before reading
      // it.
      if (info != null && info.size() > 0) {
        SleepInfo sleepInfo = null;
        for (int i = 0; i < info.size(); i++) {
          sleepInfo = info.get(i);
          sleepInfo.dispose(isMore12, timezone, DST_OFF);
          info.set(i, sleepInfo);
        }
      }
      // Sent even for a null or empty list, so disposed is still set and a redraw requested. draw
      // then shows nothing.
      handler.sendEmptyMessage(0);
    }
  }

  private Handler handler;
}
