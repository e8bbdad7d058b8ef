/*
 * Holds the Nox's clock-sleep setting in public fields that callers read and write directly. clone
 * gives a field-by-field copy, so a copy can be edited and then compared with the original through
 * isSame. isSame ignores wifi, so a change of network name alone counts as no change.
 */
package com.drarono.eonreston.bean;

import java.io.Serializable;

/**
 * The Nox's timed sleep mode ("clock sleep"): on or off, its start and end time, and the name of
 * the Wi-Fi network the Nox is on.
 */
public class NoxClockSleep implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public boolean isClockSleep;
	public byte startHour;
	public byte startMinute;
	public byte endHour;
	public byte endMinute;
	public String wifi;

	public NoxClockSleep() {
	}

	@Override
	public NoxClockSleep clone() throws CloneNotSupportedException {
		return (NoxClockSleep) super.clone();
	}

	/**
	 * True when both hold the same switch and times (the Wi-Fi name is not compared); false when
	 * either is null.
	 */
	public boolean isSame(NoxClockSleep a, NoxClockSleep b) {
		if (a == null || b == null) {
			return false;
		}
		return a.isClockSleep == b.isClockSleep && a.startHour == b.startHour
				&& a.startMinute == b.startMinute && a.endHour == b.endHour
				&& a.endMinute == b.endMinute;
	}

	@Override
	public String toString() {
		return "NoxClockSleep [isClockSleep=" + isClockSleep + ", start=" + startHour + ":"
				+ startMinute + ", end=" + endHour + ":" + endMinute + ", wifi=" + wifi + "]";
	}
}
