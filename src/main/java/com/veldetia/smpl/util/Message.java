package com.veldetia.smpl.util;

/**
 * A text shown on a screen, resolved from a string resource by MessageFactory.
 */
public class Message
{
	private final CharSequence text;

	public Message(CharSequence text)
	{
		this.text = text;
	}

	public CharSequence getText()
	{
		return text;
	}

	@Override
	public String toString()
	{
		return String.valueOf(text);
	}
}
