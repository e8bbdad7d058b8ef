/*
 * Wraps android.util.Log behind a global switch and a single-tag filter. Each level method logs
 * only when isLog is true and tag5 is either empty or equal to the given tag. With isTagConstant
 * set, every line goes out under the fixed TAG, with the caller's tag put in front of the message.
 * The flags and tags are public static fields, so any caller can change the filtering at runtime.
 */
package com.drarono.eonreston.utils;

/**
 * 根据tag定义输出的日志:
 * tag5为标识的TAG(""没有指定tag，输出所有日志)
 */

public class LogCustom {

    /**
     * Fixed tag used for all output when isTagConstant is true.
     */
    private static final String TAG = "pelrerex";
    public static boolean isLog = true; //标识是否显示LOG
    public static boolean isTagConstant = false; // 标识TAG是否显示常量固定:TAG
    public static String tag1 = "";
    public static String tag2 = "";
    public static String tag3 = "";
    public static String tag4 = "";
    public static String tag5 = "";

    /**
     * info级别日志信息
     */
    public static void i(String tag, String msg) {

        // With tag5 set to "Net", i("Net", …) logs and i("UI", …) is dropped; with tag5 empty,
        // everything passes. A null tag throws NullPointerException.
        if ((tag.equals(tag5) || tag5.length() == 0) && isLog) {
            if (isTagConstant) {
                android.util.Log.i(TAG, tag + "   " + msg);
            } else {
                android.util.Log.i(tag, msg);
            }
        }
    }

    /**
     * debug级别日志信息
     */
    public static void d(String tag, String msg) {

        if ((tag.equals(tag5) || tag5.length() == 0) && isLog) {
            if (isTagConstant) {
                android.util.Log.d(TAG, tag + "   " + msg);
            } else {
                android.util.Log.d(tag, msg);
            }
        }
    }

    /**
     * warn级别日志信息
     */
    public static void w(String tag, String msg) {

        if ((tag.equals(tag5) || tag5.length() == 0) && isLog) {
            if (isTagConstant) {
                android.util.Log.w(TAG, tag + "   " + msg);
            } else {
                android.util.Log.w(tag, msg);
            }
        }
    }

    /**
     * error级别日志信息
     */
    public static void e(String tag, String msg) {
        // Same filter as the other levels, at error priority; JsonParser logs device info through
        // here.
        if ((tag.equals(tag5) || tag5.length() == 0) && isLog) {
            if (isTagConstant) {
                android.util.Log.e(TAG, tag + "   " + msg);
            } else {
                android.util.Log.e(tag, msg);
            }
        }
    }

    /**
     * verbose级别日志信息
     */
    public static void v(String tag, String msg) {

        if ((tag.equals(tag5) || tag5.length() == 0) && isLog) {
            if (isTagConstant) {
                android.util.Log.v(TAG, tag + "   " + msg);
            } else {
                android.util.Log.v(tag, msg);
            }
        }
    }

    private static void isTagPrint(String tag) {

        if (tag.equals(tag1) || tag.equals(tag2) || tag.equals(tag3) || (!tag.equals(tag4))) {
        }
    }


}
