package com.veldetia.smpl.pojo;

/**
 * The subscriber's registration: reg id and reg key (the credentials of every call), the salt they
 * were encrypted with and the hash of the terms last accepted. The two encryption flags are local:
 * they say whether regid/regkey hold encrypted text and are never sent by the server.
 */
public class RegInfo
{
	private String regid;
	private String regkey;
	private String salt;
	private String tchash;
	private boolean regIdUsingEncryption;
	private boolean regKeyUsingEncryption;

	public String getRegid()
	{
		return regid;
	}

	public void setRegid(String regid)
	{
		this.regid = regid;
	}

	public String getRegkey()
	{
		return regkey;
	}

	public void setRegkey(String regkey)
	{
		this.regkey = regkey;
	}

	public String getSalt()
	{
		return salt;
	}

	/**
	 * A salt is only ever set together with encrypted id and key, so both flags follow it.
	 */
	public void setSalt(String salt)
	{
		this.salt = salt;
		this.regIdUsingEncryption = salt != null;
		this.regKeyUsingEncryption = salt != null;
	}

	public String getTchash()
	{
		return tchash;
	}

	public void setTchash(String tchash)
	{
		this.tchash = tchash;
	}

	public boolean isRegIdUsingEncryption()
	{
		return regIdUsingEncryption;
	}

	public void setRegIdUsingEncryption(boolean regIdUsingEncryption)
	{
		this.regIdUsingEncryption = regIdUsingEncryption;
	}

	public boolean isRegKeyUsingEncryption()
	{
		return regKeyUsingEncryption;
	}

	public void setRegKeyUsingEncryption(boolean regKeyUsingEncryption)
	{
		this.regKeyUsingEncryption = regKeyUsingEncryption;
	}

	/**
	 * Field-by-field copy; all fields are immutable values, so this is a deep copy.
	 */
	public RegInfo copy()
	{
		RegInfo copy = new RegInfo();
		copy.regid = regid;
		copy.regkey = regkey;
		copy.salt = salt;
		copy.tchash = tchash;
		copy.regIdUsingEncryption = regIdUsingEncryption;
		copy.regKeyUsingEncryption = regKeyUsingEncryption;
		return copy;
	}
}
