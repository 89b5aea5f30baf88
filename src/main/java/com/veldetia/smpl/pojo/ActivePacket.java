package com.veldetia.smpl.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * A bought packet in the active session: which catalogue packet it is and when it was activated
 * (ISO-8601 UTC). A packet available only to some apps lists their package names.
 */
public class ActivePacket extends PacketCommon
{
	private String packetid;
	private String activation;
	private boolean availableByApps;
	private List<String> appsPackageNames = new ArrayList<>();

	public String getPacketid()
	{
		return packetid;
	}

	public void setPacketid(String packetid)
	{
		this.packetid = packetid;
	}

	public String getActivation()
	{
		return activation;
	}

	public void setActivation(String activation)
	{
		this.activation = activation;
	}

	public boolean isAvailableByApps()
	{
		return availableByApps;
	}

	public void setAvailableByApps(boolean availableByApps)
	{
		this.availableByApps = availableByApps;
	}

	/**
	 * Never null, so callers can call contains on it directly.
	 */
	public List<String> getAppsPackageNames()
	{
		return appsPackageNames != null ? appsPackageNames : new ArrayList<String>();
	}

	public void setAppsPackageNames(List<String> appsPackageNames)
	{
		this.appsPackageNames = appsPackageNames;
	}
}
