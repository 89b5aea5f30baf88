package com.veldetia.smpl.pojo;

/**
 * The subscriber's own code to share with friends.
 */
public class ShareCode
{
	private String code;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}
}
