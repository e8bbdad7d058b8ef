/*
 * Declares native methods backed by a library loaded at class initialization.
 */
package com.pelrerex.pro.rawdata;

public class ParseRawData {

    static {
        System.loadLibrary("PelrerexPro");
    }

    public native void init();

    public native float[] parse(int[] data);

    public native void end();
}
