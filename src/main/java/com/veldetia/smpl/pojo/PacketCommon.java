package com.veldetia.smpl.pojo;

/**
 * Fields shared by catalogue packets (Packet) and active packets (ActivePacket). The duration is a
 * "<n><unit>" string such as "30m", "1h" or "7d"; fuq is the fair usage quota in KB.
 */
public class PacketCommon
{
	private String duration;
	private String type;
	private float cost;
	private float originalCost;
	private int rewards;
	private int refunds;
	private boolean trial;
	private boolean extensible;
	private long fuq;

	public String getDuration()
	{
		return duration;
	}

	public void setDuration(String duration)
	{
		this.duration = duration;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public float getCost()
	{
		return cost;
	}

	public void setCost(float cost)
	{
		this.cost = cost;
	}

	public float getOriginalCost()
	{
		return originalCost;
	}

	public void setOriginalCost(float originalCost)
	{
		this.originalCost = originalCost;
	}

	public int getRewards()
	{
		return rewards;
	}

	public void setRewards(int rewards)
	{
		this.rewards = rewards;
	}

	public int getRefunds()
	{
		return refunds;
	}

	public void setRefunds(int refunds)
	{
		this.refunds = refunds;
	}

	public boolean isTrial()
	{
		return trial;
	}

	public void setTrial(boolean trial)
	{
		this.trial = trial;
	}

	public boolean isExtensible()
	{
		return extensible;
	}

	public void setExtensible(boolean extensible)
	{
		this.extensible = extensible;
	}

	public long getFuq()
	{
		return fuq;
	}

	public void setFuq(long fuq)
	{
		this.fuq = fuq;
	}
}
