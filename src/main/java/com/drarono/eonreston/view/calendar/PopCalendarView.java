/*
 * Draws a month calendar over an ImageView background: a row of weekday labels, a six-by-seven
 * grid of day cells whose text color follows a sleep level, and a square highlight on the active
 * day. initCells builds the grid from the MonthDisplayHelper, the active Calendar and the month's
 * record list, and onDraw only paints what was built. setTimeInMillis moves to a month, clears the
 * records and starts popThread, which loads that month's records from SummaryDao off the UI thread
 * and posts them back through setData, which rebuilds the cells and redraws. onLayout sizes the
 * columns from the view width and must run setBlueCells before initCells, because the label row
 * pushes the grid's top margin down. The sizing fields are static, so all instances share the last
 * values written.
 */
package com.drarono.eonreston.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.dao.SummaryDao;
import com.drarono.eonreston.server.DayServer;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.DensityUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeUtill;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.List;

public class PopCalendarView extends ImageView {

    MonthDisplayHelper mHelper;
    private Calendar mRightNow = null;
    private Drawable mWeekTitle = null;
    /**
     * Six rows of seven columns, the most weeks MonthDisplayHelper can span; initCells replaces
     * every entry, and onDraw and onTouchEvent read all of them.
     */
    private Cell[][] mCells = new Cell[6][7];
    private OnCellTouchListener mOnCellTouchListener = null;
    private static float CELL_TEXT_SIZE;

    private static final String TAG = "CalendarView";
    public static final int PREVIOUS_MOUNT = -1;
    public static final int CURRENT_MOUNT = 0;
    public static final int NEXT_MOUNT = 1;

    /**
     * These defaults are replaced by dimension resources in initCalendarView, and CELL_WIDTH is
     * recomputed again on every layout; because the fields are static, one instance's layout
     * changes the sizes seen by the others.
     */
    private static int WEEK_TOP_MARGIN = 5;
    private static int WEEK_LEFT_MARGIN = 40;
    private static int CELL_WIDTH = 58;
    private static int CELL_HEIGH = 53;
    private static int CELL_MARGIN_TOP = 0;
    private static int CELL_MARGIN_LEFT = 39;
    Drawable supperD = null;
    Drawable goodD = null;
    Drawable generalD = null;
    Drawable badD = null;
    Drawable mDecoraClick = null;
    private int drawablePad = 3;
    private int drawablePadTop = 2;
    private int DUCATIONDIFF = 0;
    private Cell mToday = null;
    /**
     * Weekday label cells, filled by setBlueCells during layout, before onDraw paints them.
     */
    private Cell blueCells[] = new Cell[7];
    /**
     * Base offset for the label row; setBlueCells restarts CELL_MARGIN_TOP from it, so repeated
     * layouts don't stack the label height onto the margin.
     */
    private int LAST_MARGON_TOP = 0;
    private Context context;
    /**
     * Records of the displayed month; null while a load is pending or after a month change, and
     * then no cell gets a score.
     */
    private List<DayServer.DataBean> data;
    /**
     * Day to highlight; null until setActiveCalendar is called, and read only by initCells.
     */
    private Calendar activeC;

    /**
     * Cells are not rebuilt here, so the new highlight shows only after the next initCells, for
     * example through setTimeInMillis or setData.
     */
    public void setActiveCalendar(long time){
        activeC=TimeUtill.getCalendar(-100.0f);
        activeC.setTimeInMillis(time);
    }

    public PopCalendarView(Context context) {
        this(context, null);
    }

    public PopCalendarView(Context context, AttributeSet atts) {
        this(context, atts, 0);
    }

