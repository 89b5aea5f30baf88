/*
 * Checks that the traffic upload job reports nothing until the subscriber is registered and usage
 * access is allowed, and then reports one mobile entry for the one installed app. The job is run
 * directly through JobRunner with the request already scheduled under "upload_traffic_logs". Two
 * Robolectric shadows stand in for the platform usage store: StatsManager records the width of
 * each queried window and builds a NetworkStats object, and the Stats shadow on that object yields
 * exactly one bucket. The entries reach the server object only after the client-events job runs,
 * and countTraffic and lastTraffic then read the subscriber's reports.
 */
package com.veldetia.smpl.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;
import android.os.Process;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.JobRunner;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.net.ClientNetworkJob;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The hourly traffic job: per-app mobile / Wi-Fi usage of the last interval reaches the stand-in's report. */
@Config(shadows = {TrafficUploadJobTest.StatsManager.class, TrafficUploadJobTest.Stats.class})
public class TrafficUploadJobTest extends AppTestBase
{
	private static final String MSISDN = "71234567";

	/** Usage store of the device: 700 bytes on mobile and none on Wi-Fi for uid 10123; records the queried window. */
	@Implements(NetworkStatsManager.class)
	public static class StatsManager
	{
		/**
		 * Static so the test body can read it after the job has run; each query overwrites it, so
		 * it holds the width of the most recent window.
		 */
		static long windowMs;

		@Implementation
		protected NetworkStats queryDetailsForUid(int networkType, String subscriberId, long start, long end, int uid)
		{
			// end minus start of the window the job asked for, compared later with the job's
			// interval.
			windowMs = end - start;
			// The NetworkStats constructor is called by reflection with null context, template and
			// service; the Stats shadow's empty __constructor__ runs in its place, so those nulls
			// are never used.
			NetworkStats stats = ReflectionHelpers.callConstructor(NetworkStats.class, ClassParameter.from(Context.class, null),
				ClassParameter.from(NetworkTemplate.class, null), ClassParameter.from(int.class, 0),
				ClassParameter.from(long.class, start), ClassParameter.from(long.class, end),
				ClassParameter.from(INetworkStatsService.class, null));
			((Stats) org.robolectric.shadow.api.Shadow.extract(stats)).bytes =
				uid == 10123 && networkType == ConnectivityManager.TYPE_MOBILE ? 700L : 0L;
			// Only uid 10123 on the mobile type gets 700 bytes; any other uid or network type gets
			// 0, which the later single-entry assertion relies on not being reported.
			return stats;
		}
	}

	// A one-shot bucket iterator: hasNextBucket is true until getNextBucket has been called once
	// on the same object.
	@Implements(NetworkStats.class)
	public static class Stats
	{
		long bytes;
		boolean read;

		/**
		 * Replaces the real constructor, so nothing touches the null arguments passed in by
		 * StatsManager.
		 */
		@Implementation
		protected void __constructor__(Context c, NetworkTemplate t, int flags, long start, long end, INetworkStatsService s)
		{
		}

		@Implementation
		protected boolean hasNextBucket()
		{
			return !read;
		}

		@Implementation
		protected boolean getNextBucket(NetworkStats.Bucket bucket)
		{
			read = true;
			// The bytes are split across both directions so only a sum of receive and transmit
			// gives the total: 600 + 100 = 700, and for 0 bytes it is -100 + 100 = 0.
			ReflectionHelpers.setField(bucket, "mRxBytes", bytes - 100L);
			ReflectionHelpers.setField(bucket, "mTxBytes", 100L);
			return true;
		}

		@Implementation
		protected void close()
		{
		}
	}

	@Test
	public void trafficOfLastIntervalIsReported()
	{
		// Queries to this manager go to the StatsManager shadow, so the null service is never
		// used.
		shadowOf(app).setSystemService(Context.NETWORK_STATS_SERVICE, ReflectionHelpers.callConstructor(NetworkStatsManager.class,
			ClassParameter.from(Context.class, app), ClassParameter.from(INetworkStatsService.class, null)));
		// The installed package has uid 10123, the only uid StatsManager reports usage for, and a
		// granted INTERNET permission.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.browser";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.uid = 10123;
		info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
		info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
		shadowOf(app.getPackageManager()).installPackage(info);
		// The request must already be scheduled by the app; iterator().next() throws if the tag
		// has none.
		JobRequest request = JobManager.instance().getAllJobRequestsForTag("upload_traffic_logs").iterator().next();

		// not registered yet: nothing is measured
		JobRunner.run(app, request);
		register(MSISDN);
		runJobs();
		// usage access not granted: nothing either
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
		// With usage access ignored the job is expected to measure nothing, and the zero count
		// below covers this run and the unregistered one.
		JobRunner.run(app, request);
		runJobs(ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS);
		assertEquals(0, countTraffic());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		JobRunner.run(app, request);
		runJobs(ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS);
		assertEquals(1, countTraffic());
		JsonObject entry = lastTraffic().get(0).getAsJsonObject();
		assertEquals("com.example.browser", entry.get("packageName").getAsString());
		assertEquals("mobile", entry.get("network").getAsString());
		assertEquals(700L, entry.get("usage").getAsLong());
		// the window is the last interval (give or take the run time)
		assertEquals(request.getIntervalMs(), StatsManager.windowMs, 1000);
		assertEquals(request.getIntervalMs(), entry.get("hour").getAsLong(), 1000);
	}

	// Sums the sizes of the traffic arrays over every report, so entries split over several
	// reports still add up.
	private int countTraffic()
	{
		int n = 0;
		for (com.google.gson.JsonElement report : server.subscriber(MSISDN).reports)
		{
			n += report.getAsJsonObject().getAsJsonArray("traffic").size();
		}
		return n;
	}

	// Traffic array of the newest report; get throws an IndexOutOfBoundsException when there are
	// no reports.
	private JsonArray lastTraffic()
	{
		java.util.List<com.google.gson.JsonElement> reports = server.subscriber(MSISDN).reports;
		return reports.get(reports.size() - 1).getAsJsonObject().getAsJsonArray("traffic");
	}
}
