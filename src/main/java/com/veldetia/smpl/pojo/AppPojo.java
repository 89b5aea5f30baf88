package com.veldetia.smpl.pojo;

/**
 * An installed app that may use the network: its uid, package name, label and uplink bytes.
 */
public class AppPojo
{
	private long uplinkBytes;
	private int uid;
	private String packageName;
	private String appName;

	public long getUplinkBytes()
	{
		return uplinkBytes;
	}

	public void setUplinkBytes(long uplinkBytes)
	{
		this.uplinkBytes = uplinkBytes;
	}

	public int getUid()
	{
		return uid;
	}

	public void setUid(int uid)
	{
		this.uid = uid;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}
}
