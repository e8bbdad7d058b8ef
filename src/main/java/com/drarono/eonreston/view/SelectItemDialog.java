/*
 * Shows a single-wheel picker in one of three modes: height, weight, or a custom list of labels
 * with a parallel array of int values. onCreate fills the wheel for the mode chosen by the
 * constructor and moves it to the entry that matches the given value. When no entry matches, it
 * falls back to a sex-based default or, in the custom mode, to the first entry. getData maps the
 * wheel position back to a value. Both buttons dismiss the dialog, and only OK calls the listener
 * set by setOKListener.
 */
package com.drarono.eonreston.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.view.wheelview.ArrayWheelAdapter;
import com.drarono.eonreston.view.wheelview.NumericWheelAdapter;
import com.drarono.eonreston.view.wheelview.WheelAdapter;
import com.drarono.eonreston.view.wheelview.WheelView;

public class SelectItemDialog extends Dialog implements View.OnClickListener {
    public static final int TYPE_HEIGHT = 0;
    public static final int TYPE_WEIGHT = 1;
    public static final int TYPE_CUSTOM = 2;

    public static final int MIN_HEIGHT = 100;
    public static final int MAX_HEIGHT = 230;
    public static final int DEFAULT_HEIGHT_MALE = 175;
    public static final int DEFAULT_HEIGHT_FEMALE = 160;
    public static final int MIN_WEIGHT = 20;
    public static final int MAX_WEIGHT = 200;
    public static final int DEFAULT_WEIGHT_MALE = 65;
    public static final int DEFAULT_WEIGHT_FEMALE = 50;
    /**
     * Lookup tables from wheel index to value: 131 heights from 100 to 230 and 181 weight strings
     * from 20 to 200, so index j holds MIN + j. They are filled in onCreate.
     */
    private int[] ITEMS_HEIGHT = new int[MAX_HEIGHT - MIN_HEIGHT + 1];
    private String[] ITEMS_WEIGHT = new String[(MAX_WEIGHT - MIN_WEIGHT + 1)];
    private int type;
    /**
     * Sex code that picks the default when value is not in range: 2 picks the female default, and
     * 1 or any other code picks the male default.
     */
    private int sex;
    private WheelAdapter dataAdapter;
    private WheelView wvData;
    private View.OnClickListener okListener;
    private Button btnOK;
    private Button btnCancel;

    private int titleRes;

    /**
     * Value to preselect; in the custom mode it is matched against value_custom, otherwise against
     * the height or weight range.
     */
    private int value;

    private String[] item_custom;

    private int[] value_custom;

    /**
     * For TYPE_HEIGHT or TYPE_WEIGHT; a type other than the three constants leaves the wheel
     * without an adapter, and getData returns 0.
     */
    public SelectItemDialog(Context context, int type, int sex, int value) {
        super(context, R.style.DateDialog);
        this.type = type;
        this.sex = sex;
        this.value = value;
    }

    /**
     * Custom mode: item supplies the labels shown and values the number returned for each
     * position, so values needs at least as many entries as item.
     */
    public SelectItemDialog(Context context, int titleRes, String[] item, int[] values, int value) {
        super(context, R.style.DateDialog);
        this.type = TYPE_CUSTOM;
        this.titleRes = titleRes;
        this.item_custom = item;
        this.value_custom = values;
        this.value = value;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_heightweight);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        wvData = (WheelView) findViewById(R.id.wv_data);
        btnOK = (Button) findViewById(R.id.submit);
        btnCancel = (Button) findViewById(R.id.cancel);
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // Stays -1 when the given value is not in the list, which selects the fallback below.
        int curIndex = -1;
        if (type == TYPE_HEIGHT) {
            tvTitle.setText(R.string.select_height);
            for (int i = MIN_HEIGHT, j = 0; i <= MAX_HEIGHT; i++, j++) {
                ITEMS_HEIGHT[j] = i;
                // A value of 175 matches at j = 75.
                if (value == i) {
                    curIndex = j;
                }

            }
            // The wheel shows the same 100 to 230 range, so a wheel position is also an index into
            // ITEMS_HEIGHT.
            dataAdapter = new NumericWheelAdapter(ITEMS_HEIGHT[0], ITEMS_HEIGHT[ITEMS_HEIGHT.length - 1]);
            wvData.setAdapter(dataAdapter);
            wvData.setVisibleItems(7);
            if (curIndex != -1) {
                wvData.setCurrentItem(curIndex);
            }else {
                if (sex == 1) {
                    // The default index is the offset from the minimum: 175 - 100 = 75.
                    wvData.setCurrentItem(DEFAULT_HEIGHT_MALE - MIN_HEIGHT);
                } else if (sex == 2) {
                    wvData.setCurrentItem(DEFAULT_HEIGHT_FEMALE - MIN_HEIGHT);
                } else {
                    wvData.setCurrentItem(DEFAULT_HEIGHT_MALE - MIN_HEIGHT);
                }
            }
            wvData.setCyclic(false);
        } else if (type == TYPE_WEIGHT) {
            tvTitle.setText(R.string.select_weight);
            for (int i = MIN_WEIGHT, j = 0; i <= MAX_WEIGHT; i++, j++) {
                ITEMS_WEIGHT[j] = String.valueOf(i);
                if (value == i) {
                    curIndex = j;
                }

            }
            // Weight uses string entries, and getData parses the selected one back to an int.
            dataAdapter = new ArrayWheelAdapter<>(ITEMS_WEIGHT);
            wvData.setAdapter(dataAdapter);
            wvData.setVisibleItems(7);
            if (curIndex != -1) {
                wvData.setCurrentItem(curIndex);
            }else {
                if (sex == 1) {
                    // Offset from MIN_WEIGHT, for example 65 - 20 = 45 for the male default.
                    wvData.setCurrentItem(DEFAULT_WEIGHT_MALE - MIN_WEIGHT);
                } else if (sex == 2) {
                    wvData.setCurrentItem(DEFAULT_WEIGHT_FEMALE - MIN_WEIGHT);
                } else {
                    wvData.setCurrentItem(DEFAULT_WEIGHT_MALE - MIN_WEIGHT);
                }
            }
            wvData.setCyclic(false);//是否可循环滑动
        } else if (type == TYPE_CUSTOM) {
            tvTitle.setText(titleRes);
            // Takes the first position whose value matches, so with duplicate values the later
            // positions are never preselected.
            for (int i = 0 ; i < value_custom.length; i++) {
                if (value == value_custom[i]) {
                    curIndex = i;
                    break;
                }
            }
            dataAdapter = new ArrayWheelAdapter<>(item_custom);
            wvData.setAdapter(dataAdapter);
            wvData.setVisibleItems(7);
            if (curIndex != -1) {
                wvData.setCurrentItem(curIndex);
            }else {
                // An unmatched value starts the wheel on the first label.
                wvData.setCurrentItem(0);
            }

            wvData.setCyclic(true);//是否可循环滑动
        }

    }

    /**
     * Needs onCreate to have run, since wvData and the tables are set there. It translates the
     * wheel position through the table for the current mode, so height position 75 returns 175.
     */
    public int getData() {
        return type == TYPE_HEIGHT ? ITEMS_HEIGHT[wvData.getCurrentItem()] :
                (type == TYPE_WEIGHT ? Integer.valueOf(ITEMS_WEIGHT[wvData.getCurrentItem()])
                        : (type == TYPE_CUSTOM ? value_custom[wvData.getCurrentItem()] : 0));
    }

    @Override
    public void onClick(View v) {
        // Dismisses on either button, then notifies only for OK; the wheel keeps its position, so
        // getData still works.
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
