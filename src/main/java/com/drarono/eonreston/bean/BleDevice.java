/*
 * An abstract SleepDevice that adds an address and an autoStart clock preset to 23:00 on all seven
 * days; each subclass supplies getDeviceType.
 */
package com.drarono.eonreston.bean;

public abstract class BleDevice extends SleepDevice {

    private static final long serialVersionUID = 1L;

    public String address;
    public BaseClock autoStart = new BaseClock((byte) 23); // 自动开启

    public abstract short getDeviceType();

    @Override
    public String toString() {
        return super.toString() + ",address:" + address + "," + autoStart;
    }

}
