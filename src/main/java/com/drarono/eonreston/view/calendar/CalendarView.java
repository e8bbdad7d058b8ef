/*
 * Draws a 6×7 month grid with a weekday header over a background image, and marks each
 * current-month day that has a sleep record with a drawable. The drawable depends on the score
 * level and on whether apnea or heartbeat pauses were found. setData picks the month and the
 * records, rebuilds the cells and starts a fade-in: a Handler raises alpha by 10 about every 20 ms
 * until 255, and the anim listener is told when it starts and ends. onLayout recomputes the cell
 * width from the view width and rebuilds the header and the grid. A down followed by an up on the
 * same cell is reported to the OnCellTouchListener.
 */
package com.drarono.eonreston.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.server.DayServer;
import com.drarono.eonreston.utils.DensityUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeUtill;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.List;

/**
 * Month calendar view that marks each day with its sleep score and reports touched cells.
 */
public class CalendarView extends ImageView {
    private final static String TAG = "CalendarView";

    /**
     * Values stored in DayInfo.whichMonth. The one-argument DayInfo constructor yields
     * PREVIOUS_MOUNT.
     */
    public final static int CURRENT_MOUNT = 0;
    public final static int PREVIOUS_MOUNT = -1;
    public final static int NEXT_MOUNT = 1;

    //calendar view
    private Calendar mRightNow = null;
    private Drawable mWeekTitle = null;
    /**
     * These dimensions are static, so every CalendarView shares them; initCalendarView and
     * onLayout overwrite them.
     */
    private static int WEEK_TOP_MARGIN = 5;
    private static int WEEK_LEFT_MARGIN = 40;
    /**
     * Indexed [row][column]; rebuilt by initCells whenever the month, the data or the layout
     * changes.
     */
    private Cell[][] mCells = new Cell[6][7];
    private static int CELL_WIDTH = 58;
    private static int CELL_HEIGH = 53;
    private static int CELL_MARGIN_TOP = 0;
    private static int CELL_MARGIN_LEFT = 39;
    private static float CELL_TEXT_SIZE;

    //添加居中间隙，上下
    private int DUCATIONDIFF = 0;

    // use MonthDisplayHelper
    MonthDisplayHelper mHelper;

    //鼠标的经过的格子
    private Cell lastday;

    /**
     * Weekday header cells, taken from R.array.WeekDay, which must have at least 7 entries.
     */
    private Cell[] blueCells = new Cell[7];
    private OnCellTouchListener mOnCellTouchListener = null;

    /**
     * Markers for score levels 4 to 1; the "2" set below is used instead when the day had apnea or
     * heartbeat pauses.
     */
    Drawable supperD = null;
    Drawable goodD = null;
    Drawable generalD = null;
    Drawable badD = null;

    Drawable supperD2 = null;
    Drawable goodD2 = null;
    Drawable ganeralD2 = null;
    Drawable badD2 = null;

    Drawable mDecoraClick = null;
    /**
     * Given in dp and converted by the constructor before use as pixel insets for the markers.
     */
    private int drawablePad = 3;
    private int drawablePadTop = 2;

    /**
     * The down event that hit lastday, replayed to ImageView if the finger later leaves the cell.
     */
    private MotionEvent lastDowneEvent;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private List<DayServer.DataBean> data;

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        supperD = context.getResources().getDrawable(R.drawable.surerb_a);
        supperD2 = context.getResources().getDrawable(R.drawable.goodsuperb_anomaly);

        goodD = context.getResources().getDrawable(R.drawable.good_d);
        goodD2 = context.getResources().getDrawable(R.drawable.good_anomaly);

        generalD = context.getResources().getDrawable(R.drawable.general_b);
        ganeralD2 = context.getResources().getDrawable(R.drawable.general_anomaly);

        badD = context.getResources().getDrawable(R.drawable.bad_c);
        badD2 = context.getResources().getDrawable(R.drawable.bad_anomaly);

        // Both paddings are reassigned here, so they hold pixel values from now on.
        drawablePad = DensityUtil.dip2px(getContext(), drawablePad);
        drawablePadTop = DensityUtil.dip2px(getContext(), drawablePadTop);

