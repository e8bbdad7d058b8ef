/*
 * Wraps a ScrollView around a vertical LinearLayout whose first child is a pull-down header,
 * hidden by a negative top padding equal to its measured height. Content goes below the header
 * through addChild. While the view is scrolled to the top, touch moves shift the header padding by
 * a third of the finger travel. On release, that padding decides whether the header slides back
 * out of sight or settles at 0 to refresh. The slide runs on a new thread that posts each step to
 * a Handler, which also drives the loading animation and the success text; touch handling stays
 * off through canAble(false) until the header is hidden again.
 */
package com.drarono.eonreston.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.SleepLog;

/**
 * ScrollView 下拉刷新 控件封装
 */
public class Pull2RefreshView extends ScrollView {

  private final String TAG = Pull2RefreshView.class.getSimpleName();

  /**
   * Finger travel is divided by this, so a 300 px drag moves the header 100 px.
   */
  private final static int RATIO = 3;   //手指滑动距离与头部下移距离的比例

  private LinearLayout innerLayout;
  private View headView;
  private ImageView head_img;
  private TextView head_txt;
  private AnimationDrawable animLoading;//载入图片变换动画添加

  /**
   * The Y of the last down event, or of the last move while scrolled away from the top, so the
   * pull only starts counting once the top is reached.
   */
  private int startY;
  /**
   * The measured header height. -headContentHeight is the hidden padding and the target when
   * collapsing.
   */
  private int headContentHeight;
  private int headContentWidth;
  /**
   * The header image height, read from its layout params on every layout and used as the base in
   * initView.
   */
  private int imgHeight; //图片高度
  /**
   * When false, onTouchEvent skips all header handling.
   */
  private boolean isAble = true;    //是否能够滑动，默认条件是可以滑动
  /**
   * Message codes for handler. Release_Top carries the new header padding in obj, while
   * Pull2Refresh and Release_Hander are accepted but do nothing.
   */
  private final byte Pull2Refresh = 1;    //下拉刷新
  private final byte Release_Hander = 2;  //释放刷新
  private final byte Release_Top = 3;     //滚回顶部
  private final byte Refreshing = 4;      //正在刷新
  private final byte RefreshSuccess = 5;     //刷新完成
  private final byte RefreshSuccess2Back = 6;   //刷新完成后，头部收回

  /**
   * The target padding for the current slide: 0 to stay open and refresh, or -headContentHeight to
   * hide.
   */
  private int HeadViewMove2Line = 0;//headerView上升到view的位置
  /**
   * The current padding during a slide, lowered by depNum per step on the background thread.
   */
  private int HeadViewBeginLine = 0;//headerView开始移动的位置

  /**
   * The padding change per slide step, in pixels.
   */
  private final byte depNum = 10;//每次回收移动的步长
  private final int SleepTime = 200;

  /********************************************************
   * 构造方法
   * 功能描述：加载头部布局，初始化各项
   ********************************************************/
  public Pull2RefreshView(Context context, AttributeSet attrs) {
    super(context, attrs);
    //实例化view
    init(context);
  }

  private void init(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    //innerLayout全部内容（headView & content）
    innerLayout = new LinearLayout(context);
    LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    innerLayout.setLayoutParams(innerParams);  //setLayoutParams参数设置到LayoutParams
    innerLayout.setOrientation(LinearLayout.VERTICAL);

    //headView  (headView 头部)
    headView = inflater.inflate(R.layout.header_pull2refresh, null);
    head_img = (ImageView) headView.findViewById(R.id.iv_head_pull2refresh);

    head_txt = (TextView) headView.findViewById(R.id.tv_head_pull2refresh);


    // Measures the header before it is attached, so its height is known for the hiding padding.
    measureView(headView);
    headContentWidth = headView.getMeasuredWidth();
    headContentHeight = headView.getMeasuredHeight();
    // A top padding of minus the full height pushes the header's content above the top edge of the
    // view.
    headView.setPadding(0, -1 * headContentHeight, 0, 0);
    headView.invalidate();     // headView隐藏在顶部

    innerLayout.addView(headView);
    addView(innerLayout);

  }

