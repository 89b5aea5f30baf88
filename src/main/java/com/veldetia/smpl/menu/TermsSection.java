package com.veldetia.smpl.menu;

/**
 * One titled section of the terms and conditions, as built by TermsAndConditionsManager.
 */
public class TermsSection
{
	public final String	title;
	public final String	body;
	
	public TermsSection(String title, String body)
	{
		this.title = title;
		this.body = body;
	}
}
