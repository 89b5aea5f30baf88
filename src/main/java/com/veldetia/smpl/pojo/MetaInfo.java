package com.veldetia.smpl.pojo;

/**
 * Extra information sent with a purchase: the poke the packet was redeemed from, if any.
 */
public class MetaInfo
{
	private String pokeid;

	public String getPokeid()
	{
		return pokeid;
	}

	public void setPokeid(String pokeid)
	{
		this.pokeid = pokeid;
	}
}
