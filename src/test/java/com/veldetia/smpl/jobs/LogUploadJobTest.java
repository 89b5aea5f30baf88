/*
 * Checks log uploads against the local OperatorServer. Logs go to the pre-registration endpoint
 * before registration and to the subscriber's endpoint after it, and uploaded files are deleted. A
 * failed upload keeps its file, and a recorded crash is uploaded once at the next start. Files
 * waiting for upload are the ones named upload-* beside the current log file, as listed by
 * pendingFiles().
 */
package com.veldetia.smpl.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evernote.android.job.JobManager;
import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.MainApplication;
import com.veldetia.smpl.logging.LogFiles;
import com.veldetia.smpl.net.ClientNetworkJob;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class LogUploadJobTest extends AppTestBase
{
	private static final String MSISDN = "71234567";

	private String[] pendingFiles()
	{
		return LogFiles.getInstance(app).getLogFile().getParentFile().list((dir, name) -> name.startsWith("upload-"));
	}

	@Test
	public void logsGoToPreRegistrationThenRegisteredEndpointAndAreDeleted()
	{
		LogFiles.getInstance(app).log("before registration");
		// runNow schedules the upload job, which runJobs then executes; afterwards no upload file
		// is left and the current log is empty.
		ClientNetworkJob.runNow(app, ClientNetworkJob.TYPE_UPLOAD_LOGS);
		runJobs(ClientNetworkJob.TYPE_UPLOAD_LOGS);
		assertEquals(1, server.preRegLogs.size());
		assertTrue(new String(server.preRegLogs.get(0), StandardCharsets.UTF_8).contains("before registration"));
		assertEquals(0, pendingFiles().length);
		assertEquals(0, LogFiles.getInstance(app).getLogFile().length());

		register(MSISDN);
		LogFiles.getInstance(app).log("after registration");
		ClientNetworkJob.runNow(app, ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW);
		runJobs(ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW);
		List<byte[]> logs = server.subscriber(MSISDN).logs;
		assertEquals(1, logs.size());
		assertTrue(new String(logs.get(0), StandardCharsets.UTF_8).contains("after registration"));
		// The pre-registration count stays at 1, so nothing from after registration goes there.
		assertEquals(1, server.preRegLogs.size());
		assertEquals(0, pendingFiles().length);

		// a failed upload keeps the file for the next run
		LogFiles.getInstance(app).log("while offline");
		// With the server stopped the upload fails, and exactly one upload file remains for a
		// later run.
		server.stop();
		ClientNetworkJob.runNow(app, ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW);
		runJobs(ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW);
		assertEquals(1, pendingFiles().length);
	}

	@Test
	public void recordedCrashUploadsOnceAtNextStart()
	{
		// Calls the installed default handler directly with a crash; no immediate upload is
		// expected until the next onCreate.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		String now = ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW;
		assertTrue(JobManager.instance().getAllJobRequestsForTag(now).isEmpty());

		((MainApplication) app).onCreate();
		// The onCreate call above, acting as the next start, schedules exactly one immediate
		// upload, whose text includes the exception name and message.
		assertEquals(1, JobManager.instance().getAllJobRequestsForTag(now).size());
		runJobs(now);
		assertEquals(1, server.preRegLogs.size());
		assertTrue(new String(server.preRegLogs.get(0), StandardCharsets.UTF_8).contains("IllegalStateException: boom"));

		((MainApplication) app).onCreate();
		// A further start schedules nothing, so the recorded crash is uploaded only once.
		assertTrue(JobManager.instance().getAllJobRequestsForTag(now).isEmpty());
	}

	/** Log-file selection: the current log is moved aside, leftovers of a failed upload come along, empty files stay out. */
	@Test
	public void logFileSelectionTakesCurrentAndLeftoverFiles() throws Exception
	{
		LogFiles logFiles = LogFiles.getInstance(app);
		File dir = logFiles.getLogFile().getParentFile();
		// Setup: a non-empty leftover upload-1.txt, an empty upload-2.txt, an unrelated other.txt
		// and one line in the current log.
		try (FileWriter w = new FileWriter(new File(dir, "upload-1.txt")))
		{
			w.write("left over");
		}
		new File(dir, "upload-2.txt").createNewFile();
		new File(dir, "other.txt").createNewFile();
		logFiles.log("current");

		// Two files come back: upload-1.txt first, then the current log moved aside under an
		// upload- name. The empty upload-2.txt and other.txt stay out, and the current log is left
		// empty.
		List<File> files = logFiles.getLogFiles(false, false);
		assertEquals(2, files.size());
		assertEquals("upload-1.txt", files.get(0).getName());
		assertEquals(0, logFiles.getLogFile().length());
		// New lines go into a fresh current log, not into the file that was moved aside.
		logFiles.log("later line");
		assertTrue(logFiles.getLogFile().length() > 0);
		assertTrue(files.get(1).length() > 0 && files.get(1).getName().startsWith("upload-"));
	}
}
