/*
 * Records float samples into a timestamped .act file under PelrerexTest on external storage. Calls
 * go beginSleep to create the file, begin to open an appending stream, sleeping to write samples,
 * then endSleep to close it. sleeping and endSleep do nothing while no stream is open.
 */
package com.drarono.eonreston.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 做app自身的测试用时，生成的数据文件
 */

public class AppSleepTestFile {
    private File file;
    private FileOutputStream fos;
    public void beginSleep() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = dateFormat.format(new Date());

        // The name joins the local start time and the user's nickname, as
        // Android_<yyyyMMdd_HHmmss>_<nickname>.act.
        String fileName = "Android" + "_" + date + "_" + GlobalInfo.userInfo.nickname
                + ".act";
        file = FileUtil.createFile(Environment.getExternalStorageDirectory() + "/" + "PelrerexTest/", fileName);
    }

    public void begin() {
        try {
            // Opened in append mode, so calling begin again after endSleep adds to the same file;
            // if opening fails, fos is not assigned.
            fos = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void sleeping(float... data) {
        if (fos != null) {
            try {
                for (int i = 0; i < data.length; i++) {
                    // Each float becomes four bytes, and the stream is flushed after every value.
                    fos.write(float2byteArray(data[i]));
                    fos.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void endSleep() {
        if (fos != null) {
            try {
                fos.flush();
                fos.close();
                fos = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private byte[] float2byteArray(float value) {
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.BIG_ENDIAN);//大端模式，默认
        buf.putFloat(value);
        byte[] data = buf.array();
        // Reversing the big-endian bytes gives little-endian order; for example 1.0f (3F 80 00 00)
        // is written as 00 00 80 3F.
        return dataValueRollback(data);//回滚数据
    }

    /**
     * 将数据进行回滚
     */
    private static byte[] dataValueRollback(byte[] datas) {
        // Builds a new reversed array and leaves the input unchanged.
        int size = datas.length;
        ArrayList<Byte> temp = new ArrayList<>(size);
        for (int i = size - 1; i >= 0; i--) {
            temp.add(datas[i]);
        }
        byte[] dd = new byte[size];
        for (int i = 0; i < size; i++) {
            dd[i] = temp.get(i).byteValue();
        }
        return dd;
    }
}
