/*
 * Single-method callback that carries a result code and a payload of any type.
 */
package com.drarono.eonreston.server;

public interface SleepCallBack {
    void sleepCallBack(int rsp, Object data);
}
