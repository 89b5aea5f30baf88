package com.veldetia.smpl.pojo;

/**
 * A poke's texts in one language. A new PokeLang has empty, never null, texts.
 */
public class PokeLang
{
	private String language = "";
	private String title = "";
	private String subtitle = "";

	public String getLanguage()
	{
		return language != null ? language : "";
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getTitle()
	{
		return title != null ? title : "";
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getSubtitle()
	{
		return subtitle != null ? subtitle : "";
	}

	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}
}
