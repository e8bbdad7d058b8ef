/*
 * Stores light settings in the shared SleepHelperPerference preferences file: one current mode
 * and, for each mode, a comma-separated record of eight values. putDaySummSet writes the record
 * under the mode's key and makes that mode current. getDaySummSet reads a mode's record, or a
 * built-in default, into seven bytes and keeps the eighth value in the progress field. getProgress
 * therefore reflects only the last getDaySummSet call on the same instance.
 */
package com.drarono.eonreston.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarono.eonreston.ui.SleepApplication;

public class LightSetArgsDao {
    private final String DayModelSet_Model = "DayModelSet_Model";
    private final String DayModelSet_whit_rgb = "DayModelSet_whit_rgb";
    private final String DayModelSet_color_rgb = "DayModelSet_color_rgb";
    private final String DayModelSet_color_cycle = "DayModelSet_whit_cycle";
    public static final byte WhiteModel=0;//白光
    public static final byte ColorModel=1;// 彩光
    public static final byte ColorCycle=2;// 彩光循环

    private SharedPreferences sp;
    /**
     * Stays zero until getDaySummSet has parsed a record.
     */
    private int progress;
    public LightSetArgsDao() {
        sp = SleepApplication.getScreenManager().getSharedPreferences("SleepHelperPerference", Context.MODE_PRIVATE);
    }
    public void putDayModelSet_Model( byte whiteModel)
    {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(DayModelSet_Model, whiteModel);
        editor.commit();
    }
    public int getDayModelSet_Model(){
        return sp.getInt(DayModelSet_Model, 0);
    }
    public void putDaySummSet(byte OpenState,byte showModel,byte colorModel,byte r,byte g,byte b,byte cw,int progress)
    {
        String nowModel="";
        // showModel picks the key, and only 0, 1 and 2 are mapped.
        switch (showModel)
        {
            case  0://白光
                nowModel= DayModelSet_whit_rgb;
                break;
            case  1://彩光
                nowModel= DayModelSet_color_rgb;
                break;
            case  2://彩光循环
                nowModel= DayModelSet_color_cycle;
                break;
        }
        // Field order is open state, mode, color mode, r, g, b, cw, progress. Bytes are written as
        // signed numbers, so a value of 255 passed as a byte is stored as -1 and read back as -1.
        StringBuffer sb= new StringBuffer();
        sb.append(OpenState).append(",");
        sb.append(showModel).append(",");
        sb.append(colorModel).append(",");
        sb.append(r).append(",");
        sb.append(g).append(",");
        sb.append(b).append(",");
        sb.append(cw).append(",");
        sb.append(progress);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(nowModel,sb.toString());
        // Saving a mode's record also makes it the current mode returned by getDayModelSet_Model.
        editor.putInt(DayModelSet_Model, showModel);
        editor.commit();
    }
    public int getProgress(){
        return progress;
    }

    public byte[] getDaySummSet(byte model){
        String defalutData="";
        String nowModel="";
        switch (model)
        {
            case  0://白光
                defalutData="100,0,-1,155,32,93,255,0";
                nowModel= DayModelSet_whit_rgb;
                break;
            case  1://彩光
                nowModel= DayModelSet_color_rgb;
                defalutData="100,0,-1,0,255,255,0,512";
                break;
            case  2://彩色循环
                nowModel= DayModelSet_color_cycle;
                defalutData="100,0,0,0,255,255,0,0";
                break;
        }
        String saveDate=sp.getString(nowModel,defalutData);
        String [] allData=saveDate.split(",");
        // Only seven slots are needed, because the eighth stored value is progress and goes to the
        // field instead.
        byte [] backDate=new byte[7];

        for (int  i=0;i<allData.length;i++){
            if(i==1){
                // Slot 1 always holds the requested mode, whatever the stored text says.
                backDate[i]=model;
                continue;
            }
            // 第8项为进度，不放入返回数组
            if(i==7){
                progress=Integer.valueOf(allData[i]);
                continue;
            }
            // Parsing as a short first accepts defaults such as 255, and the byte cast then wraps
            // them: 255 becomes -1 and 155 becomes -101.
            short showNum=Short.valueOf(allData[i]);
            backDate[i] = (byte) showNum;
        }
        return backDate;
    }
}
