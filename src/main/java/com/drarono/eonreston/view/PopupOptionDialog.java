/*
 * Builds a bottom-anchored, full-width menu dialog with one button for each string given to
 * setMenuItems, plus a cancel button. onCreate builds the rows once, so setMenuItems must be
 * called before the dialog is first created; later calls do not rebuild the buttons. A menu click
 * dismisses the dialog and then reports the row's index to OnItemClickListener, while cancel only
 * dismisses.
 */
package com.drarono.eonreston.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.ActivityUtil;

public class PopupOptionDialog extends Dialog {
    private Context mContext;
    private LayoutInflater inflater;
    private LinearLayout contentLayout;
    private Button btnCancel;
    private String[] menuItems;
    private OnItemClickListener onItemClickListener;

    public PopupOptionDialog(Context context) {
        super(context, R.style.PopuDialog);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_popup_option);
        inflater = LayoutInflater.from(mContext);
        contentLayout = (LinearLayout)findViewById(R.id.layout_content);
        btnCancel = (Button)findViewById(R.id.btn_cancel);

        // A null or unset array yields no menu rows, leaving only the cancel button.
        int len = menuItems == null ? 0 : menuItems.length;  //菜单项个数
        for(int i = 0;i<len;i++){
            // Each row is inflated from its own layout and holds a button and a separator view.
            View item = inflater.inflate(R.layout.list_popupoption_item, null);
            Button btnMenu = (Button)item.findViewById(R.id.btn_menu);    //设置循环追加的按钮
            btnMenu.setText(menuItems[i]);
            // Copied into a final local so that each anonymous listener captures its own index.
            final int pos = i;
            btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before the callback runs, so the listener does not need to close
                    // the dialog.
                    PopupOptionDialog.this.dismiss();
                    if(onItemClickListener != null){
                        onItemClickListener.onItemClick(PopupOptionDialog.this, pos);
                    }
                }
            });
            // Hides the separator under the last row only. For items {"A","B","C"}, the line in
            // row 2 is hidden.
            if(i == len-1){
                item.findViewById(R.id.line).setVisibility(View.GONE);
            }
            contentLayout.addView(item);
        }

        // Measured after the rows are added so that the decor view's height includes every row.
        // That height becomes the window height.
        View view = getWindow().getDecorView();
        ActivityUtil.measureView(view);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = view.getMeasuredHeight();
        getWindow().setAttributes(lp);
        getWindow().setWindowAnimations(R.style.popShare);
        getWindow().setGravity(Gravity.BOTTOM);

        btnCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                PopupOptionDialog.this.dismiss();
            }
        });
    }

    /**
     * Stores the reference as given. It is read only in onCreate.
     */
    public void setMenuItems(String[] items){
        this.menuItems = items;
    }


    //将参数传递给接口
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    // 创建接口，实现回调
    public interface OnItemClickListener {
        void onItemClick(PopupOptionDialog dialog, int position);
    }
}
