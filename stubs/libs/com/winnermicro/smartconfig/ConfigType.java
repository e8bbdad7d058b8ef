/*
 * Stand-in for the WinnerMicro one-shot Wi-Fi SDK's ConfigType (com.winnermicro.smartconfig),
 * written from its caller in this project (ConfigureLuna2Activity): how the credentials are sent.
 */
package com.winnermicro.smartconfig;

public enum ConfigType {
	/** The credentials go out in UDP datagrams. */
	UDP
}
