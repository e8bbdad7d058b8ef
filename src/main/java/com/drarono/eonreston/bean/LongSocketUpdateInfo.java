/*
 * Carries update info over the long connection: a byte flag for the app and a list of device and
 * version pairs built with addDevices. rankList reorders that list so the deviceState 2 entry sits
 * last.
 */
package com.drarono.eonreston.bean;

import com.drarono.eonreston.utils.GlobalInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述:用于长链接升级信息的传递
 */
public class LongSocketUpdateInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	private byte appNeedUpdate;
	private List<DeviceAndVersion> list;

	public LongSocketUpdateInfo()
	{
		list = new ArrayList<DeviceAndVersion>();
	}

	public void addDevices(DeviceAndVersion item)
	{
		list.add(item);
	}

	// 将nox的升级信息移到集合末尾
	public void rankList()
	{
		// Items with deviceState 2 are removed during the scan; the one held in versionTemp when
		// the scan ends is appended after the rest.
		DeviceAndVersion versionTemp = null;
		for (int i = 0; i < list.size(); i++)
		{

			DeviceAndVersion item = list.get(i);
			if (item.deviceState == 2)
			{// 如果当前是nox则进行记录
				versionTemp = item;
				// 删除当前集合里面的nox数据
				list.remove(i);
			}
		}
		if (versionTemp != null)
		{
			// 追加到最后面
			list.add(versionTemp);
		}
	}

	public static class DeviceAndVersion implements Serializable
	{
		private short deviceState;
		private short updateVerson;
		private String deviceId;

		/**
		 * deviceId is resolved at construction from GlobalInfo.userInfo, so that user info and the
		 * matching device must already be set.
		 */
		public DeviceAndVersion(short deviceType, short updateVersion)
		{
			deviceState = deviceType;
			updateVerson = updateVersion;
			InitDeviceID();
		}

		public void InitDeviceID()
		{
			// State 1 takes the BLE device id and state 2 the nox id; any other state leaves
			// deviceId null.
			switch (deviceState)
			{
			case 1:
				deviceId = GlobalInfo.userInfo.bleDevice.deviceId;
				break;
			case 2:
				deviceId = GlobalInfo.userInfo.nox.deviceId;
				break;
			}
		}

		public short getDeviceState()
		{
			return deviceState;
		}

		public void setDeviceState(short deviceState)
		{
			this.deviceState = deviceState;
		}

		public short getUpdateVerson()
		{
			return updateVerson;
		}

		public void setUpdateVerson(short updateVerson)
		{
			this.updateVerson = updateVerson;
		}

		public String getDeviceId()
		{
			return deviceId;
		}

		public void setDeviceId(String deviceId)
		{
			this.deviceId = deviceId;
		}

	}

	public byte getAppNeedUpdate()
	{
		return appNeedUpdate;
	}

	public void setAppNeedUpdate(byte appNeedUpdate)
	{
		this.appNeedUpdate = appNeedUpdate;
	}

	public List<DeviceAndVersion> getList()
	{
		return list;
	}

	public void setList(List<DeviceAndVersion> list)
	{
		this.list = list;
	}

}
