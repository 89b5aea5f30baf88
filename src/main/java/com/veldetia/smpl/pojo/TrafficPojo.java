package com.veldetia.smpl.pojo;

/**
 * Bytes one app used on one network ("mobile" or "wifi") over the last period (hour, in ms).
 */
public class TrafficPojo
{
	private String packageName;
	private long hour;
	private String network;
	private long usage;

	public String getPackageName()
	{
		return packageName;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	public long getHour()
	{
		return hour;
	}

	public void setHour(long hour)
	{
		this.hour = hour;
	}

	public String getNetwork()
	{
		return network;
	}

	public void setNetwork(String network)
	{
		this.network = network;
	}

	public long getUsage()
	{
		return usage;
	}

	public void setUsage(long usage)
	{
		this.usage = usage;
	}
}
