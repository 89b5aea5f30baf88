package com.veldetia.smpl.pojo;

import java.util.List;

/**
 * Everything a sync or a purchase returns: the packet catalogue, the active and fallback packets,
 * the expiry warning lead time in seconds, the pokes, the client configuration and properties, and
 * the account balance and its postpaid and blocked flags.
 */
public class SyncInfo
{
	private List<Packet> packets;
	private List<ActivePacket> activepackets;
	private List<ActivePacket> fallbackpackets;
	private long expiration_warning;
	private List<Poke> pokes;
	private ClientConfig config;
	private ClientProperties properties;
	private float balance;
	private boolean postpaid;
	private boolean blocked;

	public List<Packet> getPackets()
	{
		return packets;
	}

	public void setPackets(List<Packet> packets)
	{
		this.packets = packets;
	}

	public List<ActivePacket> getActivepackets()
	{
		return activepackets;
	}

	public void setActivepackets(List<ActivePacket> activepackets)
	{
		this.activepackets = activepackets;
	}

	public List<ActivePacket> getFallbackpackets()
	{
		return fallbackpackets;
	}

	public void setFallbackpackets(List<ActivePacket> fallbackpackets)
	{
		this.fallbackpackets = fallbackpackets;
	}

	public long getExpiration_warning()
	{
		return expiration_warning;
	}

	public void setExpiration_warning(long expiration_warning)
	{
		this.expiration_warning = expiration_warning;
	}

	public List<Poke> getPokes()
	{
		return pokes;
	}

	public void setPokes(List<Poke> pokes)
	{
		this.pokes = pokes;
	}

	public ClientConfig getConfig()
	{
		return config;
	}

	public void setConfig(ClientConfig config)
	{
		this.config = config;
	}

	public ClientProperties getProperties()
	{
		return properties;
	}

	public void setProperties(ClientProperties properties)
	{
		this.properties = properties;
	}

	public float getBalance()
	{
		return balance;
	}

	public void setBalance(float balance)
	{
		this.balance = balance;
	}

	public boolean isPostpaid()
	{
		return postpaid;
	}

	public void setPostpaid(boolean postpaid)
	{
		this.postpaid = postpaid;
	}

	public boolean isBlocked()
	{
		return blocked;
	}
}
