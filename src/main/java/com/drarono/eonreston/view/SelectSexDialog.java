/*
 * Shows a male/female choice over a blurred snapshot of the calling activity. onCreate draws the
 * activity's window into a downscaled bitmap, limited to the area of its mainbg view. It blurs
 * that bitmap with RenderScript and uses it as the dialog's background, then preselects the radio
 * button for the given sex code. Picking a button reports 1 for male or 2 for female to the
 * OnSelectedListener and closes the dialog 100 ms later through the handler.
 */
package com.drarono.eonreston.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.ActivityUtil;

public class SelectSexDialog extends Dialog {
    private String TAG = getClass().getSimpleName();
    /**
     * Created with the dialog and bound to the looper of the constructing thread; used only for
     * the delayed dismiss.
     */
    private Handler handler = new Handler();
    private RadioGroup rgSex;
    private RadioButton rbMale, rbFemale;
    private Activity mAct;
    private int sex;

    private OnSelectedListener onSelectedListener;

    /**
     * The activity must contain a view with id mainbg, whose screen area onCreate captures for the
     * background.
     */
    public SelectSexDialog(Activity context, int sex,  OnSelectedListener listener) {
        super(context, R.style.SexDialog);
        mAct = context;
        this.sex = sex;
        onSelectedListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_sex);
        rgSex = (RadioGroup) findViewById(R.id.rg_sex);
        rbMale = (RadioButton) findViewById(R.id.rb_male);
        rbFemale = (RadioButton) findViewById(R.id.rb_female);
        Rect mRect = new Rect();
        View mainBg = mAct.findViewById(R.id.mainbg);
        mainBg.getGlobalVisibleRect(mRect);

        View view = mAct.getWindow().getDecorView();
        float scale;
        float deScale = 8;
        // Downscale factor: with a density value of 480 it is 8 * 480 / 320 = 12, so a
        // 1080-pixel-wide area becomes a 90-pixel bitmap. Stretched back to full size, each blur
        // radius then covers many more screen pixels.
        scale = deScale * ActivityUtil.getScreenDenisity(mAct) / 320;
        // Three blur passes run in this order; ScriptIntrinsicBlur accepts radii above 0 and up to
        // 25.
        float[] radius = {5, 3, 2};
        int offset = mRect.top;
        mRect.set(mRect.left, offset, mRect.right, offset + mRect.height());

        // draw the activity's window into a downscaled bitmap and blur it as the dialog background
        Bitmap bmp = Bitmap.createBitmap((int) (mRect.width() / scale),
                (int) (mRect.height() / scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // The scale comes first, so the later translation is in source pixels and puts the area's
        // top-left corner at the bitmap's origin.
        canvas.scale(1 / scale, 1 / scale);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.translate(-mRect.left, -mRect.top);
        view.draw(canvas);
        RenderScript rs = RenderScript.create(mAct);
        Allocation overlayAlloc = Allocation.createFromBitmap(rs, bmp);
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs,
                overlayAlloc.getElement());
        blur.setInput(overlayAlloc);

        for (float r : radius) {
            blur.setRadius(r);
            // Output goes back into the input allocation, so each pass blurs the result of the
            // previous one.
            blur.forEach(overlayAlloc);
        }
        // Copies the blurred pixels back into bmp before the RenderScript context is destroyed.
        overlayAlloc.copyTo(bmp);
        rs.destroy();
        Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0,
                (int) (mRect.width()/scale), (int) (mRect.height()/scale));
        View rootView = findViewById(R.id.root);
        rootView.setBackground(new BitmapDrawable(mAct.getResources(), resizeBmp));
        // Sex codes other than 1 and 2 leave both buttons unchecked.
        if (sex == 1) {
            rbMale.setChecked(true);
        }else if (sex == 2){
            rbFemale.setChecked(true);
        }
        // Attached after preselection, so setting the initial check neither reports a selection
        // nor dismisses.
        rgSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (onSelectedListener != null) {
                    // Any checked id other than rb_male is reported as 2.
                    onSelectedListener.onSelected(checkedId == R.id.rb_male ? 1 : 2);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 100);

            }
        });
    }



    /**
     * Reads the radio group, so it needs onCreate to have run; it stores and returns 1, 2, or 0
     * when nothing is checked.
     */
    public int getSexCode() {
        if (rgSex.getCheckedRadioButtonId() == R.id.rb_male) {
            return sex = 1;
        }else if (rgSex.getCheckedRadioButtonId() == R.id.rb_female) {
            return sex = 2;
        }else {
            return sex = 0;
        }
    }

    /**
     * Receives 1 for male or 2 for female.
     */
    public interface OnSelectedListener {
        void onSelected(int sex);
    }

}
