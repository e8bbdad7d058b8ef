package com.drarono.eonreston.bean;

/**
 * Mutable holder pairing a device id string with a byte power state and a byte leftPower value.
 * Bytes limit both to -128..127, and the setters store values unchecked.
 */
public class DevicePower {
    private String deviceId;
    private byte powerState;
    private byte leftPower;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public byte getPowerState() {
        return powerState;
    }

    public void setPowerState(byte powerState) {
        this.powerState = powerState;
    }

    public byte getLeftPower() {
        return leftPower;
    }

    public void setLeftPower(byte leftPower) {
        this.leftPower = leftPower;
    }
}
