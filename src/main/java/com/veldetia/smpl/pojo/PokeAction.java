package com.veldetia.smpl.pojo;

/**
 * What a poke does when tapped, for example type "openlink" with a link. Empty when it has no type.
 */
public class PokeAction
{
	private String type = "";
	private String link = "";

	public boolean isEmpty()
	{
		return type == null || type.isEmpty();
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}
}
