package com.veldetia.smpl.pojo;

/**
 * One configuration override: the resource name, its value as text, the value type ("integer",
 * "string", "bool", "integer_array", "string_array") and whether it is enabled.
 */
public class ConfigItem
{
	private String name;
	private String value;
	private String type;
	private boolean enabled;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public boolean getEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
