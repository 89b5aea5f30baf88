package com.veldetia.smpl.pojo;

/**
 * Hash of the terms and conditions the subscriber accepted last, as stored by the server.
 */
public class TermsAndConditionsHash
{
	private String tchash;

	public String getTchash()
	{
		return tchash;
	}

	public void setTchash(String tchash)
	{
		this.tchash = tchash;
	}
}