  /*****************************************************************************************************
   * 根据下拉距离调整头部图片高度，最多增加30
   ****************************************************************************************************/
  private void initView(int curY) {
    // Clamps the growth so that any pull of 30 or more adds exactly 30. For example, imgHeight 80
    // with curY 45 gives 110.
    if(curY >=30)
      curY = 30;
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) head_img
        .getLayoutParams();
    lp.height = imgHeight + curY;
    Log.e("View", "lp.height" + lp.height);
    head_img.setLayoutParams(lp);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) head_img
        .getLayoutParams();
    imgHeight = lp.height;
  }

  /********************************************************************
   * 头部回收
   * 功能描述：设定头部目标位置，在新线程中逐步移动头部
   * toHead为true时收回到隐藏位置，否则停在顶部并开始刷新
   *********************************************************************/
  private void release2top(boolean toHead) {
    if (toHead == true) {
      HeadViewMove2Line = -1 * headContentHeight;
    } else {
      HeadViewMove2Line = 0;
    }
    // The slide starts from the padding the header has right now, for example where the finger
    // released it.
    HeadViewBeginLine = headView.getPaddingTop();
    // Each call starts a new thread, and the Runnable reads the two shared fields set just above.
    new Thread(run).start();
  }

  /*****************************************************************
   * 滑动是否允许刷新控制接口
   * 功能描述：实现刷新发生时，禁止滑动；刷新完成恢复后，启动状态；
   *****************************************************************/
  public void canAble(boolean state) {
    SleepLog.e(TAG, "状态情况：" + state);
    isAble = state;
    // Also disables the view itself, not only the header handling.
    this.setEnabled(state);
  }

  /**************************************************************
   * 子View测量
   * 功能描述：测量headView的尺寸
   *
   * @param child
   **************************************************************/
  private void measureView(View child) {
    ViewGroup.LayoutParams lp = child.getLayoutParams();
    if (lp == null)
      lp = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
          LayoutParams.WRAP_CONTENT);

    // The width spec is derived from a zero parent spec, so no real parent size constrains the
    // width.
    int cWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
    int cHeightSpec;
    // A positive fixed height is measured exactly. Wrap or match heights get an unspecified spec,
    // so the header reports its natural height.
    if (lp.height > 0) {
      cHeightSpec = MeasureSpec.makeMeasureSpec(lp.height,
          MeasureSpec.EXACTLY);
    } else {
      cHeightSpec = MeasureSpec.makeMeasureSpec(0,
          MeasureSpec.UNSPECIFIED);
    }
    child.measure(cWidthSpec, cHeightSpec);   //重新计算view
  }

  /**************************************************************
   * On屏幕控制事件发生
   * 功能描述：执行滑动motion方法
   * 第一步：按下时记录初始值
   * 第二步：移动时下拉头部，抬起时回收头部或开始刷新
   **************************************************************/
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (isAble == true) {
      switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
          this.startY = (int) ev.getY();
          break;
        case MotionEvent.ACTION_MOVE:
          // Pulls only while the view is at the top. When scrolled, the start point keeps
          // following the finger, so the pull begins at zero once the top is reached.
          if (getScrollY() > 0) {
            this.startY = (int) ev.getY();
            break;
          }
          int nowY = (int) ev.getY();
          // Example with a 150 px header: a 300 px drag gives curY 100 and padding -50, so the
          // header is half shown. A 600 px drag gives curY 200 and padding 50, which is past fully
          // shown.
          int curY = (nowY - startY) / RATIO;
          int addY = curY - headContentHeight;//头部完全露出时提示“释放刷新”
          headView.setPadding(0, addY, 0, 0);
          // The text switches once the whole header is visible. Nothing in this method sets it
          // back while the finger is still down.
          if (addY >= 0) {
            head_txt.setText(R.string.release2refresh);
          }
          break;
        case MotionEvent.ACTION_UP:
          int t = headView.getPaddingTop();
          // A partly shown header slides back to hidden, and a header pulled past fully visible
          // settles at 0 and refreshes. A padding of exactly 0, or a header already hidden,
          // triggers nothing and leaves touch enabled.
          if (t < 0 && t > (-1 * headContentHeight)) {
            // Touch stays disabled for the whole slide and refresh. Release_Top enables it again
            // once the header reaches the hidden line.
            canAble(false);
            release2top(true);
          } else if (t > 0) {
            canAble(false);
            release2top(false);
          }
          break;
      }
    }
    // The event is always passed on, so normal scrolling still works.
    return super.onTouchEvent(ev);
  }

  /**************************************************************************************************
   * 添加children
   *
   * @param child
   **************************************************************************************************/
  public void addChild(View child) {
    // Children go into the inner layout below the header, since a ScrollView holds only one direct
    // child.
    innerLayout.addView(child);
  }

  /**********************************************************************************
   * 消息接收处理
   * 功能描述：移动头部、播放刷新动画、显示刷新完成
   *********************************************************************************/
  private Handler handler = new Handler() {
    // This Handler is bound to the looper of the thread that constructs the view, so the view
    // changes below run there rather than on the slide thread.
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case Release_Hander:
          break;
        case Refreshing:
          head_img.setBackgroundResource(R.anim.headview_loading);
          head_img.setVisibility(View.VISIBLE);
          head_txt.setText(R.string.updatingData);
          //获得AnimationDrawable对象
          animLoading = (AnimationDrawable) head_img.getBackground();
          animLoading.start();   //开始动画
          break;
        case Pull2Refresh:
          break;
        case RefreshSuccess:
          // Relies on animLoading having been set by an earlier Refreshing message. RefreshSuccess
          // is scheduled only by the Runnable, right after Refreshing.
          animLoading.stop();
          head_img.setVisibility(View.INVISIBLE);
          head_txt.setText(R.string.updateSuccess);
          // Shows the success text for one second before collapsing the header.
          this.sendEmptyMessageDelayed(RefreshSuccess2Back, 1000);
          break;
        case RefreshSuccess2Back:   //收回头部
          release2top(true);
          break;
        case Release_Top:
          int curY = (Integer) msg.obj;
          // Reaching or passing the hidden line ends the cycle: touch is enabled again and the
          // header is reset for the next pull.
          if (curY <= -1 * headContentHeight) {
            canAble(true);
            head_img.setVisibility(View.INVISIBLE);
            head_txt.setText(R.string.pull2Down);
          }
          headView.setPadding(0, curY, 0, 0);
          headView.invalidate();
          break;
      }
    }

  };

  /************************************************************************************
   * Runnable
   * 功能描述：逐步把头部移动到目标位置；
   * 目标位置为0时开始刷新动画，3秒后显示刷新完成
   ***********************************************************************************/
  Runnable run = new Runnable() {
    @Override
    public void run() {

      // Steps are posted back to back with no pause. Example: begin 55 with target -150 posts 45,
      // 35, ..., -145, -155, so the last step can overshoot by up to 9 px, which still meets the
      // hidden-line check.
      while (HeadViewBeginLine > HeadViewMove2Line) {
        HeadViewBeginLine -= depNum;
        handler.obtainMessage(Release_Top, HeadViewBeginLine).sendToTarget();
      }

      // When settling open, refreshing starts once the steps are queued and success follows 3 s
      // later. Collapsing posts nothing more.
      if (HeadViewMove2Line == 0) {
        handler.obtainMessage(Refreshing).sendToTarget();
        handler.sendEmptyMessageDelayed(RefreshSuccess, 1000 * 3);
      }
    }
  };
}
