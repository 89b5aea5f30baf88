package com.veldetia.smpl.interaction;

import com.veldetia.smpl.pojo.DeviceInfo;

/**
 * Payload of TYPE_DEVICE_INFO_UPDATE: the device info sent as the request body.
 */
public class DeviceInfoRequest
{
	public DeviceInfo info;

	public DeviceInfoRequest(final DeviceInfo info)
	{
		this.info = info;
	}
}
