/*
 * Stand-in for the Umeng social SDK's SocializeEntity (com.umeng.socialize.bean), written from its
 * caller in this project (ShareDialog, which only receives it in the share callback): the share
 * service that ran the share.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {

	private final String descriptor;

	public SocializeEntity(String descriptor) {
		this.descriptor = descriptor;
	}

	@Override
	public String toString() {
		return "SocializeEntity[" + descriptor + "]";
	}
}