    public PopCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // The pads are declared in dip and converted to pixels once here, so later code uses them
        // as pixel values.
        drawablePad = DensityUtil.dip2px(getContext(), drawablePad);
        drawablePadTop = DensityUtil.dip2px(getContext(), drawablePadTop);
        initCalendarView();
    }


    /**
     * popThread hands the month's records over on the UI thread, where the cells are drawn and
     * hit-tested.
     */
    public void setData(List<DayServer.DataBean> data){
            this.data=data;
            // Rebuilding the cells is what copies scores from the new list onto them;
            // postInvalidate then schedules the redraw.
            initCells();
            postInvalidate();
    }

    private void initCalendarView() {
        mRightNow = Calendar.getInstance();
        Resources res = getResources();
        WEEK_TOP_MARGIN = (int) res.getDimension(R.dimen.week_top_margin);
        WEEK_LEFT_MARGIN = (int) res.getDimension(R.dimen.week_left_margin);
        CELL_WIDTH = (int) res.getDimension(R.dimen.cell_width);
        // Cells start square; onLayout later recomputes CELL_WIDTH from the view width but leaves
        // this height as it is.
        CELL_HEIGH = CELL_WIDTH;
        CELL_MARGIN_TOP = (int) res.getDimension(R.dimen.cell_margin_top);
        CELL_MARGIN_LEFT = (int) res.getDimension(R.dimen.cell_margin_left);

        CELL_TEXT_SIZE = res.getDimension(R.dimen.cell_text_size);
        setImageResource(R.drawable.background_calender);
        mWeekTitle = res.getDrawable(R.drawable.calendar_week);
        // The helper starts at the current month with the locale's first day of week, which fixes
        // the column order of the grid.
        mHelper = new MonthDisplayHelper(mRightNow.get(Calendar.YEAR),
                mRightNow.get(Calendar.MONTH), mRightNow.getFirstDayOfWeek());


    }


    /**
     * Weekday label cell with a fixed text color; onDraw recolors only the day cells, not these.
     */
    private class BlueCell extends Cell {
        public BlueCell(String dayOfMon, Rect rect, float s) {
            super(dayOfMon, rect, s, false);
            mPaint.setColor(Color.parseColor("#5FC6FF"));
        }
    }


    /**
     * Days of the previous month shown in row 0; the black set here is replaced in onDraw by the
     * score-based color.
     */
    private class GrayCell extends Cell {
        public GrayCell(int dayOfMon, Rect rect, float s) {
            super(dayOfMon, rect, 0.0f);
            mPaint.setColor(Color.BLACK);
        }
    }

    /**
     * Days of the next month shown in the later rows; the same onDraw recoloring applies.
     */
    private class LTGrayCell extends Cell {
        public LTGrayCell(int dayOfMon, Rect rect, float s) {
            super(dayOfMon, rect, 0.0f);
            mPaint.setColor(Color.BLACK);
        }
    }


    private void setBlueCells() {
        // Restarting from the base offset lets the += h at the end run on every layout without
        // moving the grid further down each time.
        CELL_MARGIN_TOP=LAST_MARGON_TOP;
        String[] weekday = getResources().getStringArray(R.array.WeekDay);
        Paint paint = new Paint();
        paint.setTextSize(CELL_TEXT_SIZE);
        // Ascent is negative, so the line height is its negation plus descent: ascent -30 and
        // descent 8 give h = 38.
        int h = (int) (-paint.ascent() + paint.descent());
        Rect Bound = new Rect(CELL_MARGIN_LEFT, CELL_MARGIN_TOP, CELL_WIDTH
                + CELL_MARGIN_LEFT, CELL_MARGIN_TOP + h);
        for (int i = 0; i < blueCells.length; i++) {
            // R.array.WeekDay must hold at least seven labels, one per column.
            blueCells[i] = new BlueCell(weekday[i], new Rect(Bound),
                    CELL_TEXT_SIZE);
            Bound.offset(CELL_WIDTH, 0);
        }
        // Moves the grid's top edge below the label row, so initCells places row 0 under it.
        CELL_MARGIN_TOP += h;
    }

    private void initCells() {
        int row;
        int col;

        // A day number plus the month it belongs to; the one-argument constructor marks a
        // previous-month day.
        class _calendar {
            public int day;
            public int whichMonth;

            public _calendar(int day, int whichMonth) {
                this.day = day;
                this.whichMonth = whichMonth;
            }

            public _calendar(int day) {
                this(day, PREVIOUS_MOUNT);
            }
        }

        _calendar[][] tmp = new _calendar[6][7];
        for (row = 0; row < tmp.length; row++) {
            int[] disp = mHelper.getDigitsForRow(row);

            for (col = 0; col < disp.length; col++) {
                // Outside days in row 0 belong to the previous month and those in later rows to
                // the next: for a month whose first day falls in column 3, row 0 columns 0 to 2
                // show the previous month's last days.
                if (mHelper.isWithinCurrentMonth(row, col)) {
                    tmp[row][col] = new _calendar(disp[col], CURRENT_MOUNT);
                } else {
                    if (row == 0) {
                        tmp[row][col] = new _calendar(disp[col]);
                    } else {
                        tmp[row][col] = new _calendar(disp[col], NEXT_MOUNT);
                    }
                }
            }
        }
        Calendar today = activeC;
        int thisDay = 0;
        // -1 works as a "no highlight" mark because Calendar months run 0 to 11; it stays -1 when
        // activeC is null or in another month.
        int thisMonth = PREVIOUS_MOUNT;
        // Cleared so the highlight disappears when the shown month isn't activeC's month.
        goodD = null;
        if (today != null
                && mHelper.getYear() == today.get(Calendar.YEAR)
                && mHelper.getMonth() == today.get(Calendar.MONTH)) {
            thisDay = today.get(Calendar.DAY_OF_MONTH);
            thisMonth = today.get(Calendar.MONTH);
        }
        Rect Bound = new Rect(CELL_MARGIN_LEFT, CELL_MARGIN_TOP, CELL_MARGIN_LEFT
                + CELL_WIDTH, CELL_MARGIN_TOP + CELL_HEIGH);
        for (row = 0; row < mCells.length; row++) {
            for (col = 0; col < mCells[row].length; col++) {
                if (tmp[row][col].whichMonth == CURRENT_MOUNT) {
                    mCells[row][col] = col == 0 || col == 6 ? new Cell(
                            tmp[row][col].day, new Rect(Bound), CELL_TEXT_SIZE)
                            : new Cell(tmp[row][col].day, new Rect(Bound),
                            CELL_TEXT_SIZE);
                } else if (tmp[row][col].whichMonth == PREVIOUS_MOUNT) {
                    mCells[row][col] = new GrayCell(tmp[row][col].day,
                            new Rect(Bound), CELL_TEXT_SIZE);
                } else if (tmp[row][col].whichMonth == NEXT_MOUNT) {
                    mCells[row][col] = new LTGrayCell(tmp[row][col].day,
                            new Rect(Bound), CELL_TEXT_SIZE);
                }
                // Each cell gets a copy of the rect before the shared Bound moves one column
                // right.
                Bound.offset(CELL_WIDTH, 0);

                if (thisMonth!=PREVIOUS_MOUNT&&tmp[row][col].day == thisDay
                        && tmp[row][col].whichMonth == CURRENT_MOUNT) {
                    mToday = mCells[row][col];
                    goodD = context.getResources().getDrawable(R.drawable.good_d);
                    // Insets the cell by drawablePad on every side, and drawablePadTop shifts both
                    // the top and bottom edges down by the same amount.
                    goodD.setBounds(mToday.getBound().left + drawablePad,
                            mToday.getBound().top + drawablePad + drawablePadTop
                            , mToday.getBound().right - drawablePad,
                            mToday.getBound().bottom - drawablePad + drawablePadTop);
                    // Shrink the longer side so the highlight is square
                    if (goodD.getBounds().width() - goodD.getBounds().height() > 0) {
                        // Example: bounds 85 wide and 74 high give diff 11, and 11 / 2 = 5 trims
                        // each side to a width of 75, so an odd diff leaves the shape one pixel
                        // off square.
                        int diff = goodD.getBounds().width()
                                - goodD.getBounds().height();
                        goodD.setBounds(goodD.getBounds().left + diff / 2,
                                goodD.getBounds().top,
                                goodD.getBounds().right - diff / 2,
                                goodD.getBounds().bottom);
                    } else {
                        // Equal sides also land here, with diff 0, and keep their bounds.
                        int diff = goodD.getBounds().height()
                                - goodD.getBounds().width();
                        goodD.setBounds(goodD.getBounds().left,
                                goodD.getBounds().top + diff / 2,
                                goodD.getBounds().right,
                                goodD.getBounds().bottom - diff / 2);
                    }
                }
                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        // Start times are in seconds, so they are scaled to milliseconds before
                        // the day of month is taken in the record's own timezone.
                        long startMillis = data.get(i).getSumm().getStartTime() * 1000L;
                        int monthday = TimeUtill.getMontyDayByTime(startMillis
                                , data.get(i).getSumm().getTimezone(),PopCalendarView.CURRENT_MOUNT);
                        // Only current-month cells take a score, and the break keeps the first
                        // matching record when two fall on the same day.
                        if (tmp[row][col].day == monthday
                                && tmp[row][col].whichMonth == PopCalendarView.CURRENT_MOUNT) {
                            mCells[row][col].score = SleepUtil.getSleepLevel(
                                    data.get(i).getSumm().getScore());
                            mCells[row][col].oneStart=data.get(i).getSumm().getStartTime();
                            break;
                        }
                    }
                }
            }
            // Starts the next row: one cell height down and back to the left margin.
            Bound.offset(0, CELL_HEIGH);
            Bound.left = CELL_MARGIN_LEFT;
            Bound.right = CELL_MARGIN_LEFT + CELL_WIDTH;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right,
                         int bottom) {
        // Seven equal columns fill the width between the two side margins: a width of 720 with a
        // margin of 39 gives (720 - 78) / 7 = 91 after integer division.
        CELL_WIDTH = (right - left - CELL_MARGIN_LEFT * 2) / 7;
        DUCATIONDIFF = (CELL_WIDTH - CELL_HEIGH) / 2;
        // Must run before initCells, because it sets the CELL_MARGIN_TOP that the grid starts
        // from.
        setBlueCells();
        initCells();
        super.onLayout(changed, left, top, right, bottom);
        Log.e(TAG, "WEEK_LEFT_MARGIN=" + WEEK_LEFT_MARGIN);
    }


    public void setTimeInMillis(long milliseconds,boolean isNight) {
        // The grid is rebuilt without records first, so the old month's scores don't show while
        // popThread loads; isNight is only stored on the thread.
        mRightNow.setTimeInMillis(milliseconds);
        mHelper = new MonthDisplayHelper(mRightNow.get(Calendar.YEAR),
                mRightNow.get(Calendar.MONTH), mRightNow.getFirstDayOfWeek());
        data = null;
        initCells();
        invalidate();
        new popThread(isNight).start();
    }

    public class popThread extends Thread {
        boolean isNight;
        public popThread(boolean isNight) {
            this.isNight=isNight;
        }
        @Override
        public void run() {
            // Reads mRightNow when the thread runs, not when it was created.
            long time = mRightNow.getTimeInMillis();
            // The month is returned as one number whose last two digits are the month and whose
            // remaining digits are the year, which is why it is split with / 100 and % 100.
            int yearMonth = TimeUtill.Second2Month(TimeUtill.Millis2Second(time), -100, mRightNow.get(Calendar.DST_OFFSET));
            SummaryDao dao = new SummaryDao();
            final List<DayServer.DataBean> lists = dao
                    .getDataBean(yearMonth / 100, yearMonth % 100, SleepApplication
                            .getScreenManager().getCurrentUserMemberID());
            // post hands the list to the UI thread, where setData rebuilds the cells.
            post(new Runnable() {
                @Override
                public void run() {
                    PopCalendarView.this.setData(lists);
                }
            });
        }
    }


    public int getYear() {
        return mHelper.getYear();
    }

    public int getMonth() {
        return mHelper.getMonth();
    }

    /**
     * Clears the scores; the new month's scores appear only after setData is called for it.
     * mRightNow is not moved.
     */
    public void nextMonth() {
        mHelper.nextMonth();
        data = null;
        initCells();
        invalidate();
    }

    public void previousMonth() {
        mHelper.previousMonth();
        data = null;
        initCells();
        invalidate();
    }

    public boolean firstDay(int day) {
        return day == 1;
    }

    public boolean lastDay(int day) {
        return mHelper.getNumberOfDaysInMonth() == day;
    }

    public void goToday() {
        // Uses the helper's two-argument constructor, so the week start is the helper's default
        // rather than mRightNow's first day of week; the record list is kept.
        Calendar cal = Calendar.getInstance();
        mHelper = new MonthDisplayHelper(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH));
        initCells();
        invalidate();
    }

    public Calendar getDate() {
        return mRightNow;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each cell whose hitTest accepts the touch point, truncated to int, is reported on every
        // event action; super's result is returned unchanged.
        if (mOnCellTouchListener != null) {
            for (Cell[] week : mCells) {
                for (Cell day : week) {
                    if (day.hitTest((int) event.getX(), (int) event.getY())) {
                        mOnCellTouchListener.onTouch(day);
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public interface OnCellTouchListener {
        public void onTouch(Cell cell);
    }

    public void setOnCellTouchListener(OnCellTouchListener p) {
        mOnCellTouchListener = p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Cell d : blueCells) {
            d.draw(canvas);
        }
        for (Cell[] week : mCells) {
            for (Cell day : week) {
                // Replaces the color set in each cell's constructor: level 0 or any value outside
                // 1 to 4 gives dark gray, and 1 to 4 give white.
                switch (day.score){
                    default:
                    case  0:
                        day.mPaint.setColor(getResources().getColor(R.color.darkgray));
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        day.mPaint.setColor(getResources().getColor(R.color.white));
                        break;
                }
                day.draw(canvas);
            }
        }

        // The highlight is drawn last, so it sits on top of the day number.
        if (goodD != null)
            goodD.draw(canvas);
    }
}
