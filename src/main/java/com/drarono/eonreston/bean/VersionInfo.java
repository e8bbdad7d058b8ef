/*
 * Serializable holder for current and new version codes and names, update text, file URL, update
 * type and two CRC values.
 */
package com.drarono.eonreston.bean;

import java.io.Serializable;

/**
 * 描述:版本信息
 */
public class VersionInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public float curVerCode;
	public String curVerName;
	public float newVerCode;
	public String newVerName;
	public String updateInfo;
	public String fileUrl;
	public int updateType;
	
	public long crcBin;
	public long crcDes;
	
	public VersionInfo()
	{
		
	}
	
	public void clear()
	{
		curVerCode = 0;
		curVerName = null;
		newVerCode = 0;
		newVerName = null;
		updateInfo = null;
		fileUrl = null;
		// clear sets updateType to -1 rather than the field default 0, so a cleared object differs
		// from a new one.
		updateType = -1;
		
		crcBin = 0;
		crcDes = 0;
	}

	@Override
	public String toString()
	{
		return "curVerCode:" + curVerCode + ",newVerCode:" + newVerCode + ",updateType:" + updateType;
	}
}
