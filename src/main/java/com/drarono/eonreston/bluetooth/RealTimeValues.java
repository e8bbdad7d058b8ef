/*
 * Carries one snapshot of real-time readings in public fields that callers set directly. The small
 * counters and flags are held as char and printed as ints by toString, while mRaw, mLeaveTime and
 * type are ints. Every field is a primitive, so the shallow copy made by clone is fully
 * independent of the original, and Serializable lets a snapshot be written out whole.
 */
package com.drarono.eonreston.bluetooth;

import java.io.Serializable;

public class RealTimeValues implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    
    public int type;
    public char mHeartBeat = 0x7f;
    public char mBreath = 0x7f;
    public char mHeartBeatRate = 0;
    public char mBreathRate = 0;
    public char mTurnOver = 0;
    public char mAlarm = 0;
    public char mHeartStop = 0;
    public char mBreathStop = 0;
    public char mLeave = 0;
    public char mBodyMove = 0;

    public int mRaw = 0;
    public int mLeaveTime = 0;

    @Override
    public RealTimeValues clone() {
        try {
            return (RealTimeValues) super.clone();
        } catch (CloneNotSupportedException cns) {
            cns.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "[breath:" + ((int) mBreath) +
                ",heart:" + ((int) mHeartBeat) +
                ",breathRate:" + ((int) mBreathRate) +
                ",heartRate:" + ((int) mHeartBeatRate) +

                ",bodymove:" + ((int) mBodyMove) +
                ",leave:" + ((int) mLeave) +
                ",trunover:" + ((int) mTurnOver) +
                ",breathStop:" + ((int) mBreathStop) +
                ",heartStop:" + ((int) mHeartStop) +
                ",alarm:" + ((int) mAlarm) +
                ",leaveTime:" + mLeaveTime +

                ",Raw:" + mRaw +
                ",type:" + type + "]";
    }
}
