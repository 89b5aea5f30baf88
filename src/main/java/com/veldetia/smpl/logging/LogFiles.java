package com.veldetia.smpl.logging;

import android.annotation.SuppressLint;
import android.content.Context;

import com.veldetia.smpl.prefs.AppPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The app's log file, filesDir/joblogging/file.txt. Installs an uncaught-exception handler that
 * appends the crash trace to the log and records the crash marker (int 1 under CRASH_KEY in
 * AppPreferences), then hands the crash on to the previous handler.
 */
public class LogFiles
{
	public static final String CRASH_KEY = "com.veldetia.smpl.Logging.CRASH_KEY";
	public static final String LOG_DIRECTORY = "joblogging";
	public static final String LOG_FILE = "file.txt";
	private static final String UPLOAD_PREFIX = "upload-";

	@SuppressLint("StaticFieldLeak")
	private static volatile LogFiles instance;

	public final Context context;
	private final File directory;

	private LogFiles(Context context)
	{
		this.context = context.getApplicationContext();
		directory = new File(this.context.getFilesDir(), LOG_DIRECTORY);
		directory.mkdirs();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable throwable)
			{
				recordCrash(thread, throwable);
				if (previous != null)
				{
					previous.uncaughtException(thread, throwable);
				}
			}
		});
	}

	public static LogFiles getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (LogFiles.class)
			{
				if (instance == null)
				{
					instance = new LogFiles(context);
				}
			}
		}
		return instance;
	}

	public File getLogFile()
	{
		return new File(directory, LOG_FILE);
	}

	/**
	 * Appends one time-stamped line to the log file.
	 */
	public synchronized void log(String text)
	{
		directory.mkdirs();
		try (PrintWriter writer = new PrintWriter(new FileWriter(getLogFile(), true)))
		{
			writer.println(new Date() + " " + text);
		}
		catch (IOException e)
		{
			// nothing to log to
		}
	}

	public void setCrashFlag(boolean crashed)
	{
		AppPreferences.getInstance(context).putInt(CRASH_KEY, crashed ? 1 : 0);
	}

	/**
	 * Returns the files to upload. The current log is first moved aside to its own upload file, so
	 * new lines go to a fresh log while the upload runs; files left from an earlier failed upload
	 * are included. The list holds no null entry. registered and forceRequest only pick the
	 * endpoint in the caller; every pending file is returned either way.
	 */
	public synchronized List<File> getLogFiles(boolean registered, boolean forceRequest)
	{
		File current = getLogFile();
		if (current.length() > 0)
		{
			// if the rename fails the lines stay in the current log for the next upload
			current.renameTo(new File(directory, UPLOAD_PREFIX + System.currentTimeMillis() + ".txt"));
		}
		List<File> files = new ArrayList<>();
		File[] listed = directory.listFiles();
		if (listed != null)
		{
			Arrays.sort(listed);
			for (File file : listed)
			{
				if (file.isFile() && file.getName().startsWith(UPLOAD_PREFIX) && file.length() > 0)
				{
					files.add(file);
				}
			}
		}
		return files;
	}

	private void recordCrash(Thread thread, Throwable throwable)
	{
		try
		{
			synchronized (this)
			{
				directory.mkdirs();
				try (PrintWriter writer = new PrintWriter(new FileWriter(getLogFile(), true)))
				{
					writer.println(new Date() + " CRASH in thread " + thread.getName());
					throwable.printStackTrace(writer);
				}
			}
			setCrashFlag(true);
		}
		catch (Throwable ignored)
		{
			// the crash itself is handled by the previous handler
		}
	}
}
