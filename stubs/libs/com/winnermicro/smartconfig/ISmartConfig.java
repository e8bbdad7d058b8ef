/*
 * Stand-in for the WinnerMicro one-shot Wi-Fi SDK's ISmartConfig (com.winnermicro.smartconfig),
 * written from its caller in this project (ConfigureLuna2Activity): sends the phone's current
 * Wi-Fi name with the given password to a device in setup mode, one round per startConfig call.
 */
package com.winnermicro.smartconfig;

public interface ISmartConfig {

	/**
	 * Sends one round of the credentials. Returns true while sending works (the caller keeps
	 * calling), false when it failed.
	 */
	boolean startConfig(String password) throws OneShotException;

	/** Stops sending and frees the socket. */
	void stopConfig();
}
