package com.veldetia.smpl.util;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * File helpers for the log upload and the log delete menu entry.
 */
public final class LogFileUtils
{
	private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

	private LogFileUtils()
	{
	}

	/**
	 * The file content as a plain-text request body; it is read when the request is sent.
	 */
	public static RequestBody toUploadBody(File file)
	{
		return RequestBody.create(TEXT, file);
	}

	public static boolean delete(File file)
	{
		return file != null && file.exists() && file.delete();
	}
}
