/*
 * Shows a dialog with year, month and day wheels for picking a birthday. The chosen date is kept
 * in the birthday field as a year-month-day string, with month and day padded to two digits, and
 * getDate returns it. onCreate parses the incoming string into wheel indexes. A year or month
 * change goes through updateDays, which rebuilds the day range for that month and reformats the
 * date, while a day change reformats it directly. Both buttons dismiss the dialog, and only OK
 * calls the listener set by setOKListener, from which getDate can be read.
 */
package com.drarono.eonreston.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.view.wheelview.NumericWheelAdapter;
import com.drarono.eonreston.view.wheelview.OnWheelChangedListener;
import com.drarono.eonreston.view.wheelview.WheelAdapter;
import com.drarono.eonreston.view.wheelview.WheelView;

import java.util.Calendar;

public class SelectBirthdayDialog extends Dialog implements View.OnClickListener {
    private final static String TAG = SelectBirthdayDialog.class.getSimpleName();
    private WheelView year;
    private WheelView month;
    private WheelView day;
    private Button btnOK;
    private Button btnCancel;
    /**
     * Wheel indexes used when no parseable birthday is given: year index 75 is 25 years before the
     * current year, month index 5 is June and day index 14 is the 15th.
     */
    private int mCurYear = 75;
    private int mCurMonth = 5;
    private int mCurDay = 14;

    private View.OnClickListener okListener;

    private WheelAdapter yearAdapter;
    private WheelAdapter monthAdapter;
    private WheelAdapter dayAdapter;

    /**
     * Holds the caller's string until onCreate runs, then the formatted current selection; both
     * wheel listeners overwrite it.
     */
    private String birthday;

    public SelectBirthdayDialog(Context context, String birthday) {
        super(context, R.style.DateDialog);
        this.birthday = birthday;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.birthday);
        year = (WheelView) findViewById(R.id.year);
        month = (WheelView) findViewById(R.id.month);
        day = (WheelView) findViewById(R.id.day);
        btnOK = (Button) findViewById(R.id.submit);
        btnCancel = (Button) findViewById(R.id.cancel);
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        Calendar calendar = Calendar.getInstance();
        OnWheelChangedListener listener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays(year, month, day);

            }
        };

        int curYear = calendar.get(Calendar.YEAR);
        // Only strings containing a dash are parsed, and anything longer than ten characters keeps
        // just its first ten, so a trailing time part is dropped before splitting into year, month
        // and day.
        if (birthday != null && birthday.contains("-")) {
            if (birthday.length() > 10) {
                birthday = birthday.substring(0, 10);
            }
            String[] strs = birthday.split("-");
            // The year index is the offset from curYear - 100, the first entry of the year
            // adapter: a birth year 34 years ago maps to 100 - 34 = 66. Month and day in the
            // string are 1-based, while wheel indexes are 0-based.
            mCurYear = 100 - (curYear - Integer.valueOf(strs[0]));
            mCurMonth = Integer.valueOf(strs[1]) - 1;
            mCurDay = Integer.valueOf(strs[2]) - 1;
        }
        LogUtil.showMsg(TAG + " birthday:" + birthday + ",mCY:" + mCurYear + ",mCM:" + mCurMonth + ",mCD:" + mCurDay);
        // The year wheel covers the last 100 years plus the current one, 101 entries in all.
        yearAdapter = new NumericWheelAdapter(curYear - 100, curYear);
        year.setAdapter(yearAdapter);

        year.setCurrentItem(mCurYear);
        year.setVisibleItems(7);
        year.addChangingListener(listener);

        monthAdapter = new NumericWheelAdapter(1, 12);
        month.setAdapter(monthAdapter);
        month.setCurrentItem(mCurMonth);
        month.setVisibleItems(7);
        month.addChangingListener(listener);

        // Fills the day wheel for the initial year and month before the day index is chosen.
        updateDays(year, month, day);

        day.setVisibleItems(7);
        day.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                Calendar calendar = Calendar.getInstance();
                // Rebuilds the year from the wheel index the same way updateDays does: curYear -
                // 100 + index.
                int mYear = calendar.get(Calendar.YEAR) - 100
                        + year.getCurrentItem();
                int mMonth = month.getCurrentItem() + 1;
                int mDay = day.getCurrentItem() + 1;
                // Only the string changes here, because the day range depends on year and month
                // alone and so needs no updateDays call.
                birthday = mYear + "-" + (mMonth < 10 ? "0" + mMonth : mMonth) + "-" + (mDay < 10 ? "0" + mDay : mDay);
            }
        });
        // Selected once its listener is attached, so the date handed back carries this day.
        day.setCurrentItem(mCurDay);
    }

    /**
     * 根据当前的年月，更新日期
     */
    private void updateDays(WheelView year, WheelView month, WheelView day) {
        Calendar calendar = Calendar.getInstance();
        // start from the 1st so a short month does not roll over into the next one
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 100
                + year.getCurrentItem());
        calendar.set(Calendar.MONTH, month.getCurrentItem());
        // Days in the selected month, for example 28 or 29 for February depending on the year.
        int maxDays = calendar.getActualMaximum(Calendar.DATE);
        dayAdapter = new NumericWheelAdapter(1, maxDays);

        // Keeps the chosen day inside the new month: day 31 followed by a switch to a 30-day month
        // becomes 30, which is index 29.
        int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
        day.setCurrentItem(curDay - 1, true);
        day.setAdapter(dayAdapter);
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = month.getCurrentItem() + 1;
        int mDay = day.getCurrentItem() + 1;
        // Month and day are padded to two digits, so month 6 and day 5 give "-06-05".
        birthday = mYear + "-" + (mMonth < 10 ? "0" + mMonth : mMonth) + "-" + (mDay < 10 ? "0" + mDay : mDay);
    }

    /**
     * Holds the wheel selection once onCreate has run; before that it returns the string passed to
     * the constructor.
     */
    public String getDate() {
        return birthday;
    }

    @Override
    public void onClick(View v) {
        // Dismisses on either button, and the OK listener runs after dismissal while birthday
        // still holds the selection.
        dismiss();
        if (v == btnOK) {
            if (okListener != null) {
                okListener.onClick(v);
            }
        }
    }

    public void setOKListener(View.OnClickListener okListener) {
        this.okListener = okListener;
    }
}
