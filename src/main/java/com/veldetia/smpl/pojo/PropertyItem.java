/*
 * Pairs a switch name with its state; a new item has a null name and is off.
 */
package com.veldetia.smpl.pojo;

/**
 * One feature switch.
 */
public class PropertyItem
{
	private String name;
	private boolean enabled;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
