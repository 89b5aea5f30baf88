/*
 * Wraps Gson reads and writes so that failures surface as ConfigParseException. read converts
 * runtime parse errors, and toJson converts serialization errors. checked turns a null result into
 * an error whose message carries the JSON text or "toJson".
 */
package com.veldetia.smpl.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson wrapper whose methods throw the checked ConfigParseException on any failure and on a null
 * result, so callers can rely on a non-null value.
 */
public final class JsonUtil
{
	private JsonUtil()
	{
	}

	public static <T> T fromJson(Gson gson, String json, Class<T> type) throws ConfigParseException
	{
		return checked(read(gson, json, type), json);
	}

	/**
	 * Untyped variant for generic types, such as a TypeToken's type; the caller casts the result.
	 */
	public static Object fromJson(Gson gson, String json, Type type) throws ConfigParseException
	{
		return checked(read(gson, json, type), json);
	}

	public static String toJson(Gson gson, Object value) throws ConfigParseException
	{
		try
		{
			// checked's own ConfigParseException is not a RuntimeException, so it passes through
			// the catch unchanged.
			return checked(gson.toJson(value), "toJson");
		}
		catch (RuntimeException e)
		{
			throw new ConfigParseException("toJson failed", e);
		}
	}

	public static String toJson(Gson gson, Object value, Type type) throws ConfigParseException
	{
		try
		{
			return checked(gson.toJson(value, type), "toJson");
		}
		catch (RuntimeException e)
		{
			throw new ConfigParseException("toJson failed", e);
		}
	}

	private static <T> T read(Gson gson, String json, Type type) throws ConfigParseException
	{
		try
		{
			// Gson returns null for null or empty input, which checked then rejects.
			return gson.fromJson(json, type);
		}
		catch (RuntimeException e)
		{
			throw new ConfigParseException("fromJson failed: " + json, e);
		}
	}

	private static <T> T checked(T value, String source) throws ConfigParseException
	{
		if (value == null)
		{
			throw new ConfigParseException("null result: " + source);
		}
		return value;
	}
}
