package com.veldetia.smpl.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Server-side feature switches and the hash that identifies the set.
 */
public class ClientProperties
{
	private String hash;
	private List<PropertyItem> properties = new ArrayList<>();

	public String getHash()
	{
		return hash;
	}

	public void setHash(String hash)
	{
		this.hash = hash;
	}

	/**
	 * Never null.
	 */
	public List<PropertyItem> getProperties()
	{
		return properties != null ? properties : new ArrayList<PropertyItem>();
	}

	public void setProperties(List<PropertyItem> properties)
	{
		this.properties = properties;
	}
}
