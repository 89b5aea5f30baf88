package com.veldetia.smpl.pojo;

/**
 * Reply to registration phase two: the new registration and the first sync.
 */
public class RegisterPhaseTwoResponse
{
	private RegInfo reginfo;
	private SyncInfo syncinfo;

	public RegInfo getReginfo()
	{
		return reginfo;
	}

	public void setReginfo(RegInfo reginfo)
	{
		this.reginfo = reginfo;
	}

	public SyncInfo getSyncinfo()
	{
		return syncinfo;
	}

	public void setSyncinfo(SyncInfo syncinfo)
	{
		this.syncinfo = syncinfo;
	}
}
