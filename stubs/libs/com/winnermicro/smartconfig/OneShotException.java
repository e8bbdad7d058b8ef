/*
 * Stand-in for the WinnerMicro one-shot Wi-Fi SDK's OneShotException
 * (com.winnermicro.smartconfig), written from its caller in this project (ConfigureLuna2Activity):
 * thrown when the phone's network cannot carry a one-shot setup (no Wi-Fi connection).
 */
package com.winnermicro.smartconfig;

public class OneShotException extends Exception {

	private static final long serialVersionUID = 1L;

	public OneShotException(String message) {
		super(message);
	}
}
