/*
 * Pairs a version number with a list of ConfigItem overrides; the list starts empty, but
 * setConfigs(null) makes getConfigs return null.
 */
package com.veldetia.smpl.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Versioned server overrides of the client's configuration resources.
 */
public class ClientConfig
{
	private int version;
	private List<ConfigItem> configs = new ArrayList<>();

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public List<ConfigItem> getConfigs()
	{
		return configs;
	}

	public void setConfigs(List<ConfigItem> configs)
	{
		this.configs = configs;
	}
}