        initCalendarView();
    }

    public void setData(long milliseconds, List<DayServer.DataBean> data, int index) {
        // milliseconds only selects the month shown; week start 1 is Calendar.SUNDAY, so column 0
        // is Sunday.
        mRightNow.setTimeInMillis(milliseconds);
        mHelper = new MonthDisplayHelper(mRightNow.get(Calendar.YEAR), mRightNow.get(Calendar.MONTH), 1);
        this.data = data;
        // Cells are rebuilt before the animation flags are set, so the next draw already shows the
        // new scores.
        initCells();

        // The same index is later handed to onOver, letting the listener match the start and end
        // of each fade.
        this.index = index;
        if (calendarAnimL != null)
            calendarAnimL.onStart(index);

        // The fade starts at 1 and gains 10 per message: 1, 11, … 251, 261, which is clamped to
        // 255, so about 26 frames.
        alpha = 1;
        isAnim = true;
        postInvalidate();
    }

    private int index;
    private boolean isAnim = false;

    /**
     * Initialize the CalendarView: reads the cell dimensions, sets the
     * background and builds the month helper from the current time.
     */
    private void initCalendarView() {
        mRightNow = TimeUtill.getCalendar(8.0f);
        Resources res = getResources();
        WEEK_TOP_MARGIN = (int) res.getDimension(R.dimen.week_top_margin);
        WEEK_LEFT_MARGIN = (int) res.getDimension(R.dimen.week_left_margin);
        CELL_WIDTH = (int) res.getDimension(R.dimen.cell_width);
        CELL_HEIGH = (int) res.getDimension(R.dimen.cell_heigh);
        // LAST_MARGON_TOP keeps the unshifted top margin, because setBlueCells moves
        // CELL_MARGIN_TOP down on each call.
        LAST_MARGON_TOP = CELL_MARGIN_TOP = (int) res.getDimension(R.dimen.cell_margin_top);
        CELL_TEXT_SIZE = res.getDimension(R.dimen.cell_text_size);
        // The grid uses the same left margin as the weekday header, so the columns line up.
        CELL_MARGIN_LEFT = WEEK_LEFT_MARGIN;
        setImageResource(R.drawable.background_calender);
        // Until setData is called, the month comes from mRightNow as built above.
        mHelper = new MonthDisplayHelper(mRightNow.get(Calendar.YEAR), mRightNow.get(Calendar.MONTH), 1);
    }

    private class DayInfo {
        public int day;
        /**
         * <code>CURRENT_MOUNT</code> in current month, <code>PREVIOUS_MOUNT</code>
         * in previous month, <code>NEXT_MOUNT</code> in next month.
         */
        public int whichMonth;

        public DayInfo(int d) {
            // -1 equals PREVIOUS_MOUNT.
            this(d, -1);
        }

        public DayInfo(int d, int w) {
            day = d;
            whichMonth = w;
        }
    }

    /**
     * Builds the grid in two passes: first it sorts each digit into previous, current or next
     * month, then it creates the cells with their bounds and scores.
     */
    private void initCells() {
        DayInfo[][] tmp = new DayInfo[6][7];
        for (int i = 0; i < tmp.length; i++) {
            int[] digits = mHelper.getDigitsForRow(i);
            for (int j = 0; j < digits.length; j++) {
                if (mHelper.isWithinCurrentMonth(i, j)) {
                    tmp[i][j] = new DayInfo(digits[j], CURRENT_MOUNT);
                } else {
                    // Days outside the month in row 0 can only come before day 1; in any later row
                    // they belong to the next month.
                    if (i == 0)
                        tmp[i][j] = new DayInfo(digits[j]);
                    else
                        tmp[i][j] = new DayInfo(digits[j], NEXT_MOUNT);
                }
            }
        }

        Calendar today = Calendar.getInstance();
        int selectDay = -1;
        if (mHelper.getYear() == today.get(Calendar.YEAR) && mHelper.getMonth() == today.get(Calendar.MONTH)) {
            selectDay = today.get(Calendar.DAY_OF_MONTH);
        }

        // The rectangle walks right one cell width per column; after each row it moves down one
        // cell height and returns to the left margin.
        Rect mBound = new Rect(CELL_MARGIN_LEFT, CELL_MARGIN_TOP, CELL_WIDTH + CELL_MARGIN_LEFT, CELL_HEIGH
                + CELL_MARGIN_TOP);

        for (int i = 0; i < mCells.length; i++) {
            for (int j = 0; j < mCells[i].length; j++) {
                if (tmp[i][j].whichMonth == CURRENT_MOUNT) {
                    if (j == 0 || j == 6) {
                        mCells[i][j] = new RedCell(tmp[i][j].day, new Rect(mBound), CELL_TEXT_SIZE);
                    } else
                        mCells[i][j] = new Cell(tmp[i][j].day, new Rect(mBound), CELL_TEXT_SIZE);
                } else if (tmp[i][j].whichMonth == PREVIOUS_MOUNT) {
                    mCells[i][j] = new GrayCell(tmp[i][j].day, new Rect(mBound), CELL_TEXT_SIZE);
                } else {
                    mCells[i][j] = new LTGrayCell(tmp[i][j].day, new Rect(mBound), CELL_TEXT_SIZE);
                }
                mBound.offset(CELL_WIDTH, 0);
                // The first record in the list whose start day matches wins; later records for the
                // same day are ignored because of the break. Matching uses the day number alone,
                // and a record's month and year are not checked.
                if (data != null) {
                    for (int r = 0; r < data.size(); r++) {
                        DayServer.DataBean result = data.get(r);
                        // Start times are in seconds; the record's own timezone decides which day
                        // of the month it falls on.
                        long startMillis = result.getSumm().getStartTime() * 1000L;
                        Analysis analysis = result.getAnaly();
                        int day = TimeUtill.getMontyDayByTime(startMillis, result.getSumm().getTimezone(),0);
                        if (tmp[i][j].day == day && tmp[i][j].whichMonth == CURRENT_MOUNT) {
                            mCells[i][j].score = SleepUtil.getSleepLevel(result.getSumm().getScore());
                            // Either count being above zero switches this day to the anomaly
                            // marker in onDraw.
                            if (analysis.getApneaCount() > 0 || analysis.getHeartbeatPauseCount() > 0) {
                                mCells[i][j].isPause = true;
                            }
                            mCells[i][j].startTime = result.getSumm().getStartTime();
                            mCells[i][j].timeZone = (int) result.getSumm().getTimezone();
                            break;
                        }
                    }
                }
            }
            mBound.offset(0, CELL_HEIGH);
            mBound.left = CELL_MARGIN_LEFT;
            mBound.right = CELL_MARGIN_LEFT + CELL_WIDTH;
        }
    }

    private void setBlueCells() {
        // Resetting from LAST_MARGON_TOP keeps repeated layouts from pushing the grid lower each
        // time.
        CELL_MARGIN_TOP = LAST_MARGON_TOP;
        String[] blueWords = getResources().getStringArray(R.array.WeekDay);
        Paint testPaint = new Paint();
        testPaint.setTextSize(CELL_TEXT_SIZE);
        // The header height is the font's full height, e.g. ascent -30 and descent 8 give DH = 38.
        int DH = (int) (-testPaint.ascent() + testPaint.descent());

        Rect mBound = new Rect(CELL_MARGIN_LEFT, CELL_MARGIN_TOP, CELL_WIDTH + CELL_MARGIN_LEFT, CELL_MARGIN_TOP
                + DH);
        for (int i = 0; i < blueCells.length; i++) {
            blueCells[i] = new BlueCell(blueWords[i], new Rect(mBound), CELL_TEXT_SIZE);
            mBound.offset(CELL_WIDTH, 0);
        }
        // The grid built by initCells starts DH below the header.
        CELL_MARGIN_TOP += DH;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Example: width 1080 and margin 40 give (1080 - 80) / 7 = 142. With CELL_HEIGH 120,
        // DUCATIONDIFF = 11, which narrows each marker toward a centred square; if cells are
        // taller than wide it turns negative and widens the marker.
        CELL_WIDTH = (right - left - CELL_MARGIN_LEFT * 2) / 7;
        DUCATIONDIFF = (CELL_WIDTH - CELL_HEIGH) / 2;
        // The header must be built before the grid, since it moves CELL_MARGIN_TOP to where the
        // grid begins.
        setBlueCells();
        initCells();
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * @return The selected year.
     */
    public int getYear() {
        return mHelper.getYear();
    }

    /**
     * @return The selected month.
     */
    public int getMonth() {
        return mHelper.getMonth();
    }

    /**
     * Navigate next month. View will update automatically.
     */
    public void nextMonth() {
        mHelper.nextMonth();
        // The data list belongs to the month shown before, so it is dropped. The view is redrawn,
        // but the listener's onStart is not called.
        data = null;
        initCells();
        invalidate();
    }

    /**
     * Navigate previous month. View will update automatically.
     */
    public void previousMonth() {
        // The records are dropped just as in nextMonth.
        mHelper.previousMonth();
        data = null;
        initCells();
        invalidate();
    }

    /**
     * @param day The calendar day of the month.
     * @return True if param day is first day of month.
     */
    public boolean firstDay(int day) {
        return day == 1;
    }

    /**
     * @param day The calendar day.
     * @return True if param day is last day of month.
     */
    public boolean lastDay(int day) {
        // Checks against the month currently shown, not against mRightNow.
        return mHelper.getNumberOfDaysInMonth() == day;
    }

    /**
     * Update to the month of the current date.
     */
    public void goToday() {
        // Uses the device's local calendar rather than mRightNow, and keeps data, so the current
        // records are matched again against the new month's day numbers.
        Calendar cal = Calendar.getInstance();
        mHelper = new MonthDisplayHelper(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
        initCells();
        invalidate();
    }

    /**
     * @return current date calendar.
     */
    public Calendar getDate() {
        // Returns the internal Calendar itself, which setData overwrites; changing it changes this
        // view's state.
        return mRightNow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Without a listener, or when no cell is hit, false is returned and no further
                // events of this gesture arrive, so UP and MOVE below always find lastday set.
                if (mOnCellTouchListener != null) {
                    for (Cell[] cells : mCells) {
                        for (Cell c : cells) {
                            if (c.hitTest((int) event.getX(), (int) event.getY())) {
                                lastday = c;
                                lastDowneEvent = event;
                                return true;
                            }
                        }
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
                // An UP counts as a tap only if it lands in the cell that got the DOWN.
                if (lastday.hitTest((int) event.getX(), (int) event.getY())) {
                    if (mOnCellTouchListener == null)
                        return true;

                    mOnCellTouchListener.onTouch(lastday);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!lastday.hitTest((int) event.getX(), (int) event.getY())) {
                    // When the finger leaves the cell, the stored DOWN and the current event are
                    // passed to ImageView, and false is returned.
                    super.onTouchEvent(lastDowneEvent);
                    super.onTouchEvent(event);
                    return false;
                }
                break;
            default:
                return super.onTouchEvent(event);
        }
        // Reached for an UP outside the cell and for a MOVE that stays inside it.
        return true;
    }

    /**
     * Set the OnCellTouchListener for <code>CalendarView</code>
     *
     * @param l <code>OnCellTouchListener</code> to this <code>CalendarView</code>.
     */
    public void setOnCellTouchListener(OnCellTouchListener l) {
        mOnCellTouchListener = l;
    }

    /**
     * Used to listen touch event for each cell. <code>CalendarView</code>
     * will call <code>onTouch</code> method if touch event deliver to that
     * <code>Cell</code>
     */
    public static interface OnCellTouchListener {
        public void onTouch(Cell c);
    }

    /**
     * Weekday header text in light blue.
     */
    private class BlueCell extends Cell {
        public BlueCell(String dayOfMon, Rect r, float size) {
            super(dayOfMon, r, size, false);
            mPaint.setColor(Color.parseColor("#5FC6FF"));
        }
    }

    private class GrayCell extends Cell {
        public GrayCell(int dayOfMon, Rect r, float size) {
            super(dayOfMon, r, size);
            // Days outside the month are painted transparent, so those cells show nothing.
            mPaint.setColor(Color.TRANSPARENT);
        }
    }

    private class LTGrayCell extends Cell {
        public LTGrayCell(int dayOfMon, Rect r, float size) {
            super(dayOfMon, r, size);
            mPaint.setColor(Color.TRANSPARENT);
        }
    }

    private class RedCell extends Cell {
        public RedCell(int dayOfMon, Rect r, float size) {
            super(dayOfMon, r, size);
            // Weekend days of the current month are painted white.
            mPaint.setColor(Color.WHITE);
        }
    }

    // Drives the fade-in of the score markers
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            alpha = alpha + 10;
            postInvalidate();
        };
    };

    private int alpha = 1;
    private boolean isClearDraw = true;

    /**
     * The next draw shows only the background, then clears the flag, so the draw after that shows
     * the grid again.
     */
    public void clearDraw() {
        isClearDraw = true;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The flag starts true, so the very first draw shows only the background.
        if (!isClearDraw) {
            Drawable mDecoration = null;

            for (Cell c : blueCells) {
                c.draw(canvas);
            }

            for (Cell[] caArray : mCells) {
                for (Cell c : caArray) {
                    c.draw(canvas);
                    // Levels 1 to 4 come from SleepUtil.getSleepLevel; 0 means no record. Any
                    // other value skips the rest of the loop body for that cell.
                    switch (c.score) {
                        case 0:
                            break;
                        case 4:
                            if (c.isPause())
                                mDecoration = supperD2;
                            else
                                mDecoration = supperD;
                            break;
                        case 3:
                            if (c.isPause())
                                mDecoration = goodD2;
                            else
                                mDecoration = goodD;
                            break;
                        case 2:
                            if (c.isPause())
                                mDecoration = ganeralD2;
                            else
                                mDecoration = generalD;
                            break;
                        case 1:
                            if (c.isPause())
                                mDecoration = badD2;
                            else
                                mDecoration = badD;
                            break;
                        default:
                            continue;
                    }

                    // Example: cell (0,100,142,220), pad 6, padTop 4, DUCATIONDIFF 11 give bounds
                    // (17,110,125,218).
                    if (c.score != 0) {
                        mDecoration.setBounds(c.getBound().left + drawablePad + DUCATIONDIFF, c.getBound().top + drawablePad + drawablePadTop,
                                c.getBound().right - drawablePad - DUCATIONDIFF, c.getBound().bottom - drawablePad + drawablePadTop);
                    }
                    // onOver fires once, when alpha first reaches 255 and a listener is set.
                    // Without a listener isAnim stays true, alpha stays clamped at 255 and no
                    // further messages are posted.
                    if (isAnim) {
                        if (alpha >= 255) {
                            alpha = 255;
                            if (calendarAnimL != null) {
                                isAnim = false;
                                calendarAnimL.onOver(index);
                            }
                        }
                    } else {
                        alpha = 255;
                    }
                    if (c.score != 0) {
                        mDecoration.setAlpha(alpha);
                        mDecoration.draw(canvas);
                    }
                }
            }

            // Scheduling stops once alpha reaches 255 or data is null; nextMonth and previousMonth
            // clear data, so they also end a running fade.
            if (isAnim && alpha < 255 && data != null) {
                handler.sendEmptyMessageDelayed(0, 20);
            }
        } else {
            isClearDraw = false;
        }
    }

    private OnCalendarAnimListener calendarAnimL;
    private int LAST_MARGON_TOP = 0;

    /**
     * onStart is called from setData and onOver from onDraw, both with the index given to setData.
     */
    public interface OnCalendarAnimListener {
        public void onStart(int index);

        public void onOver(int index);
    }

    public void setOnCalendarAnimListener(OnCalendarAnimListener calendarAnimL) {
        this.calendarAnimL = calendarAnimL;
    }
}
