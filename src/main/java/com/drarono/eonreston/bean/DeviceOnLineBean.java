/*
 * Mutable holder pairing a device id string with a short state code and a byte online value. A new
 * instance starts with a null id and zeros, and the setters store whatever they are given
 * unchecked.
 */
package com.drarono.eonreston.bean;

public class DeviceOnLineBean {
    private String deviceId;
    private short deviceState;
    private byte online;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public short getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(short deviceState) {
        this.deviceState = deviceState;
    }

    public byte getOnline() {
        return online;
    }

    public void setOnline(byte online) {
        this.online = online;
    }
}
