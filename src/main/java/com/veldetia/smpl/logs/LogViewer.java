/*
 * Reads the whole log file as UTF-8 and shows it in a dialog with one OK button. An empty log
 * shows a fixed message, and a read error shows the exception text.
 */
package com.veldetia.smpl.logs;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.logging.LogFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Developer menu helper: shows the text of the log file in a dialog.
 */
public final class LogViewer
{
	private LogViewer()
	{
	}

	public static void show(Activity activity)
	{
		File logFile = LogFiles.getInstance(activity).getLogFile();
		String text;
		try
		{
			// A missing file reads as empty, not as an error.
			text = logFile.exists() ? read(logFile) : "";
		}
		catch (IOException e)
		{
			text = e.toString();
		}
		// A missing file and an empty file both end up here.
		if (text.isEmpty())
		{
			text = activity.getString(R.string.util_log_viewer_empty);
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.util_log_viewer_title)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	private static String read(File file) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies in 8192-byte chunks until read returns -1; the stream is closed even when a read
		// fails.
		try (InputStream in = new FileInputStream(file))
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		// Decoding happens only once at the end, so a multi-byte character split across two chunks
		// still decodes correctly.
		return out.toString("UTF-8");
	}
}
